/*
 * Writes a temporary JAD holding More-Games-Url and starts the emulator with it through
 * --propertiesjad. It then checks that the URL is read and that the main menu grows to seven
 * items. Play.start launches the MIDlet only when no canvas exists yet, so the property reaches
 * the game only if this test starts the JVM's MIDlet.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/** The seventh item appears only when the MIDlet is given a more-games URL. */
public class MoreGamesTest {

    @Test
    public void moreGamesAppearsWithTheProperty() throws Exception {
        File jad = File.createTempFile("game", ".jad");
        FileWriter w = new FileWriter(jad);
        w.write("More-Games-Url: http://localhost/more\n");
        w.close();
        Play.start(new String[] { "--propertiesjad", jad.getPath() });
        MainMenuScreen menu = Play.toMainMenu(-7);
        assertTrue(GameCanvas.moreGamesEnabled);
        assertEquals("http://localhost/more", GameCanvas.moreGamesUrl);
        assertEquals(7, menu.itemCount);
        // One -1 press lands on index 6, the seventh item.
        Play.press(-1);
        assertEquals(6, menu.selectedIndex);
    }
}
