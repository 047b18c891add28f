/*
 * Drives the running game through MidletHarness by keys, then reads and sometimes writes
 * ShootEmUpMidlet's public static state to check menus, play, pause, scoring, lives, stage clear,
 * bonuses, sound and the high score's record store. All tests share one MIDlet, and each first
 * returns to the title menu, item 0 and code off. The screenState values used are 2 menu, 3 help,
 * 4 game and 5 about. The stagePhase values used are 1 intro, 2 play, 3 tally and 4 game over.
 * quietly clears the stage and stops waves, so a test can place an enemy, shot or bullet and see
 * only its effect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The jobs of ShootEmUpMidlet, run in MicroEmulator, and the game rules they rest on. */
public class ShootEmUpMidletTest
{
    /**
     * Fetched again before each test, since exit and restart make a new canvas.
     */
    private ShootEmUpMidlet.GameScreen screen;

    @Before
    public void atTheMenu()
    {
        MidletHarness.toMenu();
        screen = MidletHarness.screen();
    }

    @Test
    public void startLoadsTheTilesAndShowsTheTitleMenu()
    {
        assertEquals(2, ShootEmUpMidlet.screenState);
        // 174 tiles must all load, and images[0] must be the same object as tiles[0].
        assertEquals(174, screen.tiles.length);
        for (int i = 0; i < screen.tiles.length; i++)
            assertNotNull("tile " + i, screen.tiles[i]);
        assertSame(screen.tiles[0], ShootEmUpMidlet.images[0]);
        assertSame(screen, screen.commandListener);
    }

    @Test
    public void menuCyclesItsFiveItems()
    {
        // The menu wraps both ways: five right presses give 1, 2, 3, 4, 0, and left from 0 gives
        // 4.
        int right = MidletHarness.key(Canvas.RIGHT);
        for (int item = 1; item <= 5; item++)
        {
            MidletHarness.press(right);
            assertEquals(item % 5, ShootEmUpMidlet.menuSelection);
        }
        MidletHarness.press(MidletHarness.key(Canvas.LEFT));
        assertEquals(4, ShootEmUpMidlet.menuSelection);
    }

    @Test
    public void soundItemCyclesMusicOffEffects()
    {
        // Each fire on item 1 steps difficulty 0, 2, 1 and back to 0; playersFollowTheSoundSetting
        // shows that music stays off at 2.
        MidletHarness.select(1);
        MidletHarness.fire();
        assertEquals(2, ShootEmUpMidlet.difficulty);
        MidletHarness.fire();
        assertEquals(1, ShootEmUpMidlet.difficulty);
        MidletHarness.fire();
        assertEquals(0, ShootEmUpMidlet.difficulty);
    }

    @Test
    public void helpShowsAndGoesBack()
    {
        MidletHarness.select(2);
        MidletHarness.fire();
        assertEquals(3, ShootEmUpMidlet.screenState);
        assertSame(ShootEmUpMidlet.exitCommand, screen.rightCommand);
        MidletHarness.press(MidletHarness.LEFT_SOFT);
        assertEquals(2, ShootEmUpMidlet.screenState);
        assertNull(screen.rightCommand);
    }

    @Test
    public void aboutShowsTheManifestVersion()
    {
        // Key t.33 of the strings bundle must name the app property that holds the manifest's
        // MIDlet-Version.
        MidletHarness.select(3);
        MidletHarness.fire();
        assertEquals(5, ShootEmUpMidlet.screenState);
        String version = MidletHarness.midlet().getAppProperty(ShootEmUpMidlet.strings.getString("t.33"));
        assertEquals(MidletHarness.manifest().getValue("MIDlet-Version"), version);
        MidletHarness.fire();
        assertEquals(2, ShootEmUpMidlet.screenState);
    }

