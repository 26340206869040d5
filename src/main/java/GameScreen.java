import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
// 主游戏画布类
public final class GameScreen extends GameCanvas implements Runnable {
    private static final int LABEL_COUNT = 214;
    private static final int ITEM_KIND_COUNT = 11;
    private static final int MAX_PARTICLES = 300;
    public static int[] crcTable;
    public static int crc;
    public static int pngPos;
    /* length of the image data handed to makeImage */
    public static int pngLength;
    public static boolean pngHasAlpha;
    // PNG chunk types
    public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
    public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
    public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static short[][] palettes;
    public static boolean palettesLoaded = false;
    public static byte[] chunkBuffer = new byte[4096];
    /**
     * Shared by the raw tile, which sits at the end, and the PNG being built, which grows from the
     * start.
     */
    public static byte[] imageBuffer = new byte[31508];
    public static int paletteIndex;
    public static boolean tileRotated;
    public static int imageWidth;
    public static int imageHeight;
    public static byte[] tileBackup = new byte[31508];
    public static int tileOffset;
    // cached images
    public static Image[] images = new Image[236];
    /**
     * frameTransforms[i] holds the transform of image i + 1; the value 15 ends a sprite's set of
     * frames.
     */
    public static int[] frameTransforms = new int[236];
    public static int tileHeaderLength;
    // sound variables
    public static int soundStartTime = 0;
    public static int soundPriority = 0;
    public static int soundDuration = 0;
    public static int soundLoopCount = 1;
    private static boolean[] soundLoaded;
    private static int currentSoundIndex;
    private static byte[][] soundData;
    private static PlayerListener SILENT_LISTENER = new PlayerListener() { public final void playerUpdate(Player player, String event, Object data) {} };
    private static Player player;
    private static VolumeControl volumeControl;
    private static Sound[] sounds;
    private static int playingSoundIndex;
    private static boolean soundsInitialized = false;
    // font variables
    public static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int outlineColor;
    /* font cache */
    public static int cachedFontId = -1;
    public static int cachedFontFrame = -1;
    public static Graphics fontGraphics = null;
    /* clipping*/
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 208;
    public static int clipHeight = 208;
    /* timer */
    public static int frameTick;
    // 累计运行时间（毫秒）
    public static int currentTime;
    public static int accumulatedTime;
    public static int frameTime;
    public static boolean blinkState;
    public static int lastBlinkTime;
    public static boolean isLoaded;
    public static int rawTime;
    public static int previousTime;
    public static int historyCount;
    public static int averageDelta;
    public static int timeBase;
    public static int[] frameTimeHistory = new int[4];
    // asset data
    public static byte[] options; /* data from ropt */
    public static byte[] byteTable; /* data from 'i' */
    public static short[] shortTable; /* data from 'i' */
    public static int[] offsetTable; /* data from 'i' */
    public static boolean assetsLoaded;
    public static boolean loadingTextReady;
    public static byte defaultVolume;
    public static boolean loadingFeedback;
    public static int loadingDots;
    public static DataInputStream dataStream;
    public static boolean backlightAllowed = true;
    public static long lastBacklightTime = 0L;
    // 文本表
    public static String[] labels = new String[LABEL_COUNT];
    // input buffer
    public static int[] keyQueue = new int[20];
    /**
     * Held state per shifted key code (raw code + 20).
     */
    public static boolean[] keyStates = new boolean[80];
    public static boolean[] pressedQueue = new boolean[20];
    public static int queueLength = 0;
    public static boolean inputArrived;
    public static Graphics graphics;
    public static boolean paintAllowed = false;
    public static boolean paintDone;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    // game state booleans
    public static boolean gameLoaded;
    public static boolean inGame;
    public static boolean loadingScreen;
    public static boolean hidden;
    public static boolean repaintPending;
    // 为真时先清空整屏再重画
    public static boolean needsRedraw;
    // references
    public static MidletApp midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    // input timing
    public static int lastInputTime;
    public static Object inputLock = new Object();
    public static boolean menuPainted;
    // menu
    public static boolean leavingMenu;
    public static boolean splashShowing;
    public static boolean confirmBoxShown;
    public static boolean splashStarted;
    public static boolean dataLoaded;
    public static int activeItem;
    public static String infoText;
    /**
     * Menu page stack, at most 5 deep; menuDepth is -1 when empty.
     */
    public static int[] pageStack = new int[5];
    public static int[] cursorStack = new int[5];
    public static int[] pageItems = new int[13];
    public static int menuDepth;
    public static int cursor;
    public static int itemCount;
    public static int pageKind;
    public static int titleLabel;
    public static int scrollIndex;
    public static int pendingSelect;
    public static int resumePage;
    public static int textScroll;
    public static int visibleItems;
    public static int confirmPage;
    public static int scoreTable;
    // Five columns of ten entries: score, rank, rank value, timestamp, entry id
    public static int[] scoreData;
    // Two columns of ten entries: name, extra text
    public static String[] scoreNames;
    public static String currentText;
    public static short[] textRuns = new short[1500];
    public static short[] lineOffsets = new short[250];
    public static short[] iconRuns = new short[92];
    public static int runCount;
    public static int iconRunCount;
    public static int lastPageLine;
    public static int lineCount;
    public static int pageLimit;
    public static int linesPerPage;
    public static int textHeight;
    public static int textStyle;
    public static int savedStyle;
    public static int pageCount;
    public static int maxScrollLine;
    public static int savedFont;
    public static int savedWidth;
    public static int savedHeight;
    public static String messageText;
    public static boolean messageCentered;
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
    public static boolean textEntryActive;
    public static int editMaxLength;
    public static int lastKeyIndex;
    public static int lastKeyTime;
    public static int charCycle;
    public static byte[] keyCharStarts;
    public static byte[] keyChars;
    public static boolean editDone;
    public static Random random;
    public static int scoreCategory;
    public static boolean resetScoreOnStart;
    public static int introTimer;
    public static int spawnTimer;
    public static int introImage;
    public static int[] iconIds;
    public static int carouselOffset;
    public static byte burstCount;
    public static String headerText;
    public static boolean titleVisible;
    public static int[] idTable;
    public static boolean confirmShown;
    public static int lastTickCheck;
    public static int dotTicks;
    public static boolean gameOver;
    // 正弦表（512 项）
    public static short[] sineTable;
    public static byte[] waveParams;
    public static int startDelay;
    public static int delayStep;
    public static int minDelay;
    public static byte colorCount;
    public static byte maxColorCount;
    public static byte startColorCount;
    public static byte minSpecialInterval;
    public static byte maxSpecialInterval;
    public static byte minFlipInterval;
    public static byte maxFlipInterval;
    public static byte colorRampDivisor;
    public static byte specialKindLimit;
    public static int rowsLeft;
    public static byte savedType;
    public static byte cellX;
    public static byte cellY;
    public static int dialogStyle;
    public static boolean modeFlipped;
    public static int regionWidth;
    public static int mapHeight;
    public static int viewHeight;
    public static boolean captured;
    public static byte targetNode;
    public static boolean rewardFlightActive;
    public static boolean advancing;
    public static boolean arrivalEffectShown;
    public static boolean rewardAnimating;
    public static int iconSpacing;
    public static int panelOffset;
    public static int coinIconX;
    public static int coinIconY;
    public static int starIconX;
    public static int starIconY;
    public static int gateMarkerX;
    public static int gateMarkerY;
    public static byte leftBarCount;
    public static byte prevLeftBarCount;
    public static byte rightBarCount;
    public static byte prevRightBarCount;
    public static byte soundStatePrev;
    public static int sparkTimer;
    public static int coinFlashTimer;
    public static byte eventPhase;
    public static int boughtItemKind;
    public static byte leftBarBase;
    public static byte rightBarBase;
    public static boolean resetHubSelection;
    public static boolean mapHintPending;
    public static int trophyIcon;
    public static int trophyLabel;
    public static int trophyBannerTimer;
    public static int[] popupValue;
    public static int[] popupOffsetX;
    public static int[] popupOffsetY;
    public static int[] effectTimer;
    public static int itemsPerPage;
    public static byte firstVisible;
    public static byte selectedNode;
    public static byte selectedEntry;
    public static byte lastUnlocked;
    public static byte starCount;
    public static byte currentRegion;
    public static byte gatesOpened;
    // 地图滚动位置（8.8 定点数）
    public static int scrollX;
    public static int scrollY;
    // 角色在地图上的位置（8.8 定点数）
    public static int playerX;
    public static int playerY;
    public static boolean selectNodeOnEntry;
    /**
     * Saved progress, stored in record colsave. [0..47] are map nodes (1 = done), [48] coins,
     * [49..59] item counts, [60..62] mini-game wins, [63..68] the highest level per mode 0..5 (-1
     * = locked), [69..91] trophy flags and [92..107] hints already shown. The last three ranges
     * follow modeLevelsEnd, trophyFlagsEnd and dataSize.
     */
    public static byte[] slotStates;
    public static byte[] regionHintShown;
    public static byte itemUseStep;
    public static String levelLabel;
    public static boolean noMovesLeft;
    public static boolean cursorMoved;
    public static boolean adventureMode;
    public static boolean clearBonusGiven;
    public static int puzzlePar;
    // 本帧经过的毫秒数
    public static int deltaTime;
    public static int moves;
    public static int misses;
    public static int accuracy;
    public static int savedMoves;
    public static int savedMisses;
    public static int savedPlayTime;
    public static byte savedBestCombo;
    public static int playTime;
    public static int[] messageQueue;
    public static byte queuedCount;
    public static boolean isPaused;
    public static boolean dialogActive;
    public static boolean dialogBurstDone;
    public static int dialogX;
    public static boolean roundWon;
    public static boolean pushOnNextMove;
    public static boolean boardChanged;
    public static boolean pushRequested;
    public static int cursorRepeatDelay;
    public static byte bestCombo;
    public static boolean advanceToNextLevel;
    public static byte lastMatchSize;
    public static byte levelIndex;
    public static byte resultPhase;
    public static int timeLimit;
    public static int dropInterval;
    public static int dropPauseTime;
    public static boolean roundFinished;
    public static int pendingScore;
    public static int totalScore;
    public static int transferProgress;
    public static int displayedScore;
    public static boolean exiting;
    public static int freezeTimer;
    public static int shuffleTimer;
    public static int blastTimer;
    public static byte specialCol;
    public static byte specialRow;
    public static int specialCountdown;
    public static int flipCountdown;
    public static boolean dirDown;
    public static boolean sidePushPending;
    public static boolean gravityPending;
    public static boolean piecesFalling;
    public static boolean piecesSliding;
    public static byte cursorCol;
    public static byte boardCursorRow;
    public static byte gameState;
    public static int phaseTimer;
    public static int baseDelay;
    public static int rowsPushed;
    /**
     * Active pieces occupy indices 0..pieceCount-1; a removal moves the last piece into the gap.
     */
    public static byte pieceCount;
    public static byte savedPieceCount;
    /**
     * The board has 8 columns and 10 rows, with cell = col + row * 8. Each cell holds the index of
     * the piece in it, or -1. Pieces that are moving are off the board and exist only in the piece
     * arrays until placePiece puts them back.
     */
    public static byte[] blockPieces;
    public static byte[] savedCellState;
    /**
     * Kinds of the cells emptied by a blast, kept so the blast can draw them until its wave
     * reaches them.
     */
    public static byte[] marks;
    public static byte[] columnShake;
    /**
     * Per-cell scratch space. It holds flood-fill and area marks (-1, 0, 1), the partner cell
     * during a shuffle, or a list of piece indices while moving pieces are sorted.
     */
    public static byte[] cellSlot;
    /**
     * Piece positions in cells with 12 fraction bits (4096 per cell). A cell is 16 px, so the
     * pixel offset is pos * 16 >> 12, which also means pos equals pixels << 8.
     */
    public static int[] posX;
    public static int[] posY;
    /**
     * Per-piece kind. Kinds 0..5 are colours and 6 and up are specials; kind - 6 + 122 gives the
     * special's frame, which also serves as its effect code in markSpecialArea and
     * removeMarkedBlocks.
     */
    public static byte[] blockKinds;
    /**
     * Per-piece flag bits: 1 falling, 2 sliding right, 4 sliding left, 8 part of the highlighted
     * group.
     */
    public static byte[] blockDirs;
    public static int[] savedPosX;
    public static int[] savedPosY;
    /**
     * Kinds of the next row to push, in the first 8 entries. In mode 2 all 80 entries also serve
     * as the undo copy of blockKinds.
     */
    public static byte[] nextKinds;
    public static byte[] savedBlockDirs;
    public static byte[] columnBuffer;
    public static byte[] columnCounts;
    public static int gameMode;
    public static int miniGameCoins;
    public static byte[] stageData;
    // 每个节点 5 项：类型、物品、……、x（千分比）、y（千分比）
    public static int[] nodeData;
    public static int[] miniGameTable;
    public static int[] levelRequirements;
    public static int paddlePos;
    public static int[] dropX;
    public static int[] dropY;
    public static byte[] dropType;
    public static byte dropCount;
    public static int catchesLeft;
    public static int dropsLeft;
    public static byte miniGamePhase;
    public static byte[] answerSeq;
    public static byte symbolCount;
    public static int stepDuration;
    public static boolean sequenceShown;
    public static int softKeyLeft;
    public static int softKeyRight;
    public static int miniGameScore;
    public static int modeLevelsEnd;
    public static int trophyFlagsEnd;
    public static int dataSize;
    // 粒子数据
    public static byte[] particleType;
    /**
     * Particle positions are pixels << 14: callers pass pixels << 8 and addParticle shifts 6 more.
     * Velocities in the same units are added per millisecond, so 800 is about 49 px/s.
     */
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleVX;
    public static int[] particleVY;
    public static int[] particleAge;
    public static int[] particleVariant;
    // 按粒子类型索引的寿命、起始帧、帧数和绘制层
    public static int[] particleLifetimes;
    public static int[] particleFirstFrames;
    public static byte[] particleFrameCounts;
    public static byte[] particleLayers;
    public static int particleCount;
    public static int shopPrice;
    public static int shopItem;
    public static boolean directionHeld;
    public static int mapOffsetY;
    public static boolean canMove;
    public static boolean isAnimating;
    public static boolean allUnlocked;
    public static int activeSound;
    public static boolean allowMore;
    public static int backgroundFrame;
    public static int fillColor;
    public static int bottomEdge;
    public static int footerHeight;

  // CRC-32 lookup table used for PNG chunk checksums
  private static void buildCrcTable() {
    crcTable = new int[256];
    for (int n = 0; n < 256; n++) {
      int value = n;
      for (int bit = 0; bit < 8; bit++) {
        if ((value & 1) != 0) {
          value = 0xedb88320 ^ value >>> 1;
        } else {
          value >>>= 1;
        }
      }
      crcTable[n] = value;
    }
  }

  private static void updateCrc(byte[] data, int length) {
    // The table is built on the first checksum.
    if (crcTable == null) {
      buildCrcTable();
    }
    for (int n = 0; n < length; n++) {
      // Data bytes are signed; the & 0xff after the xor keeps the table index in 0..255.
      crc = crcTable[(crc ^ data[n]) & 0xff] ^ crc >>> 8;
    }
  }

  /**
   * Big-endian store into chunkBuffer, the staging area for the next chunk's data.
   */
  private static void putInt(int offset, int value) {
    chunkBuffer[offset] = (byte) (value >>> 24);
    chunkBuffer[offset + 1] = (byte) (value >>> 16 & 0xff);
    chunkBuffer[offset + 2] = (byte) (value >>> 8 & 0xff);
    chunkBuffer[offset + 3] = (byte) (value & 0xff);
  }

  private static void writeBytes(byte[] data, int length) {
    for (int n = 0; n < length; n++) {
      imageBuffer[pngPos++] = data[n];
    }
  }

  private static void writeInt(int value) {
    imageBuffer[pngPos++] = (byte) (value >>> 24);
    imageBuffer[pngPos++] = (byte) (value >>> 16);
    imageBuffer[pngPos++] = (byte) (value >>> 8);
    imageBuffer[pngPos++] = (byte) value;
  }

  // Writes a PNG chunk: length, type, data from chunkBuffer, CRC
  private static void writeChunk(byte[] type, int length) {
    // The CRC-32 starts at all ones and is complemented at the end. It covers the chunk type and
    // data but not the length field, as PNG specifies.
    crc = -1;
    writeInt(length);
    writeBytes(type, 4);
    writeBytes(chunkBuffer, length);
    updateCrc(type, 4);
    updateCrc(chunkBuffer, length);
    writeInt(~crc);
  }

