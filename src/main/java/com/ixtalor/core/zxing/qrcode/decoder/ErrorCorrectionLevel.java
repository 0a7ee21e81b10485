package com.ixtalor.core.zxing.qrcode.decoder;

/**
 * This enum encapsulates the four error correction levels
 * defined by the QR code standard.
 */
public enum ErrorCorrectionLevel {
    L(0x01),
    M(0x00),
    Q(0x03),
    H(0x02);

    /**
     * Indexed by the two-bit value, so FOR_BITS[b].getBits() == b; e.g. forBits(2) returns H,
     * whose bits are 0x02.
     */
    private static final ErrorCorrectionLevel[] FOR_BITS = {M, L, H, Q};
    private final int bits;

    ErrorCorrectionLevel(int bits) {
        this.bits = bits;
    }

    public int getBits() {
        return bits;
    }

    public static ErrorCorrectionLevel forBits(int bits) {
        if (bits < 0 || bits >= FOR_BITS.length) {
            throw new IllegalArgumentException();
        }
        return FOR_BITS[bits];
    }

}
