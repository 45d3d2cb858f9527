/*
 * Replacement for the CDK 1.4 class org.openscience.cdk.Molecule, which CDK 2.x dropped and no
 * registry serves. It hands everything on to CDK 2.12's AtomContainer.
 */
package org.openscience.cdk;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IMolecule;

public class Molecule extends AtomContainer implements IMolecule {

    public Molecule() {
        super();
    }

    public Molecule(int atomCount, int bondCount, int lonePairCount, int singleElectronCount) {
        super(atomCount, bondCount, lonePairCount, singleElectronCount);
    }

    public Molecule(IAtomContainer container) {
        super(container);
    }
}
