/*
 * Five sort orders; their ordinals follow the order written here, LAN first, DIRECT last.
 */
package app.relay;

public enum SortOrder {
    LAN,
    NAME,
    WAN,
    LAST,
    DIRECT,
}
