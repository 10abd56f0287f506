/*
 * Checks start-up and the canvas's basic parts away from racing: the resources the one start()
 * loaded, main-menu movement and exit, and the key queue that turns key events into per-frame bit
 * masks. It also covers wrapped text layout, the little-endian int codec and record slots. Codec,
 * text and record tests call static GameCanvas helpers directly, while menu tests go through press
 * and choose so frames run between keys.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameStartTest extends GameTestSupport {
    @Test
    public void startReachesTheMainMenuWithItsResources() {
        assertTrue(menuByLoop);
        assertEquals(60, midlet.frameInterval);
        assertEquals("Cup", canvas.texts[0].toString());
        // Text 61 is the alphabet the name entry steps through.
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.", canvas.texts[61].toString());
        assertTrue(canvas.spriteCount > 168);
        assertNotNull(canvas.imageData);
        assertEquals(5, soundsLoaded);
    }

    @Test
    public void firstMainMenuKeepsItsCursorOutOfTheCupMenusSlot() {
        // A fresh start's main menu, not entered through enterScreen as each test's is
        GameCanvas started = canvas;
        // The helpers act on the static canvas, so it is swapped here and put back in finally for
        // later tests.
        canvas = restart();
        try {
            // Options first and back, then up to Cup and the first cup
            choose(-2, -2, -5);
            choose(-7);
            // The five items wrap, so at most five presses of up reach Cup.
            for (int i = 0; i < 5 && canvas.selectedItem != 0; i++) {
                press(-1);
            }
            choose(-5);
            assertEquals(1, canvas.gameState);
            assertEquals(0, canvas.selectedItem);
            choose(-5);
            assertEquals(2, canvas.gameState);
            assertEquals(0, canvas.stage);
        } finally {
            canvas = started;
        }
    }

    @Test
    public void menuMovesWithWrapAroundAndExitEndsTheMidlet() {
        enter(0, false);
        frames(14);
        assertEquals(0, canvas.selectedItem);
        press(-1);
        // Up from the first of five items wraps to index 4; down twice then goes 0 and 1.
        assertEquals(4, canvas.selectedItem);
        press(-2);
        press(-2);
        assertEquals(1, canvas.selectedItem);
        press(-1);
        press(-1);
        // start() set appState to 0 to stop the loop, so 2 is set first for Exit's drop to 0 to
        // show.
        midlet.appState = 2;
        press(-5);
        frames(6);
        assertEquals(0, midlet.appState);
    }

    @Test
    public void keyQueuePassesTapsOnceAndClearsReleasedBits() {
        canvas.resetKeys();
        canvas.keyPressed(-1);
        canvas.keyReleased(-1);
        // A tap pressed and released before any pass still reaches keysNew once, as bit 4 after
        // the second pass, and is gone after the third.
        canvas.processKeyQueue();
        canvas.processKeyQueue();
        assertEquals(4, canvas.keysNew);
        canvas.processKeyQueue();
        assertEquals(0, canvas.keysNew);
        assertEquals(0, canvas.keysCurrent);
        // Held keys stay in keysCurrent and show in keysNew once
        canvas.keyPressed(-4);
        canvas.processKeyQueue();
        canvas.processKeyQueue();
        assertEquals(2, canvas.keysNew | canvas.keysCurrent);
        canvas.processKeyQueue();
        assertEquals(0, canvas.keysNew);
        assertEquals(2, canvas.keysCurrent);
        canvas.keyReleased(-4);
        canvas.processKeyQueue();
        canvas.processKeyQueue();
        assertEquals(0, canvas.keysCurrent);
        // Corner digits set two direction bits: '1' gives 4 | 1 and '9' gives 8 | 2; -5 gives 16 |
        // 64. keysHeld clears at once on release.
        int[] codes = {49, 51, 55, 57, -5, 42};
        int[] bits = {5, 6, 9, 10, 80, 48};
        for (int i = 0; i < codes.length; i++) {
            canvas.keyPressed(codes[i]);
            assertEquals(bits[i], canvas.keysHeld);
            canvas.keyReleased(codes[i]);
            assertEquals(0, canvas.keysHeld);
        }
    }

    @Test
    public void wrappedTextBreaksLinesAndInsertsArguments() {
        Graphics g = Image.createImage(176, 208).getGraphics();
        int line = GameCanvas.drawWrappedText(new StringBuffer("one"), g, 0, 0, 20, 0, 0, 0, 12, 166, 0, 0, 0);
        // The result is the height used: one 12 pixel line.
        assertEquals(12, line);
        // A narrow width wraps each word onto its own line
        assertEquals(36, GameCanvas.drawWrappedText(new StringBuffer("aaaa bbbb cccc"), g, 0, 0, 20, 0, 0, 0, 12,
                GameCanvas.font.stringWidth("aaaa "), 0, 0, 0));
        // '@' forces a break: two lines, 24.
        assertEquals(24, GameCanvas.drawWrappedText(new StringBuffer("one@two"), g, 0, 0, 20, 0, 0, 0, 12, 166, 0, 0, 0));
        canvas.textArgs[1] = new StringBuffer("inserted words");
        GameCanvas.drawWrappedText(new StringBuffer("x &2"), g, 0, 0, 20, 0, 0, 0, 12, 166, 0, 0, 0);
        // '&2' inserts textArgs[1], and maxLineWidth measures the line with it in place.
        assertEquals(GameCanvas.font.stringWidth("x inserted words"), GameCanvas.maxLineWidth);
    }

    @Test
    public void intsRoundTripLittleEndianWithTheirSign() {
        byte[] bytes = new byte[8];
        assertEquals(4, GameCanvas.writeInt(-2, bytes, 0));
        assertEquals(8, GameCanvas.writeInt(-65536 + 0x80, bytes, 4));
        // -2 is FE FF FF FF, low byte first, and 0xFFFF0080 is 80 00 FF FF; each call returns the
        // offset past its 4 bytes.
        assertArrayEquals(new byte[] {-2, -1, -1, -1, -128, 0, -1, -1}, bytes);
        assertEquals(-2, GameCanvas.readInt(bytes, 0));
        assertEquals(-65536 + 0x80, GameCanvas.readInt(bytes, 4));
    }

    @Test
    public void recordSlotsMapToRecordIdsAndAMissingStoreGivesNull() {
        assertNull(GameCanvas.loadRecord("missing", 0));
        // Slot 2 returns 2; slot 3 was never written, so it reads null like a missing store.
        assertEquals(2, GameCanvas.saveRecord("slots", 2, 2, new byte[] {7, 8}));
        assertArrayEquals(new byte[] {7, 8}, GameCanvas.loadRecord("slots", 2));
        assertNull(GameCanvas.loadRecord("slots", 3));
    }
}
