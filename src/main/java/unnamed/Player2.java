/*
 * Builds a creature from fitted body parts, turns those parts into four stat levels plus speed,
 * attack and defense values, draws the assembled body in layers, and steers it from keys, pointer
 * taps, path waypoints and contact with the world's event sprites. addPart records a part, claims
 * its placement cells through claimCells, sets partFlags and partVariants, then updateStats reads
 * attributeTable rows and setAbility may pick a special ability. loadPartImages builds the
 * sprites: the local player stores most of them on shared world fields and keeps limb and tail
 * sprites on itself, while any other instance copies the attribute table, limbs and tail from
 * world.player, so the local player must be set up first. tick advances animation, timers and
 * movement, handleInput and onPointer turn keys and taps into heading, speed and actions, and
 * checkCollisions reacts to the sprites in world.eventList. All of them share the effect end times
 * kept in cooldowns.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Creature driven by the local player or cloned from it; body parts live in parts, each with a
 * type bit (1..512) that is also set in partFlags while the part is fitted.
 */
public final class Player2 extends Creature implements KeyHandler
{
	/**
	 * Selects which torso's placement tables claimCells and addPart read, and the torso image
	 * variant loaded by loadPartImages(-1, ...); clearParts(false) sets it back to 0.
	 */
	int torsoVariant;
	/**
	 * Chosen variant per part, indexed by slotOfType(type); -1 means no part of that type is
	 * fitted.
	 */
	int partVariants[];
	
	/**
	 * Pixel offset added to the torso, shadow and front parts in draw; tick copies it from a
	 * KeyHandler offset table indexed by the front leg's current track step, so the body bobs in
	 * time with the walk, dance or fire animation.
	 */
	private int bobX;
	/**
	 * Vertical partner of bobX, taken from column 1 of the same table row.
	 */
	private int bobY;
	
	private int lastMoveKeys;
	/**
	 * Position in parts of the part that gets pulsing markers while markerTime > -1; markerPoint
	 * and draw index parts with it, so it must point into parts whenever markers are on.
	 * clearParts sets it to -1.
	 */
	int selectedPartIndex;
	/**
	 * Palette offset for the eye image: loadPartImages uses palette eyeColor + variant * 7, so
	 * colour 1 with variant 2 gives palette 15. addPart sets it whenever it is given a colour
	 * above -1.
	 */
	int eyeColor;
	/**
	 * Offset added to each part's base palette in loadPartImages (27 legs, 32 arms, 37 tail, 42
	 * scales, 47 ears, 52 mouth, 57 torso), so a change shows only once those images are reloaded.
	 */
	int bodyColor;
	/**
	 * Index of the leg copy whose track step drives bobX and bobY in tick; draw sets it each frame
	 * to the index of the last leg part in parts.
	 */
	private int frontLeg;
	
	/**
	 * Key set held during focus 1; handleInput restarts the one second holdUntil timer whenever it
	 * changes and sets it to 0 when nothing is held.
	 */
	private int lastHeldKeys;
	/**
	 * -1 after clearParts; setAbility sets 0 to 3 for four part and variant pairs. tick and draw
	 * read world.player.ability, where 1 heals over time and 2 shows the dodge icon while
	 * cooldowns[6] runs.
	 */
	int ability;
	/**
	 * -1 when idle; 0 to 2 are the steps of the teleport sequence run in tick. While it is not -1
	 * handleInput ignores input, and at step 1 draw draws nothing.
	 */
	int teleportStep;
	
	/**
	 * Last held key set accepted for turning; while enraged and faster than three quarters of base
	 * speed, a held set that differs from it does not steer that frame.
	 */
	private int lastTurnKeys;
	/**
	 * Extra maximum health in 8.8 fixed point, set by init as level * 10 << 8 and added by
	 * reset(true); the heal ability in tick also derives its heal level from it.
	 */
	int healthBonus;
	// Display size: 192 in the editor and the menu preview, 64 in play.
	int sizeLimit;
	int width;
	int baseOffset;
	/**
	 * 30 rows of 4 stat deltas: 10 part types times 3 variants, row = attributeRow + variant.
	 */
	byte[][] attributeTable;
	/**
	 * PartSlot entries, one per fitted part, and several may share a type. Draw order follows this
	 * list; sortParts regroups it by KeyHandler.partOrder.
	 */
	Vector parts;
	/**
	 * -1 turns the selection markers off; any other value makes draw build and pulse markers on
	 * the selected part. tick moves it 200 ms past gameTime each time gameTime overtakes it, so it
	 * does not return to -1 by itself.
	 */
	long markerTime;
	/**
	 * Game time until which the player counts as dashing: takeHit removes kind 19 creatures and
	 * scores streak kills only before it, level sprites 61 to 78 change the level only while it
	 * runs, and speed does not decay when no key is held.
	 */
	long dashUntil;
	/**
	 * Combo window end: a charge opens a 2 s window when none is open, and tick zeroes
	 * world.streak once gameTime has passed it.
	 */
	private long comboUntil;
	/**
	 * handleInput starts or continues a charge only after now has passed this time.
	 */
	long nextHitTime;
	private long holdUntil;
	/**
	 * Fifteen effect end times in game time, each active while gameTime is below it. Among them 3
	 * is the freeze (chill frame, health drain, blocked input), 4 the hurt stun, 5 the ability
	 * cooldown, 7 the ability duration, 1 and 14 healing, and 6 keeps onHit from flashing and
	 * stunning.
	 */
	long[] cooldowns;
	/**
	 * True while a charge at a target runs; handleInput sets it when fire is held at a target and
	 * clears it when fire is released, and drawPart shows the mouth's +4 track while it holds.
	 */
	boolean charging;
	/**
	 * Goes false when a charge starts and back to true only once fire is released, so one press
	 * starts at most one charge at a creature target.
	 */
	boolean fireReleased;
	/**
	 * True when updateStats left any stat at 6; handleInput handles the ability key and softkey
	 * icon only while it is set.
	 */
	boolean hasMaxedStat;
	/**
	 * Set by the stat 1 ability; it hides legs, arms, mouth, tail, ears and scales in draw, moves
	 * the eyes to their +2 track, blocks handleInput, and tick clears it once cooldowns[7] has
	 * passed.
	 */
	private boolean withdrawn;
	/**
	 * Set by the first answer key in focus 1; while it is true, handleInput judges no further
	 * answer keys.
	 */
	boolean answered;
	/**
	 * True from a matched answer until the front left leg's dance track reaches its last frame;
	 * tick then starts the right legs and sets danceDone.
	 */
	private boolean dancing;
	/**
	 * After the left legs finish, keeps the legs on the dance tracks in draw and makes tick take
	 * the bob from the left legs.
	 */
	private boolean danceDone;
	/**
	 * Target remembered when fire is held past nextHitTime; a charge falls back to it when target
	 * has since been cleared.
	 */
	Creature lastTarget;
	/**
	 * Four stats, each clamped to 0..6 by updateStats; 6 unlocks the special abilities in handleInput.
	 */
	byte[] statLevels;
	
	/**
	 * Built by loadPartImages for the local player; other instances copy world.player's tail.
	 */
	Weapon tailSprite;
	/**
	 * Shared plus effect from world, played by the heal ability and the nest; tick resets or
	 * advances it.
	 */
	Weapon healSprite;
	/**
	 * Shared minus effect from world, shown while hurt or frozen.
	 */
	private Weapon hurtSprite;
	/**
	 * Shared slash effect; the stat 0 ability activates it, and at stat 0 level 6 draw adds a
	 * second transformed copy.
	 */
	private Weapon slashSprite;
	/**
	 * Three copies per side, indexed by PartSlot.index; the arm arrays below work the same way.
	 */
	Weapon[] rightLegSprites;
	Weapon[] leftLegSprites;
	Weapon[] rightArmSprites;
	Weapon[] leftArmSprites;
	
	/**
	 * True only when the latest checkCollisions pass touched a type 30 sprite; it allows nest
	 * healing in tick and makes onHit ignore hits.
	 */
	private boolean inNest;
	/**
	 * World position the teleport jumps to at step 1, taken from the other type 119 sprite.
	 */
	private Mover teleportTarget;
	/**
	 * While true, tick sets speed and turns toward the heading onPointer chose; it is cleared in
	 * several places, among them blocking, hits, attacks and the end of the touch window.
	 */
	boolean walkingToTap;
	
	/**
	 * Decides whether loadPartImages and clearParts load resources themselves or copy them from
	 * world.player.
	 */
	private boolean isLocalPlayer;
	
	/**
	 * Tap target in world pixels; in state 3 tick follows collisionGrid.path toward it and stops
	 * within 20 px.
	 */
	Mover tapPoint;
	/**
	 * Copy of the position at the moment the path to tapPoint was requested.
	 */
	Mover pathStart;
	/**
	 * Previous frame's target heading; tick snaps a change of less than 5 back to it, removing
	 * small jitter from path steering.
	 */
	private int prevHeading;
	/**
	 * Set by a press in focus 1 so that one later release (event 2) outside focus 1 is swallowed.
	 */
	private boolean pointerHeld;
	/**
	 * Ring growth for the selection markers, cycling 0, 2, 4, 6 with each drawn frame.
	 */
	private int glowPhase;
	
	/**
	 * Maps a facing snapped by roundFacing to a drawing transform code in four bands: up to 32
	 * gives 0, up to 96 gives 5, up to 160 gives 3 and the rest 6, so 64 gives 5 and 224 gives 6.
	 */
	private static int facingTransform(final int angle)
	{
		if (angle <= 32)
		{
			return 0;
		}
		else if (angle <= 96)
		{
			return 5;
		}
		else if (angle <= 160)
		{
			return 3;
		}
		return 6;
	}
	
	/**
	 * Creates an empty body with three sprite copies per limb side, ten variant slots, fifteen
	 * cooldowns and four zero stats. clearParts(true) then loads or shares the attribute table
	 * without fitting default parts, so a non-local instance needs world.player to exist already.
	 */
	Player2(final GameScreen gameWorld, final int x, final int y, final boolean localPlayer) {
		super(gameWorld, x, y, 0, 4);
		this.rightLegSprites = new Weapon[3];
		this.leftLegSprites = new Weapon[3];
		this.rightArmSprites = new Weapon[3];
		this.leftArmSprites = new Weapon[3];
		this.partVariants = new int[10];
		this.cooldowns = new long[15];
		this.isLocalPlayer = localPlayer;
		this.statLevels = new byte[4];
		for (int i = 0; i < 4; ++i) {
			this.statLevels[i] = 0;
		}
		this.parts = new Vector();
		super.timers = new long[4];
		super.active = false;
		this.clearParts(true);
		this.markerTime = -1L;
		this.teleportStep = -1;
		this.walkingToTap = false;
		this.glowPhase = 0;
	}
	
	/**
	 * Order matters: updateStats sets maxSpeed, which reset reads for baseSpeed, and healthBonus
	 * must be set before reset adds it to maxHealth.
	 */
	final void init() {
		super.range = 6;
		this.updateStats();
		this.world.tick();
		// The three effect sprites are built only while world has none, then kept on world, so
		// every later player reuses the same objects and their animation state.
		if (this.world.plusEffect == null) {
			this.world.plusEffect = new Weapon(new Spritesheet("plus", 97), 66);
			this.world.minusEffect = new Weapon(new Spritesheet("minus", 40), 23);
			this.world.tick();
			this.world.slashEffect = new Weapon(new Spritesheet("slash", 105), 74);
		}
		this.slashSprite = this.world.slashEffect;
		this.healSprite = this.world.plusEffect;
		this.hurtSprite = this.world.minusEffect;
		// Stops a slash that may still be running on the shared sprite.
		this.slashSprite.currentTrack.reset();
		// Level 3 gives 3 * 10 << 8 = 7680, which is 30 extra health in 8.8.
		this.healthBonus = this.world.getLevel() * 10 << 8;
		this.reset(true);
	}
	
	/**
	 * Removes every part and frees placement cells. fresh true leaves the body empty; false then
	 * fits the default torso variant 0 with colour 0 and one eye part (variant 0, cell 0, colour
	 * 1).
	 */
	final void clearParts(final boolean fresh) {
		this.ability = -1;
		if (this.isLocalPlayer) {
			this.attributeTable = new byte[30][4];
			this.world.tick();
			// Reads 30 rows of 4 signed bytes in row order. Any failure is swallowed; rows not yet
			// read stay all zero, so their parts change no stats.
			try {
				final InputStream stream = Spore2.canvas.midlet.getClass().getResourceAsStream("/attributes.bin");
				final DataInputStream in = new DataInputStream(stream);
				for (int i = 0; i < 30; ++i) {
					this.attributeTable[i] = new byte[4];
					for (int j = 0; j < 4; ++j) {
						this.attributeTable[i][j] = in.readByte();
					}
				}
				in.close();
			}
			catch (Exception ex) {}
		}
		else {
			// Other instances share the local player's table object rather than reading the
			// resource again.
			this.attributeTable = this.world.player.attributeTable;
		}
		this.world.tick();
		for (int k = 0; k < 10; ++k) {
			this.partVariants[k] = -1;
		}
		// Frees the cells held by the current parts before the list is emptied; byte 1 of a
		// placement cell is 1 when free and 0 when taken.
		for (int i = 0; i < this.parts.size(); ++i) {
			final PartSlot part = (PartSlot) this.parts.elementAt(i);
			part.offsetsA[1] = 1;
			part.offsetsB[1] = 1;
		}
		// Then every cell of every torso and column in the world's tables is marked free; the
		// tables live on world, so this frees cells for every instance that uses them.
		for (int torsoIndex = 0; torsoIndex < this.world.straightPlacements.length; ++torsoIndex) {
			for (int column = 0; column < 10; ++column) {
				final Vector straightCells = this.world.straightPlacements[torsoIndex][column];
				final Vector diagonalCells = this.world.diagonalPlacements[torsoIndex][column];
				for (int cell = 0; cell < straightCells.size(); ++cell) {
					final byte[] straightCell = (byte[]) straightCells.elementAt(cell);
					final byte[] diagonalCell = (byte[]) diagonalCells.elementAt(cell);
					straightCell[1] = 1;
					diagonalCell[1] = 1;
				}
			}
		}
		this.world.tick();
		this.parts.removeAllElements();
		super.partFlags = 0;
		this.selectedPartIndex = -1;
		if (!fresh) {
			this.torsoVariant = 0;
			this.bodyColor = 0;
			// -1 loads the torso images for variant torsoVariant.
			this.loadPartImages(-1, this.torsoVariant);
			// addPart records the eye with colour 1, which also sets eyeColor to 1 before its
			// image loads.
			this.addPart(2, 0, 0, 1);
			// loadPartImages never skips eyes, so this loads even though addPart already set
			// partVariants[1] to 0.
			this.loadPartImages(2, 0);
			this.partVariants[1] = 0;
			this.world.eyes.currentTrack.active = true;
		}
	}
	
	/**
	 * Returns the sprite's pixel position only when partSlot is the selected part; otherwise (-1,
	 * -1), which draw reads as no marker yet.
	 */
	private Mover markerPoint(final PartSlot partSlot, final Weapon weapon) {
		if (partSlot.equals((PartSlot) this.parts.elementAt(this.selectedPartIndex))) {
			return new Mover(weapon.position.curX >> 8, weapon.position.curY >> 8);
		}
		return new Mover(-1, -1);
	}
	
