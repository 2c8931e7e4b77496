/*
 * Draws every screen of a four-horse race game on a MIDP canvas, reading everything it shows from
 * a shared GameState and drawing images from the inherited images array. The constructor builds
 * lookup tables that turn screen numbers, track tile values and packed sprite codes into image
 * indices. paintPage then picks one painter per gameState.screen, and key presses are translated
 * and passed on to gameState.inputHandler. The race view projects a tile grid isometrically and
 * collects a list of sprite codes for each cell, where the numeric range of a code says what to
 * draw; it then paints the cells row by row so later rows overlap earlier ones. Several painters
 * read the wall clock to blink or bounce elements, and the marquee and scroll bar keep state
 * between frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * gameState must be assigned before the first paint or key event, because keyPressed and every
 * painter dereference it without a null check.
 */
public final class RaceCanvas extends BaseCanvas {
    /**
     * Shared game model that every painter reads; it starts null and is assigned from outside
     * after construction.
     */
    public GameState gameState = null;
    /**
     * Lists of image indices, one per screen number, using the same numbering that paintPage
     * switches on; filled in initTables, and unassigned slots stay null.
     */
    public int[][] pageSprites = (int[][]) null;
    /**
     * Image indices of the four rank icons in the race header; paintRaceView reads them back to
     * front.
     */
    public final static int[] rankIconIds = {13, 11, 15, 17};
    /**
     * Maps a track tile value to an image index; paintTrack skips tile values of zero or less, so
     * tile bytes must stay between 1 and 27.
     */
    public static int[] spriteMapA = new int[28];
    /**
     * Maps a scenery code to an image index, read as sprite - 100 in paintRaceSprites; codes up to
     * 101 and negative entries are skipped there.
     */
    public static int[] spriteMapB = new int[22];
    /**
     * Maps a layout owner to a marker image: index 0 for entries with no owner, and 1-4 for the
     * owning horse's id plus one.
     */
    public static int[] spriteMapC = new int[7];
    /**
     * Horse images in blocks of 20 per horse id, each block holding direction groups at offsets 0,
     * 3, 6 and 9 that come from the 300/303/306/309 direction codes. The slot after a group's
     * first entry is drawn for opponents, and the one after that is the player's alternate frame.
     */
    public int[] spriteMapD = new int[80];
    /**
     * Marker image for each marker number 0-8, where the number is derived from a horse's spriteId
     * in paintRaceSprites.
     */
    public int[] spriteMapE = new int[9];
    /**
     * Maps the selected menu item 0-3 to the image shown on the horse-selection screen;
     * neighbouring pairs are swapped, so item 0 shows image 1.
     */
    public int[] slotOrder = {1, 0, 3, 2};
    /**
     * Image index for each horse, indexed by horse id 0-3, and used in rank rows, the info screen
     * and the race header.
     */
    public int[] rankImageIds = {50, 48, 56, 55};
    /**
     * Image for each item number 0-11, indexed by the cursor or by a menu item value; its 12
     * entries match the 12-step bar in paintRaceProgress.
     */
    public int[] numberImageIds = {24, 31, 21, 22, 25, 30, 29, 27, 26, 23, 28, 20};
    /**
     * Current horizontal shift of the marquee. It is static, like the two fields below, so one
     * marquee state is shared by every caller and every instance.
     */
    private static int scrollOffset = 0;
    /**
     * hashCode of the string the marquee last drew; a different hash restarts the scroll.
     */
    private static int scrollTextHash = 0;
    /**
     * Wall-clock time of the last marquee draw; a gap of more than 1500 ms restarts the scroll.
     */
    private static long scrollTextTime = 0;
    /**
     * Loads the resource pack and fills every lookup table that the painters index images through,
     * so it must finish before the first paint; the constructor calls it first. The static maps
     * are refilled with the same values each time an instance is built.
     */
    public final void initTables() {
        loadResources(new String[] {"data://res.dat"});
        this.pageSprites = new int[17][];
        // Each pageSprites entry lists image indices for the screen with the same number; slots 4,
        // 8, 10 and 12 are left null.
        this.pageSprites[7] = new int[] {100, 32};
        this.pageSprites[0] = new int[] {70};
        this.pageSprites[15] = new int[] {100, 32, 50, 48, 55, 56};
        this.pageSprites[14] = new int[] {100, 32, 50, 48, 55, 56, 149, 35};
        this.pageSprites[2] = new int[] {100, 32, 49, 36};
        this.pageSprites[16] = new int[] {50, 48, 55, 56, 69, 87, 83, 85};
        this.pageSprites[1] = new int[] {36, 19};
        this.pageSprites[5] = new int[] {53, 100, 32, 0, 1, 2, 3, 36};
        this.pageSprites[11] = new int[] {87, 69, 100, 32, 84, 85, 54, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31};
        this.pageSprites[3] = new int[] {100, 32, 87, 69, 46, 47, 36};
        this.pageSprites[6] = new int[] {100, 32, 51};
        this.pageSprites[13] = new int[] {69, 87, 100, 32, 33, 50, 48, 55, 56, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31};
        this.pageSprites[15] = new int[] {100, 32, 50, 48, 55, 56, 149, 35};
        // Screen 9, the race view, gathers tile, scenery, horse, marker and header images
        // together, so its list repeats the values that appear in the sprite maps below.
        this.pageSprites[9] = new int[] {103, 104, 105, 106, 111, 112, 113, 114, 120, 121, 122, 123, 128, 129, 130, 131, 132, 133, 134, 135, 141, 142, 143, 144, 115, 140, 101, 119, 139, 116, 136, 102, 124, 125, 126, 127, 8, 6, 4, 9, 7, 5, 145, 146, 147, 107, 108, 109, 110, 117, 118, 137, 138, 148, 76, 74, 75, 73, 71, 72, 82, 80, 81, 79, 77, 78, 62, 60, 61, 59, 57, 58, 68, 66, 67, 65, 63, 64, 155, 153, 154, 152, 150, 151, 161, 159, 160, 158, 156, 157, 93, 91, 92, 90, 88, 89, 99, 97, 98, 96, 94, 95, 10, 11, 12, 13, 14, 15, 16, 17, 86, 100, 32, 69, 87, 34, 33, 50, 48, 55, 56, 37, 38, 39, 40, 41, 42, 43, 44, 45, 52};
        // Tile values index this map directly. Value 1 maps to image 115 and values 4-27 follow
        // the tile images in ascending runs.
        spriteMapA[0] = 140;
        spriteMapA[1] = 115;
        spriteMapA[2] = 139;
        spriteMapA[3] = 119;
        spriteMapA[4] = 103;
        spriteMapA[5] = 104;
        spriteMapA[6] = 105;
        spriteMapA[7] = 106;
        spriteMapA[8] = 111;
        spriteMapA[9] = 112;
        spriteMapA[10] = 113;
        spriteMapA[11] = 114;
        spriteMapA[12] = 120;
        spriteMapA[13] = 121;
        spriteMapA[14] = 122;
        spriteMapA[15] = 123;
        spriteMapA[16] = 128;
        spriteMapA[17] = 129;
        spriteMapA[18] = 130;
        spriteMapA[19] = 131;
        spriteMapA[20] = 132;
        spriteMapA[21] = 133;
        spriteMapA[22] = 134;
        spriteMapA[23] = 135;
        spriteMapA[24] = 141;
        spriteMapA[25] = 142;
        spriteMapA[26] = 143;
        spriteMapA[27] = 144;
        // Entry 0 is -1, so a grid value of 0 (sprite 100) never draws; paintRaceSprites also
        // skips sprite 101 before reading this map.
        spriteMapB[0] = -1;
        spriteMapB[1] = 101;
        spriteMapB[2] = 102;
        spriteMapB[3] = 116;
        spriteMapB[4] = 136;
        spriteMapB[5] = 8;
        spriteMapB[6] = 6;
        spriteMapB[7] = 4;
        spriteMapB[8] = 9;
        spriteMapB[9] = 7;
        spriteMapB[10] = 5;
        spriteMapB[11] = 145;
        spriteMapB[12] = 146;
        spriteMapB[13] = 147;
        spriteMapB[14] = 117;
        spriteMapB[15] = 118;
        spriteMapB[16] = 137;
        spriteMapB[17] = 138;
        spriteMapB[18] = 107;
        spriteMapB[19] = 108;
        spriteMapB[20] = 109;
        spriteMapB[21] = 110;
        // Only entries 0-4 are filled: 0 for layout entries with no owner and 1-4 for owner id
        // plus one; entries 5 and 6 stay 0.
        spriteMapC[0] = 101;
        spriteMapC[1] = 124;
        spriteMapC[2] = 125;
        spriteMapC[3] = 126;
        spriteMapC[4] = 127;
        // Block for horse id 0. Direction 306 for this horse gives sprite 306, which checks
        // spriteMapD[6] (82, not negative) and draws spriteMapD[7], image 80.
        this.spriteMapD[0] = 76;
        this.spriteMapD[1] = 74;
        this.spriteMapD[2] = 75;
        this.spriteMapD[3] = 73;
        this.spriteMapD[4] = 71;
        this.spriteMapD[5] = 72;
        this.spriteMapD[6] = 82;
        this.spriteMapD[7] = 80;
        this.spriteMapD[8] = 81;
        this.spriteMapD[9] = 79;
        this.spriteMapD[10] = 77;
        this.spriteMapD[11] = 78;
        // Block for horse id 1 starts at 20 because paintRaceSprites adds id * 20 to the direction
        // code.
        this.spriteMapD[20] = 62;
        this.spriteMapD[21] = 60;
        this.spriteMapD[22] = 61;
        this.spriteMapD[23] = 59;
        this.spriteMapD[24] = 57;
        this.spriteMapD[25] = 58;
        this.spriteMapD[26] = 68;
        this.spriteMapD[27] = 66;
        this.spriteMapD[28] = 67;
        this.spriteMapD[29] = 65;
        this.spriteMapD[30] = 63;
        this.spriteMapD[31] = 64;
        // Block for horse id 2, starting at 40.
        this.spriteMapD[40] = 155;
        this.spriteMapD[41] = 153;
        this.spriteMapD[42] = 154;
        this.spriteMapD[43] = 152;
        this.spriteMapD[44] = 150;
        this.spriteMapD[45] = 151;
        this.spriteMapD[46] = 161;
        this.spriteMapD[47] = 159;
        this.spriteMapD[48] = 160;
        this.spriteMapD[49] = 158;
        this.spriteMapD[50] = 156;
        this.spriteMapD[51] = 157;
        // Block for horse id 3, starting at 60; indexes 12-19, 32-39, 52-59 and 72-79 are never
        // filled and stay 0.
        this.spriteMapD[60] = 93;
        this.spriteMapD[61] = 91;
        this.spriteMapD[62] = 92;
        this.spriteMapD[63] = 90;
        this.spriteMapD[64] = 88;
        this.spriteMapD[65] = 89;
        this.spriteMapD[66] = 99;
        this.spriteMapD[67] = 97;
        this.spriteMapD[68] = 98;
        this.spriteMapD[69] = 96;
        this.spriteMapD[70] = 94;
        this.spriteMapD[71] = 95;
        // Images for markers 0-8. Marker numbers are (spriteId - 4) / 3, reduced by one from 7
        // upward, so these nine entries cover spriteIds 4 to 33.
        this.spriteMapE[0] = 42;
        this.spriteMapE[1] = 45;
        this.spriteMapE[2] = 44;
        this.spriteMapE[3] = 43;
        this.spriteMapE[4] = 39;
        this.spriteMapE[5] = 38;
        this.spriteMapE[6] = 41;
        this.spriteMapE[7] = 40;
        this.spriteMapE[8] = 37;
    }
    public RaceCanvas() {
        // Tables are built here so they are ready before the canvas can receive its first paint
        // call.
        this.initTables();
    }
    public final void keyPressed(int keyCode) {
        // While inputEnabled is false, presses are dropped rather than queued.
        if (gameState.inputEnabled) {
            // BaseCanvas.toAction converts the raw device key code before the input handler sees
            // it, so the handler works with the converted value.
            keyCode = this.toAction(keyCode);
            gameState.inputHandler.handleKey(keyCode);
        }
    }
    /**
     * Releases are ignored; all input comes from presses.
     */
    public final void keyReleased(int keyCode) {
    }
    /**
     * Draws the current screen only when gameState is both ready and loaded; otherwise only the
     * soft-key labels are drawn. Screens 4, 10 and 12 draw nothing of their own, and unknown
     * numbers fall through to a page that shows the number.
     */
    public final void paintPage(Graphics g) {
        if (gameState.ready && gameState.loaded) {
            switch (gameState.screen) {
                case 0:
                    this.paintStartScreen(g);
                    break;
                case 1:
                    this.paintPressAnyKey(g);
                    break;
                case 2:
                    this.paintMoneyPage(g);
                    break;
                case 3:
                    this.paintResultsPage(g);
                    break;
                case 4:
                case 10:
                case 12:
                    break;
                case 5:
                    this.paintSelectHorse(g);
                    break;
                case 6:
                    this.paintBetAmounts(g);
                    break;
                case 7:
                    this.paintCredits(g);
                    break;
                case 8:
                    this.paintMenuList(g);
                    break;
                case 9:
                    this.paintRaceView(g);
                    break;
                case 11:
                    this.paintRaceProgress(g);
                    break;
                case 13:
                    this.paintWagerSlots(g);
                    break;
                case 14:
                    this.paintStandingsMain(g);
                    break;
                case 15:
                    this.paintStandingsSide(g);
                    break;
                case 16:
                    this.paintHorseInfo(g);
                    break;
                default:
                    // Fallback: a dark grey fill (0x333333) with "Page: n" centred in green, where
                    // anchor 65 is HCENTER|BASELINE.
                    g.setColor(3355443);
                    g.fillRect(0, 0, this.width, this.height);
                    g.setColor(65280);
                    g.drawString(new StringBuffer().append("Page: ").append(gameState.screen).toString(), this.width / 2, this.height / 2, 65);
            }
        }
        // Soft-key labels are drawn on every frame, even when the screen itself was skipped. Any
        // exception they raise is swallowed, so a failing label never stops the paint.
        try {
            this.drawSoftKey(g, null, "Confirm", false);
            this.drawSoftKeyRight(g, null, "Back", false);
        }
        catch (Exception t) {
        }
        // Leaves the colour set to black for whatever draws after this page.
        g.setColor(0, 0, 0);
    }
    /**
     * Screen 16 shows the selected horse: an empty message box, the horse's name and image at the
     * centre, its money on the left and its odds on the right, all on a fixed row near y 93.
     * Passing null to paintMessageBox skips its marquee.
     */
    private void paintHorseInfo(Graphics g) {
        String message = null;
        this.paintMessageBox(g, message);
        int nameShadow = 0;
        // The name's baseline is placed 4 + 2H/3 px above the centre and the image hangs from 4 +
        // H/3 px below it, where H is an image height. The image's top is therefore 8 px below the
        // name's baseline.
        this.drawShadowText(g, gameState.horseNames[gameState.race.horses[gameState.selected].id], this.width / 2, this.height / 2 - 4 - this.images[this.rankImageIds[gameState.selected]].getHeight() * 2 / 3, 65, nameShadow, 15908932);
        this.drawImageAnchored(g, this.images[this.rankImageIds[gameState.race.horses[gameState.selected].id]], this.width / 2, this.height / 2 + 4 + this.images[this.rankImageIds[gameState.selected]].getHeight() / 3, 33);
        int marginLeft = 0;
        int marginRight = 0;
        int marginTop = 0;
        gameState.getClass();
        int moneyShadow = 0;
        int oddsShadow = 0;
        // Money is shown as a bare number; the empty-string append only turns the int into text.
        String moneyText = new StringBuffer().append("").append(gameState.race.horses[gameState.selected].money).toString();
        Image moneyIcon = this.images[85];
        // The icon is centred on y 93 and then drawn 8 px lower with anchor TOP|LEFT (20), beside
        // text that starts just after the icon's width at x 11.
        int iconY = (93 - this.images[85].getHeight() / 2);
        gameState.getClass();
        this.drawImageAnchored(g, moneyIcon, 11, iconY + 8, 20);
        this.drawShadowText(g, moneyText, 11 + this.images[85].getWidth(), 93, 20, moneyShadow, 15908932);
        // Odds text is a colon followed by the value, right-aligned 11 px from the edge with
        // anchor TOP|RIGHT (24).
        String oddsText = new StringBuffer().append(":").append(gameState.odds[gameState.selected]).toString();
        this.drawShadowText(g, oddsText, this.width - 11, 93, 24, oddsShadow, 15908932);
        Image oddsIcon = this.images[83];
        gameState.getClass();
        // Text width is estimated at 8 px per character rather than measured: ":12" has 3
        // characters, so the odds icon's right edge sits 24 px left of the text's right edge.
        int oddsX = (this.width - 11 - oddsText.length() * 16 / 2);
        gameState.getClass();
        this.drawImageAnchored(g, oddsIcon, oddsX, 93 - this.images[85].getHeight() / 2 + 8, 24);
    }
    /**
     * Overrides the BaseCanvas version. The text is always drawn in black with the given anchor,
     * and the caller's colour is restored afterwards so later fills keep it; neither colour
     * argument is read.
     */
    public final void drawShadowText(Graphics g, String text, int x, int y, int anchor, int shadowColor, int textColor) {
        int previousColor = g.getColor();
        g.setColor(0);
        g.drawString(text, x, y, anchor);
        g.setColor(previousColor);
    }
    /**
     * Screen 13 changes with gameState.race.mode. Mode 1 shows the item under the cursor with a
     * position bar, modes 4-7 show a horse with its money, and mode 3 shows two frames from the
     * image 33 strip; any other mode draws nothing.
     */
    private void paintWagerSlots(Graphics g) {
        if (gameState.race.mode == 1) {
            // Shows emptyMessage when there is nothing valid to show: no items, a cursor out of
            // range, an item of -1, or a player horse with no energy left. The null and range
            // tests come first so that menuItems[cursor] is read only when it exists.
            if (gameState.menuItems == null || gameState.menuItems.length - 1 < gameState.cursor || gameState.cursor < 0 || gameState.menuItems.length == 0 || gameState.menuItems[gameState.cursor] == -1 || gameState.race.horses[gameState.race.playerIndex].energy <= 0) {
                this.paintMessageBox(g, gameState.emptyMessage);
            } else {
                this.paintMessageBox(g, gameState.itemTitles[gameState.menuItems[gameState.cursor]]);
                int shadow = 0;
                this.drawShadowText(g, gameState.itemLabels[gameState.menuItems[gameState.cursor]], this.width / 2, this.height / 2 - this.images[24].getHeight(), 65, shadow, 15908932);
                this.drawImageAnchored(g, this.images[this.numberImageIds[gameState.menuItems[gameState.cursor]]], this.width / 2, this.height / 2 + 6, 33);
                // Position bar: unselected items are 3x6 blocks on a 4 px pitch, and the selected
                // one gets 1 px before it and 5 px after it, so every later item moves 6 px right.
                // With three items and cursor 1, the blocks start at barX, barX+5 and barX+14.
                int barX = this.width / 2 - 8;
                int barY = this.height / 2 + this.images[24].getHeight() / 2;
                int extra = 0;
                for (int i = 0; i < gameState.menuItems.length; ++i) {
                    if (gameState.cursor != i) {
                        g.setColor(128, 128, 128);
                        g.fillRect(barX + i * 4 + extra, barY, 3, 6);
                        g.setColor(199, 199, 199);
                        g.drawRect(barX + i * 4 + extra, barY, 1, 4);
                        continue;
                    }
                    ++extra;
                    g.setColor(0, 135, 0);
                    // Selected block: an outline raised 4 px above the bar, filled inside with a
                    // brighter green.
                    g.drawRect(barX + i * 4 + extra, barY - 1 - 3, 6, 9);
                    g.setColor(0, 250, 0);
                    g.fillRect(barX + i * 4 + extra + 1, barY - 3, 5, 8);
                    extra += 5;
                }
            }
        } else if (gameState.race.mode == 4 || gameState.race.mode == 5 || gameState.race.mode == 6 || gameState.race.mode == 7) {
            // Modes 4-7 use the cursor as a horse slot, not as a menu index; money and name are
            // looked up by that horse's id.
            this.paintMessageBox(g, new StringBuffer().append("Money : ").append(gameState.money[gameState.race.horses[gameState.cursor].id]).toString());
            int shadow = 0;
            this.drawShadowText(g, gameState.horseNames[gameState.race.horses[gameState.cursor].id], this.width / 2, this.height / 2 - 4 - this.images[this.rankImageIds[gameState.selected]].getHeight() * 2 / 3, 65, shadow, 15908932);
            this.drawImageAnchored(g, this.images[this.rankImageIds[gameState.race.horses[gameState.cursor].id]], this.width / 2, this.height / 2 + 4 + this.images[this.rankImageIds[gameState.selected]].getHeight() / 3, 33);
        } else if (gameState.race.mode == 3) {
            this.paintMessageBox(g, "Please select the amount of money you need!");
            int sourceY = 0;
            // Image 33 is a strip of six frames, and menu values start at 2, so value v shows
            // frame v-2. The left half uses menuItems[cursor/2] and the right half
            // menuItems[cursor/2 + cursor%2]: cursor 3 shows items 1 and 2, and cursor 2 shows
            // item 1 twice. Anchors 40 and 36 (BOTTOM|RIGHT, BOTTOM|LEFT) place them on either
            // side of an 8 px gap.
            this.drawImageRegion(g, this.images[33], this.width / 2 - 4, this.height / 2, (gameState.menuItems[gameState.cursor / 2] - 2) * this.images[33].getWidth() / 6, sourceY, this.images[33].getWidth() / 6, this.images[33].getHeight(), 40);
            this.drawImageRegion(g, this.images[33], this.width / 2 + 4, this.height / 2, (gameState.menuItems[gameState.cursor / 2 + gameState.cursor % 2] - 2) * this.images[33].getWidth() / 6, sourceY, this.images[33].getWidth() / 6, this.images[33].getHeight(), 36);
        }
    }
    /**
     * Screen 11 shows a name list windowed by menuScroll (because the screen is 11), the item
     * image, a 12-step position bar, the player's money, the bet entry for the cursor, the corner
     * soft-key images and a title.
     */
    private void paintRaceProgress(Graphics g) {
        g.setFont(this.titleFont);
        this.paintNameList(g, gameState.itemTitles[gameState.cursor]);
        g.setFont(this.bodyFont);
        int marginA = 0;
        int betShadow = 0;
        int moneyShadow = 0;
        // Step bar for items 0-11 uses 2x3 blocks on a 3 px pitch. The selected block is widened,
        // so later blocks move 4 px right: with cursor 0, the second block starts at 12 + 3 + 4 =
        // 19.
        int barY = this.height / 5 + 12;
        int extra = 0;
        int imageY = this.width / 2;
        this.drawImageAnchored(g, this.images[this.numberImageIds[gameState.cursor]], this.width / 4, imageY, 33);
        for (int i = 0; i < 12; ++i) {
            if (gameState.cursor != i) {
                g.setColor(128, 128, 128);
                g.fillRect(12 + i * 3 + extra, barY, 2, 3);
                g.setColor(199, 199, 199);
                g.drawRect(12 + i * 3 + extra, barY, 0, 1);
                continue;
            }
            ++extra;
            g.setColor(0, 135, 0);
            g.drawRect(12 + i * 3 + extra, barY - 1 - 2, 3, 6);
            g.setColor(0, 250, 0);
            g.fillRect(12 + i * 3 + extra + 1, barY - 2, 2, 5);
            extra += 3;
        }
        g.setFont(this.bodyFont);
        // The player's money and the cursor's bet share x = width/2 - 8 with TOP|RIGHT anchors, on
        // rows 2 px and 19 px below the centre; their icons sit at x 8 on the same rows.
        String moneyText = new StringBuffer().append("").append(gameState.race.horses[gameState.race.playerIndex].money).toString();
        int moneyX = this.width / 2 - 8;
        int moneyY = this.height / 2;
        gameState.getClass();
        this.drawShadowText(g, moneyText, moneyX, moneyY - 8 + 10, 24, moneyShadow, 15908932);
        // betTable rows are indexed by cursor, and column 1 holds the value shown here.
        String betText = new StringBuffer().append("").append(gameState.race.betTable[gameState.cursor][1]).toString();
        int betX = this.width / 2 - 8;
        int betY = this.height / 2;
        gameState.getClass();
        gameState.getClass();
        this.drawShadowText(g, betText, betX, betY - 8 + 16 + 4 + 7, 24, betShadow, 15908932);
        Image moneyIcon = this.images[85];
        int moneyIconY = this.height / 2;
        gameState.getClass();
        this.drawImageAnchored(g, moneyIcon, 8, moneyIconY - 8 + 10, 20);
        Image betIcon = this.images[84];
        int betIconY = this.height / 2;
        gameState.getClass();
        gameState.getClass();
        this.drawImageAnchored(g, betIcon, 8, betIconY - 8 + 16 + 4 + 7, 20);
        this.drawImageAnchored(g, this.images[100], 4, this.height - 4, 36);
        this.drawImageAnchored(g, this.images[32], this.width - 4, this.height - 4, 40);
        // The title is drawn last, so it stays on top of everything else on this screen.
        this.paintMessageTitle(g, gameState.titleText, 54);
    }
    /**
     * White background with image 70. Anchoring HCENTER|BOTTOM (33) at half the image height below
     * the middle puts the image's centre on the screen centre.
     */
    private void paintStartScreen(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, this.width, this.height);
        g.drawImage(this.images[70], this.width / 2, this.height / 2 + this.images[70].getHeight() / 2, 33);
    }
    /**
     * Black background with two images anchored at the bottom. The prompt shows only in the second
     * half of each second, so it blinks once per second.
     */
    private void paintPressAnyKey(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.width, this.height);
        this.drawImageAnchored(g, this.images[36], this.width / 2, this.height, 33);
        this.drawImageAnchored(g, this.images[19], this.width / 2, this.height * 29 / 30, 33);
        if (System.currentTimeMillis() % 1000L > 500L) {
            // Calls the BaseCanvas drawShadowText directly instead of the black-only override in
            // this class.
            super.drawShadowText(g, "press any key", this.width / 2, this.height * 3 / 4, 17, 0, 16777215);
        }
    }
    /**
     * Draws a vertical scroll bar for text wrapped to wrapWidth and keeps gameState.scrollPos in
     * range. The range is recomputed only when scrollRange is -1 or scrollDirty is set, so callers
     * must set one of them when the text changes.
     */
    private void drawScrollBar(Graphics g, int wrapWidth, int pageHeight, int trackHeight, int x, int y, String text) {
        if (this.gameState.scrollRange == -1 || this.gameState.scrollDirty) {
            String[] lines = this.wrapText(g, text, wrapWidth);
            GameState gameState = this.gameState;
            gameState.getClass();
            // Lines per page assume a line height of 16 px.
            gameState.pageLines = pageHeight / 16;
            // The range is the number of lines beyond one page, floored at 1 so the thumb
            // calculation never divides by zero. For example, 20 lines on an 80 px page give 5
            // visible lines and a range of 15.
            this.gameState.scrollRange = lines.length - this.gameState.pageLines;
            if (this.gameState.scrollRange < 1) {
                this.gameState.scrollRange = 1;
            }
            this.gameState.scrollDirty = false;
        }
        // Clamps scrollPos into 0..scrollRange, so input code may step past either end and be
        // corrected here.
        if (this.gameState.scrollPos < 0 && this.gameState.scrollRange > 0) {
            this.gameState.scrollPos = 0;
        } else if (this.gameState.scrollPos > this.gameState.scrollRange) {
            this.gameState.scrollPos = this.gameState.scrollRange;
        }
        // The track is drawn 9 px longer than trackHeight, so the 9 px thumb at scrollPos ==
        // scrollRange still ends inside it.
        g.setColor(216, 216, 216);
        g.fillRect(x + 1, y + 1, 3, trackHeight - 2 + 9);
        g.setColor(0, 0, 0);
        g.drawRoundRect(x, y, 5, trackHeight + 9, 2, 2);
        // The thumb offset scales scrollPos over the track. With trackHeight 70, range 15 and
        // scrollPos 5, 70*5/15 = 23, so the thumb's top is 24 px below y.
        int thumbY = 1 + (trackHeight * this.gameState.scrollPos / this.gameState.scrollRange + y);
        g.setColor(0, 0, 0);
        g.drawRoundRect(x - 1, thumbY - 1, 7, 9, 2, 2);
        g.setColor(255, 214, 89);
        g.fillRect(x, thumbY, 5, 7);
        g.setColor(13406525);
        g.drawRect(x, thumbY, 5, 7);
        // The remaining strokes add a corner block and edge lines to the thumb in two more
        // colours.
        g.fillRect(x + 5 - 1, thumbY + 9 - 3, 2, 2);
        g.setColor(16775134);
        g.drawLine(x + 1, thumbY, x + 5 - 1, thumbY);
        g.drawLine(x, thumbY, x, thumbY + 9 - 3);
        g.fillRect(x, thumbY, 2, 2);
    }
    /**
     * Screen 14 shows four consecutive entries of rankPoints and rankHorses starting at
     * rankOffset, so rankOffset must stay at most the array length minus 4.
     */
    private void paintStandingsMain(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.width, this.height);
        int[] allPoints = gameState.rankPoints;
        int[] points = new int[4];
        int[] allHorses = gameState.rankHorses;
        int[] horses = new int[4];
        for (int i = 0; i < points.length; ++i) {
            points[i] = allPoints[i + gameState.rankOffset];
            horses[i] = allHorses[i + gameState.rankOffset];
        }
        this.paintRankRows(g, points, horses, true);
    }
    /**
     * Screen 15 uses the same four-row window over rankMoney and rankMoneyHorses. With moneyMode
     * set, paintRankRows draws the values as money, with a dollar prefix and moneyLabel.
     */
    private void paintStandingsSide(Graphics g) {
        g.setColor(0, 0, 255);
        g.fillRect(0, 0, this.width, this.height);
        int[] allMoney = gameState.rankMoney;
        int[] money = new int[4];
        int[] allHorses = gameState.rankMoneyHorses;
        int[] horses = new int[4];
        for (int i = 0; i < money.length; ++i) {
            money[i] = allMoney[i + gameState.rankOffset];
            horses[i] = allHorses[i + gameState.rankOffset];
        }
        this.paintRankRows(g, money, horses, !gameState.moneyMode);
    }
    /**
     * Animates overlay horse index (0 or 1) in hops that shrink each time. Every finished hop
     * halves both duration and dx, so the step per paint, dx*200/duration, stays near 8 px when
     * starting from 1000 ms: 40/1000, 20/500, 10/250 and 5/125 all give 8. When duration falls
     * below minDuration (100 ms, or 380 ms at speedLevel above 250), paintTwoHorses draws the
     * resting frames instead.
     */
    private void paintHorseMotion(Graphics g, int index) {
        int minDuration = 100;
        if (BaseCanvas.speedLevel > 250) {
            minDuration = 380;
        }
        if (gameState.animStarted[index]) {
            // Starting a hop: dx is fixed at 40, the duration is random (800-1500 ms, or 400-800
            // ms at high speed), dy comes from animStartDy, and the timestamp is relative to
            // raceStartTime.
            gameState.animDx[index] = 40;
            gameState.animDuration[index] = GameState.randomRange(800, 1500);
            if (BaseCanvas.speedLevel > 250) {
                gameState.animDx[index] = 40;
                gameState.animDuration[index] = GameState.randomRange(400, 800);
            }
            gameState.animDy[index] = gameState.animStartDy[index];
            gameState.animStamp[index] = System.currentTimeMillis() - gameState.raceStartTime;
            // Integer division: 40 divided by a duration of 400 or more is 0, so animX and animY
            // start again at 0.
            gameState.animX[index] = gameState.animDx[index] / (int) gameState.animDuration[index];
            gameState.animY[index] = gameState.animDy[index] / (int) gameState.animDuration[index];
            gameState.animStarted[index] = false;
        }
        // At rest, meaning the duration is too short or both distances are below 1, this draws
        // both overlays; when both overlays rest, both are drawn twice per frame.
        if (gameState.animDuration[index] < minDuration || gameState.animDx[index] < 1 && gameState.animDy[index] < 1) {
            this.paintTwoHorses(g);
        } else if (!gameState.paused) {
            // The frame from the three-frame strip in image 34 comes from the clock modulo (3 -
            // index): overlay 0 cycles frames 0-2, and overlay 1 only frames 0-1.
            this.drawImageRegion(g, this.images[34], gameState.animBaseX[index] + gameState.animX[index], gameState.animBaseY[index] + gameState.animY[index], (int) (System.currentTimeMillis() % (long) (3 - index)) * this.images[34].getWidth() / 3, 0, this.images[34].getWidth() / 3, this.images[34].getHeight(), 20);
            // When a hop's time is up, the duration and dx are halved, the stamp restarts, and dy
            // is set to half of the new dx.
            if (gameState.animDuration[index] + gameState.animStamp[index] < System.currentTimeMillis() - gameState.raceStartTime) {
                gameState.animDuration[index] = gameState.animDuration[index] / 2L;
                gameState.animStamp[index] = System.currentTimeMillis() - gameState.raceStartTime;
                gameState.animDx[index] = gameState.animDx[index] / 2;
                gameState.animDy[index] = gameState.animDx[index] / 2;
            }
            // During the first 70% of a hop both coordinates move against their signs; after that
            // Y reverses, so the horse rises and then falls. With dx 40 and a 1000 ms duration,
            // each paint moves 40*200/1000 = 8 px.
            if (gameState.animStamp[index] + gameState.animDuration[index] * 7L / 10L > System.currentTimeMillis() - gameState.raceStartTime) {
                int[] animX = gameState.animX;
                animX[index] = (int) (animX[index] - gameState.animDx[index] * 200 / gameState.animDuration[index] * gameState.animSignX[index]);
                int[] animY = gameState.animY;
                animY[index] = (int) (animY[index] - gameState.animDy[index] * 200 / gameState.animDuration[index] * gameState.animSignY[index]);
            } else {
                int[] animX = gameState.animX;
                animX[index] = (int) (animX[index] - gameState.animDx[index] * 200 / gameState.animDuration[index] * gameState.animSignX[index]);
                int[] animY = gameState.animY;
                animY[index] = (int) (animY[index] + gameState.animDy[index] * 200 / gameState.animDuration[index] * gameState.animSignY[index]);
            }
            // A negative base coordinate flips the direction sign for the following paints.
            if (gameState.animBaseX[index] < 0) {
                gameState.animSignX[index] *= -1;
            }
            if (gameState.animBaseY[index] < 0) {
                gameState.animSignY[index] *= -1;
            }
        }
    }
    /**
     * Resting pose for both overlays: frame animFrame-1 from the six-frame strip in image 33, so
     * animFrame is expected to run from 1 to 6.
     */
    private void paintTwoHorses(Graphics g) {
        this.drawImageRegion(g, this.images[33], gameState.animBaseX[0] + gameState.animX[0], gameState.animBaseY[0] + gameState.animY[0], (gameState.animFrame[0] - 1) * this.images[33].getWidth() / 6, 0, this.images[33].getWidth() / 6, this.images[33].getHeight(), 20);
        this.drawImageRegion(g, this.images[33], gameState.animBaseX[1] + gameState.animX[1], gameState.animBaseY[1] + gameState.animY[1], (gameState.animFrame[1] - 1) * this.images[33].getWidth() / 6, 0, this.images[33].getWidth() / 6, this.images[33].getHeight(), 20);
    }
    /**
     * Draws a four-row ranking table on a full-screen panel. Each row has the horse image
     * right-aligned at x 41, the name after it, the rank number left of the image, and the value
     * right-aligned at x 119; rows are spaced one pixel more than the height of image 56.
     */
    private void paintRankRows(Graphics g, int[] values, int[] horses, boolean showPoints) {
        this.drawRoundPanel(g, 0, 0, this.width, this.height, 6);
        int titleShadow = 0;
        int labelShadow = 0;
        int nameShadow = 0;
        int valueShadow = 0;
        g.setColor(255, 214, 89);
        g.fillRect(41, 20, 80, 1);
        g.setFont(this.bodyFont);
        String prefix = "";
        String columnLabel = gameState.pointsLabel;
        // Money tables put "$" before each value and use moneyLabel as the column heading.
        if (!showPoints) {
            prefix = "$";
            columnLabel = gameState.moneyLabel;
        }
        String title = gameState.leftTitle;
        // Only the points screen (14) uses raceTitle and a bouncing arrow below the table; a
        // rankOffset above 0 switches to a different arrow image.
        if (gameState.screen == 14) {
            title = gameState.raceTitle;
            int arrowImage = 35;
            int bounce = 0;
            // The bounce in pixels depends on the time within the current second: 0 up to 500 ms,
            // then 1. With rankOffset above 0 it is 2 from 501 to 800 ms and 4 after 800 ms.
            if (System.currentTimeMillis() % 1000L > 500L) {
                ++bounce;
            } else if (System.currentTimeMillis() % 1000L > 800L) {
                bounce += 3;
            }
            if (gameState.rankOffset > 0) {
                arrowImage = 149;
                if (System.currentTimeMillis() % 1000L > 800L) {
                    bounce += 3;
                } else if (System.currentTimeMillis() % 1000L > 500L) {
                    ++bounce;
                }
            }
            g.drawImage(this.images[arrowImage], this.width / 2, this.height - 2 - bounce, 33);
        }
        g.setFont(this.bodyFont);
        this.drawShadowText(g, title, 8, 18, 68, titleShadow, 15908932);
        this.drawShadowText(g, columnLabel, this.width * 4 / 5, 18, 65, labelShadow, 15908932);
        g.setFont(this.bodyFont);
        for (int i = 0; i < values.length; ++i) {
            g.drawImage(this.images[this.rankImageIds[horses[i]]], 41, 20 + i * (1 + this.images[56].getHeight()), 24);
            g.fillRect(41, 19 + i * (1 + this.images[56].getHeight()) + this.images[56].getHeight(), 80, 1);
            this.drawShadowText(g, gameState.horseNames[horses[i]], 46, 20 + i * (1 + this.images[this.rankImageIds[horses[i]]].getHeight()) + this.images[56].getHeight() / 3 * 2, 68, nameShadow, 15908932);
            // Rank numbers count from rankOffset, so the first row of a window starting at 4 reads
            // 5; anchor 72 is BASELINE|RIGHT.
            this.drawShadowText(g, new StringBuffer().append("").append(i + gameState.rankOffset + 1).toString(), 41 - this.images[this.rankImageIds[horses[i]]].getWidth() - 3, 20 + i * (1 + this.images[this.rankImageIds[horses[i]]].getHeight()) + this.images[56].getHeight() / 3 * 2, 72, valueShadow, 15908932);
            // A negative value marks a row that shows WINNER instead of a number.
            if (values[i] < 0) {
                this.drawShadowText(g, "WINNER", 119, 20 + i * (1 + this.images[this.rankImageIds[horses[i]]].getHeight()) + this.images[56].getHeight() / 3 * 2, 72, valueShadow, 15908932);
                continue;
            }
            this.drawShadowText(g, new StringBuffer().append(prefix).append(values[i]).toString(), 119, 20 + i * (1 + this.images[this.rankImageIds[horses[i]]].getHeight()) + this.images[56].getHeight() / 3 * 2, 72, valueShadow, 15908932);
        }
        this.drawImageAnchored(g, this.images[100], 8, this.height - 8, 36);
        this.drawImageAnchored(g, this.images[32], this.width - 8, this.height - 8, 40);
    }
    /**
     * Draws a 128x102 panel centred horizontally at y 24, with the two soft-key images 6 px from
     * the bottom corners.
     */
    private void paintPanelFrame(Graphics g) {
        int panelX = (this.width - 128) / 2;
        gameState.getClass();
        this.drawRoundPanel(g, panelX, 24, 128, 102, 4);
        this.drawImageAnchored(g, this.images[100], 6, this.height - 6, 36);
        this.drawImageAnchored(g, this.images[32], this.width - 6, this.height - 6, 40);
    }
    /**
     * Screen 3 shows a two-way choice. gameState.choice (0 or 1) selects the body text and the
     * title icon, and the body is wrapped into a 90 px column with a scroll bar beside it. Other
     * choice values leave text null and iconIndex -1.
     */
    private void paintResultsPage(Graphics g) {
        this.drawImageAnchored(g, this.images[36], this.width / 2, this.height, 33);
        g.setFont(this.titleFont);
        int iconIndex = -1;
        String text = null;
        this.paintPanelFrame(g);
        switch (gameState.choice) {
            case 0: {
                text = gameState.yesLabel;
                iconIndex = 47;
                break;
            }
            case 1: {
                text = gameState.noLabel;
                iconIndex = 46;
            }
        }
        this.paintMessageTitle(g, gameState.choiceLabels[gameState.choice], iconIndex);
        // The arrows in both top corners move 2 px inward during the second half of each second.
        int arrowX = 16;
        if (System.currentTimeMillis() % 1000L > 500L) {
            arrowX += 2;
        } else if (System.currentTimeMillis() % 1000L > 800L) {
            arrowX += 5;
        }
        g.drawImage(this.images[69], arrowX, 13, 20);
        g.drawImage(this.images[87], this.width - arrowX, 13, 24);
        gameState.getClass();
        int textWidth = 90;
        int textHeight = gameState.textBoxSize;
        g.setColor(0, 0, 0);
        this.drawWrappedText(g, text, 15, 28, textWidth, textHeight, false, false);
        // The scroll-bar track is 70 px tall at x 107, y 33. It uses the same wrap width and box
        // height as the text, so its range matches the wrapped lines.
        this.drawScrollBar(g, textWidth, textHeight, 70, 107, 33, text);
    }
    /**
     * Draws three panels (left, right and bottom) with the string scrolling as a marquee in the
     * bottom one, and a menu column at x 95 with rows 16 px apart from y 30. On screen 11 the menu
     * is a four-row window over itemLabels starting at menuScroll; on other screens every
     * menuItems entry is listed through menuNames.
     */
    private void paintNameList(Graphics g, String string) {
        gameState.getClass();
        gameState.getClass();
        this.drawRoundPanel(g, 4, 25, 56, 80, 4);
        this.drawRoundPanel(g, this.width - 4 - 56, 25, 56, 80, 4);
        this.drawRoundPanel(g, (this.width - 120) / 2, 100, 120, 25, 4);
        gameState.getClass();
        if (string != null) {
            g.setColor(0, 0, 0);
            g.setFont(this.bodyFont);
            this.drawScrollingText(g, string, 14, 106, 100, 20);
        }
        gameState.getClass();
        g.setFont(this.bodyFont);
        if (gameState.screen != 11) {
            for (int i = 0; i < gameState.menuItems.length; ++i) {
                // The cursor row gets a 48x18 highlight at x 71: a filled rounded rectangle with
                // an outline drawn over it.
                if (i == gameState.cursor) {
                    g.setColor(216, 216, 216);
                    gameState.getClass();
                    g.fillRoundRect(71, 16 * i + 30, 48, 18, 1, 1);
                    g.setColor(0, 0, 0);
                    gameState.getClass();
                    g.drawRoundRect(71, 16 * i + 30, 48, 18, 1, 1);
                }
                if (gameState.menuEnabled[i]) {
                    string = gameState.menuNames[gameState.menuItems[i]];
                    gameState.getClass();
                    this.drawShadowText(g, string, 95, 16 * i + 30, 17, 0, 15908932);
                    continue;
                }
                string = gameState.menuNames[gameState.menuItems[i]];
                gameState.getClass();
                this.drawShadowText(g, string, 95, 16 * i + 30, 17, 11776947, 16705703);
            }
        } else {
            int row = 0;
            // In the window, rows on screen are numbered from 0 while i indexes itemLabels and
            // menuEnabled, so menuScroll must stay at most their length minus 4.
            for (int i = gameState.menuScroll; i < 4 + gameState.menuScroll; ++i) {
                if (i == gameState.cursor) {
                    g.setColor(216, 216, 216);
                    gameState.getClass();
                    g.fillRoundRect(71, 16 * row + 30, 48, 18, 1, 1);
                    g.setColor(0, 0, 0);
                    gameState.getClass();
                    g.drawRoundRect(71, 16 * row + 30, 48, 18, 1, 1);
                }
                // Disabled labels bypass the black-only drawShadowText and use drawTextAnchored
                // with the grey set just before.
                if (gameState.menuEnabled[i]) {
                    string = gameState.itemLabels[i];
                    gameState.getClass();
                    this.drawShadowText(g, string, 95, 16 * row + 30, 17, 0, 15908932);
                } else {
                    g.setColor(11776947);
                    string = gameState.itemLabels[i];
                    gameState.getClass();
                    this.drawTextAnchored(g, string, 95, 16 * row + 30, 17);
                }
                ++row;
            }
        }
    }
    /**
     * Screen 5 shows a horse menu, with the chosen item's image centred at a quarter of the width;
     * slotOrder converts the menu value into that image index.
     */
    private void paintSelectHorse(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.width, this.height);
        this.drawImageAnchored(g, this.images[36], this.width / 2, this.height, 33);
        g.setFont(this.titleFont);
        this.paintNameList(g, gameState.horseTitles[gameState.menuItems[gameState.cursor]]);
        this.paintMessageTitle(g, gameState.menuTitles[0], -1);
        this.drawImageAnchored(g, this.images[this.slotOrder[gameState.menuItems[gameState.cursor]]], this.width / 4, this.height / 2 + this.images[this.slotOrder[gameState.menuItems[gameState.cursor]]].getHeight() / 2 - 4, 33);
        this.drawImageAnchored(g, this.images[100], 4, this.height - 4, 36);
        this.drawImageAnchored(g, this.images[32], this.width - 4, this.height - 4, 40);
    }
    /**
     * Screen 6 shows a prompt and two options at one third and two thirds of the width. The
     * highlight box sits under the second option until a bet has been placed, then moves under the
     * first.
     */
    private void paintBetAmounts(Graphics g) {
        this.paintPanelFrame(g);
        this.paintMessageTitle(g, gameState.menuTitles[5], 51);
        g.setFont(this.bodyFont);
        this.drawShadowText(g, gameState.betPrompt, this.width / 2, this.height * 2 / 5, 65, 0, 15908932);
        int boxX = this.width * 2 / 3;
        if (gameState.betsPlaced > 0) {
            boxX = this.width / 3;
        }
        g.setColor(216, 216, 216);
        int fillY = this.height * 3 / 5;
        gameState.getClass();
        // The box is 30x24, centred on boxX, starting 14 px above the options' baseline at 3/5 of
        // the height; a second outline sits 1 px inside it.
        g.fillRoundRect(boxX - 15, fillY - 8 - 6, 30, 24, 2, 2);
        g.setColor(0, 0, 0);
        int outlineY = this.height * 3 / 5;
        gameState.getClass();
        g.drawRoundRect(boxX - 15, outlineY - 8 - 6, 30, 24, 2, 2);
        g.setColor(155, 155, 155);
        int innerY = this.height * 3 / 5;
        gameState.getClass();
        g.drawRoundRect(boxX - 15 + 1, innerY - 8 - 6 + 1, 28, 22, 1, 1);
        this.drawShadowText(g, gameState.menuTitles[1], this.width / 3, this.height * 3 / 5, 65, 0, 15908932);
        this.drawShadowText(g, gameState.menuTitles[2], this.width * 2 / 3, this.height * 3 / 5, 65, 0, 15908932);
    }
    /**
     * Screen 2 shows an item menu titled menuTitles[3] with the cursor row highlighted, on a black
     * background with image 36 along the bottom.
     */
    private void paintMoneyPage(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.width, this.height);
        this.drawImageAnchored(g, this.images[36], this.width / 2, this.height, 33);
        g.setFont(this.titleFont);
        this.paintItemMenu(g, null, gameState.menuTitles[3], gameState.cursor);
        this.drawImageAnchored(g, this.images[100], 4, this.height - 4, 36);
        this.drawImageAnchored(g, this.images[32], this.width - 4, this.height - 4, 40);
    }
    /**
     * Screen 9 draws, in order, the track area below a header, a message or results overlay, a
     * header with the player's horse, name, rank, money and rank icons, and the two hopping
     * overlays. In phase 8 the track appears only on frames whose clock millisecond is even; the
     * header always appears in phases 0 and 8, and in phase 9 unless stageData[0] is 3, and
     * otherwise only on even milliseconds.
     */
    private void paintRaceView(Graphics g) {
        int headerHeight = this.height / 3 - 1;
        if (gameState.race.horses[gameState.race.playerIndex].finished > 0 && !gameState.showMessage && gameState.race.phase == 3 && gameState.race.stageData[0] == 3 || gameState.race.phase != 8 || System.currentTimeMillis() % 2L == 0L) {
            // Clips drawing to the area below the header so tiles cannot paint over it; the clip
            // is reset to the full screen before the track name is drawn.
            g.setClip(0, headerHeight, this.width, this.height - headerHeight);
            g.setColor(24459);
            g.fillRect(0, 0, this.width, this.height);
            int originX = gameState.trackOriginX;
            int originY = gameState.trackOriginY;
            this.paintTrack(g, gameState.track, originX, originY);
            this.paintRaceSprites(g, gameState.race.layout, gameState.spriteGrid, gameState.race.horses, gameState.track[0].length, gameState.track.length, originX, originY);
            g.setClip(0, 0, this.width, this.height);
            g.setFont(this.bodyFont);
            // Shows the trackNames entry for the player's current layout position, centred 8 px
            // above the bottom.
            super.drawShadowText(g, gameState.trackNames[gameState.race.horses[gameState.race.playerIndex].position], this.width / 2, this.height - 8, 65, 0, 15908932);
        }
        // A pending message takes a full-screen text page. Race results take a boxed page whose
        // scroll bar appears only in mode 104. Otherwise only the soft-key images are drawn.
        if (gameState.showMessage) {
            this.paintTextPage(g, gameState.messageText, false, true);
        } else if (gameState.race.showResults) {
            this.paintTextPage(g, gameState.messageText, true, gameState.race.mode == 104);
        } else {
            this.drawImageAnchored(g, this.images[100], 8, this.height - 8, 36);
            this.drawImageAnchored(g, this.images[32], this.width - 8, this.height - 8, 40);
        }
        if (gameState.race.phase == 9 && gameState.race.stageData[0] != 3 || gameState.race.phase == 0 || gameState.race.phase == 8 || System.currentTimeMillis() % 2L == 0L) {
            this.drawRoundPanel(g, 0, 0, this.width, headerHeight, 4);
            // The player's horse image is centred on y 4 + height/8. The name and rank name follow
            // to its right on rows 4 and 20, and the money is right-aligned at the top right.
            g.drawImage(this.images[this.rankImageIds[gameState.race.horses[gameState.race.playerIndex].id]], 8, 4 + this.height / 8 - this.images[this.rankImageIds[gameState.race.horses[gameState.race.playerIndex].id]].getHeight() / 2, 20);
            g.setFont(this.bodyFont);
            g.setColor(0);
            g.drawString(gameState.horseNames[gameState.race.horses[gameState.race.playerIndex].id], this.images[this.rankImageIds[gameState.race.horses[gameState.race.playerIndex].id]].getWidth() + 12, 4, 20);
            String rankName = gameState.rankNames[gameState.rankCursor];
            int rankX = this.images[this.rankImageIds[gameState.race.horses[gameState.race.playerIndex].id]].getWidth() + 12;
            gameState.getClass();
            g.drawString(rankName, rankX, 20, 20);
            g.drawString(new StringBuffer().append("$").append(gameState.race.horses[gameState.race.playerIndex].money).toString(), this.width - 8, 4, 24);
            // Rank icons show only while the player's horse has not finished. They run right to
            // left from width - 6, with i counting slots from the right and rankIconIds read in
            // reverse, so the rightmost slot shows the last icon; rankNames must have no more than
            // the four entries of rankIconIds.
            if (gameState.race.horses[gameState.race.playerIndex].finished == 0) {
                for (int i = gameState.rankNames.length - 1; i > -1; --i) {
                    // In phase 8, after the first 300 ms of each second, the slot matching
                    // rankCursor gets highlight image 52 behind it, and its icon is drawn 1 px
                    // further left at y 21.
                    if (gameState.rankCursor == gameState.rankNames.length - 1 - i && gameState.race.phase == 8 && System.currentTimeMillis() % 1000L > 300L) {
                        if (System.currentTimeMillis() % 1000L > 300L && gameState.race.phase == 8) {
                            Image highlight = this.images[52];
                            int highlightX = this.width - 6 - (2 + this.images[rankIconIds[i]].getWidth()) * i;
                            gameState.getClass();
                            g.drawImage(highlight, highlightX, 20, 24);
                        }
                        Image icon = this.images[rankIconIds[gameState.rankNames.length - 1 - i]];
                        int iconX = this.width - 6 - (2 + this.images[rankIconIds[i]].getWidth()) * i - 1;
                        gameState.getClass();
                        g.drawImage(icon, iconX, 21, 24);
                        continue;
                    }
                    Image icon = this.images[rankIconIds[gameState.rankNames.length - 1 - i]];
                    int iconX = this.width - 6 - (2 + this.images[rankIconIds[0]].getWidth()) * i;
                    gameState.getClass();
                    this.drawImageAnchored(g, icon, iconX, 24, 24);
                }
            }
        }
        // The overlays are neither drawn nor advanced while the game is paused.
        if (!gameState.paused) {
            this.paintHorseMotion(g, 0);
            this.paintHorseMotion(g, 1);
        }
    }
    /**
     * Draws a 60x60 centre panel and two 24x24 side panels whose arrow images move 3 px outward
     * after the first 300 ms of each second. A non-null string scrolls as a marquee in the 120 px
     * strip at y 88.
     */
    private void paintMessageBox(Graphics g, String string) {
        this.drawRoundPanel(g, this.width / 2 - 30, 28, 60, 60, 4);
        int arrowShift = 0;
        if (System.currentTimeMillis() % 1000L > 300L) {
            arrowShift = 3;
        }
        this.drawRoundPanel(g, this.width / 10 - 4, 46, 24, 24, 4);
        g.drawImage(this.images[69], this.width * 2 / 10 - 4 - arrowShift, this.height / 2 - 12, 17);
        this.drawRoundPanel(g, this.width * 9 / 10 - 24 + 4, 46, 24, 24, 4);
        g.drawImage(this.images[87], this.width * 8 / 10 + 4 + arrowShift, this.height / 2 - 12, 17);
        gameState.getClass();
        this.drawRoundPanel(g, (this.width - 120) / 2, 88, 120, 28, 4);
        gameState.getClass();
        if (string != null) {
            g.setColor(0, 0, 0);
            this.drawScrollingText(g, string, 11, 94, 110, 20);
        }
    }
    /**
     * Screen 8 shows the main menu entries in a centred 80x70 panel, with rows 21 px apart from y
     * 41 and a highlight box behind mainMenuIndex.
     */
    private void paintMenuList(Graphics g) {
        gameState.getClass();
        int shadow = 0;
        g.setFont(this.bodyFont);
        int panelX = (this.width - 80) / 2;
        this.drawRoundPanel(g, panelX, 35, 80, 70, 4);
        for (int i = 0; i < gameState.mainMenu.length; ++i) {
            if (i == gameState.mainMenuIndex) {
                g.setColor(216, 216, 216);
                g.fillRoundRect(this.width / 2 - 32, 21 * i + 33 + 8, 64, 18, 1, 1);
                g.setColor(0, 0, 0);
                g.drawRoundRect(this.width / 2 - 32, 21 * i + 33 + 8, 64, 18, 1, 1);
                this.drawShadowText(g, gameState.mainMenu[i], this.width / 2, 21 * i + 33 + 8, 17, shadow, 15908932);
                continue;
            }
            this.drawShadowText(g, gameState.mainMenu[i], this.width / 2, 21 * i + 33 + 8, 17, shadow, 15908932);
        }
    }
    /**
     * Uses one of three layouts. Unboxed: a full-screen panel showing gameState.messageText
     * wrapped from y 44, with a bouncing image at the bottom right. Boxed and scrollable: a lower
     * panel with text textBoxSize wide and a scroll bar. Boxed only: a 48 px strip at the bottom.
     * Both boxed layouts end with the soft-key images.
     */
    private void paintTextPage(Graphics g, String string, boolean boxed, boolean scrollable) {
        if (!boxed) {
            GameState gameState = this.gameState;
            gameState.getClass();
            // The text is rewrapped only when textDirty is set, so it is not wrapped on every
            // frame; the line count is stored in textLineCount.
            if (gameState.textDirty) {
                String[] lines = this.wrapText(g, this.gameState.messageText, 110);
                this.gameState.textLineCount = lines.length;
                this.gameState.textDirty = false;
            }
            g.setFont(this.bodyFont);
            this.drawRoundPanel(g, 0, 0, this.width, this.height, 4);
            g.setColor(0, 0, 0);
            this.drawWrappedText(g, this.gameState.messageText, 5, 44, this.width - 10, this.height - 44, false, true);
            int bounce = 0;
            // The indicator drops 3 px during the last 300 ms of each second.
            if (System.currentTimeMillis() % 1000L > 700L) {
                bounce += 3;
            }
            this.drawImageAnchored(g, this.images[86], this.width - 12, this.height - 16 + bounce, 24);
            return;
        }
        if (scrollable) {
            String text = string;
            this.drawRoundPanel(g, 0, this.height / 3 - 1, this.width, this.height * 3 / 4, 4);
            int textY = this.height / 4 + 16;
            int textWidth = gameState.textBoxSize;
            g.setFont(this.bodyFont);
            g.setColor(0, 0, 0);
            this.drawWrappedText(g, text, 12, textY, textWidth, 80, false, false);
            // The scroll bar sits 4 px right of the text column, with a 50 px track for an 80 px
            // tall text box.
            this.drawScrollBar(g, textWidth, 80, 50, 12 + textWidth + 4, textY, text);
        } else {
            String text = string;
            int panelBottom = this.height;
            gameState.getClass();
            int panelWidth = this.width;
            gameState.getClass();
            // The strip is 48 px tall at the bottom of the screen; text starts 40 px above the
            // bottom edge in a 104x36 box.
            this.drawRoundPanel(g, 0, panelBottom - 32 - 16, panelWidth, 48, 4);
            int textBottom = this.height;
            gameState.getClass();
            int textY = textBottom - 32 - 8;
            gameState.getClass();
            g.setFont(this.bodyFont);
            g.setColor(0, 0, 0);
            this.drawWrappedText(g, text, 12, textY, 104, 36, false, false);
        }
        this.drawImageAnchored(g, this.images[100], 8, this.height - 8, 36);
        this.drawImageAnchored(g, this.images[32], this.width - 8, this.height - 8, 40);
    }
    private void paintCredits(Graphics g) {
        // Screen 7 is a single banner with menuTitles[4].
        this.paintTitleBanner(g, gameState.menuTitles[4]);
    }
    /**
     * Draws the standard panel with a fixed five-colour palette; the last two colours, black and
     * white, give the outline and the inner fill.
     */
    private static final void drawRoundPanel(Graphics g, int x, int y, int panelWidth, int panelHeight, int inset) {
        drawRoundPanelColors(g, x, y, panelWidth, panelHeight, inset, new int[] {6754577, 15636889, 15678976, 0, 16777215});
    }
    /**
     * Draws layers from outside in: three filled rounded rectangles, each 1 px smaller per side,
     * then an outline inset by inset, then a plain fill inset by inset+1. For a 60x60 panel with
     * inset 4, the outline is 51x51 at +4 and the fill 50x50 at +5, leaving a one-pixel outline
     * visible. colors must hold five entries.
     */
    private static final void drawRoundPanelColors(Graphics g, int x, int y, int panelWidth, int panelHeight, int inset, int[] colors) {
        int[] offsetX = new int[] {0, 1, 2, inset, inset + 1};
        int[] offsetY = new int[] {0, 1, 2, inset, inset + 1};
        int[] shrinkWidth = new int[] {0, -2, -4, -inset * 2 - 1, -inset * 2 - 2};
        int[] shrinkHeight = new int[] {0, -2, -4, -inset * 2 - 1, -inset * 2 - 2};
        g.setColor(colors[0]);
        g.fillRoundRect(x + offsetX[0], y + offsetY[0], panelWidth + shrinkWidth[0], panelHeight + shrinkHeight[0], 10, 10);
        g.setColor(colors[1]);
        g.fillRoundRect(x + offsetX[1], y + offsetY[1], panelWidth + shrinkWidth[1], panelHeight + shrinkHeight[1], 10, 10);
        g.setColor(colors[2]);
        g.fillRoundRect(x + offsetX[2], y + offsetY[2], panelWidth + shrinkWidth[2], panelHeight + shrinkHeight[2], 10, 10);
        g.setColor(colors[3]);
        g.drawRoundRect(x + offsetX[3], y + offsetY[3], panelWidth + shrinkWidth[3], panelHeight + shrinkHeight[3], 2, 2);
        g.setColor(colors[4]);
        g.fillRect(x + offsetX[4], y + offsetY[4], panelWidth + shrinkWidth[4], panelHeight + shrinkHeight[4]);
    }
    // Marquee text: scrolls left while the same string is drawn continuously
    private final void drawScrollingText(Graphics g, String string, int x, int y, int areaWidth, int anchor) {
        // Only left-anchored strings scroll (anchor bit 4 is LEFT), and any other anchor draws
        // nothing. Because the state is static, only one marquee moves at a time, and drawing a
        // different string restarts it.
        if ((4 & anchor) == 4) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int textWidth = TextMetrics.stringWidth(string);
            // clipRect narrows the caller's clip to the marquee column; the clip saved above is
            // restored at the end.
            g.clipRect(x, 0, areaWidth, this.height);
            int hash = string.hashCode();
            // The scroll restarts at areaWidth, just past the right edge, when the string changes
            // or when nothing was drawn for 1.5 s. It wraps the same way once the whole text has
            // left on the left.
            if (scrollTextHash != hash || System.currentTimeMillis() - scrollTextTime > 1500L) {
                scrollOffset = areaWidth;
                scrollTextHash = hash;
            } else if (scrollOffset < -textWidth) {
                scrollOffset = areaWidth;
            } else {
                int previousOffset = scrollOffset;
                GameState gameState = this.gameState;
                gameState.getClass();
                // Each paint moves the text 32*scrollSpeed/1000 px, truncated: a scrollSpeed of
                // 100 moves 3 px, and any value below 32 moves nothing.
                scrollOffset = previousOffset - 32 * scrollSpeed / 1000;
            }
            scrollTextTime = System.currentTimeMillis();
            g.drawString(string, x + scrollOffset, y, anchor);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
    /**
     * Draws a panel two thirds of the screen wide and centred, running from 5/12 to 2/3 of the
     * height. The soft-key images sit inside its lower corners, and the string's baseline is 5 px
     * below the centre.
     */
    private void paintTitleBanner(Graphics g, String string) {
        g.setFont(this.bodyFont);
        this.drawRoundPanel(g, this.width / 6, this.height / 2 - this.height / 12, this.width * 2 / 3, this.height / 4, 5);
        g.setColor(0);
        this.drawImageAnchored(g, this.images[100], this.width * 2 / 7, this.height * 2 / 3 - this.images[32].getHeight(), 36);
        this.drawImageAnchored(g, this.images[32], this.width * 5 / 7, this.height * 2 / 3 - this.images[32].getHeight(), 40);
        int textX = this.width / 2;
        int textY = this.height / 2;
        gameState.getClass();
        this.drawShadowText(g, string, textX, textY + 5, 65, 0, 15908932);
    }
    /**
     * Draws a 96x28 panel centred at the top, with the string centred on baseline height/23 + 11;
     * at height 208 that is 9 + 11 = 20.
     */
    private void paintMessageTitle(Graphics g, String string, int iconIndex) {
        gameState.getClass();
        gameState.getClass();
        int panelX = (this.width - 96) / 2;
        g.setFont(this.bodyFont);
        gameState.getClass();
        int textY = this.height / 23 + 2;
        int[] colors = new int[] {15678976, 6754577, 16777215, 15636889, 15678976};
        this.drawRoundPanel(g, panelX, 0, 96, 28, 4);
        g.setColor(0);
        gameState.getClass();
        this.drawShadowText(g, string, this.width / 2, textY + 16 - 7, 65, 0, 16777215);
    }
    /**
     * Draws a centred 80 px panel whose height is 15 px plus 17 px per item, so four items give 83
     * px. Rows are 18 px apart from y 8, with a highlight behind selectedIndex; disabled rows use
     * drawTextAnchored in grey.
     */
    private void paintItemMenu(Graphics g, Image image, String string, int selectedIndex) {
        // The corner size scales with width: 176 px gives 176/30*3 = 15, halved to 7 for the
        // highlight corners.
        int cornerSize = this.width / 30 * 3;
        int[] arrowDx = new int[] {7, -7, 0, 7};
        int[] arrowDx2 = new int[] {7, -7, 0, 7};
        int[] arrowDy = new int[] {0, 7, -7, -14};
        int[] arrowDy2 = new int[] {0, 7, -7, -14};
        int[] arrowColors = new int[] {26265, 10079487, 26265, 6724044};
        gameState.getClass();
        gameState.getClass();
        gameState.getClass();
        int panelHeight = 15 + 17 * gameState.menuItems.length;
        this.drawRoundPanel(g, (this.width - 80) / 2, 2, 80, panelHeight, 4);
        g.setFont(this.bodyFont);
        for (int i = 0; i < gameState.menuItems.length; ++i) {
            if (i == selectedIndex) {
                g.setColor(216, 216, 216);
                g.fillRoundRect(this.width / 2 - 32, 18 * i + 8 - 2, 64, 18, cornerSize / 2, cornerSize / 2);
                g.setColor(0, 0, 0);
                g.drawRoundRect(this.width / 2 - 32, 18 * i + 8 - 2, 64, 18, cornerSize / 2, cornerSize / 2);
            }
            if (gameState.menuEnabled[i]) {
                this.drawShadowText(g, gameState.menuNames[gameState.menuItems[i]], this.width / 2, 18 * i + 8, 17, 0, 15908932);
                continue;
            }
            g.setColor(11776947);
            this.drawTextAnchored(g, gameState.menuNames[gameState.menuItems[i]], this.width / 2, 18 * i + 8, 17);
        }
    }
    /**
     * Projects each tile isometrically: x grows with column and shrinks with row, and y grows with
     * column + row, so the grid appears as a diamond. Tiles that are off screen, have a value of
     * zero or less, or map to a negative image are skipped.
     */
    private void paintTrack(Graphics g, byte[][] tiles, int originX, int originY) {
        int lift = -this.height / 5 + 5;
        for (int row = 0; row < tiles.length; ++row) {
            for (int col = 0; col < tiles[0].length; ++col) {
                // Culling position relative to the screen centre. For a 10-row grid with tileWidth
                // 30, tile (row 0, col 0) sits 9*32/2 = 144 px right of originX.
                int screenX = (tiles.length - 1 - row + col) * (gameState.tileWidth + 2) / 2 + originX;
                // For odd tile heights, this culling step is 1 px per row larger than the drawing
                // step used below.
                int screenY = (col + row) * (gameState.tileHeight / 2 + gameState.tileHeight % 2 - 1) + this.height / 5 + originY;
                if (screenX <= -this.width / 2 - gameState.tileWidth - 10 || screenX >= this.width / 2 + gameState.tileWidth || screenY <= -this.height / 2 - 20 || screenY >= this.height / 2 || tiles[row][col] <= 0 || spriteMapA[tiles[row][col]] < 0) continue;
                // Drawn HCENTER|BOTTOM at the projected point, moved to the screen centre;
                // subtracting lift adds height/5 - 5 px.
                g.drawImage(this.images[spriteMapA[tiles[row][col]]], (tiles.length - 1 - row + col) * (gameState.tileWidth + 2) / 2 + originX + this.width / 2, (col + row) * (gameState.tileHeight / 2 - 1) + this.height / 5 + originY + this.height / 2 - lift, 33);
            }
        }
    }
    /**
     * Same horizontal projection as paintTrack but without the origin: with 10 rows, row 2 and
     * column 3 give (10-1-2+3)*(tileWidth+2)/2, which is 5*(tileWidth+2).
     */
    public final int computeTrackX(int col, int row, int rows) {
        return (rows - 1 - row + col) * (gameState.tileWidth + 2) / 2;
    }
    /**
     * Vertical projection using the drawing step tileHeight/2 - 1 plus the height/5 top margin.
     */
    public final int computeTrackY(int col, int row) {
        return (col + row) * (gameState.tileHeight / 2 - 1) + this.height / 5;
    }
    /**
     * Builds a list of sprite codes for every grid cell, then draws the cells row by row, and
     * within each cell in list order. The hundreds range of a code gives its kind: below 100 a
     * layout index, 100-199 scenery, 200-249 a marker at its cell, 250-299 a marker at the
     * smoothed slotX/slotY, 300-399 an opponent (direction + id*20), and 400-499 the player's
     * horse fixed at the screen centre.
     */
    private void paintRaceSprites(Graphics g, int[][] layout, byte[][] grid, Horse[] horseList, int columns, int rows, int offsetX, int offsetY) {
        // cells is indexed [column][row]; layout entries store the column in field 6 and the row
        // in field 7.
        short[][][] cells = new short[columns][rows][];
        // First pass: kind-0 layout entries (field 0 equal to 0), except entry 0, are registered
        // in a neighbouring cell. cells[a] == cells[b] compares column arrays by reference, so it
        // is true exactly when a equals b; field 7 is compared by value, as a row may be past the
        // last column. An entry sharing a column index with its neighbour goes to column - 1, and
        // one sharing field 7 goes to row - 1.
        for (int i = 0; i < layout.length; ++i) {
            if (i > 0 && layout[i][0] == 0) {
                if (cells[layout[i][6]] == cells[layout[i - 1][6]]) {
                    cells[layout[i][6] - 1][layout[i][7]] = GameState.appendSprite(cells[layout[i][6] - 1][layout[i][7]], i);
                } else if (layout[i][7] == layout[i - 1][7]) {
                    cells[layout[i][6]][layout[i][7] - 1] = GameState.appendSprite(cells[layout[i][6]][layout[i][7] - 1], i);
                } else if (i < layout.length - 1) {
                    if (cells[layout[i][6]] == cells[layout[i + 1][6]]) {
                        cells[layout[i][6] - 1][layout[i][7]] = GameState.appendSprite(cells[layout[i][6] - 1][layout[i][7]], i);
                    } else if (layout[i][7] == layout[i + 1][7]) {
                        cells[layout[i][6]][layout[i][7] - 1] = GameState.appendSprite(cells[layout[i][6]][layout[i][7] - 1], i);
                    }
                }
            }
        }
        // Second pass adds scenery from spriteGrid, which is indexed [row][col] unlike cells;
        // negative values mean the cell has no scenery.
        for (int row = 0; row < grid.length; ++row) {
            for (int col = 0; col < grid[0].length; ++col) {
                if (grid[row][col] >= 0) {
                    cells[col][row] = GameState.appendSprite(cells[col][row], grid[row][col] + 100);
                }
            }
        }
        // The focused layout entry gets a marker code: focusPosition 46 gives 8, reduced to 7, so
        // the code is 207; values up to 45 are used as they are.
        if (gameState.race.focusIndex != -1) {
            int focusSprite = gameState.race.focusPosition - 38;
            if (focusSprite > 7) {
                --focusSprite;
            }
            cells[layout[gameState.race.focusIndex][6]][layout[gameState.race.focusIndex][7]] = GameState.appendSprite(cells[layout[gameState.race.focusIndex][6]][layout[gameState.race.focusIndex][7]], focusSprite + 200);
        }
        int playerSprite = 0;
        int playerCol = 0;
        int playerRow = 0;
        // Third pass, for each visible layout slot: marker codes for the horses on it (only when
        // nothing is focused), then direction codes for every horse on it.
        for (int slot = 0; slot < layout.length; ++slot) {
            if (!this.isHorseVisible(g, slot)) continue;
            if (gameState.race.focusIndex == -1) {
                // Each horse on this slot that still has money contributes a marker at the slot it
                // just left, position - step, wrapped to the other end of layout when it falls
                // outside.
                for (int idx = 3; idx >= 0; --idx) {
                    if (gameState.race.horses[idx].position != slot || gameState.race.horses[idx].money <= 0) continue;
                    int previous = horseList[idx].position - horseList[idx].step;
                    if (previous > layout.length - 1) {
                        previous = 0;
                    } else if (previous < 0) {
                        previous = layout.length - 1;
                    }
                    // Only spriteIds 4-33 produce markers. The marker is (spriteId - 4) / 3, less
                    // one from 7 upward, so spriteId 28 gives 8 and then 7.
                    if (gameState.race.horses[idx].spriteId < 4 || gameState.race.horses[idx].spriteId > 33) continue;
                    if (gameState.race.phase >= 3 && idx == gameState.race.playerIndex) {
                        int screenX = (gameState.track.length - 1 - layout[previous][7] + layout[previous][6]) * (gameState.tileWidth + 2) / 2;
                        int screenY = (layout[previous][6] + layout[previous][7]) * (gameState.tileHeight / 2 + gameState.tileHeight % 2 - 1) + this.height / 5;
                        int marker = (gameState.race.horses[idx].spriteId - 4) / 3;
                        if (marker >= 7) {
                            --marker;
                        }
                        // From phase 3 on, the player's marker moves halfway toward its new cell
                        // on each paint (100 with a target of 140 becomes 120, then 130) and is
                        // drawn from slotX/slotY through code 250 + marker. Other horses' markers
                        // snap to the cell and use 200 + marker.
                        gameState.slotX[marker] = (gameState.slotX[marker] + screenX) / 2;
                        gameState.slotY[marker] = (gameState.slotY[marker] + screenY) / 2;
                        cells[layout[previous][6]][layout[previous][7]] = GameState.appendSprite(cells[layout[previous][6]][layout[previous][7]], marker + 250);
                    } else {
                        int marker = (gameState.race.horses[idx].spriteId - 4) / 3;
                        if (marker >= 7) {
                            --marker;
                        }
                        gameState.slotX[marker] = (gameState.track.length - 1 - layout[previous][7] + layout[previous][6]) * (gameState.tileWidth + 2) / 2;
                        gameState.slotY[marker] = (layout[previous][6] + layout[previous][7]) * (gameState.tileHeight / 2 + gameState.tileHeight % 2 - 1) + this.height / 5;
                        cells[layout[previous][6]][layout[previous][7]] = GameState.appendSprite(cells[layout[previous][6]][layout[previous][7]], marker + 200);
                    }
                }
            }
            for (int idx = 3; idx >= 0; --idx) {
                if (gameState.race.horses[idx].money <= 0 && idx != gameState.race.playerIndex) continue;
                int position = horseList[idx].position;
                int step = horseList[idx].step;
                if (position != slot) continue;
                // The neighbouring slots on both sides, wrapped at both ends of layout, decide
                // which way the horse faces.
                int behind = position - step;
                int ahead = position + step;
                if (behind > layout.length - 1) {
                    behind = 0;
                } else if (behind < 0) {
                    behind = layout.length - 1;
                }
                if (ahead > layout.length - 1) {
                    ahead = 0;
                } else if (ahead < 0) {
                    ahead = layout.length - 1;
                }
                int direction;
                // Direction code: if the next slot is in the same row (field 7), it is 309 when
                // the next column is larger and 300 otherwise. A smaller next row gives 303.
                // Otherwise the previous slot decides between 309 and 300 in the same way, and
                // anything else gives 306. Each value is an offset into the horse's block of
                // spriteMapD.
                if (layout[ahead][7] == layout[position][7]) {
                    if (layout[ahead][6] - layout[position][6] > 0) {
                        direction = 309;
                    } else {
                        direction = 300;
                    }
                } else if (layout[ahead][7] - layout[position][7] < 0) {
                    direction = 303;
                } else if (layout[behind][7] == layout[position][7]) {
                    if (layout[behind][6] < layout[position][6]) {
                        direction = 309;
                    } else {
                        direction = 300;
                    }
                } else {
                    direction = 306;
                }
                // From phase 3 on, the player's horse is not stored in its cell here. Its code is
                // kept and placed after this loop, on the previous slot's cell when that slot is
                // in a higher-numbered row of the same column.
                if (gameState.race.phase >= 3 && idx == gameState.race.playerIndex) {
                    playerSprite = direction + gameState.race.horses[idx].id * 20;
                    if (layout[behind][7] > layout[position][7] && layout[behind][6] == layout[position][6]) {
                        playerCol = layout[behind][6];
                        playerRow = layout[behind][7];
                    } else {
                        playerCol = layout[slot][6];
                        playerRow = layout[slot][7];
                    }
                } else {
                    // Opponent code is direction + id*20; horse id 1 with direction 303 gives 323.
                    cells[layout[slot][6]][layout[slot][7]] = GameState.appendSprite(cells[layout[slot][6]][layout[slot][7]], direction + gameState.race.horses[idx].id * 20);
                }
            }
            // Adding 100 moves the player's code into the 400 range (323 becomes 423), so the
            // final pass draws it at the screen centre rather than at its cell.
            if (playerSprite >= 300) {
                cells[playerCol][playerRow] = GameState.appendSprite(cells[playerCol][playerRow], playerSprite + 100);
            }
        }
        // Final pass: rows in order and columns within each row, so cells drawn later overlap
        // those drawn earlier.
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
                if (cells[col][row] == null) continue;
                for (int k = 0; k < cells[col][row].length; ++k) {
                    short sprite = cells[col][row][k];
                    if (sprite < 100) {
                        // Only kind-0 layout entries draw. Owner field 5 is -1 or a horse slot; it
                        // becomes 0 or that horse's id + 1 to index spriteMapC, so a slot whose
                        // horse has id 2 uses spriteMapC[3].
                        if (layout[sprite][0] != 0) continue;
                        int owner = layout[sprite][5];
                        if (owner > -1) {
                            owner = gameState.race.horses[layout[sprite][5]].id;
                        }
                        if (++owner < 0) {
                            owner = 0;
                        }
                        if (spriteMapC[owner] >= 0) {
                            this.drawTrackSprite(g, this.images[spriteMapC[owner]], col, row, columns, rows, offsetX, offsetY, 5 - this.height / 5);
                        }
                        // Field 3 picks one of three image pairs; field 2 values of 0-2 select the
                        // second image of the pair, and any other value selects the first.
                        switch (layout[sprite][3]) {
                            case 1: {
                                if (layout[sprite][2] != 0 && layout[sprite][2] != 1 && layout[sprite][2] != 2) {
                                    this.drawTrackSprite(g, this.images[8], col, row, columns, rows, offsetX, offsetY, 5 - this.height / 5);
                                    break;
                                }
                                this.drawTrackSprite(g, this.images[9], col, row, columns, rows, offsetX, offsetY, 5 - this.height / 5);
                                break;
                            }
                            case 2: {
                                if (layout[sprite][2] != 0 && layout[sprite][2] != 1 && layout[sprite][2] != 2) {
                                    this.drawTrackSprite(g, this.images[6], col, row, columns, rows, offsetX, offsetY, 5 - this.height / 5);
                                    break;
                                }
                                this.drawTrackSprite(g, this.images[7], col, row, columns, rows, offsetX, offsetY, 5 - this.height / 5);
                                break;
                            }
                            case 3: {
                                if (layout[sprite][2] != 0 && layout[sprite][2] != 1 && layout[sprite][2] != 2) {
                                    this.drawTrackSprite(g, this.images[4], col, row, columns, rows, offsetX, offsetY, 5 - this.height / 5);
                                    break;
                                }
                                this.drawTrackSprite(g, this.images[5], col, row, columns, rows, offsetX, offsetY, 5 - this.height / 5);
                                break;
                            }
                            default:
                                break;
                        }
                        continue;
                    }
                    if (sprite < 200) {
                        // Scenery codes 100 and 101 never draw, and neither do entries that map to
                        // a negative image; image 137 is drawn 5 px lower than other scenery.
                        if (sprite <= 101 || spriteMapB[sprite - 100] < 0) continue;
                        if (this.images[spriteMapB[sprite - 100]] != null) {
                            if (spriteMapB[sprite - 100] == 137) {
                                g.drawImage(this.images[spriteMapB[sprite - 100]], (rows - 1 - row + col) * (gameState.tileWidth + 2) / 2 + offsetX + this.width / 2, (col + row) * (gameState.tileHeight / 2 - 1) + this.height / 5 + offsetY + this.height / 2 - -this.height / 5, 33);
                                continue;
                            }
                            g.drawImage(this.images[spriteMapB[sprite - 100]], (rows - 1 - row + col) * (gameState.tileWidth + 2) / 2 + offsetX + this.width / 2, (col + row) * (gameState.tileHeight / 2 - 1) + this.height / 5 + offsetY + this.height / 2 - (5 - this.height / 5), 33);
                            continue;
                        }
                        // A missing image is reported on standard output and skipped, so the
                        // remaining sprites still draw.
                        System.out.println(new StringBuffer().append("&&&&&&&&&&&&&&&&&&&&&&").append(spriteMapB[sprite - 100]).toString());
                        continue;
                    }
                    if (sprite < 250) {
                        // Markers anchored to a cell sit 4 px higher than other cell sprites.
                        this.drawTrackSprite(g, this.images[this.spriteMapE[sprite - 200]], col, row, columns, rows, offsetX, offsetY, 5 - this.height / 5 + 4);
                        continue;
                    }
                    if (sprite < 300) {
                        // Smoothed markers use the stored slot coordinates instead of the cell,
                        // with the same vertical adjustment as cell markers: height/5 - 9 px.
                        g.drawImage(this.images[this.spriteMapE[sprite - 250]], gameState.slotX[sprite - 250] + offsetX + this.width / 2, gameState.slotY[sprite - 250] + offsetY + this.height / 2 - 5 + this.height / 5 - 4, 33);
                        continue;
                    }
                    if (sprite < 400) {
                        // Opponent: the group's first entry is checked and the one after it drawn.
                        // Code 323 checks spriteMapD[23] and draws spriteMapD[24], which is image
                        // 57.
                        if (this.spriteMapD[sprite - 300] < 0) continue;
                        g.drawImage(this.images[this.spriteMapD[sprite - 300 + 1]], (rows - 1 - row + col) * (gameState.tileWidth + 2) / 2 + offsetX + this.width / 2, (col + row) * (gameState.tileHeight / 2 - 1) + this.height / 5 + offsetY + this.height / 2 - (5 - this.height / 5 + 4), 33);
                        continue;
                    }
                    if (sprite < 500) {
                        // Player: when focus display is on, the phase is 3, 4, or 9 with
                        // stageData[0] of 0, and the camera is not on the race's camera index,
                        // image 148 replaces the horse. Otherwise the image alternates every 500
                        // ms between the two entries after the group start, always at the screen
                        // centre.
                        if (gameState.showFocus && (gameState.race.phase == 3 || gameState.race.phase == 4 || gameState.race.phase == 9 && gameState.race.stageData[0] == 0) && gameState.cameraTarget != gameState.race.cameraIndex) {
                            g.drawImage(this.images[148], this.width / 2, this.height / 2 - 5 + this.height / 5 - 4, 33);
                            continue;
                        }
                        if (this.spriteMapD[sprite - 400] < 0) continue;
                        g.drawImage(this.images[this.spriteMapD[(int) (sprite - 400 + 1 + System.currentTimeMillis() / 500L % 2L)]], this.width / 2, this.height / 2 - 5 + this.height / 5 - 4, 33);
                    }
                }
            }
        }
    }
    /**
     * Projects the slot's cell using the culling step (odd tile heights rounded up) plus the track
     * origin, and adds 50 px to y. The test accepts x within one tile beyond each side of the
     * screen, and y between -height/2 - 50 and height/2 - 50 relative to the centre.
     */
    private boolean isHorseVisible(Graphics g, int slot) {
        boolean visible = false;
        int screenX = (gameState.track.length - 1 - gameState.race.layout[slot][7] + gameState.race.layout[slot][6]) * (gameState.tileWidth + 2) / 2 + gameState.trackOriginX;
        int screenY = (gameState.race.layout[slot][7] + gameState.race.layout[slot][6]) * (gameState.tileHeight / 2 + gameState.tileHeight % 2 - 1) + this.height / 5 + gameState.trackOriginY + 50;
        if (screenX > -this.width / 2 - gameState.tileWidth && screenX < this.width / 2 + gameState.tileWidth && screenY > -this.height / 2 && screenY < this.height / 2) {
            visible = true;
        }
        return visible;
    }
    /**
     * Draws the image HCENTER|BOTTOM at the cell's projected position, moved to the screen centre
     * and raised by lift. Callers pass 5 - height/5, so at height 160 the constant part of y is 32
     * + 80 - 5 + 32 = 139 px, plus (col+row)*step and offsetY.
     */
    private final void drawTrackSprite(Graphics g, Image image, int col, int row, int columns, int rows, int offsetX, int offsetY, int lift) {
        g.drawImage(image, (rows - 1 - row + col) * (gameState.tileWidth + 2) / 2 + offsetX + this.width / 2, (col + row) * (gameState.tileHeight / 2 - 1) + this.height / 5 + offsetY + this.height / 2 - lift, 33);
    }
}
