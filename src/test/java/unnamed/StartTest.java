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
    }
}
