/*
 * Holds data binding ids. Only _all is declared.
 */
package com.zaldevel.myday;

public class BR {
    public static final int _all = 0;
}
