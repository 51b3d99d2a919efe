/*
 * Answers a haswbstatement search, matching exact string values, and entity claims, from
 * data/wikidata.json reread per request.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for Wikidata, https://www.wikidata.org, over data/wikidata.json (entities with their
 * string-valued claims): the API's haswbstatement search (w/api.php?action=query&list=search
 * &srsearch=haswbstatement:P=V) and Special:EntityData/Q.json.
 */
final class Wikidata implements Servers.Host {
    @Override public void serve(HttpExchange exchange) throws Exception {
        JSONObject entities = new JSONObject(Servers.data("wikidata.json"));
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/w/api.php")) {
            Map<String, String> query = Servers.query(exchange);
            String[] statement = query.getOrDefault("srsearch", "").replaceFirst("^haswbstatement:", "").split("=", 2);
            JSONArray hits = new JSONArray();
            for (Iterator<String> ids = entities.keys(); ids.hasNext(); ) {
                String id = ids.next();
                if (statement.length == 2 && statement[1].equals(entities.getJSONObject(id).optString(statement[0]))) {
                    hits.put(new JSONObject().put("ns", 0).put("title", id));
                }
            }
            Servers.json(exchange, 200, new JSONObject().put("query", new JSONObject().put("search", hits)));
            return;
        }
        String id = path.replaceFirst("^/wiki/Special:EntityData/(Q[0-9]+)\\.json$", "$1");
        JSONObject values = entities.optJSONObject(id);
        if (values == null) {
            Servers.json(exchange, 404, new JSONObject().put("error", "no-such-entity"));
            return;
        }
        JSONObject claims = new JSONObject();
        for (Iterator<String> properties = values.keys(); properties.hasNext(); ) {
            String property = properties.next();
            // Claims here carry only a mainsnak with property and string datavalue; real ones also
            // carry id, rank and type.
            claims.put(property, new JSONArray().put(new JSONObject().put("mainsnak", new JSONObject()
                    .put("property", property).put("datavalue", new JSONObject()
                            .put("value", values.getString(property)).put("type", "string")))));
        }
        Servers.json(exchange, 200, new JSONObject().put("entities",
                new JSONObject().put(id, new JSONObject().put("id", id).put("claims", claims))));
    }
}
