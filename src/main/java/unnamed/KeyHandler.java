package unnamed;

/**
 * Constants shared by the game classes. Angles are in 1/256 of a turn with y growing downwards,
 * speeds in 1/256 pixel units, factors in 1/256.
 */
interface KeyHandler {

    // At or below this speed a creature stands still; decaying speeds never drop under it.
    int minSpeed = 16;
    // Floor a Guard keeps while it approaches, so it never stops there.
    int guardMinSpeed = 64;
    // Cap for the speeds a collision hands out.
    int speedCap = 1024;
    // Multipliers: speed = factor * speed >> 8.
    int speedDecay = 240;
    /**
     * A factor of 230 turns 512 into 460. The enraged rate of 240 gives 480, so an enraged
     * creature loses less speed per step.
     */
    int normalDecay = 230;
    int enragedDecay = 240;
    /**
     * 128 halves a speed. accelFactor 320 raises 512 to 640.
     */
    int slowFactor = 128;
    /**
     * At or under 256 a factor slows, over 256 it speeds up; these values are never checked
     * against speedCap here.
     */
    int accelFactor = 320;
    // The running leg rate (walkAnimSpeed << 6) / baseSpeed is 256 (normal) for a base speed of 512.
    int walkAnimSpeed = 2048;

    // 256 * sin(2 * pi * i / 256); 64 is a quarter turn, straight down.
    int[] sinTable = {
            0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92,
            98, 104, 109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177,
            181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220, 223, 226, 229, 231, 234,
            237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256,
            256, 256, 256, 255, 255, 254, 253, 252, 251, 250, 248, 247, 245, 243, 241, 239,
            237, 234, 231, 229, 226, 223, 220, 216, 213, 209, 206, 202, 198, 194, 190, 185,
            181, 177, 172, 167, 162, 157, 152, 147, 142, 137, 132, 126, 121, 115, 109, 104,
            98, 92, 86, 80, 74, 68, 62, 56, 50, 44, 38, 31, 25, 19, 13, 6,
            0, -6, -13, -19, -25, -31, -38, -44, -50, -56, -62, -68, -74, -80, -86, -92,
            -98, -104, -109, -115, -121, -126, -132, -137, -142, -147, -152, -157, -162, -167, -172, -177,
            -181, -185, -190, -194, -198, -202, -206, -209, -213, -216, -220, -223, -226, -229, -231, -234,
            -237, -239, -241, -243, -245, -247, -248, -250, -251, -252, -253, -254, -255, -255, -256, -256,
            -256, -256, -256, -255, -255, -254, -253, -252, -251, -250, -248, -247, -245, -243, -241, -239,
            -237, -234, -231, -229, -226, -223, -220, -216, -213, -209, -206, -202, -198, -194, -190, -185,
            -181, -177, -172, -167, -162, -157, -152, -147, -142, -137, -132, -126, -121, -115, -109, -104,
            -98, -92, -86, -80, -74, -68, -62, -56, -50, -44, -38, -31, -25, -19, -13, -6
    };

    // 256 * tan(2 * pi * i / 256) for the first quarter turn, increasing.
    int[] tanTable = {
            0, 6, 13, 19, 25, 32, 38, 44, 51, 57, 64, 71, 78, 85, 92, 99,
            106, 113, 121, 129, 137, 145, 153, 162, 171, 180, 190, 200, 210, 221, 232, 244,
            256, 269, 282, 297, 312, 328, 345, 363, 383, 404, 427, 452, 479, 509, 541, 578,
            618, 664, 715, 775, 844, 925, 1022, 1140, 1287, 1475, 1726, 2076, 2599, 3471, 5211, 10428
    };

