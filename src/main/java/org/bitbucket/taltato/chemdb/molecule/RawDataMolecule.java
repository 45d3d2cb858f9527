package org.bitbucket.taltato.chemdb.molecule;

/**
 * Holds a molecule id together with its raw molecule data.
 */
public class RawDataMolecule {
	
	/**
	 * Raw molecule text as given to the constructor; not parsed or checked.
	 */
	private String moleculeData;
	private String molId;
	
	
	public RawDataMolecule(String molId, String rawData) {
		this.molId  = molId;
		this.moleculeData = rawData;
	}
	
	public String getRawData() {
		return this.moleculeData;
	}
	
	public String getMolId() {
		return molId;
	}

}
