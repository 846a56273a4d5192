package unnamed;

/**
 * One fitted body part: type bit, art variant (slot), copy/offset index, colour and the offset
 * cells it holds (byte 1 of a cell is its free flag).
 */
final class PartSlot {

    int type;
    int slot;
    int index;
    int color;
    // Cells from world.straightPlacements (A, C, E) and world.diagonalPlacements (B, D, F); placeholders until fitted.
    byte[] offsetsA = new byte[20];
    byte[] offsetsB = new byte[20];
    byte[] offsetsC = new byte[20];
    byte[] offsetsD = new byte[20];
    byte[] offsetsE = new byte[20];
    byte[] offsetsF = new byte[20];

    PartSlot(int type, int slot, int index) {
        this.type = type;
        this.slot = slot;
        this.index = index;
        // The colour stays -1 until one is set.
        color = -1;
    }
}
