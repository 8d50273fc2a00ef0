/*
 * Callback receiving a swiped RecyclerView holder and its swipe direction.
 */
package eu.ixtetro.Animations;

import android.support.v7.widget.RecyclerView;

public interface OnItemSwipedListener {
    void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);
}
