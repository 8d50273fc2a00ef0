/*
 * Names three states, a basic one, a fired listener and a reached timeout, like WriteTimeoutEnum.
 */
package eu.ixtetro.FirebaseUtils;

enum TimeoutEnum {
    BASIC_STATE,
    LISTENER_FIRED,
    TIMEOUT_REACHED
}
