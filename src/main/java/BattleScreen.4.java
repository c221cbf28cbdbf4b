import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  Battle screen: field battles between units, duels between generals and the battle menu
 */
public final class BattleScreen {
    private GameEngine engine;
    private int scrollX;
    private int scrollY;
    private General[] units;
    private Image cursorImage;
    private Image tileImage;
    private Image[] frameImages;
    private int lineHeight = GameScreen.font.getHeight();
    private int cursorX;
    private int cursorY;
    private int cameraX;
    private int cameraY;
    private int x;
    private int y;
    private int[] markers;
    private byte[] mapData;
    private int selectedIndex;
    private int branchCount;
    private int[] branchTable;
    private boolean counterAttack;
    private int[] attackTable = {0, 300, 0, 200, 1, 33, 1, 66, 1, 100, 2, 30, 2, 60, 3, 1, 3, 3, 4, 3};
    private final int[] crossPattern = {0, 1, 0, 1, 1, 1, 0, 1, 0};
    private boolean playerTurn;
    private byte[] eventFlags;
    private int eventIndex;
    private String[] conditionLabels;
    private byte[][] eventTable;
    private AnimatedSprite[] allyUnits;
    private AnimatedSprite[] enemyUnits;
    private int activeUnit;
    private int[] targets;
    private int attackMode;
    private int backdropX;
    private int alertFlags;
    private int aiMode;

