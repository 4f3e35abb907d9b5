package unnamed;

public abstract class SessionHandler extends SessionLayer {}
