/*
 * Finds the ids of molecules that contain a query structure. searchIn runs one MoleculeFetcher and
 * several SubgraphSearcher tasks on one thread pool. The fetcher fills a bounded queue with
 * molecules, and the searchers drain it, each using its own clone of the query. Matching ids go
 * into the caller's hits queue and the shared queryResults list. A shared AtomicInteger caps the
 * total number of hits at maxHits, after which the fetcher is cancelled, and getSearchHits hands
 * out results only after a run has completed.
 */
package org.bitbucket.taltato.chemdb.query;

import java.util.ArrayList;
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
 * Substructure search implementation without fingerprint screening.
 * Every molecule is fetched and matched against the query structure.
 */
public class NoScreeningSubStructureQuery implements ExtendedChemicalStructureQuery {

	private final StructureSearchIndexManager manager;
	private final IAtomContainer queryStructure;
	/**
	 * Synchronized because every SubgraphSearcher thread appends to it at the same time; search()
	 * returns this same list, while getSearchHits returns a copy.
	 */
	private final List<String> queryResults;
	private final int maxHits;
	private final int nrOfSubgraphMatcherThreads;
	/**
	 * Volatile because searchIn sets it on the calling thread while getSearchHits may read it from
	 * another; it is false during a run and after a failed one.
	 */
	private volatile boolean isQueryFinished = false;
	
	private static final int DEFAULT_NUMBER_OF_SUBGRAPH_MATCHER_THREADS = 2;
	/**
	 * Capacity of the queue between the fetcher and the searchers, which bounds how many fetched
	 * molecules wait in memory at once.
	 */
	private static final int READINGQUEUE_SIZE = 100;
	private static final XLogger logger = XLoggerFactory.getXLogger("SubstructureQuery");
	
	public NoScreeningSubStructureQuery(IAtomContainer queryStructure, int maxHits,
			StructureSearchIndexManager manager, int nrOfSubgraphMatcherThreads) {
		this.queryStructure = queryStructure;
		this.manager = manager;
		this.nrOfSubgraphMatcherThreads = nrOfSubgraphMatcherThreads;
		this.queryResults = Collections.synchronizedList(new ArrayList<String>());
		this.maxHits = maxHits;
	}
	
	public NoScreeningSubStructureQuery(IAtomContainer queryStructure,
			StructureSearchIndexManager manager, int nrOfSubgraphMatcherThreads) {
		this(queryStructure, Integer.MAX_VALUE, manager, nrOfSubgraphMatcherThreads);
	}
	
	public NoScreeningSubStructureQuery(IAtomContainer queryStructure, int maxHits,
			StructureSearchIndexManager manager) {
		this(queryStructure, maxHits, manager, DEFAULT_NUMBER_OF_SUBGRAPH_MATCHER_THREADS);
	}
	
	public NoScreeningSubStructureQuery(IAtomContainer queryStructure,
			StructureSearchIndexManager manager) {
		this(queryStructure, Integer.MAX_VALUE, manager, DEFAULT_NUMBER_OF_SUBGRAPH_MATCHER_THREADS);
	}

	@Override
	public List<String> search() {    	   	
    	logger.entry();
    	
    	// Unbounded, so hits.put in the searchers never blocks; search() ignores this queue and
    	// returns queryResults instead.
    	LinkedBlockingQueue<String> hitsQueue = new LinkedBlockingQueue<String>();
    	searchIn(null, hitsQueue);
    	logger.exit(queryResults);
		return queryResults;
	}
		
	@Override
	public void search(BlockingQueue<String> hits) {
		searchIn(null, hits);
	}
	
