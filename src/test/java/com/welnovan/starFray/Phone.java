package com.welnovan.starFray;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.garvibex.miniengine.main.BaseMidlet;

/**
 * Test support: starts StarFray in MicroEmulator headless, in this JVM, as the phone does, presses
 * keys through the phone's display and reads the game's own state. The record store is kept in
 * files under the test JVM's user.home (see the pom).
 */
final class Phone {
    static final int PAUSED = 2;                    // A state in which neither update nor paint acts
    private static boolean started;

    private Phone() {
    }

    /**
     * Starts the game anew on an empty record store, as on a new phone, ending the running one
     * first, and waits for its menu (or an error).
     */
    static StarFray start() throws Exception {
        return start(false);
    }

    /** As start, but the record store keeps what the game before saved, as a phone's does. */
    static StarFray restart() throws Exception {
        return start(true);
    }

    private static StarFray start(boolean keepRecords) throws Exception {
        IntroScreen old = started ? menu() : null;
        if (started) {
            setState(1000);
            Thread.sleep(300);
        }
        if (!keepRecords) {
            // MicroEmulator keeps each record store in a .rs file under user.home/.microemulator
            Path phone = Paths.get(System.getProperty("user.home"), ".microemulator");
            if (Files.isDirectory(phone)) {
                try (Stream<Path> files = Files.walk(phone)) {
                    files.filter(p -> p.toString().endsWith(".rs")).forEach(p -> p.toFile().delete());
                }
            }
        }
        started = true;
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", StarFray.class.getName()});
        waitFor(() -> menu() != old && (state() == 10 || state() == 666));
        return (StarFray) MIDletBridge.getCurrentMIDlet();
    }

    /** From the logo sequence of a fresh start to the menu. */
    static void toMenu() throws Exception {
        waitFor(() -> menu().getState() >= 10);
        menu().setState(30);
        waitFor(() -> menu().getState() == 40);
    }

    /** A fresh start and PLAY from the menu: the level intro. */
    static StarFray choosePlay() throws Exception {
        StarFray midlet = start();
        toMenu();
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        waitFor(() -> state() == 105);
        return midlet;
    }

    /** As choosePlay, with the level intro stepped over. */
    static StarFray play() throws Exception {
        StarFray midlet = choosePlay();
        setState(110);
        return midlet;
    }

    /** Stops the game between frames, so that a test can place things. */
    static void pause() throws Exception {
        setState(PAUSED);
        Thread.sleep(300);
    }

    /** Puts the ship at a point in ship coordinates between two frames of play. */
    static void placeShip(int x, int y) throws Exception {
        pause();
        StarFray.ship.setPosition(x, y);
        setState(110);
    }

    /** Thrusts from just above the bottom of a level (nose down) to past it: the result screen. */
    static void flyPastBottom() throws Exception {
        placeShip(72, 600);
        press(Canvas.UP);
        waitFor(() -> state() == 131);
        release(Canvas.UP);
    }

    static int state() {
        return (Integer) get(BaseMidlet.class, null, "state");
    }

    static void setState(int s) throws Exception {
        field(BaseMidlet.class, "state").setInt(null, s);
    }

    static IntroScreen menu() {
        return (IntroScreen) get(StarFray.class, null, "menu");
    }

    static Object get(Class<?> type, Object owner, String name) {
        try {
            return field(type, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Presses and releases the key that the phone maps to a game action. */
    static void key(int gameAction) throws Exception {
        press(gameAction);
        release(gameAction);
    }

    static void press(int gameAction) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(BaseMidlet.canvas.getKeyCode(gameAction));
        Thread.sleep(150);
    }

    static void release(int gameAction) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(BaseMidlet.canvas.getKeyCode(gameAction));
        Thread.sleep(150);
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + state() + ", menu " + menu().getState());
            }
            Thread.sleep(10);
        }
    }
}
