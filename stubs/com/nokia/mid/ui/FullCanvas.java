/*
 * Stand-in for the phone maker's UI API, which no registry serves: a Canvas in full-screen mode, so
 * that the soft keys reach keyPressed as -6 and -7. It holds only what GameBase uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
