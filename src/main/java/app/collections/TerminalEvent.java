package app.collections;

/** A terminal WebSocket control message: ReadyState, WaitingState, ExitInfo or PingState. */
public abstract class TerminalEvent {
}
