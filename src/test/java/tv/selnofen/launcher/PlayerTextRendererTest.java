/*
 * Checks that PlayerTextRenderer hands its callback the playback position minus a delay fetched
 * from the supplier on every render, so a changed delay applies at the next call.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class PlayerTextRendererTest {
    @Test
    public void rendersAtPositionMinusTheDelayReadOnEachCall() {
        List<Long> positions = new ArrayList<>();
        long[] delayUs = {2_000_000L};
        PlayerTextRenderer renderer = new PlayerTextRenderer((positionUs, elapsedUs) -> positions.add(positionUs),
                () -> delayUs[0]);
        renderer.render(10_000_000L, 0L);
        // A negative delay moves text later: 10_000_000 - (-500_000) gives 10_500_000.
        delayUs[0] = -500_000L;
        renderer.render(10_000_000L, 0L);
        assertEquals(List.of(8_000_000L, 10_500_000L), positions);
    }
}
