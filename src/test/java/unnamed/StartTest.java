package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughSplashAndIntroToTheMainMenu() throws Exception {
        Phone.toMainMenu();
        assertEquals(0, GameplayScene.state);
        assertTrue(Phone.canvas.inputController.isOpen());
        assertEquals(0, Phone.canvas.inputController.menuId);
        assertEquals(8, Phone.canvas.inputController.itemAt(6));
        // The selected row's bar fades from its tint all the way to the light end colour.
        int[] end = new int[1];
        Phone.canvas.inputController.icons[0].getRGB(end, 0, 1, 62, 0, 1, 1);
        assertTrue(Math.abs((end[0] >> 16 & 0xFF) - 0xBA) < 8);
    }
}
