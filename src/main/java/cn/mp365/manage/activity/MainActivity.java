/*
 * Hosts the Flutter UI and carries native events into it. configureFlutterEngine creates the two
 * message channels and stores the sender in the static nativeToFlutter, which PushMessageReceiver
 * also reads. It also registers MBroadcast for PUSH_MESSAGE broadcasts, and onDestroy unregisters
 * it. Launch and new intents go through parseIntentData. A tapped push notification is marked
 * opened and broadcast again so it reaches Flutter through MBroadcast. A deep-link URL query
 * becomes a map that is sent to open a Flutter page once the event sink exists.
 */
package cn.mp365.manage.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import cn.mp365.manage.constant.BroadcastConstant;
import cn.mp365.manage.constant.FlutterConstant;
import cn.mp365.manage.constant.IntentKeyConstant;
import cn.mp365.manage.flutter.FlutterToNative;
import cn.mp365.manage.flutter.NativeToFlutter;
import cn.mp365.manage.util.JsonParseUtil;
import cn.mp365.manage.util.StringUtils;
import cn.mp365.manage.util.URLUtil;

import com.blankj.utilcode.util.LogUtils;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.Map;

public class MainActivity extends FlutterActivity {

    /**
     * send message to Flutter
     */
    public static NativeToFlutter nativeToFlutter = null;

    /**
     * message from Flutter
     */
    private FlutterToNative flutterToNative = null;
    /**
     * The same instance is registered in configureFlutterEngine and unregistered in onDestroy, so
     * the field must keep that one receiver for the whole lifetime of the activity.
     */
    private MBroadcast mBroadcast;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        // flutter and android communicate through message channels
        registerChannel(flutterEngine.getDartExecutor().getBinaryMessenger());

        // 注册广播接收器，用于接收推送消息
        mBroadcast = new MBroadcast();
        //初始化广播过滤消息
        IntentFilter appFilter = new IntentFilter();
        appFilter.addAction(BroadcastConstant.PUSH_MESSAGE);
        // The receiver is not exported, so it only gets broadcasts from this app, which is why
        // every BroadcastConstant.PUSH_MESSAGE broadcast calls setPackage.
        ContextCompat.registerReceiver(this, mBroadcast, appFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // 注册广播接收 END

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs after super.onCreate, which is where FlutterActivity configures the engine, so
        // the channels and MBroadcast already exist when a notification tap or URL starts the app
        // cold.
        parseIntentData(getIntent());
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mBroadcast);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents delivered to an activity instance that already exists arrive here instead of
        // onCreate, and they are parsed the same way.
        parseIntentData(intent);
    }

    /**
     * 解析Intent传来的数据，包含2部分：1.推送消息；2.通过URL进入app时带的参数；
     *
     * @param intent intent
     */
    private void parseIntentData(Intent intent) {
        if (intent == null) {
            return;
        }
        // Intents built by PushMessageReceiver.sendNotification carry this action. They are not
        // sent to Flutter directly but broadcast again, so MBroadcast delivers them like any other
        // push.
        if (BroadcastConstant.PUSH_MESSAGE.equals(intent.getAction())) {
            LogUtils.i("MainActivity 推送数据", intent.getStringExtra(IntentKeyConstant.PUSH_CONTENT));
            // 标记为已打开后再广播给flutter
            Intent pushIntent = new Intent(BroadcastConstant.PUSH_MESSAGE);
            pushIntent.setPackage(getPackageName());
            String pushContent = intent.getStringExtra(IntentKeyConstant.PUSH_CONTENT);
            // A blank or missing payload still sends the broadcast, only without a PUSH_CONTENT
            // extra, so Flutter receives a null map.
            if (StringUtils.isNotBlank(pushContent)) {
                Map map = JsonParseUtil.jsonStrToObject(pushContent, Map.class);
                // For example, a payload {"id":"7"} is broadcast again with an extra opened entry
                // set to true, which lets Flutter tell a tapped notification from one that only
                // arrived.
                map.put("opened", true);
                pushIntent.putExtra(IntentKeyConstant.PUSH_CONTENT, JsonParseUtil.objToJson(map));
            }
            sendBroadcast(pushIntent);
            // Push intents end here and are never also treated as URL launches.
            return;
        }

        //解析URL进入app传来的数据
        Uri data = intent.getData();
        if (data == null) {
            LogUtils.e("MainActivity 没有URL");
            return;
        }

        String scheme = data.getScheme();
        String host = data.getHost();
        String path = data.getPath();
        String query = data.getQuery();
        // Only a non-empty query opens a page. A URL with just a scheme, host or path, or with an
        // empty query, does nothing.
        if (query != null && query.length() > 0) {
            Map<String, String> parMap = URLUtil.paramToMap(query);
            openFlutterPage(parMap);
        }
    }

    /**
     * initial message channel
     *
     * @param binaryMessenger messenger
     */
    private void registerChannel(BinaryMessenger binaryMessenger) {
        // message from flutter
        flutterToNative = new FlutterToNative(this, binaryMessenger, FlutterConstant.CHANNEL_TO_NATIVE);

        // send message to flutter
        nativeToFlutter = new NativeToFlutter(binaryMessenger, FlutterConstant.CHANNEL_TO_FLUTTER);
    }

    /**
     * 打开flutter页面
     */
    private void openFlutterPage(final Map<String, String> paramsMap) {
        // 代表：Flutter 界面已经启动
        if (nativeToFlutter != null && nativeToFlutter.eventSink != null) {
            // Flutter is listening, so the query parameters go out as the arguments of the
            // open-page method.
            nativeToFlutter.sendMessageToFlutter(FlutterConstant.METHOD_OPEN_FLUTTER_PAGE, paramsMap);
            return;
        }
        // Retries every 1000 ms until Flutter has attached its event sink, while this activity lives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //待 Flutter界面启动
                if (!isDestroyed()) openFlutterPage(paramsMap);
            }
        }, 1000);
    }

    // ***************************** 处理推送消息 START *********************

    /**
     * 将推送消息数据通知给flutter
     *
     * @param intent intent
     */
    private void sendPushMessageToFlutter(Intent intent) {
        String pushContent = intent.getStringExtra(IntentKeyConstant.PUSH_CONTENT);
        Map map = null;
        if (StringUtils.isNotBlank(pushContent)) {
            // A blank payload leaves map null, and null is sent as the method arguments.
            map = JsonParseUtil.jsonStrToObject(pushContent, Map.class);
        }
        // This relies on nativeToFlutter having been set by registerChannel during
        // configureFlutterEngine.
        nativeToFlutter.sendMessageToFlutter(FlutterConstant.METHOD_PUSH_MESSAGE, map);
    }

    /**
     * private class
     */
    private class MBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context mContext, Intent intent) {
            // Exceptions from parsing or sending are caught and printed, so one bad payload does
            // not crash the receiver.
            try {
                if (BroadcastConstant.PUSH_MESSAGE.equals(intent.getAction())) {
                    sendPushMessageToFlutter(intent);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ***************************** 处理推送消息 END ***************************************
}
