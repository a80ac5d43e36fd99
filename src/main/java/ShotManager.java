/*
 * Keeps the player's weapon list (up to 10) and the live projectiles (up to 100) in packed arrays
 * with counts. fire checks coins and reload timing, then spawns a projectile from a muzzle offset
 * chosen by facing and hero type. updateShots advances every shot and removes dead ones by moving
 * the last shot into the gap. The constructor gives one weapon of type 3 and sets the shared coin
 * count.
 */
import javax.microedition.lcdui.Graphics;

public final class ShotManager
{
   
   public  Weapon[] weapons;
   public  int      weaponCount;
   public  int      selected;
   public  Projectile[]  shots;
   public  int      shotCount;
   
   
   public ShotManager()
   {
      weapons  = new Weapon[10];
      weaponCount = 0;
      
      shots  = new Projectile[100];
      shotCount = 0;
      
      initWeapons();
      // Weapon.coins is static, so building a new ShotManager resets the player's coins to 200.
      Weapon.coins = 200;
   }
   
   
   public final void initWeapons()
   {
      addWeapon(new Weapon(3));
   }
   
   
   public final void addWeapon(Weapon t)
   {
      // Weapons beyond the tenth are dropped without notice.
      if(weaponCount < weapons.length)
      {
         weapons[weaponCount] = t;
         weaponCount++;
      }
   }
   
   
   public final void drawShots(Graphics g, int offsetX, int offsetY)
   {
      for(int i = 0; i < shotCount; i++)
         shots[i].draw(g, offsetX, offsetY);
   }
   
   
   public final void updateShots()
   {
      for(int i = 0; i < shotCount; i++)
      {
         shots[i].update();
         if(shots[i].dead == true)
         {
            // removeShot moves the last shot into slot i, so i-- makes the loop update that moved
            // shot in the same pass; shot order is not kept.
            removeShot(i);
            i--;
         }
      }
   }
   
   public final void fire()
   {
      // An empty coin count blocks only weapons whose ammo field is 2.
      if(Weapon.coins <= 0 &&  weapons[selected].ammo == 2)//Хватает ли монет
         return;
      
      // Fire is refused while fewer ticks than the reload have passed, unless both tick counts
      // share a remainder mod reload. With reload 5 and lastShotTick 10, tick 13 is refused (3 <
      // 5, 3 vs 0), tick 15 is allowed, and tick 10 itself is allowed since the remainders match.
      if(GameThread.ticks - GameThread.player.lastShotTick <  /* Интервал между выстрелами */
         Weapon.weaponReload[weapons[selected].weaponType - 3] &&
            (GameThread.ticks %  Weapon.weaponReload[weapons[selected].weaponType - 3]) != 
                (GameThread.player.lastShotTick % Weapon.weaponReload[weapons[selected].weaponType - 3]))
         return;
      
      GameThread.player.lastShotTick = GameThread.ticks;
   
      // Offsets from the player position to the muzzle for each facing index, by hero type, whose
      // sprites differ. The type 3 table differs only at indices 2 and 6. Types outside 1..4 fire
      // from offset 0, 0.
      short[] offsetsX      ={6,1,-1,1, 18,24,26,26};
      short[] offsetsY      ={25,14,15,7,-2, 6,15,13};
      
      short[] hero3OffsetsX ={6,1,-1,1, 18,24,26,26};
      short[] hero3OffsetsY ={25,14,3,7,-2, 6,3,13};
      
      int dx = 0;
      int dy = 0;
      int ind  = 0;
      
      //Направление игрока задает скорость снаряда и индекс смещения
      switch (GameThread.player.facing) {
          case 32: {dy =  3; ind = 0; break;}
          case 64: {dy =  2; dx = -2; ind = 1;break;}
          case 128:{dx = -3; ind = 2;break;}
          case 1:  {dy = -2; dx = -2; ind = 3;break;}
          case 2:  {dy = -3; ind= 4;break;}
          case 4:  {dy = -2; dx =  2; ind = 5;break;}
          case 8:  {dx =  3; ind = 6;break;}
          case 16: {dx =  2; dy =  2; ind = 7;break;}
      }
      
      short    cx = 0, cy = 0;
      
      if(GameThread.player.heroType == 1) {
         cx = offsetsX[ind];
         cy = offsetsY[ind];
      }
      if(GameThread.player.heroType == 2) {
         cx = offsetsX[ind];
         cy = offsetsY[ind];
      }
      if(GameThread.player.heroType == 3) {
         cx = hero3OffsetsX[ind];
         cy = hero3OffsetsY[ind];
      }
      if(GameThread.player.heroType == 4) {
         cx = offsetsX[ind];
         cy = offsetsY[ind];
      }

      shots[shotCount] = 
      new Projectile(weapons[selected],
                     GameThread.player.posX + cx, GameThread.player.posY + cy,
                     dx, dy,
                     GameThread.distanceAt(GameThread.player.posX+cx,
                                  GameThread.player.posY+cy));
      shotCount++;
      LandOnFire.PlaySound(0);//Выстрел
   }
   
   
   public final void removeShot(int pos)
   {
      shots[pos] = shots[shotCount - 1];
      shots[shotCount - 1] = null;
      shotCount--;
   }
   
   
   public final void selectNext()
   {
      // weaponCount must be nonzero; the constructor always adds one weapon.
      selected = (selected + 1) % weaponCount;
   }
   
   
   public final void selectPrevious()
   {
      // Adding weaponCount - 1 instead of subtracting 1 keeps the operand non-negative; with
      // selected 0 and 3 weapons it gives 2.
      selected = (selected + weaponCount - 1) % weaponCount;
   }
   
   
   public final String[] getWeaponNames()
   {
      String[] s = new String[weaponCount];
      for(int i = 0; i < weaponCount; i++)
         s[i] = Weapon.weaponNames[weapons[i].weaponType - 3];
      return s;
   }
}
