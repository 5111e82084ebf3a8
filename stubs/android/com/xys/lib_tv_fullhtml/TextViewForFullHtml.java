/*
 * Stand-in for com.xys.lib_tv_fullhtml.TextViewForFullHtml, the third-party "TextView for full
 * HTML" library, which no registry serves. Only what the discussion module calls: inflation from a
 * layout and loadContent, which shows the given HTML through the platform's Html parser.
 */
package com.xys.lib_tv_fullhtml;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewForFullHtml extends TextView {

    public TextViewForFullHtml(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadContent(String content) {
        setText(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
    }
}