	/**
	 * Draws one frame relative to camera: nothing at teleport step 1, a single chill frame while
	 * frozen, otherwise the shadow, the back layer of parts, the torso, the front layer, selection
	 * markers and effect overlays. Positions stay in 8.8 fixed point until they are shifted to
	 * pixels for drawing.
	 */
	final void draw(final Graphics graphics, final Mover camera) {
		if (this.teleportStep == 1) {
			return;
		}
		// The camera offset is taken in 8.8, then shifted: (0x5000 - 0x1000) >> 8 gives 64 pixels.
		final int screenX = super.position.curX - camera.curX >> 8;
		final int screenY = super.position.curY - camera.curY >> 8;
		// Snapped facing 0 to 224 in steps of 32; diagonal is 1 for 32, 96, 160 and 224 and picks
		// the diagonal track of each track pair.
		final int roundFacing = roundFacing(super.targetHeading);
		final int band = facingTransform(roundFacing);
		final int diagonal = roundFacing / 32 % 2;
		// Frozen: only the chill frame is drawn and the method returns, so no parts, markers or
		// overlays appear.
		if (this.cooldowns[3] > this.world.gameTime) {
			if (roundFacing != 0 && roundFacing != 64 && roundFacing != 128 && roundFacing != 192) {
				RegionScreen.drawImageRegion(graphics, this.world.arcticChillFrame45, 0, 0, this.world.arcticChillFrame45.getWidth(), this.world.arcticChillFrame45.getHeight(), band, screenX, screenY, 3);
				return;
			}
			RegionScreen.drawImageRegion(graphics, this.world.arcticChillFrame0, 0, 0, this.world.arcticChillFrame0.getWidth(), this.world.arcticChillFrame0.getHeight(), band, screenX, screenY, 3);
			return;
		}
		// Markers stay null unless markerTime > -1; every later use is guarded by the same test.
		Mover rightMarker = null;
		Mover leftMarker = null;
		if (this.markerTime > -1L) {
			rightMarker = new Mover(-1, -1);
			leftMarker = new Mover(-1, -1);
		}
		// shadow under the torso
		this.world.torsoShadow.currentTrack = this.world.torso.tracks[diagonal];
		// The shadow sits 3 pixels right and down from the torso, which is drawn at bobX - 1, bobY
		// - 1.
		this.world.torsoShadow.position.curX = screenX + this.bobX - 1 + 3 << 8;
		this.world.torsoShadow.position.curY = screenY + this.bobY - 1 + 3 << 8;
		final Weapon shadow = this.world.torsoShadow;
		shadow.sheet.drawFrame(graphics, shadow.position.curX >> 8, shadow.position.curY >> 8, shadow.currentTrack.currentFrame(), 3, band);
		// Back layer: legs, arms, mouth and tail, drawn before the torso so it covers them.
		for (int i = 0; i < this.parts.size(); ++i) {
			final PartSlot part = (PartSlot) this.parts.elementAt(i);
			// Withdrawing hides legs, arms, mouth and tail.
			if ((part.type == 256 || part.type == 64 || part.type == 8 || part.type == 512) && !this.withdrawn) {
				// Offset byte layout: byte 0 is a turn count, byte 1 the free flag, bytes 2 to 9
				// the x offsets and 11 to 18 the y offsets for facings 0, 32, ..., 224, so facing
				// 96 reads bytes 5 and 14.
				final byte[] offsets = pickOffsets(roundFacing, part, 0);
				if (part.type == 64 || part.type == 256) {
					Weapon leftLimb = null;
					Weapon rightLimb = null;
					if (part.type == 256) {
						// part.index, the cell the part was placed in, picks one of the three
						// sprite copies.
						leftLimb = this.leftLegSprites[part.index];
						rightLimb = this.rightLegSprites[part.index];
					}
					if (part.type == 64) {
						leftLimb = this.leftArmSprites[part.index];
						rightLimb = this.rightArmSprites[part.index];
					}
					// Limbs use the body offsets without bobX and bobY, unlike the torso and the
					// front parts.
					rightLimb.position.curX = screenX + offsets[2 + roundFacing / 32] << 8;
					rightLimb.position.curY = screenY + offsets[11 + roundFacing / 32] << 8;
					if (part.type == 256 && super.onFire) {
						// Track choice per leg: diagonal + 10 on fire, + 4 idle, + 6 dance, + 8 hurt,
						// plain diagonal walking.
						rightLimb.currentTrack = rightLimb.tracks[diagonal + 10];
					}
					else if (this.world.state == 2) {
						// A leg mid way through track diagonal + 2 keeps it until its last frame;
						// anything else switches straight to track diagonal + 4.
						if (part.type == 256 && rightLimb.currentTrack.equals(rightLimb.tracks[diagonal + 2]) && rightLimb.currentTrack.step == rightLimb.currentTrack.frames.length - 1 || !rightLimb.currentTrack.equals(rightLimb.tracks[diagonal + 2])) {
							rightLimb.currentTrack = rightLimb.tracks[diagonal + 4];
						}
					}
					else if (part.type == 256 && this.world.currentFocus == 1 && (this.dancing || this.danceDone)) {
						rightLimb.currentTrack = rightLimb.tracks[diagonal + 6];
					}
					else if (part.type == 256 && this.world.gameTime < this.cooldowns[4]) {
						rightLimb.currentTrack = rightLimb.tracks[diagonal + 8];
					}
					else if (part.type == 64 && super.lunging == 1) {
						// For arms the +4 track is chosen during a lunge; for legs it is chosen in
						// state 2 or at speed 250 or below.
						rightLimb.currentTrack = rightLimb.tracks[diagonal + 4];
					}
					else if (part.type == 256 && super.speed <= 250) {
						rightLimb.currentTrack = rightLimb.tracks[diagonal + 4];
					}
					else {
						rightLimb.currentTrack = rightLimb.tracks[diagonal];
					}
					// Same value as band; the first copy uses the body transform and the mirrored
					// copy uses mirroredTransform.
					rightLimb.draw(graphics, 3, facingTransform(roundFacing(super.targetHeading)));
					// Once a selected part has filled a marker, later parts leave it alone.
					if (this.markerTime > -1L && rightMarker.curX >> 8 == -1) {
						rightMarker = this.markerPoint(part, rightLimb);
					}
					// Mirrored copy: copy 1 reads offsetsC or offsetsD, the opposite cell
					// claimCells chose.
					final byte[] mirrorOffsets = pickOffsets(roundFacing, part, 1);
					leftLimb.position.curX = screenX + mirrorOffsets[2 + roundFacing / 32] << 8;
					leftLimb.position.curY = screenY + mirrorOffsets[11 + roundFacing / 32] << 8;
					if (part.type == 256 && super.onFire) {
						leftLimb.currentTrack = leftLimb.tracks[diagonal + 10];
					}
					else if (this.world.state == 2) {
						if (part.type == 256 && leftLimb.currentTrack.equals(leftLimb.tracks[diagonal + 2]) && leftLimb.currentTrack.step == leftLimb.currentTrack.frames.length - 1 || !leftLimb.currentTrack.equals(leftLimb.tracks[diagonal + 2])) {
							leftLimb.currentTrack = leftLimb.tracks[diagonal + 4];
						}
					}
					else if (part.type == 256 && this.world.currentFocus == 1 && (this.dancing || this.danceDone)) {
						leftLimb.currentTrack = leftLimb.tracks[diagonal + 6];
					}
					else if (part.type == 256 && this.world.gameTime < this.cooldowns[4]) {
						leftLimb.currentTrack = leftLimb.tracks[diagonal + 8];
					}
					else if (part.type == 64 && this.world.currentFocus >= 2) {
						leftLimb.currentTrack = leftLimb.tracks[diagonal + 4];
					}
					else if (part.type == 256 && super.speed <= 250) {
						leftLimb.currentTrack = leftLimb.tracks[diagonal + 4];
					}
					else {
						leftLimb.currentTrack = leftLimb.tracks[diagonal];
					}
					leftLimb.draw(graphics, 3, mirroredTransform(roundFacing));
					if (this.markerTime > -1L && leftMarker.curX >> 8 == -1) {
						leftMarker = this.markerPoint(part, leftLimb);
					}
					// After the loop this is the index of the last leg part in parts, which tick
					// uses for the bob.
					if (part.type == 256) {
						this.frontLeg = part.index;
					}
				}
				else {
					// Only mouth and tail reach here, since the branch admits types 8, 64, 256 and
					// 512 and the limbs took the other path.
					Weapon partSprite = null;
					switch (part.type) {
					case 8: {
						partSprite = this.world.mouth;
						break;
					}
					case 512: {
						partSprite = this.tailSprite;
						break;
					}
					default: {
						break;
					}
					}
					this.drawPart(graphics, partSprite, band, offsets, roundFacing, screenX, screenY, part);
					if (this.markerTime > -1L && rightMarker.curX >> 8 == -1) {
						rightMarker = this.markerPoint(part, partSprite);
					}
				}
			}
		}
		// The torso is drawn between the two layers, at bobX - 1, bobY - 1 with its diagonal
		// track.
		this.world.torso.currentTrack = this.world.torso.tracks[diagonal];
		this.world.torso.position.curX = screenX + this.bobX - 1 << 8;
		this.world.torso.position.curY = screenY + this.bobY - 1 << 8;
		this.world.torso.draw(graphics, 3, band);
		// Front layer: every other part type, with ears and scales skipped while withdrawn.
		for (int j = 0; j < this.parts.size(); ++j) {
			final PartSlot part = (PartSlot) this.parts.elementAt(j);
			// Ears and scales are also hidden while withdrawn.
			if (part.type != 256 && part.type != 64 && part.type != 8 && part.type != 512 && ((part.type != 4 && part.type != 32) || !this.withdrawn)) {
				final byte[] offsets = pickOffsets(roundFacing, part, 0);
				// Horns, ears and scales are drawn as mirrored pairs; scales also draw a centre
				// piece from copy 2.
				switch (part.type) {
				case 1:
				case 4:
				case 32: {
					Weapon partSprite = null;
					Weapon centreSprite = null;
					switch (part.type) {
					case 1: {
						partSprite = this.world.rightHorn;
						break;
					}
					case 4: {
						partSprite = this.world.rightEar;
						break;
					}
					case 32: {
						partSprite = this.world.rightScale;
						centreSprite = this.world.centreScale;
						break;
					}
					default: {
						break;
					}
					}
					// Front parts move with the bob, unlike limbs.
					partSprite.position.curX = screenX + this.bobX + offsets[2 + roundFacing / 32] << 8;
					partSprite.position.curY = screenY + this.bobY + offsets[11 + roundFacing / 32] << 8;
					partSprite.currentTrack = partSprite.tracks[diagonal];
					int transform = facingTransform(roundFacing(super.targetHeading));
					// Horns and ears face their own way: byte 0 of the offsets adds that many
					// steps of 32 to the heading, while scales keep the body transform.
					if (part.type != 32) {
						int turns = offsets[0];
						// On diagonal facings one step less is added: with byte 0 = 2, facing 64
						// adds 64 but facing 96 adds only 32.
						if (roundFacing == 32 || roundFacing == 96 || roundFacing == 160 || roundFacing == 224) {
							--turns;
						}
						transform = facingTransform(roundFacing(super.targetHeading + (turns << 5)));
					}
					partSprite.draw(graphics, 3, transform);
					// For horns and ears the first copy fills leftMarker and the mirror fills
					// rightMarker.
					if (this.markerTime > -1L && (part.type == 1 || part.type == 4) && leftMarker.curX >> 8 == -1 && part.equals((PartSlot) this.parts.elementAt(this.selectedPartIndex))) {
						leftMarker = new Mover(partSprite.position.curX >> 8, partSprite.position.curY >> 8);
					}
					final byte[] mirrorOffsets = pickOffsets(roundFacing, part, 1);
					int mirrorTransform;
					if (part.type != 32) {
						int mirrorTurns = mirrorOffsets[0];
						if (roundFacing == 32 || roundFacing == 96 || roundFacing == 160 || roundFacing == 224) {
							--mirrorTurns;
						}
						mirrorTransform = mirroredTransform(roundFacing(super.targetHeading + (mirrorTurns << 5)));
					}
					else {
						// Scale mirrors use the body's mirrored transform, and the centre scale
						// below reuses that value.
						mirrorTransform = mirroredTransform(roundFacing);
					}
					partSprite.position.curX = screenX + this.bobX + mirrorOffsets[2 + roundFacing / 32] << 8;
					partSprite.position.curY = screenY + this.bobY + mirrorOffsets[11 + roundFacing / 32] << 8;
					partSprite.currentTrack = partSprite.tracks[diagonal];
					partSprite.draw(graphics, 3, mirrorTransform);
					if (this.markerTime > -1L && (part.type == 1 || part.type == 4) && rightMarker.curX >> 8 == -1 && part.equals((PartSlot) this.parts.elementAt(this.selectedPartIndex))) {
						rightMarker = new Mover(partSprite.position.curX >> 8, partSprite.position.curY >> 8);
					}
					// Copy 2 uses offsetsE or offsetsF, which claimCells sets only for a scale at
					// cell 0.
					if (part.type == 32) {
						final byte[] centreOffsets = pickOffsets(roundFacing, part, 2);
						centreSprite.position.curX = screenX + this.bobX + centreOffsets[2 + roundFacing / 32] << 8;
						centreSprite.position.curY = screenY + this.bobY + centreOffsets[11 + roundFacing / 32] << 8;
						centreSprite.currentTrack = centreSprite.tracks[diagonal];
						centreSprite.draw(graphics, 3, mirrorTransform);
					}
					break;
				}
				default: {
					Weapon partSprite;
					switch (part.type) {
					case 2: {
						partSprite = this.world.eyes;
						break;
					}
					case 16: {
						partSprite = this.world.pointy;
						break;
					}
					case 128: {
						partSprite = this.world.shell;
						break;
					}
					default: {
						// A part type outside the known set ends the whole draw here, skipping the
						// remaining parts, markers and overlays.
						return;
					}
					}
					this.drawPart(graphics, partSprite, band, offsets, roundFacing, screenX, screenY, part);
					// Of the single front parts, only pointy parts can carry a marker.
					if (this.markerTime > -1L && part.type == 16 && rightMarker.curX >> 8 == -1 && part.equals((PartSlot) this.parts.elementAt(this.selectedPartIndex))) {
						rightMarker = new Mover(partSprite.position.curX >> 8, partSprite.position.curY >> 8);
					}
					break;
				}
				}
			}
		}
		// pulsing markers on the selected part
		if (this.markerTime > -1L) {
			if (rightMarker.curX >> 8 > -1) {
				graphics.setColor(16777215);
				// The white ring grows from 4 to 10 pixels around a 4 pixel red dot; the -2 -
				// glowPhase / 2 shift keeps both centred.
				graphics.drawArc((rightMarker.curX >> 8) - 2 - (this.glowPhase >> 1), (rightMarker.curY >> 8) - 2 - (this.glowPhase >> 1), 4 + this.glowPhase, 4 + this.glowPhase, 0, 360);
				graphics.setColor(16711680);
				graphics.fillArc((rightMarker.curX >> 8) - 2, (rightMarker.curY >> 8) - 2, 4, 4, 0, 360);
			}
			if (leftMarker.curX >> 8 > -1) {
				graphics.setColor(16777215);
				graphics.drawArc((leftMarker.curX >> 8) - 2 - (this.glowPhase >> 1), (leftMarker.curY >> 8) - 2 - (this.glowPhase >> 1), 4 + this.glowPhase, 4 + this.glowPhase, 0, 360);
				graphics.setColor(16711680);
				graphics.fillArc((leftMarker.curX >> 8) - 2, (leftMarker.curY >> 8) - 2, 4, 4, 0, 360);
			}
			this.glowPhase = (this.glowPhase + 2) % 8;
		}
		// The head spin shows during cooldowns[0] or [13] unless world.busy; its position stays in
		// 8.8 and is lifted by range pixels.
		if ((this.cooldowns[0] > this.world.gameTime || this.cooldowns[13] > this.world.gameTime) && !this.world.busy) {
			this.world.headSpinEffect.position.curX = super.position.curX - camera.curX;
			this.world.headSpinEffect.position.curY = super.position.curY - camera.curY - (super.range << 8);
			this.world.headSpinEffect.draw(graphics, 33, -1);
		}
		if (this.slashSprite.currentTrack.active) {
			this.slashSprite.position.curX = screenX << 8;
			this.slashSprite.position.curY = screenY << 8;
			this.slashSprite.draw(graphics, 3, -1);
			// At stat 0 level 6 a second slash is drawn at the same spot with transform 2.
			if (this.statLevels[0] == 6) {
				this.slashSprite.position.curX = screenX << 8;
				this.slashSprite.position.curY = screenY << 8;
				this.slashSprite.draw(graphics, 3, 2);
			}
		}
		// The dodge icon and its label show only in focus 2 while the local player has ability 2
		// and cooldowns[6] runs.
		if (this.world.currentFocus == 2 && this.world.player.ability == 2 && this.world.gameTime < this.cooldowns[6] && this.world.dodgeIcon.currentTrack.active) {
			this.world.dodgeIcon.position.curX = screenX << 8;
			this.world.dodgeIcon.position.curY = screenY << 8;
			this.world.dodgeIcon.draw(graphics, 3, -1);
			this.world.highlightFont.drawText(graphics, this.world.strings[37], screenX, screenY, 3);
		}
		// Heal overlay: the heal ability's time, or nest healing while health is below maximum;
		// tick uses the same test to animate it.
		if (this.world.gameTime < this.cooldowns[1] || (this.world.gameTime < this.cooldowns[14] && super.health < super.maxHealth)) {
			this.healSprite.position.curX = screenX << 8;
			this.healSprite.position.curY = screenY << 8;
			this.healSprite.draw(graphics, 3, -1);
		}
		if (this.world.gameTime < this.cooldowns[4] || this.world.gameTime < super.timers[3]) {
			this.hurtSprite.position.curX = screenX << 8;
			this.hurtSprite.position.curY = screenY << 8;
			// When frozen, the minus effect is lifted by half the chill frame's height so it sits
			// on top of the frame.
			if (this.cooldowns[3] > this.world.gameTime) {
				if (roundFacing != 0 && roundFacing != 64 && roundFacing != 128 && roundFacing != 192) {
					this.hurtSprite.position.curY -= this.world.arcticChillFrame45.getHeight() >> 1 << 8;
				}
				else {
					this.hurtSprite.position.curY -= this.world.arcticChillFrame0.getHeight() >> 1 << 8;
				}
			}
			this.hurtSprite.draw(graphics, 3, -1);
		}
		// Three poof copies: 10 pixels up and left, at the centre, and 10 pixels up and right.
		if (this.teleportStep > -1 && this.world.poofEffect.currentTrack.active) {
			this.world.poofEffect.position.curX = screenX - 10 << 8;
			this.world.poofEffect.position.curY = screenY - 10 << 8;
			this.world.poofEffect.draw(graphics, 3, -1);
			this.world.poofEffect.position.curX = screenX << 8;
			this.world.poofEffect.position.curY = screenY << 8;
			this.world.poofEffect.draw(graphics, 3, -1);
			this.world.poofEffect.position.curX = screenX + 10 << 8;
			this.world.poofEffect.position.curY = screenY - 10 << 8;
			this.world.poofEffect.draw(graphics, 3, -1);
		}
	}
	
