/*
 * Picker callback that stores a chosen string on the terminal screen. Mode 0 sets the tool id,
 * mode 1 sets the folder, and any other mode sets the environment.
 */
package app.actions;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SelectionSetter implements Function1 {
    public final int mode;
    public final TerminalScreen owner;

    public SelectionSetter(TerminalScreen owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object input) {
        String value = (String) input;
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(value, "it");
                this.owner.toolId = value;
                break;
            case 1:
                Intrinsics.checkNotNullParameter(value, "it");
                this.owner.dir = value;
                break;
            default:
                Intrinsics.checkNotNullParameter(value, "it");
                TerminalScreen screen = this.owner;
                screen.environment = value;
                // A tool id belongs to one environment, so clearing it makes the next fetch pick
                // the first installed tool there.
                screen.toolId = null;
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
