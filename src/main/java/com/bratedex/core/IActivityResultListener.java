package com.bratedex.core;

import android.content.Intent;

public interface IActivityResultListener
{
	/**
	 * Allows implementors of this interface to receive events that are sent to the TitanActivity
	 * 
	 * @param requestCode
	 *            The integer request code originally supplied to startActivityForResult(), allowing you to identify
	 *            who this result came from.
	 * @param resultCode
	 *            The integer result code returned by the child activity through its setResult().
	 * @param data
	 *            An Intent, which can return result data to the caller (various data can be attached to Intent "extras")
	 * @return TRUE if this instance is consuming this event, blocking anyone else from receiving it.
	 *         False if you want to allow other receivers a chance at the event
	 */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
