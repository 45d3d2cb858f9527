/*
 * Implements Map with String values kept as gzip-compressed UTF-8 bytes in a ConcurrentHashMap, so
 * callers see only Strings. Every write path (put, putAll, the copying constructor) goes through
 * compress, and every read path (get, the old values returned by put and remove, the value and
 * entry iterators) goes through decompress. The values and entrySet views hold no data of their
 * own: they read the internal map live and decompress each value as it is iterated. Keys are
 * stored as given.
 */
package org.bitbucket.taltato.chemdb.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class CompressedStringMap<K> implements Map<K,String>{
   
    /**
     * Sole store of the map, holding one complete gzip stream per value; ConcurrentHashMap rejects
     * null keys and null values with NullPointerException, so putting a null value fails too.
     */
    private ConcurrentHashMap<K,byte[]> internalMap;
    
    public CompressedStringMap(int initialCapacity, float loadFactor) {
        internalMap = new ConcurrentHashMap<K,byte[]>(initialCapacity, loadFactor);
    }
    
    public CompressedStringMap(int initialCapacity) {
        internalMap = new ConcurrentHashMap<K, byte[]>(initialCapacity);
    }
    
    public CompressedStringMap() {
         internalMap = new ConcurrentHashMap<K,byte[]>();
    }
    
    public CompressedStringMap(Map<? extends K, ? extends String> m) {
        internalMap = new ConcurrentHashMap<K,byte[]>();
        putAll(m);
    }
       
    private byte[] compress(String value) {
        if(value == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(out);
            gzip.write(value.getBytes("UTF-8"));
            // close must come before toByteArray because it finishes the deflater and writes the
            // gzip trailer; without it the stored bytes would be a truncated stream.
            gzip.close();
            
            return out.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException("Error compressing value");
        }
    }
    
    /**
     * Inverse of compress; a null array maps to null, which is how get, put and remove report a
     * key that was absent.
     */
    private String decompress(byte[] array) {
        if(array == null) {
            return null;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(array);
        try {
            GZIPInputStream gzip = new GZIPInputStream(in);
            // "\\A" makes the scanner read the whole stream as one token
            Scanner scanner = new Scanner(gzip, "UTF-8").useDelimiter("\\A");
            // An empty string compresses to a gzip stream with no content, so the scanner finds no
            // token and the empty string is returned instead of next() throwing.
            String value = scanner.hasNext() ? scanner.next() : "";
            // Closing the scanner closes the gzip stream and frees its inflater now.
            scanner.close();
            
            return value;
        } catch (IOException ex) {
            throw new RuntimeException("Error decompressing value");
        }
    }
    
    @Override
    public int size() {
        return internalMap.size();
    }

    @Override
    public boolean isEmpty() {
       return internalMap.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return internalMap.containsKey(key);
    }

    /**
     * Compresses the probe once and compares bytes against every stored array, a linear scan that
     * decompresses nothing; a match relies on equal strings compressing to equal bytes. Null and
     * non-String arguments throw IllegalArgumentException rather than returning false.
     */
    @Override
    public boolean containsValue(Object value) {
        if(value instanceof String) {
            String data = (String)value;
            byte[] byteArray = compress(data);
            Collection<byte[]> arrays = internalMap.values();
            
            for(byte[] currentArray : arrays) {
                if(Arrays.equals(currentArray, byteArray)) {
                    return true;
                }
            }
            return false;
        } else {
            throw new IllegalArgumentException("Value is not a String");
        }
    }

    @Override
    public String get(Object key) {
        byte[] array = internalMap.get(key);
        return decompress(array);
    }

    /**
     * The displaced array is decompressed to return the previous value even when the caller
     * ignores it; a first insert returns null.
     */
    @Override
    public String put(K key, String value) {
        byte[] byteArray = compress(value);
        byte[] oldValue = internalMap.put(key, byteArray);
        return decompress(oldValue);
    }

    @Override
    public String remove(Object key) {
        byte[] array = internalMap.remove(key);
        return decompress(array);
    }

    /**
     * Routes each entry through put so every value is compressed.
     */
    @Override
    public void putAll(Map<? extends K, ? extends String> m) {
        Iterator<? extends Map.Entry<? extends K, ? extends String> > i = m.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<? extends K, ? extends String> e = i.next();
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public void clear() {
        internalMap.clear();
    }

    @Override
    public Set<K> keySet() {
        return internalMap.keySet();
    }

    /**
     * A view, not a copy: size and iteration read the internal map at call time, so later puts and
     * removes show through.
     */
    @Override
    public Collection<String> values() {
        Collection<String> values = new AbstractCollection<String>() {

            @Override
            public Iterator<String> iterator() {
               return new StringIterator();
            }

            @Override
            public int size() {
               return CompressedStringMap.this.internalMap.size();
            }
            
            @Override
            public boolean contains(Object v) { 
                // A non-String argument fails this cast with ClassCastException, while null passes
                // the cast and reaches containsValue's IllegalArgumentException.
                return CompressedStringMap.this.containsValue((String)v);
            }
        };
        return values;
    }
    
    /**
     * Decompresses one value per next(); ConcurrentHashMap iterators are weakly consistent, so
     * concurrent changes neither throw nor are guaranteed to appear.
     */
    private class StringIterator implements Iterator<String> {
        
        private Iterator<Map.Entry<K,byte[]>> i = CompressedStringMap.this.internalMap.entrySet().iterator();
        
        @Override
        public boolean hasNext() {
            return i.hasNext();
        }

        @Override
        public String next() {
            return CompressedStringMap.this.decompress(i.next().getValue());
        }

        @Override
        public void remove() {
           // Removes the current entry from the backing map, not just from the view.
           i.remove();
        }
        
    }
  
    @Override
    public Set<Map.Entry<K, String>> entrySet() {
        Set<Map.Entry<K, String>> entries = new AbstractSet<Map.Entry<K,String>>() {

            @Override
            public Iterator<Map.Entry<K,String>> iterator() {
               return new EntryIterator();
            }

            @Override
            public int size() {
                return CompressedStringMap.this.internalMap.size();
            }
            
            @Override
            public void clear() {
                CompressedStringMap.this.internalMap.clear();
            }
        };
        return entries;
    }

    private class EntryIterator implements Iterator<Map.Entry<K, String>> {
        
        private Iterator<Map.Entry<K,byte[]>> i = CompressedStringMap.this.internalMap.entrySet().iterator();
        
        @Override
        public boolean hasNext() {
            return i.hasNext();
        }

        @Override
        public Entry<K, String> next() {
            Map.Entry<K,byte[]> entry = i.next();
            // The entry is a detached snapshot holding the decompressed value, so setValue on it
            // does not write back to the map.
            return new StringEntry<>(entry.getKey(), CompressedStringMap.this.decompress(entry.getValue()));
        }

        @Override
        public void remove() {
           i.remove();
        }
        
    }
    
    /**
     * Key/value holder whose equals and hashCode follow the Map.Entry contract, so it compares
     * equal to entries of other maps with the same key and value.
     */
    static class StringEntry<K,V> implements Map.Entry<K, V> {

        final K key;
        V value;

        StringEntry(K k, V v) {
            value = v;
            key = k;
        }
        
        @Override
        public final K getKey() {
            return key;
        }

        @Override
        public final V getValue() {
            return value;
        }

        @Override
        public final V setValue(V newValue) {
            V oldValue = value;
            value = newValue;
            return oldValue;
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof Map.Entry))
                return false;
            Map.Entry e = (Map.Entry)o;
            Object k1 = getKey();
            Object k2 = e.getKey();
            if (k1 == k2 || (k1 != null && k1.equals(k2))) {
                Object v1 = getValue();
                Object v2 = e.getValue();
                if (v1 == v2 || (v1 != null && v1.equals(v2)))
                    return true;
            }
            return false;
        }

        @Override
        public final int hashCode() {
             // Key hash XOR value hash, with null counted as 0; hashes 6 and 3 give 6 ^ 3 = 5.
             return (key   == null ? 0 :   key.hashCode()) ^
                   (value == null ? 0 : value.hashCode());
        }
        
        @Override
        public final String toString() {
            return getKey() + "=" + getValue();
        }
        
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this)
	    return true;
        
        if (!(o instanceof Map))
	    return false;
        try {
            // Copying into a HashMap decompresses every value, so each comparison costs a full
            // pass; a ClassCastException or NullPointerException raised while comparing is
            // reported as unequal.
            Map<K,String> that = (Map)o;
            
            // Compared on the decompressed values: byte arrays only compare by identity.
            return new HashMap<K, String>(this).equals(that);
	} catch (ClassCastException unused) {
	    return false;
	} catch (NullPointerException unused) {
	    return false;
	}
    
    }

    @Override
    public int hashCode() {
        // Sum of the entries' hash codes over the decompressed values, as for any Map.
        return entrySet().hashCode();
    }
    
}
