/*
 * Strikes at the player on a timer without ever moving itself: strikeState 0 waits 3000 ms, 1
 * plays a wind-up once, 2 plays the strike and hurts the player in reach, then it returns to 0.
 * takeHit switches to hurt state 3 with a 500 ms pause, and on death awards a bonus, marks this
 * kind cleared for the level and unlocks a level.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Sentinel extends Creature implements KeyHandler {

    Sentinel(GameScreen world, int x, int y, Animation anim) {
        super(world, 0, 0, 11, 3);
        target = world.player;
        animator = anim.shallowCopy();
        // Frame times come from GameData.sentinelFrameTimes, written into the animator's durations
        // table entry by entry.
        for (int k = 0; k < animator.durations.length; k++)
            for (int l = 0; l < animator.durations[k].length; l++)
                animator.durations[k][l] = GameData.sentinelFrameTimes[k][l];

        range = 27;
        nextStrikeTime = world.gameTime + 3000;
        world.placeActor(this, true);
        anchored = true;
        targetHeading = 64;
        // Strike reach is range plus 15, i.e. 42 before the player's own range is added.
        strikeReach = range + 15;
    }

    final void draw(Graphics g, Mover offset) {
        int screenX = this.position.curX - offset.curX >> 8;
        int screenY = this.position.curY - offset.curY >> 8;
        this.animator.draw(g, screenX, screenY, this.animator.frame, 0, 3);
    }

    final void think() {
        long now = world.gameTime;
        int reach;
        switch (this.strikeState) {
            case 0:
                // Waiting continues while world.busy is set, even after the timer has passed.
                if (now > this.nextStrikeTime && !world.busy) {
                    this.strikeState = 1;
                    this.animator.setSequenceMode(1, 1);
                }
                break;
            case 1:
                if (this.animator.frame == this.animator.lastFrame) {
                    this.strikeState = 2;
                    this.animator.setSequenceMode(2, 2);
                }
                break;
            case 2:
                reach = this.strikeReach + world.player.range;
                boolean inRange = GameScreen.pointDistance(this.position, world.player.position) < reach;
                // Hits only from the third strike frame on (frame above 1), and only once the
                // player's timers[0] has passed.
                if (inRange && world.gameTime > world.player.timers[0] && this.animator.frame > 1) {
                    world.player.takeHit(this);
                }

                if (this.animator.frame == this.animator.lastFrame) {
                    this.strikeState = 0;
                    this.animator.setSequenceMode(0, 2);
                    this.nextStrikeTime = world.gameTime + 3000;
                }
                break;
            case 3:
                // State 3 is the hurt pause set by takeHit; it resumes attacking like state 0,
                // after 500 ms.
                if (now > this.nextStrikeTime && !world.busy) {
                    this.strikeState = 1;
                    this.animator.setSequenceMode(1, 1);
                }
            default:
        }

    }

    final void tick(int delta) {
        super.tick(delta);
        think();
        animator.update(world.gameTime, true);
    }

    final void onHit(Creature other) {
    }

    final void takeHit(Creature other) {
        super.takeHit(other);
        moveMode = 0;
        strikeState = 3;
        animator.setSequenceMode(3, 2);
        nextStrikeTime = world.gameTime + 500;
        // Death sets this kind's remaining count for the current level to 0 and empties the
        // pending event list.
        if (health <= 0) {
            world.countHit(4);
            world.addBonus(300);
            removed = true;
            world.handleAction(world.currentFocus);
            world.currentFocus = 0;
            world.world.creaturesLeft[kind][world.currentLevel] = 0;
            world.countHit(3);
            world.showResourceCount(3, 168, GameScreen.screenHeight * 3 / 4);
            world.unlockLevel(2);
            world.pendingEvents.removeAllElements();
        }

    }

    private Animation animator;
    private int strikeState;
    private long nextStrikeTime;
    private int strikeReach;
}
