import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A skill of each effect kind, the bought ones, and the energy they cost. */
public class SkillTest {
    /** Opens the skill list of the general at (x, y) and chooses entry index. */
    private static void skill(Play p, int x, int y, int index) {
        p.ring(x, y);
        p.key(2);
        for (int i = 0; i < index; i++) {
            p.key(1);
        }
        p.key(7);
    }

    @Test
    public void recruitAndTooLittleEnergy() {
        Play p = new Play();
        p.newGame();
        // 148 soldiers less 60 leaves 88.
        p.unit(2).reduceSoldiers(60);
        skill(p, 4, 10, 1);
        p.key(7);
        // Integer division: 148 * 88 / 240 = 13024 / 240 = 54, so 88 + 54 = 142 soldiers.
        assertEquals("征兵 on himself", 88 + 148 * 88 / 240, p.unit(2).getSoldiers());
        // 征兵 takes 15 of 韩信's 37 energy.
        assertEquals(37 - 15, p.unit(2).getEnergy());
        Play tired = new Play();
        tired.newGame();
        // 37 - 30 leaves 7 energy, under the 15 征兵 needs.
        tired.unit(2).reduceEnergy(30);
        skill(tired, 4, 10, 1);
        assertEquals("refused", 18, tired.state());
        assertEquals("技能值不足", tired.text());
    }

    @Test
    public void moraleUpAndDown() {
        Play p = new Play();
        p.newGame();
        skill(p, 5, 10, 1);
        p.key(7);
        assertEquals("激励", 108, p.unit(1).getMorale());
        Play q = new Play();
        q.newGame();
        q.place(5, 5, 8);
        skill(q, 5, 10, 0);
        q.key(7);
        assertEquals("混乱", 95, q.unit(5).getMorale());
    }

    @Test
    public void fireBurnsOnLandButNotOnWater() {
        Play p = new Play();
        p.newGame();
        // (6, 4) lies in MAP0's row 4 of terrain 5 and 6, the water of the test's name, and no
        // target is offered there.
        p.place(3, 6, 5);
        p.place(5, 6, 4);
        skill(p, 6, 5, 0);
        assertEquals("攻击范围内无目标", p.text());
        // On land at (6, 7) the same skill now finds its target.
        p.place(5, 6, 7);
        p.key(7);
        p.key(7);
        assertTrue(p.unit(5).getSoldiers() < 140);
    }

    @Test
    public void anAreaSkillHitsTheNeighbours() {
        Play p = new Play();
        p.newGame();
        Play.set(p.unit(3), "level", 6);
        // Unit 6 at (6, 7) stands next to the target at (7, 7), so only the spread can reach it.
        p.place(5, 7, 7);
        p.place(6, 6, 7);
        skill(p, 7, 10, 3);
        p.key(7);
        assertTrue(p.unit(5).getSoldiers() < 140);
        assertTrue("火计 spreads", p.unit(6).getSoldiers() < 130);
    }

    @Test
    public void aDoneUnitIsMadeReadyAgain() {
        Play p = new Play();
        p.newGame();
        Play.set(p.unit(2), "level", 3);
        p.ring(5, 10);
        // Key 1 on the ring ends 刘邦's action, giving 调遣 a done unit to make ready.
        p.key(1);
        assertFalse(p.unit(1).isIdle());
        skill(p, 4, 10, 3);
        p.key(7);
        assertTrue("调遣", p.unit(1).isIdle());
        p.ring(5, 10);
        assertEquals("刘邦 acts again", 2, p.state());
    }

    @Test
    public void boughtSkillsStayLockedWhileUnpaid() {
        Play p = new Play();
        p.newGame();
        p.ring(7, 10);
        // The two bought skills count only once paid; SmsBilling answers unpaid until a test sets
        // paid.
        assertEquals("张良 without 神行 and 迟缓", 4, Play.get(p.battle, "skillCount"));
        p.key(5);
        p.key(5);
        SmsBilling.paid = true;
        p.ring(7, 10);
        assertEquals(6, Play.get(p.battle, "skillCount"));
    }

    @Test
    public void slowCutsTheEnemysMovesForThreeTurns() {
        Play p = new Play();
        p.newGame();
        SmsBilling.paid = true;
        // the archers: their shots draw no answer, so they live through the three turns
        p.place(6, 7, 8);
        int moves = p.unit(6).getMoveRange();
        skill(p, 7, 10, 5);
        p.key(7);
        // One cast of 迟缓 leaves two of its uses.
        assertEquals("two uses left", 2, ((byte[]) Play.get(p.battle, "specialSkillUses"))[1]);
        // The cut holds for exactly three endTurn calls; the check after the loop sees the old
        // range.
        for (int turn = 0; turn < 3; turn++) {
            assertEquals("迟缓", 5, p.unit(6).getMoveRange());
            p.endTurn();
        }
        assertEquals("the moves are back", moves, p.unit(6).getMoveRange());
    }

    @Test
    public void charmTakesAnEnemyForOneTurn() {
        Play p = new Play();
        p.newGame(0, 5);
        SmsBilling.paid = true;
        p.place(5, 7, 8);
        skill(p, 7, 10, 3);
        p.key(7);
        assertFalse("蛊惑", p.unit(5).isAutoMode());
        // The charmed unit drops out of the enemy count, 3 to 2, and is counted again when it
        // returns.
        assertEquals(2, Play.get(p.battle, "enemiesAlive"));
        p.menu(0);
        // At most 100 ticks, so an enemy turn that never ends fails the test instead of hanging
        // it.
        for (int i = 0; i < 100 && !p.playerTurn(); i++) {
            p.tick(10);
        }
        assertTrue("back with its own side", p.unit(5).isAutoMode());
        assertEquals(3, Play.get(p.battle, "enemiesAlive"));
    }

    @Test
    public void anIcebergBlocksTheWayAndThawsThreeTurnsLater() {
        Play p = new Play();
        p.newGame(0, 5);
        SmsBilling.paid = true;
        skill(p, 7, 10, 4);
        p.key(7);
        byte[] tiles = (byte[]) Play.get(p.battle, "mapCells");
        byte[][] layers = (byte[][]) Play.get(Play.get(p.battle, "camera"), "layers");
        // Stage 0's map is 12 cells wide, so (7, 7) is cell 7 * 12 + 7 = 91; terrain 0 is
        // impassable, and layer tile 29 is the iceberg MakeData draws.
        assertEquals("冰山 on (7, 7)", 0, tiles[7 * 12 + 7]);
        assertEquals(29, layers[1][7 * 12 + 7]);
        p.place(2, 7, 8);
        p.move(7, 8, 7, 7);
        assertEquals("no way onto the ice", 4, p.state());
        p.key(5);
        for (int turn = 0; turn < 3; turn++) {
            assertEquals(0, tiles[7 * 12 + 7]);
            p.endTurn();
        }
        // The terrain sits in the top three bits (mask 224); terrain 1 reads as 1 << 5 = 32.
        assertEquals("plain again", 1 << 5, tiles[7 * 12 + 7] & 224);
        assertEquals(63, layers[1][7 * 12 + 7]);
    }
}
