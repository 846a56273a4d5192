package unnamed;
import java.util.Vector;

public final class GameScreen extends RegionScreen implements Runnable, GameConstants {

	private static final byte ONE_PIXEL=0;
	private static final short SWATCH=156;

	byte[][] levelData;
	
	
	PlayerData world;
	MenuScreen input;
	
	Vector[] pathLists;
	private int cursorIndex;


	TextRenderer fontBig;

	private Animation2 alertFriendly;


	boolean busy, holdingKey;
	private boolean soundOn;

	

	short[][] limits;
	private int count;
	int currentLevel;




	



	final void markUsed(final int directive, final int lookup, final int enemy) {
		levelData[directive][ONE_PIXEL] = 1;
		levelData[directive][lookup + 1] = 1;

		world.usage[directive][ONE_PIXEL]++;
		world.usage[directive][lookup + 1] = 1;

		world.counts[enemy][3]++;
		// Clamps the count so it never exceeds limits[enemy][3].
		world.counts[enemy][3] = (short) Math.min(limits[enemy][3],
					world.counts[enemy][3]);

		// Once the total reaches 5 it is no longer recomputed, so the text at 58 is shown at most
		// once, and only when the sum lands exactly on 5.
		if (count < 5) {
			count = 0;
			for (int a = 0; a < world.counts.length; a++) {
				count += world.counts[a][3];
			}
			if (count == 5) {
				showCenteredText(SWATCH, 1);
			}
		}
	}


	final int getLevel() {
		// Elapsed values map to levels 0-4, and anything at or above 7950 stays at 4.
		if (world.elapsed < 850) return 0;
		if (world.elapsed < 3200) return 1;
		if (world.elapsed < 5575) return 2;
		if (world.elapsed < 7950) return 3;
		return 4;
	}

	final void countHit(final int offset) {
		world.counts[currentLevel][offset]++;
	}


	// Moves the actor to the centre of a random sprite of its kind, in 8-bit fixed point.
	final void placeActor(final Creature actor, final boolean center) {
			int lookup = actor.kind;
		
			// With no sprites of this kind, the position is left unchanged.
			if (pathLists[lookup].size() > 0) {
				int delta = randomBelow(pathLists[lookup].size());
				Sprite data2 = (Sprite) pathLists[lookup].elementAt(delta);
				int width = center ? data2.image.getWidth() : (int) data2.data[3];
				int height = center ? data2.image.getHeight() : (int) data2.data[4];

				// Example: data[5]=10 and width 20 give (10+10)<<8 = 5120.
				actor.position.x = (data2.data[5] + (width>>1))<<8;
				actor.position.y = (data2.data[6] + (height>>1))<<8;
			}
	}

}
