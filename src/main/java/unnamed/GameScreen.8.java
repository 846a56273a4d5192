package unnamed;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends RegionScreen implements GameConstants, Runnable
{
    MIDlet midlet;
    private Graphics screenGraphics;
    private boolean initialized;
    World world;
    Settings settings;
    Sprite sprite;
    boolean busy;
    boolean showHelp;
    boolean soft;
    private boolean levelDone;
    int state;
    int previousState;
    int bannerFrame;
    private int actionCount;
    int pressedKey;
    private int lastKey;
    int currentFocus;
    int promptIndex;
    private int textHeight;
    private int textWidth;
    private int messageY;
    int stage;
    int frame;
    long startTime;
    long lastTickTime;
    private boolean pointerDown;
    private boolean holdingKey;
    int cursorX;
    int cursorY;
    private String footerText;
    private String headerText;
    private boolean messageVisible;
    boolean debugMode;
    long gameTime;
    private long pauseTime;
    private long lastFrameTime;
    private long endTime;
    private long lastHitTime;
    private long messageEndTime;
    private long cooldownEnd;
    int frameDelta;
    int nextBonusThreshold;
    String[] strings;
    byte[][] unlockedFlags;
    TextRenderer font;
    private TextRenderer bannerFont;
    TextRenderer bigFont;
    Random random;
    Spritesheet statLabels;
    Spritesheet hudBar;
    Animation2 effectAnim;
    private int animFrame;
    private Image attributeBar;
    Mover camera;
    Player player;
    private Creature followTarget;
    Vector actors;
    Mover bannerPos;
    Animation2 levelIntroAnim;
    private Animation2 closeRangeAnim;
    private Animation2 midRangeAnim;
    int pendingAction;
    long introEnd;
    int currentLevel;
    int countdown;
    private int extraTime;
    int selectedItem;
    Sprite overlaySprite;
    String caption;
    Animation animation;
    int difficulty;
    int regionIndex;
    private BannerBox messageBox;
    private String statusText;
    private int messageStyle;
    int hitCount;
    int kills;
    Vector comboSteps;
    short[][] limits;
    static int screenWidth;
    static int screenHeight;
    static int lookAhead;
    int energy;
    boolean recentering;

    private void updateActors ()
    {
        for (int i = 0; i < actors.size (); i++)
        {
            Creature actor = (Creature)actors.elementAt (i);
            // Positions are stored with 8 fractional bits, and the shift turns them into screen
            // pixels relative to the camera.
            int dx = actor.position.curX - camera.curX >> 8;
            int dy = actor.position.curY - camera.curY >> 8;

            // A creature counts as offscreen once it is more than half a screen past any edge.
            // Offscreen creatures, except kind 0, are neither updated nor collided this tick.
            actor.offscreen = dx < -(screenWidth >> 1) || dx > screenWidth + (screenWidth >> 1) || dy < -(screenHeight >> 1) || dy > screenHeight + (screenHeight >> 1);

            // A target that has been removed is dropped before the removal pass below, so no
            // creature keeps a reference to an entry that is about to leave the list.
            if ((!actor.offscreen || actor.kind == 0) && actor.target != null && actor.target.removed)
            {
                actor.target = null;
            }
        }

        // The list is walked backwards so removing an entry does not shift the ones still to be
        // visited. The extra i-- skips the entry just below each removal.
        for (int i = actors.size () - 1; i >= 0; i--)
        {
            if (((Creature)actors.elementAt (i)).removed)
            {
                actors.removeElementAt (i--);
            }
        }

        for (int i = 0; i < actors.size (); i++)
        {
            Creature actor = (Creature)actors.elementAt (i);

            if (!actor.offscreen || actor.kind == 0)
            {
                // Kind 21 is only updated. It never moves, collides, or takes part in targeting.
                if (actor.kind == 21)
                {
                    actor.update (1);
                }
                else
                {
                    boolean blocked = false;

                    for (int j = 0; j < actors.size (); j++)
                    {
                        Creature other = (Creature)actors.elementAt (j);

                        if (j != i)
                        {
                            int reach = other.range + actor.range;
                            int dx = actor.position.curX - other.position.curX >> 8;
                            int dy = actor.position.curY - other.position.curY >> 8;
                            // This is a point lookAhead units along the heading. If that point
                            // falls inside another creature's reach, the actor is flagged as
                            // blocked and steers away after moving.
                            int aheadX = actor.position.curX + lookAhead * cos (actor.heading) >> 8;
                            int aheadY = actor.position.curY + lookAhead * sin (actor.heading) >> 8;
                            int centerDistance = pointDistance (actor.position, other.position);
                            int aheadDistance = distance (aheadX, aheadY, other.position.curX >> 8, other.position.curY >> 8);
                            int gap = centerDistance - reach;

                            // Kind 0 never counts as blocked and never counts as a blocker.
                            if (actor.kind != 0 && other.kind != 0 && aheadDistance < reach)
                            {
                                blocked = true;
                            }

                            // Every pair is offered to considerTarget in both directions. The
                            // value passed is the edge-to-edge gap, which is negative when the two
                            // overlap.
                            actor.considerTarget (other, gap);
                            other.considerTarget (actor, gap);

                            if (centerDistance < reach)
                            {
                                // Kinds 21 and up, or intangible creatures, never bounce. They
                                // only get a single onHit per pair per tick.
                                if (actor.kind < 21 && other.kind < 21 && !actor.intangible && !other.intangible)
                                {
                                    // A creature that already collided this tick is handled only
                                    // if its partner has not. Kind 8 takes part in contacts only
                                    // after its phase2 passes 1.
                                    if ((!actor.collided || !other.collided) && (actor.kind != 8 || ((Spawner)actor).phase2 > 1) && (other.kind != 8 || ((Spawner)other).phase2 > 1))
                                    {
                                        // Two near-still bodies would exchange almost nothing, so
                                        // each free one gets a small diagonal kick first to make
                                        // sure the exchange below moves them apart.
                                        if (actor.speed <= GameConstants.minSpeed && other.speed <= GameConstants.minSpeed)
                                        {
                                            if (!actor.anchored)
                                            {
                                                actor.velocity.curX = GameConstants.minSpeed >> 1;
                                                actor.velocity.curY = GameConstants.minSpeed >> 1;
                                            }
                                            if (!other.anchored)
                                            {
                                                other.velocity.curX = GameConstants.minSpeed >> 1;
                                                other.velocity.curY = GameConstants.minSpeed >> 1;
                                            }
                                        }

                                        actor.collided = true;
                                        other.collided = true;

                                        int u1x = actor.velocity.curX;
                                        int u1y = actor.velocity.curY;
                                        int u2x = other.velocity.curX;
                                        int u2y = other.velocity.curY;

                                        // elastic collision: split velocities along the contact normal and tangent
                                        int scaledDistance = pointDistance (actor.position, other.position) << 8;
                                        // Fixed point with 8 fractional bits: dx is whole pixels,
                                        // so (dx << 16) / (distance << 8) gives the unit normal
                                        // scaled by 256. With dx = 3 and distance 5 that is 196608
                                        // / 1280 = 153, about 0.6. Two creatures on the same spot
                                        // give a zero normal instead of a division by zero.
                                        int normalX = scaledDistance != 0 ? (dx << 8 << 8) / scaledDistance : 0;
                                        int normalY = scaledDistance != 0 ? (dy << 8 << 8) / scaledDistance : 0;
                                        int tangentX = -normalY;
                                        int tangentY = normalX;

                                        // Each velocity is projected onto the normal (dpa) and the
                                        // tangent (dpb), and each product is shifted back down by
                                        // 8 so the result stays in velocity units.
                                        int dpa1 = (normalX * u1x >> 8) + (normalY * u1y >> 8);
                                        int dpa2 = (normalX * u2x >> 8) + (normalY * u2y >> 8);
                                        int dpb1 = (tangentX * u1x >> 8) + (tangentY * u1y >> 8);
                                        int dpb2 = (tangentX * u2x >> 8) + (tangentY * u2y >> 8);

                                        // The normal components are swapped and the tangent
                                        // components kept, which is the equal-mass elastic
                                        // exchange. Mass is applied after this step.
                                        int v1x = (normalX * dpa2 >> 8) + (tangentX * dpb1 >> 8);
                                        int v1y = (normalY * dpa2 >> 8) + (tangentY * dpb1 >> 8);
                                        int v2x = (normalX * dpa1 >> 8) + (tangentX * dpb2 >> 8);
                                        int v2y = (normalY * dpa1 >> 8) + (tangentY * dpb2 >> 8);

                                        // Mass is the body area, shifted up by 8. A zero bodyWidth
                                        // or bodyHeight makes one of the two ratio divisions below
                                        // throw.
                                        int actorMass = actor.bodyWidth * actor.bodyHeight << 8;
                                        int otherMass = other.bodyWidth * other.bodyHeight << 8;
                                        // massRatio1 is otherMass / actorMass scaled by 256, so a
                                        // body half the size of the other one leaves at double
                                        // speed (ratio 512).
                                        int massRatio1 = (otherMass << 8) / actorMass;
                                        int massRatio2 = (actorMass << 8) / otherMass;

                                        int w1x = massRatio1 * v1x >> 8;
                                        int w1y = massRatio1 * v1y >> 8;
                                        int w2x = massRatio2 * v2x >> 8;
                                        int w2y = massRatio2 * v2y >> 8;

                                        if (!actor.anchored)
                                        {
                                            // Anchored creatures keep their heading and speed. The
                                            // new speed is clamped into [minSpeed, maxSpeed], so a
                                            // contact never stops a free creature and never
                                            // launches one beyond the cap.
                                            actor.heading = angleOf (w1x, w1y);
                                            actor.speed = vectorLength (w1x, w1y);
                                            if (actor.speed < GameConstants.minSpeed)
                                            {
                                                actor.speed = GameConstants.minSpeed;
                                            }
                                            else if (actor.speed > GameConstants.maxSpeed)
                                            {
                                                actor.speed = GameConstants.maxSpeed;
                                            }
                                        }

                                        if (!other.anchored)
                                        {
                                            other.heading = angleOf (w2x, w2y);
                                            other.speed = vectorLength (w2x, w2y);
                                            if (other.speed < GameConstants.minSpeed)
                                            {
                                                other.speed = GameConstants.minSpeed;
                                            }
                                            else if (other.speed > GameConstants.maxSpeed)
                                            {
                                                other.speed = GameConstants.maxSpeed;
                                            }
                                        }

                                        // push both apart from their midpoint
                                        int separation = Math.max (0, (actor.range + other.range >> 1) + 2);
                                        int midX = actor.position.curX + other.position.curX >> 1;
                                        int midY = actor.position.curY + other.position.curY >> 1;
                                        int angle = angleBetween (actor.position, other.position);

                                        if (!other.anchored)
                                        {
                                            int offsetX = separation * cos (angle);
                                            int offsetY = separation * sin (angle);
                                            other.position.curX = midX + offsetX;
                                            other.position.curY = midY + offsetY;
                                        }
                                        else
                                        {
                                            actor.speed = 0;
                                            actor.position.curX -= actor.velocity.curX;
                                            actor.position.curY -= actor.velocity.curY;
                                        }

                                        if (!actor.anchored)
                                        {
                                            // Angles run from 0 to 255 for a full turn, so adding
                                            // 128 and masking with 0xff gives the opposite
                                            // direction.
                                            int opposite = angle + 128 & 0xff;
                                            int offsetX = separation * cos (opposite);
                                            int offsetY = separation * sin (opposite);
                                            actor.position.curX = midX + offsetX;
                                            actor.position.curY = midY + offsetY;
                                        }
                                        else
                                        {
                                            other.speed = 0;
                                            other.position.curX -= other.velocity.curX;
                                            other.position.curY -= other.velocity.curY;
                                        }

                                        actor.onHit (other);
                                        other.onHit (actor);
                                    }

                                    if ((actor.kind == 0 || other.kind == 0) && currentFocus == 2)
                                    {
                                        // Touching the player while focus is 2 acts like a FIRE
                                        // release, which ends that interaction.
                                        keyReleased (getKeyCode (Canvas.FIRE));
                                    }
                                }
                                else if (!actor.collided && !other.collided)
                                {
                                    actor.onHit (other);
                                    other.onHit (actor);
                                    actor.collided = true;
                                    other.collided = true;
                                }
                            }

                            if (actor.kind == 0)
                            {
                                if (currentFocus != 0 && actor.target != null && actor.target == other && gap > other.interactRange)
                                {
                                    promptIndex = 0;
                                }

                                if (other.interaction == 2)
                                {
                                    if (currentFocus != 3 && gap <= other.interactRange && other.deathStage == 0)
                                    {
                                        currentFocus = 3;
                                    }
                                    else if (gap > other.interactRange)
                                    {
                                        promptIndex = 0;
                                    }
                                }
                            }

                            if (actor.kind == 0 && currentFocus == 0 && actor.target != null && actor.target == other)
                            {
                                if (actor.target.deathStage < 1 && actor.target.team == 2)
                                {
                                    if (actor.target != null && actor.target == other && gameTime > player.dashUntil)
                                    {
                                        // There are two range bands, measured from the edges and
                                        // shrunk by the other creature's range: under 42 is close
                                        // range, under 85 is mid range. Each band's animation
                                        // starts only when pendingAction changes, so it is not
                                        // restarted every tick.
                                        if (gap < 42 - other.range && !other.invulnerable)
                                        {
                                            if (pendingAction != 2)
                                            {
                                                closeRangeAnim.current = closeRangeAnim.sequences[0];
                                                closeRangeAnim.current.play ();
                                                pendingAction = 2;
                                            }
                                        }
                                        else if (gap < 85 - other.range && !other.invulnerable && gameTime > other.nextActionTime && !other.invulnerable)
                                        {
                                            if (pendingAction != 1)
                                            {
                                                midRangeAnim.current = midRangeAnim.sequences[0];
                                                midRangeAnim.current.play ();
                                                pendingAction = 1;
                                            }
                                        }
                                        else
                                        {
                                            pendingAction = 0;
                                        }
                                    }

                                    // Keys 8 and 53 start the engagement. Close range enters focus
                                    // 2. Mid range, once the target's nextActionTime has passed,
                                    // anchors both creatures and enters focus 1.
                                    if (gameTime > player.cooldowns[3] && (pressedKey == 8 || pressedKey == 53) && gap < 85 - other.range && overlaySprite == null && !other.invulnerable)
                                    {
                                        player.walking = false;
                                        player.wasIdle = true;
                                        ((Creature)player).speed = 0;
                                        player.bonusEnergy = 0;

                                        if (!other.invulnerable && gap < 42 - other.range)
                                        {
                                            showPrompt (145, 0);
                                            currentFocus = 2;
                                            other.target = actor;
                                            other.routeIndex = 0;
                                        }
                                        else if (gameTime > other.nextActionTime)
                                        {
                                            player.anchored = true;
                                            other.anchored = true;

                                            comboSteps = new Vector ();
                                            // The blueprints table is indexed from level 2, so
                                            // currentLevel must be at least 2 here. Steps whose
                                            // first value is 0 are skipped.
                                            int levelIndex = currentLevel - 2;

                                            for (int k = 0; k < GameData.blueprints[levelIndex].length; k++)
                                            {
                                                int[] step = new int[2];
                                                step[0] = GameData.blueprints[levelIndex][k][0];
                                                step[1] = GameData.blueprints[levelIndex][k][1];

                                                if (step[0] != 0)
                                                {
                                                    comboSteps.addElement (step);
                                                }
                                            }

                                            player.targetHeading = angleBetween (((Creature)player).position, other.position);
                                            // The target turns to face the player, which is the
                                            // player's heading plus half a turn.
                                            other.targetHeading = player.targetHeading + 128;

                                            currentFocus = 1;

                                            // The camera centres on a point one sixth of the way
                                            // from the target toward the player.
                                            int offsetX = 5 * (((Creature)player).position.curX - other.position.curX) / 6;
                                            int offsetY = 5 * (((Creature)player).position.curY - other.position.curY) / 6;
                                            int focusX = ((Creature)player).position.curX - offsetX >> 8;
                                            int focusY = ((Creature)player).position.curY - offsetY >> 8;
                                            camera.moveOver (focusX - (screenWidth >> 1), focusY - (screenHeight >> 1), 3);

                                            hitCount = 0;
                                            countdown = 30;
                                            extraTime = 0;

                                            // When actionState is 3 the countdown is 50 instead of
                                            // 30, and extraTime is 20.
                                            if (player.actionState == 3)
                                            {
                                                countdown = 50;
                                                extraTime = 20;
                                            }

                                            other.phase = 6;
                                            other.state = 5;
                                            other.target = actor;

                                            showTextAt (141, (camera.targetX >> 8) + (screenWidth >> 1), (camera.targetY >> 8) + (screenHeight >> 1), 0);
                                        }

                                        // The focus is saved before the input state is cleared,
                                        // because the switch below acts on it.
                                        int focus = currentFocus;

                                        promptIndex = -1;
                                        pressedKey = 0;
                                        actionCount = 0;
                                        ((BaseCanvas)this).pressedKeys = 0;
                                        ((BaseCanvas)this).heldKeys = 0;

                                        if (((Creature)player).target != null)
                                        {
                                            ((Creature)player).target.markTimer = -1;
                                        }

                                        player.bonusEnergy = 0;

                                        switch (focus)
                                        {
                                            case 1:
                                                player.walking = false;
                                                player.wasIdle = true;
                                                break;

                                            case 2:
                                                if (((Creature)player).target != null)
                                                {
                                                    ((Creature)player).target.state = 4;
                                                    ((Creature)player).target.resetAction ();
                                                }
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                }
                                else
                                {
                                    pendingAction = 0;
                                }
                            }
                        }
                    }

                    // Anchored creatures are updated but never moved.
                    if (!actor.anchored)
                    {
                        actor.move (0);
                    }

                    actor.update (1);

                    // steer away when about to run into another creature
                    if (blocked && gameTime > actor.nextDodgeTime && actor.state == 1)
                    {
                        actor.turnMode = 2;

                        int side = random.nextInt () >= 0 ? 1 : -1;
                        int spread = actor.state == 1 ? randomBelow (128) : randomBelow (32);

                        actor.turnGoal = 0xff & actor.targetHeading + side * (spread + 64);
                        actor.turning = true;
                        actor.nextDodgeTime = gameTime + 1000L;
                    }

                    if (actor.kind == 0 && currentFocus == 1)
                    {
                        camera.stepTowardTarget ();
                    }
                    else if (followTarget != null && actor.equals (followTarget) && !camera.moving && state != 5 && (animation == null || animation.mode == 0))
                    {
                        // look further ahead when heading diagonally
                        int lead;

                        // Headings between 32 and 96, or between 160 and 224, get the larger lead
                        // of 25.
                        if (actor.heading > 32 && actor.heading < 96 || actor.heading > 160 && actor.heading < 224)
                        {
                            lead = 25;
                        }
                        else
                        {
                            lead = 15;
                        }

                        // If the followed creature did not move itself this tick, the camera is
                        // shifted by that creature's velocity to keep pace.
                        if (!followTarget.movedThisTick)
                        {
                            camera.curX += followTarget.velocity.curX;
                            camera.curY += followTarget.velocity.curY;
                        }

                        if (player != null && player.mode > -1)
                        {
                            camera.moveOver (actor.position.curX - (screenWidth >> 1 << 8) + lead * cos (actor.heading) >> 8,
                                    actor.position.curY - (screenHeight >> 1 << 8) + lead * sin (actor.heading) >> 8, 5);
                        }
                        else
                        {
                            camera.moveOver (actor.position.curX - (screenWidth >> 1 << 8) + lead * cos (actor.heading) >> 8,
                                    actor.position.curY - (screenHeight >> 1 << 8) + lead * sin (actor.heading) >> 8, 10);
                        }

                        camera.stepTowardTarget ();

                        // recentering stays on until the camera is within 10 pixels of its target
                        // on both axes.
                        if (recentering && Math.abs ((camera.targetX >> 8) - (camera.curX >> 8)) <= 10
                                && Math.abs ((camera.targetY >> 8) - (camera.curY >> 8)) <= 10)
                        {
                            recentering = false;
                        }
                    }
                    else if (actor.kind == 0 && camera.moving)
                    {
                        camera.settle ();
                    }
                }

                // The collided flag is cleared after this actor's own pass, so it only limits
                // pairs within the current tick.
                actor.collided = false;
            }
        }

        if (player != null && ((Creature)player).target == null)
        {
            pendingAction = 0;
        }
    }

    /**
     * While paused, each timer is pushed forward by frameDelta so it does not expire during the
     * pause. Only kinds 9, 22 and 21 and player cooldowns 0, 3, 5 and 7 are shifted.
     */
    private void advanceTimers ()
    {
        for (int i = 0; i < actors.size (); i++)
        {
            Creature actor;

            if ((actor = (Creature)actors.elementAt (i)).kind == 9)
            {
                ((Monster)actor).eventTime += (long)frameDelta;
            }
            else if (actor.kind == 22)
            {
                ((Missile)actor).expiresAt += (long)frameDelta;
            }
            else if (actor.kind == 21)
            {
                ((Cursor)actor).expiryTime += (long)frameDelta;
            }
        }

        if (player != null)
        {
            player.cooldowns[0] += (long)frameDelta;
            player.cooldowns[5] += (long)frameDelta;
            player.cooldowns[7] += (long)frameDelta;
            player.cooldowns[3] += (long)frameDelta;
        }
    }

    final void buildStatusText ()
    {
        int collected = 0;
        int total = 0;
        // Region indices start at 79 in the limits rows. If a row's limits add up to zero, the
        // percentage division throws.
        int row = 0 + regionIndex - 79;

        for (int i = 0; i < 5; i++)
        {
            total += limits[row][i];
            collected += Math.min (world.progress[row][i], limits[row][i]);
        }

        // Progress is capped per column, so the result is at most 100. For example, 7 collected
        // out of 20 gives 35.
        int percent = Math.min (collected * 100 / total, 100);
        String percentText = new StringBuffer ().append (Integer.toString (percent)).append ("%").toString ();

        statusText = new StringBuffer ().append (strings[195 + regionIndex - 79]).append ("\u00b6").append (fillPlaceholder (strings[170], percentText)).toString ();
    }

    private void showMessage (String message, int y, int style)
    {
        // Text wraps at the screen width minus 28. The box adds 14 pixels of padding on each axis
        // and closes after 2000 ms.
        char[] lines = font.wrapText (message, screenWidth - 8 - 20);

        footerText = new String (lines);
        textHeight = font.measureHeight (lines) + 14;
        textWidth = font.measureWidth (lines, 0) + 14;
        messageY = y;
        messageEndTime = gameTime + 2000L;

        messageBox.show ();
        messageVisible = true;
        messageStyle = style;
    }

    private static boolean isListed (int id)
    {
        for (int i = 0; i < GameData.listedIds.length; i++)
        {
            if (id == GameData.listedIds[i])
            {
                return true;
            }
        }

        return false;
    }

    final void showResourceCount (int column, int stringIndex, int y)
    {
        // Counts are capped at their limit, so a display like "x/y" never shows x above y.
        int count = Math.min (world.progress[currentLevel][column], limits[currentLevel][column]);
        String s = fillPlaceholder (strings[stringIndex], Integer.toString (count));

        showMessage (new StringBuffer ().append (s).append ("/").append (Integer.toString (limits[currentLevel][column])).toString (), y, 0);
    }

    private void showStatusMessage ()
    {
        world.hiddenFlags[29] = false;

        int rating = computeRating ();
        String msg;

        if (currentLevel == 0)
        {
            msg = strings[245];
        }
        else
        {
            // Strings 225 and up and 230 and up are picked by rating. Rating 4 uses string 234 in
            // place of the second line, and rating 1 marks the level as done.
            String summary = fillPlaceholder (strings[224], strings[rating + 224]);

            if (rating == 4)
            {
                msg = new StringBuffer ().append (summary).append ("\u00b6").append (strings[234]).toString ();
            }
            else
            {
                msg = new StringBuffer ().append (summary).append ("\u00b6").append (fillPlaceholder (strings[229], strings[rating + 229])).toString ();
            }

            if (rating == 1)
            {
                levelDone = true;
            }
        }

        showMessageAtCenter (154, msg);
    }

    final boolean tryUnlock (int region)
    {
        boolean unlocked = false;
        int index = 0;

        switch (region)
        {
            case 15:
                index = 0;
                break;

            case 16:
                index = 1;
                break;

            case 17:
                index = 3;
                break;

            case 18:
                index = 2;
                break;

            default:
                break;
        }

        // The switch maps region 15 to index 0, 16 to 1, 17 to 3 and 18 to 2. Any other region
        // falls back to index 0. An unlock happens only when column 4 has progress and that slot
        // is not yet set.
        if (world.progress[region][4] > 0 && world.unlockCounts[GameConstants.unlockTable[index][0]][GameConstants.unlockTable[index][1] + 1] != 1)
        {
            unlockLevel (index);
            unlocked = true;
        }

        return unlocked;
    }

    final void showLevelIntro ()
    {
        playSound (22, false);

        int index = currentLevel - 2;

        markUsed (GameConstants.levelTable[index][0], GameConstants.levelTable[index][1], currentLevel);
        caption = new StringBuffer ().append (strings[GameConstants.levelTable[index][2]]).append (": ").append (strings[GameConstants.levelTable[index][3]]).toString ();

        levelIntroAnim.current.play ();
        introEnd = gameTime + 2000L;
    }

    final void unlockLevel (int index)
    {
        // Slot 0 of the row is the row's flag and counter. Entry n + 1 marks item n.
        unlockedFlags[GameConstants.unlockTable[index][0]][0] = 1;
        unlockedFlags[GameConstants.unlockTable[index][0]][GameConstants.unlockTable[index][1] + 1] = 1;
        world.unlockCounts[GameConstants.unlockTable[index][0]][0]++;
        world.unlockCounts[GameConstants.unlockTable[index][0]][GameConstants.unlockTable[index][1] + 1] = 1;

        // Column 3 is raised from 0 to 1 only once, so repeated unlocks do not stack.
        if (world.progress[currentLevel][3] == 0)
        {
            world.progress[currentLevel][3]++;
        }

        caption = new StringBuffer ().append (strings[GameConstants.unlockTable[index][2]]).append (": ").append (strings[GameConstants.unlockTable[index][3]]).toString ();

        world.hiddenFlags[29] = false;

        String msg = fillPlaceholder (strings[235], strings[index + 236]);

        showMessageAtCenter (154, new StringBuffer ().append (msg).append (fillPlaceholder (strings[240], strings[index + 241])).toString ());
    }

    /**
     * Points stop at 8000. Once the cap is reached, later calls do nothing at all, not even the
     * popup.
     */
    final void addBonus (int amount)
    {
        if (world.bonusPoints < 8000)
        {
            world.bonusPoints += amount;

            if (world.bonusPoints > 8000)
            {
                world.bonusPoints = 8000;
            }

            Mover popupPos = new Mover (((Creature)player).position.curX - camera.curX >> 8, ((Creature)player).position.curY - camera.curY >> 8);
            popupPos.setTarget (screenWidth >> 1, 0);

            queueMessage (1, new StringBuffer ().append ("+").append (Integer.toString (amount)).toString (), popupPos, font, 1, 10);

            // Crossing a threshold moves it on to the next step, shows the banner and plays the
            // sound. Reaching exactly 8000 shows text 157 instead of the banner.
            if (world.bonusPoints >= nextBonusThreshold && world.bonusPoints <= 8000)
            {
                if (world.bonusPoints == 8000)
                {
                    updateBonusThreshold ();
                    showTextAt (157, (camera.curX >> 8) + (screenWidth >> 1), (camera.curY >> 8) + (screenHeight >> 1), 1);
                    return;
                }

                updateBonusThreshold ();
                bannerPos = new Mover (0, -hudBar.frameHeights[0]);
                bannerPos.startBounce (0, -8);
                bannerFrame = 0;

                playSound (15, false);
            }
        }
    }

    /**
     * Thresholds step 850, 3200, 5575, 7950, then 8000. The value returned is the first one above
     * the current points, or 8000.
     */
    private void updateBonusThreshold ()
    {
        if (world.bonusPoints < 850)
        {
            nextBonusThreshold = 850;
            return;
        }

        if (world.bonusPoints < 3200)
        {
            nextBonusThreshold = 3200;
            return;
        }

        if (world.bonusPoints < 5575)
        {
            nextBonusThreshold = 5575;
            return;
        }

        if (world.bonusPoints < 7950)
        {
            nextBonusThreshold = 7950;
            return;
        }

        nextBonusThreshold = 8000;
    }

    private void advanceStage ()
    {
        // Stage runs from 4 up to 7, one step every 100 ms. Reaching 7 sets a 750 ms hold.
        if (player != null && gameTime > player.cooldowns[8] && stage < 7 && stage > 3)
        {
            stage++;

            if (stage == 7)
            {
                player.cooldowns[8] = gameTime + 750L;
                return;
            }

            player.cooldowns[8] = gameTime + 100L;
        }
    }

    /**
     * Completion needs the 8000 cap plus every column of rows 0 to 18 at its limit.
     */
    private boolean isComplete ()
    {
        if (world.bonusPoints >= 8000)
        {
            int collected = 0;
            int total = 0;

            for (int i = 0; i < 19; i++)
            {
                for (int j = 0; j < 5; j++)
                {
                    total += limits[i][j];
                    collected += Math.min (world.progress[i][j], limits[i][j]);
                }
            }

            if (collected >= total)
            {
                return true;
            }

            return false;
        }

        return false;
    }

    static void drawBackground (Graphics graphics, Image image)
    {
        // The one image is drawn four times with different transforms: top-left, top-centre,
        // bottom-left and bottom-right, to frame the screen.
        RegionScreen.drawImageRegion (graphics, image, 0, 0, image.getWidth (), image.getHeight (), 2, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage (image, screenWidth >> 1, 0, Graphics.TOP | Graphics.LEFT);
        RegionScreen.drawImageRegion (graphics, image, 0, 0, image.getWidth (), image.getHeight (), 3, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        RegionScreen.drawImageRegion (graphics, image, 0, 0, image.getWidth (), image.getHeight (), 1, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    final void drawPanel (Graphics graphics, int x, int barWidth, int y, int panelX, int panelY, int panelWidth, int panelHeight)
    {
        graphics.setColor (0xffffff);
        // A white rectangle 1 pixel larger is drawn first and shows as a border around the panel.
        graphics.fillRoundRect (panelX - 1, panelY - 1, panelWidth + 2, panelHeight + 2, 30, 30);

        graphics.setColor (0x365a65);
        graphics.fillRoundRect (panelX, panelY, panelWidth, panelHeight, 30, 30);

        int segmentWidth = barWidth / 6;

        for (int i = 0; i < statLabels.frameCount; i++)
        {
            graphics.setColor (0x0c2e38);
            statLabels.draw (graphics, x, y, i, Graphics.VCENTER | Graphics.LEFT);

            graphics.fillRect (x + statLabels.frameWidths[i] + 2, y - (attributeBar.getHeight () >> 1), barWidth, attributeBar.getHeight ());

            // filledSegments is segmentWidth times the level capped at 6. Each one draws an image
            // the width of attributeBar. For example, with barWidth 60, level 2 gives 20 images.
            int filledSegments = segmentWidth * Math.min (player.statLevels[i], 6);
            int cellX = x + statLabels.frameWidths[i] + 2;

            for (int j = 0; j < filledSegments; j++)
            {
                graphics.drawImage (attributeBar, cellX, y, Graphics.VCENTER | Graphics.LEFT);
                cellX += attributeBar.getWidth ();
            }

            // a maxed stat fills the rest of the bar from the right
            if (player.statLevels[i] >= 6)
            {
                for (int rightX = x + statLabels.frameWidths[i] + 2 + barWidth; rightX > cellX; rightX -= attributeBar.getWidth ())
                {
                    graphics.drawImage (attributeBar, rightX, y, Graphics.VCENTER | Graphics.RIGHT);
                }
            }

            // Rows step by the height of label frame 0, so all rows are assumed to share that
            // height.
            y += statLabels.frameHeights[0];
        }
    }
}
