/*
 * Holds a position and the EnemyList it belongs to; the fields are private, set only by the
 * constructor, and no methods read them.
 */
package com.calrolix.SinisterPlanet;

final class SpawnPoint {

    private EnemyList owner;

    private float posX;
    private float posY;

    // -----------------------------------------------------------------------

    public SpawnPoint(EnemyList owner, float posX, float posY) {
        this.owner = owner;
        this.posX = posX;
        this.posY = posY;
    }

}
