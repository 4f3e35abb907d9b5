package unnamed;

import java.util.Collections;
import java.util.List;

public abstract class EmptyList {
    public static final List EMPTY = Collections.EMPTY_LIST;
}
