/*
 * Carries a key view's sub-key presses and releases, each as its 0-based sub-key index.
 */
package net.zennedor.android.pianoview;

public interface KeyListener
{
    public void onKeyDown(int whichKey);
    public void onKeyUp(int whichKey);
}
