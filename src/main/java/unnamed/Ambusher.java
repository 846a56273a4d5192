package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Kind 6: lies hidden in one place (sequence 0) and strikes (sequence 1, played once) when the
 * player comes within reach, then hides again for two seconds.
 */
public final class Ambusher extends Creature implements KeyHandler {

    private boolean striking;
    private int reach;
    private Animation anim;

    Ambusher(GameScreen world) {
        super(world, 0, 0, 6, 0);
        // shallowCopy starts it on sequence 0 (hidden), looping as loaded.
        anim = world.enemyAmbush.shallowCopy();
        anim.delay = 140;
        range = 12;
        reach = range + 15;
        // Anchored and left out of targeting and bouncing.
        anchored = true;
        invulnerable = true;
    }

    final void draw(Graphics g, Mover camera) {
        // Positions are 8.8 fixed point, so >> 8 turns the offset from the camera into screen
        // pixels.
        anim.draw(g, position.curX - camera.curX >> 8, position.curY - camera.curY >> 8, anim.frame, 0, 3);
    }

    final void tick(int delta) {
        super.tick(delta);
        think();
        anim.update(world.gameTime, false);
    }

    final void think() {
        Player2 player = world.player;
        // Without a player, or while the world is busy, nothing changes, and a strike under way
        // waits too.
        if (player == null || world.busy) {
            return;
        }
        // Reach is counted from both sides: 27 (range 12 + 15) plus the player's range.
        boolean near = GameScreen.pointDistance(position, player.position) < reach + player.range;
        if (!striking) {
            if (near && world.gameTime > nextActionTime) {
                striking = true;
                // The heading is set once, when the strike begins, and does not follow the player
                // during it.
                targetHeading = GameScreen.angleBetweenPoints(position, player.position);
                anim.setSequenceModeDelay(1, 1, 100);
            }
            return;
        }
        // The bite lands on the last frame of the strike if the player is still in reach.
        if (anim.frame == anim.lastFrame) {
            // timers[0] spaces the bites: one lands only after it has passed, and it is then moved
            // 1 s ahead.
            if (near && world.gameTime > player.timers[0]) {
                player.timers[0] = world.gameTime + 1000L;
                player.cooldowns[4] = world.gameTime + 400L;
                // attackPower << 8 puts the damage in health's 8.8 units.
                player.health -= attackPower << 8;
                world.playSound(20, false);
                world.vibrate();
            }
            striking = false;
            anim.setSequenceModeDelay(0, 2, 140);
            nextActionTime = world.gameTime + 2000L;
        }
    }

    final void onHit(Creature other) {
    }
}
