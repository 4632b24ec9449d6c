/*
 * Hands the widget host a new ListFactory for each adapter intent, passing the application context
 * and the intent with its widget ID.
 */
package com.zaldevel.myday.appwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/*
 отображает список событий
 */

public class ListService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ListFactory(getApplicationContext(), intent);
    }
}
