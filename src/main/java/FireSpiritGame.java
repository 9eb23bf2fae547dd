/*
 * Runs a turn-based puzzle game on a 240x320 full-screen canvas, with solo story play, a two-phone
 * versus mode over a Bluetooth link and an online mode backed by a request server. A timer task
 * fires every 83 ms, advances the frame and tick counters and the timed sequences of the current
 * screen, then repaints. paint dispatches on the screen code to one draw routine that renders into
 * a shared offscreen image, and KEYPRESSED dispatches on the same code to one key handler. Screen
 * changes go through startTransition: when the transition reaches its midpoint the timer calls
 * startRequest, which runs any network work on a worker thread and ends in setScreen. Board state
 * lives in static byte grids that loadLevelMap builds from digit strings and that tryMove and
 * handleGameKey edit; versus moves travel as pipe-terminated messages decoded in handleMessage,
 * and solo progress is written through GameSave after each level, life change or name change.
 */
import com.hellomoto.fullscreen.FullCn;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the whole game as one canvas whose fields are shared by the timer thread, the key-event
 * thread and the worker threads of startRequest. Most state is static, so the instance methods and
 * static helpers such as noSpiritsLeft and drawGradientBox all read the same grids and images.
 */
public final class FireSpiritGame extends FullCn {
    /**
     * Sends the q= requests built in startRequest and handleOnlineKey. waitForResponse polls it
     * through ready, status and lastError, and the timer calls reset on it 24 frames after a
     * logout request.
     */
    public ServerClient server;
    public MainMidlet midlet;
    /**
     * Persistent save. Its values are copied into the fields once, when screen 11 is first set,
     * and it is written with save after every change to level, lives, score, high scores or player
     * name. startGame and nextLevel read level, score and lives back from it.
     */
    public GameSave gameData;
    /**
     * Created by reflection in setScreen only when the Bluetooth API class can be loaded. When
     * that fails hasBluetooth stays false, and the versus entry is left out of menu 13.
     */
    public BluetoothLink bluetoothLink;
    public Timer timer;
    /**
     * Created by initSound. play and stop take a sound number; number 4 is the in-game sound that
     * is stopped whenever play halts and started again by showNotify or when the pause menu
     * closes.
     */
    public static Sound sound;
    /**
     * Top y of the soft-key labels and the arrow strip: 320 minus the text height minus 3 puts
     * them on the bottom edge of the screen.
     */
    public static final int buttonY = 320 - (TextRenderer.textHeight + 3);
    /**
     * menuIndex is the highlighted entry of the in-game menu, and menuState 1 means that menu is
     * open. gameMode selects the rules: 1 solo story, 2 versus over the Bluetooth link, 3 online
     * with a downloaded map.
     */
    public byte menuIndex, menuState, gameMode = 0;
    /**
     * paletteData is the shared palette for the hero and grave frames. fireflyPhase starts
     * staggered from -6 to 8 in steps of two, so the eight ghost fires of drawFireflies reach
     * their visible phases 0..11 at different times.
     */
    public byte[] paletteData, fireflyPhase = new byte[]{-6, -4, -2, 0, 2, 4, 6, 8};
    /**
     * tick and frameCount wrap from 9999 back to 33, never to 0, so a wrap never replays the intro
     * ticks 0..32. The wrap tests only for equality, so setting tick to 10024 or more skips it and
     * tick keeps climbing for the end-of-board animations. bestRank 10 means no high-score place;
     * nextSelection -1 preselects no menu entry. A slideStep of 1.5 line heights means no menu
     * slide is running.
     */
    public static int tick, frameCount = 0, levelScore, score, lives, levelTotal, scrollOffset,
            slideStep = TextRenderer.lineHeight + TextRenderer.lineHeight / 2, bloodPeriodA = 77, bloodPeriodB = 88,
            heroFrame = 2, versusHeroFrame = 1, opponentLevel = 0, level = 0, pauseFrame = 0, targetCol = 0,
            targetRow = 0, playerCol = 0, playerRow = 0, versusTargetCol = 0, versusTargetRow = 0,
            versusPlayerCol = 0, versusPlayerRow = 0, sunX = 0, heroCol = 0, heroRow = 0, versusHeroCol = 0,
            versusHeroRow = 0, freezeTime = 0, dialogRemaining = 0, villagerIndex = 0, boardRows = 0, boardCols = 0,
            nameCursor = 0, nextSelection = -1, scoreCountdown = 0, speakerIndex = 0, bestRank = 10, previousIndex = 0;
    /**
     * selected is the highlighted entry of whichever menu screen is shown. phase counts frames for
     * the timer's timed sequences, and each sequence resets it: 24 for logout and help scrolling,
     * 36 for a link failure, 60 for the result and game-over screens. The A and B counters time
     * the 30-frame Next Level and Restart banners of the own and the opponent board in versus
     * play.
     */
    public int selected = 0, phase = 0, nextLevelFrameA = 0, restartFrameA = 0, nextLevelFrameB = 0, restartFrameB = 0,
            levelFlashFrame = 0;
    /**
     * Every draw routine renders into offscreenGraphics, a 240x320 image created once and copied
     * to the real screen at the end of paint. boardGraphics draws into boardImage, which holds the
     * static graves of the current board.
     */
    public static Graphics offscreenGraphics, boardGraphics;
    /**
     * soulImages is indexed by spirit strength 0..3 and frame 0..4, heroImages holds six hero
     * frames and graveImages nine decor frames. All of them are loaded when screen 11 is set.
     */
    public static Image offscreenImage, boardImage, backgroundImage, gardenImage, netImage, ghostFireImage,
            candleImage, treeImage, treeImage2, fogImage, helpImage, storyImage, villagerImage, avatarImage,
            title1Image, tombImage, bloodImage, arrowsImage, lifeImage, title2Image, heroImages[], graveImages[],
            soulImages[][];
    /**
     * Game flags shared by the timer, paint and key threads. dispelling marks that the villager
     * cell was reached, passStarted runs the result screen, and isDone marks that the run or match
     * is over. needsPaint makes drawTitle repaint its backdrop, and several animations set it when
     * they need a fresh frame.
     */
    public static boolean gameOver, versusBlocked, opponentFlash, rejected, restartLevel, hasBluetooth,
            bluetoothError, dispelling, passStarted, heroMoving, heroReturning, versusMoving, versusReturning,
            versusLost, isDone, loadingOpponentMap, needsPaint, spiritHit, versusSpiritHit, hasSavedGame, highScoreEntry,
            readySent, opponentReady, bothReady, tutorialActive, tutorialPending, lifeBonus, confirmRestart,
            continueDialog, continueWaiting, opponentContinues, noMove, pressedDown, logoutPending, showNextLevelA,
            showRestartA, showNextLevelB, showRestartB, levelFlash;
    /**
     * dialogLines holds the text of the current dialog, story or help screen. dialogParts holds
     * the four speech-box lines that parseDialogue split out. nameLetters holds one letter per
     * slot for the six-letter name editors.
     */
    public String[] dialogLines, menuItems, versusMenuItems, hostNames, serverResult, rankingNames, gameMenuItems,
            highScoreNames = new String[5], nameLetters, dialogParts;
    /**
     * Invite result from inviteCaller.fetch; drawInvite shows the text in row 0, column 1. While
     * it is null, Back on screen 73 closes the caller and drawInvite shows a connection error.
     */
    public String[][] inviteDetails;
    public static String playerName = "";
    /**
     * opponent is the versus opponent's name from a '2' message. levelMap is the downloaded online
     * map string, which loadLevelMap reads for index 300. nickName and userKey are passed in every
     * server request.
     */
    public String opponent = "", nickName = "", userKey = "", levelMap = "";
    /**
     * soundOption is the label of the sound menu entry and names the action the entry performs, so
     * it reads Sound Off while sound is enabled.
     */
    public static String soundOption = "Sound Off", gameId = "", platformId = "", platform = "", deviceId = "";
    /**
     * paused stops the timer's game logic, and pauseRequested drives drawGame's net animation
     * toward the open pause menu. inputEnabled gates every key in KEYPRESSED and is cleared by
     * transitions and timed animations. scrolling is set while drawMenu slides its highlight and
     * while help text scrolls.
     */
    public boolean paused, pauseRequested, inputEnabled = true, scrolling, menuSlideUp, nameEntry, hostListShown;
    /**
     * screen is the code that paint, KEYPRESSED and the timer dispatch on. 30 marks a running
     * startRequest worker, during which the timer skips game logic and transition requests.
     * onlineAction picks the server exchange the worker performs for target 74.
     */
    public int screen, onlineAction = 0;
    /**
     * fireBoard is the own board, versusBoard the opponent's board in versus play, and boardData
     * the decor. In the board grids 0 is empty, and 1 to 6 is a spirit the hero may enter, each
     * step onto it lowering it by one. Higher values cannot be entered, except the villager cell
     * once no spirit is left.
     */
    public static byte[][] fireBoard, versusBoard, boardData;
    /**
     * levelSeeds holds the ten versus map indexes, which both players must share. boardSeeds holds
     * the 25 solo map indexes. fireflyX and fireflyY place each firefly (x 10..225, y 10..305).
     */
    public int[] highScores = new int[5], levelSeeds = new int[10], boardSeeds = new int[25], fireflyX = new int[8],
            fireflyY = new int[8], rankingScores = {0, 0, 0, 0, 0};
    public Random random = new Random();
    /**
     * Set by waitForResponse when a reply fails or times out; startRequest then routes to error
     * screen 76, which shows errorMessage.
     */
    public boolean errorOccurred, needsNewPuzzle;
    /**
     * Own score and rank from a 1004 ranking reply, shown by drawRanking.
     */
    public int myRank = 0, myScore = 0;
    public static String errorMessage = "";
    public RemoteCaller inviteCaller;
    /**
     * Screen-change overlay. startTransition starts it toward a target screen, and setScreen
     * starts the reveal with target 0. The timer polls it every tick, and paint draws it over the
     * screen.
     */
    public Transition transition = new Transition();
    /**
     * waitingResponse turns on the timer's reading of link messages. It is set by hosting and by
     * asking a found host for a match, and it stays set through the match that follows.
     * challengeReceived shows the accept prompt, and joinRequested is set while a host search
     * runs.
     */
    public boolean waitingResponse, challengeReceived, joinRequested = false;

    /**
     * Creates the shared offscreen image if no earlier instance did, starts the 83 ms timer task,
     * creates the two network helpers and turns on full-screen mode. The splash progress bar
     * advances before and after this work.
     */
    public FireSpiritGame(MainMidlet application) {
        midlet = application;
        midlet.splash.advanceProgress();

        // The offscreen image and its graphics are static, so they are created only when none
        // exists yet.
        if (offscreenGraphics == null) {
            offscreenImage = Image.createImage(240, 320);
            offscreenGraphics = offscreenImage.getGraphics();
        }

        if (timer == null) {
            timer = new Timer();
            // Main game loop, runs every 83 ms
            timer.schedule(new TimerTask() {
                public final void run() {
                    // frameCount runs even while paused or during a request. Idle animations such
                    // as the hero's breathing, the fireflies, the curtain and the progress slider
                    // therefore keep moving while game time stands still.
                    if (++frameCount == 9999) {
                        frameCount = 33;
                    }
                    // While paused, or while a worker request runs (screen 30), none of the game
                    // logic below advances. Transition polling, host polling and the repaint at
                    // the end still run.
                    if (paused || screen == 30) {
                        ;
                    } else {
                        // tick stops while a dialog box still has lines, so the countdown, the
                        // freeze timer and the sun wait until the conversation is read.
                        if (dialogRemaining <= 0) {
                            if (++tick == 9999) {
                                tick = 33;
                            }
                        }
                        // Set after the logout request is sent; the server helper is reset 24
                        // frames, about 2 s, later.
                        if (logoutPending) {
                            if (phase < 24) {
                                phase++;
                            } else {
                                logoutPending = false;
                                server.reset();
                                phase = 0;
                            }
                        }
                        try {
                            // At most one link message is read per tick, and only while
                            // waitingResponse is set.
                            if (waitingResponse) {
                                String s;
                                if ((s = bluetoothLink.poll()) != null) {
                                    // A fixed marker string from the link signals an incoming
                                    // challenge. Every other message is split and acted on by
                                    // handleMessage.
                                    if (s.equals("xx%DreaMMasd")) {
                                        // The marker is ignored while this side shows the list of
                                        // hosts it found, so only the waiting host turns it into
                                        // the accept prompt.
                                        if (!hostListShown) {
                                            challengeReceived = true;
                                        }
                                    } else {
                                        handleMessage(s);
                                    }
                                }
                                // While the link reports a failure during play, the status text is
                                // shown for 36 frames (about 3 s). Then the game returns to menu
                                // 13 with entry 1 preselected and the link is reset.
                                if (screen == 90 && bluetoothLink.failed) {
                                    if (phase < 36) {
                                        inputEnabled = false;
                                        phase++;
                                    } else {
                                        startTransition(13);

                                        nextSelection = 1;
                                        inputEnabled = true;
                                        levelFlash = false;
                                        phase = 0;
                                        bluetoothLink.reset();
                                    }
                                }
                                // Both players chose to continue: this side pressed YES
                                // (continueWaiting) and the other sent "0" (opponentContinues),
                                // so a fresh versus round starts.
                                if (continueDialog && continueWaiting && opponentContinues) {
                                    bothReady = false;
                                    startTransition(90);
                                }
                                // startGame sets readySent after sending "1|", and a received
                                // "1" sets opponentReady. Only when both are set does bothReady
                                // let moves through.
                                if (!bothReady && readySent && opponentReady) {
                                    readySent = false;
                                    opponentReady = false;
                                    bothReady = true;
                                }
                                if (readySent) {
                                    tick = 0;
                                }
                            }
                        } catch (Exception e) {
                            bluetoothError = true;
                        }
                        if (screen == 90) {
                            // tick 32 is the last intro frame, since drawGame shows the countdown
                            // or level label while tick is 32 or less, so the in-game sound starts
                            // as play begins.
                            if (tick == 32) {
                                sound.play(4, -1);
                            }
                            // sunX grows by one every 10 ticks up to 240 while play runs. drawGame
                            // draws the sun at sunX/2 and the fog at 240 - sunX, so the sky shows
                            // elapsed time; the full 2400 ticks take about 200 s at 83 ms a tick.
                            if (!gameOver && !dispelling && dialogRemaining <= 0 && tick % 10 == 0 && sunX < 240) {
                                sunX++;
                            }
                            if (gameMode != 2) {
                                // The freeze timer runs only in solo and online play, only after
                                // the intro (tick above 32), and only while no dialog, pause, game
                                // over or villager rescue is in progress.
                                if (dialogRemaining <= 0 && !paused && !gameOver && !dispelling && tick > 32 && tick < 1200) {
                                    // 720 ticks at 83 ms give about 60 s per board, and drawGame
                                    // shrinks the time bar by 234/720 px per tick.
                                    if (freezeTime < 720) {
                                        freezeTime++;
                                    } else {
                                        gameOver = true;

                                        // In solo play, running out of freeze time costs a life,
                                        // the same as having no move left. Online, the board ends
                                        // and the solo lives and save are left alone.
                                        if (gameMode == 1) {
                                            lives--;

                                            // lives below 0 ends the run. The save gets level 0
                                            // and 3 lives for the next game but keeps the score,
                                            // and bestRank becomes the first high-score slot the
                                            // score reaches. With highScores {500, 400, 300, 200,
                                            // 100} and score 350, slots 0 and 1 fail and bestRank
                                            // is 2.
                                            if (lives < 0) {
                                                level = 0;
                                                gameData.save(level, boardSeeds, score, 3, levelMap, highScores, highScoreNames, playerName, 0, nickName, userKey);

                                                bestRank = 10;
                                                for (int i = 0; i < 5; i++) {
                                                    if (score >= highScores[i]) {
                                                        bestRank = i;
                                                        break;
                                                    }
                                                }
                                            } else {
                                                gameData.save(level, boardSeeds, score, lives, levelMap, highScores, highScoreNames, playerName, 0, nickName, userKey);
                                            }
                                        }
                                        // 10024 starts the end-of-board sequence: drawGame flashes
                                        // white at ticks 10024, 10025, 10028 and 10029 and draws
                                        // the game-over scene after 10030.
                                        tick = 10024;
                                    }
                                }
                            } else {
                                // In versus play each of the four banners stays on for 30 frames,
                                // about 2.5 s. A is the own half of the screen, B the opponent's
                                // half.
                                if (showNextLevelA) {
                                    if (nextLevelFrameA < 30) {
                                        nextLevelFrameA++;
                                    } else {
                                        showNextLevelA = false;
                                        nextLevelFrameA = 0;
                                    }
                                }
                                if (showRestartA) {
                                    if (restartFrameA < 30) {
                                        restartFrameA++;
                                    } else {
                                        showRestartA = false;
                                        restartFrameA = 0;
                                    }
                                }
                                if (showNextLevelB) {
                                    if (nextLevelFrameB < 30) {
                                        nextLevelFrameB++;
                                    } else {
                                        showNextLevelB = false;
                                        nextLevelFrameB = 0;
                                    }
                                }
                                if (showRestartB) {
                                    if (restartFrameB < 30) {
                                        restartFrameB++;
                                    } else {
                                        showRestartB = false;
                                        restartFrameB = 0;
                                    }
                                }
                                // The own board ended when a blocked move, or reaching the
                                // villager before the tenth board, set tick to 10024; at 10029,
                                // after the flashes, the board is replaced. A blocked board is
                                // reloaded at the same level, because the move already sent '7'
                                // with the unchanged level. Otherwise the level rises, and
                                // '7|level|' lets the opponent's handleMessage reload its copy of
                                // this board.
                                if (tick >= 10029) {
                                    if (versusBlocked) {
                                        versusBlocked = false;
                                        showRestartA = true;
                                        restartFrameA = 0;
                                    } else {
                                        level++;
                                        dispelling = false;
                                        bluetoothLink.send("7|" + level + "|");
                                        showNextLevelA = true;
                                        nextLevelFrameA = 0;
                                    }
                                    // loadingOpponentMap is clear here, so this load also sets the
                                    // own target and start cells.
                                    fireBoard = loadLevelMap(levelSeeds[level]);
                                    // Resuming at 33 skips the intro countdown, so the next board
                                    // can be played at once.
                                    tick = 33;
                                    needsPaint = true;
                                }
                            }

                            // levelFlash runs a 10-frame net wipe in drawGame with keys blocked,
                            // which covers the swap to a new board.
                            if (levelFlash) {
                                if (levelFlashFrame < 10) {
                                    inputEnabled = false;
                                    levelFlashFrame++;
                                } else {
                                    inputEnabled = true;
                                    levelFlash = false;
                                    levelFlashFrame = 0;
                                }
                            }
                            // passStarted shows the result screen for 60 frames, about 5 s, with
                            // keys blocked. At frame 55 a board that does not end the run starts
                            // the level wipe, so the wipe is still running when nextLevel swaps
                            // the board at frame 60.
                            if (passStarted) {
                                if (phase < 60) {
                                    inputEnabled = false;
                                    phase++;

                                    if (gameMode != 2 && phase == 55) {
                                        if (!isDone) {
                                            levelFlash = true;
                                        }
                                    }
                                } else {
                                    inputEnabled = true;

                                    // isDone means the run or match is over. Solo play moves to
                                    // the ending story, online play submits levelScore and then
                                    // shows the ranking through onlineAction 4, and versus play
                                    // asks whether to play another round.
                                    if (isDone) {
                                        if (gameMode == 1) {
                                            startTransition(61);
                                        } else if (gameMode == 3) {
                                            onlineAction = 4;
                                            startRequest(74);
                                        } else {
                                            passStarted = false;
                                            dispelling = false;
                                            isDone = false;
                                            versusLost = false;
                                            phase = 0;
                                            continueDialog = true;
                                            needsPaint = true;
                                        }
                                    } else {
                                        // Otherwise a solo board was cleared. tryMove has already
                                        // raised level and saved, and nextLevel builds the next
                                        // board.
                                        nextLevel();
                                        passStarted = false;
                                    }
                                    if (gameMode != 2) {
                                        phase = 0;
                                    }
                                }
                            }
                            // gameOver shows the game-over scene for 60 frames with keys blocked.
                            // Afterwards solo play restarts the same board through restartLevel
                            // or, with no lives left, goes to the failure ending; online play
                            // returns to the online menu.
                            if (gameOver) {
                                if (phase < 60) {
                                    inputEnabled = false;
                                    phase++;
                                } else {
                                    inputEnabled = true;
                                    phase = 0;
                                    if (gameMode == 1) {
                                        if (lives < 0) {
                                            isDone = true;
                                            startTransition(61);
                                        } else {
                                            restartLevel = true;
                                            startTransition(90);
                                        }
                                    } else if (gameMode == 3) {
                                        startTransition(3);
                                    }
                                }
                            }
                        } else if (screen == 41) {
                            // Help scrolling lasts 24 frames, and while it runs drawBackground
                            // takes the candle flames from another part of the sheet.
                            if (scrolling) {
                                if (phase < 24) {
                                    phase++;
                                } else {
                                    phase = 0;
                                    scrolling = false;
                                }
                            }
                        } else if (screen == 20 && tick > 24) {
                            midlet.destroyApp(false);
                            midlet.notifyDestroyed();
                        }
                    }
                    // When transition.state() returns 1, a reveal started by setScreen (target 0)
                    // holds tick at 0, and a transition started by startTransition hands its
                    // target to startRequest. No new request starts while one runs (screen 30) or
                    // while the connecting screens 72 and 73 are shown.
                    if (transition.state() == 1) {
                        if (transition.target == 0) {
                            tick = 0;
                        } else if (screen != 30 && screen != 72 && screen != 73) {
                            startRequest(transition.target);
                        }
                    } else if (transition.target == 0 && !transition.active) {
                        inputEnabled = true;
                    }
                    try {
                        String[] names;
                        // Host names are polled every 10 ticks. Once any arrive, hostListShown
                        // switches the versus screen to the name list.
                        if (joinRequested && tick % 10 == 0) {
                            if ((names = bluetoothLink.pollNames()) != null) {
                                hostNames = names;
                                hostListShown = true;
                            }
                        }
                    } catch (Exception e) {
                        bluetoothError = true;
                    }
                    // Every tick ends in a repaint that is serviced at once, so paint runs at the
                    // timer's rate.
                    repaint();
                    serviceRepaints();
                }
            }, 0, 83);
        }
        inviteCaller = new RemoteCaller(midlet);
        server = new ServerClient(midlet);

        midlet.splash.advanceProgress();
        setFullScreenMode(true);
    }

