/*
 * Keeps one account's player settings and one video's segment markers in step with a remote
 * player-state service, with a private SharedPreferences store serving as both cache and outbox.
 * Local edits go into per-binding queues through preference or segments, and refresh hands a sync
 * pass to a single background thread. That pass fetches the server document, sends the queued
 * changes with a base revision, handles revision conflicts by refetching or three-way merging, and
 * acknowledges what the server accepted. Server documents are cached only when the policy accepts
 * their revision, and cached returns them with pending local edits laid over them. Results reach
 * the UI through a callback posted on the main handler.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance serves one owner and one video; cached, preference, segments and refresh do
 * nothing (cached returns null) once close has run or the signed-in account no longer owns the
 * owner's auth key and uid.
 */
final class PlayerCloudState {
 /**
  * The saved timeline_style integer is an index into this array, so the order of entries fixes the
  * meaning of stored values; snapshot clamps the index, e.g. 20 becomes 13 ("spectrum") and -1
  * becomes 0 ("classic").
  */
 static final String[] STYLES={"classic","gradientSweep","breathingGlow","wave","heartbeat","ripple","beads","equalizer","minimal","neonComet","liquid","comet","runner","spectrum"};
 private final Context context;private final AccountState owner;private final String type,video;private final Handler main;private final Consumer<JSONObject>callback;
 /**
  * The single-thread executor runs sync passes one after another, so two passes never overlap;
  * scope keys every stored entry to this owner's auth key.
  */
 private final SharedPreferences saved;private final ExecutorService io=Executors.newSingleThreadExecutor();private final String scope;
 /**
  * busy and again are only touched under this object's lock; closed and status are volatile
  * because the worker thread writes or reads them while the UI calls status() without locking.
  */
 private boolean busy,again;private volatile boolean closed;private volatile String status="Local settings";
 /**
  * The application context is kept so that this object does not hold on to the caller's context.
  */
 PlayerCloudState(Context context,AccountState owner,String type,String video,Handler main,Consumer<JSONObject>callback){this.context=context.getApplicationContext();this.owner=owner;this.type=type;this.video=video;this.main=main;this.callback=callback;saved=context.getSharedPreferences("player-cloud-outbox",Context.MODE_PRIVATE);scope=PlayerSegmentStore.key(owner,owner.authKey);}
 String status(){return status;}
 /**
  * Returns the cached server document for the current binding with queued local edits projected
  * over it, or null when there is no matching document or reading fails.
  */
 synchronized JSONObject cached(){if(!current())return null;try{return projectLocal(latestDocument(binding()),binding());}catch(Exception ignored){return null;}}
 /**
  * Starts from the cached preferences document and copies the listed media keys into it only when
  * the per-video state has the exact same binding and this video id; otherwise the preferences are
  * returned without media fields.
  */
 private synchronized JSONObject latestDocument(String binding)throws Exception{JSONObject prefs=read("prefs_"+scope);if(!PlayerCloudPolicy.sameBinding(prefs.optString("accountBinding"),binding))return null;JSONObject state=read("state_"+scope+"_"+PlayerSegmentStore.key(owner,video));if(binding.equals(state.optString("accountBinding"))&&video.equals(state.optString("videoId")))for(String key:new String[]{"videoId","type","durationMs","segments","segmentsRevision","publicSegments","publicAvailable","episodeNavigation"})if(state.has(key))prefs.put(key,state.get(key));return prefs;}
 /**
  * The document replaces the stored copy only if the policy accepts its binding and prefsRevision
  * over the stored ones, so an older response arriving late cannot overwrite newer data.
  */
 private synchronized void rememberPreferences(JSONObject document){String binding=document.optString("accountBinding");JSONObject current=read("prefs_"+scope);if(PlayerCloudPolicy.acceptsRevision(current.optString("accountBinding"),current.optLong("prefsRevision"),binding,document.optLong("prefsRevision")))saved.edit().putString("prefs_"+scope,document.toString()).commit();}
 /**
  * Documents for other videos are ignored; the revision check uses segmentsRevision, which is
  * separate from the preference revision.
  */
 private synchronized void rememberMedia(JSONObject document){if(!video.equals(document.optString("videoId")))return;String key="state_"+scope+"_"+PlayerSegmentStore.key(owner,video);JSONObject current=read(key);if(PlayerCloudPolicy.acceptsRevision(current.optString("accountBinding"),current.optLong("segmentsRevision"),document.optString("accountBinding"),document.optLong("segmentsRevision")))saved.edit().putString(key,document.toString()).commit();}
 /**
  * The binding and ownership are checked again when the posted task runs on the main thread,
  * because the account or binding may have changed after posting.
  */
 private void publish(String binding){main.post(()->{if(current()&&binding.equals(binding())){JSONObject cached=cached();if(cached!=null)callback.accept(cached);}});}private boolean current(){return!closed&&SelnofenAccount.ready()&&SelnofenAccount.current().owns(owner.authKey,owner.uid);}
 /**
  * An empty string means no server binding has been learned yet, and edits then land in unbound
  * queues.
  */
 private String binding(){return saved.getString("binding_"+scope,"");}
 /**
  * Preference queues are keyed by scope and binding, and marker queues additionally by video, so
  * each video keeps its own marker outbox. read falls back to an empty object when the entry is
  * missing or not valid JSON.
  */
 private String queueKey(String prefix,String binding){return prefix+scope+"_"+PlayerSegmentStore.key(owner,binding)+(prefix.equals("m_")?"_"+PlayerSegmentStore.key(owner,video):"");}private JSONObject read(String key){try{return new JSONObject(saved.getString(key,"{}"));}catch(Exception e){return new JSONObject();}}
 private static JSONObject copy(JSONObject source)throws Exception{return new JSONObject(source.toString());}

