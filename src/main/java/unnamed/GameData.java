package unnamed;

/**
 * Static level tables. Rows indexed "from level n" hold level n in row 0.
 */
final class GameData {

    // {tile set base name, entity/grid base name} of levels 0..18.
    static final String[][] levelFiles = {
            {"tiles0", "level0"}, {"tiles1", "level1"}, {"tiles2", "level2"}, {"tiles3", "level3"},
            {"tiles4", "level4"}, {"tiles5", "level5"}, {"tiles6", "level6"}, {"tiles7", "level7"},
            {"tiles8", "level8"}, {"tiles9", "level9"}, {"tiles10", "level10"}, {"tiles11", "level11"},
            {"tiles12", "level12"}, {"tiles13", "level13"}, {"tiles14", "level14"}, {"tiles15", "level15"},
            {"tiles16", "level16"}, {"tiles17", "level17"}, {"tiles18", "level18"}
    };

    // Map strip position -> level (levels 0..13; the table is its own inverse).
    static final int[] levelOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
    // map_strip_arrow frame pointing at levels 0..13.
    static final int[] levelAngles = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};

    // Depth shift of stacked tile layers per elevation 0..6, in 1/256 of the layer size.
    static final int[] scales = {32, 32, 32, 32, 32, 32, 32};

    // Creature kinds whose population counts towards a level's kill target.
    static final int[] countedKinds = {1, 4, 6, 7, 9, 12, 18, 20};

    // Move modes (0 wait, 1 idle, 2 strike, 3 skipped) cycled by creatures, from level 2.
    static final int[][] actionSequences = {
            {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2},
            {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2},
            {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}
    };

    // Befriending cues {phase, ms}: phase 1..5 = the key to press (up, right, down, left, FIRE), from level 2.
    static final int[][][] befriendCues = {
            {{1, 900}, {2, 900}, {3, 900}, {4, 900}, {5, 900}}, {{1, 900}, {2, 900}, {3, 900}, {4, 900}, {5, 900}}, {{1, 900}, {2, 900}, {3, 900}, {4, 900}, {5, 900}},
            {{1, 900}, {2, 900}, {3, 900}, {4, 900}, {5, 900}}, {{1, 900}, {2, 900}, {3, 900}, {4, 900}, {5, 900}}, {{1, 900}, {2, 900}, {3, 900}, {4, 900}, {5, 900}},
            {{1, 900}, {2, 900}, {3, 900}, {4, 900}, {5, 900}}, {{1, 900}, {2, 900}, {3, 900}, {4, 900}, {5, 900}}, {{1, 900}, {2, 900}, {3, 900}, {4, 900}, {5, 900}},
            {{1, 900}, {2, 900}, {3, 900}, {4, 900}, {5, 900}}, {{1, 900}, {2, 900}, {3, 900}, {4, 900}, {5, 900}}, {{1, 900}, {2, 900}, {3, 900}, {4, 900}, {5, 900}},
            {{1, 900}, {2, 900}, {3, 900}, {4, 900}, {5, 900}}, {{1, 900}, {2, 900}, {3, 900}, {4, 900}, {5, 900}}, {{1, 900}, {2, 900}, {3, 900}, {4, 900}, {5, 900}},
            {{1, 900}, {2, 900}, {3, 900}, {4, 900}, {5, 900}}, {{1, 900}, {2, 900}, {3, 900}, {4, 900}, {5, 900}}
    };

    // Rush delay in ms of a Chaser, from level 5.
    static final int[] chaseDelays = {
            1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000
    };

    // Frame times in ms: spike enemy (two sequences per row) and rocktopus; up to 8 frames a sequence.
    static final short[][] spikeFrameTimes = {
            {100, 100, 100, 100, 100, 100, 100, 100}, {100, 100, 100, 100, 100, 100, 100, 100},
            {100, 100, 100, 100, 100, 100, 100, 100}, {100, 100, 100, 100, 100, 100, 100, 100},
            {100, 100, 100, 100, 100, 100, 100, 100}, {100, 100, 100, 100, 100, 100, 100, 100},
            {100, 100, 100, 100, 100, 100, 100, 100}, {100, 100, 100, 100, 100, 100, 100, 100}
    };
    /**
     * Frame times in ms, 120 each, up to 8 frames a row, laid out like spikeFrameTimes.
     */
    static final short[][] sentinelFrameTimes = {
            {120, 120, 120, 120, 120, 120, 120, 120}, {120, 120, 120, 120, 120, 120, 120, 120},
            {120, 120, 120, 120, 120, 120, 120, 120}, {120, 120, 120, 120, 120, 120, 120, 120},
            {120, 120, 120, 120, 120, 120, 120, 120}, {120, 120, 120, 120, 120, 120, 120, 120},
            {120, 120, 120, 120, 120, 120, 120, 120}, {120, 120, 120, 120, 120, 120, 120, 120},
            {120, 120, 120, 120, 120, 120, 120, 120}, {120, 120, 120, 120, 120, 120, 120, 120},
            {120, 120, 120, 120, 120, 120, 120, 120}, {120, 120, 120, 120, 120, 120, 120, 120},
            {120, 120, 120, 120, 120, 120, 120, 120}, {120, 120, 120, 120, 120, 120, 120, 120},
            {120, 120, 120, 120, 120, 120, 120, 120}, {120, 120, 120, 120, 120, 120, 120, 120}
    };
}