	/**
	 * Draws a single-sprite part with its own facing from offset byte 0, choosing track diagonal normal,
	 * diagonal + 2 during state 2 or withdrawn, diagonal + 4 when active.
	 */
	private void drawPart(final Graphics graphics, final Weapon sprite, final int band, final byte[] offsets, final int facing, final int screenX, final int screenY, final PartSlot part) {
		// Same turn rule as the paired parts: byte 0 adds steps of 32 to the heading, one less on
		// diagonal facings.
		int turns = offsets[0];
		if (facing == 32 || facing == 96 || facing == 160 || facing == 224) {
			--turns;
		}
		final int partFacing = roundFacing(super.targetHeading + (turns << 5));
		final int transform = facingTransform(partFacing);
		// diagonal follows the part's own facing, so a turned part can use a diagonal track while
		// the body faces straight.
		final int diagonal = partFacing / 32 % 2;
		// Track +2 is used for mouth and tail in state 2 and for eyes while withdrawn; otherwise
		// the mouth shows +4 while charging or in focus 2 and up, and the eyes show +4 while
		// cooldowns[2], [4] or [10] run or the player is enraged.
		if (((part.type != 512 && part.type != 8) || this.world.state != 2) && (part.type != 2 || !this.withdrawn)) {
			if (part.type == 8 && (this.charging || this.world.currentFocus >= 2)) {
				sprite.currentTrack = sprite.tracks[diagonal + 4];
			}
			else if (part.type == 2 && (this.world.gameTime < this.cooldowns[2] || this.world.gameTime < this.cooldowns[4] || this.world.gameTime < this.cooldowns[10] || super.enraged)) {
				sprite.currentTrack = sprite.tracks[diagonal + 4];
			}
			else {
				sprite.currentTrack = sprite.tracks[diagonal];
			}
		}
		else {
			sprite.currentTrack = sprite.tracks[diagonal + 2];
		}
		// Offsets are read by the body facing, not partFacing, so the position follows the torso
		// while only the image turns.
		sprite.position.curX = screenX + this.bobX + offsets[2 + facing / 32] << 8;
		sprite.position.curY = screenY + this.bobY + offsets[11 + facing / 32] << 8;
		sprite.draw(graphics, 3, transform);
	}
	
	/**
	 * Diagonal facings (32, 96, 160, 224) use the B, D, F cells; straight ones use A, C, E. copy
	 * picks the first, second or third copy of the part.
	 */
	private static byte[] pickOffsets(final int facing, final PartSlot part, final int copy) {
		byte[] offsets;
		if (facing != 32 && facing != 96 && facing != 160 && facing != 224) {
			switch (copy) {
			case 1: {
				offsets = part.offsetsC;
				break;
			}
			case 2: {
				offsets = part.offsetsE;
				break;
			}
			default: {
				offsets = part.offsetsA;
				break;
			}
			}
		}
		else {
			switch (copy) {
			case 1: {
				offsets = part.offsetsD;
				break;
			}
			case 2: {
				offsets = part.offsetsF;
				break;
			}
			default: {
				offsets = part.offsetsB;
				break;
			}
			}
		}
		return offsets;
	}
	
