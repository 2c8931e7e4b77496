/*
 * Uses Phone.start so that test1 sees splash page 0 before page 1, and each test goes on from the
 * page the last one left. In test3 the DOWN counts reach options 1, 2, 3, 3 and 4 of the main
 * menu, so each return to page 2 puts the cursor back on the first option.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.GameMIDlet;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start of the game and its main menu, on one phone, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameMIDlet m;

    @BeforeClass
    public static void start() {
        m = Phone.start();
    }

    @Test
    public void test1SplashThenPressAnyKeyThenMenu() {
        assertEquals(0, m.controller.currentPage);
        Phone.waitFor("press any key", () -> m.controller.currentPage == 1);
        // Any key leaves page 1; a digit is pressed here, which mapKey passes on raw.
        Phone.press(Canvas.KEY_NUM1);
        Phone.waitFor("the main menu", () -> m.controller.currentPage == 2);
        assertArrayEquals(new int[]{10, 7, 11, 8, 9}, m.controller.menuOptions);
        Set<String> tips = new HashSet<String>();
        for (int i = 0; i < m.controller.menuOptions.length; i++) {
            // Each of the five options needs its own non-null tip for the set to hold five.
            tips.add(m.controller.mytip[m.controller.menuOptions[i]]);
        }
        assertFalse(tips.contains(null));
        assertEquals(5, tips.size());
        Phone.paint();
    }

    @Test
    public void test2PageSwitchHandsTheClipToTheMediaPlayer() throws Exception {
        // Reads SoundPlayer's private player by reflection: page 1 must leave a clip at least
        // prefetched, and page 2 must clear the field.
        m.controller.switchPage(1);
        Field field = SoundPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        Player player = (Player) field.get(m.controller.sound);
        assertTrue(player.getState() >= Player.PREFETCHED);
        m.controller.switchPage(2);
        assertEquals(null, field.get(m.controller.sound));
    }

    @Test
    public void test3MainMenu() {
        Phone.press(Phone.FIRE);
        assertEquals(1, m.controller.subMode);
        assertArrayEquals(new int[]{5, 6}, m.controller.menuOptions);
        // Of the two options, ids 5 and 6, the first is disabled at this point; RIGHT_SOFT closes
        // them.
        assertFalse(m.controller.menuEnabled[0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, m.controller.subMode);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(3, m.controller.currentPage);
        assertEquals(0, m.controller.infoPage);
        Phone.paint();
        // On info page 3, LEFT turns to its second page.
        Phone.press(Phone.LEFT);
        assertEquals(1, m.controller.infoPage);
        Phone.paint();
        Phone.press(Phone.FIRE);
        assertEquals(2, m.controller.currentPage);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(14, m.controller.currentPage);
        Phone.paint();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, m.controller.currentPage);

        // Index 3 is volume page 6; LEFT turns the sound off, and leaving the page saves it as the
        // first field of record 1.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(6, m.controller.currentPage);
        Phone.paint();
        Phone.press(Phone.LEFT);
        assertEquals(0, m.controller.volume);
        Phone.press(Phone.FIRE);
        assertEquals(2, m.controller.currentPage);
        assertTrue(new String(ResourceUtil.loadRecord("monopoly", 1)).startsWith("0|"));
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // On page 6 again, RIGHT turns the sound on, and record 1 then starts with "1|".
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue(new String(ResourceUtil.loadRecord("monopoly", 1)).startsWith("1|"));

        // Index 4 opens page 7, whose FIRE ends the MIDlet and clears the controller.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(7, m.controller.currentPage);
        Phone.paint();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> m.controller == null);
    }
}
