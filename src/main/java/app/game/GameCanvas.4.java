package app.game;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas {

    /*========== CONSTANTS ==========*/
    
    public static final int SCREEN_W = 176;
    public static final int SCREEN_H = 208;
    public static final int DRAW_DISTANCE = 12 << 3;
    
    /*========== VARIABLES ==========*/
    
    //BUFFERED DRAWING VARIABLES
    public Graphics screenGraphics;
    public Graphics bufferGraphics;
    
    public byte gameMode;
    public int gameState = 0;
    
    //ROAD TRANSITIONS / RENDERING
    public int roadWidth;
    public int topRow;
    public byte[] heightMap;
    public byte[] tileFlags;
    
    //ROAD ROWS
    public int[] rowLeft;
    public int[] rowScales;
    public int[] rowDepth;
    
    public int flatPoint;
    public int slopeStep;
    public int pageIndex;
    public int gameTicks;
    public int cameraX;
    public int cameraPos;
    public Random random;
    public Random effectRandom;
    public int pause;
    
    // 19 values per kart or road object; index 3 holds the track position
    public int[] kartStates;
    // kart and object slots, sorted by track position
    public int[] enemySlots;
    public int[] nearOrder;
    
    //OBSTACLES
    public int[] obstacleX;
    public int[] obstacleDepth;
    public int[] obstacleY;
    
    // pairs of ints: start position, then packed offset / kind / parameter / length
    public int[] markerList;
    public int[] objectManager;
    public int[] attackValues;
    
    
    /*========== METHODS ==========*/

    /*MAP DRAWING METHODS*/

    public void updateObjects()
    {
	for (int obj = 4; obj < 12; obj++)
	{
	    // 0x80000000 marks an empty slot; it is also the smallest int, so it sorts to the end of
	    // enemySlots.
	    if (kartStates[obj * 19 + 3] == 0x80000000)
		continue;
	    if (kartStates[obj * 19 + 0] == 142)
	    {
		// homing object: steer towards the nearest kart ahead of it, else towards the last kart
		int slot;
		for (slot = 0; slot < 12 && enemySlots[slot] != obj; slot++);
		// Walks back from the object's own slot to the nearest earlier slot holding a kart (index
		// below 4); enemySlots is sorted by descending track position, so earlier slots are ahead
		// on the track.
		for (slot--; slot >= 0 && enemySlots[slot] >= 4; slot--);
		if (slot < 0)
		{
		    // No kart ahead: falls back to the last kart slot in the whole order; slot stays -1
		    // only if no slot holds a kart.
		    for (slot = 11; slot >= 0 && enemySlots[slot] >= 4; slot--);
		}
		if (slot >= 0)
		{
		    if (kartStates[obj * 19 + 1] < kartStates[enemySlots[slot] * 19 + 1])
		    {
			// Lateral speed moves by 768 per tick and is held within -1536 .. 1536 (0xfffffa00 is
			// -1536).
			kartStates[obj * 19 + 4] += 768;
			if (kartStates[obj * 19 + 4] > 1536)
			    kartStates[obj * 19 + 4] = 1536;
		    } else
		    {
			kartStates[obj * 19 + 4] -= 768;
			if (kartStates[obj * 19 + 4] < -1536)
			    kartStates[obj * 19 + 4] = 0xfffffa00;
		    }
		} else
		{
		    kartStates[obj * 19 + 4] = 0;
		}
		kartStates[obj * 19 + 1] += kartStates[obj * 19 + 4];
		kartStates[obj * 19 + 8] += kartStates[obj * 19 + 6];
		// Wraps the position into 0 .. heightMap.length << 16; adding one track length first keeps
		// the remainder non-negative for one lap of negative overshoot.
		kartStates[obj * 19 + 3] = (kartStates[obj * 19 + 8] + (heightMap.length << 16)) % (heightMap.length << 16);
	    }
	    int kart;
	    // A kart is hit only when it has neither 0x4000 nor 0x4 set, the object is strictly within
	    // 2560 of its track position, and the object's lateral value lies strictly between the
	    // kart's minus 3328 and the kart's plus 3584 (13824 / 2 - 3328); the loop stops at the
	    // first kart that qualifies.
	    for (kart = 0; kart < 4 && ((kartStates[kart * 19 + 9] & 0x4004) != 0 || kartStates[obj * 19 + 3] <= (kartStates[kart * 19 + 3] - 2560) || kartStates[obj * 19 + 3] >= (kartStates[kart * 19 + 3] + 2560) || kartStates[obj * 19 + 1] >= (kartStates[kart * 19 + 1] - 3328 + 13824 / 2) || kartStates[obj * 19 + 1] <= (kartStates[kart * 19 + 1] - 3328)); kart++);
	    if (kart < 4)
	    {
		// The object is consumed on contact whether or not the hit is absorbed.
		kartStates[obj * 19 + 3] = 0x80000000;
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
		    kartStates[kart * 19 + 5] = 3328;
		}
	    }
	    if (kartStates[obj * 19 + 0] == 142 || kartStates[obj * 19 + 0] == 134)
	    {
		if (kartStates[obj * 19 + 10] > 0)
		    kartStates[obj * 19 + 10]--;
		if (kartStates[obj * 19 + 10] <= 0)
		{
		    // Distance ahead of the camera in whole units, wrapped around the lap; once the timer
		    // in index 10 runs out, objects more than 96 ahead are removed.
		    int dist = kartStates[obj * 19 + 3] - cameraPos >> 8;
		    if (dist < 0)
			dist += heightMap.length << 8;
		    if (dist > 96)
			kartStates[obj * 19 + 3] = 0x80000000;
		}
	    }
	}
    }
    
    public void drawScene()
    {
	int lineStart = 128;
	int lineLength = 32;
	int row;
	// Moves the line one lap forward when it lies entirely behind the camera, so it is found again
	// as the camera nears it on the next lap.
	if (lineStart < cameraPos >> 8 && lineStart + lineLength < cameraPos >> 8)
	    lineStart += heightMap.length << 8;
	if (lineStart > cameraPos >> 8)
	    lineLength = (lineLength << 8) - ((lineStart << 8) - cameraPos) / 3 >> 8;
	// checkered line across the road
	if (lineStart < rowDepth[topRow] % (heightMap.length << 8) && lineStart + lineLength >= rowDepth[208 - 1] % (heightMap.length << 8))
	{
	    for (row = topRow; row < 208 && rowDepth[row] > lineStart + lineLength; row++);
	    for (; row < 208 && rowDepth[row] >= lineStart; row++)
	    {
		screenGraphics.setColor(0xffffff);
		screenGraphics.drawLine(rowLeft[row], row, rowLeft[row] + rowScales[row], row);
		screenGraphics.setColor(0);
		// Starts on square 0 or 1 from depth so the checkers alternate row bands; the pattern
		// needs lineLength of at least 4 to avoid dividing by zero, otherwise a fixed start is
		// used.
		for (int square = lineLength > 3 ? (rowDepth[row] / (lineLength / 4)) & 1 : 0; square < 8; square += 2)
		    screenGraphics.drawLine(rowLeft[row] + ((rowScales[row] * square) >> 3), row, rowLeft[row] + ((rowScales[row] * (square + 1)) >> 3), row);

	    }

	}
	int lastMarker;
	// Finds the last marker starting within 96 units ahead; markerList is expected to be sorted by
	// start position.
	for (lastMarker = markerList.length - 2; lastMarker >= 0 && markerList[lastMarker] > (cameraPos >> 8) + 96; lastMarker -= 2);
	// track markers drawn as stripes on the road
	for (int marker = lastMarker; marker >= 0 && markerList[marker] + (markerList[marker + 1] & 0xff) > (cameraPos >> 8); marker -= 2)
	{
	    // Length 0 marks a sprite entry drawn in the later pass, not a stripe; objectManager holds
	    // a tick before which the marker stays hidden.
	    if ((markerList[marker + 1] & 0xff) == 0 || objectManager[marker >> 1] - gameTicks > 0)
		continue;
	    int start = markerList[marker];
	    // Offset is the signed top byte; the arithmetic shift keeps its sign.
	    int offset = markerList[marker + 1] >> 24;
	    int length = markerList[marker + 1] & 0xff;
	    int param = (markerList[marker + 1] >> 8) & 0xff;
	    if (start < cameraPos >> 8 && start + length < cameraPos >> 8)
		start += heightMap.length << 8;
	    if (start > cameraPos >> 8)
		length = (length << 8) - ((start << 8) - cameraPos) / 2 >> 8;
	    if (start >= rowDepth[topRow] || start + length < rowDepth[208 - 1])
		continue;
	    if ((markerList[marker + 1] & 0xff0000) == 0x50000)
	    {
		for (row = topRow; row < 208 && rowDepth[row] > start + length; row++);
		if (param == 0)
		{
		    screenGraphics.setColor(0);
		    for (; row < 208 && rowDepth[row] >= start + length / 4; row++)
			screenGraphics.drawLine(rowLeft[row], row, rowLeft[row] + rowScales[row], row);

		} else
		if (param == 1)
		{
		    for (; row < 208 && rowDepth[row] >= start + length / 4; row++)
		    {
			int shade = rowDepth[row] - (cameraPos >> 8);
			// Colour brightens with distance in all three channels from a base of 0xcf in blue.
			screenGraphics.setColor(0xcf + (shade >> 1 << 16 | shade >> 1 << 8 | shade >> 1));
			screenGraphics.drawLine(0, row, 176, row);
			int glint = (effectRandom.nextInt() & 0x3f) + 192;
			screenGraphics.setColor((glint << 16 | glint << 8 | 0xff));
			int glintX = effectRandom.nextInt() % 176;
			screenGraphics.drawLine(glintX, row, glintX, row);
		    }

		}
		for (; row < 208 && rowDepth[row] >= start; row++)
		{
		    int phase = rowDepth[row] - gameTicks * 4;
		    // Brightness ramps up over 16 units and down over the next 16, scrolling 4 units per
		    // tick; e.g. phase 5 gives 168, phase 21 gives 208.
		    int green = (phase & 0x10) == 0 ? 128 + ((phase & 0xf) << 3) : 248 - ((phase & 0xf) << 3);
		    screenGraphics.setColor((green << 8));
		    screenGraphics.drawLine(rowLeft[row], row, rowLeft[row] + rowScales[row], row);
		}

	    } else
	    {
		for (row = topRow; row < 208 && rowDepth[row] > start + length; row++);
		for (; row < 208 && rowDepth[row] >= start; row++)
		{
		    int lineX = rowLeft[row] + (rowScales[row] >> 1) + (offset * rowScales[row]) / roadWidth;
		    int lineWidth = (param * rowScales[row]) / roadWidth;
		    int phase = rowDepth[row] - gameTicks * 4;
		    int red = (phase & 0x10) == 0 ? 128 + ((phase & 0xf) << 3) : 248 - ((phase & 0xf) << 3);
		    screenGraphics.setColor((red << 16));
		    screenGraphics.drawLine(lineX, row, lineX + lineWidth, row);
		}

	    }
	}

	// roadside obstacles, placed from a seed per track cell
	int spacing = 42;
	// Tile flags 0x18 both set suppress all roadside obstacles, here and in both drawing passes.
	for (int n = 0; n < 6 && (tileFlags[0] & 0x18) != 24; n++)
	{
	    int cell = (cameraPos >> 8) / spacing + (n >> 1);
	    // Seeding by cell number gives each cell the same obstacle every frame, so placement is
	    // stable while the camera moves.
	    random.setSeed(cell);
	    int pos = cell * spacing + Math.abs(random.nextInt()) % spacing;
	    obstacleX[n] = pos << 8;
	    byte flags = tileFlags[(pos >> 8) % heightMap.length];
	    int side = Math.abs(random.nextInt()) % (roadWidth * 6 / 8);
	    if ((n & 1) == 0)
	    {
		// Even slots sit right of the road, odd slots mirror them on the left; the two share a
		// cell since n >> 1 pairs them.
		obstacleDepth[n] = side + (roadWidth / 2) + 36 << 8;
		if ((flags & 7) == 0 || (flags & 7) == 3)
		{
		    obstacleY[n] = 81;
		} else
		{
		    if ((flags & 7) == 2 || (flags & 7) == 4 || (flags & 7) == 5)
		    {
			obstacleY[n] = 95;
			obstacleX[n] = cell * spacing + (spacing >> 1) << 8;
			obstacleDepth[n] = (roadWidth / 2) + 36 + (((roadWidth / 2) + 36) >> 1) << 8;
		    } else
		    {
			obstacleY[n] = 74;
		    }
		}
	    } else
	    {
		obstacleDepth[n] = -side - ((roadWidth / 2) + 36) << 8;
		if ((flags & 224) == 0 || (flags & 224) == 96)
		{
		    obstacleY[n] = 81;
		} else
		{
		    if ((flags & 224) == 64 || (flags & 224) == 128 || (flags & 224) == 160)
		    {
			obstacleY[n] = 88;
			obstacleX[n] = cell * spacing + (spacing >> 1) << 8;
			obstacleDepth[n] = -((roadWidth / 2) + 36 + (((roadWidth / 2) + 36) >> 1) << 8);
		    } else
		    {
			obstacleY[n] = 74;
		    }
		}
		// Keeps each pair ordered by descending depth so the drawing pass, which walks obstacles
		// from index 5 down, meets them nearer-last.
		if (obstacleX[n] > obstacleX[n - 1])
		{
		    int swap = obstacleX[n];
		    obstacleX[n] = obstacleX[n - 1];
		    obstacleX[n - 1] = swap;
		}
	    }
	}

	// Sorts all 12 slots by descending track position (farthest first); the draw merge relies on
	// this order.
	for (int first = 0; first < 12; first++)
	{
	    for (int second = first + 1; second < 12; second++)
	    {
		if (kartStates[enemySlots[first] * 19 + 3] < kartStates[enemySlots[second] * 19 + 3])
		{
		    int swap = enemySlots[first];
		    enemySlots[first] = enemySlots[second];
		    enemySlots[second] = swap;
		}
	    }

	}

	for (int first = 0; first < 4; first++)
	{
	    for (int second = first + 1; second < 4; second++)
	    {
		if (kartStates[nearOrder[first] * 19 + 3] < kartStates[nearOrder[second] * 19 + 3])
		{
		    int swap = nearOrder[first];
		    nearOrder[first] = nearOrder[second];
		    nearOrder[second] = swap;
		}
	    }

	}

	// draw markers, karts and obstacles from the farthest to the nearest
	int slotIndex = 0;
	// Three sorted sources are merged by depth: markers (from lastMarker down), slots (from 0 up)
	// and obstacles (from 5 down); the farthest candidate is drawn first so nearer sprites
	// overdraw it.
	int obstacle = 5;
	int sprite;
	int depth;
	int source;
	int x;
	int height;
	while (lastMarker >= 0 && markerList[lastMarker] + (markerList[lastMarker + 1] & 0xff) > (cameraPos >> 8))
	{
	    if ((markerList[lastMarker + 1] & 0xff) == 0 && objectManager[lastMarker >> 1] - gameTicks <= 0)
	    {
		depth = markerList[lastMarker] << 8;
		x = (markerList[lastMarker + 1] >> 24) << 8;
		height = ((markerList[lastMarker + 1] >> 8) & 0xff) << 8;
		sprite = (markerList[lastMarker + 1] >> 16) & 0xff;
		source = 0;
		if (slotIndex < 12 && kartStates[enemySlots[slotIndex] * 19 + 3] < cameraPos + 96 * 256 && kartStates[enemySlots[slotIndex] * 19 + 3] >> 8 > depth)
		{
		    depth = kartStates[enemySlots[slotIndex] * 19 + 3];
		    x = kartStates[enemySlots[slotIndex] * 19 + 1];
		    height = kartStates[enemySlots[slotIndex] * 19 + 2];
		    sprite = kartStates[enemySlots[slotIndex] * 19 + 0];
		    source = 1;
		}
		if (obstacle >= 0 && obstacleX[obstacle] > depth && (tileFlags[0] & 0x18) != 24)
		{
		    depth = obstacleX[obstacle];
		    x = obstacleDepth[obstacle];
		    height = 0;
		    sprite = obstacleY[obstacle];
		    source = 2;
		}
		// Sprites 0 to 3 are karts and are drawn through drawVehicle by their slot.
		if (sprite <= 3 && sprite >= 0)
		{
		    drawVehicle(enemySlots[slotIndex]);
		} else
		{
		    // sprite 127 bobs up and down
		    if (sprite == 127)
		        if ((gameTicks & 4) == 0)
		            height += (1 + (gameTicks & 3)) << 8;
		        else
		            height += (5 - (gameTicks & 3)) << 8;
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

	while (obstacle >= 0 && (tileFlags[0] & 0x18) != 24)
	{
	    depth = obstacleX[obstacle];
	    x = obstacleDepth[obstacle];
	    height = 0;
	    sprite = obstacleY[obstacle];
	    source = 2;
	    if (slotIndex < 12 && kartStates[enemySlots[slotIndex] * 19 + 3] < cameraPos + 96 * 256 && kartStates[enemySlots[slotIndex] * 19 + 3] >> 8 > depth)
	    {
		depth = kartStates[enemySlots[slotIndex] * 19 + 3];
		x = kartStates[enemySlots[slotIndex] * 19 + 1];
		height = kartStates[enemySlots[slotIndex] * 19 + 2];
		sprite = kartStates[enemySlots[slotIndex] * 19 + 0];
		source = 1;
	    }
	    if (sprite <= 3 && sprite >= 0)
	    {
		drawVehicle(enemySlots[slotIndex]);
	    } else
	    {
		if (sprite == 127)
		    if ((gameTicks & 4) == 0)
		        height += (1 + (gameTicks & 3)) << 8;
		    else
		        height += (5 - (gameTicks & 3)) << 8;
		drawObject(x, height, depth, sprite);
	    }
	    if (source == 1)
		slotIndex++;
	    else
		obstacle--;
	}

	// Remaining slots are drawn until the first empty one; empty slots sort last.
	while (slotIndex < 12 && kartStates[enemySlots[slotIndex] * 19 + 3] != 0x80000000)
	{
	    sprite = kartStates[enemySlots[slotIndex] * 19 + 0];
	    if (sprite <= 3)
	    {
		drawVehicle(enemySlots[slotIndex]);
	    } else
	    {
		depth = kartStates[enemySlots[slotIndex] * 19 + 3];
		drawObject(kartStates[enemySlots[slotIndex] * 19 + 1], kartStates[enemySlots[slotIndex] * 19 + 2], depth, sprite);
	    }
	    slotIndex++;
	}
    }


    public void drawObject(int x, int height, int depth, int sprite)
    {
	int dist = depth - cameraPos >> 8;
	if (dist < 0)
	    dist += heightMap.length << 8;
	if (dist >= 96)
	    return;
	// Size class from distance, 0 to 6, selects a scaled sprite frame.
	int size = dist / 13;
	if (size < 0)
	    size = 0;
	else
	if (size > 6)
	    size = 6;
	int segment = (depth >> 16) % heightMap.length;
	// Perspective row: 208 at distance 0, e.g. 96 ahead gives 208 - 36480 / 608 = 148.
	int groundY = 208 - dist * 380 / (dist + 512);
	// Height shrinks linearly with distance, to zero at 112.
	int spriteY = groundY - ((height >> 8) - ((height >> 8) * dist) / (96 + 16));
	int lateral = x >> 8;
	int bend;
	// Curve offset grows quadratically with distance using the segment's curvature, then continues
	// from flatPoint with pageIndex and slopeStep; the result is scaled down by 1024.
	if (dist < flatPoint)
	    bend = ((dist + 1) * (dist * heightMap[segment])) / 2;
	else
	    bend = ((dist + 1 - flatPoint) * ((dist - flatPoint) * heightMap[segment])) / 2 + pageIndex + slopeStep * (dist - flatPoint);
	int screenX = 88 - (cameraX >> 8) + (bend >> 10);
	screenX += lateral - ((lateral * dist) / (96 + 16));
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
	int base = kart * 19;
	// Flag 0x4000 makes the kart blink by skipping odd ticks.
	if ((kartStates[base + 9] & 0x4000) != 0 && (gameTicks & 1) != 0)
	    return;
	int dist = kartStates[base + 3] - cameraPos >> 8;
	if (dist < 0)
	    dist += heightMap.length << 8;
	if (dist >= DRAW_DISTANCE)
	    return;
	int size = dist / 13;
	size--;
	// While pause counts, karts without 0x800 are drawn three size steps smaller, blinking in the
	// first and last 10 ticks of a 72-tick span.
	if (pause != 0 && (kartStates[base + 9] & 0x800) == 0 && (((72 - pause > 10 && pause > 10) || (gameTicks & 1) == 0)))
	    size += 3;
	if (size < 0)
	    size = 0;
	else
	if (size > 6)
	    size = 6;
	int segment = (kartStates[base + 3] >> 16) % heightMap.length;
	int groundY = 208 - dist * 380 / (dist + 512);
	int kartY = groundY - ((kartStates[base + 2] >> 8) - ((kartStates[base + 2] >> 8) * dist) / (96 + 16));
	int lateral = kartStates[base + 1] >> 8;
	int bend;
	if (dist < flatPoint)
	    bend = ((dist + 1) * (dist * heightMap[segment])) / 2;
	else
	    bend = ((dist + 1 - flatPoint) * ((dist - flatPoint) * heightMap[segment])) / 2 + pageIndex + slopeStep * (dist - flatPoint);
	int screenX = 88 - (cameraX >> 8) + (bend >> 10);
	screenX += lateral - ((lateral * dist) / (96 + 16));
	// Flag 0x4 without 0x8 shows a three-frame effect from index 10 instead of the kart; a
	// different frame set is used when tile flags 0x18 are both set.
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
	if (size < 1)
	{
	    // Lean is the steering value halved with rounding, held to -2 .. 2, and picks one of five
	    // kart frames.
	    int lean = (kartStates[base + 7] >> 8) + 1 >> 1;
	    if (lean < -2)
		lean = -2;
	    if (lean > 2)
		lean = 2;
	    int bounce = 0;
	    if (kartStates[base + 2] == 0)
	    {
		int shake = kartStates[base + 6] >> 9;
		if (shake != 0)
		{
		    if ((kartStates[base + 9] & 0x2) != 0)
			kartY += (random.nextInt() % shake) % 2;
		    bounce = (random.nextInt() % shake) % 2;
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
	    drawSprite(screenX, kartY + bounce, ((kartStates[base + 0] * 11) + (23) + 0 + 2) + lean + (size * 5), 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	    // the 0x1000 overlay blinks while its counter is near either end
	    if ((kartStates[base + 9] & 0x1000) != 0 && ((96 - kartStates[base + 12] > 10 && kartStates[base + 12] > 10) || (gameTicks & 1) == 0))
	    {
		drawSprite(screenX, kartY, 67 + size, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	    } else
	    {
		drawSprite(screenX, kartY, 1 + size, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	    }
	    if (kartStates[base + 6] != 0)
	    {
		// The blink interval shortens as speed in index 6 approaches the kart's attackValues
		// entry; it is held at least 1 to avoid dividing by zero.
		int interval = (attackValues[kartStates[base + 0]] - kartStates[base + 6]) >> 8;
		if (interval < 1)
		    interval = 1;
		if ((gameTicks / interval & 1) != 0)
		    drawSprite(screenX, kartY, 0 + size, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	    }
	    if ((kartStates[base + 9] & 0x1) != 0)
	    {
		if (kartStates[base + 7] > 0)
		    drawSprite(screenX, kartY, (8 + size) + (gameTicks % 3), 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
		else
		    drawSprite(screenX, kartY, (12 + size) + (gameTicks % 3), 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	    }
	    if ((kartStates[base + 9] & 0x2) != 0 && kartStates[base + 6] != 0)
	    {
		int interval = (attackValues[kartStates[base + 0]] - kartStates[base + 6]) >> 8;
		if (interval < 1)
		    interval = 1;
		if ((gameTicks / interval & 1) != 0)
		{
		    if ((gameTicks & 2) != 2)
			drawSprite(screenX, kartY, (8 + size) + (gameTicks % 3), 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
		    else
			drawSprite(screenX, kartY, (12 + size) + (gameTicks % 3), 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
		}
	    }
	    if ((kartStates[base + 9] & 0x6404) == 0x400 && (gameTicks & 1) == 0)
		drawSprite(screenX, kartY, 15 + size, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	} else
	{
	    drawSprite(screenX, groundY, 16 + size, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	    drawSprite(screenX, kartY, ((kartStates[base + 0] * 11) + (23) + 5 + -1) + size, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	    if ((kartStates[base + 9] & 0x1000) != 0)
	        drawSprite(screenX, kartY, 67 + size, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	    else
	        drawSprite(screenX, kartY, 1 + size, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	    if ((kartStates[base + 9] & 0x200) != 0 && size < 3 && (gameTicks & 1) == 0)
	        drawSprite(screenX, kartY, 15, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	}
	// crashed kart: jittering cloud over it
	if ((kartStates[base + 9] & 0x4) != 0 && (kartStates[base + 9] & 0x8) != 0)
	{
	    // Cloud frame alternates each tick but never passes 155.
	    int cloud = 149 + size + (gameTicks & 1);
	    if (cloud > 149 + 6)
		cloud = 149 + 6;
	    drawSprite(screenX + (effectRandom.nextInt() % 12), kartY + (effectRandom.nextInt() % 5), cloud, 0, screenGraphics, bufferGraphics, SCREEN_W, SCREEN_H);
	}
    }
}
