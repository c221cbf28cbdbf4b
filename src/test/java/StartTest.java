/*
 * Walks a new game through its scripted opening (dialogue, the pick of two generals, the victory
 * condition and the turn banner), then checks where the script deployed each unit. The second test
 * reaches a later stage by calling the battle's stage setup directly instead of going through the
 * title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game through stage 0's opening to the first turn. */
public class StartTest {
    @Test
    public void newGamePlaysTheOpeningToTheFirstTurn() {
        Play p = new Play();
        p.key(7);
        assertEquals("the opening dialogue", 14, p.state());
        assertTrue("刘邦 speaks first", p.text().startsWith("刘邦："));
        p.keys(7, 7);
        assertTrue("then 韩信", p.text().startsWith("韩信："));
        p.through(14);
        assertEquals("the generals pick", 9, p.state());
        p.keys(7, 3, 7, 3, 7);
        // The count stays at 2 after a third confirmation.
        assertEquals("a third pick is refused: the quota is two", 2, Play.get(p.battle, "pickedCount"));
        p.keys(5, 7);
        assertEquals("the victory condition", 20, p.state());
        assertEquals("消灭全部敌军", ((String[]) Play.get(p.battle, "dialogLines"))[2]);
        p.through(20);
        assertEquals("第 1 回合", 7, p.state());
        assertEquals(1, Play.get(p.battle, "turn"));
        p.through(7);
        assertEquals(0, p.state());
        assertTrue(p.playerTurn());
        assertEquals("刘邦", p.unit(1).getName());
        assertEquals("the picks are deployed where the script puts them", "韩信", p.unit(2).getName());
        // Positions are in pixels, with a cell 24 wide, so this is column 4.
        assertEquals(4 * 24, p.unit(2).getX());
        assertEquals("张良", p.unit(3).getName());
        assertEquals(7 * 24, p.unit(3).getX());
        assertEquals("enemies are levelled to the player's generals", 2, p.unit(4).getLevel());
        assertTrue(p.unit(4).isAutoMode() && p.unit(5).isAutoMode() && p.unit(6).isAutoMode());
    }

    @Test
    public void aPlainStageOpensToItsFirstTurn() {
        Play p = new Play();
        // The stage is set up by hand in this order, and mode is set to 1, the value it holds
        // while the battle takes input, before settle.
        p.battle.setStage(20);
        p.battle.enterStage();
        p.battle.initialize();
        p.battle.reset();
        Play.set(p.screen, "mode", 1);
        p.settle();
        p.through(14);
        p.keys(7, 3, 7, 5, 7);
        p.through(20);
        p.through(7);
        assertEquals(0, p.state());
        assertTrue(p.unit(1).hasSoldiers() && p.unit(4).isAutoMode());
    }
}
