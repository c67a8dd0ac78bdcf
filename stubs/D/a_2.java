// Stand-in for the Flutter embedding's method call (no registry serves the Flutter engine): the
// method name c and its arguments d, as the Dart side sent them.
package D;

import java.util.Map;

public final class a_2 {
    public final String c;

    public final Object d;

    public a_2(String method, Object arguments) {
        c = method;
        d = arguments;
    }

    /** One named argument; null when there are no arguments, and a ClassCastException unless they are a map. */
    public Object x(String key) {
        return d == null ? null : ((Map<?, ?>) d).get(key);
    }
}
