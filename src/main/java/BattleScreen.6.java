import javax.microedition.lcdui.Image;

public final class BattleScreen {
	private int stage;
	private Cursor cursor;
	private TileMap camera;
	private int columns;
	private int rows;
	private int tileWidth;
	private int tileHeight;

	private final byte[] armyType = {100, 100, 100, 100, 100, 100, -126, 70, 110, 80, 120, 60, 120, 80, 105, 90, 110, 70, 80, 70, 70, 120, 90, 80, 80, 120, 80, 120, 80, 120, 90, 110, 90, 110, 90, 110, 50, 50, 50, 70, 40, 60};
	private boolean playerTurn;

	// script
	private byte[] script;
	private int scriptStart;
	private String[][] labels;
	private int[][] tileData;

	private byte[][][] map_attr;

	private int bossCount;
	private int activeUnit;
	private int[] targets;
	private int targetCount;

	private int state;
	private int phase;
	private int nextState;
	private int eventKey;

	private int rightOffset;
	private Image image;
	private Image selicon;
	private Image selicon2;
	private General[] generals;

	private int lineHeight = GameScreen.font.getHeight();
	private int elapsed;
	private int tickCount;
	private int availableMask;
	private General[] candidates;
	private byte[] bonusCounts;
	private int selectedIndex;
	private int attackMode;
	private int animFrame;
	private int[] cooldowns;
	private int eventArg;
	private int[] bonusValues;

