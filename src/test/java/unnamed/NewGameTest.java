/*
 * Plays one game from the menu in name order, each test starting where the last one left. b is the
 * board the controller held at start, so the checks need the new game and the loaded game to reuse
 * that object. Dice are fixed with Phone.seedDice so that a roll reaches a chosen square, and the
 * save from test6 is what test7 loads.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import game.GameMIDlet;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game from the menu on one phone, in order: the new game, turns, cards, the info and pause
 * pages, and continuing the saved game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    static GameMIDlet m;
    static MonopolyGame b;

    @BeforeClass
    public static void start() {
        m = Phone.startAtMenu();
        b = m.controller.board;
    }

    /**
     * Lets the computer players run until the human's turn menu is ready, then steps to modeIndex
     * 0, the option FIRE rolls with in Phone.play.
     */
    static void humanTurn() {
        Phone.play("the human player's turn", false, Phone::humanToChoose);
        while (m.controller.modeIndex != 0) {
            Phone.press(Phone.LEFT);
        }
    }

    @Test
    public void test1NewGameSeatsTheChosenCharacterWithThreeComputerPlayers() {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(5, m.controller.currentPage);
        Phone.paint();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(9, m.controller.currentPage);
        assertEquals(4, b.players.length);
        int humans = 0;
        boolean[] seated = new boolean[4];
        for (int i = 0; i < 4; i++) {
            GameState player = b.players[i];
            // Every player starts with 10000 on square 0, each character is seated once, and only
            // nameIndex 1 has aiLevel 0.
            assertEquals(10000, player.money);
            assertEquals(0, player.cursor);
            seated[player.nameIndex] = true;
            assertEquals(player.nameIndex == 1, player.aiLevel == 0);
            humans += player.aiLevel == 0 ? 1 : 0;
        }
        assertEquals(1, humans);
        assertArrayEquals(new boolean[]{true, true, true, true}, seated);
        Phone.paint();
    }

    @Test
    public void test2ComputerPlayersPlayByThemselves() {
        Phone.play("every computer player's first move", true, () -> {
            for (int i = 0; i < 4; i++) {
                if (b.players[i].aiLevel > 0 && b.players[i].cursor == 0) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void test3HumanTurnRollsMovesAndBuys() {
        humanTurn();
        int human = b.currentPlayer;
        // A magnate picked up on an earlier turn would change the price.
        b.players[human].status = 0;
        int from = b.players[human].cursor;
        int money = b.players[human].money;
        int target = -1;
        // Steps 2 to 11 are the totals seedDice can give, two dice without a double six; the first
        // square with column 0 of 0 or 4 and no owner in column 5 becomes the target.
        for (int step = 2; step < 12 && target < 0; step++) {
            int square = (from + step) % b.board.length;
            if ((b.board[square][0] == 0 || b.board[square][0] == 4) && b.board[square][5] == -1) {
                target = square;
            }
        }
        assertTrue(target >= 0);
        // Adding the board length lets the distance wrap past square 0: on 40 squares, from 38 to
        // target 1 is (1 - 38 + 40) % 40 = 3.
        Phone.seedDice((target - from + b.board.length) % b.board.length);
        Phone.press(Phone.FIRE);
        List<Integer> path = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 30000;
        // Records each new square until the board awaits an answer, painting only while diceDone
        // is false; the token must pass each square from from + 1 to the target in turn.
        while (!b.awaitingAnswer && System.currentTimeMillis() < end) {
            if (!m.controller.diceDone) {
                Phone.paint();
            }
            int cursor = b.players[human].cursor;
            if (cursor != (path.isEmpty() ? from : path.get(path.size() - 1))) {
                path.add(cursor);
            }
            Thread.yield();
        }
        List<Integer> expected = new ArrayList<Integer>();
        for (int square = from + 1; square <= from + (target - from + b.board.length) % b.board.length; square++) {
            expected.add(square % b.board.length);
        }
        assertEquals(expected, path);
        Phone.waitFor("the view on the player", () -> m.controller.offsetX == m.controller.targetX && m.controller.offsetY == m.controller.targetY);
        // With the view settled, its offsets must be the negated tileX and tileY of the target's
        // map cell in columns 6 and 7.
        assertEquals(-GameCanvas.tileX(b.board[target][6], b.board[target][7], m.controller.mapData.length), m.controller.offsetX);
        assertEquals(-GameCanvas.tileY(b.board[target][6], b.board[target][7]), m.controller.offsetY);
        // optionMode 100 is the open question; FIRE answers yes, so the human owns the square and
        // pays the price in column 1.
        assertEquals(100, b.optionMode);
        Phone.paint();
        Phone.press(Phone.FIRE);
        assertEquals(human, b.board[target][5]);
        assertEquals(money - b.board[target][1], b.players[human].money);
    }

    @Test
    public void test4CardShopBuysACardAndTheTurnMenuUsesIt() {
        humanTurn();
        int human = b.currentPlayer;
        // From square 22, a seeded roll of 5 must end on card shop page 11.
        b.players[human].cursor = 22;
        Phone.seedDice(5);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the card shop", () -> m.controller.currentPage == 11);
        Phone.paint();
        int money = b.players[human].money;
        int held = b.players[human].count;
        int card = 2;
        // Takes card 2, or 8, or 9, whichever is first enabled, and presses DOWN that many times
        // from the top of the list.
        while (!m.controller.menuEnabled[card]) {
            card = card == 2 ? 8 : 9;
        }
        for (int i = 0; i < card; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(9, m.controller.currentPage);
        assertEquals(held + 1, b.players[human].count);
        assertEquals(card, b.players[human].slots[held]);
        assertEquals(money - b.shop[card][1], b.players[human].money);

        // On the next turn, the second turn option opens card page 13, where RIGHT steps through
        // the cards; using one takes it from the player and sets the shop's column 2 to -1.
        humanTurn();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(13, m.controller.currentPage);
        Phone.paint();
        while (m.controller.menuOptions[m.controller.menuCursor] != card) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertEquals(9, m.controller.currentPage);
        assertEquals(held, b.players[human].count);
        assertEquals(-1, b.shop[card][2]);
    }

    @Test
    public void test5PlayerInfoCyclesThroughThePlayers() {
        humanTurn();
        // The third turn option opens player info page 16 at slot 0; two LEFT presses from slot 1
        // wrap past 0 to slot 3.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(16, m.controller.currentPage);
        assertEquals(0, m.controller.selectedSlot);
        Phone.press(Phone.RIGHT);
        assertEquals(1, m.controller.selectedSlot);
        Phone.paint();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(3, m.controller.selectedSlot);
        Phone.paint();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(9, m.controller.currentPage);
    }

    @Test
    public void test6PauseMenuContinuesOrSavesAndLeaves() {
        humanTurn();
        // Pause page 8's first option returns to the board; its second saves, writing b.saveText
        // to record 2, and leaves for the main menu.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, m.controller.currentPage);
        Phone.paint();
        Phone.press(Phone.FIRE);
        assertEquals(9, m.controller.currentPage);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, m.controller.currentPage);
        assertEquals(0, m.controller.subMode);
        assertEquals(b.saveText.toString(), new String(ResourceUtil.loadRecord("monopoly", 2)));
    }

    @Test
    public void test7ContinueLoadsTheSavedGame() {
        String saved = new String(ResourceUtil.loadRecord("monopoly", 2));
        int human = Phone.human();
        int money = b.players[human].money;
        int cursor = b.players[(human + 1) % 4].cursor;
        // Spoils money, a player's square and every owner in memory so that only the load can
        // restore them; FIRE twice takes the first new-game option, the one MenuTest found
        // disabled.
        int[] owners = new int[b.board.length];
        for (int i = 0; i < owners.length; i++) {
            owners[i] = b.board[i][5];
            b.board[i][5] = -1;
        }
        b.players[human].money = 1;
        b.players[(human + 1) % 4].cursor = cursor + 1;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(9, m.controller.currentPage);
        assertEquals(money, b.players[human].money);
        assertEquals(cursor, b.players[(human + 1) % 4].cursor);
        for (int i = 0; i < owners.length; i++) {
            assertEquals(owners[i], b.board[i][5]);
        }
        assertNotEquals("", saved);

        humanTurn();
        // The third pause option leads to page 7 and leaves record 2 longer than ten bytes, the
        // length loadGame needs before it takes a save.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(7, m.controller.currentPage);
        assertTrue(ResourceUtil.loadRecord("monopoly", 2).length > 10);
    }
}
