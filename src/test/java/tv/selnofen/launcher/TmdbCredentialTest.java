/*
 * Checks that normalize trims spaces and drops a leading bearer word in any case, that validInput
 * refuses null, inner spaces and more than 8192 characters, and that bearer tells a token like
 * eyJabc from a plain key.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TmdbCredentialTest {
    @Test
    public void bearerPrefixIsDroppedAndTokensGoInTheHeader() {
        assertEquals("eyJabc", TmdbCredential.normalize("  bearer  eyJabc "));
        assertEquals("Bearerabc", TmdbCredential.normalize("Bearerabc"));
        assertTrue(TmdbCredential.validInput(" 0123abcd "));
        assertFalse(TmdbCredential.validInput(null));
        assertFalse(TmdbCredential.validInput("abc def"));
        assertFalse(TmdbCredential.validInput("a".repeat(8193)));
        assertTrue(TmdbCredential.bearer("eyJabc"));
        assertFalse(TmdbCredential.bearer("0123abcd"));
    }
}
