/*
 * The platform builder is created once per instance, and build returns whatever that builder
 * makes.
 */
package compat;

import android.view.WindowInsets;

/**
 * From API 29 the platform's own builder makes the insets.
 */
public class InsetsBuilderApi29 extends InsetsBuilderApi20 {
  final WindowInsets.Builder builder = new WindowInsets.Builder();

  @Override
  public WindowInsets build() {
    return builder.build();
  }
}
