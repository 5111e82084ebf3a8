/*
 * Turns an image path from the server into a full URL under the server's /cdn/ folder.
 */
package com.renvivex.yusen.utils;

import com.renvivex.applicationutils.Global;

public final class QiniuPath {
    // The CDN serves the uploads from the server the app talks to.
    private static final String CDN = Global.getServerHost() + "/cdn/";

    /**
     * Every template except the car brand one is just the CDN prefix plus the path.
     */
    private static final String UserAvatarTpl = CDN + "%s";

    public static String getUserAvatarImagePath(String imagePath) {
        return String.format(UserAvatarTpl, imagePath);
    }

    private static final String UserHomeImageTpl = CDN + "%s";

    public static String getUserHomeImagePath(String imagePath) {
        return String.format(UserHomeImageTpl, imagePath);
    }

    private static final String NewsTpl = CDN + "%s";

    public static String getNewsImagePath(String imagePath) {
        return String.format(NewsTpl, imagePath);
    }

    private static final String MainTopTpl = CDN + "%s";

    public static String getMainTopImagePath(String imagePath) {
        return String.format(MainTopTpl, imagePath);
    }

    private static final String CarTpl = CDN + "%s";

    public static String getCarImagePath(String imagePath) {
        return String.format(CarTpl, imagePath);
    }

    /**
     * Appends ".png": "bmw" becomes host + "/cdn/bmw.png".
     */
    private static final String CarBrandTpl = CDN + "%s.png";

    public static String getCarBrandImagePath(String imagePath) {
        return String.format(CarBrandTpl, imagePath);
    }
}
