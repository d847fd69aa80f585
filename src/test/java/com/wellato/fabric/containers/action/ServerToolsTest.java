/*
 * Each test starts FabricServerStub as a separate JVM through ToolRunner and learns its port from
 * the first line it prints. It then runs AutoRegistration or FabricStartupCheck in another JVM
 * pointed at that port and checks the tool's exit code and output. Registration tests also read
 * the stub's next output line, where it prints each body it accepted. The stub process is kept in
 * fields for one test and stopped after it, while the HTTPS test starts its own in-process server
 * instead.
 */
package com.wellato.fabric.containers.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wellato.fabric.containers.ToolRunner;
import com.wellato.fabric.stubs.FabricServerStub;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Runs AutoRegistration and FabricStartupCheck against the stand-in of the server at publicURL.
 */
class ServerToolsTest {

    /**
     * These are all the components the stub knows, so passing all of them makes every health check
     * pass.
     */
    private static final String[] ALL_COMPONENTS = { "identity", "console", "apiportal", "integration", "messaging" };

    private Process stub;
    private BufferedReader stubOutput;
    private int port;

    private void startStub(String... upComponents) throws Exception {
        String[] args = new String[upComponents.length + 1];
        args[0] = "0";
        System.arraycopy(upComponents, 0, args, 1, upComponents.length);
        stub = ToolRunner.start(Map.of(), FabricServerStub.class.getName(), args);
        stubOutput = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
        String listening = stubOutput.readLine();
        port = Integer.parseInt(listening.replaceAll("^Listening on 127\\.0\\.0\\.1:(\\d+),.*$", "$1"));
    }

    @AfterEach
    void stopStub() throws Exception {
        // The field is null when the test started no stub, as in the HTTPS test. Waiting for the
        // exit keeps one test's stub from running on into the next.
        if (stub != null) {
            stub.destroy();
            stub.waitFor();
        }
    }

    @Nested
    class AutoRegistrationRuns {

        private ToolRunner.Result register(String email, String integration, String messaging) throws Exception {
            return ToolRunner.run(Map.of(), AutoRegistration.class.getName(), "http://localhost:" + port, "Ada",
                    "Lovelace", email, "pa55word", "dev", "http://localhost:" + port + "/devportal", integration,
                    messaging);
        }

        private JSONObject registered() throws Exception {
            // The stub prints a Registered line only for a body it accepted, so when nothing is
            // ready to be read, the tool's request was refused or never sent.
            assertTrue(stubOutput.ready(), "the stand-in registered nothing");
            String line = stubOutput.readLine();
            assertTrue(line.startsWith("Registered: "), line);
            return new JSONObject(line.substring("Registered: ".length()));
        }

        @Test
        void registersWithThePortOfThePublicUrlForEachEnabledFeature() throws Exception {
            startStub(ALL_COMPONENTS);

            // Messaging is given as TRUE to check that the flag is read without regard to case,
            // since kpns is still expected below.
            ToolRunner.Result result = register("ada@example.com", "true", "TRUE");

            assertTrue(result.output.contains("environment registration successful."), result.output);
            assertTrue(result.output.contains("Email : ada@example.com"), result.output);
            JSONObject body = registered();
            assertEquals("ada@example.com", body.getString("user_id"));
            assertFalse(body.has("password"));
            // Both feature ports are expected to come from the public URL, which here carries the
            // stub's own port.
            assertEquals(Map.of("server", port, "kpns", port), body.getJSONObject("feature_ports").toMap());
        }

        @Test
        void sendsNoFeaturePortsWhenBothFlagsAreFalse() throws Exception {
            startStub(ALL_COMPONENTS);

            // "no" counts as false as well: the run still exits with 0 but sends an empty
            // feature_ports object.
            assertEquals(0, register("ada@example.com", "false", "no").exitCode);

            assertTrue(registered().getJSONObject("feature_ports").isEmpty());
        }

        @Test
        void printsNoSuccessWhenTheServerRefuses() throws Exception {
            startStub(ALL_COMPONENTS);

            // An empty email leaves user_id empty, which makes the stub answer 400.
            ToolRunner.Result result = register("", "true", "true");

            assertTrue(result.output.contains("config/onebox: 400"), result.output);
            assertFalse(result.output.contains("successful"), result.output);
        }
    }

    @Nested
    class FabricStartupCheckRuns {

        /**
         * Five flags follow publicURL, and only the third, the one these tests treat as
         * apiportal's, varies.
         */
        private ToolRunner.Result check(String publicURL, String apiportalEnabled) throws Exception {
            return ToolRunner.run(Map.of(), FabricStartupCheck.class.getName(), publicURL, "true", "true",
                    apiportalEnabled, "true", "true");
        }

        @Test
        void printsTrueWhenEveryEnabledComponentIsUp() throws Exception {
            startStub(ALL_COMPONENTS);

            assertEquals("true", check("http://localhost:" + port, "true").output.trim());
        }

        @Test
        void printsTheFailureThenFalseWhenAnEnabledComponentIsDown() throws Exception {
            // apiportal is left out, so its health check gets 503 while the other checks pass.
            startStub("identity", "console", "integration", "messaging");

            ToolRunner.Result result = check("http://localhost:" + port, "true");

            assertTrue(result.output.contains("Server returned HTTP response code: 503 for URL : http://localhost:"
                    + port + "/apiportal/healthcheck"), result.output);
            assertEquals("false", result.lastLine());
        }

        @Test
        void ignoresADownComponentThatIsNotEnabled() throws Exception {
            startStub("identity", "console", "integration", "messaging");

            assertEquals("true", check("http://localhost:" + port, "false").lastLine());
        }

        @Test
        void printsTrueWhenThePublicUrlHoldsAdmin() throws Exception {
            startStub(ALL_COMPONENTS);

            // The stub matches request paths by their end, so it answers under whatever base path
            // the tool builds from this URL.
            assertEquals("true", check("http://localhost:" + port + "/fabricadmin", "true").lastLine());
        }

        @Test
        void trustsAnHttpsServerOnlyWhenItsCertificateIsInTheTrustStore(@TempDir Path dir) throws Exception {
            String keystore = dir.resolve("server.p12").toString();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
                    + File.separator + "keytool", "-genkeypair", "-keystore", keystore, "-storepass", "changeit",
                    "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost")
                    .inheritIO().start();
            assertEquals(0, keytool.waitFor());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(KeyStore.getInstance(new File(keystore), "changeit".toCharArray()), "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            // Any path gets 200 with no body, so only the TLS handshake decides the result.
            server.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
            try {
                String[] args = { "https://localhost:" + server.getAddress().getPort(), "true", "false", "false",
                        "false", "false" };

                // Without the keystore as trust store, the child JVM does not know the
                // certificate, so the check fails and prints false.
                assertEquals("false", ToolRunner.run(Map.of(), FabricStartupCheck.class.getName(), args).lastLine());
                // The child JVM reads JAVA_TOOL_OPTIONS at start, which makes the keystore its
                // trust store. The JVM also prints a "Picked up" line into the merged output,
                // which is why only the last line is compared.
                assertEquals("true", ToolRunner.run(Map.of("JAVA_TOOL_OPTIONS", "-Djavax.net.ssl.trustStore="
                        + keystore + " -Djavax.net.ssl.trustStorePassword=changeit"),
                        FabricStartupCheck.class.getName(), args).lastLine());
            } finally {
                // The server is stopped in finally so that a failed assertion does not leave it
                // bound.
                server.stop(0);
            }
        }
    }
}
