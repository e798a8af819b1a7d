package com.welnovan.starFray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the game's parts: a shot's life, a gun's reach and its bullet's wall, the ship's
 * side limits. The game waits at its menu with the demo level loaded into its map, where nothing
 * else moves these.
 */
public class PartsTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
        StarFray.levelMap.load("/2.map", 2500);
    }

    @Test
    public void shotEndsAfterItsLife() throws Exception {
        // Up through open rows and off the map: no hit, and gone after about a second and a half
        Rocket shot = new Rocket();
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
    public void gunFiresOnlyAtNearShipAndWallStopsBullet() {
        EnemySpawner gun = new EnemySpawner();
        gun.setPosition(0, 18);
        gun.setZone(-8, 280);
        gun.setFiringDirection(1);
        gun.setEnabled(true);
        Ship ship = StarFray.ship;

        ship.setPosition(72, 24);
        gun.update();
        assertFalse((Boolean) Phone.get(EnemySpawner.class, gun, "firing"));

        // Leaves its own tile and crosses the shaft: the right wall (column 10) starts at x 144,
        // which the bullet from -8 reaches at 145, well short of its range
        ship.setPosition(72, 280);
        gun.update();
        while ((Boolean) Phone.get(EnemySpawner.class, gun, "firing")) {
            gun.update();
        }
        assertEquals(145, Phone.get(EnemySpawner.class, gun, "bulletX"));
    }

    @Test
    public void shipStopsAtLevelSides() {
        // Ship coordinates are map pixels less 16: a level 176 wide spans -16 to 160
        Ship ship = new Ship(88, 88);
        ship.setBounds(176, 640);
        ship.setPosition(0, 100);
        ship.setHeading(270);
        ship.setThrust(true);
        for (int i = 0; i < 20; i++) {
            ship.update(0);
        }
        assertEquals(-16, ship.getX());

        ship.setHeading(90);
        for (int i = 0; i < 80; i++) {
            ship.update(0);
        }
        assertEquals(160, ship.getX());
    }
}
