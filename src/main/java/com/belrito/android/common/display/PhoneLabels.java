package com.belrito.android.common.display;

import com.belrito.android.xsilibrary.directory.NumberInfo;
import com.belrito.ucone.androidtablet.R;

/**
 * The app's own labels for the directory's number labels.
 */
public final class PhoneLabels {

    private PhoneLabels() {
    }

    /** The string resource for the number's label; 0 when the app has none for it. */
    public static int getLabelResource(NumberInfo numberInfo) {
        String label = numberInfo == null || numberInfo.getLabel() == null ? "" : numberInfo.getLabel().toLowerCase();
        switch (label) {
            case "work":
                return R.string.work_phone;
            case "mobile":
                return R.string.mobile_phone;
            case "home":
                return R.string.personal_phone;
            case "extension":
                return R.string.work_extension;
            default:
                return 0;
        }
    }
}
