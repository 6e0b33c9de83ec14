package csdk.gluads;

/**
 * The GDPR consent status that the networks are given now and on every update.
 */
public class ConsentStatusHelper {
    public volatile boolean gdprApplies;
    public volatile boolean hasConsent;

    public ConsentStatusHelper(boolean gdprApplies, boolean hasConsent) {
        this.gdprApplies = gdprApplies;
        this.hasConsent = hasConsent;
    }
}
