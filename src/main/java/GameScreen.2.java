import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas  implements Runnable
{
	public static int[] pixelBuffer;
	public static int pngCrc;
	public static int pngOffset;
	/* length of the image data handed to makeImage */
	public static int pngLength;
	public static boolean pngReady;

	public static final byte[] ihdrTag = "IHDR".getBytes();

	public static final byte[] plteChunkType = "PLTE".getBytes();
	public static final byte[] iendChunkType = "IEND".getBytes();
	
	public static final byte[] idatTag = "IDAT".getBytes();

	public static boolean loading = false;

	public static byte buffer[] = new byte[4096];
	public static byte imageBuffer[] = new byte[31508];

	public static int colorType;
	public static boolean paused3;
	public static int dataPosition;
	public static int imageHeight;

	public static byte auxBuffer[] = new byte[31508];
	
	public static Image[] images = new Image[236];
	
	public static int[] frameDelays = new int[236];
	
	public static int scrollOffset = 0;
	public static int tickCount = 0;
	public static int frameTick2 = 0;
	public static int level = 1;

	private static boolean[] soundLoaded;
	private static int currentSoundIndex;
	private static byte[][] soundData;
	private static PlayerListener SILENT_LISTENER = new PlayerListener()
	{
		public final void playerUpdate(Player player, String event, Object eventData)
		{
		}
	};
	private static Player player;
	private static VolumeControl volumeControl;
	private static Sound[] sounds;
	private static int playingSoundIndex;

	private static boolean paused2 = false;
	
	public static Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public static int bgColor;

/* font cache */
	public static int cachedFontId = -1;
	public static int cachedFontFrame = -1;
	public static Graphics fontGraphics = null;
	
	/* clipping*/
	public static int clipX = 0;
	public static int clipY = 0;
	public static int canvasWidth = 208;
	public static int canvasHeight = 208;
	
	/* timer */
	public static int frameTick;
	public static int currentTime;
	public static int accumulatedTime;
	public static int deltaTime;
	
	public static boolean blinkState;
	public static int cameraX;
 	public static boolean isLoaded;
 	public static int frameIndex;
 	public static int animPhase;
	public static int averageFrameTime;
	public static int averageDelta;
	public static int backOffset;

	public static int[] frameTimeHistory = new int[4];
	
	private static void initTimer() {
		backOffset = (int) System.currentTimeMillis();
		currentTime = 0;
		frameIndex = 0;
		animPhase = 0;
		resetTimer();
	}
	
	private static void resetTimer() {
		averageFrameTime = 0;
		frameTick = 0;
		deltaTime = 0;
		accumulatedTime = 0;
		isLoaded = false;
		currentTime = (int) System.currentTimeMillis() - backOffset;
		for (int i = 0; i < 4; i++) {
			frameTimeHistory[i] = 0;
		}
		frameStartMs = 0L;
		blinkState = true;
		cameraX = 0;
	}
	
 	
 	private static void updateTimer2() {
 	 	frameTick++;
		animPhase = currentTime;
		frameIndex = (int) System.currentTimeMillis() - backOffset;
		int frameTime = frameIndex - animPhase;
		for (int i = 0; i < 3; ++i) {
			frameTimeHistory[i] = frameTimeHistory[i + 1];
		}
		frameTimeHistory[3] = frameIndex;
		if ( averageFrameTime < 4) {
			averageFrameTime++;
		}
		if ( averageFrameTime > 1 ) {
			averageDelta = (frameIndex - frameTimeHistory[4-averageFrameTime]) / (averageFrameTime-1);
		} else {
			averageDelta = 0;
		}
		deltaTime = currentTime;
		
		currentTime = currentTime + averageDelta;
		currentTime = currentTime + ((frameIndex - currentTime) >> 2);
		deltaTime = currentTime - deltaTime;
		
		if ( frameTime < -1000 || frameTime > 1000 ) {
			deltaTime = 10;
		}
		if ( deltaTime < 0 ) {
			deltaTime = 0;
		}
		if ( gameOverFlag && !isLoaded ) {
			accumulatedTime += deltaTime;
		}
		if ( currentTime - cameraX > 300  ) {
			blinkState = !blinkState;
			cameraX = currentTime;
		}
	}
	
/* records */

	public static byte[] headerData; /* data from ropt */
	
	public static byte[] paletteData; /* data from 'i' */
	public static short[] flags; /* data from 'i' */
	public static int[] offsetTable; /* data from 'i' */

	public static boolean assetsLoaded;
	public static byte defaultVolume;
	public static boolean pauseFlag;
	public static int loadingDots;

	public static DataInputStream dataStream;

 	public static long frameStartMs = 0L;
	
	public static String[] labels= new String[214];

	public static Graphics graphics;
	
	public static boolean gameOverFlag;
	public static boolean loadingScreen;
	
	public static boolean hidden;
	public static boolean bonusActive;
	public static boolean needsRedraw;
	public static GameScreen instance;
	
	public static boolean dialogVisible;
	public static boolean dialogCloseable;
	
	public static int currentPage;
	public static int drawCount;
	public static int scrollIndex;
	public static int pendingSelect;
	public static int animationFrame;
	public static boolean errorScreen;
	
	private static int decodeImageSet(int index) {
		try {
			dataPosition = dataStream.readUnsignedShort();
			imageHeight = dataStream.readUnsignedShort();
			colorType = dataStream.readUnsignedByte();
			int bufSize = (colorType == 0xFF ? dataPosition << 2 : dataPosition) * (imageHeight);
			int offset = 31508 - bufSize -1;
			readFully(offset, bufSize, imageBuffer);
			paused3 = false;
			unpackPixels(offset, bufSize);
			unfilterScanlines(offset);
			images[index] = makeImage(imageBuffer, 0, pngLength);
			byte nPalettes = dataStream.readByte();
			int paletteCount = nPalettes & 0xF;
			if (paletteCount > 0) {
				int[] indices = new int[paletteCount];
				for (int i = 0; i < paletteCount; i++) {
					indices[i] = dataStream.readByte();
				}
				for (int j = 0; j < paletteCount; j++) {
					applyPalette(indices[j]);
					images[index + 1] = makeImage(imageBuffer, 0, pngLength);
					frameDelays[index] = indices[j];
					index++;
				}
				frameDelays[index] = 15;
			}
		} catch (Exception e) {
		}
		return index + 1;
	}
	
	private static void drawSpriteClipped(int n, int x, int y, int h, int w, int clipW, int clipH, int clipX2) {
		int sx = x - alignX(h, w);
		int sy = y - alignY(h, clipW);
		if ( sx >= 208 || sy >= 208 || sx + w < 0 || sy + clipW < 0 ) {
			return;
		}
		intersectClip(sx, sy, w, clipW);
		drawFrame(n, sx - clipH, sy - clipX2, 0, 0);
		applyClip();
		return;
	}
	
	private static void drawFrame(int sx, int sy, int x, int y, int h) {
		int dimI = getSpriteWidth(sx);
		int dimJ = getSpriteHeight(sx);
		/* these transforms swap width and height */
		if ( h == 1 || h == 3 || h == 6 || h == 7 ) {
			int n = dimI;
			dimI = dimJ;
			dimJ = n;
		}
		int destX = sy - alignX(y, dimI);
		int destY = x - alignY(y, dimJ);
		int idx = getSpriteFrame(sx, h);
		graphics.drawImage(images[idx], destX, destY, 0);
	}
	
	
	private static void setVolume(int sz) {
		if ( player != null )  {
			int vol = (sz * 100 >> 6) * 256 >> 8;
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
				paused2 = true;
				return;
			}
			soundLoaded[i] = false;
			i++;
		}
	}

	
	private static void loadSoundBank(int bank) {
		if ( !paused2 ) {
			initSounds();
		}
		if ( soundLoaded[bank] ) {
			return;
		}
		short s = flags[603 + bank];
		short count = flags[601 + bank];
		int fileLenTotal = offsetTable[8 + s];
		try {
			openResource("s", fileLenTotal);
			for ( int i = s; i < s + count; ++i ) {
				updateFrame(3, i);
				byte type = paletteData[1 + i];
				int dataLen = offsetTable[52 + i];
				if ( type  == 1 ) { /* MIDI */
					short index = flags[605 + i];
					soundData[index] = new byte[dataLen];
					readFully(0, dataLen, soundData[index]);
				} else if ( type  == 2 ) { /* SND */ 
					short sndIndex = flags[605 + i];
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
		if ( !paused2 ) {
			return;
		}
		stopIfPlaying(bank);
		if ( soundLoaded[bank] ) {
			short s = flags[603 + bank];
			short count = flags[601 + bank];
			for ( int i = s; i < s + count; ++i ) {
				byte type = paletteData[1 + i];
				switch (type) {
				case 1 : {
					short sound = flags[605 + i];
					soundData[sound] = null;
					break;
				}
				case  2 : {
					short sound = flags[605 + i];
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
			setVolume(headerData[2]);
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
	
	private static void playSound(int index, int far, int level) {
		byte type = paletteData[1 + index];
		if (headerData[0] == 0 || type == 0) {
			return;
		}
		if (far < tickCount && (GameScreen.level <= 0
				|| currentTime < GameScreen.scrollOffset + GameScreen.level * GameScreen.frameTick2)) {
			return;
		}
		stopPlayer();
		scrollOffset = currentTime;
		tickCount = far;
		frameTick2 = offsetTable[30 + index];
		GameScreen.level = level;
		short index2 = flags[605 + index];
		switch (type) {
		case 1:
			startPlayer(index2, "audio/midi", level);
			currentSoundIndex = index;
			return;
		case 2:
			if (playingSoundIndex != -1) {
				stopSound(playingSoundIndex);
			}
			try {
				sounds[index2].play(level);
			} catch (Exception e) { /* ignore if fails */
			}
			playingSoundIndex = index;
			return;
		}//end switch
	}

	private static void stopSound(int tile) {
		short index2 = flags[605 + tile];
		byte type = paletteData[1 + tile];
		if (type == 2 && tile == playingSoundIndex) {
			scrollOffset = 0;
			tickCount = 0;
			frameTick2 = 0;
			playingSoundIndex = -1;
			try {
				sounds[index2].stop();
			} catch (Exception e) { /* ignore if fails */
			}
		} else if (type != 2) {
			stopPlayer();
		}
	}

	private static void stopIfPlaying(int tile) {
		if (soundLoaded[tile]) {
			short index = flags[603 + tile];
			short count = flags[601 + tile];
			if (index <= currentSoundIndex && index + count > currentSoundIndex) {
				stopPlayer();
			}
		}
	}
	
	private static void stopPlayer() {
		if ( currentSoundIndex != -1 && paused2 ) {
			scrollOffset = 0;
			tickCount = 0;
			frameTick2 = 0;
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

	private static void drawText(int font, String text, int x, int y, int anchor) {
		if ((font & 0x7f) >= 3 || (font & 0x8000) != 0) {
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
			drawBitmapText(font & ~0x8000, text, x, y);
			return;
		}
		selectFont(graphics, font & 0x7f);
		int color = graphics.getColor();
		graphics.setColor(bgColor);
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
			return bitmapTextWidth(text);
		}
		if ((font & 0x7f) >= 3) {
			return customTextWidth(font & 0x7f, text);
		}
		Font systemFont = fontFor(font);
		return systemFont.stringWidth(text);
	}

	private static Font fontFor(int font) {
		switch (font & 0x7f) {
		case 0:
			return bigFont;
		case 1:
			return boldFont;
		case 2:
			return plainFont;
		case 16:
			return smallFont;
		default:
			return null;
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
			return bitmapFontHeight();
		}
		int id = font & 0x7f;
		if (id >= 3) {
			return paletteData[id - 3];
		}
		switch (id) {
		case 0:
			return bigFont.getHeight();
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
		canvasWidth = width;
		canvasHeight = height;
		applyClip();
	}

	private static void applyClip() {
		graphics.setClip(clipX, clipY, canvasWidth, canvasHeight);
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
		if (right > canvasWidth + clipX) {
			right = canvasWidth + clipX;
		}
		if (bottom > canvasHeight + clipY) {
			bottom = canvasHeight + clipY;
		}
		graphics.setClip(x, y, right - x, bottom - y);
	}
	
	public final void hideNotify() {
		if ( dialogVisible && !dialogCloseable ) {
			GameScreen.instance.keyPressed(flags[14] -  20);
		}
		needsRedraw = true;
		stopPlayer();
		if ( gameOverFlag) {
			restartGame();
		}
		hidden = true;
	}

	public final void showNotify() {
		clearKeys();
		needsRedraw = true;
		bonusActive = true;
		if ( dialogVisible && !dialogCloseable ) {
			GameScreen.instance.keyPressed(flags[14] -  20);
		}
		hidden = false;
	}
	
	private static byte[] readRecord(String recordName) {
		RecordStore recordStore = null;
		byte[] out = null;
		try {
			recordStore = RecordStore.openRecordStore(recordName, false);
			byte[] raw = recordStore.getRecord(1);
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(raw));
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
			int padding = 508 - buffer.length;
			out.write(new byte[padding], 0, padding);
			byte[] raw = stream.toByteArray();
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
	
	private static void loadOptions() {
		headerData = readRecord("ropt");
		if ( headerData == null || headerData.length != 28 ) {
			headerData = new byte[28];
			for ( int i = 0; i < 28; i++ ) {
				headerData[i] = 0;
			}
			headerData[0] = 1;
			headerData[1] = 1;
			headerData[2] = 0;
		}
		headerData[0] = 0;
		defaultVolume = headerData[2];
		headerData[2] = 0;
	}
	
	private static void saveOptions() {
		writeRecord("ropt", headerData);
	}
	
	private static void writeOptionInt(int offset, int value) {
		headerData[offset] = (byte) (value >> 24);
		headerData[offset + 1] = (byte) (value >> 16 & 0xFF);
		headerData[offset + 2] = (byte) (value >> 8 & 0xFF);
		headerData[offset + 3] = (byte) (value & 0xFF);
	}
	
	private static int readOptionInt(int offset) {
		return (headerData[offset] & 0xFF) << 24 | (headerData[offset + 1] & 0xFF) << 16 | (headerData[offset + 2] & 0xFF) << 8 | headerData[offset + 3] & 0xFF;
	}

	
	private static void loadTables() {
		try {
			openResource("i", 0);
			int len = 24;
			paletteData = new byte[len];
			readFully(0, len, paletteData);
			flags = new short[843];
			for ( int i = 0; i < 843; ++i ) {
				flags[i] = dataStream.readShort();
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
			if ( pauseFlag ) {
				String dot = labels[19];
				for ( int j = 0; j < 1 + (loadingDots % 3); ++j ) {
					dot = dot + '.';
				}
				loadingDots++;
				
				int txtLength = textWidth(0, labels[19] + "...");
				int recW = txtLength + (txtLength >> 2);
				int recH = bigFont.getHeight();
				int recY = (208 >> 1) - (recH >> 1) - recH;
				
				graphics.setColor(0);
				graphics.fillRect((208 >> 1) - (recW >> 1) -1, recY + 2, recW, recH << 2 >> 1);
				
				graphics.setColor(33002);
				graphics.fillRect((208 >> 1) - (recW >> 1), recY, recW, recH << 2 >> 1);
				
                graphics.setColor(16759603);
                graphics.drawRect((208 >> 1) - (recW >> 1), recY, recW, recH << 2 >> 1);
                    
                drawText(0, dot, (208 >> 1) - (textWidth(0, labels[19] + "...") >> 1), 208 >> 1, 36);
				pauseFlag = false;
				return;
			}
			drawLoading();
		
		} else if ( errorScreen ) {
			drawInputBox();
		} else if ( !gameOverFlag ) {
			paintScreen();
		} else {
			render();
		}
	}

	private static void updateFrame(int flag, int key) {
		if ( !assetsLoaded ) {
			return;
		}
		updateTimer2();
		updateTimer();
		needsRedraw = true;
	}

	private static void provideLoadingFeedback() {
		pauseFlag = true;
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
	
	private static void openResource(String name, long skip) {
		try {
			updateFrame(4, (int) skip);
			closeResource();
			name = "/"+name;
			InputStream in = GameScreen.instance.getClass().getResourceAsStream(name);
			DataInputStream oo = new DataInputStream(in);
			while ( skip > 0 ) {
				skip -= oo.skip(skip);
			}
			dataStream = oo;
		} catch (Exception e )	{
		
		}
	}
	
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
	
}
