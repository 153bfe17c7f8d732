package app.messaging;

import com.telsavex.bucketcode.TerminalActivity;

import app.collections.TerminalEvent;
import app.devicekey.BaseActivity;
import app.relay.PhoneRelay;
import kotlin.jvm.functions.Function0;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runnables chosen by mode: 4 feeds terminal output to the emulator, 5 applies a terminal event,
 * 6 runs a Function0 while its activity lives, 9 is a PhoneRelay's accept loop.
 */
public final class TaskRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final Object payload;

    public TaskRunnable(int mode, Object target, Object payload) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 4:
                ((TerminalActivity) this.target).feed((byte[]) this.payload);
                return;
            case 5:
                ((TerminalActivity) this.target).handleEvent((TerminalEvent) this.payload);
                return;
            case 6:
                // Delayed polls stop once the activity is destroyed.
                if (((BaseActivity) this.target).running) {
                    ((Function0) this.payload).invoke();
                }
                return;
            case 9: {
                PhoneRelay relay = (PhoneRelay) this.target;
                ServerSocket listener = (ServerSocket) this.payload;
                // Ends when close() closes the listener.
                while (!listener.isClosed()) {
                    Socket client;
                    try {
                        client = listener.accept();
                    } catch (IOException e) {
                        continue;
                    }
                    // At most 64 connections are relayed at once; more are closed at once.
                    if (relay.slots.tryAcquire()) {
                        try {
                            relay.executor.execute(() -> {
                                try {
                                    relay.handle(client);
                                } finally {
                                    relay.slots.release();
                                }
                            });
                            continue;
                        } catch (RejectedExecutionException closed) {
                            relay.slots.release();
                        }
                    }
                    try {
                        client.close();
                    } catch (IOException ignored) {
                        // Ignored: the connection is being dropped anyway.
                    }
                }
                return;
            }
        }
    }
}
