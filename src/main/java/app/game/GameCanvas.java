/*
 * Runs a pseudo-3D kart race and its menus on a 176×208 full-screen canvas. paint is the frame
 * driver: it takes one slot from the key queue, dispatches on gameState either to a menu screen or
 * to updateRace and drawRace, then advances stateTicks. Karts and projectiles live in the flat
 * kartStates array, 19 ints per slot; loadLevel fills it from the Data.dat track tables,
 * updateKart and updateObjects advance it, and drawScene, drawObject and drawVehicle project it
 * onto the road rows that drawRace computes each frame. Menus are boxes built one per frame by
 * createItem from the strings loadTexts reads. Settings, high-score tables and cup progress go to
 * three record stores, each tagged with its own length. initialize must run before the first
 * paint, because it allocates the key queues, texts, sprites and menu arrays that everything else
 * uses.
 */
package app.game;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends the full-screen canvas, so paint owns the whole display and soft keys arrive as raw key
 * codes. Nearly all state is held in public fields that the update, draw and menu methods share.
 */
public class GameCanvas extends FullCanvas {
    /**
     * Copied into keyPressTick on each press. resetKeys also uses it as its loop counter and
     * leaves it at 16.
     */
    public int frameTick = 0;
    //BUFFERED DRAWING VARIABLES
    public Graphics bufferGraphics;
    public Graphics screenGraphics;
    /**
     * One prefetched MIDI player per sound id, sized by initSounds; a null slot plays nothing.
     * playSound, setVolume and stopSound act only on the slot named by currentSound.
     */
    public Player[] soundPlayers;
    /**
     * Id of the sound last started, or -1 when none is current. stopSound and a failed start both
     * reset it to -1.
     */
    public byte currentSound;
    public int soundCount = 0;
    /**
     * Player volume for each volumeSetting 0..3. Level 0 makes playSound return before it stops or
     * starts anything.
     */
    public static final int[] VOLUME_LEVELS = {0, 50, 70, 99};
    public int volumeIndex = 0;
    /**
     * Set by every drawWrappedText call to the font it measured with, and cleared by freeTexts.
     */
    public static Font font;
    /**
     * Width of the widest line in the latest drawWrappedText pass that measured lines; createItem
     * sizes its box from it.
     */
    public static int maxLineWidth;
    /**
     * Substitution strings for the &N markers in drawWrappedText; &1 reads slot 0. loadTexts
     * allocates 20 fresh slots each time.
     */
    public static StringBuffer[] textArgs;
    /**
     * Read index into the 16-slot press and release ring buffers. resetKeys starts it at 15, so
     * the first processKeyQueue reads slot 15 (empty) and then steps to slot 0, where the first
     * event was written.
     */
    public int keyQueueRead;
    /**
     * Next slot that keyDown and keyUp write into; every event takes its own slot and the index
     * wraps after 16.
     */
    public int keyQueueWrite;
    /**
     * Game keys held right now, changed at once by keyDown and keyUp. updateMenu reads it for
     * held-key scrolling.
     */
    public int keysHeld;
    /**
     * Key mask rebuilt one queue slot per frame by processKeyQueue, so a press and a release that
     * both arrive within one frame still leave the key down for one frame.
     */
    public int queuedKeys;
    public int[] pressQueue;
    public int[] releaseQueue;
    /**
     * Keys down this frame as the game logic sees them. Bits: 1 left, 2 right, 4 up, 8 down, 16
     * fire, 128 back; 32 comes from the 0 key.
     */
    public int keysCurrent;
    public int keysPrevious;
    /**
     * Keys that are down now but were up last frame: (current ^ previous) & current.
     */
    public int keysNew;
    /**
     * Raw key code of the latest press. editText reads it directly for multi-tap entry and for the
     * accept and cancel codes.
     */
    public int lastKeyCode;
    public int keyPressTick;
    /**
     * Counts back-to-back presses of the same raw key code. editText uses it to cycle through the
     * letters printed on a number key.
     */
    public int keyRepeatCount;
    public int textPage = 0;
    public StringBuffer[] messageLines;
    public StringBuffer[] texts;
    public int spriteCount;
    public int[] spriteWidths;
    public int[] spriteHeights;
    public int[] spriteOffsetX;
    public int[] spriteOffsetY;
    /**
     * Image table followed by the encoded images, read from resource "a". Table entry n is 8 bytes
     * at n*8: a start offset and a length within this array.
     */
    public byte[] imageData;
    /**
     * Sheet x of each sprite. Bit 0x8000 set means the sprite is a region of the shared sheet
     * image; otherwise it has its own image at table entry sprite + 2.
     */
    public int[] spriteSheetX;
    public int[] spriteSheetY;
    /**
     * Sprite whose own image is held in cachedSpriteImage. Only one such image is kept, so drawing
     * two different non-sheet sprites in turn reloads each one every time.
     */
    public int cachedSpriteIndex;
    public Image sheetImage;
    public Image cachedSpriteImage;
    public Image extraImage = null;
    public String spriteFileName;
    public int stageNumber = 1;
    public int actionValue;
    public int offsetY;
    public int height;
    public byte[] mapData;
    public byte[] tileData;
    public int[] objectX;
    public int[] objectY;
    public int[] objectType;
    public int objectTotal;
    public int activeObjects;
    public int phase;
    public Image[] tileImages;
    /**
     * Item weights by row and column. Rows 0..3 follow the kart's place and row 4 is for AI karts;
     * columns are items 0..4 in ITEM_SPRITES order. updateKart picks among the items whose weight
     * beats a random value below the row's largest weight.
     */
    public static final byte[][] ITEM_ODDS = {{10, 20, 5, 35, 30}, {35, 25, 5, 15, 20}, {30, 20, 30, 15, 5},
            {25, 20, 40, 10, 5}, {30, 25, 5, 30, 10}};
    public int[] scores;
    public int speed = 1;
    public int lives = 0;
    public int rank = 0;
    public int scrollX;
    public int scrollY;
    public int scrollSpeed;
    public int[] laneValues;
    public int mode;
    public int delay;
    public int updateCount;
    public int ratio;
    public int hits;
    public int points;
    public int bonus = 0;
    public int combo = 0;
    public int itemCount = 0;
    public int goal = 0;
    public int fuel = 0;
    public Random levelRandom;
    public int energy;
    public int cursor;
    public int timer;
    public int velocity;
    public int[] values;
    public int[] frames;
    public int[] widths;
    public int[] indices;
    public int[] heights;
    public int[] posX;
    public int[] posY;
    public int[] dirX;
    public int[] dirY;
    public int[] ids;
    public int[][] grid;
    public int[] counts;
    public int menuIndex = 0;
    public byte pauseFlag = 0;
    public byte menuFlag = 0;
    public byte leftSoftFires = 1;
    public byte helpFlag = 0;
    public byte soundEnabled = 1;
    public byte language;
    public byte vibrate = 0;
    public int bestScore = 0;
    public byte gameOver = 0;
    public Image logoImage;
    public int loadStep = 0;
    public int cameraX;
    public int cameraY;
    public int animFrame = 0;
    public int animTimer;
    public int level = 1;
    public int round = 1;
    public int score = 0;
    public int money = 0;
    public int[] itemX;
    public int[] itemY;
    public Image[] sprites;
    public int[] itemTypes;
    public int[] itemStates;
    public int maxItems = 2;
    public int[] effectTimers;
    public int screenWidth;
    public int screenHeight;
    public int[] rankings;
    public int[] colors = {-65536, -16711936, -16776961};
    public int[] shades = {80, 200, 255, 242, 128, 96, 200, 200, 100, 50, 150, 230};
    public int shadeIndex = 0;
    public byte[] saveData;
    public int[] settings;
    public int settingCount;
    public StringBuffer inputText;
    public int inputLength;
    public int inputCursor;
    public int pageCount = 1;
    /**
     * Bend already built up at flatPoint, written by drawRace each frame. drawObject and
     * drawVehicle read it so sprites follow the same curve as the road rows.
     */
    public int flatPointBend = 0;
    public int[] pageOffsets;
    public int scrollOffset = 0;
    public int lineCount;
    public int lineHeight;
    public char[] chars;
    public byte[][] charData;
    public char[][][] charTables;
    public int[][] charWidths;
    /**
     * Owning MIDlet. It supplies frameInterval, the display used for vibration and the application
     * properties, and receives appState and busy.
     */
    private GameMidlet app;
    public boolean paused = false;
    public int speedFactor = 1;
    public int kartCount;
    public StringBuffer[] menuText;
    /**
     * Signed curvature of each track tile. Its length sets the lap length, tileCurves.length << 16
     * in the position units of kartStates.
     */
    public byte[] tileCurves;
    /**
     * Side types of each tile: bits 0-2 the right side, bits 5-7 the left side. When bits 3-4 are
     * both set in tile 0, roadside obstacles are hidden and falls use another sprite set.
     */
    public byte[] tileFlags;
    /**
     * Six ground gradients, one per side type 0..5. drawRace uses image 0 for types above 5.
     */
    public Image[] groundImages;
    /**
     * Scratch list of the items that qualify in one random draw; loadLevel sizes it to 5 entries.
     */
    public int[] itemChoices;
    /**
     * 0 while the race runs. Set to 1 when kart 0 finishes, then counted up each frame until the
     * results page opens at 50. While it is non-zero, kart 0 is driven by the AI and kart sounds
     * stay silent.
     */
    public int pauseCount;
    public int actionIndex;
    public int[] colorValues;
    /**
     * Track position the view is drawn from, 5120 units (20 in >> 8 terms) behind the followed
     * kart, wrapped into one lap.
     */
    public int cameraPos;
    public int stepCount;
    public int argValue;
    /**
     * Kart the camera follows; updateKart plays its crash and pickup sounds only for this kart.
     */
    public int currentIndex;
    public int energyValue;
    /**
     * Frames left of the alert item, starting at 72. While it is non-zero, karts without bit 0x800
     * steer, drift and move on the ground at half rate and are drawn three size steps smaller.
     */
    public int alertLevel;
    /**
     * Sky layout taken from the level data, then raised by 102 to become the sprite number of the
     * backdrop that drawRace draws at the horizon.
     */
    public int layoutMode;
    public int skyColor;
    // 19 values per kart or road object; index 3 holds the track position
    public int[] kartStates;
    // kart and object slots, sorted by track position
    public int[] slotOrder;
    /**
     * The four kart indices sorted by lap position (slot 3), front first. drawScene sorts it again
     * each frame, and the AI searches it for the kart ahead.
     */
    public int[] kartOrder;
    /**
     * The four kart indices sorted by total distance (slot 8), first place first. updateRace sorts
     * it each frame; item odds, the HUD and the final order read it.
     */
    public int[] placeOrder;
    public int[] hitX;
    public int[] killCount;
    /**
     * One entry per marker: the animFrame before which the marker is hidden and ignored. Taking an
     * item box sets it 48 frames ahead.
     */
    public int[] markerDelay;
    /**
     * Speed per kart type above which kart 0 loses 32 a frame. drawVehicle also uses it as the
     * reference for its speed blink.
     */
    public int[] topSpeeds;
    /**
     * Four 65-entry tables, one per kart type, giving the speed added per frame, indexed by speed
     * >> 6.
     */
    public int[][] accelTables;
    public int[] handling;
    public int[] distances;

    /*========== CONSTANTS ==========*/
    
    public static final int SCREEN_W = 176;
    public static final int SCREEN_H = 208;
    /**
     * Farthest distance drawn, 96 track units (position >> 8). Row projection, sprite scaling and
     * culling all use it.
     */
    public static final int DRAW_DISTANCE = 12 << 3;
    // The HUD's sprite for each item: boost, missile, alert, shield, mine
    public static final int[] ITEM_SPRITES = {15, 142, 149, 67, 134};
    
    /*========== VARIABLES ==========*/
    
    public byte gameMode;
    public int gameState = 0;
    
    //ROAD TRANSITIONS / RENDERING
    public int roadWidth;
    /**
     * Highest screen row that received a road row this frame; drawScene scans rows from here
     * downward.
     */
    public int topRow;
    
    //ROAD ROWS
    public int[] rowLeft;
    /**
     * Road width in pixels on each screen row.
     */
    public int[] rowScales;
    /**
     * Track distance (position >> 8, not wrapped to the lap) shown on each row; it grows toward
     * the top of the screen.
     */
    public int[] rowDepth;
    
    /**
     * Distance from the camera to the next tile boundary. Rows beyond it use the next tile's
     * curvature, continuing from flatPointBend with slope slopeStep.
     */
    public int flatPoint;
    public int slopeStep;
    
    //OBSTACLES
    public int[] obstaclePos;
    public int[] obstacleOffset;
    public int[] obstacleSprite;
    
    // pairs of ints: start position, then packed offset / kind / parameter / length
    public int[] markerList;
	/**
	 * Frames since the current screen was entered. enterScreen sets -1 and paint adds one at the
	 * end of each frame, so the screen's first frame sees 0.
	 */
	public int stateTicks = 0;
	public Player[] players;
	public byte soundId;
	public int frameCounter = 0;
	/**
	 * 1 when a crash of kart 0 should vibrate the display for 300 ms.
	 */
	public int vibraSetting = 0;
	public int screenMode;
	public int keyTimer;
	/**
	 * Name of each of the five languages, read from Data.dat after the five text blocks.
	 */
	public StringBuffer[] languageTexts;
	public int[] positions;
	public int[] sizes;
	public int soundSetting = 1;
	public int[] cells;
	public int[] cellStates;
	public int[] cellTimers;
	public int newGame = 1;
	/**
	 * Track index 0..11 of the current race, 4 * stage + round - 1. It also selects the high-score
	 * table.
	 */
	public int lastLevel = 0;
	/**
	 * Cups unlocked beyond the first, 0..2; the cup menu offers progress + 1 cups.
	 */
	public int progress = 0;
	public int areaWidth;
	public int areaHeight;
	/**
	 * Random source for visual jitter. drawScene also reseeds it per track cell, so the roadside
	 * obstacles come out the same every frame.
	 */
	public Random shakeRandom;
	public Random gameRandom;
	/**
	 * Index into VOLUME_LEVELS, 0..3.
	 */
	public int volumeSetting = 2;
	public int musicSetting = 0;
	/**
	 * 0 while the menu is still being built one item per frame, 1 once every item exists.
	 */
	public byte menuPhase = 0;
	public byte extraSetting = 0;
	/**
	 * Screen whose menuSelection entry the current menu reads and writes; enterScreen sets it to
	 * the state number.
	 */
	public byte menuId = 0;
	/**
	 * 0 while the items slide in, 1 while they are shown and take input, 2 while they slide out.
	 */
	public byte menuTransition = 0;
	/**
	 * Frame count within the current transition: 10 frames in, 5 frames out.
	 */
	public int transitionStep = 0;
	/**
	 * Highlighted item, or -1 on pages that have no selection.
	 */
	public int selectedItem = 1;
	public int menuTop = 0;
	/**
	 * Resting x, y of each menu item, two ints per item for up to 15 items.
	 */
	public int[] itemPos;
	/**
	 * Where each item was last drawn, before scrollY is added; runMenu draws the cursor frame from
	 * it.
	 */
	public int[] drawnPos;
	public Image[] itemImages;
	public int[] itemSize;
	/**
	 * Remembered cursor per screen id, or -1 for a page. The kart menu's entry (index 2) is the
	 * kart type the player chose.
	 */
	public int[] menuSelection;
	/**
	 * Side from which items enter: 0 top, 1 bottom, 2 left, 3 right.
	 */
	public int slideDirection = 2;
	public int[] itemStartPos;
	public int scrollTarget;
	public int[] timers;
	public byte[] flags;
	/**
	 * Kart indices sorted by cup points, leader first.
	 */
	public int[] stageOrder;
	/**
	 * Character being edited in editText.
	 */
	public int cursorIndex;
	/**
	 * stateTicks of the latest multi-tap press; a pause of more than 15 frames after it moves the
	 * cursor on.
	 */
	public int lastKeyTick;
	/**
	 * Number key currently being multi-tapped, or 0 when none is.
	 */
	public int lastKey;
	public int stage = 0;
	/**
	 * Cup points of each kart in the current cup.
	 */
	public int[] stageScores;
	public int pendingRank = 0;
	public int credits;
	public char[] playerName;
	/**
	 * High-score tables, 12 tracks by 5 ranks, holding kart type, three-letter name and time in
	 * ms, fastest first. A time of -1 marks an empty entry.
	 */
	public byte[][] tableKarts;
	public char[][][] tableNames;
	public int[][] tableScores;
	public boolean hidden = false;

    /**
     * Creates count empty player slots and sets currentSound to -1; a count of zero or less
     * returns before changing anything.
     */
    public void initSounds(int channels, int count) {
        if (count <= 0) {
            return;
        }
        soundPlayers = new Player[count];
        this.soundCount = count;
        currentSound = -1;
        for (int i = 0; i < this.soundCount; i++) {
            soundPlayers[i] = null;
        }
    }

    /**
     * Builds a prefetched MIDI player for a sound id from the resource named "S" followed by the
     * id, for example "S2". If a slot is already filled, the current sound is stopped first.
     * Exceptions while creating or prefetching are swallowed.
     */
    public void loadSound(byte sound, int channel) throws IOException {
        if (soundPlayers[sound] != null) {
            stopSound(sound);
        }
        try {
            InputStream in = getClass()
                    .getResourceAsStream(new StringBuffer().append("S").append(sound).toString());
            soundPlayers[sound] = Manager.createPlayer(in, "audio/midi");
            soundPlayers[sound].prefetch();
        } catch (Exception e) {}
    }

    /**
     * Starts a sound with loops repeats (-1 repeats forever, as the menu music uses) at the given
     * volume. A zero volume, an id beyond the slots or an empty slot returns early and leaves the
     * current sound running.
     */
    public void playSound(byte sound, int channel, int volume, int loops) {
        if (volume == 0) {
            return;
        }
        if (sound >= this.soundCount) {
            return;
        }
        if (soundPlayers[sound] == null) {
            return;
        }
        try {
            // Only one sound plays at a time, so starting one stops the last.
            stopSound(this.currentSound);
            soundPlayers[sound].setLoopCount(loops);
            // currentSound is set before start so that setVolume below finds the new player; if
            // start throws, it is reset to -1.
            this.currentSound = sound;
            soundPlayers[sound].start();
            setVolume(channel, volume);
        } catch (Exception e) {
            this.currentSound = -1;
        }
    }

    /**
     * Sets the level of the current sound through its VolumeControl and mutes it at 0. With
     * nothing current it does nothing; a later playSound applies its own volume.
     */
    public void setVolume(int channel, int volume) {
        if (currentSound == -1) {
            return;
        }
        if (soundPlayers[currentSound] != null) {
            try {
                VolumeControl control = (VolumeControl) soundPlayers[currentSound].getControl("VolumeControl");
                if (volume == 0) {
                    control.setMute(true);
                } else {
                    control.setMute(false);
                }
                control.setLevel(volume);
            } catch (Exception e) {}
        }
    }

    /**
     * Stops, deallocates and closes one player and clears its slot, so loadSound can build it
     * again; exceptions are swallowed.
     */
    public void freeSound(int sound) {
        try {
            if (soundPlayers[sound] != null) {
                soundPlayers[sound].stop();
                soundPlayers[sound].deallocate();
                soundPlayers[sound].close();
                soundPlayers[sound] = null;
            }
        } catch (Exception e) {}
    }

    /**
     * Reports 100 when no sound is current, 0 for a player that is realized or prefetched (Player
     * states 200 and 300) or when the check throws, and otherwise the raw Player state, such as
     * 400 while started.
     */
    public int getSoundState(int channel) {
        if (currentSound == -1) {
            return 100;
        }
        try {
            if (soundPlayers[currentSound] != null) {
                int state = soundPlayers[currentSound].getState();
                if (state == 200) {
                    return 0;
                }
                if (state == 300) {
                    return 0;
                }
                return state;
            }
        } catch (Exception e) {}
        return 0;
    }

    /**
     * Stops whichever sound is current, whatever the argument, and clears currentSound even if
     * stopping throws.
     */
    public void stopSound(int channel) {
        if (currentSound == -1) {
            return;
        }
        try {
            if (soundPlayers[currentSound] != null) {
                soundPlayers[currentSound].stop();
            }
        } catch (Exception e) {}
        currentSound = -1;
    }

    // Reads a little-endian 32-bit integer.
    public static int readInt(byte[] data, int offset) {
        // Java bytes are signed, so each of the low three bytes is lifted into 0..255. The top
        // byte keeps its sign and gives the int its sign; for example, bytes FF FF FF FF read as
        // -1.
        int b0 = data[offset++];
        if (b0 < 0) {
            b0 = 256 + b0;
        }
        int b1 = data[offset++];
        if (b1 < 0) {
            b1 = 256 + b1;
        }
        int low = b0 | b1 << 8;
        int b2 = data[offset++];
        if (b2 < 0) {
            b2 = 256 + b2;
        }
        return low | b2 << 16 | data[offset] << 24;
    }

