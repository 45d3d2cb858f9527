package org.bitbucket.taltato.chemdb.query;

import java.util.List;

/**
 * Defines how to search/query. returns a List of 
 * Strings of molecule-ids which match the query criteria.
 */
public interface ChemicalStructureQuery {

    /**
     * Searches.
     * @return List of molecule ids (Strings)
     */
    List<String> search();

    /**
     * Get the query structure.
     * @return query structure.
     */
    Object getQueryStructure();

    /**
     * Gets the List of all found molecule ids.
     * @return molecule ids list
     */
    List<String> getSearchHits();
}
