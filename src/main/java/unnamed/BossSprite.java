/*
 * Runs a player-steered actor. Each update samples the direction keys into pressed and held flags,
 * then handleInput steps a state counter between 0 and 3 by facing and held keys. processCollision
 * then drains timeLeft and reacts to the tile under the actor. setMode changes the camera limit
 * and can queue scene entities, reset restores the counters, and getScore turns those counters
 * into a points total. The actor shares TileMap and GameScene statics with other code, so reset
 * also clears TileMap.buffered and the GameScene timers.
 */
package unnamed;

public class BossSprite extends Actor {

    public int mode;
    public int subStep;
    public int phase;
    public int delay;
    public int holdTime;
    public int repeatCount;
    public int originX;
    public int originY;
    public int endX;
    /**
     * Starts at 100 while the other bounds start at 0; setBounds overwrites all four.
     */
    public int endY = 100;
    public int angle;
    /**
     * Counts handleInput calls made while a direction is held; setState zeroes it, which restarts
     * the throttle after every state change.
     */
    private int tickCounter;
    public boolean inputBuffered;
    public int timeLeft;
    public int combo;
    public int kills;
    public int coins;
    public int gems;
    public static int baseSpeed = 20;
    boolean canMove = true;
    boolean canShowHint = true;
    public boolean visible = true;

    public BossSprite(SceneManager sceneManager) {
        super(sceneManager);
    }

    /**
     * Resets all state fields.
     */
    public void reset() {
        TileMap.buffered = false;
        this.inputBuffered = false;
        visible = true;
        canShowHint = true;
        canMove = true;
        angle = 360;
        setMode(0);
        // Time budget of four map heights plus 100 tile widths, e.g. a 480-pixel map with 16-pixel
        // tiles gives 1920 + 1600 = 3520; processCollision drains it and onHit refills it.
        timeLeft = 4 * TileMap.getMapPixelHeight() + TileMap.tileWidth * 100;
        GameScene.resetTimers();
        gems = 0;
        coins = 0;
        kills = 0;
        combo = 0;
    }

    public void initInput() {
        // Must run before handleInput, which reads these eight flags; pressed is the edge of a key
        // press and held is its level.
        upPressed = GameCanvas.isPressed(516);
        downPressed = GameCanvas.isPressed(32776);
        leftPressed = GameCanvas.isPressed(2049);
        rightPressed = GameCanvas.isPressed(8194);
        upHeld = GameCanvas.isHeld(516);
        downHeld = GameCanvas.isHeld(32776);
        leftHeld = GameCanvas.isHeld(2049);
        rightHeld = GameCanvas.isHeld(8194);
        handleInput();
    }

    public void update() {
        initInput();
        processCollision();

        // Angle is set to 0 when handleInput releases, then climbs 8 per tick, so 45 ticks later
        // it reaches 360 and sprite layer 4 is shown again, which makes isHeld true.
        if (angle < 360) {
            angle += 8;
            if (angle >= 360) {
                angle = 360;
                setSpriteVisible(4, true);
            }
        }
    }

    public void render() {
        // Queues entity 30 on the side of the map away from the actor: with a 600-pixel-wide map
        // and x 400 (right half) it goes at x 200, otherwise at x 400, at the bottom of the
        // view. It then switches the boss to mode 1, shows message 14 and pauses the game.
        SceneManager.enqueuePending(30, 0,
                x > TileMap.mapPixelWidth / 2 ? TileMap.mapPixelWidth / 3 : TileMap.mapPixelWidth * 2 / 3,
                TileMap.viewY + TileMap.viewHeight, false, 888);
        SceneManager.bossSprite.setMode(1);
        world.game.gameScene.showMessage(14);
        GameScene.pauseGame();
    }

    public void setMode(int m) {
        // Every mode change clears phase and forces state 0 before the mode-specific work below.
        this.mode = m;
        this.phase = 0;
        setAction(0, true);

        switch (this.mode) {
            case 0:
                this.subStep = 0;
                break;
            case 1:
                setSpriteVisible(4, true);
                // Camera limit at seven eighths of the screen height, e.g. 320 - 40 = 280.
                TileMap.setCameraLimitY(GameCanvas.screenHeight - (GameCanvas.screenHeight >> 3));
                break;
            case 2:
                TileMap.setCameraLimitY(GameCanvas.centerY + (GameCanvas.screenHeight >> 3));
                break;
            case 3:
                // subStep cycles 0, 1, 2, so entity 53 is queued at the view centre only on every
                // third entry into mode 3.
                this.subStep = (this.subStep + 1) % 3;
                if (this.subStep == 2) {
                    SceneManager.enqueuePending(53, 0, TileMap.viewX + GameCanvas.centerX,
                            TileMap.viewY + GameCanvas.centerY, false, this.tag);
                    this.delay = 0;
                }
                break;
            default:
                break;
        }
    }

    public void setBounds(int originX, int originY, int endX, int endY) {
        this.originX = originX;
        this.originY = originY;
        this.endX = endX;
        this.endY = endY;
    }

    public void setTimer(int n) {
        // Loading a new delay also clears holdTime and repeatCount.
        this.holdTime = 0;
        this.repeatCount = 0;
        this.delay = n;
    }

    public int getMode() {
        return this.mode;
    }

    public boolean isHeld() {
        return hasSprite(4);
    }

