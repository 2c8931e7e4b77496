/*
 * Runs two full games in name order, each begun by newGame from main menu page 2, which test1
 * returns to. Each test forces money to zero while Phone.play plays, then checks result page 15.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.GameMIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The two ends of a game on one phone: the human player bankrupt, then the human player winning.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest {
    static GameMIDlet m;

    @BeforeClass
    public static void start() {
        m = Phone.startAtMenu();
    }

    /**
     * Main menu FIRE opens the new-game options; DOWN and FIRE take the second, and FIRE accepts
     * the character page, ending on board page 9.
     */
    static void newGame() {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(9, m.controller.currentPage);
    }

    @Test
    public void test1BankruptHumanSeesTheMoneyOfEveryPlayer() {
        newGame();
        MonopolyGame b = m.controller.board;
        int human = Phone.human();
        Phone.play("the human player's bankruptcy", true, () -> {
            // Held at 0 until the turn ends, as the square the human lands on may pay or charge.
            if (b.currentPlayer == human && b.state != 7 && b.players[human].status != 999) {
                b.players[human].money = 0;
            }
            return b.players[human].status == 999;
        });
        Phone.waitFor("the result page", () -> m.controller.currentPage == 15);
        // This ending turns fastMode on and fills resultValues with each player's money, the
        // human's being the zero forced above.
        assertTrue(m.controller.fastMode);
        for (int i = 0; i < 4; i++) {
            assertEquals(b.players[i].money, m.controller.resultValues[i]);
        }
        assertEquals(0, m.controller.resultValues[human]);
        Phone.paint();
        Phone.press(Phone.FIRE);
        assertEquals(2, m.controller.currentPage);
    }

    @Test
    public void test2WinRanksAndSavesTheRound() {
        newGame();
        MonopolyGame b = m.controller.board;
        int human = Phone.human();
        Phone.play("the win", true, () -> {
            GameState player = b.players[b.currentPlayer];
            // Each computer player is forced to zero on its own turn, outside state 7, until
            // eventData[0] reads 2.
            if (player.aiLevel > 0 && player.status != 999 && b.state != 7) {
                player.money = 0;
            }
            return b.eventData[0] == 2;
        });
        Phone.waitFor("the result page", () -> m.controller.currentPage == 15);
        // This ending leaves fastMode off; resultValues holds -1 for the human and each computer
        // player's lastChoice, which must exceed 1.
        assertFalse(m.controller.fastMode);
        for (int i = 0; i < 4; i++) {
            assertEquals(i == human ? -1 : b.players[i].lastChoice, m.controller.resultValues[i]);
            assertTrue(i == human || b.players[i].lastChoice > 1);
        }
        Phone.paint();
        assertEquals(b.turnCount, m.controller.rankScores[0]);
        assertEquals(b.players[human].nameIndex, m.controller.rankCharacters[0]);

        // A new controller loading the settings must read the same rank tables, so the round's
        // rank is stored and not only held in memory.
        GameController next = new GameController();
        next.loadSettings();
        assertArrayEquals(m.controller.rankScores, next.rankScores);
        assertArrayEquals(m.controller.rankCharacters, next.rankCharacters);
    }
}
