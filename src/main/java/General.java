/*
 * Models one battlefield unit with its stats, troops, food and timed status effects. Static tables
 * indexed by unit id supply the name, biography, base stats, growth type, stat row and movement
 * class, and setup or the long constructor copies them into the fields. setup must run before
 * resolveLevel, which reads the level offset that setup stored. Experience gains feed
 * addExperience, which levels up through growStats and refills troops and energy. tickStatus
 * counts down the effects packed into flags once per call. update steps the inherited action
 * state, and drawStatus paints floating numbers and status icons on top of the sprite.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Leans on inherited AnimatedSprite members (id, kind, tick, x, y, facing, direction, frame,
 * sheetIndex, sheetIndices, enemy, setAction), so kind is the action state that update and
 * drawStatus branch on.
 */
public final class General extends AnimatedSprite {
    /**
     * Indexed by unit id; its 34 entries line up with the 34 rows of unitData and the 34 entries
     * of moveTypes.
     */
    public static final String[] generalNames = {
        "\u5218\u90a6", "\u97e9\u4fe1", "\u5f20\u826f", "\u704c\u5a74", "\u6a0a\u54d9",
        "\u590f\u4faf\u5a74", "\u5468\u52c3", "\u66f9\u53c2", "\u9648\u5e73", "\u82f1\u5e03",
        "\u7ae0\u90af", "\u4e0a\u5b98\u6a2a", "\u8d75\u6a80", "\u9879\u7fbd", "\u8303\u589e",
        "\u9f99\u4e14", "\u949f\u79bb\u771b", "\u5f20\u9f7f", "\u5b63\u5e03", "\u9b4f\u8c79",
        "\u9648\u4f59", "\u8d75\u6b47", "\u7530\u5438", "\u5b54\u7199", "\u9648\u8d3a",
        "\u6b65\u5175", "\u6267\u621f\u5175", "\u5f13\u7bad\u5175", "\u529b\u58eb", "\u5f13\u9a91\u5175",
        "\u9a91\u5175", "\u5927\u5c06", "\u5112\u5c06", "\u8c0b\u58eb"
    };
    
