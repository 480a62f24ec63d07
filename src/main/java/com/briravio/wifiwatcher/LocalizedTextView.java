/*
 * A TextView that is given its text in the source language. setRawText shows that raw text
 * through AppText, so fixed phrases inside it appear in the user's language while names and
 * numbers stay as they are.
 */
package com.briravio.wifiwatcher;

import android.content.Context;
import android.widget.TextView;

public final class LocalizedTextView extends TextView {
    public LocalizedTextView(Context context) {
        super(context);
    }

    public void setRawText(String rawText) {
        setText(AppText.localizeComposite(getContext(), rawText));
    }
}
