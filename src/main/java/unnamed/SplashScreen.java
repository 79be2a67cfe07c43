/*
 * Start-up splash: after a short warm-up it shows timed frames, then runs the one-time loading and
 * switches to the intro screen. onTouch drives it each call, and update restarts the sequence.
 */
package unnamed;

public class SplashScreen extends GameBase {

	private int[] frameIds = { 31, 32 };

	private static final int[] frameDurations = { 2000, 2000, 1500, 1500 };

	private long frameStartTime;

	private long currentTime;

	private int frameIndex;

	int slideOffset = 90;

	private int delayCounter;

	public SplashScreen(GameCanvas canvas) {
		config = canvas;
		sprites = config.imageLoader;
	}

	private void animate() {
		currentTime = System.currentTimeMillis();
		// A frame stays up for its frameDurations entry; when the frame at loadingScreen.itemCount
		// - 1 times out, loading starts instead of advancing.
		if (currentTime - frameStartTime > frameDurations[frameIndex]) {
			if (frameIndex >= config.loadingScreen.itemCount - 1) {
				goToNext();
				return;
			}
			frameStartTime = System.currentTimeMillis();
			frameIndex++;
		}
		int frameId = frameIds[frameIndex];
		fillScreen(screen, 0xFFFFFF);
		if (frameIndex != 0) {
			int x = (viewWidth - sprites.getImageWidth(frameId)) >> 1;
			int y = (viewHeight - sprites.getImageHeight(frameId)) >> 1;
			drawRotatedImage(screen, sprites.images[frameId],
					x, y, slideOffset, false);
			// From 90 in steps of 20, slideOffset reaches its 450 cap after 18 draws.
			slideOffset += 20;
			if (slideOffset > 450) {
				slideOffset = 450;
			}
		} else {
			int width = sprites.getImageWidth(frameId);
			int height = sprites.getImageHeight(frameId);
			sprites.drawIndexed((viewWidth - width) >> 1, (viewHeight - height) >> 1,
					width, height, 0, 0, frameId, screen);
		}
	}

	public void update() {
		frameIndex = 0;
		frameStartTime = System.currentTimeMillis();
	}

	public void goToNext() {
		// Records, menus, icons, sounds and images are all loaded before onStart and the switch to
		// introScreen.
		initRecords();
		setupCursor(16, sprites);
		config.gameScene.clearMenu();
		config.gameScene.initMenu();
		config.inputController.loadIcons();
		SoundManager.loadSounds();
		loadRecord(1);
		loadRecord(3);
		GameBase.loadRecord(2);
		config.loadImages();
		config.onStart();
		config.switchScene(this, config.introScreen, false);
	}

	@Override
	public void onEnter() {
	}

	@Override
	public void onExit() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onTouch() {
		// The first four calls only count, the fourth also calling initScreen; animation starts on
		// the fifth.
		if (delayCounter < 4) {
			delayCounter++;
			if (delayCounter == 4) {
				config.initScreen();
			}
		} else {
			animate();
		}
	}

	@Override
	public void onRender() {
	}

	@Override
	public int[] getRoutes() {
		return frameIds;
	}
}
