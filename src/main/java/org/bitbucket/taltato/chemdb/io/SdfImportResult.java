/*
 * Pairs the molecules that were imported with the errors for those that were not; both lists are
 * stored and returned as given.
 */
package org.bitbucket.taltato.chemdb.io;

import java.util.List;

import org.openscience.cdk.interfaces.IMolecule;

public class SdfImportResult {

    private List<IMolecule> importedMolecules;
    private List<MoleculeImportError> importErrors;

    public SdfImportResult(List<IMolecule> importedMolecules, List<MoleculeImportError> importErrors) {
        this.importedMolecules = importedMolecules;
        this.importErrors = importErrors;
    }

    public List<IMolecule> getImportedMolecules() {
        return importedMolecules;
    }

    public List<MoleculeImportError> getImportErrors() {
        return importErrors;
    }
}
