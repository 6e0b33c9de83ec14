/*
 * Maps a device's GPU, CPU core count and screen size to a numeric DeviceTier. The public entry
 * points gather the core count and screen size, read GLES data, and choose a per-vendor routine by
 * finding a vendor name in the GPU vendor or renderer string. Each routine tests renderer
 * substrings in a fixed order, so the first match wins, and turns core-count thresholds into a
 * tier through estimateTierByCores. Results built by fallback pass true as a second DeviceTier
 * argument, unlike exact tier results. Missing GLES data, unknown vendors and unmatched renderers
 * end in fallback or calculateBestFallback.
 */
package csdk.glucentralservices.devicetiers;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

/**
 * Estimates a device performance tier from the GPU model, the CPU core count and the screen size.
 */

public class DeviceTiers {
    public static DeviceTier getDeviceTier(Context context) {
        Point resolution = DeviceUtil.getScreenSize(context);

        // The screen point's x and y are passed as width and height.
        return getDeviceTier(DeviceUtil.getCpuCount(), resolution.x, resolution.y);
    }

    public static DeviceTier getDeviceTier(int cpuCount, int screenWidth, int screenHeight) {
        return detectQualitySetting(cpuCount, new Point(screenWidth, screenHeight));
    }

    public static DeviceTier detectQualitySetting(int cpuCount, Point resolution) {
        DeviceUtil.GlesData glesData = DeviceUtil.getGlesData();
        if (glesData == null) {
            return fallback(1);
        }

        // Vendors are tried in this order, and the first name found in either string picks the
        // routine.
        if (isGpuModel("PowerVR", glesData.gpuVendor, glesData.gpuRenderer)) {
            return detectPowerVRQualitySetting(glesData.gpuRenderer, cpuCount, resolution, glesData.highestEsVersion);
        } else if (isGpuModel("Adreno", glesData.gpuVendor, glesData.gpuRenderer)) {
            return detectAdrenoQualitySetting(glesData.gpuRenderer, cpuCount, resolution, glesData.highestEsVersion);
        } else if (isGpuModel("Mali", glesData.gpuVendor, glesData.gpuRenderer)) {
            return detectMaliQualitySetting(glesData.gpuRenderer, cpuCount, resolution, glesData.highestEsVersion);
        } else if (isGpuModel("NVIDIA Tegra", glesData.gpuVendor, glesData.gpuRenderer)
                || isGpuModel("ULP GeForce", glesData.gpuVendor, glesData.gpuRenderer)) {
            return detectNvidiaQualitySetting(glesData.gpuRenderer, cpuCount, resolution, glesData.highestEsVersion);
        } else if (isGpuModel("Vivante", glesData.gpuVendor, glesData.gpuRenderer)) {
            return detectVivanteQualitySettings(glesData.gpuRenderer, cpuCount, resolution, glesData.highestEsVersion);
        } else if (isGpuModel("VideoCore", glesData.gpuVendor, glesData.gpuRenderer)) {
            return detectVideoCoreQualitySettings(glesData.gpuRenderer, cpuCount, resolution, glesData.highestEsVersion);
        } else {
            return fallback(1);
        }
    }

    private static DeviceTier detectPowerVRQualitySetting(String gpuRenderer, int cpuCount, Point screenDimensions, int esVersion) {
        // A single-core PowerVR device gets tier 0, the lowest value used in this class, whatever
        // its GPU.
        if (cpuCount == 1) {
            return tier(0);
        } else {
            // Example: a renderer containing "544" with 4 cores and a 1920x1080 screen gives 1920
            // > 1800, so tier 4. With 2 or 3 cores and 1280x720, 1280 > 1024 gives tier 3.
            if (gpuRenderer.contains("540") || gpuRenderer.contains("544") || gpuRenderer.contains("531")) {
                if (cpuCount >= 4) {
                    if (maxDim(screenDimensions) > 1800) {
                        return tier(4);
                    } else {
                        return tier(3);
                    }
                } else {
                    if (maxDim(screenDimensions) > 1024) {
                        return tier(3);
                    } else {
                        return tier(2);
                    }
                }
            }
        }

        // The renderer checks below use plain substring matches, so the order decides which rule
        // applies when several would match.
        if (gpuRenderer.contains("Rogue Han")) {
            return estimateTierByCores(cpuCount, 4, tier(3));
        }

        if (gpuRenderer.contains("Rogue Hood")) {
            return estimateTierByCores(cpuCount, 4, tier(3));
        }

        if (gpuRenderer.contains("6250")) {
            return estimateTierByCores(cpuCount, 4, tier(4));

        }

        if (gpuRenderer.contains("G6200")) {
            // Example: 6 cores lies between threshold 4 (tier 3) and threshold 8 (tier 5). The
            // tiers differ, so the lower one is taken and the result is fallback(3).
            return estimateTierByCores(cpuCount, 4, tier(3), 8, tier(5));
        }

        if (gpuRenderer.contains("G6430")) {
            // For a 2560x1200 screen, the shorter side is 1200, which is in (1080, 1200], so 4
            // cores gives tier 3. A 1920x1080 screen gives tier 5.
            if (minDim(screenDimensions) > 1080 && minDim(screenDimensions) <= 1200) {
                return estimateTierByCores(cpuCount, 4, tier(3));
            } else {
                return estimateTierByCores(cpuCount, 4, tier(5));
            }
        }

        return calculateBestFallback(gpuRenderer, cpuCount, screenDimensions, esVersion);
    }

