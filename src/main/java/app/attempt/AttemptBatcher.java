package app.attempt;

import android.util.Log;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Kind 3 (RelayManager's address walk): logs the Line of every raced candidate. */
public final class AttemptBatcher implements Function1 {
    public final int kind;

    public AttemptBatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object lines) {
        for (Object line : (List) lines) {
            Log.i("PhoneApp", "walk: " + line);
        }
        return Unit.INSTANCE;
    }
}
