package org.bitbucket.taltato.chemdb.query;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;

/**
 * Defines how to search/query. returns a List of 
 * Strings of molecule-ids which match the query criteria.
 */
public interface ExtendedChemicalStructureQuery extends ChemicalStructureQuery {

    /**
     * Searches
     * @param hits
     */
    public void search(BlockingQueue<String> hits);

    /**
     * Searches in a List of given ids.
     * @param molIds
     * @param hits
     */
    public void searchIn(Collection<String> molIds, BlockingQueue<String> hits);
}
