import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] collisionMap;
    public static int frameTick;
    public static int cursorIndex;
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] iendChunkType = "IEND".getBytes();
    public static final byte[] idatTag = "IDAT".getBytes();
    public static byte[] buffer = new byte[4096];
    public static byte[] imageBuffer = new byte[31508];
    public static int dataPosition;
    public static int imageHeight;
    public static byte[] auxBuffer = new byte[31508];
    public static Image[] images = new Image[236];
    public static int screenOffset = 0;
    public static int screenDragDX = 0;
    public static int screenSpeedY = 0;
    public static int currentTime = 1;
    private static Sound[] sounds;
    public static Font bigFont = Font.getFont(64, 1, 8);
    public static int backColor;
    public static int cachedFontFrame = -1;
    public static int screenW = 208;
    public static int screenH = 208;
    public static int dragX;
    public static int clock;
    public static int curCursorX;
    public static int frameTime;
    public static boolean blinkState;
    public static int animPhase;
    public static int frameIndex;
    public static int backOffset;
    public static int[] frameTimeHistory = new int[4];
    public static byte[] headerData;
    public static byte[] paletteData;
    public static short[] flags;
    public static int[] offsetTable;
    public static boolean assetsLoaded;
    public static boolean helpShown;
    public static String[] labels = new String[214];
    public static Graphics graphics;
    public static DataInputStream dataIn;
    public static GameScreen instance;
    public static boolean inMenu;
    public static boolean dialogCloseable;
    public static int[] screenStack = new int[5];
    public static int[] stackSelection = new int[5];
    public static int stackDepth;
    public static int itemCount;
    public static int titleIndex;
    public static int scrollIndex;
    public static int pendingSelect;
    public static int colCount;
    public static int cardWidth;
    public static int cardHeight;
    public static int boardTop;
    public static int hitCount;
    public static int[] scoreTable;
    public static String[] scoreNames;
    public static short[] lineOffsets = new short[250];
    public static int comboCount;
    public static int enemyCount2;
    public static int pageCount;
    public static int cursorX2;
    public static int cursorX3;
    public static int boardX;
    public static int activeStyle;
    public static int boardY;
    public static int lastKeyIdx;
    public static int marginX;
    public static int marginY;
    public static int textX;
    public static int textY;
    public static int textStyle;
    public static int pageIndex;
    public static int pageLength;
    public static int menuIndex;
    public static boolean firstRun;
    public static int introTimer;
    public static int spawnTimer;
    public static int introImage;
    public static int cursorRow3;
    public static byte burstCount;
    public static boolean titleVisible;
    public static int[] idTable;
    public static boolean confirmShown;
    public static int lastTickCheck;
    public static int dotTicks;
    public static boolean gameOver;
    public static short[] sineTable;
    public static byte[] palette;
    public static int baseScore;
    public static int boardTop2;
    public static int boardRight;
    public static int dialogStyle;
    public static int comboTimer;
    public static int barWidth;
    public static boolean captured;
    public static int bonusValue;
    public static int bonusIndex;
    public static int bonusTimerX;
    public static int[] effectX;
    public static int[] effectDY;
    public static int[] effectKind;
    public static int[] effectTimer;
    public static byte animFrame;
    public static int bonusPoints;
    public static boolean dialogOpen;
    public static byte[] slotStates;
    public static byte phase;
    public static String hintText;
    public static boolean hasLevelUp;
    public static boolean autoRepeat;
    public static int frameDelta;
    public static int bonusFlag;
    public static int bodyX;
    public static int blockCount;
    public static int lossesThisRun;
    public static int levelSeed;
    public static byte bestDepth;
    public static boolean dialogOpen2;
    public static boolean gameOver2;
    public static int moveDelay;
    public static byte levelIndex;
    public static int pendingScore;
    public static int elapsed;
    public static boolean exiting;
    public static int bombTimer;
    public static byte cursorCol;
    public static byte cursorRow2;
    public static int gameMode;
    public static int columnEnd;
    public static int columnStart;
    public static int dataSize;
    public static boolean hasBonus;
    public static boolean canMove;
    public static boolean isAnimating;
    public static int activeSound;

    /**
     * Fill the text box with the ten score lines of the selected category.
     */
    private static void showScores() {
        loadScores(menuIndex);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            String line = replacePlaceholder(labels[121], new StringBuffer().append(scoreTable[i + 10]).toString(), 1);
            line = replacePlaceholder(line, scoreNames[i], 2);
            text.append(replacePlaceholder(line, new StringBuffer().append(scoreTable[i]).toString(), 3));
        }
        resetTextBox();
        setupTextBox(8195, text.toString(), 26, 60, 156, 208 - getFontHeight(0) - 12 - 60, 0, 0, 8, true);
    }

    /**
     * Return the score value for a mode and rank slot.
     */
    private static int getTargetScore(int width, int option) {
        int target;
        switch (width) {
            case 2:
                switch (option) {
                    case 0:
                        target = 150000;
                        break;
                    case 1:
                        target = 125000;
                        break;
                    case 2:
                        target = 100000;
                        break;
                    case 3:
                        target = 80000;
                        break;
                    case 4:
                        target = 70000;
                        break;
                    case 5:
                        target = 60000;
                        break;
                    case 6:
                        target = 50000;
                        break;
                    case 7:
                        target = 40000;
                        break;
                    case 8:
                        target = 30000;
                        break;
                    case 9:
                        target = 20000;
                        break;
                    default:
                        target = 20000;
                        break;
                }
                break;
            case 4:
                switch (option) {
                    case 0:
                        target = 80000;
                        break;
                    case 1:
                        target = 70000;
                        break;
                    case 2:
                        target = 65000;
                        break;
                    case 3:
                        target = 60000;
                        break;
                    case 4:
                        target = 55000;
                        break;
                    case 5:
                        target = 50000;
                        break;
                    case 6:
                        target = 45000;
                        break;
                    case 7:
                        target = 40000;
                        break;
                    case 8:
                        target = 35000;
                        break;
                    case 9:
                        target = 30000;
                        break;
                    default:
                        target = 30000;
                        break;
                }
                break;
            case 3:
                target = (10 - option) * 10000;
                break;
            case 6:
                target = 250000 + (10 - option) * 50000;
                break;
            default:
                target = (10 - option) * 30000;
                break;
        }

        return target;
    }

    private static int getDefaultState() {
        return 0;
    }

    /**
     * Return a label from the global labels table.
     */
    private static String getLabel(int offset) {
        return labels[offset + 25];
    }

    /**
     * Draw text either as a wave (style 8192) or with a marker image (style 8193).
     */
    private static void drawStyledText(int style, String text, int x, int y) {
        if (style == 8192) {
            int amplitude = getFontHeight(3) >> 3;
            for (int i = 0; i < text.length(); i++) {
                int wave = sineTable[clock + i * 60 & 0x1ff] >> 7;
                String ch = new StringBuffer().append(text.charAt(i)).toString();
                drawString(3, ch, x, y + (amplitude * wave >> 7), 20);
                x += stringWidth(3, ch);
            }
            return;
        }
        if (style == 8193) {
            drawString(3, text, x, y, 20);
            drawImage(70, 104, y + getFontHeight(3) / 2, 3, 0);
        }
    }

    private static int getTextWidth(String text) {
        return stringWidth(3, text);
    }

    private static int getTextHeight() {
        return getFontHeight(3);
    }

    /**
     * Fire the timer tick every 200 ms of the clock.
     */
    private static void updateTicker() {
        if (lastTickCheck > clock) {
            lastTickCheck = clock - 1000;
        }
        if (clock - lastTickCheck > 200) {
            onTimerTick();
            lastTickCheck = clock;
            dotTicks++;
        }
    }

    private static void drawLoadingScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        if (helpShown) {
            graphics.setColor(16759603);
            backColor = 1118481;
            int dots = dotTicks % 4;
            String text = labels[35];
            int textWidth = stringWidth(8195, text);
            // Reveal zero to three of the trailing characters in turn.
            drawString(8195, text.substring(0, text.length() - 3 + dots), 104 - (textWidth >> 1), 104, 36);
            return;
        }
        graphics.setColor(16759603);
        graphics.fillRect((clock >> 3) % 208, 104, 13, 3);
    }

    private static void initGame() {
        confirmShown = false;
        titleVisible = true;
        cursorRow3 = 0;
        menuIndex = 0;
        firstRun = true;
        elapsed = readValue(23);
        idTable = loadIntTable(0, 3846, 176, (int[]) null);
        if (!loadProgress()) {
            slotStates = new byte[dataSize];
            saveProgress();
        }
        updateOptionFlags();
    }

    private static void updateOptionFlags() {
        if (readValue(6) == 0) {
            flags[793] = 2;
            flags[788] = 0;
            return;
        }
        flags[793] = 0;
        flags[788] = 1;
    }

    private static void handleCommand(int command) {
        gameOver = false;
        exiting = false;
        if (command == 1) {
            dialogOpen = true;
            captured = false;
            gameMode = -1;
            autoRepeat = true;
            inMenu = true;
        }
        if (command == 27) {
            saveProgress();
        }
        if (command >= 21 && command <= 26) {
            gameMode = command - 21;
            levelIndex = (byte) (getLevelCount(gameMode) - 1);
            autoRepeat = false;
            if (levelIndex == 0) {
                stopPlayer();
                clearCounters();
                inMenu = true;
            } else {
                switchScreen(8);
            }
        }
        if (command == 12) {
            if (activeSound > -1) {
                stopSound(activeSound);
                activeSound = -1;
            }
            inMenu = true;
            requestRedraw();
        }
        if (command == 18) {
            switchScreen(7);
            if (slotStates[columnEnd - 5] == -1) {
                flags[805] = 1;
            } else {
                flags[805] = 0;
            }
            if (slotStates[columnEnd - 4] == -1) {
                flags[809] = 1;
            } else {
                flags[809] = 0;
            }
            if (slotStates[columnEnd - 3] == -1) {
                flags[813] = 1;
            } else {
                flags[813] = 0;
            }
            if (slotStates[columnEnd - 2] == -1) {
                flags[817] = 1;
            } else {
                flags[817] = 0;
            }
            if (slotStates[columnEnd - 1] == -1) {
                flags[821] = 1;
            } else {
                flags[821] = 0;
            }
        }
        if (command == 19) {
            gameMode = headerData[5];
            levelIndex = headerData[4];
            bestDepth = headerData[14];
            autoRepeat = false;
            firstRun = false;
            pendingScore = readValue(6);
            levelSeed = readValue(10);
            blockCount = readValue(15);
            lossesThisRun = readValue(19);
            stopPlayer();
            inMenu = true;
        }
        if (command == 20) {
            switchScreen(9);
            cursorRow3 = 0;
            animFrame = 0;
            showSelectedText();
        }
        if (command == 17) {
            captured = false;
            dialogOpen = false;
            resetRoundState();
            if (gameMode != -1) {
                dialogOpen2 = false;
                if (activeSound > -1) {
                    stopSound(activeSound);
                    activeSound = -1;
                }
                unloadMode();
                gameMode = -1;
                loadMode();
            }
            inMenu = true;
        }
    }

    private static void startIntro() {
        setTrack(0, 200);
        loadAssetGroup(1);
        prepareIntroScene();
        prepareIntroEffects();
        loadAssetGroup(14);
        introTimer = 0;
        spawnTimer = 0;
        burstCount = 0;
        introImage = 72;
    }

    private static void updateIntro() {
        frameDelta = frameTime;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        int burstX = 104 + (1 - burstCount % 3) * 52;
        int burstY = 104 - (3 - burstCount % 5) * 13;
        spawnTimer += frameDelta;
        // Up to five effect bursts, one every 900 ms.
        if (spawnTimer >= 900 && burstCount < 5) {
            spawnEffect((byte) 15, 180, burstX, burstY);
            spawnTimer = 0;
            burstCount++;
        }
        updateEffects();
        drawEffects(0, 0, 1);
        drawImage(introImage, 104, 104, 3, 0);
        introTimer += frameDelta;
        if (introTimer > 2200) {
            introImage = 0;
        }
        if (introTimer > 6448) {
            instance.keyPressed(flags[14] - 20);
        }
    }

    private static void drawBackground(int offset) {
        int top = 45 + offset;
        if (top - 260 > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, top - 260);
        }
        graphics.setColor(151948);
        graphics.fillRect(0, top - 260, 208, 260);
        drawImage(63, 104, top, 17, 0);
        drawImage(64, 104, top + 94, 17, 0);
        for (int x = 200; x < 208; x += 193) {
            drawImage(63, x, top, 20, 0);
            drawImage(64, x, top + 94, 20, 0);
        }
        for (int x = 8; x > 0; x -= 193) {
            drawImage(63, x, top, 24, 0);
            drawImage(64, x, top + 94, 24, 0);
        }
    }

    private static void drawMenuFrame() {
        drawBackground(0);
        if (screenStack[stackDepth] != 9) {
            drawDecorations(1);
        }
        if (titleVisible) {
            graphics.setColor(16777215);
            if (!dialogCloseable && screenStack[stackDepth] != 0 && screenStack[stackDepth] != 5) {
                drawString(8195, labels[titleIndex], 104, 6 + getFontHeight(3) / 2, 17);
            }
            if (screenStack[stackDepth] == 0) {
                drawImage(0, 104, 6, 17, 0);
            }
        }
    }

    private static void prepareScreen(int screen) {
        if (screen == 5) {
            showScores();
        }
    }

    private static void drawScreen(int screen) {
        drawMenuFrame();
        if (screen == 5) {
            String title = labels[39 + menuIndex];
            int titleWidth = stringWidth(8195, title);
            graphics.setColor(16777215);
            drawString(8195, title, 104, 6 + getFontHeight(3) / 2, 17);
            drawImage(10, 104 - (titleWidth >> 1) - 12, 6 + getFontHeight(3) / 2 + (getFontHeight(3) >> 1), 10, 1);
            drawImage(9, 104 + (titleWidth >> 1) + 12, 6 + getFontHeight(3) / 2 + (getFontHeight(3) >> 1), 6, 1);
            graphics.setColor(16759603);
            drawTextPage(textStyle, textX, textY, pageIndex);
            boolean canScrollUp = pageIndex > 0;
            boolean canScrollDown = pageIndex < pageCount - 1;
            drawScrollArrows(canScrollUp, canScrollDown);
            if (confirmShown) {
                drawSoftKeys(84, 6);
            } else {
                drawSoftKeys(-1, 6);
            }
        }
        if (screen == 8) {
            graphics.setColor(16759603);
            String levelText = new StringBuffer().append(levelIndex + 1).toString();
            int numberWidth = stringWidth(8195, "99");
            drawString(8195, labels[gameMode + 39], 104, 104 - getFontHeight(8195), 17);
            drawString(8195, levelText, 104, 104, 17);
            drawImage(10, 104 - (numberWidth >> 1) - 12, 104 + (getFontHeight(3) >> 1), 10, 1);
            drawImage(9, 104 + (numberWidth >> 1) + 12, 104 + (getFontHeight(3) >> 1), 6, 1);
            drawSoftKeys(76, 6);
        }
        if (screen == 9) {
            graphics.setColor(16777215);
            drawString(8195, labels[119], 104, 6 + getFontHeight(3) / 2, 17);
            graphics.setColor(16759603);
            drawEntryText(true);
            boolean canScrollUp = pageIndex > 0;
            boolean canScrollDown = pageIndex < pageCount - 1;
            drawScrollArrows(canScrollUp, canScrollDown);
            drawSoftKeys(-1, 6);
        }
    }

    private static void clearCounters() {
        blockCount = 0;
        lossesThisRun = 0;
        levelSeed = 0;
        bestDepth = 0;
    }

    /**
     * Handle menu navigation keys.
     */
    private static void handleKeys(int keyCode, int state) {
        if (state == 5) {
            // Previous category.
            if (keyMatches(keyCode, 131076)) {
                if (menuIndex == 6) {
                    menuIndex = 4;
                } else if (menuIndex == 3) {
                    menuIndex = 5;
                } else if (menuIndex == 5) {
                    menuIndex = 2;
                } else {
                    menuIndex--;
                }
                if (menuIndex < 0) {
                    menuIndex = 6;
                }

                // Refresh scores for the selected category.
                showScores();
            }
            // Next category.
            if (keyMatches(keyCode, 131078)) {
                if (menuIndex == 2) {
                    menuIndex = 5;
                } else if (menuIndex == 5) {
                    menuIndex = 3;
                } else if (menuIndex == 4) {
                    menuIndex = 6;
                } else {
                    menuIndex++;
                }
                if (menuIndex >= 7) {
                    menuIndex = 0;
                }

                // Refresh scores for the selected category.
                showScores();
            }
            if (keyMatches(keyCode, 131072)) {
                moveLine(3);
            }
            if (keyMatches(keyCode, 131074)) {
                moveLine(1);
            }
            if (keyMatches(keyCode, 13)) {
                confirmShown = false;
                popMenu();
            }
            if (keyMatches(keyCode, 14) && confirmShown) {
                confirmShown = false;
                switchScreen(8);
            }
        }
        if (state == 8) {
            byte levelCount = getLevelCount(gameMode);
            // Previous level in the selected mode.
            if (keyMatches(keyCode, 131076)) {
                levelIndex--;
                if (levelIndex < 0) {
                    levelIndex = (byte) (levelCount - 1);
                }

            }
            // Next level in the selected mode.
            if (keyMatches(keyCode, 131078)) {
                levelIndex++;
                if (levelIndex > levelCount - 1) {
                    levelIndex = 0;
                }
            }
            if (keyMatches(keyCode, 13)) {
                popMenu();
            }
            if (keyMatches(keyCode, 131080) || keyMatches(keyCode, 14)) {
                clearCounters();
                stopPlayer();
                inMenu = true;
            }
        }
        if (state == 9) {
            // Previous entry.
            if (keyMatches(keyCode, 131076)) {
                cursorRow3 = 0;
                animFrame--;
                if (animFrame < 0) {
                    animFrame = 22;

                }
                showSelectedText();
            }
            // Next entry.
            if (keyMatches(keyCode, 131078)) {
                cursorRow3 = 0;
                animFrame++;

                if (animFrame > 22) {
                    animFrame = 0;
                }
                showSelectedText();
            }
            if (keyMatches(keyCode, 131072)) {
                moveLine(3);
            }
            if (keyMatches(keyCode, 131074)) {
                moveLine(1);
            }
            if (keyMatches(keyCode, 13)) {
                popMenu();
            }
        }

    }

    private static byte getSpeedForType(int type) {
        byte speed;

        switch (type) {
            default:
                speed = 20;
                break;
            case 0:
                speed = 20;
                break;
            case 1:
                speed = 20;
                break;
            case 2:
                speed = 20;
                break;
            case 3:
                speed = 1;
                break;
            case 4:
                speed = 1;
                break;
        }

        return speed;
    }

    /**
     * Return the stored count for a mode, plus one.
     */
    private static byte getLevelCount(int mode) {
        byte count;

        switch (mode) {
            default:
                count = slotStates[columnEnd - 1];
                break;
            case 0:
                count = slotStates[columnEnd - 6];
                break;
            case 1:
                count = slotStates[columnEnd - 5];
                break;
            case 2:
                count = slotStates[columnEnd - 4];
                break;
            case 3:
                count = slotStates[columnEnd - 3];
                break;
            case 4:
                count = slotStates[columnEnd - 2];
                break;
        }
        return (byte) (count + 1);
    }

    private static String getButtonLabel(int keyCode) {
        if (keyCode == 18) {
            return labels[96];
        }
        if (keyCode == 7) {
            return labels[101];
        }
        if (keyCode == 27) {
            return labels[100];
        }
        if (keyCode == 17) {
            return labels[98];
        }
        if (keyCode == 12) {
            if (autoRepeat) {
                return labels[99];
            }
            return labels[97];
        }

        return null;
    }

    private static void resetRoundState() {
        gameOver2 = false;
        bonusFlag = 999;
        canMove = false;
        isAnimating = false;
        bodyX = 0;
    }

    /**
     * Switch the looping track (delay 200) or play a one-shot sound.
     */
    private static void setTrack(int value, int delay) {
        if (delay == 200) {
            if (value != activeSound) {
                if (activeSound > -1) {
                    stopSound(activeSound);
                }
                activeSound = value;
                if (value == 15) {
                    playSound(activeSound, delay, 1);
                } else {
                    playSound(activeSound, delay, 0);
                }
            }
        } else {
            playSound(value, lookupValue(value), 1);
        }
    }

    /**
     * Look up the value paired with a key in the id table.
     */
    private static int lookupValue(int key) {

        for (int i = 0; i < idTable.length; i += 2) {
            if (idTable[i] == key) {
                return idTable[i + 1];
            }
        }
        return 0;
    }

    /**
     * Build the level label shown to the player.
     */
    private static void buildLevelText() {

        String rank = "" + (levelIndex + 1);
        hintText = replacePlaceholder(labels[38], rank, 1);
    }

    /**
     * Age the floating effects and move them upwards.
     */
    private static void updateParticles() {
        for (int i = 0; i < 12; i++) {
            if (effectTimer[i] > 0) {
                effectTimer[i] -= frameDelta;
                effectKind[i] -= frameDelta << 3;
            }
        }
    }

    /**
     * Draw active floating effect particles around a position.
     */
    private static void drawParticles(int posX, int posY) {
        for (int i = 0; i < 12; i++) {
            if (effectTimer[i] > 0) {
                drawNumber(effectX[i], posX + (effectDY[i] * 16 >> 12), posY + (effectKind[i] * 16 >> 12), 17, false, false);
            }
        }
    }

    private static void setCursor(int x, int y, int maxY) {
        baseScore = x;
        boardTop2 = y;
        boardRight = maxY;
    }

    /**
     * Fill the palette with random values.
     */
    private static void randomizeSeeds() {
        for (int i = 0; i < palette.length; i++) {
            palette[i] = (byte) ((randomInt() % 3) + 1);
        }
    }

    private static void requestRedraw() {
        gameOver = true;
    }

    /**
     * Update menu flags from the current mode.
     */
    private static void updateFlags() {
        int trainingVisible = 0;
        if (autoRepeat && gameMode != -1) {
            trainingVisible = 1;
        }
        boolean trainingActive = trainingVisible != 0;
        int promptVisible = 0;
        if (autoRepeat && gameMode == -1) {
            promptVisible = 1;
        }
        boolean promptActive = promptVisible != 0;
        if (promptActive) {
            flags[762] = 37;
        } else {
            flags[762] = 15;
        }
        flags[785] = (short) (trainingActive ? 0 : 2);
        restartGame();
    }

    private static void startMode(int mode) {
        if (activeSound > -1) {
            stopSound(activeSound);
            activeSound = -1;
        }
        unloadMode();
        gameMode = mode;
        loadMode();
        startGame();
    }

    private static void startSelectedEntry() {
        phase = 0;
        selectEntry(animFrame, -1);
        beginEntry();
    }

    /**
     * Move to the next entry whose slot is set, wrapping around after entry 10.
     */
    private static void selectNextEntry() {
        if (countUnlockedEntries() > 0) {
            animFrame++;
            if (animFrame > 10) {
                animFrame = 0;
            }
            for (byte entry = animFrame; entry < 11; entry++) {
                if (slotStates[49 + entry] > 0) {
                    animFrame = entry;
                    return;
                }
            }
            animFrame = 10;
            selectNextEntry();
            return;
        }
    }

    /**
     * Move to the previous entry whose slot is set, wrapping around before entry 0.
     */
    private static void selectPreviousEntry() {
        animFrame--;
        if (animFrame < 0) {
            animFrame = 10;
        }
        for (byte entry = animFrame; entry >= 0; entry--) {
            if (slotStates[49 + entry] > 0) {
                animFrame = entry;
                return;
            }
        }
        animFrame = 0;
        selectPreviousEntry();
    }

    /**
     * Move the cursor on the 8 x 10 grid, wrapping at the edges.
     */
    private static void moveCursor(int dx, int dy) {
        cursorCol += dx;
        cursorRow2 += dy;
        if (cursorCol < 0) {
            cursorCol = 7;
        } else if (cursorCol >= 8) {
            cursorCol = 0;
        }
        if (cursorRow2 < 0) {
            cursorRow2 = 9;
        } else if (cursorRow2 >= 10) {
            cursorRow2 = 0;
        }
        if (bombTimer == 0) {
            armBomb();
        }
        moveDelay = 100;
        if (!hasBonus) {
            moveDelay += 200;
        }
        hasLevelUp = true;
    }

    private static void awardBonus(int slot, int index, int sound) {
        bonusValue = 11 + slot;
        bonusIndex = index;
        bonusTimerX = 1200;
        int stateIndex = columnStart - 23 + slot;
        // Slots 2 to 5 may be awarded again; the others only once.
        if (slotStates[stateIndex] == 0 || slot >= 2 && slot <= 5) {
            if (sound > -1) {
                switch (sound) {
                    case 0:
                        setTrack(1, -1);
                        break;
                    case 1:
                        setTrack(15, 200);
                        break;
                    case 2:
                        setTrack(18, -1);
                        break;
                    default:
                        break;
                }
            }
            slotStates[stateIndex] = 1;
            if (gameMode == -1) {
                announceBonus(bonusIndex);
                refreshHud();
            }
        }
    }

    /**
     * Pass the sum 1 + 2 + ... + steps on to addScore.
     */
    private static void addStepScore(int steps, int first, int second) {
        int total = 0;
        for (int i = 0; i < steps; i++) {
            total += i + 1;
        }
        addScore(total, first, second);
    }
}
