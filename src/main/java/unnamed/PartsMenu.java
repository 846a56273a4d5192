/*
 * Holds the data for a menu of parts: an icon per slot loaded from the given image names, labels
 * and title looked up in the game's string table, and new/locked flags for every slot. An optional
 * header spritesheet takes several adjacent slots and one name.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PartsMenu implements KeyHandler {

    Image[] icons;
    int[] descriptionIds;
    int partCount;
    String[] labels;
    Spritesheet header;
    boolean[] isNew;
    boolean[] locked;
    int placedItem;
    int slotTab;
    String title;
    int savedCursor;
    int savedScroll;
    int slotSize;
    int gap;
    int cursor;
    int scroll;
    // Header frame range (-1 = no header)
    int headerStart;
    int headerEnd;
    int leftSoftkey;
    int rightSoftkey;

    PartsMenu(){}
    
    PartsMenu(GameScreen gameScreen, int partCount, String[] names, int frameWidth, int[] labelIds, int titleId, int headerIndex, int slotTab) {
        this.partCount = partCount;
        if (headerIndex > -1) {
            this.header = new Spritesheet(names[headerIndex], frameWidth);
            // Each header frame takes a slot: with 5 parts, headerIndex 2 and 3 frames, partCount
            // becomes 7 and slots 2 to 4 belong to the header.
            this.partCount += this.header.frameCount - 1;
            this.headerStart = headerIndex;
            this.headerEnd = headerIndex + this.header.frameCount - 1;
        } else {
            this.headerStart = -1;
            this.headerEnd = -1;
        }
        this.icons = new Image[this.partCount];
        this.descriptionIds = new int[this.partCount];
        int nameIndex = 0;

        // index counts slots and nameIndex counts names; in that example slots 0 and 1 use names 0
        // and 1, name 2 is the header, and slots 5 and 6 use names 3 and 4.
        for (int index = 0; index < this.partCount; index++) {
            if (index >= this.headerStart && index <= this.headerEnd) {
                // Jumps to headerEnd so the loop increment lands on the first slot after the
                // header, leaving the header slots' icons null.
                index += this.header.frameCount - 1;
            } else {
                String name = names[nameIndex];
                if (name == "parts_icons_colors") {
                    try {
                        // The palette is picked by slot index plus 103, so each slot using this
                        // name gets its own colouring.
                        int[] palette = gameScreen.loadPalette(index + 103);
                        this.icons[index] = GameScreen.loadRecoloredImage("parts_icons_colors", palette);
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        this.icons[index] = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
                    } catch (Exception e) {
                    }
                }
            }
            // Advances once per header as well, so the header's name is used up by that one pass.
            nameIndex++;
        }

        this.labels = new String[labelIds.length];
        for (int i = 0; i < labelIds.length; i++) {
            this.labels[i] = gameScreen.strings[labelIds[i]];
        }
        this.title = gameScreen.strings[titleId];
        this.isNew = new boolean[this.partCount];
        this.locked = new boolean[this.partCount];

        for (int i = 0; i < this.partCount; i++) {
            this.isNew[i] = false;
            this.locked[i] = false;
        }
        this.slotTab = slotTab;
        this.slotSize = 8;
        this.gap = 4;
        // -1 means nothing is placed yet.
        this.placedItem = -1;
    }
}
