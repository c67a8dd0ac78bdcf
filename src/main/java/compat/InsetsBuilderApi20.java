/*
 * Build always returns null here: below API 29 there are no insets to make.
 */
package compat;

import android.view.WindowInsets;

/**
 * Builds empty window insets; before API 29 there is no public builder, so there is nothing to build.
 */
public class InsetsBuilderApi20 {
  public WindowInsets build() {
    return null;
  }
}
