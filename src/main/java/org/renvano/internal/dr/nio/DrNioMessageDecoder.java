package org.renvano.internal.dr.nio;

import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

/**
 * Splits the inbound byte stream into frames: each frame is an int length, then that many bytes of a message.
 */
public class DrNioMessageDecoder extends LengthFieldBasedFrameDecoder {
    /** Constructor. */
    public DrNioMessageDecoder() {
        super(Integer.MAX_VALUE, 0, 4, 0, 4);
    }
}
