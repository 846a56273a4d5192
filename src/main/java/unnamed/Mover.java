/*
 * A 2D point in fixed point with 8 fraction bits, which moves toward targetX/targetY in one of
 * several modes, each a setter paired with a per-frame update: moveOver with stepTowardTarget,
 * setTarget with advanceTicks, glideTo with interpolate, startBounce with updateBounce, and
 * moveAtSpeed with stepSpeed. Every setter writes the shared target, so starting one mode
 * redirects any other that is still running.
 */
package unnamed;

final class Mover implements KeyHandler {
	int curX;
	int curY;
	int targetX;
	int targetY;
	int ticksLeft;
	int stepsLeft;

	private int stepX;
	private int stepY;

	private long startTime;

	private long endTime;
	boolean moving;
	int bouncePhase;

	private int amplitude;
	private long period;
	private long nextStepTime;

	private int bounceMode;

	private int speed;
	boolean movingAtSpeed;

	/**
	 * Maps a point into one of eight orientations. Cases 0 to 3 mirror across the width and/or
	 * height; cases 4 to 7 also swap the axes. For example, corner 2 with x=10 and w=100 gives
	 * x=90.
	 */
	static Mover pickCorner(int x, int y, int w, int h, int corner) {
		switch (corner) {
			case 0:
				return new Mover(x, y);
			case 1:
				return new Mover(x, h - y);
			case 2:
				return new Mover(w - x, y);
			case 3:
				return new Mover(w - x, h - y);
			case 4:
				return new Mover(y, x);
			case 5:
				return new Mover(h - y, x);
			case 6:
				return new Mover(y, w - x);
			case 7:
				return new Mover(h - y, w - x);
			default:
				return new Mover(x, y);
		}
	}

	Mover(int x, int y) {
		curX = targetX = x << 8;
		curY = targetY = y << 8;
		bouncePhase = -1;
	}

	final Mover copy() {
		// The copy drops fraction bits and takes no target.
		return new Mover(curX >> 8, curY >> 8);
	}

	final void setPosition(Mover point) {
		curX = point.curX;
		curY = point.curY;
	}

	final void setTarget(int x, int y) {
		targetX = x << 8;
		targetY = y << 8;
		// advanceTicks then reaches the target in 25 calls.
		ticksLeft = 25;
	}

	final void moveOver(int x, int y, int steps) {
		targetX = x << 8;
		targetY = y << 8;
		stepsLeft = steps;
		if (stepsLeft == 0) {
			curX = targetX;
			curY = targetY;
		}

	}

	final void stepTowardTarget() {
		if (stepsLeft > 0) {
			// stepsLeft is not decremented, so each step covers a fixed share of what remains, an
			// ease-out; for example, 1000 left with stepsLeft 4 moves 250.
			int dx = (targetX - curX) / stepsLeft;
			int dy = (targetY - curY) / stepsLeft;
			// Once the remaining distance is below stepsLeft, the division yields 0, so the point
			// snaps to the target.
			if (dx == 0 && dy == 0) {
				curX = targetX;
				curY = targetY;
				stepsLeft = 0;
			} else {
				curX += dx;
				curY += dy;
			}

			// check if close to target
			if (Math.abs((targetX >> 8) - (curX >> 8)) <= 1 && Math.abs((targetY >> 8) - (curY >> 8)) <= 1) {
				// Within a pixel the share grows by halving; 1 >> 1 ends at 0.
				stepsLeft >>= 1;
			}
		}

	}

	final void advanceTicks() {
		if (ticksLeft > 0) {
			// Spreads the remaining distance evenly over the remaining ticks, so the last tick
			// lands exactly.
			if (--this.ticksLeft > 0) {
				curX += (targetX - this.curX) / this.ticksLeft;
				curY += (targetY - this.curY) / this.ticksLeft;
			} else {
				curX = targetX;
				curY = targetY;
			}
		}

	}

	final void glideTo(int x, int y, long duration, long start) {
		targetX = x << 8;
		targetY = y << 8;
		moving = true;
		if (duration > 0L) {
			// The per-unit step is truncated, so interpolate snaps to the target once endTime
			// passes.
			stepX = (int) ((targetX - this.curX) / duration);
			stepY = (int) ((targetY - this.curY) / duration);
		} else {
			curX = targetX;
			curY = targetY;
			this.moving = false;
		}

		this.startTime = start;
		this.endTime = start + duration;
	}

	final void interpolate(long now) {
		// Elapsed time is measured since the previous call, because startTime is advanced below.
		int elapsed = (int) (now - this.startTime);
		if (now < this.endTime) {
			curX += stepX * elapsed;
			curY += stepY * elapsed;
		} else {
			curX = targetX;
			curY = targetY;
		}

		this.startTime = now;
	}

	final void startBounce(int axis, int base) {
		bouncePhase = 2;
		amplitude = 8;
		period = 250L;
		bounceMode = axis;
		if (bounceMode != 0 && bounceMode != 1) {
			// Axes 0 and 1 fix Y at base and are the only ones updateBounce glides.
			curX = targetX = base << 8;
		} else {
			curY = targetY = base << 8;
		}

	}

	final void moveAtSpeed(int x, int y, int speed) {
		targetX = x << 8;
		targetY = y << 8;
		this.speed = speed;
		if (speed == 0) {
			curX = targetX;
			curY = targetY;
		}

		this.movingAtSpeed = true;
	}

	final void updateBounce(long now) {
		interpolate(now);
		// The amplitude, starting at 8, halves on phase-2 steps and flips sign on phase-1 steps,
		// while the period shrinks by 50 from 250; the bounce ends when a phase-2 step finds
		// amplitude 0.
		if (now > nextStepTime && bouncePhase > -1) {
			switch (bouncePhase) {
				case 1:
					amplitude = -amplitude;
					break;
				case 2:
					if (amplitude == 0) {
						bouncePhase = -1;
						return;
					}

					amplitude >>= 1;
					bouncePhase = 0;
					period -= 50L;
			}

			++bouncePhase;
			nextStepTime = now + period;
			// Each glide is relative to the current Y, so offsets accumulate.
			int base = curY >> 8;
			if (bounceMode == 0) {
				glideTo(0, base + amplitude, period, now);
			} else if (bounceMode == 1) {
				glideTo(0, base - amplitude, period, now);
			}
		}

	}

	final void stepSpeed() {
		this.movingAtSpeed = false;
		if (curX != targetX || curY != targetY) {
			movingAtSpeed = true;
			int absX = Math.abs(targetX - curX);
			int absY = Math.abs(targetY - curY);
			// Splits speed by each axis's share of the Manhattan distance; for example, absX 300,
			// absY 100 and speed 512 give dx 384 and dy 128. The sum is nonzero because cur
			// differs from target.
			int dx = (absX << 8) / (absX + absY) * this.speed >> 8;
			int dy = (absY << 8) / (absX + absY) * this.speed >> 8;
			if (targetX - curX > 0) {
				// Clamps so the point never overshoots the target.
				curX = Math.min(curX + dx, targetX);
			} else {
				curX = Math.max(curX - dx, targetX);
			}

			if (targetY - curY > 0) {
				curY = Math.min(curY + dy, targetY);
			} else {
				curY = Math.max(curY - dy, targetY);
			}

			if (curX == targetX && curY == targetY) {
				movingAtSpeed = false;
			}
		}

	}
}
