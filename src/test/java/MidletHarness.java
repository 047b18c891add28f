import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs ShootEmUpMidlet in MicroEmulator's headless launcher, in this JVM and on the system
 * class loader, so that a test reads the game's public static state. The MIDlet's properties
 * come from the built jar's manifest and its record stores are files (under the test JVM's
 * user.home), so a high score outlives a restart. Keys go in through the game's canvas and
 * are held past one frame: the game polls them every 100 ms.
 */
public class MidletHarness
{
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    private static MIDlet midlet;

    /** The running MIDlet, started once for all tests. */
    public static synchronized MIDlet midlet()
    {
        if (midlet == null)
            start();
        return midlet;
    }

    /** The built jar's manifest. */
    private static Manifest jarManifest()
    {
        try (JarFile jar = new JarFile(System.getProperty("midlet.jar")))
        {
            return jar.getManifest();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** The MIDlet attributes of the built jar's manifest. */
    public static java.util.jar.Attributes manifest()
    {
        return jarManifest().getMainAttributes();
    }

    private static void start()
    {
        try
        {
            File jad = File.createTempFile("shootemup", ".jad");
            jad.deleteOnExit();
            try (OutputStream out = new FileOutputStream(jad))
            {
                jarManifest().write(out);
            }
            ShootEmUpMidlet.screenState = 0;
            Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                "ShootEmUpMidlet", "--propertiesjad", jad.getPath()});
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("the title menu", () -> ShootEmUpMidlet.screenState == 2);
    }

    /** Chooses Exit on the menu and waits until the host has destroyed the MIDlet. */
    public static synchronized void exit()
    {
        toMenu();
        select(4);
        fire();
        waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        midlet = null;
    }

    /** Exits and starts the MIDlet again. */
    public static synchronized void restart()
    {
        exit();
        start();
    }

    public static ShootEmUpMidlet.GameScreen screen()
    {
        midlet();
        return ShootEmUpMidlet.gameScreen;
    }

    public static int key(int gameAction)
    {
        return screen().getKeyCode(gameAction);
    }

    /** Presses and releases each key, held over a few frames. */
    public static void press(int... keyCodes)
    {
        for (int code : keyCodes)
        {
            screen().keyPressed(code);
            sleep(250);
            screen().keyReleased(code);
            sleep(150);
        }
    }

    public static void fire()
    {
        press(key(Canvas.FIRE));
    }

    public interface Condition
    {
        boolean holds();
    }

    /** Polls the condition every 5 ms, for 40 s at most. */
    public static void waitFor(String what, Condition condition)
    {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(5);
        }
    }

    /** Waits until the game loop has run n more frames. */
    public static void frames(int n)
    {
        for (int i = 0; i < n; i++)
        {
            long last = ShootEmUpMidlet.lastFrameMillis;
            waitFor("a frame", () -> ShootEmUpMidlet.lastFrameMillis != last);
        }
    }

    /** Brings the game back to the title menu, first item, music on, code off. */
    public static void toMenu()
    {
        midlet();
        if (ShootEmUpMidlet.screenState == 3 || ShootEmUpMidlet.screenState == 5)
            fire();
        if (ShootEmUpMidlet.screenState == 4)
        {
            if (screen().leftCommand != ShootEmUpMidlet.resumeCommand)
            {
                ShootEmUpMidlet.commandDelay = 0;
                press(LEFT_SOFT);
            }
            press(RIGHT_SOFT);
        }
        waitFor("the title menu", () -> ShootEmUpMidlet.screenState == 2);
        ShootEmUpMidlet.difficulty = 0;
        screen().unlocked = false;
        select(0);
    }

    /** Moves the menu to the given item with the right key. */
    public static void select(int item)
    {
        while (ShootEmUpMidlet.menuSelection != item)
            press(key(Canvas.RIGHT));
    }

