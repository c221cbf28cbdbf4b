/*
 * Tests the screens reached from a running battle: the item shop, help, the music switch, the
 * stage description and the unit description. mode reads the screen's mode field and state reads
 * the battle's, so each step checks which of the two holds the input.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shop, help, music, the game menu and the unit description. */
public class ScreenTest {
    private static int mode(Play p) {
        return (Integer) Play.get(p.screen, "mode");
    }

    @Test
    public void theShopRefusesAnUnpaidPurchase() {
        Play p = new Play();
        p.newGame();
        p.key(9);
        assertEquals("道具商店", 7, mode(p));
        p.key(7);
        // SmsBilling answers unpaid until a test sets paid, so the first purchase is refused and
        // item 0 stays at 2.
        assertEquals("未付费，购买失败", Play.get(p.screen, "notice"));
        assertEquals(2, ((byte[]) Play.get(p.battle, "itemCounts"))[0]);
        // paid is a static field, so it stays set for any later test run in the same JVM.
        SmsBilling.paid = true;
        p.key(7);
        assertEquals(3, ((byte[]) Play.get(p.battle, "itemCounts"))[0]);
        p.key(5);
        assertEquals(1, mode(p));
        // Leaving the shop returns mode 1 and battle state 0, the same pair the shop was entered
        // from.
        assertEquals(0, p.state());
        p.menu(3);
        assertEquals("also from the game menu", 7, mode(p));
    }

    @Test
    public void helpMusicAndTheGameMenu() {
        Play p = new Play();
        p.newGame();
        p.menu(5);
        assertEquals("游戏帮助", 5, mode(p));
        p.key(5);
        assertEquals("back to the game menu", 19, p.state());
        assertEquals(0, p.battle.getPhase());
        p.keys(1, 1, 1, 1, 7);
        assertTrue("音乐 开", GameScreen.isMusicOn());
        p.key(7);
        assertFalse(GameScreen.isMusicOn());
        p.keys(0, 0, 0, 7);
        assertEquals("关卡说明", 20, p.state());
        assertEquals("第一关 暗度陈仓", ((String[]) Play.get(p.battle, "dialogLines"))[0]);
        p.key(7);
        assertEquals(19, p.state());
        p.key(5);
        assertEquals(0, p.state());
        p.menu(6);
        assertEquals("返回菜单", 0, mode(p));
    }

    @Test
    public void theUnitDescriptionShowsThreePages() {
        Play p = new Play();
        p.newGame();
        p.cursorTo(4, 10);
        p.key(6);
        assertEquals(17, p.state());
        assertEquals("一代军事奇才，在项羽军中不得重用，后转投刘邦，被封为大将。", p.text());
        p.key(3);
        // Key 3 steps forward and key 2 back: two more 3s from page 1 wrap to 0, and a 2 from 0
        // wraps to 2, so the three pages wrap both ways.
        assertEquals(1, Play.get(p.battle, "selectedIndex"));
        p.keys(3, 3);
        assertEquals(0, Play.get(p.battle, "selectedIndex"));
        p.key(2);
        assertEquals(2, Play.get(p.battle, "selectedIndex"));
        p.key(5);
        assertEquals(0, p.state());
    }
}
