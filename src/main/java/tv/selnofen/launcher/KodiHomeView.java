package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * Works in two modes. Home mode, built with openApps, owns Recs, UpNext, profiles and cloud
 * catalogs. Results mode, built with a non-null resultOpener, leaves recs, upNext and
 * profileButton null and shows whatever rows its host supplies.
 */
final class KodiHomeView extends FrameLayout {
    private static final int BG = 0xFF0B101A;
    private static final int BLUE = 0xFF2DAEFF;
    private static final int MATCH = LayoutParams.MATCH_PARENT, WRAP = LayoutParams.WRAP_CONTENT;
    /**
     * Layout units, which s() turns into pixels. ROW_TOP and POSTER_ROW_TOP are the top margin of
     * the rows container for the landscape and poster layouts, and catalogTop chooses between
     * them.
     */
    private static final int INSET = 142, RAIL = 68, ROW_TOP = 696;
    private static final int POSTER_ROW_TOP = 612;
    private static final int CARD_WIDTH = 378, CARD_HEIGHT = 213;
    private static final int POSTER_WIDTH = 198, POSTER_HEIGHT = 297, GAP = 18;
    /**
     * The results focus-details strip ends just above the rows. Its top is catalogTop() minus
     * these two values, for example 696 − 92 − 12 = 592 units in the landscape layout.
     */
    private static final int FOCUS_DETAILS_HEIGHT = 92, FOCUS_DETAILS_GAP = 12;
    /**
     * Upper bound on the keys gathered into each discover request list during one
     * loadVisibleDiscover pass; collectDiscover stops adding keys once a list holds this many.
     */
    private static final int DISCOVER_BATCH = 6;
    /**
     * Milliseconds before a failed artwork lookup may run again. It is also the period at which
     * loadVisibleDiscover reposts itself while the view is resumed.
     */
    private static final long ARTWORK_RETRY = 10000L;
    /**
     * Each entry holds the list id followed by the two labels passed to Ui.tr. The array order is
     * the row order on the My list page, and both refreshMyList and showMyLists walk it.
     */
    private static final String[][] SAVED_LISTS = {
            {"list", "Minha lista", "My list"},
            {"favorite", "Favoritos", "Favorites"},
            {"seen", "Já assisti", "Seen"},
            {"rated", "Suas notas", "Your ratings"}
    };

    private final Activity activity;
    /**
     * A non-null value selects results mode; resume, persistDiscover and open all branch on it.
     */
    private final TvUi.OnTitle resultOpener;
    private final Runnable resultBack;
    private final float scale;
    /**
     * posters is the catalog layout preference. resultLandscapeOnly forces landscape and hides the
     * layout menu item. resultsEditable controls whether the Filters item shows.
     */
    private boolean posters, resultLandscapeOnly, resultsEditable;
    private Runnable pinnedAction, pinnedOptions;
    /**
     * Bumped whenever the page's content is replaced. Background tasks capture it and main()
     * discards their result if it has changed. It is volatile because refreshMyList and loadHero
     * also read it on io threads.
     */
    private volatile int generation;
    /**
     * hasNavigated stops put from moving the active row to a newly inserted first row once the
     * user has pressed a key. keepHero stops card focus from replacing the hero while focus is
     * moved by the code. Each running flag allows one discover request per list kind.
     */
    private boolean publishedStudio, resumed, menuOpen, hasNavigated, keepHero, directDiscoverRunning;
    private boolean tmdbDiscoverRunning;
    /**
     * Snapshot taken at the last load(); resume compares it with the current state to decide
     * whether a full reload is needed.
     */
    private boolean loadedCloud, loadedPublicCatalogs;
    /**
     * elapsedRealtime of the last cloud refresh. Zero means the next return to the root page must
     * refresh, and enterPage and the refresh error path both reset it to zero.
     */
    private long checkedAt;
    /**
     * Card pinned by the results host. While it is set, preview does nothing, and heroAction and
     * heroInfo run pinnedAction and pinnedOptions.
     */
    private StudioHome.Card pinnedHero;
    private Consumer<StudioHome.Card> resultCardOpener;
    private String resultPrimaryLabel, resultPrimaryIcon, resultVersionBadge;
    private View resultFocusDetails;
    /**
     * Keyed by row key. resultPages holds the callback that fetches the next page once focus nears
     * the end of the row; resultMore holds the action for the menu's See more item.
     */
    private final Map<String, Runnable> resultPages = new LinkedHashMap<>();
    private final Map<String, Runnable> resultMore = new LinkedHashMap<>();
    /**
     * io runs catalog and detail loads; artworkIo runs per-card backdrop, hero-detail and
     * provider-bitmap fetches; discoverIo runs batched discover lookups. discoverCacheIo has a
     * single thread, so disk cache reads and merges run one at a time in submission order.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(4),
            artworkIo = Executors.newFixedThreadPool(3),
            discoverIo = Executors.newFixedThreadPool(2),
            discoverCacheIo = Executors.newSingleThreadExecutor();
    /**
     * Card key to the backdrop URL found by loadCatalogArtwork. An empty string records a finished
     * lookup that found nothing, so the non-null check in loadCatalogArtwork stops further lookups
     * for that key.
     */
    private final LruCache<String, String> catalogArtwork =
            new LruCache<>(160);
    /**
     * Card key to the time before which no new lookup may start. The value is Long.MAX_VALUE while
     * a fetch is in flight and now plus ARTWORK_RETRY after a failure.
     */
    private final LruCache<String, Long> catalogArtworkPending =
            new LruCache<>(160);
    /**
     * Provider bitmaps keyed by streamingArtworkKey. Only frames marked preferred are stored here.
     */
    private final LruCache<String, Bitmap> providerArtwork =
            new LruCache<>(16);
    /**
     * Provider name to logo URL taken from service cards. A URL with a -wide suffix replaces an
     * earlier entry; any other URL only fills an empty slot.
     */
    private final Map<String, String> plexWideArtwork = new LinkedHashMap<>();
    /**
     * Card key to discover fields. updateDiscoverArtwork replaces the whole map instead of
     * changing it in place.
     */
    private Map<String, JSONObject> discoverArtwork = new LinkedHashMap<>();
    /**
     * resolvedDiscover holds fields returned by requestDiscover, keyed by discover key.
     * savedDiscover holds merged fields, including those restored from the disk cache, and is the
     * last fallback for card artwork.
     */
    private final LruCache<String, JSONObject> resolvedDiscover =
            new LruCache<>(384),
            savedDiscover = new LruCache<>(512);
    /**
     * Discover key to the earliest time a new lookup may be queued for it.
     */
    private final LruCache<String, Long> discoverRetry =
            new LruCache<>(384);
    /**
     * A single Runnable instance, so removeCallbacks in queueDiscoverLookup, pause and destroy can
     * cancel the pending post.
     */
    private final Runnable loadVisibleDiscover =
            KodiHomeView.this::loadVisibleDiscover;
    /**
     * Counter for artwork and discover callbacks. Only load() and destroy() bump it, so artwork
     * already found is kept across page navigation while generation changes.
     */
    private int artworkEpoch;
    /**
     * Weak keys, so tiles dropped with their rows are not kept alive here. resizeCatalogs walks
     * titleTiles to resize poster-capable slots.
     */
    private final WeakHashMap<TvUi.CatalogTile, StudioHome.Card> titleTiles = new WeakHashMap<>();
    /**
     * Tiles for folder cards in a row named Streaming. They show provider bitmaps through
     * loadStreamingArtwork instead of URL artwork.
     */
    private final WeakHashMap<TvUi.CatalogTile, StudioHome.Card> streamingTiles = new WeakHashMap<>();
    /**
     * Caption shown in heroSource, normally the name of the row the hero card came from.
     */
    private String heroCatalog = "";
    /**
     * Hero details keyed by heroCacheKey. Filled by loadHero and by updatePinnedResultHero.
     */
    private final LruCache<String, StudioHome.Hero> heroDetails = new LruCache<>(96);

    /**
     * Kept so setPortraitBackdrop(false) can restore the full-size backdrop placement.
     */
    private final FrameLayout.LayoutParams backdropArea;
    private final ImageView backdrop;
    private final TextView title;
    private final ImageView heroLogo;
    private final TextView metadata;
    private final LinearLayout ratingLine;
    private final TextView heroSource;
    private final TextView imdbBadge;
    private final TextView rating;
    private final TextView versionBadge;
    private final HeroVersion heroVersion;
    private final TextView synopsis, progressLabel, heroActionLabel, heroInfoGlyph;
    private final LinearLayout progressLine;
    private final ProgressBar heroProgress;
    private final LinearLayout heroAction, heroInfo, rows;
    private final TextView nextCatalog, status;
    private final View menuScrim;
    private final FrameLayout menu;
    private final LinearLayout menuItems;
    private final Map<String, View> menuDestinations = new LinkedHashMap<>();
    private final TextView profileButton;
    private final View homeMenuItem;
    private View resultEditItem, resultMoreItem, resultLayoutItem, menuReturn;

    /**
     * activeRow is the one visible row. parkedArtworkRow is the previously active row, whose
     * images stay loaded while its pending loads are cancelled.
     */
    private CatalogRow activeRow, parkedArtworkRow;

    /**
     * Stack of pages left by enterPage. When it is empty, the current page is the root home or
     * media page.
     */
    private final ArrayDeque<Page> history = new ArrayDeque<>();
    private Page page;
    /**
     * Root-page rows added through put, with the fingerprint each was last built from; a matching
     * fingerprint skips the rebuild.
     */
    private final Map<String, View> sections = new LinkedHashMap<>();
    private final Map<String, String> sectionKeys = new LinkedHashMap<>();
    /**
     * Position of each plex or studio key within its group, used by compareSlots to order rows.
     */
    private final Map<String, Integer> plexOrder = new LinkedHashMap<>(), studioOrder = new LinkedHashMap<>();
    /**
     * Focus and scroll state per page path for pages entered from history; root pages keep theirs
     * in Page.homePosition and Page.mediaPosition.
     */
    private final LruCache<String, PagePosition> positions = new LruCache<>(12);
    private StudioHome.Card heroCard;
    private Recs.Pick heroPick;
    private final Recs.Listener recListener = this::showRecommendations;
    private final UpNext upNext;
    private final Recs recs;

    /**
     * Values last applied by showHero, compared on each call so an unchanged image is not
     * reloaded.
     */
    private String heroImage = "", heroLogoImage = "", heroArtworkIdentity = "";
    private Bitmap heroProviderArtwork;
    private final List<StudioHome.Profile> profiles = new ArrayList<>();
    /**
     * Account snapshot used by catalogOwnerCurrent and captured by background tasks.
     */
    private AccountState owner = AccountState.EMPTY;
    private String profile = "main";

    /**
     * Home-mode constructor: no results callbacks.
     */
    KodiHomeView(Activity activity, Runnable openApps) { this(activity, openApps, null, null, null, null); }

    /**
     * Results-mode constructor: no Apps entry; openExplore and openFilters are optional menu
     * actions.
     */
    KodiHomeView(Activity activity, TvUi.OnTitle resultOpener, Runnable resultBack,
            Runnable openExplore, Runnable openFilters) {
        this(activity, null, resultOpener, resultBack, openExplore, openFilters);
    }

