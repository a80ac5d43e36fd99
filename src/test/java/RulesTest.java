/*
 * Checks the game's rules on one shared game paused with '#', calling its methods directly while
 * the game thread stands still. The checks cover the random table, the score record, flood-fill
 * distances and wall stops, chasing, held-key handling, level loading, reading images in pieces,
 * sound, damage, experience and trap pushes. Many checks overwrite shared map and hero fields, so
 * each sets the fields it relies on first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game rests on, checked on a paused game. */
public class RulesTest {
    static GameThread game;
    static Hero hero;

    @BeforeClass
    public static void pausedGame() throws Exception {
        Driver.start();
        Driver.startNewHero();
        Driver.press(Driver.POUND);
        // Pausing first keeps the game thread from moving the hero or enemies while the checks
        // change them.
        Driver.waitFor("pause", () -> GameCanvas.inMenu && !GameThread.running);
        game = GameCanvas.gameState;
        hero = GameThread.player;
    }

    @Test
    public void randomTableIsNonNegative() {
        for (int i = 0; i < LandOnFire.MasRnd.length; i++) {
            assertTrue(LandOnFire.MasRnd[i] >= 0);
        }
    }

    @Test
    public void highScoresInsertInOrderAndSaveAsOneRecord() throws Exception {
        // Eight slots are given: 450 goes in after 500 and shifts the rest down, while 50 falls
        // below the seventh score, 200, and drops out of the first seven.
        GameCanvas.highScores = new int[] {700, 600, 500, 400, 300, 200, 100, 0};
        GameCanvas.addScore(450);
        GameCanvas.addScore(50);
        int[] seven = new int[7];
        System.arraycopy(GameCanvas.highScores, 0, seven, 0, 7);
        assertArrayEquals(new int[] {700, 600, 500, 450, 400, 300, 200}, seven);

        RecordStore store = RecordStore.openRecordStore("LOF", false);
        assertEquals(1, store.getNumRecords());
        byte[] record = store.getRecord(1);
        // Seven 4-byte scores, a 1-byte sound flag and a 4-byte counter make 28 + 1 + 4 = 33 bytes
        // in one record.
        assertEquals(33, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        for (int i = 0; i < 7; i++) {
            assertEquals(seven[i], in.readInt());
        }
        assertEquals(GameCanvas.soundOn, in.readBoolean());
        assertEquals(GameCanvas.savedCounter, in.readInt());
    }

    @Test
    public void floodFillStepsAtStairsAndMovesStopAtWalls() {
        GameThread.mapWidth = 4;
        GameThread.mapHeight = 4;
        // A 4 by 4 map: row 0 has codes 4, 5, 4, 13; row 1 is all 4; row 2 is all 1; row 3 is all
        // 12.
        GameThread.tileCodes = new byte[] {4, 5, 4, 13, 4, 4, 4, 4, 1, 1, 1, 1, 12, 12, 12, 12};
        GameThread.tileTypes = new byte[16];
        for (int i = 0; i < 16; i++) {
            GameThread.tileTypes[i] = game.tileTypeOf(GameThread.tileCodes[i]);
        }
        GameThread.distances = new byte[16];
        game.computeDistances();
        // The bottom three rows get 8, 9 and 10, one more per row up from the bottom. The code 5
        // tile stays -1 as unreached, and the code 13 tile gets -10.
        assertArrayEquals(new byte[] {10, -1, 10, -10, 10, 10, 10, 10, 9, 9, 9, 9, 8, 8, 8, 8}, GameThread.distances);

        hero.posY = 0;
        hero.posX = 50;
        for (int i = 0; i < 5; i++) {
            hero.moveDistance = 3;
            // Five steps of 3 from x 50 end at 52 rather than 65, so the hero stops short of
            // column 3, whose distance is -10.
            hero.moveRight();
        }
        assertEquals(52, hero.posX);
        hero.posX = 0;
        hero.posY = 50;
        hero.moveDistance = 3;
        hero.moveRight();
        // At y 50, on row 2, the step right is refused and x stays 0, while at y 25 a step down of
        // 3 is taken, 25 to 28.
        assertEquals(0, hero.posX);
        hero.posY = 25;
        hero.moveDistance = 3;
        hero.moveDown();
        assertEquals(28, hero.posY);
        // Down from the unreached tile at (1, 0) under the right corner is a change of 11.
        hero.posX = 10;
        hero.posY = 0;
        for (int i = 0; i < 5; i++) {
            hero.moveDistance = 3;
            hero.moveDown();
        }
        // The five steps reach only y 2, against 5 × 3 = 15 if nothing blocked them.
        assertEquals(2, hero.posY);
    }

    @Test
    public void enemiesReachTheHeroFromEverySide() {
        GameThread.mapWidth = 16;
        GameThread.mapHeight = 16;
        GameThread.tileTypes = new byte[256];
        GameThread.distances = new byte[256];
        // Pairs of x, y offsets put the enemy 35 pixels right of, left of, below and above the
        // hero.
        int[] offsets = {35, 0, -35, 0, 0, 35, 0, -35};
        Enemy e = game.enemies[0];
        for (int i = 0; i < offsets.length; i += 2) {
            hero.posX = 100;
            hero.posY = 100;
            e.posX = 100 + offsets[i];
            e.posY = 100 + offsets[i + 1];
            // On an empty 16 by 16 map, 50 chase steps must bring the enemy's centre within about
            // 14 pixels of the hero's, a squared distance under 200.
            e.chasing = true;
            for (int t = 0; t < 50; t++) {
                e.chase();
            }
            assertTrue("from " + offsets[i] + "," + offsets[i + 1],
                    Weapon.distanceSquared(e.centerX() - hero.getCenterX(), e.centerY() - hero.getCenterY()) < 200);
        }
    }

    @Test
    public void aHeldKeyActsOnceWhileWalkingGoesOn() {
        hero.health = 50;
        GameCanvas.previousKeyState = 0;
        // 512 is the dash bit: newly pressed against a previous state of 0, one handleKeys call
        // starts a dash. The second call with it still held starts none, so handleKeys must carry
        // the key state over itself.
        GameCanvas.keyState = 512;
        game.handleKeys();
        assertTrue(hero.isDashing);
        hero.stopDash();
        game.handleKeys();
        assertFalse(hero.isDashing);
        // 8 is the right bit: held across two calls, it still sets keyMoveRightPressed, so walking
        // goes on.
        GameCanvas.keyState = 8;
        game.handleKeys();
        game.handleKeys();
        assertTrue(GameThread.keyMoveRightPressed);
        GameCanvas.keyState = 0;
        game.handleKeys();
    }

    @Test
    public void everyLevelLoadsWithStartGoalAndGoldReachable() {
        hero.skillPoints = 0;
        for (int level = 0; level < 6; level++) {
            GameThread.level = level;
            // Each level must have enemies and items. The start, the goal and every gold item must
            // lie on reached tiles (distance 0 or more). The goal must be at a squared distance of
            // at least 1000, about 32 pixels, from the start. goldRemaining must match the gold
            // count.
            game.loadLevel();
            assertTrue(game.enemyCount > 0 && GameThread.itemCount > 0);
            assertTrue(GameThread.distanceAt(hero.posX, hero.posY) >= 0);
            assertTrue(GameThread.distanceAt(GameThread.goalX * 25, GameThread.goalY * 25) >= 0);
            assertTrue(LandOnFire.distanceSquared(GameThread.goalX * 25 - hero.posX, GameThread.goalY * 25 - hero.posY) >= 1000);
            int gold = 0;
            for (int i = 0; i < GameThread.itemCount; i++) {
                if (GameThread.items[i].type == 60) {
                    gold++;
                    assertTrue(GameThread.distanceAt(GameThread.items[i].posX, GameThread.items[i].posY) >= 0);
                }
            }
            assertEquals(gold, GameThread.goldRemaining);
            // Level index 1 needs exactly four gold pieces, and index 3 and later need at least
            // one.
            assertTrue(level == 1 ? gold == 4 : level < 3 || gold > 0);
        }
    }

    @Test
    public void imagesLoadFromStreamsThatDeliverPieces() throws Exception {
        InputStream in = getClass().getResourceAsStream("/176/p1.png");
        // available() is taken as the full resource length, and readFully fills the whole buffer.
        byte[] png = new byte[in.available()];
        new DataInputStream(in).readFully(png);
        // This stream returns at most 8 bytes per read, so readImage must keep reading until it
        // has the given length.
        InputStream pieces = new ByteArrayInputStream(png) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 8));
            }
        };
        // readImage is private, so it is reached by reflection with the stream and the byte count.
        Method readImage = LandOnFire.class.getDeclaredMethod("readImage", DataInputStream.class, int.class);
        readImage.setAccessible(true);
        assertNotNull(readImage.invoke(null, new DataInputStream(pieces), png.length));
    }

    @Test
    public void anEffectClosesTheMusicPlayer() throws Exception {
        // Builds the emulator's MIDI player by reflection, forces its state to STARTED without any
        // playback, and installs it as the private musicPlayer.
        Constructor<?> midi = Class.forName("javax.microedition.media.MidiAudioPlayer").getDeclaredConstructor();
        midi.setAccessible(true);
        Player music = (Player) midi.newInstance();
        Field state = music.getClass().getDeclaredField("state");
        state.setAccessible(true);
        state.setInt(music, Player.STARTED);
        Field musicPlayer = LandOnFire.class.getDeclaredField("musicPlayer");
        musicPlayer.setAccessible(true);
        musicPlayer.set(null, music);
        // With sound on, PlaySound(1) must close the music player, leaving it CLOSED.
        GameCanvas.soundOn = true;
        LandOnFire.PlaySound(1);
        assertEquals(Player.CLOSED, music.getState());
    }

    @Test
    public void damageLessHalfDefenseAndCritsDoubleTheWeapon() {
        hero.evadeChance = 0;
        hero.defense = 4;
        hero.health = 50;
        // Defense 4 halves to 2, so 6 does 4 damage, from 50 to 46; 2 against 2 does 0 or 1,
        // leaving 46 or 45.
        hero.takeDamage(6);
        assertEquals(46, hero.health);
        hero.takeDamage(2);
        assertTrue(hero.health == 46 || hero.health == 45);

        Projectile shot = new Projectile(new Weapon(3), 0, 0, 0, 0, 10);
        hero.attack = 50;
        hero.critChance = -1;
        // With crit chance -1 no hit is critical, so all 100 tries give 8 with weapon 3 at attack
        // 50; at chance 100 the weapon's 3 counts twice, 8 + 3 = 11.
        for (int i = 0; i < 100; i++) {
            assertEquals(8, hero.computeDamage(shot));
        }
        hero.critChance = 100;
        assertEquals(11, hero.computeDamage(shot));

        // A shot at the hero's centre is in range; 100 pixels above it is not.
        shot.x = hero.getCenterX();
        shot.y = hero.getCenterY();
        assertTrue(hero.isInRange(shot));
        shot.y -= 100;
        assertFalse(hero.isInRange(shot));
    }

    @Test
    public void experienceLevelsAndPoints() {
        // Level 0 runs up to 200 experience, 201 gives level 1, and 30001 gives level 10.
        assertEquals(0, hero.levelForExperience(200));
        assertEquals(1, hero.levelForExperience(201));
        assertEquals(10, hero.levelForExperience(30001));
        hero.experience = 150;
        hero.skillPoints = 0;
        // 150 + 400 = 550 experience gives level 2 and 2 points, while 10 more adds none.
        hero.addExperience(400);
        assertEquals(2, hero.level);
        assertEquals(2, hero.skillPoints);
        hero.addExperience(10);
        assertEquals(2, hero.skillPoints);
        // Resets the shared level-up flag so it does not carry into the later checks.
        GameThread.levelUpPending = false;
    }

    @Test
    public void trapsPushAgainstEveryFacing() {
        // Facing bits 1 to 128 go round clockwise from up-left, as dx and dy show;
        // moveByFacing(10) must move the hero against each facing.
        int[] facings = {1, 2, 4, 8, 16, 32, 64, 128};
        int[] dx = {-1, 0, 1, 1, 1, 0, -1, -1};
        int[] dy = {-1, -1, -1, 0, 1, 1, 1, 0};
        for (int i = 0; i < facings.length; i++) {
            hero.posX = 100;
            hero.posY = 100;
            hero.facing = facings[i];
            hero.moveByFacing(10);
            assertEquals("facing " + facings[i], -dx[i], Integer.signum(hero.posX - 100));
            assertEquals("facing " + facings[i], -dy[i], Integer.signum(hero.posY - 100));
        }
        // The game thread must still be stopped, so no tick moved the hero during these checks.
        assertFalse(GameThread.running);
    }
}
