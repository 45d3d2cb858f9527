/*
 * Holds one molecule's search-index data: fingerprint, atom string, bond string and structure key,
 * set only in the constructor and read through getters.
 */
package org.bitbucket.taltato.chemdb.searchindex;

public class StructureSearchIndexEntry {

    private Fingerprint fingerprint;
    private String atoms;
    private String bonds;
    private String structureKey;

    public StructureSearchIndexEntry(Fingerprint fingerprint, String atoms, String bonds, String structureKey) {
        this.fingerprint = fingerprint;
        this.atoms = atoms;
        this.bonds = bonds;
        this.structureKey = structureKey;
    }

    public Fingerprint getFingerprint() {
        return fingerprint;
    }

    public String getAtoms() {
        return atoms;
    }

    public String getBonds() {
        return bonds;
    }

    public String getStructureKey() {
        return structureKey;
    }

    /**
     * Returns the molecule id of the fingerprint.
     *
     * @return the molecule id
     */
    public String getMolId() {
        // The id is not stored separately but read from the fingerprint on each call, so a null
        // fingerprint makes this throw.
        return fingerprint.getMolId();
    }
}
