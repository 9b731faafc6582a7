// Stand-in for the push SDK's PushServiceFactory: init creates the one CloudPushService of the app.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {

    private static CloudPushService cloudPushService;

    public static void init(Context context) {
        if (cloudPushService == null) {
            cloudPushService = new CloudPushService();
        }
    }

    /** The service that init created; null before init. */
    public static CloudPushService getCloudPushService() {
        return cloudPushService;
    }
}
