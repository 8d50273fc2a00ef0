/*
 * Callback interface that receives a child view attached to a window.
 */
package eu.ixtetro.Animations;

import android.view.View;

public interface IChildAttach {
    void onChildAttachedToWindow(View child);
}
