/*
 * Serializable note record with an id, a nullable position, a title and a nullable colour code,
 * plus five named colour values from 0 to 4.
 */
package com.zaldevel.myday.model;

import java.io.Serializable;

public class NoteInfo implements Serializable {
    public long id;

    public Integer pos;

    public String title;

    public Integer color;
    public final static int colorMain = 0;
    public final static int colorGreen = 1;
    public final static int colorRed = 2;
    public final static int colorYellow = 3;
    public final static int colorBlue = 4;
}
