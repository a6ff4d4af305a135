/*
 * Turns the Builder's recorded settings into a dialog with no window title, built without a layout
 * resource: create() stacks the parts that were set inside padded LinearLayouts made in code, and
 * adds a button only for each side that has a listener.
 */
package com.belrito.android.common.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's dialog: title, message, a custom view and OK / cancel buttons. The content is in place
 * once create() returns, so its views can be looked up before show(). The buttons call their
 * listeners and leave dismissing to them.
 */
public class AppDialog extends Dialog {

    AppDialog(Context context) {
        super(context);
        // requestWindowFeature must run before any content is set; create() calls setContentView
        // only after this constructor returns, which keeps that order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private boolean cancelable = true;
        private boolean compact;
        private boolean buttonsHidden;
        /**
         * String resource ids for the button labels, left at 0 when a button is never set.
         */
        private int positiveText;
        private int negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int resId) {
            return setTitle(context.getString(resId));
        }

        public Builder setTitle(String text) {
            title = text;
            return this;
        }

        public Builder setMessage(int resId) {
            message = context.getString(resId);
            return this;
        }

        public Builder setView(View contentView) {
            view = contentView;
            return this;
        }

        public Builder setCancelable(boolean isCancelable) {
            cancelable = isCancelable;
            return this;
        }

        /** Less padding, for short prompts and choice lists. */
        public Builder setCompact() {
            compact = true;
            return this;
        }

        public Builder hideButtons() {
            buttonsHidden = true;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveText = textId;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeText = textId;
            negativeListener = listener;
            return this;
        }

        public AppDialog create() {
            AppDialog dialog = new AppDialog(context);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            // Padding is given in dp and converted to pixels: at a density of 2.0, compact gives
            // 16 px and normal gives 32 px on every side.
            int padding = Math.round(context.getResources().getDisplayMetrics().density * (compact ? 8 : 16));
            content.setPadding(padding, padding, padding, padding);
            // Parts are added in a fixed order, title, message, custom view, buttons, and each
            // part that is null is skipped.
            if (title != null) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setTextSize(20);
                content.addView(titleView);
            }
            if (message != null) {
                TextView messageView = new TextView(context);
                messageView.setText(message);
                content.addView(messageView);
            }
            if (view != null) {
                // The custom view must not already have a parent, or addView throws, so calling
                // create() twice with the same view fails the second time.
                content.addView(view);
            }
            if (!buttonsHidden) {
                LinearLayout buttons = new LinearLayout(context);
                // The negative button is added first so it sits left of the positive one in the
                // horizontal row; if neither has a listener the row is still added, empty.
                addButton(dialog, buttons, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
                addButton(dialog, buttons, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
                content.addView(buttons);
            }
            dialog.setContentView(content);
            dialog.setCancelable(cancelable);
            return dialog;
        }

        private void addButton(final AppDialog dialog, LinearLayout row, int textId,
                final DialogInterface.OnClickListener listener, final int which) {
            // Without a listener no button is created, so a button given only its text never
            // appears.
            if (listener == null) {
                return;
            }
            Button button = new Button(context);
            button.setText(textId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the dialog and the BUTTON_NEGATIVE or BUTTON_POSITIVE constant, so
                    // one listener can serve both buttons.
                    listener.onClick(dialog, which);
                }
            });
            row.addView(button);
        }
    }
}
