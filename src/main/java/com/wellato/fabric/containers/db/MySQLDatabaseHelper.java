/*
 * MySQL variant. It checks INFORMATION_SCHEMA.SCHEMATA for the schema and creates it with a utf8
 * character set and utf8_unicode_ci collation. The constructor does all the work, and it stores
 * host, port and connection parameters before createDatabases because getConnectionUrl reads them.
 */
package com.wellato.fabric.containers.db;

public class MySQLDatabaseHelper extends DatabaseHelper {
    
    private final String databaseHost;
    private final String databasePort;
    private final String dbConnectionParams;
    
    public MySQLDatabaseHelper(String[] databaseNames, String databaseHost,
            String databasePort, String databaseUser, String databasePass,
            String dbConnectionParams) {
        super(databaseUser, databasePass);
        this.databaseHost = databaseHost;
        this.databasePort = databasePort;
        this.dbConnectionParams = dbConnectionParams;
        System.out
                .println("Starting MySQL database creation from fabric-db-utils.jar");
        createDatabases(databaseNames);
        System.out
                .println("Completed creating MySQL database from fabric-db-utils.jar");
    }
    
    @Override
    protected String[] prepareDatabaseCreateQuery(String databaseName,
            String databasePassword) {
        StringBuilder createQuery = new StringBuilder(
                "CREATE DATABASE IF NOT EXISTS ");
        // For example, "admindb" produces "CREATE DATABASE IF NOT EXISTS admindb CHARACTER SET
        // utf8 COLLATE utf8_unicode_ci". The IF NOT EXISTS clause makes a repeat run harmless.
        createQuery.append(databaseName).append(
                " CHARACTER SET utf8 COLLATE utf8_unicode_ci");
        return new String[] { createQuery.toString() };
    }
    
    @Override
    protected String getJdbcDriverClassName() {
        return "com.mysql.cj.jdbc.Driver";
    }
    
    @Override
    protected String getConnectionUrl() {
        if (isBlank(databasePort)) {
            return "jdbc:mysql://" + databaseHost + dbConnectionParams;
        }
        return "jdbc:mysql://" + databaseHost + ":" + databasePort +
                dbConnectionParams;
    }
    
    @Override
    protected String getDatabaseExistsQuery(String databaseName) {
        return String
                .format("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = '%s'",
                        databaseName);
    }
}
