/*
 * Builds the launcher's reusable TV views: shared colours and sizes, factories for text, pills,
 * posters, rows, toggles and popovers, and custom views for focus decoration, catalogue artwork,
 * row focus memory and edge-aware scrolling. Every size is written against a 1920-pixel-wide
 * layout and multiplied by the scale from k() when a view is built. Focus drives most feedback:
 * the factories install focus listeners that animate scale, elevation and colours, and Look paints
 * the sheen and border. Poster cards keep their Tmdb.Title in the view tag, where refreshSeen and
 * titleOf read it back. releaseImages and restoreImages walk a view tree to drop and reload
 * artwork, and CatalogTile keeps its candidate list so that loading can resume later.
 */
package tv.selnofen.launcher;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Shared view building blocks for the launcher. */
final class TvUi {
    static final int BG = 0xFF0B0D12;
    /**
     * Colours are ARGB ints; DIM and FAINT keep INK's RGB and lower only the alpha byte (0x99 and
     * 0x59), so secondary text fades toward whatever lies beneath it.
     */
    static final int CARD = 0xFF1A1D24;     // raised surfaces
    static final int INK = 0xFFF5F6F8;      // primary text
    static final int DIM = 0x99F5F6F8;      // secondary text
    static final int FAINT = 0x59F5F6F8;    // tertiary text
    static final int ACCENT = 0xFF19B5A6;

    /**
     * Poster sizes are reference pixels that callers multiply by the scale; 210 by 315 is a 2:3
     * cover.
     */
    static final int POSTER_W = 210;
    static final int POSTER_H = 315;
    static final int POSTER_GAP = 26;
    /**
     * A focused item is drawn at 1 + GROW, that is 108% of its laid-out size.
     */
    private static final float GROW = 0.08f;
    /**
     * Fixed pixel size of the bitmap made by wideProviderArtwork (432:243 is 16:9); catalogTile
     * also multiplies it by the scale to cap the artwork view.
     */
    static final int LANDSCAPE_WIDTH = 432;
    static final int LANDSCAPE_HEIGHT = 243;

    private TvUi() {}

    /** Scale factor against a 1920-pixel-wide reference layout. */
    static float k(Activity activity) {
        // Example: on a 1280-pixel-wide display this returns 0.6667, so a 210-wide poster becomes
        // 140 pixels.
        return activity.getResources().getDisplayMetrics().widthPixels / 1920f;
    }

