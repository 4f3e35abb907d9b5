package unnamed;

/* A task run by a button, a thread or a state change; the result may be ignored. */
public interface ButtonAction {
    Object execute();
}
