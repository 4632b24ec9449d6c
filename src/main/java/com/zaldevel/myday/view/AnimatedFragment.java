/*
 * Two callbacks that an implementing fragment receives, one before it is displayed and one before
 * it is hidden.
 */
package com.zaldevel.myday.view;

public interface AnimatedFragment {

    public void willBeDisplayed();

    public void willBeHidden();
}
