/*
 * Runs one game object per instance: it is set up from a scene record or spawned at runtime,
 * advanced once per tick through updateFrame, and then released back to SceneManager. Each tick
 * calls the subclass update, the kind-specific logic, physics and animation, in that order.
 * Animation data comes from the kind's SpriteFrames, where each action is a list of (record,
 * ticks) steps plus 7 signed parameter bytes: end mode or next action, damage, speed, jump speed
 * and depth acceleration. Enemies, pickups and props talk to the player through PlayerSprite
 * methods and through static fields such as selectedTarget, grabbedTarget, nearTarget and
 * challenger, and SceneManager.sprites[0] is taken as the main actor. x and y are the feet, while
 * targetY is the ground line, and y above it means airborne.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** 角色基类：动画、运动、场景物体，以及敌人、道具、投射物等普通角色的行为 */
public class Actor {

    // 敌人动作编号（种类 2..8）
    public static final int A_IDLE = 0;
    public static final int A_WALK = 1;
    public static final int A_ATTACK = 2;
    public static final int A_HURT = 3;
    public static final int A_DOWN = 4;
    public static final int A_GETUP = 5;
    public static final int A_DEAD = 6;
    public static final int A_HELD = 7;
    public static final int A_THROWN = 8;
    public static final int A_GRAB = 9;

    // 动作结束方式（动作参数 0）
    static final int END_LOOP = 255;
    /**
     * Any smaller end value is the index of the action to start next; see setAction.
     */
    static final int END_HOLD = 254;

    // 动态创建的角色没有场景物体
    public static final int NO_SCENE = 9999;

    /**
     * Example: a jump of -7 rises 7, 6, ... 1 px (28 px in all) before the actor falls.
     */
    static final int GRAVITY = 1;
    static final int MAX_FALL = 12;
    static final int DEFAULT_SPEED = 3;
    static final int DEFAULT_HEALTH = 100;
    // 敌人出手距离
    static final int REACH = 24;
    // 玩家方投射物的阵营
    static final int TEAM_PLAYER = 3;

    public SceneManager world;

    // 种类，同时是动画编号
    public int kind;

    // 在 SceneManager.sprites 中的下标
    public short slot;

    // 场景物体下标，NO_SCENE 表示动态创建
    public int sceneIndex = NO_SCENE;

    // 分组号，由生成者传给子角色
    public int tag;

    // 变体：玩家为人物形态，敌人为场景参数 0
    public byte heroType;

    // 0 普通，1 不追击，2 霸体
    public int team;

    // 脚下的位置
    public int x;
    public int y;

    /** 地面线（纵深）：站在地上时等于 y，y != targetY 表示在空中 */
    public int targetY;

    /**
     * velX and velY move the actor every tick with no friction; accelX changes velX through
     * accelerate, and accelY is added to velY every tick.
     */
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;

    /** 跳跃/下落的竖直速度，负数向上 */
    public int jumpVelY;

    // 当前动作、动作结束后的动作
    public int state;
    public int nextState;

    // 最后一次攻击本角色时攻击者的动作
    public int prevAction;

    // 动作内的步、步内的计时、步数
    public int frame;
    public int frameTick;
    public int frameTotal;

    public int baseOffset;

    // 在当前动作中经过的帧数
    public int idleTicks;

    public int hitCounter;
    public int hitStartFrame;
    public int hitEndFrame;

    // 当前帧的受击框、身体框、攻击框 {左,上,右,下}，已按朝向镜像
    public int[] hitBox = new int[4];
    /**
     * getLeft, getRight and updatePickup also use this box as the body's width.
     */
    public int[] attackBox = new int[4];
    public int[] strikeBox = new int[4];

    /** 手的位置 {dx,dy}，已按朝向镜像；(0,0) 表示没有 */
    public int[] attackOffset = new int[2];

    /** 各图层的图片号，-1 表示隐藏 */
    public short[] sprites;

    // 影子的图片号（ImageLoader 5），-1 表示没有
    public int shadowImage = -1;

    public int health;
    public int maxHealth;

    // 当前动作的攻击力
    public int damage;

    // 攻击命中
    public boolean actionPending;

    // 最后一次攻击本角色的角色
    public Actor attackedTarget;

    /**
     * While this is true, think keeps the enemy idle; setPose 6 sets it, and hits and other poses
     * clear it.
     */
    public boolean chasing;
    public boolean isStunned;
    public boolean isDelayed;

    // 被玩家举着（可搬运物体）
    public boolean held;

    // 被玩家冲刺锁定
    public boolean captured;

    public boolean released;

    // 标记回收
    public boolean isDone;

    public boolean isHidden;

    // 按键
    public boolean up, down, left, right;
    public boolean upHeld, downHeld, leftHeld, rightHeld;
    public boolean upPressed, downPressed, leftPressed, rightPressed;

    private boolean facingLeft;

    // 本帧落地
    private boolean landed;

    // 停在最后一帧的动作已放完
    private boolean finished;

    // 本帧刚切换动作，动画不前进
    private boolean actionStarted;

    // 上一帧结束时的 y 和地面线，用来识别直接写入的 y
    private int lastY;
    /**
     * applyPhysics compares these with the current values to spot a y written directly by other
     * code.
     */
    private int lastTargetY;

    // 跟随持有者期间不做物理
    private int followTicks;

    // 敌人出手冷却、死亡后的计时
    private int aiTimer;

    // 本动作已打中过
    private boolean struck;

    // 已尝试过挑战玩家
    private boolean challengeTried;

    // 不受撞击的剩余帧数
    private int guardTicks;

    /**
     * slot stays 0 until other code assigns it, and slot 0 is treated as the main actor
     * throughout.
     */
    public Actor(SceneManager world) {
        this.world = world;
    }

    // ---------------------------------------------------------------- 生成与回收

