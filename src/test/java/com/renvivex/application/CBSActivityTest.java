/*
 * Robolectric tests of two CBSActivity features: how activity results are sent to its registered
 * handlers, and the foreground listener registered on the application. Each test builds a real
 * activity with setup(), records in a list what the callbacks receive, and compares the whole list
 * as one string, so a missing, extra or reordered call fails it.
 */
package com.renvivex.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSActivityResultHandler;
import com.renvivex.application.activity.CBSSimpleActivityResultHandler;
import com.renvivex.yusen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CBSActivityTest {

    /** A handler added twice runs once per result, and may remove itself while the others still run. */
    @Test
    public void resultHandlersRunOnceAndMayRemoveThemselves() {
        final CBSActivity activity = Robolectric.buildActivity(CBSActivity.class).setup().get();
        final List<String> calls = new ArrayList<String>();
        // This handler counts its success with the request code, and then unregisters itself from
        // inside the callback.
        CBSActivityResultHandler self = new CBSSimpleActivityResultHandler() {
            @Override
            public void onSuccess(int requestCode, Intent data) {
                calls.add("self " + requestCode);
                activity.removeActivityResultHandler(this);
            }

            @Override
            public void onCancel(int requestCode, Intent data) {
                calls.add("self cancel");
            }
        };
        activity.addActivityResultHandler(self);
        // The same handler is registered a second time on purpose; the expected list shows it must
        // still run only once per result.
        activity.addActivityResultHandler(self);
        // This raw handler logs the result code as it is, so RESULT_OK shows as -1 and
        // RESULT_CANCELED as 0.
        activity.addActivityResultHandler(new CBSActivityResultHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                calls.add("other " + resultCode);
            }
        });
        Intent intent = new Intent(activity, CBSActivity.class);
        // The request code 7 is what the self handler reports. The two extra arguments are an
        // enter animation and 0.
        activity.startActivityForResult(intent, 7, R.anim.cbs_slide_in_bottom, 0);
        // The first result is RESULT_OK. Self logs "self 7" and removes itself during dispatch,
        // and the other handler must still be called after it.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        // Self is gone by the time of this second result, so "self cancel" must not appear, and
        // only the other handler logs 0.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals("[self 7, other -1, other 0]", calls.toString());
    }

    /** The listener gets the activity that brings the app back; the launch itself does not count. */
    @Test
    public void enterForegroundListenerRunsOnReturnOnly() {
        final List<Context> calls = new ArrayList<Context>();
        // The listener is added on the application rather than on one activity, so it hears
        // whichever activity brings the app back.
        CBSActivity.addOnEnterForegroundListener(RuntimeEnvironment.getApplication(), new OnEnterForegroundListener() {
            @Override
            public void onEnterForeground(Context context) {
                calls.add(context);
            }
        });
        ActivityController<CBSActivity> controller = Robolectric.buildActivity(CBSActivity.class).setup();
        // The first create, start and resume is the launch, and it must not call the listener.
        assertEquals(0, calls.size());
        // One full trip to the background and back must call the listener exactly once, with the
        // returning activity as its context.
        controller.pause().stop().restart().start().resume();
        assertEquals(1, calls.size());
        assertSame(controller.get(), calls.get(0));
    }
}
