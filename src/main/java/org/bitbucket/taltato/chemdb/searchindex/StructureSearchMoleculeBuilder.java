package org.bitbucket.taltato.chemdb.searchindex;

import java.util.HashMap;
import java.util.Map;

import org.openscience.cdk.Atom;
import org.openscience.cdk.Bond;
import org.openscience.cdk.Molecule;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IMolecule;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Turns a molecule into the atoms and bonds strings of the search index and builds from them the
 * light molecule that substructure and SMARTS search match against.
 * <p>
 * atoms: one entry per atom, separated by ';', each "symbol,formal charge,implicit hydrogens,aromatic"
 * (aromatic is 1 or 0), e.g. "C,0,3,0;O,0,1,0".<br>
 * bonds: one entry per bond, separated by ';', each "first atom,second atom,order,aromatic", where the
 * atoms are positions in the atoms string, e.g. "0,1,SINGLE,0". A one-atom molecule has an empty bonds
 * string.
 * </p>
 */
public final class StructureSearchMoleculeBuilder {

    private static final String ENTRY_SEPARATOR = ";";
    private static final String FIELD_SEPARATOR = ",";

    private StructureSearchMoleculeBuilder() {
    }

    /**
     * The molecule's atoms in container order; position i is atom i in both strings.
     */
    public static IAtom[] getAtomArray(IMolecule mol) {
        return AtomContainerManipulator.getAtomArray(mol);
    }

    public static String atomsAsString(IAtom[] atoms) {
        StringBuilder atomString = new StringBuilder();
        for (IAtom atom : atoms) {
            if (atomString.length() > 0) {
                atomString.append(ENTRY_SEPARATOR);
            }
            atomString.append(atom.getSymbol()).append(FIELD_SEPARATOR);
            atomString.append(atom.getFormalCharge() == null ? 0 : atom.getFormalCharge()).append(FIELD_SEPARATOR);
            atomString.append(atom.getImplicitHydrogenCount() == null ? 0 : atom.getImplicitHydrogenCount()).append(FIELD_SEPARATOR);
            atomString.append(atom.isAromatic() ? 1 : 0);
        }
        return atomString.toString();
    }

    public static String bondsAsString(IAtom[] atoms, IMolecule mol) {
        Map<IAtom, Integer> positions = new HashMap<IAtom, Integer>();
        for (int i = 0; i < atoms.length; i++) {
            positions.put(atoms[i], i);
        }
        StringBuilder bondString = new StringBuilder();
        for (IBond bond : mol.bonds()) {
            if (bondString.length() > 0) {
                bondString.append(ENTRY_SEPARATOR);
            }
            bondString.append(positions.get(bond.getBegin())).append(FIELD_SEPARATOR);
            bondString.append(positions.get(bond.getEnd())).append(FIELD_SEPARATOR);
            bondString.append(bond.getOrder() == null ? IBond.Order.UNSET : bond.getOrder()).append(FIELD_SEPARATOR);
            bondString.append(bond.isAromatic() ? 1 : 0);
        }
        return bondString.toString();
    }

    public static IMolecule getBasicAtomContainer(String atoms, String bonds) {
        IMolecule mol = new Molecule();
        for (String atomEntry : atoms.split(ENTRY_SEPARATOR)) {
            if (atomEntry.isEmpty()) {
                continue;
            }
            String[] fields = atomEntry.split(FIELD_SEPARATOR);
            IAtom atom = new Atom(fields[0]);
            atom.setFormalCharge(Integer.valueOf(fields[1]));
            atom.setImplicitHydrogenCount(Integer.valueOf(fields[2]));
            atom.setIsAromatic(fields[3].equals("1"));
            mol.addAtom(atom);
        }
        for (String bondEntry : bonds.split(ENTRY_SEPARATOR)) {
            if (bondEntry.isEmpty()) {
                continue;
            }
            String[] fields = bondEntry.split(FIELD_SEPARATOR);
            IBond bond = new Bond(mol.getAtom(Integer.parseInt(fields[0])), mol.getAtom(Integer.parseInt(fields[1])),
                    IBond.Order.valueOf(fields[2]));
            bond.setIsAromatic(fields[3].equals("1"));
            mol.addBond(bond);
        }
        return mol;
    }
}
