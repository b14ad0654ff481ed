package com.beldero.paymentgateway;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

/** Battery-optimization exemption of this package, which keeps the listener and workers running. */
final class BatteryOptimizationUtils {
    private BatteryOptimizationUtils() {
    }

    static boolean isIgnoringOptimizations(Context context) {
        final PowerManager powerManager = context.getSystemService(PowerManager.class);
        return powerManager != null
            && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    static boolean openExemptionSettings(Context context) {
        try {
            context.startActivity(
                new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.fromParts("package", context.getPackageName(), null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            );
            return true;
        } catch (RuntimeException exception) {
            return false;
        }
    }
}
