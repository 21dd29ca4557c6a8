/*
 * Reports network reachability by running one ping with a one-second deadline through ShellUtils;
 * the context argument is unused.
 */
package cad.common.utils;

import android.content.Context;

/**
 * 网络状态。
 */
public class NetworkUtils {

    /**
     * ping 一次公共 DNS 判断网络是否可用（需在子线程或允许阻塞时调用）。
     */
    public static boolean isAvailableByPing(Context context) {
        ShellUtils.CommandResult result = ShellUtils.execCmd("ping -c 1 -w 1 223.5.5.5", false);
        return result.result == 0;
    }
}
