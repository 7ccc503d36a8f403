package org.renvano.dr.configuration;

import java.util.function.Consumer;

import org.apache.ignite.configuration.NamedListChange;

/**
 * Mutable side of the DR service root. Each nested section can be changed through its returned
 * change object or through a consumer. The consumer forms return this change, so calls can be
 * chained.
 */
public interface DrReceiverChange extends DrReceiverView {
    /**
     * DR Receiver configuration.
     *
     * @return DR Receiver configuration.
     */
    DrReceiverServerChange changeDrReceiverConfiguration();

    /**
     * DR Receiver configuration.
     *
     * @param drReceiver DR Receiver configuration.
     * @return {@code this}
     */
    DrReceiverChange changeDrReceiverConfiguration(
            Consumer<DrReceiverServerChange> drReceiver
    );

    /**
     * Client configuration.
     *
     * @return Client configuration.
     */
    DrClientChange changeClientConfiguration();

    /**
     * Client configuration.
     *
     * @param client Client configuration.
     * @return {@code this}
     */
    DrReceiverChange changeClientConfiguration(Consumer<DrClientChange> client);

    /**
     * Cache mappings.
     *
     * @return Cache mappings change.
     */
    NamedListChange<CacheMappingView, CacheMappingChange> changeCacheMapping();

    /**
     * Cache mappings.
     *
     * @param cachesMapping Cache mappings.
     * @return {@code this}
     */
    DrReceiverChange changeCacheMapping(
            Consumer<NamedListChange<CacheMappingView, CacheMappingChange>> cachesMapping
            );
}
