/*
 * Decides whether the device is a tablet from the physical diagonal of its default display. A
 * metrics getter is picked once, at class initialization, from the running API level. Level 17 and
 * later read the full display size through DisplayManager and getRealMetrics; older levels use
 * WindowManager and getMetrics. Pixel counts are divided by dots per inch to get inches.
 */
package csdk.gluads.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DeviceUtil {
    public static boolean isTablet(Context context) {
        PointF size = defaultDisplayPhysicalSizeInInches(context);
        return isTablet(size.x, size.y);
    }

    /**
     * The threshold is a 6.9-inch diagonal: 3.0 by 6.0 inches gives sqrt(45), about 6.71, so a
     * phone, while 4.5 by 7.0 gives sqrt(69.25), about 8.32, so a tablet.
     */
    public static boolean isTablet(float wInch, float hInch) { return Math.sqrt(wInch * wInch + hInch * hInch) >= 6.9; }

    public static PointF defaultDisplayPhysicalSizeInInches(Context context) {
        DisplayMetrics metrics = sDMGetter.defaultDisplayMetrics(context);
        return physicalSizeInInches(metrics);
    }

    public static PointF physicalSizeInInches(DisplayMetrics metrics) {
        // Integer pixels divided by float dpi is float division; for example, 1080 px at 420 xdpi
        // gives about 2.57 inches.
        float w = metrics.widthPixels  / metrics.xdpi;
        float h = metrics.heightPixels / metrics.ydpi;
        return new PointF(w, h);
    }

    private interface IDefaultDisplayMetricsGetter { DisplayMetrics defaultDisplayMetrics(Context context); }

    private static class API1_DefaultDisplayMetricsGetter implements IDefaultDisplayMetricsGetter {
        @Override
        public DisplayMetrics defaultDisplayMetrics(Context context) {
            return API1.realDisplayMetrics(API1.defaultDisplay(context));
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static class API17_DefaultDisplayMetricsGetter implements IDefaultDisplayMetricsGetter {
        @Override
        public DisplayMetrics defaultDisplayMetrics(Context context) {
            return API17.realDisplayMetrics(API17.defaultDisplay(context));
        }
    }

    private static IDefaultDisplayMetricsGetter defaultDisplayMetricsGetter() {
        // Chosen by the running SDK level, so API17 calls are only reached on devices that have
        // them.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                new API17_DefaultDisplayMetricsGetter() :
                new API1_DefaultDisplayMetricsGetter();
    }

    /**
     * Initialized once when the class loads, so every later call reuses the same getter.
     */
    private final static IDefaultDisplayMetricsGetter sDMGetter = defaultDisplayMetricsGetter();

    public static class API1 {
        public static Display defaultDisplay(Context context) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            return wm.getDefaultDisplay();
        }

        public static DisplayMetrics realDisplayMetrics(Display display) {
            DisplayMetrics ret = new DisplayMetrics();
            // getMetrics can report an area smaller than the full panel, which is why API 17 and
            // later use getRealMetrics instead.
            display.getMetrics(ret);
            return ret;
        }
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static class API17 {
        public static Display defaultDisplay(Context context) {
            return ((DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
        }

        public static DisplayMetrics realDisplayMetrics(Display display) {
            DisplayMetrics ret = new DisplayMetrics();
            display.getRealMetrics(ret);
            return ret;
        }
    }
}
