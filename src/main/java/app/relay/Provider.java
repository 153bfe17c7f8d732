package app.relay;

public enum Provider {
    REPORTICO(Backend.WEBPORTICO),
    BUCKETCODE(Backend.BUCKETCODE);

    public final Backend backend;

    private Provider(Backend be) {
        this.backend = be;
    }
}