    // Writes a little-endian 32-bit integer and returns the offset after it.
    public static int writeInt(int value, byte[] data, int offset) {
        // For example, 487 is written as the bytes E7 01 00 00 and the method returns offset + 4.
        data[offset++] = (byte) (value & 0xff);
        data[offset++] = (byte) (value >> 8 & 0xff);
        data[offset++] = (byte) (value >> 16 & 0xff);
        data[offset++] = (byte) (value >> 24 & 0xff);
        return offset;
    }

    /**
     * Stores length bytes of data as record slot + 1 of the named store, creating the store if
     * needed, because record ids start at 1. Returns length on success, or -1 when space runs
     * short or the store throws.
     */
    public static int saveRecord(String name, int slot, int length, byte[] data) {
        slot++;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // Empty records are added until the slot's record id exists, because setRecord fails on
            // an id that has never been added.
            for (int numRecords = store.getNumRecords(); numRecords < slot; numRecords++) {
                store.addRecord(null, 0, 0);
            }
            // The slot's old record size counts as free space, because setRecord replaces it.
            if (store.getSizeAvailable() + store.getRecordSize(slot) < length) {
                store.closeRecordStore();
                return -1;
            }
            store.setRecord(slot, data, 0, length);
            store.closeRecordStore();
            return length;
        } catch (RecordStoreException e) {
            // A write that failed still closes the store it opened
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e1) {}
        }
        return -1;
    }

    /**
     * Returns record slot + 1 of the named store, or null when the store does not exist, has too
     * few records or throws; this method never creates the store.
     */
    public static byte[] loadRecord(String name, int slot) {
        slot++;
        byte[] record;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() < slot) {
                store.closeRecordStore();
                return null;
            }
            record = store.getRecord(slot);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            record = null;
        }
        return record;
    }

    // Draws the string at every one-pixel offset around the position, forming an outline.
    public static void drawOutlinedString(String text, Graphics graphics, int x, int y, int anchor) {
        // Nine draws, the centre one included. Callers then set the main colour and draw the text
        // once more on top.
        for (int dx = -1; dx < 2; dx++) {
            for (int dy = -1; dy < 2; dy++) {
                graphics.drawString(text, x + dx, y + dy, anchor);
            }
        }
    }

    // Word-wraps and draws text. "@" forces a line break, "&N" inserts textArgs[N - 1].
    // Flag 1 draws an outline, flag 2 centers the block vertically around y.
    public static int drawWrappedText(StringBuffer buffer, Graphics graphics, int x, int y, int anchor,
            int fontFace, int fontStyle, int fontSize, int lineHeight, int maxWidth, int color, int flags,
            int outlineColor) {
        // Returns the y below the last line: the start y plus lineHeight for each line emitted.
        // With null graphics nothing is drawn, yet font and maxLineWidth are still set, which is
        // how createItem measures text before building its box.
        String text = buffer.toString();
        font = Font.getFont(fontFace, fontStyle, fontSize);
        if (graphics != null) {
            graphics.setFont(font);
        }
        int wordStart = 0;
        int consumed = 0;
        int length = text.length();
        StringBuffer line = new StringBuffer();
        maxLineWidth = 0;
        int startY = y;
        // Centering first runs a pass from y = 0 that only counts lines. It then recurses with
        // flag 2 cleared and the start raised by half that height; for example, three 12-pixel
        // lines start 18 above y.
        if ((flags & 2) != 0) {
            y = 0;
        }
        while (consumed < length) {
            // A word runs up to and including the next space, so lines keep trailing spaces; the
            // last word runs to the end of the text.
            int wordEnd = text.indexOf(" ", wordStart);
            if (wordEnd == -1) {
                wordEnd = text.length() - 1;
            }
            String word = text.substring(wordStart, wordEnd + 1);
            int breakIndex = word.indexOf("@");
            if (breakIndex != -1) {
                word = word.substring(0, breakIndex);
                consumed++;
            } else if (word.indexOf("&") != -1) {
                int argIndex = 0;
                int digitEnd;
                for (digitEnd = 1; digitEnd < word.length(); digitEnd++) {
                    argIndex = 10 * argIndex + (word.charAt(digitEnd) - 48);
                }
                String argText = textArgs[argIndex - 1].toString();
                text = new StringBuffer().append(text.substring(0, wordStart)).append(argText)
                        .append(text.substring(wordStart + digitEnd)).toString();
                consumed += digitEnd;
                length += argText.length();
                word = "";
            } else {
                wordStart += word.length();
            }
            // The pending line is emitted when adding the word would make it wider than maxWidth,
            // at an @, or once the consumed count plus the pending line covers the text. The word
            // then starts the next line.
            if (font.stringWidth(new StringBuffer().append(word).append(line.toString()).toString())
                    > maxWidth || consumed + line.length() >= length || breakIndex != -1) {
                if (breakIndex != -1) {
                    if (font.stringWidth(new StringBuffer().append(word).append(line.toString()).toString())
                            < maxWidth) {
                        line.append(word);
                        wordStart += breakIndex + 1;
                    }
                    word = "";
                }
                // Only the final pass draws and tracks widths; the centering pass just advances y.
                if ((flags & 2) == 0) {
                    if (graphics != null) {
                        if ((flags & 1) != 0) {
                            graphics.setColor(outlineColor);
                            drawOutlinedString(line.toString(), graphics, x, y, anchor);
                        }
                        graphics.setColor(color);
                        graphics.drawString(line.toString(), x, y, anchor);
                    }
                    int lineWidth = font.stringWidth(line.toString());
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }
                }
                consumed += line.length();
                line.setLength(0);
                y += lineHeight;
            }
            line.append(word);
        }
        if ((flags & 2) != 0) {
            return drawWrappedText(buffer, graphics, x, startY - (y >> 1), anchor, fontFace, fontStyle, fontSize,
                    lineHeight, maxWidth, color, flags ^ 2, outlineColor);
        }
        return y;
    }

    /**
     * Maps raw key codes to game-key bits with the same table keyPressed uses: digits 2, 4, 6, 8
     * and the codes -1..-4 give up, left, right and down; 1, 3, 7 and 9 give diagonals; 5 and
     * select give fire. The two handlers must keep identical tables, or a released key would leave
     * its bit set.
     */
    public void keyReleased(int keyCode) {
        if (keyCode == 49) {
            keyUp(5);
        } else if (keyCode == 50) {
            keyUp(4);
        } else if (keyCode == 51) {
            keyUp(6);
        } else if (keyCode == 52) {
            keyUp(1);
        } else if (keyCode == 53) {
            keyUp(16);
        } else if (keyCode == 54) {
            keyUp(2);
        } else if (keyCode == 55) {
            keyUp(9);
        } else if (keyCode == 56) {
            keyUp(8);
        } else if (keyCode == 57) {
            keyUp(10);
        } else if (keyCode == 48) {
            keyUp(32);
        } else if (keyCode == -3) {
            keyUp(1);
        } else if (keyCode == -4) {
            keyUp(2);
        } else if (keyCode == -1) {
            keyUp(4);
        } else if (keyCode == -2) {
            keyUp(8);
        } else if (keyCode == -6 && leftSoftFires != 0) {
            keyUp(16);
        } else if (keyCode == -6 && leftSoftFires == 0) {
            keyUp(128);
        } else if (keyCode == -7) {
            keyUp(128);
        } else if (keyCode == -5) {
            keyUp(80);
        } else if (keyCode == -10) {
            keyUp(16);
        } else if (keyCode == 35) {
            keyUp(128);
        } else if (keyCode == 42) {
            keyUp(48);
        }
    }

    /**
     * Counts repeats of the same raw key for multi-tap entry before mapping the code to bits; for
     * example, three presses of the 2 key in a row leave keyRepeatCount at 2.
     */
    public void keyPressed(int keyCode) {
        keyPressTick = frameTick;
        if (this.lastKeyCode == keyCode) {
            keyRepeatCount++;
        } else {
            keyRepeatCount = 0;
        }
        this.lastKeyCode = keyCode;
        if (keyCode == 49) {
            keyDown(5);
        } else if (keyCode == 50) {
            keyDown(4);
        } else if (keyCode == 51) {
            keyDown(6);
        } else if (keyCode == 52) {
            keyDown(1);
        } else if (keyCode == 53) {
            keyDown(16);
        } else if (keyCode == 54) {
            keyDown(2);
        } else if (keyCode == 55) {
            keyDown(9);
        } else if (keyCode == 56) {
            keyDown(8);
        } else if (keyCode == 57) {
            keyDown(10);
        } else if (keyCode == 48) {
            keyDown(32);
        } else if (keyCode == -3) {
            keyDown(1);
        } else if (keyCode == -4) {
            keyDown(2);
        } else if (keyCode == -1) {
            keyDown(4);
        } else if (keyCode == -2) {
            keyDown(8);
        } else if (keyCode == -6 && leftSoftFires != 0) {
            keyDown(16);
        } else if (keyCode == -6 && leftSoftFires == 0) {
            keyDown(128);
        } else if (keyCode == -7) {
            keyDown(128);
        } else if (keyCode == -5) {
            keyDown(80);
        } else if (keyCode == -10) {
            keyDown(16);
        } else if (keyCode == 35) {
            keyDown(128);
        } else if (keyCode == 42) {
            keyDown(48);
        }
    }

    /**
     * Sets the bits in the live mask and in the next queue slot, so processKeyQueue sees the press
     * in order even when the release arrives before the next frame.
     */
    public void keyDown(int keys) {
        keysHeld |= keys;
        pressQueue[keyQueueWrite] |= keys;
        keyQueueWrite = keyQueueWrite + 1 & 0xf;
    }

    public void keyUp(int keys) {
        // 255 - keys clears exactly the given bits. The release takes its own slot after the
        // press, so the two are applied on separate frames.
        keysHeld &= 255 - keys;
        releaseQueue[keyQueueWrite] |= keys;
        keyQueueWrite = keyQueueWrite + 1 & 0xf;
    }

    /**
     * Takes the frame's keys straight from keysHeld instead of from the queue.
     */
    public void updateKeys() {
        keysCurrent = keysHeld;
        keysNew = (keysCurrent ^ keysPrevious) & keysCurrent;
        keysPrevious = keysCurrent;
    }

    // Applies one slot of the press/release ring buffers per call.
    public void processKeyQueue() {
        // Release is applied before press, so a slot that holds both leaves the key down.
        queuedKeys &= 255 - this.releaseQueue[this.keyQueueRead];
        queuedKeys |= pressQueue[this.keyQueueRead];
        pressQueue[this.keyQueueRead] = 0;
        releaseQueue[this.keyQueueRead] = 0;
        // The read index stops at the write index. Once it has caught up, the same cleared slot is
        // read each frame and the mask holds steady.
        if (this.keyQueueRead != keyQueueWrite) {
            this.keyQueueRead = this.keyQueueRead + 1 & 0xf;
        }
        keysCurrent = queuedKeys;
        keysNew = (keysCurrent ^ keysPrevious) & keysCurrent;
        keysPrevious = keysCurrent;
    }

    /**
     * Clears every queue slot and key mask. pressQueue and releaseQueue must already exist, as
     * initialize ensures.
     */
    public void resetKeys() {
        frameTick = 0;
        while (frameTick < 16) {
            releaseQueue[frameTick] = 0;
            pressQueue[frameTick] = 0;
            frameTick++;
        }
        keyRepeatCount = 0;
        keyPressTick = 0;
        lastKeyCode = 0;
        keysNew = 0;
        keysPrevious = 0;
        keysCurrent = 0;
        queuedKeys = 0;
        keysHeld = 0;
        keyQueueWrite = 0;
        keyQueueRead = 15;
    }

    /**
     * Drops the current language's strings and arguments; loadTexts must run again before any text
     * is drawn.
     */
    public void freeTexts() {
        font = null;
        if (texts != null) {
            for (int i = 0; i < 73; i++) {
                texts[i] = null;
            }
            texts = null;
        }
        if (textArgs != null) {
            for (int i = 0; i < 20; i++) {
                textArgs[i] = null;
            }
            textArgs = null;
        }
        System.gc();
    }

    // Loads the language's block of 73 zero-terminated strings from Data.dat.
    public void loadTexts(int language) {
        // Each skipped block is 73 strings, each read up to its zero terminator; language 2, for
        // example, skips 146 strings.
        freeTexts();
        try {
            InputStream in = getClass().getResourceAsStream("Data.dat");
            texts = new StringBuffer[73];
            for (; language > 0; language--) {
                for (int i = 0; i < 73; i++) {
                    for (int read = in.read(); read != 0; read = in.read()) {}
                }
            }
            for (int i = 0; i < 73; i++) {
                texts[i] = new StringBuffer();
                for (int read = in.read(); read != 0; read = in.read()) {
                    // Each byte becomes one char, so the texts hold single-byte characters.
                    texts[i].append((char) read);
                }
            }
            in.close();
        } catch (IOException e) {}
        System.gc();
        // A fresh argument array, so arguments set before a reload are gone.
        textArgs = new StringBuffer[20];
    }

    /**
     * Reads the sprite table at offset within resource and the packed images from resource "a",
     * and returns the sprite count; fileName is only stored. All earlier sprite arrays and images
     * are released first, so the collector can reclaim them before the new ones are allocated.
     */
    public int loadSprites(String resource, String fileName, int offset) {
        imageData = null;
        spriteOffsetY = null;
        spriteOffsetX = null;
        spriteHeights = null;
        spriteWidths = null;
        spriteSheetY = null;
        spriteSheetX = null;
        cachedSpriteImage = null;
        sheetImage = null;
        System.gc();
        this.spriteFileName = fileName;
        try {
            InputStream in = getClass().getResourceAsStream(resource);
            // The header begins offset bytes into the resource; its first four bytes are skipped and
            // the next four give the sprite count in little-endian order.
            in.skip(offset);
            in.read();
            in.read();
            in.read();
            in.read();
            spriteCount = in.read();
            spriteCount |= in.read() << 8;
            spriteCount |= in.read() << 16;
            spriteCount |= in.read() << 24;
            spriteSheetX = new int[spriteCount];
            spriteSheetY = new int[spriteCount];
            spriteWidths = new int[spriteCount];
            spriteHeights = new int[spriteCount];
            spriteOffsetX = new int[spriteCount];
            spriteOffsetY = new int[spriteCount];
            // Each sprite entry is 12 bytes: sheet x, sheet y, width, height, then the signed
            // anchor offsets x and y, all 16-bit little-endian.
            for (int sprite = 0; sprite < spriteCount; sprite++) {
                spriteSheetX[sprite] = in.read();
                spriteSheetX[sprite] |= in.read() << 8;
                spriteSheetY[sprite] = in.read();
                spriteSheetY[sprite] |= in.read() << 8;
                spriteWidths[sprite] = in.read();
                spriteWidths[sprite] |= in.read() << 8;
                spriteHeights[sprite] = in.read();
                spriteHeights[sprite] |= in.read() << 8;
                spriteOffsetX[sprite] = in.read();
                int highX = in.read();
                // Only the high byte carries the sign; for example, the bytes F6 FF give -10.
                if (highX > 127) {
                    highX -= 256;
                }
                spriteOffsetX[sprite] |= highX << 8;
                spriteOffsetY[sprite] = in.read();
                int highY = in.read();
                if (highY > 127) {
                    highY -= 256;
                }
                spriteOffsetY[sprite] |= highY << 8;
            }
            in.close();
            InputStream imageIn = getClass().getResourceAsStream("a");
            // The first four bytes of "a" give its total length including themselves, so length -
            // 4 bytes follow.
            int length = imageIn.read() | imageIn.read() << 8 | imageIn.read() << 16
                    | imageIn.read() << 24;
            imageData = new byte[length - 4];
            int i = 0;
            for (; length > 4; length--) {
                imageData[i++] = (byte) imageIn.read();
            }
            imageIn.close();
        } catch (IOException e) {}
        return spriteCount;
    }

    /**
     * The sign of sprite is dropped, and width and height come from the sprite table.
     */
    public void drawSprite(int x, int y, int sprite, int flags, Graphics graphics, Graphics buffer, int screenWidth,
            int screenHeight) {
        int index = Math.abs(sprite);
        drawSpriteClipped(x, y, sprite, spriteWidths[index], spriteHeights[index], flags, graphics, buffer, screenWidth,
                screenHeight);
    }

    /**
     * Draws a sprite with its anchor at x, y, clipped to the intersection of its box and the
     * current clip of graphics, then restores that clip. The clip is read from and set on graphics
     * while the image is drawn to buffer, so both arguments must be the same Graphics, as every
     * call here passes.
     */
    public void drawSpriteClipped(int x, int y, int sprite, int spriteWidth, int spriteHeight, int flags,
            Graphics graphics, Graphics buffer, int screenWidth, int screenHeight) {
        if (sprite < 0) {
            sprite = -sprite;
        }
        int drawX = x - spriteOffsetX[sprite];
        int drawY = y - spriteOffsetY[sprite];
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int left = drawX;
        int top = drawY;
        int width = spriteWidth;
        int height = spriteHeight;
        // For example, a 20-wide sprite at left -5 under a clip from 0 to 176 becomes 15 wide at
        // left 0.
        if (left + width > clipX + clipWidth) {
            width = clipX + clipWidth - left;
        }
        if (top + height > clipY + clipHeight) {
            height = clipY + clipHeight - top;
        }
        if (left < clipX) {
            width -= clipX - left;
            left = clipX;
        }
        if (top < clipY) {
            height -= clipY - top;
            top = clipY;
        }
        // A sprite clipped away entirely skips both the draw and the clip restore, since the clip
        // was never changed.
        if (width > 0 && height > 0) {
            graphics.setClip(left, top, width, height);
            // High bit set: the sprite is a region of the shared sheet image
            if ((spriteSheetX[sprite] & 0x8000) == 32768) {
                // The sheet is image table entry 1 and stays loaded until loadSprites runs again.
                if (sheetImage == null) {
                    sheetImage = loadSpriteImage(sheetImage, 1);
                }
                // The whole sheet is drawn shifted so that the sprite's region lands on drawX,
                // drawY; the clip set above hides the rest.
                int sheetX = drawX - (spriteSheetX[sprite] & 0x7fff);
                int sheetY = drawY - spriteSheetY[sprite];
                buffer.drawImage(sheetImage, sheetX, sheetY, 0);
            } else {
                // Any other sprite uses image table entry sprite + 2, held as the one cached
                // image.
                if (cachedSpriteImage == null || cachedSpriteIndex != sprite) {
                    cachedSpriteIndex = sprite;
                    cachedSpriteImage = loadSpriteImage(cachedSpriteImage, sprite + 2);
                }
                buffer.drawImage(cachedSpriteImage, drawX, drawY, 0);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Returns a new mutable image of the given size; callers overwrite their reference with the
     * result.
     */
    public Image createImage(Image image, int width, int height) {
        return Image.createImage(width, height);
    }

    // Each entry of the image table holds an offset and a length into imageData.
    public Image loadSpriteImage(Image image, int entry) {
        // Entry n occupies bytes n*8 to n*8+7; e.g. entry 2 reads its offset from byte 16 and its
        // length from byte 20.
        int offset = readInt(imageData, entry * 8 + 0);
        int length = readInt(imageData, entry * 8 + 4);
        return Image.createImage(imageData, offset, length);
    }


    /**
     * Paints six ground images, one per tile side type. Each is a stack of horizontal lines from
     * the horizon down, in the type's base colour plus a grey that grows with distance. Rows are
     * placed with the projection drawRace and drawObject use, so each line sits on the screen row
     * that its distance maps to.
     */
    public void buildGradientImages() {
        int far = DRAW_DISTANCE - 1;
        // With DRAW_DISTANCE 96, far is 95 and horizon = 95 * 380 / 607 = 59, so each image is 60
        // rows, exactly the ground band from row 148 down that drawRace fills.
        int horizon = far * 380 / (far + 512);
        groundImages = new Image[6];

        for (int i = 0; i < 6; i++) {
            groundImages[i] = createImage(groundImages[i], SCREEN_W, horizon + 1);
        }

        // Build gradient 1
        Graphics g1 = groundImages[0].getGraphics();
        for (int z = 0, lastRow = horizon + 1, y, shade; z < DRAW_DISTANCE; z++) {
            // Distance z maps to row horizon - z * 380 / (z + 512) within the image, so z = 0 is
            // the bottom row and the rows climb as z grows.
            y = horizon - (z * 380 / (z + 512));
            // Near the horizon several distances share a row; only the first, nearest z for each
            // row is drawn.
            if (y < 0 || lastRow <= y) continue;
            lastRow = y;
            shade = z >> 1;
            // shade goes up to 47 and is added to each channel of the base colour, so the colour
            // brightens with distance.
            g1.setColor(0x206400 + (shade << 16 | shade << 8 | shade));
            g1.drawLine(0, y, SCREEN_W, y);
        }
        System.gc();

        // Build gradient 2
        Graphics g2 = groundImages[1].getGraphics();
        for (int z = 0, lastRow = horizon + 1, y, shade; z < DRAW_DISTANCE; z++) {
            y = horizon - (z * 380 / (z + 512));
            if (y < 0 || lastRow <= y) continue;
            lastRow = y;
            shade = z >> 1;
            g2.setColor(0x0000CF + (shade << 16 | shade << 8 | shade));
            g2.drawLine(0, y, SCREEN_W, y);
        }
        System.gc();

        // Build gradient 3
        Graphics g3 = groundImages[2].getGraphics();
        for (int z = 0, lastRow = horizon + 1, y, shade; z < DRAW_DISTANCE; z++) {
            y = horizon - (z * 380 / (z + 512));
            if (y < 0 || lastRow <= y) continue;
            lastRow = y;
            shade = z >> 1;
            g3.setColor(0x002D5C + (shade << 16 | shade << 8 | shade));
            g3.drawLine(0, y, SCREEN_W, y);
        }
        System.gc();

        // Build gradient 4
        Graphics g4 = groundImages[3].getGraphics();
        for (int z = 0, lastRow = horizon + 1, y, shade; z < DRAW_DISTANCE; z++) {
            y = horizon - (z * 380 / (z + 512));
            if (y < 0 || lastRow <= y) continue;
            lastRow = y;
            shade = z >> 1;
            g4.setColor(0xAE951D + (shade << 16 | shade << 8 | shade));
            g4.drawLine(0, y, SCREEN_W, y);
        }
        System.gc();

        // Build gradient 5
        Graphics g5 = groundImages[4].getGraphics();
        for (int z = 0, lastRow = horizon + 1, y, shade; z < DRAW_DISTANCE; z++) {
            y = horizon - (z * 380 / (z + 512));
            if (y < 0 || lastRow <= y) continue;
            lastRow = y;
            shade = z >> 1;
            g5.setColor(0x0F5C00 + (shade << 16 | shade << 8 | shade));
            g5.drawLine(0, y, SCREEN_W, y);
        }
        System.gc();

        // Build gradient 6
        Graphics g6 = groundImages[5].getGraphics();
        for (int z = 0, lastRow = horizon + 1, y, shade; z < DRAW_DISTANCE; z++) {
            y = horizon - (z * 380 / (z + 512));
            if (y < 0 || lastRow <= y) continue;
            lastRow = y;
            shade = z >> 1;
            g6.setColor(0x358FA3 + (shade << 16 | shade << 8 | shade));
            g6.drawLine(0, y, SCREEN_W, y);
        }
        System.gc();
    }

    /**
     * Loads a track from Data.dat, then resets the four karts, the eight object slots and the draw
     * state, with playerIndex as kart 0's type. After the skipped bytes come the handling and
     * acceleration tables, then one record per stored track. Every record up to the wanted one is
     * parsed, and only the last stays in the buffers. Some requested tracks reuse a stored one
     * driven in reverse.
     */
    public void loadLevel(int level, int playerIndex) {
        InputStream is = null;
        boolean reverse = false;
        int tileForce = -1;
        freeItemImages();
        layoutMode = -1;

        // Handle special levels
        if (level >= 3) {
            level--;
            if (level == 2) {
                level = 3;
                reverse = true;
                tileForce = 82;
                layoutMode = 1;
            } else if (level >= 6) {
                level--;
                if (level == 5) {
                    level = 5;
                    reverse = true;
                } else if (level >= 9) {
                    level = 8;
                    reverse = true;
                }
            }
        }

        try {
            is = getClass().getResourceAsStream("Data.dat");
            // Skips the 8320 bytes of the file that come before these tables.
            is.skip(8320);

            // Read the handling values: steering step and largest sideways speed per kart type
            handling = new int[8];
            for (int i = 0; i < 8; i++) {
                handling[i] = is.read();
                // Handling values are 16-bit little-endian, low byte first.
                handling[i] |= is.read() << 8;
            }

            // Read acceleration tables
            accelTables = new int[4][];
            // Four tables of 65 bytes, one per kart type.
            for (int i = 0; i < 4; i++) {
                accelTables[i] = new int[65];
                for (int j = 0; j < 65; j++) {
                    accelTables[i][j] = is.read();
                }
            }

            // Read level data for all levels up to requested level
            byte[] tempTileCurves = new byte[64];
            byte[] tempTileFlags = new byte[64];
            int[] tempMarkers = new int[256];
            int markerCount = 0;
            int tileCount = 0;

            // Each record up to level is parsed into the same buffers; the counts restart per
            // record, so only the wanted one remains at the end.
            for (int currentLevel = 0; currentLevel <= level; currentLevel++) {
                int layoutByte = is.read();
                if (currentLevel == level) {
                    // A layout forced by the track mapping wins over the stored byte.
                    if (layoutMode < 0) {
                        layoutMode = layoutByte;
                    }
                    if (layoutMode == 0) {
                        skyColor = 0xBAA4FF;
                    } else if (layoutMode == 1) {
                        skyColor = 0xBB8833;
                    } else {
                        skyColor = 0x9C72F4;
                    }
                    // Layout 0, 1 or 2 becomes the backdrop sprite number 102, 103 or 104.
                    layoutMode += 102;
                }

                roadWidth = is.read();
                if (roadWidth < 0) roadWidth += 256;

                int value = is.read();
                if (value > 127) value -= 256;

                markerCount = 0;
                tileCount = 0;

                // Read map data
                int entry = 0;
                // Each tile is a curvature byte and a flag byte. The first tile's curvature is
                // always 0, and every later curvature is the byte read after the previous tile's
                // flags. The value 127 ends the level. Values of 60 and above other than 127 are
                // markers attached to the current tile. The temporary buffers hold at most 64
                // tiles and 128 markers.
                while (entry != 127) {
                    tempTileCurves[tileCount] = (byte) entry;
                    tempTileFlags[tileCount] = (byte) is.read();

                    entry = is.read();
                    if (entry > 127) entry -= 256;

                    while (entry >= 60 && entry != 127) {
                        // Code 61 gives kind 6, code 62 kind 127, and code 60 or any other marker
                        // code kind 5.
                        int kind = 5;
                        if (entry == 61) {
                            kind = 6;
                        } else if (entry == 62) {
                            kind = 127;
                        }

                        // Markers use two ints each. Word 0 is tile*256 + offset within the
                        // tile. Word 1 packs a signed byte in bits 24-31, the kind in bits 16-23
                        // and, for kinds 5 and 6, two more bytes in bits 8-15 and 0-7. Marker 62
                        // gives kind 127, which has no extra bytes.
                        tempMarkers[markerCount + 1] = kind << 16;

                        value = is.read();
                        if (value < 0) value += 256;

                        // For example, a marker in tile 3 with offset byte 40 starts at 3 * 256 +
                        // 40 = 808 track units.
                        tempMarkers[markerCount + 0] = tileCount * 256 + value;
                        tempMarkers[markerCount + 1] |= (is.read() & 0xFF) << 24;

                        if (kind > 4 && kind < 7) {
                            value = is.read();
                            if (value < 0) value += 256;
                            tempMarkers[markerCount + 1] |= value << 8;

                            value = is.read();
                            if (value < 0) value += 256;
                            tempMarkers[markerCount + 1] |= value;
                        }

                        entry = is.read();
                        if (entry > 127) entry -= 256;

                        // Two ints per marker, so markerCount counts ints, not markers.
                        markerCount += 2;
                    }

                    tileCount++;
                }
            }

            // Copy data to final arrays
            tileCurves = new byte[tileCount];
            tileFlags = new byte[tileCount];
            markerList = new int[markerCount];

            if (!reverse) {
                // Normal orientation
                for (int i = 0; i < tileCount; i++) {
                    tileCurves[i] = tempTileCurves[i];
                    tileFlags[i] = tempTileFlags[i];
                }
                for (int i = 0; i < markerCount; i += 2) {
                    markerList[i + 0] = tempMarkers[i + 0];
                    markerList[i + 1] = tempMarkers[i + 1];
                }
            } else {
                // Reversed orientation
                for (int i = 0; i < tileCount; i++) {
                    // Reversing the track negates curves and reverses tile order. The flags swap
                    // bits 0-2 with bits 5-7 and keep bits 3-4.
                    tileCurves[i] = (byte) -tempTileCurves[tileCount - 1 - i];
                    tileFlags[i] = tileForce < 0 ?
                            (byte)((tempTileFlags[tileCount - 1 - i] & 7) << 5 |
                                    tempTileFlags[tileCount - 1 - i] & 24 |
                                    (tempTileFlags[tileCount - 1 - i] & 224) >> 5) :
                            (byte) tileForce;
                }
                for (int i = 0; i < markerCount; i += 2) {
                    // A marker at start s moves to tileCount * 256 - s. Pairs are written from the
                    // end, so the list stays sorted ascending.
                    markerList[markerCount - 2 - i] = tileCount * 256 - tempMarkers[i + 0];
                    // Driving the other way swaps left and right, so the signed lateral byte is
                    // negated. A kind 6 strip spans from offset to offset + width (width in bits
                    // 8-15), so its new left edge is -(offset + width); for example, offset 10 and
                    // width 20 become -30.
                    if ((tempMarkers[i + 1] >> 16 & 0xFF) == 6) {
                        // Special reverse for markers of type 6
                        markerList[markerCount - 1 - i] = -((tempMarkers[i + 1] >> 24) +
                                (tempMarkers[i + 1] >> 8 & 0xFF)) << 24 |
                                tempMarkers[i + 1] & 0xFFFFFF;
                    } else {
                        markerList[markerCount - 1 - i] = -(tempMarkers[i + 1] >> 24) << 24 |
                                tempMarkers[i + 1] & 0xFFFFFF;
                    }
                }
            }

            // Initialize marker delay array
            markerDelay = new int[markerList.length / 2];
            for (int i = 0; i < markerDelay.length; i++) markerDelay[i] = 0;

            // Clean up temporary arrays
            tempTileCurves = null;
            tempTileFlags = null;
            tempMarkers = null;
            System.gc();
            is.close();
            is = null;
        } catch (IOException e) {
            // Silently catch exceptions
        }

        // Initialize kart states (19 fields × 12 karts = 228)
        kartStates = new int[19 * 12];
        // slotOrder lists all twelve slots, while kartOrder and placeOrder list only the four
        // karts; all start in index order.
        slotOrder = new int[12];
        kartOrder = new int[4];
        placeOrder = new int[4];

        int i = 0;
        while (i < 4) {
            kartOrder[i] = i;
            placeOrder[i] = i;
            slotOrder[i] = i;

            // spriteWidths must already be filled before this method runs, and it must have at
            // least 106 entries.
            kartStates[i * 19 + 15] = -spriteWidths[105] << 8;
            // The lateral start alternates between -roadWidth/4 and +roadWidth/4, in 8-bit fixed
            // point.
            kartStates[i * 19 + 1] = -roadWidth / 4 + roadWidth / 2 * (i & 1) << 8;
            // Slot 8 is the total distance run. Karts 2 and 3 start 10240 ahead (5120 × 2), giving
            // two rows of two, and slot 3 is that distance wrapped into one lap. With roadWidth
            // 96, the two columns lie at -24 and +24.
            kartStates[i * 19 + 8] = 5120 * (i & 2);
            kartStates[i * 19 + 3] = (kartStates[i * 19 + 8] + (tileCurves.length << 16)) % (tileCurves.length << 16);
            // Kart type: the player's choice for kart 0, and the next types in turn for the
            // others; for example, playerIndex 2 gives types 2, 3, 0, 1.
            kartStates[i * 19 + 0] = (playerIndex + i) % 4;

            // Slot 9 is the flag word. Types 0 and 3 start with 0x18000 and types 1 and 2 with
            // 0x10000. 0x8000 lets an AI kart behind kart 0 dodge mines and aim for boost strips
            // and item boxes; 0x10000 lets it take the outside of sharp bends.
            if (kartStates[i * 19 + 0] == 0) {
                kartStates[i * 19 + 9] = 98304;
            } else if (kartStates[i * 19 + 0] == 1) {
                kartStates[i * 19 + 9] = 65536;
            } else if (kartStates[i * 19 + 0] == 2) {
                kartStates[i * 19 + 9] = 65536;
            } else {
                kartStates[i * 19 + 9] = 98304;
            }

            // 0x2000 holds the kart still until updateRace clears it at the start signal.
            kartStates[i * 19 + 9] |= 8192;

            // Speed (6), the crash, boost and shield timers (10, 11, 12) and slot 18 start at
            // zero.
            kartStates[i * 19 + 6] =
                    kartStates[i * 19 + 10] =
                            kartStates[i * 19 + 11] =
                                    kartStates[i * 19 + 12] =
                                            kartStates[i * 19 + 18] = 0;

            // -1 in slot 17 is the value updateKart requires before an AI kart may fire its item.
            kartStates[i * 19 + 17] = -1;
            i++;
        }

        // i is 4 here, so itemChoices gets 5 entries, one per item.
        itemChoices = new int[i + 1];

        // Mark remaining slots 4-11 as inactive
        while (i < 12) {
            slotOrder[i] = i;
            // Integer.MIN_VALUE in slot 3 marks a free object slot; firing an item takes the first
            // free slot from 4 upward.
            kartStates[i * 19 + 3] = Integer.MIN_VALUE;
            i++;
        }

        // Length of each acceleration table up to its first zero, times 64
        topSpeeds = new int[4];
        for (int idx = 0; idx < 4; idx++) {
            int di = 0;
            while (di < accelTables[idx].length) {
                if (accelTables[idx][di] == 0) break;
                di++;
            }
            // Speed indexes the table by speed >> 6, so a table whose first zero is at entry 40
            // gives a top speed of 2560, the speed at which acceleration stops.
            topSpeeds[idx] = di << 6;
        }

        // Initialize draw variables
        alertLevel = 0;
        hitX = new int[6];
        killCount = new int[6];
        objectY = new int[6];
        pauseCount = 0;
        actionIndex = 0;
        animFrame = 0;

        colorValues = new int[4];
        int slot = 0;
        while (slot < 4) {
            colorValues[slot++] = -1;
        }

        // Set camera to the first kart
        currentIndex = 0;
        argValue = 0;
        stepCount = 0;
        int start = kartStates[currentIndex * 19 + 3] - 5120;
        if (start < 0) {
            start += tileCurves.length << 16;
        }
        cameraPos = (start + (tileCurves.length << 16)) % (tileCurves.length << 16);
        cameraX = kartStates[currentIndex * 19 + 1];

        energyValue = 0;

        // Initialize backgrounds
        buildGradientImages();
        System.gc();
    }


    /**
     * Runs one frame for a kart: item roulette, steering and speed from the keys (ai 0) or from
     * the AI, item firing, crash and respawn timers, movement with curve drift and jumps, marker
     * hits, then contact with each lower-numbered kart. Slots: 0 type, 1 lateral offset, 2 height,
     * 3 lap position, 4 sideways speed, 5 vertical speed, 6 speed, 7 drawn lean, 8 total distance,
     * 9 flags, 10 crash timer, 11 boost, 12 shield, 13-14 previous lateral and lap position, 16
     * item. Karts must be updated in index order.
     */
    public void updateKart(int index, int ai) {
        // each kart occupies 19 consecutive slots of kartStates
        int base = index * 19;
        // Bit 0x40 means the item roulette is spinning (set by an item box with 12 in slot 16);
        // bit 0x80 means an item is held.
        if ((this.kartStates[base + 9] & 0x40) != 0) {
            // Only when the low-byte countdown reaches zero is the item fixed, bit 0x40 dropped
            // and bit 0x80 set.
            if ((this.kartStates[base + 16] & 0xFF) == 0) {
                this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFFFBF;
                this.kartStates[base + 9] = this.kartStates[base + 9] | 0x80;
                int i = 0;
                // Row 0..3 follows the kart's place in placeOrder; a kart not found there falls
                // through to row 4.
                while (i < 4 && this.placeOrder[i] != index) {
                    ++i;
                }
                // Karts driven by the AI always use row 4 of ITEM_ODDS, whatever their placeOrder
                // position.
                if (ai != 0) {
                    i = 4;
                }
                // top becomes the row's largest weight, for example 35 for row 0.
                byte top = 0;
                int loops = 0;
                while (loops < 5) {
                    if (ITEM_ODDS[i][loops] > top) {
                        top = ITEM_ODDS[i][loops];
                    }
                    ++loops;
                }
                // val lies in 0..top - 1.
                int val = Math.abs(this.gameRandom.nextInt()) % top;
                loops = 0;
                // Collects every item whose weight exceeds val, so higher weights are picked more
                // often. For row 0 with val 12, items 1, 3 and 4 qualify (20, 35, 30).
                for (int count = 0; count < 5; ++count) {
                    // An item qualifies only when its weight is strictly greater than val.
                    if (val >= ITEM_ODDS[i][count]) continue;
                    this.itemChoices[loops++] = count;
                }
                // loops is at least 1 here because the largest weight always beats val. The item
                // number goes in the high byte of slot 16, and the low byte is left as zero.
                this.kartStates[base + 16] = this.itemChoices[Math.abs(this.gameRandom.nextInt()) % loops] << 8;
            } else {
                // The low byte of slot 16 counts down each frame. While it is non-zero, the item
                // in the high byte keeps moving forward by 1..3, wrapping modulo 5.
                this.kartStates[base + 16] = this.kartStates[base + 16] - 1;
                int top = (this.kartStates[base + 16] >> 8) + 1 + Math.abs(this.gameRandom.nextInt()) % 3;
                top %= 5;
                this.kartStates[base + 16] = this.kartStates[base + 16] & 0xFF;
                this.kartStates[base + 16] = this.kartStates[base + 16] | top << 8;
            }
        }
        // Slots 13 and 14 keep the lateral and lap position from before this frame's move;
        // kart-to-kart contact uses them to choose how to push the karts apart.
        this.kartStates[base + 13] = this.kartStates[base + 1];
        this.kartStates[base + 14] = this.kartStates[base + 3];
        if (ai == 0) {
            // Bit 0x20 keeps the kart accelerating with no key held once it has started. It is set
            // by up, or by left or right below speed 1024, and cleared only when speed falls to
            // zero, for example after braking with down (128 a frame) or a crash.
            if (this.kartStates[base + 6] <= 0) {
                this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFFFDF;
            }
            if ((this.keysCurrent & 4) != 0 || (this.keysCurrent & 3) != 0 && this.kartStates[base + 6] < 1024) {
                this.kartStates[base + 9] = this.kartStates[base + 9] | 0x20;
            } else if ((this.keysCurrent & 8) != 0) {
                this.kartStates[base + 6] = this.kartStates[base + 6] - 128;
            }
            // Steering changes sideways speed by the type's steering step, handling[type * 2].
            if ((this.keysCurrent & 1) != 0) {
                this.kartStates[base + 4] = this.kartStates[base + 4] - handling[this.kartStates[base + 0] << 1];
            } else if ((this.keysCurrent & 2) != 0) {
                this.kartStates[base + 4] = this.kartStates[base + 4] + handling[this.kartStates[base + 0] << 1];
            }
            // Adds accelTables[type][speed >> 6]; the bound check stops the index leaving the 65
            // entries once speed reaches 4160.
            if ((this.keysCurrent & 8) == 0 && (this.kartStates[base + 9] & 0x20) != 0 && this.kartStates[base + 6] >= 0 && this.kartStates[base + 6] >> 6 < this.accelTables[this.kartStates[base + 0]].length) {
                this.kartStates[base + 6] += this.accelTables[this.kartStates[base + 0]][this.kartStates[base + 6] >> 6];
            }
            // A new fire press requests the held item with bit 0x100. While another kart owns the
            // alert (alertLevel non-zero and no 0x800 here), the request waits.
            if ((this.keysNew & 0x10) != 0 && (this.kartStates[base + 9] & 0x80) != 0 && (this.alertLevel == 0 || (this.kartStates[base + 9] & 0x800) != 0)) {
                this.kartStates[base + 9] = this.kartStates[base + 9] | 0x100;
            }
        } else if ((this.kartStates[base + 9] & 0x4004) == 0) {
            int i;
            int aiming = 0;
            int target = 0;
            // goal starts at the kart's own lateral offset, meaning keep straight; the choices
            // below may move it.
            int goal = this.kartStates[base + 1];
            // This branch runs only for karts with bit 0x8000 that are behind kart 0 (slot 8 below
            // kart 0's slot 8). They try to dodge the nearest kart ahead of them in slotOrder.
            if ((this.kartStates[base + 9] & 0x8000) != 0 && this.kartStates[base + 8] < this.kartStates[8]) {
                for (i = 0; i < 12; ++i) {
                    if (this.slotOrder[i] != index) continue;
                    break;
                }
                --i;
                while (i >= 0 && this.kartStates[this.slotOrder[i] * 19 + 3] == Integer.MIN_VALUE && (this.kartStates[this.slotOrder[i] * 19 + 9] & 4) != 0 && this.kartStates[base + 6] < this.kartStates[this.slotOrder[i] * 19 + 6]) {
                    --i;
                }
                // The slot ahead is dodged only if it is a mine (type 134) no more than 17920
                // ahead by distance and overlapping the kart's width widened by 3456 on each side.
                if (i >= 0 && this.kartStates[(target = this.slotOrder[i]) * 19 + 0] == 134 && this.kartStates[base + 8] + 15360 > this.kartStates[target * 19 + 8] - 2560 && this.kartStates[base + 1] - 3328 - 3456 < this.kartStates[target * 19 + 1] - 3328 + 6912 && this.kartStates[base + 1] - 3328 + 6912 + 3456 > this.kartStates[target * 19 + 1] - 3328) {
                    aiming = 1;
                    if (this.kartStates[base + 1] < this.kartStates[target * 19 + 1]) {
                        // The goal is two kart widths (2 × 6912) to the side. If that lands within
                        // 24 units of the track edge (roadWidth/2), the other side is used instead.
                        goal = this.kartStates[target * 19 + 1] - 6912 - 6912;
                        if (goal >> 8 < -(this.roadWidth / 2) + 24) {
                            goal = this.kartStates[target * 19 + 1] + 6912 + 6912;
                        }
                    } else {
                        goal = this.kartStates[target * 19 + 1] + 6912 + 6912;
                        if (goal >> 8 > this.roadWidth / 2 - 24) {
                            goal = this.kartStates[target * 19 + 1] - 6912 - 6912;
                        }
                    }
                }
                if (aiming == 0) {
                    // markerList is scanned backwards in pairs to find the last object no further
                    // than 15360 ahead. That relies on the positions being sorted ascending.
                    i = this.markerList.length - 2;
                    while (i >= 0 && this.markerList[i] > this.kartStates[base + 3] + 15360 >> 8) {
                        i -= 2;
                    }
                    if (i >= 0 && this.markerDelay[i >> 1] - this.animFrame <= 0 && this.markerList[i] > this.kartStates[base + 3] >> 8) {
                        // objectX is the marker's signed top byte scaled to lateral units.
                        int objectX = this.markerList[i + 1] >> 24 << 8;
                        if ((this.markerList[i + 1] >> 16 & 0xFF) == 6) {
                            // For a boost strip (kind 6) the goal is its middle: the width byte in
                            // bits 8-15 becomes half its width in lateral units, so width 20 adds
                            // 2560.
                            goal = objectX + (this.markerList[i + 1] >> 1 & 0x7F80);
                            aiming = 1;
                        } else if ((this.markerList[i + 1] >> 16 & 0xFF) == 127) {
                            // An item box (kind 127) is aimed at directly.
                            goal = objectX;
                            aiming = 1;
                        }
                    }
                }
            }
            // If no obstacle or object was chosen, avoid or chase the next kart ahead in
            // kartOrder.
            if (aiming == 0) {
                for (i = 0; i < 4; ++i) {
                    if (this.kartOrder[i] != index) continue;
                    break;
                }
                --i;
                while (i >= 0 && (this.kartStates[this.kartOrder[i] * 19 + 9] & 4) != 0 && this.kartStates[base + 6] < this.kartStates[this.kartOrder[i] * 19 + 6]) {
                    --i;
                }
                if (i >= 0) {
                    target = this.kartOrder[i];
                    // Without the alert (0x800) the AI steers around the kart ahead when it is
                    // close. While it owns the alert, it steers straight at the kart ahead unless
                    // that is kart 0.
                    if ((this.kartStates[base + 9] & 0x800) == 0) {
                        if (this.kartStates[base + 8] + 15360 > this.kartStates[target * 19 + 8] - 2560 && this.kartStates[base + 1] - 3328 - 3456 < this.kartStates[target * 19 + 1] - 3328 + 6912 && this.kartStates[base + 1] - 3328 + 6912 + 3456 > this.kartStates[target * 19 + 1] - 3328) {
                            aiming = 1;
                            if (this.kartStates[base + 1] < this.kartStates[target * 19 + 1]) {
                                goal = this.kartStates[target * 19 + 1] - 6912 - 6912;
                                if (goal >> 8 < -(this.roadWidth / 2) + 24) {
                                    goal = this.kartStates[target * 19 + 1] + 6912 + 6912;
                                }
                            } else {
                                goal = this.kartStates[target * 19 + 1] + 6912 + 6912;
                                if (goal >> 8 > this.roadWidth / 2 - 24) {
                                    goal = this.kartStates[target * 19 + 1] - 6912 - 6912;
                                }
                            }
                        }
                    } else if (target != 0 && this.kartStates[base + 8] + 15360 > this.kartStates[target * 19 + 8] - 2560) {
                        aiming = 1;
                        goal = this.kartStates[target * 19 + 1];
                    }
                }
            }
            if (aiming == 0 && (this.kartStates[base + 9] & 0x10000) != 0) {
                // Looks ahead to the curve at the current or the next track segment (one segment
                // is 65536 units) and aims for the outer edge on sharp bends (|curvature| > 9).
                if ((this.kartStates[base + 8] & 0xFF00) < 32768) {
                    if (this.tileCurves[(this.kartStates[base + 8] >> 16) % this.tileCurves.length] > 9) {
                        goal = this.roadWidth / 2 - 36 << 8;
                    } else if (this.tileCurves[(this.kartStates[base + 8] >> 16) % this.tileCurves.length] < -9) {
                        goal = - (this.roadWidth / 2 - 36) << 8;
                    }
                } else if (this.tileCurves[(this.kartStates[base + 8] + 65536 >> 16) % this.tileCurves.length] > 9) {
                    goal = this.roadWidth / 2 - 36 << 8;
                } else if (this.tileCurves[(this.kartStates[base + 8] + 65536 >> 16) % this.tileCurves.length] < -9) {
                    goal = - (this.roadWidth / 2 - 36) << 8;
                }
                if (this.kartStates[base + 6] != 0) {
                    // predict estimates the frames until the half-segment point: (32768 - low 15
                    // bits of distance) / speed. Sideways speed then changes by the remaining gap
                    // divided by predict; for example, 16384 to go at speed 2048 gives 8 frames,
                    // so a 6400 gap adds 800.
                    int predict = (32768 - (this.kartStates[base + 8] & 0x7FFF)) / this.kartStates[base + 6];
                    if (predict != 0) {
                        this.kartStates[base + 4] = this.kartStates[base + 4] + (goal - this.kartStates[base + 1]) / predict;
                    }
                }
                // goal is reset to the kart's own offset, so the steering step below adds nothing
                // for this case except at the road-edge limits.
                goal = this.kartStates[base + 1];
            }
            // Steers toward goal by one steering step a frame; within 24 units of either road edge
            // the kart is always turned back toward the centre.
            if (goal < this.kartStates[base + 1] || this.kartStates[base + 1] >> 8 > this.roadWidth / 2 - 24) {
                this.kartStates[base + 4] = this.kartStates[base + 4] - handling[this.kartStates[base + 0] << 1];
            } else if (goal > this.kartStates[base + 1] || this.kartStates[base + 1] >> 8 < -(this.roadWidth / 2) + 24) {
                this.kartStates[base + 4] = this.kartStates[base + 4] + handling[this.kartStates[base + 0] << 1];
            }
            // AI karts accelerate whenever the accelTables bounds allow.
            if (this.kartStates[base + 6] >= 0 && this.kartStates[base + 6] >> 6 < this.accelTables[this.kartStates[base + 0]].length) {
                this.kartStates[base + 6] += this.accelTables[this.kartStates[base + 0]][this.kartStates[base + 6] >> 6];
            }
            // Math.abs(nextInt()) > 2^28 holds for about seven draws in eight, so an AI kart
            // holding an item usually fires it within a frame or two.
            if (this.kartStates[base + 17] == -1 && Math.abs(this.gameRandom.nextInt()) > 268435456 && (this.kartStates[base + 9] & 0x80) != 0 && (this.alertLevel == 0 || (this.kartStates[base + 9] & 0x800) != 0)) {
                this.kartStates[base + 9] = this.kartStates[base + 9] | 0x100;
            }
        }
        // 0x2000 (waiting for the start) or 0x4000 (respawning) stops all motion.
        if ((this.kartStates[base + 9] & 0x6000) != 0) {
            this.kartStates[base + 6] = 0;
            this.kartStates[base + 5] = 0;
            this.kartStates[base + 4] = 0;
        }
        // The item fires only when 0x100 is set and 0x2000/0x4000 are clear. The effect depends on
        // the stored item: 0 boosts, 2 takes alert ownership, 3 shields, and 1 or 4 spawn a
        // projectile.
        if ((this.kartStates[base + 9] & 0x6100) == 256) {
            // 0xFFFFFE7F clears the fire request (0x100) and the held item (0x80) together, so
            // each item fires once.
            this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFFE7F;
            if (this.kartStates[base + 16] >> 8 == 0) {
                this.kartStates[base + 9] = this.kartStates[base + 9] | 0x200;
                // Boost: bit 0x200 with 48 in the boost timer. The timer loses 2 a frame for AI
                // karts and 1 for kart 0, so kart 0's boost lasts twice as long.
                this.kartStates[base + 11] = 48;
            } else if (this.kartStates[base + 16] >> 8 == 2) {
                // Alert: ownership is cleared from all four karts, given to this one, and
                // alertLevel starts at 72. The sound plays only when another kart fires it.
                for (int i = 0; i < 4; ++i) {
                    this.kartStates[i * 19 + 9] = this.kartStates[i * 19 + 9] & 0xFFFFF7FF;
                }
                this.kartStates[base + 9] = this.kartStates[base + 9] | 0x800;
                this.alertLevel = 72;
                if (index != this.currentIndex && this.pauseCount == 0) {
                    this.playSound((byte)2, 1, VOLUME_LEVELS[this.volumeSetting], 1);
                }
            } else if (this.kartStates[base + 16] >> 8 == 3) {
                this.kartStates[base + 9] = this.kartStates[base + 9] | 0x1000;
                // Shield: bit 0x1000 for 96 frames, the span whose ends drawVehicle blinks.
                this.kartStates[base + 12] = 96;
                if (index == this.currentIndex && this.pauseCount == 0) {
                    this.playSound((byte)2, 1, VOLUME_LEVELS[this.volumeSetting], 1);
                }
            } else if (this.kartStates[base + 16] >> 8 == 1 || this.kartStates[base + 16] >> 8 == 4) {
                int free;
                // The projectile takes the first free object slot from 4 to 11; with all eight in
                // use the item is spent without effect.
                for (free = 4; free < 12 && this.kartStates[free * 19 + 3] != Integer.MIN_VALUE; ++free) {
                }
                if (free < 12) {
                    this.kartStates[free * 19 + 1] = this.kartStates[base + 1];
                    this.kartStates[free * 19 + 2] = this.kartStates[free * 19 + 4] = this.kartStates[free * 19 + 5] = this.kartStates[free * 19 + 6] = this.kartStates[free * 19 + 9] = this.kartStates[free * 19 + 10] = this.kartStates[free * 19 + 11] = this.kartStates[free * 19 + 12] = this.kartStates[free * 19 + 13] = this.kartStates[free * 19 + 14] = this.kartStates[free * 19 + 15] = this.kartStates[free * 19 + 16] = 0;
                    int distOrigin = 0;
                    if (this.kartStates[base + 16] >> 8 == 4) {
                        // A mine (type 134) sits still 3072 behind the kart with a life of 360
                        // frames. A missile (142) starts 3072 ahead at speed 3584 and height 256
                        // with a life of 72. updateObjects removes either once its life is over
                        // and it is out of view.
                        this.kartStates[free * 19 + 0] = 134;
                        this.kartStates[free * 19 + 10] = 360;
                        distOrigin = - 3072;
                    } else {
                        this.kartStates[free * 19 + 0] = 142;
                        this.kartStates[free * 19 + 10] = 72;
                        this.kartStates[free * 19 + 2] = 256;
                        this.kartStates[free * 19 + 6] = 3584;
                        distOrigin = 3072;
                    }
                    // The spawn is offset 3072 from the owner and wrapped into 0..track length,
                    // where the track length is tileCurves.length × 65536.
                    this.kartStates[free * 19 + 8] = (distOrigin += this.kartStates[base + 3]) < 0 ? distOrigin + (this.tileCurves.length << 16) : distOrigin;
                    this.kartStates[free * 19 + 3] = (this.kartStates[free * 19 + 8] + (this.tileCurves.length << 16)) % (this.tileCurves.length << 16);
                }
            }
        }
        // Per-frame flags are cleared here and set again below while they still apply: 0x1 skid,
        // 0x2 off-road, 0x10 bumped, 0x400 boost mark.
        this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFFBEC;
        // The shield counts down from 96 and is dropped once the count passes zero.
        if ((this.kartStates[base + 9] & 0x1000) != 0) {
            this.kartStates[base + 12]--;
            if (this.kartStates[base + 12] < 0) {
                this.kartStates[base + 12] = 0;
                this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFEFFF;
            }
        }
        // Respawn (0x4000) lasts until slot 10 counts below zero, after which the kart is live
        // again.
        if ((this.kartStates[base + 9] & 0x4000) != 0) {
            this.kartStates[base + 10]--;
            if (this.kartStates[base + 10] < 0) {
                this.kartStates[base + 10] = 0;
                this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFBFFF;
            }
        }
        // Beyond a road edge by more than 3072, on a side whose type is 1, the kart falls (flag 4
        // without 8); other side types let it run on.
        if ((this.kartStates[base + 9] & 4) == 0) {
            byte check = this.tileFlags[(this.kartStates[base + 3] >> 16) % this.tileCurves.length];
            if (this.kartStates[base + 1] < - (this.roadWidth << 7) - 3072 && (check & 0xE0) == 32 || this.kartStates[base + 1] > (this.roadWidth << 7) + 3072 && (check & 7) == 1) {
                this.kartStates[base + 10] = 0;
                this.kartStates[base + 6] = 0;
                this.kartStates[base + 4] = 0;
                this.kartStates[base + 9] = this.kartStates[base + 9] | 4;
                if (index == this.currentIndex && this.pauseCount == 0) {
                    this.playSound((byte)2, 1, VOLUME_LEVELS[this.volumeSetting], 1);
                }
            }
        } else {
            // While crashed (4), the kart cannot move, loses the bump, boost and shield bits
            // (0xFFFFEDEF clears 0x10, 0x200 and 0x1000), and slot 10 counts up.
            this.kartStates[base + 6] = 0;
            this.kartStates[base + 4] = 0;
            this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFEDEF;
            // A fall (no 8) respawns the kart at the road centre after about 7 frames. A hit (8)
            // ends once slot 10 passes 2 and the kart has landed, without moving it. Either way
            // 0x4000 then runs for 12 frames.
            if ((this.kartStates[base + 9] & 8) == 0) {
                if (this.kartStates[base + 10] > 6) {
                    this.kartStates[base + 1] = 0;
                    this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFFFFB;
                    this.kartStates[base + 9] = this.kartStates[base + 9] | 0x4000;
                    this.kartStates[base + 10] = 12;
                }
            } else if (this.kartStates[base + 10] > 2 && this.kartStates[base + 2] == 0) {
                this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFFFF3;
                this.kartStates[base + 9] = this.kartStates[base + 9] | 0x4000;
                this.kartStates[base + 10] = 12;
            }
            this.kartStates[base + 10]++;
        }
        // AI karts on the ground adjust speed by their distance to kart 0: more than 24576 ahead
        // they fall toward 1920, more than 24576 behind they rise toward 2560, and in between they
        // settle at 2048, so the pack stays near kart 0.
        if (index != 0) {
            if (this.kartStates[base + 2] <= 0) {
                if (this.kartStates[base + 8] - 24576 > this.kartStates[8]) {
                    if (this.kartStates[base + 6] > 1920) {
                        this.kartStates[base + 6] = this.kartStates[base + 6] - 64;
                    }
                } else if (this.kartStates[base + 8] < this.kartStates[8] - 24576) {
                    if (this.kartStates[base + 6] < 2560) {
                        this.kartStates[base + 6] = this.kartStates[base + 6] + 32;
                    }
                } else if (this.kartStates[base + 6] > 2048) {
                    this.kartStates[base + 6] = this.kartStates[base + 6] - 64;
                }
            }
            // Boosting and not crashed (0x204 masked gives 0x200) holds speed at 3072 for AI karts
            // (3584 for kart 0 below) until the boost timer runs out; 0x400 marks the boost for
            // drawing.
            if ((this.kartStates[base + 9] & 0x204) == 512) {
                this.kartStates[base + 6] = 3072;
                this.kartStates[base + 11] -= 2;
                if (this.kartStates[base + 11] < 0) {
                    this.kartStates[base + 11] = 0;
                    this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFFDFF;
                } else {
                    this.kartStates[base + 9] = this.kartStates[base + 9] | 0x400;
                }
            }
        } else {
            // Kart 0 above its type's top speed loses 32 a frame, so boosts and boost strips wear
            // off gradually.
            if (this.kartStates[base + 6] > this.topSpeeds[this.kartStates[base + 0]]) {
                this.kartStates[base + 6] = this.kartStates[base + 6] - 32;
            }
            if ((this.kartStates[base + 9] & 0x204) == 512) {
                this.kartStates[base + 6] = 3584;
                this.kartStates[base + 11] = this.kartStates[base + 11] - 1;
                if (this.kartStates[base + 11] < 0) {
                    this.kartStates[base + 11] = 0;
                    this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFFDFF;
                } else {
                    this.kartStates[base + 9] = this.kartStates[base + 9] | 0x400;
                }
            }
        }
        if (this.kartStates[base + 6] < 0) {
            this.kartStates[base + 6] = 0;
        }
        // Sideways speed is capped at four times forward speed, so a stopped kart cannot slide
        // sideways.
        if (Math.abs(this.kartStates[base + 4]) > this.kartStates[base + 6] * 4) {
            this.kartStates[base + 4] = this.kartStates[base + 4] < 0 ? - this.kartStates[base + 6] * 4 : this.kartStates[base + 6] * 4;
        }
        // A quarter of the sideways speed is then lost each frame, for example 400 becomes 300,
        // and the result is capped at the type's handling[type * 2 + 1].
        this.kartStates[base + 4] = this.kartStates[base + 4] - (this.kartStates[base + 4] >> 2);
        if (Math.abs(this.kartStates[base + 4]) > handling[(this.kartStates[base + 0] << 1) + 1]) {
            this.kartStates[base + 4] = this.kartStates[base + 4] < 0 ? - handling[(this.kartStates[base + 0] << 1) + 1] : handling[(this.kartStates[base + 0] << 1) + 1];
        }
        // Curve drift is curvature × speed / 16 and is subtracted from the lateral offset; for
        // example, curvature 10 at speed 2048 drifts 1280 a frame.
        int curvePush = this.tileCurves[(this.kartStates[base + 3] >> 16) % this.tileCurves.length] * this.kartStates[base + 6] / 16;
        // Karts held back by another kart's alert steer at half rate and drift half as much.
        if ((this.kartStates[base + 9] & 0x800) == 0 && this.alertLevel != 0) {
            this.kartStates[base + 1] = this.kartStates[base + 1] + (this.kartStates[base + 4] >> 1);
            curvePush >>= 1;
        } else {
            this.kartStates[base + 1] = this.kartStates[base + 1] + this.kartStates[base + 4];
        }
        this.kartStates[base + 7] = this.kartStates[base + 4];
        // AI karts with 0x20000 skip the drift and only show it as lean while not steering.
        if (ai != 0 && (this.kartStates[base + 9] & 0x20000) != 0) {
            if (this.kartStates[base + 4] == 0) {
                this.kartStates[base + 7] = curvePush;
            }
        } else {
            this.kartStates[base + 1] = this.kartStates[base + 1] - curvePush;
        }
        // The lateral offset is clamped 36 units beyond the road edge, and any sideways speed
        // toward that wall is zeroed.
        if (Math.abs(this.kartStates[base + 1]) > (this.roadWidth / 2 + 36 << 8)) {
            if (this.kartStates[base + 1] > 0) {
                this.kartStates[base + 1] = this.roadWidth / 2 + 36 << 8;
                if (this.kartStates[base + 4] > 0) {
                    this.kartStates[base + 4] = 0;
                }
            } else {
                this.kartStates[base + 1] = - (this.roadWidth / 2 + 36 << 8);
                if (this.kartStates[base + 4] < 0) {
                    this.kartStates[base + 4] = 0;
                }
            }
        }
        // Skid: on the ground, steering at over twice the steering step in the drift's direction
        // while the drift exceeds half the sideways speed sets 0x1 and costs 64 speed.
        if (this.kartStates[base + 2] == 0 && (curvePush > 0 && this.kartStates[base + 4] > handling[this.kartStates[base + 0] << 1] << 1 && curvePush > this.kartStates[base + 4] >> 1 || curvePush < 0 && this.kartStates[base + 4] < - (handling[this.kartStates[base + 0] << 1] << 1) && curvePush < this.kartStates[base + 4] >> 1)) {
            this.kartStates[base + 9] = this.kartStates[base + 9] | 1;
            this.kartStates[base + 6] = this.kartStates[base + 6] - 64;
        }
        // Off-road: |lateral| >> 7 above roadWidth means beyond the edge at roadWidth / 2; speed
        // above 768 then drops by 128 a frame.
        if (Math.abs(this.kartStates[base + 1] >> 7) > this.roadWidth) {
            this.kartStates[base + 9] = this.kartStates[base + 9] | 2;
            if (this.kartStates[base + 6] > 768) {
                this.kartStates[base + 6] = this.kartStates[base + 6] - 128;
            }
        }
        if (this.kartStates[base + 6] < 0) {
            this.kartStates[base + 6] = 0;
        }
        // Gravity takes 768 from vertical speed each frame, and hitting the ground bounces at half
        // speed. For example, a 3328 launch peaks at 5632 on the fourth frame and lands on the
        // eighth.
        this.kartStates[base + 5] = this.kartStates[base + 5] - 768;
        this.kartStates[base + 2] += this.kartStates[base + 5];
        if (this.kartStates[base + 2] < 0) {
            this.kartStates[base + 2] = 0;
            this.kartStates[base + 5] = - this.kartStates[base + 5] / 2;
        }
        // Distance advances by speed, halved on the ground for karts held back by the alert.
        if (this.kartStates[base + 2] <= 0 && (this.kartStates[base + 9] & 0x800) == 0 && this.alertLevel != 0) {
            this.kartStates[base + 8] = this.kartStates[base + 8] + (this.kartStates[base + 6] >> 1);
        } else {
            this.kartStates[base + 8] = this.kartStates[base + 8] + this.kartStates[base + 6];
        }
        // Slot 3 is slot 8 wrapped to one lap; adding a lap first keeps it non-negative.
        this.kartStates[base + 3] = (this.kartStates[base + 8] + (this.tileCurves.length << 16)) % (this.tileCurves.length << 16);
        // track objects: pairs of (position, packed x / type / width) sorted by position
        int i;
        // Skips markers that start more than 2560 (10 units) ahead of the kart; this relies on
        // markerList being sorted by start.
        for (i = this.markerList.length - 2; i >= 0 && this.markerList[i] > this.kartStates[base + 3] + 2560 >> 8; i -= 2) {
        }
        // Then checks each marker whose span still reaches past 2560 behind the kart, walking
        // toward the start of the list; hidden markers are skipped.
        for (; i >= 0 && this.markerList[i] + (this.markerList[i + 1] & 0xFF) > this.kartStates[base + 3] - 2560 >> 8; i -= 2) {
            if (this.markerDelay[i >> 1] - this.animFrame <= 0) {
                int edge = this.markerList[i + 1] >> 24 << 8;
                int kind = this.markerList[i + 1] >> 16 & 0xFF;
                int width;
                // Kind 5 spans the whole road, kind 6 uses its own width byte, and other kinds
                // take spriteWidths at the kind's number.
                if (kind == 5) {
                    edge = - this.roadWidth / 2 << 8;
                    width = this.roadWidth << 8;
                } else if (kind == 6) {
                    width = (this.markerList[i + 1] >> 8 & 0xFF) << 8;
                } else {
                    width = this.spriteWidths[kind] << 8;
                }
                if (kind == 5) {
                    // Kind 5 is a gap whose first quarter is a ramp. A grounded kart on the ramp
                    // is launched with vertical speed 3328 and at least 2560 forward. A grounded
                    // kart further in falls, and later reappears 5120 past the gap's far end.
                    if (this.kartStates[base + 1] - 3328 < edge + width && this.kartStates[base + 1] - 3328 + 6912 > edge && this.kartStates[base + 2] == 0 && this.kartStates[base + 3] >> 8 < this.markerList[i] + (this.markerList[i + 1] & 0xFF) / 4) {
                        if (this.kartStates[base + 6] < 2560) {
                            this.kartStates[base + 6] = 2560;
                        }
                        this.kartStates[base + 5] = 3328;
                    } else if (this.kartStates[base + 2] == 0) {
                        if ((this.kartStates[base + 9] & 4) == 0) {
                            if (this.kartStates[base + 3] >> 8 < this.markerList[i] + (this.markerList[i + 1] & 0xFF) / 4) {
                                this.kartStates[base + 3] = this.markerList[i] + (this.markerList[i + 1] & 0xFF) / 4 << 8;
                                // Slot 8 keeps its completed laps and takes the new lap position,
                                // so distance and lap position stay in step.
                                this.kartStates[base + 8] = this.kartStates[base + 8] / (this.tileCurves.length << 16) * (this.tileCurves.length << 16) + this.kartStates[base + 3];
                            }
                            this.kartStates[base + 10] = 0;
                            this.kartStates[base + 6] = 0;
                            this.kartStates[base + 4] = 0;
                            this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFEDE7;
                            this.kartStates[base + 9] = this.kartStates[base + 9] | 4;
                            if (index == this.currentIndex && this.pauseCount == 0) {
                                this.playSound((byte)2, 1, VOLUME_LEVELS[this.volumeSetting], 1);
                            }
                        } else {
                            this.kartStates[base + 6] = 0;
                            this.kartStates[base + 4] = 0;
                            if (this.kartStates[base + 10] > 6) {
                                this.kartStates[base + 3] = (this.markerList[i] + (this.markerList[i + 1] & 0xFF) << 8) + 2560 + 2560;
                                this.kartStates[base + 8] = this.kartStates[base + 8] / (this.tileCurves.length << 16) * (this.tileCurves.length << 16) + this.kartStates[base + 3];
                                this.kartStates[base + 1] = 0;
                                this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFFFFB;
                                this.kartStates[base + 9] = this.kartStates[base + 9] | 0x4000;
                                this.kartStates[base + 10] = 12;
                            }
                            this.kartStates[base + 10]++;
                        }
                    }
                } else if (this.kartStates[base + 1] - 3328 < edge + width && this.kartStates[base + 1] - 3328 + 6912 > edge) {
                    // Kind 6 is a boost strip: a grounded kart over it gets speed 4096 and the
                    // boost mark. Only the first overlapping marker counts each frame.
                    if (kind == 6) {
                        if (this.kartStates[base + 2] == 0) {
                            this.kartStates[base + 6] = 4096;
                            this.kartStates[base + 9] = this.kartStates[base + 9] | 0x400;
                        }
                        break;
                    }
                    // Kind 127 is an item box. Only a kart with no item and no roulette (0xC0
                    // clear) takes it; the box then hides for 48 frames and the roulette starts
                    // with 12.
                    if (kind == 127 && (this.kartStates[base + 9] & 0xC0) == 0) {
                        this.markerDelay[i >> 1] = this.animFrame + 48;
                        this.kartStates[base + 9] = this.kartStates[base + 9] | 0x40;
                        this.kartStates[base + 16] = 12;
                        if (index == this.currentIndex && this.pauseCount == 0) {
                            this.playSound((byte)1, 1, VOLUME_LEVELS[this.volumeSetting], 1);
                        }
                    }
                    break;
                }
            }
        }
        // Contact with each lower-numbered kart, neither crashed nor respawning. Boxes overlap
        // when lap positions are within 2560 each way and the lateral boxes (lateral - 3328, 6912
        // wide) intersect.
        for (int other = 0; other < index; ++other) {
            if ((this.kartStates[base + 9] & 0x4004) == 0 && (this.kartStates[other * 19 + 9] & 0x4004) == 0 && this.kartStates[base + 3] + 2560 > this.kartStates[other * 19 + 3] - 2560 && this.kartStates[base + 3] - 2560 < this.kartStates[other * 19 + 3] + 2560 && this.kartStates[base + 1] - 3328 < this.kartStates[other * 19 + 1] - 3328 + 6912 && this.kartStates[base + 1] - 3328 + 6912 > this.kartStates[other * 19 + 1] - 3328) {
                // When exactly one of the two owns the alert, the other crashes. If the other has
                // a shield and the owner has none, the owner crashes instead; if both are
                // shielded, both lose the shield and the other crashes.
                if (this.alertLevel != 0 && (this.kartStates[base + 9] & 0x800) != (this.kartStates[other * 19 + 9] & 0x800)) {
                    if ((this.kartStates[base + 9] & 0x800) != 0) {
                        if ((this.kartStates[other * 19 + 9] & 0x1000) != 0 && ((this.kartStates[other * 19 + 9] & 0x1000) == 0 || (this.kartStates[base + 9] & 0x1000) == 0)) {
                            this.kartStates[other * 19 + 9] = this.kartStates[other * 19 + 9] & 0xFFFFEFFF;
                            this.kartStates[base + 6] = 0;
                            this.kartStates[base + 4] = 0;
                            this.kartStates[base + 9] = this.kartStates[base + 9] | 0xC;
                            this.kartStates[base + 10] = 0;
                            this.kartStates[base + 5] = 3328;
                        } else {
                            if ((this.kartStates[other * 19 + 9] & 0x1000) != 0) {
                                this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFEFFF;
                                this.kartStates[other * 19 + 9] = this.kartStates[other * 19 + 9] & 0xFFFFEFFF;
                            }
                            this.kartStates[other * 19 + 6] = 0;
                            this.kartStates[other * 19 + 4] = 0;
                            this.kartStates[other * 19 + 9] = this.kartStates[other * 19 + 9] | 0xC;
                            this.kartStates[other * 19 + 10] = 0;
                            this.kartStates[other * 19 + 5] = 3328;
                        }
                    } else if ((this.kartStates[base + 9] & 0x1000) != 0 && ((this.kartStates[base + 9] & 0x1000) == 0 || (this.kartStates[other * 19 + 9] & 0x1000) == 0)) {
                        this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFEFFF;
                        this.kartStates[other * 19 + 6] = 0;
                        this.kartStates[other * 19 + 4] = 0;
                        this.kartStates[other * 19 + 9] = this.kartStates[other * 19 + 9] | 0xC;
                        this.kartStates[other * 19 + 10] = 0;
                        this.kartStates[other * 19 + 5] = 3328;
                    } else {
                        if ((this.kartStates[base + 9] & 0x1000) != 0) {
                            this.kartStates[other * 19 + 9] = this.kartStates[other * 19 + 9] & 0xFFFFEFFF;
                            this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFEFFF;
                        }
                        this.kartStates[base + 6] = 0;
                        this.kartStates[base + 4] = 0;
                        this.kartStates[base + 9] = this.kartStates[base + 9] | 0xC;
                        this.kartStates[base + 10] = 0;
                        this.kartStates[base + 5] = 3328;
                    }
                } else {
                    // Otherwise they bump (0x10). A shielded kart crashes an unshielded one and
                    // loses its shield; with equal shields, both lose any shield and they are
                    // pushed apart.
                    this.kartStates[base + 9] = this.kartStates[base + 9] | 0x10;
                    this.kartStates[other * 19 + 9] = this.kartStates[other * 19 + 9] | 0x10;
                    // bit 1: overlapped sideways before the move, bit 2: overlapped lengthwise
                    int hit;
                    if (this.kartStates[base + 13] - 3328 < this.kartStates[other * 19 + 13] - 3328 + 6912 && this.kartStates[base + 13] - 3328 + 6912 > this.kartStates[other * 19 + 13] - 3328) {
                        hit = this.kartStates[base + 14] + 2560 > this.kartStates[other * 19 + 14] - 2560 && this.kartStates[base + 14] - 2560 < this.kartStates[other * 19 + 14] + 2560 ? 3 : 1;
                    } else {
                        hit = 2;
                    }
                    if ((this.kartStates[base + 9] & 0x1000) != 0 && (this.kartStates[other * 19 + 9] & 0x1000) == 0) {
                        this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFEFEF;
                        this.kartStates[other * 19 + 6] = 0;
                        this.kartStates[other * 19 + 4] = 0;
                        this.kartStates[other * 19 + 9] = this.kartStates[other * 19 + 9] | 0xC;
                        this.kartStates[other * 19 + 10] = 0;
                        this.kartStates[other * 19 + 5] = 3328;
                        hit = 0;
                    } else if ((this.kartStates[base + 9] & 0x1000) == 0 && (this.kartStates[other * 19 + 9] & 0x1000) != 0) {
                        this.kartStates[other * 19 + 9] = this.kartStates[other * 19 + 9] & 0xFFFFEFEF;
                        this.kartStates[base + 6] = 0;
                        this.kartStates[base + 4] = 0;
                        this.kartStates[base + 9] = this.kartStates[base + 9] | 0xC;
                        this.kartStates[base + 10] = 0;
                        this.kartStates[base + 5] = 3328;
                        hit = 0;
                    } else {
                        this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFEFFF;
                        this.kartStates[other * 19 + 9] = this.kartStates[other * 19 + 9] & 0xFFFFEFFF;
                    }
                    // Lengthwise push: the kart ahead is set 5122 ahead of the other, and the one
                    // behind takes the front kart's speed minus 128.
                    if ((hit & 1) != 0) {
                        if (this.kartStates[base + 3] > this.kartStates[other * 19 + 3]) {
                            this.kartStates[other * 19 + 6] = this.kartStates[base + 6] - 128;
                            this.kartStates[base + 3] = this.kartStates[other * 19 + 3] + 2560 + 2560 + 2;
                        } else {
                            this.kartStates[base + 6] = this.kartStates[other * 19 + 6] - 128;
                            this.kartStates[other * 19 + 3] = this.kartStates[base + 3] + 2560 + 2560 + 2;
                        }
                        if (this.kartStates[other * 19 + 6] < 0) {
                            this.kartStates[other * 19 + 6] = 0;
                        }
                        if (this.kartStates[base + 3] < 0) {
                            this.kartStates[base + 3] = 0;
                        }
                    }
                    // Sideways push: the kart moving sideways more slowly takes the other's
                    // sideways speed (four times it for any kart but kart 0) and is moved 6914
                    // clear to its side, while the other rebounds at minus half its speed.
                    if ((hit & 2) != 0) {
                        if (Math.abs(this.kartStates[base + 4]) < Math.abs(this.kartStates[other * 19 + 4])) {
                            if (base == 0) {
                                this.kartStates[base + 4] = this.kartStates[other * 19 + 4];
                            } else {
                                this.kartStates[base + 4] = this.kartStates[other * 19 + 4] << 2;
                            }
                            this.kartStates[other * 19 + 4] = - (this.kartStates[other * 19 + 4] >> 1);
                            if (this.kartStates[base + 1] < this.kartStates[other * 19 + 1]) {
                                this.kartStates[base + 1] = this.kartStates[other * 19 + 1] - 6912 - 2;
                            } else {
                                this.kartStates[base + 1] = this.kartStates[other * 19 + 1] + 6912 + 2;
                            }
                        } else {
                            if (other == 0) {
                                this.kartStates[other * 19 + 4] = this.kartStates[base + 4];
                            } else {
                                this.kartStates[other * 19 + 4] = this.kartStates[base + 4] << 2;
                            }
                            this.kartStates[base + 4] = - (this.kartStates[base + 4] >> 1);
                            if (this.kartStates[other * 19 + 1] < this.kartStates[base + 1]) {
                                this.kartStates[other * 19 + 1] = this.kartStates[base + 1] - 6912 - 2;
                            } else {
                                this.kartStates[other * 19 + 1] = this.kartStates[base + 1] + 6912 + 2;
                            }
                        }
                    }
                }
            }
        }
    }

    
    
    /*========== METHODS ==========*/

    /*MAP DRAWING METHODS*/

    public void updateObjects()
    {
	// Moves and resolves the object slots 4..11 once per frame after the karts. Missiles (type
	// 142) home in sideways and move forward; any object that touches a live kart is removed and
	// crashes the kart unless its shield absorbs it. Objects whose life is over are dropped once
	// out of view. The homing search reads slotOrder as drawScene last sorted it.
	for (int obj = 4; obj < 12; obj++)
	{
	    // Integer.MIN_VALUE marks an empty slot; as the smallest int it sorts to the end of slotOrder.
	    if (kartStates[obj * 19 + 3] == Integer.MIN_VALUE)
		continue;
	    if (kartStates[obj * 19 + 0] == 142)
	    {
		// homing object: steer towards the nearest kart ahead of it, else towards the last kart
		int slot;
		for (slot = 0; slot < 12 && slotOrder[slot] != obj; slot++);
		// Walks back from the object's own slot to the nearest earlier slot holding a kart (index
		// below 4); slotOrder is sorted by descending track position, so earlier slots are ahead
		// on the track.
		for (slot--; slot >= 0 && slotOrder[slot] >= 4; slot--);
		if (slot < 0)
		{
		    for (slot = 11; slot >= 0 && slotOrder[slot] >= 4; slot--);
		}
		if (slot >= 0)
		{
		    if (kartStates[obj * 19 + 1] < kartStates[slotOrder[slot] * 19 + 1])
		    {
			// Lateral speed moves by 768 per tick and is held within -1536 .. 1536.
			kartStates[obj * 19 + 4] += 768;
			if (kartStates[obj * 19 + 4] > 1536)
			    kartStates[obj * 19 + 4] = 1536;
		    } else
		    {
			kartStates[obj * 19 + 4] -= 768;
			if (kartStates[obj * 19 + 4] < -1536)
			    kartStates[obj * 19 + 4] = -1536;
		    }
		} else
		{
		    kartStates[obj * 19 + 4] = 0;
		}
		kartStates[obj * 19 + 1] += kartStates[obj * 19 + 4];
		kartStates[obj * 19 + 8] += kartStates[obj * 19 + 6];
		// Wraps the position into 0 .. tileCurves.length << 16; adding one track length first keeps
		// the remainder non-negative for one lap of negative overshoot.
		kartStates[obj * 19 + 3] = (kartStates[obj * 19 + 8] + (tileCurves.length << 16)) % (tileCurves.length << 16);
	    }
	    int kart;
	    // A kart is hit only when it has neither 0x4000 nor 0x4 set, the object is strictly within
	    // 2560 of its track position, and the object's lateral value lies strictly between the
	    // kart's minus 3328 and the kart's plus 3584 (6912 - 3328); the loop stops at the
	    // first kart that qualifies.
	    for (kart = 0; kart < 4 && ((kartStates[kart * 19 + 9] & 0x4004) != 0 || kartStates[obj * 19 + 3] <= (kartStates[kart * 19 + 3] - 2560) || kartStates[obj * 19 + 3] >= (kartStates[kart * 19 + 3] + 2560) || kartStates[obj * 19 + 1] >= (kartStates[kart * 19 + 1] - 3328 + 6912) || kartStates[obj * 19 + 1] <= (kartStates[kart * 19 + 1] - 3328)); kart++);
	    if (kart < 4)
	    {
		// The object is spent on its first hit.
		kartStates[obj * 19 + 3] = Integer.MIN_VALUE;
		if ((kartStates[kart * 19 + 9] & 0x1000) != 0)
		{
		    // the 0x1000 flag absorbs one hit
		    kartStates[kart * 19 + 9] &= 0xffffefff;
		} else
		{
		    kartStates[kart * 19 + 6] = 0;
		    kartStates[kart * 19 + 4] = 0;
		    kartStates[kart * 19 + 9] |= 0xc;
		    kartStates[kart * 19 + 10] = 0;
		    // A hit kart gets crash flags 4 and 8, a zeroed timer and a hop of 3328, which
		    // updateKart plays out as the hit recovery.
		    kartStates[kart * 19 + 5] = 3328;
		}
	    }
	    if (kartStates[obj * 19 + 0] == 142 || kartStates[obj * 19 + 0] == 134)
	    {
		// Slot 10 is the object's life. Once it runs out the object is removed only when more than
		// DRAW_DISTANCE from the camera, so expiry does not remove it in view.
		if (kartStates[obj * 19 + 10] > 0)
		    kartStates[obj * 19 + 10]--;
		if (kartStates[obj * 19 + 10] <= 0)
		{
		    // dist is in track units. A negative gap wraps by one lap, so an object behind the
		    // camera counts as almost a lap ahead and is removed.
		    int dist = kartStates[obj * 19 + 3] - cameraPos >> 8;
		    if (dist < 0)
			dist += tileCurves.length << 8;
		    if (dist > DRAW_DISTANCE)
			kartStates[obj * 19 + 3] = Integer.MIN_VALUE;
		}
	    }
	}
    }
    
    public void drawScene()
    {
	// Draws everything on the road once drawRace has filled the row tables: the checkered line,
	// flat markers such as gaps and boost strips as coloured rows, then sprite markers, karts,
	// objects and roadside obstacles merged from far to near so nearer ones overdraw. It also
	// sorts slotOrder and kartOrder again, which the next frame's updates read. The checkered line
	// spans track units 128 to 160.
	int lineStart = 128;
	int lineLength = 32;
	int row;
	// When the line lies wholly behind the camera it is moved one lap on, so it shows when
	// approached again.
	if (lineStart < cameraPos >> 8 && lineStart + lineLength < cameraPos >> 8)
	    lineStart += tileCurves.length << 8;
	// When the line is ahead, its drawn length shrinks by a third of its distance; for example, 60
	// units ahead the 32-unit line draws as 12.
	if (lineStart > cameraPos >> 8)
	    lineLength = (lineLength << 8) - ((lineStart << 8) - cameraPos) / 3 >> 8;
	// checkered line across the road
	if (lineStart < rowDepth[topRow] % (tileCurves.length << 8) && lineStart + lineLength >= rowDepth[SCREEN_H - 1] % (tileCurves.length << 8))
	{
	    // Rows run from topRow (far) downward, so rows beyond the far end are skipped, then rows
	    // are drawn until the near end.
	    for (row = topRow; row < SCREEN_H && rowDepth[row] > lineStart + lineLength; row++);
	    for (; row < SCREEN_H && rowDepth[row] >= lineStart; row++)
	    {
		screenGraphics.setColor(0xffffff);
		screenGraphics.drawLine(rowLeft[row], row, rowLeft[row] + rowScales[row], row);
		screenGraphics.setColor(0);
		// Each row draws black squares over every other eighth of the white road. The start flips
		// between even and odd eighths every lineLength / 4 of depth, which forms the checker.
		for (int square = lineLength > 3 ? (rowDepth[row] / (lineLength / 4)) & 1 : 0; square < 8; square += 2)
		    screenGraphics.drawLine(rowLeft[row] + ((rowScales[row] * square) >> 3), row, rowLeft[row] + ((rowScales[row] * (square + 1)) >> 3), row);

	    }

	}
	int lastMarker;
	// Starts at the farthest marker within DRAW_DISTANCE; lastMarker is kept for the sprite pass
	// below.
	for (lastMarker = markerList.length - 2; lastMarker >= 0 && markerList[lastMarker] > (cameraPos >> 8) + DRAW_DISTANCE; lastMarker -= 2);
	// track markers drawn as stripes on the road
	for (int marker = lastMarker; marker >= 0 && markerList[marker] + (markerList[marker + 1] & 0xff) > (cameraPos >> 8); marker -= 2)
	{
	    // Length 0 marks a sprite entry drawn in the later pass, not a stripe; markerDelay holds
	    // a tick before which the marker stays hidden.
	    if ((markerList[marker + 1] & 0xff) == 0 || markerDelay[marker >> 1] - animFrame > 0)
		continue;
	    int start = markerList[marker];
	    int offset = markerList[marker + 1] >> 24;
	    int length = markerList[marker + 1] & 0xff;
	    int param = (markerList[marker + 1] >> 8) & 0xff;
	    if (start < cameraPos >> 8 && start + length < cameraPos >> 8)
		start += tileCurves.length << 8;
	    if (start > cameraPos >> 8)
		length = (length << 8) - ((start << 8) - cameraPos) / 2 >> 8;
	    // Skips markers that lie wholly beyond the top row or nearer than the bottom row.
	    if (start >= rowDepth[topRow] || start + length < rowDepth[SCREEN_H - 1])
		continue;
	    // Kind 5, a gap: param 0 draws its far three quarters black, and param 1 draws them as
	    // full-width lines that lighten with distance, each with one random bright dot. The first
	    // quarter, the ramp, is drawn in pulsing green.
	    if ((markerList[marker + 1] & 0xff0000) == 0x50000)
	    {
		for (row = topRow; row < SCREEN_H && rowDepth[row] > start + length; row++);
		if (param == 0)
		{
		    screenGraphics.setColor(0);
		    for (; row < SCREEN_H && rowDepth[row] >= start + length / 4; row++)
			screenGraphics.drawLine(rowLeft[row], row, rowLeft[row] + rowScales[row], row);

		} else
		if (param == 1)
		{
		    for (; row < SCREEN_H && rowDepth[row] >= start + length / 4; row++)
		    {
			int shade = rowDepth[row] - (cameraPos >> 8);
			screenGraphics.setColor(0xcf + (shade >> 1 << 16 | shade >> 1 << 8 | shade >> 1));
			screenGraphics.drawLine(0, row, SCREEN_W, row);
			int glint = (gameRandom.nextInt() & 0x3f) + 192;
			screenGraphics.setColor((glint << 16 | glint << 8 | 0xff));
			int glintX = gameRandom.nextInt() % SCREEN_W;
			screenGraphics.drawLine(glintX, row, glintX, row);
		    }

		}
		for (; row < SCREEN_H && rowDepth[row] >= start; row++)
		{
		    // phase moves with animFrame so the bands scroll; in each 32-unit period the shade
		    // ramps up over 16 units and back down over 16.
		    int phase = rowDepth[row] - animFrame * 4;
		    int green = (phase & 0x10) == 0 ? 128 + ((phase & 0xf) << 3) : 248 - ((phase & 0xf) << 3);
		    screenGraphics.setColor((green << 8));
		    screenGraphics.drawLine(rowLeft[row], row, rowLeft[row] + rowScales[row], row);
		}

	    } else
	    {
		// Other stripe markers, such as boost strips, are pulsing red bands starting at the
		// lateral offset and param units wide, scaled to each row's road width.
		for (row = topRow; row < SCREEN_H && rowDepth[row] > start + length; row++);
		for (; row < SCREEN_H && rowDepth[row] >= start; row++)
		{
		    int lineX = rowLeft[row] + (rowScales[row] >> 1) + (offset * rowScales[row]) / roadWidth;
		    int lineWidth = (param * rowScales[row]) / roadWidth;
		    int phase = rowDepth[row] - animFrame * 4;
		    int red = (phase & 0x10) == 0 ? 128 + ((phase & 0xf) << 3) : 248 - ((phase & 0xf) << 3);
		    screenGraphics.setColor((red << 16));
		    screenGraphics.drawLine(lineX, row, lineX + lineWidth, row);
		}

	    }
	}

	// roadside obstacles, placed from a seed per track cell
	int spacing = 42;
	// Each 42-unit cell gets one obstacle per side, seeded by the cell number so it stays in place
	// from frame to frame. The six obstacles cover the camera's cell and the next two.
	for (int n = 0; n < 6 && (tileFlags[0] & 0x18) != 24; n++)
	{
	    int cell = (cameraPos >> 8) / spacing + (n >> 1);
	    shakeRandom.setSeed(cell);
	    // For example, cell 10 places its obstacle between 420 and 461.
	    int pos = cell * spacing + Math.abs(shakeRandom.nextInt()) % spacing;
	    obstaclePos[n] = pos << 8;
	    // The tile the obstacle stands on chooses its sprite through that side's type.
	    byte flags = tileFlags[(pos >> 8) % tileCurves.length];
	    int side = Math.abs(shakeRandom.nextInt()) % (roadWidth * 6 / 8);
	    if ((n & 1) == 0)
	    {
		// roadWidth / 2 + 36 is the clamp on kart lateral offsets, so obstacles begin just past
		// where karts can go.
		obstacleOffset[n] = side + (roadWidth / 2) + 36 << 8;
		// Right side: types 0 and 3 use sprite 81; types 2, 4 and 5 place sprite 95 at the cell
		// centre, half as far out again; other types use 74. The left side mirrors this with
		// sprite 88.
		if ((flags & 7) == 0 || (flags & 7) == 3)
		{
		    obstacleSprite[n] = 81;
		} else
		{
		    if ((flags & 7) == 2 || (flags & 7) == 4 || (flags & 7) == 5)
		    {
			obstacleSprite[n] = 95;
			obstaclePos[n] = cell * spacing + (spacing >> 1) << 8;
			obstacleOffset[n] = (roadWidth / 2) + 36 + (((roadWidth / 2) + 36) >> 1) << 8;
		    } else
		    {
			obstacleSprite[n] = 74;
		    }
		}
	    } else
	    {
		obstacleOffset[n] = -side - ((roadWidth / 2) + 36) << 8;
		if ((flags & 224) == 0 || (flags & 224) == 96)
		{
		    obstacleSprite[n] = 81;
		} else
		{
		    if ((flags & 224) == 64 || (flags & 224) == 128 || (flags & 224) == 160)
		    {
			obstacleSprite[n] = 88;
			obstaclePos[n] = cell * spacing + (spacing >> 1) << 8;
			obstacleOffset[n] = -((roadWidth / 2) + 36 + (((roadWidth / 2) + 36) >> 1) << 8);
		    } else
		    {
			obstacleSprite[n] = 74;
		    }
		}
		// Keeps the farther of each pair at the higher index, so the drawing pass, which walks
		// obstacles from index 5 down, meets them nearer-last; the whole obstacle moves.
		if (obstaclePos[n] < obstaclePos[n - 1])
		{
		    int swap = obstaclePos[n];
		    obstaclePos[n] = obstaclePos[n - 1];
		    obstaclePos[n - 1] = swap;
		    swap = obstacleOffset[n];
		    obstacleOffset[n] = obstacleOffset[n - 1];
		    obstacleOffset[n - 1] = swap;
		    swap = obstacleSprite[n];
		    obstacleSprite[n] = obstacleSprite[n - 1];
		    obstacleSprite[n - 1] = swap;
		}
	    }
	}

	// Exchange sort of all twelve slots by lap position, farthest first; free slots
	// (Integer.MIN_VALUE) end up last.
	for (int first = 0; first < 12; first++)
	{
	    for (int second = first + 1; second < 12; second++)
	    {
		if (kartStates[slotOrder[first] * 19 + 3] < kartStates[slotOrder[second] * 19 + 3])
		{
		    int swap = slotOrder[first];
		    slotOrder[first] = slotOrder[second];
		    slotOrder[second] = swap;
		}
	    }

	}

	for (int first = 0; first < 4; first++)
	{
	    for (int second = first + 1; second < 4; second++)
	    {
		if (kartStates[kartOrder[first] * 19 + 3] < kartStates[kartOrder[second] * 19 + 3])
		{
		    int swap = kartOrder[first];
		    kartOrder[first] = kartOrder[second];
		    kartOrder[second] = swap;
		}
	    }

	}

	// draw markers, karts and obstacles from the farthest to the nearest
	int slotIndex = 0;
	int obstacle = 5;
	// Like the markers, the slots start from the farthest in view; one out of sight ahead would
	// hold back every nearer one.
	while (slotIndex < 12 && kartStates[slotOrder[slotIndex] * 19 + 3] >= cameraPos + DRAW_DISTANCE * 256)
	    slotIndex++;
	int sprite;
	int depth;
	int source;
	int x;
	int height;
	// Merge pass: markers are walked from far to near. At each sprite marker, whichever of the
	// marker, the next slot or the next obstacle is farthest is drawn and only that source
	// advances, so the marker may be met again on later passes. Stripe markers just advance.
	while (lastMarker >= 0 && markerList[lastMarker] + (markerList[lastMarker + 1] & 0xff) > (cameraPos >> 8))
	{
	    if ((markerList[lastMarker + 1] & 0xff) == 0 && markerDelay[lastMarker >> 1] - animFrame <= 0)
	    {
		depth = markerList[lastMarker] << 8;
		x = (markerList[lastMarker + 1] >> 24) << 8;
		height = ((markerList[lastMarker + 1] >> 8) & 0xff) << 8;
		sprite = (markerList[lastMarker + 1] >> 16) & 0xff;
		source = 0;
		if (slotIndex < 12 && kartStates[slotOrder[slotIndex] * 19 + 3] < cameraPos + DRAW_DISTANCE * 256 && kartStates[slotOrder[slotIndex] * 19 + 3] > depth)
		{
		    depth = kartStates[slotOrder[slotIndex] * 19 + 3];
		    x = kartStates[slotOrder[slotIndex] * 19 + 1];
		    height = kartStates[slotOrder[slotIndex] * 19 + 2];
		    sprite = kartStates[slotOrder[slotIndex] * 19 + 0];
		    source = 1;
		}
		if (obstacle >= 0 && obstaclePos[obstacle] > depth && (tileFlags[0] & 0x18) != 24)
		{
		    depth = obstaclePos[obstacle];
		    x = obstacleOffset[obstacle];
		    height = 0;
		    sprite = obstacleSprite[obstacle];
		    source = 2;
		}
		// Kart types 0..3 are drawn as vehicles. Anything else, including projectile types 134 and
		// 142, goes through drawObject with its type as the sprite number.
		if (sprite <= 3 && sprite >= 0)
		{
		    drawVehicle(slotOrder[slotIndex]);
		} else
		{
		    // sprite 127 bobs up and down
		    if (sprite == 127)
		        if ((animFrame & 4) == 0)
		            height += (1 + (animFrame & 3)) << 8;
		        else
		            height += (5 - (animFrame & 3)) << 8;
		    drawObject(x, height, depth, sprite);
		}
		if (source == 0)
		    lastMarker -= 2;
		else
		if (source == 1)
		    slotIndex++;
		else
		if (source == 2)
		    obstacle--;
	    } else
	    {
		lastMarker -= 2;
	    }

	}

	// Once the markers are used up, obstacles and the remaining in-view slots are merged the same
	// way.
	while (obstacle >= 0 && (tileFlags[0] & 0x18) != 24)
	{
	    depth = obstaclePos[obstacle];
	    x = obstacleOffset[obstacle];
	    height = 0;
	    sprite = obstacleSprite[obstacle];
	    source = 2;
	    if (slotIndex < 12 && kartStates[slotOrder[slotIndex] * 19 + 3] < cameraPos + DRAW_DISTANCE * 256 && kartStates[slotOrder[slotIndex] * 19 + 3] > depth)
	    {
		depth = kartStates[slotOrder[slotIndex] * 19 + 3];
		x = kartStates[slotOrder[slotIndex] * 19 + 1];
		height = kartStates[slotOrder[slotIndex] * 19 + 2];
		sprite = kartStates[slotOrder[slotIndex] * 19 + 0];
		source = 1;
	    }
	    if (sprite <= 3 && sprite >= 0)
	    {
		drawVehicle(slotOrder[slotIndex]);
	    } else
	    {
		if (sprite == 127)
		    if ((animFrame & 4) == 0)
		        height += (1 + (animFrame & 3)) << 8;
		    else
		        height += (5 - (animFrame & 3)) << 8;
		drawObject(x, height, depth, sprite);
	    }
	    if (source == 1)
		slotIndex++;
	    else
		obstacle--;
	}

	// Finally the remaining live slots are drawn; free slots sort last and stop the loop.
	while (slotIndex < 12 && kartStates[slotOrder[slotIndex] * 19 + 3] != Integer.MIN_VALUE)
	{
	    sprite = kartStates[slotOrder[slotIndex] * 19 + 0];
	    if (sprite <= 3)
	    {
		drawVehicle(slotOrder[slotIndex]);
	    } else
	    {
		depth = kartStates[slotOrder[slotIndex] * 19 + 3];
		drawObject(kartStates[slotOrder[slotIndex] * 19 + 1], kartStates[slotOrder[slotIndex] * 19 + 2], depth, sprite);
	    }
	    slotIndex++;
	}
    }


    public void drawObject(int x, int height, int depth, int sprite)
    {
	// Projects a point at lap position depth, lateral offset x and height onto the screen. It
	// draws sprite + size, the size step 0..6 taken every 13 units of distance, plus a ground
	// shadow when the point is raised. It uses the row projection drawRace uses, so it depends on
	// this frame's flatPoint, flatPointBend and slopeStep.
	int dist = depth - cameraPos >> 8;
	if (dist < 0)
	    dist += tileCurves.length << 8;
	if (dist >= DRAW_DISTANCE)
	    return;
	int size = dist / 13;
	if (size < 0)
	    size = 0;
	else
	if (size > 6)
	    size = 6;
	int segment = (depth >> 16) % tileCurves.length;
	// Distance d maps to row SCREEN_H - d * 380 / (d + 512); for example, d = 48 gives row 176.
	int groundY = SCREEN_H - dist * 380 / (dist + 512);
	// Height on screen shrinks as height × (1 - d / 112), so at d = 56 a raised object rises half
	// as far.
	int spriteY = groundY - ((height >> 8) - ((height >> 8) * dist) / (DRAW_DISTANCE + 16));
	int lateral = x >> 8;
	int bend;
	// Curve offset grows quadratically with distance using the segment's curvature, then continues
	// from flatPoint with flatPointBend and slopeStep; the result is scaled down by 1024.
	if (dist < flatPoint)
	    bend = ((dist + 1) * (dist * tileCurves[segment])) / 2;
	else
	    bend = ((dist + 1 - flatPoint) * ((dist - flatPoint) * tileCurves[segment])) / 2 + flatPointBend + slopeStep * (dist - flatPoint);
	// 88 is the screen centre. The camera's lateral offset shifts the scene the other way, and the
	// bend built up to this distance, divided by 1024, curves it.
	int screenX = 88 - (cameraX >> 8) + (bend >> 10);
	screenX += lateral - ((lateral * dist) / (DRAW_DISTANCE + 16));
	// shadow on the ground under a raised object
	if (groundY != spriteY)
	    drawSprite(screenX, groundY, 16 + size, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	if (sprite < 0)
	    drawSprite(screenX, spriteY, sprite - size, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	else
	    drawSprite(screenX, spriteY, sprite + size, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
    }

    
    public void drawVehicle(int kart)
    {
	// Draws a kart with drawObject's projection. It shows a fall sequence, a near kart built from
	// several sprite layers with speed, skid and boost effects, or a single far sprite. A
	// respawning kart blinks by skipping odd frames.
	int base = kart * 19;
	if ((kartStates[base + 9] & 0x4000) != 0 && (animFrame & 1) != 0)
	    return;
	int dist = kartStates[base + 3] - cameraPos >> 8;
	if (dist < 0)
	    dist += tileCurves.length << 8;
	if (dist >= DRAW_DISTANCE)
	    return;
	int size = dist / 13;
	// Karts use one size step less than objects at the same distance.
	size--;
	// While alertLevel counts, karts without 0x800 are drawn three size steps smaller, blinking in the
	// first and last 10 ticks of a 72-tick span.
	if (alertLevel != 0 && (kartStates[base + 9] & 0x800) == 0 && (((72 - alertLevel > 10 && alertLevel > 10) || (animFrame & 1) == 0)))
	    size += 3;
	if (size < 0)
	    size = 0;
	else
	if (size > 6)
	    size = 6;
	int segment = (kartStates[base + 3] >> 16) % tileCurves.length;
	int groundY = SCREEN_H - dist * 380 / (dist + 512);
	int kartY = groundY - ((kartStates[base + 2] >> 8) - ((kartStates[base + 2] >> 8) * dist) / (DRAW_DISTANCE + 16));
	int lateral = kartStates[base + 1] >> 8;
	int bend;
	if (dist < flatPoint)
	    bend = ((dist + 1) * (dist * tileCurves[segment])) / 2;
	else
	    bend = ((dist + 1 - flatPoint) * ((dist - flatPoint) * tileCurves[segment])) / 2 + flatPointBend + slopeStep * (dist - flatPoint);
	int screenX = 88 - (cameraX >> 8) + (bend >> 10);
	screenX += lateral - ((lateral * dist) / (DRAW_DISTANCE + 16));
	// A fall (4 without 8) shows three frames at ground level while slot 10 is below 6, then
	// nothing. Tracks with bits 3-4 set in tile 0's flags use another set of frames.
	if ((kartStates[base + 9] & 0x4) != 0 && (kartStates[base + 9] & 0x8) == 0)
	{
	    int frame = kartStates[base + 10] >> 1;
	    if ((tileFlags[0] & 0x18) == 24)
	    {
		if (frame < 3)
		    drawSprite(screenX, groundY, 166 + frame, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	    } else
	    {
		if (frame < 3)
		    drawSprite(screenX, groundY, 161 + frame, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	    }
	    return;
	}
	// Only the nearest size step, 0 after clamping, is drawn in full detail.
	if (size < 1)
	{
	    // lean is the drawn sideways speed (slot 7) in whole units, halved with rounding and held
	    // to -2..2. It picks one of five frames for the kart's type; types are 11 sprites apart.
	    int lean = (kartStates[base + 7] >> 8) + 1 >> 1;
	    if (lean < -2)
		lean = -2;
	    if (lean > 2)
		lean = 2;
	    int bounce = 0;
	    if (kartStates[base + 2] == 0)
	    {
		// On the ground the jitter grows with speed: shake = speed >> 9 feeds a random offset of
		// -1, 0 or 1, and off-road the kart's own y jolts too.
		int shake = kartStates[base + 6] >> 9;
		if (shake != 0)
		{
		    if ((kartStates[base + 9] & 0x2) != 0)
			kartY += (shakeRandom.nextInt() % shake) % 2;
		    bounce = (shakeRandom.nextInt() % shake) % 2;
		}
	    } else
	    if (kartStates[base + 5] > 0)
		bounce = 1;
	    else
		bounce = -1;
	    drawSprite(screenX, groundY, 16 + size, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	    int steer = kartStates[base + 7] >> 8;
	    if (steer > 5)
		steer = 5;
	    if (steer < -5)
		steer = -5;
	    drawSprite(screenX + steer, kartY, 11 + size, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	    drawSprite(screenX, kartY + bounce, kartStates[base + 0] * 11 + 23 + 2 + lean + size * 5, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	    // the 0x1000 overlay blinks while its counter is near either end
	    if ((kartStates[base + 9] & 0x1000) != 0 && ((96 - kartStates[base + 12] > 10 && kartStates[base + 12] > 10) || (animFrame & 1) == 0))
	    {
		drawSprite(screenX, kartY, 67 + size, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	    } else
	    {
		drawSprite(screenX, kartY, 1 + size, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	    }
	    if (kartStates[base + 6] != 0)
	    {
		// The blink interval shortens as speed in index 6 approaches the kart's topSpeeds
		// entry; it is held at least 1 to avoid dividing by zero.
		int interval = (topSpeeds[kartStates[base + 0]] - kartStates[base + 6]) >> 8;
		if (interval < 1)
		    interval = 1;
		if ((animFrame / interval & 1) != 0)
		    drawSprite(screenX, kartY, size, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	    }
	    // The skid flag shows three-frame smoke on the side the kart leans to.
	    if ((kartStates[base + 9] & 0x1) != 0)
	    {
		if (kartStates[base + 7] > 0)
		    drawSprite(screenX, kartY, (8 + size) + (animFrame % 3), 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
		else
		    drawSprite(screenX, kartY, (12 + size) + (animFrame % 3), 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	    }
	    if ((kartStates[base + 9] & 0x2) != 0 && kartStates[base + 6] != 0)
	    {
		int interval = (topSpeeds[kartStates[base + 0]] - kartStates[base + 6]) >> 8;
		if (interval < 1)
		    interval = 1;
		if ((animFrame / interval & 1) != 0)
		{
		    if ((animFrame & 2) != 2)
			drawSprite(screenX, kartY, (8 + size) + (animFrame % 3), 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
		    else
			drawSprite(screenX, kartY, (12 + size) + (animFrame % 3), 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
		}
	    }
	    // A boost mark (0x400) with none of 0x6004 set flashes every other frame.
	    if ((kartStates[base + 9] & 0x6404) == 0x400 && (animFrame & 1) == 0)
		drawSprite(screenX, kartY, 15 + size, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	} else
	{
	    // Farther karts get a shadow, one sprite at the size step and the shield or plain overlay;
	    // the boost flash shows only while size is below 3.
	    drawSprite(screenX, groundY, 16 + size, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	    drawSprite(screenX, kartY, kartStates[base + 0] * 11 + 23 + 4 + size, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	    if ((kartStates[base + 9] & 0x1000) != 0)
	        drawSprite(screenX, kartY, 67 + size, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	    else
	        drawSprite(screenX, kartY, 1 + size, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	    if ((kartStates[base + 9] & 0x200) != 0 && size < 3 && (animFrame & 1) == 0)
	        drawSprite(screenX, kartY, 15, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	}
	// crashed kart: jittering cloud over it
	if ((kartStates[base + 9] & 0x4) != 0 && (kartStates[base + 9] & 0x8) != 0)
	{
	    // The cloud's frame is held to 149..155.
	    int cloud = 149 + size + (animFrame & 1);
	    if (cloud > 149 + 6)
		cloud = 149 + 6;
	    drawSprite(screenX + (gameRandom.nextInt() % 12), kartY + (gameRandom.nextInt() % 5), cloud, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	}
    }


	// Bit 0: settings record valid, bit 1: high score record valid, bit 2: progress record valid
	public int validRecords()
	{	int valid = 0;
		// A record counts as valid only if its first int equals its full length. Each save writes
		// that tag, and overwrites it with 0 when the full write fails.
		byte[] settings = loadRecord("S0", 0);
		if (settings != null && readInt(settings, 0) == 9)
		{	valid |= 1;
		}
		byte[] scores = loadRecord("S1", 0);
		if (scores != null && readInt(scores, 0) == 487)
		{	valid |= 2;
		}
		byte[] saved = loadRecord("S2", 0);
		if (saved != null && readInt(saved, 0) == 32)
		{	valid |= 4;
		}
		return valid;
	}

	/**
	 * Writes the settings after the length tag 9: byte 4 sound, 5 vibration, 6 music, 7 volume, 8
	 * extra.
	 */
	public void saveSettings()
	{	byte[] record = new byte[9];
		record[4] = (byte) soundSetting;
		record[7] = (byte) volumeSetting;
		record[6] = (byte) musicSetting;
		record[5] = (byte) vibraSetting;
		record[8] = extraSetting;
		writeInt(9, record, 0);
		if (saveRecord("S0", 0, 9, record) != 9)
		{	// Mark the record as invalid when it could not be written whole
			writeInt(0, record, 0);
			saveRecord("S0", 0, 4, record);
		}
	}

	/**
	 * Reads the settings record. When it is missing or invalid, it uses sound on, volume 1, music
	 * on and vibration off, and leaves extraSetting as it was.
	 */
	public void loadSettings()
	{	byte[] record = loadRecord("S0", 0);
		if (record != null && (validRecords() & 1) != 0)
		{	soundSetting = record[4];
			volumeSetting = record[7];
			musicSetting = record[6];
			vibraSetting = record[5];
			extraSetting = record[8];
		} else
		{	soundSetting = 1;
			volumeSetting = 1;
			musicSetting = 1;
			vibraSetting = 0;
		}
	}

	/**
	 * Layout of the 487-byte record: 0 length tag, 4 player name (3 bytes), 7 times (60 ints, 20
	 * bytes per track), 247 names (3 bytes per entry), 427 kart types (one byte per entry).
	 * Entries run track by track, rank by rank.
	 */
	public void saveHighScores()
	{	byte[] record = new byte[487];
		for (int i = 0; i < 3; i++)
		{	record[4 + i] = (byte) playerName[i];
		}
		int entry = 0;
		for (int table = 0; table < 12; table++)
		{	for (int rank = 0; rank < 5; rank++)
			{	writeInt(tableScores[table][rank], record, 7 + 4 * rank + table * 4 * 5);
				record[427 + entry] = tableKarts[table][rank];
				for (int c = 0; c < 3; c++)
				{	record[247 + entry * 3 + c] = (byte) tableNames[table][rank][c];
				}
				entry++;
			}
		}
		writeInt(487, record, 0);
		if (saveRecord("S1", 0, 487, record) != 487)
		{	writeInt(0, record, 0);
			saveRecord("S1", 0, 4, record);
		}
	}

	/**
	 * Restores the tables, or empties them (time -1, kart 0, name of zero chars) when the record
	 * is missing or invalid; the high-score page and endResults treat -1 as empty.
	 */
	public void loadHighScores()
	{	byte[] record = loadRecord("S1", 0);
		if (record != null && (validRecords() & 2) != 0)
		{	for (int i = 0; i < 3; i++)
			{	playerName[i] = (char) record[4 + i];
			}
			int entry = 0;
			for (int table = 0; table < 12; table++)
			{	for (int rank = 0; rank < 5; rank++)
				{	tableScores[table][rank] = readInt(record, 7 + 4 * rank + table * 4 * 5);
					tableKarts[table][rank] = record[427 + entry];
					for (int c = 0; c < 3; c++)
					{	tableNames[table][rank][c] = (char) record[247 + entry * 3 + c];
					}
					entry++;
				}
			}
			return;
		}
		for (int table = 0; table < 12; table++)
		{	for (int rank = 0; rank < 5; rank++)
			{	tableScores[table][rank] = -1;
				tableKarts[table][rank] = 0;
				for (int c = 0; c < 3; c++)
				{	tableNames[table][rank][c] = '\0';
				}
			}
		}
	}

	/**
	 * 32-byte record: 0 length tag, 4 progress, 5 cup, 6 last track, 7 four cup scores, 23 cup
	 * order, 27 credits, 31 round.
	 */
	public void saveProgress()
	{	byte[] record = new byte[32];
		record[4] = (byte) progress;
		record[5] = (byte) stage;
		record[6] = (byte) lastLevel;
		for (int i = 0; i < 4; i++)
		{	writeInt(stageScores[i], record, 7 + 4 * i);
			record[23 + i] = (byte) stageOrder[i];
		}
		writeInt(credits, record, 27);
		record[31] = (byte) round;
		writeInt(32, record, 0);
		if (saveRecord("S2", 0, 32, record) != 32)
		{	writeInt(0, record, 0);
			saveRecord("S2", 0, 4, record);
		}
	}

	/**
	 * With a missing or invalid record, credits and round keep their values. Either way no name
	 * entry is pending afterward.
	 */
	public void loadProgress()
	{	byte[] record = loadRecord("S2", 0);
		if (record != null && (validRecords() & 4) != 0)
		{	progress = record[4];
			stage = record[5];
			lastLevel = record[6];
			for (int i = 0; i < 4; i++)
			{	stageScores[i] = readInt(record, 7 + 4 * i);
				stageOrder[i] = record[23 + i];
			}
			credits = readInt(record, 27);
			round = record[31];
		} else
		{	progress = 0;
			stage = 0;
			lastLevel = 0;
			for (int i = 0; i < 4; i++)
			{	stageScores[i] = 0;
				stageOrder[i] = i;
			}
		}
		pendingRank = 0;
	}

	public void freeItemImages()
	{	for (int i = 0; i < 15; i++)
		{	itemImages[i] = null;
		}
		System.gc();
	}

	/**
	 * Builds a menu item's box image from texts[textIndex] and sets its rest and start positions.
	 * A measuring pass gives the height and widest line, each rounded up to a multiple of 8. For
	 * example, two lines measure 25, giving a 32-high box with the text 2 pixels down, and a
	 * 100-wide line gives a 112-wide box.
	 */
	public int createItem(Graphics graphics, int textIndex, int item, int y, int textStyle, int frameStyle, int color, int align, int width)
	{	int textHeight = drawWrappedText(texts[textIndex], null, 88, 0, 17, 0, 0, 0, 12, width, -1, 0, 0) + 1;
		int paddedHeight = textHeight + 2;
		// Box sizes are rounded up to multiples of 8
		int boxHeight = textHeight + 7 >> 3 << 3;
		int textOffset = boxHeight - paddedHeight >> 1;
		int boxWidth = maxLineWidth + 6 + 7 >> 3 << 3;
		// align 0 puts the box at x 15, align 2 right-aligns it to 161, and anything else centres
		// it in a width-wide band that starts at 5.
		if (align == 0)
		{	itemPos[item << 1] = 15;
		} else if (align == 2)
		{	itemPos[item << 1] = 166 - boxWidth - 5;
		} else
		{	itemPos[item << 1] = 5 + (width - boxWidth >> 1);
		}
		itemPos[(item << 1) + 1] = y;
		itemImages[item] = createImage(itemImages[item], boxWidth, boxHeight);
		Graphics itemGraphics = itemImages[item].getGraphics();
		itemGraphics.setColor(color);
		itemGraphics.fillRect(0, 0, itemImages[item].getWidth(), itemImages[item].getHeight());
		itemGraphics.setColor(0);
		itemGraphics.drawRect(0, 0, itemImages[item].getWidth() - 1, itemImages[item].getHeight() - 1);
		drawWrappedText(texts[textIndex], itemGraphics, itemImages[item].getWidth() >> 1, textOffset + 1, 17, 0, 0, 0, 12, width, -1, 1, 0);
		itemStartPos[item << 1] = itemPos[item << 1];
		itemStartPos[(item << 1) + 1] = itemPos[(item << 1) + 1];
		// The item slides in from outside the screen on the side given by slideDirection
		if (slideDirection == 3)
		{	itemStartPos[item << 1] = 10 + width;
		} else if (slideDirection == 2)
		{	itemStartPos[item << 1] = -boxWidth;
		} else if (slideDirection == 0)
		{	itemStartPos[(item << 1) + 1] = -boxHeight;
		} else if (slideDirection == 1)
		{	itemStartPos[(item << 1) + 1] = 192;
		}
		itemSize[item << 1] = boxWidth;
		itemSize[(item << 1) + 1] = boxHeight;
		return boxHeight;
	}

	/**
	 * Draws an item between its start and rest places: in 10 steps toward rest while sliding in,
	 * and in 5 steps back out while sliding out. When shake is set, the selected item jitters by
	 * up to a pixel. scrollY shifts the drawing, but drawnPos stores y without it.
	 */
	public void drawItem(int item, boolean shake)
	{	int x = itemPos[item << 1];
		int y = itemPos[(item << 1) + 1];
		if (menuTransition == 0)
		{	x = itemStartPos[item << 1] + transitionStep * (x - itemStartPos[item << 1]) / 10;
			y = itemStartPos[(item << 1) + 1] + transitionStep * (y - itemStartPos[(item << 1) + 1]) / 10;
		} else if (menuTransition == 2)
		{	x += transitionStep * (itemStartPos[item << 1] - x) / 5;
			y += transitionStep * (itemStartPos[(item << 1) + 1] - y) / 5;
		}
		if (shake && item == selectedItem)
		{	x += shakeRandom.nextInt() % 2;
			y += shakeRandom.nextInt() % 2;
		}
		bufferGraphics.drawImage(itemImages[item], x, y + scrollY, 0);
		drawnPos[item << 1] = x;
		drawnPos[(item << 1) + 1] = y;
	}

	// Builds the menu one item per call, then handles input; returns 128 while building,
	// -1 on cancel, the item on select and the item | 0x80 while browsing
	public int updateMenu(Graphics graphics, int firstText, int count, int textStyle, int frameStyle, int color, int align)
	{	if (menuPhase == 0)
		{	if (stateTicks == 0)
			{	for (int i = 0; i < 15; i++)
				{	itemImages[i] = null;
				}
			}
			// Each build frame adds one item, 2 pixels below the previous one or at menuTop for
			// the first, so a menu of n items takes n frames to appear.
			System.gc();
			int top = this.menuTop;
			if (itemCount != 0)
			{	top = itemPos[1 + (itemCount - 1 << 1)] + itemSize[1 + (itemCount - 1 << 1)] + 2;
			}
			// The cursor starts at the screen's remembered selection, -1 for pages.
			selectedItem = menuSelection[menuId];
			createItem(graphics, firstText + itemCount, itemCount, top, textStyle, frameStyle, color, align, 166);
			scrollY = 0;
			scrollTarget = 0;
			itemCount++;
			if (itemCount != count)
			{	return 128;
			}
			int bottom = 187;
			if (itemPos[1 + (itemCount - 1 << 1)] + itemSize[1 + (itemCount - 1 << 1)] < bottom)
			{	// Center the items vertically when they fit on the screen
				int free = bottom - this.menuTop - (itemPos[1 + (itemCount - 1 << 1)] + itemSize[1 + (itemCount - 1 << 1)] - itemPos[1]);
				for (int i = 0; i < itemCount; i++)
				{	itemPos[1 + (i << 1)] += free >> 1;
					if (slideDirection == 2 || slideDirection == 3)
					{	itemStartPos[1 + (i << 1)] += free >> 1;
					}
				}
			}
			menuPhase = 1;
			transitionStep = 0;
		}
		// While the items are shown, the view scrolls so the selected item's bottom stays above
		// row 187.
		if (menuTransition == 1)
		{	if (selectedItem != -1)
			{	scrollTarget = 0;
				if (itemPos[(selectedItem << 1) + 1] + itemSize[(selectedItem << 1) + 1] > 187)
				{	scrollTarget = 187 - (itemPos[(selectedItem << 1) + 1] + itemSize[(selectedItem << 1) + 1]);
				}
			}
			int distance = scrollY - scrollTarget;
			if (distance != 0)
			{	// Halves the distance, rounding toward the target so that it is reached from either side
				scrollY = scrollTarget + distance / 2;
			}
		}
		for (int i = 0; i < itemCount; i++)
		{	drawItem(i, true);
		}
		// On a menu, back cancels, up and down move with wrap-around, and fire picks; for example,
		// down on the last of 5 items wraps to 0.
		if (selectedItem != -1)
		{	if ((keysNew & 0x80) != 0)
			{	return -1;
			}
			if ((keysNew & 8) != 0)
			{	selectedItem++;
			} else if ((keysNew & 4) != 0)
			{	selectedItem--;
			} else if ((keysNew & 0x10) != 0)
			{	return selectedItem;
			}
			if (selectedItem < 0)
			{	selectedItem = count - 1;
			} else if (selectedItem == count)
			{	selectedItem = 0;
			}
			return selectedItem | 0x80;
		}
		// Without a selectable item the keys scroll the text
		if ((keysNew & 4) != 0)
		{	scrollTarget += 8;
		} else if ((keysNew & 8) != 0)
		{	scrollTarget -= 8;
		} else if ((keysHeld & 4) != 0)
		{	scrollTarget += 2;
		} else if ((keysHeld & 8) != 0)
		{	scrollTarget -= 2;
		} else if (keysNew != 0)
		{	return -1;
		}
		// A page taller than the room below menuTop scrolls between its top and its bottom edge at
		// 187; shorter pages stay put.
		if (itemSize[1] > 192 - this.menuTop)
		{	if (scrollTarget + itemPos[1] + itemSize[1] + 5 < 192)
			{	scrollTarget = 187 - itemPos[1] - itemSize[1];
			}
			if (scrollTarget > 0)
			{	scrollTarget = 0;
			}
		} else
		{	scrollTarget = 0;
		}
		return 0;
	}

	// Text entry with multi-tap on the number keys; returns 1 on accept, -1 on cancel
	public int editText(char[] initial, int maxLength)
	{	if (stateTicks == 0)
		{	cursorIndex = 0;
			// The first frame only copies initial into the buffer, which must hold at least
			// maxLength chars, since characters are replaced, never inserted.
			inputText = new StringBuffer().append(initial);
			return 0;
		}
		if (keysNew != 0)
		{	if (lastKeyCode >= 48 && lastKeyCode <= 57)
			{	StringBuffer letters = texts[lastKeyCode - 48 + 62];
				// A different number key first moves the cursor on, unless no key was pending or
				// the last character is already reached.
				if (lastKey != lastKeyCode)
				{	if (lastKey != 0 && cursorIndex < maxLength - 1)
					{	cursorIndex++;
					}
					keyRepeatCount = 0;
					lastKey = lastKeyCode;
				}
				// Every tap restarts the pause that moves on to the next character
				lastKeyTick = stateTicks;
				inputText.setCharAt(cursorIndex, letters.charAt(keyRepeatCount % letters.length()));
				return 0;
			}
			// Any other key ends multi-tap: # and -7 cancel, while *, -5, -10 and -6 accept.
			lastKey = 0;
			if (lastKeyCode == 35)
			{	return -1;
			}
			if (lastKeyCode == 42)
			{	return 1;
			}
			if (lastKeyCode == -5)
			{	return 1;
			}
			if (lastKeyCode == -10)
			{	return 1;
			}
			// texts[61] is the alphabet that up and down step through.
			String alphabet = texts[61].toString();
			if (lastKeyCode == -6)
			{	return 1;
			}
			if (lastKeyCode == -7)
			{	return -1;
			}
			if (cursorIndex > 0 && lastKeyCode == -3)
			{	cursorIndex--;
			}
			if (cursorIndex < maxLength - 1 && lastKeyCode == -4)
			{	cursorIndex++;
			}
			// Up (-1) steps forward and down (-2) back, wrapping at both ends; a character missing
			// from the alphabet becomes its first letter on up and its last on down.
			if (lastKeyCode == -1 || lastKeyCode == -2)
			{	int pos = alphabet.indexOf(inputText.charAt(cursorIndex));
				pos++;
				if (lastKeyCode == -2)
				{	pos -= 2;
				}
				if (pos >= alphabet.length())
				{	pos = 0;
				}
				if (pos < 0)
				{	pos = alphabet.length() - 1;
				}
				inputText.setCharAt(cursorIndex, alphabet.charAt(pos));
				return 0;
			}
		} else if (stateTicks - lastKeyTick > 15 && cursorIndex < maxLength - 1 && lastKey != 0)
		{	// Move on to the next character after a pause in multi-tap input
			lastKey = 0;
			keyRepeatCount = 0;
			cursorIndex++;
		}
		return 128;
	}

	/**
	 * Only stores the MIDlet; initialize must run before the first paint.
	 */
	public GameCanvas(GameMidlet app)
	{	this.app = app;
	}

	/**
	 * Silences and frees all five sounds while the canvas is hidden, and sets hidden so the next
	 * paint can pause a running race.
	 */
	public void hideNotify()
	{	setVolume(0, 0);
		setVolume(1, 0);
		stopSound(0);
		stopSound(1);
		freeSound(0);
		freeSound(1);
		freeSound(2);
		freeSound(3);
		freeSound(4);
		hidden = true;
	}

	/**
	 * Rebuilds the five players. The menu music restarts from paint, and race sounds play when
	 * next triggered.
	 */
	public void showNotify()
	{	try
		{	loadSound((byte) 0, 0);
			loadSound((byte) 1, 1);
			loadSound((byte) 2, 1);
			loadSound((byte) 3, 0);
			loadSound((byte) 4, 0);
		} catch (Exception e) {}
	}

	/**
	 * One-time setup in dependency order: sounds, key queues (before resetKeys), language names
	 * and texts (before any menu), sprites (before loadLevel reads spriteWidths), menu arrays,
	 * high-score arrays (before loadHighScores fills them), saved settings, then the random
	 * sources.
	 */
	public void initialize()
	{	initSounds(2, 5);
		try
		{	loadSound((byte) 0, 0);
			loadSound((byte) 1, 1);
			loadSound((byte) 2, 1);
			loadSound((byte) 3, 0);
			loadSound((byte) 4, 0);
		} catch (Exception e) {}
		pressQueue = new int[16];
		releaseQueue = new int[16];
		resetKeys();
		try
		{	InputStream in = getClass().getResourceAsStream("Data.dat");
			// Skip the zero-terminated texts of all languages
			for (int i = 0; i < 5; i++)
			{	for (int j = 0; j < 73; j++)
				{	for (int read = in.read(); read != 0; read = in.read()) {}
				}
			}
			// After the five text blocks come five zero-terminated language names.
			languageTexts = new StringBuffer[5];
			for (int i = 0; i < 5; i++)
			{	languageTexts[i] = new StringBuffer();
				for (int read = in.read(); read != 0; read = in.read())
				{	languageTexts[i].append((char) read);
				}
			}
			in.close();
		} catch (IOException e) {}
		// The language number is the first character of an application property read as a digit,
		// so '2' selects block 2.
		loadTexts(app.getAppProperty("Kaolink-Language").charAt(0) - 48);
		loadSprites("Data.dat", "", 5931);
		menuSelection = new int[32];
		itemPos = new int[30];
		itemStartPos = new int[30];
		drawnPos = new int[30];
		itemSize = new int[30];
		itemImages = new Image[15];
		timers = new int[3];
		flags = new byte[5];
		credits = 7;
		playerName = new char[3];
		tableKarts = new byte[12][5];
		tableNames = new char[12][5][3];
		tableScores = new int[12][5];
		playerName[0] = '.';
		playerName[1] = '.';
		playerName[2] = '.';
		stageScores = new int[4];
		stageOrder = new int[4];
		lastLevel = 0;
		newGame = 0;
		loadSettings();
		loadHighScores();
		cells = new int[209];
		this.cellStates = new int[209];
		cellTimers = new int[209];
		shakeRandom = new Random();
		gameRandom = new Random();
		// GameMidlet repaints at this interval, in milliseconds
		app.frameInterval = 60;
		app.busy = 0;
	}

    /**
     * -----------------------------------------------------------------------
     * THE FRAME DRIVER
     *
     * GameMidlet repaints every frameInterval ms; each paint runs one frame
     * of the current screen (gameState): 0 main menu, 1 cup menu, 2 kart
     * menu, 3 options, 4 high-score tracks, 5 high-score page, 6 pause,
     * 7 race, 8 results, 9 name entry, 10 standings.
     * -----------------------------------------------------------------------
     */
    public void paint(Graphics g) {
        // All drawing goes straight to the screen, so the buffer and screen Graphics are the same
        // object.
        screenGraphics = g;
        bufferGraphics = g;
        // One queue slot of key events per frame, so keysNew holds for all of this frame's logic.
        processKeyQueue();
        if (gameState != 7) {
            g.setColor(0x203060);
            g.fillRect(0, 0, SCREEN_W, SCREEN_H);
            // The menu music loops while music is on
            if (musicSetting != 0 && currentSound != 0) {
                playSound((byte) 0, 0, VOLUME_LEVELS[volumeSetting], -1);
            }
        }
        int choice;
        if (gameState == 0) {
            // runMenu returns -2 on frames without a result, and no branch acts on it.
            choice = runMenu(0, 5);
            if (choice == 0) {
                // The saved progress tells which cups are open; the chosen cup starts afresh
                loadProgress();
                enterScreen(1, false);
            } else if (choice == 1) {
                loadProgress();
                enterScreen(2, false);
            } else if (choice == 2) {
                setOptionArgs();
                enterScreen(3, false);
            } else if (choice == 3) {
                enterScreen(4, false);
            } else if (choice == 4) {
                app.appState = 0;
            } else if (choice == -1) {
                enterScreen(0, false);
            }
        } else if (gameState == 1) {
            // Cups 1..progress + 1; cup c is tracks 4c..4c + 3
            choice = runMenu(5, progress + 1);
            if (choice >= 0) {
                stage = choice;
                round = 1;
                for (int i = 0; i < 4; i++) {
                    stageScores[i] = 0;
                    stageOrder[i] = i;
                }
                enterScreen(2, false);
            } else if (choice == -1) {
                enterScreen(0, false);
            }
        } else if (gameState == 2) {
            // The kart chosen here stays in menuSelection[2] and is the player's index
            choice = runMenu(8, 4);
            if (choice >= 0) {
                startRace();
            } else if (choice == -1) {
                enterScreen(0, false);
            }
        } else if (gameState == 3) {
            choice = runMenu(12, 3);
            if (choice >= 0) {
                if (choice == 0) {
                    volumeSetting = (volumeSetting + 1) % 4;
                    setVolume(0, VOLUME_LEVELS[volumeSetting]);
                } else if (choice == 1) {
                    musicSetting ^= 1;
                    if (musicSetting == 0) {
                        stopSound(0);
                    }
                } else {
                    vibraSetting ^= 1;
                }
                saveSettings();
                setOptionArgs();
                enterScreen(3, false);
            } else if (choice == -1) {
                enterScreen(0, false);
            }
        } else if (gameState == 4) {
            choice = runMenu(20, 12);
            if (choice >= 0) {
                // One page listing the five entries of the chosen track
                textArgs[0] = new StringBuffer().append(texts[20 + choice]);
                for (int rank = 0; rank < 5; rank++) {
                    // Ranks are separated by @ line breaks, and empty entries show texts[38].
                    textArgs[0].append('@').append(rank + 1).append(". ");
                    if (tableScores[choice][rank] < 0) {
                        textArgs[0].append(texts[38]);
                    } else {
                        textArgs[0].append(tableNames[choice][rank]).append(' ').append(texts[8 + tableKarts[choice][rank]])
                                .append(' ');
                        appendTime(textArgs[0], tableScores[choice][rank]);
                    }
                }
                enterScreen(5, true);
            } else if (choice == -1) {
                enterScreen(0, false);
            }
        } else if (gameState == 5) {
            if (runMenu(36, 1) == -1) {
                enterScreen(4, false);
            }
        } else if (gameState == 6) {
            // Both continue and back set gameState directly, so the race resumes where it stopped.
            choice = runMenu(32, 2);
            if (choice == 0 || choice == -1) {
                gameState = 7;
            } else if (choice == 1) {
                enterScreen(0, false);
            }
        } else if (gameState == 7) {
            updateRace();
            drawRace(g);
        } else if (gameState == 8) {
            if (runMenu(34, 1) == -1) {
                endResults();
            }
        } else if (gameState == 9) {
            enterName(g);
        } else if (gameState == 10) {
            if (runMenu(35, 1) == -1) {
                // The next race of the cup, or the main menu once the cup is over
                if (round == 1) {
                    enterScreen(0, false);
                } else {
                    startRace();
                }
            }
        }
        // A canvas hidden during a race opens the pause menu
        if (hidden) {
            hidden = false;
            if (gameState == 7) {
                enterScreen(6, false);
            }
        }
        stateTicks++;
    }

    // Enters a screen; a page is a menu of one item and no selection
    public void enterScreen(int state, boolean page) {
        // The -1 becomes 0 at the end of this paint, so the screen's first frame sees stateTicks
        // 0, which updateMenu and editText use to reset.
        gameState = state;
        stateTicks = -1;
        itemCount = 0;
        menuPhase = 0;
        menuTransition = 0;
        transitionStep = 0;
        menuId = (byte) state;
        // Pages get selection -1; menus keep their last cursor, or restart at 0 if a page used the
        // slot.
        if (page) {
            menuSelection[state] = -1;
        } else if (menuSelection[state] < 0) {
            menuSelection[state] = 0;
        }
    }

    // Runs one frame of a menu or page built from texts[firstText..]: items slide in, the cursor
    // moves, and a choice or cancel slides them out. Returns the chosen item or -1 for cancel once
    // the items are out, else -2.
    public int runMenu(int firstText, int count) {
        // Every menu uses the same style: boxes centred in a 166-wide band, all in one fill
        // colour.
        int result = updateMenu(screenGraphics, firstText, count, 0, 0, 0x3070C0, 1);
        // Build frames return -2 until the last item exists.
        if (menuPhase == 0) {
            return -2;
        }
        if (menuTransition == 0) {
            transitionStep++;
            if (transitionStep == 10) {
                menuTransition = 1;
            }
        } else if (menuTransition == 1) {
            // A pick on a menu, or a cancel on any screen, starts the slide-out and remembers the
            // result; browsing only stores the cursor.
            if (result == -1 || (result & 0x80) == 0 && menuSelection[menuId] != -1) {
                actionValue = result;
                menuTransition = 2;
                transitionStep = 0;
            } else if (menuSelection[menuId] != -1) {
                menuSelection[menuId] = result & 0x7f;
            }
        } else if (++transitionStep == 5) {
            return actionValue;
        }
        // The cursor frames the selected item where it was drawn
        if (selectedItem >= 0 && menuTransition == 1) {
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawRect(drawnPos[selectedItem << 1] - 2, drawnPos[(selectedItem << 1) + 1] + scrollY - 2,
                    itemSize[selectedItem << 1] + 3, itemSize[(selectedItem << 1) + 1] + 3);
        }
        return -2;
    }

    // The option items show their values through textArgs
    public void setOptionArgs() {
        // Slots 0-2 fill the &1, &2, &3 markers of the option items: texts[15..18] for volume,
        // texts[19] for on and texts[15] for off.
        textArgs[0] = texts[15 + volumeSetting];
        textArgs[1] = texts[musicSetting != 0 ? 19 : 15];
        textArgs[2] = texts[vibraSetting != 0 ? 19 : 15];
    }

    // Sets up the race of the current cup and round with the chosen kart
    public void startRace() {
        // Track = 4 × cup + round - 1; for example, cup 1, round 3 is track 6.
        stopSound(0);
        lastLevel = 4 * stage + round - 1;
        loadLevel(lastLevel, menuSelection[2]);
        // The row and obstacle tables are allocated once and reused by later races.
        if (rowLeft == null) {
            obstaclePos = new int[6];
            obstacleOffset = new int[6];
            obstacleSprite = new int[6];
            rowLeft = new int[SCREEN_H];
            rowScales = new int[SCREEN_H];
            rowDepth = new int[SCREEN_H];
        }
        // The AI karts use every skill
        for (int k = 1; k < 4; k++) {
            // 0x38000 sets 0x8000, 0x10000 and 0x20000: item dodging and aiming, taking the
            // outside of bends, and ignoring drift.
            kartStates[k * 19 + 9] |= 0x38000;
        }
        // timer counts the frames from the start signal, after about 3 s of countdown
        timer = -50;
        enterScreen(7, false);
    }

    // One frame of the race
    public void updateRace() {
        // One lap in position units, tileCurves.length << 16.
        int lap = tileCurves.length << 16;
        timer++;
        if (timer == 0) {
            // The start signal frees the karts
            for (int k = 0; k < 4; k++) {
                // 0xFFFFDFFF clears 0x2000, the hold before the start.
                kartStates[k * 19 + 9] &= 0xFFFFDFFF;
            }
            playSound((byte) 3, 0, VOLUME_LEVELS[volumeSetting], 1);
        }
        // Back pauses the race before any kart moves this frame.
        if ((keysNew & 0x80) != 0) {
            enterScreen(6, false);
            return;
        }
        // Kart 0's crash bit before the update, so vibration fires only on the frame it crashes.
        int crashed = kartStates[9] & 4;
        // Kart 0 is driven by the keys until it finishes, then by the AI
        for (int k = 0; k < 4; k++) {
            updateKart(k, k == 0 && pauseCount == 0 ? 0 : 1);
        }
        updateObjects();
        if (alertLevel > 0) {
            alertLevel--;
        }
        animFrame++;
        // placeOrder holds the places: the karts by distance run, first place first
        for (int first = 0; first < 4; first++) {
            for (int second = first + 1; second < 4; second++) {
                if (kartStates[placeOrder[first] * 19 + 8] < kartStates[placeOrder[second] * 19 + 8]) {
                    int swap = placeOrder[first];
                    placeOrder[first] = placeOrder[second];
                    placeOrder[second] = swap;
                }
            }
        }
        // The camera follows currentIndex 5120 behind, wrapped into the lap.
        cameraPos = (kartStates[currentIndex * 19 + 3] - 5120 + lap) % lap;
        cameraX = kartStates[currentIndex * 19 + 1];
        if (crashed == 0 && (kartStates[9] & 4) != 0 && vibraSetting != 0) {
            app.display.vibrate(300);
        }
        if (pauseCount == 0) {
            // Kart 0 finishes three laps past the checkered line: its time, place and the order
            if (kartStates[8] >= 3 * lap + (128 << 8)) {
                // score is the race time in ms, frames since the start × frameInterval; for
                // example, 1500 frames at 60 ms is 90000, shown as 90.0s.
                score = timer * (int) app.frameInterval;
                rankings = new int[4];
                textArgs[0] = new StringBuffer();
                for (int place = 0; place < 4; place++) {
                    rankings[place] = placeOrder[place];
                    if (placeOrder[place] == 0) {
                        rank = place;
                    }
                    textArgs[0].append(place + 1).append(". ").append(texts[8 + kartStates[placeOrder[place] * 19]])
                            .append('@');
                }
                textArgs[0].append(texts[42]).append(' ');
                appendTime(textArgs[0], score);
                pauseCount = 1;
                playSound((byte) 4, 0, VOLUME_LEVELS[volumeSetting], 1);
            }
        } else if (++pauseCount == 50) {
            enterScreen(8, true);
        }
    }

    // Draws the race: sky, backdrop, ground, the road rows, the scene and the HUD
    public void drawRace(Graphics g) {
        int tile = (cameraPos >> 16) % tileCurves.length;
        int curve = tileCurves[tile];
        g.setColor(skyColor);
        // The sky fills rows 0..147; the ground band 148..207 is 60 rows.
        g.fillRect(0, 0, SCREEN_W, 148);
        // The backdrop sprite is anchored at the horizon, centred.
        drawSprite(88, 148, layoutMode, 0, g, g, SCREEN_W, SCREEN_H);
        // The ground left of the road by the tile's left side type, right of it by its right one
        int centre = 88 - (cameraX >> 8);
        int side = tileFlags[tile] >> 5 & 7;
        g.setClip(0, 148, centre, 60);
        g.drawImage(groundImages[side > 5 ? 0 : side], 0, 148, 0);
        side = tileFlags[tile] & 7;
        g.setClip(centre, 148, SCREEN_W - centre, 60);
        g.drawImage(groundImages[side > 5 ? 0 : side], 0, 148, 0);
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        // The road rows, projected as drawObject projects: row y shows distance dist(y)
        flatPoint = 256 - ((cameraPos >> 8) & 255);
        flatPointBend = (flatPoint + 1) * flatPoint * curve / 2;
        slopeStep = (flatPoint + 1) * curve;
        for (int y = SCREEN_H - 1; y > 147; y--) {
            // The inverse of the object projection: row y shows distance 512h / (380 - h) with h =
            // 208 - y; for example, y = 176 gives h = 32 and dist 47.
            int dist = 512 * (SCREEN_H - y) / (380 - (SCREEN_H - y));
            // Rows stop at DRAW_DISTANCE, and topRow holds the last row drawn.
            if (dist >= DRAW_DISTANCE) {
                break;
            }
            topRow = y;
            int bend = (dist + 1) * (dist * curve) / 2;
            if (dist >= flatPoint) {
                bend = (dist + 1 - flatPoint) * ((dist - flatPoint) * tileCurves[(tile + 1) % tileCurves.length]) / 2
                        + flatPointBend + slopeStep * (dist - flatPoint);
            }
            rowDepth[y] = (cameraPos >> 8) + dist;
            // The road narrows linearly, to 1/7 of roadWidth at d = 96.
            rowScales[y] = roadWidth - roadWidth * dist / (DRAW_DISTANCE + 16);
            rowLeft[y] = centre + (bend >> 10) - rowScales[y] / 2;
            // The shades alternate in bands 8 track units deep.
            g.setColor((rowDepth[y] & 8) == 0 ? 0x707070 : 0x7C7C7C);
            g.drawLine(rowLeft[y], y, rowLeft[y] + rowScales[y], y);
        }
        drawScene();
        // HUD: lap, place, the held item and the countdown
        int lap = (kartStates[8] - (128 << 8)) / (tileCurves.length << 16) + 1;
        int place = 0;
        while (placeOrder[place] != 0) {
            place++;
        }
        drawWrappedText(new StringBuffer().append(texts[39]).append(' ').append(lap > 3 ? 3 : lap).append("/3"), g, 4, 2,
                20, 0, 0, 0, 12, 120, 0xFFFFFF, 1, 0);
        drawWrappedText(new StringBuffer().append(texts[40]).append(' ').append(place + 1), g, 4, 16, 20, 0, 0, 0, 12, 120,
                0xFFFFFF, 1, 0);
        // The item box shows while an item is held or rolling, with the current item's sprite.
        if ((kartStates[9] & 0xC0) != 0) {
            g.setColor(0xFFFFFF);
            g.drawRect(148, 2, 25, 25);
            drawSprite(161, 22, ITEM_SPRITES[kartStates[16] >> 8], 0, g, g, SCREEN_W, SCREEN_H);
        }
        // Countdown: 3, 2, 1 from timer -50 onward, then texts[41] for the first 17 frames after
        // the start.
        if (timer < 17) {
            drawWrappedText(timer < 0 ? new StringBuffer().append((16 - timer) / 17) : texts[41], g, 88, 80, 17, 0, 1, 16,
                    12, 166, 0xFFFF00, 1, 0);
        }
    }

    // After the results: name entry when the time enters the track's table, else the standings
    public void endResults() {
        // place counts entries no slower than the new time; for example, times 50000, 60000 and -1
        // with a new 55000 give place 1 and pendingRank 2. An equal time ranks after the old one.
        int place = 0;
        while (place < 5 && tableScores[lastLevel][place] >= 0 && tableScores[lastLevel][place] <= score) {
            place++;
        }
        // pendingRank is the rank in the table plus one, 0 when none is pending
        pendingRank = place < 5 ? place + 1 : 0;
        if (pendingRank != 0) {
            enterScreen(9, false);
        } else {
            enterStandings();
        }
    }

    // Name entry for a new high score; the entry goes into the table in rank order and is saved
    public void enterName(Graphics g) {
        // editText runs every frame, and the three chars are drawn with the cursor's one
        // highlighted and underlined.
        int result = editText(playerName, 3);
        drawWrappedText(texts[37], g, 88, 60, 17, 0, 0, 0, 12, 166, 0xFFFFFF, 1, 0);
        for (int i = 0; i < 3; i++) {
            g.setColor(i == cursorIndex ? 0xFFCC00 : 0xFFFFFF);
            g.drawChar(inputText.charAt(i), 70 + i * 14, 100, 20);
        }
        g.drawLine(70 + cursorIndex * 14, 116, 80 + cursorIndex * 14, 116);
        // Cancel still records the entry, under the previous name.
        if (result == 1 || result == -1) {
            if (result == 1) {
                for (int i = 0; i < 3; i++) {
                    playerName[i] = inputText.charAt(i);
                }
            }
            int rank = pendingRank - 1;
            // Entries from the new rank down move one place lower, and the fifth is dropped.
            for (int i = 4; i > rank; i--) {
                tableScores[lastLevel][i] = tableScores[lastLevel][i - 1];
                tableKarts[lastLevel][i] = tableKarts[lastLevel][i - 1];
                tableNames[lastLevel][i] = tableNames[lastLevel][i - 1];
            }
            tableScores[lastLevel][rank] = score;
            tableKarts[lastLevel][rank] = (byte) kartStates[0];
            tableNames[lastLevel][rank] = new char[3];
            System.arraycopy(playerName, 0, tableNames[lastLevel][rank], 0, 3);
            saveHighScores();
            pendingRank = 0;
            enterStandings();
        }
    }

    // Cup points 4, 3, 2, 1 by place, the standings page and the saved progress; after round 4 a
    // win by kart 0 unlocks the next cup and the cup starts again
    public void enterStandings() {
        // rankings[place] is the kart at that place, so first place gets 4 points.
        for (int place = 0; place < 4; place++) {
            stageScores[rankings[place]] += 4 - place;
        }
        for (int first = 0; first < 4; first++) {
            for (int second = first + 1; second < 4; second++) {
                if (stageScores[stageOrder[first]] < stageScores[stageOrder[second]]) {
                    int swap = stageOrder[first];
                    stageOrder[first] = stageOrder[second];
                    stageOrder[second] = swap;
                }
            }
        }
        textArgs[0] = new StringBuffer();
        for (int place = 0; place < 4; place++) {
            textArgs[0].append(place == 0 ? "" : "@").append(place + 1).append(". ")
                    .append(texts[8 + kartStates[stageOrder[place] * 19]]).append(' ').append(stageScores[stageOrder[place]]);
        }
        round++;
        if (round > 4) {
            // The next cup opens when kart 0 leads after round 4 of the newest open cup, up to
            // three cups (progress 2).
            if (stageOrder[0] == 0 && progress <= stage && progress < 2) {
                progress = stage + 1;
            }
            round = 1;
            for (int i = 0; i < 4; i++) {
                stageScores[i] = 0;
                stageOrder[i] = i;
            }
        }
        saveProgress();
        enterScreen(10, true);
    }

    // Appends a time in milliseconds as seconds with one decimal
    public static void appendTime(StringBuffer buffer, int time) {
        // For example, 90450 gives 90.4s; the tenths are truncated.
        buffer.append(time / 1000).append('.').append(time / 100 % 10).append('s');
    }
}
