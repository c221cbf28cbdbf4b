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
	private Image borderImage;
	private Image cursorImage;
	private Image[] frameImages;
	private int lineHeight = GameScreen.font.getHeight();
	private int elapsed;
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
	private boolean counterAttack;
	private byte[] cardUses;
	private int effectIndex;
	private final int[] attackMasks = {
		0, 0, 0x28, 0, 0, 0, 0x3c, 0x37, 0x3c, 0, 0x28, 0x37, 0, 0x37, 0x28, 0, 0x3c, 0x37, 0x3c, 0, 0, 0,
		0x28, 0, 0
	};
	private final int[] adjacentPattern = {
		0, 1, 0, 1, 1, 1, 0, 1, 0
	};
	private final byte[] hitChances = {
		100, 100, 100, 100, 100, 100, -126, 70, 110, 80, 120, 60, 120, 80, 105, 90, 110, 70,
		80, 70, 70, 120, 90, 80, 80, 120, 80, 120, 80, 120, 90, 110, 90, 110, 90, 110, 50,
		50, 50, 70, 40, 60
	};
	private boolean playerTurn;
	private int phase;
	private String[][] labels;
	private int[][] terrainTypes;
	private AnimatedSprite[] allyUnits;
	private AnimatedSprite[] enemyUnits;
	private int[] costs;
	private int aliveCount;
	private int lives;
	private int elapsedTime;
	private int capturedCount;
	private int bossCount;
	private int activeUnit;
	private int[] targets;
	private int targetCount;
	private int state;
	private Cursor mapView;
	private String message;
	private int eventKey;
	private int focusX;
	private int focusY;
	private int attackMode;
	private int animFrame;
	private int animDelay;
	private int[] cooldowns;
	private int alertFlags;
	private int counterChance;
	private int aiMode;
	private int actionCount;
	private String[] dialogLines;
	private int scrollPixels;
	private int stageId;
	private int attackTargetCount;
	private int skillCount;
	
	public final void setState(int code) {
		animDelay = 6;
		switch(state = code) {
		case 0:
			if(phase == 7) {
				phase = 0;
			}
			if(!playerTurn) {
				selectNextUnit();
				setState(10);
			}
			mapView = cursor;
			break;
		case 2: {
			int x = units[activeUnit].getX();
			int y = units[activeUnit].getY();
			int col = x / tileWidth;
			int row = y / tileHeight;
			int soldierCount = units[activeUnit].getFood();
			if(playerTurn) {
				// Player's unit: count reachable targets and usable skills
				cursor.setPosition(x, y);
				if(isOffScreen(x - camera.getScrollX(), y - camera.getScrollY())) {
					camera.scrollTo(x, y);
				}
				if(soldierCount == 0) {
					attackTargetCount = 0;
					skillCount = -1;
				} else {
					attackTargetCount = countTargets(col, row, attackMasks, units[activeUnit].getUnitClass(), false);
					skillCount = getMaskCount(units[activeUnit].getId());
				}
			} else {
				// Enemy AI target selection
				if(soldierCount > 0) {
					int atkClass = units[activeUnit].getUnitClass();
					int maxRange = units[activeUnit].getReach();
					int minMinHp = 9999;
					int minMinHp2 = 9999;
					int maxMaxHp = -1;
					int secondBest = 0;
					attackMode = 0;
					int uid = units[activeUnit].getId();
					
					for(int i = 0; i < units.length; i++) {
						if(units[i] != null && units[i].hasSoldiers() && !units[i].isRetired()) {
							int minHp = units[i].getSoldiers();
							int maxHp = units[i].getMaxSoldiers();
							
							if(randomRange(0, 99) < 50) {
								// First check if a skill can be used against this unit
								for(int k = 0; k < tileMasks[uid].length; k++) {
									int skillId = (tileMasks[uid][k] & 0xFF) >>> 3;
									// Check: level ok, energy sufficient, side matches, can hit
									if(units[activeUnit].getLevel() > (tileMasks[uid][k] & 7) && 
										units[activeUnit].getEnergy() >= skillCosts[skillId * 5 + 4] && 
										((skillCosts[skillId * 5] == 0) ? 0 : 1) == ((units[i].isAutoMode() == playerTurn) ? 1 : 0) && 
										canAttackFrom(col, row, units[i].getX() / tileWidth, units[i].getY() / tileHeight, terrainFlags, skillId)) {
										
										if(skillId == 4) {
											if(minHp <= maxMaxHp) continue;
											
											maxMaxHp = minHp;
											if(randomRange(0, 99) < 50 && maxRange > 2) {
												targets[0] = i;
											} else {
												continue;
											}
										} else if(skillId == 10 || minHp > minMinHp) {
											continue;
										} else if(skillId == 0) {
											// Only on units below a third of their soldiers
											if(minHp >= maxHp / 3) continue;
											
											minMinHp = minHp;
											targets[0] = i;
										} else {
											if(randomRange(0, 99) < ((minHp < minMinHp) ? 100 : 30)) {
												targets[0] = i;
												minMinHp = minHp;
											} else {
												continue;
											}
										}
										
										attackMode = 2;  // Skill attack
										costs = terrainFlags;
										selectedIndex = k;
									}
								}
							}
							
							// If no skill used, try normal attack
							if((units[i].isAutoMode() == playerTurn) && attackMode != 2 && 
								canAttackFrom(col, row, units[i].getX() / tileWidth, units[i].getY() / tileHeight, attackMasks, atkClass)) {
								
								if(minMinHp == 9999) {
									// First attackable target
									targets[0] = i;
									minMinHp = minHp;
									secondBest = i;
								} else if(minHp <= minMinHp) {
									// New lowest soldier count
									minMinHp2 = minMinHp;
									minMinHp = minHp;
									targets[0] = (randomRange(0, 99) < 50) ? i : secondBest;
									secondBest = i;
								} else if(minHp <= minMinHp2) {
									// New second lowest soldier count
									minMinHp2 = minHp;
									targets[0] = (randomRange(0, 99) < 50) ? i : secondBest;
								} else {
									continue;
								}
								
								attackMode = 1;  // Normal attack
								costs = attackMasks;
							}
						}
					}
				}
				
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
						counterAttack = (TileSprites.isPassable(1, units[activeUnit].getInitiative()) == TileSprites.isPassable(1, units[targets[0]].getInitiative())) && (units[targets[0]].getFood() > 0);
					} else {
						counterAttack = false;
					}
					animFrame = 6;
					units[activeUnit].setAction(2);
				}
			}
			mapView = cursor;
			break;
		}
		case 1:
			effectIndex = 0;
			mapView = units[activeUnit];
			if(isOffScreen(mapView.getX() - camera.getScrollX(), mapView.getY() - camera.getScrollY())) {
				camera.scrollTo(mapView.getX(), mapView.getY());
			}
			units[activeUnit].setTargetPos(cursor.getX() / tileWidth, cursor.getY() / tileHeight, tileWidth, tileWidth);
			break;
		case 3:
			cursor.setPose(9);
			if(playerTurn) {
				animFrame = 0;
			}
			break;
		case 4:
			focusX = units[activeUnit].getX();
			focusY = units[activeUnit].getY();
			int col = focusX / tileWidth;
			int row = focusY / tileHeight;
			clearTileFlags(col, row);
			resetReach();
			if(phase == 4) {
				setState(13);
			} else {
				if(!playerTurn) {
					int targetX, targetY;
					
					chooseAiMove();
					targetX = cursor.getX();
					targetY = cursor.getY();
					buildPath(targetX / tileWidth, targetY / tileHeight);
					if(targetX == focusX && targetY == focusY) {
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
		case 5: {
			boolean noEnemies = true;
			
			for(int i = 0; i < units.length; i++) {
				if(units[i] != null && units[i].hasSoldiers()) {
					units[i].setFlashing(false);
					if(!units[i].isIdle()) {
						units[i].setMode(true);
					} else if(playerTurn && !units[i].isAutoMode()) {
						applyCooldown(i);
						units[i].addMp(6);
						units[i].setMode(false);
					}
					
					if(!playerTurn && units[i].tickStatus()) {
						aliveCount--;
						capturedCount++;
					}
					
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
				stage++;
				if(stage == 21) {
					stage = 0x11;
				} else if(stage == 18) {
					stage = 0x63;
				}
				message = "敌人粮草耗尽，胜利！";
				setState(11);
				break;
			}
			
			playerTurn = !playerTurn;
			if(playerTurn) {
				for(int i = 0; i < 3; i++) {
					if(flags[i * 4] > 0) {
						flags[i * 4]--;
						if(flags[i * 4] == 0) {
							int col2;
							int row2;
							int mask;
							
							col2 = ((flags[i * 4 + 1] & 0xff) << 8) + (flags[i * 4 + 2] & 0xff);
							row2 = col2 / columns;
							col2 = col2 % columns;
							mask = 0;
							// The centre tile is always restored, the others per bit
							for(int dy = -1; dy < 2; dy++) {
								for(int dx = -1; dx < 2; dx++) {
									if(dy == 0 && dx == 0 || (flags[i * 4 + 3] & 1 << mask++) != 0) {
										restoreTile(col2 + dy, row2 + dx);
									}
								}
							}
						}
					}
				}
				
				bossCount = aliveCount;
				eventKey++;
				setState(7);
				checkScriptEvents();
			} else {
				bossCount = capturedCount;
				setState(0);
			}
			break;
		}
		case 10:
			cursor.setFrame(12);
			camera.setSpeed(12);
			break;
		case 11:
			if(capturedCount == 0) {
				message = "全歼敌军,过关！！";
			}
			// Store the stats of the player's generals, ten values each
			for(int i = 0; i < units.length; i++) {
				if(units[i] != null && !units[i].isAutoMode() && units[i].getId() < 13) {
					int base = units[i].getId() * 10;
					if(units[i].hasSoldiers()) {
						menuOrder[base + 1] = units[i].getExperience();
						menuOrder[base + 3] = units[i].getTroops() * units[i].getSoldiers() / units[i].getMaxSoldiers();
					} else {
						menuOrder[base + 1] = 0;
						menuOrder[base + 3] = 0;
					}
					menuOrder[base] = units[i].getLevel();
					menuOrder[base + 2] = units[i].getInitiative();
					menuOrder[base + 4] = units[i].getStrength();
					menuOrder[base + 5] = units[i].getIntellect();
					menuOrder[base + 6] = units[i].getCommand();
					menuOrder[base + 7] = units[i].getAgility();
					menuOrder[base + 8] = units[i].getLoyalty();
					menuOrder[base + 9] = units[i].getMaxSoldiers();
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
			lastOrder = 1;
			eventKey = 0;
			break;
		case 21: {
			selectedIndex = 0;
			int index = -1;
			for(int i = 0; i < cardUses.length; i++) {
				if(cardUses[i] != 0) {
					index++;
					if(index == selectedIndex) {
						dialogLines = GameScreen.wrapText(eventTexts[i * 2 + 1], GameScreen.charWidth * 6);
						break;
					}
				}
			}
			break;
		}
		case 18: {
			selectedIndex = 0;
			int unitId = units[activeUnit].getId();
			if(units[activeUnit].getLevel() > (tileMasks[unitId][selectedIndex] & 7)) {
				int skillId = ((tileMasks[unitId][selectedIndex] & 0xff) >>> 3) * 2;
				dialogLines = GameScreen.wrapText(skillTexts[skillId + 1], GameScreen.charWidth * 6);
			} else {
				dialogLines = GameScreen.wrapText("$级别不足", GameScreen.charWidth * 6);
			}
			break;
		}
		case 19:
			selectedIndex = 0;
			if(phase == 5) {
				phase = 0;
				break;
			}
			break;
		case 14: {
			selectedIndex = 0;
			scrollPixels = -lineHeight * 2 - 12;
			if(stageId >= 0) {
				message = "$" + General.getNameAt(stageId) + "：" + message;
			} else if(stageId == -1) {
				message = "$" + General.generalNames[units[activeUnit].getId()] + "手下：" + message;
			} else if(stageId == -3) {
				message = "$" + General.generalNames[units[activeUnit].getId()] + "：" + message;
			} else if(stageId == -4) {
				message = "$奸细：" + message;
			} else if(stageId == -5) {
				message = "$赵军：" + message;
			} else if(stageId == -6) {
				message = "$纪信：" + message;
			} else if(stageId == -7) {
				message = "$蒯通：" + message;
			} else if(stageId == -8) {
				message = "$虞姬：" + message;
			} else {
				message = "$" + message;
			}
			if(stageId == -2) {
				dialogLines = GameScreen.wrapText(message, 144);
			} else {
				dialogLines = GameScreen.wrapText(message, 120);
			}
			break;
		}
		case 16: {
			actionCount = 0;
			if(playerTurn && units[targets[0]].getSoldierClass() == 1 && units[targets[0]]
				.getCurrentMp() > 20 && randomRange(0, 99) < 50) {
				alertFlags |= 2;
			}
			
			if(!playerTurn && units[activeUnit].getSoldierClass() == 1 && units[activeUnit]
				.getCurrentMp() > 20 && randomRange(0, 99) < 50) {
				alertFlags |= 1;
			}
			
			int attackerId = units[activeUnit].getId();
			int defenderId = units[targets[0]].getId();
			int attackerInit = units[activeUnit].getInitiative();
			int defenderInit = units[targets[0]].getInitiative();
			
			if(attackMode == 4) {
				allyUnits = new AnimatedSprite[6];
				enemyUnits = new AnimatedSprite[6];
				allyUnits[0] = new AnimatedSprite(1, defenderId, 3, units[targets[0]].isAutoMode());
				enemyUnits[0] = new AnimatedSprite(1, attackerId, 4, units[activeUnit].isAutoMode());
				
				// Five more sprites for each side
				for(int i = 0; i < 5; i++) {
					allyUnits[i + 1] = new AnimatedSprite(1, defenderInit, 3, units[targets[0]].isAutoMode());
					enemyUnits[i + 1] = new AnimatedSprite(1, attackerInit, 4, units[activeUnit].isAutoMode());
				}
				
				if(counterChance > randomRange(0, 99)) {
					aiMode = -1;
				} else {
					aiMode = 0;
				}
			} else {
				int attackerSoldiers = units[activeUnit].getSoldiers();
				int defenderSoldiers = units[targets[0]].getSoldiers();
				
				allyUnits = new AnimatedSprite[Math.max(25 * defenderSoldiers * lives / elapsedTime, 1)];
				enemyUnits = new AnimatedSprite[Math.max(25 * attackerSoldiers * lives / elapsedTime, 1)];
				
				// Fill defender sprites, with the middle one showing the defending general
				for(int i = 0; i < allyUnits.length; i++) {
					allyUnits[i] = (i == (Math.min(5, allyUnits.length) / 2)) ? new AnimatedSprite(1, defenderId, 3, units[targets[0]].isAutoMode()) : new AnimatedSprite(1, defenderInit, 3, units[targets[0]].isAutoMode());
				}
				
				// Fill attacker sprites, with the middle one showing the attacking general
				for(int i = 0; i < enemyUnits.length; i++) {
					enemyUnits[i] = (i == (Math.min(5, enemyUnits.length) / 2)) ? new AnimatedSprite(1, attackerId, 4, units[activeUnit].isAutoMode()) : new AnimatedSprite(1, attackerInit, 4, units[activeUnit].isAutoMode());
				}
			}
			break;
		}
		case 24: {
			// targets[0] holds an offset in a 9x9 area around the active unit
			int centerCol = units[activeUnit].getX() / tileWidth + (-targets[0] % 9 - 4);
			int centerRow = units[activeUnit].getY() / tileHeight + (-targets[0] / 9 - 4);
			targets[0] = centerRow * columns + centerCol;
			bonusCounts[3]--;
			flags[bonusCounts[3] * 4] = 3;
			byte spreadMask = (byte) (randomRange(0, 255) & 0xff);
			int bit = 0;
			animFrame = 7;
			for(int dy = -1; dy < 2; dy++) {
				for(int dx = -1; dx < 2; dx++) {
					if(dy != 0 || dx != 0) {
						int tileType = getTerrain(centerCol + dy, centerRow + dx);
						int occupant = getOccupant(centerCol + dy, centerRow + dx);
						if((tileType == 1 || tileType == 5 || tileType == 6) && occupant == 0 && (spreadMask & 1 << bit) != 0) {
							flags[bonusCounts[3] * 4 + 3] |= 1 << bit;
							animFrame += 2;
							targets[targetCount++] = (centerRow + dx) * columns + centerCol + dy;
						}
						bit++;
					}
				}
			}
			int center = centerRow * columns + centerCol;
			flags[bonusCounts[3] * 4 + 1] = (byte) (center >> 8 & 0xff);
			flags[bonusCounts[3] * 4 + 2] = (byte) (center & 0xff);
			break;
		}
		default:
			break;
		}
	}
	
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
		
		return tileMasks[unitId].length + adjust;
	}
	
	private void applyCooldown(int unitIndex) {
		if(cooldowns == null) {
			units[unitIndex].consumeFood();
			return;
		}
		
		int cooldownCount = cooldowns.length / 4;
		int unitX = units[unitIndex].getX() / tileWidth;
		int unitY = units[unitIndex].getY() / tileHeight;
		int activeIndex = -1;
		int minDist = 999;
		
		for(int i = 0; i < cooldownCount; i++) {
			boolean sideMatch = (cooldowns[i * 4] == 1) == playerTurn;
			int cooldownX = cooldowns[i * 4 + 1];
			int cooldownY = cooldowns[i * 4 + 2];
			int remainingTurns = cooldowns[i * 4 + 3];
			
			if(remainingTurns != 0 && sideMatch) {
				int dist = manhattanDistance(cooldownX, cooldownY, unitX, unitY);
				if(dist < minDist) {
					minDist = dist;
					activeIndex = i;
				}
			}
		}
		
		if(activeIndex != -1) {
			cooldowns[activeIndex * 4 + 3]--;
			cooldowns[activeIndex * 4 + 3] -= units[unitIndex].addFood(cooldowns[activeIndex * 4 + 3]);
		} else {
			units[unitIndex].consumeFood();
		}
	}
}
