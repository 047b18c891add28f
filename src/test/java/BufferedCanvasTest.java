/*
 * Checks how the game's canvas turns held keys into the bit mask ShootEmUpMidlet.keysHeld that the
 * game loop polls. It also checks that the left soft key gives a one-frame pulse on the menu, and
 * that star, pound, four zeros, pound toggles GameScreen.unlocked. Each key case waits for the
 * mask, lets one more frame pass, compares, then releases and waits for zero, so no case starts
 * with bits left from the one before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** BufferedCanvas's keys, as the game's loop polls them. */
public class BufferedCanvasTest
{
    /**
     * The first wait ends at any nonzero mask, so the mask must be zero on entry. The extra frame
     * checks the value the loop keeps while the key stays down, and the release in finally keeps a
     * failed assertion from leaving the key held.
     */
    private void assertHeld(int keyCode, int bits)
    {
        ShootEmUpMidlet.GameScreen screen = MidletHarness.screen();
        screen.keyPressed(keyCode);
        try
        {
            MidletHarness.waitFor("key " + keyCode, () -> ShootEmUpMidlet.keysHeld != 0);
            MidletHarness.frames(1);
            assertEquals("key " + keyCode, bits, ShootEmUpMidlet.keysHeld);
        }
        finally
        {
            screen.keyReleased(keyCode);
        }
        MidletHarness.waitFor("the release", () -> ShootEmUpMidlet.keysHeld == 0);
    }

    @Test
    public void mapsKeysToDirectionFireAndCodeBits()
    {
        MidletHarness.play();
        // The left soft key pauses play, as pauseResumesAndQuitsToTheMenu shows, so these keys are
        // read with the stage standing still.
        MidletHarness.press(MidletHarness.LEFT_SOFT);
        assertHeld(MidletHarness.key(Canvas.UP), 1);
        assertHeld(MidletHarness.key(Canvas.DOWN), 2);
        assertHeld(MidletHarness.key(Canvas.LEFT), 4);
        assertHeld(MidletHarness.key(Canvas.RIGHT), 8);
        assertHeld(MidletHarness.key(Canvas.FIRE), 16);
        // Corner number keys give two direction bits: 1 is up 1 plus left 4 = 5, and 9 is down 2
        // plus right 8 = 10.
        assertHeld(Canvas.KEY_NUM1, 5);
        assertHeld(Canvas.KEY_NUM3, 9);
        assertHeld(Canvas.KEY_NUM7, 6);
        assertHeld(Canvas.KEY_NUM9, 10);
        assertHeld(Canvas.KEY_NUM5, 16);
        assertHeld(Canvas.KEY_NUM0, 0x20);
        assertHeld(Canvas.KEY_STAR, 0x100);
        assertHeld(Canvas.KEY_POUND, 0x200);
        MidletHarness.toMenu();
    }

    @Test
    public void softKeyIsOnePulseWhileHeld()
    {
        MidletHarness.toMenu();
        ShootEmUpMidlet.GameScreen screen = MidletHarness.screen();
        screen.keyPressed(MidletHarness.LEFT_SOFT);
        try
        {
            // 0x40 shows for one poll only; the next frames read 0 although the key is still down.
            MidletHarness.waitFor("the pulse", () -> ShootEmUpMidlet.keysHeld == 0x40);
            MidletHarness.frames(1);
            assertEquals(0, ShootEmUpMidlet.keysHeld);
            MidletHarness.frames(3);
            assertEquals(0, ShootEmUpMidlet.keysHeld);
        }
        finally
        {
            screen.keyReleased(MidletHarness.LEFT_SOFT);
        }
    }

    @Test
    public void anotherKeyRestartsTheSecretCode()
    {
        MidletHarness.toMenu();
        ShootEmUpMidlet.GameScreen screen = MidletHarness.screen();
        // UP between the zeros breaks the sequence, so the zeros and pound after it complete
        // nothing.
        MidletHarness.press(Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM0,
            MidletHarness.key(Canvas.UP), Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_POUND);
        assertFalse(screen.unlocked);
        MidletHarness.press(Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM0,
            Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_POUND);
        assertTrue(screen.unlocked);
        MidletHarness.press(Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM0,
            Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_POUND);
        assertFalse(screen.unlocked);
    }
}
