/*
 * A stationary creature that steps through a phase cycle: hidden, appearing, then taking turns
 * between a run of missile shots and a plain wait, before disappearing and moving elsewhere. Timed
 * phases end on phaseEnd against game time, animated ones on the sprite's last frame. tick
 * advances the sprite before think, so each phase check sees this tick's frame. onHit can cut the
 * cycle short with a kind-19 creature, and takeHit ends it when health runs out.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Spawner extends Creature implements KeyHandler {

    /**
     * Game-time deadline that ends phases 0, 1, 4 and 5.
     */
    private long phaseEnd;
    int cyclePhase;
    private int shotCount;
    private int shotsInRun;
    /**
     * Flipped on each pass through phase 2, so one pass starts a shooting run and the next a wait.
     */
    private int alternate;
    private Animation sprite;
    private boolean shotFired;
    private Creature pendingTarget;
    /**
     * One Missile is relaunched for every shot and added to actors at each launch.
     */
    private Missile projectile;

    Spawner(GameScreen world, Animation source) {
        super(world, 0, 0, 8, 3);
        super.target = world.player;
        sprite = source.shallowCopy();
        range = 62;
        sprite.delay = 200;
        // Placed at once; phaseEnd starts at 0, so the first phase ends on the next update.
        world.placeActor(this, true);
        anchored = true;
        targetHeading = 64;
        projectile = new Missile(world, 0, 0, 0, 0);
    }

    final void draw(Graphics g, Mover camera) {
        int sx = (position.curX - camera.curX) >> 8;
        int sy = (position.curY - camera.curY) >> 8;
        // Phase 0 is the hidden delay, so nothing is drawn then.
        if (cyclePhase != 0) {
            sprite.draw(g, sx, sy, sprite.frame, 0, 3);
        }
    }

    final void think() {
        long now = world.gameTime;
        int frame = sprite.frame;

        switch (cyclePhase) {
            case 0: // initial delay
                if (now > phaseEnd) {
                    cyclePhase = 1;
                    phaseEnd = now + 1000L;
                    sprite.setSequenceModeDelay(0, 2, 200);
                }
                break;

            case 1:
                if (now > phaseEnd) {
                    cyclePhase = 2;
                    sprite.setSequenceModeDelay(1, 1, 200);
                }
                break;

            case 2: // alternate between firing and waiting
                if (frame == sprite.lastFrame) {
                    if (alternate == 0) {
                        // Number of shots in this run, one more than randomBelow(3).
                        shotsInRun = world.randomBelow(3) + 1;
                        cyclePhase = 5;
                        sprite.setSequenceModeDelay(2, 2, 200);
                        phaseEnd = now + 2000L;
                        shotCount = 0;
                    } else {
                        cyclePhase = 4;
                        phaseEnd = now + 2000L;
                        sprite.setSequenceModeDelay(3, 2, 200);
                    }
                    alternate = (alternate + 1) % 2;
                }
                break;

            case 3: // reposition and restart the cycle
                if (frame == sprite.lastFrame) {
                    cyclePhase = 0;
                    // Hidden again for 2000 ms plus randomBelow(3000) before showing at the new
                    // place.
                    phaseEnd = now + 2000L + world.randomBelow(3000);
                    world.placeActor(this, true);
                }
                break;

            case 4:
                if (now > phaseEnd) {
                    cyclePhase = 3;
                    sprite.setSequenceModeDelay(6, 1, 200);
                }
                break;

            case 5: // delay before firing
                if (now > phaseEnd) {
                    cyclePhase = 6;
                    shotFired = false;
                    sprite.setSequenceModeDelay(5, 1, 100);
                }
                break;

            case 6: // firing missile
                // shotFired makes frame 4 fire only once per sequence though frame 4 may last
                // several updates.
                if (frame == 4 && !shotFired) {
                    shotCount++;
                    shotFired = true;
                    // Fired from the sprite's x and from half the sprite's width minus 20 below
                    // its y, along targetHeading, which the constructor sets to 64.
                    projectile.launch(
                            position.curX >> 8,
                            (position.curY >> 8) + (sprite.width >> 1) - 20,
                            0, targetHeading);
                    world.actors.addElement(projectile);
                }
                if (frame == sprite.lastFrame) {
                    // With shotsInRun 2, the first shot goes back to phase 5 for another 2000 ms
                    // wait; the second goes on to phase 3.
                    if (shotCount < shotsInRun) {
                        sprite.setSequenceModeDelay(2, 2, 200);
                        phaseEnd = now + 2000L;
                        cyclePhase = 5;
                    } else {
                        cyclePhase = 3;
                        sprite.setSequenceModeDelay(6, 1, 200);
                    }
                }
                break;

            case 7: // take the hit once the animation ends
                if (frame == sprite.lastFrame) {
                    cyclePhase = 3;
                    sprite.setSequenceModeDelay(6, 1, 200);
                    takeHit(pendingTarget);
                }
                break;
        }
    }

    final void tick(int ticks) {
        super.tick(ticks);
        sprite.update(world.gameTime, false);
        think();
    }

    final void onHit(Creature other) {
        if (other.kind == 0) {
            Player2 player = (Player2) other;
            // A player touching it in phase 2 recoils along its own heading at half its top speed.
            if (cyclePhase == 2) {
                player.recoiling = true;
                player.recoilAngle = player.targetHeading;
                player.speed = (short) (player.maxSpeed >> 1);
            }
        }
        // Catches a kind-19 creature only in phase 2 and only while currentFocus is 3.
        if (world.currentFocus == 3
                && other.kind == 19
                && (cyclePhase == 2 && sprite.frame == 3 || cyclePhase == 2)) {
            world.placeActor(other, null);
            cyclePhase = 7;
            sprite.setSequenceModeDelay(4, 1, 200);
            // Kept so that phase 7 can apply the hit once the animation ends.
            pendingTarget = other;
        }
    }

    final void takeHit(Creature other) {
        world.playSound(0, false);
        super.takeHit(other);
        moveMode = 0;
        if (health <= 0) {
            world.countHit(4);
            world.addBonus(300);
            // Zeroes the remaining count for this kind on the current level before the focus
            // action runs.
            world.world.creaturesLeft[kind][world.currentLevel] = 0;
            removed = true;
            world.handleAction(world.currentFocus);
            world.currentFocus = 0;
            world.countHit(3);
            world.showResourceCount(3, 168, (GameScreen.screenHeight * 3) / 4);
            world.unlockLevel(1);
        }
    }
}
