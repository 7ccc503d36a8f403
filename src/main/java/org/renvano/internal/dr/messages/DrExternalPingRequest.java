/*
 * Fieldless ping message; its wire form is just the type byte.
 */
package org.renvano.internal.dr.messages;

/**
 * Ping request.
 */
public class DrExternalPingRequest {
    @Override
    public String toString() {
        return "DrExternalPingRequest []";
    }
}
