import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final public class GameScreen extends GameCanvas implements Runnable {
    public static int[] dataTable;
    public static int tickCounter;
    public static final byte[] iendChunk = "IEND".getBytes();
    public static final byte[] idatChunk = "IDAT".getBytes();
    public static int stageIndex;
    public static Image[] images = new Image[236];
    public static int screenIndex = 0;
    public static int scale = 1;
    public static int viewX;
    public static int viewY;
    public static int viewMode;
    public static boolean soundEnabled;
    public static String[] messages = new String[214];
    public static boolean vibrationEnabled;
    public static boolean musicPlaying;
    public static boolean loading;
    public static boolean needsRedraw;
    public static boolean gameRunning;
    public static int[] slotValues = new int[5];
    public static int menuIndex;
    public static int menuOffset;
    public static int menuCount;
    public static int scrollX;
    public static int scrollY;
    public static int scrollLimit;
    public static int selectionIndex;
    public static int firstAnimOffset;
    public static int textOffset;
    public static boolean gameOver;
    public static int roundTime;
    public static byte languageIndex;
    public static int totalTime;
    public static byte savedType;
    public static byte cellX;
    public static byte cellY;
    public static boolean startPending;
    public static int trackWidth;
    public static int trackHeight;
    public static boolean dialogOpen;
    public static byte focusedCar;
    public static boolean isCrashing;
    public static boolean isExploding;
    public static boolean explosionSpawned;
    public static boolean isScrollingX;
    public static int gaugeEndX;
    public static int gaugeEndY;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static byte penaltyState;
    public static int raceTimerIndex;
    public static byte localTimeMax;
    public static byte savedMoney;
    public static boolean afterSaveCallback;
    public static int bonusCounter;
    public static int[] effectTimer;
    public static int pieceBase;
    public static byte firstVisible;
    public static byte garageCountdown;
    public static byte linePos;
    public static byte shopActivityMax;
    public static byte row_c;
    public static byte tuningSlot;
    public static int cameraX;
    public static int cameraY;
    public static int cameraSpeed;
    public static boolean showStatusMessage;
    public static byte[] carLaps;
    public static byte actCount;
    public static boolean bonusActive;
    public static boolean levelComplete;
    public static boolean autoRepeat;
    public static boolean timeUp;
    public static int stage;
    public static int shiftCount;
    public static int moveCount;
    public static int blockCount;
    public static int comboCount;
    public static boolean isPaused;
    public static boolean paused;
    public static boolean isFinishing;
    public static boolean hintVisible;
    public static boolean roundStarted;
    public static boolean pauseRequested;
    public static int hintTimer;
    public static byte bonusStep;
    public static boolean bonusShown;
    public static byte animStep;
    public static byte evt_type_2;
    public static byte resultPhase;
    public static int timeLimit;
    public static int penaltyTime;
    public static boolean roundFinished;
    public static int pendingScore;
    public static int currentScore;
    public static int previousScore;
    public static boolean exiting;
    public static int moveSteps;
    public static int moveDeltaX;
    public static int moveDeltaY;
    public static boolean dirDown;
    public static boolean isShapeChanging;
    public static boolean shapeLocked;
    public static boolean isLocked;
    public static boolean isRoadBlocked;
    public static byte cursorY;
    public static byte cursorX;
    public static byte cellState;
    public static int bannerTimer;
    public static int baseTime;
    public static int pieceTimer;
    public static byte heldItem;
    public static byte pendingShape;
    public static byte[] cells;
    public static byte[] savedCells;
    public static byte[] columnBias;
    public static int[] posX;
    public static int[] posY;
    public static byte[] blockKinds;
    public static byte[] blockDirs;
    public static int[] backupSlotIds;
    public static int[] backupSlotCounts;
    public static byte[] backupSlotLevels;
    public static byte[] backupSlotStates;
    public static int difficultyLevel;
    public static int[] carPositions;
    public static int[] tuning;
    public static int[] laneSpeeds;
    public static int comboStep;
    public static byte cursorMax;
    public static byte[] cellPiece;
    public static byte frameCountPerAnim;
    public static boolean acceptInput;
    public static int panelBgIndex;
    public static int bonusTimer;
    public static int columnEnd;
    public static int dataSize;
    public static boolean isCountingDown;
    public static int hudOffsetY;
    public static boolean ready;
    public static boolean confirmOpen;
    public static boolean forceCameraUpdate;

    private static void resetGameState() {
        if (startPending) {
            startPending = false;
            difficultyLevel = 1;
            startEffect(5000, 0, 100);
        }
        ready = true;
        if (difficultyLevel == 2 || difficultyLevel <= -3 || !autoRepeat) {
            ready = false;
        }
        isCountingDown = false;
        bonusActive = false;
        if (difficultyLevel == 2) {
            stage = 0;
        } else {
            stage = -1;
        }
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        dialogOpen = false;
        confirmOpen = false;
        exiting = false;
        bonusTimer = 0;
        actCount = 0;
        levelComplete = false;
        dirDown = true;
        timeUp = false;
        currentScore = pendingScore;
        bonusCounter = 0;
        bonusStep = 0;
        shiftCount = 0;
        moveCount = 0;
        comboCount = 0;
        isFinishing = false;
        roundStarted = false;
        pauseRequested = false;
        hintVisible = false;
        hintTimer = 0;
        bonusShown = false;
        animStep = 0;
        resultPhase = 0;
        roundFinished = false;
        moveSteps = 0;
        moveDeltaX = 0;
        moveDeltaY = 0;
        isRoadBlocked = false;
        penaltyTime = 0;
        if (difficultyLevel == 4) {
            timeLimit = 120000;
        }
        isShapeChanging = false;
        shapeLocked = false;
        pieceTimer = 0;
        heldItem = 0;
        pendingShape = -1;
        cellState = 0;
        baseTime = 1600;
        bannerTimer = 1600;
        if (difficultyLevel == -6) {
            bannerTimer = -1600;
        }
        cursorY = 4;
        cursorX = 9;
        gameOver = false;
        exiting = false;
        needsRedraw = true;
        if (difficultyLevel != -4 && difficultyLevel != -5 && difficultyLevel != -6) {
            resetBoard();
            resetPieces();
            for (int i = 0; i < 80; i++) {
                cells[i] = -1;
                blockDirs[i] = 0;
            }
            for (int i = 0; i < 12; i++) {
                effectTimer[i] = 0;
            }
            for (int i = 0; i < 8; i++) {
                columnBias[i] = 0;
            }
            updateCamera();
        }
    }

    // Key codes: 131072 up, 131074 down, 131076 left, 131078 right, 131080 confirm,
    // 71/77/69/75 diagonals, 131101 menu.
    private static void handleKeys(int keyStates) {
        boolean isPressed = false;
        boolean isBackPressed = false;

        if (keyMatches(keyStates, 14)) {
            isBackPressed = true;
        }
        if (keyMatches(keyStates, 13)) {
            isPressed = true;
        }

        if (isPaused && (cellState != 2 || difficultyLevel == -1 || difficultyLevel == -2 || difficultyLevel == -3)) {
            if (isPressed && (difficultyLevel == -2 || difficultyLevel == -3)) {
                showStatusMessage = false;
                isPaused = false;
                enterLevel(-1);
                return;
            }
            if (isPressed) {
                goBack();
                return;
            }
            if (keyMatches(keyStates, 131080) || isBackPressed) {
                paused = false;
                needsRedraw = true;
                if (cellState == 0 && difficultyLevel != -1 && difficultyLevel != -2 && difficultyLevel != -3
                        && difficultyLevel != -4 && difficultyLevel != -5 && difficultyLevel != -6) {
                    showMessageOnce(68, -1);
                }
                if (difficultyLevel == -2) {
                    isPaused = false;
                    showHeaderText();
                }
                if (difficultyLevel == -3) {
                    isPaused = false;
                    showStatusText();
                }
            }
            if (keyMatches(keyStates, 131072)) {
                moveLine(3);
            }
            if (keyMatches(keyStates, 131074)) {
                moveLine(1);
            }
            return;
        }

        if (isPaused && cellState == 2) {            // result screen
            if (keyMatches(keyStates, 131072)) {
                moveLine(3);
            }
            if (keyMatches(keyStates, 131074)) {
                moveLine(1);
            }
        }

        if (difficultyLevel == -1) {
            if (isPressed) {
                goBack();
                return;
            }
            if (isCrashing || isExploding || penaltyState == 2) {
                return;
            }

            boolean redraw = false;

            if (keyMatches(keyStates, 131076)) {
                garageCountdown--;
                if (garageCountdown < 0) {
                    garageCountdown = 0;
                }
                redraw = true;
                if (carLaps[garageCountdown] == 1 && getFrameOffset(garageCountdown) == -1) {
                    garageCountdown--;
                }
            }
            if (keyMatches(keyStates, 131078)) {
                garageCountdown++;
                if (garageCountdown > shopActivityMax) {
                    garageCountdown = shopActivityMax;
                }
                redraw = true;
                if (carLaps[garageCountdown] == 1 && getFrameOffset(garageCountdown) == -1) {
                    garageCountdown++;
                }
            }
            if (keyMatches(keyStates, 131080) || isBackPressed) {
                int procType = getFrameOffset(garageCountdown);
                if (procType != -1) {
                    evt_type_2 = (byte) carPositions[garageCountdown * 5 + 2];
                    if (procType == -3) {
                        afterSaveCallback = true;
                    }
                    enterLevel(procType);
                    return;
                }

                if (row_c >= carPositions[garageCountdown * 5 + 1] && carLaps[garageCountdown] <= 0) {
                    gaugeEndX = carPositions[garageCountdown * 5 + 3] * trackWidth / 1000 - (cameraX >> 8) + 6;
                    gaugeEndY = carPositions[garageCountdown * 5 + 4] * trackHeight / 1000 - (cameraY >> 8) - 9 + hudOffsetY;
                    localTimeMax = row_c;
                    focusedCar = garageCountdown;
                    carLaps[garageCountdown] = 1;
                    setSoundTrack(17, -1);
                    isExploding = true;
                    explosionSpawned = false;
                    bannerTimer = 0;
                } else if (carLaps[garageCountdown] <= 0) {
                    String s = "" + (carPositions[garageCountdown * 5 + 1] - row_c);
                    showDialog(replacePlaceholder(messages[90], s, 1), 0, false);
                }
                redraw = true;
                forceCameraUpdate = true;
            }
            if (redraw) {
                needsRedraw = true;
                updateSelection(false);
            }
            return;
        }

        if (difficultyLevel == -2) {
            if (isPressed) {
                saveColumns();
                showStatusMessage = false;
                enterLevel(-1);
                return;
            }

            if (isScrollingX) return;

            if (keyMatches(keyStates, 131072)) {
                moveLine(3);
            }
            if (keyMatches(keyStates, 131074)) {
                moveLine(1);
            }

            if (keyMatches(keyStates, 131076)) {
                firstAnimOffset = 0;
                linePos--;
                if (linePos < 0) {
                    linePos = (byte) (getVisibleCount() - 1);
                }
                if (linePos < firstVisible) {
                    firstVisible--;
                }
                showHeaderText();
            }
            if (keyMatches(keyStates, 131078)) {
                firstAnimOffset = 0;
                linePos++;
                if (linePos > getVisibleCount() - 1) {
                    linePos = 0;
                }
                if (linePos >= pieceBase + firstVisible) {
                    firstVisible++;
                }
                showHeaderText();
            }

            if (!(isBackPressed || keyMatches(keyStates, 131080))) return;

            int writ = getIconIndex(linePos);
            if (sumCounters() == laneSpeeds[0] && linePos < 11) {
                showDialog(messages[92], 0, false);
                return;
            }
            if (linePos >= 11) {
                if (linePos == 11) {
                    if (carLaps[columnEnd - 3] == -1) {
                        if (carLaps[48] >= writ) {
                            subtractScore(writ);
                            carLaps[columnEnd - 3] = 0;
                            showHeaderText();
                        } else {
                            showDialog(messages[91], 0, false);
                        }
                    } else {
                        showDialog(messages[93], 0, false);
                    }
                } else if (linePos == 12) {
                    if (carLaps[columnEnd - 2] == -1) {
                        if (carLaps[48] >= writ) {
                            subtractScore(writ);
                            carLaps[columnEnd - 2] = 0;
                            showHeaderText();
                        } else {
                            showDialog(messages[91], 0, false);
                        }
                    } else {
                        showDialog(messages[93], 0, false);
                    }
                }
                return;
            }
            if (carLaps[48] < writ) {
                showDialog(messages[91], 0, false);
                return;
            }

            int offset = dataSize - 16 + 9;
            carLaps[offset] = 1;
            bannerTimer = 0;
            subtractScore(writ);
            raceTimerIndex = getSlotIndex(linePos);
            isScrollingX = true;
            showHeaderText();
            return;

        }

        if (difficultyLevel == -3) {
            if (isPressed) {
                showStatusMessage = false;
                enterLevel(-1);
                return;
            }

            if (isCrashing) return;

            if (keyMatches(keyStates, 131072)) {
                moveLine(3);
            }
            if (keyMatches(keyStates, 131074)) {
                moveLine(1);
            }

            if (keyMatches(keyStates, 131076)) {
                firstAnimOffset = 0;
                linePos--;
                if (linePos < 0) {
                    linePos = 2;
                }
                showStatusText();
            }
            if (keyMatches(keyStates, 131078)) {
                firstAnimOffset = 0;
                linePos++;
                if (linePos > 2) {
                    linePos = 0;
                }
                showStatusText();
            }

            if (!(isBackPressed || keyMatches(keyStates, 131080))) return;

            int writ = tuning[linePos + 4];
            if (linePos <= tuning[tuningSlot] - 1) {
                if (carLaps[48] >= writ) {
                    subtractScore(writ);
                    enterLevel(-4 - linePos);
                } else {
                    showDialog(messages[91], 0, false);
                }
                return;
            }

            showDialog(messages[211], 0, false);
            return;
        }

        if (difficultyLevel == -4) {
            if (isPressed) {
                goBack();
                return;
            }
            return;
        }

        if (difficultyLevel == -5) {
            if (isPressed) {
                goBack();
                return;
            }
            if (!(isBackPressed || keyMatches(keyStates, 131080))) {
                return;
            }
            if (comboStep == 1 && cellPiece[0] != cellPiece[1] || comboStep == 2 && (cellPiece[0] != cellPiece[1] || cellPiece[0] != cellPiece[2])) {
                setSoundTrack(7, -1);
            } else if (comboStep < 3) {
                setSoundTrack(5, -1);
            }
            comboStep++;
            if (comboStep == 3) {
                cursorMax = 2;
                bannerTimer = 0;
                if (cellPiece[0] == cellPiece[1] && cellPiece[0] == cellPiece[2]) {
                    // -- success
                    localTimeMax = row_c;
                    savedMoney = carLaps[48];
                    isCrashing = true;
                    isFinishing = true;
                    addRoundBonus();
                    return;
                }
                // -- fail
                isCrashing = false;
                resetRace();
            }
            return;
        }

        if (difficultyLevel == -6) {
            if (isPressed) {
                goBack();
                return;
            }

            if (acceptInput && cursorMax == 1) {
                int move = -1;
                if (keyMatches(keyStates, 131072)) {
                    move = 0;
                    panelBgIndex = 144;
                    bannerTimer = 0;
                }
                if (keyMatches(keyStates, 131078)) {
                    move = 1;
                    panelBgIndex = 145;
                    bannerTimer = 0;
                }
                if (keyMatches(keyStates, 131074)) {
                    move = 2;
                    panelBgIndex = 146;
                    bannerTimer = 0;
                }
                if (keyMatches(keyStates, 131076)) {
                    move = 3;
                    panelBgIndex = 147;
                    bannerTimer = 0;
                }
                if (move != -1) {

                    if (cellPiece[comboStep] == move) {

                        setSoundTrack(6, -1);
                        comboStep++;
                        if (comboStep == frameCountPerAnim) {
                            localTimeMax = row_c;
                            savedMoney = carLaps[48];
                            isCrashing = true;
                            addRoundBonus();
                            cursorMax = 2;
                            isFinishing = true;
                            bannerTimer = 0;
                        }
                    } else {
                        setSoundTrack(7, -1);
                        cursorMax = 2;
                        resetRace();
                        isCrashing = false;
                        bannerTimer = 0;
                    }
                }
            }

        } else if (cellState == 1 && actCount > 0) {

            if (actCount == 2) {
                boolean nav = false;
                if (keyMatches(keyStates, 131072)) {
                    removeUnit();
                    moveCursor(0, -1);
                    placeUnit();
                    nav = true;
                } else if (keyMatches(keyStates, 131074)) {
                    removeUnit();
                    moveCursor(0, 1);
                    placeUnit();
                    nav = true;
                } else if (keyMatches(keyStates, 131076)) {
                    removeUnit();
                    moveCursor(-1, 0);
                    placeUnit();
                    nav = true;
                } else if (keyMatches(keyStates, 131078)) {
                    removeUnit();
                    moveCursor(1, 0);
                    placeUnit();
                    nav = true;
                } else if (keyMatches(keyStates, 71)) {
                    removeUnit();
                    moveCursor(1, -1);
                    placeUnit();
                    nav = true;
                } else if (keyMatches(keyStates, 77)) {
                    removeUnit();
                    moveCursor(1, 1);
                    placeUnit();
                    nav = true;
                } else if (keyMatches(keyStates, 69)) {
                    removeUnit();
                    moveCursor(-1, -1);
                    placeUnit();
                    nav = true;
                } else if (keyMatches(keyStates, 75)) {
                    removeUnit();
                    moveCursor(-1, 1);
                    placeUnit();
                    nav = true;
                }

                if (isBackPressed || keyMatches(keyStates, 131080)) {
                    tryMove();
                    needsRedraw = true;
                    if (difficultyLevel == 1) {
                        roundStarted = true;
                        baseTime = roundTime;
                        bannerTimer = baseTime;
                    }
                }
                if (nav) {
                    checkSelectionMatch();
                }
            } else {

                if (keyMatches(keyStates, 131076)) {
                    prevLevel();
                }
                if (keyMatches(keyStates, 131078)) {
                    nextLevel();
                }

                if (isBackPressed || keyMatches(keyStates, 131080)) {
                    if (linePos >= 6 && linePos < 9) {
                        actCount = 2;
                        cellX = -1;
                        cellY = -1;
                        savedType = -1;
                        placeUnit();
                    } else {
                        placeUnit();
                        tryMove();
                        needsRedraw = true;
                        if (difficultyLevel == 1) {
                            roundStarted = true;
                            baseTime = roundTime;
                            bannerTimer = baseTime;
                        }
                    }
                }
            }
            if (isPressed) { // back
                if (actCount == 2) {
                    removeUnit();
                }
                actCount--;
                if (actCount == 0) {
                    needsRedraw = true;
                }
            }
            return;
        }
        if (isPressed) { // back
            if (cellState == 2 && resultPhase == 4) {
                resultPhase = 2;
                isPaused = false;
                needsRedraw = true;
                return;
            }
            goBack();
            return;
        }

        if (resultPhase == 5 && (isBackPressed || keyMatches(keyStates, 131080))) {
            isPaused = false;
            needsRedraw = true;
            resultPhase = 2;
        }

        if (cellState == 2 && resultPhase == 4 && (isBackPressed || keyMatches(keyStates, 131080))) {
            isPaused = false;
            needsRedraw = true;
            pendingScore = 0;
            resetGameState();
        } else if (cellState == 2 && resultPhase == 1 && isBackPressed) {
            resultPhase = 2;
            isPaused = false;
            needsRedraw = true;
        } else if (keyMatches(keyStates, 131080)) {
            if (cellState == 2) {
                if (resultPhase == 1) {
                    resultPhase = 2;
                    isPaused = false;
                    needsRedraw = true;
                }
            } else if (cellState == 1 && moveDeltaX == 0 && moveDeltaY == 0) {
                confirmMove();
            }
        } else if (keyMatches(keyStates, 131072)) {
            moveCursor(0, -1);
        } else if (keyMatches(keyStates, 131074)) {
            moveCursor(0, 1);
        } else if (keyMatches(keyStates, 131076)) {
            moveCursor(-1, 0);
        } else if (keyMatches(keyStates, 131078)) {
            moveCursor(1, 0);
        } else if (keyMatches(keyStates, 71)) {
            moveCursor(1, -1);
        } else if (keyMatches(keyStates, 77)) {
            moveCursor(1, 1);
        } else if (keyMatches(keyStates, 69)) {
            moveCursor(-1, -1);
        } else if (keyMatches(keyStates, 75)) {
            moveCursor(-1, 1);
        } else if (cellState == 1 && isBackPressed) {
            if (autoRepeat && sumCounters() > 0 && difficultyLevel != 2) {
                if (actCount == 0) {
                    needsRedraw = true;
                    actCount = 1;
                    linePos = 10;
                    nextLevel();
                }
            } else if (difficultyLevel == 2 && pendingShape != -1) {
                // restore the board saved before the last move
                for (int i = 0; i < 80; i++) {
                    posX[i] = backupSlotIds[i];
                    posY[i] = backupSlotCounts[i];
                    blockKinds[i] = backupSlotLevels[i];
                    blockDirs[i] = backupSlotStates[i];
                    cells[i] = savedCells[i];
                }
                heldItem = pendingShape;
                shiftCount--;
                if (!autoRepeat) {
                    blockCount--;
                }
                pendingShape = -1;
                pendingScore = previousScore;
                currentScore = pendingScore;
            }
            if (difficultyLevel == 2) {
                needsRedraw = true;
            }
        }

        if (!keyMatches(keyStates, 131101)) {
            return;
        }
        if (!isLocked && !isRoadBlocked && cellState == 1) {
            if (difficultyLevel == 1) {
                roundFinished = true;
                hintVisible = false;
                bonusActive = false;
                needsRedraw = true;
                roundStarted = true;
                baseTime = roundTime;
                bannerTimer = baseTime;
                return;
            }
            // Menu
            pauseRequested = true;
        }
    }

    private static int getIconCode(int iconId) {
        switch (iconId) {
            case 0:
                return 1900573;
            case 1:
                return 1966109;
            case 2:
                return 2031639;
            case 3:
                return 1966103;
            case 4:
                return 1900566;
            case 5:
                return 2293786;
            case 6:
                return 1507352;
            case 7:
                return 1703962;
            case 8:
                return 2031646;
            case 9:
                return 1572888;
            case 10:
                return 2228250;
            case 11:
                return 1769501;
            case 12:
                return 1507354;
            case 13:
                return 1507352;
            case 14:
                return 1507354;
            case 15:
                return 1638423;
            case 16:
                return 1835032;
            case 17:
                return 1507352;
            case 18:
                return 1638425;
            case 19:
                return 1441818;
            case 20:
                return 1703963;
            case 21:
                return 1507353;
            case 22:
                return 1441817;
            default:
                return 0;
        }
    }

    private static void drawItemIcon(int iconId, int headerMargin, int y) {
        setClip(26, 60, 156, 208 - fontHeight(0) - 12 - 60);
        switch (iconId) {
            case 0:
                drawFrame(11, headerMargin, y, 20, 0);
                break;
            case 1:
                drawFrame(12, headerMargin, y, 20, 0);
                break;
            case 2:
                drawFrame(13, headerMargin, y, 20, 0);
                break;
            case 3:
                drawFrame(14, headerMargin, y, 20, 0);
                break;
            case 4:
                drawFrame(15, headerMargin, y, 20, 0);
                break;
            case 5:
                drawFrame(16, headerMargin, y, 20, 0);
                break;
            case 6:
                drawFrame(17, headerMargin, y, 20, 0);
                break;
            case 7:
                drawFrame(18, headerMargin, y, 20, 0);
                break;
            case 8:
                drawFrame(19, headerMargin, y, 20, 0);
                break;
            case 9:
                drawFrame(20, headerMargin, y, 20, 0);
                break;
            case 10:
                drawFrame(21, headerMargin, y, 20, 0);
                break;
            case 11:
                drawFrame(22, headerMargin, y, 20, 0);
                break;
            case 12:
                drawFrame(23, headerMargin, y, 20, 0);
                break;
            case 13:
                drawFrame(24, headerMargin, y, 20, 0);
                break;
            case 14:
                drawFrame(25, headerMargin, y, 20, 0);
                break;
            case 15:
                drawFrame(26, headerMargin, y, 20, 0);
                break;
            case 16:
                drawFrame(27, headerMargin, y, 20, 0);
                break;
            case 17:
                drawFrame(28, headerMargin, y, 20, 0);
                break;
            case 18:
                drawFrame(29, headerMargin, y, 20, 0);
                break;
            case 19:
                drawFrame(30, headerMargin, y, 20, 0);
                break;
            case 20:
                drawFrame(31, headerMargin, y, 20, 0);
                break;
            case 21:
                drawFrame(32, headerMargin, y, 20, 0);
                break;
            case 22:
                drawFrame(33, headerMargin, y, 20, 0);
                break;
            default:
                break;
        }
        setClip(0, 0, 208, 208);
    }
}
