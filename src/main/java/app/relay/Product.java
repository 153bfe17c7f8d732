package app.relay;

/**
 * The server products this app pairs with (callers also named it Backend). value is the wire id:
 * the QR code's "p", the "product" of the /pair answer and of the stored server record (which
 * Server.toJson writes as the constant's name, so value is that name). defaultBasePath is where
 * the phone API lives when the QR code gives no "b".
 */
public enum Product {
    WEBPORTICO("WEBPORTICO", "RePortico", "/api/phone"),
    BUCKETCODE("BUCKETCODE", "BucketCode", "/api/phone");

    public final String value;
    public final String displayName;
    public final String defaultBasePath;

    Product(String value, String displayName, String defaultBasePath) {
        this.value = value;
        this.displayName = displayName;
        this.defaultBasePath = defaultBasePath;
    }
}