    /**
     * Children are added in z-order: backdrop, then the fades, hero content, rows, next-row label,
     * menu scrim, and the menu on top.
     */
    private KodiHomeView(Activity activity, Runnable openApps, TvUi.OnTitle resultOpener,
            Runnable resultBack, Runnable openExplore, Runnable openFilters) {
        super(activity);
        this.activity = activity;
        this.resultOpener = resultOpener;
        this.resultBack = resultBack;
        scale = TvUi.k(activity);
        posters = activity.getSharedPreferences("home-layout", Activity.MODE_PRIVATE)
                .getBoolean("posters", false);
        setBackgroundColor(BG);
        // The container takes focus before its children, so requestFocus() can park focus on it
        // when no card should hold focus; dispatchKeyEvent then routes the arrow keys.
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

        backdrop = new ImageView(activity);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdropArea = new FrameLayout.LayoutParams(s(1490), s(838), Gravity.TOP | Gravity.RIGHT);
        addView(backdrop, backdropArea);
        // Same color as BG with zero alpha, so each fade runs from the opaque background to
        // transparent without a color shift.
        var clear = 0x0B101A;
        // The horizontal fade darkens the left of the backdrop behind the hero text; the vertical
        // one below blends its bottom edge into the rows.
        addFade(GradientDrawable.Orientation.LEFT_RIGHT, backdropArea, BG, 0xDC0B101A,
                0x520B101A, clear);
        addFade(GradientDrawable.Orientation.TOP_BOTTOM, backdropArea, clear, 0x080B101A,
                0xB60B101A, BG);

        var content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        var contentParams = new FrameLayout.LayoutParams(s(820), WRAP);
        contentParams.leftMargin = s(INSET); contentParams.topMargin = s(80);
        addView(content, contentParams);

        heroSource = text(23, Ui.medium, 0xFFBCCBDC, 1);
        heroSource.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(heroSource, new LinearLayout.LayoutParams(MATCH, s(34)));
        title = text(53, Ui.displaySemibold, 0xFFF5F6F8, 2);
        title.setGravity(Gravity.CENTER_VERTICAL);
        // Setting or clearing a logo hides or shows the text title under it: the title drops to
        // alpha 0 while a logo is present, and the logo becomes the element read by accessibility
        // services.
        heroLogo = new ImageView(activity) {
            @Override public void setImageDrawable(Drawable drawable) {
                super.setImageDrawable(drawable); updateLogoState(drawable == null);
            }
            @Override public void setImageBitmap(Bitmap bitmap) {
                super.setImageBitmap(bitmap); updateLogoState(bitmap == null);
            }
            private void updateLogoState(boolean text) {
                title.setAlpha(text ? 1f : 0f);
                setImportantForAccessibility(text ? IMPORTANT_FOR_ACCESSIBILITY_NO
                        : IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        };
        // Starts as not important for accessibility because it has no image until showHero loads a
        // logo.
        heroLogo.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        heroLogo.setScaleType(ImageView.ScaleType.FIT_START);
        var titleBox = new FrameLayout(activity);
        titleBox.addView(title, new FrameLayout.LayoutParams(MATCH, MATCH));
        titleBox.addView(heroLogo, new FrameLayout.LayoutParams(s(500), MATCH));
        var titleParams = new LinearLayout.LayoutParams(MATCH, s(110));
        titleParams.topMargin = s(18);
        content.addView(titleBox, titleParams);
        metadata = text(24, Ui.medium, 0xFFD3DCE7, 1);
        var metadataParams = new LinearLayout.LayoutParams(MATCH, WRAP); metadataParams.topMargin = s(22);
        content.addView(metadata, metadataParams);
        ratingLine = new LinearLayout(activity);
        ratingLine.setGravity(Gravity.CENTER_VERTICAL);
        imdbBadge = text(20, Ui.semibold, 0xFF171817, 1);
        imdbBadge.setText("IMDb"); imdbBadge.setPadding(s(7), s(3), s(7), s(3));
        imdbBadge.setBackground(TvUi.round(0xFFF5C518, s(4)));
        ratingLine.addView(imdbBadge);
        rating = text(22, Ui.medium, 0xFFF5F6F8, 1);
        var ratingParams = new LinearLayout.LayoutParams(WRAP, WRAP); ratingParams.leftMargin = s(10);
        ratingLine.addView(rating, ratingParams);
        versionBadge = text(20, Ui.semibold, 0xFFD8EFFF, 1);
        versionBadge.setPadding(s(12), s(4), s(12), s(4));
        var badgeBackground = TvUi.round(0xFF162C40, s(5));
        badgeBackground.setStroke(s(1), 0xFF486B88);
        versionBadge.setBackground(badgeBackground);
        ratingLine.addView(versionBadge, new LinearLayout.LayoutParams(WRAP, WRAP));
        // Hidden until setVersionBadge receives a non-empty label, either from HeroVersion's
        // callback or from a fixed results label.
        versionBadge.setVisibility(GONE);
        heroVersion = new HeroVersion(activity, KodiHomeView.this::setVersionBadge);
        var ratingLineParams = new LinearLayout.LayoutParams(MATCH, s(34));
        ratingLineParams.topMargin = s(7); content.addView(ratingLine, ratingLineParams);
        synopsis = text(27, Ui.regular, 0xFFD7E0EA, 3);
        synopsis.setLineSpacing(s(2), 1f);
        var synopsisParams = new LinearLayout.LayoutParams(s(800), WRAP);
        synopsisParams.topMargin = s(30); content.addView(synopsis, synopsisParams);

        progressLine = new LinearLayout(activity);
        progressLine.setGravity(Gravity.CENTER_VERTICAL);
        heroProgress = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        // Progress is in thousandths; showHero computes positionMs * 1000 / durationMs and caps it
        // at 1000.
        heroProgress.setMax(1000);
        heroProgress.setProgressTintList(ColorStateList.valueOf(BLUE));
        heroProgress.setProgressBackgroundTintList(
                ColorStateList.valueOf(0xFF36465B));
        progressLine.addView(heroProgress, new LinearLayout.LayoutParams(s(246), s(9)));
        progressLabel = text(20, Ui.medium, 0xFFD7E0EA, 1);
        var progressLabelParams = new LinearLayout.LayoutParams(WRAP, WRAP);
        progressLabelParams.leftMargin = s(14); progressLine.addView(progressLabel, progressLabelParams);
        var progressParams = new LinearLayout.LayoutParams(MATCH, s(30));
        progressParams.topMargin = s(30); content.addView(progressLine, progressParams);

        // A pinned results action takes priority; otherwise the current hero card is opened
        // together with its pick.
        heroAction = TvUi.iconButton(activity, .8f * scale, "play", Ui.tr("Detalhes", "Details"), v -> {
            if (pinnedHero != null) pinnedAction.run();
            else if (heroCard != null) open(heroCard, heroPick);
        });
        heroActionLabel = (TextView) heroAction.getChildAt(1);
        // Only the background changes with focus; icon and label stay in BG color. The direct call
        // below paints the unfocused state once at creation.
        heroAction.setOnFocusChangeListener((v, focused) -> {
            heroAction.setBackground(pill(focused ? 0xFF92D6FF : BLUE, focused));
            ((TvUi.Icon) heroAction.getChildAt(0)).color(BG);
            heroActionLabel.setTextColor(BG);
        });
        heroAction.getOnFocusChangeListener().onFocusChange(heroAction, false);
        var actionRow = new LinearLayout(activity);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        actionRow.addView(heroAction);

        // Runs the pinned options when set; otherwise opens details for a pick with a positive id
        // and passes the rating text currently shown.
        heroInfo = TvUi.iconButton(activity, .8f * scale, "", "", v -> {
            if (pinnedOptions != null) pinnedOptions.run();
            else if (heroPick != null && heroPick.id > 0)
                DetailActivity.open(activity, heroPick.kind, heroPick.id, rating.getText().toString());
        });
        // The default icon and label are replaced with a single circled glyph; showHero switches
        // it to an ellipsis when pinned options exist.
        heroInfo.removeAllViews();
        heroInfoGlyph = text(29, Ui.semibold, 0xFFF5F6F8, 1);
        heroInfoGlyph.setText("ⓘ"); heroInfoGlyph.setGravity(Gravity.CENTER);
        heroInfo.addView(heroInfoGlyph, new LinearLayout.LayoutParams(s(30), s(30)));
        heroInfo.setBackground(TvUi.round(0xFF334458, s(32)));
        heroInfo.setOnFocusChangeListener((v, focused) -> heroInfo.setBackground(pill(
                focused ? 0xFF41556D : 0xFF334458, focused)));
        heroInfo.setContentDescription(Ui.tr("Detalhes", "Details"));
        var infoParams = new LinearLayout.LayoutParams(WRAP, WRAP); infoParams.leftMargin = s(14);
        actionRow.addView(heroInfo, infoParams);
        var actionParams = new LinearLayout.LayoutParams(WRAP, WRAP); actionParams.topMargin = s(12);
        content.addView(actionRow, actionParams);

        // The rows container's top margin follows catalogTop(), and resizeCatalogs updates it when
        // the layout changes.
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        var rowsParams = new FrameLayout.LayoutParams(MATCH, WRAP);
        rowsParams.topMargin = s(catalogTop()); rowsParams.leftMargin = s(INSET); addView(rows, rowsParams);
        nextCatalog = text(25, Ui.medium, 0xFFBAC5D2, 1); nextCatalog.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        var nextParams = new FrameLayout.LayoutParams(MATCH, s(46));
        // Shows the name of the next browsable row below the active one; showNextCatalog updates
        // it.
        nextParams.leftMargin = s(INSET); nextParams.topMargin = s(1006); nextParams.rightMargin = s(34);
        addView(nextCatalog, nextParams);
        // Not attached here. Callers add it to rows to show loading or empty messages and remove
        // it once cards arrive.
        status = text(24, Ui.regular, 0x99F5F6F8, 2);

        // Shown only while the menu is expanded, darkening the screen from the left.
        menuScrim = new View(activity);
        menuScrim.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {0xDA080B11, 0x70080B11, 0x28080B11}));
        menuScrim.setVisibility(GONE);
        addView(menuScrim, new FrameLayout.LayoutParams(MATCH, MATCH));
        menu = new FrameLayout(activity);
        menu.setBackground(TvUi.round(0xEA151A23, s(32)));
        menu.setPadding(0, s(10), 0, s(10));
        menuItems = new LinearLayout(activity);
        menuItems.setOrientation(LinearLayout.VERTICAL);
        menu.addView(menuItems, new FrameLayout.LayoutParams(MATCH, WRAP));
        // 68 units wide when collapsed, exactly the icon column; setMenuExpanded widens it to 366.
        var menuParams = new FrameLayout.LayoutParams(s(68), WRAP, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        menuParams.leftMargin = s(32); addView(menu, menuParams);
        // Results mode: Back, optional Explore and Filters, See more and Catalog Layout. The last
        // three are hidden by setMenuExpanded unless their conditions hold.
        if (resultOpener != null) {
            profileButton = null;
            // addMenuItem returns the label TextView, so getParent() yields the focusable item
            // row.
            homeMenuItem = (View) addMenuItem("back", Ui.tr("Voltar", "Back"),
                    true, false, () -> { leaveMenu(); resultBack.run(); }).getParent();
            if (openExplore != null) addMenuItem("apps", Ui.tr("Explorar", "Explore"),
                    true, false, () -> { leaveMenu(); openExplore.run(); });
            if (openFilters != null) resultEditItem = (View) addMenuItem("tune",
                    Ui.tr("Filtros", "Filters"), true, false, () -> {
                        leaveMenu(); openFilters.run();
                    }).getParent();
            // Runs the See more action stored for the active row's key. The action is looked up
            // before leaveMenu moves focus back to a card.
            resultMoreItem = (View) addMenuItem("apps", Ui.tr("Ver mais", "See more"),
                    false, false, () -> {
                var selected = activeRow == null ? null : resultMore.get(activeRow.key);
                leaveMenu();
                if (selected != null) selected.run();
            }).getParent();
            resultLayoutItem = (View) addMenuItem("layout",
                    Ui.tr("Visual dos catálogos", "Catalog Layout"), false, true,
                    KodiHomeView.this::chooseLayout).getParent();
            // Collapsing right away applies the visibility rules to the newly added items.
            setMenuExpanded(false);
            recs = null;
            upNext = null;
        } else {
            // The profile item is hidden while fewer than two profiles are known (see
            // setMenuExpanded).
            profileButton = addMenuItem("person", "Main", false, false, KodiHomeView.this::chooseProfile);
            addMenuItem("search", Ui.tr("Buscar", "Search"), true, false, () -> openExplore("search"));
            homeMenuItem = addDestination("home", "home",
                    Ui.tr("Início", "Home"), true, false, KodiHomeView.this::returnHome);
            addDestination("discover", "play", Ui.tr("Descobrir", "Discover"), false, false,
                    () -> openBrowse(Browse.DISCOVER));
            addDestination("watchlist", "check", Ui.tr("Minha lista", "My list"), true,
                    true, KodiHomeView.this::openMyList);
            addDestination("services", "tv", Ui.tr("Meus serviços", "My Services"), false,
                    false, () -> openBrowse(Browse.SERVICES));
            addDestination("genres", "apps", Ui.tr("Gêneros", "Genres"), false, false,
                    () -> openBrowse(Browse.GENRES));
            addDestination("media", "live_tv", Ui.tr("Mídia", "Media"), false, false,
                    KodiHomeView.this::openMedia);
            // The Apps entry exists only when AppIdentity.standalone reports false.
            if (!AppIdentity.standalone(activity)) addMenuItem("apps", Ui.tr("Aplicativos", "Apps"),
                    false, true, () -> { leaveMenu(); openApps.run(); });
            addMenuItem("layout", Ui.tr("Visual dos catálogos", "Catalog Layout"),
                    false, false, KodiHomeView.this::chooseLayout);
            addMenuItem("settings", Ui.tr("Configurações", "Settings"), false, false, KodiHomeView.this::openSettings);
            setMenuExpanded(false);
            // Recommendation changes rebuild the recommendations row, and UpNext changes rebuild
            // the Continue Watching row.
            recs = Recs.get(activity);
            upNext = new UpNext(activity, KodiHomeView.this::showContinueWatching);
            recs.addListener(recListener);
        }

        // Starts on an empty root page; showHero(null) shows the Home title with no buttons.
        page = new Page("", "home", "home");
        showHero(null, "");
        requestFocus();
    }

    /**
     * In results mode, refreshes only the hero and discover lookups. In home mode, runs a full
     * load() if the account, profile, public-catalog mode or account readiness has changed since
     * the last load. Otherwise it refreshes cloud rows when the root page is showing and the last
     * check is over a minute old.
     */
    void resume() {
        resumed = true;
        // Results views with landscape-only set always resolve to false, whatever the stored
        // preference.
        var savedPosters = !resultLandscapeOnly && activity.getSharedPreferences("home-layout",
                Activity.MODE_PRIVATE).getBoolean("posters", false);
        if (posters != savedPosters) {
            posters = savedPosters;
            // Poster and landscape layouts need different artwork, and collectDiscover checks for
            // the kind the layout uses, so earlier retry waits are dropped.
            resizeCatalogs();
            discoverRetry.evictAll();
        }
        heroVersion.resume();
        // In results mode the cached details are reapplied at once and loadHero runs again if none
        // are cached.
        if (resultOpener != null) {
            owner = SelnofenAccount.current();
            if (heroCard != null) {
                loadHero(heroCard);
                refreshVersionBadge(heroCard, heroDetails.get(heroCacheKey(heroCard)));
            }
            queueDiscoverLookup();
            return;
        }
        upNext.resume(); recs.refreshIfStale();
        var current = SelnofenAccount.current();
        var currentProfile = SelnofenAccount.ready()
                ? StudioHome.selection(activity, current) : "main";
        // Also true when the saved owner no longer owns the session, for example after signing out
        // or switching accounts.
        if (!catalogOwnerCurrent(owner) || !profile.equals(currentProfile)
                || loadedPublicCatalogs != usingPublicCatalogs() || loadedCloud != SelnofenAccount.ready()) {
            owner = current; profile = currentProfile; profiles.clear(); load();
        }
        else if (history.isEmpty() && SystemClock.elapsedRealtime() - checkedAt > 60_000) refreshCloud();
        if (isMyList()) refreshMyList();
        // Reapplies item visibility, since profile count or account readiness may have changed
        // while paused.
        setMenuExpanded(menuOpen);
        if (heroCard != null) refreshVersionBadge(heroCard, heroDetails.get(heroCacheKey(heroCard)));
        if (activeRow != null) activeRow.loadVisibleCards();
        queueDiscoverLookup();
    }

    /**
     * resumed = false makes queueDiscoverLookup and loadVisibleDiscover stop posting, so the
     * periodic discover loop ends.
     */
    void pause() {
        resumed = false;
        removeCallbacks(loadVisibleDiscover);
        heroVersion.pause();
        if (upNext != null) upNext.pause();
    }

    /**
     * Bumping both counters makes every queued UI-thread callback drop its result. shutdownNow
     * interrupts the network executors, while plain shutdown lets queued disk-cache writes finish.
     */
    void destroy() {
        generation++;
        artworkEpoch++;
        removeCallbacks(loadVisibleDiscover);
        heroVersion.destroy();
        if (upNext != null) upNext.destroy();
        if (recs != null) recs.removeListener(recListener);
        artworkIo.shutdownNow(); discoverIo.shutdownNow();
        discoverCacheIo.shutdown();
        io.shutdownNow();
    }

    /**
     * Resets the view to an empty results page titled by the caller. The generation bump drops
     * loads for the previous results, and the loading message stays until resultCards adds a
     * non-empty row or resultMessage replaces it.
     */
    void startResults(String title, boolean editable) {
        generation++;
        resultsEditable = editable;
        pinnedHero = null; setPortraitBackdrop(false); pinnedAction = null; pinnedOptions = null;
        requestFocus(); setMenuExpanded(false); menuReturn = null;
        sections.clear(); sectionKeys.clear();
        resultPages.clear(); resultMore.clear();
        rows.removeAllViews(); activeRow = null; heroPick = null; heroCatalog = ""; hasNavigated = false;
        page = new Page(title, "results", "results");
        showHero(null, ""); showNextCatalog(); resultMessage(Ui.tr("Carregando…", "Loading…"));
    }

    void setResultCardOpener(Consumer<StudioHome.Card> opener) {
        resultCardOpener = opener;
    }

    void setResultPrimaryLabel(String label) {
        resultPrimaryLabel = label;
    }

    void setResultPrimaryIcon(String icon) {
        resultPrimaryIcon = icon;
    }

    /**
     * Switches an already built view to landscape; the layout menu item is hidden by
     * setMenuExpanded.
     */
    void setResultLandscapeOnly() {
        resultLandscapeOnly = true;
        if (posters) {
            posters = false;
            resizeCatalogs();
        }
        setMenuExpanded(menuOpen);
    }

    /**
     * Replaces any earlier strip. It is inserted at the rows' index, so it draws under the rows
     * and over the hero, and it is not focusable so arrow handling skips it.
     */
    void setResultFocusDetails(View details) {
        if (resultFocusDetails != null) removeView(resultFocusDetails);
        resultFocusDetails = details;
        var params = new FrameLayout.LayoutParams(MATCH, s(FOCUS_DETAILS_HEIGHT));
        params.leftMargin = s(INSET); params.rightMargin = s(34);
        params.topMargin = s(catalogTop() - FOCUS_DETAILS_HEIGHT - FOCUS_DETAILS_GAP);
        details.setFocusable(false);
        addView(details, indexOfChild(rows), params);
    }

    private BiConsumer<TvUi.CatalogTile, Tmdb.Title> resultTileDecoration;

    void setResultTileDecoration(BiConsumer<TvUi.CatalogTile, Tmdb.Title> decoration) {
        resultTileDecoration = decoration;
    }

    /**
     * open is required; options may be null, which hides the info button. Focus moves to the hero
     * action so the pinned title can be acted on at once.
     */
    void pinResultHero(StudioHome.Card card, StudioHome.Hero details, String caption,
                       String action, Runnable open, Runnable options) {
        pinnedAction = Objects.requireNonNull(open);
        pinnedOptions = options;
        resultPrimaryLabel = action;
        if (status.getParent() == rows) rows.removeView(status);
        updatePinnedResultHero(card, details, caption);
        heroAction.requestFocus();
    }

    /**
     * Person cards with an image get the framed portrait backdrop. backdrop.getClipToOutline()
     * serves as the current-mode flag, so the layout is changed only when the mode differs.
     */
    void updatePinnedResultHero(StudioHome.Card card, StudioHome.Hero details,
                                String caption) {
        pinnedHero = card;
        // Only person cards whose image is non-empty switch to the portrait frame.
        var portrait = card.type.equals("person") && !card.image.isEmpty();
        if (backdrop.getClipToOutline() != portrait) setPortraitBackdrop(portrait);
        // Stored under the same key showHero reads, so the given details are shown without a
        // network fetch.
        heroDetails.put(heroCacheKey(card), details);
        heroCatalog = caption;
        showHero(card, "");
        queueDiscoverLookup();
    }

    /**
     * A non-null label overrides the computed version badge. heroVersion gets empty ids first,
     * then refreshVersionBadge applies the fixed label.
     */
    void setResultVersionBadge(String label) {
        resultVersionBadge = label;
        if (label != null) heroVersion.show(owner, "", "");
        refreshVersionBadge(heroCard, heroCard == null ? null : heroDetails.get(heroCacheKey(heroCard)));
    }

    /**
     * The portrait frame is a 352 × 528 unit box, 52 units from the top and 190 from the right,
     * with rounded clipping. Turning it off restores backdropArea.
     */
    private void setPortraitBackdrop(boolean enabled) {
        if (enabled) {
            var params = new FrameLayout.LayoutParams(s(352), s(528),
                    Gravity.TOP | Gravity.RIGHT);
            params.topMargin = s(52); params.rightMargin = s(190);
            backdrop.setLayoutParams(params);
            backdrop.setBackground(TvUi.round(BG, s(20)));
        } else {
            backdrop.setLayoutParams(backdropArea);
            backdrop.setBackground(null);
        }
        backdrop.setClipToOutline(enabled);
    }

    /**
     * Drops titles whose key repeats, keeping the first. Relative poster paths get a TMDB base of
     * size w185 for people and w780 otherwise; backdrops get the original size.
     */
    void resultCatalog(int catalog, String name, List<Tmdb.Title> source,
                       Runnable more, Runnable seeAll) {
        var cards = new ArrayList<StudioHome.Card>();
        var keys = new HashSet<String>();
        for (var title : source) {
            if (!keys.add(title.key())) continue;
            var image = title.kind.equals("person")
                    ? "https://image.tmdb.org/t/p/w185"
                    : "https://image.tmdb.org/t/p/w780";
            cards.add(new StudioHome.Card(title,
                    titleArtwork(title.poster, image),
                    titleArtwork(title.backdrop,
                            "https://image.tmdb.org/t/p/original")));
        }
        resultCards(catalog, name, cards, more, seeAll);
    }

    void resultCards(int catalog, String name,
                                     List<StudioHome.Card> source,
                                     Runnable more, Runnable seeAll) {
        // Zero-padded so the string comparison in compareSlots follows catalog order, for example
        // results:002 before results:010. Results keys have priority 4, so compareTo alone orders
        // them.
        var key = String.format(Locale.ROOT, "results:%03d", catalog);
        // Passing null removes an earlier callback, so a catalog without more pages stops
        // triggering fetches.
        if (more != null) resultPages.put(key, more);
        else resultPages.remove(key);
        if (seeAll != null) resultMore.put(key, seeAll);
        else resultMore.remove(key);
        var row = new StudioHome.Row(name);
        row.cards.addAll(source);
        // The loading or status message is removed only once a catalog actually has cards.
        if (!source.isEmpty() && status.getParent() == rows) rows.removeView(status);
        put(key, row);
    }

    /**
     * Has no effect once a row is active. The status view is attached only if it has no parent, so
     * repeated calls just change the text.
     */
    void resultMessage(String message) {if (activeRow == null) {status.setText(message);if (status.getParent() == null) rows.addView(status);}}

    /**
     * With no rows, focus goes to a pinned hero action or the container. Otherwise the active
     * row's saved position is reapplied and its selected card is focused.
     */
    void focusResults() {if (activeRow == null) {if (pinnedHero == null || !heroAction.requestFocus()) requestFocus();}else {activeRow.restore(activeRow.position());if (!activeRow.focusCard()) requestFocus();}}

    /**
     * Calls back() until it reports nothing left to undo. At the root in media scope, back() first
     * switches to home scope and the next call returns false.
     */
    void returnHome() {while (back()) {}}

    /**
     * The open menu is closed first. At the root, media scope returns to home scope, and plain
     * home returns false so the host handles Back. Otherwise the page's focus is saved, generation
     * is bumped to drop its loads, and the previous page's row views, hero and pick are reattached
     * from its Page object.
     */
    boolean back() {if (menuOpen) {leaveMenu();return true;}if (history.isEmpty()) {if (!page.media) return false;switchHomeScope(false);return true;}savePagePosition();generation++;requestFocus();page = history.pop();setMenuExpanded(false);rows.removeAllViews();activeRow = page.activeRow;for (var row : page.rows) rows.addView(row);heroPick = page.pick;
        // If the hero button that had focus before entering the page can no longer take focus, the
        // active row is selected instead, without changing the restored hero.
        heroCatalog = page.heroCatalog;showHero(page.hero, page.hero == null ? "" : page.hero.background);if (activeRow != null) activeRow.restore(activeRow.position());if (page.heroFocus == null || !page.heroFocus.isShown() || !page.heroFocus.requestFocus()) selectRow(activeRow, false);else showNextCatalog();
        // Returning to the root with checkedAt 0, set when the root was left, refreshes cloud
        // rows. savePagePosition stores the active row key and each browsable row's card position:
        // pages from history keep them in positions under their path, and root pages in
        // homePosition or mediaPosition by scope.
        if (history.isEmpty() && checkedAt == 0) refreshCloud();return true;}private void savePagePosition() {if (activeRow == null) return;var saved = new PagePosition();saved.active = activeRow.key;for (var row : page.rows) if (row instanceof CatalogRow && canBrowse((CatalogRow) row)) saved.cards.put(((CatalogRow) row).key, ((CatalogRow) row).position());
        if (!history.isEmpty()) positions.put(page.path, saved);else if (page.media) page.mediaPosition = saved;else page.homePosition = saved;
    }private GradientDrawable pill(int color, boolean focused) {var shape = TvUi.round(color, s(24));if (focused) shape.setStroke(s(3), 0xFFF5F6F8);return shape;}
    /**
     * Registers the item under a section key so styleMenuItem can highlight it and enterMenu can
     * focus it when that section is active.
     */
    private View addDestination(String key, String icon, String label, boolean persistent, boolean divider, Runnable action) {
        var row = (View) addMenuItem(icon, label, persistent, divider, action).getParent();
        menuDestinations.put(key, row);
        return row;
    }
    /**
     * Builds an icon-plus-label row. Its tag holds {persistent, divider}: persistent items stay
     * visible in the collapsed rail, and divider items get a top gap when expanded. Returns the
     * label, whose parent is the focusable row.
     */
    private TextView addMenuItem(String symbol, String label, boolean persistent, boolean divider, Runnable action) {
        var item = new LinearLayout(activity);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setFocusable(true);
        item.setFocusableInTouchMode(true);
        item.setContentDescription(label);
        // setMenuExpanded reads this array on every call, so both flags are fixed when the item is
        // created.
        item.setTag(new boolean[] {persistent, divider});
        // The layout and back symbols use text glyphs; every other symbol is drawn by TvUi.Icon.
        View icon = !symbol.equals("layout") && !symbol.equals("back")
                ? new TvUi.Icon(activity, symbol, 24f * scale)
                : text(26, Ui.medium, 0xFFF5F6F8, 1);
        if (icon instanceof TextView) {
            ((TextView) icon).setText(symbol.equals("back") ? "‹" : "▥");
            ((TextView) icon).setGravity(Gravity.CENTER);
        }
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        item.addView(icon, new LinearLayout.LayoutParams(s(68), MATCH));
        var text = text(27, Ui.medium, 0xFFF5F6F8, 1);
        text.setText(label);
        text.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        item.addView(text, new LinearLayout.LayoutParams(0, WRAP, 1));
        menuItems.addView(item, new LinearLayout.LayoutParams(MATCH, s(58)));
        styleMenuItem(item);
        // Focusing any item, including through D-pad moves, expands the menu.
        item.setOnFocusChangeListener((v, focused) -> {
            if (focused) {
                if (!menuOpen) setMenuExpanded(true);
                item.setContentDescription(text.getText());
            }
            styleMenuItem(item);
        });
        item.setOnClickListener(v -> action.run());
        return text;
    }
    /**
     * In media scope the Media item is active whatever menuSection holds.
     */
    private String activeDestination() {
        return page == null ? "home" : page.media ? "media" : page.menuSection;
    }
    /**
     * Three states: focused items get a light background with dark icon and label; the active
     * destination gets a tinted background and blue icon and label; other items have no
     * background, a grey icon and a white label.
     */
    private void styleMenuItem(LinearLayout item) {
        var focused = item.hasFocus();
        var active = item == menuDestinations.get(activeDestination());
        var color = focused ? 0xFF151A23 : active ? 0xFF92D6FF : 0xFFADB4C0;
        item.setBackground(focused ? TvUi.round(0xFFF5F6F8, s(18))
                : active ? TvUi.round(0xFF24364A, s(18)) : null);
        var icon = item.getChildAt(0);
        if (icon instanceof TvUi.Icon) ((TvUi.Icon) icon).color(color);
        else ((TextView) icon).setTextColor(color);
        ((TextView) item.getChildAt(1)).setTextColor(
                focused || active ? color : 0xFFF5F6F8);
    }
    /**
     * Reapplies width, label visibility, margins and the visibility rules below to every item. For
     * example, when collapsed an item created with persistent false is hidden unless it has focus
     * through an expanded menu.
     */
    private void setMenuExpanded(boolean expanded) {
        menuOpen = expanded;
        menuScrim.setVisibility(expanded ? VISIBLE : GONE);
        var params = menu.getLayoutParams();
        params.width = s(expanded ? 366 : 68);
        menu.setLayoutParams(params);
        for (var index = 0; index < menuItems.getChildCount(); index++) {
            var item = (LinearLayout) menuItems.getChildAt(index);
            var flags = (boolean[]) item.getTag();
            var visible = expanded || flags[0];
            // The profile item needs more than one known profile.
            if (profileButton != null && item == profileButton.getParent())
                visible &= profiles.size() > 1;
            // Discover, My Services and Genres are shown only for the main profile.
            if (item == menuDestinations.get("discover")
                    || item == menuDestinations.get("services")
                    || item == menuDestinations.get("genres"))
                visible &= profile.equals("main");
            // When standalone with no ready account, Services, Genres and Media are hidden even
            // when expanded.
            if (AppIdentity.standalone(activity) && !SelnofenAccount.ready()
                    && (item == menuDestinations.get("services")
                    || item == menuDestinations.get("genres")
                    || item == menuDestinations.get("media"))) visible = false;
            if (item == resultLayoutItem) visible &= !resultLandscapeOnly;
            if (item == resultEditItem) visible &= resultsEditable;
            // See more is shown only when the active row registered a seeAll action.
            if (item == resultMoreItem)
                visible &= activeRow != null && resultMore.containsKey(activeRow.key);
            item.setVisibility(visible ? VISIBLE : GONE);
            // Labels show only when expanded, so the collapsed rail shows icons alone.
            item.getChildAt(1).setVisibility(expanded ? VISIBLE : GONE);
            var itemParams = (LinearLayout.LayoutParams) item.getLayoutParams();
            int inset = expanded ? s(12) : 0;
            itemParams.leftMargin = inset; itemParams.rightMargin = inset;
            // The divider gap applies only when expanded, so collapsed icons stay evenly spaced.
            itemParams.topMargin = expanded && flags[1] ? s(19) : 0;
            item.setLayoutParams(itemParams);
            styleMenuItem(item);
        }
    }
    /**
     * Only the hero buttons are remembered as a return target; a card regains focus through
     * activeRow.focusCard in leaveMenu. Focus lands on the current section's item, or on Home if
     * that fails.
     */
    private void enterMenu(View returnFocus) {
        menuReturn = returnFocus == heroAction || returnFocus == heroInfo ? returnFocus : null;
        var destination = menuDestinations.get(activeDestination());
        if (destination != null) {
            setMenuExpanded(true);
            if (destination.requestFocus()) return;
        }
        homeMenuItem.requestFocus();
    }
    /**
     * Public-catalog mode opens the free explore screen instead, and standalone without an account
     * opens explore. Reopening the section already shown does nothing. Otherwise it returns to the
     * root, takes the plex rows already loaded there, and renders a browse page from them, loading
     * plex rows only when none qualify.
     */
    private void openBrowse(Browse browse) {
        if (menuOpen) leaveMenu();
        if (usingPublicCatalogs()) {
            activity.startActivity(new Intent(activity,
                    FreeExploreActivity.class));
            return;
        }
        if (AppIdentity.standalone(activity) && !SelnofenAccount.ready()) {
            openExplore("home");
            return;
        }
        // The page path ends in /discover, /services or /genres for browse pages, so this detects
        // that the same browse page is already open.
        if (browse.section.equals(activeDestination())
                && page.path.endsWith("/" + browse.section)) return;
        returnHome();
        // Reads the root's plex rows in their current order; sections still holds them even after
        // enterPage detaches the views.
        var plex = new ArrayList<StudioHome.Row>();
        for (var key : plexOrder.keySet()) {
            var row = (CatalogRow) sections.get(key);
            if (row != null) plex.add(row.model);
        }
        enterPage(browse.label(), "home", browse.section, browse.section);
        showHero(null, "");
        var rows = browseRows(plex, browse);
        if (!rows.isEmpty()) {
            renderPage(rows);
            return;
        }
        status.setText(Ui.tr("Carregando…", "Loading…"));
        KodiHomeView.this.rows.addView(status);
        // Captured after enterPage bumped generation, so leaving this page before the load ends
        // drops its result.
        var request = generation;
        var account = owner;
        io.execute(() -> {
            try {
                var loaded = browseRows(StudioHome.plex(account, ""), browse);
                main(request, account, () -> renderPage(loaded));
            } catch (Exception ignored) {
                main(request, account, () -> status.setText(Ui.tr(
                        "Catálogo indisponível.", "Catalog unavailable.")));
            }
        });
    }
    /**
     * With an empty kind (Discover), keeps whole discover rows that contain at least one title or
     * trailer card. Otherwise gathers every card of that type from all rows into one row, first
     * copy per key, so a service listed in two rows appears once.
     */
    private static List<StudioHome.Row> browseRows(List<StudioHome.Row> source,
                                                   Browse browse) {
        var result = new ArrayList<StudioHome.Row>();
        if (browse.kind.isEmpty()) {
            for (var row : source) {
                if (!row.discover) continue;
                for (var card : row.cards) if (card.title()
                        || card.type.equals("trailer")) {
                    result.add(row);
                    break;
                }
            }
        } else {
            var row = new StudioHome.Row(browse.label(), true);
            row.catalogId = browse.section;
            var keys = new HashSet<String>();
            for (var catalog : source) for (var card : catalog.cards)
                if (card.type.equals(browse.kind) && keys.add(card.key()))
                    row.cards.add(card);
            if (!row.cards.isEmpty()) result.add(row);
        }
        return result;
    }
    /**
     * My list is recognised by the page's browse value, set by openMyList.
     */
    private boolean isMyList() { return "watchlist".equals(page.browse); }
    /**
     * Pushes the My list page with a loading message; refreshMyList then fills it. Calling it
     * while already on My list does nothing.
     */
    void openMyList() {
        if (menuOpen) leaveMenu();
        if (isMyList()) return;
        enterPage(Ui.tr("Minha lista", "My list"), "watchlist",
                "watchlist", "watchlist");
        showHero(null, "");
        status.setText(Ui.tr("Carregando…", "Loading…"));
        rows.addView(status);
        refreshMyList();
    }
    /**
     * Public-catalog mode builds one row from the local watchlist at once. Otherwise the four
     * saved lists are fetched on io. Each call bumps the page's listRequest, so only the newest
     * request for the page that started it is applied.
     */
    private void refreshMyList() {
        if (usingPublicCatalogs()) {
            var rows = new LinkedHashMap<String, StudioHome.Row>();
            var row = new StudioHome.Row(Ui.tr("Minha lista", "My list"));
            row.catalogId = "list";
            row.cards.addAll(FreeWatchlist.cards(activity));
            rows.put("list", row);
            showMyLists(rows);
            return;
        }
        var requested = page;
        var request = ++requested.listRequest;
        var token = generation;
        var account = owner;
        io.execute(() -> {
            var rows = new LinkedHashMap<String, StudioHome.Row>();
            for (var saved : SAVED_LISTS) {
                // Checked before each list fetch, so a page change or account switch stops the
                // remaining fetches early.
                if (generation != token || !StudioHome.current(account)) return;
                // A failing list is left out of the map; showMyLists then keeps that list's old
                // row instead of removing it.
                try {
                    var key = saved[0];
                    var titles = switch (key) {
                        case "list" -> Tmdb.watchlist(activity);
                        case "seen" -> Tmdb.seen(activity);
                        default -> Tmdb.accountList(activity, key);
                    };
                    var row = new StudioHome.Row(Ui.tr(saved[1], saved[2]));
                    row.catalogId = key;
                    var keys = new HashSet<String>();
                    for (var item : titles) if (item.id > 0
                            && MediaMenu.supported(item.kind) && keys.add(item.key()))
                        row.cards.add(new StudioHome.Card(item,
                                titleArtwork(item.poster,
                                        "https://image.tmdb.org/t/p/w780"),
                                titleArtwork(item.backdrop,
                                        "https://image.tmdb.org/t/p/original")));
                    rows.put(key, row);
                } catch (Exception ignored) {}
            }
            // Both checks are needed: generation guards against page changes, and listRequest
            // against a newer refresh of the same page.
            main(token, account, () -> {
                if (page == requested && request == requested.listRequest)
                    showMyLists(rows);
            });
        });
    }
    /**
     * Compares key and fingerprint pairs before and after; if nothing changed and a row is active,
     * the existing views stay, keeping focus and scroll. Otherwise the rows are rebuilt from new
     * models, passing the old row so renderRow can reuse tiles with the same key.
     */
    private void showMyLists(Map<String, StudioHome.Row> source) {
        var current = new LinkedHashMap<String, CatalogRow>();
        for (var child : page.rows) if (child instanceof CatalogRow)
            current.put(((CatalogRow) child).key, (CatalogRow) child);
        var replacement = new ArrayList<StudioHome.Row>();
        var before = new ArrayList<String>();
        var after = new ArrayList<String>();
        for (var row : current.values()) {
            before.add(row.key); before.add(catalogFingerprint(row.model, row.picks));
        }
        for (var savedList : SAVED_LISTS) {
            var key = savedList[0];
            var old = current.get(key);
            var row = source.get(key);
            // A list missing from this result, because its fetch failed, keeps its previous model.
            if (row == null && old != null) row = old.model;
            if (row == null || row.cards.isEmpty()) continue;
            // Rebuilt rows keep the card order the user already saw, with changes reconciled by
            // keepCardOrder.
            if (old != null && row != old.model) row = keepCardOrder(key, old, row);
            replacement.add(row);
            after.add(key); after.add(catalogFingerprint(row, Collections.emptyMap()));
        }
        // before is built from the current rows with their picks, and after with empty picks; My
        // list rows are rendered with empty picks, so equal lists compare equal.
        if (activeRow != null && before.equals(after)) return;
        savePagePosition();
        if (!menuOpen) requestFocus();
        rows.removeAllViews(); activeRow = null;
        for (var row : replacement) rows.addView(
                renderRow(row.catalogId, row, new LinkedHashMap<>(),
                        current.get(row.catalogId)));
        if (replacement.isEmpty()) {
            heroPick = null; heroCatalog = "";
            showHero(null, "");
        }
        // The empty message depends on whether the main list loaded at all: loaded but empty
        // invites adding a title, missing reports a failure.
        finishPage(source.containsKey("list")
                ? Ui.tr("Nada aqui ainda. Abra um título para marcar.",
                "Nothing here yet. Open a title to add it.")
                : Ui.tr("Não foi possível carregar a lista.",
                "Couldn't load My list."));
    }
    /**
     * Unwinds all pushed pages first, then switches the root to media scope unless it is already
     * in it.
     */
    private void openMedia() {
        if (menuOpen) leaveMenu();
        while (!history.isEmpty()) back();
        // back() is not used for this switch because at the root it switches media scope back to
        // home instead.
        if (!page.media) switchHomeScope(true);
    }
    /**
     * Saves focus into the current scope's slot, flips the flag, then restores from the other
     * scope's slot. Rows are not rebuilt; canBrowse limits which rows can be selected in each
     * scope.
     */
    private void switchHomeScope(boolean media) {
        savePagePosition();
        page.media = media;
        setMenuExpanded(false);
        // null means no browsable row exists in the new scope, so the hero is cleared and focus
        // parks on the container.
        var target = restorePagePosition();
        if (target != null) selectRow(target, true);
        else {
            selectRow(null, false);
            requestFocus();
            heroPick = null; heroCatalog = "";
            showHero(null, "");
        }
    }
    /**
     * In media scope only continue, plex:pms: and studio: rows are browsable; in home scope every
     * row is. For example plex:pms:x is allowed in media but recommendations is not.
     */
    private boolean canBrowse(CatalogRow row) {
        var key = row.key;
        return !page.media || key.equals("continue") || key.startsWith("plex:pms:")
                || key.startsWith("studio:");
    }
    /**
     * Steps from start by direction, skipping non-row children such as the status text and rows
     * canBrowse rejects; returns null past either end.
     */
    private CatalogRow findCatalog(int start, int direction) {
        for (var i = start; i >= 0 && i < rows.getChildCount(); i += direction) {
            var row = rows.getChildAt(i);
            if (row instanceof CatalogRow && canBrowse((CatalogRow) row))
                return (CatalogRow) row;
        }
        return null;
    }

    /**
     * DISCOVER has an empty kind, which browseRows treats as keeping whole discover rows; the
     * others collect one card type.
     */
    private enum Browse {
        DISCOVER("discover", "Descobrir", "Discover", ""),
        SERVICES("services", "Meus serviços", "My Services", "service"),
        GENRES("genres", "Gêneros", "Genres", "genre");

        final String section, portuguese, english, kind;
        Browse(String section, String portuguese, String english, String kind) {
            this.section = section; this.portuguese = portuguese;
            this.english = english; this.kind = kind;
        }
        String label() { return Ui.tr(portuguese, english); }
    }

    /**
     * Choosing a new layout saves the preference, resizes every row including those in history,
     * clears retry waits that depended on the old artwork kind, and reloads the visible cards.
     */
    private void chooseLayout() {
        var names = new String[] {Ui.tr("Horizontal", "Landscape"), Ui.tr("Pôsteres", "Posters")};
        new AlertDialog.Builder(activity, R.style.Selnofen_MenuDialog)
                .setTitle(Ui.tr("Visual dos catálogos", "Catalog Layout"))
                .setSingleChoiceItems(names, posters ? 1 : 0, (dialog, which) -> {
                    dialog.dismiss();
                    var value = which == 1;
                    if (posters != value) {
                        posters = value;
                        activity.getSharedPreferences("home-layout", Activity.MODE_PRIVATE)
                                .edit().putBoolean("posters", posters).apply();
                        resizeCatalogs();
                        discoverRetry.evictAll();
                        if (activeRow != null) activeRow.loadVisibleCards();
                        queueDiscoverLookup();
                    }
                    leaveMenu();
                })
                .setOnCancelListener(dialog -> leaveMenu()).show();
    }

    /**
     * Rows start higher in poster mode to make room for the taller cards.
     */
    private int catalogTop() { return posters ? POSTER_ROW_TOP : ROW_TOP; }

    /**
     * Besides the rows container and the details strip, resizes each title tile's slot and artwork
     * bounds and each row's scroll height, for the current page and for pages kept in history, so
     * they are correct when Back restores them.
     */
    private void resizeCatalogs() {
        var rowsParams = (FrameLayout.LayoutParams) rows.getLayoutParams();
        rowsParams.topMargin = s(catalogTop());
        rows.setLayoutParams(rowsParams);
        if (resultFocusDetails != null) {
            var details = (FrameLayout.LayoutParams) resultFocusDetails.getLayoutParams();
            details.topMargin = s(catalogTop() - FOCUS_DETAILS_HEIGHT - FOCUS_DETAILS_GAP);
            resultFocusDetails.setLayoutParams(details);
        }
        for (var entry : titleTiles.entrySet()) {
            var tile = entry.getKey();
            var card = entry.getValue();
            // Skips cards that are neither titles nor saved titles, since their size does not
            // depend on the layout, and tiles already detached from a slot.
            if (!card.title() && card.savedTitle == null || tile.getParent() == null) continue;
            var parent = (View) tile.getParent();
            var params = parent.getLayoutParams();
            params.width = s(cardWidth(card)); params.height = s(cardHeight(card));
            parent.setLayoutParams(params);
            tile.artwork.setMaxWidth(params.width);
            tile.artwork.setMaxHeight(params.height);
        }
        for (var child : page.rows) if (child instanceof CatalogRow) resizeRow((CatalogRow) child);
        for (var saved : history) for (var child : saved.rows) {
            if (child instanceof CatalogRow) resizeRow((CatalogRow) child);
        }
    }
    /**
     * The parent of the card strip is its HScroll, whose height sets the row's card height.
     */
    private void resizeRow(CatalogRow row) {
        var parent = (View) row.cards.getParent();
        var params = parent.getLayoutParams();
        params.height = s(posters ? POSTER_HEIGHT : CARD_HEIGHT);
        parent.setLayoutParams(params);
    }

    /**
     * keepHero is set while focus returns, so refocusing a card does not replace the hero. The
     * saved hero button is tried first, then the active row's card, then the container.
     */
    private void leaveMenu() {
        var returnTo = menuReturn;
        menuReturn = null;
        keepHero = true;
        if (returnTo == null || !returnTo.isShown() || !returnTo.requestFocus())
            if (activeRow == null || !activeRow.focusCard()) requestFocus();
        keepHero = false;
        setMenuExpanded(false);
    }

    /**
     * leaveMenu runs first so focus is restored before the settings screen opens.
     */
    private void openSettings() {
        leaveMenu(); activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    /**
     * Public-catalog mode opens the free explore screen, using the search extra for the search
     * section. Otherwise explore opens with NEW_TASK and CLEAR_TASK flags, replacing the current
     * task.
     */
    private void openExplore(String section) {
        leaveMenu();
        if (usingPublicCatalogs()) {
            activity.startActivity(new Intent(activity, FreeExploreActivity.class)
                    .putExtra("search", "search".equals(section)));
            return;
        }
        activity.startActivity(new Intent(activity, ExploreActivity.class).putExtra("section", section)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * The Menu key long-presses the focused view when it supports it. Arrow keys are handled by
     * hand and consumed on both down and up; every other key takes the default path.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        var key = event.getKeyCode();
        // Long-press fires once on the first down event; repeats and the up event are still
        // consumed.
        if (key == KeyEvent.KEYCODE_MENU) {
            var focused = findFocus();
            if (focused != null && focused.isLongClickable()) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                    focused.performLongClick();
                return true;
            }
        }
        // Enter also counts as navigation, so later put calls will not move the active row.
        if (event.getAction() == KeyEvent.ACTION_DOWN && (key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_DPAD_CENTER)) hasNavigated = true;
        if (key != KeyEvent.KEYCODE_DPAD_LEFT && key != KeyEvent.KEYCODE_DPAD_RIGHT
                && key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_DOWN)
            return super.dispatchKeyEvent(event);
        // Up events are consumed, so the framework's own focus search never runs for arrows.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        hasNavigated = true;
        var focused = findFocus();
        // Right leaves the menu. Up and down step item by item and skip items that refuse focus,
        // such as hidden ones, until one accepts or the list ends.
        if (focused != null && inside(focused, menuItems)) {
            var index = menuItems.indexOfChild(focused);
            if (key == KeyEvent.KEYCODE_DPAD_RIGHT) leaveMenu();
            if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                var step = key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
                index += step;
                while (index >= 0 && index < menuItems.getChildCount()
                        && !menuItems.getChildAt(index).requestFocus())
                    index += step;
            }
            return true;
        }
        // Inside the active row, left and right move between cards. Up and down move to the next
        // browsable row in that direction; up from the first row goes to the hero action when it
        // is shown.
        if (activeRow != null && focused != null && inside(focused, activeRow.cards)) {
            if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)
                moveBetweenCards(focused, key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
            else {
                var step = key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
                var row = findCatalog(rows.indexOfChild(activeRow) + step, step);
                if (row != null) selectRow(row, true);
                else if (step < 0 && heroAction.isShown()) heroAction.requestFocus();
            }
            return true;
        }
        // Left from elsewhere, the hero buttons or the bare container, goes from info to action,
        // or otherwise opens the menu.
        if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (focused == heroInfo) heroAction.requestFocus();
            else enterMenu(focused);
            return true;
        }
        // Down enters the active row. When coming from a hero button the hero is kept, so preview
        // is off.
        if (key == KeyEvent.KEYCODE_DPAD_DOWN && activeRow != null) {
            selectRow(activeRow, focused != heroAction && focused != heroInfo); return true;
        }
        // Right moves from action to info when info is shown, and from the container to action.
        if (key == KeyEvent.KEYCODE_DPAD_RIGHT && heroAction.isShown()) {
            if (focused == heroAction && heroInfo.isShown()) heroInfo.requestFocus();
            else if (focused != heroInfo) heroAction.requestFocus();
        }
        return true;
    }

