import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    private int stage;
    private Cursor cursor;
    private TileMap camera;
    private int cols;
    private int rows;
    private int tileWidth;
    private int tileHeight;
    private General[] units;
    private Image tileImage, borderImage, cursorImage, cursorImage2;
    private Image[] frameImages;
    private int lineHeight = GameScreen.font.getHeight();
    private int elapsed;
    private int selectedIndex;
    private boolean playerTurn;
    private int counter;
    private String[][] labels;
    private int[][] valueTable;
    private byte[][][] layerData;
    private int lives;
    private int difficulty;
    private int dragY;
    private int elapsedTime;
    private int activeUnit;
    private int[] targets;
    private int targetCount;
    private Cursor mapView;
    private byte[] blockFlags;
    private int animFrame;
    private String[] dialogLines;
    private int scrollPixels;
    private int stageId;
    private int bottomSprite;
    private int phase2;
    private int[] bonusValues;
    private int attackTargetCount;
    private int skillCount;
    private int activeCardSlots;
    private int rangeIndex;
    private int[] cooldowns2;

    private void drawDialog(Graphics g) {
        if (phase2 == 0) {
            scrollPixels = drawScrollingText(g, true, true);
        } else if (phase2 == 1) {
            scrollPixels = drawScrollingText(g, true, true);
        } else if (phase2 == 2) {
            scrollPixels = drawScrollingText(g, false, true);
        }
    }

    private int drawScrollingText(Graphics g, boolean topMode, boolean showSpeaker) {
        int boxHeight = lineHeight * 2 + 12;
        int boxY = (topMode ? 52 : 156) - boxHeight / 2;
        // Negative while the panel opens, positive while the text scrolls to the next lines
        int scroll = scrollPixels;
        int speakerIdx = showSpeaker ? stageId : bottomSprite;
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
            g.setClip(13, boxY - scroll / 2, 24, boxHeight + scroll);
            int textX = 16;

            // Speaker portrait
            if (speakerIdx >= 0) {
                g.drawImage(cursorImage, 13 - speakerIdx * 24, boxY + boxHeight / 2 - 12, 20);
                textX = 40;
            } else if (speakerIdx == -1) {
                g.drawImage(cursorImage, 13 - units[activeUnit].getInitiative() * 24, boxY + boxHeight / 2 - 12, 20);
                textX = 40;
            } else if (speakerIdx == -3) {
                g.drawImage(cursorImage, 13 - units[activeUnit].getId() * 24, boxY + boxHeight / 2 - 12, 20);
                textX = 40;
            } else if (speakerIdx == -4 || speakerIdx == -5) {
                g.drawImage(cursorImage, -587, boxY + boxHeight / 2 - 12, 20);
                textX = 40;
            } else if (speakerIdx == -6) {
                g.drawImage(cursorImage, 13, boxY + boxHeight / 2 - 12, 20);
                textX = 40;
            } else if (speakerIdx == -7) {
                g.drawImage(cursorImage, -779, boxY + boxHeight / 2 - 12, 20);
                textX = 40;
            } else if (speakerIdx == -8) {
                g.drawImage(cursorImage, -803, boxY + boxHeight / 2 - 12, 20);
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
                if (showSpeaker) {
                    g.drawString(texts[selectedIndex * 2], textX, textOffset + 2, 20);
                    if (selectedIndex * 2 + 1 < texts.length) {
                        g.drawString(texts[selectedIndex * 2 + 1], textX, textOffset + lineH + 4, 20);
                    }
                }
            } else {
                g.setClip(textX, textOffset + 2, 176 - textX - 16, boxHeight - 10);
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

    private void drawHighlights(Graphics g, int[] reachable, int flag, boolean friendly) {
        int gridSize = gridSideFor(reachable.length);
        int flagBit = 1 << flag;
        int count = 0;

        int cx = units[activeUnit].getPixelX();
        int cy = units[activeUnit].getPixelY();
        int startX = cx - (gridSize / 2) * tileWidth - camera.getScrollX();
        int startY = cy - (gridSize / 2) * tileHeight - camera.getScrollY();
        int startCol = cx / tileWidth - gridSize / 2;
        int startRow = cy / tileHeight - gridSize / 2;

        int lastTile = 0;
        int frameCount = 0;

        g.setClip(0, 0, 176, 208);
        for (int i = 0; i < reachable.length; i++) {
            int col = i % gridSize + startCol;
            int row = i / gridSize + startRow;
            int friendly2 = getTileOwner(col, row);

            if (flag == 16) {
                int tileType = getTileType(col, row);
                if ((reachable[i] & flagBit) == 0 || tileType != 0 || (friendly2 != 1 && friendly2 != 5 && friendly2 != 6)) {
                    continue;
                }
                int px = i % gridSize * tileWidth + startX;
                int py = i / gridSize * tileHeight + startY;
                g.drawImage(borderImage, px, py, 20);
                if (count++ != rangeIndex) continue;
                targets[0] = -i;
                targetCount = 1;
            } else {
                if ((reachable[i] & flagBit) == 0) continue;
                if ((friendly2 == 5 || friendly2 == 6) && reachable == terrainFlags && (flag == 2 || flag == 3)) continue;
                if (friendly2 != 5 && friendly2 != 6 && reachable == terrainFlags && flag == 11) continue;

                int px = i % gridSize * tileWidth + startX;
                int py = i / gridSize * tileHeight + startY;
                g.drawImage(borderImage, px, py, 20);

                int unitId = getTileType(col, row);
                if (unitId <= 0) continue;
                if (units[unitId - 1].isAutoMode() != (playerTurn ^ friendly)) continue;
                if (flag == 15 && reachable == terrainFlags && (units[unitId - 1].getId() < 25 || (unitId == 12 && stage == 0))) continue;
                if (!playerTurn || count++ != rangeIndex) continue;
                targets[0] = unitId - 1;
                if (flag == 15) {
                    units[targets[0]].setFacing(0);
                }
                targetCount = 1;
            }
        }
    }

    private static int gridSideFor(int reachedLen) {
        switch (reachedLen) {
            case 9: return 3;
            case 25: return 5;
            case 49: return 7;
            case 81: return 9;
            default: return 0;
        }
    }

    private void drawBoard(Graphics g) {
        g.setClip(0, 0, 176, 208);
        int x = 0;
        int levelW = units[activeUnit].getPixelX();
        int levelH = units[activeUnit].getPixelY();
        int sx = camera.getScrollX();
        int sy = camera.getScrollY();
        int drawX = levelW - 4 * tileWidth - sx;
        int drawY = levelH - sy;

        // First block of tiles (5 x 5)
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                if (blockFlags[x++] >= 0 && !isOffScreen(drawX, drawY)) {
                    g.drawImage(tileImage, drawX, drawY, 20);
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
                if (blockFlags[x++] >= 0 && !isOffScreen(drawX, drawY)) {
                    g.drawImage(tileImage, drawX, drawY, 20);
                }
                drawX += tileWidth;
                drawY -= tileHeight;
            }
            drawX -= tileWidth * 3;
            drawY += tileHeight * 5;
        }

        // Cursor highlight and movement indicators
        int tileX = cursor.getPixelX() / tileWidth;
        int tileY = cursor.getPixelY() / tileHeight;
        int dir = cursor.getDirection();
        int tileId = getTileType(tileX, tileY);

        if (tileId == 0 && isReachable(tileX, tileY)) {
            if (dir == 0) {
                buildPath(tileX, tileY);
            }
            // Draw the path segments
            for (int i = 0; i < bonusValues.length; i++) {
                int flags = bonusValues[bonusValues.length - 1 - i];
                if (flags >= 0) {
                    int tx = flags % cols * tileWidth;
                    int ty = flags / cols * tileHeight;
                    if (levelW < tx) {
                        g.fillRect(levelW + 8 - sx, levelH + 8 - sy, 32, 8);
                        levelW += 24;
                    } else if (levelW > tx) {
                        g.fillRect(levelW - 16 - sx, levelH + 8 - sy, 32, 8);
                        levelW -= 24;
                    } else if (levelH < ty) {
                        g.fillRect(levelW + 8 - sx, levelH + 8 - sy, 8, 32);
                        levelH += 24;
                    } else {
                        g.fillRect(levelW + 8 - sx, levelH - 16 - sy, 8, 32);
                        levelH -= 24;
                    }
                }
            }
            g.drawImage(cursorImage2, levelW - sx, levelH - sy, 20);
        }
    }

    private void drawArrows(Graphics g, int cx, int cy) {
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
        GameScreen.drawSheetSprite(g, activeCardSlots > 0 ? 36 : 126, 0, s, s, 0, cx + s * 2, cy + s);
        GameScreen.drawSheetSprite(g, 54, 0, s, s, 0, cx + s, cy + s * 2);
        GameScreen.drawSheetSprite(g, 72, 0, s, s, 0, cx + s, cy + s);
    }

    private void drawInfoPanel(Graphics g) {
        GameScreen.drawPanel(g, 0, 0, 176, 208, true, 0);
        for (int z = 0; z < 2; z++) {
            g.setColor(16777215);
            String locIdLabel;
            int locIdY;
            int locIdAnchor;
            if (cooldowns2[z * 2] == -1) {
                locIdLabel = "\u6ca1\u6709\u5b58\u50a8";
                locIdY = z * 208 / 2 + 20 + lineHeight + 4;
                locIdAnchor = 17;
            } else {
                g.drawString("" + ((cooldowns2[z * 2] > 18) ? (cooldowns2[z * 2] - 3) : (cooldowns2[z * 2] + 1)), 88, z * 208 / 2 + 20 + lineHeight + 5, 17);
                if (cooldowns2[z * 2 + 1] != 0) {
                    g.drawString("   " + cooldowns2[z * 2 + 1], 88, z * 208 / 2 + 20 + (lineHeight + 4) * 2 + 1, 20);
                }
                g.drawString("\u7b2c      \u5173 ", 88, z * 208 / 2 + 20 + lineHeight + 4, 17);
                locIdLabel = (cooldowns2[z * 2 + 1] == 0) ? "\u5e8f" : "\u56de\u5408";
                locIdY = z * 208 / 2 + 20 + (lineHeight + 4) * 2;
                locIdAnchor = 24;
            }

            g.drawString(locIdLabel, 88, locIdY, locIdAnchor);

            if (z == selectedIndex) {
                g.setColor((animFrame % 10 < 5) ? 0xff0000 : 0xfecf71);
                if (animFrame == 0) {
                    animFrame = 10;
                } else {
                    animFrame--;
                }
            } else {
                g.setColor(0x888888);
            }

            g.fillRect(24 + GameScreen.charWidth * 4 + GameScreen.charWidth / 2, 20 + lineHeight / 2 + z * 208 / 2,
                    176 - GameScreen.charWidth * 4 - GameScreen.charWidth / 2 - 24 - 20, 2);
            g.fillRect(176 - 20, 20 + lineHeight / 2 + z * 208 / 2, 2, (lineHeight + 4) * 2 + lineHeight);
            g.fillRect(16, 20 + lineHeight / 2 + ((lineHeight + 4) * 2 + lineHeight) + z * 208 / 2, 142, 2);
            g.fillRect(16, 20 + lineHeight / 2 + z * 208 / 2, 2, (lineHeight + 4) * 2 + lineHeight);
            g.fillRect(18, 20 + lineHeight / 2 + z * 208 / 2, 2, 2);

            String prefix = "\u8fdb\u5ea6" + ((z == 0) ? "\u4e00\uff1a" : "\u4e8c\uff1a");
            if (z == selectedIndex) {
                GameScreen.drawOutlinedText(g, prefix, 24, z * 208 / 2 + 20, 0xff0000, 0xffffff, 20);
            } else {
                GameScreen.drawOutlinedText(g, prefix, 24, z * 208 / 2 + 20, 0x888888, 0xffffff, 20);
            }
        }
    }

    public final void handleInput() {
        int type = mapView.getDirection();
        switch (type) {
            case 0:
                updateState();
                break;
            case 1:
                camera.setDirection(mapView.getPixelY() - camera.getScrollY() < tileHeight * 2 ? 1 : 0);
                break;
            case 2:
                camera.setDirection(mapView.getPixelY() - camera.getScrollY() > 208 - tileHeight * 3 ? 2 : 0);
                break;
            case 3:
                camera.setDirection(mapView.getPixelX() - camera.getScrollX() < tileWidth * 2 ? 3 : 0);
                break;
            case 4:
                camera.setDirection(mapView.getPixelX() - camera.getScrollX() > 176 - tileWidth * 3 ? 4 : 0);
                break;
            case 5:
                camera.setDirection(mapView.getPixelY() - camera.getScrollY() < tileHeight * 2
                        ? (mapView.getPixelX() - camera.getScrollX() < tileWidth * 2 ? 5 : 1)
                        : (mapView.getPixelX() - camera.getScrollX() < tileWidth * 2 ? 3 : 0));
                break;
            case 6:
                camera.setDirection(mapView.getPixelY() - camera.getScrollY() < tileHeight * 2
                        ? (mapView.getPixelX() - camera.getScrollX() > 176 - tileWidth * 3 ? 6 : 1)
                        : (mapView.getPixelX() - camera.getScrollX() > 176 - tileWidth * 3 ? 4 : 0));
                break;
            case 7:
                camera.setDirection(mapView.getPixelY() - camera.getScrollY() > 208 - tileHeight * 3
                        ? (mapView.getPixelX() - camera.getScrollX() < tileWidth * 2 ? 7 : 2)
                        : (mapView.getPixelX() - camera.getScrollX() < tileWidth * 2 ? 3 : 0));
                break;
            case 8:
                camera.setDirection(mapView.getPixelY() - camera.getScrollY() > 208 - tileHeight * 3
                        ? (mapView.getPixelX() - camera.getScrollX() > 176 - tileWidth * 3 ? 8 : 2)
                        : (mapView.getPixelX() - camera.getScrollX() > 176 - tileWidth * 3 ? 4 : 0));
                break;
        }

        cursor.update();
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && (units[i].hasSoldiers() || units[i].getActionState() == 7)) {
                units[i].updateAction();
            }
        }
        camera.scroll();
    }

    private void snapPieces() {
        int colIndex = difficulty / lives;
        if (difficulty % lives * 2 >= lives) colIndex++;
        int rowIndex = dragY / elapsedTime;
        if (dragY % elapsedTime >= elapsedTime / 2) rowIndex++;
        for (int idx = 0; idx < units.length; idx++) {
            if (units[idx] != null && !units[idx].isValidLevel()) {
                units[idx].setLevel(colIndex, rowIndex);
            }
        }
    }
}
