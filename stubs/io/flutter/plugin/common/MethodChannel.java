// Stand-in for the Flutter embedding's method channel types (no registry serves the Flutter
// engine): the handler of a method call and the result it answers through.
package io.flutter.plugin.common;

public final class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        /** Success with a value. */
        void success(Object result);

        /** Error with a code, a message and details. */
        void error(String errorCode, String errorMessage, Object errorDetails);

        /** The method is not implemented. */
        void notImplemented();
    }
}
