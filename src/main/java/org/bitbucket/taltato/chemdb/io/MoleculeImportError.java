/*
 * Records one molecule that failed to import: the error message, the raw molecule text and, where
 * given, a numeric id.
 */
package org.bitbucket.taltato.chemdb.io;

public class MoleculeImportError {

    private String moleculeData;
    private String errorMessage;
    private int molid;

    /**
     * With this constructor molid stays 0.
     */
    public MoleculeImportError(String errorMessage, String moleculeData) {
        this.moleculeData = moleculeData;
        this.errorMessage = errorMessage;
    }

    public MoleculeImportError(String errorMessage, String moleculeData, int molId) {
        this.moleculeData = moleculeData;
        this.errorMessage = errorMessage;
        this.molid = molId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns the molecule text given to the constructor.
     */
    public String getMoleculeName() {
        return moleculeData;
    }

    public int getMolid() {
        return molid;
    }


}
