package com.pelladex.intview.interfaces;

import com.pelladex.intview.extensions.chat.ChatMessage;
import com.pelladex.intview.extensions.chat.ChatUser;

import java.util.Collection;

/**
 * Graphical chat.
 */
public interface ChatView {

	
	/**
	 * Show received message
	 * @param user
	 * @param message
	 */
	public void writeMessage(ChatUser user, ChatMessage message);
	
	
	/**
	 * Update buddy list
	 * @param buddies
	 */
	public void updateBuddies(Collection buddies);	
	
	
	
	
}
