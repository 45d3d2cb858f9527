package org.bitbucket.taltato.chemdb.query;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bitbucket.taltato.chemdb.ChemDBException;
import org.bitbucket.taltato.chemdb.searchindex.Fingerprint;
import org.bitbucket.taltato.chemdb.searchindex.StructureSearchIndexManager;
import org.openscience.cdk.aromaticity.CDKHueckelAromaticityDetector;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IMolecule;
import org.openscience.cdk.isomorphism.UniversalIsomorphismTester;
import org.openscience.cdk.tools.CDKHydrogenAdder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.slf4j.profiler.Profiler;

/**
 * A query for finding all molecules inside of a database that contain a given substructure.
 * <p>
 * By default the query uses 2 threads for performing the subgraph matching, use
 * the variant of the constructor where you can set a specific number of threads if 
 * you know what you can.
 * </p><p>
 * Be careful when setting maxHits, the result might not be deterministic.
 * </p><p>
 * A query instance can be reused. While it is possible to reenter or rerun a run query, 
 * getSearchHits() will return null until the new run has finished.
 * </p><p>
 * SubStructureQuery uses a FingerprintScreener, which also fetches the molecules,
 * and several SubgraphSearchers running in parallel.
 * </p>
 */
public class SubStructureQuery implements ExtendedChemicalStructureQuery {

	private final StructureSearchIndexManager manager;
	private final IAtomContainer queryStructure;
	private final List<String> queryResults;
	private final int maxHits;
	private final int nrOfSubgraphMatcherThreads;
	/**
	 * Volatile; it is written by the searching thread and read by getSearchHits.
	 */
	private volatile boolean isQueryFinished = false;
	
	private static final int DEFAULT_NUMBER_OF_SUBGRAPH_MATCHER_THREADS = 2;
	private static final int READINGQUEUE_SIZE = 100;
	private static final XLogger logger = XLoggerFactory.getXLogger("SubstructureQuery");

	/**
	 * Creates a new SubStructureQuery using the given number of threads for
	 * performing the subgraph matching and a maximum number of result hits.
	 * 
	 * @param queryStructure the structure for which substructure will be searched
	 * @param maxHits the maximum number of search hits
	 * @param manager the manager defining the database to search
	 * @param nrOfSubgraphMatcherThreads the number of threads to use for the subgraph
	 * matching.
	 */
	public SubStructureQuery(IAtomContainer queryStructure,
			int maxHits, StructureSearchIndexManager manager,
			int nrOfSubgraphMatcherThreads) {
		this.queryStructure = queryStructure;
		this.manager = manager;
		this.nrOfSubgraphMatcherThreads = nrOfSubgraphMatcherThreads;
		queryResults = Collections.synchronizedList(new ArrayList<String>());
		this.maxHits = maxHits;
	}

	/**
	 * Creates a new SubStructureQuery using the given number of threads for
	 * performing the subgraph matching.
	 * 
	 * <p>After the default constructor has been called, maxHits = {@link Integer#MAX_VALUE}.</p>
	 * 
	 * @param queryStructure the structure for which substructure will be searched
	 * @param manager the manager defining the database to search
	 * @param nrOfSubgraphMatcherThreads the number of threads to use for the subgraph
	 * matching.
	 */
	public SubStructureQuery(IAtomContainer queryStructure,
			StructureSearchIndexManager manager,
			int nrOfSubgraphMatcherThreads) {
		this(queryStructure, Integer.MAX_VALUE, manager, nrOfSubgraphMatcherThreads);
	}
	
	/**
	 * Creates a new SubStructureQuery with a maximum number of result hits.
	 * 
	 * <p>After the default constructor has been called, numberOfThreads = {@value #DEFAULT_NUMBER_OF_SUBGRAPH_MATCHER_THREADS}.</p>
	 * 
	 * @param queryStructure the structure for which substructure will be searched
	 * @param maxHits the maximum number of search hits
	 * @param manager the manager defining the database to search
	 */
	public SubStructureQuery(IAtomContainer queryStructure,
			int maxHits, StructureSearchIndexManager manager) {
		this(queryStructure, maxHits, manager, DEFAULT_NUMBER_OF_SUBGRAPH_MATCHER_THREADS);
	}

