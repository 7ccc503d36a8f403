/*
 * Stand-in for the target Ignite 3 cluster: it starts one embedded Ignite 3 node, initializes a one-node cluster,
 * runs the statements of an SQL file and keeps running until it is stopped. It is how the README and the tests get
 * a real Ignite 3 cluster on this machine.
 */
package org.renvano.stubs;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.ignite.InitParameters;
import org.apache.ignite.IgniteServer;
import org.jetbrains.annotations.Nullable;

/**
 * Target cluster launcher.
 */
public final class TargetCluster {
    private TargetCluster() {
    }

    /**
     * Starts the node and waits until the process is stopped.
     *
     * @param args Node configuration file, work directory, SQL file, and optionally a cluster configuration file
     *         (HOCON given at init).
     * @throws Exception If failed.
     */
    public static void main(String[] args) throws Exception {
        Path clusterCfg = args.length > 3 ? Path.of(args[3]) : null;

        IgniteServer node = start(Path.of(args[0]), Path.of(args[1]), Path.of(args[2]), clusterCfg);

        Runtime.getRuntime().addShutdownHook(new Thread(node::shutdown));

        System.out.println("Target cluster is running; stop it with Ctrl+C.");

        Thread.currentThread().join();
    }

    /**
     * Starts the node, initializes the cluster and runs the SQL file.
     *
     * @param nodeCfg Node configuration file.
     * @param workDir Work directory.
     * @param sqlFile SQL file.
     * @param clusterCfg Cluster configuration file, or {@code null} for the defaults.
     * @return Started node.
     * @throws Exception If failed.
     */
    public static IgniteServer start(Path nodeCfg, Path workDir, Path sqlFile, @Nullable Path clusterCfg)
            throws Exception {
        IgniteServer node = IgniteServer.start("target-node", nodeCfg, workDir);

        node.initCluster(InitParameters.builder()
                .metaStorageNodes(node)
                .clusterName("dr-target")
                .clusterConfiguration(clusterCfg == null ? null : Files.readString(clusterCfg))
                .build());

        node.api().sql().executeScript(Files.readString(sqlFile));

        return node;
    }
}
