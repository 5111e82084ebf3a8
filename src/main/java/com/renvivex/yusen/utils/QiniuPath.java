package com.renvivex.yusen.utils;

/**
 * Builds CDN URLs by inserting the given path into each template with String.format. A null path
 * is inserted as "null".
 */
public final class QiniuPath {
    private static final String UserAvatarTpl = "http://cdn.example/%s";

    public static String getUserAvatarImagePath(String imagePath) {
        return String.format(UserAvatarTpl, imagePath);
    }

    private static final String UserHomeImageTpl = "http://cdn.example/%s";

    public static String getUserHomeImagePath(String imagePath) {
        return String.format(UserHomeImageTpl, imagePath);
    }

    private static final String NewsTpl = "http://cdn.example/%s";

    public static String getNewsImagePath(String imagePath) {
        return String.format(NewsTpl, imagePath);
    }

    private static final String MainTopTpl = "http://cdn.example/%s";

    public static String getMainTopImagePath(String imagePath) {
        return String.format(MainTopTpl, imagePath);
    }

    private static final String CarTpl = "http://cdn.example/%s";

    public static String getCarTpl(String imagePath) {
        return String.format(CarTpl, imagePath);
    }

    /**
     * Only the brand template adds ".png". Pass the brand key without an extension.
     */
    private static final String CarBrandTpl = "http://cdn.example/%s.png";

    public static String getCarBrandTpl(String imagePath) {
        return String.format(CarBrandTpl, imagePath);
    }
}
