import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] pixelBuffer;
    public static int frameTick;
    public static byte[] auxBuffer = new byte[31508];
    public static int imageIndex;
    public static int tickCount = 0;
    private static boolean paused2 = false;
    public static int clipY = 0;
    public static int canvasWidth = 208;
    public static int canvasHeight = 208;
    public static int dragX;
    public static int deltaTime;
    public static int cameraX;
    public static byte[] headerData;
    public static String[] labels = new String[214];
    public static Graphics graphics;
    public static boolean hasNext = false;
    public static boolean boardReady;
    public static boolean slotChanged;
    public static short[] charInfo = new short[92];
    public static int charEntryCount;
    public static int boxHeight;
    public static int contentX;
    public static int contentY;
    public static int contentH;
    public static int cursorX3;
    public static int boardX;
    public static int clearTimer;
    public static int boardY;
    public static String statusText;
    public static int hintTimer2;
    public static int lastKeyIdx;
    public static int lastKeyTime;
    public static int menuIndex;
    public static int hiScore;
    public static int displayScore;
    public static int comboCount;
    public static int baseScore;
    public static int boardTop2;
    public static int boardRight;
    public static byte colorCount;
    public static byte difficulty2;
    public static byte minSpeed;
    public static byte minRollX;
    public static byte maxRollX;
    public static byte minRollY;
    public static byte maxRollY;
    public static byte speedDivisor;
    public static int finishLineY;
    public static boolean captured;
    public static byte activeSlot;
    public static byte cursorMax;
    public static byte[] slotStates;
    public static boolean canSave;
    public static boolean autoRepeat;
    public static int frameDelta;
    public static boolean gameOver2;
    public static boolean dialogOpen3;
    public static boolean extraMove;
    public static boolean pauseRequested;
    public static boolean bonusAwarded;
    public static byte lastMatchSize;
    public static int timeLimit;
    public static int bonusBase;
    public static boolean bossAlive;
    public static int cooldownA;
    public static int bombTimer;
    public static int cooldownC;
    public static byte cursorColumn;
    public static byte cursorRow;
    public static int dropX;
    public static int dropY;
    public static boolean dirDown;
    public static boolean attackMode;
    public static boolean anyFell;
    public static boolean isLocked;
    public static boolean isBlocked;
    public static byte cursorCol;
    public static byte cursorRow2;
    public static byte gameState;
    public static int timeLeft;
    public static int baseDelay;
    public static int doubleTapCount;
    public static byte heldItem;
    public static byte[] blockPieces;
    public static byte[] marks;
    public static byte[] cellSlot;
    public static int[] posX;
    public static int[] posY;
    public static byte[] blockKinds;
    public static byte[] blockDirs;
    public static int gameMode;
    public static boolean isAnimating;
    public static boolean allowMore;

    private static void scanForMatches() {
        canSave = false;
        boolean bombleng = false;
        for (int i = 0; i < 10 * 8; i++) {
            byte col = (byte) (i % 8); // X位置
            byte row = (byte) (i / 8); // Y位置
            if (hasPieceAt(col, row)) {
                int matchCount = countConnected(col, row, true);
                if (matchCount >= 3) {
                    // 上下左右三つ消し以上の場合
                    bombleng = true;
                    break;
                }
            }
        }

        if (!bombleng) {
            if (gameMode == 1) {
                canSave = true;
                if (finishLineY == 0) {
                    // 残り0なら即時実行
                    timeLeft = 0;
                }
                return;
            }
            gameState = 2;
            timeLeft = 1000;
            resetFlags();
        }
    }


    private static void updateFalling() {
        // アニメーション中と移動中は処理しない
        if ((gameMode == 1 && (bossAlive || timeLeft == 0 && canSave) || gameMode != 1 && timeLeft == 0)
                && !isBlocked && !isLocked && gameMode != 2
                || pauseRequested && gameMode != 2 && !isBlocked && !isLocked) {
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
                doubleTapCount++;
                finishLineY--;

                if ((gameMode == 0 || gameMode == 1 || gameMode == 5) && finishLineY == -1) {
                    // 天井に到達しゲームオーバー
                    gameState = 2;
                    timeLeft = 2500;
                    if (!autoRepeat) {
                        bonusAwarded = true;
                    }
                    gameOver2 = true;

                    if (autoRepeat && dirDown) {
                        for (int x = 0; x < 8; x++) {
                            if (blockPieces[x] > -1) {
                                isAnimating = true;
                            }
                        }
                    }
                    return;
                }

                if (gameMode == 1 && canSave) {
                    dialogOpen3 = false;
                    extraMove = true;
                    canSave = false;
                }

                baseDelay = baseScore - doubleTapCount * boardTop2;
                if (baseDelay < boardRight) {
                    baseDelay = boardRight;
                }
                timeLeft = baseDelay;

                int divisor = speedDivisor * (colorCount - minSpeed + 1);
                colorCount += (doubleTapCount / divisor);
                if (colorCount > difficulty2) {
                    colorCount = difficulty2;
                }

                shiftColumns(true);

                if (headerData[27] > 0) {
                    // 進行時にカーソル位置を動かす
                    if (dirDown) {
                        cursorRow2--;
                    } else {
                        cursorRow2++;
                    }

                    if (cursorRow2 > 9) {
                        cursorRow2 = 9;
                    }
                    if (cursorRow2 < 0) {
                        cursorRow2 = 0;
                    }
                }

                tick();
                checkSelectionMatch();

                if (gameMode == 1) {
                    bossAlive = false;
                }
            }
        }
    }


    private static void prepareNextDrop() {
        if (timeLimit == 0 && !isBlocked && !isLocked) {
            bonusBase = (baseScore - doubleTapCount * boardTop2) * 2;
            if (bonusBase < boardRight * 2) {
                bonusBase = boardRight * 2;
            }
            timeLimit = bonusBase;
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

    private static int countConnected(byte col, byte row, boolean check) {
        int found = 0;
        int maxCells = 10 * 8;
        for (int i = 0; i < maxCells; i++) {
            cellSlot[i] = -1;
        }

        byte mainBlockId = blockPieces[col + row * 8];
        byte offset1 = blockKinds[mainBlockId];

        cellSlot[col + row * 8] = 0;

        if (offset1 >= 6 && check) {
            cursorColumn = col;
            cursorRow = row;
            return 1;
        }

        while (true) {
            boolean shouldContinue = false;

            for (int i = 0; i < maxCells; i++) {
                if (cellSlot[i] == 0) {
                    boolean changed = updateBlockFlags(i, offset1, check);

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
    private static boolean updateBlockFlags(int index, byte offset1, boolean check) {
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
                if (blockKinds[blockPieces[nextIndex]] == offset1 || !check) {
                    cellSlot[nextIndex] = 0;
                    updated = true;
                }
            }
        }
        return updated;
    }

    private static int fillBlocks(int bonus) {
        int total = 0;
        for (int i = 0; i < 10 * 8; i++) {
            if (cellSlot[i] > -1) {
                byte baseType = blockKinds[blockPieces[i]];
                applyEffect(i, bonus);
                total++;
                if (baseType >= 6) {
                    byte col = (byte) (i % 8);
                    byte row = (byte) (i / 8);
                    if (col == cursorColumn && row == cursorRow) {
                        int spColorType = baseType;
                        spColorType -= 6;
                        spColorType += 122;
                        if (spColorType == 131) {
                            setSoundTrack(10, -1);
                            cooldownA = 3000;
                            break;
                        }
                        if (spColorType == 132) {
                            setSoundTrack(6, -1);
                            bombTimer = 600;
                            sortCells();
                            break;
                        }
                        if (spColorType == 129 || spColorType == 130) {
                            setSoundTrack(8, -1);
                        }
                        if (spColorType <= 128) {
                            setSoundTrack(9, -1);
                            cooldownC = 550;
                            for (int k = 0; k < 10 * 8; k++) {
                                if (blockPieces[k] > -1) {
                                    marks[k] = blockKinds[blockPieces[k]];
                                } else {
                                    marks[k] = -1;
                                }
                            }
                        }
                        int nreward = 2;
                        if (spColorType <= 128) {
                            nreward = -1;
                        }
                        applySpecialEffect(spColorType, col, row);
                        total += fillBlocks(nreward);
                        if (spColorType <= 128) {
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

        anyFell = true;
        return total;
    }

    /**
     * ブロックを二つずつ組にして種類と状態を入れ替える
     */
    private static void sortCells() {
        for (int x = 0; x < 10 * 8; x++) {
            cellSlot[x] = -1;
        }

        for (byte C = 0; C < 10 * 8; C++) {
            if (blockPieces[C] >= 0 && cellSlot[C] == -1) {
                boolean swapped = false;
                byte B = 0;
                while (B < 10 * 8) {
                    if (blockPieces[B] < 0 || cellSlot[B] != -1 || B == C) {
                        B++;
                        continue;
                    }
                    cellSlot[C] = B;
                    cellSlot[B] = C;

                    byte Dl = blockPieces[C];
                    byte Dj = blockPieces[B];
                    byte Dm = blockKinds[Dl];
                    blockKinds[Dl] = blockKinds[Dj];
                    blockKinds[Dj] = Dm;

                    byte Dn = blockDirs[Dl];
                    blockDirs[Dl] = blockDirs[Dj];
                    blockDirs[Dj] = Dn;
                    swapped = true;
                    break;
                }
                if (!swapped) {
                    // 相手がいない場合は自分自身
                    cellSlot[C] = C;
                }
            }
        }
    }

    /**
     * 特殊ブロックの効果範囲に印を付ける
     */
    private static void applySpecialEffect(int mode, byte col, byte row) {
        int i, j;

        for (i = 0; i < 10 * 8; i++) {
            cellSlot[i] = -1;
        }

        switch (mode) {
            case 122:
            case 123:
            case 124:
            case 125:
            case 126:
            case 127:
                // 色消し
                byte kind = (byte) (mode - 122);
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
        anyFell = false;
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
                    isLocked = true;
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
                    isLocked = true;
                }
            }
        }

        attackMode = true;
    }


    // 端の行で隣が空いているブロックを横に移動させる
    // 上は⇒下は⇐
    private static void pushPieceAside() {
        attackMode = false;

        int i, k, startFlag = 0, end;
        if (dirDown) {
            // ▽
            startFlag = 8 * 9;
        }
        end = startFlag + 4 - 1;
        for (i = startFlag; i < end; i++) {
            if (blockPieces[i] <= -1) {
                continue;
            }
            if (blockPieces[i + 1] == -1) {
                // →
                ejectPiece(i, 2);
                return;
            }
        }
        startFlag = 8 - 1;
        if (dirDown) {
            // ▽
            startFlag = 8 * 10 - 1;
        }
        end = startFlag - 4 + 1;
        for (k = startFlag; k > end; k--) {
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

    private static void ejectPiece(int startIndex, int direction) {
        int y, k, n;
        k = startIndex / 8;
        y = startIndex % 8;

        // フラグ付け
        countConnected((byte) y, (byte) k, false);

        for (n = 0; n < 10 * 8; n++) {
            // 繋がっている物を盤面から外して移動扱いにする
            if (cellSlot[n] > -1) {
                addFlag(blockPieces[n], (byte) direction);
                blockPieces[n] = -1;
            }
        }

        // 横移動
        isBlocked = true;
        attackMode = true;
    }


    // 縦移動
    private static void shiftRow() {
        if (isBlocked) {
            return;
        }
        isLocked = false;

        byte i, x, moveCount = 0;
        boolean moved = false;
        for (i = 0; i < heldItem; i++) {
            if (hasFlag(i, 1)) {
                // 縦移動する物
                cellSlot[moveCount] = i;
                moveCount++;
            }
        }

        int startFlag = 0;
        if (!dirDown) {
            // ▲
            startFlag = 3;
        }
        quickSortTiles(0, moveCount, startFlag);

        // 捕まえている物だけ動かす
        for (x = 0; x < moveCount; x++) {
            byte moveIndex = cellSlot[x];
            boolean hitTile = true;
            int y;

            // この移動中は横移動演算対象無し
            isLocked = true;

            if (dirDown) {
                // ▽
                posY[moveIndex] += 60 * frameDelta;
            } else {
                posY[moveIndex] -= 60 * frameDelta;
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
                        hitTile = false;
                        break;
                    }
                }
                if (hitTile && py >= 10 - 1) {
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
                        hitTile = false;
                        break;
                    }
                }
                if (hitTile && py <= 0) {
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
    private static void quickSortTiles(int left, int right, int dl) {
        if (right > left + 1) {
            int i = left + 1;
            int T = right;
            int P = 0;
            if (dl == 0 || dl == 3) {
                P = posY[cellSlot[left]];
            } else {
                P = posX[cellSlot[left]];
            }
            while (i < T) {
                if (dl == 0 && posY[cellSlot[i]] >= P || dl == 1
                        && posX[cellSlot[i]] <= P || dl == 2
                        && posX[cellSlot[i]] >= P || dl == 3 && posY[cellSlot[i]] <= P) {
                    i++;
                } else {
                    T--;
                    swapTiles(i, T);
                }
            }
            i--;
            swapTiles(i, left);
            quickSortTiles(left, i, dl);
            quickSortTiles(T, right, dl);
        }
    }


    private static void swapTiles(int A, int B) {
        byte T = cellSlot[A];
        cellSlot[A] = cellSlot[B];
        cellSlot[B] = T;
    }


    // 横移動
    private static void adjustHorizontal() {
        isBlocked = false;
        if (isLocked) {
            return;
        }

        byte x, moveCount = 0;
        boolean moved = false;

        int startFlag = 1;
        for (x = 0; x < heldItem; x++) {
            if (hasFlag(x, 2) || hasFlag(x, 4)) {
                // 横移動する物
                cellSlot[moveCount] = x;
                moveCount++;

                if (hasFlag(x, 2)) {
                    // 右
                    startFlag = 2;
                }
            }
        }

        quickSortTiles(0, moveCount, startFlag);

        int b;
        int minB = 0;
        // 捕まえている物だけ動かす
        for (x = 0; x < moveCount; x++) {
            b = 0;
            byte moveIndex = cellSlot[x];
            int y;

            if (hasFlag(moveIndex, 2)) {
                // 右

                // この移動中は縦移動演算対象無し
                isBlocked = true;

                posX[moveIndex] += 60 * frameDelta;

                int px = posX[moveIndex] / 4096;
                int py = posY[moveIndex] / 4096;
                b = px + 1;
                if (b > 4) {
                    // はみだし防止
                    b = 4;
                }
                for (y = 1; y <= b; y++) {
                    if (blockPieces[y + py * 8] <= -1) {
                        continue;
                    }
                    b = y - 1 - px;
                    int ab1 = absoluteValue(b);
                    int ab2 = absoluteValue(minB);
                    if (ab1 > ab2) {
                        minB = b;
                    }// 移動量の大きい方を優先
                    moved = true;
                    break;
                }
                if (posX[moveIndex] > 12288) {
                    // 3マス目を越えると端に届いてる
                    b = 3 - px;
                    int ab1 = absoluteValue(b);
                    int ab2 = absoluteValue(minB);
                    if (ab1 > ab2) {
                        minB = b;
                    }
                    moved = true;
                }
            } else if (hasFlag(moveIndex, 4)) {
                // 左

                // この移動中は縦移動演算対象無し
                isBlocked = true;

                posX[moveIndex] -= 60 * frameDelta;

                int px = posX[moveIndex] / 4096;
                int py = posY[moveIndex] / 4096;

                b = px;
                if (b < 4) {
                    // はみだし防止
                    b = 4;
                }
                for (y = 6; y >= b; y--) {
                    if (blockPieces[y + py * 8] <= -1) {
                        continue;
                    }
                    b = y + 1 - px;
                    int ab1 = absoluteValue(b);
                    int ab2 = absoluteValue(minB);
                    if (ab1 > ab2) {
                        minB = b;
                    }// 移動量の大きい方を優先
                    moved = true;
                    break;
                }
                if (posX[moveIndex] < 16384) {
                    // 4マス目を越えると端に届いてる
                    b = 4 - px;
                    int ab1 = absoluteValue(b);
                    int ab2 = absoluteValue(minB);
                    if (ab1 > ab2) {
                        minB = b;
                    }
                    moved = true;
                }
            }
        }
        // 何か動いてたら連鎖チェック
        if (moved) {
            // 座標確定処理
            moveTilesBy(minB);
            checkSelectionMatch();
        }
    }

    private static void moveTilesBy(int move) {
        byte i;
        int x, y;
        for (i = 0; i < heldItem; i++) {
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


    private static void checkSelectionMatch() {
        if (gameState != 1) {
            return;
        }
        int C;
        for (C = 0; C < heldItem; C++) {
            clearFlag((byte) C, 8);
        }
        if (hasPieceAt(cursorCol, cursorRow2)) {
            int matchCount = countConnected(cursorCol, cursorRow2, true);
            byte blockColorType = blockKinds[blockPieces[cursorCol + cursorRow2 * 8]];
            if (matchCount >= 3 || blockColorType >= 6) {
                markMatchedTiles();
            }
            if (blockColorType >= 6) {
                int spColorType = blockColorType;
                spColorType -= 6;
                spColorType += 122;
                applySpecialEffect(spColorType, cursorCol, cursorRow2);
                markMatchedTiles();
            }
            lastMatchSize = (byte) matchCount;
        }
    }

    private static void markMatchedTiles() {
        int B;
        for (B = 0; B < 10 * 8; B++) {
            if (cellSlot[B] > -1) {
                byte id = blockPieces[B];
                addFlag(id, 8);
            }
        }
    }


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

    private static boolean hasFlag(int i, int mask) {
        boolean result = false;
        if ((blockDirs[i] & mask) != 0) {
            result = true;
        }
        return result;
    }


    private static void rollPieceX() {
        int range = (maxRollX - minRollX + 1);
        dropX = (randomInt() % range) + minRollX;
    }

    private static void rollPieceY() {
        if (minRollY != -1) {
            int range = (maxRollY - minRollY) + 1;
            dropY = randomInt() % range + minRollY;
        } else {
            dropY = 999999;
        }
    }

    private static void advanceCursor() {
        captured = false;
        tryShowHint();
        slotChanged = true;
        if (activeSlot == 46) {
            if (allowMore) {
                activeSlot++;
            } else {
                showDialog(labels[67], 0, false);
            }
            return;
        }

        activeSlot++;
        if (activeSlot > cursorMax) {
            activeSlot = cursorMax;
        }

        if (slotStates[activeSlot] == 1 && getFrameOffset(activeSlot) == -1) {
            activeSlot++;
        }
    }

}