    /**
     * Parallel to generalNames, one entry per unit id, returned by getDescription.
     */
    public static final String[] generalBios = {
        "\u706d\u79e6\u540e\uff0c\u906d\u9879\u7fbd\u6392\u6324\uff0c\u5c01\u81f3\u6c49\u4e2d\u4e3a\u738b\uff0c\u4e8e\u516c\u5143\u524d206\u5e74\u6311\u8d77\u695a\u6c49\u6218\u4e89\u3002",
        "\u4e00\u4ee3\u519b\u4e8b\u5947\u624d\uff0c\u5728\u9879\u7fbd\u519b\u4e2d\u4e0d\u5f97\u91cd\u7528\uff0c\u540e\u8f6c\u6295\u5218\u90a6\uff0c\u88ab\u5c01\u4e3a\u5927\u5c06\u3002",
        "\u706d\u79e6\u540e\u968f\u97e9\u738b\u4e1c\u53bb\uff0c\u97e9\u738b\u88ab\u9879\u7fbd\u6740\u5bb3\u540e\uff0c\u6295\u5954\u5218\u90a6\u3002",
        "\u521d\u4ee5\u8d29\u5356\u4e1d\u7ef8\u4e3a\u4e1a\uff0c\u540e\u968f\u5218\u90a6\u8f6c\u6218\u5404\u5730\uff0c\u9677\u9635\u5374\u654c\uff0c\u4ee5\u9a81\u52c7\u5584\u6218\u95fb\u540d\u5168\u519b\u3002",
        "\u5218\u90a6\u5fc3\u8179\uff0c\u5c60\u592b\u51fa\u8eab\uff0c\u5bf9\u5218\u90a6\u5fe0\u5fc3\u803f\u803f\uff0c\u6709\u4e07\u592b\u4e0d\u6321\u4e4b\u52c7\u3002",
        "\u4e0e\u5218\u90a6\u4e2a\u6027\u76f8\u4f3c\uff0c\u4e3a\u4eba\u70ed\u60c5\uff0c\u64c5\u957f\u4ea4\u9645\uff0c\u62a4\u536b\u5218\u90a6\u5de6\u53f3\u3002",
        "\u4e50\u5e08\uff0c\u4e3a\u4eba\u6734\u5b9e\u5fe0\u539a\uff0c\u521a\u76f4\u65e0\u79c1\uff0c\u4e0d\u82df\u8a00\u7b11\uff0c\u4ece\u5c0f\u4e60\u6b66\uff0c\u6280\u827a\u9ad8\u8d85\u3002",
        "\u6027\u683c\u5916\u5411\u7387\u771f\uff0c\u5c11\u865a\u4f2a\u4e4b\u5fc3\uff0c\u66fe\u4e3a\u6c9b\u53bf\u72f1\u63be\uff0c\u540e\u968f\u5218\u90a6\u8d77\u4e49\uff0c\u6218\u529f\u663e\u8d6b\u3002",
        "\u8db3\u667a\u591a\u8c0b\uff0c\u521d\u4e3a\u9879\u7fbd\u624b\u4e0b\u8c0b\u58eb\uff0c\u4f46\u4e0d\u88ab\u91cd\u7528\uff0c\u540e\u6295\u9760\u5218\u90a6\u3002",
        "\u9879\u7fbd\u624b\u4e0b\u5934\u53f7\u731b\u5c06\uff0c\u4e3a\u4eba\u51f6\u6b8b\uff0c\u540e\u88ab\u5218\u90a6\u62c9\u62e2\u5171\u540c\u5bf9\u4ed8\u9879\u7fbd\u3002",
        "\u79e6\u56fd\u65e7\u5c06\uff0c\u6295\u964d\u9879\u7fbd\u540e\u88ab\u5c01\u4e3a\u96cd\u738b\uff0c\u9547\u5b88\u5e9f\u4e18\uff0c\u54b8\u9633\u3002",
        "\u7ae0\u90af\u624b\u4e0b\u7684\u4e00\u5458\u667a\u5c06\uff0c\u6587\u6b66\u53cc\u5168\uff0c\u606a\u5b88\u4fe1\u7528\u3002",
        "\u76d7\u8d3c\u51fa\u8eab\uff0c\u6b66\u827a\u9ad8\u5f3a\uff0c\u66fe\u591a\u6b21\u62e6\u622a\u6c49\u519b\u7269\u8d44\u3002",
        "\u897f\u695a\u9738\u738b\uff0c\u695a\u56fd\u540d\u5c06\u9879\u71d5\u4e4b\u540e\uff0c\u52c7\u731b\u8fc7\u4eba\uff0c\u529b\u80fd\u4e3e\u9f0e\u3002",
        "\u9879\u7fbd\u91cd\u8981\u7684\u8c0b\u58eb\uff0c\u88ab\u9879\u7fbd\u5c0a\u4e3a\u201c\u4e9a\u7236\u201d\uff0c\u88ab\u9648\u5e73\u79bb\u95f4\u540e\u906d\u9879\u7fbd\u5f03\u7528\u3002",
        "\u695a\u519b\u5927\u5c06\uff0c\u4ee5\u4f5c\u6218\u52c7\u731b\u8457\u79f0\uff0c\u8ddf\u968f\u9879\u7fbd\u5c61\u7acb\u6218\u529f\u3002",
        "\u9879\u7fbd\u624b\u4e0b\u5927\u5c06\uff0c\u4e3a\u4eba\u5fe0\u4e49\uff0c\u4e0e\u97e9\u4fe1\u4ea4\u597d\uff0c\u695a\u6c49\u4e89\u9738\u65f6\uff0c\u591a\u6b21\u91cd\u521b\u6c49\u519b\u3002",
        "\u7ae0\u90af\u90e8\u5c06\uff0c\u4e3a\u4eba\u5fe0\u4e49\u3002",
        "\u695a\u519b\u5927\u5c06\uff0c\u4e3a\u4eba\u597d\u901e\u610f\u6c14\uff0c\u7231\u6253\u62b1\u4e0d\u5e73\uff0c\u8bb2\u4fe1\u4e49\u4e00\u8bfa\u5343\u91d1\u3002",
        "\u9b4f\u738b\uff0c\u540e\u52a0\u5165\u6c49\u519b\u9635\u8425\uff0c\u5f6d\u57ce\u5175\u8d25\u540e\u8f6c\u6295\u9879\u7fbd\u3002",
        "\u8d75\u56fd\u5927\u5c06\uff0c\u56e0\u4e0e\u6295\u9760\u5218\u90a6\u7684\u5f20\u8033\u6709\u4ec7\uff0c\u5bfc\u81f4\u4e0e\u6c49\u519b\u51b3\u88c2\u3002",
        "\u8d75\u56fd\u541b\u4e3b\uff0c\u540c\u9f50\u56fd\u8054\u624b\u4e0e\u695a\u6c49\u5f62\u6210\u9f0e\u8db3\u4e4b\u52bf\u3002",
        "\u9f50\u56fd\u5927\u5c06\uff0c\u9547\u5b88\u5317\u65b9\u519b\u4e8b\u91cd\u9547\u5343\u4e58\uff0c\u5e38\u7387\u961f\u6e38\u51fb\u6c49\u519b\u8865\u7ed9\u3002",
        "\u97e9\u4fe1\u624b\u4e0b\u5927\u5c06\uff0c\u968f\u540c\u97e9\u4fe1\u80cc\u53db\u5218\u90a6\u3002",
        "\u97e9\u4fe1\u624b\u4e0b\u5927\u5c06\uff0c\u968f\u540c\u97e9\u4fe1\u80cc\u53db\u5218\u90a6\u3002",
        "\u6218\u4e89\u4e2d\u6700\u5e38\u89c1\u7684\u5175\u79cd\uff0c\u4ee5\u77ed\u5175\u5668\u4e3a\u4e3b\uff0c\u914d\u6709\u76fe\u724c\uff0c\u5bf9\u5f13\u7bad\u5175\u6709\u4e00\u5b9a\u7684\u4f18\u52bf\u3002",
        "\u4ee5\u957f\u621f\u4e3a\u4f5c\u6218\u6b66\u5668\uff0c\u5728\u5f13\u7bad\u5175\u9762\u524d\u5904\u4e8e\u7edd\u5bf9\u4e0b\u98ce\uff0c\u5bf9\u4ed8\u9a91\u5175\u5177\u6709\u4e00\u5b9a\u4f18\u52bf\u3002",
        "\u5177\u6709\u8fdc\u7a0b\u653b\u51fb\u80fd\u529b\uff0c\u8eab\u62ab\u8f7b\u7532\u80fd\u9002\u5e94\u5404\u79cd\u4f5c\u6218\u6761\u4ef6\uff0c\u5bf9\u6267\u621f\u5175\u5360\u4f18\u3002",
        "\u8f7b\u88c5\u6b65\u5175\uff0c\u867d\u5f92\u624b\u4f5c\u6218\uff0c\u4f46\u5176\u653b\u51fb\u5177\u6709\u5f88\u5f3a\u7684\u4fb5\u8d8a\u6027\uff0c\u5c5e\u4e8e\u7cbe\u9510\u90e8\u961f\u3002",
        "\u517c\u5907\u8fdc\u7a0b\u653b\u51fb\u80fd\u529b\u548c\u8f83\u5f3a\u7684\u673a\u52a8\u529b\uff0c\u5176\u653b\u51fb\u8f83\u666e\u901a\u5f13\u7bad\u5175\u66f4\u4e3a\u51f6\u731b\u3002",
        "\u673a\u52a8\u529b\u5f3a\uff0c\u4f46\u53d7\u5730\u5f62\u5f71\u54cd\u5927\uff0c\u6709\u5f88\u5f3a\u7684\u51b2\u51fb\u529b\uff0c\u5bf9\u6b65\u5175\u6709\u8f83\u5927\u4f18\u52bf\u3002",
        "\u62e5\u6709\u4e30\u5bcc\u7684\u4f5c\u6218\u7ecf\u9a8c\u548c\u9886\u5bfc\u624d\u80fd\uff0c\u4f5c\u6218\u52c7\u731b\u3002",
        "\u517c\u5907\u8f83\u9ad8\u7684\u7edf\u7387\u4e0e\u667a\u529b\uff0c\u4e0e\u5927\u5c06\u7684\u52c7\u731b\u4e0d\u540c\u5112\u5c06\u66f4\u5584\u7528\u8ba1\u8c0b\u3002",
        "\u8f85\u4f50\u4e3b\u5c06\u51fa\u8c0b\u5212\u7b56\uff0c\u7edf\u7387\u529b\u76f8\u5bf9\u8f83\u5f31\uff0c\u4f46\u901a\u8fc7\u8ba1\u8c0b\u5f25\u8865\u4e86\u5176\u4e0d\u8db3\u3002"
    };
    
