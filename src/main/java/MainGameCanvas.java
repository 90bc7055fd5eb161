/*
 * Runs three mini-games and their menus as one state machine keyed on the static byte state. Each
 * frame, update reads keys, handleState reacts to them for the current state, and render draws
 * whichever screen state selects; enterState sets soft keys, text ids, menu bounds and scroll
 * position whenever state changes. A new game goes through the help screen and the character
 * choice into state 24, where resetLevel spreads loading over frames by loadStep, then into state
 * 7, which shows hint pages before running the chosen level's update, input and draw methods.
 * Every level ends by setting result and entering state 23, where enterState scores it, stores
 * best scores and decides whether Continue is offered. Update and render share most of their state
 * in fields, many of them static, and some counters such as splashTimer, selectDelay and
 * blinkCounter advance in render rather than in update.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas holding the menus, the three mini-games
 * (Treasure Hunt, Rhythm Master, Speed Champion) and their drawing.
 */
public class MainGameCanvas extends GameBase implements GameData {
    /**
     * Created in onStateChange(0) with four registered regions; playSound and stopSound drive only
     * channel 0, one track at a time.
     */
    private static SoundPlayerImpl soundPlayer;
    private Font smallFont;
    public static boolean paused = false;
    public static boolean interrupted = false;
    public static boolean exitRequested = false;
    /**
     * Current screen; handleState, render and enterState all switch on it. 0 and 1 are the splash
     * screens, 2 the sound question, 3 the title, 4 the main menu, 7 a running level, 14 the
     * in-level menu, 23 the result screen and 24 loading. Most branches call enterState right
     * after assigning it so the new screen's fields are set up.
     */
    public static byte state = 0;
    /**
     * Screen the quit prompt (state 20) goes back to on Back: 14 when quitting from the in-level
     * menu, 23 when quitting from the result screen.
     */
    public static byte returnState = 14;
    boolean busy = false;
    /**
     * Frame time from getFrameTime; tickTimer adds it up until 1000 have passed per second of
     * timeLeft, and every sprite update receives it.
     */
    int elapsed;
    /**
     * Seconds left in a timed level; both timed levels start at 120 and their timer bars are
     * scaled against 120.
     */
    int timeLeft;
    /**
     * Index of the current mini-game, 0 to 2, played in order; it also indexes GameData.hintCounts
     * and GameData.hintTexts.
     */
    byte level = 0;
    /**
     * Outcome set when a level ends: 1 counts as a win and offers Continue, 2 is time up, 3 too
     * many wrong moves or too slow, 4 a rhythm score of zero or less; 0 while the level runs.
     */
    byte result = 0;
    public static Random random;
    /**
     * Chosen in state 22; it picks the dancer art, which racer sprite set belongs to the player,
     * and the pose on the result and final screens.
     */
    public static boolean secondCharacter = true;
    /**
     * Progress through the key sequence, 0 to 4; once at 4 it stays there until a key press that
     * does not advance it resets it to 0.
     */
    byte cheatStep = 0;
    /**
     * Frame time collected toward the next whole second of timeLeft.
     */
    int timerAccumulator = 0;
    /**
     * Set when leaving the last result screen: true only when the player's three-level total is
     * strictly larger than the opponent's.
     */
    public static boolean wonGame;
    int tileImageId;
    /**
     * Filled by onSetupLayer and onMapSize; the race uses tileWidth for its finish line at 365
     * tiles and mapColumns * tileWidth as the map's width in pixels.
     */
    int tileWidth;
    int tileHeight;
    int mapViewWidth;
    int mapViewHeight;
    int mapColumns;
    int mapRows;
    TileMap tileMap;
    /**
     * Allocated with one row per entry when a layer of type 1 begins; the rows themselves are left
     * null.
     */
    public static short[][] mapArray;
    /**
     * One ItemSprite per index read in placeSprite, grown to 100 slots on first use; drawRaceTrack
     * draws a fixed subset of them in a fixed order.
     */
    public Vector items = new Vector(0, 0);
    /**
     * Current hint page of the running level; the level itself only updates once this reaches
     * GameData.hintCounts[level].
     */
    public static byte tutorialPage;
    /**
     * Cursor position inside the 220-pixel treasure view, moved in steps of 10 and kept between 10
     * and 200.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * Scene offset, 0 or negative; the scene image is drawn at this offset, so a point in the
     * scene is the view point minus this offset.
     */
    public static int sceneX;
    public static int sceneY;
    public static Image sceneImage;
    public static Image[] objectImages;
    /**
     * Ten slots of {object type, index into GameData.objectPositions[type]}; slot 0 is always the
     * hourglass and slots 1 to 9 hold distinct other types.
     */
    public byte[][] placedObjects;
    /**
     * Per slot: removed from the scene, set when the lift animation ends or when the next tap cuts
     * it short.
     */
    public boolean[] collected;
    /**
     * Per slot: already counted in correctMoves.
     */
    public boolean[] found;
    /**
     * Slot currently being lifted out of the scene, or -1 when none.
     */
    public byte selectedObject;
    /**
     * Frames of the lift, 0 to 10; the object is drawn 4 pixels higher per step, so 40 pixels
     * higher at the end.
     */
    public byte liftStep;
    /**
     * Frames of the +10 or -10 time popup; values 0 to 9 show it and 10 hides it.
     */
    public byte popupStep;
    public static SpriteSet sparkleSet;
    /**
     * One sparkle per object slot, indexed like placedObjects and placed in scene coordinates when
     * its object is collected.
     */
    public static Sprite[] sparkles;
    public static short[] sparkleX;
    public static short[] sparkleY;
    /**
     * Scene coordinates of the last tap, the point the time popup rises from.
     */
    public static short tapX;
    public static short tapY;
    /**
     * Treasure cursor while that level runs; enterState(23) loads the result-screen art into
     * cursorSet and cursor once clearLevelResources has nulled them.
     */
    public static SpriteSet cursorSet;
    public static Sprite cursor;
    public static SpriteSet timerSet;
    /**
     * Seconds added or taken by the last tap, +10 or -10.
     */
    public static byte popupValue;
    public static boolean hourglassFound;
    /**
     * Rhythm tiles are held as the decimal strings "1" to "8"; every id is in exactly one of a
     * pool and its visible list, so a pick from a pool never repeats a visible tile.
     */
    Vector targetPool;
    Vector beltTiles;
    Vector beltPool;
    Vector targetTiles;
    /**
     * Pixel shift of the belt, stepping 50, 45 and so on down to 5 before wrapping; see
     * updateRhythmLevel.
     */
    byte beltOffset;
    /**
     * How many of the three targets have been matched in the current round.
     */
    byte matchIndex;
    /**
     * Frames the end-of-round flash lasts, counting 8 down to 0; its parity makes the overlays
     * blink.
     */
    byte flashTimer;
    /**
     * Frames of the blinking highlight after a correct match, counting 4 down to 0.
     */
    byte highlightTimer;
    /**
     * Shared by all three levels as objects found, rounds completed or arrows answered correctly;
     * each level resets it while loading.
     */
    byte correctMoves;
    /**
     * Missed taps in the treasure level and lost rounds in the rhythm level; three lost rounds end
     * a rhythm level.
     */
    byte wrongMoves;
    /**
     * True from the moment a rhythm round is won or lost until resetRhythmRound starts the next
     * one.
     */
    boolean roundOver;
    SpriteSet tileSet;
    SpriteSet stageSet;
    Sprite stage;
    SpriteSet dancerSet;
    Sprite dancer;
    /**
     * Race tuning: an open prompt lasts promptDuration frames, the gap between prompts promptDelay
     * frames, and player speed starts at startSpeed with single-step answers keeping it between
     * minSpeed and maxSpeed.
     */
    public static byte promptDuration = 5;
    public static byte promptDelay = 5;
    public static byte startSpeed = 10;
    public static byte maxSpeed = 20;
    public static byte minSpeed = 5;
    /**
     * 0 prompts the left arrow, 1 the right one.
     */
    public static byte promptSide;
    /**
     * Frames left of the open prompt or of the gap before the next one.
     */
    public static byte promptTimer;
    public static boolean promptActive;
    public static byte playerSpeed;
    public static byte opponentSpeed;
    /**
     * Correct answers in a row; at 2 updateRaceLevel applies the catch-up boost and resets it.
     */
    public static byte comboCount = 0;
    /**
     * Speed added by the catch-up boost; set to 3 on each race load.
     */
    public byte boostAmount = 5;
    public byte playerStep;
    public byte opponentStep;
    /**
     * Centre of the opponent's random target speed; each closed prompt raises it by 1 up to
     * maxSpeed.
     */
    public static byte opponentTarget;
    /**
     * Left edge of the race view in map pixels; it is never scrolled past mapColumns * tileWidth -
     * 240.
     */
    public static int cameraX;
    /**
     * Racer positions in map pixels; the lanes are y 240 and 280, assigned at random per race.
     */
    public int playerX;
    public int playerY;
    public int opponentX;
    public int opponentY;
    /**
     * Frame of each on-screen arrow: 0 idle, 1 prompted, 2 answered correctly, 3 the prompted
     * arrow after the wrong one was pressed.
     */
    public byte leftArrowFrame;
    public byte rightArrowFrame;
    SpriteSet playerSet = null;
    SpriteSet opponentSet = null;
    SpriteSet raceUiSet = null;
    Sprite playerSprite = null;
    Sprite opponentSprite = null;
    Sprite arrowSprite = null;
    Sprite countdownSprite = null;
    /**
     * Offsets of the progress markers along the bar; they stop changing once a racer passes the
     * finish line.
     */
    int playerProgress = 0;
    int opponentProgress = 0;
    /**
     * Loaded lazily by loadMenuSprites and dropped while a level loads; every menu, text and
     * result screen draws its background with them.
     */
    Sprite menuBackground;
    SpriteSet menuSet;
    private Font plainFont;
    private Font accentFont;
    private Font extraFont;
    private Font titleFont;
    public Image splashImage;
    public Image secondSplashImage;
    public Image titleImage;
    public Image scrollUpImage;
    public Image scrollDownImage;
    public Image helpImage;
    public Image helpTitleImage;
    public Image tutorialImage;
    public static boolean soundOn;
    /**
     * String table ids of the soft key labels, 0 hiding the label; on the result screen a non-zero
     * left key also means Continue is allowed.
     */
    public static int leftSoftKey;
    public static int rightSoftKey;
    /**
     * String id of the current screen's main text; textTop is the y where that screen's text
     * starts.
     */
    public static int textId;
    public static int headingId;
    public static int textTop;
    private TextRenderer textRenderer;
    /**
     * String ids of the first and last menu entries; menuIndex runs from 0 to menuLast -
     * menuFirst.
     */
    public static int menuFirst;
    public static int menuLast;
    public static int menuTop;
    public static int menuStep;
    public static int menuIndex;
    private StringTable strings;
    /**
     * Frames the current splash has been shown; counted in render, each splash moves on after 31
     * draws.
     */
    public static int splashTimer;
    /**
     * Menu draws to wait after a main-menu confirm before handleState acts on it; drawMenu counts
     * it down while selectPending is set.
     */
    int selectDelay = 2;
    boolean selectPending = false;
    /**
     * Set by render on screens wider than 240 pixels; while set, update does nothing.
     */
    public static boolean unsupportedScreen;
    /**
     * Set when the level just scored equals or beats the best for that level; the result screen
     * then blinks a notice.
     */
    public static boolean newHighScore;
    /**
     * Best score per level, loaded and saved by accessRecords in this order.
     */
    public static int bestTreasure = 0;
    public static int bestRhythm = 0;
    public static int bestSpeed = 0;
    /**
     * Level scores of the current run; the result screen shows their running sum and all three
     * decide wonGame.
     */
    public static int treasureScore = 0;
    public static int rhythmScore = 0;
    public static int speedScore = 0;
    /**
     * Generated opponent scores, not played out; enterState(23) derives them from the player's
     * score.
     */
    public static int opponentTreasureScore = 0;
    public static int opponentRhythmScore = 0;
    public static int opponentSpeedScore = 0;
    /**
     * Set to 5 by each level load. While positive, enterState(23) scores the level and the result
     * screen ignores input, counting it down once per frame, so entering the result screen again
     * later does not score twice.
     */
    public int inputDelay;
    /**
     * Loading frame counter, 0 to 100; the level loaders act on steps 10 to 35 and resetLevel
     * starts the level at step 40.
     */
    public static short loadStep;
    /**
     * Blink phase shared by several screens, cycling 0 to 4 on each draw that uses it.
     */
    public static byte blinkCounter;
    public static int textHeight;
    /**
     * Scroll state of the text drawn by drawScrollText: scrollLine is the first visible line and
     * scrollY the y where drawing starts; lineCount and visibleLines are written back after each
     * draw for update's limits.
     */
    public static int scrollLine;
    public static int scrollY;
    public static int lineCount;
    public static int visibleLines;
    public int messageY = 225;
    /**
     * Scroll thumb offset, scrollLine scaled into scrollAreaHeight pixels; reset together with the
     * other scroll fields.
     */
    public int scrollbarPos = 0;
    public int scrollAreaHeight = 0;
    /**
     * Last score submission address built by submitScore.
     */
    public static String promoUrl;

    public MainGameCanvas(MIDlet midlet) {
        super(midlet);
    }

    /**
     * Reacts to platform events by id, then passes the id on to GameBase. 0 sets up sound, random
     * numbers, best scores, images and fonts and prepares the current screen; 1, 2 and 5 move a
     * running level into the in-level menu; 2 also restarts loading at step 0 in state 24; 5
     * replays the title music in state 3; 3 saves best scores.
     */
    public void onStateChange(int id) {
        if (id == 0) {
            soundPlayer = new SoundPlayerImpl(this, 4);
            soundPlayer.setRegion(0, 3075, -1, 0);
            soundPlayer.setRegion(1, 3072, -1, 0);
            soundPlayer.setRegion(2, 3073, -1, 0);
            soundPlayer.setRegion(3, 3074, -1, 0);
            soundPlayer.setChannelVolume(0, 100);
            random = new Random();
            this.setRequestedMin(80);
            this.setRequestedMax(800);
            // Best scores must be in place before any screen can show them.
            this.accessRecords(0);
            this.scrollDownImage = ResourceLoader2.getImage(1034);
            this.scrollUpImage = ResourceLoader2.getImage(1041);
            this.textRenderer = new TextRenderer(this);
            this.strings = new StringTable(1043);
            this.titleFont = Font.create(ResourceLoader2.loadParts(1028));
            this.plainFont = Font.create(ResourceLoader2.loadParts(1026));
            this.accentFont = Font.create(ResourceLoader2.loadParts(1029));
            this.extraFont = Font.create(ResourceLoader2.loadParts(1027));
            this.smallFont = Font.createDefault(5, 0xffffff);
            this.enterState();
            // Menu sprites are loaded for every screen except the first splash and a running
            // level, which frees them while loading.
            if (state != 0 && state != 7) {
                this.loadMenuSprites();
            }
        }
        else if (id == 1) {
            if (state == 7) {
                // The running level's resources stay loaded, so resuming from state 14 continues
                // the level where it stopped.
                state = 14;
                this.loadMenuSprites();
                this.enterState();
            }
        }
        else if (id == 2) {
            if (state == 7) {
                state = 14;
                this.loadMenuSprites();
                this.enterState();
            }
            else if (state == 24) {
                // Loading restarts from step 0, so every staged step of the level loader runs
                // again.
                loadStep = 0;
            }
        }
        else if (id == 5) {
            if (state == 7) {
                state = 14;
                this.loadMenuSprites();
                this.enterState();
            }
            else if (state == 3) {
                playSound(0);
            }
        }
        else if (id == 3) {
            this.accessRecords(1);
        }
        super.onStateChange(id);
    }

