/*
 * A listener that ignores every consent status and event, used whenever no real listener is set.
 */
package csdk.glucentralservices.consent;

public class NullConsentListener implements IConsentListener {
    public static final IConsentListener INSTANCE = new NullConsentListener();

    @Override
    public void onConsentStatusReceived(final String info, final Throwable ex) { }

    @Override
    public void onConsentEventReceived(final String eventName) {}
}
