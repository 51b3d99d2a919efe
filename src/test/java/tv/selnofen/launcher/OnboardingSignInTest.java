package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.tv.AndroidKeyStore;
import stubs.servers.Servers;

@RunWith(RobolectricTestRunner.class)
public class OnboardingSignInTest {
    /**
     * B1: the screen's QR code scans as the link of the code it shows; the link code signs in; the
     * unpaid account meets the supporter gate, a paid one gets Home.
     */
    @Test
    public void linkCodeSignInStopsAtTheSupporterGateUntilTheAccountIsPaid() throws Exception {
        Servers.start();
        AndroidKeyStore.install();
        OnboardingActivity screen = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        List<String> shown = Screens.await(screen, Ui.string(screen, R.string.login_scan_help));
        ArrayList<View> views = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(views, Ui.string(screen, R.string.login_qr_description),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        Bitmap qr = ((BitmapDrawable) ((ImageView) views.get(0)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        String link = new QRCodeReader().decode(image, Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        assertTrue(link, link.startsWith("https://link.stremio.com/?code=")
                && shown.contains(link.substring(31) + "\n\nhttps://link.stremio.com"));

        // The stand-in approves the code on its second read, as if a phone had signed in.
        Screens.await(screen, Ui.string(screen, R.string.login_supporter_required));
        Screens.paid(300, "stand-in-tmdb-key");
        Screens.text(screen, Ui.string(screen, R.string.login_retry)).performClick();
        Screens.text(screen, Ui.string(screen, R.string.login_start)).performClick();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        SelnofenAccount.signOut();
    }
}
