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

    static void newGame() {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(9, m.base.currentPage);
    }

    @Test
    public void test1BankruptHumanSeesTheMoneyOfEveryPlayer() {
        newGame();
        MonopolyGame b = m.base.board;
        int human = Phone.human();
        Phone.play("the human player's bankruptcy", true, () -> {
            // Held at 0 until the turn ends, as the square the human lands on may pay or charge.
            if (b.currentPlayer == human && b.state != 7 && b.players[human].lives != 999) {
                b.players[human].turns = 0;
            }
            return b.players[human].lives == 999;
        });
        Phone.waitFor("the result page", () -> m.base.currentPage == 15);
        assertTrue(m.base.fastMode);
        for (int i = 0; i < 4; i++) {
            assertEquals(b.players[i].turns, m.base.resultValues[i]);
        }
        assertEquals(0, m.base.resultValues[human]);
        Phone.paint();
        Phone.press(Phone.FIRE);
        assertEquals(2, m.base.currentPage);
    }

    @Test
    public void test2WinRanksAndSavesTheRound() {
        newGame();
        MonopolyGame b = m.base.board;
        int human = Phone.human();
        Phone.play("the win", true, () -> {
            GameState player = b.players[b.currentPlayer];
            if (player.column > 0 && player.lives != 999 && b.state != 7) {
                player.turns = 0;
            }
            return b.eventData[0] == 2;
        });
        Phone.waitFor("the result page", () -> m.base.currentPage == 15);
        assertFalse(m.base.fastMode);
        for (int i = 0; i < 4; i++) {
            assertEquals(i == human ? -1 : b.players[i].lastChoice, m.base.resultValues[i]);
            assertTrue(i == human || b.players[i].lastChoice > 1);
        }
        Phone.paint();
        assertEquals(b.turnCount, m.base.rankScores[0]);
        assertEquals(b.players[human].nameIndex, m.base.rankCharacters[0]);

        GameController next = new GameController();
        next.loadSettings();
        assertArrayEquals(m.base.rankScores, next.rankScores);
        assertArrayEquals(m.base.rankCharacters, next.rankCharacters);
    }
}
