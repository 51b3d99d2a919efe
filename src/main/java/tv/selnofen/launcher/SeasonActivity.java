/*
 * Shows the episodes of one TV season as result tiles and lets the user open streams, toggle a
 * seen mark stored on this TV, or rate each episode. open packs the series id, season number,
 * series name and an IMDb id into the intent, and onCreate reads them back, builds a KodiHomeView
 * and starts a thread that fetches the season from Tmdb and turns it into cards through episodes.
 * Every tile passes through decorateEpisode, which adds a check badge kept in seenBadges plus
 * long-press and Menu-key handlers. updateSeenBadge re-reads the stored seen flag whenever it may
 * have changed, including on each resume.
 */
package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Every episode of one season, with the details of the opened series. */
public class SeasonActivity extends Activity {
	/**
	 * Intent extra keys; open writes them and onCreate reads them, so both sides must use the same
	 * names.
	 */
	private static final String SERIES = "series";
	private static final String SEASON = "season";
	private static final String NAME = "name";
	private static final String IMDB = "imdb";

	/**
	 * Background results are posted through this handler because views may only be touched on the
	 * UI thread.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	private KodiHomeView results;
	/**
	 * Season fetch thread, kept so onDestroy can interrupt it.
	 */
	private Thread loader;
	private float scale;
	private int series;
	private int season;
	private String seriesName;
	private String imdb;
	private String heading;
	/**
	 * Badges keyed by title.id, filled as tiles are decorated and looked up by updateSeenBadge and
	 * onResume; a repeated id replaces the earlier badge.
	 */
	private final Map<Integer, TextView> seenBadges = new HashMap<>();

	static void open(Context context, int series, int season, String seriesName) {
		// Delegates with an empty IMDb id.
		open(context, series, season, seriesName, "");
	}

	static void open(
			Context context,
			int series,
			int season,
			String seriesName,
			String imdb) {
		context.startActivity(new Intent(context, SeasonActivity.class)
				.putExtra(SERIES, series)
				.putExtra(SEASON, season)
				.putExtra(NAME, seriesName)
				.putExtra(IMDB, imdb));
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		Ui.init(this);
		scale = TvUi.k(this);
		// Missing extras fall back to series 0 and season 1; season 0 gets the specials label
		// below.
		series = getIntent().getIntExtra(SERIES, 0);
		season = getIntent().getIntExtra(SEASON, 1);
		seriesName = getIntent().getStringExtra(NAME);
		// Normalized to empty so the heading below can test isEmpty without a null check.
		if (seriesName == null) seriesName = "";
		imdb = getIntent().getStringExtra(IMDB);
		String seasonLabel = season == 0
				? Ui.tr("Especiais", "Specials")
				: Ui.tr("Temporada ", "Season ") + season;
		// With the English strings, a series named "Dark" and season 2 give "Dark · Season 2";
		// with no name only the season label is used.
		heading = seriesName.isEmpty() ? seasonLabel : seriesName + " · " + seasonLabel;
		// openStreams is passed in as the tile action and finish as the close action.
		results = new KodiHomeView(
				this,
				this::openStreams,
				this::finish,
				null,
				null);
		results.setResultPrimaryLabel(Ui.tr("Escolher fontes", "Choose streams"));
		// Every result tile is handed to decorateEpisode for its seen badge and key handlers.
		results.setResultTileDecoration(this::decorateEpisode);
		setContentView(results);
		// The heading shows at once; the thread later fills in the cards or a message.
		results.startResults(heading, false);
		loader = new Thread(() -> {
			try {
				// The network call runs off the UI thread; any failure, including a JSONException
				// from episodes, lands in the catch below.
				JSONObject data = Tmdb.get("/tv/" + series + "/season/" + season);
				List<StudioHome.Card> episodes = episodes(data);
				main.post(() -> {
					// The activity may have closed while loading, so the UI update is skipped
					// then.
					if (isFinishing() || isDestroyed()) return;
					results.resultCards(0, heading, episodes, null, null);
					// An empty list is still delivered to resultCards before the message is shown.
					if (episodes.isEmpty()) {
						results.resultMessage(
								Ui.tr(
										"Nenhum episódio disponível.",
										"No episodes available."));
					}
				});
			} catch (Exception e) {
				main.post(() -> {
					if (isFinishing() || isDestroyed()) return;
					results.resultMessage(
							Ui.tr(
									"Não deu para abrir a temporada.",
									"Couldn't open the season."));
				});
			}
		}, "lumora-season");
		loader.start();
	}

