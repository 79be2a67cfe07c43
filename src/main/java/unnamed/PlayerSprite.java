/*
 * Runs the player-controlled actor: it reads input, advances a state machine driven by numeric
 * state ids, and keeps per-round stats that feed computeScore. Upgrade levels, weapon bonuses,
 * usage counts and total gold are static, so every instance shares them, and saveStats and
 * loadStats read and write them in one fixed order. The interaction targets (selected, grabbed,
 * locked, challenger, hostage, near, chase) are also static, and reset, clearActions and
 * clearReferences each clear some or all of them. update runs handleInput, updateActions,
 * animateGold, decayCombo and regenRage in that order. onStateEnter reacts to a new state, and
 * onStateEnd picks nextState, often from per-hero tables of state ids.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** 玩家 */
public class PlayerSprite extends Actor {

    // 各难度的最大生命
    public static final short[] LEVEL_MAX_HEALTH = {200, 150, 100};

    // 状态：消灭的敌人数
    public int killCount;

    // 状态：当前的连击数
    public int comboCount;

    // 状态：最大连击数
    public int maxCombo;

    // 状态：死亡次数
    public int deathCount;

    // 状态：受到过伤害
    public int damageTaken;

    // 状态：奖励积分
    public int bonusScore;

    // 状态：道具获得的积分
    public int score;

    /**
     * Kept between 0 and maxEnergy by changeEnergy. Skills spend it according to skillCosts. It
     * rises by 10 for each damaging change in changeHealth, by 2 for each combo hit after the
     * first, and by half of maxEnergy from item type 1.
     */
    public int energy;
    /**
     * Starts at 100 in the constructor; reset and refreshStats add
     * getHealthBonus(upgradeLevels[0]) to that base.
     */
    public int maxEnergy;

    /**
     * Added to the dodge chance bought with upgradeLevels[2]. The sum is a percentage rolled
     * against 100 when a finisher state is entered; reset restores it to 15.
     */
    public int baseDodgeChance = 15;
    /**
     * Base of getLevelTotal, which adds the usage bonus for upgradeLevels[0]; reset restores 50.
     */
    public int baseAttack = 50;
    /**
     * Added to the weapon-upgrade bonus in getExtraDamage; reset sets it back to 0.
     */
    public int bonusAttack;

    // 显示中的金钱
    public static int currentGold;
    // 已有金钱
    public static int goldTotal;

    /**
     * Stays between 0 and 80 and only changes while team is 0. It regenerates by 1 per update and
     * resetRage sets it to 40. takeHit removes twice the damage, and reaching 0 forces a
     * knockdown: with rage 40, a 20-damage hit removes 40 and knocks the player down.
     */
    public int rage;

    // 升级等级
    public static int[] upgradeLevels = new int[4];

    // 各武器的加成
    public static int[] weaponBonuses = new int[4];

    // 各人物的使用次数
    public static int[] usageCounts = new int[4];

    // 技能消耗
    public static final short[] skillCosts = {80, 40, 40, 50};

    // 连击计时
    private int comboTimer;

    // 各人物对应的贴图槽（-1：无）
    public static final byte[] heroLayers = {-1, 4, 5, 6, 3, 8};

    /**
     * Static, so it is shared by every PlayerSprite. handleStateEvent 0 sets it, and states 118
     * and 132 set it through findGrabTarget. clearActions releases it with effect 4; reset and
     * clearReferences null it.
     */
    static Actor selectedTarget;

    /**
     * Set by event 10 and cleared by event 15, by the end of state 13, and by respawnAt (after
     * pose 4). While it is set, takeHit ignores hits from any other actor.
     */
    static Actor grabbedTarget;

    /**
     * lockTarget fills it only while attacking and only if it is empty, and marks the target
     * captured. Entering state 0 or 2 clears the mark through releaseLockedTarget.
     */
    static Actor lockedTarget;

    /**
     * Set by tryLockChallenger; while it is non-null, updateActions tries tryHitOpponent every
     * tick, and onStateEnd reads it during the duel sequence.
     */
    static Actor challenger;

    /**
     * Taken over from nearTarget during state 18 and pulled along with followHolder in states
     * 18–21. State 21 releases it with carry state 1 and clearActions releases it with carry state
     * 2.
     */
    static Actor hostage;

    /**
     * attack and resolveNearTarget read it; its kind selects pickup (38) or carry (39, 62), and
     * its state selects the item effect.
     */
    static Actor nearTarget;

    /**
     * Chosen by pickNearestChase; state 141 steers toward it before a chase strike.
     */
    static Actor chaseTarget;

    /**
     * Written by beginChase through setLastTarget.
     */
    static Actor lastTarget;

    /**
     * Set by the skills and by entering state 37. When state 0 or 2 is entered while it is true,
     * startInvulnerability runs before it is cleared, so finishing a skill grants 40 ticks of
     * immunity.
     */
    public boolean attacking;

    /**
     * Set when attack starts a move and cleared by takeHit and by entering state 0 or 2. While
     * set, pushing toward the facing side in handleMovement switches to state 36.
     */
    public boolean aimed;

    /**
     * useChaseSkill sets it; while true (and no jump prompt is waiting) handlePrompt routes to
     * handleChasePrompt.
     */
    public boolean pursuing;

    /**
     * useShieldSkill sets 3. Each hit that takeHit absorbs uses one charge instead of dealing
     * damage, and GameScene.onShieldUsedUp runs when the last one goes.
     */
    public int shieldCharges;

    /**
     * -1 means no chase chain. useChaseSkill sets 3, each jump into state 141 decrements it, and
     * isChaseStrikeState requires it above -1.
     */
    public int chaseLimit;

    /**
     * Used by hero 3. resetCooldown sets 10 and each tickCooldown decrements it. At 0 or below,
     * getAttackState gives 115 and onStateEnd turns a return to idle into state 147.
     */
    public int cooldown;

    public boolean pendingFlag;

    /**
     * Static; startInvulnerability sets 40 and updateActions counts it down once per pass that
     * gets past the frozen check. ignoresHits is true while it is positive.
     */
    public static int invulnTimer;

    // 各人物的攻击动作编号
    public static final short[][] attackFrames = {
            {38, 39, 40, 41, 42, 43, 46, 47, 48, 49, 50, 45, 56, 57, 58, 59, 60},
            {61, 62, 63, 64, 65, 69, 70, 71, 72, 73, 74, 75, 80, 81, 82, 83, 84},
            {86, 87, 88, 89, 90, 91, 92, 93, 100, 101, 102, 103, 104, 105, 108, 109},
            {115, 116, 117, 118, 119, 120, 121, 126, 127, 128, 129, 130, 131, 132, 133, 134},
            {33, 34, 35}, {136, 137}};

    // 已读取存档
    public static boolean hasSave;
    static int screenWidth = 1000, screenHeight = 1000;
    public static int hitRange = 20;

    /**
     * Cleared on every onStateEnter and set only by the dodge roll for a finisher state. While
     * set, computeAttackValue doubles the damage and isBusy is true.
     */
    public boolean dodging;

    /**
     * Set in a bonus scene when the player is frozen in state 143 with no vertical speed;
     * handlePrompt then routes to handleJumpPrompt.
     */
    public boolean waitingForSelect;

    /**
     * Indexed by item type minus 2 for types 2–4. Type 4 heals 90 percent, so with maxHealth 200
     * it adds 180 before the clamp.
     */
    public static final byte[] healPercents = {25, 25, 90};

    /**
     * Static. freezeAll sets it and unfreeze clears it. While it is set, handleInput returns early
     * and updateActions runs freezeUpdate instead of the state switch.
     */
    public static boolean frozen;

    /**
     * Picks the freezeUpdate branch: 0 walks the player, 1 runs the phased camera sequence.
     */
    public static int freezeMode;

    public static int freezeTicks;

    /**
     * Steps from 0 to 3 in freeze mode 1; freezeTicks restarts at 0 at each step.
     */
    public static int freezePhase;
    /**
     * Must be non-null before freeze mode 1 reaches phase 0's tick 20, since the camera is moved
     * to it there and it is hidden and nulled in phase 3.
     */
    public static Actor targetedEnemy;

    // 当前模式
    public int mode;

    /**
     * saveAnchors fills all three anchors: A and B both get the target's health, and C gets its x.
     */
    public int anchorA;
    public int anchorB;
    public int anchorC;

    /**
     * 进入模式 1 的次数
     */
    public int modeCount;

    /**
     * maxHealth comes from LEVEL_MAX_HEALTH indexed by GameBase.level, so the level must be 0–2;
     * level 1 gives 150.
     */
    public PlayerSprite(SceneManager world) {
        super(world);

        maxHealth = LEVEL_MAX_HEALTH[GameBase.level];
        health = maxHealth;

        maxEnergy = 100;
    }