 /**
  * Records one changed setting in the binding's preference outbox together with its base value,
  * which is the cached server value or, when the cache is for another binding or lacks the key,
  * the value from the local snapshot. If the key is in neither, get throws and the method returns
  * false. The result reports whether commit succeeded.
  */
 static boolean enqueuePreference(Context context,AccountState state,String key,Object value){if(!SelnofenAccount.ready()||!state.signedIn()||!SelnofenAccount.current().owns(state.authKey,state.uid))return false;try{SharedPreferences s=context.getSharedPreferences("player-cloud-outbox",Context.MODE_PRIVATE);String scope=PlayerSegmentStore.key(state,state.authKey);String binding=s.getString("binding_"+scope,"");String key2="p_"+scope+"_"+PlayerSegmentStore.key(state,binding);JSONObject outbox=new JSONObject(s.getString(key2,"{}"));JSONObject preferences=outbox.optJSONObject("preferences"),base=outbox.optJSONObject("basePreferences");if(preferences==null)preferences=new JSONObject();if(base==null)base=new JSONObject();JSONObject cached=new JSONObject(s.getString("prefs_"+scope,"{}"));JSONObject current=cached.optJSONObject("preferences");base.put(key,(current==null||!binding.equals(cached.optString("accountBinding"))||!current.has(key)?snapshot(context):current).get(key));preferences.put(key,value);return s.edit().putString(key2,outbox.put("accountBinding",binding).put("preferences",preferences).put("basePreferences",base).toString()).commit();}catch(Exception e){return false;}}