	/**
	 * Advances one frame: boosts speed at stat 2 level 6, animates the parts at a rate tied to
	 * speed and updates timers, then, unless the camera moves or state is 2, runs Creature.update,
	 * tap walking, path following, effects, healing, move and the teleport steps. scale is passed
	 * to super.update and move.
	 */
	final void tick(final int scale) {
		if (this.statLevels[2] == 6 && this.world.gameTime < this.cooldowns[7]
				&& super.speed == (super.enraged ? KeyHandler.enragedDecay : KeyHandler.normalDecay) * super.baseSpeed >> 8) {
			// Stat 2 at level 6 doubles speed while cooldowns[7] runs. Walking at full speed
			// (handleInput clamps it to baseSpeed) is checked after the move(0) that updateActors runs
			// first, which has already taken one decay step off it.
			super.speed = super.baseSpeed << 1;
		}
		// Rate in 8.8 relative to base speed: walking at half base speed gives 128, half the
		// normal frame rate; state 2 uses 256.
		int animRate = (this.world.state == 2) ? 256 : (super.speed << 8) / super.baseSpeed;
		if (super.onFire) {
			// On fire the legs run at a fixed rate from walkAnimSpeed whatever the speed, and the
			// bob follows the dance table.
			animRate = (KeyHandler.walkAnimSpeed << 6) / super.baseSpeed;
			for (int i = 0; i < 3; ++i) {
				this.leftLegSprites[i].currentTrack.update(this.world.frameDelta, animRate);
				this.rightLegSprites[i].currentTrack.update(this.world.frameDelta, animRate);
			}
			this.bobX = KeyHandler.danceOffsets[this.rightLegSprites[this.frontLeg].currentTrack.step][0];
			this.bobY = KeyHandler.danceOffsets[this.rightLegSprites[this.frontLeg].currentTrack.step][1];
		}
		else if ((super.partFlags & 0x100) != 0x0 && ((this.world.state == 3 && (super.speed > KeyHandler.minSpeed || this.world.currentFocus == 1)) || this.world.state == 2)) {
			// Legs animate when fitted and either in state 2, or in state 3 while faster than
			// minSpeed or in focus 1; focus 1 fixes the rate from walkAnimSpeed.
			if (this.world.currentFocus == 1) {
				animRate = (KeyHandler.walkAnimSpeed << 8) / super.baseSpeed;
			}
			for (int j = 0; j < 3; ++j) {
				this.leftLegSprites[j].currentTrack.update(this.world.frameDelta, animRate);
				this.rightLegSprites[j].currentTrack.update(this.world.frameDelta, animRate);
			}
			// partFocus cancels any tap walk.
			if (super.partFocus) {
				this.walkingToTap = false;
			}
			final int roundFacing = roundFacing(super.targetHeading);
			if (this.world.currentFocus == 1 && this.dancing) {
				// The left legs dance first, started in handleInput; when the front left leg
				// reaches the last frame of track 6 or 7 the right legs start and the dance counts
				// as done.
				if (this.leftLegSprites[this.frontLeg].tracks[6].step == this.leftLegSprites[this.frontLeg].tracks[6].frames.length - 1 || this.leftLegSprites[this.frontLeg].tracks[7].step == this.leftLegSprites[this.frontLeg].tracks[7].frames.length - 1) {
					for (int k = 0; k < 3; ++k) {
						this.rightLegSprites[k].tracks[6].play();
						this.rightLegSprites[k].tracks[7].play();
					}
					this.dancing = false;
					this.danceDone = true;
				}
				this.bobX = KeyHandler.danceOffsets[this.rightLegSprites[this.frontLeg].currentTrack.step][0];
				this.bobY = KeyHandler.danceOffsets[this.rightLegSprites[this.frontLeg].currentTrack.step][1];
				// After the handover the bob follows the left legs.
				if (this.danceDone) {
					this.bobX = KeyHandler.danceOffsets[this.leftLegSprites[this.frontLeg].currentTrack.step][0];
					this.bobY = KeyHandler.danceOffsets[this.leftLegSprites[this.frontLeg].currentTrack.step][1];
				}
			}
			else if (this.world.state != 2) {
				// Walking bob from the straight or diagonal table by the right front leg's step;
				// state 2 leaves the bob unchanged.
				if (roundFacing != 32 && roundFacing != 96 && roundFacing != 160 && roundFacing != 224) {
					this.bobX = KeyHandler.straightOffsets[this.rightLegSprites[this.frontLeg].currentTrack.step][0];
					this.bobY = KeyHandler.straightOffsets[this.rightLegSprites[this.frontLeg].currentTrack.step][1];
				}
				else {
					this.bobX = KeyHandler.diagonalOffsets[this.rightLegSprites[this.frontLeg].currentTrack.step][0];
					this.bobY = KeyHandler.diagonalOffsets[this.rightLegSprites[this.frontLeg].currentTrack.step][1];
				}
			}
		}
		// Arms, tail and mouth share animRate; the eyes below use the plain rate 256.
		if ((super.partFlags & 0x40) != 0x0) {
			for (int l = 0; l < 3; ++l) {
				this.leftArmSprites[l].currentTrack.update(this.world.frameDelta, animRate);
				this.rightArmSprites[l].currentTrack.update(this.world.frameDelta, animRate);
			}
		}
		if ((super.partFlags & 0x200) != 0x0) {
			for (int i = 0; i < this.tailSprite.tracks.length; ++i) {
				this.tailSprite.tracks[i].update(this.world.frameDelta, animRate);
			}
		}
		if ((super.partFlags & 0x8) != 0x0) {
			for (int i = 0; i < this.world.mouth.tracks.length; ++i) {
				this.world.mouth.tracks[i].update(this.world.frameDelta, animRate);
			}
		}
		if ((super.partFlags & 0x2) != 0x0) {
			// The eye track is updated twice with the same delta each frame.
			this.world.eyes.currentTrack.update(this.world.frameDelta, 256);
			this.world.eyes.currentTrack.update(this.world.frameDelta, 256);
		}
		// The streak resets once the combo window has passed.
		if (this.world.gameTime > this.comboUntil && this.world.streak > 0) {
			this.world.streak = 0;
		}
		// Keeps markerTime 200 ms ahead while markers are on.
		if (this.markerTime > -1L && this.world.gameTime > this.markerTime) {
			this.markerTime = this.world.gameTime + 200L;
		}
		// The queued nest sound is dropped and sounds are stopped once health is full or the
		// player is out of the nest.
		if (this.world.tutorialPending && (super.health == super.maxHealth || !this.inNest)) {
			if (this.world.soundQueue.size() > 0) {
				this.world.soundQueue.removeAllElements();
			}
			this.world.tutorialPending = false;
			this.world.soundPlayer.stopAll();
		}
		// While the camera moves or in state 2 nothing below runs: no movement, heal ability,
		// effects or teleport steps.
		if (this.world.camera != null && this.world.camera.moving || this.world.state == 2) {
			return;
		}
		// The bone shield animation stops when the reward time ends.
		if (this.world.boneShield.currentTrack.active && this.world.gameTime > this.world.rewardEnd) {
			this.world.boneShield.currentTrack.reset();
		}
		super.update(scale);
		// Tap walking also ends once world.touchActiveUntil has passed.
		if (this.walkingToTap && this.world.touchActiveUntil < this.world.gameTime) {
			this.walkingToTap = false;
		}
		// While enraged, tap walking steers only once speed is down to a quarter of base speed.
		if (this.walkingToTap && (!super.enraged || super.speed <= super.baseSpeed >> 2)) {
			// With the stat 2 boost running, speed is doubled without a turn step; otherwise speed
			// goes to base and one turn step follows.
			if (this.statLevels[2] == 6 && this.cooldowns[7] > this.world.gameTime) {
				super.speed = super.baseSpeed << 1;
			}
			else {
				super.speed = super.baseSpeed;
				this.turnTowardTarget();
			}
		}
		if (this.world.state == 3) {
			// In focus 0 with nothing to hit, a pressed key state of exactly 32 is cleared.
			if (this.world.currentFocus == 0 && this.world.pressedKeys == 32 && super.target == null && this.world.bossSprite == null) {
				this.world.pressedKeys = 0;
			}
			final Vector path = this.world.collisionGrid.path;
			// Heading changes under 5 count as noise and snap back to the previous heading.
			if (Math.abs(super.targetHeading - this.prevHeading) < 5) {
				super.heading = super.targetHeading = this.prevHeading;
			}
			this.prevHeading = super.targetHeading;
			
			// Path following heads to the first waypoint. Within 20 px of the tap the path is
			// dropped and the player acts on what is there; within 20 px of the waypoint a new
			// path is requested.
			if (path != null && path.size() > 0 && this.tapPoint != null) {
				Mover mover = (Mover) path.elementAt(0);
				final int waypointX = mover.curX >> 8;
				final int waypointY = mover.curY >> 8;
				final int tapX = this.tapPoint.curX >> 8;
				final int tapY = this.tapPoint.curY >> 8;
				final int playerX = super.position.curX >> 8;
				final int playerY = super.position.curY >> 8;
				// Distances are in whole pixels; a 12 by 16 offset gives 20, which is not below
				// 20.
				final int waypointDistance = (int)Math.sqrt((playerX - waypointX) * (playerX - waypointX) + (playerY - waypointY) * (playerY - waypointY));
				if ((int)Math.sqrt((playerX - tapX) * (playerX - tapX) + (playerY - tapY) * (playerY - tapY)) < 20) {
					this.world.collisionGrid.path.removeAllElements();
					if (this.world.bossSprite != null) {
						// data[1] to data[4] of the focused sprite give its rectangle; a tap
						// inside it releases fire and starts a 750 ms dash.
						final short spotX = this.world.bossSprite.data[1];
						final short spotY = this.world.bossSprite.data[2];
						final short spotWidth = this.world.bossSprite.data[3];
						final short spotHeight = this.world.bossSprite.data[4];
						if (this.tapPoint.curX >> 8 > spotX && this.tapPoint.curY >> 8 > spotY && this.tapPoint.curX >> 8 < spotX + spotWidth
								&& this.tapPoint.curY >> 8 < spotY + spotHeight) {
							System.out.println("dash at placements");
							this.dashUntil = this.world.gameTime + 750L;
							this.world.keyReleased(this.world.getKeyCode(8));
							// 4128 is 0x1020, the fire bits, which checkCollisions reads from
							// firedKeys to dash at the focused sprite.
							this.world.firedKeys = 4128;
						}
					}
					else if (super.target != null && super.target.kind != 19 && super.target.kind != 2) {
						// Otherwise a target of any kind but 19 and 2 gets a fire key press.
						this.world.keyPressed(this.world.getKeyCode(8));
					}
				}
				else if (waypointDistance < 20) {
					this.world.collisionGrid.findPath(super.position, this.tapPoint, false);
					if (this.world.collisionGrid.path != null && this.world.collisionGrid.path.size() > 0) {
						mover = (Mover) path.elementAt(0);
					}
				}
				// Heading toward the waypoint with the same +16 that onPointer adds, wrapped to
				// 0..255; speed goes to base and one turn step follows.
				super.heading = super.targetHeading = (GameScreen.angleBetweenPoints(new Mover(playerX, playerY), mover) + 16) % 256;
				super.speed = super.baseSpeed;
				this.turnTowardTarget();
			}
		}
		if ((this.cooldowns[0] > this.world.gameTime || this.cooldowns[13] > this.world.gameTime) && !this.world.busy) {
			this.world.headSpinEffect.update(this.world.frameDelta);
		}
		// Frozen: each time world.nextStepTime is -1 a step 150 ms ahead is set and 1280 (5 health
		// in 8.8) is drained.
		if (this.cooldowns[3] > this.world.gameTime && this.world.nextStepTime == -1L) {
			this.world.nextStepTime = this.world.gameTime + 150L;
			super.health -= 1280;
		}
		// While cooldowns[10] runs, position.stepSpeed() carries on the moveAtSpeed push a type
		// 109 sprite starts.
		if (this.cooldowns[10] > this.world.gameTime) {
			super.position.stepSpeed();
		}
		// With no heal running the plus effect resets; otherwise it animates, and each tick spent
		// on its last frame inside the nest adds 1280 (5 health), capped at maxHealth.
		if (this.world.gameTime >= this.cooldowns[1] && (this.world.gameTime >= this.cooldowns[14] || super.health >= super.maxHealth)) {
			if (this.healSprite != null) {
				this.healSprite.currentTrack.reset();
			}
		}
		else {
			this.healSprite.update(this.world.frameDelta);
			if (this.healSprite.currentTrack.step == this.healSprite.sheet.frameCount - 1 && this.inNest) {
				super.health = Math.min(super.health + 1280, super.maxHealth);
			}
		}
		if (this.cooldowns[4] > this.world.gameTime || this.cooldowns[3] > this.world.gameTime) {
			this.hurtSprite.update(this.world.frameDelta);
		}
		// A focus 2 lunge doubles speed, capped at twice maxSpeed, until lungeUntil.
		if (this.world.currentFocus >= 2 && super.target != null) {
			if (super.lunging == 1) {
				super.speed = Math.min(super.speed << 1, super.maxSpeed << 1);
				if (this.world.gameTime > super.lungeUntil) {
					super.lunging = 0;
				}
			}
			if (this.world.player.ability == 2 && this.world.gameTime < this.cooldowns[6]) {
				this.world.dodgeIcon.update(this.world.frameDelta);
			}
		}
		// Heal ability: while hurt and neither heal nor stun runs, each tick adds 256 (1 health).
		// When the even cost exceeds twice world.filledPellets, the plus effect plays and a 5 s
		// heal time starts.
		if (this.world.player.ability == 1 && super.health < super.maxHealth && this.world.gameTime > this.cooldowns[1] && this.world.gameTime > this.cooldowns[4]) {
			final int healed = Math.min(super.health + 256, super.maxHealth);
			// Health as a percentage in 8.8: (healed << 8) / max is the fraction times 256, times
			// 25600 >> 8 gives percent times 256; full health gives 25600.
			final int healthPercent = (healed << 8) / super.maxHealth * 25600 >> 8;
			int healLevel = 2;
			if (this.healthBonus > 0) {
				// Level 3 gives healthBonus 7680, so healLevel = 30 / 10 + 2 = 5.
				healLevel = (this.healthBonus >> 8) / 10 + 2;
			}
			// Forced even; with 50 percent and healLevel 2: 50 * 4 / 100 = 2.
			int healCost = (healthPercent >> 8) * (healLevel << 1) / 100;
			if (healCost % 2 != 0) {
				--healCost;
			}
			if (healCost > this.world.filledPellets << 1) {
				this.healSprite.currentTrack.play();
				this.cooldowns[1] = this.world.gameTime + 5000L;
			}
			super.health = healed;
		}
		// Withdrawal ends with the ability duration.
		if (this.withdrawn && this.world.gameTime > this.cooldowns[7]) {
			this.withdrawn = false;
		}
		// move runs after every speed and heading change of this frame.
		this.move(scale);
		if (this.slashSprite.currentTrack.active) {
			this.slashSprite.currentTrack.update(this.world.frameDelta, 256);
		}
		if (this.teleportStep > -1) {
			// Teleport sequence: step 0 plays the effect, 1 moves to teleportTarget and waits for the
			// camera to settle within 5 steps, 2 plays the effect again, then -1.
			switch (this.teleportStep) {
			case 0:
			case 2:
				if (this.world.poofEffect.currentTrack.active) {
					this.world.poofEffect.update(this.world.frameDelta);
					break;
				}
				// A finished effect advances 0 to 1 and 2 to 3, and 3 becomes -1.
				if (++this.teleportStep > 2) {
					this.teleportStep = -1;
				}
				break;
			case 1:
				// The first tick of step 1 jumps to the target; later ticks wait until the camera
				// has 5 or fewer steps left, then step 2 plays the effect.
				if (super.position.curX != this.teleportTarget.curX || super.position.curY != this.teleportTarget.curY) {
					super.position.curX = this.teleportTarget.curX;
					super.position.curY = this.teleportTarget.curY;
					break;
				}
				if (this.world.camera.stepsLeft <= 5) {
					++this.teleportStep;
					this.world.poofEffect.currentTrack.play();
				}
				break;
			default:
				break;
			}
		}
		// An attack cancels tap walking.
		if (super.attacking) {
			this.walkingToTap = false;
		}
	}
	
	final void think() {
	}
	
	/**
	 * Rebuilds the four stat levels from zero over the fitted type bits, then derives maxSpeed,
	 * attackPower and defense. Clamping happens after each part, so order matters: a -2 delta on a
	 * zero stat is lost, and a later +3 gives 3, not 1.
	 */
	final void updateStats() {
		for(int stat = 0; stat < 4; ++stat) {
			this.statLevels[stat] = 0;
		}
		this.hasMaxedStat = false;
		for(int bit = 0; bit < 10; bit++) {
			final int bitValue = 1 << bit;
			if((super.partFlags & bitValue) != 0x0) {
				// Row is the part's block plus its variant, so type 16 variant 2 reads row 14.
				// Each type counts once with its latest variant however many parts of it are
				// fitted; every set bit needs its partVariants entry at 0 to 2, and addPart sets
				// both together.
				final int idx = attributeRow(bit) + this.partVariants[slotOfType(bitValue)];
				for(int j = 0; j < 4; j++) {
					this.statLevels[j] = (byte)(this.statLevels[j] + this.attributeTable[idx][j]);
					this.statLevels[j] = (byte)Math.max(this.statLevels[j], 0);
					this.statLevels[j] = (byte)Math.min(this.statLevels[j], 6);
					if(this.statLevels[j] == 6) {
						this.hasMaxedStat = true;
					}
				}
			}
		}
		// Bonus in 8.8: (level << 16) / 2560, so level 6 gives 153 (about 60 percent) and each
		// level adds about 10 percent of enemyStats[0][0].
		final int speedBonus = (this.statLevels[2] << 8 << 8) / (256 * 10);
		super.maxSpeed = this.world.enemyStats[0][0];
		super.maxSpeed += speedBonus * super.maxSpeed >> 8;
		// Attack gains 2 per level of stat 0; defense is 3/2 per level of stat 1 rounded down, so
		// level 3 gives 4 and level 6 gives 9.
		super.attackPower = this.world.enemyStats[0][2] + (this.statLevels[0] << 1);
		super.defense = 3 * this.statLevels[1] / 2;
	}
	
	/**
	 * Row start of bit's part in attributeTable: 3 rows per part, so bit 4 (type 16) starts at
	 * row 12.
	 */
	static int attributeRow(final int bit) {
		switch (1 << bit) {
		case 1: {
			return 0;
		}
		case 2: {
			return 3;
		}
		case 4: {
			return 6;
		}
		case 8: {
			return 9;
		}
		case 16: {
			return 12;
		}
		case 32: {
			return 15;
		}
		case 64: {
			return 18;
		}
		case 128: {
			return 21;
		}
		case 256: {
			return 24;
		}
		case 512: {
			return 27;
		}
		default: {
			return 0;
		}
		}
	}
	
	/**
	 * Bit position of a one-bit type, 0 to 9, used to index partVariants; any other value,
	 * including -1 for the torso, gives 0.
	 */
	private static int slotOfType(final int type) {
		int slot = 0;
		switch(type) {
		case 1: {
			slot = 0;
			break;
		}
		case 2: {
			slot = 1;
			break;
		}
		case 4: {
			slot = 2;
			break;
		}
		case 8: {
			slot = 3;
			break;
		}
		case 16: {
			slot = 4;
			break;
		}
		case 32: {
			slot = 5;
			break;
		}
		case 64: {
			slot = 6;
			break;
		}
		case 128: {
			slot = 7;
			break;
		}
		case 256: {
			slot = 8;
			break;
		}
		case 512: {
			slot = 9;
			break;
		}
		default: {
			break;
		}
		}
		return slot;
	}
	
	/**
	 * Fits a part with no colour.
	 */
	final void addPart(final int type, final int variant, final int cell) {
		this.addPart(type, variant, cell, -1);
	}
	
	/**
	 * Fits a part of the given type and variant at offset index cell; color > -1 also sets the colour.
	 */
	final void addPart(final int type, final int variant, final int cell, final int color) {
		final int column = gridColumn(type);
		final Vector cells = this.world.straightPlacements[this.torsoVariant][column];
		if (type == 256 || type == 64 || type == 4 || type == 1) {
			cells.size();
		}
		// claimCells below points the part at cells of this torso's tables and marks them taken.
		final PartSlot part = new PartSlot(type, variant, cell);
		// A colour also becomes the player's eyeColor, whatever the part type.
		if (color > -1) {
			part.color = color;
			this.eyeColor = color;
		}
		else {
			part.color = -1;
		}
		this.parts.addElement(this.claimCells(part, type, cell));
		// The partFlags bit stays set even when more parts of the same type are added.
		if ((super.partFlags & type) == 0x0) {
			super.partFlags |= type;
		}
		// The latest variant of a type replaces earlier ones, and updateStats reads only this
		// entry.
		this.partVariants[slotOfType(type)] = variant;
		this.updateStats();
		// setAbility writes ability only for its four pairs, so an earlier ability otherwise
		// stays.
		this.setAbility(type, variant);
	}
	
	/**
	 * Legs variant 2 give ability 2, scales variant 0 ability 0, eyes variant 2 ability 3 and
	 * shell variant 1 ability 1; any other pair leaves ability unchanged.
	 */
	final void setAbility(final int type, final int variant) {
		if (type == 256 && variant == 2) {
			this.ability = 2;
			return;
		}
		if (type == 32 && variant == 0) {
			this.ability = 0;
			return;
		}
		if (type == 2 && variant == 2) {
			this.ability = 3;
			return;
		}
		if (type == 128 && variant == 1) {
			this.ability = 1;
		}
	}
	
	/**
	 * Points the part's offset arrays at cells of the world's placement tables for the current
	 * torso and the type's column, freeing the arrays it held and marking the new ones taken in
	 * byte 1. The arrays are shared with the tables by reference, so draw reads the table data
	 * directly.
	 */
	final PartSlot claimCells(final PartSlot part, final int type, final int cell) {
		final int column = gridColumn(type);
		final int none = -1;
		part.index = cell;
		final Vector straightCells = this.world.straightPlacements[this.torsoVariant][column];
		int mirrorCell = -1;
		int centreCell = -1;
		if (type == 256 || type == 64 || type == 4 || type == 1) {
			// Paired types take the opposite cell as mirror: with 4 cells, cell 0 pairs with 3 and
			// cell 1 with 2.
			mirrorCell = straightCells.size() - cell - 1;
		}
		else if (type == 32 && cell == 0) {
			// A scale at cell 0 also takes cell 1 as mirror and cell 2 as centre.
			mirrorCell = 1;
			centreCell = 2;
		}
		// mark the previous offset set as free and the new one as taken
		part.offsetsA[1] = 1;
		part.offsetsA = (byte[]) straightCells.elementAt(cell);
		part.offsetsA[1] = 0;
		final Vector diagonalCells = this.world.diagonalPlacements[this.torsoVariant][column];
		part.offsetsB[1] = 1;
		part.offsetsB = (byte[]) diagonalCells.elementAt(cell);
		part.offsetsB[1] = 0;
		// Centre and mirror arrays keep their previous values when the type needs none.
		if (centreCell > none) {
			part.offsetsE[1] = 1;
			part.offsetsE = (byte[]) straightCells.elementAt(2);
			part.offsetsE[1] = 0;
			part.offsetsF[1] = 1;
			part.offsetsF = (byte[]) diagonalCells.elementAt(2);
			part.offsetsF[1] = 0;
		}
		if (mirrorCell > none) {
			part.offsetsC[1] = 1;
			part.offsetsC = (byte[]) straightCells.elementAt(mirrorCell);
			part.offsetsC[1] = 0;
			part.offsetsD[1] = 1;
			part.offsetsD = (byte[]) diagonalCells.elementAt(mirrorCell);
			part.offsetsD[1] = 0;
		}
		return part;
	}
	
