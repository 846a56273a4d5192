/*
 * A stationary, anchored spawner that, while focus 3 is active, world.countdown is below 4 and 2 s
 * have passed since the last spawn, emits a Guard at its animation's frame 2. It then cycles
 * through three states: play the spawn sequence until the new guard leaves guard state 0, play it
 * backward to frame 0, then wait again. The constructor takes the guards' home area from the map
 * sprite marked 52 and resets countdown. On death it flags those sprites, updates counters and
 * rewards, clears the focus and unlocks level 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Spawner2 extends Creature implements KeyHandler {
	private int spawnState;
	private long nextSpawnTime;
	private Animation animator;
	private Guard lastGuard;
	private Mover spawnPoint;
	private int spawnRadius;

	Spawner2(GameScreen gameScreen, int x, int y) {
		super(gameScreen, 0, 0, 5, 3);
		range = 35;
		animator = gameScreen.enemyExplonest.shallowCopy();
		animator.delay = 140;

		Sprite hazard;
		for (int i = 0; i < gameScreen.sprites.length; ++i) {
			// The first sprite whose data[10] is 52 sets the midpoint of data[1..4] as the guard
			// area centre, with the larger of data[3] and data[4] as its radius.
			if ((hazard = gameScreen.sprites[i]).data[10] == 52) {
				spawnPoint = new Mover(hazard.data[1] + (hazard.data[3] >> 1), hazard.data[2] + (hazard.data[4] >> 1));

				spawnRadius = Math.max(hazard.data[3], hazard.data[4]);
				break;
			}
		}

		gameScreen.placeActor(this, false);
		heading = 64;
		targetHeading = 64;
		gameScreen.countdown = 0;
		anchored = true;
	}

	final void draw(Graphics graphics, Mover origin) {
		int dx = position.curX - origin.curX >> 8;
		int dy = position.curY - origin.curY >> 8;
		// Splits the 256-unit heading into four quadrants, centred by +32; for example, heading 64
		// gives (96 >> 6) = 1.
		int direction = (0xff & targetHeading + 32) >> 6;
		animator.drawFrame(graphics, dx, dy, animator.frame, direction, 3, 4);
	}

	final void think() {
		switch (spawnState) {
			case 0:
				if (world.currentFocus == 3 && world.gameTime > nextSpawnTime && world.countdown < 4) {
					if (animator.frame == 2) {
						spawnState = 1;
						animator.setSequenceMode(1, 1);
						// The guard appears range (35) pixels below the spawner.
						Guard guard = new Guard(world, position.curX >> 8, (position.curY >> 8) + range, spawnPoint,
								spawnRadius);

						lastGuard = guard;
						guard.target = world.player;
						guard.leader = this;
						world.countdown++;
						world.actors.insertElementAt(guard, 0);
						nextSpawnTime = world.gameTime + 2000L;
					}
				}
				break;
			case 1:
				if (animator.frame == animator.lastFrame && lastGuard.guardState != 0) {
					spawnState = 2;
					// Mode 1 with step -1 and lastFrame 0 plays the sequence backward to frame 0.
					animator.mode = 1;
					animator.step = -1;
					animator.lastFrame = 0;
				}
				break;
			case 2:
				if (animator.frame == animator.lastFrame) {
					spawnState = 0;
					animator.setSequenceMode(0, 2);
				}
		}
	}

	final void tick(int elapsed) {
		super.tick(elapsed);
		think();
		animator.update(world.gameTime, false);
	}

	final void onHit(Creature other) {
	}

	final void takeHit(Creature other) {
		if (deathStage == 0) {
			super.takeHit(other);
			moveMode = 0;
			if (health <= 0) {
				Sprite hazard;
				for (int i = 0; i < world.sprites.length; ++i) {
					if ((hazard = world.sprites[i]).data[10] == 52) {
						hazard.flags[4] = true;
					}
				}

				// The kill is counted once, because deathStage becomes -1 and later hits fail the
				// deathStage == 0 check.
				world.world.creaturesLeft[kind][world.currentLevel]--;
				world.countHit(4);
				deathStage = -1;
				world.addBonus(195);
				world.handleAction(world.currentFocus);
				world.currentFocus = 0;
				world.player.recoiling = false;
				removed = true;
				world.countHit(3);
				world.showResourceCount(3, 168, GameScreen.screenHeight * 3 / 4);
				world.unlockLevel(0);
			}
		}
	}
}