 synchronized void preference(String key,Object value){if(!current())return;
  // With no binding yet the edit waits in the unbound queue, which sync later reports as an
  // unbound conflict instead of sending it.
  if(enqueuePreference(context,owner,key,value)){status=binding().isEmpty()?"Saved locally · account sync unavailable":"Sync pending";refresh();}
  else status="Settings saved locally; sync storage unavailable";}
 /**
  * Rewrites the marker outbox as a whole. "before" holds the server segments the edit was based
  * on; when an unsent edit already exists, the policy keeps the earlier base for kinds the new
  * list leaves unchanged. baseRevision is kept from the existing outbox, else taken from the
  * cached state of the same binding, else 0.
  */
 synchronized void segments(long duration,List<PlayerSessionPolicy.Segment> segments){if(!current())return;try{String binding=binding();String key=queueKey("m_",binding);JSONObject state=read("state_"+scope+"_"+PlayerSegmentStore.key(owner,video));JSONObject outbox=read(key);JSONArray base=binding.equals(state.optString("accountBinding"))?state.optJSONArray("segments"):null;if(base==null)base=new JSONArray();if(outbox.has("segments"))base=jsonSegments(PlayerCloudPolicy.retainBaseForUnchangedKinds(model(outbox.optJSONArray("before")),model(outbox.optJSONArray("segments")),segments,model(base)));JSONArray encoded=new JSONArray();for(PlayerSessionPolicy.Segment segment:segments)encoded.put(new JSONObject().put("kind",segment.kind).put("startMs",segment.start).put("endMs",segment.end));if(saved.edit().putString(key,new JSONObject().put("accountBinding",binding).put("baseRevision",outbox.has("baseRevision")?outbox.optLong("baseRevision"):binding.equals(state.optString("accountBinding"))?state.optLong("segmentsRevision"):0).put("videoId",video).put("type",type).put("durationMs",duration).put("segments",encoded).put("before",base).toString()).commit()){status=binding.isEmpty()?"Markers saved locally · account sync unavailable":"Marker sync pending";refresh();}}catch(Exception e){status="Markers saved locally · sync pending";}}

