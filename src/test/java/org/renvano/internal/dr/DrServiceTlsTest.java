package org.renvano.internal.dr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renvano.internal.dr.DrServiceTest.config;
import static org.renvano.internal.dr.DrServiceTest.input;
import static org.renvano.internal.dr.DrServiceTest.send;

import java.nio.file.Path;
import org.apache.ignite.IgniteServer;
import org.apache.ignite.client.IgniteClientConnectionException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renvano.stubs.TargetCluster;

/** Receiver TLS, idle timeouts, and the client's TLS and authentication against a node that requires them. */
class DrServiceTlsTest {
    @TempDir
    static Path dir;

    private static Path keyStore;

    private static IgniteServer node;

    @BeforeAll
    static void startCluster() throws Exception {
        keyStore = dir.resolve("ks.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "dr", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext",
                "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // The store must exist before the node or the service reads it, so the test waits for
        // keytool to exit with 0.
        assertEquals(0, keytool.waitFor());

        String store = "{ path = \"" + keyStore + "\", password = secret }";
        Path nodeCfg = input("ignite { network { port = 3345, nodeFinder.netClusterNodes = [\"localhost:3345\"] }\n"
                + "clientConnector { port = 10801, ssl { enabled = true, clientAuth = require, keyStore = " + store
                + ", trustStore = " + store + " } }, rest.port = 10301 }");
        // Basic authentication with a single user, dr, whose password is secret.
        Path clusterCfg = input("ignite.security { enabled = true, authentication.providers.default {"
                + " type = basic, users = [ { username = dr, password = secret } ] } }");

        node = TargetCluster.start(nodeCfg, dir.resolve("node"), Path.of("stubs/cluster/tables.sql"), clusterCfg);
    }

    @AfterAll
    static void stopCluster() {
        node.shutdown();
    }

    /** The shipped configuration with the client's TLS and credentials, and more replacements. */
    private static Path secureConfig(String password, String... replacements) throws Exception {
        String store = "{ path = \"" + keyStore + "\", password = secret }";
        String[] all = new String[replacements.length + 2];
        // Points the client from the shipped endpoint on 10800 to the TLS port 10801 and adds its
        // TLS and credentials.
        all[0] = "serverEndpoints = [\"127.0.0.1:10800\"]";
        all[1] = "serverEndpoints = [\"127.0.0.1:10801\"], ssl { enabled = true, keyStore = " + store
                + ", trustStore = " + store + " }, authenticator { username = dr, password = " + password + " }";
        // The caller's pairs come after this one and run on the already edited text.
        System.arraycopy(replacements, 0, all, 2, replacements.length);
        return config(all);
    }

    @Test
    void receiverTls() throws Exception {
        // Keeps the receiver's data center setting and adds TLS on the inbound port.
        String ssl = "dataCenterId = 1, ssl { enabled = true, keyStore { path = \"" + keyStore + "\", password = secret } }";

        try (DrService ignored = DrService.start(secureConfig("secret", "dataCenterId = 1", ssl))) {
            Path input = input("dataCenterId = 1");

            assertTrue(send(0, input, "--ssl", keyStore.toString(), "secret").startsWith("handshake: ok\n"));
            // A sender without TLS gets no responses and exits with 1.
            assertTrue(send(1, input).contains("connection closed before all responses came"));
        }
    }

    @Test
    void idleConnectionIsClosed() throws Exception {
        // The inbound idle timeout becomes 500 ms; --wait-close keeps the sender open until the
        // receiver closes the connection.
        try (DrService ignored = DrService.start(secureConfig("secret", "inboundPort = 49000", "inboundPort = 49000, idleTimeout = 500"))) {
            assertTrue(send(0, input("dataCenterId = 1"), "--wait-close").endsWith("closed by receiver\n"));
        }
    }

    @Test
    void clientAuthenticates() throws Exception {
        // With the right password, starting and closing must succeed.
        DrService.start(secureConfig("secret")).close();

        Throwable e = assertThrows(IgniteClientConnectionException.class, () -> DrService.start(secureConfig("wrong")));
        // Walks to the root cause, which carries the authentication message.
        while (e.getCause() != null) {
            e = e.getCause();
        }
        assertTrue(e.getMessage().contains("Authentication failed"), e.getMessage());
    }
}
