package csdk.gluads;

import java.util.concurrent.Future;

/**
 * One future per ad network: done when the network is ready, failed when it is disabled or failed
 * to start.
 */
public class KillSwitch {
    public Future<?> facebookAudienceNetworkEnabled;
    public Future<?> adMobEnabled;
    public Future<?> adColonyEnabled;
    public Future<?> appOnboardEnabled;
    public Future<?> hyprMXEnabled;
    public Future<?> unityAdsEnabled;
    public Future<?> vungleEnabled;
    public Future<?> tapjoyEnabled;
    public Future<?> fyberEnabled;
    public Future<?> appLovinEnabled;
}
