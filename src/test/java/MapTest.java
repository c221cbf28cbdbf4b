/*
 * Moves units on stage 0 through Play, then checks their positions, the battle state, map cells
 * and the camera offset. tile reads the unit slot from the low five bits of a cell of the
 * 12-column map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Moving generals on the map, and the camera. */
public class MapTest {
    private static int tile(Play p, int x, int y) {
        return ((byte[]) Play.get(p.battle, "mapCells"))[y * 12 + x] & 31;
    }

    @Test
    public void reachDependsOnTerrainAndTroopType() {
        Play p = new Play();
        p.newGame();
        // A destination out of reach leaves the battle in state 4, while a reachable one moves the
        // unit and opens the ring in state 2.
        p.cursorTo(7, 10);
        p.key(7);
        p.cursorTo(7, 6);
        p.key(7);
        assertEquals("张良's troops cannot go four tiles", 4, p.state());
        p.cursorTo(7, 7);
        p.key(7);
        assertEquals(2, p.state());
        assertEquals(7 * 24, p.unit(3).getY());
        p.key(1);
        p.move(4, 10, 0, 10);
        assertEquals("impassable ground", 4, p.state());
        p.cursorTo(4, 6);
        p.key(7);
        assertEquals("韩信's horse goes four tiles", 2, p.state());
        p.key(1);
        p.place(1, 4, 7);
        p.move(4, 7, 4, 4);
        assertEquals("into the river", 2, p.state());
        // After the back key, tile (4, 3) across the river is refused.
        p.key(5);
        p.cursorTo(4, 3);
        p.key(7);
        assertEquals("but not across it", 4, p.state());
    }

    @Test
    public void aGeneralWalksTileByTileFacingItsWayAndTheBackKeyUndoes() {
        Play p = new Play();
        p.newGame();
        p.cursorTo(4, 10);
        p.key(7);
        p.cursorTo(2, 8);
        // The press and release are split by hand so each tick of the walk can be checked.
        p.screen.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM5);
        p.tick(1);
        p.screen.keyReleased(javax.microedition.lcdui.Canvas.KEY_NUM5);
        General u = p.unit(2);
        int lastX = u.getX();
        int lastY = u.getY();
        int tiles = 0;
        for (int i = 0; i < 100 && p.state() == 1; i++) {
            p.tick(1);
            int dx = u.getX() - lastX;
            int dy = u.getY() - lastY;
            // In each tick the unit moves at most 6 pixels and faces its way: 1 up, 2 down, 3
            // left, 4 right.
            assertTrue("one step of the cursor's speed at a time", Math.abs(dx) + Math.abs(dy) <= 6);
            if (dx != 0 || dy != 0) {
                assertEquals("facing the way it goes", dy < 0 ? 1 : dy > 0 ? 2 : dx < 0 ? 3 : 4, u.getFacing());
            }
            // A tile counts when the unit lands on a 24-pixel grid point after moving, and (4, 10)
            // to (2, 8) takes four such steps.
            if (u.getX() % 24 == 0 && u.getY() % 24 == 0 && (dx != 0 || dy != 0)) {
                tiles++;
            }
            lastX = u.getX();
            lastY = u.getY();
        }
        assertEquals("the ring opens on arrival", 2, p.state());
        assertEquals(4, tiles);
        assertEquals(2 * 24, u.getX());
        assertEquals(8 * 24, u.getY());
        assertEquals("its tile marks the unit", 2, tile(p, 2, 8));
        assertEquals(0, tile(p, 4, 10));
        // The first back key returns the unit to (4, 10) and clears its mark at (2, 8). The second
        // deselects it, state 0, with slot 2 back on its start tile.
        p.key(5);
        assertEquals("back to choosing where to go", 4, p.state());
        assertEquals(4 * 24, u.getX());
        assertEquals(10 * 24, u.getY());
        assertEquals(0, tile(p, 2, 8));
        p.key(5);
        assertEquals(0, p.state());
        assertEquals(2, tile(p, 4, 10));
    }

    @Test
    public void theCameraFollowsTheCursorToTheMapsEdgesAndNoFurther() {
        Play p = new Play();
        p.newGame();
        TileMap camera = (TileMap) Play.get(p.battle, "camera");
        p.cursorTo(11, 11);
        // On a 12 x 12 map the view stops at 288 - 176 = 112 across and 288 - 208 = 80 down, and
        // pressing further right and down changes nothing.
        assertEquals(12 * 24 - 176, camera.getScrollX());
        assertEquals(12 * 24 - 208, camera.getScrollY());
        p.keys(3, 1);
        assertEquals(12 * 24 - 176, camera.getScrollX());
        assertEquals(12 * 24 - 208, camera.getScrollY());
        p.cursorTo(0, 0);
        assertEquals(0, camera.getScrollX());
        assertEquals(0, camera.getScrollY());
    }
}
