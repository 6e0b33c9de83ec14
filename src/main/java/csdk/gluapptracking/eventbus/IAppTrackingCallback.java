/*
 * Receives app tracking's start-up version, its teardown, and each attribution campaign with the
 * reporting SDK's type.
 */
package csdk.gluapptracking.eventbus;

public interface IAppTrackingCallback {
    void onInit(String version);

    void onDestroy();

    void onAttributionReceived(String campaignName, String sdkType);
}
