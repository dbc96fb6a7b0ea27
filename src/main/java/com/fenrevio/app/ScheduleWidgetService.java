/*
 * Gives each schedule list a new ScheduleWidgetItemFactory built on the application context.
 */
package com.fenrevio.app;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ScheduleWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ScheduleWidgetItemFactory(getApplicationContext(), intent);
    }

}
