package com.renvivex.yusen.runtimecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renvivex.runtimecache.RuntimeCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushCacheTest {

    /** A saved item set through one cache is read back, decoded, by a new cache of the same name, until removed. */
    @Test
    public void savedItemIsReadBackByNewInstance() {
        List<Long> ids = new ArrayList<Long>(Arrays.asList(3L, 5L));
        new RuntimeCache(RuntimeEnvironment.getApplication(), "CarMaintain").setValue(PushCache.class, ids);
        ids.add(8L);
        assertEquals(Arrays.asList(3L, 5L), new RuntimeCache(RuntimeEnvironment.getApplication(), "CarMaintain").getValue(PushCache.class));
        new RuntimeCache(RuntimeEnvironment.getApplication(), "CarMaintain").remove(PushCache.class);
        assertNull(new RuntimeCache(RuntimeEnvironment.getApplication(), "CarMaintain").getValue(PushCache.class));
    }
}
