/*
 * Creates the databases needed by the enabled components, using a vendor-specific helper chosen by
 * DB_TYPE. main reads four component flags from arguments 0 to 3. prepareVariables loads
 * connection settings from environment variables and rejects a blank type, host, user or password.
 * prepareDBNames builds the list of names, and createDatabaseHelper constructs the helper whose
 * constructor does the creation. The three steps share static fields and must run in that order,
 * since each reads what the one before it set.
 */
package com.wellato.fabric.containers.db;

import java.util.ArrayList;
import java.util.List;

public final class CreateDatabaseFactory {
    
    private static final String TRUE = "true";
    
    /**
     * Wrapped around every base name. An unset variable becomes an empty string, so with prefix
     * "qa_" and no suffix the identity database is "qa_idconfigdb".
     */
    private static String prefix = null;
    private static String suffix = null;
    private static String databaseType = null;
    private static String databasePort = null;
    private static String databaseHost = null;
    private static String databaseUser = null;
    private static String databasePass = null;
    private static String dbConnectionParams = null;
    private static String dataTablespaceName = null;
    private static String indexTablespaceName = null;
    private static String lobTablespaceName = null;
    private static String databaseServiceName = null;
    
    private static String IDCONFIG_DB = null;
    private static String ADMIN_DB = null;
    private static String KPNS_DB = null;
    private static String MFREPORTS_DB = null;
    private static String MFACCOUNTS_DB = null;
    private static String MFCONSOLE_DB = null;
    
    /**
     * Filled by prepareDBNames in this order: idconfigdb, mfconsoledb, mfaccountsdb, admindb,
     * kpnsdb, mfreportsdb. Each name is included only when its component flag is on.
     */
    private static String[] databaseNames = null;
    private static String collationName = null;
    
    private static String identityEnabled = null;
    private static String consoleEnabled = null;
    private static String integrationEnabled = null;
    private static String messagingEnabled = null;
    
    public static final int ZERO = 0;
    public static final int ONE = 1;
    public static final int TWO = 2;
    public static final int THREE = 3;
    
    private CreateDatabaseFactory() {
        
    }
    
    /**
     * The helper is built only for its constructor's side effect. The type matches
     * case-insensitively. Any other value, or null before prepareVariables has run, throws
     * IllegalArgumentException.
     */
    public static void createDatabaseHelper() {
        if ("mysql".equalsIgnoreCase(databaseType)) {
            new MySQLDatabaseHelper(databaseNames, databaseHost,
                    databasePort, databaseUser, databasePass,
                    dbConnectionParams);
        } else if ("oracle".equalsIgnoreCase(databaseType)) {
            new OracleDatabaseHelper(databaseNames, databaseHost,
                    databasePort, databaseUser, databasePass,
                    dataTablespaceName, indexTablespaceName, lobTablespaceName,
                    databaseServiceName);
        } else if ("mssql".equalsIgnoreCase(databaseType)) {
            new MsSqlDatabaseHelper(databaseNames, databaseHost,
                    databasePort, databaseUser, databasePass, collationName);
        } else {
            throw new IllegalArgumentException();
        }
    }
    
    public static void main(String[] args) throws Exception {
        identityEnabled = args[ZERO];
        consoleEnabled = args[ONE];
        integrationEnabled = args[TWO];
        messagingEnabled = args[THREE];
        
        prepareVariables();
        prepareDBNames();
        createDatabaseHelper();
    }
    
    private static void prepareVariables() throws Exception {
        // Prefix and suffix default to empty. Port, connection parameters, tablespaces, service
        // name and collation stay null when unset and are not checked here.
        prefix = System.getenv("DB_NAME_PREFIX") == null ? "" : System.getenv("DB_NAME_PREFIX");
        suffix = System.getenv("DB_NAME_SUFFIX") == null ? "" : System.getenv("DB_NAME_SUFFIX");
        databaseType = System.getenv("DB_TYPE");
        databasePort = System.getenv("DB_PORT");
        databaseHost = System.getenv("DB_HOST");
        databaseUser = System.getenv("DB_USER");
        databasePass = System.getenv("DB_PASS");
        dbConnectionParams = System.getenv("DB_CONNECTION_PARAMS");
        dataTablespaceName = System.getenv("DB_DATA_TS");
        indexTablespaceName = System.getenv("DB_INDEX_TS");
        lobTablespaceName = System.getenv("DB_LOB_TS");
        databaseServiceName = System.getenv("DB_SERVICE");
        collationName = System.getenv("DB_COLLATION_NAME");
        
        // Only these four settings are required. A null or whitespace-only value stops the run
        // before any connection is opened.
        throwExceptionIfNullOrBlank(databaseType);
        throwExceptionIfNullOrBlank(databaseHost);
        throwExceptionIfNullOrBlank(databaseUser);
        throwExceptionIfNullOrBlank(databasePass);
    }
    
    private static void prepareDBNames() {
        List<String> components = new ArrayList<String>();
        
        IDCONFIG_DB = prefix + "idconfigdb" + suffix;
        ADMIN_DB = prefix + "admindb" + suffix;
        KPNS_DB = prefix + "kpnsdb" + suffix;
        MFREPORTS_DB = prefix + "mfreportsdb" + suffix;
        MFACCOUNTS_DB = prefix + "mfaccountsdb" + suffix;
        MFCONSOLE_DB = prefix + "mfconsoledb" + suffix;
        
        if (identityEnabled.equalsIgnoreCase(TRUE)) {
            components.add(IDCONFIG_DB);
        }
        if (consoleEnabled.equalsIgnoreCase(TRUE)) {
            components.add(MFCONSOLE_DB);
            components.add(MFACCOUNTS_DB);
        }
        if (integrationEnabled.equalsIgnoreCase(TRUE)) {
            components.add(ADMIN_DB);
        }
        if (messagingEnabled.equalsIgnoreCase(TRUE)) {
            components.add(KPNS_DB);
        }
        // mfreportsdb is added only once, even when both console and integration are on. For
        // example, console alone yields mfconsoledb, mfaccountsdb and mfreportsdb.
        if (consoleEnabled.equalsIgnoreCase(TRUE) ||
                integrationEnabled.equalsIgnoreCase(TRUE)) {
            components.add(MFREPORTS_DB);
        }
        databaseNames = components.toArray(new String[components.size()]);
    }
    
    private static void throwExceptionIfNullOrBlank(String value)
            throws Exception {
        if (value == null || value.trim().length() == 0) {
            throw new IllegalArgumentException(value +
                    "cannot be empty or null");
        }
    }
}
