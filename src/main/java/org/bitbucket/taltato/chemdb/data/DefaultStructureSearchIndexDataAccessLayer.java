/*
 * Reads and writes one search-index table in which each integer molid has a fingerprint blob, an
 * atom string, a bond string and a structure key. Each public method takes a fresh connection from
 * the DataSource, runs SQL built by the protected string builders at the bottom, closes the
 * connection in finally, and wraps any SQLException in DatabaseException. Readers either fill maps
 * keyed by the molid as a decimal string or build molecules and put them on a caller's
 * BlockingQueue, which needs a consumer draining it concurrently. Bulk writers send inserts in
 * batches of up to 1000 inside one transaction; single-row writers use auto-commit.
 */
package org.bitbucket.taltato.chemdb.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.sql.DataSource;

import org.bitbucket.taltato.chemdb.searchindex.Fingerprint;
import org.bitbucket.taltato.chemdb.searchindex.StructureSearchIndexEntry;
import org.bitbucket.taltato.chemdb.searchindex.StructureSearchMoleculeBuilder;
import org.openscience.cdk.interfaces.IMolecule;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Default implementation of {@link StructureSearchIndexDataAccessLayer} interface.
 */
public class DefaultStructureSearchIndexDataAccessLayer implements StructureSearchIndexDataAccessLayer{

    /**
     * Source of every connection; stays null on an instance made with the no-arg constructor.
     */
    private DataSource dataSource;
    /**
     * These names build every SQL string below and are also the labels read from result sets;
     * ATOMS and BONDS double as the outer keys of the map returned by getMoleculeStrings.
     */
    private final static String SEARCH_INDEX_TABLE_NAME = "StructureSearchIndex";
    private static final String MOLID = "molid";
    private static final String FINGERPRINT_COLUMN_NAME = "Fingerprint";
    private static final String ATOMS = "atoms";
    private static final String BONDS = "bonds";
    private static final String STRUCTURE_KEY = "structureKey";

    /**
     * Rows per executeBatch call: 2500 entries are sent as 1000 and 1000 inside the loop, then 500
     * by the executeBatch after it.
     */
    private final static int BATCH_SIZE_LIMIT = 1000;
    /**
     * Set only by the DataSource constructor, so it is null after the no-arg one.
     */
    private XLogger logger;

    /**
     * Leaves dataSource and logger null; such an instance can still serve as a prototype for
     * createSearchIndexDataAccessLayer, which reads no fields.
     */
    public DefaultStructureSearchIndexDataAccessLayer(){}

    public DefaultStructureSearchIndexDataAccessLayer(DataSource dataSource){
        this.dataSource = dataSource;
        this.logger = XLoggerFactory.getXLogger(getClass());
    }

    /**
     * The argument is cast to DataSource, so any other type fails with ClassCastException.
     */
    @Override
    public StructureSearchIndexDataAccessLayer createSearchIndexDataAccessLayer(Object dataSource){
        return new DefaultStructureSearchIndexDataAccessLayer((DataSource) dataSource);
    }

    /**
     * Loads every fingerprint in one query into a map keyed by molid string; if molid repeats, the
     * later row replaces the earlier one.
     */
    @Override
    public ConcurrentMap<String, Fingerprint> getFingerprints(){

        logger.entry();
        ConcurrentMap<String, Fingerprint> fingerprints = new ConcurrentHashMap<String, Fingerprint>();
        Statement stmt = null;
        ResultSet rs = null;

        Connection con = null;
        try {
            con = dataSource.getConnection();
            con.setAutoCommit(true);
            stmt = con.createStatement();
            rs = stmt.executeQuery(this.getSelectFingerprintsStatement());
            while (rs.next()){
                // The int column becomes the map key, so molid 42 is keyed "42".
                String id = Integer.toString(rs.getInt(MOLID));
                byte[] fp_byte = rs.getBytes(FINGERPRINT_COLUMN_NAME);
                Fingerprint fingerprint = new Fingerprint(id, fp_byte);
                fingerprints.put(id, fingerprint);
            }
            logger.exit(fingerprints);
            return fingerprints;

        } catch (SQLException  sqlEx) {
            throw new DatabaseException(sqlEx);
        }  finally{
            closeConnection(con);
        }
    }
    
