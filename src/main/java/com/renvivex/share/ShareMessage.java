package com.renvivex.share;

/**
 * What a ShareService shares. Each kind of content is a subclass.
 */
public abstract class ShareMessage {
}
