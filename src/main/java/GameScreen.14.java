import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intTable;
    public static int gameState;
    public static int subState;
    public static int dataPosition;
    public static int frameIndex;
    public static int frameCount;
    public static int frameTick;
    public static String[] messages = new String[214];
    public static Graphics graphicsContext;
    public static MidletApp midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static boolean paused;
    public static boolean running;
    public static int selectedIndex;
    public static int pageCount;
    public static int contentY;
    public static int contentW;
    public static int contentH;
    public static int activeStyle;
    public static int currentPage;
    public static int dialogStyle;
    public static int barHeight;
    public static byte[] hintShown;
    public static int blockCount;
    public static int gearIndex;
    public static int[] messageQueue;
    public static byte queuedCount;
    public static boolean dialogOpen;
    public static boolean dialogVisible;
    public static boolean dialogDismiss;
    public static int dialogX;
    public static int hintBase;
    public static int barY;
    public static int bottomEdge;

    private static int textStyle(int kind) {
        switch (kind) {
            case 1:
                return 0;
            case 2:
                return 1024;
            case 3:
                return 8195;
            case 4:
                return 0;
            case 5:
                return 0;
            default:
                return 0;
        }
    }

    private static int paletteColor(int index) {
        switch (index) {
            case 1:
                return 16759603;
            case 2:
                return 16777147;
            case 3:
                return 16777215;
            case 4:
                return 0;
            case 5:
                return 0;
            case 10:
                return 8775679;
            case 11:
                return 15658547;
            case 12:
                return 16729156;
            case 13:
                return 4521796;
            case 14:
                return 1170943;
            case 15:
                return 15632401;
            case 20:
                return 16720384;
            default:
                return 16759603;
        }
    }

    // Adds a message index to the pending queue (at most six entries).
    private static void queueMessage(int messageIndex) {
        if (queuedCount < 6) {
            messageQueue[queuedCount] = messageIndex;
            queuedCount++;
        }
    }

    // Opens a dialog for the oldest queued message when no dialog is open, then shifts the queue.
    private static void showQueuedMessage() {
        if (!dialogOpen && queuedCount > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(messages[166]);
            buffer.append(messages[messageQueue[0]]);
            openDialog(buffer.toString(), 0, true);
            for (int i = 0; i < 5; i++) {
                messageQueue[i] = messageQueue[i + 1];
            }
            queuedCount--;
            return;
        }
    }

    private static void openDialog(String text, int style, boolean briefing) {
        drawTextBox(1024, text, 10, 26, 188, 156, 6, 6, 12, true);
        dialogOpen = true;
        dialogVisible = true;
        dialogDismiss = !briefing;
        dialogX = 208;
        dialogStyle = style;
    }

    private static void openTextPanel(String text, int y, boolean clampToScreen) {
        int unused = 0;
        int height = 182 - y;
        if (clampToScreen && y + height > 208 - fontHeight(0) - 12 + 6) {
            height = 208 - fontHeight(0) - 12 - y + 6;
        } else if (!clampToScreen) {
            height = 208 - (208 - (bottomEdge - 4 + (208 - (bottomEdge - 4) - 18 - 3)) + 3 + 2) - y;
        }
        dialogStyle = 0;
        drawTextBox(1024, text, 10, y, 188, height, 6, 6, 0, true);
        dialogX = 104 - (contentW >> 1);
    }

    // Shows a hint the first time it is requested, optionally prefixed by a title message.
    private static void showHintOnce(int messageIndex, int titleIndex) {
        int slot = hintBase - 16 + (messageIndex - 53);
        if (hintShown[slot] == 0) {
            if (titleIndex != -1) {
                openDialog(new StringBuffer().append(messages[titleIndex]).append('\n').append(messages[messageIndex]).toString(), 0, false);
            } else {
                openDialog(messages[messageIndex], 0, false);
            }
            hintShown[slot] = 1;
        }
    }

    private static void drawDialog() {
        drawDialogFrame(0);
        graphicsContext.setColor(16759603);
        drawText(activeStyle, dialogX + 6, contentY + 6, currentPage);
        boolean canScrollUp = false;
        if (currentPage > 0) {
            canScrollUp = true;
        }
        boolean canScrollDown = false;
        if (currentPage < pageCount - 1) {
            canScrollDown = true;
        }
        drawScrollArrows(canScrollUp, canScrollDown);
    }

    private static void drawDialogFrame(int frame) {
        int w = contentW;
        int h = contentH;
        int unused = 0;
        int y = contentY;
        if (frame != 2 && frame != 3) {
            if (frame == 4) {
                drawFrame(-2, 54, 55, 0, barY - 3, 208, barHeight + 6);
                return;
            }
            if (frame == 1) {
                drawFrame(56, 54, 55, 20, 54, 168, 208 - fontHeight(0) - 12 - 60 + 12);
                return;
            }
            int x = dialogX;
            if (dialogStyle == 1) {
                drawFrame(-1, 57, 58, x, y, w, h);
                return;
            }
            drawFrame(56, 54, 55, x, y, w, h);
            return;
        }
        if (frame == 2) {
            drawFrame(120, 57, 58, 2, bottomEdge - 4, 204, 208 - (bottomEdge - 4) - 18 - 3);
        } else {
            drawFrame(116, 57, 58, 2, bottomEdge - 4, 204, 208 - (bottomEdge - 4) - 18 - 3);
        }
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(MidletApp midletApp) {
        super(false);
        midlet = midletApp;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }
}
