package csdk.glucentralservices.devicetiers;

public class DeviceTier {
    public final int tier;
    /** True when the tier was not matched exactly but estimated. */
    public final boolean fallback;

    public DeviceTier(int tier) {
        this(tier, false);
    }

    public DeviceTier(int tier, boolean fallback) {
        this.tier = tier;
        this.fallback = fallback;
    }
}
