/*
 * Tests the molecule manager against a fresh database that has extra name and mw columns.
 * Molecules are added from molfiles or from molecule objects, optionally with property maps. Each
 * test then checks that the stored rows, the column properties and the structure search index stay
 * in step through add, get, update, delete, SD import and SD export. A separate test shows how
 * property strings are converted by column type.
 */
package org.bitbucket.taltato.chemdb.molecule;

import static org.bitbucket.taltato.chemdb.TestDatabase.*;
import static org.junit.Assert.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.bitbucket.taltato.chemdb.ChemDBException;
import org.bitbucket.taltato.chemdb.ChemDBObjectFactory;
import org.bitbucket.taltato.chemdb.io.MoleculeImportError;
import org.bitbucket.taltato.chemdb.searchindex.StructureSearchIndexManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.openscience.cdk.interfaces.IMolecule;

public class MoleculeManagerTest {

    /** A molfile whose atom line is cut short. */
    private static final String UNREADABLE_RECORD = "broken\n  CDK\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0\n    0.0000\nM  END\n$$$$\n";

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * A field initialiser runs for each test instance, so every test starts on its own empty
     * database with these two extra columns.
     */
    private final ChemDBObjectFactory factory = new ChemDBObjectFactory(create(
            "ALTER TABLE molecule ADD COLUMN name VARCHAR", "ALTER TABLE molecule ADD COLUMN mw DOUBLE"));
    private final MoleculeManager manager = factory.getMoleculeManager();
    private final StructureSearchIndexManager index = factory.getStructureSearchIndexManager();

    @Test
    public void addStoresWithNewIdAndPropertiesAndIndexes() {
        String benzene = manager.addMolecule(molfile("c1ccccc1")).getID();
        // The "nocolumn" key has no matching column, and adding the molecule must still succeed.
        String toluene = manager.addMolecule(molfile("Cc1ccccc1"), map("name", "toluene", "nocolumn", "x")).getID();
        IMolecule phenol = smiles("Oc1ccccc1");
        // Properties set on a molecule object reach the columns even with mixed-case keys such as
        // "Name". They come back under uppercase names, and the double value comes back as a
        // Double.
        phenol.setProperty("Name", "phenol");
        phenol.setProperty("MW", 94.11);
        String phenolId = manager.addMolecule(phenol).getID();

        // All three ids must differ, so each add is given a new id.
        assertEquals(3, new HashSet<String>(Arrays.asList(benzene, toluene, phenolId)).size());
        assertEquals("toluene", manager.getMolecule(toluene).getProperty("NAME"));
        assertEquals(94.11, (Double) manager.getMolecule(phenolId).getProperty("MW"), 1e-9);
        // The benzene ring is a substructure of all three molecules, which shows each add also
        // updated the search index.
        assertEquals(ids(benzene, toluene, phenolId), substructure(index, "c1ccccc1"));
    }

