/*
 * Test helpers that give each test its own in-memory H2 database with the schema applied and any
 * extra statements run after it. They also build a ChemDBObjectFactory from a temporary properties
 * file, turn SMILES into molecules, molfiles and SD records, and build small maps. The search
 * helpers return sorted id lists, so assertions can compare hit sets without depending on the
 * order hits arrive in.
 */
package org.bitbucket.taltato.chemdb;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.bitbucket.taltato.chemdb.formats.MolfileMoleculeCreator;
import org.bitbucket.taltato.chemdb.formats.SmilesMoleculeCreator;
import org.bitbucket.taltato.chemdb.query.FullStructureQuery;
import org.bitbucket.taltato.chemdb.query.SubStructureQuery;
import org.bitbucket.taltato.chemdb.searchindex.StructureSearchIndexManager;
import org.h2.jdbcx.JdbcDataSource;
import org.openscience.cdk.interfaces.IMolecule;

/**
 * A fresh in-memory H2 database holding the shipped schema, the factory over it, and the molecules
 * the tests store, written as SMILES.
 */
public final class TestDatabase {

    /**
     * Each create() call takes the next number, so every database gets a distinct name and tests
     * never see each other's rows.
     */
    private static final AtomicInteger NEXT_DATABASE = new AtomicInteger();

    private TestDatabase() {
    }

    /**
     * A new database with the schema applied, then the given statements (e.g. extra columns).
     */
    public static DataSource create(String... statements) {
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between the short-lived
        // connections opened by execute() and by the code under test.
        dataSource.setURL("jdbc:h2:mem:chemdb" + NEXT_DATABASE.incrementAndGet() + ";DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
        execute(dataSource, "RUNSCRIPT FROM 'classpath:/chemdb-schema.sql'");
        for (String statement : statements) {
            execute(dataSource, statement);
        }
        return dataSource;
    }

    public static void execute(DataSource dataSource, String sql) {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException sqlEx) {
            // Any SQL failure becomes an AssertionError, so a bad setup statement fails the test
            // immediately instead of forcing callers to handle a checked exception.
            throw new AssertionError(sqlEx);
        }
    }

    /**
     * A factory configured by a properties file named in ChemDBConfig.
     */
    public static ChemDBObjectFactory factory(DataSource dataSource, String properties) throws IOException {
        // The properties are written to a temporary file that is removed when the JVM exits.
        File config = File.createTempFile("chemdb", ".properties");
        config.deleteOnExit();
        try (Writer writer = new FileWriter(config)) {
            writer.write(properties);
        }
        // The property is set only around the constructor call and cleared in finally, even if the
        // constructor throws, so factories built later in the same JVM do not pick up this file.
        System.setProperty("ChemDBConfig", config.getPath());
        try {
            return new ChemDBObjectFactory(dataSource);
        } finally {
            System.clearProperty("ChemDBConfig");
        }
    }

    public static IMolecule smiles(String smiles) {
        // Every molecule built here gets the id "0"; the store assigns the real id when the
        // molecule is added.
        return new SmilesMoleculeCreator().createMolecule("0", smiles);
    }

    public static String molfile(String smiles) {
        return new MolfileMoleculeCreator().getStringData(smiles(smiles));
    }

    /**
     * One SD record: the molfile of smiles with the title, then the tag lines, then $$$$.
     */
    public static String sdRecord(String title, String smiles, String tags) {
        // The title is joined directly to the start of the molfile text, so it becomes the
        // molfile's first line. That is where the SD reader takes the record name from, as in
        // sdRecord("ethanol", "CCO", "") giving a record named ethanol.
        return title + molfile(smiles) + tags + "$$$$\n";
    }

    public static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        // Arguments are read as key, value pairs. For example, map("name", "ethanol") gives
        // {name=ethanol}. An odd number of arguments makes the last read go past the end of the
        // array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static List<String> sorted(Collection<String> ids) {
        List<String> list = new ArrayList<String>(ids);
        Collections.sort(list);
        return list;
    }

    public static List<String> ids(String... ids) {
        // Expected hit lists go through the same sorting as actual results, so assertEquals
        // compares like with like.
        return sorted(Arrays.asList(ids));
    }

    public static List<String> exact(StructureSearchIndexManager manager, String smiles) {
        return sorted(new FullStructureQuery(smiles(smiles), manager).search());
    }

    public static List<String> substructure(StructureSearchIndexManager manager, String smiles) {
        return sorted(new SubStructureQuery(smiles(smiles), manager).search());
    }
}
