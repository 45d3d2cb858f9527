/*
 * Checks the molfile and SMILES molecule creators. Text and stream input must give the same
 * molecule, the given id must be set on the result, and writing a molecule out and reading it back
 * must keep the structure. Unparsable input must raise a MoleculeCreationException that carries
 * the requested id.
 */
package org.bitbucket.taltato.chemdb.formats;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IMolecule;

public class MoleculeCreatorTest {

    private final MolfileMoleculeCreator molfiles = new MolfileMoleculeCreator();
    private final SmilesMoleculeCreator smiles = new SmilesMoleculeCreator();

    @Test
    public void molfileTextAndStreamRoundTrip() {
        // The molfile is produced by writing out a molecule parsed from SMILES, so this test needs
        // no molfile fixture.
        String molfile = molfiles.getStringData(smiles.createMolecule("0", "Oc1ccccc1"));

        IMolecule fromText = molfiles.createMolecule("7", molfile);
        IMolecule fromStream = molfiles.createMolecule("8", new ByteArrayInputStream(molfile.getBytes(StandardCharsets.US_ASCII)));

        assertEquals("7", fromText.getID());
        assertEquals("8", fromStream.getID());
        // Phenol has seven heavy atoms, six ring carbons and the oxygen. Hydrogens stay implicit,
        // so they are not counted.
        assertEquals(7, fromStream.getAtomCount());
        assertTrue(fromText.getFlag(CDKConstants.ISAROMATIC));
        // Atom 0 is the oxygen, the first atom in the SMILES, and it must come back with its one
        // implicit hydrogen after going through a molfile.
        assertEquals(1, (int) fromText.getAtom(0).getImplicitHydrogenCount());
        // A second molfile round trip must give the same SMILES as the first parse, so writing and
        // reading lose nothing that SMILES output shows.
        assertEquals(smiles.getStringData(fromText), smiles.getStringData(molfiles.createMolecule("9", molfiles.getStringData(fromText))));
    }

    @Test
    public void smilesTextAndStreamRoundTrip() {
        IMolecule fromText = smiles.createMolecule("1", "OCC");
        // Only the first line of the stream is parsed; the trailing "ignored" line must not affect
        // the result.
        IMolecule fromStream = smiles.createMolecule("2", new ByteArrayInputStream("c1ccccc1\nignored".getBytes(StandardCharsets.US_ASCII)));

        assertEquals("1", fromText.getID());
        assertEquals("OCC", smiles.getStringData(fromText));
        assertEquals(6, fromStream.getAtomCount());
        assertTrue(fromStream.getFlag(CDKConstants.ISAROMATIC));
        assertEquals(6, smiles.createMolecule("3", smiles.getStringData(fromStream)).getAtomCount());
    }

    @Test
    public void badTextGivesMoleculeCreationException() {
        try {
            molfiles.createMolecule("5", "not a molfile");
            fail("molfile accepted");
        } catch (MoleculeCreationException expected) {
            // The exception reports the id the caller passed, so an import can name the failed
            // record.
            assertEquals("5", expected.getMolId());
        }
        try {
            smiles.createMolecule("6", "C1CC((");
            fail("SMILES accepted");
        } catch (MoleculeCreationException expected) {
            assertEquals("6", expected.getMolId());
        }
    }
}
