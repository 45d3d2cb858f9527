package org.bitbucket.taltato.chemdb.molecule;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bitbucket.taltato.chemdb.ChemDBException;
import org.bitbucket.taltato.chemdb.data.MoleculeDataAccessLayer;
import org.bitbucket.taltato.chemdb.io.MoleculeImportError;
import org.bitbucket.taltato.chemdb.io.RawSdfReader;
import org.bitbucket.taltato.chemdb.io.SdfImportResult;
import org.bitbucket.taltato.chemdb.io.SdfRecord;
import org.bitbucket.taltato.chemdb.searchindex.StructureSearchIndexManager;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IMolecule;
import org.openscience.cdk.io.SDFWriter;

/**
 * Implementation wrapping around MoleculeDataAccessLayer and StructureSearchIndexManager.
 * <p>
 * This class serves as a "dispatcher" to the MoleculeDataAccessLayer
 * and StructureSearchIndexManager.
 */
public class DefaultMoleculeManager implements MoleculeManager {

	private MoleculeDataAccessLayer moleculeDataAccessLayer;
	private StructureSearchIndexManager structureSearchIndexManager;
	
	public DefaultMoleculeManager() {
		
	}
	
	public DefaultMoleculeManager(MoleculeDataAccessLayer moleculeDataAccessLayer,
			StructureSearchIndexManager structureSearchIndexManager) {
		this.moleculeDataAccessLayer = moleculeDataAccessLayer;
		this.structureSearchIndexManager = structureSearchIndexManager;
	}
	
	@Override
	public MoleculeManager createMoleculeManager(MoleculeDataAccessLayer moleculeDataAccessLayer,
			StructureSearchIndexManager structureSearchIndexManager) {
		return new DefaultMoleculeManager(moleculeDataAccessLayer, structureSearchIndexManager);
	}

	/**
	 * Each add writes to the data layer first; the molecule returned from the store supplies the
	 * id used as the index key.
	 */
	@Override
	public IMolecule addMolecule(String moleculeData) {
		IMolecule mol = moleculeDataAccessLayer.insertMolecule(moleculeData);
		structureSearchIndexManager.addToIndex(mol.getID(), mol);
		return mol;
	}

	@Override
	public IMolecule addMolecule(String moleculeData,
			Map<String, String> properties) {
		IMolecule mol = moleculeDataAccessLayer.insertMolecule(moleculeData, properties);
		structureSearchIndexManager.addToIndex(mol.getID(), mol);
		return mol;
	}
	
	@Override
	public IMolecule addMolecule(IMolecule mol) {
		mol = moleculeDataAccessLayer.insertMolecule(mol);
		structureSearchIndexManager.addToIndex(mol.getID(), mol);
		return mol;
	}

	@Override
	public IMolecule getMolecule(String molId) {
		return moleculeDataAccessLayer.getMolecule(molId);
	}

	/**
	 * The store is updated before the index, so the index gets the molecule as returned by the
	 * store.
	 */
	@Override
	public IMolecule updateMolecule(String id,
			String moleculeData) {
		IMolecule mol = moleculeDataAccessLayer.updateMolecule(id, moleculeData);
		structureSearchIndexManager.updateIndex(id, mol);
		return mol;
	}

	@Override
	public IMolecule updateMolecule(String id, String moleculeData,
			Map<String, String> properties) {
		IMolecule mol = moleculeDataAccessLayer.updateMoleculeAndProperties(id, moleculeData, properties);
		structureSearchIndexManager.updateIndex(id, mol);
		return mol;
	}

	@Override
	public void updateMolecule(IMolecule mol) {
		moleculeDataAccessLayer.updateMolecule(mol);
		structureSearchIndexManager.updateIndex(mol.getID(), mol);
	}

	/**
	 * Deleted from the store first, then from the index under the same id.
	 */
	@Override
	public void deleteMolecule(String molId) {
		moleculeDataAccessLayer.deleteMolecule(molId);
		structureSearchIndexManager.deleteFromIndex(molId);
	}
	
	@Override
	public List<MoleculeImportError> importSdf(Reader reader, boolean abortOnError) {
		return importSdf(reader, abortOnError, null);
	}

