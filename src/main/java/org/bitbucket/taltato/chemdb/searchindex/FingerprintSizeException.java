/*
 * A ChemDBException subtype built from a message, optionally with a cause, both passed straight to
 * the parent constructor.
 */
package org.bitbucket.taltato.chemdb.searchindex;

import org.bitbucket.taltato.chemdb.ChemDBException;

public class FingerprintSizeException extends ChemDBException {

    public FingerprintSizeException(String message) {
        super(message);
    }

    public FingerprintSizeException(String message, Exception ex) {
        super(message, ex);
    }
}
