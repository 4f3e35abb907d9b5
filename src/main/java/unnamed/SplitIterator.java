/*
 * Walks a PairingStore built from a string and a CharHolder, yielding one IndexRange for each
 * piece between delimiter characters. Empty pieces between adjacent delimiters count, as does the
 * final piece after the last delimiter, so an empty string yields one empty range. Lookahead is
 * tracked by state: -1 means nothing is computed, 1 means result holds the next range, and 0 means
 * the walk is finished. nextIndex is where the next search starts, and it becomes -1 once the last
 * piece has been produced.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/* Iterator over the index ranges of a string's pieces between delimiter characters. */
public final class SplitIterator implements Iterator {
    public IndexRange result;
    public final PairingStore source;
    public int state;
    public int searchStart;
    public int nextIndex;

    public SplitIterator(PairingStore source) {
        this.source = source;
        state = -1;
        nextIndex = searchStart = Checks.clamp(0, 0, ((String) source.first).length());
    }

    public final void computeNext() {
        PairingStore source = this.source;
        String input = (String) source.first;
        Pair<Integer, Integer> match = null;
        // A negative nextIndex means the last piece was already returned, so iteration ends.
        if (nextIndex < 0) {
            state = 0;
            result = null;
            return;
        }
        if (nextIndex > input.length()) {
            result = new IndexRange(searchStart, input.length() - 1, 1);
            nextIndex = -1;
        } else {
            CharHolder delimiters = (CharHolder) source.second;
            int index = nextIndex;
            char[] chars = delimiters.value;
            found:
            {
                // A single delimiter is found with String.indexOf. With several delimiters, each
                // character from index onward is tested against every delimiter until one matches.
                if (chars.length == 1) {
                    int length = chars.length;
                    if (length == 0) {
                        throw new NoSuchElementException("Array is empty.");
                    }
                    if (length != 1) {
                        throw new IllegalArgumentException("Array has more than one element.");
                    }
                    index = input.indexOf(chars[0], index);
                } else {
                    if (index < 0) {
                        index = 0;
                    }
                    int lastIndex = input.length() - 1;
                    if (index <= lastIndex) {
                        while (true) {
                            char current = input.charAt(index);
                            for (char delimiter : chars) {
                                if (delimiter == current) {
                                    break found;
                                }
                            }
                            if (index == lastIndex) {
                                break;
                            }
                            index++;
                        }
                    }
                    // Reached only when no character matched; a match leaves the block through
                    // break found and keeps its index.
                    index = -1;
                }
            }
            if (index >= 0) {
                match = new Pair<>(index, 1);
            }
            if (match == null) {
                // No further delimiter, so the piece runs from searchStart to the end of the
                // string, and the next call ends iteration.
                result = new IndexRange(searchStart, input.length() - 1, 1);
                nextIndex = -1;
            } else {
                int start = match.first;
                int length = match.second;
                int previousStart = searchStart;
                // The piece ends just before the delimiter. For "ab,c" with ',' the first range is
                // 0..1, and searchStart and nextIndex then move to 3, just past the delimiter.
                result = start <= Integer.MIN_VALUE
                        ? IndexRange.EMPTY : new IndexRange(previousStart, start - 1, 1);
                searchStart = start + length;
                nextIndex = searchStart + (length == 0 ? 1 : 0);
            }
        }
        state = 1;
    }

    @Override
    public final boolean hasNext() {
        if (state == -1) {
            computeNext();
        }
        return state == 1;
    }

    @Override
    public final Object next() {
        if (state == -1) {
            computeNext();
        }
        if (state == 0) {
            throw new NoSuchElementException();
        }
        IndexRange next = this.result;
        // Clearing result and resetting state to -1 makes the following hasNext or next compute a
        // fresh range.
        this.result = null;
        state = -1;
        return next;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException(
                "Operation is not supported for read-only collection");
    }
}
