/*
 * Stores molecules as rows of one database table through JDBC: a structure column holds each
 * molecule's text data, a generated id column identifies it, and any other columns can hold
 * property values. The constructor reads the table's columns and their JDBC types into
 * moleculeTableFields, which the later steps use to build the property-aware SELECT, to filter
 * incoming properties and to choose how each value is bound. Each public operation opens its own
 * connection from the DataSource and closes it before returning, converting between text and
 * IMolecule through the configured MoleculeCreator. insertSdfRecords drains a queue of SDF records
 * in one transaction until an "END" record arrives or it is interrupted. getMolecules feeds ids
 * into a shared queue read by MoleculeFetcher tasks on a thread pool, and each fetcher puts
 * finished molecules into the caller's queue.
 */
package org.bitbucket.taltato.chemdb.data;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.bitbucket.taltato.chemdb.ChemDBException;
import org.bitbucket.taltato.chemdb.formats.MoleculeCreationException;
import org.bitbucket.taltato.chemdb.formats.MoleculeCreator;
import org.bitbucket.taltato.chemdb.formats.MolfileMoleculeCreator;
import org.bitbucket.taltato.chemdb.io.MoleculeImportError;
import org.bitbucket.taltato.chemdb.io.SdfImportResult;
import org.bitbucket.taltato.chemdb.io.SdfRecord;
import org.bitbucket.taltato.chemdb.molecule.RawDataMolecule;
import org.openscience.cdk.interfaces.IMolecule;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * The no-argument constructor leaves every field null. A working instance comes from the
 * five-argument constructor, which createMoleculeDataAccessLayer calls.
 */
public final class DefaultMoleculeDataAccessLayer implements MoleculeDataAccessLayer {

    /**
     * Each public operation takes a fresh connection from this source and closes it in a finally
     * block.
     */
    private DataSource dataSource;
    /**
     * Compared with ORACLE_DATABASE_NAME in getPreparedStatement to choose how generated keys are
     * requested.
     */
    private String databaseProductName;
    private String moleculeTableName;
    private String moleculeIdColumnName;
    private String structureColumnName;
    /**
     * Maps upper-cased column name to its java.sql.Types code. It is filled once in the
     * constructor and only read afterwards, including from fetcher threads.
     */
    private Map<String, Integer> moleculeTableFields;
    private XLogger logger;
    /**
     * Pool size for getMolecules. It starts at the processor count and can be changed with
     * setNrOfFetcherThreads.
     */
    private int nrOfFetcherThreads;
    /**
     * Converts stored text to IMolecule when reading and IMolecule to text when writing, so it
     * fixes the format kept in the structure column.
     */
    private MoleculeCreator moleculeCreator;
    //sql statements
    private String sqlSelectMolIds;
    /**
     * Binds only the structure column, and the database supplies the id.
     */
    private String sqlInsertMolecule;
    private String sqlUpdateMolecule;
    private String sqlDeleteMolecule;
    private String sqlCountMolecules;
    /**
     * Selects every column in moleculeTableFields for one id. It is shared by getMolecule and
     * every MoleculeFetcher.
     */
    private String sqlSelectMoleculeWithProperties;
    
    /**
     * Evaluated once when the class loads.
     */
    private static final int DEFAULT_NUMBER_OF_FETCHER_THREADS = Runtime.getRuntime().availableProcessors();
    /**
     * Matched against the JDBC product name by exact, case-sensitive equality.
     */
    private static final String ORACLE_DATABASE_NAME = "Oracle";

    public DefaultMoleculeDataAccessLayer() {
    }

    /**
     * Connects once to read column metadata, then prebuilds the fixed SQL strings. Any
     * SQLException becomes a DatabaseException, so construction fails if the database cannot be
     * reached.
     */
    public DefaultMoleculeDataAccessLayer(DataSource dataSource, String molTableName,
            String molIdColumnName, String structureColumnName, MoleculeCreator moleculeCreator) {
        this.dataSource = dataSource;
        this.moleculeTableName = molTableName;
        this.moleculeIdColumnName = molIdColumnName;
        this.structureColumnName = structureColumnName;
        this.logger = XLoggerFactory.getXLogger(getClass());
        this.moleculeCreator = moleculeCreator;
        this.nrOfFetcherThreads = DEFAULT_NUMBER_OF_FETCHER_THREADS;

        //get list of table fields
        //and test connectivity to database
        moleculeTableFields = new HashMap<String, Integer>();
        try {
            // This connection is used only for the metadata lookup.
            Connection conn = dataSource.getConnection();
            DatabaseMetaData metaData = conn.getMetaData();
            // Stored for the generated-key choice made on every insert and update.
            databaseProductName = metaData.getDatabaseProductName();
            // The table name is unquoted in every statement, so it is looked up in the case the
            // database stores unquoted names in; otherwise no columns would be found.
            String storedTableName = metaData.storesUpperCaseIdentifiers() ? molTableName.toUpperCase()
                    : metaData.storesLowerCaseIdentifiers() ? molTableName.toLowerCase() : molTableName;
            // Null catalog and schema arguments do not narrow the search, so columns of a table
            // with this name in any visible schema are collected.
            ResultSet rsColumns = metaData.getColumns(null, null, storedTableName, null);
            while (rsColumns.next()) {
                String columnName = rsColumns.getString("COLUMN_NAME");
                // Keys are upper-cased so that later lookups with property.toUpperCase() match
                // whatever case the database reports. A repeated column name overwrites the
                // earlier entry.
                columnName = columnName.toUpperCase();
                Integer dataType = rsColumns.getInt("DATA_TYPE");
                moleculeTableFields.put(columnName, dataType);
            }
            rsColumns.close();
            conn.close();
            
            // now we can create all SQL statements
            this.sqlSelectMolIds = getSelectAllMolIds();

            this.sqlInsertMolecule = getInsertMoleculeSql();

            this.sqlUpdateMolecule = getUpdateMoleculeSql();

            this.sqlDeleteMolecule = getDeleteMoleculeStatement();

            this.sqlCountMolecules = getCountMoleculesSql();

            this.sqlSelectMoleculeWithProperties = getMoleculeWithPropertiesSql();
            
        } catch (SQLException sqlEx) {
            throw new DatabaseException(sqlEx);
        }
    }

