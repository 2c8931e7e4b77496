package unnamed;

import game.GameMIDlet;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless phone, in this JVM, and presses its keys.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    static GameMIDlet midlet;

    static GameMIDlet start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "game.GameMIDlet"});
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /**
     * Starts the game and passes the splash and the press-any-key page to the main menu.
     */
    static GameMIDlet startAtMenu() {
        start();
        waitFor("press any key", () -> midlet.controller.currentPage == 1);
        press(FIRE);
        waitFor("the main menu", () -> midlet.controller.currentPage == 2);
        return midlet;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Paints the current page into an image the size of the screen, as the phone would.
     */
    static void paint() {
        midlet.canvas.paint(Image.createImage(ResourceUtil.screenWidth, ResourceUtil.screenHeight).getGraphics());
    }

    /**
     * Plays on the board page as a person would, until done: dismisses messages, answers yes,
     * hurries the computer's dice, leaves the card pages and, when humanRolls, rolls for the
     * human player.
     */
    static void play(String what, boolean humanRolls, BooleanSupplier done) {
        GameController c = midlet.controller;
        long end = System.currentTimeMillis() + 120000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out playing until " + what);
            }
            MonopolyGame b = c.board;
            GameState player = b.players[b.currentPlayer];
            if (c.currentPage == 11 || c.currentPage == 13) {
                press(RIGHT_SOFT);
            } else if (c.currentPage == 9 && (c.dirty || b.awaitingAnswer || (!c.diceDone && player.aiLevel > 0))) {
                press(FIRE);
            } else if (humanRolls && humanToChoose()) {
                press(c.modeIndex != 0 ? LEFT : FIRE);
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The human player's turn menu is open on the board page.
     */
    static boolean humanToChoose() {
        GameController c = midlet.controller;
        return c.currentPage == 9 && c.board.state == 8 && c.board.players[c.board.currentPlayer].aiLevel == 0
            && !c.dirty && c.pageReady;
    }

    /**
     * Seeds the board's generator so that its next draws pass the check the same way again.
     */
    static void seed(BooleanSupplier nextDrawsPass) {
        for (long seed = 0; ; seed++) {
            MonopolyGame.random = new java.util.Random(seed);
            if (nextDrawsPass.getAsBoolean()) {
                MonopolyGame.random = new java.util.Random(seed);
                return;
            }
        }
    }

    /**
     * Seeds the board's dice so that the next roll totals sum without a double six.
     */
    static void seedDice(int sum) {
        seed(() -> {
            int total = MonopolyGame.randomBetween(1, 7) + MonopolyGame.randomBetween(1, 7);
            return total == sum && total < 12;
        });
    }

    static int human() {
        for (int i = 0; i < midlet.controller.board.players.length; i++) {
            if (midlet.controller.board.players[i].aiLevel == 0) {
                return i;
            }
        }
        return -1;
    }

    static void press(int keyCode) {
        midlet.canvas.keyPressed(keyCode);
    }

    private Phone() {
    }
}
