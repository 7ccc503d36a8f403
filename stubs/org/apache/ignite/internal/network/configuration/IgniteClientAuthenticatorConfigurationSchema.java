// Stand-in written for this project: Apache Ignite 3.1.0 has no such class.
package org.apache.ignite.internal.network.configuration;

import org.apache.ignite.configuration.annotation.Config;
import org.apache.ignite.configuration.annotation.Value;

/**
 * Ignite client basic authenticator configuration schema. Empty username means no authentication.
 */
@Config
public class IgniteClientAuthenticatorConfigurationSchema {
    /** Username. */
    @Value(hasDefault = true)
    public String username = "";

    /** Password. */
    @Value(hasDefault = true)
    public String password = "";
}
