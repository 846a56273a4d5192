/*
 * Lets the player build a creature from parts. The editor keeps a stack of PartsMenu tabs:
 * categories, colours, torsos, the list of parts, and one slot tab per part category. It turns
 * keys and touches into tab actions that add, move or remove PartSlot entries on the game's
 * player. keyEvent runs once per frame and first advances any stepwise job (reset, randomize, part
 * image reload) by one step, so long work is spread over several frames. handleTouch moves the
 * cursor and replays key presses through GameScreen, so touches reach the same onTabAction path.
 * selectTab and goBack keep tabHistory as the back stack, and fields such as selectedCategory,
 * chosenSlot, variantIndex, placing and removing hold the current mode between calls.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Holds the state of one editor session for the player creature taken from GameScreen. The
 * creature is changed in place; leaving through the exit confirmation writes it to game.world with
 * saveCreature.
 */
public final class PartEditor implements KeyHandler {
    GameScreen game;
    Player2 creature;
    /**
     * The tab that receives input. selectTab replaces it and goBack restores the previous one.
     */
    PartsMenu currentTab;
    PartsMenu categoriesTab;
    PartsMenu colorsTab;
    PartsMenu torsosTab;
    private PartsMenu partsTab;
    PartsMenu legsTab;
    private PartsMenu armsTab;
    PartsMenu eyesTab;
    private PartsMenu tailsTab;
    PartsMenu shellsTab;
    private PartsMenu pointyTab;
    private PartsMenu mouthsTab;
    PartsMenu scalesTab;
    private PartsMenu hornsTab;
    private PartsMenu earsTab;
    /**
     * Back stack of PartsMenu tabs that have been left. selectTab pushes the tab it leaves, and
     * goBack pops it again.
     */
    Stack tabHistory;
    /**
     * One Mover per visible icon, at most four, laid out on an arc by selectTab. handleTouch
     * hit-tests them, and keyEvent uses their count as the number of items shown at once.
     */
    Mover[] touchPoints;
    Mover panelPoint;
    Mover titlePoint;
    Mover labelPoint;
    /**
     * Category index from 0 to 9. Parts of that category carry the type flag 1 <<
     * selectedCategory, for example 8 for legs, giving 256 (0x100).
     */
    int selectedCategory;
    /**
     * Slot (0 to 2) the next added part goes into, taken as the slot tab item minus one, because
     * item 0 is the remove entry.
     */
    private int chosenSlot;
    /**
     * Index into creature.parts of the part highlighted for removal. removeSelectedPart sets it to
     * -1 once no part of the category remains.
     */
    int selectedPartIndex;
    private int savedRightSoftkey;
    private int savedLeftSoftkey;
    /**
     * Last slot item, between 1 and partCount - 2, that the cursor rested on in a slot tab.
     */
    int previewSlot;
    /**
     * Index into the torso's straightPlacements list for the current category, or -1 when no free
     * placement was found.
     */
    int variantIndex;
    /**
     * -1 while no tutorial runs, otherwise 0 to 5. The message shown for a step is string 181 +
     * tutorialStep.
     */
    int tutorialStep;
    /**
     * Set by showText. When the text is taller than the screen, messageHeight is capped and
     * scrollMax holds how many lines lie beyond the visible ones.
     */
    int messageHeight;
    int visibleLines;
    private int totalLines;
    int scrollMax;
    int scrollOffset;
    /**
     * -1 when idle, otherwise the next step (0 to 11) that updateRandomize will run.
     */
    int randomizeStep;
    /**
     * -1 when idle, otherwise the next step (0 to 5) that updateReset will run.
     */
    int resetStep;
    /**
     * -1 when idle, otherwise the next part type (0 to 6) whose image loadPartImages will reload.
     */
    int partsLoadState;
    /**
     * 1 on the categories tab, 2 on the list tabs and 3 on slot tabs. It places the touch arrows
     * and picks the tutorial step on going back.
     */
    int depth;
    int leftDialoguePosition;
    int rightDialoguePosition;
    int panelHeight;
    private int panelY;
    /**
     * Id of the last shown message. While that message is up, it decides what confirming does.
     */
    private int messageId;
    /**
     * Slot and colour the eyes had before startPlacing moved them, so a cancel can put them back.
     * -1 means nothing is saved.
     */
    private int savedSlot;
    private int savedEyeColor;
    /**
     * placing is true while a just-added part is being positioned; removing is true while the
     * parts of a category are being stepped through for removal.
     */
    boolean placing;
    boolean removing;
    /**
     * While true, keyEvent ignores every key except fire and the soft keys.
     */
    boolean messageShown;
    private boolean hasNewParts;
    boolean glowOn;
    boolean loading;
    /**
     * Whether confirming the current tutorial message moves the tutorial on. showMessage sets it
     * to false only for message 184.
     */
    boolean tutorialAdvance;
    /**
     * Set when leaving a slot tab. keyEvent waits until the creature has glided back to the
     * middle, then calls goBack.
     */
    boolean returning;
    /**
     * Time of the next glowOn flip, every 250 ms. -1 stops the blinking.
     */
    long glowToggleTime;
    long hintTime;
    PartSlot selectedPart;
    Spritesheet titleBar;
    Spritesheet addRemoveButton;
    int margin = 15;
    Image epicFrameImage;
    Image selectionImage;
    Image platformImage;
    Image lockoutImage;
    Image placedImage;
    Image arrowImage;
    Image glowImage;
    Image trayImage;
    Image platformTrayImage;
    Image traySelectImage;
    Image gainBarImage;
    Image lossBarImage;
    Mover camera;
    String message;
    BannerBox categoryBar;
    BannerBox messageBox;
    Animation cloud;
    private BannerBox cursorBar;
    TextRenderer smallFont;

    /**
     * Sets up the editor for game.player: builds the tabs, loads the editor images, centres the
     * creature at (screenWidth / 2, 180), decides whether the tutorial runs, opens the categories
     * tab and rewinds the animation tracks of the parts already placed.
     */
    PartEditor(GameScreen game) {
        this.game = game;
        tabHistory = new Stack();
        categoryBar = new BannerBox();
        messageBox = new BannerBox();
        try {
            game.tick();
            // A blank menu, so the selectTab(categoriesTab) call below pushes this placeholder as
            // the first entry of tabHistory.
            currentTab = new PartsMenu();
            Image.createImage("/editor_remove.png");
            createTabs();
        } catch (Exception e) {}
        game.tick();
        this.creature = game.player;
        // Mover keeps coordinates scaled by 256, which is why positions are read back everywhere
        // with >> 8.
        this.creature.position = new Mover(GameScreen.screenWidth >> 1, 180);
        camera = new Mover(0, 0);
        // Any of the 10 categories with new parts makes the "parts" entry glow, blinking every 250
        // ms.
        for (int i = 0; i < 10; i++) {
            if (game.newParts[i][0] == 1) {
                hasNewParts = true;
                glowToggleTime = game.gameTime + 250L;
                break;
            }
        }
        try {
            this.game.tick();
            titleBar = new Spritesheet("editor_text_top_left", 17);
            addRemoveButton = new Spritesheet("editor_addremove", 125);
            gainBarImage = Image.createImage("/editor_attribute_bar_b.png");
            lossBarImage = Image.createImage("/editor_attribute_bar_c.png");
            platformImage = GameScreen.loadRecoloredImage("editor_platform", this.game.loadPalette(76));
            selectionImage = Image.createImage("/parts_selection.png");
            epicFrameImage = Image.createImage("/epic_part_frame.png");
            this.game.tick();
            lockoutImage = Image.createImage("/parts_lockout.png");
            placedImage = Image.createImage("/editor_part_placed.png");
            arrowImage = Image.createImage("/editor_arrow_left.png");
            glowImage = Image.createImage("/editor_part_glow.png");
            this.game.tick();
            trayImage = Image.createImage("/editor_tray.png");
            platformTrayImage = GameScreen.loadRecoloredImage("editor_platform", this.game.loadPalette(75));
            traySelectImage = Image.createImage("/editor_trayselect.png");
            smallFont = new TextRenderer(this.game.font.glyphs, "/font_sm.png",
                    "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]\u00b9\u00b2_abcdefghijklmnopqrstuvwxyz\u00bc\u00bd`\u00a1\u00b0\u00bf\u00c0\u00c1\u00c4\u00c8\u00c9\u00ca\u00cd\u00d3\u00d6\u00dc\u00df\u00e0\u00e1\u00e4\u00e7\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc{}\u00a9\u00ae\u2122\u00e2\u00ef",
                    null);
        } catch (Exception e) {}
        cloud = new Animation("randomcloud", 101, 70);
        creature.sizeLimit = 192;
        creature.width = 192;
        creature.baseOffset = 65;
        // Dialogues sit just right of the platform image or 12 px left of the platform's width
        // from the right edge.
        int width = platformImage.getWidth();
        int right = GameScreen.screenWidth - width;
        leftDialoguePosition = width + 5;
        rightDialoguePosition = right - 12;
        // The panel is four attribute icon rows plus 12 px high and is centred on the creature's
        // y. For example, a row height of 20 gives 92, and with the creature at y 180 the panel
        // starts at y 134.
        panelHeight = (this.game.attributeIcons.frameHeights[0] << 2) + 12;
        panelY = (creature.position.curY >> 8) - (panelHeight >> 1);
        savedSlot = -1;
        savedEyeColor = -1;
        game.tick();
        // The tutorial runs on the first visit until legs have been placed
        if (game.debugMode && (this.creature.partFlags & 0x100) == 0) {
            tutorialStep = 0;
        } else {
            tutorialStep = -1;
        }
        selectTab(categoriesTab);
        if (tutorialStep == 0) {
            showMessage(181, 9);
        }
        // The title bar starts its own height above the screen and bounces in, while the panel
        // waits just off the right edge.
        titlePoint = new Mover(0, -titleBar.cropHeights[0]);
        titlePoint.startBounce(0, -8);
        panelPoint = new Mover(GameScreen.screenWidth, 0);
        categoryBar = new BannerBox(15, 3830675, 7777984);
        messageBox = new BannerBox(30, 3830675, 3830675);
        categoryBar.reset();
        // Rewinds the tracks of all three leg (0x100) and arm (0x40) sprite sets, then of the tail
        // (0x200), mouth (8) and eyes (2), each only when that part type is present.
        for (int i = 0; i < 3; i++) {
            if ((this.creature.partFlags & 0x100) != 0) {
                for (int j = this.creature.leftLegSprites[i].tracks.length - 1; j >= 0; j--) {
                    this.creature.leftLegSprites[i].tracks[j].rewind();
                    this.creature.rightLegSprites[i].tracks[j].rewind();
                }
            }
            if ((this.creature.partFlags & 0x40) != 0) {
                for (int j = this.creature.leftArmSprites[i].tracks.length - 1; j >= 0; j--) {
                    this.creature.leftArmSprites[i].tracks[j].rewind();
                    this.creature.rightArmSprites[i].tracks[j].rewind();
                }
            }
        }
        if ((this.creature.partFlags & 0x200) != 0) {
            for (int i = this.creature.tailSprite.tracks.length - 1; i >= 0; i--) {
                this.creature.tailSprite.tracks[i].rewind();
            }
        }
        if ((this.creature.partFlags & 8) != 0) {
            for (int i = game.mouth.tracks.length - 1; i >= 0; i--) {
                game.mouth.tracks[i].rewind();
            }
        }
        if ((this.creature.partFlags & 2) != 0) {
            for (int i = game.eyes.tracks.length - 1; i >= 0; i--) {
                game.eyes.tracks[i].rewind();
            }
        }
        // All three stepwise jobs start idle; keyEvent only runs them once one is set to 0.
        randomizeStep = -1;
        resetStep = -1;
        partsLoadState = -1;
        cursorBar = new BannerBox(15, 3830675, 7777984);
    }

