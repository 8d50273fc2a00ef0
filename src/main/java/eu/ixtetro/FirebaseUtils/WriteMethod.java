/*
 * Chooses whether WriteToFirebase.write calls setValue or updateChildren.
 */
package eu.ixtetro.FirebaseUtils;

public enum WriteMethod {
    SET_VALUES,
    UPDATE_CHILDREN
}
