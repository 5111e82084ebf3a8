/*
 * Robolectric tests of the upload service's failure paths, each comparing the exact list of
 * handler callbacks. recorder turns every callback into a string. Because the whole list is
 * compared, any unexpected success or progress call also breaks the assertion.
 */
package com.renvivex.cloudstorage.qiniu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvivex.applicationutils.Global;
import com.renvivex.cloudstorage.StoreServiceHandler;
import com.renvivex.yusen.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QiniuServiceTest extends AppTestBase {

    /** Empty data fails at once with the returned id and starts no upload. */
    @Test
    public void emptyDataFailsBeforeAnyUpload() {
        final List<String> calls = new ArrayList<String>();
        QiniuService service = new QiniuService("http://127.0.0.1:1");
        // Zero-length data must go straight to onException with the id that upload returned, the
        // key "k" and the message "file is null".
        String id = service.upload("k", "user", "avatar", null, new byte[0], recorder(calls));
        assertEquals("[" + id + " k file is null]", calls.toString());
        // The uploaders collection staying empty shows that no upload was registered for that id.
        assertTrue(service.uploaders.isEmpty());
    }

    /** A cancel once the token has come fails the upload once; the stopped upload adds no second failure. */
    @Test
    public void cancelFailsOnce() throws Exception {
        final List<String> calls = new ArrayList<String>();
        QiniuService service = new QiniuService(Global.getServerHost());
        // 4096 bytes is non-empty, so the upload gets past the empty-data check and asks for a
        // token.
        String id = service.upload("k", "user", "avatar", null, new byte[4096], recorder(calls));
        // the token's answer waits on the main looper
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(10);
        }
        // The loop above ends as soon as the main looper has queued work. The cancel therefore
        // runs after the token's reply is queued but before it is handled.
        service.cancel(id);
        // Several settle rounds are run so that a late second failure, if one came, would be in
        // the list before the check.
        for (int i = 0; i < 7; i++) {
            settle();
        }
        // Exactly one failure is expected, with key k and the message "user canceled"; a second
        // onException would appear as another entry.
        assertEquals("[" + id + " k user canceled]", calls.toString());
    }

    private static StoreServiceHandler recorder(final List<String> calls) {
        return new StoreServiceHandler() {
            @Override
            public void onSuccess(String id, String key, String result) {
                calls.add("success");
            }

            @Override
            public void onException(String id, String key, Exception e) {
                calls.add(id + " " + key + " " + e.getMessage());
            }

            @Override
            public void onProgress(String id, String key, double percent) {
                calls.add("progress");
            }
        };
    }
}
