/*
 * Fieldless ping reply shared as a single stateless instance.
 */
package org.renvano.internal.dr.messages;

/**
 * Ping response.
 */
public class DrExternalPingResponse {
    /** Instance. */
    public static final DrExternalPingResponse INSTANCE = new DrExternalPingResponse();

    /**
     * Private, so INSTANCE is the only one.
     */
    private DrExternalPingResponse() {
    }

    @Override
    public String toString() {
        return "DrExternalPingResponse []";
    }
}
