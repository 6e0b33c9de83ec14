/*
 * Turns GPU vendor and renderer strings, CPU core count, screen size and GLES version into a
 * Quality. detectQualitySetting picks a GPU family by substring, then that family's method matches
 * model numbers in the renderer and mostly delegates to estimateTierByCores, which picks a tier
 * from core-count breakpoints. A Quality marked isFallback comes from a family default or from a
 * core count between or outside the breakpoints; unknown families get fallback tier 1.
 */
package com.nordanix.plugins.ajavatools;

import android.graphics.Point;

import com.nordanix.plugins.ajavatools.util.Common;

import java.util.Locale;

/**
 * Quality database.
 * <p>
 * Estimates a quality tier from the GPU, the number of CPU cores and the screen size.
 */
public class DeviceQualitySetting {

	public static class Quality {
		public final int tier;
		/**
		 * True when the tier came from a default or from interpolation rather than an exact rule.
		 */
		public final boolean isFallback;

		public Quality(int tier) {
			this(tier, false);
		}

		public Quality(int tier, boolean isFallback) {
			this.tier = tier;
			this.isFallback = isFallback;
		}

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "Quality[tier: %d, isFallback: %s]", tier, isFallback);
        }
    }

	public static Quality detectQualitySetting(String gpuVendor, String renderer, int nbCores, Point screenSize, int glesVersion) {

		// screenSize is required even though only the PowerVR and some Nvidia paths read it.
		Common.require(gpuVendor != null, "gpuVendor can't be null");
		Common.require(renderer != null, "renderer can't be null");
		Common.require(screenSize != null, "screenSize can't be null");

		// Families are tried in this order and the first name found in either string wins; the
		// family methods then test only the renderer.
		Quality ret;

		// The GPU family name may appear either in the vendor string or in the renderer string.
		if (isGpuModel("PowerVR", gpuVendor, renderer)) {
			ret = detectPowerVRQualitySetting(renderer, nbCores, screenSize, glesVersion);
		} else if (isGpuModel("Adreno", gpuVendor, renderer)) {
			ret = detectAdrenoQualitySetting(renderer, nbCores, screenSize, glesVersion);
		} else if (isGpuModel("Mali", gpuVendor, renderer)) {
			ret = detectMaliQualitySetting(renderer, nbCores, screenSize, glesVersion);
		} else if (isGpuModel("NVIDIA Tegra", gpuVendor, renderer) || isGpuModel("ULP GeForce", gpuVendor, renderer)) {
			ret = detectNvidiaQualitySetting(renderer, nbCores, screenSize, glesVersion);
		} else if (isGpuModel("Vivante", gpuVendor, renderer)) {
			ret = detectVivanteQualitySettings(renderer, nbCores, screenSize, glesVersion);
		} else if (isGpuModel("VideoCore", gpuVendor, renderer)) {
			ret = detectVideoCoreQualitySettings(renderer, nbCores, screenSize, glesVersion);
		} else {
			ret = fallback(1);
		}

		return ret;
	}

	private static Quality detectPowerVRQualitySetting(String gpuModel, int nbCores, Point screenSize, int glesVersion) {
		Quality ret;

		// Single-core PowerVR gets tier 0, the only path to a tier below 1.
		if (nbCores == 1) {
			ret = tier(0);
		} else if (gpuModel.contains("540") || gpuModel.contains("544") || gpuModel.contains("531")) {
			// E.g. 4 cores on 1920x1080: longest side 1920 > 1800 gives tier 4; 2 cores on
			// 1280x720: 1280 > 1024 gives tier 3.
			ret = (nbCores >= 4) ? ((maxDim(screenSize) > 1800) ? tier(4) : tier(3)) : ((maxDim(screenSize) > 1024) ? tier(3) : tier(2));
		} else if (gpuModel.contains("Rogue Han")) {
			ret = estimateTierByCores(nbCores, 4, tier(3));
		} else if (gpuModel.contains("Rogue Hood")) {
			ret = estimateTierByCores(nbCores, 4, tier(3));
		} else if (gpuModel.contains("G6200")) {
			ret = estimateTierByCores(nbCores, 4, tier(3), 8, tier(5));
		} else if (gpuModel.contains("G6430")) {
			// A shorter side in (1080, 1200], e.g. 1200x1920, caps the exact 4-core tier at 3; any
			// other screen gets 5.
			ret = (minDim(screenSize) > 1080 && minDim(screenSize) <= 1200) ? estimateTierByCores(nbCores, 4, tier(3)) : estimateTierByCores(nbCores, 4, tier(5));
		} else {
			ret = fallback(2);
		}

		return ret;
	}

	private static Quality detectAdrenoQualitySetting(String gpuModel, int nbCores, Point screenSize, int glesVersion) {
		Quality ret;

		if (nbCores == 1) {
			ret = tier(1);
		} else if (gpuModel.contains("225") || gpuModel.contains("220") || gpuModel.contains("305")) {
			ret = estimateTierByCores(nbCores, 2, tier(2), 4, tier(2));
		} else if (gpuModel.contains("320")) {
			ret = estimateTierByCores(nbCores, 2, tier(2), 4, tier(4));
		} else if (gpuModel.contains("330") || gpuModel.contains("405") || gpuModel.contains("418") || gpuModel.contains("420") || gpuModel.contains("430") || gpuModel.contains("510")) {
			// Every breakpoint has tier 5, so 4 to 8 cores give tier 5 (7 cores returns a
			// non-fallback tier 5), and fewer than 4 give fallback 4.
			ret = estimateTierByCores(nbCores, 4, tier(5), 6, tier(5), 8, tier(5));
		} else if (gpuModel.contains("530")) {
			ret = estimateTierByCores(nbCores, 4, tier(6), 8, tier(6));
		} else if (gpuModel.contains("306")) {
			ret = estimateTierByCores(nbCores, 4, tier(3));
		} else if (gpuModel.contains("304")) {
			ret = estimateTierByCores(nbCores, 4, tier(3));
		} else if (gpuModel.contains("203")) {
			ret = estimateTierByCores(nbCores, 4, tier(1));
		} else if (gpuModel.contains("540")) {
			ret = estimateTierByCores(nbCores, 8, tier(6));
		} else if (gpuModel.contains("505")) {
			ret = estimateTierByCores(nbCores, 8, tier(5));
		} else if (gpuModel.contains("512")) {
			ret = estimateTierByCores(nbCores, 8, tier(6));
		} else if (gpuModel.contains("630")) {
			ret = estimateTierByCores(nbCores, 8, tier(6));
		} else {
			ret = fallback(2);
		}

		return ret;
	}

	private static Quality detectMaliQualitySetting(String gpuModel, int nbCores, Point screenSize, int glesVersion) {
		Quality ret;

		// There is no single-core rule here: a "400" renderer with 1 core falls below the first
		// breakpoint and gets fallback(2 - 1) = 1.
		if (gpuModel.contains("400")) {
			ret = estimateTierByCores(nbCores, 2, tier(2), 4, tier(4));
		} else if (gpuModel.contains("604")) {
			ret = estimateTierByCores(nbCores, 2, tier(4));
		} else if (gpuModel.contains("628")) {
			ret = estimateTierByCores(nbCores, 4, tier(4), 8, tier(5));
		} else if (gpuModel.contains("760")) {
			ret = estimateTierByCores(nbCores, 8, tier(5));
		} else if (gpuModel.contains("860")) {
			ret = estimateTierByCores(nbCores, 8, tier(5));
		} else if (gpuModel.contains("880")) {
			ret = estimateTierByCores(nbCores, 4, tier(5), 8, tier(6));
		} else if (gpuModel.contains("624")) {
			ret = estimateTierByCores(nbCores, 6, tier(4));
		} else if (gpuModel.contains("450")) {
			ret = estimateTierByCores(nbCores, 4, tier(3), 8, tier(3));
		} else if (gpuModel.contains("720")) {
			ret = estimateTierByCores(nbCores, 4, tier(2), 8, tier(4));
		} else if (gpuModel.contains("830")) {
			ret = estimateTierByCores(nbCores, 8, tier(4));
		} else if (gpuModel.contains("G71")) {
			ret = estimateTierByCores(nbCores, 8, tier(6));
		} else if (gpuModel.contains("G72")) {
			ret = estimateTierByCores(nbCores, 8, tier(6));
		} else {
			ret = fallback(2);
		}

		return ret;
	}

	private static Quality detectNvidiaQualitySetting(String gpuModel, int nbCores, Point screenSize, int glesVersion) {
		Quality ret;

		// K1-64 is tested first because "K1" would also match it.
		if (gpuModel.contains("K1-64")) {
			ret = estimateTierByCores(nbCores, 2, tier(6));
		} else if (gpuModel.contains("K1") || glesVersion >= 3) {
			ret = estimateTierByCores(nbCores, 2, tier(5), 4, tier(6));
		} else if (nbCores >= 2) {
			// At exactly 2 cores, a screen longer than 1024 lowers the tier to 1; 3 cores gives a
			// fallback of the lower of that tier and 4.
			ret = estimateTierByCores(nbCores, 2, (maxDim(screenSize) > 1024) ? tier(1) : tier(2), 4, tier(4));
		} else {
			ret = fallback(2);
		}

		return ret;
	}

	private static Quality detectVivanteQualitySettings(String gpuModel, int nbCores, Point screenSize, int glesVersion) {
		Quality ret;

		if (gpuModel.contains("GC1000") || gpuModel.contains("GC2000")) {
			ret = estimateTierByCores(nbCores, 2, tier(1), 4, tier(1));
		} else if (gpuModel.contains("GC7000UL")) {
			ret = estimateTierByCores(nbCores, 4, tier(2));
		} else {
			ret = fallback(1);
		}

		return ret;
	}

    private static Quality detectVideoCoreQualitySettings(String gpuModel, int nbCores, Point screenSize, int glesVersion) {
        Quality ret;

        if (gpuModel.contains("IV HW")) {
            ret = estimateTierByCores(nbCores, 2, tier(2));
        } else {
            ret = fallback(1);
        }

        return ret;
    }


    private static Quality tier(int t) {
		return new Quality(t);
	}

	private static Quality fallback(int t) {
		return new Quality(t, true);
	}

	private static int maxDim(Point size) {
		return Math.max(size.x, size.y);
	}

	private static int minDim(Point size) {
		return Math.min(size.x, size.y);
	}

	/**
	 * Case-sensitive substring match against either string.
	 */
	private static boolean isGpuModel(final String gpuModel, String gpuVendor, String renderer) {
		return gpuVendor.contains(gpuModel) || renderer.contains(gpuModel);
	}

	/**
	 * breakpoints alternate Integer core counts and Quality values in ascending core order; any
	 * other types fail the casts below.
	 */
	private static Quality estimateTierByCores(int nbCores, Object... breakpoints /* coreNum1, tier1, coreNum2, tier2... */) {

		final int DEFAULT_TIER = 1;
		Common.require(breakpoints.length > 0, "points must not be empty");
		Common.require(breakpoints.length % 2 == 0, "points must have even number of elements");

		Quality prevQ = null;

		// With (2, tier 2, 4, tier 4): 3 cores passes 2 and stops at 4, giving fallback 2; 4 cores
		// gives exact tier 4; 8 cores passes both, giving fallback 4; 1 core gives fallback 1.
		for (int i = 0; i < breakpoints.length; i += 2) {
			int coreNum = (Integer) breakpoints[i];
			Quality q = (Quality) breakpoints[i + 1];

			if (nbCores > coreNum) {
				// more cores than this breakpoint: continue to the next one
				prevQ = q;
				continue;
			} else if (nbCores == coreNum) {
				// found the exact tier for num of cores
				return q;
			}

			if (prevQ == null) {
				// fewer cores than the lowest breakpoint: one tier below it
				return fallback(Math.max(1, q.tier - 1));
			}

			if (prevQ.tier != q.tier) {
				// between two breakpoints with different tiers: take the lower one
				return fallback(Math.min(prevQ.tier, q.tier));
			}

			return q;
		}

		// More cores than every breakpoint keeps the top tier but marks it as a fallback.
		return fallback(prevQ != null ? prevQ.tier : DEFAULT_TIER);
	}

}
