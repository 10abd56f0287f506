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

public class GameCanvas extends FullCanvas {
    public int frameTick = 0;
    public Graphics bufferGraphics;
    public Graphics screenGraphics;
    public Player[] soundPlayers;
    public byte currentSound;
    public int soundCount = 0;
    public static final int[] VOLUME_LEVELS = {0, 50, 70, 99};
    public int volumeIndex = 0;
    public static Font font;
    public static int maxLineWidth;
    public static StringBuffer[] textArgs;
    public int keyQueueRead;
    public int keyQueueWrite;
    public int keysHeld;
    public int queuedKeys;
    public int[] pressQueue;
    public int[] releaseQueue;
    public int keysCurrent;
    public int keysPrevious;
    public int keysNew;
    public int lastKeyCode;
    public int keyPressTick;
    public int keyRepeatCount;
    public int textPage = 0;
    public StringBuffer[] messageLines;
    public StringBuffer[] texts;
    public int spriteCount;
    public int[] spriteWidths;
    public int[] spriteHeights;
    public int[] spriteOffsetX;
    public int[] spriteOffsetY;
    public byte[] imageData;
    public int[] spriteSheetX;
    public int[] spriteSheetY;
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
    public static final byte[][] ACCEL_TABLE = {{10, 20, 5, 35, 30}, {35, 25, 5, 15, 20}, {30, 20, 30, 15, 5},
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
    public Random random;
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
    public int difficulty = 2;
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
    public int stage = 1;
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
    public int pageIndex = 0;
    public int[] pageOffsets;
    public int scrollOffset = 0;
    public int lineCount;
    public int lineHeight;
    public char[] chars;
    public byte[][] charData;
    public char[][][] charTables;
    public int[][] charWidths;
    private GameMidlet app;
    public boolean paused = false;
    public int speedFactor = 1;

    public void initSounds(int i, int i1) {
        // A count of zero or less leaves soundPlayers as it was.
        if (i1 <= 0) {
            return;
        }
        soundPlayers = new Player[i1];
        this.soundCount = i1;
        currentSound = -1;
        for (int i2 = 0; i2 < this.soundCount; i2++) {
            soundPlayers[i2] = null;
        }
    }

    public void loadSound(byte b, int i) throws IOException {
        // Any player already loaded into this slot is stopped before it is replaced.
        if (soundPlayers[b] != null) {
            stopSound(b);
        }
        try {
            InputStream resourceAsStream = getClass()
                    .getResourceAsStream(new StringBuffer().append("S").append(b).toString());
            soundPlayers[b] = Manager.createPlayer(resourceAsStream, "audio/midi");
            soundPlayers[b].prefetch();
        } catch (Exception e) {}
    }

    public void playSound(byte sound, int i, int i1, int i2) {
        // A volume of 0 plays nothing at all, rather than starting a muted player.
        if (i1 == 0) {
            return;
        }
        if (sound >= this.soundCount) {
            return;
        }
        if (soundPlayers[sound] == null) {
            return;
        }
        try {
            // Only one player sounds at a time; the current one is stopped before the new one
            // starts.
            stopSound(this.currentSound);
            soundPlayers[sound].setLoopCount(i2);
            this.currentSound = sound;
            soundPlayers[sound].start();
            // Volume is set after start, because setVolume acts on currentSound.
            setVolume(i, i1);
        } catch (Exception e) {
            this.currentSound = -1;
        }
    }

    public void setVolume(int i, int i1) {
        if (currentSound == -1) {
            return;
        }
        if (soundPlayers[currentSound] != null) {
            try {
                VolumeControl control = (VolumeControl) soundPlayers[currentSound].getControl("VolumeControl");
                if (i1 == 0) {
                    control.setMute(true);
                } else {
                    control.setMute(false);
                }
                control.setLevel(i1);
            } catch (Exception e) {}
        }
    }

    public void freeSound(int i) {
        try {
            if (soundPlayers[i] != null) {
                soundPlayers[i].stop();
                soundPlayers[i].deallocate();
                soundPlayers[i].close();
                soundPlayers[i] = null;
            }
        } catch (Exception e) {}
    }

    public int getSoundState(int i) {
        if (currentSound == -1) {
            // 100 signals that no sound is current.
            return 100;
        }
        try {
            if (soundPlayers[currentSound] != null) {
                int state = soundPlayers[currentSound].getState();
                // The started state, like the prefetched one, is reported as 0.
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

    public void stopSound(int i) {
        // Whichever sound is current is stopped, whatever the argument.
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
    public static int readInt(byte[] bs, int i) {
        // A negative byte is lifted by 256 so that it cannot spread sign bits over the higher
        // bytes when OR-ed.
        int i1 = bs[i++];
        if (i1 < 0) {
            i1 = 256 + i1;
        }
        int i2 = bs[i++];
        if (i2 < 0) {
            i2 = 256 + i2;
        }
        int i3 = i1 | i2 << 8;
        int i4 = bs[i++];
        if (i4 < 0) {
            i4 = 256 + i4;
        }
        // The first three bytes are masked to 0..255 and OR-ed in, while the top byte keeps its
        // sign, so the result is a normal signed int; e.g. bytes 0xFF,0xFF,0xFF,0xFF give -1.
        return i3 | i4 << 16 | bs[i] << 24;
    }

    // Writes a little-endian 32-bit integer and returns the offset after it.
    public static int writeInt(int i, byte[] bs, int i1) {
        bs[i1++] = (byte) (i & 0xff);
        bs[i1++] = (byte) (i >> 8 & 0xff);
        bs[i1++] = (byte) (i >> 16 & 0xff);
        bs[i1++] = (byte) (i >> 24 & 0xff);
        return i1;
    }

    public static int saveRecord(String s, int i, int i1, byte[] bs) {
        // Record ids in a RecordStore start at 1, so slot 0 maps to record 1.
        i++;
        int i2;
        try {
            RecordStore store = RecordStore.openRecordStore(s, true);
            // Empty records are added until record id i exists, because setRecord fails on an id
            // that has never been added.
            for (int numRecords = store.getNumRecords(); numRecords < i; numRecords++) {
                store.addRecord(null, 0, 0);
            }
            // The space the old record frees is counted as available; when the new data still does
            // not fit, nothing is written and -1 is returned.
            if (store.getSizeAvailable() + store.getRecordSize(i) < i1) {
                store.closeRecordStore();
                return -1;
            }
            store.setRecord(i, bs, 0, i1);
            i2 = i1;
            if (store != null) {
                store.closeRecordStore();
            }
            return i2;
        } catch (RecordStoreException e) {
            i2 = -1;
        }
        return i2;
    }

    public static byte[] loadRecord(String s, int i) {
        // Slot numbers are zero-based while record ids start at 1; a slot past the last record
        // yields null.
        i++;
        byte[] record;
        try {
            RecordStore store = RecordStore.openRecordStore(s, false);
            if (store.getNumRecords() < i) {
                return null;
            }
            record = store.getRecord(i);
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            record = null;
        }
        return record;
    }

    // Draws the string at every one-pixel offset around the position, forming an outline.
    public static void drawOutlinedString(String s, Graphics graphics, int i, int i1, int i2) {
        // Nine draws from -1 to +1 on both axes; the plain text drawn on top in another color
        // leaves a one-pixel border.
        for (int i3 = -1; i3 < 2; i3++) {
            for (int i4 = -1; i4 < 2; i4++) {
                graphics.drawString(s, i + i3, i1 + i4, i2);
            }
        }
    }

    // Word-wraps and draws text. "@" forces a line break, "&N" inserts textArgs[N - 1].
    // Flag 1 draws an outline, flag 2 centers the block vertically around y.
    public static int drawWrappedText(StringBuffer buffer, Graphics graphics, int x, int y, int anchor,
            int fontFace, int fontStyle, int fontSize, int lineHeight, int maxWidth, int color, int flags,
            int outlineColor) {
        String s = buffer.toString();
        font = Font.getFont(fontFace, fontStyle, fontSize);
        if (graphics != null) {
            graphics.setFont(font);
        }
        int wordStart = 0;
        int consumed = 0;
        int length = s.length();
        StringBuffer line = new StringBuffer();
        maxLineWidth = 0;
        int startY = y;
        // In centering mode the first pass lays out from y = 0 without drawing or measuring width,
        // only to learn the total height.
        if ((flags & 2) != 0) {
            y = 0;
        }
        while (consumed < length) {
            int wordEnd = s.indexOf(" ", wordStart);
            if (wordEnd == -1) {
                wordEnd = s.length() - 1;
            }
            String word = s.substring(wordStart, wordEnd + 1);
            int breakIndex = word.indexOf("@");
            if (breakIndex != -1) {
                word = word.substring(0, breakIndex);
                consumed++;
            } else if (word.indexOf("&") != -1) {
                int argIndex = 0;
                int digitEnd;
                for (digitEnd = 1; digitEnd < word.length(); digitEnd++) {
                    // The digits after "&" form a 1-based argument number; e.g. "&2" inserts
                    // textArgs[1]. The word is expected to hold only the marker and digits.
                    argIndex = 10 * argIndex + (word.charAt(digitEnd) - 48);
                }
                String argText = textArgs[argIndex - 1].toString();
                // The marker is replaced in the working string and the length is raised by the
                // inserted text, so the inserted words are wrapped on later iterations.
                s = new StringBuffer().append(s.substring(0, wordStart)).append(argText)
                        .append(s.substring(wordStart + digitEnd)).toString();
                consumed += digitEnd;
                length += argText.length();
                word = "";
            } else {
                wordStart += word.length();
            }
            if (font.stringWidth(new StringBuffer().append(word).append(line.toString()).toString())
                    + line.length() * 0 > maxWidth || consumed + line.length() >= length || breakIndex != -1) {
                if (breakIndex != -1) {
                    // Before a forced break, the text in front of "@" joins the line only when it
                    // fits; otherwise it is carried on to the next line.
                    if (font.stringWidth(new StringBuffer().append(word).append(line.toString()).toString())
                            + line.length() * 0 < maxWidth) {
                        line.append(word);
                        wordStart += breakIndex + 1;
                    }
                    word = "";
                }
                if ((flags & 2) == 0) {
                    if (graphics != null) {
                        if ((flags & 1) != 0) {
                            graphics.setColor(outlineColor);
                            if ((anchor & 1) != 0) {
                                drawOutlinedString(line.toString(), graphics, x - (line.length() * 0 >> 1), y + 0,
                                        anchor);
                            } else {
                                drawOutlinedString(line.toString(), graphics, x, y + 0, anchor);
                            }
                        }
                        graphics.setColor(color);
                        if ((anchor & 1) != 0) {
                            graphics.drawString(line.toString(), x - (line.length() * 0 >> 1), y + 0, anchor);
                        } else {
                            graphics.drawString(line.toString(), x, y + 0, anchor);
                        }
                    }
                    int lineWidth = font.stringWidth(line.toString()) + line.length() * 0;
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }
                }
                // consumed grows by each emitted line's length, and that count drives the
                // end-of-text test.
                consumed += line.length();
                line.setLength(0);
                y += lineHeight;
            }
            line.append(word);
        }
        if ((flags & 2) != 0) {
            // The second pass starts half the block height above the requested y and clears flag
            // 2, so it draws; e.g. three lines of 12 px at y = 100 start at 82.
            return drawWrappedText(buffer, graphics, x, startY - (y >> 1), anchor, fontFace, fontStyle, fontSize,
                    lineHeight, maxWidth, color, flags ^ 2, outlineColor);
        }
        // Returns the y just below the last line, so callers can stack text blocks.
        return y;
    }

    public void keyReleased(int i) {
        if (i == 49) {
            keyUp(5);
        } else if (i == 50) {
            keyUp(4);
        } else if (i == 51) {
            keyUp(6);
        } else if (i == 52) {
            keyUp(1);
        } else if (i == 53) {
            keyUp(16);
        } else if (i == 54) {
            keyUp(2);
        } else if (i == 55) {
            keyUp(9);
        } else if (i == 56) {
            keyUp(8);
        } else if (i == 57) {
            keyUp(10);
        } else if (i == 48) {
            keyUp(32);
        } else if (i == -3) {
            keyUp(1);
        } else if (i == -4) {
            keyUp(2);
        } else if (i == -1) {
            keyUp(4);
        } else if (i == -2) {
            keyUp(8);
        } else if (i == -6 && leftSoftFires != 0) {
            keyUp(16);
        } else if (i == -6 && leftSoftFires == 0) {
            keyUp(128);
        } else if (i == -7) {
            keyUp(128);
        } else if (i == -5) {
            keyUp(80);
        } else if (i == -10) {
            keyUp(16);
        } else if (i == 35) {
            keyUp(128);
        } else if (i == 42) {
            keyUp(48);
        }
    }

    public void keyPressed(int keyCode) {
        keyPressTick = frameTick;
        // Counts repeated presses of one key; any other key resets the count to 0.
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
            // Several direction and action keys map to combined bits, e.g. 5 is 1|4; keyReleased
            // mirrors these values so every bit set on press is cleared on release.
            keyDown(80);
        } else if (keyCode == -10) {
            keyDown(16);
        } else if (keyCode == 35) {
            keyDown(128);
        } else if (keyCode == 42) {
            keyDown(48);
        }
    }

    public void keyDown(int i) {
        keysHeld |= i;
        int[] queue = this.pressQueue;
        int slot = this.keyQueueWrite;
        this.keyQueueWrite = slot + 1;
        // Bits are OR-ed in rather than assigned, so a press and a release of the same key inside
        // one slot both survive until the slot is read.
        queue[slot] |= i;
        // The write index wraps at 16, so the queues act as 16-slot rings; more than 16 events
        // before they are drained land in slots already holding bits and merge with them.
        this.keyQueueWrite &= 0xf;
    }

    public void keyUp(int i) {
        // Clears only the given bits within the low 8; e.g. releasing 16 from keysHeld 0x15 leaves
        // 0x05.
        keysHeld &= 255 - i;
        int[] queue = this.releaseQueue;
        int slot = this.keyQueueWrite;
        this.keyQueueWrite = slot + 1;
        queue[slot] |= i;
        this.keyQueueWrite &= 0xf;
    }

    public void updateKeys() {
        keysCurrent = keysHeld;
        // Bits that are set now but were clear on the previous update, i.e. newly pressed keys.
        keysNew = (keysCurrent ^ keysPrevious) & keysCurrent;
        keysPrevious = keysCurrent;
    }

    // Applies one slot of the press/release ring buffers per call.
    public void processKeyQueue() {
        // Releases are applied before presses, so a slot holding both a release and a press of one
        // key leaves it held.
        queuedKeys &= 255 - this.releaseQueue[this.keyQueueRead];
        queuedKeys |= pressQueue[this.keyQueueRead];
        int[] queue = this.releaseQueue;
        int slot = this.keyQueueRead;
        pressQueue[this.keyQueueRead] = 0;
        queue[slot] = 0;
        // The read index only advances while it trails the write index, so an empty ring repeats
        // the cleared slot and adds no input.
        if (this.keyQueueRead != keyQueueWrite) {
            this.keyQueueRead = this.keyQueueRead + 1 & 0xf;
        }
        keysCurrent = queuedKeys;
        keysNew = (keysCurrent ^ keysPrevious) & keysCurrent;
        keysPrevious = keysCurrent;
    }

    public void resetKeys() {
        frameTick = 0;
        // frameTick serves as the loop counter here, so it comes out as 16, not 0.
        while (frameTick < 16) {
            int[] queue = this.pressQueue;
            int slot = frameTick;
            releaseQueue[frameTick] = 0;
            queue[slot] = 0;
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
        // Read starts one slot behind write (15 trails 0 when wrapped), so the first
        // processKeyQueue reads an empty slot and then catches up.
        keyQueueRead = 15;
    }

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

    // Loads the i-th block of 73 zero-terminated strings from Data.dat.
    public void loadTexts(int i) {
        freeTexts();
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("Data.dat");
            texts = new StringBuffer[73];
            // The resource is read from its start, so earlier blocks are skipped by reading 73
            // zero-terminated strings for each one.
            for (; i > 0; i--) {
                for (int i1 = 0; i1 < 73; i1++) {
                    for (int read = resourceAsStream.read(); read != 0; read = resourceAsStream.read()) {}
                }
            }
            for (int i1 = 0; i1 < 73; i1++) {
                texts[i1] = new StringBuffer();
                // Each byte is taken as one char, so only single-byte text maps directly. A stream
                // that ends early returns -1 and this loop never meets its 0 terminator.
                for (int read = resourceAsStream.read(); read != 0; read = resourceAsStream.read()) {
                    texts[i1].append((char) read);
                }
            }
            resourceAsStream.close();
        } catch (IOException e) {}
        System.gc();
        // A fresh textArgs array is made after every load, so arguments set before a load are
        // lost.
        textArgs = new StringBuffer[20];
    }

    public int loadSprites(String s, String fileName, int i) {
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
            InputStream resourceAsStream = getClass().getResourceAsStream(s);
            // The header begins i bytes into the resource; its first four bytes are skipped and
            // the next four give the sprite count in little-endian order.
            resourceAsStream.skip(i);
            resourceAsStream.read();
            resourceAsStream.read();
            resourceAsStream.read();
            resourceAsStream.read();
            spriteCount = resourceAsStream.read();
            spriteCount |= resourceAsStream.read() << 8;
            spriteCount |= resourceAsStream.read() << 16;
            spriteCount |= resourceAsStream.read() << 24;
            spriteSheetX = new int[spriteCount];
            spriteSheetY = new int[spriteCount];
            spriteWidths = new int[spriteCount];
            spriteHeights = new int[spriteCount];
            spriteOffsetX = new int[spriteCount];
            spriteOffsetY = new int[spriteCount];
            for (int i1 = 0; i1 < spriteCount; i1++) {
                spriteSheetX[i1] = resourceAsStream.read();
                spriteSheetX[i1] |= resourceAsStream.read() << 8;
                spriteSheetY[i1] = resourceAsStream.read();
                spriteSheetY[i1] |= resourceAsStream.read() << 8;
                spriteWidths[i1] = resourceAsStream.read();
                spriteWidths[i1] |= resourceAsStream.read() << 8;
                spriteHeights[i1] = resourceAsStream.read();
                spriteHeights[i1] |= resourceAsStream.read() << 8;
                spriteOffsetX[i1] = resourceAsStream.read();
                // The high byte of each offset is sign-extended, so offsets range from -32768 to
                // 32767.
                int highX = resourceAsStream.read();
                if (highX > 127) {
                    highX -= 256;
                }
                spriteOffsetX[i1] |= highX << 8;
                spriteOffsetY[i1] = resourceAsStream.read();
                int highY = resourceAsStream.read();
                if (highY > 127) {
                    highY -= 256;
                }
                spriteOffsetY[i1] |= highY << 8;
            }
            resourceAsStream.close();
            InputStream resourceAsStream1 = getClass().getResourceAsStream("a");
            int i1 = resourceAsStream1.read() | resourceAsStream1.read() << 8 | resourceAsStream1.read() << 16
                    | resourceAsStream1.read() << 24;
            // The first four bytes of "a" hold its total length, including those four bytes.
            imageData = new byte[i1 - 4];
            int i2 = 0;
            for (; i1 > 4; i1--) {
                imageData[i2++] = (byte) resourceAsStream1.read();
            }
            resourceAsStream1.close();
        } catch (IOException e) {}
        return spriteCount;
    }

    public void drawSprite(int i, int i1, int i2, int i3, Graphics graphics, Graphics graphics1, int i4, int i5) {
        int index = Math.abs(i2);
        drawSpriteClipped(i, i1, i2, spriteWidths[index], spriteHeights[index], i3, graphics, graphics1, i4, i5);
    }

    public void drawSpriteClipped(int i, int i1, int i2, int i3, int i4, int i5, Graphics graphics,
            Graphics graphics1, int i6, int i7) {
        // A negative sprite index selects the same sprite as its absolute value.
        if (i2 < 0) {
            i2 = -i2;
        }
        int drawX = i - spriteOffsetX[i2];
        int drawY = i1 - spriteOffsetY[i2];
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int left = drawX;
        int top = drawY;
        int width = i3;
        int height = i4;
        // The drawn rectangle is cut to the current clip; when nothing is left, nothing is drawn
        // and the clip is unchanged.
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
        if (width > 0 && height > 0) {
            graphics.setClip(left, top, width, height);
            // High bit set: the sprite is a region of the shared sheet image
            if ((spriteSheetX[i2] & 0x8000) == 32768) {
                if (sheetImage == null) {
                    // The sheet lives at image table entry 1 and is decoded once, then kept until
                    // loadSprites clears it.
                    sheetImage = loadSpriteImage(sheetImage, 1);
                }
                // The low 15 bits give the sprite's x in the sheet; the sheet is drawn shifted so
                // that region falls at drawX, and the clip hides the rest.
                int sheetX = drawX - (spriteSheetX[i2] & 0x7fff);
                int sheetY = drawY - spriteSheetY[i2];
                graphics1.drawImage(sheetImage, sheetX, sheetY, 0);
            } else {
                if (cachedSpriteImage == null || cachedSpriteIndex != i2) {
                    cachedSpriteIndex = i2;
                    // Sprite n sits at table entry n + 2 and only the last one used stays cached,
                    // so alternating between two sprites decodes an image each time.
                    cachedSpriteImage = loadSpriteImage(cachedSpriteImage, i2 + 2);
                }
                graphics1.drawImage(cachedSpriteImage, drawX, drawY, 0);
            }
            // The clip set for the sprite is restored, so callers keep their own clip.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public Image createImage(Image image, int i, int i1) {
        return Image.createImage(i, i1);
    }

    // Each entry of the image table holds an offset and a length into imageData.
    public Image loadSpriteImage(Image image, int i) {
        // Entry i occupies bytes i*8 to i*8+7; e.g. entry 2 reads its offset from byte 16 and its
        // length from byte 20.
        int offset = readInt(imageData, i * 8 + 0);
        int length = readInt(imageData, i * 8 + 4);
        return Image.createImage(imageData, offset, length);
    }
}
