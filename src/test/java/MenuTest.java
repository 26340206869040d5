/*
 * Checks the main menu's jobs by key presses: options and their persistence, the volume slider,
 * help scrolling, high-score categories and their default tables, the trophies page, the item that
 * asks the platform to open an address, the resets, exit, and the pause after an interruption.
 * select() walks the cursor down until its row holds a given item id, so tests name items by id
 * rather than by position. page() reads the top of the page stack. Records are read and written
 * straight through MicroEmulator's record store manager.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of the main menu, driven with the phone's keys. */
public class MenuTest {
    private final Phone phone = new Phone();

    @After
    public void switchOff() {
        phone.stop();
    }

    /** Moves the menu cursor down to the item and selects it with fire. */
    private void select(int item) {
        // Up to 15 DOWN presses; the cursor indexes pageItems, and the assert fails if the id is
        // never reached.
        for (int i = 0; i < 15 && stackItem((Integer) phone.field("cursor")) != item; i++) {
            phone.key(Phone.DOWN);
        }
        assertEquals(item, stackItem((Integer) phone.field("cursor")));
        phone.key(Phone.FIRE);
        // Three frames let the new page be drawn before the caller reads its fields.
        phone.waitFrames(3);
    }

    private int stackItem(int row) {
        return ((int[]) phone.field("pageItems"))[row];
    }

    private int page() {
        // The stack entry at the current depth is the page shown; depth 0 is the main menu, page
        // 0.
        return ((int[]) phone.field("pageStack"))[(Integer) phone.field("menuDepth")];
    }

