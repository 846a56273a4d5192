package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Guard extends Creature implements KeyHandler {

    private int halfRange;         // half of range
    int  guardState;               // state machine (0-3)
    private long blastTime;        // end of the windup
    private long deadline;         // time after which it winds up regardless
    private Mover spawnPoint;      // second position checked by the blast
    private int spawnRadius;       // range used for the spawnPoint check
    private Animation sprite;

    Guard(GameScreen world, int x, int y, Mover spawnPoint, int spawnRadius) {
        // Kind 20; detonate ignores other kind-20 creatures so guards never set each other off.
        super(world, x, y, 20, 3);
        this.spawnPoint = spawnPoint;
        this.spawnRadius = spawnRadius;
        range = 15;

        sprite = world.enemyExploder.shallowCopy();
        sprite.delay = 140;

        // Initial heading: face player
        byte h = world.player.position.curX > super.position.curX ? (byte) 32 : (byte) 96;
        targetHeading = h;
        heading = h;

        halfRange = range >> 1;
        // After 12 s the guard winds up even if the player was never reached.
        deadline = world.gameTime + 12000L;
        aggressive = true;
    }

    final void draw(Graphics g, Mover camera) {
        int dx = super.position.curX - camera.curX;
        int dy = super.position.curY - camera.curY;

        switch (guardState) {
            default:
                // Directional row from heading
                int row = (0xff & (targetHeading + 16)) >> 5;
                sprite.draw(g, dx >> 8, dy >> 8, sprite.frame, row, 3);
                return;

            case 3:
                // Explosion drawn at the guard's position
                world.boomSprite.position.curX = dx;
                world.boomSprite.position.curY = dy;
                world.boomSprite.draw(g, 3, -1);
                return;
        }
    }

    final void think() {
        switch (guardState) {
            case 0: // Stay near the leader until far enough away
                // Speed is kept at least guardMinSpeed in the approach states.
                speed = (short) Math.max(guardMinSpeed, speed);
                turnTowardTarget();
                int leaderReach = range + leader.range;

                // Leaves the leader only once farther than range plus both reaches; aggressive is
                // cleared at the switch.
                boolean nearLeader = GameScreen.pointDistance(super.position, leader.position) < (halfRange << 1) + leaderReach;
                if (!nearLeader) {
                    guardState = 1;
                    aggressive = false;
                }
                return;

            case 1: // Chase: pursue player, wind up when close
                // Until nextMoveTime passes it only steers toward the target.
                if (world.player == null || world.gameTime <= nextMoveTime) {
                    speed = (short) Math.max(guardMinSpeed, speed);
                    turnTowardTarget();
                    return;
                }

                speed = (short) Math.max(guardMinSpeed, speed);
                turnTowardTarget();

                if (world.gameTime <= nextMoveTime) {
                    return;
                }

                int playerReach = range + world.player.range;
                boolean nearPlayer = GameScreen.pointDistance(super.position, world.player.position) < playerReach + halfRange;
                // A 1 in 5 chance per update to start turning toward the player angle.
                if (turnMode == 0 && world.randomBelow(5) == 0) {
                    turnMode = 1;
                    turnGoal = 0xff & GameScreen.angleBetweenPoints(super.position, world.player.position);
                }

                // Wind up if the player is close enough or the deadline expired
                if (nearPlayer || world.gameTime > deadline) {
                    guardState = 2;
                    sprite.setSequence(2);
                    blastTime = world.gameTime + 600L;
                    // Speed 0 holds the guard still during the 600 ms windup.
                    speed = 0;
                }
                return;

            case 2: // Windup: 600ms delay before the blast
                // The blast resolves once, the frame state moves to 3 at the same time.
                if (world.gameTime > blastTime) {
                    guardState = 3;
                    world.boomSprite.currentTrack.restart();

                    // Blast checks both the player and spawnPoint
                    int playerReach2 = range + world.player.range;
                    int playerDist = GameScreen.pointDistance(super.position, world.player.position);
                    int spawnReach = range + spawnRadius;
                    int spawnDist = GameScreen.pointDistance(super.position, spawnPoint);

                    boolean playerHit = playerDist < playerReach2 + halfRange;
                    boolean spawnHit = spawnDist < spawnReach + halfRange;

                    if (playerHit) {
                        world.player.takeHit(this);
                    }
                    if (spawnHit) {
                        // Hitting spawnPoint damages the leader, not spawnPoint itself.
                        leader.takeHit(this);
                    }
                    world.playSound(5, false);
                }
                return;

            case 3: // Explode: remove once the explosion animation ends
                world.boomSprite.update(world.frameDelta);
                if (!world.boomSprite.currentTrack.playing) {
                    // Marked used and the level countdown reduced when the explosion ends; state
                    // stays 3, so this repeats each update after that.
                    removed = true;
                    world.countdown--;
                }
                return;
        }
    }

    final void tick(int ticks) {
        super.tick(ticks);
        // Collisions are checked only while chasing.
        if (guardState == 1) {
            checkCollisions(1);
        }
        think();
        move(ticks);
        sprite.update(world.gameTime, false);
    }

    final void onHit(Creature other) {
        if (other.kind != 5) {
            detonate(other);
        }
    }

    final void takeHit(Creature other) {
        // Once exploding, hits apply normally; before that any contact triggers the blast.
        if (guardState == 3) {
            super.takeHit(other);
            return;
        }
        detonate(other);
    }

    // Explode on contact with a creature of kind 0 or 5
    private void detonate(Creature other) {
        if (other.kind == 20) {
            return;
        }
        if (guardState == 3) { // already exploding
            return;
        }
        if (other.kind != 0 && other.kind != 5) {
            return;
        }
        // Kind 5 creatures only set it off after it has left its leader.
        if (other.kind != 0 && guardState == 0) {
            return;
        }
        // Explodes only while the world is in state 3.
        if (world.state != 3) {
            return;
        }

        guardState = 3;
        world.boomSprite.currentTrack.restart();
        other.takeHit(this);
        world.playSound(5, false);
    }

}
