package csdk.gluads;

import java.util.Map;

/**
 * A step of an ad's life on a placement: "loadStarted", "loadFinished", "showStarted",
 * "showFinished" or "clicked", with the error that ended it, if any.
 */
public class PlacementEvent {
    public final String advertisementType;
    public final String placement;
    public final String status;
    public final Throwable error;
    public final Map<String, Object> extra;

    public PlacementEvent(String advertisementType, String placement, String status, Throwable error, Map<String, Object> extra) {
        this.advertisementType = advertisementType;
        this.placement = placement;
        this.status = status;
        this.error = error;
        this.extra = extra;
    }
}
