/*
 * Two-valued state telling whether a cursor is shown or hidden.
 */
package eu.ixtetro.NativeMedAbbrev;

enum CursorVisibility {
    VISIBLE,
    INVISIBLE
}