    /**
     * Cards sit one per slot, so the slot index is the card index. Moving left past the first card
     * opens the menu; moving right past the last does nothing.
     */
    private void moveBetweenCards(View focused, int direction) {
        var cards = activeRow.cards;
        var index = cards.indexOfChild((View) focused.getParent()) + direction;
        // index < 0 happens only when moving left from the first card.
        if (index < 0) enterMenu(focused);
        else if (index < cards.getChildCount())
            ((ViewGroup) cards.getChildAt(index)).getChildAt(0).requestFocus();
    }

    /**
     * Parks the previous row's artwork, shows the new row and hides the old one. keepHero equals
     * !preview while focus moves, so the card's focus listener previews only when asked. If the
     * card cannot take focus, as when the menu holds it, the card at the saved index is previewed
     * directly.
     */
    private void selectRow(CatalogRow row, boolean preview) {
        var previous = activeRow;
        if (previous != row) parkArtwork(previous, row);
        activeRow = row;
        if (row != null) {row.setVisibility(VISIBLE);row.loadVisibleCards();keepHero = !preview;if (!row.focusCard() && preview && row.firstCard() != null) preview(row, row.titles.get(row.position().index));keepHero = false;}
        if (previous != null && previous != row) previous.setVisibility(GONE);
        showNextCatalog();
        queueDiscoverLookup();
    }