 /**
  * A call made while a pass is running only sets again; the finally block then starts one more
  * pass, so any number of calls during a pass collapse into a single follow-up.
  */
 synchronized void refresh(){if(!current())return;if(busy){again=true;return;}busy=true;io.execute(()->{try{sync();}catch(Exception e){status="Saved locally · website sync pending";}finally{synchronized(this){busy=false;if(again&&!closed){again=false;refresh();}}}});}
 /**
  * A pass that is already running keeps going, but its current() checks make it stop at the next
  * check.
  */
 void close(){closed=true;io.shutdown();}
 /**
  * The first fetch carries no video query, so it returns account preferences and the binding; that
  * binding is stored before anything else so later queue keys resolve to it. An empty binding
  * leaves everything unsent.
  */
 private void sync()throws Exception{if(!current())return;String before=status;status="Syncing with media.example";String q="?type="+type+"&videoId="+URLEncoder.encode(video,"UTF-8");JSONObject slice=SelnofenAccount.playerState("",null,owner);if(!current()){status=before;return;}String binding=slice.optString("accountBinding");if(binding.isEmpty()){status=before;return;}saved.edit().putString("binding_"+scope,binding).commit();rememberPreferences(slice);publish(binding);String pKey=queueKey("p_",binding);JSONObject pq=read(pKey);JSONObject pending=pq.optJSONObject("preferences");
  // At most two attempts: keys that the policy finds changed both locally and remotely since the
  // base are held back and flagged as conflicts. When the server has no preference revision yet
  // (prefsRevision 0), the full local snapshot is sent with the edits laid over it. A
  // revision_conflict refetches and retries, and any other failure propagates.
  if(pending!=null&&pending.length()>0&&binding.equals(pq.optString("accountBinding")))for(int attempt=0;attempt<2&&current()&&binding.equals(slice.optString("accountBinding"));attempt++){Set<String>conflicts=PlayerCloudPolicy.conflicts(objectMap(pq.optJSONObject("basePreferences")),objectMap(pending),objectMap(slice.optJSONObject("preferences")));JSONObject send=copy(pending);for(String conflict:conflicts)send.remove(conflict);if(!conflicts.isEmpty())status="Settings conflict · local edits kept";if(send.length()==0)break;JSONObject preferences=slice.optLong("prefsRevision")==0?snapshot(context):new JSONObject();Iterator<String> keys=send.keys();while(keys.hasNext()){String key=keys.next();preferences.put(key,send.get(key));}try{slice=SelnofenAccount.playerState("",new JSONObject().put("accountBinding",binding).put("baseRevision",slice.optLong("prefsRevision")).put("preferences",preferences),owner);if(!current()||!binding.equals(slice.optString("accountBinding"))){status=before;return;}rememberPreferences(slice);ackPreferences(pKey,send,pq.optJSONObject("basePreferences"));publish(binding);break;}catch(AccountHttp.Failure failure){if(!failure.code.equals("revision_conflict"))throw failure;slice=SelnofenAccount.playerState(q,null,owner);}}
  // The video-specific fetch supplies the current segments and segmentsRevision that the marker
  // merge needs.
  if(!current()||!binding.equals(slice.optString("accountBinding"))){status=before;return;}slice=SelnofenAccount.playerState(q,null,owner);if(!current()||!binding.equals(slice.optString("accountBinding"))){status=before;return;}rememberMedia(slice);rememberPreferences(slice);publish(binding);String mKey=queueKey("m_",binding);JSONObject mq=read(mKey);
  // If the outbox was built on the server's current revision, its segments are sent unchanged.
  // Otherwise, if the durations differ by more than 2000 ms (e.g. 3600000 versus 3603500) and the
  // server already has markers, no merge is tried; else a three-way merge runs, and a null result
  // is treated as a conflict.
  if(mq.has("segments")&&binding.equals(mq.optString("accountBinding"))){JSONArray merged;long baseline=slice.optLong("segmentsRevision");if(mq.optLong("baseRevision")==baseline)merged=mq.optJSONArray("segments");else if(Math.abs(mq.optLong("durationMs")-slice.optLong("durationMs"))>2000L&&slice.optLong("segmentsRevision")>0)merged=null;else merged=merge(mq.optJSONArray("before"),mq.optJSONArray("segments"),slice.optJSONArray("segments"));if(merged==null)status="Marker conflict · local edits kept";else try{JSONObject send=copy(mq);send.remove("before");JSONObject updated=SelnofenAccount.playerState("",send.put("segments",merged).put("baseRevision",baseline),owner);if(current()&&binding.equals(updated.optString("accountBinding"))){rememberMedia(updated);rememberPreferences(updated);ackSegments(mKey,mq,merged);slice=updated;}}catch(AccountHttp.Failure failure){if(!failure.code.equals("revision_conflict"))throw failure;status="Marker conflict · local edits kept";}}
  // Pending is reported while either bound queue still holds entries after acknowledgement.
  if(!current()||!binding.equals(slice.optString("accountBinding"))){status=before;return;}rememberMedia(slice);rememberPreferences(slice);if(!status.contains("conflict"))status=read(pKey).has("preferences")||read(mKey).has("segments")?"Sync pending":"Synced with media.example";
  // Unbound queues are never sent; their presence is reported as a conflict, with markers taking
  // precedence over settings, until a resolve call clears them.
  if(!status.contains("conflict")&&(read(queueKey("p_","")).has("preferences")||read(queueKey("m_","")).has("segments")))status=read(queueKey("m_","")).has("segments")?"Marker conflict · unbound local edits kept":"Settings conflict · unbound local edits kept";publish(binding);}
 /**
  * Pending preference values replace the server's values key by key, but only when the document
  * has a preferences object.
  */
 private JSONObject projectLocal(JSONObject document,String binding){if(document==null)return null;try{JSONObject result=copy(document);JSONObject pending=read(queueKey("p_",binding)).optJSONObject("preferences"),preferences=result.optJSONObject("preferences");if(pending!=null&&preferences!=null)for(Iterator<String>it=pending.keys();it.hasNext();){String key=it.next();preferences.put(key,pending.get(key));}
  // Local markers are projected only when the server has no segment revision yet or the durations
  // are within 2000 ms; the local duration then replaces the server's. privateMarkersProjected is
  // set for any document of this video.
  if(video.equals(result.optString("videoId"))){JSONObject media=read(queueKey("m_",binding));if(media.has("segments")&&binding.equals(media.optString("accountBinding"))){long server=result.optLong("durationMs"),local=media.optLong("durationMs");if(result.optLong("segmentsRevision")==0||Math.abs(local-server)<=2000)result.put("segments",jsonSegments(PlayerCloudPolicy.projectSegments(model(media.optJSONArray("before")),model(media.optJSONArray("segments")),model(result.optJSONArray("segments"))))).put("durationMs",local);}result.put("privateMarkersProjected",true);}
  // On any failure the unmodified document is returned rather than null.
  return result;}catch(Exception ignored){return document;}}
 /**
  * The outbox is read again because edits may have arrived during the request. A key whose pending
  * value equals what was sent is cleared; if it was edited again, its base advances to the sent
  * value only while the stored base still matches the one sent, e.g. base 1.0, sent 1.5, pending
  * 2.0 gives base 1.5. pending belongs to the outbox object, so the removals are written along
  * with it.
  */
 private synchronized void ackPreferences(String key,JSONObject sent,JSONObject expectedBase)throws Exception{JSONObject outbox=read(key),pending=outbox.optJSONObject("preferences"),base=outbox.optJSONObject("basePreferences");if(pending==null)return;if(base==null)base=new JSONObject();for(Iterator<String>it=sent.keys();it.hasNext();){String name=it.next();if(!pending.has(name))continue;if(PlayerCloudPolicy.equal(pending.get(name),sent.get(name)))pending.remove(name);else if(expectedBase!=null&&expectedBase.has(name)&&base.has(name)&&PlayerCloudPolicy.equal(base.get(name),expectedBase.get(name)))base.put(name,sent.get(name));}(pending.length()==0?saved.edit().remove(key):saved.edit().putString(key,outbox.put("basePreferences",base).toString())).commit();}
 /**
  * An unchanged outbox is removed outright. A newer edit for the same binding and about the same
  * duration keeps its segments, and only its base is moved toward what the server acknowledged.
  */
 private synchronized void ackSegments(String key,JSONObject sent,JSONArray acknowledged)throws Exception{JSONObject outbox=read(key);if(!outbox.has("segments"))return;if(outbox.toString().equals(sent.toString())){saved.edit().remove(key).commit();return;}if(!PlayerCloudPolicy.sameBinding(sent.optString("accountBinding"),outbox.optString("accountBinding"))||Math.abs(sent.optLong("durationMs")-outbox.optLong("durationMs"))>2000)return;outbox.put("before",jsonSegments(PlayerCloudPolicy.acknowledgedBase(model(sent.optJSONArray("before")),model(sent.optJSONArray("segments")),model(outbox.optJSONArray("before")),model(acknowledged))));saved.edit().putString(key,outbox.toString()).commit();}
 private static Map<String,Object>objectMap(JSONObject object){Map<String,Object>values=new HashMap<>();if(object!=null)for(Iterator<String>it=object.keys();it.hasNext();){String key=it.next();values.put(key,object.opt(key));}return values;}
 /**
  * model reads at most 16 segments and skips entries that are not objects; a missing field becomes
  * an empty kind or 0 ms. merge returns null when the policy reports a conflict.
  */
 private static List<PlayerSessionPolicy.Segment>model(JSONArray array){List<PlayerSessionPolicy.Segment>result=new ArrayList<>();for(int i=0;array!=null&&i<Math.min(16,array.length());i++){JSONObject item=array.optJSONObject(i);if(item!=null)result.add(new PlayerSessionPolicy.Segment(item.optString("kind"),item.optLong("startMs"),item.optLong("endMs")));}return result;}private static JSONArray jsonSegments(List<PlayerSessionPolicy.Segment>segments)throws Exception{JSONArray result=new JSONArray();for(PlayerSessionPolicy.Segment segment:segments)result.put(new JSONObject().put("kind",segment.kind).put("startMs",segment.start).put("endMs",segment.end));return result;}private static JSONArray merge(JSONArray base,JSONArray local,JSONArray remote)throws Exception{List<PlayerSessionPolicy.Segment>merged=PlayerCloudPolicy.merge(model(base),model(local),model(remote));if(merged==null)return null;JSONArray out=new JSONArray();for(PlayerSessionPolicy.Segment segment:merged)out.put(new JSONObject().put("kind",segment.kind).put("startMs",segment.start).put("endMs",segment.end));return out;}

