/*
 * Stand-in for the Alipay SDK's PayTask, which is not rebuilt here: there is no payment service, so
 * payV2 never pays and always answers resultStatus "4000" (payment failed) with a memo saying why.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> map = new HashMap<>();
        map.put("resultStatus", "4000");
        map.put("result", "");
        map.put("memo", "支付服务不可用");
        return map;
    }
}
