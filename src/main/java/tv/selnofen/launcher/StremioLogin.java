/*
 * Signs in to a Stremio account through a link code. create asks the link service for a code and a
 * link to show. poll checks whether the code has been approved and, once it has, returns a
 * temporary token. exchange trades that token for a session key and then reads the user's id and
 * email into an AccountState. Every rejected response is raised as AccountHttp.Failure with a
 * reason code.
 */
package tv.selnofen.launcher;

import java.net.URLEncoder;

import org.json.JSONObject;

final class StremioLogin {
    static final String LINK = "https://link.stremio.com/api/v2/";
    static final String API = "https://api.strem.io/api/";

    /**
     * The code to poll with, paired with the link returned alongside it.
     */
    static final class Code {
        final String value;
        final String url;

        Code(String value, String url) {
            this.value = value;
            this.url = url;
        }
    }

    static Code create() throws Exception {
        JSONObject body = AccountHttp.call(LINK + "create?type=Create", null, "");
        JSONObject result = body.optJSONObject("result");
        if (result == null) throw new AccountHttp.Failure("service_unavailable");
        String value = result.optString("code");
        String url = result.optString("link");
        // A code that is empty or longer than 128 characters, or a link that
        // LoginPolicy.trustedLink turns down, is treated as the service being unavailable.
        if (value.isEmpty() || value.length() > 128 || !LoginPolicy.trustedLink(url)) {
            throw new AccountHttp.Failure("service_unavailable");
        }
        return new Code(value, url);
    }

    static String poll(Code login) throws Exception {
        String encoded = URLEncoder.encode(login.value, "UTF-8");
        JSONObject body = AccountHttp.call(LINK + "read?type=Read&code=" + encoded,
                null, "");
        JSONObject error = body.optJSONObject("error");
        if (error != null) {
            // An error object whose code is 101 gives null, the same as no result yet. Any other
            // code, or a missing one (which defaults to -1), throws.
            if (error.optInt("code", -1) == 101) return null;
            throw new AccountHttp.Failure("code_rejected");
        }
        // Catches a non-null error that is not a JSON object, which optJSONObject above returns as
        // null.
        if (body.has("error") && !body.isNull("error")) {
            throw new AccountHttp.Failure("code_rejected");
        }
        JSONObject result = body.optJSONObject("result");
        if (result == null) return null;
        String token = result.optString("authKey");
        // The token is read from "authKey" or, failing that, "auth_key". Null is returned while
        // neither is present.
        if (token.isEmpty()) token = result.optString("auth_key");
        return token.isEmpty() ? null : token;
    }

    /**
     * Makes two calls in order. The token login yields an authKey, and that key is then needed for
     * the user lookup.
     */
    static AccountState exchange(String temporaryToken) throws Exception {
        JSONObject session = AccountHttp.call(API + "loginWithToken",
                new JSONObject().put("type", "LoginWithToken")
                        .put("token", temporaryToken), "");
        JSONObject sessionResult = session.optJSONObject("result");
        if ((session.has("error") && !session.isNull("error"))
                || sessionResult == null) {
            throw new AccountHttp.Failure("code_rejected");
        }
        String authKey = sessionResult.optString("authKey");
        // An empty authKey, or one longer than 1024 characters, counts as a rejected code before
        // the second call is made.
        if (authKey.isEmpty() || authKey.length() > 1024) {
            throw new AccountHttp.Failure("code_rejected");
        }
        JSONObject user = AccountHttp.call(API + "getUser",
                new JSONObject().put("type", "GetUser").put("authKey", authKey), "");
        JSONObject result = user.optJSONObject("result");
        // A failure at this step is reported as authentication_required rather than code_rejected,
        // and the user id must pass LoginPolicy.validUid.
        if ((user.has("error") && !user.isNull("error"))
                || result == null || !LoginPolicy.validUid(result.optString("_id"))) {
            throw new AccountHttp.Failure("authentication_required");
        }
        // optString gives an empty email when the field is absent, so the account can have no
        // email.
        return new AccountState(authKey, result.getString("_id"),
                result.optString("email"), "", 0L);
    }
}
