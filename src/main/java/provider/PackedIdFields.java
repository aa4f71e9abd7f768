package provider;

/**
 * A utility class to crack a packed _id field.
 *
 */
public final class PackedIdFields {

    /**
     * Gets the field from bits 20 to 28.
     *
     * @param packedId The composite packed id
     * @return The field value.
     */
    public static long getByteAt20(long packedId) {
        // Keeps 8 bits, 20 through 27; bits 28 and up are the flags. For 0x12345678 this gives
        // 0x23.
        return (packedId >> 20) & 0xFF;
    }

    /**
     * Gets the field16 at 4.
     *
     * @param packedId The composite packed id
     * @return The field value.
     */
    public static long getField16At4(long packedId) {
        // Bits 4 through 19, just below the byte at 20. For 0x12345678 this gives 0x4567.
        return (packedId >> 4) & 0xFFFF;
    }

    /**
     * Gets the flag at 28.
     *
     * @param packedId The composite packed id
     * @return The field value.
     */
    public static long getFlag28(long packedId) {
        // Each flag is 0 or 1 even for a negative id, since the mask drops the higher sign bits.
        // For 0x12345678 this gives 1.
        return (packedId >> 28) & 1;
    }

    /**
     * Gets the flag at 29.
     *
     * @param packedId The composite packed id
     * @return The field value.
     */
    public static long getFlag29(long packedId) {
        return (packedId >> 29) & 1;
    }

    /**
     * Gets the flag at 30.
     *
     * @param packedId The composite packed id
     * @return The field value.
     */
    public static long getFlag30(long packedId) {
        return (packedId >> 30) & 1;
    }

    /**
     * Gets the flag at 31.
     *
     * @param packedId The composite packed id
     * @return The field value.
     */
    public static long getFlag31(long packedId) {
        return (packedId >> 31) & 1;
    }

    /**
     * Gets the field from bits 00 to 4.
     *
     * @param packedId The composite packed id
     * @return The field value.
     */
    public static long getLowNibble(long packedId) {
        // For 0x12345678 this gives 0x8.
        return (packedId >> 0) & 0xF;
    }
}
