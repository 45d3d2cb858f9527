/*
 * Runs the structure search index against a fresh test database in three ways: a rebuild over
 * molecules stored straight through the data layer, a rebuild that fails, and a molecule cache
 * kept current by add, update and delete. Each test builds its own database with create(), so no
 * test depends on another. The Timeout rule stops any test that runs past 60 seconds.
 */
package org.bitbucket.taltato.chemdb.searchindex;

import static org.bitbucket.taltato.chemdb.TestDatabase.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sql.DataSource;

import org.bitbucket.taltato.chemdb.ChemDBException;
import org.bitbucket.taltato.chemdb.ChemDBObjectFactory;
import org.bitbucket.taltato.chemdb.data.MoleculeDataAccessLayer;
import org.bitbucket.taltato.chemdb.molecule.MoleculeManager;
import org.bitbucket.taltato.chemdb.query.NoScreeningSubStructureQuery;
import org.bitbucket.taltato.chemdb.query.SMARTSQuery;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class StructureSearchIndexManagerTest {

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @Test
    public void createStructureSearchIndexIndexesEveryStoredMolecule() {
        DataSource dataSource = create();
        ChemDBObjectFactory factory = new ChemDBObjectFactory(dataSource);
        MoleculeDataAccessLayer store = factory.getMoleculeDataAccessLayer();
        // stored past the manager, so not indexed yet
        String benzene = store.insertMolecule(molfile("c1ccccc1")).getID();
        String toluene = store.insertMolecule(molfile("Cc1ccccc1")).getID();
        String ethanol = store.insertMolecule(molfile("CCO")).getID();
        StructureSearchIndexManager index = factory.getStructureSearchIndexManager();
        // Before the rebuild the manager holds none of the three molecules, so a benzene search
        // gives the same result as ids() with no arguments.
        assertEquals(ids(), substructure(index, "c1ccccc1"));

        // The rebuild returns how many molecules it indexed, here one for each of the three stored
        // rows.
        assertEquals(3, index.createStructureSearchIndex());

        // straight after the call: the index table must be written by then
        assertEquals(ids(ethanol), exact(index, "OCC"));
        // Ethanol has no aromatic ring, so only benzene and toluene contain the benzene
        // substructure.
        assertEquals(ids(benzene, toluene), substructure(index, "c1ccccc1"));
        // A SMARTS query for a single aromatic carbon, run through the same index, must find the
        // same two molecules.
        assertEquals(ids(benzene, toluene), sorted(new SMARTSQuery("c", index).search()));
        // a new factory reads the index back from the database
        assertEquals(ids(benzene, toluene), substructure(new ChemDBObjectFactory(dataSource).getStructureSearchIndexManager(), "c1ccccc1"));
    }

    @Test
    public void aFailedRebuildThrowsAndLeavesNoThreadRunning() throws Exception {
        DataSource dataSource = create();
        StructureSearchIndexManager index = new ChemDBObjectFactory(dataSource).getStructureSearchIndexManager();
        // Dropping the table after the manager exists makes the rebuild fail when it reads
        // molecules.
        execute(dataSource, "DROP TABLE molecule");
        // A snapshot of the live threads, so that any thread started during the rebuild can be
        // picked out afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();

        try {
            index.createStructureSearchIndex();
            fail("rebuild without a molecule table succeeded");
        } catch (ChemDBException expected) {
        }
        // Each thread that appeared during the call gets up to ten seconds to end, and a thread
        // still alive after that fails the test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(10000);
                assertFalse(thread.getName() + " still running", thread.isAlive());
            }
        }
    }

    @Test
    public void moleculeCacheStaysInStepWithAddUpdateAndDelete() throws Exception {
        DataSource dataSource = create();
        // These properties turn on the molecule cache, which lets the searches below still work
        // after the index table is emptied.
        ChemDBObjectFactory factory = factory(dataSource, "useMoleculeCache=true\n");
        MoleculeManager manager = factory.getMoleculeManager();
        StructureSearchIndexManager index = factory.getStructureSearchIndexManager();
        String benzene = manager.addMolecule(molfile("c1ccccc1")).getID();
        String ethanol = manager.addMolecule(molfile("CCO")).getID();
        String phenol = manager.addMolecule(molfile("Oc1ccccc1")).getID();

        // The update keeps ethanol's id but gives it toluene's structure, so that id now counts as
        // a ring hit.
        manager.updateMolecule(ethanol, molfile("Cc1ccccc1"));
        manager.deleteMolecule(benzene);
        // searches must now be served from memory alone
        execute(dataSource, "DELETE FROM StructureSearchIndex");

        assertEquals(ids(ethanol, phenol), substructure(index, "c1ccccc1"));
        assertEquals(ids(ethanol, phenol), sorted(new SMARTSQuery("c1ccccc1", index).search()));
        // With screening skipped, each cached molecule is matched for an oxygen atom, and only
        // phenol has one once ethanol has become toluene.
        assertEquals(ids(phenol), sorted(new NoScreeningSubStructureQuery(smiles("O"), index).search()));
        // the deleted id is no longer in the cache and is passed over
        LinkedBlockingQueue<String> hits = new LinkedBlockingQueue<String>();
        // searchIn matches only the listed ids and puts each hit on the queue, which is then
        // sorted for the comparison.
        new NoScreeningSubStructureQuery(smiles("O"), index).searchIn(Arrays.asList(benzene, phenol), hits);
        assertEquals(ids(phenol), sorted(hits));
    }
}
