/*
 * Models one shot in flight. The constructor copies the weapon type, charges its shot cost from
 * the shared coin count and picks a sprite. ShotManager calls update once per tick: the shot moves
 * by its velocity and ends when it passes its muzzle distance, outlives its weapon's range or hits
 * a target. The sprite images are shared statically and loaded on first construction.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Projectile
{
   /**
    * Copied from the weapon; the constructor indexes weaponShotCost by kind - 3, so kind must be
    * at least 3 there.
    */
   public  int        kind;
   public  Weapon     weapon;
   public  int        age;
   public  int        x;
   public  int        y;
   public  int        dx;
   public  int        dy;
   public  int        frame;
   public  int        muzzleDistance;
   public  boolean    dead;
   public  boolean    playerShot;
   public  static Image[] images;
   
   public static int  hitRangeSquared = 200;
   
   
   public Projectile(Weapon t, int x, int y, int dx, int dy, int muzzleDistance)
   {
      // Loaded only on the first construction; later shots reuse the same three images.
      if(images == null)
       loadImages();
      
      weapon    = t;
      kind      = weapon.weaponType;
      this.x    = x;
      this.y    = y;
      this.muzzleDistance = muzzleDistance;
      this.dx   = dx;
      this.dy   = dy;
      age       = 0;
      dead      = false;
      //Возьмет монеты с счета игрока
      Weapon.coins -= Weapon.weaponShotCost[kind - 3];
      //Снаряд игрока: поражает врагов, а не игрока
      playerShot = true;
      updateFrame();
   }
   
   
   public final void updateFrame()
   {
      // Maps kind to a sprite index 0 to 2; kinds not listed keep the frame they already had.
      switch(kind)
      {
         case 3:
         case 4:
         case 7:  frame = 0; break;
         case 5:
         case 6:
         case 8:
         case 9:
         case 10: frame = 1; break;
         case 11: frame = 2; break;
      }
   }
   
   
   public final void update()
   {
      age++;
      // Kinds 2 and below ride on the player's center instead of moving by dx and dy.
      if(kind <= 2)
      {
         x = GameThread.player.getCenterX();
         y = GameThread.player.getCenterY();
      }
      else
      {
         x += dx;
         y += dy;
      }
      
      // muzzleDistance is the value distanceAt gave at the muzzle; going past it ends the shot.
      if(GameThread.distanceAt(x, y) > muzzleDistance)
         dead = true;
      
      // weaponRange counts updates, so with a range of 20 the shot dies on its 21st update.
      if(age > Weapon.weaponRange[kind - 3])
         dead = true;
      
      // Only the enemy returned by findEnemyAt is affected, and any hit ends the shot, including
      // kinds 7 and 8 that apply no effect.
      boolean hit = false;
      if(playerShot)
      {
         Enemy e = GameCanvas.gameState.findEnemyAt(this);
         if(e != null) 
         {
            hit = true;
            
            if(kind == 9)  e.stun();
            if(kind == 10) e.initFlames();
            if(kind == 11) e.takeDamage(getDamage());
                   
            //Offensive weapons
            if(kind == 4 || kind == 3)         
               e.takeDamage(getDamage());
            if(kind == 5 || kind == 6)
               e.takeDamage(getDamage());
         }
      }
      else
      {
         if(GameThread.player.isInRange(this))
         {
            hit = true;
            
            GameThread.player.takeDamage(getDamage());
         }
      }
      
      if(hit == true)
         dead = true;
   }
   
   
   /**
    * Player shots defer to the player's damage calculation; other shots read the table by kind -
    * 1.
    */
   public final int getDamage()
   {
      if(playerShot)
         return GameThread.player.computeDamage(this);
      
      return Weapon.weaponDamage[kind - 1];
   }
   
   
   public final void draw(Graphics g, int offsetX, int offsetY)
   {
      // Converts world position to screen space by subtracting the view offset and centers the
      // sprite there.
      g.drawImage(images[frame], x - offsetX, y - offsetY,
                  Graphics.VCENTER | Graphics.HCENTER);
   }
   
   
   public final void loadImages()
   {
      try
      {
         images    = new Image[3];
         
         images[0] = Image.createImage(LandOnFire.StrImageFolder+"p1.png");
         images[1] = Image.createImage(LandOnFire.StrImageFolder+"p2.png");
         images[2] = Image.createImage(LandOnFire.StrImageFolder+"p3.png");
      }
      catch(Exception e){};
   }
}
