import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] trackX;
    public static int tempValue;
    public static int frameCount;
    public static final byte[] plteChunkType = "PLTE".getBytes();
    public static final byte[] iendChunk = "IEND".getBytes();
    public static byte[] imageBuffer = new byte[31508];
    public static int loadIndex = 0;
    public static int lapIndex = 0;
    public static int stepCounter = 0;
    public static int speedLevel = 1;
    private static boolean paused2 = false;
    public static Font bigFont = Font.getFont(64, 1, 8);
    public static int bgColor;
    public static int cachedFontId = -1;
    public static int cachedFontFrame = -1;
    public static int clipX = 0;
    public static int canvasHeight = 208;
    public static int elapsedTicks;
    public static int frameTime;
    public static short[] flags;
    public static String[] messages = new String[214];
    public static Graphics graphicsContext;
    public static boolean wheelSpinRight;
    public static boolean needsRedraw;
    public static boolean colorSwapFlag;
    public static int[] slotCounts = new int[5];
    public static int raceStage;
    public static int bottomMargin;
    public static int pitTimer;
    public static int cursorX2;
    public static int cursorY;
    public static int animationFrame;
    public static int boxHeight;
    public static String messageText;
    public static int contentX;
    public static int contentY;
    public static int contentW;
    public static int lastKeyIdx;
    public static int bonusTimer;
    public static int nextScreen;
    public static String headerText;
    public static boolean confirmShown;
    public static boolean gameOver;
    public static int baseScore;
    public static int boardTop2;
    public static int boardRight;
    public static byte colorCount;
    public static byte shapeCount;
    public static int finishLineY;
    public static boolean bossActive;
    public static int viewHeight;
    public static boolean isCrashing;
    public static int carFrameIndex;
    public static int countdownValue;
    public static int trackScrollPos;
    public static int carOffsetX;
    public static int gaugeX;
    public static int gaugeY;
    public static int gaugeEndX;
    public static int gaugeEndY;
    public static int sparkTimer;
    public static int particleCount;
    public static byte penaltyState;
    public static int raceTimerIndex;
    public static byte totalLaps;
    public static byte finalPlace;
    public static int rivalCount;
    public static int rivalIndex;
    public static int bonusTimerX;
    public static int[] effectValue;
    public static int[] effectX;
    public static int[] effectY;
    public static int[] effectTimer;
    public static byte playerIndex;
    public static byte countdownSprite;
    public static byte baseLapCount;
    public static int cameraX;
    public static int smoothCameraY;
    public static boolean resultsShown;
    public static byte[] carLaps;
    public static byte phase;
    public static String hintText;
    public static boolean canSave;
    public static boolean hasLevelUp;
    public static boolean autoRepeat;
    public static int deltaTime;
    public static int bodyX;
    public static int blockCount;
    public static int beatCounter;
    public static boolean isPaused;
    public static boolean dialogActive;
    public static boolean dialogDismissable;
    public static int dialogX;
    public static boolean isFinishing;
    public static boolean dialogOpen3;
    public static boolean extraMove;
    public static byte levelIndex;
    public static byte resultPhase;
    public static int timeLimit;
    public static int bonusBase;
    public static int bonusLimit;
    public static int pendingScore;
    public static int currentScore;
    public static boolean exiting;
    public static int cooldownA;
    public static int bombTimer;
    public static int cooldownC;
    public static int dropX;
    public static int dropY;
    public static boolean dirDown;
    public static byte cursorCol;
    public static byte cursorRow2;
    public static byte gameState;
    public static int phaseTimer;
    public static int baseDelay;
    public static int doubleTapCount;
    public static byte heldItem;
    public static byte pendingShape;
    public static byte[] cellPiece;
    public static int[] posX;
    public static int[] posY;
    public static byte[] blockKinds;
    public static byte[] blockDirs;
    public static byte[] nextKinds;
    public static byte[] columnBuffer;
    public static int gameMode;
    public static int softKeyLeft;
    public static int softKeyRight;
    public static int fillMode;
    public static int fillColor;

    // Adds to the score and, if a position is given, puts the value into the first free popup slot.
    private static void addPopup(int value, int x, int y) {
        int step = value * 10;
        pendingScore += step;
        if (x > -1) {
            for (int index = 0; index < 12; index++) {
                if (effectTimer[index] <= 0) {
                    effectX[index] = x;
                    effectY[index] = y;
                    effectTimer[index] = 1200;
                    effectValue[index] = step;
                    return;
                }
            }
            return;
        }
    }

    private static void updateSoftKeys() {
        if (gameMode == -1) {
            softKeyRight = 73;
            softKeyLeft = 72;
            if (getFrameOffset(playerIndex) == -1) {
                softKeyLeft = 80;
                if (carLaps[playerIndex] > 0) {
                    softKeyLeft = -1;
                }
            }
            if (penaltyState == 2) {
                softKeyLeft = -1;
            }
        } else if (gameMode == -2) {
            softKeyLeft = 74;
            softKeyRight = 75;
        } else if (gameMode == -3) {
            softKeyLeft = 76;
            softKeyRight = 75;
        } else if (gameMode == -4) {
            softKeyLeft = -1;
            softKeyRight = 73;
        } else if (gameMode == -5) {
            softKeyLeft = -1;
            softKeyRight = 73;
        } else if (gameMode == -6) {
            softKeyLeft = -1;
            softKeyRight = 73;
        } else {
            softKeyLeft = 77;
            softKeyRight = 73;
            if (gameState == 1 && phase > 0) {
                softKeyLeft = 78;
                softKeyRight = 75;
            }
            if (sumCounters() == 0) {
                softKeyLeft = -1;
            }
        }
        if (!autoRepeat) {
            softKeyLeft = -1;
        }
        if (gameMode == 2) {
            if (pendingShape == -1) {
                softKeyLeft = -1;
            } else {
                softKeyLeft = 79;
            }
        }
        if (isPaused && dialogActive) {
            softKeyLeft = 81;
        }
        if (resultPhase == 4) {
            softKeyLeft = 82;
            softKeyRight = 83;
        }
    }

    private static boolean updateGame() {
        deltaTime = frameTime;
        if (deltaTime > 150) {
            deltaTime = 150;
        }
        if (sparkTimer > 0) {
            sparkTimer -= deltaTime;
            if (sparkTimer < 0) {
                sparkTimer = 0;
            }
            needsRedraw = true;
        }
        if (particleCount > 0) {
            particleCount -= deltaTime;
            if (particleCount < 0) {
                particleCount = 0;
            }
            needsRedraw = true;
        }
        updateSoftKeys();
        if (gameOver) {
            flags[825] = 0;
            return false;
        }
        if (exiting) {
            exiting = false;
            resultsShown = false;
            if (isFinishing) {
                totalLaps = baseLapCount;
                finalPlace = carLaps[48];
                carLaps[playerIndex] = 1;
                addScoreBonus();
                isCrashing = true;
            } else {
                isCrashing = false;
            }
            saveColumns();
            enterLevel(-1);
            return true;
        }
        if (gameMode == -1) {
            updateMenuState();
        } else if (gameMode == -2) {
            updateSettingsState();
        } else if (gameMode == -3) {
            updateResultState();
        } else if (gameMode == -4) {
            updateSlotState();
        } else if (gameMode == -5) {
            updateBonusState();
        } else if (gameMode == -6) {
            updateFinishState();
        } else {
            // The shown score counts up towards the pending score.
            if (currentScore < pendingScore) {
                int step;
                if ((step = (pendingScore - currentScore) * 30 * deltaTime >> 12) < 1) {
                    step = 1;
                }
                currentScore += step;
                if (currentScore > pendingScore) {
                    currentScore = pendingScore;
                }
            }
            cooldownA -= deltaTime;
            if (cooldownA < 0) {
                cooldownA = 0;
            }
            bombTimer -= deltaTime;
            if (bombTimer < 0) {
                bombTimer = 0;
                checkSelectionMatch();
            }
            cooldownC -= deltaTime;
            if (cooldownC < 0) {
                cooldownC = 0;
            }
            if (cooldownA == 0 && bombTimer == 0 && cooldownC == 0 && phase == 0 && !isPaused) {
                phaseTimer -= deltaTime;
                if (phaseTimer < 0) {
                    phaseTimer = 0;
                }
                if (gameMode == 5) {
                    if (bonusLimit == 0) {
                        timeLimit -= deltaTime;
                        if (timeLimit < 0) {
                            timeLimit = 0;
                        }
                    } else {
                        bonusLimit -= deltaTime;
                        if (bonusLimit < 0) {
                            bonusLimit = 0;
                        }
                    }
                }
            }
            switch (gameState) {
                case 0:
                    checkStart();
                    break;
                case 1:
                    if (phase <= 0) {
                        updateCarPhysics();
                    }
                    break;
                case 2:
                    updateMenu();
                    break;
                default:
                    break;
            }
            hasLevelUp = false;
            clearRaceFlags();
        }
        if (gameMode != -2 && gameMode != -3) {
            updateTimers();
        }
        showNextMessage();
        if (isPaused) {
            if (dialogActive) {
                dialogX -= deltaTime * 208 / 200;
                dialogX = 104 - (contentW >> 1);
                needsRedraw = true;
                if (dialogX <= 104 - (contentW >> 1)) {
                    dialogX = 104 - (contentW >> 1);
                    if (!dialogDismissable) {
                        dialogDismissable = true;
                        spawnBursts((byte) 13, 120, 0, 0, 208, 208);
                    }
                }
            } else {
                dialogX -= deltaTime * 208 / 200;
                dialogX = -contentW;
                needsRedraw = true;
                if (dialogX <= -contentW) {
                    isPaused = false;
                }
            }
        }
        wheelSpinRight = true;
        return true;
    }

    private static void drawBackgroundFill() {
        if (autoRepeat) {
            for (int y = 0; y < 208; y += spriteWidth(fillMode)) {
                drawFrame(fillMode, y, 208, 36, 0);
            }
            if (spriteHeight(fillMode) < 208) {
                graphicsContext.setColor(fillColor);
                graphicsContext.fillRect(0, 0, 208, 208 - spriteHeight(fillMode));
            }
            return;
        }
        drawBackground(0);
    }

    private static void drawBoardBorder(int x, int y) {
        int zero = 0;
        int tall = 24;
        int wide = 40;
        int small = 24;
        int left = x;
        int top = y - 5;
        int right = x + 129;
        int leftFrame = 80;
        int rightFrame = 81;
        if (gameMode == 5) {
            leftFrame = 83;
            rightFrame = 84;
            top = y - 18;
        }
        for (int xi = x; xi < right - 7; xi += 3) {
            drawFrame(leftFrame, xi, top, 20, 0);
        }
        drawFrame(rightFrame, left, top, 20, 0);
        drawFrame(rightFrame, right, top, 24, 4);
        for (int xi = x; xi < x + 129; xi++) {
            drawFrame(82, xi, y + 161 + 12 + 1 + 5, 36, 0);
            drawFrame(86, xi, y + 161 + 12 + 1 + 5, 20, 0);
        }
        for (int side = 0; side < 2; side++) {
            int sx = x;
            int sy = y - 5;
            if (gameMode == 5) {
                sy = y - 18;
            }
            int bottom = y + 161 + 12 + 1 + 5;
            if (side == 1) {
                zero = 4;
                sx += 129;
                tall = 20;
                wide = 36;
                small = 20;
            }
            for (int yi = sy + 23; yi < bottom - 18; yi++) {
                drawFrame(77, sx, yi, tall, zero);
            }
            drawFrame(78, sx, sy, tall, zero);
            drawFrame(79, sx, bottom, wide, zero);
            drawFrame(85, sx, bottom, small, zero);
        }
    }

    private static int titleHeight() {
        if (gameMode == 5) {
            return 24;
        }
        return 18;
    }

    private static void render() {
        setClip(0, 0, 208, 208);
        if (gameMode == -1) {
            drawStartScreen();
        } else if (gameMode == -2) {
            drawOptionsScreen();
        } else if (gameMode == -3) {
            drawCountdownPanel(false);
        } else if (gameMode == -4) {
            drawCountdownPanel(true);
            drawResultScreen();
        } else if (gameMode == -5) {
            drawCountdownPanel(true);
            drawStatsScreen();
        } else if (gameMode == -6) {
            drawCountdownPanel(true);
            drawSummaryScreen();
        } else {
            int zero = 0;
            int panelY = titleHeight();
            if (needsRedraw || isPaused) {
                drawBackgroundFill();
                drawBoardBorder(39, panelY);
            }
            graphicsContext.setColor(0);
            graphicsContext.fillRect(39, panelY, 129, 161);
            setClip(39, panelY, 129, 161);
            drawPanelSide(39, panelY, 0);
            if (!isPaused) {
                drawUnits(39, panelY);
            }
            drawPanelSide(39, panelY, 1);
            if (!isPaused && gameState != 2) {
                int arrowOff = 0;
                if (beatCounter % 280 <= 140 && gameState == 1) {
                    arrowOff = 1;
                }
                drawFrame(92 + arrowOff, cursorCol * 16 + 1 + 39 - 3, cursorRow2 * 16 + 1 + panelY - 3, 20, 0);
            }
            if (gameState == 1 || needsRedraw) {
                int barY = panelY + 161 + 1 + 2;
                graphicsContext.setColor(0);
                setClip(39, barY, 129, 12);
                graphicsContext.fillRect(39, barY, 129, 11);
                setClip(39, barY, 129, 10);
                if (gameState == 1) {
                    drawSlots(39, barY + 2);
                }
                if (gameMode == 5) {
                    int topBar = panelY - 1 - 12 - 2;
                    graphicsContext.setColor(0);
                    setClip(39, topBar, 129, 12);
                    graphicsContext.fillRect(39, topBar, 129, 11);
                    setClip(39, topBar + 1, 129, 11);
                    if (gameState == 1) {
                        drawTimers(39, topBar + 2 - 7 - 1);
                    }
                }
            }
            setClip(0, 0, 208, 208);
            drawNumber(currentScore, 166, panelY + 2, 24, false, true);
            if (gameMode == 4) {
                drawNumber(timeLimit / 1000, 41, panelY + 2, 20, false, false);
            }
            if ((gameMode == 0 || gameMode == 1 || gameMode == 5) && gameState == 1) {
                boolean blink = false;
                if (finishLineY <= 5 && beatCounter % 200 <= 100) {
                    blink = true;
                }
                drawNumber(finishLineY, 41, panelY + 2, 20, blink, false);
            }
            if (gameState == 0 && !isPaused) {
                graphicsContext.setColor(getTeamColor(gameMode));
                if (autoRepeat) {
                    if (playerIndex == 47) {
                        graphicsContext.setColor(7829367);
                        drawText(1024, messages[46], 103, panelY + 80, 17);
                    } else {
                        drawText(1024, messages[gameMode + 39], 103, panelY + 80, 17);
                    }
                } else {
                    drawText(1024, messages[gameMode + 39], 103, panelY + 80, 33);
                    graphicsContext.setColor(16759603);
                    if (gameMode != 4 && gameMode != 3) {
                        drawText(1024, hintText, 103, panelY + 80 + 18, 33);
                    }
                }
            }
            if (phase == 1) {
                int hintY = panelY + 80;
                drawFrame(122 + countdownSprite, 103, hintY, 3, 0);
                drawNumber(carLaps[49 + countdownSprite], 103, hintY, 20, false, false);
                drawFrame(10, 88, hintY, 10, 1);
                drawFrame(9, 118, hintY, 6, 1);
            }
            if (bonusTimerX > 0 && !isPaused && phase != 1) {
                graphicsContext.setColor(16777215);
                int labelH;
                int labelY = 80 - ((labelH = spriteHeight(rivalCount)) + 3 + 18 >> 1) + panelY;
                drawFrame(rivalCount, 103, labelY, 17, 0);
                drawText(8195, messages[rivalIndex], 103, labelY + labelH + 3, 17);
            }
            drawParticles(39, panelY);
        }
        if (isPaused) {
            drawScrollArrows();
        }
        int iconA = -1;
        int iconB = -1;
        int softLeft = softKeyLeft;
        int softRight = softKeyRight;
        if (softKeyRight == 73) {
            iconB = 10;
            softRight = -1;
        }
        if (softKeyLeft == 77) {
            iconA = 94;
            softLeft = -1;
        }
        if (softKeyLeft == 79) {
            iconA = 95;
            softLeft = -1;
        }
        if (iconA > -1) {
            drawFrame(iconA, 6, 205, 36, 0);
        }
        if (iconB > -1) {
            drawFrame(iconB, 202, 205, 40, 0);
        }
        drawSoftKeys(softLeft, softRight);
        needsRedraw = false;
    }

    private static void drawSlots(int x, int y) {
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 8; col++) {
                if ((baseDelay - phaseTimer > (col + 1) * (baseDelay / 9) && gameMode != 1
                        || gameMode == 1 && (dialogOpen3 && row == 0 || canSave && baseDelay - phaseTimer > (col + 1) * (baseDelay / 9))) && gameMode != 2) {
                    int frame;
                    if (finishLineY == 0) {
                        frame = 87;
                    } else if (nextKinds[col] >= 6) {
                        frame = 122 + (nextKinds[col] - 6);
                        if (gameMode == 1 && canSave && !dialogOpen3 || row == 1) {
                            frame = 133 + (nextKinds[col] - 6);
                        }
                    } else {
                        frame = 157 + nextKinds[col];
                        if (gameMode == 1 && canSave && !dialogOpen3 || row == 1) {
                            frame = 163 + nextKinds[col];
                        }
                    }
                    drawFrame(frame, col * 16 + 1 + x, y, 20, 0);
                }
            }
            if (!dialogOpen3 || !canSave) {
                return;
            }
        }
    }

    private static void drawTimers(int x, int y) {
        for (int col = 0; col < 8; col++) {
            if (bonusBase - timeLimit > (col + 1) * (bonusBase / 9)) {
                int frame;
                drawFrame(frame = 157 + columnBuffer[col], col * 16 + 1 + x, y, 20, 0);
            }
        }
    }

    // Draws the digits from right to left with a small gap between digit groups; returns the left edge.
    private static int drawNumber(int value, int x, int y, int size, boolean highlight, boolean packed) {
        int totalWidth = 0;
        int shift = 0;
        byte count = 0;
        if (size == 20 || size == 17) {
            int digits = value;
            if (value != 0) {
                while (digits != 0) {
                    if (++count == 4) {
                        shift += 4;
                        count = 0;
                    }
                    int glyph = 34 + digits % 10;
                    digits /= 10;
                    if (packed) {
                        shift += 9;
                        continue;
                    }
                    shift += spriteWidth(glyph);
                }
            } else {
                shift = 9;
            }
            if (size == 20) {
                x += shift;
            } else {
                x += shift >> 1;
            }
            count = 0;
        }
        if (value != 0) {
            while (value != 0) {
                if (++count == 4) {
                    totalWidth -= 4;
                    count = 0;
                }
                int glyph = 34 + value % 10;
                if (highlight) {
                    glyph += 10;
                }
                drawFrame(glyph, x + totalWidth, y, 24, 0);
                value /= 10;
                if (packed) {
                    totalWidth -= 9;
                    continue;
                }
                totalWidth -= spriteWidth(glyph);
            }
        } else {
            if (highlight) {
                drawFrame(44, x, y, 24, 0);
            } else {
                drawFrame(34, x, y, 24, 0);
            }
            totalWidth = -9;
        }
        return x + totalWidth;
    }

    private static void tick() {
        int spawnColumn = -1;
        dropX--;
        dropY--;
        if (dropY == 0) {
            dirDown = !dirDown;
            if (gameMode == 1) {
                extraMove = false;
                gameMode = 0;
                setCursor(2000, 10, 1700);
                baseDelay = baseScore - doubleTapCount * boardTop2;
                if (baseDelay < boardRight) {
                    baseDelay = boardRight;
                }
                phaseTimer = baseDelay;
                bossActive = true;
            } else {
                extraMove = true;
                gameMode = 1;
                setCursor(5000, 0, 100);
                baseDelay = baseScore - doubleTapCount * boardTop2;
                if (baseDelay < boardRight) {
                    baseDelay = boardRight;
                }
                phaseTimer = baseDelay;
                bossActive = false;
            }
            rollPieceY();
            slideByDirection();
        }
        if (dropX == 0) {
            spawnColumn = randomInt() % 8;
            rollPieceX();
        }
        for (int col = 0; col < 8; col++) {
            if (col == spawnColumn) {
                int kind;
                do {
                    int roll;
                    if ((roll = randomInt() % (shapeCount - 5)) == 0) {
                        kind = randomInt() % colorCount + 6;
                    } else {
                        kind = roll + 5 + 6;
                    }
                    nextKinds[col] = (byte) kind;
                } while (gameMode == 1 && kind - 6 + 122 == 131);
            } else {
                byte above = cellPiece[col + 72];
                byte chance = (byte) (randomInt() % 100);
                if (above > -1 && blockKinds[above] < 6 && chance < 20) {
                    nextKinds[col] = blockKinds[above];
                } else if (col > 0 && nextKinds[col - 1] < 6 && chance >= 20 && chance < 40) {
                    nextKinds[col] = nextKinds[col - 1];
                } else {
                    nextKinds[col] = (byte) (randomInt() % colorCount);
                }
            }
        }
    }

    private static void fillRandomSlots() {
        for (int i1 = 0; i1 < 8; i1++) {
            columnBuffer[i1] = (byte) (randomInt() % colorCount);
        }
    }

    // Moves every piece one row along the current direction and adds the next row; ends the game when a piece would leave the board.
    private static void shiftColumns(boolean spawn) {
        if (dirDown) {
            for (int i1 = 0; i1 < 80; i1++) {
                if (cellPiece[i1] > -1) {
                    if (i1 - 8 < 0) {
                        gameState = 2;
                        phaseTimer = 1000;
                        resetFlags();
                        if (spawn) {
                            setSoundTrack(9, -1);
                        }
                        return;
                    }
                    cellPiece[i1 - 8] = cellPiece[i1];
                    posY[cellPiece[i1]] -= 4096;
                    cellPiece[i1] = -1;
                }
            }
        } else {
            for (int i1 = 79; i1 >= 0; i1--) {
                if (cellPiece[i1] > -1) {
                    if (i1 + 8 > 79) {
                        gameState = 2;
                        phaseTimer = 1000;
                        resetFlags();
                        if (spawn) {
                            setSoundTrack(9, -1);
                        }
                        return;
                    }
                    cellPiece[i1 + 8] = cellPiece[i1];
                    posY[cellPiece[i1]] += 4096;
                    cellPiece[i1] = -1;
                }
            }
        }
        if (spawn) {
            setSoundTrack(4, -1);
        }
        byte src = 0;
        byte dst = 0;
        for (byte slot = heldItem; slot < heldItem + 8; slot++) {
            if (nextKinds[src] > -1) {
                byte target = (byte) (heldItem + dst);
                blockKinds[target] = nextKinds[src];
                blockDirs[target] = 0;
                posX[target] = src << 12;
                if (dirDown) {
                    posY[target] = 36864;
                    cellPiece[src + 72] = target;
                } else {
                    posY[target] = 0;
                    cellPiece[src] = target;
                }
                dst++;
            }
            src++;
        }
        heldItem += dst;
        if (heldItem > 80) {
            heldItem = 80;
        }
    }

    private static void spawnRow() {
        if (dirDown) {
            for (int i1 = 0; i1 < 8; i1++) {
                if (cellPiece[i1] > -1) {
                    return;
                }
            }
        } else {
            for (int i1 = 0; i1 < 8; i1++) {
                if (cellPiece[i1 + 72] > -1) {
                    return;
                }
            }
        }
        byte src = 0;
        byte dst = 0;
        for (byte slot = heldItem; slot < heldItem + 8; slot++) {
            if (columnBuffer[src] > -1) {
                byte target = (byte) (heldItem + dst);
                blockKinds[target] = columnBuffer[src];
                blockDirs[target] = 1;
                posX[target] = src << 12;
                if (dirDown) {
                    posY[target] = -4096;
                } else {
                    posY[target] = 40960;
                }
                dst++;
            }
            src++;
        }
        heldItem += dst;
        if (heldItem > 80) {
            heldItem = 80;
        }
    }

    private static void checkStart() {
        if (phaseTimer == 0) {
            gameState = 1;
            baseDelay = baseScore;
            phaseTimer = baseScore;
            if (gameMode == 5) {
                bonusBase = phaseTimer * 2;
                timeLimit = bonusBase;
            }
            checkSelectionMatch();
        }
    }

    private static void showMessage(int id, int y, boolean urgent) {
        openDialog(id, layoutLabel(messages[102], "", 103, 8), y, 0, 0, null);
        setSelection(5);
        if (urgent) {
            nextScreen = 6;
            confirmShown = false;
        } else {
            nextScreen = gameMode;
            confirmShown = true;
        }
        if (autoRepeat && !urgent) {
            exiting = true;
            return;
        }
        resetSession();
    }

    private static void advanceSlot(int slot, int kind) {
        if (autoRepeat && carLaps[slot] == -1) {
            carLaps[slot] = 0;
        }
        if (!autoRepeat && levelIndex == carLaps[slot] && carLaps[slot] < getSpeedForType(kind) - 1) {
            carLaps[slot]++;
            saveColumns();
        }
    }
}