  // Builds a PNG in imageBuffer from the raw tile pixels starting at srcPos,
  // using uncompressed deflate blocks
  private static int encodePng(int srcPos) throws Exception {
    pngPos = 0;
    // PNG signature
    writeBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
    int width = tileRotated ? imageHeight : imageWidth;
    int height = tileRotated ? imageWidth : imageHeight;
    int palette = paletteIndex;
    putInt(0, width);
    putInt(4, height);
    // IHDR bytes 8..12 are bit depth 8, the colour type, then compression, filter and interlace,
    // all 0 as PNG requires. Colour type 6 is RGBA with 4 bytes per pixel (palette 255); colour
    // type 3 is indexed with 1 byte per pixel.
    chunkBuffer[8] = 8;
    boolean alpha = false;
    if (palette == 255) {
      alpha = true;
    }
    pngHasAlpha = alpha;
    if (pngHasAlpha) {
      chunkBuffer[9] = 6;
    } else {
      chunkBuffer[9] = 3;
    }
    chunkBuffer[10] = 0;
    chunkBuffer[11] = 0;
    chunkBuffer[12] = 0;
    writeChunk(CHUNK_IHDR, 13);
    if (palette != 255) {
      // palette entries are RGB565
      for (int n = 1; n < palettes[palette].length; n++) {
        short color = palettes[palette][n];
        // Each 5- or 6-bit channel is widened to 8 bits by copying its top bits into the low bits,
        // so full intensity stays full. Red 31 gives (31 << 3) + (31 >> 2) = 248 + 7 = 255, and
        // green 63 gives 252 + 3 = 255.
        int red = color >> 11 & 0x1f;
        chunkBuffer[n * 3] = (byte) ((red << 3) + (red >> 2));
        int green = color >> 5 & 0x3f;
        chunkBuffer[n * 3 + 1] = (byte) ((green << 2) + (green >> 4));
        int blue = color & 0x1f;
        chunkBuffer[n * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
      }
      writeChunk(CHUNK_PLTE, palettes[palette].length * 3 + 3);
      // A one-byte tRNS gives an alpha value for palette index 0 only; every other index stays
      // opaque.
      writeChunk(CHUNK_TRNS, 1);
    }
    // Counts the bytes between tileOffset and the first pixel. Both callers shown pass tileOffset
    // itself as srcPos, so this is 0.
    tileHeaderLength = srcPos - tileOffset;
    // zlib header
    chunkBuffer[0] = 120;
    chunkBuffer[1] = -38;
    // The zlib header goes out as an IDAT chunk of its own. PNG decoders join the data of all IDAT
    // chunks into one zlib stream, so the stream may be split at any point.
    writeChunk(CHUNK_IDAT, 2);
    int adlerA = 1;
    int adlerB = 0;
    // Number of units to emit. Every scanline is one filter-type byte (always 0, no filter)
    // followed by width pixels, so an 8 x 2 tile has 9 * 2 = 18 units.
    int remaining = (width + 1) * height;
    int rowPos = 0;
    do {
      int count = remaining;
      // Blocks are capped so one chunk fits the 4096-byte chunkBuffer after its 5-byte block
      // header. In RGBA mode a unit is up to 4 bytes, so 1015 units are at most 4060 bytes;
      // indexed units are 1 byte, so the cap there is 4087.
      if (palette == 255 && count > 1015) {
        count = 1015;
      } else if (count > 4087) {
        count = 4087;
      }
      remaining -= count;
      if (palette == 255) {
        int outPos = 0;
        int unit = 0;
        while (unit < count) {
          int value = 0;
          // rowPos counts units from the image start. Position 0 of every width + 1 group is the
          // filter byte: it gets value 0 and consumes no source bytes.
          if (rowPos % (width + 1) != 0) {
            // Source pixels are stored blue, green, red, alpha, and the PNG wants red, green,
            // blue, alpha. Java bytes are signed, so each one is lifted to 0..255 before it feeds
            // the checksum.
            int pixelBlue = imageBuffer[srcPos++];
            int pixelGreen = imageBuffer[srcPos++];
            int pixelRed = imageBuffer[srcPos++];
            int alphaValue = imageBuffer[srcPos++];
            if (alphaValue < 0) {
              alphaValue += 256;
            }
            if (pixelRed < 0) {
              pixelRed += 256;
            }
            if (pixelGreen < 0) {
              pixelGreen += 256;
            }
            if (pixelBlue < 0) {
              pixelBlue += 256;
            }
            chunkBuffer[outPos + 5] = (byte) pixelRed;
            // Adler-32 of the uncompressed data, updated byte by byte in output order; 65521 is
            // the Adler-32 modulus.
            adlerA = (adlerA + pixelRed) % 65521;
            adlerB = (adlerB + adlerA) % 65521;
            outPos++;
            chunkBuffer[outPos + 5] = (byte) pixelGreen;
            adlerA = (adlerA + pixelGreen) % 65521;
            adlerB = (adlerB + adlerA) % 65521;
            outPos++;
            chunkBuffer[outPos + 5] = (byte) pixelBlue;
            adlerA = (adlerA + pixelBlue) % 65521;
            adlerB = (adlerB + adlerA) % 65521;
            outPos++;
            value = alphaValue;
          }
          rowPos++;
          chunkBuffer[outPos + 5] = (byte) value;
          if (value < 0) {
            value += 256;
          }
          adlerA = (adlerA + value) % 65521;
          adlerB = (adlerB + adlerA) % 65521;
          unit++;
          outPos++;
        }
        // From here count is the number of bytes written, which is what the stored-block length
        // fields must hold, not the number of units.
        count = outPos;
      } else {
        for (int n = 0; n < count; n++) {
          int value = 0;
          if (rowPos % (width + 1) != 0) {
            value = imageBuffer[srcPos];
            srcPos++;
          }
          rowPos++;
          chunkBuffer[n + 5] = (byte) value;
          if (value < 0) {
            value += 256;
          }
          adlerA = (adlerA + value) % 65521;
          adlerB = (adlerB + adlerA) % 65521;
        }
      }
      // Header of a stored (uncompressed) deflate block. Byte 0 carries BFINAL, set to 1 on the
      // last block only, with block type 00. It is followed by LEN and its ones' complement NLEN,
      // both little-endian; for count 1000 that is E8 03 17 FC.
      if (remaining == 0) {
        chunkBuffer[0] = 1;
      } else {
        chunkBuffer[0] = 0;
      }
      chunkBuffer[1] = (byte) (count & 0xff);
      chunkBuffer[2] = (byte) (count >>> 8 & 0xff);
      chunkBuffer[3] = (byte) (0xffff - count & 0xff);
      chunkBuffer[4] = (byte) (0xffff - count >>> 8 & 0xff);
      writeChunk(CHUNK_IDAT, count + 5);
    } while (remaining > 0);
    // Adler-32 checksum of the zlib stream
    putInt(0, (adlerB << 16) + adlerA);
    writeChunk(CHUNK_IDAT, 4);
    writeChunk(CHUNK_IEND, 0);
    // pngLength is the byte count makeImage must pass to Image.createImage.
    pngLength = pngPos;
    return srcPos;
  }

  /**
   * Palette entry 0 is not stored in the file and stays 0, but the size byte counts it.
   */
  private static void loadPalettes() {
    if (palettesLoaded) {
      return;
    }
    try {
      openResource("p", 0L);
      int count;
      if ((count = dataStream.readByte()) < 0) {
        count += 256;
      }
      palettes = new short[count][];
      for (int n = 0; n < count; n++) {
        int size;
        if ((size = dataStream.readByte()) < 0) {
          size += 256;
        }
        palettes[n] = new short[size];
        for (int entry = 1; entry < size; entry++) {
          palettes[n][entry] = dataStream.readShort();
        }
      }
      palettesLoaded = true;
      return;
    } catch (Exception e) {
      return;
    }
  }

  private static Image makeImage(byte[] data, int offset, int length) {
    return Image.createImage(data, offset, length);
  }

  private static void backupTile(int offset, int length) {
    tileOffset = offset;
    for (int n = 0; n < length; n++) {
      tileBackup[n] = imageBuffer[n + offset];
    }
  }

  /**
   * Copies tileBackup into imageBuffer at tileOffset, writing backwards along each flipped axis.
   * dest starts at the pixel that receives source pixel 0, and rowSkip corrects it at each row
   * end. For width 4 flipped horizontally, row 0 goes to 3, 2, 1, 0 and dest ends at -1; adding 8
   * moves it to 7, the end of row 1. All offsets are times 4 for RGBA tiles.
   */
  private static void mirrorTile(boolean flipX, boolean flipY) {
    tileRotated = false;
    int step = 1;
    int rowSkip = 0;
    int dest = tileOffset + tileHeaderLength;
    int src = tileHeaderLength;
    if (flipX) {
      step = -1;
      dest += pngHasAlpha ? (imageWidth - 1) * 4 : imageWidth - 1;
      if (!flipY) {
        rowSkip = imageWidth * 2;
      }
    }
    if (flipY) {
      dest += pngHasAlpha ? imageWidth * (imageHeight - 1) * 4 : imageWidth * (imageHeight - 1);
      if (!flipX) {
        rowSkip = -imageWidth * 2;
      }
    }
    for (int row = 0; row < imageHeight; row++) {
      for (int col = 0; col < imageWidth; col++) {
        imageBuffer[dest] = tileBackup[src];
        if (pngHasAlpha) {
          imageBuffer[dest + 1] = tileBackup[src + 1];
          imageBuffer[dest + 2] = tileBackup[src + 2];
          imageBuffer[dest + 3] = tileBackup[src + 3];
          dest += step * 4;
          src += 4;
        } else {
          dest += step;
          src++;
        }
      }
      dest += pngHasAlpha ? rowSkip * 4 : rowSkip;
    }
  }

  /**
   * Writes the tile transposed, so source rows become destination columns. Consecutive source
   * pixels land imageHeight apart, which is the row length after rotation. For a 3 x 2 tile
   * without flips the order is 0, 2, 4; rowSkip -5 then moves dest from 6 to 1 for 1, 3, 5. The
   * flip flags reverse the walk along either axis.
   */
  private static void rotateTile(boolean flipX, boolean flipY) {
    tileRotated = true;
    // swap the stored width and height
    imageBuffer[tileOffset] = tileBackup[2];
    imageBuffer[tileOffset + 1] = tileBackup[3];
    imageBuffer[tileOffset + 2] = tileBackup[0];
    imageBuffer[tileOffset + 3] = tileBackup[1];
    int step = imageHeight;
    int rowSkip = -imageWidth * imageHeight + 1;
    int dest = tileOffset + tileHeaderLength;
    int src = tileHeaderLength;
    if (flipX && flipY) {
      step = -imageHeight;
      rowSkip = imageHeight * imageWidth - 1;
      dest += pngHasAlpha ? (imageWidth * imageHeight - 1) * 4 : imageWidth * imageHeight - 1;
    } else if (flipX) {
      rowSkip = -imageHeight * imageWidth - 1;
      dest += pngHasAlpha ? (imageHeight - 1) * 4 : imageHeight - 1;
    } else if (flipY) {
      rowSkip = imageHeight * imageWidth + 1;
      step = -imageHeight;
      dest += pngHasAlpha ? imageHeight * (imageWidth - 1) * 4 : imageHeight * (imageWidth - 1);
    }
    for (int row = 0; row < imageHeight; row++) {
      for (int col = 0; col < imageWidth; col++) {
        imageBuffer[dest] = tileBackup[src];
        if (pngHasAlpha) {
          imageBuffer[dest + 1] = tileBackup[src + 1];
          imageBuffer[dest + 2] = tileBackup[src + 2];
          imageBuffer[dest + 3] = tileBackup[src + 3];
          dest += step * 4;
          src += 4;
        } else {
          dest += step;
          src++;
        }
      }
      dest += pngHasAlpha ? rowSkip * 4 : rowSkip;
    }
  }

  /**
   * Restores the tile in imageBuffer from tileBackup with the given transform and encodes it
   * again. Transforms 1, 3, 6 and 7 rotate, which is why drawFrame swaps width and height for
   * exactly these values. Transform 2 flips both axes, 4 flips horizontally and 5 vertically; any
   * other value leaves the pixels where they are.
   */
  private static void transformTile(int transform) throws Exception {
    for (int n = 0; n < tileHeaderLength; n++) {
      imageBuffer[n + tileOffset] = tileBackup[n];
    }
    switch (transform) {
      case 1:
        rotateTile(true, false);
        break;
      case 2:
        mirrorTile(true, true);
        break;
      case 3:
        rotateTile(false, true);
        break;
      case 4:
        mirrorTile(true, false);
        break;
      case 5:
        mirrorTile(false, true);
        break;
      case 6:
        rotateTile(false, false);
        break;
      case 7:
        rotateTile(true, true);
        break;
      default:
        break;
    }
    encodePng(tileOffset);
  }

  /**
   * Tag 0 means the untransformed base frame. Any other tag walks the set from the sprite's base
   * slot: a match in frameTransforms[i] yields image i + 1, and a 15 stops the walk at the image
   * reached so far.
   */
  private static int getFrameIndex(int sprite, int tag) {
    int index = shortTable[387 + sprite];
    if (tag != 0) {
      int frameTag;
      do {
        if ((frameTag = frameTransforms[index]) == 15) {
          return index;
        }
        index++;
      } while (frameTag != tag);
      return index;
    }
    return index;
  }

  private static int frameHeight(int sprite) {
    return images[getFrameIndex(sprite, 0)].getHeight();
  }

  private static int frameWidth(int sprite) {
    return images[getFrameIndex(sprite, 0)].getWidth();
  }

  /**
   * Sprite group g covers image slots shortTable[371 + g] up to shortTable[372 + g]. The group
   * counts as loaded when its first slot is non-null. Each tile may add transformed frames, so the
   * loop advances by decodeImageSet's return value.
   */
  private static void loadSpriteSet(int group) {
    int index = shortTable[371 + group];
    loadPalettes();
    if (images[index] != null) {
      return;
    }
    try {
      openResource("g" + group, 0L);
      for (; index < shortTable[371 + (group + 1)]; index = decodeImageSet(index)) {
        updateFrame(2, index);
      }
      closeResource();
      return;
    } catch (Exception e) {
      return;
    }
  }

  private static void unloadSpriteSet(int group) {
    for (int index = shortTable[371 + group]; index < shortTable[371 + (group + 1)]; index++) {
      images[index] = null;
    }
  }

	private static void initTimer() {
		// All times are ints relative to timeBase, so the millisecond clock fits an int for about
		// 24 days of running.
		timeBase = (int) System.currentTimeMillis();
		currentTime = 0;
		rawTime = 0;
		previousTime = 0;
		resetTimer();
	}
	
	private static void resetTimer() {
		historyCount = 0;
		frameTick = 0;
		frameTime = 0;
		accumulatedTime = 0;
		isLoaded = false;
		currentTime = (int) System.currentTimeMillis() - timeBase;
		for (int i = 0; i < 4; i++) {
			frameTimeHistory[i] = 0;
		}
		lastBacklightTime = 0L;
		blinkState = true;
		lastBlinkTime = 0;
	}

 	/**
 	 * Smoothed clock. currentTime advances by the average interval of up to four recent raw
 	 * samples, then moves a quarter of the way to the real clock. At currentTime 1000, average 40
 	 * and raw 1060 it becomes 1040 + (20 >> 2) = 1045, so frameTime is 45.
 	 */
 	private static void updateTimer() {
 	 	frameTick++;
		previousTime = currentTime;
		rawTime = (int) System.currentTimeMillis() - timeBase;
		// Raw delta against the previous smoothed time. This local shadows the static frameTime
		// and only serves the jump check below.
		int frameTime = rawTime - previousTime;
		for (int i = 0; i < 3; ++i) {
			frameTimeHistory[i] = frameTimeHistory[i + 1];
		}
		frameTimeHistory[3] = rawTime;
		if ( historyCount < 4) {
			historyCount++;
		}
		if ( historyCount > 1 ) {
			// Average over the gaps in the window: with four samples, (newest - oldest) / 3.
			averageDelta = (rawTime - frameTimeHistory[4-historyCount]) / (historyCount-1);
		} else {
			averageDelta = 0;
		}
		GameScreen.frameTime = currentTime;
		
		currentTime = currentTime + averageDelta;
		currentTime = currentTime + ((rawTime - currentTime) >> 2);
		GameScreen.frameTime = currentTime - GameScreen.frameTime;
		
		// A jump of more than a second either way, such as a clock change or a long suspension,
		// counts as one 10 ms frame.
		if ( frameTime < -1000 || frameTime > 1000 ) {
			GameScreen.frameTime = 10;
		}
		if ( GameScreen.frameTime < 0 ) {
			GameScreen.frameTime = 0;
		}
		// accumulatedTime grows only in game while isLoaded is false; resetTimer clears it.
		if ( inGame && !isLoaded ) {
			accumulatedTime += GameScreen.frameTime;
		}
		// blinkState flips at most once per 300 ms of smoothed time; menus set it true to restart
		// the blink.
		if ( currentTime - lastBlinkTime > 300  ) {
			blinkState = !blinkState;
			lastBlinkTime = currentTime;
		}
	}

	private static int decodeImageSet(int index) {
		try {
			imageWidth = dataStream.readUnsignedShort();
			imageHeight = dataStream.readUnsignedShort();
			paletteIndex = dataStream.readUnsignedByte();
			// Indexed tiles take 1 byte per pixel and RGBA tiles (palette 255) take 4, so a 16 x
			// 16 RGBA tile needs 1024 bytes.
			int bufSize = (paletteIndex == 0xFF ? imageWidth << 2 : imageWidth) * (imageHeight);
			// The raw tile goes to the end of imageBuffer so encodePng can write the PNG from
			// index 0 of the same array.
			int offset = 31508 - bufSize -1;
			readFully(offset, bufSize, imageBuffer);
			tileRotated = false;
			// The untouched copy lets each transform start from the original pixels, because every
			// transformed frame is rebuilt in place over the raw tile.
			backupTile(offset, bufSize);
			encodePng(offset);
			images[index] = makeImage(imageBuffer, 0, pngLength);
			// The low 4 bits give the number of extra transformed frames to build from this tile.
			int transformCount = dataStream.readByte() & 0xF;
			if (transformCount > 0) {
				int[] transforms = new int[transformCount];
				for (int i = 0; i < transformCount; i++) {
					transforms[i] = dataStream.readByte();
				}
				for (int j = 0; j < transformCount; j++) {
					transformTile(transforms[j]);
					// Transformed frames take the slots right after the base image. Each slot's
					// transform is recorded one index lower, and the 15 written after the loop
					// ends the set for getFrameIndex.
					images[index + 1] = makeImage(imageBuffer, 0, pngLength);
					frameTransforms[index] = transforms[j];
					index++;
				}
				frameTransforms[index] = 15;
			}
		} catch (Exception e) {
		}
		// Returns the next free image slot: one past the base image when there were no transforms,
		// otherwise one past the last transformed frame. A read failure is swallowed and a slot is
		// still returned, so loadSpriteSet keeps stepping.
		return index + 1;
	}
	
	/**
	 * Draws the width x height window at (srcX, srcY) of a sprite's base frame at (x, y). Nothing
	 * is drawn when the window lies entirely off the 208 x 208 screen.
	 */
	private static void drawSpriteClipped(int sprite, int x, int y, int anchor, int width, int height, int srcX, int srcY) {
		int sx = x - alignX(anchor, width);
		int sy = y - alignY(anchor, height);
		if ( sx >= 208 || sy >= 208 || sx + width < 0 || sy + height < 0 ) {
			return;
		}
		intersectClip(sx, sy, width, height);
		drawFrame(sprite, sx - srcX, sy - srcY, 0, 0);
		applyClip();
		return;
	}
	
	private static void drawFrame(int sprite, int drawX, int drawY, int anchor, int transform) {
		int spriteWidth = frameWidth(sprite);
		int spriteHeight = frameHeight(sprite);
		/* these transforms swap width and height */
		if ( transform == 1 || transform == 3 || transform == 6 || transform == 7 ) {
			int swapTemp = spriteWidth;
			spriteWidth = spriteHeight;
			spriteHeight = swapTemp;
		}
		int destX = drawX - alignX(anchor, spriteWidth);
		int destY = drawY - alignY(anchor, spriteHeight);
		// In MIDP an anchor of 0 means TOP|LEFT, so the image goes exactly at destX, destY.
		graphics.drawImage(images[getFrameIndex(sprite, transform)], destX, destY, 0);
	}

	private static void setVolume(int volume) {
		if ( player != null )  {
			// Maps the 0..64 volume scale to VolumeControl's 0..100: 64 gives 100 and 40 gives
			// 4000 >> 6 = 62.
			int vol = (volume * 100 >> 6) * 256 >> 8;
			if ( vol > 100 ) {
				vol = 100;
			} else if ( vol < 0 ) {
				vol = 0;
			}
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
			volumeControl.setLevel(vol);
		}
	}
	
	private static void initSounds() {
		player = null;
		currentSoundIndex = -1;
		soundLoaded = new boolean[2];
		soundData = new byte[6][];
		sounds = new Sound[0];
		playingSoundIndex = -1;
		int i = 0;
		while ( true ) {
			if ( i >= 2 ) {
				soundsInitialized = true;
				return;
			}
			soundLoaded[i] = false;
			i++;
		}
	}

	/**
	 * Loads every sound of the bank in one pass over resource s; the bank's first index and count
	 * come from shortTable. A failure leaves the bank marked unloaded, so a later call retries.
	 */
	private static void loadSoundBank(int bank) {
		if ( !soundsInitialized ) {
			initSounds();
		}
		if ( soundLoaded[bank] ) {
			return;
		}
		short firstSound = shortTable[603 + bank];
		short count = shortTable[601 + bank];
		int fileOffset = offsetTable[8 + firstSound];
		try {
			openResource("s", fileOffset);
			for ( int i = firstSound; i < firstSound + count; ++i ) {
				updateFrame(3, i);
				byte type = byteTable[1 + i];
				int dataLen = offsetTable[52 + i];
				if ( type  == 1 ) { /* MIDI */
					short index = shortTable[605 + i];
					soundData[index] = new byte[dataLen];
					readFully(0, dataLen, soundData[index]);
				} else if ( type  == 2 ) { /* SND */ 
					short sndIndex = shortTable[605 + i];
					byte[] snd = new byte[dataLen];
					readFully(0, dataLen, snd);
					sounds[sndIndex] = new Sound(snd, 1);
				} else {
					skipBytes(dataLen);
				}
			}
			soundLoaded[bank] = true;
		} catch (Exception e ) {
		}

	}

	private static void unloadSoundBank(int bank) {
		if ( !soundsInitialized ) {
			return;
		}
		stopIfPlaying(bank);
		if ( soundLoaded[bank] ) {
			short firstSound = shortTable[603 + bank];
			short count = shortTable[601 + bank];
			for ( int i = firstSound; i < firstSound + count; ++i ) {
				byte type = byteTable[1 + i];
				switch (type) {
				case 1 : {
					short sound = shortTable[605 + i];
					soundData[sound] = null;
					break;
				}
				case  2 : {
					short sound = shortTable[605 + i];
					sounds[sound] = null;
					break;
				}
				}
			}
			soundLoaded[bank] = false;

			return;
		}
	}

	private static void startPlayer(int index, String format, int loopCount) {
		stopPlayer();
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), format);
			player.prefetch();
			player.addPlayerListener(SILENT_LISTENER);
			setVolume(options[2]);
			// A count of 1 keeps the player's default single play, 0 becomes -1 (the MMAPI value
			// for endless looping), and other counts pass through.
			if ( loopCount != 1 ) {
				if (loopCount == 0) {
					loopCount = -1;
				}
				player.setLoopCount(loopCount);
			}
			player.start();
		} catch (Exception e) {
		}
	}
	
	private static void playSound(int index, int priority, int loops) {
		byte type = byteTable[1 + index];
		// Nothing plays while sound is off (options[0]) or for type 0 entries.
		if (options[0] == 0 || type == 0) {
			return;
		}
		// A request of lower priority is dropped while the current sound still runs: for ever if
		// it loops (loop count 0 or less), otherwise until start + loops * duration. stopPlayer
		// and stopSound reset the priority to 0, so anything may play after them.
		if (priority < soundPriority && (GameScreen.soundLoopCount <= 0
				|| currentTime < GameScreen.soundStartTime + GameScreen.soundLoopCount * GameScreen.soundDuration)) {
			return;
		}
		stopPlayer();
		soundStartTime = currentTime;
		soundPriority = priority;
		soundDuration = offsetTable[30 + index];
		GameScreen.soundLoopCount = loops;
		short soundSlot = shortTable[605 + index];
		// Type 1 is MIDI data played through a Player and type 2 is a Sound object. Other types
		// are not played but still take the priority slot.
		switch (type) {
		case 1:
			startPlayer(soundSlot, "audio/midi", loops);
			currentSoundIndex = index;
			return;
		case 2:
			if (playingSoundIndex != -1) {
				stopSound(playingSoundIndex);
			}
			try {
				sounds[soundSlot].play(loops);
			} catch (Exception e) { /* ignore if fails */
			}
			playingSoundIndex = index;
			return;
		}//end switch
	}

	private static void stopSound(int soundIndex) {
		short soundSlot = shortTable[605 + soundIndex];
		byte type = byteTable[1 + soundIndex];
		// A Sound object is stopped only if it is the one playing. For any other type the shared
		// Player is stopped, whatever index is passed.
		if (type == 2 && soundIndex == playingSoundIndex) {
			soundStartTime = 0;
			soundPriority = 0;
			soundDuration = 0;
			playingSoundIndex = -1;
			try {
				sounds[soundSlot].stop();
			} catch (Exception e) { /* ignore if fails */
			}
		} else if (type != 2) {
			stopPlayer();
		}
	}

	/**
	 * Only the Player sound matters here; it is stopped when its index lies in the bank about to
	 * be unloaded.
	 */
	private static void stopIfPlaying(int bank) {
		if (soundLoaded[bank]) {
			short firstSound = shortTable[603 + bank];
			short count = shortTable[601 + bank];
			if (firstSound <= currentSoundIndex && firstSound + count > currentSoundIndex) {
				stopPlayer();
			}
		}
	}
	
	private static void stopPlayer() {
		// Does nothing unless a Player sound was started; Sound objects are stopped through
		// stopSound.
		if ( currentSoundIndex != -1 && soundsInitialized ) {
			soundStartTime = 0;
			soundPriority = 0;
			soundDuration = 0;
			try {
				player.stop();
				player.close();
			} catch (Exception e) {
			}
			player = null;
			currentSoundIndex = -1;
		}
	}

	/* anchor bit 1 centres horizontally, bit 8 aligns right */
	private static int alignX(int anchor, int width) {
		if ((anchor & 1) != 0) {
			return width >> 1;
		}
		if ((anchor & 8) != 0) {
			return width;
		}
		return 0;
	}

	/* anchor bit 2 centres vertically, bit 0x20 aligns bottom */
	private static int alignY(int anchor, int height) {
		if ((anchor & 2) != 0) {
			return height >> 1;
		}
		if ((anchor & 0x20) != 0) {
			return height;
		}
		return 0;
	}

	/**
	 * The font word packs flags. Bits 0..6 are the font id: 0..2 and 16 are device fonts, 3 and up
	 * are bitmap fonts. 0x400 is outline, 0x2000 upper case, 0x4000 lower case and 0x8000 styled.
	 * So 8195 = 0x2003 is bitmap font 3 in upper case, and 1024 is outlined small bold.
	 */
	private static void drawText(int font, String text, int x, int y, int anchor) {
		if ((font & 0x7f) >= 3 || (font & 0x8000) != 0) {
			// Device fonts are aligned by the anchor passed to drawString. Bitmap and styled text
			// get no help from drawString, so the offset is applied here.
			x -= alignX(anchor, textWidth(font, text));
			y -= alignY(anchor, fontHeight(font));
		}
		if ((font & 0x2000) != 0) {
			text = text.toUpperCase();
		}
		if ((font & 0x4000) != 0) {
			text = text.toLowerCase();
		}
		if ((font & 0x8000) != 0) {
			// The remaining flags are passed on: 40960 = 0xA000 arrives as style 8192, which still
			// contains the upper-case bit.
			drawStyledText(font & ~0x8000, text, x, y);
			return;
		}
		selectFont(graphics, font & 0x7f);
		int color = graphics.getColor();
		graphics.setColor(outlineColor);
		/* outline: the text drawn one pixel off in each direction */
		if ((font & 0x400) != 0) {
			if ((font & 0x7f) >= 3) {
				drawCustomText(font & 0x7f, text, x - 1, y);
			} else {
				graphics.drawString(text, x - 1, y, anchor);
			}
			if ((font & 0x7f) >= 3) {
				drawCustomText(font & 0x7f, text, x, y - 1);
			} else {
				graphics.drawString(text, x, y - 1, anchor);
			}
			if ((font & 0x7f) >= 3) {
				drawCustomText(font & 0x7f, text, x + 1, y);
			} else {
				graphics.drawString(text, x + 1, y, anchor);
			}
			if ((font & 0x7f) >= 3) {
				drawCustomText(font & 0x7f, text, x, y + 1);
			} else {
				graphics.drawString(text, x, y + 1, anchor);
			}
		}
		graphics.setColor(color);
		if ((font & 0x7f) >= 3) {
			drawCustomText(font & 0x7f, text, x, y);
			return;
		}
		graphics.drawString(text, x, y, anchor);
	}

	private static int textWidth(int font, String text) {
		if ((font & 0x2000) != 0) {
			text = text.toUpperCase();
		}
		if ((font & 0x4000) != 0) {
			text = text.toLowerCase();
		}
		if ((font & 0x8000) != 0) {
			return getTextWidth(text);
		}
		if ((font & 0x7f) >= 3) {
			return bitmapStringWidth(font & 0x7f, text);
		}
		return fontFor(font).stringWidth(text);
	}

	private static Font fontFor(int font) {
		switch (font & 0x7f) {
		case 0:
			return smallBoldFont;
		case 1:
			return boldFont;
		case 2:
			return plainFont;
		case 16:
			return smallFont;
		default:
			return Font.getDefaultFont();
		}
	}

	private static void selectFont(Graphics g, int font) {
		int id = font & 0x7f;
		if (fontGraphics == g && cachedFontFrame == frameTick && cachedFontId == id) {
			return;
		}
		fontGraphics = g;
		cachedFontFrame = frameTick;
		cachedFontId = id;
		g.setFont(fontFor(id));
	}

	private static int fontHeight(int font) {
		if ((font & 0x8000) != 0) {
			return getTextHeight();
		}
		int id = font & 0x7f;
		if (id >= 3) {
			// The heights of the bitmap fonts are the first bytes of byteTable.
			return byteTable[id - 3];
		}
		switch (id) {
		case 0:
			return smallBoldFont.getHeight();
		case 1:
			return boldFont.getHeight();
		case 2:
			return plainFont.getHeight();
		case 16:
			return smallFont.getHeight();
		default:
			return -1;
		}
	}

	private static void setClip(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		applyClip();
	}

	private static void applyClip() {
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void intersectClip(int x, int y, int width, int height) {
		int right = x + width;
		int bottom = y + height;
		if (x < clipX) {
			x = clipX;
		}
		if (y < clipY) {
			y = clipY;
		}
		if (right > clipWidth + clipX) {
			right = clipWidth + clipX;
		}
		if (bottom > clipHeight + clipY) {
			bottom = clipHeight + clipY;
		}
		graphics.setClip(x, y, right - x, bottom - y);
	}
	
	/**
	 * Called when the canvas is hidden. Sound stops, a running game is paused into the menu, and
	 * the next paint redraws everything.
	 */
	public final void hideNotify() {
		if ( splashShowing && !confirmBoxShown ) {
			// Injects the first key of the group at shortTable[14] as if the player had pressed
			// it; 20 is subtracted because keyPressed adds it back.
			GameScreen.instance.keyPressed(shortTable[14] -  20);
		}
		needsRedraw = true;
		stopPlayer();
		if ( inGame) {
			pauseGame();
		}
		hidden = true;
	}

	public final void showNotify() {
		clearKeys();
		needsRedraw = true;
		repaintPending = true;
		if ( splashShowing && !confirmBoxShown ) {
			GameScreen.instance.keyPressed(shortTable[14] -  20);
		}
		hidden = false;
	}
	
	/**
	 * Returns the payload of record 1 (length-prefixed, padding ignored), or null when the store
	 * does not exist or cannot be read.
	 */
	private static byte[] readRecord(String recordName) {
		RecordStore recordStore = null;
		byte[] out = null;
		try {
			recordStore = RecordStore.openRecordStore(recordName, false);
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
			int len = stream.readInt();
			out = new byte[len];
			stream.read(out, 0, len);
		} catch (Exception e) {
		}
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
		}
		return out;
	}
	
	private static boolean writeRecord(String recordName, byte[] buffer) {
		RecordStore recordStore = null;
		boolean success = true;
		try {
			recordStore = RecordStore.openRecordStore(recordName, true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			out.writeInt(buffer.length);
			out.write(buffer, 0, buffer.length);
			// The payload is padded with zeros to a 4 + 508 = 512 byte record. A buffer longer
			// than 508 bytes makes the padding negative, the write throws, and false is returned.
			int padding = 508 - buffer.length;
			out.write(new byte[padding], 0, padding);
			byte[] raw = stream.toByteArray();
			// The data always lives in record 1: the first save adds it and later saves overwrite
			// it.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(raw, 0, raw.length);
			} else {
				recordStore.setRecord(1, raw, 0, raw.length);
			}
		} catch (Exception e) {
			success = false;
		}
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
		}
		return success;
	}
	
	/**
	 * Layout of the 28-byte options record. [0] sound on, [1] backlight, [2] volume 0..64, [4]
	 * saved level, [5] saved mode. [6..9] saved score, which also means a game can be continued
	 * when non-zero. [10..13] saved play time, [14] saved best combo, [15..18] saved moves,
	 * [19..22] saved misses, [23..26] total score, [27] cursor follows pushed rows. A missing or
	 * wrong-sized record is replaced by defaults.
	 */
	private static void loadOptions() {
		options = readRecord("ropt");
		if ( options == null || options.length != 28 ) {
			options = new byte[28];
			for ( int i = 0; i < 28; i++ ) {
				options[i] = 0;
			}
			options[0] = 1;
			options[1] = 1;
			options[2] = 0;
		}
		// Sound always starts off. The stored volume is parked in defaultVolume and restored only
		// by command 9, which uses 40 when none was stored.
		options[0] = 0;
		defaultVolume = options[2];
		options[2] = 0;
	}
	
	private static void saveOptions() {
		writeRecord("ropt", options);
	}
	
	private static void writeOptionInt(int offset, int value) {
		options[offset] = (byte) (value >> 24);
		options[offset + 1] = (byte) (value >> 16 & 0xFF);
		options[offset + 2] = (byte) (value >> 8 & 0xFF);
		options[offset + 3] = (byte) (value & 0xFF);
	}
	
	private static int readOptionInt(int offset) {
		return (options[offset] & 0xFF) << 24 | (options[offset + 1] & 0xFF) << 16 | (options[offset + 2] & 0xFF) << 8 | options[offset + 3] & 0xFF;
	}

	private static void loadTables() {
		try {
			openResource("i", 0);
			int len = 24;
			byteTable = new byte[len];
			readFully(0, len, byteTable);
			shortTable = new short[843];
			for ( int i = 0; i < 843; ++i ) {
				shortTable[i] = dataStream.readShort();
			}
			offsetTable = new int[74];
			for ( int i = 0; i < 74; ++i ) {
				offsetTable[i] = dataStream.readInt();
			}
			closeResource();
		} catch (IOException e ) {
			return;
		}
	}
	
	private static void renderCurrentScreen() {
		if (loadingScreen) {
			// The loading feedback box is drawn over whatever is on screen without clearing it,
			// and the request is then cleared.
			if ( loadingFeedback ) {
				String loadingText = labels[19];
				for ( int j = 0; j < 1 + (loadingDots % 3); ++j ) {
					loadingText = loadingText + '.';
				}
				loadingDots++;
				
				int txtLength = textWidth(0, labels[19] + "...");
				int recW = txtLength + (txtLength >> 2);
				int recH = smallBoldFont.getHeight();
				int recY = (208 >> 1) - (recH >> 1) - recH;
				
				graphics.setColor(0);
				graphics.fillRect((208 >> 1) - (recW >> 1) -1, recY + 2, recW, recH << 2 >> 1);
				
				graphics.setColor(33002);
				graphics.fillRect((208 >> 1) - (recW >> 1), recY, recW, recH << 2 >> 1);
				
                graphics.setColor(16759603);
                graphics.drawRect((208 >> 1) - (recW >> 1), recY, recW, recH << 2 >> 1);
                    
                drawText(0, loadingText, (208 >> 1) - (textWidth(0, labels[19] + "...") >> 1), 208 >> 1, 36);
				loadingFeedback = false;
				return;
			}
			drawLoadingScreen();
		
		} else if ( textEntryActive ) {
			drawEditScreen();
		} else if ( !inGame ) {
			paintScreen();
		} else {
			render();
		}
	}

	/**
	 * Loading hook: while assets load it keeps the clock and the loading animation running. The
	 * stage and progress arguments are not used.
	 */
	private static void updateFrame(int loadStage, int progress) {
		if ( !assetsLoaded ) {
			return;
		}
		updateTimer();
		updateTicker();
		needsRedraw = true;
	}

	private static void provideLoadingFeedback() {
		loadingFeedback = true;
		waitForPaint();
	}
	
/* begin - resource loader */
	
	private static void closeResource() {
		if ( dataStream != null ) {
			try {
				dataStream.close();
			} catch (Exception e ) {	
			}
			dataStream = null;
		}
	}
	
	/**
	 * Replaces the current stream. The skip is looped because InputStream.skip may skip fewer
	 * bytes than asked.
	 */
	private static void openResource(String name, long skip) {
		try {
			updateFrame(4, (int) skip);
			closeResource();
			name = "/"+name;
			InputStream in = GameScreen.instance.getClass().getResourceAsStream(name);
			DataInputStream resourceStream = new DataInputStream(in);
			while ( skip > 0 ) {
				skip -= resourceStream.skip(skip);
			}
			dataStream = resourceStream;
		} catch (Exception e )	{
		
		}
	}
	
	/**
	 * Loops because read may return fewer bytes than asked.
	 */
	private static void readFully(int offset, int len, byte[] target) throws IOException {
		while ( len > 0 ) {
			int numRead = dataStream.read(target, offset, len);
			offset += numRead;
			len -= numRead;
		}
	}
	
	private static void skipBytes(long count) throws IOException {
		while ( count > 0 ) {
			count -= dataStream.skip(count);
		}
	}
	
	private static byte[] loadChunk(int index, int offset, int len , byte[] target) {
		if ( target == null || target.length < len ) {
			target = new byte[len];
		}
		try {
			openResource("b" + index, offset);
			readFully(0, len, target);
			closeResource();
		} catch (IOException e ) {	
		}
		return target;
	}
	
	/**
	 * len is in bytes; the ints are read big-endian, len / 4 of them.
	 */
	private static int[] loadIntChunk(int index, int offset, int len, int[] target) {
		if ( target == null || target.length < len >> 2 ) {
			target = new int[len >> 2];
		}
		byte[] buf = loadChunk(index, offset, len, null);
		for ( int i = 0;  i < len; i+=4 ) {
			target[i >> 2] = ((buf[i] & 0xFF) << 24) + ((buf[i + 1] & 0xFF) << 16) + ((buf[i + 2] & 0xFF) << 8) + ((buf[i + 3] & 0xFF) << 0) ;
		}
		return target;
	}
	