    @Override
    public DefaultMoleculeDataAccessLayer createMoleculeDataAccessLayer(Object dataSource, String molTableName, String molIdColumnName, String structureColumnName, MoleculeCreator moleculeCreator) {
        // The Object argument must be a DataSource, or the cast throws ClassCastException.
        return new DefaultMoleculeDataAccessLayer((DataSource) dataSource, molTableName, molIdColumnName, structureColumnName, moleculeCreator);
    }

    @Override
    public IMolecule insertMolecule(String moleculeData) {
        logger.entry(moleculeData);

        Connection connection = null;
        IMolecule mol = null;

        try {
            // "0" is a placeholder id that is replaced by the generated key at the setID call
            // below.
            mol = getMoleculeCreator().createMolecule("0", moleculeData);
            connection = getConnection();
            int newId = insertMolecule(moleculeData, connection);
            mol.setID(Integer.toString(newId));
            logger.exit(mol);
            return mol;
        } catch (SQLException sqlEx) {
            throw new DatabaseException(sqlEx);
        } finally {
            closeConnection(connection);
        }
    }

    @Override
    public IMolecule insertMolecule(String moleculeData, Map<String, String> properties) {
        logger.entry(moleculeData, properties);

        Connection connection = null;
        IMolecule mol = null;

        try {
            mol = getMoleculeCreator().createMolecule("0", moleculeData);
            connection = getConnection();
            int newId;
            if (properties != null && properties.size() > 0) {
                Map<String, String> mappedProperties = new HashMap<String, String>();
                for (String property : properties.keySet()) {
                    if (moleculeTableFields.containsKey(property.toUpperCase())) {
                        mappedProperties.put(property, property);
                    }
                }
                newId = insertMolecule(moleculeData, properties, mappedProperties, connection);
            } else {
                newId = insertMolecule(moleculeData, connection);
            }
            mol.setID(Integer.toString(newId));
            logger.exit(mol);
            return mol;
        } catch (SQLException sqlEx) {
            throw new DatabaseException(sqlEx);
        } finally {
            closeConnection(connection);
        }
    }

    @Override
    public IMolecule insertMolecule(IMolecule mol) {
        logger.entry(mol);

        Connection connection = null;
        try {
            String moleculeData = getMoleculeCreator().getStringData(mol);

            connection = getConnection();
            int newId;
            if (mol.getProperties().size() > 0) {
                Map<String, String> properties = new HashMap<String, String>();

                // Keys and values are converted with toString, so every property is bound from its
                // text form; a null value becomes "null" and is bound as SQL NULL.
                for (Object property : mol.getProperties().keySet()) {
                    properties.put(property.toString(), String.valueOf(mol.getProperties().get(property)));
                }
                Map<String, String> mappedProperties = new HashMap<String, String>();
                for (String property : properties.keySet()) {
                    if (moleculeTableFields.containsKey(property.toUpperCase())) {
                        mappedProperties.put(property, property);
                    }
                }
                newId = insertMolecule(moleculeData, properties, mappedProperties, connection);
            } else {
                newId = insertMolecule(moleculeData, connection);
            }
            mol.setID(Integer.toString(newId));
            logger.exit(mol);
            return mol;
        } catch (SQLException sqlEx) {
            throw new DatabaseException(sqlEx);
        } finally {
            closeConnection(connection);
        }
    }

