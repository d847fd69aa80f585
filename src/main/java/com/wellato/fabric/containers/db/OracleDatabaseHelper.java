/*
 * Oracle variant, in which each database is a user whose name is the upper-cased database name.
 * Existence is checked in dba_users. Creation runs ten statements: create the user with the given
 * password and data tablespace, grant unlimited quota on the data, index and LOB tablespaces, and
 * grant connection, view, job, scheduler, table and index privileges. Connections use the thin
 * driver with a service name. As in the other helpers, the constructor stores every field before
 * createDatabases calls the query builders.
 */
package com.wellato.fabric.containers.db;

public class OracleDatabaseHelper extends DatabaseHelper {
    
    private final String databaseHost;
    private final String databasePort;
    private final String databaseServiceName;
    private final String dataTablespaceName;
    private final String indexTablespaceName;
    private final String lobTablespaceName;
    
    public OracleDatabaseHelper(String[] databaseNames, String databaseHost,
            String databasePort, String databaseUser, String databasePass,
            String dataTablespaceName, String indexTablespaceName,
            String lobTablespaceName, String databaseServiceName) {
        super(databaseUser, databasePass);
        this.databaseHost = databaseHost;
        this.databasePort = databasePort;
        this.databaseServiceName = databaseServiceName;
        this.dataTablespaceName = dataTablespaceName;
        this.indexTablespaceName = indexTablespaceName;
        this.lobTablespaceName = lobTablespaceName;
        System.out
                .println("Starting Oracle database creation from fabric-db-utils.jar");
        createDatabases(databaseNames);
        System.out
                .println("Completed creating Oracle database from fabric-db-utils.jar");
    }
    
    @Override
    protected String getConnectionUrl() {
        // For example, host "db", port "1521" and service "SVC" give
        // "jdbc:oracle:thin:@//db:1521/SVC". A blank port drops the ":1521" part.
        if (isBlank(databasePort)) {
            return "jdbc:oracle:thin:@//" + databaseHost + "/" +
                    databaseServiceName;
        }
        return "jdbc:oracle:thin:@//" + databaseHost + ":" + databasePort +
                "/" + databaseServiceName;
    }
    
    @Override
    protected String[] prepareDatabaseCreateQuery(String databaseName,
            String databasePassword) {
        // The same upper-cased name goes into all ten statements, so "qa_admindb" becomes user
        // QA_ADMINDB.
        String dbNameInUpperCase = databaseName.toUpperCase();
        // Order matters: the user must exist before any quota or grant. Because executeSqlQueries
        // stops at the first failure, a failed CREATE USER skips every later statement.
        return new String[] {
                getCreateUserQuery(dbNameInUpperCase, databasePassword),
                getAlterUserOnDataTableSpaceQuery(dbNameInUpperCase),
                getAlterUserOnIndexTableSpaceQuery(dbNameInUpperCase),
                getAlterUserOnLOBTableSpaceQuery(dbNameInUpperCase),
                getGrantUserConnectResourceAndViewPrivilegesQuery(dbNameInUpperCase),
                getGrantUserCreateJobPrivilegesQuery(dbNameInUpperCase),
                getGrantUserManageSchedulerPrivilegesQuery(dbNameInUpperCase),
                getGrantCreateTablePrivilegesQuery(dbNameInUpperCase),
                getGrantCreateAnyIndexPrivilegesQuery(dbNameInUpperCase),
                getGrantAlterAnyTablePrivilegesQuery(dbNameInUpperCase) };
    }
    
    @Override
    protected String getJdbcDriverClassName() {
        return "oracle.jdbc.driver.OracleDriver";
    }
    
    /**
     * The password is placed in double quotes, so its exact case and characters are kept. The
     * user's default tablespace is the data tablespace.
     */
    private String getCreateUserQuery(String databaseName,
            String databasePassword) {
        return String.format(
                "CREATE USER %s identified by \"%s\" default tablespace %s profile default",
                databaseName, databasePassword, dataTablespaceName);
    }
    
    private String getAlterUserOnDataTableSpaceQuery(String databaseName) {
        // The three quota statements differ only in the tablespace, and each lets the user store
        // unlimited data in it.
        return String.format("ALTER USER %s QUOTA UNLIMITED ON %s",
                databaseName, dataTablespaceName);
    }
    
    private String getAlterUserOnIndexTableSpaceQuery(String databaseName) {
        return String.format("ALTER USER %s QUOTA UNLIMITED ON %s",
                databaseName, indexTablespaceName);
    }
    
    private String getAlterUserOnLOBTableSpaceQuery(String databaseName) {
        return String.format("ALTER USER %s QUOTA UNLIMITED ON %s",
                databaseName, lobTablespaceName);
    }
    
    private String getGrantUserConnectResourceAndViewPrivilegesQuery(
            String databaseName) {
        return String.format("GRANT CONNECT,RESOURCE,CREATE VIEW TO %s",
                databaseName);
    }
    
    private String getGrantUserCreateJobPrivilegesQuery(String databaseName) {
        return String.format("GRANT CREATE JOB TO %s", databaseName);
    }
    
    private String getGrantUserManageSchedulerPrivilegesQuery(
            String databaseName) {
        return String.format("GRANT MANAGE SCHEDULER TO %s", databaseName);
    }
    
    private String getGrantCreateTablePrivilegesQuery(String databaseName) {
        return String.format("GRANT CREATE TABLE TO %s", databaseName);
    }
    
    private String getGrantCreateAnyIndexPrivilegesQuery(String databaseName) {
        return String.format("GRANT CREATE ANY INDEX TO %s", databaseName);
    }
    
    private String getGrantAlterAnyTablePrivilegesQuery(String databaseName) {
        return String.format("GRANT ALTER ANY TABLE TO %s", databaseName);
    }
    
    @Override
    protected String getDatabaseExistsQuery(String databaseName) {
        // Both sides are lower-cased, so the check matches however the name was cased.
        // checkIfDBExists then compares the first column of the matching row with the name.
        return String
                .format("SELECT * FROM dba_users WHERE lower(username) = lower('%s')",
                        databaseName);
    }
}