    private int lights() {
        try {
            // The device-control class is loaded through the game's class loader, so its static
            // lights field is the copy the game writes.
            return Class.forName("com.nokia.mid.ui.DeviceControl", true, phone.game().getClassLoader()).getField("lights").getInt(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private int trophy() {
        return ((Number) phone.field("selectedEntry")).intValue();
    }

    private byte[] options() {
        return (byte[]) phone.field("options");
    }

    @Test
    public void optionsAreChangedAndKeptAfterARestart() {
        phone.startToMenu(false);
        select(2);
        assertEquals(1, page());
        select(8);                      // sound on
        phone.key(Phone.DOWN);          // volume: two steps up
        phone.keys(Phone.RIGHT, Phone.RIGHT);
        // The second wait after the changes lets the game apply the new backlight setting before
        // lights is read again.
        Phone.sleep(3500);              // the game sets the backlight every 3 s
        assertEquals(100, lights());
        select(0);                      // backlight off
        select(28);                     // cursor follows rows on
        assertEquals(1, options()[0]);
        assertEquals(16, options()[2]);
        assertEquals(0, options()[1]);
        assertEquals(1, options()[27]);
        Phone.sleep(3500);
        assertEquals(0, lights());

        // Only the game restarts, not the emulator, so the stored options are read back at load,
        // before any menu.
        phone.restart();
        phone.waitFor("assetsLoaded", Boolean.TRUE);
        assertEquals(16, ((Byte) phone.field("defaultVolume")).intValue());
        assertEquals(0, options()[1]);
        assertEquals(1, options()[27]);
    }

    @Test
    public void volumeWrapsAroundItsBoundsAndSoundFollowsIt() {
        phone.startToMenu(true);
        select(2);
        phone.key(Phone.DOWN);
        phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        // Three RIGHTs reach 64, the top; one more wraps to 0 and turns the sound off, and LEFT
        // from 0 wraps back to 64 and turns it on again.
        assertEquals(64, options()[2]);
        phone.key(Phone.RIGHT);
        assertEquals(0, options()[2]);
        assertEquals(0, options()[0]);
        phone.key(Phone.LEFT);
        assertEquals(64, options()[2]);
        assertEquals(1, options()[0]);
        phone.key(Phone.FIRE);          // select on the slider mutes
        assertEquals(0, options()[2]);
    }

    @Test
    public void helpScrollsAndBackReturns() {
        phone.startToMenu(false);
        select(6);
        assertEquals(4, page());
        // A positive maximum means the text is longer than the page, so DOWN has somewhere to
        // scroll.
        assertTrue((Integer) phone.field("maxScrollLine") > 0);
        phone.key(Phone.DOWN);
        assertTrue((Integer) phone.field("textScroll") > 0);
        phone.key(Phone.UP);
        assertEquals(0, phone.field("textScroll"));
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFrames(2);
        assertEquals(0, page());
    }

    @Test
    public void highScoresShowTheCategoriesFromTheirDefaultTables() {
        phone.startToMenu(false);
        // No store exists before the page is opened; opening it writes the default table of each
        // of the seven categories, stores 4200 to 4206.
        assertNull(phone.record("4200"));
        select(4);
        assertEquals(5, page());
        assertNotNull(phone.record("4200"));
        boolean[] seen = new boolean[7];
        // Seven RIGHTs visit every category and come back to 0, so the categories wrap.
        for (int i = 0; i < 7; i++) {
            seen[(Integer) phone.field("scoreCategory")] = true;
            phone.key(Phone.RIGHT);
        }
        for (int i = 0; i < 7; i++) {
            assertTrue("category " + i, seen[i]);
            assertNotNull(phone.record("420" + i));
        }
        assertEquals(0, phone.field("scoreCategory"));
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFrames(2);
        assertEquals(0, page());
    }

    @Test
    public void trophiesPageListsTheTwentyThreeTrophies() {
        phone.startToMenu(false);
        select(20);
        assertEquals(9, page());
        assertEquals(0, trophy());
        // 23 RIGHTs show trophies 1 to 22 and wrap to 0, and LEFT from 0 wraps to 22.
        for (int i = 1; i <= 23; i++) {
            phone.key(Phone.RIGHT);
            assertEquals(i % 23, trophy());
        }
        phone.key(Phone.LEFT);
        assertEquals(22, trophy());
    }

    @Test
    public void moreGamesOpensTheAddressAndEndsTheGame() {
        phone.startToMenu(false);
        // Seven DOWNs reach item 16; Phone's platform request records the address and returns
        // false, after which the game must end.
        for (int i = 0; i < 7; i++) {
            phone.key(Phone.DOWN);
        }
        assertEquals(16, stackItem((Integer) phone.field("cursor")));
        phone.key(Phone.FIRE);
        assertEquals("http://localhost/", phone.requestedUrl);
        waitUntilEnded();
    }

    @Test
    public void resetProgressAsksFirstAndIsGreyedInAGame() {
        phone.startToMenu(false);
        ((byte[]) phone.field("slotStates"))[64] = 0;
        select(2);
        select(27);
        phone.key(Phone.RIGHT_SOFT);    // no
        phone.waitFrames(2);
        assertEquals(0, ((byte[]) phone.field("slotStates"))[64]);
        select(27);
        phone.key(Phone.FIRE);          // yes
        phone.waitFrames(2);
        assertEquals(-1, phone.record("colsave")[4 + 64]);

        // Back on the main menu, the mode list (18) and survival (21) start a game, whose pause
        // menu's options must not offer item 27 in any of eight rows.
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFrames(2);
        select(18);
        select(21);                     // survival
        phone.waitFor("gameMode", 0);
        phone.waitFrames(10);
        phone.key(Phone.RIGHT_SOFT);    // pause menu, then its options
        phone.waitFrames(3);
        select(2);
        for (int i = 0; i < 8; i++) {
            assertTrue(stackItem((Integer) phone.field("cursor")) != 27);
            phone.key(Phone.DOWN);
        }
    }

    @Test
    public void resetHighScoresPutsTheDefaultTablesBack() {
        phone.startToMenu(false);
        select(4);
        // The default table is captured, byte 7 is changed in the store directly, and the reset
        // (item 7 of options) must write the default back.
        byte[] defaults = phone.record("4200");
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFrames(2);
        byte[] changed = defaults.clone();
        changed[7] = 1;                 // the best score of survival
        writeRecord("4200", changed);
        select(2);
        select(7);
        phone.key(Phone.FIRE);
        phone.waitFrames(2);
        assertEquals(defaults[7], phone.record("4200")[7]);
    }

    @Test
    public void exitAsksThenEndsTheGameAndSavesTheOptions() {
        phone.startToMenu(false);
        // The flag is set only in memory, so finding it in the stored ropt record proves that
        // exiting writes the options.
        options()[27] = 1;
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFrames(2);
        phone.key(Phone.FIRE);
        waitUntilEnded();
        assertEquals(1, phone.record("ropt")[4 + 27]);
    }

    @Test
    public void anInterruptionPausesTheGameAndItResumes() throws Exception {
        phone.startToMenu(false);
        select(18);
        select(21);
        phone.waitFor("gameMode", 0);
        phone.waitFrames(10);
        MIDlet midlet = phone.midlet();
        // pauseApp then startApp is how the platform reports an interruption; the game must come
        // back on page 2 with the board unchanged until resume.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        phone.waitFrames(3);
        assertEquals(2, page());
        byte[] board = ((byte[]) phone.field("blockPieces")).clone();
        phone.key(Phone.RIGHT_SOFT);    // resume
        phone.waitFrames(3);
        assertEquals(0, phone.field("gameMode"));
        assertEquals(Boolean.TRUE, phone.field("inGame"));
        assertTrue(java.util.Arrays.equals(board, (byte[]) phone.field("blockPieces")));
    }

    private void waitUntilEnded() {
        // Polls for up to 100 rounds of 50 ms, about 5 s.
        for (int i = 0; i < 100 && phone.running(); i++) {
            Phone.sleep(50);
        }
        assertTrue(!phone.running());
    }

    private static void writeRecord(String name, byte[] data) {
        try {
            // false means the store is not created, so a store that doesn't exist yet fails the
            // test; record 1 is overwritten in place.
            javax.microedition.rms.RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore(name, false);
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
