/*
 * Contract for turning molecule text or streams into CDK molecules and back, plus a factory method
 * that returns a fresh creator.
 */
package org.bitbucket.taltato.chemdb.formats;

import java.io.InputStream;

import org.openscience.cdk.interfaces.IMolecule;

public interface MoleculeCreator {

    IMolecule createMolecule(String molId, String data);

    IMolecule createMolecule(String molId, InputStream is);

    String getStringData(IMolecule mol);

    MoleculeCreator createMoleculeCreator();
}
