import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
	private Cursor cursor;
	private Camera camera;

	private byte[] cardUses;

	private final int[] attackMasks = { 0, 0, 40, 0, 0, 0, 60, 55, 60, 0, 40, 55, 0, 55, 40, 0, 60, 55, 60, 0, 0, 0, 40,
			0, 0 };

	private int activeCardSlots;

	private int counterChance;// 迎战几率
	private int[] targets;
	private int activeUnit; // 当前选中的武将
	private int state;
	private Image cursorImage;
	private int attackMode;
	private int animDelay;
	private General[] units;
	private int cameraScrollX;
	private int cameraScrollY;
	// four ints per granary: owner (0 enemy, 1 own, else burnt), tile x, tile y, food
	private int[] cooldowns;

	private int tileWidth; // 瓷砖宽度
	private int tileHeight; // 瓷砖高度
	private int columns;
	private int rows;

	private String[][] labels;

	private Image frameImage;
	private Image[] frameImages;

	private byte[] flags;
	private int selectedIndex; // 当前选中项索引
	private byte lastOrder;

	private int bonusPoints;

	private General[] candidates;
	private String[] dialogLines;

	private String[] menuItems = { "\u56DE\u5408\u7ED3\u675F", "\u5173\u5361\u8BF4\u660E", "\u4FDD\u5B58\u6E38\u620F",
			"\u9053\u5177\u5546\u5E97", "\u97F3\u4E50", "\u6E38\u620F\u5E2E\u52A9", "\u8FD4\u56DE\u83DC\u5355" };

	private byte[] bonusCounts;
	private int[] menuOrder;
	private int pickLimit;
	private int pickedCount;
	private int conditionIndex;
	private int tickCount;
	private int elapsed;
	private int skillCount;
	private int[] branchTable;
	private int[][] grid;
	private byte[][][] layers;
	private int lineHeight = Painter.font.getHeight();

	private void drawMenu(Graphics graphics) {
		int menuHeight = (lineHeight + 6) * 7 + 6;
		int menuWidth = 7 * Painter.charWidth;
		Painter.drawFrame(graphics, (176 - menuWidth) / 2, Math.max((208 - menuHeight) / 2 - 10, 0), menuWidth,
				Math.min(menuHeight + 18, 208), 6, true, 0);
		graphics.setColor(0xffffff);

		for (int item = 0; item < 7; item++) {
			if (item == 3) {
				graphics.setColor(0xff0000);
			}

			graphics.drawString(menuItems[item], (176 - menuWidth) / 2 + Painter.charWidth,
					(208 - menuHeight) / 2 + 6 + item * (lineHeight + 6), 20);

			if (item == 3) {
				graphics.setColor(0xffffff);
			}

			if (selectedIndex == item) {
				Painter.drawImageRegion(graphics, 216, 1, 16, 16, 0, (176 + menuWidth) / 2 - Painter.charWidth - 8,
						(208 - menuHeight) / 2 + 6 + item * (lineHeight + 6) + (lineHeight - 16) / 2);
				graphics.setClip(0, 0, 176, 208);
			}
		}

		// on/off state beside the music entry
		if (Painter.isMusicOn()) {
			graphics.drawString("\u5F00", (176 - menuWidth) / 2 + Painter.charWidth * 4,
					(208 - menuHeight) / 2 + 6 + 4 * (lineHeight + 6), 20);
		} else {
			graphics.drawString("\u5173", (176 - menuWidth) / 2 + Painter.charWidth * 4,
					(208 - menuHeight) / 2 + 6 + 4 * (lineHeight + 6), 20);
		}

	}

	private void drawSkillPanel(Graphics graphics, int x, int y) {
		int width = Painter.charWidth * 6 + 8;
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

		Painter.drawFrame(graphics, left, rowY, width, height, 6, true, 0);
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
				Painter.drawImageRegion(graphics, 216, 1, 16, 16, 0, left + width - 22,
						rowY + 7 + (lineHeight - 16) / 2);
				graphics.setClip(0, 0, 176, 208);
			}

			// high bits: skill index, low three bits: level needed
			int entry = tileMasks[unitId][slot] & 0xff;

			if (units[activeUnit].getLevel() > (entry & 7)) {
				if (entry >>> 3 > 12) {
					graphics.setColor(0xffffff);
					graphics.drawString(bonusCounts[(entry >>> 3) - 13] + "\u6B21", left + width - 24, rowY + 7, 24);
					graphics.setColor(0xffe07b);
				} else {
					graphics.setColor(255);
					graphics.drawString(skillCosts[(entry >>> 3) * 5 + 4] + "", left + width - 24, rowY + 7, 24);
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
		graphics.drawString(units[activeUnit].calcMaxEnergy() / 3 + "", left + width - 24, rowY + 7, 24);

		if (selectedIndex == skillCount) {
			Painter.drawImageRegion(graphics, 216, 1, 16, 16, 0, left + width - 22, rowY + 7 + (lineHeight - 16) / 2);
		}

	}

	private void drawSoldierPanel(Graphics graphics, int x, int y) {
		int width = Painter.charWidth * 6 + 8;
		int left = 0;

		if (x + 12 > 88) {
			left = Math.max(0, x - width - 4);
		} else {
			left = Math.min(x + 24 + 4, 176 - width);
		}

		int height = (Math.max(activeCardSlots, 4) + 3) * (lineHeight + 3) + 9;
		int rowY = 0;

		if (y + 12 > 104) {
			rowY = Math.min(y + 12 - height / 2, 208 - height);
		} else {
			rowY = Math.max(y + 12 - height / 2, 0);
		}

		Painter.drawFrame(graphics, left, rowY, width, height, 6, true, 0);
		graphics.setColor(0xffffff);
		int shown = 0;

		for (int card = 0; card < cardUses.length; card++) {
			if (cardUses[card] <= 0) {
				continue;
			}

			graphics.drawString(cardNames[card * 2], left + 5, rowY + 6, 20);
			graphics.drawString("" + cardUses[card], left + 5 + Painter.charWidth * 3 + Painter.charWidth / 2,
					rowY + 7, 20);

			if (selectedIndex == shown) {
				Painter.drawImageRegion(graphics, 216, 1, 16, 16, 0, left + width - 22,
						rowY + 7 + (lineHeight - 16) / 2);
				graphics.setClip(0, 0, 176, 208);
			}

			rowY += lineHeight + 3;
			shown++;

			if (shown == activeCardSlots) {
				break;
			}
		}

		if (activeCardSlots < 4) {
			rowY += (4 - activeCardSlots) * (lineHeight + 3);
		}

		graphics.setColor(0);
		graphics.drawLine(left + 4, rowY + 3, left + width - 4, rowY + 3);
		graphics.setColor(0xffffff);

		for (int line = 0; line < dialogLines.length; line++) {
			graphics.drawString(dialogLines[line], left + 4, rowY + 6, 20);
			rowY += lineHeight + 3;
		}

	}

	private void drawTileInfo(Graphics graphics, int x, int y) {
		if (cursor.getMoveState() != 0) {
			animDelay = 6;
			return;
		}

		int unitIndex = getTileType(x / 24, y / 24) - 1;
		int granary = -1;

		if (cooldowns != null) {
			for (int offset = 0; offset < cooldowns.length; offset += 4) {
				if (x / 24 == cooldowns[offset + 1] && y / 24 == cooldowns[offset + 2]) {
					granary = offset / 4;
					break;
				}
			}
		}

		if (unitIndex >= 0) {
			if (state == 8 && attackMode == 4 && unitIndex == targets[0]) {
				int boxHeight = lineHeight * 3 + 12;
				int boxY = 0;

				if (units[unitIndex].getReach() - camera.getScrollY() + 12 > 104) {
					boxY = 0;
				} else {
					boxY = 208 - boxHeight;
				}

				Painter.drawPanel(graphics, 0, boxY, 176, boxHeight, true, 0);
				graphics.setClip(5, boxY + boxHeight / 2 - 12, 24, 24);
				graphics.drawImage(cursorImage, 5 - units[unitIndex].getId() * 24, boxY + boxHeight / 2 - 12, 20);
				graphics.setClip(0, boxY, 176, boxHeight);
				int level = units[unitIndex].getLevel();
				int hp = units[unitIndex].getCurrentHp();
				int attack = units[unitIndex].getAttack();
				int strength = units[unitIndex].getStrength();
				int soldiers = units[unitIndex].getSoldiers();
				int ownLevel = units[activeUnit].getLevel();
				int ownHp = units[activeUnit].getCurrentHp();
				int ownAttack = units[activeUnit].getAttack();
				int ownSoldiers = units[activeUnit].getSoldiers();
				graphics.setColor(0xffffff);
				graphics.drawString("\u7B49\u7EA7", 32, boxY + 5, 20);
				graphics.drawString("" + level, 32 + Painter.charWidth * 2 + Painter.charWidth / 2, boxY + 6, 20);
				graphics.drawString("\u6B66\u529B", 32, boxY + lineHeight + 7, 20);
				graphics.drawString("" + attack, 32 + Painter.charWidth * 2 + Painter.charWidth / 2,
						boxY + lineHeight + 8, 20);
				graphics.drawString("\u751F\u547D", 32 + Painter.charWidth * 5, boxY + 5, 20);
				graphics.drawString("" + hp, 32 + Painter.charWidth * 7 + Painter.charWidth / 2, boxY + 6, 20);
				graphics.drawString("\u4F53\u529B", 32 + Painter.charWidth * 5, boxY + lineHeight + 7, 20);
				graphics.drawString("" + units[unitIndex].getCurrentMp(), 32 + Painter.charWidth * 7 + Painter.charWidth / 2,
						boxY + lineHeight + 8, 20);
				counterChance = ownSoldiers * 15 / soldiers + attack * 15 / ownAttack + (level - ownLevel) * 15
						+ (hp - ownHp) + (10 - strength / 10) * 2;

				if (counterChance < 0) {
					counterChance = 0;
				} else if (counterChance > 100) {
					counterChance = 100;
				}

				graphics.drawString("\u654C\u65B9\u8FCE\u6218\u51E0\u7387", 32, boxY + lineHeight * 2 + 8, 20);
				graphics.drawString("" + counterChance + "%", 32 + Painter.charWidth * 6 + Painter.charWidth / 2,
						boxY + lineHeight * 2 + 9, 20);
				return;
			}

			if (animDelay >= 0) {
				animDelay--;
				return;
			}

			boolean showBar = !units[unitIndex].isAutoMode() && units[unitIndex].getId() < 13;
			int boxHeight = lineHeight * 2 + 12;
			int boxY = 0;

			if (y - camera.getScrollY() + 12 > 104) {
				boxY = 0;
			} else {
				boxY = 208 - boxHeight - (showBar ? 8 : 0);
			}

			Painter.drawPanel(graphics, 0, boxY, 176, boxHeight, true, 0);
			graphics.setClip(16, boxY + boxHeight / 2 - 12, 24, 24);
			graphics.drawImage(cursorImage, 16 - units[unitIndex].getId() * 24, boxY + boxHeight / 2 - 12, 20);
			graphics.setClip(0, boxY, 176, boxHeight);
			int nameColor = units[unitIndex].isAutoMode() ? 0xff1111 : 0x1111ff;
			Painter.drawOutlinedString(graphics, units[unitIndex].getName(), 16 + 28, boxY + 5, nameColor, 0, 20);
			graphics.setColor(0xffffff);
			graphics.drawString("\u5175\u529B", 16 + 28, boxY + lineHeight + 7, 20);
			graphics.drawString(units[unitIndex].getSoldiers() + "", 16 + 28 + Painter.charWidth * 2 + Painter.charWidth / 2,
					boxY + lineHeight + 8, 20);
			graphics.drawString("\u7B49\u7EA7", 16 + 28 + Painter.charWidth * 5, boxY + 5, 20);
			graphics.drawString(units[unitIndex].getLevel() + "", 16 + 28 + Painter.charWidth * 7 + Painter.charWidth / 2,
					boxY + 6, 20);
			graphics.drawString("\u7CAE\u8349", 16 + 28 + Painter.charWidth * 5, boxY + lineHeight + 7, 20);
			graphics.drawString(units[unitIndex].getFood() + "", 16 + 28 + Painter.charWidth * 7 + Painter.charWidth / 2,
					boxY + lineHeight + 8, 20);

			if (showBar) {
				Painter.drawFrame(graphics, 0, boxY + boxHeight, 176, 8, 4, true, 0);
				graphics.setColor(0x1e90ff);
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

		Painter.drawPanel(graphics, 0, boxY, 176, boxHeight, true, 0);

		if (cooldowns[granary * 4] == 0) {
			graphics.setColor(255);
			graphics.drawString("\u654C\u519B\u7CAE\u4ED3:", 16, boxY + lineHeight / 2, 20);
			graphics.setColor(0xffffff);
			graphics.drawString("\u7CAE\u8349\u91CF", 16 + Painter.charWidth * 5, boxY + lineHeight / 2, 20);
			graphics.drawString(cooldowns[granary * 4 + 3] + "", 16 + Painter.charWidth * 8 + Painter.charWidth / 2,
					boxY + lineHeight / 2 + 1, 20);
			return;
		}

		if (cooldowns[granary * 4] == 1) {
			graphics.setColor(0xff0000);
			graphics.drawString("\u6211\u519B\u7CAE\u4ED3:", 16, boxY + lineHeight / 2, 20);
			graphics.setColor(0xffffff);
			graphics.drawString("\u7CAE\u8349\u91CF", 16 + Painter.charWidth * 5, boxY + lineHeight / 2, 20);
			graphics.drawString(cooldowns[granary * 4 + 3] + "", 16 + Painter.charWidth * 8 + Painter.charWidth / 2,
					boxY + lineHeight / 2 + 1, 20);
		} else {
			graphics.setColor(0);
			graphics.drawString("\u7CAE\u4ED3\uFF0C\u5DF2\u70E7\u6BC1", 16, boxY + lineHeight / 2, 20);
		}

	}

	private void drawUnitDetail(Graphics graphics) {
		int unitIndex = getTileType(cursor.getPixelX() / 24, cursor.getPixelY() / 24) - 1;
		int height = lineHeight * 6 + 4 * 6 + 8 + 32 + 5;
		int width = Painter.charWidth * 10 + 16;
		int top = (208 - height) / 2;
		int left = (176 - width) / 2;
		Painter.drawPanel(graphics, Math.max(left, 0), top, Math.min(width, 176), height, true, 0);
		graphics.setClip(8 + left, top + 8, 24, 24);
		graphics.drawImage(cursorImage, 8 + left - units[unitIndex].getId() * 24, top + 8, 20);
		graphics.setClip(left, top, width, height);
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

		Painter.drawOutlinedString(graphics, title, left + 8 + 24 + 2, top + 8 + 24, color, 0, 36);
		graphics.setColor(0xffffff);
		graphics.drawString(General.productionName(units[unitIndex].getProduction()), left + width - 8, top + 8 + 24, 40);

		if (selectedIndex == 1) {
			graphics.drawString("\u5175\u529B", left + 8, top + 8 + 24 + 3 + (lineHeight + 4) * 1, 36);
			graphics.drawString(units[unitIndex].getSoldiers() + " / " + units[unitIndex].getMaxSoldiers(),
					left + 8 + Painter.charWidth * 3 + Painter.charWidth / 2, top + 8 + 24 + 3 + (lineHeight + 4) * 1, 36);
			graphics.drawString("\u6218\u6597\u529B", left + 8, top + 8 + 24 + 3 + (lineHeight + 4) * 2, 36);
			graphics.drawString(units[unitIndex].getCombatPower() + "", left + 8 + Painter.charWidth * 3 + Painter.charWidth / 2,
					top + 8 + 24 + 3 + (lineHeight + 4) * 2, 36);
			graphics.drawString("\u58EB\u6C14", left + 8, top + 8 + 24 + 3 + (lineHeight + 4) * 3, 36);
			graphics.drawString(units[unitIndex].getTactic() + "", left + 8 + Painter.charWidth * 3 + Painter.charWidth / 2,
					top + 8 + 24 + 3 + (lineHeight + 4) * 3, 36);
			graphics.drawString("\u7ECF\u9A8C", left + 8, top + 8 + 24 + 3 + (lineHeight + 4) * 4, 36);
			graphics.drawString(units[unitIndex].getMorale() + "", left + 8 + Painter.charWidth * 3 + Painter.charWidth / 2,
					top + 8 + 24 + 3 + (lineHeight + 4) * 4, 36);
		} else if (selectedIndex == 2) {
			for (int line = 0; line < dialogLines.length; line++) {
				graphics.drawString(dialogLines[line], left + 8, top + 8 + 24 + 3 + (lineHeight + 4) * (line + 1), 36);
			}
		} else {
			graphics.drawString(units[unitIndex].getLevel() + "", left + 8 + Painter.charWidth * 2 + Painter.charWidth / 2,
					top + 8 + 24 + 3 + (lineHeight + 4) * 1, 36);
			graphics.drawString(units[unitIndex].getAgility() + "",
					left + width / 2 + Painter.charWidth * 2 + Painter.charWidth / 2, top + 8 + 24 + 3 + (lineHeight + 4) * 1, 36);
			graphics.drawString(units[unitIndex].getAttack() + "", left + 8 + Painter.charWidth * 2 + Painter.charWidth / 2,
					top + 8 + 24 + 3 + (lineHeight + 4) * 2, 36);
			graphics.drawString(units[unitIndex].getStrength() + "",
					left + width / 2 + Painter.charWidth * 2 + Painter.charWidth / 2, top + 8 + 24 + 3 + (lineHeight + 4) * 2, 36);
			graphics.drawString(units[unitIndex].getCurrentHp() + " / " + units[unitIndex].getMaxHp(),
					left + 8 + Painter.charWidth * 2 + Painter.charWidth / 2, top + 8 + 24 + 3 + (lineHeight + 4) * 3, 36);
			graphics.drawString(units[unitIndex].getCurrentMp() + " / " + units[unitIndex].getMaxMp(),
					left + 8 + Painter.charWidth * 2 + Painter.charWidth / 2, top + 8 + 24 + 3 + (lineHeight + 4) * 4, 36);
			graphics.drawString(units[unitIndex].getEnergy() + " / " + units[unitIndex].calcMaxEnergy(),
					left + 8 + Painter.charWidth * 2 + Painter.charWidth / 2, top + 8 + 24 + 3 + (lineHeight + 4) * 5, 36);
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
		graphics.drawString(selectedIndex + 1 + " / 3", left + width / 2, top + 8 + 24 + 3 + (lineHeight + 4) * 6, 33);
	}

	private boolean isOffScreen(int x, int y) {
		x++;
		y++;

		if (x < -tileWidth || x > 176 || y < -tileHeight || y > 208) {
			return true;
		} else {
			return false;
		}
	}

}
