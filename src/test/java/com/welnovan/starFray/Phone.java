package com.welnovan.starFray;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.garvibex.miniengine.main.BaseMidlet;

/**
 * Test support: starts StarFray in MicroEmulator headless, in this JVM, as the phone does, presses
 * keys through the display and reads the game's state.
 */
final class Phone {
    private static final Field STATE;
    private static final Field MENU;
    private static boolean started;

    static {
        try {
            STATE = BaseMidlet.class.getDeclaredField("state");
            STATE.setAccessible(true);
            MENU = StarFray.class.getDeclaredField("menu");
            MENU.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Phone() {
    }

    /** Starts the game unless it is running; the record store is kept in files (see the pom). */
    static synchronized void start() throws Exception {
        if (!started || state() == 1000) {
            started = true;
            Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", StarFray.class.getName()});
            waitFor(() -> menu() != null && state() == 10);
        }
    }

    static int state() {
        try {
            return STATE.getInt(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setState(int s) throws Exception {
        STATE.setInt(null, s);
    }

    static IntroScreen menu() {
        try {
            return (IntroScreen) MENU.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses and releases the key that the phone maps to a game action. */
    static void key(int gameAction) throws Exception {
        press(gameAction);
        release(gameAction);
    }

    static void press(int gameAction) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(((Canvas) BaseMidlet.canvas).getKeyCode(gameAction));
        Thread.sleep(150);
    }

    static void release(int gameAction) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(((Canvas) BaseMidlet.canvas).getKeyCode(gameAction));
        Thread.sleep(150);
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
