/*
 * Checks TitanActivity after Robolectric starts it: the static accessors it fills, its version
 * readings, and how the activity-result and key-down listeners registered on the class are called.
 */
package com.bratedex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TitanActivityTest {
    private final TitanActivity activity = Robolectric.buildActivity(TitanActivity.class).setup().get();

    @Test
    public void startPublishesActivityPluginAndPlayer() {
        assertSame(activity, TitanActivity.getActivity());
        assertNotNull(TitanActivity.getPermissionPlugin());
        assertNotNull(ReflectionHelpers.getField(activity, "mUnityPlayer"));
        assertEquals(35, activity.getOsVersion());
        assertEquals(34, activity.getTargetSdkVersion());
    }

    @Test
    public void activityResultsStopAtTheFirstListenerThatTakesThem() {
        List<String> calls = new ArrayList<>();
        // List.add returns true, so this listener records its call and then returns false. The
        // second listener returns true, so the third is never called, and the unregistered one is
        // not called either.
        TitanActivity.registerActivityResultListener((request, result, data) -> calls.add("first " + request) && false);
        TitanActivity.registerActivityResultListener((request, result, data) -> calls.add("second " + result));
        TitanActivity.registerActivityResultListener((request, result, data) -> calls.add("third"));
        IActivityResultListener removed = (request, result, data) -> calls.add("removed");
        TitanActivity.registerActivityResultListener(removed);
        TitanActivity.unregisterActivityResultListener(removed);

        activity.onActivityResult(7, 3, new Intent());

        assertEquals(List.of("first 7", "second 3"), calls);
    }

    @Test
    public void keyDownListenerConsumesKeyOrLeavesItToTheActivity() {
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        IActivityKeyDownListener consumer = (keyCode, event) -> keyCode == KeyEvent.KEYCODE_A;
        TitanActivity.registerActivityKeyDownListener(consumer);
        // A listener that returns true for the key makes onKeyDown return true.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, key));

        // Listeners are held by the class, so the consumer is removed before the next check.
        TitanActivity.unregisterActivityKeyDownListener(consumer);
        TitanActivity.registerActivityKeyDownListener((keyCode, event) -> false);
        // With only a declining listener left, onKeyDown returns false.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, key));
    }
}