	@Override
	public void searchIn(Collection<String> molIds, BlockingQueue<String> hits) {
		logger.entry(molIds, hits);
		// Resetting here lets one instance be searched again; until this run ends, getSearchHits
		// returns null.
		isQueryFinished = false;
		queryResults.clear();
		
		Profiler profiler = new Profiler("Substructure Search");
		profiler.setLogger(logger);
		profiler.start("Setup");
		
		// One pool thread runs the fetcher and one runs each searcher, so all of them work at the
		// same time.
		int nThreads = 1 + nrOfSubgraphMatcherThreads; 
		
		ExecutorService executor = Executors.newFixedThreadPool(nThreads);
		
		try {
			// Atom types and aromaticity are perceived on the query in place, before cloning, so
			// every searcher's copy carries them and the work is done once per search.
			AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(queryStructure);
	        CDKHueckelAromaticityDetector.detectAromaticity(queryStructure);
			
			LinkedBlockingQueue<IMolecule> fetchedMols = new LinkedBlockingQueue<IMolecule>(READINGQUEUE_SIZE);

			// A null id collection means searching every molecule that has a fingerprint entry in
			// the manager.
			if (molIds == null) {
				// Do full search
				molIds = manager.getFingerprints().keySet();
			}
			
	    	// fetch the molecules to search in
	    	MoleculeFetcher fetcher = new MoleculeFetcher(fetchedMols, molIds);
	    	
	    	profiler.start("Start with screening + Fetching");
	        // The fetcher starts first; the searchers receive its Future and take isDone() as the
	        // sign that no more molecules will arrive.
	        Future<?> fetcherFuture = executor.submit(fetcher);
	        logger.debug("Fingerprint Screening started...");
	        
			profiler.start("Setup Subgraph Searchers");
			AtomicInteger totalHitsFound = new AtomicInteger();
			ArrayList<SubgraphSearcher> searchers = new ArrayList<SubgraphSearcher>();
			for (int i = 0; i< nrOfSubgraphMatcherThreads; i++) {
				// Each searcher gets its own copy of the query, so the threads never share one
				// mutable container.
				IAtomContainer query = (IAtomContainer)queryStructure.clone();
				SubgraphSearcher searcher = new SubgraphSearcher(query, fetchedMols, hits, fetcherFuture, totalHitsFound, maxHits);
				searchers.add(searcher);
			}
			
			profiler.start("Start Subgraph Search");
			// invokeAll returns only after every searcher has ended, so the get() calls below
			// serve to rethrow, wrapped in ExecutionException, any unchecked exception a searcher
			// threw.
			List<Future<Integer>> searcherFutures = executor.invokeAll(searchers);
			
			for (Future<Integer> searcherFuture : searcherFutures) {
			        // This will block and wait for each Future to finish.
					searcherFuture.get();					
			}
			// A failed fetch ends the search with an exception instead of partial results; a
			// fetcher cancelled at maxHits has no result to check.
			if (!fetcherFuture.isCancelled()) {
				fetcherFuture.get();
			}
			
			// Set only when every task ended without an exception, so a failed run leaves
			// getSearchHits returning null.
			isQueryFinished = true;
			
			profiler.stop().log();
			
			logger.exit();
			
		} catch (CDKException cdkEx) {
			throw new ChemDBException(cdkEx);
		} catch (CloneNotSupportedException ex) {
			throw new ChemDBException(ex);
		} catch (InterruptedException ex) {
			// On interruption the flag is restored and the method returns without an exception and
			// with isQueryFinished false; search() then returns whatever hits were collected so
			// far.
			Thread.currentThread().interrupt();                                                                        
		} catch (ExecutionException ex) {
			throw new ChemDBException(ex);
		} finally {			
			// shutdownNow interrupts any fetcher or searcher still running, for example after an
			// exception.
			executor.shutdownNow();
			profiler.stop();
		}
	}

	@Override
	public List<String> getSearchHits() {
		if (isQueryFinished) {
			return new ArrayList<String>(queryResults);
		} else {
			return null;
		}
	}
	
    @Override
    public IAtomContainer getQueryStructure() {
        return queryStructure;
    }

