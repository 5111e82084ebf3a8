/*
 * Receives a parsed ZXing scan result, or the exception raised instead.
 */
package com.renvivex.zxing;

import com.google.zxing.client.result.ParsedResult;

public interface OnCapturedListener {
    void onCaptured(ParsedResult result);

    void onError(Exception e);
}
