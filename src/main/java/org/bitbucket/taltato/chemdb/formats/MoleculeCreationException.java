package org.bitbucket.taltato.chemdb.formats;

import org.bitbucket.taltato.chemdb.ChemDBException;
import org.openscience.cdk.exception.CDKException;

/**
 * Unchecked exception type for a molecule that could not be built, carrying the id of the offending
 * molecule so callers can report which input failed.
 */
public class MoleculeCreationException extends ChemDBException {

    private String molId;

    public MoleculeCreationException(CDKException cause, String molId) {
        super(cause);
        this.molId = molId;
    }

    public MoleculeCreationException(String message, String molId) {
        super(message);
        this.molId = molId;
    }

    public String getMolId() {
        return molId;
    }
}
