/*
 * Holds the player character's stats, position, sprite frames and weapon inventory on a map of
 * 25-pixel tiles. update() runs once per tick. It applies terrain damage, then either continues a
 * dash through applyDash or picks a step size from key idle time and moves through moveRight,
 * moveLeft, moveUp and moveDown, which shrink the step until the terrain test passes. draw renders
 * the frame chosen by frameBase and facing. Stats come from per-type tables and grow through the
 * upgrade methods as skill points from addExperience are spent. saveGame and loadGame write and
 * read one fixed field sequence in record stores that rotate over five slots, touching shared
 * state in GameThread, GameCanvas and Weapon.coins.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Hero {
    public int strengthUpgrades;
    public int agilityUpgrades;
    public int accuracyUpgrades;
    public int luckUpgrades;
    public int skillPoints;
    public int maxHealth;
    public int health;
    public int attack;
    public int speed;
    public int defense;
    public int evadeChance;
    public int critChance;
    /**
     * Index of the first of two walking frames in sprites: even values 0 to 14 pick a direction
     * and draw adds 0 or 1, while handleDeath sets 16 for the death frame.
     */
    public int frameBase;
    public String heroName;

    /**
     * Step sizes picked by idle time in update(): each entry whose idleLimits value the key gap
     * exceeds overwrites the last, so a gap of 1500 gives 4 and over 3000 gives 6.
     */
    public final static int[] stepSizes = {3,4,6};
    /**
     * Gap thresholds paired by index with stepSizes. A gap of zero or less matches none of them,
     * so moveDistance keeps whatever the previous tick left in it.
     */
    public final static int[] idleLimits = {0,1000,3000};
    public int heroType;
    public int posX;
    public int posY;
    public int experience;
    public int money;
    public int level;
    public Image[] sprites;
    /**
     * Direction as one bit, going clockwise: 1 up-left, 2 up, 4 up-right, 8 right, 16 down-right,
     * 32 down, 64 down-left, 128 left. applyDash and moveByFacing switch on these values.
     */
    public int facing;
    public boolean isDashing;
    public boolean isHeavy;
    public boolean isLimping;
    public ShotManager inventory;
    /**
     * Per-axis pixel step on each dash tick; diagonals use 7/10 of it, truncated.
     */
    public int moveStep = 2;
    /**
     * Ticks a dash lasts after startDash, compared against GameThread.ticks.
     */
    public int dashDuration = 20;
    private int dashStartTick ;
    public long startTimeMillis;
    public boolean isMoving;
    /**
     * Wall-clock time until which death is shown; set once when health first drops to zero or
     * below, then left alone while it is nonzero.
     */
    public long deathShownUntil;
    /**
     * Tick stamp read by update(): on level 2 the tile-19 drain pauses until more than 50 ticks
     * have passed since it.
     */
    public int bootsPickupTick;
    public int lastShotTick;
    /**
     * Pixels to try on the next move call. The move methods decrease it when the full step does
     * not fit, so after a call it holds the step actually taken; applyDash reads it back to detect
     * this.
     */
    public int moveDistance = 0;
    /**
     * Base stats in the order health, attack, speed, defense, crit, evade; loadStatsForType reads
     * only the first six entries. Hero type 1 and any type other than 2 to 4 use this table.
     */
    public static int[] defaultStats = { 50, 50, 50, 1, 1, 3, 3 };
    public static int[] statsHero2 = { 42, 60, 40, 2, 0, 10, 5 };
    public static int[] statsHero3 = { 56, 62, 35, 0, 3, 5, 0 };
    public static int[] statsHero4 = { 46, 45, 60, 1, 1, 7, 3 };

    public int reserved;
    /**
     * Experience per level: levelForExperience counts the entries strictly below the total, so 500
     * gives level 1 and anything above 30000 gives 10.
     */
    public static int[] experienceThresholds = {
        200,
        500,
        1000,
        2000,
        4000,
        7000,
        10000,
        15000,
        22000,
        30000
    };
    /**
     * Builds a hero with no stats, name or sprites; sprites stay null until loadImages runs, so
     * draw must not be called before that.
     */
    public Hero() {
        posX = 0;
        posY = 0;
        facing = 2;
        inventory = new ShotManager();
        startTimeMillis = System.currentTimeMillis();
    }

    public Hero(int type) {
        heroType = type;
        startTimeMillis = System.currentTimeMillis();
        // Must run before health is set to maxHealth below, or the hero would start with zero
        // health.
        loadStatsForType();

        posX = 0;
        posY = 0;
        switch(heroType) {
        case 1:
            heroName = "Олег Воронов";
            break;
        case 2:
            heroName = "Амазонка";
            break;
        case 3:
            heroName = "Мясник";
            break;
        case 4:
            heroName = "Солдат";
            break;
        }

        facing = 2;
        skillPoints = 2;
        money = 2500;
        health = maxHealth;

        // sprites is still null here, so loadImages allocates the array; the resource path depends
        // on heroType already being set.
        loadImages();

        inventory = new ShotManager();
    }

    public final void releaseImages() {
        sprites = null;
    }

    public final void loadImages() {
        // An existing array is kept and refilled; after releaseImages a new one is allocated.
        if(sprites == null) {
            // Seventeen slots: eight directions times two walking frames, then the death frame at
            // index 16.
            sprites = new Image[17];
        }

        boolean[] flags = new boolean[17];

        for(int i = 0; i < flags.length; i++) {
            flags[i] = true;
        }

        // A load failure is swallowed and the method simply returns.
        try {
            LandOnFire.loadImageRes(sprites, flags, "/176/hero" + heroType);
        }
        catch(Exception e) {
            return;
        }
    }

    public final void draw(Graphics g, int scrollX, int scrollY) {
        int frameIndex = 0;

        if(isMoving) {
            // Walking frames alternate every 300 ms since construction: 650 ms gives 2 % 2 = 0,
            // 950 ms gives 1. When not moving, the first frame of the pair is shown.
            frameIndex = ((int)(System.currentTimeMillis() - startTimeMillis) / 300) % 2;
        }

        // posX/posY is the sprite's top-left corner.
        g.drawImage(sprites[frameBase + frameIndex],posX - scrollX,posY - scrollY,Graphics.TOP | Graphics.LEFT);
        inventory.drawShots(g,scrollX,scrollY);
    }

    public final void clampPosition() {
        if(posX < 0) posX = 0;
        // Map sizes are in 25-pixel tiles and the sprite is 25 pixels wide, so with mapWidth 10
        // posX stays within 0 to 225.
        if(posX + 25 > GameThread.mapWidth * 25) posX = GameThread.mapWidth * 25 - 25;
        
        if(posY < 0) posY = 0;
        if(posY + 25 > GameThread.mapHeight * 25) posY = GameThread.mapHeight * 25 - 25;
    }

    public final void handleDeath() {
        // Acts only once health is gone; with isMoving cleared and frameBase 16, draw shows
        // sprites[16].
        if(health <= 0) {
            isMoving = false;
            if(deathShownUntil == 0L) {
                deathShownUntil = System.currentTimeMillis() + 2000L;
            }
            frameBase = 16;
            return;
        }
    }

    public final void update() {
        if(GameThread.level == 2) {
            // The tile under the sprite's centre decides terrain damage. Here code 19 drains 1
            // health every 20 ticks, but not within 50 ticks of bootsPickupTick.
            int tile = GameCanvas.gameState.codeAt(getCenterX() / 25, getCenterY() / 25);
            if(tile == 19 && GameThread.ticks - bootsPickupTick > 50 && GameThread.ticks % 20 == 0) {
                health--;
            }
        }
        else
        {
            // On other levels tile code 21 drains 1 health every 5 ticks with no grace period.
            int tile = GameCanvas.gameState.codeAt(getCenterX()/25, getCenterY()/25);

            if(tile == 21 && GameThread.ticks % 5 == 0) {
                health--;
            }
        }

        // Cleared every tick; update sets it again only for a held movement key, so draw animates
        // only while walking.
        isMoving = false;
        inventory.updateShots();

        // A dash replaces normal movement for the tick; shots were already advanced above.
        if (isDashing) {
            applyDash();
            return;
        }

        // Later entries overwrite earlier ones, so the largest threshold exceeded wins.
        for(int i = 0; i < stepSizes.length; i++) {
            if(GameThread.frameTime - GameCanvas.lastKeyTime > idleLimits[i]) this.moveDistance = stepSizes[i];
        }

        // The caps apply in sequence, heavy to 4 and then limping to 3, so both together give 3.
        if(isHeavy && this.moveDistance > 4) this.moveDistance = 4;
        if(isLimping && this.moveDistance > 3) this.moveDistance = 3;

        // The four straight directions are not exclusive: with two held, each runs in turn and a
        // later one uses whatever step an earlier one left after shrinking it. The last one held
        // sets facing and frameBase.
        if(GameThread.keyMoveRightPressed) {
            facing = 8;
            frameBase = 4;
            isMoving = true;
            moveRight();
        }

        if(GameThread.keyMoveLeftPressed) {
            facing = 128;
            frameBase = 12;
            isMoving = true;
            moveLeft();
        }

        if(GameThread.keyMoveDownPressed) {
            frameBase = 8;
            facing = 32;
            isMoving = true;
            moveDown();
        }

        if(GameThread.keyMoveUpPressed) {
            frameBase = 0;
            facing = 2;
            isMoving = true;
            moveUp();
        }

        // Saved so each diagonal can give its vertical half the full step even if the horizontal
        // half shrank it.
        int moveDist = this.moveDistance;

        // Diagonals return after the first match, so only one is applied per tick.
        if(GameThread.keyMoveUpRightPressed) {
            frameBase = 2;
            facing = 4;
            moveRight();
            this.moveDistance = moveDist;
            moveUp();
            isMoving = true;
            return;
        }

        if(GameThread.keyMoveDownRightPressed) {
            frameBase = 6;
            facing = 16;
            moveRight();
            this.moveDistance = moveDist;
            moveDown();
            isMoving = true;
            return;
        }

        if(GameThread.keyMoveUpLeftPressed) {
            frameBase = 14;
            facing = 1;
            moveLeft();
            this.moveDistance = moveDist;
            moveUp();
            isMoving = true;
            return;
        }

        if(GameThread.keyMoveDownLeftPressed) {
            frameBase = 10;
            facing = 64;
            moveLeft();
            this.moveDistance = moveDist;
            moveDown();
            isMoving = true;
        }
    }

    // Методы движения
    public final void moveRight() {
        // A step of zero ends the shrinking recursion below.
        if(moveDistance == 0) return;

        // Probes 3 pixels inside the right edge plus the step, at the top and bottom rows also
        // inset by 3. Tile code 2 at either point blocks the move outright, with no smaller retry
        // and moveDistance left unchanged.
        if(GameThread.tileAt(posX + 25 - 3 + moveDistance, posY + 3) != 2 && 
           GameThread.tileAt(posX + 25 - 3 + moveDistance, posY + 25 - 3) != 2) {
            
            // Both probes must show a distanceAt change under 2 between the current and target
            // points; otherwise the step shrinks by one and the test repeats. Example: a step of 4
            // failing and 3 passing moves 3 pixels and leaves moveDistance at 3.
            if(abs(GameThread.distanceAt(posX + 25 - 3, posY + 3) - 
                   GameThread.distanceAt(posX + 25 - 3 + moveDistance, posY + 3)) < 2 && 
               abs(GameThread.distanceAt(posX + 25 - 3, posY + 25 - 3) - 
                   GameThread.distanceAt(posX + 25 - 3 + moveDistance, posY + 25 - 3)) < 2) {
                
                posX += moveDistance;
                if(posX + 25 > GameThread.mapWidth * 25) {
                    posX = GameThread.mapWidth * 25 - 25;
                }
            } else {
                moveDistance--;
                moveRight();
            }
        }
    }

    /**
     * Mirror of moveRight using the left edge inset by 3; the same tile-2 block and
     * shrink-and-retry rules apply, and posX is held at 0 or above.
     */
    public final void moveLeft() {
        if(moveDistance == 0) return;

        if(GameThread.tileAt(posX + 3 - moveDistance, posY + 3) != 2 && 
           GameThread.tileAt(posX + 3 - moveDistance, posY + 25 - 3) != 2) {
            
            if(abs(GameThread.distanceAt(posX + 3, posY + 3) - 
                   GameThread.distanceAt(posX + 3 - moveDistance, posY + 3)) < 2 && 
               abs(GameThread.distanceAt(posX + 3, posY + 25 - 3) - 
                   GameThread.distanceAt(posX + 3 - moveDistance, posY + 25 - 3)) < 2) {
                
                posX -= moveDistance;
                if(posX < 0) {
                    posX = 0;
                }
            } else {
                moveDistance--;
                moveLeft();
            }
        }
    }

    /**
     * Vertical moves test only distanceAt at the bottom corners inset by 3; there is no tile-2
     * check. On failure the step shrinks by one and retries, so recursion depth is at most the
     * starting step.
     */
    public final void moveDown() {
        if(moveDistance == 0) return;

        if(abs(GameThread.distanceAt(posX + 3, posY + 25 - 3) - 
               GameThread.distanceAt(posX + 3, posY + 25 - 3 + moveDistance)) < 2 && 
           abs(GameThread.distanceAt(posX + 25 - 3, posY + 25 - 3) - 
               GameThread.distanceAt(posX + 25 - 3, posY + 25 - 3 + moveDistance)) < 2) {
            
            posY += moveDistance;
            if(posY + 25 > GameThread.mapHeight * 25) {
                posY = GameThread.mapHeight * 25 - 25;
            }
        } else {
            moveDistance--;
            moveDown();
        }
    }

    /**
     * Same as moveDown but probing the top edge and moving toward posY 0, where it is clamped.
     */
    public final void moveUp() {
        if(moveDistance == 0) return;

        if(abs(GameThread.distanceAt(posX + 3, posY + 3) - 
               GameThread.distanceAt(posX + 3, posY + 3 - moveDistance)) < 2 && 
           abs(GameThread.distanceAt(posX + 25 - 3, posY + 3) - 
               GameThread.distanceAt(posX + 25 - 3, posY + 3 - moveDistance)) < 2) {
            
            posY -= moveDistance;
            if(posY < 0) {
                posY = 0;
            }
        } else {
            moveDistance--;
            moveUp();
        }
    }

    public final int abs(int value) {
        return value < 0 ? -value : value;
    }

    public final void startDash() {
        // A dash already running is not restarted, so its start tick stays put.
        if (!isDashing) {
            isDashing = true;
            dashStartTick = GameThread.ticks;
        }
    }
    public final void stopDash() {
        isDashing = false;
    }
    public final void applyDash() {
        // Ends once more than dashDuration ticks have passed: started at tick 100 with duration
        // 20, it moves through tick 120 and stops at 121.
        if (GameThread.ticks - dashStartTick > dashDuration) {
            stopDash();
            return;
        }

        int dx = 0;
        int dy = 0;

        switch (facing) {
            case 1: // UL
                // Integer division truncates toward zero, so with moveStep 2 each diagonal axis
                // moves 14 / 10 = 1 pixel, sign applied.
                dx = -(moveStep * 7) / 10;
                dy = -(moveStep * 7) / 10;
                break;
            case 2: // UP
                dy = -moveStep;
                break;
            case 4: // UR
                dx = (moveStep * 7) / 10;
                dy = -(moveStep * 7) / 10;
                break;
            case 8: // RIGHT
                dx = moveStep;
                break;
            case 16: // DR
                dx = (moveStep * 7) / 10;
                dy = (moveStep * 7) / 10;
                break;
            case 32: // DOWN
                dy = moveStep;
                break;
            case 64: // LD
                dx = -(moveStep * 7) / 10;
                dy = (moveStep * 7) / 10;
                break;
            case 128: // LEFT
                dx = -moveStep;
                break;
        }

        // Each axis reuses a move method with moveDistance set to the wanted amount; if the method
        // shrank it, the dash ends, though the vertical half still runs this tick.
        if (dx > 0) {
            moveDistance = dx;
            moveRight();
            if (moveDistance != dx) { 
                stopDash();
            }
        }
        if (dx < 0) {
            moveDistance = -dx;
            moveLeft();
            if (moveDistance != -dx) {
                stopDash();
            }
        }
        if (dy > 0) {
            moveDistance = dy;
            moveDown();
            if (moveDistance != dy) stopDash();
        }
        if (dy < 0) {
            moveDistance = -dy;
            moveUp();

            if (moveDistance != -dy) stopDash();
        }
    }

    public final void loadStatsForType() {
        // Type 1 and any unlisted type fall through to defaultStats.
        int[] stats = defaultStats;

        switch(heroType) {
        case 2:
            stats = statsHero2;
            break;
        case 3:
            stats = statsHero3;
            break;
        case 4:
            stats = statsHero4;
            break;
        }

        // Only six stats are copied; health itself is left for the caller to set.
        maxHealth = stats[0];
        attack = stats[1];
        speed = stats[2];
        defense = stats[3];
        critChance = stats[4];
        evadeChance = stats[5];
    }

    /**
     * Fills six stat labels and the base table for the type. For types 1 to 4 the fresh array is
     * replaced by the static table itself, so menu.values then refers to that table; any other
     * type keeps six zeros.
     */
    public static final void populateStats(int heroType, MenuDialog menu) {
        menu.values = new int[6];
        menu.labels = new String[6];
        menu.labels[0] = "Здоровье" ;
        menu.labels[1] = "Атака";
        menu.labels[2] = "Скорость";
        menu.labels[3] = "Защита";
        menu.labels[4] = "Критический удар(%)";
        menu.labels[5] = "Уворачиваемость(%)";

        switch (heroType) {
            case 1:
                menu.values = defaultStats;
                break;
            case 2:
                menu.values = statsHero2;
                break;
            case 3:
                menu.values = statsHero3;
                break;
            case 4:
                menu.values = statsHero4;
                break;
        }
    }
    /**
     * Unlike populateStats, copies the hero's current values into a new array, so the menu
     * reflects upgrades.
     */
    public final void copyStats(MenuDialog menu) {
        menu.values = new int[6];
        menu.labels = new String[6];
        menu.labels[0] = "Здоровье";
        menu.labels[1] = "Атака";
        menu.labels[2] = "Скорость";
        menu.labels[3] = "Защита";
        menu.labels[4] = "Критический удар(%)";
        menu.labels[5] = "Уворачиваемость(%)";
        menu.values[0] = maxHealth;
        menu.values[1] = attack;
        menu.values[2] = speed;
        menu.values[3] = defense;
        menu.values[4] = critChance;
        menu.values[5] = evadeChance;
    }
    public final void upgradeStrength() {
        if(skillPoints <= 0) return;
        // Health and attack gains grow with agilityUpgrades, defense with strengthUpgrades counted
        // before this upgrade: at agilityUpgrades 26 maxHealth gains 3, and defense gains nothing
        // until 30 strength upgrades exist. health itself is not raised.
        maxHealth += 2 + agilityUpgrades / 26;
        attack += 1 + agilityUpgrades / 30;
        defense += strengthUpgrades / 30;
        strengthUpgrades++;
        skillPoints--;
    }

    public final void upgradeAgility() {
        if(skillPoints <= 0) return;
        // Speed gains only once strengthUpgrades reaches 30, attack once agilityUpgrades does;
        // evade gains at least 1 and is capped at 50.
        speed += strengthUpgrades / 30;
        attack += agilityUpgrades / 30;
        evadeChance += 1 + agilityUpgrades / 55;
        if(evadeChance > 50) evadeChance = 50;
        agilityUpgrades++;
        skillPoints--;
    }

    /**
     * Bumps accuracyUpgrades, while the gains scale with luckUpgrades. critChance is capped at
     * 100.
     */
    public final void upgradeAccuracy() {
        if(skillPoints <= 0) return;
        // At luckUpgrades 27 both attack and critChance gain 2 instead of 1.
        attack += 1 + luckUpgrades / 27;
        critChance += 1 + luckUpgrades / 27;
        if(critChance > 100) critChance = 100;
        accuracyUpgrades++;
        skillPoints--;
    }

    /**
     * Bumps luckUpgrades, while the gains scale with agilityUpgrades.
     */
    public final void upgradeLuck() {
        if(skillPoints <= 0) return;
        // With agilityUpgrades 55, crit gains 3 and evade 2, before their caps of 100 and 50.
        critChance += 1 + agilityUpgrades / 27;
        if(critChance > 100) critChance = 100;
        evadeChance += 1 + agilityUpgrades / 55;
        if(evadeChance > 50) evadeChance = 50;
        luckUpgrades++;
        skillPoints--;
    }

    public final void fire() {
        inventory.fire();
    }

    public final boolean heal(int amount) {
        // Returns false only at exactly full health, telling the caller nothing was healed;
        // otherwise the sound plays and health is capped. Health 45 of 50 healed by 10 ends at 50
        // and returns true.
        if(health == maxHealth) {
            return false;
        }

        LandOnFire.PlaySound(1);
        health += amount;
        if(health > maxHealth) {
            health = maxHealth;
        }
        return true;
    }

    public final void addCoins(int amount) {
        // Coins live in the static Weapon.coins, shared by every Hero and separate from the money
        // field.
        Weapon.coins += amount;
    }

    public final int getCoins() {
        return Weapon.coins;
    }

    public final String getCurrentWeaponName() {
        // Weapon types start at 3 in the tables, so type 3 reads entry 0.
        return Weapon.weaponNames[inventory.weapons[inventory.selected].weaponType - 3];
    }

    public final void takeDamage(int damage) {
        int actualDamage;
        // Defense is halved with integer division: damage 5 against defense 10 gives 0, which
        // costs 1 health half the time. Evasion is rolled only when the hit would do positive
        // damage.
        actualDamage = damage - defense / 2;
        if(actualDamage <= 0) {
            if(LandOnFire.nextInt() % 100 < 50) {
                health--;
            }
            return;
        }
        if(LandOnFire.nextInt() % 100 < evadeChance) {
            return;
        }
        health -= actualDamage;
    }

    public final int getCenterX() {
        // 12 is the middle pixel of the 25-pixel sprite.
        return posX + 12;
    }

    public final int getCenterY() {
        return posY + 12;
    }

    public final int distanceSquared(int dx, int dy) {
        return dx * dx + dy * dy;
    }

    public final boolean isInRange(Projectile projectile) {
        // Comparing squared distances avoids a square root.
        return distanceSquared(getCenterX() - projectile.x, getCenterY() - projectile.y) < Projectile.hitRangeSquared;
    }

    public final int computeDamage(Projectile projectile) {
        int damage = projectile.weapon.damage;
        // The crit roll uses <=, and doubling applies only to weapon damage before attack / 10 is
        // added: weapon damage 6 and attack 50 give 11, or 17 on a crit.
        if(LandOnFire.nextInt() % 100 <= critChance) {
            damage *= 2;
        }
        return damage + attack / 10;
    }

    /**
     * Reads record 1 of store LOF_PLAYER plus slot, field by field in exactly the order saveGame
     * writes them; a change to one side must be made to the other. It also sets the shared
     * Weapon.coins and GameThread.level.
     */
    public final void loadGame(int slot) {
        RecordStore rs = null;
        try {
            // Passing true creates the store if missing; a new store has no record 1, so the read
            // fails into the catch below.
            rs = RecordStore.openRecordStore("LOF_PLAYER" + slot, true);
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            // save timestamp, not needed here
            dis.readUTF();
            heroName = dis.readUTF();
            heroType = dis.readInt();
            accuracyUpgrades = dis.readInt();
            agilityUpgrades = dis.readInt();
            skillPoints = dis.readInt();
            strengthUpgrades = dis.readInt();
            luckUpgrades = dis.readInt();
            health = dis.readInt();
            maxHealth = dis.readInt();
            attack = dis.readInt();
            defense = dis.readInt();
            critChance = dis.readInt();
            speed = dis.readInt();
            evadeChance = dis.readInt();
            money = dis.readInt();
            experience = dis.readInt();
            level = dis.readInt();

            int weaponCount = dis.readInt();

            // The saved weapons replace the starting one.
            inventory.weaponCount = 0;
            // Each saved type is rebuilt as a fresh Weapon, so per-weapon state such as ammo is
            // not restored.
            for(int i = 0; i < weaponCount; i++) {
                int weaponType = dis.readInt();
                inventory.addWeapon( new Weapon(weaponType) );
            }
            Weapon.coins = dis.readInt();
            GameThread.level =  dis.readInt();
            dis.close();
            bais.close();
            rs.closeRecordStore();
        }
        catch(Exception ex) {
            // Any read error stops loading, leaving fields read so far in place; the store is
            // still closed.
            try {
                rs.closeRecordStore();
            } catch (Exception closeEx) {
            }
            return;
        }
    }

    public final String currentTimestamp() {
        long currentTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(currentTime));
        String prefix = "";
        // Only minutes are zero-padded.
        if(calendar.get(Calendar.MINUTE) < 10) {
            prefix = "0";
        }
        String minutes = prefix + calendar.get(Calendar.MINUTE);
        // MONTH is zero-based, so 1 is added to print January as 1.
        return "" + calendar.get(Calendar.HOUR_OF_DAY) + ":" + minutes + " " + calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
    }

    public final void saveGame() {
        // Slots rotate 0 to 4 by a shared counter, so a sixth save overwrites the first.
        int slot = GameCanvas.savedCounter % 5;
        GameCanvas.savedCounter++;
        RecordStore rs = null;

        try {
            GameCanvas.saveScores();
            System.out.println("Save to " + slot);

            try {
                // Deleting first makes the reopened store new, so its first added record gets ID
                // 1, which loadGame reads. The first save to a slot has no store to delete; that
                // exception is printed and ignored.
                RecordStore.deleteRecordStore("LOF_PLAYER" + slot);
            } catch (Exception e) {
                e.printStackTrace();
            }

            rs = RecordStore.openRecordStore("LOF_PLAYER" + slot, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // The timestamp goes first and loadGame skips it.
            dos.writeUTF(currentTimestamp());
            dos.writeUTF(heroName);
            dos.writeInt(heroType);
            dos.writeInt(accuracyUpgrades);
            dos.writeInt(agilityUpgrades);
            dos.writeInt(skillPoints);
            dos.writeInt(strengthUpgrades);
            dos.writeInt(luckUpgrades);
            dos.writeInt(health);
            dos.writeInt(maxHealth);
            dos.writeInt(attack);
            dos.writeInt(defense);
            dos.writeInt(critChance);
            dos.writeInt(speed);
            dos.writeInt(evadeChance);
            dos.writeInt(money);
            dos.writeInt(experience);
            dos.writeInt(level);
            // Only the count and weapon types are written; loadGame rebuilds each Weapon from its
            // type.
            dos.writeInt(inventory.weaponCount);

            for( int i = 0; i < inventory.weaponCount; i++ ) {
                dos.writeInt(inventory.weapons[i].weaponType);
            }
            dos.writeInt(Weapon.coins);
            dos.writeInt(GameThread.level);

            dos.flush();
            baos.flush();
            byte[] data = baos.toByteArray();
            // The record is added only after the whole buffer is built.
            rs.addRecord(data, 0, data.length);

            dos.close();
            baos.close();
            rs.closeRecordStore();
        } catch (Exception e) {  
            e.printStackTrace();
            try {
                rs.closeRecordStore();
            } catch (Exception closeEx) {
            }
            return;  
        }
    }

    public final int buyWeapon(int weaponType, int cost) {
        // Cost is deducted only when the weapon is added. Returns 1 if already owned, 0 if added.
        for( int i = 0; i < inventory.weaponCount; i++ ) {
            if(inventory.weapons[i].weaponType == weaponType) {
                return 1;
            }
        }
        money -= cost;
        inventory.addWeapon(new Weapon(weaponType) );
        return 0;
    }

    /**
     * Moves about distance pixels opposite to facing: facing right (8) with distance 5 shifts posX
     * by -10 * 5 / 10 = -5, and a diagonal moves 7 * 5 / 10 = 3 on each axis. Positive y is down,
     * as in moveDown. No collision test or clamp is done here.
     */
    public final void moveByFacing(int distance) {
        int dx = 0;
        int dy = 0;
        switch (facing) {
            case 1: // UL
                dx = 7;
                dy = 7;
                break;
            case 2: // UP
                dx = 0;
                dy = 10;
                break;
            case 4: // UR
                dx = -7;
                dy = 7;
                break;
            case 8: // RIGHT
                dx = -10;
                dy = 0;
                break;
            case 16: // DR
                dx = -7;
                dy = -7;
                break;
            case 32: // DOWN
                dx = 0;
                dy = -10;
                break;
            case 64: // LD
                dx = 7;
                dy = -7;
                break;
            case 128: // LEFT
                dx = 10;
                dy = 0;
                break;
            default:
                break;
        }
        posX += ((dx * distance) / 10);
        posY += ((dy * distance) / 10);
    }

    public final void addMoney(int amount) {
        money += amount;
    }

    public final int levelForExperience(int exp) {
        int level;
        // Counts thresholds strictly below exp, stopping at the end of the table.
        for(level = 0; level < experienceThresholds.length && experienceThresholds[level] < exp; level++) {}
        return level;
    }

    public final void addExperience(int expAmount) {
        int oldExp = experience;
        experience += expAmount;
        // Points are granted once per call however many levels are crossed: experience 150 plus
        // 400 goes from level 0 to 2 and still gives 2 points.
        if(levelForExperience(oldExp) != levelForExperience(experience)) {
            skillPoints += 2;
            GameThread.levelUpPending = true;
        }
        level = levelForExperience(experience);
    }
}
