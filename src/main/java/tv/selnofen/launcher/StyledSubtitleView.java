/*
 * Splits media3 cues into bitmap cues, handed to an embedded SubtitleView, and text cues, joined
 * with newlines and drawn by an inner TextLayer using SubtitlePreferences. Both children fill the
 * frame, and the text layer is added second, so it draws above the bitmaps. setAppearance and
 * setCues call TextLayer.rebuild, which lays the text out as a centred StaticLayout; onDraw then
 * places it above the bottom padding fraction and paints background boxes, an optional outline
 * pass and the fill. No text is drawn until preferences are set and the layer has a nonzero width.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.text.Cue;
import androidx.media3.ui.SubtitleView;

import java.util.ArrayList;
import java.util.List;

// Draws text cues itself; bitmap cues are left to media3's SubtitleView.
final class StyledSubtitleView extends FrameLayout {
	private final SubtitleView bitmaps;
	private final TextLayer text;

	StyledSubtitleView(Context context) {
		super(context);
		bitmaps = new SubtitleView(context);
		// -1 is MATCH_PARENT for both children.
		addView(bitmaps, new LayoutParams(-1, -1));
		text = new TextLayer(context);
		addView(text, new LayoutParams(-1, -1));
	}

	void setAppearance(SubtitlePreferences preferences, float scale) {
		text.prefs = preferences;
		text.scale = scale;
		text.rebuild();
	}

	void setBottomPaddingFraction(float fraction) {
		text.bottom = fraction;
		// Only a redraw is needed here, because the layout width does not depend on the bottom
		// fraction.
		text.invalidate();
		bitmaps.setBottomPaddingFraction(fraction);
	}

	void setCues(List<Cue> input) {
		List<Cue> bitmapCues = new ArrayList<>();
		StringBuilder caption = new StringBuilder();
		for (Cue cue : input) {
			if (cue.bitmap != null) bitmapCues.add(cue);
			else if (cue.text != null && cue.text.length() > 0) {
				if (caption.length() > 0) caption.append('\n');
				caption.append(cue.text);
			}
		}
		bitmaps.setCues(bitmapCues);
		String value = caption.toString();
		// The layout is rebuilt only when the joined text changes, so repeated identical cue lists
		// reuse it.
		if (!value.equals(text.value)) {
			text.value = value;
			text.rebuild();
		}
	}

	private static final class TextLayer extends View {
		final TextPaint ink = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		final Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
		SubtitlePreferences prefs;
		String value = "";
		StaticLayout layout;
		/**
		 * The default bottom is the "Standard" preset fraction.
		 */
		float scale = 1f, bottom = SubtitlePreferences.BOTTOM_FRACTIONS[1];

		TextLayer(Context context) {
			super(context);
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		void rebuild() {
			// Clearing the layout when preferences, width or text are missing keeps onDraw from
			// drawing stale text; onSizeChanged reruns this once the width is known.
			if (prefs == null || getWidth() <= 0 || value.isEmpty()) {
				layout = null;
				invalidate();
				return;
			}
			ink.setTypeface(prefs.font == 1 ? Typeface.SERIF : Ui.medium);
			// For example, "Default" (index 2) is 30 px; with scale 1.5 and fineScale 1, the size
			// is 45 px.
			ink.setTextSize(SubtitlePreferences.TEXT_SIZES[prefs.size] * scale * prefs.fineScale);
			ink.setStyle(Paint.Style.FILL);
			ink.clearShadowLayer();
			ink.setColor(SubtitlePreferences.TEXT_COLORS[prefs.color]);
			// The text wraps 16 * scale px inside each side, and the width is at least 1.
			layout = StaticLayout.Builder.obtain(value, 0, value.length(), ink, Math.max(1, getWidth() - Math.round(32f * scale)))
				.setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(true).build();
			invalidate();
		}

		@Override
		protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
			rebuild();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (layout == null || prefs == null) return;
			float x = (getWidth() - layout.getWidth()) / 2f;
			// The layout bottom sits at height * (1 - bottom). For a height of 1080 and bottom
			// 0.10185185 that is 970, so a 100 px layout starts at 870; the top is clamped to 0
			// when the layout is taller than that.
			float y = Math.max(0f, getHeight() * (1f - bottom) - layout.getHeight());
			canvas.save();
			canvas.translate(x, y);
			box.setColor(SubtitlePreferences.BACKGROUND_COLORS[prefs.background]);
			// Boxes are drawn only for a colour with nonzero alpha, one per line, padded by 4 *
			// scale horizontally.
			if ((box.getColor() >>> 24) != 0) for (int line = 0; line < layout.getLineCount(); line++) canvas.drawRect(layout.getLineLeft(line) - 4f * scale, layout.getLineTop(line), layout.getLineRight(line) + 4f * scale, layout.getLineBottom(line), box);
			// Edge index 0 is shadow, 1 is outline, 2 is none and 3 is both.
			boolean outline = prefs.edge == 1 || prefs.edge == 3;
			boolean shadow = prefs.edge == 0 || prefs.edge == 3;
			ink.clearShadowLayer();
			if (shadow) {
				float radius = SubtitlePreferences.SHADOW_RADII[prefs.shadowSize] * scale;
				ink.setShadowLayer(radius, radius / 2f, radius / 2f, SubtitlePreferences.EDGE_INKS[prefs.shadowColor]);
			}
			if (outline) { // Stroke pass first, then the fill is drawn on top.
				ink.setStyle(Paint.Style.STROKE);
				ink.setStrokeJoin(Paint.Join.ROUND);
				ink.setStrokeWidth(SubtitlePreferences.BORDER_WIDTHS[prefs.borderSize] * scale);
				ink.setColor(SubtitlePreferences.EDGE_INKS[prefs.borderColor]);
				layout.draw(canvas);
				// With an outline, the shadow is cleared after the stroke pass, so only the stroke
				// casts it and the fill is drawn without it.
				ink.clearShadowLayer();
			}
			ink.setStyle(Paint.Style.FILL);
			ink.setColor(SubtitlePreferences.TEXT_COLORS[prefs.color]);
			layout.draw(canvas);
			ink.clearShadowLayer();
			canvas.restore();
		}
	}
}
