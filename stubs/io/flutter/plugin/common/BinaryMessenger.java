// Stand-in for Flutter's BinaryMessenger. It keeps each channel's handler by name; its public methods
// play the Dart side: call a method and get its reply, listen to or cancel an event stream.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    /** The result hears the reply; it hears nothing when the handler sends none. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        // Calls the handler directly; Flutter's messenger passes encoded bytes.
        methodHandlers.get(channel).onMethodCall(new MethodCall(method, arguments), result);
    }

    public void listen(String channel, EventChannel.EventSink events) {
        streamHandlers.get(channel).onListen(null, events);
    }

    public void cancel(String channel) {
        streamHandlers.get(channel).onCancel(null);
    }
}
