package app.relay;

import app.net.CancelAction;
import java.util.concurrent.CopyOnWriteArrayList;

/** One attempt of a CandidateRace: once active (the race is over), its actions have run and any
 *  action added later runs at once. */
public final class ListenerRegistry {
    public final CopyOnWriteArrayList<CancelAction> listeners = new CopyOnWriteArrayList<>();
    public volatile boolean active;
}
