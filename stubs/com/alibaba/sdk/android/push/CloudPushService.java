// Stand-in for the push SDK's CloudPushService: it registers this device under an id of its own and
// keeps the account bound to it, in memory, logging each step; no push server is reached.
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class CloudPushService {

    private static final String TAG = "CloudPushService";

    private String deviceId;
    private String account;

    public void register(Context context, CommonCallback callback) {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
        }
        Log.i(TAG, "register " + context.getPackageName() + ": deviceId=" + deviceId);
        callback.onSuccess(deviceId);
    }

    public void bindAccount(String account, CommonCallback callback) {
        this.account = account;
        Log.i(TAG, "bindAccount " + account + " to deviceId=" + deviceId);
        callback.onSuccess(account);
    }

    public void unbindAccount(CommonCallback callback) {
        Log.i(TAG, "unbindAccount " + account + " from deviceId=" + deviceId);
        callback.onSuccess(account);
        account = null;
    }
}
