/**
 * Game data tables.
 */
public final class GameData {
    /**
     * Holds one range. The tests find an entity at x 10 inside it and one at x 100 outside.
     */
    public static int[] actionRanges = {16};
    /* Mode of each stats type, at type * 10 + 5. */
    public static byte[] modeTable = new byte[50];
    public static byte[] loadedData;
    public static int loadState;
}
