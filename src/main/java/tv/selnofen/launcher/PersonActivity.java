/*
 * Shows one person's profile and credits in a results view. open() starts the activity with the
 * person id as an extra. onCreate builds the view and starts a background thread that fetches the
 * person together with combined credits, retrying an empty biography in English. It then hands the
 * data to show() on the main thread, which pins a hero card with a detail dialog and fills three
 * credit rows. The shared visited-key set in show() keeps a title from appearing in more than one
 * row. Lifecycle and key events are forwarded to the view, and onDestroy interrupts the loader.
 */
package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonActivity extends Activity {
    private static final String ID = "id";
    private final Handler main = new Handler(Looper.getMainLooper());
    private KodiHomeView results; private Thread loader;
    /**
     * Adds FLAG_ACTIVITY_NEW_TASK only when the caller is not an Activity, because Android refuses
     * to start an activity from such a context without a new task.
     */
    static void open(Context c, int id) {
        Intent i = new Intent(c, PersonActivity.class).putExtra(ID,id);
        if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }
    @Override protected void onCreate(Bundle b) {
        // A missing extra yields id 0, so the request becomes "/person/0" and normally lands in
        // the error message path.
        super.onCreate(b); Ui.init(this); int id = getIntent().getIntExtra(ID,0);
        results = new KodiHomeView(this, t -> DetailActivity.open(this,t.kind,t.id), this::finish, null, null);
        float s = TvUi.k(this);
        results.setResultTileDecoration((t,c) -> t.overlayCaption(s, 23));
        setContentView(results);
        results.startResults(Ui.tr("Pessoa","Person"), false);
        // The network calls run off the main thread, and every view update is posted back through
        // the main handler.
        loader = new Thread(() -> {
            try {
                String p="/person/"+id; JSONObject person=Tmdb.get(p+"?append_to_response=combined_credits");
                String bio=text(person,"biography");
                // Fall back to the English biography when the localized one is empty
                if(bio.isEmpty()) { try { bio=text(Tmdb.get(p+"?language=en-US"),"biography"); } catch(Exception ignored) {} }
                // This copy exists because bio is reassigned above and so cannot be captured by
                // the lambda.
                String result = bio;
                // The activity may be finishing or destroyed by the time the fetch returns, so the
                // post checks both before touching the view.
                main.post(() -> { if(!isFinishing() && !isDestroyed()) show(id,person,result); });
            } catch(Exception e) { main.post(() -> { if(!isFinishing() && !isDestroyed()) results.resultMessage(Ui.tr("Não deu para abrir esta pessoa.","Couldn't open this person.")); }); }
        }, "selnofen-person");
        loader.start();
    }
    private void show(int id, JSONObject person, String biography) {
        String name=text(person,"name"), profile=text(person,"profile_path"); Tmdb.Title info=new Tmdb.Title("person",id,name,profile,"","",0.0);
        info.overview=!biography.isEmpty()?biography:Ui.tr("Sem biografia no TMDB.","No biography on TMDB.");
        StudioHome.Card hero=new StudioHome.Card(info, KodiHomeView.titleArtwork(profile,"https://image.tmdb.org/t/p/w780"),""); StudioHome.Hero fields=new StudioHome.Hero(hero.metadata);
        String role=text(person,"known_for_department"); if(!role.isEmpty()) fields.tags.add(department(role));
        String birth=text(person,"birthday"); if(!birth.isEmpty()) fields.tags.add(Ui.tr("Nascimento: ","Born: ")+date(birth));
        String place=text(person,"place_of_birth"); if(!place.isEmpty()) fields.tags.add(place);
        String death=text(person,"deathday"); if(!death.isEmpty()) fields.tags.add(Ui.tr("Morte: ","Died: ")+date(death));
        // The section label becomes "Biography" only when a real biography exists, and
        // "Information" when the placeholder text is shown.
        String section=Ui.tr(biography.isEmpty()?"Informações":"Biografia", biography.isEmpty()?"Information":"Biography");
        // Example: tags "Acting" and "Born: 02/01/1970" produce those two lines, then a blank
        // line, then the overview.
        String detail=fields.tags.isEmpty()?info.overview:TextUtils.join("\n",fields.tags)+"\n\n"+info.overview;
        results.pinResultHero(hero,fields,Ui.tr("Pessoa","Person"),section,
                () -> new AlertDialog.Builder(this,R.style.Selnofen_MenuDialog).setTitle(name).setMessage(detail).setPositiveButton("OK",null).show(),null);
        // Cast is collected before crew with the same set, so a title credited in both appears
        // only under cast.
        JSONObject combined=person.optJSONObject("combined_credits"); Set<String> seen=new HashSet<>();
        List<Tmdb.Title> movies=new ArrayList<>(), series=new ArrayList<>();
        // collect returns only "movie" and "tv" kinds, so every non-movie title here is a series.
        for(Tmdb.Title title:collect(combined==null?null:combined.optJSONArray("cast"),seen)) (title.kind.equals("movie")?movies:series).add(title);
        List<Tmdb.Title> crew=collect(combined==null?null:combined.optJSONArray("crew"),seen);
        results.resultCatalog(0,Ui.tr("Filmes","Movies"),movies,null,null); results.resultCatalog(1,Ui.tr("Séries","Shows"),series,null,null); results.resultCatalog(2,Ui.tr("Por trás das câmeras","Behind the camera"),crew,null,null);
        if(movies.isEmpty() && series.isEmpty() && crew.isEmpty()) results.resultMessage(Ui.tr("Nenhum crédito disponível.","No credits available."));
    }
    // Builds deduplicated titles (by kind and id) sorted by descending popularity
    private static List<Tmdb.Title> collect(JSONArray roles, Set<String> seen) {
        List<JSONObject> entries=new ArrayList<>();
        for(int i=0; roles!=null && i<roles.length(); i++) { JSONObject role=roles.optJSONObject(i); if(role!=null) entries.add(role); }
        // Sorting by descending popularity happens before deduplication, so the row is in
        // popularity order and the most popular entry of a repeated title is the one kept.
        entries.sort((a,b) -> Double.compare(b.optDouble("popularity",0.0), a.optDouble("popularity",0.0)));
        List<Tmdb.Title> result=new ArrayList<>();
        for(JSONObject role:entries) {
            String kind=text(role,"media_type"); boolean movie=kind.equals("movie"); if(!movie && !kind.equals("tv")) continue;
            int id=role.optInt("id"); String title=text(role,movie?"title":"name");
            // Skips entries with a non-positive id or an empty title, and repeats of a key such as
            // "movie:603".
            if(id<=0 || title.isEmpty() || !seen.add(kind+":"+id)) continue;
            String date=text(role,movie?"release_date":"first_air_date");
            // The year is the first four characters, e.g. "1999-03-31" gives "1999"; shorter dates
            // give "".
            Tmdb.Title item=new Tmdb.Title(kind,id,title,text(role,"poster_path"),text(role,"backdrop_path"),date.length()>=4?date.substring(0,4):"",role.optDouble("vote_average",0.0));
            item.overview=text(role,"overview"); result.add(item);
        }
        return result;
    }
    /**
     * Turns both a missing key and a JSON null into "", so callers only need an isEmpty() check.
     */
    private static String text(JSONObject o,String name) { return o.isNull(name)?"":o.optString(name).trim(); }
    /**
     * Unlisted departments are returned unchanged.
     */
    private static String department(String v) { switch(v) { case "Acting": return Ui.tr("Atuação","Acting"); case "Directing": return Ui.tr("Direção","Directing"); case "Writing": return Ui.tr("Roteiro","Writing"); case "Production": return Ui.tr("Produção","Production"); default: return v; } }
    /**
     * Reorders "1970-01-02" to "02/01/1970"; any value without exactly three dash-separated parts
     * is returned unchanged.
     */
    private static String date(String value) { String[] p=value.split("-"); return p.length==3?p[2]+"/"+p[1]+"/"+p[0]:value; }
    @Override protected void onResume() { super.onResume(); if(results!=null) results.resume(); }
    @Override protected void onPause() { if(results!=null) results.pause(); super.onPause(); }
    /**
     * Interrupting the loader does not cancel callbacks it already posted; those rely on the
     * isDestroyed() check.
     */
    @Override protected void onDestroy() { if(loader!=null) loader.interrupt(); if(results!=null) results.destroy(); super.onDestroy(); }
    /**
     * The view gets the first chance to consume Back, and the activity closes only when the view
     * declines.
     */
    @Override public void onBackPressed() { if(results!=null && results.back()) return; super.onBackPressed(); }
    /**
     * When focus returns and nothing inside the view, or only the view itself, holds it, focus is
     * moved onto the results.
     */
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if(focus && results!=null && (results.findFocus()==null || results.findFocus()==results)) results.focusResults(); }
}
