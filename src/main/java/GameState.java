/**
 * Game state shown by the HUD.
 */
public final class GameState {
    public static Entity focusEntity;
    public static boolean inAction;
    public static Entity.Stats playerStats = new Entity.Stats();
    public static int statCount;
    public static int statIconIndex;
    public static int hudFlags;
    public static int[] bonusValues = new int[1];
    public static String[] modeLabels = {"", "A", "B", "C", "D", "E"};

    static {
        playerStats.maxValue = 100;
        playerStats.value = 100;
    }

    /**
     * Point an arrow toward the focused entity while it lies outside the
     * view: 1 right, 3 left, 2 below.
     */
    public static void updateArrows() {
        Entity e = focusEntity;
        int type = 0;
        if (e != null) {
            if (e.x >= GameScreen.fieldRect[2]) {
                type = 1;
            } else if (e.x < 0) {
                type = 3;
            } else if (e.y >= GameScreen.fieldRect[3]) {
                type = 2;
            }
        }
        MessagePanel.arrowType = type;
        if (type != 0) {
            MessagePanel.arrowState = 0;
            MessagePanel.arrowUntilTime = App.frameTime + 1000;
        } else {
            MessagePanel.arrowState = -1;
        }
    }
}
