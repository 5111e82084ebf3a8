package com.renvivex.pushservice.jpush;

public final class R {

	public static final class style {
        public static final int MyDialogStyle = 0x7f0a00b2;
    }
}