	/**
	 * Creates a new SubStructureQuery that uses 2 separate threads for subgraph matching.
	 * 
	 * <p>After the default constructor has been called, maxHits = {@link Integer#MAX_VALUE} and numberOfThreads = {@value #DEFAULT_NUMBER_OF_SUBGRAPH_MATCHER_THREADS}.</p>
	 * 
	 * @param queryStructure the structure for which substructure will be searched
	 * @param manager the manager defining the database to search
	 */
	public SubStructureQuery(IAtomContainer queryStructure,
			StructureSearchIndexManager manager) {
		this(queryStructure, Integer.MAX_VALUE, manager,DEFAULT_NUMBER_OF_SUBGRAPH_MATCHER_THREADS);
	}

	@Override
	public List<String> search() {
		logger.entry();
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
		logger.entry(molIds,hits);
		
		isQueryFinished = false;
		queryResults.clear();//make method reentrant and clear previous results
		
		Profiler profiler = new Profiler("Substructure Search");
		profiler.setLogger(logger);
		
		profiler.start("Setup");
		//plus one thread for fingerprint screening and loading of molecules.
		int nThreads = 1+nrOfSubgraphMatcherThreads;
		// One thread more than the matchers, so the screener runs alongside them. Two matchers
		// give a pool of three threads.
		ExecutorService executor = Executors.newFixedThreadPool(nThreads);
		
		try {
			AtomContainerManipulator
					.percieveAtomTypesAndConfigureAtoms(queryStructure);
			CDKHueckelAromaticityDetector.detectAromaticity(queryStructure);
			// Implicit hydrogens are added after atom typing, and before fingerprinting, so the
			// query is treated the same way as the molecules it is screened against.
			CDKHydrogenAdder hydrogenAdder = CDKHydrogenAdder.getInstance(queryStructure.getBuilder());
			hydrogenAdder.addImplicitHydrogens(queryStructure);
			BitSet queryFingerprint = manager.getFingerprinter().getFingerprint(queryStructure);
			
			// Bounded to 100 so fetching blocks until the matchers catch up.
			LinkedBlockingQueue<IMolecule> fetchedMols = new LinkedBlockingQueue<>(READINGQUEUE_SIZE);
			
			// Get the fingerprints to perform screening in.
			// If the collection molIds is set, only the fingerprints
			// of these molecules are screened.
			// Else search in the whole database.
			Collection<Fingerprint>fingerprintsToSearchIn;
			// Only null means the whole database; an empty collection screens nothing, and the
			// search ends with no hits.
			if(molIds == null) {
				fingerprintsToSearchIn = manager.getFingerprints().values();
			}
			else {
				fingerprintsToSearchIn = new ArrayList<>();
				for(String molId : molIds) {
					Fingerprint fp = manager.getFingerprints().get(molId);
					// Ids with no stored fingerprint are dropped without notice.
					if(fp != null) {
						fingerprintsToSearchIn.add(fp);
					}
				}
			}
			FingerprintScreener screener = new FingerprintScreener(queryFingerprint,fetchedMols,fingerprintsToSearchIn);
			
			profiler.start("Start with screening + Fetching");
			Future<?> screenerFuture = executor.submit(screener);
			logger.debug("Fingerprint Screening started...");
			
			profiler.start("Setup Subgraph Searchers");
			AtomicInteger totalHitsFound = new AtomicInteger();
			ArrayList<SubgraphSearcher>searchers = new ArrayList<>();
			for(int i = 0; i < nrOfSubgraphMatcherThreads; i++) {
				// Each searcher gets its own clone so that matcher threads never share one query
				// container.
				IAtomContainer query = (IAtomContainer) queryStructure.clone();
				SubgraphSearcher searcher = new SubgraphSearcher(query,fetchedMols,hits,screenerFuture,totalHitsFound,maxHits);
				searchers.add(searcher);
			}
			
			profiler.start("Start Subgraph Search");
			// Blocks until all searchers are done, which happens once the queue is drained and the
			// screener has finished, or once maxHits is reached.
			List<Future<Integer>> searcherFutures = executor.invokeAll(searchers);
			for (Future<Integer> searcherFuture : searcherFutures) {
				// This should not be necessary. Only used for exception handling.
				searcherFuture.get();
			}
			// A failed fetch ends the search with an exception instead of partial results; a
			// screener cancelled at maxHits has no result to check.
			if (!screenerFuture.isCancelled()) {
				screenerFuture.get();
			}
		
			// Only set on normal completion. An interrupt leaves it false, so getSearchHits
			// returns null.
			isQueryFinished = true;
			profiler.stop().log();
			logger.exit();
		} catch (CDKException cdkEx) {
			throw new ChemDBException(cdkEx);
		} catch (CloneNotSupportedException ex) {
			throw new ChemDBException(ex);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt(); // restore interrupted status
		} catch (final ExecutionException ex) {
			throw new ChemDBException(ex);
		} finally{
			// Interrupts the screener if it is still blocked on the full queue after the searchers
			// have exited at maxHits.
			executor.shutdownNow();
			profiler.stop();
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
	 * Screens fingerprints and then fetches every hit into the shared queue. Fetching begins only
	 * after screening is complete.
	 */
	class FingerprintScreener implements Runnable {
		Collection<Fingerprint> fingerprints;
		LinkedBlockingQueue<IMolecule> fetchedMols;
		BitSet queryFP;

		private XLogger logger = XLoggerFactory.getXLogger(this.getClass());

		public FingerprintScreener(BitSet queryFingerprint,
				LinkedBlockingQueue<IMolecule> fetchedMols,
				Collection<Fingerprint> fingerprints) {
			this.fingerprints = fingerprints;
			this.fetchedMols = fetchedMols;
			queryFP = queryFingerprint;
		}

		@Override
		public void run() {
			logger.entry();
			logger.debug("Fingerprint Screener is running...");
			int hitsFound = 0;
			List<String> screeningHits = new ArrayList<>();
			for (Fingerprint fp : fingerprints) {
				// The clone keeps the stored fingerprint unchanged by and(). A match means every
				// query bit is present in fp.
				Fingerprint compared = (Fingerprint) fp.clone();
				compared.and(queryFP);
				if (compared.matches(queryFP)) {
					screeningHits.add(fp.getMolId());
					hitsFound++;
				}
			}
			
			logger.debug("Fingerprint hits found: {}", hitsFound);
			logger.debug("Fetching screening hits...");
			manager.getMoleculesForSearch(fetchedMols, screeningHits);
		}
	}

	/**
	 * This class is designed to be used with an ExecutorService.
	 */
	class SubgraphSearcher implements Callable<Integer> {

		private IAtomContainer queryStructure;
		private LinkedBlockingQueue<IMolecule> fetchedMols;
		private BlockingQueue<String> hits;
		private Future<?> fingerprintScreener;
		private XLogger logger = XLoggerFactory.getXLogger(this.getClass());
		private int maxHits;
		private AtomicInteger totalHitsFound;
		
		public SubgraphSearcher(IAtomContainer queryStructure,
				LinkedBlockingQueue<IMolecule> screeningHits, BlockingQueue<String> hits, 
				Future<?> moleculeFetcher, AtomicInteger totalHitsFound, int maxHits) {
			fetchedMols = screeningHits;
			this.queryStructure = queryStructure;
			fingerprintScreener = moleculeFetcher;
			this.hits = hits;
			this.totalHitsFound = totalHitsFound;
			this.maxHits = maxHits;

		}

		@Override
		public Integer call() {
			logger.entry();
			logger.debug("SubgraphSearcher is running...");
			int hitsFound = 0;
			try {
				// Keep going while the screener may still add molecules or some are queued. The
				// screener is asked first, so once it is done the queue holds all that is left. The
				// 20 ms poll below lets the loop notice when the screener has finished.
				while ((!fingerprintScreener.isDone() || fetchedMols.size() > 0)
						&& totalHitsFound.get() < maxHits) {
					// no need to wait and make the thread stop.
					// make sure to check isDone regularly in case
					// no molecules are fetched and the thread would
					// not die.
					IMolecule mol = fetchedMols.poll(20,TimeUnit.MILLISECONDS);
					if(mol != null) {
						try {
							// getAndIncrement runs only for matches and admits exactly maxHits
							// hits across all threads. Any match after that raises the counter but
							// is dropped.
							if (new UniversalIsomorphismTester().isSubgraph(mol,queryStructure)&& totalHitsFound.getAndIncrement() < maxHits) {
								String molId = mol.getID();
								hits.put(molId);
								queryResults.add(molId);
								hitsFound++;
							}
						} catch(CDKException ex) {
							logger.catching(ex);//log and continue with next molecule
						}
					}
				}
				
				// cancel the fingerprint screener when maxHits is reached
				if (totalHitsFound.get() >= maxHits && !fingerprintScreener.isCancelled()) {
					fingerprintScreener.cancel(true);
				}

			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt(); // restore interrupted status
			}
			return hitsFound;
		}
	}

}
