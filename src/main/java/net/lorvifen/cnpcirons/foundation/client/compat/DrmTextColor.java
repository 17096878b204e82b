/*
 * Forces full alpha onto colors whose top six bits are zero.
 */
package net.lorvifen.cnpcirons.foundation.client.compat;

public final class DrmTextColor{private DrmTextColor(){}public static int legacy(int color){return (color&0xFC000000)==0?color|0xFF000000:color;}}
