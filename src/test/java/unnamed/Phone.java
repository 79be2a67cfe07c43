package unnamed;

import frame.ChenZhenMIDlet;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless device (240x320, records in memory) as a phone
 * would, stops its frame thread and then runs frames one at a time, so a test decides when keys
 * arrive and how many frames pass. Each test class runs in a JVM of its own (see pom.xml).
 */
final class Phone {
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, BACK = -7, SOFT_LEFT = -6;

    static ChenZhenMIDlet midlet;
    static GameCanvas canvas;
    private static Graphics screen;

    static GameCanvas start() throws Exception {
        // Records go to files, as on the phone (the emulator's memory store closes on every nested
        // close), under a home of this JVM's own so no run sees another's saves.
        System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "phone").toString());
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--device",
                "emu/device240.xml", "frame.ChenZhenMIDlet"});
        midlet = (ChenZhenMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.m_MainView;
        // The emulator shows the canvas on its own event thread, and showNotify() then starts the
        // frame loop again: let that happen before stopping the loop for good.
        Thread.sleep(500);
        canvas.stopThread();
        Thread.sleep(300);
        screen = Image.createImage(240, 320).getGraphics();
        return canvas;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.renderFrame(screen);
        }
    }

    /** A short press: down for one frame, up for the next. */
    static void key(int code) {
        canvas.keyPressed(code);
        frames(1);
        canvas.keyReleased(code);
        frames(1);
    }

    interface Check {
        boolean holds();
    }

    /** Runs frames (a few ms apart, for the scenes that time themselves) until the check holds. */
    static boolean until(Check check, int maxFrames) throws InterruptedException {
        for (int i = 0; i < maxFrames; i++) {
            if (check.holds()) {
                return true;
            }
            frames(1);
            Thread.sleep(2);
        }
        return check.holds();
    }

    /** From start-up through splash, intro (skipped) and the first-run sound page to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        until(() -> canvas.currentScene == canvas.introScreen && canvas.introScreen != null, 3000);
        key(BACK);
        until(() -> canvas.currentScene == canvas.gameplayScene, 2000);
        frames(2);
        if (GameplayScene.state == -1) {
            key(SOFT_LEFT);
        }
        until(() -> canvas.inputController.isOpen() && canvas.inputController.menuId == 0, 500);
    }
}
