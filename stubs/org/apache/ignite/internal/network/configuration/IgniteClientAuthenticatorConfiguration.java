// Stand-in written for this project: Apache Ignite 3.1.0 has no such class.
package org.apache.ignite.internal.network.configuration;

import org.apache.ignite.configuration.ConfigurationTree;
import org.apache.ignite.configuration.ConfigurationValue;

/**
 * Live node of the Ignite client basic authenticator configuration.
 */
public interface IgniteClientAuthenticatorConfiguration extends
        ConfigurationTree<IgniteClientAuthenticatorView, IgniteClientAuthenticatorChange> {
    /**
     * Username. Empty means no authentication.
     *
     * @return Username.
     */
    ConfigurationValue<String> username();

    /**
     * Password.
     *
     * @return Password.
     */
    ConfigurationValue<String> password();

    /** {@inheritDoc} */
    @Override
    IgniteClientAuthenticatorConfiguration directProxy();
}
