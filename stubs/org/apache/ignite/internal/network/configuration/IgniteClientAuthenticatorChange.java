// Stand-in written for this project: Apache Ignite 3.1.0 has no such class.
package org.apache.ignite.internal.network.configuration;

/**
 * Mutable side of the Ignite client basic authenticator configuration.
 */
public interface IgniteClientAuthenticatorChange extends IgniteClientAuthenticatorView {
    /**
     * Sets username.
     *
     * @param username Username.
     * @return {@code this}
     */
    IgniteClientAuthenticatorChange changeUsername(String username);

    /**
     * Sets password.
     *
     * @param password Password.
     * @return {@code this}
     */
    IgniteClientAuthenticatorChange changePassword(String password);
}
