/*
 * Stand-in for the HtmlTextView library (not served by a registry here): a TextView whose
 * setHtml shows the HTML through android.text.Html.
 */
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class HtmlTextView extends TextView {

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHtml(String html) {
        // Plain Html.fromHtml, without the library's own tag handler.
        setText(Html.fromHtml(html));
    }
}
