/*
 * Checks that a 1024-bit fingerprint converts to 128 bytes and to 16 longs, and that a fingerprint
 * rebuilt from either form still matches the original bits.
 */
package org.bitbucket.taltato.chemdb.searchindex;

import static org.junit.Assert.*;

import java.util.BitSet;

import org.junit.Test;

public class FingerprintTest {

    @Test
    public void bytesAndWordsRoundTrip() {
        BitSet bits = new BitSet(1024);
        bits.set(0);
        bits.set(9);
        bits.set(65);
        bits.set(1023);
        Fingerprint fingerprint = new Fingerprint("1", bits);

        byte[] bytes = fingerprint.getBytes();
        assertEquals(128, bytes.length);
        // Bytes run in reverse order, so bit 0 is the low bit of the last byte and bit 9 is bit 1
        // of byte 126.
        assertEquals(1, bytes[127]);
        assertEquals(2, bytes[126]);
        assertTrue(new Fingerprint("1", bytes).matches(bits));

        long[] words = Fingerprint.bitSetToLongArray(bits);
        assertEquals(16, words.length);
        assertEquals((1L << 0) | (1L << 9), words[0]);
        // Longs run forward with 64 bits each, so bit 65 is bit 1 of word 1.
        assertEquals(2L, words[1]);
        assertEquals(bits, Fingerprint.longArrayToBitSet(words));
        assertTrue(new Fingerprint("2", words).matches(bits));
    }
}
