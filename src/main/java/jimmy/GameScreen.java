/*
 * Runs the game as a MIDP canvas whose own thread loops over a state machine covering menus,
 * load/save, highscores, help, ready, play, secret areas, level clear, game over, name entry and
 * win screens. setState does the one-off drawing and setup for each state. run() then calls that
 * state's per-frame update, flushes the buffer and sleeps out the rest of frameDelay. During play,
 * playFrame moves bouncers, level objects and the player through LevelManager and LevelMap, then
 * paints the LayerManager, the HUD and any fade overlay; a finished fade switches to a pending
 * state. Savegames (21-byte records) and the highscore table (one 160-byte record) share one
 * RecordStore and are told apart only by record length.
 */
package jimmy;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {

    public static final int SECONDS_PER_MINUTE = 60;
    /** time in seconds to finish a level */
    public static final int LEVEL_SECONDS = 3 * SECONDS_PER_MINUTE;
    /** points required to get an extra life */
    public static final int EXTRA_LIFE_POINTS = 25000;
    /** number of fruits/items to collect before getting an extra life */
    public static final int ITEMS_PER_LIFE = 50;
    /**
     * Tiles are 16 pixels square, which is why pixel and tile coordinates are converted with
     * shifts by 4 throughout.
     */
    public static final int TILE_WIDTH = 16;
    public static final int TILE_HEIGHT = 16;
    /**
     * Ten entries of a 10-byte name plus a 6-digit score give 160 bytes; this length is also what
     * the record filters use to tell the highscore record from savegames.
     */
    public static final int HIGHSCORE_RECORD_SIZE = 160;
    /**
     * Used as the "no state" marker in setState and as the "no qualifying slot" result of
     * findHighScoreSlot.
     */
    public static final int NONE = -1;
    /** game state for menu */
    public static final int STATE_MENU = 0;
    /** game state for options screen */
    public static final int STATE_OPTIONS = 2;
    /** game state for load screen */
    public static final int STATE_LOAD = 3;
    /** game state for save screen */
    public static final int STATE_SAVE = 4;
    /** game state for show highscores screen */
    public static final int STATE_HIGHSCORES = 5;
    /** game state for show help screen */
    public static final int STATE_HELP = 6;
    /** game state for starting new game */
    public static final int STATE_NEW_GAME = 7;
    /** game state for ready screen */
    public static final int STATE_READY = 8;
    /** game state for playing level */
    public static final int STATE_PLAYING = 9;
    /** game state for switching between the level and a secret area */
    public static final int STATE_SECRET = 10;
    /** game state for continuing after losing a life */
    public static final int STATE_TIME_BONUS = 11;
    /** game state for level cleared */
    public static final int STATE_LEVEL_CLEAR = 12;
    /** game state for game over screen */
    public static final int STATE_GAME_OVER = 13;
    /** game state for entering a new highscore */
    public static final int STATE_NEW_HIGHSCORE = 14;
    /** game state for game won screen */
    public static final int STATE_WIN = 15;
    /** game state for saved screen */
    public static final int STATE_SAVED = 16;
    /** game state for save error screen */
    public static final int STATE_SAVE_ERROR = 17;
    // text draw styles
    public static final int TEXT_STYLE_DIM = 2;
    public static final int TEXT_STYLE_BRIGHT = 4;
    public static final int TEXT_STYLE_HIGHLIGHT = 5;
    public static final int TEXT_STYLE_SHADOW = 6;
    public static final int TEXT_STYLE_PLAIN = 1;
    public static final int TEXT_STYLE_OUTLINE = 3;
    public static final int TEXT_STYLE_CURSOR = 5;
    /**
     * When true, clearing the first level counts as winning the game and the win screen shows
     * different text.
     */
    private boolean trialVersion = false;
    /**
     * Target milliseconds per loop iteration; the options screen changes it by 5 per press with a
     * floor of 0, and larger values make the game slower.
     */
    private int frameDelay = 60;
    private boolean running;
    /**
     * Wall-clock time at which the level timer runs out; timeLeft is derived from it every painted
     * frame, and it is rebuilt from timeLeft whenever play resumes so paused time is not counted.
     */
    private long deadlineMillis;
    private int state;
    private int tickCount;
    private int score;
    /**
     * Frames since the last item spawned; fewer than 16 makes the next item continue the scoring
     * chain.
     */
    private int idleTicks;
    private int livesLeft;
    /**
     * Items collected toward the next extra life; cleared on each death and after every
     * ITEMS_PER_LIFE items.
     */
    private int itemCount = 0;
    /**
     * Position in the quick-collection chain, 0 to 8, which scales the item score and picks the
     * popup kind.
     */
    private int animFrame;
    private int scratch;
    private int savesLeft;
    /**
     * True while the player is inside a secret area; the STATE_SECRET setup toggles it.
     */
    private boolean secretMode;
    /**
     * Tile coordinates of the entrance cell that triggered the secret.
     */
    private int secretX;
    private int secretY;
    /**
     * Low 16 bits of the tile link, used as the target tile x when entering the secret.
     */
    private int secretTarget;
    /**
     * High bits of the tile link, used as the target tile y.
     */
    private int secretExtra;
    /**
     * State that finishFade switches to once the current fade ends; -1 means none.
     */
    private int pendingState;
    private int frameDeadline;
    /**
     * While true, playFrame stops calling updateSprites, so the world is frozen during a fade that
     * leads to another state.
     */
    private boolean transitionDone;
    private boolean fullscreen = true;
    private boolean soundOn = false;
    /**
     * Cycles 0 to 2 to choose which pair of sparkle kinds spawnSparkle uses.
     */
    private int flashIndex = 0;
    private int menuCenterX = 70;
    private int menuHeight = 100;
    private PlayerSprite player;
    private LayerManager layers;
    private TiledLayer groundLayer;
    private TiledLayer overlayLayer;
    private ImageAssets images;
    private LevelManager levelManager;
    /**
     * Level map that holds the level number, horizontal scroll, tiles, checkpoints and secret
     * links.
     */
    private LevelMap camera;
    /**
     * Seconds left on the level timer; saved into savegames and turned into bonus points on level
     * clear.
     */
    private int timeLeft;
    /** buffer used for logging. */
    public StringBuffer logBuffer;
    SoundManager sound;
    Vector savedRecords; // loaded list of savegame records of type SaveCode. used in the states STATE_LOAD and STATE_SAVE;
    /**
     * Counter shown on the level-clear screen; it rises by 10 each frame while the remaining
     * seconds count down.
     */
    private int bonusScore;
    private int fadeMode = MODE_IDLE;
    private int fadeColor;
    /**
     * Alpha of the fade overlay, 0 to 255, advanced by buildFadeBuffer each painted frame.
     */
    private int fadeAlpha = 0;
    /**
     * Frames left before finishFade runs; it is set to fadeSteps + 1 and checked for going below
     * zero.
     */
    private int fadeCounter;
    private int fadeSteps;
    private static final int MODE_IDLE = 0;
    private static final int MODE_FADE_IN = 1;
    private static final int MODE_FADE_OUT = 2;
    /**
     * Reused ARGB row for the fade overlay; it is reallocated only when its required length
     * changes.
     */
    int[] cBuffer;

    /**
     * Order matters here: LevelManager must exist before the LevelMap and the player, which take
     * it or its bouncers. LayerManager draws layers appended earlier on top, so the player sits
     * above the bouncers, then objects, then item tiles, then the block tiles.
     */
    public GameScreen(ImageAssets images, StringBuffer logBuffer) {
        // Passing true suppresses key event callbacks; all input is polled with getKeyStates.
        super(true);
        this.images = images;
        this.logBuffer = logBuffer;
        sound = new SoundManager(logBuffer);
        // Replaces the default highscore table if a stored 160-byte record exists.
        loadHighScores();
        setFullScreenMode(fullscreen);

        levelManager = new LevelManager(images, this);

        camera = new LevelMap(levelManager);

        groundLayer = new TiledLayer(LevelMap.MAP_WIDTH, LevelMap.MAP_HEIGHT,
                ImageAssets.getBlocksImage(), TILE_WIDTH, TILE_HEIGHT);
        overlayLayer = new TiledLayer(LevelMap.MAP_WIDTH, LevelMap.MAP_HEIGHT,
                ImageAssets.getItemsImage(), TILE_WIDTH, TILE_HEIGHT);


        Bouncer[] bubbles = levelManager.getBouncers();
        Sprite2[] objs = levelManager.getObjects();

        player = new PlayerSprite(this, images, bubbles);
        layers = new LayerManager();
        layers.append(player);
        for (int i = 0; i < bubbles.length; i++) {
            layers.append(bubbles[i]);
        }
        for (int i = 0; i < objs.length; i++) {
            layers.append(objs[i]);
        }
        layers.append(overlayLayer);
        layers.append(groundLayer);

        // setState sleeps 500 ms, so constructing the screen blocks for at least that long.
        setState(STATE_MENU);
    }

    /**
     * Starts the game loop on a new thread; stop only clears the flag, so the loop ends after its
     * current iteration.
     */
    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    /**
     * A large value makes idleTicks at least 16, so the next item spawned restarts the score chain
     * at 10 points.
     */
    private void resetIdle() {
        idleTicks = 9999;
    }

    /**
     * Returns a 5-element Vector indexed by save slot, with null for empty slots, or null if the
     * store cannot be opened. Records of any length other than 21 bytes are skipped, and so are
     * records SaveCode marks invalid. If two records claim the same slot, the one enumerated later
     * wins. A slot outside 0 to 4 throws, and the exception is logged; v is already assigned at
     * that point, so it is still returned.
     */
    private Vector loadSavedGames()
    {
        Vector v = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("MelonDezign", true);
            RecordFilter f = new RecordFilter() {

                public boolean matches(byte[] data) {
                    return data != null && data.length == 21;
                }
            };

            v = new Vector(5);
            // setSize fills all five positions with null so that setElementAt works for any slot
            // from 0 to 4.
            v.setSize(5);

            for (RecordEnumeration recEnum = rs.enumerateRecords(f, null, false);
                    recEnum.hasNextElement();) {
                int id = recEnum.nextRecordId();
                byte[] data = rs.getRecord(id);
                SaveCode saveGame = new SaveCode(data, id);
                if (saveGame.valid) {
                    // store Savegame in the vector at the correct index.
                    v.setElementAt(saveGame, saveGame.slot);
                }
            }
            rs.closeRecordStore();
            return v;
        } catch (Exception e) {
            logBuffer.append(new StringBuffer().append("Problem loading savegames ").append(e).append("\n").toString());
        }
        return v;
    }

    /**
     * A recordID of -1 means append a new record. If overwriting the given record fails, the
     * method falls back to adding a new record instead. It returns true only when one of the
     * writes completed, and closeStore runs in every case.
     */
    private boolean saveGameRecord(int recordID, byte[] data) {
        boolean done = false;

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("MelonDezign", true);
            // try overwriting recordID if one is given
            if (recordID != -1) {
                try {
                    rs.setRecord(recordID, data, 0, data.length);
                    done = true;
                } catch (Exception badRe) {
                    logBuffer.append(new StringBuffer().append("Problem overwriting savegame record ").append(recordID).append(" ").append(badRe).append("\n").toString());
                    recordID = -1; // reset to default value
                }
            }
            // if recordID is still -1 then recordID was invalid or didn't exist
            if (recordID == -1) {
                rs.addRecord(data, 0, data.length);
                done = true;
            }
        } catch (Exception e) {
            logBuffer.append(new StringBuffer().append("Problem saving game ").append(e).append("\n").toString());
        } finally {
            closeStore(rs);
        }
        return done;
    }
    /**
     * Default table, best first; each name is 10 characters and each score 6 digits, which
     * storeHighScores relies on to pack exactly 160 bytes.
     */
    String[][] highScores = {
        {"ALPHA.....", "050000"},
        {"BRAVO.....", "040000"},
        {"CHARLIE...", "030000"},
        {"DELTA.....", "020000"},
        {"ECHO......", "010000"},
        {"FOXTROT...", "005000"},
        {"GOLF......", "004000"},
        {"HOTEL.....", "003000"},
        {"INDIA.....", "002000"},
        {"JULIET....", "000000"}
    };

    /**
     * Reads only the first 160-byte record found. Entry i starts at byte i * 16, with its name in
     * the first 10 bytes and its score in the next 6. For example, entry 3 has its name at bytes
     * 48 to 57 and its score at bytes 58 to 63.
     */
    private void loadHighScores() {
        try {
            RecordStore rs = RecordStore.openRecordStore("MelonDezign", true);

            // the record filter that selects only the highscore record
            RecordFilter f = new RecordFilter() {

                public boolean matches(byte[] data) {
                    return (data != null && data.length == HIGHSCORE_RECORD_SIZE);
                }
            };
            // load the first highscore record found.
            RecordEnumeration recEnum = rs.enumerateRecords(f, null, false);
            if (recEnum.hasNextElement()) {
                byte[] data = recEnum.nextRecord();
                for (int i = 0; i < 10; i++) {
                    String name = new String(data, i * 16, 10);
                    String score = new String(data, i * 16 + 10, 6);
                    highScores[i][0] = name;
                    highScores[i][1] = score;
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            logBuffer.append(new StringBuffer().append("Problem loading HighScore ").append(e).append("\n").toString());
        }
    }

    /**
     * Deletes every 160-byte record, then appends one freshly packed record, so at most one
     * highscore record remains after a successful store. du walks the buffer sequentially, so the
     * packing is correct only while each name is 10 bytes and each score 6 bytes.
     */
    private void storeHighScores() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("MelonDezign", true);

            // the record filter that selects only the highscore record
            if (rs != null) {
                RecordFilter f = new RecordFilter() {

                    public boolean matches(byte[] data) {
                        return (data != null && data.length == HIGHSCORE_RECORD_SIZE);
                    }
                };
                // enumerate records and delete them all
                for (RecordEnumeration recEnum = rs.enumerateRecords(f, null, false);
                        recEnum.hasNextElement();) {
                    rs.deleteRecord(recEnum.nextRecordId());
                }
                int du = 0;
                byte data[] = new byte[HIGHSCORE_RECORD_SIZE];
                for (int i = 0; i < 10; i++) {
                    for (int h = 0; h < 2; h++) {
                        byte[] temp = highScores[i][h].getBytes();
                        for (int k = 0; k < temp.length; k++) {
                            data[du++] = temp[k];

                        }
                    }
                }
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            logBuffer.append(new StringBuffer().append("Problem storing highScore ").append(e).append("\n").toString());
        } finally {
            closeStore(rs);
        }
    }

    // closes a record store that was opened, also when writing to it failed
    private void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            logBuffer.append(new StringBuffer().append("Problem closing records ").append(e).append("\n").toString());
        }
    }

    /**
     * Each iteration fixes a deadline, runs the current state's update, flushes and sleeps until
     * the deadline. When the work takes longer than frameDelay, no sleep happens. Exceptions are
     * logged and the loop continues with the next iteration.
     */
    public void run() {
        resetIdle();
        while (running) {
            try {
                // calculate deadline
                long dl = System.currentTimeMillis() + frameDelay;
                Graphics g = getGraphics();
                switch (state) {
                    case STATE_MENU:
                        updateMenu();
                        break;
                    case STATE_OPTIONS:
                        updateOptions();
                        // falls through: fire returns to the menu

                    case STATE_HIGHSCORES:
                    case STATE_HELP:
                        if ((getKeyStates() & FIRE_PRESSED) != 0) {
                            setState(STATE_MENU);
                        }
                        break;
                    case STATE_LOAD:
                        updateLoadMenu();
                        break;
                    case STATE_SAVE:
                        updateSaveMenu();
                        break;
                    // Fire resumes play; the deadline is rebuilt from timeLeft, so 95 seconds left
                    // gives a deadline 95000 ms from now.
                    case STATE_READY:
                    case STATE_SAVED:
                    case STATE_SAVE_ERROR:
                        if ((getKeyStates() & FIRE_PRESSED) != 0) {
                            logBuffer.append("leave ready to game");
                            deadlineMillis = System.currentTimeMillis() + (timeLeft) * 1000;
                            setState(STATE_PLAYING);
                        }
                        break;
                    case STATE_PLAYING:
                        playFrame(g);
                        break;
                    // Each frame turns one remaining second into displayed bonus until timeLeft
                    // reaches 0. Only then does fire start the next level with a fresh timer. The
                    // real score for the remaining time was already added when this state was
                    // entered.
                    case STATE_LEVEL_CLEAR:
                        if (timeLeft > 0) {
                            // The level number has already been advanced by the setState setup, so
                            // subtracting 1 gives the level just cleared; its low 3 bits pick the
                            // text style.
                            int cc = (camera.getLevelNumber() - 1);
                            GraphicsUtil.drawShadowedText(g, new StringBuffer().append("BONUS ").append(bonusScore).toString(), getWidth(), getHeight(), true, cc & 7, 0);
                            bonusScore += 10;
                            timeLeft = Math.max(0, timeLeft - 1);
                            int m = timeLeft / SECONDS_PER_MINUTE;
                            int s = timeLeft % SECONDS_PER_MINUTE;
                            StringBuffer sb = new StringBuffer(4);
                            sb.append(m);
                            sb.append(':');
                            sb.append(GraphicsUtil.padNumber(s, 2));
                            GraphicsUtil.drawShadowedText(g, sb.toString(), getWidth(), getHeight(), true, cc, 2);
                        } else if ((getKeyStates() & FIRE_PRESSED) != 0) {
                            timeLeft = LEVEL_SECONDS;
                            setState(STATE_READY);
                        }
                        break;

                    // Fire goes to name entry only when the score beats a stored entry; otherwise
                    // it goes back to the menu.
                    case STATE_GAME_OVER:
                    case STATE_WIN:
                        if ((getKeyStates() & FIRE_PRESSED) != 0) {
                            if (findHighScoreSlot(score) != -1) {
                                setState(STATE_NEW_HIGHSCORE);
                            } else {
                                setState(STATE_MENU);
                            }
                        }
                        break;
                    case STATE_NEW_HIGHSCORE:
                        updateNameEntry();
                        break;
                }
                flushGraphics();

                // calculate remaining time
                dl -= System.currentTimeMillis();
                if (dl > 0) {
                    try {
                        Thread.sleep(dl);
                    } catch (InterruptedException ie) {
                    }
                }

            } catch (Exception e) {
                logBuffer.append(new StringBuffer().append("Exception in run() ").append(e).append("\n").toString());
            }
        }
    }

    /**
     * A timed-out level kills the player once; the dead check stops die from being called again on
     * every later frame.
     */
    public void playFrame(Graphics g) {
        if (!transitionDone) {
            updateSprites();
        }
        // Runs every frame, including frozen transition frames, before the playfield is painted.
        camera.restorePendingCells();
        if (System.currentTimeMillis() > deadlineMillis && !player.dead) {
            player.die();
        }
        paintPlayfield(g);
        idleTicks++;
    }

    /**
     * The playfield is 13 tiles, which is 208 pixels, tall. A taller screen centres it with topY
     * and clips below it. A shorter screen moves the LayerManager view window to follow the
     * player. For example, with h = 160 and the player at y = 150, bended = min(230, 208) = 208
     * and bY = 48, so world rows 48 to 207 are shown.
     */
    public void paintPlayfield(Graphics g) {
        int h = getHeight();
        int w = getWidth();
        int maxHeight = 16 * 13;
        int topY = 0;
        int bended = h;
        if (h > maxHeight) {
            // center the playfield vertically
            topY = (h - maxHeight) / 2;
            bended = topY + maxHeight;

            if (bended < getHeight()) {
                g.setClip(0, topY, w, bended - topY);
            }
        } else if (h < maxHeight) {
            // scroll vertically
            bended = Math.min(player.getY() + (h / 2), maxHeight);
            int bY = Math.max(0, bended - h);
            layers.setViewWindow(0, bY, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }
        // Negating scrollX shifts the world left by the scroll amount.
        layers.paint(g, -camera.scrollX, topY);
        // score display;
        g.drawImage(ImageAssets.getHeartImage(), 2, 1 + topY, Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.drawString(g, 14, topY + 1, new StringBuffer().append("").append(livesLeft).toString());

        g.drawImage(ImageAssets.getDiamondImage(), 2, 14 + topY, Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.drawString(g, 14, topY + 13, new StringBuffer().append("").append(itemCount).toString());
        GraphicsUtil.drawString(g, 0, topY + 1, new StringBuffer().append("").append(score).toString());
        // timeLeft is recomputed here from the deadline, so saves and the level-clear bonus use
        // the value from the last painted frame. For example, 61500 ms remaining gives 61 seconds,
        // shown as "1:01".
        timeLeft = (int) Math.max(0, (deadlineMillis - System.currentTimeMillis()) / 1000);
        int m = timeLeft / SECONDS_PER_MINUTE;
        int s = timeLeft % SECONDS_PER_MINUTE;
        StringBuffer sb = new StringBuffer(4);
        sb.append(m);
        sb.append(':');
        if (s < 10) {
            sb.append("0");
        }
        sb.append(s);
        GraphicsUtil.drawString(g, w - 40, topY + 1, sb.toString());


        if (fadeMode != MODE_IDLE) {
            // Only one row of pixels is built; a scan length of 0 makes drawRGB reuse that row for
            // every line of the covered area.
            int[] frgb = buildFadeBuffer(w, 1);
            g.drawRGB(frgb, 0, 0, 0, topY, w, bended - topY, true);
            // The counter starts at fadeSteps + 1 and finishFade runs once it drops below zero, so
            // a fade lasts fadeSteps + 2 painted frames; with 8 steps that is 10 frames.
            fadeCounter--;
            if (fadeCounter < 0) {
                finishFade();
            }
        }
    }

    /**
     * Fills the buffer with the fade colour at the current alpha, then advances alpha for the next
     * frame by 256 / fadeSteps, clamped to 0..255. With 8 steps, a fade-in draws alphas 0, 32, 64,
     * ... 224, then 255. fadeSteps must be positive. The returned buffer carries the alpha from
     * before the advance.
     */
    private int[] buildFadeBuffer(int w, int h) {
        if (cBuffer == null || cBuffer.length != w * h) {
            cBuffer = new int[w * h];
        }
        int colAndAlpha = fadeColor | (fadeAlpha << 24);
        for (int i = 0; i < cBuffer.length; i++) {
            cBuffer[i] = colAndAlpha;
        }

        if (fadeMode == MODE_FADE_IN) {
            fadeAlpha = Math.min(fadeAlpha + (0x100 / fadeSteps), 255);
        } else {
            fadeAlpha = Math.max(fadeAlpha - (0x100 / fadeSteps), 0);
        }
        return cBuffer;
    }

    /**
     * A fade-in starts fully transparent and becomes opaque, covering the playfield in the colour.
     * A fade-out starts opaque and clears.
     */
    private void startFade(int color, int durInTicks, boolean in) {
        fadeMode = (in) ? MODE_FADE_IN : MODE_FADE_OUT;
        fadeColor = color;
        fadeAlpha = (in) ? 0 : 0xff;
        fadeSteps = durInTicks;
        fadeCounter = 1 + fadeSteps;
    }

    private void startFadeThen(int s, int color, int durInTicks, boolean in) {
        pendingState = s;
        startFade(color, durInTicks, in);
    }

    /**
     * pendingState is cleared only after setState returns. A startFadeThen made during that
     * state's setup would therefore lose its pending state, which is why STATE_SECRET uses plain
     * startFade.
     */
    private void finishFade() {
        fadeMode = MODE_IDLE;
        if (pendingState >= 0) {
            setState(pendingState);
            pendingState = -1;
        }
    }

    /**
     * For each active bouncer, moves it, then tests it against each active object. A solid object
     * hit by a bouncer that has not landed makes it land, and a fruit is also scored, collected
     * and sparkled. Objects of the chaser kind instead pull nearby bouncers toward themselves.
     * After that the player moves, and then the objects move and are tested against the player.
     */
    public void updateSprites() {

        Bouncer[] bubbles = levelManager.getBouncers();
        Sprite2[] objs = levelManager.getObjects();

        for (int i = 0; i < bubbles.length; i++) {
            Bouncer b = bubbles[i];
            if (b.isActive()) {
                b.update(camera);

                for (int h = 0; h < objs.length; h++) {
                    Sprite2 obj = objs[h];
                    if (obj.isActive()) {
                        int x = obj.getX();
                        int y = obj.getY();
                        // collision test
                        if (obj.isSolid() && !b.hasLanded() && b.collidesWith(obj, true)) {
                            b.startLanding();
                            if (obj.isFruit()) {
                                // Fruit caught
                                addScore(obj.getPoints());
                                obj.collect();
                                spawnSparkle(x + (obj.getWidth() >> 1), y + (obj.getHeight() >> 1));
                            }
                        } else if (obj.getKind() == FrameData.TYPE_CHASER) {
                            // pull nearby bubbles towards this object
                            int bX = b.getX();
                            // Equivalent to sampling the bouncer 4 pixels below its top.
                            int bY = b.getY() + 8 - 4;
                            int width = 64;
                            // The pull area is a box reaching 64 pixels left and up of the object
                            // and 80 pixels right and down. Inside it, each axis gets a 1.8 push
                            // toward the object per frame, with a dead zone of ±2 horizontally and
                            // ±3 vertically.
                            if (bX > x - width && bX < x + width + 16
                                    && bY > y - width && bY < y + width + 16) {
                                double vX = 0;
                                double vY = 0;
                                if (bX < x - 2) {
                                    vX = 1.8;
                                } else if (bX > x + 2) {
                                    vX = -1.8;
                                }
                                if (bY < y - 3) {

                                    vY = 1.8;
                                } else if (bY > y + 3) {
                                    vY = -1.8;
                                }
                                b.velocityX += vX;
                                b.velocityY += vY;
                            }
                        }
                    }
                }
            }
        }
        player.update(camera, getKeyStates());
        // check collisions with levelobjects
        for (int h = 0; h < objs.length; h++) {
            Sprite2 obj = objs[h];
            if (!obj.isActive() || (secretMode && obj.getKind() != FrameData.TYPE_SPIKE)) {
                // skip inactive objects; in secret mode only objects of kind 50 are updated
                continue;
            }
            obj.update(camera);

            // Only solid objects not marked harmless kill the player on contact.
            if (!obj.harmless && obj.isSolid() && obj.collidesWith(player, true)) {
                // player touched a harmful object
                player.die();
            }
            // Objects more than 160 pixels left of the scroll position, at negative x, or below y
            // = 256 are hidden and deactivated so they stop updating and drawing.
            if (obj.getX() < camera.scrollX - 160 || obj.getX() < 0 || obj.getY() > 256) {
                obj.setVisible(false);
                obj.setActive(false);
            }
        }
    }

    /**
     * Losing the last life fades to black into game over. Otherwise the fade leads to
     * STATE_TIME_BONUS, which adds a minute and returns to the ready screen. For example,
     * livesLeft 1 drops to 0 and the game ends.
     */
    public void onDeath() {
        itemCount = 0;
        if (--livesLeft <= 0) {
            startFadeThen(STATE_GAME_OVER, 0x000000, 8, true);
        } else {
            startFadeThen(STATE_TIME_BONUS, 0x000000, 8, true);
        }
    }

    /**
     * Pixel coordinates become tiles with a shift by 4, so x = 100 gives tile 6. A link of 0 means
     * the tile has no secret. Otherwise the player state is saved, sprites freeze and a 3-step
     * white fade leads into STATE_SECRET.
     */
    public void onSecretFound(int x, int y) {
        x = x >> 4;
        y = y >> 4;
        int stXY = camera.getTileLink(x, y);
        if (stXY != 0) {
            secretX = x;
            secretY = y;
            player.saveState();
            transitionDone = true;
            secretTarget = stXY & 0xffff;
            // An arithmetic shift, so the upper half of the link becomes the target tile y.
            secretExtra = stXY >> 16;
            startFadeThen(STATE_SECRET, 0xffffff, 3, true);
        } else {
            System.out.println("Secret was not found in table ?!");
        }
    }

    /**
     * Reuses the same white fade into STATE_SECRET, whose setup toggles secretMode back off and
     * restores the player.
     */
    public void endSecret() {
        if (secretMode) {
            startFadeThen(STATE_SECRET, 0xffffff, 3, true);
            transitionDone = true;
        }
    }

    public boolean isSecretActive() {
        return secretMode;
    }

    /**
     * An item spawned within 16 frames of the previous one advances the chain, wrapping after 8.
     * Otherwise the chain restarts at 0. Points are (animFrame + 1) * 10, so the third quick item
     * in a row scores 30 and shows popup kind 22. Every 50th item also grants a life and resets
     * the count.
     */
    public void spawnItem(int x, int y) {

        if (idleTicks < 16) {
            animFrame++;
            if (animFrame >= 9) {
                animFrame = 0;
            }
        } else {
            animFrame = 0;
        }
        addScore((animFrame + 1) * 10);
        itemCount++;
        if (itemCount == ITEMS_PER_LIFE) {
            grantLife();
            itemCount = 0;
        }
        // When no object is available, the popup is skipped but scoring still happens.
        Sprite2 popup = levelManager.obtainObject();
        if (popup != null) {
            popup.setPosition(x, y);
            levelManager.activate(popup, 20 + animFrame);
        }


        playSound(SoundManager.SFX_ITEM);
        idleTicks = 0;
    }

    public void playSound(int index) {
        if (soundOn) {
            sound.playSfx(index);
        }
    }

    /**
     * Compares the number of whole EXTRA_LIFE_POINTS blocks before and after. For example, 24950 +
     * 100 = 25050 moves from 0 to 1 block and grants a life. An addition that crosses several
     * thresholds at once still grants only one life.
     */
    private void addScore(int s) {
        int c = score / EXTRA_LIFE_POINTS;
        score += s;
        // grant an extra life for every EXTRA_LIFE_POINTS points
        if ((score / EXTRA_LIFE_POINTS) > c) {
            grantLife();
        }
    }

    /**
     * The life popup appears offset 16 pixels right and 15 pixels down from the player.
     */
    public void grantLife() {
        livesLeft++;
        Sprite2 popup = levelManager.obtainObject();
        if (popup != null) {
            popup.setPosition(player.getX() + 16, player.getY() + 15);
            levelManager.activate(popup, LevelManager.LIFE_POPUP);
        }
        playSound(SoundManager.SFX_ITEM);
    }

    /**
     * Freezes sprites and fades to black over 8 steps into the level-clear state.
     */
    public void beginBonus() {
        transitionDone = true;
        startFadeThen(STATE_LEVEL_CLEAR, 0x000000, 8, true);
    }

    /**
     * Spawns two popups at the same point with kinds 29/30, 31/32 or 33/34, depending on
     * flashIndex. flashIndex advances only when the first popup could be obtained.
     */
    private void spawnSparkle(int x, int y) {
        Sprite2 sparkles = levelManager.obtainObject();
        if (sparkles != null) {
            sparkles.setPosition(x, y);
            levelManager.activate(sparkles, 29 + (flashIndex << 1));
            sparkles = levelManager.obtainObject();
            if (sparkles != null) {
                sparkles.setPosition(x, y);
                levelManager.activate(sparkles, 30 + (flashIndex << 1));
            }
            flashIndex++;
            if (flashIndex >= 3) {
                flashIndex = 0;
            }
        }
    }

    /**
     * The checkpoint position is packed with the tile x in the low 16 bits and the tile y above
     * them. For example, (5 << 16) | 12 puts the player at pixel (192, 80). The scroll starts 32
     * pixels left of the player, clamped at 0. Old sprites are removed before the tile layers are
     * refilled and objects are spawned across a screen width plus 64 pixels.
     */
    private void loadLevel(int checkpoint) {
        int stXY = camera.findCheckpoint(checkpoint);
        int x = (stXY & 0xffff) << 4;
        int y = (stXY >> 16) << 4;
        player.spawnAt(x, y);
        int cX = Math.max(x - 32, 0);

        // destroy all sprites
        levelManager.removeAll();
        camera.resetSpawnPoints(cX);
        // repaint tilemap & objects
        camera.fillLayers(groundLayer, overlayLayer);
        camera.spawnObjects(cX, getWidth() + 64);
    }

    /**
     * The new state is assigned only at the end, after its screen is drawn, so run() does nothing
     * for this state until its setup completes. Cases that chain to another state call setState
     * recursively and return, leaving the state chosen by the inner call.
     */
    public void setState(int newState) {
        int prevState = state;
        state = NONE; // set state to none to prevent two updates(playing and level cleared) from accessing at the same time.
        try {
            // let the states transit to make sure they don't starve from eachother.
            Thread.sleep(500);
        } catch (InterruptedException ie) {
        }
        // drop the key that led here, so that the new state doesn't take it as its own
        getKeyStates();
        Graphics g = getGraphics();
        int w = getWidth();
        int h = getHeight();
        int phases;
        switch (newState) {
            case STATE_MENU:
                // Returning to the menu clears the remaining saves and restarts the credit
                // scroller at its current line.
                savesLeft = 0;
                creditState = 0;
                menuIndex = 0;
                GraphicsUtil.drawCornerImage(g, w, h, 4);
                GraphicsUtil.drawShadowedText(g, "PLAY", w, h, false, 0, 2);
                GraphicsUtil.drawShadowedText(g, "SETTINGS", w, h, false, 0, 3);
                GraphicsUtil.drawShadowedText(g, "LOAD GAME", w, h, false, 0, 4);
                GraphicsUtil.drawShadowedText(g, "HIGHSCORES", w, h, false, 0, 5);
                GraphicsUtil.drawShadowedText(g, "INSTRUCTIONS", w, h, false, 0, 6);

                // Draws the selection marker beside the currently chosen menu row; updateMenu
                // erases it with an 11 by 10 checkerboard when it moves.
                GraphicsUtil.drawTitle(g, menuX(w), menuY(h, menuIndex));
                break;
            case STATE_OPTIONS:
                menuIndex = 0;
                GraphicsUtil.drawCornerImage(g, w, h, 6);
                paintOptions(g, w, h);
                break;
            case STATE_LOAD:
                GraphicsUtil.drawCornerImage(g, w, h, 2);

                GraphicsUtil.drawShadowedText(g, "LOAD GAME", w, h, false, 0, -4);
                showSaveList();
                break;

            case STATE_SAVE:
                // The save screen can only be entered from play; otherwise the previous state is
                // restored and nothing is drawn.
                if (prevState != STATE_PLAYING) {
                    state = prevState;
                    return;
                }
                GraphicsUtil.drawCornerImage(g, w, h, 2);
                GraphicsUtil.drawShadowedText(g, "SAVE GAME", w, h, false, 0, -4);
                GraphicsUtil.drawShadowedText(g, new StringBuffer().append("SAVES LEFT:").append(savesLeft).toString(), w, h, false, 0, 6);
                if (savesLeft > 0) {
                    showSaveList();
                } else {
                    GraphicsUtil.drawShadowedText(g, "ONLY 3 SAVEGAMES", w, h, false, 0, -1);
                    GraphicsUtil.drawShadowedText(g, "PER GAME", w, h, false, 0, 0);
                }
                break;

            case STATE_HIGHSCORES:
                GraphicsUtil.drawCornerImage(g, w, h, 5);

                // Shows as many entries as fit at 14 pixels per row, less two rows. For example, h
                // = 160 shows min(10, 9) = 9 entries centred around row 0.
                phases = Math.min(highScores.length, (h / 14) - 2);
                GraphicsUtil.drawShadowedText(g, "HIGHSCORES", w, h, false, 0, -(phases / 2) - 2);
                for (int i = 0; i < phases; i++) {
                    GraphicsUtil.drawShadowedText(g,
                            new StringBuffer().append(highScores[i][0]).append(" ").append(highScores[i][1]).toString(),
                            w, h, false, 0, (-(phases / 2)) + i);
                }
                GraphicsUtil.drawTitle(g, (w / 2) - 40, 1 + GraphicsUtil.getRowY(h, (phases / 2) + 1));
                GraphicsUtil.drawShadowedText(g, "EXIT", w, h, false, 0, (phases / 2) + 1);
                break;
            case STATE_HELP:
                GraphicsUtil.drawCornerImage(g, w, h, 7);
                GraphicsUtil.drawShadowedText(g, "HELP JIMMY FIND", w, h, false, 0, -6);
                GraphicsUtil.drawShadowedText(g, "HIS LONG LOST", w, h, false, 0, -5);
                GraphicsUtil.drawShadowedText(g, "GIRLFRIEND FIONA", w, h, false, 0, -4);

                GraphicsUtil.drawShadowedText(g, "USE BUBBLES AS", w, h, false, 0, -2);
                GraphicsUtil.drawShadowedText(g, "WEAPONS AND", w, h, false, 0, -1);
                GraphicsUtil.drawShadowedText(g, "PLATFORMS", w, h, false, 0, 0);

                GraphicsUtil.drawShadowedText(g, "COLLECT 50 ITEMS", w, h, false, 0, 2);
                GraphicsUtil.drawShadowedText(g, "OR 25000 POINTS", w, h, false, 0, 3);
                GraphicsUtil.drawShadowedText(g, "FOR EXTRA LIFE", w, h, false, 0, 4);
                GraphicsUtil.drawTitle(g, (w / 2) - 40, 1 + GraphicsUtil.getRowY(h, 6));
                GraphicsUtil.drawShadowedText(g, "EXIT", w, h, false, 0, 6);
                break;

            case STATE_NEW_GAME:
                // A new game starts at level 0 with 5 lives, 3 saves and a full timer; the ready
                // screen then calls loadLevel with the player's spawn X.
                livesLeft = 5;
                score = 0;
                savesLeft = 3;
                itemCount = 0;
                timeLeft = LEVEL_SECONDS;
                // initialize level
                camera.loadLevel(0);
                player.spawnAt(0, 0);
                setState(STATE_READY);
                return;
            case STATE_READY:
                GraphicsUtil.drawCornerImage(g, w, h, camera.getLevelNumber() & 7);
                GraphicsUtil.drawShadowedText(g, "READY", getWidth(), getHeight(), false, 0, -1);
                GraphicsUtil.drawShadowedText(g, new StringBuffer().append("LEVEL ").append(camera.getLevelNumber() + 1).toString(), getWidth(), getHeight(), false, 0, 1);
                // Positions the player and builds the level while the ready screen is shown.
                loadLevel(player.getSpawnX());
                break;
            case STATE_SECRET:
                // Entering a secret puts the player at the linked tile and changes the entrance
                // cell; leaving restores the saved player state. In both directions, scrolling is
                // set 32 pixels left of the player. A white fade-out then plays over the playfield
                // once play resumes.
                transitionDone = false;
                // switch mode & reposition player to entrance or exit
                if (secretMode) {
                    secretMode = false;
                    player.restoreState();
                } else {
                    secretMode = true;
                    player.spawnAt(secretTarget << 4, secretExtra << 4);
                    // modifies actual block
                    camera.bumpCell(secretX, secretY);

                }
                camera.setScrollX(player.getX() - 32);

                startFade(0xffffff, 3, false);
                setState(STATE_PLAYING);
                return;
            case STATE_PLAYING:
                // Clears the stale menu or ready screen before the playfield is painted, and
                // unfreezes sprite updates.
                transitionDone = false;
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                player.touch();
                break;

            // Applied after losing a life: 60 seconds are added to whatever remained, so a death
            // from time running out resumes with 1:00.
            case STATE_TIME_BONUS:
                // give 60 seconds;
                timeLeft += SECONDS_PER_MINUTE;
                setState(STATE_READY);
                return;
            case STATE_LEVEL_CLEAR:
                // Remaining seconds are worth 10 points each, so 45 seconds adds 450. Levels are
                // numbered from 0, so reaching 15, or 1 in the trial, means every level is
                // cleared.
                int thisLevel = camera.getLevelNumber();
                addScore(timeLeft * 10);
                thisLevel++;

                if (thisLevel == (trialVersion ? 1 : 15)) {
                    setState(STATE_WIN);
                    return;
                }
                bonusScore = 10;

                // load next level
                camera.loadLevel(thisLevel);
                loadLevel(0);
                GraphicsUtil.drawCornerImage(g, getWidth(), getHeight(), (thisLevel - 1) & 7);
                break;
            case STATE_GAME_OVER:
                GraphicsUtil.drawCornerImage(g, getWidth(), getHeight(), camera.getLevelNumber() & 7);
                GraphicsUtil.drawText(g, "GAME OVER", getWidth(), getHeight());
                break;
            case STATE_NEW_HIGHSCORE:
                // letterIndex 13 selects the space in the alphabet, and the name resets to ten
                // dots.
                menuIndex = 0;
                letterIndex = 13;
                nameIndex = 0;
                for (int i = 0; i < nameBuffer.length; i++) {
                    nameBuffer[i] = '.';
                }

                GraphicsUtil.drawCornerImage(g, w, h, 5);
                GraphicsUtil.drawShadowedText(g, "NEW HIGHSCORE", getWidth(), getHeight(), false, 0, -4);
                GraphicsUtil.drawShadowedText(g, new StringBuffer().append("").append(score).toString(), getWidth(), getHeight(), false, 0, -2);
                GraphicsUtil.drawShadowedText(g, new String(nameBuffer), getWidth(), getHeight(), false, 0, 0);
                paintNameLine(2);
                GraphicsUtil.drawShadowedText(g, "EXIT", getWidth(), getHeight(), false, 0, 4);
                break;
            case STATE_WIN:
                GraphicsUtil.drawCornerImage(g, w, h, 1);
                if (trialVersion) {
                    GraphicsUtil.drawShadowedText(g, "CONGRATULATIONS", getWidth(), getHeight(), false, 0, -5);
                    GraphicsUtil.drawShadowedText(g, "YOU HAVE", getWidth(), getHeight(), false, 0, -3);
                    GraphicsUtil.drawShadowedText(g, "COMPLETED THE", getWidth(), getHeight(), false, 0, -2);
                    GraphicsUtil.drawShadowedText(g, "TRIAL VERSION", getWidth(), getHeight(), false, 0, -1);
                    GraphicsUtil.drawShadowedText(g, "PLEASE VISIT", getWidth(), getHeight(), false, 0, 1);
                    GraphicsUtil.drawShadowedText(g, "WWW.HANDANGO.COM", getWidth(), getHeight(), false, 0, 2);
                    GraphicsUtil.drawShadowedText(g, "FOR THE FULL", getWidth(), getHeight(), false, 0, 3);
                    GraphicsUtil.drawShadowedText(g, "VERSION", getWidth(), getHeight(), false, 0, 4);
                } else {
                    GraphicsUtil.drawShadowedText(g, "CONGRATULATIONS", getWidth(), getHeight(), false, 0, -5);
                    GraphicsUtil.drawShadowedText(g, "YOU HAVE COMPLETED", getWidth(), getHeight(), false, 0, -4);
                    GraphicsUtil.drawShadowedText(g, "THE QUEST AND", getWidth(), getHeight(), false, 0, -3);
                    GraphicsUtil.drawShadowedText(g, "REUNITED JIMMY", getWidth(), getHeight(), false, 0, -2);
                    GraphicsUtil.drawShadowedText(g, "WITH HIS BELOVED", getWidth(), getHeight(), false, 0, -1);
                    GraphicsUtil.drawShadowedText(g, "FIONA", getWidth(), getHeight(), false, 0, 0);
                    int happyRowY = GraphicsUtil.getRowY(h, 1);
                    int mid = w / 2;


                    Image heart = ImageAssets.getHeartImage();
                    Image happy = ImageAssets.getHappyImage();
                    Image fiona = ImageAssets.getFionaImage();


                    int[] heartData = GraphicsUtil.getPixels(heart);
                    int[] happyData = GraphicsUtil.getPixels(happy);
                    int[] fionaData = GraphicsUtil.getPixels(fiona);
                    // Each picture gets a copy drawn 2 pixels right and down from its pixel data,
                    // with the image itself then drawn over it.
                    g.drawRGB(heartData, 0, heart.getWidth(), mid - (heart.getWidth() / 2)+2, happyRowY + 18, heart.getWidth(), heart.getHeight(), true);
                    g.drawImage(ImageAssets.getHeartImage(), mid - (heart.getWidth() / 2), happyRowY + 16, Graphics.TOP | Graphics.LEFT);
                    g.drawRGB(happyData, 0, happy.getWidth(), mid - (happy.getWidth()), happyRowY + 36, happy.getWidth(), happy.getHeight(), true);
                    g.drawImage(ImageAssets.getHappyImage(), mid - (happy.getWidth()) - 2, happyRowY + 34, Graphics.TOP | Graphics.LEFT);
                    g.drawRGB(fionaData, 0, fiona.getWidth(), mid + 2, happyRowY + 36, fiona.getWidth(), fiona.getHeight(), true);
                    g.drawImage(ImageAssets.getFionaImage(), mid, happyRowY + 34, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case STATE_SAVED:
                GraphicsUtil.drawCornerImage(g, w, h, 2);
                GraphicsUtil.drawShadowedText(g, "GAME SAVED", w, h, false, 0, 0);
                break;
            case STATE_SAVE_ERROR:
                GraphicsUtil.drawCornerImage(g, w, h, 2);
                GraphicsUtil.drawShadowedText(g, "ERROR", w, h, false, 0, -1);
                GraphicsUtil.drawShadowedText(g, "WHILE SAVING GAME", w, h, false, 0, 1);
        }
        state = newState;
        flushGraphics();
    }
    /**
     * Lines shown one at a time in a wave under the menu logo, in order, wrapping back to the
     * first.
     */
    String[] creditLines = {"A GAME BY",
        "NORTHWIND GAMES",
        "CODE:A.SAMPLE",
        "GFX:B.SAMPLE",
        "HELP JIMMY FIND",
        "HIS BELOVED FIONA",
        "CONTACT:",
        "INFO@GAMES.EXAMPLE"};
    /**
     * 0 means the next menu frame starts the current credit line; 1 means it is scrolling.
     */
    int creditState = 0;
    int creditIndex;
    int creditX;
    int creditTimer;
    int creditTargetX;
    /**
     * True while the line moves in to the centre, false while it leaves to the left.
     */
    boolean creditScrollingLeft;
    /**
     * Cursor row shared by every menu, the options screen, name entry and the load/save lists;
     * each state's setup resets it.
     */
    int menuIndex;

    /**
     * Redraws the arc, logo and credit line every frame. phases is h / 2 rounded up to the next
     * multiple of 32 above it, so h = 208 gives 128. It sets the arc size and, less 40, the credit
     * line's baseline.
     */
    private void updateMenu() {
        int w = getWidth();
        int h = getHeight();
        Graphics g = getGraphics();
        int phases = (((h / 2) / 32) + 1) * 32;
        {

            GraphicsUtil.drawRainbowArc(g, w, phases);
            g.drawImage(ImageAssets.getJimmyLogoImage(), 0, 10, 0);
            if (creditState == 0) {
                startCredits();
            } else {
                scrollCredits(g, w, phases);
            }
        }
        int key = getKeyStates();

        // Up and down act only if neither was held on the previous frame, so holding a key moves
        // the cursor once. The switch compares the whole key mask, so pressing two keys at once
        // matches no case.
        if (keyReleased) {
            switch (key) {
                case UP_PRESSED:
                    if (menuIndex > 0) {
                        int x = menuX(w);
                        GraphicsUtil.fillCheckerboard(g, x, menuY(h, menuIndex), 11, 10, 4);
                        --menuIndex;
                        GraphicsUtil.drawTitle(g, x, menuY(h, menuIndex));
                    }
                    break;
                case DOWN_PRESSED:
                    if (menuIndex < 4) {
                        int x = menuX(w);
                        GraphicsUtil.fillCheckerboard(g, x, menuY(h, menuIndex), 11, 10, 4);
                        ++menuIndex;
                        GraphicsUtil.drawTitle(g, x, menuY(h, menuIndex));
                    }
                    break;
                case FIRE_PRESSED:
                    switch (menuIndex) {
                        case 0:
                            setState(STATE_NEW_GAME);
                            break;
                        case 1:
                            setState(STATE_OPTIONS);
                            break;
                        case 2:
                            setState(STATE_LOAD);
                            break;
                        case 3:
                            setState(STATE_HIGHSCORES);
                            break;
                        case 4:
                            setState(STATE_HELP);
                            break;
                    }
                    break;
            }
        }

        keyReleased = key != UP_PRESSED && key != DOWN_PRESSED;
    }

    /**
     * The selection marker sits 70 pixels left of the screen centre.
     */
    private int menuX(int w) {
        return (w / 2) - 70;
    }

    /**
     * Menu rows start at text row 2, matching where PLAY is drawn.
     */
    private int menuY(int h, int i) {
        return 1 + GraphicsUtil.getRowY(h, 2 + i);
    }

    /**
     * The line starts off the right edge and waits 20 frames before moving.
     */
    private void startCredits() {
        creditX = getWidth();
        creditState = 1;
        creditScrollingLeft = true;
        creditTimer = 20;
    }
    int waveAngleX = 0;
    int waveAngleY = 0;

    /**
     * Wave angles wrap at 64. After creditTimer frames the line moves 8 pixels per frame left
     * until it passes its target, then waits 100 frames. The first target centres the line at 10
     * pixels per character, so a 9-character line on a 176-pixel screen targets 43. The second
     * target is fully off screen, after which creditState 0 makes updateMenu restart with the next
     * line.
     */
    private void scrollCredits(Graphics g, int w, int phases) {
        byte[] chars = creditLines[creditIndex].getBytes();
        GraphicsUtil.drawWave(g, chars, creditX, phases - 40, waveAngleX, waveAngleY, 16, 12);
        waveAngleX = (waveAngleX + 2) & 0x3f;
        waveAngleY = (waveAngleY + 1) & 0x3f;
        // scroll the line to the center, then off to the left
        if (creditTimer == 0) {
            if (creditScrollingLeft) {
                creditTargetX = (w - chars.length * 10) / 2;
            } else {
                creditTargetX = -(chars.length * 10) - 100;
            }
            if (creditX > creditTargetX) {
                creditX -= 8;
            } else {
                creditTimer = 100;
                if (creditScrollingLeft) {
                    creditScrollingLeft = false;
                } else {
                    creditState = 0;
                    creditIndex++;
                    if (creditIndex == creditLines.length) {
                        creditIndex = 0;
                    }
                }

            }
        } else {
            creditTimer--;
        }
    }

    /**
     * Three rows: sound, fullscreen and speed. Left and right both toggle the first two; the speed
     * row changes frameDelay by 5 in the direction pressed, so 60 becomes 65 with right. Options
     * are repainted only while a direction key is held. Turning sound on loads the effects the
     * first time; a load failure is logged and soundOn stays on.
     */
    private void updateOptions() {
        int w = getWidth();
        int h = getHeight();
        Graphics g = getGraphics();
        int key = getKeyStates();

        if (keyReleased) {
            switch (key) {
                case UP_PRESSED:
                    if (menuIndex > 0) {
                        --menuIndex;
                    }
                    break;
                case DOWN_PRESSED:
                    if (menuIndex < 2) {
                        ++menuIndex;
                    }
                    break;
                case RIGHT_PRESSED:
                case LEFT_PRESSED:
                    switch (menuIndex) {
                        case 0:
                            soundOn = !soundOn;
                            if (soundOn && !sound.loaded) {
                                try {
                                    sound.loadSfx();
                                } catch (Exception e) {
                                    logBuffer.append(new StringBuffer().append("problem initializing sounds ").append(e).append("\n").toString());
                                }
                            }
                            playSound(SoundManager.SFX_ITEM);
                            break;
                        case 1:
                            fullscreen = !fullscreen;
                            setFullScreenMode(fullscreen);
                            playSound(SoundManager.SFX_ITEM);
                            break;
                        case 2:
                            frameDelay = Math.max(0, frameDelay + (key == RIGHT_PRESSED ? 5 : -5));
                            playSound(SoundManager.SFX_ITEM);
                            break;
                    }
                    break;
            }
        }
        keyReleased = key != UP_PRESSED && key != DOWN_PRESSED && key != RIGHT_PRESSED && key != LEFT_PRESSED;
        if (!keyReleased) {
            paintOptions(g, w, h);
        }
    }

    public void paintOptions(Graphics g, int w, int h) {
        GraphicsUtil.drawCornerImage(g, w, h, 6);
        GraphicsUtil.drawShadowedText(g, new StringBuffer().append("SOUND FX ").append(soundOn ? "ON" : "OFF").toString(), w, h, false, 0, 0);
        GraphicsUtil.drawShadowedText(g, new StringBuffer().append("FULLSCREEN ").append(fullscreen ? "ON" : "OFF").toString(), w, h, false, 0, 1);
        GraphicsUtil.drawShadowedText(g, new StringBuffer().append("SPEED ").append(frameDelay).toString(), w, h, false, 0, 2);
        // Option rows 0 to 2 match menuIndex directly, so the marker is drawn at that row, 80
        // pixels left of centre.
        GraphicsUtil.drawTitle(g, (w / 2) - 80, GraphicsUtil.getRowY(h, menuIndex));
    }

    /**
     * Returns the first entry whose stored score is strictly lower, so ties do not qualify, and
     * entries whose score does not parse are skipped. Against the defaults, 25000 lands in slot 3,
     * and a score of 0 finds no slot.
     */
    private int findHighScoreSlot(int score) {
        int slot = NONE;
        // find the first slot holding a lower score.

        for (int i = 0; i < highScores.length; i++) {
            String oldScore = highScores[i][1];
            try {
                int oldHighscore = Integer.parseInt(oldScore);

                if (oldHighscore < score) {
                    slot = i;
                    break;
                }
            } catch (NumberFormatException n) {
            }
        }
        return slot;
    }
    public static final int TRIAL_LEVELS = 1;
    public static final int HIGHSCORE_ENTRIES = 10;
    public static final int PAGE_ITEMS = 6;
    public static final int NAME_LENGTH = 10;
    /**
     * Triangle wave of 26 values from 2 to 15 and back; multiplied by 16 it pulses the cursor's
     * blue component between 32 and 240.
     */
    int[] bobOffsets = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3};
    int bobIndex = 0;
    char[] nameBuffer = new char[]{'.', '.', '.', '.', '.', '.', '.', '.', '.', '.'};
    boolean keyReleased;
    byte[] bC = {'A'};
    byte[] nC = {'B', 'C', 'D'};
    int vC;
    int letterIndex = 13;
    int nameIndex = 0;
    /**
     * Letters available for highscore names; the final '-' acts as delete during entry.
     */
    String alphabet = "0123456789.:@ ABCDEFGHIJKLMNOPQRSTUVWXYZ-";
    int dD = 0;

    /**
     * Row 0 is the letter picker, where left and right move through the alphabet with clamping.
     * Row 1 is EXIT. Fire on row 0 writes the selected letter at nameIndex and advances; after the
     * tenth letter the cursor drops to EXIT. Fire on EXIT inserts the name and score into the
     * table, stores it and returns to the menu.
     */
    private void updateNameEntry() {
        int w = getWidth();
        int h = getHeight();
        Graphics g = getGraphics();
        int oldMenuIndex = menuIndex;
        int oldNameIndex = nameIndex;
        int key = getKeyStates();
        if (keyReleased) {
            switch (key) {
                case UP_PRESSED:
                    if (menuIndex > 0) {
                        --menuIndex;
                        GraphicsUtil.fillCheckerboard(g, (w / 2) - 40, 1 + GraphicsUtil.getRowY(h, 4), 11, 10, 5);
                    }
                    break;
                case LEFT_PRESSED:
                    if (menuIndex == 0) {
                        if (letterIndex > 0) {
                            letterIndex--;
                        }
                    }
                    break;
                case RIGHT_PRESSED:
                    if (menuIndex == 0) {
                        if (letterIndex < alphabet.length() - 1) {
                            letterIndex++;
                        }
                    }
                    break;
                case DOWN_PRESSED:
                    if (menuIndex < 1) {
                        ++menuIndex;
                        GraphicsUtil.drawTitle(g, (w / 2) - 40, 1 + GraphicsUtil.getRowY(h, 4));
                    }
                    break;
                case FIRE_PRESSED:
                    if (menuIndex == 0) {
                        char entry = (char) alphabet.getBytes()[letterIndex];
                        // Delete writes a dot at the current position and steps back, stopping at
                        // the first character.
                        if (entry == '-') {
                            nameBuffer[nameIndex] = '.';
                            if (nameIndex > 0) {
                                nameIndex--;
                            }
                        } else {
                            nameBuffer[nameIndex] = entry;
                            if (nameIndex < (nameBuffer.length - 1)) {
                                nameIndex++;
                            } else {
                                menuIndex++;
                                GraphicsUtil.drawTitle(g, (w / 2) - 40, 1 + ((h - 12) / 2) + 56);
                            }
                        }
                        GraphicsUtil.fillCheckerboard(g, 0, (getHeight() - 12) / 2, getWidth(), 14, 5);
                        GraphicsUtil.drawShadowedText(g, new String(nameBuffer), getWidth(), getHeight(), false, 0, 0);
                    } else {
                        // move lower scores down and insert the new one
                        int slot = findHighScoreSlot(score);
                        // Shifts entries from index 8 down to the slot one place lower, dropping
                        // the last entry. For slot 3, rows 8→9, 7→8, down to 3→4. The slot is
                        // recomputed from the same score that qualified before entering this
                        // state.
                        for (int i = highScores.length - 2; i >= slot; i--) {
                            highScores[i + 1][0] = highScores[i][0];
                            highScores[i + 1][1] = highScores[i][1];
                        }
                        highScores[slot][0] = new String(nameBuffer);
                        highScores[slot][1] = new StringBuffer().append("").append(GraphicsUtil.padNumber(score, 6)).toString();

                        storeHighScores();
                        setState(STATE_MENU);
                        return;

                    }
                    break;
            }
        }
        // Unlike the main menu, fire is part of the check, so holding it does not repeat letter
        // entry.
        keyReleased = key != UP_PRESSED && key != DOWN_PRESSED && key != RIGHT_PRESSED && key != LEFT_PRESSED && key != FIRE_PRESSED;
        if (!keyReleased) {
            paintNameLine(2);
        }
        // Erases both cursor bars whenever the row or name position changes, before the blinking
        // bars are redrawn at the new place.
        if (oldMenuIndex != menuIndex || oldNameIndex != nameIndex) {
            paintCursorStatic();
        }
        if (menuIndex == 0) {
            paintCursorBlink();
        }
    }

    /**
     * Shows an odd number of letters so the selected one sits in the centre. chars is w / 10,
     * decreased by 1 if even, so w = 240 shows 23 letters. Positions before or after the alphabet
     * are padded with the character at index 12.
     */
    private void paintNameLine(int deltaY) {
        Graphics g = getGraphics();
        int chars = getWidth() / 10;
        if ((chars & 1) == 0) {
            chars--;
        }
        byte[] letters = new byte[chars];
        for (int i = 0; i < chars; i++) {
            int index = letterIndex - (chars / 2) + i;
            if (index < 0 || index >= alphabet.length()) {
                index = 12;
            }
            letters[i] = alphabet.getBytes()[index];
        }
        GraphicsUtil.drawShadowedText(g, new String(letters), getWidth(), getHeight(), true, 5, deltaY);
    }

    /**
     * Both bars use the same pulsing colour: one under the centre of the picker, one under the
     * name character at nameIndex.
     */
    private void paintCursorBlink() {
        Graphics g = getGraphics();
        int x = getWidth() / 2 - 5;
        int y = GraphicsUtil.getRowY(getHeight(), 3);

        g.setColor(32, 32, bobOffsets[bobIndex] * 16);
        g.fillRect(x, y, 10, 3);

        // The name is 10 characters of 10 pixels centred on screen, so character n's bar starts at
        // (w - 100) / 2 + n * 10.
        g.fillRect((getWidth() - nameBuffer.length * 10) / 2 + nameIndex * 10, GraphicsUtil.getRowY(getHeight(), 1), 10, 3);
        bobIndex++;
        if (bobIndex == bobOffsets.length) {
            bobIndex = 0;
        }
    }

    /**
     * Clears the full width of both bar areas with the background checkerboard.
     */
    private void paintCursorStatic() {
        int x = getWidth() / 2 - 5;
        int y = GraphicsUtil.getRowY(getHeight(), 3);
        GraphicsUtil.fillCheckerboard(getGraphics(), x, y, 10, 3, 5);
        x = (getWidth() - nameBuffer.length * 10) / 2;
        y = GraphicsUtil.getRowY(getHeight(), 1);
        GraphicsUtil.fillCheckerboard(getGraphics(), x, y, nameBuffer.length * 10, 3, 5);
    }

    /**
     * Rows 0 to 4 are save slots and 5 is EXIT. Because loadSavedGames sizes the vector to 5, up
     * from EXIT goes to slot 4 and down from slot 4 goes to EXIT. Fire on an empty slot does
     * nothing. Fire on a filled slot loads its level, restores the counters and goes to the ready
     * screen.
     */
    private void updateLoadMenu() {

        Graphics g = getGraphics();
        int key = getKeyStates();
        int oldMenuIndex = menuIndex;
        if (keyReleased) {
            switch (key) {
                case UP_PRESSED:
                    if (menuIndex > 0 && savedRecords != null) {
                        if (menuIndex == 5) {
                            if (savedRecords.size() > 0) {
                                menuIndex = savedRecords.size() - 1;
                            }
                        } else {
                            --menuIndex;
                        }
                    }
                    break;
                case DOWN_PRESSED:
                    if (menuIndex < 5 && savedRecords != null) {
                        if (menuIndex + 1 >= savedRecords.size()) {
                            menuIndex = 5;
                        } else {
                            ++menuIndex;
                        }
                    }
                    break;
                case FIRE_PRESSED:
                    if (menuIndex < 5) {
                        // The cursor starts on EXIT and moves only when the list is non-null, so a
                        // slot index here implies savedRecords was loaded.
                        SaveCode saveGame = (SaveCode) savedRecords.elementAt(menuIndex);
                        if (saveGame == null) {
                            break;
                        }

                        // set current level and restore the saved values
                        camera.loadLevel(saveGame.level);
                        loadLevel(saveGame.spawnX);
                        score = saveGame.points;
                        livesLeft = saveGame.lives;
                        itemCount = saveGame.items;
                        timeLeft = saveGame.timeLeft;

                        savesLeft = saveGame.savesLeft;

                        // goto ready
                        setState(STATE_READY);
                    } else {
                        setState(STATE_MENU);
                    }
                    return;
            }
        }
        if (oldMenuIndex != menuIndex) {
            GraphicsUtil.fillCheckerboard(g, menuCursorX(oldMenuIndex), menuCursorY(oldMenuIndex), 11, 10, 2);
            GraphicsUtil.drawTitle(g, menuCursorX(menuIndex), menuCursorY(menuIndex));
        }
        keyReleased = key != UP_PRESSED && key != DOWN_PRESSED && key != RIGHT_PRESSED && key != LEFT_PRESSED && key != FIRE_PRESSED;
    }

    /**
     * Slot markers sit at x = 6; the EXIT marker sits 40 pixels left of centre.
     */
    private int menuCursorX(int idx) {
        return idx == 5 ? (getWidth() / 2 - 40) : 6;
    }

    /**
     * Slot i is drawn on text row i - 2, matching showSaveList. EXIT is treated as index 6 so that
     * it maps to row 4, where EXIT is drawn.
     */
    private int menuCursorY(int idx) {
        if (idx == 5) {
            idx = 6;
        }
        return 1 + GraphicsUtil.getRowY(getHeight(), idx - 2);
    }

    private void showSaveList() {

        Graphics g = getGraphics();
        int w = getWidth();
        int h = getHeight();
        // Reloads the list from the record store each time the load or save screen is opened.
        savedRecords = loadSavedGames();

        for (int i = 0; i < 5; i++) {

            SaveCode saveGame = null;
            if (savedRecords != null && i < savedRecords.size()) {
                saveGame = (SaveCode) savedRecords.elementAt(i);
            }

            if (saveGame != null) {
                // print level & points
                String lv = GraphicsUtil.padNumber(saveGame.level + 1, 2);// lvl
                String pp = GraphicsUtil.padNumber(saveGame.points, 6);// points
                GraphicsUtil.drawShadowedText(g, new StringBuffer().append(i + 1).append(".LV:").append(lv).append(" ").append(pp).toString(), w, h, false, 0, -2 + i);

            } else {

                GraphicsUtil.drawShadowedText(g, new StringBuffer().append(i + 1).append(".EMPTY       ").toString(), w, h, false, 0, -2 + i);
            }
        }
        GraphicsUtil.drawShadowedText(g, "EXIT", w, h, false, 0, 4);
        // The cursor always starts on EXIT.
        menuIndex = 5;
        GraphicsUtil.drawTitle(g, menuCursorX(menuIndex), menuCursorY(menuIndex));
    }

    /**
     * Up and down work only while saves remain; otherwise the cursor stays on EXIT. Fire on a slot
     * encodes the current game and overwrites that slot's record, or appends a new one if the slot
     * is empty. savesLeft drops only after a successful write. Fire on EXIT, or with no saves
     * left, resumes play with the deadline rebuilt from timeLeft.
     */
    private void updateSaveMenu() {
        Graphics g = getGraphics();
        int key = getKeyStates();
        int oldMenuIndex = menuIndex;
        // just handle save things
        if (keyReleased) {
            switch (key) {
                case UP_PRESSED:
                    if (savesLeft > 0 && menuIndex > 0) {
                        --menuIndex;
                    }
                    break;
                case DOWN_PRESSED:
                    if (savesLeft > 0 && menuIndex < 5) {
                        ++menuIndex;
                    }
                    break;
                case FIRE_PRESSED:
                    if (menuIndex < 5 && savesLeft != 0) {
                        // The slot number is written into the savegame itself, which is how
                        // loadSavedGames places it back at the same row.
                        byte[] newSave = SaveCode.encode(savesLeft, livesLeft, score, itemCount, player.getSpawnX(), timeLeft, menuIndex, camera.levelNumber);
                        if (savedRecords != null) {
                            SaveCode sc = (SaveCode) savedRecords.elementAt(menuIndex);
                            if (sc != null) {
                                if (saveGameRecord(sc.recordId, newSave)) {
                                    setState(STATE_SAVED);
                                    savesLeft--;
                                } else {
                                    setState(STATE_SAVE_ERROR);
                                }
                            } else {
                                if (saveGameRecord(-1, newSave)) {
                                    setState(STATE_SAVED);
                                    savesLeft--;
                                } else {
                                    setState(STATE_SAVE_ERROR);
                                }
                            }
                        } else {
                            setState(STATE_SAVE_ERROR);
                        }
                        return;
                    } else {
                        deadlineMillis = System.currentTimeMillis() + (timeLeft) * 1000;
                        setState(STATE_PLAYING);
                    }
                    return;
            }
        }
        if (oldMenuIndex != menuIndex) {
            GraphicsUtil.fillCheckerboard(g, menuCursorX(oldMenuIndex), menuCursorY(oldMenuIndex), 11, 10, 2);
            GraphicsUtil.drawTitle(g, menuCursorX(menuIndex), menuCursorY(menuIndex));
        }
        keyReleased = key != UP_PRESSED && key != DOWN_PRESSED && key != RIGHT_PRESSED && key != LEFT_PRESSED && key != FIRE_PRESSED;
    }
}
