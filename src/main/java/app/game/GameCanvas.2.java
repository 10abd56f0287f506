package app.game;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
    public Graphics screenGraphics;
    public Graphics bufferGraphics;
    public int kartCount;
    public StringBuffer[] menuText;
    public int[] levelHeights;
    public int depth;
    public byte[] heightMap;
    public byte[] tileFlags;
    public Image[] pageImages;
    public int[] bandValues;
    public int animFrame;
    public int pauseCount;
    public int actionIndex;
    public int[] colorValues;
    public int cameraX;
    public int cameraPos;
    public int stepCount;
    public int argValue;
    public int currentIndex;
    public int energyValue;
    public int alertLevel;
    public int layoutMode;
    public int colorCode;
    public int[] kartStates;
    public int[] enemySlots;
    public int[] nearOrder;
    public int[] heroSlots;
    public int[] hitX;
    public int[] killCount;
    public int[] objectY;
    public int[] billboards;
    public int[] billboardDelay;
    public int[] attackValues;
    public int[][] accelTables;
    public int[] headerValues;

    public void buildGradientImages() {
        int mid = 95;
        // Integer division: 95*380/607 = 59, so each background image is 176 x 60 pixels.
        int horizon = mid * 380 / (mid + 512);
        pageImages = new Image[6];

        for (int i = 0; i < 6; i++) {
            pageImages[i] = createBlankImage(pageImages[i], 176, horizon + 1);
        }

        // Build gradient 1
        Graphics g1 = pageImages[0].getGraphics();
        // Projects depth z onto screen row y = horizon - z*380/(z+512). z = 0 gives the horizon
        // row, and rows rise as z grows. A row is drawn only when it lies strictly above the last
        // one drawn, so each row is painted once, by the nearest depth that reaches it.
        for (int z = 0, hyon2 = horizon + 1, y, zi; z < 96; z++) {
            y = horizon - (z * 380 / (z + 512));
            if (y < 0 || hyon2 <= y) continue;
            hyon2 = y;
            zi = z >> 1;
            // zi goes up to 47 and is added to each channel of the base colour, so the colour
            // brightens with distance.
            g1.setColor(0x206400 + (zi << 16 | zi << 8 | zi));
            g1.drawLine(0, y, 176, y);
        }
        // Each image is filled before the next, and a collection runs between them to keep peak
        // heap use low.
        System.gc();

        // Build gradient 2
        Graphics g2 = pageImages[1].getGraphics();
        for (int z = 0, hyon2 = horizon + 1, y, zi; z < 96; z++) {
            y = horizon - (z * 380 / (z + 512));
            if (y < 0 || hyon2 <= y) continue;
            hyon2 = y;
            zi = z >> 1;
            g2.setColor(0x0000CF + (zi << 16 | zi << 8 | zi));
            g2.drawLine(0, y, 176, y);
        }
        System.gc();

        // Build gradient 3
        Graphics g3 = pageImages[2].getGraphics();
        for (int z = 0, hyon2 = horizon + 1, y, zi; z < 96; z++) {
            y = horizon - (z * 380 / (z + 512));
            if (y < 0 || hyon2 <= y) continue;
            hyon2 = y;
            zi = z >> 1;
            g3.setColor(0x002D5C + (zi << 16 | zi << 8 | zi));
            g3.drawLine(0, y, 176, y);
        }
        System.gc();

        // Build gradient 4
        Graphics g4 = pageImages[3].getGraphics();
        for (int z = 0, hyon2 = horizon + 1, y, zi; z < 96; z++) {
            y = horizon - (z * 380 / (z + 512));
            if (y < 0 || hyon2 <= y) continue;
            hyon2 = y;
            zi = z >> 1;
            g4.setColor(0xAE951D + (zi << 16 | zi << 8 | zi));
            g4.drawLine(0, y, 176, y);
        }
        System.gc();

        // Build gradient 5
        Graphics g5 = pageImages[4].getGraphics();
        for (int z = 0, hyon2 = horizon + 1, y, zi; z < 96; z++) {
            y = horizon - (z * 380 / (z + 512));
            if (y < 0 || hyon2 <= y) continue;
            hyon2 = y;
            zi = z >> 1;
            g5.setColor(0x0F5C00 + (zi << 16 | zi << 8 | zi));
            g5.drawLine(0, y, 176, y);
        }
        System.gc();

        // Build gradient 6
        Graphics g6 = pageImages[5].getGraphics();
        for (int z = 0, hyon2 = horizon + 1, y, zi; z < 96; z++) {
            y = horizon - (z * 380 / (z + 512));
            if (y < 0 || hyon2 <= y) continue;
            hyon2 = y;
            zi = z >> 1;
            g6.setColor(0x358FA3 + (zi << 16 | zi << 8 | zi));
            g6.drawLine(0, y, 176, y);
        }
        System.gc();
    }

    public void loadLevel(int level, int playerIndex) {
        InputStream is = null;
        boolean reverse = false;
        int tileForce = -1;
        releaseImages();
        layoutMode = -1;

        // Handle special levels
        if (level >= 3) {
            level--;
            if (level == 2) {
                level = 3;
                reverse = true;
                // Only the reversed data level 3 forces every tile flag to 82 and fixes the layout
                // to 1.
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
            // Skips 8228 + 92 = 8320 bytes of the file that come before these tables.
            is.skip(8228 + 92);

            // Read header values
            headerValues = new int[8];
            for (int i = 0; i < 8; i++) {
                headerValues[i] = is.read();
                // Header values are 16-bit little-endian, low byte first.
                headerValues[i] |= is.read() << 8;
            }

            // Read acceleration tables
            accelTables = new int[4][];
            for (int i = 0; i < 4; i++) {
                accelTables[i] = new int[65];
                for (int j = 0; j < 65; j++) {
                    accelTables[i][j] = is.read();
                }
            }

            // Read level data for all levels up to requested level
            byte[] tempHeightMap = new byte[64];
            byte[] tempTileFlags = new byte[64];
            int[] tempBillboards = new int[256];
            int billboardCount = 0;
            int tileCount = 0;

            // Level records have variable length, so every record before the requested one is
            // parsed just to advance the stream. Counts are reset for each level, so only the last
            // record parsed survives.
            for (int currentLevel = 0; currentLevel <= level; currentLevel++) {
                int layoutByte = is.read();
                // An explicit layoutMode set by the remapping above takes priority over the value
                // stored in the file.
                if (currentLevel == level) {
                    if (layoutMode < 0) {
                        layoutMode = layoutByte;
                    }
                    if (layoutMode == 0) {
                        colorCode = 0xBAA4FF;
                    } else if (layoutMode == 1) {
                        colorCode = 0xBB8833;
                    } else {
                        colorCode = 0x9C72F4;
                    }
                    // The stored value is offset by 102, so a later reader sees 102, 103 or
                    // higher.
                    layoutMode += 102;
                }

                depth = is.read();
                if (depth < 0) depth += 256;

                int value = is.read();
                if (value > 127) value -= 256;

                billboardCount = 0;
                tileCount = 0;

                // Read map data
                int entry = 0;
                // Each tile is a height byte and a flag byte. The first tile's height is always 0,
                // and every later height is the byte read after the previous tile's flags. The
                // value 127 ends the level. Values of 60 and above other than 127 are billboard
                // markers attached to the current tile. The temporary buffers hold at most 64
                // tiles and 128 billboards.
                while (entry != 127) {
                    tempHeightMap[tileCount] = (byte) entry;
                    tempTileFlags[tileCount] = (byte) is.read();

                    entry = is.read();
                    if (entry > 127) entry -= 256;

                    while (entry >= 60 && entry != 127) {
                        int kind = 5;
                        if (entry == 61) {
                            kind = 6;
                        } else if (entry == 62) {
                            kind = 127;
                        }

                        // Billboards use two ints each. Word 0 is tile*256 + offset within the
                        // tile. Word 1 packs a signed byte in bits 24-31, the kind in bits 16-23
                        // and, for kinds 5 and 6, two more bytes in bits 8-15 and 0-7. Marker 62
                        // gives kind 127, which has no extra bytes.
                        tempBillboards[billboardCount + 1] = kind << 16;

                        value = is.read();
                        if (value < 0) value += 256;

                        tempBillboards[billboardCount + 0] = tileCount * 256 + value;
                        tempBillboards[billboardCount + 1] |= (is.read() & 0xFF) << 24;

                        if (kind > 4 && kind < 7) {
                            value = is.read();
                            if (value < 0) value += 256;
                            tempBillboards[billboardCount + 1] |= value << 8;

                            value = is.read();
                            if (value < 0) value += 256;
                            tempBillboards[billboardCount + 1] |= value;
                        }

                        entry = is.read();
                        if (entry > 127) entry -= 256;

                        billboardCount += 2;
                    }

                    tileCount++;
                }
            }

            // Copy data to final arrays
            heightMap = new byte[tileCount];
            tileFlags = new byte[tileCount];
            billboards = new int[billboardCount];

            if (!reverse) {
                // Normal orientation
                for (int i = 0; i < tileCount; i++) {
                    heightMap[i] = tempHeightMap[i];
                    tileFlags[i] = tempTileFlags[i];
                }
                for (int i = 0; i < billboardCount; i += 2) {
                    billboards[i + 0] = tempBillboards[i + 0];
                    billboards[i + 1] = tempBillboards[i + 1];
                }
            } else {
                // Reversed orientation
                for (int i = 0; i < tileCount; i++) {
                    // Reversing the track negates slopes and reverses tile order. The flags swap
                    // bits 0-2 with bits 5-7 and keep bits 3-4.
                    heightMap[i] = (byte) -tempHeightMap[tileCount - 1 - i];
                    tileFlags[i] = tileForce < 0 ?
                            (byte)((tempTileFlags[tileCount - 1 - i] & 7) << 5 |
                                    tempTileFlags[tileCount - 1 - i] & 24 |
                                    (tempTileFlags[tileCount - 1 - i] & 224) >> 5) :
                            (byte) tileForce;
                }
                for (int i = 0; i < billboardCount; i += 2) {
                    // The position is mirrored to tileCount*256 - pos. The pair order is also
                    // reversed so positions stay ascending.
                    billboards[billboardCount - 2 - (i - 0)] = tileCount * 256 - tempBillboards[i + 0];
                    // For kind 6 the mirrored top byte also subtracts the bits 8-15 value, not
                    // just the negated top byte.
                    if ((tempBillboards[i + 1] >> 16 & 0xFF) == 6) {
                        // Special reverse for billboards of type 6
                        billboards[billboardCount - 2 - (i - 1)] = -((tempBillboards[i + 1] >> 24) +
                                (tempBillboards[i + 1] >> 8 & 0xFF)) << 24 |
                                tempBillboards[i + 1] & 0xFFFFFF;
                    } else {
                        billboards[billboardCount - 2 - (i - 1)] = -(tempBillboards[i + 1] >> 24) << 24 |
                                tempBillboards[i + 1] & 0xFFFFFF;
                    }
                }
            }

            // Initialize billboard delay array
            billboardDelay = new int[billboards.length / 2];
            for (int i = 0; i < billboardDelay.length; i++) billboardDelay[i] = 0;

            // Clean up temporary arrays
            tempHeightMap = null;
            tempTileFlags = null;
            tempBillboards = null;
            System.gc();
            is.close();
            is = null;
        } catch (IOException e) {
            // Silently catch exceptions
        }

        // Initialize kart states (19 fields × 12 karts = 228)
        kartStates = new int[19 * 12];
        enemySlots = new int[12];
        nearOrder = new int[147 - 143];
        heroSlots = new int[147 - 143];

        int i = 0;
        while (i < 147 - 143) {
            nearOrder[i] = i;
            heroSlots[i] = i;
            enemySlots[i] = i;

            // levelHeights must already be filled before this method runs, and it must have at
            // least 106 entries.
            kartStates[i * 19 + 15] = -levelHeights[104 + 1] << 8;
            // The lateral start alternates between -depth/4 and +depth/4, in 8-bit fixed point.
            kartStates[i * 19 + 1] = -depth / 4 + depth / 2 * (i & 1) << 8;
            // Bit 1 of i staggers the grid: karts 0 and 1 start at 0, and karts 2 and 3 start at
            // 10240.
            kartStates[i * 19 + 8] = 5120 * (i & 2);
            // Track position is 16.16 fixed point in tiles, wrapped into the range [0,
            // tileCount<<16).
            kartStates[i * 19 + 3] = (kartStates[i * 19 + 8] + (heightMap.length << 16)) % (heightMap.length << 16);
            kartStates[i * 19 + 0] = (playerIndex + 0 + i) % 4;

            if (kartStates[i * 19 + 0] == 0) {
                // 98304 is 1.5 and 65536 is 1.0 in 16.16. The value depends on the character
                // (playerIndex+i)%4, and bit 13 is then set on top of it.
                kartStates[i * 19 + 9] = 98304;
            } else if (kartStates[i * 19 + 0] == 1) {
                kartStates[i * 19 + 9] = 65536;
            } else if (kartStates[i * 19 + 0] == 2) {
                kartStates[i * 19 + 9] = 65536;
            } else {
                kartStates[i * 19 + 9] = 98304;
            }

            kartStates[i * 19 + 9] |= 8192;

            kartStates[i * 19 + 6] =
                    kartStates[i * 19 + 10] =
                            kartStates[i * 19 + 11] =
                                    kartStates[i * 19 + 12] =
                                            kartStates[i * 19 + 18] = 0;

            kartStates[i * 19 + 17] = -1;
            i++;
        }

        // Sized as the active kart count plus one.
        bandValues = new int[(i) + 1];

        // Mark remaining slots 4-11 as inactive
        while (i < 12) {
            enemySlots[i] = i;
            // Integer.MIN_VALUE marks a slot as unused. Real positions are never negative.
            kartStates[i * 19 + 3] = Integer.MIN_VALUE;
            i++;
        }

        // Length of each acceleration table up to its first zero, times 64
        attackValues = new int[4];
        for (int idx = 0; idx < 4; idx++) {
            int di = 0;
            while (di < accelTables[idx].length) {
                if (accelTables[idx][di] == 0) break;
                di++;
            }
            // A table with no zero gives 65*64 = 4160.
            attackValues[idx] = di << 6;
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
        // The camera sits 5120/65536 of a tile behind kart 0. That position is wrapped twice, so a
        // start at 0 maps near the end of the track.
        int curidx = kartStates[(currentIndex) * 19 + 3] - 5120;
        if (curidx < 0) {
            curidx += heightMap.length << 16;
        }
        cameraPos = (curidx + (heightMap.length << 16)) % (heightMap.length << 16);
        cameraX = kartStates[currentIndex * 19 + 1];

        energyValue = 0;

        // Initialize backgrounds
        buildGradientImages();
        System.gc();
    }
}
