/*
 * Checks that CompressedStringMap behaves like the plain map it was built from, including
 * non-ASCII and empty values, equality and hash code in both directions, and put and remove.
 */
package org.bitbucket.taltato.chemdb.data;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

public class CompressedStringMapTest {

    @Test
    public void behavesLikeAMapOfItsDecompressedStrings() {
        Map<String, String> plain = new HashMap<String, String>();
        plain.put("a", "x");
        // Non-ASCII characters and the empty string show that values come back unchanged after
        // compression.
        plain.put("b", "äöü €");
        plain.put("c", "");
        CompressedStringMap<String> compressed = new CompressedStringMap<String>(plain);

        assertEquals("äöü €", compressed.get("b"));
        assertEquals("", compressed.get("c"));
        assertEquals(new HashSet<String>(plain.values()), new HashSet<String>(compressed.values()));
        // Entry sets must compare equal to the plain map's, which means entries hold the
        // decompressed strings.
        assertEquals(plain.entrySet(), compressed.entrySet());
        assertTrue(compressed.equals(plain));
        // Equality is tested from both sides, since the plain HashMap's equals uses the compressed
        // map's entries, while the compressed map's equals uses its own.
        assertTrue(plain.equals(compressed));
        assertTrue(compressed.equals(new CompressedStringMap<String>(plain)));
        assertEquals(plain.hashCode(), compressed.hashCode());

        // put returns the previous decompressed value, as Map requires, and the changed value
        // immediately breaks equality with the plain map.
        assertEquals("x", compressed.put("a", "y"));
        assertFalse(compressed.equals(plain));
        assertEquals("y", compressed.remove("a"));
        assertNull(compressed.get("a"));
        assertEquals(2, compressed.size());
    }
}