    /**
     * Read by setup as initialLevels[id] only for a player unit with id below 13 that is given no
     * positive level.
     */
    public static final byte[] initialLevels = {
        2, 2, 3, 1, 1, 1, 1, 1, 4, 6
    };
    
    // Ten bytes per growth type: roll thresholds paired with the stat increment they grant.
    private static final byte[] levelUpTable = {
        15, 2, 40, 4, 70, 2, 85, 3, 100, 3,
        20, 2, 35, 2, 50, 3, 75, 2, 100, 3,
        30, 3, 50, 3, 65, 3, 80, 3, 100, 2
    };
    
    /**
     * Six rows of three, chosen by unitData byte 8: column 0 is returned by getBaseSpeed, column 1
     * scales soldiers in getCombatPower and column 2 becomes soldierType in setup.
     */
    private static final byte[] statTable = {
        17, 16, 25,
        25, 19, 30,
        17, 16, 26,
        20, 17, 27,
        24, 18, 28,
        21, 19, 29
    };
    
    // Nine bytes per unit: growth type, base stats, and the statTable row at index 8.
    private static final byte[] unitData = {
        2, 80, 75, 71, 69, 82, -116, 35, 1,
        2, 82, 77, 73, 81, 88, -108, 32, 1,
        0, 71, 65, 57, 94, 68, -76, 51, 0,
        1, 84, 88, 88, 60, 70, 125, 30, 1,
        1, 89, 91, 90, 48, 61, -126, 33, 4,
        1, 78, 80, 82, 60, 66, -128, 33, 5,
        1, 79, 78, 81, 53, 63, -101, 55, 0,
        2, 90, 81, 75, 64, 76, -116, 42, 3,
        0, 66, 74, 62, 93, 66, -96, 42, 3,
        1, 94, 98, 94, 63, 80, -34, 30, 1,
        2, 86, 70, 69, 72, 90, -126, 28, 1,
        0, 75, 78, 62, 84, 68, -116, 48, 0,
        1, 79, 82, 84, 51, 68, 120, 31, 5,
        2, 93, 95, 96, 60, 86, -93, 40, 1,
        0, 71, 68, 54, 93, 80, -106, 40, 3,
        1, 89, 92, 93, 58, 73, -101, 40, 1,
        2, 88, 90, 85, 70, 86, -103, 40, 1,
        1, 82, 79, 78, 53, 70, -121, 30, 1,
        1, 84, 86, 87, 60, 69, -111, 35, 1,
        2, 76, 80, 69, 66, 79, -108, 35, 1,
        2, 80, 75, 71, 73, 81, -96, 45, 1,
        2, 72, 74, 63, 61, 70, -126, 30, 1,
        2, 82, 76, 64, 62, 77, 120, 30, 1,
        1, 84, 80, 82, 63, 64, -126, 28, 3,
        2, 76, 69, 64, 71, 77, -126, 30, 2,
        3, 71, 74, 68, 58, 70, -116, 50, 0,
        3, 73, 72, 66, 60, 69, -116, 50, 2,
        3, 74, 78, 72, 61, 73, -126, 40, 3,
        3, 84, 83, 81, 53, 62, 122, 30, 4,
        3, 75, 77, 80, 66, 67, 118, 30, 5,
        3, 79, 81, 75, 64, 74, 120, 30, 1,
        2, 85, 83, 80, 68, 80, 125, 30, 1,
        2, 81, 83, 81, 53, 78, 122, 30, 5,
        2, 72, 68, 60, 80, 72, -116, 45, 3
    };
    
