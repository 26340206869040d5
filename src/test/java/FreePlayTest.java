/*
 * Drives each free-play mode through the emulated phone, from the main menu's quick-game list to a
 * round's end. play() opens the free-play entries in the live save array, picks a mode and closes
 * first-time boxes until the board is running. Each test then reads or writes GameScreen's static
 * fields by reflection to force an outcome, such as no rows left, a high score or an expired
 * timer. Because the game runs on its own thread, checks wait on a field value or a frame count
 * rather than reading right after a key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/** The free-play modes from the main menu (quick game, mode list) through the board to their end. */
public class FreePlayTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own Phone and its own
     * in-memory record store.
     */
    private final Phone phone = new Phone();

    @After
    public void switchOff() {
        // Runs after every test, pass or fail, so the game thread of one test never keeps running
        // into the next.
        phone.stop();
    }

    /** Main menu, quick game, mode (all modes unlocked), first level; closes the first-time boxes. */
    private void play(int mode) {
        phone.startToMenu(false);
        // The array returned is the game's own, so these writes change the progress in memory
        // without any menu.
        byte[] progress = (byte[]) phone.field("slotStates");
        // Bytes 64..68 are set to 0, the open state; byte 63 is left as the game keeps it.
        for (int i = 64; i <= 68; i++) {
            progress[i] = 0;
        }
        // DOWN, FIRE opens the quick-game list; one further DOWN per mode index lands on that
        // mode's row.
        phone.keys(Phone.DOWN, Phone.FIRE);
        for (int i = 0; i < mode; i++) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.FIRE);
        phone.waitFor("gameMode", mode);
        // At most 50 rounds of 100 ms: a box open at that moment is closed with fire, and the loop
        // ends only once gameState is 1 with nothing paused, which the assert then demands.
        for (int i = 0; i < 50 && !(num("gameState") == 1 && !(Boolean) phone.field("isPaused")); i++) {
            if ((Boolean) phone.field("isPaused")) {
                phone.key(Phone.FIRE);
            }
            Phone.sleep(100);
        }
        assertEquals(1, num("gameState"));
    }

    private int num(String name) {
        // Going through Number lets one helper read byte, short and int fields alike, such as the
        // Byte gameState or the Integer pendingScore.
        return ((Number) phone.field(name)).intValue();
    }

    private int kindAt(int cell) {
        // Two lookups: the cell gives its piece index in blockPieces, and that piece gives its
        // colour in blockKinds.
        return ((byte[]) phone.field("blockKinds"))[((byte[]) phone.field("blockPieces"))[cell]];
    }

    private void pushUntilTheRoundEnds() {
        // Each '0' ends the turn and brings a row in; up to 20 presses 200 ms apart while
        // gameState stays 1, then the result screen must appear.
        for (int i = 0; i < 20 && num("gameState") == 1; i++) {
            phone.key('0');
            Phone.sleep(200);
        }
        phone.waitFor("resultPhase", (byte) 1);
    }

    @Test
    public void survivalClearedAdvancesUnlocksAndContinueRestoresTheRun() {
        play(0);
        // The saved misses and best combo are set before the level ends so that the continue after
        // the restart can be checked against them.
        phone.set("savedMisses", 3);
        phone.set("misses", 3);
        phone.set("savedBestCombo", (byte) 7);
        // With no rows left the level ends by itself: no key is pressed before the result screen.
        phone.set("rowsLeft", 0);
        phone.waitFor("resultPhase", (byte) 1);
        assertTrue((Boolean) phone.field("roundWon"));
        int score = num("pendingScore");
        assertTrue("clear bonus", score > 0);
        phone.key(Phone.FIRE);
        phone.waitFor("levelIndex", (byte) 1);
        phone.waitFor("misses", 0); // the next level counts its own misses
        // The stored record puts 4 bytes before the save array's layout, so save byte 63 is record
        // byte 67.
        assertEquals(1, phone.record("colsave")[4 + 63]);

        phone.restart();
        phone.toMenu(false);
        // After the restart the main menu's second row holds item 19, which DOWN, FIRE then opens
        // to continue the saved run.
        assertEquals(19, ((int[]) phone.field("pageItems"))[1]);
        phone.keys(Phone.DOWN, Phone.FIRE);
        phone.waitFor("inGame", Boolean.TRUE);
        assertEquals(0, num("gameMode"));
        assertEquals(1, num("levelIndex"));
        assertEquals(score, num("pendingScore"));
        assertEquals(3, num("savedMisses"));
        assertEquals(7, num("savedBestCombo"));
        assertTrue(num("savedPlayTime") > 0);
    }

    @Test
    public void puzzleClearsScoresUndoesAndGoesOnToTheNextPuzzle() {
        play(2);
        // puzzle 1: a row of colour 0 on two rows of colour 1, cursor on the bottom row
        for (int col = 0; col < 8; col++) {
            assertEquals(0, kindAt(56 + col));
            assertEquals(1, kindAt(72 + col));
        }
        phone.key(Phone.FIRE);
        phone.waitFor("pendingScore", 1360); // 16 blocks: 16 * 17 / 2 * 10
        Phone.sleep(1500);
        // The board is 8 columns wide and 10 rows high, cell = row * 8 + column: 56 starts row 7,
        // 72 starts row 9, and 79 ends the bottom row.
        assertEquals("the row falls to the bottom", 0, kindAt(79));
        // The left soft key undoes the clear: the score goes back to 0 and colour 1 is again at
        // the bottom under the row of colour 0.
        phone.key(Phone.LEFT_SOFT);
        assertEquals(0, num("pendingScore"));
        assertEquals(1, kindAt(79));
        assertEquals(0, kindAt(56));

        phone.key(Phone.FIRE);
        phone.waitFor("pendingScore", 1360);
        Phone.sleep(1500);
        phone.key(Phone.FIRE);
        phone.waitFor("resultPhase", (byte) 1);
        assertEquals(1360 + 360, num("pendingScore"));
        assertTrue(((String) phone.field("messageText")).contains("Moves: 2\nPar: 2\nAccuracy: 100%"));
        assertTrue((Boolean) phone.field("advanceToNextLevel"));
        phone.key(Phone.FIRE);
        phone.waitFor("levelIndex", (byte) 1);
    }

    @Test
    public void overflowWithAHighScoreAsksForTheNameAndListsIt() {
        play(0);
        // A score this high is meant to enter the table, so the overflow leads to the name screen.
        phone.set("pendingScore", 50000);
        pushUntilTheRoundEnds();
        assertEquals(Boolean.FALSE, phone.field("roundWon"));
        phone.key(Phone.FIRE);
        phone.waitFor("textEntryActive", Boolean.TRUE);
        // the name screen's title stands alone: the mode list's title is not drawn under it
        String[] labels = (String[]) phone.field("labels");
        int title = num("titleLabel");
        phone.waitFrames(2);
        // The top 24 rows are captured, the label at titleLabel is replaced with a wide string,
        // and three frames later the band must be pixel for pixel the same.
        int[] band = phone.rows(0, 24);
        labels[title] = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        phone.waitFrames(3);
        assertArrayEquals(band, phone.rows(0, 24));
        phone.keys('5', '5'); // J, K
        // The pause lets the pending letter be taken before the next key is pressed.
        Phone.sleep(1200);
        phone.key('2'); // A
        Phone.sleep(1200);
        phone.key(Phone.FIRE);
        phone.waitFor("textEntryActive", Boolean.FALSE);
        phone.waitFor("inGame", Boolean.FALSE);
        assertTrue(new String(phone.record("4200")).contains("KA"));
        // The game returns to page 5, the page the high-scores item opens in MenuTest.
        assertEquals(5, ((int[]) phone.field("pageStack"))[num("menuDepth")]);
    }

    @Test
    public void pauseMenuResumesOpensOptionsAndQuitsToTheMainMenu() {
        play(3);
        // The right soft key pauses the round and shows the pause menu in place of the board.
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor("inGame", Boolean.FALSE);
        int[] items = new int[4];
        System.arraycopy(phone.field("pageItems"), 0, items, 0, 4);
        assertArrayEquals(new int[] {11, 2, 6, 12}, items); // resume, options, help, quit
        phone.key(Phone.FIRE);
        phone.waitFor("inGame", Boolean.TRUE);
        assertEquals(3, num("gameMode"));

        // A score is set before quitting so that the 0 seen in the new game proves the score was
        // reset, not simply never raised.
        phone.set("pendingScore", 5000);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor("inGame", Boolean.FALSE);
        phone.keys(Phone.DOWN, Phone.FIRE);
        // DOWN, FIRE opens options one level deep; the right soft key then backs out, and DOWN,
        // DOWN, FIRE picks quit, which asks first.
        assertEquals(1, num("menuDepth"));
        phone.keys(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor("confirmBoxShown", Boolean.TRUE);
        phone.key(Phone.FIRE);
        phone.waitFor("gameLoaded", Boolean.FALSE);
        assertEquals(1, ((int[]) phone.field("pageItems"))[0]);
        phone.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // a new game starts at 0
        phone.waitFor("inGame", Boolean.TRUE);
        phone.waitFrames(10);
        assertEquals(0, num("pendingScore"));
    }

    @Test
    public void cursorMovesOneCellAPressWrapsAndGoesDiagonally() {
        play(0);
        // Four RIGHTs from column 4 go 5, 6, 7 and wrap to 0; '1' then wraps the column from 0 to
        // 7 and moves up one row to 8, and '9' takes it to column 0 and row 9, from where DOWN
        // wraps to row 0.
        phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT); // from column 4 past the edge
        assertEquals(0, num("cursorCol"));
        phone.key('1'); // up-left
        assertEquals(7, num("cursorCol"));
        assertEquals(8, num("boardCursorRow"));
        phone.keys('9', Phone.DOWN); // down-right, then down past the bottom
        assertEquals(0, num("cursorCol"));
        assertEquals(0, num("boardCursorRow"));
    }

    @Test
    public void endTurnBringsARowInModeOne() {
        play(1);
        int pieces = num("pieceCount");
        phone.key('0');
        Phone.sleep(500);
        // Eight more pieces is one full row of the eight columns.
        assertEquals(pieces + 8, num("pieceCount"));
    }

    @Test
    public void timeAttackEndsWhenTheTwoMinutesAreUp() {
        play(4);
        // A smaller limit ends the round without waiting the full time; the end counts as a win
        // but leads to no next level.
        phone.set("timeLimit", 300);
        phone.waitFor("resultPhase", (byte) 1);
        assertTrue((Boolean) phone.field("roundWon"));
        assertEquals(Boolean.FALSE, phone.field("advanceToNextLevel"));
    }

    @Test
    public void crossfireDropsTheTopRowIn() {
        play(5);
        int pieces = num("pieceCount");
        // Up to 30 polls of 100 ms until the piece count changes, and then it must have grown by
        // exactly one row of 8.
        phone.set("timeLimit", 1);
        for (int i = 0; i < 30 && num("pieceCount") == pieces; i++) {
            Phone.sleep(100);
        }
        assertEquals(pieces + 8, num("pieceCount"));
    }

    @Test
    public void specialBlocksMarkTheirArea() throws Exception {
        play(0);
        for (int i = 0; i < 5 && (Boolean) phone.field("inGame"); i++) {
            // The right soft key is pressed until inGame is false, so the game thread no longer
            // moves blocks while the arrays below are rewritten.
            phone.key(Phone.RIGHT_SOFT); // paused: the board stands still
            phone.waitFrames(3);
        }
        phone.waitFor("inGame", Boolean.FALSE);
        byte[] cells = (byte[]) phone.field("blockPieces");
        byte[] kinds = (byte[]) phone.field("blockKinds");
        for (int i = 0; i < 80; i++) {
            // Each cell becomes its own piece with colour i % 3, so colour 2 lies in cells 2, 5,
            // ... 77: 26 cells; a row has 8 cells, and a row plus a column has 8 + 10 - 1 = 17.
            cells[i] = (byte) i;
            kinds[i] = (byte) (i % 3);
        }
        assertEquals(26, marked(124, 3, 4)); // colour 2: every third cell
        assertEquals(29, marked(128, 3, 4)); // radius 3 around (3, 4)
        assertEquals(8, marked(129, 3, 4)); // the row
        assertEquals(17, marked(130, 3, 4)); // row and column
        for (int i = 0; i < 80; i++) {
            // Rows 0..8 (cells 0..71) get colour 0 and the bottom row colour 1, so counting from
            // column 0, row 9 finds that row's 8 cells, and counting from column 5, row 2 finds
            // all 72.
            kinds[i] = (byte) (i < 72 ? 0 : 1);
        }
        // The private static method is reached through the class loaded from the jar, which needs
        // setAccessible.
        Method count = phone.game().getDeclaredMethod("countConnected", byte.class, byte.class, boolean.class);
        count.setAccessible(true);
        assertEquals(8, count.invoke(null, (byte) 0, (byte) 9, true));
        assertEquals(72, count.invoke(null, (byte) 5, (byte) 2, true));
    }

    private int marked(int kind, int col, int row) throws Exception {
        Method apply = phone.game().getDeclaredMethod("markSpecialArea", int.class, byte.class, byte.class);
        apply.setAccessible(true);
        apply.invoke(null, kind, (byte) col, (byte) row);
        int n = 0;
        // The method marks cells in cellSlot, and any entry above -1 counts as marked.
        for (byte b : (byte[]) phone.field("cellSlot")) {
            n += b > -1 ? 1 : 0;
        }
        return n;
    }
}
