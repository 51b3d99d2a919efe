/*
 * Pins LoginPolicy's static checks on sign-in links, account uids and poll age, with cases on both
 * sides of each limit.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginPolicyTest {
    @Test
    public void onlyHttpsLinksOnTheStremioLinkHostAreTrusted() {
        assertTrue(LoginPolicy.trustedLink("https://link.stremio.com/a/QWERT"));
        // The host is matched without regard to case, and an explicit port 443 is accepted; port
        // 8443, user info, a longer host that begins with the link host, a path of over 2048
        // characters and a space are each refused.
        assertTrue(LoginPolicy.trustedLink("https://LINK.stremio.com:443/a"));
        assertFalse(LoginPolicy.trustedLink("http://link.stremio.com/a"));
        assertFalse(LoginPolicy.trustedLink("https://link.stremio.com:8443/a"));
        assertFalse(LoginPolicy.trustedLink("https://user@link.stremio.com/a"));
        assertFalse(LoginPolicy.trustedLink("https://link.stremio.com.example.org/a"));
        assertFalse(LoginPolicy.trustedLink("https://link.stremio.com/" + "a".repeat(2048)));
        assertFalse(LoginPolicy.trustedLink("https://link.stremio.com/a b"));
        assertFalse(LoginPolicy.trustedLink(null));
    }

    @Test
    public void uidAndPollLimits() {
        // 128 characters is the longest uid that is accepted.
        assertTrue(LoginPolicy.validUid("u".repeat(128)));
        assertFalse(LoginPolicy.validUid("u".repeat(129)));
        assertFalse(LoginPolicy.validUid(""));
        assertFalse(LoginPolicy.validUid(null));
        assertFalse(LoginPolicy.validUid("ab\ncd"));
        // The poll window ends at exactly 600,000 ms, inclusive, and 599,999 ms is still live.
        assertFalse(LoginPolicy.expired(599_999));
        assertTrue(LoginPolicy.expired(600_000));
    }
}