    /**
     * Builds every tab. A slot tab's category number, passed to buildLabelIds and
     * buildDescriptionIds, equals the item number that opens it in partsTab minus one. For
     * example, legs are category 8 and parts item 9, and horns are category 0 and item 1.
     */
    final void createTabs() {
        game.tick();
        // Five entries: colours, parts, randomize, reset and back, with 177 as the back label as
        // in the other tabs.
        categoriesTab = new PartsMenu(game, 1, new String[]{"parts_icons_categories"}, 42, new int[]{40, 41, 42, 43, 177},
                39, 0, 0);
        categoriesTab.rightSoftkey = 1;
        partsTab = new PartsMenu(game, 2, new String[]{"parts_icons_parts", "editor_up_game"}, 48,
                new int[]{50, 59, 53, 60, 57, 56, 58, 52, 55, 51, 54, 177}, 41, 0, 0);
        legsTab = new PartsMenu(game, 3, new String[]{"editor_remove", "parts_icons_legs", "editor_up_game"}, 46,
                buildLabelIds(61, 8), 51, 1, 1);
        // Descriptions are indexed by cursor + scroll like the labels. slideInLabel shows nothing
        // for the zero entries.
        legsTab.descriptionIds = buildDescriptionIds(94, 8);
        game.tick();
        armsTab = new PartsMenu(game, 3, new String[]{"editor_remove", "parts_icons_arms", "editor_up_game"}, 41,
                buildLabelIds(64, 6), 52, 1, 1);
        armsTab.descriptionIds = buildDescriptionIds(97, 6);
        eyesTab = new PartsMenu(game, 3, new String[]{"editor_remove", "parts_icons_eyes", "editor_up_game"}, 44,
                buildLabelIds(76, 1), 53, 1, 1);
        eyesTab.descriptionIds = buildDescriptionIds(109, 1);
        tailsTab = new PartsMenu(game, 3, new String[]{"editor_remove", "parts_icons_tails", "editor_up_game"}, 52,
                buildLabelIds(70, 9), 54, 1, 1);
        tailsTab.descriptionIds = buildDescriptionIds(103, 9);
        game.tick();
        shellsTab = new PartsMenu(game, 3, new String[]{"editor_remove", "parts_icons_shells", "editor_up_game"}, 51,
                buildLabelIds(79, 7), 55, 1, 1);
        shellsTab.descriptionIds = buildDescriptionIds(112, 7);
        pointyTab = new PartsMenu(game, 3, new String[]{"editor_remove", "parts_icons_pointy", "editor_up_game"}, 49,
                buildLabelIds(73, 4), 56, 1, 1);
        pointyTab.descriptionIds = buildDescriptionIds(106, 4);
        mouthsTab = new PartsMenu(game, 3, new String[]{"editor_remove", "parts_icons_mouths", "editor_up_game"}, 47,
                buildLabelIds(67, 3), 57, 1, 1);
        mouthsTab.descriptionIds = buildDescriptionIds(100, 3);
        scalesTab = new PartsMenu(game, 3, new String[]{"editor_remove", "parts_icons_scales", "editor_up_game"}, 50,
                buildLabelIds(85, 5), 58, 1, 1);
        scalesTab.descriptionIds = buildDescriptionIds(118, 5);
        game.tick();
        hornsTab = new PartsMenu(game, 3, new String[]{"editor_remove", "parts_icons_horns", "editor_up_game"}, 45,
                buildLabelIds(88, 0), 59, 1, 1);
        hornsTab.descriptionIds = buildDescriptionIds(121, 0);
        earsTab = new PartsMenu(game, 3, new String[]{"editor_remove", "parts_icons_ears", "editor_up_game"}, 43,
                buildLabelIds(82, 2), 60, 1, 1);
        earsTab.descriptionIds = buildDescriptionIds(115, 2);
        game.tick();
        // Nine torso entries plus back. onTabAction uses the entry index directly as the
        // torsoVariant.
        torsosTab = new PartsMenu(game, 2, new String[]{"parts_icons_torsos", "editor_up_game"}, 53,
                new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 177}, 50, 0, 0);
        colorsTab = new PartsMenu(game, 6,
                new String[]{"parts_icons_colors", "parts_icons_colors", "parts_icons_colors", "parts_icons_colors",
                "parts_icons_colors", "editor_up_game"}, -1, new int[]{0, 0, 0, 0, 0, 177}, 44, -1, 0);
    }

    /**
     * Turns a touch at (x, y) into key presses. type 2 additionally fires or presses the arrow and
     * button areas.
     */
    final void handleTouch(int x, int y, int type) {
        int iconWidth;
        int iconHeight;
        // Hit boxes are sized from the icon under the cursor, taken from the header sheet when the
        // cursor is inside the header range.
        if (currentTab.cursor >= currentTab.headerStart && currentTab.cursor <= currentTab.headerEnd) {
            iconWidth = currentTab.header.frameWidths[0];
            iconHeight = currentTab.header.frameHeights[0];
        } else {
            iconWidth = currentTab.icons[currentTab.cursor].getWidth();
            iconHeight = currentTab.icons[currentTab.cursor].getHeight();
        }
        if (!placing && !removing) {
            for (int i = 0; i < touchPoints.length; i++) {
                // Each touch point is hit when the touch lies within half the icon size plus 10 px
                // of it.
                int pointX = touchPoints[i].curX >> 8;
                int pointY = touchPoints[i].curY >> 8;
                if (x > pointX - (iconWidth >> 1) - 10 && x < pointX + (iconWidth >> 1) + 10 && y > pointY - (iconHeight >> 1) - 10
                        && y < pointY + (iconHeight >> 1) + 10) {
                    // Step the cursor towards the touched icon
                    if (currentTab.cursor > i) {
                        // Sets the cursor one short of the touched icon, then a LEFT or RIGHT game
                        // action lets keyEvent take the last step and slide in the new label. For
                        // example, with the cursor at 3 and icon 1 touched, the cursor is set to 2
                        // and LEFT makes it 1.
                        currentTab.cursor = i + 1;
                        game.keyPressed(game.getKeyCode(2));
                        game.keyReleased(game.getKeyCode(2));
                    } else if (currentTab.cursor < i) {
                        currentTab.cursor = i - 1;
                        game.keyPressed(game.getKeyCode(5));
                        game.keyReleased(game.getKeyCode(5));
                    }
                    // A touch of type 2 also sends FIRE, so the touched icon is chosen as well as
                    // selected.
                    if (type == 2) {
                        game.keyPressed(game.getKeyCode(8));
                        game.keyReleased(game.getKeyCode(8));
                    }
                }
            }
            // With more than four icons, scroll arrows at both screen edges act as LEFT and RIGHT.
            // Their row is 100 + 6 * (depth - 1), so on a slot tab (depth 3) it starts at y 112,
            // with a 2 px margin.
            if (currentTab.icons.length > 4 && type == 2) {
                if (x > 0 && x < iconWidth + 4 && y > 100 + 6 * (depth - 1) - 2 && y < 100 + 6 * (depth - 1) + iconHeight + 2) {
                    game.keyPressed(game.getKeyCode(2));
                    game.keyReleased(game.getKeyCode(2));
                }
                if (x > GameScreen.screenWidth - iconWidth - 4 && x < GameScreen.screenWidth && y > 100 + 6 * (depth - 1) - 2
                        && y < 100 + 6 * (depth - 1) + iconHeight + 2) {
                    game.keyPressed(game.getKeyCode(5));
                    game.keyReleased(game.getKeyCode(5));
                    return;
                }
            }
        } else if (type == 2) {
            // While placing or removing, a tap within range of the creature's centre asks for the
            // next placement or the next part. Arms (6) and legs (8) send DOWN and the others
            // RIGHT, and keyEvent handles both keys the same way.
            if (x > (creature.position.curX >> 8) - creature.range
                    && x < (creature.position.curX >> 8) + creature.range
                    && y > (creature.position.curY >> 8) - creature.range
                    && y < (creature.position.curY >> 8) + creature.range) {
                if (selectedCategory != 6 && selectedCategory != 8) {
                    game.keyPressed(game.getKeyCode(5));
                    game.keyReleased(game.getKeyCode(5));
                    return;
                }
                game.keyPressed(game.getKeyCode(6));
                game.keyReleased(game.getKeyCode(6));
                return;
            }
            if (placing || removing) {
                // The add/remove button is centred horizontally just above the soft key bar, with
                // margin added to its frame size, and a tap on it sends FIRE.
                int boxWidth = addRemoveButton.frameWidths[0] + margin;
                int boxHeight = addRemoveButton.frameHeights[0] + margin;
                int centerX = GameScreen.screenWidth >> 1;
                int centerY = GameScreen.screenHeight - game.softkeyBar.getHeight() - (boxHeight >> 1) + margin;
                if (x > centerX - (boxWidth >> 1) && x < centerX + (boxWidth >> 1) && y > centerY - (boxHeight >> 1)
                        && y < centerY + (boxHeight >> 1)) {
                    game.keyPressed(game.getKeyCode(8));
                    game.keyReleased(game.getKeyCode(8));
                }
            }
        }
    }

    /**
     * Runs one step of the reset per call, in this order: start loading, clear the parts, reload
     * the creature from the world, refresh the limbs and recentre, reload the first part image,
     * end loading. Step 4 sets partsLoadState to 1, and keyEvent runs the remaining image steps
     * only after this job has gone back to -1.
     */
    final void updateReset() {
        switch (resetStep) {
            case 0:
                game.startLoading();
                game.busy = true;
                loading = true;
                resetStep++;
                return;
            case 1:
                creature.clearParts(true);
                resetStep++;
                return;
            case 2:
                {
                    game.world.loadCreature(creature);
                    resetStep++;
                    return;
                }
            case 3:
                creature.refreshLimbs();
                creature.position = new Mover(GameScreen.screenWidth >> 1, 180);
                resetStep++;
                return;
            case 4:
                partsLoadState = 0;
                loadPartImages();
                resetStep++;
                return;
            case 5:
                game.endLoading();
                game.busy = false;
                resetStep = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Builds a random creature one step per call. Step 0 picks colour and torso, steps 1 to 10
     * each try category step - 1, and step 11 sorts the parts and starts the image reload. The
     * counter is increased on every path and reset to -1 after step 11.
     */
    final void updateRandomize() {
        switch (randomizeStep) {
            case 0:
                loading = true;
                creature.clearParts(true);
                creature.bodyColor = game.randomBelow(5);
                creature.torsoVariant = game.randomBelow(9);
                // The touch range around the creature is half of the larger side of the torso
                // image.
                creature.range = Math.max(game.torso.sheet.cropWidths[0] >> 1, game.torso.sheet.cropHeights[0] >> 1);
                creature.loadPartImages(-1, creature.torsoVariant);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                selectedCategory = randomizeStep - 1;
                // A category is only used when it has unlocked slots. Eyes (1) and legs (8) are
                // always tried; the others only when the random draw is above 45.
                if (game.world.unlockedParts[selectedCategory][0] > 0
                        && (game.randomBelow(100) > 45 || selectedCategory == 8 || selectedCategory == 1)) {
                    int excludedSlot = -1;
                    // While the creature has an ability, each ability's slot is left out: eyes
                    // slot 2, scales slot 0, shells slot 1 and legs slot 2. These are the same
                    // pairs onTabAction checks. If that slot is the only one unlocked, the
                    // category is skipped.
                    if (creature.ability > -1) {
                        switch (randomizeStep) {
                            case 2:
                                excludedSlot = 2;
                                break;
                            case 6:
                                excludedSlot = 0;
                                break;
                            case 8:
                                excludedSlot = 1;
                                break;
                            case 9:
                                excludedSlot = 2;
                                break;
                            default:
                                break;
                        }
                        if (excludedSlot > -1 && game.world.unlockedParts[selectedCategory][0] == 1
                                && game.world.unlockedParts[selectedCategory][excludedSlot + 1] == 1) {
                            break;
                        }
                    }
                    int slot;
                    // Draws slots until one is unlocked and not excluded. This ends because the
                    // check above leaves at least one such slot.
                    do {
                        slot = game.randomBelow(3);
                    } while (game.world.unlockedParts[selectedCategory][slot + 1] == 0 || slot == excludedSlot);
                    int slotIndex = Player2.gridColumn(1 << selectedCategory);
                    Vector variants;
                    // For categories 8, 6, 0, 2 and 4, only the first half of the torso's
                    // placement list is drawn from.
                    int size = (variants = game.straightPlacements[creature.torsoVariant][slotIndex]).size();
                    if (selectedCategory == 8 || selectedCategory == 6 || selectedCategory == 0 || selectedCategory == 2
                            || selectedCategory == 4) {
                        size /= 2;
                    }
                    int count;
                    do {
                        // Eyes (2), scales (32) and shells (128) get one part; every other
                        // category gets 1 to size parts.
                        if (1 << selectedCategory != 128 && 1 << selectedCategory != 2 && 1 << selectedCategory != 32) {
                            count = 1 + game.randomBelow(size);
                        } else {
                            count = 1;
                        }
                    } while (count == -1);
                    int variant = 0;
                    for (int i = 0; i < count; i++) {
                        // Eyes, shells, scales and single-entry lists always use variant 0. Mouths
                        // (3) and tails (9) use fixed variants: 0 for one part, 1 and 2 for two
                        // parts, and 0, 1, 2 for three. The rest draw a free variant (second byte
                        // not 0) that differs from the previous draw.
                        if (selectedCategory != 1 && selectedCategory != 7 && selectedCategory != 5 && size != 1) {
                            if (selectedCategory != 3 && selectedCategory != 9) {
                                int candidate;
                                byte[] data;
                                do {
                                    candidate = game.randomBelow(size);
                                    data = (byte[]) variants.elementAt(candidate);
                                } while (candidate == variant || data[1] == 0);
                                variant = candidate;
                            } else if (count == 1) {
                                variant = 0;
                            } else if (count == 2) {
                                variant = i + 1;
                            } else {
                                variant = i;
                            }
                        } else {
                            variant = 0;
                        }
                        int color = -1;
                        // Eyes also get one of 7 random colours, and this colour becomes the
                        // creature's eye colour.
                        if (selectedCategory == 1) {
                            color = game.randomBelow(7);
                            creature.eyeColor = color;
                        }
                        // Images are loaded once per category, before its first part is added.
                        if (i == 0) {
                            creature.loadPartImages(1 << selectedCategory, slot);
                        }
                        creature.addPart(1 << selectedCategory, slot, variant, color);
                        if (selectedCategory == 4) {
                            // Add the mirrored counterpart from the second half of the list
                            int mirrored = variant == 0 ? size : (size << 1) - variant;
                            creature.addPart(1 << selectedCategory, slot, mirrored, color);
                        }
                    }
                }
                break;
            case 11:
                creature.sortParts();
                // The image reload clears loading again when it finishes, so the reset of loading
                // here only lasts until keyEvent runs the remaining image steps.
                partsLoadState = 0;
                loadPartImages();
                loading = false;
                break;
            default:
                break;
        }
        if (++randomizeStep > 11) {
            randomizeStep = -1;
        }
    }

    /**
     * Slides the current item's description in from the right edge of the soft key area, ending so
     * that its text is right-aligned with the soft key bar width. Items with description id 0,
     * such as remove and back, get no label.
     */
    final void slideInLabel() {
        if (currentTab.descriptionIds[currentTab.cursor + currentTab.scroll] != 0) {
            int width = game.font.measureWidth(game.strings[currentTab.descriptionIds[currentTab.cursor + currentTab.scroll]]);
            if (currentTab.slotTab == 0 || currentTab.slotTab == 1) {
                width = game.font.measureWidth(game.strings[currentTab.descriptionIds[currentTab.cursor + currentTab.scroll]]);
            }
            labelPoint = new Mover(GameScreen.screenWidth - game.softkeyBar.getWidth(), GameScreen.screenHeight - game.font.maxHeight - 4);
            labelPoint.moveAtSpeed(game.softkeyBar.getWidth() - width, GameScreen.screenHeight - game.font.maxHeight - 4, 1000);
        }
    }

    /**
     * Makes tab current after saving the old tab's cursor and scroll and pushing that tab onto
     * tabHistory. It also sets the soft keys, depth and touch arc, and refreshes the new and
     * locked marks of the new tab.
     */
    final void selectTab(PartsMenu tab) {
        if (this.currentTab != null) {
            this.currentTab.savedCursor = this.currentTab.cursor;
            this.currentTab.savedScroll = this.currentTab.scroll;
            tabHistory.push(this.currentTab);
        }
        this.currentTab = tab;
        this.currentTab.cursor = 0;
        this.currentTab.scroll = 0;
        game.leftSoftkeyIcon = this.currentTab.leftSoftkey;
        game.rightSoftkeyIcon = this.currentTab.rightSoftkey;
        // Slot tabs open with the cursor on the first slot rather than on the remove entry.
        if (this.currentTab.slotTab == 1) {
            depth = 3;
            this.currentTab.cursor = 1;
            this.currentTab.scroll = 0;
        } else if (this.currentTab.equals(categoriesTab)) {
            depth = 1;
        } else {
            depth = 2;
        }
        int count = Math.min(this.currentTab.partCount, 4);
        touchPoints = new Mover[count];
        int centerX = GameScreen.screenWidth >> 1;
        int centerY = creature.position.curY >> 8;
        // Angles are in table units scaled by 256. The arc starts at 160, each point is centred in
        // its own share of 64 units, and the radius is 125 px. For example, four points give step
        // 2048 and angles 168, 184, 200 and 216.
        int step = 8192 / count;
        int angle = (160 << 8) + step;
        // Touch points lie on an arc around the creature
        for (int i = 0; i < count; i++) {
            touchPoints[i] = new Mover(centerX + (125 * GameScreen.cosFromTable(angle >> 8) >> 8),
                    centerY + (125 * GameScreen.sinFromTable(angle >> 8) >> 8));
            angle += step << 1;
        }
        if (this.currentTab.equals(categoriesTab)) {
            // While the tutorial is due (debugMode and no legs), the parts entry is marked new,
            // randomize is locked and the cursor is put on parts.
            if (game.debugMode && (creature.partFlags & 0x100) == 0) {
                for (int i = 0; i < this.currentTab.locked.length - 1; i++) {
                    if (i == 1 && (creature.partFlags & 0x100) == 0) {
                        this.currentTab.isNew[i] = true;
                    } else if (i == 2) {
                        this.currentTab.locked[i] = true;
                    }
                }
                hasNewParts = true;
                glowToggleTime = game.gameTime + 250L;
                this.currentTab.cursor = 1;
            } else if (hasNewParts) {
                this.currentTab.isNew[1] = true;
            }
        } else if (this.currentTab.equals(partsTab)) {
            previewSlot = 1;
            // Item i of the parts list is category i - 1; item 0 is the torso. Each item is locked
            // unless its category has unlocked slots, and outside debugMode the torso is always
            // unlocked.
            for (int i = 0; i < 11; i++) {
                if (i > 0 && game.newParts[i - 1][0] == 1) {
                    this.currentTab.isNew[this.currentTab.headerStart + i] = true;
                }
                if (i != 0 && game.world.unlockedParts[i - 1][0] != 0) {
                    this.currentTab.locked[this.currentTab.headerStart + i] = false;
                } else {
                    this.currentTab.locked[this.currentTab.headerStart + i] = true;
                }
                // In debugMode the eyes item is locked and cursor 3 with scroll 6 puts the
                // selection on item 9, the legs.
                if (game.debugMode) {
                    this.currentTab.locked[2] = true;
                    this.currentTab.cursor = 3;
                    this.currentTab.scroll = 6;
                }
                if (!game.debugMode) {
                    this.currentTab.locked[0] = false;
                }
            }
        } else if (this.currentTab.slotTab == 1) {
            // Each slot header frame i is slot i + 1 in the category's newParts and unlockedParts
            // rows.
            for (int i = 0; i < this.currentTab.header.frameCount; i++) {
                if (game.newParts[selectedCategory][i + 1] == 1) {
                    this.currentTab.isNew[this.currentTab.headerStart + i] = true;
                }
                if (game.world.unlockedParts[selectedCategory][i + 1] == 0) {
                    this.currentTab.locked[this.currentTab.headerStart + i] = true;
                } else {
                    this.currentTab.locked[this.currentTab.headerStart + i] = false;
                }
            }
            updatePlacedItem();
        }
        slideInLabel();
    }

    /**
     * Runs the action for item of tab. An item of 0 or more is the entry under the cursor.
     * Negative codes come from keyEvent: -1 left soft key, -2 right soft key, -3 clear, and -4
     * fire while a message is shown or a part is being removed, or the next placement while
     * placing. Which branch runs also depends on placing, removing, messageShown, messageId and
     * tutorialStep.
     */
    final void onTabAction(PartsMenu tab, int item) {
        if (tab.equals(categoriesTab)) {
            // In debugMode randomize is disabled; selectTab has also locked it.
            if (this.game.debugMode && item == 2) {
                return;
            }
            if (item == 0) {
                selectTab(colorsTab);
            } else if (item == 1) {
                selectTab(partsTab);
                if (tutorialStep > -1) {
                    showMessage(181 + tutorialStep, 9);
                }
            } else if (item == 2) {
                // Runs step 0 of the randomizer now; keyEvent runs the remaining steps on the
                // following frames.
                randomizeStep = 0;
                updateRandomize();
            } else if (item == 3) {
                // Asks for confirmation; confirming message 247 starts the reset.
                showMessage(247, 0);
            } else if (item == 4) {
                // The back entry is turned into the left soft key code, so it leads to the exit
                // confirmation further down.
                item = -1;
            }
        } else if (tab.equals(torsosTab) && item >= 0 && item < torsosTab.partCount - 1) {
            // The torso index is the cursor position, cursor plus scroll.
            int torso = this.currentTab.scroll + this.currentTab.cursor;
            // Keeps a copy of the old parts, because clearParts empties the list before they are
            // added again for the new torso.
            Vector oldParts = new Vector();
            int oldTorso = creature.torsoVariant;
            creature.torsoVariant = torso;
            for (int i = 0; i < creature.parts.size(); i++) {
                oldParts.addElement(creature.parts.elementAt(i));
            }
            creature.clearParts(true);
            // Re-add the old parts, mapping variants onto the new torso's lists
            for (int i = 0; i < oldParts.size(); i++) {
                PartSlot part;
                // Only legs (256), arms (64) and pointy parts (16) use placement lists whose
                // indices depend on the torso, so only these are remapped.
                if ((part = (PartSlot) oldParts.elementAt(i)).type == 256 || part.type == 64 || part.type == 16) {
                    int slotIndex = Player2.gridColumn(part.type);
                    Vector newVariants = game.straightPlacements[torso][slotIndex];
                    if (part.type == 16) {
                        Vector oldVariants;
                        // A pointy list is two halves, each with a middle entry at half / 2.
                        // Indices keep their place relative to the half's start, middle or end.
                        // For example, from size 8 to size 12: index 7 becomes 11, 6 becomes 9, 5
                        // becomes 7, 3 becomes 5, 2 becomes 3, and 1 stays 1.
                        int half = (oldVariants = game.straightPlacements[oldTorso][slotIndex]).size() / 2;
                        if (part.index == half) {
                            part.index = newVariants.size() / 2;
                        } else if (part.index > half) {
                            if (part.index == half + half / 2) {
                                int newHalf = newVariants.size() / 2;
                                part.index = newHalf + newHalf / 2;
                            } else if (part.index > half + half / 2) {
                                part.index = newVariants.size() - 1 - (oldVariants.size() - 1 - part.index);
                            } else {
                                part.index = newVariants.size() / 2 + (part.index - half);
                            }
                        } else if (part.index == half / 2) {
                            part.index = newVariants.size() / 2 / 2;
                        } else if (part.index > half / 2) {
                            part.index = newVariants.size() / 2 - 1 - (oldVariants.size() / 2 - 1 - part.index);
                        }
                        // A pointy part whose new placement is not free is dropped.
                        if (((byte[]) newVariants.elementAt(part.index))[1] == 0) {
                            continue;
                        }
                    }
                    // A leg or arm index in the second half of the new list falls back to 0,
                    // unless a part of that type has already been added again, in which case it is
                    // dropped.
                    if ((part.type == 64 || part.type == 256) && part.index >= newVariants.size() / 2) {
                        if ((creature.partFlags & part.type) != 0) {
                            continue;
                        }
                        part.index = 0;
                    }
                }
                creature.addPart(part.type, part.slot, part.index, part.color);
            }
            this.creature.loadPartImages(-1, this.creature.torsoVariant);
            this.creature.range = Math.max(this.game.torso.sheet.cropWidths[0] >> 1, this.game.torso.sheet.cropHeights[0] >> 1);
        } else if (tab.equals(colorsTab)) {
            // Colours 0 to 4 change the body colour and start the part image reload; the last
            // entry is back.
            if (item >= 0 && item < colorsTab.partCount - 1) {
                this.creature.bodyColor = item;
                partsLoadState = 0;
                loadPartImages();
                loading = true;
            }
        } else if (tab.equals(partsTab)) {
            // Parts item 0 (torso) gives -1 here and item 11 (back) gives 10. Only items 1 to 10
            // index unlockedParts.
            this.selectedCategory = item - 1;
            if (item > 0 && item <= 10 && this.game.world.unlockedParts[this.selectedCategory][0] == 0) {
                return;
            }
            if (item == 0) {
                if (!this.game.debugMode) {
                    selectTab(torsosTab);
                }
            } else if (item == 9) {
                selectTab(legsTab);
                if (tutorialStep > -1) {
                    showMessage(181 + tutorialStep, 9);
                }
            } else if (item == 7) {
                selectTab(armsTab);
            } else if (item == 2) {
                if (!this.game.debugMode) {
                    selectTab(eyesTab);
                }
            } else if (item == 10) {
                selectTab(tailsTab);
            } else if (item == 8) {
                selectTab(shellsTab);
            } else if (item == 5) {
                selectTab(pointyTab);
            } else if (item == 4) {
                selectTab(mouthsTab);
            } else if (item == 6) {
                selectTab(scalesTab);
            } else if (item == 1) {
                selectTab(hornsTab);
            } else if (item == 3) {
                selectTab(earsTab);
            }
            // Outside the tutorial, opening a category slides the panel in when the cursor's slot
            // is unlocked. If the first slot is locked, the panel is sent off again at once.
            if (item > 0 && item <= 10 && tutorialStep == -1) {
                if (!this.currentTab.locked[this.currentTab.cursor]) {
                    showPanel(true);
                }
                if (this.currentTab.locked[1]) {
                    panelPoint.glideTo(GameScreen.screenWidth, panelPoint.curY >> 8, 250L, this.game.gameTime);
                }
                return;
            }
            // During a removal, fire and the left soft key remove the part, while the right soft
            // key and clear only end the removal.
            if (removing) {
                if (item == -1 || item == -4) {
                    removeSelectedPart();
                    removing = false;
                    this.creature.markerTime = -1L;
                    return;
                }
                if (item == -2 || item == -3) {
                    removing = false;
                    this.creature.markerTime = -1L;
                    return;
                }
            }
        }
        if (tab.slotTab == 1) {
            // The remove entry starts removal mode at the first part of the category, with the
            // marker blinking 250 ms later. Nothing happens when the category has no part.
            if (item == 0) {
                if (this.creature.parts.size() == 0) {
                    return;
                }
                selectedPartIndex = this.creature.indexOfPart(1 << this.selectedCategory);
                if (selectedPartIndex > -1) {
                    removing = true;
                    this.creature.markerTime = this.game.gameTime + 250L;
                    this.creature.selectedPartIndex = selectedPartIndex;
                    selectedPart = (PartSlot) this.creature.parts.elementAt(selectedPartIndex);
                    cursorBar.reset();
                }
            } else {
                // Item 0 is remove and the last item is back, so only slot items 1 to 3 get here;
                // chosenSlot is therefore 0 to 2.
                if (item >= 0 && item < this.currentTab.partCount - 1 && this.game.world.unlockedParts[this.selectedCategory][item] != 0) {
                    chosenSlot = item - 1;
                    if (!placing) {
                        // Choosing a slot clears its new mark on this tab and in game.newParts.
                        this.currentTab.isNew[this.currentTab.cursor + this.currentTab.scroll] = false;
                        this.game.newParts[this.selectedCategory][item] = 0;
                        PartsMenu menu = this.currentTab;
                        // Clear the "new" marks up the tab history once nothing new remains
                        for (int i = 0; i < tabHistory.size() - 1; i++) {
                            if (menu.isNew != null) {
                                int marked = 0;
                                for (int j = 0; j < menu.isNew.length; j++) {
                                    if (menu.isNew[j]) {
                                        marked = 1;
                                        break;
                                    }
                                }
                                if (marked != 0) {
                                    break;
                                }
                                if ((menu = (PartsMenu) tabHistory.elementAt(tabHistory.size() - 1 - i)).isNew != null) {
                                    this.game.newParts[this.selectedCategory][0] = 0;
                                    menu.isNew[menu.cursor + menu.scroll] = false;
                                }
                            }
                        }
                        // Stops marking the parts entry as new on the categories tab.
                        hasNewParts = false;
                        // The chosen slot would give a different ability than the one the creature
                        // has. Message 248, naming the current ability, is shown instead;
                        // confirming it removes the part that gives the current ability and then
                        // places the new one.
                        if (this.creature.ability > -1 && (this.selectedCategory == 8 && chosenSlot == 2 && this.creature.ability != 2
                                || this.selectedCategory == 5 && chosenSlot == 0 && this.creature.ability != 0
                                || this.selectedCategory == 1 && chosenSlot == 2 && this.creature.ability != 3
                                || this.selectedCategory == 7 && chosenSlot == 1 && this.creature.ability != 1)) {
                            GameScreen screen;
                            String abilityName;
                            switch ((screen = this.game).player.ability) {
                                case 0:
                                    abilityName = new StringBuffer().append(screen.strings[85]).append(" ").append(screen.strings[58])
                                            .toString();
                                    break;
                                case 1:
                                    abilityName = new StringBuffer().append(screen.strings[80]).append(" ").append(screen.strings[55])
                                            .toString();
                                    break;
                                case 2:
                                    abilityName = new StringBuffer().append(screen.strings[63]).append(" ").append(screen.strings[51])
                                            .toString();
                                    break;
                                case 3:
                                    abilityName = new StringBuffer().append(screen.strings[78]).append(" ").append(screen.strings[53])
                                            .toString();
                                    break;
                                default:
                                    // Any other ability value uses string 259 as the name.
                                    abilityName = screen.strings[259];
                                    break;
                            }
                            messageId = 248;
                            showText(GameScreen.fillPlaceholder(this.game.strings[248], abilityName), 0, 3);
                            return;
                        }
                        startPlacing();
                        return;
                    }
                    // While a part is already being placed, choosing a slot does nothing.
                    return;
                }
                if (removing) {
                    // Fire removes the highlighted part and moves the highlight to the next part
                    // of the category; once none remain, removal mode ends.
                    if (item == -4) {
                        removeSelectedPart();
                        if (selectedPartIndex > -1) {
                            this.creature.markerTime = this.game.gameTime + 250L;
                            this.creature.selectedPartIndex = selectedPartIndex;
                            selectedPart = (PartSlot) this.creature.parts.elementAt(selectedPartIndex);
                            return;
                        }
                        removing = false;
                        this.creature.markerTime = -1L;
                        return;
                    }
                    // Any other code ends removal. The left soft key then goes on to the exit
                    // handling below.
                    removing = false;
                    this.creature.markerTime = -1L;
                    if (item == -2 || item == -3) {
                        return;
                    }
                }
            }
            if (placing && item < 0) {
                if (item != -4 && item != -1 || !tutorialAdvance || !messageShown) {
                    // Fire while placing adds one more part of the category at the next free
                    // placement. Category 5 does not take extra parts, so placing ends for it, as
                    // it does when no placement is free.
                    if (item == -4 && !messageShown) {
                        Player2 board = this.creature;
                        int category = this.selectedCategory;
                        int variant = this.variantIndex;
                        // The tail, mouth, leg or arm sprites of the current variant start their
                        // tracks 2 and 3 (legs and arms only track 2) before the next part is
                        // added.
                        if (1 << category == 512) {
                            board.tailSprite.tracks[2].play();
                            board.tailSprite.tracks[3].play();
                        } else if (1 << category == 8) {
                            board.world.mouth.tracks[2].play();
                            board.world.mouth.tracks[3].play();
                        } else if (1 << category == 256) {
                            board.leftLegSprites[variant].currentTrack = board.leftLegSprites[variant].tracks[2];
                            board.rightLegSprites[variant].currentTrack = board.rightLegSprites[variant].tracks[2];
                            board.leftLegSprites[variant].tracks[2].play();
                            board.rightLegSprites[variant].tracks[2].play();
                        } else if (1 << category == 64) {
                            board.leftArmSprites[variant].tracks[2].play();
                            board.rightArmSprites[variant].tracks[2].play();
                        }
                        // Starts looking at the current variantIndex and skips placements whose
                        // second byte is 0.
                        this.variantIndex = findAvailableVariant(true);
                        if (this.variantIndex > -1 && this.selectedCategory != 5) {
                            if (this.selectedCategory == 8) {
                                // New legs start on track 4 of their sprite set.
                                this.creature.leftLegSprites[this.variantIndex].currentTrack = this.creature.leftLegSprites[this.variantIndex].tracks[4];
                                this.creature.rightLegSprites[this.variantIndex].currentTrack = this.creature.rightLegSprites[this.variantIndex].tracks[4];
                            }
                            this.creature.addPart(1 << this.selectedCategory, chosenSlot, this.variantIndex);
                            this.creature.sortParts();
                            // After sortParts the parts of one category are consecutive, so the
                            // new part's index is the category's first index plus its count minus
                            // one.
                            int last = this.creature.indexOfPart(1 << this.selectedCategory)
                                    + (this.creature.countParts(1 << this.selectedCategory) - 1);
                            selectedPart = (PartSlot) this.creature.parts.elementAt(last);
                            this.creature.selectedPartIndex = last;
                            if (tutorialStep > -1) {
                                showMessage(181 + tutorialStep, 9);
                            }
                        } else {
                            placing = false;
                            this.creature.markerTime = -1L;
                        }
                        updatePlacedItem();
                        this.creature.updateStats();
                        return;
                    }
                    if (!messageShown && (item == -2 || item == -3)) {
                        selectedPartIndex = this.creature.selectedPartIndex;
                        // This condition holds exactly when selectedCategory is 1 (eyes) and
                        // savedSlot is not -1. In that case the eyes move back to their old slot
                        // and colour, and the ability is cleared if they were in slot 2.
                        if (1 << this.selectedCategory == 2 && (1 << this.selectedCategory != 2 || savedSlot != -1)) {
                            PartSlot part;
                            if ((part = (PartSlot) this.creature.parts.elementAt(selectedPartIndex)).slot == 2) {
                                this.creature.ability = -1;
                            }
                            part.slot = savedSlot;
                            this.creature.eyeColor = savedEyeColor;
                            this.creature.loadPartImages(part.type, part.slot);
                            setSlot(part.type, part.slot);
                            savedSlot = -1;
                            this.creature.updateStats();
                            updatePlacedItem();
                        } else {
                            // Any other cancel removes the part being placed.
                            removeSelectedPart();
                        }
                        placing = false;
                        this.creature.markerTime = -1L;
                        return;
                    }
                } else {
                    // Confirming a tutorial message that advances the tutorial closes it and sets
                    // soft key icons 4 and 8. The tutorial ends after step 5.
                    messageShown = false;
                    this.game.rightSoftkeyIcon = 4;
                    this.game.leftSoftkeyIcon = 8;
                    if (tutorialAdvance && tutorialStep > -1) {
                        tutorialAdvance = false;
                        if (++tutorialStep > 5) {
                            tutorialStep = -1;
                        }
                        return;
                    }
                }
            }
        }
        // Right soft key, clear and the back entry skip this part and are handled in the else
        // branches at the end of the method.
        if (item != -2 && item != -3 && item != this.currentTab.partCount - 1) {
            if (item != -4 && item != -1 || !messageShown) {
                // The left soft key first cancels a placement in the same way as the cancel above,
                // then asks to leave. Message 173 is shown while the creature has no legs,
                // otherwise message 164.
                if (item == -1) {
                    if (placing) {
                        selectedPartIndex = this.creature.selectedPartIndex;
                        if (1 << this.selectedCategory == 2 && (1 << this.selectedCategory != 2 || savedSlot != -1)) {
                            PartSlot part;
                            if ((part = (PartSlot) this.creature.parts.elementAt(selectedPartIndex)).slot == 2) {
                                this.creature.ability = -1;
                            }
                            part.slot = savedSlot;
                            this.creature.eyeColor = savedEyeColor;
                            this.creature.loadPartImages(part.type, part.slot);
                            setSlot(part.type, part.slot);
                            savedSlot = -1;
                            this.creature.updateStats();
                            updatePlacedItem();
                        } else {
                            removeSelectedPart();
                        }
                        placing = false;
                        this.creature.markerTime = -1L;
                    }
                    if ((this.creature.partFlags & 0x100) == 0) {
                        showMessage(173, 9);
                        return;
                    }
                    showMessage(164, 0);
                }
            } else {
                // Confirming a message is handled by the first case that matches: a tutorial
                // message that advances, reset (247), message 223, the ability swap (248), the
                // missing-legs notice, and otherwise leaving with the creature saved.
                if (messageShown && tutorialStep > -1 && tutorialAdvance) {
                    tutorialAdvance = false;
                    if (++tutorialStep > 5) {
                        tutorialStep = -1;
                    }
                    // Step 3 of the tutorial slides the panel in and sets hintTime 500 ms ahead.
                    if (tutorialStep == 3) {
                        showPanel(true);
                        hintTime = this.game.gameTime + 500L;
                    }
                } else if (messageId == 247) {
                    resetStep = 0;
                    updateReset();
                } else if (messageId == 223) {
                    // Message 223 takes its variant from the selected part.
                    this.variantIndex = ((PartSlot) this.creature.parts.elementAt(this.creature.selectedPartIndex)).index;
                } else if (messageId == 248) {
                    // The current category is kept so that placing can continue in it after the
                    // ability part has been removed.
                    int ability = this.creature.ability;
                    int category = this.selectedCategory;
                    // Remove the part that currently provides the ability
                    switch (ability) {
                        case 0:
                            this.selectedCategory = 5;
                            break;
                        case 1:
                            this.selectedCategory = 7;
                            break;
                        case 2:
                            this.selectedCategory = 8;
                            break;
                        case 3:
                            this.selectedCategory = 1;
                            break;
                        default:
                            break;
                    }
                    // Clearing the highlight and glowToggleTime stops the marker and the glow
                    // while the old ability part is removed.
                    this.creature.selectedPartIndex = -1;
                    glowToggleTime = -1L;
                    // removeSelectedPart may wrap selectedPartIndex, so firstIndexOf is looked up
                    // again each pass.
                    do {
                        selectedPartIndex = this.creature.indexOfPart(1 << this.selectedCategory);
                        if (selectedPartIndex <= -1) {
                            break;
                        }
                        removeSelectedPart();
                    } while (this.creature.countParts(1 << this.selectedCategory) > 0);
                    this.selectedCategory = category;
                    startPlacing();
                } else if (messageShown && (this.creature.partFlags & 0x100) == 0) {
                    // Confirming the missing-legs notice outside the tutorial goes back to the
                    // categories tab and then through parts into the legs tab, with the panel
                    // shown.
                    if (tutorialStep == -1) {
                        if (placing) {
                            placing = false;
                            this.creature.markerTime = -1L;
                        }
                        this.selectedCategory = 8;
                        if (!this.currentTab.equals(categoriesTab)) {
                            popTo(categoriesTab);
                        }
                        selectTab(partsTab);
                        selectTab(legsTab);
                        messageShown = false;
                        showPanel(true);
                        return;
                    }
                } else {
                    // Leaves the editor with state 3. The creature's stats are updated, the
                    // world's stored creature is replaced by this one, and the creature is then
                    // reset and its parts sorted.
                    this.game.startLoading();
                    this.game.state = 3;
                    this.creature.updateStats();
                    this.game.world.clearCreature();
                    this.game.world.saveCreature(this.creature);
                    this.game.tick();
                    this.creature.reset(false);
                    this.creature.sortParts();
                }
                // Closing any message puts back the soft key icons that showText saved.
                if (messageShown) {
                    messageShown = false;
                    this.game.rightSoftkeyIcon = savedRightSoftkey;
                    this.game.leftSoftkeyIcon = savedLeftSoftkey;
                    return;
                }
            }
        } else if (!messageShown) {
            // A tab with right soft key icon 9 ignores back.
            if (this.currentTab.rightSoftkey == 9) {
                return;
            }
            // Back on the categories tab opens the editor pause menu instead of leaving.
            if (this.currentTab.equals(categoriesTab) && !messageShown) {
                this.game.menu.setMenu(this.game.menu.editorPauseMenu);
                this.game.menu.layoutPanels();
                this.game.state = 1;
                return;
            }
            if (this.currentTab.slotTab == 1) {
                // Back from a slot tab first glides the creature to the middle and hides the
                // panel; keyEvent calls goBack once the creature has arrived.
                returning = true;
                this.creature.position.glideTo(GameScreen.screenWidth >> 1, 180, 250L, this.game.gameTime);
                showPanel(false);
            } else {
                goBack();
            }
            // Going back during the tutorial sets the step from depth and shows that step's
            // message again. From a slot tab depth is still 3 here, so step 2 is shown.
            if (tutorialStep > -1) {
                switch (depth) {
                    case 1:
                        tutorialStep = 0;
                        break;
                    case 2:
                        tutorialStep = 1;
                        break;
                    case 3:
                        tutorialStep = 2;
                        break;
                    default:
                        break;
                }
                showMessage(181 + tutorialStep, 9);
                return;
            }
        } else if (messageId == 164 || messageId == 247 || messageId == 248) {
            // With a message up, the right soft key, clear and back only close messages 164, 247
            // and 248.
            messageShown = false;
            this.game.rightSoftkeyIcon = savedRightSoftkey;
            this.game.leftSoftkeyIcon = savedLeftSoftkey;
            return;
        }
    }

    /**
     * One editor frame with the frame's key (game action or key code, 0 for none), called by
     * GameScreen.update in state 2. The stepwise jobs run first and take no keys. Keys map as in
     * MenuScreen.keyEvent: left soft key -1, right soft key -2, clear -3, and fire -4 while a
     * message is up or a part is removed; otherwise fire selects the item under the cursor.
     * While placing, right/down (as a tap on the creature) take the next position and fire keeps
     * the part.
     */
    final void keyEvent(int key) {
        // The glow flips every 250 ms for as long as glowToggleTime is not -1.
        if (glowToggleTime > -1L && game.gameTime > glowToggleTime) {
            glowOn = !glowOn;
            glowToggleTime = game.gameTime + 250L;
        }
        // Only one stepwise job runs per frame, in this order: reset, randomize, image reload,
        // return glide. Keys pressed meanwhile are dropped.
        if (resetStep > -1) {
            updateReset();
        } else if (randomizeStep > -1) {
            updateRandomize();
        } else if (partsLoadState > -1) {
            loadPartImages();
        } else if (returning) {
            // Back from a category waits until the creature is back in the middle.
            if (creature.position.curX >> 8 == GameScreen.screenWidth >> 1) {
                returning = false;
                goBack();
            }
        } else if (key == -6 || key == -7 || key == -8) {
            // Turns the raw soft key and clear codes -6, -7 and -8 into the item codes -1, -2 and
            // -3.
            onTabAction(currentTab, key == -6 ? -1 : key == -7 ? -2 : -3);
        } else if (key == 8 || key == 53) {
            if (messageShown && messageId == 184) {
                // A tutorial hint that confirming does not advance (184) is closed, and the
                // tutorial goes on to its next step.
                messageShown = false;
                tutorialStep++;
                game.rightSoftkeyIcon = savedRightSoftkey;
                game.leftSoftkeyIcon = savedLeftSoftkey;
            } else if (placing && !messageShown) {
                // Fire while placing keeps the part where it is and ends placing.
                placing = false;
                creature.markerTime = -1L;
                if (tutorialStep > -1) {
                    showMessage(181 + tutorialStep, 9);
                }
            } else {
                // While a message is shown or a part is being removed, fire becomes -4; otherwise
                // it selects the item under cursor + scroll.
                onTabAction(currentTab, messageShown || removing ? -4 : currentTab.cursor + currentTab.scroll);
            }
        } else if (messageShown) {
            return;
        } else if (placing && (key == 5 || key == 6 || key == 54 || key == 56)) {
            onTabAction(currentTab, -4);
        } else if (removing && (key == 5 || key == 6 || key == 54 || key == 56)) {
            // The next part of the category, wrapping to the first
            int first = creature.indexOfPart(1 << selectedCategory);
            // For example, with the category's parts at 4 to 6 and part 6 selected: 4 + (6 - 4 +
            // 1) % 3 = 4, back to the first part.
            selectedPartIndex = first + (selectedPartIndex - first + 1) % creature.countParts(1 << selectedCategory);
            creature.selectedPartIndex = selectedPartIndex;
            selectedPart = (PartSlot) creature.parts.elementAt(selectedPartIndex);
        } else if (!placing && !removing && (key == 2 || key == 5 || key == 52 || key == 54)) {
            int shown = touchPoints.length;
            if (key == 2 || key == 52) {
                if (currentTab.cursor > 0) {
                    currentTab.cursor--;
                } else if (currentTab.scroll > 0) {
                    currentTab.scroll--;
                }
            } else if (currentTab.cursor < shown - 1) {
                currentTab.cursor++;
            } else if (currentTab.scroll + shown < currentTab.partCount) {
                currentTab.scroll++;
            }
            int item = currentTab.cursor + currentTab.scroll;
            // Only slot entries, not remove or back, become previewSlot.
            if (currentTab.slotTab == 1 && item > 0 && item < currentTab.partCount - 1) {
                previewSlot = item;
            }
            slideInLabel();
        }
    }

    /**
     * Calls goBack until tab is current. tab must be on tabHistory for the loop to end.
     */
    private void popTo(PartsMenu tab) {
        if (currentTab.equals(tab)) {
            return;
        }
        while (!currentTab.equals(tab)) {
            goBack();
        }
    }

    /**
     * Returns to the tab on top of tabHistory with the cursor and scroll it had when it was left.
     * Arriving at categories with no legs outside the tutorial shows notice 173.
     */
    final void goBack() {
        if (tabHistory.size() > 0) {
            selectTab((PartsMenu) tabHistory.pop());
            // selectTab pushed the tab being left; drop it again
            tabHistory.pop();
            if (currentTab != null) {
                // Restores the position that selectTab saved and then reset to 0.
                currentTab.cursor = currentTab.savedCursor;
                currentTab.scroll = currentTab.savedScroll;
            }
        }
        if (currentTab.equals(categoriesTab) && (creature.partFlags & 0x100) == 0 && tutorialStep == -1) {
            showMessage(173, 9);
        }
    }

    /**
     * Removes the part at selectedPartIndex. If parts of the same category remain, the highlight
     * moves to the next one, wrapping to the first; if none remain, the category flag and slot id
     * are cleared.
     */
    private void removeSelectedPart() {
        if (creature.parts.size() > 0) {
            PartSlot part;
            (part = (PartSlot) creature.parts.elementAt(selectedPartIndex)).offsetsA[1] = 1;
            part.offsetsB[1] = 1;
            part.offsetsC[1] = 1;
            part.offsetsD[1] = 1;
            creature.parts.removeElementAt(selectedPartIndex);
            int first;
            // After the removal, the category's parts span first to end - 1. For example, parts 4
            // to 6 with part 6 removed leave 4 and 5; end is 6, so the highlight wraps to 4. With
            // none left, first is -1, so selectedPartIndex becomes -1.
            int end = (first = creature.indexOfPart(1 << selectedCategory)) + creature.countParts(1 << selectedCategory);
            if (selectedPartIndex >= end) {
                selectedPartIndex = first;
            }
            if (selectedPartIndex > -1) {
                creature.selectedPartIndex = selectedPartIndex;
                selectedPart = (PartSlot) creature.parts.elementAt(selectedPartIndex);
            } else {
                // With the category empty, its flag and slot id are cleared.
                creature.partFlags &= ~(1 << selectedCategory);
                creature.partVariants[selectedCategory] = -1;
                // The ability goes when the removed part sat in its type's ability slot: legs slot
                // 2, scales slot 0, eyes slot 2 or shells slot 1.
                if (part.type == 256 && part.slot == 2 && (creature.partFlags & 0x100) == 0
                        || part.type == 32 && part.slot == 0 && (creature.partFlags & 0x20) == 0
                        || part.type == 2 && part.slot == 2 && (creature.partFlags & 2) == 0
                        || part.type == 128 && part.slot == 1 && (creature.partFlags & 0x80) == 0) {
                    creature.ability = -1;
                }
            }
            creature.updateStats();
            updatePlacedItem();
        }
    }

    /**
     * Returns variantIndex if its placement is free, or the next free index moving forward or
     * backward with wrap-around. Returns -1 when every entry in range is taken or variantIndex is
     * -1. For legs (256), arms (64), horns (1) and ears (4), only the first half of the list is
     * searched.
     */
    final int findAvailableVariant(boolean forward) {
        if (this.variantIndex == -1) {
            return -1;
        }
        int variant = this.variantIndex;
        int slotIndex = Player2.gridColumn(1 << selectedCategory);
        Vector variants;
        byte[] data = (byte[]) (variants = game.straightPlacements[creature.torsoVariant][slotIndex]).elementAt(variant);
        int tried = 0;
        int size = variants.size();
        if (1 << selectedCategory == 256 || 1 << selectedCategory == 64 || 1 << selectedCategory == 1 || 1 << selectedCategory == 4) {
            size /= 2;
        }
        // Skip unavailable variants, wrapping around the list
        if (forward) {
            // Each pass moves one entry and counts it. For example, with size 4, entries 2 and 3
            // taken and a start at 2, the search tries 3 and then 0 and returns 0.
            for (; data[1] == 0 && tried < size - 1; data = (byte[]) variants.elementAt(variant)) {
                tried++;
                if (++variant >= size) {
                    variant = 0;
                }
            }
            // If the last entry checked is also taken, all size entries were tried, so the count
            // reaches size and the result is -1.
            if (data[1] == 0 && tried >= size - 1) {
                tried++;
            }
        } else {
            for (; data[1] == 0 && tried < size - 1; data = (byte[]) variants.elementAt(variant)) {
                tried++;
                if (--variant < 0) {
                    variant = size - 1;
                }
            }
            if (data[1] == 0 && tried >= size - 1) {
                tried++;
            }
        }
        if (tried == size) {
            return -1;
        }
        return variant;
    }

    /**
     * Stores value, a slot number, for the category given as a single-bit flag from 1 to 512 at
     * bit index 0 to 9. loadPartImages uses these values in the image file names. Any other flag
     * leaves index at -1, and the array store throws ArrayIndexOutOfBoundsException.
     */
    private void setSlot(int flag, int value) {
        int index = -1;
        switch (flag) {
            case 1:
                index = 0;
                break;
            case 2:
                index = 1;
                break;
            case 4:
                index = 2;
                break;
            case 8:
                index = 3;
                break;
            case 16:
                index = 4;
                break;
            case 32:
                index = 5;
                break;
            case 64:
                index = 6;
                break;
            case 128:
                index = 7;
                break;
            case 256:
                index = 8;
                break;
            case 512:
                index = 9;
                break;
            default:
                break;
        }
        creature.partVariants[index] = value;
    }

    /**
     * Shows text in the message box with softkey as the right icon. It first saves both soft key
     * icons so they can be put back when the message closes.
     */
    private void showText(String text, int softkey, int style) {
        scrollMax = 0;
        scrollOffset = 0;
        totalLines = 0;
        visibleLines = 0;
        this.message = text;
        // The wrap width leaves room for the box border. Twice the font height is added for the
        // box padding.
        char[] chars = game.font.wrapText(this.message, GameScreen.screenWidth - 8 - 10 - 4);
        this.message = new String(chars);
        messageHeight = game.font.measureHeight(chars) + (game.font.maxHeight << 1);
        // Too tall for the screen: rewrap narrower to make room for a scroll bar
        if (messageHeight > GameScreen.screenHeight - 4 - (game.softkeyBar.getHeight() << 1)) {
            messageHeight = GameScreen.screenHeight - 4 - (game.softkeyBar.getHeight() << 1);
            visibleLines = (messageHeight - messageBox.padding) / game.font.lineStep;
            int wrapWidth = GameScreen.screenWidth - 8 - 10 - 4 - 4 - 2;
            char[] wrapped = game.font.wrapText(text, wrapWidth);
            this.message = new String(wrapped);
            totalLines = game.font.measureHeight(wrapped) / game.font.lineStep;
            scrollMax = totalLines - visibleLines;
        }
        messageShown = true;
        savedRightSoftkey = game.rightSoftkeyIcon;
        game.rightSoftkeyIcon = softkey;
        savedLeftSoftkey = game.leftSoftkeyIcon;
        game.leftSoftkeyIcon = 3;
        messageBox.reset();
    }

    /**
     * Shows string id. The tutorial messages 181 to 186 also set whether confirming them advances
     * the tutorial.
     */
    final void showMessage(int id, int softkey) {
        if (id >= 181 && id <= 186) {
            if (id == 184) {
                tutorialAdvance = false;
            } else {
                tutorialAdvance = true;
            }
        }
        messageId = id;
        showText(game.strings[id], softkey, 3);
    }

    /**
     * Reloads one part type's image per call, recoloured for the current body colour. Steps 0 to 6
     * cover legs, arms, tail, mouth, scales, ears and torso in that order, and a step is skipped
     * when its sprite does not exist. The file name uses the category's stored slot id and the
     * palette is a base plus bodyColor. For example, legs with slot id 2 and colour 1 load
     * "player_2_r_leg" with palette 28.
     */
    final void loadPartImages() {
        switch (partsLoadState) {
            case 0:
                if (creature.rightLegSprites[0] != null) {
                    for (int i = 0; i < 3; i++) {
                        try {
                            Image image = GameScreen.loadRecoloredImage(new StringBuffer().append("player_").append(Integer.toString(creature.partVariants[8]))
                                    .append("_r_leg").toString(), game.loadPalette(27 + creature.bodyColor));
                            // Both sides of all three leg sprite sets share one image; arms below
                            // do the same.
                            creature.rightLegSprites[i].sheet.image = image;
                            creature.leftLegSprites[i].sheet.image = image;
                        } catch (Exception e) {}
                    }
                }
                break;
            case 1:
                if (creature.rightArmSprites[0] != null) {
                    for (int i = 0; i < 3; i++) {
                        try {
                            Image image = GameScreen.loadRecoloredImage(new StringBuffer().append("player_").append(Integer.toString(creature.partVariants[6]))
                                    .append("_r_arm").toString(), game.loadPalette(32 + creature.bodyColor));
                            creature.rightArmSprites[i].sheet.image = image;
                            creature.leftArmSprites[i].sheet.image = image;
                        } catch (Exception e) {}
                    }
                }
                break;
            case 2:
                if (creature.tailSprite != null) {
                    try {
                        Image image = GameScreen.loadRecoloredImage(new StringBuffer().append("player_").append(Integer.toString(creature.partVariants[9]))
                                .append("_tail").toString(), game.loadPalette(37 + creature.bodyColor));
                        creature.tailSprite.sheet.image = image;
                    } catch (Exception e) {}
                }
                break;
            case 3:
                if (game.mouth != null) {
                    try {
                        Image image = GameScreen.loadRecoloredImage(new StringBuffer().append("player_").append(Integer.toString(creature.partVariants[3]))
                                .append("_mouth").toString(), game.loadPalette(52 + creature.bodyColor));
                        game.mouth.sheet.image = image;
                    } catch (Exception e) {}
                }
                break;
            case 4:
                if (game.rightScale != null) {
                    try {
                        Image image = GameScreen.loadRecoloredImage(new StringBuffer().append("player_").append(Integer.toString(creature.partVariants[5]))
                                .append("_r_scale").toString(), game.loadPalette(42 + creature.bodyColor));
                        game.rightScale.sheet.image = image;
                        Image centerImage = GameScreen.loadRecoloredImage(new StringBuffer().append("player_").append(Integer.toString(creature.partVariants[5]))
                                .append("_c_scale").toString(), game.loadPalette(42 + creature.bodyColor));
                        game.centreScale.sheet.image = centerImage;
                    } catch (Exception e) {}
                }
                break;
            case 5:
                if (game.rightEar != null) {
                    try {
                        Image image = GameScreen.loadRecoloredImage(new StringBuffer().append("player_").append(Integer.toString(creature.partVariants[2]))
                                .append("_r_ear").toString(), game.loadPalette(47 + creature.bodyColor));
                        game.rightEar.sheet.image = image;
                    } catch (Exception e) {}
                }
                break;
            case 6:
                try {
                    Image image = GameScreen.loadRecoloredImage(new StringBuffer().append("player_").append(Integer.toString(creature.torsoVariant))
                            .append("_torso").toString(), game.loadPalette(57 + creature.bodyColor));
                    game.torso.sheet.image = image;
                    break;
                } catch (Exception e) {
                    break;
                }
            default:
                break;
        }
        // After the torso step the job goes idle and loading is cleared.
        if (++partsLoadState > 6) {
            partsLoadState = -1;
            loading = false;
        }
    }

    /**
     * Marks on the current tab which slot the category's first part occupies. The menu item is the
     * slot plus one, because item 0 is remove; -1 means the category is not on the creature.
     */
    private void updatePlacedItem() {
        if ((creature.partFlags & 1 << selectedCategory) != 0) {
            int first = creature.indexOfPart(1 << selectedCategory);
            PartSlot part = (PartSlot) creature.parts.elementAt(first);
            currentTab.placedItem = part.slot + 1;
            return;
        }
        currentTab.placedItem = -1;
    }

    /**
     * Starts placing a part of selectedCategory at chosenSlot. Parts of this category already
     * on the board move to the new slot instead, and eyes remember their old slot and colour so a
     * cancel can undo the move.
     */
    private void startPlacing() {
        variantIndex = 0;
        if ((creature.partFlags & 1 << selectedCategory) != 0) {
            // If the creature's ability comes from this category, it is cleared here; setAbility
            // below may give it again for the new slot.
            if (selectedCategory == 8 && creature.ability == 2 || selectedCategory == 5 && creature.ability == 0
                    || selectedCategory == 1 && creature.ability == 3 || selectedCategory == 7 && creature.ability == 1) {
                creature.ability = -1;
            }
            // Move the existing parts of this category to the chosen slot
            for (int i = 0; i < creature.parts.size(); i++) {
                PartSlot part;
                if ((part = (PartSlot) creature.parts.elementAt(i)).type == 1 << selectedCategory) {
                    if (1 << selectedCategory == 2) {
                        savedSlot = part.slot;
                        savedEyeColor = creature.eyeColor;
                    }
                    // cursor + scroll - 1 is the slot of the menu item that was chosen.
                    part.slot = currentTab.scroll + currentTab.cursor - 1;
                    creature.loadPartImages(part.type, part.slot);
                    setSlot(part.type, part.slot);
                    creature.setAbility(part.type, part.slot);
                    creature.updateStats();
                }
            }
        }
        placing = true;
        cursorBar.reset();
        // Eyes already on the creature are only moved, never added a second time, so the existing
        // eye part is selected and the method returns.
        if (selectedCategory == 1 && (creature.partFlags & 2) != 0) {
            for (int i = 0; i < creature.parts.size(); i++) {
                PartSlot part;
                if ((part = (PartSlot) creature.parts.elementAt(i)).type == 2) {
                    selectedPart = part;
                    creature.markerTime = game.gameTime + 250L;
                    creature.selectedPartIndex = creature.indexOfPart(1 << selectedCategory);
                    updatePlacedItem();
                    return;
                }
            }
        }
        // Eyes always use variant 0; other categories take the first free placement from 0, and
        // none free ends placing at once.
        if (selectedCategory == 1) {
            variantIndex = 0;
        } else {
            variantIndex = findAvailableVariant(true);
            if (variantIndex == -1) {
                placing = false;
            }
        }
        if (variantIndex > -1) {
            // Newly placed legs start on track 4 when legs are already present.
            if ((creature.partFlags & 0x100) != 0 && selectedCategory == 8) {
                creature.leftLegSprites[variantIndex].currentTrack = creature.leftLegSprites[variantIndex].tracks[4];
                creature.rightLegSprites[variantIndex].currentTrack = creature.rightLegSprites[variantIndex].tracks[4];
            }
            creature.loadPartImages(1 << selectedCategory, chosenSlot);
            creature.addPart(1 << selectedCategory, chosenSlot, variantIndex);
            creature.sortParts();
            int last = creature.indexOfPart(1 << selectedCategory) + (creature.countParts(1 << selectedCategory) - 1);
            selectedPart = (PartSlot) creature.parts.elementAt(last);
            setSlot(1 << selectedCategory, chosenSlot);
            updatePlacedItem();
            if (tutorialStep > -1) {
                showMessage(181 + tutorialStep, 9);
            }
            // The marker on the selected part starts blinking 250 ms from now.
            creature.markerTime = game.gameTime + 250L;
            if (last > -1) {
                creature.selectedPartIndex = last;
                return;
            }
            creature.selectedPartIndex = creature.parts.size() - 1;
            return;
        }
        // Without a free placement, only the slot images are loaded and the tab's placed mark is
        // refreshed.
        creature.loadPartImages(1 << selectedCategory, chosenSlot);
        updatePlacedItem();
    }

    // Menu entries: string ids per slot, 251 for a locked slot
    private int[] buildLabelIds(int firstId, int category) {
        int[] ids;
        (ids = new int[5])[0] = 178;
        ids[4] = 177;
        for (int i = 1; i < 4; i++) {
            if (game.world.unlockedParts[category][i] == 0) {
                ids[i] = 251;
            } else {
                ids[i] = firstId + (i - 1);
            }
        }
        return ids;
    }

    // Description string ids per slot, 252 for a locked slot
    private int[] buildDescriptionIds(int firstId, int category) {
        int[] ids;
        (ids = new int[5])[0] = 0;
        ids[4] = 0;
        for (int i = 1; i < 4; i++) {
            if (game.world.unlockedParts[category][i] == 0) {
                ids[i] = 252;
            } else {
                ids[i] = firstId + (i - 1);
            }
        }
        return ids;
    }

    /**
     * Showing glides the creature left onto the platform, at 6 px plus half the platform width,
     * and slides the panel in from the right edge to leftDialoguePosition in 250 ms. Hiding slides
     * the panel back off the right edge at its current height.
     */
    final void showPanel(boolean show) {
        if (show) {
            creature.position.glideTo(6 + (platformImage.getWidth() >> 1), 180, 250L, game.gameTime);
            panelPoint = new Mover(GameScreen.screenWidth, panelY);
            panelPoint.glideTo(leftDialoguePosition, panelY, 250L, game.gameTime);
            return;
        }
        panelPoint.glideTo(GameScreen.screenWidth, panelPoint.curY >> 8, 250L, game.gameTime);
    }
}
