/*
 * Runs the game screen. A loop thread calls tick and repaint about every 60 ms. Key callbacks
 * store one pending game key, which tick consumes under the same lock. The mode decides whether
 * tick and paint hand over to the battle or draw the title menu, help page or item shop
 * themselves. The battle signals through its phase when to open help or the shop, reload a stage
 * or return to the title, and help and the shop hand control back by setting the battle's state.
 * The static helpers for frames, wrapped text, sprite regions, numbered resources, recolouring and
 * music are shared with the battle-side classes.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: title, battle, help and shop, and the drawing and loading helpers the battle screen calls.
 */
public final class GameScreen extends Canvas implements Runnable {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * The width of one ideograph in the shared font.
     */
    public static final int charWidth = font.charWidth('\u6c49');
    private static Image sheet;                 // 界面图标
    private static Player player;               // 背景音乐
    private static boolean musicOn;

    private final String[] helpText = {"方向键：移动光标", "5或中心键：确定", "左软键：菜单　右软键：返回", "0键：部队说明　9键：商店",
        "选中我军部队后移动，再选攻击、技能、道具或待命。", "兵力为零即撤出战场；全歼敌军过关，我军全灭失败。", "每回合消耗粮草，占领粮仓可补充。"};

    private final BattleScreen battle = new BattleScreen();
    private int mode;                            // 0 标题, 1 战斗, 5 帮助, 7 商店
    private int selected;
    /**
     * The pending game key: 0-3 up, down, left, right, 4 left soft key, 5 right soft key, 6 key 0,
     * 7 OK, 9 key 9, and -1 for none.
     */
    private int key = -1;
    /**
     * True once the key is let go. In battle the key left by the handler is only cleared then, so
     * a held key can act on every tick.
     */
    private boolean released;
    /**
     * The shop result shown in place of the selected item's description. It is cleared when the
     * selection moves.
     */
    private String notice;
    private int[] slots;                         // 标题菜单：-1 新游戏，0/1 存档

    /**
     * The static sheet used by drawSheetSprite is set here, and openTitle fills slots, so both are
     * ready before the first tick or paint.
     */
    public GameScreen() {
        setFullScreenMode(true);
        sheet = loadImage(1);
        BattleScreen.loadSpriteImages();
        BattleScreen.loadEffectImages();
        battle.loadImages();
        openTitle();
    }

    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            try {
                // Aims at a 60 ms frame by subtracting the work time, but always sleeps at least
                // 10 ms. For example, 45 ms of work sleeps 15 ms, and 70 ms of work sleeps 10 ms.
                Thread.sleep(Math.max(10, 60 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                // Interrupting the thread ends the loop.
                return;
            }
        }
    }

