package org.bitbucket.taltato.chemdb;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Properties;

import org.bitbucket.taltato.chemdb.data.MoleculeDataAccessLayer;
import org.bitbucket.taltato.chemdb.data.StructureSearchIndexDataAccessLayer;
import org.bitbucket.taltato.chemdb.formats.MoleculeCreator;
import org.bitbucket.taltato.chemdb.molecule.MoleculeManager;
import org.bitbucket.taltato.chemdb.searchindex.StructureSearchIndexManager;
import org.openscience.cdk.fingerprint.IFingerprinter;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * The ChemDBObjectFactory sets up the ChemDB objects. Create a new instance
 * and pass in the vendor specific DataSource; the remaining objects are
 * created from the application.properties configuration or from defaults.
 * After creation use the get methods to obtain the initialized managers,
 * data access layers and tool objects.
 * 
 */
public class ChemDBObjectFactory {
    
    /**
     * Defaults are fully qualified class names resolved through Class.forName. Each is used only
     * when its property key is absent from the configuration.
     */
    private static final String DEFAULT_MOLECULE_MANAGER = "org.bitbucket.taltato.chemdb.molecule.DefaultMoleculeManager";
    private static final String DEFAULT_MOLECULE_DAL = "org.bitbucket.taltato.chemdb.data.DefaultMoleculeDataAccessLayer";
    private static final String DEFAULT_MOLECULE_CREATOR = "org.bitbucket.taltato.chemdb.formats.MolfileMoleculeCreator";
    private static final String DEFAULT_FINGERPRINTER = "org.openscience.cdk.fingerprint.ExtendedFingerprinter";
    private static final String DEFAULT_SEARCH_INDEX_DAL = "org.bitbucket.taltato.chemdb.data.DefaultStructureSearchIndexDataAccessLayer";
    private static final String DEFAULT_SEARCH_INDEX_MANAGER = "org.bitbucket.taltato.chemdb.searchindex.DefaultStructureSearchIndexManager";
    private static final String DEFAULT_MOLECULE_TABLE = "molecule";
    private static final String DEFAULT_MOLID_COLUMN = "molid";
    private static final String DEFAULT_STRUCTURE_COLUMN = "structure";
    /**
     * Parsed with Boolean.parseBoolean, so only "true" (in any case) enables the cache.
     */
    private static final String USE_MOLECULE_CACHE = "false";
    private Object dataSource;
    
    /**
     * The logger name does not follow this class name, so logging configuration must use the name
     * given here.
     */
    private static final XLogger logger = XLoggerFactory.getXLogger("ChemSearchObjectFactory");
    
    private MoleculeDataAccessLayer moleculeDataAccessLayer;
    private StructureSearchIndexDataAccessLayer searchIndexDataAccessLayer;
    private StructureSearchIndexManager structureSearchIndexManager;
    private MoleculeManager moleculeManager;
    private MoleculeCreator moleculeCreator;
    private IFingerprinter fingerprinter;
    private String moleculeTable;
    private String molIDColumn;
    private String structureColumn;
    
    /**
     * Create an instance of the factory and supply the vendor specific DataSource
     * object to the constructor. All other objects are created from the
     * configuration file, or with defaults if no configuration file is found.
     * 
     * A complete customization of all objects is done through a Java properties
     * file (application.properties). Place it in the working directory or specify
     * the path to the properties file in system property "ChemDBConfig".
     * 
     * @param dataSource vendor specific data source passed to the data access layers
     */
    public ChemDBObjectFactory(Object dataSource) {
        // Must be set before initialize(), because the data access layer factories receive this
        // object during configuration.
        this.dataSource = dataSource;
        initialize();
    }
    
    /**
     * The ChemDBConfig system property takes precedence over application.properties in the working
     * directory. If neither is present, every setting falls back to its default.
     */
    private void initialize() {
        logger.entry();
        String configFilePath = null;
        File configFile = new File("application.properties");
        //find configuration file.
        if(System.getProperty("ChemDBConfig") != null) {
            configFilePath = System.getProperty("ChemDBConfig");
        } else {
            if(configFile.exists()) {
                configFilePath = "application.properties";
            }
        }
        logger.debug("Path to configuration file: {}", configFilePath);
        
        Reader reader = null;
        try {
            if(configFilePath == null) {
                // Loading an empty reader leaves Properties empty, so every getProperty call below
                // returns its default.
                reader = new StringReader(""); // empty config.
                logger.warn("No config file found. Loading default values.");
            } else {
               reader = new FileReader(configFilePath);
               logger.debug("loading configuration...");
            }
            readAndApplyConfiguration(reader);
            logger.exit();
        } catch(IOException ioEx) {
            throw new ConfigurationException("Configuration file could not be found.", ioEx);
        } finally {
            if(reader != null) {
                try {
                reader.close();
                } catch(IOException ioEx) {
                    throw new ConfigurationException("Error when closing configuration file.", ioEx);
                }
            }
        }
    }
    
    /**
     * Get initialized MoleculeManager.
     *
     * @return MoleculeManager initialized by this class
     */
    public MoleculeManager getMoleculeManager() {
        return moleculeManager;
    }
    
    /**
     * Get initialized StructureSearchIndexManager
     * 
     * @return StructureSearchIndexManager initialized by this class
     */
    public StructureSearchIndexManager getStructureSearchIndexManager() {
        return structureSearchIndexManager;
    }
    
    /**
     * Get initialized MoleculeDataAccessLayer
     * 
     * @return MoleculeDataAccessLayer initialized by this class
     */
    public MoleculeDataAccessLayer getMoleculeDataAccessLayer() {
        return moleculeDataAccessLayer;
    }
    
