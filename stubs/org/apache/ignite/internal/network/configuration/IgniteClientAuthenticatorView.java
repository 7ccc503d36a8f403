// Stand-in written for this project: Apache Ignite 3.1.0 has no such class.
package org.apache.ignite.internal.network.configuration;

/**
 * Read-only snapshot of the Ignite client basic authenticator configuration.
 */
public interface IgniteClientAuthenticatorView {
    /**
     * Username. Empty means no authentication.
     *
     * @return Username.
     */
    String username();

    /**
     * Password.
     *
     * @return Password.
     */
    String password();
}
