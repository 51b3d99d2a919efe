/*
 * Keeps the signed-in account, its TMDB key, a supporter lease and a short-lived device access
 * token, and gates cloud calls on them. Network calls run outside the class lock against a
 * snapshot of state; results are committed under the lock only if that snapshot still owns the
 * current state, so a sign-out or account switch meanwhile is not overwritten. Failures whose code
 * signals lost authentication or revoked access drop cloud data through loseCloud before being
 * rethrown. Callers pair beginRefresh with endRefresh and beginAccessRefresh with endAccessRefresh
 * around sync and refreshAccess.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.os.SystemClock;

import org.json.JSONObject;

final class SelnofenAccount {
    private static final String STREMIO_ORIGIN = "https://launcher-api.example";
    /**
     * Minimum gap between access checks allowed by beginAccessRefresh, measured on the
     * elapsedRealtime clock.
     */
    private static final long ACCESS_INTERVAL_MS = 60_000L;
    private static final String SESSION_URL = STREMIO_ORIGIN + "/api/stremio-for-kodi/v1/session";
    private static final String TMDB_URL = STREMIO_ORIGIN + "/api/stremio-for-kodi/v1/launcher-tmdb";
    private static final String PROGRESS_URL = STREMIO_ORIGIN + "/api/stremio-for-kodi/v1/launcher-progress";
    private static final String RATINGS_URL = STREMIO_ORIGIN + "/api/stremio-for-kodi/v1/launcher-ratings";
    private static final String ACCESS_URL = STREMIO_ORIGIN + "/api/stremio-for-kodi/v1/launcher-access";
    private static final String PLAYER_STATE_ORIGIN = STREMIO_ORIGIN + "/api/stremio-for-kodi/v1/player-state";

    static final String APP_VERSION = "1.8.40";
    /**
     * Fifteen minutes: after a cold start, beginRefresh starts another sync only once syncedAt is
     * at least this old.
     */
    private static final long GRACE_MS = 900_000L;
    /**
     * Ten-minute local ceiling on how long a cached device access token is reused.
     */
    private static final long DEVICE_ACCESS_MS = 600_000L;
    /**
     * Subtracted from the server expiry so a cached token is renewed before it actually expires.
     */
    private static final long ACCESS_RENEW_MARGIN_MS = 30_000L;

    private static Context app;
    private static SessionVault vault;
    /**
     * Volatile because current(), sync and the cloud calls read it without the lock; every write
     * happens under the class lock.
     */
    private static volatile AccountState state = AccountState.EMPTY;
    private static boolean coldStart = true;
    private static boolean refreshing;
    private static boolean checkingAccess;
    private static long lastAccessAttempt;
    /**
     * The lease counts only while leaseOwner matches state, so a lease granted to an earlier
     * account cannot unlock a later one.
     */
    private static SupporterLease lease = SupporterLease.empty();
    private static AccountState leaseOwner = AccountState.EMPTY;
    /**
     * Cached token from the last session response, valid for accessOwner until accessUntil
     * (wall-clock millis).
     */
    private static String deviceAccess = "";
    private static AccountState accessOwner = AccountState.EMPTY;
    private static long accessUntil;

    /**
     * Runs once; later calls return early because vault is already set.
     */
    static synchronized void init(Context context) {
        if (vault != null) return;
        app = context.getApplicationContext();
        vault = new SessionVault(app);
        state = vault.load();
    }

    static AccountState current() {
        return state;
    }

    /**
     * Needs a configured state plus a lease granted to this same authKey and uid that is still
     * valid on the monotonic clock.
     */
    static synchronized boolean ready() {
        return state.ready()
            && leaseOwner.owns(state.authKey, state.uid)
            && lease.valid(SystemClock.elapsedRealtime());
    }

    static synchronized boolean configured() {
        return state.ready();
    }

    private static boolean standalone() {
        return app != null && AppIdentity.standalone(app);
    }

    static synchronized String tmdbKey() {
        return ready() ? state.tmdbKey : "";
    }

    /**
     * Saves first, so if the vault write throws, memory keeps the previous account. All lease and
     * token caches are reset; watch progress and TMDB credentials are dropped only when the uid
     * changes.
     */
    static synchronized void remember(AccountState fresh) throws Exception {
        if (!fresh.signedIn()) throw new AccountHttp.Failure("authentication_required");
        String oldUid = state.uid;
        vault.save(fresh);
        state = fresh;
        lease = SupporterLease.empty();
        leaseOwner = AccountState.EMPTY;
        deviceAccess = "";
        accessOwner = AccountState.EMPTY;
        accessUntil = 0L;
        Recs.clearRatingsCache();
        if (!oldUid.equals(fresh.uid)) {
            WatchProgress.clear();
            Tmdb.credentialsChanged(app);
        }
        Prefs.version++;
    }

    static synchronized void signOut() throws Exception {
        WatchProgress.clear();
        vault.clear();
        state = AccountState.EMPTY;
        lease = SupporterLease.empty();
        leaseOwner = AccountState.EMPTY;
        deviceAccess = "";
        accessOwner = AccountState.EMPTY;
        accessUntil = 0L;
        Recs.clearRatingsCache();
        Tmdb.credentialsChanged(app);
        Prefs.version++;
    }

    /**
     * Only acts if state still belongs to the remote snapshot, so a failure from an older request
     * cannot wipe an account set in the meantime. A real sign-out outside standalone mode clears
     * everything; otherwise the identity is kept with an empty TMDB key and syncedAt of zero.
     */
    private static synchronized void loseCloud(AccountState remote, boolean signedOut) throws Exception {
        if (!state.owns(remote.authKey, remote.uid)) return;
        boolean clear = signedOut && !standalone();
        AccountState replacement = clear
            ? AccountState.EMPTY
            : new AccountState(remote.authKey, remote.uid, remote.label, "", 0L);
        state = replacement;
        lease = SupporterLease.empty();
        leaseOwner = AccountState.EMPTY;
        deviceAccess = "";
        accessOwner = AccountState.EMPTY;
        accessUntil = 0L;
        Recs.clearRatingsCache();
        Tmdb.credentialsChanged(app);
        Prefs.version++;
        if (clear) {
            WatchProgress.clear();
            vault.clear();
        } else {
            vault.save(replacement);
        }
    }

    /**
     * Server error codes that withdraw cloud access without signing the user out; these lead to
     * loseCloud with signedOut false.
     */
    private static boolean revokesAccess(String code) {
        return code.equals("supporter_required")
            || code.equals("account_unavailable")
            || code.equals("account_link_required")
            || code.equals("identity_mismatch")
            || code.equals("tmdb_not_connected")
            || code.equals("tmdb_reconnect_required")
            || code.equals("server_update_required");
    }

    /**
     * Two calls: the session call trades the auth key for an access token, then the TMDB call with
     * that token returns the uid, the lease and the TMDB key. Each must pass its checks before
     * anything is saved.
     */
    static void sync() throws Exception {
        AccountState before = state;
        if (!before.signedIn()) {
            throw new AccountHttp.Failure("authentication_required");
        }
        JSONObject session;
        try {
            session = AccountHttp.call(SESSION_URL, new JSONObject()
                .put("authKey", before.authKey)
                .put("app", "your-app-id")
                .put("appVersion", APP_VERSION), "");
        } catch (AccountHttp.Failure failure) {
            if (failure.code.equals("authentication_required")) {
                loseCloud(before, true);
            } else if (revokesAccess(failure.code)) {
                loseCloud(before, false);
            }
            throw failure;
        }
        String accessToken = session.optString("accessToken");
        if (accessToken.isEmpty()) throw new AccountHttp.Failure("service_unavailable");
        // Sampled before the TMDB request and handed to parseLease as the moment the lease was
        // granted.
        long accessSample = SystemClock.elapsedRealtime();
        SupporterLease fresh;
        String apiKey;
        try {
            JSONObject response = AccountHttp.call(TMDB_URL, null, accessToken);
            // Rejects a response for another account, which otherwise would attach its TMDB key to
            // this uid.
            if (!before.uid.equals(response.optString("stremioUid"))) {
                throw new AccountHttp.Failure("identity_mismatch");
            }
            fresh = parseLease(response, accessSample);
            JSONObject tmdb = response.optJSONObject("tmdb");
            if (tmdb == null || !tmdb.optBoolean("configured")) {
                throw new AccountHttp.Failure("tmdb_not_connected");
            }
            apiKey = TmdbCredential.normalize(tmdb.optString("apiKey"));
            if (!TmdbCredential.validInput(apiKey)) {
                throw new AccountHttp.Failure("tmdb_reconnect_required");
            }
        } catch (AccountHttp.Failure failure) {
            if (failure.code.equals("authentication_required")) {
                loseCloud(before, true);
            } else if (revokesAccess(failure.code)) {
                loseCloud(before, false);
            }
            throw failure;
        }
        // Caches the session token so refreshAccess and the cloud calls can skip a session call
        // for a while.
        cacheDeviceAccess(before, session);
        synchronized (SelnofenAccount.class) {
            // Drops the result silently if the account changed or signed out during the network
            // calls.
            if (!state.owns(before.authKey, before.uid)) return;
            String old = Prefs.tmdbKey();
            AccountState saved = new AccountState(before.authKey, before.uid, before.label,
                apiKey, System.currentTimeMillis());
            vault.save(saved);
            state = saved;
            lease = fresh;
            leaseOwner = saved;
            lastAccessAttempt = SystemClock.elapsedRealtime();
            Recs.clearRatingsCache();
            // Credentials are reset only when the key really changed, compared against the key
            // Prefs reports before the save.
            if (!old.equals(apiKey)) {
                Tmdb.credentialsChanged(app);
            }
            Prefs.version++;
        }
    }

    /**
     * Requires a Boolean active and a whole-number expiresIn; anything else is treated as an
     * outdated server. A lease that is already invalid on arrival becomes supporter_required.
     */
    private static SupporterLease parseLease(JSONObject response, long now)
        throws AccountHttp.Failure {
        JSONObject access = response.optJSONObject("access");
        if (access == null) throw new AccountHttp.Failure("server_update_required");
        Object activeValue = access.opt("active");
        Object millisValue = access.opt("expiresIn");
        if (!(activeValue instanceof Boolean) || !(millisValue instanceof Number)) {
            throw new AccountHttp.Failure("server_update_required");
        }
        Number raw = (Number) millisValue;
        long serverMillis = raw.longValue();
        // Rejects fractions or values beyond long range: expiresIn 1500.5 gives longValue 1500 and
        // doubleValue 1500.5, which differ.
        if (raw.doubleValue() != serverMillis) {
            throw new AccountHttp.Failure("server_update_required");
        }
        SupporterLease fresh = SupporterLease.grant((Boolean) activeValue, serverMillis, now);
        if (!fresh.valid(SystemClock.elapsedRealtime())) {
            throw new AccountHttp.Failure("supporter_required");
        }
        return fresh;
    }

    /**
     * Standalone mode needs a fully configured state, otherwise being signed in is enough; at most
     * one check runs and one may start only 60 s after the previous attempt.
     */
    static boolean beginAccessRefresh() {
        synchronized (SelnofenAccount.class) {
            long now = SystemClock.elapsedRealtime();
            if (checkingAccess || (standalone() ? !state.ready() : !state.signedIn())
                || now - lastAccessAttempt < ACCESS_INTERVAL_MS) return false;
            // Recorded at the start, so a failed check still waits the full interval before the
            // next one.
            lastAccessAttempt = now;
            checkingAccess = true;
            return true;
        }
    }

    static synchronized void endAccessRefresh() {
        checkingAccess = false;
    }

    /**
     * Renews only the lease, using a cached or fresh access token; the TMDB key and vault are
     * untouched.
     */
    static void refreshAccess() throws Exception {
        AccountState before = state;
        if (!before.signedIn()) throw new AccountHttp.Failure("authentication_required");
        if (standalone() && !before.ready()) throw new AccountHttp.Failure("supporter_required");
        try {
            String token = accessToken(before);
            long sample = SystemClock.elapsedRealtime();
            JSONObject response = AccountHttp.call(ACCESS_URL, null, token);
            if (!before.uid.equals(response.optString("stremioUid"))) {
                throw new AccountHttp.Failure("identity_mismatch");
            }
            SupporterLease fresh = parseLease(response, sample);
            synchronized (SelnofenAccount.class) {
                // Commits the lease only if the snapshot still owns state.
                if (state.owns(before.authKey, before.uid)) {
                    lease = fresh;
                    leaseOwner = before;
                }
            }
        } catch (AccountHttp.Failure failure) {
            if (failure.code.equals("authentication_required")) {
                loseCloud(before, true);
            } else if (revokesAccess(failure.code)) {
                loseCloud(before, false);
            }
            throw failure;
        }
    }

    /**
     * Reuses the cached token while it belongs to this account and accessUntil has not passed;
     * otherwise runs the session call and caches the new token.
     */
    private static String accessToken(AccountState before) throws Exception {
        synchronized (SelnofenAccount.class) {
            if (accessOwner.owns(before.authKey, before.uid)
                && System.currentTimeMillis() < accessUntil) return deviceAccess;
        }
        JSONObject session = AccountHttp.call(SESSION_URL, new JSONObject()
            .put("authKey", before.authKey)
            .put("app", "your-app-id")
            .put("appVersion", APP_VERSION), "");
        cacheDeviceAccess(before, session);
        String token = session.optString("accessToken");
        if (token.isEmpty()) throw new AccountHttp.Failure("service_unavailable");
        return token;
    }

    /**
     * Throws identity_mismatch if the account changed, and supporter_required if ready() is false.
     */
    private static synchronized void requireCloud(AccountState before)
        throws AccountHttp.Failure {
        if (!state.owns(before.authKey, before.uid)) {
            throw new AccountHttp.Failure("identity_mismatch");
        }
        if (!ready()) throw new AccountHttp.Failure("supporter_required");
    }

    private static void cloudFailure(AccountState before, AccountHttp.Failure failure)
        throws Exception {
        if (failure.code.equals("authentication_required")) {
            loseCloud(before, true);
        } else if (revokesAccess(failure.code)) {
            loseCloud(before, false);
        }
    }

    /**
     * Checked again after accessToken, because a session call in between can change state or the
     * lease.
     */
    private static String featureToken(AccountState before) throws Exception {
        requireCloud(before);
        String token;
        try {
            token = accessToken(before);
        } catch (AccountHttp.Failure failure) {
            cloudFailure(before, failure);
            throw failure;
        }
        requireCloud(before);
        return token;
    }

    /**
     * Every feature request goes through here: token, request with the given timeout in millis,
     * failure handling through cloudFailure, then a final account check.
     */
    private static JSONObject cloudCall(String url, JSONObject body, AccountState before,
        int timeout) throws Exception {
        String token = featureToken(before);
        JSONObject response;
        try {
            response = AccountHttp.call(url, body, token, timeout);
        } catch (AccountHttp.Failure failure) {
            cloudFailure(before, failure);
            throw failure;
        }
        requireCloud(before);
        return response;
    }

    /**
     * Example: now 1,000,000 ms gives localMax 1,600,000; expiresAt 1,200 s gives remoteMax
     * 1,200,000 − 30,000 = 1,170,000, which wins. A missing expiresAt gives −30,000, so the token
     * is never reused.
     */
    private static synchronized void cacheDeviceAccess(AccountState before, JSONObject response) {
        if (!state.owns(before.authKey, before.uid)) return;
        deviceAccess = response.optString("accessToken");
        accessOwner = before;
        long localMax = System.currentTimeMillis() + DEVICE_ACCESS_MS;
        long remoteMax = response.optLong("expiresAt", 0L) * 1000L - ACCESS_RENEW_MARGIN_MS;
        accessUntil = Math.min(localMax, remoteMax);
    }

    static String updateToken() throws Exception {
        return updateToken(state);
    }

    static String updateToken(AccountState before) throws Exception {
        if (!state.owns(before.authKey, before.uid)) {
            throw new AccountHttp.Failure("authentication_required");
        }
        return featureToken(before);
    }

    static JSONObject progress(JSONObject body, AccountState before) throws Exception {
        JSONObject response = cloudCall(PROGRESS_URL, body, before, 30_000);
        // The response must also name the same uid, not only arrive while the account is
        // unchanged.
        if (!state.owns(before.authKey, before.uid) || !before.uid.equals(response.optString("stremioUid"))) {
            throw new AccountHttp.Failure("identity_mismatch");
        }
        return response;
    }

    static JSONObject subtitleRequest(String url, JSONObject body, AccountState before) throws Exception {
        return cloudCall(url, body, before, 25_000);
    }

    static JSONObject playerState(String action, JSONObject body, AccountState before) throws Exception {
        JSONObject response = cloudCall(PLAYER_STATE_ORIGIN + action, body, before, 8_000);
        if (!state.owns(before.authKey, before.uid) || !before.uid.equals(response.optString("stremioUid"))) {
            throw new AccountHttp.Failure("identity_mismatch");
        }
        return response;
    }

    static JSONObject ratings(String kind, int id) throws Exception {
        AccountState before = state;
        // Only "movie" or "tv" and a positive id reach the request, since both go into the query
        // string unescaped.
        if (!before.signedIn() || (!kind.equals("movie") && !kind.equals("tv")) || id <= 0) {
            throw new AccountHttp.Failure("service_unavailable");
        }
        String url = RATINGS_URL + "?type=" + kind + "&id=" + id;
        JSONObject response = cloudCall(url, null, before, 8_000);
        if (!state.owns(before.authKey, before.uid) || !before.uid.equals(response.optString("stremioUid"))) {
            throw new AccountHttp.Failure("identity_mismatch");
        }
        return response;
    }

    /**
     * The first call after process start runs without waiting for GRACE_MS; coldStart is cleared
     * only when a refresh actually begins.
     */
    static synchronized boolean beginRefresh() {
        if (refreshing || !state.ready()) return false;
        boolean start = coldStart
            || System.currentTimeMillis() - state.syncedAt >= GRACE_MS;
        if (!start) return false;
        coldStart = false;
        refreshing = true;
        return true;
    }

    static synchronized void endRefresh() {
        refreshing = false;
    }
}
