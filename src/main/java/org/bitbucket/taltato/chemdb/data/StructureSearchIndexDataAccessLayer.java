package org.bitbucket.taltato.chemdb.data;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;

import org.bitbucket.taltato.chemdb.searchindex.Fingerprint;
import org.bitbucket.taltato.chemdb.searchindex.StructureSearchIndexEntry;
import org.openscience.cdk.interfaces.IMolecule;

/**
 * Defines methods needed to create, update and delete StructureSearchIndexEntries in SearchIndex database.
 * Also provides a method to return all molecules in search index. It gets the fetched Molecules as parameter
 * and will add all Molecules into that queue. All operations must be
 * ATOMIC. They must either fail or succeed. If an insert, update, delete fails no additional database
 * call must be required, etc.
 *
 */
public interface StructureSearchIndexDataAccessLayer {
    /**
     * Maps each molecule id, as a decimal string, to its stored fingerprint; every entry in the
     * index appears once.
     */
    public ConcurrentMap<String, Fingerprint> getFingerprints();

    /**
     * Get the atom and bond strings of all index entries<br />
     * Returned data structure:<br />
     * <code>
     * Map
     *      -> "atoms" -> Map<Molecule ID, Atom string>
     *      -> "bonds" -> Map<Molecule ID, Bond string>
     * </code>
     */
    public Map<String, Map<String, String>> getMoleculeStrings();

    /**
     * Both methods hand molecules to the given queue and block while it is full; interruption
     * stops filling it early.
     */
    public void getAllMoleculesForSearch(BlockingQueue<IMolecule> fetchedMols);
    public void getMoleculesForSearch(BlockingQueue<IMolecule> fetchedMols, Collection<String> molIds);
    /**
     * Molecule ids whose structure key equals the given key, at most maxHits of them.
     */
    public List<String> getExactMatches(String structureKey, int maxHits);
    /**
     * Returns null when the id has no index entry.
     */
    public String getStructureKey(String molId);
	/**
	 * Insert StructureSearchIndexEntries. If instead of insert you want update use the
	 * update method. Insert is a normal SQL insert and should
	 * fail if an key already exists instead of overwriting.
	 */
	public void saveIndexEntries(Collection<StructureSearchIndexEntry> indexEntries);
	/**
	 * Consumes the queue until the calling thread is interrupted, then stores what was taken and
	 * returns how many entries were saved.
	 */
	public int saveIndexEntries(BlockingQueue<StructureSearchIndexEntry> queue);
	public void saveIndexEntry(Fingerprint fingerprint, String atoms, String bonds, String structureKey);
	public void updateIndexEntry(Fingerprint fingerprint, String atoms, String bonds, String structureKey);
	public void deleteIndexEntry(String molId);
    /**
     * Removes every entry from the index.
     */
    public void truncateIndexTable();
	
    /**
     * The argument is typed Object so implementations choose the data source type they accept.
     */
    public StructureSearchIndexDataAccessLayer createSearchIndexDataAccessLayer(Object dataSource);
}
