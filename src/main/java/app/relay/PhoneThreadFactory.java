/*
 * Creates daemon threads named phone-relay when kind is 0 and phone-deadline for any other kind;
 * because they are daemons, none of them keeps the JVM from exiting.
 */
package app.relay;

import java.util.concurrent.ThreadFactory;

public final class PhoneThreadFactory implements ThreadFactory {
    public final int kind;

    public PhoneThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable target) {
        switch (this.kind) {
            case 0:
                Thread relayThread = new Thread(target, "phone-relay");
                relayThread.setDaemon(true);
                return relayThread;
            default:
                Thread deadlineThread = new Thread(target, "phone-deadline");
                deadlineThread.setDaemon(true);
                return deadlineThread;
        }
    }
}