    /**
     * Builds each frame in offscreenImage. The screen's backdrop and content come first, then the
     * transition overlay, the loading curtain, the fireflies, a one-pixel black frame and any
     * Bluetooth error; finally the image is copied to g.
     */
    public final void paint(Graphics g) {
        offscreenGraphics.setClip(0, 0, 240, 320);
        // The game and title screens paint their own full backdrop, so the candle background is
        // skipped for them.
        if (screen != 90 && screen != 11) {
            drawBackground();
        }
        if (screen == 20) {
            drawSplash();
        } else if (screen == 76) {
            drawConnection();
        } else if (screen == 74) {
            if (onlineAction == 3) {
                drawRanking();
            }
        } else if (screen == 3) {
            drawOnline();
        } else if (screen == 90) {
            drawGame();
        } else if (screen == 4) {
            drawVsMode();
        } else if (screen == 11) {
            drawTitle();
        } else if (screen == 12 || screen == 13 || screen == 14) {
            drawMenuText();
        } else if (screen == 42 || screen == 41) {
            drawHelp();
        } else if (screen == 61) {
            drawStory();
        } else if (screen == 33) {
            drawInvite();
        } else if (screen == 51) {
            drawRanking();
        } else if (screen == 50) {
            drawHighScore();
        } else if (screen == 72 || screen == 73) {
            drawConnecting();
        }
        // The transition overlay is drawn with the net image over whatever the screen drew.
        if (screen != 31 || screen != 72 || screen != 73) {
            offscreenGraphics.setClip(0, 0, 240, 320);
            transition.draw(offscreenGraphics, netImage, 0, 0, 0);
        }
        if (screen == 31) {
            drawLoading();
        }
        // Fireflies float over every screen except the board.
        if (screen != 90) drawFireflies();

        offscreenGraphics.setClip(0, 0, 240, 320);
        offscreenGraphics.setColor(0, 0, 0);
        offscreenGraphics.drawRect(0, 0, 239, 319);
        // A Bluetooth error covers the current screen with its message and a Back label, and
        // KEYPRESSED then accepts only -7.
        if (bluetoothError) {
            offscreenGraphics.setColor(0, 0, 0);
            offscreenGraphics.drawRect(0, 0, 240, 320);
            drawWrappedText("Unable to Establish Bluetooth Connection. Please Restart Your phone and try again.", 24, 143);
            TextRenderer.draw("Back", 237, 309, 2, 2);

        }
        g.drawImage(offscreenImage, 0, 0, 0);
    }

    /**
     * When the canvas becomes visible again, the in-game sound restarts only under the same
     * conditions the freeze timer runs under, and keys are enabled.
     */
    public final void showNotify() {
        if (screen == 90 && gameMode != 2) {
            if (dialogRemaining <= 0 && !paused && !gameOver && !dispelling && tick > 32 && tick < 1200) {
                sound.play(4, -1);
            }
        }
        inputEnabled = true;
        repaint();
    }

    /**
     * When the canvas is hidden during active solo or online play, the game pauses with the menu
     * open, so the freeze timer cannot run out in the background. pauseFrame 8 makes drawGame show
     * the net fully closed at once instead of animating it.
     */
    public final void hideNotify() {
        sound.stop(4);
        if (screen == 90 && gameMode != 2) {
            if (dialogRemaining <= 0 && !paused && !gameOver && !dispelling && tick > 32 && tick < 1200) {
                paused = true;
                needsPaint = true;
                pauseRequested = true;
                menuState = 1;
                pauseFrame = 8;
            }
        }
        repaint();
    }

    /**
     * Routes each key to the handler of the current screen. A Bluetooth error takes priority and
     * allows only -7; otherwise nothing is handled while inputEnabled is false.
     */
    public final void KEYPRESSED(int keyCode) {
        if (bluetoothError) {
            // Leaving the error turns Bluetooth off for the session. hasBluetooth false removes Vs
            // mode from menu 13, and nextSelection 0 highlights Play Game on the main menu.
            if (keyCode == -7) {
                startTransition(12);
                bluetoothError = false;
                hasBluetooth = false;
                nextSelection = 0;
            }
        } else {
            if (inputEnabled) {
                if (screen == 76 && keyCode == -7) {
                    try {
                        startTransition(13);
                        // Returning from the connection error screen preselects the online entry of
                        // menu 13 (index 2 with Bluetooth, 1 without).
                        if (hasBluetooth) selected = 2;
                        else selected = 1;
                    } catch (Exception e) {
                        startTransition(13);
                        if (hasBluetooth) selected = 2;
                        else selected = 1;
                    }
                    phase = 0;
                } else {
                    if (screen == 3) handleOnlineKey(keyCode);
                    else {
                        if (screen == 90 && !gameOver) {
                            // On the board, keys reach handleGameKey in solo and online play
                            // unless the result screen is running. In versus play they pass only
                            // after both sides are ready and while the link has not failed. During
                            // game over they are ignored.
                            if (gameMode != 2 && !passStarted || gameMode == 2 && bothReady && !bluetoothLink.failed) {
                                handleGameKey(keyCode);
                            }
                        } else if (screen == 90) {
                            ;
                        } else if (screen == 4) {
                            handleVsKey(keyCode);
                        } else if (screen == 11 || screen == 12 || screen == 13 || screen == 14) {
                            handleTitleKey(keyCode);
                        } else if (screen == 51) {
                            if (keyCode == -7) startTransition(3);
                        } else if (screen == 72) {
                            if (keyCode == -7) server.cancel();
                        } else if (screen == 42 || screen == 41 || screen == 61) {
                            handleHelpKey(keyCode);
                        } else if (screen == 50) {
                            handleNameKey(keyCode);
                        } else if (screen == 73) {
                            if (keyCode == -7) {
                                // On the invite connecting screen, Back closes the invite caller
                                // only while no invite result has arrived.
                                if (inviteDetails == null) inviteCaller.close();
                            }
                        } else if (screen == 33) {
                            // Any key leaves the invite result for the main menu. selected 4 is
                            // set before the transition, and setScreen keeps it because
                            // nextSelection is not set.
                            selected = 4;
                            startTransition(12);
                        }
                    }
                }
            }
        }
    }

    /**
     * Prepares a board for screen 90 and is called from setScreen. A fresh start chooses maps and
     * state per gameMode, while a restart (restartLevel) reloads only the current board and keeps
     * the decor. Both paths rebuild the board image, clear the result, pause and banner state, and
     * start the intro from tick 0, or from -2 online.
     */
    private void startGame() {
        tick = 0;
        dispelling = false;
        passStarted = false;
        noMove = false;

        if (!restartLevel) {
            // The board image is static and created once, then redrawn by buildBoardImage for
            // every board.
            if (boardGraphics == null) {
                boardImage = Image.createImage(188, 202);
                boardGraphics = boardImage.getGraphics();
            }

            // Online: a 7x7 board from the downloaded map (index 300), a random decor layout and a
            // random villager row 0..5. The three game menu entries are the indexes handleGameKey
            // checks for gameMode 3.
            if (gameMode == 3) {
                boardRows = 7;
                boardCols = 7;
                levelScore = 0;
                dialogRemaining = 0;
                // Math.abs of nextInt() % 3 is 0, 1 or 2, so the decor is one of maps 130, 131 and
                // 132.
                boardData = loadLevelMap(130 + Math.abs(random.nextInt() % 3));
                fireBoard = loadLevelMap(300);
                // villagerIndex picks one of the villager sprite rows, and through parseDialogue
                // also the villager's avatar.
                villagerIndex = Math.abs(random.nextInt() % 6);
                gameMenuItems = new String[]{"Online Menu", soundOption, "Log Out"};
            } else if (gameMode == 2) {
                // Versus: each half of the screen shows a 7x3 board, decor map 133 serves both
                // halves, and both sides start at levelSeeds[0].
                boardRows = 7;
                boardCols = 3;
                boardData = loadLevelMap(133);
                dialogRemaining = 0;
                level = 0;
                opponentLevel = level;
                // Order matters. loadingOpponentMap makes the next loadLevelMap write the
                // opponent's target and start cells and then clears itself, so the call after it
                // writes the own ones. Map 133 is decor and touches no coordinates.
                loadingOpponentMap = true;
                versusBoard = loadLevelMap(levelSeeds[opponentLevel]);
                fireBoard = loadLevelMap(levelSeeds[level]);
                // Versus boards always show villager row 1.
                villagerIndex = 1;

                // After both players agreed to another round, the continue flags are cleared for
                // the new round.
                if (continueDialog) {
                    continueDialog = false;
                    continueWaiting = false;
                    opponentContinues = false;
                }
                // Challenge and search state from the versus lobby is cleared because the match
                // has begun.
                rejected = false;
                challengeReceived = false;
                joinRequested = false;
            } else {
                boardRows = 7;
                boardCols = 7;
                // Solo with a save: level, score and lives come from gameData, and boardSeeds were
                // already copied from it when screen 11 was set.
                if (hasSavedGame) {
                    level = gameData.level;
                    score = gameData.score;
                    lives = gameData.lives;

                    // villagerIndex picks the villager's 88 px sprite row and, through
                    // parseDialogue, the speaker avatar. Levels 0..23 give rows 1..5
                    // (level % 5 + 1); level 24 uses row 0.
                    if (level < 24) {
                        villagerIndex = level % 5 + 1;
                    } else {
                        villagerIndex = 0;
                    }
                } else {
                    // New solo game: board i is picked at random from the four maps 4i to 4i+3, so
                    // board 0 is one of maps 0..3 and board 24 one of maps 96..99.
                    for (int i = 0; i < 25; i++) {
                        boardSeeds[i] = Math.abs(random.nextInt() % 4) + i * 4;
                    }

                    score = 0;
                    lives = 3;
                    level = 0;
                    villagerIndex = 1;
                    // noMove makes the first game over of a new game show the long explanation
                    // instead of the short label. startGame clears it again on a restart.
                    noMove = true;
                    // Saved at once, so the chosen maps survive an exit before the first board
                    // ends.
                    gameData.save(level, boardSeeds, score, lives, levelMap, highScores, highScoreNames, playerName, 0, nickName, userKey);
                }
                fireBoard = loadLevelMap(boardSeeds[level]);
                boardData = loadLevelMap(130 + Math.abs(random.nextInt() % 3));

                // Boards 0..3 each carry a tutorial, which handleGameKey shows once during play.
                if (level < 4) {
                    tutorialPending = true;
                }
                tutorialActive = false;
                // With dispelling false, loadDialog(90) picks the opening conversation of this
                // level. dialogRemaining counts its lines, and parseDialogue(dialogRemaining)
                // yields the first one.
                loadDialog(90);
                dialogRemaining = dialogLines.length;
                dialogParts = parseDialogue(dialogRemaining);
                // Solo game menu; handleGameKey maps indexes 0..3 to restart, main menu, sound and
                // exit.
                gameMenuItems = new String[]{"Restart", "Main Menu", soundOption, "Exit"};
            }
        } else {
            // Restart after a lost life or a confirmed restart: no dialog, and the same board is
            // rebuilt from its seed in solo play, otherwise from the downloaded map. The decor in
            // boardData is kept.
            dialogRemaining = 0;
            boardRows = 7;
            boardCols = 7;
            if (gameMode == 1) {
                fireBoard = loadLevelMap(boardSeeds[level]);
            } else {
                fireBoard = loadLevelMap(300);
            }
        }
        // The decor is drawn once into boardImage here, so drawGame copies one image instead of
        // redrawing every grave each frame.
        buildBoardImage();
        menuState = 0;
        levelTotal = 0;
        scoreCountdown = 0;
        sound.stop(0);
        sound.stop(4);
        System.gc();

        paused = false;
        pauseRequested = false;
        sunX = 0;
        pauseFrame = 0;
        isDone = false;
        gameOver = false;
        restartLevel = false;
        lifeBonus = false;
        confirmRestart = false;

        needsPaint = true;
        nextLevelFrameA = 0;
        restartFrameA = 0;
        nextLevelFrameB = 0;
        restartFrameB = 0;
        showNextLevelA = false;
        showRestartA = false;
        showNextLevelB = false;
        showRestartB = false;
        // Tells the opponent this side is ready. readySent holds tick at 0 until the
        // opponent's "1" arrives.
        if (gameMode == 2) {
            readySent = true;

            bluetoothLink.send("1|");
        }
        if (gameMode == 3) {
            heroFrame = 2;
            spiritHit = false;
            heroMoving = false;
            heroReturning = false;
            // tick starts at -2 online. drawHeroes hides the hero while tick is negative, which
            // adds two frames before the countdown.
            tick = -2;
        } else {
            tick = 0;
        }
        // freezeTime 0 fills the time bar again for the new board.
        freezeTime = 0;

        // Sound 5 plays once at the start of every board.
        sound.play(5, 1);
    }

    /**
     * Builds the next solo board after the result screen. The timer reaches it only for a solo
     * board that did not end the run, because every other path that starts the result screen also
     * sets isDone. tryMove has already raised level and saved, so score and lives are taken from
     * gameData, the board comes from boardSeeds[level], and the opening dialog of the new level is
     * loaded. Unlike startGame, it leaves restartLevel and the banner fields alone.
     */
    public final void nextLevel() {
        if (gameMode == 1) {
            if (level < 24) {
                villagerIndex = level % 5 + 1;
            } else {
                villagerIndex = 0;
            }
        }
        score = gameData.score;
        lives = gameData.lives;
        levelTotal = 0;
        scoreCountdown = 0;
        menuState = 0;
        freezeTime = 0;
        fireBoard = loadLevelMap(boardSeeds[level]);
        // Every new board gets a new random decor layout.
        boardData = loadLevelMap(130 + Math.abs(random.nextInt() % 3));
        buildBoardImage();
        paused = false;
        pauseRequested = false;
        sunX = 0;
        pauseFrame = 0;
        dispelling = false;
        passStarted = false;
        tick = 0;

        if (level < 4) {
            tutorialPending = true;
        }
        tutorialActive = false;
        loadDialog(90);
        dialogRemaining = dialogLines.length;
        dialogParts = parseDialogue(dialogRemaining);
        gameOver = false;
        needsPaint = true;
        sound.play(5, 1);
    }

    /**
     * Turns a map string into a grid of 7 rows. The grid is 7 columns wide, or 3 in versus play;
     * the width comes from gameMode, not from the string, and the string must hold at least 7
     * times the width in characters. Indexes 0..99 are 49-character solo boards, 100..129 are
     * 21-character versus boards, 130..133 are decor layouts, and 300 is the downloaded map in
     * levelMap. Only boards and the downloaded map set the target and start cells.
     */
    public final byte[][] loadLevelMap(int levelIndex) {
        String mapString = "";
        if (levelIndex == 300) mapString = levelMap;
        else if (levelIndex == 0) mapString = "9999999911118991999999191119919191991119199999979";
        else if (levelIndex == 1) mapString = "9999999999111981119199999919991111999199999911179";
        else if (levelIndex == 2) mapString = "9999999911119991991989199191919911191119999997999";
        else if (levelIndex == 3) mapString = "9899999919111991919199111919999991999111199979999";
        else if (levelIndex == 4) mapString = "9899999922119999992999991299912299991119999799999";
        else if (levelIndex == 5) mapString = "9999999822911999191199919119991911999111199999979";
        else if (levelIndex == 6) mapString = "9991118991291199119999129999991119999991999999179";
        else if (levelIndex == 7) mapString = "9899999911199912119999991999912199911199997119999";
        else if (levelIndex == 8) mapString = "9999928999923999991999999111999111111119991711999";
        else if (levelIndex == 9) mapString = "9999999111111921999191198131919992191999999799999";
        else if (levelIndex == 10) mapString = "9899999919999992111199319919921111991999999799999";
        else if (levelIndex == 11) mapString = "9999999999999999899999139999923999991112297221119";
        else if (levelIndex == 12) mapString = "9998999999199999922199991119999124999922399997999";
        else if (levelIndex == 13) mapString = "9998999999199999919999991349921133992111999799999";
        else if (levelIndex == 14) mapString = "9999999992243999191998129199991911999999199999979";
        else if (levelIndex == 15) mapString = "9999999911111891911199191911919199191141119792999";
        else if (levelIndex == 16) mapString = "9999189999919911212193231999112119999991999999799";
        else if (levelIndex == 17) mapString = "9999999929999983199999119999911999999341999923799";
        else if (levelIndex == 18) mapString = "9998999999219999121999322299943919999191199999979";
        else if (levelIndex == 19) mapString = "9999999999232999918199992119999431999991199999227";
        else if (levelIndex == 20) mapString = "9999999999199911121111991991199311119929981791111";
        else if (levelIndex == 21) mapString = "9111899911199922111111111112919999191199999979999";
        else if (levelIndex == 22) mapString = "9999189999119999919999991119924211999343299997999";
        else if (levelIndex == 23) mapString = "9999999999999991299999843999921199994239999312799";
        else if (levelIndex == 24) mapString = "9999911999991191111119111111131999891911999111117";
        else if (levelIndex == 25) mapString = "9899999919999911999992999119299911919993311112317";
        else if (levelIndex == 26) mapString = "9998999999132991113299121999992232999111199999979";
        else if (levelIndex == 27) mapString = "9999999999999982399999129999924999991321119123117";
        else if (levelIndex == 28) mapString = "9998999999299999131991342119911912199122199997999";
        else if (levelIndex == 29) mapString = "9899999919999991999999111119912221999133199934799";
        else if (levelIndex == 30) mapString = "9899999912999911299992439999321999921199997229999";
        else if (levelIndex == 31) mapString = "1112211199219119919911998191199911211111119997999";
        else if (levelIndex == 32) mapString = "9998999999111999912319992219992332191291199999979";
        else if (levelIndex == 33) mapString = "9999899924441999111999999119999143999993299999799";
        else if (levelIndex == 34) mapString = "9991111999119199891119911242999991111111112279999";
        else if (levelIndex == 35) mapString = "9121199998919999912199123219912319991222999979199";
        else if (levelIndex == 36) mapString = "9989999992199999329991121999122119914491991119799";
        else if (levelIndex == 37) mapString = "9999899944119992419999143999913499999119999979999";
        else if (levelIndex == 38) mapString = "9999999999811999921199994119999311999123299924317";
        else if (levelIndex == 39) mapString = "1121199192929121114231999191219919919991997981199";
        else if (levelIndex == 40) mapString = "1198111119119111999911199991111191111111311171119";
        else if (levelIndex == 41) mapString = "1222111999199199131919123211991319199919989997999";
        else if (levelIndex == 42) mapString = "9118999912299991119993421999121999923299997239999";
        else if (levelIndex == 43) mapString = "9999999999934899994499111219944419992919999997999";
        else if (levelIndex == 44) mapString = "9912199911112111999112199111119911113219989111179";
        else if (levelIndex == 45) mapString = "9983999999429999912991199121319111932119997111999";
        else if (levelIndex == 46) mapString = "8231199244119911199992219999924199999199999979999";
        else if (levelIndex == 47) mapString = "1111118199999912111119291111141111191911119991117";
        else if (levelIndex == 48) mapString = "8911111191119111991911312191929199114199911299711";
        else if (levelIndex == 49) mapString = "9899999222999934491999121339999913199999229999917";
        else if (levelIndex == 50) mapString = "9999899999132999922199134429934999994499999799999";
        else if (levelIndex == 51) mapString = "9999999911212498231139999121999912199991129971123";
        else if (levelIndex == 52) mapString = "9998111111191219142112112111211999119911129997991";
        else if (levelIndex == 53) mapString = "9989999992111999223199141199993229999442999721999";
        else if (levelIndex == 54) mapString = "9999899932119994431999343199943199993199999799999";
        else if (levelIndex == 55) mapString = "1211111919119111911111191922919892211991221117111";
        else if (levelIndex == 56) mapString = "9999981999924399992321999122422211132999997199999";
        else if (levelIndex == 57) mapString = "9989999911299992449999934219934419992231999997999";
        else if (levelIndex == 58) mapString = "9998999999199922232222912292232122291919999991117";
        else if (levelIndex == 59) mapString = "9992132999332199421989931999911299992329997229999";
        else if (levelIndex == 60) mapString = "8121111111999111211211919919212121111291917111111";
        else if (levelIndex == 61) mapString = "9994328999222999211999921299999349999221999722299";
        else if (levelIndex == 62) mapString = "9191999241438991922999231119991923191112219799999";
        else if (levelIndex == 63) mapString = "9998999921199994219999423499943449992221999979999";
        else if (levelIndex == 64) mapString = "9911129998123992219999124421991132199112219999917";
        else if (levelIndex == 65) mapString = "9911118992222199121999232999921111191212319932917";
        else if (levelIndex == 66) mapString = "9989999991134992432499432919934419991199999799999";
        else if (levelIndex == 67) mapString = "9991899999123393292329233219992121999232999991179";
        else if (levelIndex == 68) mapString = "9991321111132119923181992224111111399911119997999";
        else if (levelIndex == 69) mapString = "9999189923219994431999441999944299993331999999799";
        else if (levelIndex == 70) mapString = "9998112999219399923229913421922112193222199971999";
        else if (levelIndex == 71) mapString = "9999899922329993442999441919933222999232199997999";
        else if (levelIndex == 72) mapString = "9989999912111991199199431119944442994443999997999";
        else if (levelIndex == 73) mapString = "9998999912192999112499924449994444999224299999799";
        else if (levelIndex == 74) mapString = "8142999123319913111191211211999911399913229991279";
        else if (levelIndex == 75) mapString = "9222811932291112222321922222112221199111999971199";
        else if (levelIndex == 76) mapString = "9989999992321991229199133929923443991444499999979";
        else if (levelIndex == 77) mapString = "9999899111143913122292412129322211929339991117999";
        else if (levelIndex == 78) mapString = "9999918913333999124499124449921212993212299799999";
        else if (levelIndex == 79) mapString = "9999289992339993211199429239931123994222297111229";
        else if (levelIndex == 80) mapString = "9991899932344992914499923439992421999144199999799";
        else if (levelIndex == 81) mapString = "9998999999332999922299999139322292933223499734339";
        else if (levelIndex == 82) mapString = "1222191924311221219122131232124992189199119999971";
        else if (levelIndex == 83) mapString = "9122198192433121919312291922333299132222197999999";
        else if (levelIndex == 84) mapString = "9819999992419999944199124419944242994444999799999";
        else if (levelIndex == 85) mapString = "9992289992321932112192221199922221192222329992327";
        else if (levelIndex == 86) mapString = "9989999991199919144993234419211241942113994319799";
        else if (levelIndex == 87) mapString = "9989999913399993121199444429944331992443299979999";
        else if (levelIndex == 88) mapString = "9998999991219922222222322232922322992222299227229";
        else if (levelIndex == 89) mapString = "1231992123111381329914224291311114111119399997999";
        else if (levelIndex == 90) mapString = "1132999322119928232322212229422321939919999912117";
        else if (levelIndex == 91) mapString = "9999899921221992133299243239934413994433399979999";
        else if (levelIndex == 92) mapString = "9192299929231892912999211221334223232499119729132";
        else if (levelIndex == 93) mapString = "9982129992232992324399222339923322993232299997999";
        else if (levelIndex == 94) mapString = "9998999934433994444499234439913211991112199799999";
        else if (levelIndex == 95) mapString = "9998999924412992222399343231942332993233299997999";
        else if (levelIndex == 96) mapString = "9181213932332414332114343111399199991221199999979";
        else if (levelIndex == 97) mapString = "9998199999924992222499444439942434993232499999979";
        else if (levelIndex == 98) mapString = "1181113133222412112212322329422221931119999991179";
        else if (levelIndex == 99) mapString = "9992399924331391311349128122922922399223399917249";
        else if (levelIndex == 100) mapString = "998911919121991911979";
        else if (levelIndex == 101) mapString = "989919919119299299117";
        else if (levelIndex == 102) mapString = "989919121199119919719";
        else if (levelIndex == 103) mapString = "989922991991911921719";
        else if (levelIndex == 104) mapString = "981912991991911919721";
        else if (levelIndex == 105) mapString = "899219199219199199799";
        else if (levelIndex == 106) mapString = "189219329219119919979";
        else if (levelIndex == 107) mapString = "998991991931939911722";
        else if (levelIndex == 108) mapString = "989919919119222192171";
        else if (levelIndex == 109) mapString = "998991991121219431179";
        else if (levelIndex == 110) mapString = "121139148119199199799";
        else if (levelIndex == 111) mapString = "989919131142921911997";
        else if (levelIndex == 112) mapString = "998991123913922912712";
        else if (levelIndex == 113) mapString = "899199199219439331117";
        else if (levelIndex == 114) mapString = "138239119121219199117";
        else if (levelIndex == 115) mapString = "899199439329331299279";
        else if (levelIndex == 116) mapString = "241241819919919929731";
        else if (levelIndex == 117) mapString = "928943112191191113972";
        else if (levelIndex == 118) mapString = "198231141143923991997";
        else if (levelIndex == 119) mapString = "121431418319199299279";
        else if (levelIndex == 120) mapString = "228219111912923122227";
        else if (levelIndex == 121) mapString = "332298331219221992712";
        else if (levelIndex == 122) mapString = "812993133921221392272";
        else if (levelIndex == 123) mapString = "111331289329242119127";
        else if (levelIndex == 124) mapString = "111892192341239242127";
        else if (levelIndex == 125) mapString = "132833243191292212971";
        else if (levelIndex == 126) mapString = "221198319443992123712";
        else if (levelIndex == 127) mapString = "244893914192392324972";
        else if (levelIndex == 128) mapString = "831943343329921129721";
        else if (levelIndex == 129) mapString = "343314293891222311197";
        else if (levelIndex == 130) mapString = "9999019419342992391399312929129043192430299999941";
        else if (levelIndex == 131) mapString = "9199932242310993042399904131912304904143999399999";
        else if (levelIndex == 132) mapString = "9194319909214993210323243499919021943043099921999";
        else if (levelIndex == 133) mapString = "313931334293422319231";

        int mapStringIndex = 0, col = 0;
        // Versus boards are three columns wide, so a versus decor map is read as 21 characters.
        if (gameMode == 2) col = 3;
        else col = 7;
        int targetColCandidate = 0, targetRowCandidate = 0, playerColCandidate = 0, playerRowCandidate = 0;
        byte[][] tempFireBoard = new byte[7][col];
        for (int rowIndex = 0; rowIndex < 7; rowIndex++) {
            for (int colIndex = 0; colIndex < col; colIndex++) {
                // Each character becomes one cell: '0'..'9' give 0..9, 'a'..'z' give 10..35,
                // 'A'..'Z' give 36..61, and anything else gives -1.
                if (mapString.charAt(mapStringIndex) >= '0' && mapString.charAt(mapStringIndex) <= '9') {
                    tempFireBoard[rowIndex][colIndex] = (byte) (mapString.charAt(mapStringIndex) - 48);
                } else if (mapString.charAt(mapStringIndex) >= 'a' && mapString.charAt(mapStringIndex) <= 'z') {
                    tempFireBoard[rowIndex][colIndex] = (byte) (mapString.charAt(mapStringIndex) - 97 + 10);
                } else if (mapString.charAt(mapStringIndex) >= 'A' && mapString.charAt(mapStringIndex) <= 'Z') {
                    tempFireBoard[rowIndex][colIndex] = (byte) (mapString.charAt(mapStringIndex) - 65 + 36);
                } else {
                    tempFireBoard[rowIndex][colIndex] = -1;
                }

                // 8 marks the villager, 7 the hero's start cell
                if (levelIndex <= 129 || levelIndex >= 300) {
                    if (tempFireBoard[rowIndex][colIndex] == 8) {
                        targetColCandidate = colIndex;
                        targetRowCandidate = rowIndex;
                    } else if (tempFireBoard[rowIndex][colIndex] == 7) {
                        playerColCandidate = colIndex;
                        playerRowCandidate = rowIndex;
                    }
                }
                mapStringIndex++;
            }
        }
        // The coordinates come from the last 8 and the last 7 in reading order, and a map without
        // them leaves 0,0. Decor maps skip this step, so their digits 7 and 8 mean nothing here
        // and loadingOpponentMap survives a decor load.
        if (levelIndex <= 129 || levelIndex >= 300) {
            // In versus play the flag sends the coordinates to the opponent's fields and is then
            // cleared, so only the load right after it counts as the opponent's.
            if (gameMode == 2) {
                if (!loadingOpponentMap) {
                    targetCol = targetColCandidate;
                    targetRow = targetRowCandidate;
                    playerCol = playerColCandidate;
                    playerRow = playerRowCandidate;
                } else {
                    versusTargetCol = targetColCandidate;
                    versusTargetRow = targetRowCandidate;
                    versusPlayerCol = playerColCandidate;
                    versusPlayerRow = playerRowCandidate;
                    loadingOpponentMap = false;
                }
            } else {
                targetCol = targetColCandidate;
                targetRow = targetRowCandidate;
                playerCol = playerColCandidate;
                playerRow = playerRowCandidate;
            }
        }
        return tempFireBoard;
    }

