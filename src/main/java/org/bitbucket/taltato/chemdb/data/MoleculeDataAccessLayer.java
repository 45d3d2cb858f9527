package org.bitbucket.taltato.chemdb.data;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.bitbucket.taltato.chemdb.formats.MoleculeCreator;
import org.bitbucket.taltato.chemdb.io.SdfImportResult;
import org.bitbucket.taltato.chemdb.io.SdfRecord;
import org.bitbucket.taltato.chemdb.molecule.RawDataMolecule;
import org.openscience.cdk.interfaces.IMolecule;

/**
 * 
 * <code>MoleculeDataAccessLayer</code> defines methods to manipulate Molecules directly in the database. Operations might include
 * SQL calls but the validation of Molecules is out of scope for implementations of this interface. 
 * 
 */
public interface MoleculeDataAccessLayer {

	/**
	 * Each insert variant returns an IMolecule for the stored substance.
	 */
	public IMolecule insertMolecule(String substance);
	public IMolecule insertMolecule(String substance, Map<String, String> properties);
	public IMolecule insertMolecule(IMolecule substance);

    /**
     * Insert all valid SdfRecords into Database. If SdfRecord records is invalid it will be ignored.
     * A small log will be written in a {@link SdfImportResult}. If <code>abortOnError</code> is true an invalid
     * record rolls back the whole import instead and its exception is thrown.
     */
    public SdfImportResult insertSdfRecords(BlockingQueue<SdfRecord> sdfRecords, Map<String, String> mappedProperties, boolean abortOnError);
	/**
	 * Both update variants take the molecule id as a string together with the new substance data.
	 */
	public IMolecule updateMolecule(String id, String substance);
	public IMolecule updateMoleculeAndProperties(String id, String substance, Map<String, String> properties);
    /**
     * Updates from an IMolecule that already carries its id; unlike the string variants it returns
     * nothing.
     */
    public void updateMolecule(IMolecule substance);
    /**
     * Delete a Molecule from database. A if no Molecule with provided id exists, nothing will happen on database level.
     * This is idempotent, aka deleting the same id twice will produce the same result as deleting once because if no
     * Molecule with provided id is in database nothing can be deleted.
     */
	public void deleteMolecule(String id);
	
	public IMolecule getMolecule(String id);
	/**
	 * Fetches several molecules at once by their ids, in contrast to the queue-based variant below
	 * that hands molecules to consumers one by one.
	 */
	public List<IMolecule> getMolecules(List<String> molIds);
    /**
     * Return all available molecules from the chemical database. This method will return empty molecules with only the
     * molecule ID set.
     * If initializing such a molecule using the initializeMoleculeFields() method a non empty list will be returned.
     * The method will continuously add molecules to the Producer-Consumer queue. It will stop once all molecules have been
     * added. In synchronous mode it will return once all molecules from the database have been consumed. In
     * asynchronous mode, it will return immediately after all molecules from the database have been added to the queue.
     * @param fetchedMols Must be in Producer-Consumer pattern
     * @return number of added molecules
     */
    public int getAllMolecules(BlockingQueue<IMolecule> fetchedMols);

    /**
     * Return all available molecules from the chemical database that have an ID contained in the provided List. This method will return empty molecules with only the
     * molecule ID set.
     * If initializing such a molecule using the initializeMoleculeFields() method a non empty list will be returned.
     * The method will continuously add molecules to the Producer-Consumer queue. It will stop once all molecules have been
     * added. In synchronous mode it will return once all molecules from the database have been consumed. In
     * asynchronous mode, it will return immediately after all molecules from the database have been added to the queue.
     * If a molecule id cannot be found in database a warning will be logged and iteration continues. At the end a "broken"
     * iteration error might be thrown depending on the provided list.
     * @param fetchedMols Must be in Producer-Consumer pattern
     * @param listOfMolIds List of molids for which molecules should be provided to consumers
     * @return number of added molecules
     */
    public int getMolecules(BlockingQueue<IMolecule> fetchedMols, List<String> listOfMolIds);

    /**
     * Return a raw data Molecule. This uncloses the data management systems raw database and provides a view on the
     * data as it it stored in database. (Usefull for migrations). This provides a limited set of data
     * and also requires a set of strings that is dependent on the specific Molecule class.
     */
    public List<RawDataMolecule> getRawStructureData(List<String> molIds);

    /**
     * Count of molecules currently stored in the database.
     */
    public int getNrOfMoleculesStored();

	/**
	 * The creator passed in when this layer was built by createMoleculeDataAccessLayer.
	 */
	public MoleculeCreator getMoleculeCreator();

	/**
	 * Factory method: dataSource is given as Object, so each implementation decides which concrete
	 * type it accepts; the table and column names are passed on to the new instance.
	 */
	public MoleculeDataAccessLayer createMoleculeDataAccessLayer(Object dataSource, String molTableName, String molIdColumnName, String structureColumnName, MoleculeCreator moleculeCreator);
}
