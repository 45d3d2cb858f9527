package org.bitbucket.taltato.chemdb;

/**
 * Helper for building hash codes field by field.
 */
public final class HashCodeUtil {

    private static final int ODD_PRIME_NUMBER = 37;

    private HashCodeUtil() {
    }

    /**
     * Folds the hash code of the given object (0 for null) into the seed.
     */
    public static int hash(int seed, Object object) {
        return ODD_PRIME_NUMBER * seed + (object == null ? 0 : object.hashCode());
    }
}
