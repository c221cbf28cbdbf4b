/*
 * Tests that winning stage 0 offers a save and carries the player's generals into stage 1, and
 * that a battle saved in either slot reloads unchanged. The helpers turn game state into strings,
 * so a whole save can be checked with one assertEquals: snapshot holds every unit's battle state
 * plus the turn, and stats holds what a general keeps between stages. Loading is always done in a
 * second Play built with false, and the result is compared with strings taken from the first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Victory, the save question and the next stage; saving and loading in both slots. */
public class SaveTest {
    /** What a save must bring back of each unit. */
    private static String snapshot(Play p) {
        // The turn is read by field name through Play.get, because it is not exposed by a getter.
        StringBuffer s = new StringBuffer("turn " + Play.get(p.battle, "turn"));
        General[] units = p.units();
        for (int i = 0; i < units.length; i++) {
            General u = units[i];
            // One line per unit with every getter, so any field that a load drops or alters makes
            // the two strings differ.
            s.append('\n').append(u.getName()).append(' ').append(u.getSoldiers()).append('/').append(u.getMaxSoldiers())
                    .append(" en ").append(u.getEnergy()).append(" lv ").append(u.getLevel()).append(" exp ").append(u.getExperience())
                    .append(" hp ").append(u.getCurrentHp()).append('/').append(u.getMaxHp()).append(" mp ").append(u.getCurrentMp()).append('/').append(u.getMaxMp())
                    .append(" stats ").append(u.getAttack()).append(',').append(u.getIntellect()).append(',').append(u.getCommand())
                    .append(" food ").append(u.getFood()).append('/').append(u.getMaxFood()).append(" enemy ").append(u.isAutoMode())
                    .append(" at ").append(u.getX()).append(',').append(u.getY()).append(" facing ").append(u.getFacing())
                    .append(" action ").append(u.getAction()).append(" troopExperience ").append(u.getTroopExperience()).append(" morale ").append(u.getMorale())
                    .append(" flags ").append(u.getStatusFlags()).append(" reach ").append(u.getReach());
        }
        return s.toString();
    }

    /** The lasting stats of a general, as the next stage takes them. */
    private static String stats(General u) {
        // Only level, experience and maxima appear here; current soldiers, hit points and position
        // are left out.
        return u.getName() + " lv " + u.getLevel() + " exp " + u.getExperience() + " " + u.getMaxHp() + "," + u.getMaxMp() + ","
                + u.getAttack() + "," + u.getIntellect() + "," + u.getCommand() + "," + u.getMaxSoldiers();
    }

    /** Plays stage 1's opening, picking 韩信 first, and gives his stats. */
    private static String nextStagesHanXin(Play p) {
        // The caller must stand between stages, at stage 1's opening.
        assertEquals(1, p.battle.getStage());
        p.through(14);
        p.keys(7, 3, 7, 5, 7);
        p.through(20);
        // The first pick is deployed in slot 2, so this reads 韩信's stats after the pick.
        return stats(p.unit(2));
    }

    private static void loadSlot(Play p, int slot) {
        // Slot 0 is reached with keys 1 then 7, and slot 1 with 1, 1 and a further 7.
        p.keys(1, slot == 1 ? 1 : 7);
        if (slot == 1) {
            p.key(7);
        }
    }

    @Test
    public void aWonStageIsSavedAndItsGeneralsGoOnToTheNextStage() {
        Play p = new Play();
        p.newGame();
        // Experience is set high enough that the win raises 韩信 a level, which is asserted as level
        // 3.
        Play.set(p.unit(2), "experience", 95);
        p.winStage();
        assertEquals("the last enemy down wins the stage", 11, p.state());
        assertEquals("全歼敌军,过关！！", Play.get(p.battle, "message"));
        assertEquals("韩信 rose a level", 3, p.unit(2).getLevel());
        // Taken after the level rise, so both the carried and the saved stats must include it.
        String hanXin = stats(p.unit(2));
        p.key(7);
        assertEquals("保存游戏？", 23, p.state());
        p.keys(7, 7);
        assertEquals("保存成功", ((String[]) Play.get(p.battle, "dialogLines"))[0]);
        p.key(7);
        assertEquals("stage 1 opens", 14, p.state());
        // The same stats must come from playing on directly and from loading slot 0, which proves
        // the save taken between stages kept them.
        assertEquals(hanXin, nextStagesHanXin(p));
        Play again = new Play(false);
        loadSlot(again, 0);
        assertEquals("loaded between stages: stage 1's opening", 14, again.state());
        assertEquals(hanXin, nextStagesHanXin(again));
    }

    @Test
    public void declinedSaveGoesStraightOn() {
        Play p = new Play();
        p.newGame();
        p.winStage();
        p.keys(7, 1, 7);
        assertEquals(14, p.state());
        assertEquals(1, p.battle.getStage());
        // The title's slot list has one entry, the new game, so no save file was written.
        assertEquals("nothing saved: the title offers only a new game", 1, ((int[]) Play.get(new Play(false).screen, "slots")).length);
    }

    @Test
    public void aBattleSavedInEitherSlotLoadsBackAsItWas() {
        Play p = new Play();
        p.newGame();
        // Moving 刘邦 from (6, 7) to (6, 5) fires the stage's position trigger, and the keys that
        // follow play out its question and dialogue.
        p.place(1, 6, 7);
        p.move(6, 7, 6, 5);
        p.key(1);
        p.through(14);
        p.keys(7, 7);
        p.through(14);
        // Morale and soldiers are changed so the snapshot holds values that no fresh stage would
        // have.
        Play.set(p.unit(3), "morale", 140);
        p.unit(5).reduceSoldiers(33);
        p.menu(2);
        p.keys(7, 7);
        String first = snapshot(p);
        p.move(4, 10, 4, 7);
        p.key(1);
        p.menu(2);
        p.keys(1, 7, 7);
        // Saved in slot 1 after a further move, so the two slots hold different battles.
        String second = snapshot(p);
        Play two = new Play(false);
        loadSlot(two, 1);
        // A save made during a battle loads straight into state 0, where play goes on.
        assertEquals(0, two.state());
        assertEquals(second, snapshot(two));
        Play one = new Play(false);
        loadSlot(one, 0);
        assertEquals(first, snapshot(one));
        // Puts a unit back on (6, 7) and walks it to (6, 5) again; state 0 afterwards shows the
        // save kept the trigger marked as fired.
        one.place(3, 6, 7);
        one.place(1, 5, 8);
        one.move(6, 7, 6, 5);
        one.key(1);
        assertEquals("the trigger that fired before stays spent", 0, one.state());
    }
}
