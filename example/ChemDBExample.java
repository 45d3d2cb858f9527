/*
 * Loads an SD file into a fresh in-memory H2 database and runs three structure searches over it,
 * using the command-line arguments: an SD file path, a SMILES query and an optional SMARTS query.
 * The caller creates the DataSource and applies the schema script before building
 * ChemDBObjectFactory. The factory then supplies the molecule manager, which imports and exports
 * SD data, and the index manager, which every query searches. Import errors are printed rather
 * than stopping the run. When the substructure search finds anything, the hits are written to
 * hits.sdf and the first hit is drawn to hit.png.
 */
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.bitbucket.taltato.chemdb.ChemDBObjectFactory;
import org.bitbucket.taltato.chemdb.formats.SmilesMoleculeCreator;
import org.bitbucket.taltato.chemdb.io.MoleculeImportError;
import org.bitbucket.taltato.chemdb.io.MoleculeRenderer;
import org.bitbucket.taltato.chemdb.molecule.MoleculeManager;
import org.bitbucket.taltato.chemdb.query.FullStructureQuery;
import org.bitbucket.taltato.chemdb.query.SMARTSQuery;
import org.bitbucket.taltato.chemdb.query.SubStructureQuery;
import org.bitbucket.taltato.chemdb.searchindex.StructureSearchIndexManager;
import org.h2.jdbcx.JdbcDataSource;

/**
 * Imports an SD file into an in-memory H2 database and searches it.
 * Arguments: SD file, SMILES query, optional SMARTS query (defaults to the SMILES).
 */
public class ChemDBExample {

    public static void main(String[] args) throws Exception {
        String sdfPath = args[0];
        String smiles = args[1];
        // With only two arguments the SMILES string is reused as the SMARTS pattern, so the third
        // search matches the same structure under SMARTS rules.
        String smarts = args.length > 2 ? args[2] : smiles;

        // The caller's part: a DataSource whose database holds the shipped schema.
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the schema connection below
        // closes; without it H2 would drop the data before the factory connects.
        dataSource.setURL("jdbc:h2:mem:chemdb;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // The schema has to exist before the factory is created, because the factory and the
            // managers it hands out work against these tables.
            statement.execute("RUNSCRIPT FROM 'classpath:/chemdb-schema.sql'");
        }

        ChemDBObjectFactory factory = new ChemDBObjectFactory(dataSource);
        MoleculeManager moleculeManager = factory.getMoleculeManager();
        StructureSearchIndexManager indexManager = factory.getStructureSearchIndexManager();

        try (Reader reader = new FileReader(sdfPath)) {
            // False lets the import continue past unreadable records and return them as a list.
            // With true, the tests show a ChemDBException and nothing stored.
            for (MoleculeImportError error : moleculeManager.importSdf(reader, false)) {
                System.out.println("Import error: " + error.getErrorMessage());
            }
        }
        System.out.println("Molecules stored: " + factory.getMoleculeDataAccessLayer().getNrOfMoleculesStored());

        SmilesMoleculeCreator smilesCreator = new SmilesMoleculeCreator();
        List<String> substructureHits = new SubStructureQuery(smilesCreator.createMolecule("query", smiles), indexManager).search();
        System.out.println("Substructure hits for " + smiles + ": " + substructureHits);
        System.out.println("Exact structure hits for " + smiles + ": "
                + new FullStructureQuery(smilesCreator.createMolecule("query", smiles), indexManager).search());
        System.out.println("SMARTS hits for " + smarts + ": " + new SMARTSQuery(smarts, indexManager).search());

        // Export and rendering only run when there is at least one substructure hit, because
        // get(0) below would fail on an empty list.
        if (!substructureHits.isEmpty()) {
            try (Writer writer = new FileWriter("hits.sdf")) {
                moleculeManager.exportSdf(substructureHits, writer);
            }
            System.out.println("Wrote hits.sdf");
            // The first hit's stored id is loaded back into a molecule and drawn as a 300 by 300
            // image.
            new MoleculeRenderer(300, 300).createImage(moleculeManager.getMolecule(substructureHits.get(0)), "hit.png");
            System.out.println("Wrote hit.png (molecule " + substructureHits.get(0) + ")");
        }
    }
}
