/*
 * Content observer that asks the activity to schedule a rotation refresh on every change
 * notification, whatever the self-change flag says. Callbacks arrive on the handler given to the
 * constructor.
 */
package app.bridge;

import android.database.ContentObserver;
import android.os.Handler;

import cn.zennovia.zennovia_mobile.MainActivity;

public final class RotationSettingObserver extends ContentObserver {
    public final MainActivity activity;

    public final void onChange(boolean z) {
        activity.scheduleRotationRefresh();
    }

    public RotationSettingObserver(MainActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }
}
