/*
 * Button action for the terminal screen. Mode 0 calls the owner's sendPrompt with an empty resume
 * value, and any other mode passes "last", which the continue button uses.
 */
package app.actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AiStartAction implements Function0 {
    public final int mode;
    public final TerminalScreen owner;

    public AiStartAction(TerminalScreen owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                this.owner.sendPrompt("");
                break;
            default:
                this.owner.sendPrompt("last");
                break;
        }
        return Unit.INSTANCE;
    }
}