    /**
     * Checks whether the hero can step one cell in a direction (0 left, 1 right, 2 up, 3 down). A
     * neighbour holding 1..6 can always be entered, the villager cell 8 only once noSpiritsLeft
     * holds, and any other value refuses. Reaching the villager ends the board in the way of the
     * current mode. The caller moves the hero and lowers the cell after a true return.
     */
    private boolean tryMove(int direction) {
        boolean moveSuccessful = false;
        if (direction == 0 && playerCol > 0) {
            if (fireBoard[playerRow][playerCol - 1] > 0 && fireBoard[playerRow][playerCol - 1] < 7) moveSuccessful = true;
            else if (fireBoard[playerRow][playerCol - 1] == 8) if (noSpiritsLeft()) {
                dispelling = true;
                moveSuccessful = true;
            } else moveSuccessful = false;
            else moveSuccessful = false;
        } else if (direction == 1 && playerCol < boardCols - 1) {
            if (fireBoard[playerRow][playerCol + 1] > 0 && fireBoard[playerRow][playerCol + 1] < 7) moveSuccessful = true;
            else if (fireBoard[playerRow][playerCol + 1] == 8) if (noSpiritsLeft()) {
                dispelling = true;
                moveSuccessful = true;
            } else moveSuccessful = false;
            else moveSuccessful = false;
        } else if (direction == 2 && playerRow > 0) {
            if (fireBoard[playerRow - 1][playerCol] > 0 && fireBoard[playerRow - 1][playerCol] < 7) moveSuccessful = true;
            else if (fireBoard[playerRow - 1][playerCol] == 8) if (noSpiritsLeft()) {
                dispelling = true;
                moveSuccessful = true;
            } else moveSuccessful = false;
            else moveSuccessful = false;
        } else if (direction == 3 && playerRow < 6) {
            if (fireBoard[playerRow + 1][playerCol] > 0 && fireBoard[playerRow + 1][playerCol] < 7) moveSuccessful = true;
            else if (fireBoard[playerRow + 1][playerCol] == 8) if (noSpiritsLeft()) {
                dispelling = true;
                moveSuccessful = true;
            } else moveSuccessful = false;
            else moveSuccessful = false;
        }
        if (moveSuccessful) {
            // Starts the hero's hop animation in drawHeroes.
            heroMoving = true;
        }
        // dispelling marks that the villager was reached, and each mode ends the board in its own
        // way.
        if (dispelling) {
            // pauseFrame 0 makes drawGame's net close from the beginning for the result screen.
            pauseFrame = 0;

            // Online: the board score is 770 minus the frames used, for example 770 - 200 = 570
            // after 200 frames. It is at least 50, since freezeTime stops at 720. The result
            // screen starts at once and ends the run, after which the timer submits levelScore.
            if (gameMode == 3) {
                levelTotal = 770 - freezeTime;
                scoreCountdown = levelTotal;
                levelScore = levelTotal;
                passStarted = true;
                sound.play(2, 1);
                isDone = true;
            } else if (gameMode == 2) {
                // Versus boards 0..8: the step is refused and tick 10024 starts the flashes, after
                // which the timer loads the next board at tick 10029. Board 9, the tenth, wins the
                // match, and '8|' makes the opponent's handleMessage show its loss.
                if (level < 9) {
                    tick = 10024;
                    moveSuccessful = false;
                } else {
                    passStarted = true;
                    dispelling = true;
                    isDone = true;
                    bluetoothLink.send("8|");
                }
            } else if (gameMode == 1) {
                loadDialog(90);
                dialogRemaining = dialogLines.length;
                dialogParts = parseDialogue(dialogRemaining);

                if (level < 24) {
                    level++;

                    if (lives < 10) {
                        lives++;
                        lifeBonus = true;
                    } else {
                        lifeBonus = false;
                    }
                } else {
                    level = 0;
                    isDone = true;
                    lifeBonus = false;
                }
                // The board score is counted up on the result screen from levelTotal; with
                // freezeTime 300 the board adds 470 to score.
                levelTotal = 770 - freezeTime;
                scoreCountdown = levelTotal;
                score += levelTotal;

                if (isDone) {

                    // handleHelpKey offers name entry when the rank found here is below 5.
                    bestRank = 10;
                    for (int i = 0; i < 5; i++) {
                        if (score >= highScores[i]) {
                            bestRank = i;
                            break;
                        }
                    }
                }
                // The save records the raised level, so quitting during the rescue dialog resumes
                // at the next board.
                gameData.save(level, boardSeeds, score, lives, levelMap, highScores, highScoreNames, playerName, 0, nickName, userKey);

            }
        }
        return moveSuccessful;
    }

    /**
     * True when no cell of the current board holds 1..6. The break leaves only the inner loop, so
     * the scan goes on over later rows, but the result is the same.
     */
    private final static boolean noSpiritsLeft() {
        boolean allDispelled = true;
        for (int rowIndex = 0; rowIndex < boardRows; rowIndex++) {
            for (int colIndex = 0; colIndex < boardCols; colIndex++) {
                if (fireBoard[rowIndex][colIndex] > 0 && fireBoard[rowIndex][colIndex] < 7) {
                    allDispelled = false;
                    break;
                }
            }
        }
        return allDispelled;
    }

    /**
     * True when none of the four neighbours can be entered, by the same rule as tryMove: 1..6, or
     * 8 once no spirit is left. It is tested after the hero has moved and the cell was lowered. A
     * stranded hero therefore ends a solo or online game at once and restarts a versus board.
     */
    private final static boolean isBlocked() {
        boolean blocked = true;
        if (playerCol > 0 && fireBoard[playerRow][playerCol - 1] > 0 && fireBoard[playerRow][playerCol - 1] < 9) {
            if (fireBoard[playerRow][playerCol - 1] != 8 || noSpiritsLeft()) {
                if (fireBoard[playerRow][playerCol - 1] != 7) blocked = false;
            }
        }
        if (playerCol < boardCols - 1 && fireBoard[playerRow][playerCol + 1] > 0 && fireBoard[playerRow][playerCol + 1] < 9) {
            if (fireBoard[playerRow][playerCol + 1] != 8 || noSpiritsLeft()) {
                if (fireBoard[playerRow][playerCol + 1] != 7) blocked = false;
            }
        }
        if (playerRow > 0 && fireBoard[playerRow - 1][playerCol] > 0 && fireBoard[playerRow - 1][playerCol] < 9) {
            if (fireBoard[playerRow - 1][playerCol] != 8 || noSpiritsLeft()) {
                if (fireBoard[playerRow - 1][playerCol] != 7) blocked = false;
            }
        }
        if (playerRow < 6 && fireBoard[playerRow + 1][playerCol] > 0 && fireBoard[playerRow + 1][playerCol] < 9) {
            if (fireBoard[playerRow + 1][playerCol] != 8 || noSpiritsLeft()) {
                if (fireBoard[playerRow + 1][playerCol] != 7) blocked = false;
            }
        }

        return blocked;
    }

    /**
     * Multi-tap letter cycling for the name editors. Each key 2..9 cycles through its keypad
     * letters, and a letter not on that key starts at the key's first letter. For example, key 7
     * turns Q into R and S back into P, and key 2 turns X into A. Keys 0 and 1 give a space, and
     * any other key gives an empty string.
     */
    private static String nextLetter(String currentLetter, int keyCode) {
        String newLetter = "";
        if (keyCode == KEY_NUM1 || keyCode == KEY_NUM0) {
            newLetter = " ";
        } else if (keyCode == KEY_NUM2) {
            if (currentLetter.equals("A")) {
                newLetter = "B";
            } else if (currentLetter.equals("B")) {
                newLetter = "C";
            } else {
                newLetter = "A";
            }
        } else if (keyCode == KEY_NUM3) {
            if (currentLetter.equals("D")) {
                newLetter = "E";
            } else if (currentLetter.equals("E")) {
                newLetter = "F";
            } else {
                newLetter = "D";
            }
        } else if (keyCode == KEY_NUM4) {
            if (currentLetter.equals("G")) {
                newLetter = "H";
            } else if (currentLetter.equals("H")) {
                newLetter = "I";
            } else {
                newLetter = "G";
            }
        } else if (keyCode == KEY_NUM5) {
            if (currentLetter.equals("J")) {
                newLetter = "K";
            } else if (currentLetter.equals("K")) {
                newLetter = "L";
            } else {
                newLetter = "J";
            }
        } else if (keyCode == KEY_NUM6) {
            if (currentLetter.equals("M")) {
                newLetter = "N";
            } else if (currentLetter.equals("N")) {
                newLetter = "O";
            } else {
                newLetter = "M";
            }
        } else if (keyCode == KEY_NUM7) {
            if (currentLetter.equals("P")) {
                newLetter = "Q";
            } else if (currentLetter.equals("Q")) {
                newLetter = "R";
            } else if (currentLetter.equals("R")) {
                newLetter = "S";
            } else {
                newLetter = "P";
            }
        } else if (keyCode == KEY_NUM8) {
            if (currentLetter.equals("T")) {
                newLetter = "U";
            } else if (currentLetter.equals("U")) {
                newLetter = "V";
            } else {
                newLetter = "T";
            }
        } else if (keyCode == KEY_NUM9) {
            if (currentLetter.equals("W")) {
                newLetter = "X";
            } else if (currentLetter.equals("X")) {
                newLetter = "Y";
            } else if (currentLetter.equals("Y")) {
                newLetter = "Z";
            } else {
                newLetter = "W";
            }
        }
        return newLetter;
    }

    /**
     * Concatenates the name slots in order into one string.
     */
    private static String joinStrings(String[] stringArray) {
        StringBuffer buffer = new StringBuffer();
        for (String currentString : stringArray) {
            buffer.append(currentString);
        }

        return buffer.toString();
    }

    /**
     * Splits one game dialog line for the speech box. The argument is the number of lines still
     * unread, so the line at length - remaining is chosen, and lines come out in order as
     * dialogRemaining counts down. The first character is the speaker digit and the second a
     * separator. After it each '|' ends one of at most four text lines, and text after the last
     * '|' is dropped. '1|Hua:|Stay away!|' gives speaker 1 and the lines 'Hua:' and 'Stay away!'
     * followed by two empty ones.
     */
    private String[] parseDialogue(int currentIndex) {
        String rawDialogueMessage = dialogLines[dialogLines.length - currentIndex];
        String line = "";
        int messageLength = rawDialogueMessage.length();
        int stringArrayIndex = 0;
        // The digit is the speaker's avatar row; drawGame shifts the avatar sheet up 50 px per
        // row.
        speakerIndex = rawDialogueMessage.charAt(0) - '0';
        // Villager lines use the avatar of the current villager
        if (speakerIndex < 7 && speakerIndex > 0) {
            speakerIndex = villagerIndex + 1;
        }
        String dialogueText[] = new String[]{"", "", "", ""};
        for (int i = 2; i < messageLength; i++) {
            if (rawDialogueMessage.charAt(i) == '|') {
                dialogueText[stringArrayIndex] = line;
                line = "";
                stringArrayIndex++;
            } else {
                line = line + rawDialogueMessage.charAt(i);
            }
        }
        return dialogueText;
    }

    /**
     * Decodes one versus message. Fields are pipe-terminated, so '5|3|1|' gives {"5", "3", "1"},
     * and the first field is the code. The codes are: 0 opponent continues, 1 opponent ready, 2
     * opponent name, 3 challenge rejected, 4 the ten shared board seeds, 5 and 6 an opponent step
     * with its new column or row and the cell's new value, 7 the opponent's board ended at the
     * given level, 8 the opponent won, 9 the opponent surrendered.
     */
    public final void handleMessage(String rawMessage) {
        String[] messageParts = null;
        String currentSegment = "";
        int messageLength = rawMessage.length();
        int pipeCount = 0;
        int messagePartsIndex = 0;
        for (int i = 0; i < messageLength; i++) {
            if (rawMessage.charAt(i) == '|') {
                pipeCount++;
            }
        }
        messageParts = new String[pipeCount];
        // A message without any '|' yields an empty array, so reading field 0 throws, and the
        // timer's catch turns that into a Bluetooth error.
        for (int i = 0; i < messageLength; i++) {
            if (rawMessage.charAt(i) == '|') {
                messageParts[messagePartsIndex] = currentSegment;
                currentSegment = "";
                messagePartsIndex++;
            } else {
                currentSegment += rawMessage.charAt(i);
            }
        }
        if (messageParts[0].equals("0")) {
            opponentContinues = true;
        } else if (messageParts[0].equals("1")) {
            tick = 0;
            opponentReady = true;
        } else if (messageParts[0].equals("2")) {
            opponent = messageParts[1];
        } else if (messageParts[0].equals("3")) {
            rejected = true;
        } else if (messageParts[0].equals("4")) {
            // The challenger's ten seeds replace levelSeeds, so both phones load the same ten
            // boards, and the match starts.
            for (int i = 1; i <= 10; i++) {
                levelSeeds[i - 1] = Integer.parseInt(messageParts[i]);
            }
            startTransition(90);
        } else if (messageParts[0].equals("5")) {
            // A horizontal step carries only the column, as the row is unchanged. The opponent's
            // copy of the entered cell takes the value sent, which already includes the hit.
            versusPlayerCol = Integer.parseInt(messageParts[1]);
            versusMoving = true;
            versusBoard[versusPlayerRow][versusPlayerCol] = (byte) Integer.parseInt(messageParts[2]);
            versusSpiritHit = true;
        } else if (messageParts[0].equals("6")) {
            versusPlayerRow = Integer.parseInt(messageParts[1]);
            versusMoving = true;
            versusBoard[versusPlayerRow][versusPlayerCol] = (byte) Integer.parseInt(messageParts[2]);
            versusSpiritHit = true;
        } else if (messageParts[0].equals("7")) {
            // An unchanged level means the opponent was stranded and restarts that board, shown as
            // a Restart banner; a new level shows Next Level.
            if (Integer.parseInt(messageParts[1]) == opponentLevel) {
                showRestartB = true;
                restartFrameB = 0;
            } else {
                opponentLevel = Integer.parseInt(messageParts[1]);
                showNextLevelB = true;
                nextLevelFrameB = 0;
            }
            versusMoving = true;
            // The opponent's board is reloaded from the shared seeds, and the flag routes its
            // coordinates to the versus fields.
            loadingOpponentMap = true;
            versusBoard = loadLevelMap(levelSeeds[opponentLevel]);
            opponentFlash = true;
            // Rounding tick down to a multiple of 6 starts opponentFlash at the beginning of its
            // six-tick cycle; for example 47 becomes 42. drawGame then whitens the opponent's half
            // on phases 0, 1, 3 and 4 and clears the flag on phase 5.
            tick = tick / 6 * 6;
        } else if (messageParts[0].equals("8")) {
            // '8': the opponent cleared its tenth board, so this side's result screen shows You
            // Lose!.
            pauseRequested = false;
            paused = false;
            menuIndex = 0;
            menuState = 0;
            passStarted = true;
            dispelling = true;
            isDone = true;
            versusLost = true;
        } else if (messageParts[0].equals("9")) {
            // '9': the opponent surrendered. versusLost stays false, so the result screen shows
            // You Win!.
            pauseRequested = false;
            paused = false;
            menuIndex = 0;
            menuState = 0;
            passStarted = true;
            dispelling = true;
            isDone = true;
            sound.stop(4);
            sound.play(2, 1);
        }
    }

    /**
     * Blocks the worker thread until the server answers actionCode, then applies the reply. A
     * second field other than 200, needsNewPuzzle, or any exception counts as an error. On an
     * error errorMessage is set and the error screen 76 is started, and errorOccurred tells
     * startRequest which screen comes next.
     */
    public final void waitForResponse(int actionCode) {
        errorOccurred = false;
        needsNewPuzzle = false;
        int i = 0;
        // ready has no time limit; the loop sleeps 2 s between checks and runs the garbage
        // collector each time.
        while (!server.ready) {
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
            }
            System.gc();
        }

