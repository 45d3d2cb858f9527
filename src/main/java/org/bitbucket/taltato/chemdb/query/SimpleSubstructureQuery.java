package org.bitbucket.taltato.chemdb.query;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bitbucket.taltato.chemdb.ChemDBException;
import org.bitbucket.taltato.chemdb.searchindex.Fingerprint;
import org.bitbucket.taltato.chemdb.searchindex.StructureSearchIndexManager;
import org.openscience.cdk.aromaticity.CDKHueckelAromaticityDetector;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IMolecule;
import org.openscience.cdk.isomorphism.UniversalIsomorphismTester;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.slf4j.profiler.Profiler;

/**
 * Single-threaded substructure search: fingerprint screening, then fetching of the screened
 * molecules, then subgraph matching in the calling thread.
 */
public class SimpleSubstructureQuery implements ExtendedChemicalStructureQuery {

	private final StructureSearchIndexManager manager;
	private final IAtomContainer queryStructure;
	private final int maxHits;
	private final List<String> queryResults;
	private volatile boolean isQueryFinished = false;
	
	private static final XLogger logger = XLoggerFactory.getXLogger("SimpleSubstructureQuery");

	/**
	 * Creates a new SimpleSubstructureQuery with a maximum number of result hits.
	 * 
	 * @param queryStructure the structure for which substructure will be searched
	 * @param maxHits the maximum number of search hits
	 * @param manager the manager defining the database to search
	 */
	public SimpleSubstructureQuery(
			IAtomContainer queryStructure, int maxHits,
			StructureSearchIndexManager manager) {
		this.queryStructure = queryStructure;
		this.manager = manager;
		// Not synchronized, because only the calling thread adds to it.
		queryResults = new ArrayList<>();//query is not reentrant. A previous query can also not been run concurrently due to blocking search methods.
		this.maxHits = maxHits;
	}

	/**
	 * Creates a new SimpleSubstructureQuery without a limit on the number of hits.
	 * 
	 * <p>After the default constructor has been called, maxHits = {@link Integer#MAX_VALUE}.</p>
	 * 
	 * @param queryStructure the structure for which substructure will be searched
	 * @param manager the manager defining the database to search
	 */
	public SimpleSubstructureQuery(
			IAtomContainer queryStructure,
			StructureSearchIndexManager manager) {
		this(queryStructure, Integer.MAX_VALUE, manager);
	}

	@Override
	public List<String> search() {
		logger.entry();
		
		queryResults.clear();
		// Unbounded, so hits.put cannot block here, since no reader drains it.
		LinkedBlockingQueue<String> hitsQueue = new LinkedBlockingQueue<>();
		searchIn(null, hitsQueue);
		logger.exit(queryResults);
		return queryResults;
	}
	
	@Override
	public void search(BlockingQueue<String> hits) {
		searchIn(null,hits);
	}
	
	@Override
	public void searchIn(Collection<String> molIds, BlockingQueue<String> hits) {
			logger.entry(molIds,queryStructure,hits,maxHits);

			Profiler profiler = new Profiler("Substructure Search");
			profiler.setLogger(logger);
			profiler.start("Setup");
			
			// Reset first so getSearchHits returns null while this run is in progress, even if an
			// earlier run had finished.
			isQueryFinished = false;
			queryResults.clear();
			
			try {
				// Atom typing and aromaticity must be set before fingerprinting, so that the query
				// bits line up with those stored for the database molecules.
				AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(queryStructure);
				CDKHueckelAromaticityDetector.detectAromaticity(queryStructure);
				BitSet queryFingerprint = manager.getFingerprinter().getFingerprint(queryStructure);
				
				// Get the fingerprints to perform screening in.
				// If molIds is given and not empty, only the fingerprints
				// of these molecules are screened.
				// Else search in the whole database.
				Collection<Fingerprint>fingerprintsToSearchIn;
				// An empty molIds searches the whole database here, unlike SubStructureQuery,
				// where it searches nothing.
				if(molIds != null && !molIds.isEmpty()) {
					fingerprintsToSearchIn = new ArrayList<>();
					for(String molId : molIds) {
						Fingerprint fp = manager.getFingerprints().get(molId);
						// Ids without a stored fingerprint are skipped silently.
						if(fp != null) {
							fingerprintsToSearchIn.add(fp);
						}
					}
				}
				else {
					fingerprintsToSearchIn = manager.getFingerprints().values();
				}
				
				profiler.start("Screening");
				List<String> filteredMolIds = getScreeningHits(queryFingerprint, fingerprintsToSearchIn);
				
				logger.debug("Fetching screening hits...");
				profiler.start("Fetching");
				LinkedBlockingQueue<IMolecule> fetchedMols = new LinkedBlockingQueue<>();
				// The queue is unbounded and filled in full before matching starts, so all
				// screening hits are held in memory at once.
				manager.getMoleculesForSearch(fetchedMols, filteredMolIds);
				
				profiler.start("Subgraph Search");
				subgraphSearch(queryStructure, fetchedMols,hits,maxHits);
				
				isQueryFinished = true;
				logger.exit();
			} catch(CDKException cdkEx) {
				// search terminated prematurely.
				throw new ChemDBException(cdkEx);
			} finally{
				profiler.stop().log();
			}
	}

	@Override
	public List<String> getSearchHits() {
		// If query in progress return null instead of results measured until
		// now cause this could be misleading.
		if (isQueryFinished) {
			return new ArrayList<>(queryResults);
		}
		return null;
	}
	
	@Override
	public IAtomContainer getQueryStructure() {
		return queryStructure;
	}

	/**
	 * Returns the ids of the molecules whose fingerprint contains all bits
	 * of the query fingerprint.
	 */
	private List<String> getScreeningHits(BitSet queryFingerprint,
			Collection<Fingerprint> fingerprintsToSearchIn) {
		int hitsFound = 0;
		List<String> screeningHits = new ArrayList<>();
		for (Fingerprint fp : fingerprintsToSearchIn) {
			// Cloned so that the and() does not overwrite the stored fingerprint.
			Fingerprint compared = (Fingerprint) fp.clone();
			compared.and(queryFingerprint);
			// A molecule passes when fp AND query still equals the query, meaning every query bit
			// is also set in fp. A query of bits {1,4} passes against {1,2,4} but fails against
			// {1,2}.
			if (compared.matches(queryFingerprint)) {
				screeningHits.add(fp.getMolId());
				hitsFound++;
			}
		}
		logger.debug("Fingerprint hits found: {}", hitsFound);
		return screeningHits;
	}

	/**
	 * Matches the fetched molecules against the query structure until
	 * all are checked or maxHits is reached.
	 */
	private void subgraphSearch(IAtomContainer queryStructure,
			LinkedBlockingQueue<IMolecule> fetchedMols, BlockingQueue<String> hits, int maxHits) {
		int totalHitsFound = 0;
		// size() stays accurate because the queue is filled completely before this loop and has no
		// other consumer, so take() never blocks here.
		while (fetchedMols.size() > 0 && totalHitsFound < maxHits) {
			try {
				IMolecule mol = fetchedMols.take();
				// Each call may raise CDKException for a single molecule; that molecule is logged
				// and skipped.
				if (new UniversalIsomorphismTester().isSubgraph(mol,queryStructure)) {
					totalHitsFound++;
					String molId = mol.getID();
					queryResults.add(molId);
					hits.put(molId);
				}
			} catch (CDKException ex) {
				// subgraph matcher failed cause of molecule. Log and continue.
				logger.catching(ex);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt(); // restore interrupted status
				return;
			}
		}
	}
}