	/**
	 * Column of a type in the placement tables: horns 0, ears 1, legs 2, arms 3, mouth 4, pointy
	 * 5, scales 6, shell 7, tail 8, eyes 9; -1 for others.
	 */
	static int gridColumn(final int type) {
		switch (type) {
		case 1: {
			return 0;
		}
		case 2: {
			return 9;
		}
		case 4: {
			return 1;
		}
		case 8: {
			return 4;
		}
		case 16: {
			return 5;
		}
		case 32: {
			return 6;
		}
		case 64: {
			return 3;
		}
		case 128: {
			return 7;
		}
		case 256: {
			return 2;
		}
		case 512: {
			return 8;
		}
		default: {
			return -1;
		}
		}
	}
	
	/**
	 * Handles input for a frame; fired is the keys hit this frame, held the held keys, now the time. Each
	 * early return blocks all input while that effect runs.
	 */
	final void handleInput(final int fired, final int held, final long now) {
		// Stuns in cooldowns 2, 4 and 13 block all input until they end.
		if (now < this.cooldowns[2]) {
			return;
		}
		if (now < this.cooldowns[4]) {
			return;
		}
		if (now < this.cooldowns[13]) {
			return;
		}
		// Hints with an active beach splash, partFocus, a teleport, the fire event, withdrawal and
		// world.inputLocked block input too.
		if (this.world.hintsEnabled && this.world.beachSplash != null && this.world.beachSplash.mode != 0) {
			return;
		}
		if (super.partFocus) {
			return;
		}
		if (this.teleportStep > -1) {
			return;
		}
		if (this.world.fireEventActive) {
			return;
		}
		if (this.withdrawn) {
			return;
		}
		if (this.world.inputLocked) {
			return;
		}
		// Pressing fire on a kindGroup 2 target in focus 0 blocks input until the target reaches
		// deathStage 1.
		if (super.target != null && super.target.kindGroup == 2 && this.world.currentFocus == 0 &&
				(this.world.pressedKeys & 0x1020) != 0 && super.target.deathStage != 1) {
			return;
		}
		// While frozen, each fire press (bits 0x1020) takes 300 ms off the freeze and nothing else
		// is handled.
		if (now < this.cooldowns[3]) {
			if ((fired & 0x1020) != 0x0) {
				this.cooldowns[3] -= 300L;
			}
			return;
		}
		if (this.hasMaxedStat) {
			// keyAction -6 triggers the first ability that applies, in stat order: stat 0 lunges
			// and slashes in focus 2 for 2 s, stat 1 withdraws in focus 2 and up for 2 s, stat 2
			// boosts speed for 4 s, stat 3 sets 13 s in focus 0. Any use starts a 6 s cooldown.
			if (this.world.keyAction == -6 && this.world.gameTime > this.cooldowns[5]) {
				int used = 0;
				if (this.statLevels[0] == 6 && this.world.currentFocus == 2) {
					super.targetHeading = super.heading = GameScreen.angleBetweenPoints(super.position, super.target.position);
					super.lunging = 1;
					super.lungeUntil = now + 750L;
					super.speed = super.baseSpeed;
					this.slashSprite.currentTrack.active = true;
					used = 1;
					this.cooldowns[7] = this.world.gameTime + 2000L;
				}
				else if (this.statLevels[1] == 6 && this.world.currentFocus >= 2) {
					this.withdrawn = true;
					used = 1;
					this.cooldowns[7] = this.world.gameTime + 2000L;
				}
				else if (this.statLevels[2] == 6) {
					used = 1;
					this.cooldowns[7] = this.world.gameTime + 4000L;
				}
				else if (this.statLevels[3] == 6 && this.world.currentFocus == 0) {
					used = 1;
					this.cooldowns[7] = this.world.gameTime + 13000L;
				}
				if (used != 0) {
					this.cooldowns[5] = this.world.gameTime + 6000L;
					this.world.leftSoftkeyIcon = 9;
				}
			}
			// Softkey icon 6 while an ability is ready, 7 while it cools down, 9 when none applies
			// in this focus.
			if (this.statLevels[0] == 6 && this.world.currentFocus == 2 || (this.statLevels[1] == 6 && this.world.currentFocus >= 2) || this.statLevels[2] == 6 || (this.statLevels[3] == 6 && this.world.currentFocus == 0)) {
				if (now > this.cooldowns[5] && this.world.leftSoftkeyIcon != 6) {
					this.world.leftSoftkeyIcon = 6;
				}
				else if (now < this.cooldowns[5] && this.world.leftSoftkeyIcon != 7) {
					this.world.leftSoftkeyIcon = 7;
				}
			}
			else {
				this.world.leftSoftkeyIcon = 9;
			}
		}
		// Focus 1 answers: keys 1 or 50 match phase 1, 5 or 54 phase 2, 6 or 56 phase 3, 2 or 52
		// phase 4, 8 or 53 phase 5; answered lets only the first answer key count.
		if (this.world.currentFocus == 1) {
			if ((this.world.keyAction == 1 || this.world.keyAction == 6 || this.world.keyAction == 2 || this.world.keyAction == 5 || this.world.keyAction == 8 || this.world.keyAction == 50 || this.world.keyAction == 56 || this.world.keyAction == 52 || this.world.keyAction == 54 || this.world.keyAction == 53) && !this.answered) {
				this.answered = true;
				boolean matched = false;
				if ((this.world.keyAction == 1 && super.target.phase == 1) || this.world.keyAction == 50 && super.target.phase == 1 || (this.world.keyAction == 6 && super.target.phase == 3) || this.world.keyAction == 56 && super.target.phase == 3 || (this.world.keyAction == 2 && super.target.phase == 4) || this.world.keyAction == 52 && super.target.phase == 4 || (this.world.keyAction == 5 && super.target.phase == 2) || this.world.keyAction == 54 && super.target.phase == 2 || (this.world.keyAction == 8 && super.target.phase == 5) || this.world.keyAction == 53 && super.target.phase == 5) {
					matched = true;
				}
				if (matched) {
					for(int i = 0; i < 3; ++i) {
						this.leftLegSprites[i].tracks[6].play();
						this.leftLegSprites[i].tracks[7].play();
						this.rightLegSprites[i].tracks[6].reset();
						this.rightLegSprites[i].tracks[7].reset();
					}
					this.dancing = true;
					this.danceDone = false;
					this.world.danceResult = 2;
					// Energy gain by level group, so currentLevel 5 reads energyGain[1], plus 2
					// per stat 3 level.
					this.world.energy += KeyHandler.energyGain[(this.world.currentLevel - 2) / 3] + (this.statLevels[3] << 1);
					if (this.world.energy < 100) {
						this.world.playSound(24, false);
					}
					this.world.showCenteredText(143, 0);
				}
				else {
					this.world.vibrate();
					this.world.playSound(23, false);
					this.world.showCenteredText(144, 0);
					this.world.danceResult = 1;
					this.world.energy -= 15;
				}
			}
			// Holding the same keys for over a second in focus 1 leaves it through handleAction
			// and returns to focus 0.
			if (held != 0) {
				if (this.lastHeldKeys != held) {
					this.holdUntil = now + 1000L;
					this.lastHeldKeys = held;
				}
				else if (now > this.holdUntil) {
					this.world.handleAction(this.world.currentFocus);
					this.world.currentFocus = 0;
				}
			}
			else {
				this.lastHeldKeys = 0;
			}
		}
		else {
			// Focus 2: held fire starts a 750 ms lunge at the target, and during a lunge input is
			// ignored.
			if (this.world.currentFocus == 2) {
				if (super.lunging != 0) {
					return;
				}
				if (super.partFocus) {
					return;
				}
				if (((held & 0x1020) != 0x0) && super.lunging == 0) {
					super.lunging = 1;
					super.targetHeading = super.heading = GameScreen.angleBetweenPoints(super.position, super.target.position);
					super.lungeUntil = now + 750L;
					super.speed = super.baseSpeed;
					return;
				}
			}
			// A focused type 113 sprite pulls the heading toward its data[5], data[6] point while
			// fire is held.
			if (this.world.bossSprite != null && this.world.bossSprite.data[10] == 113 && ((held & 0x1020) != 0x0)) {
				super.targetHeading = super.heading = GameScreen.angleBetweenPoints(super.position, new Mover(this.world.bossSprite.data[5], this.world.bossSprite.data[6]));
				super.speed = super.baseSpeed;
			}
			if ((held & 0x1020) == 0x0) {
				this.charging = false;
				this.fireReleased = true;
			}
			if ((fired & 0x1ef1e) != 0x0 && fired != this.lastMoveKeys) {
				this.lastMoveKeys = fired;
			}
			// A new charge needs fire held after nextHitTime in focus 0 with no focused sprite,
			// fire released since the last charge, and a vulnerable target that is either not kind
			// 1 or dying.
			if (now > this.nextHitTime && (held & 0x1020) != 0x0 && this.world.currentFocus == 0 && this.world.bossSprite == null) {
				this.lastTarget = super.target;
				if (this.fireReleased && super.target != null && (super.target.kind != 1 || super.target.deathStage == 1) && !super.target.invulnerable) {
					this.charging = true;
				}
			}
			// Against kind 2 while world.activeBoss is set, holding fire charges with none of
			// those checks.
			if (this.world.activeBoss != null && super.target != null && super.target.kind == 2 && ((held & 0x1020) != 0x0)) {
				this.charging = true;
			}
			// Charging aims at the target: if it lies behind (offAngle 64 to 192) speed drops by
			// slowFactor to at least minSpeed, else the heading locks on at double base speed.
			// Heading 0 with the target at angle 200 gives offAngle 56, so it locks on.
			if (this.world.currentFocus == 0 && now > this.nextHitTime && this.charging && this.lastTarget != null && this.world.bossSprite == null) {
				if (super.target == null) {
					super.target = this.lastTarget;
				}
				final int angleBetweenPoints = GameScreen.angleBetweenPoints(super.position, super.target.position);
				final int offAngle = 0xFF & super.targetHeading - angleBetweenPoints;
				if (offAngle >= 64 && offAngle <= 192 && this.world.currentFocus < 2) {
					final int speed = super.speed;
					super.speed = KeyHandler.slowFactor * speed >> 8;
					if (super.speed < KeyHandler.minSpeed) {
						super.speed = KeyHandler.minSpeed;
					}
				}
				else {
					super.heading = angleBetweenPoints;
					super.targetHeading = angleBetweenPoints;
					super.speed = super.baseSpeed << 1;
				}
				// A charge opens a 2 s combo window if none is open, and the dash lasts as long as
				// that window.
				if (this.comboUntil < now) {
					this.comboUntil = now + 2000L;
				}
				this.dashUntil = this.comboUntil;
				this.fireReleased = false;
				super.touchRadius = 0;
			}
			// direction requested by the pressed keys
			final int currentHeading = super.targetHeading;
			int wanted;
			// Wanted heading from held bits: 0x2010 gives 0, 0x808 gives 128, 0x8004 gives 64 and
			// 0x202 gives 192; single bits 0x10000, 0x4000, 0x100 and 0x400 give 32, 96, 160 and
			// 224, as do matching pairs, so 0x202 with 0x2010 gives 224. No direction bit keeps
			// the current heading.
			if ((held & 0x202) == 0x0 && (held & 0x100) == 0x0 && (held & 0x400) == 0x0) {
				if ((held & 0x8004) == 0x0 && (held & 0x4000) == 0x0 && (held & 0x10000) == 0x0) {
					if ((held & 0x808) == 0x0) {
						if ((held & 0x2010) == 0x0) {
							wanted = currentHeading;
						}
						else {
							wanted = 0;
						}
					}
					else {
						wanted = 128;
					}
				}
				else if ((held & 0x808) == 0x0 && (held & 0x4000) == 0x0) {
					if ((held & 0x2010) == 0x0 && (held & 0x10000) == 0x0) {
						wanted = 64;
					}
					else {
						wanted = 32;
					}
				}
				else {
					wanted = 96;
				}
			}
			else if ((held & 0x808) == 0x0 && (held & 0x100) == 0x0) {
				if ((held & 0x2010) == 0x0 && (held & 0x400) == 0x0) {
					wanted = 192;
				}
				else {
					wanted = 224;
				}
			}
			else {
				wanted = 160;
			}
			// The target heading turns toward wanted by turnRate the shorter way round: from 10
			// toward 224 with turnRate 8, diff -214 masks to 42, below 128, so it steps down to 2.
			if (super.targetHeading != wanted) {
				int diff;
				if (Math.abs(diff = super.targetHeading - wanted) <= super.turnRate) {
					super.targetHeading = wanted;
				}
				else if ((0xFF & diff) < 128) {
					super.targetHeading -= super.turnRate;
				}
				else {
					super.targetHeading += super.turnRate;
				}
				super.targetHeading &= 0xFF;
			}
			// With no movement key, speed decays to 245/256 per frame down to minSpeed unless
			// dashing or attacking, and the method returns.
			if ((held & 0x1ef1e) == 0x0) {
				if (super.speed > KeyHandler.minSpeed && this.dashUntil < now && !super.attacking) {
					super.speed = Math.max(super.speed * 245 >> 8, KeyHandler.minSpeed);
				}
				return;
			}
			this.dashUntil = 0L;
			// Moving in focus 0 drops the target.
			if (this.world.currentFocus == 0) {
				super.target = null;
			}
			// Enraged and above three quarters of base speed, a new key set does not steer this
			// frame.
			if (super.enraged && super.speed > 3 * super.baseSpeed >> 2 && this.lastTurnKeys != held) {
				return;
			}
			this.lastTurnKeys = held;
			// Three calls per frame accelerate three times and turn the heading by up to three
			// turnRate steps.
			this.turnTowardTarget();
			this.turnTowardTarget();
			this.turnTowardTarget();
		}
	}
	
