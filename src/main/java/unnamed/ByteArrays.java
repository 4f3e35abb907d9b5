/*
 * Byte-array helpers: copyRange copies a slice with an explicit upper-bound check, and concat
 * joins two arrays into a new one.
 */
package unnamed;

import java.util.Arrays;

public abstract class ByteArrays extends Checks {
    public static byte[] copyRange(byte[] src, int startIndex, int endExclusive) {
        int length = src.length;
        // Arrays.copyOfRange would pad with zeros past the end, so an end beyond the array is
        // rejected here. For example, a 4-byte src with endExclusive 6 throws.
        if (endExclusive > length) {
            throw new IndexOutOfBoundsException(
                    new StringBuilder().append("toIndex (").append(endExclusive)
                                               .append(") is greater than size (").append(length)
                                               .append(").").toString());
        }
        byte[] byteArray = Arrays.copyOfRange(src, startIndex, endExclusive);
        return byteArray;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        // copyOf allocates the combined length and copies a. b is then written from index
        // a.length, so 3 and 2 bytes give a 5-byte array with b at indexes 3 and 4.
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
