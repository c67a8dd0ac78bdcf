// Stand-in for the Flutter engine's handle type (no registry serves the Flutter engine).
package engine;

public interface EngineHandle {
}
