/*
 * Holds the subtitle style and language settings as indexes into parallel label and value tables,
 * and loads and saves them in the "settings" SharedPreferences. Each label array lines up index
 * for index with its value array, for example SIZES with TEXT_SIZES and EDGE_COLORS with
 * EDGE_INKS. load therefore clamps each stored index against the label array's length and falls
 * back to the field default. The position is either a preset index or a custom margin in 1080ths
 * of the screen height; bottomFraction, positionLabel and move choose between them by testing
 * positionMargin < 0.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

final class SubtitlePreferences {
	static final String[] SIZES = {"Small", "Medium", "Default", "Large", "Extra large", "Largest"};
	static final float[] TEXT_SIZES = {22, 26, 30, 36, 42, 48};
	static final String[] COLORS = {"White", "Yellow", "Cyan", "Green", "Orange"};
	static final int[] TEXT_COLORS = {Color.WHITE, Color.YELLOW, Color.CYAN, 0xff80ff80, 0xffff8000};
	static final String[] BACKGROUNDS = {"None", "Black · 50%", "Black · 75%", "Black"};
	/**
	 * 0 is fully transparent, which TextLayer treats as no background box.
	 */
	static final int[] BACKGROUND_COLORS = {0, 0x80000000, 0xbf000000, Color.BLACK};
	static final String[] EDGES = {"Shadow", "Outline", "None", "Outline + shadow"};
	static final String[] BORDER_SIZES = {"Thin", "Small", "Standard", "Thick"};
	static final float[] BORDER_WIDTHS = {1, 2, 4, 6};
	static final String[] EDGE_COLORS = {"Black", "White", "Gray", "Blue", "Orange"};
	static final int[] EDGE_INKS = {Color.BLACK, Color.WHITE, 0xff404040, 0xff1976d2, 0xffff8000};
	static final String[] SHADOW_SIZES = {"Small", "Medium", "Large"};
	static final float[] SHADOW_RADII = {2, 4, 6};
	static final String[] POSITIONS = {"Bottom", "Standard", "Raised", "High"};
	static final float[] BOTTOM_FRACTIONS = {0.05f, 0.10185185f, 0.16f, 0.23f};
	/**
	 * positionMargin -1 means the preset position index is used.
	 */
	int size = 2, position = 1, background = 0, color = 0, edge = 0, positionMargin = -1, borderSize = 2, borderColor = 0, shadowSize = 1, shadowColor = 0, font = 0;
	boolean autoGemini;
	List<String> languages = new ArrayList<>();
	String translationTarget = "";
	float fineScale = 1f;

	static SubtitlePreferences load(Context context) {
		SharedPreferences source = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		SubtitlePreferences value = new SubtitlePreferences();
		value.size = bounded(source.getInt("subtitle_size", 2), SIZES.length, 2);
		value.color = bounded(source.getInt("subtitle_color", 0), COLORS.length, 0);
		value.background = bounded(source.getInt("subtitle_background", 0), BACKGROUNDS.length, 0);
		value.edge = bounded(source.getInt("subtitle_edge", 0), EDGES.length, 0);
		value.position = bounded(source.getInt("subtitle_position", 1), POSITIONS.length, 1);
		value.positionMargin = source.getInt("subtitle_position_margin", -1);
		// Stored margins outside -1..864 fall back to the preset; 864 is 80% of 1080.
		if (value.positionMargin < -1 || value.positionMargin > 864) value.positionMargin = -1;
		value.borderSize = bounded(source.getInt("subtitle_border_size", 2), BORDER_SIZES.length, 2);
		value.borderColor = bounded(source.getInt("subtitle_border_color", 0), EDGE_COLORS.length, 0);
		value.shadowSize = bounded(source.getInt("subtitle_shadow_size", 1), SHADOW_SIZES.length, 1);
		value.shadowColor = bounded(source.getInt("subtitle_shadow_color", 0), EDGE_COLORS.length, 0);
		value.languages = SubtitleSelection.languages(source.getString("subtitle_languages", ""));
		value.autoGemini = source.getBoolean("subtitle_auto_gemini", false);
		value.translationTarget = SubtitleSelection.normalize(source.getString("subtitle_translation_target", ""));
		// The font index is limited to 0 or 1, and TextLayer renders 1 as serif.
		value.font = bounded(source.getInt("subtitle_font", 0), 2, 0);
		value.fineScale = PlayerSessionPolicy.scale(source.getFloat("subtitle_fine_scale", 1f));
		return value;
	}

	void save(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
			.putInt("subtitle_size", size).putInt("subtitle_color", color).putInt("subtitle_background", background)
			.putInt("subtitle_edge", edge).putInt("subtitle_position", position).putInt("subtitle_position_margin", positionMargin)
			.putInt("subtitle_border_size", borderSize).putInt("subtitle_border_color", borderColor)
			.putInt("subtitle_shadow_size", shadowSize).putInt("subtitle_shadow_color", shadowColor)
			.putString("subtitle_languages", String.join(",", languages))
			.putString("subtitle_translation_target", translationTarget)
			.putBoolean("subtitle_auto_gemini", autoGemini).putInt("subtitle_font", font)
			.putFloat("subtitle_fine_scale", fineScale);
		// apply writes to disk asynchronously.
		editor.apply();
	}

	// A custom margin is measured in units of a 1080-line screen.
	float bottomFraction() {
		// For example, a margin of 216 gives 0.2.
		return positionMargin < 0 ? BOTTOM_FRACTIONS[position] : positionMargin / 1080f;
	}

	String positionLabel() {
		// A margin of 216 is labelled "Custom · 20%".
		return positionMargin < 0 ? POSITIONS[position] : "Custom · " + Math.round(bottomFraction() * 100) + "%";
	}

	void move(int delta) {
		// The current position, whether preset or custom, is converted to 1080ths before the delta
		// is added, so the first move switches to a custom margin. For example, Standard is
		// 0.10185185 * 1080 ≈ 110, and +10 gives 120; the result is clamped to 0..864.
		positionMargin = Math.max(0, Math.min(864, Math.round(bottomFraction() * 1080) + delta));
	}

	/**
	 * Languages, translation target, autoGemini, font and fineScale are left unchanged.
	 */
	void resetAppearance() {
		size = 2;
		shadowColor = 0;
		borderColor = 0;
		edge = 0;
		background = 0;
		color = 0;
		shadowSize = 1;
		position = 1;
		borderSize = 2;
		positionMargin = -1;
	}

	private static int bounded(int value, int size, int fallback) {
		// Indexes outside 0..size-1 become the fallback.
		return value < 0 || value >= size ? fallback : value;
	}
}
