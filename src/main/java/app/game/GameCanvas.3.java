package app.game;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public class GameCanvas
extends FullCanvas {
    public Graphics screenGraphics;
    public Graphics bufferGraphics;
    public static final int[] ROW_OFFSETS = new int[]{0, 50, 70, 99};
    public int controlFlags;
    public int keyFlags;
    public int[] levelHeights;
    public int[] distances;
    public int depth;
    public byte[] heightMap;
    public byte[] tileFlags;
    public static final byte[][] bandTable = new byte[][]{{10, 20, 5, 35, 30}, {35, 25, 5, 15, 20}, {30, 20, 30, 15, 5}, {25, 20, 40, 10, 5}, {30, 25, 5, 30, 10}};
    public int[] bandValues;
    public int animFrame;
    public int pauseCount;
    public int currentIndex;
    public Random effectRandom;
    public int alertLevel;
    public int[] kartStates;
    public int[] enemySlots;
    public int[] nearOrder;
    public int[] heroSlots;
    public int[] billboards;
    public int[] billboardDelay;
    public int[] attackValues;
    public int[][] accelTables;
    public int[] headerValues;
    public int difficulty = 2;

    public void updateSprite(int index, int ai) {
        // each kart occupies 19 consecutive slots of kartStates
        int base = index * 19;
        if ((this.kartStates[base + 9] & 0x40) != 0) {
            // Only when the low-byte countdown reaches zero is the band fixed, bit 0x40 dropped
            // and bit 0x80 set.
            if ((this.kartStates[base + 16] & 0xFF) == 0) {
                this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFFFBF;
                this.kartStates[base + 9] = this.kartStates[base + 9] | 0x80;
                int i = 0;
                // Row 0..3 follows the kart's place in heroSlots; a kart not found there falls
                // through to row 4.
                while (i < 4 && this.heroSlots[i] != index) {
                    ++i;
                }
                // Karts driven by the AI always use row 4 of bandTable, whatever their heroSlots
                // position.
                if (ai != 0) {
                    i = 4;
                }
                byte top = 0;
                int loops = 0;
                while (loops < 5) {
                    if (bandTable[i][loops] > top) {
                        top = bandTable[i][loops];
                    }
                    ++loops;
                }
                // top is the largest weight in the chosen row, so val falls in 0..top-1; every row
                // has a weight of at least 10, so the modulus never divides by zero.
                int val = Math.abs(this.effectRandom.nextInt()) % top;
                loops = 0;
                // Collects every band whose weight exceeds val, so higher weights are picked more
                // often. For row 0 with val 12, bands 1, 3 and 4 qualify (20, 35, 30).
                for (int count = 0; count < 5; ++count) {
                    // A band qualifies only when its weight is strictly greater than val.
                    if (val >= bandTable[i][count]) continue;
                    this.bandValues[loops++] = count;
                }
                // loops is at least 1 here because the largest weight always beats val. The band
                // number goes in the high byte of slot 16, and the low byte is left as zero.
                this.kartStates[base + 16] = this.bandValues[Math.abs(this.effectRandom.nextInt()) % loops] << 8;
            } else {
                // The low byte of slot 16 counts down each frame. While it is non-zero, the band
                // in the high byte keeps moving forward by 1..3, wrapping modulo 5.
                this.kartStates[base + 16] = this.kartStates[base + 16] - 1;
                int top = (this.kartStates[base + 16] >> 8) + 1 + Math.abs(this.effectRandom.nextInt()) % 3;
                top %= 5;
                this.kartStates[base + 16] = this.kartStates[base + 16] & 0xFF;
                this.kartStates[base + 16] = this.kartStates[base + 16] | top << 8;
            }
        }
        // Slots 13 and 14 keep this frame's starting sideways and lengthwise positions. The
        // collision code further down reads them to tell which axis was already overlapping before
        // the move.
        this.kartStates[base + 13] = this.kartStates[base + 1];
        this.kartStates[base + 14] = this.kartStates[base + 3];
        if (ai == 0) {
            int i;
            if (this.kartStates[base + 6] <= 0) {
                this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFFFDF;
            }
            // Bit 0x20 latches acceleration. With flag 1 or 2 it only latches while speed is below
            // 1024.
            if ((this.controlFlags & 4) != 0 || (this.controlFlags & 3) != 0 && this.kartStates[base + 6] < 1024) {
                this.kartStates[base + 9] = this.kartStates[base + 9] | 0x20;
            } else if ((this.controlFlags & 8) != 0) {
                this.kartStates[base + 6] = this.kartStates[base + 6] - 128;
            }
            if ((this.controlFlags & 1) != 0) {
                this.kartStates[base + 4] = this.kartStates[base + 4] - headerValues[this.kartStates[base + 0] << 1];
            } else if ((this.controlFlags & 2) != 0) {
                this.kartStates[base + 4] = this.kartStates[base + 4] + headerValues[this.kartStates[base + 0] << 1];
            }
            // accelTables is indexed by speed >> 6, so a kart accelerates only while its speed is
            // non-negative and below 64 × the table length. Past the table end, speed stops
            // rising.
            if ((this.controlFlags & 8) == 0 && (this.kartStates[base + 9] & 0x20) != 0 && this.kartStates[base + 6] >= 0 && this.kartStates[base + 6] >> 6 < this.accelTables[this.kartStates[base + 0]].length) {
                i = base + 6;
                this.kartStates[i] = this.kartStates[i] + this.accelTables[this.kartStates[base + 0]][this.kartStates[base + 6] >> 6];
            }
            // Key 0x10 arms bit 0x100 only when an item is held (0x80). While alertLevel is
            // running, only the holder of 0x800 may arm it.
            if ((this.keyFlags & 0x10) != 0 && (this.kartStates[base + 9] & 0x80) != 0 && (this.alertLevel == 0 || (this.kartStates[base + 9] & 0x800) != 0)) {
                this.kartStates[base + 9] = this.kartStates[base + 9] | 0x100;
            }
        } else if ((this.kartStates[base + 9] & 0x4004) == 0) {
            int i;
            int mode = 0;
            int order = 0;
            int loopSlot = 0;
            int goal = this.kartStates[base + 1];
            // This branch runs only for karts with bit 0x8000 that are behind kart 0 (slot 8 below
            // kart 0's slot 8). They try to dodge the nearest kart ahead of them in enemySlots.
            if ((this.kartStates[base + 9] & 0x8000) != 0 && this.kartStates[base + 8] < this.kartStates[8]) {
                for (i = 0; i < 12; ++i) {
                    if (this.enemySlots[i] != index) continue;
                    break;
                }
                // Starting just ahead of this kart, the walk skips inactive karts (slot 3 ==
                // MIN_VALUE) that are also stopped (bit 4) and faster than this one.
                --i;
                while (i >= 0 && this.kartStates[this.enemySlots[i] * 19 + 3] == Integer.MIN_VALUE && (this.kartStates[this.enemySlots[i] * 19 + 9] & 4) != 0 && this.kartStates[base + 6] < this.kartStates[this.enemySlots[i] * 19 + 6]) {
                    --i;
                }
                // Targets only a type-134 kart within 15360+2560 ahead and within a widened
                // sideways overlap window.
                if (i >= 0 && this.kartStates[(loopSlot = this.enemySlots[i]) * 19 + 0] == 134 && this.kartStates[base + 8] + 15360 > this.kartStates[loopSlot * 19 + 8] - 2560 && this.kartStates[base + 1] - 3328 - 3456 < this.kartStates[loopSlot * 19 + 1] - 3328 + 6912 && this.kartStates[base + 1] - 3328 + 6912 + 3456 > this.kartStates[loopSlot * 19 + 1] - 3328) {
                    order = 1;
                    if (this.kartStates[base + 1] < this.kartStates[loopSlot * 19 + 1]) {
                        // The goal is two kart widths (2 × 6912) to the side. If that lands within
                        // 24 units of the track edge (depth/2), the other side is used instead.
                        goal = this.kartStates[loopSlot * 19 + 1] - 6912 - 6912;
                        if (goal >> 8 < -(this.depth / 2) + 24) {
                            goal = this.kartStates[loopSlot * 19 + 1] + 6912 + 6912;
                        }
                    } else {
                        goal = this.kartStates[loopSlot * 19 + 1] + 6912 + 6912;
                        if (goal >> 8 > this.depth / 2 - 24) {
                            goal = this.kartStates[loopSlot * 19 + 1] - 6912 - 6912;
                        }
                    }
                }
                if (order == 0) {
                    // billboards is scanned backwards in pairs to find the last object no further
                    // than 15360 ahead. That relies on the positions being sorted ascending.
                    i = this.billboards.length - 2;
                    while (i >= 0 && this.billboards[i] > this.kartStates[base + 3] + 15360 >> 8) {
                        i -= 2;
                    }
                    if (i >= 0 && this.billboardDelay[i >> 1] - this.animFrame <= 0 && this.billboards[i] > this.kartStates[base + 3] >> 8) {
                        int objectX = this.billboards[i + 1] >> 24 << 8;
                        if ((this.billboards[i + 1] >> 16 & 0xFF) == 6) {
                            // Type 6 objects steer toward their centre: bits 8..15 hold the width,
                            // and >>1 & 0x7F80 gives width×256/2.
                            goal = objectX + (this.billboards[i + 1] >> 1 & 0x7F80);
                            order = 1;
                        } else if ((this.billboards[i + 1] >> 16 & 0xFF) == 127) {
                            goal = objectX;
                            order = 1;
                        }
                    }
                }
            }
            // If no obstacle or object was chosen, avoid or chase the next kart ahead in
            // nearOrder.
            if (order == 0) {
                for (i = 0; i < 4; ++i) {
                    if (this.nearOrder[i] != index) continue;
                    break;
                }
                --i;
                while (i >= 0 && (this.kartStates[this.nearOrder[i] * 19 + 9] & 4) != 0 && this.kartStates[base + 6] < this.kartStates[this.nearOrder[i] * 19 + 6]) {
                    --i;
                }
                if (i >= 0) {
                    loopSlot = this.nearOrder[i];
                    if ((this.kartStates[base + 9] & 0x800) == 0) {
                        if (this.kartStates[base + 8] + 15360 > this.kartStates[loopSlot * 19 + 8] - 2560 && this.kartStates[base + 1] - 3328 - 3456 < this.kartStates[loopSlot * 19 + 1] - 3328 + 6912 && this.kartStates[base + 1] - 3328 + 6912 + 3456 > this.kartStates[loopSlot * 19 + 1] - 3328) {
                            order = 1;
                            if (this.kartStates[base + 1] < this.kartStates[loopSlot * 19 + 1]) {
                                goal = this.kartStates[loopSlot * 19 + 1] - 6912 - 6912;
                                if (goal >> 8 < -(this.depth / 2) + 24) {
                                    goal = this.kartStates[loopSlot * 19 + 1] + 6912 + 6912;
                                }
                            } else {
                                goal = this.kartStates[loopSlot * 19 + 1] + 6912 + 6912;
                                if (goal >> 8 > this.depth / 2 - 24) {
                                    goal = this.kartStates[loopSlot * 19 + 1] - 6912 - 6912;
                                }
                            }
                        }
                    } else if (loopSlot != 0 && this.kartStates[base + 8] + 15360 > this.kartStates[loopSlot * 19 + 8] - 2560) {
                        order = 1;
                        goal = this.kartStates[loopSlot * 19 + 1];
                    }
                }
            }
            if (order == 0 && (this.kartStates[base + 9] & 0x10000) != 0) {
                // Looks ahead to the curve at the current or the next track segment (one segment
                // is 65536 units) and aims for the outer edge on sharp bends (|height| > 9).
                if ((this.kartStates[base + 8] & 0xFF00) < 32768) {
                    if (this.heightMap[(this.kartStates[base + 8] >> 16) % this.heightMap.length] > 9) {
                        goal = this.depth / 2 - 36 << 8;
                    } else if (this.heightMap[(this.kartStates[base + 8] >> 16) % this.heightMap.length] < -9) {
                        goal = - (this.depth / 2 - 36) << 8;
                    }
                } else if (this.heightMap[(this.kartStates[base + 8] + 65536 >> 16) % this.heightMap.length] > 9) {
                    goal = this.depth / 2 - 36 << 8;
                } else if (this.heightMap[(this.kartStates[base + 8] + 65536 >> 16) % this.heightMap.length] < -9) {
                    goal = - (this.depth / 2 - 36) << 8;
                }
                if (this.kartStates[base + 6] != 0) {
                    // predict is the number of frames left to reach the half-segment mark at the
                    // current speed. Steering is spread over those frames, e.g. 16384 left at
                    // speed 2048 gives 8.
                    int predict = (32768 - (this.kartStates[base + 8] & 0x7FFF)) / this.kartStates[base + 6];
                    if (predict != 0) {
                        this.kartStates[base + 4] = this.kartStates[base + 4] + (goal - this.kartStates[base + 1]) / predict;
                    }
                }
                // Resetting goal to the current position stops the generic steering below from
                // adding a second correction.
                goal = this.kartStates[base + 1];
            }
            // Karts more than 24 units beyond either edge steer back toward the middle even with
            // no goal.
            if (goal < this.kartStates[base + 1] || this.kartStates[base + 1] >> 8 > this.depth / 2 - 24) {
                this.kartStates[base + 4] = this.kartStates[base + 4] - headerValues[this.kartStates[base + 0] << 1];
            } else if (goal > this.kartStates[base + 1] || this.kartStates[base + 1] >> 8 < -(this.depth / 2) + 24) {
                this.kartStates[base + 4] = this.kartStates[base + 4] + headerValues[this.kartStates[base + 0] << 1];
            }
            // mode is always 0 here, so AI karts accelerate whenever the accelTables bounds allow.
            if ((mode == 0 || mode == 1 && this.kartStates[base + 6] < 1024) && this.kartStates[base + 6] >= 0 && this.kartStates[base + 6] >> 6 < this.accelTables[this.kartStates[base + 0]].length) {
                int n = base + 6;
                this.kartStates[n] = this.kartStates[n] + this.accelTables[this.kartStates[base + 0]][this.kartStates[base + 6] >> 6];
            }
            // Roughly 7/8 of frames pass the random test. An AI kart with no target (slot 17 ==
            // -1) fires its held item.
            if (this.kartStates[base + 17] == -1 && Math.abs(this.effectRandom.nextInt()) > 268435456 && (this.kartStates[base + 9] & 0x80) != 0 && (this.alertLevel == 0 || (this.kartStates[base + 9] & 0x800) != 0)) {
                this.kartStates[base + 9] = this.kartStates[base + 9] | 0x100;
            }
        }
        // Bits 0x2000 and 0x4000 freeze all motion.
        if ((this.kartStates[base + 9] & 0x6000) != 0) {
            this.kartStates[base + 6] = 0;
            this.kartStates[base + 5] = 0;
            this.kartStates[base + 4] = this.kartStates[base + 6];
        }
        // The item fires only when 0x100 is set and 0x2000/0x4000 are clear. The effect depends on
        // the stored band: 0 boosts, 2 takes alert ownership, 3 shields, and 1 or 4 spawn a
        // projectile.
        if ((this.kartStates[base + 9] & 0x6100) == 256) {
            this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFFE7F;
            if (this.kartStates[base + 16] >> 8 == 0) {
                this.kartStates[base + 9] = this.kartStates[base + 9] | 0x200;
                this.kartStates[base + 11] = 48;
            } else if (this.kartStates[base + 16] >> 8 == 2) {
                // Only one of karts 0..3 may hold 0x800 at a time.
                for (int i = 0; i < 4; ++i) {
                    this.kartStates[i * 19 + 9] = this.kartStates[i * 19 + 9] & 0xFFFFF7FF;
                }
                this.kartStates[base + 9] = this.kartStates[base + 9] | 0x800;
                this.alertLevel = 72;
                if (index != this.currentIndex && this.pauseCount == 0) {
                    this.playSound((byte)2, 1, ROW_OFFSETS[this.difficulty], 1);
                }
            } else if (this.kartStates[base + 16] >> 8 == 3) {
                this.kartStates[base + 9] = this.kartStates[base + 9] | 0x1000;
                this.kartStates[base + 12] = 96;
                if (index == this.currentIndex && this.pauseCount == 0) {
                    this.playSound((byte)2, 1, ROW_OFFSETS[this.difficulty], 1);
                }
            } else if (this.kartStates[base + 16] >> 8 == 1 || this.kartStates[base + 16] >> 8 == 4) {
                int unused;
                // Projectiles live in slots 4..11; a free slot is marked by MIN_VALUE in slot 3.
                // When all are in use, nothing spawns.
                for (unused = 4; unused < 12 && this.kartStates[unused * 19 + 3] != Integer.MIN_VALUE; ++unused) {
                }
                if (unused < 12) {
                    this.kartStates[unused * 19 + 1] = this.kartStates[base + 1];
                    this.kartStates[unused * 19 + 2] = this.kartStates[unused * 19 + 4] = this.kartStates[unused * 19 + 5] = this.kartStates[unused * 19 + 6] = this.kartStates[unused * 19 + 9] = this.kartStates[unused * 19 + 10] = this.kartStates[unused * 19 + 11] = this.kartStates[unused * 19 + 12] = this.kartStates[unused * 19 + 13] = this.kartStates[unused * 19 + 14] = this.kartStates[unused * 19 + 15] = this.kartStates[unused * 19 + 16] = 0;
                    int distOrigin = 0;
                    if (this.kartStates[base + 16] >> 8 == 4) {
                        this.kartStates[unused * 19 + 0] = 134;
                        this.kartStates[unused * 19 + 10] = 360;
                        distOrigin = - 3072;
                    } else {
                        this.kartStates[unused * 19 + 0] = 142;
                        this.kartStates[unused * 19 + 10] = 72;
                        this.kartStates[unused * 19 + 2] = 256;
                        this.kartStates[unused * 19 + 6] = 3584;
                        distOrigin = 3072;
                    }
                    // The spawn is offset 3072 from the owner and wrapped into 0..track length,
                    // where the track length is heightMap.length × 65536.
                    this.kartStates[unused * 19 + 8] = (distOrigin += this.kartStates[base + 3]) < 0 ? distOrigin + (this.heightMap.length << 16) : distOrigin;
                    this.kartStates[unused * 19 + 3] = (this.kartStates[unused * 19 + 8] + (this.heightMap.length << 16)) % (this.heightMap.length << 16);
                }
            }
        }
        // Clears the per-frame bits 0x1, 0x2, 0x10 and 0x400, plus 0x100 (already consumed above).
        this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFFBEC;
        if ((this.kartStates[base + 9] & 0x1000) != 0) {
            int n = base + 12;
            this.kartStates[n] = this.kartStates[n] - 1;
            if (this.kartStates[base + 12] < 0) {
                this.kartStates[base + 12] = 0;
                this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFEFFF;
            }
        }
        if ((this.kartStates[base + 9] & 0x4000) != 0) {
            int n = base + 10;
            this.kartStates[n] = this.kartStates[n] - 1;
            if (this.kartStates[base + 10] < 0) {
                this.kartStates[base + 10] = 0;
                this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFBFFF;
            }
        }
        if ((this.kartStates[base + 9] & 4) == 0) {
            byte check = this.tileFlags[(this.kartStates[base + 3] >> 16) % this.heightMap.length];
            // A kart beyond the edge by 3072 falls off only where tileFlags marks that side as
            // open. The left side is checked against bits 0xE0 == 32 and the right side against
            // bits 0x07 == 1.
            if (this.kartStates[base + 1] < - (this.depth << 7) - 3072 && (check & 0xE0) == 32 || this.kartStates[base + 1] > (this.depth << 7) + 3072 && (check & 7) == 1) {
                this.kartStates[base + 10] = 0;
                this.kartStates[base + 6] = 0;
                this.kartStates[base + 4] = this.kartStates[base + 6];
                this.kartStates[base + 9] = this.kartStates[base + 9] | 4;
                if (index == this.currentIndex && this.pauseCount == 0) {
                    this.playSound((byte)2, 1, ROW_OFFSETS[this.difficulty], 1);
                }
            }
        } else {
            this.kartStates[base + 6] = 0;
            this.kartStates[base + 4] = this.kartStates[base + 6];
            this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFEDEF;
            // After a fall (bit 4 without 8), the kart respawns centred after 7 frames. A crash
            // with 8 set waits until it lands (slot 2 == 0) and slot 10 exceeds 2.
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
            int n = base + 10;
            this.kartStates[n] = this.kartStates[n] + 1;
        }
        // Rubber-banding: other karts slow down when more than 24576 ahead of kart 0 and speed up
        // when behind it, drifting toward about 2048.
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
            // The boost bit 0x200 holds speed fixed while it counts down; kart 0 boosts at 3584
            // and decrements by 1 instead of 2.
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
            if (this.kartStates[base + 6] > this.attackValues[this.kartStates[base + 0]]) {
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
        // Sideways speed is capped at 4× forward speed, then damped by a quarter each frame, then
        // capped by the kart type's limit.
        if (Math.abs(this.kartStates[base + 4]) > this.kartStates[base + 6] * 4) {
            this.kartStates[base + 4] = this.kartStates[base + 4] < 0 ? - this.kartStates[base + 6] * 4 : this.kartStates[base + 6] * 4;
        }
        this.kartStates[base + 4] = this.kartStates[base + 4] - (this.kartStates[base + 4] >> 2);
        if (Math.abs(this.kartStates[base + 4]) > headerValues[(this.kartStates[base + 0] << 1) + 1]) {
            this.kartStates[base + 4] = this.kartStates[base + 4] < 0 ? - headerValues[(this.kartStates[base + 0] << 1) + 1] : headerValues[(this.kartStates[base + 0] << 1) + 1];
        }
        // Curves push karts outward in proportion to speed. The push is halved, like the steering,
        // for non-owners during an alert.
        int curvePush = this.heightMap[(this.kartStates[base + 3] >> 16) % this.heightMap.length] * this.kartStates[base + 6] / 16;
        if ((this.kartStates[base + 9] & 0x800) == 0 && this.alertLevel != 0) {
            this.kartStates[base + 1] = this.kartStates[base + 1] + (this.kartStates[base + 4] >> 1);
            curvePush >>= 1;
        } else {
            this.kartStates[base + 1] = this.kartStates[base + 1] + this.kartStates[base + 4];
        }
        this.kartStates[base + 7] = this.kartStates[base + 4];
        // AI karts with 0x20000 ignore the curve push and only record it in slot 7 when not
        // steering.
        if (ai != 0 && (this.kartStates[base + 9] & 0x20000) != 0) {
            if (this.kartStates[base + 4] == 0) {
                this.kartStates[base + 7] = curvePush;
            }
        } else {
            this.kartStates[base + 1] = this.kartStates[base + 1] - curvePush;
        }
        // The sideways position is clamped to 36 units past the half width, and any velocity
        // pointing further out is zeroed.
        if (Math.abs(this.kartStates[base + 1]) > (this.depth / 2 + 36 << 8)) {
            if (this.kartStates[base + 1] > 0) {
                this.kartStates[base + 1] = this.depth / 2 + 36 << 8;
                if (this.kartStates[base + 4] > 0) {
                    this.kartStates[base + 4] = 0;
                }
            } else {
                this.kartStates[base + 1] = - (this.depth / 2 + 36 << 8);
                if (this.kartStates[base + 4] < 0) {
                    this.kartStates[base + 4] = 0;
                }
            }
        }
        // Skidding on the ground (bit 1) when the curve push exceeds half the steering and the
        // steering is above twice the turn rate.
        if (this.kartStates[base + 2] == 0 && (curvePush > 0 && this.kartStates[base + 4] > headerValues[this.kartStates[base + 0] << 1] << 1 && curvePush > this.kartStates[base + 4] >> 1 || curvePush < 0 && this.kartStates[base + 4] < - (headerValues[this.kartStates[base + 0] << 1] << 1) && curvePush < this.kartStates[base + 4] >> 1)) {
            this.kartStates[base + 9] = this.kartStates[base + 9] | 1;
            this.kartStates[base + 6] = this.kartStates[base + 6] - 64;
        }
        if (Math.abs(this.kartStates[base + 1] >> 7) > this.depth) {
            this.kartStates[base + 9] = this.kartStates[base + 9] | 2;
            if (this.kartStates[base + 6] > 768) {
                this.kartStates[base + 6] = this.kartStates[base + 6] - 128;
            }
        }
        if (this.kartStates[base + 6] < 0) {
            this.kartStates[base + 6] = 0;
        }
        // Gravity of 768 per frame acts on height; landing bounces back at half the vertical
        // speed.
        this.kartStates[base + 5] = this.kartStates[base + 5] - 768;
        int n = base + 2;
        this.kartStates[n] = this.kartStates[n] + this.kartStates[base + 5];
        if (this.kartStates[base + 2] < 0) {
            this.kartStates[base + 2] = 0;
            this.kartStates[base + 5] = - this.kartStates[base + 5] / 2;
        }
        if (this.kartStates[base + 2] <= 0 && (this.kartStates[base + 9] & 0x800) == 0 && this.alertLevel != 0) {
            this.kartStates[base + 8] = this.kartStates[base + 8] + (this.kartStates[base + 6] >> 1);
        } else {
            this.kartStates[base + 8] = this.kartStates[base + 8] + this.kartStates[base + 6];
        }
        // Slot 8 is the unwrapped distance; slot 3 is the same value wrapped to one lap. The lap
        // length is added first so negative values wrap correctly.
        this.kartStates[base + 3] = (this.kartStates[base + 8] + (this.heightMap.length << 16)) % (this.heightMap.length << 16);
        // track objects: pairs of (position, packed x / type / width) sorted by position
        int i;
        for (i = this.billboards.length - 2; i >= 0 && this.billboards[i] > this.kartStates[base + 3] + 2560 >> 8; i -= 2) {
        }
        // Checks every object whose span, from position to position+width, lies within ±2560 of
        // the kart. The scan stops at the first side hit.
        for (; i >= 0 && this.billboards[i] + (this.billboards[i + 1] & 0xFF) > this.kartStates[base + 3] - 2560 >> 8; i -= 2) {
            if (this.billboardDelay[i >> 1] - this.animFrame <= 0) {
                int right = this.billboards[i + 1] >> 24 << 8;
                int sign = this.billboards[i + 1] >> 16 & 0xFF;
                int left;
                if (sign == 5) {
                    right = - this.depth / 2 << 8;
                    left = this.depth << 8;
                } else if (sign == 6) {
                    left = (this.billboards[i + 1] >> 8 & 0xFF) << 8;
                } else {
                    left = this.levelHeights[sign] << 8;
                }
                if (sign == 5) {
                    // Type 5 spans the full width. A grounded kart in its first quarter is
                    // launched (speed ≥ 2560, vertical 3328); otherwise it crashes against it.
                    if (this.kartStates[base + 1] - 3328 < right + left && this.kartStates[base + 1] - 3328 + 6912 > right && this.kartStates[base + 2] == 0 && this.kartStates[base + 3] >> 8 < this.billboards[i] + (this.billboards[i + 1] & 0xFF) / 4) {
                        if (this.kartStates[base + 6] < 2560) {
                            this.kartStates[base + 6] = 2560;
                        }
                        this.kartStates[base + 5] = 3328;
                    } else if (this.kartStates[base + 2] == 0) {
                        if ((this.kartStates[base + 9] & 4) == 0) {
                            if (this.kartStates[base + 3] >> 8 < this.billboards[i] + (this.billboards[i + 1] & 0xFF) / 4) {
                                this.kartStates[base + 3] = this.billboards[i] + (this.billboards[i + 1] & 0xFF) / 4 << 8;
                                this.kartStates[base + 8] = this.kartStates[base + 8] / (this.heightMap.length << 16) * (this.heightMap.length << 16) + this.kartStates[base + 3];
                            }
                            this.kartStates[base + 10] = 0;
                            this.kartStates[base + 6] = 0;
                            this.kartStates[base + 4] = this.kartStates[base + 6];
                            this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFEDE7;
                            this.kartStates[base + 9] = this.kartStates[base + 9] | 4;
                            if (index == this.currentIndex && this.pauseCount == 0) {
                                this.playSound((byte)2, 1, ROW_OFFSETS[this.difficulty], 1);
                            }
                        } else {
                            this.kartStates[base + 6] = 0;
                            this.kartStates[base + 4] = this.kartStates[base + 6];
                            if (this.kartStates[base + 10] > 6) {
                                this.kartStates[base + 3] = (this.billboards[i] + (this.billboards[i + 1] & 0xFF) << 8) + 2560 + 2560;
                                this.kartStates[base + 8] = this.kartStates[base + 8] / (this.heightMap.length << 16) * (this.heightMap.length << 16) + this.kartStates[base + 3];
                                this.kartStates[base + 1] = 0;
                                this.kartStates[base + 9] = this.kartStates[base + 9] & 0xFFFFFFFB;
                                this.kartStates[base + 9] = this.kartStates[base + 9] | 0x4000;
                                this.kartStates[base + 10] = 12;
                            }
                            int n2 = base + 10;
                            this.kartStates[n2] = this.kartStates[n2] + 1;
                        }
                    }
                } else if (this.kartStates[base + 1] - 3328 < right + left && this.kartStates[base + 1] - 3328 + 6912 > right) {
                    if (sign == 6) {
                        if (this.kartStates[base + 2] == 0) {
                            this.kartStates[base + 6] = 4096;
                            this.kartStates[base + 9] = this.kartStates[base + 9] | 0x400;
                        }
                        break;
                    }
                    // Item boxes give an item only to karts holding none (0x40 and 0x80 both
                    // clear). The box then hides for 48 frames.
                    if (sign == 127 && (this.kartStates[base + 9] & 0xC0) == 0) {
                        this.billboardDelay[i >> 1] = this.animFrame + 48;
                        this.kartStates[base + 9] = this.kartStates[base + 9] | 0x40;
                        this.kartStates[base + 16] = 12;
                        if (index == this.currentIndex && this.pauseCount == 0) {
                            this.playSound((byte)1, 1, ROW_OFFSETS[this.difficulty], 1);
                        }
                    }
                    break;
                }
            }
        }
        // Each pair is tested once, by the higher index against each lower one. Karts with bits
        // 0x4 or 0x4000 take no part.
        for (int other = 0; other < index; ++other) {
            if ((this.kartStates[base + 9] & 0x4004) == 0 && (this.kartStates[other * 19 + 9] & 0x4004) == 0 && this.kartStates[base + 3] + 2560 > this.kartStates[other * 19 + 3] - 2560 && this.kartStates[base + 3] - 2560 < this.kartStates[other * 19 + 3] + 2560 && this.kartStates[base + 1] - 3328 < this.kartStates[other * 19 + 1] - 3328 + 6912 && this.kartStates[base + 1] - 3328 + 6912 > this.kartStates[other * 19 + 1] - 3328) {
                if (this.alertLevel != 0 && (this.kartStates[base + 9] & 0x800) != (this.kartStates[other * 19 + 9] & 0x800)) {
                    if ((this.kartStates[base + 9] & 0x800) != 0) {
                        // The second clause always holds when the first does, so a shielded target
                        // simply loses its shield while the attacker crashes.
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
                    if ((hit & 1) != 0) {
                        if (this.kartStates[base + 3] > this.kartStates[other * 19 + 3]) {
                            this.kartStates[other * 19 + 6] = this.kartStates[base + 6] - 128;
                            // A lengthwise hit pushes the rear kart back to exactly two
                            // half-lengths plus 2 behind. Its speed drops to the front kart's
                            // speed minus 128, floored at 0.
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
                    if ((hit & 2) != 0) {
                        // A sideways hit transfers the faster sideways speed: 4× to non-player
                        // karts and 1× to kart 0. The hitter rebounds at half, and the two are
                        // separated by a kart width plus 2.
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
}
