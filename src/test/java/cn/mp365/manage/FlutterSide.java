package cn.mp365.manage;

import android.content.Intent;
import android.util.Log;

import com.blankj.utilcode.util.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.mp365.manage.activity.MainActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/**
 * Plays Flutter's side for the tests: launches MainActivity as Android does, calls methods on
 * "FlutterToNative" and keeps the events that arrive on "NativeToFlutter".
 */
public class FlutterSide {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final List<Map<String, Object>> events = new ArrayList<>();

    public FlutterSide(Intent intent) {
        // Each test has a new Application, as a new process would; utilcodex keeps the first one statically.
        Utils.init(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    public FlutterSide() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    private BinaryMessenger messenger() {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    @SuppressWarnings("unchecked")
    public FlutterSide listen() {
        messenger().listen("NativeToFlutter", event -> {
            Log.i("FlutterSide", "event " + event);
            events.add((Map<String, Object>) event);
        });
        return this;
    }

    /** The events of that method, in order. */
    public List<Object> data(String method) {
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> event : events) {
            if (method.equals(event.get("method"))) {
                data.add(event.get("data"));
            }
        }
        return data;
    }

    /** Calls method with {param: param}; the answer is "notImplemented", the value of success, or null when none came. */
    public Object call(String method, String param) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("param", param);
        final Object[] answer = {null};
        messenger().invokeMethod("FlutterToNative", method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        return answer[0];
    }
}
