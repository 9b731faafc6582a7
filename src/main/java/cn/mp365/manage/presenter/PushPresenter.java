/*
 * Sets up push delivery. initCloudChannel stores the context, creates a high-importance
 * notification channel on Android 8.0 and later, then initializes the push SDK and registers the
 * device, logging success or failure. createNotificationChannel reads the stored context, so it
 * works only after initCloudChannel has assigned it.
 */
package cn.mp365.manage.presenter;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import cn.mp365.manage.R;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.blankj.utilcode.util.LogUtils;

/**
 * 推送
 */
public class PushPresenter {

    private Context context;

    public void initCloudChannel(Context applicationContext) {
        // Must be assigned before createNotificationChannel, which reads this field and would
        // throw a NullPointerException if it were still null.
        this.context = applicationContext;
        //创建通知渠道,但需要在初始化推送服务之前执行调用
        createNotificationChannel();
        PushServiceFactory.init(applicationContext);
        PushServiceFactory.getCloudPushService().register(applicationContext, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                LogUtils.i("推送init cloudchannel success" + " response=" + response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                LogUtils.e("推送init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });
    }


    private void createNotificationChannel() {
        // Notification channels exist only from API 26; below that the step is skipped and push
        // setup goes ahead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知渠道的id
            String id = "mp365_push";
            // 用户可以看到的通知渠道的名字.
            CharSequence name = context.getString(R.string.app_name);
            // 用户可以看到的通知渠道的描述
            String description = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            // 配置通知渠道的属性
            mChannel.setDescription(description);
            // 设置通知出现时的闪灯（如果 android 设备支持的话）
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            // 设置通知出现时的震动（如果 android 设备支持的话）
            mChannel.enableVibration(true);
            // In the Android pattern format the values alternate wait and vibrate durations in
            // milliseconds, starting with a 100 ms wait.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            //最后在notificationmanager中创建该通知渠道
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

}
