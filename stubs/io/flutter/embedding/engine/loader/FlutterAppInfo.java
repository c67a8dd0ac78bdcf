// Stand-in for the Flutter loader's application info (no registry serves the Flutter engine): the
// values read from the app's manifest meta-data.
package io.flutter.embedding.engine.loader;

public final class FlutterAppInfo {
    public final String primaryValue;

    public final String secondaryValue;

    public final String nativeLibraryDir;

    public FlutterAppInfo(String primaryValue, String secondaryValue, String nativeLibraryDir) {
        this.primaryValue = primaryValue;
        this.secondaryValue = secondaryValue;
        this.nativeLibraryDir = nativeLibraryDir;
    }
}
