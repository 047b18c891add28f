/*
 * Runs a vertically scrolling shooter on a MIDP canvas. The MIDlet keeps nearly all game state in
 * static fields and lookup tables, and the inner GameScreen thread advances that state in ticks at
 * least 100 ms apart. Each tick samples the keys, then drawScreen switches on screenState (menu,
 * two text pages, play). During play, updateStage steps through the stage phases, updateGame runs
 * every subsystem in a fixed order, and getBufferGraphics draws background, sprites, HUD and text
 * before repainting. Enemies, shots, bullets, effects and side guns live in fixed-size parallel
 * arrays whose active flags must stay in step with their counters, and each sound has its own
 * MMAPI Player.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Holds the static game state shared with GameScreen, plus per-instance sound-slot arrays that
 * GameScreen reaches through the static accessors below.
 */
public class ShootEmUpMidlet extends MIDlet
{
  public String message = "";

  /**
   * True while the game thread reads images; while it is true, paint draws the loading text and
   * pauseGame ignores pause requests.
   */
  public boolean loading = true;

  /**
   * String table read from /data/bundle.txt in the GameScreen constructor. The command labels and
   * every menu, help and info line look up keys in it, so it must load before any of them is
   * built.
   */
  public static IniLoader strings;

  /**
   * Tells the first startApp call, which shows the canvas, apart from later calls made on resume.
   */
  private boolean started = false;

  public static int spawnTimer = 0;

  /**
   * Highlighted menu item, 0 to 4. Left and right wrap it at both ends, and fire acts on it in
   * drawScreen case 2.
   */
  public static int menuSelection;

  public static int stageIndex;

  public static int tickAccumulator = 0;

  public static Display display;

  /**
   * Built in the MIDlet constructor. Its own constructor sets up every pool and starts the game
   * thread, so static state exists before startApp first shows it.
   */
  public static GameScreen gameScreen;

  /**
   * Playfield size, copied from the canvas panel size. It is used for clamping, spawning and
   * off-screen tests, not for the full display.
   */
  public static int screenWidth;

  public static int screenHeight;

  public static int canvasWidth;

  public static int canvasHeight;

  /**
   * Full canvas size from getWidth and getHeight. It is used to clear the screen, centre menu text
   * and size the loading bar.
   */
  public static int displayWidth;

  public static int displayHeight;

  /**
   * Bit mask from pollKeys each tick. As the game code reads it: 0x1 up, 0x2 down, 0x4 left, 0x8
   * right, 0x10 fire or select, 0x20 dash; 0x40 and 0x80 also close the text pages.
   */
  public static int keysHeld;

  /**
   * Held mask from the previous tick, needed to find keys that have only just gone down.
   */
  public static int keysHeldPrev;

  /**
   * Held mask one tick old. Movement and autofire read this copy, so they act one tick after the
   * keys were sampled.
   */
  public static int keysPressedPrev;

  public static int keysPressed;

  /**
   * Mask of keys that went down on the previous tick. Despite the name it carries presses, not
   * releases; menus, dashing and fire presses read it.
   */
  public static int keysReleasedPrev;

  public static int keysReleased;

  /**
   * Shared generator. The run loop draws one value every tick on top of the draws made by spawning
   * and firing, so the sequence also depends on how many ticks have passed.
   */
  public static Random random;

  /**
   * Start time of the last processed tick. It starts at 0, so the first loop pass runs at once.
   */
  public static long lastFrameMillis;

  /**
   * The two title images, copied from tiles 0 and 1 once loading ends; paint centres them on the
   * menu.
   */
  public static Image[] images = new Image[2];

  /**
   * Menu option that the fire key cycles 0, 2, 1, 0. In this code it only affects sound: 0 plays
   * only sound 0 and services the sound slots, 1 plays every sound except 0 and 3, and 2 is silent
   * and skips the game-over jingle wait.
   */
  public static int difficulty;

  public static int musicCue = 0;

  /**
   * Indices into textLayouts. drawHud queues them and drawQueuedText draws and empties them during
   * the same redraw; drawHud adds at most one per frame, so three entries are enough.
   */
  public static int[] drawQueue = new int[3];

  public static int drawQueueCount = 0;

  /**
   * Buffer font, captured by the game thread after loading. paint uses it to centre menu text, and
   * it is set before drawScreen moves screenState past 1.
   */
  public static Font font;

  /**
   * Keeps the run loop going. While it is false, paint draws nothing but the optional exit text.
   */
  public boolean gameReady;

  public boolean exiting = false;

  /**
   * One Player per soundFiles entry, at the same index. An entry is null when creation failed or
   * after releasePlayer.
   */
  public static Player[] players;

  /**
   * MIDI resources under /sound/. The position of a file here is the sound number passed to
   * playSound, and loopCounts uses the same numbering.
   */
  public static final String[] soundFiles = {"19_01_bgm.mid","19_02_start.mid","19_03_over.mid","19_se_01_shot.mid","19_se_04_loop_the_loop.mid","19_se_02_blow_up.mid","19_se_03_shoot_down.mid","19_se_05_Power_Up.mid"};

  private static final int soundCount = soundFiles.length;

  /**
   * Loop counts applied by replaySound. -1 makes sound 0 loop without end, and isLoopingPlayer
   * uses it to pick the player to restart after the device becomes unavailable.
   */
  public static int[] loopCounts = {-1,1,1,1,1,1,1,1};

  private Player[] soundPlayers = new Player[8];

  /**
   * Ticks left during which the pause and resume commands are ignored. Each toggle sets it to 5,
   * and run decrements it once per tick.
   */
  public static int commandDelay = 0;

  /**
   * Shown during play; commandAction treats it as the pause command. While paused, the resume and
   * exit commands replace it.
   */
  public static Command startCommand;

  public static Command resumeCommand;

  public static Command exitCommand;

  /**
   * Four sound slots serviced by updateSounds. slotPending holds a requested value (-1 when there
   * is none), slotTimer steps a stop-then-play sequence, slotFinished marks a slot that has
   * already played, and slotSound keeps the last value taken from slotPending.
   */
  private boolean[] slotFinished = new boolean[4];

  private int[] slotSound = new int[4];

  private int[] slotTimer = new int[4];

  private int[] slotPending = new int[4];

  /**
   * Written as 0 or 1 with each request. Together with slotFinished, a non-zero value makes
   * updateSounds ignore a pending request.
   */
  private int[] slotState = new int[4];

  private int[] slotReserved = new int[4];

  private boolean gameStarted = false;

  /**
   * Reset to 0 on return to the menu. A non-zero value makes the game-over phase skip its jingle.
   */
  private int slotCounter = 0;

  /**
   * When non-zero, the next getBufferGraphics redraws the tiled scroll buffer and restarts
   * scrollOffset. It is set at stage start and on resume.
   */
  public static int backgroundDirty;

  /**
   * Grows by scrollSpeed on each update. Only its value mod 24 matters: it selects the blit offset
   * into the 24-pixel tile pattern.
   */
  public static int scrollOffset;

  /**
   * Pixels per tick by which the dropped bonus, timed effects, banner sprite and transition sprite
   * move down, matching the step of the background offset.
   */
  public static int scrollSpeed = 2;

  public static String currentText;

  public static FixedPoint scrollPos = new FixedPoint();

  /**
   * Tick counter. It drives odd/even blinking, every-other-tick steps and the autofire on every
   * fourth tick, and it is reset to 0 at each life and at game start.
   */
  public static int frameCount;

  /**
   * 1 waits for loading, 2 is the menu, 3 and 5 are text pages and 4 is play. drawScreen and paint
   * both switch on it.
   */
  public static int screenState;

  public static int screenSubState;

  /**
   * Play sequence inside screenState 4: 0 resets for a new game, 1 is the stage intro, 2 is play,
   * 3 is the stage-clear tally, 4 is game over, and any higher value returns to the menu.
   */
  public static int stagePhase;

  /**
   * Step within the current stagePhase; every change of stagePhase puts it back to 0.
   */
  public static int stageSubPhase;

  /**
   * Selects what drawHud overlays: 1 the wave number text, 3 the stage-clear tally, 0 and 2
   * nothing, and any other value the layout-2 text.
   */
  public static int spriteMode;

  /**
   * Countdown for stage phases. Each phase decrements it and then tests for exactly 0, so it must
   * be at least 1 before the countdown step starts.
   */
  public static int phaseTimer;

  /**
   * Counted per stage by both spawners. It divides enemiesKilled for the clear percentage in stage
   * phase 3 and in drawHud.
   */
  public static int enemiesSpawned;

  public static int enemiesKilled;

  /**
   * Bit i is set when side gun i flies off at the end of a wave. The next stage brings those guns
   * back and clears the mask.
   */
  public static int powerUpMask;

  /**
   * Number of extra-life score thresholds already passed (0, 1 or 2); addScore stops checking once
   * it reaches 2.
   */
  public static int bonusLevel;

  public static int stageBonus;

  /**
   * Selects an 11-entry row of waveTable. It advances after each clear and wraps from 7 back to 0,
   * and drawHud shows 8 minus it.
   */
  public static int waveIndex = 0;

  /**
   * Signal for updateStage: 1 during the intro, 2 once the script sees the wave cleared, 3 after
   * the last life is lost. Firing and dashing require 0.
   */
  public static int stageMode = 0;

  /**
   * Offset into paramTable[32..39], the chance out of 16 that an enemy's aimed shot is really
   * fired. Stage phase 2 sets it to 7 on every tick.
   */
  public static int beatIndex = 0;

  public static int highScore = 0;

  /**
   * addScore caps it at 9,999,999, which fits the seven digit places drawHud reserves.
   */
  public static int score = 0;

  /**
   * Kind-5 formation bookkeeping: bossActive blocks a new formation while one is flying, bossSide
   * mirrors its paths, and bossStartY is the height at which it enters from the side.
   */
  public static int bossActive = 0;

  public static int bossSide = 0;

  public static int bossStartY = 0;

  /**
   * Formation members still alive. It is decremented when a member is shot, rams, or leaves;
   * whichever decrement reaches 0 clears bossActive, but only the shot path drops the bonus.
   */
  public static int bossHits = 0;

  /**
   * 1 while a kind-4 enemy is alive, which halts updateStageScript until its death sequence ends.
   * 2 while that spawn waits for the banner sprite to go; 0 otherwise.
   */
  public static int bossMode = 0;

  /**
   * Counts of occupied slots. Spawners and fire limits compare them with the pool sizes (9, or 6
   * for effects), so any change to an active flag must adjust the matching counter.
   */
  public static int activeEnemies = 0;

  public static int activeEnemyBullets = 0;

  public static int activeEffects = 0;

  /**
   * Main-gun shots in flight (limit 6) and side-gun shots in flight (limit 3, or 6 with both guns
   * docked); both share the nine playerShot slots.
   */
  public static int playerShots = 0;

  public static int secondaryShots = 0;

  /**
   * updateStageScript state: 0 start, 1 reading waveTable, 2 reading patternTable, 3 spawning a
   * group, 4 waiting for the field to clear. 5 matches no case, so the script idles.
   */
  public static int patternState = 0;

  /**
   * Row of patternTable being read; patternType is the entry taken from that row, which is the
   * enemy kind to spawn.
   */
  public static int patternId = 0;

  public static int patternType = 0;

  /**
   * Ticks before the next waveTable read. patternPause counts ticks before the next patternTable
   * read, patternInterval ticks between spawns in a group, and patternRemaining the spawns left in
   * the group.
   */
  public static int patternDelay = 0;

  public static int patternPause = 0;

  public static int patternIndex = 0;

  public static int patternSub = 0;

  public static int patternRemaining = 0;

  public static int patternInterval = 0;

  /**
   * Non-zero while paused; updateStage then only redraws the frozen frame.
   */
  public static int pauseState = 0;

  /**
   * 1 playable, -1 respawning (blinking, cannot be hit and cannot fire), -2 during the scripted
   * intro and clear moves, 0 after the last life. Collision, pickup and fire checks test for
   * exactly 1.
   */
  public static int playerState = 0;

  /**
   * updatePlayer mode: 0 player control, 1 respawn rise, 2 stage-start launch, 3 stage-clear
   * docking. 4 matches no case, so the ship stays still after game over.
   */
  public static int playerPhase = 0;

  public static int playerSubPhase = 0;

  public static int phaseCounter = 0;

  /**
   * Per-tick movement in the same pixel << 16 units as positions; 196608 is 3 << 16, so the ship
   * moves 3 pixels per tick.
   */
  public static int velocityX = 0;

  public static int velocityY = 0;

  /**
   * Set by bonus type 0. It switches main shots to tile 44 with a 13x7 hit box, and resetGame
   * clears it with each life.
   */
  public static int bonusWeapon = 0;

  /**
   * Spare lives. It starts at 2 and gains one per score threshold while under 6; a death takes
   * one, and a result of -1 means game over.
   */
  public static int lives = 0;

  /**
   * Charges for the dash on key 0x20. Each dash costs one, a stage clear adds one up to 5, and
   * resetGame sets 3 with each life; they are also drawn as icons and scored at 100 each.
   */
  public static int bombs = 0;

  /**
   * While non-zero the ship skips every collision and pickup test and cannot fire.
   */
  public static int dashActive = 0;

  /**
   * Added to tile 35 to pick the ship sprite; the dash, launch and docking sequences step it to
   * animate.
   */
  public static int dashStep = 0;

  /**
   * Drives the vertical dash arc. Each tick the ship moves dashCounter / 2 pixels, up while the
   * counter is negative and down while it is positive, as it runs from -6 to a peak and back.
   */
  public static int dashCounter = 0;

  public static int dashDirection = 0;

  /**
   * Ship top-left corner in pixel << 16. Hit boxes treat the ship as 15x11 with small insets, and
   * its centre as x + 7, y + 5.
   */
  public static FixedPoint playerX = new FixedPoint();

  public static FixedPoint playerY = new FixedPoint();

  /**
   * Two side guns: index 0 docks 11 pixels left of the ship and index 1 docks 15 pixels right.
   * sideGunState is 0 place, 1 home in, 2 docked, 3 fly off.
   */
  public static int[] sideGunActive = new int[2];

  public static int[] sideGunState = new int[2];

  public static int[] sideGunFrame = new int[2];

  /**
   * Non-zero only while docked. Docked guns fire, block enemies and bullets, and, when both are
   * docked, raise the side shot limit to 6.
   */
  public static int[] sideGunLocked = new int[2];

  /**
   * Shots in flight per gun, capped at 3. When a shot ends, the code finds its gun through
   * playerShotOwner and decrements this count.
   */
  public static int[] sideGunShots = new int[2];

  /**
   * Following the layout of directionVectors, sideGunVelX holds the vertical step and sideGunVelY
   * the horizontal one; the move code adds them crosswise.
   */
  public static int[] sideGunVelY = new int[2];

  public static int[] sideGunVelX = new int[2];

  public static int[] sideGunOffsetX = new int[2];

  public static int[] sideGunSpeed = new int[2];

  public static FixedPoint[] sideGunX = new FixedPoint[2];

  public static FixedPoint[] sideGunY = new FixedPoint[2];

  /**
   * Nine slots shared by ship and side-gun shots. playerShotOwner is 0 for the ship and gun index
   * + 1 for side shots, and playerShotW and playerShotH give the hit box.
   */
  public static int[] playerShotActive = new int[9];

  public static int[] playerShotType = new int[9];

  public static int[] playerShotCounter = new int[9];

  public static int[] playerShotOwner = new int[9];

  public static int[] playerShotW = new int[9];

  public static int[] playerShotH = new int[9];

  public static FixedPoint[] playerShotX = new FixedPoint[9];

  public static FixedPoint[] playerShotY = new FixedPoint[9];

  /**
   * Nine enemy slots. 1 is live; -1 means flashing after a hit (skipped by collisions, drawn on
   * odd ticks) or running the kind-4 death sequence; 0 is free.
   */
  public static int[] enemyActive = new int[9];

  /**
   * 0 and 2 drop from the top, 1 enters from a side and steers, 3 rises from the bottom, 4 is the
   * 71x45 enemy, and 5 is a formation member.
   */
  public static int[] enemyKind = new int[9];

  public static int[] enemyFrame = new int[9];

  public static int[] enemyAux = new int[9];

  /**
   * For kind 1, the side it entered from. For kind 5, its flight path row, which also becomes the
   * bonus type it drops.
   */
  public static int[] enemyVariant = new int[9];

  /**
   * Per-kind step in updateEnemies. A new slot starts at 0, which places and aims it on its first
   * update.
   */
  public static int[] enemySubState = new int[9];

  public static int[] enemyWidth = new int[9];

  public static int[] enemyHeight = new int[9];

  /**
   * The names are swapped: enemyVelY holds the horizontal step and is added to enemyX, while
   * enemyVelX holds the vertical step and is added to enemyY, matching directionVectors' [0]
   * vertical, [1] horizontal order.
   */
  public static int[] enemyVelY = new int[9];

  public static int[] enemyVelX = new int[9];

  /**
   * General countdown whose meaning depends on kind and subState: turn depth, volley delay, path
   * leg length or hover time.
   */
  public static int[] enemyTimer = new int[9];

  /**
   * For kind 1, ticks to the next steering step; for kind 4, ticks to the next volley; for kind 5,
   * the index of the current flight path leg.
   */
  public static int[] enemyFireTimer = new int[9];

