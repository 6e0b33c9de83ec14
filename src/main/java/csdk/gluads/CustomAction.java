package csdk.gluads;

/**
 * An action an ad asks the game to take; passed through to the game's listener.
 */
public class CustomAction {
}
