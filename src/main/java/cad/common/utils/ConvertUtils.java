/*
 * Converts dp to pixels rounding to nearest: 3dp at density 1.5 gives 4.5, plus 0.5, so 5.
 */
package cad.common.utils;

import android.content.Context;

/**
 * 单位换算。
 */
public class ConvertUtils {

    public static int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
