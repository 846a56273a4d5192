package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Kind 17: food that wanders and runs from the player. It is worth three food (GameScreen
 * counts kind 17 three times in limits[level][1]): each dash into it is one bite, the third one
 * eats it up.
 */
public final class Critter extends Creature implements KeyHandler {

    private int bites;
    private long nextBiteTime;
    private Animation sprite;

    Critter(GameScreen world) {
        super(world, 0, 0, 17, 0);
        range = 9;
        targetHeading = heading = world.randomBelow(256);
        sprite = world.foodSprites[world.randomBelow(world.foodSprites.length)].shallowCopy();
        sprite.delay = 140;
    }

    final void draw(Graphics g, Mover camera) {
        int dx = position.curX - camera.curX >> 8;
        int dy = position.curY - camera.curY >> 8;
        // Heading runs 0..255. Adding 16 and shifting by 5 rounds it to the nearest of 8 facings,
        // and the mask wraps 240..255 back to facing 0.
        sprite.draw(g, dx, dy, sprite.frame, (0xFF & targetHeading + 16) >> 5, 3);
    }

    final void tick(int delta) {
        super.tick(delta);
        think();
        // State 0 is resting and does not move.
        if (state != 0) {
            move(delta);
        }
        sprite.update(world.gameTime, false);
    }

    final void think() {
        // Runs from the player at full speed while it is near, otherwise wanders (half speed)
        // and rests.
        if (target != null && target.kind == 0) {
            if (state != 3) {
                state = 3;
                baseSpeed = maxSpeed;
            }
        } else if (state == 3) {
            startWandering();
        }
        update(world.gameTime);
        if (state != 0) {
            // While moving, speed never falls below the base speed of the current mode.
            speed = Math.max(speed, baseSpeed);
        }
        checkCollisions(1);
        // A pending turn is carried out once, then cleared.
        if (turnPending) {
            turnTowardTarget();
            turnPending = false;
        }
    }

    final void onHit(Creature other) {
        // A critter already eaten in this frame takes no more bites.
        if (other.kind != 0 || removed) {
            return;
        }
        Player2 player = (Player2) other;
        // Bites count only during the player's dash, and at most one per 500 ms, so one long touch
        // is not three bites.
        if (world.gameTime > player.dashUntil || world.gameTime < nextBiteTime) {
            return;
        }
        nextBiteTime = world.gameTime + 500L;
        world.countHit(1);
        world.addBonus(1);
        // 1280 is 5 health in 8.8.
        world.player.health = Math.min(world.player.health + 1280, world.player.maxHealth);
        world.showResourceCount(1, 166, GameScreen.screenHeight * 3 / 4);
        if (++bites >= 3) {
            // The level's count drops only on the third bite, when the critter is gone.
            world.world.creaturesLeft[kind][world.currentLevel]--;
            deathStage = 1;
            removed = true;
        }
    }
}
