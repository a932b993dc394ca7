package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: a full-screen canvas whose loop runs the story scripts and the battles. It holds the
 * tables of /data.txt, the party, the inventory and the quests.
 */
public class Game extends Canvas implements Runnable {
   // the game's state while a battle runs; 5 is play from the scripts
   static final byte BATTLE_STATE = 6;
   static Skill[] skills;
   static Item[] items;
   static Monster[] monsters;
   static Growth[] growth;
   static Drop[] drops;
   static Quest[] quests;
   // ItemEntry per member in the party, id is the member's id
   static Vector party;
   static Inventory inventory;
   static Inventory equipment;
   // ItemEntry per quest taken, with its kill counts
   static Vector activeQuests;
   static String currentScript;
   // 0 none, 1 a dialog shows, 2 the last dialog was closed
   static int dialogState;
   // 1 script screen, 2 battle
   static int screenMode;
   static Image panelImage;
   static Font font;
   /**
    * Filled from the member rows by their index; findMemberIndex looks members up by id.
    */
   Member[] members;
   // notices that wait for fire, the first one shown
   Vector messageQueue = new Vector();
   BattleScene battle;
   int state;
   Vector script;
   // the index of the next line of the script
   int scriptPosition;
   // set by a battle command, until the battle resumes the script
   boolean scriptWaiting;
   String dialogText;
   ListPanel textPanel = new ListPanel();

   public Game() {
      this.setFullScreenMode(true);
      this.loadData();
      panelImage = Util.loadImage("panel", 0, null);
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.textPanel.setColors(0, 16777215, 201759);
      this.battle = new BattleScene(this);
      // The constructor sets state 5 before loading the start script, and the first frame runs its
      // lines.
      this.setState(5);
      this.runScript("/start.s");
   }

   // about sixteen frames a second
   public void run() {
      while(true) {
         long start = System.currentTimeMillis();
         this.frame();
         // The loop budgets 60 ms a frame. A frame that ran longer is followed at once, with no
         // catching up.
         long rest = 60 - (System.currentTimeMillis() - start);
         if (rest > 0) {
            try {
               Thread.sleep(rest);
            } catch (InterruptedException e) {
            }
         }
      }
   }

   // One frame. A notice or the dialog holds everything else until fire.
   void frame() {
      if (this.messageQueue.size() > 0 || dialogState == 1) {
         if (Input.isFirePressed()) {
            if (this.messageQueue.size() > 0) {
               // Notices come before the dialog. Each fire closes one notice, and the dialog
               // closes only once the queue is empty.
               this.messageQueue.removeElementAt(0);
            } else {
               dialogState = 2;
            }
         }
      } else {
         this.runLines();
         if (this.state == BATTLE_STATE) {
            this.battle.handleInput();
            this.battle.update();
         }
      }

      this.repaint();
      this.serviceRepaints();
      // Keys are cleared after every frame, so each press counts for one frame only.
      Input.clear();
   }

   protected void paint(Graphics g) {
      g.setFont(font);
      // The screen is taken as 240 by 320.
      g.setClip(0, 0, 240, 320);
      if (screenMode == 2) {
         this.battle.render(g);
      } else {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
      }

      if (dialogState == 1) {
         this.drawTextBox(g, this.dialogText, 230);
      }

      // The notice is drawn after the dialog, so it lies on top when both show.
      if (this.messageQueue.size() > 0) {
         this.drawTextBox(g, (String)this.messageQueue.elementAt(0), 130);
      }
   }

   void drawTextBox(Graphics g, String text, int y) {
      g.setClip(0, 0, 240, 320);
      // The text wraps at 196 pixels: the box is 220 wide at x 10, and the text starts at x 22.
      this.textPanel.setText(text, 196);
      // The box is 20 taller than the text, giving 10 above and 10 below.
      Util.drawPanel(g, panelImage, 5, 5, 1711129, 10, y, 220, this.textPanel.getTextHeight() + 20);
      this.textPanel.draw(g, 22, y + 10);
   }

   protected void keyPressed(int keyCode) {
      // -7 is taken as the right soft key. It only sets back and is not mapped to a game action.
      if (keyCode == -7) {
         Input.back = true;
         return;
      }

      int action = this.getGameAction(keyCode);
      // |= keeps an earlier press within the same frame until Input.clear runs.
      Input.up |= action == UP;
      Input.down |= action == DOWN;
      Input.fire |= action == FIRE;
   }

