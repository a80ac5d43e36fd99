/**
 * Keeps weapon tables of nine entries each, indexed by weapon type minus 3, so types 3 to 11 map
 * to them; the constructor, damageOf, rangeOf and reloadOf all subtract 3 before indexing. A
 * Weapon instance copies its damage from the table and starts with 2 ammo. rangeLabel and
 * speedLabel sort a value into three labels, split at 20 and 30 for range and at 5 and 7 for
 * reload. coins is one static counter shared program-wide. shootFrom takes types 1 and 2, outside
 * the tables, and hits GameThread.player with the enemy's attack when their centres are under a
 * squared distance of 200.
 */
public final class Weapon {
     public static String[] weaponNames = { "Пистолет", "АК 74", 
        "Миниган", "Дробовик", "Огнемет", "Базука", "Фризер", "Кобра", "Титан" };

     public static int[] weaponDamage = { 3, 6, 4, 4, 5, 6, 2, 2, 10 };

     public static int[] weaponRange = { 25, 35, 20, 15, 20, 25, 25, 25, 40 };

     public static int[] weaponReload = { 6, 4, 5, 4, 6, 6, 7, 7, 10 };

     public static int[] weaponPrice = { 540, 1350, 2570, 2970, 
        3000, 3100, 3000, 3000, 5000 };

     public static int[] weaponShotCost = { 1, 2, 3, 3, 4, 5, 6, 6, 10 };

    
    public int ammo = 2;
    public int weaponType;
    public int damage;

    public static int coins;

    public Weapon(int weaponType) {
        this.weaponType = weaponType;
        damage = weaponDamage[this.weaponType - 3];
    }

    public static final int damageOf(int weaponType) {
        return weaponDamage[weaponType - 3];
    }

    public static final int rangeOf(int weaponType) {
        return weaponRange[weaponType - 3];
    }

    public static final int reloadOf(int weaponType) {
        return weaponReload[weaponType - 3];
    }

    public static final String rangeLabel(int rangeValue) {
        if(rangeValue < 20) {
            return "Маленькая";
        }
        if(rangeValue < 30) {
            return "Средняя";
        }
        return "Дальняя";
    }

    public static final String speedLabel(int reloadValue) {
        if(reloadValue < 5) {
            return "Быстро";
        }
        if(reloadValue < 7) {
            return "Средне";
        }
        return "Медленно";
    }

    public static final int distanceSquared(int dx, int dy) {
        return dx * dx + dy * dy;
    }

    public static final void shootFrom(int weaponType, Enemy enemy) {
        if((weaponType == 1 || weaponType == 2) &&
           distanceSquared(enemy.centerX() - GameThread.player.getCenterX(), 
                          enemy.centerY() - GameThread.player.getCenterY()) < 200) {
            GameThread.player.takeDamage(enemy.attack);
        }
    }

    public static final String[] getWeaponNames() {
        return weaponNames;
    }
}
