/*
 * Holds the settings for a barcode scan as static fields shared by the whole process, each with a
 * getter and a setter. By default only QR codes are decoded, the device vibrates, autofocus is on,
 * the front light is AUTO and no beep plays. Change settings before a scan starts.
 */
package com.renvivex.zxing;

import com.renvivex.zxing.camera.FrontLightMode;

public final class CaptureConfig {
    private static FrontLightMode frontLightMode = FrontLightMode.AUTO;
    private static boolean playBeep = false;//ring
    /**
     * -1 means no sound resource has been set; set it together with playBeep.
     */
    private static int beepResId = -1;
    private static boolean vibrate = true;//vibrator
    private static boolean autoFocus = true;
    /**
     * 1D codes and Data Matrix are off by default, so only QR codes are read until these are
     * turned on.
     */
    private static boolean decode1D = false;//decode1D
    private static boolean decodeQR = true;//decodeQR
    private static boolean decodeDataMatrix = false;//decodeDataMatrix
    private static boolean debug = false;
    /**
     * Default prompt text, shown as written until setFlashText replaces it.
     */
    private static String flashText = "请将二维码置于取景框内";

    public static String getFlashText() {
        return flashText;
    }

    public static void setFlashText(String flashText) {
        CaptureConfig.flashText = flashText;
    }

    public static FrontLightMode getFrontLightMode() {
        return frontLightMode;
    }

    public static void setFrontLightMode(FrontLightMode frontLightMode) {
        CaptureConfig.frontLightMode = frontLightMode;
    }

    public static boolean isPlayBeep() {
        return playBeep;
    }

    public static void setPlayBeep(boolean playBeep) {
        CaptureConfig.playBeep = playBeep;
    }

    public static int getBeepResId() {
        return beepResId;
    }

    public static void setBeepResId(int beepResId) {
        CaptureConfig.beepResId = beepResId;
    }

    public static boolean isVibrate() {
        return vibrate;
    }

    public static void setVibrate(boolean vibrate) {
        CaptureConfig.vibrate = vibrate;
    }

    public static boolean isAutoFocus() {
        return autoFocus;
    }

    public static void setAutoFocus(boolean autoFocus) {
        CaptureConfig.autoFocus = autoFocus;
    }

    public static boolean isDecode1D() {
        return decode1D;
    }

    public static void setDecode1D(boolean decode1D) {
        CaptureConfig.decode1D = decode1D;
    }

    public static boolean isDecodeQR() {
        return decodeQR;
    }

    public static void setDecodeQR(boolean decodeQR) {
        CaptureConfig.decodeQR = decodeQR;
    }

    public static boolean isDecodeDataMatrix() {
        return decodeDataMatrix;
    }

    public static void setDecodeDataMatrix(boolean decodeDataMatrix) {
        CaptureConfig.decodeDataMatrix = decodeDataMatrix;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        CaptureConfig.debug = debug;
    }
}
