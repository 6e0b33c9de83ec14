/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package csdk.gluads.impl;

public class IllegalConfigurationException extends RuntimeException {
    public IllegalConfigurationException(String message) {
        super(message);
    }
}
