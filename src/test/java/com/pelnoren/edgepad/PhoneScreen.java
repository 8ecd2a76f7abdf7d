package com.pelnoren.edgepad;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.hardware.HardwareBuffer;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.Executor;

/**
 * The phone's screen capture for the accessibility service: a buffer the GPU can sample, as a
 * phone hands it over, and its GPU's bitmap over that buffer. Robolectric's own buffer has no
 * usage, and its Bitmap wraps no buffer at all.
 */
@Implements(AccessibilityService.class)
public class PhoneScreen extends ShadowAccessibilityService {

    @Implementation
    protected void takeScreenshot(int displayId, Executor executor, AccessibilityService.TakeScreenshotCallback callback) {
        HardwareBuffer buffer = HardwareBuffer.create(8, 8, HardwareBuffer.RGBA_8888, 1,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_CPU_READ_OFTEN);
        AccessibilityService.ScreenshotResult result = ReflectionHelpers.callConstructor(
                AccessibilityService.ScreenshotResult.class,
                ClassParameter.from(HardwareBuffer.class, buffer),
                ClassParameter.from(ColorSpace.class, ColorSpace.get(ColorSpace.Named.SRGB)),
                ClassParameter.from(long.class, SystemClock.elapsedRealtimeNanos()));
        executor.execute(() -> callback.onSuccess(result));
    }

    @Implements(value = Bitmap.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class Gpu extends ShadowNativeBitmap {
        @Implementation
        protected static Bitmap nativeWrapHardwareBufferBitmap(HardwareBuffer buffer, long colorSpace) {
            return Bitmap.createBitmap(buffer.getWidth(), buffer.getHeight(), Bitmap.Config.ARGB_8888);
        }
    }
}
