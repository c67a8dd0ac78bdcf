// Stand-in for the Flutter engine's handle type (no registry serves the Flutter engine).
package io.flutter.embedding.engine;

public interface EngineHandle {
}
