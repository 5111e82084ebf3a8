/*
 * Empty final class with no members; it declares nothing to use.
 */
package com.renvivex.zxing;

public final class Manifest {
}
