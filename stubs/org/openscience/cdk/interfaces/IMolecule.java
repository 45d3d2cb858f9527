/*
 * Replacement for the CDK 1.4 type org.openscience.cdk.interfaces.IMolecule, which CDK 2.x
 * dropped and no registry serves. It hands everything on to CDK 2.12's IAtomContainer.
 */
package org.openscience.cdk.interfaces;

public interface IMolecule extends IAtomContainer {
}
