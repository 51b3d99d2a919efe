package tv.selnofen.launcher;

import io.nayuki.qrcodegen.QrCode;

/**
 * A QR symbol from io.nayuki:qrcodegen, medium error correction. size counts modules per side
 * without the quiet zone, which callers add themselves.
 */
final class Qr {
    final int size;
    private final QrCode code;

    private Qr(QrCode code) {
        this.code = code;
        size = code.size;
    }

    static Qr encode(String text) {
        return new Qr(QrCode.encodeText(text, QrCode.Ecc.MEDIUM));
    }

    /** x is the column and y the row. */
    boolean dark(int x, int y) {
        return code.getModule(x, y);
    }
}
