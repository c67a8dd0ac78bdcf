/*
 * Static wrappers around newer View, WindowInsets and accessibility APIs that fix most argument
 * values. They clear the insets-animation callback, set insets, toggle light status bars, and
 * build collection info for single-column lists and single-row grids.
 */
package compat;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.accessibility.AccessibilityNodeInfo;

public abstract class ViewCompatHelper {
  // view compat
  public static void clearWindowInsetsAnimationCallback(View view) {
    // Passing null removes any insets animation callback set on the view.
    view.setWindowInsetsAnimationCallback(null);
  }

  // windows insets compat
  public static void setInsets(WindowInsets.Builder builder, int typeMask, Insets insets) {
    builder.setInsets(typeMask, insets);
  }

  // insets controller compat
  public static void clearSystemBarsLightAppearance(WindowInsetsController controller) {
    // The mask limits the change to the light-status-bar bit. Appearance 0 clears that bit and
    // leaves other appearance bits as they are.
    controller.setSystemBarsAppearance(
        /* appearance= */ 0,
        /* mask= */ WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
  }

  // insets controller compat
  public static void setSystemBarsLightAppearance(WindowInsetsController controller) {
    // Same mask with the bit set, which asks for dark status-bar icons on a light background.
    controller.setSystemBarsAppearance(
        /* appearance= */ WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
        /* mask= */ WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
  }

  public static AccessibilityNodeInfo.CollectionInfo createCollectionInfo(int rowCount) {
    // Describes a flat list as rowCount rows in a single column.
    return new AccessibilityNodeInfo.CollectionInfo(
        /*rowCount=*/ rowCount,
        /*columnCount=*/ 1,
        /*hierarchical=*/ false);
  }

  public static AccessibilityNodeInfo.CollectionItemInfo createCollectionItemInfo(int rowIndex, boolean heading) {
    // Each item fills one cell at row rowIndex, column 0.
    return new AccessibilityNodeInfo.CollectionItemInfo(
        /*rowIndex=*/ rowIndex,
        /*rowSpan=*/ 1,
        /*columnIndex=*/ 0,
        /*columnSpan=*/ 1,
        /*heading=*/ heading);
  }

  public static AccessibilityNodeInfo.CollectionInfo createGridCollectionInfo(int columnCount) {
    // Describes a flat grid as one row of columnCount columns.
    return new AccessibilityNodeInfo.CollectionInfo(
        /*rowCount=*/ 1,
        /*columnCount=*/ columnCount,
        /*hierarchical=*/ false);
  }

  public static AccessibilityNodeInfo.CollectionItemInfo createGridCollectionItemInfo(int columnIndex, boolean heading) {
    // Each item fills one cell at row 0, column columnIndex.
    return new AccessibilityNodeInfo.CollectionItemInfo(
        /*rowIndex=*/ 0,
        /*rowSpan=*/ 1,
        /*columnIndex=*/ columnIndex,
        /*columnSpan=*/ 1,
        /*heading=*/ heading);
  }
}
