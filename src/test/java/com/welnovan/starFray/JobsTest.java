/*
 * Drives the game end to end through the Phone helper. Each test starts the MIDlet headless and
 * moves it with key presses or by writing the static main state and the menu state. It then polls
 * the game's statics (progress, ship, level map, guns, licence) until a condition holds or fifteen
 * seconds pass. Tests share the JVM-wide statics of StarFray and BaseMidlet, so each begins with
 * Phone.start, which ends the game before and clears the record store.
 */
package com.welnovan.starFray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.garvibex.miniengine.graphics2d.TextPager;
import com.garvibex.miniengine.main.BaseMidlet;
import com.garvibex.miniengine.map2d.MapRenderer;

/**
 * One test a job of the game, each on a fresh start of the MIDlet in MicroEmulator with an empty
 * record store, played through the phone's keys. Long waits (logos, level intro, result screen) are
 * stepped over by setting the state that the wait would reach, except in the test of the job that
 * each belongs to, which sees it end by itself.
 */
public class JobsTest {

    /**
     * Some tests clear the static demoMode flag to reach the full game; restoring it after every
     * test keeps the next start in demo mode whatever order the tests run in.
     */
    @After
    public void demoBuild() {
        StarFray.demoMode = true;
    }

    @Test
    public void startLoadsResourcesShowsLogosThenMenu() throws Exception {
        Phone.start();
        // Phone.start returns on state 10 or 666, so 10 here rules out the error state; tile 1 has
        // a bitmask and tile 0 none, so the tileset came with its masks.
        assertEquals(10, Phone.state());
        assertTrue(StarFray.tileset.hasBitmask(1));
        assertFalse(StarFray.tileset.hasBitmask(0));
        // The logo and the artwork follow the star field once the pictures and masks have loaded,
        // then the menu comes by itself
        Phone.waitFor(() -> Phone.menu().getState() == 15);
        Phone.waitFor(() -> Phone.menu().getState() == 20);
        Phone.waitFor(() -> Phone.menu().getState() == 40);
    }

    @Test
    public void helpScrollsAndReturnsWithLeftOrFire() throws Exception {
        Phone.start();
        Phone.toMenu();
        // With no DOWN first, FIRE chooses the first menu entry, which leads to menu state 2000;
        // choosePlay presses DOWN once for PLAY.
        Phone.key(Canvas.FIRE);
        Phone.waitFor(() -> Phone.menu().getState() == 2000);
        // The pager is read out of the IntroScreen by reflection; DOWN must move pageStart past 0
        // and UP bring it back to 0.
        TextPager pager = (TextPager) Phone.get(IntroScreen.class, Phone.menu(), "briefingText");
        Phone.press(Canvas.DOWN);
        Phone.release(Canvas.DOWN);
        assertTrue((Integer) Phone.get(TextPager.class, pager, "pageStart") > 0);
        Phone.press(Canvas.UP);
        Phone.release(Canvas.UP);
        assertEquals(0, Phone.get(TextPager.class, pager, "pageStart"));

        // Both ways out of the help are checked, LEFT and then FIRE after reopening it, and each
        // must land on menu state 40.
        Phone.key(Canvas.LEFT);
        Phone.waitFor(() -> Phone.menu().getState() == 40);
        Phone.key(Canvas.FIRE);
        Phone.waitFor(() -> Phone.menu().getState() == 2000);
        Phone.key(Canvas.FIRE);
        Phone.waitFor(() -> Phone.menu().getState() == 40);
    }

