package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's UI extension class, which no registry serves: a Canvas that takes the
 * whole screen. The game draws its own soft-key bar and routes the soft keys itself.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
