/*
 * Checks that TitanLogger writes nothing until it is enabled and that it splits long messages into
 * several log entries, reading them back under tag LoggerTest.
 */
package com.bratedex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TitanLoggerTest {
    @After
    public void silence() {
        // Enabling is static, so logging is switched off again after each test.
        TitanLogger.disable();
    }

    private static List<ShadowLog.LogItem> logs() {
        return ShadowLog.getLogsForTag("LoggerTest");
    }

    @Test
    public void silentUntilEnabled() {
        TitanLogger.info("LoggerTest", "before");
        assertTrue(logs().isEmpty());

        TitanLogger.enable();
        TitanLogger.error("LoggerTest", "after");
        assertEquals(1, logs().size());
        assertEquals("after", logs().get(0).msg);
    }

    @Test
    public void longMessageIsSplitAtALineBreakOrAt4000() {
        TitanLogger.enable();
        String first = "a".repeat(3000);
        String second = "\n" + "b".repeat(4500);
        // A 7501-character message comes out as three entries. The first ends before the line
        // break at 3000, and the 4501 characters after it are cut at 4000, giving 4000 and then
        // 501, with the break opening the second entry.
        TitanLogger.warn("LoggerTest", first + second);

        assertEquals(3, logs().size());
        assertEquals(first, logs().get(0).msg);
        assertEquals(second.substring(0, 4000), logs().get(1).msg);
        assertEquals(second.substring(4000), logs().get(2).msg);
    }
}
