/*
 * Checks game rules through GameState, MonopolyGame and GameController with JUnit 4. Each test
 * builds its own objects, usually calls startGame(0, 4) for four players, and sets fields
 * directly. It then drives one step through handleState or a single method and asserts the fields
 * that result, so no state is shared between tests. Save and load checks compare save() texts
 * instead of comparing field by field, and the chance helper forces random outcomes by seeding
 * Phone with a predicate.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the jobs rest on, through the classes that hold them.
 */
public class RulesTest {

    @Test
    public void playerStateSurvivesSaveAndLoadAndAShortTextFails() {
        GameState player = new GameState();
        player.nameIndex = 3;
        player.aiLevel = 0;
        player.cursor = 41;
        // Negative money and the -1 values in slots and direction check that signed numbers
        // survive the save text.
        player.money = -250;
        player.count = 2;
        player.slots = new int[]{4, 9, -1};
        player.status = 34;
        player.bonus = 38;
        player.direction = -1;
        player.lastChoice = 7;
        GameState loaded = new GameState();
        assertTrue(loaded.load(player.save()));
        // Equal save() texts cover every saved field at once, and bonus is also checked on its
        // own.
        assertEquals(player.save(), loaded.save());
        assertEquals(38, loaded.bonus);
        // A text with too few fields makes load return false.
        assertFalse(new GameState().load("1,2,3,"));
    }

    @Test
    public void boardSurvivesSaveAndLoad() {
        MonopolyGame game = new MonopolyGame();
        game.startGame(0, 4);
        game.board[3][1] = 5000;
        game.board[3][3] = 2;
        game.board[3][5] = 1;
        game.shop[7][2] = 2;
        game.currentPlayer = 2;
        game.turnCount = 19;
        game.players[1].money = 777;
        game.players[3].cursor = 55;
        // saveGame writes into saveText, which loadGame reads back on a new game.
        game.saveGame();
        MonopolyGame loaded = new MonopolyGame();
        loaded.loadGame(game.saveText.toString());
        for (int i = 0; i < game.board.length; i++) {
            assertArrayEquals(game.board[i], loaded.board[i]);
        }
        for (int i = 0; i < game.shop.length; i++) {
            assertArrayEquals(game.shop[i], loaded.shop[i]);
        }
        assertEquals(2, loaded.currentPlayer);
        assertEquals(19, loaded.turnCount);
        // pendingAction and godBlock keep whatever startGame gave them, so only their round trip
        // is checked.
        assertEquals(game.pendingAction, loaded.pendingAction);
        assertEquals(game.godBlock, loaded.godBlock);
        for (int i = 0; i < 4; i++) {
            assertEquals(game.players[i].save(), loaded.players[i].save());
        }
    }

    @Test
    public void anExtraTurnGodKeepsTheTurnWithItsHolder() {
        MonopolyGame game = new MonopolyGame();
        game.startGame(0, 4);
        game.players[0].status = 22;
        game.state = 7;
        // From state 7, with players[0].status at 22, one step returns state to 0 while
        // currentPlayer stays 0.
        game.handleState();
        assertEquals(0, game.state);
        assertEquals(0, game.currentPlayer);
    }

    /**
     * Applies a computer player's chance event with the dice seeded to give the outcome option.
     */
    static void chance(MonopolyGame game, int event, int option) {
        // The predicate holds when two draws a and b give a*2+b equal to option; for option 2 that
        // is a=1, b=0.
        Phone.seed(() -> MonopolyGame.randomBetween(0, 2) * 2 + MonopolyGame.randomBetween(0, 2) == option);
        game.applyEvent(event);
    }

    @Test
    public void chanceGivesNoFourthOrSecondNoJailCardAndOneGodAtATime() {
        MonopolyGame game = new MonopolyGame();
        game.startGame(0, 4);
        game.players[0].slots = new int[]{1, 2, 3};
        game.players[0].count = 3;
        // With all three slots full and count at 3, event 14 leaves the slots and count untouched
        // and sets bonus to 38.
        chance(game, 14, 1);
        assertEquals(3, game.players[0].count);
        assertArrayEquals(new int[]{1, 2, 3}, game.players[0].slots);
        assertEquals(38, game.players[0].bonus);

        game.startGame(0, 4);
        game.shop[4][2] = 1;
        // With shop[4][2] already 1, event 16 adds no card and leaves that entry at 1, while money
        // ends at 9000.
        chance(game, 16, 2);
        assertEquals(0, game.players[0].count);
        assertEquals(1, game.shop[4][2]);
        assertEquals(9000, game.players[0].money);

        game.startGame(0, 4);
        // Events 15 and 17 both make player 0 godOwner, though each leaves a different status.
        chance(game, 15, 1);
        assertEquals(22, game.players[0].status);
        assertEquals(0, game.godOwner);

        game.startGame(0, 4);
        chance(game, 17, 2);
        assertEquals(13, game.players[0].status);
        assertEquals(-1, game.godBlock);
        assertEquals(0, game.godOwner);
    }

