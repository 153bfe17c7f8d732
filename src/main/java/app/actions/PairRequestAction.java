package app.actions;

import com.telsavex.phone.PairActivity;

import app.messaging.Outcome;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Kind 1: result of PanelAction 2 for a typed address. A failure ends the progress and shows the
 * error; the pin of the certificate the address presented goes on to the probe and the pairing
 * (ActivityTask 1).
 */
public final class PairRequestAction implements Function1 {
    public final PairActivity activity;
    public final String address;
    public final String code;
    public final int kind;

    public PairRequestAction(PairActivity activity, String address, String code, int kind) {
        this.activity = activity;
        this.address = address;
        this.code = code;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object result) {
        Outcome outcome = (Outcome) result;
        if (outcome.error != null) {
            this.activity.setProgressVisible(false);
            this.activity.setStatus(this.activity.errorMessage(outcome.error), true);
        } else {
            new ActivityTask(this.activity, this.address, outcome.value, this.code, this.kind).invoke();
        }
        return Unit.INSTANCE;
    }
}