    /** One step of the game loop. */
    final synchronized void tick() {
        // In battle the battle consumes the key itself, and its phase is then checked for a
        // handover.
        if (mode == 1) {
            battle.update();
            key = battle.handleKey(key);
            if (released) {
                key = -1;
            }
            switch (battle.getPhase()) {
                // The phase number doubles as the mode number, so phase 5 or 7 opens that page
                // with the first entry selected and no notice.
                case 5:
                case 7:
                    mode = battle.getPhase();
                    selected = 0;
                    notice = null;
                    break;
                // Phase 8 is answered by moving the battle to state 23 while staying in battle
                // mode.
                case 8:
                    battle.setState(23);
                    break;
                // Phase 1 reloads the current stage: enter, initialize, then resetLevel, in that
                // order.
                case 1:
                    battle.enterStage();
                    battle.initialize();
                    battle.resetLevel();
                    break;
                // These phases end the battle and go back to the title, which recounts the saves.
                case 2:
                case 3:
                case 6:
                    openTitle();
                    break;
            }
            return;
        }
        // Outside battle each key acts once, because it is taken and cleared before use.
        int k = key;
        key = -1;
        if (mode == 0) {
            if (k == 0 || k == 1) {
                // Up adds slots.length - 1, which is one step back modulo the length. With 3
                // entries, up from 0 gives 2 and down gives 1.
                selected = (selected + (k == 0 ? slots.length - 1 : 1)) % slots.length;
            } else if (k == 7) {
                // OK starts the chosen entry: slot -1 is a new game, 0 or 1 a save.
                startGame(slots[selected]);
            }
        } else if (mode == 5) {
            // The right soft key leaves help for battle state 19.
            if (k == 5) {
                mode = 1;
                battle.setState(19);
            }
        } else if (k >= 0 && k <= 3) {
            // The ten items form two columns, so up adds 8 (one row back), down adds 2, left adds
            // 9 and right adds 1, all modulo 10. Left from 0 lands on 9, and up from 1 lands on 9.
            selected = (selected + (k == 0 ? 8 : k == 1 ? 2 : k == 2 ? 9 : 1)) % 10;
            notice = null;
        } else if (k == 7) {
            // One unit of the selected item is added only when the billing check reports that item
            // index as paid.
            if (SmsBilling.isPaid(selected)) {
                battle.addItem(selected, 1);
                notice = "购买成功";
            } else {
                notice = "未付费，购买失败";
            }
        } else if (k == 5) {
            // The right soft key closes the shop and returns to battle state 0.
            mode = 1;
            battle.setState(0);
        }
    }

    /** Starts a new game (slot -1) or loads save slot 0 or 1 of the record store "ki". */
    private void startGame(int slot) {
        // These are the defaults for a new game; a save overwrites them.
        int stage = 0;
        int turn = 0;
        if (slot >= 0) {
            try {
                // Each save uses six records. Record 1 + slot * 6 begins with the stage number,
                // and the last byte of record 6 + slot * 6 becomes the flag passed to loadGame.
                // Slot 0 reads records 1 and 6, slot 1 reads records 7 and 12.
                RecordStore store = RecordStore.openRecordStore("ki", true);
                stage = store.getRecord(1 + slot * 6)[0] & 0xFF;
                byte[] record = store.getRecord(6 + slot * 6);
                turn = record[record.length - 1];
                store.closeRecordStore();
            } catch (Exception e) {
                // Any failure while reading leaves the title showing and nothing started.
                return;
            }
        }
        // The stage is set before enterStage and initialize; only then does reset or loadGame fill
        // in the units.
        battle.setStage(stage);
        battle.enterStage();
        battle.initialize();
        if (slot < 0) {
            battle.reset();
        } else {
            battle.loadGame(slot, turn != 0);
        }
        mode = 1;
        key = -1;
    }

