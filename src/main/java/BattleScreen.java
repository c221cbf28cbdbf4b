/*
 * Runs a tile-map battle: it places units from a byte-coded stage script, lets the player or a
 * simple AI move, attack, cast skills and use items, and plays the field battle and duel scenes.
 * One state code, changed through setState, steers update (camera pan, then updateState),
 * handleKey and paint, while getPhase hands a separate phase code to the owner. mapCells keeps
 * terrain in each byte's top three bits and the standing unit's 1-based slot in the low five,
 * while units keep pixel positions. runScript interprets the script while the state is 13. A full
 * loadGame needs enterStage and initialize first, because it fills their script and granaries and
 * uses their column count.
 */
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps the whole battle in fields shared by the methods below; several of them double as scratch
 * values for different screens, so a field's meaning depends on the current state code.
 */
public final class BattleScreen {
    /**
     * Index into the per-stage tables read from /s.dat. The win paths advance it, turning 21 into
     * 17, and setState(5) also turns 18 into 99.
     */
    private int stage;                  // 当前关卡
    /**
     * Besides following input, dirToward moves it one tile per step toward a unit, so the view
     * pans there before a state goes on.
     */
    private Cursor cursor;          // 地图光标
    /**
     * Draws and scrolls the map; its cell kinds seed mapCells, and ice placement writes to both.
     */
    private TileMap camera;        // 地图
    private int columns;                  // 地图列数
    private int rows;                  // 地图行数
    private int tileHeight;                  // 格子高度
    private int tileWidth;                  // 格子宽度

    /**
     * Indexed by slot minus one; the slot is what mapCells stores as occupant, so an occupant of 0
     * means an empty tile. Entries may be null, and units with no soldiers stay in the array.
     */
    private General[] units;                 // 地图上的将领单位

    // 图片资源
    private Image reachImage;
    private Image rangeImage;
    private Image portraitImage;
    private Image pathEndImage;
    private Image dustImage;
    private Image[] backdropImages;

    /**
     * Cached once from the shared font and used for row spacing; the panels add 3 to 6 pixels of
     * gap to it.
     */
    private int lineHeight = GameScreen.font.getHeight();                 // 字体行高

    // 数据
    private int scriptValue;
    /**
     * Second script counter, read by opcode 20 selector 5 and raised by opcode 22 target 1 without
     * clamping; reset starts it at 60, saved in header byte 2.
     */
    private int scriptCounter;

    /**
     * Bit n set means general id n (0 to 12) is listed on the pick screen; deployUnit clears a bit
     * once that general is on the map, so its next call takes the next picked general.
     */
    private int availableMask;
    /**
     * One pick-screen entry per listed general, created by paint the first time its row is drawn
     * and dropped when the pick is confirmed.
     */
    private General[] candidates;
    /**
     * Starts equal to availableMask; a cleared bit marks a picked general, toggled by the select
     * key in state 9.
     */
    private int unpickedMask;
    /**
     * Most generals that may be picked, set by script opcode 2; the red counter on the pick screen
     * shows pickLimit minus pickedCount.
     */
    private int pickLimit;
    /**
     * Picks made so far; deployUnit counts it back down as it places each picked general.
     */
    private int pickedCount;
    /**
     * Ten ints per general id 0..12: level, experience, soldier type, troop experience, max HP,
     * max MP, attack, intellect, command, max soldiers, as written by setState(11) and opcode 15.
     * Example: general 4's attack sits at index 46.
     */
    private int[] generalStats;
    /**
     * Remaining uses of skills 13 to 18, one byte each at skill minus 13; reset and resetLevel
     * refill them to 3, and 0 makes the skill menu report the skill as used up.
     */
    private byte[] specialSkillUses;
    /**
     * Group k starts at byte 4k. setState(24) picks the group from the ice skill's remaining uses
     * after decrementing them, so the uses 2, 1 and 0 fill groups 2, 1 and 0.
     */
    private byte[] icebergs;                   // 3 组，每组 4 字节

    /**
     * Shared selection index: the row on the pick screen and on the branch, skill, item, game and
     * save-slot menus, the page of the unit detail panel, and in dialogs the index of the two-line
     * page being shown.
     */
    private int selectedIndex;
    /**
     * 0 means no yes/no box is open; 1 and 2 mark the highlighted row of such a box. Values 3 and
     * 4 tell the message box in state 20 to leave the battle after a save.
     */
    private byte confirmChoice;
    /**
     * Row count of whichever list is open: listed generals after buildSelectable, or script
     * branches after opcode 10.
     */
    private int branchCount;
    /**
     * Pairs of label index and absolute script position, one pair per branch; choosing row i jumps
     * to entry 2i+1.
     */
    private int[] branchTable;
    /**
     * True when the target hits back in a normal attack: both sides are melee or both ranged and
     * the target still has food. drawBattle uses it to run the longer scene and resolveCombat to
     * apply counter damage.
     */
    private boolean counterAttack;

    // 技能数据（名称与说明交替）
    public final String[] skillNames = {"征兵", "$招募士兵，补充兵力", "大回复", "$回复部队大量兵力", "烈焰", "$利用火焰对单一敌人造成伤害", "火计", "$利用火焰对区域内的敌人造成伤害", "激励", "$激发士兵斗志，鼓舞士气", "混乱", "$扰乱敌人军心，降低士气", "闪击", "$利用骑兵的速度向敌人发起冲击", "强袭", "$凭借力量上的优势发出奋力一击", "乱箭", "$向目标区域展开连续的远程射击", "飞矢", "$在高速运动中向敌人发动射击", "调遣", "$使已完成行动的部队重新待命", "漩涡", "$在水域制造漩涡发起攻击", "落石", "$利用巨石对敌人发起冲击", "神行", "$在任何地形上的移动消耗同平地相同（本回合有效）", "迟缓", "$降低敌人移动力，持续三个回合", "蛊惑", "$暂时控制敌军1个回合（对敌方主将所在部队无效）", "冰山", "$指定区域内出现几座冰山，阻挡敌军行动", "策反", "$策动敌军士兵叛变，转而投靠我军", "伪装", "$3个回合内不被敌军发现，发起攻击后，伪装失效"};
    /**
     * Five ints per skill index: [0] category (0 marks a skill aimed at the caster's own side),
     * [1] sub-kind, [2] and [3] divisors or amounts used by resolveCombat, [4] energy cost. Skill
     * k's cost sits at 5k+4, e.g. skill 2 costs 12.
     */
    private int[] skillParams = {0, 0, 0, 240, 15, 0, 0, 2, 3, 20, 1, 0, 4, 6, 12, 1, 0, 5, 5, 25, 0, 1, 8, 1, 25, 2, 0, 0, 5, 10, 1, 1, 4, 4, 20, 1, 1, 5, 5, 25, 1, 1, 5, 5, 25, 3, 1, 4, 5, 20, 0, 2, 0, 0, 15, 1, 0, 4, 6, 15, 1, 1, 4, 7, 10, 0, 3, 4, 1, 10, 4, 0, 5, 3, 18, 5, 1, 4, 7, 10, 0, 3, 4, 7, 10, 1, 2, 3, 7, 10, 0, 4, 3, 7, 10};

    // 道具数据（名称与说明交替）
    public final String[] itemNames = {"征兵旗", "$回复少量兵力", "禹王符", "$回复大量兵力", "老酒", "$回复少量技能", "丹药", "$回复大量技能", "人参", "$回复全部技能", "鸡腿", "$回复武将少量生命", "金枪药", "$回复武将大量生命", "树皮", "$增加一回合粮草", "野菜", "$增加三回合粮草", "金刚丸", "$回复全部兵力，战斗力增加两倍"};
    /**
     * Held count per item slot, parallel to the name pairs in itemNames; heldItemKinds has to
     * match the number of non-zero entries, and the methods that change a count update it by hand.
     */
    private byte[] itemCounts;                // 道具数量
    /**
     * Entry 2k is item k's effect kind as resolveCombat reads it (0 recruit, 1 energy percent, 2
     * HP, 3 food, 4 full recruit with a power boost) and 2k+1 its amount; e.g. item 2 restores 33
     * percent of max energy.
     */
    private int[] itemParams = {0, 300, 0, 200, 1, 33, 1, 66, 1, 100, 2, 30, 2, 60, 3, 1, 3, 3, 4, 3};             // 道具参数表（每项两个值）

    /**
     * Label index of the victory-condition text shown by the menu's second entry and by opcodes 11
     * and 13; taken from the stage header and changed by opcode 12.
     */
    private int conditionIndex;
    /**
     * Ring of dust puffs as x, y and a frame counter. paint draws a puff while its counter is
     * below 5, advancing it each frame and shifting the sprite strip 9 pixels per step; state 1
     * reseeds the next slot at -3 under the moving unit.
     */
    private int[] effects;                  // 8 组，每组 3 个值
    /**
     * Slot of the last seeded puff, cycling 0..7.
     */
    private int effectIndex;

    /**
     * Skill list per general id. A byte read as (b & 0xFF) >>> 3 gives the skill index and b & 7
     * the level the unit must exceed; e.g. 40 is skill 5 usable above level 0, and -120 reads as
     * 136, skill 17.
     */
    public final byte[][] generalSkills = {{40, 32, 84, 2}, {20, 0, 41, 82}, {17, 2, 41, 29, 104, 112}, {19, 4, 55}, {97, 60}, {40, 73, -120, -112}, {40, 35, 102, 120, -128}, {89, 67}, {17, 40, 93, 70}, {53}, {50, 4}, {40, 97, 28}, {42, 76}, {48, 56, 0}, {24, 16, 0}, {96, 48, 0}, {16, 32, 48, 0}, {40, 0}, {24, 0}, {48, 0}, {24, 0}, {96, 0}, {48, 0}, {48, 0}, {96, 0}, new byte[0], new byte[0], new byte[0], {96}, new byte[0], new byte[0], {48}, {40, 0}, {16, 0}};

    // 5x5 攻击范围：每格一个位掩码，第 n 位 = 兵种 n 可及
    private final int[] attackMasks = {0, 0, 40, 0, 0, 0, 60, 55, 60, 0, 40, 55, 0, 55, 40, 0, 60, 55, 60, 0, 0, 0, 40, 0, 0};

    // 9x9 技能范围：每格一个位掩码，第 n 位 = 技能 n 可及
    private final int[] skillRangeMasks = {0, 0, 0, 16640, 17152, 16640, 0, 0, 0, 0, 0, 0, 16640, 83724, 16640, 0, 0, 0, 0, 0, 0, 17672, 515367, 17672, 0, 0, 0, 16640, 16640, 17672, 449699, 523511, 449699, 17672, 16640, 16640, 17152, 83724, 515367, 523511, 19, 523511, 515367, 83724, 17152, 16640, 16640, 17672, 449699, 523511, 449699, 17672, 16640, 16640, 0, 0, 0, 17672, 515367, 17672, 0, 0, 0, 0, 0, 0, 16640, 83724, 16640, 0, 0, 0, 0, 0, 0, 16640, 17152, 16640, 0, 0, 0};

    // 3x3 十字形模板
    private final int[] adjacentPattern = {0, 1, 0, 1, 1, 1, 0, 1, 0};

    // 修正值表
    private final byte[] unitMatchup = {100, 70, 100, -126, 90, 110, 120, 100, 80, 80, 110, 80, 100, -126, 100, 80, 80, 110, 70, -126, 120, 100, 110, 80, 120, 90, 120, 90, 100, 80, 90, 115, -126, 115, 100, 100};
    /**
     * Percent factors read with & 0xFF, so -126 means 130. unitMatchup is 6 by 6, indexed 6 *
     * striking category + struck category; terrainMatchup has six columns per terrain kind,
     * indexed 6 * (terrain - 1) + category, and its first row (terrain 1) is all 100.
     */
    private final byte[] terrainMatchup = {100, 100, 100, 100, 100, 100, -126, 70, 110, 80, 120, 60, 120, 80, 105, 90, 110, 70, 80, 70, 70, 120, 90, 80, 80, 120, 80, 120, 80, 120, 90, 110, 90, 110, 90, 110, 50, 50, 50, 70, 40, 60};

    /**
     * True while the player's side acts; flipped in setState(5). Side tests compare it with
     * isAutoMode, which is true for the units the AI controls.
     */
    private boolean playerTurn;
    /**
     * Read by the owner through getPhase; 4 marks a script run, which also makes setState(4) and
     * the end of a walk in state 1 hand control back to the interpreter instead of opening the
     * action ring.
     */
    private int phase;                  // 交给 GameScreen 的阶段码

    /**
     * A private copy of the stage's bytes, since trigger flags and opcode 17 write into it.
     */
    private byte[] script;                // 剧本数据
    /**
     * At this offset: a count byte, then entries led by a type byte. Type 1 is 8 bytes (flag, x,
     * y, jump int), type 2 is 8 (granary, x, y, int), type 3 is 6 (turn, int), type 4 is 9 (flag,
     * slot, x, y, int).
     */
    private int triggersStart;                // 触发器表起始位置
    /**
     * Strings of the current stage, shared with stageLabels; dialog opcode 6 and the branch menu
     * index into it, and label 0 heads the condition text.
     */
    private String[] labels;
    /**
     * Per-stage tables read once from /s.dat by loadStageTable; enterStage copies the current
     * stage's script and granaries out of them.
     */
    private byte[][] stageScripts;
    private String[][] stageLabels;
    private int[][] stageGranaries;
    private byte[][][] stageGroups;
    /**
     * Eight bytes per stage: [0] unit array size, [1..4] a stored int, [5..6] trigger table
     * offset, [7] condition label index.
     */
    private byte[] stageHeaders;

    // 战斗画面中双方的士兵精灵
    private AnimatedSprite[] defenderSprites;
    /**
     * The acting side's sprites, built facing the other way (facing 4 where the struck side uses
     * 3).
     */
    private AnimatedSprite[] attackerSprites;
    /**
     * Three move types per terrain kind, indexed 3 * (terrain - 1) + moveType; floodReach
     * subtracts this cost per step. Example: terrain 4 costs 7, 4 or 5 points.
     */
    private final int[] terrainMoveCosts = {3, 3, 3, 5, 4, 4, 4, 3, 4, 7, 4, 5, 7, 6, 6, 4, 4, 6, 4, 4, 4};
    /**
     * Which of the three mask tables the current target choice uses; code compares it by identity
     * with skillRangeMasks to tell skill ranges from the others.
     */
    private int[] rangePattern;
    /**
     * Living player-side units; unitsToAct is reset to it at the start of each player turn.
     */
    private int alliesAlive;
    /**
     * Counts and sums over player generals placed from generalStats; resolveRelativeLevels
     * averages them, and setState(16) scales army sprite counts by soldiers per deployed unit.
     */
    private int deployedCount;
    private int deployedLevelSum;
    /**
     * Troop experience weighted by soldiers, so resolveRelativeLevels can divide it by
     * deployedSoldiers for a per-soldier average.
     */
    private int deployedExperienceSum;
    private int deployedSoldiers;
    /**
     * Living AI-side units; reaching 0 in resolveCombat ends the stage as a win.
     */
    private int enemiesAlive;
    /**
     * Units of the acting side that may still act this turn; reaching 0 sends the turn to
     * setState(5).
     */
    private int unitsToAct;

    private int activeUnit;                 // 当前选中单位的索引
    /**
     * Units hit by the current action, [0] being the chosen target. For the ice skill [0] first
     * holds minus a cell index inside the 9 by 9 skill grid, then map cell indices fill the
     * entries.
     */
    private int[] targets;
    /**
     * Number of entries in targets; 0 while a target is still being chosen, which keeps
     * updateState waiting in state 8.
     */
    private int targetCount;
    private int state;                  // 当前状态
    /**
     * Also carries the target's action code from target selection to state 3, where it may be
     * written back to the target.
     */
    private int nextState;                 // 下一状态
    private Cursor cameraTarget;                 // 镜头跟随的对象（地图光标或移动中的单位）

    private String message;
    /**
     * Movement points left per cell of the radius-4 diamond around the moving unit, in the slot
     * order of reachSlot; -1 marks a cell the unit cannot reach.
     */
    private byte[] reachLeft;
    /**
     * Terrain kinds 0..7 in bits 5..7, occupant slot in bits 0..4; a cell turned to ice becomes 0,
     * which blocks movement.
     */
    private byte[] mapCells;
    /**
     * Turn number, saved as the last byte of record 6. The save and quit dialogs set it to 0, and
     * handleKey treats 0 as the sign that the save flow leads out of the battle.
     */
    private int turn;
    /**
     * Pixel position the unit started its move from, so cancelling the action ring can put it
     * back.
     */
    private int moveStartX;
    private int moveStartY;
    /**
     * 0 wait, 1 normal attack, 2 skill, 3 item, 4 duel; paint, drawBattle and resolveCombat branch
     * on it.
     */
    private int attackMode;
    /**
     * Frame counter reused by several screens: AI delay countdowns, the pick-screen cursor cycle,
     * ice-drop and shake timing, and the save-slot blink.
     */
    private int animFrame;
    /**
     * Calls to wait after the cursor stops before drawTileInfo shows a panel; setState resets it
     * to 6.
     */
    private int animDelay;
    /**
     * Four ints per granary: owner (0 AI side, 1 player side, anything else burned), column, row
     * and food stored. It is a copy of the stage table, so captures change only this battle's
     * values.
     */
    private int[] granaries;
    /**
     * Groups of 1-based unit slots from the stage table; a fallen member lowers the group's
     * morale, and a member that finds a target widens the group's reach.
     */
    private byte[][] groups;
    /**
     * Backdrop set 0..2 for the battle scene, picked in state 3 from the struck unit's terrain and
     * the stage.
     */
    private int backdropKind;
    /**
     * Value 1: the acting unit uses its general skill in this normal attack; value 2: the target
     * does on the counter. resolveCombat clears both after a normal exchange.
     */
    private int heroSkillFlags;
    /**
     * Next script byte to run; trigger and defeat handlers set it before entering state 13.
     */
    private int scriptPos;
    private boolean gameOver;
    /**
     * Up to five free tiles as column, row byte pairs from collectFreeTiles; freeTileIndex is the
     * next one to hand out.
     */
    private byte[] freeTiles;
    private int freeTileIndex;
    private String[] menuItems = {"回合结束", "关卡说明", "保存游戏", "道具商店", "音乐", "游戏帮助", "返回菜单"}; // 游戏菜单项（7项）
    /**
     * Percent chance, clamped 0..100, that the target accepts a duel; computed while the duel
     * preview is drawn and rolled in setState(16).
     */
    private int duelAcceptChance;
    /**
     * -1 duel accepted and running, 0 refused, 1 the acting general fell, 2 the target fell.
     */
    private int duelOutcome;
    /**
     * Frame counter of the battle or duel scene; setState(16) zeroes it.
     */
    private int battleFrame;
    /**
     * Set when the last pass landed a critical strike, which blacks out the arena while the struck
     * general animates.
     */
    private boolean strikeFlag;
    private boolean dodgeFlag;
    private String[] dialogLines; // 对话框文字行
    /**
     * Negative while a dialog box opens, 0 while a page is shown, positive while the text scrolls
     * by two lines.
     */
    private int scrollPixels;
    /**
     * A general id (0 or more) or a negative code that picks a fixed portrait and name label; -2
     * shows no portrait and lets the text run wider.
     */
    private int speaker;
    private int previousSpeaker;
    /**
     * Box placement: 0 and 1 draw it near the top, 2 near the bottom.
     */
    private int dialogPosition;
    /**
     * Path cells from the destination back toward the unit, -1 for unused entries; four entries
     * cover the radius-4 move diamond.
     */
    private int[] movePath;
    /**
     * Units the acting unit can hit with a normal attack from its tile; 0 greys the attack icon
     * and blocks duels.
     */
    private int attackTargetCount;
    /**
     * Usable skill entries of the acting general; setState(2) sets -1 on the player's turn when
     * the unit has no food.
     */
    private int skillCount;
    private int heldItemKinds; // 数量大于 0 的道具种数
    /**
     * Which of the rangeSize highlighted targets is chosen; drawHighlights turns it into
     * targets[0] while painting.
     */
    private int rangeIndex;
    private int rangeSize;
    /**
     * Shared by all instances for battle rolls and AI choices.
     */
    private static Random random = new Random();
    /**
     * Two ints per save slot: the stage byte of record 1 and the last byte of record 6 (the turn);
     * -1 marks an empty slot.
     */
    private int[] slotSummaries;

    /**
     * Allocates the buffers whose size does not depend on a stage; initialize and enterStage
     * create the rest.
     */
    public BattleScreen() {
        camera = new TileMap();
        movePath = new int[4];
        generalStats = new int[130];
        specialSkillUses = new byte[6];
        icebergs = new byte[12];
        slotSummaries = new int[]{-1, -1, -1, -1};
    }

    /**
     * Prepares the map of the current stage, so setStage must come first. The camera's cell kinds
     * become mapCells, and unit placement later writes occupant slots into it.
     */
    public final void initialize() {
        camera.selectMap(stage);
        camera.setSpeed(6);
        effects = new int[24];
        for (int i = 0; i < 8; i++) effects[i * 3 + 2] = 4; // 初始计数=4
        // Room for the chosen target plus up to eight neighbours added by collectAttackTargets, or
        // an ice centre with its eight surrounding cells.
        targets = new int[9];
        columns = camera.getCols(); // 地图列数
        rows = camera.getRows(); // 地图行数
        tileHeight = camera.getTileHeight(); // 格子高度(像素)
        tileWidth = camera.getTileWidth(); // 格子宽度(像素)
        cursor = new Cursor();
        cursor.setStep(6);
        // The camera follows the cursor until a move makes it follow the walking unit.
        cameraTarget = cursor;
        // 25 even-parity plus 16 odd-parity cells of the move diamond; see reachSlot.
        reachLeft = new byte[41];
        mapCells = camera.getKinds();
        turn = 1;
    }

    /**
     * Starts a new campaign: starting items, cleared general stats, full special-skill uses, no
     * ice, then hands control to the stage script.
     */
    public final void reset() {
        itemCounts = new byte[]{2, 0, 1, 0, 0, 0, 0, 0, 0, 0};
        gameOver = false;
        scriptValue = 50;
        scriptCounter = 60;
        for (int i = 0; i < generalStats.length; i++) generalStats[i] = 0;
        for (int i = 0; i < specialSkillUses.length; i++) specialSkillUses[i] = 3;
        for (int i = 0; i < icebergs.length; i++) icebergs[i] = 0;
        heldItemKinds = 0;
        // heldItemKinds is recounted because the item panel and the action ring rely on it
        // matching the non-zero counts.
        for (int i = 0; i < itemCounts.length; i++)
            if (itemCounts[i] > 0) heldItemKinds++;
        // Phase 4 with state 13 makes the next update run the script interpreter.
        phase = 4;
        setState(13);
    }

