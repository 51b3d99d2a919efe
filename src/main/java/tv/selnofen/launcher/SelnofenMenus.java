/*
 * Restyles a standard AlertDialog into a scaled bottom panel by reaching into its window,
 * framework title and divider views, list and buttons. Text sizes, paddings and offsets are pixel
 * values multiplied by scale. List rows are created after layout, so a layout listener styles each
 * new row once, and styleText walks any view tree recursively.
 */
package tv.selnofen.launcher;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

final class SelnofenMenus {

    static void apply(AlertDialog dialog, float scale) {
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(dialog.getContext().getDrawable(R.drawable.selnofen_menu_panel));
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams values = window.getAttributes();
        // Lifts the panel 24 scaled pixels above the bottom edge.
        values.y = Math.round(24f * scale);
        window.setAttributes(values);
        int screen = dialog.getContext().getResources().getDisplayMetrics().widthPixels;
        // Example: scale 1.5 on a 1920 px wide screen gives min(1590, 1920 − 72 = 1848) = 1590 px.
        window.setLayout(Math.min(Math.round(1060f * scale),
            screen - Math.round(48f * scale)), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setDimAmount(0.32f);
        styleText(window.getDecorView(), scale);

        // The title has no public accessor, so it is looked up by the framework id name; the null
        // check covers themes where no such view is found.
        TextView title = window.findViewById(dialog.getContext().getResources()
            .getIdentifier("alertTitle", "id", "android"));
        if (title != null) {
            title.setTypeface(Ui.displaySemibold);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 29f * scale);
            title.setTextColor(0xFFF4F5FA);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
        }
        for (String id : new String[] {"titleDividerNoCustom", "titleDividerTop", "titleDivider"}) {
            View divider = window.findViewById(dialog.getContext().getResources()
                .getIdentifier(id, "id", "android"));
            if (divider != null) divider.setVisibility(View.GONE);
        }

        ListView list = dialog.getListView();
        if (list != null) {
            list.setDivider(new ColorDrawable(Color.TRANSPARENT));
            list.setDividerHeight(Math.round(6f * scale));
            list.setPadding(Math.round(16f * scale), Math.round(8f * scale),
                Math.round(16f * scale), Math.round(12f * scale));
            list.setSelector(dialog.getContext().getDrawable(R.drawable.selnofen_menu_focus));
            list.setDrawSelectorOnTop(false);
            // Weak keys keep row views that the list has dropped from being held here, and mark
            // rows already styled so repeat layouts skip them.
            Map<View, Boolean> styled = new WeakHashMap<>();
            list.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                for (int i = 0; i < list.getChildCount(); i++) {
                    View child = list.getChildAt(i);
                    if (styled.containsKey(child)) continue;
                    styled.put(child, true);
                    styleText(child, scale);
                }
            });
        }
        // Buttons the dialog does not have come back null and are skipped.
        for (int id : new int[] {AlertDialog.BUTTON_POSITIVE,
            AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            TextView button = dialog.getButton(id);
            if (button == null) continue;
            button.setAllCaps(false);
            button.setTypeface(Ui.semibold);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23f * scale);
            button.setBackground(dialog.getContext().getDrawable(R.drawable.selnofen_menu_button));
            button.setTextColor(dialog.getContext().getColorStateList(R.color.selnofen_menu_button_text));
            button.setPadding(Math.round(24f * scale), Math.round(12f * scale),
                Math.round(24f * scale), Math.round(12f * scale));
        }
    }

    /**
     * Every TextView in the tree gets the medium typeface; only CheckedTextView rows, as used by
     * choice lists, also get the larger size, minimum height and padding.
     */
    private static void styleText(View view, float scale) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTypeface(Ui.medium);
            if (view instanceof CheckedTextView) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f * scale);
                text.setMinHeight(Math.round(58f * scale));
                text.setPadding(Math.round(22f * scale), Math.round(14f * scale),
                    Math.round(22f * scale), Math.round(14f * scale));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) styleText(group.getChildAt(i), scale);
        }
    }
}
