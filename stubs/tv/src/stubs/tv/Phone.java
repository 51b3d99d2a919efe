package stubs.tv;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Stands in for the user's phone: it scans the QR code that a screen shows (the image view's
 * picture, read with ZXing) and opens the link in it as its browser does, over the stand-in
 * servers (stubs/servers), where opening a sign-in link approves the sign-in.
 */
public final class Phone {
    private Phone() {}

    /** Scans the QR code that the window shows and opens its link, which it returns; null when it shows none. */
    public static String scan(View window) throws IOException {
        String link = read(window);
        if (link != null) open(link);
        return link;
    }

    /** Opens the link's page and reads it; a page that the server refuses is an IOException. */
    public static void open(String link) throws IOException {
        HttpURLConnection page = (HttpURLConnection) new URL(link).openConnection();
        if (page.getResponseCode() >= 400) throw new IOException(link + " answered " + page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            in.readAllBytes();
        }
    }

    private static String read(View view) {
        if (view.isShown() && view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap picture = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            int width = picture.getWidth(), height = picture.getHeight();
            int[] pixels = new int[width * height];
            picture.getPixels(pixels, 0, width, 0, 0, width, height);
            try {
                return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
                        width, height, pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
            } catch (ReaderException e) {
                // Another picture: no QR code in it.
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String link = read(((ViewGroup) view).getChildAt(i));
            if (link != null) return link;
        }
        return null;
    }
}
