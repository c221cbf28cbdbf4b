import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** Plays the game as a user would: keys into GameScreen, ticks of its loop, each frame painted off screen. */
final class Play {
    static {
        // The headless emulator must run before any Canvas is created.
        org.microemu.app.Headless.main(new String[0]);
    }

    final GameScreen screen;
    final BattleScreen battle;
    final Image frame = Image.createImage(176, 220);
    private final Graphics graphics = frame.getGraphics();

    /** A new start of the program; fresh: with the record store emptied first. */
    Play(boolean fresh) {
        if (fresh) {
            try {
                RecordStore.deleteRecordStore("ki");
            } catch (Exception e) {
                // no saves yet
            }
        }
        // Purchases fail unless a test sets paid.
        SmsBilling.paid = false;
        set(null, BattleScreen.class, "random", new java.util.Random(1));
        screen = new GameScreen();
        battle = (BattleScreen) get(screen, "battle");
    }

    void tick(int n) {
        for (int i = 0; i < n; i++) {
            screen.tick();
            screen.paint(graphics);
        }
    }

    /** Presses and releases game key k (0-7, 9), then lets the game run until it waits for a key again. */
    void key(int k) {
        // Turns game keys back into the codes keyPressed translates; 4 and 5 are the soft keys -6
        // and -7.
        int code = k == 0 ? screen.getKeyCode(Canvas.UP) : k == 1 ? screen.getKeyCode(Canvas.DOWN)
                : k == 2 ? screen.getKeyCode(Canvas.LEFT) : k == 3 ? screen.getKeyCode(Canvas.RIGHT)
                : k == 4 ? -6 : k == 5 ? -7 : k == 6 ? Canvas.KEY_NUM0 : k == 7 ? Canvas.KEY_NUM5 : Canvas.KEY_NUM9;
        screen.keyPressed(code);
        // One tick while held, then release, so each call is a single press and not a repeat.
        tick(1);
        screen.keyReleased(code);
        settle();
    }

    void keys(int... ks) {
        for (int k : ks) {
            key(k);
        }
    }

    /** Runs until for three ticks in a row nothing moves on the map and no animation is pending (at most 600 ticks). */
    void settle() {
        for (int i = 0, idle = 0; i < 600 && idle < 3; i++) {
            tick(1);
            // Any busy tick restarts the count; 600 ticks at most, so a stuck game cannot hang a
            // test.
            idle = busy() ? 0 : idle + 1;
        }
    }

    private boolean busy() {
        Cursor cursor = (Cursor) get(battle, "cursor");
        if (!on() || cursor == null) {
            return false;
        }
        int s = state();
        // States the battle leaves without a key, and the computer acting in state 4.
        if (cursor.getDirection() != 0 || s == 1 || s == 3 || s == 10 || s == 16 || s == 24 || s == 4 && !playerTurn()) {
            return true;
        }
        if (s == 14) {
            // Dialogue state 14 is busy while its text still scrolls.
            return (Integer) get(battle, "scrollPixels") != 0;
        }
        General[] units = units();
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].getDirection() != 0) {
                return true;
            }
        }
        return false;
    }

    /** Presses OK until the battle leaves state s. */
    void through(int s) {
        for (int i = 0; i < 50 && state() == s; i++) {
            key(7);
        }
    }

    Play() {
        this(true);
    }

    /** From the title: a new game to the first turn, picking the generals offered at positions first and second. */
    void newGame(int first, int second) {
        key(7);
        through(14);
        for (int i = 0; i < first; i++) {
            key(3);
        }
        key(7);
        for (int i = first; i < second; i++) {
            key(3);
        }
        keys(7, 5, 7);
        through(20);
        through(7);
    }

    /** 韩信 and 张良 picked beside 刘邦. */
    void newGame() {
        newGame(0, 1);
    }

    /** Wins stage 0 from its first turn: each of the three generals finishes off a weakened enemy. */
    void winStage() {
        for (int n = 4; n <= 6; n++) {
            unit(n).reduceSoldiers(unit(n).getSoldiers() - 1);
        }
        place(4, 5, 9);
        place(5, 4, 9);
        place(6, 7, 9);
        // x runs 4, 5, 7: each attacker strikes the enemy one tile above.
        for (int x = 4; x <= 7; x += x == 5 ? 2 : 1) {
            ring(x, 10);
            keys(0, 7);
        }
    }

    /** Ends the player's turn and plays the computer's, answering its dialogues, until the player may act again. */
    void endTurn() {
        menu(0);
        // Dialogues and messages (states 14 and 7) are answered with OK so the computer's turn can
        // go on.
        for (int i = 0; i < 100 && !(playerTurn() && state() == 0); i++) {
            tick(10);
            if (state() == 14 || state() == 7) {
                key(7);
            }
        }
    }

    /** Opens the game menu and chooses entry item. */
    void menu(int item) {
        key(4);
        for (int i = 0; i < item; i++) {
            key(1);
        }
        key(7);
    }

    /** Selects the unit at (x, y), keeps it in place and opens its action ring. */
    void ring(int x, int y) {
        cursorTo(x, y);
        keys(7, 7);
    }

    /** The lines of the open dialogue or message, joined. */
    String text() {
        String[] lines = (String[]) get(battle, "dialogLines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    boolean on() {
        return (Integer) get(screen, "mode") == 1;
    }

    int state() {
        return (Integer) get(battle, "state");
    }

    boolean playerTurn() {
        return (Boolean) get(battle, "playerTurn");
    }

    General[] units() {
        return (General[]) get(battle, "units");
    }

    /** The unit in script slot n (1-based). */
    General unit(int n) {
        return units()[n - 1];
    }

    /** Moves the map cursor to tile (x, y). */
    void cursorTo(int x, int y) {
        Cursor cursor = (Cursor) get(battle, "cursor");
        // Horizontal first, then vertical, one settled key per tile.
        while (cursor.getX() / 24 != x) {
            key(cursor.getX() / 24 < x ? 3 : 2);
        }
        while (cursor.getY() / 24 != y) {
            key(cursor.getY() / 24 < y ? 1 : 0);
        }
    }

    /** Selects the unit at (x, y) and moves it to (tx, ty), opening the action ring. */
    void move(int x, int y, int tx, int ty) {
        cursorTo(x, y);
        key(7);
        cursorTo(tx, ty);
        key(7);
    }

    /** Puts unit slot n on tile (x, y) directly, as a script or a save would. */
    void place(int n, int x, int y) {
        General u = unit(n);
        byte[] tiles = (byte[]) get(battle, "mapCells");
        int columns = (Integer) get(battle, "columns");
        // 224 keeps the terrain's top three bits and clears the slot; the new cell then gets slot
        // n in the low five bits.
        tiles[u.getY() / 24 * columns + u.getX() / 24] &= 224;
        u.setPosition(x * 24, y * 24);
        tiles[y * columns + x] = (byte) (tiles[y * columns + x] & 224 | n);
    }

    static Object get(Object o, String name) {
        try {
            Field f = field(o.getClass(), name);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        set(o, o.getClass(), name, value);
    }

    /**
     * o is null for static fields.
     */
    static void set(Object o, Class c, String name, Object value) {
        try {
            field(c, name).set(o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        // Walks up the superclasses so inherited private fields are found too.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
