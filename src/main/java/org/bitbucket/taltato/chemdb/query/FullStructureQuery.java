/*
 * Finds molecules whose structure matches a query exactly. search() has the
 * StructureSearchIndexManager turn the query into a structure key, then asks that manager's search
 * index data access layer for the ids stored under the key, capped at maxHits. The result is kept
 * so that getSearchHits can return copies of it afterwards.
 */
package org.bitbucket.taltato.chemdb.query;

import java.util.ArrayList;
import java.util.List;

import org.bitbucket.taltato.chemdb.searchindex.StructureSearchIndexManager;
import org.openscience.cdk.interfaces.IMolecule;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class FullStructureQuery implements ChemicalStructureQuery {

    private final IMolecule queryStructure;
    private final int maxHits;
    private final StructureSearchIndexManager manager;
    private List<String> queryResults;
    private boolean isQueryFinished = false;

    private static final XLogger logger = XLoggerFactory.getXLogger("FullStructureQuery");

    public FullStructureQuery(IMolecule queryStructure, int maxHits,
            StructureSearchIndexManager manager) {
        this.queryStructure = queryStructure;
        this.manager = manager;
        this.maxHits = maxHits;
    }

    public FullStructureQuery(IMolecule queryStructure,
            StructureSearchIndexManager manager) {
        // Integer.MAX_VALUE as maxHits means the cap is never reached in practice.
        this(queryStructure, Integer.MAX_VALUE, manager);
    }

    @Override
    public List<String> search() {
        logger.entry(queryStructure, maxHits);

        String structureKey = manager.generateStructureKey(queryStructure);
        logger.debug("StructureKey of Query: {}", structureKey);
        queryResults = manager.getSearchIndexDataAccessLayer().getExactMatches(structureKey, maxHits);
        isQueryFinished = true;
        logger.exit(queryResults);
        return queryResults;
    }

    @Override
    public List<String> getSearchHits() {
        // Returns null until search() has completed once; after that it returns a copy, so callers
        // cannot change the stored results.
        if (isQueryFinished) {
            return new ArrayList<String>(queryResults);
        } else {
            return null;
        }
    }

    @Override
    public IMolecule getQueryStructure() {
        return queryStructure;
    }
}
