/*
 * Checks that grant refuses, with deadline 0, an unpaid user, a length outside 1 to 300 seconds, a
 * negative start or an overflowing deadline, and that valid is false at or after the deadline and
 * at negative times.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SupporterLeaseTest {
    @Test
    public void grantIsRefusedUnlessPaidAndWithinFiveMinutes() {
        // 300 s from 10_000 ms gives 10_000 + 300_000 = 310_000, and valid turns false exactly
        // there.
        SupporterLease lease = SupporterLease.grant(true, 300, 10_000);
        assertEquals(310_000, lease.deadline);
        assertTrue(lease.valid(309_999));
        assertFalse(lease.valid(310_000));
        assertFalse(lease.valid(-1));

        assertEquals(0, SupporterLease.grant(false, 300, 10_000).deadline);
        assertEquals(0, SupporterLease.grant(true, 0, 10_000).deadline);
        assertEquals(0, SupporterLease.grant(true, 301, 10_000).deadline);
        assertEquals(0, SupporterLease.grant(true, 300, -1).deadline);
        // Adding 300_000 to this start passes Long.MAX_VALUE by one.
        assertEquals(0, SupporterLease.grant(true, 300, Long.MAX_VALUE - 299_999).deadline);
        assertFalse(SupporterLease.empty().valid(0));
    }
}
