/*
 * Reports whether the display has a cutout. On Android 9 and later it reads the cutout from the
 * activity window's insets. On older versions it tries four vendor-specific checks in turn, and
 * any one answering true is enough. The reflective checks answer false whenever the class or
 * method they look up is absent or the call fails.
 */
package com.zendeza.editor.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.WindowInsets;

import java.lang.reflect.Method;

/**
 * Whether the screen has a notch (display cutout). From Android 9 the window's cutout is read;
 * before that only the vendors' own switches tell (Huawei, Xiaomi, Oppo, Vivo).
 */
public class NotchInScreen {

    public static boolean hasNotchInScreen(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (context instanceof Activity) {
                WindowInsets insets = ((Activity) context).getWindow().getDecorView().getRootWindowInsets();
                // Root insets are null until the decor view is attached, so a call made too early
                // reports no notch, as does any context that is not an Activity.
                return insets != null && insets.getDisplayCutout() != null;
            }
            return false;
        }
        return hasNotchHuawei(context) || hasNotchXiaomi(context) || hasNotchOppo(context) || hasNotchVivo(context);
    }

    private static boolean hasNotchHuawei(Context context) {
        try {
            Class<?> c = context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method m = c.getMethod("hasNotchInScreen");
            // The looked-up method is static, so the receiver passed to invoke is ignored.
            return (boolean) m.invoke(c);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean hasNotchXiaomi(Context context) {
        try {
            Class<?> c = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method m = c.getMethod("getInt", String.class, int.class);
            // The system property is read with a default of 0, and only the value 1 counts as a
            // notch.
            return (int) m.invoke(c, "ro.miui.notch", 0) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean hasNotchOppo(Context context) {
        // This check asks the package manager for a system feature and uses no reflection, so it
        // has no exception path.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    private static boolean hasNotchVivo(Context context) {
        try {
            Class<?> c = context.getClassLoader().loadClass("android.util.FtFeature");
            Method m = c.getMethod("isFeatureSupport", int.class);
            // 0x20: the screen has a notch.
            return (boolean) m.invoke(c, 0x20);
        } catch (Exception e) {
            return false;
        }
    }
}
