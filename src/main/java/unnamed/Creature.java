/*
 * Models one game creature (the player when kind is 0, otherwise an enemy or other actor), with
 * stats read from the world's enemyStats row for its kind. Each frame, update sets turn goals
 * through a state machine, move turns and advances the creature, and checkCollisions tests hazards
 * from eventList. checkCollisions restores the last clear position when blocked. considerTarget
 * picks the nearest other kind in range, and takeHit applies damage, dodges, reflection and death
 * bookkeeping. Positions and health are 8.8 fixed point, and headings use 256 steps per full turn
 * with wraparound by masking with 0xff.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Creature implements KeyHandler {
    /**
     * Owning screen; stats, sounds, timers, the player and the level counters are all read and
     * written through it.
     */
    GameScreen world; 
    /**
     * Fixed-point world position: curX >> 8 gives pixels, as the drawing and screen-space checks
     * do.
     */
    Mover position;
    Mover velocity;
    /**
     * Scratch Mover returned by jitterPosition, so each call overwrites the previous result.
     */
    private Mover tmpPosition;
    /**
     * Last position with no hazard overlap, copied on clear ticks and restored on a blocked tick.
     */
    Mover lastPosition;
    int speed;
    int baseSpeed;
    int maxSpeed;
    /**
     * Current facing in 0..255, where 128 is a half turn; targetHeading and turnGoal use the same
     * scale.
     */
    int heading;
    int targetHeading;
    int turnGoal;
    int bodyHeight;
    int bodyWidth;
    boolean attacking;
    int range;
    int defense;
    int attackPower;
    int turnRate;
    private int aggroRange;
    int turnMode;
    int state;
    int kind;
    int partFlags;
    int resultIcon;
    int deathStage;
    int pathIndex;
    int engageRange;
    int lunging;
    int health;
    int maxHealth;
    boolean turnPending;
    boolean removed;
    boolean active;
    boolean ringShown;
    boolean invulnerable;
    boolean onFire;
    boolean enraged;
    Creature target;
    long nextIdleTime;
    long nextMoveTime;
    /**
     * Deadlines in game time: [0] is three seconds after the last hit, [1] ends resultIcon, [2]
     * ends poison and [3] is the next poison tick.
     */
    long[] timers;
    int targetDistance;
    int moveMode;
    int attackStep;
    long nextActionTime;
    boolean rushing;
    int phase;
    long lastEvent;
    boolean anchored;
    int formState;
    boolean recoiling;
    int recoilAngle;
    boolean blockedThisTick;
    int sequenceIndex;
    boolean canStrike;
    boolean aggressive;
    int kindGroup;
    Creature leader;
    boolean collided;
    boolean offscreen;
    boolean partFocus;
    long lungeUntil;
    int touchRadius;
    
    Creature(GameScreen world, int x, int y, int kind, int kindGroup) {
        this.world = world;
        this.kind = kind;
        position = new Mover(x, y);
        velocity = new Mover(0, 0);
        this.kindGroup = kindGroup;
        bodyHeight = world.enemyStats[kind][3] ;
        bodyWidth = world.enemyStats[kind][4];
        attackPower = world.enemyStats[kind][2];
        turnRate = world.enemyStats[kind][1];
        maxSpeed = world.enemyStats[kind][0] ;
        // Example: a 240x320 screen gives max(120, 160) = 160, so a stat of 50 makes aggroRange 80
        // pixels.
        aggroRange = Math.max(GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1) * world.enemyStats[kind][5] / 100;
        defense = 0;
        baseSpeed = maxSpeed;
        // health values are 8.8 fixed point
        health = maxHealth = world.enemyStats[kind][7] << 8;
        timers = new long[4];
        position.targetX = 0;
        position.targetY = 0;
        tmpPosition = new Mover(0, 0);
        lastPosition = new Mover(0, 0);
        
        if (kindGroup != 0) {
            // Only creatures with a non-zero kindGroup get an engageRange, which is 260 for kind 5
            // and 195 otherwise.
            engageRange = kind == 5 ? 260 : 195;
        }
        
        active = true;
        resultIcon = -1;
        canStrike = true;
    }
    
    /**
     * Eases speed toward baseSpeed by the speedDecay/256 factor when below it, then turns heading
     * by up to turnRate the short way round. Example: heading 10, target 250: diff is -240, -240 &
     * 0xff is 16, which is below 128, so heading drops and wraps toward 250 instead of climbing
     * 240 steps.
     */
    void turnTowardTarget() {
        if (speed < baseSpeed) {
            speed = (KeyHandler.speedDecay * speed) >> 8;
        }
        int diff;
        if (Math.abs(diff = (heading - targetHeading)) <= turnRate) {
            heading = targetHeading;
        }
        else if ((diff & 0xff) < 128) {
            heading -= turnRate;
        }
        else {
            heading += turnRate;
        }
        heading = (heading) & 0xff;
    }
    
    /**
     * Applies a hit from attacker to this creature and returns early when a dodge triggers. The
     * first branch covers creatures in sequence state 4 and non-player creatures in focus 3. The
     * second branch covers other hits while not dying. It always refreshes timers[0] except on a
     * dodge, then handles death and rewards for non-player creatures.
     */
    void takeHit(Creature attacker) {
        if (attacker.kind == 0 && world.currentFocus == 2) {
            world.playSound(8, false);
        }
        if (deathStage != 1 && state == 4 || world.currentFocus == 3 && kind != 0) {
            if (attacker.kind == 0 && moveMode != 2 && moveMode != 4 && kind != 14) {
                // Three quarters of attackPower in 8.8 form: attackPower 10 gives 2560 * 192 >> 8
                // = 1920, i.e. 7.5 points, shown as "-7".
                int dmg = ((attacker.attackPower << 8) * 192) >> 8;
                if (world.player.ability == 0 && world.randomBelow(100) < 30) {
                    // Poison lands on the attacker's target for three seconds; tick and drawBurn
                    // read timers[2] to drain and draw it.
                    attacker.target.timers[2] = world.gameTime + 3000L;
                    world.poisonEffect.currentTrack.play();
                }
                if (world.player.statLevels[0] == 6 && world.gameTime < world.player.cooldowns[7]) {
                    // Shifting left 9 then right 8 doubles the damage while cooldowns[7] is still
                    // ahead of game time.
                    dmg = dmg << 9 >> 8;
                }
                health -= dmg;
                Mover textPos;
                (textPos = new Mover(position.curX - world.camera.curX >> 8, position.curY - world.camera.curY >> 8)).setTarget(position.curX - world.camera.curX >> 8, 0);
                if (kind != 3 && kind != 2) {
                    world.queueMessage(1, new StringBuffer().append("-").append(Integer.toString(dmg >> 8)).toString(), textPos, world.damageFont, 1,
                            10);
                }
            }
            else if (kind == 5 || kind == 8 || kind == 11) {
                health -= attacker.attackPower << 8;
            }
            // In moveMode 2 the hit is passed back to the attacker unless message 148 is the
            // current messageId.
            if (moveMode == 2) {
                world.showTextAt(148, position.curX >> 8, position.curY >> 8, 0);
                if (world.messageId != 148) {
                    attacker.takeHit(this);
                }
                world.vibrate();
            }
        }
        else if (deathStage != 1) {
            // Ability 2 gives a dodge when randomBelow(100) is at most 30. The player then dashes
            // a quarter turn (+64) off targetHeading at double base speed for 500 ms, and the
            // method returns before any damage or timers[0] update.
            if (world.player.ability == 2) {
                if (world.randomBelow(100) <= 30) {
                    world.player.cooldowns[6] = world.gameTime + 1500L;
                    world.dodgeIcon.currentTrack.play();
                    timers[0] = world.gameTime + 3000L;
                    world.player.charging = true;
                    world.player.heading = (255 & world.player.targetHeading + 64);
                    world.player.speed = world.player.baseSpeed << 1;
                    world.player.dashUntil = world.gameTime + 500L;
                    world.player.fireReleased = false;
                    world.playSound(9, false);
                    return;
                }
                // Armour subtracts flatly and never heals: attackPower 12 with defense 4 takes 8
                // << 8 = 2048.
                health -= Math.max(attacker.attackPower - defense, 0) << 8;
            }
            else if (world.player.statLevels[1] == 6 && world.gameTime < world.player.cooldowns[7]) {
                // With statLevels[1] at level 6 during cooldowns[7], the hit is turned back as
                // three-quarter damage on the player's target, except in focus 3, and this
                // creature takes nothing.
                if (world.currentFocus != 3) {
                    int dmg = ((attacker.attackPower << 8) * 192) >> 8;
                    world.player.target.health -= dmg;
                    world.player.target.timers[0] = world.gameTime + 3000L;
                }
            }
            else {
                health -= Math.max(attacker.attackPower - defense, 0) << 8;
            }
        }
        timers[0] = world.gameTime + 3000L;
        if (kind != 0) {
            // Death is counted once, when deathStage is still 0. formState 2 keeps deathStage from
            // being set, but the level counter is still decremented.
            if (health <= 0 && deathStage == 0) {
                if (formState != 2) {
                    deathStage = 1;
                    if (attacker.kind == 0) {
                        world.player.nextHitTime = world.gameTime + 500L;
                    }
                }
                world.world.creaturesLeft[kind][world.currentLevel]--;
                return;
            }
            if (deathStage >= 1 && attacker.kind == 0) {
                // Hits on a dying creature heal the player by 5 points for kinds 2 and 3 and by 10
                // otherwise, twice for kindGroup 2, and never above maxHealth.
                int bonusHealth = (kind == 2 || kind == 3) ? 5 : 10;
                world.player.health = Math.min(world.player.health + (bonusHealth << 8), world.player.maxHealth);
                if (kindGroup == 2) {
                    world.player.health = Math.min(world.player.health + (bonusHealth << 8), world.player.maxHealth);
                }
                if (kind == 2 && !removed) {
                    world.countHit(2);
                    world.world.creaturesLeft[2][world.currentLevel]--;
                    // 1280 is 5 points in 8.8 form.
                    world.player.health = Math.min(world.player.health + 1280, world.player.maxHealth);
                    world.showResourceCount(2, 167, GameScreen.screenHeight * 3 / 4);
                }
                // removed makes the kind 2 bonus above a one-time reward.
                removed = true;
            }
        }
    }
    
    /**
     * Per-frame motion. Non-player creatures first sweep targetHeading toward turnGoal while
     * turnMode is set, or else turn heading toward targetHeading by turnRate. Every creature then
     * gets one more unit step toward targetHeading. Velocity is speed times scale along the
     * heading, and speed then decays toward the minSpeed floor.
     */
    final void move(int scale) {
        // World states 1 and 2 freeze all motion.
        if (world.state == 2 || world.state == 1) {
            return;
        }
        if (kind != 0) {
            int rate = turnRate;
            if (turnMode != 0) {
                int diff;
                if (Math.abs(diff = targetHeading - turnGoal) <= rate) {
                    targetHeading = turnGoal;
                    turnMode = 0;
                }
                else if ((diff & 0xff) < 128) {
                    targetHeading -= rate;
                }
                else {
                    targetHeading += rate;
                }
                targetHeading &= 0xff;
            }
            else if (targetHeading != heading) {
                int diff;
                if (Math.abs(diff = heading - targetHeading)<= rate) {
                    heading = targetHeading;
                }
                else if ((diff &0xff) < 128) {
                    heading -= rate;
                }
                else {
                    heading += rate;
                }
                heading &= 0xff;
            }
        }
        int diff;
        // Masking before comparing gives the wrapped difference, so values below 128 step heading
        // down and values above it step up.
        if ((diff = heading - targetHeading & 0xff) != 0) {
            if (diff < 128) {
                --heading;
            }
            else {
                ++heading;
            }
        }
        heading &= 0xff;
        
        // While recoiling, movement runs opposite recoilAngle: adding 128 reverses a
        // 0..255 heading, so the creature backs away from it.
        final int angle = 0xFF & (recoiling ? recoilAngle + 128 : heading);
        if (speed > KeyHandler.minSpeed) {
            // cosFromTable and sinFromTable take the 0..255 angle, and the product is shifted by 8
            // so the result adds straight onto the fixed-point position.
            velocity.curX = (speed * scale * GameScreen.cosFromTable(angle)) >> 8;
            velocity.curY = (speed * scale * GameScreen.sinFromTable(angle)) >> 8;
        }
        else {
            velocity.curX = 0;
            velocity.curY = 0;
        }
        // Recoil stops once speed falls below 400 when enraged, or below 100 otherwise.
        int limit = (enraged ? 400 : 100);
        if (recoiling && (speed < limit)) {
            recoiling = false;
        }
        position.curX += velocity.curX;
        position.curY += velocity.curY;
        // Only an enraged player uses enragedDecay; every other case decays by normalDecay/256 per
        // frame.
        speed = (((enraged && kind == 0) ? KeyHandler.enragedDecay : KeyHandler.normalDecay) * speed) >> 8;
        if (speed < KeyHandler.minSpeed) {
            speed = KeyHandler.minSpeed;
        }
    }
    
    /**
     * With predict 1 it probes a point lookAhead ahead along targetHeading and, on a hazard,
     * starts a random detour turn; this probe runs at most once per second after a detour. With
     * predict 0 it tests the current pixel position, applies kind-specific hazard effects, and
     * snaps back to lastPosition when blocked.
     */
    void checkCollisions(int predict) {
        if (kind == 21) {
            return;
        }
        int probeX, probeY;
        if (predict == 1) {
            // probe a point ahead along the desired heading
            if (world.gameTime <= nextMoveTime) {
                return;
            }
            // Addition binds before the shift, so the fixed-point sum is converted to pixels as a
            // whole.
            probeX = position.curX + GameScreen.lookAhead * GameScreen.cosFromTable(targetHeading) >> 8;
            probeY = position.curY + GameScreen.lookAhead * GameScreen.sinFromTable(targetHeading) >> 8;
        }
        else {
            probeX = position.curX >> 8;
            probeY = position.curY >> 8;
            blockedThisTick = false;
        }
        // The loop skips hazards whose flags[4] is set and reads shape, x, y, width and height
        // from data[0..4].
        for (int hazardIndex = 0; hazardIndex < world.eventList.size(); hazardIndex++) {
            final Sprite hazard;
            if (!(hazard = (Sprite)world.eventList.elementAt(hazardIndex)).flags[4]) {
                final short hazardX = hazard.data[1];
                final short hazardY = hazard.data[2];
                final short hazardW = hazard.data[3];
                final short hazardH = hazard.data[4];
                boolean hit = false;
                switch (hazard.data[0]) {
                    case 0:
                        // Shape 0 is a rectangle grown by range on every side.
                        hit = (probeX + range > hazardX && probeX - range < hazardX + hazardW && probeY + range > hazardY && probeY - range < hazardY + hazardH);
                        break;
                    case 1:
                        {
                            // Shape 1 is a circle whose radius is hazardW; it counts as a hit
                            // within range plus that radius.
                            int reach = range + hazardW;
                            hit = (GameScreen.approxDistance(probeX, probeY, hazardX, hazardY) < reach);
                            break;
                        }
                }
                if (hit) {
                    if (predict == 1) {
                        // Hazard 52 is ignored for prediction unless the player's targetHeading is
                        // in 32..96.
                        if (hazard.data[10] == 52 && (world.player.targetHeading < 32 || world.player.targetHeading > 96)) {
                            break;
                        }
                        int sign = (world.random.nextInt() >= 0) ? 1 : -1;
                        turnMode = 2;
                        int spread = (state == 1) ? world.randomBelow(128) : world.randomBelow(32);
                        // Detour away from the hazard: targetHeading 200, sign -1 and spread 20
                        // gives 200 - 84 = 116. Spread goes up to 127 while wandering (state 1)
                        // and up to 31 otherwise.
                        turnGoal = 255 & targetHeading + sign * (spread + 64);
                        turnPending = true;
                        nextMoveTime = world.gameTime + 1000L;
                        break;
                    }
                    if (kind == 22) {
                        if (hazard.data[10] != 38) {
                            takeHit(world.player);
                        }
                        return;
                    }
                    if (kind == 20 && hazard.data[10] == 52) {
                        takeHit(this.leader);
                    }
                    blockedThisTick = true;
                    hazard.flags[2] = true;
                    if (hazard.data[10] == 39) {
                        hazard.flags[2] = true;
                        if (hazard.mode == 0) {
                            // A hazard of type 39 in mode 0 is only flagged and does not push the
                            // creature back.
                            continue;
                        }
                    }
                    Sprite pathHazard;
                    if (kind == 4 && ((pathHazard = (Sprite)world.pathLists[4].elementAt(pathIndex)).data[10] == 40 || pathHazard.data[10] == 43)) {
                        // Kind 4 reverses when its current path node in pathLists[4] is type 40 or
                        // 43, so pathIndex must stay within that list.
                        targetHeading = (heading = (255 & targetHeading + 128));
                    }
                    if (hazard.data[10] == 120 && kind == 14 && rushing) {
                        world.playSound(5, false);
                        // 3072 is 12 health points lost by a rushing kind 14 hitting hazard 120,
                        // before takeHit adds the player's hit.
                        health -= 3072;
                        world.poofedSprite = hazard;
                        world.poofEffect.currentTrack.play();
                        rushing = false;
                        attackStep = 0;
                        takeHit(world.player);
                        if (health <= 0) {
                            if (kind == 14) {
                                world.addBonus(300);
                                world.countHit(4);
                                if (world.world.creaturesLeft[kind][world.currentLevel] > 0) {
                                    world.world.creaturesLeft[kind][world.currentLevel]--;
                                }
                                removed = true;
                                world.countHit(3);
                                world.showResourceCount(3, 168, GameScreen.screenHeight * 3 / 4);
                                world.unlockLevel(3);
                            }
                            world.handleAction(world.currentFocus);
                            world.currentFocus = 0;
                        }
                    }
                    // Restoring lastPosition undoes this tick's move; lastPosition is only
                    // refreshed on unblocked ticks.
                    position.setPosition(lastPosition);
                }
            }
        }
        if (predict == 0 && !blockedThisTick) {
            if (kind == 9) {
                aggressive = false;
            }
            lastPosition.setPosition(position);
        }
    }
    
    /**
     * State machine run each frame. Near the visible area in focus 1 or 2, turning is enabled and
     * the creature sometimes aims away from the player's target. State 0 waits, state 1 wanders,
     * state 2 turns toward the target and state 3 turns away from it. State 4 follows the action
     * sequence, state 5 drives the combo steps, and states 7 and 8 do nothing.
     */
    final void update(long now) {
        if (state == 8) {
            return;
        }
        if (world.currentFocus == 1 && state != 5 || world.currentFocus == 2 && state != 4) {
            int screenX = position.curX - world.camera.curX >> 8;
            int screenY = position.curY - world.camera.curY >> 8;
            // The on-screen test uses three quarters of the screen size, widened by range on each
            // side.
            if (screenX > -range && screenX < (3 * GameScreen.screenWidth >> 2) + range && screenY > -range && screenY < (3 * GameScreen.screenHeight >> 2) + range) {
                turnPending = true;
                if (world.player.target != null && world.randomBelow(5) == 0) {
                    turnMode = 1;
                    turnGoal = 0xFF & GameScreen.angleBetweenPoints(position, world.player.target.position) + 128 - world.randomBelow(32);
                }
            }
            else {
                baseSpeed = maxSpeed;
            }
        }
        switch (state) {
            case 2: {
                if (target == null) {
                    startWandering();
                    return;
                }
                turnPending = true;
                // A one-in-five chance per frame spreads retargeting out, so the turn goal is
                // refreshed only now and then.
                if (turnMode == 0 && world.randomBelow(5) == 0) {
                    turnMode = 1;
                    turnGoal = (0xFF & GameScreen.angleBetweenPoints(position, target.position));
                    return ;
                }
                break;
            }
            case 3: {
                if (target == null) {
                    startWandering();
                    return;
                }
                turnPending = true;
                if (turnMode == 0 && world.randomBelow(5) == 0) {
                    turnMode = 1;
                    turnGoal = (0xFF & GameScreen.angleBetweenPoints(position, target.position) + 128);
                    
                    return;
                }
                break;
            }
            case 1: {
                if (baseSpeed >= maxSpeed) {
                    baseSpeed = 50 * maxSpeed / 100;
                }
                // Wandering (state 1) ends after nextIdleTime and drops to state 0 for 3 to 5 more
                // seconds, then startWandering starts wandering again.
                if (now > nextIdleTime) {
                    state = 0;
                    nextIdleTime = now + 3000L + world.randomBelow(2000);
                    turnPending = false;
                    return;
                }
                if (turnMode == 0 && world.randomBelow(100) == 0) {
                    turnMode = 1;
                    turnGoal = world.randomBelow(256);
                }
                turnPending = true;
                return;
            }
            case 0: {
                if (now > nextIdleTime) {
                    startWandering();
                    return;
                }
                break;
            }
            case 4: { // follows the level's action sequence
                if (!world.camera.moving) {
                    switch (moveMode) {
                        case 1: {
                            if (target != null) {
                                performAttack();
                                return;
                            }
                            break;
                        }
                        default: {
                            // While moveMode is 2, a new move is picked only once canStrike is
                            // true and nextActionTime has passed.
                            if (target != null && now > nextActionTime && (moveMode != 2 || canStrike)) {
                                targetHeading = (heading = GameScreen.angleBetweenPoints(position, target.position));
                                moveMode = chooseNextMove();
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case 5: {
                if (now > world.comboStepEnd) {
                    if (world.danceResult == 0 && phase != 6) {
                        // Letting a step expire with no dance result costs 15 energy, except after
                        // phase 6.
                        world.energy -= 15;
                    }
                    world.player.answered = false;
                    int[] entry = (int[])world.comboSteps.elementAt(world.comboStepIndex);
                    phase = entry[0];
                    world.comboStepEnd = now + entry[1];
                    // comboSteps entries are {phase, duration in ms}. The index wraps with
                    // modulo, so the list must not be empty.
                    world.comboStepIndex = (world.comboStepIndex + 1) % world.comboSteps.size();
                    // Phase 5 plays the first ring track and every other phase plays the second.
                    world.sonicRings.currentTrack = (phase == 5) ? world.sonicRings.tracks[0] : world.sonicRings.tracks[1];
                    world.sonicRings.currentTrack.play();
                    world.danceResult = 0;
                    return;
                }
                break;
            }
            case 7: {
                return;
            }
        }
    }
    
    /**
     * Called with another creature and its distance. It picks or keeps a target according to
     * focus, kindGroup and aggroRange, and drops the current one when it leaves range in focus 0
     * or 1. It returns early for invulnerable creatures, kindGroups 1 and 3, and world state 5.
     */
    void considerTarget(Creature other, int dist) {
        if ((world.currentFocus == 2 && (kind == 0 || state == 4)) || other.kindGroup == 1 || other.kindGroup == 3 || other.invulnerable) {
            return;
        }
        if (world.state == 5 || (world.currentFocus == 1 && (kind == 0 || state == 5))) {
            return;
        }
        if (target == null) {
            // Only creatures of another kind within aggroRange are picked. A newly seen creature
            // replaces the current target only when it is closer than targetDistance, so the nearest
            // candidate is kept.
            if (dist < aggroRange && other.kind != kind) {
                if (kind == 0) {
                    if (other.kindGroup == 2) {
                        // While the player dashes, kindGroup 2 creatures are not taken as targets.
                        if (world.player.dashUntil > world.gameTime) {
                            return;
                        }
                        world.showTextAt(136, other.position.curX >> 8, other.position.curY >> 8, 0);
                    }
                    else if (other.kind == 19) {
                        world.showTextAt(149, other.position.curX >> 8, other.position.curY >> 8, 0);
                    }
                    else if (other.kind == 2 || other.kind == 3) {
                        world.showTextAt(135, other.position.curX >> 8, other.position.curY >> 8, 0);
                    }
                }
                target = other;
                targetDistance = dist;
            }
        }
        else if (target != other) {
            if (other.kind != kind && dist < aggroRange && dist < targetDistance) {
                if (kind == 0) {
                    if (other.kind == 2 || other.kind == 3) {
                        if (!world.world.messageSeen[10]) {
                            world.showTextAt(135, other.position.curX >> 8, other.position.curY >> 8, 0);
                        }
                    }
                    else if (other.kind == 19) {
                        world.showTextAt(149, other.position.curX >> 8, other.position.curY >> 8, 0);
                    }
                    else if (!world.world.messageSeen[11] && other.kindGroup == 2) {
                        if (world.player.dashUntil > world.gameTime) {
                            return;
                        }
                        world.showTextAt(136, other.position.curX >> 8, other.position.curY >> 8, 0);
                    }
                    if (other.kindGroup == 2 && world.player.dashUntil > world.gameTime) {
                        return;
                    }
                    world.pendingAction = 0;
                }
                target = other;
                targetDistance = dist;
            }
        }
        else if (world.currentFocus < 2 && dist > aggroRange) {
            target = null;
        }
        // When the player has a target in focus 2 or above, that target is forced into sequence
        // state 4 at moveMode 0.
        if (kind == 0 && target != null && world.currentFocus >= 2 && target.state != 4) {
            target.state = 4;
            target.moveMode = 0;
        }
    }
    
    /**
     * In focus 2, poison drains 256 (one point) every 500 ms until timers[2] and shows "-1" each
     * time.
     */
    void tick(int scale) {
        // resultIcon is reset to -1 once timers[1] has passed.
        if (resultIcon > 0 && world.gameTime > timers[1]) {
            resultIcon = -1;
        }
        if (world.currentFocus == 2) {
            if (timers[2] > world.gameTime && world.gameTime > timers[3]) {
                world.poisonEffect.update(world.frameDelta);
                timers[3] = world.gameTime + 500L;
                health -= 256;
                Mover textPos;
                (textPos = new Mover(this.position.curX - world.camera.curX >> 8, this.position.curY - world.camera.curY >> 8)).setTarget(this.position.curX - world.camera.curX >> 8, 0);
                world.queueMessage(1, new StringBuffer().append("-").append(Integer.toString(1)).toString(), textPos, world.damageFont, 1, 10);
            }
        }
    }
    
    void performAttack() {
    }
    
    /**
     * Advances sequenceIndex through this level's action sequence, skipping any 3, and sets the
     * delay for the chosen move. Levels are indexed from 2, and a sequence made only of 3s would
     * loop forever. moveMode 0 waits 750 ms, moveMode 2 waits 3000 ms for kind 18 and 1000 ms
     * otherwise and clears canStrike, and moveMode 1 attacks at once.
     */
    final int chooseNextMove() {
        // skip entries of value 3 in the level's action sequence
        do {
            sequenceIndex = (sequenceIndex + 1) % GameData.actionSequences[world.currentLevel - 2].length;
            this.moveMode = GameData.actionSequences[world.currentLevel - 2][sequenceIndex];
        }
        while (moveMode == 3);
        switch (moveMode) {
            case 0: {
                nextActionTime = world.gameTime + 750L;
                break;
            }
            case 2: {
                final int delay = (kind == 18) ? 3000 : 1000;
                nextActionTime = world.gameTime + delay;
                this.canStrike = false;
                break;
            }
            case 1: {
                performAttack();
                break;
            }
        }
        return moveMode;
    }
    
    /**
     * Random offsets from nextInt() % 5 lie in -4..4 pixels and are shifted into fixed point.
     */
    final Mover jitterPosition() {
        tmpPosition.curX = position.curX + ((world.random.nextInt() % 5) << 8);
        tmpPosition.curY = position.curY + ((world.random.nextInt() % 5) << 8);
        return tmpPosition;
    }
    
    /**
     * While poison lasts, the effect is drawn at the fixed-point camera offset, and the label at
     * the same spot in pixels.
     */
    final void drawBurn(Graphics g, Mover camera) {
        if (world.gameTime < timers[2]) {
            world.poisonEffect.position.curX = position.curX - camera.curX;
            world.poisonEffect.position.curY = position.curY - camera.curY;
            world.poisonEffect.draw(g, 3, -1);
            world.poisonFont.drawText(g, world.strings[273], position.curX - camera.curX >> 8, position.curY - camera.curY >> 8, 3);
        }
    }
    
    /**
     * Wandering lasts 10 to 15 seconds at half maxSpeed, for example 3 when maxSpeed is 6.
     */
    final void startWandering() {
        state = 1;
        nextIdleTime = world.gameTime + 10000L + world.randomBelow(5000);
        baseSpeed = 50 * maxSpeed / 100;
    }
    
    final void playAlert() {
        world.boneShield.currentTrack.play();
        world.rewardEnd = world.gameTime + 2000L;
    }
    
    void onHit(Creature other) {}
    
    void think() {}
    
    void draw(Graphics g, Mover cameraOffset) {
    }
    
    /**
     * Draws the frame image, then only the clipped left part of the fill image, and finally resets
     * the clip to the whole screen. Percent uses whole points: health 2560 out of 5120 is 50%, so
     * a 40-pixel bar fills 20. maxHealth must be at least 256 to avoid dividing by zero.
     */
    final void drawHealthBar(Graphics g, Mover camera) {
        Image healthAtlas = world.enemyLifeBar1;
        Image healthFill = world.enemyLifeBar2;
        if (kindGroup == 3) {
            healthAtlas = world.epicLifeBar1;
            healthFill = world.epicLifeBar2;
        }

        final int healthPercent = (health >> 8) * 100 / (maxHealth >> 8);
        final int fillWidth = healthAtlas.getWidth() * healthPercent / 100;
        int barX = (position.curX >> 8) - (camera.curX >> 8) - healthAtlas.getWidth() / 2;
        // Ordinary bars float 20 pixels plus a quarter of bodyHeight above the creature, centred
        // on it.
        int barY = (position.curY >> 8) - (camera.curY >> 8) - (bodyHeight >> 2) - 20;

        // boss bars are drawn centred near the bottom of the screen with an icon
        if (kindGroup == 3) {
            // Centres the icon, a 2-pixel gap and the bar together, four bar heights above the
            // bottom edge.
            int x = (GameScreen.screenWidth >> 1) - (healthAtlas.getWidth() + world.epicLifeBarIcon.getWidth() + 2 >> 1);
            barY = GameScreen.screenHeight - (healthAtlas.getHeight() << 2);
            g.drawImage(world.epicLifeBarIcon, x, barY, 6);
            barX = x + (world.epicLifeBarIcon.getWidth() + 2);
        }
        g.drawImage(healthAtlas, barX, barY, 6);
        // Anchor 6 is VCENTER | LEFT, so the clip starts half the image height above barY. Only
        // fillWidth pixels of the fill image show.
        g.setClip(barX, barY - (healthAtlas.getHeight() >> 1), fillWidth, healthAtlas.getHeight());
        g.drawImage(healthFill, barX, barY, 6);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }
}
