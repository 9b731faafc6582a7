/*
 * Opens an event stream from native code to Flutter and sends map-shaped events over it once
 * Flutter listens. onListen stores the sink and at once sends a confirmation event, and
 * sendMessageToFlutter drops messages silently while no sink is set.
 */
package cn.mp365.manage.flutter;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * flutter和原生通信
 */
public class NativeToFlutter implements EventChannel.StreamHandler {

    public EventChannel.EventSink eventSink;

    public NativeToFlutter(BinaryMessenger binaryMessenger, String channelName) {
        new EventChannel(binaryMessenger, channelName).setStreamHandler(this);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
        sendMessageToFlutter(
                "message",
                "native发送给Flutter的消息->>>监听成功");
    }

    @Override
    public void onCancel(Object arguments) {
    }

    public void sendMessageToFlutter(String method, Object data) {
        if (eventSink != null) {
            // Each event is a map with keys "method" and "data", so the Flutter side can branch on
            // method.
            Map map = new HashMap();
            map.put("method", method);
            //消息 也可以用Json
            map.put("data", data);
            eventSink.success(map);
        }

    }


}
