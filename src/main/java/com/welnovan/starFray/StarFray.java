package com.welnovan.starFray;

import com.garvibex.miniengine.graphics2d.StarField;
import com.garvibex.miniengine.graphics2d.TriangleRasterizer;
import com.garvibex.miniengine.license.LicenseChecker;
import com.garvibex.miniengine.main.BaseMidlet;
import com.garvibex.miniengine.map2d.MapRenderer;
import com.garvibex.miniengine.map2d.TileMap;
import com.garvibex.miniengine.map2d.Tileset;
import com.garvibex.miniengine.maths.TrigTable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class StarFray extends BaseMidlet implements CommandListener {
    // Game-scope variables, accessible from any class
    protected static boolean ready = false;
    private static int levelCount = 20;             // # game levels
    protected static int startLevel = 2;               // Start on level
    private static short frameDelay = 100;                      // Frame delay passed to the canvas
    private static byte tileSize = 16;                          // Width and height of each tile in pixels
    private static byte shotCount = 10;                          // # simultaneous weapons fire
    protected static boolean licenseChecked = false;

    private static int velocityScale = 48;                      // Power of shots
    private static int gunCount = 6;                            // Max enemy guns per level
    private static boolean showFps = true;                       // Screen frame rate display on?

    protected static boolean demoMode = true;                    // Plays only the start level
    private static int gravityStrength = 32;

    protected static String version = "1.0.3";

    // Display objects
    protected static Tileset tileset;                           // Tileset for map
    protected static TileMap levelMap;                          // The actual map of tiles
    protected static MapRenderer mapView;                        // Renders the map
    protected static Ship ship;                                 // The player's ship
    protected static Rocket[] shots;                            // Object for each weapons fire shot
    protected static ParticleSystem debris;                     // Ship destruction effect
    protected static EnemySpawner[] guns;                       // Static gun
    protected static int activeGuns;                            // # guns placed in the current level
    protected static int levelWidth, levelHeight;               // Width and height of the level in pixels
    protected static int screenWidth, screenHeight;             // Screen width and height in pixels
    protected static TriangleRasterizer rasterizer;                   // Fills the ship's triangle
    private static IntroScreen menu;                          // Menu system
    protected static ParticleSystem explosion;                  // Crate and enemy explosion effect
    protected static StarField background;                      // Background shown while a level is introduced
    protected static LicenseChecker license;
    protected static int halfWidth, halfHeight;                 // Screen width and height /2
    private int parTime;
    private String errorText;

    protected static Font font;                                 // Font style used in the GUI
    private long resultStartTime;
    private int index;
    private static long levelStartTime;
    protected static Score progress;                              // The 'saved game' object
    private static long startTime;
    private int bonus;
    private int elapsedSeconds;

    private int gravity = 0;

    private String gravityLabel;
    private boolean halted;
    /**
     * Loads the font, the tileset and the saved progress.
     */
    public final void init() {
        license = new LicenseChecker(0);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Create the tilemap
        tileset = new Tileset(56);
        tileset.loadTileset("/tileset.png", tileSize, tileSize, 56);
        tileset.loadBitmasks("/tileset.tbm", 2048);
        errorText = "";
        progress = new Score();
        progress.load();
        gravity = 0;
        halted = false;
    }    /**
     * Fires a weapons fire shot from the ship
     */
    public final void fireShot() {
        boolean fired = false;        // Keeps track of whether a shot slot has been found and used
        // Check each potential shot, use the first free one
        for (int shotIndex = 0; shotIndex < shotCount; shotIndex++) {
            // If there isn't an active shot, grab it and fire
            if (!shots[shotIndex].isActive()) {
                // The loop keeps running after a shot is fired, but this flag makes sure only the
                // first free slot is used per key press; if all slots are active, nothing fires.
                if (!fired) {

                    // reset decay timer
                    shots[shotIndex].resetTimer();

                    // Activate shot as fired
                    shots[shotIndex].setActive(true);

                    // Place shot at the ship's nose
                    shots[shotIndex].setPosition(ship.getNoseX(), ship.getNoseY());

                    // Shot flies out along the ship heading at power scale
                    TrigTable.setAngle(ship.getHeading());  //Set sine/cosine angle for our ship heading

                    // Heading 0 points up: the X push is sin and the Y push is -cos, because
                    // screen Y grows downwards.
                    shots[shotIndex].setAccelX(TrigTable.sin * velocityScale);

                    // Negated cosine, so a heading of 0 sends the shot toward the top of the
                    // screen.
                    shots[shotIndex].setAccelY((0 - TrigTable.cos) * velocityScale);

                    fired = true;
                }
            }
        }
    } /**
     * Initialises the game and sets the original variables.
     */
    public final void onReady() {
        // Set overall game speed
        canvas.setFrameRate((short) (1000 / frameDelay));

        // Find the screen width and height
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        halfWidth = screenWidth / 2;
        halfHeight = screenHeight / 2;

        // Guns
        guns = new EnemySpawner[gunCount];
        for (int gunIndex = 0; gunIndex < gunCount; gunIndex++) {
            // Create the object
            guns[gunIndex] = new EnemySpawner();
            guns[gunIndex].setEnabled(false);

            // Reset inside the loop, but the result is the same as a single reset: no guns are
            // placed until a level is loaded.
            activeGuns = 0;
        }

        // Triangle filler
        rasterizer = new TriangleRasterizer(screenWidth, screenHeight);
        // Create the map object and empty level array
        levelMap = new TileMap(128, 128);
        ship = new Ship(halfWidth, halfHeight);

        // Set up the MapView (map rendering object)
        mapView = new MapRenderer(screenWidth, screenHeight, tileSize, tileSize, ship.getX(), ship.getY(), 4);
        mapView.setTileset(tileset);         // Bind the tileset to it
        mapView.setWrapHorizontal(false);
        mapView.setWrapVertical(false);
        mapView.addSprite(ship.getCollider());

        // Prepare the shots as fresh new instances ready to fire.
        shots = new Rocket[shotCount];
        index = 0;

        while (index < shotCount) {
            shots[index] = new Rocket();
            index++;
        }

        debris = new ParticleSystem();

        background = new StarField(screenWidth, screenHeight);

        explosion = new ParticleSystem(20, 2, 30, 0, 0xff0000);
        // One update call is made at once, before the emitter is first shown.
        explosion.update();

        menu = new IntroScreen(screenWidth, screenHeight);          // Create the menu system

        // Start at the menu
        state = 10;

        // In demo mode the licence is never checked, so the game always starts at the menu.
        if (!demoMode) {
            if (!license.isLicensed()) {
                // The licence failure goes through 7810, then 5420, then 666 over the next frames,
                // so its message is shown on the error screen.
                state = 7810;
            }
        }
    }

    private void findStartPosition() {
        int startX = -1;
        int startY = -1;
        int startAngle = -1;

        // Find starting location
        for (int tileX = 0; tileX < levelMap.getWidth(); tileX++) {
            for (int tileY = 0; tileY < levelMap.getHeight(); tileY++) {
                // Start positions/angles
                switch (levelMap.getEntryValue(tileX, tileY)) {
                    case 124:
                        // Start point is one tile-centre offset: tile (3,5) gives (40, 72). If
                        // more than one start tag exists, the last one scanned (highest X, then
                        // highest Y) wins.
                        startX = tileX * tileSize - 8;
                        startY = tileY * tileSize - 8;
                        startAngle = 270;
                        break;
                    case 125:
                        startX = tileX * tileSize - 8;
                        startY = tileY * tileSize - 8;
                        startAngle = 180;
                        break;
                    case 126:
                        startX = tileX * tileSize - 8;
                        startY = tileY * tileSize - 8;
                        startAngle = 90;
                        break;
                    case 127:
                        startX = tileX * tileSize - 8;
                        startY = tileY * tileSize - 8;
                        startAngle = 0;
                        break;
                }
            }
        }

        // Start position found?
        if (startX == -1) {
            errorText = "No startpos";
            state = 666;
            return;
        }

        // Starting co-ordinates for main player ship
        ship.setPosition(startX, startY);
        ship.setHeading(startAngle);
    }

    private void loadLevel(final int level) {
        // Gravity for each level
        switch (level) {
            case 1:
                gravity = 0;
                break;
            case 2:
                gravity = 0;
                break;
            case 3:
                gravity = 0;
                break;
            case 4:
                gravity = 0;
                break;
            case 5:
                gravity = 0;
                break;
            case 6:
                gravity = 0;
                break;
            case 7:
                gravity = gravityStrength;
                break;
            case 8:
                gravity = gravityStrength;
                break;
            case 9:
                gravity = gravityStrength;
                break;
            case 10:
                gravity = gravityStrength;
                break;
            case 11:
                gravity = gravityStrength;
                break;
            case 12:
                gravity = gravityStrength;
                break;
            case 13:
                gravity = 0 - gravityStrength;
                break;
            case 14:
                gravity = 0 - gravityStrength;
                break;
            case 15:
                gravity = 0 - gravityStrength;
                break;
            case 16:
                gravity = 0 - gravityStrength;
                break;
            case 17:
                gravity = 0 - gravityStrength;
                break;
            case 18:
                gravity = 0 - gravityStrength;
                break;
            case 19:
                gravity = 0;
                break;
            case 20:
                gravity = gravityStrength;
                break;
            default:
                gravity = 0;
        }

        // Demo mode overrides the gravity table above, so every level it plays is flat.
        if (demoMode) {
            gravity = 0;       // No gravity in demo mode
        }

        // Load the level
        levelMap.load("/" + level + ".map", 2500);

        // Set the width and height of the level in pixels
        levelWidth = levelMap.getWidth() * tileSize;
        levelHeight = levelMap.getHeight() * tileSize;
        ship.setBounds(levelWidth, levelHeight);

        // Clear gun list
        activeGuns = 0;
        index = 0;
        while (index < gunCount) {
            guns[index].setEnabled(false);
            index++;
        }

        // Add guns
        for (int tileX = 0; tileX < levelMap.getWidth(); tileX++) {
            for (int tileY = 0; tileY < levelMap.getHeight(); tileY++) {
                // Static gun
                if (levelMap.getTile(tileX, tileY) >= 36 && levelMap.getTile(tileX, tileY) <= 39) {
                    // Only gunCount guns fit; one more gun tile sets the error state, but the scan
                    // keeps going and the guns already placed stay enabled.
                    if (activeGuns < gunCount) {
                        if (levelMap.getTile(tileX, tileY) == 36) {
                            guns[activeGuns].setFiringDirection(3);
                        }
                        if (levelMap.getTile(tileX, tileY) == 37) {
                            guns[activeGuns].setFiringDirection(2);
                        }
                        if (levelMap.getTile(tileX, tileY) == 38) {
                            guns[activeGuns].setFiringDirection(1);
                        }
                        if (levelMap.getTile(tileX, tileY) == 39) {
                            guns[activeGuns].setFiringDirection(0);
                        }

                        guns[activeGuns].setPosition(tileX, tileY);
                        // The trigger zone sits one tile to the left and half a tile up from the
                        // gun tile, in pixels: a gun at tile (5,3) gets the zone (72, 40).
                        guns[activeGuns].setZone((tileX - 1) * tileSize + 8, tileY * tileSize - 8);

                        guns[activeGuns].setEnabled(true);
                        activeGuns += 1;
                    } else {
                        errorText = "Too many guns";
                        state = 666;
                    }
                }
            }
        }

        // The map is bound only after the guns have been scanned, so the view renders the level
        // just loaded.
        mapView.setTileMap(levelMap);   // Bind the map to the MapView for rendering
        progress.setCoreDestroyed(false);
    }

    public final void resetLevel() {
        // If no start tag is found this switches to the error state and leaves the ship where it
        // was.
        findStartPosition();

        // Make sure the ship is in neutral
        ship.setRotation(0);
        ship.setAcceleration(0, 0);
        ship.resetMotion();
        ship.setShield(false);
        ship.setThrust(false);

        // Reset shots
        index = 0;

        while (index < shotCount) {

            shots[index].setActive(false);
            index++;
        }

        // Reset guns
        index = 0;

        while (index < gunCount) {
            guns[index].reset();
            index++;
        }
    }

    /**
     * Game logic, called once per frame.
     */
    public final void update() {
        // Main loop logic
        if (!halted) {
            if (state == 10) {
                menu.update(); // Update the menu

                if (menu.getState() == 500) {
                    state = 100;
                }
                if (menu.getState() == 1000) {
                    state = 1000;
                }
                if (menu.getState() == 666) {
                    errorText = menu.getErrorMessage();
                    state = 666;
                }
            }

            if (state == 105) {
                background.update();
            }

            // Level result screen
            if (state == 131) {
                menu.backdrop.update();
            }

            // Running (level play), or ship exploding (state 120)
            if (state == 110 || state == 120) {
                // Update live guns
                for (int gunIndex = 0; gunIndex < activeGuns; gunIndex++) {
                    // Only the first activeGuns slots hold placed guns; the others stay disabled.
                    if (guns[gunIndex].alive) {
                        guns[gunIndex].update();
                    }
                }

                // The ship no longer moves while its explosion plays (state 120), but shots, guns
                // and the map keep updating.
                if (state == 110) {
                    ship.update(gravity);
                }


                // Keep the explosion emitter running while it is active
                if (explosion.status == 10) {
                    explosion.update();
                }

                // Process shots
                index = 0;

                while (index < shotCount) {
                    if (shots[index].active) {
                        // Call its update function
                        shots[index].update();
                    }
                    index++;
                }

                // Ship exploding
                if (state == 120) {
                    debris.update();

                    // When the ship explosion has finished, lose a life
                    if (debris.status == 0) {
                        ship.getCollider().setEnabled(true);
                        progress.loseLife();
                        // With no lives left the game goes back to the menu; otherwise the level
                        // restarts from its start position without being reloaded, so tiles
                        // already destroyed stay gone.
                        if (progress.lives == 0) { // out of lives
                            menu.setState(50);
                            state = 10;
                        } else {
                            resetLevel();
                            state = 110;
                        }
                    }
                }

                // Update offset of level map scroll
                mapView.setOffset(ship.getX(), ship.getY());
                // Reached the bottom of the level
                if (state == 110 && ship.fixedY >> 14 > levelHeight - 16) {
                    state = 130;
                }

                // Left the planet through the top after the final level
                if (ship.fixedY < 0 && progress.level == 100 && state == 110) {
                    state = 10;
                    menu.setState(70);
                }
            }
        }
    }

    // Key listener callbacks
    public final void onKeyReleased(final int keyCode) {

        // Checks directional and action keys to knock off the correct accelerations.
        if (state == 110) {
            switch (canvas.getGameAction(keyCode)) {
                case Canvas.UP:
                    ship.setThrust(false);
                    break;
                case Canvas.LEFT:
                    ship.setRotation(0);
                    break;
                case Canvas.RIGHT:
                    ship.setRotation(0);
                    break;
                case Canvas.DOWN:
                    ship.setShield(false);
                    break;
                default:
                    break;
            }
        }
        if (state == 10) {
            menu.onKeyReleased(keyCode);
        }
    }

    public final void onKeyPressed(final int keyCode) {

        // Game moves
        if (state == 110) {
            switch (canvas.getGameAction(keyCode)) {
                case Canvas.UP:
                    // Thrust and shield exclude each other: pressing UP drops the shield and
                    // clears any leftover acceleration.
                    ship.setAcceleration(0, 0);
                    ship.setShield(false);
                    ship.setThrust(true);
                    break;
                case Canvas.LEFT:
                    ship.setRotation(1);
                    break;
                case Canvas.RIGHT:
                    ship.setRotation(2);
                    break;
                case Canvas.DOWN:
                    ship.setShield(true);
                    break;
                case Canvas.FIRE:
                    fireShot();
                    break;
                default:
                    break;
            }
        }

        if (state == 10) {
            menu.onKeyPressed(keyCode);
        }
    }

    /**
     * Paint method, called once per frame.
     */
    public final void drawOverlay(final Graphics g, final int width, final int height, final int fps) {
        if (!halted) {
            g.setFont(font);
            g.setColor(0x000000);
            // Clear the screen
            g.fillRect(0, 0, width, height);

            if (state == 10) {
                menu.paint(g);
            }

            // Error situations
            if (state == 666) {
                g.setColor(0xff0000);
                g.drawString("Improbable error!", width / 2, 0, Graphics.HCENTER | Graphics.TOP);
                g.setColor(0xffa000);
                g.drawString(errorText, width / 2, 0 + (font.getHeight() + 2) * 1, Graphics.HCENTER | Graphics.TOP);
                g.setColor(0xff0000);
                g.drawString("Contact Acme Studio", width / 2, 0 + (font.getHeight() + 2) * 2, Graphics.HCENTER | Graphics.TOP);
            }

            // New game, state 100
            if (state == 100) {
                // Start a new game
                progress.reset();
                // Level chosen in the menu, or the fixed start level in demo mode
                if (!demoMode) {
                    progress.level = menu.getLevel();
                } else {
                    progress.level = startLevel;
                }

                // Load in level
                loadLevel(progress.level);

                // Timer for success
                startTime = System.currentTimeMillis();

                // Start sequence
                resetLevel();

                // Update offset of level map scroll and the background
                mapView.setOffset(ship.getX(), ship.getY());
                background.resetTimer();
                levelStartTime = System.currentTimeMillis(); // Grab the time the level started
                // A level with no start tag or too many guns has set the error state
                if (state != 666) {
                    state = 105;                   // Show the level introduction
                }
            }

            if (state == 130) {
                // Measured from startTime, which includes the 3-second intro and any lives lost
                // during the level.
                elapsedSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000);  // Elapsed level time
                parTime = 40;
                switch (progress.level) {
                    case 1:
                        parTime = 40;
                        break;
                    case 2:
                        parTime = 50;
                        break;
                    case 3:
                        parTime = 58;
                        break;
                    case 4:
                        parTime = 63;
                        break;
                    case 5:
                        parTime = 143;
                        break;
                    case 6:
                        parTime = 87;
                        break;
                    case 7:
                        parTime = 96;
                        break;
                    case 8:
                        parTime = 104;
                        break;
                    case 9:
                        parTime = 282;
                        break;
                    case 10:
                        parTime = 183;
                        break;
                    case 11:
                        parTime = 240;
                        break;
                    case 12:
                        parTime = 130;
                        break;
                    case 13:
                        parTime = 115;
                        break;
                    case 14:
                        parTime = 152;
                        break;
                    case 15:
                        parTime = 137;
                        break;
                    case 16:
                        parTime = 183;
                        break;
                    case 17:
                        parTime = 186;
                        break;
                    case 18:
                        parTime = 296;
                        break;
                    case 19:
                        parTime = 469;
                        break;
                    case 20:
                        parTime = 297;
                        break;
                    default:
                        break;
                }
                // Ten points for each second under par, and never negative: level 3 done in 50 s
                // gives (58 - 50) * 10 = 80.
                bonus = (parTime - elapsedSeconds) * 10;
                if (bonus < 0) {
                    bonus = 0;
                }
                // The bonus is worked out once in state 130, which moves on to 131 at once, so it
                // is never added twice.
                progress.setScore(progress.score + bonus);

                resultStartTime = System.currentTimeMillis();   // Start of the result display

                menu.backdrop.resetTimer();
                state = 131;
            }

            if (state == 131) {
                menu.backdrop.render(g);

                g.setColor(0x00ff00);
                String scoreString = "Time " + elapsedSeconds + "s";
                g.drawString(scoreString, (width - font.stringWidth(scoreString)) / 2, height / 2, Graphics.LEFT | Graphics.TOP);

                g.setColor(0xffff00);
                String congrats = "WELL DONE!";
                g.drawString(congrats, (width - font.stringWidth(congrats)) / 2, height / 2 - (font.getHeight() + 3), Graphics.LEFT | Graphics.TOP);

                g.setColor(0x00ffff);
                scoreString = "Bonus: " + bonus;
                g.drawString(scoreString, (width - font.stringWidth(scoreString)) / 2, height / 2 + (font.getHeight() + 3), Graphics.LEFT | Graphics.TOP);

                // The result screen stays up for 6 seconds, then the next level is loaded.
                if (System.currentTimeMillis() - resultStartTime > 6000) {
                    state = 132;
                }
            }

            // Increment level
            if (state == 132) {
                // Past the last level the level number moves on only if the core was destroyed;
                // otherwise progress.level stays at levelCount and the same level is loaded again.
                if (progress.level + 1 > levelCount) {
                    if (progress.isCoreDestroyed()) {
                        // 100 is the marker for the leave-planet phase, which state 105 and the
                        // exit check in update() both test for.
                        progress.level = 100;
                        progress.setScore(progress.score + 3000);
                    }
                } else {
                    // Progress level, up to max no. of levels
                    if (!demoMode) {
                        progress.level++;
                        // progress.maxLevel holds the highest level reached; it is raised and
                        // saved only when a new level is reached, so replaying an earlier level
                        // never lowers it.
                        if (progress.level > progress.maxLevel) {
                            if (!demoMode) {
                                progress.maxLevel = progress.level;
                                menu.setLevel(progress.maxLevel);
                                progress.save();
                            }
                        }
                    }
                }

                // Demo mode ends after one level
                if (demoMode) {
                    state = 10;

                    progress.setCompleted(true);
                    progress.save();
                    menu.setState(90);
                } else {
                    // Load the level
                    loadLevel(progress.level);

                    // Timer for success
                    startTime = System.currentTimeMillis();

                    resetLevel();

                    // Update offset of level map scroll and the background
                    mapView.setOffset(ship.getX(), ship.getY());
                    background.resetTimer();

                    levelStartTime = System.currentTimeMillis(); // Grab the time the level started
                    if (state != 666) {
                        state = 105;                   // Show the level introduction
                    }
                }
            }

            if (state == 105) {
                // Show the level and gravity
                if (progress.level != 100) {

                    g.setColor(0xffff00);
                    g.drawString("LEVEL " + progress.level, (width - font.stringWidth("LEVEL " + progress.level)) / 2, 1, Graphics.LEFT | Graphics.TOP);
                    // Exactly one of these three tests matches, so gravityLabel is always set
                    // before it is drawn.
                    if (gravity == 0) {
                        g.setColor(0xff0000);
                        gravityLabel = "Gravity: zero";
                    }
                    if (gravity < 0) {
                        g.setColor(0x0000ff);
                        gravityLabel = "Gravity: -";
                    }
                    if (gravity > 0) {
                        g.setColor(0xff00ff);
                        gravityLabel = "Gravity: +";
                    }

                    g.drawString(gravityLabel, (width - font.stringWidth(gravityLabel)) / 2, height - 1, Graphics.LEFT | Graphics.BOTTOM);
                } else {
                    g.setColor(0x00ffff);
                    g.drawString("LEAVE PLANET", (width - font.stringWidth("LEAVE PLANET")) / 2, 1, Graphics.LEFT | Graphics.TOP);
                    g.setColor(0xff0000);
                    g.drawString("Hurry!", (width - font.stringWidth("Hurry!")) / 2, height - 1, Graphics.LEFT | Graphics.BOTTOM);
                }
                background.render(g);
                ship.paint(g);

                // Change states automatically after 3 seconds
                if (System.currentTimeMillis() - levelStartTime > 3000) {
                    state = 110;
                }
            }

            if (state == 5420) {
                state = 666;
            }

            // Display the playing field
            if (state == 110 || state == 120) {
                // The collider is prepared before the map is painted, which the map view then uses
                // for the ship's hit test.
                ship.getCollider().clear();

                // Paint the level map graphics with screen scroll offset
                mapView.draw(g);

                index = 0;

                // Render shots and handle their hits
                while (index < shotCount) {
                    if (shots[index].active) {
                        // Render the shot
                        shots[index].paint(g, ship.getX() - halfWidth, ship.getY() - halfHeight);

                        // Check rocket intersections
                        if (shots[index].hasHit()) {

                            // These four tile numbers hit a tag group: every tile with the same
                            // tag is cleared. A tag of 0 clears nothing, but the explosion and
                            // score still happen.
                            if (shots[index].getHitTile() == 3 || shots[index].getHitTile() == 26 || shots[index].getHitTile() == 29 || shots[index].getHitTile() == 30) {
                                // Clear the tiles sharing the hit tile's tag
                                int response = levelMap.getEntryValue(shots[index].getTileX(), shots[index].getTileY());
                                if (response > 0) {
                                    levelMap.replaceTile(response, 0);
                                }

                                // Add explosion
                                explosion.restart();
                                explosion.setColor(0xc0c0c0);
                                explosion.setPosition(shots[index].getX(), shots[index].getY(), true);
                                progress.addScore(50);
                            }

                            // Tag 44 is the core; destroying it clears all its tiles and sets the
                            // flag that the end of the final level checks.
                            if (levelMap.getEntryValue(shots[index].getTileX(), shots[index].getTileY()) == 44) {
                                // Add explosion
                                explosion.restart();
                                explosion.setColor(0xff0000);
                                explosion.setPosition(shots[index].getX(), shots[index].getY(), true);
                                levelMap.replaceTile(44, 0);
                                progress.addScore(4000);
                                progress.setCoreDestroyed(true);
                            }

                            if (shots[index].getHitTile() == 42) {
                                levelMap.setTile(shots[index].getTileX(),
                                        shots[index].getTileY(), 0);
                                progress.addScore(50);
                            }

                            // Gun hit
                            if (shots[index].getHitTile() >= 36 && shots[index].getHitTile() <= 39) {
                                // Every placed gun at the hit tile is turned off, then the tile
                                // itself is cleared so it cannot be hit again.
                                for (int gunIndex = 0; gunIndex < activeGuns; gunIndex++) {
                                    if (guns[gunIndex].getTileX() == shots[index].getTileX()) {
                                        if (guns[gunIndex].getTileY() == shots[index].getTileY()) {
                                            guns[gunIndex].setEnabled(false);
                                        }
                                    }
                                }

                                // Clear the exploded tile
                                levelMap.setTile(shots[index].getTileX(), shots[index].getTileY(), 0);

                                // Add explosion
                                explosion.restart();
                                explosion.setColor(0xb721ef);
                                explosion.setPosition(shots[index].getX(), shots[index].getY(), true);

                                progress.addScore(100);
                            }
                            // The hit flag is cleared after handling, so each hit is scored only
                            // once.
                            shots[index].setHit(false);
                        }
                    }
                    index++;
                }

                // Draw guns
                index = 0;
                while (index < activeGuns) {
                    guns[index].paint(g, ship.getX() - halfWidth, ship.getY() - halfHeight);
                    index++;
                }

                if (state == 110) {
                    ship.paint(g);
                }

                // Ship collided: start its explosion
                if (ship.getCollider().dirty && state == 110) {
                    ship.getCollider().dirty = false;
                    ship.getCollider().setEnabled(false);
                    debris.setPosition(ship.getX(), ship.getY(), true);
                    debris.restart();
                    state = 120;
                }
                if (debris.status == 10) {
                    debris.paint(g, ship.getX() - halfWidth, ship.getY() - halfHeight);
                }
                if (explosion.status == 10) {
                    explosion.paint(g, ship.getX() - halfWidth, ship.getY() - halfHeight);
                }

                // Score line
                g.setColor(0x000000);
                // The score is drawn twice, one pixel apart, black first, to give it a drop
                // shadow.
                g.drawString(progress.scoreText, width - font.stringWidth(progress.scoreText) + 1, 2, Graphics.LEFT | Graphics.TOP);
                // The score turns green once it equals or beats the stored high score, but a score
                // of zero never does.
                if (progress.score >= progress.highScore && progress.score != 0) {
                    g.setColor(0x00df00);
                } else {
                    g.setColor(0xa0a0a0);
                }
                g.drawString(progress.scoreText, width - font.stringWidth(progress.scoreText), 1, Graphics.LEFT | Graphics.TOP);

                g.setColor(0x000000);
                g.drawString(progress.statusText, 1, 1, Graphics.LEFT | Graphics.TOP);
                g.setColor(0x99ffcc);
                g.drawString(progress.statusText, 0, 0, Graphics.LEFT | Graphics.TOP);
            }

            if (state == 7810) {
                errorText = license.getMessage();
                state = 5420;
            }

            // Display fps when a value is available
            if (fps > 0 && showFps && state == 110) {
                g.setColor(0x000000);
                g.drawString(fps + "fps", width / 2 - 1, -1, Graphics.HCENTER | Graphics.TOP);
                g.setColor(0xa0a0a0);
                g.drawString(fps + "fps", width / 2, 0, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    public final void onExit() {
        state = 1000;
    }
}