    @Test
    public void theBanCardStopsItsTargetBuyingAndBuilding() {
        MonopolyGame game = new MonopolyGame();
        game.startGame(0, 4);
        game.players[0].slots = new int[]{11, -1, -1};
        game.players[0].count = 1;
        game.shop[11][2] = 0;
        // Using the card held in slot 0 on option 1 sets player 1's status to 37 and drops player
        // 0's count from 1 to 0.
        game.optionMode = 7;
        game.options = new int[]{1};
        game.state = 11;
        game.handleState();
        assertEquals(37, game.players[1].status);
        assertEquals(0, game.players[0].count);

        game.currentPlayer = 1;
        game.players[1].cursor = 2;
        game.state = 4;
        game.handleState();
        // board[x][5] holds the owner index, with -1 for none; the banned player leaves block 2
        // unowned.
        assertEquals(-1, game.board[2][5]);
        game.board[2][5] = 1;
        game.state = 4;
        // Even once player 1 owns the block, board[2][3] stays 0 and money stays at 10000, so
        // nothing is built.
        game.handleState();
        assertEquals(0, game.board[2][3]);
        assertEquals(10000, game.players[1].money);
    }

    @Test
    public void rankingPutsFewerRoundsFirstAndATieAfterTheEntryBefore() {
        GameController controller = new GameController();
        controller.board.startGame(0, 4);
        controller.rankScores = new int[]{10, 20, 999, 999, 999, 999, 999, 999};
        controller.rankCharacters = new int[]{0, 1, 2, 3, 0, 1, 2, 3};
        controller.board.eventData[7] = 2;
        controller.board.players[2].nameIndex = 3;
        controller.board.turnCount = 15;
        // eventData[7] picks players[2], whose nameIndex 3 is stored with score 15; the 15 goes
        // between 10 and 20 and the last 999 falls off.
        controller.sortRanking();
        assertArrayEquals(new int[]{10, 15, 20, 999, 999, 999, 999, 999}, controller.rankScores);
        assertArrayEquals(new int[]{0, 3, 1, 3, 0, 1, 2, 3}, controller.rankCharacters);
        controller.board.players[2].nameIndex = 2;
        controller.board.turnCount = 10;
        // A new 10 goes after the existing 10, which shifts every later entry down by one.
        controller.sortRanking();
        assertArrayEquals(new int[]{10, 10, 15, 20, 999, 999, 999, 999}, controller.rankScores);
        assertArrayEquals(new int[]{0, 2, 3, 1, 0, 1, 2, 3}, controller.rankCharacters);
    }

    @Test
    public void blockedRoadsWorkBothWaysAndAcrossTheStart() {
        GameController controller = new GameController();
        controller.board.startGame(0, 4);
        // Each pair is checked in both directions where given, and the pair 0 and -1 tests the
        // wrap across the start.
        int[][] blocked = {{15, 16}, {16, 15}, {55, 54}, {56, 57}, {0, -1}};
        for (int i = 0; i < blocked.length; i++) {
            controller.checkNeighbours(blocked[i][0], blocked[i][1]);
            assertTrue(blocked[i][0] + "-" + blocked[i][1], controller.isBlocked);
        }
        controller.checkNeighbours(16, 17);
        assertFalse(controller.isBlocked);
    }

    @Test
    public void messageFillsEachAtSignAndFlagsOnlyANewText() {
        GameController controller = new GameController();
        // Each @ in template 5 takes the next word in order.
        controller.buildMessage(5, new String[]{"May", "300", "Tokyo"});
        assertEquals("May Use $300 to buy Tokyo", controller.eventText);
        assertTrue(controller.needsWrap);
        controller.needsWrap = false;
        controller.buildMessage(5, new String[]{"May", "300", "Tokyo"});
        // Building the same text again leaves needsWrap false.
        assertFalse(controller.needsWrap);
        controller.buildMessage(3, new String[]{"8"});
        assertEquals("Dicing 8 point", controller.eventText);
        controller.buildMessage(13, new String[]{"Andy"});
        assertEquals("Andy followed by  Magnate!", controller.eventText);
    }

    @Test
    public void moveResolveAndTollRules() {
        MonopolyGame game = new MonopolyGame();
        game.startGame(0, 4);
        // Moving 2 steps from 56 wraps to 0, and crossing the start adds 2000 to the 10000.
        game.players[0].cursor = 56;
        game.stepsLeft = 2;
        game.state = 3;
        game.handleState();
        assertEquals(0, game.players[0].cursor);
        assertEquals(12000, game.players[0].money);
        assertEquals(0, game.eventData[0]);

        game.startGame(0, 4);
        game.board[1][5] = 1;
        game.players[0].cursor = 1;
        game.state = 4;
        game.handleState();
        // Player 0 lands on player 1's block and pays a toll of 200.
        assertEquals(9800, game.players[0].money);
        assertEquals(10200, game.players[1].money);

        game.startGame(0, 4);
        game.board[1][5] = 1;
        // With the owner's status at 2, no toll is taken and eventData[0] becomes 10.
        game.players[1].status = 2;
        game.players[0].cursor = 1;
        game.state = 4;
        game.handleState();
        assertEquals(10000, game.players[0].money);
        assertEquals(10, game.eventData[0]);

        game.startGame(0, 4);
        game.players[0].aiLevel = 0;
        game.players[0].cursor = 2;
        game.state = 4;
        game.handleState();
        // A player with aiLevel 0 is asked to choose, with optionMode set to 100.
        assertTrue(game.awaitingAnswer);
        assertEquals(100, game.optionMode);
        game.choice = 0;
        // Answering 0 leaves the block unowned and moves to state 7.
        game.handleState();
        assertEquals(-1, game.board[2][5]);
        assertEquals(7, game.state);

        game.startGame(0, 4);
        game.players[0].cursor = 2;
        game.state = 4;
        // Without the aiLevel change, player 0 buys block 2 for 300.
        game.handleState();
        assertEquals(0, game.board[2][5]);
        assertEquals(9700, game.players[0].money);
    }
}
