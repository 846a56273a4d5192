package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Archer extends Creature implements KeyHandler {

    int blocking;            // non-zero = blocking
    private int pose;        // animation sequence (0=idle, 2=blocking)
    private int blocker;     // 0 for spawn kind 3, otherwise 1
    private int spawnKind;   // spawn kind, indexes the kill counts
    private Animation sprite;

    Archer(GameScreen world, int x, int y, int kind) {
        super(world, x, y, 3, 0);
        range = 7;
        spawnKind = kind;

        // Random sprite variant
        sprite = world.foodSprites[world.randomBelow(5)].shallowCopy();
        sprite.delay = 140;

        blocker = (kind == 3) ? 0 : 1;
    }

    final void draw(Graphics g, Mover camera) {
        // Positions are fixed-point with 8 fractional bits; shifting by 8 gives pixels.
        int sx = (position.curX - camera.curX) >> 8;
        int sy = (position.curY - camera.curY) >> 8;
        // Convert heading to sprite row: (heading + 16) >> 5
        int row = (0xff & (targetHeading + 16)) >> 5;

        // Pose 2 draws from the selected sprite set to show the block pose.
        if (pose == 2) {
            world.foodSpriteSelected.draw(g, sx, sy, sprite.frame, row, 3);
        } else {
            sprite.draw(g, sx, sy, sprite.frame, row, 3);
        }
    }

    final void think() {
        // Only blocker archers idle on a timer while the player is not in action state 3; others
        // just engage when the target is the player.
        if (world.player != null && blocker == 1 && world.player.ability != 3) {
            if (state == 1 && target != null && target.kind == 0) {
                // Engage at full speed
                state = 3;
                baseSpeed = maxSpeed;
                // Engaging holds for 3 s before the idle check can fire.
                nextIdleTime = world.gameTime + 3000L;
            } else if (state != 0 && world.gameTime > nextIdleTime) {
                // Back to idle until a random later time
                state = 0;
                // Idle lasts 3 to 5 s, so archers do not all switch back together.
                nextIdleTime = world.gameTime + 3000L + world.randomBelow(2000);
            }
        } else if (state != 3 && target != null && target.kind == 0) {
            state = 3;
            baseSpeed = maxSpeed;
        }
        update(world.gameTime);
        checkCollisions(1);
        if (turnPending) {
            turnTowardTarget();
            turnPending = false;
        }
    }

    final void tick(int ticks) {
        super.tick(ticks);
        think();

        // While blocking or idle the archer stays put; move is skipped.
        if (pose == 2 || state == 0) {
            // Blocking or idle: animate only, no movement
            if (state == 0 && pose == 0 && blocker == 1) {
                // Start blocking
                pose = 2;
                blocking = 1;
                sprite.setSequenceModeDelay(pose, 1, 100);
                // Block sequence stops on frame 3 before it is reversed back to frame 0.
                sprite.lastFrame = 3;
            } else if (state != 0 && pose == 2 && sprite.step == 1) {
                // Play the block animation backwards
                sprite.mode = 1;
                sprite.step = -1;
                sprite.lastFrame = 0;
            } else if (state != 0 && pose == 2 && sprite.step == -1
                    && sprite.frame == 0) {
                // Block animation finished
                pose = 0;
                blocking = 0;
                sprite.step = 1;
                sprite.setSequenceModeDelay(pose, 2, 140);
            }
        } else {
            move(ticks);
        }
        sprite.update(world.gameTime, false);
    }

    final void onHit(Creature other) {
        if (other.kind == 3 || other.kind == 2) {
            return;
        }
        if (other.kind != 0) {
            return; // only the player counts
        }

        Player2 player = (Player2) other;
        // The player only scores on an archer during a dash; touching it otherwise does nothing
        // here.
        if (world.gameTime > player.dashUntil) {
            return; // only while the player's dash lasts
        }
        // A blocking archer, or one already spent, cannot be hit.
        if (blocking != 0 || removed) {
            return;
        }

        world.countHit(1);
        world.world.creaturesLeft[spawnKind][world.currentLevel]--;
        world.addBonus(1);
        // Heals by 1280, which is 5 whole units in 8-bit fixed point, capped at maxHealth.
        world.player.health = Math.min(
                world.player.health + 1280, world.player.maxHealth);

        Mover m = new Mover(
                (position.curX - world.camera.curX) >> 8,
                (position.curY - world.camera.curY) >> 8);
        m.setTarget(GameScreen.screenWidth >> 1, 0);
        world.showResourceCount(1, 166, (GameScreen.screenHeight * 3) / 4);
        world.showHelp = true;

        deathStage = 1;
        takeHit(other);
    }
}