    /**
     * At most one earlier row keeps its images. Parking a new row releases the older parked one
     * unless that row is being reactivated. For example, A to B parks A; B to C releases A and
     * parks B; C back to B keeps B's images and parks C.
     */
    private void parkArtwork(CatalogRow previous, CatalogRow next) {
        if (parkedArtworkRow != null && parkedArtworkRow != next)
            parkedArtworkRow.releaseArtwork();
        parkedArtworkRow = previous;
        if (previous != null) previous.parkArtwork();
    }

    /**
     * Full reset for a new account, profile or catalog mode. It bumps generation and artworkEpoch
     * to drop all in-flight work, evicts every cache, clears the page stack, then builds local
     * rows and starts the cloud refresh.
     */
    private void load() {
        generation++;
        loadedPublicCatalogs = usingPublicCatalogs();
        loadedCloud = SelnofenAccount.ready();
        parkArtwork(null, null);
        catalogArtwork.evictAll();
        catalogArtworkPending.evictAll();
        history.clear(); sections.clear(); sectionKeys.clear();
        plexOrder.clear(); studioOrder.clear(); positions.evictAll();
        plexWideArtwork.clear();
        discoverArtwork.clear(); resolvedDiscover.evictAll();
        savedDiscover.evictAll(); discoverRetry.evictAll();
        // Bumped before restoreDiscoverCache captures it, so that restore is the one allowed to
        // apply.
        artworkEpoch++;
        directDiscoverRunning = false;
        tmdbDiscoverRunning = false;
        // Disk-cached discover fields are read in the background and merged into savedDiscover
        // when they arrive.
        restoreDiscoverCache();
        titleTiles.clear(); streamingTiles.clear(); heroDetails.evictAll();
        heroVersion.clear(); publishedStudio = false; hasNavigated = false; heroCatalog = "";
        requestFocus();
        menuReturn = null;
        rows.removeAllViews(); activeRow = null; heroPick = null;
        page = new Page("", "home", "home");
        setMenuExpanded(false);
        profileButton.setText(profileName());
        showHero(null, "");
        showContinueWatching();
        showRecommendations();
        // Runs after the local rows exist, so cloud rows are inserted around them in compareSlots
        // order.
        refreshCloud();
    }

    /**
     * Standalone without an account only marks the check time and, in public-catalog mode, loads
     * the free catalogs. Otherwise it needs a signed-in owner and the root page, bumps generation
     * so older root loads drop, and starts the profile and studio load, plus a plex load for the
     * main profile.
     */
    private void refreshCloud() {
        if (AppIdentity.standalone(activity) && !SelnofenAccount.ready()) {
            checkedAt = SystemClock.elapsedRealtime();
            if (usingPublicCatalogs()) refreshPublicCatalogs();
            return;
        }
        if (!owner.signedIn() || !history.isEmpty()) return;
        checkedAt = SystemClock.elapsedRealtime();
        var token = ++generation; var account = owner; var cloudProfile = profile;
        // The profile list comes first. If the selected profile no longer exists and others do,
        // the selection resets to main and everything reloads.
        io.execute(() -> {try {var found = StudioHome.profiles(account);var selectedProfile = found.stream().filter(candidate -> candidate.id.equals(cloudProfile)).findFirst().orElse(null);main(token, account, () -> {
            profiles.clear();profiles.addAll(found);
            if (selectedProfile == null && !cloudProfile.equals("main") && !found.isEmpty()) {StudioHome.select(activity, account, "main");profile = "main";load();return;}
            profileButton.setText(profileName());((View) profileButton.getParent()).setContentDescription(profileName());setMenuExpanded(menuOpen);});
            // The studio home is read only for a profile that still exists, or for main.
            if (selectedProfile == null && !cloudProfile.equals("main")) return;
            // On failure checkedAt is reset to 0, so the next return to the root page tries again.
            var home = StudioHome.read(account, cloudProfile);main(token, account, () -> applyStudio(home, token, account, cloudProfile));} catch (Exception ignored) {main(token, account, () -> {checkedAt = 0;Toast.makeText(activity, Ui.tr("Catálogo indisponível.", "Catalog unavailable."), Toast.LENGTH_SHORT).show();});}});
        // Plex rows load in parallel with the studio load, and only for the main profile.
        if (cloudProfile.equals("main")) io.execute(() -> {try {var plexRows = StudioHome.plex(account, "");main(token, account, () -> {
                // Provider logos and discover fields are stored before the rows are built, so the
                // new tiles find them on their first artwork load.
                updateStreamingArtwork(plexRows);
                updateDiscoverArtwork(StudioHome.discoverArtwork(plexRows));
                applyPlexRows(plexRows);});} catch (Exception ignored) {}});
    }

    /**
     * Public catalogs are used only when standalone and Tmdb.hasKey() is false.
     */
    private boolean usingPublicCatalogs() {
        return AppIdentity.standalone(activity) && !Tmdb.hasKey();
    }

    /**
     * A signed-in snapshot is current only while the same account still owns the session. A
     * signed-out snapshot is current only when standalone and still signed out.
     */
    private boolean catalogOwnerCurrent(AccountState signedOwner) {
        var current = SelnofenAccount.current();
        if (signedOwner.signedIn())
            return current.owns(signedOwner.authKey, signedOwner.uid);
        return AppIdentity.standalone(activity) && !current.signedIn();
    }

    /**
     * Shows a loading message when no rows exist, then inserts one row per free catalog keyed
     * free:catalogId. If none has cards, a retry hint replaces it.
     */
    private void refreshPublicCatalogs() {
        if (!history.isEmpty()) return;
        var token = ++generation; var account = owner;
        status.setText(Ui.tr("Carregando…", "Loading…"));
        if (rows.getChildCount() == 0) rows.addView(status);
        io.execute(() -> {
            try {
                var catalogs = FreeCatalog.rows();
                main(token, account, () -> {
                    // Rechecked on the UI thread because the mode or page may have changed during
                    // the fetch.
                    if (!usingPublicCatalogs() || !history.isEmpty()) return;
                    if (status.getParent() == rows) rows.removeView(status);
                    for (var row : catalogs) put("free:" + row.catalogId, row);
                    if (rows.getChildCount() == 0) {
                        status.setText("No titles available. Open Discover to try again.");
                        rows.addView(status);
                    }
                });
            } catch (Exception ignored) { main(token, account, () -> {
                status.setText("Couldn't load catalogs. Check your connection and open Discover to retry.");
                if (rows.getChildCount() == 0) rows.addView(status);
            }); }
        });
    }

    /**
     * Rows are keyed plex: plus catalogId. refreshOrder removes sections that vanished before put
     * inserts or replaces the others in their new order.
     */
    private void applyPlexRows(List<StudioHome.Row> plexRows) {
        var updated = new LinkedHashMap<String, StudioHome.Row>();
        for (var row : plexRows) updated.put("plex:" + row.catalogId, row);
        refreshOrder(plexOrder, updated.keySet());
        for (var entry : updated.entrySet()) put(entry.getKey(), entry.getValue());
        rememberRows();
    }

    /**
     * Removes keys no longer present along with their rows, renumbers survivors in their existing
     * order, and appends new keys. For example order {a:0, b:1, c:2} with keys {c, d} becomes
     * {c:0, d:1}, and rows a and b are removed.
     */
    private void refreshOrder(Map<String, Integer> order, Set<String> keys) {
        for (var key : new ArrayList<>(order.keySet())) if (!keys.contains(key)) {
            order.remove(key); removeSection(key);
        }
        // The Map's insertion order keeps surviving keys in their old relative order during
        // renumbering.
        var next = 0; for (var key : order.keySet()) order.put(key, next++);
        for (var key : keys) if (!order.containsKey(key)) order.put(key, next++);
    }

    /**
     * If the removed row was active, the next browsable row below takes over, then the one above.
     * With neither, the hero is cleared unless a results hero is pinned.
     */
    private void removeSection(String key) {
        var row = sections.remove(key);
        sectionKeys.remove(key);
        if (row == null) return;
        var removed = rows.indexOfChild(row);
        rows.removeView(row);
        if (row == activeRow) {
            activeRow = null;
            var next = findCatalog(removed, 1);
            if (next == null) next = findCatalog(removed - 1, -1);
            if (next == null) {
                heroPick = null;
                if (pinnedHero == null) { heroCatalog = ""; showHero(null, ""); }
            } else activateAfterRefresh(next);
        }
    }

    /**
     * When focus is in the menu or on a hero button, or a results view is not shown, the row is
     * swapped in without moving focus and its selected card is previewed. Otherwise selectRow
     * moves focus into the row.
     */
    private void activateAfterRefresh(CatalogRow row) {
        if (menuOpen || heroAction.hasFocus() || heroInfo.hasFocus()
                || resultOpener != null && !isShown()) {
            var previous = activeRow;
            if (previous != row) {
                parkArtwork(previous, row);
                if (previous != null) previous.setVisibility(GONE);
            }
            activeRow = row;
            row.setVisibility(VISIBLE);
            row.loadVisibleCards();
            // Uses the remembered tile, or the first card for a row never focused.
            var selected = row.selected != null ? row.selected : row.firstCard();
            if (selected != null) preview(row, row.titles.get(row.cards.indexOfChild((View) selected.getParent())));
            queueDiscoverLookup();
        }
        else selectRow(row, true);
    }