    @Test
    public void exitHasTheHostDestroyTheMidlet()
    {
        // After exit, midlet() starts a fresh MIDlet, which must reach the title menu again.
        MidletHarness.exit();
        MidletHarness.midlet();
        assertEquals(2, ShootEmUpMidlet.screenState);

        /* The new canvas draws the sea through the scroll buffer the first one made */
        MidletHarness.play();
        MidletHarness.frames(2);
        int[] sea = new int[1];
        int[] shown = new int[1];
        // One-element arrays read a single pixel, at 1,1 of the tile and at 1,1 inside the screen
        // buffer's offset.
        MidletHarness.screen().tiles[51].getRGB(sea, 0, 1, 0, 0, 1, 1);
        BufferedCanvas.screenBuffer.getRGB(shown, 0, 1, BufferedCanvas.offsetX + 1, BufferedCanvas.offsetY + 1, 1, 1);
        assertEquals(sea[0], shown[0]);
    }

    @Test
    public void playMovesFiresScoresAndLoops()
    {
        MidletHarness.play();
        // Waits for a spawn so waves are running before quietly stops them and clears the stage.
        MidletHarness.waitFor("the first wave", () -> ShootEmUpMidlet.enemiesSpawned > 0);
        MidletHarness.quietly(() -> {});
        int x = ShootEmUpMidlet.playerX.intValue();
        // press holds the key for 250 ms, about two polls at 100 ms each.
        MidletHarness.press(MidletHarness.key(Canvas.RIGHT));
        assertTrue(ShootEmUpMidlet.playerX.intValue() > x);

        int score = ShootEmUpMidlet.score;
        int killed = ShootEmUpMidlet.enemiesKilled;
        // The enemy sits 40 px above the plane and 2 px right; one FIRE must kill it and add its
        // 100 points.
        MidletHarness.quietly(() -> MidletHarness.placeEnemy(ShootEmUpMidlet.playerX.intValue() + 2,
            ShootEmUpMidlet.playerY.intValue() - 40, 100));
        MidletHarness.press(MidletHarness.key(Canvas.FIRE));
        MidletHarness.waitFor("the hit", () -> ShootEmUpMidlet.enemyActive[0] == 0);
        assertEquals(killed + 1, ShootEmUpMidlet.enemiesKilled);
        assertEquals(score + 100, ShootEmUpMidlet.score);

        int bombs = ShootEmUpMidlet.bombs;
        // The 0 key's code bit 0x20 uses one bomb and starts the dash.
        MidletHarness.press(Canvas.KEY_NUM0);
        assertEquals(bombs - 1, ShootEmUpMidlet.bombs);
        assertEquals(1, ShootEmUpMidlet.dashActive);
    }

    @Test
    public void pauseResumesAndQuitsToTheMenu()
    {
        MidletHarness.play();
        MidletHarness.press(MidletHarness.LEFT_SOFT);
        assertEquals(1, ShootEmUpMidlet.pauseState);
        assertSame(ShootEmUpMidlet.resumeCommand, screen.leftCommand);
        assertSame(ShootEmUpMidlet.exitCommand, screen.rightCommand);
        int scroll = ShootEmUpMidlet.scrollOffset;
        MidletHarness.frames(3);
        // Three frames with no scroll show the pause stops the stage.
        assertEquals(scroll, ShootEmUpMidlet.scrollOffset);

        // Soft keys run no command until commandDelay has counted down to 0.
        MidletHarness.waitFor("the command delay", () -> ShootEmUpMidlet.commandDelay == 0);
        /* Held past the command delay, the key resumes once: its release runs no command */
        screen.keyPressed(MidletHarness.LEFT_SOFT);
        MidletHarness.frames(7);
        screen.keyReleased(MidletHarness.LEFT_SOFT);
        MidletHarness.frames(1);
        assertEquals(0, ShootEmUpMidlet.pauseState);
        assertSame(ShootEmUpMidlet.startCommand, screen.leftCommand);
        assertNull(screen.rightCommand);

        // hideNotify pauses just as the soft key does, and the right soft key (exitCommand) then
        // leaves to the menu.
        screen.hideNotify();
        assertEquals(1, ShootEmUpMidlet.pauseState);
        MidletHarness.press(MidletHarness.RIGHT_SOFT);
        assertEquals(2, ShootEmUpMidlet.screenState);
    }

