package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Charging creature. Kind 14 is the boss: it aims at the player, winds up and charges; only
 * running into a pillar (hazard code 120) while charging hurts it (Creature.checkCollisions).
 * Kind 9 are the chargers a trap releases: they burst out, then run at the player until they hit
 * it, are dashed into, or giveUpTime passes.
 */
public final class Monster extends Creature implements KeyHandler {

    /** Kind 9: the time the charger gives up (moved on while the game is paused). */
    long giveUpTime;
    private Animation anim;

    Monster(GameScreen world, int x, int y, int kind, Animation anim, int kindGroup) {
        super(world, x, y, kind, kindGroup);
        // Kind 14 waits 1500 ms before its first wind-up; kind 9 bursts out at full speed for 600
        // ms and gives up after 10 s.
        this.anim = anim.shallowCopy();
        this.anim.delay = 140;
        if (kind == 14) {
            range = 30;
            // The first charge comes after a short look at the player.
            nextActionTime = world.gameTime + 1500L;
        } else {
            range = 12;
            speed = maxSpeed;
            nextActionTime = world.gameTime + 600L;
            giveUpTime = world.gameTime + 10000L;
        }
    }

    final void draw(Graphics g, Mover camera) {
        // The subtraction happens before the shift (- binds tighter than >>), so the 8 fractional
        // bits are dropped only from the difference.
        int dx = position.curX - camera.curX >> 8;
        int dy = position.curY - camera.curY >> 8;
        // Heading 0..255 to one of 8 directions, each centred on its slice.
        anim.draw(g, dx, dy, anim.frame, (0xFF & targetHeading + 16) >> 5, 3);
    }

    final void tick(int delta) {
        super.tick(delta);
        if (removed) {
            return;
        }
        think();
        move(delta);
        // Sequence 0 rest, 2 run, 4 wind-up (each with its diagonal at +1).
        int sequence = attackStep == 1 ? 4 : (speed > KeyHandler.minSpeed ? 2 : 0);
        // The sequence is set only when it changes, so it is not set again on every tick.
        if (anim.sequence != sequence) {
            anim.setSequenceModeDelay(sequence, 2, 140);
        }
        anim.update(world.gameTime, false);
    }

    final void think() {
        long now = world.gameTime;
        Creature player = world.player;
        if (kind == 9) {
            // This is checked first, so a charger never outlives giveUpTime, even while bursting
            // out.
            if (now > giveUpTime) {
                removed = true;
                return;
            }
            // Leaves the trap on its own heading without collisions, then chases the player.
            if (aggressive && now <= nextActionTime) {
                speed = maxSpeed;
                // A later blocked step goes back here, not into the trap.
                lastPosition.setPosition(position);
                return;
            }
            aggressive = false;
            // Wandering turns (Creature.update) are dropped so the charge stays on the player.
            turnMode = 0;
            if (player != null) {
                targetHeading = GameScreen.angleBetweenPoints(position, player.position);
            }
            speed = maxSpeed;
            checkCollisions(0);
            return;
        }
        // The boss freezes in its current step while there is no player or the world is busy.
        if (player == null || world.busy) {
            return;
        }
        // attackStep: 0 rest and aim, 1 wind-up, 2 charge.
        switch (attackStep) {
            case 0:
                speed = 0;
                targetHeading = GameScreen.angleBetweenPoints(position, player.position);
                turnTowardTarget();
                if (now > nextActionTime) {
                    attackStep = 1;
                    // The wind-up lasts 750 ms. A charge lasts at most 1500 ms and is followed by
                    // a 1500 ms rest.
                    nextActionTime = now + 750L;
                }
                break;
            case 1:
                speed = 0;
                if (now > nextActionTime) {
                    attackStep = 2;
                    rushing = true;
                    heading = targetHeading = GameScreen.angleBetweenPoints(position, player.position);
                    // The heading is fixed here, so the charge runs straight and does not track
                    // the player.
                    speed = maxSpeed << 1;
                    nextActionTime = now + 1500L;
                }
                break;
            default:
                speed = maxSpeed << 1;
                checkCollisions(0);
                // A pillar clears rushing; any other obstacle, or the time, ends the charge too.
                if (!rushing || blockedThisTick || now > nextActionTime) {
                    rushing = false;
                    attackStep = 0;
                    speed = 0;
                    nextActionTime = now + 1500L;
                }
                break;
        }
    }

    final void onHit(Creature other) {
        if (other.kind != 0 || removed) {
            return;
        }
        Player2 player = (Player2) other;
        // The check is inclusive: contact in the last millisecond of the dash still knocks the
        // charger out.
        if (kind == 9 && world.gameTime <= player.dashUntil) {
            // A dashing player knocks the charger out.
            removed = true;
            return;
        }
        if (kind == 14 && !rushing) {
            return;
        }
        // The player is hurt at most once per 1000 ms; a contact inside that window does no
        // damage.
        if (world.gameTime > player.timers[0]) {
            player.timers[0] = world.gameTime + 1000L;
            player.cooldowns[4] = world.gameTime + 400L;
            // Health is fixed point with 8 fractional bits, so attackPower 2 takes 512.
            player.health -= attackPower << 8;
            world.playSound(20, false);
            world.vibrate();
        }
        // A charger is used up by any contact with the player, even one inside the no-damage
        // window.
        if (kind == 9) {
            removed = true;
        }
    }
}
