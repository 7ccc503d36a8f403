package org.renvano.internal.dr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.stream.Stream;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import org.apache.ignite.IgniteServer;
import org.apache.ignite.lang.IgniteException;
import org.apache.ignite.table.RecordView;
import org.apache.ignite.table.Tuple;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renvano.stubs.DrSender;
import org.renvano.stubs.TargetCluster;

/** The DR service's jobs end to end: the start class, the sender stand-in and an embedded Ignite 3 node. */
class DrServiceTest {
    /** A batch into CITY, declared with its types, and a batch into a missing table. */
    private static final String CITY_INPUT = "dataCenterId = 1, awaitAcknowledge = true\n"
            + "types { K { id = long }, V { name = String, population = int } }\n"
            + "batches = [ { cache = CITY, keyType = K, valueType = V, entries = [ { key { id = 10 }, value { name = Rome } } ] }\n"
            + "  { cache = NOWHERE, entries = [ { key = 1 } ] } ]";

    /**
     * Static so that the node started in startCluster can keep its work directory for the whole
     * class.
     */
    @TempDir
    static Path dir;

    private static IgniteServer node;

    @BeforeAll
    static void startCluster() throws Exception {
        // The last argument is the cluster configuration; the TLS test passes one here.
        node = TargetCluster.start(Path.of("stubs/cluster/node.conf"), dir.resolve("node"),
                Path.of("stubs/cluster/tables.sql"), null);
    }

    @AfterAll
    static void stopCluster() {
        node.shutdown();
    }

