package com.welnovan.starFray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.garvibex.miniengine.graphics2d.StencilBuffer;

/**
 * The rules of the game's parts: a shot's hit and life, a gun's bullet, a burst's life. The game
 * waits at its menu with the demo level loaded into its map, where nothing else moves these.
 */
public class PartsTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
        StarFray.levelMap.load("/2.map", 2500);
    }

    @Test
    public void shotStopsOnSolidTileAndEndsAfterItsLife() throws Exception {
        Rocket shot = new Rocket();
        shot.setActive(true);
        shot.resetTimer();
        shot.setPosition(72, 40);
        shot.setAccelY(3 << 14);
        for (int i = 0; i < 20 && !shot.hasHit(); i++) {
            shot.update();
        }
        assertTrue(shot.hasHit());
        assertEquals(3, shot.getHitTile());
        assertEquals(5, shot.getTileX());
        assertEquals(5, shot.getTileY());
        assertEquals(5, (shot.getY() + 16) >> 4);
        shot.update();
        assertEquals(5, (shot.getY() + 16) >> 4);
        assertTrue(shot.isActive());
        shot.setHit(false);
        assertFalse(shot.isActive());

        // Up through open rows and off the map: no hit, and gone after about a second and a half
        shot.setActive(true);
        shot.resetTimer();
        shot.setPosition(72, 40);
        shot.setAccelY(-3 << 14);
        shot.update();
        Thread.sleep(1000);
        shot.update();
        assertTrue(shot.isActive());
        Thread.sleep(700);
        shot.update();
        assertFalse(shot.isActive());
        assertFalse(shot.hasHit());
    }

    @Test
    public void gunFiresOnlyAtNearShipAndBulletMarksColliderUntilWall() {
        EnemySpawner gun = new EnemySpawner();
        gun.setPosition(0, 18);
        gun.setZone(-8, 280);
        gun.setFiringDirection(1);
        gun.setEnabled(true);
        Ship ship = StarFray.ship;
        StencilBuffer collider = ship.getCollider();
        int offX = 72 - StarFray.halfWidth;
        int offY = 280 - StarFray.halfHeight;

        ship.setPosition(72, 24);
        gun.update();
        assertFalse((Boolean) Phone.get(EnemySpawner.class, gun, "firing"));

        // Leaves its own tile, crosses the shaft, marks the collider as it passes the ship
        ship.setPosition(72, 280);
        gun.update();
        boolean marked = false;
        while ((Boolean) Phone.get(EnemySpawner.class, gun, "firing")) {
            gun.update();
            collider.clear();
            gun.paint(Image.createImage(176, 176).getGraphics(), offX, offY);
            for (byte b : collider.data) {
                marked |= b == 1;
            }
        }
        assertTrue(marked);
        assertTrue((Integer) Phone.get(EnemySpawner.class, gun, "bulletX") >= 144);

        // A new bullet is removed by reset
        gun.update();
        assertTrue((Boolean) Phone.get(EnemySpawner.class, gun, "firing"));
        gun.reset();
        assertFalse((Boolean) Phone.get(EnemySpawner.class, gun, "firing"));
        collider.clear();
    }

    @Test
    public void burstEndsWhenItsParticlesDie() {
        ParticleSystem burst = new ParticleSystem(8, 2, 4, 0, 0xff0000);
        assertEquals(0, burst.status);
        burst.setPosition(10, 10, false);
        burst.restart();
        assertEquals(10, burst.status);
        assertEquals(8, burst.activeParticles);
        burst.update();
        assertTrue(burst.activeParticles > 0);
        for (int i = 0; i < 3; i++) {
            burst.update();
        }
        assertEquals(0, burst.activeParticles);
        assertEquals(0, burst.status);
    }
}