  /**
   * Ticks until the single aimed shot of kinds 0, 1 and 2; 0 means the shot is spent.
   */
  public static int[] enemyShotTimer = new int[9];

  /**
   * Flash ticks left after a hit that did not kill; when it runs out, the enemy becomes live
   * again.
   */
  public static int[] enemyHitTimer = new int[9];

  public static int[] enemyHitPoints = new int[9];

  public static int[] enemyScore = new int[9];

  /**
   * Index into directionVectors: 0 is up, and it steps clockwise in 16 steps.
   */
  public static int[] enemyAngle = new int[9];

  public static FixedPoint[] enemyX = new FixedPoint[9];

  public static FixedPoint[] enemyY = new FixedPoint[9];

  /**
   * Nine 3x3 enemy bullets moving 3 pixels per tick, with the same crosswise velocity naming as
   * the enemy arrays.
   */
  public static int[] enemyBulletActive = new int[9];

  public static int[] enemyBulletVelY = new int[9];

  public static int[] enemyBulletVelX = new int[9];

  public static FixedPoint[] enemyBulletX = new FixedPoint[9];

  public static FixedPoint[] enemyBulletY = new FixedPoint[9];

  /**
   * Six effect slots. effectTimed 0 is a short explosion using tiles 27 and 28; 1 is a tile that
   * drifts with the scroll for effectTimer ticks.
   */
  public static int[] effectActive = new int[6];

  public static int[] effectTimed = new int[6];

  public static int[] effectFrame = new int[6];

  public static int[] effectReserved = new int[6];

  public static int[] effectStage = new int[6];

  public static int[] effectX = new int[6];

  public static int[] effectY = new int[6];

  public static int[] effectTimer = new int[6];

  /**
   * Item dropped when the last formation member is shot; bonusType picks its effect and
   * bonusFrame, 45 + type, its tile.
   */
  public static int bonusActive = 0;

  public static int bonusX = 0;

  public static int bonusY = 0;

  public static int bonusType = 0;

  public static int bonusFrame = 0;

  /**
   * Sprite drawn with tile 29 that passes down the field from time to time. bannerTimer counts
   * down while it waits at y -48, and stageBannerShown asks it to retire.
   */
  public static int stageBannerActive = 0;

  public static int stageBannerShown = 0;

  public static int bannerX = 0;

  public static int bannerY = 0;

  public static int bannerTimer = 0;

  /**
   * Sprite drawn with tile 25 and used in the intro and clear sequences. transitionPhase 1 holds
   * it still, 2 lowers it to y -22, and 3 or more sends it down and off the field.
   */
  public static int transitionActive = 0;

  public static int transitionPhase = 0;

  public static int transitionSubStep = 0;

  public static int transitionX = 0;

  public static int transitionY = 0;

  public static int extraCounter = 0;

  private static final short[][] gridOffsets = {
        {
          0,
          0
        },
        {
          0,
          0,
          8,
          0
        },
        {
          0,
          0,
          8,
          0,
          0,
          8,
          8,
          8
        },
        {
          0,
          0,
          8,
          0,
          16,
          0,
          0,
          8,
          8,
          8,
          16,
          8
        },
        {
          0,
          0,
          8,
          0,
          16,
          0,
          0,
          8,
          8,
          8,
          16,
          8,
          0,
          16,
          8,
          16,
          16,
          16
        },
        {
          0,
          0,
          8,
          0,
          16,
          0,
          24,
          0,
          0,
          8,
          8,
          8,
          16,
          8,
          24,
          8,
          0,
          16,
          8,
          16,
          16,
          16,
          24,
          16
        },
        {
          0,
          0,
          8,
          0,
          16,
          0,
          24,
          0,
          0,
          8,
          8,
          8,
          16,
          8,
          24,
          8,
          0,
          16,
          8,
          16,
          16,
          16,
          24,
          16,
          0,
          24,
          8,
          24,
          16,
          24,
          24,
          24
        },
        {
          16,
          0,
          24,
          0,
          32,
          0,
          40,
          0,
          48,
          8,
          0,
          8,
          8,
          8,
          16,
          8,
          24,
          8,
          32,
          8,
          40,
          8,
          48,
          8,
          56,
          8,
          64,
          8,
          0,
          16,
          8,
          16,
          16,
          16,
          24,
          16,
          32,
          16,
          40,
          16,
          48,
          16,
          56,
          16,
          64,
          16,
          24,
          24,
          32,
          24,
          40,
          24,
          24,
          32,
          32,
          32,
          40,
          32,
          24,
          40,
          32,
          40,
          40,
          40,
          32,
          48
        }
      };

  /**
   * Rows of 7 entries per patternId, each entry one spawn group: 0 to 2 are groups of 3 to 5 of
   * that kind, 3 is one kind-3 enemy, 4 is the large enemy, and 5 to 8 are a formation with path
   * variant entry - 5. -1 ends the row, and entries after it are never read.
   */
  public static final int[] patternTable = {
        0,
        0,
        0,
        -1,
        0,
        0,
        0,
        1,
        1,
        1,
        -1,
        0,
        0,
        0,
        2,
        2,
        2,
        -1,
        0,
        0,
        0,
        3,
        3,
        3,
        -1,
        0,
        0,
        0,
        3,
        1,
        3,
        0,
        3,
        1,
        -1,
        5,
        0,
        -1,
        0,
        0,
        0,
        0,
        6,
        1,
        -1,
        0,
        0,
        0,
        0,
        2,
        2,
        2,
        4,
        -1,
        0,
        0,
        0,
        1,
        2,
        -1,
        0,
        0,
        0,
        3,
        0,
        0,
        0,
        -1,
        0,
        0,
        3,
        1,
        1,
        1,
        -1,
        0,
        0,
        3,
        2,
        2,
        2,
        -1,
        0,
        0,
        5,
        -1,
        0,
        0,
        0,
        0,
        0,
        6,
        -1,
        0,
        0,
        0,
        0,
        0,
        7,
        -1,
        0,
        0,
        0,
        0,
        0,
        5,
        1,
        1,
        1,
        -1,
        0,
        0,
        6,
        1,
        1,
        1,
        -1,
        0,
        0,
        7,
        1,
        1,
        1,
        -1,
        0,
        0,
        8,
        -1,
        0,
        0,
        0,
        0,
        0,
        8,
        0,
        0,
        -1,
        0,
        0,
        0,
        8,
        0,
        -1,
        0,
        0,
        0,
        0
      };

  /**
   * Rows of 11 entries per waveIndex, listing patternIds in order. -2 retires the banner sprite at
   * its next wait, and -1 ends the wave.
   */
  public static final int[] waveTable = {
        0,
        0,
        15,
        1,
        -2,
        2,
        -1,
        0,
        0,
        0,
        0,
        0,
        1,
        16,
        9,
        -2,
        2,
        -1,
        0,
        0,
        0,
        0,
        1,
        4,
        14,
        4,
        1,
        -2,
        7,
        -1,
        0,
        0,
        0,
        19,
        15,
        19,
        16,
        19,
        19,
        -2,
        2,
        -1,
        0,
        0,
        1,
        1,
        14,
        1,
        1,
        8,
        8,
        1,
        -2,
        2,
        -1,
        0,
        3,
        17,
        4,
        4,
        5,
        2,
        -2,
        2,
        -1,
        0,
        18,
        3,
        14,
        3,
        18,
        3,
        17,
        3,
        -2,
        2,
        -1,
        4,
        4,
        1,
        1,
        3,
        4,
        2,
        -2,
        7,
        -1,
        0
      };

  /**
   * Value ranges for random picks: [0..7] pauses of 32 to 48 ticks, [8..15] spawn spacing of 5 to
   * 9 ticks, [16..23] group sizes of 3 to 5, [24..31] four x,y muzzle offsets of the kind-4 enemy,
   * and [32..39] a fire chance out of 16, chosen by beatIndex.
   */
  public static final int[] paramTable = {
        32,
        40,
        40,
        40,
        40,
        48,
        48,
        48,
        5,
        5,
        7,
        7,
        7,
        9,
        9,
        9,
        3,
        3,
        4,
        4,
        4,
        4,
        5,
        5,
        18,
        14,
        34,
        14,
        51,
        14,
        34,
        34,
        0,
        2,
        5,
        7,
        9,
        10,
        12,
        14,
        600,
        2000,
        3500,
        5000,
        7000,
        8000,
        9000,
        0
      };

  /**
   * Formation paths as (direction, ticks) pairs, 18 entries per variant. updateEnemies reads the
   * pair at variant * 18 + leg * 2 each time the previous leg's ticks run out.
   */
  public static final int[] flightPathTable = {
        4,
        15,
        6,
        3,
        8,
        3,
        10,
        3,
        12,
        3,
        14,
        3,
        0,
        3,
        2,
        3,
        4,
        45,
        4,
        22,
        6,
        1,
        8,
        1,
        10,
        1,
        12,
        18,
        10,
        1,
        8,
        1,
        6,
        1,
        4,
        55,
        8,
        9,
        7,
        7,
        6,
        5,
        5,
        3,
        4,
        2,
        3,
        3,
        2,
        5,
        1,
        7,
        0,
        20,
        0,
        23,
        4,
        20,
        8,
        16,
        12,
        15,
        0,
        10,
        4,
        10,
        8,
        7,
        12,
        5,
        0,
        30
      };

  /**
   * Sixteen directions of length 4096: index 0 is up, stepping clockwise (4 right, 8 down, 12
   * left). [0] is the vertical and [1] the horizontal component. Callers scale them to a pixel <<
   * 16 speed: × 80 gives 327680, 5 pixels per tick; × 48 gives 3; << 6 gives 4; << 7 gives 8.
   */
  public static final int[][] directionVectors = {
        {
          -4096,
          0
        },
        {
          -3784,
          1568
        },
        {
          -2896,
          2896
        },
        {
          -1568,
          3784
        },
        {
          0,
          4096
        },
        {
          1568,
          3784
        },
        {
          2896,
          2896
        },
        {
          3784,
          1568
        },
        {
          4096,
          0
        },
        {
          3784,
          -1568
        },
        {
          2896,
          -2896
        },
        {
          1568,
          -3784
        },
        {
          0,
          -4096
        },
        {
          -1568,
          -3784
        },
        {
          -2896,
          -2896
        },
        {
          -3784,
          -1568
        }
      };

  /**
   * Tile text layouts read by drawQueuedText through getSpawnSchedule: row 0 for spriteMode 1, row
   * 1 for the stage-clear tally, row 2 for the remaining modes that queue text.
   */
  private static final int[][] textLayouts = {
        {
          36,
          40,
          52,
          22,
          18,
          13,
          32,
          10,
          34,
          -2,
          12,
          60,
          130,
          21,
          10,
          28,
          29,
          -3,
          -3,
          -3,
          28,
          29,
          10,
          16,
          14,
          -2,
          40,
          80,
          91,
          27,
          14,
          10,
          13,
          34,
          -1
        },
        {
          8,
          32,
          91,
          28,
          17,
          24,
          24,
          29,
          18,
          23,
          16,
          -3,
          13,
          24,
          32,
          23,
          -2,
          40,
          56,
          52,
          11,
          24,
          23,
          30,
          28,
          -2,
          64,
          66,
          91,
          25,
          29,
          28,
          -2,
          12,
          80,
          91,
          -3,
          36,
          1,
          0,
          0,
          38,
          -2,
          84,
          80,
          91,
          25,
          29,
          28,
          -2,
          12,
          92,
          91,
          -3,
          36,
          1,
          0,
          0,
          38,
          -2,
          84,
          92,
          91,
          25,
          29,
          28,
          -1
        },
        {
          24,
          50,
          91,
          16,
          10,
          22,
          14,
          -3,
          24,
          31,
          14,
          27,
          -1
        }
      };

  /**
   * Building GameScreen here starts its thread, which begins loading images while the platform
   * goes on to call startApp.
   */
  public ShootEmUpMidlet()
  {
    gameScreen = new GameScreen();
    display = Display.getDisplay(this);
  }

  public void startApp()
  {
    // Only the first call shows the canvas; later calls come after the MIDlet was paused.
    if(!started)
    {
      started = true;
      display.setCurrent(gameScreen);
    } else if(screenState >= 4) {
      // On resume during play or the info page, the scroll buffer is rebuilt and a full frame is
      // drawn at once.
      backgroundDirty = 1;
      gameScreen.getBufferGraphics();
    }
  }

  public void pauseApp() {}

  public void destroyApp(boolean unconditional)
  {
    quit();
  }

  public void quit()
  {
    notifyDestroyed();
  }

  /**
   * Static accessors that expose the MIDlet's sound-slot arrays to GameScreen. They hand out the
   * arrays themselves, so writes through them change the MIDlet's state.
   */
  public static int getSlotCounter(ShootEmUpMidlet game)
  {
    return game.slotCounter;
  }

  public static int[] getSlotPending(ShootEmUpMidlet game)
  {
    return game.slotPending;
  }

  public static int[] getSlotState(ShootEmUpMidlet game)
  {
    return game.slotState;
  }

  /**
   * Returns textLayouts itself; drawQueuedText reads its rows as text layouts.
   */
  public static int[][] getSpawnSchedule()
  {
    return textLayouts;
  }

  /**
   * The setters return the value they store.
   */
  public static int setSlotCounter(ShootEmUpMidlet game, int value)
  {
    game.slotCounter = value;
    return value;
  }

  public static boolean setGameStarted(ShootEmUpMidlet game, boolean value)
  {
    game.gameStarted = value;
    return value;
  }

  public static boolean[] getSlotFinished(ShootEmUpMidlet game)
  {
    return game.slotFinished;
  }

  public static int[] getSlotTimer(ShootEmUpMidlet game)
  {
    return game.slotTimer;
  }

  public static int[] getSlotSound(ShootEmUpMidlet game)
  {
    return game.slotSound;
  }

  /**
   * Canvas that runs the game loop on its own thread, receives soft key commands and listens for
   * Player events to restart the looping sound.
   */
  public class GameScreen extends BufferedCanvas implements Runnable, CommandListener, PlayerListener
  {
    public int frameTicks = 0;

    /**
     * Sound index last handed to a replay thread, or -1. playSound checks it to decide whether a
     * new sound may cut in.
     */
    public int playingSound = -1;

    public int selectedItem = -1;
    private final ShootEmUpMidlet midlet;

    public GameScreen()
    {
      midlet = ShootEmUpMidlet.this;

      // Full canvas size; panelWidth and panelHeight from the superclass give the playfield, which
      // screenWidth and screenHeight copy.
      displayWidth = getWidth();
      displayHeight = getHeight();

      canvasWidth = panelWidth;
      canvasHeight = panelHeight;

      screenWidth = canvasWidth;
      screenHeight = canvasHeight;

      try
      {
        // The string table must load here because the command labels below are read from it.
        strings = new IniLoader(ShootEmUpMidlet.this, "/data/bundle.txt");
      } catch(IOException e) {}

      // Type 1 is Command.SCREEN; exit gets priority 2, so start and resume sort ahead of it.
      startCommand = new Command(strings.getString("t.9"), 1, 1);
      resumeCommand = new Command(strings.getString("t.10"), 1, 1);
      exitCommand = new Command(strings.getString("t.11"), 1, 2);

      random = new Random();
      screenState = 1;
      screenSubState = 0;

      // Best score is read once at start; only the game-over phase writes it back.
      highScore = loadBestScore();

      // Each pool slot gets its own FixedPoint objects now, because movement code adds to them in
      // place and would fail on null.
      activeEnemies = 0;
      for(int i = 8; i >= 0; i--)
      {
        enemyActive[i] = 0;
        enemyX[i] = new FixedPoint();
        enemyY[i] = new FixedPoint();
      }

      for(int i = 1; i >= 0; i--)
      {
        sideGunActive[i] = 0;
        sideGunLocked[i] = 0;
        sideGunShots[i] = 0;
        sideGunX[i] = new FixedPoint();
        sideGunY[i] = new FixedPoint();
      }

      playerShots = 0;
      secondaryShots = 0;
      for(int i = 8; i >= 0; i--)
      {
        playerShotActive[i] = 0;
        playerShotX[i] = new FixedPoint();
        playerShotY[i] = new FixedPoint();
      }

      activeEnemyBullets = 0;
      for(int i = 8; i >= 0; i--)
      {
        enemyBulletActive[i] = 0;
        enemyBulletX[i] = new FixedPoint();
        enemyBulletY[i] = new FixedPoint();
      }

      System.gc();
      System.gc();

      // All eight players are built and prefetched on the constructing thread, before the game
      // thread starts.
      createAllPlayers();
      gameReady = true;

      // The new thread loads images first, then runs the tick loop.
      new Thread(this).start();
    }

