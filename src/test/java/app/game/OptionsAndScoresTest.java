/*
 * Covers the options screen (state 3), the high-score viewer (states 4 and 5) with its scrolling
 * page, and how settings and tables persist. Values are written by the canvas's save methods and
 * read back by restart() or the load methods. The settings record is also checked against short
 * and mislabelled data.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsAndScoresTest extends GameTestSupport {
    @Test
    public void optionsChangeShowActAndSurviveARestart() {
        assertEquals(1, canvas.volumeSetting);
        assertEquals(1, canvas.musicSetting);
        choose(-2, -2, -5);
        assertEquals(3, canvas.gameState);
        // Volume low to medium, music off, vibration on
        choose(-5);
        assertEquals("medium", canvas.textArgs[0].toString());
        // Music plays as sound 0 while on; turned off there is no current sound, -1.
        assertEquals(0, canvas.currentSound);
        choose(-2, -5);
        assertEquals("off", canvas.textArgs[1].toString());
        assertEquals(-1, canvas.currentSound);
        choose(-2, -5);
        assertEquals("on", canvas.textArgs[2].toString());
        assertEquals(3, canvas.gameState);
        choose(-7);
        assertEquals(0, canvas.gameState);
        assertEquals(-1, canvas.currentSound);
        GameCanvas fresh = restart();
        assertEquals(2, fresh.volumeSetting);
        assertEquals(0, fresh.musicSetting);
        assertEquals(1, fresh.vibraSetting);
    }

    @Test
    public void shortOrCorruptSettingsFallBackToTheDefaults() {
        // A record that could not be written whole is cut to a zero length marker
        byte[] record = new byte[9];
        // Byte 7 holds the volume; only 4 of the 9 bytes are stored at first.
        record[7] = 3;
        GameCanvas.saveRecord("S0", 0, 4, record);
        canvas.loadSettings();
        assertEquals(1, canvas.volumeSetting);
        // A leading int of 8 is refused, while 9, the record's own length, is accepted.
        GameCanvas.writeInt(8, record, 0);
        GameCanvas.saveRecord("S0", 0, 9, record);
        canvas.loadSettings();
        assertEquals(1, canvas.volumeSetting);
        GameCanvas.writeInt(9, record, 0);
        GameCanvas.saveRecord("S0", 0, 9, record);
        canvas.loadSettings();
        assertEquals(3, canvas.volumeSetting);
    }

    @Test
    public void viewerShowsASavedTableForTheChosenTrack() {
        canvas.tableScores[5][0] = 61230;
        canvas.tableKarts[5][0] = 2;
        canvas.tableNames[5][0] = new char[] {'B', 'E', 'N'};
        canvas.saveHighScores();
        // The -1 written after saving makes the viewer's row come from the reload.
        canvas.tableScores[5][0] = -1;
        canvas.loadHighScores();
        // Up twice from Cup wraps to High scores, item 3.
        choose(-1, -1, -5);
        assertEquals(4, canvas.gameState);
        choose(-2, -2, -2, -2, -2, -5);
        assertEquals(5, canvas.gameState);
        // Track 5 is Glacier; 61230 shows as 61.2s and kart 2 as Green kart, and empty rows read
        // '---'.
        assertEquals("Glacier@1. BEN Green kart 61.2s@2. ---@3. ---@4. ---@5. ---", canvas.textArgs[0].toString());
        choose(-5);
        assertEquals(4, canvas.gameState);
        choose(-7);
        assertEquals(0, canvas.gameState);
    }

    @Test
    public void pageScrollsWhenLongerThanTheScreenAndClosesOnAnotherKey() {
        canvas.textArgs[0] = new StringBuffer("line");
        for (int i = 0; i < 30; i++) {
            canvas.textArgs[0].append("@line");
        }
        enter(5, true);
        frames(14);
        press(-2);
        frames(10);
        // One tap moves the scroll target by 8 pixels.
        assertEquals(-8, canvas.scrollTarget);
        // Held down, it stops with the page's bottom at 187
        canvas.keyPressed(-2);
        frames(200);
        canvas.keyReleased(-2);
        frames(10);
        // Thirty-one lines make the page longer than the screen; held scrolling stops with its
        // bottom at 187.
        assertEquals(187, canvas.itemPos[1] + canvas.itemSize[1] + canvas.scrollTarget);
        assertEquals(5, canvas.gameState);
        choose(-5);
        assertEquals(4, canvas.gameState);
    }
}
