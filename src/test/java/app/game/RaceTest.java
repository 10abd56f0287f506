/*
 * Exercises racing (state 7) at two levels: whole races played through frames and key events, and
 * single steps of updateKart or updateObjects on a race set up by race(). Each kart is 19 ints in
 * kartStates: word 8 the distance run, 3 the place within the lap, 1 the sideways offset, 6 the
 * speed and 9 the flags. Slot 4 carries the fired missile. Distances use 1 << 16 per tile.
 * markerList holds int pairs whose first int is a position in 256ths of a tile and whose second
 * keeps the kind in bits 16 to 23 and a signed offset in its top byte.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RaceTest extends GameTestSupport {
    // Cup, cup 1, the first kart: the first race on track 0
    static void startCupRace() {
        choose(-5);
        choose(-5);
        choose(-5);
        frames(1);
    }

    @Test
    public void raceFromTheMainMenuRunsThreeLapsToTheFinish() {
        startCupRace();
        assertEquals(7, canvas.gameState);
        assertEquals(0x2000, canvas.kartStates[9] & 0x2000);
        int lap = canvas.tileCurves.length << 16;
        canvas.keyPressed(-1);
        int steer = 0;
        int frames = 0;
        boolean crossed = false;
        // Runs until the race's end raises pauseCount, capped at 6000 frames.
        while (canvas.pauseCount == 0 && frames++ < 6000) {
            // Held accelerate, steering back toward the middle of the road as a player would
            int want = canvas.kartStates[1] > 4096 ? -3 : canvas.kartStates[1] < -4096 ? -4 : 0;
            if (want != steer) {
                if (steer != 0) {
                    canvas.keyReleased(steer);
                }
                if (want != 0) {
                    canvas.keyPressed(want);
                }
                steer = want;
            }
            frames(1);
            // Notes a frame with the camera between 128 and 256 in position >> 8 units, just past
            // the point at 128 used by the finish check.
            crossed |= canvas.cameraPos >> 8 > 128 && canvas.cameraPos >> 8 < 256;
        }
        assertTrue(crossed);
        assertTrue(canvas.kartStates[8] >= 3 * lap + (128 << 8));
        assertTrue(canvas.timer > 0);
        assertEquals(canvas.timer * 60, canvas.score);
        assertEquals(canvas.rankings[canvas.rank], 0);
        frames(50);
        assertEquals(8, canvas.gameState);
    }

    @Test
    public void pauseMenuResumesTheSameRaceOrQuits() {
        startCupRace();
        frames(60);
        int timer = canvas.timer;
        press(35);
        assertEquals(6, canvas.gameState);
        choose(-5);
        assertEquals(7, canvas.gameState);
        // The timer moved only in the few frames after resuming, not while the pause menu ran.
        assertTrue(canvas.timer > timer && canvas.timer < timer + 10);
        // A hidden canvas pauses the race too
        canvas.hideNotify();
        frames(1);
        assertEquals(6, canvas.gameState);
        canvas.showNotify();
        choose(-2, -5);
        assertEquals(0, canvas.gameState);
    }

    // A race on the given track with every kart free to move
    static void race(int track) {
        canvas.stage = track / 4;
        canvas.round = track % 4 + 1;
        canvas.startRace();
        canvas.timer = 100;
        // Karts wait frozen behind the line until a test places them
        for (int k = 0; k < 4; k++) {
            canvas.kartStates[k * 19 + 9] |= 0x2000;
        }
    }

    // The first marker of a kind: 5 jump, 6 boost pad, 127 item box
    static int marker(int kind) {
        int i = 0;
        while ((canvas.markerList[i + 1] >> 16 & 0xFF) != kind) {
            i += 2;
        }
        return i;
    }

    static void update(int k, int times) {
        for (int i = 0; i < times; i++) {
            canvas.updateKart(k, 1);
        }
    }

    @Test
    public void itemBoxGivesAnItemAndHidesFor48Frames() {
        race(0);
        int box = marker(127);
        int pos = canvas.markerList[box] << 8;
        // + binds before <<, so this is (offset + 6) << 8, 6 units to the side of the box's own
        // offset.
        int x = (canvas.markerList[box + 1] >> 24) + 6 << 8;
        // 1000 short at speed 2560, so one step carries the kart onto the box.
        place(0, pos - 1000, x, 2560);
        canvas.updateKart(0, 0);
        assertEquals(0x40, canvas.kartStates[9] & 0xC0);
        // The box stays away until animFrame reaches this value, 48 frames on.
        assertEquals(canvas.animFrame + 48, canvas.markerDelay[box >> 1]);
        canvas.kartStates[6] = 0;
        for (int i = 0; i < 13; i++) {
            canvas.updateKart(0, 0);
        }
        // Stopped, 13 more steps turn the 0x40 state into 0x80, the state the missile test fires
        // from.
        assertEquals(0x80, canvas.kartStates[9] & 0xC0);
        canvas.animFrame += 47;
        place(1, pos - 1000, x, 2560);
        canvas.updateKart(1, 1);
        // At 47 frames the box is still away and kart 1 gets nothing; at 48 kart 2 gets an item.
        assertEquals(0, canvas.kartStates[19 + 9] & 0xC0);
        canvas.animFrame++;
        place(2, pos - 1000, x, 2560);
        canvas.updateKart(2, 1);
        assertEquals(0x40, canvas.kartStates[38 + 9] & 0xC0);
    }

    @Test
    public void boostPadRaisesTheSpeed() {
        race(0);
        int pad = marker(6);
        place(0, (canvas.markerList[pad] << 8) - 1000, (canvas.markerList[pad + 1] >> 24) + 10 << 8, 2560);
        canvas.updateKart(0, 0);
        // The pad lifts speed from 2560 to 4096 and sets flag 0x400.
        assertEquals(4096, canvas.kartStates[6]);
        assertEquals(0x400, canvas.kartStates[9] & 0x400);
    }

    @Test
    public void jumpRampLaunchesAndItsGapCrashesAGroundedKart() {
        race(0);
        int jump = marker(5);
        int start = canvas.markerList[jump];
        int length = canvas.markerList[jump + 1] & 0xFF;
        place(0, (start << 8) - 1000, 0, 2000);
        canvas.updateKart(0, 0);
        // Reaching the ramp at 2000 sets word 5 to 3328 and speed to 2560; the next step leaves
        // the ground.
        assertEquals(3328, canvas.kartStates[5]);
        assertEquals(2560, canvas.kartStates[6]);
        canvas.updateKart(0, 0);
        assertTrue(canvas.kartStates[2] > 0);
        // Kart 1 starts mid-gap, on the ground and slow, so it crashes (bit 4) and stops.
        place(1, start + length / 2 << 8, 0, 1000);
        canvas.updateKart(1, 1);
        assertEquals(4, canvas.kartStates[19 + 9] & 0x4);
        assertEquals(0, canvas.kartStates[19 + 6]);
        update(1, 4);
        // Back on the track past the gap, blinking
        assertEquals(0, canvas.kartStates[19 + 9] & 0x4);
        assertEquals(0x4000, canvas.kartStates[19 + 9] & 0x4000);
        // Four steps later it stands past start + length, blinking with 0x4000.
        assertTrue(canvas.kartStates[19 + 3] >> 8 > start + length);
    }

    @Test
    public void kartPastAnOpenEdgeFallsAndRespawns() {
        race(1);
        int tile = 0;
        // The first tile whose low three flag bits equal 1.
        while ((canvas.tileFlags[tile] & 7) != 1) {
            tile++;
        }
        // roadWidth << 7 is roadWidth * 256 / 2; 4000 more puts the kart beyond it.
        place(1, (tile << 16) + 1000, (canvas.roadWidth << 7) + 4000, 0);
        // place() keeps only the 0x38000 bits of the flags, so the 0x2000 from race() must be set
        // again, here and wherever karts are placed below.
        canvas.kartStates[19 + 9] |= 0x2000;
        canvas.updateKart(1, 1);
        // Bits 0xC read 4 while falling; eight steps later it respawns at x 0, blinking.
        assertEquals(4, canvas.kartStates[19 + 9] & 0xC);
        update(1, 8);
        assertEquals(0, canvas.kartStates[19 + 9] & 0x4);
        assertEquals(0x4000, canvas.kartStates[19 + 9] & 0x4000);
        assertEquals(0, canvas.kartStates[19 + 1]);
    }

    @Test
    public void missileHomesInAndAShieldAbsorbsIt() {
        race(0);
        place(0, 200000, 0, 0);
        place(1, 230000, 5000, 0);
        canvas.kartStates[19 + 9] |= 0x3000;
        canvas.kartStates[19 + 12] = 96;
        // Kart 0 fires a held missile (item 1)
        canvas.kartStates[9] |= 0x80;
        // Word 16 holds the item number shifted left 8; keysNew 0x10 fires it for this one step.
        canvas.kartStates[16] = 1 << 8;
        canvas.keysNew = 0x10;
        canvas.updateKart(0, 0);
        canvas.keysNew = 0;
        assertEquals(142, canvas.kartStates[4 * 19]);
        int x = 0;
        // Steps the missile in slot 4 until its place word becomes Integer.MIN_VALUE, keeping its
        // last sideways offset.
        for (int frame = 0; frame < 20 && canvas.kartStates[4 * 19 + 3] != Integer.MIN_VALUE; frame++) {
            canvas.drawRace(graphics);
            x = canvas.kartStates[4 * 19 + 1];
            canvas.updateObjects();
        }
        // Positive, so it moved toward kart 1's side.
        assertTrue(x > 0);
        assertEquals(Integer.MIN_VALUE, canvas.kartStates[4 * 19 + 3]);
        // Afterwards 0x1000 is gone and neither 0x4 nor 0x8 is set: the hit took that bit instead
        // of crashing the kart.
        assertEquals(0x2000, canvas.kartStates[19 + 9] & 0x300C);
    }

    @Test
    public void placesFollowTheDistanceRun() {
        race(0);
        int[] distance = {300000, 100000, 400000, 200000};
        for (int k = 0; k < 4; k++) {
            place(k, distance[k], 0, 0);
            canvas.kartStates[k * 19 + 9] |= 0x2000;
        }
        frames(1);
        // Ordered by distance: kart 2 at 400000, kart 0, kart 3, then kart 1 at 100000.
        assertEquals(2, canvas.placeOrder[0]);
        assertEquals(0, canvas.placeOrder[1]);
        assertEquals(3, canvas.placeOrder[2]);
        assertEquals(1, canvas.placeOrder[3]);
    }

    @Test
    public void roadRowsFollowTheProjectionAndTheCurvature() {
        race(0);
        for (int tile = 0; tile < canvas.tileCurves.length; tile++) {
            place(0, (tile << 16) + 5120 + 2560, 0, 0);
            canvas.kartStates[9] |= 0x2000;
            frames(1);
            assertEquals(149, canvas.topRow);
            assertEquals((canvas.cameraPos >> 8) + 1, canvas.rowDepth[207]);
            for (int y = canvas.topRow + 1; y < 208; y++) {
                assertTrue(canvas.rowDepth[y] < canvas.rowDepth[y - 1]);
                int dist = canvas.rowDepth[y] - (canvas.cameraPos >> 8);
                // At dist 64, 64 * 380 / 576 = 42, so the row is 166, within 1.
                assertEquals(y, 208 - dist * 380 / (dist + 512), 1);
                // The row's road width shrinks linearly with depth and would reach 0 at a depth of
                // 112.
                assertEquals(canvas.roadWidth - canvas.roadWidth * dist / 112, canvas.rowScales[y]);
            }
            // Far rows bend the way the tile curves
            int bend = canvas.rowLeft[canvas.topRow] + canvas.rowScales[canvas.topRow] / 2 - canvas.rowLeft[207]
                    - canvas.rowScales[207] / 2;
            // bend is the road centre at the top row minus that at row 207; its sign must match
            // the tile's curvature.
            int curve = canvas.tileCurves[tile];
            assertEquals(tile + ": " + bend, Integer.signum(curve), Integer.signum(bend));
        }
    }

    @Test
    public void sceneDrawsKartsBoxesAndObstaclesFromTheFarthest() {
        GameCanvas started = canvas;
        // Notes the track place of each kart and object in the order they are drawn
        final List<Integer> drawn = new ArrayList<>();
        // These overrides record the depth >> 8 of each object and the place of each kart, in
        // drawing order.
        canvas = new GameCanvas(midlet) {
            public void drawObject(int x, int height, int depth, int sprite) {
                drawn.add(depth >> 8);
            }

            public void drawVehicle(int kart) {
                drawn.add(kartStates[kart * 19 + 3] >> 8);
            }
        };
        try {
            canvas.initialize();
            race(0);
            int box = canvas.markerList[marker(127)];
            // Kart 1 just past the item box, kart 2 before it, kart 3 out of sight ahead
            int[] places = {box - 60, box + 10, box - 30, box + 200};
            for (int k = 0; k < 4; k++) {
                place(k, places[k] << 8, 0, 0);
                canvas.kartStates[k * 19 + 9] |= 0x2000;
            }
            // The first frame settles the scene; only the second is recorded.
            frames(1);
            drawn.clear();
            frames(1);
            // Kart 1, 10 past the box, is drawn before the box, and no entry is farther than the
            // one before it.
            assertTrue(drawn.toString(), drawn.indexOf(box + 10) >= 0 && drawn.indexOf(box + 10) < drawn.indexOf(box));
            for (int i = 1; i < drawn.size(); i++) {
                assertTrue(drawn.toString(), drawn.get(i) <= drawn.get(i - 1));
            }
        } finally {
            // Restores the shared canvas for later tests.
            canvas = started;
        }
    }
}
