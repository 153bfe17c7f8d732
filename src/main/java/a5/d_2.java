package a5;

import java.io.IOException;
import java.net.ProtocolException;

import k5.x_2;
import k5.z_2;

public final class d_2 implements x_2 {
    public long d;
    public boolean f;
    public boolean g;
    public final e_2 h;
    public final x_2 b;
    public final long c;
    public boolean e;

    /**
     * Counts bytes read from the delegate against expectedLength; -1 means there is no limit.
     */
    public d_2(e_2 owner, x_2 delegate, long expectedLength) {
        this.h = owner;
        this.b = delegate;
        this.c = expectedLength;
        e = true;
        // A zero-length body is complete at once, so the owner is notified before any read.
        if (expectedLength == 0L) {
            c(null);
        }
    }

    public final void a() throws IOException {
        b.close();
    }

    @Override
    public final z_2 b() {
        return b.b();
    }

    /**
     * Reports completion to the owner at most once. Later calls return the failure unchanged and
     * do not notify again.
     */
    public final IOException c(IOException failure) {
        if (f) {
            return failure;
        }
        f = true;
        if (failure == null && e) {
            e = false;
        }
        return h.a(true, false, failure);
    }

    @Override
    public final void close() throws IOException {
        // A second close does nothing. The first close reports completion even when the delegate
        // closes cleanly.
        if (g) {
            return;
        }
        g = true;
        try {
            a();
            c(null);
            return;
        } catch (IOException failure) {
            throw c(failure);
        }
    }

    @Override
    public final String toString() {
        return d_2.class.getSimpleName() + "(" + b + ")";
    }

    // Reads up to 8192 bytes from the delegate, regardless of the requested count.
    @Override
    public final long w(long byteCount, k5.h_2 sink) {
        try {
            if (g) {
                throw new IllegalStateException("closed");
            }
            long read;
            IOException failure;
            long previous;
            try {
                // Lets the IOException handler below compile.
                if (false) {
                    throw (IOException) null;
                }
                read = b.w(8192L, sink);
                if (e) {
                    e = false;
                }
                // End of stream completes the body before -1 is returned.
                if (read == -1L) {
                    c(null);
                    return -1L;
                }
                previous = d;
            } catch (IOException caught) {
                failure = caught;
                throw c(failure);
            }
            long total = previous + read;
            long limit = this.c;
            try {
                // Reading past the expected length fails. For example, a limit of 100 with 60
                // bytes already read and 50 more gives 110, which throws ProtocolException.
                if (limit != -1L && total > limit) {
                    throw new ProtocolException("expected " + limit + " bytes but received " + total);
                }
                d = total;
                // Reaching exactly the expected length completes the body without waiting for end
                // of stream.
                if (total == limit) {
                    c(null);
                }
                return read;
            } catch (IOException caught) {
                failure = caught;
            }
            throw c(failure);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
