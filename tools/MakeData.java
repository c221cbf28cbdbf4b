import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes the game's data into a resource folder: the stage file /s.dat, the maps (60 + stage),
 * the placeholder art (numbered PNG files) and the tune /m.mid.
 * Run from the repository: java tools/MakeData.java src/main/resources
 */
public class MakeData {
    static File out;

    public static void main(String[] args) throws IOException {
        // Defaults to src/main/resources; mkdirs also creates missing parent folders.
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        stages();
        maps();
        art();
        tune();
    }

    // ---- stages ------------------------------------------------------------------------------

    /** A stage script with named offsets, written as the game's runScript reads it. */
    static class Script {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * marks maps a name to its byte offset in this script; fixups maps the offset of a
         * four-byte placeholder to the mark it waits for.
         */
        Map<String, Integer> marks = new HashMap<>();
        Map<Integer, String> fixups = new HashMap<>();
        List<String> labels = new ArrayList<>();

        Script op(int... values) {
            for (int v : values) {
                // ByteArrayOutputStream.write keeps only the low eight bits, so -2 (narration) is
                // stored as 0xFE and -1 as 0xFF, and any value over 255, a label index included,
                // wraps.
                bytes.write(v);
            }
            return this;
        }

        Script intValue(int v) {
            // Big-endian, each write keeping its low byte: 300 gives 0, 0, 1, 44.
            return op(v >> 24, v >> 16, v >> 8, v);
        }

        /** A four-byte offset of a mark, patched once the mark is known. */
        Script target(String mark) {
            // Offsets count from the start of this script, not of s.dat.
            fixups.put(bytes.size(), mark);
            return intValue(0);
        }

        Script mark(String mark) {
            // Marking the same name twice keeps the later offset.
            marks.put(mark, bytes.size());
            return this;
        }

        int label(String text) {
            labels.add(text);
            // A label's index is its list position, and the list is written in this order, so
            // label 0 is the stage title.
            return labels.size() - 1;
        }

        /** Opcode 6: speaker (general index, or -2 narration), box position, text. */
        Script say(int speaker, int position, String text) {
            return op(6, speaker, position, label(text));
        }

        /** Opcode 0: a unit of the computer's side at (x, y): general id, slot, level offset to the player's, food. */
        Script enemy(int x, int y, int id, int slot, int level, int food) {
            return op(0, x, y, id, 0, slot, level, 0, 1, food);
        }

        /**
         * 刘邦, always on the field, in slot 1 at (x, y); two generals picked from mask deployed beside him in
         * slots 2 and 3; the enemy levelled to them; the victory condition, the cursor on 刘邦 and the first turn.
         */
        Script army(int x, int y, int mask) {
            // 刘邦 in slot 1 with 8 food, the amount a granary refills him to.
            op(0, x, y, 0, 0, 1, 0, 0, 0, 8);
            // The 2 is the pick quota: a third pick is refused.
            op(2, 2).intValue(0).intValue(mask);
            op(3, x - 1, y, 2, 8);
            op(3, x + 2, y, 3, 8);
            return op(18, 11, 24, 1, 4);
        }

        byte[] build() {
            byte[] data = bytes.toByteArray();
            for (Map.Entry<Integer, String> f : fixups.entrySet()) {
                // A target whose mark was never set gets null here, and unboxing it fails the
                // build with a NullPointerException.
                int v = marks.get(f.getValue());
                for (int i = 0; i < 4; i++) {
                    data[f.getKey() + i] = (byte) (v >> (24 - 8 * i));
                }
            }
            return data;
        }
    }

    static class Stage {
        int slots;
        int triggersStart;
        int[] granaries = {};
        int condition;
        int[][] groups;
        Script script;
    }

