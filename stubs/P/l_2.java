// Stand-in for the Flutter embedding's method call result (no registry serves the Flutter engine).
package P;

public interface l_2 {
    /** Success with a value. */
    void d(Object result);

    /** Error with a code, a message and details. */
    void a(String errorCode, String errorMessage, Object errorDetails);

    /** The method is not implemented. */
    void b();
}
