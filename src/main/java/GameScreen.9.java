import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static final int TOTAL_STATES = 214;
    private static final int STACKS_STATES = 11;
    private static final int MAX_PARTICLES = 300;

    public static int[] imagePixels;
    public static int imageWidth;
    public static int imageHeight;
    public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static boolean musicOn;
    public static int frameCount = 0;
    public static int frameTime = 0;
    public static int animTick;
    public static int callbackStep;
    public static int mapOffset;
    public static int scrollOffset;
    public static boolean hasDrawnTabs;
    public static String[] messages = new String[TOTAL_STATES];
    public static Graphics graphicsContext;
    public static boolean bonusFlag2;
    public static boolean extraButton;
    public static boolean gameOverFlag;
    public static boolean loadingScreen;
    public static boolean bonusActive;
    public static int[] bestTimes = new int[5];
    public static String statusText;
    public static int signalTimer;
    public static int hudAlpha;
    public static int[] iconIds;
    public static int bannerTimer;
    public static byte hintState;
    public static String headerText;
    public static int headerTextX;
    public static int headerTextY;
    public static short[] sineTable;
    public static int baseScore;
    public static int boardTop2;
    public static int boardRight;
    public static byte difficulty2;
    public static byte state;
    public static int boardBottom;
    public static int dialogStyle;
    public static int extraBoost;
    public static int comboTimer;
    public static boolean captured;
    public static boolean attacking;
    public static int iconSpacing;
    public static int panelOffset;
    public static int leftPanelX;
    public static int leftPanelY;
    public static int rightPanelX;
    public static int rightPanelY;
    public static byte cursorX4;
    public static byte prevLeftBarCount;
    public static byte cursorFrame;
    public static byte prevRightBarCount;
    public static int flashTimerA;
    public static int flashTimerB;
    public static byte hasBonus2;
    public static byte leftBarBase;
    public static byte nextState;
    public static int bonusValue;
    public static int bonusIndex;
    public static byte animFrame;
    public static byte cursorMax;
    public static byte gold;
    public static byte difficulty;
    public static byte countUpTo;
    public static byte[] slotStates;
    public static byte[] cardSlots;
    public static int bestLevel;
    public static int bonusFlag;
    public static int bodyX;
    public static int levelFlags;
    public static int elapsed;
    public static int transferProgress;
    public static int gameMode;
    public static int modeLimit;
    public static int[] cardTypes;
    public static int[] effectTable;
    public static int[] levelRequirements;
    public static int lastBonus;
    public static int columnEnd;
    public static int columnStart;
    public static int dataSize;
    public static byte[] particleTypes;
    public static int[] particleX2;
    public static int[] particleY;
    public static int[] particleVX;
    public static int[] particleVY;
    public static int[] particleSize;
    public static int[] particleLife;
    public static int[] spriteFrames;
    public static int[] spriteOffsets;
    public static byte[] shadeTable;
    public static byte[] shadeIndex;
    public static int particleCount;
    public static boolean canMove;
    public static boolean isAnimating;
    public static boolean allowMore;
    public static int bottomEdge;
    public static int footerHeight;

    private static void checkAchievements() {
        if (slotStates[48] > 40)
            unlockLevel(0, 167, 0);

        if (slotStates[48] > 80)
            unlockLevel(1, 168, 0);

        boolean returnTired = true;

        for (int i = 0; i < 3; ++i)
            if (slotStates[60 + i] <= 0)
                returnTired = false;

        if (returnTired)
            unlockLevel(6, 173, 0);

        if (bonusFlag <= bestLevel && bonusFlag > 0)
            unlockLevel(7, 174, 0);

        if (canMove)
            unlockLevel(9, 176, 0);

        if (isAnimating)
            unlockLevel(10, 177, 0);

        boolean allZero = true;

        for (int i = 0; i < 11; ++i)
            if (slotStates[49 + i] > 1)
                allZero = false;

        if (sumCounters() < levelRequirements[0])
            allZero = false;

        if (allZero)
            unlockLevel(11, 178, 0);

        if (bodyX == 100)
            unlockLevel(12, 179, 0);

        boolean returnVocation = true;

        if (slotStates[columnEnd - 3] == -1)
            returnVocation = false;

        if (returnVocation)
            unlockLevel(21, 188, 0);

        boolean lastSlotSet = true;

        if (slotStates[columnEnd - 2] == -1)
            lastSlotSet = false;

        if (lastSlotSet)
            unlockLevel(22, 189, 0);

        if (countUpTo > 0)
            unlockLevel(13, 180, 0);

        if (countUpTo > 1)
            unlockLevel(15, 182, 0);

        if (countUpTo > 2)
            unlockLevel(17, 184, 0);

        int n;
        boolean maxon;
        if (slotStates[47] == 1)
        {
            n = columnStart - 23 + 8;

            if (slotStates[n] == 0)
            {
                hasBonus2 = 1;
                signalTimer = 0;
                hintState = 0;
            }

            unlockLevel(8, 175, 1);
        }

        int pini = 0;
        int end = 0;
        int count = 0;

        for (int i = 0; i < 4; ++i) {
            maxon = true;
            int t = 0;

            if (i > 0)
                t = 1;

            for (int j = pini + t; j < 48; ++j) {
                int k = getFrameOffset(j);

                end = j;

                if (k == -1 || (j >= 47)) {
                    break;
                }
            }

            for (int j = pini; j <= end; ++j) {
                int k = getFrameOffset(j);

                if (k != -2 && k != -3) {
                    if (slotStates[j] == 0) {
                        maxon = false;
                    } else if ((i != 3) || (k == -1)) {
                    } else
                        ++count;
                }
            }

            if (maxon) {
                if (i == 0)
                    unlockLevel(14, 181, 2);

                if (i == 1)
                    unlockLevel(16, 183, 2);

                if (i == 2)
                    unlockLevel(18, 185, 2);

                if (i == 3)
                    unlockLevel(20, 187, 2);
            }

            pini = end;
        }

        if (count >= 10) {
            allowMore = true;
            showMessageOnce(66, -1);
            unlockLevel(19, 186, -1);
        }
    }
    
    private static void drawStatBars(int xe, int ye) {
        int posset;
        int loss1;
        int loss2;
        if (captured)
        {
            loss1 = gold - leftBarBase;
            loss2 = slotStates[48] - nextState;
            prevLeftBarCount = cursorX4;
            prevRightBarCount = cursorFrame;
            cursorX4 = 0;
            cursorFrame = 0;

            for (int i = 0; i < loss1 + loss2; ++i)
            {
                posset = (transferProgress - i * (1000 / (( loss1 + loss2 ) + 1 ))) << 1;

                if (i < loss1)
                {
                    if (posset > 0 && posset < 2000)
                    {
                        drawOrbit(106, 6, xe - 6, ye, rightPanelX, rightPanelY, posset, 2000, i, 6);

                    } else
                    if (posset > 0)
                        ++cursorX4;

                } else
                    if (posset > 0 && posset < 2000)
                {
                    drawOrbit(3, 10, xe + 6, ye, leftPanelX, leftPanelY, posset, 2000, i, 6);

                } else
                    if (posset > 0)
                    ++cursorFrame;

                if (i == ( loss1 + loss2 ) - 1 && posset >= 2000)
                    transferProgress = 2000;
            }

            if (cursorX4 > prevLeftBarCount)
                flashTimerA = 60;

            if (cursorFrame > prevRightBarCount)
                flashTimerB = 60;
        }
    }

    private static void drawOrbit(int i, int j, int xe, int ye, int xmi, int ymi, int posset, int time2, int offset2, int range) {
        int index = offset2 * 70 % 512;
        int tab_sin = sineTable[index];
        int tab_cos1 = sineTable[index + 128 > 511 ? index + 128 - 511 : index + 128];

        int radius = 3600 - 1000;
        tab_sin *= radius;
        tab_sin >>= 14;
        tab_cos1 *= radius;
        tab_cos1 >>= 14;

        int angle = (posset << 16) / time2 * 255 >> 16 & 0xff;
        int tab_sin1 = sineTable[angle];

        int xv = (tab_sin * tab_sin1) / 1125000;
        int yv = (tab_cos1 * tab_sin1) / 1125000;

        int x = (posset << 16) / time2;

        xe = xv + ((xmi - xe) * x >> 16) + xe;
        ye = yv + ((ymi - ye) * x >> 16) + ye;
        drawFrame(i + (animTick + (200 * offset2)) / 90 % range, xe, ye, j, 0);
    }

    private static void drawMenuScreen() {
        boolean siluet = false;
        int canti = slotStates[48];
        int porcent = gold;

        boolean event = false;

        if ((gameMode == -4) || (gameMode == -5) || (gameMode == -6))
            event = true;

        if (event)
            canti = modeLimit;

        if (captured && !event) {
          canti = (nextState) + cursorFrame;
          porcent = (leftBarBase) + (cursorX4);
        }

        if (attacking)
            porcent = leftBarBase + (cursorX4);

        canti *= 10;

        if (flashTimerB > 0 && !attacking)
            siluet = true;

        leftPanelX = drawNumber(canti, 204, 4, 24, siluet, false) - 2;
        leftPanelY = 9;
        drawFrame(2, leftPanelX, leftPanelY, 10, 0);
        siluet = false;

        if (flashTimerA > 0 && !attacking)
            siluet = true;

        drawNumber(porcent, 17, 4, 20, siluet, false);
        rightPanelX = 2;
        rightPanelY = 9;
        drawFrame(1, rightPanelX, rightPanelY, 6, 0);

        int slotY = 0;

        int barX = 104 - (levelRequirements[0] >> 1) * 15;
        int barYStart = barX - 3;
        int barYEnd   = (barX + (levelRequirements[0] - 1) * 15) + 3;

        int circlesXStart = 0;
        int circlesXEnd   = 208;
        int circlesX1     = 19;
        int circlesX2     = 21;
        int circlesY      = 2;
        int circlesTab    = 0;

        if (gameMode != -1)
          circlesTab = 2;

        // Border tiles above and below the slot row, then the full-width line
        for (int y = barYStart; y < barYEnd; y += 7) {
          drawFrame(60 + circlesTab, y, circlesY, 6, 0);
          drawFrame(60 + circlesTab, y, circlesX1, 6, 0);
        }

        for (int x = circlesXStart; x < circlesXEnd; x += 7)
          drawFrame(60 + circlesTab, x, circlesX2, 6, 0);

        // Ends of the slot row
        drawFrame(59 + circlesTab, barYStart, 10, 10, 0);
        drawFrame(59 + circlesTab, barYEnd, 10, 6, 4);

        // Empty slots
        for (byte i = 0; i < levelRequirements[0]; ++i) {
          if (gameMode == -1) {
            drawFrame(69, barX + (slotY * 15), 10, 3, 0);
          } else
            drawFrame(68, barX + (slotY * 15), 10, 3, 0);

          ++slotY;
        }

        slotY = 0;

        // One icon per collected item of each kind
        for (byte i = 0; i < 11; ++i) {
          for (byte j = 0; j < slotStates[49 + i]; ++j) {
            drawFrame(122 + i, barX + (slotY * 15), 10, 3, 0);
            ++slotY;
          }
        }
    }

    private static void drawPlayerPanel(boolean gray) {
        int y = footerHeight + bottomEdge + panelOffset;

        y = (y + bottomEdge) >> 1;

        int middle;

        if ((middle = (iconSpacing * 6) / 5) < 51 )
            middle = 51;

        int screenFlatDelta = bannerTimer * middle / 100000;
        int iconCenter = 104;
        int midX = 104;

        int clipX = 24;

        setClip(clipX, 0, 160, 208);

        if (iconIds[0] > -1) // If iconIds are valid
        {
            for (int i = 0; i < 5; ++i) {
              int x = (i - 2) * middle + midX;
              drawFrame(iconIds[i], x + screenFlatDelta, y, 3, 0);

              if (gameMode == -3 && iconIds[i] - 117 > (effectTable[countUpTo] - 1))
                  drawFrame(70, x + screenFlatDelta, y, 3, 0);

              if (gray && slotStates[(columnStart - 23) + wrapIndex(i, 23)] <= 0)
                  drawFrame(70, x + screenFlatDelta, y, 3, 0);
            }
        }

        setClip(0, 0, 208, 208);

        if ( iconIds[0] > -1 ) {
            drawFrame(10, 18, y, 10, 1);
            drawFrame(9, 190, y, 6, 1);

        } else {
          drawFrame(10, 1, iconCenter, 6, 1);
          drawFrame(9, 207, iconCenter, 10, 1);
        }

        drawScrollArrows();
    }

    private static int wrapIndex(int i, int count) {
        int ff = animFrame;

        ff -= 2;
        ff += i;

        if ( count == 1 )
            ff = 0;

        else {

            if ( ff < 0 )
                ff = count + ff;

            if ( ff > (count - 1 ) )
                ff -= count;
        }

        return ff;
    }

    private static void showHeaderText() {
        int type = getIconIndex(animFrame);
        int msgIndex;

        msgIndex = getHintIndex(wrapIndex(2, getVisibleCount()));

        if (((animFrame == 11) && (slotStates[ (columnEnd ) - 3 ] > -1 )) || ((animFrame == 12) && (slotStates[ (columnEnd ) - 2 ] > -1 )))
            msgIndex = 204;

        headerText = messages[msgIndex];

        StringBuffer buffer = new StringBuffer();
        String valueAsString = new StringBuffer().append(type * 10).toString();
        buffer.append(replacePlaceholder(headerText, valueAsString, 1));

        headerText = buffer.toString();

        for (int i = 0; i < 5; ++i)
            iconIds[i] = getCardIndex(wrapIndex(i, getVisibleCount()));

        iconSpacing = 21;
        panelOffset = 21;

        int selectedYPos = bottomEdge + panelOffset + footerHeight;
        showCenteredDialog(headerText, selectedYPos, false);
    }

    private static void showStatusText() {

        byte countUpToStates = slotStates[60 + animFrame];
        int bp = effectTable[animFrame + 4];

        headerText = messages[208 + animFrame];
        String bb = "";

        StringBuffer buffer = new StringBuffer();

        String[] strings = new String[2];

        strings[0] = bb;
        strings[1] = bb;

        strings[0] = new StringBuffer().append(countUpToStates).toString();
        strings[1] = new StringBuffer().append(bp * 10).toString();

        buffer.append( fillPlaceholders(headerText, strings) );
        headerText = buffer.toString();

        for (int i = 0; i < 5; ++i)
            iconIds[i] = 117 + wrapIndex(i, 3);

        iconSpacing = 35;
        panelOffset = 30;

        int selectedYPos = bottomEdge + panelOffset + footerHeight;
        showCenteredDialog(headerText, selectedYPos, false);
    }

    private static void showSelectedText() {
        int s2 = columnStart - 23;
        int msgNo = s2 + animFrame;

        headerText = messages[128 + (msgNo - s2)];

        for (int i = 0; i < 5; ++i) {
            if (slotStates[s2 + wrapIndex(i, 23)] > 0)
                iconIds[i] = 11 + wrapIndex(i, 23);

            else
              iconIds[i] = 11 + wrapIndex(i, 23);
        }

        iconSpacing = 27;
        panelOffset = 29;
        int iconsY = bottomEdge + panelOffset + footerHeight;

        showCenteredDialog(headerText, iconsY, true);
    }

    private static boolean tryShowHint() {
        boolean inposible = false;

        if (!captured)
            if (((getFrameOffset(cursorMax)) == -1) && (gold >= cardTypes[cursorMax * 5 + 1]) &&(slotStates[cursorMax] == 0) &&  cardSlots[countUpTo] == 0) {
                cardSlots[countUpTo] = 1;
                inposible = true;

                showDialog(messages[165], 0, true);
                setSoundTrack(16, -1);
            }

        return inposible;
    }

    private static int getVisibleCount() {
        int i = levelRequirements[countUpTo + 17] + levelRequirements[countUpTo + 1] - 1;
        return i;
    }

    private static int getIconIndex(int i) {
        if (i < levelRequirements[countUpTo + 17])
            return levelRequirements[9];
        else
          return levelRequirements[(i) + 9 - ((levelRequirements[(countUpTo) + 17]) - 1)];
    }

    private static int getSlotIndex(int i) {
        if (i < levelRequirements[countUpTo + 17])
            return i;
        else
          return ((i) - (levelRequirements[countUpTo + 17]) + 6);
    }

    private static void addToColumn(int c, int i) {
        slotStates[49 + c] += i;
    }

    private static void saveColumns() {
        writeRecord("colsave", slotStates);
    }

    private static boolean loadColumns() {
        slotStates = readRecord("colsave");

        if (slotStates == null)
            return false;
        else
          return true;
    }

    private static void resetState() {
        bodyX = 0;
        bestLevel = -1;
        bonusFlag = 0;
        canMove = false;
        isAnimating = false;
        elapsed = 0;
        writeOptionInt(23, elapsed );
        saveOptions();

        for (int i = 0; i < dataSize; ++i)
            slotStates[i] = 0;

        // The last five entries start out unset
        for (int i = columnEnd - 5; i < columnEnd; ++i)
            slotStates[i] = -1;

        for (int i = 0; i < 3; ++i) {
            cardSlots[i] = 0;
        }

        saveColumns();
    }

    private static void addScoreBonus() {
        slotStates[48] += levelRequirements[difficulty + 5];

        if (slotStates[48] > 99)
            slotStates[48] = 99;
    }

    private static void addRoundBonus() {
        slotStates[48] += effectTable[4 - gameMode];

        if (slotStates[48] > 99)
            slotStates[48] = 99;

        ++slotStates[59 - gameMode - 3];
        lastBonus = effectTable[4 - gameMode];
    }

    private static int getCardIndex(int i) {
        if (i < levelRequirements[countUpTo + 17])
            return 144 + i;
        else
          return 144 + (i) - levelRequirements[countUpTo + 17] + 6;
    }

    private static int getHintIndex(int i) {
        if (i < levelRequirements[countUpTo + 17])
            return (TOTAL_STATES - 23) + i;
        else
          return (TOTAL_STATES - 23) + (i) - levelRequirements[countUpTo + 17] + 6;
    }

    private static int sumCounters() {
        int n = 0;

        for (int i = 0; i < STACKS_STATES; ++i)
            n += slotStates[49 + i];

        return n;
    }

    private static void subtractScore(int i) {
        slotStates[48] -= i;
    }

    private static void drawButton(int x, int y, int width, int height) {
        drawPanel(-3, 57, 58, x, y, width, height);
    }

    private static void drawPanel(int fill, int edge, int corner, int x, int y, int width, int height) {
        int pasoAltoT = frameWidth(edge);
        int dhAltoT = frameHeight(edge);
        int pasoAltoB = frameWidth(corner);
        int dhAltoB = frameHeight(corner);

        if (fill > -1) {
            int fillW = frameWidth(fill);
            int fillH = frameHeight(fill);

            setClip(x + dhAltoT, y + dhAltoT, width - (dhAltoT * 2), height - (dhAltoT * 2));

            for (int tx = x; tx < (x + width); tx += fillW)
                for (int ty = y; ty < (y + height); ty += fillH)
                    drawFrame(fill, tx, ty, 20, 0);

        } else
            if (fill == -3) {
        graphicsContext.setColor(16764221);
        graphicsContext.fillRect(x + dhAltoT, y + dhAltoT, width - (dhAltoT << 1), height - (dhAltoT << 1));

            } else
                if (fill != -2) {
        graphicsContext.setColor(3850237);
        graphicsContext.fillRect(x + dhAltoT, y + dhAltoT, width - (dhAltoT << 1), height - (dhAltoT << 1));
        }

        setClip(0, 0, 208, 208);

        drawFrame(corner, x, y, 20, 0);

        setClip(x + pasoAltoB, 0, width - (pasoAltoB * 2), 208);

        for (int tx = x; tx < (x + width); tx += pasoAltoT) {
            drawFrame(edge, tx, y, 20, 0);
            drawFrame(edge, tx, y + height, 36, 2);
        }

        setClip(0, y + dhAltoB, 208, height - (dhAltoB * 2));

        // The vertical edges step by the edge frame's width as well
        for (int ty = y; ty < (y + height); ty += pasoAltoT) {
            drawFrame(edge, x + width, ty, 24, 1);
            drawFrame(edge, x, ty, 20, 3);
        }

        setClip(0, 0, 208, 208);

        drawFrame(corner, x + width, y, 24, 1);
        drawFrame(corner, (x + width) - width, y + height, 36, 3);
        drawFrame(corner, ((x + width) - width) + width, y + height, 40, 2);
    }

    private static String formatTime(int i) {
        String readyToReturn;
        String paddedValue1;
        String paddedValue;
        int mins;
        int segs;

        segs = i / 1000;
        mins = segs / 60;
        segs = segs % 60;

        if (mins <= 9)
          paddedValue1 = new StringBuffer("0").append(mins).toString();
        else
          paddedValue1 = new StringBuffer().append(mins).toString();

        if (segs <= 9)
           paddedValue = new StringBuffer("0").append(segs).toString();
        else
           paddedValue = new StringBuffer().append(segs).toString();

        readyToReturn = new StringBuffer().append(paddedValue1).append(':').append(paddedValue).toString();
        return readyToReturn;
    }

    private static void initBuffers() {
        particleTypes = new byte[MAX_PARTICLES];
        particleX2 = new int[MAX_PARTICLES];
        particleY = new int[MAX_PARTICLES];
        particleVX = new int[MAX_PARTICLES];
        particleVY = new int[MAX_PARTICLES];
        particleSize = new int[MAX_PARTICLES];
        particleLife = new int[MAX_PARTICLES];
        spriteFrames = readIntChunk(0, 2436, 64, (int[]) null);
        spriteOffsets = readIntChunk(0, 2500, 64, (int[]) null);
        shadeTable = readChunk(0, 2564, 16, (byte[]) null);
        shadeIndex = readChunk(0, 2580, 16, (byte[]) null);
    }

    private static void drawCenteredMessage() {
        int wall = 1024;
        int xt = 9;
        int yt = 30;

        int aw = textWidth(wall, messages[bonusIndex]);
        int ah = frameHeight(bonusValue) + 3 + 18;

        int ax = 64 - (aw >> 1);
        int ay = 80 - (ah >> 1);

        spawnBursts((byte) xt, yt, ax, ay, aw, ah);
    }

    private static void spawnBursts(byte type, int cant, int xa, int xb, int ya, int yb) {
        int x;
        int y;
        int vx;
        int vy;

        for (int i = 0; i < cant; ++i) {
            x = xa + (randomInt() % ya);
            y = xb + (randomInt() % yb);

            vx = randomInt() % 800;

            if ((randomInt() & 1) == 1)
                vx = -vx;

            vy = randomInt() % 800;

            if ((randomInt() & 1) == 1)
                vy = -vy;

            addParticle(type, (x << 12) / 16, (y << 12) / 16, vx, vy, randomInt() % (spriteFrames[9] >> 2), randomInt() % 3 + 1);
        }
    }

    private static void spawnRandomParticles(byte type, int cant, int xr, int yr) {
        for (int i = 0; i < cant; ++i) {
            int degree = randomInt() % 512;
            int force = randomInt() % 2600 + 162;

            int vx = (sineTable[degree] * force) >> 14;
            int vy = (sineTable[(degree + 128) & 511] * force) >> 14;

            addParticle(type, (xr << 12) / 16, (yr << 12) / 16, vx, vy, randomInt() %  (spriteFrames[15] >> 1), 0);
        }
    }

    private static void clearParticles() {
        for (int i = 0; i < MAX_PARTICLES; ++i)
            particleTypes[i] = 0;

        particleCount = 0;
    }

    private static void addParticle(byte type, int x, int y, int vx, int vy, int size, int life) {

        if (particleCount >= MAX_PARTICLES)
            return;

        particleTypes[particleCount] = type;
        particleX2[particleCount] = x << 6;
        particleY[particleCount] = y << 6;
        particleVX[particleCount] = vx;
        particleVY[particleCount] = vy;
        particleSize[particleCount] = size;
        particleLife[particleCount] = life;

        ++particleCount;
    }
}