    @Test
    public void gameOverKeepsABetterHighScoreOverARestart()
    {
        MidletHarness.play();
        // Adding 1230 makes the score beat any stored high score, so it must replace it.
        int best = ShootEmUpMidlet.highScore + 1230;
        MidletHarness.quietly(() -> {
            ShootEmUpMidlet.score = best;
            ShootEmUpMidlet.lives = 0;
            MidletHarness.bulletOnPlayer();
        });
        MidletHarness.waitFor("game over", () -> ShootEmUpMidlet.stagePhase == 4 && ShootEmUpMidlet.stageSubPhase > 0);
        assertEquals(best, ShootEmUpMidlet.highScore);
        MidletHarness.waitFor("the menu", () -> ShootEmUpMidlet.screenState == 2);

        // Zeroing the in-memory value makes the check after restart prove the score came back from
        // the record store.
        ShootEmUpMidlet.highScore = 0;
        MidletHarness.restart();
        assertEquals(best, ShootEmUpMidlet.highScore);
    }

    @Test
    public void secretCodeGivesUnlimitedLives()
    {
        MidletHarness.press(Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM0,
            Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_POUND);
        assertTrue(screen.unlocked);

        MidletHarness.startGame();
        // startGame goes through toMenu, which clears unlocked, so the code is set again by hand.
        screen.unlocked = true;
        MidletHarness.waitFor("play", () -> ShootEmUpMidlet.stagePhase == 2 && ShootEmUpMidlet.playerPhase == 0);
        int lives = ShootEmUpMidlet.lives;
        MidletHarness.quietly(MidletHarness::bulletOnPlayer);
        // playerState -1 marks the hit; with the code on, lives must stay the same.
        MidletHarness.waitFor("the hit", () -> ShootEmUpMidlet.playerState == -1);
        assertEquals(lives, ShootEmUpMidlet.lives);
    }

    @Test
    public void playersFollowTheSoundSetting()
    {
        for (int i = 0; i < 8; i++)
            assertNotNull("player " + i, ShootEmUpMidlet.players[i]);
        MidletHarness.startGame();
        // Music is player 0; it must start with a game and stop at the menu.
        MidletHarness.waitFor("the music", () -> ShootEmUpMidlet.players[0].getState() == Player.STARTED);

        MidletHarness.toMenu();
        assertNotEquals(Player.STARTED, ShootEmUpMidlet.players[0].getState());
        // Item 1 fired once sets difficulty 2, so a new game started from item 0 must keep the
        // music off for ten frames.
        MidletHarness.select(1);
        MidletHarness.fire();
        MidletHarness.select(0);
        MidletHarness.fire();
        MidletHarness.frames(10);
        assertNotEquals(Player.STARTED, ShootEmUpMidlet.players[0].getState());
    }

    @Test
    public void stringsComeFromTheBundle()
    {
        assertEquals(ShootEmUpMidlet.strings.getString("t.9"), ShootEmUpMidlet.startCommand.getLabel());
        assertEquals(MidletHarness.manifest().getValue("MIDlet-Name"), ShootEmUpMidlet.strings.getString("t.31"));
        // Missing bundle keys give the same "null: " answer IniLoaderTest expects.
        assertEquals("null: t.99", ShootEmUpMidlet.strings.getString("t.99"));
    }

    @Test
    public void extraLivesAt8000And20000AndTheScoreCap()
    {
        MidletHarness.startGame();
        // bonusLevel is reset so both thresholds count from the start.
        ShootEmUpMidlet.bonusLevel = 0;
        int lives = ShootEmUpMidlet.lives;
        // Each case holds the score before, the score after the kill and the lives expected. 7990
        // to 8000 only reaches 8000 and gives no life, and 7990 to 8010 gives one. 19990 to 20010
        // brings the total to two, and 9999990 to 9999999 adds none.
        int[][] cases = {{7990, 8000, lives}, {7990, 8010, lives + 1}, {19990, 20010, lives + 2},
            {9999990, 9999999, lives + 2}};
        for (int[] c : cases)
        {
            MidletHarness.quietly(() -> {
                ShootEmUpMidlet.score = c[0];
                MidletHarness.placeEnemy(20, 60, c[1] - c[0]);
                // The shot is put on the enemy so the hit comes on the next frame.
                MidletHarness.placeShot(20, 60);
            });
            MidletHarness.waitFor("the hit", () -> ShootEmUpMidlet.enemyActive[0] == 0);
            assertEquals(c[1], ShootEmUpMidlet.score);
            assertEquals(c[2], ShootEmUpMidlet.lives);
        }
    }

