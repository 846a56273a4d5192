/*
 * Drives a burrowing enemy: tick moves it, runs think, then picks an animation from state and
 * moveMode, and while moveMode is 2 loops a dig sequence that, once played through, leaves it
 * trailing underground with up to two recorded trail points. performAttack steps a three-stage
 * strike through attackStep (face the target, wait 500 ms, strike), and takeHit puts it into a
 * 1000 ms stagger as moveMode 4 that think ends by choosing a new move. draw shows dirt mounds
 * while trailing, the creature sprite while alive and a carcass otherwise, with screen positions
 * taken from 8-bit fixed-point coordinates.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Chaser2 extends Creature implements KeyHandler {

    Chaser2(GameScreen world, Animation anim, int variant) {
        super(world, 0, 0, 18, 2);
        this.variant = variant;
        animator = anim.shallowCopy();
        animator.delay = 140;
        // range lifts the result icon above the sprite in draw; strikeReach plus the player's
        // range is the hit distance in performAttack.
        range = 14;
        strikeReach = 45;
        trail = new Vector();
    }

    final void draw(Graphics g, Mover offset) {
        int screenX, screenY;
        // Sequence 12 is the stagger set by takeHit; while it plays and deathStage is 0 the sprite
        // is drawn at jitterPosition() instead of its real position.
        if (animator.sequence == 12 && deathStage == 0) {
            Mover jitter = jitterPosition();
            // Positions carry 8 fractional bits, so subtracting the camera offset and shifting
            // right by 8 gives screen pixels; the subtraction binds before the shift.
            screenX = jitter.curX - offset.curX >> 8;
            screenY = jitter.curY - offset.curY >> 8;
        } else {
            screenX = position.curX - offset.curX >> 8;
            screenY = position.curY - offset.curY >> 8;
        }

        // Maps the 0..255 heading to one of eight facing columns: adding 16 rounds to the nearest
        // 32-wide sector and 64 turns it a quarter, e.g. heading 0 gives (80 & 255) >> 5 = 2 and
        // heading 240 gives (320 & 255) >> 5 = 2.
        int direction = (targetHeading + 16 + 64 & 255) >> 5;

        if (trailing) {
            // The mound animation advances one of its four frames every 200 ms of game time, apart
            // from the creature animator.
            if (world.gameTime > nextMoundFrameTime) {
                nextMoundFrameTime = world.gameTime + 200;
                moundFrame = (moundFrame + 1) % 4;
            }

            // Older trail points are drawn first; with at most two points the third drawFrame
            // argument is 1 for index 0 and 0 for index 1, and the head mound at the creature
            // itself also uses 0.
            for (int index = trail.size() - 1; index >= 0; --index) {
                Mover trailPoint = (Mover) trail.elementAt(index);
                int trailX = trailPoint.curX - offset.curX >> 8;
                int trailY = trailPoint.curY - offset.curY >> 8;
                world.dirtMoundSprite.drawFrame(g, trailX, trailY, 3 - index - 2, 3, moundFrame);
            }

            world.dirtMoundSprite.drawFrame(g, screenX, screenY, 0, 3, moundFrame);
        } else if (deathStage == 0) {
            animator.draw(g, screenX, screenY, animator.frame, direction, 3);
            if (resultIcon > -1) {
                world.winLoseIcons.draw(g, screenX, screenY - range - world.winLoseIcons.frameHeights[0] - 2, resultIcon, 20);
            }
        } else {
            world.carcassSheet.draw(g, screenX, screenY, 0, 3);
        }

        // Focus 2 adds the burn overlay on top of whichever of the three body states was drawn.
        if (world.currentFocus == 2) {
            drawBurn(g, offset);
        }

    }

    /**
     * Per-tick logic run from tick after movement; trailing only holds while moveMode is 2.
     */
    final void think() {
        update(world.gameTime);
        // Leaving moveMode 2 ends trailing at once, so the mound drawing and the slime drops below
        // stop with it.
        if (moveMode != 2) {
            trailing = false;
        }

        // Variant 2 drops slime while trailing at random gaps under 750 ms, reusing the 16 shared
        // slimeTrail entries in ring order through nextSlime.
        if (trailing && variant == 2 && world.gameTime > nextSpawnTime) {
            nextSpawnTime = world.gameTime + world.randomBelow(750);
            world.slimeTrail[world.nextSlime].placeAt(position.curX, position.curY);
            world.actors.addElement(world.slimeTrail[world.nextSlime]);
            world.nextSlime++;
            world.nextSlime %= 16;
        }

        // Mode 4 is the stagger pause from takeHit; when nextActionTime passes the idle sequence
        // is restored and a new move is picked, its return value not being stored here.
        if (moveMode == 4) {
            if (world.gameTime > nextActionTime) {
                animator.setSequence(0);
                chooseNextMove();
            }
        }

        // Collisions are skipped during the strike stage, where performAttack does its own
        // distance test against the player.
        if (attackStep != 2) {
            checkCollisions(1);
        }

        // A pending turn is applied once and cleared, so one request gives one turnTowardTarget
        // call.
        if (turnPending) {
            turnTowardTarget();
            turnPending = false;
        }

    }

    final void tick(int delta) {
        super.tick(delta);
        // Once deathStage is 1 or more the creature no longer moves, thinks or animates; only the
        // base tick runs.
        if (deathStage >= 1) {
            return;
        }

        move(delta);
        think();
        if (state == 4) {
            if (moveMode == 0) {
                if (animator.sequence != 0) {
                    animator.setSequenceModeDelay(0, 2, 140);
                }
            }

            // Dig cycle on sequence 10: it plays forward, and at its last frame the creature
            // starts trailing at full speed; once nextActionTime passes while canStrike is false
            // it plays backward (step -1) and stops trailing, and reaching frame 0 backward sets
            // canStrike and turns playback forward again. The branches are exclusive, so the
            // reverse trigger wins over trailing when both could apply.
            if (moveMode == 2) {
                if (animator.sequence != 10) {
                    animator.setSequenceModeDelay(10, 1, 140);
                } else if (world.gameTime > nextActionTime && !canStrike && animator.step == 1) {
                    trailing = false;
                    animator.mode = 1;
                    animator.step = -1;
                    animator.lastFrame = 0;
                } else if (animator.step == -1 && animator.frame == 0) {
                    canStrike = true;
                    animator.step = 1;
                } else if (animator.frame == animator.lastFrame && animator.step == 1) {

                    // Only the first frame of a trailing run picks a new random heading and clears
                    // old trail points.
                    if (!trailing) {
                        heading = world.randomBelow(256);
                        targetHeading = heading;
                        trailing = true;
                        trail.removeAllElements();
                    }

                    // Every 400 ms a copy of the current position is appended; dropping the oldest
                    // first when two are held keeps the trail at two points at most.
                    if (world.gameTime > nextTrailTime) {
                        if (trail.size() == 2) {
                            trail.removeElementAt(0);
                        }

                        nextTrailTime = world.gameTime + 400;
                        trail.addElement(position.copy());
                    }

                    speed = maxSpeed;
                }
            }
        } else if (state == 5) {
            if (animator.sequence != 8) {
                animator.setSequenceModeDelay(8, 2, 140);
            }
        } else {
            // Any state other than 4 or 5 ends trailing and shows sequence 2 when faster than
            // minSpeed, sequence 0 otherwise.
            trailing = false;
            if (speed > minSpeed) {
                if (animator.sequence != 2) {
                    animator.setSequenceModeDelay(2, 2, 140);
                }
            } else if (animator.sequence != 0) {
                animator.setSequenceModeDelay(0, 2, 140);
            }
        }

        animator.update(world.gameTime, false);
    }

    final void onHit(Creature other) {
        // Kind 0 is handled as the player and cast to Player2.
        if (other.kind == 0) {
            Player2 player = (Player2) other;
            // The player can hurt it two ways: dashing into it while deathStage is 1, limited by a
            // 500 ms nextHitTime gap, or lunging into it while state is 4, which also ends the
            // lunge and sends the player recoiling along its own heading at half its maximum
            // speed.
            if (deathStage == 1 && player.dashUntil > world.gameTime && world.gameTime > player.nextHitTime) {
                player.nextHitTime = world.gameTime + 500;
                takeHit(other);
            } else if (state == 4 && player.lunging == 1) {
                player.nextHitTime = world.gameTime + 500;
                takeHit(other);
                player.lunging = 0;
                player.recoiling = true;
                player.recoilAngle = player.targetHeading;
                player.speed = player.maxSpeed >> 1;
            }
        } else {
            // Touching any other creature sets turnGoal to the reverse of its heading, e.g.
            // targetHeading 200 gives (128 + 200) & 255 = 72, since + binds before &.
            turnGoal = 128 + targetHeading & 255;
        }

    }

    final void performAttack() {
        int angle;
        int radius;
        // attackStep runs 0, 1, 2 and back to 0; each call does the work of one stage only.
        switch (attackStep) {
            case 0:
                // Stage 0 snaps the heading onto the target, plays sequence 4 once and sets the
                // strike for 500 ms later.
                targetHeading = GameScreen.angleBetweenPoints(position, target.position);
                heading = targetHeading;
                strikeTime = world.gameTime + 500;
                attackStep = 1;
                animator.setSequenceMode(4, 1);
                break;
            case 1:
                if (world.gameTime > strikeTime) {
                    attackStep = 2;
                    animator.setSequenceMode(6, 1);
                }
                break;
            case 2:
                // The strike lands when within strikeReach plus the player's range and once the
                // player's timers[0] has passed; each call during the strike sequence tests again.
                int reach = strikeReach + world.player.range;
                boolean inRange = GameScreen.pointDistance(position, world.player.position) < reach;
                if (inRange && world.gameTime > world.player.timers[0]) {
                    world.player.takeHit(this);
                }

                // At the strike sequence's last frame the attack ends: speed and velocity are
                // zeroed, the heading snaps back to the target and a new move mode is chosen.
                if (animator.frame == animator.lastFrame) {
                    // Variant 1 scatters all 16 slime entries: angle steps by 32 and radius grows
                    // by one slime width whenever angle wraps to 0 or radius is 0, so one lands at
                    // the centre, eight at one width (angles 0 to 224) and seven at two widths
                    // (angles 0 to 192).
                    if (variant == 1) {
                        angle = 0;
                        radius = 0;

                        for (int i = 0; i < 16; ++i) {
                            world.slimeTrail[world.nextSlime].placeAt(position.curX + radius * GameScreen.cosFromTable(angle), position.curY + radius * GameScreen.sinFromTable(angle));
                            world.actors.addElement(world.slimeTrail[world.nextSlime]);
                            angle = angle + 32 & 255;
                            if (angle == 0 || radius == 0) {
                                angle = 0;
                                radius += world.slugSlimeSheet.frameWidths[0];
                            }

                            ++world.nextSlime;
                            world.nextSlime %= 16;
                        }
                    }

                    attackStep = 0;
                    this.speed = 0;
                    velocity.curY = 0;
                    velocity.curX = 0;
                    targetHeading = GameScreen.angleBetweenPoints(position, target.position);
                    heading = targetHeading;
                    moveMode = chooseNextMove();
                }
            default:
                break;
        }
    }

    final void takeHit(Creature other) {
        // deathStage is saved before the base takeHit runs; the kill handling below runs only when
        // that saved value was not 1 and health is now 0 or less.
        int previousDeathStage = deathStage;
        super.takeHit(other);
        // Unless digging (2) or already staggered (4), a hit starts a 1000 ms stagger with
        // sequence 12, which think ends and draw shows jittered.
        if (moveMode != 2 && moveMode != 4) {
            moveMode = 4;
            animator.setSequenceMode(12, 1);
            nextActionTime = world.gameTime + 1000;
        }

        if (health <= 0 && previousDeathStage != 1) {
            world.countHit(0);
            world.addBonus(225);
            // An extra alert, level intro and resource count show when this level's first count
            // entry is 3.
            if (world.world.levelCounts[world.currentLevel][0] == 3) {
                playAlert();
                world.showLevelIntro();
                world.showResourceCount(3, 168, GameScreen.screenHeight * 3 / 4);
            }

            world.showResourceCount(0, 165, GameScreen.screenHeight * 3 / 4);
            // The current focus action is handled and focus reset to 0, which also ends the burn
            // overlay in draw.
            world.handleAction(world.currentFocus);
            world.currentFocus = 0;
        }

    }

    private int variant;
    /**
     * Dirt mound frame, cycling 0 to 3 every 200 ms.
     */
    private int moundFrame;
    private int strikeReach;
    private boolean trailing;
    private long nextMoundFrameTime;
    private long nextTrailTime;
    private long strikeTime;
    private long nextSpawnTime;
    /**
     * Holds at most two position copies, oldest first, recorded while trailing.
     */
    private Vector trail;
    private Animation animator;
}
