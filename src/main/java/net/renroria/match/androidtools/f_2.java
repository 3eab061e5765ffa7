/*
 * Declares an empty abstract class that can be extended but not instantiated directly.
 */
package net.renroria.match.androidtools;

public abstract class f_2 {
}
