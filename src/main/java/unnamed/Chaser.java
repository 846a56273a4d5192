/*
 * Enemy creature that wanders and then makes charge attacks against its target. tick runs the base
 * tick, move and think while the creature is alive, then picks an animation sequence from state,
 * moveMode and speed. performAttack steps through a charge: it faces the target and winds up,
 * records its own position as rushPoint, accelerates at the target for a time set by variant, then
 * heads back to rushPoint. onHit and takeHit handle contact both ways. A hit that lands during the
 * charge's attack step damages the player, a lunging player damages this creature, and a killing
 * blow awards score once and sets state 7.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Chaser-type enemy that pursues the player, alternates between approaching and a charge attack.
public final class Chaser
extends Creature
implements KeyHandler
{

    /**
     * Indexes GameData.chaseDelays. Value 2 also sets a player cooldown and plays a sound on a
     * landed hit.
     */
    private int  variant;
    /**
     * A shallow copy of world.enemySpider: it shares sprite and frame tables but keeps its own
     * frame and timing.
     */
    private Animation anim;
    /**
     * Set to the chaser's own position when a rush starts. Step 2 of the attack steers back to it.
     */
    private Mover rushPoint;

    Chaser(final GameScreen world, final int variant) {
        super(world, 0, 0, 7, 2);
        this.variant = variant;
        this.targetHeading = world.randomBelow(256);
        this.anim = world.enemySpider.shallowCopy();
        this.anim.delay = 140;
        // range is also used in draw to lift the result icon above the body.
        this.range = 25;
        this.rushPoint = new Mover(0, 0);
    }

    final void draw(final Graphics g, final Mover camera) {
        int dx;
        int dy;
        // The jittered position is used only while sequence 8 rests on its last frame, which
        // takeHit starts in mode 1.
        if (this.anim.sequence == 8 && this.anim.frame == this.anim.lastFrame && this.deathStage == 0) {
            final Mover jittered = this.jitterPosition();
            dx = jittered.curX - camera.curX;
            dy = jittered.curY - camera.curY;
        }
        else {
            dx = this.position.curX - camera.curX;
            dy = this.position.curY - camera.curY;
        }
        if (this.deathStage == 0) {
            // Positions are in 1/256 pixel units, hence the >> 8. Adding 16 rounds the 0 to 255
            // heading to one of 8 directions. For example, heading 48 gives 64 >> 5 = 2, so
            // Animation.draw uses the base sequence with a quarter turn of 1, while odd results
            // pick the next sequence.
            this.anim.draw(g, dx >> 8, dy >> 8, this.anim.frame, (0xFF & this.targetHeading + 16) >> 5, 3);
            if (this.resultIcon > -1) {
                this.world.winLoseIcons.draw(g, dx >> 8, (dy >> 8) - this.range - this.world.winLoseIcons.frameHeights[0] - 2, this.resultIcon, 20);
            }
        }
        else {
            this.world.carcassSheet.draw(g, dx >> 8, dy >> 8, 0, 3);
        }
        if (this.world.currentFocus == 2) {
            this.drawBurn(g, camera);
        }
    }

    final void tick(final int delta) {
        super.tick(delta);
        if (this.deathStage < 1) {
            this.move(delta);
            this.think();
            if (this.state == 4) {
                if (this.moveMode == 0 && this.anim.sequence != 0) {
                    this.anim.setSequenceModeDelay(0, 2, 180);
                }
                // Sequence 6 plays forward in mode 1 and rests on its last frame. Once
                // nextActionTime passes and canStrike is false, playback reverses with lastFrame
                // 0, so the frames run back to 0 and stay there. Reaching frame 0 going backward
                // sets canStrike. Example with 5 frames: 0 to 4, hold at 4, then 3, 2, 1, 0.
                if (this.moveMode == 2) {
                    if (this.anim.sequence != 6) {
                        this.anim.setSequenceModeDelay(6, 1, 100);
                        this.anim.lastFrame = this.anim.frameCount - 1;
                    }
                    else if (this.world.gameTime > this.nextActionTime && !this.canStrike && this.anim.step == 1) {
                        this.anim.mode = 1;
                        this.anim.step = -1;
                        this.anim.lastFrame = 0;
                    }
                    else if (this.anim.step == -1 && this.anim.frame == 0) {
                        this.canStrike = true;
                    }
                }
            }
            else if (this.state == 5) {
                if (this.anim.sequence != 12) {
                    this.anim.setSequenceModeDelay(12, 2, 140);
                }
            }
            else if (this.speed <= KeyHandler.minSpeed) {
                if (this.anim.sequence != 0) {
                    this.anim.setSequenceModeDelay(0, 2, 180);
                }
            }
            else if (this.anim.sequence != 2) {
                this.anim.setSequenceModeDelay(2, 2, 140);
            }
            // Passing false makes each step wait anim.delay, which the setSequenceModeDelay calls
            // above set, rather than the per-frame durations.
            this.anim.update(this.world.gameTime, false);
        }
    }

    final void think() {
        this.update(this.world.gameTime);
        // moveMode 4 is the stagger that takeHit sets. It lasts until nextActionTime, then the
        // animation resets and a new move is chosen.
        if (this.moveMode == 4 && this.world.gameTime > this.nextActionTime) {
            this.anim.setSequence(0);
            this.chooseNextMove();
        }
        if (this.state != 4) {
            this.checkCollisions(1);
        }
        // Turning is requested by performAttack and done here once per think.
        if (this.turnPending) {
            this.turnTowardTarget();
            this.turnPending = false;
        }
    }

    final void onHit(final Creature creature) {
        if (creature.kind == 0) {
            final Player2 player = (Player2)creature;
            // While dying, a dashing player gets a further hit at most every 500 ms, using
            // player.nextHitTime as the gate.
            if (this.deathStage == 1 && player.dashUntil > this.world.gameTime && this.world.gameTime > player.nextHitTime) {
                player.nextHitTime = this.world.gameTime + 500L;
                this.takeHit(creature);
                return;
            }
            // A contact during attackStep 1 ends the rush the same way a timeout does in
            // performAttack, then damages the player. The lunge check that follows runs on the
            // same contact, so both sides can be hit at once.
            if (this.state == 4) {
                if (this.attackStep == 1) {
                    this.rushing = false;
                    this.attackStep = 2;
                    this.nextActionTime = this.world.gameTime + 750L;
                    this.speed = KeyHandler.minSpeed << 4;
                    this.targetHeading = (this.heading = GameScreen.angleBetweenPoints(this.position, this.rushPoint));
                    if (this.variant == 2) {
                        player.cooldowns[3] = this.world.gameTime + 1500L;
                        this.world.playSound(16, false);
                    }
                    creature.takeHit(this);
                }
                // The player's counter-hit is gated for 500 ms, the lunge is cleared, and the
                // player recoils along its heading at half its maximum speed.
                if (player.lunging == 1) {
                    player.nextHitTime = this.world.gameTime + 500L;
                    this.takeHit(creature);
                    player.lunging = 0;
                    player.recoiling = true;
                    player.recoilAngle = player.targetHeading;
                    player.speed = player.maxSpeed >> 1;
                }
            }
        }
    }

    final void takeHit(final Creature creature) {
        // deathStage is read before super.takeHit so the score below is given only once, when this
        // hit kills.
        final int previousDeathStage = this.deathStage;
        super.takeHit(creature);
        // A staggered chaser plays sequence 8 for 1000 ms unless it is already in moveMode 2 or 4,
        // which keeps repeated hits from restarting it.
        if (this.moveMode != 2 && this.moveMode != 4) {
            this.moveMode = 4;
            // Sequence 8 in mode 1 holds its last frame, which draw shows at the jittered
            // position.
            this.anim.setSequenceMode(8, 1);
            this.nextActionTime = this.world.gameTime + 1000L;
        }
        if (this.health <= 0 && previousDeathStage != 1) {
            this.world.countHit(0);
            this.world.addBonus(225);
            // The extra alert, level intro and resource display happen only when the current
            // level's first count is 3.
            if (this.world.world.levelCounts[this.world.currentLevel][0] == 3) {
                this.playAlert();
                this.world.showLevelIntro();
                this.world.showResourceCount(3, 168, GameScreen.screenHeight * 3 / 4);
            }
            this.world.showResourceCount(0, 165, GameScreen.screenHeight * 3 / 4);
            this.world.pendingFocus = 0;
            this.state = 7;
        }
    }

    final void performAttack() {
        final long gameTime = this.world.gameTime;
        // attackStep runs 0 to 1 to 2 and back to 0: face the target, wind up, rush to the stored
        // point, then pick the next move.
        switch (this.attackStep) {
            case 0: {
                this.attackStep = 1;
                this.targetHeading = (this.heading = GameScreen.angleBetweenPoints(this.position, this.target.position));
                this.anim.setSequence(10);
                this.nextActionTime = gameTime + 750L;
                break;
            }
            // While rushing and before the deadline, speed doubles on every call up to maxSpeed <<
            // 2, aiming again each time. For example, speed 100 with maxSpeed 150 goes 200, 400,
            // then is capped at 600. While not rushing, this step just waits out the 750 ms
            // wind-up.
            case 1: {
                if (gameTime <= this.nextActionTime && this.rushing) {
                    this.speed = Math.min(this.speed << 1, this.maxSpeed << 2);
                    this.turnPending = true;
                    break;
                }
                if (gameTime > this.nextActionTime) {
                    if (this.rushing) {
                        this.rushing = false;
                        this.attackStep = 2;
                        this.nextActionTime = gameTime + 750L;
                        this.speed = KeyHandler.minSpeed << 4;
                        this.targetHeading = (this.heading = GameScreen.angleBetweenPoints(this.position, this.rushPoint));
                    }
                    else {
                        this.rushPoint.curX = this.position.curX;
                        this.rushPoint.curY = this.position.curY;
                        this.rushing = true;
                        this.anim.setSequenceModeDelay(4, 2, 140);
                        this.speed = this.baseSpeed << 1;
                        this.turnPending = true;
                        this.nextActionTime = gameTime + GameData.chaseDelays[this.variant];
                    }
                    break;
                }
                break;
            }
            case 2: {
                // On the way back, speed doubles per call up to maxSpeed << 1.
                this.speed = Math.min(this.speed << 1, this.maxSpeed << 1);
                this.targetHeading = (this.heading = GameScreen.angleBetweenPoints(this.position, this.rushPoint));
                // The rush ends on timeout, on arriving at the point, or when both velocity parts
                // drop to minSpeed or below; only positive values are tested.
                if (this.world.gameTime <= this.nextActionTime && (this.position.curX != this.rushPoint.curX || this.position.curY != this.rushPoint.curY) && (this.velocity.curX > KeyHandler.minSpeed || this.velocity.curY > KeyHandler.minSpeed)) {
                    break;
                }
                this.attackStep = 0;
                this.velocity.curY = (this.velocity.curX = 0);
                this.speed = 0;
                this.targetHeading = (this.heading = GameScreen.angleBetweenPoints(this.position, this.target.position));
                // The chosen move is stored in moveMode. Move 1 waits 750 ms before acting, and
                // every other move waits 1500 ms.
                if ((this.moveMode = this.chooseNextMove()) != 1) {
                    this.nextActionTime = gameTime + 1500L;
                    break;
                }
                this.nextActionTime = gameTime + 750L;
                break;
            }
        }
    }
}
