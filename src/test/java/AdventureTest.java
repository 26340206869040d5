import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The adventure as a player meets it: the map, level nodes, gates, the shop, items, the mini-games,
 * the ending and the saved progress (colsave: [0..47] nodes, [48] coins/10, [49..59] bag,
 * [60..62] mini-game wins, [63..68] free-play modes, [69..91] trophies, [92..107] hints shown).
 */
public class AdventureTest {
    /**
     * JUnit makes a new instance for each test, so each test has its own phone and its own records
     * in memory.
     */
    private final Phone phone = new Phone();

    @After
    public void switchOff() {
        // Ends the game's thread after every test, passed or failed; stop does nothing once the
        // game has already ended.
        phone.stop();
    }

    /** Main menu → Adventure, with the given node states (1 = done) and coins set beforehand. */
    private byte[] adventure(int nodesDone, int coins) {
        phone.startToMenu(false);
        // This is the game's own array, not a copy, so writes here change the progress the map is
        // about to read. They reach the record only when the game saves.
        byte[] save = save();
        for (int i = 0; i < nodesDone; i++) {
            save[i] = 1;
        }
        // Cast to byte, so the value must stay within -128..127.
        save[48] = (byte) coins;
        // Fire on the first main-menu item opens the adventure.
        phone.key(Phone.FIRE);
        inMode(-1);
        closeDialogs();
        return save;
    }

    private byte[] save() {
        return (byte[]) phone.field("slotStates");
    }

    private void inMode(int mode) {
        // The boxed type must match the field's, so an Integer here is compared against an int
        // field.
        phone.waitFor("gameMode", mode);
        phone.waitFrames(5);
    }

    private void closeDialogs() {
        // Boolean.TRUE.equals also copes with a null field. At most 12 presses, so a dialog that
        // never closes fails a later check instead of looping.
        for (int i = 0; i < 12 && Boolean.TRUE.equals(phone.field("isPaused")); i++) {
            phone.key(Phone.FIRE);
            Phone.sleep(300);
        }
    }

    private void walkTo(int node) {
        // A dialog left open would swallow the step key, so dialogs are closed before each step. A
        // gate can stop the walk, hence the check after the loop.
        for (int i = 0; i < 60 && (Byte) phone.field("selectedNode") != node; i++) {
            closeDialogs();
            phone.key((Byte) phone.field("selectedNode") < node ? Phone.RIGHT : Phone.LEFT);
        }
        assertEquals(node, ((Byte) phone.field("selectedNode")).intValue());
    }

    private void untilPlaying() {
        for (int i = 0; i < 30 && (Byte) phone.field("gameState") != 1; i++) {
            closeDialogs();
            Phone.sleep(200);
        }
        // If the level has still not begun after the 30 tries, waitFor fails with the field's
        // value.
        phone.waitFor("gameState", (byte) 1);
    }

    private String dialog() {
        return (String) phone.field("messageText");
    }

    private String label(int i) {
        return ((String[]) phone.field("labels"))[i];
    }

