package org.renvano.dr.configuration;

import org.apache.ignite.configuration.NamedListView;

/**
 * Read-only snapshot of the DR service root: the server section, the client section and the
 * per-cache mappings.
 */
public interface DrReceiverView {
    /**
     * DR Receiver configuration.
     *
     * @return DR Receiver configuration.
     */
    DrReceiverServerView drReceiverConfiguration();

    /**
     * Client configuration.
     *
     * @return Client configuration.
     */
    DrClientView clientConfiguration();

    /**
     * Cache mappings.
     *
     * @return Cache mappings.
     */
    NamedListView<? extends CacheMappingView> cacheMapping();
}
