package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends RegionScreen implements KeyHandler, Runnable {

	private boolean paused;

	boolean showHelp;

	int selectedItem;

	private int cameraIndex;

	private int menuSize;

	private Image ammoFill;

	private Image ammoFrame;

	Player2 player;

	Sprite camera;

	private int cursorMode;

	private String footerText;

	private String message;

	private boolean demoMode;

	boolean debugMode;

	int enemyTotal;

	private int menuSelection2;

	String[] strings;

	TextRenderer fontBig;

	TextRenderer font;

	TextRenderer fontLabel;

	private TextRenderer bannerFont;

	int bonus2;

	int hudOverlay;

	private boolean ready;

	Random random;

	Spritesheet hudBar;

	int coins;

	private int armyCount;

	private int spawnMargin;

	private int bonusTimer;

	MIDlet midlet;

	private int cursorIndex;

	private int dayIndex;

	Mover camera2;

	Sprite[] sprites;

	Vector actors;

	Vector[] pathLists;

	int[][] enemyStats;

	int pointerY;

	private Spritesheet barStart;

	private Spritesheet barMid;

	private Spritesheet barEnd;

	Mover groundPos;

	Spritesheet regionPanel;

	Animation cityLabel;

	Animation armyLabel;

	Animation enemyShell;

	private Animation enemyChomp;

	private Animation enemyBomb;

	Animation ambushData;

	private Animation dateLabel;

	private Animation chargerData;

	private Animation crusherData;

	Animation2 boneShield;

	private Animation2 alertAngry;

	private Animation2 alertFriendly;

	int state;

	int pendingAction;

	int currentLevel;

	PlayerData world;

	private int bonusTime;

	int coins2;

	int bonus;

	private long endTime;

	private long messageTime;

	private Vector queue;

	MenuScreen input;

	Image hudBackground;

	boolean soundOn;

	boolean busy;

	private int dragOffsetX;

	Creature activeBoss;

	private int animIndex;

	static int screenWidth;

	static int screenHeight;

	private void loadEnemyStats() {
		try {
			InputStream in = this.midlet.getClass().getResourceAsStream("/creatures.ai");
			DataInputStream stream = new DataInputStream(in);
			// Builds a 23-row table of 10 ints per row, read in file order: one int, two unsigned
			// bytes, three unsigned shorts, two unsigned bytes. Slots 8 and 9 are never read and
			// stay zero.
			this.enemyStats = new int[23][];
			for (int i = 0; i < 23; i++) {
				this.enemyStats[i] = new int[10];
				this.enemyStats[i][0] = stream.readInt();
				this.enemyStats[i][1] = stream.readUnsignedByte();
				this.enemyStats[i][2] = stream.readUnsignedByte();
				this.enemyStats[i][3] = stream.readUnsignedShort();
				this.enemyStats[i][4] = stream.readUnsignedShort();
				this.enemyStats[i][5] = stream.readUnsignedShort();
				this.enemyStats[i][6] = stream.readUnsignedByte();
				this.enemyStats[i][7] = stream.readUnsignedByte();
			}
		} catch (Exception e) {
			// a missing or short file leaves the table partly filled
		}
	}

	/**
	 * Returns a value in [0, bound) for a positive bound, and 0 for a bound of zero. Math.abs of
	 * Integer.MIN_VALUE stays negative, so that one draw yields a value in (-bound, 0].
	 */
	final int randomBelow(int bound) {
		if (bound != 0) {
			return Math.abs(random.nextInt()) % bound;
		}
		return 0;
	}

	final void render(Graphics graphics) {
		String s = new StringBuffer().append(Integer.toString(world.score)).append("/").append(Integer.toString(enemyTotal)).toString();
		if (selectedItem > -1) {
			bannerFont.drawText(graphics, s, hudBackground.getWidth() + 2, 2, 20);
		} else {
			fontLabel.drawText(graphics, s, hudBackground.getWidth() + 2, 2, 20);
		}
		int i;
		if (state != 1) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// Health as a fixed-point fraction scaled by 100. For example, health 50 of 100 gives
			// (12800/100)*100*256>>8 = 12800, which is 50 in 8.8 form.
			i = ((player.health << 8) / player.maxHealth) * 100 * 256 >> 8;
			int health = 2;
			if (player.healthBonus > 0) {
				// Every 10 units of whole bonus (bonus >> 8) adds one more bar segment beyond the
				// base two.
				health += (player.healthBonus >> 8) / 10;
			}
			// Counts filled halves across all segments. At 50% with 2 segments, (12800>>8)*4/100 =
			// 2 halves, which is one full segment.
			coins = (i >> 8) * (health * 2) / 100;
			int j = 0;
			// An odd half count drops one half here. The clipped half segment below then draws it.
			if (coins % 2 != 0) {
				coins--;
				j++;
			}
			coins /= 2;
			for (int k = 0; k < health; ++k) {
				barEnd.draw(graphics, hudBackground.getWidth() + (barEnd.frameWidths[9] - 1) * k, fontLabel.maxHeight + 2, Math.max(7, menuSize - k), 20);
			}
			if (selectedItem == 3 && cameraIndex < barMid.frameWidths.length >> 1) {
				barEnd.draw(graphics, hudBackground.getWidth() + (barEnd.frameWidths[9] - 1) * health, fontLabel.maxHeight + 2, cameraIndex, 20);
			}
			for (int k2 = 0; k2 < coins; k2++) {
				barMid.draw(graphics, hudBackground.getWidth() + (barEnd.frameWidths[9] - 1) * k2, fontLabel.maxHeight + 2, Math.max(7, menuSize - k2), 20);
			}
			if (j > 0) {
				// The clip width is half a segment frame, so only the left half of the next
				// segment shows.
				graphics.setClip(hudBackground.getWidth() + (barEnd.frameWidths[9] - 1) * coins, 0, barMid.frameWidths[9] >> 1, screenHeight);
				barMid.draw(graphics, hudBackground.getWidth() + (barEnd.frameWidths[9] - 1) * coins, fontLabel.maxHeight + 2, Math.max(7, menuSize - coins), 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
		}
		int i2 = 0;
		// Tile count across the 240-pixel strip. Frame 0 is the left cap, frame 1 follows it, and
		// frame 2 fills the rest. The last tile is then overdrawn with frame 3 at the right edge.
		int numTabs = (240 - hudBar.frameWidths[0]) / hudBar.frameWidths[0] + 1;
		for (int k2 = 0; k2 < numTabs; k2++) {
			i = k2 < 2 ? k2 : 2;
			hudBar.draw(graphics, i2, groundPos.y >> 8, i, 20);
			i2 += hudBar.frameWidths[0];
		}
		hudBar.draw(graphics, 240 - hudBar.frameWidths[0], groundPos.y >> 8, 3, 20);
		if (selectedItem > -1) {
			graphics.drawImage(ammoFrame, 39, (groundPos.y >> 8) + 10, 20);
			if (world.score >= 850) {
				i = getLevel();
				// Reveals the fill in quarters, one per level step (level/4 of the image width).
				graphics.setClip(39, 0, ammoFill.getWidth() * i / 4, screenHeight);
				graphics.drawImage(ammoFill, 39, (groundPos.y >> 8) + 10, 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
		}
		graphics.drawImage(hudBackground, 0, 0, 20);
		if (hudOverlay == 1) {
			barStart.draw(graphics, 0, 0, 0, 20);
			return;
		}
		if (hudOverlay >= 2) {
			barStart.draw(graphics, 0, 0, 1, 20);
		}
	}

	private void drawOrbit(Graphics graphics, Spritesheet sprites, int radius, int offsetX, int offsetY) {
		int z = cursorMode % 4;
		int z2 = z;
		// The start angle is on a 256-step circle. 192 points straight up, and each mode step
		// turns it by 16. The loop then draws four points 64 apart, one per quadrant.
		int angle = 0xFF & (192 + (z << 4));
		int n = 4;
		do {
			// Adding 128 before the >> 8 rounds to the nearest pixel instead of truncating.
			int worldX = offsetX + (radius * cosFromTable(angle) + 128 >> 8);
			int worldY = offsetY + (radius * sinFromTable(angle) + 128 >> 8);
			// Each sprite is pushed by half its size away from the centre. This keeps it outside
			// the radius. Points lying exactly on an axis are not shifted along that axis.
			if ((angle <= 0) || (angle >= 128)) {
				if ((angle == 0) || (angle == 128)) {
					;
				} else {
					worldY -= sprites.frameHeights[0] >> 1;
				}
			} else {
				worldY += sprites.frameHeights[0] >> 1;
			}
			if ((angle <= 64) || (angle >= 192)) {
				if ((angle == 64) || (angle == 192)) {
					;
				} else {
					worldX += sprites.frameWidths[0] >> 1;
				}
			} else {
				worldX -= sprites.frameWidths[0] >> 1;
			}
			sprites.draw(graphics, worldX, worldY, z2, 3);
			angle = 0xFF & (angle + 64);
			// Each of the four positions uses its own frame group, 4 frames apart.
			z2 += 4;

		} while (--n > 0);
	}

	private void spawnEnemies(int level) {
		for (int i = 0; i < world.spawnCounts.length; i++) {
			// spawnCounts[i][level] gives how many actors of type i to spawn for this level.
			for (int j = 0; j < world.spawnCounts[i][level]; j++) {
				Creature newActor = null;
				// Boss types clear this flag so they keep their default position and are not
				// scattered by placeActor.
				int requireNoPosition = 1;
				switch (i) {
					case 0: {
						newActor = new Player2(this, 0, 0, false);
						((Player2) newActor).init();
						world.addActor((Player2) newActor);
						((Player2) newActor).idleFlag = true;
						((Player2) newActor).refreshLimbs();
						((Player2) newActor).range *= 3;
						break;

					}
					case 1: {
						newActor = new Enemy(this, 0, currentLevel - 2);
						break;

					}
					case 2:
					// Cases 2 and 19 share one constructor, which receives the type so it can tell
					// them apart.
					case 19: {
						newActor = new Marker(this, i);
						break;

					}
					case 3:
					case 16: {
						newActor = new Archer(this, 0, 0, i);
						break;

					}
					case 4: {
						if (this.cityLabel == null) {
							this.cityLabel = new Animation("slug", 106, 75);
						}
						newActor = new Explosion(this, 0);
						break;
					}
					case 5: {
						if (this.armyLabel == null) {
							this.armyLabel = new Animation("explonest", 21, 14);
							this.enemyShell = new Animation("exploder", 19, 12);
						}
						newActor = new Spawner2(this, 0, 0);
						newActor.formState = 2;
						this.activeBoss = newActor;
						newActor.target = this.player;
						requireNoPosition = 0;
						break;

					}
					case 6: {
						if (this.ambushData == null) {
							this.ambushData = new Animation("ambush", 2, 2);
						}
						newActor = new Ambusher(this);
						break;

					}
					case 7: {
						newActor = new Chaser(this, currentLevel - 5);
						break;

					}
					case 8: {
						if (this.enemyBomb == null) {
							this.enemyBomb = new Animation("ice_worm", 34, 22);
							this.regionPanel = new Spritesheet("worm_spit", 115);
						}
						newActor = new Spawner(this, this.enemyBomb);
						newActor.formState = 2;
						newActor.target = this.player;
						this.activeBoss = newActor;
						requireNoPosition = 0;
						break;

					}
					case 11: {
						if (this.dateLabel == null) {
							this.dateLabel = new Animation("rocktopus", 102, 71);
						}
						newActor = new Sentinel(this, 0, 0, this.dateLabel);
						newActor.formState = 2;
						// Type 11 is added to actors here, before placement. The general add below
						// skips i == 11 so it is not added twice.
						this.actors.addElement(newActor);
						newActor.target = this.player;
						this.activeBoss = newActor;
						requireNoPosition = 0;
						break;
					}
					case 12: {
						newActor = new Turret(this, 0, currentLevel - 8, this.enemyChomp);
						break;

					}
					case 14: {
						if (this.chargerData == null) {
							this.chargerData = new Animation("charger_boss", 11, 8);
						}
						newActor = new Monster(this, 0, 0, 14, this.chargerData, 3);
						newActor.formState = 2;
						newActor.target = this.player;
						newActor.state = 4;
						this.activeBoss = newActor;
						break;

					}
					case 17: {
						newActor = new Critter(this);
						break;

					}
					case 18: {
						newActor = new Chaser2(this, this.crusherData, currentLevel - 11);
						break;

					}
					default:
						break;
				}
				if (newActor != null) {
					if (requireNoPosition != 0) {
						placeActor(newActor, null);
					}
					if (i == 0) {
						// Type 0 starts facing the first waypoint of path list 0. That list must
						// therefore be non-empty when this type is spawned.
						Sprite s = (Sprite) this.pathLists[0].elementAt(0);
						newActor.targetHeading = (newActor.heading = angleBetweenPoints(newActor.position, new Mover(s.data[5], s.data[6])));
					}
					newActor.lastPosition.setPosition(newActor.position);
					if (i != 11) {
						this.actors.addElement(newActor);
					}
					// Yields between spawns, so long spawn lists keep the frame loop alive.
					tick();
				}
			}
		}
	}

	final void placeActor(Creature entity, Mover moverToCopy) {
		// Starts at -32 so the first += 32 gives 0. The byte then wraps through the eight
		// directions, 32 steps apart.
		byte direction = -32;
		int random = 1;

		int j = 0;
		// At most 400 tries. If none is clear, the last position tried is kept even if it
		// overlaps.
		label_0: for (int i = 0; i < 400; i++) {
			direction += 32;

			// draws a value only to advance the random sequence
			randomBelow(screenWidth);
			int x;
			int y;
			if (moverToCopy != null) {
				j++;
				// Every 8 tries, meaning one full turn of directions, the search radius grows by
				// 11.
				if (j % 8 == 0) {
					random += 11;
				}
				int steps = random;
				x = (moverToCopy.x >> 8) + ((steps << 8) * cosFromTable(direction) >> 8 >> 8);
				y = (moverToCopy.y >> 8) + ((steps << 8) * sinFromTable(direction) >> 8 >> 8);
			} else if (this.pathLists[entity.kind].size() > 0) {
				j++;
				Sprite s = null;
				// For type 4, the first unused path sprite with data[10] of 40 or 43 is taken
				// ahead of a random one. It is marked used after placement so the next one picks
				// another.
				if (entity.kind == 4) {
					boolean foundPriority = false;
					for (int index = 0; index < this.pathLists[entity.kind].size() && !foundPriority; index++) {
						s = (Sprite) this.pathLists[entity.kind].elementAt(index);
						if ((s.data[10] == 40 || s.data[10] == 43) && !s.flags[3]) {
							entity.actionIndex = index;
							foundPriority = true;
							((Explosion) entity).heading = ((Explosion) entity).targetHeading = s.data[10] == 40 ? 128 : 192;
							((Explosion) entity).phase3 = 1;
						}
					}

					if (!foundPriority) {
						entity.actionIndex = randomBelow(this.pathLists[entity.kind].size());
						s = (Sprite) this.pathLists[entity.kind].elementAt(entity.actionIndex);
					}
				} else {
					entity.actionIndex = randomBelow(this.pathLists[entity.kind].size());
					s = (Sprite) this.pathLists[entity.kind].elementAt(entity.actionIndex);
				}
				if (j % 8 == 0) {
					random += 11;
				}
				int steps = random;
				if (s.anim == null) {
					x = s.data[5] + ((s.image.getWidth() >> 1) + (steps * cosFromTable(direction) >> 8));
					y = s.data[6] + ((s.image.getHeight() >> 1) + (steps * sinFromTable(direction) >> 8));
				} else {
					x = s.data[5] + ((s.anim.height >> 1) + (steps * cosFromTable(direction) >> 8));
					y = s.data[6] + ((s.anim.width >> 1) + (steps * sinFromTable(direction) >> 8));
				}
			} else {
				x = randomBelow(this.cursorIndex);
				y = randomBelow(this.dayIndex);
				j++;
			}
			// Rejects candidates beyond the level bounds (cursorIndex by dayIndex). Such a try
			// draws again without setting a position.
			if (x <= this.cursorIndex && y <= this.dayIndex) {
				entity.position = new Mover(x, y);
				boolean lockedOut = false;
				for (int a = 0; a < this.sprites.length; a++) {
					Sprite s;
					// Skips empty slots and flagged sprites, except that data[10] == 109 is always
					// checked.
					if ((s = this.sprites[a]) == null || ((s.flags[1] || s.flags[4]) && s.data[10] != 109)) {
						continue;
					}
					short boxH;
					short boxW;
					short boxY;
					short boxX;
					boxX = s.data[1];
					boxY = s.data[2];
					boxW = s.data[3];
					boxH = s.data[4];
					boolean blocked = false;
					switch (s.data[0]) {
						case 0:
							// Shape 0 is an axis-aligned box grown by the entity's range on every
							// side.
							blocked = (x + entity.range > boxX) && (x - entity.range < boxX + boxW) && (y + entity.range > boxY) && (y - entity.range < boxY + boxH);
							break;
						case 1:
							// Shape 1 is a circle whose radius is stored in data[3].
							int reach = entity.range + (boxW);
							int dx = x - boxX;
							int dy = y - boxY;
							blocked = getSqrtInt((dx * dx) + (dy * dy)) >> 8 < reach;
							break;
						default:
							break;
					}
					if (blocked) {
						lockedOut = true;
						break;
					}
				}

				boolean overlapping = false;
				if (!lockedOut) {
					for (int a = 0; a < this.actors.size(); a++) {
						Creature other = (Creature) this.actors.elementAt(a);
						if (other.equals(entity)) {
							continue;
						}
						if (!other.specialUsed) {
							int totalRange = other.range + entity.range;
							int dx = entity.position.x - other.position.x >> 8;
							int dy = entity.position.y - other.position.y >> 8;
							int hyp2 = (dx * dx) + (dy * dy);
							// A negative square means the multiply overflowed on a far-apart pair.
							// Such pairs are treated as non-overlapping.
							if ((dx * dx < 0) || (dy * dy < 0) || (hyp2 < 0)) {
								continue;
							}
							int distance = getSqrtInt((dx * dx) + (dy * dy)) >> 8;
							if (distance < totalRange) {
								overlapping = true;
								break;
							}
						}
					}

				}
				if (!lockedOut && !overlapping) {
					break label_0;
				}
			}
		}

		if (entity.kind == 4) {
			((Sprite) this.pathLists[entity.kind].elementAt(entity.actionIndex)).flags[3] = true;
		}
		entity.health = entity.maxHealth;
		// Type 2 and form-state-2 actors keep their AI state. All others are reset to idle with no
		// target.
		if (entity.kind == 2 || entity.formState == 2) {
			return;
		} else {
			entity.deathStage = 0;
			entity.enterIdle();
			entity.target = null;
			return;
		}
	}

	private void showMessageAtCenter(int id, String text) {
		setMessage(id, text, (this.camera2.x >> 8) + ((screenWidth >> 1)), (this.camera2.y >> 8) + ((screenHeight >> 1)), 1);
	}

	final void showCenteredText(int messageID, int time) {
		showTextAt(messageID, (this.camera2.x >> 8) + ((screenWidth >> 1)), (this.camera2.y >> 8) + ((screenHeight >> 1)), time);
	}

	final void showTextAt(int id, int x, int y, int time) {
		setMessage(id, this.strings[0], x, y, time);
	}

	private void setMessage(int messageID, String text, int x, int y, int time) {
		// Each message is shown only once. Ids start at 125, the base of the unlocked table.
		if (world.unlocked[messageID - 125]) {
			return;
		}
		bonus = messageID;
		this.menuSelection2 = time;
		this.messageTime = 0L;
		if (bonus == 154 && currentLevel != 0) {
			message = strings[154];
		} else if (bonus == 157) {
			message = strings[282];
		} else {
			message = strings[21];
		}
		if (text.equals(this.strings[0])) {
			this.footerText = this.strings[bonus];
		} else {
			this.footerText = text;
		}
		// Wraps to the screen width less a 2-pixel margin on each side.
		char[] rawText = this.font.wrapText(this.footerText, screenWidth - 4);
		this.footerText = new String(rawText);
		this.state = 5;
		if (messageID == 137) {
			alertFriendly.prototype = alertFriendly.prototypes[0];
			alertFriendly.prototype.reset();
			this.pendingAction = 1;
		} else if (messageID == 138) {
			alertAngry.prototype = alertAngry.prototypes[0];
			alertAngry.prototype.reset();
			this.pendingAction = 2;
		}
		// Pans the camera over 8 steps so that (x, y) ends up at screen centre.
		this.camera2.moveOver(x - (screenWidth >> 1), y - (screenHeight >> 1), 8);
	}

	private Vector[][] loadPlacements(int mode) {
		// 9 groups of 10 slots. Every 8 records advance the group. Records landing in columns 0
		// and 2 also fill the next column with a copy, so 8 records fill 10 slots.
		Vector[][] result = new Vector[9][];
		for (int i = 0; i < 9; i++) {
			result[i] = new Vector[10];
		}

		int index = 0;
		int column = 0;
		InputStream fileStream = this.midlet.getClass().getResourceAsStream(new StringBuffer().append("/part_placements_").append(Integer.toString(mode)).append(".bin").toString());
		DataInputStream dataStream = new DataInputStream(fileStream);
		int count = readVarInt(dataStream);

		int i = 0;
		while (i < count) {
			tick();
			int x = readVarInt(dataStream);
			Vector blueprints = new Vector();
			Vector positions = new Vector();
			for (int iR = 0; iR < x; ++iR) {
				int px = readVarInt(dataStream);
				int py = readVarInt(dataStream);
				int shape = readVarInt(dataStream);
				blueprints.addElement(makeBlueprint(px, py, shape));
				positions.addElement(new short[]{(short) px, (short) py});
			}

			result[index][column] = blueprints;
			if (column == 0 || column == 2) {
				Vector copies = new Vector();
				for (int iRc = 0; iRc < blueprints.size(); ++iRc) {
					byte[] blueprint = (byte[]) blueprints.elementAt(iRc);
					short[] position = (short[]) positions.elementAt(iRc);
					copies.addElement(makeBlueprint(position[0], position[1], blueprint[0]));
				}

				++column;
				result[index][column] = copies;
			}

			++column;
			if ((i + 1) % 8 == 0) {
				++index;
				column = 0;
			}
			i++;
		}
		return result;
	}

	static byte[] makeBlueprint(int groupX, int groupY, int shape) {
		byte[] blueprint = new byte[20];
		blueprint[0] = (byte) shape;
		blueprint[1] = 1;
		for (int side = 0; side < 9; side++) {
			// side << 5 steps the 256-unit circle in eighths, and each angle range maps to a
			// corner id. side 8 gives 256, which falls to corner 6.
			int corner = side << 5;
			int cornerId = corner <= 32 ? 0 : corner <= 96 ? 5 : corner <= 160 ? 3 : 6;
			Mover pos = Mover.pickCorner(groupX, groupY, 79, 79, cornerId);
			// Shifts each point left and up by 40 (10 << 10 in 8.8 fixed point) before the result
			// is cut to a byte.
			pos.x -= 10 << 10;
			pos.y -= 10 << 10;
			blueprint[side + 2] = (byte) (pos.x >> 8);
			blueprint[side + 11] = (byte) (pos.y >> 8);
		}
		return blueprint;
	}

	final void resetGame() {
		this.world.clear();
		// Debug mode is switched on during every reset.
		this.debugMode = true;
		this.dragOffsetX = 0;
		clearTransientState();
		this.queue.removeAllElements();
		this.demoMode = false;
		world.clearBoard();
		if (this.player != null) {
			boneShield.prototype.restart();
			this.player.healthBonus = 0;
			this.player.loadAttributes(false);
			this.player.reset(true);
			world.addPlayer(this.player);
			Creature creature = this.player;
			// Faces the player straight up, with 192 on the 256-step circle.
			this.player.heading = 192;
			creature.targetHeading = 192;
		}
	}

	final void queueMessage(int id, String text, Mover pos, TextRenderer renderer, int maxWidth, int anchor) {
		// Slot order, read back by position: 0 id, 1 text, 2 position, 3 renderer, 4 max width, 5
		// anchor.
		Object[] msg = new Object[6];
		msg[0] = new Integer(id);
		msg[1] = text;
		msg[2] = pos;
		msg[3] = renderer;
		msg[4] = new Integer(maxWidth);
		msg[5] = new Integer(anchor);
		this.queue.addElement(msg);
	}
}
