/*
 * Enum binding each provider constant to its Product backend, fixed at construction.
 */
package app.relay;

public enum Provider {
    REPORTICO(Product.WEBPORTICO),
    BUCKETCODE(Product.BUCKETCODE);

    public final Product backend;

    private Provider(Product backend) {
        this.backend = backend;
    }
}