    @Test
    public void playStartsDemoLevelAndShipFlies() throws Exception {
        // choosePlay stops at state 105 instead of stepping over it as play does, so this wait
        // sees the level intro end by itself.
        Phone.choosePlay();
        Phone.waitFor(() -> Phone.state() == 110);
        // Demo play starts on level 2 with three lives, the score text "0" and heading 180.
        assertEquals(2, StarFray.progress.level);
        assertEquals(3, StarFray.progress.lives);
        assertEquals("0", StarFray.progress.scoreText);
        Ship ship = StarFray.ship;
        assertEquals(180, ship.getHeading());

        // Beside the crates, thrust along the heading (down), the map scrolling with the ship
        Phone.placeShip(24, 24);
        Phone.press(Canvas.UP);
        Phone.waitFor(() -> ship.getY() > 34);
        Phone.release(Canvas.UP);
        Phone.waitFor(() -> (Integer) Phone.get(MapRenderer.class, StarFray.mapView, "offsetY") > 34);

        // It keeps its speed until the brakes take it away
        int moving = ship.getY();
        // With no key held the ship must still gain more than 2 pixels in 300 ms; after 1.5 s of
        // DOWN it may move at most 1 pixel more.
        Thread.sleep(300);
        assertTrue(ship.getY() > moving + 2);
        Phone.press(Canvas.DOWN);
        Thread.sleep(1500);
        int stopped = ship.getY();
        Thread.sleep(300);
        assertTrue(ship.getY() <= stopped + 1);
        Phone.release(Canvas.DOWN);

        // LEFT lowers the heading below 180, and the state must still be 110, not 120, the state
        // that precedes a lost life in the crash test.
        Phone.press(Canvas.LEFT);
        Phone.waitFor(() -> ship.getHeading() < 180);
        Phone.release(Canvas.LEFT);
        assertEquals(110, Phone.state());
    }

    @Test
    public void shotsClearCratesBreakableTileAndGun() throws Exception {
        StarFray midlet = Phone.play();
        // One shot from the start point clears tiles (4, 5) and (5, 5) and brings the score to 50.
        Phone.key(Canvas.FIRE);
        Phone.waitFor(() -> StarFray.progress.score == 50);
        assertEquals(0, StarFray.levelMap.getTile(4, 5));
        assertEquals(0, StarFray.levelMap.getTile(5, 5));

        // From (72, 120) the next shot clears tile (5, 10) and adds another 50.
        Phone.placeShip(72, 120);
        Phone.key(Canvas.FIRE);
        Phone.waitFor(() -> StarFray.progress.score == 100);
        assertEquals(0, StarFray.levelMap.getTile(5, 10));

        // Level with the gun, facing it; the shot leaves while the game is paused so that it is on
        // its way before the gun's first bullet
        Phone.pause();
        StarFray.ship.setPosition(40, 280);
        StarFray.ship.setHeading(270);
        midlet.fireShot();
        // Play resumes only once the shot exists; the gun is worth 100, taking the score to 200,
        // and its tile (0, 18) is cleared.
        Phone.setState(110);
        Phone.waitFor(() -> StarFray.progress.score == 200);
        assertFalse(StarFray.guns[0].alive);
        assertEquals(0, StarFray.levelMap.getTile(0, 18));
        // Three seconds later the state must still be 110.
        Thread.sleep(3000);
        assertEquals(110, Phone.state());
    }

    @Test
    public void gunShootsShipThatComesNear() throws Exception {
        Phone.play();
        // At (72, 280) the ship is level with the gun at row 18, inside the zone PartsTest gives
        // it; being shot shows as state 120, as a crash does.
        Phone.placeShip(72, 280);
        Phone.waitFor(() -> Phone.state() == 120);
    }

    @Test
    public void crashCostsLifeAndLastLifeEndsGame() throws Exception {
        Phone.play();
        // Holding UP from the start point thrusts the ship into a wall; after state 120 the game
        // returns to 110 with one life fewer and the ship back at (72, 24).
        Phone.press(Canvas.UP);
        Phone.waitFor(() -> Phone.state() == 120);
        Phone.release(Canvas.UP);
        Phone.waitFor(() -> Phone.state() == 110);
        assertEquals(2, StarFray.progress.lives);
        assertEquals(72, StarFray.ship.getX());
        assertEquals(24, StarFray.ship.getY());

        // With one life left the next crash ends the game: main state 10 with menu state 60 at
        // once, then 40.
        StarFray.progress.lives = 1;
        Phone.press(Canvas.UP);
        Phone.waitFor(() -> Phone.state() == 10);
        Phone.release(Canvas.UP);
        assertEquals(0, StarFray.progress.lives);
        assertEquals(60, Phone.menu().getState());
        Phone.waitFor(() -> Phone.menu().getState() == 40);
    }

