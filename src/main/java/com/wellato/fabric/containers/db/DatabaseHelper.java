/*
 * Base for the vendor helpers. Subclasses supply the driver class, connection URL, existence query
 * and creation statements, and createDatabases runs them for each name. Every query opens its own
 * connection with the stored user and password. Outcomes and failures are printed to standard
 * output and returned as booleans, not thrown.
 */
package com.wellato.fabric.containers.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class DatabaseHelper {
    
    private String databaseUser = null;
    private String databasePass = null;
    
    public DatabaseHelper(String databaseUser, String databasePass) {
        this.databaseUser = databaseUser;
        this.databasePass = databasePass;
    }
    
    /**
     * Returns true only when the first row's first column equals dbName, ignoring case. No row, a
     * different value, or any exception counts as "does not exist".
     */
    protected boolean checkIfDBExists(String dbName) {
        String jdbcClassName = getJdbcDriverClassName();
        String sqlQuery = getDatabaseExistsQuery(dbName);
        
        try (Connection connection = getDatabaseConnection()) {
            Class.forName(jdbcClassName);
            Statement statement = connection.createStatement();
            ResultSet resultSet = statement.executeQuery(sqlQuery);
            
            if (resultSet.next()) {
                return resultSet.getString(1).equalsIgnoreCase(dbName);
            }
        } catch (Exception e) {
            System.out.println("Failed to check if Database: " + dbName + " exists");
            e.printStackTrace();
        }
        return false;
    }
    
    protected boolean createDatabase(String databaseName) {
        String[] executeQueries = prepareDatabaseCreateQuery(databaseName,
                databasePass);
        return executeSqlQueries(executeQueries);
    }
    
    /**
     * Runs the statements in array order, each on a fresh connection, and returns false at the
     * first failure. Earlier statements are not undone. For example, if the third Oracle statement
     * fails, the user created by the first one remains.
     */
    protected boolean executeSqlQueries(String[] sqlQueries) {
        String jdbcClassName = getJdbcDriverClassName();
        
        for (String sqlQuery : sqlQueries) {
            try (Connection connection = getDatabaseConnection()) {
                Class.forName(jdbcClassName);
                Statement statement = connection.createStatement();
                statement.execute(sqlQuery);
                System.out.println("sqlquery is : " + maskPassword(sqlQuery) +
                        ", update count: " + statement.getUpdateCount() +
                        ", result set: " + statement.getResultSet());
            } catch (Exception e) {
                System.out.println("Failed to execute " + maskPassword(sqlQuery));
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
    
    // Hides the database password in queries before they are logged
    private String maskPassword(String sqlQuery) {
        // A blank password is left alone, because replacing an empty string would put the mask
        // between every character. Otherwise every literal occurrence is replaced, including
        // inside quoted text.
        if (isBlank(databasePass) || sqlQuery == null) {
            return sqlQuery;
        }
        return sqlQuery.replace(databasePass, "****");
    }
    
    protected Connection getDatabaseConnection() throws SQLException {
        System.out.println("Connection url formed is: " + getConnectionUrl());
        return DriverManager.getConnection(getConnectionUrl(), databaseUser, databasePass);
    }
    
    protected boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }
    
    /**
     * Handles names in order and skips those that already exist. A failed creation ends the JVM
     * with status 1, so later names are never processed.
     */
    protected void createDatabases(String[] databaseNames) {
        for (String dbName : databaseNames) {
            if (!checkIfDBExists(dbName)) {
                System.out.println("Creating database " + dbName);
                boolean isCreateDBSuccess = createDatabase(dbName);
                System.out.println("DB create status: " + isCreateDBSuccess);
                if (!isCreateDBSuccess) {
                    System.exit(1);
                }
            } else {
                System.out.println("Database " + dbName + " already exists.");
            }
        }
    }
    
    protected abstract String getJdbcDriverClassName();
    
    protected abstract String getConnectionUrl();
    
    protected abstract String getDatabaseExistsQuery(String databaseName);
    
    protected abstract String[] prepareDatabaseCreateQuery(String databaseName,
            String databasePassword);
}
