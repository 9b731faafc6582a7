// Stand-in for the Flutter engine's BinaryMessenger. It keeps the handler that each channel sets,
// and plays Flutter's side on them as Dart code would: invokeMethod on a method channel and listen
// on an event channel. Values pass as they are, with no codec.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {

    private final Map<String, Object> handlers = new HashMap<>();

    void setMessageHandler(String channel, Object handler) {
        handlers.put(channel, handler);
    }

    /** Flutter's side: calls the method on the channel and hands the answer to result. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        ((MethodChannel.MethodCallHandler) handlers.get(channel)).onMethodCall(new MethodCall(method, arguments), result);
    }

    /** Flutter's side: starts listening on the event channel; events then arrive at events. */
    public void listen(String channel, EventChannel.EventSink events) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(null, events);
    }
}