    @Test
    public void levelEndGivesBonusThenDemoCreditsAndSaves() throws Exception {
        Phone.play();
        // flyPastBottom ends at state 131; the score now holds only the bonus, which must be a
        // positive multiple of 10.
        Phone.flyPastBottom();
        int bonus = StarFray.progress.score;
        assertTrue(bonus > 0 && bonus % 10 == 0);

        // By menu state 95 the main state is 10 and the high score is in the record store, as a
        // fresh Score reads it back.
        Phone.waitFor(() -> Phone.menu().getState() == 95);
        assertEquals(10, Phone.state());
        Score saved = new Score();
        saved.load();
        assertEquals(StarFray.progress.highScore, saved.highScore);
        assertTrue(saved.highScore >= bonus);

        Phone.key(Canvas.FIRE);
        Phone.waitFor(() -> Phone.menu().getState() == 40);
    }

    @Test
    public void progressIsSavedAndReadAfterRestart() throws Exception {
        Phone.start();
        // A Score saved outside the game with maxLevel 7 and score 987654 must be what the game
        // reads after restart, which keeps the record store.
        Score score = new Score();
        score.maxLevel = 7;
        score.setScore(987654);
        score.save();

        Phone.restart();
        assertEquals(987654, StarFray.progress.highScore);
        assertEquals(7, StarFray.progress.maxLevel);

        // A lower score leaves the high score alone
        StarFray.progress.setScore(3);
        StarFray.progress.save();
        score.load();
        assertEquals(987654, score.highScore);
    }

    @Test
    public void exitFromMenuOrExitCommandEndsMidlet() throws Exception {
        StarFray midlet = Phone.start();
        Phone.toMenu();
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.FIRE);
        // DOWN twice and FIRE choose the third entry; the current MIDlet changes and state is left
        // at 1000, the value Phone.start writes to end a running game.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(1000, Phone.state());