    private int insertMolecule(String moleculeData, Connection connection) throws SQLException {
        // Takes a connection that the caller opened and will close, so several inserts can share
        // one connection or transaction. The structure is the only parameter.
        logger.entry(moleculeData, connection);

        PreparedStatement statement = null;
        // Starts at -1, but the method returns either a key read from the database or throws.
        int newId = -1;

        try {
            statement = getPreparedStatement(connection, sqlInsertMolecule);
            if (moleculeData == null) {
                statement.setNull(1, Types.VARCHAR);
            } else {
                statement.setString(1, moleculeData);
            }
            statement.executeUpdate();
            ResultSet keys = statement.getGeneratedKeys();
            // The new id is the first column of the generated-keys row. With no row,
            // ChemDBException aborts the insert path.
            if (keys == null || !keys.next()) {
                throw new ChemDBException("Failed to retrieve auto-generated key. This indicates your database is not supported.");
            } else {
                newId = keys.getInt(1);
            }
            logger.exit(newId);
            return newId;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    @Override
    public SdfImportResult insertSdfRecords(BlockingQueue<SdfRecord> sdfRecords, Map<String, String> mappedProperties, boolean abortOnError) {
        Connection connection = null;
        String molFile = null;
        List<IMolecule> importedMols = new ArrayList<IMolecule>();
        List<MoleculeImportError> errors = new ArrayList<MoleculeImportError>();
        boolean hasMappedProperties;
        if (mappedProperties == null || mappedProperties.isEmpty()) {
            hasMappedProperties = false;
        } else {
            hasMappedProperties = true;
        }


        try {
            connection = getConnection();
            // Auto-commit is off, so all records of this call form one transaction: committed at
            // the end or after an interrupt, and rolled back when abortOnError stops the import.
            connection.setAutoCommit(false);
            // Records are always parsed as molfiles here, then re-serialised with the configured
            // creator, so the stored text is in that creator's format.
            MolfileMoleculeCreator molfileMoleculeCreator = new MolfileMoleculeCreator();
            IMolecule mol = null;
            String moleculeData = null;
            int molId = -1;

            while (sdfRecords.size() > 0 || !Thread.currentThread().isInterrupted()) {
                try {
                    // The 100 ms timeout lets the loop re-check the interrupt status while the
                    // queue stays empty.
                    SdfRecord sdfRecord = sdfRecords.poll(100, TimeUnit.MILLISECONDS);
                    if (sdfRecord == null) {
                        continue;
                    } else {
                        molFile = sdfRecord.getMoleculeData();

                        // end marker: no more records will follow
                        if (molFile.equals("END")) {
                            // Leaves the loop so the commit below runs. Records queued after END
                            // stay in the queue.
                            break;
                        }
                        mol = molfileMoleculeCreator.createMolecule("0", molFile);
                        if (mol != null) {
                            moleculeData = moleculeCreator.getStringData(mol);

                            if (hasMappedProperties) {
                                // Values come from the record and column names from the caller's
                                // map. For example, a mapping {"MolWeight":"MW"} binds the
                                // record's MolWeight value to column MW.
                                molId = insertMolecule(moleculeData, sdfRecord.getMoleculeProperties(), mappedProperties, connection);
                            } else {
                                molId = insertMolecule(moleculeData, connection);
                            }
                            if (molId != -1) {
                                String idString = Integer.toString(molId);
                                if (mol.getAtomCount() > 0) {
                                    // recreate the molecule from the stored data with its new id
                                    mol = moleculeCreator.createMolecule(idString, moleculeData);
                                } else {
                                    // molecule without atoms: only assign the new id
                                    mol.setID(idString);
                                }
                                
                                if (mol != null) {
                                    importedMols.add(mol);
                                }
                            }
                        }
                    }
                } catch (MoleculeCreationException ex) {
                    // When the failure comes from re-creating the molecule after its insert, the
                    // row is already written but the molecule is listed as an error instead of
                    // being imported.
                    if (!abortOnError) {
                        logger.catching(ex);
                        // The error keeps the original molfile text so the caller can see which
                        // record failed.
                        errors.add(new MoleculeImportError(ex.getMessage(), molFile));
                    }else {
                        // Undoes every row inserted by this call, then rethrows. The finally block
                        // still closes the connection.
                        rollbackConnection(connection);
                        throw ex;
                    }
                }
            }
            connection.commit();
            // wake up threads waiting on the queue
            synchronized (sdfRecords) {
                sdfRecords.notifyAll();
            }
            return new SdfImportResult(importedMols, errors);
        } catch (SQLException sqlEx) {
            throw new DatabaseException(sqlEx);
        } catch (InterruptedException ex) {
            // always restore the interrupted status
            Thread.currentThread().interrupt();
            // An interrupt is treated as a normal end: rows inserted so far are committed and
            // reported.
            commitConnection(connection);
            return new SdfImportResult(importedMols, errors);
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Builds the INSERT from the mapping: each mapped column that exists in the table adds one
     * column and one placeholder. Table and column names are concatenated into the SQL text, and
     * values are bound as parameters. For example, mapping {"logP":"LOGP"} with value "2.3" on a
     * DOUBLE column gives INSERT INTO table (structure, LOGP) VALUES(?,?) with 2.3 bound as a
     * double.
     */
    private int insertMolecule(String moleculeData, Map<String, String> propertyValues, Map<String, String> mappedProperties, Connection connection) throws SQLException {
        logger.entry(moleculeData, propertyValues, mappedProperties, connection);

        PreparedStatement statement = null;
        int nrOfProperties = 0;
        ArrayList<Integer> columnTypes = new ArrayList<Integer>();
        ArrayList<String> values = new ArrayList<String>();

        StringBuilder strSql = new StringBuilder();
        strSql.append("INSERT INTO ");
        strSql.append(getMolTableName());
        strSql.append(" (");
        strSql.append(getStructureColumnName());

        // The same pass fills values and columnTypes, so entry i of both lists belongs to the i-th
        // appended column, which is parameter i+2. The order follows the map's iteration order.
        for (String propertyName : mappedProperties.keySet()) {
            String columnName = mappedProperties.get(propertyName);
            String upperCaseColumn = columnName.toUpperCase();
            if (moleculeTableFields.containsKey(upperCaseColumn)) {
                nrOfProperties++;
                strSql.append(", ");
                strSql.append(columnName);
                // A property that is mapped but absent from propertyValues yields null here, which
                // is later bound as SQL NULL.
                values.add(propertyValues.get(propertyName));
                columnTypes.add(moleculeTableFields.get(upperCaseColumn));
            }
        }
        // One placeholder for the structure, plus one for each property.
        strSql.append(") VALUES(?");
        for (int i = 0; i < nrOfProperties; i++) {
            strSql.append(",?");
        }
        strSql.append(")");
        String sqlCommand = strSql.toString();
        getLogger().trace(sqlCommand);

        try {
            statement = getPreparedStatement(connection, sqlCommand);
            // Unlike the structure-only insert, this path also binds an empty or "null" structure
            // string as SQL NULL.
            setPreparedStatementParameters(statement, moleculeData, nrOfProperties, columnTypes, values);

            int newId = -1;

            statement.executeUpdate();
            ResultSet keys = statement.getGeneratedKeys();
            if (keys == null || !keys.next()) {
                throw new ChemDBException("Failed to retrieve auto-generated key. This indicates your database is not supported.");
            } else {
                newId = keys.getInt(1);
            }
            logger.exit(newId);
            return newId;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    @Override
    public IMolecule updateMolecule(String molId, String moleculeData) {

        logger.entry(moleculeData);

        if (molId == null) {
            throw new IllegalArgumentException("molId can not be null.");
        }
        if (molId.isEmpty()) {
            throw new IllegalArgumentException("molId can not be an empty String");
        }

        // A non-numeric id such as "abc" throws NumberFormatException here. "-5" is rejected on
        // the next line, and "0" is accepted.
        Integer numericId = Integer.parseInt(molId);
        if (numericId < 0) {
            throw new IllegalArgumentException("molId can not be a negative number");
        }

        Connection connection = null;
        IMolecule mol = null;
        try {
            // Parsing comes before the connection, so invalid data leaves the row untouched.
            mol = getMoleculeCreator().createMolecule(molId, moleculeData);
            connection = getConnection();
            updateMolecule(numericId, moleculeData, connection);
            logger.exit(mol);
            return mol;
        } catch (SQLException sqlEx) {
            throw new DatabaseException(sqlEx);
        } finally {
            closeConnection(connection);
        }
    }

    @Override
    public IMolecule updateMoleculeAndProperties(String molId, String moleculeData, Map<String, String> properties) {

        logger.entry(moleculeData);

        if (molId == null) {
            throw new IllegalArgumentException("molId can not be null.");
        }
        if (molId.isEmpty()) {
            throw new IllegalArgumentException("molId can not be an empty String");
        }

        Integer numericId = Integer.parseInt(molId);
        if (numericId < 0) {
            throw new IllegalArgumentException("molId can not be a negative number");
        }

        Connection connection = null;
        IMolecule mol = null;
        try {
            mol = getMoleculeCreator().createMolecule(molId, moleculeData);
            connection = getConnection();
            if (properties != null && properties.size() > 0) {
                Map<String, String> mappedProperties = new HashMap<String, String>();
                for (String property : properties.keySet()) {
                    if (moleculeTableFields.containsKey(property.toUpperCase())) {
                        mappedProperties.put(property, property);
                        // The upper-case key matches the names setMoleculeProperties uses when the
                        // row is read back.
                        mol.setProperty(property.toUpperCase(), properties.get(property));
                    }
                }
                updateMoleculeAndProperties(numericId, moleculeData, properties, mappedProperties, connection);
            } else {
                updateMolecule(numericId, moleculeData, connection);
            }
            logger.exit(mol);
            return mol;
        } catch (SQLException sqlEx) {
            throw new DatabaseException(sqlEx);
        } finally {
            closeConnection(connection);
        }
    }

    @Override
    public void updateMolecule(IMolecule mol) {
        logger.entry(mol);

        Connection connection = null;

        String idString = mol.getID();
        if (idString == null || idString.equals("")) {
            throw new IllegalArgumentException("ID of Molecule to update is not set.");
        }
        // An id that is not an integer throws NumberFormatException before any connection is
        // opened.
        Integer molId = Integer.parseInt(idString);


        try {
            String moleculeData = getMoleculeCreator().getStringData(mol);
            connection = getConnection();
            if (mol.getProperties().size() > 0) {
                Map<String, String> properties = new HashMap<String, String>();
                for (Object property : mol.getProperties().keySet()) {
                    properties.put(property.toString(), String.valueOf(mol.getProperties().get(property)));
                }
                Map<String, String> mappedProperties = new HashMap<String, String>();
                for (String property : properties.keySet()) {
                    if (moleculeTableFields.containsKey(property.toUpperCase())) {
                        mappedProperties.put(property, property);
                    }
                }
                updateMoleculeAndProperties(molId, moleculeData, properties, mappedProperties, connection);
            } else {
                updateMolecule(molId, moleculeData, connection);
            }

            logger.exit(molId);
        } catch (SQLException sqlEx) {
            throw new DatabaseException(sqlEx);
        } finally {
            closeConnection(connection);
        }
    }

    private void updateMolecule(Integer molId, String moleculeData, Connection connection) throws SQLException {
        // The parameter order is structure first, then id, matching getUpdateMoleculeSql.
        logger.entry(molId, moleculeData, connection);

        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(sqlUpdateMolecule);
            statement.setString(1, moleculeData);
            statement.setInt(2, molId);

            statement.executeUpdate();
            logger.exit();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Builds the UPDATE like the property insert: SET structure = ?, then col = ? for each mapped
     * column that exists, then WHERE id = ?. For example, two matched properties give SET
     * structure = ?, A = ?, B = ? WHERE id = ?.
     */
    private void updateMoleculeAndProperties(Integer molId, String moleculeData, Map<String, String> propertyValues,
            Map<String, String> mappedProperties, Connection connection) throws SQLException {
        logger.entry(moleculeData, propertyValues, mappedProperties, connection);

        PreparedStatement statement = null;
        int nrOfProperties = 0;
        ArrayList<Integer> columnTypes = new ArrayList<Integer>();
        ArrayList<String> values = new ArrayList<String>();


        StringBuilder strSql = new StringBuilder();
        strSql.append("UPDATE ");
        strSql.append(getMolTableName());
        strSql.append(" SET ");
        strSql.append(getStructureColumnName());
        strSql.append(" = ?");

        for (String propertyName : mappedProperties.keySet()) {
            String columnName = mappedProperties.get(propertyName);
            String upperCaseColumn = columnName.toUpperCase();
            if (moleculeTableFields.containsKey(upperCaseColumn)) {
                nrOfProperties++;
                strSql.append(", ");
                strSql.append(columnName);
                strSql.append(" = ?");
                values.add(propertyValues.get(propertyName));
                columnTypes.add(moleculeTableFields.get(upperCaseColumn));
            }
        }
        strSql.append(" WHERE ");
        strSql.append(getMolIdColumnName());
        strSql.append(" = ?");

        String sqlCommand = strSql.toString();
        getLogger().trace(sqlCommand);

        try {
            statement = getPreparedStatement(connection, sqlCommand);
            setPreparedStatementParameters(statement, moleculeData, nrOfProperties, columnTypes, values);

            // The id follows the structure and every property, so with two properties it is
            // parameter 4.
            statement.setInt(nrOfProperties + 2, molId);

            statement.executeUpdate();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Binds the structure as parameter 1 and property i as parameter i+2, converting each text
     * value by the column's JDBC type. A value that fails to parse is logged and bound as NULL
     * instead of failing the statement. For example, an INTEGER column gets "12" as 12, while
     * "12.5" becomes NULL.
     */
    private void setPreparedStatementParameters(PreparedStatement statement, String moleculeData, int nrOfProperties, ArrayList<Integer> columnTypes, ArrayList<String> values) throws SQLException {
        if (moleculeData == null || moleculeData.equals("") || moleculeData.equalsIgnoreCase("null")) {
            statement.setNull(1, Types.VARCHAR);
        } else {
            statement.setString(1, moleculeData);
        }

        for (int i = 0; i < nrOfProperties; i++) {
            int statementIndex = i + 2;
            // Empty text or the literal "null" in any case counts as no value. This also catches
            // the "null" that String.valueOf produces for null property values.
            if (values.get(i) == null || values.get(i).equals("") || values.get(i).equalsIgnoreCase("null")) {
                statement.setNull(statementIndex, columnTypes.get(i));
            } else if (columnTypes.get(i) == Types.VARCHAR || columnTypes.get(i) == Types.CHAR || columnTypes.get(i) == Types.LONGVARCHAR) {
                statement.setString(statementIndex, values.get(i));
            } else if (columnTypes.get(i) == Types.INTEGER) {
                try {
                    int value = Integer.parseInt(values.get(i));
                    statement.setInt(statementIndex, value);
                } catch (NumberFormatException ex) {
                    logger.catching(ex);
                    statement.setNull(statementIndex, columnTypes.get(i));
                }
            } else if (columnTypes.get(i) == Types.SMALLINT || columnTypes.get(i) == Types.TINYINT) {
                try {
                    short value = Short.parseShort(values.get(i));
                    statement.setShort(statementIndex, value);
                } catch (NumberFormatException ex) {
                    logger.catching(ex);
                    statement.setNull(statementIndex, columnTypes.get(i));
                }
            } else if (columnTypes.get(i) == Types.BIGINT) {
                try {
                    Long value = Long.parseLong(values.get(i));
                    statement.setLong(statementIndex, value);
                } catch (NumberFormatException ex) {
                    logger.catching(ex);
                    statement.setNull(statementIndex, columnTypes.get(i));
                }
            } else if (columnTypes.get(i) == Types.BIT) {
                try {
                    // "TRUE" and "false" match in any case. Other text must be an integer: "2"
                    // gives true, "0" gives false, and "yes" throws and becomes NULL.
                    if (values.get(i).equalsIgnoreCase("true")) {
                        statement.setBoolean(statementIndex, true);
                    } else if (values.get(i).equalsIgnoreCase("false")) {
                        statement.setBoolean(statementIndex, false);
                    } else { //any non-zero integer is "true", zero is "false"
                        Integer bit = Integer.parseInt(values.get(i));
                        boolean value = (bit != 0);
                        statement.setBoolean(statementIndex, value);
                    }

                } catch (NumberFormatException ex) {
                    logger.catching(ex);
                    statement.setNull(statementIndex, columnTypes.get(i));
                }
            } else if (columnTypes.get(i) == Types.REAL) {
                try {
                    // REAL is bound as a float, while FLOAT and DOUBLE below are both bound as
                    // double.
                    Float value = Float.parseFloat(values.get(i));
                    statement.setFloat(statementIndex, value);
                } catch (NumberFormatException ex) {
                    logger.catching(ex);
                    statement.setNull(statementIndex, columnTypes.get(i));
                }
            } else if (columnTypes.get(i) == Types.FLOAT || columnTypes.get(i) == Types.DOUBLE) {
                try {
                    Double value = Double.parseDouble(values.get(i));
                    statement.setDouble(statementIndex, value);
                } catch (NumberFormatException ex) {
                    logger.catching(ex);
                    statement.setNull(statementIndex, columnTypes.get(i));
                }
            } else if (columnTypes.get(i) == Types.DECIMAL || columnTypes.get(i) == Types.NUMERIC) {
                try {
                    // Parsed straight from the text, so every digit is kept. Surrounding whitespace
                    // is trimmed, as Double.parseDouble does.
                    BigDecimal value = new BigDecimal(values.get(i).trim());
                    statement.setBigDecimal(statementIndex, value);
                } catch (NumberFormatException ex) {
                    logger.catching(ex);
                    statement.setNull(statementIndex, columnTypes.get(i));
                }
            } else if (columnTypes.get(i) == Types.DATE || columnTypes.get(i) == Types.TIME || columnTypes.get(i) == Types.TIMESTAMP) {
                // DATE, TIME and TIMESTAMP columns are bound with setDate, setTime and setTimestamp.
                // A value in none of the four recognised forms becomes NULL.
                String dateFormatString = "";

                // Trimmed so that surrounding spaces do not stop the anchored patterns from
                // matching.
                String value = values.get(i).trim();
                Pattern isoDateRegex =
                        Pattern.compile("^(\\d{4})\\D?(0[1-9]|1[0-2])\\D?([12]\\d|0[1-9]|3[01])$");
                // The time part is optional here, but any plain date already matches the date-only
                // pattern first, so this branch is reached only with hours and minutes present.
                // The millisecond group is not carried over: "2020-01-31 10:15:30.123" becomes
                // "2020-01-31 10:15:30".
                Pattern isoDateTimeRegex =
                        Pattern.compile("^(\\d{4})\\D?(0[1-9]|1[0-2])\\D?([12]\\d|0[1-9]|3[01])(\\D?([01]\\d|2[0-3])\\D?([0-5]\\d)\\D?([0-5]\\d)?\\D?(\\d{3})?)?$");
                Pattern europeanDateRegex =
                        Pattern.compile("^(0[1-9]|[12][0-9]|3[01])[.](0[1-9]|1[012])[.](19|20)\\d\\d$");
                Pattern usDateRegex =
                        Pattern.compile("^(0[1-9]|1[012])[/](0[1-9]|[12][0-9]|3[01])[/](19|20)\\d\\d$");

                Matcher isoDateMatcher = isoDateRegex.matcher(value);
                Matcher isoDateTimeMatcher = isoDateTimeRegex.matcher(value);
                Matcher europeanDateMatcher = europeanDateRegex.matcher(value);
                Matcher usDateMatcher = usDateRegex.matcher(value);
                
                // The patterns are tried in order and the first match wins. For example,
                // "2020-01-31" uses yyyy-MM-dd, "31.01.2020" uses dd.MM.yyyy and "01/31/2020" uses
                // MM/dd/yyyy. The European and US forms only accept years 19xx and 20xx. The ISO
                // forms allow any or no separators and no seconds, so they are rebuilt from their
                // groups, e.g. "20200131T1015" becomes "2020-01-31 10:15:00".
                if (isoDateMatcher.matches()) {
                   // Any separators are normalised to hyphens, so "2020/01/31" and "20200131" both
                   // become "2020-01-31".
                   dateFormatString = "yyyy-MM-dd"; 
                   value = isoDateMatcher.group(1) + "-" + isoDateMatcher.group(2) + "-" + isoDateMatcher.group(3);
                } else if (isoDateTimeMatcher.matches()) {
                   dateFormatString = "yyyy-MM-dd HH:mm:ss"; 
                   value = isoDateTimeMatcher.group(1) + "-" + isoDateTimeMatcher.group(2) + "-" + isoDateTimeMatcher.group(3) + " "
                           + isoDateTimeMatcher.group(5) + ":" + isoDateTimeMatcher.group(6) + ":"
                           + (isoDateTimeMatcher.group(7) == null ? "00" : isoDateTimeMatcher.group(7));
                } else if (europeanDateMatcher.matches()) {
                   // The European and US forms are parsed as given, because the pattern already
                   // fixes the exact layout.
                   dateFormatString = "dd.MM.yyyy";
                } else if (usDateMatcher.matches()) {
                   dateFormatString = "MM/dd/yyyy";
                }
                // No pattern matched, so the value is bound as NULL without parsing.
                if (dateFormatString.isEmpty()) {
                    statement.setNull(statementIndex, columnTypes.get(i));
                } else {                    
                    try {
                        // SimpleDateFormat parses leniently and in the JVM default time zone.
                        // "2020-02-31" passes the pattern, since day 31 is allowed for any month,
                        // and rolls over to 2 March.
                        SimpleDateFormat formatter = new SimpleDateFormat(dateFormatString);
                        Date date = formatter.parse(value);
                        // All three SQL types wrap the same millisecond value. The column type
                        // only decides which setter the driver receives.
                        if (columnTypes.get(i) == Types.TIMESTAMP) {
                            statement.setTimestamp(statementIndex, new java.sql.Timestamp(date.getTime()));
                        } else if (columnTypes.get(i) == Types.TIME) {
                            statement.setTime(statementIndex, new java.sql.Time(date.getTime()));
                        } else {
                            statement.setDate(statementIndex, new java.sql.Date(date.getTime()));
                        }
                    } catch (ParseException ex) {
                        logger.catching(ex);
                        statement.setNull(statementIndex, columnTypes.get(i));
                    }
                }
            } else {
                // Any other column type, e.g. BOOLEAN, NVARCHAR or CLOB: the driver converts the text.
                statement.setObject(statementIndex, values.get(i), columnTypes.get(i));
            }
        }
    }

    @Override
    public void deleteMolecule(String molId) {
        logger.entry(molId);

        if (molId == null) {
            throw new IllegalArgumentException("molId can not be null.");
        }
        if (molId.isEmpty()) {
            throw new IllegalArgumentException("molId can not be an empty String.");
        }

        Connection connection = null;
        try {
            connection = getConnection();
            deleteMolecule(Integer.parseInt(molId), connection);
            logger.exit();
        } catch (SQLException sqlEx) {
            throw new DatabaseException(sqlEx);
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Uses the prebuilt DELETE on the caller's connection. The caller closes the connection.
     */
    private void deleteMolecule(Integer molId, Connection connection) throws SQLException {
        logger.entry(molId, connection);

        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(sqlDeleteMolecule);
            statement.setInt(1, molId);
            statement.executeUpdate();
            logger.exit();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Shared by both getMolecule variants so that getMolecules(List) can reuse one connection. It
     * returns null when no row has the id. If several rows match, each replaces the previous one
     * and the last is returned.
     */
    private IMolecule getMolecule(String molId, Connection connection) throws SQLException {
        getLogger().entry(molId);

        if (molId == null) {
            throw new IllegalArgumentException("molId can not be null.");
        }
        if (molId.isEmpty()) {
            throw new IllegalArgumentException("molId can not be an empty String");
        }

        Integer numericId = Integer.parseInt(molId);
        if (numericId < 0) {
            throw new IllegalArgumentException("molId can not be a negative number");
        }

        ResultSet resultSet = null;
        // Closing this statement in the finally block also closes its result set.
        PreparedStatement stmt = connection.prepareStatement(sqlSelectMoleculeWithProperties);
        IMolecule mol = null;
        try {
            stmt.setInt(1, numericId);

            resultSet = stmt.executeQuery();

            while (resultSet.next()) {
                // The id string is kept as given, so "007" becomes the molecule id while 7 is the
                // value queried.
                mol = getMoleculeCreator().createMolecule(molId, resultSet.getAsciiStream(structureColumnName));
                setMoleculeProperties(mol, resultSet);
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        getLogger().exit(mol);
        return mol;
    }

    @Override
    public IMolecule getMolecule(String molId) {
        Connection connection = null;

        try {
            connection = getConnection();
            return getMolecule(molId, connection);
        } catch (SQLException sqlEx) {
            throw new DatabaseException(sqlEx);
        } finally {
            closeConnection(connection);
        }
    }

    @Override
    public int getNrOfMoleculesStored() {
        Statement statement = null;
        Connection connection = null;

        try {
            connection = getConnection();
            statement = connection.createStatement();
            // The result set is closed together with the statement in closeStatement.
            ResultSet rs = statement.executeQuery(sqlCountMolecules);
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                return -1;
            }
        } catch (SQLException sqlEx) {
            throw new DatabaseException(sqlEx);
        } finally {
            closeStatement(statement);
            closeConnection(connection);
        }
    }

    @Override
    public List<IMolecule> getMolecules(List<String> listOfIds) {
        getLogger().entry();
        List<IMolecule> molecules = new ArrayList<IMolecule>();
        Connection connection = null;

        try {
            connection = getConnection();
            for (String molId : listOfIds) {
                molecules.add(getMolecule(molId, connection));
            }
        } catch (SQLException sqlEx) {
            throw new DatabaseException(sqlEx);
        } finally {
            closeConnection(connection);
        }

        getLogger().exit(molecules);
        return molecules;
    }

    @Override
    public int getMolecules(BlockingQueue<IMolecule> queue, List<String> listOfIds) {
        getLogger().entry();

        int moleculesFetched = 0;

        // A new pool is created for each call and shut down in the finally block.
        ExecutorService executor = Executors.newFixedThreadPool(getNrOfFetcherThreads());

        // Unbounded, so putting ids never blocks the reading loop.
        LinkedBlockingQueue<Integer> molIds = new LinkedBlockingQueue<Integer>();
        //create background threads (creator threads) to create IMolecules
        //from raw data

        List<MoleculeFetcher> fetchers = new ArrayList<MoleculeFetcher>();
        List<Future<Integer>> fetcherThreads = new ArrayList<Future<Integer>>();

        // A value below 1 makes newFixedThreadPool throw IllegalArgumentException before this loop
        // runs.
        for (int i = 0; i < getNrOfFetcherThreads(); i++) {
            MoleculeFetcher molFetcher = new MoleculeFetcher(queue, molIds, getMoleculeCreator());
            fetchers.add(molFetcher);
            //returns immediately, the fetcher runs in the background
            Future<Integer> creatorFuture = executor.submit(molFetcher);
            //the number of molecules fetched by each creator thread
            //is retrieved through the future object.
            fetcherThreads.add(creatorFuture);
        }

        Connection connection = null;
        Statement stmt = null;
        ResultSet resultSet = null;

        try {
            if (listOfIds == null) {
                connection = getConnection();
                stmt = connection.createStatement();
                resultSet = stmt.executeQuery(sqlSelectMolIds);

                while (resultSet.next()) {
                    Integer id = resultSet.getInt(getMolIdColumnName());
                    molIds.put(id);
                }
            } else {
                for (String molId : listOfIds) {
                    // A non-numeric id throws NumberFormatException. The finally block then shuts
                    // the pool down and interrupts the running fetchers.
                    molIds.put(Integer.parseInt(molId));
                }
            }
            // all ids have been read from database or listOfIds
            // now tell creator threads to stop waiting (they can finish the remaining
            // items from queue and then stop creating molecules)
            for (MoleculeFetcher creator : fetchers) {
                // Must come after the last id is queued, because a fetcher stops once the flag is
                // cleared and the queue is empty.
                creator.allIDsSubmitted();
            }

            //wait for creator threads to finish
            //which happens only when the queue of ids is empty
            for (Future<Integer> creatorThread : fetcherThreads) {
                try {
                    // get() blocks until that fetcher returns. If one fetcher fails, molecules are
                    // missing, so the call fails, and fetchers still running are interrupted by
                    // shutdownNow.
                    moleculesFetched += creatorThread.get();
                } catch (ExecutionException ex) {

                    getLogger().catching(ex);
                    // The wrapped ExecutionException carries the fetcher's own failure, such as an
                    // SQLException from its connection.
                    throw new ChemDBException(ex);
                }
            }

            return moleculesFetched;
        } catch (InterruptedException ex) {
            //some thread is waiting/sleeping and has been interrupted
            Thread.currentThread().interrupt();
            // before leaving, tell creator threads to finish what they are doing
            for (MoleculeFetcher creator : fetchers) {
                // Clearing the flag lets fetchers finish the queued ids. shutdownNow in the
                // finally block then interrupts them.
                creator.allIDsSubmitted();
            }
            getLogger().exit(moleculesFetched);
            return moleculesFetched;
        } catch (SQLException sqlEx) {
            throw new DatabaseException(sqlEx);
        } finally {
            // Closing the statement also closes the result set of ids.
            closeStatement(stmt);
            closeConnection(connection);
            // On the normal path every fetcher has already returned. After a failure this
            // interrupts fetchers that are still polling or putting.
            executor.shutdownNow();
        }
    }

    @Override
    public int getAllMolecules(BlockingQueue<IMolecule> queue) {

        // Null means all ids are read from the table.
        return getMolecules(queue, null);
    }

    @Override
    public List<RawDataMolecule> getRawStructureData(List<String> listOfIds) {
        getLogger().entry(listOfIds);
        Connection connection = null;
        ArrayList<RawDataMolecule> rawMols = new ArrayList<RawDataMolecule>();
        PreparedStatement stmt = null;
        try {
            connection = getConnection();
            stmt = connection.prepareStatement(getSelectRawStructureData());
            for (String molId : listOfIds) {

                stmt.setInt(1, Integer.parseInt(molId));
                ResultSet resultSet = stmt.executeQuery();

                if (resultSet.next()) {
                    String rawData = resultSet.getString(this.structureColumnName);
                    RawDataMolecule rawMol = new RawDataMolecule(molId, rawData);
                    rawMols.add(rawMol);
                }
                // The previous result set is closed before the next execute on the same statement.
                resultSet.close();
            }
            return rawMols;
        } catch (SQLException sqlEx) {
            throw new DatabaseException(sqlEx);
        } finally {
            closeStatement(stmt);
            closeConnection(connection);
            // Runs in the finally block, so the exit is logged even when an exception leaves the
            // method.
            getLogger().exit(rawMols);
        }
    }

    private Connection getConnection() throws SQLException {
        // Each call returns a new connection, and the caller must close it.
        return dataSource.getConnection();
    }

    public String getMolTableName() {
        return this.moleculeTableName;
    }

    public String getMolIdColumnName() {
        return this.moleculeIdColumnName;
    }

    public String getStructureColumnName() {
        return this.structureColumnName;
    }

    private String getSelectRawStructureData() {
        // Selects only the structure column, unlike the property-aware select.
        return "SELECT " + getStructureColumnName() + " FROM " + this.moleculeTableName
                + " WHERE " + this.moleculeIdColumnName + " = ?";
    }

    /**
     * Lists every upper-cased column from the metadata, in the map's iteration order, then removes
     * the trailing ", ". For example, {ID, MOLFILE, MW} gives SELECT ID, MOLFILE, MW FROM table
     * WHERE id = ?.
     */
    private String getMoleculeWithPropertiesSql() {
        StringBuilder stringSql = new StringBuilder();
        stringSql.append("SELECT ");
        for (String columnName : moleculeTableFields.keySet()) {
            stringSql.append(columnName).append(", ");
        }
        stringSql.delete(stringSql.length() - 2, stringSql.length());
        stringSql.append(" FROM ").append(this.moleculeTableName).append(" WHERE ").append(this.moleculeIdColumnName)
                .append(" = ?");
        return stringSql.toString();
    }

    private String getSelectAllMolIds() {
        return "SELECT " + getMolIdColumnName()
                + " FROM " + getMolTableName();
    }

    private String getCountMoleculesSql() {
        // COUNT of the id column counts only rows whose id is not null.
        return "SELECT COUNT(" + getMolIdColumnName() + ") FROM " + getMolTableName();
    }

    private String getInsertMoleculeSql() {
        return "INSERT INTO " + getMolTableName() + " (" + getStructureColumnName()
                + ") VALUES(?)";
    }

    private String getUpdateMoleculeSql() {
        return "UPDATE " + getMolTableName() + " SET "
                + getStructureColumnName() + " = ? WHERE "
                + getMolIdColumnName() + " = ?";
    }

    private String getDeleteMoleculeStatement() {
        return "DELETE FROM " + getMolTableName()
                + " WHERE " + getMolIdColumnName() + " = ?";
    }

    public XLogger getLogger() {
        return logger;
    }

    public int getNrOfFetcherThreads() {
        return nrOfFetcherThreads;
    }

    public void setNrOfFetcherThreads(int nrOfFetcherThreads) {
        // Affects only getMolecules calls made afterwards, because each call reads the value when
        // it builds its pool.
        this.nrOfFetcherThreads = nrOfFetcherThreads;
    }

    @Override
    public MoleculeCreator getMoleculeCreator() {
        return this.moleculeCreator;
    }

    public List<String> getColumnNames() {
        // Returns a copy of the upper-cased column names in unspecified order, so changes to it do
        // not affect the stored map.
        return new ArrayList<String>(moleculeTableFields.keySet());
    }

    /**
     * Sets all columns except the structure and id columns as properties
     * of the molecule.
     *
     * @param mol
     * @param rs open ResultSet with all data from Molecule table
     * @throws SQLException
     */
    private void setMoleculeProperties(IMolecule mol, ResultSet rs)
            throws SQLException {

        // The comparison ignores case because the map keys are upper-cased while the configured
        // names keep their given case. Values are the raw JDBC objects, so a DOUBLE column MW
        // becomes property "MW" holding a Double, or null.
        for (String columnName : moleculeTableFields.keySet()) {
            if (!(columnName.equalsIgnoreCase(structureColumnName)
                    || columnName.equalsIgnoreCase(moleculeIdColumnName))) {
                Object value = rs.getObject(columnName);
                mol.setProperty(columnName, value);
            }
        }
    }
    
    /**
     * Used for both insert paths and the property update. The update reads no keys, but the
     * statement still requests them.
     */
    private PreparedStatement getPreparedStatement(Connection connection, 
            String sqlCommand) throws SQLException {
        if(databaseProductName.equals(ORACLE_DATABASE_NAME)) {
            // Oracle: request the generated key by its column name
            return connection.prepareStatement(sqlCommand, 
                    new String[] {moleculeIdColumnName});
        } else {
            // All other products use the generic flag, whose key row insertMolecule reads by index
            // 1.
            return connection.prepareStatement(sqlCommand, Statement.RETURN_GENERATED_KEYS);
        }
    }
    
    /**
     * An SQLException during rollback is rethrown as DatabaseException, and then takes the place
     * of the exception that triggered the rollback.
     */
    private void rollbackConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.rollback();
            } catch (SQLException sqlEx) {
                throw new DatabaseException(sqlEx);
            }
        }
    }
    
    /**
     * Used on the interrupt path of insertSdfRecords. A failing commit is rethrown as
     * DatabaseException instead of the partial result being returned.
     */
    private void commitConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.commit();
            } catch (SQLException sqlEx) {
                throw new DatabaseException(sqlEx);
            }
        }
    }
    
    /**
     * Like closeConnection, called from finally blocks; closing a statement closes its result set.
     */
    private void closeStatement(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException sqlEx) {
                throw new DatabaseException(sqlEx);
            }
        }
    }

    /**
     * A close failure is rethrown as DatabaseException. When this runs in a finally block, it
     * replaces any exception already propagating.
     */
    private void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException sqlEx) {
                throw new DatabaseException(sqlEx);
            }
        }
    }
   
    /**
     * Takes molecule ids from a shared queue, loads the corresponding
     * {@link IMolecule} with its properties from the database and puts it
     * into the queue of fetched molecules. Returns the number of molecules
     * fetched once the id queue is empty and {@link #allIDsSubmitted()}
     * has been called.
     */
    private class MoleculeFetcher implements Callable<Integer>{

        /**
         * All fetchers of one getMolecules call share this queue. poll removes each id, so only
         * one fetcher handles it.
         */
        private BlockingQueue<Integer> molIds;
        /**
         * The caller's queue, which every fetcher writes into.
         */
        private BlockingQueue<IMolecule> fetchedMols;
        private MoleculeCreator creator;
        /**
         * Volatile, because allIDsSubmitted runs on the calling thread while call reads the flag
         * on a pool thread.
         */
        private volatile boolean waitForData;
        
        public MoleculeFetcher(BlockingQueue<IMolecule> fetchedMols, 
                BlockingQueue<Integer> molIds, MoleculeCreator creator) {
            
            this.fetchedMols = fetchedMols;
            this.creator = creator;
            this.molIds = molIds;
            // Starts true so an empty id queue at startup does not end the fetcher before any ids
            // arrive.
            this.waitForData = true;
            
        }
        
        @Override
        public Integer call() throws SQLException {
            // creates a new database connection
            Connection connection = getConnection();
            PreparedStatement getSingleMolecule = connection.prepareStatement(sqlSelectMoleculeWithProperties);
            ResultSet resultSetSingleMolecule = null;

            int moleculesFetched = 0;
            try {
                // The loop ends only when the id queue is empty and allIDsSubmitted has been
                // called. The 300 ms poll timeout makes sure the flag is re-checked regularly. The
                // flag is read first: once it is cleared no id follows, so the size is final.
                while(waitForData || molIds.size() > 0) {
                    //will wait for new data before returning null
                    Integer molId = molIds.poll(300, TimeUnit.MILLISECONDS);
                    // A timeout without an id returns to the loop test, which re-checks the flag.
                    if(molId == null) {
                        continue;
                    }
                    try {
                        getSingleMolecule.setInt(1, molId);
                        resultSetSingleMolecule = getSingleMolecule.executeQuery();
                        // An id with no row is logged and passed over.
                        if (!resultSetSingleMolecule.next()) {
                            getLogger().warn("No molecule with id {}", molId);
                            continue;
                        }

                        InputStream stream = resultSetSingleMolecule.getAsciiStream(structureColumnName);
                        // The id string is rebuilt from the integer, so it carries no leading
                        // zeros.
                        IMolecule mol = creator.createMolecule(Integer.toString(molId), stream);
                        setMoleculeProperties(mol, resultSetSingleMolecule);
                        // Blocks while the caller's queue is full. An interrupt here ends the
                        // fetcher through the InterruptedException branch.
                        fetchedMols.put(mol);
                        moleculesFetched++;
                    } catch (MoleculeCreationException ex) {
                        // A structure that cannot be parsed is skipped without counting, and the
                        // loop continues with the next id.
                        getLogger().catching(ex);
                        getLogger().error("Could not created Molecule with id {}", ex.getMolId());
                    } finally {
                        // Closes the result set of this iteration, including when the id had no
                        // row and the loop continued.
                        if(resultSetSingleMolecule != null) {
                            resultSetSingleMolecule.close();
                        }
                    }
                }
                return moleculesFetched;
            } catch (InterruptedException ex) {
                //waiting/sleeping on molIds.poll has been interrupted
                Thread.currentThread().interrupt();
                // Returns the count so far and restores the interrupt flag, so the pool sees the
                // interruption.
                return moleculesFetched;
            } finally {
                if (connection != null) {
                    // Closing the connection also ends the prepared statement opened on it.
                    connection.close();
                }
            }

        }
        
        /**
         * Tell fetcher thread that no additional ids will follow,
         * thus it can finish after all previously
         * passed ids have been processed.
         */
        public void allIDsSubmitted() {
            // After this write, the loop ends as soon as the shared id queue is empty.
            waitForData = false;
        }
        
    }
}