	// Fetches the molecules with the given ids into the queue for the subgraph searchers
	class MoleculeFetcher implements Runnable {
		
		Collection<String> molIds;
		LinkedBlockingQueue<IMolecule> fetchedMols;
		private XLogger logger = XLoggerFactory.getXLogger(this.getClass());
		
		public MoleculeFetcher(LinkedBlockingQueue<IMolecule> fetchedMols, Collection<String> molIds) {
			this.molIds = molIds;
			this.fetchedMols = fetchedMols;
		}

		
		@Override
		public void run() {
			logger.entry();
			
			logger.debug("Fingerprint Screener is running...");
			
			logger.debug("Fetching Molecules hits...");
			
			// Returns once the manager has handled all requested ids; that marks the Future done,
			// which is what lets the searchers stop.
			NoScreeningSubStructureQuery.this.manager.getMoleculesForSearch(fetchedMols, molIds);
		}
		
	}
	
	// Thread which takes the molecules from the BlockingQueue and performs the actual sub structure matching
	class SubgraphSearcher implements Callable<Integer> {

		private IAtomContainer queryStructure;
		private LinkedBlockingQueue<IMolecule> fetchedMols;
		private BlockingQueue<String> hits;
		private Future<?> moleculeFetcher;
		private XLogger logger = XLoggerFactory.getXLogger(this.getClass());
		private int maxHits;
		private AtomicInteger totalHitsFound;
		
		
		public SubgraphSearcher(IAtomContainer queryStructure, LinkedBlockingQueue<IMolecule> screeningHits,
				BlockingQueue<String> hits, Future<?> moleculeFetcher, AtomicInteger totalHitsFound, int maxHits) {
			this.fetchedMols = screeningHits;
			this.queryStructure = queryStructure;
			this.moleculeFetcher = moleculeFetcher;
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
				// Searchers stop once the fetcher is done and the queue is empty, or the shared
				// limit is reached. The fetcher is asked first, so once it is done the queue holds
				// all that is left.
				while ((moleculeFetcher.isDone()== false || fetchedMols.size() > 0) 
						&& (totalHitsFound.get() < maxHits)) {
					// A 20 ms timeout instead of take() lets the loop recheck the fetcher state
					// and the hit limit while the queue is empty.
					IMolecule mol = fetchedMols.poll(20, TimeUnit.MILLISECONDS);
					if (mol == null) continue;

					try {
						// isSubgraph(mol, queryStructure) tests whether the query occurs in mol.
						// The counter is bumped only after a match, and only a thread that saw a
						// value below maxHits records the hit. For example, with maxHits 3 and the
						// counter at 2, two threads matching together get 2 and 3, so only the
						// first records its hit and the counter ends at 4.
						if (new UniversalIsomorphismTester().isSubgraph(mol, queryStructure) &&
								totalHitsFound.getAndIncrement() < maxHits) {
							String molId = mol.getID();
							// put blocks if the caller passed a bounded queue that is full,
							// holding this searcher until the consumer takes ids.
							hits.put(molId);
							queryResults.add(molId);
							hitsFound += 1;
						}
					} catch (CDKException ex) {
						// A molecule the tester cannot handle is logged and skipped, and the
						// search goes on.
						logger.catching(ex);
					}

				}

				// stop fetching once enough hits were found
				if (totalHitsFound.get() >= maxHits) {
					// A searcher that sees the limit cancels the fetcher with interruption;
					// searchIn then skips fetcherFuture.get(), which would throw for a cancelled
					// task.
					if (moleculeFetcher.isCancelled() == false) {
						moleculeFetcher.cancel(true);
					}
				}

			} catch (InterruptedException ex) {
				// An interruption, such as one from shutdownNow, restores the flag and ends this
				// searcher with the hits it found so far.
				Thread.currentThread().interrupt();                                                                        
			}
			
			// Per-searcher count; searchIn does not use these values.
			return hitsFound;
		}
		
	}
}
