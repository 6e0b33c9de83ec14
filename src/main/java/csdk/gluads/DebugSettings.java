/*
 * Holds one debug switch, whether toasts are enabled, false by default.
 */
package csdk.gluads;

public class DebugSettings {
    public boolean isToastEnabled;
}