	@Override
	public List<MoleculeImportError> importSdf(Reader reader,
			boolean abortOnError, final Map<String, String> mappedProperties) {
		RawSdfReader sdfReader = new RawSdfReader(reader);
		// Bounded to 100 records so the reading thread blocks on put() once it is 100 records
		// ahead of the inserter, keeping memory flat for large files.
		final LinkedBlockingQueue<SdfRecord> sdfRecords = new LinkedBlockingQueue<SdfRecord>(100);
		// A single worker thread runs the inserter; this thread reads the file and feeds the
		// queue.
		ExecutorService executor = Executors.newFixedThreadPool(1);
		
		Callable<SdfImportResult> sdfInserter = new Callable<SdfImportResult>() {

			@Override
			public SdfImportResult call() {
				return moleculeDataAccessLayer.insertSdfRecords(sdfRecords, mappedProperties, abortOnError);
			}
		};
		

		// The inserter starts consuming before any record is read, so put() can block without
		// deadlock.
		Future<SdfImportResult> importResults = executor.submit(sdfInserter);
		
		try {
			// Reading stops once the inserter has ended, so a failed inserter cannot leave this
			// thread blocked on a full queue.
			while (sdfReader.hasNext() && !importResults.isDone()) {
				try {
					SdfRecord sdfRecord = sdfReader.next();
					while (!sdfRecords.offer(sdfRecord, 50, TimeUnit.MILLISECONDS) && !importResults.isDone());
				} catch (InterruptedException ex) {
					// The interrupt flag is restored and reading stops; the end marker below is
					// still queued so the inserter can finish.
					Thread.currentThread().interrupt();
					break;
				}
			}
			// Need dummy object to signal last record processed
			SdfRecord dummy = new SdfRecord();
			// Records carrying "END" as molecule data mark the end of the stream for the inserter;
			// the marker is only put after every real record.
			dummy.setMoleculeData("END");
			while (!sdfRecords.offer(dummy, 50, TimeUnit.MILLISECONDS) && !importResults.isDone());
			
			// Wait for the sdf inserter to finish.
			while (sdfRecords.size() > 0 && !importResults.isDone()) {
				// wait() needs the queue's monitor; the 50 ms timeout turns this into polling
				// until the inserter has drained the queue, marker included, or has ended with an
				// exception.
				synchronized (sdfRecords) {
					sdfRecords.wait(50);
				}
			}
			
			// Blocks until insertion ends; an exception thrown by the inserter surfaces here as
			// ExecutionException.
			SdfImportResult result = importResults.get();
			
			List<IMolecule> importedMols = result.getImportedMolecules();
			// The search index is updated in one batch only after all inserts finished, so
			// molecules rejected by the inserter never reach the index.
			structureSearchIndexManager.addToIndex(importedMols);

			return result.getImportErrors();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();   
			throw new ChemDBException(ex);
		} catch (ExecutionException ex) {
			throw new ChemDBException(ex);
		} finally {
			// Runs on success and failure, so the worker thread never outlives the call.
			executor.shutdownNow();
		}
	}
	
	@Override
	public void exportSdf(final List<String> molIds, Writer writer) {
		SDFWriter sdfWriter = new SDFWriter(writer);
		// Bounded to 100 so the fetcher thread blocks while the writer falls behind.
		final LinkedBlockingQueue<IMolecule> molecules = new LinkedBlockingQueue<IMolecule>(100);
		Thread fetcher = new Thread(){
			public void run() {
				moleculeDataAccessLayer.getMolecules(molecules, molIds);
			}
		};
		
		fetcher.start();
		
		try {
			
			// The loop continues while the fetcher may still add molecules or some are queued. The
			// fetcher is asked first, so once it has ended the queue holds all that is left.
			while (fetcher.isAlive() || molecules.size() > 0) {
				// poll() waits at most 50 ms, so the loop sees the fetcher end even after the last
				// molecule has been taken.
				IMolecule mol = molecules.poll(50, TimeUnit.MILLISECONDS);
				if (mol != null) {
					sdfWriter.write(mol);
				}
			}
			
		} catch (CDKException cdkEx) {
			throw new ChemDBException(cdkEx);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();                                                                        
			throw new ChemDBException(ex);
		} finally {
			// After a failed write the fetcher may be blocked on the full queue; the interrupt
			// ends it. Once it has ended this does nothing.
			fetcher.interrupt();
			if (sdfWriter != null) {
				try {
					// Closing the SDFWriter also ends output to the caller's writer.
					sdfWriter.close();
				} catch (IOException ioEx) {
					throw new ChemDBException(ioEx);
				}
			}
		}
	}

}
