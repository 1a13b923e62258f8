/*
 * Callback interface; implementers receive each UpdaterEvent through manageEvt.
 */
package com.pelladex.intviewupdater.interfaces;

import com.pelladex.intviewupdater.events.UpdaterEvent;

import java.util.EventListener;

public interface UpdaterListener extends EventListener {

	public void  manageEvt(UpdaterEvent evt);
}