    public boolean isActive() {
        // Any mode other than 0 or 3 counts as active and blocks handleInput.
        return this.mode != 0 && this.mode != 3;
    }

    public int getOffset() {
        int result;
        // On the frame that is frameTotal minus readValue(1, 1) it uses the previous frame and drops
        // the tick jitter. Example: frame 2, tick 4, baseOffset 0 on another frame gives (-6 + 1)
        // * 3 = -15.
        if (this.frame == this.frameTotal - readValue(1, 1)) {
            result = -(this.frame - 1) * 3 - this.baseOffset;
        } else {
            result = -this.frame * 3 + this.frameTick % 3 - this.baseOffset;
        }
        return result * 3;
    }

    public void handleInput() {
        if (GameScene.isInputHeld()) return;
        if (isActive()) return;

        if (GameCanvas.isPressed(128)) {
            setSpriteVisible(2, !hasSprite(2));
        } else if (GameCanvas.isPressed(4112) && isHeld() && this.state <= 3) {
            SceneManager.enqueuePending(55, this.state, x, y, isFacingLeft(), this.tag);
            setSpriteVisible(4, false);
            this.angle = 0;
            this.visible = false;
        }

        if (this.leftPressed || this.rightPressed) {
            // inputBuffered copies TileMap.buffered only on the press edge of left or right, so it
            // keeps its value while the key is held.
            if (TileMap.buffered) {
                this.inputBuffered = true;
            } else {
                this.inputBuffered = false;
            }
        }

        // while a direction is held, react only every third tick
        if (this.leftHeld || this.rightHeld) {
            // After setState zeroes the counter, the first two held ticks return here; from the
            // third on, the switch runs every tick until the next setState.
            if (++this.tickCounter <= 2) return;
        }

        int newState = this.state;
        switch (this.state) {
            case 0:
                if (this.leftHeld || this.rightHeld) {
                    setFacingLeft(this.leftHeld);
                    setState(this.state + 1, true);
                }
                break;
            case 1:
            case 2:
            case 3:
                // Drops one state when the key matching the facing is not held, including when
                // only the opposite key is held. Steps up to at most 3 only once frame is
                // past 1.
                if ((!this.leftHeld && isFacingLeft()) || (!this.rightHeld && !isFacingLeft())) {
                    newState--;
                    setState(newState, true);
                    moveTowardInput();
                } else if ((this.leftHeld || this.rightHeld) && this.state < 3 && frame > 1) {
                    setFacingLeft(this.leftHeld);
                    setState(this.state + 1, true);
                }
                break;
            default:
                break;
        }
    }

    private void processCollision() {
        if (TileMap.getAnimCycle() < 4) {
            // Drains tileHeight / 2 per tick with integer division, e.g. 12 for 24-pixel tiles,
            // but only while animCycle is below 4.
            int step = 12 * TileMap.tileHeight / 24;
            timeLeft -= step;
            // The round ends with code 2 once timeLeft falls to (3 - cycle) map heights plus y;
            // the return skips the tile checks for that tick.
            if (timeLeft <= (3 - TileMap.getAnimCycle()) * TileMap.getMapPixelHeight() + y) {
                GameScene.endRound(2);
                return;
            }
        }

        if (!isReady()) return;
        int tile = TileMap.getTileType(x, y);

        // The layout is notified on every tick spent on tile 2, while the hint and pause happen
        // only once per reset because canShowHint stays false.
        if (tile == 2) {
            world.game.tileMap.enableBuffer();
            if (canShowHint) {
                canShowHint = false;
                world.game.gameScene.showMessage(12);
                        GameScene.pauseGame();
            }
        } else if (tile == 3) {
            world.game.tileMap.disableBuffer();
        }
    }

    public void setState(int state, boolean force) {
        this.tickCounter = 0;
        setAction(state, force);
    }

    public void onIdle() {
    }

    public void moveTowardInput() {
        // Clamps velX to -1..1 and passes that value with the opposite sign, e.g. velX 5 gives
        // applyMotion(1, -1) and velX 0 gives (0, 0).
        int dir = velX;
        if (dir > 1) {
            dir = 1;
        } else if (dir < -1) {
            dir = -1;
        }
        applyMotion(dir, dir == 0 ? 0 : (dir > 0 ? -1 : 1));
    }

    public void onHit(int hitCount) {
        // Restores full health, hides sprite 1, adds 100 tile widths back to timeLeft, forces
        // state 0 and subtracts hitCount from the player sprite's count.
        health = maxHealth;
        setSpriteVisible(1, false);
        timeLeft += 100 * TileMap.tileWidth;
        setAction(0, true);
        SceneManager.playerSprite.changeGoldBy(-hitCount);
        kills++;
    }

    public int getScore() {
        // Seconds are truncated before the *5. Example: 10 coins, 2 gems, 1 kill, combo 5 and
        // 61500 ms give 4500 - 200 - 80 - 300 - 15 - 305 = 3600; a negative result is clamped to
        // 0.
        int score = 4500 - coins * 20 - gems * 40 - kills * 300 - combo * 3 - GameScene.elapsedTime / 1000 * 5;
        if (score < 0) {
            score = 0;
        }
        return score;
    }

    private boolean isReady() {
        // Tile reactions run only in animation cycles 1, 3 and 4.
        if (TileMap.animCycle != 1 && TileMap.animCycle != 3 && TileMap.animCycle != 4) {
            return false;
        }
        return true;
    }
}
