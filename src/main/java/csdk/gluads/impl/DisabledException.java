package csdk.gluads.impl;

/**
 * Why a network's future failed: the network is disabled by configuration.
 */
public class DisabledException extends Exception {
    public DisabledException() {
        super("Disabled.");
    }
}
