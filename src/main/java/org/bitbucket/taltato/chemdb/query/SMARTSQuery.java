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
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IMolecule;
import org.openscience.cdk.smiles.smarts.SMARTSQueryTool;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.slf4j.profiler.Profiler;

/**
 * Runs a SMARTS match over molecules fetched from the manager, with one fetcher thread and
 * nrOfMatcherThreads matcher threads sharing a bounded queue. Hits go both to the caller's queue
 * and to queryResults.
 */
public class SMARTSQuery implements ExtendedChemicalStructureQuery {

	private String smarts;
	private int maxHits;
	private StructureSearchIndexManager manager;
	private int nrOfMatcherThreads;
	private final List<String> queryResults;
	private volatile boolean isQueryFinished = false;
	
	private static final int READINGQUEUE_SIZE = 100;
	private static final int DEFAULT_NUMBER_OF_MATCHER_THREADS = 2;
	private static final XLogger logger = XLoggerFactory.getXLogger("SMARTSQuery");

	/**
	 * Creates a new SMARTSQuery.
	 * 
	 * @param smarts the SMARTS query
	 * @param maxHits the maximum number of hits
	 * @param manager the manager to search in
	 * @param nrOfSubgraphMatcherThreads the number of threads to use
	 */
	public SMARTSQuery(String smarts, int maxHits,
			StructureSearchIndexManager manager, int nrOfSubgraphMatcherThreads) {
		this.smarts = smarts;
		this.manager = manager;
		this.nrOfMatcherThreads = nrOfSubgraphMatcherThreads;
		// Synchronized because several matcher threads add to this list at the same time.
		queryResults = Collections.synchronizedList(new ArrayList<String>());
		this.maxHits = maxHits;
	}

	/**
	 * Creates a new SMARTSQuery.
	 * 
	 * @param smarts the SMARTS query
	 * @param manager the manager to search in
	 * @param nrOfSubgraphMatcherThreads the number of threads to use
	 */
	public SMARTSQuery(String smarts, StructureSearchIndexManager manager, int nrOfSubgraphMatcherThreads) {
		this(smarts, Integer.MAX_VALUE, manager, nrOfSubgraphMatcherThreads);
	}

	/**
	 * Creates a new SMARTSQuery that uses 2 separate threads for SMARTS matching.
	 * 
	 * <p>After the default constructor has been called, maxHits = {@link Integer#MAX_VALUE}.</p>
	 * 
	 * 
	 * @param smarts the SMARTS query
	 * @param manager the manager to search in
	 */
	public SMARTSQuery(String smarts, StructureSearchIndexManager manager) {
		this(smarts, Integer.MAX_VALUE, manager,DEFAULT_NUMBER_OF_MATCHER_THREADS);
	}

	@Override
	public List<String> search() {
		logger.entry();
		
		// The hits queue is unbounded so hits.put never blocks here, since nothing else drains it;
		// callers of this method read queryResults instead.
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
		logger.entry();
		
		// Reset first so getSearchHits returns null while this run is in progress, even if an
		// earlier run had finished.
		isQueryFinished = false;
		queryResults.clear();//make method reentrant and clear previous results
		
		Profiler profiler = new Profiler("SMARTS Search");
		profiler.setLogger(logger);
		
		profiler.start("Setup");
		//plus one thread for the fetching of molecules.
		int nThreads = 1+nrOfMatcherThreads;
		// One thread more than the matchers, so the fetcher never waits for a free pool thread
		// while the matchers poll. With 2 matchers the pool has 3 threads.
		ExecutorService executor = Executors.newFixedThreadPool(nThreads);
		
		try {
			// Bounded so that fetching blocks once 100 molecules wait unmatched, keeping memory
			// use flat on large databases.
			LinkedBlockingQueue<IMolecule> fetchedMols = new LinkedBlockingQueue<>(READINGQUEUE_SIZE);
			MoleculeFetcher fetcher = new MoleculeFetcher(fetchedMols,molIds);
			Future<?> fetcherFuture = executor.submit(fetcher);
			logger.debug("Started Fetching Molecules...");
			
			profiler.start("Setup Subgraph Searchers");
			AtomicInteger totalHitsFound = new AtomicInteger();
			ArrayList<SmartsMatcher>searchers = new ArrayList<>();
			for(int i = 0; i < nrOfMatcherThreads; i++) {
				SmartsMatcher searcher = new SmartsMatcher(smarts, fetchedMols,hits,fetcherFuture,totalHitsFound, maxHits);
				searchers.add(searcher);
			}
			
			profiler.start("Start SMARTS Search");
			// invokeAll blocks until every matcher has returned, so the search is complete or
			// maxHits has been reached when it returns.
			List<Future<Integer>> searcherFutures = executor.invokeAll(searchers);
			for (Future<Integer> searcherFuture : searcherFutures) {
				// This should not be necessary. Only used for exception handling.
				searcherFuture.get();
			}
			// A failed fetch ends the search with an exception instead of partial results; a
			// fetcher cancelled at maxHits has no result to check.
			if (!fetcherFuture.isCancelled()) {
				fetcherFuture.get();
			}
			
			// Only set on a normal finish; after an interrupt or exception getSearchHits keeps
			// returning null.
			isQueryFinished = true;
			profiler.stop().log();
			logger.exit();
		} catch (final InterruptedException ex) {
			// An interrupt ends the search quietly with partial results and isQueryFinished still
			// false.
			Thread.currentThread().interrupt(); // restore interrupted status
		} catch (final ExecutionException ex) {
			throw new ChemDBException(ex);
		} finally {
			// shutdownNow interrupts the fetcher if it is still blocked on a full queue after the
			// matchers have stopped early.
			executor.shutdownNow();
			profiler.stop();
		}
	}