	/**
	 * event is the pointer event kind; 0 is a press.
	 */
	final void onPointer(final int x, final int y, final int event) {
		// Focus 1: a press within 25 px of the target sends key 8; pads one pad size beyond that
		// send 6 below, 1 above, 5 right and 2 left, each pressed and released at once.
		if (this.world.currentFocus == 1) {
			if (event == 0) {
				this.pointerHeld = true;
				final int targetX = super.target.position.curX - this.world.camera.curX >> 8;
				final int targetY = super.target.position.curY - this.world.camera.curY >> 8;
				final short padWidth = this.world.sonicRings.sheet.frameWidths[0];
				final short padHeight = this.world.sonicRings.sheet.frameHeights[0];
				if (x > targetX - 25 && x < targetX + 25 && y > targetY - 25 && y < targetY + 25) {
					this.world.keyPressed(this.world.getKeyCode(8));
					this.world.keyReleased(this.world.getKeyCode(8));
				}
				if (x > targetX - (padWidth >> 1) && x < targetX + (padWidth >> 1)) {
					if (y > targetY + 25 && y < targetY + 25 + padHeight) {
						this.world.keyPressed(this.world.getKeyCode(6));
						this.world.keyReleased(this.world.getKeyCode(6));
						return;
					}
					if (y < targetY - 25 && y > targetY - 25 - padHeight) {
						this.world.keyPressed(this.world.getKeyCode(1));
						this.world.keyReleased(this.world.getKeyCode(1));
						return;
					}
				}
				else if (y > targetY - (padHeight >> 1) && y < targetY + (padHeight >> 1)) {
					if (x > targetX + 25 && x < targetX + 25 + padWidth) {
						this.world.keyPressed(this.world.getKeyCode(5));
						this.world.keyReleased(this.world.getKeyCode(5));
						return;
					}
					if (x < targetX - 25 && x > targetX - 25 - padWidth) {
						this.world.keyPressed(this.world.getKeyCode(2));
						this.world.keyReleased(this.world.getKeyCode(2));
					}
				}
			}
		}
		else if (event != 2 || !this.pointerHeld) {
			// Taps within 10 px of a screen edge go to world.pointerReleased instead.
			if (x < 10 || x > GameScreen.screenWidth - 10 || y < 10 || y > GameScreen.screenHeight - 10) {
				this.world.pointerReleased(x, y);
				return;
			}
			// Frozen, on fire, teleporting or with partFocus, the tap is dropped and any tap walk
			// is cancelled.
			if (this.cooldowns[3] > this.world.gameTime || super.onFire || this.teleportStep != -1 || super.partFocus) {
				this.walkingToTap = false;
				this.pathStart = null;
				this.tapPoint = null;
			}
			else if (event != 0 && event != 1) {
				// A release (event other than 0 and 1) stops walking and, outside focus 2,
				// requests a path from the current position to the tap in world pixels.
				this.world.keyReleased(this.world.getKeyCode(8));
				this.walkingToTap = false;
				if (this.world.currentFocus != 2) {
					this.tapPoint = new Mover(x + (this.world.camera.curX >> 8), y + (this.world.camera.curY >> 8));
					this.pathStart = super.position.copy();
					this.world.collisionGrid.findPath(this.pathStart, this.tapPoint, true);
				}
			}
			else {
				// Press or move: while enraged above a quarter of base speed it is ignored;
				// otherwise the heading points from the player's screen spot to the tap, plus 16.
				if (super.enraged && super.speed > super.baseSpeed >> 2) {
					this.walkingToTap = false;
					return;
				}
				final int playerX = super.position.curX - this.world.camera.curX >> 8;
				final int playerY = super.position.curY - this.world.camera.curY >> 8;
				super.targetHeading = super.heading = GameScreen.angleBetweenPoints(new Mover(playerX, playerY), new Mover(x, y)) + 16;
				boolean onTarget = false;
				// Only a press hit-tests: a focused sprite uses half its image width as radius and
				// 3/2 of half that radius as half size, a target uses its range.
				if (event == 0) {  
					int hitX = 0;
					int hitY = 0;
					int hitHalf = 0;
					int radius;
					if (this.world.bossSprite != null) {
						radius = this.world.bossSprite.image.getWidth() >> 1;
						hitX = this.world.bossSprite.data[5] - (this.world.camera.curX >> 8) + radius;
						hitY = this.world.bossSprite.data[6] - (this.world.camera.curY >> 8) + radius;
						hitHalf = (radius >> 1) * 3;
					}
					else if (super.target != null) {
						hitX = super.target.position.curX - this.world.camera.curX >> 8;
						hitY = super.target.position.curY - this.world.camera.curY >> 8;
						radius = super.target.range;
						// Half size is 3 * range for kind 3, range / 2 for kind 19 and 3/2 of half
						// the range otherwise, so range 8 gives 12, a 24 px square.
						if (super.target.kind == 3) {
							hitHalf = radius * 3;
						}
						else if (super.target.kind == 19) {
							hitHalf = radius / 2;
						}
						else {
							hitHalf = (radius >> 1) * 3;
						}
					}
					if ((super.target != null || this.world.bossSprite != null) && x > hitX - hitHalf && x < hitX + hitHalf && y > hitY - hitHalf && y < hitY + hitHalf) {
						onTarget = true;
					}
				}
				// A hit presses fire and clears the tap; a miss releases fire, starts tap walking
				// and drops the old path.
				if (onTarget) {
					this.world.keyPressed(this.world.getKeyCode(8));
					this.pathStart = null;
					this.tapPoint = null;
				}
				else {
					this.world.keyReleased(this.world.getKeyCode(8));
					this.walkingToTap = true;
					this.world.collisionGrid.path = null;
				}
			}
		}
		else {
			// The release that follows a focus 1 press is swallowed here, once.
			this.pointerHeld = false;
		}
	}
	
	/**
	 * Accelerates toward baseSpeed by accelFactor / 256 and clamps to it, so any speed above base,
	 * such as a dash or the stat 2 boost, drops back to base; then turns heading toward
	 * targetHeading by at most turnRate the shorter way and wraps it to 0..255.
	 */
	final void turnTowardTarget() {
		final int speed = super.speed;
		if (super.speed < super.baseSpeed) {
			super.speed = KeyHandler.accelFactor * speed >> 8;
		}
		if (super.speed > super.baseSpeed) {
			super.speed = super.baseSpeed;
		}
		final int diff = super.heading - super.targetHeading;
		if (Math.abs(diff) <= super.turnRate) {
			super.heading = super.targetHeading;
		}
		else if ((0xFF & diff) < 128) {
			super.heading -= super.turnRate;
		}
		else {
			super.heading += super.turnRate;
		}
		super.heading = (0xFF & super.heading);
	}
	
	/**
	 * Reacts to contact from attacker: a kind 3 attacker with blocking 1 hurts the player once
	 * timers[0] has passed; during a dash a kind 19 creature is removed, or on level 16 passed to
	 * world.placeActor and set to glow for 1 s, and a dying creature adds to the streak.
	 */
	final void takeHit(final Creature attacker) {
		if (attacker.kind == 3 && super.timers[0] < this.world.gameTime && ((Archer)attacker).blocking == 1) {
			this.onHit(attacker);
			return;
		}
		if (attacker.kind == 19 && this.dashUntil > this.world.gameTime) {
			if (this.world.currentLevel == 16) {
				this.world.placeActor(attacker, null);
				((Marker)attacker).glowUntil = this.world.gameTime + 1000L;
				return;
			}
			// The removal also lowers the level's remaining count for kind 19.
			this.world.world.creaturesLeft[19][this.world.currentLevel]--;
			attacker.removed = true;
		}
		else if (attacker.deathStage == 1 && this.dashUntil > this.world.gameTime) {
			if (++this.world.streak > this.world.world.maxStreak) {
				this.world.world.maxStreak = this.world.streak;
			}
			// Sound index follows the streak up to 5; from a streak of 2 a floating number appears
			// ahead of the heading, in the small font up to 4, highlighted up to 9 and big from
			// 10.
			this.world.playSound(0 + Math.min(this.world.streak, 5), false);
			if (this.world.streak > 1) {
				final Mover mover = new Mover(super.position.curX >> 8, super.position.curY >> 8);
				final int aheadX = 40 * (GameScreen.cosFromTable(super.heading) + 128);
				final int aheadY = 40 * (GameScreen.sinFromTable(super.heading) + 128);
				mover.setTarget(super.position.curX + aheadX >> 8, super.position.curY + aheadY >> 8);
				TextRenderer textRenderer;
				if (this.world.streak < 5) {
					textRenderer = this.world.font;
				}
				else if (this.world.streak < 10) {
					textRenderer = this.world.highlightFont;
				}
				else {
					textRenderer = this.world.fontBig;
				}
				this.world.queueMessage(0, Integer.toString(this.world.streak), mover, textRenderer, 0, 0);
			}
		}
	}
	
	/**
	 * Applies a hit unless in focus 1 or in the nest. The red flash, sound, step timer and 400 ms
	 * stun are skipped while cooldowns[6] runs or while stat 1 is at 6 and cooldowns[7] runs;
	 * Creature.onHit still applies. Health at or below 0 switches world.state to 4.
	 */
	final void onHit(final Creature other) {
		if (this.world.currentFocus != 1 && !this.inNest) {
			this.world.vibrate();
			// In focus 2 a text appears unless the attacker's moveMode is 2.
			if (this.world.currentFocus == 2 && other.moveMode != 2) {
				this.world.showTextAt(147, super.position.curX >> 8, super.position.curY >> 8, 0);
			}
			super.onHit(other);
			this.walkingToTap = false;
			this.world.keyReleased(this.world.getKeyCode(8));
			if (this.world.gameTime > this.cooldowns[6] && (this.world.player.statLevels[1] != 6 || this.world.gameTime >= this.cooldowns[7])) {
				this.world.redFlash = true;
				this.world.playSound(20, false);
				this.world.nextStepTime = this.world.gameTime + 150L;
				this.cooldowns[4] = this.world.gameTime + 400L;
			}
			if (super.health <= 0) {
				this.world.pendingAction = 0;
				this.world.state = 4;
				this.world.playSound(17, false);
				this.walkingToTap = false;
			}
		}
	}
	
	/**
	 * Base speed is three quarters of maxSpeed (400 gives 300), so updateStats must run first.
	 * refill sets health and maxHealth to enemyStats[kind][7] << 8 plus healthBonus; position,
	 * target, timers and fire state are cleared.
	 */
	final void reset(final boolean refill) {
		super.baseSpeed = 3 * super.maxSpeed / 4;
		this.walkingToTap = false;
		if (refill) {
			super.health = (super.maxHealth = (this.world.enemyStats[super.kind][7] << 8) + this.healthBonus);
		}
		super.position.targetX = 0;
		super.position.targetY = 0;
		super.position.curX = 0;
		super.position.curY = 0;
		super.resultIcon = -1;
		super.target = null;
		for(int i = 0; i < super.timers.length; i++) {
			super.timers[i] = 0L;
		}
		super.onFire = false;
	}
	
