import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	public static int[] pixelBuffer;

	public static int frameTick;

	public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
	public static final byte[] iendChunkType = "IEND".getBytes();
	public static final byte[] idatTag = "IDAT".getBytes();

	public static short[][] tileGrid;
	public static byte[] buffer = new byte[4096];
	public static byte[] imageBuffer = new byte[31508];

	public static int readPos = 0;
	public static int readLen = 0;
	public static int readStep = 1;
	private static boolean decoderReady = false;
	public static int decodeState = 0;
	public static int originX;
	public static int originY;

	public static short[] flags;

	public static boolean toggleFlag;
	public static boolean activeFlag = true;
	public static Graphics graphics;
	public static boolean boardReady;
	public static int lineCount;
	public static int boxHeight;
	public static int hintTimer;
	public static int contentH;
	public static int cursorX3;
	public static int boardX;
	public static int boardY;
	public static int cellsFilled;
	public static int bonusCount;
	public static int bonusTimer;
	public static int menuIndex;
	public static boolean firstRun;
	public static int[] iconIds;
	public static int cursorRow3;
	public static int comboTimer2;
	public static int lastTickCheck;
	public static short[] fontData;
	public static byte[] palette;
	public static byte colorCount;
	public static byte difficulty2;
	public static byte minSpeed;
	public static byte cursorRow4;
	public static byte maxRollX;
	public static byte minRollY;
	public static byte maxRollY;
	public static byte speedDivisor;
	public static byte shapeCount;
	public static int boardBottom;
	public static boolean bossActive;
	public static int extraBoost;
	public static int comboTimer;
	public static boolean hintShown;
	public static boolean attacking;
	public static boolean busy;
	public static byte cursorX4;
	public static byte cursorY2;
	public static byte cursorFrame;
	public static byte hasBonus2;
	public static boolean firstRun2;
	public static boolean pendingMove;
	public static int popupTimer;
	public static int bonusTimerX;
	public static int[] effectX;
	public static int[] effectY;
	public static int[] effectKind;
	public static int[] effectTimer;
	public static int menuItemCount;
	public static byte firstVisible;
	public static byte activeSlot;
	public static byte animFrame;
	public static byte difficulty;
	public static int cameraX;
	public static int cameraY;
	public static int cameraLimitX;
	public static int cameraLimitY;
	public static boolean dialogOpen;
	public static byte[] slotStates;
	public static byte[] cardSlots;
	public static String hintText;
	public static boolean hasLevelUp;
	public static boolean autoRepeat;
	public static int bestLevel;
	public static int frameDelta;
	public static int bonusFlag;
	public static int stageScore;
	public static int bodyX;
	public static int levelSeed;
	public static int chainStep;
	public static int[] messageQueue;
	public static byte messageCount;
	public static boolean running;
	public static boolean gameOver2;
	public static boolean extraMove;
	public static boolean pauseRequested;
	public static int lastInput;
	public static boolean bonusAwarded;
	public static byte currentLevel;
	public static int timeLimit;
	public static int streakCount;
	public static int bombTimer;
	public static int cooldownC;
	public static boolean dirDown;
	public static boolean attackMode;
	public static boolean anyFell;
	public static boolean isLocked;
	public static boolean isBlocked;
	public static byte gameState;
	public static int timeLeft;
	public static byte heldItem;
	public static byte[] cellPiece;
	public static byte[] savedCellState;
	public static byte[] marks;
	public static byte[] columnBias;
	public static byte[] cellSlot;
	public static int[] posX;
	public static int[] posY;
	public static byte[] blockKinds;
	public static byte[] blockDirs;
	public static int[] backupSlotIds;
	public static int[] backupSlotCounts;
	public static byte[] nextKinds;
	public static byte[] cellFlags;
	public static byte[] columnBuffer;
	public static byte[] columnCounts;
	public static int gameMode;
	public static int modeLimit;
	public static byte[] stageData;
	public static int[] cardTypes;
	public static int[] effectTable;
	public static int[] levelRequirements;
	public static int scrollOffset;
	public static int[] particleX;
	public static int[] particleY2;
	public static byte[] particleKind;
	public static byte spawnIndex;
	public static int goalValue;
	public static int currentGoal;
	public static byte stageType;
	public static byte[] answerSeq;
	public static byte enemyCount;
	public static int enemyGap;
	public static boolean enemyReady;
	public static int bonusPoints;
	public static int columnEnd;
	public static int columnStart;
	public static int dataSize;
	public static int[] spriteFrames;
	public static boolean hasBonus;
	public static boolean canMove;
	public static boolean isAnimating;
	public static boolean downHeld;
	public static int activeSound;
	public static boolean allowMore;
	public static int hintTextId;
	public static int fillColor;
	public static int bottomEdge;
	public static int footerHeight;

	private static void removeCardAt(int cellIdx, int effect) {
		byte itemId = cellPiece[cellIdx];
		byte kind = blockKinds[itemId];
		int effectMask = -1;

		if (kind >= 6) {
			effectMask = kind - 6 + 122;
		}

		if ((effect == 1) || (effectMask <= 128) && (effectMask != -1)) {
			addParticle((byte) 1, posX[itemId], posY[itemId], 0, 0, 0,
					0);
		}

		if ((effect == 2) || ((effect >= 3) && (effect <= 8))) {
			addParticle((byte) 2, posX[itemId], posY[itemId], 0, 0, 0,
					0);
		}

		switch (effect) {
		case 3:
			for (int m = 0; m < 6; m++) {
				int vx = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vx = -vx;
				}
				int vy = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vy = -vy;
				}
				addParticle((byte) 9, posX[itemId], posY[itemId], vx,
						vy, (randomInt() % (spriteFrames[9] >> 2)),
						(randomInt() % 3) + 1);
			}
			break;
		case 4:
			for (int m = 0; m < 6; m++) {
				int vx = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vx = -vx;
				}
				int vy = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vy = -vy;
				}
				addParticle((byte) 10, posX[itemId], posY[itemId], vx,
						vy, (randomInt() % (spriteFrames[10] >> 2)),
						(randomInt() % 3) + 1);
			}
			break;
		case 5:
			for (int m = 0; m < 6; m++) {
				int vx = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vx = -vx;
				}
				int vy = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vy = -vy;
				}
				addParticle((byte) 11, posX[itemId], posY[itemId], vx,
						vy, (randomInt() % (spriteFrames[11] >> 2)),
						(randomInt() % 3) + 1);
			}
			break;
		case 6:
			for (int m = 0; m < 6; m++) {
				int vx = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vx = -vx;
				}
				int vy = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vy = -vy;
				}
				addParticle((byte) 12, posX[itemId], posY[itemId], vx,
						vy, (randomInt() % (spriteFrames[12] >> 2)),
						(randomInt() % 3) + 1);
			}
			break;
		case 7:
			for (int m = 0; m < 6; m++) {
				int vx = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vx = -vx;
				}
				int vy = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vy = -vy;
				}
				addParticle((byte) 13, posX[itemId], posY[itemId], vx,
						vy, (randomInt() % (spriteFrames[13] >> 2)),
						(randomInt() % 3) + 1);
			}
			break;
		case 8:
			for (int m = 0; m < 6; m++) {
				int vx = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vx = -vx;
				}
				int vy = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vy = -vy;
				}
				addParticle((byte) 14, posX[itemId], posY[itemId], vx,
						vy, (randomInt() % (spriteFrames[14] >> 2)),
						(randomInt() % 3) + 1);
			}
			break;
		default:
			break;
		}

		blockKinds[itemId] = -1;
		// move the last active piece into the freed slot and repoint its cell
		if (itemId < heldItem - 1) {
			posX[itemId] = posX[heldItem - 1];
			posY[itemId] = posY[heldItem - 1];
			blockKinds[itemId] = blockKinds[heldItem - 1];
			blockDirs[itemId] = blockDirs[heldItem - 1];

			for (int n = 0; n < 80; n++) {
				if (cellPiece[n] == (heldItem - 1)) {
					cellPiece[n] = itemId;
					break;
				}
			}
		}
		heldItem--;
		cellPiece[cellIdx] = -1;
	}

	private static void buildLevelData() {
		int rowLen = 13;

		if (gameMode == 1) {
			rowLen = 10;
		}

		if (gameMode == 2) {
			rowLen = 81;
		}

		if ((gameMode == 3) || (gameMode == 4)) {
			rowLen = 12;
		}

		int offset = currentLevel * rowLen;
		byte moveCount = 0;
		setCursor(5000, 0, 100);

		if (gameMode == 1) {
			colorCount = stageData[offset];
			difficulty2 = stageData[offset + 1];
			cursorRow4 = stageData[offset + 2];
			maxRollX = stageData[offset + 3];
			minRollY = stageData[offset + 4];
			maxRollY = stageData[offset + 5];
			speedDivisor = stageData[offset + 6];
			moveCount = stageData[offset + 7];
			shapeCount = (byte) (stageData[offset + 8] + 5);
			boardBottom = stageData[offset + 9] * 10;
		} else if (gameMode == 2) {
			byte dataIndex = 0;

			for (int j = 0; j < 10; j++) {
				for (int i = 0; i < 8; i++) {
					columnBuffer[i] = stageData[offset + i + (dataIndex * 8)];
				}

				shiftColumns(false);
				dataIndex++;
			}

			bestLevel = stageData[offset + 80];
		} else {
			setCursor(stageData[offset] * 100, stageData[offset + 1], stageData[offset + 2] * 100);
			colorCount = stageData[offset + 3];
			difficulty2 = stageData[offset + 4];
			cursorRow4 = stageData[offset + 5];
			maxRollX = stageData[offset + 6];
			minRollY = stageData[offset + 7];
			maxRollY = stageData[offset + 8];
			speedDivisor = stageData[offset + 9];
			moveCount = stageData[offset + 10];
			shapeCount = (byte) (stageData[offset + 11] + 5);

			if ((gameMode == 0) || (gameMode == 5)) {
				boardBottom = stageData[offset + 12] * 10;
			}
		}

		minSpeed = colorCount;

		if (gameMode != 2) {
			rollPieceX();
			rollPieceY();
			tick();

			for (int i = 0; i < moveCount; i++) {
				shiftColumns(false);
				tick();
			}

			if (gameMode == 5) {
				fillRandomSlots();
			}
		}

		if (gameMode == 1) {
			scanForMatches();
		}
	}

	private static void updateGame() {
		chainStep += frameDelta;

		if (!autoRepeat) {
			levelSeed += frameDelta;
		}

		lastInput -= frameDelta;
		if (lastInput <= 0) {
			lastInput = 0;
		}

		// key codes for the eight move directions
		if (isKeyHeld(131072)) {
			if ((lastInput == 0) && !hasLevelUp) {
				moveCursor(0, -1);
			}
			hasBonus = true;
		} else if (isKeyHeld(131074)) {
			if ((lastInput == 0) && !hasLevelUp) {
				moveCursor(0, 1);
			}
			hasBonus = true;
		} else if (isKeyHeld(131076)) {
			if ((lastInput == 0) && !hasLevelUp) {
				moveCursor(-1, 0);
			}
			hasBonus = true;
		} else if (isKeyHeld(131078)) {
			if ((lastInput == 0) && !hasLevelUp) {
				moveCursor(1, 0);
			}
			hasBonus = true;
		} else if (isKeyHeld(71)) {
			if ((lastInput == 0) && !hasLevelUp) {
				moveCursor(1, -1);
			}
			hasBonus = true;
		} else if (isKeyHeld(77)) {
			if ((lastInput == 0) && !hasLevelUp) {
				moveCursor(1, 1);
			}
			hasBonus = true;
		} else if (isKeyHeld(69)) {
			if ((lastInput == 0) && !hasLevelUp) {
				moveCursor(-1, -1);
			}
			hasBonus = true;
		} else if (isKeyHeld(75)) {
			if ((lastInput == 0) && !hasLevelUp) {
				moveCursor(-1, 1);
			}
			hasBonus = true;
		} else {
			hasBonus = false;
		}

		if (gameMode == 4) {
			timeLimit -= frameDelta;
			if (timeLimit <= 0) {
				gameState = 2;
				timeLeft = 2500;
				gameOver2 = true;
				timeLimit = 0;
			}
		}

		bonusTimerX -= frameDelta;
		if (bonusTimerX < 0) {
			bonusTimerX = 0;
		}

		if ((bombTimer == 0) && (cooldownC == 0)) {
			shiftRow();
			adjustHorizontal();

			if (!isLocked && !isBlocked && anyFell) {
				slideByDirection();
			}

			if (!isLocked && !isBlocked && attackMode)
				pushPieceAside();

			updateFalling();

			if (gameMode == 5) {
				prepareNextDrop();
			}

			if (!bonusAwarded && extraMove && !isLocked && !isBlocked) {
				if ((gameMode == 1) || (gameMode == 2)) {
					scanForMatches();
					extraMove = false;
				}
			}

			for (int i = 0; i < 8; i++) {
				columnBias[i] = 0;
			}

			// mark columns whose edge rows hold pieces
			if (dirDown) {
				for (int i = 0; i < 16; i++) {
					if (cellPiece[i] > -1) {
						int targetCol = i % 8;

						if (i < 8) {
							columnBias[targetCol] = 3;
						} else if ((i < 16) && (columnBias[targetCol] == 0)) {
							columnBias[targetCol] = 2;
						}
					}
				}
			} else {
				for (int i = 79; i >= 63; i--) {
					if (cellPiece[i] > -1) {
						int targetCol = i % 8;

						if (i > 71) {
							columnBias[targetCol] = 3;
						} else if ((i > 63) && (columnBias[targetCol] == 0)) {
							columnBias[targetCol] = 2;
						}

					}
				}
			}

			if (((gameMode == 0) || (gameMode == 1) || (gameMode == 5))
					&& (gameState == 1) && (boardBottom <= 5)
					&& !hintShown) {
				setSoundTrack(7, -1);
				hintShown = true;
			}
		}

		pauseRequested = false;
	}

	private static void initGameData() {

		lastTickCheck = 0;

		fontData = buildSineTable(14, true);

		iconIds = new int[5];

		columnEnd = 69;
		columnStart = columnEnd + 23;
		dataSize = columnStart + 16;

		cardSlots = new byte[3];
		for (int i = 0; i < 3; i++) {
			cardSlots[i] = 0;
		}
		bottomEdge = 41;
		footerHeight = 20;
		attacking = false;
		busy = false;
		extraBoost = 168;
		comboTimer = 128;
		updateBar();
		hasBonus2 = 0;
		bodyX = 0;
		bestLevel = -1;
		bonusFlag = 0;

		canMove = false;
		isAnimating = false;

		firstRun2 = true;
		pendingMove = false;
		bossActive = false;
		activeSound = -1;

		stageData = null;
		cardTypes = null;
		effectTable = null;
		levelRequirements = null;
	}

	private static void setupScreen() {

		running = false;
		stopPlayer();
		boardReady = true;
		flags[825] = 1;
		clearKeys();

		levelRequirements = loadIntChunk(0, 3626, 84, (int[]) null);

		messageQueue = new int[6];

		loadSpriteSet(11);
		messageCount = 0;
		cursorRow3 = 0;
		bossActive = false;

		if (gameMode == -1) {

			cursorFrame = 0;
			cursorX4 = (byte) 0;
			cursorY2 = (byte) 0;
			clearParticles();

			loadSpriteSet(7);

			loadStrings(4);
			loadSoundBank(1);

			cardTypes = loadIntChunk(0, 2666, 960, (int[]) null);
			updateSelection(dialogOpen);
			cameraX = initialCameraX();
			cameraY = initialCameraY();
			cameraLimitX = (((cardTypes[activeSlot * 5 + 3] * extraBoost) / 1000)) << 8;
			cameraLimitY = (((cardTypes[activeSlot * 5 + 4] * comboTimer) / 1000)) << 8;
			timeLeft = 0;
			allowMore = false;
			downHeld = true;
			showMessageOnce(53, -1);

			if (pendingMove) {
				pendingMove = false;
				showMessageOnce(62, -1);
			}

			return;
		}

		if (gameMode == -2) {
			loadSpriteSet(10);
			loadSpriteSet(8);
			loadSpriteSet(12);
			loadSpriteSet(11);
			loadStrings(5);
			animFrame = (byte) 0;
			firstVisible = (byte) 0;
			int i = 0;
			menuItemCount = 7;
			showHeaderText();
			showMessageOnce(54, -1);
			return;
		}

		if (gameMode == -3) {

			if (firstRun2) {
				animFrame = 0;
				firstRun2 = false;
			}

			effectTable = loadIntChunk(0, 3710, 136, (int[]) null);

			loadSpriteSet(10);
			loadSpriteSet(11);
			loadSpriteSet(9);
			loadStrings(6);

			timeLeft = 0;
			showStatusText();
			showMessageOnce(55, -1);

			return;
		}

		if (gameMode == -4) {
			clearParticles();

			modeLimit = slotStates[48];

			loadSpriteSet(13);
			loadSpriteSet(10);
			loadStrings(7);
			loadSpriteSet(11);
			loadSpriteSet(9);
			loadStrings(6);

			effectTable = loadIntChunk(0, 3710, 136, (int[]) null);

			particleX = new int[10];
			particleY2 = new int[10];
			particleKind = new byte[10];

			scrollOffset = 32768;
			spawnIndex = 0;
			timeLeft = 0;

			goalValue = effectTable[20]
					+ (effectTable[21] * slotStates[((59 - gameMode) - 3)]);
			currentGoal = goalValue;
			stageType = 1;

			resetGameState();

			showMessageOnce(63, -1);

			return;
		}

		if (gameMode == -5) {
			clearParticles();

			modeLimit = slotStates[48];

			loadSpriteSet(12);

			loadSpriteSet(10);
			loadStrings(7);

			loadSpriteSet(9);
			loadStrings(6);

			effectTable = loadIntChunk(0, 3710, 136, (int[]) null);

			answerSeq = new byte[3];

			scrollOffset = 0;
			timeLeft = 0;
			enemyCount = (byte) (effectTable[25] + (effectTable[26] * slotStates[((59 - gameMode) - 3)]));
			if (enemyCount > effectTable[27]) {
				enemyCount = (byte) effectTable[27];
			}

			for (int i = 0; i < 3; i++)
				answerSeq[i] = (byte) (randomInt() % enemyCount);

			stageType = 1;
			resetGameState();
			showMessageOnce(64, -1);

			return;
		}

		if (gameMode == -6) {

			modeLimit = slotStates[48];

			clearParticles();

			timeLeft = -1600;

			loadSpriteSet(12);

			loadSpriteSet(10);
			loadStrings(7);

			loadSpriteSet(9);
			loadStrings(6);

			effectTable = loadIntChunk(0, 3710, 136, (int[]) null);
			scrollOffset = 0;
			timeLeft = 0;
			bonusPoints = -1;

			enemyCount = (byte) (effectTable[31] + (effectTable[32] * slotStates[((59 - gameMode) - 3)]));
			if (enemyCount > effectTable[33]) {
				enemyCount = (byte) effectTable[33];
			}
			enemyGap = effectTable[28]
					- (effectTable[29] * slotStates[((59 - gameMode) - 3)]);
			if (enemyGap < effectTable[30]) {
				enemyGap = effectTable[30];
			}

			answerSeq = new byte[enemyCount];
			for (int i = 0; i < enemyCount; i++) {
				byte target;
				do {
					target = (byte) (randomInt() % 4);
				} while ((i > 0) && (target == answerSeq[i - 1]));
				answerSeq[i] = target;
			}

			stageType = 1;
			enemyReady = false;
			resetGameState();

			showMessageOnce(65, -1);

			return;
		}

		if (autoRepeat) {
			if (difficulty == 0) {
				hintTextId = 73;
				fillColor = 22161;
				loadSpriteSet(2);
			} else if (difficulty == 1) {
				hintTextId = 74;
				fillColor = 5954037;
				loadSpriteSet(3);
			} else if (difficulty == 2) {
				hintTextId = 75;
				fillColor = 36810;
				loadSpriteSet(4);
			} else if (difficulty == 3) {
				hintTextId = 76;
				fillColor = 4794459;
				loadSpriteSet(5);
			}
		}

		loadStrings(3);
		loadSpriteSet(6);
		loadSpriteSet(13);
		buildLevelText();

		cellPiece = new byte[80];
		savedCellState = new byte[80];
		marks = new byte[80];

		blockKinds = new byte[80];
		nextKinds = new byte[80];
		cellSlot = new byte[80];
		blockDirs = new byte[80];

		cellFlags = new byte[80];

		columnBuffer = new byte[8];
		columnCounts = new byte[8];
		columnBias = new byte[8];

		posX = new int[80];
		posY = new int[80];
		backupSlotIds = new int[80];
		backupSlotCounts = new int[80];

		effectX = new int[12];
		effectTimer = new int[12];
		effectY = new int[12];
		effectKind = new int[12];

		running = false;

		switch (gameMode) {

		case 0:
			showMessageOnce(56, 47);
			stageData = loadChunk(0, 62, 260, (byte[]) null);
			break;
		case 1:
			if (!(autoRepeat && activeSlot == 47)) {
				showMessageOnce(57, 48);
			}
			stageData = loadChunk(0, 322, 210, (byte[]) null);
			break;
		case 2:
			showMessageOnce(58, 49);
			stageData = loadChunk(0, 532, 1620, (byte[]) null);
			break;
		case 3:
			showMessageOnce(60, 50);
			stageData = loadChunk(0, 2152, 12, (byte[]) null);
			break;
		case 4:
			showMessageOnce(61, 51);
			stageData = loadChunk(0, 2164, 12, (byte[]) null);
			break;
		case 5:
			showMessageOnce(59, 52);
			stageData = loadChunk(0, 2176, 260, (byte[]) null);
			break;
		default:
			break;
		}

		palette = new byte[9];

		if (firstRun)
			streakCount = 0;
		firstRun = true;

		resetGameState();
	}

	private static void releaseScreen() {

		messageQueue = null;

		levelRequirements = null;
		unloadSpriteSet(11);

		if (gameMode == -1) {
			unloadSpriteSet(7);

			clearStrings(4);
			unloadSoundBank(1);
			cardTypes = null;
			return;
		}

		else if (gameMode == -2) {
			unloadSpriteSet(10);
			unloadSpriteSet(8);
			unloadSpriteSet(12);
			unloadSpriteSet(11);
			clearStrings(5);

			return;
		}

		else if (gameMode == -3) {
			unloadSpriteSet(10);
			unloadSpriteSet(11);
			unloadSpriteSet(9);
			clearStrings(6);
			effectTable = null;

			return;
		}

		else if (gameMode == -4) {
			particleX = null;
			particleY2 = null;
			particleKind = null;
			effectTable = null;

			unloadSpriteSet(13);
			unloadSpriteSet(11);
			unloadSpriteSet(9);
			clearStrings(6);
			unloadSpriteSet(10);
			clearStrings(7);

			return;
		}

		else if (gameMode == -5) {
			effectTable = null;
			answerSeq = null;

			unloadSpriteSet(9);
			clearStrings(6);

			unloadSpriteSet(12);
			unloadSpriteSet(10);
			clearStrings(7);

			return;
		}

		else if (gameMode == -6) {

			unloadSpriteSet(9);
			clearStrings(6);

			unloadSpriteSet(12);
			unloadSpriteSet(10);
			clearStrings(7);
			effectTable = null;
			answerSeq = null;
			return;
		}

		else {
			clearStrings(3);
			unloadSpriteSet(6);

			if (difficulty == 0) {
				unloadSpriteSet(2);
			} else if (difficulty == 1) {
				unloadSpriteSet(3);
			} else if (difficulty == 2) {
				unloadSpriteSet(4);
			} else if (difficulty == 3) {
				unloadSpriteSet(5);
			}

			hintText = null;

			cellPiece = null;
			savedCellState = null;
			marks = null;
			blockKinds = null;
			nextKinds = null;
			cellSlot = null;
			blockDirs = null;
			cellFlags = null;
			columnBuffer = null;
			columnCounts = null;
			columnBias = null;

			posX = null;
			posY = null;
			backupSlotIds = null;
			backupSlotCounts = null;

			effectX = null;
			effectTimer = null;
			effectY = null;
			effectKind = null;

			palette = null;
			stageData = null;
		}
	}

}
