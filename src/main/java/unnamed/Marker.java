/*
 * A pickup or hazard that draws itself from the fruit sheet, or the poison fruit sheet for kind
 * 19, and reacts only to touching the player (kind 0) while the player's dash lasts. Kind 2 heals
 * the player and takes the hit itself; any other kind plays a sound, vibrates, hurts the player
 * and sets the player's cooldown 0. think is empty, so tick only runs the base tick and movement.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Marker extends Creature implements KeyHandler {
	private Weapon glow;
	long glowUntil;

	Marker(GameScreen gameScreen, int kind) {
		super(gameScreen, 0, 0, kind, 0);
		// The hit range is half the larger side of frame 0; for example, 24x16 frames give 12.
		this.range = Math.max(gameScreen.fruitSheet.frameWidths[0] >> 1,
				gameScreen.fruitSheet.frameHeights[0] >> 1);

		if (kind == 19) {
			// Only kind 19 gets the glow, which lasts one second from creation.
			this.glowUntil = gameScreen.gameTime + 1000L;
			this.glow = new Weapon(gameScreen.poisonSheet, 67);
			this.glow.currentTrack.replay();
		}

		super.deathStage = 1;
		super.speed = KeyHandler.minSpeed;
	}

	final void draw(Graphics graphics, Mover origin) {
		int dx = super.position.curX - origin.curX;
		int dy = super.position.curY - origin.curY;
		Spritesheet sheet;
		if (super.kind == 19) {
			sheet = this.world.poisonFruitSheet;
		} else {
			sheet = this.world.fruitSheet;
		}

		// Positions are fixed point with 8 fraction bits, so >> 8 gives pixels.
		sheet.draw(graphics, dx >> 8, dy >> 8, 0, 3);
		if (this.glowUntil > this.world.gameTime && !this.world.busy) {
			this.glow.update(super.world.frameDelta);
			// The glow takes the unshifted fixed-point offset, unlike the sheet draw above.
			this.glow.position.curX = dx;
			this.glow.position.curY = dy;
			this.glow.draw(graphics, 3, -1);
		}

	}

	final void tick(int elapsed) {
		super.tick(elapsed);
		this.move(elapsed);
	}

	final void think() {
	}

	final void onHit(Creature other) {
		if (other.kind == 0) {
			Player2 player = (Player2) other;
			if (this.world.gameTime <= player.dashUntil) {
				if (super.kind == 2) {
					// Heals 1280, capped at maxHealth.
					this.world.player.health = Math.min(this.world.player.health + 1280, this.world.player.maxHealth);
					this.takeHit(other);
				} else {
					this.world.playSound(0, false);
					this.world.vibrate();
					player.cooldowns[0] = this.world.gameTime + 1500L;
					player.health -= 1280;
				}
			}
		}

	}
}
