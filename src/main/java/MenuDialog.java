/*
 * Modal dialogs drawn with MIDP Graphics: hero choice, hero stat upgrade, weapon selection, weapon
 * shop, a string list, a yes/no question and a plain message. Each run or show method sets mode,
 * saves the current GameCanvas.overlay and installs itself, then sizes its box by rounding down to
 * multiples of 16. It then spins on Thread.yield, reading and clearing the shared static
 * GameCanvas.keyState and asking for a redraw on every pass. paint switches on mode to one
 * painter, which reads the same fields the loop updates. On key 2048 the loop either acts on the
 * selection or puts the saved overlay back, calls close and returns. A nested dialog runs inside
 * its parent's loop and hands the overlay back when it ends.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuDialog {
    /**
     * Box size and top-left corner in screen pixels. Every run method rounds width and height down
     * to a multiple of 16, so the border loops, which step by 16, end on the box edges.
     */
    public int width;
    public int height;
    public int posX;
    public int posY;
    public int mode;       // 1=choice, 2=yesno, 3=message, 4=list, 5=upgrade, 6=weaponInfo, 7=weaponShop
    /**
     * Index into items, except in yes/no mode, where it holds choiceBase or choiceBase + 1 (1 or
     * 2) and names the highlighted button.
     */
    public int selected;
    /**
     * Entries the navigation keys cycle through. selectNext and selectPrevious wrap at its length.
     */
    public String[] items;
    /**
     * Value runYesNo returns for the OK button. Callers compare against it rather than a literal.
     */
    public static int choiceBase = 1;
    /**
     * Milliseconds each portrait frame stays on screen. With two frames, the portrait flips every
     * 200 ms.
     */
    public static long framePeriod = 200;
    /**
     * Time of the last navigation press. Together with heldKey, it keeps the matching arrow red
     * for 400 ms.
     */
    public long lastPressTime;
    /**
     * Reset whenever portrait frames are loaded, so each newly shown hero starts its animation at
     * frame 0.
     */
    public long animStart;
    public int heldKey;    // last navigation key pressed
    public static Image[] borderImages; // 4 border images
    /**
     * After loadHeroFrames, only slots 0 and 1 are used. The painters index it with frame, which
     * is always 0 or 1.
     */
    public Image[] heroFrames;  // 16 frames
    public Image flagImage;
    public int frame;          // current portrait animation frame
    public int price;     // price of the selected shop weapon
    public Image weaponImage;
    public String[] strengthPerks;
    public String[] agilityPerks;
    public String[] accuracyPerks;
    public String[] luckPerks;
    public String description;
    /**
     * Stat names and numbers that paintChoice and paintUpgrade draw as two columns.
     * Hero.populateStats or Hero.copyStats fills them.
     */
    public String[] labels;
    public int[] values;
    /**
     * Hero being upgraded. It is set at the start of runHeroUpgrade, read by paintUpgrade and
     * cleared when that loop returns.
     */
    public Hero hero;
    /**
     * Row titles for the weapon pages. weaponStatValues holds the matching strings in the same
     * order: damage, range label, reload-speed label.
     */
    public String[] weaponStatLabels;
    public String[] weaponStatValues;
    /**
     * Overlay that was showing when a run method started. It is restored on exit, and close
     * follows it to refresh each ancestor. runYesNo and showMessage keep their parent in a local
     * instead, so for them this stays null and close takes the root branch.
     */
    public MenuDialog previous;
    public MenuDialog() {
        // Load 4 border images
        borderImages = new Image[4];
        // Fills slots 0 to 3 from 1.png to 4.png; paintFrame uses slot 0 for the top edge, 1
        // right, 2 bottom and 3 left. The array is static and is replaced on every construction,
        // so all dialogs share the set loaded last. A failed load stops the loop and leaves the
        // later slots null.
        try {
            for (int i = 1; i <= 4; i++) {
                borderImages[i - 1] = Image.createImage("/176/border/" + i + ".png");
            }
        } catch (Exception e) {}

        // Perk names
        strengthPerks = new String[]{"Здоровье", "Ближний бой", "Защита"};
        // Together with strengthPerks, these are the bullet lists paintUpgrade shows under
        // selections 1 to 4, in that order.
        agilityPerks = new String[]{"Скорость", "Уворачиваемость", "Ближний бой"};
        accuracyPerks = new String[]{"Дальний бой", "Критический удар", "Ближний бой"};
        luckPerks = new String[]{"Критический удар", "Уворачиваемость", "Нахождение бонусов"};

        // Weapon stat labels
        weaponStatLabels = new String[]{"Урон", "Дальность", "Скорострельность"};

        // Clear pending key state
        GameCanvas.keyState = 0;
    }

    /**
     * Shows one hero per page, cycling with keys 128 and 8, and reloads the portrait and stats on
     * every page change. It returns the 0-based index once a nested yes/no dialog answers
     * choiceBase.
     */
    public final int runHeroChoice(Thread thread, String[] options) {
        mode = 1;
        previous = GameCanvas.overlay;
        GameCanvas.overlay = this;
        items = options;
        height = 198;
        width = 166;
        posX = 5;
        posY = 5;
        // 198 becomes 192 and 166 becomes 160, so the box spans x 5 to 165 and y 5 to 197.
        height = snapTo16(height);
        width = snapTo16(width);
        selected = 0;
        // Dropping the old frames before loading the next set keeps only one hero's images alive
        // at a time.
        releaseFrames();
        showHeroType(selected);
        while (true) {
            Thread.yield();
            // Keys are compared to exact values and cleared right after handling. One press
            // therefore moves the selection once, however many times the loop spins.
            if (GameCanvas.keyState == 128) {
                selectPrevious();
                heldKey = 128;
                lastPressTime = System.currentTimeMillis();
                clearKey();
                releaseFrames();
                showHeroType(selected);
            }
            if (GameCanvas.keyState == 8) {
                selectNext();
                heldKey = 8;
                lastPressTime = System.currentTimeMillis();
                clearKey();
                releaseFrames();
                showHeroType(selected);
            }
            refreshScreen();
            if (GameCanvas.keyState == 2048) {
                clearKey();
                // The nested dialog becomes the overlay while it runs and puts this one back when
                // it returns. Any answer other than choiceBase leaves the hero page open.
                if (new MenuDialog().runYesNo(thread, "Вы уверены в выборе?") == choiceBase) {
                    GameCanvas.overlay = previous;
                    close();
                    return selected;
                }
            }
        }
    }


    /**
     * Pages through the hero summary (0), the four attributes (1 to 4) and back (5). On an
     * attribute page, key 2048 calls the matching Hero upgrade method and recopies the stats. On
     * page 0 it does nothing. On back it restores the overlay and returns 5.
     */
    public final int runHeroUpgrade(Thread thread, Hero hero) {
        this.hero = hero;
        mode = 5;
        previous = GameCanvas.overlay;
        GameCanvas.overlay = this;
        items = new String[6];
        items[0] = hero.heroName;
        items[1] = "СИЛА";
        items[2] = "ЛОВКОСТЬ";
        items[3] = "ТОЧНОСТЬ";
        items[4] = "УДАЧА";
        items[5] = "НАЗАД";
        posX = 5;
        posY = 5;
        height = 198;
        width = 166;
        height = snapTo16(height);
        width = snapTo16(width);
        selected = 0;
        releaseFrames();
        // Loads the portrait, description and stats once. Unlike runHeroChoice, changing pages
        // here does not reload the portrait.
        showHero(hero);
        while (true) {
            Thread.yield();
            if (GameCanvas.keyState == 128) {
                selectPrevious();
                heldKey = 128;
                lastPressTime = System.currentTimeMillis();
                clearKey();
            }
            if (GameCanvas.keyState == 8) {
                selectNext();
                heldKey = 8;
                lastPressTime = System.currentTimeMillis();
                clearKey();
            }
            refreshScreen();
            if (GameCanvas.keyState == 2048) {
                clearKey();
                if (selected == 5) { // BACK
                    GameCanvas.overlay = previous;
                    close();
                    // Drops the hero reference once this dialog is no longer the overlay being
                    // painted.
                    this.hero = null;
                    return selected;
                }
                if(selected == 1) {
                    this.hero.upgradeStrength();
                    // Recopies labels and values so page 0 shows the new numbers on the next
                    // redraw.
                    refreshHeroStats();
                }
                if(selected == 2) {
                    this.hero.upgradeAgility();
                    refreshHeroStats();
                }
                if(selected == 3) {
                    this.hero.upgradeAccuracy();
                    refreshHeroStats();
                }
                if(selected == 4) {
                    this.hero.upgradeLuck();
                    refreshHeroStats();
                }
            }
        }
    }

    /** Weapon selection menu */
    public final int runWeaponMenu(Thread thread, ShotManager shotManager) {
        // Lists the player's weapons, starts on shotManager.selected and returns the highlighted
        // index on key 2048.
        mode = 6;
        previous = GameCanvas.overlay;
        GameCanvas.overlay = this;
        items = shotManager.getWeaponNames();
        height = 198;
        width = 166;
        posX = 5;
        posY = 5;
        height = snapTo16(height);
        width = snapTo16(width);
        selected = shotManager.selected;
        refreshInfo();

        while (true) {
            Thread.yield();
            if (GameCanvas.keyState == 128) {
                selectPrevious();
                // The inventory selection moves in step with selected, because loadWeaponStats and
                // loadWeaponImage read the inventory's selection, not this dialog's.
                GameThread.player.inventory.selectPrevious();
                heldKey = 128;
                lastPressTime = System.currentTimeMillis();
                clearKey();
                refreshInfo();
            }
            if (GameCanvas.keyState == 8) {
                selectNext();
                GameThread.player.inventory.selectNext();
                heldKey = 8;
                lastPressTime = System.currentTimeMillis();
                clearKey();
                refreshInfo();
            }
            refreshScreen();
            if (GameCanvas.keyState == 2048) {
                clearKey();
                GameCanvas.overlay = previous;
                close();
                return selected;
            }
        }
    }

    /** Weapon shop menu (weapon buy) */
    public final boolean runWeaponPurchase(Thread thread, ShotManager shotManager) {
        // Lists the shop weapons plus a final back entry. Shop index i is passed on as weapon type
        // i + 3 to buyWeapon and to the stat and image lookups, while its price is read from
        // Weapon.weaponPrice[i]. Returns true after a purchase closes the dialog, false on back.
        mode = 7;
        previous = GameCanvas.overlay;
        GameCanvas.overlay = this;
        String[] weaponNames = Weapon.getWeaponNames();
        items = new String[weaponNames.length + 1];
        for (int i = 0; i < weaponNames.length; i++) items[i] = weaponNames[i];
        items[weaponNames.length] = "НАЗАД";
        height = 198;
        width = 166;
        posX = 5;
        posY = 5;
        height = snapTo16(height);
        width = snapTo16(width);
        selected = 0;
        // Price, stat strings and image must exist before the first redraw, since paintWeaponShop
        // reads them directly.
        refreshPrice();
        refreshInfo();

        while (true) {
            Thread.yield();
            if (GameCanvas.keyState == 128) {
                selectPrevious();
                refreshPrice();
                heldKey = 128;
                lastPressTime = System.currentTimeMillis();
                clearKey();
                refreshInfo();
            }
            if (GameCanvas.keyState == 8) {
                selectNext();
                refreshPrice();
                heldKey = 8;
                lastPressTime = System.currentTimeMillis();
                clearKey();
                refreshInfo();
            }
            if (GameCanvas.keyState == 2048) {
                clearKey();
                // The back entry is checked first, so the price left over from the previous weapon
                // is never used for it.
                if (selected == items.length - 1) {
                    GameCanvas.overlay = previous;
                    close();
                    return false;
                }
                // Too little money opens a message over the shop, and the shop loop keeps running
                // after it closes.
                if (GameThread.player.money < price) {
                    new MenuDialog().showMessage(thread, "У вас недостаточно денег.");
                } else if (GameThread.player.buyWeapon(selected + 3, price) != 1) {
                    GameCanvas.overlay = previous;
                    close();
                    return true;
                } else {
                    new MenuDialog().showMessage(thread, "Это оружие уже есть в арсенале.");
                }
            }
            refreshScreen();
        }
    }

    /** String list selection */
    public final String runStringChoice(Thread thread, String[] items) {
        // The cursor image is reloaded on each call. On failure, flagImage keeps whatever it held
        // before.
        try { flagImage = Image.createImage("/176/flag.png"); } catch (Exception e) { }
        mode = 4;
        previous = GameCanvas.overlay;
        GameCanvas.overlay = this;
        this.items = items;
        posX = 10;
        posY = 15;
        width = 166;
        width = snapTo16(width);
        // Starts at 20, then adds 8 per wrapped text line plus 8 per entry. An item measuring 100
        // adds (0 + 1) * 8 + 8 = 16, so three such items give 68, which snaps to 64. paintList
        // advances 16 per entry.
        height = 20;
        for (int i = 0; i < this.items.length; i++) {
            int textWidth = TextDrawer.measure(this.items[i], 101);
            height += (textWidth / 188 + 1) * 8 + 8;
        }
        height = snapTo16(height);
        selected = 0;
        while (true) {
            Thread.yield();
            // This list moves with keys 2 and 32 rather than 128 and 8. It records no heldKey
            // because paintList draws no arrows.
            if (GameCanvas.keyState == 2) {
                selectPrevious();
                clearKey();
            }
            if (GameCanvas.keyState == 32) {
                selectNext();
                clearKey();
            }
            refreshScreen();
            if (GameCanvas.keyState == 2048) {
                clearKey();
                GameCanvas.overlay = previous;
                close();
                // Returns the chosen string itself, not its index.
                return this.items[selected];
            }
        }
    }

    /** Yes/No dialog */
    public final int runYesNo(Thread thread, String message) {
        // Returns choiceBase (1) for OK or choiceBase + 1 (2) for cancel.
        mode = 2;
        // OK is highlighted first.
        selected = choiceBase;
        MenuDialog prev = GameCanvas.overlay;
        GameCanvas.overlay = this;
        items = new String[1];
        items[0] = message;
        width = 136;
        posX = 25;
        posY = 25;
        width = snapTo16(width);
        // Adds 8 per text line on top of 50. A message measuring 250 gives 250 / 188 + 1 = 2 lines
        // and a height of 66, which snaps to 64. Width 136 snaps to 128.
        height = 50 + (TextDrawer.measure(message, 101) / 188 + 1) * 8;
        height = snapTo16(height);
        while (true) {
            Thread.yield();
            if (GameCanvas.keyState == 128) {
                // Both keys toggle the same way: 1 % 2 + 1 = 2 and 2 % 2 + 1 = 1.
                selected = selected % 2 + choiceBase;
                clearKey();
            }
            if (GameCanvas.keyState == 8) {
                selected = selected % 2 + choiceBase;
                clearKey();
            }
            refreshScreen();
            if (GameCanvas.keyState == 2048) {
                clearKey();
                GameCanvas.overlay = prev;
                close();
                return selected;
            }
        }
    }

    /** Simple message dialog with OK button */
    public final int showMessage(Thread thread, String message) {
        // Waits only for key 2048 and returns selected, which this method never sets, so a newly
        // built dialog returns 0.
        mode = 3;
        MenuDialog prev = GameCanvas.overlay;
        GameCanvas.overlay = this;
        items = new String[1];
        items[0] = message;
        width = 136;
        posX = 25;
        posY = 25;
        width = snapTo16(width);
        // Lines are estimated with width - 20 = 108 here. A message measuring 250 gives 250 / 108
        // + 1 = 3 lines and a height of 74, which snaps to 64.
        height = 50 + (TextDrawer.measure(message, 101) / (width - 20) + 1) * 8;
        height = snapTo16(height);
        while (true) {
            Thread.yield();
            refreshScreen();
            if (GameCanvas.keyState == 2048) {
                clearKey();
                GameCanvas.overlay = prev;
                close();
                return selected;
            }
        }
    }

    /**
     * Consumes the pending key. Each loop calls it right after handling a key, so the same press
     * is not handled twice.
     */
    public final void clearKey() {
        GameCanvas.keyState = 0;
    }

    /**
     * Each pass of every run loop calls this to request a redraw through the menu object,
     * whichever dialog is open.
     */
    public final void refreshScreen() {
        LandOnFire.Menu.refresh();
    }

    /** Paint the dialog */
    public final void paint(Graphics g) {
        // A mode outside 1 to 7, such as the default 0, draws nothing.
        switch (mode) {
            case 1: paintChoice(g); break;
            case 2: paintOkCancel(g); break;
            case 3: paintOkOnly(g); break;
            case 4: paintList(g); break;
            case 5: paintUpgrade(g); break;
            case 6: paintWeaponInfo(g); break;
            case 7: paintWeaponShop(g); break;
        }
    }

    /** Hero selection page */
    public final void paintChoice(Graphics g) {
        // Draws the title with arrows, a separator, the animated portrait with its description,
        // and the stat columns. The header layout is repeated in paintUpgrade, paintWeaponInfo and
        // paintWeaponShop.
        g.setColor(0x808080);
        g.fillRect(posX, posY, width, height);
        paintFrame(g);

        // Title
        int cy = posY + 14;
        LandOnFire.drawStringImage(g, items[selected], posX + width / 2, cy, Graphics.HCENTER | Graphics.VCENTER);

        // Left arrow (red for a moment after key 128)
        g.setColor(0x00FF00);
        // The arrow turns red for 400 ms after the last press of key 128.
        if (System.currentTimeMillis() - lastPressTime < 400 && heldKey == 128) {
            g.setColor(0xFF0000);
        }
        // Seven vertical lines at x = posX + 17 to 23, each spanning posY + 14 ± i, grow taller to
        // the right and form a triangle pointing left. The right arrow mirrors this from posX +
        // width - 17.
        for (int i = 1; i < 8; i++) {
            g.drawLine(posX + 16 + i, posY + 14 - i, posX + 16 + i, posY + 14 + i);
        }

        // Right arrow (red for a moment after key 8)
        g.setColor(0x00FF00);
        if (System.currentTimeMillis() - lastPressTime < 400 && heldKey == 8) {
            g.setColor(0xFF0000);
        }
        for (int i = 1; i < 8; i++) {
            g.drawLine(posX + width - 16 - i, posY + 14 - i, posX + width - 16 - i, posY + 14 + i);
        }

        // Separator under the title
        for (int i = 0; i < width; i += 16) {
            // Bottom-edge tiles hung from y + 24, followed by top-edge tiles ending at y + 29,
            // form a double rule across the full width.
            g.drawImage(borderImages[2], posX + i, posY + 24, Graphics.TOP | Graphics.LEFT);
            // This tile ends at posY + 29, just under the tile above it.
            g.drawImage(borderImages[0], posX + i, posY + 29, Graphics.BOTTOM | Graphics.LEFT);
        }

        // Animated character portrait
        long elapsed = System.currentTimeMillis() - animStart;
        // Flips between slots 0 and 1. At 650 ms after animStart, 650 / 200 = 3 and 3 % 2 = 1.
        frame = (int)(elapsed / framePeriod) % 2;
        g.drawImage(heroFrames[frame], posX + 10, posY + 32, Graphics.TOP | Graphics.LEFT);

        // Description text beside portrait
        TextDrawer.drawWrapped(g, description, posX + 50, posY + 32, width - 58, Graphics.TOP | Graphics.LEFT, 101);

        // Stats panel below text
        // values must hold at least labels.length entries. Hero.populateStats or copyStats is
        // expected to have filled both.
        for (int i = 0; i < labels.length; i++) {
            // Rows start at posY + 87 and are 10 px apart, with labels on the left and values at
            // width - 20.
            LandOnFire.drawStringImage(g, labels[i], posX + 10, posY + 32 + 55 + i * 10, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < labels.length; i++) {
            LandOnFire.drawStringImage(g, Integer.toString(values[i]), posX + width - 20, posY + 32 + 55 + i * 10, Graphics.TOP | Graphics.LEFT);
        }

    }

    /** Hero stat upgrade dialog */
    public final void paintUpgrade(Graphics g) {
        g.setColor(0x808080);
        g.fillRect(posX, posY, width, height);
        paintFrame(g);

        // Title
        int cy = posY + 14;
        LandOnFire.drawStringImage(g, items[selected], posX + width / 2, cy, Graphics.HCENTER | Graphics.VCENTER);

        // Left arrow (red for a moment after key 128)
        g.setColor(0x00FF00);
        if (System.currentTimeMillis() - lastPressTime < 400 && heldKey == 128) {
            g.setColor(0xFF0000);
        }
        for (int i = 1; i < 8; i++) {
            g.drawLine(posX + 16 + i, posY + 14 - i, posX + 16 + i, posY + 14 + i);
        }

        // Right arrow (red for a moment after key 8)
        g.setColor(0x00FF00);
        if (System.currentTimeMillis() - lastPressTime < 400 && heldKey == 8) {
            g.setColor(0xFF0000);
        }
        for (int i = 1; i < 8; i++) {
            g.drawLine(posX + width - 16 - i, posY + 14 - i, posX + width - 16 - i, posY + 14 + i);
        }

        // Separator under the title
        for (int i = 0; i < width; i += 16) {
            g.drawImage(borderImages[2], posX + i, posY + 24, Graphics.TOP | Graphics.LEFT);
            g.drawImage(borderImages[0], posX + i, posY + 29, Graphics.BOTTOM | Graphics.LEFT);
        }

        // Bonus points suffix for the upgrade prompt
        String bonusLine = "   Всего бонусных баллов " + hero.skillPoints;

        // Content depends on current selection
        if (selected == 0) {
            // Hero info panel
            long elapsed = System.currentTimeMillis() - animStart;
            frame = (int)(elapsed / framePeriod) % 2;
            g.drawImage(heroFrames[frame], posX + 10, posY + 32, Graphics.TOP | Graphics.LEFT);

            TextDrawer.drawWrapped(g, description, posX + 50, posY + 32, width - 58, Graphics.TOP | Graphics.LEFT, 101);

            // Current stats
            for (int i = 0; i < labels.length; i++) {
                LandOnFire.drawStringImage(g, labels[i], posX + 10, posY + 32 + 55 + i * 10, Graphics.TOP | Graphics.LEFT);
            }
            for (int i = 0; i < values.length; i++) {
                if(i == 0) {
                    // Slot 0 also shows hero.maxHealth in parentheses, so it is drawn 12 px
                    // further left than the other values (width - 38 instead of width - 26).
                    LandOnFire.drawStringImage(g, Integer.toString(values[i]) + "(" + Integer.toString(hero.maxHealth) + ")", posX + width - 38, posY + 32 + 55 + i * 10, Graphics.TOP | Graphics.LEFT);
                }
                else
                    LandOnFire.drawStringImage(g, Integer.toString(values[i]), posX + width - 26, posY + 32 + 55 + i * 10, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Upgrade perk info panel
            if (selected == 1) {
                // СИЛА
                TextDrawer.drawWrapped(g, "Прокачка СИЛЫ увеличивает следующие характеристики:", posX + 10, posY + 32, width - 20, Graphics.TOP | Graphics.LEFT, 101);
                // Bullets start 35 px under the heading, leaving room for the wrapped heading
                // text.
                for (int i = 0; i < strengthPerks.length; i++) {
                    LandOnFire.drawStringImage(g, "- " + strengthPerks[i], posX + 10, posY + 32 + 35 + i * 10, Graphics.TOP | Graphics.LEFT);
                }
                // The upgrade prompt, with the current skill point total from bonusLine appended,
                // appears only while points remain. Its y is posY + width - 30, which is 5 + 160 -
                // 30 = 135 for this box.
                if (hero.skillPoints > 0) {
                    TextDrawer.drawWrapped(g, "Нажмите 5 для поднятия навыка СИЛА на 1." + bonusLine, posX + 8, posY + width - 30, width - 16, Graphics.TOP | Graphics.LEFT, 101);
                }
            } else if (selected == 2) {
                // ЛОВКОСТЬ
                TextDrawer.drawWrapped(g, "Прокачка ЛОВКОСТИ увеличивает следующие характеристики:", posX + 10, posY + 32, width - 20, Graphics.TOP | Graphics.LEFT, 101);
                for (int i = 0; i < agilityPerks.length; i++) {
                    LandOnFire.drawStringImage(g, "- " + agilityPerks[i], posX + 10, posY + 32 + 35 + i * 10, Graphics.TOP | Graphics.LEFT);
                }
                if (hero.skillPoints > 0) {
                    TextDrawer.drawWrapped(g, "Нажмите 5 для поднятия навыка ЛОВКОСТЬ на 1." + bonusLine, posX + 8, posY + width - 30, width - 16, Graphics.TOP | Graphics.LEFT, 101);
                }
            } else if (selected == 3) {
                // ТОЧНОСТЬ
                TextDrawer.drawWrapped(g, "Прокачка ТОЧНОСТИ увеличивает следующие характеристики:", posX + 10, posY + 32, width - 20, Graphics.TOP | Graphics.LEFT, 101);
                for (int i = 0; i < accuracyPerks.length; i++) {
                    LandOnFire.drawStringImage(g, "- " + accuracyPerks[i], posX + 10, posY + 32 + 35 + i * 10, Graphics.TOP | Graphics.LEFT);
                }
                if (hero.skillPoints > 0) {
                    TextDrawer.drawWrapped(g, "Нажмите 5 для поднятия навыка ТОЧНОСТЬ на 1." + bonusLine, posX + 8, posY + width - 30, width - 16, Graphics.TOP | Graphics.LEFT, 101);
                }
            } else if (selected == 4) {
                // УДАЧА
                TextDrawer.drawWrapped(g, "Прокачка УДАЧИ увеличивает следующие характеристики:", posX + 10, posY + 32, width - 20, Graphics.TOP | Graphics.LEFT, 101);
                for (int i = 0; i < luckPerks.length; i++) {
                    LandOnFire.drawStringImage(g, "- " + luckPerks[i], posX + 10, posY + 32 + 35 + i * 10, Graphics.TOP | Graphics.LEFT);
                }
                if (hero.skillPoints > 0) {
                    TextDrawer.drawWrapped(g, "Нажмите 5 для поднятия навыка УДАЧА на 1." + bonusLine, posX + 8, posY + width - 30, width - 16, Graphics.TOP | Graphics.LEFT, 101);
                }
            } else if (selected == 5) {
                // The back page shows only a return hint.
                TextDrawer.drawWrapped(g, "Для возврата в меню нажмите клавишу 5.", posX + 20, posY + 32 + 10, width - 40, Graphics.TOP | Graphics.LEFT, 101);
            }
        }

    }

    /** OK/Cancel dialog */
    public final void paintOkCancel(Graphics g) {
        // Buttons are centred at a quarter and three quarters of the width: posX + 32 and posX +
        // 96 for width 128. A light 40 by 12 box from height - 20 to height - 8 is centred on the
        // label row at height - 14 and marks the selected button.
        g.setColor(0x808080);
        g.fillRect(posX, posY, width, height);
        paintFrame(g);

        TextDrawer.drawWrapped(g, items[0], posX + 10, posY + 10, width - 20, Graphics.TOP | Graphics.LEFT, 101);

        g.setColor(0xEEEEEE);
        if (selected == choiceBase) {
            g.fillRect(posX + width / 4 - 20, posY + height - 20, 40, 12);
        } else {
            g.fillRect(posX + 3 * width / 4 - 20, posY + height - 20, 40, 12);
        }
        LandOnFire.drawStringImage(g, "ОК", posX + width / 4, posY + height - 14, Graphics.HCENTER | Graphics.VCENTER);
        LandOnFire.drawStringImage(g, "ОТМЕНА", posX + 3 * width / 4, posY + height - 14, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Simple OK dialog */
    public final void paintOkOnly(Graphics g) {
        g.setColor(0x808080);
        g.fillRect(posX, posY, width, height);
        paintFrame(g);

        TextDrawer.drawWrapped(g, items[0], posX + 10, posY + 10, width - 20, Graphics.TOP | Graphics.LEFT, 101);

        g.setColor(0xEEEEEE);
        // A single button, centred horizontally on the same row as the yes/no buttons.
        g.fillRect(posX + width / 2 - 20, posY + height - 20, 40, 12);
        LandOnFire.drawStringImage(g, "ОК", posX + width / 2, posY + height - 14, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Wraps from the last entry to 0. Assumes items is not empty, since with no items the counter
     * passes 0 without wrapping.
     */
    public final void selectNext() {
        selected++;
        if (selected == itemCount()) {
            selected = 0;
        }
    }

    /**
     * Wraps from 0 to the last entry.
     */
    public final void selectPrevious() {
        selected--;
        if (selected < 0) {
            selected = itemCount() - 1;
        }
    }

    public final int itemCount() {
        return items.length;
    }

    /** Draw the 4-border frame around a rectangle */
    public final void paintFrame(Graphics g) {
        // Left and right borders
        for (int i = 0; i < height; i += 16) {
            // Left and right edge tiles are drawn every 16 px down the height. The right tile is
            // anchored by its right side at posX + width, so it ends on the box edge. With height
            // 192 this gives 12 tiles per side.
            g.drawImage(borderImages[3], posX, posY + i, Graphics.TOP | Graphics.LEFT);
            g.drawImage(borderImages[1], posX + width, posY + i, Graphics.TOP | Graphics.RIGHT);
        }
        // Top and bottom borders
        for (int i = 0; i < width; i += 16) {
            // Top tiles hang from posY, and bottom tiles rest by their bottom edge on posY +
            // height.
            g.drawImage(borderImages[0], posX + i, posY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(borderImages[2], posX + i, posY + height, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /** Simple list paint (cursor flag at left) */
    public final void paintList(Graphics g) {
        g.setColor(0x808080);
        g.fillRect(posX, posY, width, height);
        paintFrame(g);

        // Each entry takes 16 px. Text starts 20 px in, and the flag cursor sits 12 px left of it
        // on the selected row.
        int y = posY + 10;
        int ox = posX + 20;
        for (int i = 0; i < items.length; i++) {
            LandOnFire.drawStringImage(g, items[i], ox, y + 4, Graphics.TOP | Graphics.LEFT);
            if (i == selected) {
                g.drawImage(flagImage, ox - 12, y + 4, Graphics.TOP | Graphics.LEFT);
            }
            y += 16;
        }

    }

    /** Drop the hero portrait frames */
    public final void releaseFrames() {
        // Releases the portrait array and asks the VM to collect garbage before the next hero is
        // loaded.
        heroFrames = null;
        System.gc();
    }

    public final void showHeroType(int i) {
        // i is 0-based. The description switch and populateStats take the 1-based type, and
        // loadHeroFrames adds 1 itself to build the file name.
        loadHeroFrames(i);
        switch(i + 1) {
            case 1: description = "Павел Горин, бывший десантник."; break;
            case 2: description = "Амазонка - знойная женщина с пушкой."; break;
            case 3: description = "Мясник - полуголый толстый качок с базукой."; break;
            case 4: description = "Солдат - воин старой закалки."; break;
        }
        Hero.populateStats(i + 1, this);
    }

    public final void loadHeroFrames(int index) {
        // A 16-slot array and a matching flag array are handed to the loader.
        heroFrames = new Image[16];
        boolean[] loadFlags = new boolean[16];
        // Only the two frames later used for the portrait are marked for loading.
        loadFlags[8] = true;
        loadFlags[9] = true;
        try {
            LandOnFire.loadImageRes(heroFrames, loadFlags, "/176/hero" + (index + 1));
        } catch (Exception e) {
        }

        // Frames 8 and 9 become the two portrait frames
        heroFrames[0] = heroFrames[8];
        heroFrames[1] = heroFrames[9];
        heroFrames[8] = null;
        heroFrames[9] = null;

        //Record animation start time
        animStart = System.currentTimeMillis();
    }

    /** Round value down to a multiple of 16 (16x16 tile grid) */
    private int snapTo16(int v) {
        // Rounds down: 198 - 198 % 16 = 192, 166 - 6 = 160, 136 - 8 = 128. Exact multiples are
        // unchanged.
        return v - v % 16;
    }

    /** Populate dialog with hero stats for upgrade menu */
    public final void showHero(Hero hero) {
        // heroType is 1-based, so 1 is subtracted here and added back in loadHeroFrames. This
        // loads the same file runHeroChoice uses for that hero.
        loadHeroFrames(hero.heroType - 1);
        switch (hero.heroType) {
            case 1: description = "Павел Горин, бывший десантник."; break;
            case 2: description = "Амазонка - знойная женщина с пушкой."; break;
            case 3: description = "Мясник - полуголый толстый качок с базукой."; break;
            case 4: description = "Солдат - меткий воин старой закалки."; break;
        }
        // The live hero fills labels and values here, whereas runHeroChoice fills them from the
        // type number through Hero.populateStats.
        hero.copyStats(this);
    }

    /** Reload hero stats after an upgrade */
    public final void refreshHeroStats() {
        hero.copyStats(this);
    }

    /** Refresh weapon info data when selection changes */
    public final void refreshInfo() {
        // Mode 6 reads the player's current inventory weapon, and mode 7 reads the shop entry at
        // selected. Other modes load nothing.
        if (mode == 6) {
            loadWeaponImage();
            loadWeaponStats();
        } else if (mode == 7) {
            loadWeaponImage();
            loadShopWeaponStats(selected);
        }
    }

    /** Load weapon stat values for info page */
    public final void loadWeaponStats() {
        weaponStatValues = new String[3];
        // All three values come from the weapon in the inventory's selected slot, which is why
        // runWeaponMenu moves that slot before calling refreshInfo.
        weaponStatValues[0] = Integer.toString(Weapon.damageOf(GameThread.player.inventory.weapons[GameThread.player.inventory.selected].weaponType));
        weaponStatValues[1] = Weapon.rangeLabel(Weapon.rangeOf(GameThread.player.inventory.weapons[GameThread.player.inventory.selected].weaponType));
        weaponStatValues[2] = Weapon.speedLabel(Weapon.reloadOf(GameThread.player.inventory.weapons[GameThread.player.inventory.selected].weaponType));
    }

    /** Load weapon image by weapon type */
    public final void loadWeaponImage() {
        if (mode == 6) {
            String prefix = "f_weapon";
            try {
                // A missing image throws and is ignored, leaving the previous weaponImage in
                // place.
                weaponImage = Image.createImage("/176/weapon/" + prefix + GameThread.player.inventory.weapons[GameThread.player.inventory.selected].weaponType + ".png");
            } catch (Exception e) { }
        } else if (mode == 7) {
            String prefix = "f_weapon";
            try {
                // Shop entry i uses the image of weapon type i + 3. On the back entry the path is
                // still built, but paintWeaponShop does not draw the image there.
                weaponImage = Image.createImage("/176/weapon/" + prefix + (selected + 3) + ".png");
            } catch (Exception e) { }
        }
    }

    /** Weapon info dialog */
    public final void paintWeaponInfo(Graphics g) {
        g.setColor(0x808080);
        g.fillRect(posX, posY, width, height);
        paintFrame(g);

        int cy = posY + 14;
        LandOnFire.drawStringImage(g, items[selected], posX + width / 2, cy, Graphics.HCENTER | Graphics.VCENTER);

        g.setColor(0x00FF00);
        if (System.currentTimeMillis() - lastPressTime < 400 && heldKey == 128)
            g.setColor(0xFF0000);
        for (int i = 1; i < 8; i++)
            g.drawLine(posX + 16 + i, posY + 14 - i, posX + 16 + i, posY + 14 + i);

        g.setColor(0x00FF00);
        if (System.currentTimeMillis() - lastPressTime < 400 && heldKey == 8)
            g.setColor(0xFF0000);
        for (int i = 1; i < 8; i++)
            g.drawLine(posX + width - 16 - i, posY + 14 - i, posX + width - 16 - i, posY + 14 + i);

        for (int i = 0; i < width; i += 16) {
            g.drawImage(borderImages[2], posX + i, posY + 24, Graphics.TOP | Graphics.LEFT);
            g.drawImage(borderImages[0], posX + i, posY + 29, Graphics.BOTTOM | Graphics.LEFT);
        }

        // The image is centred 38 px below the top of the box, above the stat rows at posY + 87.
        g.drawImage(weaponImage, posX + width / 2, posY + 32 + 6, Graphics.TOP | Graphics.HCENTER);

        for (int i = 0; i < weaponStatLabels.length; i++)
            LandOnFire.drawStringImage(g, weaponStatLabels[i], posX + 10, posY + 32 + 55 + i * 10, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < weaponStatValues.length; i++)
            LandOnFire.drawStringImage(g, weaponStatValues[i], posX + width - 52, posY + 32 + 55 + i * 10, Graphics.TOP | Graphics.LEFT);

        // The hint's y is derived from width: posY + 160 - 24 for this box.
        TextDrawer.drawWrapped(g, "Для выбора этого оружия нажмите клавишу 5.", posX + 6, posY + width - 24, width - 12, Graphics.TOP | Graphics.LEFT, 101);
    }

    /** Weapon shop info dialog */
    public final void paintWeaponShop(Graphics g) {
        g.setColor(0x808080);
        g.fillRect(posX, posY, width, height);
        paintFrame(g);

        int cy = posY + 14;
        LandOnFire.drawStringImage(g, items[selected], posX + width / 2, cy, Graphics.HCENTER | Graphics.VCENTER);

        g.setColor(0x00FF00);
        if (System.currentTimeMillis() - lastPressTime < 400 && heldKey == 128)
            g.setColor(0xFF0000);
        for (int i = 1; i < 8; i++)
            g.drawLine(posX + 16 + i, posY + 14 - i, posX + 16 + i, posY + 14 + i);

        g.setColor(0x00FF00);
        if (System.currentTimeMillis() - lastPressTime < 400 && heldKey == 8)
            g.setColor(0xFF0000);
        for (int i = 1; i < 8; i++)
            g.drawLine(posX + width - 16 - i, posY + 14 - i, posX + width - 16 - i, posY + 14 + i);

        for (int i = 0; i < width; i += 16) {
            g.drawImage(borderImages[2], posX + i, posY + 24, Graphics.TOP | Graphics.LEFT);
            g.drawImage(borderImages[0], posX + i, posY + 29, Graphics.BOTTOM | Graphics.LEFT);
        }

        // The back entry shows only a return line. weaponImage and weaponStatValues may still hold
        // the previous weapon's data, but they are not drawn.
        if (selected == items.length - 1) {
            LandOnFire.drawStringImage(g, "Назад в меню.", posX + 20, posY + 32 + 25, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(weaponImage, posX + width / 2, posY + 32 + 6, Graphics.TOP | Graphics.HCENTER);

            for (int i = 0; i < weaponStatLabels.length; i++)
                LandOnFire.drawStringImage(g, weaponStatLabels[i], posX + 10, posY + 32 + 55 + i * 10, Graphics.TOP | Graphics.LEFT);
            // The price is drawn as a fourth row, 30 px below the first stat row.
            LandOnFire.drawStringImage(g, "Цена", posX + 10, posY + 32 + 55 + 30, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < weaponStatValues.length; i++)
                LandOnFire.drawStringImage(g, weaponStatValues[i], posX + width - 54, posY + 32 + 55 + i * 10, Graphics.TOP | Graphics.LEFT);
            // The price comes from the same table and index as refreshPrice, so it matches the
            // amount the purchase loop checks.
            LandOnFire.drawStringImage(g, Integer.toString(Weapon.weaponPrice[selected]), posX + width - 54, posY + 32 + 55 + 30, Graphics.TOP | Graphics.LEFT);

            TextDrawer.drawWrapped(g, "Для покупки оружия нажмите клавишу 5.", posX + 6, posY + width - 24, width - 12, Graphics.TOP | Graphics.LEFT, 101);
        }
    }

    /** Return to parent menu or exit */
    public final void close() {
        // Without a parent, control returns to the menu or the game state. With a parent, close()
        // walks up the previous chain to the root, and each level refreshes the screen on the way
        // back.
        if (previous == null) {
            // No parent dialog left
            try {
                // With no parent left, this redraws the menu when the menu is active. Otherwise it
                // redraws the game state screen, unless a restart is pending.
                if (GameCanvas.inMenu) {
                    LandOnFire.Menu.refresh();
                } else {
                    if (!GameThread.restartRequested) {
                        GameCanvas.gameState.refreshScreen();
                    }
                }
            } catch (Exception e) {
                // Failures while redrawing are printed and not rethrown, so the run method still
                // returns its result.
                e.printStackTrace();
            }
        } else {
            previous.close();
            refreshScreen();
        }
    }

    /** Load weapon price for buy menu */
    public final void refreshPrice() {
        // On the back entry, price keeps the last weapon's value. runWeaponPurchase checks for
        // back before comparing money.
        if (selected != items.length - 1) {
            price = Weapon.weaponPrice[selected];
        }
    }

    /** Load stat values of the shop weapon at index */
    public final void loadShopWeaponStats(int index) {
        // The back entry has no stats, so the previous values stay. refreshInfo passes selected,
        // so index and the selected used below hold the same value.
        if (index == items.length - 1) return;
        weaponStatValues = new String[3];
        weaponStatValues[0] = Integer.toString(Weapon.damageOf(selected + 3));
        weaponStatValues[1] = Weapon.rangeLabel(Weapon.rangeOf(selected + 3));
        weaponStatValues[2] = Weapon.speedLabel(Weapon.reloadOf(selected + 3));
    }
}
