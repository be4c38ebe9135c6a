/*
 * Stand-in for Nokia UI API's FullCanvas, which no package registry serves.
 * It only gives GameCanvas the whole screen: full-screen mode is set here, so
 * getWidth/getHeight cover the display and the soft keys reach keyPressed
 * as the raw codes -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub declares no KEY_SOFTKEY1-style key constants.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
