/*
 * Player actor for a side-scrolling run. enter sets health, lanes and the starting mode from the
 * scene index; each update reads keys, steers, checks hazards and the exit, then steps timed
 * actions. Only mode 1 accepts steering; mode 2 locks input and ends the run once x passes the
 * view's right edge.
 */
package unnamed;

public class GameplayScreen extends Actor {

	public int mode;

	public int destX;

	public int destY;

	public int distance;

	public int frameCount;

	public int pauseCount;

	public boolean paused;

	public int dragDelta;

	public int deaths;

	public int penalties;

	public int combo;

	public int maxLanes;

	public GameplayScreen(SceneManager sceneManager) {
		super(sceneManager);
	}

	public void enter() {
		// Health and the run counters reset only on a first load, so re-entering a scene keeps
		// them.
		if (GameScene.isFirstLoad()) {
			maxHealth = 350;
			health = 350;
			GameScene.resetTimers();
			combo = 0;
			penalties = 0;
			deaths = 0;
			GameScene.elapsedTicks = 0;
		}
		// Scenes 45 and 47 get three lanes and wait in mode 0; others start in mode 1.
		if (SceneManager.getCurrentSceneIndex() == 45 || SceneManager.getCurrentSceneIndex() == 47) {
			maxLanes = 3;
		} else {
			maxLanes = 1;
		}
		flipHitBoxes();
		dragDelta = velX + 2;
		if (SceneManager.getCurrentSceneIndex() == 45) {
			showOptions();
		} else if (SceneManager.getCurrentSceneIndex() == 47) {
			showConfirm();
		} else {
			setMode(1);
		}
	}

	public void readInput() {
		upPressed = GameCanvas.isPressed(516);
		downPressed = GameCanvas.isPressed(32776);
		leftPressed = GameCanvas.isPressed(2049);
		rightPressed = GameCanvas.isPressed(8194);
		upHeld = GameCanvas.isHeld(516);
		downHeld = GameCanvas.isHeld(32776);
		leftHeld = GameCanvas.isHeld(2049);
		rightHeld = GameCanvas.isHeld(8194);
		applyMovement();
	}

	public boolean isLocked() {
		return (state == 6 || state == 7 || mode == 2);
	}

	public void update() {
		readInput();
		checkHazards();
		switch (state) {
		case 6:
			// State 6 waits until velY reaches 4, then halts all motion and asks the game scene to
			// reset.
			if (velY >= 4) {
				velY = accelY = 0;
				velX = accelX = 0;
				world.game.gameScene.resetState();
			}
			break;
		case 7:
		case 8:
			if (isStateFinished()) {
				setAction(nextState, true);
			}
			break;
		default:
			break;
		}
	}

	public void checkActions() {
		if (GameScene.isAttackPressed()) {
			setAction(7, true);
			combo++;
			GameScene.clearInput();
		} else if (GameScene.isSpecialPressed()) {
			setAction(8, true);
			changeTarget(null, 20);
			GameScene.clearInput();
		}
	}

	private void checkHazards() {
		// Any hazard tile under the actor forces state 6 unless it is in state 5.
		if (isHazardTile(TileMap.getTileType(x, y)) && state != 5) {
			setAction(6, true);
		}
		if (mode == 2 && x > TileMap.getViewRight()) {
			if (SceneManager.getCurrentSceneIndex() == 47) {
				GameScene.finishRunner(0);
			} else {
				GameScene.finishRunner(1);
			}
		}
	}

	public void applyMovement() {
		if (isNotReady() || isLocked()) {
			return;
		}
		switch (state) {
		case 0:
		case 1:
		case 3:
		case 4:
			if (upHeld || downHeld) {
				velY = (upHeld ? -4 : 4);
			} else {
				velY = 0;
			}
			if (SceneManager.isMonsterActive()) {
				// Right gives action 4, else a vertical key gives 1, else 0; holding left then
				// overrides with 0 and shifts x two pixels back per tick.
				setAction(rightHeld ? 4 : (upHeld || downHeld ? 1 : 0), false);
				if (leftHeld) {
					setAction(0, false);
					x -= 2;
				}
			}
			break;
		default:
			break;
		}
	}

	public boolean isNotReady() {
		return (mode != 1);
	}

	public void setMode(int newMode) {
		mode = newMode;
		switch (newMode) {
		case 1:
			// In scene 47, starting play queues entry 53 at the view centre in world coordinates
			// and zeroes distance.
			if (SceneManager.getCurrentSceneIndex() == 47) {
				SceneManager.enqueuePending(53, 0, TileMap.viewX + GameCanvas.centerX,
						TileMap.viewY + GameCanvas.centerY, false, tag);
				distance = 0;
			}
			break;
		case 2:
			setAction(4, true);
			break;
		default:
			break;
		}
	}

	public void resetCounters(int newDistance) {
		frameCount = 0;
		pauseCount = 0;
		distance = newDistance;
	}

	public void setTarget(int x, int y, int width, int height) {
		this.destX = x;
		this.destY = y;
	}

	public void togglePause() {
		paused = !paused;
	}

	public void moveScroll() {
		if (this.mode != 2) {
			TileMap.viewX += dragDelta;
			// Lower clamp first, upper second: with x 100, bounds[2] 40, bounds[0] 60 and
			// viewWidth 176, viewX stays within -36 to 160.
			if (TileMap.viewX < x + getScrollBounds()[2]
					- TileMap.viewWidth) {
				TileMap.viewX = x + getScrollBounds()[2]
						- TileMap.viewWidth;
			}
			if (TileMap.viewX > x + getScrollBounds()[0]) {
				TileMap.viewX = x + getScrollBounds()[0];
			}
		} else {
			TileMap.viewX += dragDelta >> 1;
		}
	}

	public void showOptions() {
		// Precedence makes y the map pixel height minus one tile height.
		SceneManager.enqueuePending(63, 7, x - 50, TileMap.getMapPixelHeight() - 1
				* TileMap.tileHeight, false, 889);
		SceneManager.enqueuePending(63, 8, x - 200, TileMap.getMapPixelHeight() - 1
				* TileMap.tileHeight, false, 890);
		setMode(0);
	}

	public void showConfirm() {
		SceneManager.enqueuePending(51, 0, x - 50, TileMap.getMapPixelHeight(),
				true, 891);
		setMode(0);
		paused = true;
	}

	public void onHit(int damage) {
		// A hit refills health instead of lowering it; the damage comes out of the player sprite's
		// gold and counts as a penalty.
		health = maxHealth;
		setAction(0, true);
		SceneManager.playerSprite.changeGoldBy(-damage);
		penalties++;
	}

	public int computeScore() {
		// Integer division drops partial seconds: combo 3, penalties 1, deaths 0 and elapsedTime
		// 45999 give 6500 + 600 - 300 - 450 = 6350, and any negative result becomes 0.
		int score = 6500 + 200 * combo - penalties * 300 - deaths * 5
				- GameScene.elapsedTime / 1000 * 10;
		if (score < 0) {
			score = 0;
		}
		return score;
	}
}
