/*
 * Runs the game's menus as a stack of OptionGroup screens. buildMenus creates the menus from
 * string indices and loads the images. setMenu pushes the menu being left and lays out the new one
 * according to its style: 0 is a centred list, 1 and 5 show scrolling text, 2 shows an icon with a
 * short list of rows, and 4 shows a strip of level frames. paint draws the current menu from that
 * layout. keyEvent and pointerEvent move the selection or scroll and pass chosen rows and soft
 * keys to handleAction, which switches menus, changes game state or returns through popMenu.
 * buildMenus must run before a menu is shown, because setMenu, layoutPanels and paint read the
 * images and menus it creates.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements KeyHandler, whose static languageCodes and languageEnabled tables the product filter,
 * the style 2 loader and buildLevelMenu read.
 */
public final class MenuScreen implements KeyHandler {
    GameScreen game;
    /**
     * The menu being shown. It stays null until the first setMenu, and paint returns at once while
     * it is null. setMenu pushes the old value onto menuStack before replacing it.
     */
    OptionGroup currentMenu;

    
    /**
     * Menus left through setMenu, with the one to return to on top. Each OptionGroup carries its
     * own savedIndex, which popMenu and popToMenu restore when it comes back.
     */
    private Stack menuStack;
    /**
     * Refers to game.player while the style 5 creature view is open. handleAction clears it, and
     * asks for garbage collection, when that view is left.
     */
    private Player2 previewCreature;
    Image headerImage;

    private Image logoImage;
    private Spritesheet arrowSprite;
    /**
     * The selection, dim and lit sheets are indexed by the same strip frame number. The arrow
     * sheet is indexed by GameData.levelAngles instead.
     */
    private Spritesheet selectionSprite;
    private Spritesheet dimStripSprite;
    private Spritesheet litStripSprite;
    
    /**
     * The map shows no banner and ignores banner scrolling until gameTime passes this value.
     * handleAction sets it 200 ms ahead when the map opens while input is unlocked.
     */
    long nextInputTime;
    /**
     * gameTime at which the subtitle blink flips next. paint moves it 500 ms ahead on each flip.
     */
    private long blinkDeadline;
    
    /**
     * Vertical pitch of rows in style 0 menus. The same value sizes the pointer hit bands, so
     * drawing and touch stay aligned.
     */
    private int rowSpacing;
    private int borderWidth;
    /**
     * Index of the first text row shown in scrolled views. dragOffset adds the pixel shift within
     * a row while a drag is in progress.
     */
    int scrollOffset;
    int visibleRowCount;
    int rowCount;
    /**
     * Largest allowed scrollOffset, set by setupPaging. It is -1 when the text fits; otherwise it
     * is rowCount minus visibleRowCount, which is at least 1.
     */
    int maxScroll;
    int bannerHeight;
    /**
     * Row under the cursor in the current menu, copied into savedIndex when another menu is
     * pushed. In style 4 it is a strip frame index, and in style 2 it starts at 1 because row 0 is
     * the text above the choices.
     */
    private int selectedIndex;
    /**
     * Index into game.productTable of the entry shown in style 2. The code only lands on entries
     * whose icon loaded.
     */
    private int selectedLevel;
    /**
     * Completion percent of the level under the map cursor, as returned by computePercent.
     */
    private int percent;
    
    /**
     * Creature view layout. setMenu computes it for style 5, and paint hands it to game.drawPanel.
     */
    private int barX;
    private int barWidth;
    private int barY;
    private int panelX;
    private int headerHeight;
    private int halfWidth;
    private int boxHeight;
    
    /**
     * Slide position of the header. paint turns curY into pixels with >> 8, so Mover positions are
     * kept in 1/256 pixel units.
     */
    Mover headerPos;
    Mover footerPos;
    /**
     * Position of the sliding hint text on the map. setHint recreates it each time the hint
     * changes.
     */
    Mover hintPos;
    OptionGroup soundPromptMenu;
    OptionGroup logoMenu;
    
    private OptionGroup aboutMenu;
    private OptionGroup helpMenu;
    private OptionGroup optionsMenu;
    OptionGroup fullPauseMenu;
    OptionGroup editorPauseMenu;
    private Spritesheet updownSprite;
    
    /**
     * Stays true until the logo menu is left for the first time. Both handleAction and
     * buildLanguageMenu read it.
     */
    private boolean firstRun;
    private boolean blinkOn;
    
    BannerBox banner;
    String bannerText;
    int fallbackY;
    /**
     * Y of the last press handled in a style 0 menu. A new press at exactly the same Y is ignored.
     */
    private int lastPointerY;
    /**
     * Pixel scroll position recorded on press and release: scrollOffset rows times lineStep, minus
     * dragOffset. Drag movement is measured from this value.
     */
    private int dragAnchor;
    /**
     * Pixel shift of the text within the current row; it is zero or negative. Key scrolling resets
     * it to 0.
     */
    private int dragOffset;
    
    /**
     * Number of productTable entries that pass the language rule, counted in createFilteredMenu.
     * At 0, id 17 is dropped from the pause menus. Only above 1 do left and right switch entries
     * in style 2.
     */
    private int validLangCount;
    /**
     * Player sizeLimit saved when the creature view opens. It is put back, together with savedPos,
     * when the view is left outside game mode 2.
     */
    private int savedSizeLimit;
    /**
     * Per-product icon and per-locale label sheets, loaded lazily for style 2. popMenu releases
     * them when the level list is left.
     */
    private Image[] levelIcons;
    private Spritesheet[][] levelLabels;
    /**
     * Set when the chosen info row leads to a confirmation that clears game.running. handleAction
     * tests it on the info menu, and popMenu clears it.
     */
    String pendingName;
    private Mover savedPos;
    
    /**
     * String ids of the rows in the last list built by buildLevelMenu, in display order.
     */
    public Vector iconIds;
    
    OptionGroup statsMenu;
    OptionGroup exitMenu;
    OptionGroup mapMenu;
    OptionGroup reducedMenu;
    OptionGroup restartMenu;
    OptionGroup languageChoice;
    private OptionGroup eraseMenu;
    private OptionGroup quitMenu;
    private OptionGroup pauseMenu;
    private OptionGroup levelListMenu;
    private OptionGroup infoMenu;
    private OptionGroup toggleMenu;
    private OptionGroup newGameMenu;
    private OptionGroup chooseMenu;
    private OptionGroup frontEndMenu;
    private OptionGroup creatureMenu;
    
    /**
     * Sets only firstRun. game, menuStack and the layout values remain unset.
     */
    MenuScreen() { this.firstRun = true; }

    MenuScreen(final GameScreen game) {
        this.firstRun = true;
        this.game = game;
        this.menuStack = new Stack();
        // Row pitch is the font height plus 17 px. With maxHeight 12 it is 29.
        this.rowSpacing = 2 + this.game.font.maxHeight + 15;
        this.borderWidth = 1;
        // Box used for the map banner. paint draws text inside it only once its complete flag is
        // set.
        this.banner = new BannerBox(30, 3169400, 3764628);
    }

    /**
     * Creates the menus from string indices in the current language, so handleAction calls it
     * again after a language change. Images and sprite sheets load only while headerImage is null,
     * so later calls reuse them. The call to layoutPanels at the end reads headerImage.
     */
    final void buildMenus() {
        this.soundPromptMenu = new OptionGroup(this.game, 19, 26, 3, 0);
        this.logoMenu = new OptionGroup(this.game, 0, new short[] { 0 }, 3, 1, 0);
        // The logo menu's blinking subtitle, wrapped to the screen width less 4 px.
        this.logoMenu.subtitle = new String(this.game.font.wrapText(this.game.strings[92], GameScreen.screenWidth - 4));
        this.aboutMenu = new OptionGroup(this.game, 15, 192, 9, 4);
        this.helpMenu = new OptionGroup(this.game, 16, 18, 9, 4);
        this.exitMenu = new OptionGroup(this.game, 175, 191, 3, 9);
        this.restartMenu = new OptionGroup(this.game, 256, 255, 3, 9);
        (this.optionsMenu = new OptionGroup(this.game, 13, new short[] { 19, 20, 284, 22 }, 9, 4, 0)).valueTexts[0] = new String[2];
        // The first two option rows each carry two value texts, at index 0 and 1. setMenu fills
        // their valueIndex from soundEnabled and vibrateOn, and left or right flips them.
        this.optionsMenu.valueTexts[0][0] = " " + this.game.strings[23];
        this.optionsMenu.valueTexts[0][1] = " " + this.game.strings[24];
        this.optionsMenu.valueTexts[1] = new String[2];
        this.optionsMenu.valueTexts[1][0] = " " + this.game.strings[23];
        this.optionsMenu.valueTexts[1][1] = " " + this.game.strings[24];
        // The language menu is built with one argument that differs depending on firstRun.
        this.buildLanguageMenu();
        // Four pause-style variants built from id lists. createFilteredMenu removes id 17 when no
        // product passes. handleAction works out row positions from the variant shown, so these
        // lists and that code must change together.
        this.fullPauseMenu = this.createFilteredMenu(new short[] { 11, 12, 193, 17, 13, 5, 257, 15, 16, 9 });
        this.editorPauseMenu = this.createFilteredMenu(new short[] { 11, 12, 17, 13, 5, 257, 15, 16, 9 });
        this.reducedMenu = this.createFilteredMenu(new short[] { 11, 12, 17, 13, 257, 15, 16, 9 });
        this.frontEndMenu = this.createFilteredMenu(new short[] { 12, 17, 13, 15, 16, 9 });
        this.eraseMenu = new OptionGroup(this.game, 22, 25, 3, 0);
        this.quitMenu = new OptionGroup(this.game, 9, 10, 3, 0);
        this.pauseMenu = new OptionGroup(this.game, 7, 8, 3, 0);
        this.levelListMenu = new OptionGroup(this.game, 17, new short[] { 29, 290, 32 }, 3, 4, 2);
        this.infoMenu = new OptionGroup(this.game, 17, 35, 3, 9);
        this.chooseMenu = new OptionGroup(this.game, 17, 291, 3, 9);
        this.toggleMenu = new OptionGroup(this.game, 27, 28, 3, 9);
        this.statsMenu = new OptionGroup(this.game, 5, 165, 9, 4);
        this.newGameMenu = new OptionGroup(this.game, 12, 93, 3, 0);
        (this.mapMenu = new OptionGroup(4)).options[0] = this.game.strings[195];
        this.creatureMenu = new OptionGroup(5);
        // Loading errors are swallowed by the empty catch, and the sheets already loaded stay in
        // place.
        if (this.headerImage == null) {
            try {
                this.logoImage = Image.createImage("/menu_spore_logo.png");
                this.headerImage = Image.createImage("/menu_header.png");
                this.arrowSprite = new Spritesheet("map_strip_arrow", 37);
                this.litStripSprite = new Spritesheet(Image.createImage("/map_strip.png"), 36);
                this.selectionSprite = new Spritesheet("map_strip_selection", 38);
                // The dim strip is the same map strip image recoloured with palette 74, so dim and
                // lit frames share geometry and indices.
                this.dimStripSprite = new Spritesheet(GameScreen.loadRecoloredImage("map_strip", this.game.loadPalette(74)), 36);
                this.updownSprite = new Spritesheet("updown", 126);
            }
            catch (Exception ex) {}
        }
        this.layoutPanels();
    }

    private void buildLanguageMenu() {
        if (this.firstRun) {
            this.languageChoice = new OptionGroup(this.game, 284, new short[] { 285, 286, 287, 288, 289 }, 3, 9, 0);
        }
        else {
            this.languageChoice = new OptionGroup(this.game, 284, new short[] { 285, 286, 287, 288, 289 }, 3, 4, 0);
        }
    }