    public void run()
    {
      loading = true;

      // Images load on this thread; paint keeps showing the loading text until loading turns
      // false.
      loadImages();
      loading = false;

      font = bufferGraphics.getFont();

      // Blacks out the loading bar that was drawn into the buffer.
      bufferGraphics.setColor(0);
      bufferGraphics.fillRect(0, 0, displayWidth, screenHeight);

    while(gameReady)
      {
        try
        {
          // The 1 ms sleep keeps the loop from spinning; the time check below lets at most one
          // tick through every 100 ms, about ten per second.
          Thread.sleep(1L);
        } catch(Exception e) {}

        if(System.currentTimeMillis() - lastFrameMillis < 100L)
        {
          continue;
        }

        lastFrameMillis = System.currentTimeMillis();

        // Each mask is copied to its Prev field before being recomputed; all game code reads the
        // Prev copies, so input takes effect one tick after it is polled.
        keysPressedPrev = keysPressed;
        keysPressed = 0;

        keysReleasedPrev = keysReleased;
        keysReleased = 0;

        keysHeldPrev = keysHeld;
        keysHeld = pollKeys();

        // Keys that went down since the previous poll
        keysReleased |= (keysHeld ^ keysHeldPrev) & keysHeld;

        // keysPressed ends up equal to the held mask.
        keysPressed |= keysHeld;

        if(commandDelay != 0)
        {
          commandDelay--;
        }

        frameCount++;

        // Advances the shared generator once per tick, whatever else the tick does.
        random.nextInt();
        // An exception in a frame is dropped, and the loop carries on with the next tick.
        try
        {
          drawScreen(bufferGraphics);
        } catch(Exception e) {}
      }
    }

    private void drawScreen(Graphics g) {
      // Undoes any translation left by updateStage or the HUD, so each frame starts from the
      // canvas origin.
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, displayWidth, displayHeight);

      frameTicks++;
      switch(screenState)
      {
      // First tick after loading: keep the two title images, register for commands and move to the
      // menu.
      case 1:
        screenState++;
        screenSubState = 0;
        try
        {
          images[0] = tiles[0];
          images[1] = tiles[1];
        } catch(Exception localException) {}
        setCommandListener(this);
        break;

      case 2:
        // Left and right (0x4 and 0x8) step through the five items, wrapping at both ends; fire
        // (0x10) acts on the current item.
        if((keysReleasedPrev & 0x4) != 0)
        {
          menuSelection -= 1;
          if(menuSelection < 0)
          {
            menuSelection = 4;
          }
        }
        if((keysReleasedPrev & 0x8) != 0)
        {
          menuSelection += 1;
          if(menuSelection > 4)
          {
            menuSelection = 0;
          }
        }
        if((keysReleasedPrev & 0x10) != 0) {
          if(menuSelection == 0) {
            // Item 0 starts play: screenState 4 with stagePhase 0, whose first update resets the
            // whole game.
            screenState += 2;
            screenSubState = 0;
            stagePhase = 0;
            stageIndex = 0;
            drawTitleBackground(g);
            addCommand(startCommand);
            commandDelay = 0;
            // Both calls pass through playSound's filter, so at most one of them plays for any
            // difficulty value: sound 0 at 0, sound 1 at 1, neither at 2.
            playSound(0);
            playSound(1);
          }

          if(menuSelection == 1)
          {
            // Cycles 0, 2, 1, 0. On the wrap to 2, stopping all sounds silences anything still
            // playing, since 2 also blocks new sounds.
            difficulty -= 1;
            if(difficulty < 0)
            {
              difficulty = 2;
              stopAllSounds();
            }
          }

          if(menuSelection == 2)
          {
            // Opens the page that paint draws for screenState 3.
            screenState += 1;
            addCommand(exitCommand);
          }

          if(menuSelection == 3)
          {
            screenState = 5;
            addCommand(exitCommand);
          }

          if(menuSelection == 4) {
            // Item 4 shuts the MIDlet down.
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
          }
        }

        // Menu pages are drawn by paint, so a repaint is all that is needed.
        flushFrame();
        break;

      case 3:
        // Fire, or either of the 0x40 and 0x80 keys, goes back to the menu.
        if((keysReleasedPrev & 0x40) != 0 || (
          (keysReleasedPrev & 0x10) != 0) || (
          (keysReleasedPrev & 0x80) != 0))
        {
          screenState -= 1;
          removeCommand(exitCommand);
        }

        flushFrame();
        break;

      case 4:
        updateStage();
        break;

      case 5:
        if((keysReleasedPrev & 0x40) != 0 || (
          (keysReleasedPrev & 0x10) != 0) || (
          (keysReleasedPrev & 0x80) != 0))
        {
          screenState = 2;
          removeCommand(exitCommand);
        }

        flushFrame();
      }
    }

    private void updateStage()
    {
      // Play drawing is offset into the panel and clipped to it; drawScreen resets the translation
      // at the start of the next frame.
      bufferGraphics.translate(offsetX, offsetY);
      bufferGraphics.setClip(0, 0, panelWidth, panelHeight);

      // While paused nothing updates, but the frozen frame is still redrawn on each tick.
      if(pauseState != 0)
      {
        getBufferGraphics();

        return;
      }

      switch(stagePhase)
      {
      case 0:
        // changeScreen(1) does nothing in its own case and falls through to the shared tail, which
        // resets score, lives, script and pools for a new game.
        changeScreen(1);
        stagePhase += 1;
        break;

      case 1:
        switch(stageSubPhase)
        {
        // Intro setup. patternState 5 matches no script case, so nothing spawns; playerPhase 2
        // runs the launch sequence while the transition sprite is shown.
        case 0:
          stageSubPhase += 1;
          spriteMode = 1;
          stageMode = 1;
          playerState = -2;
          patternState = 5;
          transitionActive = 1;
          transitionPhase = 0;
          playerPhase = 2;
          playerSubPhase = 0;
          scrollOffset = 0;
          backgroundDirty = 1;

          break;
        case 1:
          // Waits for updateTransition to finish, then two more ticks before play starts.
          if(transitionActive == 0)
          {
            stageSubPhase += 1;
            phaseTimer = 2;
          }

          break;
        default:
          // Hands over to normal play and schedules the banner sprite: with bannerTimer 1 and
          // bannerY at the bottom, it is moved above the top within two ticks.
          phaseTimer -= 1;
          if(phaseTimer == 0)
          {
            stagePhase += 1;
            stageSubPhase = 0;
            stageMode = 0;
            playerState = 1;
            patternState = 0;
            stageBannerActive = 1;
            stageBannerShown = 0;
            bannerTimer = 1;
            bannerY = screenHeight;
          }

          break;
        }

        updateGame();
        getBufferGraphics();

        break;
      case 2:
        // Leaves beatIndex at 7 on every tick, so the enemy fire chance is paramTable[39], 14 out
        // of 16.
        beatIndex = 0;
        for(int i = 0; i < 7; i++)
        {
          beatIndex += 1;
        }
        // Exceptions from the tick are dropped here so the frame is still drawn.
        try
        {
          updateGame();
        }
        catch(Exception localException) {  }

        getBufferGraphics();

        // stageMode 2 comes from updateStageScript when the wave is cleared; stageMode 3 comes
        // from changeScreen after the last life and skips the tally phase.
        if(stageMode == 2)
        {
          stagePhase += 1;
          stageSubPhase = 0;
          playerState = -2;
        }
        else if(stageMode == 3)
        {
          stagePhase += 2;
          stageSubPhase = 0;
        }

        break;
      case 3:
        switch(stageSubPhase)
        {
        case 0:
          stageSubPhase += 1;
          spriteMode = 3;
          phaseTimer = 1;

          // Example: 19 kills out of 20 spawned gives 95, so 2000 points; 0 out of 20 gives 0.
          int percentKilled = enemiesKilled * 100 / enemiesSpawned;
          if(percentKilled >= 100)
          {
            stageBonus = 5000;
          }
          else if(percentKilled >= 95)
          {
            stageBonus = 2000;
          }
          else if(percentKilled >= 90)
          {
            stageBonus = 1500;
          }
          else if(percentKilled >= 80)
          {
            stageBonus = 1000;
          }
          else if(percentKilled >= 50)
          {
            stageBonus = 500;
          }
          else if(percentKilled >= 20)
          {
            stageBonus = 300;
          }
          else if(percentKilled >= 1)
          {
            stageBonus = 100;
          }
          else
          {
            stageBonus = 0;
          }

          // Spare lives and bombs also pay 100 points each.
          addScore(stageBonus);
          addScore(lives * 100);
          addScore(bombs * 100);

          // Eight waves, 0 to 7, after which the sequence repeats from the first.
          waveIndex += 1;
          if(waveIndex > 7)
          {
            waveIndex = 0;
          }

          break;
        case 1:
          // phaseTimer was 1, so this branch fires on the next tick and starts the transition
          // sprite.
          phaseTimer -= 1;

          if(phaseTimer == 0)
          {
            stageSubPhase += 1;
            transitionActive = 1;
            transitionPhase = 0;
          }
          break;
        case 2:
          if(transitionActive == 0)
          {
            stageSubPhase += 1;
            phaseTimer = 2;
          }
          break;
        default:
          // Returns to stagePhase 2 for the next wave, adds a bomb and brings back any guns that
          // flew off when the last wave ended.
          phaseTimer -= 1;
          if(phaseTimer == 0)
          {
            stagePhase -= 1;
            stageSubPhase = 0;
            stageMode = 0;
            playerState = 1;
            dashActive = 0;
            dashStep = 0;
            playerPhase = 0;
            playerSubPhase = 0;
            spriteMode = 0;
            patternState = 0;
            enemiesSpawned = 0;
            enemiesKilled = 0;

            if(bombs < 5)
            {
              bombs += 1;
            }

            if(powerUpMask != 0)
            {
              for(int i = 1; i >= 0; i--)
              {
                if((powerUpMask & 1 << i) != 0)
                {
                  sideGunActive[i] = 1;
                  sideGunState[i] = 0;
                  sideGunFrame[i] = 2;
                  sideGunLocked[i] = 0;
                  // A restored gun starts above the top (-786432 is -12 << 16) in state 0, which
                  // moves it to its side before it homes in.
                  sideGunY[i].value = -786432;
                }
              }

              powerUpMask = 0;
            }

            stageBannerActive = 1;
            stageBannerShown = 0;
            bannerTimer = 1;
            bannerY = screenHeight;
          }

          break;
        }

        updateGame();
        getBufferGraphics();

        break;
      case 4:
        switch(stageSubPhase)
        {
        case 0:
          spriteMode = 4;
          // Game over: a new best score is stored before anything else.
          if(score > highScore)
          {
            highScore = score;
            saveBestScore(highScore);
          }
          // Silent mode or a non-zero slot counter skips the jingle and only waits 40 ticks.
          if((difficulty == 2) || (getSlotCounter(midlet) != 0))
          {
            stageSubPhase += 3;
            phaseTimer = 40;
          }
          else
          {
            stageSubPhase += 1;

            playSound(2);

            // Queues a request on slot 0 for updateSounds.
            getSlotPending(midlet)[0] = 2;
            getSlotState(midlet)[0] = 0;
          }

          break;
        case 1:
          // Waits until the game-over player (sound 2) is missing or no longer in the STARTED
          // state, 400.
          if((players[2] == null) || (players[2].getState() != 400))
          {
            stageSubPhase += 1;
          }

          break;
        case 2:
          // Then a short pause: 5 ticks at difficulty 1, otherwise 20.
          if(difficulty == 1)
          {
            phaseTimer = 5;
          }
          else
          {
            phaseTimer = 20;
          }

          stageSubPhase += 1;

          break;
        default:
          phaseTimer -= 1;
          if(phaseTimer == 0)
          {
            stagePhase += 1;
            stageSubPhase = 0;
          }

          break;
        }

        updateGame();
        getBufferGraphics();

        break;
      default:
        // Phase 5 and above: back to the menu, which also resets game state and stops sounds.
        changeScreen(0);
        removeCommand(startCommand);
        removeCommand(exitCommand);
      }
    }