    /**
     * Published studio rows replace the recommendations row. Studio keys are studio:group: for row
     * entries and studio:row: for catalog cards. Group rows are shown at once, while each catalog
     * is fetched separately and inserted when it arrives.
     */
    private void applyStudio(StudioHome.Home home, int token, AccountState account, String cloudProfile) {
        if (publishedStudio = home.hasPublishedRows()) removeSection("recommendations");
        else showRecommendations();
        var studioKeys = new LinkedHashSet<String>();
        // home.order keys are either Row or Card objects; anything not a Row is cast to Card.
        for (var key : home.order.keySet()) studioKeys.add(key instanceof StudioHome.Row
                ? "studio:group:" + ((StudioHome.Row) key).catalogId
                : "studio:row:" + ((StudioHome.Card) key).id);
        refreshOrder(studioOrder, studioKeys);
        for (var row : home.rows) put("studio:group:" + row.catalogId, row);
        for (var catalog : home.catalogs) {
            var key = "studio:row:" + catalog.id;
            // The interrupt check lets tasks still queued when destroy() calls shutdownNow exit
            // without a network call.
            io.execute(() -> {try {if (!Thread.currentThread().isInterrupted() && StudioHome.current(account)) {var row = StudioHome.catalog(account, cloudProfile, catalog);main(token, account, () -> put(key, row));}} catch (Exception ignored) {}});
        }
    }

    /**
     * With no profiles known yet, it starts a refresh and shows a toast instead of the dialog.
     * Picking the current profile just closes the menu; picking another saves the choice and runs
     * a full load().
     */
    private void chooseProfile() {
        if (profiles.isEmpty()) { refreshCloud(); Toast.makeText(activity, Ui.tr("Carregando perfis…", "Loading profiles…"), Toast.LENGTH_SHORT).show(); return; }
        var choices = new ArrayList<>(profiles);
        var names = new String[choices.size()]; var selected = -1;
        for (var index = 0; index < names.length; index++) {
            names[index] = choices.get(index).name;
            if (choices.get(index).id.equals(profile)) selected = index;
        }
        var account = owner;
        new AlertDialog.Builder(activity, R.style.Selnofen_MenuDialog).setTitle(Ui.tr("Perfil", "Profile"))
                .setSingleChoiceItems(names, selected, (dialog, which) -> {
                    dialog.dismiss();
                    // An account switch while the dialog was open makes the choice do nothing.
                    if (!StudioHome.current(account)) return;
                    if (profile.equals(choices.get(which).id)) {
                        leaveMenu();
                        return;
                    }
                    profile = choices.get(which).id;
                    StudioHome.select(activity, account, profile);
                    load();
                }).setOnCancelListener(dialog -> leaveMenu()).show();
    }

    /**
     * Uses the profile's name when known; otherwise Main for the main id, or a generic label.
     */
    private String profileName() {
        for (var option : profiles) if (option.id.equals(profile)) return option.name;
        return profile.equals("main") ? "Main" : Ui.tr("Perfil", "Profile");
    }

    /**
     * Only the root page of the main profile shows Continue Watching.
     */
    private void showContinueWatching() {
        if (history.isEmpty() && profile.equals("main"))
        putPicks("continue", Ui.tr("Continue assistindo", "Continue Watching"), upNext.items());
    }

    /**
     * Hidden when the studio home has published rows, off the root page, or for any profile other
     * than main.
     */
    private void showRecommendations() {
        if (!publishedStudio && history.isEmpty() && profile.equals("main"))
        putPicks("recommendations", Ui.tr("Recomendado para você",
                "Recommended for you"), recs.now());
    }

    /**
     * Keeps picks that are continuing or have a positive id. The card id is the continuing item's
     * id, else the IMDb id, else tmdb: plus the numeric id. A pick whose card key repeats is
     * dropped, so the first one wins.
     */
    private void putPicks(String key, String title, List<Recs.Pick> source) {
        var row = new StudioHome.Row(title);
        var picks = new LinkedHashMap<String, Recs.Pick>();
        for (var pick : source) if (pick.continuing != null || pick.id > 0) {
            // Enrichment is requested only while fewer than eight cards have been added, which
            // covers the first cards of the row.
            if (pick.continuing != null && row.cards.size() < 8) upNext.enrich(pick);
            var id = pick.continuing == null ? pick.imdb.isEmpty() ? "tmdb:" + pick.id
                    : pick.imdb : pick.continuing.id;
            var card = new StudioHome.Card(id, pick.title, pick.kind.equals("tv")
                    ? "series" : "movie", titleArtwork(pick.poster,
                    "https://image.tmdb.org/t/p/w780"),
                    titleArtwork(pick.backdrop,
                            "https://image.tmdb.org/t/p/original"),
                    titleArtwork(pick.logo,
                            "https://image.tmdb.org/t/p/original"),
                    "", "", false, null);
            // picks maps card key to pick; renderRow and preview read it to attach progress and
            // long-press menus.
            if (picks.putIfAbsent(card.key(), pick) == null) row.cards.add(card);
        }
        put(key, row, picks);
    }

    /**
     * Null, empty or the literal text null become empty. A path starting with / gets the base
     * prepended, so /abc.jpg with the w780 base gives the full image URL. Any other value is
     * returned unchanged.
     */
    static String titleArtwork(String value, String base) {
        return value == null || value.isEmpty() || "null".equals(value) ? ""
                : value.startsWith("/") ? base + value : value;
    }

    /**
     * Skips rows canBrowse rejects, so in media scope the label names the next media row.
     */
    private void showNextCatalog() {
        var next = activeRow == null ? null : findCatalog(rows.indexOfChild(activeRow) + 1, 1);
        nextCatalog.setText(next == null ? "" : next.name);
    }

    private void put(String key, StudioHome.Row model) { put(key, model, new LinkedHashMap<>()); }

    /**
     * Central insert or replace for rows. Empty models remove the row. Unchanged fingerprints
     * return early. A new row goes at its compareSlots position, and a replacement at the old
     * one's index with its scroll and focus restored. The old view is removed only after the new
     * one may have taken focus.
     */
    private void put(String key, StudioHome.Row model, Map<String, Recs.Pick> picks) {
        var old = (CatalogRow) sections.get(key);
        // An empty catalog removes its row instead of showing an empty strip.
        if (model.cards.isEmpty()) { removeSection(key); rememberRows(); return; }
        // The old card order is kept, so a refresh does not reshuffle cards under the user.
        if (old != null) model = keepCardOrder(key, old, model);
        var signature = catalogFingerprint(model, picks);
        if (signature.equals(sectionKeys.get(key))) return;
        sectionKeys.put(key, signature);
        var wasActive = old != null && old == activeRow;
        var row = renderRow(key, model, picks, old);
        // A new row's index is the number of existing sections that sort before it. For example,
        // with continue and plex:a present, studio:row:x lands at index 2.
        var position = old == null ? 0 : rows.indexOfChild(old);
        if (old == null) for (var other : sections.keySet()) if (compareSlots(other, key) < 0) position++;
        rows.addView(row, position); sections.put(key, row);
        if (old != null) row.restore(old.position());
        // A new first row becomes active only before the user has navigated and while the menu is
        // closed.
        var active = position == 0 && !hasNavigated && !menuOpen;
        if (canBrowse(row) && (wasActive || activeRow == null || active))
            activateAfterRefresh(row);
        // Removed after activation so focus can move to the replacement before the old view
        // leaves.
        if (old != null) rows.removeView(old);
        rememberRows();
    }

    /**
     * Joins every field the tile or hero shows, plus progress for continuing picks, so any visible
     * change forces a rebuild while identical data keeps the existing views.
     */
    private static String catalogFingerprint(StudioHome.Row source,
                                             Map<String, Recs.Pick> picks) {
        var builder = new StringBuilder(source.name);
        for (var card : source.cards) {
            builder.append('|').append(card.key()).append(card.name)
                    .append(card.image).append(card.background)
                    .append(card.logo).append(card.summary)
                    .append(card.landscape).append(card.portraitArtwork)
                    .append(card.metadata);
            if (card.entry != null) builder.append(card.entry);
            var pick = picks.get(card.key());
            if (pick != null && pick.continuing != null) {
                var item = pick.continuing;
                builder.append(item.videoId).append(item.next)
                        .append(item.positionMs).append(item.durationMs)
                        .append(item.progress);
            }
        }
        return builder.toString();
    }

    /**
     * Copies the row metadata and lets HomeRowOrder.reconcile merge the new cards into the old
     * card order; the incoming model is not modified.
     */
    private StudioHome.Row keepCardOrder(String key, CatalogRow old,
                                         StudioHome.Row source) {
        var copy = new StudioHome.Row(source.name, source.discover);
        copy.catalogId = source.catalogId; copy.freeToWatch = source.freeToWatch;
        copy.cards.addAll(HomeRowOrder.reconcile(key, old.titles,
                source.cards, StudioHome.Card::key));
        return copy;
    }

    /**
     * Snapshots the current children into page.rows, which back() and resizeCatalogs use.
     * activeRow is dropped if it is no longer attached.
     */
    private void rememberRows() {
        if (activeRow != null && activeRow.getParent() != rows) activeRow = null;
        page.rows.clear();
        for (var index = 0; index < rows.getChildCount(); index++)
            page.rows.add(rows.getChildAt(index));
        showNextCatalog();
    }

    /**
     * Orders rows by group priority first, then by their recorded index within the plex or studio
     * group; unknown keys get MAX_VALUE and go last. Keys in other groups compare as strings.
     */
    private int compareSlots(String first, String second) {
        var group = Integer.compare(priority(first), priority(second));
        if (group != 0) return group;
        if (first.startsWith("plex:")) return Integer.compare(plexOrder.getOrDefault(first, Integer.MAX_VALUE),
                plexOrder.getOrDefault(second, Integer.MAX_VALUE));
        if (first.startsWith("studio:")) return Integer.compare(studioOrder.getOrDefault(first, Integer.MAX_VALUE),
                studioOrder.getOrDefault(second, Integer.MAX_VALUE));
        return first.compareTo(second);
    }

    /**
     * continue sorts first, then plex, then studio; every other key, such as recommendations,
     * free: or results:, shares group 4.
     */
    private static int priority(String key) {
        return key.equals("continue") ? 0 : key.startsWith("plex:") ? 1 : key.startsWith("studio:") ? 2 : 4;
    }

    /**
     * Builds the heading, a divider and the horizontal strip of card slots. Each tile is created
     * with the old row's tile for the same key when one exists. Handlers are wired for click, long
     * press and focus, and the tile is registered for resizing or streaming artwork.
     */
    private CatalogRow renderRow(String key, StudioHome.Row model,
                                 Map<String, Recs.Pick> picks, View previous) {
        var block = new CatalogRow(key, model, picks);

        var heading = text(29, Ui.semibold, 0xFFF5F6F8, 1); heading.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); heading.setText(model.name);
        block.addView(heading, new LinearLayout.LayoutParams(MATCH, s(58)));
        var divider = new View(activity); divider.setBackgroundColor(0x514C6C86);
        var dividerParams = new LinearLayout.LayoutParams(MATCH, s(2)); dividerParams.rightMargin = s(24); dividerParams.bottomMargin = s(20);
        block.addView(divider, dividerParams);

        var cards = block.cards;
        cards.setGravity(Gravity.CENTER_VERTICAL);
        for (var card : model.cards) {
            var pick = picks.get(card.key());
            // Folder cards in a row named Streaming show provider bitmaps instead of URL artwork.
            var showSuccessorArtwork = card.type.equals("folder")
                    && model.name.equals("Streaming");
            // Portrait framing inside a landscape slot, used for portrait-only artwork unless the
            // card is already shown as a poster.
            boolean posterTile = (!posters || !card.title())
                    && portraitFallback(card);
            var previousTile = previous == null ? null : (TvUi.CatalogTile) previous
                    .findViewWithTag(card.key());
            var service = card.type.equals("service") || card.type.equals("provider");
            var tile = TvUi.catalogTile(activity, scale, card.name, service, posterTile, previousTile);
            tile.artwork.setMaxWidth(s(cardWidth(card)));
            tile.artwork.setMaxHeight(s(cardHeight(card)));
            // Text-only card types get a centred, larger caption filling the tile; reviews allow
            // up to four lines.
            if (card.type.equals("genre") || card.type.equals("keyword")
                    || card.type.equals("rating") || card.type.equals("review")) {
                tile.caption.setGravity(Gravity.CENTER);
                tile.caption.setTypeface(Ui.semibold);
                tile.caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 28);
                if (card.type.equals("review")) tile.caption.setMaxLines(4);
                tile.caption.setLayoutParams(new FrameLayout.LayoutParams(MATCH, MATCH));
            }
            if (card.type.equals("season") || card.type.equals("episode"))
                tile.overlayCaption(scale, card.type.equals("season") ? 19 : 23);
            if (card.type.equals("stream")) {
                var action = card.metadata == null ? "" : card.metadata.optString("action");
                tile.streamDetails(scale, card.summary, action);
            }
            var slot = new FrameLayout(activity);
            slot.addView(tile, new FrameLayout.LayoutParams(MATCH, MATCH));
            var params = new LinearLayout.LayoutParams(s(cardWidth(card)), s(cardHeight(card)));
            if (cards.getChildCount() > 0) params.leftMargin = s(GAP);
            // The card key tag lets restore, showHero and later rebuilds find the tile with
            // findViewWithTag.
            cards.addView(slot, params); tile.setTag(card.key());
            tile.setOnClickListener(view -> open(card, pick));
            // Long press offers one of three menus: the local watchlist menu in public-catalog
            // mode, the media menu for saved titles, or the media menu built from a pick. Each
            // callback refreshes the list it may have changed.
            if (usingPublicCatalogs() && card.title()) tile.setOnLongClickListener(view -> {
                var account = owner;
                var labels = new ArrayList<String>();
                labels.add("Open details");
                labels.add(FreeWatchlist.contains(activity, card)
                        ? "Remove from My list" : "Add to My list");
                if (pick != null && pick.continuing != null)
                    labels.add("Hide from Continue Watching on this TV");
                TvUi.popover(activity, view, MediaMenu.anchor(view), card.name,
                        labels.toArray(new String[0]), choice -> {
                            if (activity.isFinishing() || activity.isDestroyed()
                                    || !catalogOwnerCurrent(account)) return;
                            if (choice == 0) FreeDetailActivity.open(activity, card);
                            else if (choice == 1) {
                                FreeWatchlist.toggle(activity, card);
                                if (isMyList()) refreshMyList();
                            } else if (pick != null && pick.continuing != null
                                    && UpNext.setHidden(activity, account, pick.continuing, 0, true))
                                showContinueWatching();
                        }, false, true);
                return true;
            });
            else if (card.savedTitle != null && MediaMenu.supported(card.savedTitle.kind))
                tile.setOnLongClickListener(view -> {MediaMenu.show(activity, view,
                        MediaMenu.anchor(view), card.savedTitle, null, false,
                        true, () -> {if (isMyList()) refreshMyList();},
                        snapshotHero(card.savedTitle));
                return true;});
            else if (pick != null && MediaMenu.supported(pick.kind)
                    && (pick.id > 0 || pick.continuing != null))
                tile.setOnLongClickListener(view -> {var title = new Tmdb.Title(pick.kind, pick.id,
                        pick.title, pick.poster, pick.backdrop, "", pick.rating);
                    MediaMenu.show(activity, view, MediaMenu.anchor(view), title,
                            pick.continuing, false, true, () -> {
                                if (pick.continuing != null) showContinueWatching();
                                else showRecommendations();
                            }, card == heroCard && pick == heroPick ? snapshotHero() : null);
                return true;});
            // Lets the results host add extra marks to saved-title tiles.
            if (resultTileDecoration != null && card.savedTitle != null)
                resultTileDecoration.accept(tile, card.savedTitle);

