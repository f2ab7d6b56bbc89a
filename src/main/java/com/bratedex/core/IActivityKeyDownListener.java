package com.bratedex.core;

import android.view.KeyEvent;

public interface IActivityKeyDownListener
{
	/**
	 * Allows implementors of this interface to receive events that are sent to the TitanActivity
	 * 
	 * @param keyCode The key pressed
	 * @param event The event
	 * @return TRUE if this instance is consuming this event, blocking anyone else from receiving it.
	 *         False if you want to allow other receivers a chance at the event
	 */
	boolean onKeyDown(int keyCode, KeyEvent event);
}
