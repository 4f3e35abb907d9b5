package unnamed;

public abstract class SessionBase extends ListUtils {}
