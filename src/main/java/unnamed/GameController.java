/*
 * Keeps the shared state of a board game: text tables, the current menu, map scroll offsets, dice
 * animation values, the ranking table and the board object. switchPage is the central step. It
 * lowers pageReady, stops sound and prepares state for the target page, such as menu options, map
 * tables or a new game's seating, then records the previous and current page. onMenuSelect turns
 * menu option codes into settings changes and page switches. Settings and the saved game go
 * through GameCanvas record helpers in the "monopoly" store, in record 1 and record 2. Page 0 must
 * load mapData before page 9 starts a new game.
 */
package unnamed;

import game.GameMIDlet;

import java.util.Random;

public final class GameController {

    public GameMIDlet midlet;
    /**
     * Must be assigned before switchPage or resetGame runs, because both call it without a null
     * check.
     */
    public GameCanvas canvas;
    /**
     * Must be assigned before startPlayerMove, which writes its moveStartTime.
     */
    public GameLoop timer;
    /**
     * Page 15 copies each player's money into resultValues when this is true, and each player's
     * lastChoice when it is false.
     */
    public boolean fastMode = false;
    /**
     * False for the whole of a switchPage call and true again once the new page is recorded, so
     * other code can tell whether a switch is in progress.
     */
    public boolean pageReady = true;
    public boolean paintEnabled = true;
    public int currentPage = 0;
    public int previousPage = 0;
    public int infoPage = 0;
    public boolean hasSaved = false;
    public boolean ready = true;
    public long startTime;
    /**
     * Toggled between 0 and 100 by option 4, scaled by 70 in playSound, and stored as the first
     * field of the settings record.
     */
    public int volume = 100;
    /**
     * Map scroll position. It is the negated tile position of the square in view, so a square
     * further right gives a more negative offset.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Start point of the scroll that startPlayerMove sets up; targetX and targetY hold its end
     * point.
     */
    public int previousOffsetX = 0;
    public int previousOffsetY = 0;
    public int targetX = 0;
    public int targetY = 0;
    /**
     * Set on page 9 to the width of canvas image 101.
     */
    public int viewMargin = 0;
    public boolean isBlocked = false;
    /**
     * Each row is a pair of square indices. A step between the two is blocked in either direction,
     * so 15 to 16 and 16 to 15 both set isBlocked. The pair {56, 0} covers the step between square
     * 56 and square 0.
     */
    public int[][] monsterBlockRoad = {
        {15, 16},
        {54, 55},
        {56, 0}
    };
    /**
     * Option codes of the menu on screen. For the main menus a code indexes menuItems and mytip,
     * and onMenuSelect acts on the same code.
     */
    public int[] menuOptions = null;
    /**
     * Parallel to menuOptions: entry i says whether option i can be chosen.
     */
    public boolean[] menuEnabled = null;
    public int menuCursor = 0;
    /**
     * Indexed by option code. Codes 0 to 3 are the four characters, so the same value is both a
     * menu code and a character id.
     */
    public String[] menuItems = new String[12];
    public String[] mytip = new String[12];
    public String[] labels = new String[8];
    public MonopolyGame board = new MonopolyGame();
    public boolean dirty = false;
    /**
     * Last text built by buildMessage. It is replaced only when the new text differs, and
     * needsWrap is then set.
     */
    public String eventText = "";
    /**
     * Templates indexed by event number. Each '@' marks where buildMessage inserts the next
     * replacement string.
     */
    public String[] messages = new String[64];
    public String[] buildingNames = new String[4];
    public String[] magnateNames = new String[9];
    public String[] magnateAbilities = new String[9];
    public String[] cardNames = new String[12];
    public String[] cardEffects = new String[12];
    public int[] magnateMoney = new int[9];
    public int[] magnateLevels = new int[9];
    public int selectedCharacter = 0;
    /**
     * Loaded from "/map.dat" on page 0. Its length is passed to GameCanvas.tileX when the view is
     * placed on a square.
     */
    public byte[][] mapData = null;
    public byte[][] buildingMap = null;
    /**
     * The character tables are indexed by character id 0 to 3, the value stored in each player's
     * nameIndex.
     */
    public String[] characterSurnames = new String[4];
    public int[] characterAges = new int[4];
    public String[] characterDescriptions = new String[4];
    /**
     * Used on page 9 as the aiLevel of every seat whose character the user did not choose.
     */
    public int[] characterLevels = new int[4];
    public int[] characterMoney = new int[4];
    /**
     * Display name for each board square, indexed by square number.
     */
    public String[] square = new String[57];
    public SoundPlayer sound;
    /**
     * Resource paths indexed by sound id. For example, playSound with id 11 plays "/openning".
     */
    public static String[] soundfiles = new String[17];
    /**
     * -1 means nothing is selected; resetGame restores that value.
     */
    public int selectedItem = -1;
    public int pendingCount = 0;
    public boolean needsReload = false;
    public int idleTicks = 0;
    public int infoTextHeight = 120;
    public int menuPosition = 0;
    public int pauseCursor = 0;
    /**
     * The dice arrays hold two entries each, one per die.
     */
    public int[] diceX = {140, 110};
    public int[] diceY = {170, 140};
    public int diceTotal = 0;
    public boolean[] diceThrown = {true, true};
    public boolean diceDone = true;
    public int[] diceStep = new int[2];
    public long lastKeyTime = 0L;
    public int[] diceStartSpeed = {50, 70};
    public long[] dicePhaseStart = {0L, 0L};
    public long[] dicePhase = {1000L, 1000L};
    public int[] diceDirectionX = {1, 1};
    public int[] diceDirectionY = {1, 1};
    public int[] diceOffsetX = {0, 0};
    public int[] diceOffsetY = {0, 0};
    public int[] diceFaces = {0, 0};
    public int[] diceSpeed = {0, 0};
    public boolean animating = false;
    public int animStep = 0;
    public int playerCount = 2;
    public int animFrame = 0;
    public int[] ownedCounts = new int[4];
    public boolean showDetail = false;
    public String[] texts = new String[2];
    public String audioTitle = new String();
    public String creditText = new String();
    public String instructionText = new String();
    public String rankingTitle = new String();
    public String resultTitle = new String();
    public String roundLabel = new String();
    public String moneyLabel = new String();
    public String[] modeNames = new String[4];
    public String[] pauseMenu = new String[3];
    public String cardShopTitle = new String();
    public String noCardText = new String();
    public int altercursor = -1;
    public int scrollOffset = 0;
    public boolean newGame = true;
    public int scrollIndex = 0;
    /**
     * Filled on page 15 with each seat's character id. resultValues holds the matching value for
     * each seat.
     */
    public int[] resultPlayers = new int[4];
    public int[] resultValues = new int[4];
    /**
     * Ranking scores kept in ascending order. The initial 999 entries are pushed down by any score
     * below 999 that sortRanking inserts.
     */
    public int[] rankScores = {999, 999, 999, 999, 999, 999, 999, 999};
    /**
     * Character id for each entry of rankScores, at the same index.
     */
    public int[] rankCharacters = {0, 1, 2, 3, 0, 1, 2, 3};
    public int highlightIndex = -1;
    public int subMode = 0;
    public boolean needsWrap = false;
    public int messageBoxLength = 0;
    public int selectedSlot = 0;
    public int modeIndex = 0;
    public int lastSoundKey = -1;
    public int selectedPlayer = -1;
    public boolean rankingShown = false;
    public boolean gameOver = false;
    /**
     * One shared generator seeded from the clock, so each run draws a different sequence.
     */
    public static Random random = new Random(System.currentTimeMillis());

