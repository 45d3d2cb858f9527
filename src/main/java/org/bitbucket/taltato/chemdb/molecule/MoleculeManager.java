/*
 * Declares the operations for storing, reading, changing and deleting molecules, and for bulk SDF
 * import and export. In DefaultMoleculeManager each write goes first to the
 * MoleculeDataAccessLayer and then to the StructureSearchIndexManager, so stored data and the
 * structure search index change together.
 */
package org.bitbucket.taltato.chemdb.molecule;

import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.bitbucket.taltato.chemdb.data.MoleculeDataAccessLayer;
import org.bitbucket.taltato.chemdb.io.MoleculeImportError;
import org.bitbucket.taltato.chemdb.searchindex.StructureSearchIndexManager;
import org.openscience.cdk.interfaces.IMolecule;

public interface MoleculeManager {
	
	public IMolecule addMolecule(String moleculeData);
	
	public IMolecule addMolecule(String moleculeData, Map<String, String> properties);
	
	public IMolecule addMolecule(IMolecule mol);
	
	public IMolecule getMolecule(String molId);
	
	/**
	 * Update an existing Molecule.
	 * @param molId
	 * @param moleculeData
	 */
	public IMolecule updateMolecule(String molId, String moleculeData);
	
	public IMolecule updateMolecule(String molId, String moleculeData, Map<String, String> properties);
	
	public void updateMolecule(IMolecule mol);
	
	public void deleteMolecule(String molId);
	
	/**
	 * Returns the per-record import errors; in DefaultMoleculeManager this form passes null for
	 * the mapped properties.
	 */
	public List<MoleculeImportError> importSdf(Reader reader, boolean abortOnError);
	
	public List<MoleculeImportError> importSdf(Reader reader, boolean abortOnError, Map<String,String> mappedProperties);
	
	public void exportSdf(List<String> molIds, Writer writer);
	
	/**
	 * Returns a new manager over the given layers; DefaultMoleculeManager does not use its own
	 * fields here.
	 */
	public MoleculeManager createMoleculeManager(MoleculeDataAccessLayer moleculeDataAccessLayer,
			StructureSearchIndexManager structureSearchIndexManager);

}
