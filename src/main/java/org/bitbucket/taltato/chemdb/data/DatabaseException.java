/*
 * Wraps an SQLException as an unchecked ChemDBException, keeping it as the cause.
 */
package org.bitbucket.taltato.chemdb.data;

import java.sql.SQLException;

import org.bitbucket.taltato.chemdb.ChemDBException;

public class DatabaseException extends ChemDBException{
    
    public DatabaseException(SQLException sqlEx) {
        super(sqlEx);
    }
    
}
