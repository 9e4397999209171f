/*
 * Single-method callback that receives the new visibility state as a boolean.
 */
package rw.vw.communitycarsharing.listeners;

public interface OnKeyboardVisibilityListener {
    void onVisibilityChanged(boolean visible);
}
