/*
 * Runs the game on its own thread. The constructor sets up per-level hint texts and the item and
 * enemy arrays, then starts the thread. run lets the player make a new hero or load a saved one,
 * loads the level and then loops at up to 20 updates a second: input, enemies, player, items,
 * timed messages, a goal check and a repaint. Map layers, camera, key flags, items and goal are
 * static fields, so other classes read them through tileAt and distanceAt. loadLevel keeps a fixed
 * order: read the map file, flood-fill distances, wake enemies, then load only the tile images the
 * map uses.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drives both simulation and drawing: render is called on refresh, while run advances the world on
 * this thread, and both read the same static map and entity state.
 */
public final class GameThread
extends Thread {
    /**
     * Checked by the outer loop of run; when true, run calls itself to redo hero selection and
     * level loading from scratch.
     */
    public static boolean restartRequested;
    /**
     * The inner update loop in run turns only while this is true; run sets it true before the
     * first level, and while false the outer loop just yields.
     */
    public static boolean running;
    /**
     * Index 0 to 5; it selects the hint, the level resource and the gold-and-goal rules applied in
     * run, and nextLevel wraps it back to 0 after 5.
     */
    public static int level;
    /**
     * Incremented once per update, so at 20 updates a second 20 ticks are about one second; run
     * uses it for every-third-tick checks and the hint delay.
     */
    public static int ticks;
    /**
     * While true, handleKeys discards all input by zeroing both key states.
     */
    public static boolean paused;
    /**
     * The eight movement flags are set on a key's press edge in handleKeys and cleared again
     * unless that single key is the only one held.
     */
    public static boolean keyMoveRightPressed;
    public static boolean keyMoveLeftPressed;
    public static boolean keyMoveUpPressed;
    public static boolean keyMoveDownPressed;
    public static boolean keyMoveUpRightPressed;
    public static boolean keyMoveDownRightPressed;
    public static boolean keyMoveUpLeftPressed;
    public static boolean keyMoveDownLeftPressed;
    /**
     * Time of the current update, refreshed just before handleKeys runs.
     */
    public static long frameTime;
    /**
     * Top-left corner of the view in map pixels, recomputed by clampCamera at every render.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Goal position in tile units; run multiplies it by 25 before comparing with the player's
     * pixel position.
     */
    public static int goalX;
    public static int goalY;
    public static Hero player;
    /**
     * Indexed by tile code minus one, so code 1 uses slot 0; holds 20 slots once loadTileImages
     * has run.
     */
    public Image[] tileImages;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * One entry per tile, row-major, from tileTypeOf: 3 for trap codes, 2 for slow codes, 1
     * otherwise.
     */
    public static byte[] tileTypes;
    /**
     * Flood-fill result per tile: -10 on type 3 tiles, -1 for tiles the fill never reached,
     * otherwise a value derived from the seed value 10.
     */
    public static byte[] distances;
    /**
     * Raw tile codes read from the level file, row-major with mapWidth entries per row.
     */
    public static byte[] tileCodes;
    /**
     * Fixed 100 slots; the first itemCount entries are live and removeItem keeps them packed by
     * moving the last entry into a freed slot.
     */
    public static Bonus[] items;
    public static int itemCount;
    /**
     * Same packed layout as items: enemyCount live entries at the front of 100 slots.
     */
    public Enemy[] enemies;
    public int enemyCount;
    /**
     * One hint per level index, shown once per level by run after a short delay.
     */
    public String[] hints;
    public static boolean hintShown;
    /**
     * Cleared by run when it shows the remaining-gold message on level index 1, so each setting
     * produces one message.
     */
    public static boolean goldMessagePending;
    /**
     * Counted in loadLevel, one per object code 31; run moves the goal to the player when it
     * reaches 0 on level indices 1, 3, 4 and 5.
     */
    public static int goldRemaining;
    public static int[] trapTileCodes;
    public static int[] slowTileCodes;
    /**
     * -1 means normal drawing; any other value makes render paint only a white screen with that
     * level number plus one.
     */
    public int overlayLevel = -1;
    /**
     * When true, run shows the level-up message on the next tick divisible by 3 and clears it.
     */
    public static boolean levelUpPending;
    /**
     * Value of ticks when the current level finished loading, so the hint waits more than 20 ticks
     * from there.
     */
    public int levelStartTicks;
    /**
     * Twenty flags, one per tile code 1 to 20 at index code minus one, passed to the image loader
     * so only codes present in the map get images.
     */
    public boolean[] tileUsed;
    /**
     * Number of entries on the stackX/stackY work stack during computeDistances.
     */
    public static int stackSize;
    /**
     * The coordinate stacks exist only while computeDistances runs and are set to null at its end;
     * coordinates are stored as bytes.
     */
    public byte[] stackX;
    public byte[] stackY;
    /**
     * Labels of the in-game menu; showGameMenu tells the choices apart by position in this array.
     */
    public static String[] menuItems;

    /**
     * Builds one hint string per level, resets the level and entity arrays, and starts the thread
     * so run begins at once.
     */
    public GameThread() {
        String[] levelHints = new String[6];
        levelHints[0] = "Найдите два моста через реки и доберитесь до противоположной стороны карты.";
        levelHints[1] = "Найдите 4 спрятанных слитка золота.";
        levelHints[2] = "Для выхода в следующий уровень, найдите платформу из красных кирпичей. Для перемещения по кислоте подбирайте ботинки, по помните срок их действия ограничен.";
        levelHints[3] = "Найдите все спрятанные слитки золота.";
        levelHints[4] = "Найдите клад на северо-востоке.";
        levelHints[5] = "Соберите залежи золота на севере.";
        this.hints = levelHints;
        level = 0;
        items = new Bonus[100];
        itemCount = 0;
        this.enemies = new Enemy[100];
        this.enemyCount = 0;
        // A newly constructed Thread is not alive, so this branch starts run on the new thread.
        if (!this.isAlive()) {
            this.start();
        }
    }

    /**
     * Paints one frame: either the level overlay, or tiles, items, enemies, the player and the
     * HUD, in that order, so later layers draw over earlier ones.
     */
    public final void render(Graphics g) {
        // The overlay hides the map while loadLevel works; showBonusHint sets overlayLevel back to
        // -1 when loading ends.
        if (this.overlayLevel != -1) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, LandOnFire.SCREEN_W, LandOnFire.SCREEN_H);
            LandOnFire.drawStringImage(g, "Уровень " + (this.overlayLevel + 1), 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        // The camera follows the player at every frame, so the tile offsets below always match the
        // current position.
        this.clampCamera();
        // Finds the first visible tile and its pixel offset; cameraX 60 gives column 2 drawn at
        // -10. TILE_X columns and TILE_Y rows cover the screen at any offset.
        int xFirstIndex = GameThread.cameraX / 25;
        int yFirstIndex = GameThread.cameraY / 25;
        int xpos = xFirstIndex * 25 - GameThread.cameraX;
        int ypos = yFirstIndex * 25 - GameThread.cameraY;
        g.setColor(128);
        for (int y = yFirstIndex; y < yFirstIndex + LandOnFire.TILE_Y; ++y) {
            for (int x = xFirstIndex; x < xFirstIndex + LandOnFire.TILE_X; ++x) {
                // codeAt returns 1 outside the map, so cells past the edge draw tileImages[0]
                // instead of being left empty.
                int code = this.codeAt(x, y);
                // Code 0 draws nothing, leaving whatever was already in that cell of the screen.
                if (code != 0) {
                    // Codes 20, 21 and 19 are drawn with bonus images 5, 3 and 8 instead of tile
                    // images.
                    if (code == 20 || code == 21) {
                        if (code == 20) {
                            g.drawImage(Bonus.bonusImages[5], xpos + (x - xFirstIndex) * 25, ypos + (y - yFirstIndex) * 25, Graphics.TOP | Graphics.LEFT);
                            continue;
                        }
                        g.drawImage(Bonus.bonusImages[3], xpos + (x - xFirstIndex) * 25, ypos + (y - yFirstIndex) * 25, Graphics.TOP | Graphics.LEFT);
                        continue;
                    }
                    if (code == 19) {
                        g.drawImage(Bonus.bonusImages[8], xpos + (x - xFirstIndex) * 25, ypos + (y - yFirstIndex) * 25, Graphics.TOP | Graphics.LEFT);
                        continue;
                    }
                    // Codes at or beyond the length of tileImages, or whose slot code minus one
                    // was never loaded, are skipped.
                    if (code >= this.tileImages.length || this.tileImages[code - 1] == null) continue;
                    g.drawImage(this.tileImages[code - 1], xpos + (x - xFirstIndex) * 25, ypos + (y - yFirstIndex) * 25, Graphics.TOP | Graphics.LEFT);
                    continue;
                }
            }
        }
        // The same camera offset is passed to every layer so items, enemies and the player line up
        // with the tiles.
        this.renderItems(g, GameThread.cameraX, GameThread.cameraY);
        this.renderEnemies(g, GameThread.cameraX, GameThread.cameraY);
        player.draw(g, GameThread.cameraX, GameThread.cameraY);
        this.renderHud(g);
    }

    /**
     * Returns the chosen hero index plus one, so the first label gives 1; startGame passes it to
     * the Hero constructor.
     */
    public final int selectClass() {
        String[] strings = new String[4];
        strings[0] = "Иван Громов";
        strings[1] = "Амазонка";
        strings[2] = "Мясник";
        strings[3] = "Солдат";
        return new MenuDialog().runHeroChoice(this, strings) + 1;
    }

    /**
     * Reads the UTF string in record 1 of store LOF_PLAYER plus the number, and returns "" if any
     * step throws.
     */
    public final String loadPlayerName(int playerNum) {
        RecordStore store = null;
        String string = "";
        try {
            store = RecordStore.openRecordStore("LOF_PLAYER" + playerNum, true);
            ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream stream = new DataInputStream(bais);
            string = stream.readUTF();
            stream.close();
            bais.close();
            store.closeRecordStore();
        }
        catch (Exception ex) {
            // If opening the store failed, store is still null and this close throws; the inner
            // catch absorbs that.
            try {
                store.closeRecordStore();
            }
            catch (Exception closeEx) {
            }
        }
        return string;
    }

    /**
     * Probes stores LOF_PLAYER0 to LOF_PLAYER4 without creating them and stops at the first
     * missing one, so it counts only a gapless run from 0: with stores 0, 1 and 3 it returns 2.
     */
    public final int countSaves() {
        int cnt = 0;
        while (cnt < 5) {
            try {
                RecordStore store = RecordStore.openRecordStore("LOF_PLAYER" + cnt, false);
                store.closeRecordStore();
                ++cnt;
                continue;
            }
            catch (Exception ex) {
                break;
            }
        }
        return cnt;
    }

    /**
     * Decides how the hero is created: from a save picked by name, or as a new hero of a chosen
     * class starting at level 0.
     */
    public final void startGame() {
        int saves;
        String[] strings = new String[2];
        strings[0] = "Новый персонаж";
        strings[1] = "Загрузить игру";
        // With no saves the && short-circuits, no menu is shown and a new hero is made; the
        // comparison with strings[1] is by reference, matching the exact array element the dialog
        // returns.
        if ((saves = this.countSaves()) > 0 && new MenuDialog().runStringChoice(this, strings) == strings[1]) {
            this.refreshScreen();
            int i = 0;
            // Names are loaded in store order, so the position of a name equals its save slot
            // number.
            String[] playerNames = new String[saves];
            while (i < saves) {
                playerNames[i] = this.loadPlayerName(i);
                ++i;
            }
            String chose = new MenuDialog().runStringChoice(this, playerNames);
            i = 0;
            // Finds the slot by reference equality with the returned string; if none matches, i
            // stops at saves and that value goes to loadGame.
            while (i < saves && chose != playerNames[i]) {
                ++i;
            }
            player = new Hero();
            player.loadGame(i);
            player.loadImages();
            return;
        }
        // Reached for a new hero, either because there are no saves or because the first option
        // was chosen.
        player = new Hero(this.selectClass());
        level = 0;
    }

    /**
     * Sets up the game, then loops forever; updates are paced by a one-second window rather than
     * by sleeping.
     */
    public final void run() {
        this.startGame();
        int updateCounter = 0;
        // Start of the current one-second pacing window.
        long currentTime = System.currentTimeMillis();
        restartRequested = false;
        running = true;
        this.loadLevel();
        while (true) {
            Thread.yield();
            // Restarting re-enters run on this same thread, repeating startGame and loadLevel; the
            // return only runs if that nested call ever returns.
            if (restartRequested) {
                this.run();
                return;
            }
            while (running) {
                frameTime = System.currentTimeMillis();
                // Once more than 1000 ms have passed, a new window begins and the update count
                // restarts from 0.
                if (frameTime - currentTime > 1000L) {
                    updateCounter = 0;
                    currentTime = frameTime;
                }
                Thread.yield();
                // One update every 50 ms within the current second
                if (updateCounter * 50 < frameTime - currentTime) {
                    ++updateCounter;
                    ++ticks;
                    frameTime = System.currentTimeMillis();
                    // Input is read first so the key flags are current when player.update uses
                    // them.
                    this.handleKeys();
                    // While health is positive the world updates. Afterwards only the death
                    // handling runs until deathShownUntil passes.
                    if (player.health > 0) {
                        this.updateEnemies();
                        player.update();
                        // Position is clamped right after the player moves and before items test
                        // for pickup.
                        player.clampPosition();
                        // tickItems removes collected items before updateItems tests the rest
                        // against the player.
                        this.tickItems();
                        this.updateItems();
                    } else {
                        player.handleDeath();
                        // A deathShownUntil of 0 means the death timer is not set yet.
                        if (player.deathShownUntil != 0 && System.currentTimeMillis() > player.deathShownUntil) {
                            new MenuDialog().showMessage(this, "Вы погибли, попробуйте сначала.");
                            GameCanvas.keyState = 0;
                            GameCanvas.previousKeyState = 0;
                            // The score is recorded and saved only once the death display time has
                            // passed; a failed save is ignored.
                            GameCanvas.addScore(player.money);
                            try {
                                GameCanvas.saveScores();
                            }
                            catch (Exception exception) {
                            }
                            LandOnFire.Instance.pauseApp();
                        }
                    }
                    // Every third tick, about 150 ms at full rate, messages are checked so modal
                    // dialogs are not considered on every update.
                    if (ticks % 3 == 0 && levelUpPending) {
                        new MenuDialog().showMessage(this, "Поздравляем вы получили новый уровень. Поспишите распределить бонусные баллы.");
                        levelUpPending = false;
                    }
                    if (ticks % 3 == 0) {
                        // With 20 updates a second, more than 20 ticks after loading is just over
                        // one second; hintShown makes it show once per level.
                        if (ticks > this.levelStartTicks + 20 && !hintShown) {
                            hintShown = true;
                            if (this.hints[level] != "") {
                                new MenuDialog().showMessage(this, this.hints[level]);
                            }
                        }
                        // Level index 1 is the four-gold-bar level; once every bar is gone the
                        // goal is moved onto the player's tile, so the distance test below ends
                        // the level on the same tick.
                        if (level == 1) {
                            // Shown once per setting of goldMessagePending, and only while
                            // goldRemaining differs from 4.
                            if (goldRemaining != 4 && goldMessagePending) {
                                goldMessagePending = false;
                                new MenuDialog().showMessage(this, "Осталось собрать " + goldRemaining + " золота.");
                            }
                            if (goldRemaining == 0) {
                                goalX = player.posX / 25;
                                goalY = player.posY / 25;
                            }
                        }
                        // Levels 3 to 5 also end by collecting every gold bar, again by putting
                        // the goal under the player.
                        if ((level == 3 || level == 4 || level == 5) && goldRemaining == 0) {
                            goalX = player.posX / 25;
                            goalY = player.posY / 25;
                        }
                    }
                    // Compares the goal tile's top-left corner, in pixels, with the player's
                    // position against the threshold 1000, and loads the next level on a match.
                    if (LandOnFire.distanceSquared(goalX * 25 - player.posX, goalY * 25 - player.posY) < 1000) {
                        this.nextLevel();
                    }
                    // pauseApp is called on every update in which the menu reports it is not
                    // shown.
                    if (!LandOnFire.Menu.isShown()) {
                        LandOnFire.Instance.pauseApp();
                    }
                    // A repaint is requested once per update, so the screen is redrawn at most 20
                    // times a second.
                    this.refreshScreen();
                }
            }
        }
    }

    /**
     * Trap codes are checked first, so a code in both lists would be type 3; for example 14 gives
     * 3, 2 gives 2 and 7 gives 1.
     */
    public final byte tileTypeOf(int code) {
        int i;
        for (i = 0; i < trapTileCodes.length; ++i) {
            if (code != trapTileCodes[i]) continue;
            return 3;
        }
        for (i = 0; i < slowTileCodes.length; ++i) {
            if (code != slowTileCodes[i]) continue;
            return 2;
        }
        return 1;
    }

    /**
     * Shows the level-number screen by painting once with overlayLevel set, before loading begins.
     */
    public final void showLevelOverlay() {
        this.overlayLevel = level;
        this.refreshScreen();
    }

    /**
     * Ends the overlay and, if the player has unspent skill points, tells them how to spend them.
     */
    public final void showBonusHint() {
        this.overlayLevel = -1;
        if (player.skillPoints > 0) {
            new MenuDialog().showMessage(this, "У вас есть бонусные баллы, которые вы можете распределить нажав клавишу *. В появившемся списке выбирите пункт 'Мой герой' и нажмите 5. Вы можете распределять баллы между силой, ловкостью, точностью и удачей.");
        }
    }

    /**
     * Rebuilds all level state from resource /176/level_0 plus level mod 6: two size bytes (height
     * first), a tile-code layer, an object layer, then four ints for the player start and the goal
     * in tiles.
     */
    public final void loadLevel() {
        int i;
        this.showLevelOverlay();
        this.clearEnemies();
        this.clearItems();
        // Reset before the object layer is read, because each code 31 adds one.
        goldRemaining = 0;
        try {
            DataInputStream stream;
            GameThread.mapHeight = (stream = new DataInputStream(LandOnFire.Instance.getClass().getResourceAsStream("/176/level_0" + level % 6))).readByte();
            GameThread.mapWidth = stream.readByte();
            // tileCodes and tileTypes are static, assigned here through this.
            this.tileCodes = new byte[GameThread.mapHeight * GameThread.mapWidth];
            this.tileTypes = new byte[GameThread.mapHeight * GameThread.mapWidth];
            distances = new byte[GameThread.mapHeight * GameThread.mapWidth];
            this.tileUsed = new boolean[20];
            for (i = 0; i < GameThread.mapWidth * GameThread.mapHeight; ++i) {
                this.tileCodes[i] = stream.readByte();
                // Only codes below 20 mark a slot; tileUsed is indexed by code minus one.
                if (this.tileCodes[i] < this.tileUsed.length) {
                    this.tileUsed[this.tileCodes[i] - 1] = true;
                }
                // The type is fixed at load time from the code and is not recomputed while
                // playing.
                this.tileTypes[i] = this.tileTypeOf(this.tileCodes[i]);
            }
            // Second layer: object codes for items and enemies
            for (i = 0; i < GameThread.mapWidth * GameThread.mapHeight; ++i) {
                byte code;
                // Each object code becomes an item type or an enemy at that tile; for example,
                // with mapWidth 40, index 85 is tile (5, 2).
                switch (code = stream.readByte()) {
                    case 19: {
                        this.spawnItem(9, i % GameThread.mapWidth, i / GameThread.mapWidth);
                        break;
                    }
                    case 20: {
                        this.spawnItem(8, i % GameThread.mapWidth, i / GameThread.mapWidth);
                        break;
                    }
                    case 21: {
                        this.spawnItem(7, i % GameThread.mapWidth, i / GameThread.mapWidth);
                        break;
                    }
                    case 22: {
                        this.spawnItem(13, i % GameThread.mapWidth, i / GameThread.mapWidth);
                        break;
                    }
                    case 29: {
                        this.spawnItem(50, i % GameThread.mapWidth, i / GameThread.mapWidth);
                        break;
                    }
                    // Code 31 is the only item that adds to goldRemaining, which the level-end
                    // rules in run count down.
                    case 31: {
                        this.spawnItem(60, i % GameThread.mapWidth, i / GameThread.mapWidth);
                        ++goldRemaining;
                        break;
                    }
                    case 24: {
                        this.spawnItem(1, i % GameThread.mapWidth, i / GameThread.mapWidth);
                        break;
                    }
                    case 25: {
                        this.spawnItem(2, i % GameThread.mapWidth, i / GameThread.mapWidth);
                        break;
                    }
                    case 27: {
                        this.spawnItem(4, i % GameThread.mapWidth, i / GameThread.mapWidth);
                        break;
                    }
                    case 28: {
                        this.spawnItem(5, i % GameThread.mapWidth, i / GameThread.mapWidth);
                        break;
                    }
                    case 26: {
                        this.spawnItem(3, i % GameThread.mapWidth, i / GameThread.mapWidth);
                        break;
                    }
                    case 30: {
                        this.spawnItem(6, i % GameThread.mapWidth, i / GameThread.mapWidth);
                        break;
                    }
                    case 33:
                    case 34: {
                        this.spawnItem(21, i % GameThread.mapWidth, i / GameThread.mapWidth);
                        break;
                    }
                    case 32: {
                        this.spawnItem(20, i % GameThread.mapWidth, i / GameThread.mapWidth);
                        break;
                    }
                    // Codes 35 to 41 become enemy types 1 to 7, since the type is code minus 34;
                    // other codes fall through and add nothing.
                    case 35: 
                    case 36: 
                    case 37: 
                    case 38: 
                    case 39: 
                    case 40: 
                    case 41: {
                        this.spawnEnemy(code - 34, i % GameThread.mapWidth, i / GameThread.mapWidth);
                    }
                }
            }
            // The player start is stored in tiles and converted to pixels, while the goal stays in
            // tiles.
            player.posX = stream.readInt() * 25;
            player.posY = stream.readInt() * 25;
            goalX = stream.readInt();
            goalY = stream.readInt();
            stream.close();
        }
        catch (IOException ex) {
        }
        // Distances need tileTypes from the map, enemies must exist before waking, and images need
        // tileUsed, so this order matters.
        this.computeDistances();
        this.wakeEnemies();
        this.prepareLevel();
        this.showBonusHint();
        // The hint delay in run counts from here, and each level shows its own hint.
        this.levelStartTicks = ticks;
        hintShown = false;
        LandOnFire.LoadSound();
    }

    // Flood-fills the distance layer starting from tile (0, 0)
    public final void computeDistances() {
        int y;
        int x;
        int dist;
        stackSize = 0;
        y = 0;
        x = 0;
        // Type 3 tiles get -10, which is never -1, so the fill never enters or passes through
        // them; every other tile starts at -1, meaning unvisited.
        for (int i = 0; i < GameThread.mapWidth * GameThread.mapHeight; ++i) {
            if (tileTypes[i] == 3) {
                distances[i] = -10;
                continue;
            }
            distances[i] = -1;
        }
        this.stackX = new byte[GameThread.mapWidth * GameThread.mapHeight];
        this.stackY = new byte[GameThread.mapWidth * GameThread.mapHeight];
        // The fill always starts at tile (0, 0) with value 10, whatever type that tile has.
        this.pushDistance(0, 0, 10);
        // A stack, so the fill goes depth-first; each tile is pushed at most once, because
        // pushDistance writes its value, which stops it from being -1 before it can be tested
        // again.
        while (stackSize != 0) {
            x = this.stackX[stackSize - 1];
            y = this.stackY[stackSize - 1];
            --stackSize;
            dist = distances[GameThread.mapWidth * y + x];
            // Sideways moves leave only from a non-type-2 tile, enter only an unvisited type 1
            // tile with the same code, and keep the value; moving right below uses the same rule.
            if (x > 0 && tileTypes[GameThread.mapWidth * y + x] != 2 && distances[GameThread.mapWidth * y + (x - 1)] == -1 && tileTypes[GameThread.mapWidth * y + (x - 1)] == 1 && tileCodes[y * GameThread.mapWidth + x] == tileCodes[y * GameThread.mapWidth + (x - 1)]) {
                this.pushDistance(x - 1, y, dist);
            }
            if (x < GameThread.mapWidth - 1 && tileTypes[GameThread.mapWidth * y + x] != 2 && distances[GameThread.mapWidth * y + (x + 1)] == -1 && tileTypes[GameThread.mapWidth * y + (x + 1)] == 1 && tileCodes[y * GameThread.mapWidth + x] == tileCodes[y * GameThread.mapWidth + (x + 1)]) {
                this.pushDistance(x + 1, y, dist);
            }
            // Upward: into a type 1 tile the value rises by one when leaving a type 2 tile, or
            // stays the same if both codes match; into a type 2 tile it always rises by one, so
            // from value 10 on a type 2 tile the tile above gets 11.
            if (y > 0 && distances[GameThread.mapWidth * (y - 1) + x] == -1) {
                if (tileTypes[GameThread.mapWidth * (y - 1) + x] == 1) {
                    if (tileTypes[GameThread.mapWidth * y + x] == 2) {
                        this.pushDistance(x, y - 1, dist + 1);
                    } else if (tileCodes[y * GameThread.mapWidth + x] == tileCodes[(y - 1) * GameThread.mapWidth + x]) {
                        this.pushDistance(x, y - 1, dist);
                    }
                }
                if (tileTypes[GameThread.mapWidth * (y - 1) + x] == 2) {
                    this.pushDistance(x, y - 1, dist + 1);
                }
            }
            // Downward mirrors upward with the value falling by one instead, so a type 2 tile at
            // 11 gives 10 to the type 1 tile below it.
            if (y >= GameThread.mapHeight - 1 || distances[GameThread.mapWidth * (y + 1) + x] != -1) continue;
            if (tileTypes[GameThread.mapWidth * (y + 1) + x] == 1) {
                if (tileTypes[GameThread.mapWidth * y + x] == 2) {
                    this.pushDistance(x, y + 1, dist - 1);
                } else if (tileCodes[y * GameThread.mapWidth + x] == tileCodes[(y + 1) * GameThread.mapWidth + x]) {
                    this.pushDistance(x, y + 1, dist);
                }
            }
            if (tileTypes[GameThread.mapWidth * (y + 1) + x] != 2) continue;
            this.pushDistance(x, y + 1, dist - 1);
        }
        // The stacks are dropped so their memory can be reclaimed between levels.
        this.stackX = null;
        this.stackY = null;
    }

    /**
     * Marks the tile visited by storing its value when it is pushed, not when it is popped;
     * coordinates and value are truncated to bytes.
     */
    public final void pushDistance(int x, int y, int dist) {
        this.stackX[stackSize] = (byte)x;
        this.stackY[stackSize] = (byte)y;
        GameThread.distances[GameThread.mapWidth * y + x] = (byte)dist;
        ++stackSize;
    }

    /**
     * Puts the player's point 12 pixels in from the corner at screen (88, 116), then clamps the
     * view inside the map; for example posX 50 gives 50 + 12 - 88 = -26, clamped to 0.
     */
    public final void clampCamera() {
        GameThread.cameraX = player.posX + 12 - 88;
        GameThread.cameraY = player.posY + 12 - 104 + 12;
        if (GameThread.cameraX < 0) {
            GameThread.cameraX = 0;
        }
        if (GameThread.cameraY < 0) {
            GameThread.cameraY = 0;
        }
        // The right edge clamp runs after the left one, so on a map narrower than the screen the
        // camera ends up negative.
        if (GameThread.cameraX + LandOnFire.SCREEN_W > mapWidth * 25) {
            GameThread.cameraX = mapWidth * 25 - LandOnFire.SCREEN_W;
        }
        // The bottom 24 pixels of the screen belong to the HUD, so the view may extend 24 pixels
        // past the map's bottom edge.
        if (GameThread.cameraY + LandOnFire.SCREEN_H - 24 > mapHeight * 25) {
            GameThread.cameraY = mapHeight * 25 - LandOnFire.SCREEN_H + 24;
        }
    }

    /**
     * Turns the current and previous key bitmasks from GameCanvas into actions and movement flags
     * for this tick.
     */
    public final void handleKeys() {
        // A dead player gets no input, and the states are zeroed so no edge fires on the first
        // tick after.
        if (player.health <= 0) {
            GameCanvas.keyState = 0;
            GameCanvas.previousKeyState = 0;
            return;
        }
        if (paused) {
            GameCanvas.keyState = 0;
            GameCanvas.previousKeyState = 0;
            return;
        }
        int lastKeys = GameCanvas.keyState;
        // A key counts as newly pressed when its bit is set in keyState but clear in
        // previousKeyState. 0x400 pauses and 0x100 opens the game menu; both wipe the states and
        // skip the rest.
        if ((GameCanvas.previousKeyState & 0x400) == 0 && (GameCanvas.keyState & 0x400) != 0) {
            GameCanvas.keyState = 0;
            GameCanvas.previousKeyState = 0;
            LandOnFire.Instance.pauseApp();
            return;
        }
        if ((GameCanvas.previousKeyState & 0x100) == 0 && (GameCanvas.keyState & 0x100) != 0) {
            GameCanvas.keyState = 0;
            GameCanvas.previousKeyState = 0;
            this.showGameMenu();
            return;
        }
        // Fire needs keyState to equal 2048 exactly, so it does not fire while another key is held
        // with it.
        if (GameCanvas.previousKeyState != 2048 && GameCanvas.keyState == 2048) {
            player.fire();
        }
        // Each movement bit sets its flag only on the tick it goes from clear to set.
        if ((GameCanvas.previousKeyState & 8) == 0 && (GameCanvas.keyState & 8) != 0) {
            keyMoveRightPressed = true;
        }
        if ((GameCanvas.previousKeyState & 0x80) == 0 && (GameCanvas.keyState & 0x80) != 0) {
            keyMoveLeftPressed = true;
        }
        if ((GameCanvas.previousKeyState & 2) == 0 && (GameCanvas.keyState & 2) != 0) {
            keyMoveUpPressed = true;
        }
        if ((GameCanvas.previousKeyState & 0x20) == 0 && (GameCanvas.keyState & 0x20) != 0) {
            keyMoveDownPressed = true;
        }
        if ((GameCanvas.previousKeyState & 4) == 0 && (GameCanvas.keyState & 4) != 0) {
            keyMoveUpRightPressed = true;
        }
        if ((GameCanvas.previousKeyState & 0x10) == 0 && (GameCanvas.keyState & 0x10) != 0) {
            keyMoveDownRightPressed = true;
        }
        if ((GameCanvas.previousKeyState & 1) == 0 && (GameCanvas.keyState & 1) != 0) {
            keyMoveUpLeftPressed = true;
        }
        if ((GameCanvas.previousKeyState & 0x40) == 0 && (GameCanvas.keyState & 0x40) != 0) {
            keyMoveDownLeftPressed = true;
        }
        // Dash fires on its press edge and needs no flag.
        if ((GameCanvas.previousKeyState & 0x200) == 0 && (GameCanvas.keyState & 0x200) != 0) {
            player.startDash();
        }
        // Flags survive only while exactly that one key is held. Holding two keys clears them; for
        // example, lastKeys 10 (8 and 2) clears both right and up. Dash has no flag to clear.
        if (lastKeys != 8) {
            keyMoveRightPressed = false;
        }
        if (lastKeys != 128) {
            keyMoveLeftPressed = false;
        }
        if (lastKeys != 32) {
            keyMoveDownPressed = false;
        }
        if (lastKeys != 2) {
            keyMoveUpPressed = false;
        }
        if (lastKeys != 4) {
            keyMoveUpRightPressed = false;
        }
        if (lastKeys != 16) {
            keyMoveDownRightPressed = false;
        }
        if (lastKeys != 1) {
            keyMoveUpLeftPressed = false;
        }
        if (lastKeys != 64) {
            keyMoveDownLeftPressed = false;
        }
        // The keys of this tick are the ones the next tick compares with.
        GameCanvas.previousKeyState = lastKeys;
    }

    /**
     * Wraps after index 5, so finishing the sixth level loads level 0 again.
     */
    public final void nextLevel() {
        level = (level + 1) % 6;
        this.loadLevel();
    }

    public final void refreshScreen() {
        LandOnFire.Menu.refresh();
    }

    /**
     * Drops every tile, bonus and player image reference, then asks the VM to collect garbage.
     */
    public final void unloadAssets() {
        this.clearTileImages();
        this.clearItemImages();
        player.releaseImages();
        System.gc();
    }

    public final void clearTileImages() {
        int i = 0;
        while (i < this.tileImages.length) {
            this.tileImages[i] = null;
            ++i;
        }
    }

    public final void clearItemImages() {
        int i = 0;
        while (i < Bonus.bonusImages.length) {
            Bonus.bonusImages[i] = null;
            ++i;
        }
    }

    /**
     * Takes pixel coordinates and returns -1 outside the map; for example (60, 30) reads tile (2,
     * 1).
     */
    public static final byte tileAt(int x, int y) {
        if (x < 0 || x >= GameThread.mapWidth * 25) {
            return -1;
        }
        if (y < 0 || y >= GameThread.mapHeight * 25) {
            return -1;
        }
        x /= 25;
        y /= 25;
        return GameThread.tileTypes[y * GameThread.mapWidth + x];
    }

    /**
     * Same pixel-to-tile lookup as tileAt, reading the flood-fill layer instead.
     */
    public static final byte distanceAt(int x, int y) {
        if (x < 0 || x >= GameThread.mapWidth * 25) {
            return -1;
        }
        if (y < 0 || y >= GameThread.mapHeight * 25) {
            return -1;
        }
        x /= 25;
        y /= 25;
        return GameThread.distances[y * GameThread.mapWidth + x];
    }

    /**
     * Takes tile coordinates, unlike tileAt, and returns 1 outside the map.
     */
    public final int codeAt(int x, int y) {
        if (x < 0 || x >= GameThread.mapWidth) {
            return 1;
        }
        if (y < 0 || y >= GameThread.mapHeight) {
            return 1;
        }
        return this.tileCodes[y * GameThread.mapWidth + x];
    }

    /**
     * The array is created once and reused across levels; any loading error leaves the slots as
     * they are.
     */
    public final void loadTileImages() {
        if (this.tileImages == null) {
            this.tileImages = new Image[20];
        }
        try {
            LandOnFire.loadImageRes(this.tileImages, this.tileUsed, "/176/tile");
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * Repeats the menu until Back is chosen; choosing the Menu entry pauses the app and leaves
     * immediately.
     */
    public final void showGameMenu() {
        String chose;
        do {
            // Entries are told apart by reference against menuItems, so their order in the static
            // block decides each action.
            if ((chose = new MenuDialog().runStringChoice(this, menuItems)) == menuItems[0]) {
                new MenuDialog().runHeroUpgrade(this, player);
            }
            if (chose == menuItems[1]) {
                // The weapon dialog's result becomes the selected slot directly.
                player.inventory.selected = new MenuDialog().runWeaponMenu(this, player.inventory);
            }
            // A successful purchase selects slot weaponCount - 1.
            if (chose == menuItems[2] && new MenuDialog().runWeaponPurchase(this, player.inventory)) {
                player.inventory.selected = player.inventory.weaponCount - 1;
            }
            if (chose == menuItems[3]) {
                player.saveGame();
            }
            if (chose == menuItems[4]) {
                LandOnFire.Instance.pauseApp();
                return;
            }
        } while (chose != menuItems[5]);
    }

    /**
     * Called after the map is read, so tileUsed already marks which tile images are needed.
     */
    public final void prepareLevel() {
        this.loadTileImages();
        Bonus.loadImages();
        player.loadImages();
    }

    /**
     * Takes tile coordinates and places the item at the tile's centre; tile (3, 2) gives (87, 62).
     */
    public final void spawnItem(int type, int i, int j) {
        GameThread.items[itemCount] = new Bonus(type, (short)(i * 25 + 12), (short)(j * 25 + 12));
        ++itemCount;
    }

    /**
     * Drops the coin when all 100 slots are full; the coin is type 10 and gets a fourth value of
     * LandOnFire.nextInt() % 10000 + 5000.
     */
    public final void spawnCoin(short x, short y) {
        if (itemCount == items.length) {
            return;
        }
        GameThread.items[itemCount] = new Bonus(10, x, y, LandOnFire.nextInt() % 10000 + 5000);
        ++itemCount;
    }

    public final void renderItems(Graphics graphics, int cameraX, int cameraY) {
        int i = 0;
        while (i < itemCount) {
            items[i].draw(graphics, cameraX, cameraY);
            ++i;
        }
    }

    /**
     * Two kinds of item: those whose canApply is true are used within squared distance 150 of the
     * player's centre, the rest act when the player stands on them and is not dashing.
     */
    public final void updateItems() {
        // Cleared every tick so it stays true only while an item keeps setting it.
        GameThread.player.isHeavy = false;
        int i = 0;
        while (i < itemCount) {
            if (items[i].canApply()) {
                if (GameThread.distSq(items[i].posX - GameThread.player.getCenterX(), items[i].posY - GameThread.player.getCenterY()) < 150 && items[i].applyEffect()) {
                    // Removal moves the last item into slot i, so i is decremented to test that
                    // moved item next.
                    this.removeItem(i);
                    --i;
                }
            } else if (!player.isDashing) {
                // Checks the four inner corners of the player's tile
                boolean isPickupRange = this.isItemNear(i, GameThread.player.posX + 3, GameThread.player.posY + 3) || this.isItemNear(i, GameThread.player.posX + 3, GameThread.player.posY + 25 - 3) || this.isItemNear(i, GameThread.player.posX + 25 - 3, GameThread.player.posY + 3) || this.isItemNear(i, GameThread.player.posX + 25 - 3, GameThread.player.posY + 25 - 3);
                if (isPickupRange) {
                    items[i].updateEffect();
                }
            }
            ++i;
        }
    }

    public final int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Box test with a strict limit of 12 on each axis: a difference of 11 counts as near, 12 does
     * not.
     */
    public final boolean isItemNear(int itemIndex, int x, int y) {
        if (this.abs(x - items[itemIndex].posX) < 12 && this.abs(y - items[itemIndex].posY) < 12) {
            return true;
        }
        return false;
    }

    /**
     * Squared distance; callers compare it with squared limits to avoid a square root.
     */
    public static final int distSq(int dx, int dy) {
        return dx * dx + dy * dy;
    }

    // Moves the last item into the freed slot
    public final void removeItem(int index) {
        // Order is not kept: with 5 items, removing index 1 moves item 4 into slot 1 and leaves 4,
        // so callers must recheck index.
        GameThread.items[index] = GameThread.items[itemCount - 1];
        GameThread.items[itemCount - 1] = null;
        --itemCount;
    }

    /**
     * Draws money, health, coins and weapon name into a reusable 24-pixel strip, then copies it to
     * screen row 184.
     */
    public final void renderHud(Graphics g) {
        if (GameCanvas.hudImage == null) {
            GameCanvas.hudImage = Image.createImage(LandOnFire.SCREEN_W, 24);
        }
        Graphics gs = GameCanvas.hudImage.getGraphics();
        gs.setColor(0);
        gs.fillRect(0, 0, LandOnFire.SCREEN_W, 24);
        if (player != null) {
            if (Bonus.bonusImages[20] != null) {
                gs.drawImage(Bonus.bonusImages[20], 70, 10, Graphics.VCENTER | Graphics.HCENTER);
                LandOnFire.drawStringImage(gs, Integer.toString(player.money), 78, 6, Graphics.TOP | Graphics.LEFT);
            }
            if (Bonus.bonusImages[0] != null) {
                gs.drawImage(Bonus.bonusImages[0], 1, -2, Graphics.TOP | Graphics.LEFT);
            }
            // Negative health is raised to 0 here, which changes the player's own value and not
            // just the number shown.
            if (player.health < 0) {
                player.health = 0;
            }
            LandOnFire.drawStringImage(gs, Integer.toString(player.health), 16, 1, Graphics.TOP | Graphics.LEFT);
            if (Bonus.bonusImages[18] != null) {
                gs.drawImage(Bonus.bonusImages[18], 0, 9, Graphics.TOP | Graphics.LEFT);
                LandOnFire.drawStringImage(gs, Integer.toString(player.getCoins()), 16, 13, Graphics.TOP | Graphics.LEFT);
            }
            LandOnFire.drawStringImage(gs, player.getCurrentWeaponName(), 146, 16, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.drawImage(GameCanvas.hudImage, 0, 184, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Advances every item and removes the ones marked collected, revisiting the slot that removal
     * refilled.
     */
    public final void tickItems() {
        int i = 0;
        while (i < itemCount) {
            items[i].update();
            if (items[i].collected) {
                this.removeItem(i);
                --i;
            }
            ++i;
        }
    }

    /**
     * Each dead enemy grants 25 + LandOnFire.nextInt() % 10 experience before removeEnemy swaps
     * the last enemy into its slot.
     */
    public final void updateEnemies() {
        int i = 0;
        while (i < this.enemyCount) {
            this.enemies[i].update();
            if (this.enemies[i].dead) {
                player.addExperience(25 + LandOnFire.nextInt() % 10);
                this.removeEnemy(i);
                --i;
            }
            ++i;
        }
    }

    /**
     * Enemies sit at the tile's top-left corner in pixels, while spawnItem places items at the
     * tile's centre.
     */
    public final void spawnEnemy(int type, int i, int j) {
        this.enemies[this.enemyCount] = new Enemy(type, i * 25, j * 25);
        ++this.enemyCount;
    }

    /**
     * Plays sound 2 on removal, then compacts the array the same way removeItem does.
     */
    public final void removeEnemy(int index) {
        LandOnFire.PlaySound(2);
        this.enemies[index] = this.enemies[this.enemyCount - 1];
        this.enemies[this.enemyCount - 1] = null;
        --this.enemyCount;
    }

    public final void renderEnemies(Graphics graphics, int offsetX, int offsetY) {
        int i = 0;
        while (i < this.enemyCount) {
            this.enemies[i].render(graphics, offsetX, offsetY);
            ++i;
        }
    }

    public final Enemy findEnemyAt(Projectile projectile) {
        int i = 0;
        while (i < this.enemyCount) {
            // Uses Projectile.hitRangeSquared as the squared-distance limit. Returns the first match
            // in array order, or null.
            if (GameThread.distSq(projectile.x - this.enemies[i].centerX(), projectile.y - this.enemies[i].centerY()) < Projectile.hitRangeSquared) {
                return this.enemies[i];
            }
            ++i;
        }
        return null;
    }

    /**
     * Nulls all 100 slots, not just the live ones, so no enemy from the previous level stays
     * referenced.
     */
    public final void clearEnemies() {
        this.enemyCount = 0;
        int i = 0;
        while (i < this.enemies.length) {
            this.enemies[i] = null;
            ++i;
        }
    }

    /**
     * Same full clear for items; it runs before the object layer is read in loadLevel.
     */
    public final void clearItems() {
        itemCount = 0;
        int i = 0;
        while (i < items.length) {
            items[i] = null;
            ++i;
        }
    }

    /**
     * Enemies in state 4 after loading are given a direction via pickDirection.
     */
    public final void wakeEnemies() {
        int i = 0;
        while (i < this.enemyCount) {
            if (this.enemies[i].state == 4) {
                this.enemies[i].pickDirection();
            }
            ++i;
        }
    }

    // Randomly tests a horizontal or vertical line of tiles for walkability
    public final boolean isPathClear(int posX, int posY, int distance) {
        int tmpX = 0;
        int tmpY = 0;
        // Values above 50 test horizontally and set Enemy.moveAxis to false; otherwise vertically
        // with moveAxis true.
        if (LandOnFire.nextInt() % 100 > 50) {
            tmpX = distance;
            Enemy.moveAxis = false;
            int i = 0;
            while (i != this.abs(tmpX) + 1) {
                // i * distance / |distance| steps one pixel at a time toward the end, so distance
                // -3 checks offsets 0, -1, -2 and -3; any point not of type 1 fails the path.
                if (tileAt(posX + i * distance / this.abs(tmpX), posY) != 1) {
                    return false;
                }
                ++i;
            }
        } else {
            tmpX = distance;
            Enemy.moveAxis = true;
            int i = 0;
            while (i != this.abs(tmpX) + 1) {
                if (tileAt(posX, posY + i * distance / this.abs(tmpX)) != 1) {
                    return false;
                }
                ++i;
            }
        }
        return true;
    }

    static {
        // tileTypeOf maps these to types 3 and 2. showGameMenu relies on the order of menuItems.
        trapTileCodes = new int[]{13, 14, 15, 16, 17, 18};
        slowTileCodes = new int[]{1, 2, 3};
        levelUpPending = false;
        String[] labels = new String[6];
        labels[0] = "Мой герой";
        labels[1] = "Выбор оружия";
        labels[2] = "Покупка оружия";
        labels[3] = "Сохранить";
        labels[4] = "Меню";
        labels[5] = "Назад";
        menuItems = labels;
    }
}
