/*
 * Renders every screen of a four-racer board game on a MIDP Graphics canvas, choosing the screen
 * in paint from controller.currentPage and reading all game data from the shared GameController
 * and its board. initTables loads the resource file and fills the lookup tables that turn game
 * codes into indices of the inherited images array. The constructor runs initTables, but
 * controller stays null until assigned from outside and must be set before the first paint or key
 * event. On the board screen drawFloor lays isometric floor tiles, then drawBoard gathers signs,
 * overlays, highlights, markers and racers into per-cell stacks and draws them row by row so
 * nearer cells cover farther ones. Shared panel, text, marquee and scroll-bar helpers frame every
 * page, and the marquee keeps its position in static fields between frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends ResourceUtil {
   /**
    * Source of all state drawn here; null until set by the owner, and every paint and key handler
    * dereferences it without a check.
    */
   public GameController controller = null;
   /**
    * Per-index lists of image indices, filled by initTables; the indices it never assigns (4, 8,
    * 10 and 12) stay null.
    */
   public int[][] track = (int[][])null;
   /**
    * Row 0 holds the image of each mode marker drawn normally and row 1 the image of the selected
    * mode, indexed by mode number; drawBoardPage reads one column per mode name, so modeNames may
    * hold at most four entries.
    */
   public static final int[][] arrowFrames = new int[][]{{12, 10, 14, 16}, {13, 11, 15, 17}};
   /**
    * Floor tile image per map cell code; index 0 is also drawn for cells whose code is zero or
    * negative, and codes of 28 or more would overrun the array.
    */
   public static int[] tileFrames = new int[28];
   /**
    * Image per overlay code for course stack items 102 to 121 (item minus 100); drawBoard only
    * draws items above 101, so indices 0 and 1 are never read.
    */
   public static int[] roadFrames = new int[22];
   /**
    * Sign image per owner: index 0 for an unowned step and index c+1 for a step owned by a racer
    * whose nameIndex is c; only indices 0 to 4 are set.
    */
   public static int[] signFrames = new int[7];
   /**
    * Racer sprites in four blocks of twelve starting at 0, 20, 40 and 60, one block per
    * nameIndex, since drawBoard adds nameIndex*20 to a base frame; entries between the
    * blocks stay 0.
    */
   public int[] bumpFrames = new int[80];
   /**
    * Images for highlight codes (item minus 200) and position markers (item minus 250); both
    * ranges must stay below 9.
    */
   public int[] carFrames = new int[9];
   /**
    * Maps the menu option under the cursor on the car-select page to the portrait image drawn in
    * the left panel.
    */
   public int[] portraitIndex = new int[]{1, 0, 3, 2};
   /**
    * Face image per nameIndex, used on the HUD, the ranking rows, the player info page and
    * the racer dialogs.
    */
   public int[] faceIndex = new int[]{50, 48, 56, 55};
   /**
    * Card icon per card number 0 to 11, shown on the card list page and in the card choice dialog.
    */
   public int[] iconIndex = new int[]{24, 31, 21, 22, 25, 30, 29, 27, 26, 23, 28, 20};
   /**
    * Marquee position in pixels from the start of the clip band; static, so every call and every
    * instance shares one marquee state.
    */
   private static int scrollOffset = 0;
   /**
    * Hash of the text last scrolled, compared on each call to detect a new message.
    */
   private static int scrollHash = 0;
   /**
    * Time of the last marquee draw; a gap of more than 1500 ms between calls restarts the scroll.
    */
   private static long scrollTime = 0L;

   public final void initTables() {
      // Images must be loaded before the tables below are of use, since every table holds indices
      // into the inherited images array.
      this.loadResources(new String[]{"data://res.dat"});
      // Each list names the images one page number draws: index 0 holds the image drawSplash uses
      // and index 1 the two drawPressAnyKey uses.
      this.track = new int[17][];
      this.track[7] = new int[]{100, 32};
      this.track[0] = new int[]{70};
      this.track[15] = new int[]{100, 32, 50, 48, 55, 56};
      this.track[14] = new int[]{100, 32, 50, 48, 55, 56, 149, 35};
      this.track[2] = new int[]{100, 32, 49, 36};
      this.track[16] = new int[]{50, 48, 55, 56, 69, 87, 83, 85};
      this.track[1] = new int[]{36, 19};
      this.track[5] = new int[]{53, 100, 32, 0, 1, 2, 3, 36};
      this.track[11] = new int[]{87, 69, 100, 32, 84, 85, 54, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31};
      this.track[3] = new int[]{100, 32, 87, 69, 46, 47, 36};
      this.track[6] = new int[]{100, 32, 51};
      this.track[13] = new int[]{69, 87, 100, 32, 33, 50, 48, 55, 56, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31};
      this.track[15] = new int[]{100, 32, 50, 48, 55, 56, 149, 35};
      // Index 9 gathers the race page images: floor tiles, road overlays, sign images, the four
      // racer sprite blocks, markers, mode arrows, faces and soft-key images.
      this.track[9] = new int[]{
         103,
         104,
         105,
         106,
         111,
         112,
         113,
         114,
         120,
         121,
         122,
         123,
         128,
         129,
         130,
         131,
         132,
         133,
         134,
         135,
         141,
         142,
         143,
         144,
         115,
         140,
         101,
         119,
         139,
         116,
         136,
         102,
         124,
         125,
         126,
         127,
         8,
         6,
         4,
         9,
         7,
         5,
         145,
         146,
         147,
         107,
         108,
         109,
         110,
         117,
         118,
         137,
         138,
         148,
         76,
         74,
         75,
         73,
         71,
         72,
         82,
         80,
         81,
         79,
         77,
         78,
         62,
         60,
         61,
         59,
         57,
         58,
         68,
         66,
         67,
         65,
         63,
         64,
         155,
         153,
         154,
         152,
         150,
         151,
         161,
         159,
         160,
         158,
         156,
         157,
         93,
         91,
         92,
         90,
         88,
         89,
         99,
         97,
         98,
         96,
         94,
         95,
         10,
         11,
         12,
         13,
         14,
         15,
         16,
         17,
         86,
         100,
         32,
         69,
         87,
         34,
         33,
         50,
         48,
         55,
         56,
         37,
         38,
         39,
         40,
         41,
         42,
         43,
         44,
         45,
         52
      };
      tileFrames[0] = 140;
      tileFrames[1] = 115;
      tileFrames[2] = 139;
      tileFrames[3] = 119;
      tileFrames[4] = 103;
      tileFrames[5] = 104;
      tileFrames[6] = 105;
      tileFrames[7] = 106;
      tileFrames[8] = 111;
      tileFrames[9] = 112;
      tileFrames[10] = 113;
      tileFrames[11] = 114;
      tileFrames[12] = 120;
      tileFrames[13] = 121;
      tileFrames[14] = 122;
      tileFrames[15] = 123;
      tileFrames[16] = 128;
      tileFrames[17] = 129;
      tileFrames[18] = 130;
      tileFrames[19] = 131;
      tileFrames[20] = 132;
      tileFrames[21] = 133;
      tileFrames[22] = 134;
      tileFrames[23] = 135;
      tileFrames[24] = 141;
      tileFrames[25] = 142;
      tileFrames[26] = 143;
      tileFrames[27] = 144;
      roadFrames[0] = -1;
      roadFrames[1] = 101;
      roadFrames[2] = 102;
      roadFrames[3] = 116;
      roadFrames[4] = 136;
      roadFrames[5] = 8;
      roadFrames[6] = 6;
      roadFrames[7] = 4;
      roadFrames[8] = 9;
      roadFrames[9] = 7;
      roadFrames[10] = 5;
      roadFrames[11] = 145;
      roadFrames[12] = 146;
      roadFrames[13] = 147;
      roadFrames[14] = 117;
      roadFrames[15] = 118;
      roadFrames[16] = 137;
      roadFrames[17] = 138;
      roadFrames[18] = 107;
      roadFrames[19] = 108;
      roadFrames[20] = 109;
      roadFrames[21] = 110;
      signFrames[0] = 101;
      signFrames[1] = 124;
      signFrames[2] = 125;
      signFrames[3] = 126;
      signFrames[4] = 127;
      // Within each block of twelve, offsets 0, 3, 6 and 9 are the four facing frames drawBoard
      // picks, and the two entries after each are the frames it alternates at the screen centre.
      this.bumpFrames[0] = 76;
      this.bumpFrames[1] = 74;
      this.bumpFrames[2] = 75;
      this.bumpFrames[3] = 73;
      this.bumpFrames[4] = 71;
      this.bumpFrames[5] = 72;
      this.bumpFrames[6] = 82;
      this.bumpFrames[7] = 80;
      this.bumpFrames[8] = 81;
      this.bumpFrames[9] = 79;
      this.bumpFrames[10] = 77;
      this.bumpFrames[11] = 78;
      this.bumpFrames[20] = 62;
      this.bumpFrames[21] = 60;
      this.bumpFrames[22] = 61;
      this.bumpFrames[23] = 59;
      this.bumpFrames[24] = 57;
      this.bumpFrames[25] = 58;
      this.bumpFrames[26] = 68;
      this.bumpFrames[27] = 66;
      this.bumpFrames[28] = 67;
      this.bumpFrames[29] = 65;
      this.bumpFrames[30] = 63;
      this.bumpFrames[31] = 64;
      this.bumpFrames[40] = 155;
      this.bumpFrames[41] = 153;
      this.bumpFrames[42] = 154;
      this.bumpFrames[43] = 152;
      this.bumpFrames[44] = 150;
      this.bumpFrames[45] = 151;
      this.bumpFrames[46] = 161;
      this.bumpFrames[47] = 159;
      this.bumpFrames[48] = 160;
      this.bumpFrames[49] = 158;
      this.bumpFrames[50] = 156;
      this.bumpFrames[51] = 157;
      this.bumpFrames[60] = 93;
      this.bumpFrames[61] = 91;
      this.bumpFrames[62] = 92;
      this.bumpFrames[63] = 90;
      this.bumpFrames[64] = 88;
      this.bumpFrames[65] = 89;
      this.bumpFrames[66] = 99;
      this.bumpFrames[67] = 97;
      this.bumpFrames[68] = 98;
      this.bumpFrames[69] = 96;
      this.bumpFrames[70] = 94;
      this.bumpFrames[71] = 95;
      // Nine entries, matching the marker range 0 to 8 that drawBoard derives from status 4 to 33.
      this.carFrames[0] = 42;
      this.carFrames[1] = 45;
      this.carFrames[2] = 44;
      this.carFrames[3] = 43;
      this.carFrames[4] = 39;
      this.carFrames[5] = 38;
      this.carFrames[6] = 41;
      this.carFrames[7] = 40;
      this.carFrames[8] = 37;
   }

   /**
    * Tables are built here so images and lookups are ready before any paint; controller still has
    * to be assigned afterwards.
    */
   public GameCanvas() {
      this.initTables();
   }

   /**
    * Key presses are dropped until controller.ready is true; otherwise the raw code goes through
    * the inherited mapKey and the result is passed to the controller's timer.
    */
   public final void keyPressed(int keyCode) {
      if (this.controller.ready) {
         int key = this.mapKey(keyCode);
         this.controller.timer.handleKey(key);
      }
   }

   public final void keyReleased(int keyCode) {
   }

   /**
    * Page content is drawn only while both controller.pageReady and controller.paintEnabled
    * are true; the two soft-key labels after the switch are drawn on every call regardless.
    */
   public final void paint(Graphics g) {
      if (this.controller.pageReady && this.controller.paintEnabled) {
         switch (this.controller.currentPage) {
            case 0:
               this.drawSplash(g);
               break;
            case 1:
               this.drawPressAnyKey(g);
               break;
            case 2:
               this.drawMainMenu(g);
               break;
            case 3:
               this.drawInfoPage(g);
               break;
            case 4:
            // Pages 4, 10 and 12 draw no page content of their own.
            case 10:
            case 12:
               break;
            case 5:
               this.drawCharacterPage(g);
               break;
            case 6:
               this.drawAudioPage(g);
               break;
            case 7:
               this.drawExitPage(g);
               break;
            case 8:
               this.drawPauseMenu(g);
               break;
            case 9:
               this.drawBoardPage(g);
               break;
            case 11:
               this.drawListPage(g);
               break;
            case 13:
               this.drawSelectPage(g);
               break;
            case 14:
               this.drawRankingPage(g);
               break;
            case 15:
               this.drawResultPage(g);
               break;
            case 16:
               this.drawPlayerInfo(g);
               break;
            // Any unlisted page number falls back to a filled screen with the page number printed
            // in the centre.
            default:
               g.setColor(3355443);
               g.fillRect(0, 0, screenWidth, screenHeight);
               g.setColor(65280);
               g.drawString("Page: " + this.controller.currentPage, screenWidth / 2, screenHeight / 2, 65);
               break;
         }
      }

      this.drawLeftSoftKey(g, null, "Confirm", false);
      this.drawRightSoftKey(g, null, "Back", false);
   }

   /**
    * Shows the racer in controller.selectedSlot: surname above and face below the screen centre,
    * then on the row at y 155 the racer's money after images[85] on the left and a colon
    * plus ownedCounts on the right.
    */
   private void drawPlayerInfo(Graphics g) {
      this.drawDialog(g, null);
      this.drawText(
         g,
         this.controller.characterSurnames[this.controller.board.players[this.controller.selectedSlot].nameIndex],
         screenWidth / 2,
         screenHeight / 2 - 4 - images[this.faceIndex[this.controller.selectedSlot]].getHeight() * 2 / 3,
         65,
         0,
         15908932
      );
      this.drawImage(
         g,
         images[this.faceIndex[this.controller.board.players[this.controller.selectedSlot].nameIndex]],
         screenWidth / 2,
         screenHeight / 2 + 4 + images[this.faceIndex[this.controller.selectedSlot]].getHeight() / 3,
         33
      );
      String moneyText = "" + this.controller.board.players[this.controller.selectedSlot].money;
      this.drawImage(
         g,
         images[85],
         11,
         155 - images[85].getHeight() / 2 + g.getFont().getHeight() / 2,
         20
      );
      this.drawText(
         g, moneyText, 11 + images[85].getWidth(), 155, 20, 0, 15908932
      );
      String countText = ":" + this.controller.ownedCounts[this.controller.selectedSlot];
      this.drawText(g, countText, screenWidth - 11, 155, 24, 0, 15908932);
      // Places images[83] left of the right-aligned count by treating each character as half the
      // font height wide; for ":12" and a 12-pixel font that is 3*6 = 18 pixels.
      this.drawImage(
         g,
         images[83],
         screenWidth - 11 - countText.length() * g.getFont().getHeight() / 2,
         155 - images[85].getHeight() / 2 + g.getFont().getHeight() / 2,
         24
      );
   }

   /**
    * Draws the string in colour 0 and puts the caller's colour back, so a caller can set a fill
    * colour, draw text and keep filling. Every this.drawText call lands here; the press-any-key
    * and race pages call super.drawText to reach the inherited version.
    */
   public final void drawText(
      Graphics graphics, String text, int x, int y, int anchor, int bgColor, int fgColor
   ) {
      int previousColor = graphics.getColor();
      graphics.setColor(0);
      graphics.drawString(text, x, y, anchor);
      graphics.setColor(previousColor);
   }

   /**
    * Draws the choice dialog for the board's current optionMode: type 1 shows a card, type 3 two
    * image frames, types 4 to 7 a racer's money and face, and any other type draws nothing.
    */
   private void drawSelectPage(Graphics g) {
      if (this.controller.board.optionMode == 1) {
         // Any of these cases (no options, cursor out of range, empty list, a slot marked -1, or a
         // current racer with no cards) shows noCardText instead, which also keeps the array reads
         // below in range.
         if (this.controller.menuOptions == null
            || this.controller.menuOptions.length - 1 < this.controller.menuCursor
            || this.controller.menuCursor < 0
            || this.controller.menuOptions.length == 0
            || this.controller.menuOptions[this.controller.menuCursor] == -1
            || this.controller.board.players[this.controller.board.currentPlayer].count <= 0) {
            this.drawDialog(g, this.controller.noCardText);
            return;
         }

         this.drawDialog(
            g, this.controller.cardEffects[this.controller.menuOptions[this.controller.menuCursor]]
         );
         this.drawText(
            g,
            this.controller.cardNames[this.controller.menuOptions[this.controller.menuCursor]],
            screenWidth / 2,
            screenHeight / 2 - images[24].getHeight(),
            65,
            0,
            15908932
         );
         this.drawImage(
            g,
            images[this.iconIndex[this.controller.menuOptions[this.controller.menuCursor]]],
            screenWidth / 2,
            screenHeight / 2 + 6,
            33
         );
         // Option pips: one small grey bar every 4 pixels, with the selected one drawn as a larger
         // green box. gap adds 1 pixel before and 5 after that box so later pips clear it; with
         // the cursor on option 2 of 4 the pips sit at barX, barX+4, the box at barX+9, then
         // barX+18.
         int barX = screenWidth / 2 - 8;
         int barY = screenHeight / 2 + images[24].getHeight() / 2;
         int gap = 0;

         for (int option = 0; option < this.controller.menuOptions.length; option++) {
            if (this.controller.menuCursor != option) {
               g.setColor(128, 128, 128);
               g.fillRect(barX + option * 4 + gap, barY, 3, 6);
               g.setColor(199, 199, 199);
               g.drawRect(barX + option * 4 + gap, barY, 1, 4);
            } else {
               gap++;
               g.setColor(0, 135, 0);
               g.drawRect(barX + option * 4 + gap, barY - 1 - 3, 6, 9);
               g.setColor(0, 250, 0);
               g.fillRect(barX + option * 4 + gap + 1, barY - 3, 5, 8);
               gap += 5;
            }
         }
      } else if (this.controller.board.optionMode != 4
         && this.controller.board.optionMode != 5
         && this.controller.board.optionMode != 6
         && this.controller.board.optionMode != 7) {
         if (this.controller.board.optionMode == 3) {
            this.drawDialog(g, "Please select the amount of money you need!");
            // Each menuOptions entry minus 2 picks one of six equal-width frames of images[33], so
            // values 2 to 7 map to frames 0 to 5. The left frame uses option menuCursor/2 and the
            // right menuCursor/2 + menuCursor%2, so cursor 3 shows options 1 and 2 and cursor 4
            // shows option 2 twice.
            this.drawRegion(
               g,
               images[33],
               screenWidth / 2 - 4,
               screenHeight / 2,
               (this.controller.menuOptions[this.controller.menuCursor / 2] - 2)
                  * images[33].getWidth()
                  / 6,
               0,
               images[33].getWidth() / 6,
               images[33].getHeight(),
               40
            );
            // Anchors 40 (bottom-right) at centre minus 4 and 36 (bottom-left) at centre plus 4
            // set the two frames side by side with an 8-pixel gap.
            this.drawRegion(
               g,
               images[33],
               screenWidth / 2 + 4,
               screenHeight / 2,
               (this.controller.menuOptions[this.controller.menuCursor / 2 + this.controller.menuCursor % 2] - 2)
                  * images[33].getWidth()
                  / 6,
               0,
               images[33].getWidth() / 6,
               images[33].getHeight(),
               36
            );
         }
      } else {
         // Types 4 to 7 describe the racer whose index is menuOptions[menuCursor]: its character's
         // funds go in the text strip and its surname and face at the centre.
         this.drawDialog(
            g,
            "Money : "
               + this.controller.characterMoney[this.controller.board.players[this.controller.menuOptions[this.controller.menuCursor]].nameIndex]
         );
         this.drawText(
            g,
            this.controller.characterSurnames[this.controller.board.players[this.controller.menuOptions[this.controller.menuCursor]].nameIndex],
            screenWidth / 2,
            screenHeight / 2 - 4 - images[this.faceIndex[this.controller.selectedSlot]].getHeight() * 2 / 3,
            65,
            0,
            15908932
         );
         this.drawImage(
            g,
            images[this.faceIndex[this.controller.board.players[this.controller.menuOptions[this.controller.menuCursor]].nameIndex]],
            screenWidth / 2,
            screenHeight / 2 + 4 + images[this.faceIndex[this.controller.selectedSlot]].getHeight() / 3,
            33
         );
      }
   }

   /**
    * Card list page: the hint strip scrolls the effect text of the card under the cursor, its icon
    * sits in the left panel, and a pip row covers all twelve cards.
    */
   private void drawListPage(Graphics g) {
      g.setFont(titleFont);
      this.drawMenuList(
         g, this.controller.cardEffects[this.controller.menuCursor]
      );
      g.setFont(bodyFont);
      int barY = screenHeight / 5 + 8;
      int gap = 0;
      this.drawImage(
         g,
         images[this.iconIndex[this.controller.menuCursor]],
         screenWidth / 4,
         90,
         33
      );

      // Fixed at 12 to match iconIndex; the pip spacing works as in drawSelectPage but starts at x
      // 18.
      for (int card = 0; card < 12; card++) {
         if (this.controller.menuCursor != card) {
            g.setColor(128, 128, 128);
            g.fillRect(18 + card * 4 + gap, barY, 3, 6);
            g.setColor(199, 199, 199);
            g.drawRect(18 + card * 4 + gap, barY, 1, 4);
         } else {
            gap++;
            g.setColor(0, 135, 0);
            g.drawRect(18 + card * 4 + gap, barY - 1 - 3, 6, 9);
            g.setColor(0, 250, 0);
            g.fillRect(18 + card * 4 + gap + 1, barY - 3, 5, 8);
            gap += 5;
         }
      }

      g.setFont(bodyFont);
      // Two right-aligned figures one line plus 4 pixels apart: the current racer's money
      // beside images[85] and the second entry of shop for the highlighted card beside
      // images[84].
      this.drawText(
         g,
         "" + this.controller.board.players[this.controller.board.currentPlayer].money,
         screenWidth / 2 - 12,
         screenHeight / 2 - bodyFont.getHeight() / 2,
         24,
         0,
         15908932
      );
      this.drawText(
         g,
         "" + this.controller.board.shop[this.controller.menuCursor][1],
         screenWidth / 2 - 12,
         screenHeight / 2
            - bodyFont.getHeight() / 2
            + bodyFont.getHeight()
            + 4,
         24,
         0,
         15908932
      );
      this.drawImage(
         g,
         images[85],
         12,
         screenHeight / 2 - bodyFont.getHeight() / 2,
         20
      );
      this.drawImage(
         g,
         images[84],
         12,
         screenHeight / 2
            - bodyFont.getHeight() / 2
            + bodyFont.getHeight()
            + 4,
         20
      );
      // Drawn last so the title panel covers the top of the list panels.
      this.drawTitleBar(g, this.controller.cardShopTitle, 54);
   }

   /**
    * White background with images[70] bottom-anchored half its height below the centre, which puts
    * the image's middle on the screen centre.
    */
   private void drawSplash(Graphics g) {
      g.setColor(16777215);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(
         images[70],
         screenWidth / 2,
         screenHeight / 2 + images[70].getHeight() / 2,
         33
      );
   }

   private void drawPressAnyKey(Graphics g) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      this.drawImage(
         g, images[36], screenWidth / 2, screenHeight, 33
      );
      this.drawImage(
         g, images[19], screenWidth / 2, screenHeight * 29 / 30, 33
      );
      // Blinks the prompt: shown only during the last 499 ms of each wall-clock second.
      if (System.currentTimeMillis() % 1000L > 500L) {
         super.drawText(
            g,
            "press any key",
            screenWidth / 2,
            screenHeight * 3 / 4,
            17,
            0,
            16777215
         );
      }
   }

   /**
    * Draws a vertical track trackHeight+9 pixels tall at (x, y) with a thumb placed by
    * controller.pendingCount out of controller.selectedItem. The line count is recomputed only
    * when selectedItem is -1 or needsReload is set, so callers must set one of these whenever the
    * text changes.
    */
   private void drawScrollBar(
      Graphics g, int wrapWidth, int textHeight, int trackHeight, int x, int y, String label
   ) {
      if (this.controller.selectedItem == -1 || this.controller.needsReload) {
         String[] lines = this.wrapText(g, label, wrapWidth);
         // idleTicks becomes the number of lines in half the text height; with textHeight 120 and
         // a 12-pixel font that is 120/12/2 = 5, and 20 wrapped lines then give a scroll range of
         // 15.
         this.controller.idleTicks = textHeight / g.getFont().getHeight() / 2;
         this.controller.selectedItem = lines.length - this.controller.idleTicks;
         this.controller.selectedItem = lines.length - this.controller.idleTicks;
         // The range is kept at least 1, which also keeps the thumb division below from dividing
         // by zero.
         if (this.controller.selectedItem < 1) {
            this.controller.selectedItem = 1;
         }

         this.controller.needsReload = false;
      }

      // Clamps the scroll position into 0..selectedItem so the thumb stays on the track.
      if (this.controller.pendingCount < 0 && this.controller.selectedItem > 0) {
         this.controller.pendingCount = 0;
      } else if (this.controller.pendingCount > this.controller.selectedItem) {
         this.controller.pendingCount = this.controller.selectedItem;
      }

      g.setColor(216, 216, 216);
      g.fillRect(x + 1, y + 1, 3, trackHeight - 2 + 9);
      g.setColor(0, 0, 0);
      g.drawRoundRect(x, y, 5, trackHeight + 9, 2, 2);
      // Scales the position onto the track: with trackHeight 110, range 15 and position 15 the
      // thumb top sits at y+111, its 7-pixel body ending inside the track's y+119 bottom.
      int thumbY = 1 + (trackHeight * this.controller.pendingCount / this.controller.selectedItem + y);
      g.setColor(0, 0, 0);
      g.drawRoundRect(x - 1, thumbY - 1, 7, 9, 2, 2);
      g.setColor(255, 214, 89);
      g.fillRect(x, thumbY, 5, 7);
      g.setColor(13406525);
      g.drawRect(x, thumbY, 5, 7);
      // The remaining strokes add a darker corner and a lighter top and left edge so the thumb
      // looks raised.
      g.fillRect(x + 5 - 1, thumbY + 9 - 3, 2, 2);
      g.setColor(16775134);
      g.drawLine(x + 1, thumbY, x + 5 - 1, thumbY);
      g.drawLine(x, thumbY, x, thumbY + 9 - 3);
      g.fillRect(x, thumbY, 2, 2);
   }

   /**
    * Copies four consecutive rank entries starting at controller.menuPosition, so menuPosition+3
    * must stay inside rankScores and rankCharacters.
    */
   private void drawRankingPage(Graphics g) {
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, screenWidth, screenHeight);
      int[] allScores = this.controller.rankScores;
      int[] scores = new int[4];
      int[] allIds = this.controller.rankCharacters;
      int[] ids = new int[4];

      for (int row = 0; row < scores.length; row++) {
         scores[row] = allScores[row + this.controller.menuPosition];
         ids[row] = allIds[row + this.controller.menuPosition];
      }

      this.drawResults(g, scores, ids, true);
   }

   /**
    * Same four-row window over resultValues and resultPlayers; rows show rounds unless fastMode is
    * set, in which case they show money.
    */
   private void drawResultPage(Graphics g) {
      g.setColor(0, 0, 255);
      g.fillRect(0, 0, screenWidth, screenHeight);
      int[] allScores = this.controller.resultValues;
      int[] scores = new int[4];
      int[] allIds = this.controller.resultPlayers;
      int[] ids = new int[4];

      for (int row = 0; row < scores.length; row++) {
         scores[row] = allScores[row + this.controller.menuPosition];
         ids[row] = allIds[row + this.controller.menuPosition];
      }

      this.drawResults(g, scores, ids, !this.controller.fastMode);
   }

   /**
    * Animates sprite i (0 or 1) of images[34] as a bounce, then shows the resting frames through
    * drawDiceFaces. Setting diceThrown[i] restarts it with step 40 and a random phase of
    * 800-1500 ms (400-800 ms above screenTier 250). Each phase end halves phase and step, so a
    * 1000 ms start runs phases of 1000, 500, 250 and 125 ms before 62 ms falls under the 100 ms
    * floor.
    */
   private void drawDie(Graphics g, int i) {
      // Minimum phase length; on the higher screen tier it rises to 380 ms, so a start of 400-800
      // ms gets at most two phases, such as 800 then 400.
      int minDelay = 100;
      if (ResourceUtil.screenTier > 250) {
         minDelay = 380;
      }

      if (this.controller.diceThrown[i]) {
         this.controller.diceStep[i] = 40;
         this.controller.dicePhase[i] = GameController.randomInt(800, 1500);
         if (ResourceUtil.screenTier > 250) {
            this.controller.diceStep[i] = 40;
            this.controller.dicePhase[i] = GameController.randomInt(400, 800);
         }

         // Restart: speed takes the stored diceStartSpeed value, the phase clock starts now, and each
         // displacement starts as step or speed divided by the phase length, which makes
         // diceOffsetX 0 for any phase over 40 ms.
         this.controller.diceSpeed[i] = this.controller.diceStartSpeed[i];
         this.controller.dicePhaseStart[i] = System.currentTimeMillis() - this.controller.startTime;
         this.controller.diceOffsetX[i] = this.controller.diceStep[i] / (int)this.controller.dicePhase[i];
         this.controller.diceOffsetY[i] = this.controller.diceSpeed[i] / (int)this.controller.dicePhase[i];
         this.controller.diceThrown[i] = false;
      }

      if (this.controller.dicePhase[i] >= minDelay
         && (this.controller.diceStep[i] >= 1 || this.controller.diceSpeed[i] >= 1)) {
         // While diceDone is set nothing is drawn or advanced, but the return below still
         // skips the resting frames.
         if (!this.controller.diceDone) {
            // The frame column is the current millisecond count modulo 10-i, so sprite 0 picks
            // among all ten frames of the sheet and sprite 1 among the first nine.
            this.drawRegion(
               g,
               images[34],
               this.controller.diceX[i] + this.controller.diceOffsetX[i],
               this.controller.diceY[i] + this.controller.diceOffsetY[i],
               (int)(System.currentTimeMillis() % (10 - i)) * images[34].getWidth() / 10,
               0,
               images[34].getWidth() / 10,
               images[34].getHeight(),
               20
            );
            // Phase end: halve phase length and step, restart the phase clock, and set speed to
            // half the new step, so both shrink toward the stop condition.
            if (this.controller.dicePhase[i] + this.controller.dicePhaseStart[i]
               < System.currentTimeMillis() - this.controller.startTime) {
               this.controller.dicePhase[i] = this.controller.dicePhase[i] / 2L;
               this.controller.dicePhaseStart[i] = System.currentTimeMillis() - this.controller.startTime;
               this.controller.diceStep[i] = this.controller.diceStep[i] / 2;
               this.controller.diceSpeed[i] = this.controller.diceStep[i] / 2;
            }

            // During the first 70% of a phase both displacements decrease; afterwards the vertical
            // one increases, giving a rise then a fall. With step 40 and a 1000 ms phase each
            // frame moves 40*200/1000 = 8 pixels times diceDirectionX.
            if (this.controller.dicePhaseStart[i] + this.controller.dicePhase[i] * 7L / 10L
               > System.currentTimeMillis() - this.controller.startTime) {
               this.controller.diceOffsetX[i] = (int)(
                  this.controller.diceOffsetX[i]
                     - this.controller.diceStep[i]
                        * 200
                        / this.controller.dicePhase[i]
                        * this.controller.diceDirectionX[i]
               );
               this.controller.diceOffsetY[i] = (int)(
                  this.controller.diceOffsetY[i]
                     - this.controller.diceSpeed[i]
                        * 200
                        / this.controller.dicePhase[i]
                        * this.controller.diceDirectionY[i]
               );
            } else {
               this.controller.diceOffsetX[i] = (int)(
                  this.controller.diceOffsetX[i]
                     - this.controller.diceStep[i]
                        * 200
                        / this.controller.dicePhase[i]
                        * this.controller.diceDirectionX[i]
               );
               this.controller.diceOffsetY[i] = (int)(
                  this.controller.diceOffsetY[i]
                     + this.controller.diceSpeed[i]
                        * 200
                        / this.controller.dicePhase[i]
                        * this.controller.diceDirectionY[i]
               );
            }

            // A negative base position flips the matching direction multiplier, diceDirectionX for x
            // and diceDirectionY for y.
            if (this.controller.diceX[i] < 0) {
               this.controller.diceDirectionX[i] *= -1;
            }

            if (this.controller.diceY[i] < 0) {
               this.controller.diceDirectionY[i] *= -1;
            }
         }

         return;
      }

      // Reached once the phase length is under the floor or both step and speed have dropped below
      // 1.
      this.drawDiceFaces(g);
   }

   /**
    * Draws both resting frames from the six of images[33]; diceFaces 1 to 6 choose frames 0 to
    * 5, and each sits at its base position plus the displacement left by drawDie.
    */
   private void drawDiceFaces(Graphics g) {
      int face = this.controller.diceFaces[0] - 1;
      this.drawRegion(
         g,
         images[33],
         this.controller.diceX[0] + this.controller.diceOffsetX[0],
         this.controller.diceY[0] + this.controller.diceOffsetY[0],
         face * images[33].getWidth() / 6,
         0,
         images[33].getWidth() / 6,
         images[33].getHeight(),
         20
      );
      face = this.controller.diceFaces[1] - 1;
      this.drawRegion(
         g,
         images[33],
         this.controller.diceX[1] + this.controller.diceOffsetX[1],
         this.controller.diceY[1] + this.controller.diceOffsetY[1],
         face * images[33].getWidth() / 6,
         0,
         images[33].getWidth() / 6,
         images[33].getHeight(),
         20
      );
   }

   /**
    * Draws four ranking rows on a full-screen panel: face right-anchored at x 54 with a line under
    * it, surname, rank number left of the face, and at x 165 either the score or WINNER when the
    * score is negative. Row tops step by images[56] height plus 1.
    */
   private void drawResults(
      Graphics g, int[] scores, int[] playerIds, boolean showRounds
   ) {
      drawPanel(g, 0, 0, screenWidth, screenHeight, 6);
      g.setColor(255, 214, 89);
      g.fillRect(54, 33, 114, 1);
      g.setFont(bodyFont);
      String prefix = "";
      String header = this.controller.roundLabel;
      // Money mode prefixes each score with $ and swaps the column header.
      if (!showRounds) {
         prefix = "$";
         header = this.controller.moneyLabel;
      }

      String title = this.controller.rankingTitle;
      // Only page 14 shows the result title and a hint arrow at the bottom.
      if (this.controller.currentPage == 14) {
         title = this.controller.resultTitle;
         int arrowImage = 35;
         int bounce = 0;
         // Arrow bob: at the top of the list it rises 1 pixel in the second half of each second;
         // once scrolled (menuPosition above 0) the image changes and it rises 2 pixels from 500
         // to 800 ms and 4 pixels after.
         if (System.currentTimeMillis() % 1000L > 500L) {
            bounce++;
         } else if (System.currentTimeMillis() % 1000L > 800L) {
            bounce += 3;
         }

         if (this.controller.menuPosition > 0) {
            arrowImage = 149;
            if (System.currentTimeMillis() % 1000L > 800L) {
               bounce += 3;
            } else if (System.currentTimeMillis() % 1000L > 500L) {
               bounce++;
            }
         }

         this.drawImage(
            g,
            images[arrowImage],
            screenWidth / 2,
            screenHeight - 8 - bounce,
            33
         );
      }

      g.setFont(titleFont);
      this.drawText(g, title, screenWidth / 2, 24, 72, 0, 15908932);
      this.drawText(
         g, header, screenWidth * 4 / 5, 24, 65, 0, 15908932
      );
      g.setFont(bodyFont);

      for (int row = 0; row < scores.length; row++) {
         g.drawImage(
            images[this.faceIndex[playerIds[row]]], 54, 33 + row * (1 + images[56].getHeight()), 24
         );
         g.fillRect(
            54, 32 + row * (1 + images[56].getHeight()) + images[56].getHeight(), 114, 1
         );
         this.drawText(
            g,
            this.controller.characterSurnames[playerIds[row]],
            60,
            33 + row * (1 + images[this.faceIndex[playerIds[row]]].getHeight()) + images[56].getHeight() / 3
               * 2,
            68,
            0,
            15908932
         );
         this.drawText(
            g,
            "" + (row + this.controller.menuPosition + 1),
            54 - images[this.faceIndex[playerIds[row]]].getWidth() - 4,
            33 + row * (1 + images[this.faceIndex[playerIds[row]]].getHeight()) + images[56].getHeight() / 3
               * 2,
            72,
            0,
            15908932
         );
         if (scores[row] < 0) {
            this.drawText(
               g,
               "WINNER",
               165,
               33 + row * (1 + images[this.faceIndex[playerIds[row]]].getHeight()) + images[56].getHeight() / 3
                  * 2,
               72,
               0,
               15908932
            );
         } else {
            this.drawText(
               g,
               prefix + scores[row],
               165,
               33 + row * (1 + images[this.faceIndex[playerIds[row]]].getHeight()) + images[56].getHeight() / 3
                  * 2,
               72,
               0,
               15908932
            );
         }
      }

      this.drawImage(g, images[100], 8, screenHeight - 8, 36);
      this.drawImage(g, images[32], screenWidth - 8, screenHeight - 8, 40);
   }

   /**
    * Centred 156 by 139 panel with the soft-key images 3 pixels in from the bottom corners.
    */
   private void drawFrame(Graphics g) {
      drawPanel(g, (screenWidth - 156) / 2, 38, 156, 139, 4);
      this.drawImage(g, images[100], 3, screenHeight - 3, 36);
      this.drawImage(g, images[32], screenWidth - 3, screenHeight - 3, 40);
   }

   /**
    * Info screen: infoPage 0 shows instructionText and 1 creditText inside the frame under the
    * matching texts entry, with arrows at the top that shift 2 pixels and the text scrolled
    * through drawScrollBar.
    */
   private void drawInfoPage(Graphics g) {
      this.drawImage(g, images[36], screenWidth / 2, screenHeight, 33);
      g.setFont(titleFont);
      int titleImage = -1;
      String text = null;
      this.drawFrame(g);
      switch (this.controller.infoPage) {
         case 0:
            text = this.controller.instructionText;
            titleImage = 47;
            break;
         case 1:
            text = this.controller.creditText;
            titleImage = 46;
            break;
         default:
            break;
      }

      this.drawTitleBar(
         g, this.controller.texts[this.controller.infoPage], titleImage
      );
      int arrowX = 16;
      if (System.currentTimeMillis() % 1000L > 500L) {
         arrowX += 2;
      } else if (System.currentTimeMillis() % 1000L > 800L) {
         arrowX += 5;
      }

      this.drawImage(g, images[69], arrowX, 21, 20);
      this.drawImage(g, images[87], screenWidth - arrowX, 21, 24);
      // infoTextHeight is the visible text height, and the same value feeds the scroll bar so its
      // range matches the drawn text.
      int textHeight = this.controller.infoTextHeight;
      g.setColor(0, 0, 0);
      this.drawWrappedText(g, text, 20, 48, 120, textHeight, false, false);
      // Wrap width 120 matches the drawWrappedText call above so both count the same lines.
      this.drawScrollBar(g, 120, textHeight, 110, 150, 48, text);
   }

   /**
    * Two side panels and a bottom hint strip; the right panel lists entries centred on x 129,
    * spaced so four rows fill about 101 pixels. With a 16-pixel font spacing is (101-64)/4 = 9, so
    * rows start at 45, 70, 95 and 120.
    */
   private void drawMenuList(Graphics g, String hint) {
      drawPanel(g, 6, 37, 80, 139, 4);
      drawPanel(g, screenWidth - 6 - 80, 37, 80, 139, 4);
      drawPanel(g, (screenWidth - 168) / 2, 146, 168, 40, 4);
      int hintY = 166 - bodyFont.getHeight() / 2;
      if (hint != null) {
         g.setColor(0, 0, 0);
         g.setFont(bodyFont);
         drawScrollingText(g, hint, 11, hintY, 150, 20);
      }

      int height = bodyFont.getHeight();
      g.setFont(bodyFont);
      int spacing = (101 - bodyFont.getHeight() * 4) / 4;
      // Page 11 lists cards scrollOffset through scrollOffset+3, always four rows, so
      // scrollOffset+3 must be a valid card index; other pages list every menuOptions entry
      // through menuItems.
      if (this.controller.currentPage != 11) {
         for (int option = 0; option < this.controller.menuOptions.length; option++) {
            if (option == this.controller.menuCursor) {
               g.setColor(216, 216, 216);
               g.fillRoundRect(
                  129 - height * 3 / 2,
                  (bodyFont.getHeight() + spacing) * option + 45,
                  height * 3,
                  height + 2,
                  1,
                  1
               );
               g.setColor(0, 0, 0);
               g.drawRoundRect(
                  129 - height * 3 / 2,
                  (bodyFont.getHeight() + spacing) * option + 45,
                  height * 3,
                  height + 2,
                  1,
                  1
               );
            }

            // menuEnabled is indexed by row position here but by card number on page 11.
            if (this.controller.menuEnabled[option]) {
               this.drawText(
                  g,
                  this.controller.menuItems[this.controller.menuOptions[option]],
                  129,
                  (bodyFont.getHeight() + spacing) * option + 45,
                  17,
                  0,
                  15908932
               );
            } else {
               this.drawText(
                  g,
                  this.controller.menuItems[this.controller.menuOptions[option]],
                  129,
                  (bodyFont.getHeight() + spacing) * option + 45,
                  17,
                  11776947,
                  16705703
               );
            }
         }
      } else {
         int row = 0;

         for (int card = this.controller.scrollOffset; card < 4 + this.controller.scrollOffset; card++) {
            if (card == this.controller.menuCursor) {
               g.setColor(216, 216, 216);
               g.fillRoundRect(
                  129 - height * 3 / 2,
                  (bodyFont.getHeight() + spacing) * row + 45,
                  height * 3,
                  height + 2,
                  1,
                  1
               );
               g.setColor(0, 0, 0);
               g.drawRoundRect(
                  129 - height * 3 / 2,
                  (bodyFont.getHeight() + spacing) * row + 45,
                  height * 3,
                  height + 2,
                  1,
                  1
               );
            }

            if (this.controller.menuEnabled[card]) {
               this.drawText(
                  g,
                  this.controller.cardNames[card],
                  129,
                  (bodyFont.getHeight() + spacing) * row + 45,
                  17,
                  0,
                  15908932
               );
            } else {
               g.setColor(11776947);
               this.drawString(
                  g,
                  this.controller.cardNames[card],
                  129,
                  (bodyFont.getHeight() + spacing) * row + 45,
                  17
               );
            }

            row++;
         }
      }
   }

   /**
    * Character choice page: hint strip from mytip and the portrait for the option under the
    * cursor, bottom-anchored half its height minus 8 below the centre so its middle sits 8 pixels
    * above it.
    */
   private void drawCharacterPage(Graphics g) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      this.drawImage(
         g, images[36], screenWidth / 2, screenHeight, 33
      );
      g.setFont(titleFont);
      this.drawMenuList(
         g,
         this.controller.mytip[this.controller.menuOptions[this.controller.menuCursor]]
      );
      this.drawTitleBar(g, this.controller.labels[0], 53);
      this.drawImage(
         g,
         images[this.portraitIndex[this.controller.menuOptions[this.controller.menuCursor]]],
         screenWidth / 4,
         screenHeight
            / 2
            + images[this.portraitIndex[this.controller.menuOptions[this.controller.menuCursor]]]
               .getHeight()
               / 2
            - 8,
         33
      );
      this.drawImage(
         g, images[100], 4, screenHeight - 4, 36
      );
      this.drawImage(g, images[32], screenWidth - 4, screenHeight - 4, 40);
   }

   /**
    * Two-choice page: labels[1] at one third and labels[2] at two thirds of the width,
    * with the highlight box under the first when volume is above 0 and under the second otherwise.
    */
   private void drawAudioPage(Graphics g) {
      this.drawFrame(g);
      this.drawTitleBar(g, this.controller.labels[5], 51);
      g.setFont(bodyFont);
      this.drawText(
         g, this.controller.audioTitle, screenWidth / 2, screenHeight * 2 / 5, 65, 0, 15908932
      );
      int boxX = screenWidth * 2 / 3;
      if (this.controller.volume > 0) {
         boxX = screenWidth / 3;
      }

      g.setColor(216, 216, 216);
      g.fillRoundRect(
         boxX - 15,
         screenHeight * 3 / 5 - bodyFont.getHeight() / 2 - 6,
         30,
         24,
         2,
         2
      );
      g.setColor(0, 0, 0);
      g.drawRoundRect(
         boxX - 15,
         screenHeight * 3 / 5 - bodyFont.getHeight() / 2 - 6,
         30,
         24,
         2,
         2
      );
      g.setColor(155, 155, 155);
      g.drawRoundRect(
         boxX - 15 + 1,
         screenHeight * 3 / 5 - bodyFont.getHeight() / 2 - 6 + 1,
         28,
         22,
         1,
         1
      );
      this.drawText(
         g, this.controller.labels[1], screenWidth / 3, screenHeight * 3 / 5, 65, 0, 15908932
      );
      this.drawText(
         g,
         this.controller.labels[2],
         screenWidth * 2 / 3,
         screenHeight * 3 / 5,
         65,
         0,
         15908932
      );
   }

   /**
    * Option list with the cursor row highlighted, under a title bar of labels[3] and the same
    * corner soft-key images as the car select page.
    */
   private void drawMainMenu(Graphics g) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      this.drawImage(
         g, images[36], screenWidth / 2, screenHeight, 33
      );
      g.setFont(titleFont);
      this.drawOptions(
         g,
         null,
         this.controller.labels[3],
         this.controller.menuCursor
      );
      this.drawTitleBar(g, this.controller.labels[3], 49);
      this.drawImage(
         g, images[100], 4, screenHeight - 4, 36
      );
      this.drawImage(g, images[32], screenWidth - 4, screenHeight - 4, 40);
   }

   /**
    * Board screen in layers: floor tiles, course items and racers, the current racer's square name,
    * a message or soft keys, the top HUD panel, and last the two bouncing sprites.
    */
   private void drawBoardPage(Graphics g) {
      this.drawFloor(g, this.controller.mapData, this.controller.offsetX, this.controller.offsetY);
      this.drawBoard(
         g,
         this.controller.board.board,
         this.controller.buildingMap,
         this.controller.board.players,
         this.controller.mapData[0].length,
         this.controller.mapData.length,
         this.controller.offsetX,
         this.controller.offsetY
      );
      g.setFont(bodyFont);
      super.drawText(
         g,
         this.controller.square[this.controller.board.players[this.controller.board.currentPlayer].cursor],
         screenWidth / 2,
         screenHeight - 8,
         65,
         0,
         14148979
      );
      // A full-screen message wins over an active board prompt; the prompt gets a scroll bar only
      // for optionMode 104.
      if (this.controller.dirty) {
         this.drawMessage(g, this.controller.eventText, false, true);
      } else if (this.controller.board.awaitingAnswer) {
         this.drawMessage(g, this.controller.eventText, true, this.controller.board.optionMode == 104);
      } else {
         this.drawImage(g, images[100], 8, screenHeight - 8, 36);
         this.drawImage(g, images[32], screenWidth - 8, screenHeight - 8, 40);
      }

      // HUD panel over the top quarter: face, surname and current mode name of the current racer
      // on the left, its money with $ on the right.
      drawPanel(g, 0, 0, screenWidth, screenHeight / 4, 4);
      GameState racer = this.controller.board.players[this.controller.board.currentPlayer];
      this.drawImage(
         g,
         images[this.faceIndex[racer.nameIndex]],
         8,
         screenHeight / 8 - images[this.faceIndex[racer.nameIndex]].getHeight() / 2,
         20
      );
      g.setFont(bodyFont);
      this.drawText(
         g,
         this.controller.characterSurnames[racer.nameIndex],
         images[this.faceIndex[racer.nameIndex]].getWidth() + 12,
         8,
         20,
         0,
         15908932
      );
      this.drawText(
         g,
         this.controller.modeNames[this.controller.modeIndex],
         images[this.faceIndex[racer.nameIndex]].getWidth() + 12 + bodyFont.getHeight(),
         8 + bodyFont.getHeight(),
         17,
         0,
         15908932
      );
      this.drawText(g, "$" + racer.money, screenWidth - 8, 8, 24, 0, 15908932);
      // Mode markers for a racer with aiLevel 0: slot 0 is the rightmost position and slot s
      // shows mode length-1-s, so mode 0 ends up leftmost. With four modes and modeIndex 1 the
      // selected image sits in slot 2.
      if (racer.aiLevel == 0) {
         for (int slot = this.controller.modeNames.length - 1; slot > -1; slot--) {
            if (this.controller.modeIndex == this.controller.modeNames.length - 1 - slot) {
               // When board.state is 8, images[52] blinks beside the selected marker for 699 ms of
               // each second.
               if (System.currentTimeMillis() % 1000L > 300L && this.controller.board.state == 8) {
                  this.drawImage(
                     g,
                     images[52],
                     screenWidth - 6 - (2 + images[arrowFrames[0][slot]].getWidth()) * slot + 1,
                     8 + bodyFont.getHeight() - 1,
                     24
                  );
               }

               this.drawImage(
                  g,
                  images[arrowFrames[1][this.controller.modeNames.length - 1 - slot]],
                  screenWidth - 6 - (2 + images[arrowFrames[0][slot]].getWidth()) * slot,
                  8 + bodyFont.getHeight(),
                  24
               );
            } else {
               this.drawImage(
                  g,
                  images[arrowFrames[0][this.controller.modeNames.length - 1 - slot]],
                  screenWidth - 6 - (2 + images[arrowFrames[0][slot]].getWidth()) * slot,
                  8 + bodyFont.getHeight(),
                  24
               );
            }
         }
      }

      // The sprites are skipped while diceDone is set, matching the check inside drawDie.
      if (!this.controller.diceDone) {
         this.drawDie(g, 0);
         this.drawDie(g, 1);
      }
   }

   /**
    * Dialog layout: an 80 by 80 central panel, two small side panels whose arrows move 3 pixels
    * outward for 699 ms of each second, and a bottom strip whose message scrolls as a marquee when
    * not null.
    */
   private void drawDialog(Graphics g, String message) {
      drawPanel(g, screenWidth / 2 - 40, 55, 80, 80, 4);
      int bounce = 0;
      if (System.currentTimeMillis() % 1000L > 300L) {
         bounce = 3;
      }

      drawPanel(g, screenWidth / 10 - 4, 80, 30, 30, 4);
      this.drawImage(
         g,
         images[69],
         screenWidth * 2 / 10 - 6 - bounce,
         screenHeight / 2 - 15,
         17
      );
      drawPanel(g, screenWidth * 9 / 10 - 30 + 4, 80, 30, 30, 4);
      this.drawImage(
         g,
         images[87],
         screenWidth * 8 / 10 + 6 + bounce,
         screenHeight / 2 - 15,
         17
      );
      drawPanel(g, (screenWidth - 168) / 2, 146, 168, 40, 4);
      // Centres the font on y 166, the middle of the strip drawn from 146 to 186.
      int textY = 166 - g.getFont().getHeight() / 2;
      if (message != null) {
         g.setColor(0, 0, 0);
         drawScrollingText(g, message, 11, textY, 150, 20);
      }
   }

   /**
    * Pause options in a centred 98 by 92 panel; row tops are (h+5)*(option+1)+50+h/2, so with a
    * 12-pixel font rows start at 73, 90 and 107, and the cursor row gets a grey box 4h wide.
    */
   private void drawPauseMenu(Graphics g) {
      int height = bodyFont.getHeight();
      g.setFont(bodyFont);
      int boxX = (screenWidth - 98) / 2;
      drawPanel(g, boxX, 70, 98, 92, 4);

      for (int option = 0; option < this.controller.pauseMenu.length; option++) {
         if (option == this.controller.pauseCursor) {
            g.setColor(216, 216, 216);
            g.fillRoundRect(
               screenWidth / 2 - height * 2,
               (height + 5) * (option + 1) + 50 + height / 2,
               height * 4,
               height + 2,
               1,
               1
            );
            g.setColor(0, 0, 0);
            g.drawRoundRect(
               screenWidth / 2 - height * 2,
               (height + 5) * (option + 1) + 50 + height / 2,
               height * 4,
               height + 2,
               1,
               1
            );
            this.drawText(
               g,
               this.controller.pauseMenu[option],
               screenWidth / 2,
               (height + 5) * (option + 1) + 50 + height / 2,
               17,
               0,
               15908932
            );
         } else {
            this.drawText(
               g,
               this.controller.pauseMenu[option],
               screenWidth / 2,
               (height + 5) * (option + 1) + 50 + height / 2,
               17,
               0,
               15908932
            );
         }
      }
   }

   /**
    * Three layouts: undocked text fills the screen with a bobbing continue image; a docked
    * scrollable message fills the lower three quarters with a scroll bar; a docked plain message
    * sits in a two-line strip at the bottom.
    */
   private void drawMessage(Graphics g, String text, boolean docked, boolean scrollable) {
      if (!docked) {
         bodyFont.getHeight();
         // Counts wrapped lines once per message; needsWrap must be set when the text changes or
         // messageBoxLength keeps the old count.
         if (this.controller.needsWrap) {
            String[] lines = this.wrapText(g, text, 160);
            this.controller.messageBoxLength = lines.length;
            this.controller.needsWrap = false;
         }

         g.setFont(bodyFont);
         drawPanel(g, 0, 0, screenWidth, screenHeight, 5);
         g.setColor(0, 0, 0);
         this.drawWrappedText(g, text, 5, 60, screenWidth - 10, screenHeight - 60, false, true);
         int bounce = 0;
         // images[86] drops 3 pixels for the last 299 ms of each second.
         if (System.currentTimeMillis() % 1000L > 700L) {
            bounce += 3;
         }

         this.drawImage(g, images[86], screenWidth - 10, screenHeight - 16 + bounce, 24);
         return;
      }

      if (scrollable) {
         drawPanel(g, 0, screenHeight / 4, screenWidth, screenHeight * 3 / 4, 4);
         int textY = screenHeight / 4 + 8;
         g.setFont(bodyFont);
         g.setColor(0, 0, 0);
         this.drawWrappedText(g, text, 12, textY, 140, 142, false, false);
         System.out.println("scrolling " + this.controller.pendingCount);
         // Width 140 matches the drawWrappedText call above so the scroll range counts the same
         // lines.
         this.drawScrollBar(g, 140, 142, 110, 156, textY, text);
      } else {
         drawPanel(
            g, 0, screenHeight - bodyFont.getHeight() * 2 - 16, screenWidth, bodyFont.getHeight() * 2 + 16, 4
         );
         int textY = screenHeight - bodyFont.getHeight() * 2 - 8;
         int textHeight = bodyFont.getHeight() * 2 + 8;
         g.setFont(bodyFont);
         g.setColor(0, 0, 0);
         this.drawWrappedText(g, text, 12, textY, 152, textHeight, false, false);
      }

      this.drawImage(g, images[100], 8, screenHeight - 8, 36);
      this.drawImage(g, images[32], screenWidth - 8, screenHeight - 8, 40);
   }

   private void drawExitPage(Graphics g) {
      this.drawResultBox(g, this.controller.labels[4]);
   }

   /**
    * Every panel uses this fixed five-colour set; stage sets how far the outline and inner fill
    * are inset.
    */
   private static final void drawPanel(
      Graphics g, int x, int y, int w, int h, int stage
   ) {
      drawPanelFrames(
         g,
         x,
         y,
         w,
         h,
         stage,
         new int[]{6754577, 15636889, 15678976, 0, 16777215}
      );
   }

   /**
    * Three filled rounded layers, each 1 pixel further in on every side, then an outline inset by
    * stage and an inner fill inset by stage+1. For stage 4 and width 80 the outline covers x+4 to
    * x+75 and the fill x+5 to x+74, since drawRoundRect covers width+1 pixels, so the fill sits
    * just inside the outline.
    */
   private static final void drawPanelFrames(
      Graphics g, int x, int y, int w, int h, int stage, int[] colors
   ) {
      int[] insetX = new int[]{0, 1, 2, stage, stage + 1};
      int[] insetY = new int[]{0, 1, 2, stage, stage + 1};
      int[] shrinkW = new int[]{
         0, -2, -4, -stage * 2 - 1, -stage * 2 - 2
      };
      int[] shrinkH = new int[]{
         0, -2, -4, -stage * 2 - 1, -stage * 2 - 2
      };
      g.setColor(colors[0]);
      g.fillRoundRect(x + insetX[0], y + insetY[0], w + shrinkW[0], h + shrinkH[0], 10, 10);
      g.setColor(colors[1]);
      g.fillRoundRect(x + insetX[1], y + insetY[1], w + shrinkW[1], h + shrinkH[1], 10, 10);
      g.setColor(colors[2]);
      g.fillRoundRect(x + insetX[2], y + insetY[2], w + shrinkW[2], h + shrinkH[2], 10, 10);
      g.setColor(colors[3]);
      g.drawRoundRect(x + insetX[3], y + insetY[3], w + shrinkW[3], h + shrinkH[3], 2, 2);
      g.setColor(colors[4]);
      g.fillRect(x + insetX[4], y + insetY[4], w + shrinkW[4], h + shrinkH[4]);
   }

   /**
    * One-line marquee: it draws only when anchor has the LEFT bit (4), clipping to a band maxWidth
    * wide from startX and sliding the text leftward from the band's right edge on each call.
    */
   private static final void drawScrollingText(
      Graphics g, String sourceText, int startX, int startY, int maxWidth, int anchor
   ) {
      if ((anchor & 4) == 4) {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         int textWidth = g.getFont().stringWidth(sourceText);
         // Clips horizontally only, keeping the full screen height drawable; the saved clip is
         // restored at the end.
         g.clipRect(startX, 0, maxWidth, screenHeight);
         int textHash = sourceText.hashCode();
         // Restart the marquee when the text changes or it has not been drawn for a while
         if (scrollHash != textHash || System.currentTimeMillis() - scrollTime > 1500L) {
            scrollOffset = maxWidth;
            scrollHash = textHash;
         } else if (scrollOffset < -textWidth) {
            scrollOffset = maxWidth;
         } else {
            // Step per call is the font height rounded down to even, times scrollSpeed, over 1000;
            // a 13-pixel font gives 12*scrollSpeed/1000.
            scrollOffset -= g.getFont().getHeight() / 2 * 2 * scrollSpeed / 1000;
         }

         // Stamped on every draw, so a pause of more than 1500 ms between calls restarts the text
         // at the right edge.
         scrollTime = System.currentTimeMillis();
         g.drawString(sourceText, startX + scrollOffset, startY, anchor);
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   /**
    * Centred panel two thirds wide and a quarter high, with the soft-key images inside its lower
    * corners and the message just below the centre.
    */
   private void drawResultBox(Graphics g, String message) {
      g.setFont(bodyFont);
      drawPanel(
         g,
         screenWidth / 6,
         screenHeight / 2 - screenHeight / 12,
         screenWidth * 2 / 3,
         screenHeight / 4,
         5
      );
      g.setColor(0);
      this.drawImage(
         g,
         images[100],
         screenWidth * 2 / 7,
         screenHeight
            * 2
            / 3
            - images[32].getHeight(),
         36
      );
      this.drawImage(
         g,
         images[32],
         screenWidth * 5 / 7,
         screenHeight
            * 2
            / 3
            - images[32].getHeight(),
         40
      );
      this.drawText(
         g,
         message,
         screenWidth / 2,
         screenHeight / 2 + g.getFont().getHeight() / 3,
         65,
         0,
         15908932
      );
   }

   /**
    * 120 by 33 panel at y 11 with the title centred on a baseline one titleFont height below
    * screenHeight/23+2; the text itself is drawn in bodyFont.
    */
   private void drawTitleBar(Graphics g, String title, int imageIndex) {
      int boxX = (screenWidth - 120) / 2;
      g.setFont(bodyFont);
      int height = titleFont.getHeight();
      int textY = screenHeight / 23 + 2;
      drawPanel(g, boxX, 11, 120, 33, 5);
      g.setColor(0);
      bodyFont.getHeight();
      this.drawText(
         g, title, screenWidth / 2, textY + height, 65, 0, 16777215
      );
   }

   /**
    * Vertical option list in a 98-pixel-wide panel whose height grows with the count, 15 + (h+5)
    * per option: 66 for three options and a 12-pixel font. Row positions use the caller's font,
    * measured before bodyFont is selected.
    */
   private void drawOptions(Graphics g, Image image, String title, int selected) {
      int corner = screenWidth / 30 * 3;
      int top = screenHeight / 23;
      int height = g.getFont().getHeight();
      int boxHeight = 15 + (g.getFont().getHeight() + 5) * this.controller.menuOptions.length;
      drawPanel(
         g, (screenWidth - 98) / 2, 35, 98, boxHeight, 4
      );
      g.setFont(bodyFont);

      for (int option = 0; option < this.controller.menuOptions.length; option++) {
         if (option == selected) {
            g.setColor(216, 216, 216);
            g.fillRoundRect(
               screenWidth / 2 - height * 2 + 4,
               (height + 5) * (option + 1) + top + height / 2 - 2,
               height * 4 - 8,
               height + 2,
               corner / 2,
               corner / 2
            );
            g.setColor(0, 0, 0);
            g.drawRoundRect(
               screenWidth / 2 - height * 2 + 4,
               (height + 5) * (option + 1) + top + height / 2 - 2,
               height * 4 - 8,
               height + 2,
               corner / 2,
               corner / 2
            );
         }

         // menuEnabled is indexed by row; disabled labels are drawn grey through drawString.
         if (this.controller.menuEnabled[option]) {
            this.drawText(
               g,
               this.controller.menuItems[this.controller.menuOptions[option]],
               screenWidth / 2,
               (height + 5) * (option + 1) + top + height / 2,
               17,
               0,
               15908932
            );
         } else {
            g.setColor(11776947);
            this.drawString(
               g,
               this.controller.menuItems[this.controller.menuOptions[option]],
               screenWidth / 2,
               (height + 5) * (option + 1) + top + height / 2,
               17
            );
         }
      }
   }

   /**
    * Lays the floor on an isometric grid: one column right moves a cell 16 pixels right and 8
    * down, one row down moves it 16 left and 8 down. For a 10-row map, row 0 col 0 lands at x 144
    * and row 9 col 0 at x 0, before offsetX.
    */
   private void drawFloor(Graphics g, byte[][] map, int offsetX, int offsetY) {
      for (int row = 0; row < map.length; row++) {
         for (int col = 0; col < map[0].length; col++) {
            int x = (map.length - 1 - row + col) * 32 / 2 + offsetX;
            int y = (col + row) * 8 + screenHeight / 5 + offsetY;
            // Positions here are relative to the screen centre, which drawTile adds, so the
            // culling window is symmetric and widened sideways by viewMargin.
            if (x > -screenWidth / 2 - this.controller.viewMargin
               && x < screenWidth / 2 + this.controller.viewMargin
               && y > -screenHeight / 2
               && y < screenHeight / 2) {
               if (map[row][col] > 0) {
                  drawTile(
                     g,
                     images[tileFrames[map[row][col]]],
                     col,
                     row,
                     map[0].length,
                     map.length,
                     offsetX,
                     offsetY,
                     -screenHeight / 5
                  );
               } else {
                  drawTile(
                     g,
                     images[tileFrames[0]],
                     col,
                     row,
                     map[0].length,
                     map.length,
                     offsetX,
                     offsetY,
                     -screenHeight / 5
                  );
               }
            }
         }
      }
   }

   // Cell codes: below 100 course step, 100-199 overlay, 200-249 highlight,
   // 250-299 marker, 300-399 racer, 400-499 racer drawn at screen centre
   private void drawBoard(
      Graphics g,
      int[][] course,
      byte[][] overlay,
      GameState[] racers,
      int width,
      int height,
      int offsetX,
      int offsetY
   ) {
      // One short stack per cell, indexed [column][row] with column from course entry 6 and row
      // from entry 7; stacks start null, grow through GameController.appendShort, and their order
      // is draw order.
      short[][][] cells = new short[width][height][];

      // Steps whose entry 0 is 0 get a sign beside the road. cells[a] == cells[b] compares
      // sub-array references, true only when a equals b, so each test asks whether this step
      // shares entry 6 (by cells) or 7 (by value, as a row may be past the last column) with the
      // previous (else next) step; the sign goes one lower on that shared coordinate. Step 0 gets
      // no sign.
      for (int step = 0; step < course.length; step++) {
         if (step > 0 && course[step][0] == 0) {
            if (cells[course[step][6]] == cells[course[step - 1][6]]) {
               cells[course[step][6] - 1][course[step][7]] = GameController.appendShort(
                  cells[course[step][6] - 1][course[step][7]],
                  step
               );
            } else if (course[step][7] == course[step - 1][7]) {
               cells[course[step][6]][course[step][7] - 1] = GameController.appendShort(
                  cells[course[step][6]][course[step][7] - 1],
                  step
               );
            } else if (step < course.length - 1) {
               if (cells[course[step][6]] == cells[course[step + 1][6]]) {
                  cells[course[step][6] - 1][course[step][7]] = GameController.appendShort(
                     cells[course[step][6] - 1][course[step][7]],
                     step
                  );
               } else if (course[step][7] == course[step + 1][7]) {
                  cells[course[step][6]][course[step][7] - 1] = GameController.appendShort(
                     cells[course[step][6]][course[step][7] - 1],
                     step
                  );
               }
            } else {
               // A last step matching neither neighbour is reported on the console and gets no
               // sign.
               System.out.println("roadData error: " + step);
            }
         }
      }

      // overlay is indexed [row][col], the transpose of cells; negative values add nothing, others
      // are stacked as 100 plus the value.
      for (int row = 0; row < overlay.length; row++) {
         for (int col = 0; col < overlay[0].length; col++) {
            if (overlay[row][col] >= 0) {
               cells[col][row] = GameController.appendShort(
                  cells[col][row], overlay[row][col] + 100
               );
            }
         }
      }

      // Highlight code is pendingAction minus 38, minus one more when above 7: pendingAction 46
      // gives 8, then 7, stacked as 207, so the result must stay within the nine carFrames.
      if (this.controller.board.godBlock != -1) {
         int highlightFrame;
         if ((highlightFrame = this.controller.board.pendingAction - 38) > 7) {
            highlightFrame--;
         }

         cells[course[this.controller.board.godBlock][6]][course[
            this.controller.board.godBlock
         ][7]] = GameController.appendShort(
            cells[course[this.controller.board.godBlock][6]][course[
               this.controller.board.godBlock
            ][7]],
            highlightFrame + 200
         );
      }

      int heldFrame = 0;
      int heldX = 0;
      int heldY = 0;

      // Only steps that pass isOnScreen get markers or racer items.
      for (int step = 0; step < course.length; step++) {
         if (this.isOnScreen(g, step)) {
            if (this.controller.board.godBlock == -1) {
               for (int racer = 3; racer >= 0; racer--) {
                  if (this.controller.board.players[racer].cursor == step
                     && this.controller.board.players[racer].money > 0) {
                     int previous;
                     // previous is the step one move behind the racer; an index past the
                     // end becomes 0 and one below 0 becomes the last step.
                     if ((previous = racers[racer].cursor - racers[racer].direction)
                        > course.length - 1) {
                        previous = 0;
                     } else if (previous < 0) {
                        previous = course.length - 1;
                     }

                     // Racers with status 4 to 33 get a marker numbered (status-4)/3, less one from
                     // 7 upward, giving 0 to 8; status 31 gives 9, then 8.
                     if (this.controller.board.players[racer].status >= 4
                        && this.controller.board.players[racer].status <= 33) {
                        // For the current racer from turns 3 on, the stored pixel position moves
                        // halfway toward the target each frame, so a 40-pixel gap closes to 20,
                        // 10, 5; otherwise the marker jumps straight to the target.
                        if (this.controller.board.state >= 3 && racer == this.controller.board.currentPlayer) {
                           int markerX = (
                                 this.controller.mapData.length
                                    - 1
                                    - course[previous][7]
                                    + course[previous][6]
                              )
                              * 32
                              / 2;
                           int markerY = (course[previous][6] + course[previous][7]) * 8 + screenHeight / 5;
                           int marker;
                           if ((marker = (this.controller.board.players[racer].status - 4) / 3) >= 7) {
                              marker--;
                           }

                           this.controller.magnateMoney[marker] = (this.controller
                                 .magnateMoney[marker] + markerX)
                              / 2;
                           this.controller.magnateLevels[marker] = (this.controller
                                 .magnateLevels[marker] + markerY)
                              / 2;
                           cells[course[previous][6]][course[previous][7]] = GameController.appendShort(
                              cells[course[previous][6]][course[previous][7]], marker + 250
                           );
                        } else {
                           int marker;
                           if ((marker = (this.controller.board.players[racer].status - 4) / 3) >= 7) {
                              marker--;
                           }

                           this.controller.magnateMoney[marker] = (
                                    this.controller.mapData.length - 1 - course[previous][7] + course[previous][6]
                                 )
                                 * 32
                                 / 2;
                           this.controller.magnateLevels[marker] = (course[previous][6] + course[previous][7]) * 8
                              + screenHeight
                              / 5;
                           cells[course[previous][6]][course[previous][7]] = GameController.appendShort(
                              cells[course[previous][6]][course[previous][7]], marker + 250
                           );
                        }
                     }
                  }
               }
            }

            // The current racer is drawn last so it stays on top
            int[] order = new int[4];
            int count = 0;

            for (int racer = 3; racer >= 0; racer--) {
               if (this.controller.board.currentPlayer != racer) {
                  order[count] = racer;
                  count++;
               }
            }

            // count is 3 after the loop, so the current racer fills the last slot.
            order[count] = this.controller.board.currentPlayer;

            for (int slot = 0; slot < 4; slot++) {
               int racer = order[slot];
               // Racers with money 0 or less are skipped unless they are the current racer.
               if (this.controller.board.players[racer].money > 0 || racer == this.controller.board.currentPlayer) {
                  int position = racers[racer].cursor;
                  int direction = racers[racer].direction;
                  if (position == step) {
                     // behind and ahead lie one direction step away and wrap to the other end the
                     // same way as previous above.
                     int behind = position - direction;
                     int ahead = position + direction;
                     if (behind > course.length - 1) {
                        behind = 0;
                     } else if (behind < 0) {
                        behind = course.length - 1;
                     }

                     if (ahead > course.length - 1) {
                        ahead = 0;
                     } else if (ahead < 0) {
                        ahead = course.length - 1;
                     }

                     int frame;
                     // Facing frame from neighbours: same row as the step behind picks 300 or 309
                     // by whether behind has the larger column; behind on a smaller row picks 306;
                     // otherwise the step ahead chooses 300 or 309 on a shared row, else 303.
                     // nameIndex*20 then selects that racer's block of bumpFrames.
                     if (course[behind][7] == course[position][7]) {
                        if (course[behind][6] - course[position][6] > 0) {
                           frame = 300;
                        } else {
                           frame = 309;
                        }
                     } else if (course[behind][7] - course[position][7] < 0) {
                        frame = 306;
                     } else if (course[ahead][7] == course[position][7]) {
                        if (course[ahead][6] < course[position][6]) {
                           frame = 300;
                        } else {
                           frame = 309;
                        }
                     } else {
                        frame = 303;
                     }

                     // A moving current racer is not stacked here but held and added as frame+100,
                     // the 400 range drawn at the screen centre. It goes to the behind cell when
                     // that lies at a larger row in the same column, which comes later in the draw
                     // order.
                     if (this.controller.board.state >= 3
                        && racer == this.controller.board.currentPlayer
                        && this.controller.board.eventData[0] != 3
                        && this.controller.board.state != 8
                        && (this.controller.board.state != 9 || this.controller.board.eventData[0] == 0)) {
                        heldFrame = frame + this.controller.board.players[racer].nameIndex * 20;
                        if (course[behind][7] > course[position][7] && course[behind][6] == course[position][6]) {
                           heldX = course[behind][6];
                           heldY = course[behind][7];
                        } else {
                           heldX = course[step][6];
                           heldY = course[step][7];
                        }
                     } else {
                        cells[course[step][6]][course[step][7]] = GameController.appendShort(
                           cells[course[step][6]][course[step][7]],
                           frame + this.controller.board.players[racer].nameIndex * 20
                        );
                     }
                  }
               }
            }

            if (heldFrame >= 300) {
               cells[heldX][heldY] = GameController.appendShort(
                  cells[heldX][heldY], heldFrame + 100
               );
            }
         }
      }

      // Draw pass: rows outer and columns inner, and within a cell layers in insertion order, so
      // later rows and later layers cover earlier ones.
      for (int row = 0; row < height; row++) {
         for (int col = 0; col < width; col++) {
            if (cells[col][row] != null) {
               for (int layer = 0; layer < cells[col][row].length; layer++) {
                  short item;
                  // Codes below 100 are step numbers; only steps whose entry 0 is 0 carry a sign.
                  if ((item = cells[col][row][layer]) < 100) {
                     if (course[item][0] == 0) {
                        int owner;
                        // Entry 5 is the owning racer index or negative; adding 1 turns no owner
                        // (-1) into sign 0 and character c into sign c+1, and anything lower is
                        // raised to 0.
                        if ((owner = course[item][5]) >= 0) {
                           owner = this.controller.board.players[owner].nameIndex;
                        }

                        if (++owner < 0) {
                           owner = 0;
                        }

                        drawTile(
                           g, images[signFrames[owner]], col, row, width, height, offsetX, offsetY, 5 - screenHeight / 5
                        );
                        // Entry 3 (1 to 3) chooses the image pair drawn on the sign; entry 2 of 0,
                        // 1 or 2 selects the second image of the pair, any other value the first.
                        switch (course[item][3]) {
                           case 1:
                              if (course[item][2] != 0
                                 && course[item][2] != 1
                                 && course[item][2] != 2) {
                                 drawTile(
                                    g, images[8], col, row, width, height, offsetX, offsetY, 5 - screenHeight / 5
                                 );
                                 break;
                              }

                              drawTile(
                                 g, images[9], col, row, width, height, offsetX, offsetY, 5 - screenHeight / 5
                              );
                              break;
                           case 2:
                              if (course[item][2] != 0
                                 && course[item][2] != 1
                                 && course[item][2] != 2) {
                                 drawTile(
                                    g, images[6], col, row, width, height, offsetX, offsetY, 5 - screenHeight / 5
                                 );
                                 break;
                              }

                              drawTile(
                                 g, images[7], col, row, width, height, offsetX, offsetY, 5 - screenHeight / 5
                              );
                              break;
                           case 3:
                              if (course[item][2] != 0
                                 && course[item][2] != 1
                                 && course[item][2] != 2) {
                                 drawTile(
                                    g, images[4], col, row, width, height, offsetX, offsetY, 5 - screenHeight / 5
                                 );
                                 break;
                              }

                              drawTile(
                                 g, images[5], col, row, width, height, offsetX, offsetY, 5 - screenHeight / 5
                              );
                              break;
                           default:
                              break;
                        }
                     }
                  } else if (item < 200) {
                     // Overlay codes 0 and 1 draw nothing.
                     if (item > 101) {
                        drawTile(
                           g, images[roadFrames[item - 100]], col, row, width, height, offsetX, offsetY, 5 - screenHeight / 5
                        );
                     }
                  } else if (item < 250) {
                     // Highlight and racer sprites use a lift 7 pixels larger than signs and
                     // overlays so they stand above them.
                     drawTile(
                        g, images[this.carFrames[item - 200]], col, row, width, height, offsetX, offsetY, 5 - screenHeight / 5 + 7
                     );
                  } else if (item < 300) {
                     // Markers ignore the grid cell and draw at the pixel position stored in
                     // magnateMoney and magnateLevels, shifted to the screen centre.
                     g.drawImage(
                        images[this.carFrames[item - 250]],
                        this.controller.magnateMoney[item - 250] + offsetX + screenWidth / 2,
                        this.controller.magnateLevels[item - 250] + offsetY + screenHeight / 2 - 5 + screenHeight / 5 - 7,
                        33
                     );
                  } else if (item < 400) {
                     drawTile(
                        g, images[this.bumpFrames[item - 300]], col, row, width, height, offsetX, offsetY, 5 - screenHeight / 5 + 7
                     );
                  } else if (item < 500) {
                     // While isBlocked on turns 3 or 4, or turn 9 with eventData[0] 0, and diceTotal
                     // differs from the board cursor, images[148] replaces the held racer.
                     // Otherwise it alternates every 500 ms between the two frames after its
                     // facing frame, so item 423 shows bumpFrames[24] and [25] in turn.
                     if (this.controller.isBlocked
                        && (this.controller.board.state == 3
                           || this.controller.board.state == 4
                           || this.controller.board.state == 9 && this.controller.board.eventData[0] == 0)
                        && this.controller.diceTotal != this.controller.board.stepsLeft) {
                        System.out.println(
                           "total:remain"
                              + this.controller.diceTotal
                              + ":"
                              + this.controller.board.stepsLeft
                        );
                        g.drawImage(
                           images[148],
                           screenWidth / 2,
                           screenHeight / 2 - 5 + screenHeight / 5,
                           33
                        );
                     } else {
                        g.drawImage(
                           images[
                              this.bumpFrames[
                                 (int)(
                                    item
                                       - 400
                                       + 1
                                       + System.currentTimeMillis() / 500L % 2L
                                 )
                              ]
                           ],
                           screenWidth / 2,
                           screenHeight / 2 - 5 + screenHeight / 5 - 7,
                           33
                        );
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Same projection and culling window as drawFloor but with 50 added to y, so a step counts as
    * visible when its raw y lies between -screenHeight/2-50 and screenHeight/2-50.
    */
   private boolean isOnScreen(Graphics g, int i) {
      boolean visible = false;
      int x = (
            this.controller.mapData.length
               - 1
               - this.controller.board.board[i][7]
               + this.controller.board.board[i][6]
         )
         * 32
         / 2
         + this.controller.offsetX;
      int y = (
               this.controller.board.board[i][7] + this.controller.board.board[i][6]
            )
            * 8
            + screenHeight / 5
            + this.controller.offsetY
            + 50;
      if (x > -screenWidth / 2 - this.controller.viewMargin
         && x < screenWidth / 2 + this.controller.viewMargin
         && y > -screenHeight / 2
         && y < screenHeight / 2) {
         visible = true;
      }

      return visible;
   }

   /**
    * Projects a grid cell with the tileX and tileY formulas plus the camera offset and the screen
    * centre, bottom-centre anchored; a larger lift raises the image. Floor tiles pass
    * -screenHeight/5, adding another fifth of the screen height, and course items pass 5 more, so
    * they stand 5 pixels above the floor.
    */
   private static final void drawTile(
      Graphics g,
      Image tileImage,
      int col,
      int row,
      int cols,
      int rows,
      int offsetX,
      int offsetY,
      int lift
   ) {
      g.drawImage(
         tileImage,
         (rows - 1 - row + col)
               * 32
               / 2
            + offsetX
            + screenWidth / 2,
         (col + row)
               * 8
               + screenHeight / 5
               + offsetY
               + screenHeight / 2
            - lift,
         33
      );
   }

   /**
    * Horizontal grid position without camera or centring; col 2, row 0 of a 10-row map gives
    * (9+2)*16 = 176.
    */
   public static final int tileX(int col, int row, int rows) {
      return (rows - 1 - row + col) * 32 / 2;
   }

   /**
    * Vertical grid position plus the fixed fifth-of-screen drop; col 2, row 3 gives 5*8 = 40 plus
    * screenHeight/5.
    */
   public static final int tileY(int col, int row) {
      return (col + row) * 8 + screenHeight / 5;
   }
}
