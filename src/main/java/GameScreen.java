import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
  public static int[] crcTable;
  public static int crc;
  public static int pngPos;
  public static int pngLength;
  public static boolean pngHasAlpha;
  public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
  public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
  public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
  public static final byte[] CHUNK_IEND = "IEND".getBytes();
  public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
  public static short[][] palettes;
  public static boolean palettesLoaded = false;
  public static byte[] chunkBuffer = new byte[4096];
  public static byte[] imageBuffer = new byte[31508];
  public static int paletteIndex;
  public static boolean tileRotated;
  public static int imageWidth;
  public static int imageHeight;
  public static byte[] tileBackup = new byte[31508];
  public static int tileOffset;
  public static Image[] images = new Image[236];
  public static int[] frameTags = new int[236];
  public static int tileHeaderLength;
  public static int currentMusic = 0;
  public static int pendingMusic = 0;
  public static int soundDelay = 0;
  public static int volumeLevel = 1;
  private static boolean[] soundLoaded;
  private static int currentSound;
  private static byte[][] soundData;
  private static PlayerListener SILENT_LISTENER = new PlayerListener() {
    public final void playerUpdate(Player player, String event, Object data) {}
  };
  private static Player player;
  private static VolumeControl volumeControl;
  private static Sound[] sounds;
  private static int soundVolume;
  private static boolean musicPaused = false;
  public static Font smallBoldFont = Font.getFont(64, 1, 8);
  public static Font mediumBoldFont = Font.getFont(64, 1, 0);
  public static Font largePlainFont = Font.getFont(64, 0, 16);
  public static Font systemSmallFont = Font.getFont(0, 0, 8);
  public static int bgColor;
  public static int cachedFontId = -1;
  public static int cachedFontFrame = -1;
  public static Graphics graphics = null;
  public static int clipX = 0;
  public static int clipY = 0;
  public static int canvasWidth = 208;
  public static int canvasHeight = 208;
  public static int cameraX;
  public static int cameraY;
  public static int dragX;
  public static int scrollOffset;
  public static boolean dragging;
  public static int dragStartX;
  public static boolean scrolling;
  public static int scrollTarget;
  public static int scrollSpeed;
  public static int contentHeight;
  public static int visibleTop;
  public static int visibleBottom;
  public static int[] softKeyCodes = new int[4];
  public static byte[] dataBytes;
  public static byte[] keyBytes;
  public static short[] indexTable;
  public static int[] dataInts;
  public static boolean paused;
  public static boolean pausePending;
  public static byte gameMode;
  public static boolean loading;
  public static int loadStep;
  public static DataInputStream resourceIn;
  public static boolean firstFrame = true;
  public static long lastTickTime = 0L;
  public static String[] texts = new String[214];
  public static int[] counters = new int[20];
  public static boolean[] eventFlags = new boolean[80];
  public static boolean[] optionFlags = new boolean[20];
  public static int selectedOption = 0;
  public static boolean menuVisible;
  public static Graphics bufferGraphics;
  public static boolean repaintRequested = false;
  public static boolean saveChanged;
  public static ByteArrayOutputStream byteOut;
  public static DataOutputStream dataOut;
  public static ByteArrayInputStream byteIn;
  public static DataInputStream dataIn;
  public static boolean upPressed;
  public static boolean downPressed;
  public static boolean leftPressed;
  public static boolean rightPressed;
  public static boolean firePressed;
  public static boolean softKeyPressed;
  public static GameMidlet midlet;
  public static Thread gameThread;
  public static GameScreen instance;
  public static int frameCounter;
  public static Object lock = new Object();
  public static boolean running;
  public static boolean shown;
  public static boolean interrupted;
  public static boolean soundEnabled;
  public static boolean vibraEnabled;
  public static boolean exitRequested;
  public static int gameState;
  public static String statusText;
  public static int[] menuItemX = new int[5];
  public static int[] menuItemY = new int[5];
  public static int[] levelProgress = new int[13];
  public static int level;
  public static int score;
  public static int lives;
  public static int bonus;
  public static int combo;
  public static int highScore;
  public static int moves;
  public static int turn;
  public static int round;
  public static int stage;
  public static int lastScore;
  public static int targetScore;
  public static int[] highScores;
  public static String[] menuTexts;
  public static String titleText;
  public static short[] mapData = new short[1500];
  public static short[] objectData = new short[250];
  public static short[] tileProps = new short[92];
  public static int mapWidth;
  public static int mapHeight;
  public static int mapOffsetX;
  public static int mapOffsetY;
  public static int playerX;
  public static int playerY;
  public static int playerDir;
  public static int playerFrame;
  public static int playerSpeed;
  public static int targetX;
  public static int targetY;
  public static int stepCount;
  public static int animTimer;
  public static int animFrame;
  public static String dialogText;
  public static boolean dialogVisible;
  public static int dialogLine;
  public static int dialogLines;
  public static int dialogPage;
  public static int dialogTimer;
  public static int textX;
  public static int textY;
  public static int textWidth;
  public static int textHeight;
  public static int textColor;
  public static boolean textScrolling;
  public static String hintText;
  public static int hintTimer;
  public static boolean hintVisible;
  public static int popupX;
  public static int popupY;
  public static int popupWidth;
  public static int popupHeight;
  public static byte[] saveBytes;
  public static byte[] loadBytes;
  public static boolean saveExists;
  public static Random random;
  public static int randomSeed;
  public static boolean cheatEnabled;
  public static int effectX;
  public static int effectY;
  public static int effectTimer;
  public static int[] effectFrames;
  public static int effectType;
  public static byte effectPhase;
  public static String effectText;
  public static boolean effectActive;
  public static int[] itemCounts;
  public static boolean itemSelected;
  public static int itemIndex;
  public static int itemCount;
  public static boolean inventoryOpen;
  public static short[] itemData;
  public static byte[] itemFlags;
  public static int cursorX;
  public static int cursorY;
  public static int cursorFrame;
  public static byte boardRows;
  public static byte boardCols;
  public static byte pieceType;
  public static byte pieceRotation;
  public static byte pieceX;
  public static byte pieceY;
  public static byte nextPiece;
  public static byte holdPiece;
  public static byte dropSpeed;
  public static int dropTimer;
  public static byte lineCount;
  public static byte clearedLines;
  public static byte comboCount;
  public static int bonusPoints;
  public static boolean bonusActive;
  public static int flashX;
  public static int flashY;
  public static int flashTimer;
  public static boolean flashing;
  public static byte flashColor;
  public static boolean gameOver;
  public static boolean levelComplete;
  public static boolean victory;
  public static boolean retry;
  public static int countdown;
  public static int countdownStep;
  public static int startTime;
  public static int elapsedTime;
  public static int pauseTime;
  public static int timeLimit;
  public static int timeBonus;
  public static int timeLeft;
  public static byte difficulty;
  public static byte stageType;
  public static byte stageIndex;
  public static byte worldIndex;
  public static byte unlockedWorlds;
  public static int transitionTimer;
  public static int transitionType;
  public static byte transitionPhase;
  public static int fadeLevel;
  public static byte fadeDirection;
  public static byte fadeStep;
  public static boolean fadingIn;
  public static boolean fadingOut;
  public static int shakeX;
  public static int shakeY;
  public static int shakeTimer;
  public static int[] particleX;
  public static int[] particleY;
  public static int[] particleSpeedX;
  public static int[] particleSpeedY;
  public static int particleCount;
  public static byte enemyCount;
  public static byte enemyType;
  public static byte enemyState;
  public static byte enemyDir;
  public static byte enemyFrame;
  public static byte enemySpeed;
  public static byte enemyHealth;
  public static int enemyX;
  public static int enemyY;
  public static int enemyTargetX;
  public static int enemyTargetY;
  public static boolean enemyActive;
  public static byte[] enemyTypes;
  public static byte[] enemyStates;
  public static byte bossPhase;
  public static String bossName;
  public static boolean bossActive;
  public static boolean bossHit;
  public static boolean bossDefeated;
  public static boolean bossIntro;
  public static int bossX;
  public static int bossY;
  public static int bossHealth;
  public static int bossTimer;
  public static int bossFrame;
  public static int bossSpeedX;
  public static int bossSpeedY;
  public static int bossAttack;
  public static byte weaponType;
  public static int weaponTimer;
  public static int[] weaponLevels;
  public static byte shotCount;
  public static boolean shooting;
  public static boolean reloading;
  public static boolean charging;
  public static int chargeLevel;
  public static boolean shieldActive;
  public static boolean shieldBroken;
  public static boolean invincible;
  public static boolean blinking;
  public static int invincibleTimer;
  public static byte powerUpType;
  public static boolean powerUpActive;
  public static byte powerUpX;
  public static byte powerUpY;
  public static byte powerUpFrame;
  public static int powerUpTimer;
  public static int coinCount;
  public static int coinTotal;
  public static boolean coinCollected;
  public static int doorX;
  public static int doorY;
  public static int keyX;
  public static int keyY;
  public static boolean hasKey;
  public static int switchX;
  public static int switchY;
  public static int switchState;
  public static byte trapType;
  public static byte trapState;
  public static int trapX;
  public static int trapY;
  public static boolean trapActive;
  public static boolean platformMoving;
  public static boolean platformReversed;
  public static boolean elevatorMoving;
  public static boolean elevatorStopped;
  public static byte platformType;
  public static byte platformDir;
  public static byte platformSpeed;
  public static int platformX;
  public static int platformY;
  public static int platformRange;
  public static byte tileSetIndex;
  public static byte backgroundIndex;
  public static byte[] layerTiles;
  public static byte[] layerFlags;
  public static byte[] collisionMap;
  public static byte[] objectTypes;
  public static byte[] objectStates;
  public static int[] objectX;
  public static int[] objectY;
  public static byte[] objectFrames;
  public static byte[] objectDirs;
  public static int[] spawnX;
  public static int[] spawnY;
  public static byte[] spawnTypes;
  public static byte[] spawnTimers;
  public static byte[] spawnFlags;
  public static byte[] spawnCounts;
  public static int spawnIndex;
  public static int spawnTotal;
  public static byte[] waveData;
  public static int[] bulletX;
  public static int[] bulletY;
  public static int[] bulletSpeed;
  public static int bulletCount;
  public static int[] explosionX;
  public static int[] explosionY;
  public static byte[] explosionFrames;
  public static byte explosionCount;
  public static int starCount;
  public static int starTotal;
  public static byte rank;
  public static byte[] rankTable;
  public static byte medal;
  public static int medalScore;
  public static boolean newRecord;
  public static int recordScore;
  public static int recordTime;
  public static int recordLevel;
  public static int totalScore;
  public static int totalTime;
  public static byte[] achievementFlags;
  public static int[] statsKills;
  public static int[] statsShots;
  public static int[] statsHits;
  public static int[] statsDeaths;
  public static int[] statsCoins;
  public static int[] statsTimes;
  public static int[] statsBonus;
  public static int[] statsLevels;
  public static byte[] unlockFlags;
  public static byte[] purchaseFlags;
  public static int shopIndex;
  public static int shopPrice;
  public static int shopItem;
  public static boolean shopOpen;
  public static int money;
  public static boolean confirmShown;
  public static boolean confirmAccepted;
  public static boolean confirmCancelled;
  public static int confirmTimer;
  public static boolean tutorialShown;
  public static int tutorialStep;
  public static int tutorialTimer;
  public static int tutorialX;
  public static int tutorialY;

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
    if (crcTable == null) {
      buildCrcTable();
    }
    for (int n = 0; n < length; n++) {
      crc = crcTable[(crc ^ data[n]) & 0xff] ^ crc >>> 8;
    }
  }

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
        int red = color >> 11 & 0x1f;
        chunkBuffer[n * 3] = (byte) ((red << 3) + (red >> 2));
        int green = color >> 5 & 0x3f;
        chunkBuffer[n * 3 + 1] = (byte) ((green << 2) + (green >> 4));
        int blue = color & 0x1f;
        chunkBuffer[n * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
      }
      writeChunk(CHUNK_PLTE, palettes[palette].length * 3 + 3);
      writeChunk(CHUNK_TRNS, 1);
    }
    tileHeaderLength = srcPos - tileOffset;
    // zlib header
    chunkBuffer[0] = 120;
    chunkBuffer[1] = -38;
    writeChunk(CHUNK_IDAT, 2);
    int adlerA = 1;
    int adlerB = 0;
    int remaining = (width + 1) * height;
    int rowPos = 0;
    do {
      int count = remaining;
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
          if (rowPos % (width + 1) != 0) {
            int first = imageBuffer[srcPos++];
            int second = imageBuffer[srcPos++];
            int third = imageBuffer[srcPos++];
            int alphaValue = imageBuffer[srcPos++];
            if (alphaValue < 0) {
              alphaValue += 256;
            }
            if (third < 0) {
              third += 256;
            }
            if (second < 0) {
              second += 256;
            }
            if (first < 0) {
              first += 256;
            }
            chunkBuffer[outPos + 5] = (byte) third;
            adlerA = (adlerA + third) % 65521;
            adlerB = (adlerB + adlerA) % 65521;
            outPos++;
            chunkBuffer[outPos + 5] = (byte) second;
            adlerA = (adlerA + second) % 65521;
            adlerB = (adlerB + adlerA) % 65521;
            outPos++;
            chunkBuffer[outPos + 5] = (byte) first;
            adlerA = (adlerA + first) % 65521;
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
    pngLength = pngPos;
    return srcPos;
  }

  private static void loadPalettes() {
    if (palettesLoaded) {
      return;
    }
    try {
      openResource("p", 0L);
      int count;
      if ((count = resourceIn.readByte()) < 0) {
        count += 256;
      }
      palettes = new short[count][];
      for (int n = 0; n < count; n++) {
        int size;
        if ((size = resourceIn.readByte()) < 0) {
          size += 256;
        }
        palettes[n] = new short[size];
        for (int entry = 1; entry < size; entry++) {
          palettes[n][entry] = resourceIn.readShort();
        }
      }
      palettesLoaded = true;
      return;
    } catch (Exception e) {
      return;
    }
  }

  private static Image createImage(byte[] data, int offset, int length) {
    return Image.createImage(data, offset, length);
  }

  private static void backupTile(int offset, int length) {
    tileOffset = offset;
    for (int n = 0; n < length; n++) {
      tileBackup[n] = imageBuffer[n + offset];
    }
  }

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

  private static int getFrameIndex(int sprite, int tag) {
    int index = indexTable[387 + sprite];
    if (tag != 0) {
      int frameTag;
      do {
        if ((frameTag = frameTags[index]) == 15) {
          return index;
        }
        index++;
      } while (frameTag != tag);
      return index;
    }
    return index;
  }

  private static int frameHeight(int sprite) {
    int index = getFrameIndex(sprite, 0);
    return images[index].getHeight();
  }

  private static int frameWidth(int sprite) {
    int index = getFrameIndex(sprite, 0);
    return images[index].getWidth();
  }

  private static void loadImageGroup(int group) {
    int index = indexTable[371 + group];
    loadPalettes();
    if (images[index] != null) {
      return;
    }
    try {
      openResource("g" + group, 0L);
      for (; index < indexTable[371 + (group + 1)]; index = decodeImageSet(index)) {
        loadImage(2, index);
      }
      closeResource();
      return;
    } catch (Exception e) {
      return;
    }
  }

  private static void unloadImageGroup(int group) {
    for (int index = indexTable[371 + group]; index < indexTable[371 + (group + 1)]; index++) {
      images[index] = null;
    }
  }
}
