/*
 * Creature hazard, drawn with a copy of the slug animation, that hurts the player on contact.
 * While alive and phase3 is 0, think runs the base update, checks collisions and turns toward its
 * target. A nonzero phase3 instead sets state 8 and slows the creature when it is below baseSpeed.
 * After a random interval, it places the next of three reusable Cursor sparks at its own position,
 * in round-robin order. tick pauses thinking and movement while currentFocus is 1, or while player
 * statLevels[3] is 6 and cooldowns[7] has not yet passed, but the animation keeps running.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Hazard that spawns spark objects (Cursor instances) on a timer and hurts the player on contact.
public final class Explosion
extends Creature
implements KeyHandler
{

    private long     nextSparkTime;
    int              phase3;
    private Animation anim;
    private Cursor[] sparks;
    private int      sparkIndex;

    Explosion(final GameScreen world, final int id) {
        super(world, 0, 0, 4, 1);
        this.sparks = new Cursor[3];
        this.range = 23;
        this.anim = world.enemySlug.shallowCopy();
        this.anim.delay = 140;
        this.nextSparkTime = 0L;
        for (int i = 0; i < this.sparks.length; ++i) {
            this.sparks[i] = new Cursor(world);
        }
    }

    final void draw(final Graphics g, final Mover camera) {
        final int screenX = this.position.curX - camera.curX >> 8;
        final int screenY = this.position.curY - camera.curY >> 8;
        // Adding 64 turns the direction a quarter further than in Chaser's draw.
        final int direction = (0xFF & this.targetHeading + 16 + 64) >> 5;
        if (this.deathStage == 0) {
            this.anim.draw(g, screenX, screenY, this.anim.frame, direction, 3);
        }
    }

    final void think() {
        if (this.deathStage == 0) {
            if (this.phase3 == 0) {
                this.update(this.world.gameTime);
                this.checkCollisions(1);
                this.turnPending = true;
            }
            else {
                this.state = 8;
                if (this.speed < this.baseSpeed) {
                    // Speed scales by speedDecay/256 on each think.
                    this.speed = KeyHandler.speedDecay * this.speed >> 8;
                }
            }
            if (this.world.gameTime > this.nextSparkTime) {
                this.nextSparkTime = this.world.gameTime + this.world.randomBelow(1000);
                // The flag is read before placeAt, which may change it; the spark is added to
                // actors only when the flag was true.
                final boolean wasSpent = this.sparks[this.sparkIndex].removed;
                this.sparks[this.sparkIndex].placeAt(this.position.curX, this.position.curY);
                if (wasSpent) {
                    this.world.actors.addElement(this.sparks[this.sparkIndex]);
                }
                // Cycles the spark index 0, 1, 2, 0, so a spark is only moved again after the
                // other two have been placed.
                this.sparkIndex = (this.sparkIndex + 1) % 3;
            }
            if (this.turnPending) {
                this.turnTowardTarget();
                this.turnPending = false;
            }
        }
    }

    final void tick(final int delta) {
        super.tick(delta);
        if ((this.world.player.statLevels[3] != 6 || this.world.gameTime >= this.world.player.cooldowns[7]) && this.world.currentFocus != 1) {
            this.think();
            this.move(delta);
        }
        this.anim.update(this.world.gameTime, false);
    }

    final void onHit(final Creature creature) {
        if (creature.kind == 0 && this.world.currentFocus != 1) {
            final Player2 player = (Player2)creature;
            // player.cooldowns[0] limits this contact damage to once every 1500 ms.
            if (this.deathStage == 0 && player.cooldowns[0] < this.world.gameTime) {
                this.world.vibrate();
                player.cooldowns[0] = this.world.gameTime + 1500L;
                this.world.playSound(6, false);
                this.world.showCenteredText(155, 0);
                creature.takeHit(this);
            }
        }
    }
}