    /**
     * sizePx is in reference pixels; the result is applied in raw pixels, so the system font scale
     * is not applied on top of the layout scale.
     */
    static TextView text(Context context, float scale, float sizePx, Typeface weight, int color) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx * scale);
        view.setTypeface(weight);
        view.setTextColor(color);
        // Without font padding the view's height follows the glyphs, so padding set by callers
        // gives the exact spacing.
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Every card and pill background here is one of these; the focus listeners build a new one on
     * each change rather than changing a shared drawable.
     */
    static GradientDrawable round(int color, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        return shape;
    }

    /**
     * Item that grows on focus, sits above its neighbours, gains a sheen + border
     * and scrolls its caption while focused.
     */
    static void focusable(View view, float scale, float radius) {
        // Same decoration with no caption to recolour or scroll.
        focusable(view, scale, radius, null);
    }

    static void focusable(View view, float scale, float radius, TextView caption) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // Taking the outline from the rounded background makes the raise in translationZ cast a
        // shadow of the same rounded shape.
        view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        // Each view needs its own Look because Look holds the focus progress and its running
        // animator.
        Look look = new Look(scale, radius);
        view.setForeground(look);
        // This replaces any focus listener set on the view earlier, and a later
        // setOnFocusChangeListener would drop this animation.
        view.setOnFocusChangeListener((v, has) -> {
            // Focused: scaled to 1.08, raised 30*scale in Z and lifted 4*scale, over 180 ms;
            // losing focus returns every value to rest.
            v.animate().scaleX(has ? 1 + GROW : 1).scaleY(has ? 1 + GROW : 1)
                    .translationZ(has ? 30 * scale : 0).translationY(has ? -4 * scale : 0)
                    .setDuration(180).start();
            look.animateTo(has ? 1f : 0f);
            if (caption != null) {
                caption.setTextColor(has ? INK : DIM);
                // A marquee only scrolls on a selected single-line TextView, hence setSelected;
                // unfocused captions return to an end ellipsis.
                caption.setEllipsize(has ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
                caption.setSelected(has);
            }
        });
    }

    /** Quiet focus border for chrome the user should sense but not notice. */
    static void softFocus(View view, float scale, float radius) {
        // Only the background alpha changes (0x17 at rest, 0x59 focused); unlike focusable there
        // is no growth, lift or Look.
        view.setBackground(round(0x17ffffff, radius));
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnFocusChangeListener((v, has) ->
                v.setBackground(round(has ? 0x59ffffff : 0x17ffffff, radius)));
    }

    /** The pill used for every labelled action in a panel. */
    static TextView button(Context context, float scale, String label, View.OnClickListener action) {
        // Focused, the pill inverts to an INK fill with dark text and grows to 1.06, less than a
        // poster's 1.08.
        TextView view = text(context, scale, 28, Ui.medium, INK);
        view.setText(label);
        view.setGravity(Gravity.CENTER);
        view.setPadding(Math.round(34 * scale), Math.round(18 * scale),
                Math.round(34 * scale), Math.round(18 * scale));
        view.setBackground(round(0x33ffffff, 40 * scale));
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnClickListener(action);
        view.setOnFocusChangeListener((v, has) -> {
            view.setBackground(round(has ? INK : 0x33ffffff, 40 * scale));
            view.setTextColor(has ? 0xFF14161A : INK);
            v.animate().scaleX(has ? 1.06f : 1).scaleY(has ? 1.06f : 1)
                    .translationZ(has ? 12 * scale : 0).setDuration(140).start();
        });
        // Lets the 12*scale translationZ cast a shadow shaped like the rounded pill.
        view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        return view;
    }

    /** Wide provider artwork is displayed inside a theme-matched landscape card. */
    static Bitmap wideProviderArtwork(Bitmap source) {
        // The target ratio is 432/243, about 1.778; a source within 0.015 of it is returned as the
        // very same Bitmap object.
        float sourceRatio = source.getWidth() / (float) source.getHeight();
        float targetRatio = LANDSCAPE_WIDTH / (float) LANDSCAPE_HEIGHT;
        if (Math.abs(sourceRatio - targetRatio) < 0.015f) return source;

        // Any other source yields a new 432 by 243 bitmap, whatever the source's size.
        Bitmap result = Bitmap.createBitmap(LANDSCAPE_WIDTH, LANDSCAPE_HEIGHT,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

        // The background gradient picks up the colours at the artwork's left and right edges.
        int y = source.getHeight() / 2;
        // edge is the second-to-last column, floored at 0 so a one- or two-pixel-wide source still
        // reads a valid column; the left sample then uses that same column.
        int edge = Math.max(0, source.getWidth() - 2);
        // ORing in 0xFF000000 makes the samples opaque, so transparent edge pixels still give a
        // solid gradient stop.
        int leftColor = source.getPixel(Math.min(1, edge), y) | 0xFF000000;
        int rightColor = source.getPixel(edge, y) | 0xFF000000;
        // Fixed dark ends at 0 and 100%, the sampled colours at 25% and 75%, so the card's sides
        // match the artwork's sides.
        paint.setShader(new LinearGradient(0, 0, LANDSCAPE_WIDTH, 0,
                new int[]{0xFF171523, leftColor, rightColor, 0xFF171523},
                new float[]{0f, 0.25f, 0.75f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, LANDSCAPE_WIDTH, LANDSCAPE_HEIGHT, paint);

        paint.setShader(null);
        // Fit-inside scale reduced to 80%: a 1000 by 500 source gives min(0.432, 0.486) * 0.8 =
        // 0.3456 and is drawn 345.6 by 172.8, centred.
        float scale = Math.min(LANDSCAPE_WIDTH / (float) source.getWidth(),
                LANDSCAPE_HEIGHT / (float) source.getHeight()) * 0.8f;
        float width = source.getWidth() * scale;
        float height = source.getHeight() * scale;
        RectF art = new RectF(
                (LANDSCAPE_WIDTH - width) / 2,
                (LANDSCAPE_HEIGHT - height) / 2,
                (LANDSCAPE_WIDTH + width) / 2,
                (LANDSCAPE_HEIGHT + height) / 2);

        // An offscreen layer limited to the art rectangle makes the DST_IN passes cut only the
        // artwork's alpha, not the gradient already drawn below.
        int saved = canvas.saveLayer(art, null);
        canvas.drawBitmap(source, null, art, paint);
        int[] fadeColors = {Color.TRANSPARENT, Color.WHITE, Color.WHITE, Color.TRANSPARENT};
        // Alpha rises from 0 to full over the outer 9% at each end of a pass.
        float[] fadePositions = {0f, 0.09f, 0.91f, 1f};
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Dissolve horizontally only when the rendered artwork does not reach the side.
        if (sourceRatio < targetRatio) {
            paint.setShader(new LinearGradient(art.left, 0, art.right, 0,
                    fadeColors, fadePositions, Shader.TileMode.CLAMP));
            canvas.drawRect(art, paint);
        }
        // The vertical fade always runs; DST_IN multiplies alpha, so where both passes run the
        // corners fade from two sides.
        paint.setShader(new LinearGradient(0, art.top, 0, art.bottom,
                fadeColors, fadePositions, Shader.TileMode.CLAMP));
        canvas.drawRect(art, paint);
        // Composites the faded layer over the gradient background.
        canvas.restoreToCount(saved);
        return result;
    }

    /**
     * A catalogue card. The label sits along the bottom of the cover and may wrap
     * to two lines.
     */
    static CatalogTile catalogTile(Activity activity, float scale, String label,
            boolean fitArtwork, boolean compactArtwork, CatalogTile source) {
        // The caption and artwork are created by CatalogTile; this method frames the artwork and
        // adds both children.
        CatalogTile tile = new CatalogTile(activity, scale, label);
        tile.setBackground(round(0xFF172433, 14 * scale));
        tile.setClipToOutline(true);
        ImageView artwork = tile.artwork;
        // Either flag selects FIT_CENTER so the whole image shows; with neither, CENTER_CROP fills
        // the tile.
        artwork.setScaleType(fitArtwork || compactArtwork
                ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        artwork.setMaxWidth(Math.round(LANDSCAPE_WIDTH * scale));
        artwork.setMaxHeight(Math.round(LANDSCAPE_HEIGHT * scale));
        // Only fitted artwork is inset by 16*scale on every side.
        if (fitArtwork) {
            int padding = Math.round(16 * scale);
            artwork.setPadding(padding, padding, padding, padding);
        }
        FrameLayout.LayoutParams artworkParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // This bottom margin together with FIT_CENTER is what CatalogTile treats as a bottom
        // strip, which keeps the caption visible below the image.
        if (compactArtwork) artworkParams.bottomMargin = Math.round(46 * scale);
        // Artwork goes in before the caption so the caption draws on top; it must also be attached
        // before retainArtwork, which reads its layout params.
        tile.addView(artwork, artworkParams);
        tile.addView(tile.caption, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        // Copying from an existing tile reuses its drawable and candidate list, so a rebuilt tile
        // can show art at once instead of starting empty.
        if (source != null) tile.retainArtwork(source);
        tile.setContentDescription(label);
        tile.setFocusable(true);
        tile.setFocusableInTouchMode(true);
        return tile;
    }

    /** Called when a poster is chosen. */
    interface OnTitle {
        void open(Tmdb.Title title);
    }

    /** Most posters a row shows before it adds a "See more" card. */
    static final int ROW_MAX = 10;

    /**
     * With no onMore, a cut-off row's trailing card opens GridActivity with the full list.
     */
    static View row(Activity activity, float scale, String heading, List<Tmdb.Title> titles,
            OnTitle onOpen) {
        return row(activity, scale, heading, titles, onOpen, null);
    }

    /** Like this one, but the "See more" card runs a caller-supplied action. */
    static View row(Activity activity, float scale, String heading, List<Tmdb.Title> titles,
            OnTitle onOpen, Runnable onMore) {
        // left of 0 keeps the scroller aligned with the heading.
        return row(activity, scale, heading, titles, onOpen, onMore, 0);
    }

    /** The posters are inset by {@code left} pixels while the scroller reaches
     *  {@code left} pixels past the panel edge; the header is not moved. */
    static View row(Activity activity, float scale, String heading, List<Tmdb.Title> titles,
            OnTitle onOpen, Runnable onMore, int left) {
        LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        TextView label = text(activity, scale, 32, Ui.semibold, INK);
        label.setText(heading);
        label.setPadding(0, 0, 0, Math.round(18 * scale));
        block.addView(label);

        // Row brings vertical focus moves back to the last focused card; clipping is off so a
        // focused poster's growth and lift are not cut off.
        Row posters = new Row(activity);
        posters.setClipChildren(false);
        posters.setClipToPadding(false);
        // The left inset is 24*scale plus the requested left; 96*scale of padding follows the last
        // card.
        posters.setPadding(Math.round(24 * scale) + left, Math.round(30 * scale), Math.round(96 * scale),
                Math.round(20 * scale));
        // Example: 25 titles give 10 posters and then the "See more" card.
        for (int index = 0; index < titles.size() && index < ROW_MAX; index++) {
            posters.addView(poster(activity, scale, titles.get(index), onOpen));
        }
        // A trailing card opens the full list when the row is cut off.
        if (titles.size() > ROW_MAX || (onMore != null && titles.size() >= ROW_MAX)) {
            // The default action is given the whole titles list, not only the ten shown.
            posters.addView(moreCard(activity, scale, onMore != null ? onMore
                    : () -> GridActivity.show(activity, heading, titles, onOpen)));
        }
        // HScroll keeps the focused card at least 300*scale from either edge of the row.
        HScroll scroller = new HScroll(activity, Math.round(300 * scale));
        scroller.addView(posters);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only the content under the header is inset; the heading stays at the panel edge.
        rowParams.leftMargin = -left;
        block.addView(scroller, rowParams);
        // Unclipped so a focused poster can rise above the block's top edge.
        block.setClipChildren(false);
        block.setPadding(0, Math.round(26 * scale), 0, Math.round(10 * scale));
        return block;
    }

    /** "See more" card: poster-sized, carrying a chevron, and running {@code onOpen}. */
    static View moreCard(Activity activity, float scale, Runnable onOpen) {
        // Matches the poster size so the card lines up with the posters; its slot has no right
        // margin because it is always last.
        int width = Math.round(POSTER_W * scale);
        int height = Math.round(POSTER_H * scale);
        LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setClipChildren(false);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setBackground(round(0x1fffffff, 14 * scale));
        TextView chevron = text(activity, scale, 64, Ui.regular, INK);
        chevron.setText("\u203a");
        chevron.setGravity(Gravity.CENTER);
        TextView caption = text(activity, scale, 26, Ui.medium, INK);
        caption.setText(Ui.tr("Ver mais", "See more"));
        caption.setGravity(Gravity.CENTER);
        caption.setPadding(0, Math.round(12 * scale), 0, 0);
        card.addView(chevron);
        card.addView(caption);
        card.setContentDescription(Ui.tr("Ver mais", "See more"));
        card.setOnClickListener(v -> onOpen.run());
        // No caption is passed, so the card grows and shines but its label never turns into a
        // marquee.
        focusable(card, scale, 14 * scale);
        block.addView(card, new LinearLayout.LayoutParams(width, height));

        block.setLayoutParams(new LinearLayout.LayoutParams(
                width, LinearLayout.LayoutParams.WRAP_CONTENT));
        return block;
    }

    static View poster(Activity activity, float scale, Tmdb.Title title, OnTitle onOpen) {
        int width = Math.round(POSTER_W * scale);
        int height = Math.round(POSTER_H * scale);
        LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setClipChildren(false);

        FrameLayout card = new FrameLayout(activity);
        card.setBackground(round(CARD, 14 * scale));
        card.setClipToOutline(true);
        // The Title in the tag is how refreshSeen finds this card and how titleOf reads it back.
        card.setTag(title);
        ImageView art = new ImageView(activity);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(art, new FrameLayout.LayoutParams(width, height));
        // The text is the art's fallback: a loading or empty card must still say what it is.
        TextView fallback = text(activity, scale, 24, Ui.medium, DIM);
        fallback.setText(title.name);
        fallback.setGravity(Gravity.CENTER);
        fallback.setPadding(Math.round(14 * scale), 0, Math.round(14 * scale), 0);
        // Added at index 0 so it lies under the art; once the image loads, the CENTER_CROP art
        // covers it completely.
        card.addView(fallback, 0, new FrameLayout.LayoutParams(width, height));
        // Seen marker only for movies and series.
        if (title.kind.equals("movie") || title.kind.equals("tv")) {
            card.addView(seenBadge(activity, scale), badgeParams(scale));
        }
        // An empty poster path passes null; people use a smaller image size path than other kinds.
        Images.load(art, title.poster.isEmpty() ? null
                : (title.kind.equals("person") ? "https://image.tmdb.org/t/p/w185"
                : "https://image.tmdb.org/t/p/w780") + title.poster);
        // The year is appended after a comma only when it is non-empty.
        card.setContentDescription(title.name + (title.year.isEmpty() ? "" : (", " + title.year)));
        card.setOnClickListener(view -> onOpen.open(title));
        MediaMenu.attach(activity, card, title);
        block.addView(card, new LinearLayout.LayoutParams(width, height));

        TextView name = text(activity, scale, 22, Ui.regular, DIM);
        // Passing the name lets focus turn it INK and start the marquee; this is the card's only
        // focus listener.
        focusable(card, scale, 14 * scale, name);   // grow + sheen + border, MARQUEE when needed
        name.setText(title.name);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        // -1 makes the marquee repeat without end while the card stays focused.
        name.setMarqueeRepeatLimit(-1);
        name.setHorizontalFadingEdgeEnabled(true);
        name.setFadingEdgeLength(Math.round(18 * scale));
        name.setPadding(0, Math.round(POSTER_GAP * scale), 0, 0);
        block.addView(name, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams slotParams = new LinearLayout.LayoutParams(width,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The gap to the next slot sits on the slot, not on the card, so the card's growth stays
        // centred over its name.
        slotParams.rightMargin = Math.round(POSTER_GAP * scale);
        block.setLayoutParams(slotParams);
        // Sets the badge's first visibility; the card carries the Title tag, so refreshSeen
        // handles it directly.
        refreshSeen(card);
        return block;
    }

    /**
     * Tag value that marks the badge view, found again with findViewWithTag.
     */
    private static final String SEEN = "seen";

    private static View seenBadge(Context context, float scale) {
        TextView badge = text(context, scale, 24, Ui.semibold, INK);
        badge.setText("\u2713");
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(round(0xD9101216, 22 * scale));
        // refreshSeen looks the badge up by this tag.
        badge.setTag(SEEN);
        badge.setElevation(4 * scale);
        return badge;
    }

    private static FrameLayout.LayoutParams badgeParams(float scale) {
        // A 44*scale square pinned 10*scale from the card's top-right corner.
        int size = Math.round(44 * scale);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size,
                Gravity.END | Gravity.TOP);
        params.topMargin = params.rightMargin = Math.round(10 * scale);
        return params;
    }

    /** Update seen badges under a view after the seen set changed. */
    static void refreshSeen(View view) {
        // A card tagged with a Title ends the walk: only the first view tagged SEEN under it is
        // updated, and its children are not visited further.
        if (view.getTag() instanceof Tmdb.Title && view instanceof ViewGroup) {
            Tmdb.Title title = (Tmdb.Title) view.getTag();
            View badge = view.findViewWithTag(SEEN);
            // GONE rather than INVISIBLE, though the badge floats in a FrameLayout so nothing else
            // moves.
            if (badge != null) badge.setVisibility(Tmdb.isSeen(view.getContext(), title.kind, title.id)
                    ? View.VISIBLE : View.GONE);
            return;
        }
        // Other groups are searched through every child; leaf views without a Title tag are
        // ignored.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++)
                refreshSeen(group.getChildAt(index));
        }
    }

    /** Detach trimmable artwork while keeping text, focus, and layout alive. */
    static void releaseImages(View view) {
        // CatalogTile is checked before ViewGroup because a tile is a FrameLayout; the tile's
        // suspend path keeps its candidates so they can be reloaded.
        if (view instanceof CatalogTile) {
            ((CatalogTile) view).releaseArtwork();
        } else if (view instanceof ImageView) {
            Images.release((ImageView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++)
                releaseImages(group.getChildAt(index));
        }
    }

    /** Reload artwork detached by {@link #releaseImages}. */
    static void restoreImages(View view) {
        // Mirrors releaseImages, so a tile goes through restoreArtwork rather than its inner
        // ImageView being handled directly.
        if (view instanceof CatalogTile) {
            ((CatalogTile) view).restoreArtwork();
        } else if (view instanceof ImageView) {
            Images.restore((ImageView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++)
                restoreImages(group.getChildAt(index));
        }
    }

    /** The Title carried by a poster card/slot, or null. */
    static Tmdb.Title titleOf(View view) {
        // null for a null view or for any tag that is not a Title, such as the slot block around a
        // card.
        return view != null && view.getTag() instanceof Tmdb.Title ? (Tmdb.Title) view.getTag() : null;
    }

    /** Icon button: symbol + optional label, filled pill like {@link #button}. */
    static LinearLayout iconButton(Context context, float scale, String symbol, String label,
            View.OnClickListener action) {
        LinearLayout pill = new LinearLayout(context);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER);
        // A null or empty label gives an icon-only pill.
        boolean iconOnly = label == null || label.isEmpty();
        // Icon-only pills get equal insets; a label gets wider ones.
        pill.setPadding(Math.round((iconOnly ? 18 : 30) * scale), Math.round(16 * scale),
                Math.round((iconOnly ? 18 : 34) * scale), Math.round(16 * scale));
        // The icon is drawn at 22*scale inside a 36*scale square.
        Icon icon = new Icon(context, symbol, 22 * scale);
        pill.addView(icon, new LinearLayout.LayoutParams(Math.round(36 * scale), Math.round(36 * scale)));
        TextView words = null;
        if (!iconOnly) {
            words = text(context, scale, 28, Ui.medium, INK);
            words.setText(label);
            words.setPadding(Math.round(14 * scale), 0, 0, 0);
            pill.addView(words);
        }
        pill.setBackground(round(0x33ffffff, 40 * scale));
        pill.setFocusable(true);
        pill.setFocusableInTouchMode(true);
        pill.setOnClickListener(action);
        // words is assigned after its declaration, so the lambda needs this final copy.
        TextView wordsRef = words;
        pill.setOnFocusChangeListener((v, has) -> {
            pill.setBackground(round(has ? INK : 0x33ffffff, 40 * scale));
            // The icon recolours along with the fill so it stays readable on the inverted pill.
            icon.color(has ? 0xFF14161A : INK);
            if (wordsRef != null) wordsRef.setTextColor(has ? 0xFF14161A : INK);
            v.animate().scaleX(has ? 1.06f : 1).scaleY(has ? 1.06f : 1)
                    .translationZ(has ? 12 * scale : 0).setDuration(140).start();
        });
        pill.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        return pill;
    }

    /** Focusable text toggle; its on/off state is kept in the view tag. */
    static TextView toggle(Context context, float scale, String label, boolean on,
            View.OnClickListener action) {
        TextView view = text(context, scale, 26, Ui.medium, INK);
        view.setGravity(Gravity.CENTER);
        view.setPadding(Math.round(28 * scale), Math.round(14 * scale),
                Math.round(28 * scale), Math.round(14 * scale));
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // The on/off state is a Boolean tag; any tag that is not TRUE reads as off.
        view.setTag(on);
        // One routine draws every state from focus and the tag; focus takes priority over on/off
        // for the fill and text colour.
        Runnable paint = () -> {
            boolean focused = view.hasFocus();
            boolean state = Boolean.TRUE.equals(view.getTag());
            // An on toggle gets a mark and two spaces in front of the label.
            view.setText((state ? "\u2713  " : "") + label);
            view.setBackground(round(focused ? INK : (state ? 0x66ffffff : 0x1fffffff), 40 * scale));
            view.setTextColor(focused ? 0xFF14161A : (state ? INK : DIM));
        };
        paint.run();
        view.setOnFocusChangeListener((v, has) -> paint.run());
        view.setOnClickListener(click -> {
            // The tag flips and the view is repainted before the action runs, so the action can
            // read the new state from the tag.
            view.setTag(!Boolean.TRUE.equals(view.getTag()));
            paint.run();
            if (action != null) action.onClick(click);
        });
        return view;
    }

    /** Centred two-choice confirmation; runs {@code onOk} when the first item is picked. */
    static void confirm(Activity activity, String prompt, String okLabel, Runnable onOk) {
        View root = activity.getWindow().getDecorView();
        int screenWidth = root.getWidth(), screenHeight = root.getHeight();
        // An anchor one pixel tall at the screen's centre; popover puts the card above it, or
        // below when it does not fit.
        Rect anchor = new Rect(screenWidth / 2, screenHeight / 2, screenWidth / 2, screenHeight / 2 + 1);
        // The OK label is index 0 and Cancel index 1; only index 0 runs onOk.
        popover(activity, root, anchor, prompt, new String[]{okLabel, Ui.tr("Cancelar", "Cancel")},
                picked -> { if (picked == 0) onOk.run(); });
    }

    interface OnPick {
        void pick(int index);
    }

    /**
     * A small popover above {@code anchor} with a focusable item list; it flips
     * below the anchor when there is no room above.
     */
    static PopupWindow popover(Activity activity, View root, Rect anchor, String title,
            String[] items, OnPick onPick) {
        return popover(activity, root, anchor, title, items, onPick, false);
    }

    /** Light-surface variant. */
    static PopupWindow popover(Activity activity, View root, Rect anchor, String title,
            String[] items, OnPick onPick, boolean lightSurface) {
        return popover(activity, root, anchor, title, items, onPick, lightSurface, false);
    }

    /** {@code heldAtStartup} is handed to the press policy of the select keys. */
    static PopupWindow popover(Activity activity, View root, Rect anchor, String title,
            String[] items, OnPick onPick, boolean lightSurface, boolean heldAtStartup) {
        // One press policy is shared by every item of this popover.
        MenuPressPolicy pressPolicy = new MenuPressPolicy(heldAtStartup);
        float scale = k(activity);
        // The light surface uses dark ink; the dark surface reuses INK and FAINT.
        int ink = lightSurface ? 0xFF1C1C1E : INK, dim = lightSurface ? 0x8C1C1C1E : FAINT;
        int selectedGlass = lightSurface ? 0xFF1C1C1E : INK;
        int selectedInk = lightSurface ? 0xFFFFFFFF : 0xFF14161A;
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(Math.round(14 * scale), Math.round(18 * scale),
                Math.round(14 * scale), Math.round(14 * scale));
        card.setBackground(round(lightSurface ? 0xF7F4F4F6 : 0xF2202329, 26 * scale));
        card.setElevation(30 * scale);
        TextView heading = text(activity, scale, 22, Ui.semibold, dim);
        // Locale.ROOT keeps the upper-casing the same on every device locale.
        heading.setText(title.toUpperCase(Locale.ROOT));
        heading.setSingleLine(true);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        // Caps the heading at the screen width minus 100*scale; longer titles end in an ellipsis.
        heading.setMaxWidth(activity.getResources().getDisplayMetrics().widthPixels
                - Math.round(100 * scale));
        heading.setLetterSpacing(0.10f);
        heading.setPadding(Math.round(22 * scale), 0, Math.round(22 * scale), Math.round(12 * scale));
        card.addView(heading);

        // A focusable PopupWindow receives key events, so the D-pad moves among its items.
        PopupWindow window = new PopupWindow(card, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A transparent background drawable, so only the rounded card shows.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setElevation(30 * scale);
        View first = null;
        for (int index = 0; index < items.length; index++) {
            TextView item = text(activity, scale, 28, Ui.medium, ink);
            item.setText(items[index]);
            item.setMinWidth(Math.round(340 * scale));
            item.setPadding(Math.round(22 * scale), Math.round(16 * scale),
                    Math.round(22 * scale), Math.round(16 * scale));
            item.setFocusable(true);
            item.setOnFocusChangeListener((v, has) -> {
                v.setBackground(has ? round(selectedGlass, 16 * scale) : null);
                ((TextView) v).setTextColor(has ? selectedInk : ink);
            });
            final int chosen = index;
            // The window is dismissed before the callback, so a callback that opens another
            // popover does not stack it over this one.
            item.setOnClickListener(click -> { window.dismiss(); onPick.pick(chosen); });
            // Select keys go through the press policy; movement is clamped inside the list.
            item.setOnKeyListener((v, code, event) -> ((code == KeyEvent.KEYCODE_DPAD_CENTER
                    || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER)
                    ? pressPolicy.consume(event.getAction() == KeyEvent.ACTION_DOWN,
                    event.getRepeatCount())
                    : (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
                    || (code == KeyEvent.KEYCODE_DPAD_UP && chosen == 0)
                    || (code == KeyEvent.KEYCODE_DPAD_DOWN && chosen == items.length - 1))));
            card.addView(item);
            if (first == null) first = item;
        }
        // The card is measured with no limits before it is shown, so its natural size can be used
        // for placement.
        card.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = card.getMeasuredWidth(), height = card.getMeasuredHeight();
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Centred on the anchor, then kept at least 24*scale from both sides: with a 1920 screen,
        // scale 1, width 400 and the anchor centred at 1900, x = min(1496, 1700) = 1496.
        int x = Math.max(Math.round(24 * scale), Math.min(screenWidth - width - Math.round(24 * scale),
                anchor.centerX() - width / 2));
        // Prefer above the anchor, flip below if there is no room.
        int y = anchor.top - height - Math.round(22 * scale);
        // Below the anchor when placing it above would leave less than 24*scale at the top.
        if (y < Math.round(24 * scale)) y = anchor.bottom + Math.round(22 * scale);
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // The vertical clamp runs last, so a card taller than the screen is pinned at the top
        // margin.
        y = Math.max(Math.round(24 * scale), Math.min(y, screenHeight - height - Math.round(24 * scale)));
        window.setAnimationStyle(android.R.style.Animation_Dialog);
        window.showAtLocation(root, Gravity.NO_GRAVITY, x, y);
        // Focus is requested in a post, after the popup's views are attached.
        if (first != null) { View focus = first; first.post(focus::requestFocus); }
        return window;
    }

    /**
     * Foreground drawn over a focusable item; progress runs from 0 at rest to 1 when focused,
     * blending a dimming tint, a top sheen and a border.
     */
    static final class Look extends Drawable {
        private final float scale, radius;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bounds = new RectF();
        private LinearGradient sheen;
        /**
         * Height the cached sheen gradient was built for.
         */
        private int sheenH;
        private float progress;
        private ValueAnimator anim;

        Look(float scale, float radius) {
            this.scale = scale;
            this.radius = radius;
            line.setStyle(Paint.Style.STROKE);
        }

        /**
         * Starting from the current progress lets a reversal partway through carry on from where
         * it is instead of jumping.
         */
        void animateTo(float target) {
            if (anim != null) anim.cancel();
            anim = ValueAnimator.ofFloat(progress, target);
            anim.setDuration(180);
            anim.addUpdateListener(a -> {
                progress = (float) a.getAnimatedValue();
                invalidateSelf();
            });
            anim.start();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            this.bounds.set(bounds);
            // The dimming tint weakens as progress rises and is skipped once focus is nearly
            // complete.
            if (progress < 0.99f) {   // idle dimming belongs to the unfocused state
                fill.setShader(null);
                fill.setColor(Ui.alpha(0xFF000000, 0.10f * (1f - progress)));
                canvas.drawRoundRect(this.bounds, radius, radius, fill);
            }
            if (progress > 0.01f) {
                // The gradient is rebuilt only when the height changes; it covers the top half and
                // fades to clear.
                if (sheen == null || sheenH != bounds.height()) {
                    sheenH = bounds.height();
                    sheen = new LinearGradient(0, bounds.top, 0, bounds.top + bounds.height() / 2f,
                            0x26ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
                }
                fill.setShader(sheen);
                // Sheen opacity follows progress; shader and alpha are reset afterwards so the
                // next dimming pass starts from a plain paint.
                fill.setAlpha(Math.round(255 * progress));
                canvas.drawRoundRect(this.bounds, radius, radius, fill);
                fill.setShader(null);
                fill.setAlpha(255);
            }
            // Insetting by half the 1.5*scale stroke keeps the whole border inside the bounds.
            line.setStrokeWidth(1.5f * scale);
            this.bounds.inset(0.75f * scale, 0.75f * scale);
            // The border's strength rises with progress, over a faint fixed line at rest.
            line.setColor(progress > 0.01f ? Ui.alpha(0xFFffffff, 0.08f + 0.37f * progress) : 0x14ffffff);
            canvas.drawRoundRect(this.bounds, radius, radius, line);
        }

        /**
         * Alpha and colour filters are not applied; the drawable always reports itself as
         * translucent.
         */
        @Override public void setAlpha(int value) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Catalogue tile whose artwork is loaded from up to three candidate URLs, the
     * first one preferred, with failed ones retried after a delay.
     */
    static final class CatalogTile extends FrameLayout {
        /**
         * Label text: shown while no image is loaded, or always after overlayCaption.
         */
        final TextView caption;
        final ImageView artwork;
        /**
         * Current candidates with their fetch and retry state; null when nothing is bound.
         */
        private ArtworkRequest artworkRequest;
        /**
         * Binding set aside by releaseArtwork until restoreArtwork runs.
         */
        private ArtworkRequest suspendedArtwork;
        /**
         * Candidate whose bitmap is on screen; null when nothing is shown or the image came from
         * updateArtwork(Bitmap).
         */
        private Artwork displayedArtwork;
        private View.OnFocusChangeListener tileFocus;
        private boolean captionOverArtwork;

        CatalogTile(Activity activity, float scale, String label) {
            super(activity);
            caption = text(activity, scale, 26, Ui.medium, INK);
            caption.setText(label);
            caption.setMaxLines(2);
            caption.setEllipsize(TextUtils.TruncateAt.END);
            int inset = Math.round(14 * scale);
            caption.setPadding(inset, inset, inset, inset);
            // Every image change goes through these overrides, so the caption's visibility is
            // recomputed each time.
            artwork = new ImageView(activity) {
                @Override
                public void setImageDrawable(Drawable drawable) {
                    super.setImageDrawable(drawable);
                    updateCaption();
                }

                @Override
                public void setImageBitmap(Bitmap bitmap) {
                    super.setImageBitmap(bitmap);
                    updateCaption();
                }

                private void updateCaption() {
                    FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) getLayoutParams();
                    // A bottom margin under FIT_CENTER leaves a strip below the image where the
                    // caption can stay.
                    boolean bottomStrip = current != null
                            && current.bottomMargin > 0
                            && getScaleType() == ScaleType.FIT_CENTER;
                    // The caption hides only when an image is shown, it is not in overlay mode and
                    // there is no bottom strip; an empty tile keeps its label as the fallback.
                    caption.setVisibility(!captionOverArtwork && getDrawable() != null
                            && !bottomStrip ? GONE : VISIBLE);
                }
            };
        }

        void setOnTileFocusChange(View.OnFocusChangeListener focus) {
            tileFocus = focus;
        }

        @Override
        protected void onFocusChanged(boolean gain, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(gain, direction, previouslyFocusedRect);
            // Runs after the framework's handling, separate from any OnFocusChangeListener, so a
            // caller can use both.
            if (tileFocus != null) tileFocus.onFocusChange(this, gain);
        }

        /** Turn the tile into a text card: title, details and an optional footer line. */
        void streamDetails(float scale, String metadata, String description) {
            // Rebuilds the tile as a text card: caption, a two-line body, and an optional
            // single-line footer.
            android.widget.LinearLayout details = new android.widget.LinearLayout(getContext());
            details.setOrientation(android.widget.LinearLayout.VERTICAL);
            int inset = Math.round(22 * scale);
            details.setPadding(inset, inset, inset, inset);
            caption.setTypeface(Ui.semibold);
            caption.setPadding(0, 0, 0, 0);
            // The text children are kept out of accessibility because the tile speaks one combined
            // description instead.
            caption.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The caption must leave the tile before it can join details, since a view has only
            // one parent.
            removeView(caption);
            details.addView(caption, new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView body = text(getContext(), scale, 22, Ui.regular, 0xFFB9C8DB);
            body.setText(metadata);
            body.setMaxLines(2);
            body.setEllipsize(TextUtils.TruncateAt.END);
            body.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            android.widget.LinearLayout.LayoutParams bodyParams = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
            bodyParams.topMargin = Math.round(9 * scale);
            details.addView(body, bodyParams);
            if (!description.isEmpty()) {
                TextView attribution = text(getContext(), scale, 20, Ui.medium, 0xFF8ED8FF);
                attribution.setText(description);
                attribution.setSingleLine(true);
                attribution.setEllipsize(TextUtils.TruncateAt.END);
                attribution.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                android.widget.LinearLayout.LayoutParams attributionParams =
                        new android.widget.LinearLayout.LayoutParams(
                                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                attributionParams.topMargin = Math.round(9 * scale);
                details.addView(attribution, attributionParams);
            }
            // Caption, metadata and description joined by newlines, skipping empty parts.
            String spoken = caption.getText().toString();
            if (!metadata.isEmpty()) spoken += "\n" + metadata;
            if (!description.isEmpty()) spoken += "\n" + description;
            setContentDescription(spoken);
            addView(details, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        /** Show the caption over the artwork at all times, on a dark gradient. */
        void overlayCaption(float scale, int sizePx) {
            // With this flag set, updateCaption never hides the caption again.
            captionOverArtwork = true;
            caption.setVisibility(android.view.View.VISIBLE);
            caption.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sizePx * scale);
            // Transparent at the top to nearly opaque at the bottom, so the text stays readable
            // over any artwork.
            caption.setBackground(new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x00101620, 0xf0101620}));
        }

        void updateArtwork(Bitmap bitmap) {
            // Drops the binding completely; with displayedArtwork null, a later candidate list can
            // replace this bitmap only from its primary URL.
            if (artworkRequest != null) Images.cancel(artwork);
            artworkRequest = null;
            displayedArtwork = null;
            artwork.setTag(null);
            setArtworkFraming(false, 0);
            artwork.setImageBitmap(bitmap);
        }

        /** Start loading the first usable URL without reserving visual space. */
        void updateArtwork(String primary, boolean fitPrimary) {
            updateArtwork(primary, fitPrimary, 0);
        }

        void updateArtwork(String primary, boolean fitPrimary, int primaryBottomHeadroom) {
            updateArtwork(primary, fitPrimary, primaryBottomHeadroom,
                    "", false, 0);
        }

        void updateArtwork(String primary, boolean fitPrimary, int primaryBottomHeadroom,
                String fallback, boolean fitFallback, int fallbackBottomHeadroom) {
            updateArtwork(primary, fitPrimary, primaryBottomHeadroom,
                    fallback, fitFallback, fallbackBottomHeadroom, "", false, 0);
        }

        /**
         * The candidates keep their order of preference; if all three URLs are empty, the current
         * binding and image stay as they are.
         */
        void updateArtwork(String primary, boolean fitPrimary, int primaryBottomHeadroom,
                String fallback, boolean fitFallback, int fallbackBottomHeadroom,
                String secondaryFallback, boolean fitSecondaryFallback,
                int secondaryFallbackBottomHeadroom) {
            List<Artwork> candidates = new ArrayList<>(3);
            addArtwork(candidates, primary, fitPrimary, primaryBottomHeadroom);
            addArtwork(candidates, fallback, fitFallback, fallbackBottomHeadroom);
            addArtwork(candidates, secondaryFallback, fitSecondaryFallback,
                    secondaryFallbackBottomHeadroom);
            if (!candidates.isEmpty()) updateArtwork(candidates);
        }

        private static void addArtwork(List<Artwork> candidates,
                String url, boolean fit, int bottomHeadroom) {
            // Empty and null URLs are skipped, so the fallbacks are optional.
            if (url == null || url.isEmpty()) return;
            // Skip repeated URLs.
            for (Artwork candidate : candidates) {
                if (candidate.url.equals(url)) return;
            }
            candidates.add(new Artwork(url, fit, bottomHeadroom));
        }

        void prefetchArtwork(String url) {
            Images.prefetch(artwork, url, true);
        }

        /** Stop all pending fetches while leaving the bound candidates in place. */
        void cancelPendingArtwork() {
            // idleCopy keeps the retry deadlines but clears the pending flags, so the next
            // updateArtwork fetches again.
            if (artworkRequest == null) return;
            Images.cancel(artwork);
            artworkRequest = artworkRequest.idleCopy();
        }

        /** True only when every bound artwork URL has failed and nothing is shown. */
        boolean failedArtwork() {
            // retry[i] stays 0 until a fetch fails, so this is true only once every candidate has
            // failed at least once in this request.
            if (artworkRequest == null || artwork.getDrawable() != null) return false;
            for (long retry : artworkRequest.retry) if (retry == 0) return false;
            return true;
        }

        /** Clear the binding state and the shown image. */
        void clearArtwork() {
            // Also clears any suspended binding, so restoreArtwork has nothing to reload
            // afterwards.
            if (artworkRequest != null) Images.cancel(artwork);
            artworkRequest = null;
            suspendedArtwork = null;
            displayedArtwork = null;
            artwork.setTag(null);
            artwork.setImageDrawable(null);
        }

        private void releaseArtwork() {
            ArtworkRequest retained = artworkRequest;
            // A tile with no binding keeps its image, such as one set by updateArtwork(Bitmap).
            if (retained == null) return;
            clearArtwork();
            suspendedArtwork = retained;
        }

        private void restoreArtwork() {
            ArtworkRequest retained = suspendedArtwork;
            // A tile that is not shown discards the suspended binding and reloads only on a later
            // updateArtwork.
            suspendedArtwork = null;
            // Only visible tiles reload.
            if (retained != null && isShown()) updateArtwork(retained.candidates);
        }

        private void updateArtwork(List<Artwork> candidates) {
            suspendedArtwork = null;
            ArtworkRequest request = artworkRequest;
            // An identical list keeps the existing request and its pending and retry state; a
            // different one cancels the fetch and starts with fresh state.
            if (request == null || !request.same(candidates)) {
                if (request != null) Images.cancel(artwork);
                request = new ArtworkRequest(candidates);
                artworkRequest = request;
            }
            long now = SystemClock.elapsedRealtime();
            // Fetch the primary unless it is shown, in flight or waiting to retry.
            if (displayedRank(request) > 0 && !request.pending[0]
                    && now >= request.retry[0]) fetchArtwork(request, 0);
            // A fallback can be fetched alongside the primary, so something appears even while the
            // primary is slow or failing.
            loadFallback(request, now);
        }

        /**
         * Returns the rank of what is shown: the list size when nothing is shown, so every
         * candidate counts as better, or the index of the shown candidate. Example: with [A, B, C]
         * showing B, the rank is 1, so only A may replace it.
         */
        private int displayedRank(ArtworkRequest request) {
            if (artwork.getDrawable() == null) return request.candidates.size();
            for (int index = 0; index < request.candidates.size(); index++) {
                if (request.candidates.get(index).same(displayedArtwork)) return index;
            }
            // An image from elsewhere is only replaced by the primary URL.
            return 1;
        }

        private void loadFallback(ArtworkRequest request, long now) {
            int currentRank = displayedRank(request);
            // Only fallbacks ranked better than the shown image are tried, with at most one in
            // flight; candidates still waiting out a retry delay are skipped.
            for (int index = 1; index < currentRank; index++) {
                // Stop at a fallback that is already in flight.
                if (request.pending[index]) return;
                if (now < request.retry[index]) continue;
                fetchArtwork(request, index);
                return;
            }
        }

        private void fetchArtwork(ArtworkRequest request, int index) {
            request.pending[index] = true;
            Artwork candidate = request.candidates.get(index);
            // The callback finds the tile through the ImageView's parent, so an ImageView no
            // longer inside a CatalogTile ignores the result.
            Images.request(artwork, candidate.url, index > 0, (target, bitmap) -> {
                if (target.getParent() instanceof CatalogTile) {
                    ((CatalogTile) target.getParent()).showArtwork(request, index, bitmap);
                }
            });
        }

        private void showArtwork(ArtworkRequest request, int index, Bitmap bitmap) {
            // A result for a replaced or cleared request is dropped without touching its state.
            if (artworkRequest != request) return;
            request.pending[index] = false;
            if (bitmap == null) {
                long now = SystemClock.elapsedRealtime();
                // A failed candidate waits 8 seconds; nothing here schedules the retry, which
                // happens on a later updateArtwork once the time has passed.
                request.retry[index] = now + ARTWORK_RETRY;
                loadFallback(request, now);
                return;
            }
            // If a better URL is already shown, keep it.
            if (index >= displayedRank(request)) return;
            Artwork candidate = request.candidates.get(index);
            // Framing comes before the bitmap because setImageBitmap triggers updateCaption, which
            // reads the new bottom margin.
            setArtworkFraming(candidate.fit, candidate.bottomHeadroom);
            artwork.setImageBitmap(bitmap);
            displayedArtwork = candidate;
        }

        private void setArtworkFraming(boolean fit, int bottomHeadroom) {
            artwork.setScaleType(fit ? ImageView.ScaleType.FIT_CENTER
                    : ImageView.ScaleType.CENTER_CROP);
            // The artwork must already be attached to the tile, or its layout params are null.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) artwork.getLayoutParams();
            // A new layout is requested only when the margin actually changes.
            if (params.bottomMargin == bottomHeadroom) return;
            params.bottomMargin = bottomHeadroom;
            artwork.setLayoutParams(params);
        }

        private void retainArtwork(CatalogTile source) {
            Drawable drawable = source.artwork.getDrawable();
            ArtworkRequest request = source.artworkRequest;
            // The copied request starts with nothing pending but keeps the source's retry
            // deadlines.
            if (request != null) artworkRequest = request.idleCopy();
            if (drawable == null || drawable.getConstantState() == null) return;
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) source.artwork.getLayoutParams();
            setArtworkFraming(source.artwork.getScaleType() == ImageView.ScaleType.FIT_CENTER,
                    params.bottomMargin);
            // A new drawable from the constant state shares the bitmap without sharing drawable
            // state with the source tile.
            artwork.setImageDrawable(drawable.getConstantState().newDrawable(getResources()));
            // Copying which candidate is shown lets later ranking avoid refetching what is already
            // on screen.
            displayedArtwork = source.displayedArtwork;
        }

        private static final long ARTWORK_RETRY = 8_000L;

        private static final class Artwork {
            final String url;
            final boolean fit;
            final int bottomHeadroom;

            Artwork(String url, boolean fit, int bottomHeadroom) {
                // A null URL is stored as empty, so same() can call equals on it.
                this.url = url == null ? "" : url;
                this.fit = fit;
                this.bottomHeadroom = bottomHeadroom;
            }

            boolean same(Artwork other) {
                // Equal only when URL, fit and headroom all match; a change in framing alone makes
                // a different candidate.
                return other != null && url.equals(other.url) && fit == other.fit
                        && bottomHeadroom == other.bottomHeadroom;
            }
        }

        private static final class ArtworkRequest {
            final List<Artwork> candidates;
            /**
             * Arrays that run in parallel with candidates: pending marks a fetch in flight, and
             * retry holds the elapsedRealtime before which that index is not fetched again (0 if
             * it has never failed).
             */
            final boolean[] pending;
            final long[] retry;

            ArtworkRequest(List<Artwork> candidates) {
                this.candidates = candidates;
                pending = new boolean[candidates.size()];
                retry = new long[candidates.size()];
            }

            ArtworkRequest idleCopy() {
                // Shares the same candidate list, copies the retry deadlines, and leaves every
                // pending flag false.
                ArtworkRequest copy = new ArtworkRequest(candidates);
                System.arraycopy(retry, 0, copy.retry, 0, retry.length);
                return copy;
            }

            /**
             * Order matters: the same URLs in a different order count as a different request.
             */
            boolean same(List<Artwork> other) {
                if (candidates.size() != other.size()) return false;
                for (int index = 0; index < candidates.size(); index++) {
                    if (!candidates.get(index).same(other.get(index))) return false;
                }
                return true;
            }
        }
    }

    /** Horizontal poster row that remembers its last focused card. */
    static class Row extends LinearLayout {
        private View last;

        Row(Context context) {
            super(context);
            setOrientation(LinearLayout.HORIZONTAL);
        }

        @Override
        public void requestChildFocus(View child, View focused) {
            super.requestChildFocus(child, focused);
            // last is the direct child holding focus (the poster's slot block), not the focused
            // card itself.
            last = child;
        }

        @Override
        public void addFocusables(java.util.ArrayList<View> views, int direction, int mode) {
            // Vertical moves into the row land on the remembered card.
            View remembered = last != null && last.getParent() == this ? last
                    : (getChildCount() > 0 ? getChildAt(0) : null);
            // Only when focus enters the row from above or below is the search limited to one
            // card; sideways moves and moves within the row see every card.
            if (!hasFocus() && remembered != null
                    && (direction == FOCUS_UP || direction == FOCUS_DOWN)) {
                remembered.addFocusables(views, direction, mode);
                return;
            }
            super.addFocusables(views, direction, mode);
        }
    }

    static final class HScroll extends HorizontalScrollView {
        /**
         * Minimum distance, in pixels, kept between a focused card and either edge.
         */
        private final int margin;
        /**
         * -1 means no restore is pending.
         */
        private int restoredX = -1;
        private View restoredCard;

        HScroll(Context context, int margin) {
            super(context);
            this.margin = margin;
            setFocusable(false);
            setHorizontalScrollBarEnabled(false);
            setClipChildren(false);
            setClipToPadding(false);
            setSmoothScrollingEnabled(true);
        }

        int savedPosition() {
            // Reports the pending position before it is applied, so saving twice before the next
            // layout does not lose it.
            return restoredX >= 0 ? restoredX : getScrollX();
        }

        /** Restore one horizontal x/card pair on the next layout. */
        void restorePosition(int x, View card) {
            // card must be a descendant of this scroller, because onLayout maps its rectangle into
            // these coordinates.
            restoredX = x;
            restoredCard = card;
            requestLayout();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (restoredX < 0) return;
            // Jumps to the saved x first, then scrolls just enough to keep the saved card outside
            // the edge margins.
            scrollTo(restoredX, 0);
            Rect rectangle = new Rect();
            restoredCard.getDrawingRect(rectangle);
            offsetDescendantRectToMyCoords(restoredCard, rectangle);
            int correction = computeScrollDeltaToGetChildRectOnScreen(rectangle);
            scrollBy(correction, 0);
            // The restore is applied once.
            restoredX = -1;
            restoredCard = null;
        }

        @Override
        protected int computeScrollDeltaToGetChildRectOnScreen(Rect rectangle) {
            int width = getWidth();
            int current = getScrollX();
            if (width == 0 || getChildCount() == 0) return 0;
            // Scrolls only enough to keep the rectangle margin pixels inside each edge, within 0
            // and the scroll range. Example: width 1920, margin 300, at 0, a card ending at 1700
            // gives 1700 - 1620 = 80.
            int range = Math.max(0, getChildAt(0).getWidth() - width);
            if (rectangle.right > current + width - margin)
                return Math.min(range - current,
                        rectangle.right - (current + width - margin));
            if (rectangle.left < current + margin)
                return Math.max(-current, rectangle.left - (current + margin));
            return 0;
        }
    }

    /** Vector icon view backed by {@link Symbols}. */
    static final class Icon extends View {
        private final float size;
        private String name;
        private int color = INK;

        Icon(Context context, String name, float size) {
            super(context);
            this.name = name;
            this.size = size;
        }

        void symbol(String name) {
            // Redraws only when the symbol actually changes.
            if (!this.name.equals(name)) {
                this.name = name;
                invalidate();
            }
        }

        void color(int color) {
            this.color = color;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws the symbol centred in the view at the fixed size, whatever the view's bounds.
            Symbols.draw(getContext(), canvas, name, getWidth() / 2f, getHeight() / 2f, size, color);
        }
    }

    /** Vertical scroller that centres the focused item once it nears an edge. */
    static final class Scroll extends ScrollView {
        private int aim = -1;   // where a smooth scroll is heading, to avoid restarting it

        Scroll(Context context) {
            super(context);
            setFocusable(false);
            setVerticalScrollBarEnabled(false);
            setClipChildren(false);
            setSmoothScrollingEnabled(true);
        }

        @Override
        protected int computeScrollDeltaToGetChildRectOnScreen(Rect rectangle) {
            int height = getHeight(), current = getScrollY();
            if (height == 0 || getChildCount() == 0) return 0;
            // While a smooth scroll is running, measuring from its destination avoids restarting
            // it from a position it is leaving.
            int start = aim >= 0 ? aim : current;
            // Dead band of 14% of the height at each end; with a height of 1080 that is 151
            // pixels.
            int dead = Math.round(height * 0.14f);
            // An item already inside the inner band causes no scroll.
            if (rectangle.top >= start + dead && rectangle.bottom <= start + height - dead) return 0;
            // Items near the top while the view is at the top stay put, so the first rows don't
            // jump.
            if (rectangle.top < dead && start == 0) return 0;
            int range = Math.max(0, getChildAt(0).getHeight() - height);
            // Centres the item and clamps to the scroll range, so items near either end stop at
            // the limit.
            int target = Math.max(0, Math.min(range, rectangle.centerY() - height / 2));
            if (target != start) {
                aim = target;
                smoothScrollTo(0, target);
            }
            // Always returns 0 because smoothScrollTo does the scrolling, so the framework does
            // not add an instant jump of its own.
            return 0;
        }

        @Override
        protected void onScrollChanged(int x, int y, int oldX, int oldY) {
            super.onScrollChanged(x, y, oldX, oldY);
            // Clears the aim once the smooth scroll reaches it, so later measurements use the live
            // position.
            if (y == aim) aim = -1;
        }

        void top() {
            // Cancels any aim so the next move measures from the top.
            aim = -1;
            scrollTo(0, 0);
        }
    }

    /** Wrapping grid that reports its natural height, so it can live in a ScrollView. */
    static final class Flow extends ViewGroup {
        private final int gapX, gapY;

        Flow(Context context, int gapX, int gapY) {
            super(context);
            this.gapX = gapX;
            this.gapY = gapY;
            setClipChildren(false);
            setClipToPadding(false);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Children are measured against the inner width, at most that wide and at whatever
            // height they need.
            int width = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
            int x = 0, y = 0, rowHeight = 0, widest = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) continue;
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                // Wraps when a child that is not first on its row would cross the edge; a child
                // wider than the row sits alone on its own row.
                if (x > 0 && x + child.getMeasuredWidth() > width) {
                    y += rowHeight + gapY;
                    x = 0;
                    rowHeight = 0;
                }
                // x carries a trailing gap; widest removes it. Example: width 1000, 300-wide
                // children, gap 20: after three x = 960, so the fourth (960 + 300 > 1000) wraps.
                x += child.getMeasuredWidth() + gapX;
                widest = Math.max(widest, x - gapX);
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
            // An exact width is kept; otherwise the widest row plus padding is reported.
            int measuredWidth = MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY
                    ? MeasureSpec.getSize(widthSpec) : widest + getPaddingLeft() + getPaddingRight();
            setMeasuredDimension(measuredWidth,
                    y + rowHeight + getPaddingTop() + getPaddingBottom());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Repeats onMeasure's wrapping with the measured widths; both must stay in step or
            // children land on different rows than were measured.
            int width = right - left - getPaddingLeft() - getPaddingRight();
            int x = 0, y = 0, rowHeight = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) continue;
                if (x > 0 && x + child.getMeasuredWidth() > width) {
                    y += rowHeight + gapY;
                    x = 0;
                    rowHeight = 0;
                }
                child.layout(getPaddingLeft() + x, getPaddingTop() + y,
                        getPaddingLeft() + x + child.getMeasuredWidth(),
                        getPaddingTop() + y + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + gapX;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
        }
    }
}
