/*
 * Runs the whole game on one full-screen Canvas whose state lives in static fields. run() repaints
 * about every 83 ms until state becomes 11, and paint() dispatches on state to logo screens,
 * menus, paged texts, the staged level loader, gameplay and results. Gameplay frames step the
 * actors, draw the tile map through a wrapping back buffer, draw the actors in order with their
 * overlays, then move the camera. Resources are read forward through one shared stream whose byte
 * position is tracked, so openResource must come before seekResource or readResource. Keys are
 * gathered as bits and latched once per frame at the end of paint, and progress persists in a
 * 200-byte record.
 */
import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so a thread can drive run(); every field is static, so any instances would
 * share one game state.
 */
final class GameCanvas extends Canvas implements PlayerConstants, EnemyConstants, Runnable {
    /**
     * Sprite set used for every text draw. It is loaded from entry 0 of pack /1 on tick 1 of state
     * 0, so the screens before that draw no text.
     */
    private static SpriteSet textRenderer;
    private static SpriteSet backTiles;
    private static SpriteSet frontTiles;
    /**
     * Eleven slots. Slots 1 and 2 are filled from pack /1 in state 20 and kept. Slots 3 to 10 are
     * filled per level by loadStep from pack /2 and released again by unloadLevel. Slot 1 supplies
     * the menu frames, the soft-key frames and the health icons.
     */
    private static SpriteSet[] spriteBank;
    private static Image splashImage;
    /**
     * Target of every drawing helper. paint sets it to the screen's Graphics, and beginOffscreen
     * swaps it to the back buffer. Each redraw block swaps it back through mainGraphics, and it is
     * nulled at the end of each frame.
     */
    private static Graphics currentGraphics;
    /**
     * Time of the previous paint. A gap above 3000 ms while in state 8 or 14 makes paint run
     * showNotify itself.
     */
    private static long lastPaintTime;
    /**
     * Current screen number dispatched by paint. setScreen changes it with side effects, while
     * popState and the quit item assign it directly. State 11 ends the run loop.
     */
    private static int state;
    private static boolean titleMusicPending;
    /**
     * Frames since the last setScreen, raised at the start of each paint. Many screens schedule
     * work on exact values, such as loadStep's one-step-per-tick sequence and the results reveal
     * every 4 ticks.
     */
    public static int tickCount;
    /**
     * Start times of the current and previous run-loop iterations. Their difference is the elapsed
     * gameplay time added to scores[3].
     */
    private static long currentTime;
    private static long previousTime;
    /**
     * Set by hideNotify and pausePaint. While it is set, run keeps looping but requests no
     * repaints, so no frame logic runs.
     */
    private static boolean paused;
    /**
     * Top-left of the 128x160 view in world pixels, kept inside the world and any positive clamp
     * limits by updateCamera.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Camera position that updateCamera steers toward, derived from cameraTarget and cameraAnchor.
     */
    public static int focusX;
    public static int focusY;
    /**
     * Camera movement applied in the latest updateCamera call.
     */
    public static int scrollDx;
    public static int scrollDy;
    /**
     * Extra camera limits in world pixels. Only positive values apply, so 0 means no limit, and a
     * snapping updateCamera resets all four to 0. The Max values bound the view's far edge, so
     * cameraX stays at most clampMaxX - 128.
     */
    public static int clampMinX;
    public static int clampMaxX;
    public static int clampMinY;
    public static int clampMaxY;
    /**
     * Horizontal follow limit in pixels per frame, between 14 and 28; see updateCamera.
     */
    private static int maxStep;
    /**
     * cameraTarget.fixedX as seen by the previous updateCamera, used to tell whether the target
     * moved.
     */
    private static int lastTargetX;
    private static boolean followLocked;
    /**
     * Left, top, right and bottom of the view in world pixels, rewritten at the end of every
     * updateCamera call.
     */
    public static int[] viewBounds = new int[4];
    /**
     * Flags passed to updateCamera on every gameplay frame; the value 1 matches neither snapFlag
     * nor smoothFlag.
     */
    private static int cameraMode = 1;
    public static int snapFlag = 2;
    public static int smoothFlag = 4;
    /**
     * Scripted camera modes read by updateCamera. lockY drifts the view right by 1 or 2 px on
     * alternate frames and sets Y to cameraAnchor.moveBounds[1]; lockX drifts it up and sets X to
     * cameraAnchor.moveBounds[0]. Both read cameraAnchor, so it must be set while either is on.
     */
    public static boolean lockX = false;
    public static boolean lockY = false;
    public static int pendingCount = 0;
    public static int carryCount = 0;
    /**
     * cameraTarget is the actor the camera follows, reset to player on every snap. cameraAnchor,
     * when set, overrides the focus according to its linkId and supplies the positions for the
     * lock modes.
     */
    public static GameActor cameraTarget;
    public static GameActor cameraAnchor;
    /**
     * Set while a confirmation box is shown in a menu. Cursor movement stops, and handleMenuInput
     * reads only confirm and cancel.
     */
    private static boolean confirmOpen;
    /**
     * Difficulty block shown on the best-score screen, 0 to 2, cycled by keys there.
     */
    private static int scoreDifficulty = 0;
    /**
     * Page shown by drawPagedText, and its total, which is recomputed on each redraw from the
     * wrapped line count.
     */
    private static int pageIndex;
    private static int pageCount;
    /**
     * Table-0 index of the paged-text heading; 0 means no heading, and the body then starts higher
     * up. textIndex is the table-0 index of the body, and in state 100 it is also the step of the
     * ending sequence.
     */
    private static int titleTextIndex;
    private static int textIndex;
    /**
     * Whether drawPagedText prints the page indicator; state 100 never prints it.
     */
    private static boolean showPageInfo;
    /**
     * Set while the pause menu runs, so help returns there instead of to the main menu. It is
     * cleared on the way back to the main menu.
     */
    private static boolean fromPauseMenu = false;
    /**
     * Per-level counters. scores[1] is raised on each checkpoint restart, scores[3] accumulates
     * elapsed milliseconds, and scores[4] is rebuilt by drawResults from the others. resetScores
     * clears all five.
     */
    public static int[] scores = new int[5];
    /**
     * Time-bonus base by difficulty; bonusTable adds a further amount chosen by difficulty and
     * time band, as used in drawResults.
     */
    private static int[] baseScores = {200, 300, 500};
    private static int[][] bonusTable;
    /**
     * Ranges 0 to 2 and is set from the difficulty menu cursor. It indexes baseScores, bonusTable,
     * EnemyConstants.MAX_ENERGY and the best-score block at save byte 32 + difficulty*12.
     */
    static byte difficulty;
    /**
     * Where the difficulty menu leads: 14 opens the level list, and any other value opens the
     * opening text. The new-game reset sets it to 12.
     */
    private static int pendingAction;
    /**
     * Row of menuLayout on show, except that group 2 lists levelCount levels and group 4 picks the
     * difficulty.
     */
    private static int menuGroup;
    private static int menuCursor;
    /**
     * Each row is a menu. Each entry is both a table-0 text index and the action code matched in
     * handleMenuInput; row 2 holds only the level-label text.
     */
    private static short[][] menuLayout;
    private static Image menuImage;
    /**
     * Four-deep stack of state, menu group and cursor used by pushState and popState; stackTop is
     * -1 when empty. Nothing checks its bounds, so every push must be matched by a pop.
     */
    private static int[] stackScreen;
    private static int[] stackMenu;
    private static int[] stackCursor;
    private static int stackTop;
    private static Image logoImage;
    private static boolean titleDone;
    /**
     * Height of the black bars at the top and bottom of the gameplay view. renderWorld moves
     * panelOffset 10 px per frame toward panelTarget, and several checks read equal values as
     * meaning no slide is running.
     */
    public static int panelTarget;
    public static int panelOffset;
    /**
     * pendingMessage is the raw text of the current scripted message. currentMessage is what gets
     * drawn, with a speaker prefix, and null hides the message box.
     */
    private static String pendingMessage;
    private static String currentMessage;
    /**
     * messageIndex is the next text index in the level table, -1 when there is none.
     * messageRemaining counts the messages left in a scripted sequence, -1 when none runs. A
     * positive messageTimer shows a message and freezes actor updates.
     */
    public static int messageIndex;
    public static int messageRemaining;
    public static int messageTimer;
    /**
     * Copy of messageTimer kept across the pause menu, which forces messageTimer to 1 while it
     * draws the frozen scene and then restores it from here.
     */
    private static int savedTimer;
    /**
     * Two tileset entries per level, back then front, read at levelIndex*2 and levelIndex*2 + 1.
     */
    private static byte[] tilesetIds;
    /**
     * Set by setScreen and by input that changes a screen. Screens then redraw into the back
     * buffer once and afterwards only copy it.
     */
    private static boolean needRedraw;
    private static Graphics mainGraphics;
    /**
     * A 136x168 image: 17 by 21 cells of 8 px, one cell wider and taller than the screen. Gameplay
     * uses it as a tile cache that wraps on both axes, and other screens draw into it as a plain
     * off-screen image.
     */
    private static Image backBuffer;
    private static Graphics bufferGraphics;
    /**
     * Forces the next renderWorld to redraw every visible tile. cachedX0..cachedY1 hold the
     * inclusive tile range in the buffer after the last frame.
     */
    private static boolean fullRedraw;
    private static int cachedX0;
    private static int cachedY0;
    private static int cachedX1;
    private static int cachedY1;
    /**
     * Shakes the gameplay view by up to 1 px on each axis, following a 12-frame pattern.
     */
    public static boolean flickerEnabled;
    public static GameActor player;
    /**
     * Actor table with maxObjects slots. Slots below objectCount may be null after removeObject
     * and are reused through freeSlots. Level loading keeps the player apart, in player, rather
     * than in objects.
     */
    public static int maxObjects;
    public static GameActor[] objects;
    public static int objectCount;
    /**
     * Actors to draw this frame, rebuilt in draw order by renderWorld.
     */
    public static GameActor[] drawList;
    public static int drawCount;
    private static int[] freeSlots;
    private static int freeCount;
    /**
     * Snapshot of each level actor, 14 bytes per record, taken when the level loads and reapplied
     * on restart. objectIndexState gets -1 at an actor's recordIndex when that actor is removed.
     */
    public static byte[] objectState;
    public static byte[] objectIndexState;
    /**
     * levelIndex is the level being played, 0 to 5, and becomes 6 after the last one is finished.
     * levelCount is how many levels are unlocked, 1 to 6, stored at save byte 13 as levelCount -
     * 1.
     */
    private static int levelIndex;
    private static int levelCount;
    /**
     * Actor records of the current level, parsed by loadObjects.
     */
    private static byte[] levelData;
    /**
     * Pack path per level. Every level reads the same pack and picks its entries by levelIndex.
     */
    private static String[] levelResourceNames;
    /**
     * Map size in tiles, taken from the last loaded layer. mapStride is the width taken when
     * frontTileData was loaded, and it indexes that layer. worldWidth and worldHeight are the map
     * size in pixels, 8 per tile.
     */
    private static int mapWidth;
    private static int mapHeight;
    private static int mapStride;
    private static int worldWidth;
    private static int worldHeight;
    /**
     * Per-tile bytes in row-major order. backTileData and frontTileData give tile numbers to
     * drawTileLayer, and collisionMap gives the values read by getCollision.
     */
    private static byte[] backTileData;
    private static byte[] collisionMap;
    private static byte[] frontTileData;
    /**
     * Load mode per spriteBank slot and per tileset, passed to SpriteSet.load.
     */
    private static byte[] spriteModes;
    private static byte[] tilesetModes;
    /**
     * Nine tables. Table 0 holds shared texts, and table 1 + levelIndex holds a level's texts and
     * messages. Level tables are loaded in loadStep and dropped in unloadLevel.
     */
    private static String[][] textTables;
    /**
     * State of the forward-only pack reader: open path, stream, bytes consumed so far, entry
     * count, segment starts and the offsets of the current segment.
     */
    private static String resourcePath;
    private static InputStream resourceStream;
    private static int streamPos;
    private static short tableEnd;
    private static int[] offsetTable;
    private static short segmentCount;
    private static short[] segmentStarts;
    private static int segmentIndex;
    /**
     * A 256-byte scratch buffer that skipBytes reads into and discards.
     */
    private static byte[] skipBuffer;
    /**
     * Persistent record of 200 bytes, read and written whole by saveProgress. Byte 8 is a flag
     * that selects menu group 3 over 0, and byte 13 holds levelCount - 1. The short at 14 marks a
     * checkpoint, bytes 16 to 30 hold checkpoint values, and shorts from byte 32 hold best scores.
     */
    static byte[] saveData;
    /**
     * Key bits from mapKeyCode. keysPressedNow and keysReleasedNow collect events between frames.
     * keysDown, keysHeld and keysReleasedPrev are the latched per-frame views, and keysHeldMask
     * tracks keys still down.
     */
    private static int keysDown;
    private static int keysPressedNow;
    private static int keysHeldMask;
    private static int keysHeld;
    private static int keyHoldFrames;
    private static int keysReleasedPrev;
    private static int keysReleasedNow;
    private static int frameHoldCount;
    /**
     * Key bit expected next in the cycleSpecialKey sequence.
     */
    private static int specialKeyState;
    /**
     * Index of the playing clip, -1 for none. Tracks 0 to 2 have minimum play times.
     */
    private static int currentSound;
    private static AudioClip soundClip;
    /**
     * Seven clips kept in memory, loaded once from pack /7.
     */
    private static byte[][] soundData;
    private static boolean soundEnabled;
    /**
     * Minimum play time in ms for tracks 0 to 2, indexed by currentSound. lastSoundTime is when
     * the playing track of that kind started, -1 when none.
     */
    private static long[] soundCooldown;
    private static long lastSoundTime;

    static {
        bonusTable = new int[][]{{150, 100, 50}, {200, 150, 100}, {300, 200, 150}};
        menuGroup = 0;
        menuLayout = new short[][]{{12, 14, 31, 15, 16, 17, 18}, {21, 22, 31, 16, 11, 18}, {20},
                {12, 13, 14, 31, 15, 16, 17, 18}, {51, 52, 53}};
        stackScreen = new int[4];
        stackMenu = new int[4];
        stackCursor = new int[4];
        stackTop = -1;
        titleDone = false;
        tilesetIds = new byte[]{0, 1, 0, 1, 0, 1, 0, 1, 2, 1, 2, 1, 2, 1, 0, 1};
        needRedraw = true;
        mainGraphics = null;
        flickerEnabled = false;
        maxObjects = 100;
        objects = new GameActor[maxObjects];
        drawList = new GameActor[maxObjects];
        freeSlots = new int[maxObjects];
        freeCount = 0;
        // Fourteen bytes per possible actor record, matching the layout written by
        // saveObjectState.
        objectState = new byte[maxObjects * 14];
        objectIndexState = new byte[maxObjects];
        levelResourceNames = new String[]{"/3", "/3", "/3", "/3", "/3", "/3", "/3", "/3"};
        spriteModes = new byte[]{1, 1, 2, 2, 2, 2, 1, 1, 2, 1, 1, 1};
        tilesetModes = new byte[]{2, 2, 2, 2};
        textTables = new String[9][];
        saveData = new byte[200];
        specialKeyState = 2;
        currentSound = -1;
        soundCooldown = new long[]{35000L, 14000L, 4000L, 14000L, 10000L, 9000L};
        lastSoundTime = -1L;
    }