    /** Chooses Start and waits for the stage intro. */
    public static void startGame()
    {
        toMenu();
        fire();
        waitFor("the stage intro", () -> ShootEmUpMidlet.screenState == 4
            && ShootEmUpMidlet.stagePhase == 1 && ShootEmUpMidlet.stageSubPhase == 1);
    }

    /** Starts a game and waits until the plane is under the player's control. */
    public static void play()
    {
        startGame();
        waitFor("play", () -> ShootEmUpMidlet.stagePhase == 2 && ShootEmUpMidlet.playerPhase == 0
            && ShootEmUpMidlet.playerState == 1);
    }

    /**
     * Holds the stage between two frames, clears it of enemies, bullets and shots, stops the
     * waves, runs the setup and lets the game go on.
     */
    public static void quietly(Runnable setup)
    {
        ShootEmUpMidlet.pauseState = 1;
        frames(2);
        for (int i = 8; i >= 0; i--)
        {
            ShootEmUpMidlet.enemyActive[i] = 0;
            ShootEmUpMidlet.enemyBulletActive[i] = 0;
            ShootEmUpMidlet.playerShotActive[i] = 0;
        }
        ShootEmUpMidlet.activeEnemies = 0;
        ShootEmUpMidlet.activeEnemyBullets = 0;
        ShootEmUpMidlet.playerShots = 0;
        ShootEmUpMidlet.secondaryShots = 0;
        ShootEmUpMidlet.bonusActive = 0;
        ShootEmUpMidlet.stageBannerActive = 0;
        ShootEmUpMidlet.dashActive = 0;
        ShootEmUpMidlet.patternState = 5;
        setup.run();
        ShootEmUpMidlet.pauseState = 0;
    }

    /** Puts a large plane (one hit, given points) at x, y in slot 0. */
    public static void placeEnemy(int x, int y, int points)
    {
        ShootEmUpMidlet.enemyKind[0] = 3;
        ShootEmUpMidlet.enemySubState[0] = 1;
        ShootEmUpMidlet.enemyHitTimer[0] = 0;
        ShootEmUpMidlet.enemyTimer[0] = 1000;
        ShootEmUpMidlet.enemyWidth[0] = 11;
        ShootEmUpMidlet.enemyHeight[0] = 10;
        ShootEmUpMidlet.enemyHitPoints[0] = 1;
        ShootEmUpMidlet.enemyScore[0] = points;
        ShootEmUpMidlet.enemyX[0].value = x << 16;
        ShootEmUpMidlet.enemyY[0].value = y << 16;
        ShootEmUpMidlet.enemyActive[0] = 1;
        ShootEmUpMidlet.activeEnemies = 1;
    }

    /** Puts a player's shot at x, y in slot 0. */
    public static void placeShot(int x, int y)
    {
        ShootEmUpMidlet.playerShotType[0] = 43;
        ShootEmUpMidlet.playerShotOwner[0] = 0;
        ShootEmUpMidlet.playerShotW[0] = 8;
        ShootEmUpMidlet.playerShotH[0] = 6;
        ShootEmUpMidlet.playerShotX[0].value = x << 16;
        ShootEmUpMidlet.playerShotY[0].value = y << 16;
        ShootEmUpMidlet.playerShotActive[0] = 1;
        ShootEmUpMidlet.playerShots = 1;
    }

    /** Puts a standing enemy bullet on the plane. */
    public static void bulletOnPlayer()
    {
        ShootEmUpMidlet.enemyBulletX[0].value = ShootEmUpMidlet.playerX.value + (6 << 16);
        ShootEmUpMidlet.enemyBulletY[0].value = ShootEmUpMidlet.playerY.value + (4 << 16);
        ShootEmUpMidlet.enemyBulletVelX[0] = 0;
        ShootEmUpMidlet.enemyBulletVelY[0] = 0;
        ShootEmUpMidlet.enemyBulletActive[0] = 1;
        ShootEmUpMidlet.activeEnemyBullets = 1;
    }

    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }
}
