/*
 * Holds the data for one menu block: an uppercased label, option strings, per-option x positions,
 * widths, visibility, pressed flags and value indices, two value-text slots per option, softkey
 * ids and a style. The two string-based constructors look up ids in game.strings and share init.
 * The style-only constructor sets softkeys 9 and 4, allocates two empty option slots and leaves
 * the other arrays unset.
 */
package unnamed;

public final class OptionGroup
    implements KeyHandler {

    OptionGroup(int style) {
        this.style = style;
        leftSoftkey = 9;
        rightSoftkey = 4;
        options = new String[2];
    }

    OptionGroup(GameScreen game, int labelId, short optionIds[], int leftSoftkey, int rightSoftkey, int style) {
        // Every x stays 0, because the array is only allocated.
        String names[] = new String[optionIds.length];
        int optionX[] = new int[optionIds.length];
        for(int i = 0; i < optionIds.length; i++)
            names[i] = game.strings[optionIds[i]];

        init(game, this, labelId, style, names, optionX, leftSoftkey, rightSoftkey);
    }

    OptionGroup(GameScreen game, int labelId, int id, int leftSoftkey, int rightSoftkey) {
        // Single-text form with style 1: the looked-up string is followed by an empty second
        // option string.
        String names[] = new String[2];
        int optionX[] = new int[1];
        names[0] = game.strings[id];
        names[1] = "";
        init(game, this, labelId, 1, names, optionX, leftSoftkey, rightSoftkey);
    }

    private void init(GameScreen game, OptionGroup group, int labelId, int style,
                             String options[], int optionX[], int leftSoftkey, int rightSoftkey)
    {
        group.label = game.strings[labelId].toUpperCase();
        group.style = style;
        group.options = options;
        group.optionX = optionX;
        group.firstRowY = 0;
        // Every per-option array is sized to the option count. valueIndex starts at -1, meaning no
        // value is chosen, each option starts visible and none starts pressed.
        group.optionPressed = new boolean[options.length];
        group.optionVisible = new boolean[options.length];
        group.valueIndex = new int[options.length];
        for(int i = 0; i < options.length; i++) {
            group.valueIndex[i] = -1;
            group.optionPressed[i] = false;
            group.optionVisible[i] = true;
        }

        group.leftSoftkey = leftSoftkey;
        group.rightSoftkey = rightSoftkey;
        if(options != null) group.optionWidths = new int[options.length];
        // Each option gets a two-entry valueTexts row whose entries stay null until assigned.
        valueTexts = new String[options.length][];
        for(int i = 0; i < valueTexts.length; i++)
            valueTexts[i] = new String[2];

    }

    String label;
    String subtitle;
    String options[];
    String valueTexts[][];
    int savedIndex;
    int lineCount;
    int leftSoftkey;
    int rightSoftkey;
    int firstRowY;
    int style;
    int optionWidths[];
    int optionX[];
    int valueIndex[];
    boolean optionVisible[];
    boolean optionPressed[];
}