    /**
     * Starts in state 18, the first logo screen, with paused cleared so run repaints at once.
     */
    GameCanvas() {
        this.setFullScreenMode(true);
        paused = false;
        state = 18;
        tickCount = 0;
    }

    /**
     * Called when the canvas leaves the screen: painting stops and sound is cut. During gameplay
     * with no message shown and no bar slide running, the pause menu is opened, so play comes back
     * paused.
     */
    final protected void hideNotify() {
        paused = true;
        stopSound();
        if (state == 8 && messageTimer <= 0 && panelTarget == panelOffset) {
            menuCursor = 0;
            GameCanvas.setScreen(14);
        }
    }

    /**
     * Called when the canvas returns, and also by paint after a long gap. Gameplay switches to the
     * pause menu, keeping the message timer in savedTimer.
     */
    final protected void showNotify() {
        GameCanvas.stopSound();
        if (state == 8 && panelTarget == panelOffset) {
            menuCursor = 0;
            GameCanvas.setScreen(14);
            savedTimer = messageTimer;
        }
        paused = false;
        // Resets the cursor of a pause menu that has no confirmation box open.
        if (state == 14 && !confirmOpen) {
            menuCursor = 0;
        }
        // Restarts tickCount except in states whose tick schedule must not restart: the results
        // reveal, the title loader and the level loader.
        if (state != 15 && state != 20 && state != 9) {
            tickCount = 0;
        }
        // Drops any keys collected while hidden.
        GameCanvas.clearKeys();
    }

