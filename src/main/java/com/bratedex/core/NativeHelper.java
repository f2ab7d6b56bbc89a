/*
 * Wraps a JSON payload in a small envelope, tagged either with a request guid or with a receiver
 * name, and sends it through UnityPlayer.UnitySendMessage to one fixed game object and method,
 * logging each message first.
 */
package com.bratedex.core;

import com.unity3d.player.UnityPlayer;

public class NativeHelper {
    private static String OBJECT_NAME = "NativeMessageReceiver";
    private static String RECEIVER_METHOD = "Receive";


    public static void sendResponseMessage(String tag, String guid, String json){

        // The payload is inserted as is, so json must already be a complete JSON value.
        String message = "{\"guid\":\""+guid+"\", \"payload\":" + json + "}";
        log(tag, "sendResponseMessage : "+ message);
        UnityPlayer.UnitySendMessage(OBJECT_NAME, RECEIVER_METHOD, message);
    }

    public static void sendReceiverMessage(String tag, String receiver, String json){
        String message = "{\"receiver\":\""+receiver+"\", \"payload\":" + json + "}";
        log(tag, "sendReceiverMessage : "+ message);
        UnityPlayer.UnitySendMessage(OBJECT_NAME, RECEIVER_METHOD, message);
    }

    private static void log(String tag, String message) {
        TitanLogger.info(tag, message);
    }
}
