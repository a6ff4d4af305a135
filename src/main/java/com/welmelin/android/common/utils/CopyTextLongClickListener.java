package com.welmelin.android.common.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * A long press copies the text of the pressed view to the clipboard.
 */
public class CopyTextLongClickListener implements View.OnLongClickListener {

    @Override
    public boolean onLongClick(View view) {
        CharSequence text = ((TextView) view).getText();
        ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        return true;
    }
}
