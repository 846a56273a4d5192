package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Projectile whose type picks the sprite, lifetime and aiming; it is re-armed with launch() when
 * reused.
 */
public final class Missile extends Creature implements KeyHandler {
	private int hasHit;
	private int type;
	long expiresAt;
	private long lingerUntil;
	private Weapon animation;
	private Image image;

	Missile(GameScreen gameScreen, int x, int y, int type, int heading) {
		super(gameScreen, x, y, 22, 1);
		this.range = 16;
		super.health = 0;
		switch (type) {
			case 0:
				this.animation = new Weapon(gameScreen.wormSpitSheet, 81);
				break;
			case 1:
			case 2:
				this.animation = new Weapon(gameScreen.fireballSprite, 16);
				// Types 1 to 5 travel at two thirds of the base speed, e.g. 9 becomes 6.
				super.maxSpeed = 2 * super.maxSpeed / 3;
				break;
			case 3:
				this.image = gameScreen.rockTossImage;
				super.maxSpeed = 2 * super.maxSpeed / 3;
				super.attackPower = 13;
				break;
			case 4:
			case 5:
				this.animation = new Weapon(gameScreen.spikeAttackSheet, 80);
				super.maxSpeed = 2 * super.maxSpeed / 3;
		}

		this.launch(x, y, type, heading);
	}

	final void launch(int x, int y, int type, int heading) {
		// Positions are stored in 24.8 fixed point.
		super.position.curX = x << 8;
		super.position.curY = y << 8;
		super.removed = false;
		this.type = type;
		this.hasHit = 0;
		switch (this.type) {
			case 0:
				this.animation.currentTrack = this.animation.tracks[0];
				this.animation.currentTrack.replay();
				this.expiresAt = this.world.gameTime + 1000L;
				// Type 0 homes on the player, but only within ±32 heading units of the launch
				// heading.
				super.heading = super.targetHeading =
						Math.max(Math.min(GameScreen.angleBetweenPoints(super.position,
								this.world.player.position), heading + 32), heading - 32);

				return;
			case 1:
			case 2:
				this.animation.currentTrack = this.animation.tracks[0];
				this.animation.currentTrack.replay();
				this.expiresAt = this.world.gameTime + 750L;
				super.targetHeading = super.heading = heading;
				return;
			case 3:
				super.targetHeading = super.heading = GameScreen.angleBetweenPoints(super.position,
						this.world.player.position);

				this.expiresAt = this.world.gameTime + 1500L;
				return;
			case 4:
			case 5:
				this.animation.currentTrack = this.animation.tracks[0];
				this.animation.currentTrack.replay();
				super.heading = heading;
				super.targetHeading = super.heading;
				this.expiresAt = this.world.gameTime + 1000L;
		}

	}

	final void draw(Graphics graphics, Mover origin) {
		int dx = super.position.curX - origin.curX;
		int dy = super.position.curY - origin.curY;
		if (this.type == 3) {
			graphics.drawImage(this.image, dx >> 8, dy >> 8, 3);
		} else {
			this.animation.position.curX = dx;
			this.animation.position.curY = dy;
			if (this.type != 4 && this.type != 5) {
				this.animation.draw(graphics, 3, -1);
			} else {
				int slice;
				// The 8 heading slices use 4 sequences and 2 sides; side is the slice parity and
				// slice >> 1 picks the sequence.
				int side = (slice = (0xff & super.targetHeading + 16) >> 5) % 2;
				int seq = 0;
				switch (slice >> 1) {
					case 0:
						seq = 0;
						break;
					case 1:
						seq = 5;
						break;
					case 2:
						seq = 3;
						break;
					case 3:
						seq = 6;
				}

				this.animation.currentTrack = this.animation.tracks[side];
				this.animation.draw(graphics, 3, seq);
			}

		}
	}

	final void tick(int elapsed) {
		if (this.type != 3) {
			this.animation.update(super.world.frameDelta);
		}

		this.think();
		if (this.hasHit != 1) {
			// On timeout the missile counts as spent: types 3 and up vanish at once, lower types
			// play their hit animation first.
			if (super.world.gameTime > this.expiresAt) {
				this.hasHit = 1;
				this.startLinger();
				if (this.type >= 3) {
					super.removed = true;
				} else {
					this.animation.currentTrack = this.animation.tracks[1];
					this.animation.currentTrack.replay();
				}
			} else {
				super.speed = super.maxSpeed;
				this.move(elapsed);
			}
		}

	}

	final void think() {
		if (this.hasHit == 1 && this.type < 3) {
			if (!this.animation.currentTrack.playing)
				if (this.type == 0 || super.world.gameTime > this.lingerUntil) {
					super.removed = true;
				}
		}
	}

	final void onHit(Creature other) {
		if (this.hasHit != 1 && other.kind == 0) {
			Player2 player = (Player2) other;
			this.hasHit = 1;
			this.startLinger();
			// Damage lands only when the player's hit timer has run out.
			if (other.timers[0] < this.world.gameTime) {
				other.takeHit(this);
			}

			if (this.type == 5) {
				// Type 5 additionally sets player cooldown 13 for 2 s.
				player.cooldowns[13] = this.world.gameTime + 2000L;
			}

			if (this.type >= 3) {
				super.removed = true;
			} else {
				this.animation.currentTrack = this.animation.tracks[1];
				this.animation.currentTrack.replay();
			}
		}

		if (this.hasHit != 1 && other.kind == 11) {
			super.removed = true;
			if (other.timers[0] < this.world.gameTime) {
				other.takeHit(this);
			}
		}

		// While lingerUntil is still ahead, continued contact can keep hurting the player.
		if (other.kind == 0 && this.lingerUntil > this.world.gameTime && other.timers[0] < this.world.gameTime) {
			other.takeHit(this);
		}

	}

	final void takeHit(Creature other) {
		if (this.type < 3 && this.hasHit != 1) {
			this.hasHit = 1;
			this.startLinger();
			this.animation.currentTrack = this.animation.tracks[1];
			this.animation.currentTrack.replay();
		}
	}

	private void startLinger() {
		// Type 2 keeps hitting for 2 s; the others for 1 s.
		if (this.type == 2) {
			this.lingerUntil = this.world.gameTime + 2000L;
		} else {
			this.lingerUntil = this.world.gameTime + 1000L;
		}

	}
}
