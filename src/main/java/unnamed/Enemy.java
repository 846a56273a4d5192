/*
 * Drives one enemy creature. tick moves it, runs think, then picks an animation sequence from
 * state, moveMode and speed and advances it on world game time. think ends the hit stagger, checks
 * collisions and applies a pending turn. onHit decides when a player's contact counts as a hit,
 * and takeHit adds the stagger and a one-time kill reward. performAttack advances one step per
 * call: it aims, winds up, then fires one or two of the world's shared spikeAttacks before
 * choosing the next move. Timing and mode fields such as moveMode, nextActionTime, canStrike and
 * attackStep are inherited and shared by these methods.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy actor: picks an animation sequence from its state each update and fires projectile effects
 * in a three-step combo driven by attackStep.
 */
public final class Enemy extends Creature implements KeyHandler {

    private Animation anim;
    private int variant;


    Enemy(GameScreen world, int index, int variant) {
        super(world, 0, 0, 1, 2);
        this.range = 4 + 20 * this.bodyHeight / 65;
        // Headings use 256 steps per full turn, so every angle here is masked with & 255.
        this.targetHeading = world.randomBelow(256);
        anim = world.enemySpike.shallowCopy();

        for(int i = 0; i < anim.durations.length; i++) {
            for(int j = 0; j < anim.durations[i].length; j++) {
                // Two duration rows share one palette row: rows 0 and 1 both read spikeFrameTimes[0],
                // rows 2 and 3 read spikeFrameTimes[1].
                anim.durations[i][j] = GameData.spikeFrameTimes[i >> 1][j];
            }
        }

        this.range = 23;
        this.variant = variant;
    }

    final void draw(Graphics g, Mover camera) {
        int dx = 0, dy = 0;
        // The shaken position is used only while alive and in sequence 0, which is the stagger
        // sequence that takeHit sets.
        if(anim.sequence == 0 && deathStage == 0) {
            Mover shaken = jitterPosition();
            dx   = shaken.curX - camera.curX;
            dy   = shaken.curY - camera.curY;
        }
        else {
            dx = position.curX - camera.curX;
            dy = position.curY - camera.curY;
        }
        if(deathStage == 0) {
            // Adding 16, half of a 32-step sector, rounds to the nearest of eight directions:
            // heading 250 gives 266 & 255 = 10, then 10 >> 5 = 0; heading 40 gives 56 >> 5 = 1.
            int direction = (targetHeading + 16) & 255;
            direction = direction >> 5;
            this.anim.draw(g, dx >> 8, dy >> 8, this.anim.frame, direction, 3);
            // The icon sits above the sprite, lifted by range plus the icon's frame height plus a
            // 2 pixel gap.
            if(resultIcon > -1)
                super.world.winLoseIcons.draw(g, dx >> 8, (dy >> 8) - this.range - super.world.winLoseIcons.frameHeights[0] - 2, resultIcon, 20);
        }
        else {
            super.world.carcassSheet.draw(g, dx >> 8, dy >> 8, 0, 3);
        }
        if(super.world.currentFocus == 2)
            drawBurn(g, camera);
    }

    final void tick(int delta) {
        super.tick(delta);
        // Once deathStage reaches 1 or more, the enemy no longer moves, thinks or animates here.
        if(deathStage < 1) {
            move(delta);
            think();
            if(state == 4) {
                if(moveMode == 0 && anim.sequence != 12) anim.setSequenceMode(12, 2);
                if(moveMode == 2) {
                    if(anim.sequence != 8) anim.setSequenceMode(8, 1);
                    else {
                        // After nextActionTime, while the strike is not armed, sequence 8 is
                        // reversed from step 1 toward frame 0; reaching frame 0 while stepping
                        // backwards sets canStrike.
                        if(super.world.gameTime > nextActionTime && !canStrike && anim.step == 1) {
                            anim.mode = 1;
                            anim.step = -1;
                            anim.lastFrame = 0;
                        }
                        else if(anim.step == -1 && anim.frame == 0) {
                            canStrike = true;
                        }
                    }
                }
            }
            else if(state == 5) {
                if(anim.sequence != 2) anim.setSequenceMode(2, 2);
            }
            else if(speed > minSpeed) {
                if(anim.sequence != 10) anim.setSequenceMode(10, 2);
            }
            else if(anim.sequence != 12) anim.setSequenceMode(12, 2);
            anim.update(super.world.gameTime, true);
        }
    }