    /**
     * Restores save slot slot from records 1 + 6*slot to 6 + 6*slot. With fullLoad false it keeps
     * only campaign data (counters, general stats, special uses, items) and restarts the stage
     * script; with true it also rebuilds granaries, ice, units and trigger flags and resumes the
     * player's turn. Item counts are added to what is held, not replaced.
     */
    public final void loadGame(int slot, boolean fullLoad) {
        try {
            // Any failure is caught below and only logged, leaving the fields read so far in
            // place.
            RecordStore store = RecordStore.openRecordStore("ki", true);

            byte[] record = store.getRecord(1 + slot * 6);
            // Header record: byte 0 is the stage (read by loadRecords), 1 and 2 the script
            // counters, 3..12 the deployment sums, 13 the inverted game-over flag.
            scriptValue = record[1] & 0xFF;
            scriptCounter = record[2] & 0xFF;
            if (fullLoad) {
                deployedCount = record[3] & 0xFF;
                deployedLevelSum = record[4] & 0xFF;
                // Four bytes big-endian; & 0xFF keeps each byte unsigned before shifting.
                deployedExperienceSum = ((record[5] & 0xFF) << 24) + ((record[6] & 0xFF) << 16) + ((record[7] & 0xFF) << 8) + (record[8] & 0xFF);
                deployedSoldiers = ((record[9] & 0xFF) << 24) + ((record[10] & 0xFF) << 16) + ((record[11] & 0xFF) << 8) + (record[12] & 0xFF);
            }
            // saveGame writes 0 here when gameOver is set, so 0 reads back as true.
            gameOver = (record[13] == 0);

            // Record 2: 130 big-endian shorts of general stats followed by the six special-skill
            // use counts.
            byte[] statData = store.getRecord(2 + slot * 6);
            for (int i = 0; i < generalStats.length; i++) {
                generalStats[i] = ((statData[(i * 2)] & 0xFF) << 8) + (statData[(i * 2 + 1)] & 0xFF);
            }
            for (int i = 0; i < specialSkillUses.length; i++) {
                specialSkillUses[i] = statData[(generalStats.length * 2 + i)];
            }

            if (fullLoad) {
                // Record 3: a count byte (the granary array length, four ints per granary) then
                // big-endian shorts into the array enterStage sized.
                byte[] effectData = store.getRecord(3 + slot * 6);
                int count = effectData[0];
                for (int i = 0; i < count; i++) {
                    granaries[i] = ((effectData[(i * 2 + 1)] & 0xFF) << 8) + (effectData[(i * 2 + 2)] & 0xFF);
                }
            }

            // Record 4: item counts followed by the 12 ice bytes.
            byte[] cardData = store.getRecord(4 + slot * 6);
            if (itemCounts == null) {
                // With nothing held yet the item array is sized from the record, e.g. 22 bytes
                // give 10 items.
                itemCounts = new byte[cardData.length - icebergs.length];
            }
            heldItemKinds = 0;
            for (int i = 0; i < itemCounts.length; i++) {
                // Adds rather than assigns, so items held before loading are kept.
                itemCounts[i] += cardData[i];
                if (itemCounts[i] > 0) heldItemKinds++;
            }
            for (int i = 0; i < icebergs.length; i++) {
                // Ice comes back only on a full load; otherwise the groups are cleared.
                icebergs[i] = fullLoad ? cardData[i + itemCounts.length] : 0;
            }

            // 每组: 剩余回合、中心格子(2字节)、周围 8 格的位掩码
            for (int i = 0; i < 3; i++) {
                // Each live group loses one turn, and a group with turns left is placed on the map
                // again.
                if (icebergs[i * 4] > 0) {
                    icebergs[i * 4]--;
                    if (icebergs[i * 4] != 0) {
                        int pos = ((icebergs[i * 4 + 1] & 0xFF) << 8) + (icebergs[i * 4 + 2] & 0xFF);
                        // The centre is stored as one cell index: row = index / columns, column =
                        // index % columns.
                        int centerY = pos / columns;
                        int centerX = pos % columns;
                        int bit = 0;
                        for (int dx = -1; dx < 2; dx++) {
                            for (int dy = -1; dy < 2; dy++) {
                                // The centre never consumes a mask bit (the && stops before
                                // bit++), so the eight neighbours use bits 0..7 in dx-major order:
                                // (-1,-1), (-1,0), (-1,1), (0,-1), (0,1), (1,-1), (1,0), (1,1).
                                if ((dx != 0 || dy != 0) && (icebergs[i * 4 + 3] & (1 << bit++)) == 0) continue;
                                placeIceberg(centerX + dx, centerY + dy);
                            }
                        }
                    }
                }
            }

            if (fullLoad) {
                // Record 5: the unit array length, then per slot a marker byte (1 when present)
                // followed by 45 bytes in the order saveGame writes them.
                byte[] unitData = store.getRecord(5 + slot * 6);
                int count = unitData[0];
                int pos = 1;
                units = new General[count];
                for (int i = 0; i < count; i++) {
                    // Absent slots stay null.
                    if (unitData[pos++] != 1) continue;
                    int soldiers = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    int maxSoldiers = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    int energy = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    byte level = unitData[pos++];
                    byte experience = unitData[pos++];
                    int currentHp = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    int maxHp = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    int currentMp = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    int maxMp = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    int intellect = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    int command = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    // Cast to short so the defeat script position keeps the sign it was saved
                    // with.
                    short defeatScript = (short)(((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF));
                    byte food = unitData[pos++];
                    byte maxFood = unitData[pos++];
                    boolean autoMode = unitData[pos++] == 1;
                    byte facing = unitData[pos++];
                    byte id = unitData[pos++];
                    byte action = unitData[pos++];
                    byte unitSlot = unitData[pos++];
                    byte soldierType = unitData[pos++];
                    int troopExperience = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    byte movePenalty = unitData[pos++];
                    int flags = ((unitData[pos++] & 0xFF) << 24) + ((unitData[pos++] & 0xFF) << 16) + ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    int x = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    int y = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    byte reach = unitData[pos++];
                    int morale = unitData[pos++] & 0xFF;
                    int attack = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    units[i] = new General(soldiers, maxSoldiers, energy, level, experience, currentHp, maxHp, currentMp, maxMp, intellect, command,
                        food, maxFood, id, action, unitSlot, soldierType, troopExperience, movePenalty, flags, x, y, morale, attack);
                    units[i].setDefeatScript(defeatScript);
                    units[i].setAutoMode(autoMode);
                    units[i].setFacing(facing);
                    units[i].setReach(reach);
                    units[i].setStep(6);
                    // Wiped-out units stay in the array but are neither put on the grid nor
                    // counted.
                    if (units[i].hasSoldiers()) {
                        setOccupant(x / tileWidth, y / tileHeight, unitSlot);
                        if (units[i].isAutoMode()) {
                            enemiesAlive++;
                        } else {
                            alliesAlive++;
                            // Idle player units are the ones left to act; the last one found
                            // becomes the active unit the cursor starts on.
                            if (units[i].isIdle()) {
                                unitsToAct++;
                                activeUnit = i;
                            }
                        }
                    }
                }
                // Record 6: count byte, one byte per trigger, turn in the last byte. Walking the
                // trigger table with the entry sizes checkScriptTriggers uses restores the
                // one-shot flags of types 1 and 4; types 2 and 3 skip their placeholder byte.
                byte[] scriptData = store.getRecord(6 + slot * 6);
                int idx = 1;
                int sp = triggersStart;
                for (int i = 0; i < script[triggersStart]; i++) {
                    byte type = script[++sp];
                    if (type == 1) {
                        script[++sp] = scriptData[idx++];
                        sp += 6;
                    } else if (type == 2) {
                        sp += 7;
                        idx++;
                    } else if (type == 3) {
                        sp += 5;
                        idx++;
                    } else if (type == 4) {
                        script[++sp] = scriptData[idx++];
                        sp += 7;
                    }
                }
                turn = scriptData[scriptData.length - 1];
                // A full load resumes on the player's turn with the phase back to normal play.
                playerTurn = true;
                cursor.setPosition(units[activeUnit].getX(), units[activeUnit].getY());
                cursor.setKind(9);
                camera.scrollTo(cursor.getX(), cursor.getY());
                phase = 0;
                setState(0);
            } else {
                // Campaign-only load: rerun the stage script from the start.
                phase = 4;
                setState(13);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so the shared sprite sheets can be loaded without a BattleScreen instance.
     */
    public static void loadSpriteImages() {
        AnimatedSprite.loadImages();
    }

    public static void loadEffectImages() {
        TileSprites.loadImages();
    }

    /**
     * Adds amount to item slot; a new count equal to amount means the slot was empty, so one more
     * kind is held.
     */
    public final void addItem(int slot, int amount) {
        if (itemCounts == null) {
            itemCounts = new byte[10];
        }
        itemCounts[slot] += amount;
        if (itemCounts[slot] == amount) {
            heldItemKinds++;
        }
    }

    public final void setGameOver() {
        gameOver = true;
    }

    /**
     * Opens the pick quota for opcode 2: up to limit generals, none picked yet.
     */
    private void setQuota(int limit) {
        pickLimit = limit;
        pickedCount = 0;
    }

    public final int getStage() {
        return stage;
    }

    public final void setStage(int stage) {
        this.stage = stage;
    }

    /**
     * Lists the general ids 0..12 whose bits are set in mask, dropping ids 10 and above whose
     * saved level is still 0, and sizes the candidate array to match. Example: mask 0x1C01 with
     * general 11 at level 0 lists ids 0, 10 and 12.
     */
    private void buildSelectable(int mask) {
        branchCount = 0;
        for (int index = 0; index < 13; ++index) {
            if ((1 << index & mask) != 0) {
                if (generalStats[index * 10] == 0 && index >= 10) {
                    mask &= ~(1 << index);
                } else {
                    ++branchCount;
                }
            }
        }
        availableMask = mask;
        unpickedMask = mask;
        candidates = new General[branchCount];
    }

    /**
     * Creates unit slot-1 at pixel (x, y) and marks its tile. Player generals with id below 13
     * take their saved stats from generalStats and add to the deployment sums; other units start
     * blank at the given level for resolveRelativeLevels to settle.
     */
    private void placeUnit(int x, int y, int generalId, int reserved, int slot, int level, boolean enemy, int food) {
        units[slot - 1] = new General();
        if (generalId < 13 && !enemy) {
            units[slot - 1].setup(x, y, generalId, generalStats[generalId * 10 + 3], generalStats[generalId * 10 + 4], generalStats[generalId * 10 + 5], generalStats[generalId * 10 + 6], generalStats[generalId * 10 + 7], generalStats[generalId * 10 + 8], generalStats[generalId * 10 + 9], slot, generalStats[generalId * 10], generalStats[generalId * 10 + 1], enemy, food);
            ++deployedCount;
            deployedSoldiers += units[slot - 1].getSoldiers();
            deployedLevelSum += units[slot - 1].getLevel();
            // Troop experience times soldiers, so a general with 50 troop experience and 800
            // soldiers adds 40000.
            deployedExperienceSum += generalStats[generalId * 10 + 3] * units[slot - 1].getSoldiers();
        } else {
            units[slot - 1].setup(x, y, generalId, 0, 0, 0, 0, 0, 0, 0, slot, level, 0, enemy, food);
        }
        units[slot - 1].setStep(6);
        setOccupant(x / tileWidth, y / tileHeight, slot);
        if (enemy) {
            ++enemiesAlive;
        } else {
            ++alliesAlive;
        }
    }

    /**
     * Gathers up to needed empty, passable tiles around column x + offset on row y, trying that
     * tile, then left, right, up and down, and returns true once enough are found. Off-map columns
     * are clamped to the edge, and on the first or last row the row is also shifted by the column
     * value.
     */
    private boolean collectFreeTiles(int x, int y, int needed, int offset) {
        freeTileIndex = 0;
        int column = x + offset;
        if (column < 0) {
            if (y == rows - 1) {
                y += column;
            } else if (y == 0) {
                y -= column;
            }
            column = 0;
        } else if (column > columns - 1) {
            if (y == rows - 1) {
                y += column;
            } else if (y == 0) {
                y -= column;
            }
            column = columns - 1;
        }
        int found = 0;
        // A tile counts when no unit stands there and its terrain is not 0, the value off-map
        // cells and ice cells read as.
        if (getOccupant(column, y) == 0 && getTerrain(column, y) != 0) {
            freeTiles[0] = (byte)column;
            freeTiles[1] = (byte)y;
            ++found;
            if (--needed == 0) {
                return true;
            }
        }
        if (column > 0 && getOccupant(column - 1, y) == 0 && getTerrain(column - 1, y) != 0) {
            freeTiles[found * 2] = (byte)(column - 1);
            freeTiles[found * 2 + 1] = (byte)y;
            ++found;
            if (--needed == 0) {
                return true;
            }
        }
        if (column < columns - 1 && getOccupant(column + 1, y) == 0 && getTerrain(column + 1, y) != 0) {
            freeTiles[found * 2] = (byte)(column + 1);
            freeTiles[found * 2 + 1] = (byte)y;
            ++found;
            if (--needed == 0) {
                return true;
            }
        }
        if (y > 0 && getOccupant(column, y - 1) == 0 && getTerrain(column, y - 1) != 0) {
            freeTiles[found * 2] = (byte)column;
            freeTiles[found * 2 + 1] = (byte)(y - 1);
            ++found;
            if (--needed == 0) {
                return true;
            }
        }
        if (y < rows - 1 && getOccupant(column, y + 1) == 0 && getTerrain(column, y + 1) != 0) {
            freeTiles[found * 2] = (byte)column;
            freeTiles[found * 2 + 1] = (byte)(y + 1);
            if (--needed == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Places a unit near tile (x, y). A positive needed starts a fresh search that widens the
     * column offset 0, 1, -1, 2, -2, 3 and so on until needed free tiles are found; needed 0
     * reuses the earlier list and takes its next tile, so a script can spread several units over
     * one search.
     */
    private void placeUnitNearby(int x, int y, int generalId, int reserved, int slot, int level, int needed, boolean enemy, int food) {
        int px;
        if (needed > 0) {
            freeTiles = new byte[10];
            int offset = 0;
            // search alternately right and left of the start column until enough free tiles are found
            while (!collectFreeTiles(x, y, needed, offset)) {
                if (offset > 0) {
                    offset = -offset;
                } else {
                    offset = 1 - offset;
                }
            }
        }
        // freeTiles holds tile coordinates, converted here to pixels.
        px = freeTiles[freeTileIndex * 2] * tileWidth;
        int py = freeTiles[freeTileIndex * 2 + 1] * tileHeight;
        ++freeTileIndex;
        units[slot - 1] = new General();
        if (generalId < 13 && !enemy) {
            units[slot - 1].setup(px, py, generalId, generalStats[generalId * 10 + 3], generalStats[generalId * 10 + 4], generalStats[generalId * 10 + 5], generalStats[generalId * 10 + 6], generalStats[generalId * 10 + 7], generalStats[generalId * 10 + 8], generalStats[generalId * 10 + 9], slot, generalStats[generalId * 10], generalStats[generalId * 10 + 1], enemy, food);
            ++deployedCount;
            deployedSoldiers += units[slot - 1].getSoldiers();
            deployedLevelSum += units[slot - 1].getLevel();
            deployedExperienceSum += generalStats[generalId * 10 + 3] * units[slot - 1].getSoldiers();
        } else {
            units[slot - 1].setup(px, py, generalId, 0, 0, 0, 0, 0, 0, 0, slot, level, 0, enemy, food);
        }
        units[slot - 1].setStep(6);
        setOccupant(px / tileWidth, py / tileHeight, slot);
        if (enemy) {
            ++enemiesAlive;
        } else {
            ++alliesAlive;
            // Unlike placeUnit, a player unit added here may still act this turn.
            ++unitsToAct;
        }
    }

    /**
     * Puts the next picked general (lowest id still in availableMask whose unpicked bit is clear)
     * at pixel (x, y) and removes it from availableMask. Does nothing once every pick is placed,
     * so a script may list more spots than picks.
     */
    private void deployUnit(int x, int y, int slot, int food) {
        if (pickedCount == 0) {
            return;
        }
        for (int index = 0; index < 13; ++index) {
            if ((1 << index & availableMask) != 0 && (1 << index & unpickedMask) == 0) {
                placeUnit(x, y, index, 0, slot, 0, false, food);
                availableMask ^= 1 << index;
                --pickedCount;
                return;
            }
        }
    }

    /**
     * 224 is 0xE0: keep the terrain bits and replace the 5-bit occupant, so slots must be 1..31.
     */
    private void setOccupant(int column, int row, int unitSlot) {
        int index = row * columns + column;
        mapCells[index] &= 224;
        mapCells[index] |= unitSlot;
    }

    /**
     * Removes the occupant and keeps the terrain.
     */
    private void clearOccupant(int column, int row) {
        mapCells[row * columns + column] &= 224;
    }

    /**
     * Off-map cells read as empty.
     */
    private int getOccupant(int column, int row) {
        if (column < 0 || row < 0 || column >= columns || row >= rows) {
            return 0;
        }
        return mapCells[row * columns + column] & 31;
    }

    /**
     * & 255 undoes byte sign extension before the shift, giving 0..7; off-map reads 0, which
     * movement treats as impassable.
     */
    private int getTerrain(int column, int row) {
        if (column < 0 || row < 0 || column >= columns || row >= rows) {
            return 0;
        }
        return (mapCells[row * columns + column] & 255) >> 5;
    }

    /**
     * Drops the stage objects when a battle ends or is left. Ice still on the map is first
     * restored on the camera, which needs columns and the camera before release.
     */
    private void resetBattle() {
        alliesAlive = 0;
        enemiesAlive = 0;
        unitsToAct = 0;
        deployedCount = 0;
        deployedLevelSum = 0;
        deployedExperienceSum = 0;
        deployedSoldiers = 0;
        turn = 1;
        confirmChoice = 0;
        branchTable = null;
        granaries = null;
        groups = null;
        reachLeft = null;
        mapCells = null;
        effects = null;
        rangePattern = null;
        message = null;
        dialogLines = null;
        script = null;
        labels = null;
        // Same bit order as loadGame: the centre plus each neighbour whose bit is set.
        for (int entry = 0; entry < 3; ++entry) {
            if (icebergs[entry * 4] > 0) {
                int high = (icebergs[entry * 4 + 1] & 255) << 8;
                int cell = high + (icebergs[entry * 4 + 2] & 255);
                int row = cell / columns;
                int column = cell % columns;
                int bit = 0;
                for (int dx = -1; dx < 2; ++dx) {
                    for (int dy = -1; dy < 2; ++dy) {
                        if ((dx == 0 && dy == 0 || (icebergs[entry * 4 + 3] & 1 << bit++) != 0)) {
                            camera.setCell(column + dx, row + dy, (byte)63, 1);
                        }
                    }
                }
            }
        }
        defenderSprites = null;
        attackerSprites = null;
        camera.release();
        cursor = null;
        units = null;
        cameraTarget = null;
        targets = null;
    }

    /**
     * Draws by state: 13 nothing, 16 the battle or duel scene, 9 the pick screen; otherwise the
     * map, move or target marks, dust, units, status marks, the cursor and a state-specific panel.
     */
    public final void paint(Graphics graphics) {
        if (state == 13) {
            return;
        }
        if (state == 16) {
            if (attackMode == 4) {
                drawDuel(graphics);
            } else {
                drawBattle(graphics);
            }
            return;
        }
        if (state == 9) {
            GameScreen.drawFrame(graphics, 0, 0, 176, 208, 3, false, 2303520);
            // Red while picks remain, white once the quota is used up.
            graphics.setColor(pickLimit - pickedCount > 0 ? 16711680 : 16777215);
            graphics.drawString("" + (pickLimit - pickedCount), 160, 7, 24);
            graphics.setColor(16777215);
            graphics.drawString("选择武将", 16, 6, 20);
            // Grid top: the title row plus room for the detail panel drawn above the grid.
            int top = 6 + lineHeight + 4;
            top += (lineHeight + 4) * 4 + 24 + 4;
            int slot = 0;
            graphics.setClip(0, 0, 176, 208);
            graphics.drawString("名额", 176 - 3 * GameScreen.charWidth - 16, 6, 20);
            // slot counts listed generals only, so it matches selectedIndex and the candidates
            // array; rows hold 6 entries of 24 by 30 pixels.
            for (int index = 0; index < 13; ++index) {
                if ((1 << index & availableMask) != 0) {
                    if (candidates[slot] == null) {
                        candidates[slot] = new General();
                        candidates[slot].setup(0, 0, index, generalStats[index * 10 + 3], generalStats[index * 10 + 4], generalStats[index * 10 + 5], generalStats[index * 10 + 6], generalStats[index * 10 + 7], generalStats[index * 10 + 8], generalStats[index * 10 + 9], 0, generalStats[index * 10], generalStats[index * 10 + 1], false, 0);
                    }
                    // Picked generals are drawn as ready.
                    candidates[slot].setReady((1 << index & unpickedMask) == 0);
                    candidates[slot].draw(graphics, 16 + slot % 6 * 24, top + 3 + slot / 6 * 30, true);
                    if (slot == selectedIndex) {
                        TileSprites.drawCursor(graphics, 9, animFrame, 16 + slot % 6 * 24 + 12, top + 3 + 12 + slot / 6 * 30, 0);
                        // Cursor animation steps 0..3, advanced once per frame on the selected
                        // entry.
                        animFrame = (animFrame + 1) % 4;
                        GameScreen.drawPanel(graphics, 12, top - (lineHeight + 4) * 4 - 24 - 4, 152, (lineHeight + 4) * 4 + 24 + 4, false, 2303520);
                        graphics.setClip(12, 0, 176, 208);
                        graphics.setClip(25, top - (lineHeight + 4) * 4 - 24 - 4 + 7, 24, 24);
                        // Portraits sit side by side, 24 pixels each, in one strip: shifting the
                        // image left by id * 24 under a 24 by 24 clip shows portrait id.
                        graphics.drawImage(portraitImage, 25 - candidates[slot].getId() * 24, top - (lineHeight + 4) * 4 - 24 - 4 + 7, 20);
                        graphics.setClip(0, 0, 176, 208);
                        GameScreen.drawOutlinedText(graphics, candidates[slot].getName(), 53, top - (lineHeight + 4) * 4 - 24 - 4 + 7 + 12 - lineHeight / 2, 7107512, 0, 20);
                        graphics.setColor(16777215);
                        graphics.drawString("等级", 53 + 4 * GameScreen.charWidth, top - (lineHeight + 4) * 4 - 24 - 4 + 7 + 12 - lineHeight / 2, 20);
                        graphics.drawString("" + candidates[slot].getLevel(), 53 + 6 * GameScreen.charWidth + GameScreen.charWidth / 2, top - (lineHeight + 4) * 4 - 24 - 4 + 7 + 12 - lineHeight / 2 + 1, 20);
                        top += 2;
                        graphics.drawString("生命", 25, top - (lineHeight + 5) * 3 - 24 - 4 + 7 + 12, 20);
                        graphics.drawString("" + candidates[slot].getCurrentHp(), 25 + 3 * GameScreen.charWidth + GameScreen.charWidth / 2, top - (lineHeight + 5) * 3 - 24 - 4 + 7 + 12 + 1, 20);
                        graphics.drawString("统率", 53 + 4 * GameScreen.charWidth, top - (lineHeight + 5) * 3 - 24 - 4 + 7 + 12, 20);
                        graphics.drawString("" + candidates[slot].getCommand(), 53 + 6 * GameScreen.charWidth + GameScreen.charWidth / 2, top - (lineHeight + 5) * 3 - 24 - 4 + 7 + 12 + 1, 20);
                        graphics.drawString("武力", 25, top - (lineHeight + 5) * 2 - 24 - 4 + 7 + 12, 20);
                        graphics.drawString("" + candidates[slot].getAttack(), 25 + 3 * GameScreen.charWidth + GameScreen.charWidth / 2, top - (lineHeight + 5) * 2 - 24 - 4 + 7 + 12 + 1, 20);
                        graphics.drawString("智力", 53 + 4 * GameScreen.charWidth, top - (lineHeight + 5) * 2 - 24 - 4 + 7 + 12, 20);
                        graphics.drawString("" + candidates[slot].getIntellect(), 53 + 6 * GameScreen.charWidth + GameScreen.charWidth / 2, top - (lineHeight + 5) * 2 - 24 - 4 + 7 + 12 + 1, 20);
                        graphics.drawString(General.getNameAt(candidates[slot].getSoldierType()), 25, top - (lineHeight + 3) - 24 - 4 + 7 + 12, 20);
                        graphics.drawString("" + candidates[slot].getSoldiers(), 25 + 3 * GameScreen.charWidth + GameScreen.charWidth / 2, top - (lineHeight + 3) - 24 - 4 + 7 + 12 + 1, 20);
                        top -= 2;
                    }
                    ++slot;
                }
            }
            // After key 5 the start/redo box covers the grid; confirmChoice 1 or 2 puts the arrow
            // on its row.
            if (confirmChoice != 0) {
                GameScreen.drawFrame(graphics, 0, 69, 176, 69, 16, false, 2303520);
                top = (208 - (lineHeight + 6) * 2) / 2;
                graphics.setColor(16777215);
                graphics.drawString("开始战斗", 88, top + 5, 17);
                graphics.drawString("重新选择", 88, top + 5 + (lineHeight + 3), 17);
                GameScreen.drawSheetSprite(graphics, 216, 1, 16, 16, 0, 88 + 2 * GameScreen.charWidth + 4, top + 4 + (confirmChoice - 1) * (lineHeight + 3));
            } else {
                GameScreen.drawSheetSprite(graphics, 216, 1, 16, 16, 0, 153, 188);
            }
            return;
        }
        if (state == 24) {
            // During the ice drop the view shakes, shifted -3 on even frames and +6 on odd frames,
            // for 5 frames plus 2 per extra ice block.
            if (animFrame < 5 + (targetCount - 1) * 2) {
                if (animFrame % 2 == 0) {
                    graphics.translate(0, -3);
                } else {
                    graphics.translate(0, 6);
                }
            }
        }
        camera.paint(graphics);
        if (state == 4) {
            drawMoveRange(graphics);
        } else {
            if (state == 8) {
                if (attackMode == 1) {
                    drawHighlights(graphics, rangePattern, units[activeUnit].getUnitClass(), false);
                } else if (attackMode == 4) {
                    drawHighlights(graphics, rangePattern, units[activeUnit].getUnitClass(), false);
                } else if (attackMode == 2) {
                    // Skill index from the entry's high five bits; support skills (category 0)
                    // mark allies.
                    int skillClass = (generalSkills[units[activeUnit].getId()][selectedIndex] & 0xff) >>> 3;
                    drawHighlights(graphics, rangePattern, skillClass, skillParams[skillClass * 5] == 0);
                } else if (attackMode == 3) {
                        // Items use bit 0 and mark friendly units.
                        drawHighlights(graphics, rangePattern, 0, true);
                }
            }
        }
        for (int effect = 0; effect < 8; ++effect) {
            // Post-increment: the counter advances even after the puff ends, and the drawn frame
            // uses the advanced value.
            if (effects[effect * 3 + 2]++ < 5) {
                graphics.setClip(effects[effect * 3] - camera.getScrollX(), effects[effect * 3 + 1] - camera.getScrollY(), 9, 8);
                graphics.drawImage(dustImage, effects[effect * 3] - effects[effect * 3 + 2] * 9 - camera.getScrollX(), effects[effect * 3 + 1] - camera.getScrollY(), 20);
            }
        }
        for (int index = 0; index < units.length; ++index) {
            if (units[index] != null) {
                // Units with no soldiers are still drawn while their action is 7, which the duel
                // and opcode 31 set on a unit being wiped out.
                if (units[index].hasSoldiers() || units[index].getAction() == 7) {
                    int drawX = units[index].getX() - camera.getScrollX();
                    int drawY = units[index].getY() - camera.getScrollY();
                    units[index].draw(graphics, drawX, drawY, playerTurn);
                }
            }
        }
        // Second pass, so status marks sit above the unit sprites.
        for (int index = 0; index < units.length; ++index) {
            if (units[index] != null) {
                int drawX = units[index].getX() - camera.getScrollX();
                int drawY = units[index].getY() - camera.getScrollY();
                graphics.setClip(0, 0, 176, 208);
                if (!isOffScreen(drawX, drawY)) {
                    units[index].drawStatus(graphics, drawX, drawY);
                }
            }
        }
        cursor.draw(graphics, cursor.getX() - camera.getScrollX(), cursor.getY() - camera.getScrollY());
        switch (state) {
            case 1: {
                // While a unit walks, a new puff is seeded under it each frame, cycling through
                // the eight slots.
                effectIndex = (effectIndex + 1) % 8;
                effects[effectIndex * 3] = units[activeUnit].getX() + 7;
                effects[effectIndex * 3 + 1] = units[activeUnit].getY() + 14;
                effects[effectIndex * 3 + 2] = -3;
                break;
            }
            case 2: {
                drawActionRing(graphics, cameraTarget.getX() - camera.getScrollX(), cameraTarget.getY() - camera.getScrollY());
                break;
            }
            case 3: {
                // A negative targetCount skips this overlay.
                if (targetCount < 0) {
                    return;
                }
                int action = units[activeUnit].getAction();
                // Hit effects show on each target while the acting unit is in action 5, 8 or 9 and
                // the first target in action 4 (or the unit itself in 9).
                if (action == 5 || action == 9 || action == 8) {
                    if (units[targets[0]].getAction() == 4 || units[activeUnit].getAction() == 9) {
                        int target = 0;
                        while (target < targetCount) {
                            int drawX = units[targets[target]].getX() - camera.getScrollX();
                            int drawY = units[targets[target]].getY() - camera.getScrollY();
                            if (attackMode == 1) {
                                TileSprites.drawEffect(graphics, 1, 4, units[activeUnit].getProgress(), drawX + 12, drawY + 12, units[activeUnit].getFacing());
                            } else {
                                if (attackMode == 2) {
                                    int skillClass = (generalSkills[units[activeUnit].getId()][selectedIndex] & 0xff) >>> 3;
                                    boolean free = skillParams[skillClass * 5] == 0;
                                    TileSprites.drawEffect(graphics, free ? 2 : 1, free ? 0 : 4, units[activeUnit].getProgress(), drawX + 12, drawY + 12, units[activeUnit].getFacing());
                                } else {
                                    if (attackMode == 3) {
                                        if (itemParams[selectedIndex * 2] == 0) {
                                            TileSprites.drawEffect(graphics, 2, 0, units[activeUnit].getProgress(), drawX + 12, drawY + 12, units[activeUnit].getFacing());
                                        } else {
                                            TileSprites.drawEffect(graphics, 2, 1, units[activeUnit].getProgress(), drawX + 12, drawY + 12, units[activeUnit].getFacing());
                                        }
                                    }
                                }
                            }
                            ++target;
                        }
                    }
                    break;
                }
                break;
            }
            case 7: {
                // Turn 0 marks a scripted banner, which shows message instead of a turn number.
                if (turn > 0) {
                    GameScreen.drawTitleBanner(graphics, "第        回合", 104);
                    graphics.drawString("" + turn, (176 - GameScreen.charWidth) / 2, (208 - lineHeight) / 2 + 1, 17);
                } else {
                    GameScreen.drawTitleBanner(graphics, message, 104);
                }
                break;
            }
            case 11:
            case 12: {
                GameScreen.drawTitleBanner(graphics, message, 104);
                break;
            }
            case 14: {
                drawDialog(graphics);
                break;
            }
            case 15: {
                drawBranchMenu(graphics);
                break;
            }
            case 17: {
                drawUnitDetail(graphics);
                break;
            }
            case 18: {
                drawSkillPanel(graphics, units[activeUnit].getX() - camera.getScrollX(), units[activeUnit].getY() - camera.getScrollY());
                break;
            }
            case 19: {
                drawMenu(graphics);
                break;
            }
            case 20: {
                // A single line shows as a banner; longer texts get a box with the first line in
                // red as a heading.
                if (dialogLines.length == 1) {
                    graphics.setColor(16777215);
                    GameScreen.drawTitleBanner(graphics, dialogLines[0], 104);
                    break;
                }
                int height = dialogLines.length * (lineHeight + 6);
                GameScreen.drawPanel(graphics, 0, (208 - height) / 2, 176, height, true, 0);
                graphics.setClip(0, 0, 176, 208);
                GameScreen.drawOutlinedText(graphics, dialogLines[0], 16, (208 - height) / 2 + 6, 16711680, 0, 20);
                graphics.setColor(16777215);
                for (int line = 1; line < dialogLines.length; ++line) {
                    graphics.drawString(dialogLines[line], 16, (208 - height) / 2 + 6 + line * (lineHeight + 3), 20);
                    if (line == 0) {
                        graphics.setColor(16777215);
                    }
                }
                break;
            }
            case 21: {
                drawItemPanel(graphics, units[activeUnit].getX() - camera.getScrollX(), units[activeUnit].getY() - camera.getScrollY());
                break;
            }
            case 22:
            case 30: {
                drawSaveSlots(graphics);
                break;
            }
            case 23:
            case 29: {
                GameScreen.drawFrame(graphics, 0, 59, 176, 79, 16, false, 2303520);
                graphics.setColor(16770619);
                graphics.drawString("保存游戏？", 16, 64, 20);
                int menuTop = (208 - (lineHeight + 6) * 2) / 2;
                graphics.setColor(16777215);
                graphics.drawString("是", 88, menuTop + 5, 17);
                graphics.drawString("否", 88, menuTop + 5 + (lineHeight + 3), 17);
                GameScreen.drawSheetSprite(graphics, 216, 1, 16, 16, 0, 132, menuTop + 4 + (confirmChoice - 1) * (lineHeight + 3));
                break;
            }
            case 24: {
                int target = 0;
                while (target < targetCount) {
                    // animFrame counts down from 7 + 2 per extra block; block t hangs (animFrame -
                    // 5 - 2t) * 20 pixels up, so it falls 20 pixels per frame and lands at
                    // animFrame 5 + 2t.
                    if (animFrame <= 10 + (targetCount - target) * 5) {
                        camera.drawIceberg(graphics, (targets[target] % columns) * tileWidth - camera.getScrollX(), (targets[target] / columns) * tileHeight - camera.getScrollY() - Math.max((animFrame - 5 - target * 2) * 20, 0));
                    }
                    ++target;
                }
                break;
            }
            default: {
                // Any other state shows the info panel for the tile under the cursor.
                drawTileInfo(graphics, cursor.getX(), cursor.getY());
                break;
            }
        }
    }

	/**
	 * Centred list of the seven menu entries with an arrow beside the selected one; the fourth
	 * entry is drawn in red and the music row gets its on/off word.
	 */
	private void drawMenu(Graphics graphics) {
		int menuHeight = (lineHeight + 6) * menuItems.length + 6;
		int menuWidth = 7 * GameScreen.charWidth;
		GameScreen.drawFrame(graphics, (176 - menuWidth) / 2, Math.max((208 - menuHeight) / 2 - 10, 0), menuWidth,
				Math.min(menuHeight + 18, 208), 6, true, 0);
		graphics.setColor(0xffffff);

		for (int item = 0; item < menuItems.length; item++) {
			if (item == 3) {
				graphics.setColor(0xff0000);
			}

			graphics.drawString(menuItems[item], (176 - menuWidth) / 2 + GameScreen.charWidth,
					(208 - menuHeight) / 2 + 6 + item * (lineHeight + 6), 20);

			if (item == 3) {
				graphics.setColor(0xffffff);
			}

			if (selectedIndex == item) {
				GameScreen.drawSheetSprite(graphics, 216, 1, 16, 16, 0, (176 + menuWidth) / 2 - GameScreen.charWidth - 8,
						(208 - menuHeight) / 2 + 6 + item * (lineHeight + 6) + (lineHeight - 16) / 2);
				graphics.setClip(0, 0, 176, 208);
			}
		}

		// on/off state beside the music entry
		if (GameScreen.isMusicOn()) {
			graphics.drawString("\u5F00", (176 - menuWidth) / 2 + GameScreen.charWidth * 4,
					(208 - menuHeight) / 2 + 6 + 4 * (lineHeight + 6), 20);
		} else {
			graphics.drawString("\u5173", (176 - menuWidth) / 2 + GameScreen.charWidth * 4,
					(208 - menuHeight) / 2 + 6 + 4 * (lineHeight + 6), 20);
		}

	}

	/**
	 * Skill list beside the acting unit, on the screen half away from it: a header with energy,
	 * one row per skill, a duel row, then the description lines. At least three rows are reserved
	 * so short lists keep the box size.
	 */
	private void drawSkillPanel(Graphics graphics, int x, int y) {
		int width = GameScreen.charWidth * 6 + 8;
		int left = 0;

		if (x + 12 > 88) {
			left = Math.max(0, x - width - 4);
		} else {
			left = Math.min(x + 24 + 4, 176 - width);
		}

		int height = (Math.max(skillCount + 1, 3) + 5) * (lineHeight + 3) + 9;
		int rowY = 0;

		if (y + 12 > 104) {
			rowY = Math.min(y + 12 - height / 2, 208 - height);
		} else {
			rowY = Math.max(y + 12 - height / 2, 0);
		}

		GameScreen.drawFrame(graphics, left, rowY, width, height, 6, true, 0);
		graphics.setColor(0xffffff);

		for (int line = 0; line < dialogLines.length; line++) {
			graphics.drawString(dialogLines[line], left + 4,
					rowY + (Math.max(skillCount + 1, 3) + 1 + line) * (lineHeight + 3) + 6, 20);
		}

		graphics.drawString("\u6280\u80FD", left + 5, rowY + 6, 20);
		graphics.drawString(units[activeUnit].getEnergy() + "/" + units[activeUnit].calcMaxEnergy(), left + width - 4,
				rowY + 6, 24);
		rowY += lineHeight + 3;
		graphics.setColor(0);
		graphics.fillRect(left + 4, rowY + 3, width - 8, 1);
		graphics.fillRect(left + 4, rowY + Math.max(skillCount + 1, 3) * (lineHeight + 3) + 3, width - 8, 1);
		int unitId = units[activeUnit].getId();

		for (int slot = 0; slot < skillCount; slot++) {
			if (selectedIndex == slot) {
				GameScreen.drawSheetSprite(graphics, 216, 1, 16, 16, 0, left + width - 22,
						rowY + 7 + (lineHeight - 16) / 2);
				graphics.setClip(0, 0, 176, 208);
			}

			// high bits: skill index, low three bits: level needed
			int entry = generalSkills[unitId][slot] & 0xff;

			// The level must exceed the entry's low three bits; other skills are greyed and show
			// no cost.
			if (units[activeUnit].getLevel() > (entry & 7)) {
				// Skills 13 and up show remaining uses instead of an energy cost.
				if (entry >>> 3 > 12) {
					graphics.setColor(0xffffff);
					graphics.drawString(specialSkillUses[(entry >>> 3) - 13] + "\u6B21", left + width - 24, rowY + 7, 24);
					graphics.setColor(0xffe07b);
				} else {
					graphics.setColor(255);
					graphics.drawString(skillParams[(entry >>> 3) * 5 + 4] + "", left + width - 24, rowY + 7, 24);
					graphics.setColor(0xffffff);
				}
			} else {
				graphics.setColor(0xc0c0c0);
			}

			graphics.drawString(skillNames[(entry >>> 3) * 2], left + 5, rowY + 6, 20);
			rowY += lineHeight + 3;
		}

		graphics.setColor(0xff0000);
		graphics.drawString("\u5355\u6311", left + 5, rowY + 6, 20);
		graphics.setColor(255);
		// A duel costs a third of max energy, the same test handleKey applies.
		graphics.drawString(units[activeUnit].calcMaxEnergy() / 3 + "", left + width - 24, rowY + 7, 24);

		if (selectedIndex == skillCount) {
			GameScreen.drawSheetSprite(graphics, 216, 1, 16, 16, 0, left + width - 22, rowY + 7 + (lineHeight - 16) / 2);
		}

	}

	/**
	 * Held items beside the unit, one row per non-empty slot up to heldItemKinds, padded to four
	 * rows, then the description of the selected one. Here selectedIndex counts shown rows, not
	 * item slots.
	 */
	private void drawItemPanel(Graphics graphics, int x, int y) {
		int width = GameScreen.charWidth * 6 + 8;
		int left = 0;

		if (x + 12 > 88) {
			left = Math.max(0, x - width - 4);
		} else {
			left = Math.min(x + 24 + 4, 176 - width);
		}

		int height = (Math.max(heldItemKinds, 4) + 3) * (lineHeight + 3) + 9;
		int rowY = 0;

		if (y + 12 > 104) {
			rowY = Math.min(y + 12 - height / 2, 208 - height);
		} else {
			rowY = Math.max(y + 12 - height / 2, 0);
		}

		GameScreen.drawFrame(graphics, left, rowY, width, height, 6, true, 0);
		graphics.setColor(0xffffff);
		int shown = 0;

		for (int card = 0; card < itemCounts.length; card++) {
			if (itemCounts[card] <= 0) {
				continue;
			}

			graphics.drawString(itemNames[card * 2], left + 5, rowY + 6, 20);
			graphics.drawString("" + itemCounts[card], left + 5 + GameScreen.charWidth * 3 + GameScreen.charWidth / 2,
					rowY + 7, 20);

			if (selectedIndex == shown) {
				GameScreen.drawSheetSprite(graphics, 216, 1, 16, 16, 0, left + width - 22,
						rowY + 7 + (lineHeight - 16) / 2);
				graphics.setClip(0, 0, 176, 208);
			}

			rowY += lineHeight + 3;
			shown++;

			if (shown == heldItemKinds) {
				break;
			}
		}

		if (heldItemKinds < 4) {
			rowY += (4 - heldItemKinds) * (lineHeight + 3);
		}

		graphics.setColor(0);
		graphics.drawLine(left + 4, rowY + 3, left + width - 4, rowY + 3);
		graphics.setColor(0xffffff);

		for (int line = 0; line < dialogLines.length; line++) {
			graphics.drawString(dialogLines[line], left + 4, rowY + 6, 20);
			rowY += lineHeight + 3;
		}

	}

	/**
	 * Panel for the tile at pixel (x, y): the duel preview when the chosen duel target is under
	 * the cursor, else a unit's name, troops, level and food, else a granary's owner and stock.
	 * The non-duel panels appear only after animDelay has run down, which restarts whenever the
	 * cursor moves.
	 */
	private void drawTileInfo(Graphics graphics, int x, int y) {
		if (cursor.getDirection() != 0) {
			animDelay = 6;
			return;
		}

		// -1 when no unit stands here.
		int unitIndex = getOccupant(x / tileWidth, y / tileHeight) - 1;
		int granary = -1;

		if (granaries != null) {
			for (int offset = 0; offset < granaries.length; offset += 4) {
				// Each four-int granary entry keeps its column and row at offsets 1 and 2.
				if (x / tileWidth == granaries[offset + 1] && y / tileHeight == granaries[offset + 2]) {
					granary = offset / 4;
					break;
				}
			}
		}

		if (unitIndex >= 0) {
			if (state == 8 && attackMode == 4 && unitIndex == targets[0]) {
				int boxHeight = lineHeight * 3 + 12;
				int boxY = 0;

				// The panel goes to the screen half away from the unit so it does not cover it.
				if (units[unitIndex].getY() - camera.getScrollY() + 12 > 104) {
					boxY = 0;
				} else {
					boxY = 208 - boxHeight;
				}

				GameScreen.drawPanel(graphics, 0, boxY, 176, boxHeight, true, 0);
				graphics.setClip(5, boxY + boxHeight / 2 - 12, 24, 24);
				graphics.drawImage(portraitImage, 5 - units[unitIndex].getId() * 24, boxY + boxHeight / 2 - 12, 20);
				graphics.setClip(0, boxY, 176, boxHeight);
				int level = units[unitIndex].getLevel();
				int hp = units[unitIndex].getCurrentHp();
				int attack = units[unitIndex].getAttack();
				int intellect = units[unitIndex].getIntellect();
				int soldiers = units[unitIndex].getSoldiers();
				int ownLevel = units[activeUnit].getLevel();
				int ownHp = units[activeUnit].getCurrentHp();
				int ownAttack = units[activeUnit].getAttack();
				int ownSoldiers = units[activeUnit].getSoldiers();
				graphics.setColor(0xffffff);
				graphics.drawString("\u7B49\u7EA7", 32, boxY + 5, 20);
				graphics.drawString("" + level, 32 + GameScreen.charWidth * 2 + GameScreen.charWidth / 2, boxY + 6, 20);
				graphics.drawString("\u6B66\u529B", 32, boxY + lineHeight + 7, 20);
				graphics.drawString("" + attack, 32 + GameScreen.charWidth * 2 + GameScreen.charWidth / 2,
						boxY + lineHeight + 8, 20);
				graphics.drawString("\u751F\u547D", 32 + GameScreen.charWidth * 5, boxY + 5, 20);
				graphics.drawString("" + hp, 32 + GameScreen.charWidth * 7 + GameScreen.charWidth / 2, boxY + 6, 20);
				graphics.drawString("\u4F53\u529B", 32 + GameScreen.charWidth * 5, boxY + lineHeight + 7, 20);
				graphics.drawString("" + units[unitIndex].getCurrentMp(), 32 + GameScreen.charWidth * 7 + GameScreen.charWidth / 2,
						boxY + lineHeight + 8, 20);
				// Rises with our soldier lead, the target's attack relative to ours, the target's
				// level and HP lead, and lower target intellect. Example: 1000 against 500
				// soldiers gives 30, equal attack 15, equal level and HP 0, intellect 50 gives 10,
				// so 55 percent.
				duelAcceptChance = ownSoldiers * 15 / soldiers + attack * 15 / ownAttack + (level - ownLevel) * 15
						+ (hp - ownHp) + (10 - intellect / 10) * 2;

				if (duelAcceptChance < 0) {
					duelAcceptChance = 0;
				} else if (duelAcceptChance > 100) {
					duelAcceptChance = 100;
				}

				graphics.drawString("\u654C\u65B9\u8FCE\u6218\u51E0\u7387", 32, boxY + lineHeight * 2 + 8, 20);
				graphics.drawString("" + duelAcceptChance + "%", 32 + GameScreen.charWidth * 6 + GameScreen.charWidth / 2,
						boxY + lineHeight * 2 + 9, 20);
				return;
			}

			// Counts down from 6; the panel is first drawn on the eighth call after the cursor
			// stops.
			if (animDelay >= 0) {
				animDelay--;
				return;
			}

			// Player generals with id below 13 get an experience bar under the panel.
			boolean showBar = !units[unitIndex].isAutoMode() && units[unitIndex].getId() < 13;
			int boxHeight = lineHeight * 2 + 12;
			int boxY = 0;

			if (y - camera.getScrollY() + 12 > 104) {
				boxY = 0;
			} else {
				boxY = 208 - boxHeight - (showBar ? 8 : 0);
			}

			GameScreen.drawPanel(graphics, 0, boxY, 176, boxHeight, true, 0);
			graphics.setClip(16, boxY + boxHeight / 2 - 12, 24, 24);
			graphics.drawImage(portraitImage, 16 - units[unitIndex].getId() * 24, boxY + boxHeight / 2 - 12, 20);
			graphics.setClip(0, boxY, 176, boxHeight);
			int nameColor = units[unitIndex].isAutoMode() ? 0xff1111 : 0x1111ff;
			GameScreen.drawOutlinedText(graphics, units[unitIndex].getName(), 16 + 28, boxY + 5, nameColor, 0, 20);
			graphics.setColor(0xffffff);
			graphics.drawString("\u5175\u529B", 16 + 28, boxY + lineHeight + 7, 20);
			graphics.drawString(units[unitIndex].getSoldiers() + "", 16 + 28 + GameScreen.charWidth * 2 + GameScreen.charWidth / 2,
					boxY + lineHeight + 8, 20);
			graphics.drawString("\u7B49\u7EA7", 16 + 28 + GameScreen.charWidth * 5, boxY + 5, 20);
			graphics.drawString(units[unitIndex].getLevel() + "", 16 + 28 + GameScreen.charWidth * 7 + GameScreen.charWidth / 2,
					boxY + 6, 20);
			graphics.drawString("\u7CAE\u8349", 16 + 28 + GameScreen.charWidth * 5, boxY + lineHeight + 7, 20);
			graphics.drawString(units[unitIndex].getFood() + "", 16 + 28 + GameScreen.charWidth * 7 + GameScreen.charWidth / 2,
					boxY + lineHeight + 8, 20);

			if (showBar) {
				GameScreen.drawFrame(graphics, 0, boxY + boxHeight, 176, 8, 4, true, 0);
				graphics.setColor(0x1e90ff);
				// Experience out of 100 scaled to a 164-pixel bar, e.g. 50 gives 82 pixels.
				graphics.fillRect(6, boxY + boxHeight + 3, units[unitIndex].getExperience() * 164 / 100, 2);
			}

			return;
		}

		if (granary == -1) {
			animDelay = 6;
			return;
		}

		if (animDelay >= 0) {
			animDelay--;
			return;
		}

		int boxHeight = lineHeight * 2;
		int boxY = 0;

		if (y - camera.getScrollY() + 12 > 104) {
			boxY = 0;
		} else {
			boxY = 208 - boxHeight;
		}

		GameScreen.drawPanel(graphics, 0, boxY, 176, boxHeight, true, 0);

		// Owner 0 is the AI side's granary, 1 the player's; anything else shows as burned.
		if (granaries[granary * 4] == 0) {
			graphics.setColor(255);
			graphics.drawString("\u654C\u519B\u7CAE\u4ED3:", 16, boxY + lineHeight / 2, 20);
			graphics.setColor(0xffffff);
			graphics.drawString("\u7CAE\u8349\u91CF", 16 + GameScreen.charWidth * 5, boxY + lineHeight / 2, 20);
			graphics.drawString(granaries[granary * 4 + 3] + "", 16 + GameScreen.charWidth * 8 + GameScreen.charWidth / 2,
					boxY + lineHeight / 2 + 1, 20);
			return;
		}

		if (granaries[granary * 4] == 1) {
			graphics.setColor(0xff0000);
			graphics.drawString("\u6211\u519B\u7CAE\u4ED3:", 16, boxY + lineHeight / 2, 20);
			graphics.setColor(0xffffff);
			graphics.drawString("\u7CAE\u8349\u91CF", 16 + GameScreen.charWidth * 5, boxY + lineHeight / 2, 20);
			graphics.drawString(granaries[granary * 4 + 3] + "", 16 + GameScreen.charWidth * 8 + GameScreen.charWidth / 2,
					boxY + lineHeight / 2 + 1, 20);
		} else {
			graphics.setColor(0);
			graphics.drawString("\u7CAE\u4ED3\uFF0C\u5DF2\u70E7\u6BC1", 16, boxY + lineHeight / 2, 20);
		}

	}

	/**
	 * Three-page detail of the unit under the cursor: page 0 stats, page 1 troops, page 2 the
	 * wrapped description from dialogLines. Anchor 36 is BOTTOM | LEFT and 40 BOTTOM | RIGHT, so
	 * text bottoms sit at the given y.
	 */
	private void drawUnitDetail(Graphics graphics) {
		int unitIndex = getOccupant(cursor.getX() / tileWidth, cursor.getY() / tileHeight) - 1;
		int height = lineHeight * 6 + 4 * 6 + 8 + 32 + 5;
		int width = GameScreen.charWidth * 10 + 16;
		int top = (208 - height) / 2;
		int left = (176 - width) / 2;
		GameScreen.drawPanel(graphics, Math.max(left, 0), top, Math.min(width, 176), height, true, 0);
		graphics.setClip(8 + left, top + 8, 24, 24);
		graphics.drawImage(portraitImage, 8 + left - units[unitIndex].getId() * 24, top + 8, 20);
		graphics.setClip(left, top, width, height);
		// Ids above 24 show a generic side title instead of a name.
		boolean generic = units[unitIndex].getId() > 24;
		String title;
		int color = 0;

		if (units[unitIndex].isAutoMode()) {
			color = 0xff1111;

			if (generic) {
				title = "\u654C\u5C06";
			} else {
				title = units[unitIndex].getName();
			}
		} else {
			color = 0x1111ff;

			if (generic) {
				title = "\u526F\u5C06";
			} else {
				title = units[unitIndex].getName();
			}
		}

		GameScreen.drawOutlinedText(graphics, title, left + 8 + 24 + 2, top + 8 + 24, color, 0, 36);
		graphics.setColor(0xffffff);
		graphics.drawString(General.getNameAt(units[unitIndex].getSoldierType()), left + width - 8, top + 8 + 24, 40);

		if (selectedIndex == 1) {
			graphics.drawString("\u5175\u529B", left + 8, top + 8 + 24 + 3 + (lineHeight + 4) * 1, 36);
			graphics.drawString(units[unitIndex].getSoldiers() + " / " + units[unitIndex].getMaxSoldiers(),
					left + 8 + GameScreen.charWidth * 3 + GameScreen.charWidth / 2, top + 8 + 24 + 3 + (lineHeight + 4) * 1, 36);
			graphics.drawString("\u6218\u6597\u529B", left + 8, top + 8 + 24 + 3 + (lineHeight + 4) * 2, 36);
			graphics.drawString(units[unitIndex].getCombatPower() + "", left + 8 + GameScreen.charWidth * 3 + GameScreen.charWidth / 2,
					top + 8 + 24 + 3 + (lineHeight + 4) * 2, 36);
			graphics.drawString("\u58EB\u6C14", left + 8, top + 8 + 24 + 3 + (lineHeight + 4) * 3, 36);
			graphics.drawString(units[unitIndex].getMorale() + "", left + 8 + GameScreen.charWidth * 3 + GameScreen.charWidth / 2,
					top + 8 + 24 + 3 + (lineHeight + 4) * 3, 36);
			graphics.drawString("\u7ECF\u9A8C", left + 8, top + 8 + 24 + 3 + (lineHeight + 4) * 4, 36);
			graphics.drawString(units[unitIndex].getTroopExperience() + "", left + 8 + GameScreen.charWidth * 3 + GameScreen.charWidth / 2,
					top + 8 + 24 + 3 + (lineHeight + 4) * 4, 36);
		} else if (selectedIndex == 2) {
			for (int line = 0; line < dialogLines.length; line++) {
				graphics.drawString(dialogLines[line], left + 8, top + 8 + 24 + 3 + (lineHeight + 4) * (line + 1), 36);
			}
		} else {
			graphics.drawString(units[unitIndex].getLevel() + "", left + 8 + GameScreen.charWidth * 2 + GameScreen.charWidth / 2,
					top + 8 + 24 + 3 + (lineHeight + 4) * 1, 36);
			graphics.drawString(units[unitIndex].getCommand() + "",
					left + width / 2 + GameScreen.charWidth * 2 + GameScreen.charWidth / 2, top + 8 + 24 + 3 + (lineHeight + 4) * 1, 36);
			graphics.drawString(units[unitIndex].getAttack() + "", left + 8 + GameScreen.charWidth * 2 + GameScreen.charWidth / 2,
					top + 8 + 24 + 3 + (lineHeight + 4) * 2, 36);
			graphics.drawString(units[unitIndex].getIntellect() + "",
					left + width / 2 + GameScreen.charWidth * 2 + GameScreen.charWidth / 2, top + 8 + 24 + 3 + (lineHeight + 4) * 2, 36);
			graphics.drawString(units[unitIndex].getCurrentHp() + " / " + units[unitIndex].getMaxHp(),
					left + 8 + GameScreen.charWidth * 2 + GameScreen.charWidth / 2, top + 8 + 24 + 3 + (lineHeight + 4) * 3, 36);
			graphics.drawString(units[unitIndex].getCurrentMp() + " / " + units[unitIndex].getMaxMp(),
					left + 8 + GameScreen.charWidth * 2 + GameScreen.charWidth / 2, top + 8 + 24 + 3 + (lineHeight + 4) * 4, 36);
			graphics.drawString(units[unitIndex].getEnergy() + " / " + units[unitIndex].calcMaxEnergy(),
					left + 8 + GameScreen.charWidth * 2 + GameScreen.charWidth / 2, top + 8 + 24 + 3 + (lineHeight + 4) * 5, 36);
			graphics.drawString("\u7B49\u7EA7", left + 8, top + 8 + 24 + 3 + (lineHeight + 4) * 1, 36);
			graphics.drawString("\u7EDF\u7387", left + width / 2, top + 8 + 24 + 3 + (lineHeight + 4) * 1, 36);
			graphics.drawString("\u6B66\u529B", left + 8, top + 8 + 24 + 3 + (lineHeight + 4) * 2, 36);
			graphics.drawString("\u667A\u529B", left + width / 2, top + 8 + 24 + 3 + (lineHeight + 4) * 2, 36);
			graphics.drawString("\u751F\u547D", left + 8, top + 8 + 24 + 3 + (lineHeight + 4) * 3, 36);
			graphics.drawString("\u4F53\u529B", left + 8, top + 8 + 24 + 3 + (lineHeight + 4) * 4, 36);
			graphics.drawString("\u6280\u80FD", left + 8, top + 8 + 24 + 3 + (lineHeight + 4) * 5, 36);
		}

		// page arrows around the page number
		graphics.fillTriangle(left + width / 2 - 24, top + 8 + 24 + 3 + (lineHeight + 4) * 6 - lineHeight / 2,
				left + width / 2 - 21, top + 8 + 24 + 3 + (lineHeight + 4) * 6 - lineHeight / 2 - 3,
				left + width / 2 - 21, top + 8 + 24 + 3 + (lineHeight + 4) * 6 - lineHeight / 2 + 3);
		graphics.fillTriangle(left + width / 2 + 24, top + 8 + 24 + 3 + (lineHeight + 4) * 6 - lineHeight / 2,
				left + width / 2 + 21, top + 8 + 24 + 3 + (lineHeight + 4) * 6 - lineHeight / 2 - 3,
				left + width / 2 + 21, top + 8 + 24 + 3 + (lineHeight + 4) * 6 - lineHeight / 2 + 3);
		graphics.setColor(0xffe07b);
		graphics.fillRect(left + 8, top + 8 + 24 + 2, width - 16, 1);
		// 33 is BOTTOM | HCENTER; pages read 1 / 3 to 3 / 3.
		graphics.drawString(selectedIndex + 1 + " / 3", left + width / 2, top + 8 + 24 + 3 + (lineHeight + 4) * 6, 33);
	}

	/**
	 * True when a tile-sized sprite at screen position (x, y) lies far enough outside the 176 by
	 * 208 screen to skip; callers use it to skip drawing and to decide when the view must jump to
	 * a unit.
	 */
	private boolean isOffScreen(int x, int y) {
		x++;
		y++;

		if (x < -tileWidth || x > 176 || y < -tileHeight || y > 208) {
			return true;
		} else {
			return false;
		}
	}

    /**
     *  Draws a field battle between the active unit and its target
     *
     */
    private void drawBattle(Graphics g) {
        
        // battleFrame timeline: up to 22 the armies close in (melee) or stand apart (ranged);
        // 22..88 they clash, 88..110 the struck side reacts, later frames play the counter. The
        // scene ends at 110 without a counter and at 264 with one; several branches add an extra
        // step, so those parts run twice as fast.
        boolean attackerRanged = false;
        boolean defenderRanged = false;
        
        int effectKind = 0;
        
        // special situation
        boolean supportOnly = false;

        switch (attackMode) {
            case 1:
                effectKind = units[activeUnit].getSoldierType();
                attackerRanged = TileSprites.isRanged(1, effectKind);
                defenderRanged = TileSprites.isRanged(1, units[targets[0]].getSoldierType());
                break;

            // Support skills shift the counter 88 ahead for drawing and take it back at the end,
            // so they reuse the late frames and finish once the stored counter reaches 22.
            case 2:
                effectKind = (generalSkills[units[activeUnit].getId()][selectedIndex] & 0xff) >>> 3;
                if (skillParams[effectKind * 5] == 0) {
                    supportOnly = true;
                    battleFrame += 88;
                }
                attackerRanged = TileSprites.isRanged(2, effectKind);
                break;

            // Items play as a support effect from a distance.
            case 3:
                int itemType = itemParams[selectedIndex * 2];
                if (itemType == 0) {
                    effectKind = 0;               
                } else if (itemType == 1) {
                    effectKind = 1;                    
                }
                supportOnly = true;
                battleFrame += 88;
                attackerRanged = true;
                break;
        }

        // 22 * 5 = 110 frames without a counter, 22 * 12 = 264 with one.
        if (battleFrame >= 22 * (supportOnly || !counterAttack ? 5 : 12)) { 
            setState(3);
            return;
        }

        // Clean the entire screen with black
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        // Base positions of both armies
        int xAttacker, xDefender;

        // Approach: a melee army walks in 4 pixels per frame, e.g. at frame 10 it stands at x 40
        // and the other side at 160; ranged armies stand apart at 88 and 200.
        if (battleFrame <= 22) {
            if (!attackerRanged) {
                xAttacker = battleFrame * 4;
                xDefender = 176 - xAttacker + 24;
            } else {
                xAttacker = 88;
                xDefender = 200;
            }

            drawScrollingBackground(g, backdropKind, 0, 58);
        } else if (battleFrame < 88) {
            if (!attackerRanged) {
                xAttacker = 88;
                xDefender = 112;
                
                drawScrollingBackground(g, backdropKind, 0, 58);
                
                battleFrame++;
            } else {
                // A ranged volley pans the view: both armies and the ground slide left 2 pixels
                // per frame until frame 88, where they rest at -44 and 68.
                xAttacker = 88 - (battleFrame - 22) * 2;
                xDefender = xAttacker + 88 + 24;
                
                drawScrollingBackground(g, backdropKind, -(battleFrame - 22) * 2, 58);
                
                battleFrame++;
            } 
        } else if (battleFrame < 88 + 22) {
            if (!attackerRanged) {
                xAttacker = 88;
                xDefender = 112;
                
                drawScrollingBackground(g, backdropKind, 0, 58);
                
                battleFrame++;
            } else {
                xAttacker = -44; 
                xDefender = 68;
                
                drawScrollingBackground(g, backdropKind, -132, 58);
            } 
        } else if (!supportOnly) {
            if (!attackerRanged) {
                xAttacker = 88;
                xDefender = 112;
                
                drawScrollingBackground(g, backdropKind, 0, 58);
                
                battleFrame++;
            } else if (battleFrame >= 88 + 22 + 22) {
                if (battleFrame < 198) {
                    xAttacker = -44 + (battleFrame - 88 - 22 - 22) * 2;
                    xDefender = 68 + (battleFrame - 88 - 22 - 22) * 2;
                    
                    drawScrollingBackground(g, backdropKind, -(66 - battleFrame + 88 + 22 + 22) * 2, 58);
                    
                    battleFrame++;
                } else {
                    xAttacker = 88;
                    xDefender = 200;
                    
                    drawScrollingBackground(g, backdropKind, 0, 58);
                    
                    battleFrame++;
                }                
            } else {
                xAttacker = -44;
                xDefender = 68;
                
                drawScrollingBackground(g, backdropKind, -132, 58);
            } 
        } else {
            xAttacker = -44;
            xDefender = 68;
                
            drawScrollingBackground(g, backdropKind, -132, 58);
        } 

        // Row offsets that center armies with fewer than five units
        int xOffsetAttacker = 
            attackerSprites.length < 5 ?
                (5 - attackerSprites.length) / 2 : 0;
        // Armies shorter than five sprites are shifted by (5 - length) / 2 rows so they stand
        // centred; the difference of the two offsets lines up facing rows between the sides.
        int xOffsetDefender =
            defenderSprites.length < 5 ? (5 - defenderSprites.length) / 2 : 0;
        int attackerShift = xOffsetAttacker - xOffsetDefender;
        int xAttackerOffset =
            Math.max(attackerShift, 0);

        // Show the attacker's army
        for (int i = 0; i < attackerSprites.length; i++) {
            // Sprites fill columns of five: each column sits 24 pixels further back, and each row
            // 5 pixels further back and 20 pixels lower.
            int unitX = xAttacker - (i + xOffsetAttacker) / 5 * 24 - (i + xOffsetAttacker) % 5 * 5;
            int unitY = (i + xOffsetAttacker) % 5 * 20;

            if (isOffScreen(unitX, unitY)) continue;

            attackerSprites[i].draw(g, unitX, unitY + 50, true);

            // Before frame 110, a sprite of the acting side that is ranged, has a general skill
            // active, or is in the touching front row may start an exchange: a coin decides
            // whether it strikes (action 2) and its opposite is hit (action 4), or, melee against
            // melee only, the reverse.
            if (battleFrame < 88 + 22) {
                if ((attackerSprites[i].getAction() != 2) &&
                    (attackerSprites[i].getAction() != 4) &&
                    (attackerRanged || heroSkillFlags != 0 ||
                    (i < 5 && xAttacker == xDefender - 24))) {
                    if (randomRange(0, 99) >= 50) {
                        if (!defenderRanged && !attackerRanged &&
                            (i < 5 || (heroSkillFlags & 2) != 0) &&
                            i - attackerShift < defenderSprites.length &&
                            i - attackerShift >= 0) {
                            attackerSprites[i - attackerShift].setAction(4);
                            if (defenderSprites[i - attackerShift].getAction() != 2) {
                                defenderSprites[i - attackerShift].setAction(2);
                            }
                        }
                    } else {
                        if (i < 5) {
                            attackerSprites[i].setAction(2);
                        }

                        if (!attackerRanged && !(i + xAttackerOffset >= defenderSprites.length) &&
                            defenderSprites[i + xAttackerOffset].getAction() != 4) {
                            defenderSprites[i + xAttackerOffset].setAction(4);
                        }
                    }
                }
            } else {
                // After frame 110 ranged sprites of the acting side are set to action 4, which
                // shows the effect on them: 1 chance in 11 in an attack, 8 in 11 for support.
                if (attackerRanged && randomRange(0, 10) >
                    (supportOnly ? 2 : 9) &&
                    attackerSprites[i].getAction() != 4) {
                    attackerSprites[i].setAction(4);
                }
            }

            // Hit effect on the unit
            if (attackerSprites[i].getAction() == 4) {
                // A normal hit shows the hit effect of the general landing it; with that general's
                // skill active, half the time set 2 effect 7 instead.
                if (attackMode == 1) {
                    if ((heroSkillFlags & 2) == 0) {
                        TileSprites.drawEffect(g, 1, units[targets[0]].getId(),
                            attackerSprites[i].getProgress(), unitX + 12,
                            unitY + 12 + 50,
                            Graphics.VCENTER | Graphics.HCENTER);
                    } else if (randomRange(0, 99) < 50) {
                        TileSprites.drawEffect(g, 2, 7,
                            attackerSprites[i].getProgress(), unitX + 12,
                            unitY + 12 + 50,
                            Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        TileSprites.drawEffect(g, 1, units[targets[0]].getId(),
                            attackerSprites[i].getProgress(), unitX + 12,
                            unitY + 12 + 50,
                            Graphics.VCENTER | Graphics.HCENTER);
                    }
                } else if (attackMode == 2 || attackMode == 3) {
                    TileSprites.drawEffect(g, 2, effectKind,
                        attackerSprites[i].getProgress(), unitX + 12,
                        unitY + 12 + 50,
                        Graphics.VCENTER | Graphics.HCENTER);
                }
            }

            attackerSprites[i].restartIfDone();
        }

        int defenderShift = xOffsetDefender - xOffsetAttacker;
        int xDefenderOffset = 
            Math.max(defenderShift, 0);

        // Show the defender's army
        for (int i = 0; i < defenderSprites.length; i++) {
            // Mirrored placement: the struck army's columns go back to the right.
            int unitX = xDefender + (i + xOffsetDefender) / 5 * 24 - (i + xOffsetDefender) % 5 * 5 - 5;
            int unitY = (i + xOffsetDefender) % 5 * 20;

            if (isOffScreen(unitX, unitY)) continue;

            defenderSprites[i].draw(g, unitX, unitY + 50, true);

            if (battleFrame < 88 + 22) {
                // Before frame 110 the struck side shows hits from ranged fire at random, 1 chance
                // in 11 per frame.
                if (attackerRanged &&
                    randomRange(0, 10) == 5 &&
                    defenderSprites[i].getAction() != 4) {
                    defenderSprites[i].setAction(4);
                }
            } else {
                // Afterwards, unless the action is a support effect, the struck side hits back the
                // same way, mirrored.
                if (!supportOnly && defenderSprites[i].getAction() != 2 &&
                    defenderSprites[i].getAction() != 4) {
                    if (attackerRanged || (heroSkillFlags & 2) != 0 ||
                        (i < 5 && xAttacker == xDefender - 24)) {
                        if (randomRange(0, 99) < 50) {
                            if (i < 5) {
                                defenderSprites[i].setAction(2);
                            }
                            if (!attackerRanged && !(i + xDefenderOffset >= attackerSprites.length) &&
                                attackerSprites[i + xDefenderOffset].getAction() != 4) {
                                attackerSprites[i + xDefenderOffset].setAction(4);
                            }
                        } else if (!defenderRanged && !attackerRanged &&
                            i < 5 && i - defenderShift < attackerSprites.length &&
                            i - defenderShift >= 0) {
                            defenderSprites[i - defenderShift].setAction(4);
                            if (attackerSprites[i - defenderShift].getAction() != 2) {
                                attackerSprites[i - defenderShift].setAction(2);
                            }
                        }
                    }
                }
            }
           
            if (defenderSprites[i].getAction() == 4) {            
                if (attackMode == 1) {
                    if ((heroSkillFlags & 1) == 0) {
                        TileSprites.drawEffect(g, 1, units[activeUnit].getId(),
                            defenderSprites[i].getProgress(), unitX + 12,
                            unitY + 12 + 50,
                            Graphics.LEFT);
                    } else if (randomRange(0, 99) < 50) {
                        TileSprites.drawEffect(g, 2, 7,
                            defenderSprites[i].getProgress(), unitX + 12,
                            unitY + 12 + 50,
                            Graphics.LEFT);
                    } else {
                        TileSprites.drawEffect(g, 1, units[activeUnit].getId(),
                            defenderSprites[i].getProgress(), unitX + 12,
                            unitY + 12 + 50,
                            Graphics.LEFT);
                    }
                } else if (attackMode == 2 || attackMode == 3) {
                    TileSprites.drawEffect(g, 2, effectKind,
                        defenderSprites[i].getProgress(), unitX + 12,
                        unitY + 12 + 50,
                        Graphics.LEFT);
                }
            }

            defenderSprites[i].restartIfDone();
        }

        battleFrame++;

        if (!supportOnly) {
            // status panel
            GameScreen.drawPanel(g, 0, 158, 176, 50, true, 0);

            // Portrait of the active unit
            g.setClip(6, 167, 24, 24);
            g.drawImage(portraitImage, 6 - units[activeUnit].getId() *
                24, 167, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 176, 208);
            
            // name + soldier bars
            g.setColor(0);
            g.drawRect(6, 195, 73, 4);
            g.drawRect(97, 195, 73, 4);
            
            GameScreen.drawOutlinedText(g, units[activeUnit].getName(), 32, 176, playerTurn ? 0x0000ff : 0xff0000, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(units[activeUnit].getSoldiers() < 50 ? 0xff0000 : 0xffff00);
            // Bars are 73 pixels at full strength: soldiers * 146 / 2 / max, e.g. 500 of 1000
            // gives 36. Under 50 soldiers the bar turns red.
            g.fillRect(7, 196, units[activeUnit].getSoldiers() * 146 / 2 / units[activeUnit].getMaxSoldiers(), 3);
            
            g.setClip(146, 167, 24, 24);
            // The struck portrait flashes red on these frames.
            if (battleFrame == 81 ||
                battleFrame == 85 ||
                battleFrame == 89 ||
                battleFrame == 21 ||
                battleFrame == 23 ||
                battleFrame == 51 ||
                battleFrame == 55 ||
                battleFrame == 59) {
                // Flash the target portrait
                g.setColor(0xff0000);
                g.fillRect(146, 167, 24, 24);
            } else {
                g.drawImage(portraitImage, 146 - units[targets[0]].getId() *
                    24, 167, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, 176, 208);

            g.setColor(0xffffff);
            
            GameScreen.drawOutlinedText(g, units[targets[0]].getName(), 143, 176, playerTurn ? 0xff0000 : 0x0000ff, 0, Graphics.TOP | Graphics.RIGHT);
            g.setColor(units[targets[0]].getSoldiers() < 50 ? 0xff0000 : 0xffff00);
            g.fillRect(170 - units[targets[0]].getSoldiers() * 146 / 2 / units[targets[0]].getMaxSoldiers(), 196, units[targets[0]].getSoldiers() * 146 / 2 / units[targets[0]].getMaxSoldiers(), 3);      

            // special skill hint
            if (attackMode == 1 && battleFrame < 88 &&
                (battleFrame % 10) < 5 &&
                (playerTurn ? (heroSkillFlags & 1) == 0 : (heroSkillFlags & 2) == 0)) {
                // The key hint blinks while the player's general in this fight has growth type 1,
                // more than 20 MP and no general skill yet; on the AI's turn it needs both sides
                // melee or both ranged.
                int actionId = playerTurn ? activeUnit : targets[0];

                if (units[actionId].getGrowthType() == 1 &&
                    units[actionId].getCurrentMp() > 20 &&
                    (playerTurn ||
                    attackerRanged == defenderRanged)) {
                    GameScreen.drawOutlinedText(g, "按5或中心键使用武将技", 88, 138, 0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
                }
            }
        } else {
            // Undo the support shift added at the start.
            battleFrame -= 88;
        }
    }

    /**
     *  Draws a duel between the two generals
     *
     */
    private void drawDuel(Graphics g) {
        // Duel scene. A refused duel (outcome 0) walks the two generals past each other and ends
        // at frame 44. Otherwise passes of 26 frames alternate, the acting general charging on
        // even passes and the target on odd ones; each pass rolls a strike, a plain exchange or a
        // dodge, and the scene ends when the charger is already at 0 HP at the crossing point.
        int xAttacker = 0, xDefender = 0;

        if (duelOutcome == 0) {
            xAttacker = battleFrame * 4;

            if (battleFrame < 11) {
                xDefender = 176 - xAttacker;
            } else if (battleFrame == 11) {
                xDefender = 176 - xAttacker;

                defenderSprites[0].setFacing(4);
            } else {
                xDefender = 88 + battleFrame * 4;
            }

            if (battleFrame == 44) {
                setState(3);
                return;
            }
        } else {
            // round = battleFrame / 26 and step is the frame inside the pass; e.g. frame 30 is
            // step 4 of pass 1, the target's charge.
            int round = battleFrame * 4 / 104;
            int step = battleFrame % 26;
            
            // Attribute comparison
            final int targetAttack = units[targets[0]].getAttack();
            final int targetLevel = units[targets[0]].getLevel();
            final int activeAttack = units[activeUnit].getAttack();
            final int activeLevel = units[activeUnit].getLevel();
            final int activeMp = units[activeUnit].getCurrentMp();
            final int targetMp = units[targets[0]].getCurrentMp();

            // The generals charge alternately from each side
            if (round % 2 == 0) {
                // The charger runs 4 pixels per step from 0 while the other stands at 104 - x;
                // they meet at step 1 (4 + 96 = 100) and cross at step 13.
                xAttacker = step * 4;
                xDefender = 104 - xAttacker;

                // End of pass: both turn around, and a pass with neither strike nor dodge costs
                // the other general attack / 6 HP.
                if (step == 25) {
                    attackerSprites[0].setFacing(3);
                    defenderSprites[0].setFacing(4);

                    if (!strikeFlag && !dodgeFlag) {
                        units[targets[0]].reduceCurrentHp(activeAttack / 6);
                    }
                } else if (xAttacker + 96 == xDefender) {
                    attackerSprites[0].setAction(2);

                    // Strike chance is (level gap + 1) * 20 percent, e.g. 20 at equal levels and
                    // 60 two levels ahead; a strike deals attack / 4.
                    if (randomRange(0, 99) < (activeLevel - targetLevel + 1) * 20 && units[activeUnit].getCurrentHp() > 0) {
                        // strike success
                        units[targets[0]].reduceCurrentHp(activeAttack / 4);
                        strikeFlag = true;
                        battleFrame++;

                        defenderSprites[0].setAction(units[targets[0]].getCurrentHp() <= 0 ? 7 : 4);
                        dodgeFlag = false;
                    } else {
                        // Otherwise a plain exchange has a 75 percent chance when the charger's MP
                        // is at least the other's and 65 when lower; the rest is a dodge.
                        if (randomRange(0, 99) < 70 + ((activeMp - targetMp) >= 0 ? 5 : -5)) {
                            strikeFlag = dodgeFlag = false;
                        } else {
                            strikeFlag = false;   
                            dodgeFlag = true;
                        }
                    }
                } else if (xDefender == xAttacker) {
                    // A charger already at 0 HP loses at the crossing: outcome 1 and the scene
                    // ends.
                    if (units[activeUnit].getCurrentHp() <= 0) {                   
                        duelOutcome = 1;
                        setState(3);
                        return;
                    }
                }
            } else {
                xDefender = step * 4;
                xAttacker = 104 - xDefender;

                if (step == 25) {
                    attackerSprites[0].setFacing(4);
                    defenderSprites[0].setFacing(3);

                    if (!strikeFlag && !dodgeFlag) {
                        units[activeUnit].reduceCurrentHp(targetAttack / 6);
                    }
                } else if (xDefender + 96 == xAttacker) {
                    defenderSprites[0].setAction(2);
                    if (randomRange(0, 99) < (targetLevel - activeLevel + 1) * 20 && units[targets[0]].getCurrentHp() > 0) {
                        // strike success
                        units[activeUnit].reduceCurrentHp(targetAttack / 4);
                        strikeFlag = true;
                        battleFrame++;

                        attackerSprites[0].setAction(units[activeUnit].getCurrentHp() <= 0 ? 7 : 4);
                        dodgeFlag = false;
                    } else {
                        if (randomRange(0, 99) < 70 + ((targetMp - activeMp) >= 0 ? 5 : -5)) {    
                            dodgeFlag = strikeFlag = false;                          
                        } else {
                            strikeFlag = false;
                            dodgeFlag = true;
                        }   
                    }
                } else if (xDefender == xAttacker) {
                    if (units[targets[0]].getCurrentHp() <= 0) {                        
                        duelOutcome = 2;
                        setState(3);
                        return;
                    }
                }
            }

            attackerSprites[0].restartIfDone();
            defenderSprites[0].restartIfDone();
        }

        // Clean the entire screen with black
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        // status panel
        GameScreen.drawPanel(g, 0, 158, 176, 50, true, 0);

        // Portrait of the active unit
        g.setClip(6, 167, 24, 24);
        g.drawImage(portraitImage, 6 - units[activeUnit].getId() *
            24, 167, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);

        g.setColor(0);
        g.drawRect(6, 195, 73, 4);
        g.drawRect(97, 195, 73, 4);

        GameScreen.drawOutlinedText(g, units[activeUnit].getName(), 32, 176, playerTurn ? 0x0000ff : 0xff0000, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(units[activeUnit].getCurrentHp() < 50 ? 0xff0000 : 0x00ff00);
        g.fillRect(7, 196, units[activeUnit].getCurrentHp() * 146 / 2 / units[activeUnit].getMaxHp(), 3);  

        g.setClip(146, 167, 24, 24);
        g.drawImage(portraitImage, 146 - units[targets[0]].getId() *
            24, 167, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);

        g.setColor(0xffffff);
       
        GameScreen.drawOutlinedText(g, units[targets[0]].getName(), 143, 176, playerTurn ? 0xff0000 : 0x0000ff, 0, Graphics.TOP | Graphics.RIGHT);
        g.setColor(units[targets[0]].getCurrentHp() < 50 ? 0xff0000 : 0x00ff00);
        g.fillRect(170 - units[targets[0]].getCurrentHp() * 146 / 2 / units[targets[0]].getMaxHp(), 196, units[targets[0]].getCurrentHp() * 146 / 2 / units[targets[0]].getMaxHp(), 3); 

        g.setClip(0, 0, 176, 208);

        // strike
        if (strikeFlag && (defenderSprites[0].getAction() == 4 || attackerSprites[0].getAction() == 4 || defenderSprites[0].getAction() == 7 || attackerSprites[0].getAction() == 7)) {
            // While a struck general plays its hit or fall action the arena goes black; the
            // backdrop and the frame advance happen only otherwise, so the strike holds the scene.
            g.setColor(0);

            g.fillRect(0, 0, 176, 158);
        } else {
            // backdrop
            drawScrollingBackground(g, backdropKind, -132, 58);

            battleFrame++;
        }

        if (duelOutcome != 0) {
            // An accepted duel also shows five soldiers per side along the edges, sprites 1..5.
            for (int i = 0; i < 5; i++) {
                attackerSprites[i + 1].draw(g, -i * 5, 50 + i * 20, true);
                defenderSprites[i + 1].draw(g, 152 + i * 5, 50 + i * 20, true);
            }
        } else {
            if ((battleFrame % 10) > 5) {
                GameScreen.drawOutlinedText(g, "对方避而不战", 88, 104, 0xff0000, 0, Graphics.TOP | Graphics.HCENTER);
            }
        }

        if (!isOffScreen(xAttacker, 0)) {
            final int status = attackerSprites[0].getAction();
            // Once a fallen general's fall action 7 has ended, the result text replaces it: a win
            // if the fallen one is on the AI side.
            if (units[activeUnit].getCurrentHp() <= 0 && status != 7) {
                g.setClip(0, 0, 176, 208);

                GameScreen.drawOutlinedText(g, units[activeUnit].isAutoMode() ? "单挑胜利" : "单挑失败", 88, 50, 
                    units[activeUnit].isAutoMode() ? 0x00ff00 : 0xff0000,
                    0, Graphics.TOP | Graphics.HCENTER);                
            } else {
                attackerSprites[0].draw(g, xAttacker + 24, 80, true);

                if (strikeFlag) {
                     if (status == 4 ||
                        status == 7) {
                        // draw the skill effect on the struck general
                        int skillId = generalSkills[units[targets[0]].getId()].length > 0 ? generalSkills[units[targets[0]].getId()][0] >>> 3 : 5;
                        // Effects of the striking general's first skill, or skill 5 when it has
                        // none.
                        TileSprites.drawEffect(g, 2, skillId,
                            defenderSprites[0].getProgress(), xAttacker + 24 + 12,
                            92,
                            Graphics.LEFT);
                        TileSprites.drawEffect(g, 2, skillId,
                            defenderSprites[0].getProgress(), xAttacker + 12 + 12,
                            116,
                            Graphics.LEFT);
                        TileSprites.drawEffect(g, 2, skillId,
                            defenderSprites[0].getProgress(), xAttacker + 34 + 12,
                            80,
                            Graphics.LEFT);
                        g.setClip(0, 0, 176, 208);
                        GameScreen.drawOutlinedText(g, "必杀技  " + skillNames[skillId * 2], 88, 154, 0xff0000, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                } else {
                    if (xAttacker < 45 &&
                        attackerSprites[0].getFacing() == 3) {
                        if (!dodgeFlag) { // a duel
                            TileSprites.drawEffect(g, 1, units[targets[0]].getId(),
                                defenderSprites[0].getProgress(), xAttacker + 24 + 12,
                                92,
                                Graphics.VCENTER | Graphics.HCENTER);
                        } else { // dodge
                            g.setClip(0, 0, 176, 208);
                            GameScreen.drawOutlinedText(g, "躲避", xAttacker + 24 + 12, 56, 0x00ff00, 0, Graphics.TOP | Graphics.HCENTER);   
                        }
                    }
                }
            }         
        }

        if (!isOffScreen(xDefender, 0)) {
            final int status = defenderSprites[0].getAction();
  
            if (units[targets[0]].getCurrentHp() <= 0 && status != 7) {
                g.setClip(0, 0, 176, 208);

                GameScreen.drawOutlinedText(g, units[targets[0]].isAutoMode() ? "单挑胜利" : "单挑失败", 88,
                    50, units[targets[0]].isAutoMode() ? 0x00ff00 : 0xff0000, 0, Graphics.TOP | Graphics.HCENTER);                
            } else {
                defenderSprites[0].draw(g, xDefender + 24, 80, true);
                
                if (strikeFlag) {
                    if (status == 4 ||
                        status == 7) {
                        // draw the skill effect on the struck general
                        int skillId = generalSkills[units[activeUnit].getId()].length > 0 ? generalSkills[units[activeUnit].getId()][0] >>> 3 : 5;
                        TileSprites.drawEffect(g, 2, skillId,
                            attackerSprites[0].getProgress(), xDefender + 24 + 12,
                            92,
                            Graphics.VCENTER | Graphics.HCENTER);
                        TileSprites.drawEffect(g, 2, skillId,
                            attackerSprites[0].getProgress(), xDefender + 12,
                            86,
                            Graphics.VCENTER | Graphics.HCENTER);
                        TileSprites.drawEffect(g, 2, skillId,
                            attackerSprites[0].getProgress(), xDefender + 48 + 12,
                            116,
                            Graphics.VCENTER | Graphics.HCENTER);    

                        g.setClip(0, 0, 176, 208);
                        GameScreen.drawOutlinedText(g, "必杀技  " + skillNames[skillId * 2], 88, 162, 0xff0000, 0, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    if (xDefender < 45 &&
                        defenderSprites[0].getFacing() == 3) {
                        if (!dodgeFlag) { // a duel
                            TileSprites.drawEffect(g, 1, units[activeUnit].getId(),
                                attackerSprites[0].getProgress(), xDefender + 24 + 12,
                                92,
                                Graphics.VCENTER | Graphics.HCENTER);
                        } else { // dodge
                            g.setClip(0, 0, 176, 208);
                            GameScreen.drawOutlinedText(g, "躲避", xDefender + 24 + 12, 56, 0x00ff00, 0, Graphics.TOP | Graphics.HCENTER); 
                        }
                    }
                }
            }
        }
    }

    /**
     *  Draws the scrolling battle backdrop
     *
     */
    private void drawScrollingBackground(Graphics g, int terrain, int offsetX,
        int groundY) {
        // Three layers: ground tiles every 24 pixels from offsetX, a middle strip (image 6) every
        // 88 pixels moving with battleFrame, and a far layer every 176 pixels at half the offset.
        // terrain picks images 0..2 and 3..5.
        for (int x = offsetX; x < 176; x += 24) {
            if (x > -24) {
                g.drawImage(backdropImages[terrain], x, groundY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The middle strip slides one pixel left per frame.
        for (int x = -battleFrame; x < 176;
            x += 88) {
            if (x > -88) {
                g.drawImage(backdropImages[6], x, groundY - 8, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        for (int x = offsetX / 2; x < 176; x += 176) {
            if (x > -176) {
                g.drawImage(backdropImages[3 + terrain], x, groundY + 1, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }


    /*		
     *          Draws the branch list of a script choice with its selection cursor
     *			
     */
    private void drawBranchMenu(Graphics g) {
        // Vertically centred box of branch labels, with the arrow on selectedIndex.
        int menuY = (208 -
            (lineHeight + 6) * branchCount) / 2;
        GameScreen.drawPanel(g, 0, menuY, 176, (lineHeight + 6) * branchCount, true, 0);

        g.setColor(0xffffff);   
        for (int i = 0; i < branchCount; i++) {
            g.drawString(labels[branchTable[i * 2]], 93, menuY + 5 + i * (lineHeight + 3), Graphics.TOP | Graphics.HCENTER);
        }

        GameScreen.drawSheetSprite(g, 216, 1, 16, 16, 0, 88 + GameScreen.charWidth * 2 + 4,
            menuY + 4 + selectedIndex * (lineHeight + 3));      
    }

    /**
     * Positions 0 and 1 both use the upper box, 2 the lower one.
     */
    private void drawDialog(Graphics g) {
        if (dialogPosition == 0) {
            scrollPixels = drawScrollingText(g, true, true);
        } else if (dialogPosition == 1) {
            scrollPixels = drawScrollingText(g, true, true);
        } else if (dialogPosition == 2) {
            scrollPixels = drawScrollingText(g, false, true);
        }
    }

    /**
     * Draws the dialog box and its current two-line page and returns the new scroll value. Opening
     * grows the box 8 pixels per frame to full height; a scroll moves the text up 4 pixels per
     * frame until lineHeight * 2 + 4 pixels have passed, then shows the next page. Example: with
     * lineHeight 12, 28 pixels scroll in 7 frames.
     */
    private int drawScrollingText(Graphics g, boolean topMode, boolean showSpeaker) {
        int boxHeight = lineHeight * 2 + 12;
        int boxY = (topMode ? 52 : 156) - boxHeight / 2;
        // Negative while the panel opens, positive while the text scrolls to the next lines
        int scroll = scrollPixels;
        int speakerIdx = showSpeaker ? speaker : previousSpeaker;
        String[] texts = dialogLines;

        // Background panel
        if (scroll < 0) {
            if (showSpeaker) {
                GameScreen.drawPanel(g, 0, boxY - scroll / 2, 176, boxHeight + scroll, true, 0);
            } else {
                GameScreen.drawPanel(g, 0, boxY + boxHeight / 2 + scroll / 2, 176, -scroll, true, 0);
            }
        } else if (showSpeaker) {
            GameScreen.drawPanel(g, 0, boxY, 176, boxHeight, true, 0);
        }

        if (showSpeaker) {
            g.setColor(0xffffff);
            // Clip to the portrait square; -1 shows the acting unit's soldier-type portrait, -3
            // its general, the other negative codes fixed strip offsets.
            g.setClip(13, boxY - scroll / 2, 24, boxHeight + scroll);
            int textX = 16;

            // Speaker portrait
            if (speakerIdx >= 0) {
                g.drawImage(portraitImage, 13 - speakerIdx * 24, boxY + boxHeight / 2 - 12, 20);
                textX = 40;
            } else if (speakerIdx == -1) {
                g.drawImage(portraitImage, 13 - units[activeUnit].getSoldierType() * 24, boxY + boxHeight / 2 - 12, 20);
                textX = 40;
            } else if (speakerIdx == -3) {
                g.drawImage(portraitImage, 13 - units[activeUnit].getId() * 24, boxY + boxHeight / 2 - 12, 20);
                textX = 40;
            } else if (speakerIdx == -4 || speakerIdx == -5) {
                g.drawImage(portraitImage, -587, boxY + boxHeight / 2 - 12, 20);
                textX = 40;
            } else if (speakerIdx == -6) {
                g.drawImage(portraitImage, 13, boxY + boxHeight / 2 - 12, 20);
                textX = 40;
            } else if (speakerIdx == -7) {
                g.drawImage(portraitImage, -779, boxY + boxHeight / 2 - 12, 20);
                textX = 40;
            } else if (speakerIdx == -8) {
                g.drawImage(portraitImage, -803, boxY + boxHeight / 2 - 12, 20);
                textX = 40;
            }

            int lineH = lineHeight;
            int textOffset = boxY + 3;

            if (scroll < 0) {
                g.setClip(13, textOffset - scroll / 2, 176, boxHeight + scroll - 6);
                g.drawString(texts[selectedIndex * 2], textX, textOffset + 2, 20);
                if (selectedIndex * 2 + 1 < texts.length) {
                    g.drawString(texts[selectedIndex * 2 + 1], textX, textOffset + lineH + 4, 20);
                }
                scroll += Math.min(8, -scroll);
            } else if (scroll == 0) {
                g.setClip(textX, textOffset + 2, 176 - textX - 16, boxHeight - 10);
                g.drawString(texts[selectedIndex * 2], textX, textOffset + 2, 20);
                if (selectedIndex * 2 + 1 < texts.length) {
                    g.drawString(texts[selectedIndex * 2 + 1], textX, textOffset + lineH + 4, 20);
                }
            } else {
                g.setClip(textX, textOffset + 2, 176 - textX - 16, boxHeight - 10);
                // The first line scrolls out at the top until it is gone; after that the fourth
                // line scrolls in at the bottom.
                if (scroll < lineH) {
                    g.drawString(texts[selectedIndex * 2], textX, textOffset + 2 - scroll, 20);
                } else if (selectedIndex * 2 + 3 < texts.length) {
                    g.drawString(texts[selectedIndex * 2 + 3], textX, textOffset + lineH * 3 + 8 - scroll, 20);
                }
                if (selectedIndex * 2 + 1 < texts.length) {
                    g.drawString(texts[selectedIndex * 2 + 1], textX, textOffset + lineH + 4 - scroll, 20);
                }
                if (selectedIndex * 2 + 2 < texts.length) {
                    g.drawString(texts[selectedIndex * 2 + 2], textX, textOffset + lineH * 2 + 6 - scroll, 20);
                }
                scroll += Math.min(4, lineH * 2 + 4 - scroll);
                if (scroll >= lineH * 2 + 4) {
                    scroll = 0;
                    selectedIndex++;
                }
            }
        }
        return scroll;
    }

    /**
     * Draws the range marks of mask bit bit around the acting unit and, on the player's turn,
     * stores the rangeIndex-th valid target in targets[0]. Bit 16 marks empty cells of terrain 1,
     * 5 or 6 and stores minus the grid index; other bits keep canAttackFrom's terrain rules and
     * take units of the side given by playerTurn ^ friendly.
     */
    private void drawHighlights(Graphics g, int[] masks, int bit, boolean friendly) {
        int gridSize = gridSideFor(masks.length);
        int flagBit = 1 << bit;
        int count = 0;

        int cx = units[activeUnit].getX();
        int cy = units[activeUnit].getY();
        int startX = cx - (gridSize / 2) * tileWidth - camera.getScrollX();
        int startY = cy - (gridSize / 2) * tileHeight - camera.getScrollY();
        int startCol = cx / tileWidth - gridSize / 2;
        int startRow = cy / tileHeight - gridSize / 2;

        g.setClip(0, 0, 176, 208);
        for (int i = 0; i < masks.length; i++) {
            int col = i % gridSize + startCol;
            int row = i / gridSize + startRow;
            int terrain = getTerrain(col, row);

            // Bit 16 is the ice skill's empty-cell search.
            if (bit == 16) {
                int occupant = getOccupant(col, row);
                if ((masks[i] & flagBit) == 0 || occupant != 0 || (terrain != 1 && terrain != 5 && terrain != 6)) {
                    continue;
                }
                int px = i % gridSize * tileWidth + startX;
                int py = i / gridSize * tileHeight + startY;
                g.drawImage(rangeImage, px, py, 20);
                if (count++ != rangeIndex) continue;
                targets[0] = -i;
                targetCount = 1;
            } else {
                if ((masks[i] & flagBit) == 0) continue;
                // With skill masks, skills 2 and 3 skip terrain 5 and 6, and skill 11 takes only
                // those.
                if ((terrain == 5 || terrain == 6) && masks == skillRangeMasks && (bit == 2 || bit == 3)) continue;
                if (terrain != 5 && terrain != 6 && masks == skillRangeMasks && bit == 11) continue;

                int px = i % gridSize * tileWidth + startX;
                int py = i / gridSize * tileHeight + startY;
                g.drawImage(rangeImage, px, py, 20);

                int unitId = getOccupant(col, row);
                if (unitId <= 0) continue;
                // Keeps units whose AI flag equals playerTurn ^ friendly: on the player's turn, AI
                // units for hostile actions and player units for friendly ones.
                if (units[unitId - 1].isAutoMode() != (playerTurn ^ friendly)) continue;
                // Skill 15 takes only units with id 25 or more, and not slot 12 on stage 0.
                if (bit == 15 && masks == skillRangeMasks && (units[unitId - 1].getId() < 25 || (unitId == 12 && stage == 0))) continue;
                // count runs over valid targets only, so rangeIndex 2 picks the third one in
                // row-major order.
                if (!playerTurn || count++ != rangeIndex) continue;
                targets[0] = unitId - 1;
                if (bit == 15) {
                    units[targets[0]].setFacing(2);
                }
                targetCount = 1;
            }
        }
    }

    /**
     * Side length of a square mask table; 0 for other lengths.
     */
    private static int gridSideFor(int patternLength) {
        switch (patternLength) {
            case 9: return 3;
            case 25: return 5;
            case 49: return 7;
            case 81: return 9;
            default: return 0;
        }
    }

    /**
     * Marks reachable cells by walking reachLeft in reachSlot order: the even block starts at
     * offset (-4, 0) and runs diagonally up-right, each next run starting one tile right and down;
     * the odd block starts at (-3, 0). Then, with the cursor on a free reachable cell, draws the
     * path there.
     */
    private void drawMoveRange(Graphics g) {
        g.setClip(0, 0, 176, 208);
        int cell = 0;
        int pathX = units[activeUnit].getX();
        int pathY = units[activeUnit].getY();
        int sx = camera.getScrollX();
        int sy = camera.getScrollY();
        int drawX = pathX - 4 * tileWidth - sx;
        int drawY = pathY - sy;

        // First block of tiles (5 x 5)
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                if (reachLeft[cell++] >= 0 && !isOffScreen(drawX, drawY)) {
                    g.drawImage(reachImage, drawX, drawY, 20);
                }
                drawX += tileWidth;
                drawY -= tileHeight;
            }
            drawX -= tileWidth * 4;
            drawY += tileHeight * 6;
        }

        // Second block of tiles (4 x 4)
        drawX -= tileWidth * 4;
        drawY -= tileHeight * 5;
        g.setColor(0xffef9c);
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                if (reachLeft[cell++] >= 0 && !isOffScreen(drawX, drawY)) {
                    g.drawImage(reachImage, drawX, drawY, 20);
                }
                drawX += tileWidth;
                drawY -= tileHeight;
            }
            drawX -= tileWidth * 3;
            drawY += tileHeight * 5;
        }

        // Cursor highlight and movement indicators
        int tileX = cursor.getX() / tileWidth;
        int tileY = cursor.getY() / tileHeight;
        int dir = cursor.getDirection();
        int occupant = getOccupant(tileX, tileY);

        if (occupant == 0 && isReachable(tileX, tileY)) {
            // The path is rebuilt only while the cursor stands still.
            if (dir == 0) {
                buildPath(tileX, tileY);
            }
            // Draw the path segments
            for (int i = 0; i < movePath.length; i++) {
                // movePath runs from the destination back, so reading it from the end steps out
                // from the unit one tile per entry.
                int pathCell = movePath[movePath.length - 1 - i];
                if (pathCell >= 0) {
                    int tx = pathCell % columns * tileWidth;
                    int ty = pathCell / columns * tileHeight;
                    // Each segment is a bar from the current tile toward the next one, after which
                    // the pen moves one tile.
                    if (pathX < tx) {
                        g.fillRect(pathX + 8 - sx, pathY + 8 - sy, 32, 8);
                        pathX += tileWidth;
                    } else if (pathX > tx) {
                        g.fillRect(pathX - 16 - sx, pathY + 8 - sy, 32, 8);
                        pathX -= tileWidth;
                    } else if (pathY < ty) {
                        g.fillRect(pathX + 8 - sx, pathY + 8 - sy, 8, 32);
                        pathY += tileHeight;
                    } else {
                        g.fillRect(pathX + 8 - sx, pathY - 16 - sy, 8, 32);
                        pathY -= tileHeight;
                    }
                }
            }
            g.drawImage(pathEndImage, pathX - sx, pathY - sy, 20);
        }
    }

    /**
     * Action ring beside the unit, placed toward the screen centre. Icons form a plus: attack
     * above, skill left, item right, wait below, matching keys 0, 2, 3 and 1 in state 2; an
     * unavailable icon is taken 90 pixels further along the sheet.
     */
    private void drawActionRing(Graphics g, int cx, int cy) {
        int offset = 5;
        if (cx + tileWidth / 2 > 88) {
            cx -= 59;
        } else {
            cx += tileWidth + offset;
        }
        if (cy + tileHeight / 2 > 104) {
            cy -= 41;
        } else {
            cy += offset;
        }
        int s = 18;
        GameScreen.drawSheetSprite(g, 162, 0, 10, 10, 0, cx + s * 2, cy + s * 2);
        GameScreen.drawSheetSprite(g, 162, 0, 10, 10, 16384, cx + s * 2, cy + 8);
        GameScreen.drawSheetSprite(g, 162, 0, 10, 10, 8192, cx + 8, cy + s * 2);
        GameScreen.drawSheetSprite(g, 162, 0, 10, 10, 24576, cx + 8, cy + 8);
        GameScreen.drawSheetSprite(g, attackTargetCount > 0 ? 0 : 90, 0, s, s, 0, cx + s, cy);
        GameScreen.drawSheetSprite(g, skillCount > 0 ? 18 : 108, 0, s, s, 0, cx, cy + s);
        GameScreen.drawSheetSprite(g, heldItemKinds > 0 ? 36 : 126, 0, s, s, 0, cx + s * 2, cy + s);
        GameScreen.drawSheetSprite(g, 54, 0, s, s, 0, cx + s, cy + s * 2);
        GameScreen.drawSheetSprite(g, 72, 0, s, s, 0, cx + s, cy + s);
    }

    /**
     * Two save slots; a slot whose summary is -1 shows that nothing is saved. The selected frame
     * blinks red and gold on an 11-frame cycle driven by animFrame.
     */
    private void drawSaveSlots(Graphics g) {
        GameScreen.drawPanel(g, 0, 0, 176, 208, true, 0);
        for (int slot = 0; slot < 2; slot++) {
            g.setColor(16777215);
            String label;
            int labelY;
            int labelAnchor;
            if (slotSummaries[slot * 2] == -1) {
                label = "\u6ca1\u6709\u5b58\u50a8";
                labelY = slot * 208 / 2 + 20 + lineHeight + 4;
                labelAnchor = 17;
            } else {
                // Stage numbers above 18 show as stage - 3, others as stage + 1.
                g.drawString("" + ((slotSummaries[slot * 2] > 18) ? (slotSummaries[slot * 2] - 3) : (slotSummaries[slot * 2] + 1)), 88, slot * 208 / 2 + 20 + lineHeight + 5, 17);
                if (slotSummaries[slot * 2 + 1] != 0) {
                    g.drawString("   " + slotSummaries[slot * 2 + 1], 88, slot * 208 / 2 + 20 + (lineHeight + 4) * 2 + 1, 20);
                }
                g.drawString("\u7b2c      \u5173 ", 88, slot * 208 / 2 + 20 + lineHeight + 4, 17);
                label = (slotSummaries[slot * 2 + 1] == 0) ? "\u5e8f" : "\u56de\u5408";
                labelY = slot * 208 / 2 + 20 + (lineHeight + 4) * 2;
                labelAnchor = 24;
            }

            g.drawString(label, 88, labelY, labelAnchor);

            if (slot == selectedIndex) {
                g.setColor((animFrame % 10 < 5) ? 0xff0000 : 0xfecf71);
                if (animFrame == 0) {
                    animFrame = 10;
                } else {
                    animFrame--;
                }
            } else {
                g.setColor(0x888888);
            }

            g.fillRect(24 + GameScreen.charWidth * 4 + GameScreen.charWidth / 2, 20 + lineHeight / 2 + slot * 208 / 2,
                    176 - GameScreen.charWidth * 4 - GameScreen.charWidth / 2 - 24 - 20, 2);
            g.fillRect(176 - 20, 20 + lineHeight / 2 + slot * 208 / 2, 2, (lineHeight + 4) * 2 + lineHeight);
            g.fillRect(16, 20 + lineHeight / 2 + ((lineHeight + 4) * 2 + lineHeight) + slot * 208 / 2, 142, 2);
            g.fillRect(16, 20 + lineHeight / 2 + slot * 208 / 2, 2, (lineHeight + 4) * 2 + lineHeight);
            g.fillRect(18, 20 + lineHeight / 2 + slot * 208 / 2, 2, 2);

            String prefix = "\u8fdb\u5ea6" + ((slot == 0) ? "\u4e00\uff1a" : "\u4e8c\uff1a");
            if (slot == selectedIndex) {
                GameScreen.drawOutlinedText(g, prefix, 24, slot * 208 / 2 + 20, 0xff0000, 0xffffff, 20);
            } else {
                GameScreen.drawOutlinedText(g, prefix, 24, slot * 208 / 2 + 20, 0x888888, 0xffffff, 20);
            }
        }
    }

    /**
     * Per-tick step. With the followed object standing still the state logic runs; while it moves,
     * the camera scrolls its way only when it is within two tiles of the top or left edge or three
     * tile sizes of the bottom or right edge. Then the cursor, living or falling units and the
     * camera advance.
     */
    public final void update() {
        int direction = cameraTarget.getDirection();
        switch (direction) {
            case 0:
                updateState();
                break;
            case 1:
                camera.setDirection(cameraTarget.getY() - camera.getScrollY() < tileHeight * 2 ? 1 : 0);
                break;
            case 2:
                camera.setDirection(cameraTarget.getY() - camera.getScrollY() > 208 - tileHeight * 3 ? 2 : 0);
                break;
            case 3:
                camera.setDirection(cameraTarget.getX() - camera.getScrollX() < tileWidth * 2 ? 3 : 0);
                break;
            case 4:
                camera.setDirection(cameraTarget.getX() - camera.getScrollX() > 176 - tileWidth * 3 ? 4 : 0);
                break;
            case 5:
                // Diagonals keep the component that still needs scrolling: 5 is up-left, falling
                // back to up (1) or left (3).
                camera.setDirection(cameraTarget.getY() - camera.getScrollY() < tileHeight * 2
                        ? (cameraTarget.getX() - camera.getScrollX() < tileWidth * 2 ? 5 : 1)
                        : (cameraTarget.getX() - camera.getScrollX() < tileWidth * 2 ? 3 : 0));
                break;
            case 6:
                camera.setDirection(cameraTarget.getY() - camera.getScrollY() < tileHeight * 2
                        ? (cameraTarget.getX() - camera.getScrollX() > 176 - tileWidth * 3 ? 6 : 1)
                        : (cameraTarget.getX() - camera.getScrollX() > 176 - tileWidth * 3 ? 4 : 0));
                break;
            case 7:
                camera.setDirection(cameraTarget.getY() - camera.getScrollY() > 208 - tileHeight * 3
                        ? (cameraTarget.getX() - camera.getScrollX() < tileWidth * 2 ? 7 : 2)
                        : (cameraTarget.getX() - camera.getScrollX() < tileWidth * 2 ? 3 : 0));
                break;
            case 8:
                camera.setDirection(cameraTarget.getY() - camera.getScrollY() > 208 - tileHeight * 3
                        ? (cameraTarget.getX() - camera.getScrollX() > 176 - tileWidth * 3 ? 8 : 2)
                        : (cameraTarget.getX() - camera.getScrollX() > 176 - tileWidth * 3 ? 4 : 0));
                break;
        }

        cursor.update();
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && (units[i].hasSoldiers() || units[i].getAction() == 7)) {
                units[i].update();
            }
        }
        camera.scroll();
    }

    /**
     * Gives units whose level is unset the rounded average level of the deployed generals and the
     * rounded average troop experience per soldier. Example: levels summing to 23 over 4 units
     * give 5 remainder 3, and 3 * 2 >= 4 rounds up to 6.
     */
    private void resolveRelativeLevels() {
        int averageLevel = deployedLevelSum / deployedCount;
        if (deployedLevelSum % deployedCount * 2 >= deployedCount) averageLevel++;
        int averageExperience = deployedExperienceSum / deployedSoldiers;
        if (deployedExperienceSum % deployedSoldiers >= deployedSoldiers / 2) averageExperience++;
        for (int idx = 0; idx < units.length; idx++) {
            if (units[idx] != null && !units[idx].isValidLevel()) {
                units[idx].resolveLevel(averageLevel, averageExperience);
            }
        }
    }

	/**
	 * Moves the state on once the followed object stands still. 1 walks along movePath, 3 plays
	 * and settles the chosen action, 4 and 8 run AI delays and facing, 24 lands the ice, and 10
	 * waits for the cursor to reach the unit.
	 */
	private void updateState() {
		if(state==1) {
			General g = units[activeUnit];
			int action = g.getAction();

			// Action 0 means the walk is over: the unit's tile is marked and control returns to
			// the script (phase 4) or opens the action ring.
			if(action==0) {
				camera.setDirection(0);
				setOccupant(g.getX()/tileWidth, g.getY()/tileHeight, g.getSlot());
				if (phase == 4) setState(13);
				else setState(2);
				return;
			}
			else if(action==1
					&& g.getDirection() == 0 ) {
				// Takes the last unused path cell, starts a one-tile move toward it (4 right, 3
				// left, 2 down, 1 up) and consumes it.
				for (int i = 0; i < movePath.length; i++ ) {
					// movePath runs from the cursor back to the unit: take its cells from the end
					int cell = movePath[movePath.length-1-i];
					if (cell < 0) continue;
					// 按选择顺序逐个移向目标点
					int targetX = cell % columns * tileWidth;
					int targetY = cell / columns * tileHeight;
					if (g.getX() < targetX) g.setMotion(4, tileWidth);
					else if (g.getX() > targetX) g.setMotion(3, tileWidth);
					else if (g.getY() < targetY) g.setMotion(2, tileHeight);
					else g.setMotion(1, tileHeight);

					movePath[movePath.length-1-i] = -1;
					break;
				}
			}
		}
		else if(state==3) {
			// The cursor first pans to the acting unit; the state goes on once it arrives.
			int dir = dirToward(units[activeUnit].getX(),units[activeUnit].getY());
			if (dir != 0) return;
			camera.setDirection(0);

			int action = units[activeUnit].getAction();
			// Self-targeted branch: waiting, or a skill the unit casts on itself.
			if (targets[0] == activeUnit) {
				// Done: mark acted, feed, +6 MP, and go to end of turn (5) when no one is left to
				// act. A unit with no soldiers frees its tile and skips the triggers; otherwise
				// position triggers may start the script.
				if (!units[activeUnit].hasSoldiers() || action == 0xa) {
					// lose battle
					units[activeUnit].setAction(3);
					unitsToAct--;
					feedUnit(activeUnit);
					units[activeUnit].addMp(6);
					nextState = unitsToAct==0?5:0;

					if (!units[activeUnit].hasSoldiers()) {
						clearOccupant(units[activeUnit].getX()/tileWidth,
								units[activeUnit].getY()/tileHeight);
						setState(nextState);
						return;
					}
					if (checkScriptTriggers()) return;
					setState(nextState);
				} else {
					// Action chain: 0 opens the battle scene on a backdrop from the target's
					// terrain (5 or 6 give 1, stages 12, 13 and 15 give 2, else 0), 6 moves on to
					// 9, 5 applies the effect and its cost, 3 becomes 10.
					if (action == 0) {
						int terrain = getTerrain(units[targets[0]].getX()/tileWidth
								,units[targets[0]].getY()/tileHeight);
						if (terrain == 6 || terrain == 5) backdropKind = 1;
						else backdropKind = (stage == 12 || stage == 13 || stage == 15) ? 2 : 0;
						units[activeUnit].setAction(6);
						setState(16);
					} else if (action == 6) {
						units[activeUnit].setAction(9);
					} else if (action == 5) {
						if (attackMode != 0) {
							for (int i = 0; i < targetCount; i++) {
								resolveCombat(units[activeUnit],units[targets[i]], attackMode);
								units[activeUnit].addTroopExperience(2);
								units[targets[i]].addTroopExperience(2);
							}
						}
						if (attackMode == 2) {
							int id = units[activeUnit].getId();
							int skill = (generalSkills[id][selectedIndex]&0xff)>>>3;
							// Skills 13 and up spend a use instead of energy.
							if (skill > 12) specialSkillUses[skill-13]--;
							else units[activeUnit].reduceEnergy(
									skillParams[skill*5+4]);
						}
					} else if (action == 3) {
						units[activeUnit].setAction(10);
					}
				}
				return;
			}

			// Same ending for actions on another unit, except that a target on the acting side
			// first gets back the action saved in nextState.
			if (!units[activeUnit].hasSoldiers() || action == 3) {
				// lose battle
				unitsToAct--;
				// target auto mode
				if (units[targets[0]].isAutoMode() != playerTurn) units[targets[0]].setAction(nextState);
				feedUnit(activeUnit);
				units[activeUnit].addMp(6);
				nextState = unitsToAct==0?5:0;

				if (!units[activeUnit].hasSoldiers()) {
					clearOccupant(units[activeUnit].getX()/tileWidth,
							units[activeUnit].getY()/tileHeight);
					setState(nextState);
					return;
				}
				if (checkScriptTriggers()) return;
				setState(nextState);
			} else {
				int targetAction = units[targets[0]].getAction();
				// Wait until the target's own animation is back to 0 or 3.
				if (targetAction != 0 && targetAction != 3) return;
				if (action == 0) {
					int terrain = getTerrain(units[targets[0]].getX()/tileWidth
							,units[targets[0]].getY()/tileHeight);
					if (terrain == 6 || terrain == 5) backdropKind = 1;
					else backdropKind = (stage == 12 || stage == 13 || stage == 15) ? 2 : 0;
					units[activeUnit].setAction(6);
					setState(16);
				} else if (action == 6) {
					units[activeUnit].setAction(5);
					units[targets[0]].setAction(4);
				} else if (action == 5 || action == 8) {
					if (targetAction == 0) {
						if (attackMode != 0) {
							// Attacking the other side ends a disguise.
							if (units[activeUnit].isDisguised()) {
								if (units[activeUnit].isAutoMode() !=
										units[targets[0]].isAutoMode()) {
									units[activeUnit].setDisguised(0);
								}
							}
							for (int i = 0; i < targetCount; i++) {
								resolveCombat(units[activeUnit],units[targets[i]], attackMode);
								units[activeUnit].addTroopExperience(2);
								units[targets[i]].addTroopExperience(2);
							}
						}
						if (attackMode == 2) {
							int id = units[activeUnit].getId();
							int skill = (generalSkills[id][selectedIndex]&0xff)>>>3;
							if (skill > 12) specialSkillUses[skill-13]--;
							else units[activeUnit].reduceEnergy(
									skillParams[skill*5+4]);
						}
					} else if (targetAction == 3) {
						units[activeUnit].setAction(3);
					}
				}
			}
		}
		else if(state==4) {
			if (!playerTurn) {
				if (--animFrame != 0) return;
				setState(1);
			}
		}
		else if(state==8) {
			if (targetCount == 0) return;
			int targetX, targetY, dx, dy;
			// Ice: targets[0] is minus a 9 by 9 grid index, column -t % 9 - 4 and row -t / 9 - 4
			// from the unit; e.g. -40 is the unit's own tile.
			if (targets[0] < 0) {
				// skill range
				targetX = units[activeUnit].getX() + (-targets[0]%9 - 4)*tileWidth;
				targetY = units[activeUnit].getY() + (-targets[0]/9 - 4)*tileHeight;
				dx = -(-targets[0]%9 - 4)*tileWidth;
				dy = -(-targets[0]/9 - 4)*tileHeight;
			} else {
				targetX = units[targets[0]].getX();
				targetY = units[targets[0]].getY();
				dx = units[activeUnit].getX() - targetX;
				dy = units[activeUnit].getY() - targetY;
			}
			// Face the target along the larger axis: 3 left, 4 right, 1 up, 2 down.
			if (Math.abs(dx) > Math.abs(dy)) {
				// left/right
				if (dx > 0) units[activeUnit].setFacing(3);
				else units[activeUnit].setFacing(4);
			} else {
				// up/down
				if (dy > 0) units[activeUnit].setFacing(1);
				else units[activeUnit].setFacing(2);
			}
			if (dirToward(targetX,targetY) != 0) return;
			camera.setDirection(0);

			if (!playerTurn) {
				// AI: after the animFrame delay, save the target's action and start the action.
				if (--animFrame != 0) return;
				nextState = units[targets[0]].getAction();
				collectAttackTargets();
				setState(3);
			}
		}
		else if(state==13) {
			runScript();
		}
		else if(state==24) {
			animFrame--;
			if (animFrame != 0) return;
			// The blocks have landed: turn their cells to ice, then end this unit's action as in
			// state 3.
			for (int i = 0; i < targetCount; i++) {
				placeIceberg(targets[i]%columns, targets[i]/columns);
			}
			units[activeUnit].setReady(false);
			unitsToAct--;
			feedUnit(activeUnit);
			nextState = unitsToAct==0?5:0;

			if (checkScriptTriggers()) return;
			setState(nextState);
		}
		else if(state==10) {
			// Back at the unit: restore normal pan speed and go on with the map (player) or the AI
			// move (state 4).
			int dir = dirToward(units[activeUnit].getX(),units[activeUnit].getY());
			if (dir == 0) {
				camera.setDirection(0);
				camera.setSpeed(6);
				cursor.setStep(6);
				if (playerTurn) setState(0);
				else setState(4);
			}
		}
	}


	/**
	 * At the start of a player turn, runs the first type-3 trigger whose turn matches, remembering
	 * the current state to return to; other types are skipped by their sizes.
	 */
	private void checkScriptEvents() {
		int index = triggersStart;
		for (int step = 0; step < script[triggersStart]; step++) {
			switch (script[++index]) {
			case 1:
				index += 7;
				break;
			case 2:
				index += 7;
				break;
			case 3:
				if (turn == script[++index]) {
					nextState = state;
					scriptPos = readScriptIntAt(index+1);
					phase = 4;
					setState(13);
					return;
				}
				index += 4;
				break;
			case 4:
				index += 8;
				break;
			default:
				break;
			} // end switch
		} // endfor
	}

	/**
	 * After a unit acts, checks the triggers against its tile. Types 1 and 4 fire once, on the
	 * player's turn only, by clearing their flag, and type 4 also needs a matching slot. Type 2
	 * fires when a unit of either side reaches a granary the other side owns: ownership flips and
	 * the capturing side's units draw food from it. Returns true when the script was started.
	 */
	private boolean checkScriptTriggers() {
		General g = units[activeUnit];
		int index = triggersStart;
		for (int step = 0; step < script[triggersStart]; step++) {
			switch (script[++index]) {
			case 1:
				if (!playerTurn) {
					index += 7;
					break;
				}
				if (script[++index] != 0
					&& g.getX()/tileWidth == script[index+1]
					&& g.getY()/tileHeight == script[index+2]) {
					script[index] = 0; // mark as already triggered
					scriptPos = readScriptIntAt(index+3);
					phase = 4;
					setState(13);
					return true;
				}
				index += 6;
				break;
			case 2:
				byte granary = script[++index];
				if (g.getX()/tileWidth == script[index+1]
					&& g.getY()/tileHeight == script[index+2]
					&& (granaries[granary*4]==0) == playerTurn) {
					granaries[granary*4] = playerTurn?1:0;
					for (int i = 0; i < units.length; i++) {
						if (units[i] == null
							|| units[i].isAutoMode() == playerTurn
							|| !units[i].hasSoldiers()) continue;
						// addFood returns the amount taken, which leaves the granary; units are
						// served in array order.
						granaries[granary*4+3] -= units[i].addFood(granaries[granary*4+3]);
					}

					scriptPos = readScriptIntAt(index+3);
					phase = 4;
					setState(13);
					return true;
				}
				index += 6;
				break;
			case 3:
				index += 5;
				break;
			case 4:
				if (!playerTurn) {
					index += 8;
					break;
				}
				if (script[++index] != 0
					&& script[index+1] == g.getSlot()
					&& g.getX()/tileWidth == script[index+2]
					&& g.getY()/tileHeight == script[index+3]) {
					script[index] = 0; // mark as already triggered
					scriptPos = readScriptIntAt(index + 4);
					phase = 4;
					setState(13);
					return true;
				}
				index += 7;
				break;
			default:
				break;
			}
		}

		return false;
	}

	/**
	 * Moves the cursor one step toward pixel (x, y), diagonally when both axes differ, and returns
	 * the direction used (0 when already there). Callers come back each tick through update until
	 * it returns 0.
	 */
	private int dirToward(int x, int y) {
		int cursorX = cursor.getX(), cursorY = cursor.getY();
		int dir = 0;
		if (cursorX > x) { // LEFT (x decrease)
		    dir = cursorY<y? 7 : cursorY > y? 5 : 3;
		    cursor.setMotion(dir, tileWidth);
		} else if (cursorX < x) {
			dir = cursorY<y? 8 : cursorY > y? 6 : 4;
			cursor.setMotion(dir, tileWidth);
		} else {
			if (cursorY < y) {
				dir = 2;
				cursor.setMotion(2, tileHeight);
			} else if (cursorY > y) {
				dir = 1;
				cursor.setMotion(1, tileHeight);
			}
		}
		return dir;
	}

    /**
     * Handles one key in the current state. While the cursor is still moving the key is returned
     * untouched, and cursor moves return it too; otherwise the result is -1. Keys 0..3 are up,
     * down, left and right, 5 backs out and 7 confirms.
     */
    public final int handleKey(int key) {
        int slot;
        int row;

        if (cursor.getDirection() != 0) {
            return key;
        }
        switch (state) {
            case 4: // The active unit is being moved on the map.
            case 0:
                // On the AI's turn map keys are ignored.
                if (!playerTurn) {
                    return -1;
                }
                switch (key) {
                    case -1:
                        camera.setDirection(0);
                        break;
                    case 0: // Up
                        if (cursor.getY() / tileHeight <= 0) {
                            break;
                        }
                        cursor.setMotion(1, tileHeight);
                        return key;
                    case 1: // Down
                        if (cursor.getY() / tileHeight >= rows - 1) {
                            break;
                        }
                        cursor.setMotion(2, tileHeight);
                        return key;
                    case 2: // Left
                        if (cursor.getX() / tileWidth <= 0) {
                            break;
                        }
                        cursor.setMotion(3, tileWidth);
                        return key;
                    case 3: // Right
                        if (cursor.getX() / tileWidth >= columns - 1) {
                            break;
                        }
                        cursor.setMotion(4, tileWidth);
                        return key;
                    case 4:
                        if (state == 0) {
                            if (camera.getDirection() == 0) {
                                setState(19); // Open the game menu
                            }
                        }
                        break;
                    case 5:
                        // Cancelling a move puts the unit back on its own tile, which setState(4)
                        // had cleared; both paths then pan to the unit.
                        if (state == 4) {
                            // Put the unit back on its tile
                            setOccupant(units[activeUnit].getX() / tileWidth,
                                    units[activeUnit].getY() / tileHeight, units[activeUnit].getSlot());
                        } else {
                            selectNextUnit();
                        }
                        setState(10);
                        break;
                    case 6:
                        // Show the description of the unit under the cursor
                        int unitIndex = getOccupant(cursor.getX() / tileWidth, cursor.getY() / tileHeight) - 1;
                        if (unitIndex >= 0) {
                            nextState = state;
                            setState(17);
                            selectedIndex = 0;
                            dialogLines = GameScreen.wrapText("&" + units[unitIndex].getDescription(), GameScreen.charWidth * 10);
                        }
                        break;
                    case 7:
                        // Unit index + 1 under the cursor, 0 if none
                        slot = getOccupant(
                                cursor.getX() / tileWidth, cursor.getY() / tileHeight);
                        if (state == 4) {
                            // The destination must be empty and reachable; the start tile
                            // qualifies because setState(4) left it empty.
                            if (slot == 0 && isReachable(
                                    cursor.getX() / tileWidth, cursor.getY() / tileHeight)) {
                                setState(1);
                            }
                        } else if (slot != 0
                                && units[slot - 1].isAutoMode() != playerTurn
                                && units[slot - 1].hasSoldiers()
                                && units[slot - 1].isIdle()) {
                            // Only an idle unit with soldiers of the acting side can be picked;
                            // isAutoMode != playerTurn is that side's test.
                            activeUnit = slot - 1;
                            setState(4);
                        }
                        break;
                    case 9:
                        if (state == 0 && camera.getDirection() == 0) {
                            phase = 7;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (key) {
                    case 0:
                        if (attackTargetCount > 0) {
                            attackMode = 1;
                            rangePattern = attackMasks;
                            rangeIndex = 0;
                            rangeSize = attackTargetCount;
                            cursor.setKind(11);
                            targetCount = 0;
                            setState(8);
                        }
                        break;
                    case 1:
                        attackMode = 0;
                        targets[0] = activeUnit;
                        units[activeUnit].setAction(3);
                        setState(3);
                        break;
                    case 2:
                        if (skillCount > 0) {
                            setState(18);
                        }
                        break;
                    case 3:
                        if (heldItemKinds > 0) {
                            // Start at the first item slot that is not empty
                            selectedIndex = 0;
                            while (itemCounts[selectedIndex] == 0) {
                                selectedIndex++;
                            }
                            setState(21);
                        }
                        break;
                    // Cancel in the ring undoes the move: free the new tile, return unit, cursor
                    // and view to the start and reopen the move range.
                    case 5:
                        clearOccupant(units[activeUnit].getX() / tileWidth, units[activeUnit].getY() / tileHeight);
                        units[activeUnit].setPosition(moveStartX, moveStartY);
                        cursor.setPosition(moveStartX, moveStartY);
                        camera.scrollTo(moveStartX, moveStartY);
                        setState(4);
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (key) {
                    case 7:
                        // On a banner shown with turn 0 the key only moves the turn to 1; a turn
                        // banner goes on to the next unit.
                        if (turn == 0) {
                            turn++;
                        } else {
                            selectNextUnit();
                            cameraTarget = cursor;
                            setState(10);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 8: // Choosing a target within the range
                if (!playerTurn) {
                    return -1;
                }
                switch (key) {
                    case 0:
                    case 2:
                        // Cycling only changes rangeIndex; the next paint pass turns it into
                        // targets[0].
                        rangeIndex = (rangeIndex + rangeSize - 1) % rangeSize;
                        break;
                    case 1:
                    case 3:
                        rangeIndex = (rangeIndex + 1) % rangeSize;
                        break;
                    case 5:
                        setState(2);
                        cursor.setKind(9);
                        break;
                    case 7:
                        // A negative target is an ice cell.
                        if (targets[0] < 0) {
                            setState(24);
                            cursor.setKind(9);
                        } else {
                            // Saves the target's action so state 3 can restore it, and adds splash
                            // targets.
                            nextState = units[targets[0]].getAction();
                            collectAttackTargets();
                            if (attackMode == 1) {
                                // A counter needs two melee or two ranged units and a target with
                                // food.
                                this.counterAttack = TileSprites.isRanged(1, units[activeUnit].getSoldierType())
                                        == TileSprites.isRanged(1, units[targets[0]].getSoldierType())
                                        && units[targets[0]].getFood() > 0;
                            } else {
                                this.counterAttack = false;
                            }
                            setState(3);
                        }
                        units[activeUnit].setAction(2);
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (key) {
                    case 0:
                    case 1:
                        // Toggle the focus between the two buttons
                        if (this.confirmChoice == 1) {
                            this.confirmChoice = 2;
                        } else if (this.confirmChoice == 2) {
                            this.confirmChoice = 1;
                        }
                        break;
                    case 2:
                        if (this.confirmChoice == 0) {
                            this.selectedIndex = (this.selectedIndex + this.branchCount - 1) % this.branchCount;
                        }
                        break;
                    case 3:
                        if (this.confirmChoice == 0) {
                            this.selectedIndex = (this.selectedIndex + 1) % this.branchCount;
                        }
                        break;
                    case 4:
                    case 7:
                        // In the confirm box row 1 starts the battle (the script resumes) and row
                        // 2 returns to picking.
                        if (this.confirmChoice == 1) {
                            this.confirmChoice = 0;
                            setState(13);
                            candidates = null;
                        } else if (this.confirmChoice == 2) {
                            this.confirmChoice = 0;
                        } else {
                            // Find the bit of the selected row among the available entries
                            int candidateIndex = 0;
                            for (int bit = 0; bit < 13; bit++) {
                                if ((0x1 << bit & availableMask) == 0) {
                                    continue;
                                }
                                if (candidateIndex == this.selectedIndex) {
                                    // Toggle selection for the selected row
                                    if ((this.unpickedMask & 0x1 << bit) == 0) {
                                        --this.pickedCount;
                                        this.unpickedMask = this.unpickedMask ^ 0x1 << bit;
                                    } else if (this.pickedCount < this.pickLimit) {
                                        ++this.pickedCount;
                                        this.unpickedMask = this.unpickedMask ^ 0x1 << bit;
                                    }
                                    break;
                                }
                                candidateIndex++;
                            }
                        }
                        break;
                    case 5:
                        if (this.confirmChoice == 0) {
                            this.confirmChoice = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                if (key == 7) {
                    // Victory, with the stage already advanced: 99 resets the battle and the items
                    // and reports phase 3, 18 resets and reports phase 1, any other stage reports
                    // phase 8.
                    if (stage == 99) {
                        resetBattle();
                        this.itemCounts = null;
                        this.phase = 3;
                    } else if (stage == 18) {
                        resetBattle();
                        this.phase = 1;
                    } else {
                        this.phase = 8;
                    }
                }
                break;
            case 12:
                if (key == 7) {
                    resetBattle();
                    this.itemCounts = null;
                    this.phase = 2;
                }
                break;
            case 14:
                switch (key) {
                    case 7:
                        // More lines left: start scrolling instead of closing
                        if (selectedIndex * 2 < dialogLines.length - 2) {
                            if (scrollPixels == 0) {
                                scrollPixels = 1;
                            }
                            break;
                        }
                    case 5:
                        setState(13);
                }
                break;
            case 15:
                if (key == 7) {
                    scriptPos = branchTable[1 + selectedIndex * 2];
                    setState(13);
                } else if (key == 0) {
                    selectedIndex = (selectedIndex + branchCount - 1) % branchCount;
                } else if (key == 1) {
                    selectedIndex = (selectedIndex + 1) % branchCount;
                }
                break;
            case 16:
                // Key 5 skips the battle scene, but not a duel.
                if (key == 5) {
                    if (attackMode != 4) {
                        setState(3);
                    }
                } else if (key == 7) {
                    // In the first 88 frames of a normal attack, key 7 turns on the general skill
                    // of the player's general in the fight, when it has growth type 1 and more
                    // than 20 MP.
                    if (attackMode == 1 && battleFrame < 88) {
                        if (playerTurn
                                && units[activeUnit].getGrowthType() == 1
                                && units[activeUnit].getCurrentMp() > 20) {
                            heroSkillFlags |= 0x1;
                        }
                        if (!playerTurn
                                && units[targets[0]].getGrowthType() == 1
                                && units[targets[0]].getCurrentMp() > 20) {
                            heroSkillFlags |= 0x2;
                        }
                    }
                }
                break;
            case 17:
                // Unit description
                if (key == 5) {
                    setState(nextState);
                } else if (2 == key) {
                    // +2 mod 3 steps back one page.
                    selectedIndex = (selectedIndex + 2) % 3;
                } else if (3 == key) {
                    selectedIndex = (selectedIndex + 1) % 3;
                }
                break;
            case 18: {
                // Skill menu: the skills followed by the duel entry
                int unitId = units[activeUnit].getId();

                if (key == 7) {
                    int skillIdx = 0;
                    while (skillIdx < skillCount) {
                        // Skips entries the unit's level does not exceed and every entry but the
                        // selected one.
                        int kind = (generalSkills[unitId][skillIdx] & 0xff) >>> 3;
                        // The low 3 bits hold the level the skill needs
                        if (units[activeUnit].getLevel() <= (generalSkills[unitId][skillIdx] & 0x7)
                                || selectedIndex != skillIdx) {
                            skillIdx++;
                            continue;
                        }
                        boolean usable;
                        if (kind > 12) {
                            usable = specialSkillUses[kind - 13] > 0;
                        } else {
                            usable = units[activeUnit].getEnergy() >= skillParams[5 * kind + 4];
                        }
                        if (usable) {
                            boolean friendly = skillParams[5 * kind] == 0;
                            attackTargetCount = countTargets(units[activeUnit].getX() / tileWidth,
                                    units[activeUnit].getY() / tileHeight, skillRangeMasks, kind, friendly);
                            if (attackTargetCount > 0) {
                                attackMode = 2;
                                rangePattern = skillRangeMasks;
                                rangeIndex = 0;
                                rangeSize = attackTargetCount;
                                cursor.setKind(friendly ? 10 : 11);
                                targetCount = 0;
                                setState(8);
                            } else {
                                // Skill 16 needs empty cells rather than units, hence its own
                                // message.
                                dialogLines = GameScreen.wrapText(kind == 16 ? "$周围没有空地" : "$攻击范围内无目标",
                                        GameScreen.charWidth * 6);
                            }
                        } else {
                            dialogLines = GameScreen.wrapText(kind > 12 ? "$该特殊技能已用尽" : "$技能值不足",
                                    GameScreen.charWidth * 6);
                        }
                        break;
                    }

                    // Not the duel row: nothing more to do.
                    if (selectedIndex != skillCount) {
                        break;
                    }

                    // The duel needs at least a third of the maximum energy
                    if (units[activeUnit].getEnergy() < units[activeUnit].calcMaxEnergy() / 3) {
                        dialogLines = GameScreen.wrapText("$技能值不足", GameScreen.charWidth * 6);
                        break;
                    }

                    if (attackTargetCount <= 0) {
                        dialogLines = GameScreen.wrapText("$攻击范围内无目标", GameScreen.charWidth * 6);
                        break;
                    }

                    attackMode = 4;
                    rangePattern = attackMasks;
                    rangeIndex = 0;
                    rangeSize = attackTargetCount;
                    cursor.setKind(11);
                    targetCount = 0;
                    setState(8);
                } else if (key == 1) {
                    // skillCount + 1 rows: the skills, then the duel.
                    selectedIndex = (selectedIndex + 1) % (skillCount + 1);
                    if (selectedIndex < skillCount) {
                        if (units[activeUnit].getLevel() > (generalSkills[unitId][selectedIndex] & 7)) {

                            dialogLines = GameScreen.wrapText(skillNames[1 + ((generalSkills[unitId][selectedIndex] & 0xff) >>> 3) * 2],
                                    GameScreen.charWidth * 6);
                        } else {
                            dialogLines = GameScreen.wrapText("$级别不足", GameScreen.charWidth * 6);
                        }
                    } else {
                        dialogLines = GameScreen.wrapText("$与敌人主将单挑", GameScreen.charWidth * 6);
                    }
                } else if (key == 0) {
                    selectedIndex = (selectedIndex + skillCount)
                            % (skillCount + 1);

                    if (selectedIndex < skillCount) {
                        if (units[activeUnit].getLevel() > (generalSkills[unitId][selectedIndex] & 7)) {

                            dialogLines = GameScreen.wrapText(skillNames[1 + ((generalSkills[unitId][selectedIndex] & 0xff) >>> 3) * 2],
                                    GameScreen.charWidth * 6);
                        } else {
                            dialogLines = GameScreen.wrapText("$级别不足", GameScreen.charWidth * 6);
                        }
                    } else {
                        dialogLines = GameScreen.wrapText("$与敌人主将单挑", GameScreen.charWidth * 6);
                    }
                } else if (key == 5) {
                    setState(2);
                }

                break;
            }
            case 19: // Game menu
                if (key == 7) {
                    switch (selectedIndex) {
                        case 0:
                            setState(5);
                            break;
                        case 1:
                            dialogLines = GameScreen.wrapText("$" + labels[0] + "$胜利条件&" + labels[conditionIndex],
                                    144);
                            nextState = state;
                            setState(20);
                            break;
                        case 2:
                            setState(22);
                            break;
                        case 3:
                            phase = 7;
                            break;
                        case 4:
                            GameScreen.toggleMusic();
                            break;
                        case 5:
                            phase = 5;
                            break;
                        case 6:
                            resetBattle();
                            itemCounts = null;
                            phase = 6;
                            break;
                        default:
                            break;
                    }
                } else if (key == 5) {
                    setState(0);
                } else if (key == 1) {
                    selectedIndex = (selectedIndex + 1) % menuItems.length;
                } else if (key == 0) {
                    selectedIndex = (-1 + selectedIndex + menuItems.length) % menuItems.length;
                }
                break;
            case 20: // Message box
                if (key == 7) {
                    // 3 and 4 are set after saving from the leave dialogs: close the battle and
                    // report phase 1 or 6.
                    if (confirmChoice == 3) {
                        resetBattle();
                        phase = 1;
                    } else if (confirmChoice == 4) {
                        resetBattle();
                        itemCounts = null;
                        phase = 6;
                    } else {
                        setState(nextState);
                    }
                }
                break;
            case 21: // Item menu
                if (key == 7) {
                    // Items reach the user and adjacent friendly units.
                    attackTargetCount = countTargets(units[activeUnit].getX() / tileWidth, units[activeUnit].getY() / tileHeight,
                            adjacentPattern, 0, true);
                    if (attackTargetCount > 0) {
                        attackMode = 3;
                        rangePattern = adjacentPattern;
                        rangeIndex = 0;
                        rangeSize = attackTargetCount;
                        cursor.setKind(10);
                        targetCount = 0;
                        setState(8);
                    }
                    // Turn the row index into the item slot index
                    for (row = -1, slot = 0; slot < itemCounts.length; slot++) {
                        if (itemCounts[slot] != 0) {
                            row++;
                            if (row == selectedIndex) {
                                selectedIndex = slot;
                                break;
                            }
                        }
                    }
                } else if (key == 1) {
                    selectedIndex = (selectedIndex + 1) % heldItemKinds;
                    for (row = -1, slot = 0; slot < itemCounts.length; slot++) {
                        if (itemCounts[slot] != 0) {
                            row++;
                            if (row == selectedIndex) {
                                dialogLines = GameScreen.wrapText(itemNames[1 + slot * 2], GameScreen.charWidth * 6);
                                break;
                            }
                        }
                    }
                } else if (key == 0) {
                    selectedIndex = (selectedIndex + heldItemKinds - 1) % heldItemKinds;
                    for (row = -1, slot = 0; slot < itemCounts.length; slot++) {
                        if (itemCounts[slot] != 0) {
                            row++;
                            if (row == selectedIndex) {
                                dialogLines = GameScreen.wrapText(itemNames[1 + slot * 2], GameScreen.charWidth * 6);
                                break;
                            }
                        }
                    }
                } else if (key == 5) {
                    setState(2);
                }
                break;
            case 22:
                // Save slot selection
                if (slotSummaries[0] != -1 && (key == 1 || key == 0)) {
                    // The second slot can be chosen only once the first exists, which matches
                    // saveGame appending slot 1's records after slot 0's.
                    selectedIndex ^= 1;
                } else if (key == 7) {
                    saveGame(selectedIndex);
                    // Turn 0 means the save came from the leave dialog, so the message box then
                    // exits the battle.
                    if (turn != 0) {
                        nextState = 0;
                    } else {
                        confirmChoice = 3;
                    }
                    setState(20);
                } else if (key == 5) {
                    setState(turn != 0 ? 19 : 23);
                }

                break;
            case 23: // Yes/no question before saving
                switch (key) {
                    case 0:
                    case 1:
                        if (confirmChoice == 1) {
                            confirmChoice = 2;
                        } else if (confirmChoice == 2) {
                            confirmChoice = 1;
                        }
                        break;
                    case 7:
                        if (confirmChoice == 1) {
                            setState(22);
                        } else if (confirmChoice == 2) {
                            resetBattle();
                            phase = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 29: // Yes/no question before quitting
                switch (key) {
                    case 0:
                    case 1:
                        if (confirmChoice == 1) {
                            confirmChoice = 2;
                        } else if (confirmChoice == 2) {
                            confirmChoice = 1;
                        }
                        break;
                    case 7:
                        if (confirmChoice == 1) {
                            setState(30);
                        } else if (confirmChoice == 2) {
                            resetBattle();
                            itemCounts = null;
                            phase = 6;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 30:
                if (slotSummaries[0] != -1 && (key == 1 || key == 0)) {
                    selectedIndex ^= 1;
                } else if (key == 7) {
                    saveGame(selectedIndex);
                    confirmChoice = 4;
                    setState(20);
                } else if (key == 5) {
                    setState(29);
                }

                break;
            default:
                break;
        }


        return -1;
    }

    /**
     * Adds to {@code targets} the further units hit by the selected skill around the first
     * target, depending on the skill kind.
     */
    private void collectAttackTargets() {
        if (this.rangePattern == this.skillRangeMasks) {
            int attackerId = units[activeUnit].getId();
            int skill = (generalSkills[attackerId][selectedIndex] & 0xff) >>> 3;
            int targetX = units[targets[0]].getX() / tileWidth;
            int targetY = units[targets[0]].getY() / tileHeight;
            if (skill == 8) {
                // All eight neighbours on the target's side
                int targetSlot = 1;
                for (int i = 0; i < 9; i++) {
                    int occupant = getOccupant(targetX - 1 + i % 3, targetY - 1 + i / 3);
                    if (occupant > 0 && units[occupant - 1].hasSoldiers()
                    && units[occupant - 1].isAutoMode() == playerTurn
                    && targets[0] != occupant - 1) {
                        targets[targetSlot++] = occupant - 1;
                        targetCount++;
                    }
                }
                return;
            }
            if (skill == 3) {
                // The four orthogonal neighbours on the target's side
                int n = 1;
                // Odd i in the 3 by 3 scan are the up, left, right and down neighbours.
                for (int i = 0; i < 9; i++) {
                    int occupant = getOccupant(targetX - 1 + i % 3, targetY - 1 + i / 3);
                    if (occupant > 0
                    && i % 2 == 1
                    && units[occupant - 1].hasSoldiers()
                    && units[occupant - 1].isAutoMode() == playerTurn
                    && targets[0] != occupant - 1) {
                        targets[n++] = occupant - 1;
                        targetCount++;
                    }
                }
                return;
            }

            if (skill == 4 || skill == 13) {
                // The four orthogonal neighbours on the other side
                int n = 1;
                for (int i = 0; i < 9; i++) {
                    int occupant = getOccupant(targetX - 1 + i % 3, targetY - 1 + i / 3);
                    if (occupant > 0
                            && i % 2 == 1
                            && units[occupant - 1].hasSoldiers()
                            && units[occupant - 1].isAutoMode() != playerTurn
                            && targets[0] != occupant - 1) {
                        targets[n++] = occupant - 1;
                        targetCount++;
                    }
                }
                return;
            }

            if (skill == 6) {
                // The tile behind the target, seen from the attacker's facing
                int occupant;
                // Facing 2 looks down, 1 up, 3 left, otherwise right.
                switch (units[activeUnit].getFacing()) {
                    case 2:
                        occupant = getOccupant(targetX, targetY + 1);
                        break;
                    case 1:
                        occupant = getOccupant(targetX, targetY - 1);
                        break;
                    case 3:
                        occupant = getOccupant(targetX - 1, targetY);
                        break;
                    default:
                        occupant = getOccupant(targetX + 1, targetY);
                        break;
                }
                if (occupant > 0 && units[occupant - 1].hasSoldiers()
                && units[occupant - 1].isAutoMode() == playerTurn) {
                    targets[1] = occupant - 1;
                    targetCount = 2;
                }
                return;
            }

            if (skill == 7) {
                // The two tiles beside the target, across the attacker's facing
                int n = 1;
                int occupant;
                switch (units[activeUnit].getFacing()) {
                    case 1:
                    case 2:
                        occupant = getOccupant(targetX - 1, targetY);
                        break;
                    default:
                        occupant = getOccupant(targetX, targetY - 1);
                        break;
                }
                if (occupant > 0
                && units[occupant - 1].hasSoldiers()
                && units[occupant - 1].isAutoMode() == playerTurn) {
                    targets[n++] = occupant - 1;
                    targetCount++;
                }
                int occupant2;
                switch (units[activeUnit].getFacing()) {
                    case 1:
                    case 2:
                        occupant2 = getOccupant(targetX + 1, targetY);
                        break;
                    default:
                        occupant2 = getOccupant(targetX, targetY + 1);
                        break;
                }
                if (occupant2 > 0
                && units[occupant2 - 1].hasSoldiers()
                && units[occupant2 - 1].isAutoMode() == playerTurn) {
                    targets[n] = occupant2 - 1;
                    targetCount++;
                }
            }
        }
    }

    /**
     * Selects the next unit after the active one that can still act this turn.
     */
    private void selectNextUnit() {
        // Cycles from the unit after activeUnit, skipping empty slots, the other side, units that
        // have acted and units without soldiers; after a full lap activeUnit stays as it was.
        for (int index = activeUnit; ;) {
            int nextIndex = (index + 1) % units.length;
            if (nextIndex == activeUnit) {
                return;
            }
            if (units[nextIndex] == null) {
                index = nextIndex;
                continue;
            }
            if (units[nextIndex].isAutoMode() == playerTurn
                || !units[nextIndex].isIdle()
                || !units[nextIndex].hasSoldiers()) {
                index = nextIndex;
                continue;
            }
            activeUnit = nextIndex;
            break;
        }
    }

	/**
	 * Enters state code and runs its setup. Several codes chain into others (0 into 10 on the AI's
	 * turn, 4 into 13 during a script, 5 into 7, 11 or 12), so the state after the call may differ
	 * from code. animDelay is reset so info panels wait again.
	 */
	public final void setState(int code) {
		animDelay = 6;
		state = code;
		switch(code) {
		case 0:
			if(phase == 7) {
				phase = 0;
			}
			// AI turn: pick the next AI unit and pan to it; state 10 then starts its move.
			if(!playerTurn) {
				selectNextUnit();
				setState(10);
			}
			cameraTarget = cursor;
			break;
		case 2: {
			int x = units[activeUnit].getX();
			int y = units[activeUnit].getY();
			int col = x / tileWidth;
			int row = y / tileHeight;
			int food = units[activeUnit].getFood();
			if(playerTurn) {
				// Player's unit: count reachable targets and usable skills
				cursor.setPosition(x, y);
				if(isOffScreen(x - camera.getScrollX(), y - camera.getScrollY())) {
					camera.scrollTo(x, y);
				}
				// Without food a unit can neither attack nor use skills.
				if(food == 0) {
					attackTargetCount = 0;
					skillCount = -1;
				} else {
					attackTargetCount = countTargets(col, row, attackMasks, units[activeUnit].getUnitClass(), false);
					skillCount = getMaskCount(units[activeUnit].getId());
				}
			} else {
				// Enemy AI target selection
				if(food > 0) {
					// AI choice: for each visible unit with soldiers, half the time skills are
					// tried, then a normal attack while no skill has been chosen; a later
					// candidate can replace an earlier one.
					int atkClass = units[activeUnit].getUnitClass();
					int maxRange = units[activeUnit].getReach();
					int fewestSoldiers = 9999;
					int secondFewest = 9999;
					int mostSoldiers = -1;
					int secondBest = 0;
					attackMode = 0;
					int unitId = units[activeUnit].getId();
					
					for(int i = 0; i < units.length; i++) {
						if(units[i] != null && units[i].hasSoldiers() && !units[i].isDisguised()) {
							int soldiers = units[i].getSoldiers();
							int maxSoldiers = units[i].getMaxSoldiers();
							
							if(randomRange(0, 99) < 50) {
								// First check if a skill can be used against this unit
								for(int k = 0; k < generalSkills[unitId].length; k++) {
									// The conditions need the level, the energy, the right side
									// (support skills on the AI's own units, others on the
									// player's) and range from the current tile.
									int skillId = (generalSkills[unitId][k] & 0xFF) >>> 3;
									// Check: level ok, energy sufficient, side matches, can hit
									if(units[activeUnit].getLevel() > (generalSkills[unitId][k] & 7) && 
										units[activeUnit].getEnergy() >= skillParams[skillId * 5 + 4] && 
										((skillParams[skillId * 5] == 0) ? 0 : 1) == ((units[i].isAutoMode() == playerTurn) ? 1 : 0) && 
										canAttackFrom(col, row, units[i].getX() / tileWidth, units[i].getY() / tileHeight, skillRangeMasks, skillId)) {
										
										// Skill 4 prefers the unit with most soldiers and needs
										// reach above 2, after a coin flip.
										if(skillId == 4) {
											if(soldiers <= mostSoldiers) continue;
											
											mostSoldiers = soldiers;
											if(randomRange(0, 99) < 50 && maxRange > 2) {
												targets[0] = i;
											} else {
												continue;
											}
										} else if(skillId == 10 || soldiers > fewestSoldiers) {
											// The AI never chooses skill 10, and skips units with
											// more soldiers than the weakest seen.
											continue;
										} else if(skillId == 0) {
											// Only on units below a third of their soldiers
											if(soldiers >= maxSoldiers / 3) continue;
											
											fewestSoldiers = soldiers;
											targets[0] = i;
										} else {
											// Fewer soldiers than the weakest seen: taken; a tie:
											// 30 percent.
											if(randomRange(0, 99) < ((soldiers < fewestSoldiers) ? 100 : 30)) {
												targets[0] = i;
												fewestSoldiers = soldiers;
											} else {
												continue;
											}
										}
										
										attackMode = 2;  // Skill attack
										rangePattern = skillRangeMasks;
										selectedIndex = k;
									}
								}
							}
							
							// If no skill used, try normal attack
							if((units[i].isAutoMode() == playerTurn) && attackMode != 2 && 
								canAttackFrom(col, row, units[i].getX() / tileWidth, units[i].getY() / tileHeight, attackMasks, atkClass)) {
								
								// Normal attacks track the lowest and second-lowest soldier
								// counts; a new low or second low flips a coin between this unit
								// and the previous best.
								if(fewestSoldiers == 9999) {
									// First attackable target
									targets[0] = i;
									fewestSoldiers = soldiers;
									secondBest = i;
								} else if(soldiers <= fewestSoldiers) {
									// New lowest soldier count
									secondFewest = fewestSoldiers;
									fewestSoldiers = soldiers;
									targets[0] = (randomRange(0, 99) < 50) ? i : secondBest;
									secondBest = i;
								} else if(soldiers <= secondFewest) {
									// New second lowest soldier count
									secondFewest = soldiers;
									targets[0] = (randomRange(0, 99) < 50) ? i : secondBest;
								} else {
									continue;
								}
								
								attackMode = 1;  // Normal attack
								rangePattern = attackMasks;
							}
						}
					}
				}
				
				// No action found: the unit waits (action 3 on itself).
				if(attackMode == 0) {
					// No target found
					setState(3);
					targets[0] = activeUnit;
					units[activeUnit].setAction(3);
				} else {
					targetCount = 1;
					setState(8);
					if(attackMode == 1) {
						// Check if counter attack is possible
						counterAttack = (TileSprites.isRanged(1, units[activeUnit].getSoldierType()) == TileSprites.isRanged(1, units[targets[0]].getSoldierType())) && (units[targets[0]].getFood() > 0);
					} else {
						counterAttack = false;
					}
					// A short delay before the AI goes on.
					animFrame = 6;
					units[activeUnit].setAction(2);
				}
			}
			cameraTarget = cursor;
			break;
		}
		case 1:
			effectIndex = 0;
			cameraTarget = units[activeUnit];
			if(isOffScreen(cameraTarget.getX() - camera.getScrollX(), cameraTarget.getY() - camera.getScrollY())) {
				camera.scrollTo(cameraTarget.getX(), cameraTarget.getY());
			}
			units[activeUnit].setTargetPos(cursor.getX() / tileWidth, cursor.getY() / tileHeight, tileWidth, tileWidth);
			break;
		case 3:
			cursor.setKind(9);
			if(playerTurn) {
				animFrame = 0;
			}
			break;
		case 4:
			moveStartX = units[activeUnit].getX();
			moveStartY = units[activeUnit].getY();
			int col = moveStartX / tileWidth;
			int row = moveStartY / tileHeight;
			// Frees the start tile so the unit may stay put.
			clearOccupant(col, row);
			computeReach();
			// During a script the reach is computed and control goes straight back to the
			// interpreter, which moves the unit with opcode 5.
			if(phase == 4) {
				setState(13);
			} else {
				if(!playerTurn) {
					int targetX, targetY;
					
					chooseAiMove();
					targetX = cursor.getX();
					targetY = cursor.getY();
					buildPath(targetX / tileWidth, targetY / tileHeight);
					// An AI unit that stays put starts its empty move at once; otherwise state 4
					// waits 6 frames first.
					if(targetX == moveStartX && targetY == moveStartY) {
						setState(1);
					} else {
						animFrame = 6;
					}
				}
			}
			break;
		case 9:
			selectedIndex = 0;
			break;
		// End of a side's turn: refresh units, feed idle units on the player's turn, tick status
		// after the AI's turn, check food, then hand over.
		case 5: {
			boolean noEnemies = true;
			
			for(int i = 0; i < units.length; i++) {
				if(units[i] != null && units[i].hasSoldiers()) {
					units[i].setFlashing(false);
					// Units that acted become ready; idle player units on the player's turn eat,
					// gain 6 MP and are marked not ready.
					if(!units[i].isIdle()) {
						units[i].setReady(true);
					} else if(playerTurn && !units[i].isAutoMode()) {
						feedUnit(i);
						units[i].addMp(6);
						units[i].setReady(false);
					}
					
					// A unit whose status tick returns true moves from the player's count to the
					// AI's.
					if(!playerTurn && units[i].tickStatus()) {
						alliesAlive--;
						enemiesAlive++;
					}
					
					// noEnemies stays true only if the side that just acted has no unit with food:
					// the player then loses, the AI side's case is a win.
					if(units[i].isAutoMode() != playerTurn && units[i].getFood() > 0) {
						noEnemies = false;
					}
				}
			}
			
			if(noEnemies) {
				if(playerTurn) {
					message = "粮草耗尽，失败。。";
					setState(12);
					break;
				}
				// Stage 21 wraps to 17 and 18 jumps to 99.
				stage++;
				if(stage == 21) {
					stage = 17;
				} else if(stage == 18) {
					stage = 99;
				}
				message = "敌人粮草耗尽，胜利！";
				setState(11);
				break;
			}
			
			playerTurn = !playerTurn;
			if(playerTurn) {
				// Ice groups lose a turn at the start of each player turn; expired groups restore
				// their tiles.
				for(int i = 0; i < 3; i++) {
					if(icebergs[i * 4] > 0) {
						icebergs[i * 4]--;
						if(icebergs[i * 4] == 0) {
							int cell = ((icebergs[i * 4 + 1] & 0xff) << 8) + (icebergs[i * 4 + 2] & 0xff);
							int centerRow = cell / columns;
							int centerCol = cell % columns;
							int bit = 0;
							// The centre tile is always restored, the others per bit
							for(int dx = -1; dx < 2; dx++) {
								for(int dy = -1; dy < 2; dy++) {
									if(dx == 0 && dy == 0 || (icebergs[i * 4 + 3] & 1 << bit++) != 0) {
										removeIceberg(centerCol + dx, centerRow + dy);
									}
								}
							}
						}
					}
				}
				
				unitsToAct = alliesAlive;
				turn++;
				// The turn banner comes first; a turn trigger may replace it with a script run
				// that returns to state 7.
				setState(7);
				checkScriptEvents();
			} else {
				unitsToAct = enemiesAlive;
				setState(0);
			}
			break;
		}
		case 10:
			cursor.setStep(12);
			camera.setSpeed(12);
			break;
		case 11:
			// Wiping out the AI side gives the full-victory text; the player generals' stats are
			// stored for later stages.
			if(enemiesAlive == 0) {
				message = "全歼敌军,过关！！";
			}
			// Store the stats of the player's generals, ten values each
			for(int i = 0; i < units.length; i++) {
				if(units[i] != null && !units[i].isAutoMode() && units[i].getId() < 13) {
					int base = units[i].getId() * 10;
					if(units[i].hasSoldiers()) {
						generalStats[base + 1] = units[i].getExperience();
						// Troop experience is scaled by surviving soldiers: 80 with 500 of 1000
						// left keeps 40.
						generalStats[base + 3] = units[i].getTroopExperience() * units[i].getSoldiers() / units[i].getMaxSoldiers();
					} else {
						generalStats[base + 1] = 0;
						generalStats[base + 3] = 0;
					}
					generalStats[base] = units[i].getLevel();
					generalStats[base + 2] = units[i].getSoldierType();
					generalStats[base + 4] = units[i].getMaxHp();
					generalStats[base + 5] = units[i].getMaxMp();
					generalStats[base + 6] = units[i].getAttack();
					generalStats[base + 7] = units[i].getIntellect();
					generalStats[base + 8] = units[i].getCommand();
					generalStats[base + 9] = units[i].getMaxSoldiers();
				}
			}
			break;
		case 30:
		case 22:
			selectedIndex = 0;
			animFrame = 10;
			loadRecords();
			break;
		case 29:
		case 23:
			selectedIndex = 0;
			if(phase == 8) {
				phase = 0;
			}
			confirmChoice = 1;
			// Turn 0 marks that the save flow leads out of the battle.
			turn = 0;
			break;
		case 21: {
			selectedIndex = 0;
			int index = -1;
			for(int i = 0; i < itemCounts.length; i++) {
				if(itemCounts[i] != 0) {
					index++;
					if(index == selectedIndex) {
						dialogLines = GameScreen.wrapText(itemNames[i * 2 + 1], GameScreen.charWidth * 6);
						break;
					}
				}
			}
			break;
		}
		case 18: {
			selectedIndex = 0;
			int unitId = units[activeUnit].getId();
			if(units[activeUnit].getLevel() > (generalSkills[unitId][selectedIndex] & 7)) {
				int skillId = ((generalSkills[unitId][selectedIndex] & 0xff) >>> 3) * 2;
				dialogLines = GameScreen.wrapText(skillNames[skillId + 1], GameScreen.charWidth * 6);
			} else {
				dialogLines = GameScreen.wrapText("$级别不足", GameScreen.charWidth * 6);
			}
			break;
		}
		case 19:
			selectedIndex = 0;
			if(phase == 5) {
				phase = 0;
			}
			break;
		case 14: {
			selectedIndex = 0;
			// Starts the opening from a zero-height box: -(lineHeight * 2 + 12) is minus the box
			// height.
			scrollPixels = -lineHeight * 2 - 12;
			if(speaker >= 0) {
				message = "$" + General.getNameAt(speaker) + "：" + message;
			} else if(speaker == -1) {
				message = "$" + General.generalNames[units[activeUnit].getId()] + "手下：" + message;
			} else if(speaker == -3) {
				message = "$" + General.generalNames[units[activeUnit].getId()] + "：" + message;
			} else if(speaker == -4) {
				message = "$奸细：" + message;
			} else if(speaker == -5) {
				message = "$赵军：" + message;
			} else if(speaker == -6) {
				message = "$纪信：" + message;
			} else if(speaker == -7) {
				message = "$蒯通：" + message;
			} else if(speaker == -8) {
				message = "$虞姬：" + message;
			} else {
				message = "$" + message;
			}
			// -2 has no portrait, so the text gets the wider 144 pixels.
			if(speaker == -2) {
				dialogLines = GameScreen.wrapText(message, 144);
			} else {
				dialogLines = GameScreen.wrapText(message, 120);
			}
			break;
		}
		case 16: {
			battleFrame = 0;
			// On the player's turn the AI target may use its general skill, and on the AI's turn
			// the acting AI unit, each on a 50 percent roll.
			if(playerTurn && units[targets[0]].getGrowthType() == 1 && units[targets[0]]
				.getCurrentMp() > 20 && randomRange(0, 99) < 50) {
				heroSkillFlags |= 2;
			}
			
			if(!playerTurn && units[activeUnit].getGrowthType() == 1 && units[activeUnit]
				.getCurrentMp() > 20 && randomRange(0, 99) < 50) {
				heroSkillFlags |= 1;
			}
			
			int attackerId = units[activeUnit].getId();
			int defenderId = units[targets[0]].getId();
			int attackerSoldierType = units[activeUnit].getSoldierType();
			int defenderSoldierType = units[targets[0]].getSoldierType();
			
			if(attackMode == 4) {
				defenderSprites = new AnimatedSprite[6];
				attackerSprites = new AnimatedSprite[6];
				defenderSprites[0] = new AnimatedSprite(1, defenderId, 3, units[targets[0]].isAutoMode());
				attackerSprites[0] = new AnimatedSprite(1, attackerId, 4, units[activeUnit].isAutoMode());
				
				// Five more sprites for each side
				for(int i = 0; i < 5; i++) {
					defenderSprites[i + 1] = new AnimatedSprite(1, defenderSoldierType, 3, units[targets[0]].isAutoMode());
					attackerSprites[i + 1] = new AnimatedSprite(1, attackerSoldierType, 4, units[activeUnit].isAutoMode());
				}
				
				// Accepted when the chance exceeds a roll of 0..99, e.g. 55 accepts rolls 0..54.
				if(duelAcceptChance > randomRange(0, 99)) {
					duelOutcome = -1;
				} else {
					duelOutcome = 0;
				}
			} else {
				int attackerSoldiers = units[activeUnit].getSoldiers();
				int defenderSoldiers = units[targets[0]].getSoldiers();
				
				// Sprites scale with soldiers against the average deployment: with 4000 soldiers
				// over 4 units, 1000 soldiers give 25 sprites and 200 give 5, with at least 1.
				defenderSprites = new AnimatedSprite[Math.max(25 * defenderSoldiers * deployedCount / deployedSoldiers, 1)];
				attackerSprites = new AnimatedSprite[Math.max(25 * attackerSoldiers * deployedCount / deployedSoldiers, 1)];
				
				// Fill defender sprites, with the middle one showing the defending general
				for(int i = 0; i < defenderSprites.length; i++) {
					// The general stands at index min(5, length) / 2, the middle of the front
					// column.
					defenderSprites[i] = (i == (Math.min(5, defenderSprites.length) / 2)) ? new AnimatedSprite(1, defenderId, 3, units[targets[0]].isAutoMode()) : new AnimatedSprite(1, defenderSoldierType, 3, units[targets[0]].isAutoMode());
				}
				
				// Fill attacker sprites, with the middle one showing the attacking general
				for(int i = 0; i < attackerSprites.length; i++) {
					attackerSprites[i] = (i == (Math.min(5, attackerSprites.length) / 2)) ? new AnimatedSprite(1, attackerId, 4, units[activeUnit].isAutoMode()) : new AnimatedSprite(1, attackerSoldierType, 4, units[activeUnit].isAutoMode());
				}
			}
			break;
		}
		case 24: {
			// targets[0] holds an offset in a 9x9 area around the active unit
			int centerCol = units[activeUnit].getX() / tileWidth + (-targets[0] % 9 - 4);
			int centerRow = units[activeUnit].getY() / tileHeight + (-targets[0] / 9 - 4);
			// The 9 by 9 offset becomes a map cell, and the ice group numbered by the remaining
			// uses is claimed.
			targets[0] = centerRow * columns + centerCol;
			specialSkillUses[3]--;
			icebergs[specialSkillUses[3] * 4] = 3;
			// A random byte decides which of the eight neighbours may also freeze; only empty
			// cells of terrain 1, 5 or 6 do, each adding 2 frames to the drop.
			byte spreadMask = (byte) randomRange(0, 255);
			int bit = 0;
			animFrame = 7;
			for(int dx = -1; dx < 2; dx++) {
				for(int dy = -1; dy < 2; dy++) {
					if(dx != 0 || dy != 0) {
						int terrain = getTerrain(centerCol + dx, centerRow + dy);
						int occupant = getOccupant(centerCol + dx, centerRow + dy);
						if((terrain == 1 || terrain == 5 || terrain == 6) && occupant == 0 && (spreadMask & 1 << bit) != 0) {
							icebergs[specialSkillUses[3] * 4 + 3] |= 1 << bit;
							animFrame += 2;
							targets[targetCount++] = (centerRow + dy) * columns + centerCol + dx;
						}
						bit++;
					}
				}
			}
			int center = centerRow * columns + centerCol;
			icebergs[specialSkillUses[3] * 4 + 1] = (byte) (center >> 8 & 0xff);
			icebergs[specialSkillUses[3] * 4 + 2] = (byte) (center & 0xff);
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Skill rows for general unitId: generals 2, 6 and 5 lose their last two entries until the
	 * purchase flag values 1, 2 and 4 are set.
	 */
	private int getMaskCount(int unitId) {
		int adjust = 0;
		byte purchaseFlags = GameScreen.getPurchaseFlags();
		
		// Units 2, 6 and 5 have two skills fewer while their flag bit is clear
		if(unitId == 2) {
			if((purchaseFlags & 1) == 0) {
				adjust = -2;
			}
		} else if(unitId == 6) {
			if((purchaseFlags & 2) == 0) {
				adjust = -2;
			}
		} else if(unitId == 5 && (purchaseFlags & 4) == 0) {
			adjust = -2;
		}
		
		return generalSkills[unitId].length + adjust;
	}
	
	/**
	 * Feeds a unit: with granaries on the map, the nearest one (Manhattan distance) owned by the
	 * acting side and holding food pays 1 plus whatever addFood takes; otherwise the unit consumes
	 * its own food.
	 */
	private void feedUnit(int unitIndex) {
		if(granaries == null) {
			units[unitIndex].consumeFood();
			return;
		}
		
		int cooldownCount = granaries.length / 4;
		int unitX = units[unitIndex].getX() / tileWidth;
		int unitY = units[unitIndex].getY() / tileHeight;
		int activeIndex = -1;
		int minDist = 999;
		
		for(int i = 0; i < cooldownCount; i++) {
			boolean sideMatch = (granaries[i * 4] == 1) == playerTurn;
			int cooldownX = granaries[i * 4 + 1];
			int cooldownY = granaries[i * 4 + 2];
			int remainingTurns = granaries[i * 4 + 3];
			
			if(remainingTurns != 0 && sideMatch) {
				int dist = manhattanDistance(cooldownX, cooldownY, unitX, unitY);
				if(dist < minDist) {
					minDist = dist;
					activeIndex = i;
				}
			}
		}
		
		if(activeIndex != -1) {
			granaries[activeIndex * 4 + 3]--;
			granaries[activeIndex * 4 + 3] -= units[unitIndex].addFood(granaries[activeIndex * 4 + 3]);
		} else {
			units[unitIndex].consumeFood();
		}
	}

    /**
     * Moves the cursor to the AI unit's destination. For each visible player unit within 4 + range
     * tiles it scans the empty reachable cells within range of that unit: a cell to attack from
     * beats an approach cell, and among equals fewer enemy soldiers and then (approach cells)
     * shorter distance win, with coin flips on ties. If nothing qualifies the cursor stays on the
     * unit.
     */
    private void chooseAiMove() {
        int reach = units[activeUnit].getReach();
        // Standing on terrain 4 adds 3 to the search range.
        int range = reach + (getTerrain(units[activeUnit].getX() / tileWidth, units[activeUnit].getY() / tileHeight) == 4 ? 3 : 0);
        int selectedTarget = 0;
        int bestScore = 9999;
        int bestDistance = 9999;
        for (int pos = 0; pos < units.length; ++pos) {
            General g = units[pos];
            if (g != null && g.hasSoldiers() && !g.isDisguised() && !g.isAutoMode()) {
                int targetX = g.getX() / tileWidth;
                int targetY = g.getY() / tileHeight;
                int distance = manhattanDistance(targetX, targetY, units[activeUnit].getX() / tileWidth, units[activeUnit].getY() / tileHeight);
                if (distance <= 4 + range) {
                    int soldiers = g.getSoldiers();
                    int cell = 0;
                    int cx = units[activeUnit].getX() / tileWidth - 4;
                    int cy = units[activeUnit].getY() / tileHeight;
                    // the 25 cells of the reach diamond with even offset sum
                    for (int row = 0; row < 5; ++row) {
                        for (int col = 0; col < 5; ++col) {
                            if (reachLeft[cell++] >= 0 && getOccupant(cx, cy) == 0 && manhattanDistance(cx, cy, targetX, targetY) <= range) {
                                int cost = manhattanDistance(targetX, targetY, cx, cy);
                                if (canAttackFrom(targetX, targetY, cx, cy, attackMasks, units[activeUnit].getUnitClass())) {
                                    if (selectedTarget != 1 && selectedTarget != 0) {
                                        if (soldiers < bestScore) {
                                            bestScore = soldiers;
                                            cursor.moveTo(cx * tileWidth, cy * tileHeight);
                                        } else if (soldiers == bestScore && randomRange(0, 99) < 50) {
                                            cursor.moveTo(cx * tileWidth, cy * tileHeight);
                                        }
                                    } else {
                                        bestScore = soldiers;
                                        selectedTarget = 2;
                                        cursor.moveTo(cx * tileWidth, cy * tileHeight);
                                    }
                                } else if (selectedTarget == 0 || selectedTarget == 1 && soldiers < bestScore) {
                                    bestScore = soldiers;
                                    selectedTarget = 1;
                                    cursor.moveTo(cx * tileWidth, cy * tileHeight);
                                    bestDistance = cost;
                                } else if (selectedTarget == 1 && soldiers == bestScore) {
                                    if (cost < bestDistance) {
                                        cursor.moveTo(cx * tileWidth, cy * tileHeight);
                                        bestDistance = cost;
                                    } else if (cost == bestDistance && randomRange(0, 99) < 50) {
                                        cursor.moveTo(cx * tileWidth, cy * tileHeight);
                                    }
                                }
                            }
                            ++cx;
                            --cy;
                        }
                        cx -= 4;
                        cy += 6;
                    }
                    cx -= 4;
                    cy -= 5;
                    // the 16 cells of the reach diamond with odd offset sum
                    for (int row = 0; row < 4; ++row) {
                        for (int col = 0; col < 4; ++col) {
                            if (reachLeft[cell++] >= 0 && getOccupant(cx, cy) == 0 && manhattanDistance(cx, cy, targetX, targetY) <= range) {
                                int cost = manhattanDistance(targetX, targetY, cx, cy);
                                if (canAttackFrom(targetX, targetY, cx, cy, attackMasks, units[activeUnit].getUnitClass())) {
                                    if (selectedTarget != 1 && selectedTarget != 0) {
                                        if (soldiers < bestScore) {
                                            bestScore = soldiers;
                                            cursor.moveTo(cx * tileWidth, cy * tileHeight);
                                        } else if (soldiers == bestScore && randomRange(0, 99) < 50) {
                                            cursor.moveTo(cx * tileWidth, cy * tileHeight);
                                        }
                                    } else {
                                        bestScore = soldiers;
                                        selectedTarget = 2;
                                        cursor.moveTo(cx * tileWidth, cy * tileHeight);
                                    }
                                } else if (selectedTarget == 0 || selectedTarget == 1 && soldiers < bestScore) {
                                    bestScore = soldiers;
                                    selectedTarget = 1;
                                    cursor.moveTo(cx * tileWidth, cy * tileHeight);
                                    bestDistance = cost;
                                } else if (selectedTarget == 1 && soldiers <= bestScore) {
                                    if (cost < bestDistance) {
                                        cursor.moveTo(cx * tileWidth, cy * tileHeight);
                                        bestDistance = cost;
                                    } else if (cost == bestDistance && randomRange(0, 99) < 50) {
                                        cursor.moveTo(cx * tileWidth, cy * tileHeight);
                                    }
                                }
                            }
                            ++cx;
                            --cy;
                        }
                        cx -= 3;
                        cy += 5;
                    }
                }
            }
        }
        // A reach-2 unit that found a target raises the reach of each group it belongs to to 6.
        if (selectedTarget != 0 && reach == 2) {
            // a unit that found a target rouses every member of its group
            for (int group = 0; group < groups.length; ++group) {
                for (int member = 0; member < groups[group].length; ++member) {
                    if (groups[group][member] == units[activeUnit].getSlot()) {
                        for (int other = 0; other < groups[group].length; ++other) {
                            units[groups[group][other] - 1].setReach(6);
                        }
                        break;
                    }
                }
            }
        }
    }

    private static int manhattanDistance(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    /**
     * True when a unit at (x1, y1) can hit (x2, y2) with mask bit unitClass: the offset must fall
     * inside the table and its entry must carry the bit. With skillRangeMasks, skills 2 and 3
     * cannot hit terrain 5 or 6 and skill 11 hits only those.
     */
    private boolean canAttackFrom(int x1, int y1, int x2, int y2, int[] masks, int unitClass) {
        int terrain = getTerrain(x2, y2);
        if ((terrain != 5 && terrain != 6) || masks != skillRangeMasks || (unitClass != 2 && unitClass != 3)) {
            if (terrain != 5 && terrain != 6 && masks == skillRangeMasks && unitClass == 11) {
                return false;
            }
            int dx = x2 - x1;
            int dy = y1 - y2;
            int size = gridSideFor(masks.length);
            if (Math.abs(dx) <= size / 2 && Math.abs(dy) <= size / 2) {
                if ((masks[dy * size + dx + masks.length / 2] & 1 << unitClass) != 0) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Fills reachLeft for the acting unit from its move range and move type.
     */
    private void computeReach() {
        for (int pos = 0; pos < reachLeft.length; ++pos) {
            reachLeft[pos] = -1;
        }
        floodReach(0, 0, units[activeUnit].getMoveRange(), units[activeUnit].getMoveType());
    }

    /**
     * Depth-first flood: a cell is entered when it is on the map, not terrain 0 and not held by
     * the other side, and kept only when it improves the points left there. Neighbours get the
     * points minus the cost of the cell being left (25 when above 15). Example: 10 points on
     * cost-3 terrain give 7, 4 and 1, three steps.
     */
    private void floodReach(int x, int y, int points, int moveType) {
        int cell = cellAtOffset(x, y);
        if (cell == -1) {
            return;
        }
        int tile = mapCells[cell] & 0xFF;
        int terrain = tile >> 5;
        if (terrain == 0) {
            return;
        }
        int occupant = tile & 0x1F;
        if (occupant != 0 && units[occupant - 1].isAutoMode() != units[activeUnit].isAutoMode()) {
            return;
        }
        int pos = reachSlot(x, y);
        if (reachLeft[pos] < (byte) points) {
            reachLeft[pos] = (byte) points;
            if (points >= terrainMoveCosts[3 * (terrain - 1) + moveType]) {
                int next = points - (points > 15 ? 25 : terrainMoveCosts[3 * (terrain - 1) + moveType]);
                floodReach(x - 1, y, next, moveType);
                floodReach(x + 1, y, next, moveType);
                floodReach(x, y - 1, next, moveType);
                floodReach(x, y + 1, next, moveType);
            }
        }
    }

    /**
     * Builds movePath from tile (x, y) back toward the unit, stepping each time to the neighbour
     * with the most points left; ties go to left, right, up, down in that order. The start tile
     * itself is not stored.
     */
    private void buildPath(int x, int y) {
        int dx = x - units[activeUnit].getX() / tileWidth;
        // y offsets grow upward, as in cellAtOffset.
        int dy = units[activeUnit].getY() / tileHeight - y;
        int step = 0;
        for (int pos = 0; pos < movePath.length; ++pos) {
            movePath[pos] = -1;
        }
        // walk back to the unit, always to the neighbour with the most reach left
        while (dx != 0 || dy != 0) {
            movePath[step++] = cellAtOffset(dx, dy);
            byte best = -1;
            int nextX = -1;
            int nextY = -1;
            int left = reachSlot(dx - 1, dy);
            if (left != -1 && reachLeft[left] > -1) {
                best = reachLeft[left];
                nextX = dx - 1;
                nextY = dy;
            }
            int right = reachSlot(dx + 1, dy);
            if (right != -1 && reachLeft[right] > best) {
                best = reachLeft[right];
                nextX = dx + 1;
                nextY = dy;
            }
            int up = reachSlot(dx, dy - 1);
            if (up != -1 && reachLeft[up] > best) {
                best = reachLeft[up];
                nextX = dx;
                nextY = dy - 1;
            }
            int down = reachSlot(dx, dy + 1);
            if (down != -1 && reachLeft[down] > best) {
                nextX = dx;
                nextY = dy + 1;
            }
            dx = nextX;
            dy = nextY;
        }
    }

    /** Slot of an offset inside the reach diamond: 25 even cells first, then 16 odd ones. */
    private static int reachSlot(int x, int y) {
        // Example: (0, 0) is slot 12, (1, 1) slot 13, (-4, 0) slot 0, and the odd cell (-3, 0)
        // slot 25.
        if (Math.abs(x) + Math.abs(y) > 4) {
            return -1;
        }
        if (((x + y) & 1) == 0) {
            return 5 * ((x - y) / 2 + 2) + (x + y) / 2 + 2;
        }
        return 25 + 4 * ((x - 1 - y) / 2 + 2) + (x - 1 + y) / 2 + 2;
    }

    /**
     * Map cell index of an offset from the acting unit, y counted upward; -1 off the map.
     */
    private int cellAtOffset(int x, int y) {
        int column = x + units[activeUnit].getX() / tileWidth;
        int row = units[activeUnit].getY() / tileHeight - y;
        if (column < 0 || row < 0 || column >= columns || row >= rows) {
            return -1;
        }
        return column + row * columns;
    }

    /**
     * True when tile (x, y) lies in the diamond and has points left.
     */
    private boolean isReachable(int x, int y) {
        int slot = reachSlot(x - units[activeUnit].getX() / tileWidth, units[activeUnit].getY() / tileHeight - y);
        if (slot < 0) {
            return false;
        } else if (reachLeft[slot] < 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Counts cells or units under mask bit bit around tile (x, y), with the terrain rules of
     * canAttackFrom. Bit 16 counts empty cells of terrain 1, 5 or 6, bit 15 units with id above 24
     * (not slot 12 on stage 0), bit 18 skips charmed units, and other bits count units on the side
     * playerTurn ^ friendly.
     */
    private int countTargets(int x, int y, int[] masks, int bit, boolean friendly) {
        int mask = 1 << bit;
        int size = gridSideFor(masks.length);
        int count = 0;
        int cx = x - size / 2;
        int cy = y - size / 2;
        for (int row = 0; row < size; ++row) {
            for (int col = 0; col < size; ++col) {
                if ((masks[row * size + col] & mask) != 0) {
                    int occupant = getOccupant(cx, cy);
                    int terrain = getTerrain(cx, cy);
                    if ((terrain != 5 && terrain != 6 || masks != skillRangeMasks || bit != 2 && bit != 3)
                            && (terrain == 5 || terrain == 6 || masks != skillRangeMasks || bit != 11)) {
                        if (bit == 16) {
                            if ((terrain == 1 || terrain == 5 || terrain == 6) && occupant == 0) {
                                ++count;
                            }
                        } else if (bit == 15) {
                            if (occupant > 0
                                    && units[occupant - 1].isAutoMode() == (playerTurn ^ friendly)
                                    && units[occupant - 1].getId() > 24
                                    && (occupant != 12 || stage != 0)) {
                                ++count;
                            }
                        } else if (bit == 18
                                ? occupant > 0
                                && units[occupant - 1].isAutoMode() == (playerTurn ^ friendly)
                                && !units[occupant - 1].isCharmed()
                                : occupant > 0 && units[occupant - 1].isAutoMode() == (playerTurn ^ friendly)) {
                            ++count;
                        }
                    }
                }
                ++cx;
            }
            cx -= size;
            ++cy;
        }
        return count;
    }

    /**
     * Applies an action of mode to one target. Items (3) spend the item and heal, recruit or feed;
     * skills (2) branch on their category; duels (4) settle the outcome; normal attacks trade
     * soldier losses with an optional counter. A side left without soldiers then gives experience
     * and morale to the other, lowers its group's morale, may end the stage and may start its
     * defeat script.
     */
    private void resolveCombat(General attacker, General defender, int mode) {
        // Positive when the target outranks the acting unit; experience rewards scale with it.
        int levelGap = defender.getLevel() - attacker.getLevel();
        if (mode == 3) {
            --itemCounts[selectedIndex];
            if (itemCounts[selectedIndex] == 0) {
                --heldItemKinds;
            }
            if (itemParams[2 * selectedIndex] == 0) {
                // Recruits max soldiers * command / amount, e.g. 1000 * 60 / 300 = 200.
                defender.recruit(defender.getMaxSoldiers() * defender.getCommand() / itemParams[2 * selectedIndex + 1]);
            } else if (itemParams[2 * selectedIndex] == 1) {
                defender.restoreEnergy(defender.calcMaxEnergy() * itemParams[2 * selectedIndex + 1] / 100);
            } else if (itemParams[2 * selectedIndex] == 2) {
                defender.healHp(itemParams[2 * selectedIndex + 1]);
                defender.setLastDelta(itemParams[2 * selectedIndex + 1]);
                defender.setAction(8);
            } else if (itemParams[2 * selectedIndex] == 3) {
                defender.addFood(itemParams[2 * selectedIndex + 1]);
            } else if (itemParams[2 * selectedIndex] == 4) {
                defender.recruit(10000);
                defender.setPowerBoost();
            }
            return;
        }
        if (mode == 2) {
            int ownerId = attacker.getId();
            int skill = (generalSkills[ownerId][selectedIndex] & 0xFF) >>> 3;
            switch (skillParams[5 * skill]) {
                case 0:
                    if (skillParams[5 * skill + 1] == 0) {
                        // Skill 0 recruits the caster's max soldiers * command / [3]: 1000 * 60 /
                        // 240 = 250.
                        defender.recruit(attacker.getMaxSoldiers() * attacker.getCommand() / skillParams[5 * skill + 3]);
                    } else if (skillParams[5 * skill + 1] == 1) {
                        defender.addMorale(skillParams[5 * skill + 2] / skillParams[5 * skill + 3]);
                        defender.setLastDelta(skillParams[5 * skill + 2] / skillParams[5 * skill + 3]);
                        if (defender == units[targets[0]] || defender == attacker) {
                            defender.setAction(8);
                        } else if (defender.isIdle()) {
                            defender.setAction(11);
                        } else {
                            defender.setAction(12);
                        }
                    } else if (skillParams[5 * skill + 1] == 2) {
                        // Reactivating a unit that had acted (saved action 3) gives the side one
                        // more unit to act; state 3 then writes the 0 back to the unit.
                        if (nextState == 3) {
                            nextState = 0;
                            ++unitsToAct;
                        }
                        defender.setAction(3);
                    } else if (skillParams[5 * skill + 1] == 3) {
                        defender.setMoveRange(100, skillParams[5 * skill + 3]);
                        if (defender == units[targets[0]] || defender == attacker) {
                            defender.setAction(8);
                        } else if (defender.isIdle()) {
                            defender.setAction(11);
                        } else {
                            defender.setAction(12);
                        }
                    } else if (skillParams[5 * skill + 1] == 4) {
                        defender.setDisguised(3);
                        defender.setAction(13);
                    }
                    break;
                case 1:
                    if (skillParams[5 * skill + 1] == 0) {
                        // intellect / command is integer division done first: 90 / 60 is 1, so
                        // skill 2 ([2] 4, [3] 6) takes max(1000 / 4, 1000 / 6) = 250 with 1000 max
                        // soldiers.
                        defender.loseSoldiers(Math.max(attacker.getIntellect() / defender.getCommand() * attacker.getMaxSoldiers() / skillParams[5 * skill + 2], attacker.getMaxSoldiers() / skillParams[5 * skill + 3]));
                    } else if (skillParams[5 * skill + 1] == 1) {
                        defender.loseSoldiers(Math.max(attacker.getAttack() / defender.getCommand() * attacker.getMaxSoldiers() / skillParams[5 * skill + 2], attacker.getMaxSoldiers() / skillParams[5 * skill + 3]));
                    } else if (skillParams[5 * skill + 1] == 2) {
                        defender.loseSoldiers(defender.getMaxSoldiers() / skillParams[5 * skill + 2]);
                        attacker.recruit(defender.getMaxSoldiers() / skillParams[5 * skill + 2]);
                    }
                    break;
                case 2:
                    defender.addMorale(-skillParams[5 * skill + 3]);
                    defender.setLastDelta(-skillParams[5 * skill + 3]);
                    defender.setAction(8);
                    break;
                case 3:
                    defender.setMovePenalty(3, 1);
                    if (skillParams[5 * skill + 1] == 0) {
                        defender.loseSoldiers(Math.max(attacker.getIntellect() / defender.getCommand() * attacker.getMaxSoldiers() / skillParams[5 * skill + 2], attacker.getMaxSoldiers() / skillParams[5 * skill + 3]));
                    } else if (skillParams[5 * skill + 1] == 1) {
                        defender.loseSoldiers(Math.max(attacker.getAttack() / defender.getCommand() * attacker.getMaxSoldiers() / skillParams[5 * skill + 2], attacker.getMaxSoldiers() / skillParams[5 * skill + 3]));
                    }
                    break;
                case 4:
                    defender.setMoveRange(skillParams[5 * skill + 2], skillParams[5 * skill + 3]);
                    defender.setAction(8);
                    break;
                case 5:
                    // Charm moves the unit to the player's counts; charming the last AI unit wins
                    // the stage.
                    defender.setCharmed(skillParams[5 * skill + 1]);
                    defender.setAction(13);
                    ++alliesAlive;
                    --enemiesAlive;
                    ++unitsToAct;
                    if (enemiesAlive == 0) {
                        ++stage;
                        if (stage == 21) {
                            stage = 17;
                        }
                        message = "\u5168\u6b7c\u654c\u519b,\u8fc7\u5173\uff01\uff01";
                        setState(11);
                    }
                    break;
                default:
                    break;
            }
            // Skill experience is 7 + 2 per level the target is above, not below 0.
            attacker.addExperience(Math.max(7 + levelGap * 2, 0));
        } else if (mode == 4) {
            // A duel costs a third of max energy.
            attacker.reduceEnergy(units[activeUnit].calcMaxEnergy() / 3);
            if (duelOutcome == 0) {
                attacker.setAction(3);
            } else if (duelOutcome == 1) {
                attacker.loseSoldiers(10000);
            } else {
                defender.loseSoldiers(10000);
            }
        } else {
            int attackerPower = attacker.getCombatPower();
            int defenderPower = defender.getCombatPower();
            int attackSpeed = attacker.getBaseSpeed();
            int defenceSpeed = defender.getBaseSpeed();
            int attackerSoldiers = attacker.getSoldiers();
            int defenderSoldiers = defender.getSoldiers();
            int attackerCategory = attacker.getUnitCategory();
            int defenderCategory = defender.getUnitCategory();
            int terrain = getTerrain(defender.getX() / tileWidth, defender.getY() / tileHeight);
            int unitFactor = unitMatchup[6 * attackerCategory + defenderCategory] & 0xFF; // 兵种与兵种间战斗的克制关系
            int terrainFactor = terrainMatchup[6 * (terrain - 1) + attackerCategory] & 0xFF; // 兵种与地形间战斗的克制关系
            // Damage = max(5 * (power - 2 * enemy power / 7) / enemy speed, soldiers / 5) * unit
            // factor * terrain factor / 10000. Example: powers 700 and 700, speed 10, 1000
            // soldiers, factors 100 and 120 give max(250, 200) * 12000 / 10000 = 300.
            int damage = Math.max(5 * (attackerPower - 2 * defenderPower / 7) / defenceSpeed, attackerSoldiers / 5) * unitFactor * terrainFactor / 10000;
            // A general skill adds 2 * (attack - 60) * (level + 4) / enemy speed and costs 25 MP.
            if ((heroSkillFlags & 1) != 0 && attacker.getGrowthType() == 1 && attacker.getCurrentMp() > 20) {
                damage += 2 * (attacker.getAttack() - 60) * (attacker.getLevel() + 4) / defenceSpeed;
                attacker.addMp(-25);
            }
            defender.loseSoldiers(damage);
            attacker.addExperience(Math.max(7 + levelGap * 2, 0));

            if (counterAttack) {
                int counterUnitFactor = unitMatchup[6 * defenderCategory + attackerCategory] & 0xFF;
                int counterTerrainFactor = terrainMatchup[6 * (terrain - 1) + defenderCategory] & 0xFF;
                int attackerDamage = Math.max(5 * (defenderPower - 2 * attackerPower / 7) / attackSpeed, defenderSoldiers / 5) * counterUnitFactor * counterTerrainFactor / 10000;
                if ((heroSkillFlags & 2) != 0 && defender.getGrowthType() == 1 && defender.getCurrentMp() > 20) {
                    attackerDamage += 2 * (defender.getAttack() - 60) * (defender.getLevel() + 4) / attackSpeed;
                    defender.addMp(-25);
                }
                attacker.loseSoldiers(attackerDamage);
                defender.addExperience(Math.max(3 - levelGap * 2, 0));
            }
            // General-skill flags last one exchange.
            heroSkillFlags = 0;
        }

        // The acting unit fell: the target gains 25 - 5 * gap experience and 5 plus any level
        // deficit in morale.
        if (!attacker.hasSoldiers()) {
            defender.addExperience(Math.max(25 - levelGap * 5, 0));
            defender.addMorale(5 + Math.max(0, -levelGap));
            if (attacker.isAutoMode()) {
                --enemiesAlive;
                for (int group = 0; group < groups.length; ++group) {
                    for (int member = 0; member < groups[group].length; ++member) {
                        if (groups[group][member] == attacker.getSlot()) {
                            for (int other = 0; other < groups[group].length; ++other) {
                                units[groups[group][other] - 1].addMorale(-5);
                            }
                            break;
                        }
                    }
                }
                if (enemiesAlive == 0) {
                    ++stage;
                    if (stage == 21) {
                        stage = 17;
                    }
                    message = "\u5168\u6b7c\u654c\u519b,\u8fc7\u5173\uff01\uff01";
                    setState(11);
                    // nextState 11 keeps a defeat script from sending the flow back to state 3.
                    nextState = 11;
                }
            } else {
                --alliesAlive;

                for (int pos = 0; pos < units.length; ++pos) {
                    if (units[pos] != null && !units[pos].isAutoMode() && units[pos].hasSoldiers()) {
                        units[pos].addMorale(-5);
                    }
                }
                if (alliesAlive == 0) {
                    message = "\u5168\u519b\u8986\u6ca1\uff0c\u5931\u8d25\u3002\u3002";
                    setState(12);
                }
            }
            // A defeat script runs unless the unit is charmed, returning to state 3 afterwards
            // unless the stage was won.
            if (attacker.hasDefeatScript() && !attacker.isCharmed()) {
                if (nextState != 11) {
                    nextState = 3;
                }
                scriptPos = attacker.getDefeatScript();
                phase = 4;
                setState(13);
            }
        }

        if (!defender.hasSoldiers()) {
            attacker.addExperience(Math.max(25 + levelGap * 5, 0));
            attacker.addMorale(5 + Math.max(0, levelGap));
            clearOccupant(defender.getX() / tileWidth, defender.getY() / tileHeight);
            if (defender.isAutoMode()) {
                --enemiesAlive;

                for (int idx = 0; idx < groups.length; ++idx) {
                    for (int member = 0; member < groups[idx].length; ++member) {
                        if (groups[idx][member] == defender.getSlot()) {
                            for (int other = 0; other < groups[idx].length; ++other) {
                                units[groups[idx][other] - 1].addMorale(-5);
                            }
                            break;
                        }
                    }
                }

                if (enemiesAlive == 0) {
                    ++stage;
                    if (stage == 21) {
                        stage = 17;
                    }
                    message = "\u5168\u6b7c\u654c\u519b\uff0c\u8fc7\u5173\uff01\uff01";
                    setState(11);
                    nextState = 11;
                }
            } else {
                --alliesAlive;

                for (int pos = 0; pos < units.length; ++pos) {
                    if (units[pos] != null && !units[pos].isAutoMode() && units[pos].hasSoldiers()) {
                        units[pos].addMorale(-5);
                    }
                }

                if (alliesAlive == 0) {
                    message = "\u5168\u519b\u8986\u6ca1\uff0c\u5931\u8d25\u3002\u3002";
                    setState(12);
                }
            }

            if (defender.hasDefeatScript() && !defender.isCharmed()) {
                if (nextState != 11) {
                    nextState = 3;
                }
                scriptPos = defender.getDefeatScript();
                phase = 4;
                setState(13);
            }
        }
    }

    public final int getPhase() {
        return phase;
    }

    /**
     * An int in [min, max] inclusive, with the bounds in either order, from the absolute value of
     * a random int modulo the span.
     */
    public static int randomRange(int min, int max) {
        if (max == min) {
            return min;
        }
        if (max < min) {
            int swap = min;
            min = max;
            max = swap;
        }
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return value % (max - min + 1) + min;
    }

    /**
     * Reads slot summaries: six records mean only slot 0 exists, twelve mean both. A summary is
     * the header's stage byte and the turn at the end of the trigger record.
     */
    private void loadRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("ki", true);
            int numRecords = store.getNumRecords();
            if (numRecords == 6) {
                slotSummaries[0] = store.getRecord(1)[0];
                byte[] record = store.getRecord(6);
                slotSummaries[1] = record[record.length - 1];
            } else if (numRecords == 12) {
                slotSummaries[0] = store.getRecord(1)[0];
                byte[] record = store.getRecord(6);
                slotSummaries[1] = record[record.length - 1];
                slotSummaries[2] = store.getRecord(7)[0];
                record = store.getRecord(12);
                slotSummaries[3] = record[record.length - 1];
            }

            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public final boolean isGameOver() {
        return gameOver;
    }

    /**
     * Turns a cell to ice: the camera shows it, and mapCells becomes 0, which blocks movement and
     * clears any occupant.
     */
    private void placeIceberg(int x, int y) {
        camera.setCell(x, y, (byte) 29, 1);
        mapCells[y * columns + x] = 0;
    }

    /**
     * Restores the camera cell and re-reads its kind into mapCells.
     */
    private void removeIceberg(int x, int y) {
        camera.setCell(x, y, (byte) 63, 1);
        mapCells[y * columns + x] = camera.getKind(x, y);
    }

   // Each save slot occupies six consecutive records of the "ki" store.
   private boolean saveGame(int slot) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("ki", true);
         int numRecords = store.getNumRecords();
         byte[] record = new byte[14];
         record[0] = (byte)this.stage;
         record[1] = (byte)this.scriptValue;
         record[2] = (byte)this.scriptCounter;
         record[3] = (byte)this.deployedCount;
         record[4] = (byte)this.deployedLevelSum;
         record[5] = (byte)(this.deployedExperienceSum >> 24 & 255);
         record[6] = (byte)(this.deployedExperienceSum >> 16 & 255);
         record[7] = (byte)(this.deployedExperienceSum >> 8 & 255);
         record[8] = (byte)(this.deployedExperienceSum & 255);
         record[9] = (byte)(this.deployedSoldiers >> 24 & 255);
         record[10] = (byte)(this.deployedSoldiers >> 16 & 255);
         record[11] = (byte)(this.deployedSoldiers >> 8 & 255);
         record[12] = (byte)(this.deployedSoldiers & 255);
         record[13] = (byte)(this.gameOver?0:1);
         if (numRecords <= 6 * slot) {
            store.addRecord(record, 0, record.length);
         } else {
            store.setRecord(1 + 6 * slot, record, 0, record.length);
         }

         byte[] data = new byte[this.generalStats.length * 2 + this.specialSkillUses.length];

         int i;
         for(i = 0; i < this.generalStats.length; ++i) {
            data[i * 2] = (byte)(this.generalStats[i] >> 8 & 255);
            data[i * 2 + 1] = (byte)(this.generalStats[i] & 255);
         }

         for(i = 0; i < this.specialSkillUses.length; ++i) {
            data[this.generalStats.length * 2 + i] = this.specialSkillUses[i];
         }

         if (numRecords <= 6 * slot) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(2 + 6 * slot, data, 0, data.length);
         }

         if (this.granaries == null) {
            data = new byte[1];
            data[0] = 0;
         } else {
            data = new byte[2 * this.granaries.length + 1];
            data[0] = (byte)this.granaries.length;

            for(int c = 0; c < this.granaries.length; ++c) {
               data[2 * c + 1] = (byte)(this.granaries[c] >> 8 & 255);
               data[2 * c + 2] = (byte)(this.granaries[c] & 255);
            }
         }

         if (numRecords <= 6 * slot) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(3 + 6 * slot, data, 0, data.length);
         }

         byte[] cardData = new byte[this.itemCounts.length + this.icebergs.length];
         System.arraycopy(this.itemCounts, 0, cardData, 0, this.itemCounts.length);
         System.arraycopy(this.icebergs, 0, cardData, this.itemCounts.length, this.icebergs.length);
         if (numRecords <= 6 * slot) {
            store.addRecord(cardData, 0, cardData.length);
         } else {
            store.setRecord(4 + 6 * slot, cardData, 0, cardData.length);
         }

         // one marker byte per unit, plus 45 bytes of state for each present unit
         int size = 1;

         for(int u = 0; u < this.units.length; ++u) {
            ++size;
            if (this.units[u] != null) {
               size += 45;
            }
         }

         record = new byte[size];
         record[0] = (byte)this.units.length;
         int pos = 1;

         for(i = 0; i < this.units.length; ++i) {
            if (this.units[i] == null) {
               record[pos++] = 0;
            } else {
               record[pos++] = 1;
               record[pos++] = (byte)(this.units[i].getSoldiers() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getSoldiers() & 255);
               record[pos++] = (byte)(this.units[i].getMaxSoldiers() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getMaxSoldiers() & 255);
               record[pos++] = (byte)(this.units[i].getEnergy() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getEnergy() & 255);
               record[pos++] = (byte)this.units[i].getLevel();
               record[pos++] = (byte)this.units[i].getExperience();
               record[pos++] = (byte)(this.units[i].getCurrentHp() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getCurrentHp() & 255);
               record[pos++] = (byte)(this.units[i].getMaxHp() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getMaxHp() & 255);
               record[pos++] = (byte)(this.units[i].getCurrentMp() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getCurrentMp() & 255);
               record[pos++] = (byte)(this.units[i].getMaxMp() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getMaxMp() & 255);
               record[pos++] = (byte)(this.units[i].getIntellect() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getIntellect() & 255);
               record[pos++] = (byte)(this.units[i].getCommand() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getCommand() & 255);
               record[pos++] = (byte)(this.units[i].getDefeatScript() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getDefeatScript() & 255);
               record[pos++] = (byte)this.units[i].getFood();
               record[pos++] = (byte)this.units[i].getMaxFood();
               record[pos++] = (byte)(this.units[i].isAutoMode()?1:0);
               record[pos++] = (byte)this.units[i].getFacing();
               record[pos++] = (byte)this.units[i].getId();
               record[pos++] = (byte)this.units[i].getAction();
               record[pos++] = (byte)this.units[i].getSlot();
               record[pos++] = (byte)this.units[i].getSoldierType();
               record[pos++] = (byte)(this.units[i].getTroopExperience() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getTroopExperience() & 255);
               record[pos++] = (byte)this.units[i].getMovePenalty();
               record[pos++] = (byte)(this.units[i].getStatusFlags() >> 24 & 255);
               record[pos++] = (byte)(this.units[i].getStatusFlags() >> 16 & 255);
               record[pos++] = (byte)(this.units[i].getStatusFlags() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getStatusFlags() & 255);
               record[pos++] = (byte)(this.units[i].getX() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getX() & 255);
               record[pos++] = (byte)(this.units[i].getY() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getY() & 255);
               record[pos++] = (byte)this.units[i].getReach();
               record[pos++] = (byte)this.units[i].getMorale();
               record[pos++] = (byte)(this.units[i].getAttack() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getAttack() & 255);
            }
         }

         if (numRecords <= 6 * slot) {
            store.addRecord(record, 0, record.length);
         } else {
            store.setRecord(5 + 6 * slot, record, 0, record.length);
         }

         // one byte per script trigger entry, plus the trailing stage flag
         record = new byte[this.script[this.triggersStart] + 2];
         record[0] = this.script[this.triggersStart];
         i = this.triggersStart;
         int out = 1;

         for(int n = 0; n < this.script[this.triggersStart]; ++n) {
            byte kind = this.script[++i];
            if (kind == 1) {
               record[out++] = this.script[++i];
               i += 6;
            } else if (kind == 2) {
               record[out++] = -1;
               i += 7;
            } else if (kind == 3) {
               record[out++] = -1;
               i += 5;
            } else if (kind == 4) {
               record[out++] = this.script[++i];
               i += 7;
            }
         }

         record[out] = (byte)this.turn;
         if (numRecords <= 6 * slot) {
            store.addRecord(record, 0, record.length);
         } else {
            store.setRecord(6 + 6 * slot, record, 0, record.length);
         }

         store.closeRecordStore();
      } catch (RecordStoreException e) {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException closeError) {
            }
         }
         this.dialogLines = GameScreen.wrapText("$保存失败,请确认有足够的空间保存数据", 144);
         return false;
      }

      this.dialogLines = GameScreen.wrapText("$保存成功", 144);
      return true;
   }

   public final void resetLevel() {
      this.heldItemKinds = 0;

      for(int i = 0; i < this.itemCounts.length; ++i) {
         if (this.itemCounts[i] > 0) {
            ++this.heldItemKinds;
         }
      }

      for(int i = 0; i < this.specialSkillUses.length; ++i) {
         this.specialSkillUses[i] = 3;
      }

      for(int i = 0; i < this.icebergs.length; ++i) {
         this.icebergs[i] = 0;
      }

      this.phase = 4;
      this.setState(13);
   }

   private void loadStageTable() {
      try {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/s.dat"));
         short count = GameScreen.readVarShort(stream);
         stream.skip((count + 1) * 2);
         this.stageScripts = new byte[count][];
         this.stageLabels = new String[count][];
         this.stageGranaries = new int[count][];
         this.stageGroups = new byte[count][][];
         this.stageHeaders = new byte[count * 8];

         for(int s = 0; s < count; ++s) {
            this.stageHeaders[s * 8] = stream.readByte();
            int value = stream.readInt();
            this.stageHeaders[s * 8 + 1] = (byte)(value >> 24 & 255);
            this.stageHeaders[s * 8 + 2] = (byte)(value >> 16 & 255);
            this.stageHeaders[s * 8 + 3] = (byte)(value >> 8 & 255);
            this.stageHeaders[s * 8 + 4] = (byte)(value & 255);
            short start = GameScreen.readVarShort(stream);
            this.stageHeaders[s * 8 + 5] = (byte)(start >> 8 & 255);
            this.stageHeaders[s * 8 + 6] = (byte)(start & 255);
            byte granaryCount = stream.readByte();
            if (granaryCount != 0) {
               this.stageGranaries[s] = new int[granaryCount * 4];

               for(int t = 0; t < this.stageGranaries[s].length; ++t) {
                  this.stageGranaries[s][t] = GameScreen.readVarShort(stream);
               }
            }

            this.stageHeaders[s * 8 + 7] = stream.readByte();
            byte groupCount = stream.readByte();
            if (groupCount != 0) {
               this.stageGroups[s] = new byte[groupCount][];

               for(int g = 0; g < groupCount; ++g) {
                  byte groupSize = stream.readByte();
                  this.stageGroups[s][g] = new byte[groupSize];

                  for(int m = 0; m < groupSize; ++m) {
                     this.stageGroups[s][g][m] = stream.readByte();
                  }
               }
            }

            value = stream.readInt();
            this.stageScripts[s] = new byte[value];
            stream.readFully(this.stageScripts[s]);
            value = stream.readInt();
            this.stageLabels[s] = new String[value];

            for(int l = 0; l < value; ++l) {
               this.stageLabels[s][l] = stream.readUTF();
            }
         }

         stream.close();
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void enterStage() {
      if (this.stageScripts == null) {
         this.loadStageTable();
      }

      this.scriptPos = 0;
      this.units = new General[this.stageHeaders[this.stage * 8]];
      this.triggersStart = (this.stageHeaders[this.stage * 8 + 5] & 255) << 8 | this.stageHeaders[this.stage * 8 + 6] & 255;
      if (this.stageGranaries[this.stage] != null) {
         this.granaries = new int[this.stageGranaries[this.stage].length];
         System.arraycopy(this.stageGranaries[this.stage], 0, this.granaries, 0, this.granaries.length);
      }

      this.conditionIndex = this.stageHeaders[this.stage * 8 + 7];
      this.groups = this.stageGroups[this.stage];
      this.script = new byte[this.stageScripts[this.stage].length];
      System.arraycopy(this.stageScripts[this.stage], 0, this.script, 0, this.script.length);
      this.labels = this.stageLabels[this.stage];
   }

   // Interprets stage script opcodes for as long as the screen stays in state 13.
   private void runScript() {
      while(this.state == 13) {
         switch(this.script[this.scriptPos++] & 255) {
         case 0: {
            int px = this.script[this.scriptPos++] * this.tileWidth;
            int py = this.script[this.scriptPos++] * this.tileHeight;
            byte generalId = this.script[this.scriptPos++];
            byte reserved = this.script[this.scriptPos++];
            byte slot = this.script[this.scriptPos++];
            byte level = this.script[this.scriptPos++];
            ++this.scriptPos;
            boolean enemy = this.script[this.scriptPos++] > 0;
            byte food = this.script[this.scriptPos++];
            this.placeUnit(px, py, generalId, reserved, slot, level, enemy, food);
            break;
         }
         case 1:
            this.activeUnit = this.script[this.scriptPos++] - 1;
            this.cursor.setPosition(this.units[this.activeUnit].getX(), this.units[this.activeUnit].getY());
            this.cursor.setKind(9);
            this.camera.scrollTo(this.cursor.getX(), this.cursor.getY());
            this.setState(4);
            break;
         case 2: {
            this.setQuota(this.script[this.scriptPos++]);
            this.readScriptInt();
            this.buildSelectable(this.readScriptInt());
            this.setState(9);
            break;
         }
         case 3: {
            int px = this.script[this.scriptPos++] * this.tileWidth;
            int py = this.script[this.scriptPos++] * this.tileHeight;
            byte slot = this.script[this.scriptPos++];
            byte food = this.script[this.scriptPos++];
            this.deployUnit(px, py, slot, food);
            break;
         }
         case 4:
            this.unitsToAct = this.alliesAlive;
            this.playerTurn = true;
            this.phase = 0;
            this.setState(7);
            break;
         case 5: {
            // 100 means "the active unit's position"
            int px = this.script[this.scriptPos++] == 100 ? this.units[this.activeUnit].getX() : this.script[this.scriptPos - 1] * this.tileWidth;
            int py = this.script[this.scriptPos++] == 100 ? this.units[this.activeUnit].getY() : this.script[this.scriptPos - 1] * this.tileHeight;
            this.cursor.moveTo(px, py);
            this.buildPath(px / this.tileWidth, py / this.tileHeight);
            this.setState(1);
            break;
         }
         case 6:
            this.previousSpeaker = this.speaker;
            this.speaker = this.script[this.scriptPos++];
            this.dialogPosition = this.script[this.scriptPos++];
            this.message = this.labels[this.script[this.scriptPos++]];
            this.setState(14);
            break;
         case 7:
            switch(this.script[this.scriptPos++]) {
            case 0: {
               int index = this.script[this.scriptPos++] - 1;
               this.units[index].setStatusFlags(this.readScriptInt());
               break;
            }
            case 1: {
               int index = this.script[this.scriptPos++] - 1;
               this.units[index].clearDefeatScript();
               break;
            }
            }
            break;
         case 8:
            this.phase = 0;
            this.setState(this.nextState);
            break;
         case 9:
            this.phase = 0;
            if (this.script[this.scriptPos] == 12) {
               this.message = "主将阵亡，失败。。";
            } else if (this.script[this.scriptPos] == 11) {
               this.message = "过关！！";
            }

            this.setState(this.script[this.scriptPos++]);
            break;
         case 10:
            this.branchCount = this.script[this.scriptPos++];
            this.branchTable = new int[this.branchCount * 2];

            for(int i = 0; i < this.branchCount * 2; i += 2) {
               this.branchTable[i] = this.script[this.scriptPos++];
               this.branchTable[i + 1] = this.readScriptInt();
            }

            this.selectedIndex = 0;
            this.setState(15);
            break;
         case 11:
            this.dialogLines = GameScreen.wrapText("$" + this.labels[0] + "$胜利条件&" + this.labels[this.conditionIndex], 144);
            this.nextState = this.state;
            this.setState(20);
            break;
         case 12:
            this.conditionIndex = this.script[this.scriptPos++];
            break;
         case 13:
            this.dialogLines = GameScreen.wrapText("$" + this.labels[0] + "$胜利条件&" + this.labels[this.conditionIndex], 144);
            this.phase = 0;
            this.setState(20);
            break;
         case 14: {
            byte count = this.script[this.scriptPos++];
            if (count > 0) {
               for(int i = 0; i < count; ++i) {
                  this.itemCounts[this.script[this.scriptPos++]]++;
                  if (this.itemCounts[this.script[this.scriptPos - 1]] == 1) {
                     ++this.heldItemKinds;
                  }
               }
            }
            break;
         }
         case 15: {
            General unit = this.units[this.script[this.scriptPos++] - 1];
            int id = unit.getId();
            this.generalStats[id * 10] = unit.getLevel();
            this.generalStats[id * 10 + 1] = unit.getExperience();
            this.generalStats[id * 10 + 2] = unit.getSoldierType();
            this.generalStats[id * 10 + 3] = unit.getTroopExperience();
            this.generalStats[id * 10 + 4] = unit.getMaxHp();
            this.generalStats[id * 10 + 5] = unit.getMaxMp();
            this.generalStats[id * 10 + 6] = unit.getAttack();
            this.generalStats[id * 10 + 7] = unit.getIntellect();
            this.generalStats[id * 10 + 8] = unit.getCommand();
            this.generalStats[id * 10 + 9] = unit.getMaxSoldiers();
            break;
         }
         case 16:
            this.stage = this.script[this.scriptPos++];
            break;
         case 17: {
            // writes one script byte; the high bit selects a two-byte address
            byte address = this.script[this.scriptPos++];
            if ((address & 128) == 0) {
               this.script[address] = this.script[this.scriptPos++];
            } else {
               this.script[((address & 127) << 8) + (this.script[this.scriptPos++] & 255)] = this.script[this.scriptPos++];
            }
            break;
         }
         case 18:
            this.resolveRelativeLevels();
            break;
         case 19: {
            byte x = this.script[this.scriptPos++];
            byte y = this.script[this.scriptPos++];
            byte generalId = this.script[this.scriptPos++];
            byte reserved = this.script[this.scriptPos++];
            byte slot = this.script[this.scriptPos++];
            byte level = this.script[this.scriptPos++];
            byte needed = this.script[this.scriptPos++];
            boolean enemy = this.script[this.scriptPos++] > 0;
            byte food = this.script[this.scriptPos++];
            this.placeUnitNearby(x, y, generalId, reserved, slot, level, needed, enemy, food);
            break;
         }
         case 20: {
            // conditional jump: compare a selected value with a constant
            int value = 0;
            switch(this.script[this.scriptPos++]) {
            case 0:
               value = this.scriptValue;
               break;
            case 1:
               value = this.enemiesAlive;
               break;
            case 2:
               value = this.alliesAlive;
               break;
            case 3:
               value = this.units[this.activeUnit].getSoldiers();
               break;
            case 4:
               value = this.units[this.activeUnit].getFood();
               break;
            case 5:
               value = this.scriptCounter;
            }

            byte operator = this.script[this.scriptPos++];
            byte operand = this.script[this.scriptPos++];
            boolean matched;
            switch(operator) {
            case 0:
               matched = value < operand;
               break;
            case 1:
               matched = value <= operand;
               break;
            case 2:
               matched = value == operand;
               break;
            case 3:
               matched = value >= operand;
               break;
            case 4:
               matched = value > operand;
               break;
            default:
               matched = false;
            }

            if (matched) {
               this.scriptPos = this.readScriptIntAt(this.scriptPos);
            } else {
               this.scriptPos = this.readScriptIntAt(this.scriptPos + 4);
            }
            break;
         }
         case 21: {
            byte index = this.script[this.scriptPos++];
            if (this.units[index - 1].hasSoldiers()) {
               this.scriptPos = this.readScriptIntAt(this.scriptPos);
            } else {
               this.scriptPos = this.readScriptIntAt(this.scriptPos + 4);
            }
            break;
         }
         case 22: {
            byte target = this.script[this.scriptPos++];
            if (target != 0) {
               if (target == 1) {
                  this.scriptCounter += this.script[this.scriptPos++];
               }
            } else {
               this.scriptValue += this.script[this.scriptPos++];
               if (this.scriptValue < 0) {
                  this.scriptValue = 0;
               } else if (this.scriptValue > 100) {
                  this.scriptValue = 100;
               }
            }
            break;
         }
         case 23: {
            this.units[this.activeUnit].reduceSoldiers(this.script[this.scriptPos++] & 255);
            break;
         }
         case 24: {
            int index = this.script[this.scriptPos++] - 1;
            this.cursor.setPosition(this.units[index].getX(), this.units[index].getY());
            this.cursor.setKind(9);
            this.camera.scrollTo(this.cursor.getX(), this.cursor.getY());
            break;
         }
         case 25:
            if (this.units[this.activeUnit].hasSoldiers() && this.checkScriptTriggers()) {
               break;
            }

            this.phase = 0;
            this.setState(this.nextState);
            break;
         case 26:
            this.cursor.setPosition(this.units[this.activeUnit].getX(), this.units[this.activeUnit].getY());
            this.cursor.setKind(9);
            this.camera.scrollTo(this.cursor.getX(), this.cursor.getY());
            break;
         case 27: {
            this.units[this.activeUnit].useFood(this.script[this.scriptPos++]);
            break;
         }
         case 28: {
            byte side = this.script[this.scriptPos++];
            byte morale = this.script[this.scriptPos++];
            if (side == 0) {

               for(int i = 0; i < this.units.length; ++i) {
                  if (this.units[i] != null && this.units[i].hasSoldiers() && !this.units[i].isAutoMode()) {
                     this.units[i].addMorale(morale);
                  }
               }
            } else {
               for(int i = 0; i < this.units.length; ++i) {
                  if (this.units[i] != null && this.units[i].hasSoldiers() && this.units[i].isAutoMode()) {
                     this.units[i].addMorale(morale);
                  }
               }
            }
            break;
         }
         case 29: {
            int index = this.script[this.scriptPos++] - 1;
            byte id = this.script[this.scriptPos++];
            if (this.units[index] != null && this.units[index].getId() == id) {
               this.scriptPos = this.readScriptIntAt(this.scriptPos);
            } else {
               this.scriptPos = this.readScriptIntAt(this.scriptPos + 4);
            }
            break;
         }
         case 30: {
            byte group = this.script[this.scriptPos++];
            byte reach = this.script[this.scriptPos++];

            for(int i = 0; i < this.groups[group].length; ++i) {
               if (this.units[this.groups[group][i] - 1] != null && this.units[this.groups[group][i] - 1].hasSoldiers() && this.units[this.groups[group][i] - 1].isAutoMode()) {
                  this.units[this.groups[group][i] - 1].setReach(reach);
               }
            }
            break;
         }
         case 31:
            this.units[this.script[this.scriptPos++] - 1].setAction(2);
            this.units[this.script[this.scriptPos++] - 1].loseSoldiers(5000);
            this.units[this.script[this.scriptPos - 1] - 1].setAction(7);
            if (this.units[this.script[this.scriptPos - 1] - 1].isAutoMode()) {
               --this.enemiesAlive;
            } else {
               --this.alliesAlive;
            }
            break;
         case 99:
            // relative jump
            this.scriptPos += this.script[this.scriptPos++];
         }
      }

   }

   // Reads a big-endian int at the script cursor and advances it.
   private int readScriptInt() {
      return ((this.script[this.scriptPos++] & 255) << 24) + ((this.script[this.scriptPos++] & 255) << 16) + ((this.script[this.scriptPos++] & 255) << 8) + (this.script[this.scriptPos++] & 255);
   }

   private int readScriptIntAt(int offset) {
      return ((this.script[offset++] & 255) << 24) + ((this.script[offset++] & 255) << 16) + ((this.script[offset++] & 255) << 8) + (this.script[offset] & 255);
   }

   public final void loadImages() {
      if (this.reachImage == null) {
         this.reachImage = GameScreen.loadImage(4);
         this.rangeImage = GameScreen.loadImage(11);
         this.portraitImage = GameScreen.loadImage(5);
         this.pathEndImage = GameScreen.loadImage(2);
         this.dustImage = GameScreen.loadImage(3);
         this.backdropImages = new Image[7];

         for(int i = 0; i < 7; ++i) {
            this.backdropImages[i] = GameScreen.loadImage(41 + i);
         }
      }

   }
}