    /**
     * Builds two id-keyed maps in a single pass, one for atom strings and one for bond strings,
     * and returns them under "atoms" and "bonds"; a row with molid 7 ends up as
     * result.get("atoms").get("7"). A null atoms or bonds column makes ConcurrentHashMap.put throw
     * NullPointerException.
     */
    @Override
    public Map<String, Map<String, String>> getMoleculeStrings(){
        logger.entry();
        Map<String, Map<String, String>> molecules = new ConcurrentHashMap<String, Map<String, String>>();
        ConcurrentMap<String, String> atoms = new ConcurrentHashMap<String, String>();
        ConcurrentMap<String, String> bonds = new ConcurrentHashMap<String, String>();
        Statement stmt = null;
        ResultSet rs = null;

        Connection con = null;
        try {
            con = dataSource.getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery(this.getSelectMoleculeStrings());
            while (rs.next()){
                String id = Integer.toString(rs.getInt(MOLID));
                String atom = rs.getString(ATOMS);
                String bond = rs.getString(BONDS);
                
                atoms.put(id, atom);
                bonds.put(id, bond);
            }
            molecules.put(ATOMS, atoms);
            molecules.put(BONDS, bonds);
            logger.exit(molecules);
            return molecules;

        } catch (SQLException sqlEx) {
            throw new DatabaseException(sqlEx);
        } finally{
            closeConnection(con);
        }
    }

