/*
 * Parses SMILES strings into CDK molecules and generates SMILES from them. The stream overload
 * reads only the first line and passes it to the string overload. The string overload parses it,
 * configures atom types, flags aromaticity and then sets the id. Parse failures become a
 * MoleculeCreationException carrying the id, and I/O failures become a ChemDBException.
 * getStringData reconfigures atom types, strips hydrogens that are not on multiply bonded atoms
 * and redetects aromaticity before generating.
 */
package org.bitbucket.taltato.chemdb.formats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.bitbucket.taltato.chemdb.ChemDBException;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.Molecule;
import org.openscience.cdk.aromaticity.CDKHueckelAromaticityDetector;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IMolecule;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

public class SmilesMoleculeCreator implements MoleculeCreator {

    @Override
    public MoleculeCreator createMoleculeCreator() {
        return new SmilesMoleculeCreator();
    }

    @Override
    public IMolecule createMolecule(String molId, InputStream moleculeData) {

        try {
            // A null stream yields an empty molecule that carries the id.
            if (moleculeData == null) {
                IMolecule mol = new Molecule();
                mol.setID(molId.toString());
                return mol;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(moleculeData));
            // Only the first line is used; an empty stream gives null here, which the string
            // overload turns into an empty molecule without an id.
            String smiles = reader.readLine();

            return createMolecule(molId, smiles);

        } catch (IOException ioEx) {
            throw new ChemDBException(ioEx);
        }


    }

    @Override
    public IMolecule createMolecule(String molId, String moleculeData) {

        try {

            // Only null or exactly empty text counts as missing; whitespace-only text goes to the
            // parser.
            if (moleculeData == null || moleculeData.equals("")) {
                return new Molecule();
            }

            SmilesParser smilesParser = new SmilesParser(DefaultChemObjectBuilder.getInstance());

            IMolecule mol = new Molecule(smilesParser.parseSmiles(moleculeData));
            
            // Atom types are configured before the aromaticity check, which relies on them.
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(mol);
            boolean isAromatic = CDKHueckelAromaticityDetector.detectAromaticity(mol);
            // the aromatic flag marks the molecule as aromatic
            mol.setFlag(CDKConstants.ISAROMATIC, isAromatic);
            
            mol.setID(molId);
            return mol;
        } catch (CDKException cdkEx) {
            throw new MoleculeCreationException(cdkEx, molId);
        }
    }

    @Override
    public String getStringData(IMolecule mol) {
        try {
            if (mol.getAtomCount() == 0) {
                return null;
            }
            AtomContainerManipulator.percieveAtomTypesAndConfigureUnsetProperties(mol);
            mol = (Molecule) AtomContainerManipulator.removeHydrogensPreserveMultiplyBonded(mol);
            // The return value is ignored; the call is made for the aromaticity flags it sets on
            // the atoms and bonds.
            CDKHueckelAromaticityDetector.detectAromaticity(mol);

            SmilesGenerator generator = new SmilesGenerator();

            return generator.createSMILES(mol);
        } catch (CDKException cdkEx) {
            throw new ChemDBException(cdkEx);
        }
    }
}
