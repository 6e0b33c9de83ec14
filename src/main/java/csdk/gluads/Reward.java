/*
 * An immutable reward: an item and an amount, tied to the placement and ad type that gave it,
 * under its own id.
 */
package csdk.gluads;

public class Reward {
    public final String id;
    public final String placement;
    public final String advertisementType;
    public final String item;
    public final int amount;

    public Reward(String id, String placement, String advertisementType, String item, int amount) {
        this.id = id;
        this.placement = placement;
        this.advertisementType = advertisementType;
        this.item = item;
        this.amount = amount;
    }
}
