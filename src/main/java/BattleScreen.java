import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BattleScreen {
    private int stage;                  // 当前关卡
    private Cursor cursor;          // 地图光标
    private TileMap camera;        // 地图
    private int columns;                  // 地图列数
    private int rows;                  // 地图行数
    private int tileHeight;                  // 格子高度
    private int tileWidth;                  // 格子宽度

    private General[] units;                 // 地图上的将领单位

    // 图片资源
    private Image tileImage;
    private Image borderImage;
    private Image cursorImage;
    private Image cursorImage2;
    private Image frameImage;
    private Image[] frameImages;

    private int lineHeight = GameCanvas.font.getHeight();                 // 字体行高

    // 数据
    private int elapsed;
    private int tickCount;

    private int availableMask;
    private General[] candidates;
    private int bonusPoints;
    private int pickLimit;
    private int pickedCount;
    private int[] menuOrder;
    private byte[] bonusCounts;
    private byte[] flags;                   // 3 组，每组 4 字节

    private int selectedIndex;
    private byte lastOrder;
    private int branchCount;
    private int[] branchTable;
    private boolean counterAttack;

    // 技能数据（名称与说明交替）
    public final String[] skillNames = {"征兵", "$招募士兵，补充兵力", "大回复", "$回复部队大量兵力", "烈焰", "$利用火焰对单一敌人造成伤害", "火计", "$利用火焰对区域内的敌人造成伤害", "激励", "$激发士兵斗志，鼓舞士气", "混乱", "$扰乱敌人军心，降低士气", "闪击", "$利用骑兵的速度向敌人发起冲击", "强袭", "$凭借力量上的优势发出奋力一击", "乱箭", "$向目标区域展开连续的远程射击", "飞矢", "$在高速运动中向敌人发动射击", "调遣", "$使已完成行动的部队重新待命", "漩涡", "$在水域制造漩涡发起攻击", "落石", "$利用巨石对敌人发起冲击", "神行", "$在任何地形上的移动消耗同平地相同（本回合有效）", "迟缓", "$降低敌人移动力，持续三个回合", "蛊惑", "$暂时控制敌军1个回合（对敌方主将所在部队无效）", "冰山", "$指定区域内出现几座冰山，阻挡敌军行动", "策反", "$策动敌军士兵叛变，转而投靠我军", "伪装", "$3个回合内不被敌军发现，发起攻击后，伪装失效"};
    private int[] skillCosts = {0, 0, 0, 240, 15, 0, 0, 2, 3, 20, 1, 0, 4, 6, 12, 1, 0, 5, 5, 25, 0, 1, 8, 1, 25, 2, 0, 0, 5, 10, 1, 1, 4, 4, 20, 1, 1, 5, 5, 25, 1, 1, 5, 5, 25, 3, 1, 4, 5, 20, 0, 2, 0, 0, 15, 1, 0, 4, 6, 15, 1, 1, 4, 7, 10, 0, 3, 4, 1, 10, 4, 0, 5, 3, 18, 5, 1, 4, 7, 10, 0, 3, 4, 7, 10, 1, 2, 3, 7, 10, 0, 4, 3, 7, 10};

    // 道具数据（名称与说明交替）
    public final String[] itemNames = {"征兵旗", "$回复少量兵力", "禹王符", "$回复大量兵力", "老酒", "$回复少量技能", "丹药", "$回复大量技能", "人参", "$回复全部技能", "鸡腿", "$回复武将少量生命", "金枪药", "$回复武将大量生命", "树皮", "$增加一回合粮草", "野菜", "$增加三回合粮草", "金刚丸", "$回复全部兵力，战斗力增加两倍"};
    private byte[] cardUses;                // 道具数量
    private int[] attackTable = {0, 300, 0, 200, 1, 33, 1, 66, 1, 100, 2, 30, 2, 60, 3, 1, 3, 3, 4, 3};             // 道具参数表（每项两个值）

    private int conditionIndex;
    private int[] effects;                  // 8 组，每组 3 个值
    private int effectIndex;

    public final byte[][] tileMasks = {{40, 32, 84, 2}, {20, 0, 41, 82}, {17, 2, 41, 29, 104, 112}, {19, 4, 55}, {97, 60}, {40, 73, -120, -112}, {40, 35, 102, 120, -128}, {89, 67}, {17, 40, 93, 70}, {53}, {50, 4}, {40, 97, 28}, {42, 76}, {48, 56, 0}, {24, 16, 0}, {96, 48, 0}, {16, 32, 48, 0}, {40, 0}, {24, 0}, {48, 0}, {24, 0}, {96, 0}, {48, 0}, {48, 0}, {96, 0}, new byte[0], new byte[0], new byte[0], {96}, new byte[0], new byte[0], {48}, {40, 0}, {16, 0}};

    // 5x5 数值表
    private final int[] attackMasks = {0, 0, 40, 0, 0, 0, 60, 55, 60, 0, 40, 55, 0, 55, 40, 0, 60, 55, 60, 0, 0, 0, 40, 0, 0};

    // 9x9 数值表
    private final int[] terrainFlags = {0, 0, 0, 16640, 17152, 16640, 0, 0, 0, 0, 0, 0, 16640, 83724, 16640, 0, 0, 0, 0, 0, 0, 17672, 515367, 17672, 0, 0, 0, 16640, 16640, 17672, 449699, 523511, 449699, 17672, 16640, 16640, 17152, 83724, 515367, 523511, 19, 523511, 515367, 83724, 17152, 16640, 16640, 17672, 449699, 523511, 449699, 17672, 16640, 16640, 0, 0, 0, 17672, 515367, 17672, 0, 0, 0, 0, 0, 0, 16640, 83724, 16640, 0, 0, 0, 0, 0, 0, 16640, 17152, 16640, 0, 0, 0};

    // 3x3 十字形模板
    private final int[] adjacentPattern = {0, 1, 0, 1, 1, 1, 0, 1, 0};

    // 修正值表
    private final byte[] matchupA = {100, 70, 100, -126, 90, 110, 120, 100, 80, 80, 110, 80, 100, -126, 100, 80, 80, 110, 70, -126, 120, 100, 110, 80, 120, 90, 120, 90, 100, 80, 90, 115, -126, 115, 100, 100};
    private final byte[] matchupB = {100, 100, 100, 100, 100, 100, -126, 70, 110, 80, 120, 60, 120, 80, 105, 90, 110, 70, 80, 70, 70, 120, 90, 80, 80, 120, 80, 120, 80, 120, 90, 110, 90, 110, 90, 110, 50, 50, 50, 70, 40, 60};

    private boolean playerTurn;
    private int phase;                  // 回合阶段

    private byte[] script;                // 剧本数据
    private int scriptStart;                // 剧本起始位置
    private String[] conditionLabels;
    private byte[][] recordData;
    private String[][] labels;
    private int[][] terrainTypes;
    private byte[][][] mapData;
    private byte[] buffer;

    // 地图上的单位精灵
    private AnimatedSprite[] allyUnits;
    private AnimatedSprite[] enemyUnits;
    private final int[] movePoints = {3, 3, 3, 5, 4, 4, 4, 3, 4, 7, 4, 5, 7, 6, 6, 4, 4, 6, 4, 4, 4};
    private int[] costs;
    private int aliveCount;
    private int lives;
    private int difficulty;
    private int dragY;
    private int elapsedTime;
    private int capturedCount;
    private int bossCount;

    private int activeUnit;                 // 当前选中单位的索引
    private int[] targets;
    private int targetCount;
    private int state;                  // 当前状态
    private int nextState;                 // 下一状态
    private Cursor mapView;                 // 当前视图（指向地图光标）

    private String message;
    private byte[] blockFlags;
    private byte[] gameBytes;
    private int eventKey;
    private int focusX;
    private int focusY;
    private int attackMode;
    private int animFrame;
    private int animDelay;
    private int[] cooldowns;
    private byte[][] groups;
    private int backdropX;
    private int alertFlags;
    private int eventArg;
    private boolean gameOver;
    private byte[] reachable;
    private int searchIndex;
    private String[] menuItems = {"回合结束", "关卡说明", "保存游戏", "道具商店", "音乐", "游戏帮助", "返回菜单"}; // 游戏菜单项（7项）
    private int counterChance;
    private int aiMode;
    private int actionCount;
    private boolean strikeFlag;
    private boolean dodgeFlag;
    private String[] dialogLines; // 对话框文字行
    private int scrollPixels;
    private int stageId;
    private int bottomSprite;
    private int phase2;
    private int[] bonusValues;
    private int attackTargetCount;
    private int skillCount;
    private int activeCardSlots; // 数量大于 0 的道具种数
    private int rangeIndex;
    private int rangeSize;
    private static Random random = new Random();
    private int[] cooldowns2;

    public BattleScreen() {
        camera = new TileMap();
        bonusValues = new int[4];
        menuOrder = new int[130];
        bonusCounts = new byte[6];
        flags = new byte[12];
        cooldowns2 = new int[]{-1, -1, -1, -1};
    }

    public final void initialize() {
        camera.selectMap(stage);
        camera.setSpeed(6);
        effects = new int[24];
        for (int i = 0; i < 8; i++) effects[i * 3 + 2] = 4; // 初始计数=4
        targets = new int[9];
        columns = camera.getCols(); // 地图列数
        rows = camera.getRows(); // 地图行数
        tileHeight = camera.getTileHeight(); // 格子高度(像素)
        tileWidth = camera.getTileWidth(); // 格子宽度(像素)
        cursor = new Cursor();
        cursor.setFrame(6);
        mapView = cursor;
        blockFlags = new byte[41];
        gameBytes = camera.getKinds();
        eventKey = 1;
    }

    public final void reset() {
        cardUses = new byte[]{2, 0, 1, 0, 0, 0, 0, 0, 0, 0};
        gameOver = false;
        elapsed = 50;
        tickCount = 60;
        for (int i = 0; i < menuOrder.length; i++) menuOrder[i] = 0;
        for (int i = 0; i < bonusCounts.length; i++) bonusCounts[i] = 3;
        for (int i = 0; i < flags.length; i++) flags[i] = 0;
        activeCardSlots = 0;
        for (int i = 0; i < cardUses.length; i++)
            if (cardUses[i] > 0) activeCardSlots++;
        phase = 4;
        setState(13);
    }

    public final void loadGame(int slot, boolean fullLoad) {
        try {
            RecordStore store = RecordStore.openRecordStore("ki", true);

            byte[] record = store.getRecord(1 + slot * 6);
            elapsed = record[1] & 0xFF;
            tickCount = record[2] & 0xFF;
            if (fullLoad) {
                lives = record[3] & 0xFF;
                difficulty = record[4] & 0xFF;
                dragY = ((record[5] & 0xFF) << 24) + ((record[6] & 0xFF) << 16) + ((record[7] & 0xFF) << 8) + (record[8] & 0xFF);
                elapsedTime = ((record[9] & 0xFF) << 24) + ((record[10] & 0xFF) << 16) + ((record[11] & 0xFF) << 8) + (record[12] & 0xFF);
            }
            gameOver = (record[13] == 0);

            byte[] menuData = store.getRecord(2 + slot * 6);
            for (int i = 0; i < menuOrder.length; i++) {
                menuOrder[i] = ((menuData[(i * 2)] & 0xFF) << 8) + (menuData[(i * 2 + 1)] & 0xFF);
            }
            for (int i = 0; i < bonusCounts.length; i++) {
                bonusCounts[i] = menuData[(menuOrder.length * 2 + i)];
            }

            if (fullLoad) {
                byte[] effectData = store.getRecord(3 + slot * 6);
                int count = effectData[0];
                for (int i = 0; i < count; i++) {
                    cooldowns[i] = ((effectData[(i * 2 + 1)] & 0xFF) << 8) + (effectData[(i * 2 + 2)] & 0xFF);
                }
            }

            byte[] cardData = store.getRecord(4 + slot * 6);
            if (cardUses == null) {
                cardUses = new byte[cardData.length - flags.length];
            }
            activeCardSlots = 0;
            for (int i = 0; i < cardUses.length; i++) {
                cardUses[i] = (byte)(cardUses[i] + cardData[i]);
                if (cardUses[i] > 0) activeCardSlots++;
            }
            for (int i = 0; i < flags.length; i++) {
                flags[i] = fullLoad ? cardData[i + cardUses.length] : 0;
            }

            // 每组: 剩余回合、中心格子(2字节)、周围 8 格的位掩码
            for (int i = 0; i < 3; i++) {
                if (flags[i * 4] > 0) {
                    flags[i * 4]--;
                    if (flags[i * 4] != 0) {
                        int pos = ((flags[i * 4 + 1] & 0xFF) << 8) + (flags[i * 4 + 2] & 0xFF);
                        int centerY = pos / columns;
                        int centerX = pos % columns;
                        int bit = 0;
                        for (int dy = -1; dy < 2; dy++) {
                            for (int dx = -1; dx < 2; dx++) {
                                if ((dy != 0 || dx != 0) && (flags[i * 4 + 3] & (1 << bit++)) == 0) continue;
                                clearTile(centerX + dy, centerY + dx);
                            }
                        }
                    }
                }
            }

            if (fullLoad) {
                byte[] unitData = store.getRecord(5 + slot * 6);
                int count = unitData[0];
                int pos = 1;
                units = new General[count];
                for (int i = 0; i < count; i++) {
                    if (unitData[pos++] != 1) continue;
                    int targetX = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    int targetY = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    int hp = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    byte moveSpeed = unitData[pos++];
                    byte str = unitData[pos++];
                    int intel = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    int war = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    int pol = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    int loy = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    int soldiers = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    int troops = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    short targetType = (short)(((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF));
                    byte frameIdx = unitData[pos++];
                    byte age = unitData[pos++];
                    boolean autoMode = unitData[pos++] == 1;
                    byte floatTick = unitData[pos++];
                    byte facing = unitData[pos++];
                    byte groupId = unitData[pos++];
                    byte terrainType = unitData[pos++];
                    byte experience = unitData[pos++];
                    int coin = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    byte rank = unitData[pos++];
                    int exp = ((unitData[pos++] & 0xFF) << 24) + ((unitData[pos++] & 0xFF) << 16) + ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    int fromX = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    int fromY = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    byte reach = unitData[pos++];
                    byte level = unitData[pos++];
                    int supply = ((unitData[pos++] & 0xFF) << 8) + (unitData[pos++] & 0xFF);
                    units[i] = new General(targetX, targetY, hp, moveSpeed, str, intel, war, pol, loy, soldiers, troops,
                        frameIdx, age, facing, groupId, terrainType, experience, coin, rank, exp, fromX, fromY, level, supply);
                    units[i].setTargetIndex(targetType);
                    units[i].setAutoMode(autoMode);
                    units[i].setFloatTick(floatTick);
                    units[i].setReach(reach);
                    units[i].setCurrentHp(6);
                    if (units[i].hasSoldiers()) {
                        setTileFlags(fromX / tileWidth, fromY / tileHeight, terrainType);
                        if (units[i].isAutoMode()) {
                            capturedCount++;
                        } else {
                            aliveCount++;
                            if (units[i].isIdle()) {
                                bossCount++;
                                activeUnit = i;
                            }
                        }
                    }
                }
                byte[] scriptData = store.getRecord(6 + slot * 6);
                int idx = 1;
                int sp = scriptStart;
                for (int i = 0; i < script[scriptStart]; i++) {
                    byte type = script[++sp];
                    if (type == 1) {
                        script[++sp] = scriptData[idx++];
                        sp += 6;
                    } else if (type == 2) {
                        sp += 7;
                    } else if (type == 3) {
                        sp += 5;
                    } else if (type == 4) {
                        script[++sp] = scriptData[idx++];
                        sp += 7;
                    }
                }
                eventKey = scriptData[scriptData.length - 1];
                playerTurn = true;
                cursor.setPosition(units[activeUnit].getTargetX(), units[activeUnit].getTargetY());
                cursor.setSpeed(9);
                camera.scrollTo(cursor.getX(), cursor.getY());
                phase = 0;
                setState(0);
            } else {
                phase = 4;
                setState(13);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
