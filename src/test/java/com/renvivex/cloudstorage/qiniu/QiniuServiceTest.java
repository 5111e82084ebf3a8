package com.renvivex.cloudstorage.qiniu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvivex.cloudstorage.StoreServiceHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class QiniuServiceTest {

    /** Empty data fails at once with the returned id and starts no upload. */
    @Test
    public void emptyDataFailsBeforeAnyUpload() {
        final List<String> calls = new ArrayList<String>();
        QiniuService service = new QiniuService("http://127.0.0.1:1");
        String id = service.upload("k", "user", "avatar", null, new byte[0], new StoreServiceHandler() {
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
        });
        assertEquals("[" + id + " k file is null]", calls.toString());
        assertTrue(service.uploaders.isEmpty());
    }
}
