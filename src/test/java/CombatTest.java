/*
 * Each test starts a new game through Play with 韩信 and 张良 picked. It arranges units by placing
 * them and cutting their soldiers directly, drives the battle with key presses, then checks unit
 * stats, map cells and battle fields read by reflection. strike is the shared step: it sets 韩信
 * just below a target and chooses up then OK from his action ring.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Attacks, counterattacks, experience, the end of a unit and of a battle, duels and items. */
public class CombatTest {
    /** 韩信 at (x, y + 1) strikes the enemy in slot n standing at (x, y); returns the soldiers it lost. */
    private static int strike(Play p, int n, int x, int y) {
        // The target is placed first, and the attacker's tile lies directly below it, so the up
        // entry of the ring reaches it.
        p.place(n, x, y);
        p.place(2, x, y + 1);
        int before = p.unit(n).getSoldiers();
        p.ring(x, y + 1);
        p.keys(0, 7);
        return before - p.unit(n).getSoldiers();
    }

    @Test
    public void damageFollowsTheTerrainTableAndMeleeUnitsStrikeBack() {
        Play plain = new Play();
        plain.newGame();
        int onPlain = strike(plain, 5, 4, 6);
        assertTrue(onPlain > 0);
        // Both tests use 148 as 韩信's soldiers before the strike.
        assertTrue("the foot soldiers strike back", plain.unit(2).getSoldiers() < 148);
        assertEquals("experience for the strike", 5, plain.unit(2).getExperience());
        Play river = new Play();
        river.newGame();
        int onRiver = strike(river, 5, 4, 4);
        // Repeats the same strike with the target at (4, 4) instead of (4, 6). The loss must be
        // 120% of the plain one, within 1 for integer rounding.
        assertEquals("horse fights at 120% on the river", onPlain * 120 / 100, onRiver, 1);
    }

    @Test
    public void noCounterAcrossRangesOrWithoutFood() {
        Play archers = new Play();
        archers.newGame();
        strike(archers, 6, 4, 6);
        assertEquals("archers do not answer a charge", 148, archers.unit(2).getSoldiers());
        Play hungry = new Play();
        hungry.newGame();
        // Using 10 food leaves the target without food, so it cannot answer the strike.
        hungry.unit(5).useFood(10);
        strike(hungry, 5, 4, 6);
        assertEquals("soldiers without food do not answer", 148, hungry.unit(2).getSoldiers());
    }

    @Test
    public void aUnitWithoutSoldiersLeavesAndTheVictorGainsALevel() {
        Play p = new Play();
        p.newGame();
        General hanXin = p.unit(2);
        // Experience is set just below the level-up point, so the kill lifts 韩信 to level 3.
        Play.set(hanXin, "experience", 95);
        int attack = hanXin.getAttack() + hanXin.getIntellect() + hanXin.getCommand() + hanXin.getMaxHp() + hanXin.getMaxMp();
        // Leaves the target so few soldiers that one strike removes them all.
        p.unit(5).reduceSoldiers(139);
        strike(p, 5, 4, 6);
        assertFalse(p.unit(5).hasSoldiers());
        // The low five bits of a cell hold the slot of the unit standing there, or 0 for none, and
        // the stage map is 12 cells wide.
        assertEquals("the field is free", 0, ((byte[]) Play.get(p.battle, "mapCells"))[6 * 12 + 4] & 31);
        assertEquals("two enemies left", 2, Play.get(p.battle, "enemiesAlive"));
        assertEquals(3, hanXin.getLevel());
        assertEquals("升级 was shown for 20 frames", (byte) 20, Play.get(hanXin, "upgradeTick"));
        assertTrue("the stats grow", hanXin.getAttack() + hanXin.getIntellect() + hanXin.getCommand() + hanXin.getMaxHp() + hanXin.getMaxMp() > attack);
    }

    @Test
    public void theLastOwnUnitDownLosesTheBattle() {
        Play p = new Play();
        p.newGame();
        for (int n = 1; n <= 3; n++) {
            // Each own unit keeps one soldier, and three enemies are placed beside them before
            // menu entry 0 ends the turn.
            p.unit(n).reduceSoldiers(p.unit(n).getSoldiers() - 1);
        }
        p.place(4, 5, 9);
        p.place(5, 4, 9);
        p.place(6, 7, 8);
        p.menu(0);
        // Ticks in batches of 10 until state 12 appears, for at most 1000 ticks.
        for (int i = 0; i < 100 && p.state() != 12; i++) {
            p.tick(10);
        }
        assertEquals(12, p.state());
        assertEquals("全军覆没，失败。。", Play.get(p.battle, "message"));
        p.key(7);
        assertEquals("back to the title", 0, Play.get(p.screen, "mode"));
    }

    @Test
    public void theLoserOfADuelFalls() {
        Play p = new Play();
        p.newGame();
        p.place(4, 5, 9);
        // The enemy in slot 4 is raised to level 9 so that it wins the duel. Left, four downs and
        // OK then lead to state 8, where the opponent is chosen.
        Play.set(p.unit(4), "level", 9);
        p.ring(5, 10);
        p.key(2);
        for (int i = 0; i < 4; i++) {
            p.key(1);
        }
        p.key(7);
        assertEquals("choosing whom to challenge", 8, p.state());
        p.key(7);
        for (int i = 0; i < 100 && p.state() != 0; i++) {
            p.tick(10);
        }
        assertEquals("章邯 accepts and wins", 0, p.unit(1).getCurrentHp());
        assertFalse(p.unit(1).hasSoldiers());
        assertTrue(p.unit(4).hasSoldiers());
    }

    @Test
    public void anItemHelpsAnAdjacentAlly() {
        Play p = new Play();
        p.newGame();
        p.unit(1).reduceSoldiers(60);
        p.ring(4, 10);
        p.key(3);
        assertEquals("the item list", 21, p.state());
        p.key(7);
        p.key(3);
        p.key(7);
        // Slot 1 drops to 80 soldiers, and the item adds 140 * command / 300 with integer
        // division.
        assertEquals("征兵旗 recruits a share of the maximum", 80 + 140 * p.unit(1).getCommand() / 300, p.unit(1).getSoldiers());
        assertEquals(1, ((byte[]) Play.get(p.battle, "itemCounts"))[0]);
    }
}
