// Stand-in for the Flutter embedding's key-event responder (no registry serves the Flutter engine):
// told whether the framework handled the key event.
package F;

public interface D_2 {
    void a(boolean handled);
}