/* end - resource loader */

   private static void updateBacklight() {
      // The backlight is fully on only when allowed and option 1 is set; the main loop refreshes
      // it every 3 s.
      boolean lightsOn = false;
      if (backlightAllowed && options[1] != 0) lightsOn = true;
      int level = lightsOn ? 100 : 0;
      try {
         DeviceControl.setLights(0, level);
         return;
      } catch (Exception exception) {
         return;
      }
   }

   private static void clearStrings(int group) {
      for (int i = shortTable[362 + group]; i < shortTable[362 + (group + 1)]; i++) labels[i] = null;
   }
   /**
    * A label group fills labels[shortTable[362 + group]] up to, but not including,
    * labels[shortTable[363 + group]], reading from resource l at offsetTable[group]. A non-null
    * first label means the group is already loaded.
    */
   private static void loadStrings(int group) {
      if (labels[shortTable[362 + group]] != null) return;
      try {
         openResource("l", offsetTable[group]);
         for (int i = shortTable[362 + group]; i < shortTable[362 + (group + 1)]; i++) labels[i] = dataStream.readUTF();
         closeResource();
      } catch (Exception exception) { }

   }
   /**
    * Replaces only the first %n and assumes n has one digit, because exactly the two characters
    * after the percent sign are dropped.
    */
   private static String replacePlaceholder(String text, String value, int index) {
      int pos;
      if ((pos = text.indexOf(new StringBuffer("%").append(index).toString())) == -1) return text;
      return new StringBuffer().append(text.substring(0, pos)).append(value).append(text.substring(pos + 2, text.length())).toString();
   }

   private static String fillPlaceholders(String text, String[] values) {
      for (int i = 0; i < values.length; i++) text = replacePlaceholder(text, values[i], i + 1);
      return text;
   }

   private static void clearKeys() {
      synchronized (keyQueue) {
         queueLength = 0;
         for (int i = 0; i < 80; i++) keyStates[i] = false;
      }
   }

   public final void keyPressed(int keyCode) {
      // Runs on the UI thread. The timestamp and the notify wake the game loop when it is idling
      // in run().
      lastInputTime = (int) System.currentTimeMillis();
      synchronized (inputLock) {
         inputLock.notifyAll();
      }
      int high = 0;
      // Key codes are stored shifted by +20, so raw codes -20..59 map onto keyStates 0..79;
      // anything outside that range is ignored. Number keys 48..57 land on 68..77.
      if (keyCode + 20 >= 80) high = 1;
      int low = 0;
      if (keyCode < -20) low = 1;
      if ((high | low) != 0) return;
      inputArrived = true;
      synchronized (keyQueue) {
         // A nearly full queue is emptied completely, held states included, instead of growing.
         // clearKeys takes the same lock again, which Java allows.
         if (queueLength >= 19) clearKeys();
         keyCode += 20;
         keyQueue[queueLength] = keyCode;
         pressedQueue[queueLength] = true;
         queueLength++;
      }
   }

   public final void keyReleased(int keyCode) {
      int high = 0;
      if (keyCode + 20 >= 80) high = 1;
      int low = 0;
      if (keyCode < -20) low = 1;
      if ((high | low) != 0) return;
      inputArrived = true;
      synchronized (keyQueue) {
         if (queueLength >= 19) clearKeys();
         keyCode += 20;
         keyQueue[queueLength] = keyCode;
         pressedQueue[queueLength] = false;
         queueLength++;
      }
   }

   private static void dispatchKeys() {
      // takes the oldest key out of the queue under its lock, so a key pressed meanwhile stays queued
      for (;;) {
         int key;
         boolean pressed;
         synchronized (keyQueue) {
            if (queueLength == 0) return;
            key = keyQueue[0];
            pressed = pressedQueue[0];
            queueLength--;
            System.arraycopy(keyQueue, 1, keyQueue, 0, queueLength);
            System.arraycopy(pressedQueue, 1, pressedQueue, 0, queueLength);
         }
         if (pressed) {
            keyStates[key] = true;
            if (textEntryActive) handleEditKey(key);
            else if (!inGame) handleMenuKey(key);
            else handleKeys(key);
         } else {
            // A release only clears the held state; no handler sees it.
            if (keyStates[key]) keyStates[key] = false;
         }
      }
   }

   // codes of 65536 and above pack a count (high half) and a table offset (low half)
   private static boolean isKeyHeld(int code) {
      if (code >= 65536) {
         // For example, 131082 is 2 << 16 | 10: the two codes in shortTable[10] and
         // shortTable[11].
         for (int i = 0; i < code >> 16; i++) {
            short k;
            if ((k = shortTable[(code & (char) -1) + i]) < 80 && keyStates[k]) return true;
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
      // Same packing as isKeyHeld: 262158 = 4 << 16 | 14 checks shortTable[14..17].
      for (int i = 0; i < code >> 16; i++) if (shortTable[(code & (char) -1) + i] == key) return true;
      return false;
   }

   /**
    * Digit keys '0'..'9' (48..57) arrive as 68..77 after the +20 shift.
    */
   private static int keyToDigit(int key) {
      int digit;
      if ((digit = key - 68) >= 0 && digit <= 9) return digit;
      return -1;
   }

   /**
    * paintAllowed makes paint() draw only when the game thread asked for it; paintDone is how that
    * thread learns the frame is finished.
    */
   private void requestRepaint() {
      paintDone = false;
      paintAllowed = true;
      repaint();
      serviceRepaints();
   }

   public final void paint(Graphics g) {
      // The Graphics may differ from the previous paint, so the font cache is invalidated every
      // time.
      cachedFontId = -1;
      if (!paintAllowed) return;
      paintAllowed = false;
      DirectUtils.getDirectGraphics(g);
      graphics = g;
      renderCurrentScreen();
      paintDone = true;
  }

   /**
    * Forces one loading-screen paint and yields until it is done. Returns at once if a paint is
    * still in progress, so calls do not pile up.
    */
   private static void waitForPaint() {
      if (!paintDone)  return;
      repaintPending = false;
      loadingScreen = true;
      instance.requestRepaint();
      do try { Thread.yield(); } catch (Exception exception) {
      } while (!paintDone);
      loadingScreen = false;
      needsRedraw = true;
      System.gc();
   }

   private static boolean openUrl(String url) {
      try { if (midlet.platformRequest(url)) quitMidlet(); return true; }
      catch (Exception exception) { return false; }
   }

   private static void loadAssets() {
      if (assetsLoaded) return;
      loadTables();
      loadOptions();
      loadSoundBank(0);
      initMenuState();
      initGameData();
      loadStrings(0);
      assetsLoaded = true;
      loadSpriteSet(0);
      loadingTextReady = true;
   }

   public final void run() {
      assetsLoaded = false;
      scoreTable = -1;
      paintDone = true;
      initTimer();
      loadAssets();

      gameLoaded = false;
      inGame = false;
      loadingScreen = false;
      repaintPending = false;
      needsRedraw = true;
      textEntryActive = false;
      loadingFeedback = false;
      hidden = false;
      showMenu();
      clearKeys();

      do {
         // Setting gameThread to null (stopGame) is the only stop signal, and it is checked after
         // every step that may take long.
         if (gameThread == null)  return;
         menuPainted = false;
         for (; hidden; ) {
            try { Thread.sleep(100L); } catch (Exception exception) {}
            if (gameThread == null) return;
         }

         updateTimer();
         if (rawTime - lastBacklightTime >= 3000L) {
            updateBacklight();
            lastBacklightTime = rawTime;
         }
         dispatchKeys();
         if (gameThread == null) return;

         // Text entry is redrawn every frame and needs no full clear.
         if (textEntryActive) {  needsRedraw = false;  repaintPending = true; }
         else if (inGame) {
            if (!updateGame()) {
               if (gameThread == null)  return;
               unloadMode();resetTimer();
               gameLoaded = false;inGame = false;
               needsRedraw = true;repaintPending = false;showMenu();clearKeys();
            }
       } else if (!updateMenu()) {
            if (gameThread == null)  return;
            repaintPending = false;needsRedraw = true;inGame = true;
            // The first entry loads the mode. A return from the menu instead lays out the
            // remembered dialog text again, because menu text layout shares the text buffers.
            if (!gameLoaded) {
               resetMenuTitle();resetTimer();
               gameLoaded = true;loadMode();
            } else if (messageText != null)
               layoutText(savedStyle, savedFont, messageText, savedWidth, savedHeight, false, messageCentered);
            clearKeys();
         }

         if (gameThread == null)
            return;
         // Keeps yielding while input arrives during the paint, so a burst of keys is dispatched
         // before the next update.
         if (repaintPending) {
            instance.requestRepaint();
            do {
               inputArrived = false;
               try { Thread.yield(); } catch (Exception exception) { }

            } while (!paintDone || inputArrived);
            repaintPending = false;
         } else {
            if (gameThread == null)
               return;
            try {
               Thread.yield();
            } catch (Exception exception) {
            }
         }
         // After 10 s without input on a painted menu, the thread sleeps up to 10 s on inputLock;
         // keyPressed notifies it.
         boolean idle = !inGame & menuPainted;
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
   private static void endGame(boolean stopMusic) {
      if (stopMusic)
         stopPlayer();
      inGame = false;
      needsRedraw = true;
      showMenu();
   }

   private static void pauseGame() { endGame(true); }

   private static void initMenuState() {
      splashShowing = true;
      pendingSelect = -1;
      splashStarted = false;
      dataLoaded = false;
      titleLabel = -1;
      resumePage = -1;
      confirmBoxShown = false;
   }

   private static void setSelection(int index) { pendingSelect = index; }

   private static void showMenu() {
      if (splashShowing) {
         loadSpriteSet(1);
         loadStrings(1);
         options[0] = 0;
         requestConfirmation(9);
         return;
      }
      leavingMenu = false;
      resetMenuStack();
      if (gameLoaded) {
         if (resumePage != -1) {
            pushMenu(resumePage);
            resumePage = -1;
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
            initGame();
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

   private static boolean updateMenu() {
      if (splashShowing) {
         if (!splashStarted && !confirmBoxShown) {
            startIntro();
            splashStarted = true;
         }
         repaintPending = true;
         return true;
      }
      if (leavingMenu) return false;
      while (scrollIndex > cursor) scrollIndex--;
      while (scrollIndex + visibleItems <= cursor) scrollIndex++;
      if (pageKind == 0) fontHeight(8195);
      repaintPending = true;
      return true;
   }

   // opens a confirmation text for items that need one; returns true when the item may run now
   private static boolean requestConfirmation(int item) {
      // For command items the argument field doubles as a confirm flag: 1 shows a confirmation
      // text before running.
      short kind = shortTable[715 + (item * 4 + 1)];
      if (!confirmBoxShown && kind == 1) {
         confirmBoxShown = true;
         activeItem = item;
         infoText = getConfirmationText(item);
         // Without a dedicated text, labels[4] gets the item's label for %1.
         if (infoText == null)
            infoText = replacePlaceholder(labels[4], labels[shortTable[715 + (item * 4 + 3)]], 1);
         layoutPagedText(8195, infoText, 156, 208 - fontHeight(0) - 12 - 60, false);
         confirmPage = 0;
         return false;
      }
      return true;
   }

   /**
    * Menu items are 4 shorts at shortTable[715 + item * 4]: type, argument, state, label. Type 1
    * opens page arg, 2 runs a menu command, 3 runs a game command, 4 toggles option arg and 5
    * adjusts slider option arg. Action 1 selects, 2 steps up and 3 steps down.
    */
   private static void activateItem(int item, int action) {
      short type = shortTable[715 + item * 4];
      short arg = shortTable[715 + (item * 4 + 1)];
      if (!preActivate(item, action)) return;
      if (type == 1 && action == 1) pushMenu(arg);
      if (type == 4 && action == 1) {
         options[arg] = (byte) (1 - options[arg]);
         saveOptions();
         if (arg == 0) stopPlayer();
         if (arg == 1) updateBacklight();
      }
      if (type == 5) {
         if (action == 1) adjustOption(arg, 100);
         if (action == 2) adjustOption(arg, 1);
         if (action == 3) adjustOption(arg, -1);
         if (arg == 0 && options[arg] == 0) stopPlayer();
         saveOptions();
      }
      if (type == 2 && action == 1 && requestConfirmation(item)) runCommand(item);
      if (type == 3 && action == 1 && requestConfirmation(item)) handleCommand(item);
   }

   private static void runCommand(int command) {
      if (command == 11) leavingMenu = true;
      if (command == 5) quitMidlet();
      if (command == 13) popMenu();
      if (command == 14) {
         activateItem(activeItem, 1);
         confirmBoxShown = false;
      }
      if (command == 15) confirmBoxShown = false;
      if (command == 7) initAllScores();
      if (command == 9) {
         options[2] = defaultVolume;
         if (options[2] == 0) options[2] = 40;
         options[0] = 1;
         setVolume(options[2]);
      }
   }

   private static void handleMenuKey(int key) {
      if (leavingMenu) return;
      if (confirmBoxShown) {
         if (keyMatches(key, 262158)) activateItem(14, 1);
         if (keyMatches(key, 13)) activateItem(15, 1);
         if (keyMatches(key, 131082) && --confirmPage < 0) confirmPage = 0;
         if (keyMatches(key, 131084) && ++confirmPage >= pageCount - 1) confirmPage = pageCount - 1;
         return;
      }
      if (splashShowing) {
         // The splash ends on the key group at shortTable[20..24] (327700 = 5 << 16 | 20), and
         // only after the intro has started.
         if (splashStarted && keyMatches(key, 327700)) {
            splashShowing = false;
            unloadSpriteSet(1);
            clearStrings(1);
            showMenu();
            clearKeys();
         }
         return;
      }
      switch (pageKind) {
         case 0: {
            int step = 0;
            if (keyMatches(key, 131082)) step = -1;
            if (keyMatches(key, 131084)) step = 1;
            // skip entries that are not selectable
            while (step != 0) {
               blinkState = true;
               lastBlinkTime = currentTime;
               cursor += step;
               if (cursor < 0) cursor = itemCount - 1;
               if (cursor >= itemCount) cursor = 0;
               if (shortTable[715 + (pageItems[cursor] * 4 + 2)] == 0) step = 0;
            }
            int item = pageItems[cursor];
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
            if (handleSpecialPage(key, pageStack[menuDepth])) return;
            if (keyMatches(key, 131084)) {
               scrollLine = textScroll;
               scrollByPage(1);
               textScroll = scrollLine;
            }
            if (keyMatches(key, 131082)) {
               scrollLine = textScroll;
               scrollByPage(3);
               textScroll = scrollLine;
            }
            if (textScroll > maxScrollLine) textScroll = maxScrollLine;
            if (textScroll < 0) textScroll = 0;
            break;
         case 2:
            handleMenuPageKeys(key, pageStack[menuDepth]);
            if (keyMatches(key, 131082) || keyMatches(key, 131084)) {
               blinkState = true;
               lastBlinkTime = currentTime;
            }
            return;
         default:
            break;
      }
      if (keyMatches(key, 13)) {
         if (menuDepth == 0) {
            if (gameLoaded) activateItem(11, 1);
            else activateItem(5, 1);
            return;
         }
         activateItem(13, 1);
      }
   }

   private static void resetMenuStack() { menuDepth = -1; }

   /**
    * The page table is at shortTable[627 + shortTable[701 + page]]: kind, then title label. Kind 0
    * pages continue with an item count and that many item ids (-1 for an empty slot); kind 1 pages
    * continue with a text source and index. Item state 2 hides an item and 1 shows it disabled.
    */
   private static void layoutItems() {
      int page = pageStack[menuDepth];
      short entry = shortTable[701 + page];
      pageKind = shortTable[627 + entry];
      titleLabel = shortTable[627 + (entry + 1)];
      itemCount = 0;
      scrollIndex = 0;
      int lineHeight = fontHeight(8195);
      // Number of rows that fit between the title area and the soft-key line, one bitmap-font line
      // each.
      visibleItems = (208 - fontHeight(0) - 12 - 60) / lineHeight;
      if (isCustomPage(page)) return;
      if (pageKind == 0) {
         int firstEnabled = -1;
         for (int i = 3; i < shortTable[627 + (entry + 2)] + 3; i++) {
            short item;
            if ((item = shortTable[627 + (entry + i)]) != -1 && shortTable[715 + (item * 4 + 2)] != 2) {
               pageItems[itemCount] = item;
               if (firstEnabled == -1 && shortTable[715 + (item * 4 + 2)] == 0) firstEnabled = itemCount;
               itemCount++;
            }
         }
         // If the remembered cursor item is not selectable, the cursor jumps to the first item
         // that is.
         if (shortTable[715 + (pageItems[cursor] * 4 + 2)] != 0 && firstEnabled > -1) cursor = firstEnabled;
         return;
      }
      if (pageKind == 1) {
         String text = "";
         short source = shortTable[627 + (entry + 2)];
         short index = shortTable[627 + (entry + 3)];
         switch (source) {
            case 1:
               text = labels[index];
               if (page == 3)
                  text = new StringBuffer().append(text).append("\n\n").append(labels[110]).toString();
               break;
            case 2:
               if (index < 256) text = serializeScores(index);
               break;
            default:
               break;
         }
         layoutPagedText(8195, text, 156, 208 - fontHeight(0) - 12 - 60, false);
         textScroll = 0;
         itemCount++;
         return;
      }
      if (pageKind == 2) prepareScreen(page);
   }

   private static void pushMenu(int page) {
      if (menuDepth >= 0) cursorStack[menuDepth] = cursor;
      menuDepth++;
      pageStack[menuDepth] = page;
      cursor = 0;
      layoutItems();
   }

   private static void popMenu() {
      menuDepth--;
      cursor = cursorStack[menuDepth];
      layoutItems();
   }
   private static int indexOfValue(int page, int value) {
      short pageOffset = shortTable[701 + page];
      for (int i = 0; i < shortTable[627 + (pageOffset + 2)]; i++) {
         if (shortTable[627 + (pageOffset + 3 + i)] == value)
            return i;
      }
      return -1;
   }

   // shifts the page's entries after the given value one place on and puts the item there
   private static void insertItem(int page, int item, int value) {
      // value must be on the page. The count stays the same, so the last entry is overwritten; a
      // page that gets items inserted needs a spare -1 entry at its end.
      int pos = indexOfValue(page, value);
      short entry = shortTable[701 + page];
      for (int i = shortTable[627 + (entry + 2)] - 1; i > pos; i--)
         shortTable[627 + (entry + i + 3)] = shortTable[627 + (entry + i + 2)];
      shortTable[627 + (entry + pos + 3)] = (short) item;
   }

   /**
    * Inserting before the entry that follows value places the item right after value.
    */
   private static void insertItemAfter(int page, int item, int value) {
      int pos = indexOfValue(page, value);
      short entry = shortTable[701 + page];
      insertItem(page, item, shortTable[627 + (entry + 4 + pos)]);
   }

   private static boolean handleSpecialPage(int key, int page) {
      if (page == 6) {
         handleLinkPageKey(key, pageStack[menuDepth]);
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
         if (scrollLine < lineCount - 1) scrollByLine(2);
         return;
      }
      if (keyMatches(key, 131082)) {
         if (scrollLine > 0) scrollByLine(4);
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
     if (openUrl(midlet.getAppProperty("X-Mrg-GMG-URL")))
         quitMidlet();
   }

   private static void onSelectLink() { openGameUrl(); }

   private static void addLinkItem() { insertItemAfter(0, 16, 3); }

    static private void paintScreen() {
        setClip(0, 0, 208, 208);
        if (confirmBoxShown) {
            drawMenuFrame();
            outlineColor = 1118481;
            graphics.setColor(16777215);
            drawTextBlock(8195, 26, 60, confirmPage * linesPerPage);
            boolean up = false;
            if (confirmPage > 0) {
                up = true;
            }
            boolean down = false;
            if (confirmPage < pageCount - 1) {
                down = true;
            }
            drawArrows(up, down);
            drawSoftKeys(2, 3);
            return;
        }
        if (splashShowing) {
            updateIntro();
            drawSoftKeys(107, -1);
            return;
        }
        menuPainted = true;
        drawMenuFrame();
        int y = 60;
        int softLeft = -1;
        boolean showUpArrow = false;
        boolean showDownArrow = false;
        int softRight;
        if (menuDepth > 0) {
            softRight = 6;
        } else if (gameLoaded) {
            softRight = 9;
        } else {
            softRight = 8;
        }

        switch (pageKind) {
            case 0:
                for (int i = scrollIndex; i < itemCount && i - scrollIndex < visibleItems; i++) {
                    int itemOffset = pageItems[i] * 4;
                    short itemType = shortTable[715 + itemOffset];
                    short optionIndex = shortTable[715 + (itemOffset + 1)];
                    short itemState = shortTable[715 + (itemOffset + 2)];
                    short strIdx = shortTable[715 + (itemOffset + 3)];
                    String s = labels[strIdx];
                    int color = 16759603;

                    if (itemType == 4) {
                        String prefix = new StringBuffer().append(s).append(" : ").toString();
                        if (options[optionIndex] == 1) {
                            s = new StringBuffer().append(prefix).append(labels[10]).toString();
                        } else {
                            s = new StringBuffer().append(prefix).append(labels[11]).toString();
                        }
                    }

                    int labelX = 104;
                    if (itemType == 5) {
                        s = new StringBuffer().append(s).append(" : ").toString();
                        int tw = textWidth(8195, s);
                        int barX = 104 - (tw + getVolumeBarWidth() >> 1) + tw;
                        labelX = barX - (tw >> 1);
                        if (optionIndex == 0) {
                            drawVolumeBar(barX, y, getVolumeBarWidth(), fontHeight(8195), options[2]);
                        } else {
                            drawVolumeBar(barX, y, getVolumeBarWidth(), fontHeight(8195), options[optionIndex]);
                        }
                    }

                    if (itemState == 1) {
                        color = 8934741;
                    } else if (i == cursor) {
                        color = 16777147;
                        if (itemType == 4) {
                            softLeft = 7;
                        } else if (itemType == 5) {
                            if (optionIndex == 0) {
                                softLeft = ((options[2] != 0 ? 1 : 0)) + 10;
                            } else {
                                softLeft = ((options[optionIndex] != 0 ? 1 : 0)) + 10;
                            }
                        } else {
                            softLeft = 5;
                        }
                    }

                    outlineColor = 1118481;
                    graphics.setColor(color);
                    drawText(i == cursor ? 40960 : itemState == 1 ? 40961 : 8195, s, labelX, y, 17);

                    if ((itemType == 5 || itemType == 6) && i == cursor) {
                        int labelWidth = textWidth(8195,
                                new StringBuffer().append(labels[shortTable[715 + ((itemOffset >> 2) * 4 + 3)]])
                                .append(itemType == 5 ? " : " : "").toString());
                        int sliderWidth = 1;
                        if (itemType == 5) {
                            sliderWidth = getVolumeBarWidth();
                        }
                        drawSideArrows(true, true, labelWidth + sliderWidth + 2 + 3, y);
                    }
                    y += fontHeight(8195);
                }
                if (scrollIndex > 0) showUpArrow = true;
                if (scrollIndex < itemCount - visibleItems) showDownArrow = true;
                drawArrows(showUpArrow, showDownArrow);
                drawSoftKeys(softLeft, softRight);
                return;

            case 1:
                graphics.setColor(16759603);
                drawTextBlock(8195, 26, 60, textScroll);
                if (textScroll > 0) showUpArrow = true;
                if (textScroll < maxScrollLine) showDownArrow = true;
                drawArrows(showUpArrow, showDownArrow);
                drawSoftKeys(-1, softRight);
                return;

            case 2:
                drawScreen(pageStack[menuDepth]);
                break;

            default:
                break;
        }
    }

    /**
     * Volume moves in steps of 8 on a 0..64 scale and wraps at both ends; selecting the item
     * toggles between 0 and 64. Volume 0 also switches sound off.
     */
    static private void adjustOption(int optionId, int dir) {
        if (optionId == 0) {
            if (dir == 100) {
                if (options[2] > 0) {
                    options[2] = 0;
                } else {
                    options[2] = 64;
                }
            } else if (dir > 0) {
                options[2] += 8;
                if (options[2] > 64) options[2] = 0;
            } else {
                options[2] -= 8;
                if (options[2] < 0) options[2] = 64;
            }
            if (options[2] == 0) {
                options[0] = 0;
            } else {
                options[0] = 1;
            }
            setVolume(options[2]);
        }
    }

    static private void drawArrows(boolean up, boolean down) {
        if (loadingFeedback) return;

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
        if (loadingFeedback) return;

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
        if (loadingFeedback) return;

        outlineColor = 1118481;
        graphics.setColor(15066597);
        if (left != -1) drawText(1024, labels[left], 3, 207 - fontHeight(1024), 20);
        if (right != -1) drawText(1024, labels[right], 205, 207 - fontHeight(1024), 24);
    }

    static private int getVolumeBarWidth() {
        return 52;
    }

    static private void drawVolumeBar(int x, int y, int w, int h, int value) {
        // Segment width in 8.8: 52 px gives 1664, so each of the 8 segments is 6 px wide with a 1
        // px gap. A segment is lit while value * 8 / 64 exceeds its index, so volume 40 lights 5.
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

    static private boolean loadScores(int tableId) {
        if (scoreData == null) {
            scoreData = new int[50];
            scoreNames = new String[20];
        }

        scoreTable = tableId;
        // Each score table has its own record, named "420" followed by the table number.
        byte[] record = readRecord(new StringBuffer().append("420").append(scoreTable).toString());
        if (record != null) {
            try {
                byteIn = new ByteArrayInputStream(record);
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
            initScores(tableId);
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

            byte[] record = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            result = writeRecord(new StringBuffer().append("420").append(scoreTable).toString(), record);
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    static private void initScores(int tableId) {
        if (scoreData == null) {
            scoreData = new int[50];
            scoreNames = new String[20];
        }

        scoreTable = tableId;
        // Default table: ranks 1..10, one score per slot from getTargetScore, and names from
        // labels[25..34].
        for (int j = 0; j < 10; j++) {
            scoreData[j + 10] = j + 1;
            scoreData[j] = getTargetScore(tableId, j);
            scoreData[j + 20] = getDefaultState();
            scoreNames[j] = getLabel(j);
            scoreData[j + 40] = 0;
            scoreData[j + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[j + 10] = "";
        }

        saveScores();
    }

    /**
     * Returns the slot the score went into, or -1 if it did not make the table. Entry id 0 always
     * adds a line. A non-zero id keeps one line per id: if the existing line is better nothing
     * changes, otherwise the old line is dropped while the lines between shift down.
     */
    static private int insertScore(int tableId, String playerName, int score, int rank, int entryId, String extraText) {
        if (scoreTable != tableId || scoreData == null) {
            loadScores(tableId);
        }

        int insertedAt = -1;
        int k = 0;

        while (k < 10) {
            // Only a strictly higher score takes a slot, so ties stay below the existing entry.
            if (score <= scoreData[k]) {
                k++;
                continue;
            }
            if (entryId == 0) {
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
                int sameIdIndex = -1;
                for (int l1 = 0; l1 < 10; l1++) {
                    if (scoreData[l1 + 40] == entryId) sameIdIndex = l1;
                }

                if (sameIdIndex == -1) {
                    for (int i2 = 8; i2 >= k; i2--) {
                        for (int j2 = 0; j2 < 5; j2++) {
                            scoreData[i2 + 1 + j2 * 10] = scoreData[i2 + j2 * 10];
                        }

                        for (int k2 = 0; k2 < 2; k2++) {
                            scoreNames[i2 + 1 + k2 * 10] = scoreNames[i2 + k2 * 10];
                        }
                    }
                } else {
                    if (sameIdIndex < k) {
                        break;
                    }
                    if (sameIdIndex > k) {
                        for (int i1 = sameIdIndex - 1; i1 >= k; i1--) {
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
            scoreData[k + 40] = entryId;
            scoreNames[k] = playerName;
            scoreNames[k + 10] = extraText == null ? "" : extraText;
            insertedAt = k;
            break;
        }

        if (insertedAt < 0) return -1;
        // Renumber ranks; equal scores of identified entries share a rank
        int place = 1;
        int prevScore = -1;
        for (int j4 = 0; j4 < 10; j4++) {
            // Ranks are 1-based slot numbers, and a non-zero-id line whose score equals the line
            // above shares its rank. This loop replaces every rank, including the one written at
            // slot k above.
            if (scoreData[j4] == prevScore && scoreData[j4 + 40] != 0) {
                scoreData[j4 + 10] = place;
            } else {
                scoreData[j4 + 10] = j4 + 1;
                place = j4 + 1;
                prevScore = scoreData[j4];
            }
        }

        saveScores();
        return insertedAt;
    }

    static private String serializeScores(int tableId) {
        if (scoreTable != tableId) {
            loadScores(tableId);
        }

        StringBuffer stringbuffer = new StringBuffer();
        for (int j = 0; j < 10; j++) {
            // 0x14 and 0x15 are layoutText's left and right alignment codes, so rank and name go
            // left and the score goes right.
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
        int savedTable = scoreTable;
        for (int j = 0; j < 7; j++) {
            initScores(j);
        }
        scoreTable = savedTable;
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

    /**
     * Returns the slot a score would take (strictly greater than that entry), or -1 if it would
     * not enter the table.
     */
    static private int findRank(int tableId, int score) {
        if (scoreTable != tableId || scoreData == null) {
            loadScores(tableId);
        }

        for (int k = 0; k < 10; k++) {
            if (score > scoreData[k]) {
                return k;
            }
        }

        return -1;
    }

    /**
     * Lays out the text and counts its pages. scrollLine serves as the running page start and is
     * left at the start of the last page, so callers reset it before drawing.
     */
    static private void layoutPagedText(int font, String text, int w, int h, boolean remember) {
        // Lays out 2 px narrower than asked, and always centred.
        layoutText(-1, font, text, w - 2, h, remember, true);
        linesPerPage = h / fontHeight(font);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }

        pageCount = 1;
        for (int j = 1; j < lineCount; j++) {
            if (lineOffsets[j] - lineOffsets[scrollLine] >= pageLimit) {
                scrollLine = j - 1;
                pageCount++;
            }
        }

        maxScrollLine = lastPageLine - 1;
    }

    // Splits text into word runs, style/colour switches and icons, line by line.
    // Control characters: '\n' line break, 0x13 font, 0x1b colour, 0x19 inline icon,
    // 0x1c floating icon (each followed by "<number>:"), 0x14..0x16 alignment left/right/centre.
    private static void layoutText(int style, int font, String text, int width, int height, boolean remember, boolean centered) {
        // Output of the layout. textRuns holds either 6 shorts per word run (text start, length,
        // x, y, width, font height) or one negative short for a switch: -(code + 1) for a font,
        // -(code + 16384) for a colour. iconRuns holds 4 shorts per icon (id, x, y, height), and
        // lineOffsets holds each line's top. The arrays hold 1500, 92 and 250 shorts, that is 250
        // runs, 23 icons and 250 lines, and nothing checks those bounds.
        scrollLine = 0;
        lineCount = 0;
        int lastServiceTime = (int) System.currentTimeMillis();
        layoutReady = false;
        if (remember) {
            savedStyle = style;
            savedFont = font;
            savedWidth = width;
            savedHeight = height;
            messageText = text;
            messageCentered = centered;
        }
        textStyle = style;
        currentText = null;
        currentText = text;
        pageLimit = height;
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
            // During long layouts a loading-screen paint is forced every 250 ms to keep the
            // loading dots moving. The exception is a loaded game with the loading screen already
            // showing.
            if ((!gameLoaded || !loadingScreen && gameLoaded) && (int) (System.currentTimeMillis() - lastServiceTime) > 250) {
                provideLoadingFeedback();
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
                        // The number after a control character runs up to the next ':'. Text
                        // without the ':' runs past the end and throws.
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
                        int size = getIconSize(code);
                        int iconWidth = size >> 16 & 0xFFFF;
                        int iconHeight = size & 0xFFFF;
                        if (ch == '\u0019') {
                            itemX = cursorX;
                            // An inline icon that does not fit moves to the next line, unless it
                            // is wider than the whole width, in which case it stays.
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
                        // A floating icon floats only at the start of a line. A left float pushes
                        // the text right, a right float shortens the line, and a centred icon
                        // takes lines of its own. Anywhere else the line is broken and the icon is
                        // read again on the next line.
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
                                    // A centred icon taller than one line adds a line offset for
                                    // each text line it covers, so paging sees its full height.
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
                        // Scans ahead over several space-separated words and measures them as one
                        // run. The run ends at the last break that still fits, or at any control
                        // character.
                        for (; pos <= length; pos++) {
                            int next = pos == length ? -1 : (int) text.charAt(pos);
                            if (next == 32 || next == 10 || next == 9
                                    || next >= 19 && next <= 28 || next == -1) {
                                int w = textWidth(font, text.substring(wordStart, pos));
                                if (w > available) {
                                    if (lastBreak >= 0) {
                                        pos = lastBreak;
                                        // If the word that did not fit would fit on a full line,
                                        // the line is broken right after this run.
                                        if (next == 32 && w - wordWidth < fullWidth) {
                                            breakAfter = 1;
                                        }
                                        break;
                                    }
                                    // Nothing has fitted yet, so the whole word moves to the next
                                    // line when it fits there.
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
                                    // Trailing spaces do not count towards a run that ends before
                                    // a control character.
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
                // Right and centre alignment shift every run and icon of the finished stretch.
                // Centre shifts by half the spare width rounded up, so 7 spare pixels give a shift
                // of 4.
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
                        // Items shorter than the line are centred vertically: a 10 px word in a 16
                        // px line moves down 3.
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
                // Lines that start below a floating icon get the full width back.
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
        // Adds empty lines until the floating icon is covered, so textHeight includes it.
        while (lineY <= floatBottom) {
            lineY += fontH;
            lineOffsets[linePos] = (short) lineY;
            linePos++;
        }
        textHeight = lineY;
        runCount = runPos;
        iconRunCount = iconPos;
        lineCount = linePos;
        // Finds lastPageLine, the first line from which the rest of the text fits on one page of
        // the given height.
        while (linePos > 1) {
            linePos--;
            if (lineOffsets[lineCount - 1] - lineOffsets[linePos - 1] > height) {
                linePos++;
                break;
            }
        }
        lastPageLine = linePos;
        layoutReady = true;
        loadingFeedback = false;
    }

    /**
     * Draws the laid-out runs from firstLine on, clipped to pageLimit. Runs are in text order, so
     * the first run below the page ends the loop. Font and colour switches placed before firstLine
     * are still applied, so styles carry across page breaks.
     */
    private static void drawTextBlock(int font, int x, int y, int firstLine) {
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
                if (relY >= 0 && relY <= pageLimit - textRuns[index + 5]) {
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
                graphics.setColor(code == 0 ? color : paletteColor(code));
            }
            index++;
        }
        for (int i = 0; i < iconRunCount; i += 4) {
            int relY = iconRuns[i + 2] - top;
            if (relY >= -iconRuns[i + 3] && relY < pageLimit) {
                int drawX = x + iconRuns[i + 1];
                drawItemIcon(iconRuns[i], drawX, relY + y);
            } else if (relY >= 0) {
                break;
            }
        }
        graphics.setColor(color);
    }

    /**
     * With align bits the box shrinks around the text. Bits 4 and 8 together centre it vertically,
     * 4 alone keeps the box bottom and 8 alone keeps its top; this trimming only happens when the
     * whole text fits on one page. Horizontally, 1 and 2 together centre on maxLineWidth, 1 alone
     * keeps the right edge and 2 alone keeps the left edge.
     */
    private static void drawTextBox(int font, String text, int x, int y, int w, int h, int padX, int padY, int align, boolean remember) {
        layoutPagedText(font, text, w - (padX << 1), h - (padY << 1), remember);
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
            if (pageCount == 1) {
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
        boxStyle = font;
        scrollLine = 0;
    }

    private static boolean scrollByLine(int dir) {
        if (dir == 2 && ++scrollLine > maxScrollLine) {
            scrollLine = maxScrollLine;
            return false;
        }
        if (dir == 4 && --scrollLine < 0) {
            scrollLine = 0;
            return false;
        }
        return true;
    }

    /**
     * dir 1 moves forward to the last line that still starts within one page of the current line,
     * always at least one line. dir 3 moves back the same way. Returns false when nothing could
     * move.
     */
    private static boolean scrollByPage(int dir) {
        if (dir == 1) {
            for (int line = scrollLine + 1; line < lineCount; line++) {
                if (lineOffsets[line] - lineOffsets[scrollLine] > pageLimit) {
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
        if (dir == 3) {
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
            } while (lineOffsets[startLine] - lineOffsets[scrollLine] <= pageLimit);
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
        // Runs its own update and paint loop on the game thread and returns only when the entry is
        // confirmed or the game stops.
        editSoftKey = softKey;
        // keyChars holds the characters of all number keys back to back, and keyCharStarts[k] is
        // where key k's run begins. So key k has keyCharStarts[k + 1] - keyCharStarts[k]
        // characters.
        keyChars = loadChunk(0, 0, 51, null);
        keyCharStarts = loadChunk(0, 51, 11, null);
        editMaxLength = maxLength;
        if (initial == null) {
            editText = "";
        } else {
            editText = initial;
        }
        charCycle = 0;
        textEntryActive = true;
        editDone = false;
        lastKeyIndex = -1;
        lastKeyTime = currentTime;
        boolean loadingWasActive = loadingScreen;
        loadingScreen = false;
        clearKeys();
        repaintPending = true;
        needsRedraw = true;
        while (!editDone && gameThread != null) {
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    break;
                }
            }
            if (rawTime - lastBacklightTime >= 3000L) {
                updateBacklight();
                lastBacklightTime = rawTime;
            }
            updateTimer();
            dispatchKeys();
            if (gameThread == null) {
                break;
            }
            instance.requestRepaint();
            do {
                inputArrived = false;
                try {
                    Thread.yield();
                } catch (Exception e) {}
            } while (!paintDone || inputArrived);
            repaintPending = false;
        }
        keyChars = null;
        keyCharStarts = null;
        textEntryActive = false;
        loadingScreen = loadingWasActive;
        return editText;
    }

    private static void handleEditKey(int key) {
        // Code 16 ends the current multi-tap cycle, so pressing the same key again starts a new
        // character.
        if (keyMatches(key, 16)) {
            lastKeyIndex = -1;
            return;
        }
        int keyIndex = keyToDigit(key);
        if (keyIndex != -1) {
            // Pressing the same key again within one second replaces the last character with the
            // next one in the key's list, wrapping around.
            if (lastKeyIndex == keyIndex && currentTime - lastKeyTime < 1000) {
                // same key pressed again quickly: cycle through its characters
                if (++charCycle == keyCharStarts[keyIndex + 1] - keyCharStarts[keyIndex]) {
                    charCycle = 0;
                }
                if (editText.length() > 0) {
                    editText = editText.substring(0, editText.length() - 1);
                }
                editText = new StringBuffer().append(editText).append((char) keyChars[keyCharStarts[keyIndex] + charCycle]).toString();
            } else if (lastKeyIndex != keyIndex || currentTime - lastKeyTime >= 1000) {
                charCycle = 0;
                // At the length limit a new character replaces the last one instead of being
                // added.
                if (editText.length() == editMaxLength) {
                    editText = editText.substring(0, editText.length() - 1);
                }
                editText = new StringBuffer().append(editText).append((char) keyChars[keyCharStarts[keyIndex] + charCycle]).toString();
            }
            lastKeyTime = currentTime;
            lastKeyIndex = keyIndex;
            return;
        }
        if (keyMatches(key, 262158)) {
            editDone = true;
            return;
        }
        if (keyMatches(key, 13)) {
            if (editText.length() > 0) {
                editText = editText.substring(0, editText.length() - 1);
                charCycle = 0;
                blinkState = true;
            }
            lastKeyTime = currentTime;
            lastKeyIndex = -1;
        }
    }

    /**
     * Characters missing from the font map to glyph 0.
     */
    private static int glyphIndex(int font, char ch) {
        for (int i = 0; i < shortTable[197 + (font + 1 - 3)] - shortTable[197 + (font - 3)]; i++) {
            if (shortTable[199 + (shortTable[197 + (font - 3)] + i)] == ch) {
                return i;
            }
        }
        return 0;
    }

    private static int bitmapStringWidth(int font, String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            int glyph = glyphIndex(font, s.charAt(i));
            width += shortTable[33 + (shortTable[31 + (font - 3)] + (glyph + 1))] - shortTable[33 + (shortTable[31 + (font - 3)] + glyph)];
        }
        return width;
    }

    /**
     * Each glyph is a slice of one strip sprite. The glyph's x range comes from consecutive
     * entries at shortTable[33 + ...], and drawSpriteClipped shows only that slice.
     */
    private static void drawCustomText(int font, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            int glyph = glyphIndex(font, s.charAt(i));
            drawSpriteClipped(byteTable[23 + (font - 3)], x, y, 20,
                    shortTable[33 + (shortTable[31 + (font - 3)] + (glyph + 1))] - shortTable[33 + (shortTable[31 + (font - 3)] + glyph)], byteTable[font - 3],
                    shortTable[33 + (shortTable[31 + (font - 3)] + glyph)], 0);
            x += shortTable[33 + (shortTable[31 + (font - 3)] + (glyph + 1))] - shortTable[33 + (shortTable[31 + (font - 3)] + glyph)];
        }
    }

    private static void drawEditScreen() {
        titleVisible = false;
        drawMenuFrame();
        titleVisible = true;
        // The box is wide enough for 8 of the widest letter, the length enterHighScore allows.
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
        drawText(0, new StringBuffer().append(editText).append(blinkState ? "_" : "").toString(), boxLeft + 3, boxTop + 3, 20);
        graphics.setColor(16777215);
        drawText(8195, labels[102], 104, 6 + fontHeight(3) / 2, 17);
        drawSoftKeys(editSoftKey, 105);
    }

    private static int absoluteValue(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    private static int randomInt() {
        if (random == null) {
            random = new Random();
        }
        return absoluteValue(random.nextInt());
    }

    // Square root in 8.8 fixed point by Newton iteration.
    private static int fixedSqrt(int value) {
        int guess = value;
        while (true) {
            // Guards the division when value is 0.
            if (guess == 0) {
                guess = 1;
            }
            // The argument is shifted 8 more bits so the root comes out in 8.8: value 1024 (4.0)
            // takes the root of 262144, giving 512 (2.0). Iteration stops once a step moves less
            // than 1.0.
            int next = guess + (value << 8) / guess >> 1;
            if (guess - next < 256 && next - guess < 256) {
                return next;
            }
            guess = next;
        }
    }

    // Builds a 512-step cosine table (sine when shifted by a quarter period)
    // scaled to 1 << bits, using the Chebyshev recurrence.
    private static short[] buildSineTable(int bits, boolean sine) {
        short[] table = new short[512];
        int shift = 30 - bits;
        // With sine set, the cosine quarter is written from index 128, so table[i] = sin(i *
        // 2π/512). Shifting by 30 - bits gives an amplitude of 1 << bits, 16384 for the 14 used
        // here.
        int offset = sine ? 128 : 0;
        // Values carry 30 fraction bits. prev is cos 0 = 2^30 and curr is the cosine of one step
        // (2π/512). 2147321946 = 2 * curr is the 2cos(step) factor of the recurrence cos((n+1)x) =
        // 2cos(x)cos(nx) - cos((n-1)x).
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
        // The second quarter mirrors the first with a sign change, since cos(π - x) = -cos x.
        // Index offset + 128 is never written and keeps its 0, which is exactly cos 90°.
        for (int i = 127; i >= 0; i--) {
            table[offset + 256 - i & 0x1ff] = (short) -table[offset + i & 0x1ff];
        }
        // The second half is the negated first half, since cos(x + π) = -cos x, with & 0x1ff
        // wrapping the index.
        for (int i = 255; i > 0; i--) {
            table[offset + 256 + i & 0x1ff] = (short) -table[offset + i & 0x1ff];
        }
        return table;
    }

    /**
     * Fill the text box with the ten score lines of the selected category.
     */
    private static void showScores() {
        loadScores(scoreCategory);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            String line = replacePlaceholder(labels[121], new StringBuffer().append(scoreData[i + 10]).toString(), 1);
            line = replacePlaceholder(line, scoreNames[i], 2);
            text.append(replacePlaceholder(line, new StringBuffer().append(scoreData[i]).toString(), 3));
        }
        clearScoreCache();
        drawTextBox(8195, text.toString(), 26, 60, 156, 208 - fontHeight(0) - 12 - 60, 0, 0, 8, true);
    }

    /**
     * Return the score value for a mode and rank slot.
     */
    private static int getTargetScore(int scoreMode, int rankSlot) {
        // Default scores: mode 3 runs from 100000 down to 10000, mode 6 from 750000 down to
        // 300000, and other modes without a table from 300000 down to 30000.
        int target;
        switch (scoreMode) {
            case 2:
                switch (rankSlot) {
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
                switch (rankSlot) {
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
                target = (10 - rankSlot) * 10000;
                break;
            case 6:
                target = 250000 + (10 - rankSlot) * 50000;
                break;
            default:
                target = (10 - rankSlot) * 30000;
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
            int amplitude = fontHeight(3) >> 3;
            for (int i = 0; i < text.length(); i++) {
                // One full wave per 512 ms of clock, each letter 60 table steps ahead of the one
                // before. The sine value >> 7 is -128..128, so a letter moves at most amplitude
                // pixels, an eighth of the font height.
                int wave = sineTable[currentTime + i * 60 & 0x1ff] >> 7;
                String ch = new StringBuffer().append(text.charAt(i)).toString();
                drawText(3, ch, x, y + (amplitude * wave >> 7), 20);
                x += textWidth(3, ch);
            }
            return;
        }
        if (style == 8193) {
            drawText(3, text, x, y, 20);
            drawFrame(70, 104, y + fontHeight(3) / 2, 3, 0);
        }
    }

    private static int getTextWidth(String text) {
        return textWidth(3, text);
    }

    private static int getTextHeight() {
        return fontHeight(3);
    }

    /**
     * Fire the timer tick every 200 ms of the clock.
     */
    private static void updateTicker() {
        // If the clock went backwards, the last tick is taken to be a second ago, so a tick fires
        // at once.
        if (lastTickCheck > currentTime) {
            lastTickCheck = currentTime - 1000;
        }
        if (currentTime - lastTickCheck > 200) {
            waitForPaint();
            lastTickCheck = currentTime;
            dotTicks++;
        }
    }

    private static void drawLoadingScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        if (loadingTextReady) {
            graphics.setColor(16759603);
            outlineColor = 1118481;
            int dots = dotTicks % 4;
            String text = labels[35];
            int textWidth = textWidth(8195, text);
            // Reveal zero to three of the trailing characters in turn.
            drawText(8195, text.substring(0, text.length() - 3 + dots), 104 - (textWidth >> 1), 104, 36);
            return;
        }
        graphics.setColor(16759603);
        graphics.fillRect((currentTime >> 3) % 208, 104, 13, 3);
    }

    private static void initGame() {
        confirmShown = false;
        titleVisible = true;
        carouselOffset = 0;
        scoreCategory = 0;
        resetScoreOnStart = true;
        totalScore = readOptionInt(23);
        idTable = loadIntChunk(0, 3846, 176, (int[]) null);
        if (!loadProgress()) {
            slotStates = new byte[dataSize];
            resetState();
        }
        updateContinueFlags();
    }

    /**
     * Item fields are patched in place: shortTable[793] is item 19's state (2 hides it) and
     * shortTable[788] is item 18's argument (1 asks for confirmation). A saved score of 0 at
     * options[6] means there is no game to continue.
     */
    private static void updateContinueFlags() {
        if (readOptionInt(6) == 0) {
            shortTable[793] = 2;
            shortTable[788] = 0;
            return;
        }
        shortTable[793] = 0;
        shortTable[788] = 1;
    }

    private static void handleCommand(int command) {
        gameOver = false;
        exiting = false;
        if (command == 1) {
            selectNodeOnEntry = true;
            captured = false;
            gameMode = -1;
            adventureMode = true;
            leavingMenu = true;
        }
        if (command == 27) {
            resetState();
        }
        // Commands 21..26 start modes 0..5 in free play: straight in when only one level is
        // available, otherwise through the level choice page 8.
        if (command >= 21 && command <= 26) {
            gameMode = command - 21;
            levelIndex = (byte) (levelCount(gameMode) - 1);
            adventureMode = false;
            if (levelIndex == 0) {
                stopPlayer();
                clearCounters();
                leavingMenu = true;
            } else {
                pushMenu(8);
            }
        }
        if (command == 12) {
            if (activeSound > -1) {
                stopSound(activeSound);
                activeSound = -1;
            }
            leavingMenu = true;
            requestMenuExit();
        }
        if (command == 18) {
            pushMenu(7);
            // Items 22 to 26, with state fields at 805..821, are shown disabled while their mode's
            // slot is -1, that is, still locked.
            if (slotStates[modeLevelsEnd - 5] == -1) {
                shortTable[805] = 1;
            } else {
                shortTable[805] = 0;
            }
            if (slotStates[modeLevelsEnd - 4] == -1) {
                shortTable[809] = 1;
            } else {
                shortTable[809] = 0;
            }
            if (slotStates[modeLevelsEnd - 3] == -1) {
                shortTable[813] = 1;
            } else {
                shortTable[813] = 0;
            }
            if (slotStates[modeLevelsEnd - 2] == -1) {
                shortTable[817] = 1;
            } else {
                shortTable[817] = 0;
            }
            if (slotStates[modeLevelsEnd - 1] == -1) {
                shortTable[821] = 1;
            } else {
                shortTable[821] = 0;
            }
        }
        // Command 19 continues the free-play game saved in options.
        if (command == 19) {
            gameMode = options[5];
            levelIndex = options[4];
            savedBestCombo = options[14];
            adventureMode = false;
            resetScoreOnStart = false;
            pendingScore = readOptionInt(6);
            savedPlayTime = readOptionInt(10);
            savedMoves = readOptionInt(15);
            savedMisses = readOptionInt(19);
            stopPlayer();
            leavingMenu = true;
        }
        if (command == 20) {
            pushMenu(9);
            carouselOffset = 0;
            selectedEntry = 0;
            showSelectedText();
        }
        // Command 17 returns from a level to the map.
        if (command == 17) {
            captured = false;
            selectNodeOnEntry = false;
            resetRoundState();
            if (gameMode != -1) {
                isPaused = false;
                if (activeSound > -1) {
                    stopSound(activeSound);
                    activeSound = -1;
                }
                unloadMode();
                gameMode = -1;
                loadMode();
            }
            leavingMenu = true;
        }
    }

    private static void startIntro() {
        setSoundTrack(0, 200);
        loadSpriteSet(1);
        initBuffers();
        clearParticles();
        loadSpriteSet(14);
        introTimer = 0;
        spawnTimer = 0;
        burstCount = 0;
        introImage = 72;
    }

    private static void updateIntro() {
        deltaTime = frameTime;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        // Burst centres cycle through x 156, 104, 52 and through y 65..117 in steps of 13 px.
        int burstX = 104 + (1 - burstCount % 3) * 52;
        int burstY = 104 - (3 - burstCount % 5) * 13;
        spawnTimer += deltaTime;
        // Up to five effect bursts, one every 900 ms.
        if (spawnTimer >= 900 && burstCount < 5) {
            spawnRandomParticles((byte) 15, 180, burstX, burstY);
            spawnTimer = 0;
            burstCount++;
        }
        updateParticles();
        drawParticles(0, 0, 1);
        drawFrame(introImage, 104, 104, 3, 0);
        introTimer += deltaTime;
        if (introTimer > 2200) {
            introImage = 0;
        }
        // After about 6.4 s the intro ends by itself through an injected key.
        if (introTimer > 6448) {
            instance.keyPressed(shortTable[14] - 20);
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
        drawFrame(63, 104, top, 17, 0);
        drawFrame(64, 104, top + 94, 17, 0);
        for (int x = 200; x < 208; x += 193) {
            drawFrame(63, x, top, 20, 0);
            drawFrame(64, x, top + 94, 20, 0);
        }
        for (int x = 8; x > 0; x -= 193) {
            drawFrame(63, x, top, 24, 0);
            drawFrame(64, x, top + 94, 24, 0);
        }
    }

    private static void drawMenuFrame() {
        drawBackground(0);
        if (pageStack[menuDepth] != 9) {
            drawScreenPanel(1);
        }
        if (titleVisible) {
            graphics.setColor(16777215);
            if (!confirmBoxShown && pageStack[menuDepth] != 0 && pageStack[menuDepth] != 5) {
                drawText(8195, labels[titleLabel], 104, 6 + fontHeight(3) / 2, 17);
            }
            if (pageStack[menuDepth] == 0) {
                drawFrame(0, 104, 6, 17, 0);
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
            String title = labels[39 + scoreCategory];
            int titleWidth = textWidth(8195, title);
            graphics.setColor(16777215);
            drawText(8195, title, 104, 6 + fontHeight(3) / 2, 17);
            drawFrame(10, 104 - (titleWidth >> 1) - 12, 6 + fontHeight(3) / 2 + (fontHeight(3) >> 1), 10, 1);
            drawFrame(9, 104 + (titleWidth >> 1) + 12, 6 + fontHeight(3) / 2 + (fontHeight(3) >> 1), 6, 1);
            graphics.setColor(16759603);
            drawTextBlock(boxStyle, textX, textY, scrollLine);
            boolean canScrollUp = scrollLine > 0;
            boolean canScrollDown = scrollLine < pageCount - 1;
            drawArrows(canScrollUp, canScrollDown);
            if (confirmShown) {
                drawSoftKeys(84, 6);
            } else {
                drawSoftKeys(-1, 6);
            }
        }
        if (screen == 8) {
            graphics.setColor(16759603);
            String levelText = new StringBuffer().append(levelIndex + 1).toString();
            int numberWidth = textWidth(8195, "99");
            drawText(8195, labels[gameMode + 39], 104, 104 - fontHeight(8195), 17);
            drawText(8195, levelText, 104, 104, 17);
            drawFrame(10, 104 - (numberWidth >> 1) - 12, 104 + (fontHeight(3) >> 1), 10, 1);
            drawFrame(9, 104 + (numberWidth >> 1) + 12, 104 + (fontHeight(3) >> 1), 6, 1);
            drawSoftKeys(76, 6);
        }
        if (screen == 9) {
            graphics.setColor(16777215);
            drawText(8195, labels[119], 104, 6 + fontHeight(3) / 2, 17);
            graphics.setColor(16759603);
            drawContent(true);
            boolean canScrollUp = scrollLine > 0;
            boolean canScrollDown = scrollLine < pageCount - 1;
            drawArrows(canScrollUp, canScrollDown);
            drawSoftKeys(-1, 6);
        }
    }

    private static void clearCounters() {
        savedMoves = 0;
        savedMisses = 0;
        savedPlayTime = 0;
        savedBestCombo = 0;
    }

    /**
     * Handle menu navigation keys.
     */
    private static void handleMenuPageKeys(int keyCode, int state) {
        // Left and right walk the score categories in the order 0, 1, 2, 5, 3, 4, 6, and wrap at
        // both ends.
        if (state == 5) {
            // Previous category.
            if (keyMatches(keyCode, 131076)) {
                if (scoreCategory == 6) {
                    scoreCategory = 4;
                } else if (scoreCategory == 3) {
                    scoreCategory = 5;
                } else if (scoreCategory == 5) {
                    scoreCategory = 2;
                } else {
                    scoreCategory--;
                }
                if (scoreCategory < 0) {
                    scoreCategory = 6;
                }

                // Refresh scores for the selected category.
                showScores();
            }
            // Next category.
            if (keyMatches(keyCode, 131078)) {
                if (scoreCategory == 2) {
                    scoreCategory = 5;
                } else if (scoreCategory == 5) {
                    scoreCategory = 3;
                } else if (scoreCategory == 4) {
                    scoreCategory = 6;
                } else {
                    scoreCategory++;
                }
                if (scoreCategory >= 7) {
                    scoreCategory = 0;
                }

                // Refresh scores for the selected category.
                showScores();
            }
            if (keyMatches(keyCode, 131072)) {
                scrollByPage(3);
            }
            if (keyMatches(keyCode, 131074)) {
                scrollByPage(1);
            }
            if (keyMatches(keyCode, 13)) {
                confirmShown = false;
                popMenu();
            }
            if (keyMatches(keyCode, 14) && confirmShown) {
                confirmShown = false;
                pushMenu(8);
            }
        }
        if (state == 8) {
            byte levelCount = levelCount(gameMode);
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
                leavingMenu = true;
            }
        }
        if (state == 9) {
            // Previous entry.
            if (keyMatches(keyCode, 131076)) {
                carouselOffset = 0;
                selectedEntry--;
                if (selectedEntry < 0) {
                    selectedEntry = 22;

                }
                showSelectedText();
            }
            // Next entry.
            if (keyMatches(keyCode, 131078)) {
                carouselOffset = 0;
                selectedEntry++;

                if (selectedEntry > 22) {
                    selectedEntry = 0;
                }
                showSelectedText();
            }
            if (keyMatches(keyCode, 131072)) {
                scrollByPage(3);
            }
            if (keyMatches(keyCode, 131074)) {
                scrollByPage(1);
            }
            if (keyMatches(keyCode, 13)) {
                popMenu();
            }
        }

    }

    private static byte levelTotal(int mode) {
        byte levels;

        switch (mode) {
            default:
                levels = 20;
                break;
            case 0:
                levels = 20;
                break;
            case 1:
                levels = 20;
                break;
            case 2:
                levels = 20;
                break;
            case 3:
                levels = 1;
                break;
            case 4:
                levels = 1;
                break;
        }

        return levels;
    }

    /**
     * Return the stored count for a mode, plus one.
     */
    private static byte levelCount(int mode) {
        // A locked slot (-1) gives 0 levels.
        byte count;

        switch (mode) {
            default:
                count = slotStates[modeLevelsEnd - 1];
                break;
            case 0:
                count = slotStates[modeLevelsEnd - 6];
                break;
            case 1:
                count = slotStates[modeLevelsEnd - 5];
                break;
            case 2:
                count = slotStates[modeLevelsEnd - 4];
                break;
            case 3:
                count = slotStates[modeLevelsEnd - 3];
                break;
            case 4:
                count = slotStates[modeLevelsEnd - 2];
                break;
        }
        return (byte) (count + 1);
    }

    private static String getConfirmationText(int menuItem) {
        if (menuItem == 18) {
            return labels[96];
        }
        if (menuItem == 7) {
            return labels[101];
        }
        if (menuItem == 27) {
            return labels[100];
        }
        if (menuItem == 17) {
            return labels[98];
        }
        if (menuItem == 12) {
            if (adventureMode) {
                return labels[99];
            }
            return labels[97];
        }

        return null;
    }

    private static void resetRoundState() {
        roundWon = false;
        moves = 999;
        canMove = false;
        isAnimating = false;
        accuracy = 0;
    }

    /**
     * Switch the looping track (priority 200) or play a one-shot sound.
     */
    private static void setSoundTrack(int value, int priority) {
        if (priority == 200) {
            if (value != activeSound) {
                if (activeSound > -1) {
                    stopSound(activeSound);
                }
                activeSound = value;
                if (value == 15) {
                    playSound(activeSound, priority, 1);
                } else {
                    playSound(activeSound, priority, 0);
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
        levelLabel = replacePlaceholder(labels[38], rank, 1);
    }

    /**
     * Age the floating effects and move them upwards.
     */
    private static void updateScorePopups() {
        for (int i = 0; i < 12; i++) {
            if (effectTimer[i] > 0) {
                effectTimer[i] -= deltaTime;
                popupOffsetY[i] -= deltaTime << 3;
            }
        }
    }

    /**
     * Draw active floating effect particles around a position.
     */
    private static void drawScorePopups(int posX, int posY) {
        for (int i = 0; i < 12; i++) {
            if (effectTimer[i] > 0) {
                drawNumber(popupValue[i], posX + (popupOffsetX[i] * 16 >> 12), posY + (popupOffsetY[i] * 16 >> 12), 17, false, false);
            }
        }
    }

    private static void setDelayParams(int startValue, int stepValue, int minValue) {
        startDelay = startValue;
        delayStep = stepValue;
        minDelay = minValue;
    }

    /**
     * Fill the wave parameters with random values.
     */
    private static void randomizeWaveParams() {
        for (int i = 0; i < waveParams.length; i++) {
            waveParams[i] = (byte) ((randomInt() % 3) + 1);
        }
    }

    private static void resetPieces() {
        for (int i = 0; i < 80; i++) {
            blockKinds[i] = -1;
            marks[i] = -1;
        }
    }

    private static void requestMenuExit() {
        gameOver = true;
    }

    /**
     * Update menu flags from the current mode.
     */
    private static void goBack() {
        // shortTable[762] is item 11's label and shortTable[785] is item 17's state. Item 17 is
        // shown only inside an adventure level.
        int inLevelFlag = 0;
        if (adventureMode && gameMode != -1) {
            inLevelFlag = 1;
        }
        boolean inAdventureLevel = inLevelFlag != 0;
        int onMapFlag = 0;
        if (adventureMode && gameMode == -1) {
            onMapFlag = 1;
        }
        if (onMapFlag != 0) {
            shortTable[762] = 37;
        } else {
            shortTable[762] = 15;
        }
        shortTable[785] = (short) (inAdventureLevel ? 0 : 2);
        pauseGame();
    }

    private static void enterLevel(int mode) {
        if (activeSound > -1) {
            stopSound(activeSound);
            activeSound = -1;
        }
        unloadMode();
        gameMode = mode;
        loadMode();
        resetTimer();
    }

    private static void tryMove() {
        itemUseStep = 0;
        addItemCount(selectedEntry, -1);
        tryClearGroup();
    }

    /**
     * Move to the next entry whose slot is set, wrapping around after entry 10.
     */
    private static void selectNextEntry() {
        if (sumCounters() > 0) {
            selectedEntry++;
            if (selectedEntry > 10) {
                selectedEntry = 0;
            }
            for (byte entry = selectedEntry; entry < ITEM_KIND_COUNT; entry++) {
                if (slotStates[49 + entry] > 0) {
                    selectedEntry = entry;
                    return;
                }
            }
            selectedEntry = 10;
            selectNextEntry();
            return;
        }
    }

    /**
     * Move to the previous entry whose slot is set, wrapping around before entry 0.
     */
    private static void selectPreviousEntry() {
        // Needs at least one kind with a positive count, or the recursion never ends.
        selectedEntry--;
        if (selectedEntry < 0) {
            selectedEntry = 10;
        }
        for (byte entry = selectedEntry; entry >= 0; entry--) {
            if (slotStates[49 + entry] > 0) {
                selectedEntry = entry;
                return;
            }
        }
        selectedEntry = 0;
        selectPreviousEntry();
    }

    /**
     * Move the cursor on the 8 x 10 grid, wrapping at the edges.
     */
    private static void moveCursor(int dx, int dy) {
        cursorCol += dx;
        boardCursorRow += dy;
        if (cursorCol < 0) {
            cursorCol = 7;
        } else if (cursorCol >= 8) {
            cursorCol = 0;
        }
        if (boardCursorRow < 0) {
            boardCursorRow = 9;
        } else if (boardCursorRow >= 10) {
            boardCursorRow = 0;
        }
        if (shuffleTimer == 0) {
            checkSelectionMatch();
        }
        // Auto-repeat while a key is held: the first repeat waits 300 ms, later ones 100 ms.
        // cursorMoved stops updateBoard from moving a second time in the frame the key was
        // pressed.
        cursorRepeatDelay = 100;
        if (!directionHeld) {
            cursorRepeatDelay += 200;
        }
        cursorMoved = true;
    }

    private static void awardTrophy(int slot, int index, int sound) {
        trophyIcon = 11 + slot;
        trophyLabel = index;
        trophyBannerTimer = 1200;
        // Trophy flags start 23 before trophyFlagsEnd; the icon frame is 11 + slot.
        int stateIndex = trophyFlagsEnd - 23 + slot;
        // Slots 2 to 5 may be awarded again; the others only once.
        if (slotStates[stateIndex] == 0 || slot >= 2 && slot <= 5) {
            if (sound > -1) {
                switch (sound) {
                    case 0:
                        setSoundTrack(1, -1);
                        break;
                    case 1:
                        setSoundTrack(15, 200);
                        break;
                    case 2:
                        setSoundTrack(18, -1);
                        break;
                    default:
                        break;
                }
            }
            slotStates[stateIndex] = 1;
            if (gameMode == -1) {
                queueMessage(trophyLabel);
                saveProgress();
            }
        }
    }

    /**
     * Pass the sum 1 + 2 + ... + steps on to addBonus.
     */
    private static void addStepScore(int steps, int x, int y) {
        int total = 0;
        for (int i = 0; i < steps; i++) {
            total += i + 1;
        }
        addBonus(total, x, y);
    }

    // Adds to the score and, if a position is given, puts the value into the first free popup slot.
    private static void addBonus(int value, int x, int y) {
        // Points are 10 times the value. A popup slot lasts 1200 ms and rises 8 units per ms,
        // about 31 px per second.
        int addedScore = value * 10;
        pendingScore += addedScore;
        if (x > -1) {
            for (int index = 0; index < 12; index++) {
                if (effectTimer[index] <= 0) {
                    popupOffsetX[index] = x;
                    popupOffsetY[index] = y;
                    effectTimer[index] = 1200;
                    popupValue[index] = addedScore;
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
            if (getNodeKind(selectedNode) == -1) {
                softKeyLeft = 80;
                if (slotStates[selectedNode] > 0) {
                    softKeyLeft = -1;
                }
            }
            if (eventPhase == 2) {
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
            if (gameState == 1 && itemUseStep > 0) {
                softKeyLeft = 78;
                softKeyRight = 75;
            }
            if (sumCounters() == 0) {
                softKeyLeft = -1;
            }
        }
        if (!adventureMode) {
            softKeyLeft = -1;
        }
        if (gameMode == 2) {
            if (savedPieceCount == -1) {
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
        // Updates never see more than 150 ms per frame, however long the stall.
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
        if (coinFlashTimer > 0) {
            coinFlashTimer -= deltaTime;
            if (coinFlashTimer < 0) {
                coinFlashTimer = 0;
            }
            needsRedraw = true;
        }
        updateSoftKeys();
        if (gameOver) {
            shortTable[825] = 0;
            return false;
        }
        if (exiting) {
            exiting = false;
            selectNodeOnEntry = false;
            if (roundWon) {
                leftBarBase = starCount;
                rightBarBase = slotStates[48];
                slotStates[selectedNode] = 1;
                addLevelCoins();
                rewardFlightActive = true;
            } else {
                rewardFlightActive = false;
            }
            saveProgress();
            enterLevel(-1);
            return true;
        }
        if (gameMode == -1) {
            updateMap();
        } else if (gameMode == -2) {
            updateReward();
        } else if (gameMode == -3) {
            updateFinishTimer();
        } else if (gameMode == -4) {
            updateCatchGame();
        } else if (gameMode == -5) {
            updateSlotGame();
        } else if (gameMode == -6) {
            updateSequenceGame();
        } else {
            // The shown score counts up towards the pending score.
            if (displayedScore < pendingScore) {
                // The displayed score closes about 30/4096 of the gap per ms, with at least 1
                // point per frame: a 1000-point gap and a 40 ms frame add 292.
                int step;
                if ((step = (pendingScore - displayedScore) * 30 * deltaTime >> 12) < 1) {
                    step = 1;
                }
                displayedScore += step;
                if (displayedScore > pendingScore) {
                    displayedScore = pendingScore;
                }
            }
            freezeTimer -= deltaTime;
            if (freezeTimer < 0) {
                freezeTimer = 0;
            }
            shuffleTimer -= deltaTime;
            if (shuffleTimer < 0) {
                shuffleTimer = 0;
                checkSelectionMatch();
            }
            blastTimer -= deltaTime;
            if (blastTimer < 0) {
                blastTimer = 0;
            }
            // The row timer and the mode 5 drop timer run only while no freeze, shuffle, blast,
            // item use or dialog is active.
            if (freezeTimer == 0 && shuffleTimer == 0 && blastTimer == 0 && itemUseStep == 0 && !isPaused) {
                phaseTimer -= deltaTime;
                if (phaseTimer < 0) {
                    phaseTimer = 0;
                }
                if (gameMode == 5) {
                    if (dropPauseTime == 0) {
                        timeLimit -= deltaTime;
                        if (timeLimit < 0) {
                            timeLimit = 0;
                        }
                    } else {
                        dropPauseTime -= deltaTime;
                        if (dropPauseTime < 0) {
                            dropPauseTime = 0;
                        }
                    }
                }
            }
            switch (gameState) {
                case 0:
                    checkStart();
                    break;
                case 1:
                    if (itemUseStep <= 0) {
                        updateBoard();
                    }
                    break;
                case 2:
                    updateRoundEnd();
                    break;
                default:
                    break;
            }
            cursorMoved = false;
            updateScorePopups();
        }
        if (gameMode != -2 && gameMode != -3) {
            updateParticles();
        }
        showQueuedMessage();
        if (isPaused) {
            if (dialogActive) {
                dialogX -= deltaTime * 208 / 200;
                dialogX = 104 - (boxWidth >> 1);
                needsRedraw = true;
                if (dialogX <= 104 - (boxWidth >> 1)) {
                    dialogX = 104 - (boxWidth >> 1);
                    if (!dialogBurstDone) {
                        dialogBurstDone = true;
                        spawnBursts((byte) 13, 120, 0, 0, 208, 208);
                    }
                }
            } else {
                dialogX -= deltaTime * 208 / 200;
                dialogX = -boxWidth;
                needsRedraw = true;
                if (dialogX <= -boxWidth) {
                    isPaused = false;
                }
            }
        }
        repaintPending = true;
        return true;
    }

    private static void drawBackgroundFill() {
        if (adventureMode) {
            for (int x = 0; x < 208; x += frameWidth(backgroundFrame)) {
                drawFrame(backgroundFrame, x, 208, 36, 0);
            }
            if (frameHeight(backgroundFrame) < 208) {
                graphics.setColor(fillColor);
                graphics.fillRect(0, 0, 208, 208 - frameHeight(backgroundFrame));
            }
            return;
        }
        drawBackground(0);
    }

    private static void drawBoardBorder(int x, int y) {
        int sideTransform = 0;
        int sideAnchor = 24;
        int bottomAnchor = 40;
        int footAnchor = 24;
        int left = x;
        int top = y - 5;
        int right = x + 129;
        int topEdgeFrame = 80;
        int cornerFrame = 81;
        if (gameMode == 5) {
            topEdgeFrame = 83;
            cornerFrame = 84;
            top = y - 18;
        }
        for (int xi = x; xi < right - 7; xi += 3) {
            drawFrame(topEdgeFrame, xi, top, 20, 0);
        }
        drawFrame(cornerFrame, left, top, 20, 0);
        drawFrame(cornerFrame, right, top, 24, 4);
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
                sideTransform = 4;
                sx += 129;
                sideAnchor = 20;
                bottomAnchor = 36;
                footAnchor = 20;
            }
            for (int yi = sy + 23; yi < bottom - 18; yi++) {
                drawFrame(77, sx, yi, sideAnchor, sideTransform);
            }
            drawFrame(78, sx, sy, sideAnchor, sideTransform);
            drawFrame(79, sx, bottom, bottomAnchor, sideTransform);
            drawFrame(85, sx, bottom, footAnchor, sideTransform);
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
            drawMap();
        } else if (gameMode == -2) {
            drawReward();
        } else if (gameMode == -3) {
            drawPanelScreen(false);
        } else if (gameMode == -4) {
            drawPanelScreen(true);
            drawCatchGame();
        } else if (gameMode == -5) {
            drawPanelScreen(true);
            drawSlotGame();
        } else if (gameMode == -6) {
            drawPanelScreen(true);
            drawSequenceGame();
        } else {
            int panelY = titleHeight();
            if (needsRedraw || isPaused) {
                drawBackgroundFill();
                drawBoardBorder(39, panelY);
            }
            graphics.setColor(0);
            graphics.fillRect(39, panelY, 129, 161);
            setClip(39, panelY, 129, 161);
            drawParticles(39, panelY, 0);
            if (!isPaused) {
                drawPieces(39, panelY);
            }
            drawParticles(39, panelY, 1);
            if (!isPaused && gameState != 2) {
                int arrowOff = 0;
                if (savedMisses % 280 <= 140 && gameState == 1) {
                    arrowOff = 1;
                }
                // The cursor frame is drawn 3 px up and left of the cell's top-left corner.
                drawFrame(92 + arrowOff, cursorCol * 16 + 1 + 39 - 3, boardCursorRow * 16 + 1 + panelY - 3, 20, 0);
            }
            if (gameState == 1 || needsRedraw) {
                int barY = panelY + 161 + 1 + 2;
                graphics.setColor(0);
                setClip(39, barY, 129, 12);
                graphics.fillRect(39, barY, 129, 11);
                setClip(39, barY, 129, 10);
                if (gameState == 1) {
                    drawSlots(39, barY + 2);
                }
                if (gameMode == 5) {
                    int topBar = panelY - 1 - 12 - 2;
                    graphics.setColor(0);
                    setClip(39, topBar, 129, 12);
                    graphics.fillRect(39, topBar, 129, 11);
                    setClip(39, topBar + 1, 129, 11);
                    if (gameState == 1) {
                        drawTopPreview(39, topBar + 2 - 7 - 1);
                    }
                }
            }
            setClip(0, 0, 208, 208);
            drawNumber(displayedScore, 166, panelY + 2, 24, false, true);
            if (gameMode == 4) {
                drawNumber(timeLimit / 1000, 41, panelY + 2, 20, false, false);
            }
            if ((gameMode == 0 || gameMode == 1 || gameMode == 5) && gameState == 1) {
                boolean blink = false;
                if (rowsLeft <= 5 && savedMisses % 200 <= 100) {
                    blink = true;
                }
                drawNumber(rowsLeft, 41, panelY + 2, 20, blink, false);
            }
            if (gameState == 0 && !isPaused) {
                graphics.setColor(slotColor(gameMode));
                if (adventureMode) {
                    if (selectedNode == 47) {
                        graphics.setColor(7829367);
                        drawText(1024, labels[46], 103, panelY + 80, 17);
                    } else {
                        drawText(1024, labels[gameMode + 39], 103, panelY + 80, 17);
                    }
                } else {
                    drawText(1024, labels[gameMode + 39], 103, panelY + 80, 33);
                    graphics.setColor(16759603);
                    if (gameMode != 4 && gameMode != 3) {
                        drawText(1024, levelLabel, 103, panelY + 80 + 18, 33);
                    }
                }
            }
            if (itemUseStep == 1) {
                int hintY = panelY + 80;
                drawFrame(122 + selectedEntry, 103, hintY, 3, 0);
                drawNumber(slotStates[49 + selectedEntry], 103, hintY, 20, false, false);
                drawFrame(10, 88, hintY, 10, 1);
                drawFrame(9, 118, hintY, 6, 1);
            }
            if (trophyBannerTimer > 0 && !isPaused && itemUseStep != 1) {
                graphics.setColor(16777215);
                int labelH;
                int labelY = 80 - ((labelH = frameHeight(trophyIcon)) + 3 + 18 >> 1) + panelY;
                drawFrame(trophyIcon, 103, labelY, 17, 0);
                drawText(8195, labels[trophyLabel], 103, labelY + labelH + 3, 17);
            }
            drawScorePopups(39, panelY);
        }
        if (isPaused) {
            drawDialog();
        }
        int leftIcon = -1;
        int rightIcon = -1;
        int softLeft = softKeyLeft;
        int softRight = softKeyRight;
        if (softKeyRight == 73) {
            rightIcon = 10;
            softRight = -1;
        }
        if (softKeyLeft == 77) {
            leftIcon = 94;
            softLeft = -1;
        }
        if (softKeyLeft == 79) {
            leftIcon = 95;
            softLeft = -1;
        }
        if (leftIcon > -1) {
            drawFrame(leftIcon, 6, 205, 36, 0);
        }
        if (rightIcon > -1) {
            drawFrame(rightIcon, 202, 205, 40, 0);
        }
        drawSoftKeys(softLeft, softRight);
        needsRedraw = false;
    }

    /**
     * Preview of the next row: column c appears once (c + 1) * baseDelay / 9 ms of the push
     * interval have passed, so all 8 are visible before it ends. With baseDelay 1800 a column
     * appears every 200 ms. Mode 1 shows the preview according to its move state instead.
     */
    private static void drawSlots(int x, int y) {
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 8; col++) {
                if ((baseDelay - phaseTimer > (col + 1) * (baseDelay / 9) && gameMode != 1
                        || gameMode == 1 && (pushOnNextMove && row == 0 || noMovesLeft && baseDelay - phaseTimer > (col + 1) * (baseDelay / 9))) && gameMode != 2) {
                    int frame;
                    if (rowsLeft == 0) {
                        frame = 87;
                    } else if (nextKinds[col] >= 6) {
                        frame = 122 + (nextKinds[col] - 6);
                        if (gameMode == 1 && noMovesLeft && !pushOnNextMove || row == 1) {
                            frame = 133 + (nextKinds[col] - 6);
                        }
                    } else {
                        frame = 157 + nextKinds[col];
                        if (gameMode == 1 && noMovesLeft && !pushOnNextMove || row == 1) {
                            frame = 163 + nextKinds[col];
                        }
                    }
                    drawFrame(frame, col * 16 + 1 + x, y, 20, 0);
                }
            }
            if (!pushOnNextMove || !noMovesLeft) {
                return;
            }
        }
    }

    private static void drawTopPreview(int x, int y) {
        for (int col = 0; col < 8; col++) {
            if (dropInterval - timeLimit > (col + 1) * (dropInterval / 9)) {
                drawFrame(157 + columnBuffer[col], col * 16 + 1 + x, y, 20, 0);
            }
        }
    }

    // Draws the digits from right to left with a small gap between digit groups; returns the left edge.
    private static int drawNumber(int value, int x, int y, int anchor, boolean highlight, boolean packed) {
        int totalWidth = 0;
        int shift = 0;
        byte count = 0;
        // Left and centre anchors measure the number first, because the digits are drawn leftwards
        // from the right edge.
        if (anchor == 20 || anchor == 17) {
            int digits = value;
            if (value != 0) {
                while (digits != 0) {
                    // A 4 px gap goes before every fourth digit from the right, grouping
                    // thousands: 12345 is drawn as 5, 4, 3, gap, 2, 1. The value must not be
                    // negative.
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
                    shift += frameWidth(glyph);
                }
            } else {
                // A lone zero is 9 px wide.
                shift = 9;
            }
            if (anchor == 20) {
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
                totalWidth -= frameWidth(glyph);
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

    /**
     * Advances the countdowns once per pushed row and picks the kinds of the next row. When the
     * flip countdown ends, gravity reverses and the game switches between mode 0 and mode 1 rules.
     */
    private static void tick() {
        int spawnColumn = -1;
        specialCountdown--;
        flipCountdown--;
        if (flipCountdown == 0) {
            dirDown = !dirDown;
            if (gameMode == 1) {
                boardChanged = false;
                gameMode = 0;
                setDelayParams(2000, 10, 1700);
                baseDelay = startDelay - rowsPushed * delayStep;
                if (baseDelay < minDelay) {
                    baseDelay = minDelay;
                }
                phaseTimer = baseDelay;
                modeFlipped = true;
            } else {
                boardChanged = true;
                gameMode = 1;
                setDelayParams(5000, 0, 100);
                baseDelay = startDelay - rowsPushed * delayStep;
                if (baseDelay < minDelay) {
                    baseDelay = minDelay;
                }
                phaseTimer = baseDelay;
                modeFlipped = false;
            }
            rollFlipInterval();
            slideByDirection();
        }
        if (specialCountdown == 0) {
            spawnColumn = randomInt() % 8;
            rollSpecialInterval();
        }
        for (int col = 0; col < 8; col++) {
            if (col == spawnColumn) {
                int kind;
                // Special roll. A roll of 0 makes a colour-clear special for one of the colours in
                // play. Any other roll r gives kind r + 11, which is frame 127 + r. With
                // specialKindLimit 9 the four outcomes (colour clear, 128, 129, 130) each have a 1
                // in 4 chance. Mode 1 rolls again whenever it would get frame 131, the one that
                // sets freezeTimer.
                do {
                    int roll;
                    if ((roll = randomInt() % (specialKindLimit - 5)) == 0) {
                        kind = randomInt() % colorCount + 6;
                    } else {
                        kind = roll + 5 + 6;
                    }
                    nextKinds[col] = (byte) kind;
                } while (gameMode == 1 && kind - 6 + 122 == 131);
            } else {
                byte above = blockPieces[col + 72];
                // A single roll decides each column. Below 20 the column copies the colour of the
                // piece now in row 9; 20..39 copies the left neighbour's new colour. Otherwise, or
                // when the copy is not a colour, it gets a random colour.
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
        for (int i = 0; i < 8; i++) {
            columnBuffer[i] = (byte) (randomInt() % colorCount);
        }
    }

    // Moves every piece one row along the current direction and adds the next row; ends the game when a piece would leave the board.
    private static void shiftColumns(boolean withSound) {
        if (dirDown) {
            // With dirDown set, everything moves up one row and the new row enters at the bottom:
            // row 9, posY 9 * 4096 = 36864. Otherwise everything moves down and the row enters at
            // row 0. A piece that would leave the board ends the round as a loss.
            for (int i = 0; i < 80; i++) {
                if (blockPieces[i] > -1) {
                    if (i - 8 < 0) {
                        gameState = 2;
                        phaseTimer = 1000;
                        resetFlags();
                        if (withSound) {
                            setSoundTrack(9, -1);
                        }
                        return;
                    }
                    blockPieces[i - 8] = blockPieces[i];
                    posY[blockPieces[i]] -= 4096;
                    blockPieces[i] = -1;
                }
            }
        } else {
            for (int i = 79; i >= 0; i--) {
                if (blockPieces[i] > -1) {
                    if (i + 8 > 79) {
                        gameState = 2;
                        phaseTimer = 1000;
                        resetFlags();
                        if (withSound) {
                            setSoundTrack(9, -1);
                        }
                        return;
                    }
                    blockPieces[i + 8] = blockPieces[i];
                    posY[blockPieces[i]] += 4096;
                    blockPieces[i] = -1;
                }
            }
        }
        if (withSound) {
            setSoundTrack(4, -1);
        }
        byte src = 0;
        byte dst = 0;
        // A -1 in nextKinds leaves that column empty, and dst counts only the pieces actually
        // added. Mode 2 builds its preset boards this way, one row per call.
        for (byte slot = pieceCount; slot < pieceCount + 8; slot++) {
            if (nextKinds[src] > -1) {
                byte target = (byte) (pieceCount + dst);
                blockKinds[target] = nextKinds[src];
                blockDirs[target] = 0;
                posX[target] = src << 12;
                if (dirDown) {
                    posY[target] = 36864;
                    blockPieces[src + 72] = target;
                } else {
                    posY[target] = 0;
                    blockPieces[src] = target;
                }
                dst++;
            }
            src++;
        }
        pieceCount += dst;
        // pieceCount is a byte; the clamp keeps it at the 80 board cells.
        if (pieceCount > 80) {
            pieceCount = 80;
        }
    }

    /**
     * Mode 5 drop. Does nothing while the entry row is occupied. The new pieces start one row
     * outside the board with the falling flag set and no board cell, so adjustVertical drops them
     * in.
     */
    private static void spawnRow() {
        if (dirDown) {
            for (int i = 0; i < 8; i++) {
                if (blockPieces[i] > -1) {
                    return;
                }
            }
        } else {
            for (int i = 0; i < 8; i++) {
                if (blockPieces[i + 72] > -1) {
                    return;
                }
            }
        }
        byte src = 0;
        byte dst = 0;
        for (byte slot = pieceCount; slot < pieceCount + 8; slot++) {
            if (columnBuffer[src] > -1) {
                byte target = (byte) (pieceCount + dst);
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
        pieceCount += dst;
        if (pieceCount > 80) {
            pieceCount = 80;
        }
    }

    /**
     * The start phase is over, so play begins with the first push interval. Mode 5 drops a row
     * every two push intervals.
     */
    private static void checkStart() {
        if (phaseTimer == 0) {
            gameState = 1;
            baseDelay = startDelay;
            phaseTimer = startDelay;
            if (gameMode == 5) {
                dropInterval = phaseTimer * 2;
                timeLimit = dropInterval;
            }
            checkSelectionMatch();
        }
    }

    /**
     * Asks for a name of up to 8 characters, stores the score, then leaves for the score page.
     */
    private static void enterHighScore(int id, int score, boolean adventureEnd) {
        insertScore(id, editString(labels[102], "", 103, 8), score, 0, 0, null);
        setSelection(5);
        if (adventureEnd) {
            scoreCategory = 6;
            confirmShown = false;
        } else {
            scoreCategory = gameMode;
            confirmShown = true;
        }
        if (adventureMode && !adventureEnd) {
            exiting = true;
            return;
        }
        requestMenuExit();
    }

    /**
     * An adventure win unlocks the mode (-1 becomes 0). A free-play win raises the highest level
     * only when it was won on the highest level reached, up to levelTotal - 1.
     */
    private static void reportResult(int slot, int kind) {
        if (adventureMode && slotStates[slot] == -1) {
            slotStates[slot] = 0;
        }
        if (!adventureMode && levelIndex == slotStates[slot] && slotStates[slot] < levelTotal(kind) - 1) {
            slotStates[slot]++;
            saveProgress();
        }
    }

    /**
     * Checks whether any move is left, meaning a group of 3 or more. A lone special counts as 1
     * here, so it does not count as a move.
     */
    private static void scanForMatches() {
        noMovesLeft = false;
        boolean foundGroup = false;
        for (int i = 0; i < 10 * 8; i++) {
            byte col = (byte) (i % 8); // X位置
            byte row = (byte) (i / 8); // Y位置
            if (hasPieceAt(col, row)) {
                if (countConnected(col, row, true) >= 3) {
                    // 上下左右三つ消し以上の場合
                    foundGroup = true;
                    break;
                }
            }
        }

        // With no move left, mode 1 waits for the next row push (at once when no rows are left);
        // every other mode ends the round lost.
        if (!foundGroup) {
            if (gameMode == 1) {
                noMovesLeft = true;
                if (rowsLeft == 0) {
                    // 残り0なら即時実行
                    phaseTimer = 0;
                }
                return;
            }
            gameState = 2;
            phaseTimer = 1000;
            resetFlags();
        }
    }

    /**
     * Pushes a new row when its timer has run out, or at once when a push was requested. In mode 1
     * the trigger is a finished round of moves, or running out of moves when the timer ends. Rows
     * are never pushed while pieces move, and never in mode 2.
     */
    private static void pushRowWhenDue() {
        // アニメーション中と移動中は処理しない
        if ((gameMode == 1 && (roundFinished || phaseTimer == 0 && noMovesLeft) || gameMode != 1 && phaseTimer == 0)
                && !piecesSliding && !piecesFalling && gameMode != 2
                || pushRequested && gameMode != 2 && !piecesSliding && !piecesFalling) {
            boolean increment = true;
            if (gameMode == 4) {
                // 最上段にブロックがある間は進行しない
                for (int x = 0; x < 8; x++) {
                    if (blockPieces[x] > -1) {
                        increment = false;
                    }
                }
            }

            if (increment) {
                rowsPushed++;
                rowsLeft--;

                // Running rowsLeft past 0 wins the round in modes 0, 1 and 5; the 2500 ms phase is
                // the end animation. Pieces in the top row at that moment set isAnimating, which
                // is checked for a trophy.
                if ((gameMode == 0 || gameMode == 1 || gameMode == 5) && rowsLeft == -1) {
                    // 天井に到達しゲームオーバー
                    gameState = 2;
                    phaseTimer = 2500;
                    if (!adventureMode) {
                        advanceToNextLevel = true;
                    }
                    roundWon = true;

                    if (adventureMode && dirDown) {
                        for (int x = 0; x < 8; x++) {
                            if (blockPieces[x] > -1) {
                                isAnimating = true;
                            }
                        }
                    }
                    return;
                }

                if (gameMode == 1 && noMovesLeft) {
                    pushOnNextMove = false;
                    boardChanged = true;
                    noMovesLeft = false;
                }

                // Each pushed row shortens the push interval by delayStep ms, down to minDelay.
                baseDelay = startDelay - rowsPushed * delayStep;
                if (baseDelay < minDelay) {
                    baseDelay = minDelay;
                }
                phaseTimer = baseDelay;

                // Colours are added as rows are pushed, and each new colour needs more rows. With
                // divisor 10 and 3 starting colours, the 4th arrives at 10 rows, the 5th at 20 and
                // the 6th at 30, up to maxColorCount.
                int divisor = colorRampDivisor * (colorCount - startColorCount + 1);
                colorCount += (rowsPushed / divisor);
                if (colorCount > maxColorCount) {
                    colorCount = maxColorCount;
                }

                shiftColumns(true);

                if (options[27] > 0) {
                    // 進行時にカーソル位置を動かす
                    if (dirDown) {
                        boardCursorRow--;
                    } else {
                        boardCursorRow++;
                    }

                    if (boardCursorRow > 9) {
                        boardCursorRow = 9;
                    }
                    if (boardCursorRow < 0) {
                        boardCursorRow = 0;
                    }
                }

                tick();
                checkSelectionMatch();

                if (gameMode == 1) {
                    roundFinished = false;
                }
            }
        }
    }

    /**
     * Mode 5: once the drop timer runs out and nothing moves, a new row drops and the one after it
     * is chosen. The interval shrinks with the rows pushed, down to twice minDelay.
     */
    private static void prepareNextDrop() {
        if (timeLimit == 0 && !piecesSliding && !piecesFalling) {
            dropInterval = (startDelay - rowsPushed * delayStep) * 2;
            if (dropInterval < minDelay * 2) {
                dropInterval = minDelay * 2;
            }
            timeLimit = dropInterval;
            spawnRow();
            fillRandomSlots();
        }
    }

    private static boolean hasPieceAt(byte col, byte row) {
        if (col < 0 || col >= 8 || row < 0 || row >= 10) {
            return false;
        }
        return blockPieces[col + row * 8] > -1;
    }

    /**
     * Flood fill from (col, row) over the four neighbours. In cellSlot, -1 is unvisited, 0 found
     * but not yet expanded, and 1 expanded. Returns the group size. A special started with
     * sameKindOnly counts as 1 and records its cell in specialCol/specialRow. Without sameKindOnly
     * any occupied neighbour joins.
     */
    private static int countConnected(byte col, byte row, boolean sameKindOnly) {
        int found = 0;
        int maxCells = 10 * 8;
        for (int i = 0; i < maxCells; i++) {
            cellSlot[i] = -1;
        }

        byte groupKind = blockKinds[blockPieces[col + row * 8]];

        cellSlot[col + row * 8] = 0;

        if (groupKind >= 6 && sameKindOnly) {
            specialCol = col;
            specialRow = row;
            return 1;
        }

        while (true) {
            boolean shouldContinue = false;

            for (int i = 0; i < maxCells; i++) {
                if (cellSlot[i] == 0) {
                    boolean changed = markMatchingNeighbours(i, groupKind, sameKindOnly);

                    if (!shouldContinue) {
                        if (changed) shouldContinue = true;
                    }

                    cellSlot[i] = 1;
                    found++;
                }
            }

            if (!shouldContinue) {
                break;
            }
        }

        return found;
    }

    /**
     * 指定位置の周辺を調べて連鎖ブロックをフラグを付ける
     */
    private static boolean markMatchingNeighbours(int index, byte groupKind, boolean sameKindOnly) {
        boolean updated = false;
        int gridSize = 8;
        int limit = 10 * gridSize;

        // 上、下、右、左
        for (int dir = 0; dir < 4; dir++) {
            int nextIndex = 0;
            boolean validMove = false;

            switch (dir) {
                case 0:
                    nextIndex = index - gridSize; // UP
                    validMove = nextIndex >= 0;
                    break;
                case 1:
                    nextIndex = index + gridSize; // DOWN
                    validMove = nextIndex < limit;
                    break;
                case 2:
                    nextIndex = index + 1; // RIGHT
                    // The % checks stop a move from wrapping from one row's end to the next row's
                    // start.
                    validMove = nextIndex % gridSize != 0 && nextIndex < limit;
                    break;
                case 3:
                    nextIndex = index - 1; // LEFT
                    validMove = nextIndex % gridSize != (gridSize - 1) && nextIndex >= 0;
                    break;
            }

            if (validMove) {
                if (cellSlot[nextIndex] >= 0) continue;
                if (blockPieces[nextIndex] <= -1) continue;

                // 現在のブロックと同じ色？（または種類を問わない場合）
                if (blockKinds[blockPieces[nextIndex]] == groupKind || !sameKindOnly) {
                    cellSlot[nextIndex] = 0;
                    updated = true;
                }
            }
        }
        return updated;
    }

    /**
     * Removes every marked cell with the given particle effect and returns how many pieces went.
     * The special at specialCol/specialRow fires: its area is marked and removed recursively. The
     * loop then stops, because markSpecialArea has replaced the marks. Other specials inside a
     * cleared area are removed without firing.
     */
    private static int removeMarkedBlocks(int effect) {
        int total = 0;
        for (int i = 0; i < 10 * 8; i++) {
            if (cellSlot[i] > -1) {
                byte baseType = blockKinds[blockPieces[i]];
                removePieceAt(i, effect);
                total++;
                if (baseType >= 6) {
                    byte col = (byte) (i % 8);
                    byte row = (byte) (i / 8);
                    if (col == specialCol && row == specialRow) {
                        int specialType = baseType;
                        specialType -= 6;
                        specialType += 122;
                        if (specialType == 131) {
                            // Frame 131 stops the row timer for 3 s and frame 132 shuffles the
                            // board. Neither clears any other cell.
                            setSoundTrack(10, -1);
                            freezeTimer = 3000;
                            break;
                        }
                        if (specialType == 132) {
                            setSoundTrack(6, -1);
                            shuffleTimer = 600;
                            swapBlocksPairwise();
                            break;
                        }
                        if (specialType == 129 || specialType == 130) {
                            setSoundTrack(8, -1);
                        }
                        // Colour clears and the radius blast (frames 128 and below) first copy the
                        // board's kinds into marks and remove the area with effect -1. Afterwards
                        // only the marks of cells that were actually emptied are kept; drawPieces
                        // plays those as the blast wave.
                        if (specialType <= 128) {
                            setSoundTrack(9, -1);
                            blastTimer = 550;
                            for (int k = 0; k < 10 * 8; k++) {
                                if (blockPieces[k] > -1) {
                                    marks[k] = blockKinds[blockPieces[k]];
                                } else {
                                    marks[k] = -1;
                                }
                            }
                        }
                        int chainEffect = 2;
                        if (specialType <= 128) {
                            chainEffect = -1;
                        }
                        markSpecialArea(specialType, col, row);
                        total += removeMarkedBlocks(chainEffect);
                        if (specialType <= 128) {
                            for (int k = 0; k < 10 * 8; k++) {
                                if (blockPieces[k] > -1 || marks[k] <= -1) {
                                    marks[k] = -1;
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }

        // The removal leaves holes; gravity runs on the next board update.
        gravityPending = true;
        return total;
    }

    /**
     * ブロックを二つずつ組にして種類と状態を入れ替える
     */
    private static void swapBlocksPairwise() {
        for (int x = 0; x < 10 * 8; x++) {
            cellSlot[x] = -1;
        }

        for (byte cell = 0; cell < 10 * 8; cell++) {
            if (blockPieces[cell] >= 0 && cellSlot[cell] == -1) {
                boolean swapped = false;
                byte partner = 0;
                while (partner < 10 * 8) {
                    if (blockPieces[partner] < 0 || cellSlot[partner] != -1 || partner == cell) {
                        partner++;
                        continue;
                    }
                    // Pieces stay in their cells and swap kind and flags. cellSlot keeps each
                    // cell's partner so drawPieces can slide the pieces in from there while
                    // shuffleTimer runs down.
                    cellSlot[cell] = partner;
                    cellSlot[partner] = cell;

                    byte piece = blockPieces[cell];
                    byte partnerPiece = blockPieces[partner];
                    byte savedKind = blockKinds[piece];
                    blockKinds[piece] = blockKinds[partnerPiece];
                    blockKinds[partnerPiece] = savedKind;

                    byte savedDirs = blockDirs[piece];
                    blockDirs[piece] = blockDirs[partnerPiece];
                    blockDirs[partnerPiece] = savedDirs;
                    swapped = true;
                    break;
                }
                if (!swapped) {
                    // 相手がいない場合は自分自身
                    cellSlot[cell] = cell;
                }
            }
        }
    }

    /**
     * 特殊ブロックの効果範囲に印を付ける
     */
    private static void markSpecialArea(int specialType, byte col, byte row) {
        int i, j;

        for (i = 0; i < 10 * 8; i++) {
            cellSlot[i] = -1;
        }

        switch (specialType) {
            case 122:
            case 123:
            case 124:
            case 125:
            case 126:
            case 127:
                // 色消し
                byte kind = (byte) (specialType - 122);
                for (i = 0; i < 10 * 8; i++) {
                    if (blockPieces[i] >= 0
                            && blockKinds[blockPieces[i]] == kind) {
                        cellSlot[i] = 1;
                    }
                }
                break;
            case 128:
                // 中心から半径3マス以内の消し
                for (i = 0; i < 10 * 8; i++) {
                    if (blockPieces[i] < 0) {
                        continue;
                    }
                    j = i % 8;
                    int k = i / 8;
                    // Marks every occupied cell within distance 3 of the centre: d² ≤ 9. So an
                    // offset of (3, 0) is included, but (2, 3), with d² = 13, is not.
                    if ((j - col) * (j - col) + (k - row) * (k - row) <= 9) {
                        cellSlot[i] = 1;
                    }
                }
                break;
            case 129:
                // 横一列の消し
                for (i = 0; i < 10 * 8; i++) {
                    if (blockPieces[i] < 0) {
                        continue;
                    }
                    if (i / 8 == row) {
                        cellSlot[i] = 1;
                    }
                }
                break;
            case 130:
                // 縦一列と横一列の消し
                for (i = 0; i < 10 * 8; i++) {
                    if (blockPieces[i] < 0) {
                        continue;
                    }
                    j = i % 8;
                    if (j == col
                            || i / 8 == row) {
                        cellSlot[i] = 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 滑り落ちていく演算
     */
    private static void slideByDirection() {
        // Lifts every piece that has an empty cell on its gravity side off the board and flags it
        // falling. The scan starts from the gravity side, so a lifted piece leaves a hole for the
        // piece behind it and whole stacks above a gap fall together.
        gravityPending = false;
        int i;
        if (dirDown) {
            // ▽
            for (i = 10 * 8 - 1; i >= 0; i--) {
                if (blockPieces[i] <= -1) {
                    continue;
                }
                if (i + 8 >= 10 * 8) {
                    continue;
                }
                if (blockPieces[i + 8] == -1) {
                    addFlag(blockPieces[i], 1);
                    blockPieces[i] = -1;
                    piecesFalling = true;
                }
            }
        } else {
            // ▲
            // 上から調べる
            for (i = 0; i <= 10 * 8 - 1; i++) {
                if (blockPieces[i] <= -1) {
                    continue;
                }
                if (i - 8 < 0) {
                    continue;
                }
                if (blockPieces[i - 8] == -1) {
                    addFlag(blockPieces[i], 1);
                    blockPieces[i] = -1;
                    piecesFalling = true;
                }
            }
        }

        // Side pushing is checked once the falling pieces have landed.
        sidePushPending = true;
    }

    // 端の行で隣が空いているブロックを横に移動させる
    // 上は⇒下は⇐
    private static void pushPieceAside() {
        sidePushPending = false;

        int i, k, startCell = 0, end;
        if (dirDown) {
            // ▽
            startCell = 8 * 9;
        }
        // Checks columns 0..2 of the edge row for a piece with an empty cell to its right, then
        // columns 7..5 for one with an empty cell to its left. Only the first piece found is
        // pushed.
        end = startCell + 4 - 1;
        for (i = startCell; i < end; i++) {
            if (blockPieces[i] <= -1) {
                continue;
            }
            if (blockPieces[i + 1] == -1) {
                // →
                ejectPiece(i, 2);
                return;
            }
        }
        startCell = 8 - 1;
        if (dirDown) {
            // ▽
            startCell = 8 * 10 - 1;
        }
        end = startCell - 4 + 1;
        for (k = startCell; k > end; k--) {
            if (blockPieces[k] <= -1) {
                continue;
            }
            if (blockPieces[k - 1] == -1) {
                // ←
                ejectPiece(k, 4);
                return;
            }
        }
    }

    /**
     * Lifts the whole group connected to the piece, of any kind, off the board and flags it
     * sliding in direction 2 (right) or 4 (left).
     */
    private static void ejectPiece(int startIndex, int direction) {
        int col, row, n;
        row = startIndex / 8;
        col = startIndex % 8;

        // フラグ付け
        countConnected((byte) col, (byte) row, false);

        for (n = 0; n < 10 * 8; n++) {
            // 繋がっている物を盤面から外して移動扱いにする
            if (cellSlot[n] > -1) {
                addFlag(blockPieces[n], (byte) direction);
                blockPieces[n] = -1;
            }
        }

        // 横移動
        piecesSliding = true;
        sidePushPending = true;
    }

    // 縦移動
    private static void adjustVertical() {
        // Moves falling pieces 60 units per ms, about 68 ms per cell, and lands them. Pieces are
        // sorted so the one nearest its landing side moves first, letting the pieces behind stop
        // on it in the same frame. Nothing falls while anything slides.
        if (piecesSliding) {
            return;
        }
        piecesFalling = false;

        byte i, x, moveCount = 0;
        boolean moved = false;
        for (i = 0; i < pieceCount; i++) {
            if (hasFlag(i, 1)) {
                // 縦移動する物
                cellSlot[moveCount] = i;
                moveCount++;
            }
        }

        int sortOrder = 0;
        if (!dirDown) {
            // ▲
            sortOrder = 3;
        }
        quickSortTiles(0, moveCount, sortOrder);

        // 捕まえている物だけ動かす
        for (x = 0; x < moveCount; x++) {
            byte moveIndex = cellSlot[x];
            boolean noPieceHit = true;
            int y;

            // この移動中は横移動演算対象無し
            piecesFalling = true;

            if (dirDown) {
                // ▽
                posY[moveIndex] += 60 * deltaTime;
            } else {
                posY[moveIndex] -= 60 * deltaTime;
            }

            int px = posX[moveIndex] / 4096;
            int py = posY[moveIndex] / 4096;
            if (dirDown) {
                // ▽
                for (y = 1; y <= py + 1; y++) {
                    if (y >= 10) {
                        break;
                    }
                    if (blockPieces[px + y * 8] > -1) {
                        placePiece(moveIndex, px, y - 1);
                        moved = true;
                        noPieceHit = false;
                        break;
                    }
                }
                if (noPieceHit && py >= 10 - 1) {
                    placePiece(moveIndex, px, 10 - 1);
                    moved = true;
                }
            } else {
                // ▲
                for (y = 8; y >= py; y--) {
                    if (y < 0) {
                        break;
                    }
                    if (blockPieces[px + y * 8] > -1) {
                        placePiece(moveIndex, px, y + 1);
                        moved = true;
                        noPieceHit = false;
                        break;
                    }
                }
                if (noPieceHit && py <= 0) {
                    placePiece(moveIndex, px, 0);
                    moved = true;
                }
            }
        }
        // 何か動いてたら連鎖チェック
        if (moved) {
            checkSelectionMatch();
        }
    }

    // 0:Y降順 1:X昇順 2:X降順 3:Y昇順 で並べ替える
    private static void quickSortTiles(int left, int right, int order) {
        // Sorts cellSlot[left..right) by position, with right exclusive; the first element is the
        // pivot.
        if (right > left + 1) {
            int i = left + 1;
            int upper = right;
            int pivot = 0;
            if (order == 0 || order == 3) {
                pivot = posY[cellSlot[left]];
            } else {
                pivot = posX[cellSlot[left]];
            }
            while (i < upper) {
                if (order == 0 && posY[cellSlot[i]] >= pivot || order == 1
                        && posX[cellSlot[i]] <= pivot || order == 2
                        && posX[cellSlot[i]] >= pivot || order == 3 && posY[cellSlot[i]] <= pivot) {
                    i++;
                } else {
                    upper--;
                    swapTiles(i, upper);
                }
            }
            i--;
            swapTiles(i, left);
            quickSortTiles(left, i, order);
            quickSortTiles(upper, right, order);
        }
    }

    private static void swapTiles(int firstSlot, int secondSlot) {
        byte tempSlot = cellSlot[firstSlot];
        cellSlot[firstSlot] = cellSlot[secondSlot];
        cellSlot[secondSlot] = tempSlot;
    }

    // 横移動
    private static void adjustHorizontal() {
        // Slides the flagged pieces towards the centre at 60 units per ms. All sliding pieces
        // share one final column shift, the largest one found, so a group moves as one piece.
        // Rightward pieces stop against a piece or at column 3, leftward ones at column 4.
        piecesSliding = false;
        if (piecesFalling) {
            return;
        }

        byte x, moveCount = 0;
        boolean moved = false;

        int sortOrder = 1;
        for (x = 0; x < pieceCount; x++) {
            if (hasFlag(x, 2) || hasFlag(x, 4)) {
                // 横移動する物
                cellSlot[moveCount] = x;
                moveCount++;

                if (hasFlag(x, 2)) {
                    // 右
                    sortOrder = 2;
                }
            }
        }

        quickSortTiles(0, moveCount, sortOrder);

        int colShift;
        int bestColShift = 0;
        // 捕まえている物だけ動かす
        for (x = 0; x < moveCount; x++) {
            colShift = 0;
            byte moveIndex = cellSlot[x];
            int col;

            if (hasFlag(moveIndex, 2)) {
                // 右

                // この移動中は縦移動演算対象無し
                piecesSliding = true;

                posX[moveIndex] += 60 * deltaTime;

                int px = posX[moveIndex] / 4096;
                int py = posY[moveIndex] / 4096;
                colShift = px + 1;
                if (colShift > 4) {
                    // はみだし防止
                    colShift = 4;
                }
                for (col = 1; col <= colShift; col++) {
                    if (blockPieces[col + py * 8] <= -1) {
                        continue;
                    }
                    colShift = col - 1 - px;
                    if (absoluteValue(colShift) > absoluteValue(bestColShift)) {
                        bestColShift = colShift;
                    }// 移動量の大きい方を優先
                    moved = true;
                    break;
                }
                if (posX[moveIndex] > 12288) {
                    // 3マス目を越えると端に届いてる
                    colShift = 3 - px;
                    if (absoluteValue(colShift) > absoluteValue(bestColShift)) {
                        bestColShift = colShift;
                    }
                    moved = true;
                }
            } else if (hasFlag(moveIndex, 4)) {
                // 左

                // この移動中は縦移動演算対象無し
                piecesSliding = true;

                posX[moveIndex] -= 60 * deltaTime;

                int px = posX[moveIndex] / 4096;
                int py = posY[moveIndex] / 4096;

                colShift = px;
                if (colShift < 4) {
                    // はみだし防止
                    colShift = 4;
                }
                for (col = 6; col >= colShift; col--) {
                    if (blockPieces[col + py * 8] <= -1) {
                        continue;
                    }
                    colShift = col + 1 - px;
                    if (absoluteValue(colShift) > absoluteValue(bestColShift)) {
                        bestColShift = colShift;
                    }// 移動量の大きい方を優先
                    moved = true;
                    break;
                }
                if (posX[moveIndex] < 16384) {
                    // 4マス目を越えると端に届いてる
                    colShift = 4 - px;
                    if (absoluteValue(colShift) > absoluteValue(bestColShift)) {
                        bestColShift = colShift;
                    }
                    moved = true;
                }
            }
        }
        // 何か動いてたら連鎖チェック
        if (moved) {
            // 座標確定処理
            moveTilesBy(bestColShift);
            checkSelectionMatch();
        }
    }

    private static void moveTilesBy(int move) {
        byte i;
        int x, y;
        for (i = 0; i < pieceCount; i++) {
            if (hasFlag(i, 2) || hasFlag(i, 4)) {
                x = posX[i] / 4096;
                y = posY[i] / 4096;

                placePiece(i, x + move, y);
            }
        }
    }

    private static void placePiece(byte idx, int px, int py) {
        posX[idx] = px << 12;
        posY[idx] = py << 12;
        blockPieces[px + py * 8] = idx;

        clearFlag(idx, 1);
        clearFlag(idx, 2);
        clearFlag(idx, 4);
    }

    /**
     * Recomputes the highlight (flag 8) for the group under the cursor: groups of 3 or more, and
     * for a special its whole effect area as well. Only runs during play.
     */
    private static void checkSelectionMatch() {
        if (gameState != 1) {
            return;
        }
        int C;
        for (C = 0; C < pieceCount; C++) {
            clearFlag((byte) C, 8);
        }
        if (hasPieceAt(cursorCol, boardCursorRow)) {
            int matchCount = countConnected(cursorCol, boardCursorRow, true);
            byte blockColorType = blockKinds[blockPieces[cursorCol + boardCursorRow * 8]];
            if (matchCount >= 3 || blockColorType >= 6) {
                markMatchedTiles();
            }
            if (blockColorType >= 6) {
                int specialType = blockColorType;
                specialType -= 6;
                specialType += 122;
                markSpecialArea(specialType, cursorCol, boardCursorRow);
                markMatchedTiles();
            }
            lastMatchSize = (byte) matchCount;
        }
    }

    private static void markMatchedTiles() {
        int B;
        for (B = 0; B < 10 * 8; B++) {
            if (cellSlot[B] > -1) {
                addFlag(blockPieces[B], 8);
            }
        }
    }

    /**
     * The bit is added only when it is clear, so += acts as a bitwise OR here, just as -= in
     * clearFlag acts as AND NOT.
     */
    private static void addFlag(int i, int mask) {
        if ((blockDirs[i] & mask) == 0) {
            blockDirs[i] += mask;
        }
    }

    private static void clearFlag(int i, int mask) {
        if ((blockDirs[i] & mask) != 0) {
            blockDirs[i] -= mask;
        }
    }

    private static void resetFlags() {
        for (int i = 0; i < pieceCount; i++) {
            clearFlag(i, 8);
        }
    }

    private static boolean hasFlag(int i, int mask) {
        boolean result = false;
        if ((blockDirs[i] & mask) != 0) {
            result = true;
        }
        return result;
    }

    private static void rollSpecialInterval() {
        // The interval is uniform over min..max rows, inclusive.
        int range = (maxSpecialInterval - minSpecialInterval + 1);
        specialCountdown = (randomInt() % range) + minSpecialInterval;
    }

    private static void rollFlipInterval() {
        // A minimum of -1 disables flips (999999 rows).
        if (minFlipInterval != -1) {
            int range = (maxFlipInterval - minFlipInterval) + 1;
            flipCountdown = randomInt() % range + minFlipInterval;
        } else {
            flipCountdown = 999999;
        }
    }

    private static void advanceCursor() {
        captured = false;
        tryShowHint();
        needsRedraw = true;
        if (selectedNode == 46) {
            if (allowMore) {
                selectedNode++;
            } else {
                showDialog(labels[67], 0, false);
            }
            return;
        }

        selectedNode++;
        if (selectedNode > lastUnlocked) {
            selectedNode = lastUnlocked;
        }

        if (slotStates[selectedNode] == 1 && getNodeKind(selectedNode) == -1) {
            selectedNode++;
        }
    }

    /**
     * Trophy checks run on every map progress update; awardTrophy reacts only to slots not yet
     * won, except slots 2..5.
     */
    private static void checkAchievements() {
        if (slotStates[48] > 40)
            awardTrophy(0, 167, 0);

        if (slotStates[48] > 80)
            awardTrophy(1, 168, 0);

        boolean allMiniGamesWon = true;

        for (int i = 0; i < 3; ++i)
            if (slotStates[60 + i] <= 0)
                allMiniGamesWon = false;

        if (allMiniGamesWon)
            awardTrophy(6, 173, 0);

        if (moves <= puzzlePar && moves > 0)
            awardTrophy(7, 174, 0);

        if (canMove)
            awardTrophy(9, 176, 0);

        if (isAnimating)
            awardTrophy(10, 177, 0);

        boolean fullOfDistinctItems = true;

        for (int i = 0; i < ITEM_KIND_COUNT; ++i)
            if (slotStates[49 + i] > 1)
                fullOfDistinctItems = false;

        if (sumCounters() < levelRequirements[0])
            fullOfDistinctItems = false;

        if (fullOfDistinctItems)
            awardTrophy(11, 178, 0);

        if (accuracy == 100)
            awardTrophy(12, 179, 0);

        boolean modeThreeBought = true;

        if (slotStates[modeLevelsEnd - 3] == -1)
            modeThreeBought = false;

        if (modeThreeBought)
            awardTrophy(21, 188, 0);

        boolean modeFourBought = true;

        if (slotStates[modeLevelsEnd - 2] == -1)
            modeFourBought = false;

        if (modeFourBought)
            awardTrophy(22, 189, 0);

        if (gatesOpened > 0)
            awardTrophy(13, 180, 0);

        if (gatesOpened > 1)
            awardTrophy(15, 182, 0);

        if (gatesOpened > 2)
            awardTrophy(17, 184, 0);

        int finalAchievementSlot;
        boolean regionDone;
        if (slotStates[47] == 1)
        {
            finalAchievementSlot = trophyFlagsEnd - 23 + 8;

            if (slotStates[finalAchievementSlot] == 0)
            {
                eventPhase = 1;
                spawnTimer = 0;
                burstCount = 0;
            }

            awardTrophy(8, 175, 1);
        }

        int regionStart = 0;
        int end = 0;
        int count = 0;

        // Regions are split by gate nodes, and a region is done when every level node in it is
        // non-zero. In the last region the finished non-gate nodes are also counted, and 10 of
        // them allow node 47.
        for (int i = 0; i < 4; ++i) {
            regionDone = true;
            int startOffset = 0;

            if (i > 0)
                startOffset = 1;

            for (int j = regionStart + startOffset; j < 48; ++j) {
                int nodeMode = getNodeKind(j);

                end = j;

                if (nodeMode == -1 || (j >= 47)) {
                    break;
                }
            }

            for (int j = regionStart; j <= end; ++j) {
                int nodeMode = getNodeKind(j);

                if (nodeMode != -2 && nodeMode != -3) {
                    if (slotStates[j] == 0) {
                        regionDone = false;
                    } else if ((i != 3) || (nodeMode == -1)) {
                    } else
                        ++count;
                }
            }

            if (regionDone) {
                if (i == 0)
                    awardTrophy(14, 181, 2);

                if (i == 1)
                    awardTrophy(16, 183, 2);

                if (i == 2)
                    awardTrophy(18, 185, 2);

                if (i == 3)
                    awardTrophy(20, 187, 2);
            }

            regionStart = end;
        }

        if (count >= 10) {
            allowMore = true;
            showMessageOnce(66, -1);
            awardTrophy(19, 186, -1);
        }
    }
    
    private static void drawRewardFlights(int xe, int ye) {
        int flightTime;
        int starsWon;
        int coinsWon;
        if (captured)
        {
            starsWon = starCount - leftBarBase;
            coinsWon = slotStates[48] - rightBarBase;
            prevLeftBarCount = leftBarCount;
            prevRightBarCount = rightBarCount;
            leftBarCount = 0;
            rightBarCount = 0;

            for (int i = 0; i < starsWon + coinsWon; ++i)
            {
                // flightTime runs at twice the transfer time, and a flight lasts 2000 of it, so
                // each flight takes one second. With 3 flights they start 250 ms apart.
                flightTime = (transferProgress - i * (1000 / (( starsWon + coinsWon ) + 1 ))) << 1;

                if (i < starsWon)
                {
                    if (flightTime > 0 && flightTime < 2000)
                    {
                        drawOrbit(106, 6, xe - 6, ye, starIconX, starIconY, flightTime, 2000, i, 6);

                    } else
                    if (flightTime > 0)
                        ++leftBarCount;

                } else
                    if (flightTime > 0 && flightTime < 2000)
                {
                    drawOrbit(3, 10, xe + 6, ye, coinIconX, coinIconY, flightTime, 2000, i, 6);

                } else
                    if (flightTime > 0)
                    ++rightBarCount;

                if (i == ( starsWon + coinsWon ) - 1 && flightTime >= 2000)
                    transferProgress = 2000;
            }

            if (leftBarCount > prevLeftBarCount)
                sparkTimer = 60;

            if (rightBarCount > prevRightBarCount)
                coinFlashTimer = 60;
        }
    }

    /**
     * Flies a sprite from (xe, ye) to (xmi, ymi) along a bent path. orbitSeed sets the bend's
     * direction, and its size follows half a sine wave over the flight, at most 2600 * 16384 /
     * 1125000, about 37 px. Progress is a 16.16 fraction.
     */
    private static void drawOrbit(int baseFrame, int anchor, int xe, int ye, int xmi, int ymi, int flightTime, int flightDuration, int orbitSeed, int frameCount) {
        int index = orbitSeed * 70 % 512;
        int sideX = sineTable[index];
        int sideY = sineTable[index + 128 > 511 ? index + 128 - 512 : index + 128];

        int radius = 3600 - 1000;
        sideX *= radius;
        sideX >>= 14;
        sideY *= radius;
        sideY >>= 14;

        int bulge = sineTable[(flightTime << 16) / flightDuration * 255 >> 16 & 0xff];

        int xv = (sideX * bulge) / 1125000;
        int yv = (sideY * bulge) / 1125000;

        int progress = (flightTime << 16) / flightDuration;

        xe = xv + ((xmi - xe) * progress >> 16) + xe;
        ye = yv + ((ymi - ye) * progress >> 16) + ye;
        drawFrame(baseFrame + (currentTime + (200 * orbitSeed)) / 90 % frameCount, xe, ye, anchor, 0);
    }

    private static void drawHud() {
        boolean highlight = false;
        int coinsShown = slotStates[48];
        int starsShown = starCount;

        boolean inMiniGame = false;

        if ((gameMode == -4) || (gameMode == -5) || (gameMode == -6))
            inMiniGame = true;

        if (inMiniGame)
            coinsShown = miniGameCoins;

        if (captured && !inMiniGame) {
          coinsShown = (rightBarBase) + rightBarCount;
          starsShown = (leftBarBase) + (leftBarCount);
        }

        if (rewardFlightActive)
            starsShown = leftBarBase + (leftBarCount);

        coinsShown *= 10;

        if (coinFlashTimer > 0 && !rewardFlightActive)
            highlight = true;

        coinIconX = drawNumber(coinsShown, 204, 4, 24, highlight, false) - 2;
        coinIconY = 9;
        drawFrame(2, coinIconX, coinIconY, 10, 0);
        highlight = false;

        if (sparkTimer > 0 && !rewardFlightActive)
            highlight = true;

        drawNumber(starsShown, 17, 4, 20, highlight, false);
        starIconX = 2;
        starIconY = 9;
        drawFrame(1, starIconX, starIconY, 6, 0);

        int slotIndex = 0;

        int barX = 104 - (levelRequirements[0] >> 1) * 15;
        int borderStartX = barX - 3;
        int borderEndX   = (barX + (levelRequirements[0] - 1) * 15) + 3;

        int lineFromX = 0;
        int lineToX   = 208;
        int lowerBorderY     = 19;
        int rowLineY     = 21;
        int upperBorderY      = 2;
        int styleOffset    = 0;

        if (gameMode != -1)
          styleOffset = 2;

        // Border tiles above and below the slot row, then the full-width line
        for (int borderX = borderStartX; borderX < borderEndX; borderX += 7) {
          drawFrame(60 + styleOffset, borderX, upperBorderY, 6, 0);
          drawFrame(60 + styleOffset, borderX, lowerBorderY, 6, 0);
        }

        for (int x = lineFromX; x < lineToX; x += 7)
          drawFrame(60 + styleOffset, x, rowLineY, 6, 0);

        // Ends of the slot row
        drawFrame(59 + styleOffset, borderStartX, 10, 10, 0);
        drawFrame(59 + styleOffset, borderEndX, 10, 6, 4);

        // Empty slots
        for (byte i = 0; i < levelRequirements[0]; ++i) {
          if (gameMode == -1) {
            drawFrame(69, barX + (slotIndex * 15), 10, 3, 0);
          } else
            drawFrame(68, barX + (slotIndex * 15), 10, 3, 0);

          ++slotIndex;
        }

        slotIndex = 0;

        // One icon per collected item of each kind
        for (byte i = 0; i < ITEM_KIND_COUNT; ++i) {
          for (byte j = 0; j < slotStates[49 + i]; ++j) {
            drawFrame(122 + i, barX + (slotIndex * 15), 10, 3, 0);
            ++slotIndex;
          }
        }
    }

    private static void drawContent(boolean gray) {
        int y = footerHeight + bottomEdge + panelOffset;

        y = (y + bottomEdge) >> 1;

        int spacing;

        if ((spacing = (iconSpacing * 6) / 5) < 51 )
            spacing = 51;

        int slideOffset = carouselOffset * spacing / 100000;
        int iconCenter = 104;
        int midX = 104;

        setClip(24, 0, 160, 208);

        if (iconIds[0] > -1) // If iconIds are valid
        {
            for (int i = 0; i < 5; ++i) {
              int x = (i - 2) * spacing + midX;
              drawFrame(iconIds[i], x + slideOffset, y, 3, 0);

              if (gameMode == -3 && iconIds[i] - 117 > (miniGameTable[gatesOpened] - 1))
                  drawFrame(70, x + slideOffset, y, 3, 0);

              if (gray && slotStates[(trophyFlagsEnd - 23) + wrapIndex(i, 23)] <= 0)
                  drawFrame(70, x + slideOffset, y, 3, 0);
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

        drawDialog();
    }

    /**
     * Returns the entry shown at carousel position 0..4, with position 2 being selectedEntry,
     * wrapped into 0..count-1.
     */
    private static int wrapIndex(int position, int count) {
        int wrappedEntry = selectedEntry;

        wrappedEntry -= 2;
        wrappedEntry += position;

        if ( count == 1 )
            wrappedEntry = 0;

        else {

            if ( wrappedEntry < 0 )
                wrappedEntry = count + wrappedEntry;

            if ( wrappedEntry > (count - 1 ) )
                wrappedEntry -= count;
        }

        return wrappedEntry;
    }

    private static void showHeaderText() {
        int itemPrice = getItemPrice(selectedEntry);
        int msgIndex;

        msgIndex = getHintIndex(wrapIndex(2, getVisibleCount()));

        if (((selectedEntry == 11) && (slotStates[ (modeLevelsEnd ) - 3 ] > -1 )) || ((selectedEntry == 12) && (slotStates[ (modeLevelsEnd ) - 2 ] > -1 )))
            msgIndex = 204;

        headerText = labels[msgIndex];

        StringBuffer buffer = new StringBuffer();
        String valueAsString = new StringBuffer().append(itemPrice * 10).toString();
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

        byte gameLevel = slotStates[60 + selectedEntry];
        int gamePrice = miniGameTable[selectedEntry + 4];

        headerText = labels[208 + selectedEntry];
        String emptyText = "";

        StringBuffer buffer = new StringBuffer();

        String[] strings = new String[2];

        strings[0] = emptyText;
        strings[1] = emptyText;

        strings[0] = new StringBuffer().append(gameLevel).toString();
        strings[1] = new StringBuffer().append(gamePrice * 10).toString();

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
        int trophyBase = trophyFlagsEnd - 23;
        int msgNo = trophyBase + selectedEntry;

        headerText = labels[128 + (msgNo - trophyBase)];

        for (int i = 0; i < 5; ++i) {
            if (slotStates[trophyBase + wrapIndex(i, 23)] > 0)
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
        boolean hintShown = false;

        if (!captured)
            if (((getNodeKind(lastUnlocked)) == -1) && (starCount >= nodeData[lastUnlocked * 5 + 1]) &&(slotStates[lastUnlocked] == 0) &&  regionHintShown[gatesOpened] == 0) {
                regionHintShown[gatesOpened] = 1;
                hintShown = true;

                showDialog(labels[165], 0, true);
                setSoundTrack(16, -1);
            }

        return hintShown;
    }

    private static int getVisibleCount() {
        return levelRequirements[gatesOpened + 17] + levelRequirements[gatesOpened + 1] - 1;
    }

    private static int getItemPrice(int itemIndex) {
        if (itemIndex < levelRequirements[gatesOpened + 17])
            return levelRequirements[9];
        else
          return levelRequirements[(itemIndex) + 9 - ((levelRequirements[(gatesOpened) + 17]) - 1)];
    }

    private static int getSlotIndex(int itemIndex) {
        if (itemIndex < levelRequirements[gatesOpened + 17])
            return itemIndex;
        else
          return ((itemIndex) - (levelRequirements[gatesOpened + 17]) + 6);
    }

    private static void addItemCount(int itemKind, int amount) {
        slotStates[49 + itemKind] += amount;
    }

    private static void saveProgress() {
        writeRecord("colsave", slotStates);
    }

    private static boolean loadProgress() {
        slotStates = readRecord("colsave");

        if (slotStates == null)
            return false;
        else
          return true;
    }

    private static void resetState() {
        accuracy = 0;
        puzzlePar = -1;
        moves = 0;
        canMove = false;
        isAnimating = false;
        totalScore = 0;
        writeOptionInt(23, totalScore );
        saveOptions();

        for (int i = 0; i < dataSize; ++i)
            slotStates[i] = 0;

        // The last five entries start out unset
        for (int i = modeLevelsEnd - 5; i < modeLevelsEnd; ++i)
            slotStates[i] = -1;

        for (int i = 0; i < 3; ++i) {
            regionHintShown[i] = 0;
        }

        saveProgress();
    }

    private static void addLevelCoins() {
        // Coins are capped at 99, shown as 990 because the HUD shows coins * 10.
        slotStates[48] += levelRequirements[currentRegion + 5];

        if (slotStates[48] > 99)
            slotStates[48] = 99;
    }

    private static void addRoundBonus() {
        slotStates[48] += miniGameTable[4 - gameMode];

        if (slotStates[48] > 99)
            slotStates[48] = 99;

        // Modes -4, -5 and -6 count their wins in slots 60, 61 and 62, and index 4 - gameMode
        // picks rewards 8, 9 and 10 of miniGameTable.
        ++slotStates[59 - gameMode - 3];
        miniGameScore = miniGameTable[4 - gameMode];
    }

    private static void onMiniGameLost() {
        miniGameScore = 0;
    }

    private static int getCardIndex(int itemIndex) {
        if (itemIndex < levelRequirements[gatesOpened + 17])
            return 144 + itemIndex;
        else
          return 144 + (itemIndex) - levelRequirements[gatesOpened + 17] + 6;
    }

    private static int getHintIndex(int itemIndex) {
        if (itemIndex < levelRequirements[gatesOpened + 17])
            return (LABEL_COUNT - 23) + itemIndex;
        else
          return (LABEL_COUNT - 23) + (itemIndex) - levelRequirements[gatesOpened + 17] + 6;
    }

    private static int sumCounters() {
        int n = 0;

        for (int i = 0; i < ITEM_KIND_COUNT; ++i)
            n += slotStates[49 + i];

        return n;
    }

    private static void spendCoins(int cost) {
        slotStates[48] -= cost;
    }

    private static void drawButton(int x, int y, int width, int height) {
        drawPanel(-3, 57, 58, x, y, width, height);
    }

    /**
     * fill chooses the inside: a frame id tiles it, -2 leaves it empty, and -3 or any other
     * negative value fills it with a colour. Edges and corners are drawn with transforms, so one
     * frame serves all four sides.
     */
    private static void drawPanel(int fill, int edge, int corner, int x, int y, int width, int height) {
        int edgeWidth = frameWidth(edge);
        int edgeHeight = frameHeight(edge);
        int cornerWidth = frameWidth(corner);
        int cornerHeight = frameHeight(corner);

        if (fill > -1) {
            int fillW = frameWidth(fill);
            int fillH = frameHeight(fill);

            setClip(x + edgeHeight, y + edgeHeight, width - (edgeHeight * 2), height - (edgeHeight * 2));

            for (int tx = x; tx < (x + width); tx += fillW)
                for (int ty = y; ty < (y + height); ty += fillH)
                    drawFrame(fill, tx, ty, 20, 0);

        } else
            if (fill == -3) {
        graphics.setColor(16764221);
        graphics.fillRect(x + edgeHeight, y + edgeHeight, width - (edgeHeight << 1), height - (edgeHeight << 1));

            } else
                if (fill != -2) {
        graphics.setColor(3850237);
        graphics.fillRect(x + edgeHeight, y + edgeHeight, width - (edgeHeight << 1), height - (edgeHeight << 1));
        }

        setClip(0, 0, 208, 208);

        drawFrame(corner, x, y, 20, 0);

        setClip(x + cornerWidth, 0, width - (cornerWidth * 2), 208);

        for (int tx = x; tx < (x + width); tx += edgeWidth) {
            drawFrame(edge, tx, y, 20, 0);
            drawFrame(edge, tx, y + height, 36, 2);
        }

        setClip(0, y + cornerHeight, 208, height - (cornerHeight * 2));

        // The vertical edges step by the edge frame's width as well
        for (int ty = y; ty < (y + height); ty += edgeWidth) {
            drawFrame(edge, x + width, ty, 24, 1);
            drawFrame(edge, x, ty, 20, 3);
        }

        setClip(0, 0, 208, 208);

        drawFrame(corner, x + width, y, 24, 1);
        drawFrame(corner, (x + width) - width, y + height, 36, 3);
        drawFrame(corner, ((x + width) - width) + width, y + height, 40, 2);
    }

    /**
     * Formats mm:ss with at least two minute digits: 125000 ms gives 02:05.
     */
    private static String formatTime(int millis) {
        String minutesText;
        String secondsText;
        int mins;
        int seconds;

        seconds = millis / 1000;
        mins = seconds / 60;
        seconds = seconds % 60;

        if (mins <= 9)
          minutesText = new StringBuffer("0").append(mins).toString();
        else
          minutesText = new StringBuffer().append(mins).toString();

        if (seconds <= 9)
           secondsText = new StringBuffer("0").append(seconds).toString();
        else
           secondsText = new StringBuffer().append(seconds).toString();

        return new StringBuffer().append(minutesText).append(':').append(secondsText).toString();
    }

    private static void initBuffers() {
        particleType = new byte[MAX_PARTICLES];
        particleX = new int[MAX_PARTICLES];
        particleY = new int[MAX_PARTICLES];
        particleVX = new int[MAX_PARTICLES];
        particleVY = new int[MAX_PARTICLES];
        particleAge = new int[MAX_PARTICLES];
        particleVariant = new int[MAX_PARTICLES];
        particleLifetimes = loadIntChunk(0, 2436, 64, (int[]) null);
        particleFirstFrames = loadIntChunk(0, 2500, 64, (int[]) null);
        particleFrameCounts = loadChunk(0, 2564, 16, (byte[]) null);
        particleLayers = loadChunk(0, 2580, 16, (byte[]) null);
    }

    private static void spawnBannerBursts() {
        int textFont = 1024;
        int burstType = 9;
        int burstTotal = 30;

        int aw = textWidth(textFont, labels[trophyLabel]);
        int ah = frameHeight(trophyIcon) + 3 + 18;

        int ax = 64 - (aw >> 1);
        int ay = 80 - (ah >> 1);

        spawnBursts((byte) burstType, burstTotal, ax, ay, aw, ah);
    }

    private static void spawnBursts(byte type, int count, int left, int top, int width, int height) {
        int x;
        int y;
        int vx;
        int vy;

        for (int i = 0; i < count; ++i) {
            x = left + (randomInt() % width);
            y = top + (randomInt() % height);

            vx = randomInt() % 800;

            if ((randomInt() & 1) == 1)
                vx = -vx;

            vy = randomInt() % 800;

            if ((randomInt() & 1) == 1)
                vy = -vy;

            // Pixel positions become pixels << 8. The random start age makes particles of one
            // burst finish at different times.
            addParticle(type, (x << 12) / 16, (y << 12) / 16, vx, vy, randomInt() % (particleLifetimes[9] >> 2), randomInt() % 3 + 1);
        }
    }

    private static void spawnRandomParticles(byte type, int count, int xr, int yr) {
        for (int i = 0; i < count; ++i) {
            // Random direction from the 512-step table and a speed of 162..2761 units. sineTable
            // is 16384 at full scale, hence the >> 14.
            int degree = randomInt() % 512;
            int force = randomInt() % 2600 + 162;

            int vx = (sineTable[degree] * force) >> 14;
            int vy = (sineTable[(degree + 128) & 511] * force) >> 14;

            addParticle(type, (xr << 12) / 16, (yr << 12) / 16, vx, vy, randomInt() %  (particleLifetimes[15] >> 1), 0);
        }
    }

    private static void clearParticles() {
        for (int i = 0; i < MAX_PARTICLES; ++i)
            particleType[i] = 0;

        particleCount = 0;
    }

    private static void addParticle(byte type, int x, int y, int vx, int vy, int startAge, int variant) {

        // Beyond 300 live particles, new ones are dropped.
        if (particleCount >= MAX_PARTICLES)
            return;

        particleType[particleCount] = type;
        particleX[particleCount] = x << 6;
        particleY[particleCount] = y << 6;
        particleVX[particleCount] = vx;
        particleVY[particleCount] = vy;
        particleAge[particleCount] = startAge;
        particleVariant[particleCount] = variant;

        ++particleCount;
    }

    // 更新粒子，过期的用最后一个粒子填补
    private static void updateParticles() {
        for (int index = 0; index < particleCount; index++) {
            particleAge[index] += deltaTime;
            if (particleAge[index] < particleLifetimes[particleType[index]]) {
                particleX[index] += particleVX[index] * deltaTime;
                particleY[index] += particleVY[index] * deltaTime;
                if (particleType[index] == 15) {
                    if (eventPhase == 2) {
                        particleX[index] += (50 * (deltaTime / 3) << 12) / 16 << 6 >> 8;
                    }
                    // Type 15 falls and slows down: gravity adds dt / 4 per frame and drag removes
                    // dt / 400 of the velocity.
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
                    // The last particle, now moved into this slot, is updated in the same pass.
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
            if (layer == particleLayers[type]) {
                // The +7 moves from the given cell corner to near the middle of a 16 px cell, for
                // the centred anchor.
                int x = (particleX[index] * 16 >> 12 >> 6) + offsetX + 7;
                int y = (particleY[index] * 16 >> 12 >> 6) + offsetY + 7;
                int firstFrame = particleFirstFrames[type];
                byte frameCount = particleFrameCounts[type];
                int frame;
                // Types 9..14 with a variant use frameCount / variant frames, played forward over
                // the first half of the life and backward over the second.
                if (type >= 9 && type <= 14 && particleVariant[index] != 0) {
                    byte variantFrames = (byte) (frameCount / particleVariant[index]);
                    if (particleAge[index] < particleLifetimes[type] >> 1) {
                        if ((frame = firstFrame + particleAge[index] / ((particleLifetimes[type] >> 1) / variantFrames)) > firstFrame + (variantFrames - 1)) {
                            frame = firstFrame + (variantFrames - 1);
                        }
                    } else if ((frame = firstFrame + (particleLifetimes[type] - particleAge[index]) / ((particleLifetimes[type] >> 1) / variantFrames)) > firstFrame + (variantFrames - 1)) {
                        frame = firstFrame + (variantFrames - 1);
                    }
                } else if ((frame = firstFrame + particleAge[index] / (particleLifetimes[type] / frameCount)) > firstFrame + (frameCount - 1)) {
                    frame = firstFrame + (frameCount - 1);
                }
                drawFrame(frame, x, y, 3, 0);
            }
        }
    }

    // 计算地图横向滚动目标
    private static int targetScrollX() {
        // Scroll target in 8.8 px. It centres the current region, keeps the node at least 24 px
        // (6144) from either screen edge (53248 = 208 px), and is clamped to the 4 regions of
        // regionWidth minus one screen.
        int scroll = currentRegion * regionWidth + (regionWidth >> 1) - 104 << 8;
        int nodeX;
        if ((nodeX = nodeData[selectedNode * 5 + 3] * regionWidth / 1000 << 8) + 1536 < scroll + 6144) {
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
        // Scrolls only when the node comes within 16 px of the bottom of the view, clamped to the
        // map height minus the view height.
        int scroll = 0;
        int nodeY;
        if ((nodeY = nodeData[selectedNode * 5 + 4] * mapHeight / 1000 << 8) + 1024 > (viewHeight << 8) - 4096) {
            scroll = nodeY + 4096 - (viewHeight << 8) + 1024;
        }
        if (scroll > mapHeight - viewHeight << 8) {
            scroll = mapHeight - viewHeight << 8;
        }
        return scroll;
    }

    // 金币飞向计数器的动画进度
    private static void updateRewardFlights() {
        if (rewardFlightActive) {
            captured = true;
            transferProgress += deltaTime;
        } else {
            transferProgress = 0;
        }
    }

    // 更新地图界面
    private static void updateMap() {
        updateRewardFlights();
        if (rewardFlightActive) {
            needsRedraw = true;
            phaseTimer += deltaTime;
            if (phaseTimer >= 2000) {
                rewardFlightActive = false;
                advanceCursor();
                updateProgress(false);
            }
            return;
        }
        if (advancing) {
            needsRedraw = true;
            phaseTimer += deltaTime;
            if (phaseTimer >= 2000 && !arrivalEffectShown) {
                arrivalEffectShown = true;
                addParticle((byte) 1, (nodeData[selectedNode * 5 + 3] * regionWidth / 1000 - (scrollX >> 8) << 12) / 16,
                        (nodeData[selectedNode * 5 + 4] * mapHeight / 1000 + mapOffsetY - (scrollY >> 8) << 12) / 16, 0, 0, 0, 0);
            }
            if (phaseTimer >= 3000) {
                advancing = false;
                selectedNode++;
                updateProgress(false);
            }
            return;
        }
        int nodeX = nodeData[selectedNode * 5 + 3] * regionWidth / 1000 << 8;
        int nodeY = nodeData[selectedNode * 5 + 4] * mapHeight / 1000 << 8;
        int targetX = targetScrollX();
        int targetY = targetScrollY();
        int savedDelta = deltaTime;
        int slowdown = 1;
        if (eventPhase == 2 && !isPaused) {
            targetX = 0;
            targetY = 0;
            slowdown = 3;
        }
        if (scrollX < targetX) {
            // Scrolls 50 units per ms, about 0.2 px per ms, and a third of that during the ending
            // pan back to the start.
            scrollX += deltaTime * 50 / slowdown;
            if (scrollX > targetX) {
                scrollX = targetX;
            }
        }
        if (scrollX > targetX) {
            scrollX -= deltaTime * 50 / slowdown;
            if (scrollX <= targetX) {
                scrollX = targetX;
                if (eventPhase == 2) {
                    eventPhase = 0;
                    if (findRank(6, totalScore) > -1) {
                        enterHighScore(6, totalScore, true);
                    } else {
                        scoreCategory = 6;
                        setSelection(5);
                        requestMenuExit();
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
        // Eases towards the node by dt * 50 / 4096 of the distance per frame, about half the gap
        // at 40 ms. Longer frames overshoot and are clamped to the node.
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
        if (canMove) {
            checkAchievements();
            canMove = false;
        }
        if (gatesOpened == 3 && !isPaused && queuedCount == 0) {
            showMessageOnce(67, -1);
            if (eventPhase == 1) {
                showDialog(labels[190], 0, true);
                eventPhase = 2;
            }
        }
        if (eventPhase == 2) {
            int burstX = 104 + (1 - burstCount % 3) * 52;
            int burstY = 104 - (3 - burstCount % 5) * 13;
            spawnTimer += deltaTime;
            if (spawnTimer >= 900 && !isPaused) {
                spawnRandomParticles((byte) 15, 180, burstX, burstY);
                spawnTimer = 0;
                burstCount++;
            }
        }
        if ((rewardFlightActive || advancing) && (leftBarCount != prevLeftBarCount || prevRightBarCount != soundStatePrev)) {
            setSoundTrack(21, -1);
        }
    }

    // 更新奖励动画
    private static void updateReward() {
        if (rewardAnimating) {
            needsRedraw = true;
            phaseTimer += deltaTime;
            if (phaseTimer >= 400) {
                setSoundTrack(5, -1);
                rewardAnimating = false;
                addItemCount(boughtItemKind, 1);
            }
            return;
        }
    }

    // 绘制地图界面
    private static void drawMap() {
        if (needsRedraw) {
            graphics.setColor(574453);
            graphics.fillRect(0, 0, 208, 208);
        }
        setClip(3, mapOffsetY, 202, viewHeight);
        for (int layer = 0; layer < 4; layer++) {
            int bgX = layer * 168 - (scrollX >> 8);
            int bgY = mapOffsetY - (scrollY >> 8);
            if (bgX < 208) {
                drawFrame(112 + layer, bgX, bgY, 20, 0);
            }
        }
        int nodeCount = 48;
        if (!isAnimating) {
            nodeCount--;
        }
        int markerX = nodeData[selectedNode * 5 + 3] * regionWidth / 1000 - (scrollX >> 8) + 6;
        int markerY = nodeData[selectedNode * 5 + 4] * mapHeight / 1000 - (scrollY >> 8) - 9 + mapOffsetY;
        for (int node = 0; node < nodeCount; node++) {
            if (slotStates[node] != 1 || getNodeKind(node) != -1 || targetNode == node && phaseTimer <= 2000 && advancing) {
                int frame = nodeFrame(node);
                if (getNodeKind(node) == -1 && advancing && sparkTimer > 0) {
                    frame = 104;
                }
                if (node == 47) {
                    int nodeX = nodeData[node * 5 + 3] * regionWidth / 1000 - (scrollX >> 8);
                    int nodeY = nodeData[node * 5 + 4] * mapHeight / 1000 + mapOffsetY - (scrollY >> 8);
                    if (nodeX < 258) {
                        drawFrame(103, nodeX, nodeY, 20, 0);
                    }
                } else {
                    int nodeX = nodeData[node * 5 + 3] * regionWidth / 1000 - (scrollX >> 8);
                    int nodeY = nodeData[node * 5 + 4] * mapHeight / 1000 + mapOffsetY - (scrollY >> 8);
                    if (nodeX < 258) {
                        drawFrame(frame, nodeX, nodeY, 20, 0);
                    }
                }
                if (slotStates[node] <= 0 && getNodeKind(node) > -1) {
                    int sparkleFrame = (currentTime + node * 200) / 90 % 6;
                    int sparkleX = nodeData[node * 5 + 3] * regionWidth / 1000 - (scrollX >> 8) + 6;
                    int sparkleY = nodeData[node * 5 + 4] * mapHeight / 1000 - 9 + mapOffsetY - (scrollY >> 8) - 0;
                    if (sparkleX < 258) {
                        drawFrame(106 + sparkleFrame, sparkleX, sparkleY, 3, 0);
                    }
                }
            }
        }
        int halfWidth = frameWidth(nodeFrame(selectedNode)) >> 1;
        if (eventPhase == 2) {
            drawParticles(0, 0, 0);
            drawParticles(0, 0, 1);
        }
        // 角色上下浮动
        int bobBase = sineTable[127] * 19 / 100000;
        int bob = sineTable[(currentTime << 1) / 3 & 0x1ff] * 19 / 100000;
        drawFrame(105, (playerX >> 8) - (scrollX >> 8) + halfWidth, (playerY >> 8) + mapOffsetY + 4 + bob - bobBase - (scrollY >> 8), 33, 0);
        setClip(0, 0, 208, 208);
        drawScreenPanel(4);
        if (needsRedraw) {
            if (eventPhase != 2) {
                if (selectedNode == 47) {
                    graphics.setColor(7829367);
                    drawText(1024, labels[46], 206, 23, 24);
                } else {
                    graphics.setColor(slotColor(nodeData[selectedNode * 5]));
                    drawText(1024, labels[slotTextIndex(selectedNode)], 206, 23, 24);
                }
                if (nodeData[selectedNode * 5 + 1] > 0 && slotStates[selectedNode] == 0) {
                    drawNumber(nodeData[selectedNode * 5 + 1], 17, 25, 20, false, false);
                    drawFrame(1, 2, 30, 6, 0);
                }
            }
            drawHud();
        }
        drawRewardFlights(markerX, markerY);
        if (advancing) {
            byte arrivedBefore = rightBarCount;
            leftBarCount = 0;
            rightBarCount = 0;
            for (int flight = 0; flight < leftBarBase - starCount; flight++) {
                int flightTime;
                if ((flightTime = phaseTimer - flight * (1000 / (leftBarBase - starCount)) << 1) > 0 && flightTime < 2000) {
                    drawOrbit(106, 6, starIconX, starIconY, gateMarkerX - 6, gateMarkerY + 13, flightTime, 2000, flight + selectedNode, 6);
                }
                if (flightTime > 0) {
                    leftBarCount--;
                }
                if (flightTime >= 2000) {
                    rightBarCount++;
                }
            }
            if (rightBarCount > arrivedBefore) {
                sparkTimer = 60;
            }
        }
        if (eventPhase != 2) {
            drawParticles(0, 0, 0);
            drawParticles(0, 0, 1);
        }
    }

    // 绘制奖励界面
    private static void drawReward() {
        if (needsRedraw) {
            graphics.setColor(16371464);
            graphics.fillRect(0, 0, 208, 208);
        }
        drawScreenPanel(3);
        drawContent(false);
        if (needsRedraw) {
            drawHud();
        }
        if (rewardAnimating) {
            int rowY = 104 - (levelRequirements[0] >> 1) * 15 + sumCounters() * 15 - 7;
            int panelMiddle = (bottomEdge + panelOffset + footerHeight) + bottomEdge >> 1;
            drawOrbit(122 + boughtItemKind, 6, 97, panelMiddle, rowY, 9, phaseTimer, 400, selectedEntry, 1);
        }
    }

    // 绘制菜单界面；titleOnly 为真时只画标题
    private static void drawPanelScreen(boolean titleOnly) {
        if (titleOnly && !needsRedraw) {
            return;
        }
        if (needsRedraw) {
            graphics.setColor(16371464);
            graphics.fillRect(0, 0, 208, 208);
        }
        drawScreenPanel(2);
        if (!titleOnly) {
            drawContent(false);
        }
        if (needsRedraw) {
            drawHud();
        }
        if (titleOnly) {
            drawText(8195, labels[-(gameMode - -4) + 205], 104, bottomEdge - 4 + 3, 17);
            return;
        }
        drawRewardFlights(104, (bottomEdge + panelOffset + footerHeight) + bottomEdge >> 1);
    }

    private static void updateFinishTimer() {
        if (rewardFlightActive) {
            needsRedraw = true;
            phaseTimer += deltaTime;
            if (phaseTimer >= 2000) {
                rewardFlightActive = false;
            }
            return;
        }
    }

    // 绘制接物小游戏
    private static void drawCatchGame() {
        int fieldHeight = 208 - (bottomEdge - 4) - 18 - 3 - 36 - 1;
        int fieldTop = bottomEdge - 4 + 27 + 1;
        int paddleWidth;
        int halfPaddle = (paddleWidth = miniGameTable[13] * 128 >> 16) >> 1;
        int paddleX = paddlePos * 128 >> 16;
        drawButton(27, fieldTop - 3, 153, fieldHeight + 7 - 1);
        setClip(40, fieldTop, 128, fieldHeight);
        for (int drop = 0; drop < dropCount; drop++) {
            drawFrame(122 + dropType[drop], 40 + (dropX[drop] * 128 >> 16), fieldTop + (dropY[drop] * fieldHeight >> 16), 3, 0);
        }
        graphics.setColor(16711680);
        setClip(paddleX - halfPaddle + 40, fieldTop, paddleWidth, fieldHeight);
        for (int tileX = paddleX - halfPaddle; tileX < paddleX + halfPaddle; tileX += 15) {
            drawFrame(157, tileX + 40, fieldTop + fieldHeight - 7, 20, 0);
        }
        setClip(40, fieldTop, 128, fieldHeight);
        drawParticles(40, fieldTop, 1);
        setClip(0, 0, 208, 208);
    }

    // 绘制转轮小游戏
    private static void drawSlotGame() {
        int reelY = bottomEdge - 4 + 27 + 30 + 1;
        graphics.setColor(16777215);
        graphics.fillRect(45, reelY - 30 + 3, 119, 54);
        drawFrame(121, 104, reelY, 3, 0);
        int spinInterval;
        if ((spinInterval = miniGameTable[22] - slotStates[59 - gameMode - 3] * miniGameTable[23]) < miniGameTable[24]) {
            spinInterval = miniGameTable[24];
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
            drawFrame(answerSeq[reel] + 144, 47 + reel * 38 + 9 + 1, reelY + offset, 6, 0);
        }
        setClip(0, 0, 208, 208);
        drawParticles(0, 0, 1);
    }

    // 绘制方向记忆小游戏
    private static void drawSequenceGame() {
        int centerY = bottomEdge - 4 + 22 + 45 + 1;
        if (phaseTimer > 0) {
            int step = phaseTimer / stepDuration;
            if (!sequenceShown) {
                if (step >= 0 && step < symbolCount) {
                    drawFrame(answerSeq[step] + 144, 104, centerY, 3, 0);
                }
            } else if (softKeyLeft != -1 && phaseTimer < 800) {
                drawFrame(softKeyLeft, 104, centerY, 3, 0);
            }
        }
        drawFrame(10, 104, centerY + 15, 17, 0);
        drawFrame(146, 104, centerY + 24, 17, 0);
        drawFrame(9, 104, centerY - 15, 33, 0);
        drawFrame(144, 104, centerY - 24, 33, 0);
        drawFrame(10, 89, centerY, 10, 1);
        drawFrame(147, 80, centerY, 10, 0);
        drawFrame(9, 119, centerY, 6, 1);
        drawFrame(145, 128, centerY, 6, 0);
        drawParticles(0, 0, 1);
    }

    private static void updateSequenceGame() {
        if (isPaused) {
            return;
        }
        phaseTimer += deltaTime;
        if (miniGamePhase == 2) {
            updateMiniGameResult();
            return;
        }
        if (phaseTimer >= stepDuration * symbolCount + 400 && !sequenceShown) {
            sequenceShown = true;
            showDialog(labels[213], 0, false);
        }
    }

    // 小游戏结束后显示结果并退出
    private static void updateMiniGameResult() {
        if (phaseTimer >= 1000) {
            if (resultPhase == 0) {
                if (miniGameScore > 0) {
                    if (miniGameScore >= 3) {
                        setSoundTrack(20, -1);
                    } else {
                        setSoundTrack(21, -1);
                    }
                    String points = new StringBuffer().append(miniGameScore * 10).toString();
                    showDialog(replacePlaceholder(labels[212], points, 1), 0, true);
                } else {
                    setSoundTrack(19, -1);
                    showDialog(labels[94], 0, false);
                }
                resultPhase = 1;
                return;
            }
            if (resultPhase == 1 && !isPaused) {
                saveProgress();
                selectNodeOnEntry = false;
                phaseTimer = 0;
                enterLevel(-3);
                resultPhase = 2;
            }
        }
    }

    // 更新接物小游戏
    private static void updateCatchGame() {
        if (isPaused) {
            return;
        }
        phaseTimer += deltaTime;
        int fieldHeight = 208 - (bottomEdge - 4) - 18 - 3 - 36 - 1;
        if (miniGamePhase == 2) {
            updateMiniGameResult();
            return;
        }
        int paddleWidth;
        int halfPaddle = (paddleWidth = miniGameTable[13]) >> 1;
        int catchHeight;
        int halfCatch = (catchHeight = paddleWidth / 3) >> 1;
        int spawnInterval;
        if ((spawnInterval = miniGameTable[17] - slotStates[59 - gameMode - 3] * miniGameTable[18]) < miniGameTable[19]) {
            spawnInterval = miniGameTable[19];
        }
        // A new drop appears every spawnInterval ms while fewer than 10 are falling and drops
        // remain. Positions are 16.16 fractions of the field.
        if (phaseTimer >= spawnInterval && dropCount < 10 && dropsLeft > 0) {
            dropX[dropCount] = randomInt() % (65536 - paddleWidth) + halfPaddle;
            dropY[dropCount] = -4096;
            dropType[dropCount] = (byte) (randomInt() % 6);
            dropCount++;
            dropsLeft--;
            phaseTimer = 0;
        }
        int fallSpeed;
        if ((fallSpeed = miniGameTable[14] + slotStates[59 - gameMode - 3] * miniGameTable[15]) > miniGameTable[16]) {
            fallSpeed = miniGameTable[16];
        }
        for (int drop = 0; drop < dropCount; drop++) {
            dropY[drop] += deltaTime * fallSpeed;
            // A drop that passes the catch line within half a paddle width of the paddle centre is
            // caught. A drop that falls past the bottom loses the game.
            if (dropY[drop] >= 65536 - (catchHeight * 3 >> 1) * 130 / fieldHeight * 15 / 18 && paddlePos >= dropX[drop] - halfPaddle && paddlePos <= dropX[drop] + halfPaddle) {
                addParticle((byte) 1, ((dropX[drop] * 128 >> 16) - 7 << 12) / 16, ((dropY[drop] * fieldHeight >> 16) - 7 << 12) / 16, 0, 0, 0, 0);
                setSoundTrack(9, -1);
                catchesLeft--;
                // 移除接住的物品
                for (int rest = drop; rest < dropCount - 1; rest++) {
                    dropX[rest] = dropX[rest + 1];
                    dropY[rest] = dropY[rest + 1];
                    dropType[rest] = dropType[rest + 1];
                }
                dropCount--;
                if (catchesLeft <= 0) {
                    leftBarBase = starCount;
                    rightBarBase = slotStates[48];
                    rewardFlightActive = true;
                    miniGamePhase = 2;
                    boardChanged = true;
                    addRoundBonus();
                    phaseTimer = 0;
                }
            } else if (dropY[drop] >= 65536 + halfCatch * 130 / fieldHeight * 15 / 18) {
                miniGamePhase = 2;
                onMiniGameLost();
                rewardFlightActive = false;
                phaseTimer = 0;
            }
        }
        if (!isKeyHeld(131076)) {
            if (!isKeyHeld(131078)) {
                return;
            }
            paddlePos += deltaTime * miniGameTable[12];
            if (paddlePos > 65536 - halfPaddle) {
                paddlePos = 65536 - halfPaddle;
            }
            return;
        }
        paddlePos -= deltaTime * miniGameTable[12];
        if (paddlePos < halfPaddle) {
            paddlePos = halfPaddle;
        }
    }

    // 更新转轮小游戏：未停下的转轮按间隔切换图案
    private static void updateSlotGame() {
        if (isPaused) {
            return;
        }
        phaseTimer += deltaTime;
        if (miniGamePhase == 2) {
            updateMiniGameResult();
            return;
        }
        int spinInterval;
        if ((spinInterval = miniGameTable[22] - slotStates[59 - gameMode - 3] * miniGameTable[23]) < miniGameTable[24]) {
            spinInterval = miniGameTable[24];
        }
        if (phaseTimer >= spinInterval) {
            // Reels from paddlePos on keep turning; stopped reels keep their symbol.
            for (int reel = paddlePos; reel < 3; reel++) {
                answerSeq[reel]++;
                if (answerSeq[reel] > symbolCount - 1) {
                    answerSeq[reel] = 0;
                }
            }
            phaseTimer = 0;
            return;
        }
    }

    // Sprite frame for the slot's kind (slot entries are 5 ints wide).
    private static int nodeFrame(int slot) {
        switch (nodeData[slot * 5]) {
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
    private static int getNodeKind(int slot) {
        switch (nodeData[slot * 5]) {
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
        switch (nodeData[slot * 5]) {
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

    /**
     * Recomputes the map state from slotStates. lastUnlocked is the gate after the last opened
     * gate, or the first gate if none is open. starCount is the stars of completed levels minus
     * those spent on gates. currentRegion and gatesOpened count the gates before the selected node
     * and before lastUnlocked. Also starts the region's music.
     */
    private static void updateProgress(boolean selectCurrent) {
        byte limit = 47;
        int found = 0;
        for (byte slot = 47; slot >= 0; slot--) {
            if (getNodeKind(slot) == -1) {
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
                selectedNode = (byte) (slot + 1);
                if (selectedNode > lastUnlocked) {
                    selectedNode = lastUnlocked;
                }
                selected = 1;
                if (getNodeKind(selectedNode) == -2 || getNodeKind(selectedNode) == -3) {
                    selectedNode++;
                }
                if (selectedNode == 47 && !allUnlocked) {
                    selectedNode--;
                }
                break;
            }
            if (selected == 0) {
                selectedNode = 0;
            }
        }
        starCount = 0;
        for (byte slot = 0; slot < 48; slot++) {
            if (getNodeKind(slot) > -1 && slotStates[slot] > 0) {
                starCount += nodeData[slot * 5 + 1];
            }
            if (getNodeKind(slot) == -1 && slotStates[slot] > 0) {
                starCount -= nodeData[slot * 5 + 1];
            }
        }
        byte stages = 0;
        for (byte slot = 0; slot <= selectedNode - 1; slot++) {
            if (getNodeKind(slot) == -1) {
                stages++;
            }
        }
        currentRegion = stages;
        byte unlocked = 0;
        for (byte slot = 0; slot <= lastUnlocked - 1; slot++) {
            if (getNodeKind(slot) == -1) {
                unlocked++;
            }
        }
        gatesOpened = unlocked;
        // Node 47 stays out of reach after the third gate until allUnlocked is set.
        if (gatesOpened == 3 && !allUnlocked) {
            lastUnlocked--;
        }
        checkAchievements();
        switch (currentRegion) {
            case 0:
                setSoundTrack(11, 200);
                return;
            case 1:
                setSoundTrack(12, 200);
                return;
            case 2:
                setSoundTrack(13, 200);
                return;
            case 3:
                setSoundTrack(14, 200);
                break;
            default:
                break;
        }
    }

    /**
     * The view is at most 138 px high and starts no higher than y 46; with the 128 px map it is
     * 128 px high at y 46.
     */
    private static void layoutMapView() {
        viewHeight = mapHeight;
        if (viewHeight > 138) {
            viewHeight = 138;
        }
        mapOffsetY = 104 - (mapHeight >> 1);
        if (mapOffsetY < 46) {
            mapOffsetY = 46;
        }
    }

    // Puts back the piece that was under the cursor before it was replaced.
    private static void removeItemPiece() {
        if (cellX != -1) {
            if (savedType == -1) {
                blockPieces[cellX + cellY * 8] = -1;
                pieceCount--;
                return;
            }
            byte piece = blockPieces[cellX + cellY * 8];
            blockKinds[piece] = savedType;
        }
    }

    // Places the selected tool piece at the cursor, remembering what was there.
    private static void placeItemPiece() {
        if (blockPieces[cursorCol + boardCursorRow * 8] > -1) {
            byte piece = blockPieces[cursorCol + boardCursorRow * 8];
            cellX = cursorCol;
            cellY = boardCursorRow;
            savedType = blockKinds[piece];
            blockKinds[piece] = (byte) (6 + selectedEntry);
            return;
        }
        // On an empty cell a new piece is appended at index pieceCount; savedType -1 tells
        // removeItemPiece to delete it again.
        blockKinds[pieceCount] = (byte) (6 + selectedEntry);
        blockDirs[pieceCount] = 0;
        posX[pieceCount] = cursorCol << 12;
        posY[pieceCount] = boardCursorRow << 12;
        blockPieces[cursorCol + boardCursorRow * 8] = pieceCount;
        pieceCount++;
        cellX = cursorCol;
        cellY = boardCursorRow;
        savedType = -1;
    }

    private static void drawPieces(int offsetX, int offsetY) {
        int shiftX = 0;
        int shiftY = 0;
        for (int piece = 0; piece < pieceCount; piece++) {
            int highlight = 0;
            if (gameState == 0) {
                int time;
                if ((time = phaseTimer - piece * 20) < 0) {
                    time = 0;
                }
                int delayed;
                if ((delayed = time - 128) < 0) {
                    delayed = 0;
                }
                // During the start phase each piece wobbles in on sine waves that shrink with the
                // remaining time. Piece n starts 20 ms after piece n - 1, and waveParams[8]
                // chooses x (1), y (2) or both (3).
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
            } else if (gameState == 2 && phaseTimer < 1000) {
                if (!roundWon) {
                    for (int cell = 0; cell < 80; cell++) {
                        // In a lost round, cells are cleared one every 12 ms, in cell order,
                        // during the last second.
                        if (blockPieces[cell] > -1 && 1000 - phaseTimer > cell * 12) {
                            removePieceAt(cell, 1);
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
                    shiftX = (1000 - phaseTimer) * 8 * 16 / 1000 * (piece % 3 + 1) * signX;
                    shiftY = (1000 - phaseTimer) * 8 * 16 / 1000 * (piece % 3 + 1) * signY;
                }
            }
            if (blockKinds[piece] != -1) {
                int frameOffset = 0;
                if (hasFlag(piece, 8) || highlight != 0) {
                    if (blockKinds[piece] >= 6) {
                        frameOffset = 11;
                    } else {
                        frameOffset = 6;
                    }
                }
                int frame;
                if (blockKinds[piece] >= 6) {
                    frame = 122 + (blockKinds[piece] - 6) + frameOffset;
                } else {
                    frame = 157 + blockKinds[piece] + frameOffset;
                }
                if (shuffleTimer > 0) {
                    for (byte cell = 0; cell < 80; cell++) {
                        if (blockPieces[cell] == piece) {
                            int targetCol = cellSlot[cell] % 8;
                            int targetRow = cellSlot[cell] / 8;
                            int col = cell % 8;
                            int row = cell / 8;
                            int deltaCol = targetCol - col;
                            int deltaRow = targetRow - row;
                            // During a shuffle a piece is drawn offset towards its partner cell by
                            // the remaining fraction of the 600 ms.
                            shiftX = 16 * shuffleTimer * (deltaCol * 4096) / 600 >> 12;
                            shiftY = 16 * shuffleTimer * (deltaRow * 4096) / 600 >> 12;
                            break;
                        }
                    }
                }
                if (gameState == 1 && gameMode != 2 && shuffleTimer == 0) {
                    int col = posX[piece] / 4096;
                    int row = posY[piece] / 4096;
                    byte amplitude;
                    if ((amplitude = columnShake[col]) > 0) {
                        // Pieces in columns near overflow shake by about 2 px (amplitude 3), with
                        // a phase that climbs the column.
                        shiftX = amplitude * sineTable[(playTime - row * 50) * 3 & 0x1ff] * 16 / 375000;
                    } else {
                        shiftX = 0;
                    }
                }
                drawFrame(frame, (posX[piece] * 16 >> 12) + 1 + offsetX + shiftX, (posY[piece] * 16 >> 12) + 1 + offsetY + shiftY, 20, 0);
            }
        }
        if (gameState == 2 && roundWon && gameMode != 2) {
            int burstX = 0;
            int burstY = 0;
            for (int cell = 0; cell < 80; cell++) {
                if (blockPieces[cell] <= -1 && 2500 - phaseTimer >= cell * 12) {
                    if (phaseTimer < 1000) {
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
                        burstX = (1000 - phaseTimer) * 8 * 16 / 1000 * (cell % 3 + 1) * signX;
                        burstY = (1000 - phaseTimer) * 8 * 16 / 1000 * (cell % 3 + 1) * signY;
                    }
                    int stage;
                    if ((stage = (2500 - phaseTimer - cell * 12) / 70) > 4) {
                        stage = 4;
                    }
                    drawFrame(87 + stage, cell % 8 * 16 + offsetX + 1 + burstX, cell / 8 * 16 + offsetY + 1 + burstY, 20, 0);
                }
            }
        }
        if (blastTimer > 0) {
            int remaining = 0;
            for (int cell = 0; cell < 80; cell++) {
                if (marks[cell] > -1) {
                    remaining = 1;
                    int col = cell % 8;
                    int row = cell / 8;
                    int x = col * 16 + offsetX + 1;
                    int y = row * 16 + offsetY + 1;
                    // Distance from the blast centre in whole cells. Each cell of distance delays
                    // the removal by 55 ms of the 550 ms blast.
                    int distance = fixedSqrt(((specialCol - col) * (specialCol - col) + (specialRow - row) * (specialRow - row)) << 8) >> 8;
                    // the blast wave reaches cells farther from its centre later
                    if (550 - blastTimer > distance * 550 / 10) {
                        addParticle((byte) 1, (x - offsetX << 12) / 16, (y - offsetY << 12) / 16, 0, 0, 0, 0);
                        marks[cell] = -1;
                    } else {
                        drawFrame(157 + marks[cell], x, y, 20, 0);
                    }
                }
            }
            if (remaining == 0) {
                blastTimer = 0;
            }
            return;
        }
    }

    /**
     * Round-end state machine driven by resultPhase. 0 shows the result dialog, 1 waits for the
     * player, 2 decides what follows, 3 is done, 4 is a lost adventure level (retry or leave), and
     * 5 is a finished puzzle set.
     */
    private static void updateRoundEnd() {
        if (phaseTimer <= 1500 && !clearBonusGiven && roundWon && gameMode != 2) {
            clearBonusGiven = true;
            int emptyRows = 0;
            int emptyCells = 0;
            for (int row = 0; row < 10; row++) {
                int rowEmpty = 1;
                for (int col = 0; col < 8; col++) {
                    if (blockPieces[row * 8 + col] <= -1) {
                        emptyCells++;
                    } else {
                        rowEmpty = 0;
                    }
                }
                if (rowEmpty != 0) {
                    emptyRows++;
                }
            }
            // Clear bonus of 2 per empty cell and 20 per empty row, times 10 in addBonus: 30 empty
            // cells and 2 empty rows give 1000.
            addBonus(emptyCells * 2 + emptyRows * 20, -1, -1);
        }
        if (phaseTimer == 0) {
            if (resultPhase == 0) {
                if (roundWon) {
                    setSoundTrack(2, -1);
                } else {
                    setSoundTrack(3, -1);
                }
                StringBuffer buffer = new StringBuffer();
                boolean tournamentResult = false;
                int levelLost = 0;
                if (!roundWon && adventureMode) {
                    buffer.append(labels[95]);
                    if (gameMode != 2) {
                        rewardFlightActive = true;
                    }
                    levelLost = 1;
                } else {
                    int passed = 0;
                    if (!adventureMode) {
                        // In free play a win continues to the next level, except after the last
                        // puzzle level and in the one-level modes 3 and 4. Otherwise the session
                        // counters are restored from their saved totals.
                        if (roundWon && (gameMode != 2 || levelIndex < levelTotal(gameMode) - 1) && gameMode != 3 && gameMode != 4) {
                            passed = 1;
                        } else {
                            bestCombo = savedBestCombo;
                            moves = savedMoves;
                            misses = savedMisses;
                            playTime = savedPlayTime;
                        }
                    }
                    if (adventureMode) {
                        buffer.append(labels[152]);
                        tournamentResult = true;
                    } else if (passed != 0) {
                        buffer.append(labels[153]);
                    } else {
                        buffer.append(labels[154]);
                    }
                    String scoreText = new StringBuffer().append(pendingScore).toString();
                    buffer.append(replacePlaceholder(labels[163], scoreText, 1));
                    if (adventureMode) {
                        if (slotStates[selectedNode] == 0 && roundWon) {
                            totalScore += pendingScore;
                            writeOptionInt(23, totalScore);
                            saveOptions();
                        }
                        String totalText = new StringBuffer().append(totalScore).toString();
                        buffer.append(replacePlaceholder(labels[164], totalText, 1));
                    }
                    if (gameMode != 2) {
                        String comboText = new StringBuffer().append(bestCombo).toString();
                        buffer.append(replacePlaceholder(labels[157], comboText, 1));
                    } else {
                        String hitsText = new StringBuffer().append(moves).toString();
                        buffer.append(replacePlaceholder(labels[159], hitsText, 1));
                        String solvedText = new StringBuffer().append(puzzlePar).toString();
                        buffer.append(replacePlaceholder(labels[160], solvedText, 1));
                    }
                    if (moves + misses == 0) {
                        accuracy = 100;
                    } else {
                        // Accuracy is the percentage of clearing moves: 30 moves and 10 misses
                        // give 75.
                        accuracy = moves * 100 / (moves + misses);
                    }
                    String accuracyText = new StringBuffer().append(accuracy).toString();
                    buffer.append(replacePlaceholder(labels[161], accuracyText, 1));
                    if (gameMode == 2) {
                        accuracy = 0;
                    }
                    if (!adventureMode) {
                        moves = 999;
                        canMove = false;
                        isAnimating = false;
                        accuracy = 0;
                    }
                    String timeText = new StringBuffer().append(formatTime(playTime)).toString();
                    buffer.append(replacePlaceholder(labels[158], timeText, 1));
                }
                showDialog(buffer.toString(), 1, tournamentResult);
                resultPhase = 1;
                if (levelLost != 0) {
                    resultPhase = 4;
                }
                if (roundWon) {
                    if (gameMode == 0) {
                        reportResult(modeLevelsEnd - 6, 0);
                    }
                    if (gameMode == 1) {
                        reportResult(modeLevelsEnd - 5, 1);
                    }
                    if (gameMode == 2) {
                        reportResult(modeLevelsEnd - 4, 2);
                    }
                    if (gameMode == 3) {
                        reportResult(modeLevelsEnd - 3, 3);
                    }
                    if (gameMode == 4) {
                        reportResult(modeLevelsEnd - 2, 4);
                    }
                    if (gameMode == 5) {
                        reportResult(modeLevelsEnd - 1, 5);
                    }
                }
                // A lost free-play game, or the last puzzle level, clears the continue slot.
                if (!adventureMode && (!roundWon || roundWon && gameMode == 2 && levelIndex >= levelTotal(gameMode) - 1)) {
                    writeOptionInt(6, 0);
                    saveOptions();
                    updateContinueFlags();
                }
                return;
            }
            if (resultPhase == 2) {
                resultPhase = 3;
                int resultScore = pendingScore;
                int resultMode = gameMode;
                if (adventureMode) {
                    resultScore = 0;
                    resultMode = 6;
                }
                // Moving to the next level in free play writes the session state to options, so
                // command 19 can continue from it.
                if (advanceToNextLevel) {
                    levelIndex++;
                    byte count = levelTotal(gameMode);
                    int finished = 0;
                    if (levelIndex > count - 1) {
                        levelIndex = (byte) (count - 1);
                        if (gameMode == 2) {
                            finished = 1;
                            totalScore = 0;
                            writeOptionInt(23, totalScore);
                            saveOptions();
                            updateContinueFlags();
                            showDialog(labels[162], 1, true);
                            resultPhase = 5;
                            advanceToNextLevel = false;
                        }
                    }
                    if (finished == 0) {
                        saveProgress();
                        options[4] = levelIndex;
                        options[5] = (byte) gameMode;
                        options[14] = savedBestCombo;
                        writeOptionInt(6, pendingScore);
                        writeOptionInt(10, savedPlayTime);
                        writeOptionInt(15, savedMoves);
                        writeOptionInt(19, savedMisses);
                        saveOptions();
                        updateContinueFlags();
                        resetGameState();
                    }
                    return;
                }
                if ((!adventureMode || selectedNode == 47 && roundWon) && findRank(resultMode, resultScore) > -1) {
                    enterHighScore(resultMode, resultScore, false);
                    return;
                }
                if (adventureMode) {
                    exiting = true;
                    return;
                }
                scoreCategory = gameMode;
                setSelection(5);
                resetScoreOnStart = true;
                requestMenuExit();
            }
        }
    }

    // Clears the group under the cursor if it is large enough, otherwise counts a miss.
    private static void tryClearGroup() {
        if (hasPieceAt(cursorCol, boardCursorRow)) {
            int connected = countConnected(cursorCol, boardCursorRow, true);
            byte type = blockKinds[blockPieces[cursorCol + boardCursorRow * 8]];
            if (connected >= 3 || type >= 6) {
                setSoundTrack(5, -1);
                // Mode 2 keeps one undo step: the board, the piece arrays, the piece count and the
                // score, which is kept in transferProgress.
                if (gameMode == 2) {
                    for (int i = 0; i < 80; i++) {
                        savedPosX[i] = posX[i];
                        savedPosY[i] = posY[i];
                        nextKinds[i] = blockKinds[i];
                        savedBlockDirs[i] = blockDirs[i];
                        savedCellState[i] = blockPieces[i];
                    }
                    savedPieceCount = pieceCount;
                    transferProgress = pendingScore;
                }
                moves++;
                if (!adventureMode) {
                    savedMoves++;
                }
                int comboKind = 2;
                // Groups of 6 or more get sparks matching their colour (effects 3..8); smaller
                // groups use effect 2.
                if (lastMatchSize >= 6) {
                    switch (type + 157) {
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
                int clearedCount = removeMarkedBlocks(comboKind);
                // A special scores the triangle number of half the cleared count, at least 1.
                if (type >= 6) {
                    int bonus;
                    if ((bonus = clearedCount / 2) < 1) {
                        bonus = 1;
                    }
                    addStepScore(bonus, -1, -1);
                    canMove = false;
                } else {
                    if (clearedCount > bestCombo) {
                        bestCombo = (byte) clearedCount;
                    }
                    if (!adventureMode && clearedCount > savedBestCombo) {
                        savedBestCombo = (byte) clearedCount;
                    }
                    int popupX = -1;
                    int popupY = -1;
                    if (gameMode != 2) {
                        int bannerShown = 0;
                        // Big groups earn a trophy and a popup at 16384, 16384, which is 64, 64 in
                        // pixels << 8.
                        if (clearedCount >= 40) {
                            awardTrophy(4, 88, 0);
                            bannerShown = 1;
                        } else if (clearedCount >= 30) {
                            awardTrophy(3, 87, 0);
                            bannerShown = 1;
                        } else if (clearedCount >= 20) {
                            awardTrophy(2, 86, 0);
                            bannerShown = 1;
                        }
                        if (bannerShown != 0) {
                            spawnBannerBursts();
                            popupX = 16384;
                            popupY = 16384;
                        }
                    }
                    // The score is 10 times the triangle number of the group size: 5 pieces give
                    // 15 * 10 = 150.
                    addStepScore(clearedCount, popupX, popupY);
                    if (pieceCount == 0 && gameMode == 2) {
                        gameState = 2;
                        phaseTimer = 1000;
                        if (!adventureMode && levelIndex < levelTotal(gameMode) - 1) {
                            advanceToNextLevel = true;
                        }
                        roundWon = true;
                    }
                    if (gameMode == 5) {
                        // In mode 5, clearing 5 or more pauses the drop timer for 2 s, and
                        // clearing 7 or more also restarts it.
                        if (clearedCount >= 5) {
                            dropPauseTime = 2000;
                        }
                        if (clearedCount >= 7) {
                            timeLimit = dropInterval;
                        }
                    }
                    if (gameMode == 1) {
                        // Mode 1 alternates: every second clear finishes the round of moves, which
                        // makes pushRowWhenDue push a row.
                        if (pushOnNextMove) {
                            roundFinished = true;
                        }
                        pushOnNextMove = !pushOnNextMove;
                        baseDelay = startDelay;
                        phaseTimer = baseDelay;
                    }
                }
                if (pieceCount == 0 && gameMode != 2) {
                    addBonus(100, 16384, 16384);
                    awardTrophy(5, 89, 0);
                    spawnBannerBursts();
                }
                if (gameMode == 2 || gameMode == 1) {
                    boardChanged = true;
                }
                return;
            }
            // A group that is too small counts as a miss.
            misses++;
            if (!adventureMode) {
                savedMisses++;
            }
        }
    }

	/**
	 * Removes the piece in cellIdx with a particle effect. Effect 1 adds particle type 1, and 2..8
	 * add type 2. Effects 3..8 also add six sparks of type effect + 6. Specials with frame 128 or
	 * below always get type 1.
	 */
	private static void removePieceAt(int cellIdx, int effect) {
		byte itemId = blockPieces[cellIdx];
		byte kind = blockKinds[itemId];
		int specialFrame = -1;

		if (kind >= 6) {
			specialFrame = kind - 6 + 122;
		}

		if ((effect == 1) || (specialFrame <= 128) && (specialFrame != -1)) {
			addParticle((byte) 1, posX[itemId], posY[itemId], 0, 0, 0,
					0);
		}

		if ((effect == 2) || ((effect >= 3) && (effect <= 8))) {
			addParticle((byte) 2, posX[itemId], posY[itemId], 0, 0, 0,
					0);
		}

		switch (effect) {
		case 3:
			for (int m = 0; m < 6; m++) {
				int vx = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vx = -vx;
				}
				int vy = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vy = -vy;
				}
				addParticle((byte) 9, posX[itemId], posY[itemId], vx,
						vy, (randomInt() % (particleLifetimes[9] >> 2)),
						(randomInt() % 3) + 1);
			}
			break;
		case 4:
			for (int m = 0; m < 6; m++) {
				int vx = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vx = -vx;
				}
				int vy = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vy = -vy;
				}
				addParticle((byte) 10, posX[itemId], posY[itemId], vx,
						vy, (randomInt() % (particleLifetimes[10] >> 2)),
						(randomInt() % 3) + 1);
			}
			break;
		case 5:
			for (int m = 0; m < 6; m++) {
				int vx = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vx = -vx;
				}
				int vy = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vy = -vy;
				}
				addParticle((byte) 11, posX[itemId], posY[itemId], vx,
						vy, (randomInt() % (particleLifetimes[11] >> 2)),
						(randomInt() % 3) + 1);
			}
			break;
		case 6:
			for (int m = 0; m < 6; m++) {
				int vx = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vx = -vx;
				}
				int vy = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vy = -vy;
				}
				addParticle((byte) 12, posX[itemId], posY[itemId], vx,
						vy, (randomInt() % (particleLifetimes[12] >> 2)),
						(randomInt() % 3) + 1);
			}
			break;
		case 7:
			for (int m = 0; m < 6; m++) {
				int vx = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vx = -vx;
				}
				int vy = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vy = -vy;
				}
				addParticle((byte) 13, posX[itemId], posY[itemId], vx,
						vy, (randomInt() % (particleLifetimes[13] >> 2)),
						(randomInt() % 3) + 1);
			}
			break;
		case 8:
			for (int m = 0; m < 6; m++) {
				int vx = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vx = -vx;
				}
				int vy = randomInt() % 800;
				if ((randomInt() & 1) == 1) {
					vy = -vy;
				}
				addParticle((byte) 14, posX[itemId], posY[itemId], vx,
						vy, (randomInt() % (particleLifetimes[14] >> 2)),
						(randomInt() % 3) + 1);
			}
			break;
		default:
			break;
		}

		blockKinds[itemId] = -1;
		// move the last active piece into the freed slot and repoint its cell
		if (itemId < pieceCount - 1) {
			posX[itemId] = posX[pieceCount - 1];
			posY[itemId] = posY[pieceCount - 1];
			blockKinds[itemId] = blockKinds[pieceCount - 1];
			blockDirs[itemId] = blockDirs[pieceCount - 1];

			// Pieces in flight have no cell, so the search may find nothing; the moved piece's
			// data is moved anyway.
			for (int n = 0; n < 80; n++) {
				if (blockPieces[n] == (pieceCount - 1)) {
					blockPieces[n] = itemId;
					break;
				}
			}
		}
		pieceCount--;
		blockPieces[cellIdx] = -1;
	}

	/**
	 * Reads the level's row from stageData. Rows are 13 bytes, 10 for mode 1, 81 for mode 2 (80
	 * cells, then the move target) and 12 for modes 3 and 4. In the other modes the first three
	 * bytes are the start delay and minimum delay in units of 100 ms and the step per row in ms.
	 */
	private static void buildLevelData() {
		int rowLen = 13;

		if (gameMode == 1) {
			rowLen = 10;
		}

		if (gameMode == 2) {
			rowLen = 81;
		}

		if ((gameMode == 3) || (gameMode == 4)) {
			rowLen = 12;
		}

		int offset = levelIndex * rowLen;
		byte moveCount = 0;
		setDelayParams(5000, 0, 100);

		if (gameMode == 1) {
			colorCount = stageData[offset];
			maxColorCount = stageData[offset + 1];
			minSpecialInterval = stageData[offset + 2];
			maxSpecialInterval = stageData[offset + 3];
			minFlipInterval = stageData[offset + 4];
			maxFlipInterval = stageData[offset + 5];
			colorRampDivisor = stageData[offset + 6];
			moveCount = stageData[offset + 7];
			specialKindLimit = (byte) (stageData[offset + 8] + 5);
			// rowsLeft is stored in tens.
			rowsLeft = stageData[offset + 9] * 10;
		} else if (gameMode == 2) {
			byte dataIndex = 0;

			for (int j = 0; j < 10; j++) {
				for (int i = 0; i < 8; i++) {
					nextKinds[i] = stageData[offset + i + (dataIndex * 8)];
				}

				shiftColumns(false);
				dataIndex++;
			}

			puzzlePar = stageData[offset + 80];
		} else {
			setDelayParams(stageData[offset] * 100, stageData[offset + 1], stageData[offset + 2] * 100);
			colorCount = stageData[offset + 3];
			maxColorCount = stageData[offset + 4];
			minSpecialInterval = stageData[offset + 5];
			maxSpecialInterval = stageData[offset + 6];
			minFlipInterval = stageData[offset + 7];
			maxFlipInterval = stageData[offset + 8];
			colorRampDivisor = stageData[offset + 9];
			moveCount = stageData[offset + 10];
			specialKindLimit = (byte) (stageData[offset + 11] + 5);

			if ((gameMode == 0) || (gameMode == 5)) {
				rowsLeft = stageData[offset + 12] * 10;
			}
		}

		startColorCount = colorCount;

		if (gameMode != 2) {
			rollSpecialInterval();
			rollFlipInterval();
			tick();

			// Pre-fills the board by pushing moveCount rows.
			for (int i = 0; i < moveCount; i++) {
				shiftColumns(false);
				tick();
			}

			if (gameMode == 5) {
				fillRandomSlots();
			}
		}

		if (gameMode == 1) {
			scanForMatches();
		}
	}

	private static void updateBoard() {
		playTime += deltaTime;

		if (!adventureMode) {
			savedPlayTime += deltaTime;
		}

		cursorRepeatDelay -= deltaTime;
		if (cursorRepeatDelay <= 0) {
			cursorRepeatDelay = 0;
		}

		// key codes for the eight move directions
		if (isKeyHeld(131072)) {
			if ((cursorRepeatDelay == 0) && !cursorMoved) {
				moveCursor(0, -1);
			}
			directionHeld = true;
		} else if (isKeyHeld(131074)) {
			if ((cursorRepeatDelay == 0) && !cursorMoved) {
				moveCursor(0, 1);
			}
			directionHeld = true;
		} else if (isKeyHeld(131076)) {
			if ((cursorRepeatDelay == 0) && !cursorMoved) {
				moveCursor(-1, 0);
			}
			directionHeld = true;
		} else if (isKeyHeld(131078)) {
			if ((cursorRepeatDelay == 0) && !cursorMoved) {
				moveCursor(1, 0);
			}
			directionHeld = true;
		} else if (isKeyHeld(71)) {
			if ((cursorRepeatDelay == 0) && !cursorMoved) {
				moveCursor(1, -1);
			}
			directionHeld = true;
		} else if (isKeyHeld(77)) {
			if ((cursorRepeatDelay == 0) && !cursorMoved) {
				moveCursor(1, 1);
			}
			directionHeld = true;
		} else if (isKeyHeld(69)) {
			if ((cursorRepeatDelay == 0) && !cursorMoved) {
				moveCursor(-1, -1);
			}
			directionHeld = true;
		} else if (isKeyHeld(75)) {
			if ((cursorRepeatDelay == 0) && !cursorMoved) {
				moveCursor(-1, 1);
			}
			directionHeld = true;
		} else {
			directionHeld = false;
		}

		if (gameMode == 4) {
			timeLimit -= deltaTime;
			if (timeLimit <= 0) {
				gameState = 2;
				phaseTimer = 2500;
				roundWon = true;
				timeLimit = 0;
			}
		}

		trophyBannerTimer -= deltaTime;
		if (trophyBannerTimer < 0) {
			trophyBannerTimer = 0;
		}

		// Board physics run in this order: land falling pieces, land sliding pieces, start new
		// falls, start side pushes, then push a row. Falls and slides never run in the same frame.
		if ((shuffleTimer == 0) && (blastTimer == 0)) {
			adjustVertical();
			adjustHorizontal();

			if (!piecesFalling && !piecesSliding && gravityPending) {
				slideByDirection();
			}

			if (!piecesFalling && !piecesSliding && sidePushPending)
				pushPieceAside();

			pushRowWhenDue();

			if (gameMode == 5) {
				prepareNextDrop();
			}

			if (!advanceToNextLevel && boardChanged && !piecesFalling && !piecesSliding) {
				if ((gameMode == 1) || (gameMode == 2)) {
					scanForMatches();
					boardChanged = false;
				}
			}

			for (int i = 0; i < 8; i++) {
				columnShake[i] = 0;
			}

			// mark columns whose edge rows hold pieces
			if (dirDown) {
				for (int i = 0; i < 16; i++) {
					if (blockPieces[i] > -1) {
						int targetCol = i % 8;

						if (i < 8) {
							columnShake[targetCol] = 3;
						} else if ((i < 16) && (columnShake[targetCol] == 0)) {
							columnShake[targetCol] = 2;
						}
					}
				}
			} else {
				for (int i = 79; i >= 63; i--) {
					if (blockPieces[i] > -1) {
						int targetCol = i % 8;

						if (i > 71) {
							columnShake[targetCol] = 3;
						} else if ((i > 63) && (columnShake[targetCol] == 0)) {
							columnShake[targetCol] = 2;
						}

					}
				}
			}

			// With 5 rows or fewer left, sound 7 plays once; captured serves as the played-once
			// flag here.
			if (((gameMode == 0) || (gameMode == 1) || (gameMode == 5))
					&& (gameState == 1) && (rowsLeft <= 5)
					&& !captured) {
				setSoundTrack(7, -1);
				captured = true;
			}
		}

		pushRequested = false;
	}

	private static void initGameData() {

		dotTicks = 0;

		sineTable = buildSineTable(14, true);

		iconIds = new int[5];

		modeLevelsEnd = 69;
		trophyFlagsEnd = modeLevelsEnd + 23;
		dataSize = trophyFlagsEnd + 16;

		regionHintShown = new byte[3];
		for (int i = 0; i < 3; i++) {
			regionHintShown[i] = 0;
		}
		bottomEdge = 41;
		footerHeight = 20;
		rewardFlightActive = false;
		advancing = false;
		regionWidth = 168;
		mapHeight = 128;
		layoutMapView();
		eventPhase = 0;
		accuracy = 0;
		puzzlePar = -1;
		moves = 0;

		canMove = false;
		isAnimating = false;

		resetHubSelection = true;
		mapHintPending = false;
		modeFlipped = false;
		activeSound = -1;

		stageData = null;
		nodeData = null;
		miniGameTable = null;
		levelRequirements = null;
	}

	/**
	 * Loads sprites, strings, sounds and tables for gameMode. -1 is the map, -2 the item shop, -3
	 * the mini-game hub, and -4, -5 and -6 the catch, reel and sequence games; 0..5 are the board
	 * modes.
	 */
	private static void loadMode() {

		isPaused = false;
		stopPlayer();
		needsRedraw = true;
		// Item 27 is disabled while a game is loaded; updateGame enables it again on game over.
		shortTable[825] = 1;
		clearKeys();

		levelRequirements = loadIntChunk(0, 3626, 84, (int[]) null);

		messageQueue = new int[6];

		loadSpriteSet(11);
		queuedCount = 0;
		carouselOffset = 0;
		modeFlipped = false;

		if (gameMode == -1) {

			rightBarCount = 0;
			leftBarCount = (byte) 0;
			prevLeftBarCount = (byte) 0;
			clearParticles();

			loadSpriteSet(7);

			loadStrings(4);
			loadSoundBank(1);

			nodeData = loadIntChunk(0, 2666, 960, (int[]) null);
			updateProgress(selectNodeOnEntry);
			scrollX = targetScrollX();
			scrollY = targetScrollY();
			playerX = (((nodeData[selectedNode * 5 + 3] * regionWidth) / 1000)) << 8;
			playerY = (((nodeData[selectedNode * 5 + 4] * mapHeight) / 1000)) << 8;
			phaseTimer = 0;
			allowMore = false;
			allUnlocked = true;
			showMessageOnce(53, -1);

			if (mapHintPending) {
				mapHintPending = false;
				showMessageOnce(62, -1);
			}

			return;
		}

		if (gameMode == -2) {
			loadSpriteSet(10);
			loadSpriteSet(8);
			loadSpriteSet(12);
			loadSpriteSet(11);
			loadStrings(5);
			selectedEntry = (byte) 0;
			firstVisible = (byte) 0;
			itemsPerPage = 7;
			showHeaderText();
			showMessageOnce(54, -1);
			return;
		}

		if (gameMode == -3) {

			if (resetHubSelection) {
				selectedEntry = 0;
				resetHubSelection = false;
			}

			miniGameTable = loadIntChunk(0, 3710, 136, (int[]) null);

			loadSpriteSet(10);
			loadSpriteSet(11);
			loadSpriteSet(9);
			loadStrings(6);

			phaseTimer = 0;
			showStatusText();
			showMessageOnce(55, -1);

			return;
		}

		if (gameMode == -4) {
			clearParticles();

			miniGameCoins = slotStates[48];

			loadSpriteSet(13);
			loadSpriteSet(10);
			loadStrings(7);
			loadSpriteSet(11);
			loadSpriteSet(9);
			loadStrings(6);

			miniGameTable = loadIntChunk(0, 3710, 136, (int[]) null);

			dropX = new int[10];
			dropY = new int[10];
			dropType = new byte[10];

			paddlePos = 32768;
			dropCount = 0;
			phaseTimer = 0;

			// Difficulty grows with earlier wins of this mini-game: base + wins * step, clamped.
			// The same pattern sets fall speed, spawn interval, reel speed and sequence length.
			catchesLeft = miniGameTable[20]
					+ (miniGameTable[21] * slotStates[((59 - gameMode) - 3)]);
			dropsLeft = catchesLeft;
			miniGamePhase = 1;

			resetGameState();

			showMessageOnce(63, -1);

			return;
		}

		if (gameMode == -5) {
			clearParticles();

			miniGameCoins = slotStates[48];

			loadSpriteSet(12);

			loadSpriteSet(10);
			loadStrings(7);

			loadSpriteSet(9);
			loadStrings(6);

			miniGameTable = loadIntChunk(0, 3710, 136, (int[]) null);

			answerSeq = new byte[3];

			paddlePos = 0;
			phaseTimer = 0;
			symbolCount = (byte) (miniGameTable[25] + (miniGameTable[26] * slotStates[((59 - gameMode) - 3)]));
			if (symbolCount > miniGameTable[27]) {
				symbolCount = (byte) miniGameTable[27];
			}

			// Each reel starts on a random symbol.
			for (int i = 0; i < 3; i++)
				answerSeq[i] = (byte) (randomInt() % symbolCount);

			miniGamePhase = 1;
			resetGameState();
			showMessageOnce(64, -1);

			return;
		}

		if (gameMode == -6) {

			miniGameCoins = slotStates[48];

			clearParticles();

			phaseTimer = -1600;

			loadSpriteSet(12);

			loadSpriteSet(10);
			loadStrings(7);

			loadSpriteSet(9);
			loadStrings(6);

			miniGameTable = loadIntChunk(0, 3710, 136, (int[]) null);
			paddlePos = 0;
			phaseTimer = 0;
			softKeyLeft = -1;

			symbolCount = (byte) (miniGameTable[31] + (miniGameTable[32] * slotStates[((59 - gameMode) - 3)]));
			if (symbolCount > miniGameTable[33]) {
				symbolCount = (byte) miniGameTable[33];
			}
			stepDuration = miniGameTable[28]
					- (miniGameTable[29] * slotStates[((59 - gameMode) - 3)]);
			if (stepDuration < miniGameTable[30]) {
				stepDuration = miniGameTable[30];
			}

			answerSeq = new byte[symbolCount];
			for (int i = 0; i < symbolCount; i++) {
				byte target;
				do {
					// No direction appears twice in a row.
					target = (byte) (randomInt() % 4);
				} while ((i > 0) && (target == answerSeq[i - 1]));
				answerSeq[i] = target;
			}

			miniGamePhase = 1;
			sequenceShown = false;
			resetGameState();

			showMessageOnce(65, -1);

			return;
		}

		if (adventureMode) {
			if (currentRegion == 0) {
				backgroundFrame = 73;
				fillColor = 22161;
				loadSpriteSet(2);
			} else if (currentRegion == 1) {
				backgroundFrame = 74;
				fillColor = 5954037;
				loadSpriteSet(3);
			} else if (currentRegion == 2) {
				backgroundFrame = 75;
				fillColor = 36810;
				loadSpriteSet(4);
			} else if (currentRegion == 3) {
				backgroundFrame = 76;
				fillColor = 4794459;
				loadSpriteSet(5);
			}
		}

		loadStrings(3);
		loadSpriteSet(6);
		loadSpriteSet(13);
		buildLevelText();

		blockPieces = new byte[80];
		savedCellState = new byte[80];
		marks = new byte[80];

		blockKinds = new byte[80];
		nextKinds = new byte[80];
		cellSlot = new byte[80];
		blockDirs = new byte[80];

		savedBlockDirs = new byte[80];

		columnBuffer = new byte[8];
		columnCounts = new byte[8];
		columnShake = new byte[8];

		posX = new int[80];
		posY = new int[80];
		savedPosX = new int[80];
		savedPosY = new int[80];

		popupValue = new int[12];
		effectTimer = new int[12];
		popupOffsetX = new int[12];
		popupOffsetY = new int[12];

		isPaused = false;

		switch (gameMode) {

		case 0:
			showMessageOnce(56, 47);
			stageData = loadChunk(0, 62, 260, (byte[]) null);
			break;
		case 1:
			if (!(adventureMode && selectedNode == 47)) {
				showMessageOnce(57, 48);
			}
			stageData = loadChunk(0, 322, 210, (byte[]) null);
			break;
		case 2:
			showMessageOnce(58, 49);
			stageData = loadChunk(0, 532, 1620, (byte[]) null);
			break;
		case 3:
			showMessageOnce(60, 50);
			stageData = loadChunk(0, 2152, 12, (byte[]) null);
			break;
		case 4:
			showMessageOnce(61, 51);
			stageData = loadChunk(0, 2164, 12, (byte[]) null);
			break;
		case 5:
			showMessageOnce(59, 52);
			stageData = loadChunk(0, 2176, 260, (byte[]) null);
			break;
		default:
			break;
		}

		waveParams = new byte[9];

		if (resetScoreOnStart)
			pendingScore = 0;
		resetScoreOnStart = true;

		resetGameState();
	}

	/**
	 * Must run while gameMode still names the mode being left, because it chooses what to free
	 * from it; enterLevel calls it before changing gameMode.
	 */
	private static void unloadMode() {

		messageQueue = null;

		levelRequirements = null;
		unloadSpriteSet(11);

		if (gameMode == -1) {
			unloadSpriteSet(7);

			clearStrings(4);
			unloadSoundBank(1);
			nodeData = null;
			return;
		}

		else if (gameMode == -2) {
			unloadSpriteSet(10);
			unloadSpriteSet(8);
			unloadSpriteSet(12);
			unloadSpriteSet(11);
			clearStrings(5);

			return;
		}

		else if (gameMode == -3) {
			unloadSpriteSet(10);
			unloadSpriteSet(11);
			unloadSpriteSet(9);
			clearStrings(6);
			miniGameTable = null;

			return;
		}

		else if (gameMode == -4) {
			dropX = null;
			dropY = null;
			dropType = null;
			miniGameTable = null;

			unloadSpriteSet(13);
			unloadSpriteSet(11);
			unloadSpriteSet(9);
			clearStrings(6);
			unloadSpriteSet(10);
			clearStrings(7);

			return;
		}

		else if (gameMode == -5) {
			miniGameTable = null;
			answerSeq = null;

			unloadSpriteSet(9);
			clearStrings(6);

			unloadSpriteSet(12);
			unloadSpriteSet(10);
			clearStrings(7);

			return;
		}

		else if (gameMode == -6) {

			unloadSpriteSet(9);
			clearStrings(6);

			unloadSpriteSet(12);
			unloadSpriteSet(10);
			clearStrings(7);
			miniGameTable = null;
			answerSeq = null;
			return;
		}

		else {
			clearStrings(3);
			unloadSpriteSet(6);

			if (currentRegion == 0) {
				unloadSpriteSet(2);
			} else if (currentRegion == 1) {
				unloadSpriteSet(3);
			} else if (currentRegion == 2) {
				unloadSpriteSet(4);
			} else if (currentRegion == 3) {
				unloadSpriteSet(5);
			}

			levelLabel = null;

			blockPieces = null;
			savedCellState = null;
			marks = null;
			blockKinds = null;
			nextKinds = null;
			cellSlot = null;
			blockDirs = null;
			savedBlockDirs = null;
			columnBuffer = null;
			columnCounts = null;
			columnShake = null;

			posX = null;
			posY = null;
			savedPosX = null;
			savedPosY = null;

			popupValue = null;
			effectTimer = null;
			popupOffsetX = null;
			popupOffsetY = null;

			waveParams = null;
			stageData = null;
		}
	}

    /**
     * Resets all per-round state and, for board modes, clears the board and builds the level
     * again. A mode 1 game that flipped to mode 0 rules is switched back to mode 1 first.
     */
    private static void resetGameState() {
        if (modeFlipped) {
            modeFlipped = false;
            gameMode = 1;
            setDelayParams(5000, 0, 100);
        }
        canMove = true;
        // canMove starts true only in adventure board levels other than mode 2. Using a special
        // clears it; if it is still set back on the map, it earns trophy 9.
        if (gameMode == 2 || gameMode <= -3 || !adventureMode) {
            canMove = false;
        }
        directionHeld = false;
        noMovesLeft = false;
        if (gameMode == 2) {
            puzzlePar = 0;
        } else {
            puzzlePar = -1;
        }
        sparkTimer = 0;
        coinFlashTimer = 0;
        captured = false;
        isAnimating = false;
        exiting = false;
        miniGameScore = 0;
        itemUseStep = 0;
        cursorMoved = false;
        dirDown = true;
        clearBonusGiven = false;
        displayedScore = pendingScore;
        trophyBannerTimer = 0;
        bestCombo = 0;
        moves = 0;
        misses = 0;
        playTime = 0;
        roundWon = false;
        boardChanged = false;
        pushRequested = false;
        pushOnNextMove = false;
        cursorRepeatDelay = 0;
        advanceToNextLevel = false;
        lastMatchSize = 0;
        resultPhase = 0;
        roundFinished = false;
        freezeTimer = 0;
        shuffleTimer = 0;
        blastTimer = 0;
        piecesSliding = false;
        dropPauseTime = 0;
        if (gameMode == 4) {
            timeLimit = 120000;
        }
        sidePushPending = false;
        gravityPending = false;
        rowsPushed = 0;
        pieceCount = 0;
        savedPieceCount = -1;
        gameState = 0;
        baseDelay = 1600;
        phaseTimer = 1600;
        if (gameMode == -6) {
            phaseTimer = -1600;
        }
        cursorCol = 4;
        boardCursorRow = 9;
        gameOver = false;
        exiting = false;
        needsRedraw = true;
        if (gameMode != -4 && gameMode != -5 && gameMode != -6) {
            randomizeWaveParams();
            resetPieces();
            for (int i = 0; i < 80; i++) {
                blockPieces[i] = -1;
                blockDirs[i] = 0;
            }
            for (int i = 0; i < 12; i++) {
                effectTimer[i] = 0;
            }
            for (int i = 0; i < 8; i++) {
                columnShake[i] = 0;
            }
            buildLevelData();
        }
    }

    // Key codes: 131072 up, 131074 down, 131076 left, 131078 right, 131080 confirm,
    // 71/77/69/75 diagonals, 131101 menu.
    private static void handleKeys(int pressedKey) {
        boolean backPressed = false;
        boolean leftSoftPressed = false;

        // 14 and 13 are single codes, raw -6 and -7 after the +20 shift, used here as the left
        // soft key and back.
        if (keyMatches(pressedKey, 14)) {
            leftSoftPressed = true;
        }
        if (keyMatches(pressedKey, 13)) {
            backPressed = true;
        }

        if (isPaused && (gameState != 2 || gameMode == -1 || gameMode == -2 || gameMode == -3)) {
            if (backPressed && (gameMode == -2 || gameMode == -3)) {
                selectNodeOnEntry = false;
                isPaused = false;
                enterLevel(-1);
                return;
            }
            if (backPressed) {
                goBack();
                return;
            }
            if (keyMatches(pressedKey, 131080) || leftSoftPressed) {
                dialogActive = false;
                needsRedraw = true;
                if (gameState == 0 && gameMode != -1 && gameMode != -2 && gameMode != -3
                        && gameMode != -4 && gameMode != -5 && gameMode != -6) {
                    showMessageOnce(68, -1);
                }
                if (gameMode == -2) {
                    isPaused = false;
                    showHeaderText();
                }
                if (gameMode == -3) {
                    isPaused = false;
                    showStatusText();
                }
            }
            if (keyMatches(pressedKey, 131072)) {
                scrollByPage(3);
            }
            if (keyMatches(pressedKey, 131074)) {
                scrollByPage(1);
            }
            return;
        }

        if (isPaused && gameState == 2) {            // result screen
            if (keyMatches(pressedKey, 131072)) {
                scrollByPage(3);
            }
            if (keyMatches(pressedKey, 131074)) {
                scrollByPage(1);
            }
        }

        if (gameMode == -1) {
            if (backPressed) {
                goBack();
                return;
            }
            if (rewardFlightActive || advancing || eventPhase == 2) {
                return;
            }

            boolean redraw = false;

            if (keyMatches(pressedKey, 131076)) {
                selectedNode--;
                if (selectedNode < 0) {
                    selectedNode = 0;
                }
                redraw = true;
                if (slotStates[selectedNode] == 1 && getNodeKind(selectedNode) == -1) {
                    selectedNode--;
                }
            }
            if (keyMatches(pressedKey, 131078)) {
                selectedNode++;
                if (selectedNode > lastUnlocked) {
                    selectedNode = lastUnlocked;
                }
                redraw = true;
                if (slotStates[selectedNode] == 1 && getNodeKind(selectedNode) == -1) {
                    selectedNode++;
                }
            }
            if (keyMatches(pressedKey, 131080) || leftSoftPressed) {
                int nodeKind = getNodeKind(selectedNode);
                if (nodeKind != -1) {
                    levelIndex = (byte) nodeData[selectedNode * 5 + 2];
                    if (nodeKind == -3) {
                        resetHubSelection = true;
                    }
                    enterLevel(nodeKind);
                    return;
                }

                if (starCount >= nodeData[selectedNode * 5 + 1] && slotStates[selectedNode] <= 0) {
                    gateMarkerX = nodeData[selectedNode * 5 + 3] * regionWidth / 1000 - (scrollX >> 8) + 6;
                    gateMarkerY = nodeData[selectedNode * 5 + 4] * mapHeight / 1000 - (scrollY >> 8) - 9 + mapOffsetY;
                    leftBarBase = starCount;
                    targetNode = selectedNode;
                    slotStates[selectedNode] = 1;
                    setSoundTrack(17, -1);
                    advancing = true;
                    arrivalEffectShown = false;
                    phaseTimer = 0;
                } else if (slotStates[selectedNode] <= 0) {
                    String missingStars = "" + (nodeData[selectedNode * 5 + 1] - starCount);
                    showDialog(replacePlaceholder(labels[90], missingStars, 1), 0, false);
                }
                redraw = true;
                allUnlocked = true;
            }
            if (redraw) {
                needsRedraw = true;
                updateProgress(false);
            }
            return;
        }

        if (gameMode == -2) {
            if (backPressed) {
                saveProgress();
                selectNodeOnEntry = false;
                enterLevel(-1);
                return;
            }

            if (rewardAnimating) return;

            if (keyMatches(pressedKey, 131072)) {
                scrollByPage(3);
            }
            if (keyMatches(pressedKey, 131074)) {
                scrollByPage(1);
            }

            if (keyMatches(pressedKey, 131076)) {
                carouselOffset = 0;
                selectedEntry--;
                if (selectedEntry < 0) {
                    selectedEntry = (byte) (getVisibleCount() - 1);
                }
                if (selectedEntry < firstVisible) {
                    firstVisible--;
                }
                showHeaderText();
            }
            if (keyMatches(pressedKey, 131078)) {
                carouselOffset = 0;
                selectedEntry++;
                if (selectedEntry > getVisibleCount() - 1) {
                    selectedEntry = 0;
                }
                if (selectedEntry >= itemsPerPage + firstVisible) {
                    firstVisible++;
                }
                showHeaderText();
            }

            if (!(leftSoftPressed || keyMatches(pressedKey, 131080))) return;

            int price = getItemPrice(selectedEntry);
            // Nothing can be bought while the slot row is full. Entries 11 and 12 unlock modes 3
            // and 4 instead of adding an item.
            if (sumCounters() == levelRequirements[0] && selectedEntry < 11) {
                showDialog(labels[92], 0, false);
                return;
            }
            if (selectedEntry >= 11) {
                if (selectedEntry == 11) {
                    if (slotStates[modeLevelsEnd - 3] == -1) {
                        if (slotStates[48] >= price) {
                            spendCoins(price);
                            slotStates[modeLevelsEnd - 3] = 0;
                            showHeaderText();
                        } else {
                            showDialog(labels[91], 0, false);
                        }
                    } else {
                        showDialog(labels[93], 0, false);
                    }
                } else if (selectedEntry == 12) {
                    if (slotStates[modeLevelsEnd - 2] == -1) {
                        if (slotStates[48] >= price) {
                            spendCoins(price);
                            slotStates[modeLevelsEnd - 2] = 0;
                            showHeaderText();
                        } else {
                            showDialog(labels[91], 0, false);
                        }
                    } else {
                        showDialog(labels[93], 0, false);
                    }
                }
                return;
            }
            if (slotStates[48] < price) {
                showDialog(labels[91], 0, false);
                return;
            }

            // Marks hint message 62 as already shown (slot 92 + 62 - 53).
            slotStates[dataSize - 16 + 9] = 1;
            phaseTimer = 0;
            spendCoins(price);
            boughtItemKind = getSlotIndex(selectedEntry);
            rewardAnimating = true;
            showHeaderText();
            return;

        }

        if (gameMode == -3) {
            if (backPressed) {
                selectNodeOnEntry = false;
                enterLevel(-1);
                return;
            }

            if (rewardFlightActive) return;

            if (keyMatches(pressedKey, 131072)) {
                scrollByPage(3);
            }
            if (keyMatches(pressedKey, 131074)) {
                scrollByPage(1);
            }

            if (keyMatches(pressedKey, 131076)) {
                carouselOffset = 0;
                selectedEntry--;
                if (selectedEntry < 0) {
                    selectedEntry = 2;
                }
                showStatusText();
            }
            if (keyMatches(pressedKey, 131078)) {
                carouselOffset = 0;
                selectedEntry++;
                if (selectedEntry > 2) {
                    selectedEntry = 0;
                }
                showStatusText();
            }

            if (!(leftSoftPressed || keyMatches(pressedKey, 131080))) return;

            int price = miniGameTable[selectedEntry + 4];
            if (selectedEntry <= miniGameTable[gatesOpened] - 1) {
                if (slotStates[48] >= price) {
                    spendCoins(price);
                    enterLevel(-4 - selectedEntry);
                } else {
                    showDialog(labels[91], 0, false);
                }
                return;
            }

            showDialog(labels[211], 0, false);
            return;
        }

        if (gameMode == -4) {
            if (backPressed) {
                goBack();
                return;
            }
            return;
        }

        if (gameMode == -5) {
            if (backPressed) {
                goBack();
                return;
            }
            if (!(leftSoftPressed || keyMatches(pressedKey, 131080))) {
                return;
            }
            // paddlePos is the reel being stopped now. A mismatch with the reels already stopped
            // plays sound 7, a match plays sound 5.
            if (paddlePos == 1 && answerSeq[0] != answerSeq[1] || paddlePos == 2 && (answerSeq[0] != answerSeq[1] || answerSeq[0] != answerSeq[2])) {
                setSoundTrack(7, -1);
            } else if (paddlePos < 3) {
                setSoundTrack(5, -1);
            }
            paddlePos++;
            if (paddlePos == 3) {
                miniGamePhase = 2;
                phaseTimer = 0;
                if (answerSeq[0] == answerSeq[1] && answerSeq[0] == answerSeq[2]) {
                    // -- success
                    leftBarBase = starCount;
                    rightBarBase = slotStates[48];
                    rewardFlightActive = true;
                    roundWon = true;
                    addRoundBonus();
                    return;
                }
                // -- fail
                rewardFlightActive = false;
                onMiniGameLost();
            }
            return;
        }

        if (gameMode == -6) {
            if (backPressed) {
                goBack();
                return;
            }

            if (sequenceShown && miniGamePhase == 1) {
                int move = -1;
                if (keyMatches(pressedKey, 131072)) {
                    move = 0;
                    softKeyLeft = 144;
                    phaseTimer = 0;
                }
                if (keyMatches(pressedKey, 131078)) {
                    move = 1;
                    softKeyLeft = 145;
                    phaseTimer = 0;
                }
                if (keyMatches(pressedKey, 131074)) {
                    move = 2;
                    softKeyLeft = 146;
                    phaseTimer = 0;
                }
                if (keyMatches(pressedKey, 131076)) {
                    move = 3;
                    softKeyLeft = 147;
                    phaseTimer = 0;
                }
                if (move != -1) {

                    // paddlePos is the index of the next expected direction; softKeyLeft holds the
                    // arrow frame, shown for 800 ms.
                    if (answerSeq[paddlePos] == move) {

                        setSoundTrack(6, -1);
                        paddlePos++;
                        if (paddlePos == symbolCount) {
                            leftBarBase = starCount;
                            rightBarBase = slotStates[48];
                            rewardFlightActive = true;
                            addRoundBonus();
                            miniGamePhase = 2;
                            roundWon = true;
                            phaseTimer = 0;
                        }
                    } else {
                        setSoundTrack(7, -1);
                        miniGamePhase = 2;
                        onMiniGameLost();
                        rewardFlightActive = false;
                        phaseTimer = 0;
                    }
                }
            }

        } else if (gameState == 1 && itemUseStep > 0) {

            if (itemUseStep == 2) {
                boolean nav = false;
                if (keyMatches(pressedKey, 131072)) {
                    removeItemPiece();
                    moveCursor(0, -1);
                    placeItemPiece();
                    nav = true;
                } else if (keyMatches(pressedKey, 131074)) {
                    removeItemPiece();
                    moveCursor(0, 1);
                    placeItemPiece();
                    nav = true;
                } else if (keyMatches(pressedKey, 131076)) {
                    removeItemPiece();
                    moveCursor(-1, 0);
                    placeItemPiece();
                    nav = true;
                } else if (keyMatches(pressedKey, 131078)) {
                    removeItemPiece();
                    moveCursor(1, 0);
                    placeItemPiece();
                    nav = true;
                } else if (keyMatches(pressedKey, 71)) {
                    removeItemPiece();
                    moveCursor(1, -1);
                    placeItemPiece();
                    nav = true;
                } else if (keyMatches(pressedKey, 77)) {
                    removeItemPiece();
                    moveCursor(1, 1);
                    placeItemPiece();
                    nav = true;
                } else if (keyMatches(pressedKey, 69)) {
                    removeItemPiece();
                    moveCursor(-1, -1);
                    placeItemPiece();
                    nav = true;
                } else if (keyMatches(pressedKey, 75)) {
                    removeItemPiece();
                    moveCursor(-1, 1);
                    placeItemPiece();
                    nav = true;
                }

                if (leftSoftPressed || keyMatches(pressedKey, 131080)) {
                    tryMove();
                    needsRedraw = true;
                    if (gameMode == 1) {
                        boardChanged = true;
                        baseDelay = startDelay;
                        phaseTimer = baseDelay;
                    }
                }
                if (nav) {
                    checkSelectionMatch();
                }
            } else {

                if (keyMatches(pressedKey, 131076)) {
                    selectPreviousEntry();
                }
                if (keyMatches(pressedKey, 131078)) {
                    selectNextEntry();
                }

                if (leftSoftPressed || keyMatches(pressedKey, 131080)) {
                    // Entries 6..8 are first placed as a movable preview (step 2) and fire on
                    // confirm; all other entries fire at the cursor at once.
                    if (selectedEntry >= 6 && selectedEntry < 9) {
                        itemUseStep = 2;
                        cellX = -1;
                        cellY = -1;
                        savedType = -1;
                        placeItemPiece();
                    } else {
                        placeItemPiece();
                        tryMove();
                        needsRedraw = true;
                        if (gameMode == 1) {
                            boardChanged = true;
                            baseDelay = startDelay;
                            phaseTimer = baseDelay;
                        }
                    }
                }
            }
            if (backPressed) { // back
                if (itemUseStep == 2) {
                    removeItemPiece();
                }
                itemUseStep--;
                if (itemUseStep == 0) {
                    needsRedraw = true;
                }
            }
            return;
        }
        if (backPressed) { // back
            if (gameState == 2 && resultPhase == 4) {
                resultPhase = 2;
                isPaused = false;
                needsRedraw = true;
                return;
            }
            goBack();
            return;
        }

        if (resultPhase == 5 && (leftSoftPressed || keyMatches(pressedKey, 131080))) {
            isPaused = false;
            needsRedraw = true;
            resultPhase = 2;
        }

        if (gameState == 2 && resultPhase == 4 && (leftSoftPressed || keyMatches(pressedKey, 131080))) {
            isPaused = false;
            needsRedraw = true;
            pendingScore = 0;
            resetGameState();
        } else if (gameState == 2 && resultPhase == 1 && leftSoftPressed) {
            resultPhase = 2;
            isPaused = false;
            needsRedraw = true;
        } else if (keyMatches(pressedKey, 131080)) {
            if (gameState == 2) {
                if (resultPhase == 1) {
                    resultPhase = 2;
                    isPaused = false;
                    needsRedraw = true;
                }
            } else if (gameState == 1 && shuffleTimer == 0 && blastTimer == 0) {
                tryClearGroup();
            }
        } else if (keyMatches(pressedKey, 131072)) {
            moveCursor(0, -1);
        } else if (keyMatches(pressedKey, 131074)) {
            moveCursor(0, 1);
        } else if (keyMatches(pressedKey, 131076)) {
            moveCursor(-1, 0);
        } else if (keyMatches(pressedKey, 131078)) {
            moveCursor(1, 0);
        } else if (keyMatches(pressedKey, 71)) {
            moveCursor(1, -1);
        } else if (keyMatches(pressedKey, 77)) {
            moveCursor(1, 1);
        } else if (keyMatches(pressedKey, 69)) {
            moveCursor(-1, -1);
        } else if (keyMatches(pressedKey, 75)) {
            moveCursor(-1, 1);
        } else if (gameState == 1 && leftSoftPressed) {
            if (adventureMode && sumCounters() > 0 && gameMode != 2) {
                if (itemUseStep == 0) {
                    needsRedraw = true;
                    itemUseStep = 1;
                    selectedEntry = 10;
                    selectNextEntry();
                }
            } else if (gameMode == 2 && savedPieceCount != -1) {
                // restore the board saved before the last move
                for (int i = 0; i < 80; i++) {
                    posX[i] = savedPosX[i];
                    posY[i] = savedPosY[i];
                    blockKinds[i] = nextKinds[i];
                    blockDirs[i] = savedBlockDirs[i];
                    blockPieces[i] = savedCellState[i];
                }
                pieceCount = savedPieceCount;
                moves--;
                if (!adventureMode) {
                    savedMoves--;
                }
                savedPieceCount = -1;
                pendingScore = transferProgress;
                displayedScore = pendingScore;
            }
            if (gameMode == 2) {
                needsRedraw = true;
            }
        }

        if (!keyMatches(pressedKey, 131101)) {
            return;
        }
        if (!piecesFalling && !piecesSliding && gameState == 1) {
            if (gameMode == 1) {
                roundFinished = true;
                pushOnNextMove = false;
                noMovesLeft = false;
                needsRedraw = true;
                boardChanged = true;
                baseDelay = startDelay;
                phaseTimer = baseDelay;
                return;
            }
            // Push the next row now
            pushRequested = true;
        }
    }

    /**
     * Sizes are packed as width << 16 | height; for example 1900573 is 29 x 29.
     */
    private static int getIconSize(int iconId) {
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

    private static void drawItemIcon(int iconId, int x, int y) {
        setClip(26, 60, 156, 208 - fontHeight(0) - 12 - 60);
        switch (iconId) {
            case 0:
                drawFrame(11, x, y, 20, 0);
                break;
            case 1:
                drawFrame(12, x, y, 20, 0);
                break;
            case 2:
                drawFrame(13, x, y, 20, 0);
                break;
            case 3:
                drawFrame(14, x, y, 20, 0);
                break;
            case 4:
                drawFrame(15, x, y, 20, 0);
                break;
            case 5:
                drawFrame(16, x, y, 20, 0);
                break;
            case 6:
                drawFrame(17, x, y, 20, 0);
                break;
            case 7:
                drawFrame(18, x, y, 20, 0);
                break;
            case 8:
                drawFrame(19, x, y, 20, 0);
                break;
            case 9:
                drawFrame(20, x, y, 20, 0);
                break;
            case 10:
                drawFrame(21, x, y, 20, 0);
                break;
            case 11:
                drawFrame(22, x, y, 20, 0);
                break;
            case 12:
                drawFrame(23, x, y, 20, 0);
                break;
            case 13:
                drawFrame(24, x, y, 20, 0);
                break;
            case 14:
                drawFrame(25, x, y, 20, 0);
                break;
            case 15:
                drawFrame(26, x, y, 20, 0);
                break;
            case 16:
                drawFrame(27, x, y, 20, 0);
                break;
            case 17:
                drawFrame(28, x, y, 20, 0);
                break;
            case 18:
                drawFrame(29, x, y, 20, 0);
                break;
            case 19:
                drawFrame(30, x, y, 20, 0);
                break;
            case 20:
                drawFrame(31, x, y, 20, 0);
                break;
            case 21:
                drawFrame(32, x, y, 20, 0);
                break;
            case 22:
                drawFrame(33, x, y, 20, 0);
                break;
            default:
                break;
        }
        setClip(0, 0, 208, 208);
    }

    /**
     * Maps a 0x13 font code found in text to a font word for drawText: code 2 is outlined small
     * bold, code 3 the upper-case bitmap font, and everything else font 0.
     */
    private static int styleFont(int kind) {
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
        if (!isPaused && queuedCount > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(labels[166]);
            buffer.append(labels[messageQueue[0]]);
            showDialog(buffer.toString(), 0, true);
            for (int i = 0; i < 5; i++) {
                messageQueue[i] = messageQueue[i + 1];
            }
            queuedCount--;
            return;
        }
    }

    /**
     * Lays out the text in the shared text buffers with remember set, so it is laid out again when
     * the game resumes from the menu. Pauses the game until the dialog is dismissed.
     */
    private static void showDialog(String text, int style, boolean celebrate) {
        drawTextBox(1024, text, 10, 26, 188, 156, 6, 6, 12, true);
        isPaused = true;
        dialogActive = true;
        dialogBurstDone = !celebrate;
        dialogX = 208;
        dialogStyle = style;
    }

    private static void showCenteredDialog(String text, int y, boolean clampToScreen) {
        int height = 182 - y;
        if (clampToScreen && y + height > 208 - fontHeight(0) - 12 + 6) {
            height = 208 - fontHeight(0) - 12 - y + 6;
        } else if (!clampToScreen) {
            height = 208 - (208 - (bottomEdge - 4 + (208 - (bottomEdge - 4) - 18 - 3)) + 3 + 2) - y;
        }
        dialogStyle = 0;
        drawTextBox(1024, text, 10, y, 188, height, 6, 6, 0, true);
        dialogX = 104 - (boxWidth >> 1);
    }

    // Shows a hint the first time it is requested, optionally prefixed by a title message.
    private static void showMessageOnce(int messageIndex, int titleIndex) {
        // Messages 53..68 map to the 16 hint slots that start at dataSize - 16.
        int slot = dataSize - 16 + (messageIndex - 53);
        if (slotStates[slot] == 0) {
            if (titleIndex != -1) {
                showDialog(new StringBuffer().append(labels[titleIndex]).append('\n').append(labels[messageIndex]).toString(), 0, false);
            } else {
                showDialog(labels[messageIndex], 0, false);
            }
            slotStates[slot] = 1;
        }
    }

    private static void drawDialog() {
        drawScreenPanel(0);
        graphics.setColor(16759603);
        drawTextBlock(boxStyle, dialogX + 6, boxY + 6, scrollLine);
        boolean canScrollUp = false;
        if (scrollLine > 0) {
            canScrollUp = true;
        }
        boolean canScrollDown = false;
        if (scrollLine < pageCount - 1) {
            canScrollDown = true;
        }
        drawArrows(canScrollUp, canScrollDown);
    }

    private static void drawScreenPanel(int panelKind) {
        int w = boxWidth;
        int h = boxHeight;
        int y = boxY;
        if (panelKind != 2 && panelKind != 3) {
            if (panelKind == 4) {
                drawPanel(-2, 54, 55, 0, mapOffsetY - 3, 208, viewHeight + 6);
                return;
            }
            if (panelKind == 1) {
                drawPanel(56, 54, 55, 20, 54, 168, 208 - fontHeight(0) - 12 - 60 + 12);
                return;
            }
            int x = dialogX;
            if (dialogStyle == 1) {
                drawPanel(-1, 57, 58, x, y, w, h);
                return;
            }
            drawPanel(56, 54, 55, x, y, w, h);
            return;
        }
        if (panelKind == 2) {
            drawPanel(120, 57, 58, 2, bottomEdge - 4, 204, 208 - (bottomEdge - 4) - 18 - 3);
        } else {
            drawPanel(116, 57, 58, 2, bottomEdge - 4, 204, 208 - (bottomEdge - 4) - 18 - 3);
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
