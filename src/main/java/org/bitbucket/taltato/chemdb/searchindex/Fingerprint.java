package org.bitbucket.taltato.chemdb.searchindex;

import java.util.BitSet;

import org.bitbucket.taltato.chemdb.HashCodeUtil;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Fingerprint for structure search. The fingerprint bytes are <em>not</em> the fingerprint bytes as generated
 * by the CDK fingerprinter org.openscience.cdk.fingerprint.IFingerprinter, but manipulated bytes.
 * The byte arrays are read with each byte from right to left, starting at the end of the array.
 * Instead, the array is converted to a BitSet where BitSet is used in its more common implementation.
 */
public class Fingerprint extends BitSet {

    private static XLogger logger = XLoggerFactory.getXLogger("FingerprintLogger");
    private final String molId;
    private int hashCode = 0;

    public Fingerprint(String molId, byte[] byteArray) {
        super(byteArray.length * 8);
        or(byteArrayToBitSet(byteArray));
        this.molId = molId;
    }

    public Fingerprint(String molId, BitSet bitSet) {
        super(bitSet.size());
        or(bitSet);
        this.molId = molId;
    }

    public Fingerprint(String molId, long[] words) {
        super(words.length * 64);
        or(longArrayToBitSet(words));
        this.molId = molId;
    }

    public byte[] getBytes() {
        logger.entry();
        // The byte count rounds up: size() 1024 gives 128 bytes, and size() 1025 gives 129 bytes.
        byte[] bytes = new byte[(size() + 7) / 8];
        for (int i = 0; i < size(); i++) {
            if (get(i)) {
                // Bit i goes into byte length-1-i/8 at position i%8. So bit 0 is the lowest bit of
                // the last byte, and bit 9 is bit 1 of the byte before it.
                bytes[bytes.length - i / 8 - 1] |= 1 << (i % 8);
            }
        }
        logger.exit(bytes);
        return bytes;
    }

    private BitSet byteArrayToBitSet(byte[] byteArray) {
        logger.entry(byteArray);
        BitSet bitSet = new BitSet();
        for (int i = 0; i < (byteArray.length * 8); i++) {
            // This is the reverse of getBytes: getBytes(new Fingerprint(id, b)) gives b again when
            // b.length*8 equals size().
            if ((byteArray[byteArray.length - i / 8 - 1] & (1 << (i % 8))) != 0) {
                bitSet.set(i);
            }
        }
        logger.exit(bitSet);
        return bitSet;
    }

    public static BitSet longArrayToBitSet(long[] words) {
        BitSet bitSet = new BitSet();
        for (int i = 0; i < words.length; i++) {
            long num = words[i];
            for (int k = 0; k < 64; k++) {
                // Bit k of word i becomes bit i*64+k, so words {1L, 2L} set bits 0 and 65.
                if (((num >> k) & 1L) == 1) {
                    bitSet.set((i * 64) + k);
                }
            }

        }
        return bitSet;
    }

    public static long[] bitSetToLongArray(BitSet bitSet) {
        long[] words = new long[(bitSet.size() + 63) / 64];
        for (int i = 0; i < words.length; i++) {
            long num = 0;
            // This walks the set bits from the start of word i and stops at the first bit that
            // belongs to the next word.
            for (int k = i * 64 - 1; (k = bitSet.nextSetBit(k + 1)) != -1; ) {
                if (k < 64 * (i + 1)) {
                    num |= 1L << (k - (i * 64));
                } else {
                    break;
                }
            }
            words[i] = num;
        }
        return words;
    }

    /**
     * Compares only the bits of this fingerprint with the given BitSet, ignoring the molecule id.
     *
     * @param bitSet the bits to compare with
     * @return true if the bits are equal
     */
    public boolean matches(BitSet bitSet) {
        // This uses BitSet equality, which compares only the set bits, not the capacity or molId.
        return super.equals(bitSet);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Fingerprint)) {
            return false;
        }
        Fingerprint that = (Fingerprint) obj;
        return this.getMolId().equals(that.getMolId());
    }

    @Override
    public int hashCode() {
        // The hash is cached; 0 means not yet computed, so a result of 0 is computed again on each
        // call.
        if (hashCode == 0) {
            int result = 23;
            result = HashCodeUtil.hash(result, molId);
            hashCode = result;
        }
        return hashCode;
    }

    public String getMolId() {
        return molId;
    }

}