    static Stage stage0() {
        Stage s = new Stage();
        Script sc = new Script();
        sc.label("第一关 暗度陈仓");
        s.condition = sc.label("消灭全部敌军");
        sc.say(0, 2, "项羽封我于汉中，此仇不可不报。今日便出兵关中！");
        sc.say(1, 0, "大王，章邯守在陈仓，我军可明修栈道，暗度陈仓。");
        sc.enemy(5, 1, 10, 4, 0, 10);
        sc.enemy(3, 2, 25, 5, -1, 10);
        sc.enemy(8, 2, 27, 6, -1, 10);
        sc.army(5, 10, 0x7e);
        // Everything written before this offset is the stage opening; the trigger entries start
        // here.
        s.triggersStart = sc.bytes.size();
        // The 4 equals the number of trigger entries that follow; plainStage writes 0 for none.
        sc.op(4);
        // In the trigger section opcode 2 is the capture of the granary at (1, 1), the first in
        // s.granaries; in army() the same byte starts the pick.
        sc.op(2, 0, 1, 1).target("granary");
        sc.op(1, 1, 6, 5).target("ford");
        sc.op(3, 2).target("turn2");
        sc.op(3, 3).target("turn3");
        // Each reaction ends with opcode 8.
        sc.mark("granary").say(-2, 0, "我军夺取了敌军粮仓，全军补足粮草。").op(8);
        sc.mark("ford").say(1, 0, "前方渡口有两条路，大王走哪一条？");
        // Opcode 10: the branch count, then a label and a target for each branch.
        sc.op(10, 2, sc.label("沿河小路")).target("path").op(sc.label("正面大道")).target("road");
        sc.mark("path").say(0, 2, "走小路，绕到章邯背后！").op(8);
        sc.mark("road").say(0, 2, "走大道，与章邯正面决战！").op(8);
        sc.mark("turn2").say(-2, 2, "第二回合，章邯的援军正在赶来。").op(8);
        sc.mark("turn3").say(1, 0, "章邯援军未到，正是进攻的时机！").op(8);
        s.slots = 6;
        // Groups of four, owner, x, y, stock; stages() writes 8 / 4 = 2 as the count. TurnTest
        // sees owner 0 become 1 when the player takes the granary.
        s.granaries = new int[] {0, 1, 1, 20, 1, 9, 10, 20};
        s.groups = new int[][] {{4, 5, 6}};
        s.script = sc;
        return s;
    }

    /** Stages 1-20: the least that loads and can be won. */
    static Stage plainStage(int n) {
        Stage s = new Stage();
        Script sc = new Script();
        sc.label("第" + (n + 1) + "关");
        s.condition = sc.label("消灭全部敌军");
        sc.say(-2, 2, "楚汉相争，战事又起。");
        // Ids 25 + n % 6 and 25 + (n + 3) % 6 always differ: for n = 4 they are 29 and 26.
        sc.enemy(5, 1, 25 + n % 6, 4, 0, 10);
        sc.enemy(3, 2, 25 + (n + 3) % 6, 5, -1, 10);
        sc.army(4, 8, 0x3fe);
        s.triggersStart = sc.bytes.size();
        sc.op(0);
        s.slots = 5;
        s.groups = new int[][] {{4, 5}};
        s.script = sc;
        return s;
    }

    static void varShort(DataOutputStream d, int v) throws IOException {
        // 0-127 take one byte; 128-32767 take two, the first with its high bit set: 300 gives
        // 0x81, 0x2C. Larger values lose bits.
        if (v < 128) {
            d.writeByte(v);
        } else {
            d.writeByte(0x80 | v >> 8);
            d.writeByte(v & 0xff);
        }
    }

