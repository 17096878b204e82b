/*
 * The three ways a hitbox can be transformed; move, rotate and resize actions each select one.
 */
package net.lorvifen.cnpcirons.client;

enum HitboxTransformMode {
    MOVE,
    ROTATE,
    RESIZE
}
