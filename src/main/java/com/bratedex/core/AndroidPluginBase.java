/*
 * Base class for plugins that report results back to Unity. The constructor stores a requestor
 * GUID plus the receiving game object and method. sendResponseMessage wraps any JSON payload with
 * that GUID and passes it to UnityPlayer.UnitySendMessage. The activity is taken once from
 * TitanActivity during construction.
 */
package com.bratedex.core;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
* Purpose: Base class for plugins that handles sending generic plugin messages back to Unity
*/
public class AndroidPluginBase
{
	private static final String TAG = "AndroidPluginBase";

	// Common Json messages
	protected static final String SUCCESS_JSON = "{\"state\":\"success\"}";
	protected static final String CANCELLED_JSON = "{\"state\":\"cancelled\"}";
	protected static final String FAILURE_JSON = "{\"state\":\"failure\"}";

	private String _requestorGUID;
	private String _receiverMethodName;
	private String _receiverGameObject;
	public Activity _activity;

	public AndroidPluginBase(String inRequestorGUID, String inReceiverGameObject, String inReceiverMethodName)
	{
		log ("Initializing AndroidPluginBase");
		_requestorGUID = inRequestorGUID;
		_receiverMethodName = inReceiverMethodName;
		_receiverGameObject = inReceiverGameObject;

		_activity = getActivity();
	}

	protected static Activity getActivity() {
		return TitanActivity.getActivity();
	}

	protected void sendResponseMessage(String inMessageString) 
	{
		// The payload is inserted raw, so it must already be valid JSON, and the GUID must contain
		// no quotes. For example, guid abc with SUCCESS_JSON gives {"guid":"abc",
		// "payload":{"state":"success"}}.
		String strToSend = "{\"guid\":\"" + _requestorGUID + "\", " + "\"payload\":" + inMessageString + "}";
		log ("Sending plugin response : " + strToSend);

		UnityPlayer.UnitySendMessage(_receiverGameObject, _receiverMethodName, strToSend);
	}

	protected void sendReceiverMessage(String inReceiverGameObject, String inReceiverMethodName, String inMessageString) {
		NativeHelper.sendReceiverMessage(inReceiverGameObject, inReceiverMethodName, inMessageString);
	}

	private void log(String message) {
		TitanLogger.info(TAG, message);
	}
}