    /**
     * Only the values 0, 1 and 2 occur, so the switches in setup and the constructor always set
     * baseMove: 12 for 0, 9 for 1 or 2.
     */
    public static final byte[] moveTypes = {
        0, 0, 2, 0, 1, 0, 2, 1, 1, 0, 0, 2, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 2, 2, 1, 1, 0, 0, 0, 0, 2
    };
    
    /**
     * Rises one pixel per drawStatus call while a delta floats, and is reset to 0 whenever
     * lastDelta changes.
     */
    private byte floatTick;
    private int currentHp;
    private int maxHp;
    private int currentMp;
    private int maxMp;
    private int attack;
    private int intellect;
    private int command;
    /**
     * Never drops below zero through loseSoldiers or reduceSoldiers, and is capped by maxSoldiers
     * in recruit.
     */
    private int soldiers;
    private int maxSoldiers;
    private int energy;
    private int level;
    private int experience;
    /**
     * Acts as a percentage bonus in getCombatPower and is averaged across old and new soldiers in
     * recruit.
     */
    private int troopExperience;
    private int soldierType;
    /**
     * Stored raw. Reads go through getMorale, which clamps the value to 40..150.
     */
    private int morale;
    /**
     * Holds -1 when no script is attached, which is what hasDefeatScript tests.
     */
    private int defeatScript;
    private int food;
    private int maxFood;
    private String name;
    private int slot;
    private int baseMove;
    /**
     * Subtracted from baseMove in getMoveRange. A negative value raises the range instead.
     */
    private int movePenalty;
    // Byte 0: move penalty turns, byte 1: disguise turns, byte 2: charm turns, byte 3: power boost (金刚丸).
    private int flags;
    private int moveType;
    private int targetX;
    private int targetY;
    /**
     * The signed amount drawStatus floats above the unit: gains are shown with a plus sign, losses
     * as they are.
     */
    private int lastDelta;
    /**
     * Counts drawStatus calls while the level-up label is shown. The label ends at 20.
     */
    private byte upgradeTick;
    private boolean upgradeFlash;
    /**
     * Set to 2 by setup and only ever raised by setReach.
     */
    private int reach;
    
    public final void setFlashing(boolean flashing) {
        upgradeFlash = flashing;
    }
    
    /**
     * Builds a fresh unit. Player units with id below 13 and a positive levelArg take their stats
     * from the arguments. All others take them from unitData, and those auto or id 13+ units store
     * levelArg + 40 so that resolveLevel can turn it into a level relative to the battle average.
     */
    public final void setup(int posX, int posY, int id, int troopExperienceArg, int maxHpArg, int maxMpArg, int attackArg, int intellectArg, int commandArg, int maxSoldiersArg, int slotArg, int levelArg, int experienceArg, boolean autoModeArg, int foodArg) {
        this.id = id;
        // The unit's stat row comes from unitData byte 8. For id 0, byte 8 is 1, so this reads
        // statTable[5] = 30.
        this.soldierType = statTable[unitData[id * 9 + 8] * 3 + 2];
        this.morale = 100;
        // isAutoMode reads this inherited flag on the next lines, so it must be assigned before
        // the useTable test.
        this.enemy = autoModeArg;
        super.setPosition(posX, posY);
        this.slot = slotArg;
        this.targetX = posX;
        this.targetY = posY;
        this.experience = experienceArg;
        this.facing = 1;
        this.defeatScript = -1;
        this.reach = 2;
        boolean useTable = isAutoMode() || id >= 13 || levelArg <= 0;
        if (useTable) {
            // The & 255 reads each byte as unsigned. For id 0, byte 6 is -116, which becomes 140
            // maxSoldiers.
            this.maxHp = unitData[id * 9 + 1] & 255;
            this.maxMp = unitData[id * 9 + 2] & 255;
            this.attack = unitData[id * 9 + 3] & 255;
            this.intellect = unitData[id * 9 + 4] & 255;
            this.command = unitData[id * 9 + 5] & 255;
            this.maxSoldiers = unitData[id * 9 + 6] & 255;
            this.troopExperience = 0;
            if (isAutoMode() || id >= 13) {
                // For example, levelArg -2 gives 38 here, and resolveLevel with average level 5
                // later turns it into 3.
                this.level = levelArg + 40;
            } else {
                this.level = initialLevels[id];
            }
        } else {
            this.level = levelArg;
            this.maxHp = maxHpArg;
            this.maxMp = maxMpArg;
            this.attack = attackArg;
            this.intellect = intellectArg;
            this.command = commandArg;
            this.maxSoldiers = maxSoldiersArg;
            this.troopExperience = troopExperienceArg;
        }
        // The unit starts at full health, MP and troops.
        this.currentHp = this.maxHp;
        this.currentMp = this.maxMp;
        this.soldiers = this.maxSoldiers;
        // Computed after the stats are filled in, because calcMaxEnergy reads intellect and level.
        this.energy = calcMaxEnergy();
        // Current and maximum food start equal, so addFood has no room until food is spent.
        this.food = foodArg;
        this.maxFood = foodArg;
        this.name = generalNames[id];
        this.sheetIndex = sheetIndices[id];
        this.moveType = moveTypes[id];
        switch (this.moveType) {
            case 0:
                this.baseMove = 12;
                break;
            case 1:
                this.baseMove = 9;
                break;
            case 2:
                this.baseMove = 9;
                break;
        }
    }
    
