/*
 * SQL Server variant. It connects to the host and an optional port, looks the name up in
 * sys.databases, and creates the database with the given collation when it is missing. All the
 * work happens in the constructor, which stores its fields before calling createDatabases because
 * the overridden methods read them.
 */
package com.wellato.fabric.containers.db;

public class MsSqlDatabaseHelper extends DatabaseHelper {
    
    private final String databaseHost;
    private final String databasePort;
    private final String collationName;
    
    public MsSqlDatabaseHelper(String[] databaseNames, String databaseHost,
            String databasePort, String databaseUser, String databasePass,
            String collationName) {
        super(databaseUser, databasePass);
        this.databaseHost = databaseHost;
        this.databasePort = databasePort;
        this.collationName = collationName;
        System.out
                .println("Starting MSSQL database creation from fabric-db-utils.jar");
        createDatabases(databaseNames);
        System.out
                .println("Completed creating MSSQL database from fabric-db-utils.jar");
    }
    
    @Override
    protected String[] prepareDatabaseCreateQuery(String databaseName,
            String databasePassword) {
        // The statement repeats the existence check on the server against master.dbo.sysdatabases,
        // so an existing name is left alone. For example, "admindb" with collation C produces "IF
        // NOT EXISTS (SELECT name FROM master.dbo.sysdatabases WHERE name='admindb') CREATE
        // DATABASE admindb COLLATE C".
        StringBuilder createQuery = new StringBuilder("IF NOT EXISTS (");
        createQuery
                .append("SELECT name FROM master.dbo.sysdatabases WHERE name='")
                .append(databaseName).append("')").append(" CREATE DATABASE ")
                .append(databaseName).append(" COLLATE ")
                .append(collationName);
        return new String[] { createQuery.toString() };
    }
    
    @Override
    protected String getJdbcDriverClassName() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }
    
    @Override
    protected String getConnectionUrl() {
        if (isBlank(databasePort)) {
            return "jdbc:sqlserver://" + databaseHost;
        }
        return "jdbc:sqlserver://" + databaseHost + ":" + databasePort;
    }
    
    @Override
    protected String getDatabaseExistsQuery(String databaseName) {
        return String.format(
                "SELECT name FROM sys.databases WHERE name = '%s'",
                databaseName);
    }
}
