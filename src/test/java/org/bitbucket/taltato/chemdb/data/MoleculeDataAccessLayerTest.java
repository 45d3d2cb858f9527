/*
 * Tests the bulk read methods of the molecule data access layer against a fresh database that has
 * an extra name column. Molecules are stored through the molecule manager, then read back as a
 * count, as raw molfile text, as molecules by id and through a queue. Each check includes an id,
 * "999", that has no row.
 */
package org.bitbucket.taltato.chemdb.data;

import static org.bitbucket.taltato.chemdb.TestDatabase.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.bitbucket.taltato.chemdb.ChemDBObjectFactory;
import org.bitbucket.taltato.chemdb.molecule.RawDataMolecule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.openscience.cdk.interfaces.IMolecule;

public class MoleculeDataAccessLayerTest {

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @Test
    public void bulkReadsReturnWhatIsStored() {
        // The added name column gives the name property somewhere to be stored, so it can be read
        // back as a molecule property.
        ChemDBObjectFactory factory = new ChemDBObjectFactory(create("ALTER TABLE molecule ADD COLUMN name VARCHAR"));
        MoleculeDataAccessLayer store = factory.getMoleculeDataAccessLayer();
        String ethanolMolfile = molfile("CCO");
        String ethanol = factory.getMoleculeManager().addMolecule(ethanolMolfile, map("name", "ethanol")).getID();
        String benzene = factory.getMoleculeManager().addMolecule(molfile("c1ccccc1")).getID();
        String methane = factory.getMoleculeManager().addMolecule(molfile("C")).getID();

        assertEquals(3, store.getNrOfMoleculesStored());

        // The raw read returns only existing rows: the unknown id is dropped rather than kept as
        // an empty entry, so the list has one element.
        List<RawDataMolecule> raw = store.getRawStructureData(Arrays.asList("999", ethanol));
        assertEquals(1, raw.size());
        assertEquals(ethanol, raw.get(0).getMolId());
        assertEquals(ethanolMolfile, raw.get(0).getRawData());

        // Unlike the raw read, getMolecules keeps one slot per requested id in request order and
        // puts null where no row exists.
        List<IMolecule> molecules = store.getMolecules(Arrays.asList(benzene, "999", ethanol));
        assertEquals(6, molecules.get(0).getAtomCount());
        assertNull(molecules.get(1));
        // The property is supplied under the lowercase key "name" but read back under "NAME".
        assertEquals("ethanol", molecules.get(2).getProperty("NAME"));

        LinkedBlockingQueue<IMolecule> queue = new LinkedBlockingQueue<IMolecule>();
        // The return value is the number of molecules put on the queue, which here matches every
        // stored row.
        assertEquals(3, store.getAllMolecules(queue));
        List<String> fetched = new ArrayList<String>();
        for (IMolecule mol : queue) {
            fetched.add(mol.getID());
        }
        assertEquals(ids(ethanol, benzene, methane), sorted(fetched));

        // an id with no row is passed over; one fetcher, so it would otherwise end the fetch
        ((DefaultMoleculeDataAccessLayer) store).setNrOfFetcherThreads(1);
        queue.clear();
        // With the missing id passed over, only the two existing molecules are queued and counted.
        assertEquals(2, store.getMolecules(queue, Arrays.asList(benzene, "999", ethanol)));
        assertEquals(2, queue.size());
    }
}
