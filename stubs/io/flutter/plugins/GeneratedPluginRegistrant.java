// Stand-in for the registrant that the Flutter tool generates (no registry serves the Flutter
// engine); this build has no plugins with Android code to register.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
