/*
 * Robolectric tests of the static L logger. Each message goes both to the registered LogHandler
 * instances and to android.util.Log, which ShadowLog captures by tag. A global level then filters
 * what reaches Log. The level is static state, so a test that changes it must set it back.
 */
package com.renvivex.log;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LTest {

    /** Each message reaches the added handlers and android.util.Log; a removed handler hears no more. */
    @Test
    public void messagesReachHandlersAndLog() {
        final List<String> heard = new ArrayList<String>();
        LogHandler handler = new LogHandler() {
            @Override
            public void handleLog(int level, String tag, String msg) {
                heard.add(level + " " + tag + " " + msg);
            }
        };
        // The handler hears only the calls made between addHandler and removeHandler.
        L.addHandler(handler);
        L.e("order", "saved");
        L.d("order", null);
        L.removeHandler(handler);
        L.w("order", "after");

        // The test expects e to reach the handler as level 1 and d as level 4, and a null message
        // to arrive as null. The w call made after removal is absent from this list.
        assertEquals("[1 order saved, 4 order null]", heard.toString());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("order");
        // All three lines still reach Log, because removing a handler does not stop logging to
        // Log.
        assertEquals(3, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        // The null message passed to d is recorded in Log as "<no message>".
        assertEquals("<no message>", logs.get(1).msg);
        assertEquals("after", logs.get(2).msg);
    }

    /** Below the set level nothing reaches android.util.Log, a null message included. */
    @Test
    public void levelKeepsLowerMessagesOutOfLog() {
        // At NONE, even an error is kept out of Log.
        L.setLogLevel(L.NONE);
        L.e("level", "hidden");
        L.setLogLevel(L.ERROR);
        // At ERROR, a debug line is dropped, whether or not its message is null.
        L.d("level", null);
        L.e("level", "shown");
        // The static level is put back to DEBUG so that other tests log as usual.
        L.setLogLevel(L.DEBUG);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("level");
        assertEquals(1, logs.size());
        assertEquals("shown", logs.get(0).msg);
    }
}
