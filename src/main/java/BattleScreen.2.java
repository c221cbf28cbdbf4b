import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {

    private int stage;

    private Cursor cursor;

    private TileMap camera;

    private int columns;

    private int rows;

    private int tileWidth;

    private int tileHeight;

    private General[] units;

    private Image cursorImage;

    private Image frameImage;

    private Image[] frameImages;

    private int lineHeight = GameScreen.font.getHeight();

    private int tickCount;

    private int availableMask;

    private General[] candidates;

    private int bonusPoints;

    private int pickLimit;

    private int pickedCount;

    private int[] menuOrder;

    private byte[] bonusCounts;

    private byte[] flags;

    private int selectedIndex;

    private byte lastOrder;

    private int branchCount;

    private int[] branchTable;

    private byte[] cardUses;

    private int[] attackTable = { 0, 300, 0, 200, 1, 33, 1, 66, 1, 100, 2, 30, 2, 60, 3, 1, 3, 3, 4, 3 };

    private int[] effects;

    private int effectIndex;

    private boolean playerTurn;

    private byte[] script;

    private int scriptStart;

    private String[] conditionLabels;

    private byte[][] recordData;

    private String[][] labels;

    private int[][] terrainTypes;

    private AnimatedSprite[] allyUnits;

    private AnimatedSprite[] enemyUnits;

    private int[] costs;

    private int aliveCount;

    private int lives;

    private int difficulty;

    private int dragY;

    private int elapsedTime;

    private int capturedCount;

    private int bossCount;

    private int activeUnit;

    private int[] targets;

    private int targetCount;

    private int state;

    private Cursor mapView;

    private String message;

    private byte[] blockFlags;

    private byte[] gameBytes;

    private int eventKey;

    private int attackMode;

    private int animFrame;

    private int[] cooldowns;

    private byte[][] groups;

    private boolean gameOver;

    private byte[] reachable;

    private int searchIndex;

    private String[] dialogLines;

    private int activeCardSlots;

    public static void initAssets() {
        AnimatedSprite.initImages();
    }

    public static void resetEffects() {
        TileSprites.loadImages();
    }

    public final void addCounter(int slot, int amount) {
        if (cardUses == null) {
            cardUses = new byte[10];
        }
        cardUses[slot] += amount;
        if (cardUses[slot] == amount) {
            activeCardSlots++;
        }
    }

    public final void requestRepaint() {
        gameOver = true;
    }

    private void setQuota(int limit) {
        pickLimit = limit;
        pickedCount = 0;
    }

    public final int getPhase() {
        return stage;
    }

    public final void setPhase(int phase) {
        stage = phase;
    }

    private void buildSelectable(int mask) {
        branchCount = 0;
        for (int index = 0; index < 13; ++index) {
            if ((1 << index & mask) != 0) {
                if (menuOrder[index * 10] == 0 && index >= 10) {
                    mask &= ~(1 << index);
                } else {
                    ++branchCount;
                }
            }
        }
        availableMask = mask;
        bonusPoints = mask;
        candidates = new General[branchCount];
    }

    private void placeUnit(int x, int y, int generalId, int reserved, int slot, int kind, boolean captured, int team) {
        units[slot - 1] = new General();
        if (generalId < 13 && !captured) {
            units[slot - 1].setup(x, y, generalId, menuOrder[generalId * 10 + 3], menuOrder[generalId * 10 + 4], menuOrder[generalId * 10 + 5], menuOrder[generalId * 10 + 6], menuOrder[generalId * 10 + 7], menuOrder[generalId * 10 + 8], menuOrder[generalId * 10 + 9], slot, menuOrder[generalId * 10], menuOrder[generalId * 10 + 1], captured, team);
            ++lives;
            elapsedTime += units[slot - 1].getSoldiers();
            difficulty += units[slot - 1].getLevel();
            dragY += menuOrder[generalId * 10 + 3] * units[slot - 1].getSoldiers();
        } else {
            units[slot - 1].setup(x, y, generalId, 0, 0, 0, 0, 0, 0, 0, slot, kind, 0, captured, team);
        }
        units[slot - 1].setStatus(6);
        setTileFlags(x / tileWidth, y / tileHeight, slot);
        if (captured) {
            ++capturedCount;
        } else {
            ++aliveCount;
        }
    }

    private boolean collectReachable(int x, int y, int needed, int offset) {
        searchIndex = 0;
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
        if (getTileType(column, y) == 0 && getTileOwner(column, y) != 0) {
            reachable[0] = (byte)column;
            reachable[1] = (byte)y;
            ++found;
            if (--needed == 0) {
                return true;
            }
        }
        if (column > 0 && getTileType(column - 1, y) == 0 && getTileOwner(column - 1, y) != 0) {
            reachable[found * 2] = (byte)(column - 1);
            reachable[found * 2 + 1] = (byte)y;
            ++found;
            if (--needed == 0) {
                return true;
            }
        }
        if (column < columns - 1 && getTileType(column + 1, y) == 0 && getTileOwner(column + 1, y) != 0) {
            reachable[found * 2] = (byte)(column + 1);
            reachable[found * 2 + 1] = (byte)y;
            ++found;
            if (--needed == 0) {
                return true;
            }
        }
        if (y > 0 && getTileType(column, y - 1) == 0 && getTileOwner(column, y - 1) != 0) {
            reachable[found * 2] = (byte)column;
            reachable[found * 2 + 1] = (byte)(y - 1);
            ++found;
            if (--needed == 0) {
                return true;
            }
        }
        if (y < rows - 1 && getTileType(column, y + 1) == 0 && getTileOwner(column, y + 1) != 0) {
            reachable[found * 2] = (byte)column;
            reachable[found * 2 + 1] = (byte)(y + 1);
            if (--needed == 0) {
                return true;
            }
        }
        return false;
    }

    private void placeUnitNearby(int x, int y, int generalId, int reserved, int slot, int kind, int needed, boolean captured, int team) {
        int px;
        if (needed > 0) {
            reachable = new byte[10];
            int offset = 0;
            // search alternately right and left of the start column until enough free tiles are found
            while (!collectReachable(x, y, needed, offset)) {
                if (offset > 0) {
                    offset = -offset;
                } else {
                    offset = 1 - offset;
                }
            }
        }
        px = reachable[searchIndex * 2] * tileWidth;
        int py = reachable[searchIndex * 2 + 1] * tileHeight;
        ++searchIndex;
        units[slot - 1] = new General();
        if (generalId < 13 && !captured) {
            units[slot - 1].setup(px, py, generalId, menuOrder[generalId * 10 + 3], menuOrder[generalId * 10 + 4], menuOrder[generalId * 10 + 5], menuOrder[generalId * 10 + 6], menuOrder[generalId * 10 + 7], menuOrder[generalId * 10 + 8], menuOrder[generalId * 10 + 9], slot, menuOrder[generalId * 10], menuOrder[generalId * 10 + 1], captured, team);
            ++lives;
            elapsedTime += units[slot - 1].getSoldiers();
            difficulty += units[slot - 1].getLevel();
            dragY += menuOrder[generalId * 10 + 3] * units[slot - 1].getSoldiers();
        } else {
            units[slot - 1].setup(px, py, generalId, 0, 0, 0, 0, 0, 0, 0, slot, kind, 0, captured, team);
        }
        units[slot - 1].setStatus(6);
        setTileFlags(px / tileWidth, py / tileHeight, slot);
        if (captured) {
            ++capturedCount;
        } else {
            ++aliveCount;
            ++bossCount;
        }
    }

    private void deployUnit(int x, int y, int slot, int team) {
        if (pickedCount == 0) {
            return;
        }
        for (int index = 0; index < 13; ++index) {
            if ((1 << index & availableMask) != 0 && (1 << index & bonusPoints) == 0) {
                placeUnit(x, y, index, 0, slot, 0, false, team);
                availableMask ^= 1 << index;
                --pickedCount;
                return;
            }
        }
    }

    private void setTileFlags(int column, int row, int unitSlot) {
        int index = row * columns + column;
        gameBytes[index] &= 224;
        gameBytes[index] |= (byte)unitSlot;
    }

    private void clearTileFlags(int column, int row) {
        gameBytes[row * columns + column] &= 224;
    }

    private int getTileType(int column, int row) {
        if (column < 0 || row < 0 || column >= columns || row >= rows) {
            return 0;
        }
        return gameBytes[row * columns + column] & 31;
    }

    private int getTileOwner(int column, int row) {
        if (column < 0 || row < 0 || column >= columns || row >= rows) {
            return 0;
        }
        return (gameBytes[row * columns + column] & 255) >> 5;
    }

    private void resetBattle() {
        aliveCount = 0;
        capturedCount = 0;
        bossCount = 0;
        lives = 0;
        difficulty = 0;
        dragY = 0;
        elapsedTime = 0;
        eventKey = 1;
        lastOrder = 0;
        branchTable = null;
        cooldowns = null;
        groups = null;
        blockFlags = null;
        gameBytes = null;
        effects = null;
        costs = null;
        message = null;
        dialogLines = null;
        script = null;
        conditionLabels = null;
        for (int entry = 0; entry < 3; ++entry) {
            if (flags[entry * 4] > 0) {
                int high = (flags[entry * 4 + 1] & 255) << 8;
                int cell = high + (flags[entry * 4 + 2] & 255);
                int row = cell / columns;
                int column = cell % columns;
                int bit = 0;
                for (int dx = -1; dx < 2; ++dx) {
                    for (int dy = -1; dy < 2; ++dy) {
                        if ((dx == 0 && dy == 0 || (flags[entry * 4 + 3] & 1 << bit++) != 0)) {
                            camera.setCell(column + dx, row + dy, (byte)63, 1);
                        }
                    }
                }
            }
        }
        allyUnits = null;
        enemyUnits = null;
        camera.release();
        cursor = null;
        units = null;
        mapView = null;
        targets = null;
    }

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
            graphics.setColor(pickLimit - pickedCount > 0 ? 16711680 : 16777215);
            graphics.drawString(new StringBuffer().append("").append(pickLimit - pickedCount).toString(), 160, 7, 24);
            graphics.setColor(16777215);
            graphics.drawString("选择武将", 16, 6, 20);
            int top = 6 + lineHeight + 4;
            top += (lineHeight + 4) * 4 + 24 + 4;
            int slot = 0;
            graphics.setClip(0, 0, 176, 208);
            graphics.drawString("名额", 176 - 3 * GameScreen.charWidth - 16, 6, 20);
            for (int index = 0; index < 13; ++index) {
                if ((1 << index & availableMask) != 0) {
                    if (candidates[slot] == null) {
                        candidates[slot] = new General();
                        candidates[slot].setup(0, 0, index, menuOrder[index * 10 + 3], menuOrder[index * 10 + 4], menuOrder[index * 10 + 5], menuOrder[index * 10 + 6], menuOrder[index * 10 + 7], menuOrder[index * 10 + 8], menuOrder[index * 10 + 9], 0, menuOrder[index * 10], menuOrder[index * 10 + 1], false, 0);
                    }
                    candidates[slot].setMode((1 << index & bonusPoints) == 0);
                    candidates[slot].draw(graphics, 16 + slot % 6 * 24, top + 3 + slot / 6 * 30, true);
                    if (slot == selectedIndex) {
                        TileSprites.drawTile(graphics, 9, animFrame, 16 + slot % 6 * 24 + 12, top + 3 + 12 + slot / 6 * 30, 0);
                        animFrame = (animFrame + 1) % 4;
                        GameScreen.drawPanel(graphics, 12, top - (lineHeight + 4) * 4 - 24 - 4, 152, (lineHeight + 4) * 4 + 24 + 4, false, 2303520);
                        graphics.setClip(12, 0, 176, 208);
                        graphics.setClip(25, top - (lineHeight + 4) * 4 - 24 - 4 + 7, 24, 24);
                        graphics.drawImage(cursorImage, 25 - candidates[slot].getId() * 24, top - (lineHeight + 4) * 4 - 24 - 4 + 7, 20);
                        graphics.setClip(0, 0, 176, 208);
                        GameScreen.drawOutlinedText(graphics, candidates[slot].getName(), 53, top - (lineHeight + 4) * 4 - 24 - 4 + 7 + 12 - lineHeight / 2, 7107512, 0, 20);
                        graphics.setColor(16777215);
                        graphics.drawString("等级", 53 + 4 * GameScreen.charWidth, top - (lineHeight + 4) * 4 - 24 - 4 + 7 + 12 - lineHeight / 2, 20);
                        graphics.drawString(new StringBuffer().append("").append(candidates[slot].getLevel()).toString(), 53 + 6 * GameScreen.charWidth + GameScreen.charWidth / 2, top - (lineHeight + 4) * 4 - 24 - 4 + 7 + 12 - lineHeight / 2 + 1, 20);
                        top += 2;
                        graphics.drawString("生命", 25, top - (lineHeight + 5) * 3 - 24 - 4 + 7 + 12, 20);
                        graphics.drawString(new StringBuffer().append("").append(candidates[slot].getCurrentHp()).toString(), 25 + 3 * GameScreen.charWidth + GameScreen.charWidth / 2, top - (lineHeight + 5) * 3 - 24 - 4 + 7 + 12 + 1, 20);
                        graphics.drawString("统率", 53 + 4 * GameScreen.charWidth, top - (lineHeight + 5) * 3 - 24 - 4 + 7 + 12, 20);
                        graphics.drawString(new StringBuffer().append("").append(candidates[slot].getAgility()).toString(), 53 + 6 * GameScreen.charWidth + GameScreen.charWidth / 2, top - (lineHeight + 5) * 3 - 24 - 4 + 7 + 12 + 1, 20);
                        graphics.drawString("武力", 25, top - (lineHeight + 5) * 2 - 24 - 4 + 7 + 12, 20);
                        graphics.drawString(new StringBuffer().append("").append(candidates[slot].getAttack()).toString(), 25 + 3 * GameScreen.charWidth + GameScreen.charWidth / 2, top - (lineHeight + 5) * 2 - 24 - 4 + 7 + 12 + 1, 20);
                        graphics.drawString("智力", 53 + 4 * GameScreen.charWidth, top - (lineHeight + 5) * 2 - 24 - 4 + 7 + 12, 20);
                        graphics.drawString(new StringBuffer().append("").append(candidates[slot].getStrength()).toString(), 53 + 6 * GameScreen.charWidth + GameScreen.charWidth / 2, top - (lineHeight + 5) * 2 - 24 - 4 + 7 + 12 + 1, 20);
                        graphics.drawString(General.getNameAt(candidates[slot].getInitiative()), 25, top - (lineHeight + 3) - 24 - 4 + 7 + 12, 20);
                        graphics.drawString(new StringBuffer().append("").append(candidates[slot].getSoldiers()).toString(), 25 + 3 * GameScreen.charWidth + GameScreen.charWidth / 2, top - (lineHeight + 3) - 24 - 4 + 7 + 12 + 1, 20);
                        top -= 2;
                    }
                    ++slot;
                }
            }
            if (lastOrder != 0) {
                GameScreen.drawFrame(graphics, 0, 69, 176, 69, 16, false, 2303520);
                top = (208 - (lineHeight + 6) * 2) / 2;
                graphics.setColor(16777215);
                graphics.drawString("开始战斗", 88, top + 5, 17);
                graphics.drawString("重新选择", 88, top + 5 + (lineHeight + 3), 17);
                GameScreen.drawSheetSprite(graphics, 216, 1, 16, 16, 0, 88 + 2 * GameScreen.charWidth + 4, top + 4 + (lastOrder - 1) * (lineHeight + 3));
            } else {
                GameScreen.drawSheetSprite(graphics, 216, 1, 16, 16, 0, 153, 188);
            }
            return;
        }
        if (state == 24) {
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
            drawBoard(graphics);
        } else {
            if (state == 8) {
                if (attackMode == 1) {
                    drawHighlights(graphics, costs, units[activeUnit].getUnitClass(), false);
                } else if (attackMode == 4) {
                    drawHighlights(graphics, costs, units[activeUnit].getUnitClass(), false);
                } else if (attackMode == 2) {
                    int skillClass = (skillTable[units[activeUnit].getId()][selectedIndex] & 0xff) >>> 3;
                    drawHighlights(graphics, costs, skillClass, skillCosts[skillClass * 5] == 0);
                } else if (attackMode == 3) {
                        drawHighlights(graphics, costs, 0, true);
                }
            }
        }
        for (int effect = 0; effect < 8; ++effect) {
            if (effects[effect * 3 + 2]++ < 5) {
                graphics.setClip(effects[effect * 3] - camera.getScrollX(), effects[effect * 3 + 1] - camera.getScrollY(), 9, 8);
                graphics.drawImage(frameImage, effects[effect * 3] - effects[effect * 3 + 2] * 9 - camera.getScrollX(), effects[effect * 3 + 1] - camera.getScrollY(), 20);
            }
        }
        for (int index = 0; index < units.length; ++index) {
            if (units[index] != null) {
                if (units[index].hasSoldiers() || units[index].getAction() == 7) {
                    int drawX = units[index].getPosX() - camera.getScrollX();
                    int drawY = units[index].getPosY() - camera.getScrollY();
                    units[index].draw(graphics, drawX, drawY, playerTurn);
                }
            }
        }
        for (int index = 0; index < units.length; ++index) {
            if (units[index] != null) {
                int drawX = units[index].getPosX() - camera.getScrollX();
                int drawY = units[index].getPosY() - camera.getScrollY();
                graphics.setClip(0, 0, 176, 208);
                if (!isOffScreen(drawX, drawY)) {
                    units[index].drawStatus(graphics, drawX, drawY);
                }
            }
        }
        cursor.draw(graphics, cursor.getPosX() - camera.getScrollX(), cursor.getPosY() - camera.getScrollY());
        switch (state) {
            case 1: {
                effectIndex = (effectIndex + 1) % 8;
                effects[effectIndex * 3] = units[activeUnit].getPosX() + 7;
                effects[effectIndex * 3 + 1] = units[activeUnit].getPosY() + 14;
                effects[effectIndex * 3 + 2] = -3;
                break;
            }
            case 2: {
                drawArrows(graphics, mapView.getPosX() - camera.getScrollX(), mapView.getPosY() - camera.getScrollY());
                break;
            }
            case 3: {
                if (targetCount < 0) {
                    return;
                }
                int action = units[activeUnit].getAction();
                if (action == 5 || action == 9 || action == 8) {
                    if (units[targets[0]].getAction() == 4 || units[activeUnit].getAction() == 9) {
                        int target = 0;
                        while (target < targetCount) {
                            int drawX = units[targets[target]].getPosX() - camera.getScrollX();
                            int drawY = units[targets[target]].getPosY() - camera.getScrollY();
                            if (attackMode == 1) {
                                TileSprites.drawFrame(graphics, 1, 4, units[activeUnit].getFrameIndex(), drawX + 12, drawY + 12, units[activeUnit].getFrameSlot());
                            } else {
                                if (attackMode == 2) {
                                    int skillClass = (skillTable[units[activeUnit].getId()][selectedIndex] & 0xff) >>> 3;
                                    boolean free = skillCosts[skillClass * 5] == 0;
                                    TileSprites.drawFrame(graphics, free ? 2 : 1, free ? 0 : 4, units[activeUnit].getFrameIndex(), drawX + 12, drawY + 12, units[activeUnit].getFrameSlot());
                                } else {
                                    if (attackMode == 3) {
                                        if (attackTable[selectedIndex * 2] == 0) {
                                            TileSprites.drawFrame(graphics, 2, 0, units[activeUnit].getFrameIndex(), drawX + 12, drawY + 12, units[activeUnit].getFrameSlot());
                                        } else {
                                            TileSprites.drawFrame(graphics, 2, 1, units[activeUnit].getFrameIndex(), drawX + 12, drawY + 12, units[activeUnit].getFrameSlot());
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
                if (eventKey > 0) {
                    GameScreen.drawTitleBanner(graphics, "第        回合", 104);
                    graphics.drawString(new StringBuffer().append("").append(eventKey).toString(), (176 - GameScreen.charWidth) / 2, (208 - lineHeight) / 2 + 1, 17);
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
                drawSummaryPanel(graphics);
                break;
            }
            case 15: {
                drawListPanel(graphics);
                break;
            }
            case 17: {
                drawUnitDetail(graphics);
                break;
            }
            case 18: {
                drawSkillPanel(graphics, units[activeUnit].getPosX() - camera.getScrollX(), units[activeUnit].getPosY() - camera.getScrollY());
                break;
            }
            case 19: {
                drawMenu(graphics);
                break;
            }
            case 20: {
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
                drawSoldierPanel(graphics, units[activeUnit].getPosX() - camera.getScrollX(), units[activeUnit].getPosY() - camera.getScrollY());
                break;
            }
            case 22:
            case 30: {
                drawInfoPanel(graphics);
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
                GameScreen.drawSheetSprite(graphics, 216, 1, 16, 16, 0, 132, menuTop + 4 + (lastOrder - 1) * (lineHeight + 3));
                break;
            }
            case 24: {
                int target = 0;
                while (target < targetCount) {
                    if (animFrame <= 10 + (targetCount - target) * 5) {
                        camera.drawIcon(graphics, (targets[target] % columns) * tileWidth - camera.getScrollX(), (targets[target] / columns) * tileHeight - camera.getScrollY() - Math.max((animFrame - 5 - target * 2) * 20, 0));
                    }
                    ++target;
                }
                break;
            }
            default: {
                drawTileInfo(graphics, cursor.getPosX(), cursor.getPosY());
                break;
            }
        }
    }
}
