package org.renvano.dr.configuration;

/**
 * Mutable side of the Ignite client configuration.
 */
public interface ClientChange extends ClientView {
}