    final void think() {
        update(super.world.gameTime);
        // Mode 4 is the hit-stagger pause that takeHit() sets for 1000 ms; when it runs out the
        // enemy goes back to idle and chooses a new move.
        if(moveMode == 4 && super.world.gameTime > nextActionTime) {
            anim.setSequence(12);
            chooseNextMove();
        }
        if(state != 4) checkCollisions(1);
        if(turnPending) {
            turnTowardTarget();
            turnPending = false;
        }
    }

    final void onHit(Creature other)
    {
        if(other.kind == 0) {
            Player2 player = (Player2)other;
            // In death stage 1, only a dashing player can hit, and the player's nextHitTime limits
            // this to once per 500 ms.
            if(deathStage == 1 && player.dashUntil > super.world.gameTime && super.world.gameTime > player.nextHitTime) {
                player.nextHitTime = super.world.gameTime + 500;
                takeHit(other);
            }
            else if(state == 4 && player.lunging == 1) {
                player.nextHitTime = super.world.gameTime + 500;
                takeHit(other);
                player.lunging = 0;
                player.recoiling = true;
                player.recoilAngle = player.targetHeading;
                player.speed = player.maxSpeed >> 1;
            }
        }
    }

    final void takeHit(Creature other) {
        // Recorded before super.takeHit, which can change deathStage, so the kill bonus is granted
        // only once.
        int previousStage = deathStage;
        super.takeHit(other);
        // The stagger is not restarted while attacking (mode 2) or already staggered (mode 4).
        if(moveMode != 2 && moveMode != 4) {
            moveMode = 4;
            anim.setSequenceMode(0, 1);
            nextActionTime = super.world.gameTime + 1000L;
        }
        if(health <= 0 && previousStage != 1) {
            super.world.countHit(0);
            super.world.addBonus(70);
            if(super.world.world.levelCounts[super.world.currentLevel][0] == 3) {
                playAlert();
                super.world.showLevelIntro();
                super.world.showResourceCount(3, 168, GameScreen.screenHeight * 3 / 4);
            }
            // The counter is placed at three quarters of the screen height, for example 240 on a
            // 320-pixel screen.
            super.world.showResourceCount(0, 165, GameScreen.screenHeight * 3 / 4);
            super.world.pendingFocus = 0;
            state = 7;
        }
    }

    final void performAttack() {
        long now = super.world.gameTime;
        // attackStep 0 aims and starts a 1000 ms wind-up, step 1 waits for it to end, and step 2
        // fires on the last frame of sequence 4 and resets to 0.
        switch(attackStep) {
        case 0:
            nextActionTime = now + 1000L;
            targetHeading = heading = GameScreen.angleBetweenPoints(position, target.position);
            attackStep = 1;
            anim.setSequenceMode(6, 2);
            break;

        case 1:
            // Once the wind-up reaches frame 4, that frame becomes the sequence's firstFrame for
            // the rest of the wait.
            if(anim.frame == 4) anim.firstFrame = 4;
            if(now > nextActionTime) {
                attackStep = 2;
                anim.setSequenceMode(4, 1);
            }
            break;

        case 2:
            if(anim.frame == anim.lastFrame) {
                // Variant 2 fires effect 5, and every other variant fires effect 4.
                int effectType = variant == 2 ? 5 : 4;
                super.world.spikeAttacks[0].launch(position.curX >> 8, position.curY >> 8, effectType, targetHeading);
                super.world.actors.insertElementAt(super.world.spikeAttacks[0], 0);
                // Variant 1 splits the shot 16 steps each side of the aim: at heading 0, spike 1
                // flies at 240 and spike 0 is turned to 16.
                if(variant == 1) {
                    super.world.spikeAttacks[1].launch(position.curX >> 8, position.curY >> 8, effectType, (targetHeading - 16) & 255);
                    super.world.actors.insertElementAt(super.world.spikeAttacks[1], 0);
                    super.world.spikeAttacks[0].heading = super.world.spikeAttacks[0].targetHeading = (targetHeading + 16) & 255;
                }
                attackStep = 0;
                velocity.curX = velocity.curY = speed = 0;
                targetHeading = heading = GameScreen.angleBetweenPoints(position, target.position);
                moveMode = chooseNextMove();
                // The next action waits 750 ms when the chosen move mode is 1, and 1500 ms
                // otherwise.
                nextActionTime = moveMode != 1 ? now + 1500L : now + 750L;
            }
            break;
        }
    }
}