    /**
     * Get initialized StructureSearchIndexDataAccessLayer
     * 
     * @return StructureSearchIndexDataAccessLayer initialized by this class
     */
    public StructureSearchIndexDataAccessLayer getSearchIndexDataAccessLayer() {
        return searchIndexDataAccessLayer;
    }
    
    /**
     * Get initialized Fingerprinter.
     * 
     * @return Fingerprinter initialized by this class
     */
    public IFingerprinter getFingerprinter() {
        return fingerprinter;
    }
    
    /**
     * Get initialized MoleculeCreator.
     * 
     * @return MoleculeCreator initialized by this class
     */
    public MoleculeCreator getMoleculeCreator() {
        return moleculeCreator;
    }
    
    /**
     * Use the java Properties class in order to load the user settings. The class
     * names need to be converted to real objects. This requires a lot of 
     * reflection magic.
     * 
     * @param reader Reader to user configuration file (or default values)
     */
    private void readAndApplyConfiguration(Reader reader) {
        logger.entry();
        
        Properties config = new Properties();
        
        try {
        config.load(reader);
        
        //Step 1: get all class names/properties
        String moleculeManagerClassName  = config.getProperty("moleculeManagerClass", 
                DEFAULT_MOLECULE_MANAGER);
        logger.debug(moleculeManagerClassName);
        String structureSearchIndexManagerClassName = config.getProperty("structureSearchIndexManagerClass",
                DEFAULT_SEARCH_INDEX_MANAGER);
        logger.debug(structureSearchIndexManagerClassName);
        // Any value other than "true" (case-insensitive), including a misspelling, yields false.
        boolean useMoleculeCache = Boolean.parseBoolean(config.getProperty("useMoleculeCache", USE_MOLECULE_CACHE));
        moleculeTable = config.getProperty("molTableName", DEFAULT_MOLECULE_TABLE);
        logger.debug(moleculeTable);
        molIDColumn = config.getProperty("molIdColumnName", DEFAULT_MOLID_COLUMN);
        logger.debug(molIDColumn);
        structureColumn = config.getProperty("structureColumnName", DEFAULT_STRUCTURE_COLUMN);
        logger.debug(structureColumn);
        String moleculeDalClassName = config.getProperty("moleculeDataAccessLayerClass", 
                DEFAULT_MOLECULE_DAL);
        logger.debug(moleculeDalClassName);
        String indexDalClassName = config.getProperty("structureSearchIndexDataAccessLayerClass",
                DEFAULT_SEARCH_INDEX_DAL);
        logger.debug(indexDalClassName);
        String fingerprinterClassName = config.getProperty("fingerprinterClass",
                DEFAULT_FINGERPRINTER);
        logger.debug(fingerprinterClassName);
        String moleculeCreatorClassName = config.getProperty("moleculeCreatorClass",
               DEFAULT_MOLECULE_CREATOR);
        logger.debug(moleculeCreatorClassName);
        
        //Step 2: Use Reflection to create objects in reverse order (leaf objects first, then build up hierachy.)
        
        //moleculeCreator
        Class moleculeCreatorClass = Class.forName(moleculeCreatorClassName);
        moleculeCreator = (MoleculeCreator)moleculeCreatorClass.newInstance();
        //fingerprinter
        Class fingerprinterClass = Class.forName(fingerprinterClassName);
        fingerprinter = (IFingerprinter)fingerprinterClass.newInstance();
         //DataAccessLayer
        Class moleculeDalClass = Class.forName(moleculeDalClassName);
        // The reflectively created instance serves only as a factory. The object returned by
        // createMoleculeDataAccessLayer is what gets stored and exposed.
        MoleculeDataAccessLayer moleculeDalFactory = (MoleculeDataAccessLayer)moleculeDalClass.newInstance();
        // Table and column names come from configuration and default to molecule, molid and
        // structure.
        moleculeDataAccessLayer = moleculeDalFactory.createMoleculeDataAccessLayer(dataSource, moleculeTable, molIDColumn, structureColumn,moleculeCreator);

        Class indexDalClass = Class.forName(indexDalClassName);
        StructureSearchIndexDataAccessLayer indexDalFactory = (StructureSearchIndexDataAccessLayer)indexDalClass.newInstance();
        // This layer receives only the data source, not the table or column settings.
        searchIndexDataAccessLayer = indexDalFactory.createSearchIndexDataAccessLayer(dataSource);
        
        //StructureSearchIndexManager
        Class structureSearchIndexManagerClass = Class.forName(structureSearchIndexManagerClassName);
        StructureSearchIndexManager structureSearchIndexManagerFactory = (StructureSearchIndexManager)structureSearchIndexManagerClass.newInstance();
        // The cache flag is passed only to the index manager.
        structureSearchIndexManager = structureSearchIndexManagerFactory.createStructureSearchIndexManager(searchIndexDataAccessLayer, moleculeDataAccessLayer, fingerprinter, useMoleculeCache);
        
        //MoleculeManager
        Class moleculeManagerClass = Class.forName(moleculeManagerClassName);
        MoleculeManager moleculeManagerFactory = (MoleculeManager)moleculeManagerClass.newInstance();
        moleculeManager = moleculeManagerFactory.createMoleculeManager(moleculeDataAccessLayer, structureSearchIndexManager);

        logger.exit();
        
        } catch(IOException ioEx) {
            throw new ConfigurationException(ioEx);
        } catch(ClassNotFoundException cnfEx) {
            throw new ConfigurationException(cnfEx);
        } catch(InstantiationException iniEx) {
            throw new ConfigurationException("Instantiation for a class failed. This might be due to a missing nullary Constructor or the class is an interface" +
                    "or abstract.", iniEx);
        } catch(IllegalAccessException accessEx) {
            throw new ConfigurationException("Could not accesss nullary Constructor. Access level might be to low.", accessEx);
        }
        
        
    }

}
