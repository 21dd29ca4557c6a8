/*
 * Lazily creates one shared Gson; synchronization keeps concurrent first calls from building two.
 */
package cad.common.utils;

import com.google.gson.Gson;

/**
 * 全局共用一个 Gson 实例，用于解析接口返回和保存缓存 JSON。
 */
public class GsonUtil {

    private static Gson sGson;

    public static synchronized Gson getInstance() {
        if (sGson == null) {
            sGson = new Gson();
        }
        return sGson;
    }
}