	/**
	 * Runs one contact pass over world.eventList: picks the nearest open sprite in front as
	 * world.bossSprite, applies each touched sprite's effect by its data[10] type, returns the
	 * player to lastPosition when blocked, and starts dashes or the death state. enraged and
	 * inNest are rebuilt each pass, so they hold only while a matching sprite is touched.
	 */
	final void checkCollisions(final int predict) {
		// Distance of the best focus candidate so far; a nearer or equal one replaces it.
		int nearest = Integer.MAX_VALUE;
		final int playerX = super.position.curX >> 8;
		final int playerY = super.position.curY >> 8;
		if (this.world.bossSprite != null) {
			this.world.bossSprite = null;
		}
		super.blockedThisTick = false;
		this.inNest = false;
		final boolean wasEnraged = super.enraged;
		super.enraged = false;
		for (int i = 0; i < this.world.eventList.size(); ++i) {
			final Sprite sprite = (Sprite) this.world.eventList.elementAt(i);
			// Type 60 sprites are skipped once legs are fitted, and sprites with flags[4] set are
			// skipped in every case.
			if ((sprite.data[10] != 60 || (super.partFlags & 0x100) == 0x0) && !sprite.flags[4]) {
				final short spriteX = sprite.data[1];
				final short spriteY = sprite.data[2];
				final short spriteWidth = sprite.data[3];
				final short spriteHeight = sprite.data[4];
				boolean hit = false;
				// Focus candidates (types 103, 107, 111, 113, 122 and 61 to 78) are checked only
				// when not frozen. closed holds while bonusPoints is below the type's threshold;
				// 113 is also closed once weaponEquipped, except on level 14.
				if (this.world.gameTime > this.cooldowns[3] && (sprite.data[10] == 113 || sprite.data[10] == 111 || sprite.data[10] == 122 || sprite.data[10] == 107 || sprite.data[10] == 103 || (sprite.data[10] >= 61 && sprite.data[10] <= 78))) {
					boolean closed = false;
					switch (sprite.data[10]) {
					case 103: {
						closed = (this.world.world.bonusPoints < 3200);
						break;
					}
					case 107: {
						closed = (this.world.world.bonusPoints < 5575);
						break;
					}
					case 111: {
						closed = (this.world.world.bonusPoints < 850);
						break;
					}
					case 113: {
						closed = ((this.world.world.weaponEquipped || this.world.world.bonusPoints < 7950) && this.world.currentLevel != 14);
						break;
					}
					case 122: {
						closed = (this.world.world.bonusPoints < 3200);
						break;
					}
					default: {
						break;
					}
					}
					if (sprite.data[10] != 107 && sprite.data[10] != 103) {
						if (!closed && this.world.currentFocus == 0) {
							final Mover spot = new Mover(sprite.data[5], sprite.data[6]);
							final int angle = GameScreen.angleBetweenPoints(super.position, spot);
							final int offAngle = 0xFF & super.targetHeading - angle;
							final int distance = GameScreen.pointDistance(super.position, spot);
							final int width = sprite.image.getWidth();
							final int height = sprite.image.getHeight();
							final int focusRange = Math.max(width + (width >> 1), height + (height >> 1));
							// Focus needs the sprite within 1.5 times its larger image size and
							// the heading within 64 of its direction (offAngle below 64 or above
							// 192).
							if (distance <= nearest && distance <= focusRange && (offAngle < 64 || offAngle > 192)) {
								nearest = distance;
								this.world.bossSprite = sprite;
								super.blockedThisTick = false;
								if (sprite.data[10] >= 61 && sprite.data[10] <= 78 && sprite.data[10] != 74) {
									// Level sprites set a status text: 61 gives 79, 62 gives 81,
									// 70 gives 89; 74 sets none.
									final int textIndex = sprite.data[10] == 61 ? 79 : 81 + (sprite.data[10] - 62);
									if (this.world.levelIndex != textIndex) {
										this.world.levelIndex = textIndex;
										this.world.buildStatusText();
									}
								}
							}
						}
					}
					else if (closed && this.world.gameTime > this.cooldowns[9] && this.world.gameTime > this.cooldowns[4]) {
						final Mover spot = new Mover(sprite.data[5], sprite.data[6]);
						final int angle = GameScreen.angleBetweenPoints(super.position, spot);
						final int offAngle = 0xFF & super.targetHeading - angle;
						// Closed 103 and 107 sprites in front show text 153 when the player is
						// within the larger effect size of their centre, at most every 3 s.
						final int effectWidth = sprite.data[10] == 107 ? sprite.image.getWidth() : (int) sprite.effect.sheet.frameWidths[0];
						final int effectHeight = sprite.data[10] == 107 ? sprite.image.getHeight() : (int) sprite.effect.sheet.frameHeights[0];
						if (GameScreen.pointDistance(super.position, new Mover(sprite.data[5] + (effectWidth >> 1), sprite.data[6] + (effectHeight >> 1))) <= Math.max(effectWidth, effectHeight)
								&& (offAngle < 64 || offAngle > 192)) {
							this.world.showTextAt(153, super.position.curX >> 8, super.position.curY >> 8, 0);
							this.cooldowns[8] = this.world.gameTime + 100L;
							this.cooldowns[9] = this.world.gameTime + 3000L;
							this.world.bubbleFrame = 4;
						}
					}
				}
				// data[0] picks the shape: 0 a rectangle grown by range on each side, 1 a circle
				// of radius width plus range.
				switch (sprite.data[0]) {
				case 0: {
					hit = (playerX + super.range > spriteX && playerX - super.range < spriteX + spriteWidth && playerY + super.range > spriteY && playerY - super.range < spriteY + spriteHeight);
					break;
				}
				case 1: {
					final int reach = super.range + spriteWidth;
					hit = (GameScreen.approxDistance(playerX, playerY, spriteX, spriteY) < reach);
					break;
				}
				default: {
					break;
				}
				}
				if (hit) {
					// Enraged contact drops speed to minSpeed, or slows it by slowFactor on type
					// 114.
					if (super.enraged) {
						if (sprite.data[10] != 114) {
							super.speed = KeyHandler.minSpeed;
						}
						else {
							final int speed = super.speed;
							super.speed = (KeyHandler.slowFactor * speed >> 8);
							if (super.speed < KeyHandler.minSpeed) {
								super.speed = KeyHandler.minSpeed;
							}
						}
					}
					if (sprite.data[10] == 39) {
						sprite.flags[2] = true;
						// Type 39 does nothing on the last frame of its first sequence; otherwise
						// it hurts for 5 health at most every 3 s.
						if (sprite.animator.mode == 1 && sprite.animator.sequence == 0 && sprite.animator.frame == sprite.animator.frameCount - 1) {
							continue;
						}
						if (this.world.gameTime > super.timers[0]) {
							super.timers[0] = this.world.gameTime + 3000L;
							this.cooldowns[4] = this.world.gameTime + 400L;
							this.hurtSprite.currentTrack.active = true;
							super.health -= 1280;
							this.world.redFlash = true;
							this.world.playSound(20, false);
						}
					}
					// Info zones 79 to 97 update the status text unless a level sprite is focused;
					// the text is rebuilt when 1.5 s have passed since the last touch or the zone
					// changes.
					if (sprite.data[10] >= 79 && sprite.data[10] <= 97) {
						if (this.world.bossSprite == null || this.world.bossSprite.data[10] < 61 || this.world.bossSprite.data[10] > 78) {
							if (this.world.gameTime > this.world.lastHitTime || this.world.levelIndex != sprite.data[10]) {
								this.world.levelIndex = sprite.data[10];
								this.world.buildStatusText();
							}
							if (sprite.data[10] >= 81 && sprite.data[10] <= 83) {
								this.world.showTextAt(134, super.position.curX >> 8, super.position.curY >> 8, 1);
							}
							if (sprite.data[10] == 94) {
								this.world.showTextAt(140, sprite.data[1] + (sprite.data[3] >> 1), sprite.data[2] + (sprite.data[4] >> 1), 0);
							}
						}
						this.world.lastHitTime = this.world.gameTime + 1500L;
					}
					else if (sprite.data[10] == 30) {
						// Type 30 becomes the focus, sets inNest, queues the nest sound at most
						// once a second when hurt and sound is on, and restarts nest healing.
						this.world.bossSprite = sprite;
						if (!this.world.world.messageSeen[3]) {
							this.world.showTextAt(128, spriteX + (spriteWidth >> 1), spriteY + spriteHeight, 0);
						}
						this.inNest = true;
						if (this.world.gameTime > this.cooldowns[14]) {
							if (super.health < super.maxHealth && this.world.world.soundEnabled) {
								this.world.tutorialPending = true;
								final Object[] notice = new Object[2];
								notice[0] = new Integer(19);
								notice[1] = new Boolean(false);
								this.world.soundQueue.addElement(notice);
							}
							this.cooldowns[14] = this.world.gameTime + 1000L;
							this.healSprite.currentTrack.active = true;
						}
						// When world.cheatMatched and key bit 0x80 fire in focus 0, every part
						// entry becomes 1 and each levelCounts[level][3] is raised to its limit.
						if (this.world.cheatMatched && (this.world.firedKeys & 0x80) != 0x0 && this.world.currentFocus == 0) {
							for(int row = 0; row < this.world.world.unlockedParts.length; row++) {
								this.world.newParts[row][0] = 1;
								this.world.world.unlockedParts[row][0]++;
								for(int col = 0; col < this.world.world.unlockedParts[row].length; col++) {
									this.world.newParts[row][col] = 1;
									this.world.world.unlockedParts[row][col] = 1;
								}
							}
							for(int level = 0; level < this.world.world.levelCounts.length; level++) {
								this.world.world.levelCounts[level][3] = this.world.limits[level][3];
							}
						}
						// Fire in focus 0 after any dash switches world.state to 2 at minSpeed.
						if ((this.world.firedKeys & 0x1020) != 0x0 && this.world.currentFocus == 0 && this.world.gameTime > this.dashUntil && !this.world.inputLocked) {
							if (this.world.hintsEnabled) {
								this.world.hintsEnabled = false;
							}
							super.speed = KeyHandler.minSpeed;
							this.world.state = 2;
						}
					}
					else {
						// Any other touched sprite blocks and is marked in flags[2]; type 118 lets
						// the player through.
						super.blockedThisTick = true;
						sprite.flags[2] = true;
						if (sprite.data[10] == 118) {
							super.blockedThisTick = false;
						}
						else if (sprite.data[10] >= 61 && sprite.data[10] <= 78 && this.world.bossSprite != null && this.world.bossSprite.equals(sprite) && this.world.gameTime < this.dashUntil) {
							// Dashing into the focused level sprite moves to level data[10] - 61 +
							// 1, so 65 gives 5, except 61 from level 1, which goes to 0.
							this.world.lastLevel = this.world.currentLevel;
							if (this.world.currentLevel == 1 && this.world.bossSprite.data[10] == 61) {
								this.world.currentLevel = 0;
							}
							else {
								this.world.currentLevel = this.world.bossSprite.data[10] - 61 + 1;
							}
							this.world.levelMovePending = true;
							if (this.world.currentLevel == 1) {
								this.world.world.firstVisit = false;
								this.world.introActive = false;
							}
						}
						else {
							// Types 101 to 119 and from 121 up have special effects; blocking says
							// whether they still stop the player.
							if ((sprite.data[10] >= 101 && sprite.data[10] <= 119) || sprite.data[10] >= 121) {
								boolean blocking = true;
								switch (sprite.data[10]) {
								case 101: {
									// 101 blocks without legs, stopping the player and ending any
									// tap walk.
									blocking = ((super.partFlags & 0x100) == 0);
									if (blocking) {
										super.speed = 0;
										this.world.world.messageSeen[4] = false;
										this.world.showTextAt(129, super.position.curX >> 8, super.position.curY >> 8, 0);
										this.walkingToTap = false;
										this.pathStart = null;
										this.tapPoint = null;
									}
									break;
								}
								case 103: {
									// 103 blocks below 3200 points and hurts for 5 health at most
									// every 1.5 s.
									blocking = (this.world.world.bonusPoints < 3200);
									if (blocking && this.world.gameTime > this.cooldowns[0]) {
										this.world.vibrate();
										this.cooldowns[0] = this.world.gameTime + 1500L;
										this.world.playSound(6, false);
										this.world.showCenteredText(155, 0);
										super.health -= 1280;
										this.cooldowns[8] = 0L;
									}
									break;
								}
								case 105: {
									blocking = true;
									// 105 blocks and freezes for 3 s, at most once per second
									// after the last freeze ended.
									if (this.world.gameTime > this.cooldowns[3] + 1000L) {
										this.cooldowns[3] = this.world.gameTime + 3000L;
										this.world.playSound(16, false);
										this.world.nextStepTime = this.world.gameTime + 150L;
										this.hurtSprite.currentTrack.active = true;
									}
									break;
								}
								case 107: {
									// 107 blocks below 5575 points, hurts and sets partFocus,
									// which this class clears when an enraged state ends.
									blocking = (this.world.world.bonusPoints < 5575);
									if (blocking && this.world.gameTime > this.cooldowns[4] + 1000L) {
										this.world.vibrate();
										this.world.playSound(20, false);
										this.cooldowns[4] = this.world.gameTime + 400L;
										super.health -= 1280;
										super.partFocus = true;
										this.world.redFlash = true;
										this.hurtSprite.currentTrack.active = true;
										this.cooldowns[8] = 0L;
									}
									break;
								}
								case 109: {
									blocking = false;
									// 109 lets the player pass but pushes it toward the sprite's
									// centre at speed 750, at most every 4 s (2 s push plus 2 s
									// wait).
									if (this.world.gameTime > this.cooldowns[10] + 2000L) {
										this.world.showTextAt(151, super.position.curX >> 8, super.position.curY >> 8, 0);
										this.cooldowns[10] = this.world.gameTime + 2000L;
										super.position.moveAtSpeed(sprite.data[5] + (sprite.image.getWidth() >> 1), sprite.data[6] + (sprite.image.getHeight() >> 1), 750);
									}
									break;
								}
								case 111: {
									blocking = (this.world.world.bonusPoints < 850);
									break;
								}
								case 113: {
									// 113 never blocks on level 14 and elsewhere blocks below 7950
									// points. Once open and unused, or on level 14 before the fire
									// event, it becomes the focus, and a fire press lights it and
									// dashes for 1.5 s.
									blocking = (this.world.currentLevel == 14) ? false : (this.world.world.bonusPoints < 7950);
									if (!blocking && !this.world.world.weaponEquipped && this.world.currentFocus == 0 && sprite.animator == null
											|| this.world.currentLevel == 14 && !this.world.fireEventActive) {
										this.world.bossSprite = sprite;
										if ((this.world.pressedKeys & 0x1020) != 0x0 && this.world.currentFocus == 0 && this.world.poofedSprite == null) {
											this.world.poofedSprite = sprite;
											this.world.poofEffect.currentTrack.play();
											this.charging = true;
											super.targetHeading = super.heading;
											super.speed = super.baseSpeed << 1;
											this.dashUntil = this.world.gameTime + 1500L;
											this.fireReleased = false;
											final SpriteData fireFrames = new SpriteData("fire", 22);
											sprite.animator = new Animation(fireFrames, 15);
											sprite.animator.setSequenceModeDelay(0, 2, 140);
											// The fire animation's start frame is offset by the
											// sprite's list index.
											sprite.animator.frame = i % sprite.animator.frameCount;
											if (this.world.currentLevel == 14) {
												this.world.playSound(27, false);
												// set every player on fire in step with each other
												for (int j = 0; j < this.world.actors.size(); ++j) {
													// Every kind 0 actor is set on fire with all leg
													// copies on the fire track at the same frame, for a
													// 7 s fire event.
													final Creature creature = (Creature) this.world.actors.elementAt(j);
													if (creature.kind == 0) {
														final Player2 player2 = (Player2) creature;
														creature.onFire = true;
														final int diagonal = roundFacing(super.targetHeading) / 32 % 2;
														final int frame = i % player2.rightLegSprites[0].tracks[diagonal + 10].frames.length;
														for (int k = 0; k < 3; ++k) {
															player2.rightLegSprites[k].currentTrack = player2.rightLegSprites[k].tracks[diagonal + 10];
															player2.leftLegSprites[k].currentTrack = player2.leftLegSprites[k].tracks[diagonal + 10];
															final Track track = player2.rightLegSprites[k].currentTrack;
															player2.leftLegSprites[k].currentTrack.step = frame;
															track.step = frame;
														}
													}
												}
												this.world.fireEventActive = true;
												this.world.fireEventEnd = this.world.gameTime + 7000L;
												super.blockedThisTick = false;
												break;
											}
											// Elsewhere lighting it equips the weapon and hides
											// all type 112 sprites.
											this.world.world.weaponEquipped = true;
											for (int j = 0; j < this.world.sprites.length; ++j) {
												final Sprite sprite2 = this.world.sprites[j];
												if (sprite2.data[10] == 112) {
													sprite2.flags[4] = true;
												}
											}
										}
									}
									break;
								}
								case 114: {
									blocking = false;
									super.enraged = true;
									break;
								}
								case 115: {
									blocking = false;
									// 115 drops a missile every 2 s from half a screen above,
									// shifted left or right by up to half the screen width, since
									// nextInt() % n can be negative.
									if (this.world.gameTime > this.cooldowns[11]) {
										this.cooldowns[11] = this.world.gameTime + 2000L;
										this.cooldowns[12] = this.world.gameTime + 350L;
										final int dropX = this.world.random.nextInt() % (GameScreen.screenWidth >> 1);
										final Missile missile = new Missile(this.world, (super.position.curX >> 8) + dropX, (super.position.curY >> 8) - (GameScreen.screenHeight >> 1), 3, roundFacing(super.targetHeading));
										this.world.actors.insertElementAt(missile, 0);
									}
									break;
								}
								case 116:
								case 117: {
									// 116 and 117 block and hurt for 5 health at most every 1.4 s,
									// 400 ms of stun plus 1 s.
									if (this.world.gameTime > this.cooldowns[4] + 1000L) {
										this.cooldowns[4] = this.world.gameTime + 400L;
										super.health -= 1280;
										this.world.redFlash = true;
										this.world.playSound(20, false);
										this.hurtSprite.currentTrack.active = true;
									}
									break;
								}
								case 119: {
									this.world.bossSprite = sprite;
									super.blockedThisTick = false;
									// 119 teleports on a fire press to the first other 119 at a
									// different position; continue skips the blocking handling.
									if ((this.world.firedKeys & 0x1020) != 0x0 && this.world.currentFocus == 0 && this.world.gameTime > this.dashUntil && this.teleportStep == -1) {
										for (int j = 0; j < this.world.eventList.size(); ++j) {
											final Sprite sprite2 = (Sprite) this.world.eventList.elementAt(j);
											if (sprite2.data[10] == 119 && (spriteX != sprite2.data[1] || spriteY != sprite2.data[2])) {
												this.teleportStep = 0;
												this.teleportTarget = new Mover(sprite2.data[1], sprite2.data[2]);
												this.world.poofEffect.currentTrack.play();
												this.world.playSound(16, false);
												break;
											}
										}
									}
									continue;
								}
								case 121: {
									blocking = false;
									this.world.showTextAt(130, sprite.data[5] + (sprite.image.getWidth() >> 1), sprite.data[6] + (sprite.image.getHeight() >> 1), 0);
									break;
								}
								default: {
									break;
								}
								}
								// Open special sprites let the player through, except 111 and 113,
								// which still go on to the push back below.
								if (!blocking && sprite.data[10] != 111 && sprite.data[10] != 113) {
									super.blockedThisTick = false;
									continue;
								}
								if (blocking && (sprite.data[10] == 113 || sprite.data[10] == 111) && this.world.gameTime > this.cooldowns[8]) {
									this.world.showTextAt(153, super.position.curX >> 8, super.position.curY >> 8, 0);
									this.cooldowns[8] = this.world.gameTime + 100L;
									this.world.bubbleFrame = 4;
								}
							}
							// Collectibles 13 to 25 are hidden and, outside level 0, unlock that
							// level's part from collectibleParts row currentLevel - 1, with a 2 s
							// bone shield reward and a caption.
							if (sprite.data[10] >= 13 && sprite.data[10] <= 25) {
								sprite.flags[4] = true;
								if (this.world.hintsEnabled) {
									this.world.showTextAt(127, super.position.curX >> 8, super.position.curY >> 8, 0);
								}
								this.world.playSound(22, false);
								if (this.world.currentLevel != 0) {
									final int coordsRow = this.world.currentLevel - 1;
									this.world.unlockPart(KeyHandler.collectibleParts[coordsRow][0], KeyHandler.collectibleParts[coordsRow][1], this.world.currentLevel);
									this.world.boneShield.currentTrack.play();
									this.world.rewardEnd = this.world.gameTime + 2000L;
									this.world.caption = new StringBuffer().append(this.world.strings[KeyHandler.collectibleParts[coordsRow][2]]).append(": ").append(this.world.strings[KeyHandler.collectibleParts[coordsRow][3]]).toString();
									this.world.showResourceCount(3, 168, GameScreen.screenHeight * 3 / 4);
								}
							}
							// A blocking contact returns the player to the last unblocked
							// position.
							super.position.setPosition(super.lastPosition);
						}
					}
				}
			}
		}
		// lastPosition updates only after a pass with no blocking contact.
		if (!super.blockedThisTick) {
			super.lastPosition.setPosition(super.position);
		}
		if (super.blockedThisTick) {
			this.walkingToTap = false;
			this.pathStart = null;
			this.tapPoint = null;
		}
		// Focused 111, 122 or level sprites lose focus in state 5 or while dashing; otherwise a
		// fire press dashes at them for 1.5 s at double base speed, and 111 and 122 also poof, but
		// only when no sprite has poofed and the player is out of the nest.
		if (this.world.bossSprite != null && (this.world.bossSprite.data[10] == 111 || this.world.bossSprite.data[10] == 122 || (this.world.bossSprite.data[10] >= 61 && this.world.bossSprite.data[10] <= 78))) {
			if (this.world.state == 5 || this.dashUntil > this.world.gameTime) {
				this.world.bossSprite = null;
				return;
			}
			if ((this.world.firedKeys & 0x1020) != 0x0 && this.world.currentFocus == 0 && (this.world.bossSprite.data[10] != 111 && this.world.bossSprite.data[10] != 122 || this.world.poofedSprite == null && !this.inNest)) {
				final Mover spot = new Mover(this.world.bossSprite.data[5], this.world.bossSprite.data[6]);
				final int angle = GameScreen.angleBetweenPoints(super.position, spot);
				this.world.bossSprite.image.getWidth();
				this.world.bossSprite.image.getHeight();
				this.charging = true;
				super.speed = super.baseSpeed << 1;
				this.dashUntil = this.world.gameTime + 1500L;
				this.fireReleased = false;
				super.heading = angle;
				super.targetHeading = angle;
				if (this.world.bossSprite.data[10] == 111 || this.world.bossSprite.data[10] == 122) {
					this.world.vibrate();
					this.world.poofedSprite = this.world.bossSprite;
					this.world.poofEffect.currentTrack.play();
					this.world.playSound(10, false);
				}
			}
		}
		if (super.health <= 0) {
			this.world.pendingAction = 0;
			this.world.state = 4;
			this.world.playSound(17, false);
		}
		// partFocus ends when an enraged state ends.
		if (wasEnraged && !super.enraged) {
			super.partFocus = false;
		}
	}
	
