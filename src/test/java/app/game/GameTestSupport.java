package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host and drives its canvas frame by frame.
 */
public class GameTestSupport {
    public static GameMidlet midlet;
    public static GameCanvas canvas;
    public static Graphics graphics;
    // Whether the MIDlet's own loop built the main menu before it was stopped
    public static boolean menuByLoop;
    // How many sound players the start loaded
    public static int soundsLoaded;

    @BeforeClass
    public static void startMidlet() throws Exception {
        start();
    }

    // Each test begins on the main menu, its cursor on the first item
    @Before
    public void mainMenu() {
        // Keys held or queued by the previous test would otherwise act in this one.
        canvas.resetKeys();
        canvas.menuSelection[0] = 0;
        enter(0, false);
    }

    public static GameCanvas start() throws Exception {
        // With memory RMS, record stores last only for this JVM and are shared by every restart()
        // canvas.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "app.game.GameMidlet",
                "--propertiesjad", "GameMidlet.jad"});
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        graphics = Image.createImage(176, 208).getGraphics();
        canvas = midlet.canvas;
        // Waits at most 500 * 20 ms = 10 s for the menu to settle.
        for (int wait = 0; wait < 500 && canvas.menuTransition != 1; wait++) {
            Thread.sleep(20);
        }
        menuByLoop = canvas.gameState == 0 && canvas.itemCount == 5 && canvas.menuTransition == 1;
        for (int i = 0; i < canvas.soundCount; i++) {
            soundsLoaded += canvas.soundPlayers[i] != null ? 1 : 0;
        }
        // Stop the loop; the tests run the frames from here on
        midlet.appState = 0;
        // Gives the loop thread time to see appState 0 before the tests call paint themselves.
        Thread.sleep(300);
        // Stopping hid the canvas and freed its sounds
        canvas.showNotify();
        canvas.hidden = false;
        return canvas;
    }

    // Enters a screen from outside a frame, as paint's own transitions do
    public static void enter(int state, boolean page) {
        canvas.enterScreen(state, page);
        // Reset after enterScreen, so the screen's timed steps count from zero.
        canvas.stateTicks = 0;
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.paint(graphics);
        }
    }

    // A key tapped between two frames, then the frames for the queue to pass it on
    public static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        // GameStartTest shows that a tap needs two queue passes before it reaches keysNew.
        frames(3);
    }

    // Waits for a menu's items to slide in, presses the keys, and lets the items slide out
    public static void choose(int... keys) {
        // At most 40 frames for menuTransition to reach 1.
        for (int i = 0; i < 40 && canvas.menuTransition != 1; i++) {
            frames(1);
        }
        for (int key : keys) {
            press(key);
        }
        // Eight frames for the slide-out and the entry of the next screen.
        frames(8);
    }

    // A fresh canvas that reads the same record stores, as after a restart
    public static GameCanvas restart() {
        // Same midlet, fresh fields: only what was saved carries over.
        GameCanvas fresh = new GameCanvas(midlet);
        fresh.initialize();
        return fresh;
    }

    // Puts kart k at a place on the track, grounded, with only its type and skill bits
    static void place(int k, int pos, int x, int speed) {
        int lap = canvas.tileCurves.length << 16;
        int[] kart = canvas.kartStates;
        // 19 ints per kart: [8] distance run, [3] place within the lap, [1] sideways x, [6] speed.
        kart[k * 19 + 8] = pos;
        // Adding lap first keeps pos down to -lap from going negative: -3000 becomes lap - 3000.
        kart[k * 19 + 3] = (pos + lap) % lap;
        kart[k * 19 + 1] = x;
        kart[k * 19 + 2] = kart[k * 19 + 4] = kart[k * 19 + 5] = kart[k * 19 + 10] = 0;
        kart[k * 19 + 6] = speed;
        // This also clears 0x2000, so tests that run karts set it again afterwards.
        kart[k * 19 + 9] &= 0x38000;
    }
}