    static void stages() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(buffer);
        int count = 21;
        varShort(d, count);
        // (21 + 1) * 2 = 44 bytes, all zero.
        d.write(new byte[(count + 1) * 2]);
        for (int n = 0; n < count; n++) {
            Stage s = n == 0 ? stage0() : plainStage(n);
            byte[] script = s.script.build();
            d.writeByte(s.slots);
            d.writeInt(0);
            varShort(d, s.triggersStart);
            d.writeByte(s.granaries.length / 4);
            for (int v : s.granaries) {
                varShort(d, v);
            }
            d.writeByte(s.condition);
            d.writeByte(s.groups.length);
            for (int[] group : s.groups) {
                d.writeByte(group.length);
                for (int slot : group) {
                    d.writeByte(slot);
                }
            }
            d.writeInt(script.length);
            d.write(script);
            d.writeInt(s.script.labels.size());
            for (String label : s.script.labels) {
                // writeUTF writes a two-byte length and modified UTF-8, three bytes per Chinese
                // character, and throws beyond 65535 bytes.
                d.writeUTF(label);
            }
        }
        write("s.dat", buffer.toByteArray());
    }

    // ---- maps: columns, rows, the terrain of each cell (0 impassable, 1-7) --------------------

    static final String[] MAP0 = {
        "000111111000",
        "011112211110",
        "011122211110",
        "111111111333",
        "555556655555",
        "111111111111",
        "112211114111",
        "111111111111",
        "113311117711",
        "111111111221",
        "011111111110",
        "000111111000",
    };

    /**
     * Stages 1-20 share this 10 x 10 map; only stage 0 is 12 wide, the width SkillTest indexes
     * with.
     */
    static final String[] MAP = {
        "0011111100",
        "0111221110",
        "1111111111",
        "1133111111",
        "5555665555",
        "1111111111",
        "1111114111",
        "1122111771",
        "0111111110",
        "0011111100",
    };

    static void maps() throws IOException {
        for (int n = 0; n <= 20; n++) {
            String[] rows = n == 0 ? MAP0 : MAP;
            // Every row must be as long as the first: a longer one overruns the array, a shorter
            // one leaves zeros, which are impassable, at the end.
            byte[] data = new byte[2 + rows.length * rows[0].length()];
            data[0] = (byte) rows[0].length();
            data[1] = (byte) rows.length;
            int i = 2;
            for (String row : rows) {
                for (char c : row.toCharArray()) {
                    data[i++] = (byte) (c - '0');
                }
            }
            // Stage n's map goes to file 60 + n, so the files are 60-80.
            write(String.valueOf(60 + n), data);
        }
    }

    // ---- placeholder art: flat boxes of the sizes the code cuts --------------------------------

    static final int[] TERRAIN = {0xff404040, 0xff8cc850, 0xff2e7d32, 0xffb08850, 0xff9e9e9e, 0xff1e64c8, 0xff64aaf0, 0xff6d4c41};

    static void art() throws IOException {
        // 1: the UI sheet: the ring's five icons and three greyed ones, its corner, the pointer, three status marks
        BufferedImage ui = image(296, 18);
        Graphics2D g = ui.createGraphics();
        int[] icons = {0xffd03030, 0xff8040c0, 0xff30a040, 0xff909090, 0xffe0c040};
        for (int i = 0; i < 5; i++) {
            box(g, i * 18, 0, 18, 18, icons[i]);
        }
        // 54 px holds the three greyed icons of 18 px each.
        box(g, 90, 0, 54, 18, 0xff505050);
        box(g, 162, 0, 10, 10, 0xffffffff);
        box(g, 216, 1, 16, 16, 0xffffe07b);
        box(g, 268, 5, 9, 12, 0xffff60c0);
        box(g, 277, 5, 7, 12, 0xffffd700);
        box(g, 284, 5, 12, 12, 0xff60c0c0);
        png(1, ui);
        // 2: end of the path, 3: five frames of dust of 9 x 8, 4: reach, 11: range
        png(2, filled(24, 24, 0xc8ffef9c));
        // 45 = five dust frames of 9 px.
        png(3, filled(45, 8, 0xdcc8beaa));
        png(4, filled(24, 24, 0x6e508cff));
        png(11, filled(24, 24, 0x6eff3c3c));
        // 5: 35 portraits of 24 px: the player's generals blue, the enemy's red, soldiers grey
        BufferedImage faces = image(35 * 24, 24);
        g = faces.createGraphics();
        box(g, 0, 0, 10 * 24, 24, 0xff3050a0);
        // Portraits 0-9 are blue, 10-24 red and 25-34 grey; stage 0's enemies use ids 10, 25 and
        // 27.
        box(g, 10 * 24, 0, 15 * 24, 24, 0xffa03030);
        box(g, 25 * 24, 0, 10 * 24, 24, 0xff707070);
        png(5, faces);
        // 6: map tiles, 8 x 8 of 24 px: terrain 0-7, 29 the iceberg
        BufferedImage tiles = image(192, 192);
        g = tiles.createGraphics();
        for (int t = 0; t < 8; t++) {
            box(g, t * 24, 0, 24, 24, TERRAIN[t]);
        }
        // Column 5, row 3 of the sheet, which is 8 tiles wide, is tile 3 * 8 + 5 = 29, the
        // iceberg.
        box(g, 5 * 24, 3 * 24, 24, 24, 0xfff0faff);
        png(6, tiles);
        // 7: cursor looks 9, 10, 11 (rows), four steps each
        BufferedImage cursor = image(96, 72);
        g = cursor.createGraphics();
        int[] looks = {0xffffffff, 0xff40ff40, 0xffff4040};
        for (int r = 0; r < 3; r++) {
            g.setColor(new Color(looks[r]));
            for (int f = 0; f < 4; f++) {
                g.drawRect(f * 24, r * 24, 23, 23);
                g.drawRect(f * 24 + 1, r * 24 + 1, 21, 21);
            }
        }
        png(7, cursor);
        // 8: the strike of each general 0-33, 9: each skill 0-18; four frames a row
        png(8, filled(96, 34 * 24, 0x96ffffff));
        png(9, filled(96, 19 * 24, 0x96ffe040));
        // 14-32: unit sheets, 4 x 4 frames of 24 px, row 3 column 0 done; sheets 9, 11, 12 belong to the enemy only
        for (int i = 0; i < 19; i++) {
            BufferedImage sheet = image(96, 96);
            g = sheet.createGraphics();
            for (int f = 0; f < 16; f++) {
                // Frame f sits at column f % 4, row f / 4, so f = 12 is row 3, column 0. Sheets 9,
                // 11 and 12 go to files 23, 25 and 26.
                box(g, f % 4 * 24 + 4, f / 4 * 24 + 2, 16, 20, f == 12 ? 0xff808080 : i == 9 || i == 11 || i == 12 ? 0xffd02020 : 0xff2040d0);
            }
            png(14 + i, sheet);
        }
        // 41-43: ground of the field battle (land, water, snow); 44-46: its skyline and 47: clouds, left empty
        int[] grounds = {0xff7cb342, 0xff1e88e5, 0xffeceff1};
        for (int i = 0; i < 3; i++) {
            png(41 + i, filled(24, 100, grounds[i]));
            // A new TYPE_INT_ARGB image is fully transparent, which is what leaves these empty.
            png(44 + i, image(176, 58));
        }
        png(47, image(88, 30));
    }

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static BufferedImage filled(int w, int h, int argb) {
        BufferedImage img = image(w, h);
        box(img.createGraphics(), 0, 0, w, h, argb);
        return img;
    }

    static void box(Graphics2D g, int x, int y, int w, int h, int argb) {
        // The true flag keeps the alpha byte; without it the translucent overlays would be drawn
        // opaque.
        g.setColor(new Color(argb, true));
        g.fillRect(x, y, w, h);
    }

    static void png(int n, BufferedImage img) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ImageIO.write(img, "png", buffer);
        write(String.valueOf(n), buffer.toByteArray());
    }

    // ---- /m.mid: the plainest MIDI file, format 0, one track of a beat's silence ---------------

    static void tune() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(buffer);
        d.writeBytes("MThd");
        // Header: six bytes follow, giving format 0, one track and 480 ticks per beat.
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(480);
        d.writeBytes("MTrk");
        d.writeInt(5);
        // Delta 0x83 0x60 is a variable-length 3 * 128 + 96 = 480 ticks, one beat, then FF 2F 00
        // ends the track; these are the 5 bytes the length above counts.
        d.write(new byte[] {(byte) 0x83, 0x60, (byte) 0xff, 0x2f, 0});
        write("m.mid", buffer.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        // try-with-resources closes the file even when the write throws.
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }
}