        StarFray next = Phone.start();
        // exitCommand is a static field of BaseMidlet, hence the null owner; sent through the
        // display as the phone would, it must end the MIDlet the same way.
        Command exit = (Command) Phone.get(BaseMidlet.class, null, "exitCommand");
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(exit, BaseMidlet.canvas);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != next);
        assertEquals(1000, Phone.state());
    }

    @Test
    public void withoutDemoAndLicenceErrorScreenShowsKey() throws Exception {
        // With demo mode off the fresh game stops at error state 666; the licence key is six
        // digits and the error text must contain it.
        StarFray.demoMode = false;
        StarFray midlet = Phone.start();
        Phone.waitFor(() -> Phone.state() == 666);
        assertFalse(StarFray.license.isLicensed());
        String key = StarFray.license.getLicenseKey();
        assertTrue(key.matches("[0-9]{6}"));
        String message = (String) Phone.get(StarFray.class, midlet, "errorText");
        assertTrue(message.contains(key));
    }

    @Test
    public void missingPictureOrLevelWithoutStartOrWithTooManyGunsShowsErrorScreen() throws Exception {
        // The logo's star mask is missing at the first paint
        Path mask = Paths.get(StarFray.class.getResource("/welnovan.ibm").toURI());
        Path hidden = mask.resolveSibling("welnovan.ibm.hidden");
        Files.move(mask, hidden);
        try {
            StarFray broken = Phone.start();
            Phone.waitFor(() -> Phone.state() == 666);
            assertEquals("Error reading ibm file", Phone.get(StarFray.class, broken, "errorText"));
        } finally {
            Files.move(hidden, mask);
        }

        StarFray midlet = Phone.start();
        Phone.toMenu();
        StarFray.demoMode = false;
        // Setting state 100 starts the chosen level straight from the menu; levels 98 and 97 each
        // fail with their own error text.
        Phone.menu().setLevel(98);
        Phone.setState(100);
        Phone.waitFor(() -> Phone.state() == 666);
        assertEquals("No startpos", Phone.get(StarFray.class, midlet, "errorText"));

        // pause takes the game out of 666 into PAUSED before the second level is chosen.
        Phone.pause();
        Phone.menu().setLevel(97);
        Phone.setState(100);
        Phone.waitFor(() -> Phone.state() == 666);
        assertEquals("Too many guns", Phone.get(StarFray.class, midlet, "errorText"));
    }

    @Test
    public void fullGameLevelSelectNextLevelGravityAndSavedLevel() throws Exception {
        Phone.start();
        Phone.toMenu();
        StarFray.demoMode = false;
        StarFray.progress.maxLevel = 6;
        Phone.menu().setLevel(6);
        // With demo off, the second entry leads to level select, menu state 3000, instead of
        // straight to play.
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.FIRE);
        Phone.waitFor(() -> Phone.menu().getState() == 3000);
        // DOWN, UP, UP must leave the choice at 6, the highest level maxLevel 6 allows.
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.UP);
        Phone.key(Canvas.UP);
        assertEquals(6, Phone.menu().getLevel());
        Phone.key(Canvas.FIRE);
        Phone.waitFor(() -> Phone.state() == 105);
        assertEquals(6, StarFray.progress.level);

        // Finish level 6: level 7 is the new highest, saved, and pulls the ship down
        Phone.flyPastBottom();
        // Setting 132 steps over the result screen's wait; the next level's intro, 105, follows.
        Phone.setState(132);
        Phone.waitFor(() -> Phone.state() == 105);
        assertEquals(7, StarFray.progress.level);
        Score saved = new Score();
        saved.load();
        assertEquals(7, saved.maxLevel);

        Phone.setState(110);
        int y = StarFray.ship.getY();
        Phone.waitFor(() -> StarFray.ship.getY() > y + 2);
    }

    @Test
    public void fullGameCoreEscapeAndWinFireworks() throws Exception {
        Phone.start();
        Phone.toMenu();
        StarFray.demoMode = false;
        Phone.menu().setLevel(20);
        Phone.setState(100);
        Phone.waitFor(() -> Phone.state() == 105);

        // A shot from (72, 440) hits the core, scoring 4000 and clearing tile (4, 30).
        Phone.placeShip(72, 440);
        Phone.key(Canvas.FIRE);
        Phone.waitFor(() -> StarFray.progress.isCoreDestroyed());
        assertEquals(4000, StarFray.progress.score);
        assertEquals(0, StarFray.levelMap.getTile(4, 30));

        // Finishing level 20 with the core destroyed sets the level to 100 and the score past
        // 7000.
        Phone.flyPastBottom();
        Phone.setState(132);
        Phone.waitFor(() -> Phone.state() == 105);
        assertEquals(100, StarFray.progress.level);
        assertTrue(StarFray.progress.score > 7000);

        // LEAVE PLANET: out through the top
        Phone.placeShip(72, 20);
        Phone.press(Canvas.UP);
        // Leaving through the top gives menu state 80 with main state 10 and explosion status 10.
        Phone.waitFor(() -> Phone.menu().getState() == 80);
        Phone.release(Canvas.UP);
        assertEquals(10, Phone.state());
        assertEquals(10, StarFray.explosion.status);
        // Each burst that ends starts the next in a new colour
        Phone.waitFor(() -> (Integer) Phone.get(IntroScreen.class, Phone.menu(), "flashColor") == 0xFFFF00);
    }

    @Test
    public void fullGameShowsLicenseeInLogoSequence() throws Exception {
        Phone.start();
        StarFray.demoMode = false;
        Phone.waitFor(() -> Phone.menu().getState() == 10);
        // Menu state 21 is set to step past part of the logo sequence; at 26 the licensee shows,
        // "Unknown" without a licence, and the menu follows by itself.
        Phone.menu().setState(21);
        Phone.waitFor(() -> Phone.menu().getState() == 26);
        assertEquals("Unknown", StarFray.license.getOwner());
        Phone.waitFor(() -> Phone.menu().getState() == 40);
    }
}
