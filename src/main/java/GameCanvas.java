/*
 * Runs a MIDP Canvas game on one thread whose run loop repaints and sleeps 15 ms on each frame
 * that reaches its end. Off-game frames go to updateTitle, which handles the splash and loading,
 * the idle title and the end screen. In-game frames burn fuel, act on the last pressed key, fire
 * and move shots, advance the tile map and waves, and test terrain collision. Most state lives in
 * fields shared by these methods and by paint, which draws whichever screen the flags select.
 * start must be called to launch the loop, initSprites runs once before any game, and newGame
 * leads into resetGame, which later starts each further stage.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
        implements Runnable {

    /**
     * newGame sets this to 0 and each resetGame adds one, so play starts at stage 1; it also picks
     * the wave script (9 + stage) and collision data (6 + stage).
     */
    static int stage;
    final int version = 1;
    /**
     * While true, run counts blinkTimer down and then either starts the next stage or, at stage 3,
     * ends the game; frameTick does not advance meanwhile.
     */
    static boolean bonusRound = false;

    /**
     * Starts as null and is used for menus, strings and the stored best score, so it must be
     * assigned before run reaches a menu call or paint draws in-game text.
     */
    DB midlet = null;

    static boolean[] flags = {true, true, true};

    /**
     * updateTitle checks this only once loading is over, and then starts a new game.
     */
    boolean restartPending;
    boolean started;
    /**
     * True from a press until any release.
     */
    boolean keyDown;
    /**
     * Keeps the last pressed code after release, so readers must check keyDown first.
     */
    int keyCode;

    /**
     * Loop condition for run.
     */
    static boolean running = false;
    static TileMap tileMap = null;
    static CollisionMap collisionMap = null;

    WaveManager waves;

    DigitSprite scoreDigits, ammoDigits;

    static MusicPlayer audio = null;

    ImageSprite lifeIcon, logo, ammoIcon, choccieTex, icon, bombShadow, fuelGauge;

    /**
     * Shown as icons; resetGame only adds a life while below 6, and each death takes one unless
     * cheatUnlocked is set.
     */
    static byte lives = 3;
    /**
     * displayScore trails score by one point per frame so the counter rolls up.
     */
    static short displayScore = 0;
    static short score = 0;
    /**
     * dying marks the death sequence, whose length timer counts down from 20 frames.
     */
    static boolean dying;
    static byte timer;

    final byte maxSlots = 20;
    /**
     * Grace period after a stage start or a death: for blinkTimer frames (70) the plane blinks and
     * terrain hits are ignored. blink moves by blinkDir (plus or minus 5), and the plane shows
     * only while blink is 8 or more.
     */
    static boolean flashing;
    static byte blinkTimer, blink;
    byte blinkDir = 5;

    /**
     * ticksPerFrame is the number of world ticks per frame (0, 1 or 2). moveTimer counts down a
     * speed change, idleTick halves the rate at 0, and frameTick counts frames toward the next
     * fuel step.
     */
    byte idleTick = 0, ticksPerFrame = 1, moveTimer = 0, frameTick = 0;
    boolean inGame = false;
    boolean gameOver;
    /**
     * Drives the end screen: run sets 128 to request it, 127 waits, and 126 down counts out the
     * exit. countdown limits the wait in frames.
     */
    int pauseTimer = 10, countdown;

    /**
     * Fixed screen x of the plane; resetGame sets it to 76 and nothing in this class changes it
     * during play, since sideways input scrolls the tile map instead.
     */
    static short playerX = 52;
    /**
     * Added to shot positions in moveShots; run sets both to 0 on every game frame.
     */
    static byte enemyShiftX = 0;
    static byte enemyShiftY = 0;

    /**
     * One sprite per shot type, moved to each live slot of that type when drawing.
     */
    ImageSprite[] shots = new ImageSprite[2];

    /**
     * Per-type tables indexed by shot type 0 or 1. ammoCount is the rounds left, cooldown is the
     * frames until the type may fire again, and ammo receives ammoMax when a type runs dry.
     */
    static byte[] ammo = {0, 0};
    byte[] cooldown = {0, 0};
    static byte[] ammoCount = {4, 60};
    static byte[] ammoMax = {10, 1};
    byte[] shotSpeed = {3, 5}; /*vert offset*/
    byte[] shotDelay = {1, 2};
    byte[] reloadTime = {30, 5};
    /**
     * Starting value of shotLife; both fit in a signed byte, whose maximum is 127.
     */
    byte[] shotLifetime = {102, 51};
    byte[] shotDamage = {15, 2};

    /**
     * Parallel slot arrays of maxSlots entries each. shotType 100 marks a free slot, and any other
     * value is the type, used as an index into the tables above.
     */
    short[] shotX = new short[maxSlots];
    short[] shotY = new short[maxSlots];
    byte[] shotFrame = new byte[maxSlots];
    byte[] shotType = new byte[maxSlots];
    byte[] shotLife = new byte[maxSlots];


    boolean loading;

    boolean showSplash = true;
    Image splashImage;
    public static boolean hidden = false;
    /**
     * Millisecond timestamps for the title timing; splashStart stays 0 when no splash is shown.
     */
    long splashStart = 0;
    long startTime = 0;
    boolean showProgress;
    static int progress;

    // Cheat key sequence: *, 2, 1, 0, 3
	private int[] konamiCode = { KEY_STAR, KEY_NUM2, KEY_NUM1, KEY_NUM0, KEY_NUM3 };
    /**
     * When true, deaths no longer reduce lives.
     */
    public static boolean cheatUnlocked = false;

    // Track progress in the code
    private boolean konamiActive = true;
    /**
     * Index of the next expected key; konamiActive goes false for good once the sequence is
     * finished or broken.
     */
    private int konamiIndex = 0;

    /**
     * Builds only what the splash and loading bar need; the game sprites come later from
     * initSprites.
     */
    public GameCanvas() {
        super();

        setFullScreenMode(true);
        keyDown = false;
        inGame = false;
        started = false;

        loading = true;

        audio = new MusicPlayer();

        tileMap = new TileMap(this);
        tileMap.loadImage("t");
        try {
            splashImage = Image.createImage("/Vendor.png");
        } catch (Exception exception) {
            // Without the image the splash is skipped, so paint never draws a null image.
            showSplash = false;
        }

        audio.requestTrack(0);
        setProgress(1);

        logo = new ImageSprite("logo.png", 176);
        logo.setPosition((short) 0, (short) 176);
    }

    /**
     * run also sets running at its top, so the flag is true whichever of the two threads gets
     * there first.
     */
    public void start() {
        Thread thread = new Thread(this);
        thread.start();
        running = true;
    }

    /**
     * Creates the shot sprites, collision map, wave manager, HUD counters and icons, stepping the
     * loading bar from 2 to 22 between loads. resetGame depends on choccieTex, waves and
     * collisionMap built here, so this must run before any game starts.
     */
    public void initSprites() {
        shots[0] = new ImageSprite("u", 8);
        setProgress(2);
        bombShadow = new ImageSprite("z", 8);
        setProgress(3);

        shots[1] = new ImageSprite("b1", 4);
        setProgress(4);

        collisionMap = new CollisionMap();
        setProgress(5);

        waves = new WaveManager(this);

        scoreDigits = new DigitSprite("n", 5, displayScore, 8, 168, 0, 1);

        ammoDigits = new DigitSprite("o", 3, 0, 6, 120, 0, 1);

        setProgress(19);
        ammoIcon = new ImageSprite("r", 8);

        choccieTex = new ImageSprite("c", 24);

        setProgress(20);
        fuelGauge = new ImageSprite("e", 8);
        fuelGauge.setPosition((short) 4, (short) 100);

        icon = new ImageSprite("v", 12);
        icon.setPosition((short) 2, (short) 147);

        setProgress(21);
        //lifes quad
        lifeIcon = new ImageSprite("s", 14);
        lifeIcon.setPosition((short) 0, (short) 2);

        setProgress(22);
        // Asks for unused memory to be reclaimed once all loads are done.
        System.gc();
    }

    /**
     * Starts the next stage: it advances stage, grants a life, reloads the level, frees every shot
     * slot, restores ammo, fuel and speed, and arms the 70-frame grace blink.
     */
    public void resetGame() {
        setProgress(1);
        bonusRound = false;
        stage = stage + 1;


        // Lives rise only while below 6, so they never pass 6 here.
        if (lives < 6) {
            lives++;        //extra life every stage
        }
        // The old level tables are released before the new level loads.
        tileMap.releaseTables();
        tileMap.loadLevel("d1");

        // 100 frees every slot, so no shot from the previous stage survives.
        for (int i = 0; i < maxSlots; i++) {
            shotType[i] = 100;
        }

        ammoCount[0] = 4;
        ammoCount[1] = 60;
        cooldown[0] = 0;
        cooldown[1] = 0;

        ammo[0] = 0;
        ammo[1] = 0;
        enemyShiftX = 0;
        enemyShiftY = 0;
        moveTimer = 0;
        idleTick = 0;
        // Grace blink, so the plane cannot crash during the first 70 frames of a stage.
        flashing = true;
        blinkTimer = 70;
        blink = 12;
        playerX = 76;
        choccieTex.setPosition(playerX, (short) 150);
        fuel = 24;

        ticksPerFrame = 1;

        setProgress(20);
        // Names come from the stage number: stage 1 loads wave script "10" and collision data "7".
        waves.loadScript("" + (9 + stage));

        setProgress(21);
        collisionMap.load("" + (6 + stage));

        setProgress(22);
        // Makes the plane visible again, since the death sequence hides it.
        choccieTex.visible = 1;
        keyDown = false;
        showProgress = false;
    }

    /**
     * Resets score and death state for a fresh run; stage 0 becomes 1 inside resetGame.
     */
    public void newGame() {
        stage = 0;
        System.gc();
        dying = false;
        timer = 20;
        displayScore = 0;
        score = 0;
        //start with one life less, resetGame adds one
        lives = 2;
        resetGame();
    }

    /**
     * Counts the frames the current tilt input has been seen: tilting steps one frame every 2
     * counts and centring every 3. All tilt branches share it, so switching direction keeps a
     * partial count.
     */
    byte repeats = 0;

    /**
     * Runs one frame whenever inGame is false, in one of three modes: the first-time splash and
     * loading, the idle title waiting for restartPending, or the end screen after a game over or
     * the final bonus round. Each pass that does not return ends with a repaint and a 30 ms sleep.
     */
    public void updateTitle() {
        if (!started || loading) {
            if (!started) {

                if (showSplash) {
                    splashStart = System.currentTimeMillis();
                    // serviceRepaints forces the splash onto the screen before the blocking 3000
                    // ms sleep.
                    repaint();
                    serviceRepaints();

                    //delay
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e) {
                    }
                    showSplash = false;
                    // Dropping the image reference and collecting frees its memory before the
                    // sprites load.
                    splashImage = null;
                    System.gc();
                }

                repaint();
                serviceRepaints();
                Thread.yield();

                // Sprites are loaded only after the first title repaint has been serviced.
                initSprites();

                started = true;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }

                repaint();
                serviceRepaints();

                showProgress = false;


                // Taken after loading, so the 1500 ms input gate below counts from the end of
                // initialisation.
                startTime = System.currentTimeMillis();
                keyDown = false;
            }

            // Only allow user input after full initialization
            long now = System.currentTimeMillis();
            // With no splash, splashStart is 0, so the second test holds as soon as the gate
            // opens. With the splash, splashStart is already more than 3000 ms older than
            // startTime, so now − splashStart exceeds 4500 ms when the gate opens. In both cases
            // the menu opens about 1500 ms after loading.
            if (now - startTime > 1500) {
                if (keyDown || (now - splashStart > 3500)) {
                    loading = false;
                    midlet.showMainMenu();
                }
            }

        } else if (!gameOver && !bonusRound) {
            // Set outside this method; starts a fresh game and switches run to game frames.
            if (restartPending) {
                newGame();
                inGame = true;
                restartPending = false;
                return;
            }
        } else {
            // 128 is the request run sets when a game ends. This block runs once: it shows an
            // ending image for at least 500 ms, then starts a 4000-frame countdown, at least 4000
            // × 30 ms = 120 s from the sleeps alone, and moves to the waiting state 127.
            if (pauseTimer == 128) {

                if (gameOver) {
                    // gameOver picks one image, and the bonus-round ending picks the other.
                    tileMap.loadImage("q");
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    repaint();
                    serviceRepaints();
                } else {
                    tileMap.loadImage("c1");
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    repaint();
                    serviceRepaints();
                }
                countdown = 4000;
                pauseTimer = 127;

                // Clears a key still held from play, so it cannot skip the wait at once.
                keyDown = false;
            }
            // 127 waits for a key or for the countdown. From 126 pauseTimer falls by 4 each
            // frame, so it lasts about 31 frames. A held key cuts it to 3, so the next frame ends
            // the screen.
            if (pauseTimer < 127) {
                pauseTimer -= 4;
                if (keyDown) {
                    pauseTimer = 3;
                }
            } else {
                countdown--;
                if (keyDown || countdown <= 0) {
                    keyDown = false;
                    pauseTimer = 126;
                }
            }

            if (pauseTimer <= 0) {

                gameOver = false;

                // A score above the stored best reloads the saved data, stores the new best in
                // DB.score and opens the score form; otherwise the main menu opens. Both paths set
                // hidden, so run idles until the canvas is shown again.
                if (score > DB.score) {
                    DB.loadSaveData(false);
                    midlet.newBestScore = true;
                    DB.score = score;
                    midlet.mainMenuMode = true;
                    hidden = true;
                    midlet.showScoreForm();
                } else {
                    midlet.mainMenuMode = true;
                    hidden = true;
                    midlet.showMainMenu();
                }
                return;
            }
        }
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(30);
        } catch (Exception e) {
        }
    }

    static byte fuel;

    /**
     * Main loop: each pass starts any pending audio, then idles while hidden, hands off to
     * updateTitle off-game, or runs one game frame. Paths that continue skip the repaint, the 15
     * ms sleep and checkCheat.
     */
    public void run() {
        running = true;
        while (running) {
            audio.startPending();
            if (hidden) {
                Thread.yield();
                continue;
            } else if (!inGame) {
                updateTitle();
                continue;
            } else {
                // blinkTimer times the bonus banner. At 0, stage 3 ends the game with 50 points
                // per remaining life (3 lives give 150); any other stage starts the next one.
                if (bonusRound) {
                    blinkTimer--;
                    if (blinkTimer <= 0) {
                        if (stage == 3) {
                            ticksPerFrame = 1;
                            moveTimer = 0;
                            idleTick = 0;
                            inGame = false;
                            // 128 hands control to the end screen in updateTitle.
                            pauseTimer = 128;
                            score += 50 * lives;
                            continue;
                        }
                        resetGame();
                    }
                }

                // While dying, the plane is hidden and flashing is re-armed to 70 each frame, so
                // the respawned plane gets the full grace blink. The world keeps ticking at one
                // tick per frame, and no input is read.
                if (dying) {
                    timer--;
                    flashing = true;
                    blinkTimer = 70;
                    choccieTex.visible = 0;

                    enemyShiftX = 0;
                    enemyShiftY = 0;

                    if (displayScore < score) {
                        displayScore++;
                    }
                    // Lives were already reduced at the moment of death, so 0 here means the last
                    // life is gone.
                    if (timer == 0) {
                        //game over
                        if (lives <= 0) {
                            ticksPerFrame = 1;
                            moveTimer = 0;
                            idleTick = 0;
                            gameOver = true;
                            inGame = false;
                            pauseTimer = 128;
                            continue;
                        }
                        // A respawn refills fuel and both ammo types.
                        fuel = 24;
                        ammoCount[0] = 4;
                        ammoCount[1] = 60;
                        ammo[0] = 0;
                        ammo[1] = 0;
                        dying = false;
                        timer = 20;
                        choccieTex.visible = 1;
                    }

                    waves.tick();
                    tileMap.update();

                    moveShots();
                    waves.update();
                } else {
                    if (flashing) {
                        // From 12 with step 5: 17 flips the step, then 12 is shown, 7 and 2 are
                        // hidden, −3 flips it back, then 2 and 7 are hidden and 12 is shown again.
                        // The plane is thus visible for three frames in eight.
                        blink = (byte) (blink + blinkDir);
                        if (blink > 12 || blink < 1) {
                            blinkDir = (byte) (blinkDir * -1);
                        }
                        if (blink < 8) {
                            choccieTex.visible = 0;
                        } else {
                            choccieTex.visible = 1;
                        }
                        blinkTimer--;
                        if (blinkTimer == 0) {
                            flashing = false;
                            blink = 10;
                            choccieTex.visible = 1;
                        }
                    }

                    if (!bonusRound) {
                        frameTick++;
                    }
                    // frameTick is frozen during a bonus round, so the stage clock stops.
                    // A full 24 of fuel lasts 24 × 15 = 360 frames; when it runs out the player
                    // dies. Below 7, each step also plays track 4.
                    if (frameTick == 15) {
                        if (fuel < 7) {
                            audio.requestTrack(4);
                        }

                        if (fuel > 0) {
                            fuel--;
                        } else {
                            dying = true;
                            if (!cheatUnlocked) {
                                lives--;    //only when takes life
                            }

                            // The spawn is centred on the 24-pixel plane: x = playerX + (24 −
                            // width) / 2, so a type 16 pixels wide at playerX 76 lands at 80; y
                            // centres on row 150 the same way.
                            waves.spawn((byte) 2, (byte) 0, (byte) 120, (short) (playerX + (24 - waves.types[2].width) / 2), (short) (150 + (24 - waves.types[2].height) / 2), (byte) 0);
                        }
                        frameTick = 0;
                    }

                    //CONTROLS
                    enemyShiftX = 0;
                    enemyShiftY = 0;

                    if (displayScore < score) {
                        displayScore++;
                    }

                    // Only the last pressed code is acted on, so each frame handles one key.
                    // Firing needs a cooldown of 0 and rounds left for that type.
                    if (keyDown) {
                        // Repaints first, then sets hidden so the loop idles while the in-game
                        // menu is up.
                        if (keyCode == KEY_POUND || keyCode == 21 || keyCode == 22) {
                            repaint();
                            serviceRepaints();
                            hidden = true;
                            midlet.showInGameMenu();
                            continue;
                        }
                        if ((keyCode == KEY_NUM5 || keyCode == 20) && cooldown[1] == 0 && ammoCount[1] > 0) {
                            audio.requestTrack(2);
                            fireShot((byte) 1);
                        }
                        if (keyCode == KEY_NUM0 && cooldown[0] == 0 && ammoCount[0] > 0) {
                            audio.requestTrack(3);
                            fireShot((byte) 0);
                        }

                        if (keyCode == KEY_NUM4
                                || keyCode == KEY_NUM6
                                || keyCode == KEY_NUM7
                                || keyCode == KEY_NUM9
                                || keyCode == KEY_NUM3
                                || keyCode == KEY_NUM1
                                || keyCode == LEFT
                                || keyCode == RIGHT) {
                            // Codes in the list but not excluded here tilt right and move the
                            // plane right; the four excluded codes tilt left and move it left.
                            // Diagonal codes also change ticksPerFrame below.
                            if (keyCode != KEY_NUM4 && keyCode != KEY_NUM7 && keyCode != KEY_NUM1 && keyCode != LEFT) {
                                //tilt right
                                if (choccieTex.anchor == 0 || choccieTex.frame == 0) {
                                    // Under anchor 0, frames step 0 → 1 → 2, one step per two
                                    // frames of input. If the plane is tilted left (anchor 1,
                                    // frame above 0), it first steps back to 0 and then switches
                                    // anchor.
                                    if (choccieTex.frame < 2) {
                                        repeats++;
                                        if (repeats > 1) {
                                            choccieTex.anchor = 0; /*anchor*/
                                            repeats = 0;
                                            if (choccieTex.frame < 2) {
                                                choccieTex.setFrame(++choccieTex.frame);
                                            }
                                        }
                                    }

                                } else if (choccieTex.frame != 0) {
                                    repeats++;
                                    if (repeats > 1) {
                                        repeats = 0;
                                        if (choccieTex.frame > 0) {
                                            choccieTex.setFrame(--choccieTex.frame);
                                        }
                                        if (choccieTex.frame == 0) {
                                            choccieTex.anchor = 0;
                                        }
                                    }
                                }
                                tileMap.moveRight();
                            } else {
                                //tilt left
                                if (choccieTex.anchor == 1 || choccieTex.frame == 0) {
                                    // The mirror of the right tilt, using anchor 1.
                                    if (choccieTex.frame < 2) {
                                        repeats++;
                                        if (repeats > 1) {
                                            choccieTex.anchor = 1; /*anchor*/
                                            repeats = 0;
                                            if (choccieTex.frame < 2) {
                                                choccieTex.setFrame(++choccieTex.frame);
                                            }
                                        }
                                    }

                                } else if (choccieTex.frame != 0) {
                                    repeats++;
                                    if (repeats > 1) {
                                        repeats = 0;
                                        if (choccieTex.frame > 0) {
                                            choccieTex.setFrame(--choccieTex.frame);
                                        }
                                        if (choccieTex.frame == 0) {
                                            choccieTex.anchor = 1; /*anchor*/
                                        }
                                    }
                                }
                                tileMap.moveLeft();
                            }
                        } else {//a key other than a direction key: return to centre
                            // Other keys centre the plane one frame every three frames.
                            if (choccieTex.frame != 0) {
                                repeats++;
                                if (repeats > 2) {
                                    repeats = 0;
                                    if (choccieTex.frame > 0) {
                                        choccieTex.setFrame(--choccieTex.frame);
                                    }
                                }
                            }
                        }
                        // The plane's screen x never moves; sideways input is passed to the tile
                        // map instead.
                        choccieTex.posX = playerX;

                        // Raising ticksPerFrame is only done while it is below 2. Holding the key
                        // therefore lets the 20 frames lapse, drops back to 1, then raises it
                        // again.
                        if ((keyCode == KEY_NUM2 || keyCode == KEY_NUM3 || keyCode == KEY_NUM1 || keyCode == UP) && ticksPerFrame < 2) {
                            ticksPerFrame++;
                            moveTimer = 20;
                        }

                        // Down codes lower ticksPerFrame from 2 to 1 or from 1 to 0, so the world
                        // runs at half speed. Codes 7 and 9 both move sideways and change speed.
                        if ((keyCode == KEY_NUM8 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9 || keyCode == DOWN) && ticksPerFrame > 0) {
                            ticksPerFrame--;
                            moveTimer = 20;
                        }

                    } else {
                        //return tilt to centre
                        if (choccieTex.frame != 0) {
                            repeats++;
                            if (repeats > 2) {
                                repeats = 0;
                                if (choccieTex.frame > 0) {
                                    choccieTex.setFrame(--choccieTex.frame);
                                }
                            }
                        }
                    }//END CONTROLS

                    // A speed change lasts 20 frames, then ticksPerFrame returns to 1.
                    if (moveTimer > 0) {
                        moveTimer--;
                        if (moveTimer == 0) {
                            ticksPerFrame = 1;
                        }
                    }

                    // With ticksPerFrame at 0, one tick runs every second frame.
                    if (ticksPerFrame > 0) {
                        // At 2, two ticks run per frame, so the world moves at double speed.
                        for (int c = 0; c < ticksPerFrame; c++) {
                            waves.tick();
                            tileMap.update();
                        }
                    } else {
                        idleTick++;
                        if (idleTick == 2) {
                            idleTick = 0;
                            waves.tick();
                            tileMap.update();
                        }
                    }


                    // Tests terrain at the plane's map position (scrollX + playerX, scrollY). The
                    // test is ignored while flashing. The !dying check keeps a fuel death in the
                    // same frame from costing a second life.
                    if (collisionMap.isBlocked(TileMap.scrollX + playerX, TileMap.scrollY) && !flashing) {
                        waves.spawn((byte) 3, (byte) 0, (byte) 120, (short) (playerX + (24 - waves.types[3].width) / 2), (short) (150 + (24 - waves.types[3].height) / 2), (byte) 0);
                        if (!dying) {
                            dying = true;
                            if (!cheatUnlocked) {
                                lives--;    //only when takes life
                            }
                        }
                    }

                    moveShots();
                    waves.update();
                }
            }

            repaint();
            serviceRepaints();
            try {
                Thread.sleep(15);

            } catch (Exception e) {
            }
            // Reached only on frames that do not end with continue, so key presses on the title
            // screen, while hidden, or when opening the in-game menu never count toward the
            // sequence.
            checkCheat();
        }
    }

    //GAME ENGINE
    protected void moveShots() {
        // Runs once per game frame after the world ticks: lowers both cooldowns, then moves,
        // animates and expires each live slot.
        for (int i = 0; i < 2; i++) {
            if (cooldown[i] != 0) {
                cooldown[i]--;
            }
        }
        for (int c = 0; c < maxSlots; c++) {
            // 100 marks a free slot; the shot arrays are parallel and indexed by slot, maxSlots
            // entries each.
            if (shotType[c] != 100) {
                // Shots rise by their type's speed: a type 1 round fired at y 153, moving 5 a
                // frame, passes −5 after 32 frames (153 − 160 = −7).
                shotY[c] = (short) (shotY[c] - (shotSpeed[shotType[c]] - enemyShiftY));
                shotX[c] = (short) (shotX[c] + enemyShiftX);

                switch (shotType[c]) {

                    // Only type 0 animates, wrapping its shared sprite's frame at frameCount. The
                    // frame advances once per live type 0 slot, so two such shots advance it twice
                    // a frame.
                    case 0: {
                        shots[shotType[c]].frame++;
                        if (shots[shotType[c]].frame == shots[shotType[c]].frameCount) {
                            shots[shotType[c]].frame = 0;
                        }
                    }
                }

                // A live shot loses one health per frame while it is at or below y = -5 and hit
                // returns false. shotLife starts at shotLifetime, so it counts the shot's frames.
                // Leaving the top, or a true result from hit, frees the slot at once.
                if (shotY[c] >= -5 && !waves.hit(shotX[c], shotY[c], (short) shotDamage[shotType[c]], (4 - 4 * shotType[c]))) {
                    // hit receives the type's damage, and 4 for type 0 or 0 for type 1.
                    shotLife[c]--;
                    if (shotLife[c] == 0) {
                        if (shotType[c] == 0) {
                            // An expiring type 0 shot leaves wave type 1 centred on its 8-pixel
                            // box.
                            waves.spawn((byte) 1, (byte) 0, (byte) 120, (short) (shotX[c] + (8 - waves.types[1].width) / 2), (short) (shotY[c] + (8 - waves.types[1].height) / 2), (byte) 0);
                        }

                        shotType[c] = 100;
                    } else {
                        shotFrame[c] = 0;
                    }
                } else {
                    shotType[c] = 100;
                }
            }
        }
    }

    /**
     * Draws each live slot with its type's shared sprite. Type 0 also gets the shadow 8 pixels
     * lower, painted first with the same animation frame so the shot overlaps it.
     */
    protected void drawShots(Graphics g) {
        for (int c = 0; c < maxSlots; c++) {
            if (shotType[c] != 100) {
                shots[shotType[c]].setPosition(shotX[c], shotY[c]);

                if (shotType[c] == 0) {
                    bombShadow.frame = shots[shotType[c]].frame;
                    bombShadow.setPosition(shotX[c], (short) (shotY[c] + 8));
                    bombShadow.paint(g);
                }

                shots[shotType[c]].paint(g);
            }
        }
    }

    /**
     * Places type + 1 shots, one for type 0 and two for type 1, each costing one round. The slot
     * search resumes where the last one stopped, so the two rounds take different slots; if no
     * slot is free, no round is spent. Example: playerX 76 puts type 1 rounds at x 79 and 91, y
     * 153, and a type 0 shot at x 84, y 149.
     */
    protected void fireShot(byte type) {
        //spawns the player's shots into free slots
        int slot = 0;
        byte ammoNeeded = 1;
        boolean enemiesLoop = true;

        byte shot;
        ammoNeeded = (byte) (type + 1);

        for (shot = 0; shot < ammoNeeded; shot++) {
            // If the first round empties the count, the second is not placed.
            if (ammoCount[type] > 0) {
                enemiesLoop = true;
                while (enemiesLoop) {
                    if (shotType[slot] == 100) {
                        enemiesLoop = false;

                        shotType[slot] = type;
                        if (type == 0) {
                            shotX[slot] = (short) (playerX + 8);
                        } else {
                            shotX[slot] = (short) (playerX + 3 + (shot * 12));//fire two cannon bullets
                        }
                        shotY[slot] = 149;
                        if (type == 1) {
                            shotY[slot] = 153;
                        }
                        shotFrame[slot] = 0;
                        shotLife[slot] = shotLifetime[type];
                        ammoCount[type]--;
                        // Blocks this type for reloadTime frames (30 for type 0, 5 for type 1);
                        // moveShots lowers it by one each frame.
                        cooldown[type] = reloadTime[type];

                        if (ammoCount[type] == 0) {
                            // An empty type sets ammo to ammoMax: 10 for type 0, 1 for type 1.
                            ammo[type] = ammoMax[type];
                        }
                    }
                    if (slot < (maxSlots - 1)) {
                        slot++;
                    } else {
                        enemiesLoop = false;
                    }
                }
            }
        }
    }

    //GRAPHICS METHODS
    public void setProgress(int sep) {
        // Records a loading step from 1 to 22 and only requests a repaint, which appears when the
        // display services it.
        progress = sep;
        showProgress = true;
        repaint();
    }

    /**
     * Draws by priority: nothing while hidden, then the splash, then the title with its loading
     * bar, or the game scene followed by the HUD.
     */
    protected void paint(Graphics g) {
        if (hidden) {
            return;
        }

        if (showSplash) {
            g.drawImage(splashImage, 0, 0, 0);
        } else if (!inGame) {

            if (showProgress) {
                //loading bar
                g.setColor(0xff, 0xff, 0xff);
                g.fillRect(144, 188, 24, 8);

                // The bar is progress pixels wide inside the 24 × 8 white frame and shifts from
                // red toward blue: at step 22 it is 22 pixels wide, in colour (13, 0, 242).
                g.setColor((0xff - progress * 11), 0, progress * 11);
                g.fillRect(145, 189, progress, 6);
            }
            // The background is drawn only when the bar is hidden or at step 1.
            if (!showProgress || progress <= 1) {
                tileMap.paintBackground(g);
            }

        } else {
            tileMap.paint(g);
            waves.render(g);

            drawShots(g);

            int localTop = choccieTex.frame;

            //left tilt frames are stored two frames after the right tilt ones
            if (localTop > 0 && choccieTex.anchor != 0) {
                choccieTex.setFrame(localTop + 2);
                choccieTex.paint(g);
                choccieTex.setFrame(localTop);
            } else {
                choccieTex.paint(g);
            }

            fuelGauge.posY = 149;
            icon.paint(g);

            // The fuel gauge is drawn shifted by the current fuel from 0 to 24.
            fuelGauge.paintShifted(g, fuel);

            scoreDigits.setValue(displayScore);
            scoreDigits.paint(g);

            // Two HUD rows, ammo type 0 at y 155 and type 1 at y 165, each an icon frame plus its
            // round count.
            for (byte i = 0; i < 2; i++) {
                ammoIcon.setPosition((short) (151), (short) (155 + i * 10));
                ammoIcon.setFrame(i);
                ammoIcon.paint(g);
                ammoDigits.setPosition((short) (168), (short) (155 + i * 10));
                ammoDigits.setValue(ammoCount[i]);
                ammoDigits.paint(g);
            }

            for (byte i = 0; i < lives; i++) {
                // Life icons sit 16 pixels apart from x 0.
                lifeIcon.posX = (short) (i * 16);
                lifeIcon.paint(g);
            }
            // Restores the full 176 × 176 clip before the banner text.
            g.setClip(0, 0, 176, 176);


            // The banner shows during the grace blink (not while dying) and in bonus rounds. Its
            // colour cycles with blinkTimer; for example, 47 gives (255, 175, 220).
            if ((flashing && !dying) || bonusRound) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));

                g.setColor(255, blinkTimer % 10 * 25, blinkTimer % 25 * 10);

                if (bonusRound) {
                    // Stage 3 shows the final message; earlier stages show the stage number and a
                    // second line.
                    if (stage == 3) {
                        g.drawString(midlet.strings[0], 88, 50, Graphics.BASELINE | Graphics.HCENTER);
                    } else {
                        g.drawString(midlet.strings[1] + stage, 88, 50, Graphics.BASELINE | Graphics.HCENTER);
                        g.drawString(midlet.strings[2], 88, 65, Graphics.BASELINE | Graphics.HCENTER);
                    }
                } else {
                    g.drawString(midlet.strings[3], 88, 50, Graphics.BASELINE | Graphics.HCENTER);
                }
            }

            logo.paint(g);
        }
    }

    /**
     * Only the newest code is kept, so a second key overrides the first.
     */
    protected void keyPressed(int keyIndex) {
        keyDown = true;
        this.keyCode = keyIndex;
    }

    /**
     * Any release clears keyDown, even if another key is still held.
     */
    protected void keyReleased(int keyIndex) {
        keyDown = false;

    }

    /**
     * hidden stops run's game frames and makes paint draw nothing; showNotify clears it.
     */
    protected void hideNotify() {
        hidden = true;
    }

    protected void showNotify() {
        hidden = false;
    }

    /**
     * Called after each completed frame. A held matching key advances konamiIndex; because keyDown
     * stays true, the same key is seen again the next frame, which is why a repeat of the previous
     * code is tolerated. Any other wrong key after the first match ends detection for good; wrong
     * keys before the first match are ignored.
     */
    private void checkCheat() {
        if (!konamiActive) {
            return;
        }
        if (keyDown) {
            if (konamiCode[konamiIndex] == keyCode) {
                konamiIndex++;
                if (konamiIndex == konamiCode.length) {
                    cheatUnlocked = true;
                    konamiActive = false;
                }
            } else {
                if (konamiIndex > 0 && keyCode != konamiCode[konamiIndex - 1]) {
                    konamiActive = false;
                }
            }
        }
    }

}
