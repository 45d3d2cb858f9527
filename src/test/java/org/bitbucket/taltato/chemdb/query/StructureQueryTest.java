/*
 * Tests every structure query type against six molecules stored afresh for each test. These are
 * exact search in any atom order, substructure search with and without fingerprint screening,
 * SMARTS search, limits on hit count, searches restricted to given ids, and results delivered
 * through a queue. Two tests cover failures: a dropped index table and unparsable SMARTS must
 * surface as ChemDBException.
 */
package org.bitbucket.taltato.chemdb.query;

import static org.bitbucket.taltato.chemdb.TestDatabase.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sql.DataSource;

import org.bitbucket.taltato.chemdb.ChemDBException;
import org.bitbucket.taltato.chemdb.ChemDBObjectFactory;
import org.bitbucket.taltato.chemdb.molecule.MoleculeManager;
import org.bitbucket.taltato.chemdb.searchindex.Fingerprint;
import org.bitbucket.taltato.chemdb.searchindex.StructureSearchIndexManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class StructureQueryTest {

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * JUnit builds a new instance for each test, so these initialisers give every test a new
     * database and newly stored molecules.
     */
    private final DataSource dataSource = create();
    private final ChemDBObjectFactory factory = new ChemDBObjectFactory(dataSource);
    private final MoleculeManager manager = factory.getMoleculeManager();
    private final StructureSearchIndexManager index = factory.getStructureSearchIndexManager();
    private final String benzene = add("c1ccccc1");
    private final String toluene = add("Cc1ccccc1");
    private final String phenol = add("Oc1ccccc1");
    private final String ethanol = add("CCO");
    /**
     * This positively charged nitrogen with four methyl groups is the only stored molecule that
     * [N+] can match.
     */
    private final String ammonium = add("C[N+](C)(C)C");
    /**
     * A single-atom ion with no bonds tests searches over a molecule whose bonds string is empty.
     */
    private final String sodium = add("[Na+]");

    private String add(String smiles) {
        return manager.addMolecule(molfile(smiles)).getID();
    }

    @Test
    public void fullStructureQueryFindsTheSameMoleculeInAnyAtomOrderOnly() {
        String xylene = add("Cc1ccccc1C");
        String secondEthanol = add("OCC");

        // Both ethanols match despite different SMILES atom order, and no molecule matches CCN.
        assertEquals(ids(ethanol, secondEthanol), exact(index, "OCC"));
        assertEquals(ids(), exact(index, "CCN"));
        // the other Kekule form of the same ring
        assertEquals(ids(xylene), exact(index, "C1=CC=C(C)C(C)=C1"));
        // Two ethanols would match, but a maximum of one hit stops the search after one.
        assertEquals(1, new FullStructureQuery(smiles("CCO"), 1, index).search().size());
    }

    @Test
    public void subStructureQuerySearchesAllOrGivenIdsUpToMaxHits() {
        SubStructureQuery query = new SubStructureQuery(smiles("c1ccccc1"), index);
        // Hits are null until a search has run, and afterwards they hold the same ids that
        // search() returned.
        assertNull(query.getSearchHits());
        assertEquals(ids(benzene, toluene, phenol), sorted(query.search()));
        assertEquals(ids(benzene, toluene, phenol), sorted(query.getSearchHits()));

        LinkedBlockingQueue<String> hits = new LinkedBlockingQueue<String>();
        query.search(hits);
        assertEquals(ids(benzene, toluene, phenol), sorted(hits));

        hits.clear();
        // Only the given ids are searched; ethanol is among them but has no ring, so it is not a
        // hit.
        query.searchIn(Arrays.asList(toluene, ethanol, phenol), hits);
        assertEquals(ids(toluene, phenol), sorted(hits));

        SubStructureQuery limited = new SubStructureQuery(smiles("c1ccccc1"), 1, index);
        assertEquals(1, limited.search().size());
        assertEquals(1, limited.getSearchHits().size());
    }

    @Test
    public void simpleSubstructureQueryFindsTheHitSet() {
        // CO matches ethanol's carbon-oxygen bond and phenol's ring carbon to oxygen bond.
        assertEquals(ids(ethanol, phenol), sorted(new SimpleSubstructureQuery(smiles("CO"), index).search()));
        LinkedBlockingQueue<String> hits = new LinkedBlockingQueue<String>();
        new SimpleSubstructureQuery(smiles("c1ccccc1"), index).searchIn(Arrays.asList(benzene, ethanol), hits);
        assertEquals(ids(benzene), sorted(hits));
    }

    @Test
    public void noScreeningSubStructureQueryFindsTheHitSet() {
        // CC matches toluene's methyl-to-ring bond and ethanol, but not benzene's aromatic ring
        // bonds or ammonium, whose carbons bond only to nitrogen.
        assertEquals(ids(toluene, ethanol), sorted(new NoScreeningSubStructureQuery(smiles("CC"), index).search()));
        assertEquals(1, new NoScreeningSubStructureQuery(smiles("CC"), 1, index).search().size());
        // an id with no index row is passed over
        LinkedBlockingQueue<String> hits = new LinkedBlockingQueue<String>();
        // The id "999" is not in the index, and the other ids are still searched.
        new NoScreeningSubStructureQuery(smiles("CC"), index).searchIn(Arrays.asList(toluene, "999", ethanol), hits);
        assertEquals(ids(toluene, ethanol), sorted(hits));
    }

    @Test
    public void screeningDropsMoleculesWhoseFingerprintLacksAQueryBit() {
        // Toluene's stored fingerprint is replaced with one that has no bits set, so it fails any
        // screen that requires a query bit.
        index.getFingerprints().put(toluene, new Fingerprint(toluene, new long[] {0L}));

        assertEquals(ids(benzene, phenol), substructure(index, "c1ccccc1"));
        assertEquals(ids(benzene, phenol), sorted(new SimpleSubstructureQuery(smiles("c1ccccc1"), index).search()));
        // Only the unscreened query still finds toluene, which shows the other two rely on
        // fingerprints to discard candidates.
        assertEquals(ids(benzene, toluene, phenol), sorted(new NoScreeningSubStructureQuery(smiles("c1ccccc1"), index).search()));
    }

    @Test
    public void smartsQueryMatchesChargesHydrogensAromaticityAndSingleAtoms() {
        assertEquals(ids(ammonium), sorted(new SMARTSQuery("[N+]", index).search()));
        assertEquals(ids(sodium), sorted(new SMARTSQuery("[Na+]", index).search()));
        // [CH3] needs a carbon with three hydrogens: toluene's and ethanol's methyl groups and
        // ammonium's four methyls. Benzene's ring carbons each have one.
        assertEquals(ids(toluene, ethanol, ammonium), sorted(new SMARTSQuery("[CH3]", index).search()));
        assertEquals(ids(benzene, toluene, phenol), sorted(new SMARTSQuery("c1ccccc1", index).search()));
        LinkedBlockingQueue<String> hits = new LinkedBlockingQueue<String>();
        // [OX2H] needs an oxygen with two connections, one of them hydrogen, which phenol's
        // hydroxyl has and benzene lacks.
        new SMARTSQuery("[OX2H]", index).searchIn(Arrays.asList(phenol, benzene), hits);
        assertEquals(ids(phenol), sorted(hits));
        // Substructure search also works for a single charged atom, not only for SMARTS.
        assertEquals(ids(sodium), substructure(index, "[Na+]"));
    }

    @Test
    public void aFailedFetchEndsEveryThreadedQueryWithChemDBException() {
        // Without the index table, every fetch of index rows fails.
        execute(dataSource, "DROP TABLE StructureSearchIndex");

        // Each of these queries fetches index rows. A failed fetch must end search() with an
        // exception and not leave it waiting for results.
        ExtendedChemicalStructureQuery[] queries = {new SubStructureQuery(smiles("c1ccccc1"), index),
                new NoScreeningSubStructureQuery(smiles("c1ccccc1"), index), new SMARTSQuery("c1ccccc1", index)};
        for (ExtendedChemicalStructureQuery query : queries) {
            try {
                query.search();
                fail(query.getClass().getSimpleName() + " ended without the fetch");
            } catch (ChemDBException expected) {
            }
            // A failed search leaves the hits unset instead of keeping a partial list.
            assertNull(query.getSearchHits());
        }
    }

    @Test(expected = ChemDBException.class)
    public void unparsableSmartsGivesChemDBException() {
        // The unclosed bracket makes the pattern unparsable; the test expects a ChemDBException
        // rather than a parser-specific exception.
        new SMARTSQuery("[C", index).search();
    }
}
