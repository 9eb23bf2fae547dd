package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Full-screen canvas that hands each key press to KEYPRESSED, which a subclass overrides.
 */
public abstract class FullCn extends Canvas {
    protected final void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    public void KEYPRESSED(int keyCode) {
    }
}