    private static DeviceTier detectAdrenoQualitySetting(String gpuRenderer, int cpuCount, Point screenDimensions, int esVersion) {
        // A single-core Adreno device gets tier 1 whatever its model.
        if (cpuCount == 1) {
            return tier(1);
        }

        if (gpuRenderer.contains("225")
                || gpuRenderer.contains("220")
                || gpuRenderer.contains("305")) {

            // Both thresholds give tier 2, so 3 cores gives fallback(2), and 8 cores, above the
            // last threshold, also gives fallback(2).
            return estimateTierByCores(cpuCount, 2, tier(2), 4, tier(2));
        }

        if (gpuRenderer.contains("320")) {
            return estimateTierByCores(cpuCount, 2, tier(2), 4, tier(4));
        }

        if (gpuRenderer.contains("308")
                || gpuRenderer.contains("330")
                || gpuRenderer.contains("405")
                || gpuRenderer.contains("418")
                || gpuRenderer.contains("420")
                || gpuRenderer.contains("430")
                || gpuRenderer.contains("505")
                || gpuRenderer.contains("510")) {

            // 6 cores matches exactly and gives tier(5). 5 cores falls between two tier-5
            // thresholds and gives fallback(5).
            return estimateTierByCores(cpuCount, 4, tier(5), 6, tier(5), 8, tier(5));
        }

        if (gpuRenderer.contains("506")
                || gpuRenderer.contains("530")
                || gpuRenderer.contains("630")) {

            return estimateTierByCores(cpuCount, 4, tier(6), 8, tier(6));
        }

        if (gpuRenderer.contains("306")) {
            return estimateTierByCores(cpuCount, 4, tier(3));
        }

        if (gpuRenderer.contains("304")) {
            return estimateTierByCores(cpuCount, 4, tier(3));
        }

        if (gpuRenderer.contains("203")) {
            return estimateTierByCores(cpuCount, 4, tier(1));
        }

        if (gpuRenderer.contains("540")) {
            // Only 8 cores gives an exact tier here. 4 cores is below the only threshold, so it
            // gives fallback(5).
            return estimateTierByCores(cpuCount, 8, tier(6));
        }

        // Catch all for all cases that we dont have an estimate for.
        return calculateBestFallback(gpuRenderer, cpuCount, screenDimensions, esVersion);
    }

    private static DeviceTier detectMaliQualitySetting(String gpuRenderer, int cpuCount, Point screenDimensions, int esVersion) {
        // Mali has no single-core check. For example, "400" with 1 core is below threshold 2,
        // giving fallback(max(1, 2 - 1)) = fallback(1).
        if (gpuRenderer.contains("400")) {
            return estimateTierByCores(cpuCount, 2, tier(2), 4, tier(4));
        }

        if (gpuRenderer.contains("604")) {
            return estimateTierByCores(cpuCount, 2, tier(4));
        }

        if (gpuRenderer.contains("628")) {
            return estimateTierByCores(cpuCount, 4, tier(4), 8, tier(5));
        }

        if (gpuRenderer.contains("760")
                || gpuRenderer.contains("860")) {
            return estimateTierByCores(cpuCount, 8, tier(5));
        }

        if (gpuRenderer.contains("880")) {
            return estimateTierByCores(cpuCount, 4, tier(5), 8, tier(6));
        }

        if (gpuRenderer.contains("624")) {
            return estimateTierByCores(cpuCount, 6, tier(4));
        }

        if (gpuRenderer.contains("450")) {
            return estimateTierByCores(cpuCount, 4, tier(3), 8, tier(3));
        }

        if (gpuRenderer.contains("720")) {
            return estimateTierByCores(cpuCount, 4, tier(2), 8, tier(4));
        }

        if (gpuRenderer.contains("830")) {
            return estimateTierByCores(cpuCount, 8, tier(4));
        }

        if (gpuRenderer.contains("G71") || gpuRenderer.contains("G72")) {
            return estimateTierByCores(cpuCount, 8, tier(6));
        }

        // Select based on the gles version and the core count.
        return calculateBestFallback(gpuRenderer, cpuCount, screenDimensions, esVersion);
    }

