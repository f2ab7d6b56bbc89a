/*
 * Checks the envelopes in which messages reach Unity, as logged under tag Unity: NativeHelper's
 * response and receiver messages, and the response of a plugin.
 */
package com.bratedex.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeHelperTest {
    private static String unityMessage(int index) {
        return ShadowLog.getLogsForTag("Unity").get(index).msg;
    }

    @Test
    public void helperMessagesReachNativeMessageReceiverInTheirEnvelopes() {
        // A response message wraps the payload with its guid, and a receiver message wraps it with
        // the receiver name; both are addressed to NativeMessageReceiver.Receive.
        NativeHelper.sendResponseMessage("Test", "a1", "[]");
        NativeHelper.sendReceiverMessage("Test", "GoogleIAB", "{\"x\":1}");

        assertEquals("NativeMessageReceiver.Receive: {\"guid\":\"a1\", \"payload\":[]}", unityMessage(0));
        assertEquals("NativeMessageReceiver.Receive: {\"receiver\":\"GoogleIAB\", \"payload\":{\"x\":1}}", unityMessage(1));
    }

    @Test
    public void pluginResponseReachesItsReceiverWithItsGuid() {
        Robolectric.buildActivity(TitanActivity.class).setup();
        // The second and third constructor arguments name the Unity object and method, which take
        // the place of NativeMessageReceiver.Receive in the logged message.
        class SharePlugin extends AndroidPluginBase {
            SharePlugin() {
                super("guid-7", "SharePluginReceiver", "OnShared");
            }
        }

        new SharePlugin().sendResponseMessage(AndroidPluginBase.SUCCESS_JSON);

        assertEquals("SharePluginReceiver.OnShared: {\"guid\":\"guid-7\", \"payload\":{\"state\":\"success\"}}",
                unityMessage(0));
    }
}
