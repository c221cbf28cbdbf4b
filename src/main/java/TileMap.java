/*
 * Holds one stage's map: a terrain byte per cell and two tile layers, with layer 0 drawn before
 * layer 1. It also keeps a scroll offset that is clamped to keep the 176 x 208 view inside the
 * map. selectMap must run first, because every other method reads the sizes and arrays it fills,
 * and release drops those arrays again. The offset changes either through scrollTo, which centres
 * a tile, or through scroll, which steps speed pixels in the set direction.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle map of a stage and the camera that shows 176 x 208 pixels of it.
 */
public final class TileMap {
    private static Image tiles;                 // 8 x 8 格 24 像素的图块
    private int cols;
    private int rows;
    private byte[] kinds;                       // 地形 << 5，按载入时
    private byte[][] layers;                    // 两层图块，63 = 无
    private int scrollX;
    private int scrollY;
    private int direction;
    private int speed;

    /** Loads map resource 60 + stage: columns, rows, then the terrain (0-7) of each cell. */
    public final void selectMap(int stage) {
        if (tiles == null) {
            tiles = GameScreen.loadImage(6);
        }
        byte[] data = GameScreen.loadResource(60 + stage);
        // The sizes are signed bytes, so only values up to 127 stay positive.
        cols = data[0];
        rows = data[1];
        kinds = new byte[cols * rows];
        layers = new byte[2][cols * rows];
        for (int i = 0; i < kinds.length; i++) {
            // The terrain goes into the top three bits, so terrain 3 is stored as 96. The same
            // value is also layer 0's tile number, and layer 1 starts empty.
            kinds[i] = (byte) (data[2 + i] << 5);
            layers[0][i] = data[2 + i];
            layers[1][i] = 63;
        }
        scrollX = 0;
        scrollY = 0;
        direction = 0;
    }

    public final int getCols() {
        return cols;
    }

    public final int getRows() {
        return rows;
    }

    public final int getTileWidth() {
        return 24;
    }

    public final int getTileHeight() {
        return 24;
    }

    public final byte[] getKinds() {
        // Callers get a copy, so changing it leaves the map as it is.
        byte[] copy = new byte[kinds.length];
        System.arraycopy(kinds, 0, copy, 0, kinds.length);
        return copy;
    }

    public final byte getKind(int x, int y) {
        return kinds[y * cols + x];
    }

    public final void setCell(int x, int y, byte tile, int layer) {
        layers[layer][y * cols + x] = tile;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 176, 208);
        // Visits only the cells in view: rows from the one holding scrollY up to the first row
        // starting at or below scrollY + 208, and columns the same way with 176.
        for (int row = scrollY / 24; row < rows && row * 24 < scrollY + 208; row++) {
            for (int col = scrollX / 24; col < cols && col * 24 < scrollX + 176; col++) {
                for (int layer = 0; layer < 2; layer++) {
                    if (layers[layer][row * cols + col] != 63) {
                        drawTile(g, layers[layer][row * cols + col], col * 24 - scrollX, row * 24 - scrollY);
                    }
                }
            }
        }
    }

    /** Draws the iceberg at screen position (x, y). */
    public final void drawIceberg(Graphics g, int x, int y) {
        drawTile(g, 29, x, y);
    }

    private static void drawTile(Graphics g, int tile, int x, int y) {
        // The sheet holds 8 tiles per row, so tile 29 is column 5, row 3, at pixel (120, 72).
        GameScreen.drawSprite(g, tiles, tile % 8 * 24, tile / 8 * 24, 24, 24, 0, x, y);
    }

    /** Brings map pixel (x, y) into the middle of the view, as far as the map's edges allow. */
    public final void scrollTo(int x, int y) {
        // Centres the 24-pixel tile at (x, y): its middle, x + 12, goes to 88 and y + 12 to 104,
        // half of 176 and 208.
        scrollX = x + 12 - 88;
        scrollY = y + 12 - 104;
        clamp();
    }

    public final int getScrollX() {
        return scrollX;
    }

    public final int getScrollY() {
        return scrollY;
    }

    public final void setDirection(int direction) {
        this.direction = direction;
    }

    public final int getDirection() {
        return direction;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    /** One step in the direction (1 up, 2 down, 3 left, 4 right, 5-8 the diagonals as Cursor.update). */
    public final void scroll() {
        if (direction == 1 || direction == 5 || direction == 6) {
            scrollY -= speed;
        } else if (direction == 2 || direction == 7 || direction == 8) {
            scrollY += speed;
        }
        if (direction == 3 || direction == 5 || direction == 7) {
            scrollX -= speed;
        } else if (direction == 4 || direction == 6 || direction == 8) {
            scrollX += speed;
        }
        clamp();
    }

    private void clamp() {
        // The upper bound is applied before 0, so a map smaller than the screen stays at 0. With
        // 12 columns, scrollX can reach at most 288 - 176 = 112.
        scrollX = Math.max(0, Math.min(scrollX, cols * 24 - 176));
        scrollY = Math.max(0, Math.min(scrollY, rows * 24 - 208));
    }

    public final void release() {
        kinds = null;
        layers = null;
    }
}
