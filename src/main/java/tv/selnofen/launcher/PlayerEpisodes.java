package tv.selnofen.launcher;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the sorted episode list of a series from public catalogue metadata.
 */
final class PlayerEpisodes {
 /**
  * The id before the first colon must match tt plus 5 to 12 digits before any request is made.
  */
 static List<PlayerSessionPolicy.Episode>load(String video)throws Exception{String id=video.split(":")[0];if(!id.matches("tt[0-9]{5,12}"))throw new IllegalArgumentException();JSONObject response=AccountHttp.call("https://v3-cinemeta.strem.io/meta/series/"+id+".json",null,"");return fromMetadata(video,response.optJSONObject("meta"));}
 /**
  * Missing metadata or a missing videos array gives an empty list.
  */
 static List<PlayerSessionPolicy.Episode>fromMetadata(String video,JSONObject meta){String seriesId=video.split(":")[0];if(!seriesId.matches("tt[0-9]{5,12}"))throw new IllegalArgumentException();JSONArray videos=meta==null?null:meta.optJSONArray("videos");Map<String,PlayerSessionPolicy.Episode>items=new HashMap<>();
  // At most 2500 entries are read, and season 0 is skipped. Release times try a full instant, then
  // a plain date at UTC midnight, else -1. For duplicate ids the first entry wins.
  // A date before 1970 is kept at 0, since a negative time means unknown (never aired).
  for(int i=0;videos!=null&&i<Math.min(2500,videos.length());i++){JSONObject item=videos.optJSONObject(i);if(item==null||!UpNextPolicy.valid("series",seriesId,item.optString("id")))continue;String[]parts=item.optString("id").split(":");int season=Integer.parseInt(parts[1]),number=Integer.parseInt(parts[2]);if(season<1)continue;String released=item.optString("released");long aired=-1;try{aired=Math.max(0L,Instant.parse(released).toEpochMilli());}catch(Exception notInstant){try{aired=Math.max(0L,LocalDate.parse(released).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());}catch(Exception ignored){}}String title=item.optString("title");if(title.isEmpty())title=item.optString("name");items.putIfAbsent(item.optString("id"),new PlayerSessionPolicy.Episode(item.optString("id"),title,season,number,aired));}
  // Sorting is numeric, so episode 1:10 follows 1:2.
  List<PlayerSessionPolicy.Episode>result=new ArrayList<>(items.values());result.sort(Comparator.comparingInt((PlayerSessionPolicy.Episode item)->item.season).thenComparingInt(item->item.number));return result;}
}
