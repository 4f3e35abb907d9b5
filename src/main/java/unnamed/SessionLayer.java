package unnamed;

public abstract class SessionLayer extends SessionBase {}