    /**
     * 动态创建：种类、动作、位置、朝向、分组号
     */
    public void init(int kind, int action, int x, int y, boolean facingLeft, int tag) {
        // setup runs first so that setAction reads the new kind's frame set.
        setup(kind, x, y, facingLeft);
        this.tag = tag;
        setAction(action, true);
    }

    /**
     * 从场景物体记录创建（off 指向记录的长度字段）
     */
    public void loadState(byte[] data, int off) {
        int flags = data[off + 4];
        // The kind is read unsigned from +2, x from +5 and y from +7, and bit 0 of the flags means
        // facing left.
        setup(data[off + 2] & 0xFF, GameCanvas.readSignedShortAt(data, off + 5),
                GameCanvas.readSignedShortAt(data, off + 7), (flags & 1) != 0);
        tag = data[off + 9] & 0xFF;

        // Only kinds 2..8 read their parameters. Example: p2 = 15 gives 150 health, and p2 = 0
        // falls back to 100.
        if (isFighterKind()) {
            heroType = (byte) readValue(0, 1);
            team = readValue(1, 1);
            int hp = readValue(2, 1) * 10;
            maxHealth = health = hp > 0 ? hp : DEFAULT_HEALTH;
        }

        // state is -1 after setup, so this always starts the recorded action.
        setAction(data[off + 3] & 0xFF, true);
    }

    /**
     * 回收时写回场景记录：位置、朝向，死亡或被拿走后不再出现
     */
    public void saveState(byte[] data, int off) {
        // dx is taken before x is overwritten so the activation rect moves by the same amount.
        // Example: saved x 220 and current x 260 move the left edge from 196 to 236.
        int dx = x - GameCanvas.readSignedShortAt(data, off + 5);
        writeShort(data, off + 5, x);
        // 爬楼每一圈把精灵下移一个地图高：记录存的是地图里的位置
        writeShort(data, off + 7, SceneManager.isBossState() ? targetY % TileMap.getMapPixelHeight() : targetY);
        // 激活区域跟着移动
        writeShort(data, off + 10, GameCanvas.readSignedShortAt(data, off + 10) + dx);
        writeShort(data, off + 14, GameCanvas.readSignedShortAt(data, off + 14) + dx);

        int flags = data[off + 4] & ~1;
        if (facingLeft) {
            flags |= 1;
        }
        // && binds tighter than ||, so the test is: done, or a fighter that is dead or out of
        // health. Clearing flag 16 keeps the object from coming back.
        if (isDone || isFighterKind() && (state == A_DEAD || health <= 0)) {
            flags &= ~16;
        }
        data[off + 4] = (byte) flags;
    }

    private static void writeShort(byte[] data, int pos, int v) {
        // The value is written big-endian and only its low 16 bits are kept.
        data[pos] = (byte) (v >> 8);
        data[pos + 1] = (byte) v;
    }

    /**
     * 场景记录的参数 i（记录的 +19 起）
     */
    public int readValue(int i, int size) {
        // Dynamically spawned actors read 0 for every parameter.
        if (sceneIndex == NO_SCENE) {
            return 0;
        }
        return SceneManager.readSceneValue(sceneIndex, 19 + i, size);
    }

    private void setup(int kind, int x, int y, boolean facingLeft) {
        int oldKind = this.kind;
        this.kind = kind;
        this.x = x;
        this.y = y;
        // Setting the previous-tick values to y keeps applyPhysics from taking the spawn position
        // as a direct write.
        targetY = lastY = lastTargetY = y;
        this.facingLeft = facingLeft;
        velX = velY = accelX = accelY = jumpVelY = 0;
        isDone = isHidden = held = captured = released = chasing = isStunned = false;
        attackedTarget = null;
        followTicks = aiTimer = guardTicks = 0;
        challengeTried = false;
        // -1 is outside every action table, so param returns 0 until setAction runs.
        state = -1;
        // 站在地上的种类有影子
        shadowImage = kind >= 1 && kind <= 8 || kind == 38 || kind == 39 || kind == 62 ? 5 : -1;

        SpriteFrames fs = getFrameSet();
        // 主角色保留自己的图层显示（PlayerSprite.setHero 管理）
        boolean keep = slot == 0 && oldKind == kind && sprites != null && fs != null && sprites.length == fs.tileIds.length;
        if (!keep) {
            // A private copy lets setSpriteVisible hide layers without touching the frame set's
            // tileIds; with no frame set, no layer exists.
            sprites = fs != null ? copy(fs.tileIds) : new short[0];
        }
        if (kind == 29) {
            // 开场动画的图层 1..3 逐个显示
            for (int l = 1; l <= 3; l++) {
                setSpriteVisible(l, false);
            }
        }
        // The main actor keeps heroType, team and health across setup; loadState can still
        // overwrite them for fighters.
        if (slot != 0) {
            heroType = 0;
            team = 0;
            maxHealth = health = DEFAULT_HEALTH;
        }
    }

