import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map cursor's looks and the effects of strikes, skills and items.
 */
public final class TileSprites {
    private static Image cursors;               // 光标：每种 4 帧
    private static Image strikes;               // 武将攻击：每人一行 4 帧
    private static Image skills;                // 技能与道具：每种一行 4 帧

    public static void loadImages() {
        cursors = GameScreen.loadImage(7);
        strikes = GameScreen.loadImage(8);
        skills = GameScreen.loadImage(9);
    }

    /** Draws cursor look kind (9 plain, 10 friendly target, 11 enemy target) at step tick, centred on (cx, cy). */
    public static void drawCursor(Graphics g, int kind, int tick, int cx, int cy, int anchor) {
        if (kind >= 9 && kind <= 11) {
            g.setClip(0, 0, 176, 208);
            // Each look is a row of four 24-pixel frames; other kinds draw nothing.
            GameScreen.drawSprite(g, cursors, tick % 4 * 24, (kind - 9) * 24, 24, 24, 0, cx - 12, cy - 12);
        }
    }

    /** Draws frame progress of effect index of sheet 1 (strikes) or 2 (skills), mirrored when facing is 3. */
    public static void drawEffect(Graphics g, int sheet, int index, int progress, int cx, int cy, int facing) {
        g.setClip(0, 0, 176, 208);
        // Each frame shows for three steps, so the effect repeats every 12 steps.
        GameScreen.drawSprite(g, sheet == 1 ? strikes : skills, progress / 3 % 4 * 24, index * 24, 24, 24, facing == 3 ? 8192 : 0, cx - 12, cy - 12);
    }

    /** Whether the strike of soldier type index (sheet 1) or skill index (sheet 2) hits from range. */
    public static boolean isRanged(int sheet, int index) {
        return sheet == 1 ? index == 27 || index == 29 : index != 6 && index != 7;
    }
}
