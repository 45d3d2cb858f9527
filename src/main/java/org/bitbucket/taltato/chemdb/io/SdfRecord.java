/*
 * Holds one SD file record, split into the molecule name, the molecule block text and its named
 * data properties.
 */
package org.bitbucket.taltato.chemdb.io;

import java.util.HashMap;
import java.util.Map;

public class SdfRecord {
    private String moleculeName;
    private String moleculeData;

    private HashMap<String, String> moleculeProperties = new HashMap<String, String>();

    public SdfRecord() {
        // The name defaults to empty, while the molecule data stays null until it is set.
        this.moleculeName = "";
    }

    public void addProperty(String name, String value) {
        // A repeated name replaces the earlier value, so the last one wins.
        moleculeProperties.put(name, value);
    }

    public String getMoleculeData() {
        return moleculeData;
    }

    public Map<String, String> getMoleculeProperties() {
        return moleculeProperties;
    }

    public void setMoleculeData(String moleculeData) {
        this.moleculeData = moleculeData;
    }

    public String getMoleculeName() {
        return moleculeName;
    }

    public void setMoleculeName(String moleculeName) {
        this.moleculeName = moleculeName;
    }
}
