/*
 * Acts as the MIDlet entry point and holds the game's global state. The constructor loads
 * localized texts, builds every menu, help and info string array from them, and fills a fixed
 * table of 100 pseudo-random numbers. startApp creates the single GameCanvas, and pauseApp stops a
 * running game and returns to a menu. The static helpers serve the rest of the game: nextInt steps
 * through the random table, loadImageRes unpacks a bundled image resource, and the sound methods
 * share one music player and three effect players, where starting an effect closes the music.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class LandOnFire extends MIDlet {
    /**
     * Created only once, in startApp; while it is non-null, a later startApp call (for example on
     * resume) returns without building a second canvas.
     */
    public static GameCanvas Menu;//Объект меню
    /**
     * Set in startApp; loadImageRes and the sound methods open resources through its class, so
     * they need startApp to have run first.
     */
    public static LandOnFire Instance;
    public static Random Rnd;
    /**
     * Position of the next nextInt read in MasRnd; nextInt wraps it back to 0 when it reaches the
     * table length.
     */
    public static int CurRnd;
    public static short[] MasRnd;
    public static final long SHOW_LOGO_TIME = 2000;
    public static Image ImgFont;
    public static String MenuMain[];
    public static String MenuMainResume[];
    public static String MenuOption[];
    public static String MenuHelp[];
    public static String MenuRecords[];
    public static String Info[];//Массив информации
    public static String Help[];//Массив помощи
    /**
     * These equal the MIDP Graphics anchor sums: TOP|LEFT = 16+4 = 20, HCENTER|VCENTER = 1+2 = 3,
     * TOP|RIGHT = 16+8 = 24.
     */
    public static final int LEFTTOP = 20;
    public static final int HCENTERVCENTER = 3;
    public static final int RIGHTTOP = 24;
    public static TextResources Localization;
    public static final String StrImageFolder = "/176/";
    public static final int SCREEN_W = 176;
    public static final int SCREEN_H = 208;
    public static final int PICT_W = 176;
    public static final int PICT_H = 208;
    public static final int TILE_X = 9;
    public static final int TILE_Y = 10;
    // >> MIDI SOUND
    private static Player musicPlayer = null;
    private static Player sound0Player = null;
    private static Player sound1Player = null;
    private static Player sound2Player = null;
    // << MIDI SOUND
    
    public LandOnFire() {
        // Texts must be loaded before the menu arrays below, because they read ids 10 to 43 from
        // it.
        Localization = new TextResources();
        Localization.loadTexts();
        Rnd = new Random();
        MasRnd = new short[100];
        for (int i = 0; i < MasRnd.length; i++) {
            // Entries stay within 0..32767, since callers take nextInt() % n as 0..n-1.
            MasRnd[i] = (short)abs(Rnd.nextInt() % 32768);
        }
        // From here on Rnd is null, so code that wants random values uses nextInt, whose sequence
        // repeats every 100 calls.
        Rnd = null;

        
        //Создание массивов сообщений
        MenuMain = new String[6];
        MenuMain[0] = Localization.getText(10);
        MenuMain[1] = Localization.getText(11);
        MenuMain[2] = Localization.getText(12);
        MenuMain[3] = Localization.getText(13);
        MenuMain[4] = Localization.getText(14);
        MenuMain[5] = Localization.getText(15);
        
        // Same items as MenuMain with text 16 put first, so each shared item sits one index later
        // than in MenuMain.
        MenuMainResume = new String[7];
        MenuMainResume[0] = Localization.getText(16);
        MenuMainResume[1] = Localization.getText(10);
        MenuMainResume[2] = Localization.getText(11);
        MenuMainResume[3] = Localization.getText(12);
        MenuMainResume[4] = Localization.getText(13);
        MenuMainResume[5] = Localization.getText(14);
        MenuMainResume[6] = Localization.getText(15);
        
        MenuOption = new String[3];
        MenuOption[0] = Localization.getText(17);
        MenuOption[1] = Localization.getText(18);
        MenuOption[2] = Localization.getText(20);
        
        MenuHelp = new String[1];
        MenuHelp[0] = Localization.getText(20);
        
        MenuRecords = new String[1];
        MenuRecords[0] = Localization.getText(20);
        
        // Texts 42 and 43 are placed before 24, so the array order decides the order of the help
        // entries, not the text id.
        Help = new String[6];
        Help[0] = Localization.getText(21);
        Help[1] = Localization.getText(22);
        Help[2] = Localization.getText(23);
        Help[3] = Localization.getText(42);
        Help[4] = Localization.getText(43);
        Help[5] = Localization.getText(24);
        
        Info = new String[6];
        Info[0] = Localization.getText(25);
        // A single space serves as a blank spacer line between the localized entries.
        Info[1] = " ";
        Info[2] = Localization.getText(26);
        Info[3] = "PIXEL WORKS";
        Info[4] = "wap.pixelworks.example";
        Info[5] = "(c) 2006";
    }
    /**
     * Wraps text at the full screen width of 176 pixels and passes the anchor through to
     * TextDrawer.
     */
    public static void drawStringImage(Graphics graphics, String text, int x, int y, int align) {
        TextDrawer.drawWrapped(graphics, text,
                x, y,
                SCREEN_W, align,
                101);
    }
    /**
     * Menu doubles as the started flag, so the canvas and Instance are set up once per process.
     */
    public void startApp() {
        if(Menu != null) {
            return;
        }
        else {
            Instance = this;
            Menu = new GameCanvas();
            Display.getDisplay(this).setCurrent(Menu);
            return;
        }
    }
    
    public void pauseApp() {
        // Pausing while no game is running (for example in a menu) changes nothing.
        if(!GameThread.running) {
            return;
        }
        GameThread.running = false;
        GameCanvas.gameState.unloadAssets();
        
        try {
            // If loading fails, menuImage keeps its previous value.
            GameCanvas.menuImage = Image.createImage("/"+SCREEN_W+"/s");
        }
        catch(Exception ex) {
        }
        
        Menu.showResumeMenu();
        // A dead player has nothing to resume, so the resume menu just set up is replaced by the
        // main menu.
        if(GameThread.player != null && GameThread.player.health <= 0) {
            Menu.showMainMenu();
        }
        
        // Both flags are set before refresh so the repaint it triggers draws the menu state.
        GameCanvas.needsClear = true;
        GameCanvas.inMenu = true;
        // Closes any music player and starts the track again from its beginning.
        LandOnFire.ReplayMusic();
        Menu.refresh();
        return;
    }
    
    public void destroyApp(boolean unconditional) {
    }
    
    //Функция возвращ. модуль числа
    public static int abs(int value) {
        if(value < 0) {
            return -value;
        }
        return value;
    }
    
    /**
     * Returns the squared length without a root, so compare it with squared distances; e.g.
     * distanceSquared(3, 4) = 25.
     */
    public static  int distanceSquared(int v1, int v2) {
        return v1 * v1 + v2 * v2;
    }
    
    //Следующее число из заранее созданной таблицы случайных чисел
    public static int nextInt() {
        if(LandOnFire.CurRnd == LandOnFire.MasRnd.length) {
            LandOnFire.CurRnd = 0;
        }
        
        int value = LandOnFire.MasRnd[LandOnFire.CurRnd];
        ++LandOnFire.CurRnd;
        return value;
    }
    
    //Ресурс: число картинок, их размеры, затем данные картинок
    public static void loadImageRes(Image[] imgArr, boolean[] needLoad, String path) {
        DataInputStream istream = new DataInputStream(LandOnFire.Instance.getClass().getResourceAsStream(path));
        try {
            int nImg = istream.readInt();
            int[] imgSizes = new int[nImg];
            for(int i = 0; i < nImg; ++i) {
                imgSizes[i] = istream.readInt();
            }
            
            for(int i = 0; i < nImg; ++i) {
                if(needLoad[i]) {
                    imgArr[i] = LandOnFire.readImage(istream, imgSizes[i]);
                }
                else {
                    istream.skipBytes(imgSizes[i]);
                    imgArr[i] = null;
                }
            }
            istream.close();
        }
        catch(Exception ex) {
            ex.printStackTrace();
            try {
                istream.close();
            }
            catch(Exception closeEx) {
            }
        }
    }
    
    /**
     * Read errors are ignored here; blobs of 10 bytes or fewer return null without decoding, and a
     * decoding exception from createImage propagates to loadImageRes's handler.
     */
    private static Image readImage(DataInputStream stream, int size) {
        byte[] imgArr = new byte[size];
        try {
            stream.readFully(imgArr);
        }
        catch(Exception ex) {
        }
        
        if(size > 10) {
            return Image.createImage(imgArr, 0, size);
        }
        return null;
    }
    
    /**
     * Does nothing with sound off; otherwise opens a new player for the track each call and starts
     * it, with any error silently ending the call.
     */
    public static void PlayMusic() {
        if(!GameCanvas.soundOn)
            return;
        try {
            LandOnFire.musicPlayer = Manager.createPlayer(LandOnFire.Instance.getClass().getResourceAsStream("/midi/x.mid"), "audio/midi");
            // Start only if it is not already playing.
            if(LandOnFire.musicPlayer.getState() != Player.STARTED) {
                LandOnFire.musicPlayer.start();
            }
            return;
        }
        catch(Exception ex) {
            return;
        }
    }
    
    /**
     * Creates each effect player only while its slot is null; an exception stops at that player,
     * and PlaySound later creates any still-missing one on demand.
     */
    public static void LoadSound() {
        if(!GameCanvas.soundOn)
            return;
        try {
            if(LandOnFire.sound0Player == null) {
                LandOnFire.sound0Player = Manager.createPlayer(LandOnFire.Instance.getClass().getResourceAsStream("/midi/x0.mid"), "audio/midi");
            }
            if(LandOnFire.sound1Player == null) {
                LandOnFire.sound1Player = Manager.createPlayer(LandOnFire.Instance.getClass().getResourceAsStream("/midi/x1.mid"), "audio/midi");
            }
            if(LandOnFire.sound2Player == null) {
                LandOnFire.sound2Player = Manager.createPlayer(LandOnFire.Instance.getClass().getResourceAsStream("/midi/x2.mid"), "audio/midi");
            }
            return;
        }
        catch(Exception ex) {
            return;
        }
    }
    
    //Воспроизведение музыки
    public static void PlaySound(int sound) {
        if(!GameCanvas.soundOn)
            return;
        try {
            if(LandOnFire.musicPlayer != null) {
                LandOnFire.musicPlayer.stop();
                LandOnFire.musicPlayer.deallocate();
                LandOnFire.musicPlayer.close();
                LandOnFire.musicPlayer = null;
            }
            
            if(sound == 0) {
                if(LandOnFire.sound0Player == null) {
                    LandOnFire.sound0Player = Manager.createPlayer(LandOnFire.Instance.getClass().getResourceAsStream("/midi/x0.mid"), "audio/midi");
                }
                if(LandOnFire.sound1Player != null) {
                    LandOnFire.sound1Player.stop();
                }
                if(LandOnFire.sound2Player != null) {
                    LandOnFire.sound2Player.stop();
                }
                if(LandOnFire.sound0Player.getState() != Player.STARTED) {
                    LandOnFire.sound0Player.start();
                }
                
            }
            if(sound == 1) {
                if(LandOnFire.sound1Player == null) {
                    LandOnFire.sound1Player = Manager.createPlayer(LandOnFire.Instance.getClass().getResourceAsStream("/midi/x1.mid"), "audio/midi");
                }
                if(LandOnFire.sound0Player != null) {
                    LandOnFire.sound0Player.stop();
                }
                if(LandOnFire.sound2Player != null) {
                    LandOnFire.sound2Player.stop();
                }
                if(LandOnFire.sound1Player.getState() != Player.STARTED) {
                    LandOnFire.sound1Player.start();
                }
            }
            
            if(sound == 2) {
                if(LandOnFire.sound2Player == null) {
                    LandOnFire.sound2Player = Manager.createPlayer(LandOnFire.Instance.getClass().getResourceAsStream("/midi/x2.mid"), "audio/midi");
                }
                if(LandOnFire.sound0Player != null) {
                    LandOnFire.sound0Player.stop();
                }
                if(LandOnFire.sound1Player != null) {
                    LandOnFire.sound1Player.stop();
                }
                if(LandOnFire.sound2Player.getState() != Player.STARTED) {
                    LandOnFire.sound2Player.start();
                }
            }
            
            return;
        }
        catch(Exception ex) {
            return;
        }
    }
    
    //Остановка музыки
    public static void StopMusic() {
        try {
            if(LandOnFire.musicPlayer != null) {
                LandOnFire.musicPlayer.stop();
                LandOnFire.musicPlayer.deallocate();
                LandOnFire.musicPlayer.close();
                LandOnFire.musicPlayer = null;
            }
            return;
        }
        catch(Exception ex) {
            return;
        }
    }
    
    //Перезапуск музыки
    public static void ReplayMusic() {
        LandOnFire.StopMusic();
        LandOnFire.PlayMusic();
    }
}
