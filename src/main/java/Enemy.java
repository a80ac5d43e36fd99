import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy
{
    public Enemy(int type0, int x0, int y0)
    {
        // Save the type and location
        type = type0;
        posX = x0;
        posY = y0;
        
        dead = false;
        // chooseState, called next, may clear this again for the INACTIVE state.
        active = true;
        
        // Pick a state
        chooseState();
        
        // Set the creation time
        spawnTime = System.currentTimeMillis();
        
        // Load the images
        loadImages();
        
        // Set the animation speed
        animPeriod = LandOnFire.nextInt() % 200 + 300;
        
        // Give it some health (the base value depends on the type)
        switch (type)
        {
            // Each type owns two consecutive sprite frames, so imageBase steps by 2 over 14
            // images. A level 3 robot starts with 18 to 20 health before the variety bonus. An
            // unknown type leaves imageBase 0 and health 0.
            case TYPE_ROBOT: imageBase = 0; health = 12 + GameThread.level * 2 + LandOnFire.nextInt() % 3; break;
            case TYPE_EGGBUG: imageBase = 2; health = 18 + GameThread.level * 2 + LandOnFire.nextInt() % 8; break;
            case TYPE_SAPPER: imageBase = 4; health = 12 + GameThread.level * 2 + LandOnFire.nextInt() % 3; break;
            case TYPE_BOMB: imageBase = 6; health = 12 + GameThread.level * 2 + LandOnFire.nextInt() % 5; break;
            case TYPE_TANK: imageBase = 8; health = 10 + GameThread.level * 2 + LandOnFire.nextInt() % 5; break;
            case TYPE_FLAME: imageBase = 10; health = 16 + GameThread.level * 2 + LandOnFire.nextInt() % 5; break;
            case TYPE_BOSS: imageBase = 12; health = 35 + GameThread.level * 2 + LandOnFire.nextInt() % 10; break;
        }
        
        // Set the attack level (attack level = difficulty level + 3)
        attack = GameThread.level + 3;
        
        // The variety rolls stack on the base values: a level 3 robot gets attack 7 to 11.
        int rand = LandOnFire.nextInt() % 100;
        if (rand < 70)
        {
            // 70% chance of being a common variety
            health += 4; attack += 1;
        }
        else if (rand < 90)
        {
            // 20% chance of being an uncommon variety
            health += 8; attack += 2;
        }
        else if (rand < 98)
        {
            // 8% chance of rare variety
            health += 12; attack += 3;
        }
        else
        {
            // 2% chance of rarest variety
            health += 25; attack += 5;
        }
    }
    
    public final void update()
    {
        // Enemies farther than about 89 px from the player (89² ≈ 8000) are frozen: no activation,
        // burning, stun timeout, movement or shooting happens.
        if (distanceSquared(posX - GameThread.player.posX, posY - GameThread.player.posY) > 8000) return;
        
        // Inactive enemies wake only when the player comes within about 31 px (31² ≈ 1000), and
        // then always chase.
        if (!active && distanceSquared(posX - GameThread.player.posX, posY - GameThread.player.posY) < 1000)
        {
            active = true;
            state = CHASE;
        }
        if (!active) return;
        
        // If on fire, take damage and burn
        if (burning && GameThread.ticks % 3 == 0)
        {
            // Burning costs one health every third tick; initFlames gives 10 burn steps, so 10
            // health over 30 updates.
            health--;
            burnTicks--;
            if (burnTicks <= 0) burning = false;
        }
        
        // If stunned, we can't do anything
        if (stunned)
        {
            // A stun lasts 10 s of wall-clock time, and burning still ticks during it. Because
            // this return comes before the health check, burn damage cannot set dead until the
            // stun ends.
            if (System.currentTimeMillis() - stunStart > 10000) stunned = false;
            else return;
        }
        
        // Check if dead
        if (health <= 0) dead = true;
        if (dead) return;
        
        // Do a state-specific update
        switch (state)
        {
            case PATROL: patrol(); break;
            case CHASE: chase(); break;
        }
        
        // Emit a bullet
        emitEffect();
    }
    
    public final void render(Graphics g, int offX, int offY)
    {
        if (!active) return;
        // The screen is 176 by 208 px. Sprites within one sprite width outside it are still drawn.
        if (posX - offX < -SPRITE_ADJUST) return;
        if (posX - offX > LandOnFire.SCREEN_W + SPRITE_ADJUST) return;
        if (posY - offY < -SPRITE_ADJUST) return;
        if (posY - offY > LandOnFire.SCREEN_H + SPRITE_ADJUST) return;
        
        // Decide which frame to show based on the time since spawning
        int frame = 0;
        // The frame alternates between 0 and 1 every animPeriod milliseconds. A stunned enemy
        // shows frame 0.
        if (!stunned) frame = (int)(System.currentTimeMillis() - spawnTime) / animPeriod % 2;
        
        // Draw it
        g.drawImage(sprites[imageBase + frame], posX - offX, posY - offY, Graphics.TOP | Graphics.LEFT);
        
        // If stunned, show a sign
        if (stunned) g.drawImage(Bonus.bonusImages[23], posX - offX, posY - offY, Graphics.TOP | Graphics.LEFT);
        
        // Burning
        if (burning)
        {
            for (int i = 0; i < 4; i++)
            {
                // burnTicks drops every third tick, so the flame image switches between 24 and 25
                // as the burn counts down.
                g.drawImage(Bonus.bonusImages[24 + burnTicks % 2], posX - offX + flameX[i], posY - offY + flameY[i], Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    public final void chooseState()
    {
        // Each branch draws a fresh number, so the chances are about 25% STANDING, 25% CHASE,
        // 25% INACTIVE and 25% PATROL. STANDING does not set the dead flag: update has no case for
        // it, so the enemy stands still but keeps shooting.
        if (LandOnFire.nextInt() % 100 < 25) state = STANDING;
        else if (LandOnFire.nextInt() % 100 < 33) state = CHASE;
        else if (LandOnFire.nextInt() % 100 < 50) { state = INACTIVE; active = false; }
        else state = PATROL;
    }
    
    public final int abs(int i) { if (i < 0) return -i; else return i; }
    
    public final void chase()
    {
        if (!chasing)
        {
            // Start chasing once the player is close enough
            if (distanceSquared(posX - GameThread.player.posX, posY - GameThread.player.posY) < 36608) chasing = true;
        }
        else
        {
            int dx = 0;
            int dy = 0;
            
            int velocity = 1;
            // dx and dy become -1, 0 or 1, the sign of the gap to the player.
            if (posX != GameThread.player.posX) dx = velocity * (GameThread.player.posX - posX) / abs(GameThread.player.posX - posX);
            if (posY != GameThread.player.posY) dy = velocity * (GameThread.player.posY - posY) / abs(GameThread.player.posY - posY);
            
            // Move the entity as far as we can along the axis, although the best we can really get is 1
            if (abs(GameThread.player.getCenterX() - centerX()) > 4)
            {
                if (dx > 0) moveRight(dx);
                if (dx < 0) moveLeft(-dx);
            }
            // No move is made on an axis while the enemy's centre is within 4 px of the player's
            // centre, which stops jitter around it.
            if (abs(GameThread.player.getCenterY() - centerY()) > 4)
            {
                if (dy > 0) moveDown(dy);
                if (dy < 0) moveUp(-dy);
            }
        }
    }
    
    public final int distanceSquared(int dx, int dy)
    {
        return (dx * dx + dy * dy);
    }
    
    public final void loadImages()
    {
        // sprites is static and shared by all enemies, so it loads once. If loading throws, the
        // array stays non-null and the load is not tried again.
        if (sprites != null) return;
        
        // Mark every sprite for loading
        boolean[] loaded = new boolean[14];
        for (int i = 0; i < loaded.length; i++) loaded[i] = true;
        sprites = new Image[14];
        
        // Load the sprites
        try { LandOnFire.loadImageRes(sprites, loaded, "/176/enemy"); } catch (Exception ex) { return; }
    }
    
    /**
     * Tile value 2 blocks movement. Probes sit 4 px inside the sprite's corners. If a step would
     * change distanceAt by 2 or more, the step is retried one pixel shorter until it reaches 0.
     */
    public final void moveRight(int distance)
    {
        if (distance == 0) return;
        
        // Make sure we won't be touching a wall
        if (GameThread.tileAt(posX + TILE_SIZE - 4 + distance, posY + 4) == 2 ||
            GameThread.tileAt(posX + TILE_SIZE - 4 + distance, posY + TILE_SIZE - 4) == 2)
            return;
        
        // Make sure we're not moving away from the path to the player unnecessarily
        if (abs(GameThread.distanceAt(posX + TILE_SIZE - 4, posY + 4) -
            GameThread.distanceAt(posX + TILE_SIZE - 4 + distance, posY + 4)) >= 2 ||
            abs(GameThread.distanceAt(posX + TILE_SIZE - 4, posY + TILE_SIZE - 4) -
            GameThread.distanceAt(posX + TILE_SIZE - 4 + distance, posY + TILE_SIZE - 4)) >= 2)
            { moveRight(distance - 1); return; }
        
        // Move right
        posX += distance;
        
        // Test that we're not off the map
        if (posX + TILE_SIZE > GameThread.mapWidth * TILE_SIZE) posX = GameThread.mapWidth * TILE_SIZE - TILE_SIZE;
    }
    
    public final void moveLeft(int distance)
    {
        if (distance == 0) return;
        
        // Make sure we won't be touching a wall
        if (GameThread.tileAt(posX + 4 - distance, posY + 4) == 2 ||
            GameThread.tileAt(posX + 4 - distance, posY + TILE_SIZE - 4) == 2)
            return;
        
        // Test to make sure we won't be moving away from the player
        if (abs(GameThread.distanceAt(posX + 4, posY + 4) -
            GameThread.distanceAt(posX + 4 - distance, posY + 4)) >= 2 ||
            abs(GameThread.distanceAt(posX + 4, posY + TILE_SIZE - 4) -
            GameThread.distanceAt(posX + 4 - distance, posY + TILE_SIZE - 4)) >= 2)
            { moveLeft(distance - 1); return; }
        
        // Move left
        posX -= distance;
        
        // Test that we're not off the map
        if (posX < 0) posX = 0;
    }
    
    public final void moveUp(int distance)
    {
        if (distance == 0) return;
        
        // Test to make sure we won't be moving away from the player
        if (abs(GameThread.distanceAt(posX + 4, posY + 4) -
            GameThread.distanceAt(posX + 4, posY + 4 - distance)) >= 2 ||
            abs(GameThread.distanceAt(posX + TILE_SIZE - 4, posY + 4) -
            GameThread.distanceAt(posX + TILE_SIZE - 4, posY + 4 - distance)) >= 2)
            { moveUp(distance - 1); return; }
        
        // Move up
        posY -= distance;
        
        // Test that we're not off the map
        if (posY < 0) posY = 0;
    }
    
    public final void moveDown(int distance)
    {
        if (distance == 0) return;
        
        // Test to make sure we won't be moving away from the player
        if (abs(GameThread.distanceAt(posX + 4, posY + TILE_SIZE - 4) -
            GameThread.distanceAt(posX + 4, posY + TILE_SIZE - 4 + distance)) >= 2 ||
            abs(GameThread.distanceAt(posX + TILE_SIZE - 4, posY + TILE_SIZE - 4) -
            GameThread.distanceAt(posX + TILE_SIZE - 4, posY + TILE_SIZE - 4 + distance)) >= 2)
            { moveDown(distance - 1); return; }
        
        // Move down
        posY += distance;
        
        // Test that we're not off the map
        if (posY + TILE_SIZE > GameThread.mapHeight * TILE_SIZE) posY = GameThread.mapHeight * TILE_SIZE - TILE_SIZE;
    }
    
    public final void emitEffect()
    {
        // Load a bullet
        if (GameThread.ticks % 5 == 0) Weapon.shootFrom(1, this);
    }
    
    /**
     * Damage switches any state to CHASE but does not set active, so an inactive enemy still waits
     * for the player to come near.
     */
    public final void takeDamage(int amount)
    {
        // Lose some health
        health -= amount;
        if (health <= 0) dead = true;
        
        // Change state
        if (state != CHASE) state = CHASE;
    }
    
    public final int centerX() { return posX + TILE_SIZE / 2; }
    public final int centerY() { return posY + TILE_SIZE / 2; }
    
    public final void stun()
    {
        stunned = true;
        stunStart = System.currentTimeMillis();
    }
    
    public final void initFlames()
    {
        // Select 4 random points
        flameX = new int[4];
        // The offsets fall between 5 and 19 px inside the 25 px sprite when nextInt is
        // non-negative.
        for (int i = 0; i < flameX.length; i++) flameX[i] = LandOnFire.nextInt() % 15 + 5;
        flameY = new int[4];
        for (int i = 0; i < flameY.length; i++) flameY[i] = LandOnFire.nextInt() % 15 + 5;
        
        // Initialize some state
        burning = true;
        burnTicks = 10;
    }
    
    public final void pickDirection()
    {
        // Initialize the unit movement in some direction
        int tries = 0;
        // Up to 10 random tries. Setting tries to 100 marks success, so only running out of tries
        // leaves it below 50 and gives up.
        while (tries < 10)
        {
            tries++;
            
            // Choose a direction
            int direction = LandOnFire.nextInt() % 5 - 2;
            // direction is -2 to 2, so a patrol leg is 25 or 50 px each way. Zero would mean no
            // movement.
            if (direction == 0) continue;
            
            // Make sure we won't hit any walls
            if (!GameCanvas.gameState.isPathClear(posX / TILE_SIZE, posY / TILE_SIZE, direction)) continue;
            
            // Set the appropriate direction
            if (moveAxis)
            {
                dirY = (short)(direction * TILE_SIZE);
                stepsY = 1;
            }
            else
            {
                dirX = (short)(direction * TILE_SIZE);
                stepsX = 1;
            }
            
            // Stop now
            tries = 100;
        }
        
        // Give up on patrolling if no clear direction was found
        if (tries < 50) state = STANDING;
    }
    
    /**
     * With dirX = 25, stepsX 2 to 25 move right and 26 to 50 move left. At 50 both counters reset
     * to 1, so the enemy walks back and forth.
     */
    public final void patrol()
    {
        // Detect if the player is nearby
        if (distanceSquared(centerX() - GameThread.player.getCenterX(), centerY() - GameThread.player.getCenterY()) < 2000 && LandOnFire.nextInt() % 1000 < 2)
            state = CHASE;
            
        // Turn around if we've gone the distance
        if (abs(stepsX) == 2 * abs(dirX) && dirX != 0 ||
            abs(stepsY) == 2 * abs(dirY) && dirY != 0)
        {
            stepsX = 1;
            stepsY = 1;
        }
        
        // Only one axis moves. dirX == 0 means the vertical leg set by pickDirection.
        if (dirX == 0)
        {
            stepsY++;
            if (abs(stepsY) > abs(dirY)) posY--;
            else posY++;
        }
        else
        {
            stepsX++;
            if (abs(stepsX) > abs(dirX)) posX--;
            else posX++;
        }
    }
    
    // Characteristics
    public int health;
    public int attack;
    public int state;
    public int type;
    
    // Location
    public int posX;
    public int posY;
    
    // Movement (only used for patrolling)
    public short dirX;
    public short dirY;
    public short stepsX;
    public short stepsY;
    
    // Appearance
    public int imageBase;
    public boolean stunned;
    public long stunStart;
    public long spawnTime;
    public boolean burning;
    public int burnTicks;
    public int animPeriod;
    public int flameX[];
    public int flameY[];
    
    // Status
    public boolean dead;
    public boolean active;
    public boolean chasing;
    
    // Constants
    private static final int PATROL = 4;
    private static final int CHASE = 2;
    private static final int STANDING = 1;
    private static final int INACTIVE = 3;
    
    private static final int SPRITE_ADJUST = 25;
    private static final int TILE_SIZE = 25;
    
    // Type Constants
    public static final int TYPE_ROBOT = 0x01;
    public static final int TYPE_EGGBUG = 0x02;
    public static final int TYPE_SAPPER = 0x03;
    public static final int TYPE_BOMB = 0x04;
    public static final int TYPE_TANK = 0x05;
    public static final int TYPE_FLAME = 0x06;
    public static final int TYPE_BOSS = 0x07;
    
    public static Image[] sprites;
    /**
     * This is static, so every enemy patrols along the same axis. false picks horizontal.
     */
    public static boolean moveAxis = false;
}
