package unnamed;

public final class OptionGroup
    implements KeyHandler {

    OptionGroup(int style) {
        this.style = style;
        padX = 9;
        padY = 4;
        options = new String[2];
    }

    OptionGroup(GameScreen mainRef, int labelId, short optionIds[], int padX, int padY, int style) {
        // Every index stays 0, because the array is only allocated.
        String names[] = new String[optionIds.length];
        int indices[] = new int[optionIds.length];
        for(int i = 0; i < optionIds.length; i++)
            names[i] = mainRef.strings[optionIds[i]];

        init(mainRef, this, labelId, style, names, indices, padX, padY);
    }

    OptionGroup(GameScreen mainRef, int labelId, int id, int padX, int padY) {
        String names[] = new String[2];
        int indices[] = new int[1];
        names[0] = mainRef.strings[id];
        // A single option is given an empty second entry so that the lists always hold two
        // options.
        names[1] = "";
        init(mainRef, this, labelId, 1, names, indices, padX, padY);
    }

    private void init(GameScreen mainRef, OptionGroup group, int labelId, int style,
                             String options[], int indices[], int padX, int padY)
    {
        group.label = mainRef.strings[labelId].toUpperCase();
        group.style = style;
        group.options = options;
        group.optionIndices = indices;
        group.firstRowY = 0;
        group.optionPressed = new boolean[options.length];
        group.optionVisible = new boolean[options.length];
        group.optionAnchors = new int[options.length];
        for(int i = 0; i < options.length; i++) {
            group.optionAnchors[i] = -1;
            group.optionPressed[i] = false;
            group.optionVisible[i] = true;
        }

        group.padX = padX;
        group.padY = padY;
        // The null check comes too late to matter, because options.length is already read above.
        if(options != null) group.optionValues = new int[options.length];
        // Every option gets an empty row of two strings.
        optionRows = new String[options.length][];
        for(int i = 0; i < optionRows.length; i++)
            optionRows[i] = new String[2];

    }

    String label;
    String subtitle;
    String options[];
    String optionRows[][];
    int scrollIndex;
    int lineCount;
    int padX;
    int padY;
    int firstRowY;
    int style;
    int optionValues[];
    int optionIndices[];
    int optionAnchors[];
    boolean optionVisible[];
    boolean optionPressed[];
}