    // Product keys accepted from MG_PRODUCTS; products 1 and 2 have label art (pck ids 117..124),
    // 2 and 3 are one product under two keys (3 is the Italian one).
    String[] languageCodes = {"PRODUCT0", "PRODUCT1", "PRODUCT2", "PRODUCT3"};
    /**
     * Parallel to languageCodes; only products 1 and 2 are enabled.
     */
    boolean[] languageEnabled = {false, true, true, false};
    /**
     * This is the same array as languageCodes, not a copy, so a change to one shows in the other.
     */
    String[] keyNames = languageCodes;

    // Key codes (* four times) that, typed in a row, let key 0 on the nest unlock every part.
    int[] unlockKeys = {42, 42, 42, 42};

    // Part type bits in drawing order (legs first, horns last).
    int[] partOrder = {256, 64, 8, 512, 128, 32, 16, 2, 4, 1};

    // Part rewards {category, variant, category name id, part name id}; category c is type bit 1 << c.
    // Collectible of level L (L >= 1).
    int[][] collectibleParts = {
            {0, 0, 59, 88}, {1, 0, 53, 76}, {2, 0, 60, 82}, {3, 0, 57, 67},
            {4, 0, 56, 73}, {5, 0, 58, 85}, {6, 0, 52, 64}, {7, 0, 55, 79},
            {8, 0, 51, 61}, {9, 0, 54, 70}, {0, 1, 59, 89}, {1, 1, 53, 77},
            {2, 1, 60, 83}, {3, 1, 57, 68}, {4, 1, 56, 74}, {5, 1, 58, 86},
            {6, 1, 52, 65}, {7, 1, 55, 80}
    };
    // Level intro of level L (L >= 2).
    int[][] introParts = {
            {8, 1, 51, 62}, {9, 1, 54, 71}, {0, 2, 59, 90}, {1, 2, 53, 78},
            {2, 2, 60, 84}, {3, 2, 57, 69}, {4, 2, 56, 75}, {5, 2, 58, 87},
            {6, 2, 52, 66}, {7, 2, 55, 81}, {8, 2, 51, 63}, {9, 2, 54, 72},
            {0, 0, 59, 88}, {1, 0, 53, 76}, {2, 0, 60, 82}, {3, 0, 57, 67},
            {4, 0, 56, 73}
    };
    // Regions 15, 16, 18, 17.
    int[][] regionParts = {
            {6, 2, 52, 66}, {7, 2, 55, 81}, {8, 2, 51, 63}, {9, 2, 54, 72}
    };
    /**
     * Equal to the last row of introParts and of regionParts.
     */
    int[][] extraPart = {
            {9, 2, 54, 72}
    };
    // {category, variant} of collectibles 13..25; the same parts as collectibleParts rows 0..12.
    int[][] slotTable = {
            {0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 0},
            {7, 0}, {8, 0}, {9, 0}, {0, 1}, {1, 1}, {2, 1}
    };

    // Energy from a dance, per group of three levels from level 2.
    int[] energyGain = {10, 12, 14, 16, 18, 20};

    // Body offsets {dx, dy} per step of the front leg's track (12 steps).
    int[][] straightOffsets = {
            {0, 0}, {0, -1}, {0, -2}, {0, -2}, {0, -1}, {0, 0},
            {0, 0}, {0, -1}, {0, -2}, {0, -2}, {0, -1}, {0, 0}
    };
    /**
     * A diagonal step lifts the body at most one pixel, against two on straight steps. Both tracks
     * bob twice in 12 steps, and no offset goes below the rest position.
     */
    int[][] diagonalOffsets = {
            {0, 0}, {0, -1}, {0, -1}, {0, -1}, {0, -1}, {0, 0},
            {0, 0}, {0, -1}, {0, -1}, {0, -1}, {0, -1}, {0, 0}
    };
    /**
     * The dance sways the body from x -2 to 2 and rises up to 3 pixels in its last quarter.
     */
    int[][] danceOffsets = {
            {0, 0}, {-1, -1}, {-2, -2}, {-1, -1}, {0, 0}, {1, -1},
            {2, -2}, {1, -1}, {0, 0}, {0, -2}, {0, -3}, {0, -1}
    };
}
