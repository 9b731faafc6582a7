/*
 * Handles callbacks from the Alibaba Cloud push SDK and forwards each payload into the app as a
 * PUSH_MESSAGE broadcast limited to this package; MainActivity's receiver then hands it to
 * Flutter. Forwarding waits, checking every second, until MainActivity.nativeToFlutter and its
 * event sink exist. Arrival callbacks forward the extras unmarked and also post a local
 * notification, whose tap relaunches MainActivity with the payload. The opened callback adds
 * opened=true to the payload. Payloads travel as JSON strings in the PUSH_CONTENT extra.
 */
package cn.mp365.manage.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.mp365.manage.R;
import cn.mp365.manage.activity.MainActivity;
import cn.mp365.manage.constant.BroadcastConstant;
import cn.mp365.manage.constant.IntentKeyConstant;
import cn.mp365.manage.util.JsonParseUtil;
import cn.mp365.manage.util.StringUtils;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;
import java.util.Random;

/**
 * @Description: 阿里云移动推送消息接收
 */
public class PushMessageReceiver extends MessageReceiver {
    // 消息接收部分的LOG_TAG
    public static final String REC_TAG = "PushMessageReceiver";
    /**
     * The channel created in sendNotification and the notification builder both use this id, so
     * posted notifications land in that high-importance channel.
     */
    public static final String CHANEL_ID = "mp365_push";
    public static final String CHANEL_NAME = "默认通知";

    @Override
    public void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        // 通知送达时会在通知栏里创建一条通知, 但收到通知后需要做的事情, 将以回调的方式告知于你
        Log.e(REC_TAG, "Receive notification, title: " + title + ", summary: " + summary + ", extraMap: " + extraMap);

        // The extras are forwarded as JSON without an opened flag, which marks this as a delivery
        // rather than a tap. A null map sends the broadcast with no payload.
        sendBroadcast(context, extraMap == null ? null : JsonParseUtil.objToJson(extraMap));
        // A local notification is posted as well, so tapping it later routes the same extras
        // through MainActivity.
        sendNotification(context, title, summary, extraMap);
    }


    @Override
    public void onMessage(Context context, CPushMessage cPushMessage) {
        // Messages, as opposed to notifications, are only logged and never reach Flutter.
        Log.e(REC_TAG,
                "onMessage, messageId: " + cPushMessage.getMessageId() + ", title: "
                        + cPushMessage.getTitle() + ", content:" + cPushMessage.getContent());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        // 程序走到这里就代表已经成功点击通知内容
        Log.e(REC_TAG, "onNotificationOpened, title: " + title + ", summary: " + summary + ", extraMap:"
                + extraMap);
        // A null or blank string skips parsing and is forwarded unchanged.
        if (StringUtils.isNotBlank(extraMap)) {
            Map map = JsonParseUtil.jsonStrToObject(extraMap, Map.class);
            // For example, the extras {"k":"v"} are forwarded with an extra opened entry set to
            // true, the same mark MainActivity adds when its own notification is tapped.
            map.put("opened", true);
            sendBroadcast(context, JsonParseUtil.objToJson(map));
        } else {
            sendBroadcast(context, extraMap);
        }
    }

    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
        Log.e(REC_TAG, "onNotificationClickedWithNoAction, title: " + title + ", summary: " + summary + ", extraMap:"
                + extraMap);

        // The extras are forwarded unchanged, without the opened flag.
        sendBroadcast(context, extraMap);
    }

    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        Log.e(REC_TAG, "onNotificationReceivedInApp, title: " + title + ", summary: " + summary + ", extraMap:"
                + extraMap + ", openType:" + openType + ", openActivity:" + openActivity + ", openUrl:" + openUrl);

        // This is handled exactly like onNotification; the open type, activity and URL are only
        // logged.
        sendBroadcast(context, extraMap == null ? null : JsonParseUtil.objToJson(extraMap));
        sendNotification(context, title, summary, extraMap);
    }

    @Override
    protected void onNotificationRemoved(Context context, String messageId) {
        Log.e(REC_TAG, "onNotificationRemoved");
    }

    private void sendBroadcast(final Context context, final String extraMap) {
        // The method posts itself again on a new Handler every 1000 ms until MainActivity has
        // created nativeToFlutter and Flutter has attached its event sink. Pushes that arrive
        // before the UI is ready therefore wait instead of being lost, and each waiting push keeps
        // its own retry chain.
        if (MainActivity.nativeToFlutter == null || MainActivity.nativeToFlutter.eventSink == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //待 Flutter界面启动
                    sendBroadcast(context, extraMap);
                }
            }, 1000);
            return;
        }
        Intent intent = new Intent(BroadcastConstant.PUSH_MESSAGE);
        intent.setPackage(context.getPackageName());
        // With a null payload the intent carries no PUSH_CONTENT extra, and MainActivity then
        // sends Flutter a null map.
        if (extraMap != null) {
            intent.putExtra(IntentKeyConstant.PUSH_CONTENT, extraMap);
        }
        context.sendBroadcast(intent);
    }

    private void sendNotification(final Context context, String title, String summary, Map<String, String> extraMap) {
        try {
            // Notifications are posted only on Android 8.0 (API 26) and above, where a channel is
            // required; on older versions this method does nothing. If extraMap is null or the id
            // is not numeric, the exception is caught and no notification is posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String streamId = extraMap.get("_ALIYUN_NOTIFICATION_ID_");
                int notifyId;
                // For example, an id of "42" gives notifyId 42, so a later push with the same id
                // replaces that notification. A missing or empty id picks a random id from 0 to
                // 999998.
                if (streamId != null && streamId.length() > 0) {
                    notifyId = Integer.parseInt(streamId);
                } else {
                    notifyId = new Random().nextInt(999999);
                }
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = new NotificationChannel(CHANEL_ID, CHANEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                // Creating the channel on every call does not add a second channel; an id that
                // already exists keeps the channel already registered.
                notificationManager.createNotificationChannel(notificationChannel);
                Intent intent = new Intent(context, MainActivity.class);
                // This action makes MainActivity.parseIntentData treat the tap as a push and
                // broadcast it again with opened=true.
                intent.setAction(BroadcastConstant.PUSH_MESSAGE);
                // The whole extras map, including the SDK's notification id key, is what Flutter
                // receives when the notification is tapped.
                intent.putExtra(IntentKeyConstant.PUSH_CONTENT, JsonParseUtil.objToJson(extraMap));
                // The request code is the notification id, so FLAG_CANCEL_CURRENT replaces only the
                // tap action of the notification that this one replaces.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Auto-cancel removes the notification once it is tapped, and the launcher icon
                // serves as both the small and the large icon.
                Notification notification = new NotificationCompat.Builder(context, CHANEL_ID)
                        .setContentTitle(title)
                        .setContentText(summary)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .build();

                notificationManager.notify(notifyId, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
