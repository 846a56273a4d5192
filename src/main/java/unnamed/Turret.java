/*
 * An enemy (kind 12) that fires pooled Missiles in a three-step attack: aim and wait 500 ms, play
 * the firing sequence, and on frame 2 launch one, two or three shots depending on variant, then
 * re-aim and choose the next move. tick runs movement and think and picks an animation sequence
 * for each state. takeHit switches to a one-second hurt pose and, on the killing hit, grants
 * rewards and clears the current focus. The three Missiles are built once and re-armed with launch
 * for every volley.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Turret extends Creature implements KeyHandler {
	private int variant;
	private long nextFireTime;
	private boolean firedThisCycle;
	private Animation animator;
	/**
	 * Variant 2 uses all three; variants 0 and 1 use only the first one or two.
	 */
	private Missile[] projectiles = new Missile[3];

	Turret(GameScreen gameScreen, int index, int variant, Animation anim) {
		super(gameScreen, 0, 0, 12, 2);
		this.variant = variant;
		this.animator = anim.shallowCopy();
		this.animator.delay = 150;
		this.range = 14;
		for (int i = 0; i < this.projectiles.length; i++) {
			// Built as type 1 for the fireball animation and slower speed, which type 2 shares, so
			// launch can switch between them.
			this.projectiles[i] = new Missile(gameScreen, 0, 0, 1, 0);
		}
	}

	final void draw(Graphics graphics, Mover origin) {
		int dx;
		int dy;
		// Sequence 12 is the hurt pose set in takeHit(); only while alive is the sprite drawn at a
		// jittered position.
		if (this.animator.sequence != 12 || this.deathStage != 0) {
			dx = this.position.curX - origin.curX >> 8;
			dy = this.position.curY - origin.curY >> 8;
		} else {
			Mover jittered;
			dx = (jittered = this.jitterPosition()).curX - origin.curX >> 8;
			dy = jittered.curY - origin.curY >> 8;
		}

		// Eight directions from the 256-unit heading; for example, 64 gives (80 >> 5) = 2.
		int direction = (0xff & targetHeading + 16) >> 5;
		if (this.deathStage == 0) {
			this.animator.draw(graphics, dx, dy, this.animator.frame, direction, 3);
			if (this.resultIcon > -1) {
				// The icon sits above the sprite: range plus the icon height plus 2 pixels up.
				world.winLoseIcons.draw(graphics, dx, dy - range - this.world.winLoseIcons.frameHeights[0] - 2, resultIcon, 20);
			}
		} else {
			this.world.carcassSheet.draw(graphics, dx, dy, 0, 3);
		}

		if (this.world.currentFocus == 2) {
			this.drawBurn(graphics, origin);
		}

	}

	final void think() {
		this.update(this.world.gameTime);
		// The hurt mode 4 ends at nextActionTime and returns to idle sequence 10.
		if (this.moveMode == 4 && this.world.gameTime > this.nextActionTime) {
			this.animator.setSequence(10);
			this.chooseNextMove();
		}

		// Collisions are skipped while attackStep is 2, during the firing animation.
		if (this.attackStep != 2) {
			this.checkCollisions(1);
		}

		// A pending turn is applied once and then cleared.
		if (turnPending) {
			this.turnTowardTarget();
			this.turnPending = false;
		}

	}

	final void tick(int elapsed) {
		super.tick(elapsed);
		// From deathStage 1 on, only the base tick runs, so the sprite no longer moves or
		// animates.
		if (this.deathStage < 1) {
			this.move(elapsed);
			this.think();
			if (state == 4) {
				if (this.moveMode == 0 && this.animator.sequence != 10) {
					this.animator.setSequenceModeDelay(10, 2, 100);
				}

				// Sequence 4 plays forward; after nextActionTime, with no strike ready, it plays
				// backward to frame 0, then sets canStrike and plays forward again.
				if (moveMode == 2) {
					if (this.animator.sequence != 4) {
						this.animator.setSequenceModeDelay(4, 1, 100);
					} else if (this.world.gameTime > this.nextActionTime && !this.canStrike && this.animator.step == 1) {
						this.animator.mode = 1;
						this.animator.step = -1;
						this.animator.lastFrame = 0;
					} else if (this.animator.step == -1 && this.animator.frame == 0) {
						this.canStrike = true;
						this.animator.step = 1;
					}
				}
			} else if (state == 5) {
				if (this.animator.sequence != 8) {
					this.animator.setSequenceModeDelay(8, 2, 140);
				}
			} else if (speed > KeyHandler.minSpeed) {
				if (this.animator.sequence != 0) {
					this.animator.setSequenceModeDelay(0, 2, 150);
				}
			} else if (this.animator.sequence != 10) {
				this.animator.setSequenceModeDelay(10, 2, 100);
			}

			this.animator.update(this.world.gameTime, false);
		}

	}

	final void onHit(Creature other) {
		if (other.kind == 0) {
			Player2 player = (Player2) other;
			// Hurts a dashing player while deathStage is 1; player.nextHitTime is a 500 ms guard
			// against repeat hits.
			if (deathStage == 1 && player.dashUntil > this.world.gameTime && this.world.gameTime > player.nextHitTime) {
				player.nextHitTime = this.world.gameTime + 500L;
				this.takeHit(other);
			} else if (state == 4 && player.lunging == 1) {
				player.nextHitTime = this.world.gameTime + 500L;
				this.takeHit(other);
				player.lunging = 0;
				player.recoiling = true;
				player.recoilAngle = player.targetHeading;
				player.speed = player.maxSpeed >> 1;
			}
		} else {
			// Any other creature makes it turn around; 128 is half of 256 units.
			this.turnGoal = 0xff & this.targetHeading + 128;
		}

	}

	final void performAttack() {
		switch (this.attackStep) {
			case 0:
				super.targetHeading = super.heading = GameScreen.angleBetweenPoints(this.position,
						target.position);

				// A 500 ms wind-up before the firing sequence starts.
				this.nextFireTime = this.world.gameTime + 500L;
				this.attackStep = 1;
				this.animator.setSequenceMode(6, 1);
				break;
			case 1:
				if (this.world.gameTime > this.nextFireTime) {
					this.attackStep = 2;
					this.animator.setSequenceMode(2, 1);
					this.firedThisCycle = false;
				}
				break;
			case 2:
				// firedThisCycle keeps it to one volley even if frame 2 lasts several updates.
				if (this.animator.frame == 2 && !this.firedThisCycle) {
					this.firedThisCycle = true;
					// The muzzle is range pixels along the heading; the result is shifted to whole
					// pixels because launch shifts it back.
					int shotX = this.position.curX + this.range * GameScreen.cosFromTable(super.targetHeading) >> 8;
					int shotY = this.position.curY + this.range * GameScreen.sinFromTable(super.targetHeading) >> 8;
					switch (this.variant) {
						case 0:
							this.projectiles[0].launch(shotX, shotY, 1, super.targetHeading);
							this.world.actors.addElement(this.projectiles[0]);
							break;
						case 1:
							// Variant 1 fires two shots at ±16 heading units; variant 2 fires
							// three type 2 shots at 0 and ±21.
							this.projectiles[0].launch(shotX, shotY, 1, super.targetHeading + 16);
							this.projectiles[1].launch(shotX, shotY, 1, super.targetHeading - 16);
							this.world.actors.addElement(this.projectiles[0]);
							this.world.actors.addElement(this.projectiles[1]);
							break;
						case 2:
							this.projectiles[0].launch(shotX, shotY, 2, super.targetHeading);
							this.projectiles[1].launch(shotX, shotY, 2, super.targetHeading + 21);
							this.projectiles[2].launch(shotX, shotY, 2, super.targetHeading - 21);
							this.world.actors.addElement(this.projectiles[0]);
							this.world.actors.addElement(this.projectiles[1]);
							this.world.actors.addElement(this.projectiles[2]);
					}
				}

				if (this.animator.frame == this.animator.lastFrame) {
					this.attackStep = 0;
					// After the volley it stops, re-aims and waits 750 ms if the next move is 1,
					// otherwise 1500 ms.
					super.speed = super.velocity.curY = super.velocity.curX = 0;
					super.targetHeading = super.heading = GameScreen.angleBetweenPoints(this.position,
							target.position);

					this.moveMode = this.chooseNextMove();
					this.nextActionTime = this.moveMode != 1 ? this.world.gameTime + 1500L : this.world.gameTime + 750L;
				}
		}

	}

	final void takeHit(Creature other) {
		// Saved before super.takeHit so the kill reward below is given only once, on the first drop
		// to zero health.
		int previousStage = this.deathStage;
		super.takeHit(other);
		// The hurt pose is skipped while in move 2 or 4.
		if (this.moveMode != 2 && this.moveMode != 4) {
			this.moveMode = 4;
			this.animator.setSequenceMode(12, 1);
			this.nextActionTime = this.world.gameTime + 1000L;
		}

		if (super.health <= 0 && previousStage != 1) {
			this.world.countHit(0);
			this.world.addBonus(225);
			// When the level's count at index 0 is 3, the alert, level intro and resource 3 count
			// are shown as well.
			if (this.world.world.levelCounts[this.world.currentLevel][0] == 3) {
				this.playAlert();
				this.world.showLevelIntro();
				this.world.showResourceCount(3, 168, GameScreen.screenHeight * 3 / 4);
			}

			this.world.showResourceCount(0, 165, GameScreen.screenHeight * 3 / 4);
			this.world.handleAction(this.world.currentFocus);
			this.world.currentFocus = 0;
		}

	}
}
