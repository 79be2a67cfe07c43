/*
 * Stage intro played frame by frame from onTouch. Stages 0 to 3 play effect phases, each closed by
 * a fade; stage 4 assembles an image from sliding strips, shakes it, splits it apart and flashes
 * white; stage 5 drops two captions into letterbox bands; stage 6 blends one picture into another.
 * Past stage 6 it switches to gameplay and clears scene resources. The static tick2 is the shared
 * frame clock, reset whenever a layout, stage or image sequence begins.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class StageIntroScreen extends GameBase {

	private int[] itemIds = { 1, 13, 25, 14, 2, 3 };

	GameCanvas mainView;

	Actor effect;

	int effectId;

	int phase;

	int effectX;

	int effectY;

	Image image;

	int mode;

	int animFrame;

	boolean animating;

	int stage;

	public int layoutIndex = -1;

	public int cellWidth;

	public int cellHeight;

	public int cellCount;

	public int wobble;

	public static int tick2;

	/**
	 * Strips per layout: ten, the whole image twice, then two halves; layout 4 has no entry.
	 */
	public static final int[] cellCounts = { 10, 1, 1, 2 };

	/**
	 * Per cell: current x, current y, target x, target y.
	 */
	public int[][] cellPositions = new int[10][4];

	int textY;

	int subtextY;

	int bandHeight;

	int textTargetY;

	int subtextTargetY;

	int blinkCounter;

	public static int textSpeed = 3;

	public static int subtextSpeed = 2;

	public static int blinkDelay = 16;

	Image[] images = new Image[2];

	Image[] overlayImages = new Image[2];

	int[][] imagePixels = new int[2][];

	int[][] overlayPixels = new int[2][];

	int[] imageWidths = new int[2];

	int[] imageHeights = new int[2];

	int[] imageXs = new int[2];

	int[] imageYs = new int[2];

	public StageIntroScreen(GameCanvas mainView) {
		this.mainView = mainView;
		sprites = this.mainView.imageLoader;
	}

	/**
	 * image must be set before setLayout, which divides its width; the -1 makes that first call
	 * pick layout 0.
	 */
	public void update() {
		layoutIndex = -1;
		stage = 0;
		phase = 0;
		image = mainView.imageLoader.images[1];
		startEffect(29, 0);
		computePositions();
		initImages();
		setLayout();
		GameBase.moveCursor(-1, 2);
	}

	public void setMode(int newMode) {
		mode = newMode;
		animFrame = 0;
		animating = true;
	}

	public void startEffect(int effectId, int phase) {
		this.effectId = effectId;
		this.phase = phase;
		effectX = offsetX;
		effectY = offsetY;
		effect = SceneManager.createSprite(effectId, phase, effectX, effectY, false, 0);
	}

	public void nextPhase() {
		this.phase++;
		if (phase > 3) {
			return;
		}
		effect.setSpriteVisible(phase, true);
	}

	public void paintStage() {
		switch (stage) {
		case 0:
		case 1:
		case 2:
		case 3:
			fillScreen(screen, 14671839);
			effect.drawSimple(screen, effectX, effectY);
			advanceOnReady();
			break;
		case 4:
			animateLayout();
			break;
		case 5:
			animateText();
			break;
		case 6:
			animateImage();
			break;
		}
		if (animating) {
			paintFade();
		}
	}

	public void paintFade() {
		// Frames 0 to 15 lay a tile set indexed by animFrame over the screen, 16 to 25 fill solid
		// black in mode 0 or red in mode 1, and after the 26th frame the stage advances.
		if (animFrame < 16) {
			if (mode == 0) {
				ImageLoader.drawAlphaTiled(screen, mainView.normalImages,
						animFrame, 0, 0, viewWidth, viewHeight);
			} else if (mode == 1) {
				ImageLoader.drawAlphaTiled(screen, mainView.redImages,
						animFrame, 0, 0, viewWidth, viewHeight);
			}
		} else {
			int color = (mode == 0 ? 0 : 0xFF0000);
			fillScreen(screen, color);
		}
		animFrame++;
		if (animFrame >= 26) {
			animating = false;
			advanceStage();
		}
	}

	public void advanceStage() {
		// Each stage also steps the effect to its next phase.
		stage++;
		tick2 = 0;
		nextPhase();
		if (stage > 6) {
			finishScene();
		}
	}

	public void finishScene() {
		mainView.switchScene(this, mainView.gameplayScene, true);
		releaseResources();
	}

	public void advanceOnReady() {
		// The effect freezes during a fade; when advanceFrameOnce reports true, phases 0 to 2
		// start a black fade and phase 3 a red one.
		if (animating) {
			return;
		}
		boolean ready = false;
		if (phase <= 3) {
			ready = effect.advanceFrameOnce();
		}
		if (ready) {
			switch (phase) {
			case 0:
			case 1:
			case 2:
				setMode(0);
				break;
			case 3:
				setMode(1);
				break;
			}
		}
	}

	public void setLayout() {
		layoutIndex++;
		cellCount = cellCounts[layoutIndex];
		cellWidth = image.getWidth() / cellCount;
		cellHeight = image.getHeight();
		tick2 = 0;
		switch (layoutIndex) {
		case 0:
			// Left strip i starts at (4i - 17) cell widths and right strip i at viewWidth + 4i
			// cell widths; all land side by side from offsetX - 5 cell widths, so with width 10
			// strip 0 goes from -170 to offsetX - 50.
			int top = (viewHeight - cellHeight) >> 1;
			int cols = 5;
			for (int idx = 0; idx < cols; idx++) {
				cellPositions[idx][0] = -(cols * 4) * cellWidth + idx * 4
						* cellWidth + 3 * cellWidth;
				cellPositions[idx][1] = top;
				cellPositions[idx][2] = offsetX - cols * cellWidth + idx
						* cellWidth;
				cellPositions[idx + cols][0] = viewWidth + idx * 4 * cellWidth;
				cellPositions[idx + cols][1] = top;
				cellPositions[idx + cols][2] = offsetX + idx * cellWidth;
			}
			break;
		case 3:
			// Half 1 sits one strip width right of half 0, which keeps the x where strip 0 landed;
			// the halves then head above the top and below the bottom.
			cellPositions[1][0] = cellPositions[0][0] + cellWidth;
			cellPositions[0][3] = -(cellHeight << 1);
			cellPositions[1][3] = viewHeight + cellHeight;
			break;
		default:
			break;
		}
	}

	public void animateLayout() {
		fillScreen(screen, 0);
		int x = 0;
		if (layoutIndex <= 3) {
			// Strips are drawn in source order, cell k showing image columns from k * cellWidth.
			for (int cell = 0; cell < cellCount; cell++) {
				ImageLoader.drawClippedImage(cellPositions[cell][0] + wobble,
						cellPositions[cell][1] + wobble, cellWidth, cellHeight, x,
						0, image, screen);
				x += cellWidth;
			}
		} else if (layoutIndex == 4 && tick2 % 2 == 0) {
			fillScreen(screen, 16777215);
		}
		int allDone = 1;
		switch (layoutIndex) {
		case 0:
			for (int idx = 0; idx < cellCount; idx++) {
				cellPositions[idx][0] = moveToward(cellPositions[idx][0],
						cellPositions[idx][2], 4, 16, 24);
				if (cellPositions[idx][0] != cellPositions[idx][2]) {
					allDone = 0;
				}
			}
			// Every strip must sit exactly on its target before the next layout starts.
			if (allDone != 0) {
				setLayout();
			}
			break;
		case 1:
			if (tick2 > 24) {
				setLayout();
			}
			break;
		case 2:
			// Alternates between 2 and -2 each frame to shake the image; the offset is also
			// applied in later layouts.
			wobble = wobble == 2 ? -2 : 2;
			if (tick2 > 20) {
				setLayout();
			}
			break;
		case 3:
			for (int idx = 0; idx < cellCount; idx++) {
				cellPositions[idx][1] = moveToward(cellPositions[idx][1],
						cellPositions[idx][3], 4, 16, 24);
				if (cellPositions[idx][1] != cellPositions[idx][3]) {
					allDone = 0;
				}
			}
			if (allDone != 0) {
				// Advanced here without setLayout, whose cellCounts lookup has only four entries.
				layoutIndex++;
				tick2 = 0;
			}
			break;
		case 4:
			// Flashes white on even ticks, then advances the stage directly, with no fade.
			if (tick2 % 2 == 0) {
				fillScreen(screen, 16777215);
			}
			if (tick2 > 20) {
				advanceStage();
			}
			break;
		default:
			break;
		}
		tick2++;
	}

	public void computePositions() {
		bandHeight = viewHeight / 5;
		textTargetY = viewHeight - bandHeight - sprites.getImageHeight(13);
		subtextTargetY = viewHeight - sprites.getImageHeight(25);
		blinkCounter = 0;
		// Both captions start 50 steps above their targets, 150 and 100 pixels at speeds 3 and 2,
		// so they land on the same frame.
		textY = textTargetY - 50 * textSpeed;
		subtextY = subtextTargetY - 50 * subtextSpeed;
	}

	public void animateText() {
		int blinkColor = 0;
		if (textY == textTargetY) {
			// Once landed: white on even counts below blinkDelay, black at blinkDelay, white
			// after; at blinkDelay + 20, 36 by default, the black fade starts.
			if (blinkCounter < blinkDelay && blinkCounter % 2 == 0
					|| blinkCounter > blinkDelay) {
				blinkColor = 16777215;
			}
			blinkCounter++;
		}
		fillScreen(screen, blinkColor);
		sprites.drawIndexedAt(13, offsetX, textY, 17,
				screen);
		sprites.drawIndexedAt(25, offsetX, subtextY, 17,
				screen);
		textY += textSpeed;
		subtextY += subtextSpeed;
		if (textY > textTargetY) {
			textY = textTargetY;
		}
		if (subtextY > subtextTargetY) {
			subtextY = subtextTargetY;
		}
		int fillColor = 0;
		// Bands are painted after the captions so they cover any part passing through them.
		fillRect(screen, 0, 0, viewWidth, bandHeight,
				fillColor);
		fillRect(screen, 0, viewHeight - bandHeight,
				viewWidth, bandHeight, fillColor);
		if (blinkCounter == blinkDelay + 20) {
			setMode(0);
		}
	}

	public void initImages() {
		tick2 = 0;
		loadImages(0, 2, 3);
	}

	public void loadImages(int index, int firstId, int secondId) {
		images[index] = sprites.images[firstId];
		overlayImages[index] = sprites.images[secondId];
		imagePixels[index] = ImageLoader.getPixels(images[index]);
		overlayPixels[index] = ImageLoader
				.getPixels(overlayImages[index]);
		imageWidths[index] = images[index].getWidth();
		imageHeights[index] = images[index].getHeight();
		// Shift binds looser than subtraction, so this is (viewWidth - width) >> 1, centring the
		// image.
		imageXs[index] = viewWidth - imageWidths[index] >> 1;
		imageYs[index] = viewHeight - imageHeights[index] >> 1;
	}

	public void animateImage() {
		fillScreen(screen, 0);
		int spare0 = 0;
		int spare1 = 0;
		int phaseStep = tick2 % 3;
		int imgY = viewHeight - imageHeights[0] >> 1;
		int imgX = viewWidth - imageWidths[0] >> 1;
		// Ticks 0 to 9 show the base image, 10 to 69 blend it toward the overlay, and tick 70
		// starts the red fade while the overlay is shown.
		if (tick2 < 10) {
			ImageLoader.drawClippedImage(imgX,
					imgY, imageWidths[0], imageHeights[0], 0, 0, images[0],
					screen);
		} else if (tick2 < 70) {
			int pixelsY = viewHeight - imageHeights[0] >> 1;
			int pixelsX = viewWidth - imageWidths[0] >> 1;
			screen.drawRGB(imagePixels[0], 0, imageWidths[0],
					pixelsX, pixelsY, imageWidths[0],
					imageHeights[0], false);
			int length = imagePixels[0].length;
			for (int idx = 0; idx < length; idx++) {
				// The buffer is changed in place after drawing, so each frame shows one more blend
				// step than the last.
				imagePixels[0][idx] = blendColor(
						imagePixels[0][idx],
						overlayPixels[0][idx]);
			}
		} else {
			if (tick2 == 70) {
				setMode(1);
			}
			int overlayX = viewWidth - imageWidths[0] >> 1;
			int overlayY = viewHeight - imageHeights[0] >> 1;
			ImageLoader.drawImageFullClip(overlayImages[0], overlayX,
					overlayY, 20, screen);
		}
		int rowH = sprites.getImageHeight(14) / 3;
		int rowW = sprites.getImageWidth(14);
		// phaseStep / 2 is 1 only when phaseStep is 2, so the sprite alternates its top two of
		// three rows, holding the first for two frames.
		int srcY = phaseStep / 2 * rowH;
		int rowX = viewWidth - rowW >> 1;
		int rowY = viewHeight - rowH >> 1;
		sprites.drawIndexed(rowX, rowY, rowW, rowH, 0,
				srcY, 14, screen);
		tick2++;
	}

	public int blendColor(int color, int overlay) {
		int acc = 0;
		// Each channel moves toward the overlay's by moveToward with the same arguments; the alpha
		// of color is kept.
		int r1 = color >> 16 & 0xFF;
		int g1 = color >> 8 & 0xFF;
		int b1 = color & 0xFF;
		int alpha = color & 0xFF000000;
		int r2 = overlay >> 16 & 0xFF;
		int g2 = overlay >> 8 & 0xFF;
		int b2 = overlay & 0xFF;
		int stepSize = 1;
		int maxStep = 2;
		int rate = 2;
		int stepR = moveToward(r1, r2, rate, stepSize, maxStep);
		int stepG = moveToward(g1, g2, rate, stepSize, maxStep);
		int stepB = moveToward(b1, b2, rate, stepSize, maxStep);
		acc = (stepR << 16 | stepG << 8 | stepB) & 0xFFFFFF;
		return alpha | acc;
	}

	public void releaseResources() {
		mainView.resourceLoader.clearScene();
	}

	@Override
	public void onEnter() {
		// A press of 64 skips the intro straight to gameplay.
		if (GameCanvas.isPressed(64)) {
			finishScene();
		}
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
	public int[] getRoutes() {
		return itemIds;
	}

	@Override
	public void onTouch() {
		paintStage();
	}

	@Override
	public void onRender() {
	}
}
