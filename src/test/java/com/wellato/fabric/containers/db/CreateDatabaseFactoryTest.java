/*
 * Each case runs CreateDatabaseFactory twice in a child JVM, with the database chosen by DB_
 * environment variables and four "true" arguments. The first run must report creating six
 * databases named with a per-test prefix, and the second must find every one of them. MariaDB is a
 * real server reached over JDBC, while oracle and mssql go to StubJdbcDriver. The failure cases
 * check the exit status and the text of the printed stack trace.
 */
package com.wellato.fabric.containers.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.wellato.fabric.containers.ToolRunner;

/**
 * Runs CreateDatabaseFactory against MariaDB on 127.0.0.1:3306, with the user that .ci/run creates,
 * and against the JDBC stand-in for Oracle and SQL Server.
 */
class CreateDatabaseFactoryTest {

    private static final String MARIADB_USER = "fabric";
    private static final String MARIADB_PASS = "fabric-pass";
    /**
     * These are the six database names, without prefix, that every full run is expected to create.
     */
    private static final String[] NAMES = { "idconfigdb", "mfconsoledb", "mfaccountsdb", "admindb", "kpnsdb",
            "mfreportsdb" };

    private static int runs;

    /**
     * Databases outlive a run, both in MariaDB and in StubJdbcDriver's store file, so each test
     * instance gets a fresh prefix: base-36 milliseconds plus a static counter. The counter keeps
     * two instances made in the same millisecond apart. With the milliseconds in base 36 being
     * "lz3k9a" and runs at 0, the prefix is "tlz3k9a0_".
     */
    private final String prefix = "t" + Long.toString(System.currentTimeMillis(), 36) + (runs++) + "_";

    private static Map<String, String> mysqlEnv(String prefix) {
        Map<String, String> env = new HashMap<>();
        env.put("DB_TYPE", "mysql");
        env.put("DB_HOST", "127.0.0.1");
        env.put("DB_PORT", "3306");
        env.put("DB_USER", MARIADB_USER);
        env.put("DB_PASS", MARIADB_PASS);
        env.put("DB_CONNECTION_PARAMS", "/");
        env.put("DB_NAME_PREFIX", prefix);
        return env;
    }

    private static ToolRunner.Result create(Map<String, String> env) throws Exception {
        return ToolRunner.run(env, CreateDatabaseFactory.class.getName(), "true", "true", "true", "true");
    }

    private void assertCreatedThenFound(Map<String, String> env) throws Exception {
        ToolRunner.Result first = create(env);
        assertEquals(0, first.exitCode, first.output);
        for (String name : NAMES) {
            // The newline makes each name match only at the end of its line.
            assertTrue(first.output.contains("Creating database " + prefix + name + "\n"), first.output);
        }
        // This counts the status lines. With limit -1, split keeps trailing empty pieces, so n
        // matches always give n+1 pieces: "a X b X" splits into "a ", " b " and "", which counts
        // 2.
        assertEquals(NAMES.length, first.output.split("DB create status: true", -1).length - 1, first.output);

        ToolRunner.Result second = create(env);
        assertEquals(0, second.exitCode, second.output);
        for (String name : NAMES) {
            assertTrue(second.output.contains("Database " + prefix + name + " already exists."), second.output);
        }
    }

    @Test
    void createsTheDatabasesInMariaDbAndFindsThemOnASecondRun() throws Exception {
        assertCreatedThenFound(mysqlEnv(prefix));

        List<String> schemas = new ArrayList<>();
        // This reads back from MariaDB to check that exactly the six prefixed schemas exist.
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", MARIADB_USER,
                MARIADB_PASS);
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME LIKE ?")) {
            statement.setString(1, prefix + "%");
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    schemas.add(resultSet.getString(1));
                }
            }
        }
        assertEquals(NAMES.length, schemas.size(), schemas.toString());
    }

    @ParameterizedTest
    @ValueSource(strings = { "oracle", "mssql" })
    void createsTheDatabasesThroughTheStandInAndFindsThemOnASecondRun(String type) throws Exception {
        Map<String, String> env = new HashMap<>();
        env.put("DB_TYPE", type);
        // StubJdbcDriver names its store file after the host and port in the URL, so records from
        // earlier runs on this host and port remain, and only the prefix keeps tests apart.
        env.put("DB_HOST", "stand-in-host");
        env.put("DB_PORT", "1599");
        env.put("DB_USER", "system");
        env.put("DB_PASS", "Secret-1");
        env.put("DB_SERVICE", "orcl");
        env.put("DB_DATA_TS", "users");
        env.put("DB_INDEX_TS", "users_idx");
        env.put("DB_LOB_TS", "users_lob");
        env.put("DB_COLLATION_NAME", "SQL_Latin1_General_CP1_CI_AS");
        env.put("DB_NAME_PREFIX", prefix);

        assertCreatedThenFound(env);
    }

    @Test
    void exitsWithStatusOneWhenTheServerRefusesTheCreate() throws Exception {
        // With the underscore swapped for a hyphen, the test expects MariaDB to refuse the names
        // and the tool to print a false status and exit with 1.
        ToolRunner.Result result = create(mysqlEnv(prefix.replace("_", "-")));

        assertEquals(1, result.exitCode, result.output);
        assertTrue(result.output.contains("DB create status: false"), result.output);
    }

    @Test
    void rejectsAMissingOrUnknownType() throws Exception {
        Map<String, String> env = mysqlEnv(prefix);
        // ToolRunner drops every inherited DB_ variable, so removing DB_TYPE here leaves it unset
        // in the child.
        env.remove("DB_TYPE");
        ToolRunner.Result missing = create(env);
        assertNotEquals(0, missing.exitCode);
        assertTrue(missing.output.contains("IllegalArgumentException"), missing.output);
        // The method names are expected in the printed stack trace, which tells the missing-value
        // check apart from the unknown-type one.
        assertTrue(missing.output.contains("throwExceptionIfNullOrBlank"), missing.output);

        env.put("DB_TYPE", "db2");
        ToolRunner.Result unknown = create(env);
        assertNotEquals(0, unknown.exitCode);
        assertTrue(unknown.output.contains("IllegalArgumentException"), unknown.output);
        assertTrue(unknown.output.contains("createDatabaseHelper"), unknown.output);
    }
}
