/*
 * Scrolls a wrapped block of text up one pixel per frame over an optional picture, both chosen by
 * the current step: the text is string step + 174 and the picture comes from stateIds. Rows fade
 * with distance from the middle of the scroll area, and the scene advances once the last row
 * passes the top limit or key 32 is pressed.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class TitleScreen extends GameBase {

	private int step;

	/**
	 * setState copies the entry for a step into currentIds, which update loads and getRoutes
	 * returns.
	 */
	private int[] stateIds = { 69, 69, 59, 61, 62, 65, 63, 64, 66, 69, 67, 69,
			68, 60, 70 };

	private int[] currentIds = { 59 };

	Image sprite;

	int spriteWidth;

	int spriteHeight;

	int spriteY;

	int scrollY;

	int rowHeight;

	int topLimit;

	int bottomLimit;

	TextLayout itemList;

	GameCanvas mainView;

	public TitleScreen(GameCanvas mainView) {
		this.mainView = mainView;
		sprites = this.mainView.imageLoader;
		itemList = new TextLayout();
	}

	public void update() {
		sprite = sprites.images[currentIds[0]];
		spriteWidth = sprite.getWidth();
		spriteHeight = sprite.getHeight();
		spriteY = (offsetY - spriteHeight) >> 1;
		itemList
				.wrap(mainView.getString(step + 174), GameCanvas.smallFont, offsetX);
		scrollY = viewHeight - GameCanvas.smallFontHeight;
		rowHeight = GameCanvas.smallFontHeight + 2;
		topLimit = offsetY;
		bottomLimit = viewHeight - 20;
		GameBase.moveCursor(0, -1);
	}

	public void setState(int state) {
		step = state;
		currentIds[0] = stateIds[step];
	}

	public void drawScene() {
		fillScreen(screen, 0);
		if (step != 0 && sprite != null) {
			ImageLoader.drawImageFullClip(sprite, offsetX, spriteY,
					17, screen);
		}
		int range = bottomLimit - topLimit;
		resetClip(screen);
		int drawY = scrollY;
		int lineCount = itemList.getLineCount();
		int mid = (topLimit + bottomLimit) >> 1;
		int half = range >> 1;
		int quarter = range >> 2;
		for (int index = 0; index < lineCount; index++) {
			if (drawY < viewHeight
					&& drawY + GameCanvas.smallFontHeight > offsetY) {
				// rows fade to black as they move away from the middle of the scroll area
				int dist = clamp(Math.abs(mid - drawY), 0, half);
				int fade = clamp(half - dist, 0, quarter);
				// With range 100, half is 50 and quarter 25: a row 25 pixels from mid is white, 40
				// pixels gives fade 10 and shade 102, and 50 or more is black.
				int shade = (dist <= quarter ? 255 : fade * 255 / quarter);
				shade &= 0xFF;
				itemList.drawLine(index, screen, offsetX, drawY, (shade << 16) | (shade << 8) | shade,
						17);
			}
			drawY += rowHeight;
		}

		// After the loop drawY is one row below the last line, so this holds once that line's y is
		// above topLimit.
		if (drawY < topLimit + rowHeight) {
			advance();
		}

		scrollY--;
	}

	public void advance() {
		sprite = null;
		// Step 0 moves to step 1 and switches this scene to itself, step 1 opens menu 0, step 14
		// goes to gameplay, and any other step resets the game scene.
		switch (step) {
		case 0:
			setState(1);
			mainView.switchScene(this, this, false);
			break;
		case 1:
			mainView.gameScene.showMenu(0);
			break;
		case 14:
			mainView.switchScene(this, mainView.gameplayScene, false);
			break;
		default:
			mainView.gameScene.reset();
			break;
		}
	}

	@Override
	public void onEnter() {
		if (GameCanvas.isPressed(32)) {
			advance();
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
	public void onTouch() {
		drawScene();
	}

	@Override
	public void onRender() {
	}

	@Override
	public int[] getRoutes() {
		return currentIds;
	}
}
