package org.bitbucket.taltato.chemdb.searchindex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bitbucket.taltato.chemdb.ChemDBException;
import org.bitbucket.taltato.chemdb.data.MoleculeDataAccessLayer;
import org.bitbucket.taltato.chemdb.data.StructureSearchIndexDataAccessLayer;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.IFingerprinter;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IMolecule;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.slf4j.profiler.Profiler;

/**
 * Please note that the BlockingQueue are generic only supporting IMolecule. This basically means it only works
 * with the CDK.
 *
 */
public class DefaultStructureSearchIndexManager implements StructureSearchIndexManager {

    private XLogger logger;
    /**
     * Map of fingerprints with molId as keys
     */
    private Map<String, Fingerprint> fingerprints;
    /**
     * Map of atoms represented as String, molId as key
     */
    private Map<String, String> atoms;
    /**
     * Map of bonds represented as String, molId as key
     */
    private Map<String, String> bonds;
    private boolean useMoleculeCache;
    private IFingerprinter fingerprinter;
    private MoleculeDataAccessLayer moleculeDataAccessLayer;
    private StructureSearchIndexDataAccessLayer searchIndexDataAccessLayer;
    private int readingQueueSize;
    private int savingQueueSize;
    private SmilesGenerator generator;

    /**
     * The no-argument constructor leaves every field null, including the fingerprint map and the
     * logger, so almost every method fails until the fields are set some other way.
     */
    public DefaultStructureSearchIndexManager() {
    }

    public DefaultStructureSearchIndexManager(StructureSearchIndexDataAccessLayer searchIndexDataAccessLayer,
                                              MoleculeDataAccessLayer dataAccessLayer, IFingerprinter fingerprinter) {
        this(searchIndexDataAccessLayer, dataAccessLayer, fingerprinter, false);
    }

    public DefaultStructureSearchIndexManager(StructureSearchIndexDataAccessLayer searchIndexDataAccessLayer,
                                              MoleculeDataAccessLayer dataAccessLayer, IFingerprinter fingerprinter,
                                              boolean useMoleculeCache) {
        this.fingerprinter = fingerprinter;
        this.searchIndexDataAccessLayer = searchIndexDataAccessLayer;
        this.moleculeDataAccessLayer = dataAccessLayer;
        logger = XLoggerFactory.getXLogger(this.getClass());
        readingQueueSize = 10;
        savingQueueSize = 10;
        generator = new SmilesGenerator(SmiFlavor.Unique);
        this.useMoleculeCache = useMoleculeCache;
        // This runs last because it reads useMoleculeCache and the search index data access layer,
        // which must both be set before it.
        loadIndexFromDatabase();
    }

    @Override
    public StructureSearchIndexManager createStructureSearchIndexManager(StructureSearchIndexDataAccessLayer searchIndexDataAccessLayer,
                                                                         MoleculeDataAccessLayer moleculeDataAccessLayer, IFingerprinter fingerprinter, boolean useMoleculeCache) {
        return new DefaultStructureSearchIndexManager(searchIndexDataAccessLayer, moleculeDataAccessLayer, fingerprinter,
                useMoleculeCache);
    }

    /**
     * When the cache is off, atoms and bonds stay null; every later use of them is therefore
     * guarded by useMoleculeCache.
     */
    private void loadIndexFromDatabase() {
        getLogger().entry();
        Profiler profiler = new Profiler("Read Fingerprints from DB");
        profiler.setLogger(logger);
        profiler.start("Read Fingerprints");
        fingerprints = getSearchIndexDataAccessLayer().getFingerprints();
        profiler.start("Read Molecule Strings");
        // don't load the Strings if we don't use cache. Waste of memory.
        if (useMoleculeCache) {
            // The maps for the keys "atoms" and "bonds" are stored as they are, so a map without
            // one of those keys leaves that cache null and later cache writes fail.
            Map<String, Map<String, String>> mols = getSearchIndexDataAccessLayer().getMoleculeStrings();
            atoms = mols.get("atoms");
            bonds = mols.get("bonds");
        }
        profiler.stop().log();
        getLogger().exit();
    }

