// Stand-in for the Flutter embedding's method call handler (no registry serves the Flutter engine).
package Q;

import D.a_2;
import P.l_2;

public interface k_2 {
    void n(a_2 call, l_2 result);
}
