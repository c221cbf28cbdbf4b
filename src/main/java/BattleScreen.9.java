import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BattleScreen {
  private int stage;
  private Cursor cursor;
  /** Layered tile grid shown in the battle map. */
  private TileMap camera;
  /** Width and height of the map in tiles. */
  private int columns;
  private int rows;
  /** Width and height of one map tile in pixels. */
  private int tileWidth;
  private int tileHeight;
  private General[] units;
  private Image tileImage;
  private Image borderImage;
  private int bonusPoints;
  private int pickLimit;
  private int pickedCount;
  private int selectedIndex;
  private boolean counterAttack; // 攻击时是否需要反击
  private byte[] cardUses; // 游戏选卡的限用次数
  /** Card effects as pairs of effect kind and amount. */
  private int[] attackTable = {0, 300, 0, 200, 1, 33, 1, 66, 1, 100, 2, 30, 2, 60, 3, 1, 3, 3, 4, 3};
  /** Attack-range grid around a unit; each entry holds one bit per unit class. */
  private final int[] attackMasks = {0, 0, 40, 0, 0, 0, 60, 55, 60, 0, 40, 55, 0, 55, 40, 0, 60, 55, 60, 0, 0, 0, 40, 0, 0};
  private final byte[] matchupA = {100, 70, 100, -126, 90, 110, 120, 100, 80, 80, 110, 80, 100, -126, 100, 80, 80, 110, 70,
          -126, 120, 100, 110, 80, 120, 90, 120, 90, 100, 80, 90, 115, -126, 115, 100, 100}; // 兵种与兵种间战斗的克制关系
  private final byte[] matchupB = {100, 100, 100, 100, 100, 100, -126, 70, 110, 80, 120, 60, 120, 80, 105, 90, 110, 70, 80,
          70, 70, 120, 90, 80, 80, 120, 80, 120, 80, 120, 90, 110, 90, 110, 90, 110, 50, 50, 50, 70, 40, 60}; // 兵种与地形间战斗的克制关系
  private boolean playerTurn;
  private int phase;
  private String[][] labels;
  private int[][] terrainTypes;
  /** Movement cost per terrain kind, three move types each. */
  private final int[] movePoints = {3, 3, 3, 5, 4, 4, 4, 3, 4, 7, 4, 5, 7, 6, 6, 4, 4, 6, 4, 4, 4};
  private int aliveCount;
  private int capturedCount;
  private int bossCount;
  /** Index of the unit currently acting. */
  private int activeUnit;
  private int[] targets;
  private int nextState;
  private String message;
  private byte[] blockFlags; // 可走的格
  private byte[] gameBytes;
  private byte[][] groups;
  private int alertFlags;
  private int eventArg;
  private boolean gameOver;
  private int aiMode;
  private int[] bonusValues;
  private int activeCardSlots; // 当前选卡还剩余可用数量
  private static Random random = new Random();
  /** Clear records loaded from the record store. */
  private int[] cooldowns2;


    private void chooseAiMove() {
        int reach = units[activeUnit].getReach();
        int range = reach + (getTileType(units[activeUnit].getPixelX() / tileWidth, units[activeUnit].getPixelY() / tileHeight) == 4 ? 3 : 0);
        int selectedTarget = 0;
        int bestScore = 9999;
        int bestDistance = 9999;
        for (int pos = 0; pos < units.length; ++pos) {
            General g = units[pos];
            if (g != null && g.isAlive() && !g.isHidden() && !g.isAutoMode()) {
                int targetX = g.getPixelX() / tileWidth;
                int targetY = g.getPixelY() / tileHeight;
                int distance = manhattanDistance(targetX, targetY, units[activeUnit].getPixelX() / tileWidth, units[activeUnit].getPixelY() / tileHeight);
                if (distance <= 4 + range) {
                    int soldiers = g.getSoldiers();
                    int cell = 0;
                    int cx = units[activeUnit].getPixelX() / tileWidth - 4;
                    int cy = units[activeUnit].getPixelY() / tileHeight;
                    // the 25 cells of the reach diamond with even offset sum
                    for (int row = 0; row < 5; ++row) {
                        for (int col = 0; col < 5; ++col) {
                            if (blockFlags[cell++] >= 0 && unitAt(cx, cy) == 0 && manhattanDistance(cx, cy, targetX, targetY) <= range) {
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
                            if (blockFlags[cell++] >= 0 && unitAt(cx, cy) == 0 && manhattanDistance(cx, cy, targetX, targetY) <= range) {
                                int soldiers2 = g.getSoldiers();
                                int cost = manhattanDistance(targetX, targetY, cx, cy);
                                if (canAttackFrom(targetX, targetY, cx, cy, attackMasks, units[activeUnit].getUnitClass())) {
                                    if (selectedTarget != 1 && selectedTarget != 0) {
                                        if (soldiers2 < bestScore) {
                                            bestScore = soldiers2;
                                            cursor.moveTo(cx * tileWidth, cy * tileHeight);
                                        } else if (soldiers2 == bestScore && randomRange(0, 99) < 50) {
                                            cursor.moveTo(cx * tileWidth, cy * tileHeight);
                                        }
                                    } else {
                                        bestScore = soldiers2;
                                        selectedTarget = 2;
                                        cursor.moveTo(cx * tileWidth, cy * tileHeight);
                                    }
                                } else if (selectedTarget == 0 || selectedTarget == 1 && soldiers2 < bestScore) {
                                    bestScore = soldiers2;
                                    selectedTarget = 1;
                                    cursor.moveTo(cx * tileWidth, cy * tileHeight);
                                    bestDistance = cost;
                                } else if (selectedTarget == 1 && soldiers2 <= bestScore) {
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
        if (selectedTarget != 0 && reach == 2) {
            // a unit that found a target rouses every member of its group
            for (int group = 0; group < groups.length; ++group) {
                for (int member = 0; member < groups[group].length; ++member) {
                    if (groups[group][member] == units[activeUnit].getCost()) {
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

    private boolean canAttackFrom(int x1, int y1, int x2, int y2, int[] masks, int unitClass) {
        int tileType = getTileType(x2, y2);
        if ((tileType != 5 && tileType != 6) || masks != terrainFlags || (unitClass != 2 && unitClass != 3)) {
            if (tileType != 5 && tileType != 6 && masks == terrainFlags && unitClass == 11) {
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

    private void resetReach() {
        for (int pos = 0; pos < blockFlags.length; ++pos) {
            blockFlags[pos] = -1;
        }
        floodReach(0, 0, units[activeUnit].getRemainingSpace(), units[activeUnit].getTroopType());
    }

    private void floodReach(int x, int y, int energy, int moveType) {
        int cell = linearIndex(x, y);
        if (cell == -1) {
            return;
        }
        int tile = gameBytes[cell] & 0xFF;
        int terrain = tile >> 5;
        if (terrain == 0) {
            return;
        }
        int occupant = tile & 0x1F;
        if (occupant != 0 && units[occupant - 1].isAutoMode() != units[activeUnit].isAutoMode()) {
            return;
        }
        int pos = tileIndex(x, y);
        if (blockFlags[pos] < (byte) energy) {
            blockFlags[pos] = (byte) energy;
            if (energy >= movePoints[3 * (terrain - 1) + moveType]) {
                int next = energy - (energy > 15 ? 25 : movePoints[3 * (terrain - 1) + moveType]);
                floodReach(x - 1, y, next, moveType);
                floodReach(x + 1, y, next, moveType);
                floodReach(x, y - 1, next, moveType);
                floodReach(x, y + 1, next, moveType);
            }
        }
    }

    private void buildPath(int x, int y) {
        int dx = x - units[activeUnit].getPixelX() / tileWidth;
        int dy = units[activeUnit].getPixelY() / tileHeight - y;
        int step = 0;
        for (int pos = 0; pos < bonusValues.length; ++pos) {
            bonusValues[pos] = -1;
        }
        // walk back to the unit, always to the neighbour with the most reach left
        while ((dx != 0) | (dy != 0)) {
            bonusValues[step++] = linearIndex(dx, dy);
            byte best = -1;
            int nextX = -1;
            int nextY = -1;
            int left = tileIndex(dx - 1, dy);
            if (left != -1 && blockFlags[left] > -1) {
                best = blockFlags[left];
                nextX = dx - 1;
                nextY = dy;
            }
            int right = tileIndex(dx + 1, dy);
            if (right != -1 && blockFlags[right] > best) {
                best = blockFlags[right];
                nextX = dx + 1;
                nextY = dy;
            }
            int up = tileIndex(dx, dy - 1);
            if (up != -1 && blockFlags[up] > best) {
                best = blockFlags[up];
                nextX = dx;
                nextY = dy - 1;
            }
            int down = tileIndex(dx, dy + 1);
            if (down != -1 && blockFlags[down] > best) {
                nextX = dx;
                nextY = dy + 1;
            }
            dx = nextX;
            dy = nextY;
        }
    }

    /** Slot of an offset inside the reach diamond: 25 even cells first, then 16 odd ones. */
    private static int tileIndex(int x, int y) {
        if (Math.abs(x) + Math.abs(y) > 4) {
            return -1;
        }
        if (((x + y) & 1) == 0) {
            return 5 * ((x - y) / 2 + 2) + (x + y) / 2 + 2;
        }
        return 25 + 4 * ((x - 1 - y) / 2 + 2) + (x - 1 + y) / 2 + 2;
    }

    private int linearIndex(int x, int y) {
        int column = x + units[activeUnit].getPixelX() / tileWidth;
        int row = units[activeUnit].getPixelY() / tileHeight - y;
        if (column < 0 || row < 0 || column >= columns || row >= rows) {
            return -1;
        }
        return column + row * columns;
    }

    private boolean isReachable(int x, int y) {
        int slot = tileIndex(x - units[activeUnit].getPixelX() / tileWidth, units[activeUnit].getPixelY() / tileHeight - y);
        if (slot < 0) {
            return false;
        } else if (blockFlags[slot] < 0) {
            return false;
        } else {
            return true;
        }
    }

    private int countTargets(int x, int y, int[] masks, int bit, boolean enemy) {
        int mask = 1 << bit;
        int size = gridSideFor(masks.length);
        int count = 0;
        int cx = x - size / 2;
        int cy = y - size / 2;
        for (int row = 0; row < size; ++row) {
            for (int col = 0; col < size; ++col) {
                if ((masks[row * size + col] & mask) != 0) {
                    int occupant = unitAt(cx, cy);
                    int tileType = getTileType(cx, cy);
                    if ((tileType != 5 && tileType != 6 || masks != terrainFlags || bit != 2 && bit != 3)
                            && (tileType == 5 || tileType == 6 || masks != terrainFlags || bit != 11)) {
                        if (bit == 16) {
                            if ((tileType == 1 || tileType == 5 || tileType == 6) && occupant == 0) {
                                ++count;
                            }
                        } else if (bit == 15) {
                            if (occupant > 0
                                    && units[occupant - 1].isAutoMode() == (playerTurn ^ enemy)
                                    && units[occupant - 1].getId() > 24
                                    && (occupant != 12 || stage != 0)) {
                                ++count;
                            }
                        } else if (bit == 18
                                ? occupant > 0
                                && units[occupant - 1].isAutoMode() == (playerTurn ^ enemy)
                                && !units[occupant - 1].hasFlag16()
                                : occupant > 0 && units[occupant - 1].isAutoMode() == (playerTurn ^ enemy)) {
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

    private void resolveCombat(General attacker, General defender, int mode) {
        int levelGap = defender.getLevel() - attacker.getLevel();
        if (mode == 3) {
            --cardUses[selectedIndex];
            if (cardUses[selectedIndex] == 0) {
                --activeCardSlots;
            }
            if (attackTable[2 * selectedIndex] == 0) {
                defender.recruit(defender.getMaxSoldiers() * defender.getAgility() / attackTable[2 * selectedIndex + 1]);
            } else if (attackTable[2 * selectedIndex] == 1) {
                defender.restoreEnergy(defender.calcMaxEnergy() * attackTable[2 * selectedIndex + 1] / 100);
            } else if (attackTable[2 * selectedIndex] == 2) {
                defender.healHp(attackTable[2 * selectedIndex + 1]);
                defender.setLastDelta(attackTable[2 * selectedIndex + 1]);
                defender.setStatus(8);
            } else if (attackTable[2 * selectedIndex] == 3) {
                defender.addFood(attackTable[2 * selectedIndex + 1]);
            } else if (attackTable[2 * selectedIndex] == 4) {
                defender.recruit(10000);
                defender.restoreAll();
            }
            return;
        }
        if (mode == 2) {
            int ownerId = attacker.getId();
            int markerSet = (tileMasks[ownerId][selectedIndex] & 0xFF) >>> 3;
            switch (skillCosts[5 * markerSet]) {
                case 0:
                    if (skillCosts[5 * markerSet + 1] == 0) {
                        defender.recruit(attacker.getMaxSoldiers() * attacker.getAgility() / skillCosts[5 * markerSet + 3]);
                    } else if (skillCosts[5 * markerSet + 1] == 1) {
                        defender.addTactic(skillCosts[5 * markerSet + 2] / skillCosts[5 * markerSet + 3]);
                        defender.setLastDelta(skillCosts[5 * markerSet + 2] / skillCosts[5 * markerSet + 3]);
                        if (defender == units[targets[0]] || defender == attacker) {
                            defender.setStatus(8);
                        } else if (defender.isIdle()) {
                            defender.setStatus(11);
                        } else {
                            defender.setStatus(12);
                        }
                    } else if (skillCosts[5 * markerSet + 1] == 2) {
                        if (nextState == 3) {
                            nextState = 0;
                            ++bossCount;
                        }
                        defender.setStatus(3);
                    } else if (skillCosts[5 * markerSet + 1] == 3) {
                        defender.setInjuryFromHp(100, skillCosts[5 * markerSet + 3]);
                        if (defender == units[targets[0]] || defender == attacker) {
                            defender.setStatus(8);
                        } else if (defender.isIdle()) {
                            defender.setStatus(11);
                        } else {
                            defender.setStatus(12);
                        }
                    } else if (skillCosts[5 * markerSet + 1] == 4) {
                        defender.setCondition(3);
                        defender.setStatus(13);
                    }
                    break;
                case 1:
                    if (skillCosts[5 * markerSet + 1] == 0) {
                        defender.loseSoldiers(Math.max(attacker.getStrength() / defender.getAgility() * attacker.getMaxSoldiers() / skillCosts[5 * markerSet + 2], attacker.getMaxSoldiers() / skillCosts[5 * markerSet + 3]));
                    } else if (skillCosts[5 * markerSet + 1] == 1) {
                        defender.loseSoldiers(Math.max(attacker.getAttack() / defender.getAgility() * attacker.getMaxSoldiers() / skillCosts[5 * markerSet + 2], attacker.getMaxSoldiers() / skillCosts[5 * markerSet + 3]));
                    } else if (skillCosts[5 * markerSet + 1] == 2) {
                        defender.loseSoldiers(defender.getMaxSoldiers() / skillCosts[5 * markerSet + 2]);
                        attacker.recruit(defender.getMaxSoldiers() / skillCosts[5 * markerSet + 2]);
                    }
                    break;
                case 2:
                    defender.addTactic(-skillCosts[5 * markerSet + 3]);
                    defender.setLastDelta(-skillCosts[5 * markerSet + 3]);
                    defender.setStatus(8);
                    break;
                case 3:
                    defender.setInjury(3, 1);
                    if (skillCosts[5 * markerSet + 1] == 0) {
                        defender.loseSoldiers(Math.max(attacker.getStrength() / defender.getAgility() * attacker.getMaxSoldiers() / skillCosts[5 * markerSet + 2], attacker.getMaxSoldiers() / skillCosts[5 * markerSet + 3]));
                    } else if (skillCosts[5 * markerSet + 1] == 1) {
                        defender.loseSoldiers(Math.max(attacker.getAttack() / defender.getAgility() * attacker.getMaxSoldiers() / skillCosts[5 * markerSet + 2], attacker.getMaxSoldiers() / skillCosts[5 * markerSet + 3]));
                    }
                    break;
                case 4:
                    defender.setInjuryFromHp(skillCosts[5 * markerSet + 2], skillCosts[5 * markerSet + 3]);
                    defender.setStatus(8);
                    break;
                case 5:
                    defender.setFlag16(skillCosts[5 * markerSet + 1]);
                    defender.setStatus(13);
                    ++aliveCount;
                    --capturedCount;
                    ++bossCount;
                    if (capturedCount == 0) {
                        ++stage;
                        if (stage == 21) {
                            stage = 17;
                        }
                        message = "\u5168\u6b7c\u654c\u519b,\u8fc7\u5173\uff01\uff01";
                        setEvent(11);
                    }
                    break;
                default:
                    break;
            }
            attacker.addExperience(Math.max(7 + levelGap * 2, 0));
        } else if (mode == 4) {
            attacker.reduceEnergy(units[activeUnit].calcMaxEnergy() / 3);
            if (aiMode == 0) {
                attacker.setStatus(3);
            } else if (aiMode == 1) {
                attacker.loseSoldiers(10000);
            } else {
                defender.loseSoldiers(10000);
            }
        } else {
            int attackerMax = attacker.getPower();
            int drefc = defender.getPower();
            int attackSpeed = attacker.getBaseSpeed();
            int defenceSpeed = defender.getBaseSpeed();
            int attackSoldier = attacker.getSoldiers();
            int defending1 = defender.getSoldiers();
            int attackerCategory = attacker.getUnitCategory();
            int defenderCategory = defender.getUnitCategory();
            int tileType = getTileType(defender.getPixelX() / tileWidth, defender.getPixelY() / tileHeight);
            int unitFactor = matchupA[6 * attackerCategory + defenderCategory] & 0xFF; // 兵种与兵种间战斗的克制关系
            int terrainFactor = matchupB[6 * (tileType - 1) + attackerCategory] & 0xFF; // 兵种与地形间战斗的克制关系
            int damage = Math.max(5 * (attackerMax - 2 * drefc / 7) / defenceSpeed, attackSoldier / 5) * unitFactor * terrainFactor / 10000;
            if ((alertFlags & 1) != 0 && attacker.getSoldierClass() == 1 && attacker.getCurrentMp() > 20) {
                damage += 2 * (attacker.getAttack() - 60) * (attacker.getLevel() + 4) / defenceSpeed;
                attacker.addMp(-25);
            }
            defender.loseSoldiers(damage);
            attacker.addExperience(Math.max(7 + levelGap * 2, 0));

            if (counterAttack) {
                int counterUnitFactor = matchupA[6 * defenderCategory + attackerCategory] & 0xFF;
                int counterTerrainFactor = matchupB[6 * (tileType - 1) + defenderCategory] & 0xFF;
                int attackerDamage = Math.max(5 * (drefc - 2 * attackerMax / 7) / attackSpeed, defending1 / 5) * counterUnitFactor * counterTerrainFactor / 10000;
                if ((alertFlags & 2) != 0 && defender.getSoldierClass() == 1 && defender.getCurrentMp() > 20) {
                    attackerDamage += 2 * (defender.getAttack() - 60) * (defender.getLevel() + 4) / attackSpeed;
                    defender.addMp(-25);
                }
                attacker.loseSoldiers(attackerDamage);
                defender.addExperience(Math.max(3 - levelGap * 2, 0));
            }
            alertFlags = 0;
        }

        if (!attacker.isAlive()) {
            defender.addExperience(Math.max(25 - levelGap * 5, 0));
            defender.addTactic(5 + Math.max(0, -levelGap));
            if (attacker.isAutoMode()) {
                --capturedCount;
                for (int group = 0; group < groups.length; ++group) {
                    for (int member = 0; member < groups[group].length; ++member) {
                        if (groups[group][member] == attacker.getCost()) {
                            for (int other = 0; other < groups[group].length; ++other) {
                                units[groups[group][other] - 1].addTactic(-5);
                            }
                            break;
                        }
                    }
                }
                if (capturedCount == 0) {
                    ++stage;
                    if (stage == 21) {
                        stage = 17;
                    }
                    message = "\u5168\u6b7c\u654c\u519b,\u8fc7\u5173\uff01\uff01";
                    setEvent(11);
                    nextState = 11;
                }
            } else {
                --aliveCount;

                for (int pos = 0; pos < units.length; ++pos) {
                    if (units[pos] != null && !units[pos].isAutoMode() && units[pos].isAlive()) {
                        units[pos].addTactic(-5);
                    }
                }
                if (aliveCount == 0) {
                    message = "\u5168\u519b\u8986\u6ca1\uff0c\u5931\u8d25\u3002\u3002";
                    setEvent(12);
                }
            }
            if (attacker.hasTarget() && !attacker.hasFlag16()) {
                if (nextState != 11) {
                    nextState = 3;
                }
                eventArg = attacker.getTargetIndex();
                phase = 4;
                setEvent(13);
            }
        }

        if (!defender.isAlive()) {
            attacker.addExperience(Math.max(25 + levelGap * 5, 0));
            attacker.addTactic(5 + Math.max(0, levelGap));
            clearTileFlags(defender.getPixelX() / tileWidth, defender.getPixelY() / tileHeight);
            if (defender.isAutoMode()) {
                --capturedCount;

                for (int idx = 0; idx < groups.length; ++idx) {
                    for (int member = 0; member < groups[idx].length; ++member) {
                        if (groups[idx][member] == defender.getCost()) {
                            for (int other = 0; other < groups[idx].length; ++other) {
                                units[groups[idx][other] - 1].addTactic(-5);
                            }
                            break;
                        }
                    }
                }

                if (capturedCount == 0) {
                    ++stage;
                    if (stage == 21) {
                        stage = 17;
                    }
                    message = "\u5168\u6b7c\u654c\u519b\uff0c\u8fc7\u5173\uff01\uff01";
                    setEvent(11);
                    nextState = 11;
                }
            } else {
                --aliveCount;

                for (int pos = 0; pos < units.length; ++pos) {
                    if (units[pos] != null && !units[pos].isAutoMode() && units[pos].isAlive()) {
                        units[pos].addTactic(-5);
                    }
                }

                if (aliveCount == 0) {
                    message = "\u5168\u519b\u8986\u6ca1\uff0c\u5931\u8d25\u3002\u3002";
                    setEvent(12);
                }
            }

            if (defender.hasTarget() && !defender.hasFlag16()) {
                if (nextState != 11) {
                    nextState = 3;
                }
                eventArg = defender.getTargetIndex();
                phase = 4;
                setEvent(13);
            }
        }
    }

    public final int getPhase2() {
        return phase;
    }

    public static int randomRange(int min, int max) {
        if (max == min) {
            return min;
        }
        if (max < min) {
            int swap = min;
            min = max;
            max = swap;
        }
        int value;
        if ((value = random.nextInt()) < 0) {
            value = -value;
        }
        return value % (max - min + 1) + min;
    }

    private void loadRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("ki", true);
            int numRecords = store.getNumRecords();
            if (numRecords == 6) {
                cooldowns2[0] = store.getRecord(1)[0];
                byte[] record = store.getRecord(6);
                cooldowns2[1] = record[record.length - 1];
            } else if (numRecords == 12) {
                cooldowns2[0] = store.getRecord(1)[0];
                byte[] record = store.getRecord(6);
                cooldowns2[1] = record[record.length - 1];
                cooldowns2[2] = store.getRecord(7)[0];
                record = store.getRecord(12);
                cooldowns2[3] = record[record.length - 1];
            }

            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public final boolean isGameOver() {
        return gameOver;
    }

    private void clearTile(int x, int y) {
        camera.setCell(x, y, (byte) 29, 1);
        gameBytes[y * columns + x] = (byte) 0;
    }

    private void restoreTile(int x, int y) {
        camera.setCell(x, y, (byte) 63, 1);
        gameBytes[y * columns + x] = camera.getKind(x, y);
    }
}
