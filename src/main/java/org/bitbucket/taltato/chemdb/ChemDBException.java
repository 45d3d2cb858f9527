/*
 * Unchecked base exception for the library; its three constructors pass message and cause straight
 * to RuntimeException.
 */
package org.bitbucket.taltato.chemdb;

public class ChemDBException extends RuntimeException {
    
    public ChemDBException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public ChemDBException(String message) {
        super(message);
    }
    
    public ChemDBException(Throwable cause) {
        super(cause);
    }
    
}
