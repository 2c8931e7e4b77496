/*
 * Runs the game as a frame loop on its own thread and turns key codes into actions, working
 * throughout on the shared static controller midlet, its board and canvas. Each frame, run calls
 * handleState for the current page, requests a repaint, may force a garbage collection, and sleeps
 * to stay close to ResourceUtil.frameTime. On page 9 the loop animates the piece toward its target
 * offsets and turns board states and the event codes in board.eventData into sounds and messages,
 * while handleKey sends each key to one handler per page. The loop and the key handlers coordinate
 * through controller flags: dirty holds the board while a message is shown, diceDone and
 * lastKeyTime time the automatic advance, rankingShown limits a sound to once, and selectedPlayer
 * keeps the last optionMode seen. When running is set to false from page 7, the loop ends and the
 * application is destroyed.
 */
package unnamed;

public final class GameLoop implements Runnable {

    /**
     * Shared controller that every method reads and writes. It must be assigned before the
     * constructor runs, because the constructor calls switchPage on it at once and the loop thread
     * uses it from its first frame.
     */
    public static GameController midlet = null;

    // UI canvas
    public static GameCanvas canvas = null;

    // Is playing game? false to end game
    private volatile boolean running = true;

    // Splash loading still has to be done
    public boolean firstRun = true;

    // Start time of the current move animation
    public long moveStartTime = 0;

    // Duration of the current move animation in ms
    public int frameDelay = 300;

    /**
     * Set while handleKey is dispatching a key and cleared afterwards. While it is true, handleKey
     * ignores further keys unless midlet.pageReady is false.
     */
    public boolean inKeyHandler = false;

    /**
     * Shows page 0 and starts the loop thread, so the first frame runs handleSplash. Both static
     * fields must already be set; otherwise their first use throws NullPointerException.
     */
    public GameLoop() {
        midlet.switchPage(0);
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Loop thread body. It returns only after running becomes false, which handleExitKey does, and
     * then it destroys the application through the controller.
     */
    public final void run() {
        long temp = System.currentTimeMillis();
        int delta = 0;

        // running is volatile, so a false written by handleExitKey is seen here. The pass already
        // in progress still completes before the loop exits.
        while (running) {
            handleState();
            canvas.repaint();

            // Fires when free heap is below one eighth of the total heap. With 8,000,000 bytes in
            // total, the shift gives 1,000,000, so collection is requested once fewer bytes than
            // that are free. Pending repaints are serviced first, before System.gc is called.
            if (Runtime.getRuntime().freeMemory() < (Runtime.getRuntime().totalMemory() >> 3)) {
                midlet.canvas.serviceRepaints();
                System.gc();
            }

            // Caculate delta
            delta = (int) (System.currentTimeMillis() - temp);

            // Caculate next frame delay
            int delay = ResourceUtil.frameTime - delta;

            // delta covers only the work since temp was last reset after the sleep, so sleep time
            // is not counted. With frameTime at 100, a 30 ms frame sleeps 70 ms. A 60 ms frame
            // gives a delay of 40 and runs the next pass at once, because sleeps of 50 ms or less
            // are skipped. An interrupt just ends the sleep early.
            if (delay > 50) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                }
            }

            // Caculate next frame time
            temp = System.currentTimeMillis();
        }

