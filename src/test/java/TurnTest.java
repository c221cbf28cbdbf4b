/*
 * Drives whole turns to check that the enemy moves by itself, that food is eaten and granaries
 * refill it, and that each kind of trigger in stage 0's script fires: taking a granary, reaching a
 * cell and reaching a turn. endTurn is the shared step: it ends the turn from the game menu and
 * ticks until the player's turn returns. Assertions after it therefore see either the next turn's
 * banner or the dialogue a trigger opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The end of a turn, the enemy's turn, food and granaries, and the stage script's triggers. */
public class TurnTest {
    /** Ends the player's turn from the game menu and runs the enemy's turn until the player's next begins. */
    private static void endTurn(Play p) {
        p.menu(0);
        // Bounded to 100 rounds of 10 ticks, so an enemy turn that never ends stops the loop
        // instead of hanging the test, and the assertions that follow then fail.
        for (int i = 0; i < 100 && !p.playerTurn(); i++) {
            p.tick(10);
        }
        p.settle();
    }

    private static String message(Play p) {
        return (String) Play.get(p.battle, "message");
    }

    @Test
    public void theEnemyMovesAndStrikesOnItsOwn() {
        Play p = new Play();
        p.newGame();
        // (3, 3) is next to the enemy that the stage script sets at (3, 2).
        p.place(2, 3, 3);
        endTurn(p);
        assertTrue("步兵 struck 韩信", p.unit(2).getSoldiers() < 148);
        // (8, 2) in pixels is the archer's starting cell.
        assertTrue("弓箭兵 came nearer", p.unit(6).getX() != 8 * 24 || p.unit(6).getY() != 2 * 24);
        assertEquals(2, Play.get(p.battle, "turn"));
    }

    @Test
    public void eachTurnEatsFoodThatTheGranariesRefill() {
        Play p = new Play();
        p.newGame();
        int[] granaries = (int[]) Play.get(p.battle, "granaries");
        endTurn(p);
        assertEquals("refilled", 8, p.unit(1).getFood());
        // Both amounts start at 20 in the stage data, and each side fields three units, so one
        // ration a unit leaves 17.
        assertEquals("one ration a unit from the own granary", 17, granaries[7]);
        assertEquals(17, granaries[3]);
        // With both granaries empty, the next turn draws on each unit's own food: 刘邦 goes from 8
        // to 7 and the enemy from 10 to 9.
        granaries[3] = 0;
        granaries[7] = 0;
        // Clears turn 2's trigger dialogue and banner before the turn can be ended.
        p.through(14);
        p.through(7);
        endTurn(p);
        assertEquals("empty granaries: each unit eats its own", 7, p.unit(1).getFood());
        assertEquals(9, p.unit(4).getFood());
    }

    @Test
    public void takingTheEnemysGranaryFiresItsTrigger() {
        Play p = new Play();
        p.newGame();
        p.place(2, 1, 3);
        p.move(1, 3, 1, 1);
        p.key(1);
        assertEquals(14, p.state());
        assertEquals("$我军夺取了敌军粮仓，全军补足粮草。", message(p));
        // Entry 0 held 0 before the capture and now holds 1.
        assertEquals("the granary is ours", 1, ((int[]) Play.get(p.battle, "granaries"))[0]);
        p.through(14);
        assertEquals(0, p.state());
    }

    @Test
    public void aPositionTriggerOffersATwoWayChoiceOnce() {
        String[] answers = new String[2];
        // Runs once for each branch; for choice 1, key 1 moves to the second branch before
        // confirming.
        for (int choice = 0; choice < 2; choice++) {
            Play p = new Play();
            p.newGame();
            p.place(2, 6, 7);
            p.move(6, 7, 6, 5);
            p.key(1);
            assertEquals("韩信 asks", 14, p.state());
            p.through(14);
            assertEquals("the choice", 15, p.state());
            assertEquals(2, Play.get(p.battle, "branchCount"));
            if (choice == 1) {
                p.key(1);
            }
            p.key(7);
            answers[choice] = message(p);
            p.through(14);
            assertEquals("back to the game", 0, p.state());
            // Another unit enters the trigger cell; state 0 shows the trigger fires only once.
            p.place(2, 6, 8);
            p.place(1, 6, 6);
            p.move(6, 6, 6, 5);
            p.key(1);
            assertEquals("it does not fire again", 0, p.state());
        }
        assertEquals("$刘邦：走小路，绕到章邯背后！", answers[0]);
        assertEquals("$刘邦：走大道，与章邯正面决战！", answers[1]);
    }

    @Test
    public void turnTriggersSpeakOnTheirTurns() {
        Play p = new Play();
        p.newGame();
        endTurn(p);
        assertEquals(14, p.state());
        // Turn triggers speak as the new turn starts, before its banner; turn four has no trigger,
        // so the banner comes straight away.
        assertEquals("$第二回合，章邯的援军正在赶来。", message(p));
        p.through(14);
        assertEquals("then 第 2 回合", 7, p.state());
        p.through(7);
        endTurn(p);
        assertEquals("$韩信：章邯援军未到，正是进攻的时机！", message(p));
        p.through(14);
        p.through(7);
        endTurn(p);
        assertEquals("nothing on turn four", 7, p.state());
        assertEquals(4, Play.get(p.battle, "turn"));
    }
}