            // The focus ring is a foreground stroke, so focus changes never touch the tile's
            // background artwork.
            tile.setForeground(null);
            tile.setOnFocusChangeListener((v, focused) -> {
                var ring = focused ? TvUi.round(0, scale * 14) : null;
                if (ring != null) ring.setStroke(s(4), 0xFFF5F6F8);
                tile.setForeground(ring);
                // On focus: records the selected tile, previews it unless keepHero is set, loads
                // artwork around it and queues discover lookups. If the row has a next-page
                // callback and focus is within the last five cards, for example index 35 of 40,
                // the callback is posted.
                if (focused) {block.selected = tile;if (!keepHero) preview(block, card);block.loadVisibleCards();queueDiscoverLookup();var action = resultPages.get(block.key);if (action != null && block.position().index >= block.titles.size() - 5) post(action);}});
            // Streaming tiles and title-like tiles go into separate weak maps; loadArtwork and
            // resizeCatalogs use these to pick the artwork path and resize.
            if (showSuccessorArtwork) streamingTiles.put(tile, card);
            else if (card.title() || card.type.equals("trailer")
                    || card.savedTitle != null)
                titleTiles.put(tile, card);
        }

        // The strip is clipped so off-screen cards and focus rings do not draw over neighbouring
        // rows.
        block.scroll.setClipChildren(true);
        block.scroll.addView(cards);
        block.addView(block.scroll, new LinearLayout.LayoutParams(MATCH,
                s(posters ? POSTER_HEIGHT : CARD_HEIGHT)));
        return block;
    }

    /**
     * Ignored while a results hero is pinned. Shows the card at once with any cached backdrop,
     * then fetches its details in the background.
     */
    private void preview(CatalogRow block, StudioHome.Card card) {
        if (pinnedHero != null) return;
        heroPick = block.picks.get(card.key());
        heroCatalog = block.name;
        showHero(card, catalogArtwork.get(card.key()));
        loadHero(card);
        if (heroPick != null && heroPick.continuing != null) upNext.enrich(heroPick);
    }

    /**
     * Widths in units: people and seasons 198 in poster mode or 142 otherwise; services 213;
     * genres 258; titles 198 in poster mode; everything else 378.
     */
    private int cardWidth(StudioHome.Card card) {
        if (card.type.equals("person") || card.type.equals("season"))
            return posters ? POSTER_WIDTH : 142;
        if (card.type.equals("service")) return 213;
        if (card.type.equals("genre")) return 258;
        return posters && card.title() ? POSTER_WIDTH : CARD_WIDTH;
    }

    /**
     * Genres are 120 units tall. Titles, people and seasons are 297 in poster mode; everything
     * else is 213.
     */
    private int cardHeight(StudioHome.Card card) {
        if (card.type.equals("genre")) return 120;
        return posters && (card.title() || card.type.equals("person")
                || card.type.equals("season")) ? POSTER_HEIGHT : CARD_HEIGHT;
    }

    /**
     * True for cards marked portrait, or for titles not flagged landscape that also have no
     * background image.
     */
    private static boolean portraitFallback(StudioHome.Card card) {
        return card.portraitArtwork || !card.landscape && card.background.isEmpty()
                && card.title();
    }

    /**
     * Only titles and trailers have poster artwork. The metadata poster is used when present;
     * otherwise card.image stands in for portrait-style cards, non-landscape cards or cards
     * without metadata.
     */
    private String posterArtwork(StudioHome.Card card) {
        if (!card.title() && !card.type.equals("trailer")) return "";
        var poster = StudioHome.art(card.metadata, "poster");
        return poster.isEmpty() && (portraitFallback(card)
                || !card.landscape || card.metadata == null) ? card.image : poster;
    }

    /**
     * Builds an ordered map from artwork URL to a portrait flag, taking the best source for the
     * current layout first. Preview mode only prefetches the first candidate. Otherwise the top
     * three go to the tile as fallbacks. A landscape title with no usable source starts a backdrop
     * lookup.
     */
    private void applyCatalogArtwork(TvUi.CatalogTile tile,
                                     StudioHome.Card card, boolean preview) {
        if (card.type.equals("genre") || card.type.equals("stream")) return;
        var poster = posters && card.title();
        var logo = card.type.equals("service") || card.type.equals("provider");
        var posterUrl = posterArtwork(card);
        // A URL found by loadCatalogArtwork wins; otherwise episodes fall back to their image and
        // other cards to their background.
        var catalog = catalogArtwork.get(card.key());
        if (catalog == null || catalog.isEmpty())
            catalog = card.type.equals("episode") ? card.image : card.background;
        // Landscape discover artwork is asked for only in the landscape layout; the second lookup
        // asks for the opposite kind.
        var discoverLandscape = discoverCardArtwork(discoverArtwork, card, !poster);
        var discoverWide = card.title() || card.type.equals("trailer")
                ? discoverCardArtwork(discoverArtwork, card, poster) : "";
        // The same URL may be added more than once; addArtwork keeps its first position and flag,
        // so the order below is the priority.
        var candidates = new LinkedHashMap<String, Boolean>();
        addArtwork(candidates, discoverLandscape, logo);
        if (discoverLandscape.isEmpty()) addArtwork(candidates, discoverWide, logo || !poster);
        if (poster) addArtwork(candidates, posterUrl, logo);
        addArtwork(candidates, catalog, logo);
        addArtwork(candidates, discoverWide, logo || !poster);
        addArtwork(candidates, card.image, logo || !poster && portraitFallback(card));
        addArtwork(candidates, posterUrl, logo || !poster);
        if (preview) {
            if (!candidates.isEmpty())
            tile.prefetchArtwork(candidates.keySet().iterator().next());
            return;
        }
        var entries = candidates.entrySet().iterator();
        var first = entries.hasNext() ? entries.next() : null;
        var second = entries.hasNext() ? entries.next() : null;
        var third = entries.hasNext() ? entries.next() : null;
        var firstPortrait = first != null && first.getValue();
        var secondPortrait = second != null && second.getValue();
        var thirdPortrait = third != null && third.getValue();
        tile.updateArtwork(first == null ? "" : first.getKey(), firstPortrait,
                captionSpace(card, poster, firstPortrait),
                second == null ? "" : second.getKey(), secondPortrait,
                captionSpace(card, poster, secondPortrait),
                third == null ? "" : third.getKey(), thirdPortrait,
                captionSpace(card, poster, thirdPortrait));
        // Triggers loadCatalogArtwork when there are no candidates, when the tile reports failed
        // artwork, or when no catalog or discover source exists.
        if (!poster && card.title() && (candidates.isEmpty() || tile.failedArtwork()
                || catalog.isEmpty() && discoverLandscape.isEmpty()
                && discoverWide.isEmpty())) loadCatalogArtwork(card);
    }

    /**
     * Empty URLs are skipped; putIfAbsent keeps the earliest priority and portrait flag.
     */
    private static void addArtwork(Map<String, Boolean> candidates,
                                   String url, boolean portrait) {
        if (!url.isEmpty()) candidates.putIfAbsent(url, portrait);
    }

    /**
     * Providers always reserve 65 units for their caption. Portrait artwork in a landscape slot
     * reserves 46 units. Posters, landscape artwork and services reserve none.
     */
    private int captionSpace(StudioHome.Card card, boolean poster,
                             boolean portrait) {
        if (card.type.equals("provider")) return s(65);
        return poster || !portrait || card.type.equals("service") ? 0 : s(46);
    }

    /**
     * Runs only when no URL is cached, the account is ready, and the discover key is a movie or
     * series with an IMDb or positive TMDB id. For example movie:tt0123456 passes and movie:tmdb:0
     * fails. Lookups are throttled per key through catalogArtworkPending.
     */
    private void loadCatalogArtwork(StudioHome.Card card) {
        var key = card.key();
        if (catalogArtwork.get(key) != null || !SelnofenAccount.ready()
                || !StudioHome.discoverKey(card).matches(
                "(?:movie|series):(?:tt[0-9]{5,12}|tmdb:[1-9][0-9]{0,9})")) return;
        // A pending value later than now means a fetch is in flight (MAX_VALUE) or the retry wait
        // has not passed.
        var now = SystemClock.elapsedRealtime();
        var pending = catalogArtworkPending.get(key);
        if (pending != null && pending > now) return;
        // Marks the key as in flight so repeated tile binds do not start duplicate fetches.
        catalogArtworkPending.put(key, Long.MAX_VALUE);
        var epoch = artworkEpoch; var account = owner;
        artworkIo.execute(() -> {
            String url = null;
            try { if (StudioHome.current(account)) url = StudioHome.backdrop(card); }
            catch (Exception ignored) {}
            var loaded = url;
            activity.runOnUiThread(() -> {
                if (epoch != artworkEpoch || activity.isDestroyed()
                        || !StudioHome.current(account)) return;
                // null means the fetch failed or the account changed, so retry is allowed after
                // ARTWORK_RETRY.
                if (loaded == null) {
                    catalogArtworkPending.put(key,
                            SystemClock.elapsedRealtime() + ARTWORK_RETRY);
                    return;
                }
                catalogArtworkPending.remove(key);
                catalogArtwork.put(key, loaded);
                // An empty result is cached as found nothing and causes no redraw.
                if (loaded.isEmpty()) return;
                if (activeRow != null) activeRow.loadVisibleCards();
                if (heroCard == card) showHero(card, loaded);
            });
        });
    }

    /**
     * Redraws the visible cards and the hero with the new fields and queues lookups for whatever
     * is still missing.
     */
    private void updateDiscoverArtwork(Map<String, JSONObject> artwork) {
        discoverArtwork = artwork;
        if (activeRow != null) activeRow.loadVisibleCards();
        if (heroCard != null) showHero(heroCard, catalogArtwork.get(heroCard.key()));
        queueDiscoverLookup();
    }

    /**
     * For landscape, a landscape cover from the live sources, then from savedDiscover, comes
     * first. Otherwise, or if none exists, card artwork of the requested kind is tried, live
     * sources first, then saved fields.
     */
    private String discoverCardArtwork(Map<String, JSONObject> source,
                                       StudioHome.Card card, boolean landscape) {
        var saved = savedDiscover.get(StudioHome.discoverKey(card));
        if (landscape) {
            var wide = selectDiscoverArtwork(source, card, StudioHome::landscapeCover);
            if (wide.isEmpty()) wide = StudioHome.landscapeCover(saved);
            if (!wide.isEmpty()) return wide;
        }
        var artwork = selectDiscoverArtwork(source, card, cached ->
                StudioHome.cardArtwork(cached, landscape));
        return artwork.isEmpty() ? StudioHome.cardArtwork(saved, landscape) : artwork;
    }

    /**
     * Tries sources in a fixed order: resolved fields for the discover key, then the source map by
     * card key, by discover key when different, and by detail key. The first non-empty result
     * wins.
     */
    private String selectDiscoverArtwork(Map<String, JSONObject> source,
                                         StudioHome.Card card,
                                         Function<JSONObject, String> select) {
        var discoverKey = StudioHome.discoverKey(card);
        var value = select.apply(resolvedDiscover.get(discoverKey));
        if (!value.isEmpty()) return value;
        value = select.apply(source.get(card.key()));
        if (value.isEmpty() && !discoverKey.equals(card.key()))
            value = select.apply(source.get(discoverKey));
        if (value.isEmpty()) value = select.apply(source.get(StudioHome.discoverDetailKey(card)));
        return value;
    }

    /**
     * Reads the disk cache for the current owner in the background, then merges each entry into
     * savedDiscover on the UI thread with in-memory fields passed first. Results are dropped if
     * artworkEpoch changed or the account is no longer current.
     */
    private void restoreDiscoverCache() {
        var account = owner; var epoch = artworkEpoch;
        discoverCacheIo.execute(() -> {
            var cached = DiscoverArtworkCache.read(activity, account);
            activity.runOnUiThread(() -> {
                if (epoch != artworkEpoch || activity.isDestroyed()
                        || !StudioHome.current(account)) return;
                cached.forEach((key, local) -> {
                    savedDiscover.put(key, combinedFields(key,
                            savedDiscover.get(key), local));
                });
                if (activeRow != null) activeRow.loadVisibleCards();
                if (heroCard != null)
                    showHero(heroCard, catalogArtwork.get(heroCard.key()));
                queueDiscoverLookup();
            });
        });
    }

    /**
     * Merges first, then second, into one map through StudioHome.mergeDiscover. If neither adds an
     * entry for the key, an empty object is returned.
     */
    private static JSONObject combinedFields(String key, JSONObject first,
                                             JSONObject second) {
        Map<String, JSONObject> merged = new LinkedHashMap<>();
        if (first != null) StudioHome.mergeDiscover(merged, key, first);
        if (second != null) StudioHome.mergeDiscover(merged, key, second);
        return merged.getOrDefault(key, new JSONObject());
    }

    /**
     * Skips empty input. Merges the new fields with saved ones and records the result in changed
     * only when its JSON text differs, so persistDiscover writes only real changes.
     */
    private void rememberDiscover(String key, JSONObject value,
                                  Map<String, JSONObject> changed) {
        if (key.isEmpty() || value == null || value.length() == 0) return;
        var old = savedDiscover.get(key);
        var merged = combinedFields(key, value, old);
        if (old != null && old.toString().equals(merged.toString())) return;
        savedDiscover.put(key, merged);
        changed.put(key, merged);
    }

    /**
     * Results views never write the disk cache. Writes go through the single-thread executor, so
     * they stay in order with the initial read.
     */
    private void persistDiscover(Map<String, JSONObject> updates) {
        if (updates.isEmpty() || resultOpener != null) return;
        var snapshot = owner;
        discoverCacheIo.execute(() -> DiscoverArtworkCache.merge(activity, snapshot, updates));
    }

    /**
     * Many triggers in one frame collapse into a single posted lookup, and nothing is posted while
     * paused.
     */
    private void queueDiscoverLookup() {removeCallbacks(loadVisibleDiscover);if (resumed) post(loadVisibleDiscover);}

    /**
     * Gathers keys from the pinned hero, the active row, and the rows before, after and two after
     * it. It prefetches the next row's focused backdrop, persists newly merged fields and starts
     * at most one request per list kind. It then reposts itself after ARTWORK_RETRY; the early
     * return stops the loop once paused.
     */
    private void loadVisibleDiscover() {
        if (!resumed || activeRow == null && pinnedHero == null) return;
        var now = SystemClock.elapsedRealtime();
        var direct = new ArrayList<String>();
        var tmdb = new ArrayList<String>();
        var fetchedFields = new LinkedHashMap<String, JSONObject>();
        var lookupTitles = new LinkedHashMap<String, String>();
        var pinned = pinnedHero;
        if (pinned != null) collectDiscover(pinned, now, direct, tmdb,
                fetchedFields, lookupTitles);
        // The active row's artwork is loaded for real; neighbour rows only prefetch.
        var focused = activeRow;
        if (focused != null) {
            focused.loadVisibleCards();
            collectRowDiscover(focused, false, now, direct, tmdb,
                    fetchedFields, lookupTitles);
            var position = rows.indexOfChild(focused);
            var next = findCatalog(position + 1, 1);
            var previous = findCatalog(position - 1, -1);
            if (next != null) {
                collectRowDiscover(next, true, now, direct, tmdb,
                        fetchedFields, lookupTitles);
                // Backdrop prefetch for the next row's focused card runs only in home mode with
                // nothing pinned, so moving down shows the hero image sooner.
                if (pinnedHero == null && resultOpener == null) {
                    var card = next.titles.get(next.focusedIndex());
                    if (card.title() || card.type.equals("trailer")) {
                    var details = heroDetails.get(heroCacheKey(card));
                    Images.prefetch(backdrop, heroBackdrop(card, details,
                            catalogArtwork.get(card.key())), false);
                }
                }
            }
            if (previous != null) collectRowDiscover(previous, true, now,
                    direct, tmdb, fetchedFields, lookupTitles);
            var afterNext = next == null ? null
                    : findCatalog(rows.indexOfChild(next) + 1, 1);
            if (afterNext != null) collectRowDiscover(afterNext, true, now,
                    direct, tmdb, fetchedFields, lookupTitles);
        }
        // Fields merged during collection are written to disk even when no request is sent.
        persistDiscover(fetchedFields);
        // Network lookups need a ready account; without one only cached fields are used.
        if (SelnofenAccount.ready()) {
            if (!directDiscoverRunning && !direct.isEmpty())
                requestDiscover(direct, false, lookupTitles);
            if (!tmdbDiscoverRunning && !tmdb.isEmpty())
                requestDiscover(tmdb, true, lookupTitles);
        }
        postDelayed(loadVisibleDiscover, ARTWORK_RETRY);
    }

    /**
     * Visits the row's artwork window starting at the focused card and wrapping around. For window
     * [3, 9) and focus 5 the order is 5, 6, 7, 8, 3, 4, so cards nearest the focus fill the
     * limited batch first. Neighbour rows also prefetch each card's artwork.
     */
    private void collectRowDiscover(CatalogRow row, boolean preview, long now,
                                    List<String> direct, List<String> tmdb,
                                    Map<String, JSONObject> fetchedFields,
                                    Map<String, String> lookupTitles) {
        int focused = row.focusedIndex();
        int[] window = row.artworkWindow();
        int first = window[0], end = window[1];
        for (int offset = 0; offset < end - first; offset++) {
            // Modulo arithmetic rotates the window so the walk starts at the focused index.
            int index = first + (focused - first + offset) % (end - first);
            var card = row.titles.get(index);
            if (preview) {
                var tile = row.tile(index);
                if (streamingTiles.containsKey(tile)) tile.prefetchArtwork(
                        streamingArtworkSource(card));
                else applyCatalogArtwork(tile, card, true);
            }
            collectDiscover(card, now, direct, tmdb, fetchedFields, lookupTitles);
        }
    }

    /**
     * Merges every known field source for the card and saves changes. It stops if artwork for the
     * current layout already exists or a retry wait is active. Otherwise it adds the discover key
     * to the tmdb or direct list, without duplicates and up to DISCOVER_BATCH, and maps it to its
     * detail key for the lookup.
     */
    private void collectDiscover(StudioHome.Card card, long now,
                                 List<String> direct, List<String> tmdb,
                                 Map<String, JSONObject> fetchedFields,
                                 Map<String, String> lookupTitles) {
        var key = StudioHome.discoverKey(card);
        if (key.isEmpty()) return;
        var artwork = discoverArtwork.get(card.key());
        if (!key.equals(card.key()))
            artwork = combinedFields(key, artwork, discoverArtwork.get(key));
        var detailKey = StudioHome.discoverDetailKey(card);
        if (!detailKey.isEmpty())
            artwork = combinedFields(key, artwork, discoverArtwork.get(detailKey));
        var resolved = resolvedDiscover.get(key);
        if (resolved != null) artwork = combinedFields(key, resolved, artwork);
        if (artwork != null) rememberDiscover(key, artwork, fetchedFields);
        // The pinned hero always needs landscape art; row cards need poster art only for titles in
        // poster mode.
        boolean poster = card != pinnedHero && posters && card.title();
        if (!selectDiscoverArtwork(discoverArtwork, card,
                poster ? cached -> StudioHome.cardArtwork(cached, false)
                        : StudioHome::landscapeCover).isEmpty()) return;
        var retry = discoverRetry.get(key);
        if (retry != null && retry > now) return;
        // Keys containing :tmdb: go in the tmdb list; all others go in the direct list, and each
        // list is requested separately.
        var request = key.contains(":tmdb:") ? tmdb : direct;
        if (request.size() < DISCOVER_BATCH && !request.contains(key))
            request.add(key);
        // The detail key is passed only for keys actually queued, and only when it differs from
        // the discover key.
        if (request.contains(key) && !detailKey.isEmpty()
                && !key.equals(detailKey))
            lookupTitles.putIfAbsent(key, detailKey);
    }

    /**
     * Sets the running flag for this kind before submitting; applyResolvedDiscover clears it. A
     * failed lookup passes null on to the UI thread.
     */
    private void requestDiscover(List<String> keys, boolean tmdb,
                                 Map<String, String> lookupTitles) {
        var account = owner;
        var epoch = artworkEpoch;
        if (tmdb) tmdbDiscoverRunning = true;
        else directDiscoverRunning = true;
        discoverIo.execute(() -> {
            JSONObject resolved = null;
            try {
                resolved = StudioHome.resolveDiscoverArtwork(account, keys, lookupTitles);
            } catch (Exception ignored) {}
            JSONObject result = resolved;
            activity.runOnUiThread(() -> applyResolvedDiscover(epoch, account,
                    keys, result, tmdb));
        });
    }

    /**
     * The running flag is cleared before the account check, so an account change does not leave
     * lookups blocked. Each key's fields are merged into resolvedDiscover and savedDiscover. A key
     * missing either landscape or poster art gets a retry time: 10 s after a failed request, 120 s
     * after a response without it.
     */
    private void applyResolvedDiscover(int epoch, AccountState account,
                                       List<String> keys, JSONObject resolved,
                                       boolean tmdb) {
        // A stale epoch returns before touching the flags; load() already reset them to false.
        if (epoch != artworkEpoch || activity.isDestroyed()) return;
        if (tmdb) tmdbDiscoverRunning = false;
        else directDiscoverRunning = false;
        if (!StudioHome.current(account)) return;
        // A failed request retries after ARTWORK_RETRY; a response that lacked artwork waits
        // 120_000 ms, two minutes.
        var retryAt = SystemClock.elapsedRealtime() + (resolved == null
                ? ARTWORK_RETRY : 120_000L);
        var changed = new LinkedHashMap<String, JSONObject>();
        var matched = 0;
        for (var key : keys) {
            var fields = StudioHome.discoverFields(resolved == null ? null
                    : resolved.optJSONObject(key));
            if (fields.length() > 0) {
                resolvedDiscover.put(key, combinedFields(key, fields, resolvedDiscover.get(key)));
                rememberDiscover(key, fields, changed);
                matched++;
            }
            // Keys with both artwork kinds lose any retry entry; the rest wait until retryAt.
            if (StudioHome.landscapeCover(fields).isEmpty()
                    || StudioHome.cardArtwork(fields, false).isEmpty())
                discoverRetry.put(key, retryAt);
            else discoverRetry.remove(key);
        }
        persistDiscover(changed);
        if (Log.isLoggable("SelnofenCardArtwork", Log.DEBUG))
            Log.d("SelnofenCardArtwork", "Discover artwork matches: "
                    + matched + "/" + keys.size());
        if (activeRow != null) activeRow.loadVisibleCards();
        if (heroCard != null && keys.contains(StudioHome.discoverKey(heroCard)))
            showHero(heroCard, catalogArtwork.get(heroCard.key()));
        queueDiscoverLookup();
    }

    /**
     * Looks only at service cards in discover rows whose image matches the provider-logo URL
     * pattern. A -wide variant replaces an earlier entry for the same provider; any other variant
     * only fills an empty slot.
     */
    private void updateStreamingArtwork(List<StudioHome.Row> rows) {
        plexWideArtwork.clear();
        for (var row : rows) {
            if (!row.discover) continue;
            for (var card : row.cards) {
                if (!card.type.equals("service") || !card.image.matches(
                        "https://provider-static[.]plex[.]tv/discover/logos/"
                                + "[A-Za-z0-9/_-]+[.](?i:png|jpe?g|webp)")) continue;
                var provider = StudioHome.serviceName(card.name);
                if (card.image.matches(".*-wide[.][A-Za-z0-9]+"))
                    plexWideArtwork.put(provider, card.image);
                else plexWideArtwork.putIfAbsent(provider, card.image);
            }
        }
    }

    /**
     * Uses the part of the name before the first " · ", so "Name · extra" maps to the provider for
     * "Name".
     */
    private static String streamingProvider(StudioHome.Card card) {
        return StudioHome.serviceName(card.name.split(" · ", 2)[0]);
    }

    /**
     * The wide provider logo is preferred; otherwise the card's image, or its logo when the image
     * is empty.
     */
    private String streamingArtworkSource(StudioHome.Card card) {
        return plexWideArtwork.getOrDefault(streamingProvider(card),
                card.image.isEmpty() ? card.logo : card.image);
    }

    /**
     * With no source URL, the provider name keys the bitmap cache instead.
     */
    private static String streamingArtworkKey(StudioHome.Card card, String source) {
        return source.isEmpty() ? streamingProvider(card) : source;
    }

    /**
     * The tile's artwork tag holds the current request. A new fetch for the same key waits until
     * retryAt; while a fetch is in flight that is MAX_VALUE. A cached preferred bitmap is shown at
     * once. A result applies only if the tile still holds this request and the card's source is
     * unchanged.
     */
    private void loadStreamingArtwork(TvUi.CatalogTile tile, StudioHome.Card card) {
        var source = streamingArtworkSource(card);
        var key = streamingArtworkKey(card, source);
        // Any other tag type means no streaming request was made for this tile yet.
        var retryState = tile.artwork.getTag() instanceof StreamingArtworkRequest
                ? (StreamingArtworkRequest) tile.artwork.getTag() : null;
        if (retryState != null && key.equals(retryState.key)
                && SystemClock.elapsedRealtime() < retryState.retryAt) return;
        var request = new StreamingArtworkRequest(key);
        var provider = providerArtwork.get(key);
        // Only preferred frames are cached, so a cache hit needs no retry.
        if (provider != null) {
            tile.updateArtwork(provider);
            tile.artwork.setTag(request);
            return;
        }
        tile.artwork.setTag(request);
        var epoch = artworkEpoch;
        var account = owner;
        artworkIo.execute(() -> {
            ProviderFrame artwork = null;
            try {if (StudioHome.current(account)) artwork = fetchProviderArtwork(card, source);} catch (Exception ignored) {}
            var loaded = artwork;
            activity.runOnUiThread(() -> {
                if (epoch != artworkEpoch || activity.isDestroyed()
                        || !StudioHome.current(account)) return;
                // Preferred frames are cached even if the tile has since moved on, so other tiles
                // with the same key reuse them.
                if (loaded != null && loaded.preferred)
                    providerArtwork.put(key, loaded.bitmap);
                if (tile.artwork.getTag() != request || !source.equals(streamingArtworkSource(card)))
                    return;
                if (loaded != null) {tile.updateArtwork(loaded.bitmap);tile.artwork.setTag(request);if (heroCard == card) showHero(card, card.background);}
                // A fallback or missing bitmap schedules a retry after ARTWORK_RETRY; a preferred
                // one leaves retryAt at MAX_VALUE, so this tile does not fetch again for this key.
                if (loaded == null || !loaded.preferred)
                    request.retryAt = SystemClock.elapsedRealtime() + ARTWORK_RETRY;
            });
        });
    }

    /**
     * Tries the source, then the card image, the card logo and the streaming logo, skipping URLs
     * already tried. The frame counts as preferred when the source itself loaded, or when there
     * was no source, since nothing better exists.
     */
    private ProviderFrame fetchProviderArtwork(StudioHome.Card card, String source) throws Exception {
        Bitmap bitmap = source.isEmpty() ? null : Images.fetch(source);
        if (bitmap != null) return new ProviderFrame(bitmap, true);
        if (!card.image.isEmpty() && !card.image.equals(source))
            bitmap = Images.fetch(card.image);
        if (bitmap == null && !card.logo.isEmpty() && !card.logo.equals(source) && !card.logo.equals(card.image))
            bitmap = Images.fetch(card.logo);
        if (bitmap == null) {var provider = StudioHome.streamingLogo(card);if (!provider.isEmpty())bitmap = Images.fetch(provider);}
        // A fallback bitmap after a failed source is not preferred, so it is shown but retried.
        return bitmap == null ? null : new ProviderFrame(bitmap, source.isEmpty());
    }

    /**
     * Keeps the currently active menu section for the new page.
     */
    private void enterPage(String title, String browse, String path) {
        enterPage(title, browse, path, activeDestination());
    }

    /**
     * Saves hero, pick, caption, active row and the focused hero button into the current page
     * before pushing it. The new path is the parent's position key plus "/" plus path, for example
     * home/media/x from the media scope. Generation is bumped and the rows cleared.
     */
    private void enterPage(String title, String browse, String path, String destination) {
        page.activeRow = activeRow;
        page.heroFocus = heroInfo.hasFocus() ? heroInfo : heroAction.hasFocus() ? heroAction : null;
        page.hero = heroCard;
        page.pick = heroPick;
        page.heroCatalog = heroCatalog;
        // Leaving the root zeroes checkedAt, so returning with back() refreshes cloud rows.
        if (history.isEmpty()) checkedAt = 0;
        history.push(page);
        // positionKey includes the media scope, so the same folder opened from home and from media
        // keeps separate remembered positions.
        page = new Page(title, browse, page.positionKey() + "/" + path);
        page.menuSection = destination;
        setMenuExpanded(false);
        generation++;
        requestFocus();
        rows.removeAllViews(); activeRow = null;
        showNextCatalog();
        heroPick = null;
        heroCatalog = title;
    }

    /**
     * Order of cases: results card opener for cards without a pick, then picks, then free-catalog
     * IMDb titles, then saved titles, folders and trailers. Any other card is resolved to a TMDB
     * id before its detail screen opens.
     */
    private void open(StudioHome.Card card, Recs.Pick pick) {
        if (resultCardOpener != null && pick == null) {
            resultCardOpener.accept(card);
            return;
        }
        // A continuing pick resumes playback with a hero snapshot when it is the hero card; any
        // other pick opens its detail screen.
        if (pick != null) {
            if (pick.continuing != null) {
                var snapshot = card == heroCard && pick == heroPick
                        ? snapshotHero() : null;
                StreamsActivity.resume(activity, pick.continuing,
                        pick.title, snapshot);
            }
            else DetailActivity.open(activity, pick.kind, pick.id);
            return;
        }
        if (usingPublicCatalogs() && card.title()
                && card.id.matches("tt[0-9]{5,12}")) {
            FreeDetailActivity.open(activity, card);
            return;
        }
        var account = owner;
        // Cards from an account no longer current are ignored.
        if (!catalogOwnerCurrent(account)) return;
        if (card.savedTitle != null) {
            if (resultOpener != null) resultOpener.open(card.savedTitle);
            else DetailActivity.open(activity, card.savedTitle.kind,
                    card.savedTitle.id);
            return;
        }
        if (!StudioHome.current(account)) return;
        // A folder without an entry loads plex rows for its id and uses that id as the page's
        // browse value; a catalog entry keeps the current browse value and loads one catalog row.
        if (card.folder()) {
            enterPage(card.name, card.entry == null ? card.id : page.browse, card.key());
            showHero(card, card.image);
            status.setText(Ui.tr("Carregando…", "Loading…"));
            rows.addView(status);
            var request = generation;
            var selectedProfile = profile;
            io.execute(() -> {
                try {
                    var rows = new ArrayList<StudioHome.Row>();
                    if (card.entry != null) rows.add(StudioHome.catalog(account, selectedProfile, card));
                    else rows.addAll(StudioHome.plex(account, card.id));
                    main(request, account, () -> renderPage(rows));
                } catch (Exception ignored) {
                    main(request, account, () -> status.setText(Ui.tr(
                            "Catálogo indisponível.", "Catalog unavailable.")));
                }
            });
        } else if (card.type.equals("trailer")) {
            // An empty stream counts as failure and shows the unavailable toast.
            var request = generation;
            var browse = page.browse;
            io.execute(() -> {
                try {
                    var stream = StudioHome.trailer(account, card, browse);
                    if (stream.isEmpty()) throw new IllegalStateException();
                    main(request, account, () -> SelnofenPlayerActivity.openTrailer(activity,
                            new TrailerResolver.Result(stream, "", ""), card.id, card.name));
                } catch (Exception ignored) { main(request, account, this::unavailable); }
            });
        } else {
            // A card id starting with tt is used directly; otherwise plexDetail supplies imdbId.
            // The id must match tt plus 5 to 12 digits, and tmdbMatch must give a positive id, or
            // the unavailable toast shows.
            var request = generation;
            io.execute(() -> {try {var imdb = card.id;if (!imdb.startsWith("tt")) {var detail = StudioHome.plexDetail(account, card);imdb = detail == null ? "" : detail.optString("imdbId");}
                var kind = card.type.equals("series") ? "tv" : "movie";if (!imdb.matches("tt[0-9]{5,12}")) throw new IllegalStateException();
                var match = StudioHome.tmdbMatch(imdb, kind);var id = match == null ? 0 : match.optInt("id");if (id <= 0) throw new IllegalStateException();
                main(request, account, () -> {
                    var details = heroDetails.get(heroCacheKey(card));
                    DetailActivity.open(activity, kind, id,
                            details == null ? "" : details.rating);
                });} catch (Exception ignored) {main(request, account, this::unavailable);}});}
    }

    /**
     * Merges the page's discover fields into the current map with the new page's entries added
     * first. Rows with cards are rendered, keyed by catalogId or by name when it is empty, and
     * finishPage chooses focus.
     */
    private void renderPage(List<StudioHome.Row> source) {
        var artwork = StudioHome.discoverArtwork(source);
        if (!artwork.isEmpty()) {
            var merged = new LinkedHashMap<>(artwork);
            discoverArtwork.forEach((key, fields) ->
                    StudioHome.mergeDiscover(merged, key, fields));
            updateDiscoverArtwork(merged);
        }
        rows.removeAllViews();
        for (var row : source)
            if (!row.cards.isEmpty()) {
            // Rows without a catalog id are keyed by name, so two such rows with equal names share
            // a key.
            var id = row.catalogId.isEmpty() ? row.name : row.catalogId;
            rows.addView(renderRow(id, row, new LinkedHashMap<>(), null));
        }
        finishPage(Ui.tr("Nenhum título disponível.", "No titles available."));
    }

    /**
     * An empty page shows the given message. Otherwise rows are snapshot and focus is restored to
     * the remembered row or the first browsable one.
     */
    private void finishPage(String empty) {
        if (rows.getChildCount() == 0) {status.setText(empty);rows.addView(status);}rememberRows();var target = restorePagePosition();
        if (target != null) activateAfterRefresh(target);showNextCatalog();}
    /**
     * Root pages read the slot for their scope; other pages read positions by path. Each browsable
     * row gets its saved card position, the remembered active row wins, and otherwise the first
     * browsable row is chosen.
     */
    private CatalogRow restorePagePosition() {var memory = history.isEmpty() ? page.media ? page.mediaPosition : page.homePosition : positions.get(page.path);
        CatalogRow target = null;for (var child : page.rows) {if (!(child instanceof CatalogRow) || !canBrowse((CatalogRow) child)) continue;var row = (CatalogRow) child;if (target == null) target = row;if (memory != null) {row.restore(memory.cards.get(row.key));if (row.key.equals(memory.active)) target = row;}}
        return target;}private void unavailable() {Toast.makeText(activity,Ui.tr("Título indisponível.","Title unavailable."),Toast.LENGTH_SHORT).show();}
    /**
     * Every background result goes through here: it runs on the UI thread only if the activity is
     * alive, generation still equals the captured request and the captured account is still
     * current.
     */
    private void main(int request, AccountState account, Runnable action) {activity.runOnUiThread(() -> {if (activity.isFinishing() || activity.isDestroyed()) return;if (generation != request || !catalogOwnerCurrent(account)) return;action.run();});}

    /**
     * Fetches hero details once per heroCacheKey. Saved-title cards qualify only when they are
     * also titles; other cards need a saved title, a detail value or an IMDb-style id.
     * Public-catalog titles read free metadata, and everything else asks StudioHome.hero.
     */
    private void loadHero(StudioHome.Card card) {
        var key = heroCacheKey(card);
        if ((card.savedTitle == null || card.title()) && (card.savedTitle != null
                || !card.detail.isEmpty() || card.id.matches("tt[0-9]{5,12}"))
                && heroDetails.get(key) == null) {
            var request = generation; var account = owner;
            artworkIo.execute(() -> {
                // The generation check before the network call skips work for a page already left.
                if (generation != request || !catalogOwnerCurrent(account)) return;
                try {
                    var details = usingPublicCatalogs() && card.title()
                            ? new StudioHome.Hero(FreeCatalog.metadata(
                            card.type, card.id)) : StudioHome.hero(account, card);
                    if (details != null) main(request, account, () -> {
                        heroDetails.put(key, details);
                        if (heroCard == card) showHero(card, card.background);
                    });
                } catch (Exception ignored) {}
            });
        }
    }

    /**
     * The detail value is part of the key, so the same card with different detail is cached
     * separately.
     */
    private static String heroCacheKey(StudioHome.Card card) {
        return card.key() + "|" + card.detail;
    }

    /**
     * Returns a snapshot only when the hero's saved title has the same id and kind as the given
     * title.
     */
    StreamsActivity.Hero snapshotHero(Tmdb.Title title) {
        var source = heroCard == null ? null : heroCard.savedTitle;
        if (source == null || source.id != title.id
                || !source.kind.equals(title.kind)) return null;
        return snapshotHero();
    }

    /**
     * Captures the hero text, images and tags as shown. For a valid continuing pick, the episode
     * label is appended to the source line unless it is already there.
     */
    StreamsActivity.Hero snapshotHero() {
        if (heroCard == null) return null;
        var source = heroSource.getText().toString();
        var next = heroPick == null ? null : heroPick.continuing;
        if (next != null && UpNextPolicy.valid(next.type, next.id, next.videoId)) {
            var episode = UpNextPolicy.episode(next.videoId);
            if (!episode.isEmpty() && !source.contains(episode))
                source = source.isEmpty() ? episode : source + " · " + episode;
        }
        return new StreamsActivity.Hero(title.getText().toString(), source,
                heroImage, heroLogoImage, metadata.getText().toString(),
                rating.getText().toString(), synopsis.getText().toString());
    }

    /**
     * Backdrop priority: resolved discover background, the details' discover background, the
     * card's discover background, discover landscape card artwork, the card background, the
     * details' background, the caller's fallback, and finally the image of saved non-title cards.
     */
    private String heroBackdrop(StudioHome.Card card, StudioHome.Hero details,
                                String fallback) {
        if (card == null) return "";
        var value = StudioHome.art(resolvedDiscover.get(StudioHome.discoverKey(card)),
                "background");
        if (value.isEmpty() && details != null)
            value = StudioHome.art(details.discover, "background");
        if (value.isEmpty()) value = StudioHome.art(discoverArtwork.get(card.key()), "background");
        if (value.isEmpty()) value = discoverCardArtwork(discoverArtwork, card, true);
        if (value.isEmpty()) value = card.background;
        if (value.isEmpty() && details != null) value = details.background;
        if (value.isEmpty() && fallback != null) value = fallback;
        if (value.isEmpty() && card.savedTitle != null && !card.title())
            value = card.image;
        return value;
    }

    /**
     * Single refresh point for the hero. Every call recomputes buttons, progress, labels, caption,
     * logo, tags, rating, version badge, synopsis and backdrop from heroCard, heroPick, the caches
     * and the pinned state.
     */
    private void showHero(StudioHome.Card card, String fallback) {
        heroCard = card;
        // Info shows for pinned options or a continuing pick with an id. Progress shows for a
        // started, unfinished continuation: 30 of 60 minutes gives 500 of 1000. The action label
        // priority is results label, Continue, Watch, Open, Details. Outside results and My list
        // the caption joins page title and catalog name when they differ. The logo comes from
        // resolved fields; non-folders fall back to discover, details and card logos.
        heroAction.setVisibility(card == null ? GONE : VISIBLE);var next = heroPick == null ? null : heroPick.continuing;heroInfo.setVisibility(pinnedOptions != null || next != null && heroPick.id > 0 ? VISIBLE : GONE);heroInfoGlyph.setText(pinnedOptions == null ? "ⓘ" : "⋯");heroInfo.setContentDescription(pinnedOptions == null ? Ui.tr("Detalhes","Details") : Ui.tr("Opções","Options"));boolean continuing = next != null && !next.next && next.durationMs > 0 && next.positionMs > 0;progressLine.setVisibility(continuing ? VISIBLE : GONE);if (continuing) {heroProgress.setProgress((int) Math.min(1000, next.positionMs * 1000 / next.durationMs));progressLabel.setText(next.detail());}if (card != null) {((TvUi.Icon) heroAction.getChildAt(0)).symbol(resultPrimaryIcon != null ? resultPrimaryIcon : card == pinnedHero && card.type.equals("person")
                ? "person" : "play");heroActionLabel.setText(resultPrimaryLabel != null ? resultPrimaryLabel : next != null ? Ui.tr("Continuar","Continue") : card.type.equals("trailer") ? Ui.tr("Assistir","Watch") : card.folder() ? Ui.tr("Abrir","Open") : Ui.tr("Detalhes","Details"));}var preview = card == null ? null : heroDetails.get(heroCacheKey(card));if (preview == null && card != null && card.metadata != null) preview = new StudioHome.Hero(card.metadata);var metadata = card == null ? null : discoverArtwork.get(card.key());var resolvedMetadata = card == null ? null : resolvedDiscover.get(StudioHome.discoverKey(card));var episodeId = next == null ? "" : UpNextPolicy.episode(next.videoId);var source = resultOpener == null && !isMyList() && !page.title.isEmpty() && !page.title.equals(heroCatalog) ? page.title + "  ·  " + heroCatalog : heroCatalog;heroSource.setText(!continuing && !episodeId.isEmpty() ? source + " · " + episodeId : source);title.setText(card != null ? card.name : page.media ? Ui.tr("Mídia", "Media") : page.title.isEmpty() ? Ui.tr("Início", "Home") : page.title);heroLogo.setContentDescription(title.getText());var logo = StudioHome.art(resolvedMetadata, "logo");if (logo.isEmpty() && card != null && !card.folder()) logo = StudioHome.art(metadata, "logo");if (logo.isEmpty() && preview != null && card != null && !card.folder()) logo = preview.logo;if (logo.isEmpty() && card != null && !card.folder()) logo = card.logo;if (!logo.equals(heroLogoImage)) {heroLogoImage = logo;Images.load(heroLogo, logo.isEmpty() ? null : logo);}this.metadata.setText(preview == null ? "" : TextUtils.join(" · ", preview.tags));this.metadata.setVisibility(this.metadata.length() == 0 ? GONE : VISIBLE);rating.setText(preview == null ? "" : preview.rating);boolean hasRating = rating.length() > 0;imdbBadge.setVisibility(hasRating ? VISIBLE : GONE);rating.setVisibility(hasRating ? VISIBLE : GONE);var versionMargin = (LinearLayout.LayoutParams) versionBadge.getLayoutParams();var targetMargin = hasRating ? s(16) : 0;if (versionMargin.leftMargin != targetMargin) {
            versionMargin.leftMargin = targetMargin;
            versionBadge.setLayoutParams(versionMargin);
        }updateRatingLine();
        // The synopsis prefers the details description and falls back to the card summary.
        refreshVersionBadge(card, preview);this.synopsis.setText(card == null ? "" : preview == null || preview.description.isEmpty() ? card.summary : preview.description);this.synopsis.setVisibility(this.synopsis.length() == 0 ? GONE : VISIBLE);var backdropImage = heroBackdrop(card, preview, fallback);
        // Streaming folder cards use a provider bitmap, from the cache or taken from the visible
        // tile.
        var streamingCard = card != null && card.type.equals("folder")
                && heroCatalog.equals("Streaming");
        Bitmap streamingBackdrop = null;
        if (streamingCard) {
            streamingBackdrop = providerArtwork.get(
                    streamingArtworkKey(card, streamingArtworkSource(card)));
            // Falls back to the bitmap already drawn in the active row's tile, if that tile still
            // belongs to this card.
            if (streamingBackdrop == null && activeRow != null) {
                var streamingTile = (TvUi.CatalogTile) activeRow.findViewWithTag(card.key());
                if (streamingTile != null && streamingTiles.get(streamingTile) == card
                        && streamingTile.artwork.getDrawable() instanceof BitmapDrawable)
                    streamingBackdrop = ((BitmapDrawable) streamingTile.artwork.getDrawable()).getBitmap();
            }
        }
        // Identity is the card key plus the continuing video id; a repeat call for the same
        // identity counts as a refresh of the same hero.
        var heroArtworkId = card == null ? "" : card.key() + (next == null ? "" : "|" + next.videoId);
        boolean forceBackdrop = !heroArtworkId.isEmpty() && heroArtworkId.equals(heroArtworkIdentity);
        heroArtworkIdentity = heroArtworkId;
        // For the same hero with nothing new, the existing backdrop stays instead of being
        // cleared. A different hero always gets its backdrop updated, even to empty.
        if (!backdropImage.isEmpty() || streamingBackdrop != null || !forceBackdrop
                || backdrop.getDrawable() == null) {
            // For the same hero, the image reloads only if the URL or provider bitmap changed.
            if (!forceBackdrop || !backdropImage.equals(heroImage) || heroProviderArtwork != streamingBackdrop) {
                heroImage = backdropImage;
                heroProviderArtwork = streamingBackdrop;
                if (streamingBackdrop == null) Images.load(backdrop, backdropImage.isEmpty() ? null : backdropImage, forceBackdrop);
                else {backdrop.setTag(null);backdrop.setImageBitmap(streamingBackdrop);}
            }
        }
    }

    /**
     * A fixed results label wins, and a null card gives heroVersion empty ids. Episodes use the
     * series part of the metadata videoId, the text before the first colon. Other cards use the
     * continuing item's ids, or the card id replaced by the details' imdbId when UpNextPolicy
     * rejects it as a movie id.
     */
    private void refreshVersionBadge(StudioHome.Card card, StudioHome.Hero details) {
        if (resultVersionBadge != null) { setVersionBadge(resultVersionBadge); return; }
        if (card == null) { heroVersion.show(owner, "", ""); return; }
        if (card.type.equals("episode")) {
            var videoId = card.metadata == null ? "" : card.metadata.optString("videoId");
            heroVersion.show(owner, "series",
                    ReleaseQuality.videoId("series", videoId.split(":", 2)[0], videoId));
            return;
        }
        var selected = heroPick == null ? null : heroPick.continuing;
        var id = selected != null ? selected.id : card.id;
        if (selected == null && !UpNextPolicy.valid("movie", id, id)
                && details != null && details.discover != null)
            id = details.discover.optString("imdbId");
        heroVersion.show(owner, card.type, ReleaseQuality.videoId(
                card.type, id, selected == null ? "" : selected.videoId));
    }

    /**
     * An empty label hides the badge; the rating line is then rechecked.
     */
    private void setVersionBadge(String label) {
        versionBadge.setText(label);
        versionBadge.setVisibility(label.isEmpty() ? GONE : VISIBLE);
        updateRatingLine();
    }

    /**
     * The whole line hides when neither a rating nor a version label is present.
     */
    private void updateRatingLine() {
        ratingLine.setVisibility(rating.length() > 0 || versionBadge.length() > 0
                ? VISIBLE : GONE);
    }

    /**
     * Each fade copies the backdrop's size and gravity but gets its own params object.
     */
    private void addFade(GradientDrawable.Orientation orientation, FrameLayout.LayoutParams params, int... colors) { var view = new View(activity); view.setBackground(new GradientDrawable(orientation, colors)); addView(view, new FrameLayout.LayoutParams(params.width, params.height, params.gravity)); }
    /**
     * Every text view is limited to maxLines and ends with an ellipsis when cut.
     */
    private TextView text(int size, Typeface font, int color, int maxLines) { var text = TvUi.text(activity, scale, size, font, color); text.setMaxLines(maxLines); text.setEllipsize(TextUtils.TruncateAt.END); return text; }
    /**
     * Converts layout units to pixels, rounded. At scale 1.5 a 378-unit card is 567 px.
     */
    private int s(int value) { return Math.round(scale * value); }
    /**
     * Walks up the parent chain, so views nested anywhere inside group count as inside.
     */
    private static boolean inside(View view, View group) { while (view != null) { if (view == group) return true; view = view.getParent() instanceof View ? (View) view.getParent() : null; } return false; }

    /**
     * State for one screen: title, browse key and path, plus hero, pick, focus and row views saved
     * when another page is pushed on top.
     */
    private static final class Page {
        final String title, browse, path;
        StudioHome.Card hero;
        Recs.Pick pick;
        String heroCatalog;
        View heroFocus;
        CatalogRow activeRow;
        final List<View> rows = new ArrayList<>();
        boolean media;
        PagePosition homePosition, mediaPosition;
        String menuSection = "home";
        /**
         * Bumped by each refreshMyList call, so only the newest list load is applied.
         */
        int listRequest;

        Page(String title, String browse, String path) {
            this.title = title; this.browse = browse; this.path = path;
        }

        /**
         * The media scope gets its own suffix so child paths differ from home.
         */
        String positionKey() { return media ? path + "/media" : path; }
    }

    /**
     * key is the selected tile's tag, the card key; index is its slot, used when the key no longer
     * exists; scrollX is the strip scroll.
     */
    private static final class CardPosition {
        final Object key; final int index, scrollX;
        CardPosition(Object key, int index, int scrollX) {
            this.key = key; this.index = index; this.scrollX = scrollX;
        }
    }

    /**
     * Active row key plus each row's card position, keyed by row key.
     */
    private static final class PagePosition {
        final Map<String, CardPosition> cards = new LinkedHashMap<>();
        String active;
    }

    /**
     * One per streaming tile fetch; the tile's artwork tag points to the newest one.
     */
    private static final class StreamingArtworkRequest {
        final String key;
        /**
         * MAX_VALUE means in flight or done, which blocks refetching; a failure or fallback sets a
         * real time.
         */
        long retryAt = Long.MAX_VALUE;
        StreamingArtworkRequest(String key) { this.key = key; }
    }

    /**
     * The bitmap passes through TvUi.wideProviderArtwork once here; preferred decides whether it
     * may be cached.
     */
    private static final class ProviderFrame {
        final Bitmap bitmap; final boolean preferred;
        ProviderFrame(Bitmap bitmap, boolean preferred) {
            this.bitmap = TvUi.wideProviderArtwork(bitmap);
            this.preferred = preferred;
        }
    }

    /**
     * A vertical block of heading, divider and scroll strip. It starts hidden; only the active row
     * is visible. selected is the last focused tile, and artworkFrom to artworkTo is the range
     * whose tiles currently hold artwork.
     */
    private final class CatalogRow extends LinearLayout {
        final String key, name;
        final StudioHome.Row model;
        final Map<String, Recs.Pick> picks;
        final TvUi.HScroll scroll;
        final List<StudioHome.Card> titles;
        final TvUi.Row cards;
        View selected; int artworkFrom, artworkTo;

        CatalogRow(String key, StudioHome.Row model, Map<String, Recs.Pick> picks) {
            super(activity);
            this.key = key; this.model = model; this.picks = picks;
            this.name = model.name; this.titles = model.cards;
            setOrientation(VERTICAL); setVisibility(GONE);
            cards = new TvUi.Row(activity);
            scroll = new TvUi.HScroll(activity, s(8));
        }

        /**
         * With nothing selected the position is index 0 with no key.
         */
        CardPosition position() {
            var index = selected == null ? 0 : cards.indexOfChild((View) selected.getParent());
            return new CardPosition(selected == null ? null : selected.getTag(),
                    Math.max(0, index), scroll.savedPosition());
        }

        /**
         * Finds the tile by key first; if it is gone, the saved index is clamped to the last card,
         * so index 12 in a row of 5 picks the fifth card.
         */
        void restore(CardPosition value) {
            if (value == null || cards.getChildCount() == 0) return;
            selected = value.key == null ? null : findViewWithTag(value.key);
            if (selected == null) selected = ((ViewGroup) cards.getChildAt(
                    Math.min(value.index, cards.getChildCount() - 1))).getChildAt(0);
            scroll.restorePosition(value.scrollX, selected);
        }

        /**
         * 0 when nothing is selected or the tile has been detached.
         */
        int focusedIndex() {
            return selected == null ? 0
                    : Math.max(0, cards.indexOfChild((View) selected.getParent()));
        }

        TvUi.CatalogTile tile(int index) {
            return (TvUi.CatalogTile) ((ViewGroup) cards.getChildAt(index)).getChildAt(0);
        }

        /**
         * Returns the [first, end) card range to keep loaded. When laid out, it predicts the
         * scroll offset that brings the focused card into view, finds the cards overlapping it and
         * adds one card on each side.
         */
        int[] artworkWindow() {
            var focused = focusedIndex();
            // Falls back to 1778 units before the scroll has a width.
            var viewport = scroll.getWidth() > 0 ? scroll.getWidth() : s(1778);
            var focusedCard = cards.getChildAt(focused);
            // An empty row, or a focus index past the cards, yields an empty window.
            if (focusedCard == null) return new int[] {0, 0};
            if (cards.getChildAt(titles.size() - 1).getRight() <= 0
                    || scroll.getWidth() <= 0 || scroll.isLayoutRequested()
                    || cards.isLayoutRequested()) {
                // Not laid out yet: estimate the visible range from the card widths.
                var first = focused;
                var end = focused + 1;
                var space = s(GAP);
                var remaining = viewport;
                // Counts whole card widths plus GAP until a viewport's worth is used up on each
                // side. With scale 1, landscape cards take 396 each, so a 1778 viewport reaches
                // 5 cards back from the focus.
                while (first > 0 && remaining > 0) {
                    first--;
                    remaining -= s(cardWidth(titles.get(first))) + space;
                }
                remaining = viewport;
                while (end < titles.size() && remaining > 0) {
                    remaining -= s(cardWidth(titles.get(end))) + space;
                    end++;
                }
                return new int[] {first, end};
            }
            // Predicts where the scroll will land. With viewport 1778, margin 8 and a focused card
            // ending at 2000 while scrolled to 0, the offset becomes 2000 − 1778 + 8 = 230.
            var scrollX = scroll.savedPosition();
            var gap = s(8);
            if (focusedCard.getRight() > scrollX + viewport - gap)
                scrollX = focusedCard.getRight() - viewport + gap;
            else if (focusedCard.getLeft() < scrollX + gap)
                scrollX = focusedCard.getLeft() - gap;
            // Clamped so the offset never goes past either end of the strip.
            scrollX = Math.max(0, Math.min(scrollX, cards.getWidth() - viewport));
            var first = focused;
            while (first > 0 && cards.getChildAt(first - 1).getRight() > scrollX) first--;
            var end = focused + 1;
            while (end < titles.size() && cards.getChildAt(end).getLeft() < scrollX + viewport) end++;
            // One extra card on each side is loaded so the next step already has artwork.
            return new int[] {Math.max(0, first - 1), Math.min(titles.size(), end + 1)};
        }

        /**
         * Cancels pending image loads but keeps images already shown, so returning to the row is
         * instant.
         */
        void parkArtwork() {
            for (var index = artworkFrom; index < artworkTo; index++)
                tile(index).cancelPendingArtwork();
        }

        /**
         * Clears every loaded tile and empties the range; called when a parked row is displaced.
         */
        void releaseArtwork() {
            for (var index = artworkFrom; index < artworkTo; index++)
                tile(index).clearArtwork();
            artworkFrom = artworkTo = 0;
        }

        /**
         * Clears tiles that left the window, records the new range, then loads from the focused
         * card rightward and then leftward, so the nearest cards start first.
         */
        void loadVisibleCards() {
            var focused = focusedIndex();
            var range = artworkWindow();
            var first = range[0];
            var end = range[1];
            for (var index = artworkFrom; index < artworkTo; index++)
                if (index < first || index >= end) tile(index).clearArtwork();
            artworkFrom = first;
            artworkTo = end;
            for (var index = focused; index < end; index++) loadArtwork(index);
            for (var index = focused - 1; index >= first; index--) loadArtwork(index);
        }

        /**
         * Streaming tiles use provider bitmaps; all other tiles use catalog and discover URLs.
         */
        private void loadArtwork(int index) {
            var card = titles.get(index);
            var tile = tile(index);
            if (streamingTiles.containsKey(tile)) loadStreamingArtwork(tile, card);
            else applyCatalogArtwork(tile, card, false);
        }

        /**
         * Focuses the remembered tile or, failing that, the first card; returns false for an empty
         * row or when the view refuses focus.
         */
        boolean focusCard() {
            var view = selected == null ? firstCard() : selected;
            return view != null && view.requestFocus();
        }

        View firstCard() {
            return cards.getChildCount() == 0 ? null
                    : ((ViewGroup) cards.getChildAt(0)).getChildAt(0);
        }
    }
}
