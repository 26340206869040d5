import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] pixelBuffer;
    public static int pixelWidth;
    public static int pixelHeight;
    public static final byte[] idatChunk = "IDAT".getBytes();
    public static byte[] imageBuffer = new byte[31508];
    public static int imageDataLength;
    public static byte[] auxBuffer = new byte[31508];
    private static Player player;
    private static VolumeControl volumeControl;
    public static int bgColor;
    public static int currentTime = 0;
    public static int frameCount;
    public static boolean blinkState;
    public static boolean isLoaded;
    public static int[] frameTimeHistory = new int[4];
    public static byte[] headerData;
    public static short[] flags;
    public static boolean dirtyFlag;
    public static String[] labels = new String[214];
    public static boolean[] itemFlags = new boolean[20];
    static public Graphics graphics;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean extraButton;
    public static boolean menuVisible;
    public static boolean dialogVisible;
    public static boolean pagedTextMode;
    public static int[] menuStack = new int[5];
    public static int[] rowIndices = new int[13];
    public static int menuDepth;
    public static int selectedItem;
    public static int itemCount;
    public static int menuType;
    public static int scrollOffset;
    public static int textScroll;
    public static int visibleItems;
    public static int pageIndex;
    public static int scoreTable;
    // Five columns of ten entries: score, rank, rank value, timestamp, entry id
    public static int[] scoreData;
    // Two columns of ten entries: name, extra text
    public static String[] scoreNames;
    public static short[] lineOffsets = new short[250];
    public static int lineCount;
    public static int lineOffsetCount;
    public static int pageLimit;
    public static int linesPerPage;
    public static int pageCount;
    public static int lastLine;
    public static int pageStartLine;

    static private void paintScreen() {
        setClip(0, 0, 208, 208);
        if (pagedTextMode) {
            drawBackground();
            int y = 0;
            bgColor = 1118481;
            graphics.setColor(16777215);
            drawTextBlock(8195, 26, 60, pageIndex * linesPerPage);
            boolean up = false;
            if (pageIndex > 0) {
                up = true;
            }
            boolean down = false;
            if (pageIndex < pageCount - 1) {
                down = true;
            }
            drawArrows(up, down);
            drawSoftKeys(2, 3);
            return;
        }
        if (dialogVisible) {
            drawDialog();
            drawSoftKeys(107, -1);
            return;
        }
        menuVisible = true;
        drawBackground();
        int y = 60;
        int softLeft = -1;
        int unusedIndex = 0;
        boolean leftArrow = false;
        boolean rightArrow = false;
        int softRight;
        if (menuDepth > 0) {
            softRight = 6;
        } else if (extraButton) {
            softRight = 9;
        } else {
            softRight = 8;
        }

        switch (menuType) {
            case 0:
                for (int i = scrollOffset; i < itemCount && i - scrollOffset < visibleItems; i++) {
                    int selIdx = rowIndices[i] * 4;
                    short valIdx = flags[715 + selIdx];
                    short subIdx = flags[715 + (selIdx + 1)];
                    short boolVal = flags[715 + (selIdx + 2)];
                    short strIdx = flags[715 + (selIdx + 3)];
                    String s = labels[strIdx];
                    int color = 16759603;

                    if (valIdx == 4) {
                        String prefix = new StringBuffer().append(s).append(" : ").toString();
                        if (headerData[subIdx] == 1) {
                            s = new StringBuffer().append(prefix).append(labels[10]).toString();
                        } else {
                            s = new StringBuffer().append(prefix).append(labels[11]).toString();
                        }
                    }

                    int i3 = 104;
                    if (valIdx == 5) {
                        s = new StringBuffer().append(s).append(" : ").toString();
                        int tw = textWidth(8195, s);
                        int barX = 104 - (tw + getLabelWidth() >> 1) + tw;
                        i3 = barX - (tw >> 1);
                        if (subIdx == 0) {
                            drawVolumeBar(barX, y, getLabelWidth(), fontHeight(8195), headerData[2]);
                        } else {
                            drawVolumeBar(barX, y, getLabelWidth(), fontHeight(8195), headerData[subIdx]);
                        }
                    }

                    if (boolVal == 1) {
                        color = 8934741;
                    } else if (i == selectedItem) {
                        color = 16777147;
                        if (valIdx == 4) {
                            softLeft = 7;
                        } else if (valIdx == 5) {
                            if (subIdx == 0) {
                                softLeft = ((headerData[2] != 0 ? 1 : 0)) + 10;
                            } else {
                                softLeft = ((headerData[subIdx] != 0 ? 1 : 0)) + 10;
                            }
                        } else {
                            softLeft = 5;
                        }
                    }

                    bgColor = 1118481;
                    graphics.setColor(color);
                    drawText(i == selectedItem ? 40960 : boolVal == 1 ? 40961 : 8195, s, i3, y, 17);

                    if ((valIdx == 5 || valIdx == 6) && i == selectedItem) {
                        int strLen = textWidth(8195,
                                new StringBuffer().append(labels[flags[715 + ((selIdx >> 2) * 4 + 3)]])
                                .append(valIdx == 5 ? " : " : "").toString());
                        int halfStr = 1;
                        if (valIdx == 5) {
                            halfStr = getLabelWidth();
                        }
                        drawSideArrows(true, true, strLen + halfStr + 2 + 3, y);
                    }
                    y += fontHeight(8195);
                }
                if (scrollOffset > 0) leftArrow = true;
                if (scrollOffset < itemCount - visibleItems) rightArrow = true;
                drawArrows(leftArrow, rightArrow);
                drawSoftKeys(softLeft, softRight);
                return;

            case 1:
                graphics.setColor(16759603);
                drawTextBlock(8195, 26, 60, textScroll);
                if (textScroll > 0) leftArrow = true;
                if (textScroll < lastLine) rightArrow = true;
                drawArrows(leftArrow, rightArrow);
                drawSoftKeys(-1, softRight);
                return;

            case 2:
                paintSpecialMenu(menuStack[menuDepth]);
                break;

            default:
                break;
        }
    }

    static private void adjustVolume(int softKey, int dir) {
        if (softKey == 0) {
            if (dir == 100) {
                if (headerData[2] > 0) {
                    headerData[2] = 0;
                } else {
                    headerData[2] = 64;
                }
            } else if (dir > 0) {
                headerData[2] += 8;
                if (headerData[2] > 64) headerData[2] = 0;
            } else {
                headerData[2] -= 8;
                if (headerData[2] < 0) headerData[2] = 64;
            }
            if (headerData[2] == 0) {
                headerData[0] = 0;
            } else {
                headerData[0] = 1;
            }
            setVolume(headerData[2]);
        }
    }

    static private void drawArrows(boolean up, boolean down) {
        if (dirtyFlag) return;

        int h = 208 - (207 - fontHeight(1024));
        int halfH = h >> 1;
        int x = 105;
        int arrowSize = halfH;
        int topY = 208 - halfH - 1;

        graphics.setColor(16759603);
        if (up) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(x - arrowSize, topY - 1, x, topY - halfH - 1, x + arrowSize, topY - 1, graphics.getColor() & 16777215 | -16777216);
        }
        if (down) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(x - arrowSize, topY + 1, x, topY + halfH + 1, x + arrowSize, topY + 1, graphics.getColor() & 16777215 | -16777216);
        }
        graphics.setColor(0);
        if (up) {
            DirectUtils.getDirectGraphics(graphics).drawTriangle(x - arrowSize, topY - 1, x, topY - halfH - 1, x + arrowSize, topY - 1, graphics.getColor() & 16777215 | -16777216);
        }
        if (down) {
            DirectUtils.getDirectGraphics(graphics).drawTriangle(x - arrowSize, topY + 1, x, topY + halfH + 1, x + arrowSize, topY + 1, graphics.getColor() & 16777215 | -16777216);
        }
    }

    static private void drawSideArrows(boolean left, boolean right, int dist, int y) {
        if (dirtyFlag) return;

        int cy = y + (fontHeight(8195) >> 1);
        int arrowSize = fontHeight(8195) >> 1;
        int halfDist = dist >> 1;
        int lx = 104 - halfDist;
        int rx = 104 + halfDist;
        // Arrow width is kept odd so the tip sits on a whole pixel
        int arrowWidth = (arrowSize & 1) != 0 ? arrowSize : arrowSize + 1;

        boolean outOfBounds = false;
        if (lx - arrowWidth < 0) {
            lx = arrowWidth;
            outOfBounds = true;
        }
        if (rx + arrowWidth >= 208) {
            rx = 208 - arrowWidth;
            outOfBounds = true;
        }

        if (!outOfBounds || blinkState) {
            graphics.setColor(16759603);
            if (left) {
                DirectUtils.getDirectGraphics(graphics).fillTriangle(lx - 1, cy - arrowSize, lx - arrowWidth, cy, lx - 1, cy + arrowSize, graphics.getColor() & 16777215 | -16777216);
            }
            if (right) {
                DirectUtils.getDirectGraphics(graphics).fillTriangle(rx + 1, cy - arrowSize, rx + arrowWidth, cy, rx + 1, cy + arrowSize, graphics.getColor() & 16777215 | -16777216);
            }
        }
    }

    static private void drawSoftKeys(int left, int right) {
        if (dirtyFlag) return;

        bgColor = 1118481;
        graphics.setColor(15066597);
        if (left != -1) drawText(1024, labels[left], 3, 207 - fontHeight(1024), 20);
        if (right != -1) drawText(1024, labels[right], 205, 207 - fontHeight(1024), 24);
    }

    static private int getLabelWidth() {
        return 52;
    }

    static private void drawVolumeBar(int x, int y, int w, int h, int value) {
        int barWidth = (w * 256) / 8;
        for (int i = 0; i < 8; i++) {
            if ((value * 8) >> 6 > i) {
                graphics.setColor(-1);
            } else {
                graphics.setColor(-12303292);
            }
            graphics.fillRect(x + i * (barWidth >> 8), y + 1, (barWidth >> 8) - 1, h - 2);
        }
    }

    static private boolean loadScores(int i) {
        if (scoreData == null) {
            scoreData = new int[50];
            scoreNames = new String[20];
        }

        scoreTable = i;
        byte[] abyte0 = readRecord(new StringBuffer().append("420").append(scoreTable).toString());
        if (abyte0 != null) {
            try {
                byteIn = new ByteArrayInputStream(abyte0);
                dataIn = new DataInputStream(byteIn);

                for (int j = 0; j < scoreData.length; j++) {
                    scoreData[j] = dataIn.readInt();
                }

                for (int k = 0; k < scoreNames.length; k++) {
                    scoreNames[k] = dataIn.readUTF();
                }

                byteIn = null;
                dataIn = null;
                return true;
            } catch (Exception e) {
                return true;
            }
        } else {
            initScores(i);
            return false;
        }
    }

    static private boolean saveScores() {
        if (scoreTable < 0) return false;

        boolean result = false;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int i = 0; i < scoreData.length; i++) {
                dataOut.writeInt(scoreData[i]);
            }

            for (int j = 0; j < scoreNames.length; j++) {
                dataOut.writeUTF(scoreNames[j]);
            }

            byte[] abyte0 = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            result = writeRecord(new StringBuffer().append("420").append(scoreTable).toString(), abyte0);
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    static private void initScores(int i) {
        if (scoreData == null) {
            scoreData = new int[50];
            scoreNames = new String[20];
        }

        scoreTable = i;
        for (int j = 0; j < 10; j++) {
            scoreData[j + 10] = j + 1;
            scoreData[j] = getTargetScore(i, j);
            scoreData[j + 20] = getDefaultState();
            scoreNames[j] = getLabel(j);
            scoreData[j + 40] = 0;
            scoreData[j + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[j + 10] = "";
        }

        saveScores();
    }

    static private int insertScore(int i, String s, int score, int rank, int snapshot, String s1) {
        if (scoreTable != i || scoreData == null) {
            loadScores(i);
        }

        int j = -1;
        int k = 0;

        while (k < 10) {
            if (score <= scoreData[k]) {
                k++;
                continue;
            }
            if (snapshot == 0) {
                for (int l = 8; l >= k; l--) {
                    for (int i1 = 0; i1 < 5; i1++) {
                        scoreData[i1 * 10 + (l + 1)] = scoreData[l + i1 * 10];
                    }

                    for (int j1 = 0; j1 < 2; j1++) {
                        scoreNames[j1 * 10 + (l + 1)] = scoreNames[l + j1 * 10];
                    }
                }
            } else {
                // An entry with the same id is replaced instead of added again
                int k1 = -1;
                for (int l1 = 0; l1 < 10; l1++) {
                    if (scoreData[l1 + 40] == snapshot) k1 = l1;
                }

                if (k1 == -1) {
                    for (int i2 = 8; i2 >= k; i2--) {
                        for (int j2 = 0; j2 < 5; j2++) {
                            scoreData[i2 + 1 + j2 * 10] = scoreData[i2 + j2 * 10];
                        }

                        for (int k2 = 0; k2 < 2; k2++) {
                            scoreNames[i2 + 1 + k2 * 10] = scoreNames[i2 + k2 * 10];
                        }
                    }
                } else {
                    if (k1 < k) {
                        break;
                    }
                    if (k1 > k) {
                        for (int i1 = k1 - 1; i1 >= k; i1--) {
                            for (int l2 = 0; l2 < 5; l2++) {
                                scoreData[i1 + 1 + l2 * 10] = scoreData[i1 + l2 * 10];
                            }

                            for (int i3 = 0; i3 < 2; i3++) {
                                scoreNames[i1 + 1 + i3 * 10] = scoreNames[i1 + i3 * 10];
                            }
                        }
                    }
                }
            }

            scoreData[k] = score;
            scoreData[k + 10] = k;
            scoreData[k + 20] = rank;
            scoreData[k + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreData[k + 40] = snapshot;
            scoreNames[k] = s;
            scoreNames[k + 10] = s1 == null ? "" : s1;
            j = k;
            break;
        }

        if (j < 0) return -1;
        // Renumber ranks; equal scores of identified entries share a rank
        int place = 1;
        int i4 = -1;
        for (int j4 = 0; j4 < 10; j4++) {
            if (scoreData[j4] == i4 && scoreData[j4 + 40] != 0) {
                scoreData[j4 + 10] = place;
            } else {
                scoreData[j4 + 10] = j4 + 1;
                place = j4 + 1;
                i4 = scoreData[j4];
            }
        }

        saveScores();
        return j;
    }

    static private String serializeScores(int i) {
        if (scoreTable != i) {
            loadScores(i);
        }

        StringBuffer stringbuffer = new StringBuffer();
        for (int j = 0; j < 10; j++) {
            stringbuffer.append('\u0014');
            stringbuffer.append(scoreData[j + 10]);
            stringbuffer.append(' ');
            stringbuffer.append(scoreNames[j]);
            stringbuffer.append('\u0015');
            stringbuffer.append(scoreData[j]);
        }

        return stringbuffer.toString();
    }

    static private void initAllScores() {
        int i = scoreTable;
        for (int j = 0; j < 7; j++) {
            initScores(j);
        }
        scoreTable = i;
    }

    static private void clearScoreCache() {
        if (scoreData != null) {
            for (int i = 0; i < 20; i++) {
                scoreNames[i] = null;
            }

            scoreData = null;
            scoreNames = null;
        }
    }

    static private int findRank(int i, int j) {
        if (scoreTable != i || scoreData == null) {
            loadScores(i);
        }

        for (int k = 0; k < 10; k++) {
            if (j > scoreData[k]) {
                return k;
            }
        }

        return -1;
    }

    static private void layoutText(int i, String s, int w, int h, boolean flag) {
        wrapText(-1, i, s, w - 2, h, flag, true);
        linesPerPage = h / fontHeight(i);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }

        pageCount = 1;
        for (int j = 1; j < lineOffsetCount; j++) {
            if (lineOffsets[j] - lineOffsets[pageStartLine] >= pageLimit) {
                pageStartLine = j - 1;
                pageCount++;
            }
        }

        lastLine = lineCount - 1;
    }
}