    @Test
    void startsListensAndStops() throws Exception {
        // Closing the service must release the port: the second connect is expected to be refused.
        try (DrService ignored = DrService.start(config())) {
            new Socket("127.0.0.1", 49000).close();
        }

        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 49000));

        // A host name that cannot resolve makes start fail with the message checked below.
        IgniteException e = assertThrows(IgniteException.class,
                () -> DrService.start(config("inboundPort = 49000", "inboundHost = \"no-such-host.invalid\"")));
        assertTrue(e.getMessage().contains("'localInboundHost' cannot be resolved to local address."), e.getMessage());
    }

    @Test
    void handshakeChecksDataCenter() throws Exception {
        Path input = input("dataCenterId = 1");

        try (DrService ignored = DrService.start(config())) {
            // Exit status 0 and a successful handshake with a matching data center.
            assertTrue(send(0, input).startsWith("handshake: ok\n"));
        }

        // The receiver's data center setting becomes 2, so the sender from data center 1 is
        // refused and exits with status 1.
        try (DrService ignored = DrService.start(config("dataCenterId = 1", "dataCenterId = 2"))) {
            String out = send(1, input);
            assertTrue(out.startsWith("handshake: DR handshake failed because of incoming connection from non-allowed datacenter"), out);
            assertTrue(out.contains("connection closed before all responses came"), out);
        }
    }

    @Test
    void pingAfterHandshakeAndBatchBeforeIt() throws Exception {
        try (DrService ignored = DrService.start(config())) {
            // A ping is answered only after the handshake has succeeded.
            assertTrue(send(0, input("dataCenterId = 1")).contains("ping: ok\n"));

            // Without a handshake the very first batch is refused.
            String out = send(1, input(CITY_INPUT), "--no-handshake", "--metadata-last");
            assertTrue(out.startsWith("batch 1: Unexpected DR batch request.\n"), out);
        }
    }

    @Test
    void replicatesMappedAndUnmappedCaches() throws Exception {
        try (DrService ignored = DrService.start(config())) {
            // The example input sends at least four batches; the fourth must be acknowledged.
            String out = send(0, Path.of("stubs/sender/example.conf"));
            assertTrue(out.contains("batch 4: ok"), out);
        }

        RecordView<Tuple> persons = node.api().tables().table("PERSON_TBL").recordView();
        Tuple ann = persons.get(null, Tuple.create().set("PERSON_ID", 1));
        // The mapped cache writes to PERSON_TBL under its mapped column names, not the field
        // names.
        assertEquals("Ann", ann.stringValue("FULL_NAME"));
        assertEquals(new BigDecimal("1200.50"), ann.decimalValue("SALARY"));
        assertEquals(Instant.parse("2024-01-02T03:04:05Z"), ann.timestampValue("CREATED"));
        assertTrue(ann.booleanValue("ACTIVE"));
        // After replication no row with PERSON_ID 2 is expected.
        assertNull(persons.get(null, Tuple.create().set("PERSON_ID", 2)));

        assertEquals(709000, city(1).intValue("POPULATION"));
        assertNull(city(2));
    }

    @Test
    void acknowledgesAfterWriteAndReportsMissingTable() throws Exception {
        try (DrService ignored = DrService.start(config())) {
            String out = send(0, input(CITY_INPUT));
            // Both batches are answered in one run: the CITY batch succeeds and the NOWHERE batch
            // fails, yet the sender still exits with 0.
            assertTrue(out.contains("batch 1: ok") && out.contains("batch 2: Failed to process DR batch request:"), out);
            // Read while the service is still open, right after the acknowledgement.
            assertEquals("Rome", city(10).stringValue("NAME"));
        }
    }

    @Test
    void countsBatchesInMetrics() throws Exception {
        try (DrService ignored = DrService.start(config())) {
            // The key 10 becomes 12, so this test writes its own CITY row on the shared node.
            send(0, input(CITY_INPUT.replace("10", "12")));

            // One metrics source per data center and cache; only the CITY batch counts here.
            ObjectName name = new ObjectName("org.apache.ignite:type=metrics,name=\"dr.receiver.1.CITY\"");
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            assertEquals(1L, server.getAttribute(name, "BatchesReceived"));
            assertEquals(1L, server.getAttribute(name, "EntriesReceived"));
            assertEquals(1L, server.getAttribute(name, "BatchesProcessed"));
        }
    }

    @Test
    void batchWaitsForMetadata() throws Exception {
        try (DrService ignored = DrService.start(config())) {
            // Metadata is sent after the batch, so the batch must wait for it and still succeed.
            String out = send(0, input(CITY_INPUT.replace("10", "11")), "--metadata-last");
            assertTrue(out.contains("batch 1: ok"), out);
        }

        // Checked after the service has closed, so the row must already be stored.
        assertEquals("Rome", city(11).stringValue("NAME"));
    }

    private static Tuple city(long id) {
        return node.api().tables().table("CITY").recordView().get(null, Tuple.create().set("ID", id));
    }

    /** The shipped configuration with pairs of replacements. */
    static Path config(String... replacements) throws Exception {
        // Pairs are applied in order and each replaces every occurrence; config("dataCenterId =
        // 1", "dataCenterId = 2") yields the shipped text with that setting changed. An odd count
        // throws on the missing partner.
        String text = Files.readString(Path.of("config/dr-service.conf"));

        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }

        return input(text);
    }

    static Path input(String text) throws Exception {
        Path file = Files.createTempFile("dr", ".conf");
        // Removed when the JVM exits, not when the test ends.
        file.toFile().deleteOnExit();
        return Files.writeString(file, text);
    }

    /** Runs the sender against the service, checks its exit status and returns what it printed. */
    static String send(int exitStatus, Path input, String... options) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The sender takes host, port and input file, then any options.
        String[] args = Stream.concat(Stream.of("127.0.0.1", "49000", input.toString()), Stream.of(options))
                .toArray(String[]::new);

        int status = DrSender.run(new PrintStream(out, true, StandardCharsets.UTF_8), args);

        String text = out.toString(StandardCharsets.UTF_8);
        // Any nonzero status counts as 1, so exitStatus 1 means the sender failed in some way.
        assertEquals(exitStatus, status == 0 ? 0 : 1, text);
        return text;
    }
}
