/*
 * Receives consent status, as text together with any error, and named consent events.
 */
package csdk.glucentralservices.consent;

public interface IConsentListener {
    void onConsentStatusReceived(String info, Throwable ex);

    void onConsentEventReceived(String eventName);
}