    /**
     * Builds a pause-style menu from ids after counting, into validLangCount, the products that
     * pass the language rule. With language "it", entries coded languageCodes[2] are left out;
     * otherwise entries coded languageCodes[3] are. The count is taken only while flashCount is
     * above 0. Example: ten ids with a count of 0 give a nine-row menu without 17.
     */
    private OptionGroup createFilteredMenu(final short[] array) {
        int length = array.length;
        this.validLangCount = 0;
        if (this.game.flashCount > 0) {
            for (int i = 0; i < this.game.productTable.length; ++i) {
                if ((this.game.languageCode.compareTo("it") != 0 || this.game.productTable[i][2].compareTo(KeyHandler.languageCodes[2]) != 0) && (this.game.languageCode.compareTo("it") == 0 || this.game.productTable[i][2].compareTo(KeyHandler.languageCodes[3]) != 0)) {
                    ++this.validLangCount;
                }
            }
        }
        // Entry 17 is only offered when at least one product is available
        if (this.validLangCount <= 0) {
            --length;
        }
        // n is the next free slot in array2. When 17 is kept, array2 is a copy of array in the
        // same order.
        int n = 0;
        final short[] array2 = new short[length];
        for (int j = 0; j < array.length; ++j) {
            if (this.validLangCount > 0 || array[j] != 17) {
                array2[n] = array[j];
                ++n;
            }
        }
        return new OptionGroup(this.game, 124, array2, 3, 4, 0);
    }