        // Reached only after running is false.
        midlet.midlet.destroyApp(true);
    }

    /**
     * Per-frame page logic. Only page 0 (splash timing), page 9 (movement and round events) and
     * page 13 (option refresh) do work here; every other page, including numbers with no case, has
     * no per-frame work in this method.
     */
    private void handleState() {
        switch (midlet.currentPage) {
            case 0:
                handleSplash();
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                break;
            case 8:
                break;
            case 9:
                // Movement is updated first, so the offset-to-target comparisons in
                // processRoundEvents see this frame's position. Any exception from
                // processRoundEvents is discarded, and the loop goes on with the next frame.
                updateMovement();
                try {
                    processRoundEvents();
                } catch (Exception e) {
                }
                break;
            case 11:
                break;
            case 12:
                break;
            case 13:
                // selectedPlayer holds the last optionMode seen. When the board changes
                // optionMode, the option list is rebuilt once and the new mode is recorded, so
                // refreshOptions does not run again until the mode changes again.
                if (midlet.selectedPlayer != midlet.board.optionMode) {
                    midlet.refreshOptions();
                    midlet.selectedPlayer = midlet.board.optionMode;
                }
                break;
            case 14:
                break;
            case 15:
                break;
            case 16:
                break;
            default:
                break;
        }

    }

    /**
     * The first call records startTime and then loads settings and the saved game; if loadSettings
     * throws, saveSettings is called before loadGame. Because startTime is taken before loading,
     * loading time counts toward the 1500 ms. Page 1 comes up on the first frame more than 1500 ms
     * after that, for example 1501 ms in, or sooner if a key reaches handleSplashKey.
     */
    private void handleSplash() {
        if (firstRun) {
            midlet.startTime = System.currentTimeMillis();
            try {
                midlet.loadSettings();
            } catch (Exception e) {
                System.out.println("I call save");
                midlet.saveSettings();
            }
            midlet.loadGame();

            firstRun = false;
        }
        System.out.println(System.currentTimeMillis() - midlet.startTime);
        if (System.currentTimeMillis() - midlet.startTime > 1500) {
            midlet.switchPage(1);
        }
    }

    /**
     * Interpolates the board offsets from previousOffset toward target over frameDelay ms, counted
     * from moveStartTime. When the time is up it snaps to the target. In board state 3 with
     * stepsLeft not negative, it also advances the board and starts the next move for the current
     * player.
     */
    private void updateMovement() {

        // paintEnabled is cleared for the length of the movement update and set back at the end.
        // An exception thrown in between would leave it false.
        midlet.paintEnabled = false;
        // The 2000 ms duration applies only when midlet.isBlocked is set and the board state is
        // neither 0 nor 8; otherwise a move takes 300 ms. frameDelay is recomputed every frame, so
        // a change to isBlocked during a move changes the duration used by the interpolation at
        // once.
        if ((midlet.isBlocked) && (midlet.board.state != 0) && (midlet.board.state != 8)) {
            frameDelay = 2000;
        } else {
            frameDelay = 300;
        }

        // The difference is the time left in the move, and it goes negative only once more than
        // frameDelay ms have passed. At exactly zero the else branch runs, and its formula yields
        // the target itself.
        if ((moveStartTime + frameDelay - System.currentTimeMillis()) < 0L) {
            midlet.offsetX = midlet.targetX;
            midlet.offsetY = midlet.targetY;
            // Each finished animation in state 3 calls board.handleState once. checkNeighbours
            // then gets the cursor and the cell it came from (cursor minus direction), and
            // startPlayerMove begins the next animation. This repeats on each finished animation
            // while the board stays in state 3 with stepsLeft not negative.
            if ((midlet.board.state == 3) && (midlet.board.stepsLeft >= 0)) {
                midlet.board.handleState();
                midlet.checkNeighbours(midlet.board.players[midlet.board.currentPlayer]
                        .cursor, midlet.board.players[midlet.board.currentPlayer]
                        .cursor
                        - midlet.board.players[midlet.board.currentPlayer]
                        .direction);
                midlet.startPlayerMove(midlet.board.currentPlayer);
            }

        } else {
            // The offset is the target minus the remaining fraction of the distance, multiplied
            // before dividing so that integer division keeps precision. With previous 0, target
            // 30, frameDelay 300 and 100 ms elapsed, 200 ms remain and the offset is 30 -
            // 200*30/300 = 30 - 20 = 10; at 300 ms it reaches 30.
            midlet.offsetX = (midlet.targetX - ((int) (moveStartTime + frameDelay - System.currentTimeMillis()) * (midlet.targetX - midlet.previousOffsetX) / frameDelay));
            midlet.offsetY = (midlet.targetY - ((int) (moveStartTime + frameDelay - System
                    .currentTimeMillis()) * (midlet.targetY - midlet.previousOffsetY) / frameDelay));
        }

        midlet.paintEnabled = true;
    }

    /**
     * Throws both dice and clears diceDone. processRoundEvents will then wait 4000
     * ms after lastKeyTime before advancing the board by itself.
     */
    private void throwDice() {

        midlet.diceThrown[0] = true;
        midlet.diceThrown[1] = true;
        midlet.diceDone = false;
        midlet.playSound((short) 13, 1);
    }

    /**
     * Plays a sound when the board state changes. The key is the state plus 100 times the current
     * player, so the same state reached by another player also counts as a change; for example,
     * player 2 in state 3 gives 203. Only states 1, 2 and 3 have sounds, but lastSoundKey is
     * updated for every state. Returning to state 3 after passing through state 0 therefore plays
     * the sound again, while staying in state 3 plays nothing.
     */
    public final void playChangeSound(int index) {
        int vk = index + 100 * midlet.board.currentPlayer;
        if (midlet.lastSoundKey != vk) {
            if (index == 2) {
                midlet.playSound((short) 16, 1);
            } else if (index == 1) {
                midlet.playSound((short) 6, 1);
            } else if (index == 3) {
                midlet.playSound((short) 14, 1);
            }
            midlet.lastSoundKey = vk;
        }
    }

    /**
     * Runs each frame on the board page, but only while no message is shown (dirty false). The
     * dirty flag set here pauses the board until handleBoardKey has scrolled through the message
     * and cleared it.
     */
    private void processRoundEvents() {

        // Nothing advances while a message is shown; only the sound check at the end still runs.
        if (!midlet.dirty) {
            if (!midlet.diceDone) {

                // With the round not yet running, the board advances automatically 4000 ms after
                // the last key. handleBoardKey moves lastKeyTime back by 4000 to trigger this at
                // once for AI players.
                if (System.currentTimeMillis() - midlet.lastKeyTime > 4000) {
                    // diceDone is set before handleState, so this branch fires only once until
                    // throwDice clears the flag again. Later frames go through the diceDone
                    // branches below.
                    midlet.diceDone = true;
                    midlet.board.handleState();

                    midlet.checkNeighbours(midlet.board.players[midlet.board.currentPlayer]
                            .cursor, midlet.board.players[midlet.board.currentPlayer]
                            .cursor
                            - midlet.board.players[midlet.board.currentPlayer]
                            .direction);
                }
            } else {
                // While the board waits for a yes or no answer, the prompt text is rebuilt every
                // frame from optionMode and eventData. The answer arrives through handleBoardKey,
                // which sets board.choice. optionMode values outside 100 to 104 build no message
                // here.
                if (midlet.board.awaitingAnswer) {

                    if (midlet.board.optionMode == 100) {

                        midlet.buildMessage(21, new String[]{"" + midlet.board.eventData[4],
                                midlet.square[midlet.board.eventData[5]]});
                    } else if (midlet.board.optionMode == 103) {

                        midlet.playSound((short) 7, 1);
                        midlet.buildMessage(24, new String[]{midlet.cardNames[midlet.board.eventData[11]]});
                    } else if (midlet.board.optionMode == 104) {

                        // rankingShown makes sound 2 and resetGame run only on a frame where the
                        // flag was still clear. handleBoardKey clears it again when a prompt is
                        // confirmed.
                        if (!midlet.rankingShown) {
                            midlet.rankingShown = true;
                            midlet.playSound((short) 2, 1);
                            midlet.resetGame();
                        }

                        // Opportunity codes 13 to 17 map to messages 37 to 41, each 24 higher; any
                        // other value builds no message.
                        switch (midlet.board.opportunity) {
                            case 13: {
                                midlet.buildMessage(37, new String[]{""});
                                break;
                            }
                            case 14: {
                                midlet.buildMessage(38, new String[]{""});
                                break;
                            }
                            case 15: {
                                midlet.buildMessage(39, new String[]{""});
                                break;
                            }
                            case 16: {
                                midlet.buildMessage(40, new String[]{""});
                                break;
                            }
                            case 17: {
                                midlet.buildMessage(41, new String[]{""});
                                break;
                            }
                        }
                    } else if (midlet.board.optionMode == 102) {

                        midlet.buildMessage(23, new String[]{midlet.cardNames[midlet.board.eventData[11]]});
                    } else if (midlet.board.optionMode == 101) {

                        midlet.buildMessage(22, new String[]{"" + midlet.board.eventData[4],
                                midlet.square[midlet.board.eventData[5]],
                                midlet.buildingNames[midlet.board.eventData[8]]});
                    }

                } else if (midlet.board.state == 11) {
                    // In state 11, a human player with optionMode 0 is sent to page 11, where
                    // handleShopKey passes the pick to the board. AI players are advanced at once.
                    if (midlet.board.players[midlet.board.currentPlayer].aiLevel == 0) {
                        if (midlet.board.optionMode == 0) {
                            midlet.switchPage(11);
                        }

                        // This is true when the clock falls in the first frameTime ms of each
                        // 10-second period, so it logs about once every 10 seconds; with frameTime
                        // 100, that window is 0 to 100 ms.
                        if (System.currentTimeMillis() % 10000 <= ResourceUtil.frameTime) {
                            System.out.println("Waiting user");
                        }
                    } else {
                        midlet.board.handleState();
                    }
                } else if (midlet.board.state == 0) {
                    // The board leaves state 0 only after the animation has settled on its target.
                    if (midlet.offsetX == midlet.targetX && midlet.offsetY == midlet.targetY) {

                        // Save the game in the background on a human player's turn
                        if (midlet.board.players[midlet.board.currentPlayer].aiLevel == 0) {

                            // The save thread is started but not waited for; handleState runs
                            // right after it on the loop thread. AI turns are not saved here.
                            Thread saveData = new Thread() {
                                    public final void run() {
                                        GameLoop.midlet.saveGame();
                                    }
                            };
                            saveData.start();
                        }

                        midlet.board.handleState();
                    }
                } else if (midlet.board.state == 10) {
                    // Only AI players are advanced from state 10 here; for a human player this
                    // branch does nothing.
                    if (midlet.board.players[midlet.board.currentPlayer].aiLevel != 0) {
                        midlet.board.handleState();
                    }
                } else if (midlet.board.state == 9 && midlet.board.eventData[0] != 4) {

                    System.out.println(midlet.board.eventData[0]);
                    // Event code 4 fails the test above and goes on to the two movement branches
                    // below. Every case except 3 and unknown codes sets dirty, which stops this
                    // method until the player has scrolled through the message. Each event's sound
                    // and message therefore happen once.
                    switch (midlet.board.eventData[0]) {
                        case 0:
                            midlet.playSound((short) 7, 1);
                            // Events 0, 5 and 6 set gameOver along with their message.
                            midlet.gameOver = true;

                            canvas.resetScroll();
                            midlet.buildMessage(0, new String[]{"$" + midlet.board.eventData[4]});
                            midlet.dirty = true;
                            break;
                        case 1:
                            midlet.playSound((short) 6, 1);

                            canvas.resetScroll();
                            midlet.buildMessage(1, new String[]{midlet.characterSurnames[midlet.board.players[midlet.board.eventData[7]].nameIndex]});
                            midlet.dirty = true;
                            // Only when the player indexed by eventData[7] is human does the game
                            // turn on fastMode and switch to page 15; otherwise the page stays 9.
                            if (midlet.board.players[midlet.board.eventData[7]].aiLevel == 0) {
                                midlet.fastMode = true;
                                midlet.switchPage(15);
                            }
                            break;
                        // Event 2 turns fastMode off, calls sortRanking and then saveSettings, and
                        // switches to page 15 in every case; there, handleResultKey returns to
                        // page 2. Unlike events 0 and 1, it does not reset the scroll.
                        case 2:
                            midlet.playSound((short) 16, 1);

                            midlet.buildMessage(2, new String[]{midlet.characterSurnames[midlet.board.players[midlet.board.eventData[7]].nameIndex]});
                            midlet.dirty = true;
                            midlet.fastMode = false;
                            midlet.sortRanking();
                            midlet.saveSettings();
                            midlet.switchPage(15);
                            break;
                        case 3:
                            midlet.diceFaces[0] = midlet.board.eventData[1];
                            midlet.diceFaces[1] = midlet.board.eventData[2];
                            // diceTotal is the sum of the two values copied from eventData[1]
                            // and eventData[2].
                            midlet.diceTotal = midlet.diceFaces[0] + midlet.diceFaces[1];

                            // The dice event leaves dirty false. throwDice clears diceDone, and
                            // lastKeyTime is set to now, so the board waits in the timed branch
                            // above and continues 4000 ms later. On an AI turn it continues on the
                            // next frame instead, if handleBoardKey moves lastKeyTime back.
                            throwDice();
                            midlet.lastKeyTime = System.currentTimeMillis();
                            break;
                        case 5:
                            midlet.playSound((short) 4, 1);
                            midlet.buildMessage(5, new String[]{midlet.characterSurnames[midlet.board.players[midlet.board.currentPlayer].nameIndex], String.valueOf(midlet.board.eventData[4]), midlet.square[midlet.board.eventData[5]]});
                            midlet.dirty = true;
                            midlet.gameOver = true;
                            break;
                        case 6:
                            midlet.playSound((short) 0, 1);
                            midlet.buildMessage(6, new String[]{"", midlet.characterSurnames[midlet.board.players[midlet.board.eventData[7]].nameIndex], "$" + midlet.board.eventData[4]});
                            midlet.dirty = true;
                            midlet.gameOver = true;
                            break;
                        case 7:
                            midlet.playSound((short) 4, 1);
                            midlet.buildMessage(7, new String[]{"", midlet.square[midlet.board.eventData[5]], midlet.buildingNames[midlet.board.eventData[8]]});
                            midlet.dirty = true;
                            break;
                        case 8:
                            midlet.playSound((short) 0, 1);
                            midlet.buildMessage(8, new String[]{midlet.characterSurnames[midlet.board.players[midlet.board.eventData[7]].nameIndex]});
                            midlet.dirty = true;
                            break;
                        case 9:
                            midlet.playSound((short) 0, 1);
                            midlet.buildMessage(9, new String[]{midlet.characterSurnames[midlet.board.players[midlet.board.eventData[7]].nameIndex], String.valueOf(midlet.board.eventData[3])});
                            midlet.dirty = true;
                            break;
                        case 10:
                            midlet.playSound((short) 7, 1);
                            midlet.buildMessage(10, new String[]{midlet.characterSurnames[midlet.board.players[midlet.board.eventData[7]].nameIndex]});
                            midlet.dirty = true;
                            break;
                        case 11:
                            midlet.playSound((short) 7, 1);
                            midlet.buildMessage(11, new String[]{String.valueOf(midlet.board.eventData[4])});
                            midlet.dirty = true;
                            break;
                        case 12:
                            midlet.playSound((short) 0, 1);
                            midlet.buildMessage(12, new String[]{});
                            midlet.dirty = true;
                            break;
                        case 13:
                            // magnateNames and magnateAbilities are indexed by eventData[9] minus
                            // 38, so an eventData[9] of 40 selects entry 2. A value below 38 gives
                            // a negative index and throws, and handleState discards the exception.
                            midlet.buildMessage(13, new String[]{midlet.characterSurnames[midlet.board.players[midlet.board.eventData[7]].nameIndex], midlet.magnateNames[midlet.board.eventData[9] - 38]});
                            midlet.dirty = true;
                            break;
                        case 14:
                            midlet.buildMessage(14, new String[]{midlet.magnateNames[midlet.board.eventData[9] - 38], midlet.characterSurnames[midlet.board.players[midlet.board.eventData[7]].nameIndex]});
                            midlet.dirty = true;
                            break;
                        case 15:
                            midlet.buildMessage(15, new String[]{midlet.magnateNames[midlet.board.eventData[9] - 38], midlet.magnateAbilities[midlet.board.eventData[9] - 38]});
                            midlet.dirty = true;
                            break;
                        case 17:
                            midlet.buildMessage(17, new String[]{midlet.characterSurnames[midlet.board.players[midlet.board.eventData[7]].nameIndex], midlet.cardNames[midlet.board.eventData[11]]});
                            midlet.dirty = true;
                            break;
                        case 18:
                            midlet.playSound((short) 15, 1);
                            // Events 18 and 19 take the acting player from eventData[6], and event
                            // 19 takes the other player from eventData[7]. The other events that
                            // name a player use eventData[7], except event 5, which names the
                            // current player.
                            midlet.buildMessage(18, new String[]{midlet.characterSurnames[midlet.board.players[midlet.board.eventData[6]].nameIndex],
                                        midlet.cardNames[midlet.board.eventData[11]]});
                            midlet.dirty = true;
                            break;
                        case 19:
                            midlet.buildMessage(19, new String[]{midlet.characterSurnames[midlet.board.players[midlet.board.eventData[6]].nameIndex],
                                        midlet.characterSurnames[midlet.board.players[midlet.board.eventData[7]].nameIndex], midlet.cardNames[midlet.board.eventData[11]]});
                            midlet.dirty = true;
                            break;
                        case 20:
                            midlet.buildMessage(20, new String[]{midlet.characterSurnames[midlet.board.players[midlet.board.eventData[7]].nameIndex], midlet.cardNames[midlet.board.eventData[11]]});
                            midlet.dirty = true;
                            break;
                        case 21:

                            // Events 21 to 32 share sound 5 behind rankingShown, which the
                            // optionMode 104 prompt also sets. The sound therefore plays only for
                            // the first of them until a confirmed prompt clears the flag in
                            // handleBoardKey, while each one's message still appears.
                            if (!midlet.rankingShown) {
                                midlet.rankingShown = true;
                                midlet.playSound((short) 5, 1);
                            }
                            midlet.buildMessage(25, new String[]{""});
                            midlet.dirty = true;
                            break;
                        case 22:

                            if (!midlet.rankingShown) {
                                midlet.rankingShown = true;
                                midlet.playSound((short) 5, 1);
                            }
                            midlet.buildMessage(26, new String[]{""});
                            midlet.dirty = true;
                            break;
                        case 23:
                            if (!midlet.rankingShown) {
                                midlet.rankingShown = true;
                                midlet.playSound((short) 5, 1);
                            }
                            midlet.buildMessage(27, new String[]{midlet.characterSurnames[midlet.board.players[midlet.board.eventData[7]].nameIndex], "" + midlet.board.eventData[4]});
                            midlet.dirty = true;
                            break;
                        case 24:
                            if (!midlet.rankingShown) {
                                midlet.rankingShown = true;
                                midlet.playSound((short) 5, 1);
                            }
                            midlet.buildMessage(27, new String[]{midlet.characterSurnames[midlet.board.players[midlet.board.eventData[7]].nameIndex], "" + midlet.board.eventData[4]});
                            midlet.dirty = true;
                            break;
                        case 25:
                            if (!midlet.rankingShown) {
                                midlet.rankingShown = true;
                                midlet.playSound((short) 5, 1);
                            }
                            midlet.buildMessage(29, new String[]{midlet.characterSurnames[midlet.board.players[midlet.board.eventData[7]].nameIndex],
                                        midlet.cardNames[midlet.board.eventData[11]]});
                            midlet.dirty = true;
                            break;
                        case 26:
                            if (!midlet.rankingShown) {
                                midlet.rankingShown = true;
                                midlet.playSound((short) 5, 1);
                            }
                            midlet.buildMessage(30, new String[]{midlet.characterSurnames[midlet.board.players[midlet.board.eventData[7]].nameIndex],
                                        midlet.cardNames[midlet.board.eventData[11]]});
                            midlet.dirty = true;
                            break;
                        case 27:

                            if (!midlet.rankingShown) {
                                midlet.rankingShown = true;

                                midlet.playSound((short) 5, 1);
                            }
                            midlet.buildMessage(31, new String[]{midlet.characterSurnames[midlet.board.players[midlet.board.eventData[7]].nameIndex],
                                        "" + midlet.board.eventData[4]});
                            midlet.dirty = true;
                            break;

                        case 28:

                            if (!midlet.rankingShown) {
                                midlet.rankingShown = true;

                                midlet.playSound((short) 5, 1);
                            }
                            midlet.buildMessage(32, new String[]{""});
                            midlet.dirty = true;
                            break;

                        case 29:

                            if (!midlet.rankingShown) {
                                midlet.rankingShown = true;
                                midlet.playSound((short) 5, 1);
                            }

                            midlet.buildMessage(33, new String[]{""});
                            midlet.dirty = true;
                            break;
                        case 30: {
                            if (!midlet.rankingShown) {
                                midlet.rankingShown = true;
                                midlet.playSound((short) 5, 1);
                            }

                            midlet.buildMessage(34, new String[]{midlet.characterSurnames[midlet.board.players[midlet.board.eventData[7]].nameIndex], "" + midlet.board.eventData[4]});
                            midlet.dirty = true;
                            break;
                        }
                        case 31: {
                            if (!midlet.rankingShown) {
                                midlet.rankingShown = true;
                                midlet.playSound((short) 5, 1);
                            }

                            midlet.buildMessage(35, new String[]{midlet.characterSurnames[midlet.board.players[midlet.board.eventData[7]].nameIndex],
                                        midlet.square[midlet.board.eventData[5]], midlet.buildingNames[midlet.board.eventData[8]]});
                            midlet.dirty = true;
                            break;
                        }
                        case 32: {
                            if (!midlet.rankingShown) {
                                midlet.rankingShown = true;
                                midlet.playSound((short) 5, 1);
                            }

                            midlet.buildMessage(36, new String[]{midlet.characterSurnames[midlet.board.players[midlet.board.eventData[7]].nameIndex],
                                        midlet.square[midlet.board.eventData[5]], midlet.buildingNames[midlet.board.eventData[8]]});
                            midlet.dirty = true;
                            break;
                        }
                        case 33: {
                            midlet.playSound((short) 0, 1);
                            midlet.buildMessage(42, new String[]{""});
                            midlet.dirty = true;
                            break;
                        }
                        case 34: {
                            midlet.playSound((short) 7, 1);
                            midlet.buildMessage(43, new String[]{""});
                            midlet.dirty = true;
                            break;
                        }
                        case 35: {
                            midlet.playSound((short) 7, 1);
                            midlet.buildMessage(44, new String[]{""});
                            midlet.dirty = true;
                            break;
                        }
                        case 36: {
                            midlet.playSound((short) 0, 1);
                            midlet.buildMessage(45, new String[]{""});
                            midlet.dirty = true;
                            break;
                        }
                        case 37: {
                            midlet.playSound((short) 7, 1);
                            midlet.buildMessage(46, new String[]{""});
                            midlet.dirty = true;
                            break;
                        }
                        case 38: {
                            midlet.playSound((short) 7, 1);
                            midlet.buildMessage(47, new String[]{""});
                            midlet.dirty = true;
                            break;
                        }
                        case 39: {
                            midlet.playSound((short) 0, 1);
                            midlet.buildMessage(48, new String[]{""});
                            midlet.dirty = true;
                            break;
                        }
                        case 40: {
                            midlet.playSound((short) 7, 1);
                            midlet.buildMessage(49, new String[]{""});
                            midlet.dirty = true;
                            break;
                        }
                        case 41: {
                            midlet.playSound((short) 0, 1);
                            midlet.buildMessage(50, new String[]{""});
                            midlet.dirty = true;
                            break;
                        }
                        case 42: {
                            midlet.playSound((short) 7, 1);
                            midlet.buildMessage(51, new String[]{""});
                            midlet.dirty = true;
                            break;
                        }
                        case 43: {
                            midlet.playSound((short) 0, 1);
                            midlet.buildMessage(52, new String[]{""});
                            midlet.dirty = true;
                            break;
                        }
                        case 44: {
                            midlet.playSound((short) 7, 1);
                            midlet.buildMessage(53, new String[]{""});
                            midlet.dirty = true;
                            break;
                        }
                        case 45: {
                            midlet.playSound((short) 7, 1);
                            midlet.buildMessage(54, new String[]{""});
                            midlet.dirty = true;
                            break;
                        }
                        case 46: {
                            midlet.playSound((short) 7, 1);
                            midlet.buildMessage(55, new String[]{""});
                            midlet.dirty = true;
                            break;
                        }
                        case 47: {
                            midlet.playSound((short) 7, 1);
                            midlet.buildMessage(56, new String[]{""});
                            midlet.dirty = true;
                            break;
                        }
                        case 48: {
                            midlet.playSound((short) 0, 1);
                            midlet.buildMessage(57, new String[]{""});
                            midlet.dirty = true;
                            break;
                        }
                        case 49: {
                            midlet.playSound((short) 0, 1);
                            midlet.buildMessage(58, new String[]{""});
                            midlet.dirty = true;
                            break;
                        }
                        case 50: {
                            midlet.playSound((short) 7, 1);
                            midlet.buildMessage(59, new String[]{""});
                            midlet.dirty = true;
                            break;
                        }
                        case 51: {
                            midlet.playSound((short) 7, 1);
                            midlet.buildMessage(60, new String[]{""});
                            midlet.dirty = true;
                            break;
                        }
                        case 52: {
                            midlet.playSound((short) 0, 1);
                            midlet.buildMessage(61, new String[]{""});
                            midlet.dirty = true;
                            break;
                        }
                        case 53: {

                            midlet.buildMessage(62, new String[]{midlet.characterSurnames[midlet.board.players[midlet.board.eventData[7]].nameIndex], String.valueOf(midlet.board.eventData[4])});
                            midlet.dirty = true;
                            break;
                        }
                        case 54: {

                            midlet.buildMessage(63, new String[]{midlet.characterSurnames[midlet.board.players[midlet.board.eventData[7]].nameIndex], String.valueOf(midlet.board.eventData[3])});
                            midlet.dirty = true;
                            break;
                        }
                        // Unknown codes clear eventText and leave dirty false, so the same code is
                        // met again on each following frame while the board stays in state 9.
                        default: {
                            midlet.eventText = "";
                            System.out.println(">>>>>>>>>>unhandled event: " + midlet.board.eventData[0]);
                            break;
                        }


                    }
                    System.out.println("res.message: " + midlet.eventText);
                } else if ((midlet.board.state != 3)
                        && midlet.offsetX == midlet.targetX
                        && midlet.offsetY == midlet.targetY
                        && midlet.board.players[midlet.board.currentPlayer].aiLevel > 0) {
                    // Once the animation has settled, AI turns in any state other than 3 are
                    // advanced on every frame. The steps are handleState, then checkNeighbours
                    // with the cursor and the cell it came from, then a new move animation.
                    midlet.board.handleState();
                    midlet.checkNeighbours(midlet.board.players[midlet.board.currentPlayer]
                            .cursor, midlet.board.players[midlet.board.currentPlayer]
                            .cursor
                            - midlet.board.players[midlet.board.currentPlayer]
                            .direction);
                    midlet.startPlayerMove(midlet.board.currentPlayer);
                } else if (((midlet.board.state != 0)
                        && midlet.offsetX == midlet.targetX
                        && midlet.offsetY == midlet.targetY)) {
                    // Reached when the previous branch did not match, for example in state 3 or on
                    // a human turn. Once the animation has settled, it advances the board the same
                    // way.
                    midlet.board.handleState();
                    midlet.checkNeighbours(midlet.board.players[midlet.board.currentPlayer].cursor, midlet.board.players[midlet.board.currentPlayer].cursor - midlet.board.players[midlet.board.currentPlayer].direction);
                    midlet.startPlayerMove(midlet.board.currentPlayer);
                }
            }
        }
        // Runs every frame, including while a message is shown, so a state change made by a key
        // handler still gets its sound here.
        playChangeSound(midlet.board.state);
    }

    /////////////////////////////////////////////KEY CONTROLLER\\\\\\\\\\\\\\\\\\\\\\\\\\
    public final void handleKey(int stateValue) {
        // A key is taken only when no other key is being handled, or at any time while pageReady
        // is false. The flag is set before dispatch and cleared after it.
        if (inKeyHandler == false || midlet.pageReady == false) {
            inKeyHandler = true;

            // Pages 4, 10 and 12 have no case, so their keys do nothing. Any exception thrown by a
            // handler is discarded, and inKeyHandler is still cleared afterwards because the catch
            // completes normally.
            try {
                switch (midlet.currentPage) {
                    case 0:
                        handleSplashKey(stateValue);
                        break;
                    case 1:
                        handlePressAnyKey(stateValue);
                        break;
                    case 2:
                        handleMainMenuKey(stateValue);
                        break;
                    case 3:
                        handleInfoKey(stateValue);
                        break;
                    case 5:
                        handleCharacterKey(stateValue);
                        break;
                    case 6:
                        handleAudioKey(stateValue);
                        break;
                    case 7:
                        handleExitKey(stateValue);
                        break;
                    case 8:
                        handlePauseKey(stateValue);
                        break;
                    case 9:
                        handleBoardKey(stateValue);
                        break;
                    case 11:
                        handleShopKey(stateValue);
                        break;
                    case 13:
                        handleCardKey(stateValue);
                        break;
                    case 14:
                        handleRankingKey(stateValue);
                        break;
                    case 15:
                        handleResultKey(stateValue);
                        break;
                    case 16:
                        handlePlayerInfoKey(stateValue);
                        break;
                }
            } catch (Exception e) {
            }
            inKeyHandler = false;
        }
    }

    /**
     * Only confirm keys A, C and D leave the result page; confirmKeyB is ignored here.
     */
    private void handleResultKey(int x) {
        if (x == ResourceUtil.confirmKeyA || x == ResourceUtil.confirmKeyC || x == ResourceUtil.confirmKeyD) {

            midlet.playSound((short) 3, 1);
            midlet.subMode = 0;
            midlet.switchPage(2);
        }
    }

    /**
     * Cycles selectedSlot through 0 to 3 with wrap-around. Cancel and two of the confirm keys return
     * to the board page.
     */
    private void handlePlayerInfoKey(int x) {
        if (x == ResourceUtil.cancelKey || x == ResourceUtil.confirmKeyA || x == ResourceUtil.confirmKeyD) {
            midlet.playSound((short) 1, 1);
            midlet.switchPage(9);
        } else if (x == ResourceUtil.upKeyA || x == ResourceUtil.upKeyB) {
            midlet.selectedSlot--;
            midlet.playSound((short) 3, 1);
            if (midlet.selectedSlot < 0) {
                midlet.selectedSlot = 3;
            }
        } else if (x == ResourceUtil.downKeyA || x == ResourceUtil.downKeyB) {
            midlet.selectedSlot++;
            midlet.playSound((short) 3, 1);
            if (midlet.selectedSlot > 3) {
                midlet.selectedSlot = 0;
            }
        }
    }

    /**
     * Option choice on page 11. menuCursor stays within 0 to 11 without wrapping, and scrollOffset
     * keeps a window of four entries over it. scrollOffset is capped at 8, so the last window
     * shows entries 8 to 11.
     */
    private void handleShopKey(int x) {
        if (x == ResourceUtil.confirmKeyA
                || x == ResourceUtil.confirmKeyB
                || x == ResourceUtil.confirmKeyC
                || x == ResourceUtil.confirmKeyD) {
            // An entry whose second column is negative cannot be picked: the confirm plays no
            // sound and stays on this page. Otherwise the entry's first column goes to the board
            // as action 11 before handleState.
            if (midlet.board.optionTable[midlet.menuCursor][1] >= 0) {
                midlet.playSound((short) 3, 1);
                midlet.board.setAction(11, midlet.board.optionTable[midlet.menuCursor][0]);
                midlet.board.handleState();
                midlet.switchPage(9);
            }
        } else if (x == ResourceUtil.cancelKey) {
            // Cancel advances the board without setting an action first, then returns to page 9.
            midlet.playSound((short) 1, 1);
            midlet.board.handleState();
            midlet.switchPage(9);
        } else if (x == ResourceUtil.leftKeyA || x == ResourceUtil.leftKeyB) {
            midlet.playSound((short) 8, 1);
            // Left scrolls back when the cursor moves above the window: with scrollOffset 2,
            // moving from 2 to 1 makes scrollOffset 1. The sound plays even when the cursor is
            // already at 0.
            midlet.menuCursor--;
            if (midlet.menuCursor < 0) {
                midlet.menuCursor = 0;
            } else if (midlet.scrollOffset > 0
                    && midlet.menuCursor < midlet.scrollOffset) {
                midlet.scrollOffset--;
            }

        } else if (x == ResourceUtil.rightKeyA || x == ResourceUtil.rightKeyB) {

            midlet.playSound((short) 8, 1);
            // Right scrolls forward once the cursor passes the bottom of the window: with
            // scrollOffset 0, moving from 3 to 4 gives 4 > 0 + 3, so scrollOffset becomes 1.
            midlet.menuCursor++;
            if (midlet.menuCursor > 11) {
                midlet.menuCursor = 11;
            } else {
                if (midlet.scrollOffset < 8) {
                    if (midlet.menuCursor > 3) {
                        if (midlet.menuCursor > midlet.scrollOffset + 3) {
                            midlet.scrollOffset++;
                        }
                    }
                }
            }
        }
        System.out.println("res.currentOption : " + midlet.menuCursor);
    }

    /**
     * Cancel returns to page 2. Left and right only move menuPosition between 0 and 4: right goes
     * from 0 to 4, left goes from 4 back to 0, and 3 or any other value stays put.
     */
    private void handleRankingKey(int x) {
        if (x == ResourceUtil.cancelKey) {
            midlet.playSound((short) 3, 1);
            midlet.switchPage(2);

        } else if (x == ResourceUtil.leftKeyA || x == ResourceUtil.leftKeyB) {
            switch (midlet.menuPosition) {
                case 3:
                    return;
                case 4:
                    midlet.menuPosition = 0;
                    return;
            }
        } else if (x == ResourceUtil.rightKeyA || x == ResourceUtil.rightKeyB) {
            switch (midlet.menuPosition) {
                case 0:
                    midlet.menuPosition = 4;
                    break;
                case 3:
                    return;
                case 4:
                    return;
            }
        }
    }

    /**
     * Any key on page 0 skips the rest of the splash wait.
     */
    private void handleSplashKey(int x) {
        midlet.switchPage(1);
    }

    /**
     * Any key moves on to page 2.
     */
    private void handlePressAnyKey(int x) {
        midlet.switchPage(2);
    }

    /**
     * On page 2, cancel first leaves a sub-menu by resetting subMode to 0 and reopening page 2. At
     * the top level it opens page 7, where a confirm key stops the loop and cancel returns.
     */
    private void handleMainMenuKey(int stateValue) {
        if (stateValue == ResourceUtil.cancelKey) {
            midlet.playSound((short) 1, 1);
            if (midlet.subMode != 0) {
                midlet.subMode = 0;
                midlet.switchPage(2);
            } else {
                midlet.switchPage(7);
            }
        } else {
            // moveSelection moves the cursor and carries out a confirmed selection itself.
            int s = moveSelection(stateValue);

            if (s >= 0) {
                midlet.onMenuSelect(midlet.menuOptions[midlet.menuCursor]);
            }
        }
    }

    /**
     * The up and down keys flip infoPage between 0 and 1 and reset the game.
     */
    private void handleInfoKey(int x) {
        // Left and right scroll the canvas and change pendingCount by one in step with it.
        if (x == ResourceUtil.leftKeyA || x == ResourceUtil.leftKeyB) {
            canvas.scrollUp();
            midlet.pendingCount--;
        } else if (x == ResourceUtil.rightKeyA || x == ResourceUtil.rightKeyB) {
            canvas.scrollDown();
            midlet.pendingCount++;
        } else if (x == ResourceUtil.upKeyA || x == ResourceUtil.upKeyB || x == ResourceUtil.downKeyA || x == ResourceUtil.downKeyB) {
            if (midlet.infoPage == 1) {
                midlet.infoPage = 0;
            } else if (midlet.infoPage == 0) {
                midlet.infoPage = 1;
            }
            // resetGame runs on every up or down press, whatever the value of infoPage.
            midlet.resetGame();
        } else if (x == ResourceUtil.confirmKeyA || x == ResourceUtil.confirmKeyB || x == ResourceUtil.confirmKeyD || x == ResourceUtil.confirmKeyC || x == ResourceUtil.cancelKey) {

            // Confirm or cancel goes back to the page stored in previousPage.
            midlet.switchPage(midlet.previousPage);
        }
    }

    /**
     * Cancel returns to previousPage; every other key goes to moveSelection, which sets newGame
     * before selecting when the page is 5.
     */
    private void handleCharacterKey(int stateValue) {
        if (stateValue == ResourceUtil.cancelKey) {
            midlet.playSound((short) 1, 1);
            midlet.switchPage(midlet.previousPage);
        } else {
            int s = moveSelection(stateValue);
            if (s >= 0) {
                if (midlet.currentPage == 5) {
                    midlet.newGame = true;
                }
                midlet.onMenuSelect(midlet.menuOptions[midlet.menuCursor]);
            }
        }
    }

    /**
     * Up or down toggles volume between 0 and 1, and any positive volume counts as on and becomes
     * 0. The click sound plays only when turning sound on, after volume is set to 1. Confirm or
     * cancel saves the settings and returns to previousPage.
     */
    private void handleAudioKey(int x) {
        if (x == ResourceUtil.upKeyA || x == ResourceUtil.upKeyB || x == ResourceUtil.downKeyA || x == ResourceUtil.downKeyB) {
            if (midlet.volume > 0) {
                midlet.volume = 0;
            } else {

                midlet.volume = 1;
                midlet.playSound((short) 3, 1);
            }
        } else if (x == ResourceUtil.confirmKeyA || x == ResourceUtil.cancelKey || x == ResourceUtil.confirmKeyB || x == ResourceUtil.confirmKeyC || x == ResourceUtil.confirmKeyD) {
            midlet.playSound((short) 3, 1);
            midlet.saveSettings();
            midlet.switchPage(midlet.previousPage);
        }
    }

    /**
     * Shared list navigation over menuOptions, which does nothing when menuOptions is null. Left
     * and down move the cursor to a lower index, while right and up move it to a higher one; both
     * stop at the ends without wrapping, and the sound plays only if the cursor moved.
     */
    private int moveSelection(int stateValue) {
        if (midlet.menuOptions != null) {
            if (stateValue == ResourceUtil.leftKeyA
                    || stateValue == ResourceUtil.downKeyA
                    || stateValue == ResourceUtil.leftKeyB
                    || stateValue == ResourceUtil.downKeyB) {

                if (midlet.menuCursor > 0) {
                    midlet.menuCursor--;
                    midlet.playSound((short) 8, 1);
                }
            } else if (stateValue == ResourceUtil.rightKeyA
                    || stateValue == ResourceUtil.upKeyA
                    || stateValue == ResourceUtil.rightKeyB
                    || stateValue == ResourceUtil.upKeyB) {

                if (midlet.menuCursor < midlet.menuOptions.length - 1) {
                    midlet.menuCursor++;
                    midlet.playSound((short) 8, 1);
                }
            } else if (stateValue == ResourceUtil.confirmKeyA
                    || stateValue == ResourceUtil.confirmKeyB
                    || stateValue == ResourceUtil.confirmKeyC
                    || stateValue == ResourceUtil.confirmKeyD) {

                // An entry disabled in menuEnabled plays sound 1 instead of being selected.
                if (midlet.menuEnabled[midlet.menuCursor]) {
                    midlet.playSound((short) 3, 1);

                    // On page 5 newGame is set before the selection. On pages 11 and 13 the
                    // choice goes to the board as action 11.
                    if (midlet.currentPage == 5) {
                        midlet.newGame = true;
                        midlet.onMenuSelect(midlet.menuOptions[midlet.menuCursor]);
                    } else {
                        if (midlet.currentPage == 13 || midlet.currentPage == 11) {
                            midlet.board.setAction(11, midlet.menuOptions[midlet.menuCursor]);
                            midlet.board.handleState();
                        } else {
                            midlet.onMenuSelect(midlet.menuOptions[midlet.menuCursor]);
                        }
                    }
                } else {
                    midlet.playSound((short) 1, 1);
                }
            }
        }
        return -1;
    }

    /**
     * pauseCursor ranges over 0 to 2: resume the board, save and go to page 2, or save and go to page 7.
     */
    private void handlePauseKey(int x) {
        // Left and right stop at 0 and 2 without wrapping. Cancel resumes page 9, the same as
        // choice 0.
        if (x == ResourceUtil.leftKeyA || x == ResourceUtil.leftKeyB) {

            if (midlet.pauseCursor > 0) {
                midlet.playSound((short) 8, 1);
                midlet.pauseCursor--;

            }
        } else if (x == ResourceUtil.rightKeyA || x == ResourceUtil.rightKeyB) {
            if (midlet.pauseCursor < 2) {
                midlet.playSound((short) 8, 1);
                midlet.pauseCursor++;
            }
        } else if (x == ResourceUtil.confirmKeyA
                || x == ResourceUtil.confirmKeyC
                || x == ResourceUtil.confirmKeyB
                || x == ResourceUtil.confirmKeyD) {
            midlet.playSound((short) 3, 1);
            // Choices 1 and 2 save the game before leaving. Choice 1 also clears subMode, which
            // handleMainMenuKey treats as the top level of page 2.
            if (midlet.pauseCursor == 0) {
                midlet.switchPage(9);
            } else if (midlet.pauseCursor == 1) {
                midlet.saveGame();
                midlet.subMode = 0;
                midlet.switchPage(2);
            } else if (midlet.pauseCursor == 2) {
                midlet.saveGame();
                midlet.switchPage(7);
            }
        } else if (x == ResourceUtil.cancelKey) {
            midlet.playSound((short) 1, 1);
            midlet.switchPage(9);
        }
    }

    /**
     * Board-page keys are handled in priority order. A shown message is scrolled or dismissed; on
     * an AI turn before the dice are done, any key shortens the wait; a pending prompt takes the
     * answer. Otherwise a human player's keys drive the turn menu in state 8 or the option list in
     * state 11.
     */
    private void handleBoardKey(int x) {
        System.out.println("player: " + midlet.board.currentPlayer);
        System.out.println("roundStep: " + midlet.board.state);
        System.out.println("position: " + midlet.board.players[midlet.board.currentPlayer].cursor);
        System.out.println("displayMessage:" + midlet.dirty + ", isEndDice:" + midlet.diceDone + ", AI:" + midlet.board.players[midlet.board.currentPlayer].aiLevel);

        if (midlet.dirty) {
            System.out.println("res.MessageScrolling  " + midlet.playerCount);
            System.out.println("res.MessageBoxLength  " + midlet.messageBoxLength);
            // Each key scrolls two lines and adds 2 to playerCount until it reaches
            // messageBoxLength; the next key then dismisses the message. With messageBoxLength 7
            // and playerCount at 2, three keys scroll (to 4, 6 and 8) and the fourth dismisses.
            if (midlet.playerCount < midlet.messageBoxLength) {
                canvas.scrollDown();
                canvas.scrollDown();
                midlet.playerCount += 2;
            } else {
                // Dismissing clears dirty so that processRoundEvents resumes on the next frame,
                // resets playerCount to 2 for the next message, and advances the board.
                midlet.dirty = false;
                midlet.eventText = "";
                midlet.playerCount = 2;
                midlet.board.handleState();
                midlet.checkNeighbours(midlet.board.players[midlet.board.currentPlayer]
                        .cursor, midlet.board.players[midlet.board.currentPlayer]
                        .cursor
                        - midlet.board.players[midlet.board.currentPlayer]
                        .direction);
            }
            return;
        } else if (!midlet.diceDone && midlet.board.players[midlet.board.currentPlayer].aiLevel > 0) {
            // Moving lastKeyTime back 4000 ms makes the timed check in processRoundEvents pass on
            // the next frame at least 1 ms later, since that check needs more than 4000 ms.
            midlet.lastKeyTime = System.currentTimeMillis() - 4000;
            return;
        } else if (midlet.board.awaitingAnswer) {
            if (x == ResourceUtil.confirmKeyA
                    || x == ResourceUtil.confirmKeyB
                    || x == ResourceUtil.confirmKeyC
                    || x == ResourceUtil.confirmKeyD) {

                // Clearing rankingShown lets the next guarded event, or the optionMode 104 prompt,
                // play its sound again.
                midlet.rankingShown = false;

                System.out.println("Prompt: User press OK");
                // board.choice passes the answer to handleState: 1 for confirm, 0 for cancel.
                midlet.board.choice = 1;
                midlet.board.handleState();
                midlet.playSound((short) 3, 1);

            } else if (x == ResourceUtil.cancelKey) {
                System.out.println("Prompt: User press Cancel");
                midlet.board.choice = 0;
                midlet.board.handleState();

            } else if (x == ResourceUtil.leftKeyB || x == ResourceUtil.leftKeyA) {
                System.out.println("D up");
                // Left lowers pendingCount by 1, but right raises it by 20; each also makes one
                // canvas scroll.
                midlet.pendingCount--;
                canvas.scrollUp();

            } else if (x == ResourceUtil.rightKeyB || x == ResourceUtil.rightKeyA) {
                System.out.println("D Down");
                midlet.pendingCount += 20;
                canvas.scrollDown();
            }
        } else {
            // Keys that reach this point on an AI turn do nothing.
            if (midlet.board.players[midlet.board.currentPlayer].aiLevel == 0) {
                System.out.println("AI=human, rs=" + midlet.board.state);
                switch (midlet.board.state) {
                    case 8: {
                        // modeIndex cycles 0 to 3 over the four turn actions.
                        if (x == ResourceUtil.upKeyB || x == ResourceUtil.upKeyA) {
                            midlet.playSound((short) 8, 1);
                            midlet.modeIndex--;
                            if (midlet.modeIndex < 0) {
                                midlet.modeIndex = 3;
                            }
                        } else if (x == ResourceUtil.downKeyA || x == ResourceUtil.downKeyB) {
                            midlet.modeIndex++;
                            midlet.playSound((short) 8, 1);
                            if (midlet.modeIndex > 3) {
                                midlet.modeIndex = 0;
                            }
                        } else if (x == ResourceUtil.cancelKey) {
                            midlet.playSound((short) 1, 1);
                            midlet.switchPage(8);
                        } else if (x == ResourceUtil.confirmKeyA
                                || x == ResourceUtil.confirmKeyB
                                || x == ResourceUtil.confirmKeyC
                                || x == ResourceUtil.confirmKeyD) {
                            midlet.playSound((short) 3, 1);
                            // Confirm acts on modeIndex. Choice 0 sets action 2 and advances with
                            // a neighbour check; choice 1 sets action 1 and opens page 13 with the
                            // board's options. Choice 2 opens page 16, where handlePlayerInfoKey
                            // returns to page 9, and choice 3 opens page 8, like cancel.
                            switch (midlet.modeIndex) {
                                case 0: {
                                    midlet.board.setAction(2, -1);
                                    midlet.board.handleState();
                                    midlet.checkNeighbours(midlet.board.players[midlet.board.currentPlayer].cursor, midlet.board.players[midlet.board.currentPlayer].cursor - midlet.board.players[midlet.board.currentPlayer].direction);
                                    break;
                                }
                                case 1: {
                                    midlet.board.setAction(1, -1);
                                    // menuOptions takes board.options before handleState runs. On
                                    // page 13, refreshOptions is then called by handleState and by
                                    // handleCardKey whenever optionMode changes.
                                    midlet.menuOptions = midlet.board.options;
                                    midlet.board.handleState();
                                    midlet.switchPage(13);
                                    break;
                                }
                                case 2:
                                    midlet.switchPage(16);
                                    break;
                                case 3:
                                    midlet.switchPage(8);
                                    break;
                            }
                        }
                        break;
                    }

                    case 10:
                        break;
                    case 11:

                        System.out.println("Pressing PromptOption! ");
                        System.out.println("Current option: " + midlet.menuCursor);
                        System.out.println("All option: " + midlet.board.optionTable.length);
                        // Logs each option entry along with whether its second column is positive.
                        for (int i = 0; i < midlet.board.optionTable.length; i++) {
                            System.out.println("[" + midlet.board.optionTable[i][0] + "]:" + (midlet.board.optionTable[i][1] > 0));
                        }
                        if (x == ResourceUtil.upKeyB || x == ResourceUtil.upKeyA) {
                            System.out.println("Debug 0.1");
                            // Up and down wrap the cursor over the length of optionTable, so
                            // pressing up from 0 goes to the last entry.
                            midlet.menuCursor--;
                            if (midlet.menuCursor < 0) {
                                midlet.menuCursor = midlet.board.optionTable.length - 1;
                            }
                            System.out.println("Debug 0.2");
                        } else if (x == ResourceUtil.downKeyA || x == ResourceUtil.downKeyB) {
                            System.out.println("Debug 1.1");
                            midlet.menuCursor++;
                            if (midlet.menuCursor > midlet.board.optionTable.length - 1) {
                                midlet.menuCursor = 0;
                            }
                            System.out.println("Debug 1.2");
                        } else if (x == ResourceUtil.cancelKey) {
                            System.out.println("Debug 2.1");
                            // Cancel sends action 11 with -1. selectedPlayer keeps the optionMode
                            // from before handleState so that a change can be detected: a new mode
                            // resets the cursor and reloads menuOptions, and leaving state 11
                            // returns to page 9.
                            midlet.selectedPlayer = midlet.board.optionMode;
                            midlet.board.setAction(11, -1);
                            midlet.board.handleState();

                            if (midlet.selectedPlayer != midlet.board.optionMode) {
                                midlet.menuCursor = 0;
                                midlet.menuOptions = midlet.board.options;
                            }

                            if (midlet.board.state != 11) {
                                midlet.menuCursor = 0;
                                midlet.switchPage(9);
                            }
                            System.out.println("Debug 2.2");
                        } else if (x == ResourceUtil.confirmKeyA
                                || x == ResourceUtil.confirmKeyB
                                || x == ResourceUtil.confirmKeyC
                                || x == ResourceUtil.confirmKeyD) {
                            System.out.println("Debug 3.1");
                            midlet.selectedPlayer = midlet.board.optionMode;
                            // Confirm sends the highlighted menuOptions value as action 11, then
                            // handles a changed optionMode, or a board that has left state 11, the
                            // same way as cancel.
                            midlet.board.setAction(11, midlet.menuOptions[midlet.menuCursor]);
                            midlet.board.handleState();

                            if (midlet.selectedPlayer != midlet.board.optionMode) {
                                System.out.println("Debug 3.2");
                                midlet.menuCursor = 0;
                                midlet.menuOptions = midlet.board.options;
                            }

                            if (midlet.board.state != 11) {
                                System.out.println("Debug 3.3");
                                midlet.menuCursor = 0;
                                midlet.switchPage(9);
                            }
                        } else if (x == ResourceUtil.cancelKey) {
                            System.out.println("Debug 3.4");
                            midlet.switchPage(8);
                        }
                        System.out.println("Debug 3.5");
                        System.out.println("Select option:" + midlet.menuCursor);
                        break;
                    // Keys in other states are only logged.
                    default:
                        System.out.println("unhandled roundstep: " + midlet.board.state);
                }
            }
        }
    }

    /**
     * Any confirm key clears running, so the loop finishes its current pass and then calls
     * destroyApp. Cancel returns to previousPage.
     */
    private void handleExitKey(int x) {
        if (x == ResourceUtil.confirmKeyA
                || x == ResourceUtil.confirmKeyB
                || x == ResourceUtil.confirmKeyC
                || x == ResourceUtil.confirmKeyD) {
            midlet.playSound((short) 3, 1);
            running = false;
        } else if (x == ResourceUtil.cancelKey) {
            midlet.playSound((short) 1, 1);
            midlet.switchPage(midlet.previousPage);
        }
    }

    /**
     * Card choice on page 13. Confirm sends the highlighted option to the board as action 11. If
     * that changes optionMode, the list is rebuilt and the page stays; otherwise page 9 returns.
     * Cancel sends action 8 instead and goes back to page 9, and up and down wrap over
     * menuOptions.
     */
    private void handleCardKey(int x) {
        if (x == ResourceUtil.confirmKeyA
                || x == ResourceUtil.confirmKeyB
                || x == ResourceUtil.confirmKeyC
                || x == ResourceUtil.confirmKeyD) {
            midlet.selectedPlayer = midlet.board.optionMode;
            midlet.playSound((short) 3, 1);
            midlet.board.setAction(11, midlet.menuOptions[midlet.menuCursor]);
            midlet.board.handleState();
            if (midlet.selectedPlayer != midlet.board.optionMode) {
                midlet.refreshOptions();
                midlet.selectedPlayer = midlet.board.optionMode;
            } else {
                midlet.switchPage(9);
            }
        } else if (x == ResourceUtil.cancelKey) {
            midlet.playSound((short) 1, 1);
            midlet.board.setAction(8, -1);
            midlet.board.handleState();
            midlet.switchPage(9);
        } else if (x == ResourceUtil.upKeyA || x == ResourceUtil.upKeyB) {
            midlet.playSound((short) 8, 1);
            midlet.menuCursor--;
            if (midlet.menuCursor < 0) {
                midlet.menuCursor = midlet.menuOptions.length - 1;
            }
        } else if (x == ResourceUtil.downKeyA || x == ResourceUtil.downKeyB) {
            midlet.playSound((short) 8, 1);
            midlet.menuCursor++;
            if (midlet.menuCursor > midlet.menuOptions.length - 1) {
                midlet.menuCursor = 0;
            }
        }
    }
}