	/**
	 * Snaps a heading to a multiple of 32 after adding 4, so it rounds down unless within 4 of the
	 * next step: 59 gives 32, 60 gives 64, and 253 wraps to 0.
	 */
	static int roundFacing(final int heading) {
		return 0xFF & (heading + 4 >> 5 << 5);
	}
	
	/**
	 * First index of a part of type wanted, or -1.
	 */
	final int indexOfPart(final int wanted){
		for(int i = 0; i < this.parts.size(); ++i) {
			final int type = ((PartSlot) this.parts.elementAt(i)).type;
			if(type == wanted) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Counts fitted parts of type wanted, duplicates included.
	 */
	final int countParts(final int wanted){
		int count = 0;
		for(int i = 0; i < this.parts.size(); ++i) {
			final int type = ((PartSlot) this.parts.elementAt(i)).type;
			if(type == wanted) {
				++count;
			}
		}
		return count;
	}
	
	/**
	 * Rebuilds parts grouped in KeyHandler.partOrder, keeping the existing order within a type. A
	 * part whose type is not among the ten entries is left out, and positions change, so indexes
	 * such as selectedPartIndex refer to the new order.
	 */
	final void sortParts() {
		final Vector sorted = new Vector();
		for(int i = 0; i < 10; i++) {
			for(int j = 0; j < this.parts.size(); j++) {
				final PartSlot partSlot = (PartSlot) this.parts.elementAt(j);
				
				if(partSlot.type == KeyHandler.partOrder[i]) {
					sorted.addElement(partSlot);
				}
			}
		}
		this.parts.removeAllElements();
		for(int k = 0; k < sorted.size(); k++) {
			final PartSlot partSlot2 = (PartSlot) sorted.elementAt(k);
			this.parts.addElement(partSlot2);
		}
	}
	
	/**
	 * Restarts part animations: leg and arm tracks 0 to 3 use playFrom(0) on the right and
	 * playFrom(6) on the left for copies 0 and 2, and 1 and 7 for copy 1, so copies step out of
	 * phase; higher tracks and the tail, mouth and eye tracks are only activated.
	 */
	final void refreshLimbs() {
		if((super.partFlags & 0x100) != 0) {
			for(int i = 0; i < 3; i++) {
				int rightSequence = 0;
				int leftSequence = 6;
				if(i == 1) {
					rightSequence = 1;
					leftSequence = 7;
				}
				for(int j = this.rightLegSprites[i].tracks.length-1; j >= 0; j--) {
					if(j >= 4) {
						this.leftLegSprites[i].tracks[j].active = true;
						this.rightLegSprites[i].tracks[j].active = true;
					}
					else {
						this.leftLegSprites[i].tracks[j].playFrom(leftSequence);
						this.rightLegSprites[i].tracks[j].playFrom(rightSequence);
					}
				}
			}
		}
		if((super.partFlags & 0x40) != 0) {
			for(int k = 0; k < 3; k++) {
				int rightSequence = 0;
				int leftSequence = 6;
				if(k == 1) {
					rightSequence = 1;
					leftSequence = 7;
				}
				for(int l = this.rightArmSprites[k].tracks.length-1; l >= 0; l--) {
					if(l >= 4) {
						this.leftArmSprites[k].tracks[l].active = true;
						this.rightArmSprites[k].tracks[l].active = true;
					}
					else {
						this.leftArmSprites[k].tracks[l].playFrom(leftSequence);
						this.rightArmSprites[k].tracks[l].playFrom(rightSequence);
					}
				}
			}
		}
		if((super.partFlags & 0x200) != 0) {
			for(int i = this.tailSprite.tracks.length-1; i >= 0; i--) {
				this.tailSprite.tracks[i].active = true;
			}
		}
		if((super.partFlags & 0x8) != 0) {
			for(int i = this.world.mouth.tracks.length-1; i >= 0; i--) {
				this.world.mouth.tracks[i].active = true;
			}
		}
		if((super.partFlags & 0x2) != 0) {
			for(int i = this.world.eyes.tracks.length-1; i >= 0; i--) {
				this.world.eyes.tracks[i].active = true;
			}
		}
	}
	
	/**
	 * Loads images for part type and variant; reloads are skipped when the variant is unchanged,
	 * except for the torso (-1) and eyes (2).
	 */
	final void loadPartImages(final int type, final int variant) {
		// slotOfType(-1) is 0, but type > -1 keeps the torso from being skipped, and eyes reload
		// even with an unchanged variant.
		if (variant == this.partVariants[slotOfType(type)] && type > -1 && type != 2) {
			return;
		}
		this.world.tick();
		switch (type) {
		case -1: {
			if (this.isLocalPlayer) {
				// Image names follow player_<variant>_<part>, recoloured with a palette offset by
				// bodyColor; the shadow reuses the torso image with palette 62.
				final String name = new StringBuffer().append("player_").append(Integer.toString(variant)).append("_torso").toString();
				final Image torsoImage = GameScreen.loadRecoloredImage(name, this.world.loadPalette(57 + this.bodyColor));
				this.world.torso = new Weapon(new Spritesheet(torsoImage, variant + 88), variant + 57);
				final Image shadowImage = GameScreen.loadRecoloredImage(name, this.world.loadPalette(62));
				this.world.torsoShadow = new Weapon(new Spritesheet(shadowImage, variant + 88), variant + 57);
			}
			break;
		}
		case 1: {
			if (this.isLocalPlayer) {
				this.world.rightHorn = new Weapon(new Spritesheet(new StringBuffer().append("player_").append(Integer.toString(variant)).append("_r_horn").toString(), variant + 73), variant + 42);
				break;
			}
			break;
		}
		case 2: {
			if (this.isLocalPlayer) {
				final String name = new StringBuffer().append("player_").append(Integer.toString(variant)).append("_eye").toString();
				final Image image = GameScreen.loadRecoloredImage(name, this.world.loadPalette(0 + this.eyeColor + variant * 7));
				this.world.eyes = new Weapon(new Spritesheet(image, variant + 58), variant + 27);
				break;
			}
			break;
		}
		case 4: {
			// Ears check identity with world.player rather than isLocalPlayer.
			if (!this.equals(this.world.player)) {
				break;
			}
			final Image image = GameScreen.loadRecoloredImage(new StringBuffer().append("player_").append(Integer.toString(variant)).append("_r_ear").toString(), this.world.loadPalette(47 + this.bodyColor));
			this.world.rightEar = new Weapon(new Spritesheet(image, variant + 70), variant + 39);
			break;
		}
		case 8: {
			if (this.isLocalPlayer) {
				final Image image = GameScreen.loadRecoloredImage(new StringBuffer().append("player_").append(Integer.toString(variant)).append("_mouth").toString(), this.world.loadPalette(52 + this.bodyColor));
				this.world.mouth = new Weapon(new Spritesheet(image, variant + 61), variant + 30);
				for(int i = this.world.mouth.tracks.length-1; i >= 0; i--) {
					this.world.mouth.tracks[i].reset();
				}
			}
			break;
		}
		case 16: {
			if (this.isLocalPlayer) {
				this.world.pointy = new Weapon(new Spritesheet(new StringBuffer().append("player_").append(Integer.toString(variant)).append("_pointy").toString(), variant + 64), variant + 33);
				break;
			}
			break;
		}
		case 32: {
			if (this.isLocalPlayer) {
				final Image image = GameScreen.loadRecoloredImage(new StringBuffer().append("player_").append(Integer.toString(variant)).append("_r_scale").toString(), this.world.loadPalette(42 + this.bodyColor));
				this.world.rightScale = new Weapon(new Spritesheet(image, variant + 79), variant + 48);
				final Image centreImage = GameScreen.loadRecoloredImage(new StringBuffer().append("player_").append(Integer.toString(variant)).append("_c_scale").toString(), this.world.loadPalette(42 + this.bodyColor));
				this.world.centreScale = new Weapon(new Spritesheet(centreImage, variant + 55), variant + 24);
				break;
			}
			break;
		}
		case 64: {
			// Limbs: the local player builds one sprite and copies it into all six slots; other
			// instances copy world.player's slots, which must already be loaded. Every track is
			// reset.
			final String name = new StringBuffer().append("player_").append(Integer.toString(variant)).append("_r_arm").toString();
			Weapon arm = null;
			if (this.isLocalPlayer) {
				final Image image = GameScreen.loadRecoloredImage(name, this.world.loadPalette(32 + this.bodyColor));
				final Spritesheet sheet = new Spritesheet(image, variant + 67);
				arm = new Weapon(sheet, variant + 36);
			}
			for(int j = 0; j < 3; j++) {
				if(this.isLocalPlayer) {
					this.rightArmSprites[j] = arm.copy();
					this.leftArmSprites[j] = arm.copy();
				}
				else {
					this.rightArmSprites[j] = this.world.player.rightArmSprites[j].copy();
					this.leftArmSprites[j] = this.world.player.leftArmSprites[j].copy();
				}
				for(int t = this.leftArmSprites[j].tracks.length-1; t >= 0; t--) {
					this.leftArmSprites[j].tracks[t].reset();
					this.rightArmSprites[j].tracks[t].reset();
				}
			}
			break;
		}
		case 128: {
			if (this.isLocalPlayer) {
				this.world.shell = new Weapon(new Spritesheet(new StringBuffer().append("player_").append(Integer.toString(variant)).append("_shell").toString(), variant + 82), variant + 51);
				break;
			}
			break;
		}
		case 256: {
			final String name = new StringBuffer().append("player_").append(Integer.toString(variant)).append("_r_leg").toString();
			Weapon leg = null;
			if (this.isLocalPlayer) {
				final Image image = GameScreen.loadRecoloredImage(name, this.world.loadPalette(27 + this.bodyColor));
				final Spritesheet sheet = new Spritesheet(image, variant + 76);
				leg = new Weapon(sheet, variant + 45);
			}
			for(int j = 0; j < 3; j++) {
				if(this.isLocalPlayer) {
					this.rightLegSprites[j] = leg.copy();
					this.leftLegSprites[j] = leg.copy();
				}
				else {
					this.rightLegSprites[j] = this.world.player.rightLegSprites[j].copy();
					this.leftLegSprites[j] = this.world.player.leftLegSprites[j].copy();
				}
				for(int t = this.leftLegSprites[j].tracks.length-1; t >= 0; t--) {
					this.leftLegSprites[j].tracks[t].reset();
					this.rightLegSprites[j].tracks[t].reset();
				}
			}
			break;
		}
		case 512: {
			final String name = new StringBuffer().append("player_").append(Integer.toString(variant)).append("_tail").toString();
			if (this.isLocalPlayer) {
				final Image image = GameScreen.loadRecoloredImage(name, this.world.loadPalette(37 + this.bodyColor));
				this.tailSprite = new Weapon(new Spritesheet(image, variant + 85), variant + 54);
			}
			else {
				// Other instances copy the local player's tail, so it must be loaded first.
				this.tailSprite = this.world.player.tailSprite.copy();
			}
			for(int i = this.tailSprite.tracks.length-1; i >= 0; i--) {
				this.tailSprite.tracks[i].reset();
			}
			break;
		}
		default: {
			break;
		}
		}
	}
	
	/**
	 * Transform for the mirrored copy: facings 32 and 64 give 4, 96 and 128 give 2, 160 and 192
	 * give 7, 224 and 0 give 1; anything not a multiple of 32 gives 0.
	 */
	private static int mirroredTransform(final int facing) {
		int transform;
		switch (facing) {
		case 32:
		case 64: {
			transform = 4;
			break;
		}
		case 96:
		case 128: {
			transform = 2;
			break;
		}
		case 160:
		case 192: {
			transform = 7;
			break;
		}
		case 224:
		case 0: {
			transform = 1;
			break;
		}
		default: {
			transform = 0;
			break;
		}
		}
		return transform;
	}
}