    /**
     *  Draws a field battle between the active unit and its target
     *
     */
    private void drawBattle(Graphics g) {
        
        boolean isAllyLand = false;
        boolean isEnemyLandForce = false;
        
        int tileIndex = 0;
        
        // special situation
        boolean isSpecialSituation = false;

        switch (attackMode) {
            case 1:
                tileIndex = units[activeUnit].getInitiative();
                isAllyLand = TileSprites.isPassable(1, tileIndex);
                isEnemyLandForce = TileSprites.isPassable(1, units[targets[0]].getInitiative());
                break;

            case 2:
                tileIndex = (tileMasks[units[activeUnit].getId()][selectedIndex] & 0xff) >>> 3;
                if (skillCosts[tileIndex * 5] == 0) {
                    isSpecialSituation = true;
                    actionCount += 88;
                }
                isAllyLand = TileSprites.isPassable(2, tileIndex);
                break;

            case 3:
                int itemType = attackTable[selectedIndex * 2];
                if (itemType == 0) {
                    tileIndex = 0;               
                } else if (itemType == 1) {
                    tileIndex = 1;                    
                }
                isSpecialSituation = true;
                actionCount += 88;
                isAllyLand = true;
                break;
        }

        if (actionCount >= 22 * (isSpecialSituation || !counterAttack ? 5 : 12)) { 
            setState(3);
            return;
        }

        // Clean the entire screen with black
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        // Base positions of both armies
        int xEnemy, xAlly;

        if (actionCount <= 22) {
            if (!isAllyLand) {
                xEnemy = actionCount * 4;
                xAlly = 176 - xEnemy + 24;
            } else {
                xEnemy = 88;
                xAlly = 200;
            }

            drawScrollingBackground(g, backdropX, 0, 58);
        } else if (actionCount < 88) {
            if (!isAllyLand) {
                xEnemy = 88;
                xAlly = 112;
                
                drawScrollingBackground(g, backdropX, 0, 58);
                
                actionCount++;
            } else {
                xEnemy = 88 - (actionCount - 22) * 2;
                xAlly = xEnemy + 88 + 24;
                
                drawScrollingBackground(g, backdropX, -(actionCount - 22) * 2, 58);
                
                actionCount++;
            } 
        } else if (actionCount < 88 + 22) {
            if (!isAllyLand) {
                xEnemy = 88;
                xAlly = 112;
                
                drawScrollingBackground(g, backdropX, 0, 58);
                
                actionCount++;
            } else {
                xEnemy = -44; 
                xAlly = 68;
                
                drawScrollingBackground(g, backdropX, -132, 58);
            } 
        } else if (!isSpecialSituation) {
            if (!isAllyLand) {
                xEnemy = 88;
                xAlly = 112;
                
                drawScrollingBackground(g, backdropX, 0, 58);
                
                actionCount++;
            } else if (actionCount >= 88 + 22 + 22) {
                if (actionCount < 198) {
                    xEnemy = -44 + (actionCount - 88 - 22 - 22) * 2;
                    xAlly = 68 + (actionCount - 88 - 22 - 22) * 2;
                    
                    drawScrollingBackground(g, backdropX, -(66 - actionCount + 88 + 22 + 22) * 2, 58);
                    
                    actionCount++;
                } else {
                    xEnemy = 88;
                    xAlly = 200;
                    
                    drawScrollingBackground(g, backdropX, 0, 58);
                    
                    actionCount++;
                }                
            } else {
                xEnemy = -44;
                xAlly = 68;
                
                drawScrollingBackground(g, backdropX, -132, 58);
            } 
        } else {
            xEnemy = -44;
            xAlly = 68;
                
            drawScrollingBackground(g, backdropX, -132, 58);
        } 

        // Row offsets that center armies with fewer than five units
        int xOffsetEnemy = 
            enemyUnits.length < 5 ?
                (5 - enemyUnits.length) / 2 : 0;
        int xOffsetAlly =
            allyUnits.length < 5 ? (5 - allyUnits.length) / 2 : 0;
        int enemyShift = xOffsetEnemy - xOffsetAlly;
        int xEnemyOffset =
            Math.max(enemyShift, 0);

        // Show enemy units
        for (int i = 0; i < enemyUnits.length; i++) {
            int unitX = xEnemy - (i + xOffsetEnemy) / 5 * 24 - (i + xOffsetEnemy) % 5 * 5;
            int unitY = (i + xOffsetEnemy) % 5 * 20;

            if (isOffScreen(unitX, unitY)) continue;

            enemyUnits[i].drawAt(g, unitX, unitY + 50, true);

            if (actionCount < 88 + 22) {
                if ((enemyUnits[i].getMode() != 2) &&
                    (enemyUnits[i].getMode() != 4) &&
                    (isAllyLand || alertFlags != 0 ||
                    (i < 5 && xEnemy == xAlly - 24))) {
                    if (randomRange(0, 99) >= 50) {
                        if (!isEnemyLandForce && !isAllyLand &&
                            (i < 5 || (alertFlags & 2) != 0) &&
                            i - enemyShift < allyUnits.length &&
                            i - enemyShift >= 0) {
                            enemyUnits[i - enemyShift].setMode(4);
                            if (allyUnits[i - enemyShift].getMode() != 2) {
                                allyUnits[i - enemyShift].setMode(2);
                            }
                        }
                    } else {
                        if (i < 5) {
                            enemyUnits[i].setMode(2);
                        }

                        if (!isAllyLand && !(i + xEnemyOffset >= allyUnits.length) &&
                            allyUnits[i + xEnemyOffset].getMode() != 4) {
                            allyUnits[i + xEnemyOffset].setMode(4);
                        }
                    }
                }
            } else {
                if (isAllyLand && randomRange(0, 10) >
                    (isSpecialSituation ? 2 : 9) &&
                    enemyUnits[i].getMode() != 4) {
                    enemyUnits[i].setMode(4);
                }
            }

            // Hit effect on the unit
            if (enemyUnits[i].getMode() == 4) {
                if (attackMode == 1) {
                    if ((alertFlags & 2) == 0) {
                        TileSprites.drawFrame(g, 1, units[targets[0]].getId(),
                            enemyUnits[i].getFrame(), unitX + 12,
                            unitY + 12 + 50,
                            Graphics.VCENTER | Graphics.HCENTER);
                    } else if (randomRange(0, 99) < 50) {
                        TileSprites.drawFrame(g, 2, 7,
                            enemyUnits[i].getFrame(), unitX + 12,
                            unitY + 12 + 50,
                            Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        TileSprites.drawFrame(g, 1, units[targets[0]].getId(),
                            enemyUnits[i].getFrame(), unitX + 12,
                            unitY + 12 + 50,
                            Graphics.VCENTER | Graphics.HCENTER);
                    }
                } else if (attackMode == 2 || attackMode == 3) {
                    TileSprites.drawFrame(g, 2, tileIndex,
                        enemyUnits[i].getFrame(), unitX + 12,
                        unitY + 12 + 50,
                        Graphics.VCENTER | Graphics.HCENTER);
                }
            }

            enemyUnits[i].update();
        }

        int allyShift = xOffsetAlly - xOffsetEnemy;
        int xAllyOffset = 
            Math.max(allyShift, 0);

        // Show ally units
        for (int i = 0; i < allyUnits.length; i++) {
            int unitX = xAlly + (i + xOffsetAlly) / 5 * 24 - (i + xOffsetAlly) % 5 * 5 - 5;
            int unitY = (i + xOffsetAlly) % 5 * 20;

            if (isOffScreen(unitX, unitY)) continue;

            allyUnits[i].drawAt(g, unitX, unitY + 50, true);

            if (actionCount < 88 + 22) {
                if (isAllyLand &&
                    randomRange(0, 10) == 5 &&
                    allyUnits[i].getMode() != 4) {
                    allyUnits[i].setMode(4);
                }
            } else {
                if (!isSpecialSituation && allyUnits[i].getMode() != 2 &&
                    allyUnits[i].getMode() != 4) {
                    if (isAllyLand || (alertFlags & 2) != 0 ||
                        (i < 5 && xEnemy == xAlly - 24)) {
                        if (randomRange(0, 99) < 50) {
                            if (i < 5) {
                                allyUnits[i].setMode(2);
                            }
                            if (!isAllyLand && !(i + xAllyOffset >= enemyUnits.length) &&
                                enemyUnits[i + xAllyOffset].getMode() != 4) {
                                enemyUnits[i + xAllyOffset].setMode(4);
                            }
                        } else if (!isEnemyLandForce && !isAllyLand &&
                            i < 5 && i - allyShift < enemyUnits.length &&
                            i - allyShift >= 0) {
                            allyUnits[i - allyShift].setMode(4);
                            if (enemyUnits[i - allyShift].getMode() != 2) {
                                enemyUnits[i - allyShift].setMode(2);
                            }
                        }
                    }
                }
            }
           
            if (allyUnits[i].getMode() == 4) {            
                if (attackMode == 1) {
                    if ((alertFlags & 1) == 0) {
                        TileSprites.drawFrame(g, 1, units[activeUnit].getId(),
                            allyUnits[i].getFrame(), unitX + 12,
                            unitY + 12 + 50,
                            Graphics.LEFT);
                    } else if (randomRange(0, 99) < 50) {
                        TileSprites.drawFrame(g, 2, 7,
                            allyUnits[i].getFrame(), unitX + 12,
                            unitY + 12 + 50,
                            Graphics.LEFT);
                    } else {
                        TileSprites.drawFrame(g, 1, units[activeUnit].getId(),
                            allyUnits[i].getFrame(), unitX + 12,
                            unitY + 12 + 50,
                            Graphics.LEFT);
                    }
                } else if (attackMode == 2 || attackMode == 3) {
                    TileSprites.drawFrame(g, 2, tileIndex,
                        allyUnits[i].getFrame(), unitX + 12,
                        unitY + 12 + 50,
                        Graphics.LEFT);
                }
            }

            allyUnits[i].update();
        }

        actionCount++;

        if (!isSpecialSituation) {
            // status panel
            GameScreen.drawPanel(g, 0, 158, 176, Math.min(50, 51), true, 0);

            // Portrait of the active unit
            g.setClip(6, 167, 24, 24);
            g.drawImage(cursorImage, 6 - units[activeUnit].getId() *
                24, 167, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 176, 208);
            
            // name + soldier bars
            g.setColor(0);
            g.drawRect(6, 195, 73, 4);
            g.drawRect(97, 195, 73, 4);
            
            GameScreen.drawOutlinedText(g, units[activeUnit].getName(), 32, 176, playerTurn ? 0x0000ff : 0xff0000, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(units[activeUnit].getSoldiers() < 50 ? 0xff0000 : 0xffff00);
            g.fillRect(7, 196, units[activeUnit].getSoldiers() * 146 / 2 / units[activeUnit].getMaxSoldiers(), 3);
            
            g.setClip(146, 167, 24, 24);
            if (actionCount == 81 ||
                actionCount == 85 ||
                actionCount == 89 ||
                actionCount == 21 ||
                actionCount == 23 ||
                actionCount == 51 ||
                actionCount == 55 ||
                actionCount == 59) {
                // Flash the target portrait
                g.setColor(0xff0000);
                g.fillRect(146, 167, 24, 24);
            } else {
                g.drawImage(cursorImage, 146 - units[targets[0]].getId() *
                    24, 167, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, 176, 208);

            g.setColor(0xffffff);
            
            GameScreen.drawOutlinedText(g, units[targets[0]].getName(), 143, 176, playerTurn ? 0xff0000 : 0x0000ff, 0, Graphics.TOP | Graphics.RIGHT);
            g.setColor(units[targets[0]].getSoldiers() < 50 ? 0xff0000 : 0xffff00);
            g.fillRect(170 - units[targets[0]].getSoldiers() * 146 / 2 / units[targets[0]].getMaxSoldiers(), 196, units[targets[0]].getSoldiers() * 146 / 2 / units[targets[0]].getMaxSoldiers(), 3);      

            // special skill hint
            if (attackMode == 1 && actionCount < 88 &&
                (actionCount % 10) < 5 &&
                (playerTurn ? (alertFlags & 1) == 0 : (alertFlags & 2) == 0)) {
                int actionId = playerTurn ? activeUnit : targets[0];

                if (units[actionId].getSoldierClass() == 1 &&
                    units[actionId].getCurrentMp() > 20 &&
                    (playerTurn ||
                    isAllyLand == isEnemyLandForce)) {
                    GameScreen.drawOutlinedText(g, "按5或中心键使用武将技", 88, 138, 0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
                }
            }
        } else {
            actionCount -= 88;
        }
    }

    /**
     *  Draws a duel between the two generals
     *
     */
    private void drawDuel(Graphics g) {
        int xEnemy = 0, xAlly = 0;

        if (aiMode == 0) {
            xEnemy = actionCount * 4;

            if (actionCount < 11) {
                xAlly = 176 - xEnemy;
            } else if (actionCount == 11) {
                xAlly = 176 - xEnemy;

                allyUnits[0].setFrame(4);
            } else {
                xAlly = 88 + actionCount * 4;
            }

            if (actionCount == 44) {
                setState(3);
                return;
            }
        } else {
            int duration = actionCount * 4 / 104;
            int step = actionCount % 26;
            
            // Attribute comparison
            final int targetAttack = units[targets[0]].getAttack();
            final int targetHeight = units[targets[0]].getLevel();
            final int activeAttack = units[activeUnit].getAttack();
            final int activeHeight = units[activeUnit].getLevel();
            final int activeMp = units[activeUnit].getCurrentMp();
            final int targetMp = units[targets[0]].getCurrentMp();

            // The generals charge alternately from each side
            if (duration % 2 == 0) {
                xEnemy = step * 4;
                xAlly = 104 - xEnemy;

                if (step == 25) {
                    enemyUnits[0].setFrame(3);
                    allyUnits[0].setFrame(4);

                    if (!strikeFlag && !dodgeFlag) {
                        units[targets[0]].reduceCurrentHp(activeAttack / 6);
                    }
                } else if (xEnemy + 96 == xAlly) {
                    enemyUnits[0].setMode(2);

                    if (randomRange(0, 99) < (activeHeight - targetHeight + 1) * 20 && units[activeUnit].getCurrentHp() > 0) {
                        // strike success
                        units[targets[0]].reduceCurrentHp(activeAttack / 4);
                        strikeFlag = true;
                        actionCount++;

                        allyUnits[0].setMode(units[targets[0]].getCurrentHp() <= 0 ? 7 : 4);
                        dodgeFlag = false;
                    } else {
                        if (randomRange(0, 99) < 70 + ((activeMp - targetMp) >= 0 ? 5 : -5)) {
                            strikeFlag = dodgeFlag = false;
                        } else {
                            strikeFlag = false;   
                            dodgeFlag = true;
                        }
                    }
                } else if (xAlly == xEnemy) {
                    if (units[activeUnit].getCurrentHp() <= 0) {                   
                        aiMode = 1;
                        setState(3);
                        return;
                    }
                }
            } else {
                xAlly = step * 4;
                xEnemy = 104 - xAlly;

                if (step == 25) {
                    enemyUnits[0].setFrame(4);
                    allyUnits[0].setFrame(3);

                    if (!strikeFlag && !dodgeFlag) {
                        units[activeUnit].reduceCurrentHp(targetAttack / 6);
                    }
                } else if (xAlly + 96 == xEnemy) {
                    allyUnits[0].setMode(2);
                    if (randomRange(0, 99) < (targetHeight - activeHeight + 1) * 20 && units[targets[0]].getCurrentHp() > 0) {
                        // strike success
                        units[activeUnit].reduceCurrentHp(targetAttack / 4);
                        strikeFlag = true;
                        actionCount++;

                        enemyUnits[0].setMode(units[activeUnit].getCurrentHp() <= 0 ? 7 : 4);
                        dodgeFlag = false;
                    } else {
                        if (randomRange(0, 99) < 70 + ((targetMp - activeMp) >= 0 ? 5 : -5)) {    
                            dodgeFlag = strikeFlag = false;                          
                        } else {
                            strikeFlag = false;
                            dodgeFlag = true;
                        }   
                    }
                } else if (xAlly == xEnemy) {
                    if (units[targets[0]].getCurrentHp() <= 0) {                        
                        aiMode = 2;
                        setState(3);
                        return;
                    }
                }
            }

            enemyUnits[0].update();
            allyUnits[0].update();
        }

        // Clean the entire screen with black
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        // status panel
        GameScreen.drawPanel(g, 0, 158, 176, Math.min(50, 51), true, 0);

        // Portrait of the active unit
        g.setClip(6, 167, 24, 24);
        g.drawImage(cursorImage, 6 - units[activeUnit].getId() *
            24, 167, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);

        g.setColor(0);
        g.drawRect(6, 195, 73, 4);
        g.drawRect(97, 195, 73, 4);

        GameScreen.drawOutlinedText(g, units[activeUnit].getName(), 32, 176, playerTurn ? 0x0000ff : 0xff0000, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(units[activeUnit].getCurrentHp() < 50 ? 0xff0000 : 0x00ff00);
        g.fillRect(7, 196, units[activeUnit].getCurrentHp() * 146 / 2 / units[activeUnit].getMaxHp(), 3);  

        g.setClip(146, 167, 24, 24);
        g.drawImage(cursorImage, 146 - units[targets[0]].getId() *
            24, 167, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);

        g.setColor(0xffffff);
       
        GameScreen.drawOutlinedText(g, units[targets[0]].getName(), 143, 176, playerTurn ? 0xff0000 : 0x0000ff, 0, Graphics.TOP | Graphics.RIGHT);
        g.setColor(units[targets[0]].getCurrentHp() < 50 ? 0xff0000 : 0x00ff00);
        g.fillRect(170 - units[targets[0]].getCurrentHp() * 146 / 2 / units[targets[0]].getMaxHp(), 196, units[targets[0]].getCurrentHp() * 146 / 2 / units[targets[0]].getMaxHp(), 3); 

        g.setClip(0, 0, 176, 208);

        // strike
        if (strikeFlag && (allyUnits[0].getMode() == 4 || enemyUnits[0].getMode() == 4 || allyUnits[0].getMode() == 7 || enemyUnits[0].getMode() == 7)) {
            g.setColor(0);

            g.fillRect(0, 0, 176, 158);
        } else {
            // backdrop
            drawScrollingBackground(g, backdropX, -132, 58);

            actionCount++;
        }

        if (aiMode != 0) {
            for (int i = 0; i < 5; i++) {
                enemyUnits[i + 1].drawAt(g, -i * 5, 50 + i * 20, true);
                allyUnits[i + 1].drawAt(g, 152 + i * 5, 50 + i * 20, true);
            }
        } else {
            if ((actionCount % 10) > 5) {
                GameScreen.drawOutlinedText(g, "对方避而不战", 88, 104, 0xff0000, 0, Graphics.TOP | Graphics.HCENTER);
            }
        }

        if (!isOffScreen(xEnemy, 0)) {
            final int status = enemyUnits[0].getMode();
            if (units[activeUnit].getCurrentHp() <= 0 && status != 7) {
                g.setClip(0, 0, 176, 208);

                GameScreen.drawOutlinedText(g, units[activeUnit].isAutoMode() ? "单挑胜利" : "单挑失败", 88, 50, 
                    units[activeUnit].isAutoMode() ? 0x00ff00 : 0xff0000,
                    0, Graphics.TOP | Graphics.HCENTER);                
            } else {
                enemyUnits[0].drawAt(g, xEnemy + 24, 80, true);

                if (strikeFlag) {
                     if (status == 4 ||
                        status == 7) {
                        // draw the skill effect on the struck general
                        int skillId = tileMasks[units[targets[0]].getId()].length > 0 ? tileMasks[units[targets[0]].getId()][0] >>> 3 : 5;
                        TileSprites.drawFrame(g, 2, skillId,
                            allyUnits[0].getFrame(), xEnemy + 24 + 12,
                            92,
                            Graphics.LEFT);
                        TileSprites.drawFrame(g, 2, skillId,
                            allyUnits[0].getFrame(), xEnemy + 12 + 12,
                            116,
                            Graphics.LEFT);
                        TileSprites.drawFrame(g, 2, skillId,
                            allyUnits[0].getFrame(), xEnemy + 34 + 12,
                            80,
                            Graphics.LEFT);
                        g.setClip(0, 0, 176, 208);
                        GameScreen.drawOutlinedText(g, "必杀技  " + skillNames[skillId * 2], 88, 154, 0xff0000, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                } else {
                    if (xEnemy < 45 &&
                        enemyUnits[0].getDirection() == 3) {
                        if (!dodgeFlag) { // a duel
                            TileSprites.drawFrame(g, 1, units[targets[0]].getId(),
                                allyUnits[0].getFrame(), xEnemy + 24 + 12,
                                92,
                                Graphics.VCENTER | Graphics.HCENTER);
                        } else { // dodge
                            g.setClip(0, 0, 176, 208);
                            GameScreen.drawOutlinedText(g, "躲避", xEnemy + 24 + 12, 56, 0x00ff00, 0, Graphics.TOP | Graphics.HCENTER);   
                        }
                    }
                }
            }         
        }

        if (!isOffScreen(xAlly, 0)) {
            final int status = allyUnits[0].getMode();
  
            if (units[targets[0]].getCurrentHp() <= 0 && status != 7) {
                g.setClip(0, 0, 176, 208);

                GameScreen.drawOutlinedText(g, units[targets[0]].isAutoMode() ? "单挑胜利" : "单挑失败", 88,
                    50, units[targets[0]].isAutoMode() ? 0x00ff00 : 0xff0000, 0, Graphics.TOP | Graphics.HCENTER);                
            } else {
                allyUnits[0].drawAt(g, xAlly + 24, 80, true);
                
                if (strikeFlag) {
                    if (status == 4 ||
                        status == 7) {
                        // draw the skill effect on the struck general
                        int skillId = tileMasks[units[activeUnit].getId()].length > 0 ? tileMasks[units[activeUnit].getId()][0] >>> 3 : 5;
                        TileSprites.drawFrame(g, 2, skillId,
                            enemyUnits[0].getFrame(), xAlly + 24 + 12,
                            92,
                            Graphics.VCENTER | Graphics.HCENTER);
                        TileSprites.drawFrame(g, 2, skillId,
                            enemyUnits[0].getFrame(), xAlly + 12,
                            86,
                            Graphics.VCENTER | Graphics.HCENTER);
                        TileSprites.drawFrame(g, 2, skillId,
                            enemyUnits[0].getFrame(), xAlly + 48 + 12,
                            116,
                            Graphics.VCENTER | Graphics.HCENTER);    

                        g.setClip(0, 0, 176, 208);
                        GameScreen.drawOutlinedText(g, "必杀技  " + skillNames[skillId * 2], 88, 162, 0xff0000, 0, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    if (xAlly < 45 &&
                        allyUnits[0].getDirection() == 3) {
                        if (!dodgeFlag) { // a duel
                            TileSprites.drawFrame(g, 1, units[activeUnit].getId(),
                                enemyUnits[0].getFrame(), xAlly + 24 + 12,
                                92,
                                Graphics.VCENTER | Graphics.HCENTER);
                        } else { // dodge
                            g.setClip(0, 0, 176, 208);
                            GameScreen.drawOutlinedText(g, "躲避", xAlly + 24 + 12, 56, 0x00ff00, 0, Graphics.TOP | Graphics.HCENTER); 
                        }
                    }
                }
            }
        }
    }

    private int actionCount;

    // duel: critical strike and dodge of the current clash
    private boolean strikeFlag, dodgeFlag;

    /**
     *  Draws the scrolling battle backdrop
     *
     */
    private void drawScrollingBackground(Graphics g, int terrain, int x1,
        int y1) {
        for (int x = x1; x < 176; x += 24) {
            if (x > -24) {
                g.drawImage(frameImages[terrain], x, y1, Graphics.TOP | Graphics.LEFT);
            }
        }

        for (int x = -actionCount; x < 176;
            x += 88) {
            if (x > -88) {
                g.drawImage(frameImages[6], x, y1 - 8, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        for (int x = x1 / 2; x < 176; x += 176) {
            if (x > -176) {
                g.drawImage(frameImages[3 + terrain], x, y1 + 1, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }


    /*		
     *          Draws the battle menu with its selection cursor
     *			
     */
    private void drawBattleMenu(Graphics g) {
        int menuY = (208 -
            (lineHeight + 6) * branchCount) / 2;
        GameScreen.drawPanel(g, 0, menuY, 176, (lineHeight + 6) * branchCount, true, 0);

        g.setColor(0xffffff);   
        for (int i = 0; i < branchCount; i++) {
            g.drawString(conditionLabels[branchTable[i * 2]], 93, menuY + 5 + i * (lineHeight + 3), Graphics.TOP | Graphics.HCENTER);
        }

        GameScreen.drawSheetSprite(g, 216, 1, 16, 16, 0, 88 + GameScreen.charWidth * 2 + 4,
            menuY + 4 + selectedIndex * (lineHeight + 3));      
    }
}
