/*
 * Drives the options screen. FIRE on the first item turns sound off and saves it in the single LOF
 * record, and reloading restores the saved flag. The second item zeroes the seven scores in memory
 * and in the store, and the third returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Sound on and off, saved in LOF; records reset; back. */
public class OptionsTest {
    private static DataInputStream lof() throws Exception {
        // Opening with false throws if the store is absent, so LOF must already exist and hold
        // exactly one record.
        RecordStore store = RecordStore.openRecordStore("LOF", false);
        assertEquals(1, store.getNumRecords());
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    }

    @Test
    public void soundToggleIsSavedAndRecordsReset() throws Exception {
        Driver.start();
        GameCanvas.addScore(900);
        Driver.choose(LandOnFire.MenuMain[3]);
        assertEquals(3, GameCanvas.screenState);
        assertEquals(LandOnFire.Localization.getText(17), Driver.menuItem());

        Driver.press(Driver.FIRE);
        assertFalse(GameCanvas.soundOn);
        assertEquals(LandOnFire.Localization.getText(27), Driver.menuItem());
        DataInputStream in = lof();
        // The record starts with seven ints, 7 × 4 = 28 bytes, so the sound flag follows them.
        in.skipBytes(28);
        assertFalse(in.readBoolean());
        // A restart reads the setting back from the store.
        GameCanvas.soundOn = true;
        GameCanvas.loadScores();
        assertFalse(GameCanvas.soundOn);

        // choose steps right from whatever item is selected until the second option shows.
        Driver.choose(LandOnFire.MenuOption[1]);
        in = lof();
        for (int i = 0; i < 7; i++) {
            assertEquals(0, GameCanvas.highScores[i]);
            assertEquals(0, in.readInt());
        }

        Driver.choose(LandOnFire.MenuOption[0]);
        assertTrue(GameCanvas.soundOn);
        Driver.choose(LandOnFire.MenuOption[2]);
        assertEquals(1, GameCanvas.screenState);
        assertEquals(LandOnFire.MenuMain[0], Driver.menuItem());
    }
}
