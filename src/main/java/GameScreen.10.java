import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// 主游戏画布类
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] palette;
    public static int paletteOffset;
    public static int paletteLength;
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static short[][] shortTables;
    public static int screen = 0;
    public static int previousScreen = 0;
    public static int screenStep = 1;
    // 累计运行时间（毫秒）
    public static int frameTime;
    public static int lastTime;
    public static boolean isRunning;
    public static int keyState;
    public static int keyPressedState;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled = true;
    // 文本表
    public static String[] texts = new String[214];
    public static Graphics graphics;
    public static boolean paused;
    public static boolean keyLocked;
    // 为真时先清空整屏再重画
    public static boolean needsFullRedraw;
    public static boolean loaded;
    public static int[] scores = new int[5];
    public static int pendingAction;
    public static int selection;
    public static int nextScreen;
    public static int menuCursor;
    public static int effectTimer;
    public static int cursorX;
    public static int cursorY;
    public static byte effectCount;
    // 正弦表（512 项）
    public static short[] sineTable;
    public static int menuState;
    public static int menuTimer;
    public static int regionWidth;
    public static int mapHeight;
    public static int viewHeight;
    public static byte targetNode;
    public static boolean finishing;
    public static boolean advancing;
    public static boolean arrivalEffectShown;
    public static boolean rewardAnimating;
    public static int panelX;
    public static int panelBodyHeight;
    public static int panelWidth;
    public static int panelY;
    public static int flightStartX;
    public static int flightStartY;
    public static int flightEndX;
    public static int flightEndY;
    public static byte flightCounter;
    public static byte flightCounterPrev;
    public static byte flightsArrived;
    public static byte soundState;
    public static byte soundStatePrev;
    public static int arrivalFlash;
    public static int flashTimer;
    public static byte eventPhase;
    public static int rewardItem;
    public static byte itemCount;
    public static byte bonusValue;
    public static int bonusTimer;
    public static int worldIndex;
    public static byte currentNode;
    public static byte rewardSlot;
    public static byte shownItemCount;
    public static byte currentRegion;
    public static byte regionProgress;
    // 地图滚动位置（8.8 定点数）
    public static int scrollX;
    public static int scrollY;
    // 角色在地图上的位置（8.8 定点数）
    public static int playerX;
    public static int playerY;
    public static boolean miniGameActive;
    public static byte[] progress;
    // 本帧经过的毫秒数
    public static int deltaTime;
    public static byte pendingMessages;
    public static boolean messageShowing;
    public static boolean miniGameWon;
    public static byte resultStage;
    public static int eventId;
    public static int phaseTimer;
    public static int miniGameMode;
    // 每个节点 5 项：类型、物品、……、x（千分比）、y（千分比）
    public static int[] nodeData;
    public static int[] tuning;
    public static int[] rowCounts;
    public static int paddlePos;
    public static int[] dropX;
    public static int[] dropY;
    public static byte[] dropType;
    public static byte dropCount;
    public static int catchesLeft;
    public static int dropsLeft;
    public static byte miniGamePhase;
    public static byte[] symbols;
    public static byte symbolCount;
    public static int stepDuration;
    public static boolean sequenceShown;
    public static int feedbackFrame;
    public static int miniGameScore;
    // 粒子数据
    public static byte[] particleType;
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleVX;
    public static int[] particleVY;
    public static int[] particleAge;
    public static int[] particleVariant;
    // 按粒子类型索引的寿命、起始帧、帧数和绘制层
    public static int[] typeLifetime;
    public static int[] typeFrame;
    public static byte[] typeFrameCount;
    public static byte[] typeLayer;
    public static int particleCount;
    public static int mapOffsetY;
    public static boolean layoutPending;
    public static boolean finalNodeUnlocked;
    public static int panelTop;
    public static int panelBottomHeight;

    // 更新粒子，过期的用最后一个粒子填补
    private static void updateParticles() {
        for (int index = 0; index < particleCount; index++) {
            particleAge[index] += deltaTime;
            if (particleAge[index] < typeLifetime[particleType[index]]) {
                particleX[index] += particleVX[index] * deltaTime;
                particleY[index] += particleVY[index] * deltaTime;
                if (particleType[index] == 15) {
                    if (eventPhase == 2) {
                        particleX[index] += (50 * (deltaTime / 3) << 12) / 16 << 6 >> 8;
                    }
                    particleVY[index] += deltaTime >> 2;
                    particleVX[index] -= particleVX[index] * deltaTime / 400;
                    particleVY[index] -= particleVY[index] * deltaTime / 400;
                }
            } else {
                particleType[index] = 0;
                if (index < particleCount - 1) {
                    particleType[index] = particleType[particleCount - 1];
                    particleX[index] = particleX[particleCount - 1];
                    particleY[index] = particleY[particleCount - 1];
                    particleVX[index] = particleVX[particleCount - 1];
                    particleVY[index] = particleVY[particleCount - 1];
                    particleAge[index] = particleAge[particleCount - 1];
                    particleVariant[index] = particleVariant[particleCount - 1];
                    index--;
                }
                particleCount--;
            }
        }
    }

    // 绘制指定层的粒子
    private static void drawParticles(int offsetX, int offsetY, int layer) {
        for (int index = 0; index < particleCount; index++) {
            byte type = particleType[index];
            if (layer == typeLayer[type]) {
                int x = (particleX[index] * 16 >> 12 >> 6) + offsetX + 7;
                int y = (particleY[index] * 16 >> 12 >> 6) + offsetY + 7;
                int firstFrame = typeFrame[type];
                byte frameCount = typeFrameCount[type];
                int frame;
                if (type >= 9 && type <= 14 && particleVariant[index] != 0) {
                    byte variantFrames = (byte) (frameCount / particleVariant[index]);
                    if (particleAge[index] < typeLifetime[type] >> 1) {
                        if ((frame = firstFrame + particleAge[index] / ((typeLifetime[type] >> 1) / variantFrames)) > firstFrame + (variantFrames - 1)) {
                            frame = firstFrame + (variantFrames - 1);
                        }
                    } else if ((frame = firstFrame + (typeLifetime[type] - particleAge[index]) / ((typeLifetime[type] >> 1) / variantFrames)) > firstFrame + (variantFrames - 1)) {
                        frame = firstFrame + (variantFrames - 1);
                    }
                } else if ((frame = firstFrame + particleAge[index] / (typeLifetime[type] / frameCount)) > firstFrame + (frameCount - 1)) {
                    frame = firstFrame + (frameCount - 1);
                }
                drawSprite(frame, x, y, 3, 0);
            }
        }
    }

    // 计算地图横向滚动目标
    private static int targetScrollX() {
        int scroll = currentRegion * regionWidth + (regionWidth >> 1) - 104 << 8;
        int nodeX;
        if ((nodeX = nodeData[currentNode * 5 + 3] * regionWidth / 1000 << 8) + 1536 < scroll + 6144) {
            scroll = nodeX - 6144 + 1536;
        }
        if (nodeX + 1536 > scroll + 53248 - 6144) {
            scroll = nodeX + 6144 - 53248 + 1536;
        }
        if (scroll > regionWidth * 4 - 208 << 8) {
            scroll = regionWidth * 4 - 208 << 8;
        }
        if (scroll < 0) {
            scroll = 0;
        }
        return scroll;
    }

    // 计算地图纵向滚动目标
    private static int targetScrollY() {
        int scroll = 0;
        int nodeY;
        if ((nodeY = nodeData[currentNode * 5 + 4] * mapHeight / 1000 << 8) + 1024 > (viewHeight << 8) - 4096) {
            scroll = nodeY + 4096 - (viewHeight << 8) + 1024;
        }
        if (scroll > mapHeight - viewHeight << 8) {
            scroll = mapHeight - viewHeight << 8;
        }
        return scroll;
    }

    // 更新地图界面
    private static void updateMap() {
        updateCommon();
        if (finishing) {
            needsFullRedraw = true;
            phaseTimer += deltaTime;
            if (phaseTimer >= 2000) {
                onLevelFinished();
                startTransition(false);
            }
            return;
        }
        if (advancing) {
            needsFullRedraw = true;
            phaseTimer += deltaTime;
            if (phaseTimer >= 2000 && !arrivalEffectShown) {
                arrivalEffectShown = true;
                spawnBurst((byte) 1, (nodeData[currentNode * 5 + 3] * regionWidth / 1000 - (scrollX >> 8) << 12) / 16,
                        (nodeData[currentNode * 5 + 4] * mapHeight / 1000 + mapOffsetY - (scrollY >> 8) << 12) / 16, 0, 0, 0, 0);
            }
            if (phaseTimer >= 3000) {
                advancing = false;
                currentNode++;
                startTransition(false);
            }
            return;
        }
        int nodeX = nodeData[currentNode * 5 + 3] * regionWidth / 1000 << 8;
        int nodeY = nodeData[currentNode * 5 + 4] * mapHeight / 1000 << 8;
        int targetX = targetScrollX();
        int targetY = targetScrollY();
        int savedDelta = deltaTime;
        int slowdown = 1;
        if (eventPhase == 2 && !messageShowing) {
            targetX = 0;
            targetY = 0;
            slowdown = 3;
        }
        if (scrollX < targetX) {
            scrollX += deltaTime * 50 / slowdown;
            if (scrollX > targetX) {
                scrollX = targetX;
            }
        }
        if (scrollX > targetX) {
            scrollX -= deltaTime * 50 / slowdown;
            if (scrollX < targetX) {
                scrollX = targetX;
                if (eventPhase == 2) {
                    eventPhase = 0;
                    if (findEvent(6, eventId) > -1) {
                        startEvent(6, eventId, true);
                    } else {
                        nextScreen = 6;
                        changeState(5);
                        enterState();
                    }
                }
            }
        }
        if (scrollY < targetY) {
            scrollY += deltaTime * 50;
            if (scrollY > targetY) {
                scrollY = targetY;
            }
        }
        if (scrollY > targetY) {
            scrollY -= deltaTime * 50;
            if (scrollY < targetY) {
                scrollY = targetY;
            }
        }
        deltaTime = savedDelta;
        if (playerX < nodeX) {
            playerX += deltaTime * 50 * (nodeX - playerX) >> 12;
            if (playerX > nodeX) {
                playerX = nodeX;
            }
        }
        if (playerX > nodeX) {
            playerX -= deltaTime * 50 * (playerX - nodeX) >> 12;
            if (playerX < nodeX) {
                playerX = nodeX;
            }
        }
        if (playerY < nodeY) {
            playerY += deltaTime * 50 * (nodeY - playerY) >> 12;
            if (playerY > nodeY) {
                playerY = nodeY;
            }
        }
        if (playerY > nodeY) {
            playerY -= deltaTime * 50 * (playerY - nodeY) >> 12;
            if (playerY < nodeY) {
                playerY = nodeY;
            }
        }
        if (layoutPending) {
            applyLayout();
            layoutPending = false;
        }
        if (regionProgress == 3 && !messageShowing && pendingMessages == 0) {
            playMusic(67, -1);
            if (eventPhase == 1) {
                showMessage(texts[190], 0, true);
                eventPhase = 2;
            }
        }
        if (eventPhase == 2) {
            int burstX = 104 + (1 - effectCount % 3) * 52;
            int burstY = 104 - (3 - effectCount % 5) * 13;
            effectTimer += deltaTime;
            if (effectTimer >= 900 && !messageShowing) {
                spawnParticle((byte) 15, 180, burstX, burstY);
                effectTimer = 0;
                effectCount++;
            }
        }
        if ((finishing || advancing) && (flightCounter != flightCounterPrev || soundState != soundStatePrev)) {
            playSound(21, -1);
        }
    }

    // 更新奖励动画
    private static void updateReward() {
        if (rewardAnimating) {
            needsFullRedraw = true;
            phaseTimer += deltaTime;
            if (phaseTimer >= 400) {
                playSound(5, -1);
                rewardAnimating = false;
                grantItem(rewardItem, 1);
                onRewardDone();
            }
            return;
        }
    }

    // 绘制地图界面
    private static void drawMap() {
        int baseOffset = 0;
        if (needsFullRedraw) {
            int clearTop = 0;
            graphics.setColor(574453);
            graphics.fillRect(0, 0, 208, 208);
        }
        setClip(3, mapOffsetY, 202, viewHeight);
        for (int layer = 0; layer < 4; layer++) {
            int bgX = layer * 168 - (scrollX >> 8);
            int bgY = mapOffsetY - (scrollY >> 8);
            if (bgX < 208) {
                drawSprite(112 + layer, bgX, bgY, 20, 0);
            }
        }
        int nodeCount = 48;
        if (!finalNodeUnlocked) {
            nodeCount--;
        }
        int markerX = nodeData[currentNode * 5 + 3] * regionWidth / 1000 - (scrollX >> 8) + 6;
        int markerY = nodeData[currentNode * 5 + 4] * mapHeight / 1000 - (scrollY >> 8) - 9 + mapOffsetY;
        for (int node = 0; node < nodeCount; node++) {
            if (progress[node] != 1 || nodeItem(node) != -1 || targetNode == node && phaseTimer <= 2000 && advancing) {
                int frame = nodeFrame(node);
                if (nodeItem(node) == -1 && advancing && arrivalFlash > 0) {
                    frame = 104;
                }
                if (node == 47) {
                    int nodeX = nodeData[node * 5 + 3] * regionWidth / 1000 - (scrollX >> 8);
                    int nodeY = nodeData[node * 5 + 4] * mapHeight / 1000 + mapOffsetY - (scrollY >> 8);
                    if (nodeX < 258) {
                        drawSprite(103, nodeX, nodeY, 20, 0);
                    }
                } else {
                    int nodeX = nodeData[node * 5 + 3] * regionWidth / 1000 - (scrollX >> 8);
                    int nodeY = nodeData[node * 5 + 4] * mapHeight / 1000 + mapOffsetY - (scrollY >> 8);
                    if (nodeX < 258) {
                        drawSprite(frame, nodeX, nodeY, 20, 0);
                    }
                }
                if (progress[node] <= 0 && nodeItem(node) > -1) {
                    int sparkleFrame = (frameTime + node * 200) / 90 % 6;
                    int sparkleX = nodeData[node * 5 + 3] * regionWidth / 1000 - (scrollX >> 8) + 6;
                    int sparkleY = nodeData[node * 5 + 4] * mapHeight / 1000 - 9 + mapOffsetY - (scrollY >> 8) - 0;
                    if (sparkleX < 258) {
                        drawSprite(106 + sparkleFrame, sparkleX, sparkleY, 3, 0);
                    }
                }
            }
        }
        int halfWidth = getFrameWidth(nodeFrame(currentNode)) >> 1;
        if (eventPhase == 2) {
            drawParticles(0, 0, 0);
            drawParticles(0, 0, 1);
        }
        // 角色上下浮动
        int bobBase = sineTable[127] * 19 / 100000;
        int bob = sineTable[(frameTime << 1) / 3 & 0x1ff] * 19 / 100000;
        drawSprite(105, (playerX >> 8) - (scrollX >> 8) + halfWidth, (playerY >> 8) + mapOffsetY + 4 + bob - bobBase - (scrollY >> 8), 33, 0);
        setClip(0, 0, 208, 208);
        drawScene(4);
        if (needsFullRedraw) {
            if (eventPhase != 2) {
                if (currentNode == 47) {
                    graphics.setColor(7829367);
                    drawText(1024, texts[46], 206, 23, 24);
                } else {
                    graphics.setColor(typeColor(nodeData[currentNode * 5]));
                    drawText(1024, texts[nodeNameIndex(currentNode)], 206, 23, 24);
                }
                if (nodeData[currentNode * 5 + 1] > 0 && progress[currentNode] == 0) {
                    int numberOffset = 0;
                    drawNumber(nodeData[currentNode * 5 + 1], 17, 25, 20, false, false);
                    drawSprite(1, 2, 30, 6, 0);
                }
            }
            drawHud();
        }
        drawCursor(markerX, markerY);
        if (advancing) {
            byte arrivedBefore = flightsArrived;
            flightCounter = 0;
            flightsArrived = 0;
            for (int flight = 0; flight < itemCount - shownItemCount; flight++) {
                int flightTime;
                if ((flightTime = phaseTimer - flight * (1000 / (itemCount - shownItemCount)) << 1) > 0 && flightTime < 2000) {
                    drawFlight(106, 6, flightStartX, flightStartY, flightEndX - 6, flightEndY + 13, flightTime, 2000, flight + currentNode, 6);
                }
                if (flightTime > 0) {
                    flightCounter--;
                }
                if (flightTime >= 2000) {
                    flightsArrived++;
                }
            }
            if (flightsArrived > arrivedBefore) {
                arrivalFlash = 60;
            }
        }
        if (eventPhase != 2) {
            drawParticles(0, 0, 0);
            drawParticles(0, 0, 1);
        }
    }

    // 绘制奖励界面
    private static void drawReward() {
        if (needsFullRedraw) {
            int clearTop = 0;
            graphics.setColor(16371464);
            graphics.fillRect(0, 0, 208, 208);
        }
        drawScene(3);
        drawContent(false);
        if (needsFullRedraw) {
            drawHud();
        }
        if (rewardAnimating) {
            int rowY = 104 - (rowCounts[0] >> 1) * 15 + nextValue() * 15 - 7;
            int panelBottom;
            int panelMiddle = (panelBottom = panelTop + panelBodyHeight + panelBottomHeight) + panelTop >> 1;
            drawFlight(122 + rewardItem, 6, 97, panelMiddle, rowY, 9, phaseTimer, 400, rewardSlot, 1);
        }
    }

    // 绘制菜单界面；titleOnly 为真时只画标题
    private static void drawMenuScreen(boolean titleOnly) {
        if (titleOnly && !needsFullRedraw) {
            return;
        }
        if (needsFullRedraw) {
            int clearTop = 0;
            graphics.setColor(16371464);
            graphics.fillRect(0, 0, 208, 208);
        }
        drawScene(2);
        if (!titleOnly) {
            drawContent(false);
        }
        if (needsFullRedraw) {
            drawHud();
        }
        if (titleOnly) {
            drawText(8195, texts[-(miniGameMode - -4) + 205], 104, panelTop - 4 + 3, 17);
            return;
        }
        int panelBottom;
        drawCursor(104, (panelBottom = panelTop + panelBodyHeight + panelBottomHeight) + panelTop >> 1);
    }

    private static void updateFinishTimer() {
        if (finishing) {
            needsFullRedraw = true;
            phaseTimer += deltaTime;
            if (phaseTimer >= 2000) {
                finishing = false;
            }
            return;
        }
    }

    // 绘制接物小游戏
    private static void drawCatchGame() {
        int fieldHeight = 208 - (panelTop - 4) - 18 - 3 - 36 - 1;
        int fieldTop = panelTop - 4 + 27 + 1;
        int paddleWidth;
        int halfPaddle = (paddleWidth = tuning[13] * 128 >> 16) >> 1;
        int paddleX = paddlePos * 128 >> 16;
        drawBox(27, fieldTop - 3, 153, fieldHeight + 7 - 1);
        setClip(40, fieldTop, 128, fieldHeight);
        for (int drop = 0; drop < dropCount; drop++) {
            drawSprite(122 + dropType[drop], 40 + (dropX[drop] * 128 >> 16), fieldTop + (dropY[drop] * fieldHeight >> 16), 3, 0);
        }
        graphics.setColor(16711680);
        setClip(paddleX - halfPaddle + 40, fieldTop, paddleWidth, fieldHeight);
        for (int tileX = paddleX - halfPaddle; tileX < paddleX + halfPaddle; tileX += 15) {
            drawSprite(157, tileX + 40, fieldTop + fieldHeight - 7, 20, 0);
        }
        setClip(40, fieldTop, 128, fieldHeight);
        drawParticles(40, fieldTop, 1);
        setClip(0, 0, 208, 208);
    }

    // 绘制转轮小游戏
    private static void drawSlotGame() {
        int reelY = panelTop - 4 + 27 + 30 + 1;
        graphics.setColor(16777215);
        graphics.fillRect(45, reelY - 30 + 3, 119, 54);
        drawSprite(121, 104, reelY, 3, 0);
        int spinInterval;
        if ((spinInterval = tuning[22] - progress[59 - miniGameMode - 3] * tuning[23]) < tuning[24]) {
            spinInterval = tuning[24];
        }
        int spinOffset = ((phaseTimer - spinInterval + (spinInterval >> 1)) * 63 >> 1) / (spinInterval >> 1);
        int frameTop = reelY - 21;
        graphics.setColor(4473924);
        setClip(46, frameTop + 2, 117, 39);
        for (int reel = 0; reel < 3; reel++) {
            int offset;
            if (paddlePos > reel) {
                offset = 0;
            } else {
                offset = spinOffset;
            }
            drawSprite(symbols[reel] + 144, 47 + reel * 38 + 9 + 1, reelY + offset, 6, 0);
        }
        setClip(0, 0, 208, 208);
        drawParticles(0, 0, 1);
    }

    // 绘制方向记忆小游戏
    private static void drawSequenceGame() {
        int centerY = panelTop - 4 + 22 + 45 + 1;
        if (phaseTimer > 0) {
            int step = phaseTimer / stepDuration;
            if (!sequenceShown) {
                if (step >= 0 && step < symbolCount) {
                    drawSprite(symbols[step] + 144, 104, centerY, 3, 0);
                }
            } else if (feedbackFrame != -1 && phaseTimer < 800) {
                drawSprite(feedbackFrame, 104, centerY, 3, 0);
            }
        }
        drawSprite(10, 104, centerY + 15, 17, 0);
        drawSprite(146, 104, centerY + 24, 17, 0);
        drawSprite(9, 104, centerY - 15, 33, 0);
        drawSprite(144, 104, centerY - 24, 33, 0);
        drawSprite(10, 89, centerY, 10, 1);
        drawSprite(147, 80, centerY, 10, 0);
        drawSprite(9, 119, centerY, 6, 1);
        drawSprite(145, 128, centerY, 6, 0);
        drawParticles(0, 0, 1);
    }

    private static void updateSequenceGame() {
        if (messageShowing) {
            return;
        }
        phaseTimer += deltaTime;
        if (miniGamePhase == 2) {
            updateMiniGameResult();
            return;
        }
        if (phaseTimer >= stepDuration * symbolCount + 400 && !sequenceShown) {
            sequenceShown = true;
            showMessage(texts[213], 0, false);
        }
    }

    // 小游戏结束后显示结果并退出
    private static void updateMiniGameResult() {
        if (phaseTimer >= 1000) {
            if (resultStage == 0) {
                if (miniGameScore > 0) {
                    if (miniGameScore >= 3) {
                        playSound(20, -1);
                    } else {
                        playSound(21, -1);
                    }
                    String points = new StringBuffer().append(miniGameScore * 10).toString();
                    showMessage(formatText(texts[212], points, 1), 0, true);
                } else {
                    playSound(19, -1);
                    showMessage(texts[94], 0, false);
                }
                resultStage = 1;
                return;
            }
            if (resultStage == 1 && !messageShowing) {
                endMiniGame();
                miniGameActive = false;
                phaseTimer = 0;
                setMiniGameMode(-3);
                resultStage = 2;
            }
        }
    }

    // 更新接物小游戏
    private static void updateCatchGame() {
        if (messageShowing) {
            return;
        }
        phaseTimer += deltaTime;
        int fieldHeight = 208 - (panelTop - 4) - 18 - 3 - 36 - 1;
        if (miniGamePhase == 2) {
            updateMiniGameResult();
            return;
        }
        int paddleWidth;
        int halfPaddle = (paddleWidth = tuning[13]) >> 1;
        int catchHeight;
        int halfCatch = (catchHeight = paddleWidth / 3) >> 1;
        int spawnInterval;
        if ((spawnInterval = tuning[17] - progress[59 - miniGameMode - 3] * tuning[18]) < tuning[19]) {
            spawnInterval = tuning[19];
        }
        if (phaseTimer >= spawnInterval && dropCount < 10 && dropsLeft > 0) {
            dropX[dropCount] = nextRandom() % (65536 - paddleWidth) + halfPaddle;
            dropY[dropCount] = -4096;
            dropType[dropCount] = (byte) (nextRandom() % 6);
            dropCount++;
            dropsLeft--;
            phaseTimer = 0;
        }
        int fallSpeed;
        if ((fallSpeed = tuning[14] + progress[59 - miniGameMode - 3] * tuning[15]) > tuning[16]) {
            fallSpeed = tuning[16];
        }
        for (int drop = 0; drop < dropCount; drop++) {
            dropY[drop] += deltaTime * fallSpeed;
            if (dropY[drop] >= 65536 - (catchHeight * 3 >> 1) * 130 / fieldHeight * 15 / 18 && paddlePos >= dropX[drop] - halfPaddle && paddlePos <= dropX[drop] + halfPaddle) {
                spawnBurst((byte) 1, ((dropX[drop] * 128 >> 16) - 7 << 12) / 16, ((dropY[drop] * fieldHeight >> 16) - 7 << 12) / 16, 0, 0, 0, 0);
                playSound(9, -1);
                catchesLeft--;
                // 移除接住的物品
                for (int rest = drop; rest < dropCount - 1; rest++) {
                    dropX[rest] = dropX[rest + 1];
                    dropY[rest] = dropY[rest + 1];
                    dropType[rest] = dropType[rest + 1];
                }
                dropCount--;
                if (catchesLeft <= 0) {
                    itemCount = shownItemCount;
                    bonusValue = progress[48];
                    finishing = true;
                    miniGamePhase = 2;
                    miniGameWon = true;
                    onMiniGameWon();
                    phaseTimer = 0;
                }
            } else if (dropY[drop] >= 65536 + halfCatch * 130 / fieldHeight * 15 / 18) {
                miniGamePhase = 2;
                onMiniGameLost();
                finishing = false;
                phaseTimer = 0;
            }
        }
        if (!isKeyDown(131076)) {
            if (!isKeyDown(131078)) {
                return;
            }
            paddlePos += deltaTime * tuning[12];
            if (paddlePos > 65536 - halfPaddle) {
                paddlePos = 65536 - halfPaddle;
            }
            return;
        }
        paddlePos -= deltaTime * tuning[12];
        if (paddlePos < halfPaddle) {
            paddlePos = halfPaddle;
        }
    }

    // 更新转轮小游戏：未停下的转轮按间隔切换图案
    private static void updateSlotGame() {
        if (messageShowing) {
            return;
        }
        phaseTimer += deltaTime;
        if (miniGamePhase == 2) {
            updateMiniGameResult();
            return;
        }
        int spinInterval;
        if ((spinInterval = tuning[22] - progress[59 - miniGameMode - 3] * tuning[23]) < tuning[24]) {
            spinInterval = tuning[24];
        }
        if (phaseTimer >= spinInterval) {
            for (int reel = paddlePos; reel < 3; reel++) {
                symbols[reel]++;
                if (symbols[reel] > symbolCount - 1) {
                    symbols[reel] = 0;
                }
            }
            phaseTimer = 0;
            return;
        }
    }
}
