import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The options record ropt that saveOptions writes is what loadOptions reads on the next start. */
public class OptionsRecordTest {
    private final Phone phone = new Phone();

    @After
    public void switchOff() {
        phone.stop();
    }

    @Test
    public void savedOptionsComeBackAfterARestart() {
        phone.start();
        phone.waitFor("assetsLoaded", Boolean.TRUE);
        phone.waitFrames(5);

        // ropt byte 27: "cursor follows the board when a row is pushed"; loadOptions keeps it as saved
        byte[] options = (byte[]) phone.field("headerData");
        assertEquals(0, options[27]);
        options[27] = 1;
        phone.call("saveOptions");

        // the record: an int length (28), the 28 bytes, then zeros up to 512 bytes
        byte[] record = phone.record("ropt");
        assertEquals(512, record.length);
        assertEquals(28, record[3]);
        assertEquals(1, record[4 + 27]);

        phone.restart();
        phone.waitFor("assetsLoaded", Boolean.TRUE);

        assertEquals(1, ((byte[]) phone.field("headerData"))[27]);
    }
}
