import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] dataTable;
    public static int stateId;
    public static int stateTimer;
    public static byte[] resourceBuffer = new byte[31508];
    public static int frameCount;
    public static int loadStep;
    public static Image[] images = new Image[236];
    public static int imageTotal;
    public static int selection = 0;
    public static int menuTop = 0;
    public static int pendingState = -1;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int screenWidth = 208;
    public static int currentTime;
    public static boolean cursorShown;
    public static int clock;
    public static byte[] fontStyles;
    public static byte[] fontInfo;
    public static short[] fontTables;
    public static boolean soundOn;
    public static boolean textChanged;
    public static long lastPeriodicTime = 0L;
    public static String[] texts = new String[214];
    public static int[] counters = new int[20];
    public static boolean repaintPending;
    public static Graphics graphics;
    public static boolean painted;
    public static boolean loadingShown;
    public static boolean loadingActive;
    public static boolean paused;
    public static boolean fullRepaint;
    public static boolean screenChanged;
    public static Thread gameThread;
    public static GameScreen instance;
    public static boolean vibrationOn;
    public static boolean musicOn;
    public static boolean lightOn;
    public static int keyCode;
    public static int keyFlags;
    public static String currentText;
    public static short[] textRuns = new short[1500];
    public static short[] lineOffsets = new short[250];
    public static short[] iconRuns = new short[92];
    public static int runCount;
    public static int iconRunCount;
    public static int lastPageLine;
    public static int lineCount;
    public static int viewHeight;
    public static int textHeight;
    public static int textStyle;
    public static int savedStyle;
    public static int boxMode;
    public static int maxScroll;
    public static int savedFont;
    public static int savedWidth;
    public static int savedHeight;
    public static String savedText;
    public static boolean savedCentered;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textX;
    public static int textY;
    public static int maxLineWidth;
    public static int boxStyle;
    public static int scrollLine;
    public static boolean layoutReady;
    public static String editText;
    public static int editSoftKey;
    public static boolean editing;
    public static int editMaxLength;
    public static int lastKeyIndex;
    public static int lastKeyTime;
    public static int charCycle;
    public static byte[] keyCharStarts;
    public static byte[] keyChars;
    public static boolean editDone;
    public static Random random;
    public static boolean backgroundDrawn;

    // Splits text into word runs, style/colour switches and icons, line by line.
    // Control characters: '\n' line break, 0x13 font, 0x1b colour, 0x19 inline icon,
    // 0x1c floating icon (each followed by "<number>:"), 0x14..0x16 alignment left/right/centre.
    private static void layoutText(int style, int font, String text, int width, int height, boolean remember, boolean centered) {
        scrollLine = 0;
        lineCount = 0;
        int lastServiceTime = (int) System.currentTimeMillis();
        layoutReady = false;
        if (remember) {
            savedStyle = style;
            savedFont = font;
            savedWidth = width;
            savedHeight = height;
            savedText = text;
            savedCentered = centered;
        }
        textStyle = style;
        currentText = null;
        currentText = text;
        viewHeight = height;
        runCount = 0;
        lastPageLine = 0;
        maxLineWidth = 0;
        int runPos = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int fontH = fontHeight(font);
        int spaceWidth = textWidth(font, " ");
        int lineHeight = 0;
        int align = centered ? 2 : 0;
        lineOffsets[0] = 0;
        int linePos = 1;
        int cursorX = 0;
        int rightEdge = width;
        int iconPos = 0;
        int floatLeft = 0;
        int floatRight = rightEdge;
        int floatBottom = -1;
        int vAlignIcon = 0;
        int hAlignIcon = 0;
        int wordWidth = 0;
        int vAlignRun = 0;
        int alignChanged = 0;
        int hAlignRun = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = align;
        int length = text.length();
        while (pos < length) {
            if ((!loadingShown || !loadingActive && loadingShown) && (int) (System.currentTimeMillis() - lastServiceTime) > 250) {
                serviceLoading();
                lastServiceTime = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(pos);
            pos++;
            int lineBreak = 0;
            int hardBreak = 0;
            switch (ch) {
                case '\n':
                    if (lineY < floatBottom - lineHeight) {
                        lineY = floatBottom - lineHeight;
                    }
                    floatBottom = -1;
                    lineBreak = 1;
                    hardBreak = 1;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c':
                    {
                        int tokenStart = pos - 1;
                        int code = 0;
                        for (; text.charAt(pos) != ':'; pos++) {
                            code = code * 10 + (text.charAt(pos) - 48);
                        }
                        pos++;
                        if (ch != '\u0019' && ch != '\u001c') {
                            if (ch == '\u001b') {
                                textRuns[runPos++] = (short) -(code + 1 + 16383);
                                break;
                            }
                            textRuns[runPos++] = (short) -(code + 1);
                            font = styleFont(code);
                            spaceWidth = textWidth(font, " ");
                            fontH = fontHeight(font);
                            if (cursorX == lineStartX) {
                                lineHeight = fontH;
                            }
                            break;
                        }
                        // icon size is packed as width << 16 | height
                        int size = iconSize(code);
                        int iconWidth = size >> 16 & 0xFFFF;
                        int iconHeight = size & 0xFFFF;
                        if (ch == '\u0019') {
                            itemX = cursorX;
                            if ((cursorX += iconWidth) > rightEdge && width >= iconWidth) {
                                pos = tokenStart;
                                lineBreak = 1;
                                break;
                            }
                            iconRuns[iconPos++] = (short) code;
                            iconRuns[iconPos++] = (short) itemX;
                            iconRuns[iconPos++] = (short) lineY;
                            iconRuns[iconPos++] = (short) iconHeight;
                            if (lineHeight < iconHeight) {
                                lineHeight = iconHeight;
                            }
                            lineEndX = cursorX;
                            if (pos == length) {
                                lineBreak = 1;
                            }
                            break;
                        }
                        if (cursorX == 0) {
                            switch (align) {
                                case 0:
                                    itemX = 0;
                                    floatLeft = iconWidth;
                                    cursorX = iconWidth;
                                    break;
                                case 1:
                                    {
                                        int left = width - iconWidth;
                                        itemX = left;
                                        floatRight = left;
                                        rightEdge = left;
                                        break;
                                    }
                                case 2:
                                    itemX = (width - iconWidth) / 2;
                                    lineHeight = iconHeight;
                                    lineBreak = 1;
                                    hardBreak = 1;
                                    for (int y = fontH; y < iconHeight; y += fontH) {
                                        lineOffsets[linePos] = (short) (lineY + y);
                                        linePos++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            lineStartX = cursorX;
                            floatBottom = lineY + iconHeight + 2;
                            iconRuns[iconPos++] = (short) code;
                            iconRuns[iconPos++] = (short) itemX;
                            iconRuns[iconPos++] = (short) lineY;
                            iconRuns[iconPos++] = (short) iconHeight;
                            vAlignIcon = iconPos;
                            hAlignIcon = iconPos;
                            break;
                        }
                        lineBreak = 1;
                        hardBreak = 1;
                        pos = tokenStart;
                        break;
                    }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = 1;
                    nextAlign = ch - 20;
                    if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
                        lineBreak = 1;
                    }
                    if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
                        lineBreak = 1;
                    }
                    break;
                case ' ':
                    if (cursorX > lineStartX) {
                        cursorX += spaceWidth;
                    }
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {}
                    break;
                default:
                    {
                        pos--;
                        int wordStart = pos;
                        int lastBreak = -1;
                        int available = rightEdge - cursorX;
                        int breakAfter = 0;
                        int fullWidth = floatRight - floatLeft;
                        for (; pos <= length; pos++) {
                            int next = pos == length ? -1 : (int) text.charAt(pos);
                            if (next == 32 || next == 10 || next == 9
                                    || next >= 19 && next <= 28 || next == -1) {
                                int w = textWidth(font, text.substring(wordStart, pos));
                                if (w > available) {
                                    if (lastBreak >= 0) {
                                        pos = lastBreak;
                                        if (next == 32 && w - wordWidth < fullWidth) {
                                            breakAfter = 1;
                                        }
                                        break;
                                    }
                                    if (available < fullWidth && w < fullWidth) {
                                        pos = wordStart;
                                        lineBreak = 1;
                                        break;
                                    }
                                    // word wider than a line: split it where it stops fitting
                                    pos = wordStart + 1;
                                    int partWidth;
                                    int fitWidth = partWidth = textWidth(font, text.substring(wordStart, pos));
                                    for (; partWidth < available; partWidth = textWidth(font, text.substring(wordStart, pos))) {
                                        pos++;
                                        fitWidth = partWidth;
                                    }
                                    wordWidth = fitWidth;
                                    if (wordStart == --pos) {
                                        if (partWidth < fullWidth) {
                                            lineBreak = 1;
                                            break;
                                        }
                                        pos++;
                                        wordWidth = textWidth(font, text.substring(wordStart, pos));
                                    }
                                    break;
                                }
                                lastBreak = pos;
                                wordWidth = w;
                                if (next != 32) {
                                    for (; text.charAt(pos - 1) == ' '; pos--) {}
                                    int trimmedWidth = 0;
                                    if (pos > wordStart) {
                                        trimmedWidth = textWidth(font, text.substring(wordStart, pos));
                                    }
                                    wordWidth = trimmedWidth;
                                    break;
                                }
                            }
                        }
                        if (lineBreak == 0) {
                            itemX = cursorX;
                            lineEndX = cursorX += wordWidth;
                            textRuns[runPos++] = (short) wordStart;
                            textRuns[runPos++] = (short) (pos - wordStart);
                            textRuns[runPos++] = (short) itemX;
                            textRuns[runPos++] = (short) lineY;
                            textRuns[runPos++] = (short) wordWidth;
                            textRuns[runPos++] = (short) fontH;
                            if (breakAfter != 0) {
                                lineBreak = 1;
                            }
                            if (lineHeight < fontH) {
                                lineHeight = fontH;
                            }
                        }
                        break;
                    }
            }
            if (pos == length) {
                lineBreak = 1;
            }
            if (alignChanged != 0 || lineBreak != 0) {
                if (maxLineWidth < cursorX) {
                    maxLineWidth = cursorX;
                }
                if (align != 0) {
                    int shift = rightEdge - lineEndX;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (hAlignRun < runPos) {
                        if (textRuns[hAlignRun] >= 0) {
                            textRuns[hAlignRun + 2] += shift;
                            hAlignRun += 6;
                            continue;
                        }
                        hAlignRun++;
                    }
                    for (; hAlignIcon < iconPos; hAlignIcon += 4) {
                        iconRuns[hAlignIcon + 1] += shift;
                    }
                    if (align == 1) {
                        maxLineWidth = rightEdge;
                        cursorX = lineStartX;
                        rightEdge = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        cursorX = lineEndX;
                    } else {
                        cursorX = lineStartX;
                        rightEdge -= lineEndX;
                    }
                } else {
                    hAlignRun = runPos;
                    hAlignIcon = iconPos;
                }
                lineStartX = cursorX;
                alignChanged = 0;
                align = nextAlign;
            }
            if (lineBreak != 0) {
                // centre every item of the finished line vertically
                while (vAlignRun < runPos) {
                    if (textRuns[vAlignRun] >= 0) {
                        textRuns[vAlignRun + 3] += (lineHeight - textRuns[vAlignRun + 5]) / 2;
                        vAlignRun += 6;
                        continue;
                    }
                    vAlignRun++;
                }
                for (; vAlignIcon < iconPos; vAlignIcon += 4) {
                    iconRuns[vAlignIcon + 2] += (lineHeight - iconRuns[vAlignIcon + 3]) / 2;
                }
                lineY += lineHeight;
                if (hardBreak != 0) {
                    lineY += 0;
                }
                lineHeight = fontH;
                if (lineY > floatBottom) {
                    cursorX = 0;
                    rightEdge = width;
                    floatLeft = 0;
                    floatRight = width;
                } else {
                    cursorX = floatLeft;
                    rightEdge = floatRight;
                }
                lineStartX = cursorX;
                lineEndX = cursorX;
                lineOffsets[linePos] = (short) lineY;
                linePos++;
            }
        }
        while (lineY <= floatBottom) {
            lineY += fontH;
            lineOffsets[linePos] = (short) lineY;
            linePos++;
        }
        textHeight = lineY;
        runCount = runPos;
        iconRunCount = iconPos;
        lineCount = linePos;
        while (linePos > 1) {
            linePos--;
            if (lineOffsets[lineCount - 1] - lineOffsets[linePos - 1] > height) {
                linePos++;
                break;
            }
        }
        lastPageLine = linePos;
        layoutReady = true;
        textChanged = false;
    }

    private static void drawLayout(int font, int x, int y, int firstLine) {
        if (!layoutReady) {
            return;
        }
        int color = graphics.getColor();
        int baseFont = font;
        int index = 0;
        short top = lineOffsets[firstLine];
        while (index < runCount) {
            if (textRuns[index] >= 0) {
                int relY = textRuns[index + 3] - top;
                if (relY >= 0 && relY <= viewHeight - textRuns[index + 5]) {
                    int drawY = relY + y;
                    int drawX = x + textRuns[index + 2];
                    short start = textRuns[index];
                    drawText(font, currentText.substring(start, start + textRuns[index + 1]), drawX, drawY, 20);
                } else if (relY >= 0) {
                    break;
                }
                index += 6;
                continue;
            }
            // negative entries switch font or colour
            int code = -textRuns[index] - 1;
            if (code < 16383) {
                font = code == 0 ? baseFont : styleFont(code);
            } else {
                code -= 16383;
                graphics.setColor(code == 0 ? color : styleColor(code));
            }
            index++;
        }
        for (int i = 0; i < iconRunCount; i += 4) {
            int relY = iconRuns[i + 2] - top;
            if (relY >= -iconRuns[i + 3] && relY < viewHeight) {
                int drawX = x + iconRuns[i + 1];
                drawIcon(iconRuns[i], drawX, relY + y);
            } else if (relY >= 0) {
                break;
            }
        }
        graphics.setColor(color);
    }

    private static void layoutBox(int style, String text, int x, int y, int w, int h, int padX, int padY, int align, boolean remember) {
        prepareText(style, text, w - (padX << 1), h - (padY << 1), remember);
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = w - (padX << 1);
        boxHeight = h - (padY << 1);
        textX = boxX;
        textY = boxY;
        int contentHeight = textHeight;
        if (contentHeight < boxHeight) {
            textY = textY + (boxHeight >> 1) - (contentHeight >> 1);
        }
        if (align != 0) {
            if (boxMode == 1) {
                int spareHeight = h - (padY << 1) - contentHeight;
                if ((align & 4) != 0 && (align & 8) != 0) {
                    boxY += spareHeight >> 1;
                    boxHeight -= spareHeight;
                } else if ((align & 4) != 0) {
                    textY = boxY + boxHeight - contentHeight;
                    boxY = textY;
                    boxHeight = contentHeight;
                } else if ((align & 8) != 0) {
                    textY = boxY;
                    boxHeight = contentHeight;
                }
            }
            int spareWidth = w - (padX << 1) - maxLineWidth;
            if ((align & 1) != 0 && (align & 2) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth;
            } else if ((align & 1) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth >> 1;
            } else if ((align & 2) != 0) {
                boxWidth -= spareWidth >> 1;
            }
        }
        boxX -= padX;
        boxY -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        boxStyle = style;
        scrollLine = 0;
    }

    private static boolean scrollByLine(int key) {
        if (key == 2 && ++scrollLine > maxScroll) {
            scrollLine = maxScroll;
            return false;
        }
        if (key == 4 && --scrollLine < 0) {
            scrollLine = 0;
            return false;
        }
        return true;
    }

    private static boolean scrollByPage(int key) {
        if (key == 1) {
            for (int line = scrollLine + 1; line < lineCount; line++) {
                if (lineOffsets[line] - lineOffsets[scrollLine] > viewHeight) {
                    line--;
                    if (scrollLine != line) {
                        scrollLine = line;
                    } else {
                        scrollLine++;
                    }
                    return true;
                }
            }
        }
        if (key == 3) {
            if (scrollLine == 0) {
                return false;
            }
            int startLine = scrollLine;
            do {
                if (scrollLine <= 0) {
                    scrollLine = 0;
                    return true;
                }
                scrollLine--;
            } while (lineOffsets[startLine] - lineOffsets[scrollLine] <= viewHeight);
            scrollLine++;
            if (startLine == scrollLine) {
                scrollLine--;
            }
            return true;
        }
        return false;
    }

    // Runs a modal text entry loop with multi-tap keypad input and returns the entered text.
    private static String editString(String title, String initial, int softKey, int maxLength) {
        editSoftKey = softKey;
        keyChars = loadBytes(0, 0, 51, (byte[]) null);
        keyCharStarts = loadBytes(0, 51, 11, (byte[]) null);
        editMaxLength = maxLength;
        if (initial == null) {
            editText = "";
        } else {
            editText = initial;
        }
        charCycle = 0;
        editing = true;
        editDone = false;
        lastKeyIndex = -1;
        lastKeyTime = currentTime;
        boolean loadingWasActive = loadingActive;
        loadingActive = false;
        clearKeyState();
        fullRepaint = true;
        screenChanged = true;
        while (!editDone && gameThread != null) {
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    break;
                }
            }
            if (clock - lastPeriodicTime >= 3000L) {
                periodicUpdate();
                lastPeriodicTime = clock;
            }
            updateClock();
            processKeys();
            if (gameThread == null) {
                break;
            }
            instance.repaintScreen();
            do {
                repaintPending = false;
                try {
                    Thread.yield();
                } catch (Exception e) {}
            } while (!painted || repaintPending);
            fullRepaint = false;
        }
        keyChars = null;
        keyCharStarts = null;
        editing = false;
        loadingActive = loadingWasActive;
        return editText;
    }

    private static void handleEditKey(int key) {
        if (isKey(key, 16)) {
            lastKeyIndex = -1;
            return;
        }
        int keyIndex = keypadIndex(key);
        if (keyIndex != -1) {
            if (lastKeyIndex == keyIndex && currentTime - lastKeyTime < 1000) {
                // same key pressed again quickly: cycle through its characters
                if (++charCycle == keyCharStarts[keyIndex + 1] - keyCharStarts[keyIndex]) {
                    charCycle = 0;
                }
                if (editText.length() > 0) {
                    editText = editText.substring(0, editText.length() - 1);
                }
                String current = editText;
                editText = new StringBuffer().append(current).append((char) keyChars[keyCharStarts[keyIndex] + charCycle]).toString();
            } else if (lastKeyIndex != keyIndex || currentTime - lastKeyTime >= 1000) {
                charCycle = 0;
                if (editText.length() == editMaxLength) {
                    editText = editText.substring(0, editText.length() - 1);
                }
                String current = editText;
                editText = new StringBuffer().append(current).append((char) keyChars[keyCharStarts[keyIndex] + charCycle]).toString();
            }
            lastKeyTime = currentTime;
            lastKeyIndex = keyIndex;
            return;
        }
        if (isKey(key, 262158)) {
            editDone = true;
            return;
        }
        if (isKey(key, 13)) {
            if (editText.length() > 0) {
                editText = editText.substring(0, editText.length() - 1);
                charCycle = 0;
                cursorShown = true;
            }
            lastKeyTime = currentTime;
            lastKeyIndex = -1;
        }
    }

    private static int glyphIndex(int font, char ch) {
        for (int i = 0; i < fontTables[197 + (font + 1 - 3)] - fontTables[197 + (font - 3)]; i++) {
            if (fontTables[199 + (fontTables[197 + (font - 3)] + i)] == ch) {
                return i;
            }
        }
        return 0;
    }

    private static int bitmapStringWidth(int font, String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            int glyph = glyphIndex(font, s.charAt(i));
            width += fontTables[33 + (fontTables[31 + (font - 3)] + (glyph + 1))] - fontTables[33 + (fontTables[31 + (font - 3)] + glyph)];
        }
        return width;
    }

    private static void drawBitmapString(int font, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            int glyph = glyphIndex(font, s.charAt(i));
            drawImageRegion(fontInfo[23 + (font - 3)], x, y, 20,
                    fontTables[33 + (fontTables[31 + (font - 3)] + (glyph + 1))] - fontTables[33 + (fontTables[31 + (font - 3)] + glyph)], fontInfo[font - 3],
                    fontTables[33 + (fontTables[31 + (font - 3)] + glyph)], 0);
            x += fontTables[33 + (fontTables[31 + (font - 3)] + (glyph + 1))] - fontTables[33 + (fontTables[31 + (font - 3)] + glyph)];
        }
    }

    private static void drawEditScreen() {
        backgroundDrawn = false;
        drawBackground();
        backgroundDrawn = true;
        int wideWidth = textWidth(0, "WWWWWWWW");
        int narrowWidth = textWidth(0, "wwwwwwww");
        int boxW = wideWidth > narrowWidth ? wideWidth : narrowWidth;
        boxW += 6;
        int boxH = fontHeight(0) + 6;
        int boxLeft = 208 - boxW >> 1;
        int boxTop = 104 - (boxH >> 1);
        graphics.drawRect(boxLeft, boxTop, boxW, boxH);
        graphics.setColor(0);
        graphics.setColor(16759603);
        drawText(0, new StringBuffer().append(editText).append(cursorShown ? "_" : "").toString(), boxLeft + 3, boxTop + 3, 20);
        graphics.setColor(16777215);
        drawText(8195, texts[102], 104, 6 + fontHeight(3) / 2, 17);
        drawSoftKeys(editSoftKey, 105);
    }

    private static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    // Square root in 8.8 fixed point by Newton iteration.
    private static int fixedSqrt(int value) {
        int guess = value;
        while (true) {
            if (guess == 0) {
                guess = 1;
            }
            int next = guess + (value << 8) / guess >> 1;
            if (guess - next < 256 && next - guess < 256) {
                return next;
            }
            guess = next;
        }
    }

    // Builds a 512-step cosine table (sine when shifted by a quarter period)
    // scaled to 1 << bits, using the Chebyshev recurrence.
    private static short[] sineTable(int bits, boolean sine) {
        short[] table = new short[512];
        int shift = 30 - bits;
        int offset = sine ? 128 : 0;
        long prev = 1073741824L;
        long curr = 1073660973L;
        table[offset] = (short) (prev >> shift);
        table[offset + 1] = (short) (curr >> shift);
        for (int i = 2; i < 128; i++) {
            long next = (curr * 2147321946L >> 30) - prev;
            table[offset + i & 0x1ff] = (short) (next >> shift);
            prev = curr;
            curr = next;
        }
        for (int i = 127; i >= 0; i--) {
            table[offset + 256 - i & 0x1ff] = (short) -table[offset + i & 0x1ff];
        }
        for (int i = 255; i > 0; i--) {
            table[offset + 256 + i & 0x1ff] = (short) -table[offset + i & 0x1ff];
        }
        return table;
    }
}
