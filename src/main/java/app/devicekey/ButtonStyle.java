/*
 * Four style choices for a button: primary, secondary, danger and quiet.
 */
package app.devicekey;

public enum ButtonStyle {
    PRIMARY,
    SECONDARY,
    DANGER,
    QUIET
}