	private void updateState() {
		if(state==1) {
			General g = generals[activeUnit];
			int action = g.getAction();

			if(action==0) {
				camera.setDirection(0);
				arriveAt(g.getX()/tileWidth, g.getY()/tileHeight, g.getCost());
				if (phase == 4) setState(13);
				else setState(2);
				return;
			}
			else if(action==1
					&& g.getPendingMove() == 0 ) {
				int index;
				for (int i = 0; i < bonusValues.length; i++ ) {
					// last generals first
					index = bonusValues[bonusValues.length-1-i];
					if (index < 0) continue;
					// 按选择顺序逐个移向目标点
					int dx = index % columns * tileWidth;
					int dy = index / columns * tileHeight;
					if (g.getX() < dx) g.setVelocity(4, tileWidth);
					else if (g.getX() > dx) g.setVelocity(3, tileWidth);
					else if (g.getY() < dy) g.setVelocity(2, tileHeight);
					else g.setVelocity(1, tileHeight);

					bonusValues[bonusValues.length-1-i] = -1;
					break;
				}
			}
		}
		else if(state==3) {
			int dir = dirToward(generals[activeUnit].getX(),generals[activeUnit].getY());
			if (dir != 0) return;
			camera.setDirection(0);

			int action = generals[activeUnit].getAction();
			if (targets[0] == activeUnit) {
				if (!generals[activeUnit].hasSoldiers() || action == 0xa) {
					// lose battle
					generals[activeUnit].setAction(3);
					bossCount--;
					retireUnit(activeUnit);
					generals[activeUnit].addMp(6);
					nextState = bossCount==0?5:0;

					if (!generals[activeUnit].hasSoldiers()) {
						clearTileFlags(generals[activeUnit].getX()/tileWidth,
								generals[activeUnit].getY()/tileHeight);
						setState(nextState);
						return;
					}
					if (checkScriptTriggers()) return;
					setState(nextState);
				} else {
					if (action == 0) {
						int type = getTileOwner(generals[targets[0]].getX()/tileWidth
								,generals[targets[0]].getY()/tileHeight);
						if (type == 6 || type == 5) rightOffset = 1;
						else rightOffset = (stage == 12 || stage == 13 || stage == 15) ? 2 : 0;
						generals[activeUnit].setAction(6);
						setState(16);
					} else if (action == 6) {
						generals[activeUnit].setAction(9);
					} else if (action == 5) {
						if (attackMode != 0) {
							for (int i = 0; i < targetCount; i++) {
								resolveCombat(generals[activeUnit],generals[targets[i]], attackMode);
								generals[activeUnit].addMorale(2);
								generals[targets[i]].addMorale(2);
							}
						}
						if (attackMode == 2) {
							int id = generals[activeUnit].getId();
							int type = (tileMasks[id][selectedIndex]&0xff)>>>3;
							if (type > 12) bonusCounts[type-13]--;
							else generals[activeUnit].reduceEnergy(
									skillCosts[type*5+4]);
						}
					} else if (action == 3) {
						generals[activeUnit].setAction(10);
					}
				}
				return;
			}

			if (!generals[activeUnit].hasSoldiers() || action == 3) {
				// lose battle
				bossCount--;
				// target auto mode
				if (generals[targets[0]].isAutoMode() != playerTurn) generals[targets[0]].setAction(nextState);
				retireUnit(activeUnit);
				generals[activeUnit].addMp(6);
				nextState = bossCount==0?5:0;

				if (!generals[activeUnit].hasSoldiers()) {
					clearTileFlags(generals[activeUnit].getX()/tileWidth,
							generals[activeUnit].getY()/tileHeight);
					setState(nextState);
					return;
				}
				if (checkScriptTriggers()) return;
				setState(nextState);
			} else {
				int targetAction = generals[targets[0]].getAction();
				if (targetAction != 0 && targetAction != 3) return;
				if (action == 0) {
					int type = getTileOwner(generals[targets[0]].getX()/tileWidth
							,generals[targets[0]].getY()/tileHeight);
					if (type == 6 || type == 5) rightOffset = 1;
					else rightOffset = (stage == 12 || stage == 13 || stage == 15) ? 2 : 0;
					generals[activeUnit].setAction(6);
					setState(16);
				} else if (action == 6) {
					generals[activeUnit].setAction(5);
					generals[targets[0]].setAction(4);
				} else if (action == 5 || action == 8) {
					if (targetAction == 0) {
						if (attackMode != 0) {
							if (generals[activeUnit].isCommander()) {
								if (generals[activeUnit].isAutoMode() !=
										generals[targets[0]].isAutoMode()) {
									generals[activeUnit].setFlag8(0);
								}
							}
							for (int i = 0; i < targetCount; i++) {
								resolveCombat(generals[activeUnit],generals[targets[i]], attackMode);
								generals[activeUnit].addMorale(2);
								generals[targets[i]].addMorale(2);
							}
						}
						if (attackMode == 2) {
							int id = generals[activeUnit].getId();
							int type = (tileMasks[id][selectedIndex]&0xff)>>>3;
							if (type > 12) bonusCounts[type-13]--;
							else generals[activeUnit].reduceEnergy(
									skillCosts[type*5+4]);
						}
					} else if (targetAction == 3) {
						generals[activeUnit].setAction(3);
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
			if (targets[0] < 0) {
				// skill range
				targetX = generals[activeUnit].getX() + (-targets[0]%9 - 4)*tileWidth;
				targetY = generals[activeUnit].getY() + (-targets[0]/9 - 4)*tileHeight;
				dx = -(-targets[0]%9 - 4)*tileWidth;
				dy = -(-targets[0]/9 - 4)*tileHeight;
			} else {
				targetX = generals[targets[0]].getX();
				targetY = generals[targets[0]].getY();
				dx = generals[activeUnit].getX() - targetX;
				dy = generals[activeUnit].getY() - targetY;
			}
			if (Math.abs(dx) > Math.abs(dy)) {
				// left/right
				if (dx > 0) generals[activeUnit].setFacing(3);
				else generals[activeUnit].setFacing(4);
			} else {
				// up/down
				if (dy > 0) generals[activeUnit].setFacing(1);
				else generals[activeUnit].setFacing(2);
			}
			if (dirToward(targetX,targetY) != 0) return;
			camera.setDirection(0);

			if (!playerTurn) {
				if (--animFrame != 0) return;
				nextState = generals[targets[0]].getAction();
				updateInput();
				setState(3);
			}
		}
		else if(state==13) {
			runScript();
		}
		else if(state==24) {
			animFrame--;
			if (animFrame != 0) return;
			for (int i = 0; i < targetCount; i++) {
				clearTile(targets[i]%columns, targets[i]/columns);
			}
			generals[activeUnit].setMode(false);
			bossCount--;
			retireUnit(activeUnit);
			nextState = bossCount==0?5:0;

			if (checkScriptTriggers()) return;
			setState(nextState);
		}
		else if(state==10) {
			int dir = dirToward(generals[activeUnit].getX(),generals[activeUnit].getY());
			if (dir == 0) {
				camera.setDirection(0);
				camera.setFrame(6);
				cursor.setSpeed(6);
				if (playerTurn) setState(0);
				else setState(4);
			}
		}
	}


	private void checkScriptEvents() {
		int index = scriptStart;
		for (int step = 0; step < script[scriptStart]; step++) {
			switch (script[++index]) {
			case 1:
				index += 7;
				break;
			case 2:
				index += 7;
				break;
			case 3:
				if (eventKey == script[++index]) {
					nextState = state;
					eventArg = readScriptIntAt(index+1);
					phase = 4;
					setState(13);
					return;
				}
				index += 5;
				break;
			case 4:
				index += 8;
				break;
			default:
				break;
			} // end switch
		} // endfor
	}

	private boolean checkScriptTriggers() {
		General g = generals[activeUnit];
		int index = scriptStart;
		for (int step = 0; step < script[scriptStart]; step++) {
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
					eventArg = readScriptIntAt(index+3);
					phase = 4;
					setState(13);
					return true;
				}
				index += 6;
				break;
			case 2:
				byte flag = script[++index];
				if (g.getX()/tileWidth == script[index+1]
					&& g.getY()/tileHeight == script[index+2]
					&& (cooldowns[flag*4]==0) == playerTurn) {
					cooldowns[flag*4] = playerTurn?1:0;
					for (int i = 0; i < generals.length; i++) {
						if (generals[i] == null
							|| generals[i].isAutoMode() == playerTurn
							|| !generals[i].hasSoldiers()) continue;
						cooldowns[flag*4+3] -= generals[i].addFood(cooldowns[flag*4+3]);
					}

					eventArg = readScriptIntAt(index+3);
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
					&& script[index+1] == g.getCost()
					&& g.getX()/tileWidth == script[index+2]
					&& g.getY()/tileHeight == script[index+3]) {
					script[index] = 0; // mark as already triggered
					eventArg = readScriptIntAt(index + 4);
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

	private int dirToward(int x, int y) {
		int dx = cursor.getX(), dy = cursor.getY();
		int dir = 0;
		if (dx > x) { // LEFT (x decrease)
		    dir = dy<y? 7 : dy > y? 5 : 3;
		    cursor.setMoveDir(dir, tileWidth);
		} else if (dx < x) {
			dir = dy<y? 8 : dy > y? 6 : 4;
			cursor.setMoveDir(dir, tileWidth);
		} else {
			if (dy < y) {
				dir = 2;
				cursor.setMoveDir(2, tileHeight);
			} else if (dy > y) {
				dir = 1;
				cursor.setMoveDir(1, tileHeight);
			}
		}
		return dir;
	}

}
