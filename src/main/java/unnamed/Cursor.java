/*
 * Draws one frame of the slug-slime sheet at a world point. While it is active, each contact from
 * a player (kind 0) outside focus 1 vibrates the device, may play sound 6 and shows text 155.
 * Damage comes at most once per 1500 ms, gated by that player's cooldowns[0].
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Timed hazard piece: it is active for 3000 ms after placeAt and is then flagged through
 * removed.
 */
public final class Cursor extends Creature implements KeyHandler {

    private int frame;
    long expiryTime;

    Cursor(GameScreen screen) {
        super(screen, 0, 0, 21, 1);

        this.range = 16;
        super.health = 0;

        this.frame = screen.randomBelow(3);
        this.placeAt(position.curX, position.curY);
        // placeAt clears removed, so the flag is set again here to keep a freshly built piece
        // inactive until the next placeAt.
        removed = true;
    }

    final void placeAt(int x, int y) {
        position.curX = position.curY = 0;
        position.curX = x;
        position.curY = y;
        removed = false;
        this.expiryTime = super.world.gameTime + 3000L;
    }

    final void draw(Graphics g, Mover camera) {
        // Positions are in 1/256-pixel units, and the subtraction binds before the shift: (4608 -
        // 512) >> 8 = 16 pixels.
        int screenX = position.curX - camera.curX >> 8;
        int screenY = position.curY - camera.curY >> 8;
        super.world.slugSlimeSheet.draw(g, screenX, screenY, this.frame, 3);
    }

    final void tick(int delta) {
        think();
    }

    final void think() {
        if(super.world.gameTime > this.expiryTime) removed = true;
    }

    final void onHit(Creature other) {
        if(other.kind == 0 && super.world.currentFocus != 1) {
            Player2 player = (Player2)other;
            super.world.vibrate();
            if(player.cooldowns[0] < super.world.gameTime) {
                other.takeHit(this);
                player.cooldowns[0] = super.world.gameTime + 1500L;
            }
            // The sound restarts only when nothing is playing or a different sound is current, so
            // contact on every tick does not keep restarting it.
            if(!super.world.soundPlayer.isPlaying() || super.world.soundPlayer.currentSound != 6)
                super.world.playSound(6, false);
            super.world.showCenteredText(155, 0);
        }
    }
}
