package org.renvano.dr.configuration;

/**
 * Read-only snapshot of the Ignite client configuration.
 */
public interface ClientView {
}