    public GameController() {
        // initcharacters must run before inittexts, because inittexts copies characterSurnames and
        // characterDescriptions into menuItems and mytip.
        initcharacters();
        inittexts();
        initsound();
    }

    /**
     * Creates the player and fills the path table. Each path's index is the sound id that
     * playSound expects.
     */
    private void initsound() {
        this.sound = new SoundPlayer();
        soundfiles[0] = "/badevent";
        soundfiles[1] = "/cancel";
        soundfiles[2] = "/chance";
        soundfiles[3] = "/choosemenuitem";
        soundfiles[4] = "/construct";
        soundfiles[5] = "/destiny";
        soundfiles[6] = "/gameover";
        soundfiles[7] = "/goodevent";
        soundfiles[8] = "/menuclickup";
        soundfiles[9] = "/movedone";
        soundfiles[10] = "/moveine";
        soundfiles[11] = "/openning";
        soundfiles[12] = "/payrent";
        soundfiles[13] = "/roll";
        soundfiles[14] = "/rollfinish";
        soundfiles[15] = "/usecard";
        soundfiles[16] = "/win";
    }

    /**
     * Every character starts with 10000 money. Levels 2 to 5 become the aiLevel of
     * computer-controlled seats.
     */
    private void initcharacters() {
        this.characterSurnames[0] = " May ";
        this.characterAges[0] = 23;
        this.characterDescriptions[0] = "A girl who is Beautiful, enthusiastic, optimistic, and with a river-like black long hair!";
        this.characterLevels[0] = 2;
        this.characterMoney[0] = 10000;
        this.characterSurnames[1] = " Cathy ";
        this.characterAges[1] = 25;
        this.characterDescriptions[1] = "A professional lady with trendy curl hair, who is clever and competent, but also a little bit Stubborn, indomitable.";
        this.characterLevels[1] = 4;
        this.characterMoney[1] = 10000;
        this.characterSurnames[2] = " Andy ";
        this.characterAges[2] = 28;
        this.characterDescriptions[2] = "A fiery-spirited boy, who has a sense of honor and justice.";
        this.characterLevels[2] = 3;
        this.characterMoney[2] = 10000;
        this.characterSurnames[3] = " Anthony ";
        this.characterAges[3] = 23;
        this.characterDescriptions[3] = "A gentle and polite boy with a pair of glasses, who is soft-hearted, but irresolute and hesitant.";
        this.characterLevels[3] = 5;
        this.characterMoney[3] = 10000;
    }

