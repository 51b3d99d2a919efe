package tv.selnofen.launcher;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The apps drawer's entries: installed apps, the shelf, TV inputs and fixed shortcuts, and how to
 * open them.
 */
final class HomeApps {
    private HomeApps() {}

    /**
     * One drawer entry. kind: 0 app, 4 TV input, 5 live TV, 9 system settings. action is what
     * RemoteKeys.intent opens: the package, "input:<id>", "live" or "settings".
     */
    static final class Item {
        final String pkg;
        final String label;
        final Bitmap tile;
        final Bitmap logo;
        final String symbol;
        final int kind;
        final String action;

        Item(String pkg, String label, Bitmap tile, Bitmap logo, String symbol, int kind, String action) {
            this.pkg = pkg;
            this.label = label;
            this.tile = tile;
            this.logo = logo;
            this.symbol = symbol;
            this.kind = kind;
            this.action = action;
        }
    }

    /**
     * The shelf apps in Prefs.shelf() order. Remote custom logos are downloaded only when
     * allowRemote is set (see CustomTiles.logo).
     */
    static List<Item> shelf(Activity activity, boolean allowRemote) {
        List<Item> items = new ArrayList<>();
        for (String pkg : shelfPackages(activity))
            items.add(app(activity, pkg, Providers.label(activity, pkg), allowRemote));
        return items;
    }

    /**
     * Shelf packages that can be launched and are not hidden. A shelf that was never customised
     * is empty.
     */
    static List<String> shelfPackages(Activity activity) {
        List<String> shelf = Prefs.shelf();
        List<String> out = new ArrayList<>();
        if (shelf == null) return out;
        Set<String> hidden = Prefs.hidden();
        PackageManager pm = activity.getPackageManager();
        for (String pkg : shelf)
            if (!hidden.contains(pkg) && launchIntent(pm, pkg) != null) out.add(pkg);
        return out;
    }

    /** Every launchable app that is not hidden, by label; the launcher itself is left out. */
    static List<Item> others(Activity activity) {
        Set<String> hidden = Prefs.hidden();
        List<Item> items = new ArrayList<>();
        for (String[] app : launchable(activity))
            if (!hidden.contains(app[0]) && !app[0].equals(activity.getPackageName()))
                items.add(app(activity, app[0], app[1], false));
        items.sort((first, second) -> first.label.compareToIgnoreCase(second.label));
        return items;
    }

    /** Every launchable app as {package, label}; the Leanback launcher entry comes first. */
    static List<String[]> launchable(Context context) {
        PackageManager pm = context.getPackageManager();
        Map<String, String> apps = new LinkedHashMap<>();
        for (String category : new String[] {Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER})
            for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(category), 0))
                apps.putIfAbsent(info.activityInfo.packageName, info.loadLabel(pm).toString());
        List<String[]> out = new ArrayList<>();
        for (Map.Entry<String, String> app : apps.entrySet()) out.add(new String[] {app.getKey(), app.getValue()});
        return out;
    }

    /** The TV's inputs (HDMI and others), opened as passthrough channels. */
    static List<Item> allInputs(Activity activity) {
        List<Item> items = new ArrayList<>();
        TvInputManager inputs = (TvInputManager) activity.getSystemService(Context.TV_INPUT_SERVICE);
        // Devices without the TV input framework have no manager.
        if (inputs == null) return items;
        for (TvInputInfo input : inputs.getTvInputList())
            items.add(new Item(null, String.valueOf(input.loadLabel(activity)), null, null, "tv", 4,
                    "input:" + input.getId()));
        return items;
    }

    /** The fixed shortcuts: live TV and the system settings. */
    static List<Item> drawerShortcuts() {
        return new ArrayList<>(Arrays.asList(
                new Item(null, Ui.tr("TV ao vivo", "Live TV"), null, null, "live_tv", 5, "live"),
                new Item(null, Ui.tr("Configurações", "Settings"), null, null, "settings", 9, "settings")));
    }

    /** Starts the item, scaling up from the given part of the view. False when nothing opens. */
    static boolean open(Activity activity, Item item, View view, int x, int y, int width, int height) {
        Intent intent = RemoteKeys.intent(activity, item.action);
        if (intent == null) return false;
        try {
            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    ActivityOptions.makeScaleUpAnimation(view, x, y, width, height).toBundle());
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    static Intent launchIntent(PackageManager packageManager, String packageName) {
        return RemoteKeys.launchIntent(packageManager, packageName);
    }

    /** The TV's channel surface, or null when no app shows channels. */
    static Intent liveTv(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(TvContract.Channels.CONTENT_URI, TvContract.Channels.CONTENT_TYPE);
        return intent.resolveActivity(context.getPackageManager()) == null ? null : intent;
    }

    private static Item app(Context context, String pkg, String label, boolean allowRemote) {
        Bitmap logo = CustomTiles.logo(context, pkg, allowRemote);
        // A custom logo becomes a wide tile in the custom colour; otherwise the app's banner or
        // icon is shown.
        if (logo != null) return new Item(pkg, label, tile(logo, CustomTiles.color(pkg)), null, null, 0, pkg);
        return new Item(pkg, label, null, own(context.getPackageManager(), pkg), "apps", 0, pkg);
    }

    /** The logo fitted, with a 10% margin, into a 480x216 card of the colour. */
    private static Bitmap tile(Bitmap logo, int color) {
        Bitmap tile = Bitmap.createBitmap(480, 216, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tile);
        canvas.drawColor(color);
        float scale = Math.min(432f / logo.getWidth(), 172f / logo.getHeight());
        float width = logo.getWidth() * scale;
        float height = logo.getHeight() * scale;
        canvas.drawBitmap(logo, null, new RectF((480 - width) / 2, (216 - height) / 2,
                (480 + width) / 2, (216 + height) / 2), new Paint(Paint.FILTER_BITMAP_FLAG));
        return tile;
    }

    /** The app's TV banner, else its icon; null when the package has neither. */
    private static Bitmap own(PackageManager pm, String pkg) {
        try {
            Drawable drawable = pm.getApplicationBanner(pkg);
            if (drawable == null) drawable = pm.getApplicationIcon(pkg);
            // Drawables without an intrinsic size (colours) are drawn at 384 px.
            int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 384;
            int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 384;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(new Canvas(bitmap));
            return bitmap;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
