package org.bitbucket.taltato.chemdb;

/**
 * Thrown when ChemDBObjectFactory cannot read its configuration or create a configured class.
 * Unchecked, like every ChemDBException.
 */
public class ConfigurationException extends ChemDBException {

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigurationException(Throwable cause) {
        super(cause);
    }
}
