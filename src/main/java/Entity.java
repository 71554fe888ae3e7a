/**
 * A game entity: the focused one is shown by MessagePanel.
 */
public final class Entity {
    public int id;
    public int flags;
    /* Position in field coordinates. */
    public int x;
    public int y;
    public Template template;
    public State state;

    public int distanceTo(int px, int py) {
        return Math.abs(x - px) + Math.abs(y - py);
    }

    /* What entities of one type share. */
    public static final class Template {
        public int kind;
        public byte subtype;
        public int variant;
        public int objectId;
        public int nameId;
    }

    /* The changing part of an entity. */
    public static final class State {
        public int flags;
        public Stats stats;
    }

    public static final class Stats {
        public int value;
        public int maxValue;
        public int type;
    }
}