    private static short[] copy(short[] src) {
        short[] dst = new short[src.length];
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    /**
     * 回到对象池的状态
     */
    public void reset() {
        PlayerSprite.clearReferences(this);
        if (PlayerSprite.selectedTarget == this) {
            PlayerSprite.selectedTarget = null;
        }
        isDone = isHidden = held = captured = released = chasing = isStunned = isDelayed = false;
        actionPending = false;
        attackedTarget = null;
        velX = velY = accelX = accelY = jumpVelY = 0;
        followTicks = aiTimer = guardTicks = 0;
        // With NO_SCENE, readValue returns 0 and updateFrame releases by distance from the view
        // instead.
        sceneIndex = NO_SCENE;
    }

    private void release() {
        // The main actor (slot 0) is never released.
        if (slot > 0) {
            SceneManager.releaseSprite(this);
        }
    }

    // ---------------------------------------------------------------- 每帧更新

    /** 子类的逻辑（PlayerSprite、BossSprite、GameplayScreen 覆盖） */
    public void update() {
    }

    /** setAction 结束时调用 */
    public void onStateEnter() {
    }

    /** 动作放完、切到 nextState 之前调用，可修改 nextState */
    public void onStateEnd() {
    }

    /**
     * idleTicks counts ticks since the last setAction, which zeroes it. A done actor skips all
     * logic but still reaches the release checks.
     */
    public void updateFrame() {
        if (!isDone) {
            update();
            updateKind();
            applyPhysics();
            animate();
            idleTicks++;
        }
        if (slot <= 0) {
            return;
        }
        if (isDone) {
            release();
        } else if (sceneIndex != NO_SCENE) {
            // Scene objects go when SceneManager no longer shows their record. Spawned ones go
            // when a box 100 px to each side and 400 px above and below their ground line no
            // longer overlaps the view.
            if (!SceneManager.isSpriteVisible(sceneIndex)) {
                release();
            }
        } else if (!SceneManager.overlapsView(x - 100, targetY - 400, x + 100, targetY + 400)) {
            release();
        }
    }

    private void updateKind() {
        // guardTicks counts down before the kind logic runs, so changeTarget(t, n) protects for n
        // ticks.
        if (guardTicks > 0) {
            guardTicks--;
        }
        switch (kind) {
            case 35:
                updateClimb();
                break;
            case 38:
            case 39:
            case 62:
                updatePickup();
                break;
            case 30:
            case 31:
            case 51:
            case 53:
            case 55:
            case 63:
                updateProp();
                break;
            default:
                if (isFighterKind()) {
                    updateEnemy();
                }
                break;
        }
    }

    // ---------------------------------------------------------------- 动作与动画

    public SpriteFrames getFrameSet() {
        // null covers missing animations and a kind outside the table; callers then treat the
        // actor as having no steps or boxes.
        if (SceneManager.animations == null || kind < 0 || kind >= SceneManager.animations.length) {
            return null;
        }
        return world.getAnimation(kind);
    }

    /**
     * 动作参数 i（有符号）
     */
    private int param(int action, int i) {
        SpriteFrames fs = getFrameSet();
        if (fs == null || action < 0 || action >= fs.frameCount) {
            return 0;
        }
        // The 7 bytes per action are signed, and an action outside the table reads 0.
        return fs.frameParams[action * 7 + i];
    }

    private int endMode() {
        // 255 is stored as byte -1, so the mask brings back 255.
        return param(state, 0) & 0xFF;
    }

    private int speed() {
        // A speed of 0 or less falls back to 3 px per tick.
        int s = param(state, 2);
        return s > 0 ? s : DEFAULT_SPEED;
    }

    public void setAction(int action) {
        setAction(action, true);
    }

    /**
     * 开始动作；force 为 false 时已在该动作则不变
     */
    public void setAction(int action, boolean force) {
        // Without force, callers such as think can request A_WALK every tick without restarting
        // its steps.
        if (!force && action == state) {
            return;
        }
        SpriteFrames fs = getFrameSet();
        state = action;
        frame = frameTick = idleTicks = 0;
        // frameTotal is the action's step count, 0 when there is no such action.
        frameTotal = fs != null && action >= 0 && action < fs.frameCount ? fs.partCounts[action] : 0;
        finished = struck = false;
        // The next animate call skips once, so the first step gets its full tick count.
        actionStarted = true;

        int end = endMode();
        // Example: end 255 or 254 keeps the same action as nextState, while end 0 queues action 0.
        nextState = end >= END_HOLD ? action : end;
        damage = param(action, 1);
        // Action 0 is skipped because its params 3..6 hold the rest values read by getRestState.
        if (action != 0) {
            // 起跳速度和纵深加速度（动作参数 3、4）
            int jump = param(action, 3);
            // The jump only starts from the ground. Example: param 7 gives jumpVelY -7.
            if (jump > 0 && isOnGround()) {
                jumpVelY = -jump;
            }
            accelY = param(action, 4);
        }
        // The boxes are set before onStateEnter, so the hook sees the new step's boxes.
        refreshBoxes();
        onStateEnter();
    }

    public boolean isStateFinished() {
        // An action with no steps counts as finished at once.
        return finished || frameTotal <= 0;
    }

    public boolean isLastFrame() {
        return frame == frameTotal - 1;
    }

    public boolean isNearLastFrame() {
        return frame == frameTotal - 2;
    }

    public void resetFrame() {
        frame = frameTick = 0;
        finished = false;
        refreshBoxes();
    }

    private int stepDuration() {
        SpriteFrames fs = getFrameSet();
        if (fs == null || frameTotal <= 0) {
            return 1;
        }
        // partImageIds[state] interleaves record and ticks, so (frame << 1) + 1 is this step's
        // tick count; 0 is read as 1.
        int d = fs.partImageIds[state][(frame << 1) + 1];
        return d > 0 ? d : 1;
    }

    private void animate() {
        if (actionStarted) {
            actionStarted = false;
            return;
        }
        if (finished || frameTotal <= 0) {
            return;
        }
        // Example: a step of 3 ticks advances on the third call after it starts.
        if (++frameTick < stepDuration()) {
            return;
        }
        frameTick = 0;
        if (++frame < frameTotal) {
            refreshBoxes();
            return;
        }

        // 动作放完
        if (kind == 14) {
            // 火花放完一次就消失
            frame = frameTotal - 1;
            finished = isDone = true;
            return;
        }
        int end = endMode();
        // The hook runs first, so it can turn a looping or holding action into another one by
        // changing nextState.
        onStateEnd();
        // A next action (end below 254) or a nextState changed by the hook starts a fresh action;
        // otherwise END_LOOP wraps to the first step and END_HOLD stays on the last step.
        if (end < END_HOLD || nextState != state) {
            setAction(nextState, true);
        } else if (end == END_LOOP) {
            frame = 0;
            refreshBoxes();
        } else {
            frame = frameTotal - 1;
            finished = true;
        }
    }

    /**
     * 前进一帧（不触发钩子），动作放完时返回 true 并从头循环
     */
    public boolean advanceFrameOnce() {
        // Unlike animate, this ignores the end mode and the hooks and always wraps to the first
        // step.
        if (frameTotal <= 0) {
            return true;
        }
        if (++frameTick < stepDuration()) {
            return false;
        }
        frameTick = 0;
        boolean done = ++frame >= frameTotal;
        if (done) {
            frame = 0;
        }
        refreshBoxes();
        return done;
    }

    /**
     * 取当前帧的三个框和手的位置，按朝向镜像
     */
    private void refreshBoxes() {
        SpriteFrames fs = getFrameSet();
        int rec = fs != null ? fs.getPartImageId(state, frame) : -1;
        // When fs is null, rec is -1, so the length test is never reached.
        if (rec < 0 || rec >= fs.frameRecords.length) {
            clear(hitBox);
            clear(attackBox);
            clear(strikeBox);
            attackOffset[0] = attackOffset[1] = 0;
            return;
        }
        readBox(fs.offsetsA, rec, hitBox);
        readBox(fs.offsetsB, rec, attackBox);
        readBox(fs.offsetsC, rec, strikeBox);
        // Only dx is mirrored by facing; dy is kept as stored.
        attackOffset[0] = facingLeft ? -fs.flags[rec << 1] : fs.flags[rec << 1];
        attackOffset[1] = fs.flags[(rec << 1) + 1];
    }

    private void readBox(byte[] src, int rec, int[] box) {
        int p = rec << 2;
        if (src[p + 2] <= src[p]) {
            clear(box);
            return;
        }
        // Example: the strike box {8, -50, 36, -30} facing left becomes {-36, -50, -8, -30}.
        box[0] = facingLeft ? -src[p + 2] : src[p];
        box[1] = src[p + 1];
        box[2] = facingLeft ? -src[p] : src[p + 2];
        box[3] = src[p + 3];
    }

    private static void clear(int[] box) {
        box[0] = box[1] = box[2] = box[3] = 0;
    }

    /**
     * 动作 0 的参数 i（3、4：被抓住挨打的时间窗，5：挑战几率，6：格挡几率）
     */
    public int getRestState(int i) {
        // These values sit in action 0's parameter bytes 3..6.
        return param(0, i);
    }

    // ---------------------------------------------------------------- 绘制

    public void draw(Graphics g, int viewX, int viewY) {
        // 死亡后闪烁
        if (state == A_DEAD && isFighterKind() && (idleTicks & 2) != 0) {
            return;
        }
        drawSimple(g, x - viewX, y - viewY);
    }

    public void drawSimple(Graphics g, int sx, int sy) {
        SpriteFrames fs = getFrameSet();
        if (isHidden || fs == null) {
            return;
        }
        int rec = fs.getPartImageId(state, frame);
        if (rec >= 0 && rec < fs.frameRecords.length) {
            fs.drawBlock(g, sx, sy, facingLeft, false, rec, sprites);
        }
    }

    /** 竖版关卡的预绘制：影子 */
    public void drawShadow(Graphics g, int viewX, int viewY) {
        if (hasShadow() && !isHidden) {
            // Drawn at the ground line, not at y, so the shadow stays on the floor during a jump.
            world.imageLoader.drawIndexedAt(shadowImage, x - viewX, targetY - viewY, 3, g);
        }
    }

    public boolean hasSprite(int layer) {
        return sprites != null && layer >= 0 && layer < sprites.length && sprites[layer] != -1;
    }

    public void setSpriteVisible(int layer, boolean visible) {
        SpriteFrames fs = getFrameSet();
        if (fs == null || sprites == null || layer < 0 || layer >= sprites.length) {
            return;
        }
        // Showing a layer restores its image from the frame set, and hiding it stores -1.
        sprites[layer] = visible ? fs.tileIds[layer] : -1;
    }

    /** 换装后的刷新（敌人的图层由 PlayerSprite.toggleSlotA/B 切换） */
    public void updateBoxes() {
        refreshBoxes();
    }

    public boolean hasShadow() {
        return shadowImage >= 0;
    }

    /** 有身体、受物理影响的种类 */
    public boolean isGroundedKind() {
        return kind >= 1 && kind <= 8 || kind == 35 || kind == 39 || kind == 54 || kind == 62;
    }

    public boolean isProjectile() {
        return kind == 51 || kind == 53 || kind == 55 || kind == 63;
    }

    // ---------------------------------------------------------------- 运动

    private void applyPhysics() {
        // followHolder sets this to 2, so a held actor stays where the holder puts it while
        // followHolder keeps being called, and physics resumes two ticks after the calls stop.
        if (followTicks > 0) {
            followTicks--;
            landed = false;
            lastY = y;
            lastTargetY = targetY;
            return;
        }
        // Non-grounded kinds move freely with no walls and no gravity, and velY shifts both y and
        // the ground line.
        if (!isGroundedKind()) {
            x += velX;
            y += velY;
            targetY += velY;
            lastY = y;
            lastTargetY = targetY;
            return;
        }

        // 站在地上时直接改了 y：地面线跟着走
        if (lastY == lastTargetY && y != lastY && targetY == lastTargetY) {
            targetY = y;
        }

        // The two axes are tested separately, so an actor blocked sideways can still move in
        // depth.
        if (velX != 0 && canMoveTo(x + velX, targetY)) {
            x += velX;
        }
        if (velY != 0 && canMoveTo(x, targetY + velY)) {
            y += velY;
            targetY += velY;
        }
        velX = accelerate(velX, accelX);
        velY += accelY;

        landed = false;
        // This runs while airborne or with a pending jump; a pending jump from the ground lifts y
        // at once.
        if (y != targetY || jumpVelY != 0) {
            y += jumpVelY;
            if (jumpVelY < MAX_FALL) {
                jumpVelY += GRAVITY;
            }
            // Landing is only taken while falling, so a rising actor passing targetY is not
            // caught.
            if (y >= targetY && jumpVelY > 0) {
                y = targetY;
                jumpVelY = 0;
                landed = true;
            }
        }
        lastY = y;
        lastTargetY = targetY;
    }

    /**
     * 横向加速；与速度反向的加速度在速度归零时停止
     */
    private int accelerate(int v, int a) {
        if (a == 0) {
            return v;
        }
        int nv = v + a;
        // Opposite acceleration stops at zero rather than reversing. Example: v 6 and a -2 give 4,
        // 2, then 0, and accelX is cleared. From rest, v 0 and a -2 keep accelerating to -2, -4,
        // and so on.
        if (v != 0 && (v > 0) != (a > 0) && (nv == 0 || (nv > 0) != (v > 0))) {
            accelX = 0;
            return 0;
        }
        return nv;
    }

    /**
     * 格斗场景和爬楼中墙和地图边界挡住身体
     */
    private boolean canMoveTo(int nx, int ny) {
        // Tiles only block in type-1 scenes and the boss climb; depth is not range-checked here.
        if (SceneManager.getStateType() != 1 && !SceneManager.isBossState()) {
            return true;
        }
        if (nx < 0 || nx >= TileMap.getMapPixelWidth()) {
            return false;
        }
        return !isSolidTile(TileMap.getTileType(nx, ny));
    }

    public boolean canAdvance() {
        // Probes 8 px ahead at the ground line.
        return canMoveTo(x + (facingLeft ? -8 : 8), targetY);
    }

    public void startMove() {
        velX = facingLeft ? -speed() : speed();
    }

    public void setRunning(boolean running) {
        velX = running ? (facingLeft ? -speed() : speed()) : 0;
    }

    /** 传送带上滑行 */
    public void startSlide() {
        velX = facingLeft ? -speed() : speed();
        velY = 0;
    }

    /** 掉进坑里 */
    public void startSkid() {
        velY = 0;
        if (jumpVelY < 1) {
            jumpVelY = 1;
        }
    }

    /** 被打飞：空中向后飞，落地停下 */
    public void updateFlinch() {
        if (isOnGround()) {
            velX = 0;
        } else if (velX == 0) {
            velX = facingLeft ? 3 : -3;
        }
    }

    /**
     * 姿势：0 站立（按动作速度朝前走，站着为 0、起跑为跑速），1 被打飞，2 倒地
     */
    public void setStance(byte stance) {
        switch (stance) {
            case 1:
                if (isOnGround()) {
                    jumpVelY = -7;
                }
                velX = facingLeft ? 3 : -3;
                break;
            case 0:
                // Unlike startMove, this uses the raw speed parameter, so an action with speed 0
                // stands still.
                velX = facingLeft ? -param(state, 2) : param(state, 2);
                velY = 0;
                break;
            case 2:
                velX = velY = 0;
                break;
            default:
                break;
        }
    }

    /** 一次性推动：速度和反向加速度 */
    public void applyMotion(int v, int a) {
        // Example: applyMotion(8, -2) moves 8, 6, 4, 2, then stops.
        velX = v;
        accelX = a;
    }

    /** 按朝向重算框，并按动作速度前进 */
    public void flipHitBoxes() {
        refreshBoxes();
        startMove();
    }

    /** 本帧落地 */
    public boolean hasLanded() {
        return landed;
    }

    /** 在空中下落 */
    public boolean isFalling() {
        // Both isFalling and isOnGround are false while the actor is still rising.
        return y != targetY && jumpVelY > 0;
    }

    public boolean isOnGround() {
        return y == targetY && jumpVelY == 0;
    }

    public boolean isMoving() {
        return velX != 0 || velY != 0 || jumpVelY != 0;
    }

    public boolean isFacingLeft() {
        return facingLeft;
    }

    public boolean isFacingRight() {
        return !facingLeft;
    }

    public void setFacingLeft(boolean left) {
        // Boxes are only rebuilt when facing actually changes.
        if (facingLeft != left) {
            facingLeft = left;
            refreshBoxes();
        }
    }

    /**
     * 转向 target，move 为 true 时朝它移动
     */
    public void setMoveTarget(Actor target, boolean move) {
        if (target == null) {
            return;
        }
        // An equal x keeps the current facing.
        if (target.x != x) {
            setFacingLeft(target.x < x);
        }
        if (move) {
            startMove();
        }
    }

    /** 指定目标并在 ticks 帧内不受撞击 */
    public void changeTarget(Actor target, int ticks) {
        attackedTarget = target;
        // updateProp skips the main actor while its guardTicks is above 0.
        guardTicks = ticks;
    }

    // ---------------------------------------------------------------- 几何

    public int distanceX(Actor o) {
        return Math.abs(x - o.x);
    }

    public int distanceY(Actor o) {
        // Ground lines are compared, so jumping does not change depth distance.
        return Math.abs(targetY - o.targetY);
    }

    public boolean isTargetAhead(Actor o) {
        return facingLeft ? o.x < x : o.x > x;
    }

    public boolean isFacing(Actor o) {
        return isTargetAhead(o);
    }

    /**
     * 与玩家的距离在 dx、dy 以内
     */
    public boolean isNear(int dx, int dy) {
        PlayerSprite p = SceneManager.playerSprite;
        return p != null && Math.abs(x - p.x) <= dx && Math.abs(targetY - p.targetY) <= dy;
    }

    /**
     * (x,y)+box 与 (ox,oy)+obox 相交，pad 为放宽量
     */
    public boolean overlap(int[] box, int ox, int oy, int[] obox, int pad) {
        // Empty boxes never overlap, the edges count as touching, and pad only widens this actor's
        // box. Example: pad 0, boxes meeting at x 100 count as overlapping.
        if (box[2] <= box[0] || obox[2] <= obox[0]) {
            return false;
        }
        return x + box[0] - pad <= ox + obox[2] && x + box[2] + pad >= ox + obox[0]
                && y + box[1] - pad <= oy + obox[3] && y + box[3] + pad >= oy + obox[1];
    }

    public boolean hitTest(int px, int py, int[] box, int pad) {
        return box[2] > box[0] && px >= x + box[0] - pad && px <= x + box[2] + pad
                && py >= y + box[1] - pad && py <= y + box[3] + pad;
    }

    public int getBoxTop(int[] box) {
        return y + box[1];
    }

    public int getBoxBottom(int[] box) {
        return y + box[3];
    }

    public int getLeft() {
        return x + attackBox[0];
    }

    public int getRight() {
        return x + attackBox[2];
    }

    public int[] getScrollBounds() {
        return hitBox;
    }

    // ---------------------------------------------------------------- 地块

    public boolean isSolidTile(int type) {
        // These type numbers match GenData's tile types: 1 wall, 4 exit, 5 ladder, 6 spike, 7
        // hazard.
        return type == 1;
    }

    /** 出口 */
    public boolean isExitTile(int type) {
        return type == 4;
    }

    public boolean isLadderTile(int type) {
        return type == 5;
    }

    public boolean isSpikeTile(int type) {
        return type == 6;
    }

    public boolean isHazardTile(int type) {
        return type == 7;
    }

    // ---------------------------------------------------------------- 战斗查询

    private boolean isFighterKind() {
        return kind >= 2 && kind <= 8;
    }

    /** 可作为目标的敌人（不含倒地、死亡、被抓、被扔） */
    public boolean isEnemyKind() {
        // Only standing, walking, attacking, hurt, getting-up or grabbing fighters qualify.
        return isFighterKind() && !isDone
                && state != A_DOWN && state != A_DEAD && state != A_HELD && state != A_THROWN;
    }

    public boolean isDowned() {
        return isFighterKind() && state == A_DOWN;
    }

    public int getDeadState() {
        return isFighterKind() ? A_DEAD : -1;
    }

    /** 能被打中：活着且有受击框 */
    public boolean canBeHit() {
        // A frame with an empty hit box cannot be hit.
        return !isDone && !isHidden && health > 0 && hitBox[2] > hitBox[0];
    }

    /** 攻击者打出的伤害 */
    public int getDamage() {
        return damage;
    }

    // 攻击类别：普通（受伤），其余击倒
    public int getNormalHitType() {
        // checkPlayerHit treats any type other than this one as heavy.
        return 1;
    }

    public int getSkillHitType() {
        return 2;
    }

    public int getStrongHitType() {
        return 3;
    }

    // ---------------------------------------------------------------- 玩家专用（人物道具）

    public boolean canSwitchHero() {
        return heroType != 0;
    }

    /** 当前人物对应的人物道具（种类 38 的 5..9），没有为 -1 */
    public int getSlotIndex() {
        // Example: heroType 1 gives 5 and heroType 5 gives 9, while 0 or anything above 5 gives
        // -1.
        return heroType >= 1 && heroType <= 5 ? heroType + 4 : -1;
    }

    /**
     * 在手的位置放出投射物（种类 51 的动作 n），属于玩家一方
     */
    public void dropItem(int n) {
        // createSprite may return null, in which case nothing is spawned.
        Actor a = SceneManager.createSprite(51, n, x + attackOffset[0], y + attackOffset[1], facingLeft, tag);
        if (a != null) {
            a.team = TEAM_PLAYER;
            a.targetY = targetY + 1;
        }
    }

    /** 镜头跟随时锁定卷动（玩家场景记录的参数 0） */
    public int getFreezeSlot() {
        return readValue(0, 1);
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    // ---------------------------------------------------------------- 事件

    /** 受击火花 */
    public void spawnDust(Actor attacker) {
        // + binds tighter than >>, so the y is the middle of the hit box; with hitBox top -60 and
        // bottom 0 it is 30 px above the feet. x is midway between the two actors.
        Actor a = SceneManager.createSprite(14, 0, (x + attacker.x) >> 1, y + (hitBox[1] + hitBox[3] >> 1),
                attacker.isFacingRight(), tag);
        if (a != null) {
            a.targetY = targetY + 1;
        }
    }

    /**
     * 跟到玩家手上；onGround 为 true 时留在地面（抓住），否则举起
     */
    public void followHolder(boolean onGround) {
        PlayerSprite p = SceneManager.playerSprite;
        // The holder's attackOffset is already mirrored, so x lands on the hand.
        x = p.x + p.attackOffset[0];
        targetY = p.targetY + (onGround ? 0 : 1);
        y = onGround ? targetY : p.y + p.attackOffset[1];
        jumpVelY = velX = velY = 0;
        if (isFighterKind()) {
            // The fighter is turned to face the player.
            setFacingLeft(p.isFacingRight());
        }
        followTicks = 2;
    }

    /**
     * 可搬运物体：0 被举起，1 放下，2 被打断掉下
     */
    public void setCarryState(int s) {
        // Codes 1 and 2 have the same effect here: held is cleared and following stops at once.
        held = s == 0;
        if (!held) {
            followTicks = 0;
        }
    }

    /**
     * 玩家抓住或扔出敌人时的事件
     */
    public void setEffect(int e) {
        PlayerSprite p = SceneManager.playerSprite;
        switch (e) {
            case 2:
            case 3:
            case 9:
                // 扔出
                setAction(A_THROWN, true);
                setFacingLeft(p.isFacingRight());
                // The thrown enemy flies in the player's facing direction; when it lands in
                // A_THROWN, updateEnemy applies damage and knocks it down.
                velX = p.isFacingLeft() ? -6 : 6;
                jumpVelY = -5;
                followTicks = 0;
                break;
            case 4:
            case 7:
                // 挣脱
                followTicks = 0;
                setAction(A_IDLE, true);
                break;
            case 5:
                // >> 1 halves the attack value, rounding down.
                takeDamage(p, p.computeAttackValue() >> 1);
                break;
            case 8:
                setAction(A_HELD, true);
                break;
            default:
                break;
        }
    }

    /**
     * 抓住或挑战玩家的敌人收到的事件
     */
    public void setPose(int e) {
        // 挣脱、扔出、对决之后隔一阵才再出手
        aiTimer = 0;
        switch (e) {
            case 3:
                knockDown(SceneManager.playerSprite);
                break;
            case 4:
            case 9:
                chasing = false;
                setAction(A_HURT, true);
                break;
            case 6:
                chasing = true;
                velX = velY = 0;
                setAction(A_IDLE, true);
                break;
            case 7:
            case 11:
            case 12:
                chasing = false;
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- 敌人

    private void updateEnemy() {
        PlayerSprite p = SceneManager.playerSprite;
        // Enemies stay inert unless the player is the main actor.
        if (p == null || SceneManager.sprites[0] != p) {
            return;
        }
        aiTimer++;
        if (captured) {
            // 被冲刺锁定时不动
            velX = velY = 0;
            checkPlayerHit(p);
            return;
        }
        switch (state) {
            case A_IDLE:
            case A_WALK:
                checkPlayerHit(p);
                // checkPlayerHit may have changed state, so it is tested again before think.
                if (state == A_IDLE || state == A_WALK) {
                    think(p);
                }
                break;
            case A_ATTACK:
                velX = velY = 0;
                checkPlayerHit(p);
                // struck limits each attack action to one hit; team 2 is passed to takeHit as a
                // flag.
                if (state == A_ATTACK && !struck && strikeBox[2] > strikeBox[0] && distanceY(p) <= 8
                        && p.overlap(p.hitBox, x, y, strikeBox, 0)) {
                    struck = true;
                    p.takeHit(this, team == 2);
                }
                break;
            case A_HURT:
                velX = 0;
                checkPlayerHit(p);
                // A hurt enemy is grabbed when no target is selected, the player may chase it, and
                // their bodies overlap within 8 px of depth.
                if (state == A_HURT && PlayerSprite.selectedTarget == null && p.canChaseTarget(this) && distanceY(p) <= 8
                        && overlap(attackBox, p.x, p.y, p.attackBox, 0)) {
                    // 被玩家走过来抓住
                    p.handleStateEvent(0, this);
                    setFacingLeft(p.x < x);
                    setAction(A_HELD, true);
                }
                break;
            case A_DOWN:
            case A_GETUP:
                if (isOnGround()) {
                    velX = 0;
                }
                checkPlayerHit(p);
                break;
            case A_DEAD:
                velX = velY = 0;
                // The body blinks in draw for 40 ticks before the actor is marked done and
                // released.
                if (idleTicks > 40) {
                    isDone = true;
                }
                break;
            case A_THROWN:
                // updateKind runs before applyPhysics, so landed comes from the previous tick's
                // physics.
                if (landed) {
                    takeDamage(p, p.computeAttackValue());
                    knockDown(p);
                }
                break;
            case A_GRAB:
                updateGrab(p);
                break;
            case A_HELD:
                // 玩家不再抓着时恢复
                if (followTicks == 0 && PlayerSprite.selectedTarget != this) {
                    setAction(A_IDLE, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 走向玩家所在的纵深，够得着时出手
     */
    private void think(PlayerSprite p) {
        if (PlayerSprite.frozen || chasing) {
            velX = velY = 0;
            setAction(A_IDLE, false);
            return;
        }
        int dx = p.x - x;
        int dy = p.targetY - targetY;
        // Example: slots 0, 1 and 2 reach 24, 28 and 32 px, which staggers the enemies.
        int reach = REACH + slot % 3 * 4;
        if (dx != 0) {
            setFacingLeft(dx < 0);
        }

        if (Math.abs(dx) <= reach && Math.abs(dy) <= 8) {
            velX = velY = 0;
            // This attacks at most once every 31 ticks, grabbing with 25% chance when the player
            // is free and standing.
            if (aiTimer > 30 && p.isVulnerable()) {
                aiTimer = 0;
                if (team == 0 && PlayerSprite.grabbedTarget == null && p.canAct() && p.isOnGround()
                        && GameCanvas.randomChance(25, 100)) {
                    setAction(A_GRAB, true);
                    p.handleStateEvent(10, this);
                    p.handleStateEvent(12, this);
                } else {
                    setAction(A_ATTACK, true);
                }
                return;
            }
            setAction(A_IDLE, false);
            return;
        }

        // One challenge attempt per life, since setup clears challengeTried; tryLockChallenger can
        // set chasing through setPose.
        if (team == 0 && !challengeTried && Math.abs(dx) < 100 && Math.abs(dy) <= 8) {
            challengeTried = true;
            p.tryLockChallenger(this);
            if (chasing) {
                return;
            }
        }
        if (team == 1) {
            velX = velY = 0;
            setAction(A_IDLE, false);
            return;
        }
        // The walk speed is A_WALK's param 2, with 2 when it is unset.
        int s = param(A_WALK, 2);
        if (s <= 0) {
            s = 2;
        }
        velX = Math.abs(dx) > reach ? (dx < 0 ? -s : s) : 0;
        // Depth moves 1 px per tick, and only when more than 2 px off.
        velY = Math.abs(dy) > 2 ? (dy < 0 ? -1 : 1) : 0;
        setAction(velX != 0 || velY != 0 ? A_WALK : A_IDLE, false);
    }

    /** 抓住玩家：玩家站着不动，定时打一下，最后放开；放开后隔一阵才再出手 */
    private void updateGrab(PlayerSprite p) {
        velX = velY = 0;
        if (PlayerSprite.grabbedTarget != this) {
            setAction(A_IDLE, true);
            return;
        }
        p.velX = p.velY = 0;
        // Example: think zeroes aiTimer, so hits land at 29, 59, 89 and 119 and the player is
        // freed at 121; with a grab damage of 5 that totals 20.
        if (aiTimer % 30 == 29) {
            p.changeHealth(-(damage > 0 ? damage : 5));
        }
        if (aiTimer > 120) {
            p.handleStateEvent(15, this);
            aiTimer = 0;
            setAction(A_IDLE, true);
        }
    }

    /**
     * 被玩家的攻击框打中
     */
    private void checkPlayerHit(PlayerSprite p) {
        if (p.strikeBox[2] <= p.strikeBox[0] || !canBeHit()) {
            return;
        }
        // While still locked on this enemy, a hit is only tested on the first tick of each player
        // step, so one strike step hits once.
        if (attackedTarget == p && p.frameTick != 0) {
            return;
        }
        boolean hit;
        if (p.isSpecialAttackState()) {
            hit = p.isSkillHit(this);
        } else {
            hit = distanceY(p) <= 8 && overlap(hitBox, p.x, p.y, p.strikeBox, 0);
        }
        if (!hit) {
            return;
        }
        // Heavy means knockdown: the player's knocksDown check or a non-normal attack type.
        boolean heavy = p.knocksDown(this) || p.getAttackType() != getNormalHitType();

        prevAction = p.state;
        p.lockTarget(this);
        p.addCombo();
        spawnDust(p);
        if (state == A_GRAB) {
            p.handleStateEvent(15, this);
        }
        if (PlayerSprite.challenger == this) {
            chasing = false;
        }
        setFacingLeft(p.x < x);
        takeDamage(p, p.computeAttackValue());

        // Team 2 ignores normal hits that would only flinch it, but still goes down when heavy or
        // out of health.
        if (health <= 0 || heavy || state == A_DOWN) {
            knockDown(p);
        } else if (team != 2) {
            setAction(A_HURT, true);
            // The push follows the player's facing, moving the enemy away from the player.
            velX = p.isFacingLeft() ? -2 : 2;
        }
        attackedTarget = p;
    }

    private void takeDamage(PlayerSprite p, int amount) {
        // The early return makes addKill fire only once, on the hit that takes health to 0.
        if (health <= 0) {
            return;
        }
        health -= amount;
        if (health <= 0) {
            health = 0;
            p.addKill();
        }
    }

    /** 击倒，没血时倒地后死亡 */
    private void knockDown(Actor attacker) {
        setAction(A_DOWN, true);
        if (health <= 0) {
            // This must come after setAction, which sets nextState from A_DOWN's own end mode.
            nextState = A_DEAD;
        }
        if (isOnGround()) {
            // The bounce only starts from the ground.
            jumpVelY = -5;
        }
        velX = attacker != null && attacker.isFacingLeft() ? -3 : 3;
        aiTimer = 0;
    }

    // ---------------------------------------------------------------- 道具、投射物、竖版

    /** 道具和可搬运物体：玩家靠近时登记为 PlayerSprite.nearTarget */
    private void updatePickup() {
        PlayerSprite p = SceneManager.playerSprite;
        if (p == null || SceneManager.sprites[0] != p || held) {
            return;
        }
        // Near means within 10 px of depth and horizontally inside the player's body box widened
        // by 10 px.
        boolean near = !isHidden && distanceY(p) <= 10
                && x >= p.x + p.attackBox[0] - 10 && x <= p.x + p.attackBox[2] + 10;
        if (near) {
            // The first actor to register keeps the slot, and only that actor clears it.
            if (PlayerSprite.nearTarget == null) {
                PlayerSprite.nearTarget = this;
            }
        } else if (PlayerSprite.nearTarget == this) {
            PlayerSprite.nearTarget = null;
        }
    }

    /**
     * 机关和投射物：按动作速度朝前走，攻击框撞到对方时打一次
     */
    private void updateProp() {
        int s = param(state, 2);
        velX = facingLeft ? -s : s;
        // A holding action that moves, such as a shot, ends the actor once it has played.
        if (finished && endMode() == END_HOLD && s != 0) {
            isDone = true;
        }
        if (struck || strikeBox[2] <= strikeBox[0]) {
            return;
        }
        if (team == TEAM_PLAYER) {
            // The scan runs from the last actor down to slot 1, skipping the main actor, and the
            // first enemy hit ends it.
            for (int i = SceneManager.spriteCount - 1; i > 0; i--) {
                Actor a = SceneManager.sprites[i];
                if (a.isEnemyKind() && a.canBeHit() && a.distanceY(this) <= 8 && overlap(strikeBox, a.x, a.y, a.hitBox, 0)) {
                    struck = true;
                    // A damage of 0 falls back to 20.
                    a.takeDamage(SceneManager.playerSprite, damage > 0 ? damage : 20);
                    a.knockDown(this);
                    return;
                }
            }
            return;
        }
        Actor main = SceneManager.sprites[0];
        // The depth check only applies in type-1 scenes.
        if (main == null || main.guardTicks > 0 || !overlap(strikeBox, main.x, main.y, main.hitBox, 0)
                || SceneManager.getStateType() == 1 && distanceY(main) > 8) {
            return;
        }
        struck = true;
        if (main == SceneManager.playerSprite) {
            SceneManager.playerSprite.takeHit(this, false);
        } else if (main == SceneManager.bossSprite) {
            SceneManager.bossSprite.onHit(damage);
        } else if (main == SceneManager.monsterSprite) {
            SceneManager.monsterSprite.onHit(damage);
        }
    }

    /**
     * 竖版关卡（种类 35）：按动作速度往上走，按朝向横移档位
     */
    private void updateClimb() {
        int s = param(state, 2);
        // Moves both y and the ground line, and syncs lastY and lastTargetY so applyPhysics does
        // not take the change as a direct write.
        y -= s;
        targetY -= s;
        lastY = y;
        lastTargetY = targetY;
        if (accelX == 0) {
            // The action number is the horizontal speed. Example: action 2 facing left moves -2 px
            // per tick, while a nonzero accelX leaves velX alone.
            velX = facingLeft ? -state : state;
        }
        // Stops sideways movement that would leave the map's width.
        if (x + velX < 0 || x + velX >= TileMap.getMapPixelWidth()) {
            velX = 0;
        }
    }
}
