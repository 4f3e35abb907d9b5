package unnamed;

/**
 * kind 0 approves the pairing request, any other value rejects it.
 */
public final class ConfirmListener implements ButtonAction {
    public final PendingPairing pending;
    public final byte kind;

    public ConfirmListener(PendingPairing pending, byte kind) {
        this.pending = pending;
        this.kind = kind;
    }

    @Override
    public Object execute() {
        this.pending.complete(this.kind == 0);
        return Sentinel.UNIT;
    }
}
