/*
 * Hands the system a TaskRemoteViewsFactory, built on the application context, to supply task list
 * rows for widget lists.
 */
package com.fenrevio.app;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TaskWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TaskRemoteViewsFactory(this.getApplicationContext());
    }
}
