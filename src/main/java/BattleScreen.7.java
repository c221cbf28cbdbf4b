import javax.microedition.lcdui.Image;

public final class BattleScreen {
    private int levelIndex;
    private Cursor cursor;
    private Camera camera;
    private int columns;
    private int rows;
    private int tileWidth;
    private int tileHeight;
    private General[] units;
    private Image mapImage;
    private int lineHeight = GameScreen.font.getHeight();

    private int elapsed;
    private int tickCount;

    /**
     * Bitmask of the 13 entries that can be picked in state 9.
     */
    private int availableMask;

    private General[] candidates;
    private int bonusPoints; // Bitmask of the entries picked in state 9
    private int pickLimit;
    private int pickedCount;

    private int[] menuOrder;
    private byte[] cards; // Remaining uses of the special skills (skill kinds above 12)
    private int selectedIndex;
    private byte lastOrder;
    private int branchCount;
    private int[] branchTable;

    private boolean counterAttack; // Whether the target strikes back

    private byte[] cardUses; // Item counts; empty slots are skipped in the item menu
    private int conditionIndex;

    /**
     * 5x5 range pattern used for ordinary attacks and for the duel.
     */
    private final int[] attackMasks = {
            0, 0, 40, 0, 0,
            0, 60, 55, 60, 0,
            40, 55, 0, 55, 40,
            0, 60, 55, 60, 0,
            0, 0, 40, 0, 0
    };
    private final int[] adjacentPattern = {
            0,1,0,
            1,1,1,
            0,1,0
    };

    private boolean playerTurn;
    private int phase;
    private int scriptStart;
    private String[] conditionLabels;
    private byte[][] recordData;
    private String[][] labels;
    private int[][] terrainTypes;
    private byte[][][] mapData;
    private int[] costs; // Range pattern of the current target selection
    private int activeUnit; // Active unit index
    private int[] targets; // Indices of the units hit by the current action
    private int targetCount; // The number of entries in [targets]
    private int state;
    private int nextState;

    private Cursor mapView;

    private int eventKey;

    private int focusX;
    private int focusY;

    private int attackMode; // 0 = attack menu, 1 = attack, 2 = skill, 3 = item, 4 = duel
    private int alertFlags; // bit0 = active unit side, bit1 = target side

    private int eventArg;

    private String[] menuItems = {
            "回合结束", "关卡说明", "保存游戏", "道具商店", "音乐", "游戏帮助", "返回菜单"
    };
    private int actionCount;
    private String[] dialogLines;
    private int scrollPixels;
    private int attackTargetCount;
    private int skillCount; // skillCount + 1 menu entries: the skills and the duel
    private int activeCardSlots;

    private int rangeIndex; // Selected entry among the rangeSize choices
    private int rangeSize;

    private int[] cooldowns2;

