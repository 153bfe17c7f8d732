/*
 * Three constants naming a content kind: text, picture or browser.
 */
package app.relay;

public enum ContentKind {
    TEXT,
    PICTURE,
    BROWSER,
}
