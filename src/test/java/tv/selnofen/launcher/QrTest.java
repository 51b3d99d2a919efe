package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.util.Map;
import org.junit.Test;

public class QrTest {
    @Test
    public void signInLinkIsAScannableSymbol() throws Exception {
        String link = "https://link.stremio.com/?code=4F2K9Q";
        Qr qr = Qr.encode(link);
        // Drawn as OnboardingActivity does: one pixel per module inside a four-module quiet zone.
        int side = qr.size + 8;
        int[] pixels = new int[side * side];
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                pixels[y * side + x] = x >= 4 && y >= 4 && x < qr.size + 4 && y < qr.size + 4
                        && qr.dark(x - 4, y - 4) ? 0xFF000000 : 0xFFFFFFFF;
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(side, side, pixels)));
        assertEquals(link, new QRCodeReader().decode(image,
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
    }
}
