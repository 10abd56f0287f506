package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves. It is a plain MIDP 2.0
 * Canvas that turns full-screen mode on, which is all the game takes from it.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Nokia's FullCanvas throws on addCommand; this one accepts commands.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