	/**
	 * Converts the season JSON into one card per episode, in array order. Entries that are not
	 * objects or lack a positive episode_number are skipped, and a missing episodes array gives an
	 * empty list.
	 */
	private List<StudioHome.Card> episodes(JSONObject data) throws JSONException {
		List<StudioHome.Card> cards = new ArrayList<>();
		JSONArray result = data.optJSONArray("episodes");
		String seasonOverview = data.optString("overview", "");
		for (int i = 0; result != null && i < result.length(); i++) {
			JSONObject episode = result.optJSONObject(i);
			int number = episode == null ? 0 : episode.optInt("episode_number");
			if (number <= 0) continue;
			String name = episode.optString("name");
			String still = episode.optString("still_path", "");
			// Only values starting with "/" are kept; anything else, including a literal "null",
			// becomes empty before it reaches titleArtwork.
			if ("null".equals(still) || !still.startsWith("/")) {
				still = "";
			}
			String air = episode.optString("air_date");
			// An ISO date is reordered to day/month/year, so "2019-06-21" becomes "21/06/2019";
			// any other shape gives no date.
			String subtitle = air.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
					? air.substring(8) + "/" + air.substring(5, 7) + "/" + air.substring(0, 4)
					: "";
			double rating = episode.optDouble("vote_average", 0);
			// A rating of 7.84 appends "TMDB ★ 7.8" (formatted with Ui.locale()), giving for
			// example "21/06/2019 · TMDB ★ 7.8"; a zero or missing rating adds nothing.
			if (rating > 0) {
				String tmdbRating = String.format(Ui.locale(), "TMDB ★ %.1f", rating);
				subtitle = subtitle.isEmpty() ? tmdbRating : subtitle + " · " + tmdbRating;
			}
			int runtime = episode.optInt("runtime");
			String overview = episode.optString("overview", "");
			// An episode without its own summary borrows the season's, prefixed with a
			// season-overview label.
			if (overview.isEmpty() && !seasonOverview.isEmpty()) {
				overview = Ui.tr("Resumo da temporada", "Season overview") + " · " + seasonOverview;
			}
			// The name is numbered, e.g. "3. Pilot", and the still fills both image fields.
			Tmdb.Title title = new Tmdb.Title(
					"episode",
					number,
					number + ". " + name,
					still,
					still,
					subtitle,
					rating);
			title.overview = overview;
			// The date and rating subtitle is stored under "year" for the tile details.
			JSONObject extra = new JSONObject()
					.put("year", subtitle)
					.put("description", overview);
			if (runtime > 0) {
				extra.put("runtime", runtime + " min");
			}
			// Built as imdb:season:episode, so "tt0001", season 2, episode 5 gives "tt0001:2:5";
			// it is attached only when UpNextPolicy.valid accepts it for a series.
			String videoId = imdb + ":" + season + ":" + number;
			if (UpNextPolicy.valid("series", imdb, videoId)) {
				extra.put("videoId", videoId);
			}
			// Two artwork renditions come from the same still: w780 and original.
			cards.add(new StudioHome.Card(
					title,
					KodiHomeView.titleArtwork(still, "https://image.tmdb.org/t/p/w780"),
					KodiHomeView.titleArtwork(still, "https://image.tmdb.org/t/p/original"),
					extra));
		}
		return cards;
	}

	/**
	 * Prefers the hero KodiHomeView already shows for this tile; otherwise builds a fallback hero
	 * from the title's name, backdrop, year and overview, with heading as its second field.
	 */
	private void openStreams(Tmdb.Title title) {
		StreamsActivity.Hero hero = results.snapshotHero(title);
		if (hero == null) {
			hero = new StreamsActivity.Hero(
					title.name,
					heading,
					KodiHomeView.titleArtwork(title.backdrop, "https://image.tmdb.org/t/p/original"),
					"",
					title.year,
					"",
					title.overview);
		}
		// The "tv" request carries series, season and title.id; its label joins the heading and
		// the episode name.
		StreamsActivity.open(
				this,
				"tv",
				series,
				season,
				title.id,
				heading + " · " + title.name,
				hero);
	}

