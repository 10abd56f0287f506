package app.game;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCanvas
{	public int stateTicks = 0;
	public Graphics drawGraphics;
	public Graphics screenGraphics;
	public Player[] players;
	public byte soundId;
	public int frameCounter = 0;
	public int vibraSetting = 0;
	public static Font font;
	public static int maxTextWidth;
	public int screenMode;
	public int[] inputQueue;
	public int[] inputTimes;
	public int keysHeld;
	public int keyTimer;
	public int keysPressed;
	public int keyCode;
	public int keyTapCount;
	public StringBuffer[] languageTexts;
	public StringBuffer[] texts;
	public int[] positions;
	public int[] sizes;
	public int soundSetting = 1;
	public int[] cells;
	public int[] cellStates;
	public int[] cellTimers;
	public int newGame = 1;
	public int lastLevel = 0;
	public int progress = 0;
	public int areaWidth;
	public int areaHeight;
	public Random shakeRandom;
	public Random gameRandom;
	public int levelSetting = 2;
	public int musicSetting = 0;
	public byte menuPhase = 0;
	public byte extraSetting = 0;
	public byte menuId = 1;
	public byte menuTransition = 0;
	public int transitionStep = 0;
	public int selectedItem = 1;
	public int menuTop = 0;
	public int itemCount = 0;
	public int[] itemPos;
	public int[] drawnPos;
	public Image[] itemImages;
	public int[] itemSize;
	public int[] menuSelection;
	public int slideDirection = 2;
	public int[] itemStartPos;
	public int scrollY;
	public int scrollTarget;
	public int[] timers;
	public byte[] flags;
	public int[] stageOrder;
	public int cursorIndex;
	public StringBuffer inputText;
	public int lastKeyTick;
	public int lastKey;
	public int round = 1;
	public int stage = 0;
	public int[] stageScores;
	public int pendingRank = 0;
	public int credits;
	public char[] playerName;
	public byte[][] tableLevels;
	public char[][][] tableNames;
	public int[][] tableScores;
	private GameMidlet app;
	public boolean hidden = false;

	// Bit 0: settings record valid, bit 1: high score record valid, bit 2: progress record valid
	public int validRecords()
	{	int valid = 0;
		// Every record stores its own total length as the first int, so a record is valid only
		// when that int matches the size this class writes: 9, 487 or 32 bytes.
		byte[] settings = readRecord("S0", 0);
		if (settings != null && readInt(settings, 0) == 9)
		{	valid |= 1;
		}
		byte[] scores = readRecord("S1", 0);
		if (scores != null && readInt(scores, 0) == 487)
		{	valid |= 2;
		}
		byte[] saved = readRecord("S2", 0);
		if (saved != null && readInt(saved, 0) == 32)
		{	valid |= 4;
		}
		return valid;
	}

	public void saveSettings()
	{	byte[] bs = new byte[9];
		// Each setting is stored in one signed byte, so only values from -128 to 127 come back
		// unchanged.
		bs[4] = (byte) soundSetting;
		bs[7] = (byte) levelSetting;
		bs[6] = (byte) musicSetting;
		bs[5] = (byte) vibraSetting;
		bs[8] = extraSetting;
		writeInt(9, bs, 0);
		// The length marker is written before the record, so a short write leaves a record that
		// still looks valid; overwriting the first 4 bytes with 0 makes validRecords reject it.
		if (writeRecord("S0", 0, 9, bs) != 9)
		{	// Mark the record as invalid when it could not be written whole
			writeInt(0, bs, 0);
			writeRecord("S0", 0, 4, bs);
		}
	}

	public void loadSettings()
	{	byte[] bs = readRecord("S0", 0);
		if (bs != null && (validRecords() & 1) != 0)
		{	soundSetting = bs[4];
			levelSetting = bs[7];
			musicSetting = bs[6];
			vibraSetting = bs[5];
			extraSetting = bs[8];
		} else
		{	soundSetting = 1;
			levelSetting = 1;
			musicSetting = 1;
			vibraSetting = 0;
		}
	}

	public void saveHighScores()
	{	byte[] bs = new byte[487];
		for (int i = 0; i < 3; i++)
		{	bs[4 + i] = (byte) playerName[i];
		}
		int entry = 0;
		for (int table = 0; table < 12; table++)
		{	for (int rank = 0; rank < 5; rank++)
			{	writeInt(tableScores[table][rank], bs, 7 + 4 * rank + table * 4 * 5);
				bs[427 + entry] = tableLevels[table][rank];
				for (int c = 0; c < 3; c++)
				{	bs[247 + entry * 3 + c] = (byte) tableNames[table][rank][c];
				}
				entry++;
			}
		}
		writeInt(487, bs, 0);
		if (writeRecord("S1", 0, 487, bs) != 487)
		{	writeInt(0, bs, 0);
			writeRecord("S1", 0, 4, bs);
		}
	}

	public void loadHighScores()
	{	byte[] bs = readRecord("S1", 0);
		if (bs != null && (validRecords() & 2) != 0)
		{	for (int i = 0; i < 3; i++)
			{	playerName[i] = (char) bs[4 + i];
			}
			int entry = 0;
			for (int table = 0; table < 12; table++)
			{	for (int rank = 0; rank < 5; rank++)
				{	tableScores[table][rank] = readInt(bs, 7 + 4 * rank + table * 4 * 5);
					tableLevels[table][rank] = bs[427 + entry];
					for (int c = 0; c < 3; c++)
					{	tableNames[table][rank][c] = (char) bs[247 + entry * 3 + c];
					}
					entry++;
				}
			}
			return;
		}
		for (int table = 0; table < 12; table++)
		{	for (int rank = 0; rank < 5; rank++)
			{	tableScores[table][rank] = -1;
				tableLevels[table][rank] = 0;
				for (int c = 0; c < 3; c++)
				{	tableNames[table][rank][c] = '\0';
				}
			}
		}
	}

	public void saveProgress()
	{	byte[] bs = new byte[32];
		bs[4] = (byte) progress;
		bs[5] = (byte) stage;
		bs[6] = (byte) lastLevel;
		for (int i = 0; i < 4; i++)
		{	writeInt(stageScores[i], bs, 7 + 4 * i);
			bs[23 + i] = (byte) stageOrder[i];
		}
		writeInt(credits, bs, 27);
		bs[31] = (byte) round;
		writeInt(32, bs, 0);
		if (writeRecord("S2", 0, 32, bs) != 32)
		{	writeInt(0, bs, 0);
			writeRecord("S2", 0, 4, bs);
		}
	}

	public void loadProgress()
	{	byte[] bs = readRecord("S2", 0);
		if (bs != null && (validRecords() & 4) != 0)
		{	progress = bs[4];
			stage = bs[5];
			lastLevel = bs[6];
			for (int i = 0; i < 4; i++)
			{	stageScores[i] = readInt(bs, 7 + 4 * i);
				stageOrder[i] = bs[23 + i];
			}
			credits = readInt(bs, 27);
			round = bs[31];
		} else
		{	progress = 0;
			stage = 0;
			lastLevel = 0;
			for (int i = 0; i < 4; i++)
			{	stageScores[i] = 0;
				stageOrder[i] = i;
			}
		}
		// No rank is pending after a load, whether the record was valid or not.
		pendingRank = 0;
	}

	public void freeItemImages()
	{	for (int i = 0; i < 15; i++)
		{	itemImages[i] = null;
		}
		System.gc();
	}

	public int createItem(Graphics graphics, int textIndex, int item, int y, int textStyle, int frameStyle, int color, int align, int width)
	{	int textHeight = drawText(texts[textIndex], null, 88, 0, 17, 0, 0, 0, 12, width, -1, 0, 0) + 1;
		int paddedHeight = textHeight + 2;
		// Box sizes are rounded up to multiples of 8
		int boxHeight = textHeight + 7 >> 3 << 3;
		// The padded text is centred in the box: (16 - 15) >> 1 = 0 pixels of top offset.
		int textOffset = boxHeight - paddedHeight >> 1;
		int boxWidth = maxTextWidth + 6 + 7 >> 3 << 3;
		if (align == 0)
		{	itemPos[item << 1] = 15;
		} else if (align == 2)
		{	itemPos[item << 1] = 166 - boxWidth - 5;
		} else
		{	itemPos[item << 1] = 5 + (width - boxWidth >> 1);
		}
		itemPos[(item << 1) + 1] = y;
		itemImages[item] = prepareImage(itemImages[item], boxWidth, boxHeight);
		Graphics itemGraphics = itemImages[item].getGraphics();
		itemGraphics.setColor(color);
		itemGraphics.fillRect(0, 0, itemImages[item].getWidth(), itemImages[item].getHeight());
		itemGraphics.setColor(0);
		itemGraphics.drawRect(0, 0, itemImages[item].getWidth() - 1, itemImages[item].getHeight() - 1);
		drawText(texts[textIndex], itemGraphics, itemImages[item].getWidth() >> 1, textOffset + 1, 17, 0, 0, 0, 12, width, -1, 1, 0);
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
		drawGraphics.drawImage(itemImages[item], x, y + scrollY, 0);
		// The position actually drawn, after the transition and the jitter, is kept apart from the
		// resting position in itemPos.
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
			System.gc();
			int top = this.menuTop;
			if (itemCount != 0)
			{	top = itemPos[1 + (itemCount - 1 << 1)] + itemSize[1 + (itemCount - 1 << 1)] + 2;
			}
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
				// free is the space left below the block of items, and half of it goes above the
				// block.
				int free = bottom - this.menuTop - (itemPos[1 + (itemCount - 1 << 1)] + itemSize[1 + (itemCount - 1 << 1)] - itemPos[1]);
				for (int i = 0; i < itemCount; i++)
				{	itemPos[1 + (i << 1)] += free >> 1;
					// Only the horizontal slides keep their start Y in step with the item;
					// vertical slides start off-screen whatever the Y.
					if (slideDirection == 2 || slideDirection == 3)
					{	itemStartPos[1 + (i << 1)] += free >> 1;
					}
				}
			}
			menuPhase = 1;
			transitionStep = 0;
		}
		if (menuTransition == 1)
		{	if (selectedItem != -1)
			{	scrollTarget = 0;
				// The list scrolls just enough to bring the bottom of the selected item to 187.
				if (itemPos[(selectedItem << 1) + 1] + itemSize[(selectedItem << 1) + 1] > 187)
				{	scrollTarget = 187 - (itemPos[(selectedItem << 1) + 1] + itemSize[(selectedItem << 1) + 1]);
				}
			}
			int distance = scrollY - scrollTarget;
			if (distance != 0)
			{	scrollY -= distance >> 1;
			}
		}
		for (int i = 0; i < itemCount; i++)
		{	drawItem(i, true);
		}
		if (selectedItem != -1)
		{	if ((keysPressed & 0x80) != 0)
			{	return -1;
			}
			if ((keysPressed & 8) != 0)
			{	selectedItem++;
			} else if ((keysPressed & 4) != 0)
			{	selectedItem--;
			} else if ((keysPressed & 0x10) != 0)
			{	return selectedItem;
			}
			// Selection wraps around at both ends of the list.
			if (selectedItem < 0)
			{	selectedItem = count - 1;
			} else if (selectedItem == count)
			{	selectedItem = 0;
			}
			return selectedItem | 0x80;
		}
		// Without a selectable item the keys scroll the text
		if ((keysPressed & 4) != 0)
		{	scrollTarget += 8;
		} else if ((keysPressed & 8) != 0)
		{	scrollTarget -= 8;
		} else if ((keysHeld & 4) != 0)
		{	scrollTarget += 2;
		} else if ((keysHeld & 8) != 0)
		{	scrollTarget -= 2;
		} else if (keysPressed != 0)
		{	return -1;
		}
		// Scrolling is allowed only when the first item is taller than the space below menuTop,
		// and it is clamped so the item neither drops below its top nor scrolls past its bottom.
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
			inputText = new StringBuffer().append(initial);
			return 0;
		}
		if (keysPressed != 0)
		{	if (keyCode >= 48 && keyCode <= 57)
			{	StringBuffer letters = texts[keyCode - 48 + 62];
				if (lastKey != keyCode)
				{	if (lastKey != 0 && cursorIndex < maxLength - 1)
					{	cursorIndex++;
					}
					keyTapCount = 0;
					lastKey = keyCode;
					lastKeyTick = stateTicks;
				}
				// The tap count picks the letter and wraps round the key's letter set.
				inputText.setCharAt(cursorIndex, letters.charAt(keyTapCount % letters.length()));
				return 0;
			}
			lastKey = 0;
			if (keyCode == 35)
			{	return -1;
			}
			if (keyCode == 42)
			{	return 1;
			}
			if (keyCode == -5)
			{	return 1;
			}
			if (keyCode == -10)
			{	return 1;
			}
			String alphabet = texts[61].toString();
			if (keyCode == -6)
			{	return 1;
			}
			if (keyCode == -7)
			{	return -1;
			}
			if (cursorIndex > 0 && keyCode == -3)
			{	cursorIndex--;
			}
			if (cursorIndex < maxLength - 1 && keyCode == -4)
			{	cursorIndex++;
			}
			if (keyCode == -1 || keyCode == -2)
			{	int pos = alphabet.indexOf(inputText.charAt(cursorIndex));
				pos++;
				if (keyCode == -2)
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
			keyTapCount = 0;
			cursorIndex++;
		}
		return 128;
	}

	public GameCanvas(GameMidlet app)
	{	this.app = app;
	}

	public void hideNotify()
	{	setVolume(0, 0);
		setVolume(1, 0);
		stopSound(0);
		stopSound(1);
		releasePlayer(0);
		releasePlayer(1);
		releasePlayer(2);
		releasePlayer(3);
		releasePlayer(4);
		hidden = true;
	}

	public void showNotify()
	{	try
		{	loadSound((byte) 0, 0);
			loadSound((byte) 1, 1);
			loadSound((byte) 2, 1);
			loadSound((byte) 3, 0);
			loadSound((byte) 4, 0);
		} catch (Exception e) {}
	}

	public void init()
	{	startTimer(2, 5);
		try
		{	loadSound((byte) 0, 0);
			loadSound((byte) 1, 1);
			loadSound((byte) 2, 1);
			loadSound((byte) 3, 0);
			loadSound((byte) 4, 0);
		} catch (Exception e) {}
		inputQueue = new int[16];
		inputTimes = new int[16];
		clearKeys();
		try
		{	InputStream in = getClass().getResourceAsStream("Data.dat");
			// Skip the zero-terminated texts of all languages
			for (int i = 0; i < 5; i++)
			{	for (int j = 0; j < 73; j++)
				{	for (int read = in.read(); read != 0; read = in.read()) {}
				}
			}
			languageTexts = new StringBuffer[5];
			for (int i = 0; i < 5; i++)
			{	languageTexts[i] = new StringBuffer();
				for (int read = in.read(); read != 0; read = in.read())
				{	languageTexts[i].append((char) read);
				}
			}
			in.close();
		} catch (IOException e) {}
		// The first character of the property is a digit, and subtracting 48 turns it into a
		// language index.
		setLanguage(((MIDlet) app).getAppProperty("Kaolink-Language").charAt(0) - 48);
		loadTexts("Data.dat", "", 5931);
		menuSelection = new int[32];
		itemPos = new int[30];
		itemStartPos = new int[30];
		drawnPos = new int[30];
		itemSize = new int[30];
		itemImages = new Image[15];
		timers = new int[3];
		flags = new byte[5];
		// Credits start at 7 and keep that value when no valid progress record exists.
		credits = 7;
		playerName = new char[3];
		tableLevels = new byte[12][5];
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
		cells = new int[209];
		this.cellStates = new int[209];
		cellTimers = new int[209];
		shakeRandom = new Random();
		gameRandom = new Random();
		app.state = 0;
	}
}
