package app.relay;

import java.util.concurrent.ThreadFactory;

public final class PhoneThreadFactory implements ThreadFactory {
    public final int kind;

    public PhoneThreadFactory(int i2) {
        this.kind = i2;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable target) {
        switch (this.kind) {
            case 0:
                Thread thread = new Thread(target, "phone-relay");
                thread.setDaemon(true);
                return thread;
            default:
                Thread thread2 = new Thread(target, "phone-deadline");
                thread2.setDaemon(true);
                return thread2;
        }
    }
}