   void setMode(int mode) {
      screenMode = mode;
   }

   void setState(int state) {
      this.state = state;
   }

   /**
    * Queues the text. It shows after the notices ahead of it have each been closed with fire.
    */
   void showMessage(String text, int type, boolean waitForFire) {
      this.messageQueue.addElement(text);
   }

   // Loads a script to run from its first line; its lines run from the frame.
   void runScript(String name) {
      this.script = readLines(name);
      currentScript = name;
      this.scriptPosition = 0;
      // Resetting to 0 drops any dialog left over from the old script, so runLines can go on.
      dialogState = 0;
      this.scriptWaiting = false;
   }

   // Lets the script go on from scriptPosition + n.
   void resumeScript(int n) {
      this.scriptPosition += n;
      this.scriptWaiting = false;
   }

   // Runs the script's lines until one waits: a dialog, a battle, or the end of the script.
   void runLines() {
      while(!this.scriptWaiting && dialogState != 1 && this.scriptPosition < this.script.size()) {
         // The position moves past the line before the line runs. A battle therefore resumes after
         // its own line, and run starts the new script at 0.
         String line = (String)this.script.elementAt(this.scriptPosition++);
         String[] f = split(line, ' ');
         if (f[0].equals("say")) {
            // substring(4) skips "say " and keeps the rest of the line, spaces included.
            this.dialogText = line.substring(4);
            dialogState = 1;
         } else if (f[0].equals("quest")) {
            ItemEntry quest = new ItemEntry(Integer.parseInt(f[1]), 0);
            // targets holds monsterId,count pairs, so there is one counter per pair; 4 numbers
            // give 2 counters.
            quest.progress = new int[quests[quest.id].targets.length / 2];
            activeQuests.addElement(quest);
         } else if (f[0].equals("run")) {
            // The new script replaces this one, and the loop goes on with it in the same frame.
            this.runScript(f[1]);
         } else if (f[0].equals("battle") || f[0].equals("boss")) {
            // Line format: battle background minLevel maxLevel enemyId,... . boss adds typeIndex
            // count fixed aiPattern exp startText endText.
            BattleScene.backgroundName = f[1];
            BattleScene.levelRange[0] = Integer.parseInt(f[2]);
            BattleScene.levelRange[1] = Integer.parseInt(f[3]);
            BattleScene.enemyIds = numbers(f[4]);
            // Cleared so a plain battle shows no text left over from an earlier boss.
            this.battle.startMessage = null;
            this.battle.endMessage = null;
            if (f[0].equals("boss")) {
               this.battle.enemyTypeIndex = Integer.parseInt(f[5]);
               this.battle.enemyCount = Integer.parseInt(f[6]);
               // Only the exact field 1 reads as true.
               BattleScene.fixedEnemies = f[7].equals("1");
               this.battle.aiPattern = Integer.parseInt(f[8]);
               this.battle.expGained = Integer.parseInt(f[9]);
               this.battle.startMessage = text(f[10]);
               this.battle.endMessage = text(f[11]);
            }

            // The script stays stopped until the battle calls resumeScript.
            this.scriptWaiting = true;
            this.setState(BATTLE_STATE);
            this.battle.start(f[0].equals("boss"));
         }
      }
   }

   /**
    * Returns -1 when no member has the id.
    */
   int findMemberIndex(int id) {
      for(int i = 0; i < this.members.length; ++i) {
         if (this.members[i].id == id) {
            return i;
         }
      }

      return -1;
   }

   void addExp(int id, int exp) {
      // The id must be a member's; an index of -1 would throw ArrayIndexOutOfBoundsException.
      this.members[this.findMemberIndex(id)].exp += exp;
   }

   void addItem(int id, int n) {
      inventory.addItem(id, n);
   }

   void addEquipment(int id, int n) {
      equipment.addItem(id, n);
   }

   void onSkillUsed(int id, int skillId) {
      ++this.members[this.findMemberIndex(id)].skillUses;
   }

   // A skill costs a tenth more MP for each level.
   static int calcMpCost(int level, int mpCost) {
      // Example: a cost of 20 at level 5 is 20 * 15 / 10 = 30. The division rounds down, and level
      // 0 gives the base cost.
      return mpCost * (10 + level) / 10;
   }

   static String getSkillDescription(int level, int skillId) {
      return skills[skillId].description + " 消耗法力:" + calcMpCost(level, skills[skillId].mpCost);
   }

