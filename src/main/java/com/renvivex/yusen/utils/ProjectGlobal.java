/*
 * Holds the storage and push services in static fields. Each stays null until initStoreService or
 * setPushService is called.
 */
package com.renvivex.yusen.utils;

import com.renvivex.applicationutils.Global;
import com.renvivex.cloudstorage.StoreService;
import com.renvivex.cloudstorage.qiniu.QiniuService;
import com.renvivex.pushservice.PushService;

public class ProjectGlobal {
    private static StoreService storeService;
    private static PushService pushService;

    /**
     * Builds a new service from the current server host and replaces any earlier one.
     */
    public static void initStoreService() {
        storeService = new QiniuService(Global.getServerHost());
    }

    public static StoreService getStoreService() {
        return storeService;
    }

    public static PushService getPushService() {
        return pushService;
    }

    public static void setPushService(PushService pushService) {
        ProjectGlobal.pushService = pushService;
    }
}