    private static DeviceTier detectNvidiaQualitySetting(String gpuRenderer, int cpuCount, Point screenDimensions, int esVersion) {
        // This is tested before "K1" because any renderer containing "K1-64" also contains "K1".
        if (gpuRenderer.contains("K1-64")) {
            return estimateTierByCores(cpuCount, 2, tier(6));
        }

        // GLES 3 or higher also takes this branch, even without "K1" in the renderer.
        if (gpuRenderer.contains("K1") || esVersion >= 3) {
            return estimateTierByCores(cpuCount, 2, tier(5), 4, tier(6));
        } else {
            if (cpuCount >= 2) {
                int defaultQuality = 2;
                // A larger screen lowers the two-core tier. For example, 1920x1200 with 3 cores
                // falls between tier 1 and tier 4, giving fallback(1).
                if (maxDim(screenDimensions) > 1024) {
                    defaultQuality = 1;
                }

                return estimateTierByCores(cpuCount, 2, tier(defaultQuality), 4, tier(4));
            } else {
                // Reached with fewer than 2 cores on a GLES 2 or older device.
                return calculateBestFallback(gpuRenderer, cpuCount, screenDimensions, esVersion);
            }
        }
    }

    private static DeviceTier detectVivanteQualitySettings(String gpuRenderer, int cpuCount, Point screenDimensions, int esVersion) {
        if (gpuRenderer.contains("GC1000")
                || gpuRenderer.contains("GC2000")) {
            return estimateTierByCores(cpuCount, 2, tier(1), 4, tier(1));
        } else if (gpuRenderer.contains("GC7000UL")) {
            return estimateTierByCores(cpuCount, 4, tier(2));
        } else {
            return fallback(1);
        }
    }

    private static DeviceTier detectVideoCoreQualitySettings(String gpuRenderer, int cpuCount, Point screenDimensions, int esVersion) {
        if (gpuRenderer.contains("IV HW")) {
            return estimateTierByCores(cpuCount, 2, tier(2));
        }

        return fallback(1);
    }

    /**
     * Builds an exact result, unlike the fallback helper.
     */
    private static DeviceTier tier(int tier) {
        return new DeviceTier(tier);
    }

    private static DeviceTier calculateBestFallback(String gpuRenderer, int cpuCount, Point screenDimensions, int esVersion) {
        // Base tier by core count, shifted by the GLES version above 2.
        int gles_diff = esVersion - 2;
        // Example: 8 cores with GLES 3 gives gles_diff 1 and fallback(5). 4 cores with GLES 2
        // gives fallback(3). 2 cores with GLES 3 gives fallback(3).
        if (cpuCount >= 4) {
            if (cpuCount > 4) {
                return fallback(4 + gles_diff);
            } else {
                return fallback(3 + gles_diff);
            }
        } else {
            return fallback(2 + gles_diff);
        }
    }

    /**
     * The same tier number as tier(), but with true passed as the second DeviceTier argument.
     */
    private static DeviceTier fallback(int tier) {
        return new DeviceTier(tier, true);
    }

    private static int maxDim(Point point) {
        return Math.max(point.x, point.y);
    }

    private static int minDim(Point point) {
        return Math.min(point.x, point.y);
    }

    private static boolean isGpuModel(String model, String vendor, String renderer) {
        // A null or empty string is skipped, so a match on either the vendor or the renderer is
        // enough.
        return (!TextUtils.isEmpty(vendor) && vendor.contains(model))
                || (!TextUtils.isEmpty(renderer) && renderer.contains(model));
    }

    /**
     * Picks a tier from core count thresholds.
     * <br/><br/>
     * Thresholds should be in ascending order. An exact match returns its tier; otherwise a fallback tier is
     * estimated from the neighbouring thresholds. Above the last threshold, a fallback of the last tier is returned.
     * <br/><br/>
     * @param points Threshold, DeviceTier pairs
     * @return value for desired core count
     */
    private static DeviceTier estimateTierByCores(int cpuCount, Object... points) {
        // The points must alternate Integer and DeviceTier values; otherwise the casts throw
        // ClassCastException, or a missing pair throws ArrayIndexOutOfBoundsException.
        DeviceTier lastDeviceQuality = null;
        for (int i = 0; i < points.length; i += 2) {
            int threshold = (Integer) points[i];
            DeviceTier tier = (DeviceTier) points[i + 1];
            // A core count above this threshold remembers its tier and moves on to the next pair.
            if (cpuCount > threshold) {
                lastDeviceQuality = tier;
            } else if (cpuCount == threshold) {
                return tier;
            } else {
                if (lastDeviceQuality == null) {
                    // Below the first threshold: one tier lower, but at least 1
                    return fallback(Math.max(1, tier.tier - 1));
                } else if (lastDeviceQuality.tier != tier.tier) {
                    // Between thresholds with different tiers: take the lower one
                    return fallback(Math.min(lastDeviceQuality.tier, tier.tier));
                } else {
                    // Between thresholds with the same tier: that tier, as a fallback
                    return fallback(tier.tier);
                }
            }
        }

        // Empty points give fallback(1). For example, the Mali "628" thresholds 4 and 8 with 10
        // cores give fallback(5).
        return fallback(lastDeviceQuality != null ? lastDeviceQuality.tier : 1);
    }
}
