/*
 * Two-valued state, open or closed, for a hamburger control.
 */
package eu.ixtetro.NativeMedAbbrev;

enum HamburgerState {
    OPEN,
    CLOSE
}
