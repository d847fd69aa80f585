/*
 * The driver registers itself with DriverManager when the class loads. Statements are matched
 * against fixed patterns: lookups give one-column result sets, creates, quotas and grants append a
 * "kind name ..." line to the store file, and any other statement throws SQLException. Unlike a
 * real server, connect ignores the user and password it is given, and passwords and collations are
 * not kept.
 */
package com.wellato.fabric.stubs;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Oracle and SQL Server database servers, which can't be had here: a JDBC driver
 * that takes jdbc:oracle:thin: and jdbc:sqlserver: URLs and runs the statements that the database
 * helpers send. What it creates is kept in a small file per host and port under java.io.tmpdir, so
 * that a later run sees it. Ahead of the real drivers on the class path, DriverManager tries it
 * first.
 */
public final class StubJdbcDriver implements Driver {

    private static final Pattern URL = Pattern.compile("^jdbc:(oracle:thin:@//|sqlserver://)([^:/;]+)(?::(\\d+))?.*");
    private static final Pattern USER_EXISTS = Pattern.compile(
            "SELECT \\* FROM dba_users WHERE lower\\(username\\) = lower\\('([^']*)'\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DATABASE_EXISTS = Pattern.compile(
            "SELECT name FROM sys\\.databases WHERE name = '([^']*)'", Pattern.CASE_INSENSITIVE);
    private static final Pattern CREATE_USER = Pattern.compile(
            "CREATE USER (\\w+) identified by \"[^\"]*\" default tablespace \\w+ profile default",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern CREATE_DATABASE = Pattern.compile(
            "IF NOT EXISTS \\(SELECT name FROM master\\.dbo\\.sysdatabases WHERE name='([^']*)'\\) "
                    + "CREATE DATABASE (\\w+) COLLATE \\w+", Pattern.CASE_INSENSITIVE);
    private static final Pattern QUOTA = Pattern.compile("ALTER USER (\\w+) QUOTA UNLIMITED ON (\\w+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern GRANT = Pattern.compile("GRANT (.+) TO (\\w+)", Pattern.CASE_INSENSITIVE);

    static {
        try {
            DriverManager.registerDriver(new StubJdbcDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Matcher matcher = URL.matcher(url);
        if (!matcher.matches()) {
            return null;
        }
        String defaultPort = matcher.group(1).startsWith("oracle") ? "1521" : "1433";
        Path store = Paths.get(System.getProperty("java.io.tmpdir"), "jdbc-stand-in-" + matcher.group(2) + "-"
                + (matcher.group(3) == null ? defaultPort : matcher.group(3)) + ".txt");
        return proxy(Connection.class, (proxy, method, args) -> {
            switch (method.getName()) {
            case "createStatement":
                return newStatement(store);
            case "close":
                // Closing a connection does nothing here, and every method but createStatement and
                // close throws SQLFeatureNotSupportedException, unlike the real drivers.
                return null;
            default:
                throw new SQLFeatureNotSupportedException(method.getName());
            }
        });
    }

    private static Statement newStatement(Path store) {
        Object[] result = { null };
        return proxy(Statement.class, (proxy, method, args) -> {
            switch (method.getName()) {
            case "executeQuery":
                result[0] = run(store, (String) args[0]);
                if (!(result[0] instanceof ResultSet)) {
                    throw new SQLException("Not a query: " + args[0]);
                }
                return result[0];
            case "execute":
                result[0] = run(store, (String) args[0]);
                return result[0] instanceof ResultSet;
            case "getUpdateCount":
                return result[0] instanceof Integer ? result[0] : -1;
            case "getResultSet":
                return result[0] instanceof ResultSet ? result[0] : null;
            default:
                throw new SQLFeatureNotSupportedException(method.getName());
            }
        });
    }

    private static ResultSet newResultSet(List<String> rows) {
        int[] cursor = { -1 };
        return proxy(ResultSet.class, (proxy, method, args) -> {
            switch (method.getName()) {
            case "next":
                return ++cursor[0] < rows.size();
            case "getString":
                // Only column index 1 can be read, unlike a real result set, which also takes
                // other indexes and column labels.
                if (!Integer.valueOf(1).equals(args[0]) || cursor[0] < 0 || cursor[0] >= rows.size()) {
                    throw new SQLException("No column " + args[0] + " in the current row");
                }
                return rows.get(cursor[0]);
            default:
                throw new SQLFeatureNotSupportedException(method.getName());
            }
        });
    }

    /**
     * Runs one statement and returns its result set, or its update count.
     */
    private static Object run(Path store, String sql) throws SQLException {
        List<String> records = load(store);
        Matcher matcher;
        if ((matcher = USER_EXISTS.matcher(sql)).matches()) {
            return newResultSet(find(records, "user", matcher.group(1)));
        }
        if ((matcher = DATABASE_EXISTS.matcher(sql)).matches()) {
            return newResultSet(find(records, "database", matcher.group(1)));
        }
        if ((matcher = CREATE_USER.matcher(sql)).matches()) {
            if (!find(records, "user", matcher.group(1)).isEmpty()) {
                throw new SQLException("User " + matcher.group(1) + " already exists");
            }
            save(store, "user " + matcher.group(1));
        } else if ((matcher = CREATE_DATABASE.matcher(sql)).matches()) {
            if (find(records, "database", matcher.group(1)).isEmpty()) {
                save(store, "database " + matcher.group(2));
            }
        } else if ((matcher = QUOTA.matcher(sql)).matches()) {
            saveOnUser(store, records, matcher.group(1), "quota " + matcher.group(1) + " " + matcher.group(2));
        } else if ((matcher = GRANT.matcher(sql)).matches()) {
            saveOnUser(store, records, matcher.group(2), "grant " + matcher.group(2) + " " + matcher.group(1));
        } else {
            throw new SQLException("Statement not supported by the stand-in: " + sql);
        }
        return 0;
    }

    private static List<String> find(List<String> records, String kind, String name) {
        for (String record : records) {
            String[] fields = record.split(" ", 2);
            if (fields[0].equals(kind) && fields[1].equalsIgnoreCase(name)) {
                return Collections.singletonList(fields[1]);
            }
        }
        return Collections.emptyList();
    }

    private static void saveOnUser(Path store, List<String> records, String user, String record) throws SQLException {
        if (find(records, "user", user).isEmpty()) {
            throw new SQLException("User " + user + " does not exist");
        }
        save(store, record);
    }

    private static List<String> load(Path store) throws SQLException {
        try {
            return Files.exists(store) ? Files.readAllLines(store, StandardCharsets.UTF_8) : new ArrayList<>();
        } catch (IOException e) {
            throw new SQLException("Cannot read " + store, e);
        }
    }

    private static void save(Path store, String record) throws SQLException {
        try {
            Files.write(store, Collections.singletonList(record), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new SQLException("Cannot write " + store, e);
        }
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(StubJdbcDriver.class.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "toString":
                        return type.getSimpleName() + " of the JDBC stand-in";
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        return handler.invoke(proxy, method, args);
                    }
                }));
    }

    @Override
    public boolean acceptsURL(String url) {
        return URL.matcher(url).matches();
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
