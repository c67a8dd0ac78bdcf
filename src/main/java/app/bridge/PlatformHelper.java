/*
 * Static one-call wrappers around newer Android APIs: resolve flags, ImageReader builder setup,
 * sync fences, surface visibility, handwriting and back callbacks. Each wrapper fixes its own
 * arguments, so callers pass only the object to configure or the value to build from.
 */
package app.bridge;

import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class PlatformHelper {
  // package manager compat
  public static PackageManager.ResolveInfoFlags createResolveInfoFlags() {
    return PackageManager.ResolveInfoFlags.of(0);
  }

  // image reader compat
  public static ImageReader.Builder createImageReaderBuilder(int width, int height) {
    // The builder returned here is what configureMaxImages, configureImageFormat and
    // configureUsage expect.
    return new ImageReader.Builder(width, height);
  }

  public static void doNothing() {
    // Do nothing
  }

  // sync fence compat
  public static void awaitFence(SyncFence fence) {
    // Blocks the calling thread with no timeout until the fence signals.
    fence.awaitForever();
  }

  // image reader compat
  public static void configureMaxImages(ImageReader.Builder builder) {
    // Lets up to 7 images be acquired from the reader at the same time.
    builder.setMaxImages(/* maxImages= */ 7);
  }

  // surface control compat
  public static void setSurfaceHidden(SurfaceControl.Builder builder) {
    // False makes the surface built from this builder visible.
    builder.setHidden(/* hidden= */ false);
  }

  // ime compat
  public static void disableAutoHandwriting(View view) {
    view.setAutoHandwritingEnabled(/* enabled= */ false);
  }

  // back navigation compat
  public static void registerBackCallback(
      OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
    // Registers at default priority, so higher-priority callbacks on the same dispatcher are
    // handled first.
    dispatcher.registerOnBackInvokedCallback(
        /* priority= */ OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
  }

  // image reader compat
  public static void configureImageFormat(ImageReader.Builder builder) {
    // PRIVATE leaves the buffer layout to the platform, which pairs with the GPU-sampling usage
    // set in configureUsage.
    builder.setImageFormat(ImageFormat.PRIVATE);
  }

  // hardware buffer compat
  public static void configureUsage(ImageReader.Builder builder) {
    builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
  }
}