    private void openTitle() {
        // Counts whole groups of six records as saves; an unreadable store counts as none.
        int saved = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("ki", true);
            saved = store.getNumRecords() / 6;
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // The menu holds a new-game entry plus at most two saves, with slots holding -1, 0, 1. For
        // example, 13 records give 2 saves and three entries, while 5 records give just the
        // new-game entry.
        slots = new int[1 + Math.min(saved, 2)];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = i - 1;
        }
        mode = 0;
        selected = 0;
        key = -1;
    }

    protected void paint(Graphics g) {
        // Clears any translation and clip left from earlier drawing, so painting starts at the
        // screen origin.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);
        if (mode == 1) {
            battle.paint(g);
            return;
        }
        // The title, help and shop pages share one 176 x 208 frame with a 6-pixel border.
        drawFrame(g, 0, 0, 176, 208, 6, true, 0);
        int lineHeight = font.getHeight();
        if (mode == 0) {
            // Anchor 17 is HCENTER | TOP, so texts are centred on x 88, the middle of the frame.
            drawOutlinedText(g, "楚汉争霸", 88, 40, 0xffe07b, 0x800000, 17);
            for (int i = 0; i < slots.length; i++) {
                g.setColor(i == selected ? 0xff0000 : 0xffffff);
                // Rows are spaced one font line plus 6 pixels apart, starting at y 100.
                g.drawString(slots[i] < 0 ? "新游戏" : (slots[i] == 0 ? "进度一" : "进度二"), 88, 100 + i * (lineHeight + 6), 17);
            }
        } else if (mode == 5) {
            drawTitleBanner(g, "游戏帮助", 20);
            int y = 40;
            for (int i = 0; i < helpText.length; i++) {
                // Each help entry is wrapped to 160 pixels, and its lines follow straight on, one
                // line plus one pixel apart.
                String[] lines = wrapText(helpText[i], 160);
                for (int j = 0; j < lines.length; j++, y += lineHeight + 1) {
                    g.drawString(lines[j], 8, y, 20);
                }
            }
        } else {
            drawTitleBanner(g, "道具商店", 20);
            for (int i = 0; i < 10; i++) {
                g.setColor(i == selected ? 0xff0000 : 0xffffff);
                // itemNames holds pairs: entry i * 2 is item i's name and i * 2 + 1 its
                // description. Item 3 sits in column 1, row 1, at (96, 40 + lineHeight + 4).
                g.drawString(battle.itemNames[i * 2], 16 + i % 2 * 80, 40 + i / 2 * (lineHeight + 4), 20);
            }
            // A purchase notice replaces the description until the cursor moves.
            String[] lines = wrapText(notice != null ? notice : battle.itemNames[selected * 2 + 1], 160);
            g.setColor(0xffffff);
            for (int j = 0; j < lines.length; j++) {
                g.drawString(lines[j], 8, 150 + j * (lineHeight + 2), 20);
            }
        }
    }

    protected synchronized void keyPressed(int code) {
        // Soft keys -6 and -7 and number keys 0, 5 and 9 are matched by code before the game
        // action is consulted. Key 5 and FIRE both give OK, and any other key gives -1.
        int action = getGameAction(code);
        switch (code) {
            case -6:
                key = 4;
                break;
            case -7:
                key = 5;
                break;
            case KEY_NUM0:
                key = 6;
                break;
            case KEY_NUM5:
                key = 7;
                break;
            case KEY_NUM9:
                key = 9;
                break;
            default:
                key = action == UP ? 0 : action == DOWN ? 1 : action == LEFT ? 2 : action == RIGHT ? 3 : action == FIRE ? 7 : -1;
                break;
        }
        // A new press clears the release flag, so the battle may keep the key while it is held.
        released = false;
    }

    protected synchronized void keyReleased(int code) {
        // Any release marks the pending key as let go, whichever key it was.
        released = true;
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h, int border, boolean defaultFill, int fillColor) {
        // The clip is reset to the whole screen, so a caller's clip never limits the frame.
        g.setClip(0, 0, 176, 208);
        g.setColor(defaultFill ? 0x203c70 : fillColor);
        g.fillRect(x, y, w, h);
        g.setColor(0xffe07b);
        // Draws a one-pixel outline inset by half the border. For border 6 on 176 x 208,
        // drawRect(3, 3, 169, 201) covers x 3 to 172 and y 3 to 204, three pixels in from each
        // edge.
        g.drawRect(x + border / 2, y + border / 2, w - border / 2 * 2 - 1, h - border / 2 * 2 - 1);
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean defaultFill, int fillColor) {
        drawFrame(g, x, y, w, h, 2, defaultFill, fillColor);
    }

    public static void drawTitleBanner(Graphics g, String text, int y) {
        // The panel spans the full width, font height plus 12 tall, centred on y, and the text
        // starts half a line above y so it sits in the middle.
        drawPanel(g, 0, y - font.getHeight() / 2 - 6, 176, font.getHeight() + 12, true, 0);
        g.setColor(0xffffff);
        g.drawString(text, 88, y - font.getHeight() / 2, 17);
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outline, int anchor) {
        // Four copies shifted one pixel left, right, up and down are drawn first, so the main
        // colour on top leaves a ring of outline colour.
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Draws a region of an image; flip 8192 mirrors it left-right, 16384 turns it upside down, 24576 both. */
    public static void drawSprite(Graphics g, Image image, int sx, int sy, int w, int h, int flip, int x, int y) {
        // Top-to-bottom mirroring is expressed as a mirror plus a half turn, and both flips
        // together as a plain half turn.
        int transform = flip == 8192 ? Sprite.TRANS_MIRROR : flip == 16384 ? Sprite.TRANS_MIRROR_ROT180 : flip == 24576 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
        g.drawRegion(image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawSheetSprite(Graphics g, int sx, int sy, int w, int h, int flip, int x, int y) {
        drawSprite(g, sheet, sx, sy, w, h, flip, x, y);
    }

    /** Splits a text at '$' and '&' and wherever a line grows wider than width pixels. */
    public static String[] wrapText(String text, int width) {
        // A '$' or '&' ends the current line, but one at index 0 adds no empty line first. An
        // empty text gives one empty line. For example, "ab$cd" gives "ab" and "cd".
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '$' || c == '&') {
                if (i > 0) {
                    lines.addElement(line.toString());
                }
                line.setLength(0);
                continue;
            }
            // The whole buffer is measured again for every character, and a character that would
            // pass the width starts a new line.
            if (font.stringWidth(line.toString()) + font.charWidth(c) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            line.append(c);
        }
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static byte[] loadResource(int n) {
        try {
            // Resources are named only by number at the jar root, so resource 6 is "/6".
            InputStream in = GameScreen.class.getResourceAsStream("/" + n);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies 1 KB chunks until read returns no more bytes; an IOException makes the method
            // return null.
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static Image loadImage(int n) {
        return createImage(loadResource(n));
    }

    public static Image createImage(byte[] data) {
        return Image.createImage(data, 0, data.length);
    }

    /** The enemy colours of a unit sheet: red and blue swapped. */
    public static Image recolorImage(byte[] data) {
        Image image = createImage(data);
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            // Keeps alpha and green, and swaps the red and blue bytes. For example, 0xFF112233
            // becomes 0xFF332211.
            rgb[i] = rgb[i] & 0xff00ff00 | (rgb[i] & 0xff) << 16 | (rgb[i] >> 16 & 0xff);
        }
        return Image.createRGBImage(rgb, image.getWidth(), image.getHeight(), true);
    }

    /** A short as the stage file stores it: one byte below 128, else two with the high bit set. */
    public static short readVarShort(DataInputStream in) throws IOException {
        int b = in.readUnsignedByte();
        // With the high bit clear the byte is the value. Otherwise its low seven bits are the high
        // byte and the next byte the low one, so 0x81 0x02 gives 258.
        return (short) (b < 128 ? b : (b & 0x7f) << 8 | in.readUnsignedByte());
    }

    public static void toggleMusic() {
        // The flag flips on every call, even when creating the player fails.
        musicOn = !musicOn;
        try {
            if (musicOn) {
                player = Manager.createPlayer(GameScreen.class.getResourceAsStream("/m.mid"), "audio/midi");
                // A loop count of -1 repeats the tune until the player is closed.
                player.setLoopCount(-1);
                player.start();
            } else if (player != null) {
                // Turning music off closes the player; a new one is created from the resource the
                // next time it is turned on.
                player.close();
            }
        } catch (Exception e) {
            // 没有音频设备：静音继续
        }
    }

    public static boolean isMusicOn() {
        return musicOn;
    }

    /** Bits 1, 2, 4: the extra skills of generals 2, 6 and 5 were bought. */
    public static byte getPurchaseFlags() {
        // Each paid item among 10, 11 and 12 sets one bit, so all three paid gives 7.
        return (byte) ((SmsBilling.isPaid(10) ? 1 : 0) | (SmsBilling.isPaid(11) ? 2 : 0) | (SmsBilling.isPaid(12) ? 4 : 0));
    }
}