    public final int handleKey(int key) {
        int tmpI;
        int targetVal;
        int unitIdx;
        BattleScreen self;

        if (cursor.getAnimationState() != 0) {
            return key;
        }
        switch (state) {
            case 4: // The active unit is being moved on the map.
            case 0:
                if (!playerTurn) {
                    return -1;
                }
                switch (key) {
                    case -1:
                        camera.setDirection(0);
                        break;
                    case 0: // Up
                        if (cursor.getPixelY() / tileHeight <= 0) {
                            break;
                        }
                        cursor.move(1, tileHeight);
                        return key;
                    case 1: // Down
                        if (cursor.getPixelY() / tileHeight >= rows - 1) {
                            break;
                        }
                        cursor.move(2, tileHeight);
                        return key;
                    case 2: // Left
                        if (cursor.getPixelX() / tileWidth <= 0) {
                            break;
                        }
                        cursor.move(3, tileWidth);
                        return key;
                    case 3: // Right
                        if (cursor.getPixelX() / tileWidth >= columns - 1) {
                            break;
                        }
                        cursor.move(4, tileWidth);
                        return key;
                    case 4:
                        if (state == 0) {
                            if (camera.getDirection() == 0) {
                                setState(19); // Open the game menu
                            }
                        }
                        break;
                    case 5:
                        if (state == 4) {
                            // Put the unit back on its tile
                            setTileFlags(units[activeUnit].getPixelX() / tileWidth,
                                    units[activeUnit].getPixelY() / tileHeight, units[activeUnit].getCost());
                        } else {
                            selectNextUnit();
                        }
                        setState(10);
                        break;
                    case 6:
                        // Show the description of the unit under the cursor
                        if ((unitIdx = getTileType(cursor.getPixelX() / 24, cursor.getPixelY() / 24) - 1) >= 0) {
                            nextState = state;
                            setState(17);
                            selectedIndex = 0;
                            dialogLines = GameScreen.wrapText(new StringBuffer().append("&").append(units[unitIdx].getDescription()).toString(), GameScreen.charWidth * 10);
                        }
                        break;
                    case 7:
                        // Unit index + 1 under the cursor, 0 if none
                        tmpI = getTileType(
                                cursor.getPixelX() / tileWidth, cursor.getPixelY() / tileHeight);
                        if (state == 4) {
                            if (tmpI == 0 && isReachable(
                                    cursor.getPixelX() / tileWidth, cursor.getPixelY() / tileHeight)) {
                                setState(1);
                            }
                        } else if (tmpI != 0
                                && units[tmpI - 1].isAutoMode() != playerTurn
                                && units[tmpI - 1].hasSoldiers()
                                && units[tmpI - 1].isIdle()) {
                            activeUnit = tmpI - 1;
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
                            costs = attackMasks;
                            rangeIndex = 0;
                            rangeSize = attackTargetCount;
                            cursor.setAnimation(11);
                            targetCount = 0;
                            setState(8);
                        }
                        break;
                    case 1:
                        attackMode = 0;
                        targets[0] = activeUnit;
                        units[activeUnit].setAnimation(3);
                        setState(3);
                        break;
                    case 2:
                        if (skillCount > 0) {
                            setState(18);
                        }
                        break;
                    case 3:
                        if (activeCardSlots > 0) {
                            // Start at the first item slot that is not empty
                            selectedIndex = 0;
                            while (cardUses[selectedIndex] == 0) {
                                selectedIndex++;
                            }
                            setState(21);
                        }
                        break;
                    case 5:
                        focusOnTile(units[activeUnit].getPixelX() / tileWidth, units[activeUnit].getPixelY() / tileHeight);
                        units[activeUnit].setPosition(focusX, focusY);
                        cursor.setPosition(focusX, focusY);
                        camera.scrollTo(focusX, focusY);
                        setState(4);
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (key) {
                    case 7:
                        if (eventKey == 0) {
                            eventKey++;
                        } else {
                            selectNextUnit();
                            mapView = cursor;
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
                        rangeIndex = (rangeIndex + rangeSize - 1) % rangeSize;
                        break;
                    case 1:
                    case 3:
                        rangeIndex = (rangeIndex + 1) % rangeSize;
                        break;
                    case 5:
                        setState(2);
                        cursor.setAnimation(9);
                        break;
                    case 7:
                        if (targets[0] < 0) {
                            setState(24);
                            cursor.setAnimation(9);
                        } else {
                            nextState = units[targets[0]].getReturnState();
                            collectAttackTargets();
                            if (attackMode == 1) {
                                this.counterAttack = TileSprites.isPassable(1, units[activeUnit].getInitiative())
                                        == TileSprites.isPassable(1, units[targets[0]].getInitiative())
                                        && units[targets[0]].getFood() > 0;
                            } else {
                                this.counterAttack = false;
                            }
                            setState(3);
                        }
                        units[activeUnit].setAnimation(2);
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
                        if (this.lastOrder == 1) {
                            this.lastOrder = 2;
                        } else if (this.lastOrder == 2) {
                            this.lastOrder = 1;
                        }
                        break;
                    case 2:
                        if (this.lastOrder == 0) {
                            this.selectedIndex = (this.selectedIndex + this.branchCount - 1) % this.branchCount;
                        }
                        break;
                    case 3:
                        if (this.lastOrder == 0) {
                            this.selectedIndex = (this.selectedIndex + 1) % this.branchCount;
                        }
                        break;
                    case 4:
                    case 7:
                        if (this.lastOrder == 1) {
                            this.lastOrder = 0;
                            setState(13);
                            candidates = null;
                        } else if (this.lastOrder == 2) {
                            this.lastOrder = 0;
                        } else {
                            // Find the bit of the selected row among the available entries
                            int candidateIndex = 0;
                            for (int bit = 0; bit < 13; bit++) {
                                if ((0x1 << bit & availableMask) == 0) {
                                    continue;
                                }
                                if (candidateIndex == this.selectedIndex) {
                                    // Toggle selection for the selected row
                                    if ((this.bonusPoints & 0x1 << bit) == 0) {
                                        --this.pickedCount;
                                        this.bonusPoints = this.bonusPoints ^ 0x1 << bit;
                                    } else if (this.pickedCount < this.pickLimit) {
                                        ++this.pickedCount;
                                        this.bonusPoints = this.bonusPoints ^ 0x1 << bit;
                                    }
                                    break;
                                }
                                candidateIndex++;
                            }
                        }
                        break;
                    case 5:
                        if (this.lastOrder == 0) {
                            this.lastOrder = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                if (key == 7) {
                    if (levelIndex == 99) {
                        resetBattle();
                        this.cardUses = null;
                        this.phase = 3;
                    } else if (levelIndex == 18) {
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
                    this.cardUses = null;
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
                    eventArg = branchTable[1 + selectedIndex * 2];
                    setState(13);
                } else if (key == 0) {
                    self = this;
                    unitIdx = -1 + selectedIndex + branchCount;
                    self.selectedIndex = unitIdx % branchCount;
                } else if (key == 1) {
                    self = this;
                    unitIdx = 1 + selectedIndex;
                    self.selectedIndex = unitIdx % branchCount;
                }
                break;
            case 16:
                if (key == 5) {
                    if (attackMode != 4) {
                        setState(3);
                    }
                } else if (key == 7) {
                    if (attackMode == 1 && actionCount < 88) {
                        if (playerTurn
                                && units[activeUnit].getSoldierClass() == 1
                                && units[activeUnit].getCurrentMp() > 20) {
                            alertFlags |= 0x1;
                        }
                        if (!playerTurn
                                && units[targets[0]].getSoldierClass() == 1
                                && units[targets[0]].getCurrentMp() > 20) {
                            alertFlags |= 0x2;
                        }
                    }
                }
                break;
            case 17:
                // Unit description
                if (key == 5) {
                    setState(nextState);
                } else if (2 == key) {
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
                        int kind = (tileMasks[unitId][skillIdx] & 0xff) >>> 3;
                        // The low 3 bits hold the level the skill needs
                        if (units[activeUnit].getLevel() <= (tileMasks[unitId][skillIdx] & 0x7)
                                || selectedIndex != skillIdx) {
                            skillIdx++;
                            continue;
                        }
                        boolean usable;
                        if (kind > 12) {
                            usable = cards[kind - 13] > 0;
                        } else {
                            usable = units[activeUnit].getEnergy() >= skillCosts[5 * kind + 4];
                        }
                        if (usable) {
                            boolean friendly = skillCosts[5 * kind] == 0;
                            attackTargetCount = countTargets(units[activeUnit].getPixelX() / tileWidth,
                                    units[activeUnit].getPixelY() / tileHeight, terrainFlags, kind, friendly);
                            if (attackTargetCount > 0) {
                                attackMode = 2;
                                costs = terrainFlags;
                                rangeIndex = 0;
                                rangeSize = attackTargetCount;
                                cursor.setAnimation(friendly ? 10 : 11);
                                targetCount = 0;
                                setState(8);
                            } else {
                                dialogLines = GameScreen.wrapText(kind == 16 ? "$周围没有空地" : "$攻击范围内无目标",
                                        GameScreen.charWidth * 6);
                            }
                        } else {
                            dialogLines = GameScreen.wrapText(kind > 12 ? "$该特殊技能已用尽" : "$技能值不足",
                                    GameScreen.charWidth * 6);
                        }
                        break;
                    }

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
                    costs = attackMasks;
                    rangeIndex = 0;
                    rangeSize = attackTargetCount;
                    cursor.setAnimation(11);
                    targetCount = 0;
                    setState(8);
                } else if (key == 1) {
                    selectedIndex = (selectedIndex + 1) % (skillCount + 1);
                    if (selectedIndex < skillCount) {
                        if (units[activeUnit].getLevel() > (tileMasks[unitId][selectedIndex] & 7)) {

                            dialogLines = GameScreen.wrapText(skillTexts[1 + ((tileMasks[unitId][selectedIndex] & 0xff) >>> 3) * 2],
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
                        if (units[activeUnit].getLevel() > (tileMasks[unitId][selectedIndex] & 7)) {

                            dialogLines = GameScreen.wrapText(skillTexts[1 + ((tileMasks[unitId][selectedIndex] & 0xff) >>> 3) * 2],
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
                            dialogLines = GameScreen.wrapText("$" + conditionLabels[0] + "$胜利条件&" + conditionLabels[conditionIndex],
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
                            cardUses = null;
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
                    if (lastOrder == 3) {
                        resetBattle();
                        phase = 1;
                    } else if (lastOrder == 4) {
                        resetBattle();
                        cardUses = null;
                        phase = 6;
                    } else {
                        setState(nextState);
                    }
                }
                break;
            case 21: // Item menu
                if (key == 7) {
                    attackTargetCount = countTargets(units[activeUnit].getPixelX() / tileWidth, units[activeUnit].getPixelY() / tileHeight,
                            adjacentPattern, 0, true);
                    if (attackTargetCount > 0) {
                        attackMode = 3;
                        costs = adjacentPattern;
                        rangeIndex = 0;
                        rangeSize = attackTargetCount;
                        cursor.setAnimation(10);
                        targetCount = 0;
                        setState(8);
                    }
                    // Turn the row index into the item slot index
                    for (targetVal = -1, tmpI = 0; tmpI < cardUses.length; tmpI++) {
                        if (cardUses[tmpI] != 0) {
                            targetVal++;
                            if (targetVal == selectedIndex) {
                                selectedIndex = tmpI;
                                break;
                            }
                        }
                    }
                } else if (key == 1) {
                    selectedIndex = (selectedIndex + 1) % activeCardSlots;
                    for (targetVal = -1, tmpI = 0; tmpI < cardUses.length; tmpI++) {
                        if (cardUses[tmpI] != 0) {
                            targetVal++;
                            if (targetVal == selectedIndex) {
                                dialogLines = GameScreen.wrapText(itemTexts[1 + tmpI * 2], GameScreen.charWidth * 6);
                                break;
                            }
                        }
                    }
                } else if (key == 0) {
                    selectedIndex = (selectedIndex + activeCardSlots - 1) % activeCardSlots;
                    for (targetVal = -1, tmpI = 0; tmpI < cardUses.length; tmpI++) {
                        if (cardUses[tmpI] != 0) {
                            targetVal++;
                            if (targetVal == selectedIndex) {
                                dialogLines = GameScreen.wrapText(itemTexts[1 + tmpI * 2], GameScreen.charWidth * 6);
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
                if (cooldowns2[0] != -1 && (key == 1 || key == 0)) {
                    selectedIndex ^= 1;
                } else if (key == 7) {
                    saveGame(selectedIndex);
                    if (eventKey != 0) {
                        nextState = 0;
                    } else {
                        lastOrder = 3;
                    }
                    setState(20);
                    break;
                } else if (key == 5) {
                    setState(eventKey != 0 ? 19 : 23);
                }

                break;
            case 23: // Yes/no question before saving
                switch (key) {
                    case 0:
                    case 1:
                        if (lastOrder == 1) {
                            lastOrder = 2;
                        } else if (lastOrder == 2) {
                            lastOrder = 1;
                        }
                        break;
                    case 7:
                        if (lastOrder == 1) {
                            setState(22);
                        } else if (lastOrder == 2) {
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
                        if (lastOrder == 1) {
                            lastOrder = 2;
                        } else if (lastOrder == 2) {
                            lastOrder = 1;
                        }
                        break;
                    case 7:
                        if (lastOrder == 1) {
                            setState(30);
                        } else if (lastOrder == 2) {
                            resetBattle();
                            cardUses = null;
                            phase = 6;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 30:
                if (cooldowns2[0] != -1 && (key == 1 || key == 0)) {
                    selectedIndex ^= 1;
                } else if (key == 7) {
                    saveGame(selectedIndex);
                    lastOrder = 4;
                    setState(20);
                    break;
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
        if (this.costs == this.terrainFlags) {
            int attackerId = units[activeUnit].getId();
            int type = (tileMasks[attackerId][selectedIndex] & 0xff) >>> 3;
            int attackerX = units[targets[0]].getPixelX() / tileWidth;
            int attackerY = units[targets[0]].getPixelY() / tileHeight;
            if (type == 8) {
                // All eight neighbours on the target's side
                int targetSlot = 1;
                for (int i = 0; i < 9; i++) {
                    int unitId = getTileType(attackerX - 1 + i % 3, attackerY - 1 + i / 3);
                    if (unitId > 0 && units[unitId - 1].hasSoldiers()
                    && units[unitId - 1].isAutoMode() == playerTurn
                    && targets[0] != unitId - 1) {
                        targets[targetSlot++] = unitId - 1;
                        targetCount++;
                    }
                }
                return;
            }
            if (type == 3) {
                // The four orthogonal neighbours on the target's side
                int n = 1;
                for (int i = 0; i < 9; i++) {
                    int unitId = getTileType(attackerX - 1 + i % 3, attackerY - 1 + i / 3);
                    if (unitId > 0
                    && i % 2 == 1
                    && units[unitId - 1].hasSoldiers()
                    && units[unitId - 1].isAutoMode() == playerTurn
                    && targets[0] != unitId - 1) {
                        targets[n++] = unitId - 1;
                        targetCount++;
                    }
                }
                return;
            }

            if (type == 4 || type == 13) {
                // The four orthogonal neighbours on the other side
                int n = 1;
                for (int i = 0; i < 9; i++) {
                    int unitId = getTileType(attackerX - 1 + i % 3, attackerY - 1 + i / 3);
                    if (unitId > 0
                            && i % 2 == 1
                            && units[unitId - 1].hasSoldiers()
                            && units[unitId - 1].isAutoMode() != playerTurn
                            && targets[0] != unitId - 1) {
                        targets[n++] = unitId - 1;
                        targetCount++;
                    }
                }
                return;
            }

            if (type == 6) {
                // The tile behind the target, seen from the attacker's facing
                int unitId;
                switch (units[activeUnit].getFacing()) {
                    case 2:
                        unitId = getTileType(attackerX, attackerY + 1);
                        break;
                    case 1:
                        unitId = getTileType(attackerX, attackerY - 1);
                        break;
                    case 3:
                        unitId = getTileType(attackerX - 1, attackerY);
                        break;
                    default:
                        unitId = getTileType(attackerX + 1, attackerY);
                        break;
                }
                if (unitId > 0 && units[unitId - 1].hasSoldiers()
                && units[unitId - 1].isAutoMode() == playerTurn) {
                    targets[1] = unitId - 1;
                    targetCount = 2;
                }
                return;
            }

            if (type == 7) {
                // The two tiles beside the target, across the attacker's facing
                int n = 1;
                int unitId;
                switch (units[activeUnit].getFacing()) {
                    case 1:
                    case 2:
                        unitId = getTileType(attackerX - 1, attackerY);
                        break;
                    default:
                        unitId = getTileType(attackerX, attackerY - 1);
                        break;
                }
                if (unitId > 0
                && units[unitId - 1].hasSoldiers()
                && units[unitId - 1].isAutoMode() == playerTurn) {
                    targets[n++] = unitId - 1;
                    targetCount++;
                }
                int unitId2;
                switch (units[activeUnit].getFacing()) {
                    case 1:
                    case 2:
                        unitId2 = getTileType(attackerX + 1, attackerY);
                        break;
                    default:
                        unitId2 = getTileType(attackerX, attackerY + 1);
                        break;
                }
                if (unitId2 > 0
                && units[unitId2 - 1].hasSoldiers()
                && units[unitId2 - 1].isAutoMode() == playerTurn) {
                    targets[n] = unitId2 - 1;
                    targetCount++;
                }
            }
        }
    }

    /**
     * Selects the next unit after the active one that can still act this turn.
     */
    private void selectNextUnit() {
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
}