    @Test
    public void aWonLevelMarksItsNodePaysAndIsSavedUntilProgressIsReset() {
        byte[] save = adventure(0, 0);
        assertEquals(1, save[92]); // the map's hint, shown once
        for (int i = 0; i < 15; i++) {
            phone.key(Phone.RIGHT);
        }
        assertEquals(11, ((Byte) phone.field("selectedNode")).intValue()); // the first gate stops the walk
        walkTo(1);
        phone.key(Phone.FIRE); // mode 2, puzzle 1: a row of colour 0 on two rows of colour 1
        inMode(2);
        untilPlaying();
        // Two clears, 1.5 s apart so the blocks can fall, solve the puzzle in its par of two
        // moves.
        phone.key(Phone.FIRE);
        Phone.sleep(1500);
        phone.key(Phone.FIRE);
        phone.waitFor("resultPhase", (byte) 1);
        int score = (Integer) phone.field("pendingScore");
        assertTrue(score > 0);
        phone.key(Phone.FIRE);
        inMode(-1);

        save = save();
        assertEquals(1, save[1]);
        // [48] counts coins in tens, so 5 here is a reward of 50 coins.
        assertEquals(5, save[48]);
        // [63 + mode] is 0 once a mode is open and -1 while it is locked (see the reset below).
        assertEquals(0, save[65]); // mode 2 open in free play
        assertEquals(2, ((Byte) phone.field("starCount")).intValue());
        assertEquals(score, phone.field("totalScore")); // the adventure total
        phone.waitFor("selectedNode", (byte) 2); // the coins and stars have flown, the marker moves on
        phone.waitFor("rewardFlightActive", Boolean.FALSE);
        // The record keeps 4 bytes before the array, so array index i is at 4 + i.
        assertEquals(1, phone.record("colsave")[4 + 1]);

        phone.restart();
        phone.toMenu(false);
        // These values are read back from the record after the restart.
        assertEquals(1, save()[1]);
        assertEquals(5, save()[48]);

        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE); // options
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // reset progress
        phone.key(Phone.FIRE); // yes
        phone.waitFrames(3);
        assertEquals(0, save()[1]);
        assertEquals(0, save()[48]);
        // -1 is the locked state again.
        assertEquals(-1, save()[65]);
        assertEquals(0, phone.record("colsave")[4 + 1]);
    }

    @Test
    public void aGateOpensOnlyWithEnoughStarsAndTrophiesAreQueuedOnTheMap() {
        byte[] save = adventure(6, 0); // 5 levels done: 10 stars, the gate costs 12
        walkTo(11);
        phone.key(Phone.FIRE);
        // %1 is the shortfall: 12 stars needed minus 10 held is 2.
        assertEquals(label(90).replace("%1", "2"), dialog());
        assertEquals(0, save[11]);
        closeDialogs();

        for (int i = 6; i < 11; i++) {
            save[i] = 1;
        }
        // Stepping off the gate and back selects it again, now with the new node states.
        phone.keys(Phone.LEFT, Phone.RIGHT, Phone.FIRE);
        assertEquals(1, save[11]);
        // The stars left once the gate has been paid.
        assertEquals(6, ((Byte) phone.field("starCount")).intValue());
        phone.waitFor("selectedNode", (byte) 12); // after the opening, the path goes on
        assertEquals(1, save[69 + 14]); // region 1 done
        assertTrue(dialog().startsWith(label(166)));
    }

    @Test
    public void theShopSellsIntoTheBagRefusesWhenShortOrFullAndUnlocksEndless() {
        byte[] save = adventure(3, 7);
        walkTo(3);
        phone.key(Phone.FIRE);
        inMode(-2);
        closeDialogs();
        phone.key(Phone.FIRE); // a colour bomb costs 3
        phone.waitFor("rewardAnimating", Boolean.FALSE);
        // 7 - 3 = 4.
        assertEquals(4, save[48]);
        assertEquals(1, save[49]);
        phone.key(Phone.FIRE);
        phone.waitFor("rewardAnimating", Boolean.FALSE);
        // A third bomb costs 3 with only 1 left, so the shop refuses.
        phone.key(Phone.FIRE);
        assertEquals(label(91), dialog());
        assertEquals(1, save[48]);
        assertEquals(2, save[49]);
        closeDialogs();
        // Enough money but a bag of five, so only the full-bag refusal can show.
        save[48] = 50;
        save[49] = 5;
        phone.key(Phone.FIRE);
        assertEquals(label(92), dialog());
        assertEquals(50, save[48]);
        closeDialogs();
        phone.key(Phone.RIGHT_SOFT);
        inMode(-1);
        // The bag has reached the record by the time the map is back.
        assertEquals(5, phone.record("colsave")[4 + 49]);

        for (int i = 0; i < 39; i++) {
            save[i] = 1;
        }
        walkTo(39); // the last region's shop also sells the free-play modes
        phone.key(Phone.FIRE);
        inMode(-2);
        closeDialogs();
        phone.keys(Phone.LEFT, Phone.LEFT, Phone.FIRE); // entry 11: Endless
        // Free-play slot 63 + 3 is now open.
        assertEquals(0, save[66]);
        // Endless costs 20 in the units of [48]: 50 - 20 = 30.
        assertEquals(30, save[48]);
    }

    @Test
    public void anItemFromTheBagIsUsedInALevelAndALossOffersRetryOrQuit() {
        byte[] save = adventure(0, 0);
        save[49] = 1; // one colour bomb
        walkTo(5);
        phone.key(Phone.FIRE); // mode 0, level 3
        inMode(0);
        untilPlaying();
        assertEquals(5800, phone.field("startDelay")); // from the level's own row of the table
        int blocks = (Byte) phone.field("pieceCount");
        // The left soft key opens the bag, and fire uses its first item.
        phone.keys(Phone.LEFT_SOFT, Phone.FIRE);
        assertEquals(0, save[49]);
        assertTrue((Byte) phone.field("pieceCount") < blocks);

        for (int i = 0; i < 40 && (Byte) phone.field("resultPhase") != 4; i++) {
            phone.key('0'); // the next row now, until the board overflows
        }
        phone.waitFor("resultPhase", (byte) 4);
        // A retry starts the same level again in the same mode.
        phone.key(Phone.FIRE); // retry
        phone.waitFor("gameState", (byte) 0);
        assertEquals(0, phone.field("gameMode"));
        untilPlaying();
        for (int i = 0; i < 40 && (Byte) phone.field("resultPhase") != 4; i++) {
            phone.key('0');
        }
        phone.waitFor("resultPhase", (byte) 4);
        phone.key(Phone.RIGHT_SOFT); // quit
        inMode(-1);
        // A lost level leaves its node undone.
        assertEquals(0, save[5]);
    }

    @Test
    public void theMiniGamesPayAWinAndSayALoss() {
        byte[] save = adventure(35, 50); // three mini-games open from the third region on
        walkTo(31);
        phone.key(Phone.FIRE);
        inMode(-3);
        closeDialogs();

        phone.key(Phone.FIRE); // catch, price 5: the tray goes to the edge away from the first block and misses
        inMode(-4);
        // 50 - 5 = 45.
        assertEquals(45, save[48]);
        closeDialogs();
        phone.waitFor("dropCount", (byte) 1);
        int edge = ((int[]) phone.field("dropX"))[0] < 32768 ? 65536 - 8192 : 8192;
        for (int i = 0; i < 20 && !phone.field("paddlePos").equals(edge); i++) {
            phone.key(edge == 8192 ? Phone.LEFT : Phone.RIGHT);
        }
        assertEquals(edge, phone.field("paddlePos"));
        phone.waitFor("resultPhase", (byte) 1);
        assertEquals(label(94), dialog());
        phone.key(Phone.FIRE);
        inMode(-3);
        // A loss records no win in [60].
        assertEquals(0, save[60]);
        closeDialogs();

        phone.keys(Phone.RIGHT, Phone.FIRE); // reels, price 8, all pictures made the same
        inMode(-5);
        closeDialogs();
        // With only one symbol to draw from, every reel shows the same picture.
        phone.set("symbolCount", (byte) 1);
        Phone.sleep(400);
        // One fire stops each of the three reels.
        phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        phone.waitFor("resultPhase", (byte) 1);
        assertEquals(label(212).replace("%1", "150"), dialog());
        // 45 - 8 = 37, and the 150 coins of the win add 15 in tens.
        assertEquals(37 + 15, save[48]);
        assertEquals(1, save[61]);
        phone.key(Phone.FIRE);
        inMode(-3);
        closeDialogs();
        phone.waitFor("rewardFlightActive", Boolean.FALSE); // the coins have flown to the counter

        phone.keys(Phone.RIGHT, Phone.FIRE); // arrows, price 10: repeat the sequence shown
        inMode(-6);
        closeDialogs();
        phone.waitFor("sequenceShown", Boolean.TRUE);
        closeDialogs();
        // Indexed by the values of answerSeq, 0..3.
        int[] keys = {Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT};
        byte[] sequence = (byte[]) phone.field("answerSeq");
        for (int i = 0; i < sequence.length; i++) {
            phone.key(keys[sequence[i]]);
        }
        phone.waitFor("resultPhase", (byte) 1);
        // 52 - 10 = 42, and the win adds 20.
        assertEquals(42 + 20, save[48]);
        assertEquals(1, save[62]);
        phone.key(Phone.FIRE);
        inMode(-3);
    }

    @Test
    public void theFinalNodeLeadsToTheEndingAndTheAdventureScores() {
        byte[] save = adventure(47, 0);
        assertEquals(1, save[69 + 17]); // the last region reached
        phone.keys(Phone.RIGHT, Phone.RIGHT);
        assertEquals(47, ((Byte) phone.field("selectedNode")).intValue());
        phone.key(Phone.FIRE);
        inMode(1);
        untilPlaying();
        // With no rows left, the row that comes in at the end of the turn ends the level.
        phone.set("rowsLeft", 0);
        phone.key('0'); // end the turn: the last row comes in
        phone.waitFor("resultPhase", (byte) 1);
        phone.key(Phone.FIRE);
        inMode(-1);
        assertEquals(1, save[47]);
        assertEquals(1, save[69 + 8]);
        // The ending's message comes after the result and the trophy boxes; this waits up to 8 s
        // for it.
        for (int i = 0; i < 40 && !label(190).equals(dialog()); i++) {
            closeDialogs();
            Phone.sleep(200);
        }
        assertEquals(label(190), dialog());
        closeDialogs();
        phone.waitFor("eventPhase", (byte) 2); // fireworks while the camera goes back
        for (int i = 0; i < 60 && Boolean.TRUE.equals(phone.field("inGame")); i++) {
            closeDialogs(); // the trophies earned on the way
            Phone.sleep(300);
        }
        phone.waitFor("pendingSelect", -1);
        phone.waitFrames(5);
        // Page 5 is the high-score page, as in the main menu.
        assertEquals(5, ((int[]) phone.field("pageStack"))[(Integer) phone.field("menuDepth")]);
        assertEquals(6, phone.field("scoreCategory")); // the adventure's high-score table
        assertEquals(1, phone.record("colsave")[4 + 69 + 8]); // Finalist, won on the map, is saved

        phone.restart();
        phone.toMenu(false);
        phone.key(Phone.FIRE);
        inMode(-1);
        phone.waitFrames(10);
        // After the restart, the map opens with the last node done and starts no event.
        assertEquals("the ending does not play again", (byte) 0, phone.field("eventPhase"));
    }
}
