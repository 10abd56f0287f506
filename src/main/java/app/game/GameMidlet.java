package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * -----------------------------------------------------------------------
 * MIDlet
 *
 * Entry and exit point of the application. It creates the display canvas
 * and runs the loop control program on a separate thread.
 * -----------------------------------------------------------------------
 */
public class GameMidlet extends MIDlet implements Runnable {

    // Threads
    private Thread loopThread = new Thread(this);
    // Shared objects
    public Display display;        // Screen management
    public GameCanvas canvas;    // User input, graphics and sound
    // Program control
    public byte busy;              // Active operation flag
    /**
     * run keeps looping until this is 0.
     */
    public volatile byte appState = 1; // Application state (1=init, 2=active, 0=quit)
    public long frameTime;
    /**
     * Target frame interval in milliseconds.
     */
    public long frameInterval;
    public long frameStart;
    public StringBuffer statusBuffer = null;
    public StringBuffer textBuffer = null;

    /**
     * Stores the given buffers directly; callers share them with this object.
     */
    public void setBuffers(StringBuffer text, StringBuffer status) {
        textBuffer = text;
        statusBuffer = status;
    }

    /**
     * -----------------------------------------------------------------------
     * GAME MIDLET INITIALISATION METHOD
     *
     * Sets up the display and creates and initialises the canvas, waiting
     * until the busy flag is cleared.
     * -----------------------------------------------------------------------
     */
    public GameMidlet() {

        // Set up the display screen
        display = Display.getDisplay(this);

        // Initialise / create the GameCanvas
        if (appState == 1) {

            canvas = new GameCanvas(this);
            busy = 1;
            canvas.initialize();
            // initialize() clears busy before it returns, so this loop ends at once.
            while (busy != 0) {
            }
        }
    }

    /**
     * -----------------------------------------------------------------------
     * The MIDlet 'startApp' method.
     * Shows the canvas and begins the execution of the looping thread,
     * only on the first call.
     * -----------------------------------------------------------------------
     */
    public void startApp() {
        // Guards against a second start after a pause; the thread and display are set up only
        // once.
        if (appState == 1) {
            display.setCurrent(canvas);
            loopThread.start();
            appState = 2;
        }
    }

    /**
     * -----------------------------------------------------------------------
     * The MIDlet 'pauseApp' method. Nothing is done on pause.
     * -----------------------------------------------------------------------
     */
    public void pauseApp() {
    }

    /**
     * -----------------------------------------------------------------------
     * The MIDlet 'destroyApp' method.
     * Releases the sound channels and marks the application as stopped.
     * -----------------------------------------------------------------------
     */
    public void destroyApp(boolean unconditional) {

        // Release all sound channels
        canvas.setVolume(0, 0);
        // Both channels 0 and 1 are silenced before being stopped.
        canvas.setVolume(1, 0);
        canvas.stopSound(0);
        canvas.stopSound(1);

        // Stop the game thread after the next pass
        appState = 0;
    }

    /**
     * ----------------------------------------------------------------------
     * THE LOOPING THREAD METHOD
     *
     * The 'run' method provides the looping control program. Each pass
     * repaints the canvas and waits for whatever is left of the frame
     * interval, or yields if there is none left.
     * ----------------------------------------------------------------------
     */
    public void run() {

        // Everything happens here
        while (appState != 0) {

            // Only update and redisplay if the canvas is shown
            try {

                if (canvas.isShown()) {

                    // Set the system busy flag - note that current flag status is not checked
                    busy = 1;
                    // Start the frame timer
                    frameStart = System.currentTimeMillis();
                    // Draw and flush the screen
                    canvas.repaint();
                    // Forces the pending repaint to finish before the frame time is measured, so
                    // the measurement includes drawing.
                    canvas.serviceRepaints();

                    // Determine the net interval to sleep for after this pass
                    frameTime = System.currentTimeMillis() - frameStart;

                    // Sleep if there is time left in the frame interval
                    if (frameTime < frameInterval) {
                        synchronized (this) {
                            // Sleeps only the remainder of the interval, e.g. frameInterval 50 and
                            // frameTime 12 waits 38 ms; a zero frameInterval never waits and
                            // yields instead.
                            this.wait(frameInterval - frameTime);
                        }

                        // Recomputed after the wait so frameTime covers the whole pass, including
                        // the sleep.
                        frameTime = System.currentTimeMillis() - frameStart;

                    } else {
                        // When drawing took the whole interval or more, yielding still lets other
                        // threads run before the next pass.
                        Thread.yield();
                    }

                    // Flag the canvas as not shown
                } else {
                    // While the canvas is not shown the loop waits a frame at a time without
                    // drawing, keeping this flag set; a bare spin could miss the canvas being shown.
                    canvas.hidden = true;
                    synchronized (this) {
                        this.wait(frameInterval);
                    }
                }

            } catch (InterruptedException ie) {
                // Ignored
            }
        }

        // Release resources and exit
        destroyApp(false);
        // Runs once appState becomes 0, which destroyApp sets; destroyApp is called here again, so
        // sound is released even when the loop ended some other way.
        notifyDestroyed();
    }
}
