package com.sonyericsson.bidi;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

/**
 * Stand-in for the phone platform's bidi library, which is not available here: it answers from
 * the context's current locale.
 */
public final class BidiUtils {

    private BidiUtils() {
    }

    /**
     * @return whether the language of the context's locale is written right to left
     */
    public static boolean isRtlAlphabet(Context context) {
        return TextUtils.getLayoutDirectionFromLocale(
                context.getResources().getConfiguration().getLocales().get(0))
                == View.LAYOUT_DIRECTION_RTL;
    }
}
