/*
 * Keeps a fixed pool of 80 actors in step with the object records of the current scene, and loads
 * that scene's images, animations, map and records from packed binary resources. Each resource
 * file starts with a short entry count and a table of 4-byte cumulative end offsets, then the
 * entries; openResource leaves that table in static state for getResourceSize until closeResource
 * clears it. initSprites must run first: it builds the pool and reads every index file. A scene
 * change runs switchScene, which diffs per-scene bit masks to decide which images to drop or
 * preload, and then loadMap and loadScene. Each frame, update turns newly visible records and
 * queued spawns into active actors, and paint draws them sorted by targetY.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SceneManager {
    /**
     * Source of the image loader, tile map, game scene and screens used below.
     */
    GameCanvas game;
    
    //动画
    public static SpriteFrames[] animations = null;
    //图片
    public Image[] images = null;
    
    //精灵
    public static Actor[] sprites = null;
    public static byte[] spriteIndex = null; // 每个场景物体在 sprites 中的下标, -1 表示未创建
    
    //数量
    public static byte spriteCount = 0; //当前已创建的精灵数量
    
    //场景
    public static byte[] sceneData = null; //场景数据
    public static int[] sceneOffsets = null; //每个物体数据所在sceneData中的偏移
    public static int sceneObjectCount; //总物体数量
    
    //资源
    public static int[] animOffsets = null; 
    public static String[] labels = null; //标签
    
    //三种主精灵
    public static PlayerSprite playerSprite;
    public static BossSprite bossSprite;
    public static GameplayScreen monsterSprite;
    
    /**
     * Row i holds 4 shorts per record, as read by loadMods.
     */
    public static short[][] modTable;
    
    /**
     * Palette blobs; imageIds picks one by its low byte minus one.
     */
    byte[][] imageData;
    /**
     * High byte is the group number used in the path "/i<group>"; low byte 0 means load the file
     * as-is, otherwise it is one more than an imageData index.
     */
    short[] imageIds;
    
    static long[][] imageMasks; //每个场景需要的图片位掩码
    /**
     * Allocated once with imageMaskLength longs and only ever zeroed in this class.
     */
    static long[] defaultMask;
    static long[][] animMasks; //每个场景需要的动画位掩码
    static long[] currentMask; //当前已加载的动画位掩码
    
    /**
     * Two shorts per scene: the map resource id, then a value passed to tileMap.load.
     */
    static short[] mapParams; //每个场景的地图资源号和参数
    /**
     * One byte per scene, read through getStateType by the isXxxState checks.
     */
    static byte[] stateTypes; //状态
    /**
     * Per-scene short lists read from addi.bin.
     */
    public static short[][] animFrames;
    ImageLoader imageLoader;

    /**
     * The three base actors are kept so assignFirstSprite can put the right one back into slot 0.
     */
    Actor playerBase;
    Actor bossBase;
    Actor monsterBase;
    
    /**
     * Spawn queue of 10 rows holding kind, action, x, y, facing (1 = left) and tag; a row is free
     * when its kind is -1, which clearPendingSlots sets for every row.
     */
    static short[][] pendingSlots = new short[10][6]; //刷怪
    
    /**
     * Added on the left and right sides only in the visibility tests, so objects come alive
     * slightly before they scroll into view.
     */
    public static int visibleMargin = 100;
    /**
     * Static temporaries shared by isSpriteVisible; they are overwritten on every call.
     */
    static int currentOffset;
    static int scratchA;
    static int scratchB;
    static int scratchC;
    static int scratchD;
    static int scratchE;
    static int scratchF;
    
    byte[] paddingBytes = {0, 0, 0, 0};
    static int[] drawOrder = new int[80]; //以y值对图片画出排序
    /**
     * Temporaries for sortDrawOrder and swapDrawOrder.
     */
    int laterIndex = 0;
    int earlierIndex = 0;
    int laterY;
    int earlierY;
    int swapTmp;
    
    /**
     * Offset table of the resource that is open right now; only valid between openResource and
     * closeResource.
     */
    private static byte[] resourceBytes;
    private static int resourceCount = 0;
    
    /**
     * Animation ids that updateAnimations marks as needed in a normal-state scene; bossAnims and
     * monsterAnims do the same for boss and monster states.
     */
    public static final int[] normalAnims = {18, 19, 20, 21, 22, 23, 24, 25, 26};
    private static final int[] bossAnims = {35, 40, 41, 55, 53};
    private static final int[] monsterAnims = {54, 40, 41, 63, 53};
    
    
    static int preloadIndex = -1; // 预加载进度中的图片下标
    private static int currentSceneIndex = -1; // 当前场景
    
    private static long[] maskWork = new long[4]; // 当前场景需要的图片, 4*64 位
    private static long[] maskPrev = new long[4];
    private static long[] needCreateMask = new long[4];// 创建
    private static long[] needRemoveMask = new long[4];// 去除
    
    /**
     * Cached result of the last countNeededMasks call.
     */
    public static int bitCountTotal;
    public static int hitPadding = 6;
    
    /**
     * The game must already own its imageLoader, since the reference is copied here once.
     */
    public SceneManager(GameCanvas game){
        this.game = game;
        imageLoader = game.imageLoader;
    }
    
    /**
     * Puts the base actor for the current state into slot 0, so a later acquireSprite(0) on an
     * empty pool loads scene object 0 into that actor.
     */
    public void assignFirstSprite() {
        if(isBossState()){
            sprites[0] = bossBase;
        }else if(isMonsterState()){
             sprites[0] = monsterBase;
        } else {
            sprites[0] = playerBase;
        }
        return;
    }
    
    /**
     * Must run before any scene is loaded: slot 0 starts with the player actor, and slots 1 to 79
     * get plain actors that are reused and never reallocated.
     */
    public void initSprites() {
        sprites = new Actor[80];
        playerBase = new PlayerSprite(this);
        playerSprite = (PlayerSprite) playerBase;
        bossBase = new BossSprite(this);
        bossSprite = (BossSprite) bossBase;
        monsterBase = new GameplayScreen(this);
        monsterSprite = (GameplayScreen) monsterBase;
        
        sprites[0] = playerBase;
        for (int i = 1; i < 80; i++) {
            sprites[i] = new Actor(this);
        }
        
        loadResources();
    }
    
    /**
     * Any exception is printed and swallowed, so loaders after a failing one are skipped and their
     * tables stay null.
     */
    public void loadResources(){
        try {
            loadImages();
            loadMods();
            loadAnimOffsets();
            loadAnimMasks();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
  
    /**
     * Layout of entry 0 of img.bin: a short count N, then N image ids, then a short count M, then
     * M blobs, each a short length followed by its bytes.
     */
    public void loadImages() throws IOException{
        InputStream is = openResource("/img.bin", 0);
        getResourceSize(0);
        int size = GameCanvas.readShort(is);
        imageIds = new short[size];
        images = new Image[size];

        for (int i = 0; i < size; i++) {
            imageIds[i] = (short) GameCanvas.readShort(is);
        }

        size = GameCanvas.readShort(is);
        imageData = new byte[size][];

        for (int i = 0; i < size; i++) {
            int len = GameCanvas.readShort(is);
            imageData[i] = new byte[len];
            GameCanvas.readFully(is, imageData[i], 0, len);
        }
        closeResource(is);
    }
    
    /**
     * Queued spawns are flushed first so they get pool slots before newly visible scene objects; a
     * record is only turned into an actor while it has none (spriteIndex -1).
     */
    public void update(){
        flushPendingSlots();
        for (int i = 0; i < sceneObjectCount; i++) {
            if ((spriteIndex[i] == -1) && isSpriteVisible(i)) {
                acquireSprite(i);
            }
        }
        updateAllSprites();
        game.tileMap.updateView(true);
        
        // The monster actor moves the view itself; the scroll and parallax layers are shifted by
        // the same delta, viewX after the move minus prevX.
        if(isMonsterActive()){
            TileMap.prevX = TileMap.viewX;
            monsterSprite.moveScroll();
            if(game.gameScene.parallaxLayer != null){
                 game.gameScene.scrollLayer.scroll(TileMap.viewX - TileMap.prevX);
                 game.gameScene.parallaxLayer.scroll(TileMap.viewX - TileMap.prevX);
            }
        }
    }
    /**
     * In scene 45 the monster state only counts as active once the monster actor's mode is 2.
     */
    public static boolean isMonsterActive(){
        return isMonsterState() && (getCurrentSceneIndex() != 45 || monsterSprite.mode == 2);
    }
    
    /**
     * Acts on the first active sprite of kind 42 whose readValue(0, 1) is 3, then stops the
     * search.
     */
    public void checkSpecialSprite(){
        for (int i = 0; i < spriteCount; i++) {
            Actor sprite = sprites[i];
            if (sprite.kind == 42 && sprite.readValue(0, 1) == 3) {
                PlayerSprite.freezeAll(1);
                PlayerSprite.setTargetedEnemyStatic(sprite);
                break;
            }
        }
    }
    
    /**
     * Going from the end means that if updating sprite i releases it, the last sprite that is
     * moved into slot i has already been updated, so none is skipped.
     */
    public void updateAllSprites() {
        for (int i = spriteCount - 1; i >= 0; i--) {
            sprites[i].updateFrame();
        }
    }
    
    /**
     * Returns the existing actor for scene object i, or binds the next free pool slot to it;
     * returns null for an index out of range or a full pool, so callers must check for null.
     */
    public static Actor acquireSprite(int i){
        if (i < 0 || i >= sceneObjectCount) {
            return null;
          }

        if(spriteIndex[i] == -1) {
            if (spriteCount >= 80) {
                return null; // 精灵已满, 等有空位再创建
            }
            // Sets flag 0x10 in byte 4 of the record, the flag isSpriteVisible requires before it
            // will report the object.
            sceneData[sceneOffsets[i] + 4] = (byte)(sceneData[sceneOffsets[i] + 4] | 16);

            Actor res = sprites[spriteCount];
            res.slot = (short)spriteCount;
            res.sceneIndex = i;
            res.loadState(sceneData, sceneOffsets[i]);

            // Stored as a byte; slots are below 80, so the value fits.
            spriteIndex[i] = (byte)spriteCount;

            spriteCount++;
            return res;
          }
          return sprites[spriteIndex[i]];
    }
    
    /**
     * Spawns a pool actor that is not tied to any scene record; returns null when all 80 slots are
     * in use.
     */
    public static Actor createSprite(int kind, int action, int x, int y, boolean facingLeft, int tag){
        if(spriteCount >= 80){
            return null;
        }
        Actor sprite = sprites[spriteCount];
        sprite.slot = (short)spriteCount;
        sprite.sceneIndex = Actor.NO_SCENE; //动态创建
        sprite.init(kind, action, x, y, facingLeft, tag);
        spriteCount++;
        return sprite;
    }
    
    /**
     * Builds a standalone PlayerSprite outside the pool, so update and paint never reach it; its
     * action is forced to 0 after init.
     */
    public Actor createEntity(int kind, int action, int x, int y, boolean facingLeft){
        PlayerSprite sprite = new PlayerSprite(this);
        sprite.sceneIndex = Actor.NO_SCENE;
        sprite.init(kind, action, x, y, facingLeft, -1);
        sprite.setAction(0);
        return sprite;
    }
    
    /**
     * The returned actor is not counted in spriteCount, so updateAllSprites and paint never reach
     * it.
     */
    public Actor createSpriteUnlinked(int kind, int action, int x, int y, boolean facingLeft, int tag){
        Actor sprite = new Actor(this);
        //没加入精灵数组中
        sprite.sceneIndex = Actor.NO_SCENE;
        sprite.init(kind, action, x, y, facingLeft, tag);
        return sprite;
    }
    
    /**
     * Defers a kind-31 spawn to the start of the next update.
     */
    public static void queueSpawn(int action, int x, int y, boolean facingLeft, int tag){
        enqueuePending(31, action, x, y, facingLeft, tag);
    }
    
    static void clearPendingSlots(){
         for (int i = 0; i < 10; i++)
            pendingSlots[i][0] = -1;
    }
    
    /**
     * Takes the first free row; when all 10 rows are taken the request is dropped without notice.
     * Each value is cast to short, so coordinates outside the short range wrap.
     */
    public static void enqueuePending(int kind, int action, int x, int y, boolean facingLeft, int tag){
        for (int i = 0; i < 10; i++){
         if(pendingSlots[i][0] != -1) continue;
            pendingSlots[i][0] = (short)kind;
            pendingSlots[i][1] = (short)action;
            pendingSlots[i][2] = (short)x;
            pendingSlots[i][3] = (short)y;
            pendingSlots[i][4] = (short)(facingLeft ? 1 : 0);
            pendingSlots[i][5] = (short)tag;
            break;
        }
    }
    
    /**
     * The row is freed even when createSprite returns null on a full pool, so that spawn is lost.
     */
    public static void flushPendingSlots(){
        for (int i = 0; i < 10; i++) {
            if (pendingSlots[i][0] >= 0) {
                createSprite(pendingSlots[i][0], pendingSlots[i][1], pendingSlots[i][2], pendingSlots[i][3], pendingSlots[i][4] != 0, pendingSlots[i][5]);
                pendingSlots[i][0] = -1;
            }
        }
    }
    
    /**
     * For a scene-backed actor outside slot 0, writes its state back into its record and marks the
     * record as having no actor, so update can recreate it later. Slot 0 is never freed. Freeing
     * is swap-remove: with spriteCount 5, freeing slot 2 moves the actor from slot 4 into slot 2,
     * updates that actor's spriteIndex, parks the freed actor at slot 4 and leaves the count at 4.
     */
    public static void releaseSprite(Actor sprite){
        int index = sprite.sceneIndex;
        if((sprite.slot != 0) && (index != Actor.NO_SCENE)){
           sprite.saveState(sceneData, sceneOffsets[index]);
            spriteIndex[index] = -1;
        }
        if(sprite.slot <= 0){
             return;
        }
        spriteCount--;
        if((sprite.slot != 0) && (sprite.slot != spriteCount)){
              short slot = sprite.slot;
              sprites[slot] = sprites[spriteCount];
              sprites[slot].slot = slot;
              sprites[spriteCount] = sprite;

              if (sprites[slot].sceneIndex != Actor.NO_SCENE)
                 spriteIndex[sprites[slot].sceneIndex] = (byte)slot;

        }
        sprite.reset();
    }
    
    /**
     * Resets all 80 actors, slot 0 included, without saving their state into sceneData.
     */
    public static void releaseAllSprites() {
        for (int i = 0; i < 80; i++) {
            sprites[i].reset();
        }
        spriteCount = 0;
    }

    /**
     * Checks the record's byte 4: flag 0x10 must be set and flag 0x08 makes the object always
     * visible. In boss state, byte 18 must also have the bit for the current animation cycle.
     * Otherwise the signed shorts at record offsets 10, 12, 14 and 16 give left, top, right and
     * bottom, widened sideways by visibleMargin, and are tested against a view position wrapped
     * into the map: viewX 1000 on an 800-pixel-wide map counts as 200.
     */
    public static boolean isSpriteVisible(int index) {
        if (index == Actor.NO_SCENE) {
            return true;
        }

        currentOffset = sceneOffsets[index];
        scratchA = sceneData[currentOffset + 4];

        if ((scratchA & 16) == 0) {
            return false;
        }
        if ((scratchA & 8) != 0) {
            return true;
        }
        if (TileMap.currentLevel == null) {
            return false;
        }

        if (isBossState() && (sceneData[currentOffset + 18] & (1 << TileMap.getAnimCycle())) == 0) {
            return false;
        }
        scratchC = GameCanvas.readSignedShortAt(sceneData, currentOffset + 10) - visibleMargin;
        scratchF = GameCanvas.readSignedShortAt(sceneData, currentOffset + 12);

        scratchA = TileMap.viewY > 0 ? TileMap.viewY % TileMap.getMapPixelHeight() : TileMap.viewY;
        scratchB = TileMap.viewX > 0 ? TileMap.viewX % TileMap.getMapPixelWidth() : TileMap.viewX;

        if (scratchB + TileMap.viewWidth >= scratchC && scratchA + TileMap.viewHeight >= scratchF) {
            scratchD = GameCanvas.readSignedShortAt(sceneData, currentOffset + 14) + visibleMargin;
            scratchE = GameCanvas.readSignedShortAt(sceneData, currentOffset + 16);
            if (scratchB <= scratchD && scratchA <= scratchE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same overlap test as isSpriteVisible, but against the unwrapped view and a rectangle
     * supplied by the caller.
     */
    public static boolean overlapsView(int left, int top, int right, int bottom) {
        if (TileMap.viewX + TileMap.viewWidth >= left - visibleMargin && TileMap.viewY + TileMap.viewHeight >= top && TileMap.viewX <= right + visibleMargin && TileMap.viewY <= bottom) {
            return true;
        }
        return false;
    }

    /**
     * Runs spriteCount bubble passes from the end, swapping adjacent entries when the later one
     * has a smaller targetY and a higher slot number. Example with targetY 50, 30, 40 in slots 0,
     * 1, 2: the first pass gives 1, 0, 2 and the second gives 1, 2, 0, so lower targetY is drawn
     * first, behind the others.
     */
    private void sortDrawOrder() {
        int sortLimit = 0;
        for(int i = 0; i < spriteCount; i++){
            drawOrder[i] = i;
        }
        
        sortLimit = spriteCount - 1;
        for(int i = 0; i < spriteCount; i++){
            for(int a = sortLimit; a > 0; a--){
                laterIndex = drawOrder[a];
                earlierIndex = drawOrder[a - 1];
                laterY = sprites[laterIndex].targetY;
                earlierY = sprites[earlierIndex].targetY;
                if((laterY < earlierY) && (laterIndex > earlierIndex)){
                    swapDrawOrder(a, a - 1);
                }
            }
        }
    }
    
    private void swapDrawOrder(int a, int b){
        swapTmp = drawOrder[a];
        drawOrder[a] = drawOrder[b];
        drawOrder[b] = swapTmp;
    }
    
    /**
     * Shadows go under every sprite: in boss state each actor draws its own, in other non-normal
     * states paintShadows draws them, and normal state draws none.
     */
    public void paint(Graphics g){
        if(isBossState()){
             for (int i = 0; i < spriteCount; i++){
                sprites[i].drawShadow(g, TileMap.viewX, TileMap.viewY);   
             }
        }else if(!isNormalState()){
            paintShadows(g);
        }
        
        sortDrawOrder();
        
        // When the world is dimmed, the overlay is drawn over the map and only the sprite kinds
        // picked by isVisibleSprite are drawn above it; all the others are not drawn in that
        // frame.
        if (GameScene.isWorldDimmed() && GameScene.isOverlayReady()) {
            game.gameScene.drawOverlay();
            paintVisible(g);
        } else {
            for (int i = 0; i < spriteCount; i++){
                sprites[drawOrder[i]].draw(g, TileMap.viewX, TileMap.viewY);
            }
        }
    }
    
    private void paintVisible(Graphics g){
        for (int i = 0; i < spriteCount; i++){
             if(isVisibleSprite(sprites[drawOrder[i]])){
                 sprites[drawOrder[i]].draw(g, TileMap.viewX, TileMap.viewY);
             }
        }
    }
    
    /**
     * Grounded kinds, kind 31 and projectiles are the sprites drawn above the dim overlay.
     */
    private boolean isVisibleSprite(Actor sprite){ 
        return (sprite.isGroundedKind() || 
                  sprite.kind == 31 || 
                  sprite.isProjectile());
    }
    
    /**
     * Each shadow is placed at the actor's x and its targetY, not y, converted to screen space.
     */
    private void paintShadows(Graphics g) { 
    for(int i = 0; i < spriteCount; i++){
         if(sprites[i].hasShadow()){ 
            int screenX = sprites[i].x - TileMap.getViewX();
            int screenY = sprites[i].targetY - TileMap.getViewY(); 
             imageLoader.drawIndexedAt(sprites[i].shadowImage, screenX, screenY, 3, g);
         }
    }
    }
  
    // 打开资源文件, 读取索引表并跳到第 id 项数据的开头
    private static InputStream openResource(String name, int id) throws IOException {
        // The offset table holds the end of each entry, so entry id starts at the end of entry
        // id-1 and entry 0 starts at 0; id -1 selects the last entry. The table stays in
        // resourceBytes for getResourceSize, and the leading slash makes the path absolute from
        // the classpath root.
        InputStream resourceStream = name.getClass().getResourceAsStream(name);
          resourceCount = GameCanvas.readShort(resourceStream);
          resourceBytes = new byte[resourceCount * 4];
          GameCanvas.readFully(resourceStream, resourceBytes, 0, resourceCount * 4);
          int offset = 0;
          if (id == -1) {
            id = resourceCount - 1;
          }
          if (id > 0){
            offset = GameCanvas.bytesToInt(resourceBytes, (id - 1) * 4);
          }
          
          resourceStream.skip(offset);
          return resourceStream;
    }
    
    /**
     * Valid only while the resource is open. The result is the entry's end minus the previous
     * entry's end: with a table of 100 and 250, entry 1 is 150 bytes long.
     */
    private static int getResourceSize(int id) {
        int prevOffset = 0;
        if (id > 0) {
            prevOffset = GameCanvas.bytesToInt(resourceBytes, (id - 1) * 4);
        }
        return GameCanvas.bytesToInt(resourceBytes, id * 4) - prevOffset;
    }

    /**
     * Clears the offset table so that no stale table outlives its stream.
     */
    private void closeResource(InputStream inputStream) throws IOException {
        inputStream.close();
        resourceBytes = null;
    }
    
    /**
     * Layout of addi.bin: a scene count, the image-mask and anim-mask lengths in longs, then for
     * each scene its image mask, its anim mask, two map shorts, a state byte, a frame count and
     * that many shorts. The image-mask length must be at most 4, the size of maskWork, which
     * applyAnimMask fills from these masks.
     */
    public void loadAnimMasks() throws IOException {
        InputStream is = openResource("/addi.bin", 0);
          int sceneCount = GameCanvas.readUnsignedByte(is);
          GameScene.sceneCount = (byte)sceneCount;
          int imageMaskLength = GameCanvas.readUnsignedByte(is);    
          int animMaskLength = GameCanvas.readUnsignedByte(is);   

          imageMasks = new long[sceneCount][imageMaskLength];
          mapParams = new short[sceneCount << 1];
          stateTypes = new byte[sceneCount];
          animMasks = new long[sceneCount][animMaskLength];
          currentMask = new long[animMaskLength];
          animFrames = new short[sceneCount][];
          for (int i = 0; i < sceneCount; i++) {
          for (int j = 0; j < imageMaskLength; j++) {
            imageMasks[i][j] = GameCanvas.readLong(is);
        }
         for (int j = 0; j < animMaskLength; j++) {
            animMasks[i][j] = GameCanvas.readLong(is);
             }

        for(int j = 0; j < 2; j++){
            mapParams[i * 2 + j] = (short)GameCanvas.readShort(is);
        }
            stateTypes[i] = (byte)GameCanvas.readByte(is);
            int frameCount = GameCanvas.readUnsignedByte(is);

            animFrames[i] = new short[frameCount];

        for (int j = 0; j < frameCount; j++) {
            animFrames[i][j] = (short)GameCanvas.readShort(is);
            }
          }

        if (defaultMask == null) {
          defaultMask = new long[imageMaskLength];
          for (int i = 0; i < imageMaskLength; i++) {
            defaultMask[i] = 0L;
          }
        }
        closeResource(is);
    }


    /**
     * Opens the map resource whose id is the scene's first mapParams short; the map loads from the
     * stream together with the second short.
     */
    public void loadMap(int index) throws IOException {
        short mapId = mapParams[index * 2];
        InputStream in = openResource("/map.bin", mapId);
        getResourceSize(mapId);
        game.tileMap.load(in, mapParams[index * 2+ 1]);
        closeResource(in);
    }
    
    // 场景
    public void loadScene(int index) throws IOException {
        int offset = 0;

        if (!GameScene.sceneLoaded) { // 加载场景数据
            InputStream in = openResource("/scn.bin", index);
            sceneData = new byte[getResourceSize(index)];
            GameCanvas.readFully(in, sceneData, 0, sceneData.length);
            closeResource(in);
          }

        // 创建角色
        sceneObjectCount = GameCanvas.bytesToUnsignedShort(sceneData, 0); // 总的角色的数量

        sceneOffsets = new int[sceneObjectCount]; // 场景物体数量 放找场景数据的偏移       
        spriteIndex = new byte[sceneObjectCount]; // 状态场景物体

        for (int i = 0; i < sceneObjectCount; i++) {
          spriteIndex[i] = -1;
        }

        // Each record starts with an unsigned short size, and sceneOffsets point at that prefix,
        // so the field offsets used elsewhere count from it: with a first record of size 20, the
        // offsets are 2 and 24.
        offset += 2; // 从数据第三位开始

        for (int i = 0; i < sceneObjectCount; i++) {
          sceneOffsets[i] = offset;
          int size = GameCanvas.bytesToUnsignedShort(sceneData, offset);
          offset += 2;
          offset += size;
        }

        // In a non-normal state the base actor is put in slot 0 first; acquireSprite(0) only lands
        // in slot 0 when the pool is empty, which resetScene ensures.
        if (isNormalState()) {
          selectStartSprite();
        } else {
            assignFirstSprite();

          if (isBossState()) {
            bossSprite = (BossSprite)acquireSprite(0);
               bossSprite.reset();
             this.game.tileMap.setLevel(bossSprite, false);
          }
          else if(isMonsterState()){
            monsterSprite = (GameplayScreen)acquireSprite(0);
            this.game.tileMap.setLevel(monsterSprite, false);
          } else {
            playerSprite = (PlayerSprite)acquireSprite(0);
           this.game.tileMap.setLevel(playerSprite, false);
             }
        }
    }
    
    /**
     * The start actor is the first object whose byte at offset 2 is 15, or object 0 when there is
     * none; its first two values are handed to GameScene.selectSlot.
     */
    public void selectStartSprite() {
        int startIndex = 0;
        for (int i = 0; i < sceneObjectCount; i++){
            if (readSceneValue(i, 2, 1) == 15) {
                startIndex = i;
                break;
            }
        }
        Actor sprite = acquireSprite(startIndex);
        GameScene.selectSlot(sprite.readValue(0, 1), sprite.readValue(1, 1));
        game.tileMap.setLevel(sprite, false);
    }
    
    /**
     * Lazily creates image i from imageIds: 0x0302 loads "/i3" with the palette imageData[1],
     * while 0x0300 loads "/i3" unchanged. Returns i whether or not anything was loaded.
     */
    public int ensureImageLoaded(int i){
        if (images[i] != null) {
            return i;
        }
        int group =  imageIds[i]>> 8 & 0xFF;
        int variant = (imageIds[i] & 0xFF) - 1;
        String path = new StringBuffer().append("/i").append(group).toString();
        if (variant< 0) 
            images[i] = ImageLoader.loadImageByPath(path);
        else
            images[i] = ImageLoader.createPaletteImage(path, imageData[variant]);
        return i;
    }

    public Image getImage(int index) { 
        if (images[index] == null)
            ensureImageLoaded(index);
        return images[index];
    }
    
    /**
     * Bit index 70 sets bit 6 of mask[1].
     */
    public static void setMaskBit(long[] mask, int index) {
        mask[index / 64] |= 1L << index % 64;
    }
    
    /**
     * Marks every id in normalAnims as needed.
     */
    public void markNormalAnims(long[] mask) {
        int length = normalAnims.length;
        for (int i = 0; i < length; i++){
            setMaskBit(mask, normalAnims[i]);
        }
    }
    
    /**
     * Marks every id in bossAnims as needed.
     */
    public void markBossAnims(long[] mask) {
        int length = bossAnims.length;
        for (int i = 0; i < length; i++){
            setMaskBit(mask, bossAnims[i]);
        }
    }
    
    /**
     * Marks every id in monsterAnims as needed.
     */
    private void markMonsterAnims(long[] mask) {
        int length = monsterAnims.length;
        for (int i = 0; i < length; i++){
            setMaskBit(mask, monsterAnims[i]);
        }
    }
    
    /**
     * Animation 29 is requested when the loading screen is heading to the intro screen.
     */
    public void markIntroAnim(long[] mask){
        setMaskBit(mask, 29);
    }
    
    public void setBit31(long[] mask){
        setMaskBit(mask, 31);
    }
    
    public void setBit54(long[] mask){
        setMaskBit(mask, 54);
    }
    
    public void setBit57(long[] mask) {
        setMaskBit(mask, 57);
    }
    

    /**
     * Builds the target animation set for the scene, then makes one pass over anim.bin to unload
     * animations no longer marked and load newly marked ones. For a scene index of 0 or more, the
     * marks are written into that scene's own animMasks row, so they stay set there; a negative
     * index starts from an empty 3-long mask.
     */
    public void updateAnimations(int sceneIndex) throws IOException {
        long[] targetMask = null;

        if (sceneIndex >= 0) { // 目标掩码
          targetMask = animMasks[sceneIndex];
        } else {
          targetMask = new long[3];
        }

        if(this.game.loadingScreen.toPage == this.game.introScreen){
           markIntroAnim(targetMask);
        }
        else if (isOtherState()) {
          setBit31(targetMask);
          setBit54(targetMask);
          setBit57(targetMask);
        }
        else if (isNormalState()) {
          markNormalAnims(targetMask);
        }else if (isBossState()) {
          markBossAnims(targetMask);
        }else if(isMonsterState()){
          markMonsterAnims(targetMask);
        }

        if (isNormalState()) {
            setMaskBit(targetMask, 0);
        }

          // 开始加载动画
          InputStream in = openResource("/anim.bin", 0);
        getResourceSize(0);

        // Every entry is a 4-byte size followed by its data, and each branch must consume exactly
        // those bytes; SpriteFrames.read has to read the whole entry, or the next readInt goes out
        // of step.
        for (int i = 0; i < 72; i++) {
          int index = i / 64;

          long differences = currentMask[index] ^ targetMask[index];// 将currBits与targBits异或运算, 即计算两者不相同的位
          long toDelete = differences & currentMask[index]; // 需要删除的动画
          long toCreate = differences & targetMask[index]; // 新创建
          int animSize = GameCanvas.readInt(in); // 读取该动画的数据大小

          // 1L << i uses only the low six bits of i, so for i from 64 to 71 it tests bit i-64 of
          // the second long, which matches index. Example: a bit set in currentMask but clear in
          // the target is deleted.
          if ((toDelete & 1L << i) != 0L) {// 需要删除该动画资源
            in.skip(animSize);
            unloadAnimation(i);
            GameCanvas.logMessage(new StringBuffer().append("删除animtation: ").append(i).toString());
          }
          else if ((toCreate & 1L << i) != 0L) {// 需要创建
            if (!loadAnimation(in, i)) {
              in.skip(animSize);
            }
            GameCanvas.logMessage(new StringBuffer().append("创建animtation: ").append(i).toString());
          } else {
            in.skip(animSize);
          }
        }
        // Once loading is done the target becomes the current set, so the next call only diffs
        // against it.
        System.arraycopy(targetMask, 0, currentMask, 0, currentMask.length);
        closeResource(in);
        System.gc();
    }
  
    /**
     * Layout of entry 0 of mod.bin: a short count, then for each row a short n followed by 4n
     * shorts.
     */
    public void loadMods() throws IOException {
        InputStream is = openResource("/mod.bin", 0);
        getResourceSize(0);
        int count = GameCanvas.readShort(is);
        modTable = new short[count][];
        for (int i = 0; i < count; i++) {
            int arrLen = GameCanvas.readShort(is);
            modTable[i] = new short[arrLen * 4];
            for (int j = 0; j < arrLen * 4; j++) {
                modTable[i][j] = (short)GameCanvas.readShort(is);
            }
        }
        closeResource(is);
    }
  
    /**
     * Walks the size prefixes of all 72 entries: sizes 10 and 20 give offsets 4 and 18.
     * getAnimation needs these offsets before it can seek.
     */
    private void loadAnimOffsets() throws IOException {
        animations = new SpriteFrames[72];
        animOffsets = new int[72];
        InputStream is = openResource("/anim.bin", 0);
        getResourceSize(0);
  
        int offset = 4;

        for (int i = 0; i < 72; i++) {
          animOffsets[i] = offset;
          int size = GameCanvas.readInt(is);
          offset += (size + 4);
          is.skip(size);
        }
        closeResource(is);
    }
    
    /**
     * Returns false when the animation is already loaded, so updateAnimations knows it must skip
     * that entry's bytes itself.
     */
    private boolean loadAnimation(InputStream in, int index) {
        if (animations[index] != null) {
            return false;
        }

        animations[index] = new SpriteFrames(this);
        animations[index].read(in);
        return true;
    }
    
    public void unloadAnimation(int index) {
        if (animations[index] == null) {
            return;
        }
        animations[index].release();
        animations[index] = null;
    }
    
    /**
     * Loads one animation on demand by seeking from the start of anim.bin; any failure is
     * swallowed, in which case null is returned.
     */
    public SpriteFrames getAnimation(int index) {
        if (animations[index] == null) {
            try {
                InputStream in = openResource("/anim.bin", 0);
                getResourceSize(0);
                in.skip(animOffsets[index]);
                loadAnimation(in, index);
                closeResource(in);
            } catch (Exception e) {

            }
        }

        return animations[index];
    } //加载并获取动画资源
    
    /**
     * Returns 1 for an image that is not loaded instead of loading it.
     */
    public int getImageWidth(int id) {
        if (images[id] == null) {
            return 1;
        } else {
            return images[id].getWidth();
        }
    }
    
    /**
     * Indexes past the array are ignored; otherwise the reference is dropped and the index is
     * logged.
     */
    public void releaseImage(int index) {
        if (index >= images.length) {
            return;
        }
        if (images[index] != null) {
            images[index] = null;
        }
        GameCanvas.logMessage(new StringBuffer().append("scene releaseImage:").append(index).toString());
    }
  
    /**
     * Drops every image and zeroes defaultMask; the scene masks are left as they are.
     */
    public void resetAllState() {
          int imgCount = images.length;
          for (int i = 0; i < imgCount; i++){
            releaseImage(i);
          }

          if (defaultMask != null) {
                for (int i = 0; i < defaultMask.length; i++){
                    defaultMask[i] = 0L;
                }
          }
    }

    public static void backupMaskWork() {
        System.arraycopy(maskWork, 0, maskPrev, 0, 4);
    }
    
    /**
     * Example on one long: previous 0110 and new 0011 differ in 0101, so 0100 is to be removed and
     * 0001 created. The fixed create bits added below go only into needCreateMask, not maskWork,
     * so the next diff never sees them as loaded. preloadIndex is reset only when imageMasks has
     * been loaded.
     */
    public static void applyAnimMask(int sceneIndex) { // 在加载下一个场景时候，需要知道要创建哪些图片，去除哪些图片
      currentSceneIndex = sceneIndex;
      if (imageMasks != null) {
        backupMaskWork();
        int length = imageMasks[sceneIndex].length; // 有多少个long
        for (int i = 0; i < length; i++) {
            maskWork[i] = imageMasks[sceneIndex][i]; //需要哪些图片
            long differences = maskPrev[i] ^ maskWork[i];//异或处理两个掩码的差异部分
            needRemoveMask[i] = differences & maskPrev[i];// 需要去除: 旧掩码有而新掩码没有的
            needCreateMask[i] = differences & maskWork[i];//需要创建: 新掩码有而旧掩码没有的
        }
        preloadIndex = 0;
      }

      if (isNormalState()) {
            setMaskBit(needCreateMask, 9);
            setMaskBit(needCreateMask, 18);
            setMaskBit(needCreateMask, 19);
            setMaskBit(needCreateMask, 20);
            setMaskBit(needCreateMask, 21);
            setMaskBit(needCreateMask, 22);
            setMaskBit(needCreateMask, 79);
            setMaskBit(needCreateMask, 16);
            setMaskBit(needCreateMask, 147);
      } else {
            setMaskBit(needCreateMask, 95);
            setMaskBit(needCreateMask, 106);
            setMaskBit(needCreateMask, 117);
      }
    }
    
    /**
     * With both masks zero, the next applyAnimMask treats every image of its scene as new; the
     * create and remove masks are left as they are.
     */
    public static void resetMasks() {
        for (int i = 0; i < 4; i++) {
            maskWork[i] = 0L;
            maskPrev[i] = 0L;
        }
        preloadIndex = 0;
    }
    
    /**
     * The order matters: applyAnimMask sets currentSceneIndex and the remove mask before images
     * are released, and the actors are reset afterwards. The map and records are loaded later, for
     * example by reloadCurrentScene.
     */
    public void switchScene(int sceneIndex) {
        clearPendingSlots(); // 刷怪清0
        applyAnimMask(sceneIndex); // 计算需要创建和去除的图片
        releaseUnusedImages();
        resetScene();
    }

    /**
     * Drops actors, images and masks, so the next scene's diff starts from nothing loaded.
     */
    public void clearScene() {
        resetScene();
        resetAllState();
        resetMasks();
    }
    // 获得当前场景
    public static int getCurrentSceneIndex() {
        return currentSceneIndex;
    }
    
    // 预加载
    public void preloadNextImage() {
        while (!isNeedCreate(preloadIndex) && preloadIndex < 256){
            preloadIndex++;
        }
        
        if (preloadIndex >= 256) {
            return;
        }
        
        if (images[preloadIndex] == null) {
            ensureImageLoaded(preloadIndex);
            preloadIndex++;
            return;
        } else {
            preloadIndex++;
            return;
        }
    }
    
    /**
     * The map is loaded before the records because loadScene hands the start actor to the tile
     * map.
     */
    public void reloadCurrentScene() {
        try {
            loadMap(currentSceneIndex);
            loadScene(currentSceneIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 遍历位
    public int countNeededMasks(){
        if (preloadIndex < 0) {
            return 0;
        }
        int total = 0;
        
        for (int i = 0; i < 4; i++) {
            total += DrawUtil.bitCount(needCreateMask[i]);
        }
        
        bitCountTotal = total;
        return bitCountTotal;
    }
    
    /**
     * Releases only the images whose bit is set in needRemoveMask.
     */
    public void releaseUnusedImages(){
            if (images == null) {
                return;
            }
        int length = images.length;
        
        for (int i = 0; i < length; i++){
            if (isNeedRemove(i)) {
                releaseImage(i);
            }
        }
    }
    
    /**
     * Unlike releaseUnusedImages, drops every image whatever the masks say.
     */
    public void unloadAllImages(){
        if (images == null) {
            return;
        }
        int length = images.length;
        for (int i = 0; i < length; i++){
            releaseImage(i);
        }
    }
    
    /**
     * Indexes outside the four longs are logged and treated as not needed; preloadNextImage
     * depends on this to stop at 256.
     */
    private static boolean isNeedCreate(int i){
        int arrayIndex = i / 64;
        int bitIndex = i % 64;
        
        if ((arrayIndex < 0) || (arrayIndex >= needCreateMask.length)) {

            GameCanvas.logMessage(new StringBuffer().append("isNeedCreate() index:  ").append(arrayIndex).toString());
            return false;
        }
        return ((needCreateMask[arrayIndex] & 1L << bitIndex) != 0L);
    }
    
    /**
     * Has no range check, so i must be below 256.
     */
    private static boolean isNeedRemove(int i){
        int arrayIndex = i / 64;
        int bitIndex = i % 64;
        return ((needRemoveMask[arrayIndex] & 1L << bitIndex) != 0L);
    }
    
    /**
     * Drops sceneData without writing the actors' state back, so the next loadScene has to reread
     * the records.
     */
    public static void resetScene() {
        sceneData = null;
        if (spriteIndex != null) {
          for (int i = 0; i < spriteIndex.length; i++) {
            spriteIndex[i] = -1;
          }
        }//状态
        releaseAllSprites();
        spriteCount = 0;
    }
    
    public static boolean isNormalState() {
        return (getStateType() == 0);
    }
    
    /**
     * Returns -1 before addi.bin is loaded or before any scene is chosen; then none of the typed
     * checks match and isOtherState is true.
     */
    public static int getStateType() {
        if ((stateTypes != null) && (currentSceneIndex >= 0)) {
            return stateTypes[currentSceneIndex];
        }
        return -1;
    }
    
    public static boolean isBossState() {
        return (getStateType() == 2);
    }
    
    public static boolean isMonsterState() {
        return (getStateType() == 4);
    }

    public static boolean isPlayerState() {
        return (getStateType() == 3);
    }
    
    /**
     * Overlaps isMonsterState: type 4 counts as both.
     */
    public static boolean isMixedState() {
        return ((getStateType() == 1)
               || (getStateType() == 4 ));
    }
    
    public static boolean isOtherState() {
        return (!isNormalState() && !isBossState() && !isMonsterState());
    }

    public static boolean isBonusScene() {
        return (currentSceneIndex >= 17 && currentSceneIndex <= 22) || (currentSceneIndex == 32 || currentSceneIndex == 33);
    }
    
    /**
     * Writes big-endian at the record's offset: 0x1234 with size 2 becomes 0x12, 0x34. Sizes other
     * than 1, 2 and 4 write nothing.
     */
    public static void writeSceneValue(int obj, int offset, int size, int value) {
        int pos = sceneOffsets[obj] + offset;
        switch (size) {
        case 1:
          sceneData[pos] = (byte)value;
          break;
        case 2:
          int high = (value & 0xFF00) >> 8;
          int low = value & 0xFF;
          sceneData[pos] = (byte)high;
          sceneData[pos + 1] = (byte)low;
          break;
        case 4:
          byte[] bytes = new byte[4];
          bytes[0] = (byte)((value & 0xFF000000) >> 24);
          bytes[1] = (byte)((value & 0xFF0000) >> 16);
          bytes[2] = (byte)((value & 0xFF00) >> 8);
          bytes[3] = (byte)(value & 0xFF);

          System.arraycopy(bytes, 0, sceneData, pos, 4);
          GameCanvas.bytesToInt(sceneData, pos);
        }
    }
    
    /**
     * Size 1 returns the signed byte (0xF0 gives -16), size 2 an unsigned short, size 4 a
     * big-endian int, and any other size 0.
     */
    public static int readSceneValue(int obj, int offset, int size) {
        int pos = sceneOffsets[obj] + offset;
        switch (size) {
        case 1:
          return sceneData[pos];
        case 2:
          return GameCanvas.bytesToUnsignedShort(sceneData, pos);
        case 4:
          return GameCanvas.bytesToInt(sceneData, pos);
        }
        return 0;
    }
    
    /**
     * Moves every active actor down by one map height and moves targetY with y, so draw order and
     * shadows stay in step.
     */
    public static void scrollSpritesDown() {
        int i = spriteCount - 1;
        
        while (i >= 0){
          sprites[i].y += TileMap.getMapPixelHeight();
          sprites[i].targetY += TileMap.getMapPixelHeight();
          i--;
        }
    }
    
    /**
     * Moves every active actor left by one map width; only x changes.
     */
    public static void scrollSpritesLeft() {
         for(int i = spriteCount - 1; i >= 0 ; i--){
           sprites[i].x -= TileMap.getMapPixelWidth();
        }
    }


}