    private void drawHud()
    {
      // Overlays are laid out for a 120-pixel-wide area centred in the panel; the translation is
      // undone after the switch.
      bufferGraphics.translate((panelWidth - 120) / 2, 0);
      switch(spriteMode)
      {
      case 0:
      case 2:
        break;
      case 1:
        // Digit tiles start at 130, the base drawNumber uses below, so this tile shows the digit 8
        // - waveIndex: 8 for the first wave, down to 1 for the eighth.
        drawQueue[(drawQueueCount++)] = 0;
        drawTile(130 + (8 - waveIndex), 52, 60);
        break;
      case 3:
        drawQueue[(drawQueueCount++)] = 1;
        // Tally: kill percentage in three places, then the stage bonus, then lives and bombs at
        // 100 each, all drawn with digit tiles from 130.
        drawNumber(40, 42, 130, enemiesKilled * 100 / enemiesSpawned, 100, 1);
        drawTile(128, 64, 42);
        drawNumber(32, 66, 130, stageBonus, 1000, 1);
        drawTile(50, 12, 80);
        drawNumber(52, 80, 130, lives * 100, 1000, 1);
        drawTile(49, 12, 92);
        drawNumber(52, 92, 130, bombs * 100, 1000, 1);

        break;
      default:
        drawQueue[(drawQueueCount++)] = 2;
      }

      bufferGraphics.translate(-(panelWidth - 120) / 2, 0);

      // Saves the clip so it can be restored after drawing the strips outside the playfield.
      int clipX = bufferGraphics.getClipX();
      int clipY = bufferGraphics.getClipY();
      int clipWidth = bufferGraphics.getClipWidth();
      int clipHeight = bufferGraphics.getClipHeight();

      // Score strip 15 pixels above the playfield. Seven places with minPlace 10 means at least
      // two digits show, so a score of 0 prints 00.
      bufferGraphics.setClip(0, -15, panelWidth, 15);
      drawTile(169, -15, -15);
      drawNumber(screenWidth - 56, -11, 91, score, 1000000, 10);

      bufferGraphics.setClip(0, 0, getWidth(), getHeight());
      // Life icons run from the left edge and bomb icons from the right edge, 8 pixels apart.
      for(int i = 0; i < lives; i++)
      {
        drawTile(50, 2 + i * 8, 7 + screenHeight - 16);
      }
      for(int i = 0; i < bombs; i++)
      {
        drawTile(49, screenWidth - 8 - i * 8 - 2, 7 + screenHeight - 16);
      }

      // Soft key strip below the playfield, 30 pixels high.
      bufferGraphics.setClip(0, panelHeight, panelWidth, 30);
      drawTile(169, -15, -15);

      // The left icon follows the current left command (171 for start, 170 for resume, none
      // otherwise). Icons are bottom-aligned 13 pixels into the strip.
      int leftIcon = -1;
      if(leftCommand == startCommand)
      {
        leftIcon = 171;
      }
      else if(leftCommand == resumeCommand)
      {
        leftIcon = 170;
      }

      if(leftIcon != -1)
      {
        drawTile(leftIcon, -2, panelHeight + 13 - tiles[leftIcon].getHeight());
      }

      // The right icon is 172 when exit is the right command, otherwise 173.
      int rightIcon = 173;
      if(rightCommand == exitCommand)
      {
        rightIcon = 172;
      }

      drawTile(rightIcon, 92, panelHeight + 13 - tiles[rightIcon].getHeight());
      bufferGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawSprites()
    {
      // Drawn back to front, so later groups cover earlier ones; the banner sprite is hidden while
      // it waits at y -48.
      if((stageBannerActive != 0) && (bannerY != -48))
      {
        drawEnemyShot(bannerX, bannerY);
      }

      if(transitionActive != 0)
      {
        drawShotTrail(transitionX, transitionY);
      }

      if(bonusActive != 0)
      {
        drawTile(bonusFrame, bonusX, bonusY);
      }

      for(int i = 5; i >= 0; i--)
      {
        if(effectActive[i] != 0)
        {
          drawTile(effectFrame[i], effectX[i], effectY[i]);
        }
      }

      for(int i = 8; i >= 0; i--)
      {
        // Flashing (-1) enemies are drawn only on odd ticks.
        if((enemyActive[i] != 0) && ((enemyActive[i] != -1) || ((frameCount & 0x1) != 0)))
        {
          drawTile(enemyFrame[i], enemyX[i].intValue(), enemyY[i].intValue());
        }
      }

      for(int i = 8; i >= 0; i--)
      {
        if(playerShotActive[i] != 0)
        {
          drawTile(playerShotType[i], playerShotX[i].intValue(), playerShotY[i].intValue());
        }

      }
      // The ship uses tile 35 + dashStep and blinks the same way while respawning (-1);
      // playerState 0 hides it.
      try{if((playerState != 0) && ((playerState != -1) || ((frameCount & 0x1) != 0)))
        {
          drawTile(35 + dashStep, playerX.intValue(), playerY.intValue());
        }
      } catch(Exception localException) {}

      for(int i = 1; i >= 0; i--)
      {
        if(sideGunActive[i] != 0)
        {
          drawTile(sideGunFrame[i], sideGunX[i].intValue(), sideGunY[i].intValue());
        }

      }

      for(int i = 8; i >= 0; i--)
      {
        if(enemyBulletActive[i] != 0)
        {
          drawTile(26, enemyBulletX[i].intValue(), enemyBulletY[i].intValue());
        }
      }
    }

    /**
     * Draws value as fixed-width digits from place down to 1, 8 pixels apart, so numbers line up
     * on the right. Leading zeros leave gaps until the first non-zero digit, or until place
     * reaches minPlace. Example: 305 with place 1000 and minPlace 1 gives a gap, then 3, 0, 5.
     */
    private void drawNumber(int x, int y, int baseX, int value, int place, int minPlace)
    {
      boolean nonZero = false;
      do {
        int digit = value / place;

        if((nonZero) || (place <= minPlace))
        {
          drawTileNow(baseX + 0 + digit, x, y);
        }
        else if(digit != 0)
        {
          nonZero = true;
          drawTileNow(baseX + 0 + digit, x, y);
        }

        x += 8;
        // value must be below place × 10; a larger value gives a first digit above 9 and selects a
        // tile past the digit run.
        value -= digit * place;
        place /= 10;
      }
      while (place != 0);
    }

    /**
     * Draws each queued textLayouts row at the centred offset, then empties the queue.
     */
    private void drawQueuedText()
    {
      bufferGraphics.translate((panelWidth - 120) / 2, 0);
      // The labelled continue below jumps to the next queued entry when a row reaches -1.
      nextEntry:
      for(int q = 0; q < drawQueueCount; q++)
      {
        int idx = drawQueue[q];
        int pos = 0;
        while(true)
      {
        // Each line: x, y, tile base, then tiles; -2 starts a new line, -1 ends the entry, -3 is a blank
        int x = ShootEmUpMidlet.getSpawnSchedule()[idx][(pos++)];
        int y = ShootEmUpMidlet.getSpawnSchedule()[idx][(pos++)];
        int base = ShootEmUpMidlet.getSpawnSchedule()[idx][(pos++)];

        while(true)
        {
          int tile = ShootEmUpMidlet.getSpawnSchedule()[idx][(pos++)];
          if(tile == -1)
          {
            continue nextEntry;
          }
          if(tile == -2)
          {
            break;
          }

          if(tile != -3)
          {
            drawTileNow(base + tile, x, y);
          }

          // Drawn tiles and -3 gaps both advance x by 8.
          x += 8;
        }

      }

      }

      drawQueueCount = 0;
      bufferGraphics.translate(-(panelWidth - 120) / 2, 0);
    }

    /**
     * Fills the scroll buffer with tile 51 on a 24-pixel grid, one row taller than the buffer and
     * two columns wider than the playfield, so any offset up to 24 pixels stays covered.
     */
    private void drawBackground()
    {
      for(short y = 0; y * 24 < scrollBuffer.getHeight() + 24; y = (short)(y + 1))
      {
        for(short x = 0; x < screenWidth / 24 + 2; x = (short)(x + 1))
        {
          drawTileToScroll(51, x * 24, y * 24);
        }
      }
    }

    private void drawShotTrail(int x, int y)
    {
      drawTile(25, x, y);
    }

    private void drawEnemyShot(int x, int y)
    {
      drawTile(29, x, y);
    }

    /**
     * One play tick. Order matters: the script spawns first; the ship moves and fires; shots
     * resolve hits before enemies move and test contact; then bullets, pickups, effects, banner
     * and transition follow.
     */
    private void updateGame()
    {
      // scrollOffset only advances here, so the background holds still while paused.
      scrollOffset += scrollSpeed;

      updateStageScript();
      updatePlayer();
      updateSideGunsState();
      updatePlayerShots();

      updateEnemies();
      updateEnemyBullets();
      updateBonus();
      updateEffects();
      updateStageBanner();
      updateTransition();

      // Sound slots are skipped in silent mode; updateSounds itself also returns unless difficulty
      // is 0.
      if(difficulty != 2)
      {
        updateSounds();
      }
    }

    /**
     * Draws a play frame into the buffer and shows it; updateStage calls it after every update,
     * and startApp calls it on resume.
     */
    public void getBufferGraphics()
    {
      if(backgroundDirty != 0)
      {
        scrollOffset = 0;
        drawBackground();
        backgroundDirty = 0;
      }

      // The offset 24 - scrollOffset % 24 runs 24, 22, ..., 2 as scrollOffset grows by 2, then
      // wraps, cycling through the 24-pixel tile period.
      blitScroll(0, 24 - scrollOffset % 24, screenWidth, screenHeight, 0, 0);

      drawSprites();

      drawHud();

      drawQueuedText();

      // serviceRepaints blocks until the pending paint has run, so the next tick cannot change the
      // buffer while it is being shown.
      repaint();
      serviceRepaints();
    }

    private void flushFrame()
    {
      repaint();
      serviceRepaints();
    }

    /**
     * Anchor 20 is TOP|LEFT; tile 169 is drawn at the origin over a black screen.
     */
    private void drawTitleBackground(Graphics g)
    {
      g.setColor(0);
      g.fillRect(0, 0, displayWidth, displayHeight);
      g.setColor(16777215);
      g.drawImage(tiles[169], 0, 0, 20);
    }

    private void clearScreen(Graphics g)
    {
      g.setColor(0);
      g.fillRect(0, 0, displayWidth, displayHeight);
      g.setColor(16777215);
    }

    /**
     * Menu and text pages are drawn straight onto the screen here after super.paint; play frames
     * are drawn into the buffer elsewhere.
     */
    public void paint(Graphics g)
    {
      super.paint(g);
      String string;
      if(!gameReady)
      {
        if(exiting)
        {
          int fontHeight = g.getFont().getHeight();
          int textY = (getHeight() - fontHeight - 10) / 2;

          g.setColor(255, 255, 255);
          // Anchor 17 is TOP|HCENTER, so the text is centred on x.
          g.drawString("Exiting game ...", getWidth() / 2, textY, 17);
        }

        return;
      }

      if(loading)
      {
        g.setColor(16777215);

        string = strings.getString("t.39");
        // Anchor 36 is BOTTOM|LEFT, so the text's bottom edge sits at y 140.
        g.drawString(string, (displayWidth - g.getFont().stringWidth(string)) / 2, 140, 36);
      }

      switch(screenState) {
      case 2:
        clearScreen(g);

        g.setColor(16777215);
        currentText = strings.getString("t.14");
        // Each line is centred by measuring it with font; anchor 20 is TOP|LEFT.
        g.drawString(currentText, (displayWidth - font.stringWidth(currentText)) / 2, 78, 20);
        currentText = String.valueOf(highScore);
        g.drawString(currentText, (displayWidth - font.stringWidth(currentText)) / 2, 98, 20);
        g.drawImage(images[0], (displayWidth - images[0].getWidth()) / 2, 30, 20);

        g.drawImage(images[1], (displayWidth - images[1].getWidth()) / 2, displayHeight - 10, 36);

        // Highlight bar from y 142 to 162; the selected item's text is bottom-anchored at 160,
        // inside it.
        g.setColor(11842580);
        g.fillRect(0, 142, displayWidth, 20);

        g.setColor(0);
        if(menuSelection == 0) {
          currentText = strings.getString("t.15");
        }
        if(menuSelection == 1)
        {
          if(difficulty == 0)
          {
            currentText = strings.getString("t.16");
          } else if(difficulty == 1) {
            currentText = strings.getString("t.17");
          } else {
            currentText = strings.getString("t.18");
          }
        }

        if(menuSelection == 2)
        {
          currentText = strings.getString("t.19");
        }
        if(menuSelection == 3)
        {
          currentText = strings.getString("t.20");
        }
        if(menuSelection == 4)
        {
          currentText = strings.getString("t.21");
        }

        g.drawString(currentText, (displayWidth - font.stringWidth(currentText)) / 2, 160, 36);

        // unlocked comes from the superclass; changeScreen also uses it to skip the loss of a
        // life.
        if(unlocked)
        {
          g.setColor(16777215);
          g.drawString(strings.getString("t.22"), 0, displayHeight, 36);
        }
        break;
      case 3:
        clearScreen(g);

        g.setColor(16711680);
        currentText = strings.getString("t.23");
        g.drawString(currentText, (displayWidth - font.stringWidth(currentText)) / 2, 10, 20);
        g.setColor(16776960);
        currentText = strings.getString("t.24");
        g.drawString(currentText, (displayWidth - font.stringWidth(currentText)) / 2, 35, 20);
        g.setColor(16777215);
        currentText = strings.getString("t.25");
        g.drawString(currentText, (displayWidth - font.stringWidth(currentText)) / 2, 52, 20);
        currentText = strings.getString("t.26");
        g.drawString(currentText, (displayWidth - font.stringWidth(currentText)) / 2, 66, 20);
        g.setColor(16776960);
        currentText = strings.getString("t.27");
        g.drawString(currentText, (displayWidth - font.stringWidth(currentText)) / 2, 86, 20);
        g.setColor(16777215);
        currentText = strings.getString("t.28");
        g.drawString(currentText, (displayWidth - font.stringWidth(currentText)) / 2, 100, 20);
        g.setColor(16776960);
        currentText = strings.getString("t.29");
        g.drawString(currentText, (displayWidth - font.stringWidth(currentText)) / 2, 120, 20);
        g.setColor(16777215);
        currentText = strings.getString("t.30");
        g.drawString(currentText, (displayWidth - font.stringWidth(currentText)) / 2, 134, 20);
        break;
      case 5:
        clearScreen(g);

        currentText = strings.getString("t.31");
        g.drawString(currentText, 0, 15, 20);
        // Appends the application property whose key is string t.33.
        currentText = strings.getString("t.32") + getAppProperty(strings.getString("t.33"));
        g.drawString(currentText, 0, 40, 20);
        currentText = strings.getString("t.34");
        g.drawString(currentText, 0, 57, 20);
        currentText = strings.getString("t.35");
        g.drawString(currentText, 0, 74, 20);
        currentText = strings.getString("t.36");
        g.drawString(currentText, 0, 94, 20);
        currentText = strings.getString("t.37");
        g.drawString(currentText, 0, 111, 20);
        currentText = strings.getString("t.38");
        g.drawString(currentText, 0, 131, 20);
        break;
    }}

    /**
     * Reads the best score as one int from record 1 of record store "data", creating the store if
     * it is absent. An empty store or any error gives 0.
     */
    private int loadBestScore()
    {
      RecordStore rs = null;
      int score = 0;
      try
      {
        rs = RecordStore.openRecordStore("data", true);
        if(rs.getNumRecords() == 0)
        {
          score = 0;
        }
        else
        {
          byte[] data = rs.getRecord(1);
          DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
          score = in.readInt();
        }
        rs.closeRecordStore();
      }
      catch(Exception localException) {
        // The store is closed on both paths; a failed close is ignored.
        score = 0;
        try {
          if(rs != null)
          {
            rs.closeRecordStore();
          }
        }
        catch(Exception localException1) {}
      }
      return score;
    }

    /**
     * Writes the score as a 4-byte int into record 1. If that record does not exist yet, it is
     * added instead, and RMS gives the first record of a store id 1, where loadBestScore looks.
     */
    private void saveBestScore(int score)
    {
      RecordStore rs = null;
      try
      {
        rs = RecordStore.openRecordStore("data", true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeInt(score);
        byte[] data = baos.toByteArray();
        try
        {
          rs.setRecord(1, data, 0, data.length);
        } catch(InvalidRecordIDException e) {
          rs.addRecord(data, 0, data.length);
        }
        rs.closeRecordStore();
      }
      catch(Exception localException1) {
        try {
          if(rs != null)
          {
            rs.closeRecordStore();
          }
        }
        catch(Exception localException2) {}
      }
    }

    /**
     * Reads /img/images.i: an int count, then for each image an int byte length followed by that
     * many bytes, decoded with Image.createImage into tiles. Any failure is printed and stops
     * loading, leaving later tiles null.
     */
    private void loadImages()
    {
      try
      {
        System.gc();
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/img/images.i"));
        tiles = new Image[dis.readInt()];
        for(int i = 0; i < tiles.length; i++) {
          // The loading bar draws images 0 and 1, so it is only drawn from the third image on,
          // once both are loaded.
          if(i > 1)
          {
            drawLoadingBar(i, tiles.length);
          }
          byte[] data = new byte[dis.readInt()];
          dis.readFully(data);
          tiles[i] = Image.createImage(data, 0, data.length);
        }
        dis.close();
        System.gc();
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }

    public void drawLoadingBar(int current, int total) {
      bufferGraphics.translate(-bufferGraphics.getTranslateX(), -bufferGraphics.getTranslateY());
      bufferGraphics.setClip(0, 0, displayWidth, displayHeight);

      bufferGraphics.drawImage(tiles[0], (displayWidth - tiles[0].getWidth()) / 2, 30, 20);

      bufferGraphics.drawImage(tiles[1], (displayWidth - tiles[1].getWidth()) / 2, displayHeight - 10, 36);

      bufferGraphics.setColor(11842580);
      bufferGraphics.drawRect(0, 142, displayWidth - 1, 19);

      // Filled width is proportional: on a 240-pixel display, image 50 of 200 fills 60 pixels.
      bufferGraphics.fillRect(0, 142, displayWidth * current / total, 20);
      bufferGraphics.setColor(16777215);

      repaint();
      serviceRepaints();
    }

    /**
     * Adds points, caps the score at 9,999,999 and grants an extra life the first time the score
     * exceeds 8000 and again past 20000, while lives is under 6. A threshold is used up even when
     * no life is given, and one call passes at most one threshold.
     */
    private void addScore(int points)
    {
      score += points;

      if(score > 9999999)
      {
        score = 9999999;
      }

      // Example: a single 25000-point gain from 0 passes 8000 now; the 20000 threshold is only
      // checked on the next call.
      if(bonusLevel < 2)
      {
        int scoreLimit;
        if(bonusLevel == 0)
        {
          scoreLimit = 8000;
        }
        else
        {
          scoreLimit = 20000;
        }

        if(score > scoreLimit)
        {
          bonusLevel += 1;

          if(lives < 6)
          {
            lives += 1;
          }
        }
      }
    }

    // Returns one of 16 direction indices pointing from the start point towards the target.
    private int directionIndex(int startX, int startY, int targetX, int targetY)
    {
      // Exact diagonals, indexed by quadrant (up-right, down-right, up-left, down-left), giving
      // directions 2, 6, 14 and 10.
      int[] directionTable1 = {
        2,
        6,
        14,
        10
      };

      // Octant base angles in 256ths of a turn. An odd entry means the offset is subtracted after
      // clearing the low bit, so 129 gives 128 minus the offset.
      int[] directionTable2 = {
        0,
        129,
        1,
        128,
        65,
        64,
        192,
        193
      };

      // deltaY is positive when the target is above, matching index 0 pointing up.
      int deltaX = targetX - startX;
      int deltaY = startY - targetY;
      int sector;
      // Same row: 4 for right, otherwise 12; a target on the start point itself also gives 12.
      if(deltaY == 0)
      {
        if(deltaX > 0)
        {
          sector = 4;
        } else {
        sector = 12;
      }

        return sector;
      }

      int tableIndex = deltaY >= 0 ? 0 : 8;

      if(deltaY < 0)
      {
        deltaY = -deltaY;
      }

      // Same column: straight up (0) or straight down (8).
      if(deltaX == 0)
      {
        return tableIndex;
      }

      // Builds the octant selector: value 4 marks a target below, value 8 a target to the left;
      // the next step shifts it and adds whether x or y dominates.
      int lookupIndex = deltaX >= 0 ? tableIndex >>> 1 : (tableIndex >>> 1 | 8);
      if(deltaX < 0)
      {
        deltaX = -deltaX;
      }
      int direction;
      if(deltaX == deltaY)
      {
        direction = directionTable1[(lookupIndex >>> 2)];
        return direction;
      }

      if(deltaX < deltaY)
      {
        lookupIndex >>>= 1;

        int temp = deltaX;
        deltaX = deltaY;
        deltaY = temp;
      }
      else {
        lookupIndex = lookupIndex >>> 1 | 0x8;
      }

      // Offset inside the octant is minor / major × 32, taken from the high half after the rotate.
      // Example: dx 10, dy 1 gives 3.
      int fraction = (deltaY << 16) / deltaX << 5;
      int angle = fraction >>> 16 | fraction << 16;
      int angleOffset = angle & 0x1F;
      int baseAngle = directionTable2[(lookupIndex >>> 1)];
      if((baseAngle & 0x1) != 0)
      {
        baseAngle--;
        direction = baseAngle - angleOffset;
      } else {
        direction = baseAngle + angleOffset;
      }
      // Adding 8 rounds to the nearest of 16 sectors of 16 units. Example: base 64 (right) minus 3
      // is 61, plus 8 is 69, and 69 >>> 4 is 4, right.
      direction = direction + 8 & 0xFF;

      return direction >>> 4;
    }

    /**
     * Advances the ship according to playerPhase; only phase 0 reads input.
     */
    private void updatePlayer()
    {
      switch(playerPhase) {
      case 1:
        // Respawn: waits 15 ticks at the bottom, starts the jingle and queues slot 0, rises 2
        // pixels per tick (131072 is 2 << 16) to y 105, then changeScreen(2) restores control.
        if(playerSubPhase == 0)
        {
          playerSubPhase += 1;
          phaseCounter = 15;
        }
        else if(playerSubPhase == 1)
        {
          phaseCounter -= 1;
          if(phaseCounter == 0)
          {
            playerSubPhase += 1;
            playSound(1);
            getSlotPending(midlet)[0] = 1;
            getSlotState(midlet)[0] = 0;
          }
        }
        else if(playerSubPhase == 2)
        {
          playerY.subtract(131072);
          if(playerY.intValue() <= 105)
          {
            playerSubPhase += 1;
            phaseCounter = 2;
          }
        }
        else
        {
          phaseCounter -= 1;
          if(phaseCounter == 0)
          {
            changeScreen(2);

            playSound(0);
            getSlotPending(midlet)[0] = 0;
            getSlotState(midlet)[0] = 1;
          }
        }

        break;
      case 0:
      {
        // Each direction bit sets a 3-pixel step; when both keys of a pair are held, the later
        // test (right, down) wins.
        velocityX = 0;
        velocityY = 0;
        if((keysPressedPrev & 0x4) != 0)
        {
          velocityX = -196608;
        }

        if((keysPressedPrev & 0x8) != 0)
        {
          velocityX = 196608;
        }

        if((keysPressedPrev & 0x1) != 0)
        {
          velocityY = -196608;
        }

        if((keysPressedPrev & 0x2) != 0)
        {
          velocityY = 196608;
        }

        playerX.add(velocityX);
        playerY.add(velocityY);
        // A dash needs a bomb, a fresh 0x20 press, no dash already running and normal play.
        if((dashActive == 0) && (bombs != 0) && (stageMode == 0) && ((keysReleasedPrev & 0x20) != 0))
        {
          dashActive = 1;
          bombs -= 1;

          dashStep = 0;
          dashCounter = -6;
          dashDirection = 1;

          playSoundEffect(4);
        }

        if(dashActive != 0)
        {
          // The counter advances on even ticks only, so the dash lasts about 48 ticks. dashStep
          // changes the ship tile while the counter is at or above 0.
          playerY.add(dashCounter / 2 << 16);

          if((frameCount & 0x1) == 0)
          {
            dashCounter += dashDirection;
          }

          if(dashDirection > 0)
          {
            if(dashCounter == -1)
            {
              dashStep = 1;
            }
            else if(dashCounter == 0)
            {
              dashStep = 2;
            }
            else if(dashCounter == 6)
            {
              dashDirection = (-dashDirection);
            }
          }
          else
          {
            if(dashCounter == 0)
            {
              dashStep = 0;
            }
            else if(dashCounter == -6)
            {
              dashActive = 0;
            }

          }

        }

        int px = playerX.intValue();
        int py = playerY.intValue();

        // Clamps x to 5 .. screenWidth - 20 and y to 30 .. screenHeight - 15; 327680 is 5 << 16
        // and 1966080 is 30 << 16.
        if(px < 5)
        {
          playerX.value = 327680;
        }

        if(px + 15 > screenWidth - 5)
        {
          px = screenWidth - 5 - 15;
          playerX.value = (px << 16);
        }

        if(py < 30)
        {
          playerY.value = 1966080;
        }

        if(py + 15 > screenHeight)
        {
          py = screenHeight - 15;
          playerY.value = (py << 16);
        }

        // Fires automatically on every fourth tick and also on each new fire press, but never
        // during a dash or outside normal play.
        if((dashActive == 0) && (playerState == 1) && (stageMode == 0) && (((frameCount & 0x3) == 0) || ((keysReleasedPrev & 0x10) != 0) || (((keysPressedPrev & 0x10) != 0) && ((frameCount & 0x3) == 0))))
        {
          int maxShots = 3;
          // With both guns docked, the side shot limit doubles.
          if((sideGunActive[0] != 0) && (sideGunLocked[0] != 0) && (sideGunActive[1] != 0) && (sideGunLocked[1] != 0))
          {
            maxShots = 6;
          }
          // Needs a free slot among the nine, fewer than 6 main shots and side shots under the
          // limit; the main shot takes the highest free slot.
          if((9 - (playerShots + secondaryShots) > 0) && (playerShots < 6) && (secondaryShots < maxShots))
          {
            for(int i = 8; i >= 0; i--)
            {
              if(playerShotActive[i] == 0)
              {
                playerShotActive[i] = 1;
                playerShotOwner[i] = 0;
                if(bonusWeapon == 0)
                {
                  playerShotType[i] = 43;
                }
                else
                {
                  playerShotType[i] = 44;
                }
                // The shot starts at the ship's y, 3 pixels right of the ship for the normal shot
                // and 2 for the wide one.
                playerShotY[i] = playerY.copy();
                int x = playerX.intValue();
                if(bonusWeapon == 0)
                {
                  playerShotX[i].value = (x + 3 << 16);

                  playerShotW[i] = 8;
                  playerShotH[i] = 6;
                }
                else
                {
                  playerShotX[i].value = (x + 2 << 16);

                  playerShotW[i] = 13;
                  playerShotH[i] = 7;
                }

                playerShots += 1;

                playSoundEffect(3);
                break;
              }

            }

            // Each docked gun with fewer than 3 shots out adds a 1x6 shot 5 pixels right of the
            // gun (327680 is 5 << 16), in further free slots.
            for(int s = 1; s >= 0; s--)
            {
              if((sideGunActive[s] != 0) && (sideGunLocked[s] != 0) && (sideGunShots[s] < 3))
              {
                for(int i = 8; i >= 0; i--)
                {
                  if(playerShotActive[i] == 0)
                  {
                    playerShotActive[i] = 1;
                    playerShotOwner[i] = (s + 1);

                    playerShotType[i] = 42;

                    playerShotW[i] = 1;
                    playerShotH[i] = 6;

                    playerShotX[i] = sideGunX[s].copy();

                    playerShotX[i].add(327680);

                    playerShotY[i] = playerY.copy();
                    sideGunShots[s] += 1;

                    secondaryShots += 1;

                    break;
                  }
                }
              }
            }
          }
        }

        break;
      }
      // Stage-start launch: the ship is placed centred at y 95 (6225920 is 95 << 16) with dashStep
      // 6. After 5 ticks the transition sprite starts to leave and the ship climbs 4 pixels per
      // tick, stepping dashStep down to 3. It then runs a -6 to 14 arc before control returns.
      case 2:
        switch(playerSubPhase)
        {
        case 0:
          playerSubPhase += 1;

          dashStep = 6;

          phaseCounter = 5;
          playerX.value = ((screenWidth - 15) / 2 << 16);

          playerY.value = 6225920;
          break;

        case 1:
          phaseCounter -= 1;
          if(phaseCounter == 0)
          {
            playerSubPhase += 1;
            phaseCounter = 12;
            transitionPhase = 3;
            transitionSubStep = 0;
          }

          break;

        case 2:
          playerY.subtract(262144);

          phaseCounter -= 1;
          if(phaseCounter == 0)
          {
            if(dashStep != 3)
            {
              phaseCounter = 2;

              dashStep -= 1;
            }
            else
            {
              playerSubPhase += 1;
              dashStep = 0;
              dashCounter = -6;
              dashDirection = 1;
            }
          }

          break;

        default:
          playerY.add(dashCounter / 2 << 16);

          // Here the counter steps every tick, and the rise to 14 makes a longer arc than a bombed
          // dash.
          dashCounter += dashDirection;
          if(dashDirection > 0)
          {
            if(dashCounter == -2)
            {
              dashStep = 1;

              playSoundEffect(4);
            }
            else if(dashCounter == 0)
            {
              dashStep = 2;
            }
            else if(dashCounter == 14)
            {
              dashDirection = (-dashDirection);
            }

          }
          else
          {
            if(dashCounter == 0)
            {
              dashStep = 0;
            }
            else if(dashCounter == -6)
            {
              // End of the arc: control passes to the player and the overlay is cleared.
              playerPhase = 0;
              playerSubPhase = 0;
              spriteMode = 0;
            }

          }
        }
        break;
    // Stage-clear docking: the ship flies at 4 pixels per tick towards (60, 100), snaps to centre
    // at y 95, steps dashStep up to 6, sends the transition sprite away, then climbs and arcs as
    // in the launch.
    case 3:
        int px = playerX.intValue();
        int py = playerY.intValue();

        switch(playerSubPhase)
        {
        case 0:
          playerSubPhase += 1;
          dashActive = 0;
          dashStep = 0;
          break;
        case 1:
          // Tests use the ship centre (px + 7, py + 5); once it is within 4 pixels of y 100, only
          // the horizontal part of the velocity is kept.
          if((96 < py + 5) && (py + 5 < 104))
          {
            playerSubPhase += 1;
            int vectorIndex = directionIndex(px + 7, py + 5, 60, 100);

            velocityX = (directionVectors[vectorIndex][1] << 6);
          }
          else
          {
            int vectorIndex = directionIndex(px + 7, py + 5, 60, 100);

            // [0] of a direction is vertical and [1] horizontal; << 6 turns length 4096 into 4 <<
            // 16, 4 pixels per tick.
            velocityY = (directionVectors[vectorIndex][0] << 6);
            velocityX = (directionVectors[vectorIndex][1] << 6);

            playerX.add(velocityX);
            playerY.add(velocityY);
          }

          break;
        case 2:
          if((56 < px + 7) && (px + 7 < 64))
          {
            playerSubPhase += 1;

            phaseCounter = 5;

            playerX.value = ((screenWidth - 15) / 2 << 16);

            playerY.value = 6225920;
          }
          else
          {
            playerX.add(velocityX);
          }

          break;
        case 3:
          phaseCounter -= 1;
          if(phaseCounter == 0)
          {
            playerSubPhase += 1;
            phaseCounter = 2;
            dashStep = 3;
          }

          break;

        case 4:
          phaseCounter -= 1;
          if(phaseCounter == 0)
          {
            if(dashStep != 6)
            {
              phaseCounter = 2;
              dashStep += 1;
            }
            else
            {
              playerSubPhase += 1;
              phaseCounter = 2;
            }
          }

          break;

        case 5:
          phaseCounter -= 1;
          if(phaseCounter == 0)
          {
            playerSubPhase += 1;
            phaseCounter = 12;
            transitionPhase = 3;
            transitionSubStep = 0;
            spriteMode = 0;
          }

          break;

        case 6:
          playerY.subtract(262144);

          phaseCounter -= 1;
          if(phaseCounter == 0)
          {
            if(dashStep != 3)
            {
              phaseCounter = 2;

              dashStep -= 1;
            }
            else
            {
              playerSubPhase += 1;
              dashStep = 0;
              dashCounter = -6;
              dashDirection = 1;
            }
          }

          break;
        default:
          playerY.add(dashCounter / 2 << 16);

          dashCounter += dashDirection;
          if(dashDirection > 0)
          {
            if(dashCounter == -2)
            {
              dashStep = 1;

              // The overlay shows the next wave number while the arc rises and is cleared when the
              // counter comes back to 0.
              spriteMode = 1;

              playSoundEffect(4);
            }
            else if(dashCounter == 0)
            {
              dashStep = 2;
            }
            else if(dashCounter == 14)
            {
              dashDirection = (-dashDirection);
            }
          }
          else
          {
            if(dashCounter == 0)
            {
              dashStep = 0;
              spriteMode = 0;
            }
            else if(dashCounter == -6)
            {
              playerPhase = 0;
              playerSubPhase = 0;
            }

          }

        }
        break;
    }
    }

    /**
     * Runs each active side gun: state 0 places it above the screen on its side, 1 homes in on its
     * docking spot and docks within 5 pixels, 2 stays docked, 3 flies off until it leaves the
     * field. Only paths that break out of the switch reach the follow code after it.
     */
    private void updateSideGunsState()
    {
      int targetX = playerX.intValue();
      int targetY = playerY.intValue();
      for(int i = 1; i >= 0; i--)
      {
        if(sideGunActive[i] != 0)
        {
          switch(sideGunState[i])
          {
          case 0:
            if(i == 0)
            {
              // Gun 0 starts at x 0 and gun 1 at x 115 (7536640 is 115 << 16), both at y -12.
              sideGunX[i].value = 0;
              sideGunOffsetX[i] = -11;
            }
            else
            {
              sideGunX[i].value = 7536640;
              sideGunOffsetX[i] = 15;
            }
            sideGunY[i].value = -786432;

            sideGunFrame[i] = 2;

            sideGunState[i] += 1;
            // continue skips the follow code after the switch.
            continue;
          case 1:
          {
            int gunX = sideGunX[i].intValue();
            int gunY = sideGunY[i].intValue();

            // If the ship is hit, a gun that is still homing is destroyed too.
            if(playerState == -1)
            {
              sideGunActive[i] = 0;
              addExplosion(gunX - 4, gunY - 3, 0);
              continue;
            }
            if((targetX + sideGunOffsetX[i] - 5 < gunX) && (gunX < targetX + sideGunOffsetX[i] + 5) && (targetY - 5 < gunY) && (gunY < targetY + 5))
            {
              sideGunState[i] += 1;
              sideGunFrame[i] = 2;
              sideGunLocked[i] = 1;
              break;
            }

            // The spin animation cycles tiles 2 to 9, one step every 2 ticks.
            if((frameCount & 0x1) == 0)
            {
              sideGunFrame[i] += 1;

              if(sideGunFrame[i] == 10)
              {
                sideGunFrame[i] = 2;
              }
            }
            // Homes in at 8 pixels per tick (4096 << 7 is 8 << 16), re-aimed on every tick.
            int vectorIndex = directionIndex(gunX, gunY, targetX + sideGunOffsetX[i], targetY);

            sideGunVelX[i] = (directionVectors[vectorIndex][0] << 7);
            sideGunVelY[i] = (directionVectors[vectorIndex][1] << 7);

            sideGunX[i].add(sideGunVelY[i]);
            sideGunY[i].add(sideGunVelX[i]);
            continue;
          }
          case 2:
            break;
          default:
          {
            int gunX = sideGunX[i].intValue();
            int gunY = sideGunY[i].intValue();
            if((gunY < -11) || (gunY > screenHeight) || (gunX < -11) || (gunX > screenWidth))
            {
              sideGunActive[i] = 0;
            }
            else
            {
              if((frameCount & 0x1) == 0)
              {
                sideGunFrame[i] += 1;

                if(sideGunFrame[i] == 10)
                {
                  sideGunFrame[i] = 2;
                }
              }

              sideGunX[i].add(sideGunVelY[i]);
              sideGunY[i].add(sideGunVelX[i]);

            }

            continue;
          }
          }
          // Locked guns follow the player; once the wave is cleared they fly away.
          sideGunX[i].value = (targetX + sideGunOffsetX[i] << 16);

          sideGunY[i].value = (targetY << 16);

          // Leaves up-left (direction 13) or up-right (3) and sets its bit in powerUpMask so stage
          // phase 3 brings it back.
          if((patternState >= 4) && (activeEnemies == 0))
          {
            sideGunState[i] += 1;
            sideGunLocked[i] = 0;
            powerUpMask |= 1 << i;
            int vectorIndex;
            if(i == 0)
            {
              vectorIndex = 13;
            }
            else
            {
              vectorIndex = 3;
            }

            sideGunVelX[i] = (directionVectors[vectorIndex][0] << 7);
            sideGunVelY[i] = (directionVectors[vectorIndex][1] << 7);
          }
        }
      }
    }

    /**
     * Tests each active shot against live (flag 1) enemies by box overlap, one hit per shot. Shots
     * that hit nothing move up 8 pixels per tick (524288 is 8 << 16) and are removed once fully
     * above the top.
     */
    private void updatePlayerShots()
    {
      for(int i = 8; i >= 0; i--)
      {
        if(playerShotActive[i] != 0)
        {
          for(int j = 8; j >= 0; j--)
          {
            if(enemyActive[j] != 1)
              continue;
            int sx = playerShotX[i].intValue();
            int sy = playerShotY[i].intValue();
            int ax = enemyX[j].intValue();
            int ay = enemyY[j].intValue();
            if((ay + enemyHeight[j] < sy) || (ay > sy + playerShotH[i]) || (ax + enemyWidth[j] < sx) || (ax > sx + playerShotW[i]))
              continue;
            // Example: a kind-3 enemy has 8 hit points, so it flashes on the first seven hits and
            // dies on the eighth.
            enemyHitPoints[j] -= 1;
            if(enemyHitPoints[j] <= 0)
            {
              enemyActive[j] = 0;
              activeEnemies -= 1;

              enemiesKilled += 1;

              addScore(enemyScore[j]);
              // Kind 4 is not freed yet: it stays counted, is marked -1 and enters its death
              // sequence at subState 4.
              if(enemyKind[j] == 4)
              {
                enemyActive[j] = -1;
                activeEnemies += 1;

                enemyHitTimer[j] = 0;
                enemySubState[j] = 4;
              }
              else if(enemyKind[j] == 5)
              {
                // Explosions are centred on the enemy using an 18x18 effect size; kind 3 uses the
                // type-1 explosion sound.
                addExplosion(ax + (enemyWidth[j] - 18) / 2, ay + (enemyHeight[j] - 18) / 2, 0);

                bossHits -= 1;
                // The formation member whose hit brings the count to 0 drops its variant as the
                // bonus at its position.
                if(bossHits == 0)
                {
                  bossActive = 0;
                  bonusActive = 1;
                  bonusX = enemyX[j].intValue();
                  bonusY = enemyY[j].intValue();
                  bonusType = enemyVariant[j];
                  bonusFrame = (45 + bonusType);
                }

              }
              else if(enemyKind[j] != 3)
              {
                addExplosion(ax + (enemyWidth[j] - 18) / 2, ay + (enemyHeight[j] - 18) / 2, 0);
              }
              else
              {
                addExplosion(ax + (enemyWidth[j] - 18) / 2, ay + (enemyHeight[j] - 18) / 2, 1);
              }

            }
            else
            {
              // A hit that does not kill gives two flash ticks, during which later shots pass
              // through.
              enemyActive[j] = -1;
              enemyHitTimer[j] = 2;
            }

            // Freeing a shot must decrement the right counter; side shots are recognised by tile
            // 42 and also give back their gun's share.
            playerShotActive[i] = 0;
            if(playerShotOwner[i] != 0)
            {
              sideGunShots[(playerShotOwner[i] - 1)] -= 1;
            }
            if(playerShotType[i] != 42)
            {
              playerShots -= 1;
            }
            else
            {
              secondaryShots -= 1;
            }

            break;
          }

          if(playerShotActive[i] != 0)
          {
            playerShotY[i].add(-524288);

            if(playerShotY[i].intValue() + playerShotH[i] < 0)
            {
              playerShotActive[i] = 0;
              if(playerShotOwner[i] != 0)
              {
                sideGunShots[(playerShotOwner[i] - 1)] -= 1;
              }
              if(playerShotType[i] != 42)
              {
                playerShots -= 1;
              }
              else
              {
                secondaryShots -= 1;
              }

            }

          }

        }

      }

    }

    /**
     * For each occupied slot: contact tests for live enemies, the flash countdown for hit ones,
     * then movement by kind. Velocities are applied crosswise: enemyVelY moves x and enemyVelX
     * moves y.
     */
    private void updateEnemies()
    {
      int targetX = playerX.intValue();
      int targetY = playerY.intValue();
      for(int j = 8; j >= 0; j--)
      {
        if(enemyActive[j] != 0)
        {
          if(enemyActive[j] == 1)
          {
            // The ship hit box is inset 3 pixels at the sides and 2 at the top and bottom of its
            // 15x11 area.
            if((dashActive == 0) && (playerState == 1))
            {
              int ex = enemyX[j].intValue();
              int ey = enemyY[j].intValue();
              if((ey + enemyHeight[j] >= targetY + 2) && (ey <= targetY + 11 - 2) && (ex + enemyWidth[j] >= targetX + 3) && (ex <= targetX + 15 - 3))
              {
                // changeScreen(3) handles the ship's death. The enemy dies too unless it is kind
                // 4, and either way it skips movement this tick.
                changeScreen(3);
                if(enemyKind[j] == 5)
                {
                  bossHits -= 1;
                  if(bossHits == 0)
                  {
                    bossActive = 0;
                  }
                }

                if(enemyKind[j] != 4)
                {
                  enemyActive[j] = 0;
                  activeEnemies -= 1;

                  enemiesKilled += 1;

                  addScore(enemyScore[j]);
                  if(enemyKind[j] != 3)
                  {
                    addExplosion(ex + (enemyWidth[j] - 18) / 2, ey + (enemyHeight[j] - 18) / 2, 0);

                  }
                  else
                  {
                    addExplosion(ex + (enemyWidth[j] - 18) / 2, ey + (enemyHeight[j] - 18) / 2, 1);

                  }

                }

                continue;
              }
              else
              {
                // A docked gun rams the enemy: the gun is lost, and an enemy other than kind 4
                // dies, scoring its value plus 500.
                for(int i = 1; i >= 0; i--)
                {
                  if((sideGunActive[i] != 0) && (sideGunLocked[i] != 0))
                  {
                    int gunX = sideGunX[i].intValue();
                    int gunY = sideGunY[i].intValue();
                    if((ey + enemyHeight[j] >= gunY) && (ey <= gunY + 10) && (ex + enemyWidth[j] >= gunX) && (ex <= gunX + 11))
                    {
                      sideGunActive[i] = 0;
                      addExplosion(gunX - 4, gunY - 3, 0);

                      if(enemyKind[j] == 5)
                      {
                        bossHits -= 1;
                        if(bossHits == 0)
                        {
                          bossActive = 0;
                        }
                      }

                      if(enemyKind[j] != 4)
                      {
                        enemyActive[j] = 0;
                        activeEnemies -= 1;

                        enemiesKilled += 1;

                        addScore(enemyScore[j]);
                        addScore(500);
                        if(6 - activeEffects >= 3)
                        {
                          // The score strip draws digits from tile 91, so tiles 96, 91, 91 read 5,
                          // 0, 0; they are only placed when three effect slots are free.
                          addTimedEffect(gunX - 4, gunY, 96, 20);
                          addTimedEffect(gunX + 4, gunY, 91, 19);
                          addTimedEffect(gunX + 12, gunY, 91, 18);
                        }

                        if(enemyKind[j] != 3)
                        {
                          addExplosion(ex + (enemyWidth[j] - 18) / 2, ey + (enemyHeight[j] - 18) / 2, 0);

                        }
                        else
                        {
                          addExplosion(ex + (enemyWidth[j] - 18) / 2, ey + (enemyHeight[j] - 18) / 2, 1);

                        }

                      }

                    }

                  }

                }

              }

            }

          }
          else if(enemyHitTimer[j] != 0)
          {
            // While flashing, the enemy neither moves nor fires.
            enemyHitTimer[j] -= 1;

            if(enemyHitTimer[j] != 0) {
              continue;
            }
            enemyActive[j] = 1;
          }

          if((enemyKind[j] == 0) || (enemyKind[j] == 2)) {
            // Kinds 0 and 2 enter above the top, on the half of the screen away from the ship; a 1
            // in 10 roll puts them on the ship's half instead.
            if(enemySubState[j] == 0)
            {
              enemySubState[j] += 1;

              enemyFrame[j] = 6;
              enemyY[j].value = (-enemyHeight[j] << 16);

              boolean side = false;

              if((random.nextInt() >>> 1) % 10 == 0)
              {
                side = !side;
              }

              if(targetX + 7 < screenWidth / 2)
              {
                side = !side;
              }

              if(!side)
              {
                // Left half gives x from 5 to screenWidth / 2 - 8; the right half starts at
                // screenWidth / 2 - 7.
                enemyX[j].value = (((random.nextInt() >>> 1) % (screenWidth / 2 - 12) + 12 - 7) << 16);
              }
              else
              {
                enemyX[j].value = (((random.nextInt() >>> 1) % (screenWidth / 2 - 12) + screenWidth / 2 - 7) << 16);
              }

              int x = enemyX[j].intValue();
              enemyY[j].intValue();

              if(enemyKind[j] == 0)
              {
                // Kind 0 dives in direction 7 (6 one time in 10), mirrored to 9 or 10 when the
                // ship is to its left; its horizontal speed uses × 40, half the vertical scale.
                enemyAngle[j] = 7;

                if((random.nextInt() >>> 1) % 10 == 0)
                {
                  enemyAngle[j] -= 1;
                }

                if(targetX + 7 < x + enemyWidth[j] / 2)
                {
                  enemyAngle[j] = (8 + (8 - enemyAngle[j]));
                }

                enemyVelY[j] = directionVectors[enemyAngle[j]][1] * 40;

                enemyTimer[j] = (((random.nextInt() >>> 1) % 3 - 1) * 10);
              }
              else
              {
                enemyAngle[j] = 8;
                enemyVelY[j] = directionVectors[enemyAngle[j]][1] * 80;

                // Kind 2 drops straight down (direction 8) and turns somewhere from 60 pixels
                // above to 10 below the ship's top.
                enemyTimer[j] = (((random.nextInt() >>> 1) % 8 - 6) * 10);
              }

              // The one aimed shot comes after 10 to 19 ticks.
              enemyShotTimer[j] = ((random.nextInt() >>> 1) % 10 + 10);

              enemyVelX[j] = directionVectors[enemyAngle[j]][0] * 80;

            }
            else if(enemySubState[j] == 1)
            {
              enemyX[j].add(enemyVelY[j]);
              enemyY[j].add(enemyVelX[j]);

              int x = enemyX[j].intValue();
              int y = enemyY[j].intValue();

              // The shot fires only if the countdown reaches 0 this tick, a 0..15 roll is under
              // the current chance, and a bullet slot is free. Otherwise it is lost, because the
              // timer stays at 0.
              if((enemyShotTimer[j] != 0) && (--enemyShotTimer[j] == 0) && (((random.nextInt() >>> 1) % 16 < paramTable[(32 + beatIndex)]) && (activeEnemyBullets < 9)))
              {
                int sx = x + (enemyWidth[j] - 3) / 2;
                int sy = y + (enemyHeight[j] - 3) / 2;

                // Aimed from the bullet centre to the ship centre (targetX + 7, targetY + 5).
                addEnemyBullet(sx, sy, directionIndex(sx + 1, sy + 1, targetX + 7, targetY + 5));

              }

              if(targetY + enemyTimer[j] < y + enemyHeight[j])
              {
                if(enemyKind[j] == 0)
                {
                  enemySubState[j] += 1;
                  enemyTimer[j] = 2;
                  enemyFrame[j] = 10;
                  // Reflects the vertical direction: a becomes 8 - a below 8 and 24 - a above, so
                  // 7 (down-right) turns into 1 (up-right).
                  if(enemyAngle[j] < 8)
                  {
                    enemyAngle[j] = (~enemyAngle[j] & 7) + 1;
                  }
                  else
                  {
                    enemyAngle[j] = (~enemyAngle[j] & 7) + 9;
                  }

                  enemyVelY[j] = directionVectors[enemyAngle[j]][1] * 40;
                }
                else
                {
                  // Kind 2 veers towards the ship's side at 9 or 7 and bends one more step after 4
                  // ticks.
                  enemySubState[j] = 3;
                  enemyTimer[j] = 4;
                  if(targetX + 7 < x + enemyWidth[j] / 2)
                  {
                    enemyFrame[j] = 13;
                    enemyAngle[j] = 9;
                  }
                  else
                  {
                    enemyFrame[j] = 14;
                    enemyAngle[j] = 7;
                  }

                  enemyVelY[j] = directionVectors[enemyAngle[j]][1] * 80;
                }

                enemyVelX[j] = directionVectors[enemyAngle[j]][0] * 80;
              }

            }
            else if(enemySubState[j] == 2)
            {
              // Turn animation: frames 10 to 13, one every 2 ticks; when frame 12 advances, the
              // enemy climbs away.
              if(--enemyTimer[j] == 0)
              {
                enemyTimer[j] = 2;
                if(enemyFrame[j]++ == 12)
                {
                  enemySubState[j] += 1;
                }
              }
            }
            else
            {
              enemyX[j].add(enemyVelY[j]);
              enemyY[j].add(enemyVelX[j]);

              enemyX[j].intValue();
              int y = enemyY[j].intValue();
              if(enemyKind[j] == 0)
              {
                // A climbing kind-0 enemy is freed once fully above the top.
                if(y < -enemyHeight[j])
                {
                  enemyActive[j] = 0;
                  activeEnemies -= 1;
                }

              }
              else
              {
                if(--enemyTimer[j] == 0)
                {
                  // With -1, later decrements never hit 0 again, so the bend happens only once.
                  enemyTimer[j] = -1;
                  if(enemyFrame[j] == 13)
                  {
                    enemyAngle[j] += 1;
                  }
                  else
                  {
                    enemyAngle[j] -= 1;
                  }

                  enemyVelX[j] = directionVectors[enemyAngle[j]][0] * 80;

                  enemyVelY[j] = directionVectors[enemyAngle[j]][1] * 80;

                }

                if(y > screenHeight)
                {
                  enemyActive[j] = 0;
                  activeEnemies -= 1;
                }

              }

            }

          }
          else if(enemyKind[j] == 1)
          {
            // Kind 1 enters from a random side at a height from 20 to below screenHeight / 2,
            // heading 3..5 or 11..13, and steers towards the ship a limited number of times.
            int x = enemyX[j].intValue();
            int y = enemyY[j].intValue();

            if(enemySubState[j] == 0)
            {
              enemySubState[j] += 1;

              enemyVariant[j] = ((random.nextInt() >>> 1) % 2);
              if(enemyVariant[j] == 0)
              {
                enemyX[j].value = (-enemyWidth[j] << 16);
                enemyAngle[j] = ((random.nextInt() >>> 1) % 3 + 3);
              }
              else
              {
                enemyX[j].value = (screenWidth << 16);
                enemyAngle[j] = ((random.nextInt() >>> 1) % 3 + 11);
              }

              enemyY[j].value = ((random.nextInt() >>> 1) % (screenHeight / 2 - 20) + 20 << 16);

              // The sprite frame follows the heading in pairs: 2 + angle / 2.
              enemyFrame[j] = (2 + (enemyAngle[j] >>> 1));

              enemyVelX[j] = directionVectors[enemyAngle[j]][0] * 80;

              enemyVelY[j] = directionVectors[enemyAngle[j]][1] * 80;

              // enemyTimer is the number of steering steps (8 to 31), enemyFireTimer the ticks to
              // the next step, enemyShotTimer the ticks to its single shot.
              enemyTimer[j] = ((random.nextInt() >>> 1) % 24 + 8);
              enemyFireTimer[j] = ((random.nextInt() >>> 1) % 10 + 5);
              enemyShotTimer[j] = ((random.nextInt() >>> 1) % 25 + 10);
            }
            else
            {
              // Same single-shot rule as kinds 0 and 2, but only while above the bottom edge.
              if((enemyShotTimer[j] != 0) && (y < screenHeight) && (--enemyShotTimer[j] == 0) && (((random.nextInt() >>> 1) % 16 < paramTable[(32 + beatIndex)]) && (activeEnemyBullets < 9)))
              {
                int sx = x + (enemyWidth[j] - 3) / 2;
                int sy = y + (enemyHeight[j] - 3) / 2;

                addEnemyBullet(sx, sy, directionIndex(sx + 1, sy + 1, targetX + 7, targetY + 5));

              }

              if((enemyTimer[j] != 0) && (--enemyFireTimer[j] == 0))
              {
                enemyTimer[j] -= 1;

                enemyFireTimer[j] = ((random.nextInt() >>> 1) % 2 + 2);

                // Each steering event turns one step (22.5 degrees); the sign test differs by
                // entry side because the raw difference is not wrapped. Example: variant 0 heading
                // 4 with the ship straight below (direction 8) gives 4, not above 8, so the
                // heading becomes 5.
                int vectorIndex = directionIndex(x + enemyWidth[j] / 2, y + enemyHeight[j] / 2, targetX + 7, targetY + 5);

                vectorIndex -= enemyAngle[j];
                if(enemyVariant[j] == 0)
                {
                  if(vectorIndex > 8)
                  {
                    enemyAngle[j] -= 1;
                  }
                  else
                  {
                    enemyAngle[j] += 1;
                  }
                }
                else if(vectorIndex > -8)
                {
                  enemyAngle[j] -= 1;
                }
                else
                {
                  enemyAngle[j] += 1;
                }

                // Masking keeps the heading in 0..15 after stepping past 0 or 15.
                enemyAngle[j] &= 15;

                enemyFrame[j] = (2 + (enemyAngle[j] >>> 1));

                enemyVelX[j] = directionVectors[enemyAngle[j]][0] * 80;

                enemyVelY[j] = directionVectors[enemyAngle[j]][1] * 80;

              }

              enemyX[j].add(enemyVelY[j]);
              enemyY[j].add(enemyVelX[j]);

              // The off-screen test uses the position from before this tick's move.
              if((y < -enemyHeight[j]) || (y > screenHeight) || (x < -enemyWidth[j]) || (x > screenWidth))
              {
                enemyActive[j] = 0;
                activeEnemies -= 1;
              }

            }

          }
          else if(enemyKind[j] == 3)
          {
            // Kind 3 rises 1 pixel per tick from the bottom on the half away from the ship, 15
            // pixels in from the edges, firing a three-way spread every 36 to 59 ticks after the
            // first.
            if(enemySubState[j] == 0) {
              enemySubState[j] += 1;

              if(targetX + 7 < screenWidth / 2)
              {
                enemyX[j].value = (((random.nextInt() >>> 1) % (screenWidth / 2 - 30) + screenWidth / 2 + 15) << 16);
              }
              else
              {
                enemyX[j].value = (((random.nextInt() >>> 1) % (screenWidth / 2 - 30) + 15) << 16);
              }

              enemyY[j].value = (screenHeight << 16);

              enemyTimer[j] = ((random.nextInt() >>> 1) % 24 + 32);
            }
            else if(enemyActive[j] == 1)
            {
              enemyY[j].subtract(65536);

              int x = enemyX[j].intValue();
              int y = enemyY[j].intValue();

              if(--enemyTimer[j] == 0)
              {
                enemyTimer[j] = ((random.nextInt() >>> 1) % 24 + 36);

                // Needs three free bullet slots; the spread is the aimed direction and two steps
                // (45 degrees) either side of it, wrapped with & 0xF.
                if(9 - activeEnemyBullets >= 3)
                {
                  int sx = x + (enemyWidth[j] - 3) / 2;
                  int sy = y + (enemyHeight[j] - 3) / 2;

                  int vectorIndex = directionIndex(sx + 1, sy + 1, targetX + 7, targetY + 5);

                  addEnemyBullet(sx, sy, vectorIndex + 2 & 0xF);
                  addEnemyBullet(sx, sy, vectorIndex);
                  addEnemyBullet(sx, sy, vectorIndex - 2 & 0xF);
                }

              }

              if((y < -enemyHeight[j]) || (y > screenHeight) || (x < -enemyWidth[j]) || (x > screenWidth))
              {
                enemyActive[j] = 0;
                activeEnemies -= 1;
              }

            }

          }
          else if(enemyKind[j] == 4)
          {
            int x = enemyX[j].intValue();
            int y = enemyY[j].intValue();

            switch(enemySubState[j])
            {
            // Large-enemy cycle: 0 enters centred above the top and descends 1 pixel per tick for
            // 49..88 ticks, 2 hovers 30..59 ticks, 1 climbs until fully above the top, then 2 and
            // 0 again. State 3 does the moving and picks the next state.
            case 0:
              enemySubState[j] = 3;

              enemyVelX[j] = 65536;

              enemyTimer[j] = ((random.nextInt() >>> 1) % 40 + 49);

              enemyFireTimer[j] = 20;

              enemyX[j].value = ((screenWidth - enemyWidth[j]) / 2 + 1 << 16);

              enemyY[j].value = (-(enemyHeight[j] + 4) << 16);

              musicCue = 203;
              break;
            case 1:
              enemySubState[j] = 3;
              enemyVelX[j] = -65536;

              enemyTimer[j] = (y + (enemyHeight[j] + 4));
              break;
            case 2:
              enemySubState[j] = 3;

              enemyVelX[j] = 0;

              enemyTimer[j] = ((random.nextInt() >>> 1) % 30 + 30);

              break;
            case 3:
              enemyY[j].add(enemyVelX[j]);

              // A non-zero velocity means a move just ended, so hover next; after a hover, being
              // above the top leads to re-entry, and anywhere else to a climb.
              if(--enemyTimer[j] == 0)
              {
                if(enemyVelX[j] != 0)
                {
                  enemySubState[j] = 2;
                } else if(y < 0) {
                  enemySubState[j] = 0;
                } else {
                  enemySubState[j] = 1;
                }

              }

              // Volleys come every 15..29 ticks after the first at 20. Each volley uses two
              // different muzzles of the four in paramTable[24..31], each firing a three-way
              // spread one step apart if three bullet slots are free.
              if(--enemyFireTimer[j] != 0)
                break;
              enemyFireTimer[j] = ((random.nextInt() >>> 1) % 15 + 15);

              int lastChoice = -1;
              for(int k = 1; k >= 0; k--)
              {
                if(9 - activeEnemyBullets >= 3)
                {
                  int choice;
                  do
                  {
                    choice = (random.nextInt() >>> 1) % 4;
                  }
                  while(lastChoice == choice);

                  lastChoice = choice;

                  int sx = x + paramTable[(24 + choice * 2)];
                  int sy = y + paramTable[(24 + choice * 2 + 1)];

                  int vectorIndex = directionIndex(sx + 1, sy + 1, targetX + 7, targetY + 5);

                  addEnemyBullet(sx, sy, vectorIndex + 1 & 0xF);
                  addEnemyBullet(sx, sy, vectorIndex);
                  addEnemyBullet(sx, sy, vectorIndex - 1 & 0xF);
                }

              }

              break;
            // Death sequence after the last hit point: three 6-tick stages of explosions, then the
            // slot is freed and bossMode cleared so the script resumes. Kind -1 explosions play no
            // sound.
            case 4:
              enemySubState[j] += 1;
              enemyTimer[j] = 6;

              addExplosion(x + 2, y + 5, -1);

              addExplosion(x + 46, y + 5, 0);

              break;
            case 5:
              if(--enemyTimer[j] == 3)
              {
                addExplosion(x + 24, y + 5, -1);

                addExplosion(x + 24, y + 32, 1);

              }
              else if(enemyTimer[j] == 0)
              {
                enemySubState[j] += 1;
                enemyTimer[j] = 6;

                addExplosion(x + 12, y + 5, -1);

                addExplosion(x + 24, y + 14, -1);

                addExplosion(x + 36, y + 5, 0);

              }

              break;

            case 6:
              if(--enemyTimer[j] == 4)
              {
                addExplosion(x + 2, y + 5, -1);

                addExplosion(x + 46, y + 5, -1);

                addExplosion(x + 24, y + 32, 1);

              }
              else if(enemyTimer[j] == 0)
              {
                enemySubState[j] += 1;
                enemyTimer[j] = 6;

                addExplosion(x + 24, y + 2, -1);

                addExplosion(x + 24, y + 17, 1);

              }

              break;
            default:
              if(--enemyTimer[j] == 0)
              {
                enemyActive[j] = 0;
                activeEnemies -= 1;

                bossMode = 0;

                musicCue = 203;
              }

              break;
            }

          } else if(enemySubState[j] == 0)
          {
            // Formation members wait 1, 4, 7, 10 or 13 ticks, then appear at the bossSide edge at
            // bossStartY (variants 0 and 1), or 6 pixels in from that side at the top (2) or
            // bottom (3); 393216 is 6 << 16.
            if(--enemyTimer[j] == 0)
            {
              if(enemyVariant[j] < 2)
              {
                if(bossSide == 0)
                {
                  enemyX[j].value = (-enemyWidth[j] << 16);
                }
                else
                {
                  enemyX[j].value = (screenWidth << 16);
                }

                enemyY[j].value = (bossStartY << 16);
              }
              else if(enemyVariant[j] == 2)
              {
                if(bossSide == 0)
                {
                  enemyX[j].value = 393216;
                }
                else
                {
                  enemyX[j].value = ((screenWidth - enemyWidth[j] - 6 << 16));

                }

                enemyY[j].value = (-enemyHeight[j] << 16);
              }
              else
              {
                if(bossSide == 0)
                {
                  enemyX[j].value = 393216;
                }
                else
                {
                  enemyX[j].value = ((screenWidth - enemyWidth[j] - 6 << 16));

                }

                enemyY[j].value = (screenHeight << 16);
              }

              // enemyFireTimer starts at -1, so the next tick reads leg 0.
              enemyTimer[j] = 1;

              enemyFireTimer[j] = -1;

              enemySubState[j] += 1;
            }

          }
          else
          {
            if(--enemyTimer[j] == 0)
            {
              // When a leg's ticks are spent, the next (direction, ticks) pair is read. Entering
              // from the right mirrors it as (16 - a) & 15, so 4 (right) becomes 12 (left).
              if(++enemyFireTimer[j] < 10)
              {
                enemyAngle[j] = flightPathTable[(enemyVariant[j] * 18 + enemyFireTimer[j] * 2)];

                if(bossSide != 0)
                {
                  enemyAngle[j] = (16 - enemyAngle[j] & 0xF);
                }

                enemyFrame[j] = (15 + (enemyAngle[j] >>> 1));

                enemyTimer[j] = flightPathTable[(enemyVariant[j] * 18 + enemyFireTimer[j] * 2 + 1)];

                enemyVelX[j] = directionVectors[enemyAngle[j]][0] * 80;

                enemyVelY[j] = directionVectors[enemyAngle[j]][1] * 80;

              }
              else
              {
                // After ten legs, or on leaving any edge, the member is removed and counts down
                // bossHits without dropping a bonus.
                enemyActive[j] = 0;
                activeEnemies -= 1;

                bossHits -= 1;
                if(bossHits == 0)
                {
                  bossActive = 0;
                }
              }

            }

            enemyX[j].add(enemyVelY[j]);
            enemyY[j].add(enemyVelX[j]);

            int x = enemyX[j].intValue();
            int y = enemyY[j].intValue();
            if((y < -enemyHeight[j]) || (y > screenHeight) || (x < -enemyWidth[j]) || (x > screenWidth))
            {
              enemyActive[j] = 0;
              activeEnemies -= 1;

              bossHits -= 1;
              if(bossHits == 0)
              {
                bossActive = 0;
              }
            }
          }
        }
      }
    }

    /**
     * Moves each bullet 3 pixels per tick. While the ship can be hit, a bullet touching it ends
     * the life, and one touching a docked gun destroys the gun and is used up. Bullets fully past
     * any edge are dropped.
     */
    private void updateEnemyBullets()
    {
      int targetX = playerX.intValue();
      int targetY = playerY.intValue();

      nextBullet:
      for(int i = 8; i >= 0; i--) {
        if(enemyBulletActive[i] != 0)
        {
          enemyBulletX[i].add(enemyBulletVelY[i]);
          enemyBulletY[i].add(enemyBulletVelX[i]);

          int x = enemyBulletX[i].intValue();
          int y = enemyBulletY[i].intValue();

          if((dashActive == 0) && (playerState == 1))
          {
            if((y + 3 >= targetY + 2) && (y <= targetY + 11 - 2) && (x + 3 >= targetX + 3) && (x <= targetX + 15 - 3))
            {
              changeScreen(3);
              enemyBulletActive[i] = 0;

              activeEnemyBullets -= 1;
              continue;
            }

            for(int j = 1; j >= 0; j--)
            {
              int gunX = sideGunX[j].intValue();
              int gunY = sideGunY[j].intValue();
              if((sideGunActive[j] == 0) || (sideGunLocked[j] == 0) || (y + 3 < gunY) || (y > gunY + 10) || (x + 3 < gunX) || (x > gunX + 11))
                continue;
              sideGunActive[j] = 0;
              enemyBulletActive[i] = 0;

              activeEnemyBullets -= 1;

              addExplosion(gunX - 4, gunY - 3, 0);

              // The bullet is gone, so the edge test for it is skipped.
              continue nextBullet;
            }

          }

          if((y + 3 < 0) || (y > screenHeight) || (x + 3 < 0) || (x > screenWidth))
          {
            enemyBulletActive[i] = 0;

            activeEnemyBullets -= 1;
          }
        }
      }
    }

    /**
     * Collects the bonus on contact with the ship's inset box (the bonus is 12x10); otherwise it
     * drifts down with the scroll and disappears past the bottom.
     */
    private void updateBonus()
    {
      int i;
      if(bonusActive != 0)
      {
        int targetX = playerX.intValue();
        int targetY = playerY.intValue();
        if((dashActive == 0) && (playerState == 1) && (bonusY + 10 >= targetY + 2) && (bonusY <= targetY + 11 - 2) && (bonusX + 12 >= targetX + 3) && (bonusX <= targetX + 15 - 3))
        {
          bonusActive = 0;

          playSoundEffect(7);
          // Type 0 gives the wide shot, 1 relaunches any missing side guns, 2 destroys every
          // active enemy of kinds 0 to 3 for its score, and 3 or more gives 500 points shown with
          // digit tiles.
          if(bonusType == 0)
          {
            bonusWeapon = 1;
          }
          else if(bonusType == 1)
          {
            for(i = 1; i >= 0; i--)
            {
              if(sideGunActive[i] == 0)
              {
                sideGunActive[i] = 1;
                sideGunState[i] = 0;
                sideGunFrame[i] = 2;
                sideGunLocked[i] = 0;
                sideGunY[i].value = -786432;
              }
            }
          }
          else if(bonusType == 2)
          {
            for(i = 8; i >= 0; i--)
            {
              if((enemyActive[i] != 0) && (enemyKind[i] < 4))
              {
                enemyActive[i] = 0;
                activeEnemies -= 1;

                enemiesKilled += 1;

                addScore(enemyScore[i]);
                int ex = enemyX[i].intValue();
                int ey = enemyY[i].intValue();
                if(enemyKind[i] != 3)
                {
                  addExplosion(ex + (enemyWidth[i] - 18) / 2, ey + (enemyHeight[i] - 18) / 2, 0);

                }
                else
                {
                  addExplosion(ex + (enemyWidth[i] - 18) / 2, ey + (enemyHeight[i] - 18) / 2, 1);

                }

              }

            }

          }
          else
          {
            addScore(500);
            if(6 - activeEffects >= 3)
            {
              addTimedEffect(bonusX - 4, bonusY, 96, 20);
              addTimedEffect(bonusX + 4, bonusY, 91, 19);
              addTimedEffect(bonusX + 12, bonusY, 91, 18);
            }

          }

        }
        else
        {
          bonusY += scrollSpeed;
          if(bonusY > screenHeight)
          {
            bonusActive = 0;
          }
        }
      }
    }

    /**
     * Explosions show tile 27 for about three ticks and tile 28 for two, then free their slot;
     * timed effects drift down with the scroll until effectTimer runs out.
     */
    private void updateEffects() {
      for(int i = 5; i >= 0; i--)
      {
        if(effectActive[i] != 0)
        {
          if(effectTimed[i] == 0)
          {
            if(effectStage[i] == 0)
            {
              effectStage[i] += 1;
              effectFrame[i] = 27;
              effectTimer[i] = 2;
            }
            else if(effectStage[i] == 1)
            {
              if(--effectTimer[i] == 0)
              {
                effectStage[i] += 1;
                effectFrame[i] = 28;
                effectTimer[i] = 2;
              }

            } else if(--effectTimer[i] == 0) {
              effectActive[i] = 0;

              activeEffects -= 1;
            }

          }
          else
          {
            effectY[i] += scrollSpeed;
            if(--effectTimer[i] == 0)
            {
              effectActive[i] = 0;

              activeEffects -= 1;
            }
          }
        }
      }
    }

    /**
     * Steps the wave script: waveTable picks patterns, patternTable picks groups, and groups spawn
     * into free slots one enemy at a time. It halts after game over and while a kind-4 enemy is
     * alive.
     */
    private void updateStageScript()
    {
      if((playerState == 0) || (bossMode == 1)) {
        return;
      }
      switch(patternState)
      {
      case 0:
        patternState += 1;
        patternIndex = 0;
        patternSub = 0;

        // The first pattern starts after 8 ticks.
        patternDelay = 8;
        break;
      case 1:
        patternDelay -= 1;
        if(patternDelay == 0)
        {
          // Each wave owns 11 consecutive entries of waveTable.
          patternId = waveTable[(waveIndex * 11 + patternIndex)];
          if(patternId == -1)
          {
            patternState = 4;
          }
          else if(patternId == -2)
          {
            patternIndex += 1;
            patternDelay = 1;
            stageBannerShown = 1;
          }
          else
          {
            patternState += 1;
            patternIndex += 1;
            patternSub = 0;

            patternDelay = paramTable[((random.nextInt() >>> 1) % 8)];

            patternPause = 1;
          }
        }

        break;
      case 2:
        patternPause -= 1;
        if(patternPause == 0)
        {
          // Rows of 7; -1 goes back to reading waveTable one tick later.
          patternType = patternTable[(patternId * 7 + patternSub)];
          if(patternType == -1)
          {
            patternState -= 1;
            patternDelay = 1;
          }
          else if(patternType == 4)
          {
            // The large enemy waits while the banner sprite is up and retries every 4 ticks;
            // bossMode 2 makes updateStageBanner retire the sprite.
            if(stageBannerActive != 0)
            {
              patternPause = 4;
              bossMode = 2;
            }
            else
            {
              patternRemaining = 1;
              patternState += 1;
              patternSub += 1;

              patternPause = paramTable[((random.nextInt() >>> 1) % 8)];

              patternInterval = 1;
            }
          }
          else
          {
            if(patternType >= 3)
            {
              patternRemaining = 1;
            }
            else
            {
              // Kinds 0 to 2 come in groups of 3 to 5; larger types come singly.
              patternRemaining = paramTable[((random.nextInt() >>> 1) % 8 + 16)];

            }

            patternState += 1;
            patternSub += 1;

            // After this group, 32 to 48 ticks pass before the next patternTable entry is read.
            patternPause = paramTable[((random.nextInt() >>> 1) % 8)];

            patternInterval = 1;
          }
        }

        break;
      case 3:
        patternInterval -= 1;
        if(patternInterval == 0)
        {
          patternInterval = 2;

          // A formation needs five free slots and no formation in flight; until both hold, this
          // retries every 2 ticks.
          if(patternType >= 5)
          {
            if((bossActive == 0) && (9 - activeEnemies >= 5))
            {
              bossHits = 0;

              // Fills five free slots in one pass, spacing their entry timers 3 ticks apart; the
              // fifth ends the loop and the group.
              for(int i = 8; i >= 0; i--)
              {
                if(enemyActive[i] == 0)
                {
                  enemyKind[i] = 5;

                  enemyVariant[i] = (patternType - 5);

                  enemyFrame[i] = 15;
                  enemyWidth[i] = 11;
                  enemyHeight[i] = 10;
                  enemyHitPoints[i] = 1;
                  enemyScore[i] = 20;
                  enemyActive[i] = 1;
                  enemyHitTimer[i] = 0;

                  enemyY[i].value = -6553600;

                  enemySubState[i] = 0;
                  enemyTimer[i] = (bossHits * 3 + 1);

                  activeEnemies += 1;

                  enemiesSpawned += 1;

                  bossHits += 1;
                  if(bossHits > 4)
                  {
                    bossActive = 1;
                    bossSide = ((random.nextInt() >>> 1) % 2);

                    bossStartY = ((random.nextInt() >>> 1) % 25 + 10);

                    patternState -= 1;
                    break;
                  }
                }
              }
            }

          }
          else if(activeEnemies < 9) {
            // Spawns into the highest free slot with the type's size, hit points and score;
            // -6553600 (-100 << 16) keeps it out of view until its first update places it.
            for(int i = 8; i >= 0; i--)
            {
              if(enemyActive[i] == 0)
              {
                if(patternType < 3)
                {
                  enemyFrame[i] = 6;
                  enemyWidth[i] = 11;
                  enemyHeight[i] = 10;
                  enemyHitPoints[i] = 1;
                  enemyScore[i] = 10;
                }
                else if(patternType == 3)
                {
                  enemyFrame[i] = 23;
                  enemyWidth[i] = 25;
                  enemyHeight[i] = 19;
                  enemyHitPoints[i] = 8;
                  enemyScore[i] = 100;
                }
                else
                {
                  enemyFrame[i] = 24;
                  enemyWidth[i] = 71;
                  enemyHeight[i] = 45;
                  enemyHitPoints[i] = 100;
                  enemyScore[i] = 500;
                  bossMode = 1;
                }

                enemyKind[i] = patternType;
                enemyActive[i] = 1;
                enemyHitTimer[i] = 0;

                enemyY[i].value = -6553600;

                enemySubState[i] = 0;

                activeEnemies += 1;

                enemiesSpawned += 1;

                if(--patternRemaining != 0)
                {
                  // The next member follows in 5 to 9 ticks.
                  patternInterval = paramTable[((random.nextInt() >>> 1) % 8 + 8)];

                }
                else
                {
                  patternState -= 1;
                }

                break;
              }
            }
          }
        }

        break;
      case 4:
        // The wave is over once no enemy, banner sprite or side gun remains; guns leave by
        // themselves once the field is empty. stageMode 2 then starts the clear tally.
        if((activeEnemies == 0) && (stageBannerActive == 0) && (sideGunActive[0] == 0) && (sideGunActive[1] == 0))
        {
          patternState += 1;
          stageMode = 2;
        }

        break;
      }
    }

    /**
     * Starts an explosion in the highest free effect slot. kind 0 or 1 chooses the sound and -1 is
     * silent; with no free slot nothing happens, not even the sound.
     */
    private void addExplosion(int x, int y, int kind)
    {
      for(int i = 5; i >= 0; i--)
      {
        if(effectActive[i] != 0) {
          continue;
        }
        effectActive[i] = 1;
        effectTimed[i] = 0;
        effectFrame[i] = 27;
        effectStage[i] = 0;
        effectX[i] = x;
        effectY[i] = y;

        activeEffects += 1;
        if(kind == 0)
        {
          playSoundEffect(6);
        }

        if(kind == 1)
        {
          playSoundEffect(5);
        }
        break;
      }
    }

    /**
     * Starts a drifting tile that lasts duration ticks; returns false when all six slots are busy.
     * Callers test 6 - activeEffects >= 3 first, so a three-tile number shows whole or not at all.
     */
    private boolean addTimedEffect(int x, int y, int frame, int duration)
    {
      for(int i = 5; i >= 0; i--)
      {
        if(effectActive[i] == 0)
        {
          effectActive[i] = 1;
          effectTimed[i] = 1;

          effectFrame[i] = frame;
          effectStage[i] = 0;
          effectX[i] = x;
          effectY[i] = y;
          effectTimer[i] = duration;

          activeEffects += 1;

          return true;
        }
      }
      return false;
    }

    /**
     * Puts a bullet in the highest free slot, moving in direction 0..15 at 3 pixels per tick (4096
     * × 48 is 3 << 16); it is dropped when all nine slots are in use. Spread callers wrap
     * directions with & 0xF first.
     */
    private void addEnemyBullet(int x, int y, int direction)
    {
      for(int i = 8; i >= 0; i--)
      {
        if(enemyBulletActive[i] != 0) {
          continue;
        }
        enemyBulletActive[i] = 1;

        enemyBulletX[i].value = (x << 16);
        enemyBulletY[i].value = (y << 16);

        enemyBulletVelX[i] = directionVectors[direction][0] * 48;

        enemyBulletVelY[i] = directionVectors[direction][1] * 48;

        activeEnemyBullets += 1;
        break;
      }
    }

    /**
     * While the sprite is waiting, wave end, another stage phase, a large enemy or
     * stageBannerShown retires it. Once the wait ends it scrolls down; past the bottom it moves
     * back above the top at a random x and waits screenHeight + 100 to screenHeight + 299 ticks.
     */
    private void updateStageBanner() {
      if(stageBannerActive != 0) {
        if(bannerTimer != 0) {
          bannerTimer -= 1;
          if((patternState >= 4) || (stagePhase != 2) || (bossMode != 0) || (stageBannerShown != 0))
          {
            stageBannerActive = 0;
          }

        }
        else {
          bannerY += scrollSpeed;
          if(bannerY > screenHeight) {
            bannerX = ((random.nextInt() >>> 1) % screenWidth - 24);

            bannerY = -48;

            bannerTimer = ((random.nextInt() >>> 1) % 200 + screenHeight + 100);
          }

        }
      }
    }

    /**
     * Phase 0 places the sprite. At the stage intro it sits at y -22 (phase 1) until the launch
     * sets phase 3. At a stage clear it drops from -136 to -22 and then starts the ship's docking.
     * Phase 3 scrolls it off the bottom and ends it.
     */
    private void updateTransition()
    {
      if(transitionActive == 0) {
        return;
      }
      switch(transitionPhase)
      {
      case 0:
        if(stagePhase == 1)
        {
          transitionPhase += 1;
          transitionY = -22;
        }
        else
        {
          transitionPhase = 2;
          transitionY = -136;
        }

        transitionSubStep = 0;

        transitionX = ((screenWidth - 48) / 2);

        musicCue = 82;
        break;
      case 1:
        break;
      case 2:
        if(transitionSubStep == 0)
        {
          transitionY += scrollSpeed;

          // The == -22 test relies on -136 + 2n landing on -22 exactly, which happens after 57
          // ticks at scrollSpeed 2.
          if(transitionY == -22)
          {
            transitionSubStep += 1;
            playerPhase = 3;
            playerSubPhase = 0;
          }
        }
        break;
      default:
        transitionY += scrollSpeed;
        if(transitionY >= screenHeight)
        {
          musicCue = 82;

          transitionActive = 0;
        }
        break;
      }
    }

    /**
     * Runs when the canvas is hidden: pauses play, clears held keys, and releases the looping
     * player if it was the last sound started.
     */
    public void hideNotify()
    {
      pauseGame();
      clearKeys();
      if(playingSound == 0)
      {
        releasePlayer(playingSound);
      }
    }

    /**
     * Mode 0 returns to the menu and clears the sound slots, and mode 1 does nothing extra; both
     * then run the new-game reset at the end. Mode 2 ends a respawn and any other mode handles the
     * ship's death; those two return early.
     */
    private void changeScreen(int mode)
    {
      switch(mode) {
      case 0:
        menuSelection = 0;
        screenState = 2;

        screenSubState = 0;
        menuSelection = 0;
        setSlotCounter(midlet, 0);
        setGameStarted(midlet, false);
        for(int i = 0; i < 4; i++)
        {
          getSlotFinished(midlet)[i] = false;
          getSlotTimer(midlet)[i] = 0;
          getSlotPending(midlet)[i] = -1;
          getSlotState(midlet)[i] = 0;
        }
        stopAllSounds();

        break;
      case 1:
        break;
      case 2:
        frameCount = 0;

        resetGame();
        playerState = 1;

        dashActive = 1;
        dashStep = 0;
        dashCounter = -6;
        dashDirection = 1;

        playSoundEffect(4);
        return;
      default:
        addExplosion(playerX.intValue() - 1, playerY.intValue() - 3, 1);

        // unlocked short-circuits the test, so no life is lost; otherwise the decrement takes
        // lives from 0 to -1 on the fatal hit.
        if((unlocked) || (--lives >= 0))
        {
          playerState = -1;
          playerPhase = 1;
          playerSubPhase = 0;

          // The respawn starts centred at the bottom edge and rises in playerPhase 1.
          playerX.value = ((screenWidth - 15) / 2 << 16);

          playerY.value = ((screenHeight << 16));

        }
        else
        {
          playerState = 0;
          playerPhase = 4;
          playerSubPhase = 0;
          // stageMode 3 sends updateStage to the game-over phase.
          stageMode = 3;
        }

        frameCount = 0;

        // Player shots, bullets and side guns are cleared, but enemies stay.
        resetStageObjects();
        return;
      }

      // Shared tail for modes 0 and 1: a full new-game reset. lives is set last, after resetGame.
      stageSubPhase = 0;
      spriteMode = 0;
      pauseState = 0;
      beatIndex = 0;
      frameCount = 0;
      score = 0;
      bonusLevel = 0;
      patternState = 0;
      waveIndex = 0;
      stageMode = 0;

      enemiesSpawned = 0;
      enemiesKilled = 0;
      powerUpMask = 0;
      bossMode = 0;

      frameCount = 0;

      resetGame();
      resetStage();
      resetStageObjects();

      playerState = 1;

      lives = 2;
    }

    public void stopAllSounds()
    {
      if(players != null)
      {
        for(int i = 0; i < players.length; i++)
        {
          stopSound(i);
        }
      }
    }

    /**
     * Filters by difficulty, builds a missing player, and starts the sound on a new thread unless
     * a jingle (1 or 2), or any sound other than 0, is still playing. Sound 3 never plays.
     */
    public void playSound(int soundIndex) {
      try {
        if((difficulty == 2) || ((soundIndex == 0) && (difficulty != 0)) || (soundIndex == 3) || ((difficulty == 0) && (soundIndex != 0)))
        {
          return;
        }

        if(players == null)
        {
          createAllPlayers();
        }

        // A missing player is created, started and released twice, then created a third time,
        // leaving a prefetched player for the thread below.
        if(players[soundIndex] == null) {
          try {
            createPlayer(soundIndex);

            players[soundIndex].start();
            releasePlayer(soundIndex);
            createPlayer(soundIndex);

            players[soundIndex].start();
            releasePlayer(soundIndex);
            createPlayer(soundIndex);
          } catch(Exception localException1) {
          }
        }
        // 400 is Player.STARTED.
        if(((players[1] != null) && (players[1].getState() == 400)) || ((players[2] != null) && (players[2].getState() == 400)))
        {
          return;
        }
        // Sound 0 can be cut off by a new sound; other sounds are left to finish.
        if((playingSound != -1) && (playingSound != 0) && (players[playingSound] != null) && (players[playingSound].getState() == 400))
        {
          return;
        }
        if(playingSound != -1)
        {
          stopSound(playingSound);
        }

        playingSound = soundIndex;
        // Playback starts on its own thread, which calls the synchronized replaySound.
        new Thread(new Runnable() {
          public int sound;
          private final ShootEmUpMidlet owner;

          public void run() {
            gameScreen.replaySound(sound);
          }

          {
            owner = GameScreen.this.midlet;
            sound = soundIndex;
          }
        }).start(); } catch(Exception localException2) {  } 
    }

    /**
     * Stops, deallocates and closes the player, ignoring errors, then clears the slot so
     * createPlayer will build it again.
     */
    public void releasePlayer(int index) {
      try {
        players[index].stop();
        players[index].deallocate();
        players[index].close();
      } catch(Exception localException1) {
      }players[index] = null;

      System.gc();
    }

    /**
     * Restarts the player with its loop count from loopCounts. It is synchronized on the screen,
     * so replay threads run one at a time.
     */
    public synchronized void replaySound(int index) {
      try {
        players[index].stop();

        players[index].stop();

        players[index].setLoopCount(loopCounts[index]);
        players[index].start();
      } catch(Exception localException1) {  } 
    }

    /**
     * On a deviceUnavailable event for the looping sound, waits one second on the listener thread
     * and starts it again.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
      if((event == "deviceUnavailable") && (isLoopingPlayer(player)))
      {
        try {
          Thread.sleep(1000L);
          player.start();
        } catch(Exception localException) {}
      }
    }

    /**
     * Finds the player by identity; returns false when it is not in players.
     */
    private boolean isLoopingPlayer(Player player) {
      for(int i = 0; i < players.length; i++) {
        if(players[i] == player)
        {
          if(loopCounts[i] == -1)
          {
            return true;
          }
          return false;
        }
      }

      return false;
    }

    /**
     * Stops and rewinds to the start so the next start plays from the beginning; a null slot is
     * skipped.
     */
    public void stopSound(int index) {
      try {
        if(players[index] != null) {
          players[index].stop();
          players[index].setMediaTime(0L);
        }
      } catch(Exception localException1) {  } 
    }

    /**
     * Allocates eight slots and tries to build each sound.
     */
    public void createAllPlayers() {
      players = new Player[8];
      for(int i = 0; i < players.length; i++)
        createPlayer(i);
    }

    public void createPlayer(int index)
    {
      try {
        if(players[index] == null)
        {
          InputStream is = getClass().getResourceAsStream(new StringBuffer().append("/sound/").append(soundFiles[index]).toString());
          players[index] = Manager.createPlayer(is, "audio/midi");
          players[index].realize();
          players[index].prefetch();
          players[index].addPlayerListener(this);
          System.gc();
        } } catch(Exception localException1) {
      }
    }

    /**
     * Per-life reset of the ship: centred x, y 100 (6553600 is 100 << 16), 3 bombs, normal shot,
     * no dash.
     */
    private void resetGame()
    {
      playerPhase = 0;
      playerSubPhase = 0;
      dashActive = 0;
      bombs = 3;

      playerX.value = ((screenWidth - 15) / 2 << 16);

      playerY.value = 6553600;

      dashCounter = 0;
      dashDirection = 0;
      bonusWeapon = 0;
      dashStep = 0;
    }

    /**
     * Clears stage-level objects: formation, bonus, banner sprite, transition, enemies and
     * effects. Only when bossMode is 1 does it keep a kind-4 enemy and count it.
     */
    private void resetStage()
    {
      bossHits = 0;
      bossActive = 0;
      bonusActive = 0;
      stageBannerActive = 0;
      stageBannerShown = 0;
      bannerTimer = 1;
      bannerY = screenHeight;
      transitionActive = 0;
      transitionPhase = 0;
      transitionSubStep = 0;
      transitionX = 0;
      transitionY = 0;
      extraCounter = 0;
      for(int i = 8; i >= 0; i--)
      {
        if((bossMode != 1) || (enemyKind[i] != 4))
        {
          enemyActive[i] = 0;
        }
      }
      activeEnemies = 0;
      if(bossMode == 1)
      {
        activeEnemies = 1;
      }
      activeEffects = 0;
      for(int i = 5; i >= 0; i--)
      {
        effectActive[i] = 0;
      }
    }

    /**
     * Clears side guns, player shots and enemy bullets together with their counters; enemies are
     * left alone.
     */
    private void resetStageObjects()
    {
      for(int i = 1; i >= 0; i--)
      {
        sideGunActive[i] = 0;
        sideGunLocked[i] = 0;
        sideGunShots[i] = 0;
      }
      playerShots = 0;
      secondaryShots = 0;
      for(int i = 8; i >= 0; i--)
      {
        playerShotActive[i] = 0;
      }
      activeEnemyBullets = 0;
      for(int i = 8; i >= 0; i--)
      {
        enemyBulletActive[i] = 0;
      }
    }

    /**
     * Services the four sound slots, only when difficulty is 0. A slot with a request first stops
     * its player, unless it is finished and has a non-zero state. On the next tick, if not yet
     * finished, it plays the sound with the slot's number, moves the request into slotSound and
     * marks itself finished.
     */
    private void updateSounds()
    {
      if(difficulty != 0)
      {
        return;
      }
      for(int i = 0; i < 4; i++)
      {
        switch(getSlotTimer(midlet)[i])
        {
        case 0:
          if(getSlotPending(midlet)[i] == -1) {
            continue;
          }
          if(players[i] != null)
          {
            if((getSlotState(midlet)[i] != 0) && (getSlotFinished(midlet)[i]))
            {
              continue;
            }
            stopSound(i);
          }

          getSlotTimer(midlet)[i] += 1;

          continue;
        default:
          if(!getSlotFinished(midlet)[i])
          {
            playSound(i);
            getSlotSound(midlet)[i] = getSlotPending(midlet)[i];
            getSlotPending(midlet)[i] = -1;
            getSlotTimer(midlet)[i] = 0;

            getSlotFinished(midlet)[i] = true;
          }

          break;
        }
      }
    }

    /**
     * Effects go through playSound's filter, so at difficulty 0 none of them plays.
     */
    private void playSoundEffect(int sound)
    {
      playSound(sound);
    }

    /**
     * Ignored while loading or on the menu and text pages. Otherwise it freezes play, swaps start
     * for resume and exit, and stops sounds unless the game is already silent.
     */
    public void pauseGame()
    {
      if((!gameReady) || (loading) || (screenState == 2) || (screenState == 3) || (screenState == 5))
      {
        return;
      }
      commandDelay = 5;

      pauseState = 1;
      removeCommand(startCommand);
      addCommand(resumeCommand);
      addCommand(exitCommand);
      // initialized belongs to the superclass; it is set while paused and cleared on resume and
      // exit.
      initialized = true;

      if(difficulty != 2)
      {
        stopAllSounds();
      }
    }

    /**
     * Start pauses, resume unpauses and, at difficulty 0, restarts sound 0, and exit returns to
     * the menu. Start and resume honour commandDelay, so a repeat within 5 ticks of a toggle does
     * nothing.
     */
    public synchronized void commandAction(Command c, Displayable s)
    {
      super.commandAction(c, s);
      if((c == startCommand) && (commandDelay == 0))
      {
        pauseGame();
      }

      if((c == resumeCommand) && (commandDelay == 0))
      {
        commandDelay = 5;
        pauseState = 0;
        removeCommand(resumeCommand);
        addCommand(startCommand);
        removeCommand(exitCommand);
        initialized = false;

        if(difficulty == 0)
        {
          playSound(0);
        }
      }

      if(c == exitCommand)
      {
        changeScreen(0);
        removeCommand(exitCommand);
        removeCommand(startCommand);
        removeCommand(resumeCommand);
        initialized = false;

        stopAllSounds();
      }
    }
  }
}
