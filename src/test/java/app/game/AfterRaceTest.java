/*
 * Drives what follows a race: the screen after the finish (state 8), name entry (9), the standings
 * (10) and the cup progress they lead to. Tests either run a real cup race or fake a finished one
 * with finished(), then call endResults or enterStandings and check the table, points and progress
 * fields. They all share one canvas, so each sets the stage, round and scores it needs. restart()
 * then builds a second canvas from the same record stores to show what was saved.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AfterRaceTest extends GameTestSupport {
    // Taps at a player's pace, about half a second apart
    static void tap(int key, int times) {
        // With the 3 frames inside press, taps land 8 frames apart, close enough to stay on one
        // letter.
        for (int i = 0; i < times; i++) {
            press(key);
            frames(5);
        }
    }

    // A race on track 0 that kart 0 has just finished in the given places, with the given time
    static void finished(int[] places, int time) {
        canvas.stage = 0;
        canvas.round = 1;
        canvas.startRace();
        // rankings[place] holds a kart number; both are set after startRace so these values are
        // the ones read.
        canvas.rankings = places;
        canvas.score = time;
    }

    @Test
    public void qualifyingFinishLeadsToNameEntryAndTheTableKeepsIt() {
        choose(-5);
        choose(-5);
        choose(-5);
        frames(60);
        int lap = canvas.tileCurves.length << 16;
        // One lap is 1 << 16 per tile; this leaves kart 0 just 3000 short of the finish at 3 laps
        // plus 128 << 8.
        place(0, 3 * lap + (128 << 8) - 3000, 0, 2560);
        frames(60);
        assertEquals(8, canvas.gameState);
        int time = canvas.score;
        choose(-5);
        assertEquals(9, canvas.gameState);
        // Key '2' twice gives 'B', the pause moves on, '6' three times gives 'O', and the last
        // letter keeps its '.'.
        tap(50, 2);
        frames(20);
        tap(54, 3);
        press(-5);
        assertEquals(10, canvas.gameState);
        GameCanvas fresh = restart();
        assertEquals(time, fresh.tableScores[0][0]);
        assertArrayEquals(new char[] {'B', 'O', '.'}, fresh.tableNames[0][0]);
        assertArrayEquals(new char[] {'B', 'O', '.'}, fresh.playerName);
    }

    @Test
    public void nameEntryRules() {
        finished(new int[] {0, 1, 2, 3}, 90000);
        // Counts from 1, so 5 aims at index 4, the slot checked after the cancel.
        canvas.pendingRank = 5;
        enter(9, false);
        frames(1);
        // Taps on one key cycle through its letters and wrap
        tap(50, 3);
        assertEquals('C', canvas.inputText.charAt(0));
        tap(50, 2);
        // Five taps wrap back to 'A', so this key cycles through four characters.
        assertEquals("A..", canvas.inputText.toString());
        // A pause moves on to the next letter
        frames(20);
        assertEquals(1, canvas.cursorIndex);
        // Up and down step through the alphabet with wrap-around
        press(-1);
        assertEquals('A', canvas.inputText.charAt(1));
        tap(-2, 2);
        assertEquals('9', canvas.inputText.charAt(1));
        // The cursor stays within the name
        tap(-4, 3);
        assertEquals(2, canvas.cursorIndex);
        tap(-3, 4);
        assertEquals(0, canvas.cursorIndex);
        // Cancel keeps the old name
        press(35);
        assertEquals(10, canvas.gameState);
        assertArrayEquals(new char[] {'.', '.', '.'}, canvas.playerName);
        assertArrayEquals(new char[] {'.', '.', '.'}, canvas.tableNames[0][4]);
    }

    @Test
    public void entryGoesInRankOrderInAFullTable() {
        finished(new int[] {0, 1, 2, 3}, 25000);
        for (int rank = 0; rank < 5; rank++) {
            canvas.tableScores[0][rank] = 10000 * (rank + 1);
            canvas.tableNames[0][rank] = new char[] {(char) ('A' + rank), 'X', 'X'};
        }
        canvas.endResults();
        // 25000 falls between 20000 and 30000: index 2, which is rank 3 counting from 1.
        assertEquals(3, canvas.pendingRank);
        assertEquals(9, canvas.gameState);
        canvas.stateTicks = 0;
        frames(2);
        press(-5);
        assertArrayEquals(new int[] {10000, 20000, 25000, 30000, 40000}, canvas.tableScores[0]);
        assertEquals('C', canvas.tableNames[0][3][0]);
        assertEquals(0, canvas.pendingRank);
        // A time behind the whole table goes straight to the standings
        finished(new int[] {0, 1, 2, 3}, 45000);
        canvas.endResults();
        assertEquals(10, canvas.gameState);
    }

    @Test
    public void pointsGoByPlaceAndTheStandingsLeadToTheNextRace() {
        finished(new int[] {2, 0, 3, 1}, 90000);
        canvas.enterStandings();
        // Kart 2, first, gets 4; kart 0 gets 3, kart 3 gets 2, kart 1 gets 1, stored by kart
        // number.
        assertArrayEquals(new int[] {3, 1, 4, 2}, canvas.stageScores);
        assertArrayEquals(new int[] {2, 0, 3, 1}, canvas.stageOrder);
        assertEquals(2, canvas.round);
        assertEquals("1. Green kart 4@2. Red kart 3@3. Yellow kart 2@4. Blue kart 1", canvas.textArgs[0].toString());
        choose(-5);
        assertEquals(7, canvas.gameState);
        // stage * 4 + round - 1 = 0 + 2 - 1 = 1.
        assertEquals(1, canvas.lastLevel);
    }

    @Test
    public void continueResumesTheSavedCup() {
        canvas.stage = 1;
        canvas.round = 3;
        canvas.stageScores = new int[] {5, 6, 1, 0};
        canvas.saveProgress();
        // Cleared so the resumed values can only come from the saved record.
        canvas.stage = 0;
        canvas.round = 1;
        canvas.stageScores = new int[4];
        choose(-2, -5);
        assertEquals(2, canvas.gameState);
        choose(-5);
        assertEquals(7, canvas.gameState);
        assertEquals(6, canvas.lastLevel);
        assertArrayEquals(new int[] {5, 6, 1, 0}, canvas.stageScores);
    }

    @Test
    public void winningTheLastRoundUnlocksTheNextCup() {
        canvas.progress = 0;
        finished(new int[] {0, 1, 2, 3}, 90000);
        // The cup's last round; kart 0 wins it.
        canvas.round = 4;
        canvas.stageScores = new int[] {9, 9, 0, 0};
        canvas.enterStandings();
        assertEquals(1, canvas.progress);
        assertEquals(1, canvas.round);
        assertArrayEquals(new int[4], canvas.stageScores);
        choose(-5);
        assertEquals(0, canvas.gameState);
        choose(-5);
        frames(4);
        assertEquals(2, canvas.itemCount);
        GameCanvas fresh = restart();
        fresh.loadProgress();
        assertEquals(1, fresh.progress);
    }
}
