// Stand-in for the Flutter embedding's method call (no registry serves the Flutter engine): the
// method name and its arguments, as the Dart side sent them.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;

    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** One named argument; null when there are no arguments, and a ClassCastException unless they are a map. */
    public Object argument(String key) {
        // Unlike Flutter's MethodCall, a JSONObject argument throws here.
        return arguments == null ? null : ((Map<?, ?>) arguments).get(key);
    }
}
