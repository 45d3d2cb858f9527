package org.bitbucket.taltato.chemdb.searchindex;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.bitbucket.taltato.chemdb.data.MoleculeDataAccessLayer;
import org.bitbucket.taltato.chemdb.data.StructureSearchIndexDataAccessLayer;
import org.openscience.cdk.fingerprint.IFingerprinter;
import org.openscience.cdk.interfaces.IMolecule;

public interface StructureSearchIndexManager {

    /**
     * This returns the fingerprint count after rebuilding; 0 means the rebuild was interrupted or
     * nothing was indexed.
     */
    int createStructureSearchIndex();

    /**
     * The map is keyed by molecule id and is the live map, not a copy, so changes made through the
     * manager show up in it.
     */
    Map<String, Fingerprint> getFingerprints();

    /**
     * This fills fetchedMols, blocking while it is full, and returns when all molecules are queued
     * or when interrupted.
     */
    void getAllMoleculesForSearch(BlockingQueue<IMolecule> fetchedMols);

    /**
     * The ids are queued in listOfIds order when the cache is used.
     */
    void getMoleculesForSearch(BlockingQueue<IMolecule> fetchedMols, Collection<String> listOfIds);

    /**
     * Updates fingerprint entry in DB for this molecule.
     * Molecules with 0 atoms, i.e. CDXML are handled and if an entry exists already in index it gets removed.
     *
     * @param molID id of the molecule
     */
    void updateIndex(String molID, IMolecule molecule);

    /**
     * Inserts fingerprint entry in DB for this molecule.
     * Will NOT remove molecule from index if it has 0 atoms.
     *
     * @param molID id of the molecule
     */
    void addToIndex(String molID, IMolecule molecule);

    /**
     * Inserts fingerprint entries in DB for these molecules.
     * Will NOT remove molecules from index if they have 0 atoms. These molecules will not be
     * added to Index though.
     *
     * @param mols Collection of molecules that shall be added to search Index
     */
    void addToIndex(Collection<IMolecule> mols);

    /**
     * Deletes entry for this molecule from index and fingerprint Map.
     *
     * @param molId id of the molecule
     */
    void deleteFromIndex(String molId);

    IFingerprinter getFingerprinter();

    String generateStructureKey(IMolecule mol);

    StructureSearchIndexDataAccessLayer getSearchIndexDataAccessLayer();

    MoleculeDataAccessLayer getMoleculeDataAccessLayer();

    void setMoleculeDataAccessLayer(MoleculeDataAccessLayer dataAccessLayer);

    /**
     * Normally this just returns a new instance of its specific implementation.
     */
    StructureSearchIndexManager createStructureSearchIndexManager(StructureSearchIndexDataAccessLayer searchIndexDataAccessLayer, MoleculeDataAccessLayer moleculeDataAccessLayer, IFingerprinter fingerprinter, boolean useMoleculeCache);
}