    /**
     * Follows the *, 1, 3, 7 key sequence; once complete on the result
     * screen the left soft key becomes available.
     */
    void updateCheatSequence() {
        // Each matching key advances one step and clears the keys so the same press cannot count
        // twice; a key that does not advance the sequence reaches the wasAnyKeyPressed test, which
        // resets it.
        if (this.isStarPressed() && this.cheatStep == 0) {
            this.cheatStep = 1;
            this.flushFrame();
        }
        else if (this.isOnePressed() && this.cheatStep == 1) {
            this.cheatStep = 2;
            this.flushFrame();
        }
        else if (this.isThreePressed() && this.cheatStep == 2) {
            this.cheatStep = 3;
            this.flushFrame();
        }
        else if (this.isSevenPressed() && this.cheatStep == 3) {
            this.cheatStep = 4;
            this.flushFrame();
        }
        else if (this.wasAnyKeyPressed()) {
            this.cheatStep = 0;
        }
        // Completing the *, 1, 3, 7 sequence on the result screen offers Continue even after a loss.
        if (this.cheatStep == 4 && state == 23) {
            leftSoftKey = 14;
        }
    }

    /**
     * Per-frame tick: input, text scrolling, level loading and
     * the active level's update.
     */
    public void update() {
        this.elapsed = this.getFrameTime();
        // While render reports an unsupported screen, input and levels freeze; render clears the
        // flag once the width fits again.
        if (unsupportedScreen) {
            return;
        }
        // Keys are committed before the key sequence and the state handler read them.
        this.commitKeys();
        this.updateCheatSequence();
        this.handleState();
        // In the main menu the up and down keys move the menu in handleState, so here they only
        // keep any text scroll at the top.
        if (state == 4) {
            if (this.isDownHeld()) {
                scrollLine = 0;
                this.scrollbarPos = 0;
            }
            else if (this.isUpHeld()) {
                scrollLine = 0;
                this.scrollbarPos = 0;
            }
        }
        else {
            if (this.isDownHeld()) {
                // Scrolling down stops once the last line is visible: with 20 lines and 10
                // visible, scrollLine goes no further than 10. lineCount and visibleLines come
                // from the last drawScrollText call.
                if (lineCount > visibleLines + scrollLine) {
                    ++scrollLine;
                    scrollY -= this.textRenderer.getLineHeight();
                }
            }
            else if (this.isUpHeld() && scrollLine > 0) {
                --scrollLine;
                scrollY += this.textRenderer.getLineHeight();
            }
        }
        // In state 24 resetLevel runs once per frame, each call advancing loadStep by one.
        if (state == 24) {
            this.resetLevel();
        }
        // A level only runs once every hint page has been passed.
        if (state == 7 && tutorialPage >= GameData.hintCounts[this.level]) {
            switch (this.level) {
                case 0: {
                    this.updateTreasureLevel();
                    break;
                }
                case 1: {
                    this.updateRhythmLevel();
                    break;
                }
                case 2: {
                    this.updateRaceLevel();
                    break;
                }
                default:
                    break;
            }
            if (state == 23) {
                return;
            }
        }
    }

    public void tickTimer() {
        // Takes one second off timeLeft each time at least 1000 of frame time have built up; the
        // frame that takes the second adds no time of its own. At 80 per frame, frames 1 to 13
        // bring the sum to 1040 and frame 14 takes a second, leaving 40.
        if (this.timerAccumulator >= 1000) {
            this.timerAccumulator -= 1000;
            --this.timeLeft;
            return;
        }
        this.timerAccumulator += this.elapsed;
    }

