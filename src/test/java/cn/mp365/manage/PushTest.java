/*
 * Robolectric tests of the push path: initThirdPartySDK and pushMessage invoked over
 * FlutterToNative, and push broadcasts sent to this package. Assertions read log lines under the
 * CloudPushService and PushMessageReceiver tags, and the pushMessage events Flutter receives.
 * JUnit builds a new FlutterSide for each test method.
 */
package cn.mp365.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.MessageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.mp365.manage.activity.MainActivity;
import cn.mp365.manage.util.JsonParseUtil;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final FlutterSide flutter = new FlutterSide().listen();

    /**
     * Broadcasts one push with a fixed title, summary and message id and the given extraMap text.
     * It then idles the main looper so that posted work has run.
     */
    private void deliver(String action, String extraMap) {
        flutter.activity.sendBroadcast(new Intent(action).setPackage(flutter.activity.getPackageName())
                .putExtra(MessageReceiver.EXTRA_TITLE, "新订单").putExtra(MessageReceiver.EXTRA_SUMMARY, "订单7")
                .putExtra(MessageReceiver.EXTRA_EXTRA_MAP, extraMap).putExtra(MessageReceiver.EXTRA_MESSAGE_ID, "m1"));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Messages logged under one tag, in order, taken from Robolectric's ShadowLog.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void initThirdPartySdkCreatesTheChannelAndRegistersTheDevice() {
        flutter.call("initThirdPartySDK", null);

        NotificationManager manager = (NotificationManager) flutter.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(flutter.activity.getString(R.string.app_name), manager.getNotificationChannel("mp365_push").getName());
        // The first CloudPushService line is the registration, which ends in deviceId=<id>. The 9
        // characters of "deviceId=" are skipped to take the id.
        String registered = logs("CloudPushService").get(0);
        String deviceId = registered.substring(registered.indexOf("deviceId=") + 9);
        boolean successLogged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Some log line, of any tag, must report success with that id.
            successLogged |= item.msg.contains("success response=" + deviceId);
        }
        assertTrue(successLogged);
    }

    @Test
    public void pushMessageBindsAndUnbindsAndIgnoresShortParams() {
        flutter.call("initThirdPartySDK", null);
        flutter.call("pushMessage", "bind,alice");
        flutter.call("pushMessage", "bind,alice,x");
        flutter.call("pushMessage", "unbind,alice,x");

        List<String> logs = logs("CloudPushService");
        // Only three lines appear: register, bind and unbind. "bind,alice" has two parts and logs
        // nothing, while the three-part params are acted on.
        assertEquals(3, logs.size());
        assertTrue(logs.get(1).startsWith("bindAccount alice"));
        assertTrue(logs.get(2).startsWith("unbindAccount alice"));
    }

    @Test
    public void deliveredNotificationReachesFlutterAndIsPostedToOpenMainActivity() throws Exception {
        // extraMap carries the notification id under _ALIYUN_NOTIFICATION_ID_; here 12 becomes the
        // id the notification is posted under.
        deliver(MessageReceiver.ACTION_NOTIFICATION, "{\"_ALIYUN_NOTIFICATION_ID_\":\"12\",\"page\":\"order\"}");
        deliver(MessageReceiver.ACTION_NOTIFICATION_IN_APP, "{\"page\":\"cart\"}");

        Map<String, Object> payload = Map.of("_ALIYUN_NOTIFICATION_ID_", "12", "page", "order");
        // Both deliveries reach Flutter with the extraMap unchanged, as maps of strings.
        assertEquals(List.of(payload, Map.of("page", "cart")), flutter.data("pushMessage"));
        NotificationManager manager = (NotificationManager) flutter.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(12);
        assertEquals("mp365_push", notification.getChannelId());
        // The later notification leaves this one's tap action in force.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // Firing the tap action starts MainActivity with action push_message and the payload
        // serialised back to JSON in push_content.
        notification.contentIntent.send();
        Intent tap = shadowOf(flutter.activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("push_message", tap.getAction());
        assertEquals(payload, JsonParseUtil.jsonStrToObject(tap.getStringExtra("push_content"), Map.class));

        // Delivering that tap intent to the running activity adds a third pushMessage event,
        // marked opened.
        flutter.controller.newIntent(tap);
        ShadowLooper.idleMainLooper();
        assertEquals(true, ((Map<?, ?>) flutter.data("pushMessage").get(2)).get("opened"));
    }

    @Test
    public void openedPushIsMarkedOpenedAndClickedWithNoActionIsForwardedUnchanged() {
        deliver(MessageReceiver.ACTION_NOTIFICATION_OPENED, "{\"page\":\"order\"}");
        deliver(MessageReceiver.ACTION_NOTIFICATION_CLICKED, "{\"page\":\"cart\"}");

        // Opened pushes gain opened=true; pushes clicked with no action are forwarded without that
        // key.
        assertEquals(List.of(Map.of("page", "order", "opened", true), Map.of("page", "cart")), flutter.data("pushMessage"));
    }

    @Test
    public void messageAndRemovalAreLogged() {
        deliver(MessageReceiver.ACTION_MESSAGE, null);
        deliver(MessageReceiver.ACTION_NOTIFICATION_REMOVED, null);

        List<String> logs = logs("PushMessageReceiver");
        // A plain message is only logged, with its id and title, and removal logs just its name;
        // neither sends anything to Flutter.
        assertTrue(logs.get(0).startsWith("onMessage, messageId: m1, title: 新订单"));
        assertEquals("onNotificationRemoved", logs.get(1));
        assertTrue(flutter.data("pushMessage").isEmpty());
    }
}
