/*
 * Checks that PlayerCloudState recovers when its write of player preferences has gone stale. From
 * inside the sync, the test reads and writes the server copy directly, as another TV would. The
 * final server state must then hold both that change and this TV's own. await polls status until
 * the synced text appears or 60 s pass.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Player settings follow the account across its TVs. */
@RunWith(RobolectricTestRunner.class)
public class PlayerCloudStateTest {
    private static final String SYNCED = "Synced with media.example";
    private final Context context = RuntimeEnvironment.getApplication();

    /** Another TV of the same account saves player settings, as its own PlayerCloudState would. */
    private static void otherTv(AccountState owner, JSONObject preferences) throws Exception {
        // An empty first argument with a null body returns the server's current state. Its
        // accountBinding and prefsRevision then form the binding and base revision of the write.
        JSONObject server = SelnofenAccount.playerState("", null, owner);
        SelnofenAccount.playerState("", new JSONObject().put("accountBinding", server.getString("accountBinding"))
                .put("baseRevision", server.getLong("prefsRevision")).put("preferences", preferences), owner);
    }

    private static void await(PlayerCloudState cloud) throws InterruptedException {
        // 60,000,000,000 ns is 60 s, polled every 50 ms; if syncing never finishes, the assert
        // below reports the last status.
        for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end
                && !cloud.status().equals(SYNCED); ) Thread.sleep(50);
        assertEquals(SYNCED, cloud.status());
    }

    @Test
    public void aStaleSettingsWriteIsFetchedAgainAndMergedWithTheOtherTvsChange() throws Exception {
        Screens.signIn();
        Screens.paid();
        AccountState owner = SelnofenAccount.current();
        otherTv(owner, PlayerCloudState.snapshot(context));
        // An earlier playback on this TV learned the account's settings.
        PlayerCloudState earlier = new PlayerCloudState(context, owner, "movie", "tt0063350",
                new Handler(Looper.getMainLooper()), document -> {});
        // Syncing once first gives this TV a known base, so the next write carries a base revision
        // that the other TV can overtake.
        earlier.refresh();
        await(earlier);
        earlier.close();

        // The other TV changes the speed between this sync's read and its write.
        PlayerCloudState cloud = new PlayerCloudState(context, owner, "movie", "tt0063350",
                new Handler(Looper.getMainLooper()) {
                    private boolean written;

                    // The first message the sync posts triggers one write from the other TV;
                    // written is set even then, so later messages pass straight through.
                    @Override public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                        try {
                            if (!written) otherTv(owner, new JSONObject().put("speed", 1.5));
                        } catch (Exception e) {
                            // sendMessageAtTime cannot throw checked exceptions, so failures are
                            // rethrown as AssertionError.
                            throw new AssertionError(e);
                        }
                        written = true;
                        return super.sendMessageAtTime(message, uptimeMillis);
                    }
                }, document -> {});
        cloud.preference("autoplay", false);
        await(cloud);
        cloud.close();

        JSONObject preferences = SelnofenAccount.playerState("", null, owner).getJSONObject("preferences");
        assertEquals(1.5, preferences.getDouble("speed"), 0);
        assertEquals(false, preferences.getBoolean("autoplay"));
        SelnofenAccount.signOut();
    }
}
