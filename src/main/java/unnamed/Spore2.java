/*
 * MIDlet that creates one GameScreen, shows it and runs it on its own thread; later startApp and
 * pauseApp calls pass show/hide notices to that canvas. On destroy it stops sound and saves
 * progress when the game state is above zero, then clears running so the canvas thread can stop.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Spore2 extends MIDlet implements KeyHandler {

    static Display display;
    static GameScreen canvas;
    private Thread gameThread;
    private boolean started;

    protected void startApp() {
        // started stays true after the first call, so this branch handles every resume.
        if (started) {
            System.out.println("startApp() - resume");
            // Setting the canvas that is already shown would hide it again after the showNotify below.
            if (display.getCurrent() != canvas)
                display.setCurrent(canvas);
            canvas.showNotify();
            return;
        }
        System.out.println("startApp() - new");
        canvas = new GameScreen(this);
        display = Display.getDisplay(this);
        started = true;
        display.setCurrent(canvas);
        gameThread = new Thread(canvas);
        gameThread.start();
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean flag) {
        System.out.println("DestroyApp()");
        if (canvas != null) {
            if (canvas.state > 0) {
                canvas.soundPlayer.stop();
                // Progress is saved before running is cleared, while the screen still holds the
                // current level and player.
                canvas.tryUnlock(canvas.currentLevel);
                canvas.world.saveState();
                // The player is saved only when bit 0x100 of its partFlags is set.
                if (canvas.player != null && (canvas.player.partFlags & 0x100) != 0) {
                    canvas.world.saveCreature(canvas.player);
                }
            }
            canvas.running = false;
            canvas = null;
            gameThread = null;
        }
    }
}