    @Test
    public void aHitCostsALifeAndThePlaneComesBack()
    {
        MidletHarness.play();
        int lives = ShootEmUpMidlet.lives;
        MidletHarness.quietly(MidletHarness::bulletOnPlayer);
        MidletHarness.waitFor("the hit", () -> ShootEmUpMidlet.playerState == -1);
        assertEquals(lives - 1, ShootEmUpMidlet.lives);
        // After the hit the plane must return to state 1 with playerPhase 0.
        MidletHarness.waitFor("the new plane", () -> ShootEmUpMidlet.playerState == 1);
        assertEquals(0, ShootEmUpMidlet.playerPhase);
    }

    @Test
    public void stageClearAddsTheBonusAndGoesOnToTheNextStage()
    {
        MidletHarness.play();
        int wave = ShootEmUpMidlet.waveIndex;
        MidletHarness.quietly(() -> {
            ShootEmUpMidlet.score = 0;
            ShootEmUpMidlet.lives = 2;
            ShootEmUpMidlet.bombs = 3;
            ShootEmUpMidlet.enemiesSpawned = 20;
            ShootEmUpMidlet.enemiesKilled = 19;
            // patternState 4 with 19 of 20 killed makes the stage end and tally.
            ShootEmUpMidlet.patternState = 4;
        });
        MidletHarness.waitFor("the tally", () -> ShootEmUpMidlet.stagePhase == 3 && ShootEmUpMidlet.stageSubPhase > 0);
        assertEquals(2000, ShootEmUpMidlet.stageBonus);
        // The expected score is the 2000 bonus plus 200 and 300, numbers that match the two lives
        // and three bombs set above.
        assertEquals(2000 + 200 + 300, ShootEmUpMidlet.score);
        assertEquals(wave + 1, ShootEmUpMidlet.waveIndex);

        MidletHarness.waitFor("the next stage", () -> ShootEmUpMidlet.stagePhase == 2 && ShootEmUpMidlet.playerPhase == 0);
        // The next stage starts with one bomb more than the three set above.
        assertEquals(4, ShootEmUpMidlet.bombs);
    }

    @Test
    public void aShotDownFormationLeavesABonusThatWorksByType()
    {
        MidletHarness.play();
        for (int type = 0; type < 4; type++)
        {
            // The loop variable changes, so the lambdas capture this copy.
            int t = type;
            MidletHarness.quietly(() -> {
                MidletHarness.placeEnemy(20, 60, 20);
                // Kind 5 with bossHits 1 dies to one shot and must drop bonus frame 45 plus its
                // variant.
                ShootEmUpMidlet.enemyKind[0] = 5;
                ShootEmUpMidlet.enemyVariant[0] = t;
                ShootEmUpMidlet.bossHits = 1;
                MidletHarness.placeShot(20, 60);
            });
            MidletHarness.waitFor("the bonus", () -> ShootEmUpMidlet.bonusActive == 1);
            assertEquals(45 + type, ShootEmUpMidlet.bonusFrame);

            int score = ShootEmUpMidlet.score;
            MidletHarness.quietly(() -> {
                // The enemy at 100, 20 lets type 2's pick-up show up as that enemy removed.
                MidletHarness.placeEnemy(100, 20, 10);
                ShootEmUpMidlet.bonusActive = 1;
                ShootEmUpMidlet.bonusX = ShootEmUpMidlet.playerX.intValue();
                ShootEmUpMidlet.bonusY = ShootEmUpMidlet.playerY.intValue();
            });
            MidletHarness.waitFor("the pick-up", () -> ShootEmUpMidlet.bonusActive == 0);
            if (type == 0)
                assertEquals(1, ShootEmUpMidlet.bonusWeapon);
            if (type == 1)
                assertEquals(1, ShootEmUpMidlet.sideGunActive[0] & ShootEmUpMidlet.sideGunActive[1]);
            if (type == 2)
                assertEquals(0, ShootEmUpMidlet.enemyActive[0]);
            if (type == 3)
                assertEquals(score + 500, ShootEmUpMidlet.score);
        }
    }
}