	/**
	 * Only FrameLayout tiles get the overlay badge, but every tile gets the long-press menu and
	 * the Menu-key rating.
	 */
	private void decorateEpisode(View view, Tmdb.Title title) {
		if (view instanceof FrameLayout) {
			TextView mark = TvUi.text(
					this,
					scale,
					24,
					Ui.semibold,
					0xfff5f6f8);
			mark.setText("✓");
			// The tag keeps the episode name so updateSeenBadge can rebuild the tile's content
			// description.
			mark.setTag(title.name);
			mark.setContentDescription(Ui.tr("Assistido", "Seen"));
			mark.setGravity(Gravity.CENTER);
			mark.setBackground(TvUi.round(0xd9101216, 22 * scale));
			mark.setElevation(4 * scale);
			// Sizes grow with scale: at 1.0 the badge is 44 px square, inset 10 px from the
			// top-right corner.
			int size = Math.round(44 * scale);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					size,
					size,
					Gravity.TOP | Gravity.END);
			params.topMargin = Math.round(10 * scale);
			params.rightMargin = Math.round(10 * scale);
			((FrameLayout) view).addView(mark, params);
			// Registering and then syncing at once means a tile for an episode already seen starts
			// with its badge visible.
			seenBadges.put(title.id, mark);
			updateSeenBadge(title.id);
		}
		view.setOnLongClickListener(target -> {
			// Read at press time so the menu offers the opposite of the state currently stored.
			boolean seen = Tmdb.episodeSeen(this, series, season, title.id);
			String[] items = new String[] {
					Ui.tr("Escolher fontes", "Choose streams"),
					seen
							? Ui.tr(
									"Marcar como não assistido nesta TV",
									"Mark as unseen on this TV")
							: Ui.tr(
									"Marcar como assistido nesta TV",
									"Mark as seen on this TV"),
					Ui.tr("Avaliar episódio", "Rate episode")
			};
			TvUi.popover(
					this,
					target,
					MediaMenu.anchor(target),
					title.name,
					items,
					which -> {
						// Indexes follow the items array: 0 opens streams, 1 toggles seen,
						// anything else rates.
						if (which == 0) {
							openStreams(title);
						} else if (which == 1) {
							Tmdb.setEpisodeSeen(
									this,
									series,
									season,
									title.id,
									!seen);
							// The stored flag changes first, and then the badge is refreshed from
							// it.
							updateSeenBadge(title.id);
						} else {
							rate(title);
						}
					},
					false,
					true);
			// Consuming the long press keeps a click from firing after it.
			return true;
		});
		view.setOnKeyListener((target, code, event) -> {
			// Only the Menu key is handled; both its down and up events are consumed, and rating
			// runs once on a release that was not cancelled.
			if (code != KeyEvent.KEYCODE_MENU) return false;
			if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
				rate(title);
			}
			return true;
		});
	}

	/**
	 * Shows or hides one badge from the stored seen flag and mirrors that state into the tile's
	 * content description, e.g. "3. Pilot · Seen". Ids with no badge, such as non-FrameLayout
	 * tiles, are ignored.
	 */
	private void updateSeenBadge(int id) {
		TextView mark = seenBadges.get(id);
		if (mark == null) return;
		boolean seen = Tmdb.episodeSeen(this, series, season, id);
		mark.setVisibility(seen ? View.VISIBLE : View.GONE);
		if (mark.getParent() instanceof View) {
			String title = (String) mark.getTag();
			((View) mark.getParent()).setContentDescription(
					seen
							? title + " · " + Ui.tr("Assistido", "Seen")
							: title);
		}
	}

	private void rate(Tmdb.Title title) {
		// Rating needs a signed-in account; without one only a toast is shown.
		if (!Tmdb.signedIn(this)) {
			Toast.makeText(
					this,
					Ui.tr(
							"As notas da conta não estão disponíveis.",
							"Account ratings are unavailable."),
					Toast.LENGTH_LONG).show();
			return;
		}
		// Labels run from "★ 10" down to "★ 1", so list position which maps to score 10 - which;
		// the third item, for example, rates 8.
		String[] values = new String[10];
		for (int index = 0; index < values.length; index++) {
			values[index] = "★ " + (10 - index);
		}
		new AlertDialog.Builder(this, R.style.Selnofen_MenuDialog)
				.setTitle(title.name)
				.setItems(values, (dialog, which) -> new Thread(() -> {
					try {
						Tmdb.rateEpisode(
								this,
								series,
								season,
								title.id,
								10 - which);
						Tmdb.setEpisodeSeen(
								this,
								series,
								season,
								title.id,
								true);
						// The badge refresh goes back to the UI thread and is skipped if the
						// activity is gone.
						main.post(() -> {
							if (!isFinishing() && !isDestroyed()) {
								updateSeenBadge(title.id);
							}
						});
					} catch (Exception error) {
						main.post(() -> {
							if (!isFinishing() && !isDestroyed()) {
								Toast.makeText(
										this,
										Ui.tr(
												"Não deu para salvar a nota.",
												"Couldn't save the rating."),
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}, "lumora-episode-rating").start())
				.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (results != null) {
			results.resume();
			// Seen flags may have changed while another screen was in front, so every badge is
			// re-read.
			for (Integer id : seenBadges.keySet()) {
				updateSeenBadge(id);
			}
		}
	}

	@Override
	protected void onPause() {
		if (results != null) results.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A result that still arrives after the interrupt is dropped by the isFinishing and
		// isDestroyed checks in its posted runnable.
		if (loader != null) loader.interrupt();
		if (results != null) results.destroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The results view gets the first chance at Back; the activity closes only when the view
		// does not consume it.
		if (results == null || !results.back()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		super.onWindowFocusChanged(focused);
		// When focus returns with nothing focused, or only the container itself, focus moves into
		// the results so the D-pad has a target.
		if (focused && results != null
				&& (results.findFocus() == null
				|| results.findFocus() == results)) {
			results.focusResults();
		}
	}
}
