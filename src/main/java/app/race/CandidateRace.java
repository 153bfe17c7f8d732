package app.race;

import app.net.CancelAction;
import app.relay.Candidate;
import app.relay.EndpointCandidate;
import app.relay.ListenerRegistry;
import app.relay.ProbeOutcome;
import app.relay.RelayUtil;
import app.relay.SortOrder;
import app.relay.Step;
import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Races the numbered candidates of RelayManager's address walk, each probed on its own thread and
 * started at its group's offset (Timing: LAN at once, NAME after 250 ms, WAN 500, LAST 750, the n-th
 * DIRECT after n x 250 ms). The first answer ends the race at most 400 ms later; a candidate with a
 * lower number that answers by then wins instead.
 */
public final class CandidateRace {
    public final List<Candidate> candidates;
    /** (EndpointCandidate, ListenerRegistry) -> ProbeOutcome, as RemoteProbe. */
    public final Function2 probe;

    public CandidateRace(List<Candidate> candidates, Function2 probe) {
        this.candidates = candidates;
        this.probe = probe;
    }

    /**
     * Hands progress the Step of every candidate (outcome null for those given up), closes the
     * sockets of attempts still running, and returns the winner's endpoint, or null.
     */
    public final EndpointCandidate pick(Function1 progress) throws InterruptedException {
        int total = candidates.size();
        ProbeOutcome[] outcomes = new ProbeOutcome[total];
        ListenerRegistry[] attempts = new ListenerRegistry[total];
        int directs = 0;
        for (int i = 0; i < total; i++) {
            Candidate candidate = candidates.get(i);
            SortOrder group = candidate.group;
            long startAt = group == SortOrder.NAME ? 250 : group == SortOrder.WAN ? 500
                    : group == SortOrder.LAST ? 750 : group == SortOrder.DIRECT ? 250L * directs++ : 0;
            ListenerRegistry attempt = new ListenerRegistry();
            attempts[i] = attempt;
            int index = i;
            Thread thread = new Thread(() -> {
                ProbeOutcome outcome;
                try {
                    Thread.sleep(startAt);
                    // A race that ended meanwhile starts no probe.
                    outcome = attempt.active ? null : (ProbeOutcome) probe.invoke(candidate.item, attempt);
                } catch (Exception e) {
                    outcome = RelayUtil.classifyError(e);
                }
                synchronized (this) {
                    outcomes[index] = outcome == null ? ProbeOutcome.NO_ANSWER : outcome;
                    notifyAll();
                }
            }, "phone-race");
            thread.setDaemon(true);
            thread.start();
        }

        int winner = -1;
        synchronized (this) {
            long deadline = Long.MAX_VALUE;
            while (true) {
                winner = -1;
                boolean betterPending = false;
                boolean allDone = true;
                for (int i = 0; i < total; i++) {
                    if (outcomes[i] == null) {
                        allDone = false;
                        betterPending = betterPending || winner < 0;
                    } else if (winner < 0 && outcomes[i] == ProbeOutcome.ANSWERED) {
                        winner = i;
                    }
                }
                long now = System.currentTimeMillis();
                if (winner >= 0 && deadline == Long.MAX_VALUE) {
                    deadline = now + 400;
                }
                // Candidates are in number order, so only a pending one before the winner could
                // still take its place.
                if (allDone || (winner >= 0 && (!betterPending || now >= deadline))) {
                    break;
                }
                wait(deadline == Long.MAX_VALUE ? 0 : deadline - now);
            }
        }

        ArrayList<Step> steps = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            ListenerRegistry attempt = attempts[i];
            attempt.active = true;
            for (CancelAction action : attempt.listeners) {
                action.execute();
            }
            synchronized (this) {
                steps.add(new Step(candidates.get(i), total, outcomes[i]));
            }
        }
        progress.invoke(steps);
        return winner < 0 ? null : (EndpointCandidate) candidates.get(winner).item;
    }
}