    /**
     * Pushes the current menu with its selection, then prepares the new one. It refreshes the
     * option values, wraps the label, builds the statistics text, lays the menu out by style and
     * copies its soft key icons to the game. Selection restarts at 0; popMenu and popToMenu put
     * savedIndex back after calling this.
     */
    final void setMenu(final OptionGroup menu) {
        if (this.currentMenu != null) {
            this.currentMenu.savedIndex = this.selectedIndex;
            this.menuStack.push(this.currentMenu);
        }
        this.currentMenu = menu;
        this.selectedIndex = 0;
        this.dragOffset = 0;
        // The sound and vibrate rows show the stored settings, with value 1 for on and 0 for off.
        if (menu.equals(this.optionsMenu)) {
            this.optionsMenu.valueIndex[0] = (this.game.world.soundEnabled ? 1 : 0);
            this.optionsMenu.valueIndex[1] = (this.game.world.vibrateOn ? 1 : 0);
        }
        if (menu.label != null) {
            // The label is wrapped to the screen width less 4 px before paint draws it in the
            // header.
            menu.label = new String(this.game.font.wrapText(menu.label, GameScreen.screenWidth - 4));
        }
        // The statistics text is rebuilt each time the menu is shown, with ¶ separating lines.
        // Level 1 shows a whole-game summary; other levels list their own categories.
        if (menu.equals(this.statsMenu)) {
            if (this.game.currentLevel == 1) {
                int cappedSum = 0;
                int limitSum = 0;
                String string = "";
                // Completion of level 1 over its first five categories, with each count capped at
                // its limit.
                for (int i = 0; i < 5; ++i) {
                    limitSum += this.game.limits[1][i];
                    cappedSum += Math.min(this.game.world.levelCounts[1][i], this.game.limits[1][i]);
                }
                // Example: limits summing to 40 and capped counts summing to 30 give 30*100/40 =
                // 75%.
                final int levelPercent = Math.min(cappedSum * 100 / limitSum, 100);
                String s = string + this.game.strings[196] + "¶";
                final String levelPercentText = Integer.toString(levelPercent) + "%";
                s = s + GameScreen.fillPlaceholder(this.game.strings[170], levelPercentText) + "¶¶";
                final int[] limitTotals = new int[6];
                final int[] scoreTotals = new int[6];
                int allLimits = 0;
                int allCapped = 0;
                // Totals over 19 levels and 6 categories. Category 5 goes into the per-category
                // totals but not into the overall completion.
                for (int level = 0; level < 19; ++level) {
                    for (int category = 0; category < 6; ++category) {
                        limitTotals[category] += this.game.limits[level][category];
                        scoreTotals[category] += this.game.world.levelCounts[level][category];
                        if (category < 5) {
                            allLimits += this.game.limits[level][category];
                            // Each score is capped by its own limit.
                            allCapped += Math.min(this.game.world.levelCounts[level][category], this.game.limits[level][category]);
                        }
                    }
                }
                String s2 = s + this.game.strings[254];
                // The bonus line puts the number 8000 straight after the filled placeholder. The
                // same 8000 is the bonus target in the overall percent.
                String string3 = s2 + "¶" + GameScreen.fillPlaceholder(this.game.strings[253], Integer.toString(this.game.world.bonusPoints)) + Integer.toString(8000);
                String string4 = string3 + "¶" + GameScreen.fillPlaceholder(this.game.strings[168], Integer.toString(scoreTotals[3])) + "/" + Integer.toString(limitTotals[3]);
                String string5 = string4 + "¶" + GameScreen.fillPlaceholder(this.game.strings[166], Integer.toString(scoreTotals[1])) + "/" + Integer.toString(limitTotals[1]);
                String string6 = string5 + "¶" + GameScreen.fillPlaceholder(this.game.strings[167], Integer.toString(scoreTotals[2])) + "/" + Integer.toString(limitTotals[2]);
                // Category 0 is shown minus category 5, and category 5 gets its own line.
                String string7 = string6 + "¶" + GameScreen.fillPlaceholder(this.game.strings[249], Integer.toString(scoreTotals[0] - scoreTotals[5]));
                String string8 = string7 + "¶" + GameScreen.fillPlaceholder(this.game.strings[250], Integer.toString(scoreTotals[5]));
                // Half of the overall percent comes from capped category progress and half from
                // bonus points, each part capped at 50. Example: 300 of 600 capped gives 25, and
                // 4000 bonus points give 4000*50/8000 = 25, so 50%.
                final String overallPercentText = Integer.toString(Math.min(allCapped * 50 / allLimits, 50) + Math.min(this.game.world.bonusPoints * 50 / 8000, 50)) + "%";
                final String string10 = string8 + "¶" + GameScreen.fillPlaceholder(this.game.strings[170], overallPercentText);
                menu.options[0] = string10;
            }
            else {
                int limitSum = 0;
                int cappedSum = 0;
                // The level title is strings[195 + currentLevel].
                String text = this.game.strings[196 + this.game.currentLevel - 1];
                for (int category = 0; category < 5; ++category) {
                    final short limit = this.game.limits[this.game.currentLevel][category];
                    final int capped = Math.min(this.game.world.levelCounts[this.game.currentLevel][category], this.game.limits[this.game.currentLevel][category]);
                    // Categories with a zero limit are not listed but still add to the sums. A
                    // category that reached its limit shows strings[172] instead of a count, e.g.
                    // 3/5 versus that word.
                    if (limit > 0) {
                        String shown;
                        if (capped < limit) {
                            shown = Integer.toString(capped) + "/" + Integer.toString(limit);
                        }
                        else {
                            shown = this.game.strings[172];
                        }
                        text = text + "¶" + GameScreen.fillPlaceholder(this.game.strings[category + 165], shown);
                    }
                    limitSum += limit;
                    cappedSum += capped;
                }
                // The two lines for categories 0 and 5 appear only when the level has a category 0
                // limit.
                if (this.game.limits[this.game.currentLevel][0] > 0) {
                    final String string12 = text + "¶" + GameScreen.fillPlaceholder(this.game.strings[249], Integer.toString(this.game.world.levelCounts[this.game.currentLevel][0] - this.game.world.levelCounts[this.game.currentLevel][5]));
                    text = string12 + "¶" + GameScreen.fillPlaceholder(this.game.strings[250], Integer.toString(this.game.world.levelCounts[this.game.currentLevel][5]));
                }
                // A level with no limits counts as 100%, which also avoids dividing by zero.
                // computePercent returns 0 in that case.
                int levelPercent = 100;
                if (limitSum > 0) {
                    levelPercent = Math.min(cappedSum * 100 / limitSum, 100);
                }
                final String percentText = Integer.toString(levelPercent) + "%";
                final String percentLine = GameScreen.fillPlaceholder(this.game.strings[170], percentText);
                final String string15 = text + "¶" + percentLine;
                menu.options[0] = string15;
            }
        }
        // Style 0 is a centred list. Rows flagged in optionPressed are left out of lineCount and
        // out of the width calculation.
        if (menu.style == 0) {
            int widest = 0;
            menu.lineCount = 0;
            for (int row = 0; row < menu.options.length; ++row) {
                if (!menu.optionPressed[row]) {
                    ++menu.lineCount;
                    int width = this.game.font.measureWidth(menu.options[row]);
                    menu.optionWidths[row] = width;
                    // A row with a valueIndex of 0 or more also shows its current value, plus a 4 px
                    // gap.
                    if (menu.valueIndex[row] >= 0) {
                        width += 4 + this.game.font.measureWidth(this.currentMenu.valueTexts[row][this.currentMenu.valueIndex[row]]);
                    }
                    widest = Math.max(width, widest);
                }
            }
            // Every row shares one left edge, which centres the widest row. Example: a screen 240
            // wide with a widest row of 100 gives x 70.
            final int left = (GameScreen.screenWidth >> 1) - (widest >> 1);
            for (int row = 0; row < menu.optionX.length; ++row) {
                menu.optionX[row] = left;
            }
            int shift = 0;
            // Counts the rows that fit inside a 4 px margin. At most 4 rows are placed; if the
            // screen is too short even for those, the full height is used instead.
            this.visibleRowCount = (GameScreen.screenHeight - 4) / this.rowSpacing;
            int shownRows = Math.min(4, menu.lineCount);
            final int height = GameScreen.screenHeight;
            if (shownRows > this.visibleRowCount) {
                this.visibleRowCount = GameScreen.screenHeight / this.rowSpacing;
                shownRows = this.visibleRowCount;
            }
            if (shownRows > 4) {
                shift = 0 + this.rowSpacing;
            }
            // The style 0 menu keeps the Y of the first row in firstRowY, vertically
            // centred; paint and pointerEvent read it that way.
            menu.firstRowY = shift + (height >> 1) - (0 + shownRows * this.rowSpacing >> 1) + (this.rowSpacing >> 1);
            // Moves the starting selection past pressed or hidden rows, and wraps to 0 when none
            // remain after it.
            while (this.selectedIndex < menu.optionPressed.length && (menu.optionPressed[this.selectedIndex] || !menu.optionVisible[this.selectedIndex])) {
                ++this.selectedIndex;
            }
            if (this.selectedIndex >= menu.optionPressed.length) {
                this.selectedIndex = 0;
            }
        }
        else if (menu.style == 1) {
            // Width leaves 14 px for the scrollbar, 2 px margin and twice borderWidth for the
            // border.
            menu.options[0] = new String(this.game.font.wrapText(menu.options[0], GameScreen.screenWidth - 14 - 2 - (this.borderWidth << 1)));
            // The text box top sits at half the header height plus 7 px. setupPaging receives the
            // height left above the soft key bar.
            final int top = (this.headerImage.getHeight() >> 1) + 7;
            this.setupPaging(menu, GameScreen.screenHeight - top - 7 - this.game.softkeyBar.getHeight());
            this.scrollOffset = 0;
        }
        else if (menu.style == 2) {
            // Style 2 lazily loads, for each productTable entry, an icon named after the code in
            // column 2 and label sheets for each locale. Entries excluded by the language rule
            // keep a null icon, so the chooser and its arrows skip them.
            try {
                if (this.levelIcons == null) {
                    this.levelIcons = new Image[this.game.productTable.length];
                    this.levelLabels = new Spritesheet[this.game.productTable.length][];
                    for (int n20 = 0; n20 < this.game.productTable.length; ++n20) {
                        this.levelLabels[n20] = new Spritesheet[5];
                        if (this.game.productTable[n20][2] != null) {
                            if ((this.game.languageCode.compareTo("it") != 0 && this.game.productTable[n20][2].compareTo(KeyHandler.languageCodes[3]) == 0) || (this.game.languageCode.compareTo("it") == 0 && this.game.productTable[n20][2].compareTo(KeyHandler.languageCodes[2]) == 0)) {
                                continue;
                            }
                            this.levelIcons[n20] = Image.createImage("/" + this.game.productTable[n20][2].toLowerCase() + ".png");
                            for (int n21 = 0; n21 < KeyHandler.languageCodes.length; ++n21) {
                                if (KeyHandler.languageCodes[n21].compareTo(this.game.productTable[n20][2]) == 0 && KeyHandler.languageEnabled[n21]) {
                                    // Each languageCodes index owns four consecutive frames; index
                                    // 2 gives 117 + 4 = 121 up to 124. The Italian slot reuses the
                                    // English sheet.
                                    this.levelLabels[n20][0] = new Spritesheet(String.valueOf(this.game.productTable[n20][2].toLowerCase()) + "_en", 117 + (n21 - 1 << 2));
                                    this.levelLabels[n20][1] = new Spritesheet(String.valueOf(this.game.productTable[n20][2].toLowerCase()) + "_fr", 117 + (n21 - 1 << 2) + 1);
                                    this.levelLabels[n20][3] = new Spritesheet(String.valueOf(this.game.productTable[n20][2].toLowerCase()) + "_de", 117 + (n21 - 1 << 2) + 2);
                                    this.levelLabels[n20][4] = new Spritesheet(String.valueOf(this.game.productTable[n20][2].toLowerCase()) + "_es", 117 + (n21 - 1 << 2) + 3);
                                    this.levelLabels[n20][2] = new Spritesheet(String.valueOf(this.game.productTable[n20][2].toLowerCase()) + "_en", 117 + (n21 - 1 << 2));
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex2) {}
            // Starts on the first entry that has an icon. Selection 1 is the first choice under
            // the text row.
            for (this.selectedLevel = 0; this.levelIcons[this.selectedLevel] == null; ++this.selectedLevel) {}
            this.selectedIndex = 1;
            // buildLevelMenu replaces both levelListMenu and currentMenu with a fresh group for
            // that entry, without pushing.
            this.buildLevelMenu(this.selectedLevel);
        }
        else if (menu.style == 4) {
            // Style 4 is the map. For levels below 14, the cursor starts at the frame
            // GameData.levelOrder gives for the current level.
            if (this.game.currentLevel < 14) {
                this.selectedIndex = GameData.levelOrder[this.game.currentLevel];
            }
            // The hint shows the level name, its percent and strings[172]; setHint restarts its
            // slide.
            this.percent = this.computePercent(GameData.levelOrder[this.selectedIndex]);
            this.currentMenu.options[0] = this.game.strings[195 + GameData.levelOrder[this.selectedIndex]] + " - " + Integer.toString(this.percent) + "% " + this.game.strings[172];
            this.setHint(this.currentMenu.options[0]);
            this.game.selectedItem = 0;
            // The HUD bar starts half its frame height above the top, plus 8 px down.
            this.game.hudBarPos = new Mover(0, -(this.game.hudBar.frameHeights[0] >> 1) + 8);
        }
        else if (menu.style == 5) {
            // Style 5 is the creature view. Its setup runs between startLoading and endLoading,
            // with game.tick calls between the steps.
            this.game.startLoading();
            this.game.tick();
            this.game.tick();
            this.halfWidth = GameScreen.screenWidth >> 1;
            // The stats panel takes the right half less 4 px, and the creature box fills the left.
            // boxHeight is four attribute icon heights plus 8 px.
            this.panelX = GameScreen.screenWidth - 4 - this.halfWidth;
            this.headerHeight = this.headerImage.getHeight();
            this.boxHeight = (this.game.attributeIcons.frameHeights[0] << 2) + 8;
            this.barX = this.panelX + 4;
            // The bar width leaves room for the icon width plus 14 px of padding inside the panel.
            this.barWidth = this.halfWidth - 8 - this.game.attributeIcons.frameWidths[0] - 4 - 2;
            this.barY = this.headerImage.getHeight() + (this.game.attributeIcons.cropHeights[0] >> 1) + 4;
            this.game.tick();
            this.previewCreature = this.game.player;
            this.game.tick();
            // Player size and position are saved here so the creature menu can restore them on exit.
            this.savedSizeLimit = this.game.player.sizeLimit;
            this.savedPos = this.game.player.position.copy();
            // The preview reuses the player object: it is moved to the centre of the left box and
            // given sizeLimit 192. That is why the old values are saved first.
            this.previewCreature.position = new Mover(4 + (GameScreen.screenWidth - this.halfWidth - 12 >> 1), this.headerImage.getHeight() + (this.boxHeight >> 1));
            this.previewCreature.sizeLimit = 192;
            // options[1] is the title drawn under the HUD, and options[0] is the scrolling body
            // built line by line.
            menu.options[1] = this.game.strings[257];
            menu.options[0] = this.game.strings[258];
            this.game.tick();
            // An ability of -1 shows strings[259]; otherwise the line is strings[260 + ability].
            if (this.game.player.ability > -1) {
                menu.options[0] += "¶" + this.game.strings[260 + this.game.player.ability];
            }
            else {
                menu.options[0] += "¶" + this.game.strings[259];
            }
            menu.options[0] += "¶" + this.game.strings[264];
            // Without a maxed stat a single strings[265] line is shown. Otherwise there is one
            // line per stat slot at level 6, from strings[266 + slot].
            if (!this.game.player.hasMaxedStat) {
                menu.options[0] += "¶" + this.game.strings[265];
            }
            else {
                for (int slot = 0; slot < this.game.player.statLevels.length; ++slot) {
                    if (this.game.player.statLevels[slot] == 6) {
                        menu.options[0] += "¶" + this.game.strings[266 + slot];
                    }
                }
            }
            final int[] limitTotals = new int[6];
            final int[] scoreTotals = new int[6];
            for (int level = 0; level < 19; ++level) {
                for (int category = 0; category < 6; ++category) {
                    limitTotals[category] += this.game.limits[level][category];
                    scoreTotals[category] += this.game.world.levelCounts[level][category];
                }
            }
            this.game.tick();
            menu.options[0] += "¶" + GameScreen.fillPlaceholder(this.game.strings[249], Integer.toString(scoreTotals[0] - scoreTotals[5]));
            menu.options[0] += "¶" + GameScreen.fillPlaceholder(this.game.strings[250], Integer.toString(scoreTotals[5]));
            menu.options[0] += "¶" + GameScreen.fillPlaceholder(this.game.strings[270], Integer.toString(scoreTotals[4]));
            this.game.selectedItem = 0;
            this.game.hudBarPos = new Mover(0, -(this.game.hudBar.frameHeights[0] >> 1) + 8);
            // The text box starts 2 px under the creature box and runs down to the soft key bar.
            final int listTop = this.headerHeight + this.boxHeight + 2;
            this.setupPaging(menu, GameScreen.screenHeight - listTop - this.game.softkeyBar.getHeight());
            this.scrollOffset = 0;
            this.game.endLoading();
        }
        // Each menu's leftSoftkey and rightSoftkey become the soft-key labels shown while it is active.
        this.game.leftSoftkeyIcon = this.currentMenu.leftSoftkey;
        this.game.rightSoftkeyIcon = this.currentMenu.rightSoftkey;
    }

    /**
     * Goes back to the previous menu. setMenu pushes the menu being left, so the second pop
     * discards it and it cannot be returned to. The savedIndex of the restored menu is applied
     * except in style 2, which keeps the selection of 1 set by buildLevelMenu. With an empty stack
     * nothing changes apart from pendingName and the cached level images.
     */
    private void popMenu() {
        this.pendingName = null;
        // Leaving the level list frees its images; setMenu loads them again next time.
        if (this.currentMenu.equals(this.levelListMenu)) {
            this.levelIcons = null;
            this.levelLabels = null;
        }
        if (this.menuStack.size() > 0) {
            this.setMenu((OptionGroup)this.menuStack.pop());
            this.menuStack.pop();
            if (this.currentMenu.style != 2) {
                if (this.currentMenu != null) {
                    this.selectedIndex = this.currentMenu.savedIndex;
                }
                // A restored index that points at a pressed or hidden row moves forward to the
                // next usable row, or to 0.
                while (this.selectedIndex < this.currentMenu.optionPressed.length && (this.currentMenu.optionPressed[this.selectedIndex] || !this.currentMenu.optionVisible[this.selectedIndex])) {
                    ++this.selectedIndex;
                }
                if (this.selectedIndex >= this.currentMenu.optionPressed.length) {
                    this.selectedIndex = 0;
                }
            }
            // Returning to the options menu on row 2 or 3 restores leftSoftkeyIcon to 3, matching the
            // arrow-key handling.
            if (this.currentMenu.equals(this.optionsMenu) && (this.selectedIndex == 3 || this.selectedIndex == 2)) {
                this.game.leftSoftkeyIcon = 3;
            }
        }
    }

    /**
     * Unwinds the stack to menu, or until the stack is empty, then shows menu with its saved
     * selection. Popping sets currentMenu directly, and the push made by the final setMenu is
     * removed again. Example: with erase showing and a stack of logo, pause, options, it pops
     * options, pause and logo, then stops with logo current and the stack empty.
     */
    private void popToMenu(final OptionGroup menu) {
        while (!this.currentMenu.equals(menu) && this.menuStack.size() > 0) {
            if (this.menuStack.size() > 0) {
                this.currentMenu = (OptionGroup)this.menuStack.pop();
                if (this.currentMenu != null) {
                    this.selectedIndex = this.currentMenu.savedIndex;
                }
            }
        }
        // Keeps the selection of the menu reached, because setMenu resets selectedIndex.
        menu.savedIndex = this.selectedIndex;
        this.setMenu(menu);
        this.menuStack.pop();
        this.selectedIndex = menu.savedIndex;
        while (this.selectedIndex < menu.optionPressed.length && (menu.optionPressed[this.selectedIndex] || !menu.optionVisible[this.selectedIndex])) {
            ++this.selectedIndex;
        }
        if (this.selectedIndex >= menu.optionPressed.length) {
            this.selectedIndex = 0;
        }
    }

    /**
     * The header and footer both start off screen. startBounce is given their resting places: -8
     * for the header, and 8 px below the top of the soft key bar for the footer.
     */
    final void layoutPanels() {
        (this.headerPos = new Mover(0, -this.headerImage.getHeight())).startBounce(0, -8);
        (this.footerPos = new Mover(0, GameScreen.screenHeight + this.game.softkeyBar.getHeight())).startBounce(1, GameScreen.screenHeight - this.game.softkeyBar.getHeight() + 8);
    }

    /**
     * Draws the current menu: header and label, the blinking subtitle, then the body by style.
     * Positions follow the layout from setMenu and the hit tests in pointerEvent, so a change to
     * one needs the same change in the others.
     */
    final void paint(final Graphics graphics) {
        if (this.currentMenu == null) {
            return;
        }
        if (this.currentMenu.label != null) {
            // headerPos.curY >> 8 turns the Mover value into pixels. The header is drawn anchored
            // at the right edge and again as a region from the left.
            graphics.drawImage(this.headerImage, GameScreen.screenWidth, this.headerPos.curY >> 8, 24);
            RegionScreen.drawImageRegion(graphics, this.headerImage, 0, 0, this.headerImage.getWidth(), this.headerImage.getHeight(), 2, 0, this.headerPos.curY >> 8, 20);
            // The logo menu shows the logo image and strings[283] instead of its label.
            if (this.currentMenu.equals(this.logoMenu)) {
                graphics.drawImage(this.logoImage, GameScreen.screenWidth >> 1, 2, 17);
                this.game.creatureFont.drawText(graphics, this.game.strings[283], GameScreen.screenWidth >> 1, 2 + this.logoImage.getHeight(), 17);
            }
            else {
                this.game.fontBig.drawText(graphics, this.currentMenu.label, GameScreen.screenWidth >> 1, (this.headerPos.curY >> 8) + (this.headerImage.getHeight() >> 1), 3);
            }
        }
        if (this.currentMenu.subtitle != null) {
            // Flips blinkOn once gameTime passes blinkDeadline, so the subtitle is shown for 500
            // ms and hidden for 500 ms.
            if (this.game.gameTime > this.blinkDeadline) {
                this.blinkDeadline = this.game.gameTime + 500L;
                this.blinkOn = !this.blinkOn;
            }
            if (this.blinkOn) {
                this.game.font.drawText(graphics, this.currentMenu.subtitle, GameScreen.screenWidth >> 1, GameScreen.screenHeight - this.game.softkeyBar.getHeight(), 33);
            }
        }
        if (this.currentMenu.style == 0 || this.currentMenu.style == 1) {
            if (this.currentMenu.style == 0) {
                int rowY = this.currentMenu.firstRowY;
                if (this.currentMenu.lineCount > 4) {
                    this.updownSprite.draw(graphics, GameScreen.screenWidth >> 1, rowY - this.game.font.maxHeight - 2, 0, 33);
                }
                // Lists longer than 4 rows show a 4-row window around the selection. Example: with
                // 7 rows and selection 6, firstRow is max(4, 0) = 4, capped at 7 - 4 = 3, so rows
                // 3 to 6 are drawn.
                int firstRow = 0;
                int endRow = this.currentMenu.lineCount;
                if (this.currentMenu.lineCount > 4) {
                    firstRow = Math.max(this.selectedIndex - 2, 0);
                    if (firstRow > this.currentMenu.lineCount - 4) {
                        firstRow = this.currentMenu.lineCount - 4;
                    }
                    endRow = Math.min(firstRow + 4, this.currentMenu.lineCount);
                }
                for (int i = firstRow; i < endRow; ++i) {
                    TextRenderer textRenderer = this.game.font;
                    if (i == this.selectedIndex) {
                        textRenderer = this.game.highlightFont;
                    }
                    // Value rows are laid out as option, colon and value with 2 px gaps, centred
                    // as one group. When selected, lock arrows frame both ends.
                    if (this.currentMenu.valueIndex[i] > -1) {
                        final int groupWidth = this.game.font.measureWidth(this.currentMenu.options[i]) + 4 + this.game.font.measureWidth(this.currentMenu.valueTexts[i][this.currentMenu.valueIndex[i]]);
                        final int textX = GameScreen.screenWidth - groupWidth >> 1;
                        textRenderer.drawText(graphics, this.currentMenu.options[i], textX, rowY, 6);
                        final int colonX = textX + (textRenderer.measureWidth(this.currentMenu.options[i]) + 2);
                        textRenderer.drawText(graphics, ":", colonX, rowY, 6);
                        final int valueX = colonX + (textRenderer.measureWidth(":") + 2);
                        textRenderer.drawText(graphics, this.currentMenu.valueTexts[i][this.currentMenu.valueIndex[i]], valueX, rowY, 6);
                        final int endX = valueX + (textRenderer.measureWidth(this.currentMenu.valueTexts[i][this.currentMenu.valueIndex[i]]) + 2);
                        if (i == this.selectedIndex) {
                            this.game.lockArrows.draw(graphics, (GameScreen.screenWidth - groupWidth >> 1) - 2, rowY - (textRenderer.maxHeight >> 2) + 1, 4, 10);
                            this.game.lockArrows.draw(graphics, endX, rowY - (textRenderer.maxHeight >> 2) + 1, 12, 6);
                        }
                    }
                    else {
                        textRenderer.drawText(graphics, this.currentMenu.options[i], GameScreen.screenWidth >> 1, rowY, 3);
                    }
                    rowY += this.rowSpacing;
                }
                if (this.currentMenu.lineCount > 4) {
                    this.updownSprite.draw(graphics, GameScreen.screenWidth >> 1, rowY - 15, 1, 17);
                }
            }
            else {
                // A maxScroll of -1 means setupPaging found that the text fits, so it is drawn
                // centred without a box or scrollbar.
                if (this.maxScroll < 0) {
                    this.game.font.drawText(graphics, this.currentMenu.options[0], GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
                    return;
                }
                final int top = (this.headerImage.getHeight() >> 1) + 7;
                this.drawListBox(graphics, top, GameScreen.screenHeight - top - 7 - (this.game.softkeyBar.getHeight() >> 1));
            }
        }
        else if (this.currentMenu.style == 2) {
            // Takes the height between header and soft key bar plus 16 px, minus the icon, the
            // text and two line steps, and splits it into five equal gaps. The gaps are used above
            // the icon, below it and between the text and the rows.
            final int gap = (GameScreen.screenHeight - this.headerImage.getHeight() - this.game.softkeyBar.getHeight() + 16 - (this.levelIcons[this.selectedLevel].getHeight() + this.game.font.measureHeight(this.currentMenu.options[0].toCharArray()) + (this.game.font.lineStep << 1))) / 5;
            final int iconY = this.headerImage.getHeight() + gap - 8;
            graphics.drawImage(this.levelIcons[this.selectedLevel], GameScreen.screenWidth >> 1, iconY, 17);
            // Label sheets are stored per locale as 0 en, 1 fr, 2 it, 3 de and 4 es. An unknown or
            // missing language uses 0.
            int localeIndex;
            if (this.game.world.language != null) {
                if (this.game.world.language.compareTo("fr") == 0) {
                    localeIndex = 1;
                }
                else if (this.game.world.language.compareTo("it") == 0) {
                    localeIndex = 2;
                }
                else if (this.game.world.language.compareTo("de") == 0) {
                    localeIndex = 3;
                }
                else if (this.game.world.language.compareTo("es") == 0) {
                    localeIndex = 4;
                }
                else {
                    localeIndex = 0;
                }
            }
            else {
                localeIndex = 0;
            }
            if (this.levelLabels[this.selectedLevel] != null && this.levelLabels[this.selectedLevel][localeIndex] != null) {
                this.levelLabels[this.selectedLevel][localeIndex].draw(graphics, GameScreen.screenWidth >> 1, iconY, 0, 17);
            }
            final int arrowY = iconY + (this.levelIcons[this.selectedLevel].getHeight() >> 1);
            // The side arrows appear only when left and right can switch entries.
            if (this.validLangCount > 1) {
                this.game.levelSelectArrows.draw(graphics, (GameScreen.screenWidth >> 1) - (this.levelIcons[this.selectedLevel].getWidth() >> 1) - 2, arrowY, 4, 10);
                this.game.levelSelectArrows.draw(graphics, (GameScreen.screenWidth >> 1) + (this.levelIcons[this.selectedLevel].getWidth() >> 1) + 2, arrowY, 12, 6);
            }
            int textY = arrowY + ((this.levelIcons[this.selectedLevel].getHeight() >> 1) + gap);
            this.game.font.drawText(graphics, this.currentMenu.options[0], GameScreen.screenWidth >> 1, textY, 17);
            int optionY = textY + (this.game.font.measureHeight(this.currentMenu.options[0].toCharArray()) + gap);
            // Rows 1 onwards are the choices under the text, one line step plus 2 px apart; the
            // selected row uses highlightFont.
            for (int j = 1; j < this.currentMenu.options.length; ++j) {
                TextRenderer renderer = this.game.font;
                if (this.selectedIndex == j) {
                    renderer = this.game.highlightFont;
                }
                renderer.drawText(graphics, this.currentMenu.options[j], GameScreen.screenWidth >> 1, optionY, 17);
                optionY += renderer.lineStep + 2;
            }
        }
        else if (this.currentMenu.style == 4) {
            GameScreen.drawBackground(graphics, this.game.editorBackground);
            // The strip is centred halfway down the space under the HUD background plus 7 px.
            final int stripTop = this.game.hudBackground.getHeight() + 7;
            final int stripY = stripTop + (GameScreen.screenHeight - stripTop >> 1);
            for (int k = 0; k < this.litStripSprite.frameCount; ++k) {
                // A frame is lit when its level was visited, or for level 1 outside hard mode.
                // Otherwise the recoloured dim frame is drawn.
                if ((GameData.levelOrder[k] == 1 && !this.game.world.hardMode) || this.game.world.visitedLevels[GameData.levelOrder[k]]) {
                    this.litStripSprite.draw(graphics, GameScreen.screenWidth >> 1, stripY, k, 3);
                }
                else {
                    this.dimStripSprite.draw(graphics, GameScreen.screenWidth >> 1, stripY, k, 3);
                }
            }
            this.selectionSprite.draw(graphics, GameScreen.screenWidth >> 1, stripY, this.selectedIndex, 3);
            // The arrow frame for the current level comes from GameData.levelAngles and is drawn
            // only for levels up to 13.
            if (this.game.currentLevel <= 13) {
                this.arrowSprite.draw(graphics, GameScreen.screenWidth >> 1, stripY, GameData.levelAngles[this.game.currentLevel], 3);
            }
            final String score = Integer.toString(this.game.world.bonusPoints) + "/" + Integer.toString(this.game.bonusTarget);
            this.game.percentFont.drawText(graphics, score, GameScreen.screenWidth - 2, this.game.hudBackground.getHeight() + 2, 24);
            // The clip keeps the sliding hint between x 4 and 26 px from the right edge; the full
            // clip is restored right after.
            graphics.setClip(4, 0, GameScreen.screenWidth - 30, GameScreen.screenHeight);
            this.game.font.drawText(graphics, this.currentMenu.options[0], this.hintPos.curX >> 8, this.hintPos.curY >> 8, 36);
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            this.game.render(graphics);
            // The banner shows only until the first select locks input, and not before
            // nextInputTime.
            if (!this.game.world.inputLocked && this.game.gameTime > this.nextInputTime) {
                // When maxScroll is above 0 the banner text scrolls by whole lines of lineStep.
                // The rows, thumb and frame use visibleRowCount, rowCount and maxScroll as
                // setupPaging last set them.
                if (this.maxScroll > 0) {
                    this.bannerHeight = GameScreen.screenHeight - (this.game.softkeyBar.getHeight() << 1) - 4;
                    this.banner.draw(graphics, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, GameScreen.screenWidth - 14, this.bannerHeight);
                    if (this.banner.complete) {
                        final int textTop = (GameScreen.screenHeight >> 1) - (this.visibleRowCount * this.game.font.lineStep >> 1);
                        graphics.setClip(0, textTop, GameScreen.screenWidth, this.visibleRowCount * this.game.font.lineStep);
                        this.game.font.drawText(graphics, this.bannerText, (GameScreen.screenWidth >> 1) - 3, textTop - this.scrollOffset * this.game.font.lineStep, 17);
                        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        graphics.setColor(16777215);
                        graphics.drawRect(GameScreen.screenWidth - 7 - 4 - 2, textTop, 2, this.visibleRowCount * this.game.font.lineStep);
                        // The thumb height is the visible height divided into maxScroll + 1 steps.
                        // Example: 10 rows of 13 px with maxScroll 4 give 26 px, and offset 2 puts
                        // the thumb 52 px down. At the last offset it is pinned to the bottom, so
                        // integer rounding leaves no gap.
                        final int thumbHeight = this.visibleRowCount * this.game.font.lineStep / (this.maxScroll + 1);
                        final int thumbY = textTop + this.scrollOffset * thumbHeight;
                        if (this.scrollOffset == this.maxScroll) {
                            graphics.fillRect(GameScreen.screenWidth - 7 - 4 - 2, textTop + this.visibleRowCount * this.game.font.lineStep - thumbHeight, 2, thumbHeight);
                        }
                        else {
                            graphics.fillRect(GameScreen.screenWidth - 7 - 4 - 2, thumbY, 2, thumbHeight);
                        }
                    }
                }
                else {
                    // A banner that needs no scrolling uses fallbackY as its box height, with the
                    // text centred.
                    this.banner.draw(graphics, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, GameScreen.screenWidth - 14, this.fallbackY);
                    if (this.banner.complete) {
                        this.game.font.drawText(graphics, this.bannerText, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
                    }
                }
            }
        }
        else if (this.currentMenu.style == 5) {
            // In the creature box, three rounded rectangles give a 1 px frame, and the last one
            // stops a fifth short so the bottom band keeps the second fill.
            GameScreen.drawBackground(graphics, this.game.editorBackground);
            graphics.setColor(16777215);
            graphics.fillRoundRect(4, this.headerHeight, GameScreen.screenWidth - this.halfWidth - 12, this.boxHeight, 20, 20);
            graphics.setColor(10860221);
            graphics.fillRoundRect(5, this.headerHeight + 1, GameScreen.screenWidth - this.halfWidth - 12 - 2, this.boxHeight - 2, 20, 20);
            graphics.setColor(3562085);
            graphics.fillRoundRect(5, this.headerHeight + 1, GameScreen.screenWidth - this.halfWidth - 12 - 2, this.boxHeight - this.boxHeight / 5, 20, 20);
            // draw gets a zero offset, because the preview position was set in setMenu.
            this.previewCreature.draw(graphics, new Mover(0, 0));
            this.game.drawPanel(graphics, this.barX, this.barWidth, this.barY, this.panelX, this.headerHeight, this.halfWidth, this.boxHeight);
            final int listTop = this.headerHeight + this.boxHeight + 2;
            this.drawListBox(graphics, listTop, GameScreen.screenHeight - listTop - 7 - this.game.softkeyBar.getHeight());
            this.game.font.drawText(graphics, this.currentMenu.options[1], GameScreen.screenWidth >> 1, this.game.hudBackground.getHeight() + 2, 17);
            this.game.render(graphics);
        }
    }

    /**
     * pointerX is pointer X; eventType is the event type: 0 press, 1 drag, 2 release.
     */
    final void pointerEvent(final int pointerX, final int pointerY, final int eventType) {
        // Any release on the logo menu acts as the select key.
        if (this.currentMenu.equals(this.logoMenu)) {
            if (eventType == 2) {
                this.keyEvent(8);
            }
            return;
        }
        switch (this.currentMenu.style) {
            case 0: {
                final TextRenderer font = this.game.font;
                // The hit band runs from half a row above the first row to four row pitches below
                // it, which covers the at most four rows drawn.
                if (pointerY > this.currentMenu.firstRowY - (font.maxHeight >> 1) - (this.rowSpacing >> 1) && pointerY < this.currentMenu.firstRowY - (font.maxHeight >> 1) + (this.rowSpacing << 2)) {
                    int firstRow = 0;
                    if (this.currentMenu.lineCount > 4) {
                        firstRow = Math.max(this.selectedIndex - 2, 0);
                        if (firstRow > this.currentMenu.lineCount - 4) {
                            firstRow = this.currentMenu.lineCount - 4;
                        }
                    }
                    // A press at the same Y as the last handled one is ignored.
                    if (eventType == 0 && pointerY == this.lastPointerY) {
                        return;
                    }
                    // A release activates the row: value rows toggle through keyEvent(5), and
                    // other rows select through keyEvent(8). Drags do nothing here.
                    if (eventType != 0) {
                        if (eventType == 2) {
                            if (this.currentMenu.valueIndex[this.selectedIndex] > -1) {
                                this.keyEvent(5);
                                return;
                            }
                            this.keyEvent(8);
                        }
                        return;
                    }
                    // Converts Y to a row within the visible window starting at firstRow.
                    this.selectedIndex = firstRow + (pointerY - this.currentMenu.firstRowY + (font.maxHeight >> 1)) / this.rowSpacing;
                    this.lastPointerY = pointerY;
                }
                else if ((eventType != 0 || pointerY != this.lastPointerY) && eventType == 0) {
                    if (pointerY > this.currentMenu.firstRowY - (font.maxHeight >> 1)) {
                        ++this.selectedIndex;
                        if (this.selectedIndex > this.currentMenu.lineCount - 1) {
                            this.selectedIndex = 0;
                        }
                    }
                    else {
                        --this.selectedIndex;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = this.currentMenu.lineCount - 1;
                        }
                    }
                    this.lastPointerY = pointerY;
                }
                // The clamp keeps selectedIndex between 0 and lineCount - 1 after a tap below the
                // last drawn row.
                this.selectedIndex = Math.max(this.selectedIndex, 0);
                this.selectedIndex = Math.min(this.selectedIndex, this.currentMenu.lineCount - 1);
                return;
            }
            case 1: {
                // In style 1, a press records the current pixel position as the drag anchor.
                if (eventType == 0) {
                    this.dragAnchor = this.scrollOffset * this.game.font.lineStep - this.dragOffset;
                    return;
                }
                if (eventType == 1) {
                    if (this.maxScroll >= 0) {
                        // The drag distance is measured from the press point, and the pixel
                        // position is split into whole rows and a shift within the row. Example:
                        // lineStep 13, anchor 26 and a 20 px drag up give 46, so scrollOffset 3
                        // and dragOffset -7.
                        final int dragged = this.game.pointerY - this.game.pressY;
                        this.scrollOffset = (this.dragAnchor - dragged) / this.game.font.lineStep;
                        this.dragOffset = -((this.dragAnchor - dragged) % this.game.font.lineStep);
                        // Scrolling stops at the last full page or at the top, and the shift is
                        // zeroed at either end.
                        if (this.scrollOffset >= this.rowCount - this.visibleRowCount) {
                            this.scrollOffset = this.rowCount - this.visibleRowCount;
                            this.dragOffset = 0;
                        }
                        else if (this.scrollOffset * this.game.font.lineStep - this.dragOffset <= 0) {
                            this.scrollOffset = 0;
                            this.dragOffset = 0;
                        }
                        return;
                    }
                    break;
                }
                else if (eventType == 2) {
                    // A release re-anchors, so the next drag continues from where this one
                    // stopped.
                    this.dragAnchor = this.scrollOffset * this.game.font.lineStep - this.dragOffset;
                    return;
                }
                break;
            }
            case 2: {
                // The same five gaps as paint, so hit areas lie on the drawn icon and rows.
                final int gap = (GameScreen.screenHeight - this.headerImage.getHeight() - this.game.softkeyBar.getHeight() + 16 - (this.levelIcons[this.selectedLevel].getHeight() + this.game.font.measureHeight(this.currentMenu.options[0].toCharArray()) + (this.game.font.lineStep << 1))) / 5;
                // A release on the icon selects it. A release to its right or left acts as the
                // right or left key and switches entry.
                if (eventType == 2) {
                    final int iconY = this.headerImage.getHeight() + gap - 8;
                    if (pointerY > iconY && pointerY < iconY + this.levelIcons[this.selectedLevel].getHeight()) {
                        if (pointerX > (GameScreen.screenWidth >> 1) - (this.levelIcons[this.selectedLevel].getWidth() >> 1) && pointerX < (GameScreen.screenWidth >> 1) + (this.levelIcons[this.selectedLevel].getWidth() >> 1)) {
                            this.keyEvent(8);
                        }
                        else if (pointerX > (GameScreen.screenWidth >> 1) + (this.levelIcons[this.selectedLevel].getWidth() >> 1)) {
                            this.keyEvent(5);
                        }
                        else if (pointerX < (GameScreen.screenWidth >> 1) - (this.levelIcons[this.selectedLevel].getWidth() >> 1)) {
                            this.keyEvent(2);
                        }
                    }
                }
                // Rows sit below the text, with the same gaps as in paint. A release on a row
                // selects it and activates; a press or drag only moves the selection. The first
                // row maps to options.length - 2 and the second to options.length - 1, so with
                // three options they are 1 and 2.
                if (this.currentMenu.options.length > 1 && this.currentMenu.options[1] != null) {
                    if (eventType == 2) {
                        int optionTop = this.headerImage.getHeight() + gap - 8 + (this.levelIcons[this.selectedLevel].getHeight() + gap) + this.game.font.measureHeight(this.currentMenu.options[0].toCharArray()) + gap;
                        final int firstWidth = this.game.highlightFont.measureFrom(this.currentMenu.options[1].toCharArray(), 0);
                        if (pointerX > (GameScreen.screenWidth >> 1) - (firstWidth >> 1) && pointerX < (GameScreen.screenWidth >> 1) + (firstWidth >> 1) && pointerY > optionTop && pointerY < optionTop + this.game.highlightFont.lineStep) {
                            this.selectedIndex = this.currentMenu.options.length - 2;
                            this.keyEvent(8);
                        }
                        optionTop += this.game.highlightFont.lineStep + 2;
                        if (this.currentMenu.options.length > 2 && this.currentMenu.options[2] != null) {
                            final int secondWidth = this.game.highlightFont.measureFrom(this.currentMenu.options[2].toCharArray(), 0);
                            if (pointerX > (GameScreen.screenWidth >> 1) - (secondWidth >> 1) && pointerX < (GameScreen.screenWidth >> 1) + (secondWidth >> 1) && pointerY > optionTop && pointerY < optionTop + this.game.highlightFont.lineStep) {
                                this.selectedIndex = this.currentMenu.options.length - 1;
                                this.keyEvent(8);
                            }
                        }
                        return;
                    }
                    int optionTop = this.headerImage.getHeight() + gap - 8 + (this.levelIcons[this.selectedLevel].getHeight() + gap) + this.game.font.measureHeight(this.currentMenu.options[0].toCharArray()) + gap;
                    final int firstWidth = this.game.highlightFont.measureFrom(this.currentMenu.options[1].toCharArray(), 0);
                    if (pointerX > (GameScreen.screenWidth >> 1) - (firstWidth >> 1) && pointerX < (GameScreen.screenWidth >> 1) + (firstWidth >> 1) && pointerY > optionTop && pointerY < optionTop + this.game.highlightFont.lineStep) {
                        this.selectedIndex = this.currentMenu.options.length - 2;
                    }
                    optionTop += this.game.highlightFont.lineStep + 2;
                    if (this.currentMenu.options.length > 2 && this.currentMenu.options[2] != null) {
                        final int secondWidth = this.game.highlightFont.measureFrom(this.currentMenu.options[2].toCharArray(), 0);
                        if (pointerX > (GameScreen.screenWidth >> 1) - (secondWidth >> 1) && pointerX < (GameScreen.screenWidth >> 1) + (secondWidth >> 1) && pointerY > optionTop && pointerY < optionTop + this.game.highlightFont.lineStep) {
                            this.selectedIndex = this.currentMenu.options.length - 1;
                        }
                    }
                }
                return;
            }
            case 4: {
                // In style 4, each strip frame is hit-tested with its crop box, offset from the
                // frame's top-left corner. Only visited levels respond.
                final int stripTop = this.game.hudBackground.getHeight() + 7;
                final int stripY = stripTop + (GameScreen.screenHeight - stripTop >> 1);
                for (int i = 0; i < this.litStripSprite.frameCount; ++i) {
                    final int levelX = (GameScreen.screenWidth >> 1) - (this.litStripSprite.frameWidths[0] >> 1) + this.litStripSprite.offsetXs[i];
                    final int levelY = stripY - (this.litStripSprite.frameHeights[0] >> 1) + this.litStripSprite.offsetYs[i];
                    final int levelWidth = this.litStripSprite.cropWidths[i];
                    final int levelHeight = this.litStripSprite.cropHeights[i];
                    if (pointerX > levelX && pointerX < levelX + levelWidth && pointerY > levelY && pointerY < levelY + levelHeight && this.game.world.visitedLevels[GameData.levelOrder[i]]) {
                        // Pressing or dragging onto another level moves the cursor and refreshes
                        // the hint. A release counts as a tap when it comes within 500 ms of the
                        // press and less than 10 px away in x plus y. Example: a press at
                        // (100,200) and a release at (104,205) are 9 px apart, so the level is
                        // selected.
                        if (eventType != 2) {
                            if (this.selectedIndex != i) {
                                this.selectedIndex = i;
                                this.percent = 100;
                                this.percent = this.computePercent(GameData.levelOrder[this.selectedIndex]);
                                this.currentMenu.options[0] = this.game.strings[195 + GameData.levelOrder[this.selectedIndex]] + " - " + Integer.toString(this.percent) + "% " + this.game.strings[172];
                                this.setHint(this.currentMenu.options[0]);
                            }
                        }
                        else if (this.game.gameTime - this.game.pressTime < 500L && Math.abs(this.game.pressX - pointerX) + Math.abs(this.game.pressY - pointerY) < 10) {
                            this.keyEvent(8);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Routes keys to the current menu. Keys -6, -7 and -8 become soft key actions -1, -2 and -3
     * for handleAction; other keys depend on the style. The pairs 1 and 50 (up), 6 and 56 (down),
     * 2 and 52 (left), 5 and 54 (right) and 8 and 53 (select) are handled alike.
     */
    final void keyEvent(final int key) {
        if (key == -6) {
            this.handleAction(this.currentMenu, -1);
            return;
        }
        if (key == -7) {
            this.handleAction(this.currentMenu, -2);
            return;
        }
        if (key == -8) {
            this.handleAction(this.currentMenu, -3);
            return;
        }
        if (this.currentMenu.style == 4) {
            // The first select on the map, once the banner is fully shown, locks input and swaps
            // the soft keys. Later selects pass the cursor frame to handleAction.
            if (key == 8 || key == 53) {
                if (!this.game.world.inputLocked && this.banner.complete) {
                    this.game.world.inputLocked = true;
                    this.game.leftSoftkeyIcon = 9;
                    this.game.rightSoftkeyIcon = 4;
                }
                else {
                    this.handleAction(this.currentMenu, this.selectedIndex);
                }
                return;
            }
            // When the map is locked, up and down walk the strip frames, wrapping, to the next
            // visited level.
            if (this.game.world.inputLocked && (key == 1 || key == 50 || key == 6 || key == 56)) {
                int tried = 0;
                // Skips locked levels; tried caps the loop at one full lap so an all-locked map still
                // ends.
                if (key == 1 || key == 50) {
                    do {
                        --this.selectedIndex;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = this.selectionSprite.frameCount - 1;
                        }
                    } while (!this.game.world.visitedLevels[GameData.levelOrder[this.selectedIndex]] && ++tried < this.selectionSprite.frameCount);
                }
                else if (key == 6 || key == 56) {
                    do {
                        // Increments, then takes the modulo: with 14 frames, index 13 goes to 0.
                        this.selectedIndex = ++this.selectedIndex % this.selectionSprite.frameCount;
                    } while (!this.game.world.visitedLevels[GameData.levelOrder[this.selectedIndex]] && ++tried < this.selectionSprite.frameCount);
                }
                this.percent = 100;
                this.percent = this.computePercent(GameData.levelOrder[this.selectedIndex]);
                this.currentMenu.options[0] = this.game.strings[195 + GameData.levelOrder[this.selectedIndex]] + " - " + Integer.toString(this.percent) + "% " + this.game.strings[172];
                this.setHint(this.currentMenu.options[0]);
                return;
            }
            // Before input is locked, up and down scroll the banner text by one line once it is
            // fully shown.
            if (!this.game.world.inputLocked && this.game.gameTime > this.nextInputTime && this.maxScroll > 0 && this.banner.complete) {
                if (key == 1 || key == 50) {
                    if (this.scrollOffset > 0) {
                        --this.scrollOffset;
                        return;
                    }
                }
                else if ((key == 6 || key == 56) && this.scrollOffset < this.rowCount - this.visibleRowCount) {
                    ++this.scrollOffset;
                    return;
                }
            }
        }
        else if (this.currentMenu.style == 0) {
            // Select activates only rows without a value; value rows change with left and right
            // instead.
            if ((key == 8 || key == 53) && this.currentMenu.valueIndex[this.selectedIndex] < 0) {
                this.handleAction(this.currentMenu, this.selectedIndex);
                return;
            }
            if (key == 1 || key == 50 || key == 6 || key == 56) {
                // Leaving row 2 or 3 of the options menu sets leftSoftkeyIcon to 9; arriving on them
                // sets it back to 3.
                if (this.currentMenu.equals(this.optionsMenu) && (this.selectedIndex == 3 || this.selectedIndex == 2)) {
                    this.game.leftSoftkeyIcon = 9;
                }
                if (key == 1 || key == 50) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = this.currentMenu.lineCount - 1;
                    }
                }
                else if (key == 6 || key == 56) {
                    // Down wraps to row 0 after lineCount - 1.
                    this.selectedIndex = ++this.selectedIndex % this.currentMenu.lineCount;
                }
                if (!this.currentMenu.equals(this.optionsMenu)) {
                    return;
                }
                if (this.selectedIndex == 3 || this.selectedIndex == 2) {
                    this.game.leftSoftkeyIcon = 3;
                }
            }
            else if (this.currentMenu.valueIndex[this.selectedIndex] > -1 && (key == 5 || key == 54 || key == 2 || key == 52)) {
                // Flips the value between 0 and 1, then lets handleAction apply it, for example to
                // turn sound on.
                this.currentMenu.valueIndex[this.selectedIndex] = ((this.currentMenu.valueIndex[this.selectedIndex] == 0) ? 1 : 0);
                this.handleAction(this.currentMenu, this.selectedIndex);
                return;
            }
        }
        else if (this.currentMenu.style == 1 || this.currentMenu.style == 5) {
            // On text screens, select sends -4. Up and down scroll by one row when there is more
            // than one page, clamped to 0 and maxScroll.
            if (key == 8 || key == 53) {
                this.handleAction(this.currentMenu, -4);
            }
            if (this.maxScroll > 0) {
                if (key == 1 || key == 50) {
                    this.dragOffset = 0;
                    --this.scrollOffset;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                        return;
                    }
                }
                else if (key == 6 || key == 56) {
                    this.dragOffset = 0;
                    ++this.scrollOffset;
                    if (this.scrollOffset > this.maxScroll) {
                        this.scrollOffset = this.maxScroll;
                        return;
                    }
                }
            }
        }
        else if (this.currentMenu.style == 2) {
            if (key == 8 || key == 53) {
                this.handleAction(this.currentMenu, -4);
                return;
            }
            // Rows 1 to options.length - 1 cycle. Row 0 is the text, and both directions skip it.
            if (key == 1 || key == 50 || key == 6 || key == 56) {
                if (key == 1 || key == 50) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 1) {
                        this.selectedIndex = this.currentMenu.options.length - 1;
                        return;
                    }
                }
                else if (key == 6 || key == 56) {
                    this.selectedIndex = ++this.selectedIndex % this.currentMenu.options.length;
                    if (this.selectedIndex == 0) {
                        this.selectedIndex = 1;
                        return;
                    }
                }
            }
            else if (key == 5 || key == 54) {
                // Right and left step through productTable entries that have an icon, wrapping,
                // and rebuild the row list for the new entry.
                if (this.validLangCount > 1) {
                    do {
                        this.selectedLevel = ++this.selectedLevel % this.game.productTable.length;
                    } while (this.levelIcons[this.selectedLevel] == null);
                    this.buildLevelMenu(this.selectedLevel);
                }
            }
            else if ((key == 2 || key == 52) && this.validLangCount > 1) {
                do {
                    --this.selectedLevel;
                    if (this.selectedLevel < 0) {
                        this.selectedLevel = this.game.productTable.length - 1;
                    }
                } while (this.levelIcons[this.selectedLevel] == null);
                this.buildLevelMenu(this.selectedLevel);
            }
        }
    }

    /**
     * action is a row index or an action: -1 left soft key, -2 right soft key, -3 third
     * soft key, -4 select on text screens.
     */
    private void handleAction(OptionGroup menu, int action) {
        // Carries out action for menu, then applies the shared soft key rules. Back (-2 or -3)
        // with a right soft key other than 9 leaves the loop and pops. The left soft key retries
        // as the selected row, and -3 with right soft key 9 retries as -1. Branches that fully
        // handle an action return early.
        while (true) {
            if (menu.equals(this.languageChoice)) {
                if (action == -2 || action == -3) {
                    if (this.menuStack.size() > 0) {
                        this.popMenu();
                    }
                    return;
                }
                final GameScreen game = this.game;
                String languageCode;
                // The language follows the selected row: 1 fr, 2 it, 3 de, 4 es, anything else en.
                switch (this.selectedIndex) {
                    case 1: {
                        languageCode = "fr";
                        break;
                    }
                    case 2: {
                        languageCode = "it";
                        break;
                    }
                    case 3: {
                        languageCode = "de";
                        break;
                    }
                    case 4: {
                        languageCode = "es";
                        break;
                    }
                    default: {
                        languageCode = "en";
                        break;
                    }
                }
                // loadStrings sets languageCode, which is then stored in world.language. The menus
                // are rebuilt so their texts use the new strings.
                game.loadStrings(languageCode);
                this.game.world.language = this.game.languageCode;
                this.buildMenus();
                this.game.world.saveSettings();
                // On the first run there is no stack, so the sound prompt follows.
                if (this.menuStack.size() == 0) {
                    this.setMenu(this.soundPromptMenu);
                    return;
                }
                // The rebuilt menus are new objects, so the stack is replaced with logo, then the
                // pause variant matching how the menus were reached, then options. popMenu then
                // shows options, and its second pop removes the old language menu that setMenu
                // pushed.
                this.menuStack.removeAllElements();
                this.menuStack.push(this.logoMenu);
                // lastState 2 is the part editor. Its tabs are rebuilt in the new language, and
                // the current tab is selected again.
                if (this.game.lastState == 2) {
                    this.menuStack.push(this.editorPauseMenu);
                    this.game.startLoading();
                    this.game.partEditor.createTabs();
                    this.game.endLoading();
                    this.game.partEditor.tabHistory.removeAllElements();
                    this.game.partEditor.selectTab(this.game.partEditor.currentTab);
                }
                else if (this.game.currentLevel == 14 || this.game.currentLevel == 0) {
                    this.menuStack.push(this.reducedMenu);
                }
                else if (!this.game.busy) {
                    this.menuStack.push(this.frontEndMenu);
                }
                else {
                    this.menuStack.push(this.fullPauseMenu);
                }
                this.menuStack.push(this.optionsMenu);
                this.popMenu();
                return;
            }
            else if (menu.equals(this.soundPromptMenu)) {
                // The left soft key or select turns sound on and plays sound 26; back turns sound
                // off. In each case the choice is saved and the logo menu follows.
                if (action == -1 || action == -4) {
                    this.game.world.soundEnabled = true;
                    this.game.playSound(26, true);
                }
                else if (action == -2 || action == -3) {
                    this.game.world.soundEnabled = false;
                }
                this.game.world.saveSettings();
                this.setMenu(this.logoMenu);
                return;
            }
            else if (menu.equals(this.logoMenu)) {
                // Row 0 leaves the menus with state 3. The first time the logo menu is left, the
                // language menu is rebuilt with its other arguments.
                if (action == 0) {
                    this.game.state = 3;
                    if (this.firstRun) {
                        this.firstRun = false;
                        this.buildLanguageMenu();
                    }
                    return;
                }
                if (action == -2 || action == -3) {
                    if (this.firstRun) {
                        this.firstRun = false;
                        this.buildLanguageMenu();
                    }
                    // Back from this menu returns to the title's state 1, as after exit or erase.
                    this.game.lastState = 1;
                    this.setMenu(this.frontEndMenu);
                    return;
                }
            }
            else {
                if (menu.equals(this.fullPauseMenu) || menu.equals(this.editorPauseMenu) || menu.equals(this.reducedMenu) || menu.equals(this.frontEndMenu)) {
                    // Entry positions depend on which items this menu variant shows; -1024 marks an absent entry
                    int row = 0;
                    // Rows count up in the order of the id lists in buildMenus. Example:
                    // fullPauseMenu with validLangCount above 0 gives resume 0, new game 1, map 2,
                    // list 3, options 4, stats 5, creature 6, about 7, help 8 and exit 9.
                    // frontEndMenu gives new game 0, list 1, options 2, about 3, help 4 and exit
                    // 5. -1024 can never equal an action.
                    int resumeRow = -1024;
                    if (!menu.equals(this.frontEndMenu)) {
                        resumeRow = row++;
                    }
                    final int newGameRow = row++;
                    int mapRow = -1024;
                    if (menu.equals(this.fullPauseMenu)) {
                        mapRow = row++;
                    }
                    int n5 = -1024;
                    if (this.validLangCount > 0) {
                        n5 = row++;
                    }
                    final int optionsRow = row++;
                    int statsRow = -1024;
                    if (!menu.equals(this.reducedMenu) && !menu.equals(this.frontEndMenu)) {
                        statsRow = row++;
                    }
                    int creatureRow = -1024;
                    if (!menu.equals(this.frontEndMenu)) {
                        creatureRow = row++;
                    }
                    final int aboutRow = row++;
                    final int helpRow = row++;
                    // Resume or back returns to lastState. From the full pause or reduced menu, it
                    // first sets gameMode 1 and lastState 3. Sound turns back on for states 3 and
                    // 5.
                    if (action == resumeRow || action == -2 || action == -3) {
                        if (menu.equals(this.fullPauseMenu) || menu.equals(this.reducedMenu)) {
                            this.game.gameMode = 1;
                            this.game.lastState = 3;
                        }
                        this.popMenu();
                        this.game.state = this.game.lastState;
                        if (this.game.state == 3 || this.game.state == 5) {
                            this.game.soundOn = true;
                        }
                        this.game.busy = false;
                        return;
                    }
                    if (action == newGameRow) {
                        this.setMenu(this.newGameMenu);
                        return;
                    }
                    if (action == mapRow) {
                        this.setMenu(this.mapMenu);
                        this.setHint(this.currentMenu.options[0]);
                        // The banner shown until the first select locks it away (paint draws it).
                        this.bannerText = new String(this.game.font.wrapText(this.game.strings[194], GameScreen.screenWidth - 28));
                        // While input is not yet locked, nextInputTime holds the banner back for
                        // 200 ms.
                        if (!this.game.world.inputLocked) {
                            this.nextInputTime = this.game.gameTime + 200L;
                        }
                        return;
                    }
                    if (action == optionsRow) {
                        this.setMenu(this.optionsMenu);
                        return;
                    }
                    if (action == statsRow) {
                        this.setMenu(this.statsMenu);
                        return;
                    }
                    if (action == creatureRow) {
                        this.setMenu(this.creatureMenu);
                        return;
                    }
                    if (action == aboutRow) {
                        this.setMenu(this.aboutMenu);
                        return;
                    }
                    if (action == helpRow) {
                        this.setMenu(this.helpMenu);
                        return;
                    }
                    if (action == n5) {
                        this.setMenu(this.levelListMenu);
                        return;
                    }
                    // row is now the index of the last entry, Exit (9), which asks for confirmation.
                    if (action == row) {
                        this.setMenu(this.quitMenu);
                        return;
                    }
                }
                else if (menu.equals(this.optionsMenu)) {
                    // Row 0 applies sound: the setting follows value 1, playback stops, and sound
                    // 26 or 14 plays depending on busy. Row 1 sets vibration and vibrates once.
                    if (action == 0) {
                        this.game.world.soundEnabled = (this.currentMenu.valueIndex[0] == 1);
                        this.game.soundPlayer.stop();
                        if (this.game.busy) {
                            this.game.playSound(26, true);
                        }
                        else {
                            this.game.playSound(14, true);
                        }
                    }
                    else if (action == 1) {
                        this.game.world.vibrateOn = (this.currentMenu.valueIndex[1] == 1);
                        this.game.vibrate();
                    }
                    else {
                        // Rows 2 and 3 act only when they are also the selected row, whether
                        // reached by select or by the left soft key. They open the language menu
                        // and the erase confirmation.
                        if ((action == 2 || action == -1) && this.selectedIndex == 2) {
                            this.setMenu(this.languageChoice);
                            return;
                        }
                        if ((action == 3 || action == -1) && this.selectedIndex == 3) {
                            this.setMenu(this.eraseMenu);
                            return;
                        }
                    }
                    // Reached for the sound and vibrate changes and for actions that did not
                    // return; the settings are saved each time.
                    this.game.world.saveSettings();
                }
                else if (menu.equals(this.helpMenu) || menu.equals(this.aboutMenu)) {
                    if (action == -2 || action == -3) {
                        this.popMenu();
                        return;
                    }
                }
                else if (menu.equals(this.eraseMenu)) {
                    // Confirming erase clears progress and resets the game when coming from the
                    // editor or from play. It then loads level 11 and unwinds to the logo menu
                    // with lastState 1.
                    if (action == -1 || action == -4) {
                        if (this.game.lastState == 2 && this.game.partEditor != null) {
                            this.game.partEditor = null;
                        }
                        this.game.startLoading();
                        this.game.world.clearProgress();
                        this.game.tick();
                        if (this.game.boneShield != null) {
                            this.game.boneShield.currentTrack.reset();
                        }
                        if (this.game.lastState == 2 || this.game.lastState == 3) {
                            this.game.resetGame();
                            // The creature font is recreated with its character set after the
                            // reset.
                            this.game.creatureFont = new TextRenderer("creaturefont", 116, "acdeijklnrstuwé", 0);
                        }
                        this.game.tick();
                        this.game.busy = false;
                        this.game.loadLevel(11, 0, 0, 0);
                        this.popToMenu(this.logoMenu);
                        this.game.lastState = 1;
                        this.game.endLoading();
                        return;
                    }
                }
                else if (menu.equals(this.quitMenu)) {
                    if (action == -1 || action == -4) {
                        // Confirming sets game.running to false, and no further menu is shown.
                        this.game.running = false;
                        return;
                    }
                }
                else if (menu.equals(this.pauseMenu)) {
                    if (action == -1 || action == -4) {
                        this.popToMenu(this.logoMenu);
                        return;
                    }
                }
                else if (menu.equals(this.levelListMenu)) {
                    if ((action == -1 || action == -4) && this.currentMenu.options.length > 1) {
                        this.pendingName = null;
                        int productIndex = this.selectedLevel;
                        // In "it", the entry coded languageCodes[2] is replaced by the entry coded
                        // languageCodes[3], matching the index mapping in buildLevelMenu.
                        if (this.game.languageCode.compareTo("it") == 0 && this.game.productTable[this.selectedLevel][2].compareTo(KeyHandler.languageCodes[2]) == 0) {
                            for (int k = 0; k < this.game.productTable.length; ++k) {
                                if (this.game.productTable[k][2].compareTo(KeyHandler.languageCodes[3]) == 0) {
                                    productIndex = k;
                                    break;
                                }
                            }
                        }
                        // The strings[290] row takes pendingName from column 0 of the entry.
                        // Otherwise, while isSaving, column 1 is used when the selected entry has
                        // one. If neither applies, the info menu opens with no pending name.
                        if (this.currentMenu.options[this.selectedIndex].compareTo(this.game.strings[290]) == 0) {
                            this.infoMenu = new OptionGroup(this.game, 17, 292, 3, 4);
                            this.pendingName = this.game.productTable[productIndex][0];
                        }
                        else if (this.game.isSaving && this.game.productTable[this.selectedLevel][1] != null) {
                            this.infoMenu = new OptionGroup(this.game, 17, 292, 3, 4);
                            this.pendingName = this.game.productTable[productIndex][1];
                        }
                        else {
                            this.infoMenu = new OptionGroup(this.game, 17, 35, 3, 9);
                        }
                        this.setMenu(this.infoMenu);
                        return;
                    }
                }
                else if (menu.equals(this.chooseMenu)) {
                    if (action == -1 || action == -4) {
                        this.popMenu();
                        return;
                    }
                }
                else if (menu.equals(this.infoMenu)) {
                    if (action == -1 || action == -4) {
                        // With a pending name, confirming clears game.running; without one, it
                        // only goes back.
                        if (this.pendingName != null) {
                            this.game.running = false;
                            return;
                        }
                        this.popMenu();
                        return;
                    }
                }
                else if (menu.equals(this.toggleMenu)) {
                    if (action == -1 || action == -4 || action == -3) {
                        this.game.running = false;
                        return;
                    }
                }
                else if (menu.equals(this.newGameMenu)) {
                    // Starting a new game drops the editor if it is open, resets, loads level 0,
                    // and switches to state 3 with lastState 1.
                    if (action == -1 || action == -4) {
                        if (this.game.lastState == 2 && this.game.partEditor != null) {
                            this.game.partEditor = null;
                            System.gc();
                        }
                        this.game.startLoading();
                        this.game.resetGame();
                        this.game.tick();
                        this.game.busy = false;
                        this.game.loadLevel(0, 0, 0, 0);
                        this.game.lastState = 1;
                        this.game.state = 3;
                        this.game.endLoading();
                        return;
                    }
                }
                else if (menu.equals(this.restartMenu)) {
                    if (action == -1 || action == -4 || action == -3) {
                        this.popMenu();
                        this.game.state = this.game.lastState;
                        this.game.soundOn = true;
                        this.game.busy = false;
                        return;
                    }
                }
                else if (menu.equals(this.exitMenu)) {
                    if (action == -1 || action == -4 || action == -3) {
                        this.game.startLoading();
                        this.game.player.partFocus = false;
                        this.game.tick();
                        this.game.busy = false;
                        // Exiting to the title (-3 confirms here too) loads level 2 +
                        // randomBelow(5) behind the menus. It then unwinds to the logo menu and
                        // plays sound 26.
                        final int level = 2 + this.game.randomBelow(5);
                        this.game.loadLevel(level, 0, 0, 0);
                        this.game.tick();
                        this.popToMenu(this.logoMenu);
                        this.game.lastState = 1;
                        this.game.playSound(26, true);
                        this.game.endLoading();
                        return;
                    }
                }
                else if (menu.equals(this.statsMenu)) {
                    // Back on the stats menu pops only when the right soft key is not 9, then
                    // resumes play (state 3) unless a pause menu is reached. The return skips the
                    // shared soft key rules below.
                    if ((action == -2 || action == -3) && this.currentMenu.rightSoftkey != 9) {
                        this.popMenu();
                        if (!this.currentMenu.equals(this.editorPauseMenu) && !this.currentMenu.equals(this.fullPauseMenu)) {
                            this.game.state = 3;
                            this.game.soundOn = true;
                            this.game.busy = false;
                        }
                    }
                    return;
                }
                else if (menu.equals(this.mapMenu)) {
                    // Back after locking closes the map. Otherwise a row action travels to that
                    // level unless hard mode is on, and -1 or -3 before locking acts as the first
                    // select.
                    if ((action != -2 && action != -3) || !this.game.world.inputLocked) {
                        if (action != -1 && action != -3) {
                            if (action >= 0) {
                                if (this.game.world.hardMode) {
                                    return;
                                }
                                this.game.startLoading();
                                this.popMenu();
                                // action is the strip frame; levelOrder turns it into the level
                                // number. The previous level is passed to tryUnlock.
                                final int levelCode = GameData.levelOrder[action];
                                this.game.state = 3;
                                this.game.soundOn = true;
                                this.game.busy = false;
                                this.game.lastLevel = this.game.currentLevel;
                                this.game.currentLevel = levelCode;
                                this.game.tryUnlock(this.game.lastLevel);
                                // The level's second argument is 61 + (level - 1), floored at 61:
                                // level 5 gives 65, level 0 gives 61.
                                this.game.loadLevel(this.game.currentLevel, 61 + Math.max(this.game.currentLevel - 1, 0), 0, 0);
                                this.game.player.teleportStep = -1;
                                // The camera is centred on the player, with half the screen size
                                // shifted by 8 into Mover units. The player then drops by 50 +
                                // bodyHeight + 2 px, also shifted, and both width and sizeLimit
                                // become 64.
                                this.game.camera.curX = this.game.player.position.curX - (GameScreen.screenWidth >> 1 << 8);
                                this.game.camera.curY = this.game.player.position.curY - (GameScreen.screenHeight >> 1 << 8);
                                this.game.player.position.curY += 50 + this.game.player.bodyHeight + 2 << 8;
                                final Player2 player = this.game.player;
                                player.sizeLimit = (this.game.player.width = 64);
                                this.game.selectedItem = -1;
                                this.game.hudBarPos = new Mover(0, -this.game.hudBar.frameHeights[0]);
                                // cooldowns[3] is set to 3000 ms before the current gameTime.
                                this.game.player.cooldowns[3] = this.game.gameTime - 3000L;
                                this.game.endLoading();
                            }
                        }
                        else if (!this.game.world.inputLocked && this.banner.complete) {
                            this.keyEvent(8);
                            return;
                        }
                    }
                    else {
                        // Back from the locked map resets the HUD selection and pops. Play resumes
                        // unless the full pause menu is reached.
                        this.game.selectedItem = -1;
                        this.game.hudBarPos = new Mover(0, -this.game.hudBar.frameHeights[0]);
                        this.popMenu();
                        if (!this.currentMenu.equals(this.fullPauseMenu)) {
                            this.game.state = 3;
                            this.game.soundOn = true;
                            this.game.busy = false;
                            return;
                        }
                    }
                    return;
                }
                else if (menu.equals(this.creatureMenu) && (action == -2 || action == -3)) {
                    this.game.selectedItem = -1;
                    this.game.hudBarPos = new Mover(0, -this.game.hudBar.frameHeights[0]);
                    // Leaving the creature view restores the player position and size saved in
                    // setMenu, except in mode 2.
                    if (this.game.gameMode == 2) {
                        this.game.player.position = new Mover(GameScreen.screenWidth >> 1, 180);
                    }
                    else {
                        this.game.player.position = this.savedPos.copy();
                        this.game.player.sizeLimit = this.savedSizeLimit;
                    }
                }
            }
            // Back with a right soft key other than 9 leaves the loop for the common pop below.
            if ((action == -2 || action == -3) && this.currentMenu.rightSoftkey != 9) {
                break;
            }
            // A left soft key shown as 9 has no action; a third key with rightSoftkey 9 counts as the left
            // soft key.
            if (action != -1 || this.currentMenu.leftSoftkey == 9) {
                if (action != -3 || this.currentMenu.rightSoftkey != 9) {
                    return;
                }
                action = -1;
            }
            else {
                action = this.selectedIndex;
            }
        }
        // Leaving the creature view drops the preview reference and requests garbage collection
        // before popping.
        if (this.currentMenu.style == 5) {
            this.previewCreature = null;
            System.gc();
        }
        this.popMenu();
    }

    /**
     * Builds the rows for one productTable entry and makes them the current menu without touching
     * the stack. n2 is the languageCodes index of the entry's code; in "it", an entry coded
     * languageCodes[3] takes index 2. The ids are string indices: n2 + 29 is the text row, and 290
     * and n2 + 32 are choices picked by isSaving, isLoading and the filled columns. Example: n2 1
     * while not saving gives ids 30 and 33.
     */
    private void buildLevelMenu(final int n) {
        int n2 = -1;
        for (int k = 0; k < KeyHandler.languageCodes.length; ++k) {
            if (this.game.productTable[n][2].compareTo(KeyHandler.languageCodes[k]) == 0 || (this.game.languageCode.compareTo("it") == 0 && this.game.productTable[n][2].compareTo(KeyHandler.languageCodes[3]) == 0 && KeyHandler.languageCodes[k].compareTo(KeyHandler.languageCodes[2]) == 0)) {
                n2 = k;
                break;
            }
        }
        this.iconIds = new Vector();
        this.iconIds.addElement(new Integer(n2 + 29));
        if (this.game.isSaving && !this.game.isLoading) {
            if (this.game.productTable[n][0] != null) {
                this.iconIds.addElement(new Integer(290));
                if (this.game.productTable[n][1] != null) {
                    this.iconIds.addElement(new Integer(n2 + 32));
                }
            }
            else if (this.game.productTable[n][1] != null) {
                this.iconIds.addElement(new Integer(n2 + 32));
            }
        }
        else if (this.game.isSaving && this.game.isLoading) {
            if (this.game.productTable[n][0] != null) {
                this.iconIds.addElement(new Integer(290));
            }
            this.iconIds.addElement(new Integer(n2 + 32));
        }
        else {
            this.iconIds.addElement(new Integer(n2 + 32));
        }
        final short[] array = new short[this.iconIds.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = (short)((Integer)this.iconIds.elementAt(i)).intValue();
        }
        // n3 is 3 when there is at least one choice row and 9 when the text row stands alone.
        int n3 = 9;
        if (this.iconIds.size() > 1) {
            n3 = 3;
        }
        this.levelListMenu = new OptionGroup(this.game, 17, array, n3, 4, 2);
        this.currentMenu = this.levelListMenu;
        this.selectedIndex = 1;
        // Each row is wrapped to the screen width less 4 px, so paint and the hit tests measure
        // wrapped text.
        for (int j = 0; j < this.levelListMenu.options.length; ++j) {
            final char[] wrapText = this.game.font.wrapText(this.levelListMenu.options[j], GameScreen.screenWidth - 4);
            this.levelListMenu.options[j] = new String(wrapText);
        }
    }

    /**
     * Completion of one level over its first five categories, with each count capped at its limit,
     * as a percent of the summed limits, at most 100; with no limits it returns 0. Example: limits
     * 10, 5, 0, 0, 5 and counts 12, 3, 0, 0, 5 give 18 of 20, so 90%.
     */
    private int computePercent(final int level) {
        int limitSum = 0;
        int cappedSum = 0;
        for (int i = 0; i < 5; ++i) {
            final short limit = this.game.limits[level][i];
            final int capped = Math.min(this.game.world.levelCounts[level][i], this.game.limits[level][i]);
            limitSum += limit;
            cappedSum += capped;
        }
        if (limitSum == 0) {
            return 0;
        }
        return Math.min(cappedSum * 100 / limitSum, 100);
    }

    /**
     * Restarts the hint slide from the left edge of the soft key bar width, 2 px above the bottom.
     * It moves left towards x = -width, so the whole text passes out of view.
     */
    final void setHint(final String text) {
        final int width = this.game.font.measureWidth(text);
        this.hintPos = new Mover(GameScreen.screenWidth - this.game.softkeyBar.getWidth(), GameScreen.screenHeight - 2);
        this.hintPos.moveAtSpeed(-width, GameScreen.screenHeight - 2, 1000);
    }

    /**
     * Draws the scrolled text box inside a 2 px margin and the border. A scrollbar track appears
     * on the right when rows exceed the visible count. The text is clipped to visibleRowCount rows
     * of maxHeight + 1 px and shifted up by scrollOffset rows and by dragOffset.
     */
    private void drawListBox(final Graphics graphics, int top, final int height) {
        top += 2;
        final int width = GameScreen.screenWidth - 4;
        final int trackY = top + this.borderWidth + 2;
        final int trackX = 2 + this.borderWidth + width - (this.borderWidth << 1) - 4 - 2;
        final int trackHeight = height - (this.borderWidth << 1) - 4;
        if (this.rowCount > this.visibleRowCount) {
            // The thumb is the visible share of the track, at least 1 px. Example: a 200 px track
            // with 10 of 24 rows visible gives 83 px, and scrollOffset 7 puts it 58 px down.
            final int thumbHeight = Math.max(trackHeight * this.visibleRowCount / this.rowCount, 1);
            graphics.setColor(0);
            graphics.fillRect(trackX, trackY, 2, trackHeight);
            graphics.setColor(16777215);
            graphics.fillRect(trackX, trackY + trackHeight * this.scrollOffset / this.rowCount, 2, thumbHeight + 1);
            graphics.setColor(16777215);
            graphics.drawRect(trackX, trackY, 2, trackHeight);
        }
        graphics.setClip(2 + this.borderWidth, top + this.borderWidth + 2, width - (this.borderWidth << 1), this.visibleRowCount * (this.game.font.maxHeight + 1));
        this.game.font.drawText(graphics, this.currentMenu.options[0], (GameScreen.screenWidth >> 1) - 2 - (this.borderWidth << 1) - 2, top + this.borderWidth + 2 - (this.game.font.maxHeight + 1) * this.scrollOffset + this.dragOffset, 17);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Measures in rows of maxHeight + 1 px: how many fit in height, and how many the first
     * option's text needs. Example: maxHeight 12, height 130 and 300 px of text give 10 visible
     * rows, 24 rows in all and maxScroll 14.
     */
    private void setupPaging(final OptionGroup menu, final int height) {
        final TextRenderer font = this.game.font;
        this.maxScroll = -1;
        this.visibleRowCount = height / (this.game.font.maxHeight + 1);
        final int textHeight = font.measureHeight(menu.options[0].toCharArray());
        this.rowCount = textHeight / (font.maxHeight + 1);
        // A partly filled last row still counts as a row, so the last line can be scrolled into
        // view.
        if (textHeight % (this.game.font.maxHeight + 1) != 0) {
            ++this.rowCount;
        }
        if (this.rowCount > this.visibleRowCount) {
            this.maxScroll = this.rowCount - this.visibleRowCount;
        }
    }
}
