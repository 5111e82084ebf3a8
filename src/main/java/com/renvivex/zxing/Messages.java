package com.renvivex.zxing;

/**
 * Integer codes for Message.what. Keep each value distinct so a switch on them stays unambiguous.
 */
public final class Messages {
    /**
     * Message used to request a decode.
     */
    public static final int DECODE = 1;
    /**
     * Message that indicates decode failed
     */
    public static final int DECODE_FAILED = 2;
    /**
     * Message that indicates decode succeeded.
     */
    public static final int DECODE_SUCCEEDED = 3;
    /**
     * Message requesting to quit
     */
    public static final int QUIT = 4;
    /**
     * Message requesting to restart the preview.
     */
    public static final int RESTART_PREVIEW = 5;
}
