/*
 * Reads device identifiers: the Android ID from secure settings, and the advertising id with its
 * tracking flag from the advertising id client. getAdvertisingID is getAdInfo reduced to just the
 * id.
 */
package csdk.glucentralservices;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AndroidUtils {
    public static class AdInfo {
        public final String advertisingID;
        public final boolean adTrackingEnabled;

        public AdInfo(String advertisingID, boolean adTrackingEnabled) {
            this.advertisingID = advertisingID;
            this.adTrackingEnabled = adTrackingEnabled;
        }
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Null when there is no advertising id. */
    public static String getAdvertisingID(Context context) {
        AdInfo adInfo = getAdInfo(context);
        return adInfo != null ? adInfo.advertisingID : null;
    }

    /** Null when the advertising id client can't be reached. Call off the main thread. */
    public static AdInfo getAdInfo(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // The flag is inverted: adTrackingEnabled is true when the user has not limited ad
            // tracking.
            return new AdInfo(info.getId(), !info.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            Log.w("AndroidUtils", "No advertising id", e);
            return null;
        }
    }
}
