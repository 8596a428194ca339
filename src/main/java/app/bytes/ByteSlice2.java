/*
 * Treats a range of a byte array as a value, so equality and hashing depend on the bytes from
 * offset for length bytes rather than on which array holds them. equals accepts another slice or a
 * bare byte array and runs cheap length and identity checks before a byte-by-byte comparison.
 * hashCode computes the same 31-based hash as Arrays.hashCode over just the range. It caches the
 * result against the array, offset and length it was computed from, because those public fields
 * can be reassigned.
 */
package app.bytes;

import java.lang.ref.WeakReference;

public class ByteSlice2 {
    public byte[] data;
    public int offset;
    /**
     * Held weakly and compared by identity, so replacing data invalidates the cache without
     * keeping the old array alive.
     */
    private WeakReference cachedArray = new WeakReference(null);
    /**
     * -1 is never a valid offset or length, so it never matches before the first computation.
     */
    private int cachedOffset=-1;
    private int cachedLength=-1;
    private Integer cachedHash=null;
    private WeakReference secondaryDataRef = new WeakReference(null);
    private int secondaryOffset=-1;
    private int secondaryLength=-1;
    private WeakReference spareKeyRef = new WeakReference(null);

    public int length;

    /**
     * Rejects a range running past the array end; for example, offset 3 with length 2 on a 4-byte
     * array fails because 5 > 4. Empty slices are allowed.
     */
    public ByteSlice2(byte[] data, int offset, int length){
        if (offset < 0 
            || length < 0 
            || offset + length > data.length) {
            throw new IllegalArgumentException();
        }

        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public boolean equals(Object o){
        boolean r;
        // Only another ByteSlice2 and byte[] can compare equal.
        if (o instanceof ByteSlice2) {
            if (o == this) {    // yes, it has to be 'identical'.
                r = true;
            } else {
                ByteSlice2 other = (ByteSlice2) o;
                if (other.length != this.length) {
                    r = false;
                } else {
                    // The same start in the same array means the same bytes, so the loop is
                    // skipped.
                    if (other.offset == this.offset) {
                        if (other.data == this.data) {
                            r = true;
                        } else {
                            // compare the content
                            int endIndex = this.offset + this.length;
                            boolean failed = false;
                            for (int i = this.offset; i < endIndex; i ++) {
                                if (other.data[i] != this.data[i]) {
                                    failed = true;
                                    break;
                                }
                            }
                            r = !failed;
                        }
                    } else {
                        // compare the content
                        int endIndex = this.offset + this.length;
                        int oIdx = other.offset;
                        boolean failed = false;
                        for (int i = this.offset; i < endIndex; i ++) {
                            if (other.data[oIdx++] != this.data[i]) {
                                failed = true;
                                break;
                            }
                        }
                        r = !failed;
                    }
                }
            }
        } else if (o instanceof byte[]) {
            byte[] other = (byte[]) o;
            if (other.length != this.length) {
                r = false;
            } else {
                // A slice covering the whole given array matches it without reading any bytes.
                if (other == this.data && this.offset == 0 && this.length == this.data.length) {
                    r = true;
                } else {
                    // compare the content
                    int endIndex = this.offset + this.length;
                    // A bare array is compared from index 0 against this slice's range.
                    int oIdx = 0;
                    boolean failed = false;
                    for (int i = this.offset; i < endIndex; i ++) {
                        if (other[oIdx ++] != this.data[i]) {
                            failed = true;
                            break;
                        }
                    }
                    r = !failed;
                }
            }
        } else {
            r = false;
        }
        return r;
    }
    @Override
    public int hashCode(){
        int hash;
        // The hash is recomputed when the offset, length or array identity differs from what it
        // was cached for.
        if ( this.cachedOffset != this.offset || this.cachedLength != this.length || cachedArray.get() != this.data || cachedHash == null) {
            hash = 1;
            for (int i = this.offset, endIdx = this.offset + this.length; i < endIdx; i++) {
                // For example, bytes {1, 2} give 31*1+1 = 32, then 31*32+2 = 994; an empty slice
                // hashes to 1.
                hash = this.data[i] + (31 * hash);
            }
            this.cachedArray = new WeakReference(this.data);
            this.cachedOffset = this.offset;
            this.cachedLength = this.length;
            this.cachedHash = hash;
        } else {
            hash = this.cachedHash;
        }
        return hash;
    }
}
