/*
 * Hands the widget host a new WidgetListFactory for each request, bound to the application context
 * and the intent.
 */
package cz.cybevex.taskmanager;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetListService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetListFactory(getApplicationContext(), intent);
    }
}
