package app.devicekey;

/**
 * Copies a registration with only the index replaced by the stored value.
 */
public final class DeviceIndexUpdate implements h4.l_2 {
    public final int index;

    public DeviceIndexUpdate(int index) {
        this.index = index;
    }

    @Override
    public final Object g(Object p0) {
        RegistrationRequest current = (RegistrationRequest) p0;
        i4.h_2.e(current, "it");
        return RegistrationRequest.copyWith(current, null, null, null, null, null, null, null, this.index, null, false, null, 0L, 2088959);
    }
}