    final public void paint(Graphics graphics) {
        // A long gap between paints during gameplay or the pause menu is handled as if the canvas
        // had been shown again.
        if (System.currentTimeMillis() - lastPaintTime > 3000L && (state == 8 || state == 14)) {
            showNotify();
        }
        lastPaintTime = System.currentTimeMillis();
        // Any exception thrown during a frame is swallowed. That also skips the key latching at
        // the end of the try, so that frame's key state is not advanced.
        try {
            GameCanvas.currentGraphics = graphics;
            GameActor.graphics = graphics;
            ++tickCount;
            // titleMusicPending starts track 0 once the title loader or the main menu is reached.
            if (titleMusicPending && (state == 20 || state == 2)) {
                GameCanvas.playSound(0);
                titleMusicPending = false;
            }
            switch (state) {
                case 18:
                // Logo screens. State 18 loads the logo on its first frame and switches to 0. Both
                // draw it once into the back buffer and then copy the buffer each frame.
                case 0: {
                    if (GameCanvas.needRedraw) {
                        GameCanvas.beginOffscreen();
                        if (state == 18) {
                            logoImage = Image.createImage("/logo.png");
                            GameCanvas.setScreen(0);
                            tickCount = 0;
                        }
                        GameCanvas.currentGraphics.setClip(0, 0, 128, 160);
                        GameCanvas.currentGraphics.setColor(16777215);
                        GameCanvas.currentGraphics.fillRect(0, 0, 128, 160);
                        GameCanvas.currentGraphics.drawImage(logoImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                        GameCanvas.needRedraw = false;
                        GameCanvas.currentGraphics = mainGraphics;
                    }
                    GameCanvas.currentGraphics.setClip(0, 0, 128, 160);
                    GameCanvas.currentGraphics.drawImage(GameCanvas.backBuffer, 0, 0, 0);
                    if (state != 0) break;
                    // Tick 1 of state 0 loads the text sprites, all sounds and text table 0. At
                    // tick 40 the sequence moves on to state 21.
                    if (tickCount == 1) {
                        spriteBank = new SpriteSet[11];
                        GameCanvas.openResource("/1");
                        textRenderer = GameCanvas.loadSprite(0, (byte)1);
                        GameCanvas.closeStream();
                        GameCanvas.loadSounds();
                        GameCanvas.loadTextTable(0);
                        break;
                    }
                    if (tickCount != 40) break;
                    tickCount = 0;
                    logoImage = null;
                    GameCanvas.setScreen(21);
                    break;
                }
                case 2:
                // Main menu. A redraw paints the background, the title image for groups 0 and 3,
                // the menu and any confirmation box into the back buffer. menuImage is dropped
                // right after, so each redraw loads it again.
                case 23: {
                    if (GameCanvas.needRedraw) {
                        GameCanvas.beginOffscreen();
                        GameCanvas.drawBackground();
                        if (menuGroup == 0 || menuGroup == 3) {
                            if (menuImage == null) {
                                try {
                                    menuImage = Image.createImage("/MM.png");
                                }
                                catch (IOException iOException) {
                                    iOException.printStackTrace();
                                }
                            }
                            GameCanvas.currentGraphics.drawImage(menuImage, 0, 10, 0);
                        }
                        GameCanvas.drawMenu(menuGroup, 64, 45);
                        if (confirmOpen) {
                            GameCanvas.drawConfirmBox();
                        }
                        GameCanvas.needRedraw = false;
                        menuImage = null;
                        GameCanvas.currentGraphics = mainGraphics;
                    }
                    GameCanvas.currentGraphics.setClip(0, 0, 128, 160);
                    GameCanvas.currentGraphics.drawImage(GameCanvas.backBuffer, 0, 0, 0);
                    if (!confirmOpen) {
                        // Group 2 has one entry per unlocked level; other groups have one per
                        // menuLayout entry.
                        GameCanvas.moveMenuCursor(menuGroup == 2 ? levelCount : menuLayout[menuGroup].length);
                    }
                    GameCanvas.handleMenuInput(menuGroup);
                    break;
                }
                case 3: {
                    GameCanvas.setScreen(2);
                    break;
                }
                case 4: {
                    // Best-score screen: one row per level for the difficulty in scoreDifficulty,
                    // then their total.
                    if (GameCanvas.needRedraw) {
                        GameCanvas.beginOffscreen();
                        GameCanvas.drawBackground();
                        GameCanvas.textRenderer.drawString(GameCanvas.currentGraphics, GameCanvas.getText(0, 15), 64, 5, Graphics.TOP | Graphics.HCENTER);
                        int total = 0;
                        for (int level = 0; level < 6; ++level) {
                            GameCanvas.textRenderer.drawString(GameCanvas.currentGraphics, GameCanvas.getMenuText(2, 0) + " " + (level + 1), 15, 40 + level * 14, Graphics.TOP | Graphics.LEFT);
                            // Best scores live at save byte 32 + difficulty*12 + level*2, six
                            // signed shorts per difficulty. scoreDifficulty picks the difficulty
                            // shown, and the total is their sum.
                            GameCanvas.textRenderer.drawString(GameCanvas.currentGraphics, "" + GameCanvas.readShort(saveData, 32 + scoreDifficulty * 12 + (level << 1)), 113, 40 + level * 14, Graphics.TOP | Graphics.RIGHT);
                            total += GameCanvas.readShort(saveData, 32 + scoreDifficulty * 12 + (level << 1));
                        }
                        GameCanvas.textRenderer.drawString(GameCanvas.currentGraphics, GameCanvas.getText(0, 32), 15, 124, Graphics.TOP | Graphics.LEFT);
                        GameCanvas.textRenderer.drawString(GameCanvas.currentGraphics, "" + total, 113, 124, Graphics.TOP | Graphics.RIGHT);
                        GameCanvas.drawSoftKeys(GameCanvas.getText(0, 27), null);
                        GameCanvas.needRedraw = false;
                        GameCanvas.currentGraphics = mainGraphics;
                    }
                    GameCanvas.currentGraphics.setClip(0, 0, 128, 160);
                    GameCanvas.currentGraphics.drawImage(GameCanvas.backBuffer, 0, 0, 0);
                    // The key code -7 bit returns to the menu. 8256 holds the bits of key code -4
                    // and key 6 and steps forward. 4112 holds key code -3 and key 4 and steps
                    // back, wrapping from 0 to 2.
                    if (GameCanvas.isKeyPressed(262144)) {
                        GameCanvas.setScreen(2);
                        break;
                    }
                    if (GameCanvas.isKeyPressed(8256)) {
                        // Increment, then modulo: 2 becomes 3 % 3 = 0.
                        scoreDifficulty = ++scoreDifficulty % 3;
                        GameCanvas.needRedraw = true;
                        break;
                    }
                    if (!GameCanvas.isKeyPressed(4112)) break;
                    if (--scoreDifficulty < 0) {
                        scoreDifficulty = 2;
                    }
                    GameCanvas.needRedraw = true;
                    break;
                }
                case 5: {
                    // Help text with a heading. Key code -7 returns to the pause menu when help
                    // was opened from there, otherwise to the main menu, and pageIndex restarts at
                    // 0.
                    titleTextIndex = 16;
                    textIndex = 41;
                    showPageInfo = true;
                    GameCanvas.drawPagedText();
                    GameCanvas.drawSoftKeys(GameCanvas.getText(0, 27), GameCanvas.getText(0, 26));
                    if (!GameCanvas.isKeyPressed(262144)) break;
                    pageIndex = 0;
                    if (fromPauseMenu) {
                        GameCanvas.setScreen(14);
                        break;
                    }
                    GameCanvas.setScreen(2);
                    break;
                }
                case 6: {
                    // Paged text with a heading that always returns to the main menu;
                    // drawPagedText puts the version into this one.
                    titleTextIndex = 17;
                    textIndex = 35;
                    showPageInfo = true;
                    GameCanvas.drawPagedText();
                    GameCanvas.drawSoftKeys(GameCanvas.getText(0, 27), GameCanvas.getText(0, 26));
                    if (!GameCanvas.isKeyPressed(262144)) break;
                    pageIndex = 0;
                    GameCanvas.setScreen(2);
                    break;
                }
                case 8: {
                    // Completing the cycleSpecialKey sequence sets GameActor.cheatEnabled. Key '*'
                    // (2048) toggles GameActor.flyMode.
                    if (GameCanvas.cycleSpecialKey()) {
                        GameActor.cheatEnabled = true;
                    }
                    if (GameCanvas.isKeyPressed(2048)) {
                        GameActor.flyMode = !GameActor.flyMode;
                    }
                    // Actors step only while no message is shown. The world is still drawn, so a
                    // message freezes the scene.
                    if (messageTimer <= 0) {
                        GameCanvas.updateObjects();
                    }
                    GameCanvas.renderWorld();
                    // The key code -6 bit opens the pause menu, but not while the bars are
                    // sliding.
                    if (GameCanvas.isKeyPressed(131072) && panelTarget == panelOffset) {
                        menuCursor = 0;
                        GameCanvas.setScreen(14);
                        menuGroup = 1;
                    }
                    // The camera moves after drawing, so each frame shows the camera position
                    // computed in the previous frame.
                    GameCanvas.updateCamera(cameraMode);
                    break;
                }
                case 14: {
                    fromPauseMenu = true;
                    // On its first frame the pause menu draws the gameplay scene once, with
                    // messageTimer set to 1, then restores it from savedTimer. Later frames
                    // repaint the box area, since drawBackground clips to it in this state.
                    if (tickCount == 1) {
                        GameCanvas.setClipRect(0, 0, 128, 160);
                        messageTimer = 1;
                        GameCanvas.renderWorld();
                        messageTimer = savedTimer;
                    }
                    GameCanvas.drawBackground();
                    GameCanvas.currentGraphics.setColor(-1);
                    GameCanvas.currentGraphics.drawRect(12, 22, 104, 115);
                    textRenderer.setFont(0);
                    GameCanvas.drawMenu(1, 64, 47);
                    if (confirmOpen) {
                        GameCanvas.drawConfirmBox();
                    } else {
                        GameCanvas.moveMenuCursor(menuLayout[1].length);
                    }
                    GameCanvas.handleMenuInput(1);
                    break;
                }
                case 15: {
                    GameCanvas.drawResults();
                    break;
                }
                case 20: {
                    // Title screen, which also loads the shared sprites once the confirm key has
                    // been pressed.
                    if (GameCanvas.needRedraw) {
                        GameCanvas.beginOffscreen();
                        GameCanvas.drawBackground();
                        GameCanvas.currentGraphics.drawImage(splashImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                        GameCanvas.needRedraw = false;
                        splashImage = null;
                        GameCanvas.currentGraphics = mainGraphics;
                    }
                    GameCanvas.currentGraphics.setClip(0, 0, 128, 160);
                    GameCanvas.currentGraphics.drawImage(GameCanvas.backBuffer, 0, 0, 0);
                    if (!titleDone) {
                        // The prompt shows on 3 of every 5 frames. 65568 holds the bits of key
                        // code -5 and key 5.
                        if (tickCount % 5 < 3) {
                            GameCanvas.textRenderer.drawString(GameCanvas.currentGraphics, GameCanvas.getText(0, 19), 64, 120, Graphics.TOP | Graphics.HCENTER);
                        }
                        if (GameCanvas.isKeyPressed(65568)) {
                            titleDone = true;
                            tickCount = 0;
                        }
                    } else {
                        // Schedule by tick: ticks 10 and 15 load spriteBank slots 2 and 1 from
                        // pack /1. Tick 19 reads the saved record, sets levelCount and picks the
                        // menu group, and the next tick opens the menu. The bar counts to 20.
                        if (tickCount > 0) {
                            GameCanvas.drawProgressBar(tickCount, 20);
                        }
                        if (tickCount == 10) {
                            GameCanvas.openResource("/1");
                            spriteBank[2] = GameCanvas.loadSprite(2, spriteModes[2]);
                        } else if (tickCount == 15) {
                            spriteBank[1] = GameCanvas.loadSprite(1, spriteModes[1]);
                            GameCanvas.closeStream();
                        } else if (tickCount == 19) {
                            GameCanvas.saveProgress(false);
                            levelCount = saveData[13] + 1;
                            if (saveData[8] == 0) {
                                menuGroup = 0;
                            } else {
                                menuGroup = 3;
                            }
                        } else if (tickCount > 19) {
                            GameCanvas.setScreen(2);
                        }
                        System.gc();
                    }
                    GameCanvas.drawSoftKeys(null, null);
                    break;
                }
                case 21: {
                    // Two logo screens in a row. The first redraw loads both images and sets
                    // tickCount to -40, so the first logo shows while ticks climb to 0. Tick 1
                    // swaps in the second logo, which stays until tick 40, when the sound prompt
                    // opens.
                    if (GameCanvas.needRedraw) {
                        GameCanvas.beginOffscreen();
                        try {
                            if (logoImage == null) {
                                logoImage = Image.createImage("/logo_ff.png");
                            }
                            if (splashImage == null) {
                                tickCount = -40;
                                splashImage = Image.createImage("/splash.png");
                            }
                        }
                        catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        GameCanvas.currentGraphics = mainGraphics;
                    }
                    if (tickCount <= 0) {
                        if (GameCanvas.needRedraw) {
                            GameCanvas.beginOffscreen();
                            GameCanvas.currentGraphics.setClip(0, 0, 128, 160);
                            GameCanvas.currentGraphics.setColor(16777215);
                            GameCanvas.currentGraphics.fillRect(0, 0, 128, 160);
                            GameCanvas.currentGraphics.drawImage(logoImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                            GameCanvas.needRedraw = false;
                            GameCanvas.currentGraphics = mainGraphics;
                        }
                        if (tickCount == 0) {
                            GameCanvas.needRedraw = true;
                            textIndex = 7;
                        }
                        GameCanvas.currentGraphics.setClip(0, 0, 128, 160);
                        GameCanvas.currentGraphics.drawImage(GameCanvas.backBuffer, 0, 0, 0);
                        break;
                    }
                    if (tickCount == 1) {
                        try {
                            logoImage = null;
                            logoImage = Image.createImage("/UBILogo.png");
                        }
                        catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        GameCanvas.needRedraw = true;
                    }
                    if (GameCanvas.needRedraw) {
                        GameCanvas.beginOffscreen();
                        GameCanvas.currentGraphics.setClip(0, 0, 128, 160);
                        GameCanvas.currentGraphics.setColor(16777215);
                        GameCanvas.currentGraphics.fillRect(0, 0, 128, 160);
                        GameCanvas.currentGraphics.drawImage(logoImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                        GameCanvas.needRedraw = false;
                        GameCanvas.currentGraphics = mainGraphics;
                    }
                    GameCanvas.currentGraphics.setClip(0, 0, 128, 160);
                    GameCanvas.currentGraphics.drawImage(GameCanvas.backBuffer, 0, 0, 0);
                    if (tickCount != 40) break;
                    GameCanvas.setScreen(19);
                    logoImage = null;
                    break;
                }
                case 19: {
                    // Sound prompt. Key code -7 turns sound off. 196640, the bits of key codes -6
                    // and -5 and key 5, turns it on and queues the title music. Both go to the
                    // title screen.
                    if (GameCanvas.needRedraw) {
                        GameCanvas.beginOffscreen();
                        if (splashImage == null) {
                            logoImage = null;
                            splashImage = Image.createImage("/splash.png");
                        }
                        GameCanvas.drawBackground();
                        GameCanvas.textRenderer.drawWrapped(GameCanvas.currentGraphics, GameCanvas.getText(0, 10), 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                        GameCanvas.needRedraw = false;
                        GameCanvas.currentGraphics = mainGraphics;
                    }
                    GameCanvas.currentGraphics.setClip(0, 0, 128, 160);
                    GameCanvas.currentGraphics.drawImage(GameCanvas.backBuffer, 0, 0, 0);
                    if (GameCanvas.isKeyPressed(262144)) {
                        soundEnabled = false;
                        GameCanvas.setScreen(20);
                    } else if (GameCanvas.isKeyPressed(196640)) {
                        soundEnabled = true;
                        GameCanvas.setScreen(20);
                        titleMusicPending = true;
                    }
                    // In state 19, drawSoftKeys prints these strings as text, since
                    // spriteBank[1], used for the labels elsewhere, is only loaded in state 20.
                    GameCanvas.drawSoftKeys(GameCanvas.getText(0, 25), GameCanvas.getText(0, 24));
                    tickCount = 0;
                    break;
                }
                case 9: {
                    // Level loader: loadStep does one step per frame keyed on tickCount, and the
                    // bar shows that tick out of 21.
                    boolean loaded = GameCanvas.loadStep();
                    panelTarget = 80;
                    panelOffset = 80;
                    GameCanvas.drawBackground();
                    GameCanvas.textRenderer.drawWrapped(GameCanvas.currentGraphics, GameCanvas.getText(1 + levelIndex, 0), 64, 10, Graphics.TOP | Graphics.HCENTER);
                    GameCanvas.drawProgressBar(tickCount, 21);
                    GameCanvas.drawSoftKeys(null, null);
                    // When loading ends, the checkpoint short at save byte 14 is cleared and the
                    // camera snaps to the player. The bars start fully closed at 160 and open
                    // toward 0, taking 16 frames at 10 px each.
                    if (loaded) {
                        GameCanvas.writeShort(saveData, 14, (short)0);
                        GameCanvas.resetCamera();
                        GameCanvas.clearMessages();
                        GameCanvas.resetScores();
                        panelOffset = 160;
                        panelTarget = 0;
                        GameCanvas.setScreen(8);
                    }
                    System.gc();
                    break;
                }
                case 12:
                case 13: {
                    // State 12 asks whether to retry: key code -7 unloads the level and returns to
                    // the menu, and confirm restarts it from the snapshot and any checkpoint.
                    // State 13 shows one text and returns to the menu on confirm.
                    if (state == 12) {
                        if (GameCanvas.needRedraw) {
                            GameCanvas.beginOffscreen();
                            GameCanvas.drawBackground();
                            GameCanvas.textRenderer.drawString(GameCanvas.currentGraphics, new StringBuffer().append("{").append(GameCanvas.getText(0, 42)).append("}").toString(), 64, 8, Graphics.HCENTER | Graphics.VCENTER);
                            GameCanvas.textRenderer.drawWrapped(GameCanvas.currentGraphics, GameCanvas.getText(0, 34), 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                            GameCanvas.drawSoftKeys(GameCanvas.getText(0, 25), GameCanvas.getText(0, 24));
                            GameCanvas.needRedraw = false;
                            GameCanvas.currentGraphics = mainGraphics;
                        }
                        if (GameCanvas.isKeyPressed(262144)) {
                            menuCursor = 0;
                            GameCanvas.unloadLevel();
                            GameCanvas.setScreen(2);
                        } else if (GameCanvas.isKeyPressed(196640)) {
                            GameCanvas.startLevel(true);
                        }
                    } else {
                        if (GameCanvas.needRedraw) {
                            GameCanvas.beginOffscreen();
                            GameCanvas.drawBackground();
                            GameCanvas.textRenderer.drawWrapped(GameCanvas.currentGraphics, GameCanvas.getText(0, 6), 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                            GameCanvas.drawSoftKeys(null, GameCanvas.getText(0, 26));
                            GameCanvas.needRedraw = false;
                            GameCanvas.currentGraphics = mainGraphics;
                        }
                        if (GameCanvas.isKeyPressed(196640)) {
                            GameCanvas.setScreen(2);
                        }
                    }
                    GameCanvas.currentGraphics.setClip(0, 0, 128, 160);
                    GameCanvas.currentGraphics.drawImage(GameCanvas.backBuffer, 0, 0, 0);
                    break;
                }
                case 22: {
                    // The opening text of a new game, paged like help; after its last page the
                    // first level loads.
                    titleTextIndex = 0;
                    textIndex = 7;
                    showPageInfo = true;
                    if (GameCanvas.drawPagedText()) {
                        GameCanvas.setScreen(9);
                        break;
                    }
                    GameCanvas.drawSoftKeys(null, GameCanvas.getText(0, 26));
                    break;
                }
                // Ending sequence: table-0 texts 1 to 4 are shown in turn, each paged until it
                // wraps, and the last one returns to the main menu. Save byte 8 is cleared in
                // memory here, so that return picks menu group 0.
                case 100: {
                    titleTextIndex = 0;
                    showPageInfo = false;
                    if (saveData[8] == 1) {
                        GameCanvas.writeByte(saveData, 8, 0);
                    }
                    if (textIndex == 1) {
                        if (GameCanvas.drawPagedText()) {
                            textIndex = 2;
                        }
                    } else if (textIndex == 2) {
                        if (GameCanvas.drawPagedText()) {
                            textIndex = 3;
                        }
                    } else if (textIndex == 3) {
                        if (GameCanvas.drawPagedText()) {
                            textIndex = 4;
                        }
                    } else if (textIndex == 4 && GameCanvas.drawPagedText()) {
                        GameCanvas.setScreen(2);
                    }
                    GameCanvas.drawSoftKeys(null, GameCanvas.getText(0, 26));
                    break;
                }
                default:
                    break;
            }
            // Presses gathered by keyPressed since the last frame become keysDown for exactly one
            // frame; isKeyPressed reads keysDown. keysHeld keeps every key pressed during the
            // frame even if already released, so isKeyHeld still sees a tap shorter than a
            // frame. keyHoldFrames restarts whenever the held set changes and counts frames while
            // anything is held. frameHoldCount counts frames since the last press.
            GameCanvas.currentGraphics = null;
            if (keysDown != 0) {
                frameHoldCount = 0;
            }
            ++frameHoldCount;
            if (keysHeld != keysHeldMask) {
                keyHoldFrames = -1;
            }
            if (keysHeld != 0) {
                ++keyHoldFrames;
            }
            keysHeld = keysHeldMask;
            keysDown = keysPressedNow;
            keysReleasedPrev = keysReleasedNow;
            keysPressedNow = 0;
            keysReleasedNow = 0;
        }
        catch (Exception exception) {
        }
    }

    /**
     * Every screen change requests a redraw and restarts tickCount. Entering the pause menu or the
     * loader stops sound. Entering the retry prompt or the results asks for track -1, which
     * playSound ignores.
     */
    public static void setScreen(int screen) {
        GameCanvas.needRedraw = true;
        if (screen == 14) {
            menuGroup = 1;
            menuCursor = 0;
        }
        if (screen == 9 || screen == 14) {
            GameCanvas.stopSound();
        } else if (screen == 12) {
            GameCanvas.playSound(-1);
        } else if (screen == 15) {
            GameCanvas.playSound(-1);
        } else if (screen == 2 && state != 6 && state != 5 && state != 4 && state != 20) {
            if (saveData[8] == 0) {
                menuGroup = 0;
            } else {
                menuGroup = 3;
            }
            titleMusicPending = true;
            if (fromPauseMenu) {
                fromPauseMenu = false;
            }
        } else if (screen == 8 && state == 9) {
            if (levelIndex < 4) {
                GameCanvas.playSound(1);
            } else {
                GameCanvas.playSound(2);
            }
        }
        // Quitting from the pause menu clears every message field, so the next level starts
        // without a message.
        if (screen == 2 && state == 14) {
            savedTimer = 0;
            messageRemaining = 0;
            messageTimer = 0;
            messageIndex = -1;
            panelTarget = 0;
            messageRemaining = -1;
            currentMessage = null;
        }
        tickCount = 0;
        state = screen;
    }

    /**
     * Frame loop on its own thread. It repaints synchronously, then yields until 83 ms have passed
     * since the frame began, which gives about 12 frames per second. The wait also ends if the
     * clock goes backwards.
     */
    public void run() {
        while (state != 11) {
            previousTime = currentTime;
            currentTime = System.currentTimeMillis();
            // Time counts only during gameplay, with no message shown, and not on the first frame
            // after a screen change. Example: frames starting 83 ms apart add 83 to scores[3].
            if (state == 8 && tickCount > 0 && currentTime > previousTime && messageTimer <= 0) {
                scores[3] += (int)(currentTime - previousTime);
            }
            if (!paused) {
                this.repaint();
                this.serviceRepaints();
            }
            while (System.currentTimeMillis() - currentTime < 83L && System.currentTimeMillis() >= currentTime) {
                Thread.yield();
            }
        }
        // Reaching state 11 ends the loop and shuts the application down.
        GloftAVAT.instance.destroyApp(true);
    }

    public static void resumePaint() {
        if (paused) {
            paused = false;
        }
    }

    public static void pausePaint() {
        paused = true;
    }

    private static void setClipRect(int x, int y, int width, int height) {
        GameCanvas.currentGraphics.setClip(x, y, width, height);
    }

    /**
     * Clears the camera and snaps it onto the player. player must already exist, since the snap
     * reads it.
     */
    private static void resetCamera() {
        cameraY = 0;
        cameraX = 0;
        focusY = 0;
        focusX = 0;
        scrollDy = 0;
        scrollDx = 0;
        followLocked = false;
        maxStep = 0;
        GameCanvas.updateCamera(snapFlag);
    }

    /**
     * Moves the camera toward a focus derived from cameraTarget and stores the view in viewBounds.
     * mode holds flags: snapFlag jumps straight to the focus and resets the target to the player;
     * smoothFlag keeps following even while the target stands still. The default cameraMode of 1
     * sets neither.
     */
    public static void updateCamera(int mode) {
        if (levelIndex == 5 && GameActor.bossCamera) {
            // scripted scroll towards a fixed position in the last level
            if (cameraX != 1848) {
                cameraX += clampStep(1848 - cameraX, 10);
            }
            viewBounds[0] = cameraX;
            viewBounds[1] = cameraY;
            viewBounds[2] = cameraX + 128;
            viewBounds[3] = cameraY + 160;
            return;
        }
        // A snap reattaches the camera to the player, recomputing its bounds first, and drops both
        // the hero link and the anchor.
        if ((mode & snapFlag) != 0) {
            player.computeBounds();
            cameraTarget = player;
            GameActor.hero = null;
            cameraAnchor = null;
        }
        int anchoredX = 0;
        int anchoredY = 0;
        // following is true when the player itself is in state 28 or 29. It keeps the camera
        // panning even while the target's speed is 0.
        boolean following = cameraTarget == player && (cameraTarget.state == 28 || cameraTarget.state == 29);
        // An anchor can fix the focus per axis. linkId 0 sets both axes to the target position
        // minus the offset of the anchor's hitBounds[2] and [3] from its own x and y, and also
        // sets following. linkId 2 does this per axis when the offset exceeds 1, holds the current
        // focus when the offset is exactly 1, and leaves the axis to default following when it is
        // 0 or less.
        if (cameraAnchor != null) {
            switch (cameraAnchor.linkId) {
                case 0: {
                    focusX = cameraTarget.x - (cameraAnchor.hitBounds[2] - cameraAnchor.x);
                    focusY = cameraTarget.y - (cameraAnchor.hitBounds[3] - cameraAnchor.y);
                    following = true;
                    anchoredY = 1;
                    anchoredX = 1;
                    break;
                }
                case 2: {
                    int offsetX = cameraAnchor.hitBounds[2] - cameraAnchor.x;
                    int offsetY = cameraAnchor.hitBounds[3] - cameraAnchor.y;
                    if (offsetX == 1) {
                        anchoredX = 1;
                    } else if (offsetX > 1) {
                        focusX = cameraTarget.x - offsetX;
                        anchoredX = 1;
                    }
                    if (offsetY == 1) {
                        anchoredY = 1;
                        break;
                    }
                    if (offsetY <= 1) break;
                    focusY = cameraTarget.y - offsetY;
                    anchoredY = 1;
                    break;
                }
                default:
                    break;
            }
        }
        // Default X focus is centred (x - 64) in the following states. Otherwise the view shows 96
        // px ahead of the facing direction and 32 px behind. Example: x 500 facing right gives
        // focusX 468.
        if (anchoredX == 0) {
            focusX = cameraTarget == player && (cameraTarget.state == 28 || cameraTarget.state == 29) ? cameraTarget.x - 64 : (cameraTarget.facingLeft ? cameraTarget.x - 96 : cameraTarget.x - 32);
        }
        // Y focus is re-aimed only while GameActor.onGround is set or on a snap, so a jump does
        // not move it. The target's rangeBounds are then kept at least 16 px from the top and
        // bottom edges. Example: rangeBounds[1] 100 with focusY 90 gives focusY 84.
        if (anchoredY == 0) {
            if (GameActor.onGround || (mode & snapFlag) != 0) {
                focusY = cameraTarget.y - 108;
            }
            if (cameraTarget.rangeBounds[1] < focusY + 16) {
                focusY = cameraTarget.rangeBounds[1] - 16;
            } else if (cameraTarget.rangeBounds[3] > focusY + 160 - 16) {
                focusY = cameraTarget.rangeBounds[3] + 16 - 160;
            }
        }
        // Step limit for the horizontal follow. It is 28 px with flyMode. While
        // cameraTarget.fixedX differs from the previous frame, it rises by 1 per frame up to 28.
        // Otherwise it is 14.
        if (GameActor.flyMode) {
            maxStep = 28;
        } else if (lastTargetX != cameraTarget.fixedX) {
            if (maxStep < 28) {
                ++maxStep;
            }
        } else {
            maxStep = 14;
        }
        lastTargetX = cameraTarget.fixedX;
        // A snap lands exactly on the focus and clears all four clamp limits.
        if ((mode & snapFlag) != 0) {
            cameraX = focusX;
            cameraY = focusY;
            scrollDx = 0;
            scrollDy = 0;
            clampMaxY = 0;
            clampMaxX = 0;
            clampMinY = 0;
            clampMinX = 0;
        } else {
            if (lockY) {
                scrollDx = tickCount % 2 + 1;
            } else if (lockX) {
                scrollDx = cameraAnchor.moveBounds[0] - cameraX;
            } else if (cameraTarget.speedX == 0 && (mode & smoothFlag) == 0 && !following && !GameActor.flyMode) {
                scrollDx = 0;
            } else {
                scrollDx = clampStep(focusX - cameraX, maxStep);
            }
            if (lockX) {
                scrollDy = -(tickCount % 2 + 1);
            } else if (lockY) {
                scrollDy = cameraAnchor.moveBounds[1] - cameraY;
            } else {
                // Each vertical step is half the distance, at most 28 px per frame.
                scrollDy = clampStep(focusY - cameraY, 28);
            }
            cameraX += scrollDx;
            cameraY += scrollDy;
            if (cameraY < 0) {
                cameraY = 0;
            }
        }
        // World edges are applied first and clamp limits second, so a clamp limit overrides the
        // world edge. Example: worldWidth 800 allows cameraX up to 672.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > worldWidth - 128) {
            cameraX = worldWidth - 128;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > worldHeight - 160) {
            cameraY = worldHeight - 160;
        }
        if (clampMinX > 0 && cameraX < clampMinX) {
            cameraX = clampMinX;
        } else if (clampMaxX > 0 && cameraX > clampMaxX - 128) {
            cameraX = clampMaxX - 128;
        }
        if (clampMinY > 0 && cameraY < clampMinY) {
            cameraY = clampMinY;
        } else if (clampMaxY > 0 && cameraY > clampMaxY - 160) {
            cameraY = clampMaxY - 160;
        }
        viewBounds[0] = cameraX;
        viewBounds[1] = cameraY;
        viewBounds[2] = cameraX + 128;
        viewBounds[3] = cameraY + 160;
    }

    /**
     * Half the distance, limited to ±limit. Truncation makes a distance of 1 or -1 give 0, so the
     * camera can rest 1 px off its focus. Example: 100 with limit 28 gives 28; 30 gives 15.
     */
    private static int clampStep(int distance, int limit) {
        int step = distance;
        if ((step /= 2) > limit) {
            step = limit;
        } else if (step < -limit) {
            step = -limit;
        }
        return step;
    }

    public static void setCameraAnchor(GameActor gameActor) {
        cameraAnchor = gameActor;
    }

    public static void clearCameraAnchor() {
        cameraAnchor = null;
    }

    /**
     * Soft-key labels, left and right. Only state 19 draws the texts. Elsewhere,
     * fixed frames 15 and 16 of spriteBank[1] are drawn instead, or nothing while that set is not
     * loaded.
     */
    private static void drawSoftKeys(String right, String left) {
        GameCanvas.currentGraphics.setClip(0, 0, 128, 160);
        if (left != null) {
            if (state == 19) {
                GameCanvas.textRenderer.drawString(GameCanvas.currentGraphics, left, 1, 159, Graphics.BOTTOM | Graphics.LEFT);
            } else if (spriteBank[1] != null) {
                spriteBank[1].drawFrame(GameCanvas.currentGraphics, 15, 0, 0, 160, 0, 0, 0);
            }
        }
        if (right != null) {
            if (state == 19) {
                GameCanvas.textRenderer.drawString(GameCanvas.currentGraphics, right, 127, 159, Graphics.BOTTOM | Graphics.RIGHT);
            } else if (spriteBank[1] != null) {
                spriteBank[1].drawFrame(GameCanvas.currentGraphics, 16, 0, 128, 160, 0, 0, 0);
            }
        }
    }

    /**
     * Bottom line of the screen. During gameplay it shows a 25-px band behind a message with a
     * prompt blinking on 3 of 6 frames, text 44 at the left, and text 28 at the right while a
     * message sequence runs. The pause menu shows soft keys, and other screens draw frame 15 of
     * spriteBank[1] when it is loaded.
     */
    private static void drawStatusBar() {
        if (state == 8) {
            if (currentMessage != null) {
                GameCanvas.currentGraphics.setColor(6975599);
                GameCanvas.currentGraphics.setClip(0, 135, 128, 25);
                GameCanvas.currentGraphics.fillRect(0, 135, 128, 25);
            }
            textRenderer.setFont(0);
            textRenderer.drawString(GameCanvas.currentGraphics, GameCanvas.getText(0, 44), 2, 158, Graphics.BOTTOM | Graphics.LEFT);
            if (messageRemaining >= 0) {
                textRenderer.drawString(GameCanvas.currentGraphics, GameCanvas.getText(0, 28), 127, 158, Graphics.BOTTOM | Graphics.RIGHT);
            }
            if (currentMessage != null && tickCount % 6 < 3) {
                GameCanvas.textRenderer.drawString(GameCanvas.currentGraphics, GameCanvas.getText(0, 19), 64, 145, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else if (state == 14) {
            GameCanvas.drawSoftKeys(GameCanvas.getText(0, 27), GameCanvas.getText(0, 50));
        } else if (spriteBank[1] != null) {
            GameCanvas.currentGraphics.setClip(0, 0, 128, 160);
            spriteBank[1].drawFrame(GameCanvas.currentGraphics, 15, 0, 0, 160, 0, 0, 0);
        }
    }

    /**
     * Confirmation box for the selected menu entry. Item 12 in the main menu shows entry 8 over a
     * full background; everything else shows entry 23 in a three-band box.
     */
    private static void drawConfirmBox() {
        int entry;
        if (menuLayout[menuGroup][menuCursor] == 12 && state == 2) {
            entry = 8;
            GameCanvas.drawBackground();
        } else {
            entry = 23;
            GameCanvas.currentGraphics.setClip(9, 50, 111, 61);
            GameCanvas.currentGraphics.setColor(3815482);
            GameCanvas.currentGraphics.fillRect(9, 50, 111, 20);
            GameCanvas.currentGraphics.setColor(5065549);
            GameCanvas.currentGraphics.fillRect(9, 70, 111, 20);
            GameCanvas.currentGraphics.setColor(6315360);
            GameCanvas.currentGraphics.fillRect(9, 90, 111, 20);
            GameCanvas.currentGraphics.setColor(16777215);
            GameCanvas.currentGraphics.drawRect(9, 50, 110, 60);
        }
        GameCanvas.textRenderer.drawWrapped(GameCanvas.currentGraphics, GameCanvas.getText(0, entry), 64, 80, Graphics.HCENTER | Graphics.VCENTER);
        GameCanvas.drawSoftKeys(GameCanvas.getText(0, 25), GameCanvas.getText(0, 24));
    }

    /**
     * Draws table-0 text textIndex in pages of 10 lines and returns true when the reader pages
     * past the last one. Layout happens only on a redraw; other frames copy the back buffer.
     */
    private static boolean drawPagedText() {
        int top;
        String text = GameCanvas.getText(0, textIndex);
        // State 6 puts the application's version property in place of the marker X.X.X, so that
        // text must contain the marker.
        if (state == 6) {
            int version = text.indexOf("X.X.X");
            text = new StringBuffer().append(text.substring(0, version)).append(GloftAVAT.instance.getAppProperty("MIDlet-Version")).append(text.substring(version + 5)).toString();
        }
        if (needRedraw) {
            GameCanvas.beginOffscreen();
            GameCanvas.drawBackground();
            if (titleTextIndex > 0) {
                GameCanvas.textRenderer.drawString(GameCanvas.currentGraphics, new StringBuffer().append("{").append(GameCanvas.getText(0, titleTextIndex)).append("}").toString(), 64, 5, Graphics.TOP | Graphics.HCENTER);
                SpriteSet.linesPerPage = 10;
                top = 21;
            } else {
                SpriteSet.linesPerPage = 10;
                top = 5;
            }
            // SpriteSet.linesPerPage and firstLine select the lines that drawWrapped shows. Both
            // are set back to 0 before any other text is drawn.
            SpriteSet.firstLine = pageIndex * SpriteSet.linesPerPage;
            if (state == 100) {
                GameCanvas.textRenderer.drawWrapped(GameCanvas.currentGraphics, text, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                GameCanvas.textRenderer.drawWrapped(GameCanvas.currentGraphics, text, 64, top, Graphics.TOP | Graphics.HCENTER);
            }
            // Example: 23 wrapped lines give (23 - 1) / 10 + 1 = 3 pages.
            pageCount = (SpriteSet.lineCount - 1) / SpriteSet.linesPerPage + 1;
            SpriteSet.linesPerPage = 0;
            SpriteSet.firstLine = 0;
            if (showPageInfo && state != 100) {
                if (GameCanvas.textRenderer.getFont() != 0) {
                    GameCanvas.textRenderer.drawWrapped(GameCanvas.currentGraphics, new StringBuffer().append("}").append(pageIndex + 1).append(" / ").append(pageCount).append("{").toString(), 64, 159, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    GameCanvas.textRenderer.drawWrapped(GameCanvas.currentGraphics, new StringBuffer().append(pageIndex + 1).append(" / ").append(pageCount).toString(), 64, 159, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            GameCanvas.needRedraw = false;
            GameCanvas.currentGraphics = mainGraphics;
        }
        GameCanvas.currentGraphics.setClip(0, 0, 128, 160);
        GameCanvas.currentGraphics.drawImage(GameCanvas.backBuffer, 0, 0, 0);
        // State 21 turns pages every 40 ticks; other states turn them on the 196640 keys. Paging
        // past the last page wraps to 0 and reports the end. Otherwise keys are cleared so the
        // same press is not read again this frame. Example: with 3 pages, the third press ends the
        // text.
        if (state == 21 && tickCount % 40 == 0 || state != 21 && GameCanvas.isKeyPressed(196640)) {
            pageIndex = (pageIndex + 1) % pageCount;
            tickCount = 0;
            GameCanvas.needRedraw = true;
            if (pageIndex == 0) {
                return true;
            }
            GameCanvas.clearKeys();
        }
        return false;
    }

    /**
     * Inserts by ascending drawOrder, so lower values are drawn first and end up behind. A new
     * actor goes after existing ones with the same value, keeping insertion order. drawCount must
     * stay below drawList.length.
     */
    private static void addToDrawList(GameActor gameActor) {
        int position;
        for (position = 0; position < drawCount && drawList[position].drawOrder < gameActor.drawOrder; ++position) {
        }
        int i = drawCount;
        while (i > position) {
            drawList[i] = drawList[i - 1];
            --i;
        }
        drawList[position] = gameActor;
        ++drawCount;
    }

    /**
     * Steps the player, then each actor allowed to act this frame, along with any host linked to
     * it. An actor steps if flag 256 is clear and it is either close (distance below 2 and flag 32
     * clear) or has flag 16, or if it is kind 9 regardless of flags.
     */
    private static void updateObjects() {
        int i;
        player.step();
        if (player.host != null) {
            player.host.step();
        }
        // pendingCount is rebuilt each frame from kind-1 actors that step with onGround set.
        // carryCount counts riding kind-1 actors. A positive value restarts at 0 but a negative one
        // restarts at -1, so the count comes out one lower whenever it was negative before.
        pendingCount = 0;
        if (carryCount > 0) {
            carryCount = 0;
        } else if (carryCount < 0) {
            carryCount = -1;
        }
        for (i = 0; i < objectCount; ++i) {
            if (objects[i] != null && (objects[i].flags & 256) == 0 && (objects[i].distance < 2 && (objects[i].flags & 32) == 0 || (objects[i].flags & 16) != 0) || objects[i] != null && objects[i].kind == 9) {
                objects[i].step();
                // Slots are checked again after step, since removeObject can empty a slot during
                // the loop.
                if (objects[i] != null && objects[i].kind == 1 && objects[i].onGround) {
                    ++pendingCount;
                }
                if (objects[i] != null && objects[i].kind == 1 && objects[i].riding) {
                    ++carryCount;
                }
                if (objects[i] == null || objects[i].host == null) continue;
                objects[i].host.step();
            }
        }
    }

    /**
     * Draws one gameplay frame. It refreshes the tile cache for the view's tile range, copies the
     * view out of the wrapping buffer and draws actors in draw order. It then overlays energy
     * bars, health, score, the status line, the bars and any message box.
     */
    private static void renderWorld() {
        int startY;
        int startX;
        int firstCol;
        int lastCol;
        int endY;
        int lastRow;
        int firstRow;
        int stripLastCol;
        int stripFirstCol;
        int endX;
        int x = cameraX;
        int y = cameraY;
        // Integer division rounds toward zero, so a negative y is shifted 8 px first to get the
        // tile row above. Example: y -3 gives -11 / 8 = -1 instead of 0. y is restored afterwards.
        if (y < 0) {
            y -= 8;
        }
        stripFirstCol = firstCol = x / 8;
        // The view covers 16 columns when x is a multiple of 8 and 17 otherwise, and likewise 20
        // or 21 rows. That never exceeds the buffer's 17 by 21 cells, so no two visible tiles
        // share a cell.
        stripLastCol = lastCol = (x + 128 - 1) / 8;
        firstRow = y / 8;
        lastRow = (y + 160 - 1) / 8;
        if (y < 0) {
            y += 8;
        }
        if (firstCol < 0) {
            firstCol = 0;
            stripFirstCol = 0;
        } else if (firstCol > mapWidth - 1) {
            firstCol = mapWidth - 1;
        }
        if (firstRow < 0) {
            firstRow = 0;
        } else if (firstRow > mapHeight - 1) {
            firstRow = mapHeight - 1;
        }
        // only the newly exposed tile columns and rows are redrawn into the wrapping buffer
        if (!fullRedraw && (firstCol != cachedX0 || lastCol != cachedX1)) {
            // A range with no overlap forces a full redraw. Otherwise only the new columns are
            // drawn over all rows, and the strip bounds narrow to the cached columns so the row
            // fill below does not draw those columns twice.
            if (lastCol < cachedX0 || firstCol > cachedX1) {
                fullRedraw = true;
            } else if (firstCol < cachedX0) {
                stripFirstCol = cachedX0;
                GameCanvas.drawTileLayer(firstCol, firstRow, cachedX0 - 1, lastRow);
            } else if (lastCol > cachedX1) {
                stripLastCol = cachedX1;
                GameCanvas.drawTileLayer(cachedX1 + 1, firstRow, lastCol, lastRow);
            }
        }
        if (!fullRedraw && (firstRow != cachedY0 || lastRow != cachedY1)) {
            if (lastRow < cachedY0 || firstRow > cachedY1) {
                fullRedraw = true;
            } else if (firstRow < cachedY0) {
                GameCanvas.drawTileLayer(stripFirstCol, firstRow, stripLastCol, cachedY0 - 1);
            } else if (lastRow > cachedY1) {
                GameCanvas.drawTileLayer(stripFirstCol, cachedY1 + 1, stripLastCol, lastRow);
            }
        }
        if (fullRedraw) {
            fullRedraw = false;
            GameCanvas.drawTileLayer(firstCol, firstRow, lastCol, lastRow);
        }
        cachedX0 = firstCol;
        cachedY0 = firstRow;
        cachedX1 = lastCol;
        cachedY1 = lastRow;
        // A negative y is mapped to its positive buffer position. Example: -5 % 168 + 168 gives
        // 163.
        if (y < 0) {
            y = y % 168 + 168;
        }
        // startX and startY are the view's start inside the wrapping buffer; endX and endY are
        // where its right and bottom edges land after wrapping. When an edge lands at or before the
        // start, the view crosses the buffer seam on that axis. The view is then copied in two
        // pieces on that axis, giving one, two or four blits. Example: x = 100 gives startX = 100
        // and endX = 228 % 136 = 92, so a 36-px piece from x 100 and a 92-px piece from x 0 are
        // placed side by side.
        startX = x % 136;
        startY = y % 168;
        endX = (x + 128) % 136;
        endY = (y + 160) % 168;
        int shakeX = 0;
        int shakeY = 0;
        if (flickerEnabled) {
            // tickCount % 12 walks the nine offsets of a 3 by 3 grid, row by row, then stays at 0
            // for three frames.
            switch (tickCount % 12) {
                case 0: {
                    shakeX = -1;
                    shakeY = -1;
                    break;
                }
                case 1: {
                    shakeX = 0;
                    shakeY = -1;
                    break;
                }
                case 2: {
                    shakeX = 1;
                    shakeY = -1;
                    break;
                }
                case 3: {
                    shakeX = -1;
                    shakeY = 0;
                    break;
                }
                case 4: {
                    shakeX = 0;
                    shakeY = 0;
                    break;
                }
                case 5: {
                    shakeX = 1;
                    shakeY = 0;
                    break;
                }
                case 6: {
                    shakeX = -1;
                    shakeY = 1;
                    break;
                }
                case 7: {
                    shakeX = 0;
                    shakeY = 1;
                    break;
                }
                case 8: {
                    shakeX = 1;
                    shakeY = 1;
                    break;
                }
                default: {
                    shakeX = 0;
                    shakeY = 0;
                }
            }
        }
        if (endX > startX) {
            if (endY > startY) {
                GameCanvas.drawBufferPiece(startX, startY, 128, 160, 0, 0, shakeX, shakeY);
            } else {
                GameCanvas.drawBufferPiece(startX, startY, 128, 160 - endY, 0, 0, shakeX, shakeY);
                GameCanvas.drawBufferPiece(startX, 0, 128, endY, 0, 160 - endY, shakeX, shakeY);
            }
        } else if (endY > startY) {
            GameCanvas.drawBufferPiece(startX, startY, 128 - endX, 160, 0, 0, shakeX, shakeY);
            GameCanvas.drawBufferPiece(0, startY, endX, 160, 128 - endX, 0, shakeX, shakeY);
        } else {
            GameCanvas.drawBufferPiece(startX, startY, 128 - endX, 160 - endY, 0, 0, shakeX, shakeY);
            GameCanvas.drawBufferPiece(startX, 0, 128 - endX, endY, 0, 160 - endY, shakeX, shakeY);
            GameCanvas.drawBufferPiece(0, startY, endX, 160 - endY, 128 - endX, 0, shakeX, shakeY);
            GameCanvas.drawBufferPiece(0, 0, endX, endY, 128 - endX, 160 - endY, shakeX, shakeY);
        }
        GameCanvas.setClipRect(0, 0, 128, 160);
        // The draw list is rebuilt each frame from actors near the player, actors with flag 0x10
        // or 0x100, and kind 9, plus the player unless its flag 0x80 is set. updateAndRender runs
        // for all of them first, so the overlays below land on top.
        drawCount = 0;
        int i = 0;
        while (i < objectCount) {
            GameActor gameActor;
            if (objects[i] != null && ((gameActor = objects[i]).isNearPlayer() || (gameActor.flags & 0x10) != 0 || (gameActor.flags & 0x100) != 0 || objects[i] != null && objects[i].kind == 9)) {
                GameCanvas.addToDrawList(gameActor);
            }
            ++i;
        }
        if ((player.flags & 0x80) == 0) {
            GameCanvas.addToDrawList(player);
        }
        i = 0;
        while (i < drawCount) {
            GameActor gameActor = drawList[i];
            gameActor.updateAndRender();
            ++i;
        }
        for (i = 0; i < drawCount; ++i) {
            GameActor gameActor = drawList[i];
            GameCanvas.currentGraphics.setClip(0, 0, 128, 160);
            // Kinds 2 and 3 (the latter below state 8) with energy left get a 20-px bar above the
            // centre of moveBounds. It is green above half of MAX_ENERGY[difficulty] and flashes
            // red and white below that. Full width differs by kind: kind 3 uses twice MAX_ENERGY,
            // kind 2 uses MAX_ENERGY - 50. Example: kind 3 with MAX_ENERGY 100 and energy 100
            // fills 10 px.
            if ((gameActor.kind == 2 || gameActor.kind == 3 && gameActor.state < 8) && gameActor.energy > 0) {
                int[] bounds = gameActor.moveBounds;
                GameCanvas.currentGraphics.setColor(16777215);
                GameCanvas.currentGraphics.drawRect((bounds[0] + bounds[2]) / 2 - cameraX - 10, bounds[1] - cameraY - 10, 21, 2);
                if (gameActor.energy > EnemyConstants.MAX_ENERGY[difficulty] >> 1) {
                    GameCanvas.currentGraphics.setColor(65280);
                } else {
                    GameCanvas.currentGraphics.setColor(tickCount % 2 == 0 ? 16711680 : 16777215);
                }
                if (gameActor.kind == 3) {
                    GameCanvas.currentGraphics.fillRect((bounds[0] + bounds[2]) / 2 - cameraX + 1 - 10, bounds[1] - cameraY - 9, gameActor.energy * 20 / (EnemyConstants.MAX_ENERGY[difficulty] << 1), 1);
                    continue;
                }
                if (gameActor.kind == 2) {
                    GameCanvas.currentGraphics.fillRect((bounds[0] + bounds[2]) / 2 - cameraX + 1 - 10, bounds[1] - cameraY - 9, gameActor.energy * 20 / (EnemyConstants.MAX_ENERGY[difficulty] - 50), 1);
                    continue;
                }
                GameCanvas.currentGraphics.fillRect((bounds[0] + bounds[2]) / 2 - cameraX + 1 - 10, bounds[1] - cameraY - 9, gameActor.energy * 20 / EnemyConstants.MAX_ENERGY[difficulty], 1);
                continue;
            }
            // During the boss fight, kind 9 gets a vertical 20-px gauge at the top left that
            // empties from the top. Example: MAX_ENERGY 100 with energy 25 gives a 5-px fill
            // starting at y 31.
            if (gameActor.kind == 9 && GameActor.bossFight) {
                GameCanvas.currentGraphics.setColor(16777215);
                GameCanvas.currentGraphics.drawRect(5, 15, 8, 21);
                if (gameActor.energy > EnemyConstants.MAX_ENERGY[difficulty] >> 1) {
                    GameCanvas.currentGraphics.setColor(65280);
                } else {
                    GameCanvas.currentGraphics.setColor(tickCount % 2 == 0 ? 16711680 : 16777215);
                }
                GameCanvas.currentGraphics.fillRect(6, 16 + (EnemyConstants.MAX_ENERGY[difficulty] - gameActor.energy) * 20 / EnemyConstants.MAX_ENERGY[difficulty], 7, gameActor.energy * 20 / EnemyConstants.MAX_ENERGY[difficulty]);
                continue;
            }
            // Kind 1 in state 19 gets a 40-px meter filled in proportion to timer out of range.
            // Example: timer 10 with range 40 fills 10 px.
            if (gameActor.kind == 1 && gameActor.state == 19) {
                GameCanvas.currentGraphics.setColor(8355711);
                GameCanvas.currentGraphics.fillRect(40, 40, 40, 2);
                GameCanvas.currentGraphics.setColor(16777215);
                GameCanvas.currentGraphics.drawRect(39, 39, 41, 3);
                GameCanvas.currentGraphics.setColor(55296);
                GameCanvas.currentGraphics.fillRect(40, 40, gameActor.timer * 40 / gameActor.range, 2);
                continue;
            }
            // In the boss fight, kind 1 in state 32 gets a 2-px column at (60, 80), at 2 px per
            // unit. The column is black for range - chargeLevel, with white for chargeLevel below
            // it.
            if (gameActor.kind != 1 || gameActor.state != 32 || !GameActor.bossFight) continue;
            GameCanvas.currentGraphics.setColor(0);
            GameCanvas.currentGraphics.fillRect(60, 80, 2, gameActor.range - GameActor.chargeLevel << 1);
            GameCanvas.currentGraphics.setColor(16777215);
            GameCanvas.currentGraphics.fillRect(60, 80 + (gameActor.range - GameActor.chargeLevel << 1), 2, GameActor.chargeLevel << 1);
        }
        // Health row, clipped to the top 20 px. It draws one frame per point of playerStats[3],
        // starting at frame 0, then frame icon + 7 for each missing point up to MAX_HEALTH[0].
        int health = GameActor.playerStats[3];
        GameCanvas.currentGraphics.setClip(0, 0, 128, 20);
        int icon = 0;
        while (icon < health) {
            spriteBank[1].drawFrame(GameCanvas.currentGraphics, icon + 0, 0, 0, 0, 0, 0, 0);
            ++icon;
        }
        icon = health;
        while (icon < PlayerConstants.MAX_HEALTH[0]) {
            spriteBank[1].drawFrame(GameCanvas.currentGraphics, icon + 7, 0, 0, 0, 0, 0, 0);
            ++icon;
        }
        spriteBank[GameActor.spriteIds[1]].drawFrameAt(GameCanvas.currentGraphics, 4, 98, 0, 0, 0, 0);
        String score = new StringBuffer().append(" ").append(scores[0]).toString();
        GameCanvas.textRenderer.drawString(GameCanvas.currentGraphics, score, 125, 3, Graphics.TOP | Graphics.RIGHT);
        GameCanvas.drawStatusBar();
        // Bars move 10 px per frame and land exactly once they are within 10 px. Example: 160 to 0
        // takes 16 frames, and 5 to 0 takes one.
        if (panelTarget != panelOffset) {
            int gap = panelTarget - panelOffset;
            if (gap > -10 && gap < 10) {
                panelOffset = panelTarget;
            } else {
                panelOffset += gap > 0 ? 10 : -10;
            }
        }
        GameCanvas.currentGraphics.setClip(0, 0, 128, 160);
        if (panelOffset > 0) {
            GameCanvas.currentGraphics.setColor(0);
            GameCanvas.currentGraphics.fillRect(0, 0, 128, panelOffset);
            GameCanvas.currentGraphics.fillRect(0, 160 - panelOffset, 128, panelOffset);
        }
        if (messageTimer > 0) {
            int textY;
            // In a scripted sequence each message is fetched once, while pendingMessage is null. A
            // leading digit 1 to 5 adds a speaker label in braces from table-0 entries 45 to 49
            // before the rest of the text. Any other first character leaves currentMessage null,
            // so no box is shown. messageTimer counts the frames the message has been up.
            if (messageRemaining >= 0) {
                ++messageTimer;
                if (pendingMessage == null) {
                    pendingMessage = GameCanvas.getText(1 + levelIndex, messageIndex);
                    currentMessage = null;
                    if (pendingMessage.charAt(0) == '1') {
                        currentMessage = new StringBuffer().append("{").append(GameCanvas.getText(0, 45)).append("}: ").append(pendingMessage.substring(1)).toString();
                    } else if (pendingMessage.charAt(0) == '2') {
                        currentMessage = new StringBuffer().append("{").append(GameCanvas.getText(0, 46)).append("}: ").append(pendingMessage.substring(1)).toString();
                    } else if (pendingMessage.charAt(0) == '3') {
                        currentMessage = new StringBuffer().append("{").append(GameCanvas.getText(0, 47)).append("}: ").append(pendingMessage.substring(1)).toString();
                    } else if (pendingMessage.charAt(0) == '4') {
                        currentMessage = new StringBuffer().append("{").append(GameCanvas.getText(0, 48)).append("}: ").append(pendingMessage.substring(1)).toString();
                    } else if (pendingMessage.charAt(0) == '5') {
                        currentMessage = new StringBuffer().append("{").append(GameCanvas.getText(0, 49)).append("}: ").append(pendingMessage.substring(1)).toString();
                    }
                    ++messageIndex;
                    --messageRemaining;
                }
            } else if (messageIndex >= 0 && (currentMessage = GameCanvas.getText(1 + levelIndex, messageIndex)).charAt(0) == '5') {
                currentMessage = new StringBuffer().append("{").append(GameCanvas.getText(0, 49)).append("}: ").append(currentMessage.substring(1)).toString();
            }
            if (currentMessage != null) {
                int boxTop = 0;
                textY = 4;
                // The first drawWrapped call passes null Graphics, and its return value is used as
                // the text height to size the box. The box is three bands of (height + 2) / 3 px,
                // with the remainder added to the last. Example: height 20 gives bands of 7, 7 and
                // 8 px. In level index 4 the box moves down to end 28 px above the bottom.
                int height = GameCanvas.textRenderer.drawWrapped(null, currentMessage, 64, 4, Graphics.TOP | Graphics.HCENTER);
                if (levelIndex == 4) {
                    textY = (boxTop = 160 - height - 30) + 4;
                }
                GameCanvas.currentGraphics.setColor(3815482);
                GameCanvas.currentGraphics.fillRect(0, boxTop, 128, (height + 2) / 3);
                GameCanvas.currentGraphics.setColor(5065549);
                GameCanvas.currentGraphics.fillRect(0, boxTop + (height + 2) / 3, 128, (height + 2) / 3);
                GameCanvas.currentGraphics.setColor(6315360);
                GameCanvas.currentGraphics.fillRect(0, boxTop + ((height + 2) / 3 << 1), 128, (height + 2) / 3 + (height + 2) % 3);
                GameCanvas.currentGraphics.setColor(16777215);
                GameCanvas.currentGraphics.drawRect(0, boxTop, 127, height + 1);
                GameCanvas.textRenderer.drawWrapped(GameCanvas.currentGraphics, currentMessage, 64, textY, Graphics.TOP | Graphics.HCENTER);
            }
            if (messageRemaining >= 0) {
                // Confirm (65568) advances only once messageTimer is above 2, so the press that
                // opened the message is not reused. After the last message the sequence closes,
                // the bars open and keys are cleared.
                if (messageTimer > 2 && GameCanvas.isKeyPressed(65568)) {
                    messageTimer = 1;
                    pendingMessage = null;
                    // Ending the last message of level 5 past index 4 sets bossFight and bossCamera,
                    // which switches updateCamera to its scripted scroll.
                    if (messageRemaining == 0) {
                        if (levelIndex == 5 && messageIndex > 4) {
                            GameActor.bossFight = true;
                            GameActor.bossCamera = true;
                        }
                        messageTimer = 0;
                        savedTimer = 0;
                        messageIndex = -1;
                        panelTarget = 0;
                        messageRemaining = -1;
                        currentMessage = null;
                        GameCanvas.clearKeys();
                        return;
                    }
                } else {
                    // Key code -6 opens the pause menu, saving the timer. Key code -7 skips the
                    // rest of the sequence, with the same level-5 trigger as the last message.
                    if (GameCanvas.isKeyPressed(131072)) {
                        savedTimer = messageTimer;
                        GameCanvas.clearKeys();
                        GameCanvas.setScreen(14);
                        return;
                    }
                    if (GameCanvas.isKeyPressed(262144)) {
                        if (levelIndex == 5 && messageIndex > 4) {
                            GameActor.bossFight = true;
                            GameActor.bossCamera = true;
                        }
                        messageRemaining = 0;
                        messageTimer = 0;
                        savedTimer = 0;
                        messageIndex = -1;
                        panelTarget = 0;
                        messageRemaining = -1;
                        currentMessage = null;
                        pendingMessage = null;
                        GameCanvas.clearKeys();
                        return;
                    }
                }
            } else if (messageIndex >= 0) {
                if (GameCanvas.isKeyPressed(65568)) {
                    messageTimer = 0;
                    savedTimer = 0;
                    messageIndex = -1;
                    currentMessage = null;
                    GameCanvas.clearKeys();
                    return;
                }
                if (GameCanvas.isKeyPressed(131072)) {
                    savedTimer = messageTimer;
                    GameCanvas.clearKeys();
                    GameCanvas.setScreen(14);
                }
            }
        }
    }

    /**
     * Adds one to the counter at that index, which must be 0 to 4.
     */
    public static void incScore(int score) {
        scores[score]++;
    }

    private static void resetScores() {
        for (int i = 0; i < 5; ++i) {
            scores[i] = 0;
        }
    }

    /**
     * Results table, revealed one row every 4 ticks up to tick 20 and redrawn on every 4th tick.
     * scores[4] is rebuilt from row 0 on each redraw, so repeated redraws do not add up.
     */
    private static void drawResults() {
        if ((needRedraw || tickCount % 4 == 0) && tickCount <= 20) {
            GameCanvas.beginOffscreen();
            GameCanvas.drawBackground();
            GameCanvas.textRenderer.setFont(1);
            GameCanvas.textRenderer.drawString(GameCanvas.currentGraphics, GameCanvas.getText(0, 43), 64, 15, Graphics.TOP | Graphics.HCENTER);
            GameCanvas.textRenderer.setFont(0);
            for (int row = 0; row < 5; ++row) {
                if (tickCount <= row * 4) continue;
                GameCanvas.textRenderer.drawString(GameCanvas.currentGraphics, GameCanvas.getText(0, row + 36), 1, 45 + row * 15, Graphics.TOP | Graphics.LEFT);
                int value = scores[row];
                switch (row) {
                    case 0: {
                        // Total: row 0's value, minus 50 per count in scores[1], minus 10 per
                        // count in scores[2], plus the time bonus.
                        scores[4] = value;
                        break;
                    }
                    case 1: {
                        scores[4] -= value * 50;
                        break;
                    }
                    case 2: {
                        scores[4] -= value * 10;
                        break;
                    }
                    case 3: {
                        // time bonus by elapsed seconds
                        if ((value /= 1000) <= 300) {
                            scores[4] += baseScores[difficulty] + bonusTable[difficulty][0];
                            break;
                        }
                        if (value < 480) {
                            scores[4] += baseScores[difficulty] + bonusTable[difficulty][1];
                            break;
                        }
                        if (value >= 600) break;
                        scores[4] += baseScores[difficulty] + bonusTable[difficulty][2];
                        break;
                    }
                    default:
                        break;
                }
                String text;
                // Seconds are shown as minutes, an apostrophe and two-digit seconds. Example: 125
                // s reads 2'05 followed by a double quote.
                if (row == 3) {
                    String minutes = new StringBuffer().append(value / 60).append("'").toString();
                    int seconds;
                    if ((seconds = value % 60) < 10) {
                        minutes = new StringBuffer().append(minutes).append("0").toString();
                    }
                    text = new StringBuffer().append(minutes).append(seconds).append("\"").toString();
                } else if (row == 4) {
                    // A negative total is shown as 0 but stays negative in scores[4].
                    if (value < 0) {
                        value = 0;
                    }
                    text = String.valueOf(value);
                } else {
                    text = String.valueOf(value);
                }
                GameCanvas.textRenderer.drawString(GameCanvas.currentGraphics, text, 127, 45 + row * 15, Graphics.TOP | Graphics.RIGHT);
            }
            GameCanvas.needRedraw = false;
            GameCanvas.currentGraphics = mainGraphics;
        }
        GameCanvas.currentGraphics.setClip(0, 0, 128, 160);
        GameCanvas.currentGraphics.drawImage(GameCanvas.backBuffer, 0, 0, 0);
        // At tick 20 the level is unloaded and the total is stored if it beats the saved short for
        // this level and difficulty. The next level is unlocked, capped at 6, and written to save
        // byte 13 before the record is saved. Example: finishing level index 2 with levelCount 3
        // gives levelIndex 3 and levelCount 4.
        if (tickCount == 20) {
            GameCanvas.unloadLevel();
            short best = GameCanvas.readShort(saveData, 32 + difficulty * 12 + (levelIndex << 1));
            if (scores[4] > best) {
                GameCanvas.writeShort(saveData, 32 + difficulty * 12 + (levelIndex << 1), (short)scores[4]);
            }
            if (levelCount <= ++levelIndex) {
                levelCount = levelIndex + 1;
            }
            if (levelCount > 6) {
                levelCount = 6;
            }
            GameCanvas.writeByte(saveData, 13, levelCount - 1);
            GameCanvas.saveProgress(true);
        }
        if (tickCount > 20) {
            GameCanvas.drawSoftKeys(null, GameCanvas.getText(0, 26));
            if (GameCanvas.isKeyPressed(196640)) {
                // Confirm loads the next level. After the sixth level it starts the ending texts
                // at textIndex 1 with levelIndex back at 0.
                if (levelIndex < 6) {
                    GameCanvas.setScreen(9);
                    return;
                }
                levelIndex = 0;
                menuCursor = 0;
                textIndex = 1;
                GameCanvas.setScreen(100);
            }
        }
    }

    /**
     * Shows step of steps as a 64-px bar with a percentage, and shows it full within one step of
     * the end. Example: 10 of 20 gives 32 px and 50%. In state 20 it is drawn 30 px higher.
     */
    private static void drawProgressBar(int step, int steps) {
        int shift = 0;
        if (state == 20) {
            shift = -30;
        }
        if (step >= steps - 1) {
            step = steps;
        }
        GameCanvas.currentGraphics.setClip(32, shift + 140, 64, 24);
        GameCanvas.currentGraphics.setColor(4737096);
        GameCanvas.currentGraphics.fillRect(32, shift + 140, 64, 4);
        if (step > 0) {
            GameCanvas.currentGraphics.setColor(16711680);
            GameCanvas.currentGraphics.fillRect(32, shift + 140, (step << 6) / steps, 4);
        }
        GameCanvas.textRenderer.drawString(GameCanvas.currentGraphics, step * 100 / steps + "%", 64, shift + 148, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Saves screen, menu group and cursor, then resets the cursor for the menu being entered.
     */
    private static void pushState() {
        ++stackTop;
        stackScreen[stackTop] = state;
        stackMenu[stackTop] = menuGroup;
        stackCursor[stackTop] = menuCursor;
        menuCursor = 0;
    }

    /**
     * Restores by plain assignment, without setScreen, so tickCount, needRedraw and sound stay as
     * they are; callers set needRedraw themselves.
     */
    private static void popState() {
        state = stackScreen[stackTop];
        menuGroup = stackMenu[stackTop];
        menuCursor = stackCursor[stackTop];
        --stackTop;
    }

    /**
     * Groups 0 to 3 index menuLayout, whose entries serve both as action
     * codes and as table-0 text indices. Group 4 picks the difficulty and returns before
     * menuLayout is read.
     */
    private static void handleMenuInput(int group) {
        // With a box open, key code -7 closes it. Confirm runs the item: 18 sets state 11, which
        // ends run and the application; 22 restarts the level clean; 11 unloads the level and
        // returns to the main menu.
        if (confirmOpen) {
            if (GameCanvas.isKeyPressed(262144)) {
                needRedraw = true;
                confirmOpen = false;
                tickCount = 0;
                return;
            }
            if (GameCanvas.isKeyPressed(196640)) {
                needRedraw = true;
                confirmOpen = false;
                if (menuLayout[group][menuCursor] == 18) {
                    state = 11;
                    return;
                }
                if (menuLayout[group][menuCursor] == 22) {
                    GameCanvas.startLevel(false);
                    return;
                }
                if (menuLayout[group][menuCursor] == 11) {
                    menuCursor = 0;
                    GameCanvas.unloadLevel();
                    fromPauseMenu = false;
                    GameCanvas.setScreen(2);
                    return;
                }
                // Item 12 resets the unlocked levels, the six best scores at bytes 32 to 43,
                // levelIndex and difficulty, then opens the difficulty menu with pendingAction 12.
                if (menuLayout[group][menuCursor] == 12) {
                    GameCanvas.pushState();
                    splashImage = null;
                    levelCount = 1;
                    GameCanvas.writeByte(saveData, 13, 0);
                    for (int level = 0; level < 6; ++level) {
                        GameCanvas.writeShort(saveData, 32 + (level << 1), (short)0);
                    }
                    tickCount = 0;
                    pageIndex = 0;
                    levelIndex = 0;
                    pendingAction = 12;
                    difficulty = 0;
                    menuGroup = 4;
                    return;
                }
            }
        } else {
            // The special key sequence unlocks all six levels in memory.
            if (GameCanvas.cycleSpecialKey()) {
                needRedraw = true;
                levelCount = 6;
            }
            // Key code -7 backs out of the level list to the stacked menu, or resumes play from
            // the pause menu.
            if (GameCanvas.isKeyPressed(262144)) {
                needRedraw = true;
                if (group == 2) {
                    GameCanvas.popState();
                }
                if (group == 1) {
                    GameCanvas.setScreen(8);
                    return;
                }
            } else if (GameCanvas.isKeyPressed(196640)) {
                needRedraw = true;
                // Picking a level takes levelIndex from the cursor, clears the checkpoint and
                // opens the loader.
                if (group == 2) {
                    splashImage = null;
                    System.gc();
                    levelIndex = menuCursor;
                    GameCanvas.writeShort(saveData, 14, (short)0);
                    GameCanvas.popState();
                    GameCanvas.setScreen(9);
                    return;
                }
                // The difficulty is the cursor position. pendingAction 14 then pushes again and
                // shows the level list; otherwise the opening text runs.
                if (group == 4) {
                    difficulty = (byte)menuCursor;
                    GameCanvas.popState();
                    if (pendingAction == 14) {
                        GameCanvas.pushState();
                        menuGroup = 2;
                        return;
                    }
                    GameCanvas.setScreen(22);
                    return;
                }
                // Items 18, 11 and 22 only open a confirmation box. 15, 16 and 17 open screens 4,
                // 5 and 6, the last two with track 3. 31 toggles sound, 21 resumes, 13 loads the
                // last unlocked level, and 14 goes through the difficulty menu to the level list.
                switch (menuLayout[group][menuCursor]) {
                    case 18: {
                        confirmOpen = true;
                        return;
                    }
                    case 12: {
                        confirmOpen = true;
                        // With only one level unlocked the confirmation is skipped. The recursive
                        // call runs with confirmOpen set and sees the same confirm press, so the
                        // reset happens at once.
                        if (levelCount != 1) break;
                        GameCanvas.handleMenuInput(group);
                        return;
                    }
                    case 11: {
                        confirmOpen = true;
                        break;
                    }
                    case 22: {
                        confirmOpen = true;
                        break;
                    }
                    case 15: {
                        GameCanvas.setScreen(4);
                        break;
                    }
                    case 16: {
                        GameCanvas.setScreen(5);
                        if (!soundEnabled) break;
                        GameCanvas.playSound(3);
                        return;
                    }
                    case 17: {
                        GameCanvas.setScreen(6);
                        if (!soundEnabled) break;
                        GameCanvas.playSound(3);
                        return;
                    }
                    case 31: {
                        tickCount = 0;
                        if (soundEnabled) {
                            GameCanvas.stopSound();
                        }
                        // Turning sound off stops the current clip first; turning it on plays
                        // track 3.
                        if (!(soundEnabled = !soundEnabled)) break;
                        GameCanvas.playSound(3);
                        return;
                    }
                    case 21: {
                        GameCanvas.setScreen(8);
                        return;
                    }
                    case 13: {
                        splashImage = null;
                        levelIndex = levelCount - 1;
                        GameCanvas.setScreen(9);
                        return;
                    }
                    case 14: {
                        GameCanvas.pushState();
                        menuCursor = 0;
                        pendingAction = 14;
                        menuGroup = 4;
                        return;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Fills the screen with a vertical gradient, or only the pause-menu box in state 14.
     */
    private static void drawBackground() {
        int line;
        GameCanvas.currentGraphics.setClip(0, 0, 128, 160);
        if (state == 14) {
            GameCanvas.currentGraphics.setClip(12, 22, 105, 116);
        }
        // vertical colour gradient, one line at a time from the bottom
        int red = 2560;
        int green = 43520;
        int blue = 55552;
        line = 160;
        while (line > 0) {
            GameCanvas.currentGraphics.setColor((red >> 8 << 16) + (green >> 8 << 8) + (blue >> 8));
            GameCanvas.currentGraphics.fillRect(0, line - 1, 128, 1);
            red -= 16;
            green -= 272;
            blue -= 347;
            --line;
        }
    }

    /**
     * Ends any message without touching messageTimer.
     */
    private static void clearMessages() {
        messageIndex = -1;
        messageRemaining = -1;
        pendingMessage = null;
        currentMessage = null;
    }

    /**
     * Creates the buffer once. Setting fullRedraw on every call matters: any screen that draws
     * into the buffer overwrites the tile cache, so the next gameplay frame must redraw all tiles.
     */
    private static void ensureBuffer() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(136, 168);
        }
        if (bufferGraphics == null) {
            bufferGraphics = backBuffer.getGraphics();
        }
        fullRedraw = true;
    }

    /**
     * Points drawing at the back buffer and keeps the screen Graphics in mainGraphics. Each caller
     * points currentGraphics back at mainGraphics after its redraw.
     */
    private static void beginOffscreen() {
        GameCanvas.ensureBuffer();
        mainGraphics = GameCanvas.currentGraphics;
        GameCanvas.currentGraphics = bufferGraphics;
    }

    /**
     * Draws map tiles firstCol..lastCol by firstRow..lastRow, inclusive, into their wrapping-buffer
     * cells. A cell byte of 0xFF is empty; the low 7 bits pick the tile and bit 7 becomes the last
     * drawTile argument. The frontTileData layer is drawn first and the backTileData layer over it.
     */
    private static void drawTileLayer(int firstCol, int firstRow, int lastCol, int lastRow) {
        // Column c goes to buffer cell c % 17 and row r to cell r % 21, matching the 136 / 8 and
        // 168 / 8 cell counts of the buffer.
        int col = firstCol;
        while (col <= lastCol) {
            int cellX = col % 17;
            int row = firstRow;
            while (row <= lastRow) {
                int cellY = row % 21;
                int y = cellY << 3;
                int x = cellX << 3;
                if ((frontTileData[col + row * mapStride] & 0xFF) != 255) {
                    frontTiles.drawTile(bufferGraphics, frontTileData[col + row * mapStride] & 0x7F, x, y, (frontTileData[col + row * mapStride] & 0x80) != 0 ? 1 : 0);
                }
                if ((backTileData[col + row * mapWidth] & 0xFF) != 255) {
                    backTiles.drawTile(bufferGraphics, backTileData[col + row * mapWidth] & 0x7F, x, y, (backTileData[col + row * mapWidth] & 0x80) != 0 ? 1 : 0);
                }
                ++row;
            }
            ++col;
        }
    }

    /**
     * Copies a width x height piece of backBuffer from (sourceX, sourceY) to (x, y), shifted by the
     * flicker offset shakeX, shakeY.
     */
    private static void drawBufferPiece(int sourceX, int sourceY, int width, int height, int x, int y, int shakeX, int shakeY) {
        GameCanvas.setClipRect(x + shakeX, y + shakeY, width, height);
        GameCanvas.currentGraphics.drawImage(GameCanvas.backBuffer, x - sourceX + shakeX, y - sourceY + shakeY, 0);
    }

    /**
     * Reuses a freed slot before growing objectCount. When all maxObjects slots are taken, the
     * actor is silently left out. recordIndex is reset to -1, so a caller that needs the record
     * link sets it afterwards.
     */
    public static void registerObject(GameActor gameActor) {
        gameActor.recordIndex = -1;
        if (freeCount > 0) {
            objects[freeSlots[--freeCount]] = gameActor;
            return;
        }
        if (objectCount >= maxObjects) {
            return;
        }
        objects[objectCount++] = gameActor;
    }

    /**
     * Empties the actor's slot and queues it for reuse. objectCount is not lowered, so loops over
     * objects must skip nulls. The actor's record gets -1 in objectIndexState, and actors not in
     * the table are ignored.
     */
    public static void removeObject(GameActor gameActor) {
        if (gameActor == null) {
            return;
        }
        for (int i = 0; i < objectCount; ++i) {
            if (objects[i] != gameActor) continue;
            if (gameActor.recordIndex != -1) {
                objectIndexState[gameActor.recordIndex] = -1;
            }
            objects[i].clearBounds();
            objects[i] = null;
            freeSlots[freeCount++] = i;
            return;
        }
    }

    /**
     * Checks the player first, then scans; returns the first match, or null when none.
     */
    public static GameActor findObjectById(int id) {
        if (player != null && player.spawnId == id) {
            return player;
        }
        for (int i = 0; i < objectCount; ++i) {
            if (objects[i] == null || objects[i].spawnId != id) continue;
            return objects[i];
        }
        return null;
    }

    /**
     * One 14-byte little-endian record per actor: state, frame, x (2), y (2), health (4),
     * flags (4). Positions are cut to 16 bits, so they must stay within -32768..32767. record must be
     * below maxObjects.
     */
    public static void saveObjectState(GameActor gameActor, int record) {
        objectState[record * 14] = (byte)gameActor.state;
        objectState[record * 14 + 1] = (byte)gameActor.frame;
        GameCanvas.writeShort(objectState, record * 14 + 2, (short)gameActor.x);
        GameCanvas.writeShort(objectState, record * 14 + 4, (short)gameActor.y);
        GameCanvas.writeInt(objectState, record * 14 + 6, gameActor.health);
        GameCanvas.writeInt(objectState, record * 14 + 10, gameActor.flags);
    }

    /**
     * Builds all actors from levelData. Each record is a count byte followed count that many
     * little-endian shorts, at most 20 (the size of data). With restore false, the initial state of
     * every actor is copied into objectState. With restore true, that copy is applied back over each
     * freshly built actor.
     */
    private static void loadObjects(boolean restore) {
        int record;
        short[] data = new short[20];
        int pos = 0;
        record = 0;
        while (pos < levelData.length) {
            byte count = levelData[pos++];
            for (int i = 0; i < count; ++i) {
                data[i] = (short)((levelData[pos++] & 0xFF) + (levelData[pos++] << 8));
            }
            GameActor gameActor;
            if ((gameActor = new GameActor(data)).kind != 0) {
                gameActor.recordIndex = record++;
                if (!restore) {
                    GameCanvas.saveObjectState(gameActor, record - 1);
                    for (int i = 0; i < maxObjects; ++i) {
                        objectIndexState[i] = 0;
                    }
                } else {
                    // On restore, a record whose saved state byte is -1 is not rebuilt, except for
                    // kinds 38 and 9.
                    if (objectState[(record - 1) * 14] == -1 && gameActor.kind != 38 && gameActor.kind != 9) continue;
                    gameActor.state = objectState[(record - 1) * 14];
                    gameActor.frame = objectState[(record - 1) * 14 + 1];
                    gameActor.x = GameCanvas.readShort(objectState, (record - 1) * 14 + 2);
                    gameActor.y = GameCanvas.readShort(objectState, (record - 1) * 14 + 4);
                    gameActor.health = GameCanvas.readInt(objectState, (record - 1) * 14 + 6);
                    gameActor.flags = GameCanvas.readInt(objectState, (record - 1) * 14 + 10);
                }
            }
            // Kind 0 records get no snapshot and become the player; any further kind-0 record is
            // dropped.
            if (gameActor.kind == 0) {
                if (player != null) continue;
                player = gameActor;
                continue;
            }
            GameCanvas.registerObject(gameActor);
            objects[objectCount - 1].recordIndex = record - 1;
        }
    }

    /**
     * Runs GameActor.reset, then empties all slots and the free list and drops the player and the
     * anchor.
     */
    private static void clearObjects() {
        int i;
        GameActor.reset();
        for (i = 0; i < objectCount; ++i) {
            if (objects[i] == null) continue;
            objects[i].clearBounds();
            objects[i] = null;
        }
        objectCount = 0;
        freeCount = 0;
        player = null;
        cameraAnchor = null;
    }

    /**
     * One loader step per frame, keyed on tickCount from 1 to 20; it returns true only after step
     * 20 builds the actors. An exception makes a step return false, and the next frame moves on to
     * the next step.
     */
    private static boolean loadStep() {
        try {
            if (tickCount == 1) {
                return false;
            }
            if (tickCount == 2) {
                // On the first level of a fresh save, byte 8 is set in memory, so later menu
                // returns use group 3.
                if (saveData[8] == 0 && levelCount == 1) {
                    GameCanvas.writeByte(saveData, 8, 1);
                }
                GameCanvas.stopSound();
                GameCanvas.ensureBuffer();
                return false;
            }
            if (tickCount == 3) {
                GameCanvas.loadTextTable(1 + levelIndex);
                return false;
            }
            if (tickCount == 4) {
                // Pack entries for level i: i for the front layer, 6 + 3i for actors, 7 + 3i for
                // collision and 8 + 3i for the back layer. A layer that is already loaded is kept.
                GameCanvas.openResource(levelResourceNames[levelIndex]);
                if (frontTileData == null) {
                    frontTileData = GameCanvas.loadMapLayer(levelIndex + 0);
                    mapStride = mapWidth;
                }
                if (collisionMap == null) {
                    collisionMap = GameCanvas.loadMapLayer(7 + levelIndex * 3);
                }
                if (backTileData == null) {
                    backTileData = GameCanvas.loadMapLayer(8 + levelIndex * 3);
                }
                worldWidth = mapWidth << 3;
                worldHeight = mapHeight << 3;
                GameCanvas.closeStream();
                // Empty collision cells, -1 as a byte, become 0.
                for (int i = 0; i < collisionMap.length; ++i) {
                    if (collisionMap[i] != -1) continue;
                    collisionMap[i] = 0;
                }
                return false;
            }
            // Ticks 5 and 6 load the back and front tilesets from pack /6; ticks 7 and 8 only
            // collect garbage.
            if (tickCount < 9) {
                int tileset;
                int step = tickCount - 5;
                if (step == 0) {
                    GameCanvas.openResource("/6");
                    backTiles = GameCanvas.loadSprite(tileset = tilesetIds[levelIndex << 1], tilesetModes[tileset]);
                } else {
                    if (step == 1) {
                        frontTiles = GameCanvas.loadSprite(tileset = tilesetIds[(levelIndex << 1) + 1], tilesetModes[tileset]);
                        GameCanvas.closeStream();
                    }
                }
                System.gc();
                return false;
            }
            if (tickCount == 9) {
                GameCanvas.openResource(levelResourceNames[levelIndex]);
                levelData = GameCanvas.readResource(6 + levelIndex * 3);
                GameCanvas.closeStream();
                // The last level starts with its boss fields reset, as in startLevel.
                if (levelIndex == 5) {
                    GameActor.bossFight = false;
                    flickerEnabled = false;
                    GameActor.spawnReady = true;
                    GameActor.bossCamera = false;
                    GameActor.chargeLevel = 0;
                    GameActor.chargeTarget = 10;
                }
                return false;
            }
            if (tickCount == 10) {
                GameCanvas.openResource("/2");
                return false;
            }
            // Ticks 11 to 18 load pack /2 entries 0 to 7 into spriteBank slots 3 to 10. Slot 4 is
            // skipped in the last level and slot 10 in the others. Example: tick 13 loads entry 2
            // into slot 5.
            if (tickCount < 19) {
                int entry = tickCount - 11;
                int slot = entry + 3;
                if (levelIndex == 5 && slot == 4 || levelIndex != 5 && slot == 10) {
                    return false;
                }
                spriteBank[slot] = GameCanvas.loadSprite(entry, spriteModes[slot]);
                return false;
            }
            if (tickCount == 19) {
                GameCanvas.closeStream();
                return false;
            }
            if (tickCount == 20) {
                GameActor.reset();
                GameCanvas.loadObjects(false);
                return true;
            }
            return false;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Frees everything loadStep built for the level, including its text table. The tilesets must
     * be loaded, since they are released without a null check.
     */
    private static void unloadLevel() {
        int slot;
        GameCanvas.clearObjects();
        for (slot = 10; slot >= 3; --slot) {
            if (spriteBank[slot] == null) continue;
            spriteBank[slot].release();
            spriteBank[slot] = null;
        }
        levelData = null;
        frontTiles.release();
        frontTiles = null;
        backTiles.release();
        backTiles = null;
        frontTileData = null;
        collisionMap = null;
        backTileData = null;
        System.gc();
        int table = 1 + levelIndex;
        for (int i = textTables[table].length - 1; i >= 0; --i) {
            GameCanvas.textTables[table][i] = null;
        }
        textTables[table] = null;
        System.gc();
    }

    /**
     * With restore true, the level restarts from the object snapshot, and from the checkpoint when
     * save byte 14 is set. The checkpoint supplies position, facing, and scores 0, 2 and 3 from
     * save bytes 16 to 30, with the time stored in seconds. scores[1] is counted up first and
     * survives both branches. With restore false, the level starts clean and the checkpoint is
     * cleared.
     */
    private static void startLevel(boolean restore) {
        GameCanvas.stopSound();
        GameCanvas.clearObjects();
        savedTimer = 0;
        messageRemaining = 0;
        messageTimer = 0;
        messageIndex = -1;
        panelTarget = 0;
        messageRemaining = -1;
        currentMessage = null;
        if (levelIndex == 5) {
            GameActor.bossFight = false;
            flickerEnabled = false;
            GameActor.spawnReady = true;
            GameActor.bossCamera = false;
            GameActor.chargeLevel = 0;
            GameActor.chargeTarget = 10;
        }
        System.gc();
        GameCanvas.loadObjects(restore);
        if (restore) {
            GameCanvas.incScore(1);
            if (GameCanvas.readShort(saveData, 14) != 0) {
                player.x = GameCanvas.readShort(saveData, 16);
                player.y = GameCanvas.readShort(saveData, 18);
                player.facingLeft = GameCanvas.readShort(saveData, 20) == 1;
                scores[0] = GameCanvas.readShort(saveData, 26);
                scores[2] = GameCanvas.readShort(saveData, 28);
                scores[3] = GameCanvas.readShort(saveData, 30) * 1000;
            } else {
                int restarts = scores[1];
                GameCanvas.resetScores();
                scores[1] = restarts;
            }
        } else {
            GameCanvas.resetScores();
            GameCanvas.writeShort(saveData, 14, (short)0);
        }
        GameCanvas.resetCamera();
        GameCanvas.clearMessages();
        panelOffset = 160;
        panelTarget = 0;
        GameCanvas.setScreen(8);
        if (levelIndex < 4) {
            GameCanvas.playSound(1);
        } else {
            GameCanvas.playSound(2);
        }
    }

    /**
     * Reads a layer entry whose first two bytes are its width and height in tiles; the remaining
     * length - 2 bytes are the layer. Every layer overwrites mapWidth and mapHeight.
     */
    private static byte[] loadMapLayer(int entry) throws IOException {
        byte[] layer;
        int length = GameCanvas.seekResource(entry);
        mapWidth = GameCanvas.readByte() & 0xFF;
        mapHeight = GameCanvas.readByte() & 0xFF;
        GameCanvas.readFully(layer = new byte[length - 2], 0, layer.length);
        return layer;
    }

    /**
     * Cells outside the map report 18.
     */
    public static int getCollision(int col, int row) {
        if (col < 0 || col >= mapWidth || row < 0 || row >= mapHeight) {
            return 18;
        }
        if (row < 0) {
            return 0;
        }
        return collisionMap[col + row * mapWidth];
    }

    /**
     * Writes outside the map are ignored.
     */
    public static void setCollision(int col, int row, int value) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) {
            return;
        }
        collisionMap[col + row * mapWidth] = (byte)value;
    }

    /**
     * Reads entry entry of the pack currently open, so openResource must come first.
     */
    private static SpriteSet loadSprite(int entry, byte mode) throws IOException {
        SpriteSet sprite = new SpriteSet();
        sprite.load(GameCanvas.readResource(entry), 0, mode);
        System.gc();
        return sprite;
    }

    public static SpriteSet getSprite(int slot) {
        return spriteBank[slot];
    }

    /**
     * Entry layout: 6 header bytes are skipped, then a big-endian short count, then count strings
     * in DataInputStream's modified UTF-8. The array is stored before reading, so a parse error
     * leaves the remaining entries null, which getText turns into empty strings.
     */
    private static void loadTextTable(int table) throws IOException {
        GameCanvas.openResource("/5");
        byte[] data = GameCanvas.readResource(table);
        GameCanvas.closeStream();
        if (data != null) {
            try {
                InputStream input = new ByteArrayInputStream(data);
                DataInputStream dataInputStream = new DataInputStream(input);
                dataInputStream.skip(6L);
                short count = dataInputStream.readShort();
                textTables[table] = new String[count];
                for (int i = 0; i < count; ++i) {
                    GameCanvas.textTables[table][i] = dataInputStream.readUTF();
                }
                dataInputStream.close();
                input.close();
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * index must be within the table's length; only null tables and null entries are tolerated.
     */
    private static String getText(int table, int index) {
        if (textTables[table] == null) {
            return "";
        }
        if (textTables[table][index] == null) {
            return "";
        }
        return textTables[table][index];
    }

    /**
     * Little-endian writers that return the position after the value. Example: writeShort of
     * 0x1234 stores 0x34, then 0x12.
     */
    static int writeByte(byte[] data, int pos, int value) {
        data[pos++] = (byte)value;
        return pos;
    }

    static int writeShort(byte[] data, int pos, short value) {
        data[pos++] = (byte)value;
        data[pos++] = (byte)(value >>> 8);
        return pos;
    }

    private static int writeInt(byte[] data, int pos, int value) {
        data[pos++] = (byte)value;
        data[pos++] = (byte)(value >>> 8);
        data[pos++] = (byte)(value >>> 16);
        data[pos++] = (byte)(value >>> 24);
        return pos;
    }

    /**
     * The short cast sign-extends: bytes FF FF read as -1.
     */
    private static short readShort(byte[] data, int pos) {
        return (short)(data[pos++] & 0xFF | (data[pos] & 0xFF) << 8);
    }

    private static int readInt(byte[] data, int pos) {
        return data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF) << 16 | (data[pos] & 0xFF) << 24;
    }

    /**
     * Opening the path already recorded does nothing, even after closeStream, because closeStream
     * keeps resourcePath; seekResource then reopens the stream on demand. A new pack starts with
     * two little-endian shorts, the total entry count and the segment count, then one start index
     * per segment, then segment 0's offsets.
     */
    private static void openResource(String path) throws IOException {
        if (resourcePath != null && path.compareTo(resourcePath) == 0) {
            return;
        }
        if (resourceStream != null) {
            GameCanvas.closeStream();
        }
        resourcePath = path;
        // The paths start with a slash, so getResourceAsStream resolves them from the root of the
        // application's resources, whatever class it is called on.
        resourceStream = path.getClass().getResourceAsStream(resourcePath);
        tableEnd = (short)GameCanvas.readUnsignedShort();
        segmentStarts = new short[segmentCount = (short)GameCanvas.readUnsignedShort()];
        for (int i = 0; i < segmentCount; ++i) {
            segmentStarts[i] = (short)GameCanvas.readUnsignedShort();
        }
        segmentIndex = 0;
        GameCanvas.loadOffsets();
    }

    /**
     * Reads count + 1 four-byte little-endian offsets, where count is the number of entries in the
     * current segment, so entry n spans offsets n to n + 1. Example: segmentStarts 0 and 10 with
     * tableEnd 25 give 11 offsets for segment 0 and 16 for segment 1.
     */
    private static void loadOffsets() throws IOException {
        int count;
        count = segmentIndex == segmentCount - 1 ? tableEnd - segmentStarts[segmentIndex] : segmentStarts[segmentIndex + 1] - segmentStarts[segmentIndex];
        offsetTable = new int[count + 1];
        for (int i = 0; i < count + 1; ++i) {
            GameCanvas.offsetTable[i] = GameCanvas.readByte() & 0xFF | (GameCanvas.readByte() & 0xFF) << 8 | (GameCanvas.readByte() & 0xFF) << 16 | (GameCanvas.readByte() & 0xFF) << 24;
        }
    }

    /**
     * Closing resets streamPos to 0 but keeps resourcePath and the offsets.
     */
    private static void closeStream() throws IOException {
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
        }
        streamPos = 0;
        System.gc();
    }

    /**
     * Positions the stream at the start of an entry and returns the entry's length. Offsets in
     * offsetTable are absolute byte positions within the current segment file. A backward seek
     * therefore reopens the file and skips from zero. A forward seek skips only the difference
     * from streamPos, because the stream can only be read forward.
     */
    private static int seekResource(int entry) throws IOException {
        int segment;
        int length;
        // Picks the last segment whose first entry index is at most entry. segmentStarts must be
        // ascending and must start at or below entry, or segment ends at -1.
        for (segment = segmentCount - 1; segment >= 0 && segmentStarts[segment] > entry; --segment) {
        }
        // A segment change loads the new segment's offsets. The file is the base path for segment
        // 0 and the path plus a dot and N for segment N. Segment 0 first rereads its header, so
        // streamPos keeps matching the absolute offsets.
        if (segmentIndex != segment) {
            segmentIndex = segment;
            GameCanvas.closeStream();
            if (segmentIndex == 0) {
                resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
                GameCanvas.readUnsignedShort();
                GameCanvas.readUnsignedShort();
                for (int i = 0; i < segmentCount; ++i) {
                    GameCanvas.readUnsignedShort();
                }
            } else {
                resourceStream = resourcePath.getClass().getResourceAsStream(new StringBuffer().append(resourcePath).append(".").append(segmentIndex).toString());
            }
            GameCanvas.loadOffsets();
        } else if (resourceStream == null) {
            if (segmentIndex == 0) {
                resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
            } else {
                resourceStream = resourcePath.getClass().getResourceAsStream(new StringBuffer().append(resourcePath).append(".").append(segmentIndex).toString());
            }
        }
        // The byte at the entry's offset is read and dropped, so length excludes it. Example:
        // offsets 100 and 150 give a 49-byte entry starting at byte 101.
        int index = entry - segmentStarts[segmentIndex];
        int skip = offsetTable[index];
        length = offsetTable[index + 1] - offsetTable[index] - 1;
        if (streamPos != skip) {
            if (streamPos > skip) {
                GameCanvas.closeStream();
                if (segmentIndex == 0) {
                    resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
                } else {
                    resourceStream = resourcePath.getClass().getResourceAsStream(new StringBuffer().append(resourcePath).append(".").append(segmentIndex).toString());
                }
            } else {
                skip -= streamPos;
            }
            GameCanvas.skipBytes(skip);
        }
        GameCanvas.readByte();
        return length;
    }

    private static byte[] readResource(int entry) throws IOException {
        byte[] data;
        int length = GameCanvas.seekResource(entry);
        GameCanvas.readFully(data = new byte[length], 0, data.length);
        return data;
    }

    /**
     * Skips by reading, 256 bytes at a time. Example: 600 reads 256, 256 and 88.
     */
    private static void skipBytes(int count) throws IOException {
        int left;
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (left = count; left > 256; left -= 256) {
            GameCanvas.readFully(skipBuffer, 0, 256);
        }
        if (left > 0) {
            GameCanvas.readFully(skipBuffer, 0, left);
        }
    }

    /**
     * Only bytes actually read advance streamPos; at the end of the stream, -1 is returned as is.
     */
    private static int readByte() throws IOException {
        int value;
        if ((value = resourceStream.read()) >= 0) {
            ++streamPos;
        }
        return value;
    }

    private static int readUnsignedShort() throws IOException {
        return GameCanvas.readByte() & 0xFF | (GameCanvas.readByte() & 0xFF) << 8;
    }

    /**
     * Loops until length bytes are in, since read may return fewer, then adds them to streamPos.
     */
    private static int readFully(byte[] buffer, int offset, int length) throws IOException {
        int pos = 0;
        int left = length;
        while (left > 0) {
            int read = resourceStream.read(buffer, pos, left);
            left -= read;
            pos += read;
        }
        streamPos += length;
        return length;
    }

    private static String getMenuText(int group, int item) {
        return GameCanvas.getText(0, menuLayout[group][item]);
    }

    /**
     * Group 2 draws a heading and one line per unlocked level, made of the label and the level
     * number. Other groups draw one line per menuLayout entry, starting at y. The selected line is
     * wrapped in {>} and {<}, the sound item shows its state, and frames 13 and 14 of
     * spriteBank[1] sit above and below the list.
     */
    private static void drawMenu(int group, int x, int y) {
        int levelY;
        String label;
        int level;
        if (group == 2) {
            levelY = 45;
            GameCanvas.textRenderer.setFont(1);
            GameCanvas.textRenderer.drawString(GameCanvas.currentGraphics, GameCanvas.getText(0, 20), 64, 20, Graphics.TOP | Graphics.HCENTER);
            GameCanvas.spriteBank[1].drawFrame(GameCanvas.currentGraphics, 13, 0, 64, 35, 0, 0, 0);
            GameCanvas.textRenderer.setFont(0);
            for (level = 0; level < levelCount; ++level) {
                label = new StringBuffer().append(GameCanvas.getMenuText(group, 0)).append(level + 1).toString();
                if (menuCursor == level) {
                    label = new StringBuffer().append("{>}").append(label).append("{<}").toString();
                }
                GameCanvas.textRenderer.drawString(GameCanvas.currentGraphics, label, 64, levelY, Graphics.TOP | Graphics.HCENTER);
                levelY += 14;
            }
            GameCanvas.spriteBank[1].drawFrame(GameCanvas.currentGraphics, 14, 0, 64, levelY, 0, 0, 0);
            GameCanvas.drawSoftKeys(GameCanvas.getText(0, 27), GameCanvas.getText(0, 24));
        } else {
            GameCanvas.spriteBank[1].drawFrame(GameCanvas.currentGraphics, 13, 0, 64, y - 10, 0, 0, 0);
            int item = 0;
            while (item < menuLayout[group].length) {
                label = GameCanvas.getMenuText(group, item);
                GameCanvas.textRenderer.setFont(0);
                if (menuCursor == item) {
                    label = new StringBuffer().append("{>}").append(label).toString();
                }
                if (menuLayout[group][item] == 31) {
                    label = new StringBuffer().append(label).append(":").append(soundEnabled ? GameCanvas.getText(0, 29) : GameCanvas.getText(0, 30)).toString();
                }
                if (menuCursor == item) {
                    label = new StringBuffer().append(label).append("{<}").toString();
                }
                GameCanvas.textRenderer.drawString(GameCanvas.currentGraphics, label, 64, y, Graphics.TOP | Graphics.HCENTER);
                y += 14;
                ++item;
            }
            GameCanvas.spriteBank[1].drawFrame(GameCanvas.currentGraphics, 14, 0, 64, y, 0, 0, 0);
            if (!confirmOpen) {
                GameCanvas.drawStatusBar();
            }
        }
    }

    /**
     * Up (16388: key code -1 or key 2) adds count - 1, which steps back one modulo count without
     * going negative. Down (33024: key code -2 or key 8) adds one. Example: count 7 with cursor 0,
     * up gives 6.
     */
    private static void moveMenuCursor(int count) {
        if (count <= 0) {
            return;
        }
        if (GameCanvas.isKeyPressed(16388)) {
            menuCursor += count - 1;
            needRedraw = true;
        } else if (GameCanvas.isKeyPressed(33024)) {
            ++menuCursor;
            needRedraw = true;
        }
        menuCursor = menuCursor % count;
    }

    /**
     * With write false, record 1 is read into saveData, and saveData is left as it is when no
     * record exists. With write true, all 200 bytes are added as a record or replace record 1. Any
     * error is ignored.
     */
    public static void saveProgress(boolean write) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("/assassin.sav", true);
            if (recordStore.getNumRecords() <= 0) {
                if (write) {
                    recordStore.addRecord(saveData, 0, 200);
                } else {
                    recordStore.closeRecordStore();
                    return;
                }
            } else if (write) {
                recordStore.setRecord(1, saveData, 0, 200);
            } else {
                recordStore.getRecord(1, saveData, 0);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
        }
    }

    /**
     * One bit per key: digit n gives 1 << n, pound gives 1024 and star 2048. The negative codes -1
     * to -7 get bits from 4096 to 262144. Unmapped codes give 0 and so have no effect.
     */
    private static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -7:
                return 262144;
            case -6:
                return 131072;
            case -5:
                return 65536;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case Canvas.KEY_POUND:
                return 1024;
            case Canvas.KEY_STAR:
                return 2048;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 32;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Each press of the expected key advances the sequence, and any other press restarts it. It
     * returns true once, when the fourth key lands.
     */
    private static boolean cycleSpecialKey() {
        // key sequence 1, 0, 2, 6 completes the combination
        if (GameCanvas.isKeyPressed(specialKeyState)) {
            if (specialKeyState == 2) {
                specialKeyState = 1;
            } else if (specialKeyState == 1) {
                specialKeyState = 4;
            } else if (specialKeyState == 4) {
                specialKeyState = 64;
            } else if (specialKeyState == 64) {
                specialKeyState = 2;
                return true;
            }
        } else if (GameCanvas.anyKeyPressed()) {
            specialKeyState = 2;
        }
        return false;
    }

    /**
     * A press enters this frame's pressed set, this frame's held view and the mask of keys still
     * down. Presses arrive from the platform between frames.
     */
    final protected void keyPressed(int keyCode) {
        keysPressedNow |= GameCanvas.mapKeyCode(keyCode);
        keysHeld |= keysPressedNow;
        keysHeldMask |= keysPressedNow;
    }

    /**
     * A release clears the key only from the mask of keys still down; keysHeld keeps it until the
     * frame latch.
     */
    final protected void keyReleased(int keyCode) {
        keysReleasedNow |= GameCanvas.mapKeyCode(keyCode);
        keysHeldMask &= ~keysReleasedNow;
    }

    public static boolean isKeyHeld(int keys) {
        if ((keysHeld & keys) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPressed(int keys) {
        if ((keysDown & keys) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests the keys released during the previous frame.
     */
    public static boolean wasKeyReleased(int keys) {
        if ((keysReleasedPrev & keys) != 0) {
            return true;
        }
        return false;
    }

    public static boolean anyKeyPressed() {
        if (keysDown != 0) {
            return true;
        }
        return false;
    }

    /**
     * Resets all key state, so a key that is still down counts again only after a new press.
     */
    public static void clearKeys() {
        keysReleasedPrev = keysPressedNow = keysReleasedNow = keysDown = keysHeld = keysHeldMask = 0;
    }

    /**
     * Loads seven clips from pack /7 into memory. An exception stops the loading and leaves the
     * later clips null.
     */
    private static void loadSounds() {
        try {
            GameCanvas.openResource("/7");
            soundData = new byte[7][];
            for (int i = 0; i < 7; ++i) {
                soundData[i] = GameCanvas.readResource(i);
            }
            GameCanvas.closeStream();
            currentSound = -1;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Ignored when sound is off or the track is negative. While track 0, 1 or 2 plays within its
     * minimum time, every request is dropped; afterwards a new clip replaces it. Example: with
     * track 1 started 5000 ms ago and a 14000 ms minimum, the request is ignored. Starting track
     * 0, 1 or 2 records its start time.
     */
    static void playSound(int track) {
        if (!soundEnabled || track < 0) {
            return;
        }
        // music tracks keep playing until their minimum duration has passed
        if (currentSound < 3 && soundClip != null) {
            if (System.currentTimeMillis() - lastSoundTime < soundCooldown[currentSound]) {
                return;
            }
            lastSoundTime = -1L;
        }
        if (track < 3 && lastSoundTime == -1L) {
            lastSoundTime = System.currentTimeMillis();
        }
        GameCanvas.stopSound();
        try {
            soundClip = new AudioClip(3, soundData[track], 0, soundData[track].length);
            soundClip.play(1, 5);
        }
        catch (Exception exception) {
        }
        currentSound = track;
    }

    /**
     * Stopping also clears the start time, so the minimum applies only to a clip that has not been
     * stopped.
     */
    private static void stopSound() {
        if (currentSound >= 0 && soundClip != null) {
            soundClip.stop();
            lastSoundTime = -1L;
            soundClip = null;
            currentSound = -1;
        }
    }

}
