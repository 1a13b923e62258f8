/*
 * Listener contract through which a PostEvent is delivered to videoPost.
 */
package com.pelladex.intview.listeners;

import com.pelladex.intview.events.PostEvent;

import java.util.EventListener;

public interface PostListener extends EventListener {
	
	public void videoPost(PostEvent event);

}