    /**
     * Per-frame state dispatcher; routes input by the current {@link #state}.
     */
    public void handleState() {
        // Key states are sampled once here, before any branch can clear them with flushFrame.
        final boolean confirm = this.isSelectPressed() || this.isOkPressed();
        final boolean isBackPressed = this.isBackPressed();
        final boolean isUpHeld = this.isUpHeld();
        final boolean isDownHeld = this.isDownHeld();
        final boolean isLeftHeld = this.isLeftHeld();
        final boolean isRightHeld = this.isRightHeld();
        switch (state) {
            case 2: {
                // Confirm turns sound on and starts the title music; Back goes on to the title
                // with sound off.
                if (confirm) {
                    soundOn = true;
                    state = 3;
                    this.loadMenuSprites();
                    this.enterState();
                    playSound(0);
                }
                else if (isBackPressed) {
                    soundOn = false;
                    state = 3;
                    this.loadMenuSprites();
                    this.enterState();
                }
                this.flushFrame();
                return;
            }
            case 3: {
                if (confirm) {
                    // Any confirm leaves the title for the main menu and stops its music.
                    state = 4;
                    this.enterState();
                    stopSound();
                }
                this.flushFrame();
                return;
            }
            case 4: {
                this.scrollbarPos = 0;
                // A confirmed entry waits until drawMenu has counted selectDelay down from 2, so
                // two more menu frames are drawn before the screen changes; indices 0 to 6 follow
                // the entries from string 19 to 25.
                if (this.selectPending && this.selectDelay == 0) {
                    switch (menuIndex) {
                        case 0: {
                            this.loadHelpImages();
                            state = 6;
                            this.enterState();
                            break;
                        }
                        case 1: {
                            state = 15;
                            this.enterState();
                            break;
                        }
                        case 2: {
                            state = 9;
                            this.enterState();
                            break;
                        }
                        case 3: {
                            // The sound toggle stays on the main menu; enterState resets menuIndex
                            // to 0 and clears selectPending, so the cursor is put back on entry 3
                            // afterwards.
                            soundOn = !soundOn;
                            this.enterState();
                            menuIndex = 3;
                            break;
                        }
                        case 4: {
                            state = 12;
                            this.enterState();
                            break;
                        }
                        case 5: {
                            state = 11;
                            this.enterState();
                            break;
                        }
                        case 6: {
                            state = 13;
                            this.enterState();
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Up from the first entry wraps to the last and down from the last wraps to 0; in
                // the main menu that is 0 to 6.
                if (isUpHeld) {
                    if (menuIndex > 0) {
                        --menuIndex;
                    }
                    else {
                        menuIndex = menuLast - menuFirst;
                    }
                }
                else if (isDownHeld) {
                    if (menuIndex < menuLast - menuFirst) {
                        ++menuIndex;
                    }
                    else {
                        menuIndex = 0;
                    }
                }
                else if (confirm) {
                    this.scrollbarPos = 0;
                    scrollLine = 0;
                    scrollY = 0;
                    this.selectDelay = 2;
                    this.selectPending = true;
                }
                this.flushFrame();
                return;
            }
            case 5: {
                // Levels sit in the two-column grid render draws: 0 and 1 on the first row and 2
                // below 0, so down from level 0 goes to 2 and up from 2 goes back to 0.
                if (this.isRightHeld() && this.level < 2) {
                    ++this.level;
                }
                if (this.isLeftHeld() && this.level > 0) {
                    --this.level;
                }
                if (this.isUpHeld() && this.level > 1) {
                    this.level -= 2;
                }
                if (this.isDownHeld() && this.level <= 0) {
                    this.level += 2;
                }
                // Selecting starts the chosen level directly, without passing through the loading
                // state.
                if (this.isSelectPressed()) {
                    System.gc();
                    this.resetLevel();
                    state = 7;
                }
                if (this.hasKeyEvent()) {
                    debugLog("Game ID: " + this.level);
                }
                this.flushFrame();
                return;
            }
            case 6: {
                if (isBackPressed) {
                    this.scrollbarPos = 0;
                    scrollLine = 0;
                    scrollY = 0;
                    this.releaseHelpImages();
                    state = 4;
                    this.enterState();
                    this.flushFrame();
                    return;
                }
                if (confirm) {
                    state = 22;
                    this.enterState();
                    this.flushFrame();
                    return;
                }
                break;
            }
            case 7: {
                if (isBackPressed) {
                    // Back skips the remaining hints while more than one page is left; once the
                    // level runs it opens the in-level menu and stops the music. On the last hint
                    // page Back does nothing.
                    if (tutorialPage < GameData.hintCounts[this.level] - 1) {
                        tutorialPage = GameData.hintCounts[this.level];
                    }
                    else if (tutorialPage >= GameData.hintCounts[this.level]) {
                        state = 14;
                        stopSound();
                        this.loadMenuSprites();
                        this.enterState();
                    }
                    this.flushFrame();
                    return;
                }
                // After the hints the level's own input handler takes over the frame and keys are
                // not cleared here.
                if (tutorialPage >= GameData.hintCounts[this.level]) {
                    this.handleLevelAction();
                    return;
                }
                // Select turns the hint page; after the last page the level starts running.
                if (this.isSelectPressed()) {
                    ++tutorialPage;
                    this.flushFrame();
                }
                break;
            }
            case 9: {
                if (isBackPressed) {
                    scrollLine = 0;
                    scrollY = 0;
                    this.scrollbarPos = 0;
                    state = 4;
                    this.enterState();
                }
                else if (this.isSelectPressed()) {
                    state = 19;
                    this.enterState();
                }
                this.flushFrame();
                return;
            }
            case 11: {
                if (isBackPressed) {
                    this.scrollbarPos = 0;
                    scrollLine = 0;
                    scrollY = 0;
                    state = 4;
                    this.enterState();
                    this.flushFrame();
                    return;
                }
                break;
            }
            case 12: {
                if (isBackPressed) {
                    this.scrollbarPos = 0;
                    scrollLine = 0;
                    scrollY = 0;
                    state = 4;
                    this.enterState();
                    this.flushFrame();
                    return;
                }
                break;
            }
            case 13: {
                // Confirm passes 3 to requestStateChange; Back returns to the main menu.
                if (confirm) {
                    this.requestStateChange(3);
                }
                else if (isBackPressed) {
                    state = 4;
                    this.enterState();
                }
                this.flushFrame();
                return;
            }
            case 14: {
                if (isUpHeld) {
                    if (menuIndex > 0) {
                        --menuIndex;
                    }
                    else {
                        menuIndex = menuLast - menuFirst;
                    }
                }
                else if (isDownHeld) {
                    if (menuIndex < menuLast - menuFirst) {
                        ++menuIndex;
                    }
                    else {
                        menuIndex = 0;
                    }
                }
                if (confirm) {
                    // Entry strings start at 32, so index 0 resumes the level and index 1 toggles
                    // sound. Resume sets state 7 without enterState and restarts the level's
                    // track; the level's resources were never released.
                    switch (menuIndex + 32) {
                        case 32: {
                            this.releaseHelpImages();
                            state = 7;
                            playSound(1 + this.level);
                            leftSoftKey = 0;
                            rightSoftKey = 8;
                            break;
                        }
                        case 33: {
                            soundOn = !soundOn;
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Back asks for confirmation in state 20 and remembers to return here.
                if (isBackPressed) {
                    scrollLine = 0;
                    scrollY = 0;
                    this.scrollbarPos = 0;
                    returnState = 14;
                    state = 20;
                    this.enterState();
                }
                this.flushFrame();
                return;
            }
            case 15: {
                if (confirm) {
                    state = 26;
                    this.enterState();
                    this.flushFrame();
                }
                if (isBackPressed) {
                    scrollLine = 0;
                    scrollY = 0;
                    this.scrollbarPos = 0;
                    state = 4;
                    this.enterState();
                    this.flushFrame();
                    return;
                }
                break;
            }
            case 17: {
                if (isBackPressed) {
                    this.scrollbarPos = 0;
                    scrollLine = 0;
                    scrollY = 0;
                    state = 4;
                    this.enterState();
                    this.flushFrame();
                    return;
                }
                break;
            }
            case 18: {
                if (isBackPressed) {
                    this.scrollbarPos = 0;
                    scrollLine = 0;
                    scrollY = 0;
                    state = 4;
                    this.enterState();
                    this.flushFrame();
                    return;
                }
                break;
            }
            case 19: {
                if (isBackPressed) {
                    state = 9;
                    this.enterState();
                }
                else if (this.isSelectPressed()) {
                    // Confirm wipes all three best scores and saves the zeros at once.
                    bestSpeed = 0;
                    bestRhythm = 0;
                    bestTreasure = 0;
                    this.accessRecords(1);
                    state = 9;
                    this.enterState();
                }
                this.flushFrame();
                return;
            }
            case 20: {
                if (confirm) {
                    state = 4;
                    this.enterState();
                }
                else if (isBackPressed) {
                    // Back in the quit prompt returns to whichever screen opened it.
                    state = returnState;
                    this.enterState();
                }
                this.flushFrame();
                return;
            }
            case 21: {
                if (isBackPressed) {
                    this.loadMenuSprites();
                    this.scrollbarPos = 0;
                    scrollLine = 0;
                    scrollY = 0;
                    state = 15;
                    this.enterState();
                }
                this.flushFrame();
                return;
            }
            case 22: {
                this.scrollbarPos = 0;
                // Left and right flip between the two characters, indices 0 and 1, wrapping at
                // either end.
                if (isLeftHeld) {
                    this.scrollbarPos = 0;
                    scrollLine = 0;
                    scrollY = 0;
                    if (menuIndex > 0) {
                        --menuIndex;
                    }
                    else {
                        menuIndex = 1;
                    }
                    this.flushFrame();
                }
                else if (isRightHeld) {
                    this.scrollbarPos = 0;
                    scrollLine = 0;
                    scrollY = 0;
                    if (menuIndex <= 0) {
                        ++menuIndex;
                    }
                    else {
                        menuIndex = 0;
                    }
                    this.flushFrame();
                }
                if (isBackPressed) {
                    this.scrollbarPos = 0;
                    scrollLine = 0;
                    scrollY = 0;
                    state = 4;
                    this.enterState();
                    this.flushFrame();
                    return;
                }
                if (confirm) {
                    this.releaseHelpImages();
                    // Entry 0 picks the first character; loading then starts at the level that
                    // enterState(6) set to 0.
                    if (menuIndex != 0) {
                        secondCharacter = true;
                    }
                    else {
                        secondCharacter = false;
                    }
                    state = 24;
                    this.enterState();
                    this.flushFrame();
                    return;
                }
                break;
            }
            case 23: {
                // The first five result frames swallow input, so a key pressed at the very end of
                // play is ignored.
                if (this.inputDelay > 0) {
                    --this.inputDelay;
                    this.flushFrame();
                    return;
                }
                // Continue needs a non-zero left soft key, set in enterState(23) after a win or by
                // the key sequence. After level 2 it compares the three-level totals for wonGame
                // and shows the final screen.
                if (this.isSelectPressed() && leftSoftKey != 0) {
                    if (this.level < 2) {
                        ++this.level;
                        state = 24;
                    }
                    else {
                        wonGame = treasureScore + rhythmScore + speedScore > opponentTreasureScore + opponentRhythmScore + opponentSpeedScore;
                        state = 17;
                    }
                    this.enterState();
                }
                else if (isBackPressed) {
                    // With Continue available, Back asks before quitting; without it, Back goes
                    // straight to the main menu.
                    if (leftSoftKey != 0) {
                        returnState = 23;
                        state = 20;
                    }
                    else {
                        state = 4;
                    }
                    this.scrollbarPos = 0;
                    scrollLine = 0;
                    scrollY = 0;
                    this.enterState();
                }
                this.flushFrame();
                return;
            }
            case 25: {
                if (confirm) {
                    // Confirm submits the score first; either key then returns to state 0 without
                    // calling enterState.
                    this.submitScore();
                }
                if (confirm || isBackPressed) {
                    state = 0;
                }
                this.flushFrame();
                return;
            }
            case 26: {
                // States 15, 26, 27 and 28 form a chain of text pages: confirm moves to the next
                // one and Back returns to the main menu.
                if (confirm) {
                    state = 27;
                    this.enterState();
                    this.flushFrame();
                }
                if (isBackPressed) {
                    this.scrollbarPos = 0;
                    scrollLine = 0;
                    scrollY = 0;
                    state = 4;
                    this.enterState();
                    this.flushFrame();
                    return;
                }
                break;
            }
            case 27: {
                if (confirm) {
                    state = 28;
                    this.enterState();
                    this.flushFrame();
                }
                if (isBackPressed) {
                    this.scrollbarPos = 0;
                    scrollLine = 0;
                    scrollY = 0;
                    state = 4;
                    this.enterState();
                    this.flushFrame();
                    return;
                }
                break;
            }
            case 28: {
                if (isBackPressed) {
                    this.scrollbarPos = 0;
                    scrollLine = 0;
                    scrollY = 0;
                    state = 4;
                    this.enterState();
                    this.flushFrame();
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Routes level input to the current mini-game; handleState calls it only once the hint pages
     * are done.
     */
    public void handleLevelAction() {
        switch (this.level) {
            case 0: {
                this.updateTreasureInput();
                return;
            }
            case 1: {
                this.updateRhythmInput();
                return;
            }
            case 2: {
                this.updateRaceInput();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Drops the hint image and the sprites of all three levels, whichever one was loaded.
     */
    private void clearLevelResources()
    {
        tutorialImage = null;
        releaseTreasureSprites();
        releaseRhythmSprites();
        releaseRaceSprites();
    }

    /**
     * Runs once per loading frame: resets result, hint page and soft keys and advances loadStep,
     * while each level loader acts only on particular step values, so the work is spread over
     * frames. At step 40 it loads the hint image, switches to state 7 and starts the level's
     * music.
     */
    private void resetLevel()
    {
        inputDelay = 5;
        rightSoftKey = 8;
        result = 0;
        tutorialPage = 0;
        if (loadStep < 100) {
            ++loadStep;
        }
        // Scores clear in a cascade: level 0 begins a new run and clears all six, while later
        // levels clear only the opponent scores still to come.
        switch (level)
        {
            case 0:
                speedScore = 0;
                rhythmScore = 0;
                treasureScore = 0;
                opponentSpeedScore = 0;
                opponentRhythmScore = 0;
                opponentTreasureScore = 0;
                loadTreasureLevel();
                break;
            case 1:
                opponentSpeedScore = 0;
                opponentRhythmScore = 0;
                loadRhythmLevel();
                break;
            case 2:
                opponentSpeedScore = 0;
                loadRaceLevel();
                break;
            default:
                break;
        }
        // Music track 1 + level gives tracks 1 to 3; track 0 is the title music.
        if (loadStep != 40) {
            return;
        }
        tutorialImage = ResourceLoader2.getImage(1030);
        state = 7;
        playSound(1 + level);
    }

    /**
     * Draws the screen chosen by state; on screens wider than 240 pixels it shows a notice instead
     * and freezes update through unsupportedScreen.
     */
    public void render(Graphics graphics) {
        if (this.getWidth() > 240) {// only screens up to 240 pixels wide are supported
            unsupportedScreen = true;
            stopSound();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 320);
            this.drawTextBlock(graphics, "The game does not support", 320, 160, 100, 17, 2);
            this.drawTextBlock(graphics, "this mode.", 320, 160, 120, 17, 2);
            this.flushFrame();
            return;
        }
        // Back at a supported width, the music that was stopped is restarted for the title or a
        // running level.
        if (unsupportedScreen) {
            if (state == 3) {
                playSound(0);
            }
            else if (state == 7) {
                playSound(1 + this.level);
            }
            unsupportedScreen = false;
        }
        switch (state) {
            case 0: {
                this.drawSplashA(graphics);
                return;
            }
            case 1: {
                this.drawSplashB(graphics);
                return;
            }
            case 2: {
                this.drawSoundQuestion(graphics);
                return;
            }
            case 3: {
                this.drawTitleScreen(graphics);
                return;
            }
            case 4:
            case 14: {
                this.drawMenu(graphics);
                return;
            }
            case 5: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
                // Level picker grid: even levels in the left quarter and odd ones in the right,
                // rows 20 pixels apart, so level 2 sits below level 0.
                for (int i = 0; i < 3; ++i) {
                    int x = (i % 2 == 0) ? (this.getWidth() / 4) : (3 * this.getWidth() / 4);
                    int offsetY = 20 * (i / 2);
                    graphics.setColor(0xffffff);
                    if (i == this.level) {
                        graphics.setColor(0xff0000);
                    }
                    graphics.drawString("Level " + (i + 1), x, 30 + offsetY, 17);
                }
                graphics.setColor(0x808080);
                graphics.drawString("Select", 5, this.getHeight() - 25, 20);
                return;
            }
            case 6: {
                this.drawHelpScreen(graphics);
                return;
            }
            case 7: {
                this.drawLevel(graphics);
                break;
            }
            case 9: {
                this.drawHighScores(graphics);
                return;
            }
            case 11:
            case 12:
            case 13:
            case 15:
            case 18:
            case 19:
            case 20:
            case 25:
            case 26:
            case 27:
            case 28: {
                this.drawTextScreen(graphics);
                return;
            }
            case 17: {
                this.drawFinalScreen(graphics);
                return;
            }
            case 21: {
                this.drawWinPrompt(graphics);
                return;
            }
            case 22: {
                this.drawCharacterChoice(graphics);
                return;
            }
            case 23: {
                this.drawScoreScreen(graphics);
                return;
            }
            case 24: {
                this.drawLoading(graphics);
                return;
            }
            default:
                break;
        }
    }

    /**
     * The dot count follows loadStep modulo 4: steps 0, 4 and 8 show none and step 7 shows three.
     */
    public void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        final String s = "Loading" + (loadStep % 4 == 0 ? "" : loadStep % 4 == 1 ? " ." : loadStep % 4 == 2 ? " . ." : " . . .");
        this.drawTextBlock(graphics, s, 200, 120 - this.plainFont.stringWidth("Loading") / 2, 150, 20, 1);
    }

    public void onVisible(int event) {}

    @Override
    public void onSetupLayer(int col, int row, int tileImageId, int tileWidth, int tileHeight, int firstId, int tileCount) {
        this.tileImageId = tileImageId;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    @Override
    public void setTile(int x, int y) {
    }

    @Override
    public void onMapSize(int mapColumns, int mapRows) {
        this.mapColumns = mapColumns;
        this.mapRows = mapRows;
        this.mapViewWidth = Math.min(this.getViewWidth(), mapColumns * this.tileWidth);
        this.mapViewHeight = Math.min(this.getViewHeight(), mapRows * this.tileHeight);
        this.tileMap = TileMap.create(this.mapViewWidth, this.mapViewHeight);
        this.tileMap.setBackgroundColor(0);
        this.tileMap.setTiles(mapColumns, mapRows, ResourceLoader2.getImage(this.tileImageId), this.tileWidth, this.tileHeight);
    }

    @Override
    public void setCell(int col, int row, int index) {
        this.tileMap.setCell(col, row, index);
    }

    @Override
    public void onLayerBegin(int type, int capacity) {
        switch (type) {
            case 1: {
                mapArray = new short[capacity][];
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void placeSprite(int type, int x, int y) {
        switch (type) {
        case 1: {
            final int index = this.readBits(5);
            // The vector starts empty, so it is grown once to 100 null slots, enough for any
            // five-bit index.
            if (this.items.isEmpty()) {
                this.items.setSize(100);
            }
            if (this.items.elementAt(index) == null) {
                this.items.setElementAt(new ItemSprite((short) index, this), index);
            }
            ((ItemSprite) this.items.elementAt(index)).addPoint(x, y);
            break;
        }
        default:
            break;
        }
    }

    public void flushFrame() {
        this.clearKeys();
    }

    public boolean isStarPressed() {
        return this.isKeyDown((byte) 10);
    }

    public boolean isOnePressed() {
        return this.isKeyDown((byte) 17);
    }

    /**
     * The Alt variants accept either of two key codes, one of them the code the plain direction or
     * OK helper checks.
     */
    public boolean isUpAltHeld() {
        return this.isKeyDown((byte) 18) || this.isKeyDown((byte) 1);
    }

    public boolean isThreePressed() {
        return this.isKeyDown((byte) 19);
    }

    public boolean isLeftAltHeld() {
        return this.isKeyDown((byte) 20) || this.isKeyDown((byte) 2);
    }

    public boolean isOkAltHeld() {
        return this.isKeyDown((byte) 21) || this.isKeyDown((byte) 8);
    }

    public boolean isRightAltHeld() {
        return this.isKeyDown((byte) 22) || this.isKeyDown((byte) 5);
    }

    public boolean isSevenPressed() {
        return this.isKeyDown((byte) 23);
    }

    public boolean isDownAltHeld() {
        return this.isKeyDown((byte) 24) || this.isKeyDown((byte) 6);
    }

    public boolean isUpHeld() {
        return this.isKeyDown((byte) 1);
    }

    public boolean isDownHeld() {
        return this.isKeyDown((byte) 6);
    }

    public boolean isLeftHeld() {
        return this.isKeyDown((byte) 2);
    }

    public boolean isRightHeld() {
        return this.isKeyDown((byte) 5);
    }

    public boolean isSelectPressed() {
        return this.isKeyDown((byte) 27);
    }

    public boolean isBackPressed() {
        return this.isKeyDown((byte) 29);
    }

    public boolean isOkPressed() {
        return this.isKeyDown((byte) 8);
    }

    public boolean isClearPressed() {
        return this.isKeyDown((byte) 4);
    }

    public static int randomInt(int min, int max) {
        // Returns a value from min to max inclusive: for n = max + 1 - min the remainder of
        // nextInt lies between -(n - 1) and n - 1, and its absolute value between 0 and n - 1.
        // randomInt(0, 1) maps nextInt % 2, one of -1, 0 and 1, to 0 or 1.
        return Math.abs(random.nextInt() % (max + 1 - min)) + min;
    }

    public void drawTutorialPanel(Graphics graphics) {
        // Draws the current hint over the level: the hint image, a framed black box and the text
        // wrapped to 160 pixels and centred on (120, 160).
        graphics.drawImage(this.tutorialImage, 42, 95, 17);
        graphics.setColor(0);
        graphics.fillRect(20, 130, 200, 60);
        graphics.setColor(-1);
        graphics.drawRect(20, 130, 200, 60);
        this.textRenderer.setText(this.plainFont, GameData.hintTexts[this.level][tutorialPage], 160);
        this.textRenderer.setLineGap(2);
        this.textRenderer.draw(graphics, 120 - this.textRenderer.getTextWidth() / 2, 160 - this.textRenderer.getHeight() / 2, 17);
        this.drawFontText(graphics, "Next", 10, 305, 20, 1);
        // Skip is offered only while more than one page is left, matching how Back behaves in
        // handleState.
        if (tutorialPage < GameData.hintCounts[this.level] - 1) {
            this.drawFontText(graphics, "Skip", 230, 305, 24, 1);
        }
    }

    public void drawLevel(Graphics graphics)
    {
        // Clears the screen, draws the running level and then either its hints or the bottom-right
        // marker.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        switch (level)
        {
            case 0:
                drawTreasureScene(graphics);
                break;
            case 1:
                drawRhythmScene(graphics);
                break;
            case 2:
                drawRaceScene(graphics);
                break;
            default:
                break;
        }
        drawTimerBar(graphics);
    }

    private void drawTimerBar(Graphics graphics)
    {
        // During the hints it draws the hint panel; afterwards a small green triangle pointing
        // down at the bottom right, 11 pixels wide at y 312 narrowing to 1 pixel at y 317.
        if (tutorialPage < GameData.hintCounts[level]) {
            drawTutorialPanel(graphics);
            return;
        }
        graphics.setColor(0, 255, 0);
        for (int i = 0; i < 6; i++) {
            graphics.drawLine(232 - (5 - i), 312 + i, 232 + (5 - i), 312 + i);
        }
    }

    private void releaseTreasureSprites()
    {
        // Nulls every treasure reference, including the shared timerSet and the cursor fields, so
        // enterState(23) later loads its own art into them.
        sceneImage = null;
        objectImages = null;
        placedObjects = null;
        timerSet = null;
        cursorSet = null;
        cursor = null;
        sparkleSet = null;
        if (sparkles != null) {
            for (int i = 0; i < sparkles.length; i++) {
                sparkles[i] = null;
            }
        }
        sparkles = null;
        sparkleX = null;
        sparkleY = null;
    }

    private void loadTreasureLevel()
    {
        // Step 10 resets counters, loads sprites and all 25 object images and places the objects;
        // step 20 drops the images of types not placed; step 35 loads the scene. Drawing the level
        // needs all three steps done.
        rightSoftKey = 8;
        if (loadStep == 10)
        {
            clearLevelResources();
            releaseMenuSprites();
            wrongMoves = 0;
            correctMoves = 0;
            sparkleSet = ResourceLoader2.loadSpriteSet(10240);
            sparkleSet.setParts(ResourceLoader2.loadParts(10242));
            sparkles = new Sprite[10];
            for (int i = 0; i < sparkles.length; i++)
            {
                sparkles[i] = new Sprite(sparkleSet);
                sparkles[i].setAnimation(0);
                sparkles[i].update(900);
            }
            sparkleX = new short[10];
            sparkleY = new short[10];
            cursorSet = ResourceLoader2.loadSpriteSet(10241);
            cursorSet.setParts(ResourceLoader2.loadParts(10243));
            cursor = new Sprite(cursorSet);
            cursor.setAnimation(0);
            timerSet = ResourceLoader2.loadSpriteSet(15364);
            timerSet.setParts(ResourceLoader2.loadParts(15369));
            // Two minutes, matching the 120 the timer bar is scaled by.
            timeLeft = 120;
            // No object is being lifted and the popup starts hidden at 10.
            selectedObject = -1;
            popupStep = 10;
            hourglassFound = false;
            // The cursor starts at the centre of the view with the scene at its top-left corner.
            cursorX = 120;
            cursorY = 160;
            sceneX = 0;
            sceneY = 0;
            objectImages = new Image[25];
            for (int i = 0; i < objectImages.length; i++) {
                objectImages[i] = ResourceLoader2.getImage(11264 + i);
            }
            placedObjects = new byte[10][2];
            collected = new boolean[10];
            found = new boolean[10];
            for (int i = 0; i < placedObjects.length; i++) {
                if (i != 0) {
                    byte objectType = 0;
                    byte position = 0;
                    boolean retry = true;
                    while (retry) {
                        retry = false;
                        // The last objectPositions entry is the hourglass, already fixed in slot
                        // 0, so random picks only go up to length - 2. Duplicate object types are
                        // rejected by the retry loop.
                        objectType = (byte) randomInt(0, GameData.objectPositions.length - 2);
                        // A duplicate type breaks out before any position is chosen and forces a
                        // fresh pick.
                        for (int j = 0; j < i; j++) {
                            if (placedObjects[j][0] == objectType) {
                                retry = true;
                                break;
                            }
                            // Candidate positions for this type that overlap none of the objects in
                            // slots 0 to j, so the pick at the last j avoids every earlier object.
                            // Positions are stored as strings in a Vector and parsed back after the
                            // random pick.
                            Vector freeSpots = new Vector(0, 0);
                            for (int k = 0; k < GameData.objectPositions[objectType].length; k++) {
                                boolean free = true;
                                for (int m = 0; m <= j; m++) {
                                    free = free && !rectsOverlap(GameData.objectPositions[objectType][k][0], GameData.objectPositions[objectType][k][1], objectImages[objectType].getWidth(), objectImages[objectType].getHeight(), GameData.objectPositions[placedObjects[m][0]][placedObjects[m][1]][0], GameData.objectPositions[placedObjects[m][0]][placedObjects[m][1]][1], objectImages[placedObjects[m][0]].getWidth(), objectImages[placedObjects[m][0]].getHeight());
                                }
                                if (free) {
                                    freeSpots.addElement(String.valueOf(k));
                                }
                            }
                            // If no spot avoids them, a different object type is drawn instead.
                            if (freeSpots.size() == 0) {
                                retry = true;
                                debugLog("pickAnotherObject due to placement collision");
                                break;
                            }
                            // Each pass overwrites the position; the last pass, at j = i - 1,
                            // leaves the final one.
                            position = (byte) Integer.parseInt((String) freeSpots.elementAt(randomInt(0, freeSpots.size() - 1)));
                        }
                    }
                    debugLog("randomlyPickedObject: " + objectType);
                    placedObjects[i][0] = objectType;
                    placedObjects[i][1] = position;
                } else {
                    // slot 0 always holds the hourglass (last object type)
                    placedObjects[i][0] = (byte) (GameData.objectPositions.length - 1);
                    placedObjects[i][1] = (byte) randomInt(0, GameData.objectPositions[placedObjects[i][0]].length - 1);
                }
            }
        }
        if (loadStep == 20) {
            // drop images of object types that were not placed
            for (int i = 0; i < objectImages.length; i++) {
                boolean unused = true;
                for (int j = 0; j < placedObjects.length; j++) {
                    if (placedObjects[j][0] == i) {
                        unused = false;
                        break;
                    }
                }
                if (unused) {
                    objectImages[i] = null;
                }
            }
        }
        if (loadStep != 35) {
            return;
        }
        // The scene image is the last piece; updateTreasureInput reads its size to stop scrolling
        // at its edges.
        sceneImage = ResourceLoader2.getImage(10244);
    }

    public void updateTreasureInput() {
        // All nine objects found: input stops while the last sparkles finish.
        if (correctMoves == 9) {
            return;
        }
        // Handles one step per key press. The cursor moves 10 pixels until it reaches 110, then
        // the scene scrolls until its edge meets the 220-pixel view, then the cursor goes on to 10
        // or 200. Going right from cursorX 100: cursor to 110, scene scrolls until sceneX plus its
        // width is 220, then cursor to 200.
        if (isUpAltHeld()) {
            if (cursorY > 110) {
                cursorY -= 10;
                return;
            }
            if (sceneY < 0) {
                sceneY += 10;
                return;
            }
            if (cursorY > 10) {
                cursorY -= 10;
                return;
            }
        }
        else if (isLeftAltHeld()) {
            if (cursorX > 110) {
                cursorX -= 10;
                return;
            }
            if (sceneX < 0) {
                sceneX += 10;
                return;
            }
            if (cursorX > 10) {
                cursorX -= 10;
                return;
            }
        }
        else if (isRightAltHeld()) {
            if (cursorX < 110) {
                cursorX += 10;
                return;
            }
            if (sceneX + sceneImage.getWidth() > 220) {
                sceneX -= 10;
                return;
            }
            if (cursorX < 200) {
                cursorX += 10;
                return;
            }
        }
        else if (isDownAltHeld()) {
            if (cursorY < 110) {
                cursorY += 10;
                return;
            }
            if (sceneY + sceneImage.getHeight() > 220) {
                sceneY -= 10;
                return;
            }
            if (cursorY < 200) {
                cursorY += 10;
                return;
            }
        }
        else if (isOkAltHeld()) {
            // A tap during a lift finishes the previous object at once, just as the end of the
            // lift in updateTreasureLevel would.
            if (selectedObject != -1) {
                collected[selectedObject] = true;
                sparkles[selectedObject].setAnimation(0);
                sparkleX[selectedObject] = (short) (GameData.objectPositions[placedObjects[selectedObject][0]][placedObjects[selectedObject][1]][0] + objectImages[placedObjects[selectedObject][0]].getWidth() / 2);
                sparkleY[selectedObject] = (short) (GameData.objectPositions[placedObjects[selectedObject][0]][placedObjects[selectedObject][1]][1] - 40 + objectImages[placedObjects[selectedObject][0]].getHeight() / 2);
                selectedObject = -1;
            }
            // The tap point in scene coordinates: the cursor point plus the view's 10-pixel
            // margin, minus the scene offset.
            tapX = (short) (cursorX - sceneX + 10);
            tapY = (short) (cursorY - sceneY + 10);
            cursor.setAnimation(1);
            for (int i = 0; i < placedObjects.length; i++) {
                // Hit test: a 6 by 6 box centred on the tap point against each object's rectangle;
                // objects already collected or being lifted are skipped and the first hit wins.
                if (collected[i] || selectedObject == i || !rectsOverlap(cursorX - sceneX - 3 + 10, cursorY - sceneY - 3 + 10, 6, 6, GameData.objectPositions[placedObjects[i][0]][placedObjects[i][1]][0], GameData.objectPositions[placedObjects[i][0]][placedObjects[i][1]][1], objectImages[placedObjects[i][0]].getWidth(), objectImages[placedObjects[i][0]].getHeight())) {
                    continue;
                }
                selectedObject = (byte) i;
                liftStep = 0;
                // Slot 0 is the hourglass: it adds 10 seconds and is not counted in correctMoves.
                if (i == 0) {
                    timeLeft += 10;
                    popupValue = 10;
                    popupStep = 0;
                    hourglassFound = true;
                } else if (!found[i]) {
                    found[i] = true;
                    correctMoves++;
                }
                break;
            }
            // A tap that hits nothing costs 10 seconds and counts as a wrong move, each worth -100
            // points at scoring.
            if (selectedObject == -1) {
                wrongMoves++;
                timeLeft -= 10;
                popupValue = -10;
                popupStep = 0;
            }
            flushFrame();
            return;
        }
    }

    public void updateTreasureLevel() {
        // Advances timer, sparkles, popup and lift each frame and ends the level: running out of
        // time gives result 2, and collecting slots 1 to 9 with no sparkle still playing gives
        // result 1. The hourglass need not be found.
        if (correctMoves != 9) {
            tickTimer();
        }
        boolean animating = false;
        // animating becomes true if any sparkle is still playing, which delays the win until its
        // effect ends.
        for (int i = 0; i < sparkles.length; i++) {
            boolean running = sparkles[i].update(elapsed);
            animating = animating || running;
        }
        if (timeLeft <= 0) {
            timeLeft = 0;
            result = 2;
            state = 23;
            enterState();
            return;
        }
        if (popupStep < 10) {
            popupStep++;
        }
        if (selectedObject != -1) {
            // After 10 frames of lift the object is collected and its sparkle placed at the
            // object's centre raised by 40, where the 4-pixels-per-step lift left it.
            if (liftStep < 10) {
                liftStep++;
            } else {
                collected[selectedObject] = true;
                sparkles[selectedObject].setAnimation(0);
                animating = true;
                sparkleX[selectedObject] = (short) (GameData.objectPositions[placedObjects[selectedObject][0]][placedObjects[selectedObject][1]][0] + objectImages[placedObjects[selectedObject][0]].getWidth() / 2);
                sparkleY[selectedObject] = (short) (GameData.objectPositions[placedObjects[selectedObject][0]][placedObjects[selectedObject][1]][1] - 40 + objectImages[placedObjects[selectedObject][0]].getHeight() / 2);
                selectedObject = -1;
            }
        }
        boolean allCollected = true;
        for (int k = 1; k < collected.length; k++) {
            if (!collected[k]) {
                allCollected = false;
                break;
            }
        }
        if (allCollected && !animating) {
            result = 1;
            state = 23;
            enterState();
            return;
        }
        // The tap animation started in updateTreasureInput falls back to the idle one when it
        // ends.
        if (!cursor.update(elapsed)) {
            cursor.setAnimation(0);
        }
    }

    public void drawTreasureScene(Graphics graphics) {
        // Draws the scrolled scene inside a 220 by 220 view at (10, 10), then the timer and the
        // names of the objects still to find below it.
        graphics.setClip(10, 10, 220, 220);
        graphics.drawImage(sceneImage, sceneX, sceneY, 20);
        for (int i = 0; i < placedObjects.length; i++) {
            if (!collected[i]) {
                // The object being lifted is drawn 4 pixels higher per liftStep.
                graphics.drawImage(objectImages[placedObjects[i][0]], sceneX + GameData.objectPositions[placedObjects[i][0]][placedObjects[i][1]][0], sceneY + GameData.objectPositions[placedObjects[i][0]][placedObjects[i][1]][1] - (selectedObject == i ? liftStep * 4 : 0), 20);
            }
        }
        cursor.draw(graphics, 10 + cursorX, 10 + cursorY, 0);
        // The popup rises 5 pixels per frame from the tap point; only +10 needs a sign added, as
        // -10 carries its own.
        if (popupStep < 10) {
            drawFontText(graphics, (popupValue == 10 ? "+" : "") + popupValue, sceneX + tapX, sceneY + tapY - popupStep * 5, 17, 2);
        }
        for (int i = 0; i < sparkles.length; i++) {
            sparkles[i].draw(graphics, sceneX + sparkleX[i], sceneY + sparkleY[i], 0);
        }
        graphics.setClip(0, 0, 240, 320);
        timerSet.getFrame(0).draw(graphics, 0, 0, 0);
        // With 20 seconds or less left, the warning frame shows on 2 of every 5 draws.
        if (timeLeft <= 20) {
            if (blinkCounter == 4) {
                blinkCounter = 0;
            } else {
                blinkCounter++;
            }
            if (blinkCounter < 2) {
                timerSet.getFrame(2).draw(graphics, 0, 0, 0);
            }
        }
        // The clip starts timeLeft/120 of the way along the bar part, so frame 1 covers the used
        // share of time at the right: with 60 seconds left, the right half. Above 120 seconds,
        // after an hourglass, it covers nothing.
        graphics.setClip(timerSet.getFrame(1).getPartX(0) + timeLeft * timerSet.getFrame(1).getPartWidth(0) / 120, 0, timerSet.getFrame(1).getPartWidth(0), 320);
        timerSet.getFrame(1).draw(graphics, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        // Names of the nine objects to find, three per row 14 pixels apart at x 50, 120 and 190.
        // Style 3 has no case in drawFontText, so a collected object's name is not drawn.
        for (int i = 1; i < placedObjects.length; i++) {
            drawFontText(graphics, GameData.itemNames[placedObjects[i][0]], 40 * ((i - 1) % 3 == 0 ? 1 : ((i - 1) % 3 == 1 ? 3 : 5)) + ((i - 1) % 3 == 0 ? 10 : ((i - 1) % 3 == 1 ? 0 : -10)), 240 + 14 * ((i - 1) / 3), 17, collected[i] ? 3 : 5);
        }
    }

    private void releaseRhythmSprites()
    {
        tileSet = null;
        stageSet = null;
        stage = null;
        timerSet = null;
        dancerSet = null;
        dancer = null;
    }

    public void loadRhythmLevel()
    {
        // All loading happens at step 10: both pools start with the eight tile ids, three targets
        // and six belt tiles are drawn from them, and the dancer art follows secondCharacter.
        if (loadStep == 10)
        {
            clearLevelResources();
            releaseMenuSprites();
            // Starting at 10, the first belt tile leaves after two frames: 10, 5, then 0 wraps to
            // 50.
            beltOffset = 10;
            matchIndex = 0;
            timeLeft = 120;
            highlightTimer = 0;
            timerSet = ResourceLoader2.loadSpriteSet(15364);
            timerSet.setParts(ResourceLoader2.loadParts(15369));
            String[] tileIds = splitString("1,2,3,4,5,6,7,8", ",");
            targetPool = new Vector(0, 0);
            targetTiles = new Vector(0, 0);
            beltPool = new Vector(0, 0);
            beltTiles = new Vector(0, 0);
            for (int i = 0; i < tileIds.length; i++) {
                targetPool.addElement(tileIds[i]);
                beltPool.addElement(tileIds[i]);
            }
            tileSet = ResourceLoader2.loadSpriteSet(15360);
            tileSet.setParts(ResourceLoader2.loadParts(15365));
            stageSet = ResourceLoader2.loadSpriteSet(15363);
            stageSet.setParts(ResourceLoader2.loadParts(15368));
            stage = new Sprite(stageSet);
            stage.setAnimation(0);
            dancerSet = ResourceLoader2.loadSpriteSet(!secondCharacter ? 15361 : 15362);
            dancerSet.setParts(ResourceLoader2.loadParts(!secondCharacter ? 15366 : 15367));
            dancer = new Sprite(dancerSet);
            dancer.setAnimation(0);
            flashTimer = 8;
            wrongMoves = 0;
            correctMoves = 0;
            // Each pick removes its id from the pool, so the three targets are distinct, and so
            // are the six belt tiles.
            while (targetTiles.size() < 3) {
                byte pick = (byte) random.nextInt(targetPool.size());
                targetTiles.addElement(targetPool.elementAt(pick));
                targetPool.removeElementAt(pick);
            }
            while (beltTiles.size() < 6) {
                byte pick = (byte) random.nextInt(beltPool.size());
                beltTiles.addElement(beltPool.elementAt(pick));
                beltPool.removeElementAt(pick);
            }
        }
    }

    public void updateRhythmInput() {
        // OK counts only inside a hit window while the round is open. Belt tile i is drawn at x =
        // beltOffset + 120 + (i - 3) * 50, so tile 2 at offset 50 or 45 sits at x 120 or 115 and
        // tile 3 at offset 5 at x 125: a press hits when a tile matching the next target is within
        // 5 pixels of the catch box centred on 120.
        if (isOkAltHeld() && matchIndex < 3 && !roundOver) {
            if ((beltOffset != 50 && beltOffset != 45 || Integer.parseInt((String) beltTiles.elementAt(2)) != Integer.parseInt((String) targetTiles.elementAt(matchIndex)))
                    && (beltOffset != 5 || Integer.parseInt((String) beltTiles.elementAt(3)) != Integer.parseInt((String) targetTiles.elementAt(matchIndex)))) {
                debugLog("Wrong");
                roundOver = true;
                wrongMoves++;
            } else {
                debugLog("Right");
                matchIndex++;
                highlightTimer = 4;
                // Three correct presses complete the round and count one correct move; a single
                // wrong press ends the round as lost.
                if (matchIndex == 3) {
                    roundOver = true;
                    correctMoves++;
                }
            }
            flushFrame();
        }
    }

	public void updateRhythmLevel() {
		// Advances timer, stage, dancer and round flashes, then the belt. Running out of time ends
		// the level with result 1, so it is scored and Continue is offered; three lost rounds end
		// it with result 3 through resetRhythmRound.
		this.tickTimer();
		if (this.timeLeft <= 0) {
			this.timeLeft = 0;
			this.result = 1;
			state = 23;
			this.enterState();
			return;
		}
		this.stage.update(this.elapsed);
		// When a dance animation ends, animation 1 or 2 is picked at random.
		if (!this.dancer.update(this.elapsed)) {
			this.dancer.setAnimation(randomInt(1, 2));
		}
		// An ended round holds for 8 frames of flashing before the next one starts.
		if (this.roundOver) {
			if (this.flashTimer > 0) {
				--this.flashTimer;
			} else {
				this.resetRhythmRound();
			}
		}
		if (this.highlightTimer > 0) {
			--this.highlightTimer;
		}
		if (state == 23) {
			return;
		}
		// The belt moves 5 pixels per tick. When the offset reaches 0 it wraps to 50, one tile
		// width, and the front tile goes back to the pool. The offset must stay a multiple of 5
		// starting from 10, or the == 0 test and the hit windows in updateRhythmInput would never
		// match.
		this.beltOffset -= 5;
		if (this.beltOffset == 0) {
			this.beltOffset = 50;
			this.beltPool.addElement(this.beltTiles.elementAt(0));
			this.beltTiles.removeElementAt(0);
		}
		// Refilling after a round reset gives three new targets; refilling after a wrap brings the
		// belt back to six tiles.
		while (this.targetTiles.size() < 3) {
			byte pick = (byte) random.nextInt(this.targetPool.size());
			this.targetTiles.addElement(this.targetPool.elementAt(pick));
			this.targetPool.removeElementAt(pick);
		}
		while (this.beltTiles.size() < 6) {
			byte pick = (byte) random.nextInt(this.beltPool.size());
			this.beltTiles.addElement(this.beltPool.elementAt(pick));
			this.beltPool.removeElementAt(pick);
		}
	}

	public void resetRhythmRound() {
		// Returns the three targets to their pool so the next update draws new ones, and ends the
		// level with result 3 once three rounds have been lost.
		this.roundOver = false;
		this.flashTimer = 8;
		this.matchIndex = 0;
		while (this.targetTiles.size() > 0) {
			this.targetPool.addElement(this.targetTiles.elementAt(0));
			this.targetTiles.removeElementAt(0);
		}
		if (this.wrongMoves >= 3) {
			this.result = 3;
			state = 23;
			this.enterState();
		}
	}

	public void drawRhythmScene(Graphics graphics) {
		// Draws stage, dancer, the three targets across the top at x 70, 120 and 170, the belt
		// along the bottom, the catch box centred on x 120, and the vertical timer.
		this.stage.draw(graphics, 0, 0, 0);
		this.dancer.draw(graphics, 120, 250, 0);
		for (int i = 0; i < this.targetTiles.size(); i++) {
			this.tileSet.getFrame(Integer.parseInt((String) this.targetTiles.elementAt(i)) - 1).draw(graphics, 120 + (i - 1) * 50, 50, 0);
			if (i < this.matchIndex) {
				// Matched targets get a yellow frame that blinks while highlightTimer runs, except
				// after a completed round, when frame 8 flashes over them instead.
				if ((this.roundOver && this.matchIndex < 3 || !this.roundOver) && this.highlightTimer % 2 == 0) {
					graphics.setColor(255, 255, 0);
					graphics.drawRect(120 + (i - 1) * 50 - 21, 16, 42, 34);
					graphics.drawRect(120 + (i - 1) * 50 - 22, 15, 44, 36);
				}
				if (this.roundOver && this.matchIndex == 3 && this.flashTimer % 2 == 0) {
					this.tileSet.getFrame(8).draw(graphics, 120 + (i - 1) * 50, 50, 0);
				}
			}
			// After a wrong press, frame 9 flashes over the target that was missed; the check sits
			// inside the loop, so it is drawn once per target.
			if (this.roundOver && this.matchIndex < 3 && this.flashTimer % 2 == 0) {
				this.tileSet.getFrame(9).draw(graphics, 120 + (this.matchIndex - 1) * 50, 50, 0);
				debugLog("currentMoveIndex: " + this.matchIndex);
			}
		}
		// Belt tiles sit 50 pixels apart, shifted right by beltOffset: with offset 50, tile 0 is
		// at x 20 and tile 2 at x 120.
		for (int i = 0; i < this.beltTiles.size(); i++) {
			this.tileSet.getFrame(Integer.parseInt((String) this.beltTiles.elementAt(i)) - 1).draw(graphics, this.beltOffset + 120 + (i - 3) * 50, 300, 0);
		}
		graphics.setColor(255, 255, 0);
		graphics.drawRect(99, 266, 42, 34);
		graphics.drawRect(98, 265, 44, 36);
		// A lost round flashes a thicker red box over the catch box.
		if (this.roundOver && this.flashTimer % 2 == 0 && this.matchIndex != 3) {
			graphics.setColor(255, 0, 0);
			graphics.drawRect(99, 266, 42, 34);
			graphics.drawRect(98, 265, 44, 36);
			graphics.drawRect(97, 264, 46, 38);
			graphics.drawRect(96, 263, 48, 40);
		}
		timerSet.getFrame(3).draw(graphics, 0, 0, 0);
		if (this.timeLeft <= 20) {
			if (blinkCounter == 4) {
				blinkCounter = 0;
			} else {
				blinkCounter++;
			}
			if (blinkCounter < 2) {
				timerSet.getFrame(5).draw(graphics, 0, 0, 0);
			}
		}
		// The clip covers (120 - timeLeft)/120 of the bar part from its top, so frame 4 fills the
		// used share of time: with 90 seconds left, the top quarter.
		graphics.setClip(0, timerSet.getFrame(4).getPartY(0), 240, (120 - this.timeLeft) * timerSet.getFrame(4).getPartHeight(0) / 120);
		timerSet.getFrame(4).draw(graphics, 0, 0, 0);
		graphics.setClip(0, 0, 240, 320);
	}

	private void releaseRaceSprites() {
		// Also drops the tile map, mapArray, the item sprites and ItemSprite.sprites; items stays
		// null until loadRaceLevel makes a new vector.
		this.playerSet = null;
		this.opponentSet = null;
		this.raceUiSet = null;
		this.playerSprite = null;
		this.opponentSprite = null;
		this.arrowSprite = null;
		this.countdownSprite = null;
		this.tileMap = null;
		mapArray = null;
		this.items = null;
		ItemSprite.sprites = null;
	}

	private void loadRaceLevel() {
		// Staged over loading steps: 10 builds the map, 20 loads the two racer sets, 25 makes the
		// sprites and picks lanes, 30 loads arrows and countdown. items is recreated before
		// decodeMap, and placeSprite grows it from empty.
		if (loadStep == 10) {
			this.clearLevelResources();
			this.releaseMenuSprites();
			this.items = new Vector(0, 0);
			this.decodeMap(21505);
			playerSpeed = startSpeed;
			this.correctMoves = 0;
		}
		if (loadStep == 20) {
			// The player gets the racer set that secondCharacter picks and the opponent gets the
			// other.
			if (secondCharacter) {
				this.playerSet = ResourceLoader2.loadSpriteSet(20482);
				this.playerSet.setParts(ResourceLoader2.loadParts(20487));
				this.opponentSet = ResourceLoader2.loadSpriteSet(20483);
				this.opponentSet.setParts(ResourceLoader2.loadParts(20488));
			} else {
				this.playerSet = ResourceLoader2.loadSpriteSet(20483);
				this.playerSet.setParts(ResourceLoader2.loadParts(20488));
				this.opponentSet = ResourceLoader2.loadSpriteSet(20482);
				this.opponentSet.setParts(ResourceLoader2.loadParts(20487));
			}
		}
		if (loadStep == 25) {
			this.playerSprite = new Sprite(this.playerSet);
			this.opponentSprite = new Sprite(this.opponentSet);
			this.playerSprite.setAnimation(0);
			this.opponentSprite.setAnimation(0);
			// Lanes are random, y 240 or 280; drawRaceScene draws the racer in the lower lane
			// last.
			if (randomInt(0, 1) == 0) {
				this.playerX = 0;
				this.playerY = 240;
				this.opponentX = 0;
				this.opponentY = 280;
			} else {
				this.opponentX = 0;
				this.opponentY = 240;
				this.playerX = 0;
				this.playerY = 280;
			}
			// The opponent starts at speed 5, below the player's startSpeed, and aims around 10.
			opponentSpeed = 5;
			opponentTarget = 10;
			cameraX = 0;
		}
		if (loadStep == 30) {
			this.raceUiSet = ResourceLoader2.loadSpriteSet(20480);
			this.raceUiSet.setParts(ResourceLoader2.loadParts(20485));
			this.arrowSprite = new Sprite(this.raceUiSet);
			this.countdownSprite = new Sprite(this.raceUiSet);
			this.countdownSprite.setAnimation(4);
			this.leftArrowFrame = 0;
			this.rightArrowFrame = 0;
			comboCount = 0;
			// A prompt still open when the last race ended would otherwise carry over, unseen.
			promptActive = false;
			this.boostAmount = 3;
		}
	}

	public void updateRaceInput() {
		// Answers the arrow prompt. The matching arrow raises speed by 1 up to maxSpeed and counts
		// a correct move and a combo step; the other arrow lowers speed by 1 down to minSpeed and
		// ends the combo; any other key except down lowers speed by 1. A prompt left until
		// promptTimer reaches 0 costs 2. Every answer closes the prompt.
		if (this.isLeftAltHeld()) {
			if (promptActive) {
				this.setPromptActive(false);
				if (promptSide == 0) {
					if (playerSpeed < maxSpeed) {
						playerSpeed++;
					}
					// Frame 2 marks the arrow answered correctly.
					this.leftArrowFrame = 2;
					comboCount++;
					this.correctMoves++;
					return;
				}
				if (playerSpeed > minSpeed) {
					playerSpeed--;
				}
				// Frame 3 marks the prompted arrow after the wrong one was pressed.
				this.rightArrowFrame = 3;
				comboCount = 0;
				return;
			}
		} else if (this.isRightAltHeld()) {
			if (promptActive) {
				this.setPromptActive(false);
				if (promptSide == 1) {
					if (playerSpeed < maxSpeed) {
						playerSpeed++;
					}
					this.rightArrowFrame = 2;
					comboCount++;
					this.correctMoves++;
					return;
				}
				if (playerSpeed > minSpeed) {
					playerSpeed--;
				}
				this.leftArrowFrame = 3;
				comboCount = 0;
				return;
			}
		} else if (!this.isDownAltHeld()) {
			if (this.wasAnyKeyPressed()) {
				if (promptActive) {
					this.setPromptActive(false);
					if (playerSpeed > minSpeed) {
						playerSpeed--;
						return;
					}
				}
			} else if (promptTimer == 0 && promptActive) {
				// prompt ran out without an answer
				this.setPromptActive(false);
				if (playerSpeed > minSpeed) {
					playerSpeed -= 2;
				}
			}
		}
	}

	private void setPromptActive(boolean active) {
		// Opens or closes the prompt and restarts promptTimer: promptDuration frames to answer
		// when opening, promptDelay frames of gap when closing. Each close also raises the
		// opponent's target speed by 1 up to maxSpeed, so the opponent speeds up as prompts pass.
		if (!active && opponentTarget < maxSpeed) {
			opponentTarget++;
		}
		promptActive = active;
		promptTimer = active ? promptDuration : promptDelay;
		if (active) {
			if (promptSide == 0) {
				this.leftArrowFrame = 1;
				this.rightArrowFrame = 0;
				return;
			}
			this.leftArrowFrame = 0;
			this.rightArrowFrame = 1;
			return;
		}
		this.leftArrowFrame = 0;
		this.rightArrowFrame = 0;
	}

	public void updateRaceLevel() {
		// Runs the race once the countdown animation has finished: applies the catch-up boost,
		// moves both racers and the camera, adjusts the opponent's speed and drives the prompt
		// cycle. The player ends with result 1 after crossing first and leaving the map, or result
		// 3 after crossing second.
		if (this.countdownSprite.update(this.elapsed)) {
			return;
		}
		// Two correct answers in a row boost a player who is behind by boostAmount, and a boosted
		// speed past maxSpeed becomes maxSpeed + boostAmount: at speed 19 with boost 3, 22 is over
		// 20 and becomes 23.
		if (comboCount == 2) {
			if (this.playerX < this.opponentX) {
				playerSpeed += this.boostAmount;
				if (playerSpeed > maxSpeed) {
					playerSpeed = (byte) (maxSpeed + this.boostAmount);
				}
			}
			comboCount = 0;
		}
		boolean playing;
		// Running animations play at speed / maxSpeed of the frame time, so speed 10 of 20 plays
		// at half rate. The start animation plays at full rate and, when it ends, puts the racer
		// running at x 120.
		if (this.playerSprite.getAnimation() != 0) {
			playing = this.playerSprite.update(this.elapsed * (playerSpeed * 100 / maxSpeed) / 100);
		} else {
			playing = this.playerSprite.update(this.elapsed);
		}
		if (!playing && this.playerSprite.getAnimation() == 0) {
			this.playerSprite.setAnimation(1);
			this.playerX = 120;
		}
		if (this.playerSprite.getAnimation() == 1) {
			// The finish line is at 365 tiles. Crossing it before the opponent switches to
			// animation 3 and runs on off the map for result 1; crossing after the opponent runs
			// on in animation 1 and ends with result 3. The camera moves only while its right edge
			// stays inside the map.
			if (this.playerX + playerSpeed < 365 * this.tileWidth) {
				this.playerX += playerSpeed;
				cameraX += playerSpeed;
				this.playerStep = playerSpeed;
			} else if (this.opponentX <= 365 * this.tileWidth) {
				this.playerSprite.setAnimation(3);
				if (cameraX + 240 + playerSpeed <= this.mapColumns * this.tileWidth) {
					cameraX += playerSpeed;
				}
				this.playerX += playerSpeed;
			} else if (this.playerX < this.mapColumns * this.tileWidth + this.playerSprite.getPartWidth(0) / 2) {
				if (cameraX + 240 + playerSpeed <= this.mapColumns * this.tileWidth) {
					cameraX += playerSpeed;
				}
				this.playerX += playerSpeed;
			} else {
				this.result = 3;
				state = 23;
				this.enterState();
			}
		} else if (this.playerSprite.getAnimation() == 3) {
			if (cameraX + 240 + playerSpeed <= this.mapColumns * this.tileWidth) {
				cameraX += playerSpeed;
			}
			if (this.playerX < this.mapColumns * this.tileWidth + this.playerSprite.getPartWidth(0) / 2) {
				this.playerX += playerSpeed;
			} else {
				this.result = 1;
				state = 23;
				this.enterState();
			}
		}
		if (state == 23) {
			return;
		}
		boolean opponentPlaying;
		if (this.opponentSprite.getAnimation() != 0) {
			opponentPlaying = this.opponentSprite.update(this.elapsed * (opponentSpeed * 100 / maxSpeed) / 100);
		} else {
			opponentPlaying = this.opponentSprite.update(this.elapsed);
		}
		if (!opponentPlaying && this.opponentSprite.getAnimation() == 0) {
			this.opponentSprite.setAnimation(1);
			this.opponentX = 120;
		}
		// At the line the opponent switches to animation 3 if the player has neither crossed nor
		// won; otherwise it runs on off the map.
		if (this.opponentSprite.getAnimation() == 1) {
			if (this.opponentX + opponentSpeed <= 365 * this.tileWidth) {
				this.opponentX += opponentSpeed;
				this.opponentStep = opponentSpeed;
			} else if (this.playerX < 365 * this.tileWidth && this.playerSprite.getAnimation() != 3) {
				this.opponentSprite.setAnimation(3);
			} else if (this.opponentX < this.mapColumns * this.tileWidth + this.opponentSprite.getPartWidth(0) / 2) {
				this.opponentX += opponentSpeed;
			}
		} else if (this.opponentSprite.getAnimation() == 3
				&& this.opponentX < this.mapColumns * this.tileWidth + this.opponentSprite.getPartWidth(0) / 2) {
			this.opponentX += opponentSpeed;
		}
		// On the course the opponent chases a target within 3 of opponentTarget, gaining 1 or
		// losing 2 per frame: with opponentTarget 10 the goal is between 7 and 13.
		if (this.opponentX >= 120 && this.opponentX < 365 * this.tileWidth) {
			byte targetSpeed = (byte) (opponentTarget - 3 + randomInt(0, 6));
			if (opponentSpeed < targetSpeed) {
				opponentSpeed++;
			} else if (opponentSpeed > targetSpeed) {
				opponentSpeed -= 2;
			}
		}
		// While the player is on the course the prompt cycle runs: a closed prompt waits
		// promptTimer frames and then opens on a random side, an open one counts down and
		// updateRaceInput closes it at 0. Off the course both arrows are idle.
		if (this.playerX >= 120 && this.playerX < 365 * this.tileWidth) {
			if (!promptActive) {
				if (promptTimer == 0) {
					promptSide = (byte) randomInt(0, 1);
					this.setPromptActive(true);
					return;
				}
				promptTimer--;
				return;
			}
			promptTimer--;
			return;
		}
		this.leftArrowFrame = 0;
		this.rightArrowFrame = 0;
	}

	/**
	 * Draws the item layers in this fixed order, later ones over earlier ones; every listed index
	 * needs an ItemSprite, and indices 20 and above 22 are not drawn.
	 */
	public void drawRaceTrack(Graphics graphics) {
		((ItemSprite) this.items.elementAt(1)).drawPoints(graphics);
		((ItemSprite) this.items.elementAt(2)).drawPoints(graphics);
		((ItemSprite) this.items.elementAt(14)).drawPoints(graphics);
		((ItemSprite) this.items.elementAt(12)).drawPoints(graphics);
		((ItemSprite) this.items.elementAt(13)).drawPoints(graphics);
		((ItemSprite) this.items.elementAt(15)).drawPoints(graphics);
		((ItemSprite) this.items.elementAt(0)).drawPoints(graphics);
		((ItemSprite) this.items.elementAt(19)).drawPoints(graphics);
		((ItemSprite) this.items.elementAt(22)).drawPoints(graphics);
		((ItemSprite) this.items.elementAt(9)).drawPoints(graphics);
		((ItemSprite) this.items.elementAt(10)).drawPoints(graphics);
		((ItemSprite) this.items.elementAt(3)).drawPoints(graphics);
		((ItemSprite) this.items.elementAt(17)).drawPoints(graphics);
		((ItemSprite) this.items.elementAt(18)).drawPoints(graphics);
		((ItemSprite) this.items.elementAt(11)).drawPoints(graphics);
		((ItemSprite) this.items.elementAt(16)).drawPoints(graphics);
		((ItemSprite) this.items.elementAt(21)).drawPoints(graphics);
		((ItemSprite) this.items.elementAt(4)).drawPoints(graphics);
		((ItemSprite) this.items.elementAt(5)).drawPoints(graphics);
		((ItemSprite) this.items.elementAt(6)).drawPoints(graphics);
		((ItemSprite) this.items.elementAt(7)).drawPoints(graphics);
		((ItemSprite) this.items.elementAt(8)).drawPoints(graphics);
	}

	public void drawRaceScene(Graphics graphics) {
		// Draws the map scrolled to cameraX, the track items, both racers moved to screen x by
		// subtracting the view's x, the arrows either side of centre at y 106, the progress
		// markers and the countdown.
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		this.tileMap.scrollTo(cameraX, 0);
		this.tileMap.paint(graphics);
		this.drawRaceTrack(graphics);
		// The racer with the smaller y is drawn first, so the lower lane overlaps it.
		if (this.playerY < this.opponentY) {
			this.playerSprite.draw(graphics, this.playerX - this.tileMap.getViewX(), this.playerY, 0);
			this.opponentSprite.draw(graphics, this.opponentX - this.tileMap.getViewX(), this.opponentY, 0);
		} else {
			this.opponentSprite.draw(graphics, this.opponentX - this.tileMap.getViewX(), this.opponentY, 0);
			this.playerSprite.draw(graphics, this.playerX - this.tileMap.getViewX(), this.playerY, 0);
		}
		this.arrowSprite.setAnimation(2);
		this.arrowSprite.setFrame(this.leftArrowFrame);
		this.arrowSprite.draw(graphics, 120 - this.arrowSprite.getPartWidth(0), 106, 0);
		this.arrowSprite.setAnimation(3);
		this.arrowSprite.setFrame(this.rightArrowFrame);
		this.arrowSprite.draw(graphics, 120 + this.arrowSprite.getPartWidth(0), 106, 0);
		// Outside the running animations 1 and 3, a marker from frame 12 is drawn above the
		// player.
		if (this.playerSprite.getAnimation() != 1 && this.playerSprite.getAnimation() != 3) {
			this.raceUiSet.paint(graphics, 12, this.playerX, this.playerY - this.playerSprite.getPartHeight(0), 0);
		}
		int trackLength = 365 * this.tileWidth;
		Frame progressBar = this.raceUiSet.getFrame(4);
		this.raceUiSet.paint(graphics, 4, 120, progressBar.getPartHeight(0), 0);
		// Progress is x * 100 / trackLength, doubled, in pixels from the bar's left end, with
		// integer division truncating first: with 16-pixel tiles the track is 5840, so x 2920
		// gives 50 and a marker 100 pixels in. It stops updating past the line.
		if (this.playerX + playerSpeed <= 365 * this.tileWidth) {
			this.playerProgress = this.playerX * 100 / trackLength * 2;
		}
		graphics.setColor(0x00ff00);
		graphics.fillRect(120 - progressBar.getPartWidth(0) / 2 + this.playerProgress, progressBar.getPartHeight(0), 1, progressBar.getPartHeight(0));
		this.playerSet.paint(graphics, 27, 120 - progressBar.getPartWidth(0) / 2 + this.playerProgress, progressBar.getPartHeight(0) * 3 / 2, 0);
		if (this.opponentX + opponentSpeed <= 365 * this.tileWidth) {
			this.opponentProgress = this.opponentX * 100 / trackLength * 2;
		}
		graphics.fillRect(120 - progressBar.getPartWidth(0) / 2 + this.opponentProgress, progressBar.getPartHeight(0) * 2 - 10, 1,
				progressBar.getPartHeight(0));
		this.opponentSet.paint(graphics, 26, 120 - progressBar.getPartWidth(0) / 2 + this.opponentProgress, progressBar.getPartHeight(0) * 3 - 5, 0);
		this.countdownSprite.draw(graphics, 135, 123, 0);
	}

	public void loadHelpImages() {
		// Needed by drawHelpScreen; released when leaving help or starting a game.
		this.helpImage = ResourceLoader2.getImage(1032);
		this.helpTitleImage = ResourceLoader2.getImage(1033);
	}

	public void releaseHelpImages() {
		this.helpImage = null;
		this.helpTitleImage = null;
	}

	public void enterState() {
		// Sets up the screen just entered: soft key labels, text ids and positions, menu bounds
		// and scroll position, and loads or drops images. render and handleState rely on these
		// values, so each change of state needs it.
		switch (state) {
			case 0: {
				this.splashImage = ResourceLoader2.getImage(1042);
				return;
			}
			case 1: {
				this.splashImage = null;
				this.secondSplashImage = ResourceLoader2.getImage(1039);
				splashTimer = 0;
				return;
			}
			case 2: {
				leftSoftKey = 15;
				rightSoftKey = 16;
				this.secondSplashImage = null;
				splashTimer = 0;
				textId = 0;
				textTop = 150;
				return;
			}
			case 3: {
				leftSoftKey = 9;
				rightSoftKey = 0;
				this.titleImage = ResourceLoader2.getImage(1040);
				return;
			}
			case 4: {
				// Returning to the main menu drops all level resources.
				leftSoftKey = 6;
				rightSoftKey = 0;
				this.clearLevelResources();
				menuFirst = 19;
				menuLast = 25;
				menuIndex = 0;
				this.selectDelay = 2;
				this.selectPending = false;
				return;
			}
			case 6: {
				// The help screen leads into a new game, so the run begins at level 0.
				this.level = 0;
				leftSoftKey = 14;
				rightSoftKey = 7;
				textId = 40;
				textTop = 20;
				this.scrollbarPos = 0;
				scrollLine = 0;
				scrollY = 0;
				return;
			}
			case 7: {
				rightSoftKey = 8;
				return;
			}
			case 9: {
				leftSoftKey = 17;
				rightSoftKey = 13;
				textId = 22;
				textTop = 44;
				menuIndex = 0;
				return;
			}
			case 11: {
				leftSoftKey = 0;
				rightSoftKey = 13;
				textId = 24;
				textTop = 47;
				menuIndex = 0;
				return;
			}
			case 12: {
				leftSoftKey = 0;
				rightSoftKey = 13;
				textId = 23;
				textTop = 50;
				menuIndex = 0;
				return;
			}
			case 13: {
				leftSoftKey = 15;
				rightSoftKey = 16;
				textId = 2;
				textTop = 40;
				return;
			}
			case 14: {
				// The in-level menu stops the music; resuming restarts it.
				stopSound();
				leftSoftKey = 6;
				rightSoftKey = 7;
				menuFirst = 32;
				menuLast = 33;
				menuTop = 134;
				menuStep = 25;
				menuIndex = 0;
				return;
			}
			case 15: {
				leftSoftKey = 14;
				rightSoftKey = 7;
				menuTop = 94;
				textTop = 47;
				menuStep = 25;
				menuIndex = 0;
				this.selectDelay = 2;
				this.selectPending = false;
				return;
			}
			case 17: {
				leftSoftKey = 0;
				rightSoftKey = 7;
				textTop = 55;
				this.scrollbarPos = 0;
				scrollLine = 0;
				scrollY = 0;
				return;
			}
			case 18: {
				leftSoftKey = 0;
				rightSoftKey = 7;
				textTop = 55;
				this.scrollbarPos = 0;
				scrollLine = 0;
				scrollY = 0;
				return;
			}
			case 19: {
				leftSoftKey = 15;
				rightSoftKey = 16;
				textId = 3;
				textTop = 150;
				break;
			}
			case 20:
			case 25: {
				leftSoftKey = 15;
				rightSoftKey = 16;
				textTop = 40;
				return;
			}
			case 21: {
				leftSoftKey = 0;
				rightSoftKey = 13;
				textTop = 150;
				menuIndex = 0;
				this.scrollbarPos = 0;
				scrollLine = 0;
				scrollY = 0;
				textTop = 47;
				return;
			}
			case 22: {
				leftSoftKey = 9;
				rightSoftKey = 7;
				textId = 31;
				textTop = 30;
				this.scrollbarPos = 0;
				scrollLine = 0;
				scrollY = 0;
				return;
			}
			case 23: {
				stopSound();
				// Scoring runs only on the first entry after a level load, while inputDelay is
				// still positive, so coming back here from the quit prompt keeps the scores.
				if (this.inputDelay > 0) {
					this.clearLevelResources();
					switch (this.level) {
						case 0: {
							// Treasure: 900 for the objects, 100 per second left, 1000 for the
							// hourglass, minus 100 per wrong tap; 45 seconds, the hourglass and 2
							// misses give 900 + 4500 + 1000 - 200 = 6200. The opponent gets a
							// hundred multiple from 40 below to 10 above the player's count of
							// hundreds, replaced by 5000 to 7000 when under 6000.
							treasureScore = 900 + 100 * this.timeLeft + 1000 * (hourglassFound ? 1 : 0) - 100 * this.wrongMoves;
							// Equalling the best also counts as a new high score.
							newHighScore = treasureScore >= bestTreasure;
							bestTreasure = newHighScore ? treasureScore : bestTreasure;
							opponentTreasureScore = randomInt(treasureScore / 100 - 40, treasureScore / 100 + 10) * 100;
							opponentTreasureScore = opponentTreasureScore < 6000 ? randomInt(50, 70) * 100 : opponentTreasureScore;
							break;
						}
						case 1: {
							// Rhythm: 1000 per completed round minus 100 per lost round, so 4 wins
							// and 2 losses give 3800. Zero or less becomes result 4, with Continue
							// hidden. The opponent gets 30 hundreds below to 20 above, with the
							// same 5000 to 7000 floor.
							rhythmScore = 1000 * this.correctMoves - 100 * this.wrongMoves;
							if (rhythmScore <= 0) {
								rhythmScore = 0;
								this.result = 4;
								leftSoftKey = 0;
							}
							newHighScore = rhythmScore >= bestRhythm;
							bestRhythm = newHighScore ? rhythmScore : bestRhythm;
							opponentRhythmScore = randomInt(rhythmScore / 100 - 30, rhythmScore / 100 + 20) * 100;
							opponentRhythmScore = opponentRhythmScore < 6000 ? randomInt(50, 70) * 100 : opponentRhythmScore;
							break;
						}
						case 2: {
							// Race: 2000 for a win plus 100 per correct arrow. The opponent gets
							// 100 to 2000, re-rolled while the three-level totals are equal, so
							// wonGame's strict comparison always finds a winner.
							speedScore = (this.result == 1 ? 2000 : 0) + 100 * this.correctMoves;
							newHighScore = speedScore >= bestSpeed;
							bestSpeed = newHighScore ? speedScore : bestSpeed;
							opponentSpeedScore = randomInt(1, 20) * 100;
							// avoid a tied total
							while (opponentSpeedScore + opponentRhythmScore + opponentTreasureScore == speedScore + rhythmScore + treasureScore) {
								opponentSpeedScore = randomInt(1, 20) * 100;
							}
							break;
						}
						default:
							break;
					}
					// Best scores are saved after every level.
					this.accessRecords(1);
				}
				// Continue (left soft key 14) is offered only after a win. updateCheatSequence can
				// also enable it on this screen.
				if (this.result == 1) {
					leftSoftKey = 14;
				} else {
					leftSoftKey = 0;
				}
				// clearLevelResources above nulls cursor, so the result art is loaded into
				// cursorSet and cursor here, in the pose of the chosen character.
				if (cursor == null) {
					cursorSet = ResourceLoader2.loadSpriteSet(2048);
					cursorSet.setParts(ResourceLoader2.loadParts(2049));
					cursor = new Sprite(cursorSet);
					cursor.setAnimation(secondCharacter ? 1 : 0);
				}
				rightSoftKey = 7;
				textTop = 125;
				this.scrollbarPos = 0;
				scrollLine = 0;
				scrollY = 0;
				textId = 29;
				// Result screens draw the menu background, which the level freed while loading.
				this.loadMenuSprites();
				return;
			}
			case 24: {
				loadStep = 0;
				return;
			}
			case 26: {
				leftSoftKey = 14;
				rightSoftKey = 7;
				textId = 37;
				textTop = 45;
				this.scrollbarPos = 0;
				scrollLine = 0;
				scrollY = 0;
				return;
			}
			case 27: {
				leftSoftKey = 14;
				rightSoftKey = 7;
				textId = 38;
				textTop = 45;
				this.scrollbarPos = 0;
				scrollLine = 0;
				scrollY = 0;
				return;
			}
			case 28: {
				leftSoftKey = 0;
				rightSoftKey = 7;
				textId = 39;
				textTop = 45;
				this.scrollbarPos = 0;
				scrollLine = 0;
				scrollY = 0;
				return;
			}
			default:
				break;
		}
	}

	public void loadMenuSprites() {
		// Loads each piece only when it is missing, so repeated calls reuse what is there.
		if (this.menuSet == null) {
			this.menuSet = ResourceLoader2.loadSpriteSet(1024);
			this.menuSet.setParts(ResourceLoader2.loadParts(1025));
		}
		if (this.menuBackground == null) {
			this.menuBackground = new Sprite(this.menuSet);
			this.menuBackground.setAnimation(0);
		}
	}

	public void releaseMenuSprites() {
		this.menuBackground = null;
		this.menuSet = null;
	}

	public void drawSplashA(Graphics graphics) {
		// Counted in render: after 31 draws it moves to the second splash.
		textTop = 85;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(-1);
		graphics.fillRect(0, 110, 240, 100);
		graphics.drawImage(this.splashImage, 120 - this.splashImage.getWidth() / 2, 160
																  - this.splashImage.getHeight() / 2, 20);
		splashTimer++;
		if (splashTimer > 30) {
			state = 1;
			this.enterState();
		}
	}

	/**
	 * Same timing as the first splash: after 31 draws the sound question follows.
	 */
	public void drawSplashB(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(this.secondSplashImage, 120 - this.secondSplashImage.getWidth() / 2, 160
																  - this.secondSplashImage.getHeight() / 2, 20);
		splashTimer++;
		if (splashTimer > 30) {
			state = 2;
			this.enterState();
		}
	}

	public void drawSoundQuestion(Graphics graphics) {
		graphics.setColor(1);
		graphics.fillRect(0, 0, 240, 320);
		this.drawTextBlock(graphics, this.strings.getString(textId), 180, 120, textTop, 17, 1);
		this.drawHud(graphics);
	}

	public void drawTitleScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(this.titleImage, 0, 0, 20);
		this.drawHud(graphics);
	}

	/**
	 * State 4 paints prebuilt menu frames: frame 7 as the base, frame menuIndex as the highlighted
	 * entry, and one of frames 8 to 11 for the sound entry, chosen by whether it is highlighted
	 * and whether sound is on. State 14 writes its entries as text 30 pixels apart, the
	 * highlighted one in the accent style.
	 */
	public void drawMenu(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		this.titleImage = null;
		if (state == 4) {
			this.menuBackground.update(this.elapsed);
			this.menuBackground.paint(graphics);
			this.menuSet.getFrame(7).paint(graphics);
			this.menuSet.getFrame(menuIndex).paint(graphics);
			this.menuSet.getFrame(menuIndex == 3 ? (soundOn ? 10 : 11) : (soundOn ? 8 : 9)).paint(graphics);
			// Counts down the delay that handleState waits for after a main-menu confirm.
			if (this.selectPending && this.selectDelay > 0) {
				this.selectDelay--;
			}
			menuTop = 40;
		} else if (state == 14) {
			int rowStep = 30;
			this.menuBackground.update(this.elapsed);
			this.menuBackground.paint(graphics);
			for (int row = 0; row <= menuLast - menuFirst; row++) {
				// The sound entry, string 33, gets string 35 or 36 appended for on or off.
				if (menuFirst + row == 33) {
					if (row == menuIndex) {
						this.drawFontText(graphics, this.strings.getString(menuFirst + row) + " " + this.strings.getString(soundOn ? 35 : 36), 120, menuTop + row * rowStep, 17, 2);
					} else {
						this.drawFontText(graphics, this.strings.getString(menuFirst + row) + " " + this.strings.getString(soundOn ? 35 : 36), 120, menuTop + row * rowStep, 17, 1);
					}
				} else if (row == menuIndex) {
					this.drawFontText(graphics, this.strings.getString(menuFirst + row), 120, menuTop + row * rowStep, 17, 2);
				} else {
					this.drawFontText(graphics, this.strings.getString(menuFirst + row), 120, menuTop + row * rowStep, 17, 1);
				}
			}
		}
		this.drawHud(graphics);
	}

	/**
	 * Draws the text screens on the menu background: a heading from the string table and a
	 * scrollable body, with string ids and area per state.
	 */
	public void drawTextScreen(Graphics graphics) {
		this.menuBackground.update(this.elapsed);
		this.menuBackground.paint(graphics);
		this.menuSet.getFrame(18).paint(graphics);
		if (state == 2 || state == 19) {
			this.drawTextBlock(graphics, this.strings.getString(textId), 180, 120, textTop, 17, 2);
		}
		switch (state) {
			case 11: {
				headingId = 43;
				this.drawTextBlock(graphics, this.strings.getString(textId), 240, 120, textTop - 2, 17, 2);
				this.drawScrollText(graphics, 43, 100, 150, 130);
				break;
			}
			case 12: {
				headingId = 42;
				this.drawTextBlock(graphics, this.strings.getString(textId), 240, 120, textTop - 3, 17, 2);
				this.drawScrollText(graphics, 42, 100, 150, 130);
				break;
			}
			case 13: {
				headingId = 25;
				this.drawTextBlock(graphics, this.strings.getString(headingId), 180, 120, textTop - 2, 17, 2);
				this.drawScrollText(graphics, 2, 150, 180, 60);
				break;
			}
			case 15: {
				textId = 41;
				this.drawTextBlock(graphics, this.strings.getString(textId), 240, 120, textTop - 3, 17, 2);
				this.drawScrollText(graphics, 49, 100, 150, 130);
				break;
			}
			case 18: {
				this.drawTextBlock(graphics, " You Lost ", 240, 120, textTop - 2, 17, 2);
				this.drawTextBlock(graphics, " Better Luck Next Time! ", 240, 120, textTop - 2 + 20, 17, 2);
				break;
			}
			case 20: {
				this.drawScrollText(graphics, 4, 150, 180, 60);
				break;
			}
			case 25: {
				headingId = 26;
				this.drawTextBlock(graphics, this.strings.getString(headingId), 180, 120, textTop - 2, 17, 2);
				this.drawScrollText(graphics, 5, 150, 180, 60);
				break;
			}
			case 26: {
				this.drawTextBlock(graphics, this.strings.getString(textId), 240, 120, textTop - 2, 17, 2);
				this.drawScrollText(graphics, 60, 100, 140, 130);
				break;
			}
			case 27: {
				this.drawTextBlock(graphics, this.strings.getString(textId), 240, 120, textTop - 2, 17, 2);
				this.drawScrollText(graphics, 61, 100, 140, 130);
				break;
			}
			case 28: {
				this.drawTextBlock(graphics, this.strings.getString(textId), 240, 120, textTop - 2, 17, 2);
				this.drawScrollText(graphics, 62, 100, 120, 130);
				break;
			}
			default:
				break;
		}
		this.drawHud(graphics);
	}

	public void drawHighScores(Graphics graphics) {
		// Each level gets its title and its best score 20 pixels below, in rows 40 pixels apart
		// starting 60 below textTop.
		int rowOffset = 60;
		this.menuBackground.update(this.elapsed);
		this.menuBackground.paint(graphics);
		this.menuSet.getFrame(18).paint(graphics);
		this.drawTextBlock(graphics, "Treasure Hunt", 240, 120, textTop + rowOffset, 17, 2);
		this.drawTextBlock(graphics, "Rhythm Master", 240, 120, textTop + rowOffset + 40, 17, 2);
		this.drawTextBlock(graphics, "Speed Champion", 240, 120, textTop + rowOffset + 80, 17, 2);
		this.drawTextBlock(graphics, "" + bestTreasure, 240, 120, textTop + rowOffset + 20, 17, 1);
		this.drawTextBlock(graphics, "" + bestRhythm, 240, 120, textTop + rowOffset + 60, 17, 1);
		this.drawTextBlock(graphics, "" + bestSpeed, 240, 120, textTop + rowOffset + 100, 17, 1);
		if (textId != 0) {
			this.drawFontText(graphics, this.strings.getString(textId), 120, textTop, 17, 2);
		}
		this.drawHud(graphics);
	}

	/**
	 * A win shows the level's score breakdown and both cumulative totals; any other result shows
	 * the chosen character's lose art and the reason.
	 */
	public void drawScoreScreen(Graphics graphics) {
		this.menuBackground.update(this.elapsed);
		this.menuBackground.paint(graphics);
		textId = 29;
		if (this.result == 1) {
			this.menuSet.getFrame(19).draw(graphics, 0, 0, 0);
			graphics.setColor(255, 236, 18);
			graphics.fillRect(20, 160, 200, 2);
			graphics.fillRect(20, 180, 200, 2);
			int labelX = 20;
			int formulaX = 180;
			int valueX = 220;
			this.drawTextBlock(graphics, "Score Screen", 240, 120, 35, 17, 2);
			switch (this.level) {
				case 0:
					this.drawTextBlock(graphics, "Object Bonus: ", 240, labelX, 80, 20, 1);
					this.drawTextBlock(graphics, "100 x 9  = ", formulaX, 0, 80, 24, 1);
					this.drawTextBlock(graphics, "900", valueX, 0, 80, 24, 1);
					this.drawTextBlock(graphics, "Time Bonus: ", 240, labelX, 100, 20, 1);
					this.drawTextBlock(graphics, "100 x " + this.timeLeft + "  = ", formulaX, 0, 100, 24, 1);
					this.drawTextBlock(graphics, "" + 100 * this.timeLeft, valueX, 0, 100, 24, 1);
					this.drawTextBlock(graphics, "Hour Glass Bonus ", 240, labelX, 120, 20, 1);
					this.drawTextBlock(graphics, "=", formulaX, 0, 120, 24, 1);
					this.drawTextBlock(graphics, "" + 1000 * (hourglassFound ? 1 : 0), valueX, 0, 120, 24, 1);
					this.drawTextBlock(graphics, "Wrong Moves: ", 240, labelX, 140, 20, 1);
					this.drawTextBlock(graphics, "-100 x " + this.wrongMoves + "  = ", formulaX, 0, 140, 24, 1);
					this.drawTextBlock(graphics, (this.wrongMoves > 0 ? "-" : "") + 100 * this.wrongMoves, valueX, 0, 140, 24, 1);
					this.drawTextBlock(graphics, "Your Level Score", 240, labelX, 165, 20, 1);
					this.drawTextBlock(graphics, "=", formulaX, 0, 165, 24, 1);
					this.drawTextBlock(graphics, "" + treasureScore, valueX, 0, 165, 24, 1);
					this.drawTextBlock(graphics, "  Your Cumulative Score:  " + treasureScore, 240, 120, 220, 17, 1);
					this.drawTextBlock(graphics, "  Opponents Cumulative Score:  " + opponentTreasureScore, 240, 120, 240, 17, 1);
					break;
				case 1:
					this.drawTextBlock(graphics, "Correct Moves: ", 240, labelX, 120, 20, 1);
					this.drawTextBlock(graphics, "1000 x " + this.correctMoves + "  = ", formulaX, 0, 120, 24, 1);
					this.drawTextBlock(graphics, "" + 1000 * this.correctMoves, valueX, 0, 120, 24, 1);
					this.drawTextBlock(graphics, "Wrong Moves: ", 240, labelX, 140, 20, 1);
					this.drawTextBlock(graphics, "-100 x " + this.wrongMoves + "  = ", formulaX, 0, 140, 24, 1);
					this.drawTextBlock(graphics, (this.wrongMoves > 0 ? "-" : "") + 100 * this.wrongMoves, valueX, 0, 140, 24, 1);
					this.drawTextBlock(graphics, "Your Level Score", 240, labelX, 165, 20, 1);
					this.drawTextBlock(graphics, "=", formulaX, 0, 165, 24, 1);
					this.drawTextBlock(graphics, "" + rhythmScore, valueX, 0, 165, 24, 1);
					this.drawTextBlock(graphics, "  Your Cumulative Score:  " + (treasureScore + rhythmScore), 240, 120, 220, 17, 1);
					this.drawTextBlock(graphics, "  Opponents Cumulative Score:  " + (opponentTreasureScore + opponentRhythmScore), 240, 120, 240, 17, 1);
					break;
				case 2:
					this.drawTextBlock(graphics, "Win Bonus", 240, labelX, 120, 20, 1);
					this.drawTextBlock(graphics, "=", formulaX, 0, 120, 24, 1);
					this.drawTextBlock(graphics, "2000", valueX, 0, 120, 24, 1);
					this.drawTextBlock(graphics, "Correct Moves: ", 240, labelX, 140, 20, 1);
					this.drawTextBlock(graphics, "100 x " + this.correctMoves + "  = ", formulaX, 0, 140, 24, 1);
					this.drawTextBlock(graphics, "" + 100 * this.correctMoves, valueX, 0, 140, 24, 1);
					this.drawTextBlock(graphics, "Your Level Score", 240, labelX, 165, 20, 1);
					this.drawTextBlock(graphics, "=", formulaX, 0, 165, 24, 1);
					this.drawTextBlock(graphics, "" + speedScore, valueX, 0, 165, 24, 1);
					this.drawTextBlock(graphics, "  Your Cumulative Score:  " + (treasureScore + rhythmScore + speedScore), 240, 120, 220, 17, 1);
					this.drawTextBlock(graphics, "  Opponents Cumulative Score:  " + (opponentTreasureScore + opponentRhythmScore + opponentSpeedScore), 240, 120, 240, 17, 1);
					break;
				default:
					break;
			}
			// The new high score notice shows on 3 of every 5 draws.
			if (newHighScore) {
				if (blinkCounter == 4) {
					blinkCounter = 0;
				} else {
					blinkCounter++;
				}
				if (blinkCounter < 3) {
					this.drawTextBlock(graphics, "  New Highscore!!! ", 240, 120, 195, 17, 2);
				}
			}
		} else {
			if (secondCharacter) {
				cursorSet.getFrame(1).draw(graphics, 0, 0, 0);
			} else {
				cursorSet.getFrame(0).draw(graphics, 0, 0, 0);
			}
			switch (this.result) {
				case 2:
					this.drawTextBlock(graphics, "  Time Up!!!", 240, 120, 225, 17, 2);
					break;
				case 3:
					switch (this.level) {
						case 0:
							this.drawTextBlock(graphics, "  Too many wrong moves!!! ", 240, 120, 225, 17, 2);
							break;
						case 1:
							this.drawTextBlock(graphics, "  Too many wrong moves!!! ", 240, 120, 225, 17, 2);
							break;
						case 2:
							this.drawTextBlock(graphics, "  Too slow!!! ", 240, 120, 225, 17, 2);
							break;
						default:
							break;
					}
					break;
				case 4:
					this.drawTextBlock(graphics, "Too bad...", 240, 120, 225, 17, 2);
					break;
				default:
					break;
			}
		}
		this.drawHud(graphics);
	}

	/**
	 * Winning the run plays the result animation at two thirds of the frame time; losing shows the
	 * still pose and a message.
	 */
	public void drawFinalScreen(Graphics graphics) {
		this.menuBackground.update(this.elapsed);
		this.menuBackground.paint(graphics);
		if (wonGame) {
			cursor.draw(graphics, 0, 0, 0);
			cursor.update(2 * this.elapsed / 3);
		} else {
			if (secondCharacter) {
				cursorSet.getFrame(1).draw(graphics, 0, 0, 0);
			} else {
				cursorSet.getFrame(0).draw(graphics, 0, 0, 0);
			}
			this.drawTextBlock(graphics, "Better Luck Next Time!", 240, 120, 225, 17, 2);
		}
		this.drawHud(graphics);
	}

	public void drawWinPrompt(Graphics graphics) {
		this.menuBackground.update(this.elapsed);
		this.menuBackground.paint(graphics);
		this.drawTextBlock(graphics, this.strings.getString(textId), 240, 65, textTop - 3, 17, 2);
		this.drawScrollText(graphics, 44, 120, 150, 130);
		this.drawHud(graphics);
	}

	public void drawHelpScreen(Graphics graphics) {
		this.menuBackground.update(this.elapsed);
		this.menuBackground.paint(graphics);
		this.menuSet.getFrame(17).paint(graphics);
		graphics.drawImage(this.helpTitleImage, 120, 25, 17);
		graphics.drawImage(this.helpImage, 120, 48, 17);
		this.drawScrollText(graphics, 45, 190, 180, 60);
		this.drawHud(graphics);
	}

	/**
	 * Frame 12 + menuIndex highlights the chosen character and string 47 + menuIndex describes it.
	 */
	public void drawCharacterChoice(Graphics graphics) {
		this.menuBackground.update(this.elapsed);
		this.menuBackground.paint(graphics);
		this.menuSet.getFrame(17).paint(graphics);
		this.menuSet.getFrame(menuIndex + 12).paint(graphics);
		this.menuSet.getFrame(15).paint(graphics);
		this.menuSet.getFrame(14).paint(graphics);
		this.drawScrollText(graphics, 47 + menuIndex, 190, 180, 60);
		this.drawHud(graphics);
	}

	/**
	 * Draws the soft key labels in the bottom corners; an id of 0 hides a label.
	 */
	public final void drawHud(Graphics graphics) {
		graphics.setColor(0);
		if (leftSoftKey != 0) {
			this.drawFontText(graphics, this.strings.getString(leftSoftKey), 5, 302, 20, 2);
		}
		if (rightSoftKey != 0) {
			this.drawFontText(graphics, this.strings.getString(rightSoftKey), 235, 302, 24, 2);
		}
	}

	public boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Edges are inclusive, so rectangles that only touch count as overlapping: (0, 0, 10, 10)
		// and (10, 0, 5, 5) overlap because 0 + 10 >= 10.
		return x1 + w1 >= x2 && x2 + w2 >= x1 && y1 + h1 >= y2 && y2 + h2 >= y1;
	}

	/**
	 * Draws a scrollable string-table text inside a clipped area, with
	 * arrows when more lines lie above or below.
	 */
	public void drawScrollText(Graphics graphics, int stringId, int top, int width, int height) {
		this.textRenderer.setText(this.plainFont, this.strings.getString(stringId), width);
		// At the top the text starts 3 pixels below the area; update then moves scrollY one line
		// at a time.
		if (scrollLine == 0) {
			scrollY = top + 3;
		}
		// The clip is rounded down to whole lines: height 130 with 12-pixel lines gives 120.
		final int clipHeight = height / this.textRenderer.getLineHeight() * this.textRenderer.getLineHeight();
		this.commitKeys();
		this.scrollAreaHeight = height;
		// The guard avoids dividing by zero when lineCount equals visibleLines.
		if (lineCount - visibleLines != 0) {
			this.scrollbarPos = scrollLine * this.scrollAreaHeight / (lineCount - visibleLines);
		}
		graphics.setClip(0, top, 240, clipHeight);
		this.textRenderer.draw(graphics, 120 - this.textRenderer.getTextWidth() / 2, scrollY - 3, 17);
		graphics.setClip(0, 0, 240, 320);
		textHeight = this.textRenderer.getLineHeight() * this.textRenderer.getLineCount();
		// The line counts are stored after drawing, so update's scroll limits use the previous
		// frame's values.
		lineCount = this.textRenderer.getLineCount();
		visibleLines = height / this.textRenderer.getLineHeight();
		if (lineCount > visibleLines + scrollLine) {
			graphics.drawImage(this.scrollDownImage, 118, top + height + 30, 24);
		}
		if (scrollLine > 0) {
			graphics.drawImage(this.scrollUpImage, 128, top + height + 30, 24);
		}
	}

	/**
	 * Lays out text in the font picked by style, 1 plain, 2 accent, 4 extra or 5 title, wrapped to
	 * width; with anchor 17 x is treated as the centre. Any other style draws the renderer's
	 * previous text.
	 */
	public void drawTextBlock(Graphics graphics, String text, int width, int x, int y, int anchor, int style) {
		switch (style) {
			case 1: {
				this.textRenderer.setText(this.plainFont, text, width);
				break;
			}
			case 2: {
				this.textRenderer.setText(this.accentFont, text, width);
				break;
			}
			case 4: {
				this.textRenderer.setText(this.extraFont, text, width);
				break;
			}
			case 5: {
				this.textRenderer.setText(this.titleFont, text, width);
				break;
			}
			default:
				break;
		}
		this.textRenderer.draw(graphics, anchor == 17 ? x - this.textRenderer.getTextWidth() / 2 : x, y, anchor);
	}

	/**
	 * Draws one line in the font picked by style, as in drawTextBlock; any other style draws
	 * nothing.
	 */
	public void drawFontText(Graphics graphics, String text, int x, int y, int anchor, int style) {
		switch (style) {
		case 1: {
			this.plainFont.drawString(graphics, text, x, y, anchor);
			return;
		}
		case 2: {
			this.accentFont.drawString(graphics, text, x, y, anchor);
			return;
		}
		case 4: {
			this.extraFont.drawString(graphics, text, x, y, anchor);
			break;
		}
		case 5: {
			this.titleFont.drawString(graphics, text, x, y, anchor);
			return;
		}
		default:
			break;
		}
	}

	public static void debugLog(String message) {}

	public static void stopSound() {
		soundPlayer.stopChannel(0);
	}

	public static void playSound(int track) {
		// Plays a track on channel 0 only while sound is on, stopping the current one first.
		if (soundOn) {
			stopSound();
			soundPlayer.setEnabled(true);
			soundPlayer.playTrack(0, track);
		}
	}

	/** Mode 0 loads the best scores from the record store, mode 1 saves them. */
	public void accessRecords(int mode) {
		// The three scores are read in the order they are written, so both branches must keep that
		// order; with no record yet, all start at 0.
		if (mode == 0) {
			GameBase.inBuffer = this.readStore(0);
			GameBase.inPos = 0;
			if (GameBase.inBuffer != null) {
				debugLog("DATA_READ existed");
				bestTreasure = GameBase.readInt();
				bestRhythm = GameBase.readInt();
				bestSpeed = GameBase.readInt();
			}
			else {
				debugLog("DATA_READ created");
				bestTreasure = 0;
				bestRhythm = 0;
				bestSpeed = 0;
			}
			GameBase.inBuffer = null;
			return;
		}
		if (mode == 1) {
			debugLog("DATA_WRITE");
			// Three ints fit well within the 256-byte buffer.
			GameBase.outBuffer = new byte[256];
			GameBase.outPos = 0;
			GameBase.writeInt(bestTreasure);
			GameBase.writeInt(bestRhythm);
			GameBase.writeInt(bestSpeed);
			this.writeStore(0, GameBase.outBuffer);
			GameBase.outBuffer = null;
		}
	}

	public void submitScore() {
		// Builds a request from an application property, the device id and the best treasure
		// score, strips its spaces and hands it to platformRequest; any exception is ignored and
		// the game goes on.
		try {
			String gameId = super.midlet.getAppProperty("FACEBOOK-ID");
			String deviceId = GameBase.getImei();
			promoUrl = "http://promo.example/auth.php?id=" + deviceId + "&gameid=" + gameId + "&score=" + bestTreasure;
			this.platformRequest(removeSpaces(promoUrl));
			return;
		} catch (Exception exception) {
			return;
		}
	}

	// Removes all spaces from the text.
	private String removeSpaces(String text) {
		// Splitting on spaces and joining the parts drops every space: "a b c" gives "abc".
		String[] parts = splitString(text, " ");
		String joined = "";
		for (int i = 0; i < parts.length; i++) {
			joined = joined + parts[i];
		}
		return joined;
	}

	// Splits the text on a single-character separator.
	public static String[] splitString(String s, String separator) {
		// Cuts off one part per separator: "1,2,3" gives "1", "2" and "3". A trailing separator
		// adds no empty part, so "a," gives "a", a leading one does, so ",a" gives "" and "a", and
		// text without the separator comes back as a single part.
		Vector vector = new Vector();
		do {
			int index = s.indexOf(separator);
			if (s.length() > 0 && index == -1) {
				if (vector.isEmpty()) {
					return (new String[] { s });
				}
				vector.addElement(s);
				s = "";
			} else {
				String part = s.substring(0, index + 1);
				vector.addElement(part.substring(0, part.length() - 1));
				s = s.substring(index + 1);
			}
		} while (s.length() > 0);
		String[] result = new String[vector.size()];
		for (int j = 0; j < vector.size(); j++) {
			result[j] = (String) vector.elementAt(j);
		}
		return result;
	}
}
