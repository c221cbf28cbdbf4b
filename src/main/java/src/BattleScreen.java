import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BattleScreen {
   private int stage;
   private MapCursor cursor;
   private Camera camera;
   private int mapWidth;
   private int mapHeight;
   private int xField;
   private int yField;
   private General[] units;
   private Image imgArrow;
   private Image imgArrow2;
   private Image imgBox;
   private Image imgMenuBg;
   private Image imgFrame;
   private Image[] armyTypeImages;
   private int elapsed;
   private int tickCount;
   private int turn;
   private General[] unitPool;
   private int targetX;
   private int targetY;
   private int frameCount;
   private int[] menuOrder;
   private byte[] bonusCounts;
   private byte[] flags;
   private int affectedCols2;
   private int stackIndex2;
   private int[] pathStack;
   private byte[] cardUses;
   private int gameMode;
   private final int[] slotOffsets = {0, 0, 40, 0, 0, 0, 60, 55, 60, 0, 40, 55, 0, 55, 40, 0, 60, 55, 60, 0, 0, 0, 40, 0, 0};
   private boolean activeUnit;
   private int phase;
   private byte[] script;
   private int scriptStart;
   private String[] stageTexts;
   private byte[][] recordData;
   private String[][] labels;
   private int[][] terrainTypes;
   private byte[][][] mapData;
   private byte[] buffer;
   private int bossCount;
   private int lives;
   private int difficulty;
   private int dragY;
   private int elapsedTime;
   private int aliveCount;
   private int startBossCount;
   private int activeUnit2;
   private int state;
   private int nextState;
   private String battleMessage;
   private int stageFlag;
   private int[] cooldowns;
   private byte[][] groups;
   private int eventArg;
   private boolean gameOverFlag;
   private String[] dialogLines2;
   private int bottomSprite;
   private int stageId;
   private int phase2;
   private int capturedCount;

   // Each save slot occupies six consecutive records of the "ki" store.
   private boolean saveGame(int slot) {
      try {
         RecordStore store = RecordStore.openRecordStore("ki", true);
         int numRecords = store.getNumRecords();
         byte[] record;
         (record = new byte[14])[0] = (byte)this.stage;
         record[1] = (byte)this.elapsed;
         record[2] = (byte)this.tickCount;
         record[3] = (byte)this.lives;
         record[4] = (byte)this.difficulty;
         record[5] = (byte)(this.dragY >> 24 & 255);
         record[6] = (byte)(this.dragY >> 16 & 255);
         record[7] = (byte)(this.dragY >> 8 & 255);
         record[8] = (byte)(this.dragY & 255);
         record[9] = (byte)(this.elapsedTime >> 24 & 255);
         record[10] = (byte)(this.elapsedTime >> 16 & 255);
         record[11] = (byte)(this.elapsedTime >> 8 & 255);
         record[12] = (byte)(this.elapsedTime & 255);
         record[13] = (byte)(this.gameOverFlag?0:1);
         if (numRecords <= 6 * slot) {
            store.addRecord(record, 0, record.length);
         } else {
            store.setRecord(1 + 6 * slot, record, 0, record.length);
         }

         byte[] data = new byte[this.menuOrder.length * 2 + this.bonusCounts.length];

         int i;
         for(i = 0; i < this.menuOrder.length; ++i) {
            data[i * 2] = (byte)(this.menuOrder[i] >> 8 & 255);
            data[i * 2 + 1] = (byte)(this.menuOrder[i] & 255);
         }

         for(i = 0; i < this.bonusCounts.length; ++i) {
            data[this.menuOrder.length * 2 + i] = this.bonusCounts[i];
         }

         if (numRecords <= 6 * slot) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(2 + 6 * slot, data, 0, data.length);
         }

         if (this.cooldowns == null) {
            (data = new byte[1])[0] = 0;
         } else {
            data = new byte[2 * this.cooldowns.length + 1];
            data[0] = (byte)this.cooldowns.length;

            for(int c = 0; c < this.cooldowns.length; ++c) {
               data[2 * c + 1] = (byte)(this.cooldowns[c] >> 8 & 255);
               data[2 * c + 2] = (byte)(this.cooldowns[c] & 255);
            }
         }

         if (numRecords <= 6 * slot) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(3 + 6 * slot, data, 0, data.length);
         }

         byte[] cardData = new byte[this.cardUses.length + this.flags.length];
         System.arraycopy(this.cardUses, 0, cardData, 0, this.cardUses.length);
         System.arraycopy(this.flags, 0, cardData, this.cardUses.length, this.flags.length);
         if (numRecords <= 6 * slot) {
            store.addRecord(cardData, 0, cardData.length);
         } else {
            store.setRecord(4 + 6 * slot, cardData, 0, cardData.length);
         }

         // one marker byte per unit, plus 45 bytes of state for each present unit
         int size = 1;

         for(int u = 0; u < this.units.length; ++u) {
            ++size;
            if (this.units[u] != null) {
               size += 45;
            }
         }

         record = new byte[size];
         record[0] = (byte)this.units.length;
         int pos = 1;

         for(i = 0; i < this.units.length; ++i) {
            if (this.units[i] == null) {
               record[pos++] = 0;
            } else {
               record[pos++] = 1;
               record[pos++] = (byte)(this.units[i].getSoldiers() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getSoldiers() & 255);
               record[pos++] = (byte)(this.units[i].getMaxSoldiers() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getMaxSoldiers() & 255);
               record[pos++] = (byte)(this.units[i].getEnergy() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getEnergy() & 255);
               record[pos++] = (byte)this.units[i].getLevel();
               record[pos++] = (byte)this.units[i].getExperience();
               record[pos++] = (byte)(this.units[i].getCurrentHp() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getCurrentHp() & 255);
               record[pos++] = (byte)(this.units[i].getMaxHp() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getMaxHp() & 255);
               record[pos++] = (byte)(this.units[i].getCurrentMp() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getCurrentMp() & 255);
               record[pos++] = (byte)(this.units[i].getMaxMp() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getMaxMp() & 255);
               record[pos++] = (byte)(this.units[i].getAttack() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getAttack() & 255);
               record[pos++] = (byte)(this.units[i].getStrength() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getStrength() & 255);
               record[pos++] = (byte)(this.units[i].getAgility() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getAgility() & 255);
               record[pos++] = (byte)this.units[i].getFood();
               record[pos++] = (byte)this.units[i].getMaxFood();
               record[pos++] = (byte)(this.units[i].isAutoMode()?1:0);
               record[pos++] = (byte)this.units[i].getUpgradeFlash();
               record[pos++] = (byte)this.units[i].getId();
               record[pos++] = (byte)this.units[i].getLastDelta();
               record[pos++] = (byte)this.units[i].getCost();
               record[pos++] = (byte)this.units[i].getInitiative();
               record[pos++] = (byte)(this.units[i].getMorale() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getMorale() & 255);
               record[pos++] = (byte)this.units[i].getInjury();
               record[pos++] = (byte)(this.units[i].getStatusFlags() >> 24 & 255);
               record[pos++] = (byte)(this.units[i].getStatusFlags() >> 16 & 255);
               record[pos++] = (byte)(this.units[i].getStatusFlags() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getStatusFlags() & 255);
               record[pos++] = (byte)(this.units[i].getPixelX() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getPixelX() & 255);
               record[pos++] = (byte)(this.units[i].getPixelY() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getPixelY() & 255);
               record[pos++] = (byte)this.units[i].getReach();
               record[pos++] = (byte)this.units[i].getTactic();
               record[pos++] = (byte)(this.units[i].getAttackPower() >> 8 & 255);
               record[pos++] = (byte)(this.units[i].getAttackPower() & 255);
            }
         }

         if (numRecords <= 6 * slot) {
            store.addRecord(record, 0, record.length);
         } else {
            store.setRecord(5 + 6 * slot, record, 0, record.length);
         }

         // one byte per script trigger entry, plus the trailing stage flag
         record = new byte[this.script[this.scriptStart] + 2];
         record[0] = this.script[this.scriptStart];
         i = this.scriptStart;
         int out = 1;

         for(int n = 0; n < this.script[this.scriptStart]; ++n) {
            byte kind = this.script[++i];
            if (kind == 1) {
               record[out++] = this.script[++i];
               i += 6;
            } else if (kind == 2) {
               record[out++] = -1;
               i += 7;
            } else if (kind == 3) {
               record[out++] = -1;
               i += 5;
            } else if (kind == 4) {
               record[out++] = this.script[++i];
               i += 7;
            }
         }

         record[out] = (byte)this.stageFlag;
         if (numRecords <= 6 * slot) {
            store.addRecord(record, 0, record.length);
         } else {
            store.setRecord(6 + 6 * slot, record, 0, record.length);
         }

         store.closeRecordStore();
      } catch (RecordStoreException e) {
         this.dialogLines2 = GameUtil.wrapText("$保存失败,请确认有足够的空间保存数据", 144);
         return false;
      }

      this.dialogLines2 = GameUtil.wrapText("$保存成功", 144);
      return true;
   }

   public final void resetLevel() {
      this.capturedCount = 0;

      for(int i = 0; i < this.cardUses.length; ++i) {
         if (this.cardUses[i] > 0) {
            ++this.capturedCount;
         }
      }

      for(int i = 0; i < this.bonusCounts.length; ++i) {
         this.bonusCounts[i] = 3;
      }

      for(int i = 0; i < this.flags.length; ++i) {
         this.flags[i] = 0;
      }

      this.phase = 4;
      this.changeState(13);
   }

   private void loadStageTable() {
      try {
         DataInputStream stream;
         short count = GameUtil.readVarShort(stream = new DataInputStream(this.getClass().getResourceAsStream("/s.dat")));
         stream.skip((count + 1) * 2);
         this.recordData = new byte[count][];
         this.labels = new String[count][];
         this.terrainTypes = new int[count][];
         this.mapData = new byte[count][][];
         this.buffer = new byte[count * 8];

         for(int s = 0; s < count; ++s) {
            this.buffer[s * 8] = stream.readByte();
            int value = stream.readInt();
            this.buffer[s * 8 + 1] = (byte)(value >> 24 & 255);
            this.buffer[s * 8 + 2] = (byte)(value >> 16 & 255);
            this.buffer[s * 8 + 3] = (byte)(value >> 8 & 255);
            this.buffer[s * 8 + 4] = (byte)(value & 255);
            short start = GameUtil.readVarShort(stream);
            this.buffer[s * 8 + 5] = (byte)(start >> 8 & 255);
            this.buffer[s * 8 + 6] = (byte)(start & 255);
            byte terrainCount;
            if ((terrainCount = stream.readByte()) != 0) {
               this.terrainTypes[s] = new int[terrainCount * 4];

               for(int t = 0; t < this.terrainTypes[s].length; ++t) {
                  this.terrainTypes[s][t] = GameUtil.readVarShort(stream);
               }
            }

            this.buffer[s * 8 + 7] = stream.readByte();
            byte groupCount;
            if ((groupCount = stream.readByte()) != 0) {
               this.mapData[s] = new byte[groupCount][];

               for(int g = 0; g < groupCount; ++g) {
                  byte groupSize = stream.readByte();
                  this.mapData[s][g] = new byte[groupSize];

                  for(int m = 0; m < groupSize; ++m) {
                     this.mapData[s][g][m] = stream.readByte();
                  }
               }
            }

            value = stream.readInt();
            this.recordData[s] = new byte[value];
            stream.readFully(this.recordData[s]);
            value = stream.readInt();
            this.labels[s] = new String[value];

            for(int l = 0; l < value; ++l) {
               this.labels[s][l] = stream.readUTF();
            }
         }

         stream.close();
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void enterStage() {
      if (this.recordData == null) {
         this.loadStageTable();
      }

      this.eventArg = 0;
      this.units = new General[this.buffer[this.stage * 8]];
      this.scriptStart = (this.buffer[this.stage * 8 + 5] & 255) << 8 | this.buffer[this.stage * 8 + 6] & 255;
      if (this.terrainTypes[this.stage] != null) {
         this.cooldowns = new int[this.terrainTypes[this.stage].length];
         System.arraycopy(this.terrainTypes[this.stage], 0, this.cooldowns, 0, this.cooldowns.length);
      }

      this.gameMode = this.buffer[this.stage * 8 + 7];
      this.groups = this.mapData[this.stage];
      this.script = new byte[this.recordData[this.stage].length];
      System.arraycopy(this.recordData[this.stage], 0, this.script, 0, this.script.length);
      this.stageTexts = this.labels[this.stage];
   }

   // Interprets stage script opcodes for as long as the screen stays in state 13.
   private void runScript() {
      while(this.state == 13) {
         switch(this.script[this.eventArg++] & 255) {
         case 0: {
            int px = this.script[this.eventArg++] * this.xField;
            int py = this.script[this.eventArg++] * this.yField;
            byte arg1 = this.script[this.eventArg++];
            byte arg2 = this.script[this.eventArg++];
            byte arg3 = this.script[this.eventArg++];
            byte arg4 = this.script[this.eventArg++];
            ++this.eventArg;
            boolean enabled = this.script[this.eventArg++] > 0;
            byte last = this.script[this.eventArg++];
            this.placeUnit(px, py, arg1, arg2, arg3, arg4, enabled, last);
            break;
         }
         case 1:
            this.activeUnit2 = this.script[this.eventArg++] - 1;
            this.cursor.jumpTo(this.units[this.activeUnit2].getPixelX(), this.units[this.activeUnit2].getPixelY());
            this.cursor.setMode(9);
            this.camera.scrollTo(this.cursor.getX(), this.cursor.getY());
            this.changeState(4);
            break;
         case 2: {
            byte quota = this.script[this.eventArg++];
            this.setQuota(quota);
            this.readScriptInt();
            int selectable = this.readScriptInt();
            this.buildSelectable(selectable);
            this.changeState(9);
            break;
         }
         case 3: {
            int px = this.script[this.eventArg++] * this.xField;
            int py = this.script[this.eventArg++] * this.yField;
            byte arg1 = this.script[this.eventArg++];
            byte arg2 = this.script[this.eventArg++];
            this.deployUnit(px, py, arg1, arg2);
            break;
         }
         case 4:
            this.startBossCount = this.bossCount;
            this.activeUnit = true;
            this.phase = 0;
            this.changeState(7);
            break;
         case 5: {
            // 100 means "the active unit's position"
            int px = this.script[this.eventArg++] == 100 ? this.units[this.activeUnit2].getPixelX() : this.script[this.eventArg - 1] * this.xField;
            int py = this.script[this.eventArg++] == 100 ? this.units[this.activeUnit2].getPixelY() : this.script[this.eventArg - 1] * this.yField;
            this.cursor.moveTo(px, py);
            this.buildPath(px / this.xField, py / this.yField);
            this.changeState(1);
            break;
         }
         case 6:
            this.stageId = this.bottomSprite;
            this.bottomSprite = this.script[this.eventArg++];
            this.phase2 = this.script[this.eventArg++];
            this.battleMessage = this.stageTexts[this.script[this.eventArg++]];
            this.changeState(14);
            break;
         case 7:
            switch(this.script[this.eventArg++]) {
            case 0: {
               int index = this.script[this.eventArg++] - 1;
               this.units[index].setStatusFlags(this.readScriptInt());
               break;
            }
            case 1: {
               int index = this.script[this.eventArg++] - 1;
               this.units[index].clearTarget();
               break;
            }
            }
            break;
         case 8:
            this.phase = 0;
            this.changeState(this.nextState);
            break;
         case 9:
            this.phase = 0;
            if (this.script[this.eventArg] == 12) {
               this.battleMessage = "主将阵亡，失败。。";
            } else if (this.script[this.eventArg] == 11) {
               this.battleMessage = "过关！！";
            }

            this.changeState(this.script[this.eventArg++]);
            break;
         case 10:
            this.stackIndex2 = this.script[this.eventArg++];
            this.pathStack = new int[this.stackIndex2 * 2];

            for(int i = 0; i < this.stackIndex2 * 2; i += 2) {
               this.pathStack[i] = this.script[this.eventArg++];
               this.pathStack[i + 1] = this.readScriptInt();
            }

            this.affectedCols2 = 0;
            this.changeState(15);
            break;
         case 11:
            this.dialogLines2 = GameUtil.wrapText("$" + this.stageTexts[0] + "$胜利条件&" + this.stageTexts[this.gameMode], 144);
            this.nextState = this.state;
            this.changeState(20);
            break;
         case 12:
            this.gameMode = this.script[this.eventArg++];
            break;
         case 13:
            this.dialogLines2 = GameUtil.wrapText("$" + this.stageTexts[0] + "$胜利条件&" + this.stageTexts[this.gameMode], 144);
            this.phase = 0;
            this.changeState(20);
            break;
         case 14: {
            byte count;
            if ((count = this.script[this.eventArg++]) > 0) {
               for(int i = 0; i < count; ++i) {
                  this.cardUses[this.script[this.eventArg++]]++;
                  if (this.cardUses[this.script[this.eventArg - 1]] == 1) {
                     ++this.capturedCount;
                  }
               }
            }
            break;
         }
         case 15: {
            General unit = this.units[this.script[this.eventArg++] - 1];
            int id = unit.getId();
            this.menuOrder[id * 10] = unit.getLevel();
            this.menuOrder[id * 10 + 1] = unit.getExperience();
            this.menuOrder[id * 10 + 2] = unit.getInitiative();
            this.menuOrder[id * 10 + 3] = unit.getMorale();
            this.menuOrder[id * 10 + 4] = unit.getMaxHp();
            this.menuOrder[id * 10 + 5] = unit.getMaxMp();
            this.menuOrder[id * 10 + 6] = unit.getAttackPower();
            this.menuOrder[id * 10 + 7] = unit.getAttack();
            this.menuOrder[id * 10 + 8] = unit.getStrength();
            this.menuOrder[id * 10 + 9] = unit.getMaxSoldiers();
            break;
         }
         case 16:
            this.stage = this.script[this.eventArg++];
            break;
         case 17: {
            // writes one script byte; the high bit selects a two-byte address
            byte address;
            if (((address = this.script[this.eventArg++]) & 128) == 0) {
               this.script[address] = this.script[this.eventArg++];
            } else {
               this.script[((address & 127) << 8) + (this.script[this.eventArg++] & 255)] = this.script[this.eventArg++];
            }
            break;
         }
         case 18:
            this.snapPieces();
            break;
         case 19: {
            byte arg1 = this.script[this.eventArg++];
            byte arg2 = this.script[this.eventArg++];
            byte arg3 = this.script[this.eventArg++];
            byte arg4 = this.script[this.eventArg++];
            byte arg5 = this.script[this.eventArg++];
            byte arg6 = this.script[this.eventArg++];
            byte arg7 = this.script[this.eventArg++];
            boolean enabled = this.script[this.eventArg++] > 0;
            byte last = this.script[this.eventArg++];
            this.placeUnitNearby(arg1, arg2, arg3, arg4, arg5, arg6, arg7, enabled, last);
            break;
         }
         case 20: {
            // conditional jump: compare a selected value with a constant
            int value = 0;
            switch(this.script[this.eventArg++]) {
            case 0:
               value = this.elapsed;
               break;
            case 1:
               value = this.aliveCount;
               break;
            case 2:
               value = this.bossCount;
               break;
            case 3:
               value = this.units[this.activeUnit2].getSoldiers();
               break;
            case 4:
               value = this.units[this.activeUnit2].getFood();
               break;
            case 5:
               value = this.tickCount;
            }

            byte operator = this.script[this.eventArg++];
            byte operand = this.script[this.eventArg++];
            boolean matched;
            switch(operator) {
            case 0:
               matched = value < operand;
               break;
            case 1:
               matched = value <= operand;
               break;
            case 2:
               matched = value == operand;
               break;
            case 3:
               matched = value >= operand;
               break;
            case 4:
               matched = value > operand;
               break;
            default:
               matched = false;
            }

            if (matched) {
               this.eventArg = this.readScriptIntAt(this.eventArg);
            } else {
               this.eventArg = this.readScriptIntAt(this.eventArg + 4);
            }
            break;
         }
         case 21: {
            byte index = this.script[this.eventArg++];
            if (this.units[index - 1].hasSoldiers()) {
               this.eventArg = this.readScriptIntAt(this.eventArg);
            } else {
               this.eventArg = this.readScriptIntAt(this.eventArg + 4);
            }
            break;
         }
         case 22: {
            byte target;
            if ((target = this.script[this.eventArg++]) != 0) {
               if (target == 1) {
                  this.tickCount += this.script[this.eventArg++];
               }
            } else {
               this.elapsed += this.script[this.eventArg++];
               if (this.elapsed < 0) {
                  this.elapsed = 0;
               } else if (this.elapsed > 100) {
                  this.elapsed = 100;
               }
            }
            break;
         }
         case 23: {
            int amount = this.script[this.eventArg++] & 255;
            this.units[this.activeUnit2].reduceSoldiers(amount);
            break;
         }
         case 24: {
            int index = this.script[this.eventArg++] - 1;
            this.cursor.jumpTo(this.units[index].getPixelX(), this.units[index].getPixelY());
            this.cursor.setMode(9);
            this.camera.scrollTo(this.cursor.getX(), this.cursor.getY());
            break;
         }
         case 25:
            if (this.units[this.activeUnit2].hasSoldiers() && this.checkScriptTriggers()) {
               break;
            }

            this.phase = 0;
            this.changeState(this.nextState);
            break;
         case 26:
            this.cursor.jumpTo(this.units[this.activeUnit2].getPixelX(), this.units[this.activeUnit2].getPixelY());
            this.cursor.setMode(9);
            this.camera.scrollTo(this.cursor.getX(), this.cursor.getY());
            break;
         case 27: {
            int amount = this.script[this.eventArg++];
            this.units[this.activeUnit2].useFood(amount);
            break;
         }
         case 28: {
            byte side = this.script[this.eventArg++];
            byte tactic;
            if (side == 0) {
               tactic = this.script[this.eventArg++];

               for(int i = 0; i < this.units.length; ++i) {
                  if (this.units[i] != null && this.units[i].hasSoldiers() && !this.units[i].isAutoMode()) {
                     this.units[i].addTactic(tactic);
                  }
               }
            } else {
               tactic = this.script[this.eventArg++];

               for(int i = 0; i < this.units.length; ++i) {
                  if (this.units[i] != null && this.units[i].hasSoldiers() && this.units[i].isAutoMode()) {
                     this.units[i].addTactic(tactic);
                  }
               }
            }
            break;
         }
         case 29: {
            int index = this.script[this.eventArg++] - 1;
            byte id = this.script[this.eventArg++];
            if (this.units[index] != null && this.units[index].getId() == id) {
               this.eventArg = this.readScriptIntAt(this.eventArg);
            } else {
               this.eventArg = this.readScriptIntAt(this.eventArg + 4);
            }
            break;
         }
         case 30: {
            byte group = this.script[this.eventArg++];
            byte reach = this.script[this.eventArg++];

            for(int i = 0; i < this.groups[group].length; ++i) {
               if (this.units[this.groups[group][i] - 1] != null && this.units[this.groups[group][i] - 1].hasSoldiers() && this.units[this.groups[group][i] - 1].isAutoMode()) {
                  this.units[this.groups[group][i] - 1].setReach(reach);
               }
            }
            break;
         }
         case 31:
            this.units[this.script[this.eventArg++] - 1].setState(2);
            this.units[this.script[this.eventArg++] - 1].loseSoldiers(5000);
            this.units[this.script[this.eventArg - 1] - 1].setState(7);
            if (this.units[this.script[this.eventArg - 1] - 1].isAutoMode()) {
               --this.aliveCount;
            } else {
               --this.bossCount;
            }
            break;
         case 99:
            // relative jump
            this.eventArg += this.script[this.eventArg++];
         }
      }

   }

   // Reads a big-endian int at the script cursor and advances it.
   private int readScriptInt() {
      return ((this.script[this.eventArg++] & 255) << 24) + ((this.script[this.eventArg++] & 255) << 16) + ((this.script[this.eventArg++] & 255) << 8) + (this.script[this.eventArg++] & 255);
   }

   private int readScriptIntAt(int offset) {
      return ((this.script[offset++] & 255) << 24) + ((this.script[offset++] & 255) << 16) + ((this.script[offset++] & 255) << 8) + (this.script[offset] & 255);
   }

   public final void loadImages() {
      if (this.imgArrow == null) {
         this.imgArrow = GameUtil.loadImage(4);
         this.imgArrow2 = GameUtil.loadImage(11);
         this.imgBox = GameUtil.loadImage(5);
         this.imgMenuBg = GameUtil.loadImage(2);
         this.imgFrame = GameUtil.loadImage(3);
         this.armyTypeImages = new Image[7];

         for(int i = 0; i < 7; ++i) {
            this.armyTypeImages[i] = GameUtil.loadImage(41 + i);
         }
      }

   }
}