        // A status above 0 ends the wait. -1 is a server error whose text comes from lastError.
        while (server.status(actionCode) <= 0) {
            if (server.status(actionCode) == -1) {
                errorMessage = server.lastError();
                errorOccurred = true;
                break;
            }
            if (actionCode == -1) {
                errorMessage = "No response from server...";
                errorOccurred = true;
                break;
            }
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
            }
            // Eleven 2 s rounds without a reply, about 22 s, count as no response.
            if (++i > 10) {
                errorMessage = "No response from server...";
                errorOccurred = true;
                break;
            }
        }

        if (!errorOccurred) {

            try {
                serverResult = ServerClient.request(actionCode);
                // serverResult[0] names the kind of reply and serverResult[1] holds the status.
                // 101 (login) switches to online mode with the first menu entry highlighted, and
                // 102 switches to solo mode.
                if (Integer.parseInt(serverResult[1]) == 200) {
                    if (serverResult[0].equals("101")) {
                        gameMode = 3;
                        selected = 0;
                    } else if (serverResult[0].equals("102")) {
                        gameMode = 1;
                    } else if (serverResult[0].equals("1001")) {
                        // A 1001 reply carries the online map in field 2; without that field a
                        // built-in map string is used.
                        try {
                            levelMap = serverResult[2];
                        } catch (Exception e) {
                            levelMap = "1121199192929121114231999191219919919991997981199";
                        }
                    } else if (serverResult[0].equals("1004")) {
                        // A 1004 reply holds the own score and rank in fields 2 and 3, then
                        // name-score pairs from field 4. Entry j uses fields 4 + 2j and 5 + 2j, so
                        // entry 2 uses fields 8 and 9. Missing or unreadable entries become '-'
                        // with score 0.
                        rankingNames = new String[5];
                        rankingScores = new int[5];
                        myScore = Integer.parseInt(serverResult[2]);
                        myRank = Integer.parseInt(serverResult[3]);
                        for (int j = 0; j < 5; j++) {
                            try {
                                rankingNames[j] = serverResult[2 + j * 2 + 2];
                                rankingScores[j] = Integer.parseInt(serverResult[2 + j * 2 + 2 + 1]);
                            } catch (Exception e) {
                                rankingNames[j] = "-";
                                rankingScores[j] = 0;
                            }
                        }
                    }
                } else {
                    // A status other than 200 puts the server's text from field 2 on the error
                    // screen.
                    errorOccurred = true;
                    errorMessage = serverResult[2];
                    startTransition(76);
                    // Making this canvas current brings it back if another displayable, such as
                    // the login form, is shown.
                    midlet.display.setCurrent(this);
                }
                if (needsNewPuzzle) {
                    errorOccurred = true;
                    errorMessage = "Please download new puzzle first!";
                    startTransition(76);
                    midlet.display.setCurrent(this);
                }
            } catch (Exception e) {
                errorOccurred = true;
                errorMessage = "Connection Error. Please Try Again";
                startTransition(76);
                midlet.display.setCurrent(this);

            }
        } else {
            startTransition(76);
            midlet.display.setCurrent(this);
            return;
        }
    }

    /**
     * Fills dialogLines for a screen: 42 the about text, 61 one of three story texts, 41 the help
     * text, and 90 the tutorial, rescue or opening conversation of the current level. The
     * parameter hides the screen field. Game lines use the speaker|line|...| format of
     * parseDialogue, and a level outside 0..24 leaves dialogLines as it was.
     */
    private void loadDialog(int screen) {
        if (screen == 42) {
            dialogLines = new String[]{"",
                    "", "Developed by:", "Example Games.", "www.games.example"
            };
            return;
        }
        if (screen == 61) {
            // The story screen shows the failure ending after lives ran out, the victory ending
            // after board 24, and the intro otherwise.
            if (isDone) {
                if (lives < 0) {
                    dialogLines = new String[]{"The village of Lin", "Gao is set ablaze",
                            "with the fury and", "anger of the",
                            "overwhelming fire",
                            "spirits. Shao Jin", "has failed to",
                            "protect his village",
                            "and has to live",
                            "with regret and",
                            "remorse over the",
                            "loss of his love,",
                            "Ling Yi."
                    };
                    return;
                }
                dialogLines = new String[]{"And so Shao Jin",
                        "accompanies Ling",
                        "Yi to seal the",
                        "Forbidden Cave",
                        "which led to the",
                        "Gates of Hell.",
                        "They stand on the",
                        "hill high above",
                        "the now peaceful",
                        "village of Lin Gao,",
                        "finally relieved.",
                        "How the Forbidden",
                        "Cave seal was",
                        "broken remains",
                        "a mystery..."};
                return;
            }
            dialogLines = new String[]{"Shao Jin finally",
                    "returns from his",
                    "pilgrimage trip to",
                    "the normally",
                    "serene village of",
                    "Lin Gao. His",
                    "relief turns into",
                    "fear as he finds",
                    "the village",
                    "engulfed in flames.",
                    "In desperation,",
                    "he seeks his love,",
                    "Ling Yi only to be",
                    "confronted with",
                    "evil spirits",
                    "terrorizing the",
                    "village..."};
            return;
        }
        if (screen == 41) {
            dialogLines = new String[]{"Guide Shao Jin in",
                    "dispelling the",
                    "fire spirits in his",
                    "search to save",
                    "Ling Yi. Shao Jin's",
                    "time-freeze skill",
                    "only allows him to", "dispel adjacent",
                    "fire spirits one ",
                    "after another in",
                    "succession before",
                    "he can perform",
                    "the skill again.",
                    "Therefore, he",
                    "cannot move to",
                    "empty areas. If",
                    "all the fire",
                    "spirits are not",
                    "dispelled",
                    "successfully, the",
                    "villager will be",
                    "engulfed by the",
                    "remaining fire",
                    "spirits. Note that",
                    "some fire spirits",
                    "are stronger and",
                    "require more hits",
                    "as follows:", " ", "",
                    "Yellow - 1 hit ",
                    "Green  - 2 hits",
                    "Blue   - 3 hits",
                    "Red    - 4 hits", " ",
                    "", "Key Config",
                    "left - left",
                    "right - right", "up - up",
                    "down - down"};
            return;
        }
        if (screen == 90) {
            // The tutorial text follows the level: boards 0, 1 and 2 explain the yellow, green and
            // blue spirits, and any other level the red one.
            if (tutorialActive) {
                if (level == 0) {
                    dialogLines = new String[]{"7|The yellow fire spirit|only requires 1 hit|to dispel.|"};
                    return;
                }
                if (level == 1) {
                    dialogLines = new String[]{"7|The green fire spirit|is stronger and requires|2 hits to dispel.|"};
                    return;
                }
                if (level == 2) {
                    dialogLines = new String[]{"7|The blue fire spirit|is stronger and requires|3 hits to dispel.|"};
                    return;
                }
                dialogLines = new String[]{"7|The red fire spirit|is the strongest and|requires 4 hits|to dispel.|"};
                return;
            }
            // dispelling is set once the villager was reached, so it picks the rescue
            // conversation; otherwise the opening one is used.
            if (dispelling) {
                switch (level) {
                    case 0: {
                        dialogLines = new String[]{"1|Yuen:|Thank you Master Shao|Jin! Please help the|others!|",
                                "0|Shao Jin:|Where is Ling Yi?|",
                                "1|Yuen:|I last saw her with Mei.|They may be in great|danger. Please hurry!|",
                                "0|Shao Jin:|Thank you, Elder Yuen.|Please go home where|it is safe.|"};
                        return;
                    }
                    case 1: {
                        dialogLines = new String[]{"1|Hua:|Thank goodness!|I'm going home!|"};
                        return;
                    }
                    case 2: {
                        dialogLines = new String[]{"1|Cheng:|Thank you! Careful,|these fire spirits|are dangerous!|"};
                        return;
                    }
                    case 3: {
                        dialogLines = new String[]{"1|Leong:|You did great, Master!|Thank you!|"};
                        return;
                    }
                    case 4: {
                        dialogLines = new String[]{"1|Kwan:|My skill has revealed|voices coming from the|fire spirits. There are|",
                                "1|Kwan:|eerie screams but I can't|make out what they say.|",
                                "0|Shao Jin:|I'm going to look for|Ling Yi and save the|others! Be safe.|"};
                        return;
                    }
                    case 5: {
                        dialogLines = new String[]{"1|Zheng:|[sobs] Oh, thank you!|"};
                        return;
                    }
                    case 6: {
                        dialogLines = new String[]{"1|Ping:|Oh, Master Shao Jin!|You are my hero!|"};
                        return;
                    }
                    case 7: {
                        dialogLines = new String[]{"1|Guo:|I will train hard and|be great like you one|day, Master!|"};
                        return;
                    }
                    case 8: {
                        dialogLines = new String[]{"1|Lai:|You're back, Master Shao|Jin! Your skill has|improved tremendously!|",
                                "0|Shao Jin:|But where did these|fire spirits come|from?|",
                                "1|Lai:|I may be old, but my|Qi skill is still plenty!|Within the fire spirits|",
                                "1|Lai:|I see faces... tormented|and angry souls. Some|are familiar from the|",
                                "1|Lai:|previous war...|",
                                "0|Shao Jin:|Something must have|invoked them! I must|find Ling Yi!|"};
                        return;
                    }
                    case 9: {
                        dialogLines = new String[]{"1|Fang:|WA-CHA! You showed'em,|Master!|"};
                        return;
                    }
                    case 10: {
                        dialogLines = new String[]{"1|Fei:|Thank you, Master.|I'll watch my cooking|next time.|"};
                        return;
                    }
                    case 11: {
                        dialogLines = new String[]{"1|Qing:|Waahh! I'm looking|for my mommy!|"};
                        return;
                    }
                    case 12: {
                        dialogLines = new String[]{"1|Kai:|Whew! Good thing|you showed up.|Welcome back.|",
                                "0|Shao Jin:|Did you find out|what's going on here?|",
                                "1|Kai:|Since these fire|spirits showed up, the|air smells of rotting|",
                                "1|Kai:|flesh!|",
                                "0|Shao Jin:|Young Master, your skill|has enhanced your sense|of smell. It must have|",
                                "0|Shao Jin:|something to do with|the previous war...|"};
                        return;
                    }
                    case 13: {
                        dialogLines = new String[]{"1|Weng:|Many thanks, Master|Shao Jin. Now I'm going|to fix my foot.|"};
                        return;
                    }
                    case 14: {
                        dialogLines = new String[]{"1|Liu:|Thank God you came.|That was a little more|than I could handle.|"};
                        return;
                    }
                    case 15: {
                        dialogLines = new String[]{"1|Pai:|Thank you kindly.|Have you seen my|teeth?|"};
                        return;
                    }
                    case 16: {
                        dialogLines = new String[]{"1|Shing:|Master, since the fires|appeared I've been|seeing images of a cave|",
                                "1|Shing:|on top of a hill flash|in my mind... Why is|this happening?|",
                                "0|Shao Jin:|Ah, you are gifted,|young one, and can see|things others cannot.|",
                                "0|Shao Jin:|The Forbidden Cave|seal must have been|broken.|",
                                "1|Shing:|What does that mean,|Master?|",
                                "0|Shao Jin:|It means we have to|reseal the cave to stop|more spirits from|",
                                "0|Shao Jin:|coming out! Only|Ling Yi can do it!|"};
                        return;
                    }
                    case 17: {
                        dialogLines = new String[]{"1|Fung:|Don't sneak up on|people like that!|It's...sneaky!|"};
                        return;
                    }
                    case 18: {
                        dialogLines = new String[]{"1|Bei:|The Gods say they|will thank you in|heaven later.|"};
                        return;
                    }
                    case 19: {
                        dialogLines = new String[]{"1|Han:|Thanks and uh, didn't|mean for you to see|me naked.|"};
                        return;
                    }
                    case 20: {
                        dialogLines = new String[]{"1|Mei:|Bless you,|Master Shao Jin.|",
                                "0|Shao Jin:|Wasn't Ling Yi with|you? Do you know where|she went?|",
                                "1|Mei:|Yes, but we got|separated. She said|something about sealing|",
                                "1|Mei:|a cave. Master, you must|save all the villagers|in danger!|",
                                "0|Shao Jin:|Leave it to me!|"};
                        return;
                    }
                    case 21: {
                        dialogLines = new String[]{"1|Ying:|Thank goodness. My|future husband, whoever|he will be, thanks you.|"};
                        return;
                    }
                    case 22: {
                        dialogLines = new String[]{"1|Sung:|I was just practicing|my acting. My face is|alright Master!|"};
                        return;
                    }
                    case 23: {
                        dialogLines = new String[]{"1|Wang:|Thank you! I just heard|Ling Yi's scream nearby,|she must be in trouble!|"};
                        return;
                    }
                    case 24: {
                        dialogLines = new String[]{"1|Ling Yi:|Oh Shao, you got here|just in time! It was as|if the fire spirits knew|",
                                "1|Ling Yi:|I was their biggest|threat. But I think|that was the last of|",
                                "1|Ling Yi:|them... for now.|",
                                "0|Shao Jin:|Thank goodness you're|ok. You have to use your|sealing skill on the|",
                                "0|Shao Jin:|Forbidden Cave.|",
                                "1|Ling Yi:|I know, Shing told me|earlier what he saw.|That must be where|",
                                "1|Ling Yi:|they are coming from!|",
                                "0|Shao Jin:|Let's end this so we|can go home.|"};
                        return;
                    }
                }
            } else {
                switch (level) {
                    case 0: {
                        dialogLines = new String[]{"1|Yuen:|Master Shao Jin! Thank|goodness you're back!|Please help!|",
                                "0|Shao Jin:|Elder Yuen! What's|going on?|",
                                "1|Yuen:|These fire spirits|started to appear from|nowhere! Even|",
                                "1|Yuen:|Apprentice Wu couldn't|hold them off! How are|we going to deal|",
                                "1|Yuen:|with them?|",
                                "0|Shao Jin:|Let me try my time-|freeze and dispel skill.|Just try to hold on!|",
                                "7|Dispel the ghostly|flames by moving up,|down, left or right|using the directional|",
                                "7|keys towards any|adjacent fire spirits.|Shao Jin's time-freeze|skill only allows him|",
                                "7|to dispel adjacent fire|spirits one after|another in succession.|You have to get them|",
                                "7|all!|"};
                        return;
                    }
                    case 1: {
                        dialogLines = new String[]{"1|Hua:|Stay away!|",
                                "0|Shao Jin:|Whoa! Green fire spirits?|I have to save her!|"};
                        return;
                    }
                    case 2: {
                        dialogLines = new String[]{"1|Cheng:|Help!|",
                                "0|Shao Jin:|Looks like we have new|company! Hang in there!|"};
                        return;
                    }
                    case 3: {
                        dialogLines = new String[]{"1|Leong:|Have mercy!|",
                                "0|Shao Jin:|Whoa! That red fire|spirit looks nasty!|Bring it on!|"};
                        return;
                    }
                    case 4: {
                        dialogLines = new String[]{"1|Kwan:|Master Shao Jin! I can't|hold them back! Use your|time-freeze skill!|",
                                "0|Shao Jin:|Master Kwan! I'll be|there in a second!|"};
                        return;
                    }
                    case 5: {
                        dialogLines = new String[]{"1|Zheng:|[sobs] Somebody help me!|"};
                        return;
                    }
                    case 6: {
                        dialogLines = new String[]{"1|Ping:|Ahh! Stay away!|"};
                        return;
                    }
                    case 7: {
                        dialogLines = new String[]{"1|Guo:|Back off, evil spirits!|Eat my spell!|[pfftt...] Huh?|"};
                        return;
                    }
                    case 8: {
                        dialogLines = new String[]{"1|Lai:|DIE, evil spirits! I|can't believe there|are so many!|",
                                "0|Shao Jin:|Master Lai! Hang on!|"};
                        return;
                    }
                    case 9: {
                        dialogLines = new String[]{"1|Fang:|Help!|"};
                        return;
                    }
                    case 10: {
                        dialogLines = new String[]{"1|Fei:|Ahhh, I must have left|the kettle boiling and|set the village on|",
                                "1|Fei:|fire!|"};
                        return;
                    }
                    case 11: {
                        dialogLines = new String[]{"1|Qing:|Yikes! I swear to my|Mom I won't play with|fire again!|"};
                        return;
                    }
                    case 12: {
                        dialogLines = new String[]{"1|Kai:|Master Shao Jin! I could|use your time-freeze|skill right now!|",
                                "0|Shao Jin:|Take cover! I will be|there in no time,|literally!|"};
                        return;
                    }
                    case 13: {
                        dialogLines = new String[]{"1|Weng:|Take that! [stomp] |And that! And that!|Owww!|"};
                        return;
                    }
                    case 14: {
                        dialogLines = new String[]{"1|Liu:|I'm so hot I'm on fire...|wait a minute... its|REAL fire..AIIIEEEE!|"};
                        return;
                    }
                    case 15: {
                        dialogLines = new String[]{"1|Pai:|Help! My false teeth|fell out somewhere here|and now I'm trapped!|"};
                        return;
                    }
                    case 16: {
                        dialogLines = new String[]{"1|Shing:|Master Shao Jin!|Help, I'm trapped!|",
                                "0|Shao Jin:|I'll be there before|you know it!|"};
                        return;
                    }
                    case 17: {
                        dialogLines = new String[]{"1|Fung:|I'm not afraid...|[whimper]...AUGH!|Oh...I thought you|",
                                "1|Fung:|were a ghost.|"};
                        return;
                    }
                    case 18: {
                        dialogLines = new String[]{"1|Bei:|What's that? Oh, okay...|you there! The Gods say|you must save me!|"};
                        return;
                    }
                    case 19: {
                        dialogLines = new String[]{"1|Han:|It's really hot in|here... so take off|all your clothes...|",
                                "1|Han:|AUGH! Don't look!|"};
                        return;
                    }
                    case 20: {
                        dialogLines = new String[]{"1|Mei:|I'm too old [pant...]|to run anymore [pant...]|This is the end...|",
                                "0|Shao Jin:|Not with me it's not!|I'm coming, Mei!|"};
                        return;
                    }
                    case 21: {
                        dialogLines = new String[]{"1|Ying:|No! Don't burn me!|I need to stay pretty!|"};
                        return;
                    }
                    case 22: {
                        dialogLines = new String[]{"1|Sung:|Ahhhhh! The face!|Not THE FACE! AHHHH!|"};
                        return;
                    }
                    case 23: {
                        dialogLines = new String[]{"1|Wang:|Have mercy!|"};
                        return;
                    }
                    case 24: {
                        dialogLines = new String[]{"1|Ling Yi:|Shao darling, you're|back! The fire spirits|keep following me!|",
                                "1|Ling Yi:|Please help!|",
                                "0|Shao Jin:|I'm coming,|my dear Ling!|"};
                        return;
                    }
                }
            }
        }
    }

    /**
     * Switches to a holding screen and runs the work for a target screen on a new thread that ends
     * in setScreen. While screen is 30 the timer skips game logic, and screens 30, 72 and 73 also
     * keep it from starting another request. Loads of the game and title screens show the loading
     * curtain (31), server actions the connecting screen (72), and invites screen 73.
     */
    public final void startRequest(final int screen) {
        paused = true;
        this.screen = 30;
        paused = false;
        if (screen == 90 || screen == 11) {
            this.screen = 31;
        } else if (screen == 74) {
            setScreen(72);
        } else if (screen == 77) {
            inviteDetails = null;
            setScreen(73);
        }
        // Network work and screen loading run off the UI thread
        Thread worker = new Thread() {
            public int action;

            {
                action = screen;
            }

            public final void run() {
                try {
                    // Target 74 with an online action runs one server exchange and picks the next
                    // screen from the result: 3, the online menu, after login; 90, the game, after
                    // a map download; 51, the ranking; and 76, the error screen, on any failure.
                    // Each request is 'q=' followed by the code and the pipe-terminated player,
                    // game, key, platform and device fields.
                    if (action == 74 && onlineAction != 0) {
                        if (onlineAction == 1) {
                            server.send("q=101|" + nickName + "|" + gameId + "|" + userKey + "|" + platform + "|" + deviceId + "|");
                            waitForResponse(101);
                            if (!errorOccurred) {
                                action = 3;
                            } else {
                                action = 76;
                            }
                        } else if (onlineAction == 2) {
                            server.send("q=1001|" + nickName + "|" + gameId + "|" + userKey + "|" + platform + "|" + deviceId + "|");
                            waitForResponse(1001);
                            if (!errorOccurred) {
                                action = 90;
                            } else {
                                action = 76;
                            }
                        } else if (onlineAction == 3) {
                            server.send("q=1004|" + nickName + "|" + gameId + "|" + userKey + "|" + platform + "|" + deviceId + "|");
                            waitForResponse(1003);
                            if (!errorOccurred) {
                                action = 51;
                            } else {
                                action = 76;
                            }
                        } else if (onlineAction == 4) {
                            // Submitting a score sends levelScore and, on success, fetches the
                            // ranking, so the ranking screen follows a finished online board.
                            server.send("q=1003|" + nickName + "|" + gameId + "|" + userKey + "|" + platform + "|" + deviceId + "|" + levelScore + "|");
                            waitForResponse(1002);
                            if (!errorOccurred) {
                                server.send("q=1004|" + nickName + "|" + gameId + "|" + userKey + "|" + platform + "|" + deviceId + "|");
                                waitForResponse(1003);
                                if (!errorOccurred) {
                                    action = 51;
                                } else {
                                    action = 76;
                                }
                            } else {
                                action = 76;
                            }
                        }
                    } else if (action == 77) {
                        // An invite reads the login form fields, and its result always leads to
                        // screen 33.
                        midlet.userName = midlet.userField.getString();
                        midlet.password = midlet.passwordField.getString();
                        inviteDetails = inviteCaller.fetch(midlet.userName, midlet.password);
                        action = 33;
                    }
                } catch (Exception e) {
                    // On any exception keys are enabled again. An invite gets a one-row error
                    // result, and other targets go to the error screen with a generic message
                    // unless waitForResponse already set one.
                    inputEnabled = true;

                    if (action == 77) {
                        inviteDetails = new String[1][2];
                        inviteDetails[0][0] = "false";
                        inviteDetails[0][1] = "Connection Error. Please Try Again";
                        action = 33;
                    } else {
                        if (!errorOccurred) errorMessage = "Connection Error. Please Try Again";
                        action = 76;
                    }
                }
                // Targets without network work, such as 90 or 11, pass through unchanged, so
                // setScreen does their loading on this worker thread.
                setScreen(action);
            }
        };
        worker.start();
    }

    /**
     * Starts the screen-change overlay toward targetScreen with keys disabled. The timer calls
     * startRequest with that target when the transition reaches state 1, and setScreen later
     * starts the reveal, after which keys return.
     */
    public final void startTransition(int targetScreen) {
        inputEnabled = false;
        transition.start(0, 0, 240, 320, targetScreen, 0, 1, 80);
    }

    /**
     * Creates the sound player; any exception from the constructor is swallowed.
     */
    private final static void initSound() {
        try {
            sound = new Sound();
        } catch (Exception e) {
        }
    }

    /**
     * Enters a screen: prepares its state, starts the reveal transition and repaints at once. It
     * runs on startRequest's worker thread, so the first load of screen 11 and startGame for
     * screen 90 happen off the timer thread. The screen field is set only after the preparation.
     */
    public final void setScreen(int screen) {
        // A caller can preselect a menu entry on the next screen through nextSelection; it is used
        // once.
        if (nextSelection >= 0) {
            selected = nextSelection;
            nextSelection = -1;
        }
        // The name editors show the saved name when it has exactly six letters, and PLAYER
        // otherwise.
        if (screen == 4 || screen == 50) {
            if (playerName != null) {
                if (playerName.length() == 6) {
                    nameLetters = new String[6];
                    int length = nameLetters.length;
                    for (int i = 0; i < length; i++) {
                        nameLetters[i] = playerName.charAt(i) + "";
                    }
                } else {
                    nameLetters = new String[]{"P", "L", "A", "Y", "E", "R"};
                }
            } else {
                nameLetters = new String[]{"P", "L", "A", "Y", "E", "R"};
            }

            // Entering the versus lobby prepares the link, clears every join, host and continue
            // flag, stops the in-game sound and highlights NickName.
            if (screen == 4) {
                sound.stop(4);

                bluetoothLink.prepare();
                hostListShown = false;
                waitingResponse = false;
                continueDialog = false;
                continueWaiting = false;
                opponentContinues = false;
                bothReady = false;
                joinRequested = false;
                selected = 0;
                versusMenuItems = new String[]{"NickName", "Host Game", "Join Game", "Back"};
            }
        } else if (screen == 90) {
            startGame();
        } else if (screen == 11) {
            // The Bluetooth classes are loaded by name, so on a device without the API the
            // exception leaves hasBluetooth false and the game runs without versus mode.
            try {
                Class.forName("javax.bluetooth.LocalDevice");
                bluetoothLink = (BluetoothLink) Class.forName("BluetoothLink").newInstance();
                hasBluetooth = true;
            } catch (Exception e) {
            }

            midlet.splash.advanceProgress();
            for (int i = 0; i < 8; i++) {
                fireflyX[i] = 10 + Math.abs(random.nextInt() % 216);
                fireflyY[i] = 10 + Math.abs(random.nextInt() % 296);
            }
            initSound();

            midlet.splash.advanceProgress();
            // The game id comes from the application properties and the platform from the system
            // properties; the save is opened with an empty second argument if any step throws.
            try {
                paletteData = Resources.load("/Universal.p");
                gameId = midlet.getAppProperty("gid");
                platformId = nickName;
                platform = System.getProperty("microedition.platform");
                gameData = new GameSave(gameId, platformId);
            } catch (Exception e) {
                gameData = new GameSave(gameId, "");
            }
            // Copies the saved progress, seeds, high scores and identities into the fields, then
            // writes them straight back.
            level = gameData.level;
            for (int i = 0; i < 25; i++) {
                boardSeeds[i] = gameData.boardSeeds[i];
            }
            score = gameData.score;
            lives = gameData.lives;
            levelMap = gameData.levelCode;
            for (int i = 0; i < 5; i++) {
                highScores[i] = gameData.highScores[i];
                highScoreNames[i] = gameData.highNames[i];
            }
            playerName = gameData.playerName;
            deviceId = gameData.deviceId;
            nickName = gameData.nickName;
            userKey = gameData.userKey;

            gameData.save(level, boardSeeds, score, lives, levelMap, highScores, highScoreNames, playerName, 0, nickName, userKey);

            midlet.splash.advanceProgress();
            try {
                backgroundImage = Image.createImage("/Background.i");
                gardenImage = Image.createImage("/Garden.i");
                tombImage = Image.createImage("/Tomb.i");

                midlet.splash.advanceProgress();
                heroImages = new Image[6];
                byte[] heroData = Resources.load("/Hero.d");
                for (int i = 0; i < 6; i++) {
                    // The hero has six 20x40 frames; drawHeroes uses 0..1 for idle and 2..5 for
                    // the hop.
                    heroImages[i] = Resources.loadFrames(20, 40, 256, heroData, paletteData, 0, 0, i, 0);
                }

                // There is one five-frame set for each spirit strength, 15, 20, 23 and 29 px
                // square; drawBoard uses the set at index value - 1 for a cell.
                soulImages = new Image[4][5];
                byte[] soulDataA = Resources.load("/Soul0.d");
                byte[] soulPaletteA = Resources.load("/Soul0.p");
                for (int i = 0; i < 5; i++) {
                    soulImages[0][i] = Resources.loadFrames(15, 15, 9, soulDataA, soulPaletteA, 8, 0, i, 0);
                }
                byte[] soulDataB = Resources.load("/Soul1.d");
                byte[] soulPaletteB = Resources.load("/Soul1.p");
                for (int i = 0; i < 5; i++) {
                    soulImages[1][i] = Resources.loadFrames(20, 20, 10, soulDataB, soulPaletteB, 9, 0, i, 0);
                }
                byte[] soulDataC = Resources.load("/Soul2.d");
                byte[] soulPaletteC = Resources.load("/Soul2.p");
                for (int i = 0; i < 5; i++) {
                    soulImages[2][i] = Resources.loadFrames(23, 23, 10, soulDataC, soulPaletteC, 9, 0, i, 0);
                }
                byte[] soulDataD = Resources.load("/Soul3.d");
                byte[] soulPaletteD = Resources.load("/Soul3.p");
                for (int i = 0; i < 5; i++) {
                    soulImages[3][i] = Resources.loadFrames(29, 29, 10, soulDataD, soulPaletteD, 9, 0, i, 0);
                }

                midlet.splash.advanceProgress();
                // Frames 0..7 come from the grave sheet, and frame 8 from the same sheet with
                // other arguments. drawGame places frames 7 and 8 side by side at the top centre.
                graveImages = new Image[9];
                byte[] graveImageBytes = Resources.load("/Grave.d");
                for (int i = 0; i < 8; i++) {
                    graveImages[i] = Resources.loadFrames(24, 24, 256, graveImageBytes, paletteData, 0, 0, i, 0);
                }
                graveImages[8] = Resources.loadFrames(24, 24, 256, graveImageBytes, paletteData, 0, 4, 7, 0);
                storyImage = Image.createImage("/Story.i");

                midlet.splash.advanceProgress();

                title1Image = Image.createImage("/Title1.i");
                title2Image = Image.createImage("/Title2.i");
                candleImage = Image.createImage("/Candle.i");
                treeImage = Image.createImage("/Tree1.i");
                treeImage2 = Image.createImage("/Tree2.i");
                avatarImage = Image.createImage("/Avatar.i");
                fogImage = Image.createImage("/Fog.i");
                helpImage = Image.createImage("/Help.i");

                midlet.splash.advanceProgress();
                villagerImage = Image.createImage("/Villager.i");
                netImage = Image.createImage("/Net.i");
                lifeImage = Image.createImage("/Life.i");
                bloodImage = Image.createImage("/Blood.i");
                ghostFireImage = Image.createImage("/GhostFire.i");
                arrowsImage = Image.createImage("/LRUD.i");
            } catch (Exception e) {
                System.out.println("Image not found\n" + e);
            }
            // The first load ends by starting sound 0, switching the display to the game canvas
            // and dropping the splash screen's logo and reference.
            sound.play(0, 1);
            tick = 0;
            midlet.display.setCurrent(midlet.game);

            midlet.splash.advanceProgress();
            midlet.splash.logo = null;
            midlet.splash = null;
            needsPaint = true;
        } else if (screen == 12) {
            // Returning to the main menu restarts sound 0. On the first entry menuItems is still
            // null, and the sound started by the load of screen 11 keeps playing.
            sound.stop(4);
            if (menuItems != null) {
                sound.play(0, 1);
                tick = 0;
            }
            menuItems = new String[]{"Play Game", "HighScore", soundOption, "Help", "About", "Exit"};
            isDone = false;
        } else if (screen == 14) {
            menuItems = new String[]{"Continue", "New Game", "Back"};
        } else if (screen == 13) {
            // Vs mode is listed only with Bluetooth, which moves Online Play to index 2; this is
            // why several callers preselect 2 or 1. A saved level above 0 offers the Continue
            // menu.
            if (hasBluetooth) menuItems = new String[]{"Solo Play", "Vs mode", "Online Play", "Back"};
            else menuItems = new String[]{"Solo Play", "Online Play", "Back"};

            if (gameData.level > 0) hasSavedGame = true;
            else hasSavedGame = false;
        } else if (screen == 3) {
            sound.stop(4);
            menuItems = new String[]{"Play", "Ranking", "Log Out"};
        } else if (screen == 42 || screen == 41 || screen == 51 ||
                screen == 70 || screen == 61) {
            // Text screens reset the scroll position and tick. Only about, help and story load
            // text, while 51 and 70 keep what they have.
            if (screen != 50 && screen != 70 && screen != 51) {
                loadDialog(screen);
            }
            menuIndex = 0;
            scrollOffset = 0;
            tick = 0;
        } else if (screen == 20) {
            tick = 0;
        }
        // The reveal uses target 0, which the timer treats as an opening; the screen switches to
        // the new code right after it starts.
        transition.start(0, 0, 240, 320, 0, 1, 1, 80);
        this.screen = screen;
        repaint();
        serviceRepaints();
        System.gc();
    }

    /**
     * Error screen 76. With errorOccurred set, the label appears and the message starts at y 155;
     * without it the message moves up 20 px.
     */
    private void drawConnection() {
        TextRenderer.draw("Connection", 120, 60, 3, 1);
        int yOffset = 0;
        if (errorOccurred) {
            TextRenderer.draw("error occur: ", 120, 90 + 40, 2, 1);
        } else yOffset = 0 - 20;
        drawWrappedText(errorMessage, 18, 135 + 20 + yOffset);

        TextRenderer.draw("Back", 237, buttonY, 2, 2);
    }

    /**
     * Online menu with a wrapped description of the highlighted entry below it.
     */
    private void drawOnline() {
        TextRenderer.draw("Online", 120, 60, 3, 1);
        drawMenu(menuItems, 130);
        String optionDescription = null;
        if (selected == 0) {
            optionDescription = "Download New Map from Server and Play";
        } else if (selected == 1) {
            optionDescription = "Check Top 5 Ranking and your Rank";
        } else {
            optionDescription = "Logout and back to main menu";
        }
        drawWrappedText(optionDescription, 16, 256);
    }

    /**
     * Draws the versus lobby in priority order. A link failure comes first, then the name editor,
     * then the host list (rejection text, waiting text or the names). Next comes a running search
     * or hosting wait (challenge prompt or progress bar), and otherwise the menu with a
     * description. The soft-key labels follow the same state.
     */
    private void drawVsMode() {
        TextRenderer.draw("VS mode", 120, 60, 3, 1);
        String descriptionText;
        // While the link reports a failure, only its status text and Back are shown.
        if (bluetoothLink.failed) {
            drawGradientBox(offscreenGraphics, 1, 140, 238, 40, "218|218|218|117|117|117|184|184|184|&");
            drawWrappedText(bluetoothLink.statusText, 24, 143);

            TextRenderer.draw("Back", 237, buttonY, 2, 2);
            return;
        }
        if (nameEntry) {
            TextRenderer.draw("Please Insert Name", 120, 140, 2, 1);
            int nameLength = nameLetters.length;
            for (int i = 0; i < nameLength; i++) {
                // The six letter slots are 20 px apart from x 70, and the slot under nameCursor is
                // drawn again on a grey box.
                TextRenderer.draw(nameLetters[i], 60 + 10 + i * 20, 176, 4, 1);
            }
            offscreenGraphics.setColor(0xa2, 0xa2, 0xa2);
            offscreenGraphics.fillRect(60 + nameCursor * 20, 176, 23, 23);
            TextRenderer.draw(nameLetters[nameCursor], 60 + 10 + nameCursor * 20, 176, 3, 1);
        } else {
            if (hostListShown) {
                if (rejected) {
                    TextRenderer.draw("You had been", 120, 143, 2, 1);
                    TextRenderer.draw("Rejected by", 120, 159, 2, 1);
                    TextRenderer.draw(opponent, 120, 175, 2, 1);
                } else {
                    if (waitingResponse) {
                        TextRenderer.draw("Waiting Host", 120, 166, 2, 1);
                        TextRenderer.draw("Response!!", 120, 182, 2, 1);
                        drawProgressBar();
                    } else {
                        // Host names are 16 px apart from y 65, with the highlighted one in text
                        // style 2.
                        for (int i = 0; i < hostNames.length; i++)
                            if (selected == i) TextRenderer.draw(hostNames[i], 120, 65 + i * 16, 2, 1);
                            else TextRenderer.draw(hostNames[i], 120, 65 + i * 16, 1, 1);
                    }
                }
            } else if (joinRequested || waitingResponse) {
                if (challengeReceived) {
                    TextRenderer.draw(opponent, 120, 143, 2, 1);
                    TextRenderer.draw("wants to challenge", 120, 159, 2, 1);
                    TextRenderer.draw("you! Do you accept?", 120, 175, 2, 1);
                } else {
                    if (bluetoothLink.joinList != null) drawWrappedText(bluetoothLink.joinList, 18, 166);
                    drawProgressBar();
                }
            } else {
                drawMenu(versusMenuItems, 130);
                descriptionText = "";
                if (selected == 0) {
                    TextRenderer.draw("Name: " + playerName, 120, 256, 2, 1);
                    drawWrappedText("Change your nickname", 16, 272);
                } else if (selected == 1) {
                    descriptionText = "Wait for a challenger!";
                } else if (selected == 2) {
                    descriptionText = "Search player to challenge!";
                } else {
                    descriptionText = "    Back to    Previous Menu";
                }
                drawWrappedText(descriptionText, 16, 256);
            }
        }
        // An incoming challenge labels the soft keys Yes and No; handleVsKey handles the keys
        // themselves.
        if (challengeReceived) {
            TextRenderer.draw("Yes", 3, buttonY, 2, 0);
            TextRenderer.draw("No", 237, buttonY, 2, 2);
            return;
        }
        if (nameEntry || hostListShown || joinRequested || waitingResponse) {
            if (nameEntry) {
                TextRenderer.draw("SAVE", 3, buttonY, 2, 0);
            } else if (!hostListShown || waitingResponse || rejected) {
                if (joinRequested || waitingResponse) {
                } else {
                    TextRenderer.draw("Select", 3, buttonY, 2, 0);
                }
            } else {
                TextRenderer.draw("Select", 3, buttonY, 2, 0);
            }
            TextRenderer.draw("Back", 237, buttonY, 2, 2);
        }
    }

    /**
     * Draws the board screen back to front. The order is: sky and sun, graves, the pre-drawn board
     * image, fog and trees, spirits and heroes, foreground trees, the target marker, the score
     * line, the dialog box, the pause net and menus, result and game-over texts, flashes, intro
     * labels and versus banners, and last any link failure or continue prompt. Some animations
     * advance here once per paint rather than in the timer: the pause net, the result count-up and
     * the hero hops.
     */
    private void drawGame() {
        offscreenGraphics.setClip(0, 0, 240, 320);

        offscreenGraphics.drawImage(gardenImage, 0, 60, Graphics.TOP | Graphics.LEFT);

        // needsPaint is cleared once no dialog is open, and animations below set it again.
        if (dialogRemaining <= 0) {
            needsPaint = false;
        }
        offscreenGraphics.setColor(0, 0, 0);
        offscreenGraphics.fillRect(0, 0, 240, 60);
        offscreenGraphics.setColor(0xff, 0xff, 0);
        // The sun is drawn at sunX/2, so it moves 120 px while sunX runs to 240.
        offscreenGraphics.fillArc(sunX / 2, -17, 60, 60, 0, 360);

        offscreenGraphics.drawImage(graveImages[7], 120, 60, Graphics.BOTTOM | Graphics.RIGHT);
        offscreenGraphics.drawImage(graveImages[8], 120, 60, Graphics.BOTTOM | Graphics.LEFT);
        // Graves stand 24 px apart on both sides of the centre and alternate frames 5 and 6.
        for (int i = 1; i < 5; i++) {
            offscreenGraphics.drawImage(graveImages[i % 2 + 5], 120 - 24 * i, 60, Graphics.BOTTOM | Graphics.RIGHT);

            offscreenGraphics.drawImage(graveImages[i % 2 + 5], 120 + 24 * i, 60, Graphics.BOTTOM | Graphics.LEFT);
        }
        // The board is hidden while paused, during the result, during the continue prompt and
        // during game over; the pause net covers those screens.
        if (!paused && !passStarted && !continueDialog && !gameOver) {
            offscreenGraphics.drawImage(boardImage, 120, 60, Graphics.TOP | Graphics.HCENTER);
            // In versus play a three-pixel divider splits the screen into the own board on the
            // left and the opponent's board on the right.
            if (gameMode == 2) {
                offscreenGraphics.setColor(0x2d, 0x54, 0x58);
                offscreenGraphics.fillRect(119, 0, 3, 320);
                offscreenGraphics.setColor(0x84, 0xa5, 0xa0);
                offscreenGraphics.fillRect(120, 0, 1, 320);
            }
        }
        offscreenGraphics.drawImage(fogImage, 240 - sunX, 50, Graphics.BOTTOM | Graphics.RIGHT);
        offscreenGraphics.drawImage(treeImage2, 13, 70, Graphics.BOTTOM | Graphics.LEFT);
        offscreenGraphics.drawImage(treeImage2, 3, 57, Graphics.BOTTOM | Graphics.LEFT);
        offscreenGraphics.drawImage(treeImage2, 0, 126, Graphics.BOTTOM | Graphics.LEFT);
        offscreenGraphics.drawImage(treeImage, 0, -10, Graphics.TOP | Graphics.LEFT);
        offscreenGraphics.drawImage(treeImage, -10, -30, Graphics.TOP | Graphics.LEFT);
        offscreenGraphics.drawImage(treeImage2, 227, 70, Graphics.BOTTOM | Graphics.RIGHT);
        offscreenGraphics.drawImage(treeImage2, 237, 57, Graphics.BOTTOM | Graphics.RIGHT);
        offscreenGraphics.drawImage(treeImage2, 240, 126, Graphics.BOTTOM | Graphics.RIGHT);
        offscreenGraphics.drawImage(treeImage, 240, -10, Graphics.TOP | Graphics.RIGHT);
        offscreenGraphics.drawImage(treeImage, 250, -30, Graphics.TOP | Graphics.RIGHT);
        if (!paused && !passStarted && !continueDialog) {
            // drawHeroes also runs during game over; the own hero is then not drawn, but his hop
            // state still advances.
            if (!gameOver) drawBoard(offscreenGraphics);
            drawHeroes(offscreenGraphics);

        }
        offscreenGraphics.drawImage(treeImage2, 0, 160, Graphics.TOP | Graphics.LEFT);
        offscreenGraphics.drawImage(treeImage2, 240, 160, Graphics.TOP | Graphics.RIGHT);
        offscreenGraphics.drawImage(treeImage2, 5, 200, Graphics.BOTTOM | Graphics.LEFT);
        offscreenGraphics.drawImage(treeImage2, 235, 200, Graphics.BOTTOM | Graphics.RIGHT);
        offscreenGraphics.drawImage(treeImage, 5, 110, Graphics.BOTTOM | Graphics.HCENTER);
        offscreenGraphics.drawImage(treeImage, -5, 135, Graphics.BOTTOM | Graphics.HCENTER);
        offscreenGraphics.drawImage(treeImage, 235, 110, Graphics.BOTTOM | Graphics.HCENTER);
        offscreenGraphics.drawImage(treeImage, 245, 135, Graphics.BOTTOM | Graphics.HCENTER);

        offscreenGraphics.drawImage(treeImage, 0, 130, Graphics.TOP | Graphics.HCENTER);
        offscreenGraphics.drawImage(treeImage, 240, 130, Graphics.TOP | Graphics.HCENTER);
        offscreenGraphics.drawImage(treeImage, -20, 290, Graphics.BOTTOM | Graphics.LEFT);
        offscreenGraphics.drawImage(treeImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        offscreenGraphics.drawImage(treeImage, 40 + 220, 290, Graphics.BOTTOM | Graphics.RIGHT);
        offscreenGraphics.drawImage(treeImage, 0 + 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        offscreenGraphics.drawImage(treeImage, 35, 327, Graphics.BOTTOM | Graphics.LEFT);
        offscreenGraphics.drawImage(treeImage, 70, 320 + 14, Graphics.BOTTOM | Graphics.LEFT);
        offscreenGraphics.drawImage(treeImage, 164 + 41, 327, Graphics.BOTTOM | Graphics.RIGHT);
        offscreenGraphics.setClip(0, 0, 240, 320);

        // The target marker above the villager blinks and is visible while tick % 10 is 0 to 4.
        // Cells lie on a 26 px grid with even rows 7 px further right: targetCol 2 in row 4 puts
        // the marker at x = 29 + 52 + 7 = 88 and y = 69 + 104 - 16 = 157.
        if (!paused && !dispelling && dialogRemaining <= 0 && tick % 10 < 5 && !gameOver && !continueDialog) {
            int cursorX = 29 + targetCol * 26 + ((targetRow % 2 == 0) ? 7 : 0);
            int cursorY = 69 + targetRow * 26 - 16;

            offscreenGraphics.drawImage(helpImage, (cursorX - 12), cursorY, Graphics.BOTTOM | Graphics.LEFT);

            // In versus play a second marker points at the opponent's villager on the right half.
            if (gameMode == 2) {
                cursorX = 29 + versusTargetCol * 26 + ((versusTargetRow % 2 == 0) ? 7 : 0);
                cursorY = 69 + versusTargetRow * 26 - 16;
                offscreenGraphics.drawImage(helpImage, (cursorX - 12 - 10) + 120, cursorY, Graphics.BOTTOM | Graphics.LEFT);

            }
            if (gameMode == 2 && tick % 10 == 4 || tick % 10 == 4 && (cursorX <= 23 || cursorX >= 138)) {
                needsPaint = true;

            }
        }
        // The bottom row of graves leaves the two middle slots, x 120 to 167, empty.
        for (int i = 0; i < 10; i++) {
            if (i != 5 && i != 6) {
                offscreenGraphics.drawImage(graveImages[i % 2 + 5], i * 24, 320, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        // Versus play shows both players' levels counted from 1, and solo play shows score and
        // lives.
        if (gameMode == 2) {
            TextRenderer.draw("LEVEL: " + (level + 1), 2, 2, 2, 0);
            TextRenderer.draw("LEVEL: " + (opponentLevel + 1), 238, 2, 2, 2);
        } else if (gameMode == 1) {
            TextRenderer.draw("Score:", 2, 2, 2, 0);
            TextRenderer.draw("" + score, 5, 15, 2, 0);

            // Five or more lives show one icon with a count. Fewer show one icon per life, 16 px
            // apart from the right edge, and 0 shows none.
            if (lives >= 5) {
                TextRenderer.draw("x" + lives, 238, 5, 2, 2);
                offscreenGraphics.drawImage(lifeImage, 236 - TextRenderer.width("x" + lives, 2), 2, Graphics.TOP | Graphics.RIGHT);
            } else for (int i = 0; i < lives; i++) {
                offscreenGraphics.drawImage(lifeImage, 238 - ((16) * i), 2, Graphics.TOP | Graphics.RIGHT);
            }
        }
        // Speech box: the avatar sheet is shifted up 50 px per speakerIndex inside a 50 px clip.
        // The four dialogParts lines are 12 px apart, and a small marker at the lower right blinks
        // every 5 frames.
        if (dialogRemaining > 0) {
            drawGradientBox(offscreenGraphics, 1, 130, 238, 60, "218|218|218|117|117|117|184|184|184|&");
            offscreenGraphics.setClip(0, 135, 240, 50);
            offscreenGraphics.drawImage(avatarImage, 5, 135 - speakerIndex * 50, Graphics.TOP | Graphics.LEFT);

            for (int i = 0; i < 4; i++) {
                TextRenderer.draw(dialogParts[i], 60, (135 + 2) + i * 12, 1, 0);
            }
            offscreenGraphics.setColor(41, 0, 0);

            if (frameCount % 10 < 5) {
                offscreenGraphics.fillRect(231, 182, 5, 5);
            }
        }
        // Pause net animation, advanced once per paint. While a pause is requested, or during the
        // result or game over, pauseFrame climbs to 7 with keys blocked, and at 7 a requested
        // pause opens the menu (menuState 1). When the pause is released it counts back to 0,
        // after which play resumes and keys return. A value of 8 set by hideNotify holds still
        // while the pause is requested.
        if (paused || passStarted || gameOver) {
            if (!pauseRequested && !passStarted && !gameOver || pauseFrame >= 8) {
                if (pauseRequested || pauseFrame <= 0) {
                    ;
                } else {
                    inputEnabled = false;
                    pauseFrame--;
                    if (pauseFrame <= 0) {
                        pauseFrame = 0;
                        paused = false;
                        inputEnabled = true;
                    }
                    needsPaint = true;
                }
            } else {
                inputEnabled = false;
                pauseFrame++;
                if (pauseFrame >= 7) {
                    pauseFrame = 7;
                    if (!passStarted && !gameOver) {
                        menuState = 1;
                        inputEnabled = true;
                    }
                }
            }
            // The net is 8 rows by 6 columns of 44 px tiles. Frames 1 and 2 use the first strip of
            // netImage, and frame 3 and above the next strip, 44 px lower.
            if (pauseFrame > 0) {
                for (int i = 0; i < 8; i++) {
                    for (int j = 0; j < 6; j++) {
                        offscreenGraphics.setClip(0, i * 44 - 2, 240, 44);
                        if (pauseFrame < 3) offscreenGraphics.drawImage(netImage,
                                j * 44 - 2, i * 44 - 2, Graphics.TOP | Graphics.LEFT);
                        else offscreenGraphics.drawImage(netImage,
                                j * 44 - 2, i * 44 - 2 - 44, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            offscreenGraphics.setClip(0, 0, 240, 320);
        }
        // Restarting costs a life, so with no lives left only Back is offered.
        if (confirmRestart) {
            if (lives > 0) {
                TextRenderer.draw("By restarting you", 120, 136, 2, 1);
                TextRenderer.draw("will lose 1 life.", 120, 152, 2, 1);
                TextRenderer.draw("are you sure?", 120, 168, 2, 1);
                TextRenderer.draw("YES", 3, buttonY, 2, 0);
                TextRenderer.draw("NO", 237, buttonY, 2, 2);
            } else {
                TextRenderer.draw("You are not ennough", 120, 136, 2, 1);
                TextRenderer.draw("live to restart.", 120, 152, 2, 1);
                TextRenderer.draw("back", 237, buttonY, 2, 2);
            }

        } else if (menuState == 1) {
            if (gameMode == 2) {
                TextRenderer.draw("Surrender?", 120, 160, 3, 1);
                TextRenderer.draw("YES", 3, buttonY, 2, 0);
                TextRenderer.draw("NO", 237, buttonY, 2, 2);
            } else {
                // Entries are 24 px apart and centred on y 160, so with four entries the first is
                // at 160 - 48 = 112. The highlighted entry is drawn last, in another text style.
                int menuItemCount = gameMenuItems.length;
                for (int i = 0; i < menuItemCount; i++) {
                    if (menuIndex != i) TextRenderer.draw(gameMenuItems[i], 120, 160 - menuItemCount * 24 / 2 + i * 24, 4, 1);
                }
                TextRenderer.draw(gameMenuItems[menuIndex], 120, (160 - (menuItemCount * 24 / 2)) + menuIndex * 24, 3, 1);
                TextRenderer.draw("Select", 3, buttonY, 2, 0);
                TextRenderer.draw("Back", 237, buttonY, 2, 2);
            }
        } else if (dialogRemaining > 0) {
            TextRenderer.draw("Next", 3, buttonY, 2, 0);
        } else if (dialogRemaining == 0 && tick > 32 && !dispelling && !gameOver && !paused) {
            if (gameMode == 2) {
                offscreenGraphics.setClip(0, buttonY, 240, 12);
                offscreenGraphics.drawImage(arrowsImage,
                        3, buttonY - 12, Graphics.TOP | Graphics.LEFT);
            } else {
                offscreenGraphics.setClip(0, 295, 240, 12);
                offscreenGraphics.drawImage(arrowsImage,
                        3, 295 - 18 + 6, Graphics.TOP | Graphics.LEFT);
                offscreenGraphics.setClip(0, 0, 240, 320);
                drawGradientBox(offscreenGraphics, 1, 309, 238, 10, "218|218|218|123|3|3|68|0|0|&");
                // Remaining time-freeze bar
                offscreenGraphics.setColor(0xff, 0x00, 0x00);
                // The bar loses 234/720 px per frame of freezeTime: at 360 frames it is 234 - 117
                // = 117 px wide, and at 720 it is empty.
                offscreenGraphics.fillRect(3, 311, 234 - freezeTime * 234 / 720, 6);
                offscreenGraphics.setColor(0xff, 0x67, 0x67);
                offscreenGraphics.fillRect(3, 311 + 1, 234 - freezeTime * 234 / 720, 6 - 2);
                offscreenGraphics.setColor(0xff, 0xb5, 0xb5);
                offscreenGraphics.fillRect(3, 311 + 2, 234 - freezeTime * 234 / 720, 6 - 4);
            }
            offscreenGraphics.setClip(0, 0, 240, 320);

        }
        // Versus play waits behind this box until both ready messages have crossed.
        if (gameMode == 2 && !bothReady) {
            drawGradientBox(offscreenGraphics, 1, 140, 238, 40, "218|218|218|117|117|117|184|184|184|&");
            TextRenderer.draw("Waiting Other Player", 120, 140 + 16, 2, 1);

        }
        // Result screen, shown once the net is fully closed. The else branches belong to the inner
        // gameMode test, so versus play shows You Lose! or You Win! here. The solo and online
        // score counts up by levelTotal/20 per paint: 570 rises in steps of 28 and reaches the
        // full value after 21 paints. level has already been raised, so after clearing board index
        // 0 the title reads Level 1.
        if (passStarted && pauseFrame == 7) if (gameMode != 2) {
            if (scoreCountdown > 0) {
                scoreCountdown -= levelTotal / 20;
            }
            if (scoreCountdown <= 0) {
                scoreCountdown = 0;
            }
            TextRenderer.draw(isDone ? "All Level" : "Level " + level, 120, 110, 3, 1);
            TextRenderer.draw("Complete", 120, 130, 3, 1);
            TextRenderer.draw("Score:", 120, 160, 3, 1);
            TextRenderer.draw("" + (levelTotal - scoreCountdown), 120, 180, 3, 1);
            // The life bonus blinks once the count-up has finished.
            if (lifeBonus) {
                if (tick % 10 < 5 && scoreCountdown == 0) {
                    TextRenderer.draw("1 Life Bonus", 120, 218, 2, 1);
                }
            }
        } else if (versusLost) {
            TextRenderer.draw("Sorry", 120, 145, 2, 1);
            if (tick % 10 < 5) {
                TextRenderer.draw("You Lose!", 120, 165, 3, 1);
            }
        } else {
            TextRenderer.draw("Congratulations!", 120, 145, 2, 1);
            if (tick % 10 < 5) {
                TextRenderer.draw("You Win!", 120, 165, 3, 1);
            }
        }
        // The game-over scene starts after tick 10030, once the end-of-board flashes are over.
        // noMove shows the long explanation on the first board of a new game. Otherwise a blinking
        // label names the cause and the villager sprite alternates every 4 frames. From tick 10034
        // the spirits appear one per tick, at y 238 up to 210.
        if (gameOver && gameMode != 2 && !(tick <= 10030)) {
            if (noMove) {
                drawWrappedText("You have no more moves! Time-freeze skill expires and you will lose a life. Remember to dispel all fire spirits by moving to adjacent flames one after another in succession.", 22, 86);
            } else {
                if (tick % 10 < 5) {
                    if (lives < 0) {
                        TextRenderer.draw("GAME OVER", 120, 106, 3, 1);
                    } else {
                        // freezeTime at 720 means time ran out; otherwise the hero was stranded.
                        if (freezeTime >= 720) {
                            TextRenderer.draw("Time Out!", 120, 106, 3, 1);
                        } else {
                            TextRenderer.draw("No More", 120, 86, 3, 1);
                            TextRenderer.draw("Moves!", 120, 106, 3, 1);

                        }
                        TextRenderer.draw("TIME-FREEZE EXPIRED!", 120, 132, 2, 1);
                    }
                }
                offscreenGraphics.setClip(0, 44 * 3 + 58, 240, 44);
                if (frameCount % 8 < 4)
                    offscreenGraphics.drawImage(villagerImage, 120, 44 * 3 + 58 - villagerIndex * 88, Graphics.HCENTER | Graphics.TOP);
                else
                    offscreenGraphics.drawImage(villagerImage, 120, 44 * 3 + 58 - villagerIndex * 88 - 44, Graphics.HCENTER | Graphics.TOP);
                offscreenGraphics.setClip(0, 0, 240, 320);
                for (int i = 0; i < 5; i++) {
                    if (tick + i >= 10038) {
                        if (tick + i < 10040) {
                            offscreenGraphics.drawImage(soulImages[1][0],
                                    120 - 6 + i % 2 * 4, 210 + i * 7, Graphics.BOTTOM | Graphics.HCENTER);
                            offscreenGraphics.drawImage(soulImages[1][0],
                                    120 + 2 + i % 2 * 4, 210 + i * 7, Graphics.BOTTOM | Graphics.HCENTER);
                        } else if (tick + i >= 10042 && (tick + i) % 12 >= 2 && (tick + i) % 12 < 10) {
                            if (tick + i >= 1044 && (tick + i) % 12 >= 4 && (tick + i) % 12 < 8) {
                                offscreenGraphics.drawImage(soulImages[1][3],
                                        120 - 6 + i % 2 * 4, 210 + i * 7, Graphics.BOTTOM | Graphics.HCENTER);
                                offscreenGraphics.drawImage(soulImages[1][3],
                                        120 + 2 + i % 2 * 4, 210 + i * 7, Graphics.BOTTOM | Graphics.HCENTER);
                            } else {
                                offscreenGraphics.drawImage(soulImages[1][2],
                                        120 - 6 + i % 2 * 4, 210 + i * 7, Graphics.BOTTOM | Graphics.HCENTER);
                                offscreenGraphics.drawImage(soulImages[1][2],
                                        120 + 2 + i % 2 * 4, 210 + i * 7, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        } else {
                            offscreenGraphics.drawImage(soulImages[1][1],
                                    120 - 6 + i % 2 * 4, 210 + i * 7, Graphics.BOTTOM | Graphics.HCENTER);
                            offscreenGraphics.drawImage(soulImages[1][1],
                                    120 + 2 + i % 2 * 4, 210 + i * 7, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                }
            }

        }
        // Level wipe over 10 frames: frames 0, 1, 9 and 10 show the first net strip, frames 2, 3,
        // 7 and 8 the second strip, and frames 4 to 6 a black screen.
        if (levelFlash) {
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 6; j++) {
                    offscreenGraphics.setClip(0, i * 44 - 2, 240, 44);

                    if (levelFlashFrame >= 2 && levelFlashFrame <= 8) if (levelFlashFrame >= 4 && levelFlashFrame <= 6) {
                        offscreenGraphics.setColor(0, 0, 0);
                        offscreenGraphics.fillRect(0, 0, 240, 320);
                    } else offscreenGraphics.drawImage(netImage, j * 44 - 2, i * 44 - 2 - 44, Graphics.TOP | Graphics.LEFT);
                    else offscreenGraphics.drawImage(netImage, j * 44 - 2, i * 44 - 2, Graphics.TOP | Graphics.LEFT);

                }
            }

        }
        // Intro flashes at ticks 11, 12, 14 and 15.
        if (tick == 11 || tick == 12 || tick == 14 || tick == 15) {
            offscreenGraphics.setColor(0xff, 0xff, 0xff);
            offscreenGraphics.fillRect(0, 0, 240, 320);
        }
        // End-of-board flashes; in versus play only the own left half flashes.
        if (tick == 10024 || tick == 10025 || tick == 10028 || tick == 10029) {
            offscreenGraphics.setColor(0xff, 0xff, 0xff);
            if (gameMode == 2) {
                offscreenGraphics.fillRect(0, 0, 119, 320);
            } else {
                offscreenGraphics.fillRect(0, 0, 240, 320);
            }
        }
        if (opponentFlash) {
            offscreenGraphics.setColor(0xff, 0xff, 0xff);
            if (tick % 6 == 0 || tick % 6 == 1 || tick % 6 == 3 || tick % 6 == 4) offscreenGraphics.fillRect(120 + 1, 0, 120, 320);
            else if (tick % 6 == 5) opponentFlash = false;
        }
        // Intro labels for ticks 1 to 32. Online and versus play count 3 (ticks 1-3), 2 (4-7) and
        // 1 (8-12). Solo play slides the level label in from x 62 at tick 1 to 91 and then 120.
        // Ticks 13 to 32 show START, or TIME-FREEZE ACTIVATED! in solo play.
        if (tick <= 32 && !paused) {
            int labelX;
            if (tick < 3) labelX = 120 - (3 - tick) * 29;
            else if (tick > 28) labelX = 120 + (tick - 28) * 29;
            else labelX = 120;
            if (tick > 0) if (tick <= 12) if (gameMode == 3 || gameMode == 2) {
                if (tick < 4) TextRenderer.draw("3", 120, 160 - 7, 3, 1);
                else if (tick < 8) TextRenderer.draw("2", 120, 160 - 7, 3, 1);
                else TextRenderer.draw("1", 120, 160 - 7, 3, 1);
            } else TextRenderer.draw("Level " + (level + 1), labelX, 160 - 7, 3, 1);
            else if (gameMode == 3 || gameMode == 2) TextRenderer.draw("START", 120, 160 - 7, 3, 1);
            else {
                TextRenderer.draw("TIME-FREEZE", 120, 160 - 12, 3, 1);
                TextRenderer.draw("ACTIVATED!", 120, 160 + 8, 3, 1);
            }
        }
        // The versus banners blink while tick % 4 is below 2. The own banner is centred on the
        // left half (x 60), the opponent's on the right half (x 180).
        if (!paused && !passStarted && (showNextLevelA || showRestartA || showNextLevelB || showRestartB) && tick % 4 < 2) {
            if (showNextLevelA) {
                TextRenderer.draw("Next", 60, 320 - 48, 2, 1);
                TextRenderer.draw("Level", 60, 320 - 34, 2, 1);
            } else if (showRestartA) {
                TextRenderer.draw("Restart", 60, 320 - 48, 2, 1);
                TextRenderer.draw("Level", 60, 320 - 34, 2, 1);
            }
            if (showNextLevelB) {
                TextRenderer.draw("Next", 120 + 60, 320 - 48, 2, 1);
                TextRenderer.draw("Level", 120 + 60, 320 - 34, 2, 1);
            } else if (showRestartB) {
                TextRenderer.draw("Restart", 120 + 60, 320 - 48, 2, 1);
                TextRenderer.draw("Level", 120 + 60, 320 - 34, 2, 1);
            }
            if (tick % 4 == 1) {
                needsPaint = true;

            }
        }
        // A failed link covers the board with its status text and skips the continue prompt; the
        // timer returns to menu 13 after 36 frames.
        if (gameMode == 2 && bluetoothLink.failed) {
            drawGradientBox(offscreenGraphics, 1, 140, 238, 40, "218|218|218|117|117|117|184|184|184|&");

            drawWrappedText(bluetoothLink.statusText, 24, 143);

            return;
        }
        // Continue prompt after a versus match. YES sends the request and then shows the waiting
        // text until the opponent agrees.
        if (continueDialog) {
            drawGradientBox(offscreenGraphics, 1, 140, 238, 40, "218|218|218|117|117|117|184|184|184|&");
            if (continueWaiting) {
                TextRenderer.draw("Waiting for " + opponent, 120, 140 + 12, 2, 1);
                TextRenderer.draw("Response", 120, 160 + 8, 2, 1);
                TextRenderer.draw("Cancel", 237, buttonY, 2, 2);
            } else {
                TextRenderer.draw("Continue Next Round?", 120, 140 + 16, 2, 1);
                TextRenderer.draw("YES", 3, buttonY, 2, 0);
                TextRenderer.draw("NO", 237, buttonY, 2, 2);
            }
        }
    }

    /**
     * Draws the candle backdrop of menu and text screens: the tomb image, two candles that sink
     * one pixel every 26 ticks, and their flames. The flame cycles through three strips of
     * candleImage on tick % 3, each shown through a clip just above the candle. While scrolling is
     * set, a second set of strips is used.
     */
    private void drawBackground() {
        if (screen == 12) {
            offscreenGraphics.drawImage(tombImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
        } else {
            offscreenGraphics.drawImage(tombImage, 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
        }
        int candleYOffset = 190;
        if (tick < 1080) candleYOffset = 190 + tick / 26;
        else candleYOffset += 30;
        offscreenGraphics.drawImage(candleImage, 20, candleYOffset + 47, Graphics.TOP | Graphics.HCENTER);
        offscreenGraphics.drawImage(candleImage, 220, candleYOffset + 47, Graphics.TOP | Graphics.HCENTER);
        // Candle flames, one strip of the sprite sheet per frame
        if (!scrolling) {
            if (tick % 3 == 0) {
                offscreenGraphics.setClip(0, candleYOffset + 47 - 18, 240, 18);
                offscreenGraphics.drawImage(candleImage, 20, candleYOffset - 36 - 18, Graphics.TOP | Graphics.HCENTER);
                offscreenGraphics.drawImage(candleImage, 220, candleYOffset - 36 - 18, Graphics.TOP | Graphics.HCENTER);
            } else if (tick % 3 == 1) {
                offscreenGraphics.setClip(0, candleYOffset + 47 - 28, 240, 28);
                offscreenGraphics.drawImage(candleImage, 20, candleYOffset - 36 - 18 - 28, Graphics.TOP | Graphics.HCENTER);
                offscreenGraphics.drawImage(candleImage, 220, candleYOffset - 36 - 18 - 28, Graphics.TOP | Graphics.HCENTER);
            } else {
                offscreenGraphics.setClip(0, candleYOffset + 47 - 35, 240, 35);
                offscreenGraphics.drawImage(candleImage, 20, candleYOffset - 36 - 18 - 28 - 35, Graphics.TOP | Graphics.HCENTER);
                offscreenGraphics.drawImage(candleImage, 220, candleYOffset - 36 - 18 - 28 - 35, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (tick % 3 == 0) {
            offscreenGraphics.setClip(0, candleYOffset + 47 - 35, 240, 35);
            offscreenGraphics.drawImage(candleImage, 20, candleYOffset - 117, Graphics.TOP | Graphics.HCENTER);
            offscreenGraphics.drawImage(candleImage, 220, candleYOffset - 117, Graphics.TOP | Graphics.HCENTER);
        } else if (tick % 3 == 1) {
            offscreenGraphics.setClip(0, candleYOffset + 47 - 40, 240, 40);
            offscreenGraphics.drawImage(candleImage, 20, candleYOffset - 117 - 40, Graphics.TOP | Graphics.HCENTER);
            offscreenGraphics.drawImage(candleImage, 220, candleYOffset - 117 - 40, Graphics.TOP | Graphics.HCENTER);
        } else {
            offscreenGraphics.setClip(0, candleYOffset + 47 - 47, 240, 47);
            offscreenGraphics.drawImage(candleImage, 20, candleYOffset - 117 - 40 - 47, Graphics.TOP | Graphics.HCENTER);
            offscreenGraphics.drawImage(candleImage, 220, candleYOffset - 117 - 40 - 47, Graphics.TOP | Graphics.HCENTER);
        }
        offscreenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Title screen. The backdrop is repainted only when needsPaint asks for it and otherwise stays
     * in the offscreen image. Two blood drips repeat with periods bloodPeriodA and bloodPeriodB;
     * each creeps down half a pixel per tick, then falls 15 px per tick for five ticks.
     */
    private void drawTitle() {
        if (needsPaint) {
            offscreenGraphics.drawImage(backgroundImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
            needsPaint = false;
        }
        offscreenGraphics.setColor(0xff, 0x00, 0x02);

        // With period 77 the drip sits at y 77 + t/2 for t = tick % 77 up to 56, reaching y 105 at
        // t 56. It then drops to 120, 135 and on to 180 for t 57..61. There is no fall during the
        // first 24 ticks.
        if (tick > 24 && tick % bloodPeriodA > 56 && tick % bloodPeriodA < 62) {
            offscreenGraphics.drawImage(bloodImage, 70, 77 + 28 + (tick % bloodPeriodA - 56) * 15, Graphics.TOP | Graphics.HCENTER);
        } else if (tick % bloodPeriodA <= 56) {
            offscreenGraphics.drawImage(bloodImage, 70, 77 + tick % bloodPeriodA / 2, Graphics.TOP | Graphics.HCENTER);
        }
        // When tick equals the period, a new period is drawn: 77 to 96 for the left drip, 88 to
        // 107 for the right one.
        if (tick == bloodPeriodA) bloodPeriodA = 77 + Math.abs(random.nextInt() % 20);

        if (tick > 24 && tick % bloodPeriodB > 70 && tick % bloodPeriodB < 76) {
            offscreenGraphics.drawImage(bloodImage, 150, 75 + (tick % bloodPeriodB - 70) * 15, Graphics.TOP | Graphics.HCENTER);
        } else if (tick % bloodPeriodB <= 70) {
            offscreenGraphics.drawImage(bloodImage, 150, 40 + tick % bloodPeriodB / 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (tick == bloodPeriodB) {
            bloodPeriodB = 77 + 11 + Math.abs(random.nextInt() % 20);
        }

        offscreenGraphics.drawImage(title1Image, 19, 10, Graphics.TOP | Graphics.LEFT);
        drawCurtain(153, 22, Graphics.LEFT);
        int verticalOffset = 0;
        // Press Any Key moves on two triangle waves with a period of 24 ticks: x from 108 to 132
        // and back, and y from -6 to +6 around 270.
        if (tick % 24 < 6) verticalOffset = (tick % 24);
        else if (tick % 24 < 6 * 3) verticalOffset = 6 * 2 - (tick % 24);
        else verticalOffset = (tick % 24) - 6 * 4;

        TextRenderer.draw("Press Any Key", 108 + (tick % 24 < 12 ? tick % 24 : 12 * 2 - tick % 24) * 2, 270 + verticalOffset, 2, 1);
    }

    /**
     * Menu screens 12, 13 and 14 at different heights, with a description of the highlighted
     * entry. On screen 13 the description depends on whether Vs mode is listed.
     */
    private void drawMenuText() {
        String descriptionText = "";
        if (screen == 14) {
            drawMenu(menuItems, 145);
            if (selected == 0) {
                descriptionText = "Continue Previous Game";
            } else if (selected == 1) {
                descriptionText = "Start New Game";
            } else {
                descriptionText = "    Back to    Previous Menu";
            }
        } else if (screen == 13) {
            drawMenu(menuItems, 125);
            if (selected == 0) {
                descriptionText = "Single Player Story Mode";
            } else if (!hasBluetooth && selected == 1 || hasBluetooth && selected == 2) {
                descriptionText = "Compete for online highscore!";
            } else if (hasBluetooth && selected == 1) descriptionText = "Bluetooth Multiplayer Battle";
            else {
                descriptionText = "    Back to    Main Menu";
            }
        } else {
            drawMenu(menuItems, 115);
        }
        drawWrappedText(descriptionText, 16, 256);
    }

    /**
     * High-score screen: the name editor while an entry is pending, otherwise the five names and
     * scores 20 px apart.
     */
    private void drawHighScore() {
        TextRenderer.draw("High Score", 120, 60, 3, 1);
        if (highScoreEntry) {
            TextRenderer.draw("Please Insert Name", 120, 140, 2, 1);
            int nameLength = nameLetters.length;
            for (int i = 0; i < nameLength; i++) {
                TextRenderer.draw(nameLetters[i], 70 + i * 20, 176, 4, 1);
            }
            offscreenGraphics.setColor(162, 162, 162);
            offscreenGraphics.fillRect(60 + nameCursor * 20, 176, 23, 23);
            TextRenderer.draw(nameLetters[nameCursor], 70 + nameCursor * 20, 176, 3, 1);
            TextRenderer.draw("Ok", 3, buttonY, 2, 0);
            return;
        }
        for (int i = 0; i < 5; i++) {
            TextRenderer.draw("" + highScoreNames[i], 48, 120 + i * 20, 2, 0);
            TextRenderer.draw("" + highScores[i], 152, 120 + i * 20, 2, 0);
        }
        TextRenderer.draw("Back", 237, buttonY, 2, 2);
    }

    private void drawRanking() {
        TextRenderer.draw("Ranking", 120, 60, 3, 1);
        for (int i = 0; i < 5; i++) {
            TextRenderer.draw("" + rankingNames[i], 45, 110 + i * 18, 2, 0);
            TextRenderer.draw("" + rankingScores[i], 160, 110 + i * 18, 2, 0);
        }
        TextRenderer.draw("Your Rank: ", 120, 218, 2, 1);
        TextRenderer.draw("" + myRank, 120, 233, 2, 1);
        TextRenderer.draw("Your Score: ", 120, 256, 2, 1);
        TextRenderer.draw("" + myScore, 120, 271, 2, 1);
        TextRenderer.draw("Back", 237, buttonY, 2, 2);
    }

    private void drawStory() {
        if (tick > 2) {
            int lastLine;
            if ((lastLine = -scrollOffset / 16 + 8) > dialogLines.length) {
                lastLine = dialogLines.length;
            }
            for (int i = -scrollOffset / 16; i < lastLine; i++) {
                TextRenderer.draw(dialogLines[i], 120, 160 + 16 * i + scrollOffset, 2, 1);
            }
        }
        offscreenGraphics.setClip(0, 60, 240, 90);
        if (isDone && lives >= 0) {
            offscreenGraphics.drawImage(storyImage, 120, -30, Graphics.TOP | Graphics.HCENTER);
        } else {
            offscreenGraphics.drawImage(storyImage, 120, 60, Graphics.TOP | Graphics.HCENTER);
        }
        offscreenGraphics.setClip(0, buttonY, 240, 12);
        if (scrollOffset < 0) {
            offscreenGraphics.drawImage(arrowsImage, 118, buttonY, Graphics.TOP | Graphics.RIGHT);
        }
        if (7 - scrollOffset / 16 < dialogLines.length - 1) {
            offscreenGraphics.drawImage(arrowsImage, 122, buttonY - 12, Graphics.TOP | Graphics.LEFT);
        }
        TextRenderer.draw("Next", 3, buttonY, 2, 0);
    }

    /**
     * Help and about: twelve lines from y 94, 16 px apart, shifted by scrollOffset. A line right
     * after an empty line is drawn 3 px higher, and arrows mark more text above or below.
     */
    private void drawHelp() {
        if (screen == 42) {
            TextRenderer.draw("About", 120, 60, 3, 1);
        } else {
            TextRenderer.draw("Help", 120, 60, 3, 1);
        }
        if (tick > 2) {
            int lastLine;
            if ((lastLine = -scrollOffset / 16 + 12) > dialogLines.length) {
                lastLine = dialogLines.length;
            }
            for (int i = -scrollOffset / 16; i < lastLine; i++) {
                if (i != 0 && dialogLines[i - 1].equals("")) {
                    TextRenderer.draw(dialogLines[i], 120, 92 + 16 * i + scrollOffset - 1, 2, 1);
                } else {
                    TextRenderer.draw(dialogLines[i], 120, 94 + 16 * i + scrollOffset, 2, 1);
                }
            }
        }
        offscreenGraphics.setClip(0, buttonY, 240, 12);
        if (scrollOffset < 0) {
            offscreenGraphics.drawImage(arrowsImage, 118, buttonY, Graphics.TOP | Graphics.RIGHT);
        }
        if (11 - scrollOffset / 16 < dialogLines.length - 1) {
            offscreenGraphics.drawImage(arrowsImage, 122, buttonY - 12, Graphics.TOP | Graphics.LEFT);
        }
        TextRenderer.draw("Back", 237, buttonY, 2, 2);
    }

    /**
     * Title curtain with three frames chosen from frameCount % 12: frame 0 on 0, 1 and 11, frame 1
     * on 2, 3, 9 and 10, and frame 2 on 4 to 8. Each frame is a 78 px strip of title2Image shown
     * through a clip.
     */
    private static void drawCurtain(int x, int y, int anchor) {
        int frame;
        if (frameCount % 12 >= 2 && frameCount % 12 <= 10) {
            if (frameCount % 12 >= 4 && frameCount % 12 <= 8) {
                frame = 2;
            } else {
                frame = 1;
            }
        } else {
            frame = 0;
        }
        offscreenGraphics.setClip(0, y, 240, 78);
        offscreenGraphics.drawImage(title2Image, x, y - frame * 78, anchor | Graphics.TOP);
    }

    private void drawConnecting() {
        TextRenderer.draw("Connection", 120, 60, 3, 1);
        drawProgressBar();
        TextRenderer.draw("Connecting", 120, 166, 2, 1);
        TextRenderer.draw("Cancel", 237, buttonY, 2, 2);
    }

    private void drawInvite() {
        TextRenderer.draw("Invite", 120, 60, 3, 1);
        if (inviteDetails == null) {
            TextRenderer.draw("Connection Error.", 120, 160, 2, 1);
            TextRenderer.draw("Please Try Again.", 120, 176, 2, 1);
            return;
        }
        drawWrappedText(inviteDetails[0][1], 18, 106);
        TextRenderer.draw("Back", 237, buttonY, 2, 2);
    }

    /**
     * Loading screen: the curtain and 'Loading' with zero to three dots, one more every 3 ticks in
     * a 12-tick cycle. x comes from the full text width, so the text does not move as dots appear.
     */
    private void drawLoading() {
        drawCurtain(120, 121, Graphics.HCENTER);
        String loadingText = "Loading...";
        TextRenderer.draw(loadingText.substring(0, loadingText.length() - 3 + tick % 12 / 3), 233 - TextRenderer.width(loadingText, 2), buttonY, 2, 0);
    }

    /**
     * Exit screen: stops both sounds and shows the title and credits until the timer closes the
     * application.
     */
    private static void drawSplash() {
        sound.stop(0);
        sound.stop(4);
        offscreenGraphics.drawImage(title1Image, 120, 80, Graphics.TOP | Graphics.HCENTER);
        TextRenderer.draw("Powered by", 120, 210, 2, 1);
        TextRenderer.draw("Example Games.", 120, 230, 2, 1);
        TextRenderer.draw("www.games.example", 120, 245, 2, 1);
    }

    /**
     * Draws the own hero and, in versus play, the opponent's hero, then draws the row below the
     * own hero again over him. A step is a hop. While the moving flag is set the frame climbs
     * through 3, 4 and 5 at the old cell, because heroCol and heroRow follow the player position
     * only when not moving. Then the returning flag plays frames 5 down to 2 at the new cell. Keys
     * are blocked during the climb, and an idle hero alternates frames 0 and 1 every 5 frames.
     */
    private void drawHeroes(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (gameMode == 2) {
            int versusX = 133 + versusHeroCol * 26 + (versusHeroRow % 2 == 0 ? 7 : 0) - 1;
            int versusY = 69 + versusHeroRow * 26 - 15;
            if (versusMoving) {
                inputEnabled = false;
                versusHeroFrame++;
                if (versusHeroFrame >= 6) {
                    versusHeroFrame = 6;
                    inputEnabled = true;
                    versusMoving = false;
                    versusReturning = true;
                }
                if (versusHeroFrame <= 5) {
                    g.drawImage(heroImages[versusHeroFrame], versusX, versusY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // The opponent's hero follows the position set by '5' and '6' messages, with the
                // same hop as the own hero.
                versusHeroCol = versusPlayerCol;
                versusHeroRow = versusPlayerRow;
                if (versusReturning) {
                    int returnX = 133 + versusHeroCol * 26 + (versusHeroRow % 2 == 0 ? 7 : 0) - 1;
                    int returnY = 69 + versusHeroRow * 26 - 15;
                    versusHeroFrame--;
                    if (versusHeroFrame < 2) {
                        versusHeroFrame = 2;
                        if (versusHeroFrame < 4) {
                            versusSpiritHit = false;
                        }
                        versusReturning = false;
                    }
                    if (versusHeroFrame <= 5) {
                        g.drawImage(heroImages[versusHeroFrame], returnX, returnY, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    g.drawImage(heroImages[frameCount % 10 < 5 ? 1 : 0], versusX, versusY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        int heroX = 29 + heroCol * 26 + (heroRow % 2 == 0 ? 7 : 0) - 1;
        int heroY = 69 + heroRow * 26 - 15;
        if (heroMoving) {
            inputEnabled = false;
            heroFrame++;
            if (heroFrame >= 6) {
                heroFrame = 6;
                inputEnabled = true;
                heroMoving = false;
                spiritHit = false;
                heroReturning = true;
            }
            // A negative tick (the online pre-roll) hides the hero, and so does game over.
            if (!gameOver && heroFrame <= 5 && tick >= 0) {
                g.drawImage(heroImages[heroFrame], heroX, heroY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            heroCol = playerCol;
            heroRow = playerRow;
            if (heroReturning) {
                int returnX = 29 + heroCol * 26 + (heroRow % 2 == 0 ? 7 : 0) - 1;
                int returnY = 69 + heroRow * 26 - 15;
                heroFrame--;
                if (heroFrame < 2) {
                    heroFrame = 2;
                    if (heroFrame < 4) {
                        spiritHit = false;
                    }
                    heroReturning = false;
                }
                if (!gameOver && heroFrame <= 5 && tick >= 0) {
                    g.drawImage(heroImages[heroFrame], returnX, returnY, Graphics.TOP | Graphics.LEFT);
                }
            } else if (!gameOver && tick >= 0) {
                g.drawImage(heroImages[frameCount % 10 < 5 ? 1 : 0], heroX, heroY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Redraw what stands in the row below the hero so it overlaps him
        if (!gameOver) {
            if (heroRow < 6 && boardData[heroRow + 1][heroCol] < 6 && !pressedDown) {
                g.setClip(0, 69 + (heroRow + 2) * 26 - 26 - 5, 240, 10);
                g.drawImage(graveImages[boardData[heroRow + 1][heroCol]], 29 + heroCol * 26 - 3 + ((heroRow + 1) % 2 == 0 ? 7 : 0),
                        69 + (heroRow + 2) * 26 - 5, Graphics.BOTTOM | Graphics.LEFT);
                g.setClip(0, 0, 240, 320);
            }
            // A spirit of strength 1..4 below the hero is drawn again in its idle frames, only
            // while no dialog is open, and the method returns there.
            if (heroRow < 6 && fireBoard[heroRow + 1][heroCol] > 0) {
                if (fireBoard[heroRow + 1][heroCol] < 5 && dialogRemaining == 0) {
                    g.drawImage(soulImages[fireBoard[heroRow + 1][heroCol] - 1][tick % 24 < 12 ? 2 : 3],
                            29 + heroCol * 26 + ((heroRow + 1) % 2 == 0 ? 7 : 0) + 9, 69 + (heroRow + 2) * 26 - 12, Graphics.BOTTOM | Graphics.HCENTER);
                    return;
                }
                if (fireBoard[heroRow + 1][heroCol] == 8) {
                    g.setClip(0, 69 + (heroRow + 2) * 26 - 45, 240, 22);
                    if (frameCount % 8 < 4) {
                        g.drawImage(villagerImage, 29 + heroCol * 26 + ((heroRow + 1) % 2 == 0 ? 7 : 0) - 1,
                                69 + (heroRow + 2) * 26 - 45 - villagerIndex * 88, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(villagerImage, 29 + heroCol * 26 + ((heroRow + 1) % 2 == 0 ? 7 : 0) - 1,
                                69 + (heroRow + 2) * 26 - 45 - villagerIndex * 88 - 44, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setClip(0, 0, 240, 320);
                }
            }
        }
    }

    /**
     * Draws the animated layer of each cell over the board image: decor in front of a villager,
     * the villager, and the spirits. Versus play repeats this for the opponent board on the right
     * half. Cells lie on a 26 px grid with even rows 7 px further right, so row 2, column 3 is at
     * x = 34 + 78 + 2 = 114 and y = 90 + 52 = 142.
     */
    private void drawBoard(Graphics g) {
        for (int rowIndex = 0; rowIndex < boardRows; rowIndex++) {
            for (int colIndex = 0; colIndex < boardCols; colIndex++) {
                int rowShift;
                if (rowIndex % 2 == 0) {
                    rowShift = 34;
                } else {
                    rowShift = 27;
                }
                int cellX = rowShift + colIndex * 26 + 2;
                int cellY = 90 + rowIndex * 26;
                // The grave in the row below a villager is drawn again so that it overlaps the
                // villager sprite.
                if (rowIndex > 0 && fireBoard[rowIndex - 1][colIndex] == 8 && boardData[rowIndex][colIndex] < 5) {
                    g.drawImage(graveImages[boardData[rowIndex][colIndex]], cellX - 3, cellY, Graphics.BOTTOM | Graphics.LEFT);
                }
                // Villagers are 44 px frames, two per villager, in 88 px rows picked by
                // villagerIndex, alternating every 4 frames.
                if (fireBoard[rowIndex][colIndex] == 8) {
                    g.setClip(0, cellY - 40, 240, 44);
                    if (frameCount % 8 < 4) {
                        g.drawImage(villagerImage, cellX - 1, cellY - 40 - villagerIndex * 88, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(villagerImage, cellX - 1, cellY - 40 - villagerIndex * 88 - 44, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setClip(0, 0, 240, 320);
                }
                // Spirits appear after tick 6: frame 0 on ticks 6-7, frame 1 on 8-9, then the idle
                // frames 2 and 3, switching every 12 ticks. The cell the hero just hit shows hit
                // frame 4 from the set of its strength before the hit, so a blue spirit lowered
                // from 3 to 2 uses soulImages[2][4].
                if (dialogRemaining == 0 && !gameOver && !dispelling && tick >= 6 && fireBoard[rowIndex][colIndex] < 7) {
                    if (playerRow == rowIndex && playerCol == colIndex && spiritHit) {
                        g.drawImage(soulImages[fireBoard[rowIndex][colIndex]][4], cellX + 9, cellY - 7, Graphics.BOTTOM | Graphics.HCENTER);
                    } else if (fireBoard[rowIndex][colIndex] > 0) {
                        if (tick < 8) {
                            g.drawImage(soulImages[fireBoard[rowIndex][colIndex] - 1][0], cellX + 9, cellY - 7, Graphics.BOTTOM | Graphics.HCENTER);
                        } else if (tick < 10) {
                            g.drawImage(soulImages[fireBoard[rowIndex][colIndex] - 1][1], cellX + 9, cellY - 7, Graphics.BOTTOM | Graphics.HCENTER);
                        } else if (tick >= 12 && tick % 24 >= 12) {
                            g.drawImage(soulImages[fireBoard[rowIndex][colIndex] - 1][3], cellX + 9, cellY - 7, Graphics.BOTTOM | Graphics.HCENTER);
                        } else {
                            g.drawImage(soulImages[fireBoard[rowIndex][colIndex] - 1][2], cellX + 9, cellY - 7, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                }
                if (gameMode == 2) {
                    // The opponent board is shifted right by 107 px (120 - 13).
                    int versusX = 120 + rowShift + colIndex * 26 - 13 + 2;
                    int versusY = 90 + rowIndex * 26;
                    if (rowIndex > 0 && versusBoard[rowIndex - 1][colIndex] == 8 && boardData[rowIndex][colIndex] < 5) {
                        g.drawImage(graveImages[boardData[rowIndex][colIndex]], versusX - 3, versusY, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    if (versusBoard[rowIndex][colIndex] == 8) {
                        g.setClip(0, versusY - 40, 240, 44);
                        if (frameCount % 8 < 4) {
                            g.drawImage(villagerImage, versusX, versusY - 40 - villagerIndex * 88, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawImage(villagerImage, versusX, versusY - 40 - villagerIndex * 88 - 44, Graphics.TOP | Graphics.LEFT);
                        }
                        g.setClip(0, 0, 240, 320);
                    }
                    if (!dispelling && tick >= 6 && versusBoard[rowIndex][colIndex] < 7) {
                        if (versusPlayerRow == rowIndex && versusPlayerCol == colIndex && versusSpiritHit) {
                            g.drawImage(soulImages[versusBoard[rowIndex][colIndex]][4], versusX + 9, versusY - 7, Graphics.BOTTOM | Graphics.HCENTER);
                        } else if (versusBoard[rowIndex][colIndex] > 0) {
                            if (tick < 8) {
                                g.drawImage(soulImages[versusBoard[rowIndex][colIndex] - 1][0], versusX + 9, versusY - 7, Graphics.BOTTOM | Graphics.HCENTER);
                            } else if (tick < 10) {
                                g.drawImage(soulImages[versusBoard[rowIndex][colIndex] - 1][1], versusX + 9, versusY - 7, Graphics.BOTTOM | Graphics.HCENTER);
                            } else if (tick >= 12 && tick % 24 >= 12) {
                                g.drawImage(soulImages[versusBoard[rowIndex][colIndex] - 1][3], versusX + 9, versusY - 7, Graphics.BOTTOM | Graphics.HCENTER);
                            } else {
                                g.drawImage(soulImages[versusBoard[rowIndex][colIndex] - 1][2], versusX + 9, versusY - 7, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws boardImage: the garden backdrop, then the grave of every decor cell below 5 at
     * board-local positions. The image is drawn at x 26, y 60 on screen, so local (7 + 26c, 30 +
     * 26r) lands on drawBoard's even-row cell positions.
     */
    private void buildBoardImage() {
        boardGraphics.setClip(0, 0, 188, 202);
        if (gardenImage != null) {
            boardGraphics.drawImage(gardenImage, 94, 0, Graphics.TOP | Graphics.HCENTER);
        }
        for (int rowIndex = 0; rowIndex < boardRows; rowIndex++) {
            for (int colIndex = 0; colIndex < boardCols; colIndex++) {
                int rowShift;
                if (rowIndex % 2 == 0) {
                    rowShift = 7;
                } else {
                    rowShift = 0;
                }
                int cellX = rowShift + colIndex * 26 + 2;
                int cellY = 30 + rowIndex * 26;
                if (boardData[rowIndex][colIndex] < 5) {
                    boardGraphics.drawImage(graveImages[boardData[rowIndex][colIndex]], cellX - 2, cellY, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (gameMode == 2) {
                    int versusX = 120 + rowShift + colIndex * 26 - 13 + 2;
                    int versusY = 30 + rowIndex * 26;
                    if (boardData[rowIndex][colIndex] < 5) {
                        boardGraphics.drawImage(graveImages[boardData[rowIndex][colIndex]], versusX - 2, versusY, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
            }
        }
        boardGraphics.setClip(0, 0, 188, 202);
    }

    /**
     * Animates eight ghost fires on menu screens. Every second frame each phase advances. Phases
     * 0..11 are visible, with sprite frames 0, 1, 2, then frame 2 held, then 1 and 0 at phases 10
     * and 11. Phases 12..16 are hidden, and at 16 the fire moves to a random spot and starts again
     * at 0. A full cycle is 17 phases, 34 frames or about 2.8 s, and even-numbered fires show
     * sprite frames 24 px further down the sheet.
     */
    private void drawFireflies() {
        if (frameCount % 2 == 0) {
            needsPaint = true;
        }
        for (int i = 0; i < 8; i++) {
            if (frameCount % 2 == 0) {
                // Respawn a ghost fire at a random place when its cycle ends
                if (fireflyPhase[i] == 16) {
                    fireflyX[i] = 10 + Math.abs(random.nextInt() % 216);
                    fireflyY[i] = 10 + Math.abs(random.nextInt() % 296);
                    fireflyPhase[i] = -1;
                }
                fireflyPhase[i]++;
            }
            if (fireflyPhase[i] < 12) {
                int frame;
                if (fireflyPhase[i] > 9) {
                    frame = 11 - fireflyPhase[i];
                } else if (fireflyPhase[i] < 3) {
                    frame = fireflyPhase[i];
                } else {
                    frame = 2;
                }
                offscreenGraphics.setClip(0, fireflyY[i], 240, 8);
                offscreenGraphics.drawImage(ghostFireImage, fireflyX[i], fireflyY[i] - 8 * frame - (i % 2 == 0 ? 24 : 0), 0);
            }
        }
        offscreenGraphics.setClip(0, 0, 240, 320);
    }

    // Draws nested rectangles, one per "r|g|b|" triple, each inset by one pixel; '&' ends the list
    private static void drawGradientBox(Graphics g, int x, int y, int width, int height, String colors) {
        String value = "";
        short[] rgb = new short[3];
        short component = 0;
        short inset = 0;
        // For example '218|218|218|117|117|117|184|184|184|&' fills three rectangles, each one
        // pixel smaller on every side, so the last colour fills the inside. Digits after the last
        // '|' are ignored.
        for (int i = 0; colors.charAt(i) != '&'; i++) {
            if (colors.charAt(i) == '|') {
                rgb[component++] = Short.parseShort(value);
                if (component == 3) {
                    g.setColor(rgb[0], rgb[1], rgb[2]);
                    offscreenGraphics.fillRect(x + inset, y + inset, width - inset * 2, height - inset * 2);
                    component = 0;
                    inset++;
                }
                value = "";
            } else {
                value = value + colors.charAt(i);
            }
        }
    }

    /**
     * Bouncing progress bar: a 20 px slider moves 13 px per frame across the track and back over
     * 20 frames, at x 45 on frame 0, 162 on frame 9, 175 on frame 10 and 58 on frame 19.
     */
    private void drawProgressBar() {
        drawGradientBox(offscreenGraphics, 41, 135, 158, 10, "251|223|222|17|21|19|&");
        offscreenGraphics.setColor(137, 153, 149);
        offscreenGraphics.fillRect(43, 137, 154, 2);
        offscreenGraphics.setColor(107, 128, 123);
        offscreenGraphics.fillRect(43, 139, 154, 2);
        offscreenGraphics.setColor(89, 105, 101);
        offscreenGraphics.fillRect(43, 141, 154, 2);
        int sliderX;
        if (frameCount % 20 < 10) {
            sliderX = 45 + frameCount % 20 * 13;
        } else {
            sliderX = 45 + (260 - frameCount % 20 * 13);
        }
        drawGradientBox(offscreenGraphics, sliderX, 135, 20, 10, "251|223|222|187|23|0|&");
        offscreenGraphics.setColor(251, 223, 222);
        offscreenGraphics.fillRect(sliderX + 2, 137, 16, 2);
        offscreenGraphics.setColor(250, 114, 111);
        offscreenGraphics.fillRect(sliderX + 2, 139, 16, 2);
        offscreenGraphics.setColor(214, 85, 67);
        offscreenGraphics.fillRect(sliderX + 2, 141, 16, 2);
    }

    /**
     * Draws every entry in the plain style and the selected one highlighted. After a key press
     * slideStep restarts at 1 and grows by 3 per paint. Until it reaches its resting value, the
     * old highlight is clipped away and the new one revealed, from below or above depending on
     * menuSlideUp, and scrolling stays set.
     */
    private void drawMenu(String[] items, int top) {
        for (int i = 0; i < items.length; i++) {
            TextRenderer.draw(items[i], 120, top + i * 24, 4, 1);
        }
        // Slide the highlight from the previous to the selected entry
        if (slideStep < TextRenderer.lineHeight + TextRenderer.lineHeight / 2) {
            slideStep += 3;
            scrolling = true;
            if (menuSlideUp) {
                if (slideStep < 16) {
                    TextRenderer.drawClipped(items[previousIndex], 120, top + previousIndex * 24, 3, 1, 0,
                            top + previousIndex * 24 - 4, 240, TextRenderer.lineHeight - slideStep);
                }
                if (slideStep > 11) {
                    TextRenderer.drawClipped(items[selected], 120, top + selected * 24, 3, 1, 0,
                            top + selected * 24 + (TextRenderer.lineHeight - slideStep) + TextRenderer.lineHeight / 2, 240,
                            TextRenderer.lineHeight);
                    return;
                }
            } else {
                if (slideStep < 16) {
                    TextRenderer.drawClipped(items[previousIndex], 120, top + previousIndex * 24, 3, 1, 0,
                            top + previousIndex * 24 + slideStep + 4, 240, TextRenderer.lineHeight);
                }
                if (slideStep > 11) {
                    TextRenderer.drawClipped(items[selected], 120, top + selected * 24, 3, 1, 0,
                            top + selected * 24, 240, slideStep - TextRenderer.lineHeight / 2);
                    return;
                }
            }
        } else {
            scrolling = false;
            TextRenderer.draw(items[selected], 120, top + selected * 24, 3, 1);
        }
    }

    private static void drawWrappedText(String text, int lineChars, int y) {
        if (text != null && !text.equals("")) {
            try {
                int length = text.length();
                int start = 0;
                int lineOffset = 0;
                while (start < length) {
                    if (start + lineChars < length) {
                        int lastSpace = text.lastIndexOf(' ', start + lineChars);
                        TextRenderer.draw(text.substring(start, lastSpace), 119, y + lineOffset, 2, 1);
                        start = lastSpace + 1;
                        lineOffset += 16;
                        continue;
                    }
                    TextRenderer.draw(text.substring(start), 119, y + lineOffset, 2, 1);
                    start = length;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Keys for the title and the three menu screens. Any key leaves the title for the main menu.
     * Left, up, 4 and 2 move the highlight up, and right, down, 6 and 8 move it down, both
     * wrapping; fire, 5 or -6 select. The main menu's entries open menu 13, high scores, the sound
     * toggle, help, about or the exit screen.
     */
    private void handleTitleKey(int keyCode) {
        int gameAction = 0;
        if (keyCode != -6 && keyCode != -7) {
            gameAction = getGameAction(keyCode);
        }
        if (screen == 11) {
            startTransition(12);
            return;
        }
        if (gameAction != FIRE && keyCode != KEY_NUM5 && keyCode != -6) {
            if (gameAction != LEFT && keyCode != KEY_NUM4 && gameAction != UP && keyCode != KEY_NUM2) {
                if (gameAction == RIGHT || keyCode == KEY_NUM6 || gameAction == DOWN || keyCode == KEY_NUM8) {
                    menuSlideUp = false;
                    previousIndex = selected;
                    selected++;
                    if (selected > menuItems.length - 1) {
                        selected = 0;
                    }
                    slideStep = 1;
                    repaint();
                }
                return;
            }
            menuSlideUp = true;
            previousIndex = selected;
            selected--;
            if (selected < 0) {
                selected = menuItems.length - 1;
            }
            slideStep = 1;
            repaint();
            return;
        }
        // Continue menu: Continue starts the saved game. New Game shows the intro story, and
        // clearing hasSavedGame makes startGame choose new boards.
        if (screen == 14) {
            if (selected == 2) {
                startTransition(13);
                // nextSelection is set after startTransition and still takes effect, because
                // setScreen reads it only after the transition has run.
                nextSelection = 0;
                return;
            }
            gameMode = 1;
            if (selected == 0) {
                startTransition(90);
                return;
            }
            startTransition(61);
            nextSelection = 0;
            hasSavedGame = false;
            return;
        }
        if (screen == 13) {
            if (selected == 0) {
                // Solo Play offers the Continue menu when a save exists and otherwise starts with
                // the intro story.
                if (hasSavedGame) {
                    startTransition(14);
                    return;
                }
                gameMode = 1;
                startTransition(61);
                return;
            }
            if (hasBluetooth && selected == 1) {
                gameMode = 2;
                startTransition(4);
                return;
            }
            // The second-to-last entry is Online Play in both layouts of menu 13; it shows the
            // login form instead of changing screen.
            if (selected == menuItems.length - 2) {
                midlet.display.setCurrent(midlet.loginForm);
                return;
            }
            startTransition(12);
            nextSelection = 0;
            return;
        }
        if (selected == 0) {
            startTransition(13);
            return;
        }
        if (selected == 1) {
            startTransition(50);
            return;
        }
        if (selected == 2) {
            try {
                // The sound toggle flips sound.enabled and renames the entry; turning sound off
                // stops the menu music.
                if (sound.enabled) {
                    sound.stop(0);
                    sound.enabled = false;
                    menuItems[2] = "Sound On";
                    soundOption = "Sound On";
                } else {
                    sound.enabled = true;
                    menuItems[2] = "Sound Off";
                    soundOption = "Sound Off";
                    sound.play(7, 1);
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
        if (selected == 3) {
            startTransition(41);
            return;
        }
        if (selected == 4) {
            startTransition(42);
            return;
        }
        // Exit goes to screen 20, which the timer closes after 24 ticks.
        startTransition(20);
    }

    /**
     * Keys on the high-score screen. Without a pending entry, Back returns to the main menu with
     * HighScore highlighted. With one, digit keys cycle the letter under the cursor, left and
     * right move the cursor, and -6 or fire stores the name with the score at bestRank.
     */
    private void handleNameKey(int keyCode) {
        int gameAction = 0;
        if (keyCode != -6 && keyCode != -7) {
            gameAction = getGameAction(keyCode);
        }
        if (!highScoreEntry && keyCode == -7) {
            startTransition(12);
            nextSelection = 1;
            return;
        }
        if (highScoreEntry) {
            if (keyCode == KEY_NUM0 || keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5 || keyCode == KEY_NUM6 || keyCode == KEY_NUM7 || keyCode == KEY_NUM8
                    || keyCode == KEY_NUM9) {
                nameLetters[nameCursor] = nextLetter(nameLetters[nameCursor], keyCode);
                return;
            }
            if (keyCode == -6 || gameAction == FIRE) {
                String name = joinStrings(nameLetters);
                // Shift lower entries down to make room for the new score
                for (int i = 4; i > 0; i--) {
                    if (i > bestRank) {
                        highScoreNames[i] = highScoreNames[i - 1];
                        highScores[i] = highScores[i - 1];
                    }
                }
                // With bestRank 2, the loop above moved slot 3 to slot 4 and slot 2 to slot 3, and
                // the last entry fell off; slot 2 now takes the new name and score.
                highScoreNames[bestRank] = name;
                highScores[bestRank] = score;
                gameData.save(level, boardSeeds, score, lives, levelMap, highScores, highScoreNames, playerName, 0, nickName, userKey);
                highScoreEntry = false;
                return;
            }
            if (gameAction == LEFT) {
                if (nameCursor > 0) {
                    nameCursor--;
                    return;
                }
            } else if (gameAction == RIGHT && nameCursor < nameLetters.length - 1) {
                nameCursor++;
            }
        }
    }

    /**
     * Keys on help, about and story. On the story, fire, 5 or -6 starts the game after the intro;
     * after an ending they open the high-score screen, with name entry when the score placed.
     * Elsewhere Back returns to the main menu, and down and up scroll by one page minus a line: 11
     * lines (176 px) on help and about, 7 (112 px) on the story.
     */
    private void handleHelpKey(int keyCode) {
        int gameAction = 0;
        if (keyCode != -6 && keyCode != -7) {
            gameAction = getGameAction(keyCode);
        }
        if (screen == 61 && (gameAction == FIRE || keyCode == KEY_NUM5 || keyCode == -6)) {
            if (!isDone) {
                startTransition(90);
                return;
            }
            startTransition(50);
            if (bestRank < 5) {
                highScoreEntry = true;
                return;
            }
        } else {
            if (screen != 61 && keyCode == -7) {
                startTransition(12);
                return;
            }
            int pageLines = 12;
            if (screen == 61) {
                pageLines = 8;
            }
            if (gameAction != DOWN && keyCode != KEY_NUM8) {
                if ((gameAction == UP || keyCode == KEY_NUM2) && scrollOffset < 0) {
                    scrolling = true;
                    scrollOffset += (pageLines - 1) * 16;
                    // tick 0 restarts the short delay before text is drawn again (tick above 2),
                    // and on the help screen scrolling starts the timer's 24-frame scroll period.
                    tick = 0;
                }
            } else if (pageLines - scrollOffset / 16 < dialogLines.length) {
                scrolling = true;
                scrollOffset -= (pageLines - 1) * 16;
                tick = 0;
                return;
            }
        }
    }

    /**
     * Keys on the online menu use the same wrapping navigation as the other menus. Play downloads
     * a new map and Ranking fetches the top five, both through startRequest with target 74. Log
     * Out returns to menu 13 with Online Play highlighted after sending the logout request.
     */
    private void handleOnlineKey(int keyCode) {
        int gameAction = 0;
        if (keyCode != -6 && keyCode != -7) {
            gameAction = getGameAction(keyCode);
        }
        if (gameAction != LEFT && keyCode != KEY_NUM4 && gameAction != UP && keyCode != KEY_NUM2) {
            if (gameAction != RIGHT && keyCode != KEY_NUM6 && gameAction != DOWN && keyCode != KEY_NUM8) {
                if (gameAction == FIRE || keyCode == KEY_NUM5 || keyCode == -6) {
                    if (selected == 0) {
                        onlineAction = 2;
                        startRequest(74);
                        return;
                    }
                    if (selected == 1) {
                        onlineAction = 3;
                        startRequest(74);
                        return;
                    }
                    startTransition(13);
                    if (hasBluetooth) {
                        // Preselects the online entry of menu 13 (index 2 with Bluetooth, 1
                        // without).
                        nextSelection = 2;
                    } else {
                        nextSelection = 1;
                    }
                    server.send("q=102|" + nickName + "|" + gameId + "|" + userKey + "|" + platform + "|" + deviceId + "|");
                    // The timer resets the server helper 24 frames later.
                    logoutPending = true;
                    phase = 0;
                }
                return;
            }
            menuSlideUp = false;
            previousIndex = selected;
            selected++;
            if (selected > menuItems.length - 1) {
                selected = 0;
            }
            repaint();
            slideStep = 1;
            return;
        }
        menuSlideUp = true;
        previousIndex = selected;
        selected--;
        if (selected < 0) {
            selected = menuItems.length - 1;
        }
        repaint();
        slideStep = 1;
    }

    /**
     * Keys on the versus lobby. Back unwinds one state at a time and resets the link. While a
     * host's answer or a search is pending, other keys are ignored. The name editor takes digits,
     * left, right and save; otherwise the keys move through the host list or the menu and select.
     */
    private void handleVsKey(int keyCode) {
        int gameAction = 0;
        if (keyCode != -6 && keyCode != -7) {
            gameAction = getGameAction(keyCode);
        }
        // After a link failure Back leaves the lobby for menu 13 with Vs mode highlighted and
        // clears every lobby state.
        if (bluetoothLink.failed && keyCode == -7) {
            startTransition(13);
            nextSelection = 1;
            bluetoothLink.reset();
            nameEntry = false;
            rejected = false;
            challengeReceived = false;
            hostListShown = false;
            waitingResponse = false;
            joinRequested = false;
            return;
        }
        if (keyCode == -7) {
            if (nameEntry) {
                nameEntry = false;
                nameCursor = 0;
            } else if (hostListShown) {
                if (rejected) {
                    rejected = false;
                    challengeReceived = false;
                }
                hostListShown = false;
                waitingResponse = false;
                joinRequested = false;
                selected = 2;
            } else if (challengeReceived) {
                challengeReceived = false;
                bluetoothLink.send("3|");
                waitingResponse = false;
                joinRequested = false;
                selected = 1;
            } else if (joinRequested) joinRequested = false;
            else if (waitingResponse) waitingResponse = false;
            bluetoothLink.reset();
            return;
        }
        // Keys are ignored while this side waits for a host's answer, or while it searches or
        // hosts without a challenge to answer.
        if (hostListShown && waitingResponse || (joinRequested || waitingResponse) && !hostListShown && !challengeReceived) {
            return;
        }
        if (nameEntry) {
            if (keyCode == KEY_NUM0 || keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5 || keyCode == KEY_NUM6 || keyCode == KEY_NUM7 || keyCode == KEY_NUM8 || keyCode == KEY_NUM9) {
                nameLetters[nameCursor] = nextLetter(nameLetters[nameCursor], keyCode);
                return;
            }
            if (keyCode == -6 || gameAction == FIRE) {
                playerName = joinStrings(nameLetters);
                gameData.save(level, boardSeeds, score, lives, levelMap, highScores, highScoreNames, playerName, 0, nickName, userKey);
                nameEntry = false;
                return;
            }
            if (gameAction == LEFT) {
                if (nameCursor > 0) nameCursor--;
                return;
            }
            if (gameAction == RIGHT) if (nameCursor < nameLetters.length - 1) nameCursor++;
            return;
        }
        if (gameAction == LEFT || keyCode == KEY_NUM4 || gameAction == UP || keyCode == KEY_NUM2) {
            menuSlideUp = true;
            previousIndex = selected;
            if (hostListShown) {
                selected--;
                if (selected < 0) {
                    selected = hostNames.length - 1;
                }
            } else {
                selected--;
                if (selected < 0) selected = versusMenuItems.length - 1;
            }
            slideStep = 1;
            return;
        }
        if (gameAction == RIGHT || keyCode == KEY_NUM6 || gameAction == DOWN || keyCode == KEY_NUM8) {
            menuSlideUp = false;
            previousIndex = selected;
            if (hostListShown) {
                selected++;
                if (selected > hostNames.length - 1) {
                    selected = 0;
                }
            } else {
                selected++;
                if (selected > versusMenuItems.length - 1) {
                    selected = 0;
                }
            }
            slideStep = 1;
            return;
        }
        if (!(keyCode != KEY_NUM5 && keyCode != -6 && gameAction != FIRE)) {
            // Accepting a challenge makes this side choose the ten boards: board i is one of the
            // three versus maps 100 + 3i to 102 + 3i, so board 9 is map 127, 128 or 129. The '4|'
            // message carries them so both phones play the same boards, and the match starts.
            if (challengeReceived) {
                for (int i = 0; i < 10; i++) {
                    levelSeeds[i] = 100 + Math.abs(random.nextInt() % 3) + i * 3;
                }
                bluetoothLink.send("4|" + levelSeeds[0] + "|" + levelSeeds[1] + "|" + levelSeeds[2] + "|" + levelSeeds[3] + "|" + levelSeeds[4] + "|" + levelSeeds[5] + "|" + levelSeeds[6] + "|" + levelSeeds[7] + "|" + levelSeeds[8] + "|" + levelSeeds[9] + "|");
                startTransition(90);

            } else if (hostListShown) {
                // Choosing a host asks it for a match and waits for its answer.
                waitingResponse = true;
                bluetoothLink.select(selected);
            } else if (selected == 1 && !waitingResponse) {
                // Host Game waits for a challenger.
                bluetoothLink.hostGame();
                waitingResponse = true;
            } else if (selected == 2 && !joinRequested) {
                bluetoothLink.prepare();
                try {
                    // findHosts() runs on its own thread. joinRequested is set there, so the
                    // timer's name polling starts once the thread is running.
                    Thread searchThread = new Thread() {
                        public final void run() {
                            joinRequested = true;
                            selected = 0;
                            bluetoothLink.findHosts();
                        }
                    };

                    searchThread.start();
                } catch (Exception e) {
                }
                repaint();
                serviceRepaints();
            } else if (selected == 0) nameEntry = true;
            else if (selected == 3) {
                startTransition(13);
                nextSelection = 1;
            }
        }
    }

    /**
     * Keys on the board, checked in this order: the versus continue prompt, the restart
     * confirmation, advancing a dialog, opening the pause menu with -6, closing it with -7, the
     * pause menu itself, and last the moves. Every call ends in a serviced repaint.
     */
    private void handleGameKey(int keyCode) {
        int gameAction = 0;
        if (keyCode != -6 && keyCode != -7) gameAction = getGameAction(keyCode);

        if (continueDialog) {
            // Back declines another round and leaves for menu 13 with Vs mode highlighted. -6
            // agrees once, sends '0|' and waits, and the timer starts the new round when the
            // opponent's '0' arrives.
            if (keyCode == -7) {
                hostListShown = false;
                waitingResponse = false;
                selected = 2;
                bluetoothLink.reset();
                startTransition(13);
                nextSelection = 1;
                sound.play(7, 1);
            } else if (keyCode == -6 && !continueWaiting) {
                continueWaiting = true;

                bluetoothLink.send("0|");
                sound.play(7, 1);
            }
        } else if (confirmRestart) {
            if (keyCode == -7) {
                confirmRestart = false;
                needsPaint = true;
                sound.play(7, 1);
            } else if (keyCode == -6 && lives > 0) {
                startTransition(90);
                confirmRestart = false;
                pauseRequested = false;
                menuIndex = 0;
                menuState = 0;
                needsPaint = true;
                restartLevel = true;
                lives--;
                gameData.save(level, boardSeeds, score, lives, levelMap, highScores, highScoreNames, playerName, 0, nickName, userKey);
                sound.play(7, 1);
            }
        } else if (gameMode != 2 && dialogRemaining > 0) {
            // Each press shows the next dialog line. When the last one closes, a tutorial just
            // ends, while the rescue conversation starts the result screen.
            if (gameAction == FIRE || keyCode == KEY_NUM5 || keyCode == -6) {
                dialogRemaining--;
                if (dialogRemaining == 0) {
                    if (tutorialActive) {
                        tutorialActive = false;
                    } else if (dispelling) {
                        passStarted = true;
                        sound.play(2, 1);
                    }
                    needsPaint = true;
                } else dialogParts = parseDialogue(dialogRemaining);
            }
        } else if (keyCode == -6 && menuState == 0 && tick > 32) {
            needsPaint = true;
            pauseFrame = 0;
            pauseRequested = true;
            menuIndex = 0;
            paused = true;
            sound.stop(4);
            sound.play(7, 1);
        } else if (keyCode == -7 && menuState > 0) {
            pauseRequested = false;
            menuIndex = 0;
            menuState = 0;
            needsPaint = true;
            sound.play(4, -1);
        } else if (menuState > 0) {
            if (gameAction == LEFT || keyCode == KEY_NUM4 || gameAction == UP || keyCode == KEY_NUM2) {
                menuIndex--;
                if (menuIndex < 0) menuIndex = (byte) (gameMenuItems.length - 1);
            } else if (gameAction == RIGHT || keyCode == KEY_NUM6 || gameAction == DOWN || keyCode == KEY_NUM8) {
                menuIndex++;
                if (menuIndex > gameMenuItems.length - 1) menuIndex = 0;
            } else if (gameAction == FIRE || keyCode == KEY_NUM5 || keyCode == -6) {
                // Solo menu: Restart asks for confirmation, Main Menu returns to menu 13 with Solo
                // Play highlighted, Sound toggles, and Exit goes to the exit screen.
                if (gameMode == 1) {
                    if (menuIndex == 0) {
                        confirmRestart = true;
                        needsPaint = true;
                    } else if (menuIndex == 1) {
                        startTransition(13);
                        nextSelection = 0;
                    } else if (menuIndex == 2) {
                        try {
                            if (sound.enabled) {
                                sound.stop(4);
                                sound.enabled = false;
                                gameMenuItems[2] = "Sound On";
                                soundOption = "Sound On";
                            } else {
                                sound.enabled = true;
                                gameMenuItems[2] = "Sound Off";
                                soundOption = "Sound Off";
                                sound.play(7, 1);
                            }
                        } catch (Exception ex) {
                            System.out.println("error: " + ex.getMessage());
                        }
                        needsPaint = true;
                    } else startTransition(20);
                } else if (gameMode == 3) {
                    if (menuIndex == 0) startTransition(3);
                    else if (menuIndex == 1) {
                        try {
                            if (sound.enabled) {
                                sound.stop(4);
                                sound.enabled = false;
                                gameMenuItems[1] = "Sound On";
                                soundOption = "Sound On";
                            } else {
                                sound.enabled = true;
                                gameMenuItems[1] = "Sound Off";
                                soundOption = "Sound Off";
                                sound.play(7, 1);
                            }
                        } catch (Exception ex) {
                            System.out.println("error: " + ex.getMessage());
                        }
                        needsPaint = true;
                    } else {
                        startTransition(13);
                        if (hasBluetooth) nextSelection = 2;
                        else nextSelection = 1;

                    }
                } else if (gameMode == 2) {
                    pauseRequested = false;
                    paused = false;
                    menuIndex = 0;
                    menuState = 0;
                    passStarted = true;
                    dispelling = true;
                    isDone = true;
                    versusLost = true;
                    sound.play(3, 1);

                    bluetoothLink.send("9|");
                }
                sound.play(7, 1);
            }
        } else if (!gameOver && menuState == 0 && tick > 32) {
            // A move calls tryMove, updates the position and lowers the entered cell unless it is
            // the villager, and spiritHit shows the hit frame. In versus play a stranded hero
            // restarts the own board through tick 10024 and sends '7|' with the unchanged level.
            // Otherwise the new column or row and the cell's new value go out as '5|' or '6|'. In
            // solo and online play a stranded hero ends the game unless the villager was reached.
            if (gameAction == LEFT || keyCode == KEY_NUM4) {
                if (tryMove(0)) {
                    playerCol--;
                    if (fireBoard[playerRow][playerCol] != 8) {
                        fireBoard[playerRow][playerCol]--;
                        spiritHit = true;
                    }
                    if (gameMode == 2) {
                        versusBlocked = isBlocked();
                        if (versusBlocked) {
                            tick = 10024;
                            bluetoothLink.send("7|" + level + "|");
                        } else {
                            bluetoothLink.send("5|" + playerCol + "|" + fireBoard[playerRow][playerCol] + "|");
                        }
                    } else if (!dispelling) gameOver = isBlocked();
                    if (gameOver) sound.play(3, 1);
                }
            } else if (gameAction == RIGHT || keyCode == KEY_NUM6) {
                if (tryMove(1)) {
                    playerCol++;
                    if (fireBoard[playerRow][playerCol] != 8) {
                        fireBoard[playerRow][playerCol]--;
                        spiritHit = true;
                    }
                    if (gameMode == 2) {
                        versusBlocked = isBlocked();
                        if (versusBlocked) {
                            tick = 10024;
                            bluetoothLink.send("7|" + level + "|");
                        } else {
                            bluetoothLink.send("5|" + playerCol + "|" + fireBoard[playerRow][playerCol] + "|");
                        }
                    } else if (!dispelling) gameOver = isBlocked();
                    if (gameOver) sound.play(3, 1);
                }
            } else if (gameAction == UP || keyCode == KEY_NUM2) {
                if (tryMove(2)) {
                    playerRow--;
                    if (fireBoard[playerRow][playerCol] != 8) {
                        fireBoard[playerRow][playerCol]--;
                        spiritHit = true;
                    }
                    if (gameMode == 2) {
                        versusBlocked = isBlocked();
                        if (versusBlocked) {
                            tick = 10024;
                            bluetoothLink.send("7|" + level + "|");
                        } else {
                            bluetoothLink.send("6|" + playerRow + "|" + fireBoard[playerRow][playerCol] + "|");
                        }
                    } else if (!dispelling) gameOver = isBlocked();
                    if (gameOver) {
                        sound.play(3, 1);
                    }
                }
            } else if (gameAction == DOWN || keyCode == KEY_NUM8) {
                // pressedDown stops drawHeroes from drawing the decor of the row below the hero
                // again.
                pressedDown = true;
                if (tryMove(3)) {
                    playerRow++;
                    if (fireBoard[playerRow][playerCol] != 8) {
                        fireBoard[playerRow][playerCol]--;
                        spiritHit = true;
                    }
                    if (gameMode == 2) {
                        versusBlocked = isBlocked();
                        if (versusBlocked) {
                            tick = 10024;
                            bluetoothLink.send("7|" + level + "|");
                        } else {
                            bluetoothLink.send("6|" + playerRow + "|" + fireBoard[playerRow][playerCol] + "|");
                        }
                    } else if (!dispelling) gameOver = isBlocked();
                    if (gameOver) {
                        sound.play(3, 1);
                    }
                }
            }
            // The tutorial shows once per board 0..3, when the hero's cell is left at a value
            // equal to level. That happens right after the first hit on a spirit of strength level
            // + 1; on board 1, for example, a green spirit drops from 2 to 1.
            if (gameMode == 1) {
                if (level < 4) {
                    if (tutorialPending) {
                        if (fireBoard[playerRow][playerCol] == level) {
                            tutorialActive = true;
                            loadDialog(90);
                            dialogRemaining = dialogLines.length;
                            dialogParts = parseDialogue(dialogRemaining);
                            tutorialPending = false;
                            needsPaint = true;
                        }
                    }
                }
            }
            if (gameOver) {
                // A game over costs a solo life under the same save and rank rules as the timer's
                // time-out, while online play only ends the board. tick 10024 starts the
                // end-of-board flashes and then the game-over scene.
                if (gameMode == 1) {
                    lives--;
                    if (lives < 0) {
                        level = 0;
                        gameData.save(level, boardSeeds, score, 3, levelMap, highScores, highScoreNames, playerName, 0, nickName, userKey);

                        bestRank = 10;
                        for (int i = 0; i < 5; i++) {
                            if (score >= highScores[i]) {
                                bestRank = i;
                                break;
                            }
                        }
                    } else {
                        gameData.save(level, boardSeeds, score, lives, levelMap, highScores, highScoreNames, playerName, 0, nickName, userKey);
                    }
                }
                tick = 10024;
            }
        }
        repaint();
        serviceRepaints();
    }
}
