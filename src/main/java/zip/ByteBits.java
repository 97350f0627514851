/*
 * Sets or clears one bit of a byte; for example, setBit(1, 3) gives 9.
 */
package zip;

public abstract class ByteBits {

    public static byte setBit(byte b, int pos) {
        return (byte) (b | (1 << pos));
    }

    public static byte clearBit(byte b, int pos) {
        return (byte) (b & ~(1 << pos));
    }

}