    /**
     * 保存升级等级、武器加成、使用次数和金钱
     */
    public static void saveStats(DataOutputStream out) throws IOException {
        // Writes 13 ints (4 upgrade levels, 4 weapon bonuses, 4 usage counts, then goldTotal),
        // which is 52 bytes. loadStats must read them in exactly this order. Any exception is
        // printed and rethrown.
        try {

            for (int i = 0, len = upgradeLevels.length; i < len; i++) {
                out.writeInt(upgradeLevels[i]);
            }

            for (int i = 0, len = weaponBonuses.length; i < len; i++) {
                out.writeInt(weaponBonuses[i]);
            }

            for (int i = 0, len = usageCounts.length; i < len; i++) {
                out.writeInt(usageCounts[i]);
            }

            out.writeInt(goldTotal);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }


    /**
     * 读取升级等级、武器加成、使用次数和金钱
     */
    public static void loadStats(DataInputStream in) throws IOException {
        // Reads back the layout that saveStats writes. hasSave becomes true only after all 13 ints
        // are read; on failure clearStats wipes the partly loaded arrays, hasSave keeps its old
        // value, and the exception is rethrown.
        try {

            for (int i = 0, len = upgradeLevels.length; i < len; i++) {
                upgradeLevels[i] = in.readInt();
            }

            for (int i = 0, len = weaponBonuses.length; i < len; i++) {
                weaponBonuses[i] = in.readInt();
            }

            for (int i = 0, len = usageCounts.length; i < len; i++) {
                usageCounts[i] = in.readInt();
            }

            goldTotal = in.readInt();

            hasSave = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            clearStats(); // 读到一半的数据不保留
            throw ex;
        }
    }


    /**
     * Zeroes the persisted stats only; hasSave and currentGold are left as they are.
     */
    public static void clearStats() {

        for (int i = 0, len = upgradeLevels.length; i < len; i++) {
            upgradeLevels[i] = 0;
        }

        for (int i = 0, len = weaponBonuses.length; i < len; i++) {
            weaponBonuses[i] = 0;
        }

        for (int i = 0, len = usageCounts.length; i < len; i++) {
            usageCounts[i] = 0;
        }

        goldTotal = 0;
    }


    /**
     * Per-life reset. A round start additionally rebuilds the maxima, health, gold display, combo
     * and counters, and forces hero 0. Both paths then reapply the current hero, reset rage, drop
     * every static target and show the player.
     */
    public void reset() {
        baseDodgeChance = 15;
        baseAttack = 50;
        bonusAttack = 0;

        // isRoundStart separates a fresh round from a mid-round reset such as a respawn.
        if (GameScene.isRoundStart()) {
            GameScene.resetTimers();
            // maxHealth adds getAttackBonus and maxEnergy adds getHealthBonus; both read
            // upgradeLevels[0].
            maxHealth = LEVEL_MAX_HEALTH[GameBase.level] + world.game.gameScene.getAttackBonus(upgradeLevels[0]);
            health = maxHealth;
            maxEnergy = 100 + world.game.gameScene.getHealthBonus(upgradeLevels[0]);
            energy = 0;
            GameScene.shakeX = GameScene.shakeY = 0;
            // The displayed gold snaps to the real total here, so animateGold has nothing to
            // animate at the start of a round.
            currentGold = goldTotal;
            comboTimer = 0;

            killCount = comboCount = maxCombo = deathCount = damageTaken = bonusScore = score = 0;
            shieldCharges = cooldown = 0;
            setHero(0);
        }

        // At a round start shieldCharges was just zeroed, so this shield effect only appears on a
        // reset that keeps its charges.
        if (hasShield()) {
            world.game.gameScene.spawnEffect(1, x, y, false);
        }

        // After the round-start branch heroType is already 0, so this call reapplies hero 0;
        // otherwise it restores the layers of the hero already in use.
        setHero(heroType);
        resetRage();

        selectedTarget = grabbedTarget = attackedTarget = lockedTarget = challenger = hostage = nearTarget = chaseTarget = lastTarget = null;

        attacking = aimed = pursuing = false;
        chaseLimit = -1;

        setHidden(false);
    }

    /**
     * Recomputes only the maxima. health and energy are not reduced here; changeHealth and
     * changeEnergy clamp them to the new maxima the next time they run.
     */
    public void refreshStats() {
        maxHealth = LEVEL_MAX_HEALTH[GameBase.level] + world.game.gameScene.getAttackBonus(upgradeLevels[0]);
        maxEnergy = 100 + world.game.gameScene.getHealthBonus(upgradeLevels[0]);
    }


    /**
     * Decrements before testing, so cooldown 1 expires on this call. After expiry, every later
     * call keeps decrementing, calls onTimerExpired again and returns true.
     */
    public boolean tickCooldown() {
        --cooldown;
        if (cooldown <= 0) {
            GameScene.onTimerExpired();
            return true;
        }

        return false;
    }

    public void resetCooldown() {
        cooldown = 10;
    }


    /**
     * heroLayers maps a hero index to a sprite slot. Each other hero's slot is hidden (-1) and the
     * chosen hero's slot is refilled from the frame set's tileIds. For hero 2, slot 5 is shown and
     * slots 4, 6, 3 and 8 are hidden. Hero 0 maps to -1, so all of those slots are hidden.
     */
    public void setHero(int hero) {
        heroType = (byte) hero;

        for (int index = 0, len = heroLayers.length; index < len; ++index) {
            if (index != hero) {
                if (heroLayers[index] >= 0) {
                    sprites[heroLayers[index]] = -1;
                }
            } else if (heroLayers[index] != -1) {
                sprites[heroLayers[index]] = getFrameSet().tileIds[heroLayers[index]];
            }
        }

        // 当前人物
        if (this != SceneManager.playerSprite) {
            // Actors other than SceneManager.playerSprite always hide slot 10.
            sprites[10] = -1;
        } else {
            world.game.gameScene.refreshHud();

            if (heroType != 3) {
                GameScene.refreshHud();
            }
        }
    }

    public int getUsageCount(int index) {
        return usageCounts[index];
    }

    /**
     * Adds the bonus from upgradeLevels[1] to bonusAttack.
     */
    public int getExtraDamage() {
        int bonus = world.game.gameScene.getExtraDamageBonus(upgradeLevels[1]);
        return bonusAttack + bonus;
    }

    /**
     * upgradeLevels index 0 is returned as the level, 1 as agility and 3 as spirit; index 2 is
     * read only by computeDodgeChance.
     */
    public int getLevel() {
        return upgradeLevels[0];
    }

    public int getAgility() {
        return upgradeLevels[1];
    }

    public int getSpirit() {
        return upgradeLevels[3];
    }


    /**
     * Extra forms (heroType 4 and 5) fall outside 0–3 and get no weapon bonus.
     */
    public int getWeaponBonus() {
        if (heroType >= 0 && heroType < 4) {
            return weaponBonuses[heroType];
        }

        return 0;
    }

    public int getWeaponBonusAt(int index) {
        if (index >= 0 && index < 4) {
            return weaponBonuses[index];
        }

        return 0;
    }

    public boolean isBusy() {
        return isAttacking() || isSpecialAttackState() || dodging || isStunned;
    }

    /**
     * Event 0 grabs the target and copies its rest states 3 and 4 as the hitCounter values at
     * which states 24, 26 and 27 apply effects 5 and 6. Events 1–4 drop selectedTarget, and 10 and
     * 15 set or clear grabbedTarget. Other codes do nothing.
     */
    public void handleStateEvent(int event, Actor target) {
        switch (event) {
            case 0:
                selectedTarget = target;
                hitCounter = 0;
                hitStartFrame = target.getRestState(3);
                hitEndFrame = target.getRestState(4);
                setAction(24, true);
                break;

            case 1:
            case 2:
                selectedTarget = null;
                break;

            case 3:
                selectedTarget = null;
                setAction(0, true);
                break;

            case 4:
                selectedTarget = null;
                nextState = 25;
                break;

            case 10:
                grabbedTarget = target;
                break;

            case 12:
                setAction(12, true);
                break;

            case 15:
                grabbedTarget = null;
                setAction(11, true);
                break;
        }
    }


    /**
     * Proceeds only when the player stands on its ground line (y equals targetY), has no
     * challenger, is not attacking, is moving, and is in a normal form.
     */
    public void tryLockChallenger(Actor target) {

        if (y != targetY || challenger != null || isAttacking() || velX == 0 && velY == 0 || isExtraForm()) {
            return;
        }

        // The percentage adds the target's rest state 5 and the skill power for spirit; 20 plus 15
        // gives a 35 percent chance.
        int skill = world.game.gameScene.getSkillPower(getSpirit());

        if (GameCanvas.randomChance(target.getRestState(5) + skill, 100)) {
            target.setPose(6);
            challenger = target;

            GameScene.openDuelWindow(target.x, target.targetY - 40);
        }
    }

    /**
     * Also spawns effect 1 at the player. The 40 ticks count down in updateActions.
     */
    public void startInvulnerability() {
        invulnTimer = 40;
        world.game.gameScene.spawnEffect(1, x, y, true);
    }

    /**
     * Hits are ignored in mode 1, while attacking, jumping (jumpVelY not 0) or invulnerable, in
     * states 36, 37 and 16, and while the chasing flag is set.
     */
    public boolean ignoresHits() {
        if (mode == 1) {
            return true;
        }

        if (isAttacking() || jumpVelY != 0 || invulnTimer > 0) {
            return true;
        }

        if (state == 36 || state == 37) {
            return true;
        }

        if (chasing) {
            return true;
        }

        if (state == 16) {
            return true;
        }

        return false;
    }

    public boolean isAttacking() {
        return attacking;
    }


    public boolean allowsMove() {
        return true;
    }

    /**
     * In mode 1, state 2 drops back to 0 and the key buffers are cleared, but processing goes on
     * to the checks below.
     */
    public void handleInput() {
        if (mode == 1) {
            if (state == 2) {
                setAction(0, true);
            }

            GameCanvas.clearKeyBuffers();
        }

        if (frozen || InputController.inputLocked || GameScene.inputBlocked) {
            return;
        }

        // 刷新方向等状态
        upHeld = GameCanvas.isPressed(516);
        // Each direction is true if its key was pressed this frame or is still held; the four
        // masks used here (516, 32776, 2049, 8194) are reused throughout handleMovement.
        downHeld = GameCanvas.isPressed(32776);
        leftHeld = GameCanvas.isPressed(2049);
        rightHeld = GameCanvas.isPressed(8194);

        up = GameCanvas.isHeld(516) || upHeld;
        down = GameCanvas.isHeld(32776) || downHeld;
        left = GameCanvas.isHeld(2049) || leftHeld;
        right = GameCanvas.isHeld(8194) || rightHeld;

        // handleMovement runs only when SceneManager is not in its normal state.
        if (!SceneManager.isNormalState()) {
            handleMovement();
        }
    }


    /**
     * The order matters: input may change the state before updateActions acts on it, and the
     * timers advance last.
     */
    public void update() {

        handleInput();

        updateActions();

        animateGold();

        decayCombo();

        regenRage();
    }

    /**
     * True only with no selected target, no hostage, no chasing flag and no attack in progress.
     */
    public boolean canAct() {
        return selectedTarget == null && hostage == null && !chasing && !isAttacking();
    }

    public boolean isExtraForm() {
        return heroType > 3;
    }


    /**
     * Team 0 only, and the caller guarantees challenger is non-null. When the target is ready and
     * the attack boxes overlap, a normal form turns to face the challenger, switches to its hit
     * state and snaps 1 px beside it on the side it faces. An extra form returns true without
     * acting. If the timer runs out instead, the challenger gets pose 7 and is dropped.
     */
    public boolean tryHitOpponent() {
        if (team == 0) {
            if (GameScene.isTargetReady()) {
                if (canAct() && overlap(attackBox, challenger.x, challenger.y, challenger.attackBox, 0)) {

                    if (!isExtraForm()) {
                        setFacingLeft(!challenger.isFacingRight());

                        setAction(getHitState(), true);

                        int dir = challenger.isFacingLeft() ? -1 : 1;
                        x = challenger.x + dir;
                        y = challenger.y + 1;
                        chasing = true;

                        addKill();

                        GameScene.onChallengeAccepted();
                    }
                    return true;
                }
            } else if (GameScene.isTimeout()) {
                challenger.setPose(7);
                challenger = null;
            }
        }

        return false;
    }

    /**
     * Per-hero throw state; throwGrabbed uses it for heroes 1–3, and every other hero type gives
     * -1.
     */
    public int getThrowState() {
        int result = -1;

        switch (heroType) {
            case 0:
                result = 28;
                break;
            case 1:
                result = 85;
                break;
            case 2:
                result = 110;
                break;
            case 3:
                result = 114;
                break;
        }

        return result;
    }

    /**
     * Per-hero guard state, the last step of the duel in onStateEnd; heroes 1 and 3 also take
     * special attack types from it in getAttackType.
     */
    public int getGuardState() {
        int result = -1;

        switch (heroType) {
            case 0:
                result = 32;
                break;
            case 1:
                result = 79;
                break;
            case 2:
                result = 98;
                break;
            case 3:
                result = 125;
                break;
        }


        return result;
    }

    public boolean isChargeState() {
        return state == getGuardState();
    }

    /**
     * Per-hero duel hit state: tryHitOpponent enters it and onStateEnd starts the block roll from
     * it.
     */
    public int getHitState() {
        switch (heroType) {
            case 0:
                return 30;
            case 1:
                return 77;
            case 2:
                return 95;
            case 3:
                return 123;
        }

        return -1;
    }

    /**
     * Per-hero block state that onStateEnd picks when the challenger's block roll succeeds.
     */
    public int getBlockHitState() {
        switch (heroType) {
            case 0:
                return 31;
            case 1:
                return 78;
            case 2:
                return 96;
            case 3:
                return 124;
        }

        return -1;
    }


    /**
     * Sums the actor's damage, the weapon bonus for this hero and the agility bonus read from
     * SceneManager.playerSprite. With damage 30, weapon 10 and agility 5 the result is 45, or 90
     * while dodging.
     */
    public int computeAttackValue() {

        int weaponBonus = world.game.gameScene.getAttackBonusFor(heroType, getWeaponBonus());

        int agilityBonus = world.game.gameScene.getAgilityBonus(SceneManager.playerSprite.getAgility());

        int totalDamage = damage + weaponBonus + agilityBonus;

        // 闪避成功时伤害加倍
        if (dodging) {
            totalDamage <<= 1;
        }

        return totalDamage;
    }

    /**
     * Uses the same two bonuses as computeAttackValue plus a flat 10, and never doubles.
     */
    public int computeDefense() {

        return 10 + (world.game.gameScene.getAttackBonusFor(heroType, getWeaponBonus())
                + world.game.gameScene.getAgilityBonus(SceneManager.playerSprite.getAgility()));
    }

    public int computeDodgeChance() {

        return world.game.gameScene.getDodgeChance(upgradeLevels[2]) + baseDodgeChance;
    }


    /**
     * onStateEnter calls onAttackEnd and rolls the dodge chance only for these four states, one
     * per hero 0–3.
     */
    public boolean isFinisherState(int action) {
        switch (action) {
            case 43:
            case 65:
            case 88:
            case 120:
                return true;
        }

        return false;
    }

    /**
     * Allowed only for team 0, outside state 144, with no selected target and no hostage.
     */
    public boolean canSlide() {
        boolean mark = false;

        if (team == 0 && state != 144 && selectedTarget == null && hostage == null) {
            mark = true;
        }

        return mark;
    }

    /**
     * Sets state 144 and drops every held target. velX becomes 1 or -1, and 0 counts as -1.
     * targetY grows by 500, so the landing line moves 500 px.
     */
    public void startJump() {
        setAction(144, true);
        clearActions();

        velX = velX > 0 ? 1 : -1;

        targetY += 500;
    }

    /**
     * If the player is below the view bottom or inside a solid tile, it moves to three cell
     * heights above the map bottom and then left two cell widths at a time until the tile is not
     * solid (32 px steps with 16 px cells). Otherwise it takes state 11 where it stands.
     */
    public void respawnAt(int goldLoss) {

        int tile = TileMap.getTileType(x, y);

        if (y >= TileMap.getViewBottom() || isSolidTile(tile)) {
            y = TileMap.mapPixelHeight - TileMap.cellHeight * 3;

            // 向左寻找非实心的位置
            while (isSolidTile(TileMap.getTileType(x, y))) {
                x -= TileMap.cellWidth * 2;
            }

            setAction(0, true);
        } else {
            setAction(11, true);
        }

        startInvulnerability();

        // A positive change does not count toward damageTaken, and the clamp stops health at
        // maxHealth.
        changeHealth(maxHealth);
        changeGoldBy(-goldLoss);

        deathCount++;

        if (grabbedTarget != null) {
            grabbedTarget.setPose(4);
            grabbedTarget = null;
        }
    }


    /**
     * Runs once per update after input. It can end the stage, run bonus-scene tile rules, hand off
     * to freezeUpdate, or resolve a duel, and only then run the behaviour for the current state.
     */
    private void updateActions() {

        int tile = TileMap.getTileType(x, y);

        // Moving onto an exit tile ends the stage with result 1 when no enemy remains or the game
        // is frozen.
        if (isExitTile(tile) && (velX != 0 || velY != 0)) {
            int count = countActors(false);

            if (frozen || count == 0) {
                GameScene.showResultPage(1);
                return;
            }
        }

        // In a bonus scene a solid tile under a landed player starts a jump, and the ladder and
        // spike tiles start slides.
        if (SceneManager.isBonusScene()) {
            if (hasLanded() && isSolidTile(tile)) {
                startJump();
                return;
            }

            if (y != targetY || jumpVelY != 0) {

                if (isFalling()) {
                    // Falling only ends the run (result 2) once y is 300 px past the view bottom.
                    if (y > TileMap.getViewBottom() + 300) {
                        GameScene.showResultPage(2);
                    }
                }
            } else {
                if (isLadderTile(tile)) {
                    if ((velX > 0 || velY > 0) && canSlide()) {
                        setFacingLeft(false);
                        setAction(142, true);
                    }
                } else if (isSpikeTile(tile)) {
                    // Spike tiles slide leftward on negative movement except in scene 32; ladder
                    // tiles slide rightward on positive movement.
                    if (SceneManager.getCurrentSceneIndex() != 32 && (velX < 0 || velY < 0) && canSlide()) {
                        setFacingLeft(true);

                        setAction(142, true);
                    }
                } else if (isSolidTile(tile) && state != 144) {
                    startJump();
                }
            }

            // A frozen player who has come to rest in state 143 opens the jump prompt.
            if (frozen) {
                if (state == 143 && velY == 0) {
                    waitingForSelect = true;
                    world.game.gameScene.playAttackSound();
                }
            }
        }


        if (frozen) {
            freezeUpdate();
            return;
        }

        if (invulnTimer > 0) {
            --invulnTimer;
        }


        if (challenger != null && tryHitOpponent()) {
            return;
        }

        switch (state) {
            case 0:
                if (hasShield()) {
                    if (hasIdleTarget(false)) {
                        setAction(138, false);
                    }
                }

                // After more than 320 idle ticks a shake is triggered and the count restarts.
                if (idleTicks > 320) {
                    GameScene.triggerShake();
                    idleTicks = 0;
                }
                break;

            case 7:
            case 48:
            case 71:
            case 74:
            case 131:
                // These airborne states move on to nextState only once landed; state 7 also
                // updates its flinch each tick.
                if (hasLanded()) {
                    setAction(nextState, true);
                }
                if (state == 7) {
                    updateFlinch();
                }
                break;

            case 12:
                // On confirm a 50 percent roll picks state 16 (the grabbed actor gets pose 4 and
                // is dropped) or state 13 (it gets pose 3 and stays held). Cancel picks state 9
                // with pose 5.
                if (GameScene.isConfirmPressed()) {
                    if (GameCanvas.randomChance(50, 100)) {
                        setAction(16, true);
                        if (grabbedTarget != null) {
                            grabbedTarget.setPose(4);
                            grabbedTarget = null;
                        }
                        break;
                    }
                    setAction(13, true);
                    if (grabbedTarget != null) {
                        grabbedTarget.setPose(3);
                    }
                    break;
                }
                if (GameScene.isCancelPressed()) {
                    setAction(9, true);
                    if (grabbedTarget != null) {
                        grabbedTarget.setPose(5);
                    }
                }
                break;

            case 18:
                // The pickup happens on a frame whose attack offset is non-zero, and only if the
                // item is not already held and no hostage is carried.
                if (nearTarget != null && (attackOffset[0] != 0 || attackOffset[1] != 0) && !nearTarget.held && hostage == null) {
                    nearTarget.setCarryState(0);
                    hostage = nearTarget;
                    nearTarget = null;
                }
                if (hostage != null) {
                    hostage.followHolder(false);
                }
                break;

            case 19:
            case 20:
                if (hostage != null) {
                    hostage.followHolder(false);
                }
                break;

            case 21:
                // The hostage is set down once the attack offset returns to zero.
                if (attackOffset[0] == 0 && attackOffset[1] == 0 && hostage != null) {
                    hostage.setCarryState(1);
                    hostage = null;
                }
                if (hostage != null) {
                    hostage.followHolder(false);
                }
                break;

            case 24:
            case 26:
            case 27:
                if (selectedTarget != null) {
                    selectedTarget.followHolder(true);
                    // hitCounter counts ticks in the state. The break after effect 5 means one
                    // tick never fires both, so if both frames are equal only effect 5 applies.
                    hitCounter++;
                    if (hitCounter == hitStartFrame) {
                        selectedTarget.setEffect(5);
                        break;
                    }
                    if (hitCounter == hitEndFrame) {
                        selectedTarget.setEffect(6);
                    }
                }
                break;

            case 28:
                if (selectedTarget != null) {
                    // On the last frame effect 2 is applied and the target stops following.
                    if (isLastFrame()) {
                        selectedTarget.setEffect(2);
                        break;
                    }
                    selectedTarget.followHolder(false);
                }
                break;

            case 47:
            case 70:
                if (isFalling()) {
                    setAction(nextState, true);
                }
                break;

            case 57:
            case 59:
                if (lockedTarget != null) {
                    // y moves 2 px per tick toward the locked target's ground line and stops
                    // within a 2 px band.
                    if (y > lockedTarget.targetY + 2) {
                        y -= 2;
                    } else if (y < lockedTarget.targetY - 2) {
                        y += 2;
                    }
                    // The state ends once the player passes 25 px beyond the target in its
                    // direction of travel or reaches a map edge; if it cannot advance it falls
                    // back to idle.
                    if (velX > 0 && (x > lockedTarget.x + 25 || getRight() >= TileMap.getMapPixelWidth())
                            || velX < 0 && (x < lockedTarget.x - 25 || getLeft() <= 0)) {
                        setAction(nextState, true);
                        break;
                    }
                    if (!canAdvance()) {
                        setAction(0, true);
                    }
                }
                break;

            case 85:
            case 110:
            case 114:
                // These are the throw states of heroes 1–3; only 114 can also be cut short by the
                // cooldown. When the attack offset returns to 0, the target gets effect 3 and is
                // let go.
                if (state == 114) {
                    checkCooldownBreak();
                }
                if (attackOffset[0] == 0) {
                    if (selectedTarget != null) {
                        selectedTarget.setEffect(3);
                        selectedTarget = null;
                    }
                    break;
                }
                if (selectedTarget != null) {
                    selectedTarget.followHolder(true);
                }
                break;

            case 101:
                // An enemy behind stops the run and moves on to nextState.
                if (findEnemyBehind() != null) {
                    setRunning(false);
                    setAction(nextState, true);
                    break;
                }
                if (!canAdvance()) {
                    setAction(0, true);
                }
                break;

            case 103:
                // Drops item 9 only on the first tick of a frame with a non-zero attack offset.
                if (attackOffset[0] != 0 && frameTick == 0) {
                    dropItem(9);
                }
                break;

            case 104:
                // Landing stops all three velocities.
                if (hasLanded()) {
                    velX = 0;
                    velY = 0;
                    jumpVelY = 0;
                    GameScene.resetShakeTimer();
                }
                break;

            case 118:
                // The grab is tried each tick until a target is found; the target then gets effect
                // 8 and follows.
                if (selectedTarget == null) {
                    selectedTarget = findGrabTarget();
                    if (selectedTarget != null) {
                        selectedTarget.setEffect(8);
                    }
                }
                if (selectedTarget != null) {
                    selectedTarget.followHolder(true);
                }
                break;

            case 119:
                checkCooldownBreak();
                if (selectedTarget != null) {
                    selectedTarget.followHolder(true);
                }
                break;

            case 132:
                // With no target, a grab is tried first. Failing that, on an active frame the
                // chain continues to state 141 while chaseLimit is positive, or the chase ends;
                // with no chaseLimit left it goes idle. A held target is released with effect 9
                // when the second offset is zero.
                if (selectedTarget == null) {
                    selectedTarget = findGrabTarget();
                    if (selectedTarget != null) {
                        selectedTarget.setEffect(8);
                        break;
                    }
                    if (attackOffset[0] != 0) {
                        if (chaseLimit > 0) {
                            pickNearestChase();
                            if (chaseTarget != null) {
                                setMoveTarget(chaseTarget, true);
                                setAction(141, true);
                                chaseLimit--;
                                break;
                            }
                            clearChase();
                            break;
                        }
                        setAction(0, true);
                    }
                    break;
                }
                if (selectedTarget != null) {
                    selectedTarget.followHolder(true);
                    if (attackOffset[1] == 0) {
                        selectedTarget.setEffect(9);
                        selectedTarget = null;
                    }
                }
                break;

            case 141: {
                if (chaseTarget != null) {
                    int goalY = chaseTarget.targetY;
                    // Vertical speed is 8 px per tick toward the target's ground line, and within
                    // 8 px the player snaps onto it.
                    if (y < goalY - 8) {
                        velY = 8;
                    } else if (y > goalY + 8) {
                        velY = -8;
                    }
                    if (distanceY(chaseTarget) < 8) {
                        velY = 0;
                        y = goalY;
                    }
                    // The player keeps closing in horizontally while 50 px or more away and able
                    // to advance.
                    if (distanceX(chaseTarget) >= 50 && canAdvance()) {
                        setMoveTarget(chaseTarget, true);
                    } else {
                        velX = 0;
                    }
                    // 到达目标后绕到其身前发动技能
                    if (velX == 0 && velY == 0) {
                        // Once both speeds are zero, the player faces the target, is placed 40 px
                        // on its facing side and fires skill 3 without paying energy.
                        setMoveTarget(chaseTarget, true);
                        int offset = 40;
                        x = chaseTarget.x + (isFacingRight() ? offset : -offset);
                        useSkill3(true);
                    }
                    break;
                }
                clearChase();
                setAction(0, true);
                break;
            }

            case 144:
                if (hasLanded()) {
                    setAction(nextState, true);
                }
                break;

            case 146:
                if (attackOffset[0] != 0 && canSwitchHero()) {
                    // Extra forms drop their item when leaving: hero 4 drops item 5 and hero 5
                    // drops item 6; then hero 0 returns.
                    dropItem(heroType - 4 + 5);
                    setHero(0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Only frames 1 and 3 count, on their first tick, so each such frame spends one cooldown step;
     * on expiry state 147 starts and the targets are dropped.
     */
    public void checkCooldownBreak() {
        if (frame < 4 && frame % 2 == 1 && frameTick == 0 && tickCooldown()) {
            setAction(147, true);
            clearActions();
        }
    }

    public void clearChase() {
        pursuing = false;
        chaseTarget = null;
        chaseLimit = -1;
    }

    /**
     * A pending jump prompt takes priority over the chase prompt.
     */
    public void handlePrompt() {
        if (waitingForSelect) {
            handleJumpPrompt();
        } else if (pursuing) {
            handleChasePrompt();
        }
    }

    public void handleJumpPrompt() {
        // Confirm keeps the jump; cancel turns it into state 144 with no horizontal speed. Both
        // close the prompt.
        if (GameScene.isConfirmPressed()) {
            waitingForSelect = false;
            GameScene.closePrompt();
        } else if (GameScene.isCancelPressed()) {
            waitingForSelect = false;
            setAction(144, true);
            velX = 0;
            GameScene.closePrompt();
        }
    }

    public void handleChasePrompt() {
        // Confirm starts a chase jump toward the nearest candidate, spending one chaseLimit step,
        // or goes idle when there is none. Cancel goes idle. Both close the prompt.
        if (GameScene.isConfirmPressed()) {
            pickNearestChase();
            if (chaseTarget == null) {
                setAction(0, true);
            } else {
                setMoveTarget(chaseTarget, true);
                setAction(141, true);
                chaseLimit--;
            }
            pursuing = false;
            GameScene.closePrompt();
        } else if (GameScene.isCancelPressed()) {
            setAction(0, true);
            pursuing = false;
            GameScene.closePrompt();
        }
    }

    // 从随机位置开始，寻找最近的可追击敌人
    public void pickNearestChase() {
        // Starts the scan at a random index and wraps, so ties on distance go to whichever tied
        // actor the scan meets first. The score is dx + dy: dx 40 and dy 10 (50) beat dx 60 and dy
        // 0.
        chaseTarget = null;
        int index = GameCanvas.randomInRange(0, SceneManager.spriteCount - 1);
        int checked = 0;
        int best = 99999;
        while (checked < SceneManager.spriteCount) {
            Actor actor = SceneManager.sprites[index];
            if (actor.isEnemyKind()) {
                // While scrolling is locked, enemies beyond either right-hand view bound are
                // skipped.
                if (TileMap.scrollLocked && (actor.x > TileMap.viewX + GameCanvas.screenWidth || actor.x > TileMap.savedViewX + TileMap.viewWidth)) {
                    index = (index + 1) % SceneManager.spriteCount;
                    checked++;
                    continue;
                }
                // Candidates must not be on team 1, must not be in their dead state, must be on
                // the ground, and must be less than a screen width away horizontally.
                if (actor.team != 1 && actor.state != actor.getDeadState() && actor.isOnGround() && distanceX(actor) < GameCanvas.screenWidth) {
                    int dist = distanceX(actor) + distanceY(actor);
                    if (dist < best) {
                        chaseTarget = actor;
                        best = dist;
                    }
                }
            }
            index++;
            if (index >= SceneManager.spriteCount) {
                index = 0;
            }
            checked++;
            if (checked > SceneManager.spriteCount) {
                break;
            }
        }
    }

    /**
     * Scans from sprite index 1, so slot 0 is never considered. It returns the first enemy within
     * 8 px vertically that is not ahead, with dx above 10 and at most its hit-box width plus 10; a
     * 30 px wide box allows up to 40 px.
     */
    public Actor findEnemyBehind() {
        for (int i = 1; i < SceneManager.spriteCount; i++) {
            Actor actor = SceneManager.sprites[i];
            if (actor.isEnemyKind()) {
                int reach = actor.hitBox[2] - actor.hitBox[0] + 10;
                int dx = distanceX(actor);
                if (distanceY(actor) <= 8 && !isTargetAhead(actor) && dx <= reach && dx > 10) {
                    return actor;
                }
            }
        }
        return null;
    }

    /**
     * Needs an active attack offset. The first pass tests the attack point against each enemy's
     * hit box. The second pass takes any enemy in the lane that faces the player and is ahead,
     * with no distance limit.
     */
    public Actor findGrabTarget() {
        if (attackOffset[0] == 0) {
            return null;
        }
        for (int i = 1; i < SceneManager.spriteCount; i++) {
            Actor actor = SceneManager.sprites[i];
            if (actor.isEnemyKind()) {
                int px = x + attackOffset[0];
                int py = y + attackOffset[1];
                if (distanceY(actor) <= 8 && actor.hitTest(px, py, actor.hitBox, 0)) {
                    return actor;
                }
            }
        }
        for (int i = 1; i < SceneManager.spriteCount; i++) {
            Actor actor = SceneManager.sprites[i];
            if (actor.isEnemyKind() && distanceY(actor) <= 8 && actor.isFacing(this) && isTargetAhead(actor)) {
                return actor;
            }
        }
        return null;
    }

    /**
     * The guard state takes priority, then state 13, then the special states 112 and 113. After
     * that heroes 1 and 5 default to the strong type, and hero 3 uses the skill type except in its
     * listed combo states.
     */
    public int getAttackType() {
        if (state == getGuardState()) {
            switch (heroType) {
                case 1:
                    return getStrongHitType();
                case 3:
                    return 12;
                default:
                    return 1;
            }
        }
        if (state == 13) {
            return getNormalHitType();
        }
        if (isSpecialAttackState()) {
            return getSkillHitType();
        }
        switch (heroType) {
            case 1:
                if (state != 64 && state != 73 && state != 138) {
                    return getStrongHitType();
                }
                break;
            case 3:
                if (state >= 115 && state < 118 || state == 120 || state == 121 || state >= 126 && state <= 128 || state == 131) {
                    break;
                }
                return getSkillHitType();
            case 5:
                return getStrongHitType();
            default:
                break;
        }
        return getNormalHitType();
    }

    /**
     * Requires canBeHit and not ignoresHits, and team 2 is never vulnerable.
     */
    public boolean isVulnerable() {
        if (canBeHit() && !ignoresHits()) {
            if (team == 2) {
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean canChaseTarget(Actor target) {
        return canAct() && isTargetAhead(target) && (state == 1 || state == 2);
    }


    /**
     * Looks for an actor behind within 50 px; it must be on team 0, and with byChance a 20 percent
     * roll must also pass.
     */
    public boolean hasIdleTarget(boolean byChance) {
        Actor found = findTarget(false, false);

        boolean ok = true;

        if (byChance) {
            ok = GameCanvas.randomChance(20, 100);
        }

        return found != null && found.team == 0 && ok;
    }

    /**
     * A nearby item or carryable actor takes priority over attacking. Otherwise the hero's first
     * attack state is used, replaced by state 138 when a target behind passes the 20 percent roll.
     */
    public void attack() {
        if (nearTarget != null) {
            switch (nearTarget.kind) {
                case 38: {
                    // Item state minus 4 is the hero slot it grants, so state 5 gives slot 1.
                    // Picking up is skipped for a hidden item or for the hero already in use, when
                    // switching is possible.
                    int slot = nearTarget.state - 5 + 1;
                    if (canSwitchHero() && slot == heroType || nearTarget.isHidden) {
                        break;
                    }
                    int itemState = nearTarget.state;
                    int hint = itemState >= 5 && itemState <= 9 ? 0 : 1;
                    // The first time, the matching hint is shown and nothing else happens; after
                    // that state 22 starts, and its end runs resolveNearTarget.
                    if (!GameScene.hints.shown[hint]) {
                        GameScene.hints.show(hint);
                        return;
                    }
                    setAction(22, true);
                    return;
                }
                case 39:
                case 62: {
                    int left = x + attackBox[0];
                    int right = x + attackBox[2];
                    int px = nearTarget.x;
                    // A carryable actor is taken when it is ahead or its x lies strictly inside
                    // the attack box span.
                    if (!isTargetAhead(nearTarget) && (px <= left || px >= right)) {
                        break;
                    }
                    setAction(18, true);
                    return;
                }
                default:
                    break;
            }
        }
        int action = getAttackState();
        if (hasIdleTarget(true)) {
            action = 138;
        }
        if (action >= 0) {
            actionPending = false;
            aimed = true;
            setAction(action, true);
        }
    }

    /**
     * Heroes 1–3 mark the target released and use their throw state; hero 0 and the extra forms
     * use state 28 with effect 1.
     */
    public void throwGrabbed() {
        if (selectedTarget != null) {
            if (heroType != 0 && !isExtraForm()) {
                selectedTarget.released = true;
                setAction(getThrowState(), true);
            } else {
                setAction(28, true);
                selectedTarget.setEffect(1);
            }
        }
    }

    public void dropCarried() {
        if (hostage != null) {
            setAction(21, true);
        }
    }

    /**
     * Every hero type 0–5 gives a positive dash state; only normal forms call onAttackEnd here.
     */
    public void dashAttack() {
        int dash = getDashState();
        if (dash > 0) {
            setAction(dash, true);
            if (!isExtraForm()) {
                onAttackEnd();
            }
        }
    }

    public int getDashState() {
        int result = -1;
        switch (heroType) {
            case 0:
                result = 46;
                break;
            case 1:
                result = 69;
                break;
            case 2:
                result = 89;
                break;
            case 3:
                result = 121;
                break;
            case 4:
            case 5:
                result = 146;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Hero 3 checks in order: expired cooldown (115), a counter target behind passing a 10 percent
     * roll (113), skill lock (-1), no target ahead within reach (112), otherwise 115.
     */
    public int getAttackState() {
        int result = -1;
        switch (heroType) {
            case 0:
                result = 38;
                break;
            case 1:
                result = 61;
                break;
            case 2:
                result = 86;
                break;
            case 3:
                if (cooldown <= 0) {
                    result = 115;
                    break;
                }
                if (findCounterTarget() != null && GameCanvas.randomChance(10, 100)) {
                    result = 113;
                    break;
                }
                if (GameScene.isSkillLocked()) {
                    break;
                }
                if (findTarget(true, true) == null) {
                    result = 112;
                    break;
                }
                result = 115;
                break;
            case 4:
                result = 33;
                break;
            case 5:
                result = 136;
                break;
            default:
                break;
        }
        return result;
    }

    public boolean isHeavyAttack() {
        switch (state) {
            case 45:
                return true;
            case 112:
            case 113:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the first actor from index 1 that is an enemy, or downed when includeDowned is set,
     * within 8 px vertically and 50 px horizontally, on the side that ahead asks for.
     */
    public Actor findTarget(boolean ahead, boolean includeDowned) {
        for (int i = 1; i < SceneManager.spriteCount; i++) {
            Actor actor = SceneManager.sprites[i];
            if ((actor.isEnemyKind() || includeDowned && actor.isDowned()) && distanceY(actor) <= 8 && distanceX(actor) <= 50
                    && (isTargetAhead(actor) && ahead || !isTargetAhead(actor) && !ahead)) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Needs a team-0 enemy in the lane (under 8 px), near within 30 by 30, and not ahead.
     */
    public Actor findCounterTarget() {
        for (int i = 1; i < SceneManager.spriteCount; i++) {
            Actor actor = SceneManager.sprites[i];
            if (actor.isEnemyKind() && actor.team == 0 && distanceY(actor) < 8 && actor.isNear(30, 30) && !isTargetAhead(actor)) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Skips index 0; with all set it counts every other sprite, otherwise only enemies.
     */
    public int countActors(boolean all) {
        int count = 0;
        for (int i = 1; i < SceneManager.spriteCount; i++) {
            if (SceneManager.sprites[i].isEnemyKind() || all) {
                count++;
            }
        }
        return count;
    }

    public int getSkill2State() {
        int result = -1;
        switch (heroType) {
            case 0:
                result = 45;
                break;
            case 1:
                result = 80;
                break;
            case 2:
                result = 100;
                break;
            case 3:
                result = 126;
                break;
            default:
                break;
        }
        return result;
    }

    public int getSkill3State() {
        int result = -1;
        switch (heroType) {
            case 0:
                result = 56;
                break;
            case 1:
                result = 82;
                break;
            case 2:
                result = 108;
                break;
            case 3:
                result = 132;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * The chase skill is checked on its own; the other three are exclusive, in the order shield,
     * skill 2, skill 3.
     */
    public void tryAbility() {
        if (GameCanvas.isPressed(256)) {
            useChaseSkill();
        }
        if (GameCanvas.isPressed(1024)) {
            useShieldSkill();
        } else if (GameCanvas.isPressed(16384)) {
            useSkill2();
        } else if (GameCanvas.isPressed(65536)) {
            useSkill3(false);
        }
    }

    /**
     * Queues spawn kind 14 at 10 px below the top of the hit box, with the facing flag inverted.
     */
    public void spawnSkillEffect() {
        SceneManager.enqueuePending(14, 0, x, y + hitBox[1] + 10, !isFacingRight(), tag);
    }

    /**
     * Normal forms only. It spends 80 energy, allows a chain of three chase jumps and leaves the
     * target choice to the chase prompt.
     */
    public void useChaseSkill() {
        if (isExtraForm()) {
            return;
        }
        short cost = skillCosts[0];
        if (energy < cost) {
            return;
        }
        changeEnergy(-cost);
        attacking = true;
        pursuing = true;
        chaseLimit = 3;
        chaseTarget = null;
        spawnSkillEffect();
        setAction(140, true);
        world.game.gameScene.playChaseSound();
    }

    public boolean hasShield() {
        return shieldCharges > 0;
    }

    /**
     * Also allowed in extra forms. It sets three charges and pops up a message, but does not
     * change the state.
     */
    public void useShieldSkill() {
        short cost = skillCosts[1];
        if (energy < cost) {
            return;
        }
        changeEnergy(-cost);
        attacking = true;
        shieldCharges = 3;
        spawnSkillEffect();
        world.game.gameScene.spawnEffect(1, x, y, false);
        world.game.gameScene.playSkillSound();
        world.game.gameScene.showPopup(0, x, y - 20);
    }

    /**
     * Energy is spent before the state is looked up.
     */
    public void useSkill2() {
        if (isExtraForm()) {
            return;
        }
        short cost = skillCosts[2];
        if (energy < cost) {
            return;
        }
        changeEnergy(-cost);
        int action = getSkill2State();
        if (action >= 0) {
            attacking = true;
            setAction(action, true);
            spawnSkillEffect();
            world.game.gameScene.playSkillSound();
        }
    }

    /**
     * free skips the energy check and cost; state 141 uses it when a chase jump arrives.
     */
    public void useSkill3(boolean free) {
        if (isExtraForm()) {
            return;
        }
        if (!free) {
            short cost = skillCosts[3];
            if (energy < cost) {
                return;
            }
            changeEnergy(-cost);
        }
        int action = getSkill3State();
        if (action >= 0) {
            attacking = true;
            setAction(action, true);
            spawnSkillEffect();
            world.game.gameScene.playSkillSound();
        }
    }

    /**
     * actionPending is always set, even when no lock is taken.
     */
    public void lockTarget(Actor target) {
        actionPending = true;
        if (isAttacking() && lockedTarget == null) {
            lockedTarget = target;
            target.captured = true;
        }
    }

    public void releaseLockedTarget() {
        if (lockedTarget != null) {
            lockedTarget.captured = false;
            lockedTarget = null;
        }
    }

    /**
     * A press toward the facing side while aimed switches to state 36. Otherwise input is read per
     * state: idle, walk (1), run (2), carry (19, 20), hold (26, 27) and the combo states.
     */
    public void handleMovement() {
        if (aimed && canAct() && isDpadTiltedOther()) {
            setAction(36, true);
            aimed = false;
            return;
        }
        switch (state) {
            case 0: {
                // Mask 10243 is the left mask plus the right mask, and 33292 is up plus down; a
                // tap of either starts a run.
                if (GameCanvas.isTapped(10243)) {
                    setFacingLeft(GameCanvas.isConfirmTapped());
                    setAction(2, true);
                    break;
                }
                if (GameCanvas.isTapped(33292)) {
                    setAction(2, true);
                    velY = up ? -4 : 4;
                    break;
                }
                if (!left && !right) {
                    if (!up && !down) {
                        if (GameCanvas.isPressed(4112)) {
                            attack();
                            break;
                        }
                        tryAbility();
                        break;
                    }
                    setAction(1, true);
                    velY = up ? -3 : 3;
                    velX = 0;
                    break;
                }
                setFacingLeft(left);
                setAction(1, true);
                break;
            }
            case 1:
                // Mask 43535 is all four direction masks; releasing every direction returns to
                // idle. Walking moves 3 px vertically per tick.
                if (!GameCanvas.isHeld(43535)) {
                    setAction(0, true);
                    break;
                }
                if (!up && !down) {
                    velY = 0;
                } else {
                    velY = up ? -3 : 3;
                }
                if (!left && !right) {
                    velX = 0;
                } else {
                    if (velX == 0) {
                        startMove();
                    }
                    if (isDpadTiltedOther() && !isDpadTilted()) {
                        setRunning(true);
                    }
                }
                if (GameCanvas.isPressed(4112)) {
                    attack();
                    break;
                }
                tryAbility();
                break;
            case 2:
                // Pushing toward the facing side while running switches to state 3.
                if (isDpadTiltedOther()) {
                    setAction(3, true);
                    break;
                }
                if (isDpadTilted() && velX == 0) {
                    startMove();
                }
                if (!up && !down) {
                    velY = 0;
                } else {
                    velY = up ? -4 : 4;
                }
                if (GameCanvas.isPressed(4112)) {
                    dashAttack();
                }
                break;
            case 4:
            case 25:
            case 36:
            case 37:
                tryAbility();
                break;
            case 19:
                // Carrying and holding move vertically at 2 px per tick in their moving states.
                if (!left && !right) {
                    if (up || down) {
                        setAction(20, true);
                        velY = up ? -3 : 3;
                        velX = 0;
                    }
                } else {
                    setFacingLeft(left);
                    setAction(20, true);
                }
                if (GameCanvas.isPressed(4112)) {
                    dropCarried();
                }
                break;
            case 20:
                if (!GameCanvas.isHeld(43535)) {
                    setAction(19, true);
                    break;
                }
                if (!up && !down) {
                    velY = 0;
                } else {
                    velY = up ? -2 : 2;
                }
                if (!left && !right) {
                    velX = 0;
                } else {
                    if (velX == 0) {
                        startMove();
                    }
                    if (isDpadTiltedOther()) {
                        setRunning(true);
                    }
                }
                if (GameCanvas.isPressed(4112)) {
                    dropCarried();
                }
                break;
            case 26: {
                if (!left && !right) {
                    if (!up && !down) {
                        if (GameCanvas.isHeld(4112)) {
                            throwGrabbed();
                        }
                        break;
                    }
                    setAction(27, true);
                    velY = up ? -3 : 3;
                    velX = 0;
                    break;
                }
                setFacingLeft(left);
                setAction(27, true);
                break;
            }
            case 27:
                if (!GameCanvas.isHeld(43535)) {
                    setAction(26, true);
                    break;
                }
                if (!up && !down) {
                    velY = 0;
                } else {
                    velY = up ? -2 : 2;
                }
                if (!left && !right) {
                    velX = 0;
                } else {
                    if (velX == 0) {
                        startMove();
                    }
                    if (isDpadTiltedOther()) {
                        setRunning(true);
                    }
                }
                if (GameCanvas.isPressed(4112)) {
                    throwGrabbed();
                }
                break;
            case 33:
            case 34:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 61:
            case 62:
            case 63:
            case 64:
            case 86:
            case 87:
            case 115:
            case 116:
            case 117:
            case 136:
                // 连击：在当前动作结束后接下一段
                if (GameCanvas.isPressed(4112) && actionPending) {
                    actionPending = false;
                    if (hasIdleTarget(true)) {
                        nextState = 138;
                        break;
                    }
                    nextState = state + 1;
                }
                break;
            default:
                break;
        }
    }

    public boolean isLightAttackState() {
        switch (state) {
            case 38:
            case 39:
            case 41:
                return true;
            default:
                return false;
        }
    }

    public boolean isFinishState() {
        switch (state) {
            case 40:
            case 42:
            case 64:
                return true;
            default:
                return false;
        }
    }

    public boolean isFirstAttackState() {
        switch (state) {
            case 33:
            case 38:
            case 61:
            case 86:
            case 115:
            case 136:
                return true;
            default:
                return false;
        }
    }

    public boolean isSpecialAttackState() {
        switch (state) {
            case 112:
            case 113:
                return true;
            default:
                return false;
        }
    }

    /**
     * The strike box's vertical midpoint must lie inside the target's hit box, the strike box must
     * have positive width, and the target must be in the lane and within 30 by 30. State 112 also
     * needs the target ahead; 113 hits on either side.
     */
    public boolean isSkillHit(Actor target) {
        if (isSpecialAttackState()) {
            int midY = (strikeBox[1] + strikeBox[3] >> 1) + y;
            if (midY < target.getBoxBottom(target.hitBox) && midY > target.getBoxTop(target.hitBox)
                    && strikeBox[2] > strikeBox[0] && distanceY(target) <= 8 && target.isNear(30, 30)) {
                switch (state) {
                    case 112:
                        if (isTargetAhead(target)) {
                            return true;
                        }
                        break;
                    case 113:
                        return true;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Guard states of heroes other than 0 knock down on their last frames, and so do the listed
     * states. State 56 does so only during a chase, state 138 only against a target behind, and
     * any state does against an airborne, stationary target while not attacking.
     */
    public boolean knocksDown(Actor target) {

        if (state == getGuardState()) {
            if (heroType != 0) {
                if (isLastFrame() || isNearLastFrame()) {
                    return true;
                }
            }
        }

        switch (state) {
            case 13:
            case 35:
            case 43:
            case 45:
            case 50:
            case 65:
            case 73:
            case 74:
            case 75:
            case 81:
            case 88:
            case 92:
            case 102:
            case 104:
            case 120:
            case 121:
            case 128:
            case 131:
            case 137:
                return true;

            case 56:
                if (chaseTarget != null && (isLastFrame() || isNearLastFrame())) {
                    return true;
                }
                break;

            case 60:
            case 82:
            case 85:
            case 108:
            case 110:
            case 114:
            case 132:
                if (isLastFrame() || isNearLastFrame()) {
                    return true;
                }

                break;
        }


        if (state == 138 && !isTargetAhead(target)) {
            return true;
        }

        if (!target.isOnGround() && !isAttacking() && !target.isMoving()) {
            return true;
        }


        return false;
    }

    public static boolean isSkillState(int action) {
        switch (action) {
            case 28:
            case 35:
            case 45:
            case 50:
            case 71:
            case 88:
            case 92:
            case 104:
            case 108:
            case 128:
                return true;
        }

        return false;
    }

    public boolean isFreezeState() {

        switch (state) {
            case 48:
            case 50:
            case 71:
            case 73:
            case 92:
            case 121:
                return true;
        }
        return false;
    }


    /**
     * Item states 5–9 swap the hero: the current hero's item is dropped first and hero = state −
     * 4, so item 8 gives hero 4. Hero 3 also gets a fresh cooldown. Other item types give their
     * effect plus 100 points.
     */
    public void resolveNearTarget() {
        if (nearTarget == null) {
            return;
        }

        int itemType = nearTarget.state;

        // 5 至 9：人物道具
        if (itemType >= 5 && itemType <= 9) {
            if (nearTarget.isHidden) {
                return;
            }

            dropHeroItem(nearTarget.x, nearTarget.y);
            setHero(itemType - 5 + 1);

            if (heroType == 3) {
                resetCooldown();
            }

            nearTarget.isDone = true;
            nearTarget = null;
        } else {
            switch (itemType) {
                case 0:
                    if (GameScene.timeLeft > 0) {
                        // Adds 60 000 to timeLeft, only while it is still positive.
                        GameScene.timeLeft += (60 * 1000);
                    }

                    break;
                case 1:
                    // Half of maxEnergy: 50 with maxEnergy 100.
                    changeEnergy(50 * maxEnergy / 100);
                    break;
                case 2:
                case 3:
                case 4:
                    changeHealth(healPercents[itemType - 2] * maxHealth / 100);
                    break;
            }

            addGold(100);
            nearTarget.isDone = true;
            nearTarget = null;
        }

    }


    /**
     * Drops an item only when switching is allowed and a slot exists, then falls back to hero 0.
     */
    public void dropHeroItem(int px, int py) {
        if (canSwitchHero()) {
            int slot = getSlotIndex();
            if (slot >= 0) {
                SceneManager.enqueuePending(38, slot, px, py, false, tag);
                setHero(0);
            }
        }
    }


    /**
     * A call while already frozen changes nothing; otherwise the counters restart and input is
     * cleared.
     */
    public static void freezeAll(int freezeLevel) {
        if (frozen) {
            return;
        }

        frozen = true;
        freezeMode = freezeLevel;
        freezeTicks = 0;
        freezePhase = 0;

        GameCanvas.clearKeyBuffers();
        GameCanvas.resetPointerState();
    }

    public static void setTargetedEnemyStatic(Actor target) {
        targetedEnemy = target;
    }

    public static void unfreeze() {
        frozen = false;
    }

    /**
     * Mode 0 waits to land, then faces right and runs, letting up and down steer at 3 px per tick.
     * Mode 1 moves the camera to targetedEnemy, waits for the view to settle, moves it back, then
     * hides the enemy and unfreezes. freezeTicks rises by 2 per call in mode 1 unless the timer is
     * paused, so phase 0's tick 20 comes after 10 calls.
     */
    public void freezeUpdate() {
        ++freezeTicks;

        switch (freezeMode) {
            case 0:
                if (y != targetY || jumpVelY != 0) {
                    if (!hasLanded()) {
                        return;
                    }
                }

                setFacingLeft(false);
                if (state != 2 && state != 148 && isOnGround()) {
                    setAction(2, true);
                    clearActions();
                } else {
                    up = GameCanvas.isHeld(516);
                    down = GameCanvas.isHeld(32776);

                    if (!up && !down) {
                        velY = 0;
                        return;
                    }

                    velY = up ? -3 : 3;
                }
                break;

            case 1:

                if (!GameScene.timerPaused) {
                    ++freezeTicks;
                }

                switch (freezePhase) {
                    case 0:
                        if (freezeTicks == 20) {
                            world.game.tileMap.setLevel(targetedEnemy, true);
                            freezePhase++;
                            freezeTicks = 0;
                        }
                        break;

                    case 1:
                        if (freezeTicks > 10) {
                            if (world.game.tileMap.isViewMoved()) {
                                return;
                            }

                            freezePhase++;
                            freezeTicks = 0;
                        }
                        break;

                    case 2:
                        if (freezeTicks > 20) {
                            world.game.tileMap.setLevel(this, true);
                            freezePhase++;
                            freezeTicks = 0;
                        }
                        break;

                    case 3:

                        if (world.game.tileMap.isViewMoved()) {
                            return;
                        }

                        targetedEnemy.setHidden(true);
                        targetedEnemy.isDone = true;
                        targetedEnemy = null;

                        unfreeze();
                        break;
                }

                break;
        }
    }


    // 被攻击
    public void takeHit(Actor target, boolean knockDown) {

        // Applies an incoming hit. A shield absorbs it, and while grabbing only the grabbed
        // actor's hits count. The same attacker can only hit again on frame tick 0 of its
        // animation.
        if (ignoresHits()) {
            return;
        }

        if (hasShield()) {
            // Hits that land while already in state 37 are absorbed without using a charge.
            if (state != 37) {
                int action = 37;
                if (target.kind == 54 && target.state == 0) {
                    action = 36;
                }
                setAction(action, true);
                clearActions();

                --shieldCharges;

                if (shieldCharges <= 0) {
                    GameScene.onShieldUsedUp();
                }
            }
            return;
        }

        if (grabbedTarget != null && target != grabbedTarget) {
            return;
        }

        int targetState = target.state;

        if (attackedTarget != target || target.frameTick == 0) {

            int push = target.getDamage();

            changeHealth(-push);

            // Rage falls by twice the damage, and a drop to 0 turns the hit into a knockdown.
            addRage(-(push * 2));

            if (rage == 0) {
                knockDown = true;
            }

            // 4 is the default reaction and 7 applies to a knockdown (except on team 2) or when
            // airborne; state 9 or team 2 overrides both with 14.
            int nextAction = 4;
            if (knockDown && team != 2 || !isOnGround()) {
                nextAction = 7;
            }

            if (!isTargetAhead(target)) {
                setMoveTarget(target, true);
            }

            if (state == 9 || team == 2) {
                nextAction = 14;
            }

            if (target.isEnemyKind() || target.kind == 54) {
                spawnDust(target);
            }

            setAction(nextAction, true);
            GameScene.playSwingSound();
            clearActions();

            // Recording the attacker lets the check above reject repeat hits from the same attack
            // frame.
            attackedTarget = target;
            target.actionPending = true;
            aimed = false;
            prevAction = targetState;
        }
    }

    /**
     * Ends every interaction. The selected actor gets effect 4 and the hostage carry state 2, and
     * the chase chain is cancelled.
     */
    private void clearActions() {
        if (selectedTarget != null) {
            selectedTarget.setEffect(4);
            selectedTarget = null;
        }
        if (hostage != null) {
            hostage.setCarryState(2);
            hostage = null;
        }
        nearTarget = null;
        lockedTarget = null;
        chaseTarget = null;
        pursuing = false;
        chaseLimit = -1;
    }


    /**
     * Strike states that belong to a chase chain; chaseLimit above -1 marks a live chain.
     */
    public boolean isChaseStrikeState() {
        return chaseLimit > -1
                && (state == 56 || state == 83 || state == 109 || state == 132);
    }


    // 动作结束时决定下一个状态
    public void onStateEnd() {

        // Decides where the state goes when its animation ends. A chase strike continues or ends
        // the chain, and the cases below then handle grabs, combos, cooldown, the duel sequence
        // and hero 3's forced state 147.
        if (isChaseStrikeState()) {
            pickNearestChase();

            // Each strike end decrements chaseLimit again. With hero 0, a chase confirmed at 3
            // goes to 2, strikes ending at 2 and 1 continue, and the strike at 0 ends the chain.
            if (chaseTarget != null && chaseLimit > 0) {
                nextState = 141;
            } else {
                nextState = 0;
                clearChase();
            }

            --chaseLimit;
            actionPending = false;
            return;
        }


        switch (state) {
            case 9:
                // Ending state 9 in the air ends the run with result 2; on the ground it repeats
                // while something is grabbed, otherwise it goes to 11.
                if (!isOnGround()) {
                    nextState = state;
                    GameScene.showResultPage(2);
                    return;
                }
                if (grabbedTarget != null) {
                    nextState = state;
                } else {
                    nextState = 11;
                }
                break;

            case 10:
            case 15:
            case 17:
                resetRage();
                break;

            case 13:
                grabbedTarget = null;
                break;

            case 22:
                resolveNearTarget();
                break;

            case 24:
                if (!isDelayed && selectedTarget != null) {
                    selectedTarget.setEffect(7);
                }
                break;

            case 49:
            case 56:
            case 58:
            case 72:
                // These combo states go on to the next state only if the attack was pressed again
                // during them.
                if (actionPending) {
                    actionPending = false;
                    nextState = state + 1;
                }
                break;

            case 102:
                if (actionPending) {
                    nextState = state + 1;
                }

                break;

            case 112:
            case 113:
                // The special attacks of hero 3 spend a cooldown step each time they end.
                if (tickCooldown()) {
                    nextState = 147;
                }
                break;

            case 118:
                if (selectedTarget != null) {
                    nextState = 119;
                }
                break;

            case 119:
                selectedTarget.setEffect(9);
                selectedTarget = null;
                break;

            case 128:
                if (actionPending) {
                    nextState = 129;
                }
                break;

            case 147:
                resetCooldown();
                break;
        }


        actionPending = false;

        if (chasing) {
            if (state == getHitState()) {
                // The block chance is the challenger's rest state 6 minus the power value for
                // spirit, in percent; a 40 minus 15 setting gives 25 percent.
                if (GameCanvas.randomChance(challenger.getRestState(6) - world.game.gameScene.getPowerValue(getSpirit()), 100)) {
                    challenger.setPose(9);
                    nextState = getBlockHitState();

                    GameScene.playSoundEffect(3, 65);
                } else {
                    nextState = getGuardState();
                }
            } else if (state == getBlockHitState()) {
                // In the block state, confirm goes to guard and cancel ends the duel with pose 11.
                // Ending the guard state closes the duel with pose 12.
                if (GameScene.isConfirmPressed()) {
                    nextState = getGuardState();
                } else if (GameScene.isCancelPressed()) {
                    nextState = 0;
                    challenger.setPose(11);
                    challenger = null;
                    chasing = false;
                }
            } else if (state == getGuardState()) {
                setAction(0, true);
                chasing = false;
                challenger.setPose(12);
                challenger = null;
            }
        }

        switch (nextState) {
            case 0:
                actionPending = false;
                // Hero 3 with an expired cooldown never returns straight to idle; it goes through
                // state 147, whose end resets the cooldown.
                if (heroType == 3 && cooldown <= 0) {
                    nextState = 147;
                }

                break;
        }
    }

    /**
     * dodging is cleared first, so each state starts without the doubled damage unless the
     * finisher roll below sets it again.
     */
    public void onStateEnter() {

        dodging = false;

        switch (state) {
            case 0:
            case 2:
                setStance((byte) 0);
                releaseLockedTarget();
                // Leaving a skill by returning to idle or running grants invulnerability.
                if (attacking) {
                    startInvulnerability();
                }
                attacking = false;
                aimed = false;
                break;

            case 7:
                setStance((byte) 1);
                break;

            case 8:
                setStance((byte) 2);
                break;

            case 9:
                if (attackedTarget != null) {
                    if (attackedTarget.isEnemyKind() && grabbedTarget == null) {
                        if (attackedTarget.isOnGround()) {
                            attackedTarget.resetFrame();
                        }
                    }
                }

                // Entering state 9 drops the current hero item just above the player.
                dropHeroItem(x, y - 1);
                break;

            case 14:
                GameScene.resetShakeTimer();
                GameScene.playStepSound();
                break;

            case 37:
                attacking = true;
                break;

            case 142:
                startSlide();
                break;

            case 144:
                startSkid();
                break;

        }


        if (isFinisherState(state)) {
            onAttackEnd();
            // The roll uses computeDodgeChance; with the base 15 and a 10 upgrade bonus that is 25
            // percent.
            if (GameCanvas.randomChance(computeDodgeChance(), 100)) {
                dodging = true;

                GameScene.vibrate(160, false, true);
                world.game.gameScene.playMissSound();
            }
        }
    }

    public void onAttackEnd() {
    }


    public int getLevelTotal() {

        int bonus = world.game.gameScene.getUsageBonus(getLevel());

        return baseAttack + bonus;
    }


    public int computeScore() {
        // With 10 kills, max combo 4, 1 death, 40 damage, 90 000 elapsed and 200 points: 500 + 500
        // + 120 − 300 − 200 − 180 + 200 = 640. bonusScore adds on top, and nothing keeps the
        // result from going negative.
        return 500 + bonusScore + (killCount * 50) + (maxCombo * 30) - (deathCount * 300) - damageTaken * 5 - (GameScene.elapsedTime / 1000 * 2) + score;
    }


    public void addKill() {
        ++killCount;
    }


    /**
     * Each hit restarts the 60-tick window and resets GameScene.comboTicks; hits after the first
     * give 2 energy. maxCombo keeps the highest count reached.
     */
    public int addCombo() {
        ++comboCount;

        if (maxCombo < comboCount) {
            maxCombo = comboCount;
        }

        comboTimer = 60;

        GameScene.comboTicks = 0;

        if (comboCount > 1) {
            changeEnergy(2);
        }

        return comboCount;
    }


    /**
     * Counts down only while the window is open and the game is not frozen; the combo breaks when
     * it reaches exactly 0.
     */
    public void decayCombo() {
        if (comboTimer <= 0 || GameScene.isGameFrozen()) {
            return;
        }

        --comboTimer;

        // 计时结束时连击中断
        if (comboTimer == 0) {
            comboCount = 0;
        }
    }

    /**
     * The new value is clamped to 0..maxHealth, and only an actual loss counts. With health 30 and
     * amount −50, health ends at 0, damageTaken grows by 30 and energy by 10.
     */
    public void changeHealth(int amount) {
        int actual = DrawUtil.clamp(health + amount, 0, maxHealth);
        int delta = health - actual;

        if (delta > 0) {
            damageTaken += delta;

            changeEnergy(10);
        }

        health = actual;
    }

    /**
     * Every change also refreshes the HUD.
     */
    public void changeEnergy(int amount) {
        energy = DrawUtil.clamp(energy + amount, 0, maxEnergy);
        world.game.gameScene.refreshHud();
    }



    /**
     * A zero change is skipped. Only goldTotal changes; animateGold then moves the displayed value
     * toward it.
     */
    public void changeGoldBy(int amount) {
        if (amount == 0)
            return;
        int newGold = goldTotal + amount;
        goldTotal = (DrawUtil.clamp(newGold, 0, newGold));
    }


    /**
     * DrawUtil.moveToward steps the displayed value toward goldTotal, so the HUD counts up or down
     * over several updates.
     */
    public void animateGold() {
        if (currentGold != goldTotal) {
            currentGold = DrawUtil.moveToward(currentGold, goldTotal, 2, 4, 160);
        }
    }

    /**
     * One point per update for team 0, up to 80.
     */
    public void regenRage() {
        if (team == 0)
            if (rage < 80) {
                rage++;
            }
    }

    public void addRage(int amount) {
        if (team == 0) {
            rage += amount;

            rage = DrawUtil.clamp(rage, 0, 80);
        }
    }

    public void resetRage() {
        rage = 40;
    }

    /**
     * Extra forms are not counted, since their heroType (4 or 5) falls outside usageCounts.
     */
    public void recordUsage() {
        if (!isExtraForm())
            usageCounts[heroType]++;
    }

    /**
     * Adds to score, not goldTotal, and shows popup 2 above the player.
     */
    public void addGold(int amount) {
        score += amount;
        world.game.gameScene.showPopup(2, x, y - 40);
    }

    public void addBonus(int amount) {
        bonusScore += amount;
    }

    /**
     * Called with an actor that is going away, so none of the shared target fields keeps pointing
     * at it.
     */
    public static void clearReferences(Actor target) {
        if (selectedTarget == target)
            selectedTarget = null;

        if (grabbedTarget == target)
            grabbedTarget = null;

        if (lockedTarget == target)
            lockedTarget = null;
        if (challenger == target)
            challenger = null;
        if (hostage == target)
            hostage = null;
        if (nearTarget == target)
            nearTarget = null;
        if (chaseTarget == target)
            chaseTarget = null;
    }

    /**
     * True when the key held is the one opposite the facing direction (left mask while facing
     * right, or right mask while facing left).
     */
    public boolean isDpadTilted() {
        return GameCanvas.isHeld(2049) && isFacingRight()
                || GameCanvas.isHeld(8194) && !isFacingRight();
    }

    /**
     * True when the key held matches the facing direction.
     */
    public boolean isDpadTiltedOther() {
        return GameCanvas.isHeld(2049) && !isFacingRight()
                || GameCanvas.isHeld(8194) && isFacingRight();
    }


    /**
     * Returns to mode 0 without moving the camera, resets the mode-1 counter and snapshots the
     * target.
     */
    public void beginChase(Actor target) {
        mode = 0;
        modeCount = 0;
        saveAnchors(target);
        setLastTarget(target);
    }

    public void setLastTarget(Actor target) {
        lastTarget = target;
    }


    /**
     * Flips the target between showing layer 2 and layer 3, reloading the one shown from its frame
     * set and rebuilding its boxes.
     */
    public void toggleSlotA(Actor target) {

        if (target.sprites[2] != -1) {
            target.sprites[2] = -1;
            target.sprites[3] = target.getFrameSet().tileIds[3];
        } else {
            target.sprites[3] = -1;
            target.sprites[2] = target.getFrameSet().tileIds[2];
        }

        target.updateBoxes();
    }

    /**
     * The same flip, between layers 2 and 4.
     */
    public void toggleSlotB(Actor target) {

        if (target.sprites[2] != -1) {
            target.sprites[2] = -1;
            target.sprites[4] = target.getFrameSet().tileIds[4];
        } else {
            target.sprites[4] = -1;
            target.sprites[2] = target.getFrameSet().tileIds[2];
        }

        target.updateBoxes();
    }

    public void saveAnchors(Actor target) {
        anchorA = target.health;
        anchorB = target.health;
        anchorC = target.x;
    }


    /**
     * Anchors are refreshed even when the mode is unchanged. A real change moves the camera, and
     * entering mode 1 also counts toward modeCount.
     */
    public void setMode(int newMode, Actor target) {
        saveAnchors(target);

        if (newMode == mode) {
            return;
        }

        mode = newMode;

        switch (newMode) {
            case 0:
                focusCameraOnSelf();
                break;

            case 1:
                modeCount++;
                focusCameraOn(target);
                break;

            case 2:
                focusCameraOnSelf();
                break;
        }
    }

    public int getMode() {
        return mode;
    }

    // 镜头跟随目标
    public void focusCameraOn(Actor target) {
        // Scrolling is unlocked before the camera moves to the target.
        world.game.tileMap.setScrollLocked(false);

        world.game.tileMap.setLevel(target, true);
    }


    // 镜头跟随自己
    public void focusCameraOnSelf() {
        // Scrolling stays locked whenever the freeze slot is non-zero before the camera returns to
        // the player.
        int freezeSlot = getFreezeSlot();

        world.game.tileMap.setScrollLocked(freezeSlot != 0);

        world.game.tileMap.setLevel(this, true);
    }
}