    /**
     * Shifts the stored level by averageLevel - 40 and clamps it to 1..12. It then applies
     * growStats level - 1 times, so a level-1 unit keeps its base stats, and refills every pool to
     * the new maximums. Example: level 38, averageLevel 5 gives 3, so two growth rolls. Troop
     * experience follows the level gap: averageExperience 10, level 3, averageLevel 5 gives max(0,
     * 10 + 3 - 5) = 8.
     */
    public final void resolveLevel(int averageLevel, int averageExperience) {
        this.level += averageLevel - 40;
        if (this.level > 12) {
            this.level = 12;
        } else if (this.level < 1) {
            this.level = 1;
        }
        for (int n = 0; n < this.level - 1; n++) {
            growStats();
        }
        this.currentHp = this.maxHp;
        this.currentMp = this.maxMp;
        this.soldiers = this.maxSoldiers;
        this.energy = calcMaxEnergy();
        this.troopExperience = Math.max(0, averageExperience + this.level - averageLevel);
    }
    
    /**
     * True for levels 1 through 20 inclusive.
     */
    public final boolean isValidLevel() {
        return this.level < 21 && this.level > 0;
    }
    
    public General() {
    }
    
    /**
     * Restores a unit field by field, for example from saved state, without consulting unitData.
     * actionArg goes straight into the inherited kind, and the target is set equal to the
     * position, so a restored moving unit stops on its first update.
     */
    public General(int soldiersArg, int maxSoldiersArg, int energyArg, int levelArg, int experienceArg, int currentHpArg, int maxHpArg, int currentMpArg, int maxMpArg, int intellectArg, int commandArg, int foodArg, int maxFoodArg, int id, int actionArg, int slotArg, int soldierTypeArg, int troopExperienceArg, int movePenaltyArg, int flagsArg, int posXArg, int posYArg, int moraleArg, int attackArg) {
        this.soldiers = soldiersArg;
        this.maxSoldiers = maxSoldiersArg;
        this.energy = energyArg;
        this.level = levelArg;
        this.experience = experienceArg;
        this.currentHp = currentHpArg;
        this.maxHp = maxHpArg;
        this.currentMp = currentMpArg;
        this.maxMp = maxMpArg;
        this.intellect = intellectArg;
        this.command = commandArg;
        this.food = foodArg;
        this.maxFood = maxFoodArg;
        this.id = id;
        this.kind = actionArg;
        this.slot = slotArg;
        this.soldierType = soldierTypeArg;
        this.troopExperience = troopExperienceArg;
        this.movePenalty = movePenaltyArg;
        this.flags = flagsArg;
        this.x = posXArg;
        this.y = posYArg;
        this.targetX = posXArg;
        this.targetY = posYArg;
        this.morale = moraleArg;
        this.attack = attackArg;
        this.name = generalNames[id];
        this.sheetIndex = sheetIndices[id];
        this.moveType = moveTypes[id];
        switch (this.moveType) {
            case 0:
                this.baseMove = 12;
                break;
            case 1:
                this.baseMove = 9;
                break;
            case 2:
                this.baseMove = 9;
                break;
        }
    }
    
    public final boolean hasSoldiers() {
        return this.soldiers > 0;
    }
    
    /**
     * Switches to action 1 and converts tile coordinates to pixels. For example, col 3 with
     * tileWidth 16 gives targetX 48. update then moves the sprite until x and y reach the target.
     */
    public final void setTargetPos(int col, int row, int tileWidth, int tileHeight) {
        setAction(1);
        this.targetX = col * tileWidth;
        this.targetY = row * tileHeight;
    }
    
    /**
     * Steps the action state held in kind. In action 1 it moves until the target is reached, then
     * returns to 0. Actions 2, 4 and 11 fall back to 0, actions 7, 8, 12 and 13 to 3, and action 9
     * to 5, each once the inherited tick drops below zero. Any other kind is left unchanged here.
     */
    @Override
    public final void update() {
        switch (this.kind) {
            case 1:
                if (this.x == this.targetX && this.y == this.targetY) {
                    setAction(0);
                } else {
                    super.update();
                    // A zero direction keeps the previous facing. Otherwise facing is the
                    // direction shifted down by one.
                    if (this.direction != 0) {
                        this.facing = this.direction - 1;
                    }
                }
                break;
            case 2:
            case 4:
            case 11:
                if (this.tick < 0) {
                    setAction(0);
                }
                break;
            case 7:
            case 8:
            case 12:
            case 13:
                if (this.tick < 0) {
                    setAction(3);
                }
                break;
            case 9:
                if (this.tick < 0) {
                    setAction(5);
                }
                break;
        }
    }
    
    /**
     * Shares the inherited enemy flag with setCharmed and tickStatus, which also write it.
     */
    public final void setAutoMode(boolean autoMode) {
        this.enemy = autoMode;
    }
    
    public final boolean isAutoMode() {
        return this.enemy;
    }
    
    public final boolean isIdle() {
        return this.kind == 0;
    }
    
