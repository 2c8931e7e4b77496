/*
 * Sends key presses to the phone started once in start and reads the controller's fields back.
 * Each menu test opens its own page with switchPage, and the save test writes record 2 for a fresh
 * controller to read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Which keys move what on the menus, and which saved games the controller takes, on one phone.
 */
public class ControlsTest {
    static GameMIDlet m;

    @BeforeClass
    public static void start() {
        m = Phone.startAtMenu();
    }

    @Test
    public void upAndDownMoveAListAndLeftAndRightSwitchASideChoice() {
        // On main menu page 2, digits 8 and 2 arrive raw from mapKey yet move the list like DOWN
        // and UP, so the cursor goes 0, then 2, then 1.
        m.controller.switchPage(2);
        Phone.press(Phone.UP);
        assertEquals(0, m.controller.menuCursor);
        Phone.press(Phone.DOWN);
        Phone.press(Canvas.KEY_NUM8);
        assertEquals(2, m.controller.menuCursor);
        Phone.press(Canvas.KEY_NUM2);
        assertEquals(1, m.controller.menuCursor);

        // On volume page 6, UP and DOWN leave the volume alone, while RIGHT and digit 4 each flip
        // it between zero and nonzero.
        m.controller.switchPage(6);
        int volume = m.controller.volume;
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        assertEquals(volume, m.controller.volume);
        Phone.press(Phone.RIGHT);
        assertTrue((volume > 0) != (m.controller.volume > 0));
        Phone.press(Canvas.KEY_NUM4);
        assertEquals(volume > 0, m.controller.volume > 0);
    }

    @Test
    public void longTextsWrapWithinTheWidthKeepingBlankLinesAndEveryCharacter() {
        Graphics g = Image.createImage(176, 220).getGraphics();
        String text = m.controller.instructionText;
        // Width 120 forces wrapping; every line must fit, and an empty line can come only from two
        // newlines in a row.
        String[] lines = m.canvas.wrapText(g, text, 120);
        StringBuffer joined = new StringBuffer();
        boolean blank = false;
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], g.getFont().stringWidth(lines[i]) <= 120);
            blank |= lines[i].length() == 0;
            joined.append(lines[i]);
        }
        assertTrue(blank);
        StringBuffer letters = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '\n' && text.charAt(i) != ' ') {
                letters.append(text.charAt(i));
            }
        }
        // A break on a space or a newline drops that character, so both sides are compared without
        // spaces and newlines.
        assertEquals(letters.toString(), joined.toString().replace(" ", ""));
        assertEquals(0, m.canvas.wrapText(g, null, 120).length);
    }

    @Test
    public void loadGameTakesOnlyASavedTextOfMoreThanTenCharacters() throws Exception {
        MonopolyGame game = new MonopolyGame();
        game.startGame(0, 4);
        game.turnCount = 33;
        game.saveGame();
        GameController controller = new GameController();
        // "1&2&3&4&5&" is exactly ten bytes, one short of what loadGame takes, so the board gets
        // no players.
        ResourceUtil.saveRecord("monopoly", 2, "1&2&3&4&5&".getBytes());
        controller.loadGame();
        assertFalse(controller.hasSaved);
        assertEquals(null, controller.board.players);
        ResourceUtil.saveRecord("monopoly", 2, game.saveText.toString().getBytes());
        controller.loadGame();
        assertTrue(controller.hasSaved);
        assertEquals(33, controller.board.turnCount);
    }
}
