/*
 * Runtime cache item whose value is a list of Long values, stored as JSON text through Gson, with
 * no default value.
 */
package com.renvivex.yusen.runtimecache;

import com.renvivex.runtimecache.RuntimeCacheItem;
import com.renvivex.utils.F;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class PushCache extends RuntimeCacheItem
{
    @Override
    public Object getDefaultValue()
    {
        return null;
    }

    @Override
    public int getDataType()
    {
        return 6;
    }

    @Override
    public boolean isSave()
    {
        return true;
    }

    @Override
    public boolean isNotify()
    {
        return false;
    }

    /**
     * The anonymous TypeToken keeps the generic type, so "[1,2]" decodes to a List of Long rather
     * than of Double.
     */
    @Override
    public Object decode(String svalue)
    {
        return F.getGson().fromJson(svalue,
                new TypeToken<List<Long>>()
                {
                }.getType());
    }

    @Override
    public String encode(Object ovalue)
    {
        return F.getGson().toJson(ovalue);
    }
}
