// Stand-in for the Flutter embedding's reply callback (no registry serves the Flutter engine).
package Q;

public interface b_2 {
    void o(Object reply);
}