   /**
    * Reads /data.txt. The first field of a record names its table, the second is its index in
    * the table (for party the member id, for inventory the item id followed by the count, for
    * money the amount); the classes of the tables list the other fields.
    */
   void loadData() {
      Vector lines = readLines("/data.txt");
      // Every line is split first so tableSize can size each table before any row is built.
      String[][] records = new String[lines.size()][];

      for(int i = 0; i < records.length; ++i) {
         records[i] = split((String)lines.elementAt(i), ' ');
      }

      skills = new Skill[tableSize(records, "skill")];
      items = new Item[tableSize(records, "item")];
      monsters = new Monster[tableSize(records, "monster")];
      growth = new Growth[tableSize(records, "growth")];
      drops = new Drop[tableSize(records, "drop")];
      quests = new Quest[tableSize(records, "quest")];
      this.members = new Member[tableSize(records, "member")];
      party = new Vector();
      inventory = new Inventory();
      equipment = new Inventory();
      activeQuests = new Vector();

      for(int i = 0; i < records.length; ++i) {
         String[] f = records[i];
         // Every record needs a numeric second field, party and money rows included.
         int index = Integer.parseInt(f[1]);
         if (f[0].equals("skill")) {
            // An index that has no row stays null in its table.
            skills[index] = new Skill(f);
         } else if (f[0].equals("item")) {
            items[index] = new Item(f);
         } else if (f[0].equals("monster")) {
            monsters[index] = new Monster(f);
         } else if (f[0].equals("growth")) {
            growth[index] = new Growth(f);
         } else if (f[0].equals("drop")) {
            drops[index] = new Drop(f);
         } else if (f[0].equals("quest")) {
            quests[index] = new Quest(f);
         } else if (f[0].equals("member")) {
            this.members[index] = new Member(f);
         } else if (f[0].equals("party")) {
            // Members join the party in the order of their party rows, each with count 1.
            party.addElement(new ItemEntry(index, 1));
         } else if (f[0].equals("inventory")) {
            inventory.addItem(index, Integer.parseInt(f[2]));
         } else if (f[0].equals("money")) {
            // Money is set, not added, so the last money row wins.
            inventory.money = index;
         }
      }
   }

   // One more than the highest index of the table's records.
   static int tableSize(String[][] records, String table) {
      int size = 0;

      for(int i = 0; i < records.length; ++i) {
         // Example: skill rows 0, 3 and 1 give a size of 4, and index 2 stays null.
         if (records[i][0].equals(table) && Integer.parseInt(records[i][1]) >= size) {
            size = Integer.parseInt(records[i][1]) + 1;
         }
      }

      return size;
   }

   // The lines of a UTF-8 text resource, trimmed, leaving out empty lines and # comments.
   static Vector readLines(String name) {
      Vector lines = new Vector();
      try {
         InputStream in = Game.class.getResourceAsStream(name);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int n;
         while((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
         }

         in.close();
         // Splits on \n only; the trim below drops the \r of CRLF lines.
         String[] all = split(new String(bytes.toByteArray(), "UTF-8"), '\n');

         for(int i = 0; i < all.length; ++i) {
            String line = all[i].trim();
            // # marks a comment only as the first character of the trimmed line.
            if (line.length() > 0 && line.charAt(0) != '#') {
               lines.addElement(line);
            }
         }
      } catch (IOException e) {
         throw new RuntimeException(name + " could not be read");
      }

      return lines;
   }

   static String[] split(String text, char separator) {
      Vector parts = new Vector();
      int start = 0;

      // i runs up to the length so the last part is added. Two separators in a row give an empty
      // part, which shifts every later field of a record.
      for(int i = 0; i <= text.length(); ++i) {
         if (i == text.length() || text.charAt(i) == separator) {
            parts.addElement(text.substring(start, i));
            start = i + 1;
         }
      }

      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }

   // A comma separated list of numbers; - is an empty list.
   static int[] numbers(String field) {
      // - must be the whole field. An empty part of a list throws NumberFormatException.
      if (field.equals("-")) {
         return new int[0];
      }

      String[] parts = split(field, ',');
      int[] result = new int[parts.length];

      for(int i = 0; i < parts.length; ++i) {
         result[i] = Integer.parseInt(parts[i]);
      }

      return result;
   }

   // A text field; - is null.
   static String text(String field) {
      return field.equals("-") ? null : field;
   }
}
