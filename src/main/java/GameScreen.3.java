import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

   public static int[] pixelBuffer;
   public static int frameTick;
   public static int cursorIndex;

   // PNG chunk types
   public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
   public static final byte[] iendChunkType = "IEND".getBytes();
   public static final byte[] idatTag = "IDAT".getBytes();
   public static short[][] tileGrid;

   public static byte[] buffer = new byte[4096];
   public static byte[] imageBuffer = new byte[31508];
   public static int dataPosition;
   public static byte[] auxBuffer = new byte[31508];
   public static int auxLength;

   // cached images
   public static Image images[] = new Image[236];
   public static int[] frameDelays = new int[236];

   public static int scrollOffset = 0;
   public static int tickCount = 0;
   public static int frameTick2 = 0;
   public static int frameStep = 1;

   // sound variables
   private static boolean[] soundLoaded;
   private static byte[][] soundData;
   private static PlayerListener SILENT_LISTENER = new PlayerListener() {
      public final void playerUpdate(Player player, String s, Object obj) {}
   };
   private static VolumeControl volumeControl;

   // font variables
   public static Font boldFont = Font.getFont(64, 1, 0);
   public static Font plainFont = Font.getFont(64, 0, 16);
   public static Font smallFont = Font.getFont(0, 0, 8);
   public static int bgColor;
   public static int cachedFontId = -1;
   public static int cachedFontFrame = -1;

   // screen variables
   public static int clipX = 0;
   public static int clipY = 0;
   public static int canvasWidth = 208;
   public static int canvasHeight = 208;
   public static int dragX;
   public static int frameTime;
   public static int accumulatedTime;
   public static int deltaTime;
   public static boolean blinkState;
   public static int blinkStartTime;
   public static int currentTime;
   public static int animPhase;
   public static int frameIndex;
   public static int averageFrameTime;
   public static int backOffset;

   // asset data
   public static byte[] headerData;
   public static short[] tables;
   public static int[] offsetTable;

   // game state flags
   public static boolean assetsLoaded;
   public static boolean helpShown;
   public static byte defaultVolume;
   public static boolean dirtyFlag;
   public static int loadingDots;
   public static DataInputStream dataStream;

   public static boolean running = true;
   public static long frameStartMs = 0L;

   public static String[] labels = new String[214];

   // input buffer
   public static int[] keyQueue = new int[20];
   public static boolean[] keyStates = new boolean[80];
   public static boolean[] itemFlags = new boolean[20];
   public static int queueLength = 0;

   public static boolean frameReady;
   public static Graphics graphics;
   public static boolean boardReady = false;
   public static boolean needsRedrawFlag;

   // game state booleans
   public static boolean extraButton;
   public static boolean gameOverFlag;
   public static boolean loadingScreen;
   public static boolean hidden;
   public static boolean bonusActive;
   public static boolean fullRedraw;

   // references
   public static MidletApp midlet;
   public static Thread gameThread;
   public static GameScreen instance;

   // input timing
   public static int lastInputTime;
   public static Object inputLock = new Object();
   public static boolean bossSpawned;

   // menu
   public static boolean inMenu;
   public static boolean dialogVisible;
   public static boolean dialogCloseable;
   public static boolean menuBuilt;
   public static boolean dataLoaded;
   public static int activeItem;
   public static String infoText;
   public static int[] stack0 = new int[5];
   public static int[] stack1 = new int[5];
   public static int[] stack = new int[13];

   // board rendering
   public static int currentPage;
   public static int cursor;
   public static int itemCount;
   public static int drawCount;
   public static int layoutParam;
   public static int scrollIndex;
   public static int pendingSelect;
   public static int colCount;
   public static int cardWidth;
   public static int cardHeight;
   public static int boardTop;
   public static int selectedKey;
   public static short[] shortBuf = new short[250];
   public static int lineCount;
   public static int combo;
   public static int pageCount;

   // display
   public static int cursorX2;
   public static int cursorY;
   public static int animationFrame;
   public static int boxHeight;
   public static String messageText;
   public static boolean messageCentered;
   public static int boardY;
   public static boolean errorScreen;
   public static int bestLevel;
   public static int bestScore;
   public static int bonusFlag;

   private static void updateBacklight() {
      boolean b = false;
      if (running && headerData[1] != 0) b = true;
      int level = b ? 100 : 0;
      try {
         DeviceControl.setLights(0, level);
         return;
      } catch (Exception exception) {
         return;
      }
   }

   private static void clearStrings(int group) {
      for (int i = tables[362 + group]; i < tables[362 + (group + 1)]; i++) labels[i] = null;
   }
   private static void loadStrings(int group) {
      if (labels[tables[362 + group]] != null) return;
      try {
         openResource("l", offsetTable[group]);
         for (int i = tables[362 + group]; i < tables[362 + (group + 1)]; i++) labels[i] = dataStream.readUTF();
         closeResource();
      } catch (Exception exception) { }

   }
   private static String replacePlaceholder(String text, String value, int index) {
      int pos;
      if ((pos = text.indexOf(new StringBuffer("%").append(index).toString())) == -1) return text;
      String result;
      return result = new StringBuffer().append(text.substring(0, pos)).append(value).append(text.substring(pos + 2, text.length())).toString();
   }

   private static String fillPlaceholders(String text, String[] values) {
      for (int i = 0; i < values.length; i++) text = replacePlaceholder(text, values[i], i + 1);
      return text;
   }

   private static void clearKeys() {
      queueLength = 0;
      for (int i = 0; i < 80; i++) keyStates[i] = false;
   }

   public final void keyPressed(int keyCode) {
      lastInputTime = (int) System.currentTimeMillis();
      synchronized (inputLock) {
         inputLock.notifyAll();
      }
      int high = 0;
      if (keyCode + 20 >= 80) high = 1;
      int low = 0;
      if (keyCode < -20) low = 1;
      if ((high | low) != 0) return;
      frameReady = true;
      if (queueLength >= 19) clearKeys();
      keyCode += 20;
      keyQueue[queueLength] = keyCode;
      itemFlags[queueLength] = true;
      queueLength++;
   }

   public final void keyReleased(int keyCode) {
      int high = 0;
      if (keyCode + 20 >= 80) high = 1;
      int low = 0;
      if (keyCode < -20) low = 1;
      if ((high | low) != 0) return;
      frameReady = true;
      if (queueLength >= 19) clearKeys();
      keyCode += 20;
      keyQueue[queueLength] = keyCode;
      itemFlags[queueLength] = false;
      queueLength++;
   }

   private static void dispatchKeys() {
      for (int i = 0; i < queueLength; i++) {
         int key = keyQueue[i];
         if (itemFlags[i]) {
            keyStates[key] = true;
            if (errorScreen) handleKeyInput(key);
            else if (!gameOverFlag) handleKey(key);
            else handleKeys(key);
         } else {
            if (keyStates[key]) keyStates[key] = false;
         }
      }
      queueLength = 0;
   }

   // codes of 65536 and above pack a count (high half) and a table offset (low half)
   private static boolean isKeyHeld(int code) {
      if (code >= 65536) {
         for (int i = 0; i < code >> 16; i++) {
            short k;
            if ((k = tables[(code & (char) -1) + i]) < 80 && keyStates[k]) return true;
         }
         return false;
      }
      if (code < 80) return keyStates[code];
      return false;
   }

   private static boolean keyMatches(int key, int code) {
      if (code < 65536) {
         boolean matched = false;
         if (key == code) matched = true;
         return matched;
      }
      for (int i = 0; i < code >> 16; i++) if (tables[(code & (char) -1) + i] == key) return true;
      return false;
   }

   private static int keyToDigit(int key) {
      int digit;
      if ((digit = key - 68) >= 0 && digit <= 9) return digit;
      return -1;
   }

   private void requestRedraw2() {
      needsRedrawFlag = false;
      boardReady = true;
      repaint();
      serviceRepaints();
   }

   public final void paint(Graphics g) {
      cachedFontId = -1;
      if (!boardReady) return;
      boardReady = false;
      DirectUtils.getDirectGraphics(g);
      graphics = g;
      renderCurrentScreen();
      needsRedrawFlag = true;
  }

   private static void waitForPaint() {
      if (!needsRedrawFlag)  return;
      bonusActive = false;
      loadingScreen = true;
      instance.requestRedraw2();
      do try { Thread.yield(); } catch (Exception exception) {
      } while (!needsRedrawFlag);
      loadingScreen = false;
      fullRedraw = true;
      System.gc();
   }

   private static boolean openUrl(String url) {
      try { if (midlet.platformRequest(url)) quitMidlet(); return true; }
      catch (Exception exception) { return false; }
   }

   private static void loadAssets() {
      if (assetsLoaded) return;
      initResources();
      loadOptions();
      loadData(0);
      initMenuState();
      initGameData();
      loadStrings(0);
      assetsLoaded = true;
      loadImageGroup(0);
      helpShown = true;
   }

   public final void run() {
      assetsLoaded = false;
      selectedKey = -1;
      needsRedrawFlag = true;
      initDisplay();
      loadAssets();

      extraButton = false;
      gameOverFlag = false;
      loadingScreen = false;
      bonusActive = false;
      fullRedraw = true;
      errorScreen = false;
      dirtyFlag = false;
      hidden = false;
      updateMenu2();
      clearKeys();

      do {
         if (gameThread == null)  return;
         bossSpawned = false;
         for (; hidden; ) {
            try { Thread.sleep(100L); } catch (Exception exception) {}
            if (gameThread == null) return;
         }

         updateTimer2();
         if (currentTime - frameStartMs >= 3000L) {
            updateBacklight();
            frameStartMs = currentTime;
         }
         dispatchKeys();
         if (gameThread == null) return;

         if (errorScreen) {  fullRedraw = false;  bonusActive = true; }
         else if (gameOverFlag) {
            if (!updateGame()) {
               if (gameThread == null)  return;
               stopAndReset();resetTimer();
               extraButton = false;gameOverFlag = false;
               fullRedraw = true;bonusActive = false;updateMenu2();clearKeys();
            }
       } else if (!updatePlaying()) {
            if (gameThread == null)  return;
            bonusActive = false;fullRedraw = true;gameOverFlag = true;
            if (!extraButton) {
               resetMenuTitle();resetTimer();
               extraButton = true;beginLoading();
            } else if (messageText != null)
               layoutText(combo, cursorY, messageText, animationFrame, boxHeight, false, messageCentered);
            clearKeys();
         }

         if (gameThread == null)
            return;
         if (bonusActive) {
            instance.requestRedraw2();
            do {
               frameReady = false;
               try { Thread.yield(); } catch (Exception exception) { }

            } while (!needsRedrawFlag || frameReady);
            bonusActive = false;
         } else {
            if (gameThread == null)
               return;
            try {
               Thread.yield();
            } catch (Exception exception) {
            }
         }
         boolean idle = !gameOverFlag & bossSpawned;
         boolean stale = false;
         if (lastInputTime + 10000 < (int) System.currentTimeMillis())  stale = true;
         if (idle & stale) {
            synchronized (inputLock) {
               try {
                  inputLock.wait(10000L);
               } catch (Exception exception) {
                  lastInputTime = (int) System.currentTimeMillis();
               }
            }
         }
      } while (true);
   }

   public static void stopGame() {
      gameThread = null;
      stopPlayer();
      saveOptions();
  }

   private static void quitMidlet() { midlet.exit(); }
   private static void endGame(boolean save) {
      if (save)
         stopPlayer();
      gameOverFlag = false;
      fullRedraw = true;
      updateMenu2();
   }

   private static void restartGame() { endGame(true); }

   private static void initMenuState() {
      dialogVisible = true;
      pendingSelect = -1;
      menuBuilt = false;
      dataLoaded = false;
      layoutParam = -1;
      colCount = -1;
      dialogCloseable = false;
   }

   private static void setSelection(int index) { pendingSelect = index; }

   private static void updateMenu2() {
      if (dialogVisible) {
         loadImageGroup(1);
         loadStrings(1);
         headerData[0] = 0;
         requestConfirmation(9);
         return;
      }
      inMenu = false;
      clearSelection();
      if (extraButton) {
         if (colCount != -1) {
            pushMenu(colCount);
            colCount = -1;
         } else {
            pushMenu(2);
         }
         stopPlayer();
         return;
      }
      loadStrings(2);
      if (!dataLoaded) {
         addLinkItem();
         if (!dataLoaded) {
            loadGameData();
            dataLoaded = true;
         }
      }
      pushMenu(0);
      if (pendingSelect != -1) {
         pushMenu(pendingSelect);
         pendingSelect = -1;
      }
   }

   private static void resetMenuTitle() {
      clearStrings(2);
      infoText = null;
   }

   private static boolean updatePlaying() {
      if (dialogVisible) {
         if (!menuBuilt && !dialogCloseable) {
            buildSplash();
            menuBuilt = true;
         }
         bonusActive = true;
         return true;
      }
      if (inMenu) return false;
      while (scrollIndex > cursor) scrollIndex--;
      while (scrollIndex + cardHeight <= cursor) scrollIndex++;
      if (drawCount == 0) fontHeight(8195);
      bonusActive = true;
      return true;
   }

   // opens a confirmation text for items that need one; returns true when the item may run now
   private static boolean requestConfirmation(int item) {
      short kind = tables[715 + (item * 4 + 1)];
      if (!dialogCloseable && kind == 1) {
         dialogCloseable = true;
         activeItem = item;
         infoText = customLabel(item);
         if (infoText == null)
            infoText = replacePlaceholder(labels[4], labels[tables[715 + (item * 4 + 3)]], 1);
         wrapText(8195, infoText, 156, 208 - fontHeight(0) - 12 - 60, false);
         boardTop = 0;
         return false;
      }
      return true;
   }

   private static void activateItem(int item, int action) {
      short type = tables[715 + item * 4];
      short arg = tables[715 + (item * 4 + 1)];
      if (!preActivate(item, action)) return;
      if (type == 1 && action == 1) pushMenu(arg);
      if (type == 4 && action == 1) {
         headerData[arg] = (byte) (1 - headerData[arg]);
         saveOptions();
         if (arg == 0) stopPlayer();
         if (arg == 1) updateBacklight();
      }
      if (type == 5) {
         if (action == 1) adjustOption(arg, 100);
         if (action == 2) adjustOption(arg, 1);
         if (action == 3) adjustOption(arg, -1);
         if (arg == 0 && headerData[arg] == 0) stopPlayer();
         saveOptions();
      }
      if (type == 2 && action == 1 && requestConfirmation(item)) runCommand(item);
      if (type == 3 && action == 1 && requestConfirmation(item)) runGameCommand(item);
   }

   private static void runCommand(int command) {
      if (command == 11) inMenu = true;
      if (command == 5) quitMidlet();
      if (command == 13) popMenu();
      if (command == 14) {
         activateItem(activeItem, 1);
         dialogCloseable = false;
      }
      if (command == 15) dialogCloseable = false;
      if (command == 7) showInfoScreen();
      if (command == 9) {
         headerData[2] = defaultVolume;
         if (headerData[2] == 0) headerData[2] = 40;
         headerData[0] = 1;
         setVolume(headerData[2]);
      }
   }

   private static void handleKey(int key) {
      if (inMenu) return;
      if (dialogCloseable) {
         if (keyMatches(key, 262158)) activateItem(14, 1);
         if (keyMatches(key, 13)) activateItem(15, 1);
         if (keyMatches(key, 131082) && --boardTop < 0) boardTop = 0;
         if (keyMatches(key, 131084) && ++boardTop >= pageCount - 1) boardTop = pageCount - 1;
         return;
      }
      if (dialogVisible) {
         if (menuBuilt && keyMatches(key, 327700)) {
            dialogVisible = false;
            unloadImageGroup(1);
            clearStrings(1);
            updateMenu2();
            clearKeys();
         }
         return;
      }
      switch (drawCount) {
         case 0: {
            int step = 0;
            if (keyMatches(key, 131082)) step = -1;
            if (keyMatches(key, 131084)) step = 1;
            // skip entries that are not selectable
            while (step != 0) {
               blinkState = true;
               blinkStartTime = frameTime;
               cursor += step;
               if (cursor < 0) cursor = itemCount - 1;
               if (cursor >= itemCount) cursor = 0;
               if (tables[715 + (stack[cursor] * 4 + 2)] == 0) step = 0;
            }
            int item = stack[cursor];
            if (!keyMatches(key, 262158) && !keyMatches(key, 131097) && !keyMatches(key, 131099)) break;
            int action = 1;
            if (!keyMatches(key, 262158)) {
               if (keyMatches(key, 131097)) action = 2;
               else if (keyMatches(key, 131099)) action = 3;
            }
            activateItem(item, action);
            break;
         }
         case 1:
            if (handleSpecialPage(key, stack0[currentPage])) return;
            if (keyMatches(key, 131084)) {
               boardY = cardWidth;
               scrollText(1);
               cardWidth = boardY;
            }
            if (keyMatches(key, 131082)) {
               boardY = cardWidth;
               scrollText(3);
               cardWidth = boardY;
            }
            if (cardWidth > cursorX2) cardWidth = cursorX2;
            if (cardWidth < 0) cardWidth = 0;
            break;
         case 2:
            handleCustomKey(key, stack0[currentPage]);
            if (keyMatches(key, 131082) || keyMatches(key, 131084)) {
               blinkState = true;
               blinkStartTime = frameTime;
            }
            return;
         default:
            break;
      }
      if (keyMatches(key, 13)) {
         if (currentPage == 0) {
            if (extraButton) activateItem(11, 1);
            else activateItem(5, 1);
            return;
         }
         activateItem(13, 1);
      }
   }

   private static void clearSelection() { currentPage = -1; }

   private static void layoutItems() {
      int page = stack0[currentPage];
      short entry = tables[701 + page];
      drawCount = tables[627 + entry];
      layoutParam = tables[627 + (entry + 1)];
      itemCount = 0;
      scrollIndex = 0;
      int lineHeight = fontHeight(8195);
      cardHeight = (208 - fontHeight(0) - 12 - 60) / lineHeight;
      if (isCustomPage(page)) return;
      if (drawCount == 0) {
         int firstEnabled = -1;
         for (int i = 3; i < tables[627 + (entry + 2)] + 3; i++) {
            short item;
            if ((item = tables[627 + (entry + i)]) != -1 && tables[715 + (item * 4 + 2)] != 2) {
               stack[itemCount] = item;
               if (firstEnabled == -1 && tables[715 + (item * 4 + 2)] == 0) firstEnabled = itemCount;
               itemCount++;
            }
         }
         if (tables[715 + (stack[cursor] * 4 + 2)] != 0 && firstEnabled > -1) cursor = firstEnabled;
         return;
      }
      if (drawCount == 1) {
         String text = "";
         short source = tables[627 + (entry + 2)];
         short index = tables[627 + (entry + 3)];
         switch (source) {
            case 1:
               text = labels[index];
               if (page == 3)
                  text = new StringBuffer().append(text).append("\n\n").append(labels[110]).toString();
               break;
            case 2:
               if (index < 256) text = generatedText(index);
               break;
            default:
               break;
         }
         wrapText(8195, text, 156, 208 - fontHeight(0) - 12 - 60, false);
         cardWidth = 0;
         itemCount++;
         return;
      }
      if (drawCount == 2) layoutCustomPage(page);
   }

   private static void pushMenu(int page) {
      if (currentPage >= 0) stack1[currentPage] = cursor;
      currentPage++;
      stack0[currentPage] = page;
      cursor = 0;
      layoutItems();
   }

   private static void popMenu() {
      currentPage--;
      cursor = stack1[currentPage];
      layoutItems();
   }
   private static int indexOfValue(int page, int value) {
      short kind = tables[701 + page];
      for (int i = 0; i < tables[627 + (kind + 2)]; i++) {
         if (tables[627 + (kind + 3 + i)] == value)
            return i;
      }
      return -1;
   }

   // shifts the page's entries after the given value one place on and puts the item there
   private static void insertItem(int page, int item, int value) {
      int pos = indexOfValue(page, value);
      short entry = tables[701 + page];
      for (int i = tables[627 + (entry + 2)] - 1; i > pos; i--)
         tables[627 + (entry + i + 3)] = tables[627 + (entry + i + 2)];
      tables[627 + (entry + pos + 3)] = (short) item;
   }

   private static void insertItemAfter(int page, int item, int value) {
      int pos = indexOfValue(page, value);
      short entry = tables[701 + page];
      insertItem(page, item, tables[627 + (entry + 4 + pos)]);
   }

   private static boolean handleSpecialPage(int key, int page) {
      if (page == 6) {
         handleLinkPageKey(key, stack0[currentPage]);
         return true;
      }
      return false;
   }

   private static boolean preActivate(int item, int action) {
      if (action == 1) {
         if (item == 16) onSelectLink();
         return true;
      }
      return true;
   }

   private static void handleLinkPageKey(int key, int page) {
      if (keyMatches(key, 131084)) {
         if (boardY < lineCount - 1) scrollLinks(2);
         return;
      }
      if (keyMatches(key, 131082)) {
         if (boardY > 0) scrollLinks(4);
         return;
      }
      if (!keyMatches(key, 131097)) {
         if (keyMatches(key, 13)) {
            popMenu();
            return;
         }
         if (keyMatches(key, 262158)) onEnterKey();
      }
   }

   private static void onEnterKey() { openGameUrl(); }

   private static boolean isCustomPage(int page) { return false; }

   private static void openGameUrl() {
      int unused = 0;
      boolean opened;
     if (opened = openUrl(midlet.getAppProperty("X-Mrg-GMG-URL")))
         quitMidlet();
   }

   private static void onSelectLink() { openGameUrl(); }

   private static void addLinkItem() { insertItemAfter(0, 16, 3); }
}