    /**
     * Passing true puts the unit in action 0, which isIdle tests. Passing false puts it in action
     * 3.
     */
    public final void setReady(boolean ready) {
        setAction(ready ? 0 : 3);
    }
    
    /**
     * A unit with no food cannot move. Otherwise, for example, baseMove 12 with movePenalty 4
     * gives 8, and a penalty of -3 gives 15.
     */
    public final int getMoveRange() {
        return this.food > 0 ? this.baseMove - this.movePenalty : 0;
    }
    
    public final int getSlot() {
        return this.slot;
    }
    
    public final int getId() {
        return this.id;
    }
    
    public final int getMoveType() {
        return this.moveType;
    }
    
    /**
     * Returns the same unitData byte 8 as getUnitCategory, which is also the row index into
     * statTable.
     */
    public final int getUnitClass() {
        return unitData[this.id * 9 + 8];
    }
    
    /**
     * The loss is clamped to the current count, so soldiers stops at zero. Example: 30 soldiers
     * hit for 50 gives lastDelta -30, soldiers 0 and action 7, while a survivor gets action 8.
     */
    public final void loseSoldiers(int count) {
        this.lastDelta = -Math.min(this.soldiers, count);
        this.floatTick = 0;
        this.soldiers += this.lastDelta;
        setAction(hasSoldiers() ? 8 : 7);
    }
    
    /**
     * Same clamped loss and floating delta as loseSoldiers, but the action state is left alone.
     */
    public final void reduceSoldiers(int count) {
        this.lastDelta = -Math.min(this.soldiers, count);
        this.floatTick = 0;
        this.soldiers += this.lastDelta;
    }
    
    /**
     * Only raises reach. A smaller value is ignored.
     */
    public final void setReach(int reachValue) {
        if (this.reach < reachValue) {
            this.reach = reachValue;
        }
    }
    
    public final int getReach() {
        return this.reach;
    }
    
    public final void setDefeatScript(int offset) {
        this.defeatScript = offset;
    }
    
    public final boolean hasDefeatScript() {
        return this.defeatScript >= 0;
    }
    
    public final int getDefeatScript() {
        return this.defeatScript;
    }
    
    public final void clearDefeatScript() {
        this.defeatScript = -1;
    }
    
    /**
     * Accepts only what fits under maxFood and returns the amount taken. Example: maxFood 100,
     * food 90, amount 25 stores 10 and returns 10.
     */
    public final int addFood(int amount) {
        int foodCapacity = this.maxFood - this.food;
        int toTransfer = Math.min(foodCapacity, amount);
        this.food += toTransfer;
        return toTransfer;
    }
    
    /**
     * Spends one unit of food per call and returns false, changing nothing, when food is already
     * zero or less.
     */
    public final boolean consumeFood() {
        if (this.food > 0) {
            this.food--;
            return true;
        }
        return false;
    }
    
    /**
     * Not clamped, so food can go below zero. getMoveRange and getCombatPower treat any value of
     * zero or less as empty.
     */
    public final void useFood(int amount) {
        this.food -= amount;
    }
    
    public final int getCurrentHp() {
        return this.currentHp;
    }
    
    public final int getMaxHp() {
        return this.maxHp;
    }
    
    /**
     * Clamped so currentHp stops at zero.
     */
    public final void reduceCurrentHp(int amount) {
        this.currentHp -= Math.min(this.currentHp, amount);
    }
    
    /**
     * Clamped so currentHp stops at maxHp.
     */
    public final void healHp(int amount) {
        this.currentHp += Math.min(amount, this.maxHp - this.currentHp);
    }
    
    public final int getCurrentMp() {
        return this.currentMp;
    }
    
    public final int getMaxMp() {
        return this.maxMp;
    }
    
    public final int getAttack() {
        return this.attack;
    }
    
    public final int getIntellect() {
        return this.intellect;
    }
    
    public final int getCommand() {
        return this.command;
    }
    
    public final int getSoldiers() {
        return this.soldiers;
    }
    
    public final int getMaxSoldiers() {
        return this.maxSoldiers;
    }
    
    public final int getSoldierType() {
        return this.soldierType;
    }
    
    public final String getName() {
        return this.name;
    }
    
    public final int getLevel() {
        return this.level;
    }
    
    public final int getExperience() {
        return this.experience;
    }
    
    public final int getFood() {
        return this.food;
    }
    
    /**
     * Evaluated left to right in integer arithmetic: soldiers × statTable column 1 × (100 +
     * troopExperience) / 1000 × clamped morale × command / 8000 × power factor. Example for id 0
     * at base: 140 × 19 × 100 / 1000 = 266, then × 100 × 82 / 8000 = 272. With no food the result
     * is 0, and a power boost triples it.
     */
    public final int getCombatPower() {
        return this.food <= 0 ? 0 : this.soldiers * statTable[unitData[this.id * 9 + 8] * 3 + 1] * (100 + this.troopExperience) / 1000 * getMorale() * this.command / 8000 * getPowerFactor();
    }
    
    public final int getEnergy() {
        return this.energy;
    }
    
    /**
     * Example for id 0 at level 2 with intellect 69: 69/3 = 23, plus max(39 × 2 / 10, 1) = 7,
     * giving 30. Intellect of 30 or less makes the second term 1.
     */
    public final int calcMaxEnergy() {
        return this.intellect / 3 + Math.max((this.intellect - 30) * this.level / 10, 1);
    }
    
    public final int getMaxFood() {
        return this.maxFood;
    }
    
