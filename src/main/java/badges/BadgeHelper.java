package badges;

import android.content.Context;
import android.content.Intent;

public final class BadgeHelper {
    // Asks the launcher to show count on the app's icon through the launcher badge broadcast.
    // Returns true only when a receiver takes it.
    public static boolean setCount(Context context, int count) {
        var packageManager = context.getPackageManager();
        Intent launch = packageManager.getLaunchIntentForPackage(context.getPackageName());
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count", count)
                .putExtra("badge_count_package_name", context.getPackageName())
                .putExtra("badge_count_class_name", launch == null ? null : launch.getComponent().getClassName());
        if (packageManager.queryBroadcastReceivers(intent, 0).isEmpty()) {
            return false;
        }
        context.sendBroadcast(intent);
        return true;
    }
}
