/*
 * Shows a full-screen, scrollable notice page: the app name and a header line, followed by the
 * text of every file in the "licenses" asset folder, sorted by name. The ScrollView keeps focus by
 * blocking its children, and dispatchKeyEvent turns D-pad up and down into scroll steps of one
 * third of its height, so a remote can page through the text.
 */
package tv.selnofen.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class LicensesActivity extends Activity {
    private ScrollView scroll;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Ui.init(this); float scale = TvUi.k(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0B0D12); float pad = 110f * scale;
        root.setPadding(Math.round(pad), Math.round(55f * scale),
            Math.round(pad), Math.round(45f * scale));
        TextView title = TvUi.text(this, scale, 48f, Ui.displaySemibold, 0xFFF5F6F8);
        title.setText(Ui.string(this, R.string.licenses_title)); root.addView(title);
        TextView hint = TvUi.text(this, scale, 25f, Ui.regular, 0x99F5F6F8);
        hint.setText(Ui.string(this, R.string.licenses_hint));
        hint.setPadding(0, Math.round(12f * scale), 0, Math.round(24f * scale));
        root.addView(hint); scroll = new ScrollView(this); scroll.setId(0xAB1001);
        scroll.setFocusable(true); scroll.setFocusableInTouchMode(true);
        // Blocking descendants keeps the text view from taking focus, so focus stays on the
        // ScrollView that the key handler scrolls.
        scroll.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        scroll.setVerticalScrollBarEnabled(true);
        TextView body = TvUi.text(this, scale, 27f, Ui.regular, 0xFFF5F6F8);
        body.setText(readNotices()); body.setLineSpacing(8f * scale, 1f); scroll.addView(body,
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 makes the scroll area fill whatever space is left below the
        // title and hint.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f)); setContentView(root);
        scroll.requestFocus();
    }

    /**
     * If the folder is missing, empty, or a file cannot be read, the fallback message is appended
     * after whatever text was already collected.
     */
    private String readNotices() {
        StringBuilder notices = new StringBuilder(AppIdentity.name(this) + "\n"
            + "Copyright (c) 2026 Lumora\nhttps://lumora.example\n\n");
        try {
            String[] files = getAssets().list("licenses");
            if (files == null || files.length == 0) throw new IOException("No bundled licenses");
            // Sorting gives a stable, alphabetical order regardless of the order the asset list
            // returns.
            Arrays.sort(files);
            for (String file : files) {
                notices.append("\n— ").append(file).append(" —\n\n");
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(getAssets().open("licenses/" + file),
                            StandardCharsets.UTF_8))) {
                    // readLine strips line terminators, and each line gets a plain newline added
                    // back.
                    String line;
                    while ((line = reader.readLine()) != null) notices.append(line).append('\n');
                }
            }
        } catch (IOException e) { notices.append("Unable to read bundled licenses. Please contact Lumora at https://lumora.example."); }
        return notices.toString();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        if (key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_DOWN)
            return super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // For example, a 900-pixel-tall view moves 300 pixels per press; the max keeps the
            // step at least 1 before layout, when the height is still 0.
            int step = Math.max(1, scroll.getHeight() / 3);
            scroll.scrollBy(0, key == KeyEvent.KEYCODE_DPAD_UP ? -step : step);
        }
        // Up and down are consumed for both press and release, so default focus navigation never
        // handles them on this screen.
        return true;
    }
}