    @Test
    public void getReturnsColumnPropertiesNullForUnknownAndRefusesBadIds() {
        String id = manager.addMolecule(molfile("CCO"), map("name", "ethanol")).getID();

        IMolecule mol = manager.getMolecule(id);
        assertEquals(id, mol.getID());
        assertEquals(3, mol.getAtomCount());
        assertEquals("ethanol", mol.getProperty("NAME"));
        // A well-formed id with no row gives null, while "" and "-1" are refused with
        // IllegalArgumentException.
        assertNull(manager.getMolecule("999"));
        for (String badId : new String[] {"", "-1"}) {
            try {
                manager.getMolecule(badId);
                fail("accepted id '" + badId + "'");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void updateInAllThreeFormsMovesStoreAndIndex() {
        String id = manager.addMolecule(molfile("CCO")).getID();

        // After updating from a molfile alone, neither an exact search nor a substructure search
        // may find the old structure, and the new one is indexed under the same id.
        manager.updateMolecule(id, molfile("CCN"));
        assertEquals(ids(), exact(index, "CCO"));
        assertEquals(ids(), substructure(index, "CO"));
        assertEquals(ids(id), exact(index, "CCN"));

        // The three-argument form replaces the structure and sets column values in one call.
        manager.updateMolecule(id, molfile("CCC"), map("name", "propane"));
        assertEquals(ids(id), exact(index, "CCC"));
        assertEquals("propane", manager.getMolecule(id).getProperty("NAME"));

        IMolecule chloroethane = smiles("CCCl");
        chloroethane.setID(id);
        // The molecule-object form takes the id from the molecule itself, so setID is needed
        // before the call.
        manager.updateMolecule(chloroethane);
        assertEquals(ids(), exact(index, "CCC"));
        assertEquals(ids(id), exact(index, "CCCl"));

        // a molecule read back carries its null columns as null properties
        IMolecule stored = manager.getMolecule(id);
        stored.setProperty("NAME", "chloroethane");
        // Saving a molecule that was read back keeps the null MW column as null, while the changed
        // NAME is written.
        manager.updateMolecule(stored);
        assertEquals("chloroethane", manager.getMolecule(id).getProperty("NAME"));
        assertNull(manager.getMolecule(id).getProperty("MW"));
    }

    @Test
    public void deleteRemovesFromStoreAndIndexAndTwiceIsHarmless() {
        String id = manager.addMolecule(molfile("CCO")).getID();

        // The second delete of an id that no longer exists must not throw.
        manager.deleteMolecule(id);
        manager.deleteMolecule(id);

        assertNull(manager.getMolecule(id));
        assertEquals(ids(), exact(index, "CCO"));
        assertEquals(ids(), substructure(index, "CO"));
    }

    @Test
    public void importSdfStoresMapsTagsIndexesAndListsUnreadableRecords() {
        // The spaces and "(1)" after <MW> and the two-line NAME value test tag-header parsing. The
        // unreadable record sits between two good ones.
        String sdf = sdRecord("benzene", "c1ccccc1", "> <NAME>\nbenzene\nring\n\n> <MW>  (1)\n78.11\n\n")
                + UNREADABLE_RECORD
                + sdRecord("ethanol", "CCO", "> <NAME>\nethanol\n\n");

        // The map turns SD tag names into column names. False means bad records are collected
        // instead of aborting the import.
        List<MoleculeImportError> errors = manager.importSdf(new StringReader(sdf), false, map("NAME", "name", "MW", "mw"));

        assertEquals(1, errors.size());
        // The error is identified by the record's first line, the title "broken".
        assertTrue(errors.get(0).getMoleculeName().startsWith("broken"));
        // Both good records around the broken one are stored, so one failure does not stop the
        // import.
        assertEquals(2, factory.getMoleculeDataAccessLayer().getNrOfMoleculesStored());
        List<String> ring = substructure(index, "c1ccccc1");
        assertEquals(1, ring.size());
        IMolecule benzene = manager.getMolecule(ring.get(0));
        // The multi-line tag value is joined with the platform line separator, and the MW text is
        // stored as a Double because of the column type.
        assertEquals("benzene" + System.lineSeparator() + "ring", benzene.getProperty("NAME"));
        assertEquals(78.11, (Double) benzene.getProperty("MW"), 1e-9);
        // The exact search with atoms in another order still finds the stored ethanol.
        assertEquals(1, exact(index, "OCC").size());
    }

    @Test
    public void importSdfWithAbortOnErrorThrowsAndKeepsNothing() {
        StringBuilder sdf = new StringBuilder(sdRecord("ethanol", "CCO", "")).append(UNREADABLE_RECORD);
        // more records than the import queue holds, so the reader would block on a full queue
        String methane = sdRecord("methane", "C", "");
        // This gives 152 records in all, so the import must stop its reader even while that reader
        // is blocked on a full queue.
        for (int i = 0; i < 150; i++) {
            sdf.append(methane);
        }

        try {
            // True makes the first unreadable record end the import with a ChemDBException.
            manager.importSdf(new StringReader(sdf.toString()), true);
            fail("unreadable record accepted");
        } catch (ChemDBException expected) {
        }
        // Ethanol comes before the bad record, yet it is not kept either: an aborted import leaves
        // neither rows nor index entries behind.
        assertEquals(0, factory.getMoleculeDataAccessLayer().getNrOfMoleculesStored());
        assertEquals(ids(), substructure(index, "C"));
    }

    @Test
    public void exportSdfWritesEveryRequestedMoleculeWithItsProperties() {
        String benzene = manager.addMolecule(molfile("c1ccccc1"), map("name", "benzene")).getID();
        String ethanol = manager.addMolecule(molfile("CCO"), map("name", "ethanol")).getID();
        manager.addMolecule(molfile("CCN"), map("name", "ethylamine"));

        StringWriter writer = new StringWriter();
        manager.exportSdf(Arrays.asList(benzene, ethanol), writer);

        String sd = writer.toString();
        // Splitting with limit -1 keeps the trailing empty part, so the part count minus one
        // equals the number of $$$$ terminators, here 2.
        assertEquals(2, sd.split("\\$\\$\\$\\$", -1).length - 1);
        // Exported tags use uppercase column names, and the lines end in "\n".
        assertTrue(sd.contains("> <NAME>\nbenzene\n"));
        assertTrue(sd.contains("> <NAME>\nethanol\n"));
        // The third molecule was stored but not requested, so it must not appear in the output.
        assertFalse(sd.contains("ethylamine"));

        writer = new StringWriter();
        manager.exportSdf(Arrays.<String>asList(), writer);
        // An empty id list must produce no output at all.
        assertEquals("", writer.toString());
    }

    @Test
    public void propertyValuesAreBoundByColumnType() {
        // One column of each type shows how the string values from a property map are converted.
        ChemDBObjectFactory typed = new ChemDBObjectFactory(create("ALTER TABLE molecule ADD COLUMN amount INTEGER",
                "ALTER TABLE molecule ADD COLUMN price DECIMAL(10,2)", "ALTER TABLE molecule ADD COLUMN made DATE",
                "ALTER TABLE molecule ADD COLUMN label VARCHAR", "ALTER TABLE molecule ADD COLUMN flag BOOLEAN",
                "ALTER TABLE molecule ADD COLUMN stamp TIMESTAMP"));
        MoleculeManager typedManager = typed.getMoleculeManager();

        // The uppercase key "AMOUNT" still matches the amount column. The date is written as
        // day.month.year, the string "null" stands for SQL NULL, and the timestamp uses an ISO
        // form with a T.
        String id = typedManager.addMolecule(molfile("CCO"),
                map("AMOUNT", "42", "price", "12.5", "made", "31.01.2020", "label", "null", "flag", "true",
                        "stamp", "2020-01-31T10:15")).getID();
        IMolecule mol = typedManager.getMolecule(id);
        assertEquals(Integer.valueOf(42), mol.getProperty("AMOUNT"));
        // compareTo is used because the DECIMAL(10,2) column returns 12.50, and BigDecimal.equals
        // treats 12.5 and 12.50 as different.
        assertEquals(0, new java.math.BigDecimal("12.50").compareTo((java.math.BigDecimal) mol.getProperty("PRICE")));
        assertEquals(java.sql.Date.valueOf("2020-01-31"), mol.getProperty("MADE"));
        assertNull(mol.getProperty("LABEL"));
        assertEquals(Boolean.TRUE, mol.getProperty("FLAG"));
        assertEquals(java.sql.Timestamp.valueOf("2020-01-31 10:15:00"), mol.getProperty("STAMP"));

        // "many" cannot be read as an integer. "20200201" is a compact date given for a timestamp
        // column.
        typedManager.updateMolecule(id, molfile("CCO"), map("amount", "many", "made", "2020-02-01", "label", "ethanol",
                "stamp", "20200201"));
        mol = typedManager.getMolecule(id);
        // The unreadable integer is stored as null rather than failing the update.
        assertNull(mol.getProperty("AMOUNT"));
        assertEquals(java.sql.Date.valueOf("2020-02-01"), mol.getProperty("MADE"));
        assertEquals("ethanol", mol.getProperty("LABEL"));
        // A date with no time part gives midnight on that day.
        assertEquals(java.sql.Timestamp.valueOf("2020-02-01 00:00:00"), mol.getProperty("STAMP"));
    }
}
