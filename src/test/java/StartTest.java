/*
 * Drives a Phone from switching on to the main menu, answering the sound question no or yes, then
 * reads the game's state through phone.field to check the sound options and the main menu entries.
 * Each test gets its own Phone, stopped after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

/** From switching on to the main menu: loading, the sound question, the splash. */
public class StartTest {
    private final Phone phone = new Phone();

    @After
    public void switchOff() {
        phone.stop();
    }

    @Test
    public void noToSoundReachesTheMainMenuWithEveryEntryReadable() {
        phone.startToMenu(false);

        byte[] options = (byte[]) phone.field("options");
        assertEquals(0, options[0]);
        // The page stacked at the current menu depth must be page 0.
        assertEquals(0, ((int[]) phone.field("pageStack"))[(Integer) phone.field("menuDepth")]);
        // adventure, quick game, options, high scores, trophies, help, about, more games, exit
        int[] items = new int[(Integer) phone.field("itemCount")];
        System.arraycopy(phone.field("pageItems"), 0, items, 0, items.length);
        assertArrayEquals(new int[] {1, 18, 2, 4, 20, 6, 3, 16, 5}, items);
        short[] tables = (short[]) phone.field("shortTable");
        String[] labels = (String[]) phone.field("labels");
        for (int i = 0; i < items.length; i++) {
            // Each item's label index sits at shortTable[715 + item*4 + 3]; for quick game, item
            // 18, that is index 790.
            assertNotNull(labels[tables[715 + items[i] * 4 + 3]]);
        }
    }

    @Test
    public void yesToSoundTurnsItOnAtTheDefaultVolume() {
        phone.startToMenu(true);

        byte[] options = (byte[]) phone.field("options");
        assertEquals(1, options[0]);
        assertEquals(40, options[2]);
    }
}
