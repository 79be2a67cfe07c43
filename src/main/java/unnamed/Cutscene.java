/*
 * Plays scripted cutscenes: each row of script is a byte-code program that a cutscene id selects,
 * and readNext() walks it with the shared cursor. startScene() creates the animation actor and
 * runs the first opcode. draw() then advances the actor one frame at a time and reads the next
 * opcode when it finishes. Opcode 0 shows the next actor frame, 1 shows the text id that follows
 * it, and 2 reads three more values (kind, repeat flag, action) for init(). render() then plays a
 * fade or letterbox transition whose phase counter ends by calling runAction().
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Cutscene extends DrawUtil {
	
	public static final int CUTSCENE_TYPE_SLIDE = 0;
	public static final int CUTSCENE_TYPE_ANIMATION = 1;
	
	public static final int ACTION_NEXT_SCENE = 1;
	public static final int ACTION_LOAD_SCENE = 2;
	public static final int ACTION_FROZEN_OFF = 7;
	public static final int ACTION_STARTUP_MESSAGE = 8;
	public static final int ACTION_MENU_RESET = 5;
	public static final int ACTION_CUTSCENE_ANIMATION = 0;
		
	/**
	 * Indexed by cutscene id; frameId() returns the entry that startScene() passes to createActor.
	 */
	public static final int[] frameIds = new int[]{ 43, 44, 45, 46, 46, 47, 48, 47, 68, 69, 70, 49, 50, 71};
	// command script per cutscene, consumed one value at a time by readNext()
	public int[][] script = {
		{0, 1, 5, 0, 2, 1, 0, 0},
		{0, 1, 6, 2, 0, 1, 2},
		{2, 1, 0, 4, 1, 7, 0, 1, 8, 0, 1, 9, 2, 0, 1, 8},
		{0, 1, 10, 2, 0, 1, 2},
		{0, 1, 30, 2, 0, 1, 6},
		{2, 1, 0, 3, 1, 40, 0, 2, 1, 0, 7},
		{0, 1, 47, 0, 0, 1, 48, 0, 0, 1, 49, 0, 1, 50, 2, 0, 1, 6},
		{0, 0, 2, 1, 1, 2},
		{0, 1, 63, 2, 1, 1, 2},
		{0, 1, 64, 0, 1, 65, 2, 1, 1, 2},
		{0, 1, 66, 0, 1, 67, 1, 68, 2, 0, 1, 6},
		{0, 0, 1, 75, 2, 0, 1, 6},
		{0, 1, 76, 0, 2, 0, 1, 7},
		{0, 1, 84, 0, 1, 85, 0, 1, 86, 0, 1, 87, 0, 0, 1, 88, 0, 1, 89, 0, 2, 0, 1, 2},
	};
	
	GameCanvas canvas;
	
	public Actor animation;

	/**
	 * Static, so every instance and other classes see the same flag.
	 */
	public static boolean active = false;
	public boolean animDone;
	public boolean pendingStep;
	public int originX;
	public int originY;
	public int frameCount;
	public int cursor;
	public int step;
	public int sceneId;
	public boolean visible;
	public int scrollY;
	public int phase;
	public boolean repeat;
	public int scrollTarget;
	public int action;
	public int frameIndex;
	public int kind;
	public boolean scripted;
	public Cutscene(GameCanvas canvas) {
		this.canvas = canvas;
	}
	
	/**
	 * Maps the current scene index to a cutscene id and starts it; returns false for scenes
	 * without a cutscene.
	 */
	public boolean startForCurrentScene() {
		switch(SceneManager.getCurrentSceneIndex()) {
			case 1:
				startScene(0);
				return true;
				
			case 3:
				startScene(1);
				return true;
				
			case 24:
				startScene(6);
				return true;
				
			case 31:
				startScene(7);
				return true;
				
			case 35:
				startScene(8);
				return true;
				
			case 40:
				startScene(9);
				return true;
				
			case 42:
				startScene(10);
				return true;
				
			case 50:
				startScene(11);
				return true;
			
			case 51:
				startScene(12);
				return true;
				
			case 59:
				startScene(13);
				return true;
		}
		
		return false;
	}

	public void startScene(int id) {
		active = true;
		visible = true;
		sceneId = id;
		originX = GameCanvas.centerX;
		originY = (GameCanvas.screenHeight - 160);
		animDone = false;
		pendingStep = true;
		animation = canvas.resourceLoader.createSpriteUnlinked(frameId(id), 0, originX, originY, false, -1);
		frameCount = animation.getFrameSet().frameCount;
		if (SceneManager.sprites[0] == SceneManager.playerSprite) {
			canvas.gameScene.lockPlayer();
		}
		// Both start at -1, so the first readNext() reads index 0 and the first nextStep() shows
		// frame 0.
		step = -1;
		cursor = -1;
		int n = readNext();
		dispatch(n);
		// A script that opens with 2 goes straight to a transition: dispatch has already read
		// kind, repeat and action, so the actor stays hidden.
		if (n == ACTION_LOAD_SCENE) {
			visible = false;
			step = 0;
		}
		canvas.gameScene.enterCutscene();
		canvas.gameScene.hideHud();
		GameScene.prepareCutscene();
		if (id == 3) {
			canvas.gameScene.weather.resetMode();
		}
		SceneManager.playerSprite.setAction(0, true);
		GameBase.moveCursor(-1, 5);
	}

	public void stopScene() {
		active = false;
		if (animation != null) {
			animation.isDone = true;
			animation = null;
		}
		canvas.gameScene.exitCutscene();
		canvas.gameScene.showHud();
		GameBase.moveCursor(-1, 3);
	}
	
	/**
	 * Skipping sets cursor to length-4 so beginScript() reads the last three values as kind,
	 * repeat and action. The backward scan takes the value after the last 1 at or before that
	 * index. For script[1] (length 7) it reads 0, 1, 2 and sets nextSceneId to script[1][2] = 6.
	 */
	public void loadTarget() {
		cursor = (script[sceneId].length - 4);
		for (int i = cursor; i >= 0; i--) {
			if (script[sceneId][i] == ACTION_NEXT_SCENE) {
				GameScene.nextSceneId = script[sceneId][i + 1];
				break;
			}
		}
		beginScript();
	}

	/**
	 * Input is read only while no transition is running (phase 0).
	 */
	public void update() {
		if (!isBusy()) {
			if (GameCanvas.isPressed(64)) {
				loadTarget();
			} else { 
				if (GameScene.skipRequested) {
					canvas.gameScene.dialogPlayer.skipToEnd();
				}
			}
		}
	}

	/**
	 * Scene 11 fires its event before leaving step 0, and scene 13 before leaving step 4. Steps
	 * past the actor's frame count keep counting but no longer change the frame.
	 */
	public void nextStep() {
		animDone = false;
		pendingStep = true;
		visible = true;
		switch(sceneId) {
			case 11:
				if (step == 0) {
					canvas.gameScene.triggerEvent();
				}
				break;
			case 13:
				if (step == 4) {
					canvas.gameScene.triggerEvent();
				}
				break;
		}
		step++;
		if (step < frameCount) {
			animation.setAction(step, true);
		}
	}

	public void applyNext() {
		int nextVal = readNext();
		canvas.gameScene.showText(nextVal);
	}

	/**
	 * A negative value means the script is exhausted. Values other than 0, 1 and 2 are ignored
	 * here.
	 */
	public void dispatch(int n) {
		if (n < 0) {
			stopScene();
			return;
		}
		switch(n) {
		case ACTION_CUTSCENE_ANIMATION:
			nextStep();
			break;
		case ACTION_NEXT_SCENE:
			applyNext();
			break;
		case ACTION_LOAD_SCENE:
			beginScript();
			break;
		}
	}

	public void draw(Graphics g) {
		if (!visible) {
			return;
		}
		if (sceneId == 3 || sceneId == 4) {
			fillScreen(g, 0);
		}
		animation.drawSimple(g, originX, originY);
		// pendingStep is cleared before dispatching so that a nextStep() inside dispatch can set
		// it again and start the next frame wait.
		if (pendingStep && !GameScene.paused) {
			if (animDone == false) {
				animDone = animation.advanceFrameOnce();
				if (animDone) {
					int n = readNext();
					pendingStep = false;
					dispatch(n);
				}
			}
		}
	}

	/**
	 * cursor keeps growing past the end, so every later call also returns -1.
	 */
	public int readNext() {
		cursor++;
		if (cursor >= script[sceneId].length) {
			return -1;
		}
		return script[sceneId][cursor];
	}

	public void beginScript() {
		init(true, 0, 0);
	}
	
	/**
	 * In scripted mode the next three script values are consumed. A repeat value of 0 means the
	 * transition plays back out after the action, and pendingStep is cleared so draw() stops
	 * reading opcodes.
	 */
	public void init(boolean scripted, int action, int kind) {
		scrollY = 0;
		phase = 1;
		scrollTarget = GameCanvas.centerY;
		frameIndex = 0;
		this.scripted = scripted;
		if (scripted) {
			this.kind = readNext();
			repeat = (readNext() == 0);
			this.action = readNext();
			pendingStep = false;
		} else {
			this.action = action;
			this.kind = kind;
		}
	}

	public int frameId(int id) {
		if (id < 0 || id >= frameIds.length) {
			return -1;
		}
		return frameIds[id];
	}

	public void pause() {
		phase = 0;
	}

	/**
	 * Unlike pause(), this also runs the end action, which only does something for action 0.
	 */
	public void finish() {
		phase = 0;
		runEndAction();
	}

	/**
	 * Unscripted transitions only react to action 5.
	 */
	public void runAction() {
		if (scripted == false) {
			switch(action) {
			case ACTION_MENU_RESET:
				canvas.gameScene.showHud();
				finish();
				break;
			}
			return;
		}
		// Once the script's last value has been read, the cutscene is torn down before the action
		// runs, but the action still runs afterwards.
		if (cursor >= script[sceneId].length - 1) {
			stopScene();
		}
		visible = true;
		switch (action) {
			case ACTION_CUTSCENE_ANIMATION: {
				if (SceneManager.sprites[0] == SceneManager.playerSprite) {
					canvas.gameScene.unlockPlayer();
				}
				break;
			}
	
			case ACTION_NEXT_SCENE: { // 1: start the following cutscene
				startScene(sceneId + 1);
				break;
			}
	
			case ACTION_LOAD_SCENE: {
				canvas.gameScene.resumeGame();
				finish();
				break;
			}
	
			case 3: { // 3: go to next
				nextStep();
				break;
			}
	
			case 4: { // 4: skip one value, then apply the next one
				readNext();
				applyNext();
				break;
			}
	
			case 6: {
				switch(sceneId) {
					case 10:
						canvas.gameScene.setStage(9);
						break;
					case 11:
						canvas.gameScene.setStage(12);
						break;
							
					case 4:
						canvas.gameScene.setStage(5);
						break;
						
					case 6:
						canvas.gameScene.resumeGame();
						break;
				}
				break;
			}
	
			case ACTION_FROZEN_OFF: {
				canvas.gameScene.unlockPlayer();
				switch(sceneId) {
					case 5:
						PlayerSprite.freezeAll(0);
						break;
					case 12:
						canvas.gameScene.showText(77);
						break;
				}
				break;
			}
	
			case ACTION_STARTUP_MESSAGE: {
				GameScene.setState(0);
				break;
			}
		}
	}

	public void runEndAction() {
		switch(action) {
		case 0:
			canvas.gameScene.endTransition();
			break;
		}
	}

	public boolean isBusy() {
		return phase != 0;
	}

	/**
	 * phase 1 plays in, phase 2 runs the action once, phase 3 plays back out; finish() sets phase
	 * 0.
	 */
	public void render(Graphics g) {
		if (phase > 0) {
			switch(kind) {
			case CUTSCENE_TYPE_SLIDE:
				// frameIndex 0..15 picks the fade image. At 16 (phase 2) the screen is plain
				// black, and phase 3 counts back from 16 to -1.
				if (frameIndex >= 0 && frameIndex < 16) {
					ImageLoader.drawAlphaTiled(g, canvas.normalImages, frameIndex, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				} else {
					fillScreen(g, 0);
				}
				if (phase == 1) {
					frameIndex++;
					if (frameIndex >= 16) {
						phase++;
					}
				} else if (phase == 2) {
					runAction();
					if (repeat) {
						phase++;
					} else {
						finish();
					}
				} else {
					frameIndex--;
					if (frameIndex < 0) {
						finish();
					}
				}
				break;
			case CUTSCENE_TYPE_ANIMATION:
				resetClip(g);
				// Letterbox bars of height scrollY close from the top and bottom, each with a
				// 2-pixel grey edge toward the middle.
				fillRect(g, 0, 0, GameCanvas.screenWidth, scrollY, 0);
				fillRect(g, 0, scrollY - 2, GameCanvas.screenWidth, 2, 0x555555);
				int y = (GameCanvas.screenHeight - scrollY);
				fillRect(g, 0, y, GameCanvas.screenWidth, scrollY, 0);
				fillRect(g, 0, y, GameCanvas.screenWidth, 2, 0x555555);
				// Phase changes are checked before scrollY moves, so each phase lasts at least one
				// frame at the target. With repeat, the target drops to 0 to reopen the bars.
				if (scrollY == scrollTarget) {
					if (phase == 1) {
						phase++;
					} else if (phase == 2) {
						runAction();
						if (repeat) {
							phase++;
							scrollTarget = 0;
						} else {
							finish();
						}
					} else {
						finish();
					}
				}
				if (!GameScene.paused) {
					scrollY = moveToward(scrollY, scrollTarget, 3, 8, 24);
				}
				break;
			}
		}
	}

	/**
	 * Called from outside to continue the script, for example after text from opcode 1.
	 */
	public void advanceScript() {
		int n = readNext();
		if (n < 0) {
			stopScene();
			return;
		}
		dispatch(n);
	}
}