    /**
     * Streams every index row into the queue as a molecule. put blocks while the queue is full, so
     * the method returns only after all rows are queued or the thread is interrupted. On interrupt
     * the flag is restored and the method returns normally with a partial queue. No end marker is
     * queued; the return itself signals completion.
     */
    @Override
    public void getAllMoleculesForSearch(BlockingQueue<IMolecule> fetchedMols){
        Connection con = null;
        PreparedStatement prepState = null;
        ResultSet rs = null;

        try {
            con = this.getConnection();
            prepState = con.prepareStatement(this.getSelectMoleculesFromIndex());
            rs = prepState.executeQuery();
            while (rs.next()){
                // The atom container is built from the stored strings alone; its ID is then set to
                // the molid from the same row.
                IMolecule mol = StructureSearchMoleculeBuilder.getBasicAtomContainer(rs.getString(ATOMS), rs.getString(BONDS));
                int molId = rs.getInt(MOLID);
                mol.setID(Integer.toString(molId));
                fetchedMols.put(mol);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (SQLException sqlEx) {
            throw new DatabaseException(sqlEx);
        } finally{
            closeConnection(con);
        }
    }

    /**
     * Reuses one prepared statement, running a query for each id in the collection's iteration
     * order. Only the first row per id is used. The molecule ID is the caller's string, not the
     * stored int: "007" queries molid 7 but yields a molecule with ID "007". A non-numeric id
     * throws NumberFormatException, which is not wrapped.
     */
    @Override
    public void getMoleculesForSearch(BlockingQueue<IMolecule> fetchedMols, Collection<String> listOfIds){
        Connection con = null;
        PreparedStatement getSingleMolecule = null;
        ResultSet rsSingleMolecule = null;
        try {
            con = getConnection();
            getSingleMolecule = con.prepareStatement(this.getSelectMoleculeFromIndex());
            for (String molId : listOfIds){
                getSingleMolecule.setInt(1, Integer.parseInt(molId));
                rsSingleMolecule = getSingleMolecule.executeQuery();
                // An id with no index row is passed over.
                if (!rsSingleMolecule.next()) {
                    continue;
                }
                IMolecule mol = StructureSearchMoleculeBuilder.getBasicAtomContainer(rsSingleMolecule.getString(ATOMS), rsSingleMolecule.getString(BONDS));
                mol.setID(molId);
                fetchedMols.put(mol);
            }        
        } catch (InterruptedException ex){
            Thread.currentThread().interrupt();
        }catch (SQLException sqlEx) {
            throw new DatabaseException(sqlEx);
        } finally {
            closeConnection(con);
        }
    }

    /**
     * Collects at most maxHits molids whose structure key equals the argument, in the order the
     * database returns them, since the query has no ORDER BY. With maxHits 2 and five matching
     * rows, two ids come back. With maxHits 0 or less the list is empty, although rs.next() still
     * runs once before the counter check.
     */
    @Override
    public List<String> getExactMatches(String structureKey, int maxHits) {
        List<String> molIds = new ArrayList<String>();
        Connection con = null;
        PreparedStatement getMatches = null;
        ResultSet rs = null;
        int counter = 0;
        try{
        con = getConnection();
        getMatches = con.prepareStatement(getSelectExactMatches());
        getMatches.setString(1, structureKey);
        rs = getMatches.executeQuery();
        while (rs.next() && counter < maxHits) {
            molIds.add(Integer.toString(rs.getInt(MOLID)));
            counter++;
        }

        return molIds;
        } catch (SQLException sqlEx){
            throw new DatabaseException(sqlEx);
        } finally{
            closeConnection(con);
        }
    }

    /**
     * Returns the key from the first row for the molid, or null when no row exists.
     */
    @Override
    public String getStructureKey(String molId) {
        Connection con = null;
        PreparedStatement getStructureKey = null;
        ResultSet rs = null;
        
        try{
        con = getConnection();
        getStructureKey = con.prepareStatement(getSelectStructureKey());
        getStructureKey.setInt(1, Integer.parseInt(molId));
        rs = getStructureKey.executeQuery();
        String structureKey;
        if(rs.next()){
            structureKey = rs.getString(STRUCTURE_KEY);
        } else {
            structureKey = null;
        }
        return structureKey;

        } catch (SQLException sqlEx){
            throw new DatabaseException(sqlEx);
        } finally{
            closeConnection(con);
        }
        
    }

    /**
     * Inserts all entries in batches within a single transaction. On failure the transaction is rolled back.
     */
    @Override
    public void saveIndexEntries(Collection<StructureSearchIndexEntry> indexEntries){
        logger.entry();
        PreparedStatement statement = null;
        Connection con = null;
        int batchCounter = 0;
        try{
            con = getConnection();
            // With auto-commit off, all batches form one transaction; rows sent by executeBatch
            // become permanent only at the commit after the loop.
            con.setAutoCommit(false);
            String stringSql = this.getInsertIndexEntryStatement();
            statement = con.prepareStatement(stringSql);
            for(StructureSearchIndexEntry entry : indexEntries){
                byte[] fp = entry.getFingerprint().getBytes();

                // Parameter indices follow the column order of getInsertIndexEntryStatement:
                // molid, fingerprint, atoms, bonds, structureKey.
                statement.setInt(1, Integer.parseInt(entry.getMolId()));
                statement.setBytes(2, fp);
                statement.setString(3, entry.getAtoms());
                statement.setString(4, entry.getBonds());
                statement.setString(5, entry.getStructureKey());
                statement.addBatch();
                batchCounter ++;
                if(batchCounter >= BATCH_SIZE_LIMIT){
                    statement.executeBatch();
                    batchCounter = 0;
                }
            }
            // Sends the remainder below 1000. For an empty collection this is an empty batch
            // followed by a commit of nothing.
            statement.executeBatch();        
            con.commit();
        } catch (SQLException sqlEx) {
            // Discards every batch already executed in this transaction. If the rollback itself
            // fails, its DatabaseException replaces the one for the original error.
            rollbackConnection(con);
            throw new DatabaseException(sqlEx);
        } finally{
            closeConnection(con);
        }
        logger.exit();
    }

    /**
     * Consumes entries from a queue filled by another thread and returns how many were added to
     * batches. The producer ends the import by interrupting this thread.
     */
    @Override
    public int saveIndexEntries(BlockingQueue<StructureSearchIndexEntry> queue){
        logger.entry();
        PreparedStatement statement = null;
        int counter = 0;
        Connection con = null;
        int batchCounter = 0;
        try{
            con = getConnection();
            con.setAutoCommit(false);
            String stringSql = this.getInsertIndexEntryStatement();
            logger.debug(stringSql);
            statement = con.prepareStatement(stringSql);
            // The loop condition is false only when the queue is empty and the interrupt flag is
            // set. Otherwise take waits for the next entry, and an interrupt reaching take leaves
            // through the InterruptedException handler below.
            while(queue.size() > 0 || !Thread.currentThread().isInterrupted()){
                StructureSearchIndexEntry entry = queue.take();
                byte[] fp = entry.getFingerprint().getBytes();

                statement.setInt(1, Integer.parseInt(entry.getMolId()));
                statement.setBytes(2, fp);
                statement.setString(3, entry.getAtoms());
                statement.setString(4, entry.getBonds());
                statement.setString(5, entry.getStructureKey());
                statement.addBatch();
                // counter is the method's total and never resets; batchCounter tracks only the
                // current batch.
                counter += 1;
                batchCounter ++;
                if(batchCounter >= BATCH_SIZE_LIMIT){
                    statement.executeBatch();
                    batchCounter = 0;
                }
            }
            statement.executeBatch();            
            con.commit();
            logger.exit(counter);
            return counter;
        } catch (InterruptedException ex){
            // interruption ends the import: store what has been collected so far
            try{
                // Flushes the partial batch and commits everything collected. With 2300 entries
                // taken, 2000 were already executed in the loop, 300 are sent here, and 2300 is
                // returned.
                statement.executeBatch();
                con.commit();
                logger.exit(counter);
                return counter;
            } catch (SQLException sqlEx){
                rollbackConnection(con);
                throw new DatabaseException(sqlEx);
            }
        } catch (SQLException sqlEx) {
            rollbackConnection(con);
            throw new DatabaseException(sqlEx);
        } finally{
            closeConnection(con);
        }
    }

    /**
     * Inserts one row, committed by executeUpdate because auto-commit is on. The molid is taken
     * from the fingerprint, not passed separately, and a duplicate molid fails as an SQLException
     * wrapped in DatabaseException.
     */
    @Override
    public void saveIndexEntry(Fingerprint fingerprint, String atoms, String bonds, String structureKey){
        logger.entry();
        PreparedStatement statement = null;
        Connection con = null;
        try{
            con = getConnection();
            con.setAutoCommit(true);
            String stringSql = this.getInsertIndexEntryStatement();
            statement = con.prepareStatement(stringSql);

            byte[] fp = fingerprint.getBytes();

            statement.setInt(1, Integer.parseInt(fingerprint.getMolId()));
            statement.setBytes(2, fp);
            statement.setString(3, atoms);
            statement.setString(4, bonds);
            statement.setString(5, structureKey);
            statement.executeUpdate();

            logger.exit();
        } catch (SQLException sqlEx) {
            throw new DatabaseException(sqlEx);

        } finally{
            closeConnection(con);
        }
    }

    @Override
    public void updateIndexEntry(Fingerprint fingerprint, String atoms, String bonds, String structureKey){
        logger.entry();
        PreparedStatement statement = null;
        Connection con = null;
        // The parse runs before the try, so a non-numeric id fails with NumberFormatException
        // before any connection is opened.
        int molId = Integer.parseInt(fingerprint.getMolId());
        try{
            con = getConnection();
            con.setAutoCommit(true);
            String stringSql = this.getUpdateIndexStatement();
            statement = con.prepareStatement(stringSql);

            byte[] fp = fingerprint.getBytes();

            // The four SET values take indices 1-4 and the WHERE molid takes index 5, matching
            // getUpdateIndexStatement. If no row has that molid, nothing changes and no error is
            // raised, because the update count is ignored.
            statement.setBytes(1, fp);
            statement.setString(2, atoms);
            statement.setString(3, bonds);
            statement.setString(4, structureKey);
            statement.setInt(5, molId);
            statement.executeUpdate();

            logger.exit();
        } catch (SQLException sqlEx) {
            throw new DatabaseException(sqlEx);

        } finally{
            closeConnection(con);
        }
    }

    /**
     * Removes the row for one molid; an id with no row deletes nothing and raises no error.
     */
    @Override
    public void deleteIndexEntry(String molId) {
        logger.entry();
        PreparedStatement statement = null;
        Connection con = null;
        try{
            con = getConnection();
            con.setAutoCommit(true);
            String stringSql = this.getDeleteIndexEntrytStatement();
            statement = con.prepareStatement(stringSql);

            statement.setInt(1, Integer.parseInt(molId));
            statement.executeUpdate();

            logger.exit();
        } catch(SQLException sqlEx){
            throw new DatabaseException(sqlEx);
        } finally{
            closeConnection(con);
        }
    }

    /**
     * Empties the whole index table in one statement.
     */
    @Override
    public void truncateIndexTable(){
        Statement statement = null;
        Connection con = null;
        try{
            con = this.getConnection();
            // A pooled connection may come back with auto-commit off from the batch inserts; the
            // truncate must be committed before the connection is closed.
            con.setAutoCommit(true);
            statement = con.createStatement();
            statement.execute(this.getTruncateFingerprintsStatement());
        } catch(SQLException sqlEx){
            throw new DatabaseException(sqlEx);
        } finally{
            closeConnection(con);
        }
    }

    /**
     * The null check covers failures in getConnection itself, where no connection exists to roll
     * back.
     */
    private void rollbackConnection(Connection con){
        if(con != null){
            try{
                con.rollback();
            } catch(SQLException sqlEx){
                throw new DatabaseException(sqlEx);
            }
        }
    }

    /**
     * Runs from finally blocks, so an SQLException here replaces any exception already leaving the
     * method.
     */
    private void closeConnection(Connection con){
        if(con != null){
            try{
                con.close();
            } catch(SQLException sqlEx){
                throw new DatabaseException(sqlEx);
            }
        }
    }

	/**
	 * Most methods get connections here, but getFingerprints and getMoleculeStrings call
	 * dataSource.getConnection directly, so overriding this method does not affect those two.
	 */
	public Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	/**
	 * Each SQL builder is protected and called at the moment of use, so a subclass that overrides
	 * one changes the statement its method runs.
	 */
	protected String getSelectFingerprintsStatement(){
        return "SELECT " + MOLID +", " + FINGERPRINT_COLUMN_NAME + " FROM " + SEARCH_INDEX_TABLE_NAME;
    }

	protected String getSelectMoleculeStrings(){
        return "SELECT " + MOLID + ", " + ATOMS + ", " + BONDS + " FROM " + SEARCH_INDEX_TABLE_NAME;
    }
    
    /**
     * Its single placeholder is the molid; the SQL is logged at debug level on every call.
     */
    protected String getSelectMoleculeFromIndex(){
        StringBuilder stringSql = new StringBuilder();
        stringSql.append("SELECT ").append(ATOMS).append(", ").append(BONDS).append(" FROM ");
        stringSql.append(SEARCH_INDEX_TABLE_NAME).append(" WHERE ").append(MOLID).append(" = ?");
        logger.debug("Select Molecule: {}", stringSql.toString());
        return stringSql.toString();
    }

    protected String getSelectMoleculesFromIndex(){
        StringBuilder stringSql = new StringBuilder();
        stringSql.append("SELECT ").append(MOLID).append(", ").append(ATOMS).append(", ").append(BONDS).append(" FROM ");
        stringSql.append(SEARCH_INDEX_TABLE_NAME);
        return stringSql.toString();
    }

    /**
     * Its placeholder is the structure key; with no ORDER BY, the row order depends on the
     * database.
     */
    protected String getSelectExactMatches(){
        return "SELECT " + MOLID + " FROM " + SEARCH_INDEX_TABLE_NAME + " WHERE " + STRUCTURE_KEY + " = ?";
    }

    protected String getSelectStructureKey(){
        return "SELECT " + STRUCTURE_KEY + " FROM " + SEARCH_INDEX_TABLE_NAME + " WHERE " + MOLID + " = ?";
    }
    
    /**
     * The column order here fixes the parameter indices 1-5 used by both saveIndexEntries methods
     * and saveIndexEntry.
     */
    protected String getInsertIndexEntryStatement(){
        return "INSERT INTO " + SEARCH_INDEX_TABLE_NAME + " (" + MOLID + ", " + FINGERPRINT_COLUMN_NAME + ", " + ATOMS + ", " + BONDS + ", " + STRUCTURE_KEY + ") VALUES (?,?,?,?,?)";
    }

    /**
     * Removes all rows, unlike deleteIndexEntry, which removes one molid.
     */
    protected String getTruncateFingerprintsStatement(){
        return "TRUNCATE TABLE " + SEARCH_INDEX_TABLE_NAME;
    }

    /**
     * The WHERE placeholder comes last, so the molid is bound at index 5.
     */
    protected String getUpdateIndexStatement(){
        return "UPDATE " + SEARCH_INDEX_TABLE_NAME + " SET " + FINGERPRINT_COLUMN_NAME + " = ?, " + ATOMS + " = ?, " + BONDS + " = ?, " + STRUCTURE_KEY + " = ? WHERE " + MOLID + " = ?";
    }

    protected String getDeleteIndexEntrytStatement(){
        return "DELETE FROM " + SEARCH_INDEX_TABLE_NAME + " WHERE " + MOLID + " = ?";
    }

    /**
     * Returns null for an instance built with the no-arg constructor.
     */
    public XLogger getLogger() {
        return logger;
    }
}
