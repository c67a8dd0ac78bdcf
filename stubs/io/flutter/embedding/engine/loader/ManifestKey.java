// Stand-in for the Flutter embedding's manifest meta-data keys (no registry serves the Flutter
// engine); the key names are this stand-in's own.
package io.flutter.embedding.engine.loader;

public enum ManifestKey {
    PRIMARY_VALUE,
    PRIMARY_VALUE_LEGACY,
    PROBED_VALUE,
    PROBED_VALUE_EXTRA,
    SECONDARY_VALUE,
    SECONDARY_VALUE_LEGACY;

    public final String key = "io.flutter.embedding." + name().toLowerCase(java.util.Locale.ROOT);
}
