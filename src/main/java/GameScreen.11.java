import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] rgbData;
    public static int screenState;
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static byte[] ioBuffer = new byte[4096];
    public static byte[] resourceData = new byte[31508];
    public static boolean running;
    public static int keyState = 0;
    public static int keyPressed = 0;
    public static int frameStep = 1;
    public static Font boldSmallFont = Font.getFont(64, 1, 8);
    public static int tick = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean loaded;
    public static byte[] saveData;
    public static String[] texts = new String[214];
    public static boolean needsRepaint = false;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static int menuIndex;
    public static short[] spriteOffsets = new short[92];
    public static int menuCount;
    public static int menuScroll;
    public static String messageText;
    public static int previousMode;
    public static boolean returningToMenu;
    public static short[] sineTable;
    public static byte[] waveParams;
    public static int effectLength;
    public static byte languageIndex;
    public static byte heldPiece;
    public static byte heldCol;
    public static byte heldRow;
    public static int viewX;
    public static int progress;
    public static int progressWidth;
    public static boolean gameOverPending;
    public static int dialogX;
    public static int dialogY;
    public static int dialogTimer;
    public static byte currentSlot;
    public static byte selectedTool;
    public static byte lastUnlocked;
    public static byte totalValue;
    public static byte currentStage;
    public static byte unlockedStages;
    public static int messageX;
    public static int messageTimer;
    public static byte[] slotStates;
    public static boolean tournamentMode;
    public static boolean clearBonusGiven;
    public static int puzzlesSolved;
    public static int hits;
    public static int misses;
    public static int accuracy;
    public static int savedHits;
    public static int savedMisses;
    public static int savedPlayTime;
    public static byte savedBestCombo;
    public static int playTime;
    public static boolean levelCleared;
    public static boolean alternateTurn;
    public static boolean boardChanged;
    public static byte bestCombo;
    public static boolean advanceLevel;
    public static byte lastPieceType;
    public static byte levelIndex;
    public static byte endPhase;
    public static int bonusLevel;
    public static int bonusTarget;
    public static int bonusTimer;
    public static boolean roundComplete;
    public static int score;
    public static int tournamentScore;
    public static int savedScore;
    public static boolean tournamentEnded;
    public static int swapTimer;
    public static int blastTimer;
    public static byte blastCol;
    public static byte blastRow;
    public static byte cursorCol;
    public static byte cursorRow;
    public static byte boardEffect;
    public static int effectTimer;
    public static int effectDuration;
    public static byte pieceCount;
    public static byte savedPieceCount;
    public static byte[] boardCells;
    public static byte[] savedBoardCells;
    public static byte[] blastCells;
    public static byte[] columnWave;
    public static byte[] targetCells;
    public static int[] pieceX;
    public static int[] pieceY;
    public static byte[] pieceTypes;
    public static byte[] pieceStates;
    public static int[] savedPieceX;
    public static int[] savedPieceY;
    public static byte[] savedPieceTypes;
    public static byte[] savedPieceStates;
    public static int gameMode;
    public static int[] slotData;
    public static int resultBase;
    public static int progressLeft;
    public static boolean perfectRun;
    public static boolean noMissRun;
    public static boolean allUnlocked;

    // Sprite frame for the slot's kind (slot entries are 5 ints wide).
    private static int slotIconFrame(int slot) {
        switch (slotData[slot * 5]) {
            case 0:
                return 96;
            case 1:
                return 97;
            case 2:
                return 98;
            case 5:
                return 99;
            case 6:
                return 100;
            case 7:
                return 101;
            case 8:
                return 102;
            default:
                return -1;
        }
    }

    // Kind of the slot; negative values mark stage separators.
    private static int slotKind(int slot) {
        switch (slotData[slot * 5]) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 5:
                return 5;
            case 6:
                return -1;
            case 7:
                return -2;
            case 8:
                return -3;
            default:
                return -1;
        }
    }

    private static int slotTextIndex(int slot) {
        switch (slotData[slot * 5]) {
            case 0:
                return 39;
            case 1:
                return 40;
            case 2:
                return 41;
            case 5:
                return 44;
            case 6:
                return 69;
            case 7:
                return 70;
            case 8:
                return 71;
            default:
                return -1;
        }
    }

    private static int slotColor(int kind) {
        switch (kind) {
            case 0:
                return 8775679;
            case 1:
                return 15658547;
            case 2:
                return 16729156;
            case 5:
                return 4521796;
            case 6:
                return 7829367;
            case 7:
                return 16777215;
            case 8:
                return 16777215;
            default:
                return -1;
        }
    }

    private static void updateProgress(boolean selectCurrent) {
        byte limit = 47;
        int found = 0;
        for (byte slot = 47; slot >= 0; slot--) {
            if (slotKind(slot) == -1) {
                if (slotStates[slot] > 0) {
                    lastUnlocked = limit;
                    found = 1;
                    break;
                }
                limit = slot;
            }
        }
        if (found == 0) {
            lastUnlocked = limit;
        }
        if (selectCurrent) {
            int selected = 0;
            byte slot = lastUnlocked;
            while (slot >= 0) {
                if (slotStates[slot] != 1) {
                    slot--;
                    continue;
                }
                currentSlot = (byte) (slot + 1);
                if (currentSlot > lastUnlocked) {
                    currentSlot = lastUnlocked;
                }
                selected = 1;
                if (slotKind(currentSlot) == -2 || slotKind(currentSlot) == -3) {
                    currentSlot++;
                }
                if (currentSlot == 47 && !allUnlocked) {
                    currentSlot--;
                }
                break;
            }
            if (selected == 0) {
                currentSlot = 0;
            }
        }
        totalValue = 0;
        for (byte slot = 0; slot < 48; slot++) {
            if (slotKind(slot) > -1 && slotStates[slot] > 0) {
                totalValue += slotData[slot * 5 + 1];
            }
            if (slotKind(slot) == -1 && slotStates[slot] > 0) {
                totalValue -= slotData[slot * 5 + 1];
            }
        }
        byte stages = 0;
        for (byte slot = 0; slot <= currentSlot - 1; slot++) {
            if (slotKind(slot) == -1) {
                stages++;
            }
        }
        currentStage = stages;
        byte unlocked = 0;
        for (byte slot = 0; slot <= lastUnlocked - 1; slot++) {
            if (slotKind(slot) == -1) {
                unlocked++;
            }
        }
        unlockedStages = unlocked;
        if (unlockedStages == 3 && !allUnlocked) {
            lastUnlocked--;
        }
        updateUnlocks();
        switch (currentStage) {
            case 0:
                playSound(11, 200);
                return;
            case 1:
                playSound(12, 200);
                return;
            case 2:
                playSound(13, 200);
                return;
            case 3:
                playSound(14, 200);
                break;
            default:
                break;
        }
    }

    private static void updateProgressBar() {
        progressWidth = progress;
        if (progressWidth > 138) {
            progressWidth = 138;
        }
        progressLeft = 104 - (progress >> 1);
        if (progressLeft < 46) {
            progressLeft = 46;
        }
    }

    // Puts back the piece that was under the cursor before it was replaced.
    private static void restoreHeldPiece() {
        if (heldCol != -1) {
            if (heldPiece == -1) {
                boardCells[heldCol + heldRow * 8] = -1;
                pieceCount--;
                return;
            }
            byte piece = boardCells[heldCol + heldRow * 8];
            pieceTypes[piece] = heldPiece;
        }
    }

    // Places the selected tool piece at the cursor, remembering what was there.
    private static void placeCursorPiece() {
        if (boardCells[cursorCol + cursorRow * 8] > -1) {
            byte piece = boardCells[cursorCol + cursorRow * 8];
            heldCol = cursorCol;
            heldRow = cursorRow;
            heldPiece = pieceTypes[piece];
            pieceTypes[piece] = (byte) (6 + selectedTool);
            return;
        }
        pieceTypes[pieceCount] = (byte) (6 + selectedTool);
        pieceStates[pieceCount] = 0;
        pieceX[pieceCount] = cursorCol << 12;
        pieceY[pieceCount] = cursorRow << 12;
        boardCells[cursorCol + cursorRow * 8] = pieceCount;
        pieceCount++;
        heldCol = cursorCol;
        heldRow = cursorRow;
        heldPiece = -1;
    }

    private static void drawPieces(int offsetX, int offsetY) {
        int shiftX = 0;
        int shiftY = 0;
        for (int piece = 0; piece < pieceCount; piece++) {
            int highlight = 0;
            if (boardEffect == 0) {
                int time;
                if ((time = effectTimer - piece * 20) < 0) {
                    time = 0;
                }
                int delayed;
                if ((delayed = time - 128) < 0) {
                    delayed = 0;
                }
                if (waveParams[8] == 1 || waveParams[8] == 3) {
                    shiftX = (waveParams[0] * sineTable[time / waveParams[1] & 0x1ff] * (16 * time / 1600) >> 14)
                            + (waveParams[2] * sineTable[time / waveParams[3] & 0x1ff] * (16 * time / 1600) >> 14);
                }
                if (waveParams[8] == 2 || waveParams[8] == 3) {
                    shiftY = (waveParams[4] * sineTable[delayed / waveParams[5] & 0x1ff] * (16 * time / 1600) >> 14)
                            + (waveParams[6] * sineTable[delayed / waveParams[7] & 0x1ff] * (16 * time / 1600) >> 14);
                }
                if ((shiftX != 0 || shiftY != 0) && time < 500) {
                    highlight = 1;
                }
            } else if (boardEffect == 2 && effectTimer < 1000) {
                if (!levelCleared) {
                    for (int cell = 0; cell < 80; cell++) {
                        if (boardCells[cell] > -1 && 1000 - effectTimer > cell * 12) {
                            markCell(cell, 1);
                        }
                    }
                } else {
                    int signX = 1;
                    int signY = 1;
                    if (piece % 4 == 0) {
                        signY = -1;
                    } else if (piece % 4 == 2) {
                        signX = -1;
                    } else if (piece % 4 == 3) {
                        signX = -1;
                        signY = -1;
                    }
                    shiftX = (1000 - effectTimer) * 8 * 16 / 1000 * (piece % 3 + 1) * signX;
                    shiftY = (1000 - effectTimer) * 8 * 16 / 1000 * (piece % 3 + 1) * signY;
                }
            }
            if (pieceTypes[piece] != -1) {
                int frameOffset = 0;
                if (pieceHasFlag(piece, 8) || highlight != 0) {
                    if (pieceTypes[piece] >= 6) {
                        frameOffset = 11;
                    } else {
                        frameOffset = 6;
                    }
                }
                int frame;
                if (pieceTypes[piece] >= 6) {
                    frame = 122 + (pieceTypes[piece] - 6) + frameOffset;
                } else {
                    frame = 157 + pieceTypes[piece] + frameOffset;
                }
                if (swapTimer > 0) {
                    for (byte cell = 0; cell < 80; cell++) {
                        if (boardCells[cell] == piece) {
                            int targetCol = targetCells[cell] % 8;
                            int targetRow = targetCells[cell] / 8;
                            int col = cell % 8;
                            int row = cell / 8;
                            int deltaCol = targetCol - col;
                            int deltaRow = targetRow - row;
                            shiftX = 16 * swapTimer * (deltaCol * 4096) / 600 >> 12;
                            shiftY = 16 * swapTimer * (deltaRow * 4096) / 600 >> 12;
                            break;
                        }
                    }
                }
                if (boardEffect == 1 && gameMode != 2 && swapTimer == 0) {
                    int col = pieceX[piece] / 4096;
                    int row = pieceY[piece] / 4096;
                    byte amplitude;
                    if ((amplitude = columnWave[col]) > 0) {
                        shiftX = amplitude * sineTable[(playTime - row * 50) * 3 & 0x1ff] * 16 / 375000;
                    } else {
                        shiftX = 0;
                    }
                }
                drawSprite(frame, (pieceX[piece] * 16 >> 12) + 1 + offsetX + shiftX, (pieceY[piece] * 16 >> 12) + 1 + offsetY + shiftY, 20, 0);
            }
        }
        if (boardEffect == 2 && levelCleared && gameMode != 2) {
            int burstX = 0;
            int burstY = 0;
            for (int cell = 0; cell < 80; cell++) {
                if (boardCells[cell] <= -1 && 2500 - effectTimer >= cell * 12) {
                    if (effectTimer < 1000) {
                        int signX = 1;
                        int signY = 1;
                        if (cell % 4 == 0) {
                            signY = -1;
                        } else if (cell % 4 == 2) {
                            signX = -1;
                        } else if (cell % 4 == 3) {
                            signX = -1;
                            signY = -1;
                        }
                        burstX = (1000 - effectTimer) * 8 * 16 / 1000 * (cell % 3 + 1) * signX;
                        burstY = (1000 - effectTimer) * 8 * 16 / 1000 * (cell % 3 + 1) * signY;
                    }
                    int elapsed;
                    int stage;
                    if ((stage = (elapsed = 2500 - effectTimer - cell * 12) / 70) > 4) {
                        stage = 4;
                    }
                    drawSprite(87 + stage, cell % 8 * 16 + offsetX + 1 + burstX, cell / 8 * 16 + offsetY + 1 + burstY, 20, 0);
                }
            }
        }
        if (blastTimer > 0) {
            int remaining = 0;
            for (int cell = 0; cell < 80; cell++) {
                if (blastCells[cell] > -1) {
                    remaining = 1;
                    int col = cell % 8;
                    int row = cell / 8;
                    int x = col * 16 + offsetX + 1;
                    int y = row * 16 + offsetY + 1;
                    int distanceSquared;
                    int distance = isqrt((distanceSquared = (blastCol - col) * (blastCol - col) + (blastRow - row) * (blastRow - row)) << 8) >> 8;
                    // the blast wave reaches cells farther from its centre later
                    if (550 - blastTimer > distance * 550 / 10) {
                        spawnEffect((byte) 1, (x - offsetX << 12) / 16, (y - offsetY << 12) / 16, 0, 0, 0, 0);
                        blastCells[cell] = -1;
                    } else {
                        int blastFrame;
                        drawSprite(blastFrame = 157 + blastCells[cell], x, y, 20, 0);
                    }
                }
            }
            if (remaining == 0) {
                blastTimer = 0;
            }
            return;
        }
    }

    private static void updateRoundEnd() {
        if (effectTimer <= 1500 && !clearBonusGiven && levelCleared && gameMode != 2) {
            clearBonusGiven = true;
            int emptyRows = 0;
            int emptyCells = 0;
            for (int row = 0; row < 10; row++) {
                int rowEmpty = 1;
                for (int col = 0; col < 8; col++) {
                    if (boardCells[row * 8 + col] <= -1) {
                        emptyCells++;
                    } else {
                        rowEmpty = 0;
                    }
                }
                if (rowEmpty != 0) {
                    emptyRows++;
                }
            }
            addBonus(emptyCells * 2 + emptyRows * 20, -1, -1);
        }
        if (effectTimer == 0) {
            if (endPhase == 0) {
                if (levelCleared) {
                    playSound(2, -1);
                } else {
                    playSound(3, -1);
                }
                StringBuffer buffer = new StringBuffer();
                Object pending = null;
                boolean tournamentResult = false;
                int gameOver = 0;
                if (!levelCleared && tournamentMode) {
                    buffer.append(texts[95]);
                    if (gameMode != 2) {
                        gameOverPending = true;
                    }
                    gameOver = 1;
                } else {
                    int passed = 0;
                    if (!tournamentMode) {
                        if (levelCleared && (gameMode != 2 || levelIndex < levelCount(gameMode) - 1) && gameMode != 3 && gameMode != 4) {
                            passed = 1;
                        } else {
                            bestCombo = savedBestCombo;
                            hits = savedHits;
                            misses = savedMisses;
                            playTime = savedPlayTime;
                        }
                    }
                    if (tournamentMode) {
                        buffer.append(texts[152]);
                        tournamentResult = true;
                    } else if (passed != 0) {
                        buffer.append(texts[153]);
                    } else {
                        buffer.append(texts[154]);
                    }
                    String scoreText = new StringBuffer().append(score).toString();
                    buffer.append(formatText(texts[163], scoreText, 1));
                    if (tournamentMode) {
                        if (slotStates[currentSlot] == 0 && levelCleared) {
                            tournamentScore += score;
                            setRecord(23, tournamentScore);
                            saveRecords();
                        }
                        String totalText = new StringBuffer().append(tournamentScore).toString();
                        buffer.append(formatText(texts[164], totalText, 1));
                    }
                    if (gameMode != 2) {
                        String comboText = new StringBuffer().append(bestCombo).toString();
                        buffer.append(formatText(texts[157], comboText, 1));
                    } else {
                        String hitsText = new StringBuffer().append(hits).toString();
                        buffer.append(formatText(texts[159], hitsText, 1));
                        String solvedText = new StringBuffer().append(puzzlesSolved).toString();
                        buffer.append(formatText(texts[160], solvedText, 1));
                    }
                    if (hits + misses == 0) {
                        accuracy = 100;
                    } else {
                        accuracy = hits * 100 / (hits + misses);
                    }
                    String accuracyText = new StringBuffer().append(accuracy).toString();
                    buffer.append(formatText(texts[161], accuracyText, 1));
                    if (gameMode == 2) {
                        accuracy = 0;
                    }
                    if (!tournamentMode) {
                        hits = 999;
                        perfectRun = false;
                        noMissRun = false;
                        accuracy = 0;
                    }
                    String timeText = new StringBuffer().append(formatTime(playTime)).toString();
                    buffer.append(formatText(texts[158], timeText, 1));
                }
                showMessage(buffer.toString(), 1, tournamentResult);
                endPhase = 1;
                if (gameOver != 0) {
                    endPhase = 4;
                }
                if (levelCleared) {
                    if (gameMode == 0) {
                        reportResult(resultBase - 6, 0);
                    }
                    if (gameMode == 1) {
                        reportResult(resultBase - 5, 1);
                    }
                    if (gameMode == 2) {
                        reportResult(resultBase - 4, 2);
                    }
                    if (gameMode == 3) {
                        reportResult(resultBase - 3, 3);
                    }
                    if (gameMode == 4) {
                        reportResult(resultBase - 2, 4);
                    }
                    if (gameMode == 5) {
                        reportResult(resultBase - 1, 5);
                    }
                }
                if (!tournamentMode && (!levelCleared || levelCleared && gameMode == 2 && levelIndex >= levelCount(gameMode) - 1)) {
                    setRecord(6, 0);
                    saveRecords();
                    saveState();
                }
                return;
            }
            if (endPhase == 2) {
                endPhase = 3;
                int resultScore = score;
                int resultMode = gameMode;
                if (tournamentMode) {
                    resultScore = 0;
                    resultMode = 6;
                }
                if (advanceLevel) {
                    levelIndex++;
                    byte count = levelCount(gameMode);
                    int finished = 0;
                    if (levelIndex > count - 1) {
                        levelIndex = (byte) (count - 1);
                        if (gameMode == 2) {
                            finished = 1;
                            tournamentScore = 0;
                            setRecord(23, tournamentScore);
                            saveRecords();
                            saveState();
                            showMessage(texts[162], 1, true);
                            endPhase = 5;
                            advanceLevel = false;
                        }
                    }
                    if (finished == 0) {
                        prepareSave();
                        saveData[4] = levelIndex;
                        saveData[5] = (byte) gameMode;
                        saveData[14] = savedBestCombo;
                        setRecord(6, score);
                        setRecord(10, savedPlayTime);
                        setRecord(15, savedHits);
                        setRecord(19, savedMisses);
                        saveRecords();
                        saveState();
                        startNextLevel();
                    }
                    return;
                }
                if ((!tournamentMode || currentSlot == 47 && levelCleared) && highScoreRank(resultMode, resultScore) > -1) {
                    enterHighScore(resultMode, resultScore, false);
                    return;
                }
                if (tournamentMode) {
                    tournamentEnded = true;
                    return;
                }
                previousMode = gameMode;
                setScreen(5);
                returningToMenu = true;
                resetMenu();
            }
        }
    }

    // Clears the group under the cursor if it is large enough, otherwise counts a miss.
    private static void tryClearGroup() {
        if (isCellFilled(cursorCol, cursorRow)) {
            int connected = countConnected(cursorCol, cursorRow, true);
            byte type = pieceTypes[boardCells[cursorCol + cursorRow * 8]];
            if (connected >= 3 || type >= 6) {
                playSound(5, -1);
                if (gameMode == 2) {
                    for (int i = 0; i < 80; i++) {
                        savedPieceX[i] = pieceX[i];
                        savedPieceY[i] = pieceY[i];
                        savedPieceTypes[i] = pieceTypes[i];
                        savedPieceStates[i] = pieceStates[i];
                        savedBoardCells[i] = boardCells[i];
                    }
                    savedPieceCount = pieceCount;
                    savedScore = score;
                }
                hits++;
                if (!tournamentMode) {
                    savedHits++;
                }
                int comboKind = 2;
                if (lastPieceType >= 6) {
                    int frame;
                    switch (frame = type + 157) {
                        case 157:
                            comboKind = 3;
                            break;
                        case 158:
                            comboKind = 5;
                            break;
                        case 159:
                            comboKind = 4;
                            break;
                        case 160:
                            comboKind = 6;
                            break;
                        case 161:
                            comboKind = 8;
                            break;
                        case 162:
                            comboKind = 7;
                            break;
                        default:
                            break;
                    }
                }
                int points = comboScore(comboKind);
                if (type >= 6) {
                    int bonus;
                    if ((bonus = points / 2) < 1) {
                        bonus = 1;
                    }
                    addScore(bonus, -1, -1);
                    perfectRun = false;
                } else {
                    if (points > bestCombo) {
                        bestCombo = (byte) points;
                    }
                    if (!tournamentMode && points > savedBestCombo) {
                        savedBestCombo = (byte) points;
                    }
                    int popupX = -1;
                    int popupY = -1;
                    if (gameMode != 2) {
                        int bannerShown = 0;
                        if (points >= 40) {
                            showBanner(4, 88, 0);
                            bannerShown = 1;
                        } else if (points >= 30) {
                            showBanner(3, 87, 0);
                            bannerShown = 1;
                        } else if (points >= 20) {
                            showBanner(2, 86, 0);
                            bannerShown = 1;
                        }
                        if (bannerShown != 0) {
                            shakeScreen();
                            popupX = 16384;
                            popupY = 16384;
                        }
                    }
                    addScore(points, popupX, popupY);
                    if (pieceCount == 0 && gameMode == 2) {
                        boardEffect = 2;
                        effectTimer = 1000;
                        if (!tournamentMode && levelIndex < levelCount(gameMode) - 1) {
                            advanceLevel = true;
                        }
                        levelCleared = true;
                    }
                    if (gameMode == 5) {
                        if (points >= 5) {
                            bonusTimer = 2000;
                        }
                        if (points >= 7) {
                            bonusLevel = bonusTarget;
                        }
                    }
                    if (gameMode == 1) {
                        if (alternateTurn) {
                            roundComplete = true;
                        }
                        alternateTurn = !alternateTurn;
                        effectDuration = effectLength;
                        effectTimer = effectDuration;
                    }
                }
                if (pieceCount == 0 && gameMode != 2) {
                    addBonus(100, 16384, 16384);
                    showBanner(5, 89, 0);
                    shakeScreen();
                }
                if (gameMode == 2 || gameMode == 1) {
                    boardChanged = true;
                }
                return;
            }
            misses++;
            if (!tournamentMode) {
                savedMisses++;
            }
        }
    }
}
