/*
 * Builds CDK molecules from MDL V2000 molfile text or streams and writes them back as molfile
 * text. Both public create methods wrap their input in an MDLV2000Reader and pass it to the
 * private helper. The helper reads the molecule, sets its id, perceives atom types, flags
 * aromaticity and adds implicit hydrogens. CDK failures become a MoleculeCreationException that
 * carries the id. getStringData strips explicit hydrogens before writing, except those on multiply
 * bonded atoms.
 */
package org.bitbucket.taltato.chemdb.formats;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.bitbucket.taltato.chemdb.ChemDBException;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.Molecule;
import org.openscience.cdk.aromaticity.CDKHueckelAromaticityDetector;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IMolecule;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.tools.CDKHydrogenAdder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class MolfileMoleculeCreator implements MoleculeCreator {

    private static XLogger logger = XLoggerFactory.getXLogger("MoleculeCreator");

    public MoleculeCreator createMoleculeCreator() {
        return new MolfileMoleculeCreator();
    }

    @Override
    public IMolecule createMolecule(String molId, InputStream moleculeData) {

        try {
            // A null stream yields an empty molecule that still carries the given id.
            if (moleculeData == null) {
                IMolecule mol = new Molecule();
                mol.setID(molId.toString());
                return mol;
            }

            MDLV2000Reader molReader = new MDLV2000Reader();
            molReader.setReader(moleculeData);

            return createMolecule(molId, molReader);
        } catch (CDKException cdkEx) {
            throw new MoleculeCreationException(cdkEx, molId);
        }
    }

    @Override
    public IMolecule createMolecule(String molId, String moleculeData) {

        try {
            // Blank or whitespace-only text yields an empty molecule; unlike the stream overload,
            // its id is left unset.
            if (moleculeData == null || moleculeData.trim().equals("")) {
                return new Molecule();
            }
            StringReader reader = new StringReader(moleculeData);
            MDLV2000Reader molReader = new MDLV2000Reader();
            molReader.setReader(reader);
            return createMolecule(molId, molReader);
        } catch (CDKException cdkEx) {
            throw new MoleculeCreationException(cdkEx, molId);
        }
    }

    @Override
    public String getStringData(IMolecule mol) {

        // An empty molecule maps to null, matching the empty molecule the create methods return
        // for missing data.
        if (mol.getAtomCount() == 0) {
            return null;
        }

        MDLV2000Writer molWriter = new MDLV2000Writer();

        try {
            mol = (Molecule) AtomContainerManipulator.removeHydrogensPreserveMultiplyBonded(mol);
            StringWriter writer = new StringWriter();
            molWriter.setWriter(writer);
            molWriter.write(mol);
            return writer.toString();
        } catch (CDKException cdkEx) {
            throw new ChemDBException(cdkEx);
        } finally {
            if (molWriter != null) {
                try {
                    molWriter.close();
                } catch (IOException ioEx) {
                    throw new ChemDBException(ioEx);
                }
            }
        }
    }

    private IMolecule createMolecule(String molId, MDLV2000Reader molReader) throws CDKException {
        // The arguments 20, 20, 0, 0 are initial capacities for atoms, bonds, lone pairs and
        // single electrons, not limits; the reader reads into this container.
        Molecule mol = molReader.read(new Molecule(20, 20, 0, 0));
        // CDK 2.x returns null, where CDK 1.4 threw, for text that holds no molecule.
        if (mol == null) {
            throw new CDKException("No molecule could be read from the molfile.");
        }

        mol.setID(molId);

        // Atom type perception and hydrogen addition
        AtomContainerManipulator.percieveAtomTypesAndConfigureUnsetProperties(mol);

        // Atom types must be perceived first, because both the Hueckel detector and the hydrogen
        // adder work from the atom types set in the previous step.
        boolean isAromatic = CDKHueckelAromaticityDetector.detectAromaticity(mol);
        // the aromatic flag marks the molecule as aromatic
        mol.setFlag(CDKConstants.ISAROMATIC, isAromatic);

        // calculate implicit hydrogens
        CDKHydrogenAdder hydrogenAdder = CDKHydrogenAdder.getInstance(mol.getBuilder());
        // Sets implicit hydrogen counts on the atoms instead of adding hydrogen atoms, so the atom
        // count does not change.
        hydrogenAdder.addImplicitHydrogens(mol);
        return mol;
    }

}
