// Stand-in for the push SDK's CommonCallback (the push service is served by no registry here).
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