    /**
     * Mode 0 builds a new array from the first column of each optionTable row. Modes 1 and 4 to 7
     * take board.options itself, so later changes to that array show in the menu. Mode 3 gives the
     * eleven values 2 through 12.
     */
    public final void refreshOptions() {
        this.menuCursor = 0;
        // Modes not listed, such as 2, leave menuOptions unchanged. menuCursor is still reset to 0
        // for them.
        switch (this.board.optionMode) {
            case 0:
                menuOptions = new int[this.board.optionTable.length];
                for (int i = 0; i < this.board.optionTable.length; i++) {
                    this.menuOptions[i] = this.board.optionTable[i][0];
                }
                break;
            case 1:
                menuOptions = this.board.options;
                break;
            case 3:
                menuOptions = new int[]{2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                menuOptions = this.board.options;
                break;
        }
    }

    /**
     * Fills every display table. menuItems 0 to 3 and mytip 0 to 3 copy the character names and
     * descriptions, so initcharacters must fill those first.
     */
    public final void inittexts() {
        labels[0] = "Character";
        labels[1] = "On";
        labels[2] = "Off";
        labels[3] = "Menu";
        labels[4] = "Confirm exit??";
        labels[5] = "Setting";
        labels[6] = "Introduction";
        labels[7] = "Credit";
        audioTitle = " Audio Setting";
        cardShopTitle = "Card shop";
        modeNames[0] = "Dicing";
        modeNames[1] = "Card";
        modeNames[2] = "Info.";
        modeNames[3] = "Menu";
        pauseMenu[0] = "Continue";
        pauseMenu[1] = "Back to Menu";
        pauseMenu[2] = "Exit";
        rankingTitle = "Ranking";
        resultTitle = "Result";
        roundLabel = "Round";
        moneyLabel = "Money";
        noCardText = "No card";
        instructionText = "In order to start the game, users can choose 1 out of the 4 characters. Users need to dice every round, and by referring to the dicing result, users can move forward on the map. If you stepped onto a land, which is still not yet bought by others, then you can buy it! After buying the land, you can choose to have some kind of construction on it, the land you bought can bring you huge amount of income!\n\n遊戲玩法Game Instruction:\n Directional Key pointing upward/ any Number key 2:\n Mouse pointing upward to move down/or Press 8 to move down \n Left key/Number4 :\n Mouse moving left \n Right key. Number 6:\n Mouse Moving right \n Left soft key/ number key5:\n confirm \n Right Soft key:\n Cancel/ Stop";
        creditText = "This game is produced and designed by Acme Studio Co. Ltd\n\n Copyright:(c)2006 ACME STUDIO LTD\n\n Production Team:\n Game Design:\nJANE DOE\nRICHARD ROE\n\n Programmer:\nRICHARD ROE\nMARY MAJOR\nSAM TAYLOR\n\n Art Designer:\nROBIN GRAY\nCASEY BLUE\n\n Audio Director :\nLaLaLaBand\n\n Company's website :\nwww.studio.example";
        // The two text pages use the Introduction and Credit labels as titles.
        texts[0] = labels[6];
        texts[1] = labels[7];
        menuItems[0] = characterSurnames[0];
        mytip[0] = characterDescriptions[0];
        menuItems[1] = characterSurnames[1];
        mytip[1] = characterDescriptions[1];
        menuItems[2] = characterSurnames[2];
        mytip[2] = characterDescriptions[2];
        menuItems[3] = characterSurnames[3];
        mytip[3] = characterDescriptions[3];
        // Starts as the "On" label; onMenuSelect option 4 swaps it with "Off" as the volume is
        // toggled.
        menuItems[4] = labels[1];
        mytip[4] = "Please press confirm key to turn on/off the audio.";
        menuItems[5] = "Continue";
        mytip[5] = "Continue the game played last time";
        menuItems[6] = "Restart";
        mytip[6] = "Start a New game, the record will be deleted.";
        menuItems[7] = "Instruction";
        mytip[7] = "If you want to know how to play the game, please press here!";
        menuItems[8] = "Setting";
        // The Setting tip reuses the audio tip text.
        mytip[8] = mytip[4];
        menuItems[9] = "Exit";
        mytip[9] = " Confirm exit?";
        menuItems[10] = "Enter";
        mytip[10] = "Start game";
        menuItems[11] = "Ranking";
        mytip[11] = "Game Ranking.";
        // Each '@' is filled in order by buildMessage. For example, messages[3] with replacement
        // "5" reads "Dicing 5 point".
        messages[0] = "Oh! Great! I passed the starting point! I can get the salaries @!";
        messages[1] = "@ bankruptcy!";
        messages[2] = "@ win!";
        messages[3] = "Dicing @ point";
        messages[4] = "Moving, still @ left.";
        messages[5] = "@ Use $@ to buy @";
        messages[6] = "@ pay @ for rent @";
        messages[7] = "@ start @ construction in @";
        messages[8] = "@ go to the prison.";
        messages[9] = "@ is in the prison, and he/she will still stay for @ round!";
        messages[10] = "Haha, @ is in prison, I don't need to pay the rent!";
        messages[11] = "@ Time for double-six, I can dice one more time next round!";
        messages[12] = "Oh! Dice for a triple-six, you need to go to the prison!";
        messages[13] = "@ followed by @ Magnate!";
        messages[14] = "@ Magnate is leaving @";
        messages[15] = "@ magnate is helping, he/she can:@";
        messages[16] = "@";
        messages[17] = "@ bought @!";
        messages[18] = "@ used @!";
        messages[19] = "@ defeat @ by @!";
        messages[20] = "@ got @!";
        messages[21] = "Are you sure to use $@ to buy @?";
        messages[22] = "Are you sure to use $@ for @ to build @?";
        messages[23] = "Are you sure to use @ in order not to be put in the prison?";
        messages[24] = "Are you sure to leave the prison with $@?";
        messages[25] = "Government announced the Funnyland Project; the transport station's income will rise for 10 times!";
        messages[26] = "Government announced the West-kowloon Project, the west-kowloon land's price will rise for 10 times!";
        messages[27] = "@ wins the horse-racing competition and gets $@!";
        messages[28] = "@ wins the Mark six consolation prize, gets $@!";
        messages[29] = "The thief break into  @'s home and stole @ card!";
        messages[30] = "@ gets a @card from fortune teller!";
        messages[31] = "Your friend gets married, use $@ to buy them a present!";
        messages[32] = "SARS is coming back…! The economy is deteriorating, level down for all buildings!";
        messages[33] = "The Hong Kong Football Team entered the world cup matches! Level up for all buildings!";
        messages[34] = "@ throws rubbish on the floor, pay $@ for penalty!";
        messages[35] = "feng shui master is giving guidance to @ and building a @!";
        messages[36] = "@'s @ zone is overcrowded with pornographic business, level down to @ as penalty!";
        messages[37] = "Stock markets private news! You get a good chance! Your friend, who is a stock market manager, asks you to buy XX Company's stock share with him/her, will you join him/her?";
        messages[38] = "Wah! There is a stack of money on the floor, are you sure to take it for yourself?";
        messages[39] = "Woo! There is a pretty woman asks you to have a drink with her in a pub, are you sure to join her?";
        messages[40] = "When you are walking around the ferry pier, you discover that there is a boy is falling into the sea, are you willing to jump into the sea and bring him back onto the land?";
        messages[41] = "When you are traveling back home by MTR, you discovered there is a old man/ woman are standing on the MTR, because there are too many people on the MTR, Will you offer your seat to him/her voluntarily?";
        messages[42] = "Oh! The Stock share's price rises, but you haven't bought before, so you are blamed by your friend! You Lose $1000!";
        messages[43] = "The Stock share's price falls, your friend thanks for your help, and give you $1000 for award.";
        messages[44] = "Share's price rises, you gain $2000!";
        messages[45] = "Share's price falls, you lose $2000!";
        messages[46] = "Being not greedy, you can dice for one more time!";
        messages[47] = "Wah! You get the best citizen award! You can get a special pardon card!";
        messages[48] = "Fall into a fraud, you lose $2000";
        messages[49] = "Pick up treasure from the floor, you Gain $3000";
        messages[50] = "Feeling regret for your behavior, you lose $1000";
        messages[51] = "Meet your dream girl/ man soon; you can get help from Magnate Miss Hong Kong.";
        messages[52] = "Fall into the sex fraud, Loses $2000";
        messages[53] = "Woo! You are very popular among girls/ boys; you can dice for one more time!";
        messages[54] = "It is just a nightmare, but luckily it inspires your working, you earn $1000.";
        messages[55] = "Being beaten up by others, you lose $1500 for medical treatment.";
        messages[56] = "Being so brave, you can get a special pardon card!";
        messages[57] = "Having spasms without reasons and getting drown, you lose $1000 for medical treatment.";
        messages[58] = "Your wallet is stolen by the thief, you lose $1500";
        messages[59] = "Wah! You have got enough rest, it makes you look so smart, and you can dice one more time";
        messages[60] = "That old man is Vincent Lee! You can get help from him!";
        messages[61] = "Oh! You Offer your seat to others, but you loss your balance, and fall on a girl! You are now being arrested, by the reason of molest others sexually…";
        messages[62] = "@ win $@ by using the jockey club card!";
        messages[63] = "@ is kidnapped by others, so he/she will stay here fore @ round!";
        // Indexed by building level 0 to 3.
        buildingNames[0] = "Flat ground";
        buildingNames[1] = "Old Building";
        buildingNames[2] = "Mansion";
        buildingNames[3] = "Hotel";
        magnateNames[0] = "Uncle Luk";
        magnateNames[1] = "Yip Fun";
        magnateNames[2] = "Financial secretary";
        magnateNames[3] = "Vincent Lee";
        magnateNames[4] = "Bin Laden";
        magnateNames[5] = "Flu";
        magnateNames[7] = "Evil Fox";
        magnateNames[6] = "Miss Hong Kong";
        magnateNames[8] = "The head of Gangland";
        magnateAbilities[0] = "Half down the expenditure";
        magnateAbilities[1] = "Occupy others' land forcibly";
        magnateAbilities[2] = "Double the income";
        magnateAbilities[3] = "Building automatically";
        magnateAbilities[4] = "No need to pay for the passing fees, and you can root out the land, to make a new level grounds that doesn't belong to anyone.";
        magnateAbilities[5] = "Sorry! You cannot buy a land or do any construction!";
        magnateAbilities[7] = "If you double your expenditure, you can move twice in one round!";
        magnateAbilities[6] = "You can move twice in 1 round!";
        magnateAbilities[8] = "You can ask all users to give you the amount of money, which is 100 times of the dice result!";
        square[0] = "Start";
        square[1] = "Berlin";
        square[2] = "London";
        square[3] = "Washington D.C.";
        square[4] = "Paris";
        square[5] = "Dilemma";
        square[6] = "Brussels";
        square[7] = "Tokyo";
        square[8] = "Prison";
        square[9] = "Beijing";
        square[10] = "Buenos Aires";
        square[11] = "Moscow";
        square[12] = "Dublin";
        square[13] = "The Park";
        square[14] = "Kuala Lumpur";
        square[15] = "Jerusalem";
        square[16] = "MTR";
        square[17] = "Copenhagen";
        square[18] = "Cairo";
        square[19] = "Helsinki";
        square[20] = "KCRC";
        square[21] = "Amsterdam";
        square[22] = "Yangon";
        square[23] = "Vienna";
        square[24] = "The sudden Weekly";
        square[25] = "Bucharest";
        square[26] = "Brasila";
        square[27] = "Card Shop";
        square[28] = "Prague";
        square[29] = "TaiPei";
        square[30] = "West Rail";
        square[31] = "Ottawa";
        square[32] = "Lima";
        square[33] = "Seoul";
        square[34] = "Dilemma";
        square[35] = "Canberra";
        square[36] = "Birut";
        square[37] = "Ma on Shan Railway";
        square[38] = "Pyongyang";
        square[39] = "Lisbon";
        square[40] = "Police Station";
        square[41] = "Warsaw";
        square[42] = "Card Shop";
        square[43] = "Phnom Penh";
        square[44] = "New Delhi";
        square[45] = "Dilemma";
        square[46] = "Oslo";
        square[47] = "Male";
        square[48] = "Light Rail";
        square[49] = "Manila";
        square[50] = "The sudden Weekly";
        square[51] = "Rome";
        square[52] = "Park";
        square[53] = "Bangkok";
        square[54] = "Athens";
        square[55] = "Bangkok";
        square[56] = "Vienna";
        // The card arrays are replaced by new arrays of twelve, so the arrays made in the field
        // initializers are dropped. cardNames and cardEffects pair up by index.
        cardNames = new String[]{"Gamble", "Thieves", "Communism", "hegemonic", "pardon", "Terrorist", "Prosperous", "Kidnapping", "Jockey Club", "Flash", "Maze", "Sex Allurement"};
        cardEffects = new String[]{"You can decide the next dice result by yourself!", "Grab a function card from other competitors!", "Divide the Amount of money equally.", "Buy others' land and building by forse.", "No need to be put in the prison.", "All the lands are level down to flat land.", "All the buildings level up for 1 floor.", "You can make one of your competitors to stop for 3 rounds, and he/she cannot receive any passing fees from others.", "You can have income that is 100 times of the dice result.", "You can move to a place on the map randomly.", "You can make your competitors to go in opposite direction in the next round.", "You can make your competitors to stop from buying lands and having construction in the next round."};
    }

    /**
     * Page-specific setup runs between the two track lookups. previousPage and currentPage change
     * only after setup, so code that runs during setup still sees the old page in currentPage.
     */
    public final void switchPage(int pageNumber) {
        canvas.serviceRepaints();
        System.gc();
        // Stays false until setup ends, so a paint or key handler that checks it can skip the
        // half-built page.
        pageReady = false;
        // Any exception is swallowed, including an index past the end of canvas.track, so a page
        // with no track entry just skips showScreen.
        try {
            if (canvas.track[pageNumber] != null) {
                canvas.showScreen(canvas.track[pageNumber]);
            }
        } catch (Exception e) {
        }
        // Stopping here, before setup, lets pages 1 and 5 start the opening sound fresh.
        stopSound();
        switch (pageNumber) {
            case 0:
                // Page 0 loads the map tables that page 9 later relies on through mapData.length.
                mapData = MonopolyGame.loadResourceTable("/map.dat");
                buildingMap = MonopolyGame.loadResourceTable("/building.dat");
                break;
            case 1:
                playSound((short) 11, 1);
                break;
            case 2:
                // subMode 0 shows Enter, Instruction, Ranking, Setting and Exit. Option 10 sets
                // subMode 1, and page 2 then offers Continue, enabled only when hasSaved is true,
                // and Restart.
                if (subMode == 0) {
                    setOptions(new int[]{10, 7, 11, 8, 9}, new boolean[]{true, true, true, true, true});
                } else {
                    setOptions(new int[]{5, 6}, new boolean[]{hasSaved, true});
                }
                break;
            case 3:
                // resetGame() resets the canvas and selection before the page opens, and the dice
                // result is cleared.
                resetGame();
                this.infoPage = 0;
                break;
            case 5:
                playSound((short) 11, 1);
                // The codes 0 to 3 are the four characters, all selectable.
                setOptions(new int[]{0, 1, 2, 3}, new boolean[]{true, true, true, true});
                break;
            case 6:
                // The settings page holds only the audio toggle, code 4.
                setOptions(new int[]{4}, new boolean[]{true});
                break;
            case 8:
                this.pauseCursor = 0;
                break;
            case 9:
                viewMargin = GameCanvas.images[101].getWidth();
                // When option 5 has loaded a saved game, newGame is false, so the loaded board and
                // the current view are kept and no seating is drawn.
                if (newGame) {
                    board.startGame(0, 4);
                    // shuffle the four characters into a random seating order
                    int[] order = new int[4];
                    int pick = 0;
                    for (int seat = 0; seat < order.length; seat++) {
                        boolean duplicate = true;
                        while (duplicate) {
                            pick = randomInt(0, 4);
                            duplicate = false;
                            for (int i = 0; i < seat; i++) {
                                if (pick == order[i]) {
                                    duplicate = true;
                                }
                            }
                        }
                        order[seat] = pick;
                        System.out.println(new StringBuffer().append("player: ").append(order[seat]).toString());
                    }
                    for (int v1 = 0; v1 < order.length; v1++) {
                        // Each seat starts on square 0 with its character's money and level.
                        board.players[v1].nameIndex = order[v1];
                        board.players[v1].cursor = 0;
                        // The character the user chose gets aiLevel 0, and every other seat gets
                        // that character's characterLevels value.
                        if (board.players[v1].nameIndex == selectedCharacter) {
                            board.players[v1].aiLevel = 0;
                        } else {
                            board.players[v1].aiLevel = characterLevels[order[v1]];
                        }
                        // money is seeded from characterMoney, so every seat starts at 10000.
                        board.players[v1].money = characterMoney[order[v1]];
                    }
                    System.out.println(new StringBuffer().append("currentPlayer: ").append(board.currentPlayer).toString());
                    // Centres the view on square 0. Columns 6 and 7 of a board row are the
                    // square's map coordinates, and the tile position is negated to give the
                    // scroll offset.
                    this.offsetX = -GameCanvas.tileX(board.board[0][6], board.board[0][7], mapData.length);
                    this.offsetY = -GameCanvas.tileY(board.board[0][6], board.board[0][7]);
                    // Setting previous, current and target to the same point means no scroll
                    // animation is pending when the game opens.
                    this.previousOffsetX = this.offsetX;
                    this.previousOffsetY = this.offsetY;
                    this.targetX = this.offsetX;
                    this.targetY = this.offsetY;
                    this.newGame = false;
                }
                break;
            case 11:
                {
                    System.out.println(new StringBuffer().append("Board.alloptions exists?:").append((board.optionTable != null)).toString());
                    System.out.println(new StringBuffer().append("Board.alloptions length?:").append(board.optionTable.length).toString());
                    System.out.println(new StringBuffer().append("Board.alloptions type?:").append(board.optionMode).toString());
                    System.out.println(new StringBuffer().append("Board.roundstep?:").append(board.state).toString());
                    // An option is enabled only when the second column of its row is above 0. The
                    // option code comes from the first column.
                    boolean[] v3 = new boolean[board.optionTable.length];
                    int[] v4 = new int[board.optionTable.length];
                    for (int v2get = 0; v2get < board.optionTable.length; v2get++) {
                        if (board.optionTable[v2get][1] > 0) {
                            v3[v2get] = true;
                        } else {
                            v3[v2get] = false;
                        }
                        v4[v2get] = board.optionTable[v2get][0];
                    }
                    setOptions(v4, v3);
                    // The cursor and the scroll position both restart at the top of the option
                    // list.
                    this.menuCursor = 0;
                    this.scrollOffset = 0;
                    break;
                }
            case 13:
                {
                    boolean[] v3 = new boolean[board.optionTable.length];
                    for (int v2get = 0; v2get < board.optionTable.length; v2get++) {
                        v3[v2get] = true;
                        if (board.optionTable[v2get][0] == 0) {
                            v3[v2get] = false;
                        }
                    }
                    this.menuCursor = 0;
                    break;
                }
            case 14:
                // The ranking page and the result page both start at position 0.
                this.menuPosition = 0;
                break;
            case 15:
                this.menuPosition = 0;
                // Seat order follows board.players, so resultPlayers[i] and resultValues[i]
                // describe the same seat.
                resultPlayers = new int[]{board.players[0].nameIndex, board.players[1].nameIndex, board.players[2].nameIndex, board.players[3].nameIndex};
                // The result page shows turns when fastMode is set, and lastChoice
                // otherwise.
                if (fastMode) {
                    resultValues = new int[]{board.players[0].money, board.players[1].money, board.players[2].money, board.players[3].money};
                    break;
                }
                resultValues = new int[]{board.players[0].lastChoice, board.players[1].lastChoice, board.players[2].lastChoice, board.players[3].lastChoice};
                break;
            case 16:
                // Counts owned squares per seat. Column 5 holds the owner, and values outside 0 to
                // 3 are not counted. The last board row is skipped. For example, owners {0, 2, 0,
                // -1} give {2, 0, 1, 0}.
                this.ownedCounts = new int[]{0, 0, 0, 0};
                for (int v2get = 0; v2get < board.board.length - 1; v2get++) {
                    if (board.board[v2get][5] > -1 && board.board[v2get][5] < 4) {
                        ownedCounts[board.board[v2get][5]]++;
                    }
                }
                break;
            default:
                break;
        }
        // The track lookup runs a second time after setup, with the same tolerance for a missing
        // entry.
        try {
            if (canvas.track[pageNumber] != null) {
                canvas.showScreen(canvas.track[pageNumber]);
            }
        } catch (Exception e) {
        }
        // previousPage is recorded before currentPage is overwritten, so it holds the page the user
        // just left.
        this.previousPage = this.currentPage;
        this.currentPage = pageNumber;
        // Cleared again only by the next switchPage call.
        pageReady = true;
        System.out.println(new StringBuffer().append("CompleteSwitchPage ").append(pageReady).toString());
    }

    /**
     * soundID indexes soundfiles. The level passed on is 70 times the volume, so full volume sends
     * 7000 and muted sends 0.
     */
    public final void playSound(short soundID, int loopCount) {
        sound.play(soundfiles[soundID], loopCount, 70 * volume);
    }

    public final void stopSound() {
        sound.stop();
    }

    /**
     * Stores both arrays without copying them. A null bools makes every option enabled. A non-null
     * bools should be as long as ints, since the two are read in parallel. The cursor always
     * returns to the first option.
     */
    public final void setOptions(int[] ints, boolean[] bools) {
        this.menuOptions = ints;
        if (bools == null) {
            menuEnabled = new boolean[menuOptions.length];
            for (int i = 0; i < menuOptions.length; i++) {
                menuEnabled[i] = true;
            }
        } else {
            menuEnabled = bools;
        }
        this.menuCursor = 0;
    }

    /**
     * key is an option code from menuOptions. Codes 0 to 3 choose a character and start a new game
     * on page 9. Code 5 continues a saved game. The other codes open pages or toggle audio, and
     * codes not listed do nothing.
     */
    public final void onMenuSelect(int key) {
        switch (key) {
            case 0:
                selectedCharacter = 0;
                // newGame true makes page 9 draw a fresh seating and reset the board.
                newGame = true;
                switchPage(9);
                break;
            case 1:
                selectedCharacter = 1;
                newGame = true;
                switchPage(9);
                break;
            case 2:
                selectedCharacter = 2;
                newGame = true;
                switchPage(9);
                break;
            case 3:
                selectedCharacter = 3;
                newGame = true;
                switchPage(9);
                break;
            case 4:
                // Any non-zero volume counts as on, so the toggle always lands on exactly 0 or
                // 100.
                if (volume > 0) {
                    volume = 0;
                    menuItems[4] = labels[2];
                } else {
                    volume = 100;
                    menuItems[4] = labels[1];
                }
                break;
            case 5:
                // loadGame runs before the switch and newGame is set false, so page 9 keeps the
                // loaded board. If no save loads, the board keeps whatever state it already had.
                loadGame();
                newGame = false;
                switchPage(9);
                break;
            case 6:
                switchPage(5);
                break;
            case 7:
                switchPage(3);
                break;
            case 8:
                switchPage(6);
                break;
            case 9:
                switchPage(7);
                break;
            case 10:
                // Reopens page 2 with subMode 1, which shows the Continue and Restart options.
                subMode = 1;
                switchPage(2);
                break;
            case 11:
                switchPage(14);
                break;
        }
    }

    /**
     * chrid indexes board.players. The scroll target is the square in that player's cursor.
     */
    public final void startPlayerMove(int chrid) {
        int index = this.board.players[chrid].cursor;
        // Resetting moveStartTime starts the scroll timing from now.
        this.timer.moveStartTime = System.currentTimeMillis();
        // The scroll starts from the current view and ends on the player's current square.
        this.previousOffsetX = this.offsetX;
        this.previousOffsetY = this.offsetY;
        // The same negated tile mapping as page 9, so the end point of the scroll lines up with
        // the square the view starts on.
        this.targetX = -GameCanvas.tileX(this.board.board[index][6], this.board.board[index][7], this.mapData.length);
        this.targetY = -GameCanvas.tileY(this.board.board[index][6], this.board.board[index][7]);
    }

    // Sets isBlocked when the step between the two squares (wrapping around the board) is a blocked road.
    public final void checkNeighbours(int currentplot, int destplot) {
        this.isBlocked = false;
        if (currentplot < 0) {
            currentplot = this.board.board.length - 1;
        } else if (currentplot >= this.board.board.length) {
            currentplot = 0;
        }
        if (destplot < 0) {
            destplot = this.board.board.length - 1;
        } else if (destplot >= this.board.board.length) {
            destplot = 0;
        }
        // Returns at the first matching pair. isBlocked stays false when no pair matches.
        for (int i = 0; i < this.monsterBlockRoad.length; i++) {
            if ((currentplot == this.monsterBlockRoad[i][0] && destplot == this.monsterBlockRoad[i][1]) || (currentplot == this.monsterBlockRoad[i][1] && destplot == this.monsterBlockRoad[i][0])) {
                this.isBlocked = true;
                return;
            }
        }
    }

    // Inserts the winner's result into the sorted ranking table, shifting lower entries down.
    public final void sortRanking() {
        int score = this.board.turnCount;
        // The ranked character is the nameIndex of the player whose index is stored in
        // eventData[7].
        int character = this.board.players[this.board.eventData[7]].nameIndex;
        for (int i = 0; i < this.rankScores.length; i++) {
            if (this.rankScores[i] > score) {
                int oldScore = this.rankScores[i];
                this.rankScores[i] = score;
                score = oldScore;
                int oldCharacter = this.rankCharacters[i];
                this.rankCharacters[i] = character;
                character = oldCharacter;
            }
        }
    }

    /**
     * Any exception is swallowed, so a failed write leaves the stored record as it was and gives
     * no signal.
     */
    public final void saveSettings() {
        try {
            // The record layout is "volume|s0|...|s7|c0|...|c7|", which is 17 fields in record 1
            // of the "monopoly" store. loadSettings reads the fields back in this exact order, so
            // both methods must change together.
            String strSave = new StringBuffer().append(String.valueOf(this.volume)).append("|").toString();
            for (int i = 0; i < 8; i++) {
                strSave = new StringBuffer().append(strSave).append(this.rankScores[i]).append("|").toString();
            }
            for (int i = 0; i < 8; i++) {
                strSave = new StringBuffer().append(strSave).append(this.rankCharacters[i]).append("|").toString();
            }
            GameCanvas.saveRecord("monopoly", 1, strSave.getBytes());
        } catch (Exception err) {
        }
    }

    /**
     * Reads only when the store exists and record 1 is not empty. If parsing fails partway, the
     * fields already assigned keep their new values and the rest keep their old ones.
     */
    public final void loadSettings() {
        try {
            String strSave;
            if (GameCanvas.recordExists("monopoly") && !(strSave = new String(GameCanvas.loadRecord("monopoly", 1))).equals("")) {
                // Field 0 is the volume, fields 1 to 8 are the scores and fields 9 to 16 are the
                // character ids, matching the layout saveSettings writes.
                String[] d = GameCanvas.split(strSave, "|");
                this.volume = Integer.parseInt(d[0]);
                int index = 1;
                for (int i = 0; i < 8; i++) {
                    this.rankScores[i] = Integer.parseInt(d[index]);
                    index++;
                }
                for (int i = 0; i < 8; i++) {
                    this.rankCharacters[i] = Integer.parseInt(d[index]);
                    index++;
                }
                System.out.println(new StringBuffer().append(index).append(":").append(d.length).toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes board.saveText to record 2. Empty text writes nothing and leaves hasSaved unchanged.
     */
    public final void saveGame() {
        try {
            String text = this.board.saveText.toString();
            if (!text.equals("")) {
                System.out.println(new StringBuffer().append("res.saveGame: ").append(text).toString());
                GameCanvas.saveRecord("monopoly", 2, text.getBytes());
                // Set only after saveRecord returns without an exception; page 2 uses it to enable
                // Continue.
                hasSaved = true;
            } else {
                System.out.println("no game data to save!");
            }
        } catch (Exception b) {
        }
    }

    /**
     * A record is passed to board.loadGame only when it is longer than 10 characters. hasSaved is
     * set only if that call returns without an exception.
     */
    public final void loadGame() {
        try {
            byte[] content = null;
            if (GameCanvas.recordExists("monopoly")) {
                content = GameCanvas.loadRecord("monopoly", 2);
                if (content.length > 1) {
                    String loadGame = new String(content);
                    System.out.println(new StringBuffer().append("loading: ").append(loadGame).toString());
                    if (loadGame.length() > 10) {
                        this.board.loadGame(new String(content));
                        hasSaved = true;
                    }
                }
            } else {
                System.out.println("Record Store not exists!");
            }
        } catch (Exception ex) {
        }
    }

    // Builds the event text by filling each '@' in the message template with the matching replacement.
    public final void buildMessage(int event, String[] replacements) {
        String a = "";
        String[] cl = GameCanvas.split(new StringBuffer().append(this.messages[event]).append("@").toString(), "@");
        if (cl != null) {
            for (int v1 = 0; v1 < cl.length; v1++) {
                if (cl[v1] != null || !cl[v1].equals("")) {
                    a = new StringBuffer().append(a).append(cl[v1]).toString();
                }
                if (v1 < replacements.length && replacements[v1] != null) {
                    a = new StringBuffer().append(a).append(replacements[v1]).toString();
                }
            }
        }
        // Matching hash codes keep the old text and leave needsWrap unchanged, so a repeated
        // message is not wrapped again.
        if (this.eventText == null || (this.eventText.hashCode() != a.hashCode())) {
            this.eventText = a;
            this.needsWrap = true;
        }
    }

    /**
     * Returns a value from k up to max - 1, for example 0 to 3 for randomInt(0, 4). When max is
     * not above k, it returns k unchanged.
     */
    public static final int randomInt(int k, int max) {
        int ret = k;
        if (max > k) {
            ret += Math.abs(random.nextInt()) % (max - k);
        }
        return ret;
    }

    /**
     * Returns a new array one element longer with bbb cast to short at the end, for example {3, 5}
     * plus 7 gives {3, 5, 7}. A null array is treated as empty, and the input array is not
     * modified.
     */
    public static final short[] appendShort(short[] a, int bbb) {
        short[] b;
        if (a != null) {
            b = new short[a.length + 1];
            System.arraycopy(a, 0, b, 0, a.length);
        } else {
            b = new short[1];
        }
        b[b.length - 1] = (short) bbb;
        return b;
    }

    /**
     * Run by page 3. It clears the selection, resets the canvas scroll and sets needsReload.
     */
    public final void resetGame() {
        this.canvas.resetScroll();
        this.selectedItem = -1;
        this.pendingCount = 0;
        this.needsReload = true;
    }
}