 /**
  * Keeping local edits rebases them on the cached server preferences, so the next pass finds no
  * conflicts and sends them; discarding drops the bound queue. Either way the unbound queue is
  * removed. With keepLocal and a cache from another binding, nothing is changed.
  */
 synchronized void resolvePreferences(boolean keepLocal){try{String key=queueKey("p_",binding());String unbound=queueKey("p_","");JSONObject outbox=read(key);if(!outbox.has("preferences"))outbox=read(unbound);SharedPreferences.Editor editor;if(keepLocal){JSONObject cached=read("prefs_"+scope);if(!binding().equals(cached.optString("accountBinding")))return;editor=saved.edit().putString(key,outbox.put("accountBinding",binding()).put("basePreferences",cached.optJSONObject("preferences")).toString());}else editor=saved.edit().remove(key);editor.remove(unbound).commit();status="Sync pending";refresh();}catch(Exception ignored){}}
 /**
  * Both choices require cached media state for the current binding. Keeping local edits sets the
  * base to the server segments and revision, so the next pass sends them unchanged.
  */
 synchronized void resolveSegments(boolean keepLocal){try{String key=queueKey("m_",binding());String unbound=queueKey("m_","");JSONObject outbox=read(key);if(!outbox.has("segments"))outbox=read(unbound);JSONObject cached=read("state_"+scope+"_"+PlayerSegmentStore.key(owner,video));if(!binding().equals(cached.optString("accountBinding")))return;SharedPreferences.Editor editor;if(keepLocal){editor=saved.edit().putString(key,outbox.put("accountBinding",binding()).put("before",cached.optJSONArray("segments")).put("baseRevision",cached.optLong("segmentsRevision")).toString());}else editor=saved.edit().remove(key);editor.remove(unbound).commit();status="Sync pending";refresh();}catch(Exception ignored){}}
 /**
  * Builds the full local settings document used as a base and as the first upload. subtitleScale
  * keeps one decimal: 1.26 times 10 rounds to 13, giving 1.3.
  */
 static JSONObject snapshot(Context context)throws Exception{SubtitlePreferences subtitles=SubtitlePreferences.load(context);int style=PlayerUiPreferences.integer(context,"timeline_style",0);return new JSONObject().put("appearance",PlayerUiPreferences.selnofen(context)?"selnofen":"classic").put("speed",PlayerUiPreferences.speed(context)).put("aspect",new String[]{"fit","fill","stretch"}[PlayerUiPreferences.aspect(context)]).put("seekStep",PlayerSessionPolicy.seekStep(PlayerUiPreferences.integer(context,"seek_step",10))).put("autoplay",PlayerUiPreferences.enabled(context,"autoplay",true)).put("autoSkip",PlayerUiPreferences.enabled(context,"auto_skip",false)).put("timelineStyle",STYLES[Math.max(0,Math.min(style,STYLES.length-1))]).put("subtitleFont",subtitles.font==0?"modern":"classic").put("subtitleScale",Math.round(subtitles.fineScale*10)/10d);}
}
