/*
 * A mutable view over a range of a byte array, given by data, offset and length, compared and
 * hashed by the bytes in that range. equals accepts either another slice or a plain byte array.
 * hashCode computes a 31-based polynomial over the range once and keeps it. The cached hash is not
 * cleared when the public fields change, so a slice must not be altered after its hash is first
 * taken.
 */
package app.bytes;

public class ByteSlice {

    public byte[] data;

    public int offset;

    public int length;

    /**
     * Null until hashCode first runs, then holds the result for every later call.
     */
    private Integer cachedHash;

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ByteSlice) {
            if (obj == this) {
                return true;
            } else {
                ByteSlice other = (ByteSlice) obj;

                if (other.length != length) {
                    return false;
                } else if (other.data != data || other.offset != offset) {
                    // Equal offsets let one index walk both arrays.
                    if (other.offset == offset) {
                        int end = offset + length;

                        for (int i = offset; i < end; i++) {
                            if (other.data[i] != data[i]) {
                                return false;
                            }
                        }
                    } else {
                        int end = offset + length;

                        for (int i = offset, j = other.offset; i < end; i++, j++) {
                            if (other.data[j] != data[i]) {
                                return false;
                            }
                        }
                    }
                }

                return true;
            }
        } else if (obj instanceof byte[]) {
            byte[] other = (byte[]) obj;

            if (other.length != length) {
                return false;
            } else if (other != data || offset != 0 || length != data.length) {
                int end = offset + length;

                for (int i = offset, j = 0; i < end; i++, j++) {
                    if (other[j] != data[i]) {
                        return false;
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Example: bytes {1, 2} give 31 * (31 * 1 + 1) + 2 = 994. Bytes are signed, so 0xFF adds
        // -1.
        if (cachedHash == null) {
            int result = 1;
            int end = offset + length;

            for (int i = offset; i < end; i++) {
                result = (31 * result) + data[i];
            }

            cachedHash = result;
        }

        return cachedHash;
    }
}
