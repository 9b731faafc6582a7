/*
 * Receives method calls sent from Flutter and dispatches each one by name to native work. That
 * work is going to the home screen, returning a device ID, starting an app upgrade, binding or
 * unbinding the push account, or initializing the push SDK. The constructor registers the instance
 * as the channel's handler, so calls reach onMethodCall as soon as the object exists. The stored
 * activity is shared by every branch as the context for intents, the device ID lookup, the upgrade
 * flow and push setup. Each call carries at most one string argument, under the key "param".
 */
package cn.mp365.manage.flutter;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import cn.mp365.manage.constant.FlutterConstant;
import cn.mp365.manage.presenter.PushPresenter;
import cn.mp365.manage.util.DeviceUtil;
import cn.mp365.manage.util.StringUtils;
import cn.mp365.manage.util.VersionUpgradeManager;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.blankj.utilcode.util.LogUtils;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * native 接受flutter消息
 */
public class FlutterToNative implements MethodChannel.MethodCallHandler {

    private Activity activity;

    private static final String PARAM = "param";

    /**
     * The MethodChannel object is not kept; the registration made on it is what keeps this handler
     * receiving calls.
     */
    public FlutterToNative(Activity activity, BinaryMessenger binaryMessenger, String channelName) {
        this.activity = activity;
        new MethodChannel(binaryMessenger, channelName).setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String method = call.method;
        // Read once for all branches, and null when the caller sent no "param" argument, which the
        // push branch screens out with isBlank.
        String param = call.argument(PARAM);
        // This name and the device ID name are compared case-sensitively, so "ToNativePage" falls
        // through to notImplemented, while the other names match in any case.
        if (FlutterConstant.METHOD_TO_NATIVE_PAGE.equals(method)) {
            result.success("success");
        } else if (FlutterConstant.METHOD_TO_TAKE_PICTURE.equalsIgnoreCase(method)) {
            //拍照
        } else if (FlutterConstant.METHOD_TO_BACK_DESKTOP.equalsIgnoreCase(method)) {
            //退出到桌面
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // An ACTION_MAIN intent with the HOME category brings the launcher to the front,
            // sending this app to the background without finishing it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            activity.startActivity(intent);
        } else if (FlutterConstant.METHOD_TO_GET_DEVICE_UNIQUE_ID.equals(method)) {
            //获取唯一设备信息
            result.success(DeviceUtil.getUniqueId(activity.getApplication()));
        } else if (FlutterConstant.METHOD_APP_UPGRADE.equalsIgnoreCase(method)) {
            //App升级
            new VersionUpgradeManager().upgradeApp(activity, "mp365_manage", param);
        } else if (FlutterConstant.METHOD_PUSH_MESSAGE.equalsIgnoreCase(method)) {
            try {
                //推送消息
                if (StringUtils.isBlank(param)) return;
                // Expects "action,account,text", e.g. "bind,user01,hi" gives action bind and
                // account user01; "bind,user01," splits into only two parts because split drops
                // trailing empty strings, so it returns.
                String[] arr = param.split(",");
                if (arr.length < 3) return;
                String action = arr[0];
                String namespace = arr[1];
                String text = "";
                if (StringUtils.isNotBlank(arr[2])) {
                    text = arr[2];
                }
                // Unbind ignores the account field, bind passes it as the account, any other
                // action does nothing, and both push callbacks discard the outcome.
                if ("unbind".equalsIgnoreCase(action)) {
                    //推送解绑
                    PushServiceFactory.getCloudPushService().unbindAccount(new CommonCallback() {
                        @Override
                        public void onSuccess(String response) {
                        }

                        @Override
                        public void onFailed(String errorCode, String errorMessage) {
                        }
                    });
                } else if ("bind".equalsIgnoreCase(action)) {
                    //推送绑定
                    PushServiceFactory.getCloudPushService().bindAccount(namespace, new CommonCallback() {
                        @Override
                        public void onSuccess(String response) {
                        }

                        @Override
                        public void onFailed(String errorCode, String errorMessage) {
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (FlutterConstant.METHOD_APP_ANALYTICS.equalsIgnoreCase(method)) {

        } else if (FlutterConstant.METHOD_INIT_THIRD_PARTY_SDK.equalsIgnoreCase(method)) {
            //初始化第三方sdk
            initThirdPartySDK();
        } else {
            result.notImplemented();
        }
    }


    private void initThirdPartySDK() {
        LogUtils.i("初始化第三方SDK");
        // PushPresenter creates the notification channel before registering with the push service.
        new PushPresenter().initCloudChannel(activity);
    }
}
