package unnamed;

/* Marks a call that threw, in place of its result. */
public final class FailedResult {
    public final Throwable exception;

    public FailedResult(Throwable exception) {
        this.exception = exception;
    }
}
