/* Stand-in for the chat SDK's EMCallBack (the SDK can't be had here): the answer to login/logout, given on the main thread. */
package com.hyphenate;

public interface EMCallBack {

    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
