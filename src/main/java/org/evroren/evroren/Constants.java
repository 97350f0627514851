package org.evroren.evroren;

public abstract class Constants {

    /**
     * Written ahead of the fields of every legacy IQ that is sent as bytes.
     */
    public static final byte[] HEADER = { (byte) 0xC3, 0x01 };
}
