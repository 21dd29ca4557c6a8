/*
 * Shows toasts through one shared static Toast, optionally cancelling the previous one first. The
 * Safe variants post to a main-looper Handler, so they can be called from worker threads such as
 * DownloadService's download thread.
 */
package cad.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast 工具。showXxxToastSafe 可在任意线程调用，会切到主线程显示。
 * init(true) 后新的提示会立即替换上一条，而不是排队等待。
 */
public class ToastUtils {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static boolean isJumpWhenMore;
    private static Toast sToast;

    public static void init(boolean jumpWhenMore) {
        isJumpWhenMore = jumpWhenMore;
    }

    /**
     * Runs on the calling thread, so this method and showLongToast belong on the main thread.
     */
    public static void showShortToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_LONG);
    }

    public static void showShortToastSafe(final Context context, final String text) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                showToast(context, text, Toast.LENGTH_SHORT);
            }
        });
    }

    public static void showLongToastSafe(final Context context, final String text) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                showToast(context, text, Toast.LENGTH_LONG);
            }
        });
    }

    private static void showToast(Context context, String text, int duration) {
        if (isJumpWhenMore && sToast != null) {
            sToast.cancel();
        }
        // The application context keeps the static Toast from holding an Activity alive.
        sToast = Toast.makeText(context.getApplicationContext(), text, duration);
        sToast.show();
    }
}