    /**
     * Units without soldiers gain nothing. Auto units and ids 13+ accumulate experience but never
     * level here. At 100 or more a unit below level 12 gains one level and keeps the surplus, so
     * 130 becomes 30. growStats runs before the refills so that recruit and restoreEnergy see the
     * new maximums. At level 12 experience is pinned at 100.
     */
    public final void addExperience(int amount) {
        if (!hasSoldiers()) {
            return;
        }
        this.experience += amount;
        if (isAutoMode() || this.id >= 13 || this.experience < 100) {
            return;
        }
        if (this.level < 12) {
            this.level++;
            growStats();
            recruit(this.maxSoldiers / 2);
            restoreEnergy(getMaxSoldiers());
            this.experience -= 100;
            this.upgradeFlash = true;
            this.upgradeTick = 0;
        } else {
            this.experience = 100;
        }
    }
    
    /**
     * Rolls three stat gains from the unit's ten-byte block in levelUpTable. Growth type 3 picks a
     * block at random on each call. Each roll from randomRange(0, 99) is compared against rising
     * thresholds. For type 0: below 15 gives +2 maxHp, below 40 gives +4 maxMp, below 70 gives +2
     * attack, below 85 gives +3 intellect, and anything else gives +3 command. Afterward
     * maxSoldiers grows by a truncated tenth, so 140 becomes 154.
     */
    private void growStats() {
        int type = unitData[this.id * 9] == 3 ? BattleScreen.randomRange(0, 2) : unitData[this.id * 9];
        for (int n = 0; n < 3; n++) {
            int roll = BattleScreen.randomRange(0, 99);
            if (roll < levelUpTable[type * 10]) {
                addMaxHp(levelUpTable[type * 10 + 1]);
            } else if (roll < levelUpTable[type * 10 + 2]) {
                addMaxMp(levelUpTable[type * 10 + 3]);
            } else if (roll < levelUpTable[type * 10 + 4]) {
                this.attack += levelUpTable[type * 10 + 5];
            } else if (roll < levelUpTable[type * 10 + 6]) {
                this.intellect += levelUpTable[type * 10 + 7];
            } else {
                this.command += levelUpTable[type * 10 + 9];
            }
        }
        this.maxSoldiers += this.maxSoldiers / 10;
    }
    
    /**
     * Adds up to the free troop space. Troop experience becomes a weighted average in which new
     * soldiers count as zero. Example: 50 soldiers at 20 plus 50 recruits gives 1000 / 100 = 10.
     */
    public final void recruit(int amount) {
        this.lastDelta = Math.min(amount, this.maxSoldiers - this.soldiers);
        this.floatTick = 0;
        int total = this.soldiers * this.troopExperience;
        this.soldiers += this.lastDelta;
        this.troopExperience = total / this.soldiers;
        setAction(8);
    }
    
    /**
     * Capped by calcMaxEnergy, which depends on the current level and intellect. Action 8 makes
     * drawStatus show the gain.
     */
    public final void restoreEnergy(int amount) {
        this.lastDelta = Math.min(amount, calcMaxEnergy() - this.energy);
        this.floatTick = 0;
        this.energy += this.lastDelta;
        setAction(8);
    }
    
    /**
     * Clamped so energy stops at zero.
     */
    public final void reduceEnergy(int amount) {
        this.energy -= Math.min(this.energy, amount);
    }
    
    /**
     * A positive penalty replaces the current one only if it is at least as large, so a weaker
     * slow cannot shorten a stronger one. Its turn count in byte 0 is kept if already longer.
     * Example: penalty 3 for 2 turns, then penalty 5 for 1 turn, gives penalty 5 lasting 2 turns.
     * A negative penalty, which is a bonus, always overwrites both values.
     */
    public final void setMovePenalty(int penalty, int turns) {
        this.lastDelta = -penalty;
        this.floatTick = 0;
        if (penalty < 0 || this.movePenalty <= penalty) {
            this.movePenalty = penalty;
            if (penalty < 0 || (this.flags & 255) < turns) {
                this.flags = (this.flags & -256) | (turns & 255);
            }
        }
    }
    
    /**
     * Turns a wanted range into a penalty. Example: baseMove 9 with range 12 gives penalty -3, so
     * getMoveRange returns 12.
     */
    public final void setMoveRange(int range, int turns) {
        setMovePenalty(this.baseMove - range, turns);
    }
    
    /**
     * Counts down each timed byte of flags by one. The low-byte decrement uses flags-- and cannot
     * borrow from byte 1, because it only runs while that byte is positive. When the move timer
     * hits zero the penalty is cleared. When the charm timer hits zero the unit reverts to auto
     * mode and the method returns true, the only case that returns true. Byte 3 is never counted
     * down here.
     */
    public final boolean tickStatus() {
        boolean expired = false;
        if ((this.flags & 255) > 0) {
            this.flags--;
            if ((this.flags & 255) == 0) {
                this.movePenalty = 0;
            }
        }
        if ((this.flags >> 16 & 255) > 0) {
            this.flags -= 65536;
            if ((this.flags >> 16 & 255) == 0) {
                this.enemy = true;
                expired = true;
            }
        }
        if ((this.flags >> 8 & 255) > 0) {
            this.flags -= 256;
        }
        return expired;
    }
    
    public final int getMovePenalty() {
        return this.movePenalty;
    }
    
    public final int getStatusFlags() {
        return this.flags;
    }
    
