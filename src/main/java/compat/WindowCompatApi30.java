package compat;

import android.view.Window;

/**
 * Window calls that exist from API 30; callers check the SDK version first.
 */
public abstract class WindowCompatApi30 {
  // window compat
  public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
    // False lets the content draw behind the system bars.
    window.setDecorFitsSystemWindows(decorFitsSystemWindows);
  }
}
