package app.actions;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mode 0 stores the tool id, mode 1 stores the folder, and any other mode stores the environment.
 */
public final class SelectionSetter implements Function1 {
    public final int mode;
    public final TerminalScreen owner;

    public SelectionSetter(TerminalScreen terminalScreen, int i) {
        this.mode = i;
        this.owner = terminalScreen;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int i = this.mode;
        String it = (String) obj;
        switch (i) {
            case 0:
                Intrinsics.checkNotNullParameter(it, "it");
                this.owner.id = it;
                break;
            case 1:
                Intrinsics.checkNotNullParameter(it, "it");
                this.owner.dir = it;
                break;
            default:
                Intrinsics.checkNotNullParameter(it, "it");
                TerminalScreen terminalScreen = this.owner;
                terminalScreen.environment = it;
                // A new environment clears the tool id, so the next fetch picks a tool afresh
                // instead of keeping one from the old environment.
                terminalScreen.id = null;
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