	@Override
	public Object getQueryStructure() {
		return smarts;
	}
	
	@Override
	public List<String> getSearchHits() {
		if(isQueryFinished) {
			return new ArrayList<>(queryResults);
		}
		return null;
	}

	/**
	 * Fills the shared queue with all molecules when molIds is null, otherwise with only the given
	 * ids.
	 */
	class MoleculeFetcher implements Runnable {
		BlockingQueue<IMolecule> fetchedMols;
		Collection<String> molIds;

		public MoleculeFetcher(BlockingQueue<IMolecule> fetchedMols, Collection<String> molIds) {
			this.molIds = molIds;
			this.fetchedMols = fetchedMols;
		}

		@Override
		public void run() {
			logger.debug("Fetching Molecules...");
			if (molIds == null) {
				manager.getAllMoleculesForSearch(fetchedMols);
			} else {
				manager.getMoleculesForSearch(fetchedMols, molIds);
			}
		}
	}

	class SmartsMatcher implements Callable<Integer> {

		private String smarts;
		BlockingQueue<IMolecule> atomContainers;
		private BlockingQueue<String> hits;
		private Future<?> moleculeFetcher;
		private AtomicInteger totalHitsFound;
		private int maxHits;

		public SmartsMatcher(String smarts,
				BlockingQueue<IMolecule> molecules, BlockingQueue<String> hits, Future<?> moleculeFetcher, AtomicInteger totalHitsFound, int maxHits) {
			atomContainers = molecules;
			this.smarts = smarts;
			this.moleculeFetcher = moleculeFetcher;
			this.hits = hits;
			this.totalHitsFound = totalHitsFound;
			this.maxHits = maxHits;
		}

		@Override
		public Integer call() {
			int hitsFound = 0;
			try {
				SMARTSQueryTool querytool = new SMARTSQueryTool(smarts, DefaultChemObjectBuilder.getInstance());
				// Continue while the fetcher may still add molecules or some remain. The fetcher is
				// asked first, so once it is done the queue holds all that is left and is still
				// drained.
				while ((!moleculeFetcher.isDone() || atomContainers.size() > 0)
						&& totalHitsFound.get() < maxHits) {
					// no need to wait and make the thread stop.
					// make sure to check isDone regulary in case
					// no molecules are fetched and the thread would
					// not die.
					IAtomContainer atomContainer = atomContainers.poll(20,TimeUnit.MILLISECONDS);
					if (atomContainer != null) {
						try {
							// The increment runs only on a match, and the test against maxHits
							// lets exactly maxHits matches pass across all matchers. Later matches
							// still raise the counter but are not recorded, so the counter can go
							// above maxHits.
							if (querytool.matches(atomContainer) && totalHitsFound.getAndIncrement() < maxHits) {
								String molId = atomContainer.getID();
								// put comes before add, so the caller's queue sees a hit no later
								// than queryResults does.
								hits.put(molId);
								queryResults.add(molId);
								hitsFound++;
							}
						} catch (CDKException ex) {
							logger.catching(ex);// log and continue
						}
					} 
				}
				
				// cancel the molecule fetcher when maxHits is reached
				if (totalHitsFound.get() >= maxHits && !moleculeFetcher.isCancelled()) {
					moleculeFetcher.cancel(true);
				}
			} catch (IllegalArgumentException ex) {
				// we might get here cause of wrong/unsupported query
				throw new ChemDBException(ex);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt(); // restore interrupted status
			}
			return hitsFound;
		}
	}
}
