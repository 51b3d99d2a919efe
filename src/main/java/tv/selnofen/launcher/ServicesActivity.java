/*
 * Lists the streaming services for the region and lets the user map each one to an installed app,
 * turn it off, or leave it on automatic, plus a global switch to show every service. onCreate
 * builds a scrolling column and collects the launchable apps other than this one, sorted by label,
 * and onResume calls build, which redraws the whole list. build(null) shows a loading line,
 * fetches Providers.region on a thread and then calls build again with the loaded list. A
 * generation counter, bumped by each build and by onPause, makes stale fetch results discard
 * themselves. Choices are written to Prefs and the list is rebuilt, keeping focus on the row with
 * the same tag.
 */
package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Lets the user choose which app opens each streaming service. */
public class ServicesActivity extends Activity {
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Candidates for the pick dialog as {package, label} pairs, filled once in onCreate.
	 */
	private final List<String[]> apps = new ArrayList<>();
	private LinearLayout list;
	private float scale;
	/**
	 * Incremented by every build and every onPause; a fetch applies its result only if the counter
	 * still equals the value it captured.
	 */
	private int generation;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		Ui.init(this);
		scale = TvUi.k(this);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(0xff0b0d12);
		ScrollView scroller = new ScrollView(this);
		scroller.setFocusable(false);
		scroller.setVerticalScrollBarEnabled(false);
		list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setPadding(
				Math.round(260 * scale),
				Math.round(70 * scale),
				Math.round(260 * scale),
				Math.round(80 * scale));
		scroller.addView(list);
		root.addView(scroller, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(root);
		for (String[] app : HomeApps.launchable(this)) {
			// This launcher itself is left out of the choices.
			if (!app[0].equals(getPackageName())) apps.add(app);
		}
		// Case-insensitive label order using Locale.ROOT, so the sort does not depend on the
		// device language.
		Collections.sort(
				apps,
				(first, second) -> first[1].toLowerCase(Locale.ROOT)
						.compareTo(second[1].toLowerCase(Locale.ROOT)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Passing null refetches the provider list on every resume.
		build(null);
	}

	@Override
	protected void onPause() {
		// Invalidates any fetch still running so it cannot rebuild a paused screen.
		generation++;
		super.onPause();
	}

	private void build(List<Providers.Provider> providers) {
		// This build's number, captured for the fetch callbacks below.
		final int current = ++generation;
		// Rows are tagged with a provider id, "all" or "retry"; the focused row's tag is kept so
		// focus can be restored after removeAllViews.
		View focused = getCurrentFocus();
		Object focusedTag = focused == null ? null : focused.getTag();
		list.removeAllViews();
		TextView title = TvUi.text(
				this,
				scale,
				56,
				Ui.displaySemibold,
				0xfff5f6f8);
		title.setText(Ui.tr("Serviços", "Services"));
		list.addView(title);
		TextView intro = TvUi.text(
				this,
				scale,
				26,
				Ui.regular,
				0x99f5f6f8);
		intro.setText(Ui.tr(
				"Escolha qual app abre cada serviço. O Explorar pode filtrar por serviços. As sugestões do Início e os streams do Stremio são independentes.",
				"Pick the app that opens each service. Explore can filter by these services. Home recommendations and Stremio streams work independently."));
		intro.setPadding(0, Math.round(12 * scale), 0, Math.round(26 * scale));
		list.addView(intro);
		boolean showAll = Prefs.showAllProviders();
		list.addView(row(
				"all",
				null,
				Ui.tr("Mostrar todos os serviços", "Show every service"),
				Ui.tr(
						showAll ? "Ligado" : "Desligado",
						showAll ? "On" : "Off"),
				view -> {
					// Flips the stored flag and redraws with the same list; when that list is
					// null, the redraw also starts a new fetch.
					Prefs.setShowAllProviders(!Prefs.showAllProviders());
					build(providers);
				}));
		// Without a Tmdb key no fetch is attempted and only a connection hint is shown.
		if (!Tmdb.hasKey()) {
			TextView hint = TvUi.text(this, scale, 28, Ui.regular, 0x99f5f6f8);
			hint.setText(Ui.tr(
					"Gerencie sua conexão em lumora.example e atualize Stremio & Lumora.",
					"Manage your connection at lumora.example, then refresh Stremio & Lumora."));
			hint.setPadding(0, Math.round(28 * scale), 0, 0);
			list.addView(hint);
		} else if (providers == null) {
			TextView status = TvUi.text(this, scale, 26, Ui.regular, 0x99f5f6f8);
			status.setText(Ui.tr("Carregando os serviços…", "Loading the services…"));
			status.setPadding(0, Math.round(30 * scale), 0, 0);
			list.addView(status);
			new Thread(
					() -> {
						try {
							List<Providers.Provider> loaded = Providers.region();
							main.post(() -> {
								// The result is stale if a later build or a pause has happened, or
								// if the activity is closing.
								if (current != generation
										|| isFinishing()
										|| isDestroyed()) return;
								// The second pass, with a non-null list, renders the provider
								// rows.
								build(loaded);
							});
						} catch (Exception error) {
							main.post(() -> {
								if (current != generation
										|| isFinishing()
										|| isDestroyed()) return;
								// The status line made by this build is reused for the error and
								// followed by a retry row.
								status.setText(Ui.tr(
										"Não foi possível carregar. Verifique a conexão e tente de novo.",
										"Could not load services. Check your connection and retry."));
								list.addView(row(
										"retry",
										null,
										Ui.string(this, R.string.tmdb_retry),
										"",
										view -> build(null)));
							});
						}
					}).start();
		} else {
			// An empty region list shows a message and a retry row in place of provider rows.
			if (providers.isEmpty()) {
				TextView empty = TvUi.text(this, scale, 28, Ui.regular, 0x99f5f6f8);
				empty.setText(Ui.string(this, R.string.tmdb_services_empty));
				list.addView(empty);
				list.addView(row(
						"retry",
						null,
						Ui.string(this, R.string.tmdb_retry),
						"",
						view -> build(null)));
			}
			for (Providers.Provider provider : providers) {
				list.addView(row(
						provider.id,
						provider.logo,
						provider.name,
						value(provider),
						view -> pick(provider, providers)));
			}
		}
		// Focus returns to the row with the remembered tag, or else to child 2, the "all" row
		// after the title and intro.
		focused = focusedTag == null ? null : list.findViewWithTag(focusedTag);
		(focused == null ? list.getChildAt(2) : focused).requestFocus();
	}

	/**
	 * Describes a provider's current choice: "off" shows Off, and if Providers.app finds no app it
	 * says so. Otherwise it shows that app's label, prefixed with Automatic when the stored choice
	 * is empty.
	 */
	private String value(Providers.Provider provider) {
		String choice = Prefs.provider(String.valueOf(provider.id));
		if ("off".equals(choice)) return Ui.tr("Desligado", "Off");
		String app = Providers.app(this, provider.id, provider.name);
		if (app == null) return Ui.tr("Sem app na TV", "No app on the TV");
		return (choice.isEmpty() ? Ui.tr("Automático · ", "Automatic · ") : "")
				+ Providers.label(this, app);
	}

	private void pick(Providers.Provider provider, List<Providers.Provider> providers) {
		List<String> values = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		// Values and labels are parallel lists: index 0 is automatic (empty value), 1 is off, and
		// then comes each installed app's package.
		String official = Providers.officialApp(this, provider.name);
		values.add("");
		labels.add(Ui.tr("Automático", "Automatic") + " · "
				+ (official == null
						? Ui.tr("sem app oficial", "no official app")
						: Providers.label(this, official)));
		values.add("off");
		labels.add(Ui.tr("Desligado", "Off"));
		for (String[] app : apps) {
			values.add(app[0]);
			labels.add(app[1]);
		}
		String selected = Prefs.provider(String.valueOf(provider.id));
		new AlertDialog.Builder(this, R.style.Selnofen_MenuDialog)
				.setTitle(provider.name)
				.setSingleChoiceItems(
						labels.toArray(new String[0]),
						Math.max(0, values.indexOf(selected)),
						(dialog, index) -> {
							// Saves the chosen package or special value and then redraws without
							// refetching.
							Prefs.setProvider(
									String.valueOf(provider.id),
									values.get(index));
							dialog.dismiss();
							build(providers);
						})
				.show();
	}

	/**
	 * Builds one focusable row with an optional logo, a name that takes the remaining width and a
	 * detail on the right. The tag lets build find the row again to restore focus. A null logo
	 * leaves out the icon, while an empty one keeps the icon slot but loads no image.
	 */
	private View row(
			Object tag,
			String logo,
			String title,
			String value,
			View.OnClickListener action) {
		LinearLayout row = new LinearLayout(this);
		row.setTag(tag);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(
				Math.round(26 * scale),
				Math.round(14 * scale),
				Math.round(30 * scale),
				Math.round(14 * scale));
		if (logo != null) {
			ImageView icon = new ImageView(this);
			icon.setClipToOutline(true);
			icon.setBackground(TvUi.round(Color.TRANSPARENT, 10 * scale));
			Images.load(
					icon,
					logo.isEmpty() ? null : "https://image.tmdb.org/t/p/w92" + logo);
			int size = Math.round(52 * scale);
			LinearLayout.LayoutParams params =
					new LinearLayout.LayoutParams(size, size);
			params.rightMargin = Math.round(22 * scale);
			row.addView(icon, params);
		}
		TextView name = TvUi.text(this, scale, 30, Ui.medium, 0xfff5f6f8);
		name.setText(title);
		row.addView(name, new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1));
		TextView detail = TvUi.text(this, scale, 26, Ui.regular, 0x99f5f6f8);
		detail.setText(value);
		row.addView(detail);
		row.setFocusable(true);
		row.setOnClickListener(action);
		// A focused row switches to a light rounded background with dark text; this is the row's
		// only focus highlight.
		row.setOnFocusChangeListener((view, focus) -> {
			view.setBackground(focus
					? TvUi.round(0xfff5f6f8, 18 * scale)
					: null);
			name.setTextColor(focus ? 0xff14161a : 0xfff5f6f8);
			detail.setTextColor(focus ? 0x9914161a : 0x99f5f6f8);
		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = Math.round(6 * scale);
		row.setLayoutParams(params);
		return row;
	}
}