    public final void setStatusFlags(int flags) {
        this.flags = flags;
    }
    
    /**
     * Example: raw morale 20 reads as 40, and 180 reads as 150.
     */
    public final int getMorale() {
        if (this.morale < 40) {
            return 40;
        }
        return this.morale > 150 ? 150 : this.morale;
    }
    
    /**
     * Floors at 10 but has no upper bound. The read-side clamp in getMorale handles the top.
     */
    public final void addMorale(int amount) {
        this.morale += amount;
        if (this.morale < 10) {
            this.morale = 10;
        }
    }
    
    /**
     * Keeps currentMp within 0..maxMp for gains and losses alike.
     */
    public final void addMp(int amount) {
        this.currentMp += amount;
        if (this.currentMp > this.maxMp) {
            this.currentMp = this.maxMp;
        } else if (this.currentMp < 0) {
            this.currentMp = 0;
        }
    }
    
    /**
     * Returns column 0 of the statTable row selected by unitData byte 8.
     */
    public final int getBaseSpeed() {
        return statTable[unitData[this.id * 9 + 8] * 3];
    }
    
    public final int getUnitCategory() {
        return unitData[this.id * 9 + 8];
    }
    
    public final int getTroopExperience() {
        return this.troopExperience;
    }
    
    public final void addTroopExperience(int amount) {
        this.troopExperience += amount;
    }
    
    private void addMaxMp(int amount) {
        this.maxMp += amount;
    }
    
    private void addMaxHp(int amount) {
        this.maxHp += amount;
    }
    
    /**
     * Lets other code float an arbitrary number over the unit, restarting the rise from zero.
     */
    public final void setLastDelta(int delta) {
        this.lastDelta = delta;
        this.floatTick = 0;
    }
    
    public static String getNameAt(int index) {
        return generalNames[index];
    }
    
    /**
     * Meant to be called once per frame. A pending level-up label takes priority: it rises one
     * pixel every two calls and ends after 20 calls. During actions 7, 8, 11 and 12 the last delta
     * floats upward, green (0x00FF00) when positive and red (0xFF0000) otherwise. Otherwise a unit
     * with soldiers blinks an icon for each active effect: power boost, disguise and charm.
     */
    public final void drawStatus(Graphics graphics, int px, int py) {
        if (this.upgradeFlash && this.soldiers > 0) {
            graphics.setClip(0, 0, 176, 208);
            GameScreen.drawOutlinedText(graphics, "\u5347\u7ea7", px, py - this.upgradeTick++ / 2 - 3, 65280, 0, 36);
            if (this.upgradeTick == 20) {
                this.upgradeFlash = false;
            }
        } else {
            if (this.kind == 7 || this.kind == 8 || this.kind == 11 || this.kind == 12) {
                if (this.lastDelta > 0) {
                    GameScreen.drawOutlinedText(graphics, "+" + this.lastDelta, px + 12, py - 12 - this.floatTick++, 65280, 0, 17);
                } else {
                    GameScreen.drawOutlinedText(graphics, "" + this.lastDelta, px + 12, py - 12 - this.floatTick++, 16711680, 0, 17);
                }
                return;
            }
            if (hasSoldiers()) {
                // frame % 4 < 2 shows each icon on two frames out of every four, which produces
                // the blink.
                if (getPowerFactor() == 3 && this.frame % 4 < 2) {
                    GameScreen.drawSheetSprite(graphics, 277, 5, 7, 12, 0, px + 14, py);
                }
                if (isDisguised() && this.frame % 4 < 2) {
                    GameScreen.drawSheetSprite(graphics, 284, 5, 12, 12, 0, px + 14, py);
                }
                if (isCharmed() && this.frame % 4 < 2) {
                    GameScreen.drawSheetSprite(graphics, 268, 5, 9, 12, 0, px + 14, py);
                }
            }
        }
    }
    
    public final String getDescription() {
        return generalBios[this.id];
    }
    
    /**
     * Values 0 to 2 pick a levelUpTable block directly. The value 3 makes growStats choose one at
     * random.
     */
    public final int getGrowthType() {
        return unitData[this.id * 9];
    }
    
    /**
     * The mask -16711681 clears byte 2, and the shifted turn count (low 8 bits) is placed there.
     * Example: 3 turns stores 0x030000. The unit also leaves auto mode until tickStatus expires
     * the charm.
     */
    public final void setCharmed(int turns) {
        this.flags = this.flags & -16711681 | (turns << 16 & 16711680);
        this.enemy = false;
    }
    
    public final boolean isCharmed() {
        return (this.flags >> 16 & 255) != 0;
    }
    
    /**
     * The mask -65281 clears byte 1 before the low 8 bits of turns are stored there.
     */
    public final void setDisguised(int turns) {
        this.flags = this.flags & -65281 | (turns << 8 & 65280);
    }
    
    public final boolean isDisguised() {
        return (this.flags >> 8 & 255) != 0;
    }
    
    /**
     * Keeps the lower three bytes and sets byte 3 to 1, which switches getPowerFactor to 3.
     */
    public final void setPowerBoost() {
        this.flags = this.flags & 16777215 | 16777216;
    }
    
    /**
     * Byte 3 nonzero triples combat power in getCombatPower, and it also drives the power icon in
     * drawStatus.
     */
    private int getPowerFactor() {
        return (this.flags >> 24 & 255) != 0 ? 3 : 1;
    }
}
