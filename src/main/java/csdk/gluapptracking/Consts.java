/*
 * String names of the tracking services and this component, used as handler-map keys, disable keys
 * and log labels.
 */
package csdk.gluapptracking;

public class Consts
{
    public static final String SDK_ADJUST = "adjust";
    public static final String SDK_SINGULAR = "singular";
    public static final String SDK_ADJUST_PURCHASE_EVENT = "purchase";
    public static final String SDK_GLU_APPTRACKING = "gluAppTracking";
}
