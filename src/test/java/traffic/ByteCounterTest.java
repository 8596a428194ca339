/*
 * Tests that ByteCounter becomes active only when its threshold of bytes arrives within one
 * window, stays active for a hold, and keeps a running total either way.
 */
package traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ByteCounterTest {
    @Test
    public void activeOnceEnoughBytesCameWithinOneWindowUntilTheHoldEnds() throws InterruptedException {
        ByteCounter c = new ByteCounter(300, 1000, 128);
        c.add(100);
        assertFalse(c.isActive());
        // 100 + 28 = 128 equals the threshold, so reaching it exactly is enough to activate.
        c.add(28);
        assertTrue(c.isActive());
        assertEquals(128, c.total());
        Thread.sleep(400);
        assertFalse(c.isActive());
    }

    @Test
    public void bytesSpreadOverWindowsDoNotMakeItActive() throws InterruptedException {
        ByteCounter c = new ByteCounter(5000, 100, 128);
        c.add(100);
        Thread.sleep(150);
        c.add(100);
        assertFalse(c.isActive());
        assertEquals(200, c.total());
    }
}
