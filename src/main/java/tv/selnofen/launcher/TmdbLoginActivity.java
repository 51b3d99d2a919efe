/*
 * Lets the user link a TMDB account by approving a session on another device. Without a key it
 * hands off to the key setup screen and closes. If an account is already linked it shows the
 * connected screen; otherwise a worker thread requests a token, renders the approval link as a QR
 * bitmap and asks Tmdb.finishSignIn every three seconds for up to fifteen minutes. Every view
 * change is posted to the main thread, and onDestroy clears the polling flag so the loop stops.
 */
package tv.selnofen.launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Connects the TMDB account through the web-approval flow: a QR is shown
 * and the user approves the session on their phone; we poll TMDB until it lands.
 * This is what lets "my list" and personal ratings write back to TMDB.
 */
public class TmdbLoginActivity extends Activity {
    /**
     * The request token is appended to this prefix to build the approval link that the QR and the
     * text line show.
     */
    private static final String APPROVE = "https://www.themoviedb.org/authenticate/";

    /**
     * The worker thread posts every UI change through this handler because views may only be
     * touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private float uiScale;
    private LinearLayout box;
    private TextView status;
    /**
     * Volatile because it is written on the main thread and read by the worker loop; once cleared,
     * the loop stops at its next check, up to three seconds later.
     */
    private volatile boolean polling;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The account flow needs a key, so the setup screen opens instead and finish keeps Back
        // from returning to an empty screen.
        if (!Tmdb.hasKey()) {
            startActivity(new Intent(this, TmdbSetupActivity.class));
            finish();
            return;
        }

        Ui.init(this);
        // Every pixel size below is multiplied by this factor.
        uiScale = TvUi.k(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff0b0d12);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(box, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        setContentView(root);

        if (Tmdb.signedIn(this)) {
            showSignedIn();
        } else {
            start();
        }
    }

    @Override
    protected void onDestroy() {
        polling = false;
        super.onDestroy();
    }

    private TextView line(float size, int color, String text) {
        // Sizes above 40 (the 56 title) get the semibold display face, and smaller lines get the
        // regular face.
        TextView view = TvUi.text(this, uiScale, size, size > 40 ? Ui.displaySemibold : Ui.regular,
                color);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, Math.round(14 * uiScale), 0, Math.round(14 * uiScale));
        return view;
    }

    private void showSignedIn() {
        box.removeAllViews();
        box.addView(line(56, 0xfff5f6f8, Ui.tr("Conta TMDB conectada", "TMDB account connected")));
        box.addView(line(30, 0x99f5f6f8, Tmdb.accountName(this)));
        box.addView(line(26, 0x99f5f6f8, Ui.tr(
                "Minha lista e as notas vêm da sua conta e são salvas nela.",
                "My list and ratings come from your account and are saved to it.")));
        TextView disconnect = TvUi.button(this, uiScale,
                Ui.tr("Desconectar", "Disconnect"), view -> {
                    Tmdb.signOut(this);
                    finish();
                });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.topMargin = Math.round(30 * uiScale);
        box.addView(disconnect, p);
        disconnect.requestFocus();
    }

    private void start() {
        box.removeAllViews();
        box.addView(line(56, 0xfff5f6f8, Ui.tr("Conectar sua conta TMDB", "Connect your TMDB account")));
        status = line(28, 0x99f5f6f8, Ui.tr("Preparando…", "Getting ready…"));
        box.addView(status);

        // Set before the thread starts, so the loop's first check passes.
        polling = true;
        new Thread(() -> {
            try {
                String token = Tmdb.requestToken();
                String url = APPROVE + token;
                // Encoding and rendering run on the worker thread; the bitmap is at most 420
                // scaled pixels per side.
                Bitmap qr = render(Qr.encode(url), Math.round(420 * uiScale));
                main.post(() -> showCode(url, qr));

                // 15 × 60 000 ms = 900 000 ms, which is about 300 polls at one every three
                // seconds.
                long deadline = System.currentTimeMillis() + 15 * 60_000L;
                while (polling && System.currentTimeMillis() < deadline) {
                    // The sleep comes before each check, so the first check happens three seconds
                    // after the code is shown.
                    Thread.sleep(3000);
                    if (Tmdb.finishSignIn(this, token)) {
                        main.post(this::showSignedIn);
                        return;
                    }
                }
                // Reached when the deadline passes or polling is cleared without a successful
                // sign-in.
                main.post(() -> status.setText(Ui.tr(
                        "O link expirou. Volte e abra de novo.",
                        "The link expired. Go back and open it again.")));
            } catch (Exception e) {
                // Any failure in the token request, QR encoding or sign-in check ends the flow,
                // and the exception message is shown after the prefix.
                main.post(() -> status.setText(
                        Ui.tr("Não deu para conectar: ", "Couldn't connect: ") + e.getMessage()));
            }
        }).start();
    }

    /**
     * Replaces the "Getting ready" views and reassigns status, so later expiry or error messages
     * update the new label.
     */
    private void showCode(String url, Bitmap qr) {
        box.removeAllViews();
        box.addView(line(56, 0xfff5f6f8, Ui.tr("Conectar sua conta TMDB", "Connect your TMDB account")));
        box.addView(line(28, 0x99f5f6f8, Ui.tr(
                "Aponte a câmera do celular, entre no TMDB e toque em Aprovar.",
                "Point your phone's camera, sign in to TMDB and tap Approve.")));

        ImageView image = new ImageView(this);
        image.setImageBitmap(qr);
        // The white background and padding give a light border around the code.
        image.setBackgroundColor(0xffffffff);
        int pad = Math.round(24 * uiScale);
        image.setPadding(pad, pad, pad, pad);
        // Sized to the bitmap plus padding on both sides, so the image is not scaled.
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(qr.getWidth() + pad * 2,
                qr.getHeight() + pad * 2);
        ip.topMargin = Math.round(20 * uiScale);
        ip.bottomMargin = Math.round(20 * uiScale);
        box.addView(image, ip);

        // The link is also shown as text, for typing it in by hand.
        box.addView(line(24, 0x59f5f6f8, url));
        status = line(28, 0x99f5f6f8, Ui.tr("Aguardando a aprovação…", "Waiting for approval…"));
        box.addView(status);
    }

    private static Bitmap render(Qr qr, int side) {
        // The integer module scale truncates: with 25 modules and side 420 the scale is 16, giving
        // 400 px. Math.max keeps at least one pixel per module when side is smaller than the
        // module count.
        int scale = Math.max(1, side / qr.size);
        int px = qr.size * scale;
        // RGB_565 has no alpha, and only opaque black and white are written.
        Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.RGB_565);
        for (int y = 0; y < qr.size; y++) {
            for (int x = 0; x < qr.size; x++) {
                int colour = qr.dark(x, y) ? 0xff000000 : 0xffffffff;
                for (int dy = 0; dy < scale; dy++) {
                    for (int dx = 0; dx < scale; dx++) {
                        bitmap.setPixel(x * scale + dx, y * scale + dy, colour);
                    }
                }
            }
        }
        return bitmap;
    }
}
