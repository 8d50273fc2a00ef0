/*
 * Two-valued flag choosing between exiting and not exiting.
 */
package eu.ixtetro.NativeMedAbbrev;

enum LeavingParameter {
    EXIT,
    NO_EXIT
}
