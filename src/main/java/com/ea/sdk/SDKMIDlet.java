/*
 * Runs the game on one background thread driven by the MIDlet lifecycle: the first startApp builds
 * the canvas and starts the thread, later calls resume it, and pauseApp pauses it. While paused,
 * the run loop only polls; otherwise each frame starts the engine once, then updates, repaints and
 * sleeps out what is left of frameDelay. destroyApp clears running and waits for the loop to set
 * finished, and the loop calls destroyApp itself when stopRunning ended it.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.SoundManager;
import unnamed.AppLauncher;
import unnamed.GameCanvas2;
import unnamed.GameState;
import unnamed.GameEngine;
import unnamed.Config;
import unnamed.ResourceLoader;

public class SDKMIDlet extends MIDlet implements Runnable {

    /**
     * Frame length in ms: a frame whose work takes 10 ms sleeps the other 15, and one taking 40 ms
     * still sleeps 1 ms.
     */
    private static long frameDelay = 25; // ms between frames
    public static SDKMIDlet instance;

    /**
     * Static so stopRunning can end the loop without a reference; volatile because the lifecycle
     * thread writes it and the game thread reads it.
     */
    private static volatile boolean running = false;
    private volatile boolean finished = false;
    /**
     * Tells run whether destroyApp already ran, so run calls it only when the loop ended through
     * stopRunning.
     */
    private volatile boolean destroyRequested = false;

    private GameCanvas2 gameCanvas = null;

    public boolean paused = false;
    private long pauseStartTime = 0L;
    /**
     * Adds up pause lengths in ms across every pause/resume pair.
     */
    public long totalPausedTime = 0L;
    private boolean initialized = false;

    public SDKMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // gameCanvas is null only on the first call, which separates a first start from a resume.
        if (gameCanvas == null) {
            AppLauncher.init(this);
            gameCanvas = new GameCanvas2();
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.setFullScreenMode(true);
            // Set before the thread starts, so that a destroyApp that comes first waits for it.
            running = true;
            finished = false;
            destroyRequested = false;
            new Thread(this).start();
        } else {
            resumeGame();
        }
    }

    protected void pauseApp() {
        if (gameCanvas != null) {
            pauseGame();
        }
    }

    protected void destroyApp(boolean unconditional) {
        // Waits only if the thread was started and is still looping; when stopRunning ended the
        // loop, run calls this with running false and it goes straight to notifyDestroyed.
        if (gameCanvas != null && running) {
            running = false;
            destroyRequested = true;
            // Spins until the game thread finishes its current frame and sets finished, so the app
            // is not torn down mid-frame.
            while (!finished) {
                Thread.yield();
            }
        }
        notifyDestroyed();
    }

    public final void resumeGame() {
        if (paused) {
            // Pausing at 10000 and resuming at 13500 adds 3500 ms.
            totalPausedTime += System.currentTimeMillis() - pauseStartTime;
            GameCanvas2.resume();
            paused = false;
        }
    }

    public final void pauseGame() {
        if (!paused) {
            pauseStartTime = System.currentTimeMillis();
            // The engine, key and sound changes need a loaded config; the paused flag and
            // stopCurrent apply either way.
            if (gameCanvas.config != null) {
                GameEngine.heldKeys = 0;
                GameEngine.pauseRequested = true;
                SoundManager.pause();
                SoundManager.applySetting();
                GameState.enterPause();
            }
            paused = true;
            ResourceLoader.getInstance().stopCurrent();
        }
    }

    public void run() {
        // Canvas setup runs here, on the game thread, once.
        if (!initialized) {
            initialized = true;
            gameCanvas.init();
        }

        while (running) {
            if (paused) {
                try { Thread.sleep(500L); } catch (Exception e) {}
            } else {
                // Taken before the frame's work so that its time is taken out of the sleep.
                long frameEnd = System.currentTimeMillis() + frameDelay;

                gameCanvas.beginFrame();

                // The first frame starts the engine, later frames update it
                try {
                    Config config = gameCanvas.config;
                    if (GameEngine.screen != null) {
                        if (config.started) {
                            GameEngine.update();
                        } else {
                            // Set before start, so a start that throws is not tried again and
                            // later frames go to update.
                            config.started = true;
                            try {
                                GameEngine.start();
                            } catch (Exception e) {
                                e.getMessage();
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Repaint
                gameCanvas.repaint();
                gameCanvas.serviceRepaints();

                // Frame timing
                long sleepTime = frameEnd - System.currentTimeMillis();
                try {
                    Thread.sleep(sleepTime < 1L ? 1L : sleepTime);
                } catch (InterruptedException e) {}
            }
        }

        // Set before the destroyApp call below, since destroyApp waits for this flag when running
        // is still set.
        finished = true;
        if (!destroyRequested) {
            destroyApp(false);
        }
    }

    public static void stopRunning() {
        running = false;
    }

    public static String appProperty(String key) {
        return instance.getAppProperty(key);
    }
}