    /**
     * This method has two discreet parts:
     * <BR>    1. Delete current Index entries and clear the caches.
     * <BR>    2. Read each molecule that exists in the database, create new fingerprint and molecule strings,
     * add them to the caches and store them in DB.
     *
     * @return number of fingerprints in index after recreation. 0 means failure.
     */
    @Override
    public synchronized int createStructureSearchIndex() {
        logger.entry();
        Profiler profiler = new Profiler("Create Fingerprints");
        profiler.setLogger(logger);
        profiler.start("Initialize");

        // The table is truncated before the in-memory caches are cleared, so the caches never hold
        // entries that are no longer in the database.
        getSearchIndexDataAccessLayer().truncateIndexTable();
        //clear old ones (will be added back)
        clearSearchCache();

        int nrOfLogicalCores = Runtime.getRuntime().availableProcessors();
        // create one thread for
        // -fetching molecules,
        // -create fingerprints and molecule strings for each logical core and
        // -persisting fingerprints and molecule strings
        int nThreads = nrOfLogicalCores + 2;
        ExecutorService executor = Executors.newFixedThreadPool(nThreads);
        //we need to limit the length of the queues to avoid to much memory consumption
        BlockingQueue<IMolecule> readingQueue = new LinkedBlockingQueue<IMolecule>(readingQueueSize);
        BlockingQueue<StructureSearchIndexEntry> savingQueue = new LinkedBlockingQueue<StructureSearchIndexEntry>(savingQueueSize);
        MoleculeReader moleculeReader = new MoleculeReader(readingQueue);
        SearchIndexInserter fingerprintWriter = new SearchIndexInserter(savingQueue);
        Future<Integer> moleculesRead = executor.submit(moleculeReader);
        logger.debug("submited reading callable");
        // The reader and saver are submitted before invokeAll, because invokeAll blocks until the
        // creators end and the creators only end after the reader is done.
        Future<Integer> indexEntriesSaved = executor.submit(fingerprintWriter);
        logger.debug("submited saving callable");
        logger.debug("readingQueue Size: {}", Integer.toString(readingQueue.size()));
        logger.debug("Reading thread active: {}", !moleculesRead.isDone());
        List<Future<Object>> indexCreatorResults = null;
        ArrayList<SearchIndexCreator> searchIndexCreators = new ArrayList<SearchIndexCreator>();
        for (int i = 0; i < nrOfLogicalCores; i++) {
            SearchIndexCreator searchIndexCreator = new SearchIndexCreator(readingQueue, savingQueue, moleculesRead);
            searchIndexCreators.add(searchIndexCreator);
        }
        profiler.start("Create and Save Search Index");
        try {
            // The creator tasks run over readingQueue until it is empty and the reader has
            // finished.
            indexCreatorResults = executor.invokeAll(searchIndexCreators);
            for (Future<Object> creatorResult : indexCreatorResults) {
                // get() rethrows a creator failure as an ExecutionException, which ends the whole
                // run with a ChemDBException.
                creatorResult.get();
            }
            //the lines above block until all creator tasks are completed.
            //once reading is done and the saving queue is drained, the saving thread can be stopped.
            moleculesRead.get();
            // An empty queue does not prove the last entry was written, because the saver may have
            // taken it and still be saving it when it is cancelled; the saver commits after the
            // cancel, so the pool is awaited below. wait is legal here only because the method is
            // synchronized.
            while (savingQueue.size() > 0) {
                wait(50);
            }
            // The saver is stopped by interrupt, not by a marker in the queue, so saveIndexEntries
            // must handle the interrupt.
            indexEntriesSaved.cancel(true);
            executor.shutdownNow();
            executor.awaitTermination(1, TimeUnit.HOURS);
            profiler.stop().log();
            logger.debug("Fingerprints Map Size: {}", Integer.toString(fingerprints.size()));
            getLogger().exit(getFingerprints().size());
            return getFingerprints().size();
        } catch (ExecutionException ex) {
            // Interrupts the saver, which commits what it holds, and ends the pool's threads.
            executor.shutdownNow();
            throw new ChemDBException(ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            moleculesRead.cancel(true);
            indexEntriesSaved.cancel(true);
            executor.shutdown();
            // The interrupted case truncates the table again, so the index is left empty rather
            // than partly built, and returns 0.
            getSearchIndexDataAccessLayer().truncateIndexTable();
            clearSearchCache();
            getLogger().exit(0);
            return 0;
        }
    }

    /**
     * Clears caches. This does not touch the database! Call this if you will truncate the data table.
     */
    private void clearSearchCache() {
        if (atoms != null) {
            atoms.clear();
        }
        if (bonds != null) {
            bonds.clear();
        }
        if (fingerprints != null) {
            fingerprints.clear();
        }
    }

    /**
     * This is a raw Callable; its result reaches createStructureSearchIndex as Future<Integer>.
     * The fill of the reading queue happens inside getAllMolecules.
     */
    class MoleculeReader implements Callable {
        BlockingQueue<IMolecule> queue;

        public MoleculeReader(BlockingQueue<IMolecule> queue) {
            this.queue = queue;
        }

        @Override
        public Integer call() {
            return getMoleculeDataAccessLayer().getAllMolecules(queue);
        }
    }

    /**
     * This drains the saving queue into the database until the task is cancelled.
     */
    class SearchIndexInserter implements Callable {
        BlockingQueue<StructureSearchIndexEntry> queue;

        public SearchIndexInserter(BlockingQueue<StructureSearchIndexEntry> queue) {
            this.queue = queue;
        }

        @Override
        public Integer call() {
            return getSearchIndexDataAccessLayer().saveIndexEntries(queue);
        }
    }

    class SearchIndexCreator implements Callable<Object> {
        BlockingQueue<IMolecule> readingQueue;
        BlockingQueue<StructureSearchIndexEntry> savingQueue;
        Future<Integer> moleculesRead;

        public SearchIndexCreator(BlockingQueue<IMolecule> readingQueue, BlockingQueue<StructureSearchIndexEntry> savingQueue,
                                  Future<Integer> moleculesRead) {
            this.readingQueue = readingQueue;
            this.savingQueue = savingQueue;
            this.moleculesRead = moleculesRead;
        }

        @Override
        public Object call() {
            getLogger().entry();
            // keep going while the reader is still running or there are molecules in the queue;
            // the reader is asked first, so once it is done the queue holds all that is left
            while (!moleculesRead.isDone() || !readingQueue.isEmpty()) {
                try {
                    // returns null if wait time exceeded. Can be used to check for shutdown.
                    IMolecule mol = readingQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (mol != null) {
                        String molId = mol.getID();
                        Fingerprint fingerprint = new Fingerprint(molId, getFingerprinter().getFingerprint(mol));
                        // Several creators write here at once, so the fingerprint map from the
                        // data access layer must allow concurrent puts.
                        getFingerprints().put(molId, fingerprint);
                        IAtom[] atoms = StructureSearchMoleculeBuilder.getAtomArray(mol);
                        String atomString = StructureSearchMoleculeBuilder.atomsAsString(atoms);
                        String bondString = StructureSearchMoleculeBuilder.bondsAsString(atoms, mol);
                        if (useMoleculeCache) {
                            addToOrUpdateMoleculeCache(molId, atomString, bondString);
                        }
                        String structureKey = generateStructureKey(mol);
                        StructureSearchIndexEntry entry = new StructureSearchIndexEntry(fingerprint, atomString, bondString,
                                structureKey);
                        savingQueue.put(entry);
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    getLogger().exit();
                    return null;
                } catch (CDKException cdkEx) {
                    // if CDK fails to generate a Fingerprint, log and move on.
                    getLogger().catching(cdkEx);
                }
            }
            getLogger().exit();
            return null;
        }
    }

    @Override
    public void getAllMoleculesForSearch(BlockingQueue<IMolecule> fetchedMols) {
        getLogger().entry(fetchedMols);
        try {
            if (useMoleculeCache) {
                // This needs the cache enabled; a molecule id missing from bonds passes a null
                // bond string to getBasicAtomContainer.
                for (String molId : atoms.keySet()) {
                    String atomString = atoms.get(molId);
                    String bondString = bonds.get(molId);
                    IMolecule mol = StructureSearchMoleculeBuilder.
                            getBasicAtomContainer(atomString, bondString);
                    mol.setID(molId);
                    fetchedMols.put(mol);
                }
            } else {
                searchIndexDataAccessLayer.getAllMoleculesForSearch(fetchedMols);
            }
            getLogger().exit();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            getLogger().exit();
        }
    }

    @Override
    public void getMoleculesForSearch(BlockingQueue<IMolecule> fetchedMols, Collection<String> listOfIds) {
        getLogger().entry(fetchedMols, listOfIds);
        try {
            if (useMoleculeCache) {
                // An id that is not in the cache is passed over, as one with no index row is.
                for (String molId : listOfIds) {
                    String atomString = atoms.get(molId);
                    String bondString = bonds.get(molId);
                    if (atomString == null) {
                        continue;
                    }
                    IMolecule mol = StructureSearchMoleculeBuilder.
                            getBasicAtomContainer(atomString, bondString);
                    mol.setID(molId);
                    fetchedMols.put(mol);
                }
            } else {
                searchIndexDataAccessLayer.getMoleculesForSearch(fetchedMols, listOfIds);
            }
            getLogger().exit();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            getLogger().exit();
        }
    }

    @Override
    public void updateIndex(String molID, IMolecule molecule) {
        getLogger().entry(molID, molecule);
        try {
            // A molecule with no atoms is taken out of the index instead of updated.
            if (molecule.getAtomCount() > 0) {
                Fingerprint fingerprint = new Fingerprint(molID, getFingerprinter().getFingerprint(molecule));
                // update fingerprint map
                fingerprints.put(molID, fingerprint);
                IAtom[] atomsArray = StructureSearchMoleculeBuilder.getAtomArray(molecule);
                String atomString = StructureSearchMoleculeBuilder.atomsAsString(atomsArray);
                String bondString = StructureSearchMoleculeBuilder.bondsAsString(atomsArray, molecule);
                String structureKey = generateStructureKey(molecule);
                getSearchIndexDataAccessLayer().updateIndexEntry(fingerprint, atomString, bondString, structureKey);
                if (useMoleculeCache) {
                    addToOrUpdateMoleculeCache(molID, atomString, bondString);
                }
            } else {
                // molecule has no atoms, so we assume it's a reaction or structure less molecule, i.e. cdxml
                // remove from search, if it is in index/cache
                deleteFromIndex(molID);
            }
        } catch (CDKException cdkEx) {
            throw new ChemDBException(cdkEx);
        }
        getLogger().exit();
    }

    @Override
    public void addToIndex(String molID, IMolecule molecule) {
        getLogger().entry(molID, molecule);
        try {
            // A molecule with no atoms is skipped silently, and any existing entry for it is kept.
            if (molecule.getAtomCount() > 0) {
                Fingerprint fingerprint = new Fingerprint(molID, getFingerprinter().getFingerprint(molecule));
                // update fingerprint map
                fingerprints.put(molID, fingerprint);
                IAtom[] atomsArray = StructureSearchMoleculeBuilder.getAtomArray(molecule);
                String atomString = StructureSearchMoleculeBuilder.atomsAsString(atomsArray);
                String bondString = StructureSearchMoleculeBuilder.bondsAsString(atomsArray, molecule);
                String structureKey = generateStructureKey(molecule);
                getSearchIndexDataAccessLayer().saveIndexEntry(fingerprint, atomString, bondString, structureKey);
                if (useMoleculeCache) {
                    addToOrUpdateMoleculeCache(molID, atomString, bondString);
                }
            }
        } catch (CDKException cdkEx) {
            throw new ChemDBException(cdkEx);
        }
        getLogger().exit();
    }

    @Override
    public void addToIndex(Collection<IMolecule> mols) {
        getLogger().entry(mols);
        Collection<StructureSearchIndexEntry> indexEntries = new ArrayList<StructureSearchIndexEntry>();
        Map<String, String> atomsToAdd = new HashMap<String, String>();
        Map<String, String> bondsToAdd = new HashMap<String, String>();
        try {
            // The id comes from molecule.getID(), not a parameter, so molecules without an id get
            // a null key.
            for (IMolecule molecule : mols) {
                // Molecules without atoms, i.e. cdxml, cannot be search indexed.
                if (molecule.getAtomCount() > 0) {
                    String molId = molecule.getID();
                    Fingerprint fingerprint = new Fingerprint(molId, getFingerprinter().getFingerprint(molecule));
                    // update fingerprint map
                    fingerprints.put(molId, fingerprint);
                    IAtom[] atomsArray = StructureSearchMoleculeBuilder.getAtomArray(molecule);
                    String atomString = StructureSearchMoleculeBuilder.atomsAsString(atomsArray);
                    String bondString = StructureSearchMoleculeBuilder.bondsAsString(atomsArray, molecule);
                    String structureKey = generateStructureKey(molecule);
                    StructureSearchIndexEntry indexEntry = new StructureSearchIndexEntry(fingerprint, atomString,
                            bondString, structureKey);
                    indexEntries.add(indexEntry);
                    if (useMoleculeCache) {
                        atomsToAdd.put(molId, atomString);
                        bondsToAdd.put(molId, bondString);
                    }
                }
            }
            // Only access DB with data if some exists
            if (indexEntries.size() > 0) {
                getSearchIndexDataAccessLayer().saveIndexEntries(indexEntries);
                // only update the cache maps if entries were successfully saved to DB.
                if (useMoleculeCache) {
                    atoms.putAll(atomsToAdd);
                    bonds.putAll(bondsToAdd);
                }
            }
        } catch (CDKException cdkEx) {
            throw new ChemDBException(cdkEx);
        }
        getLogger().exit();
    }

    @Override
    public void deleteFromIndex(String molId) {
        getLogger().entry(molId);
        // A missing id is not an error here; deleteFromIndex also returns without logging exit.
        fingerprints.remove(molId);
        getSearchIndexDataAccessLayer().deleteIndexEntry(molId);
        if (useMoleculeCache) {
            removeFromMoleculeCache(molId);
        }
    }

    @Override
    public String generateStructureKey(IMolecule mol) {
        return generator.createSMILES(mol);
    }

    @Override
    public Map<String, Fingerprint> getFingerprints() {
        return fingerprints;
    }

    @Override
    public IFingerprinter getFingerprinter() {
        return fingerprinter;
    }

    public XLogger getLogger() {
        return logger;
    }

    @Override
    public StructureSearchIndexDataAccessLayer getSearchIndexDataAccessLayer() {
        return searchIndexDataAccessLayer;
    }

    public void setSearchIndexDataAccessLayerDataAccessLayer(StructureSearchIndexDataAccessLayer searchIndexDataAccessLayer) {
        this.searchIndexDataAccessLayer = searchIndexDataAccessLayer;
    }

    @Override
    public MoleculeDataAccessLayer getMoleculeDataAccessLayer() {
        return moleculeDataAccessLayer;
    }

    @Override
    public void setMoleculeDataAccessLayer(MoleculeDataAccessLayer dataAccessLayer) {
        this.moleculeDataAccessLayer = dataAccessLayer;
    }

    private void addToOrUpdateMoleculeCache(String molId, String atomString, String bondString) {
        atoms.put(molId, atomString);
        bonds.put(molId, bondString);
    }

    private void removeFromMoleculeCache(String molId) {
        atoms.remove(molId);
        bonds.remove(molId);
    }
}
