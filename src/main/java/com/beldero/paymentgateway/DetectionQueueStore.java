package com.beldero.paymentgateway;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detections by id. An acknowledged id keeps an empty entry, so the same notification seen again
 * (a recovery pass after the live post) is not queued twice.
 */
final class DetectionQueueStore {
    private static final String PREFS_NAME = "beldero_payment_gateway_detections";
    private static final String ACKNOWLEDGED = "";
    /** One lock for all instances, since callers each build their own store over one file. */
    private static final Object LOCK = new Object();

    private final SharedPreferences preferences;

    DetectionQueueStore(Context context) {
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** False when the id was seen before, pending or acknowledged. */
    boolean enqueueIfNew(PendingDetection detection) {
        synchronized (LOCK) {
            if (preferences.contains(detection.getId())) {
                return false;
            }
            return preferences
                .edit()
                .putString(detection.getId(), detection.toJSObject().toString())
                .commit();
        }
    }

    PendingDetection findById(String id) {
        synchronized (LOCK) {
            return parse(preferences.getString(id, ACKNOWLEDGED));
        }
    }

    List<PendingDetection> getPending() {
        final List<PendingDetection> pending = new ArrayList<>();
        synchronized (LOCK) {
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                final PendingDetection detection = parse(String.valueOf(entry.getValue()));
                if (detection != null) {
                    pending.add(detection);
                }
            }
        }
        return pending;
    }

    List<PendingDetection> getPendingForOwner(String provider, String ownerScope) {
        final List<PendingDetection> pending = new ArrayList<>();
        for (PendingDetection detection : getPending()) {
            if (detection.getProvider().equals(provider)
                && detection.getOwnerScope().equals(ownerScope)) {
                pending.add(detection);
            }
        }
        return pending;
    }

    /** Removes the pending entry only when both the id and the owner match. */
    void acknowledge(String id, String ownerScope) {
        synchronized (LOCK) {
            final PendingDetection detection = findById(id);
            if (detection != null && detection.getOwnerScope().equals(ownerScope)) {
                preferences.edit().putString(id, ACKNOWLEDGED).commit();
            }
        }
    }

    /** Reads an entry that toJSObject() wrote; an acknowledged or unreadable one is null. */
    private static PendingDetection parse(String stored) {
        if (ACKNOWLEDGED.equals(stored)) {
            return null;
        }
        try {
            final JSONObject json = new JSONObject(stored);
            return new PendingDetection(
                json.getString("id"),
                json.getString("provider"),
                json.getString("ownerScope"),
                json.getString("sourcePackage"),
                json.getLong("amountMinor"),
                json.getString("currency"),
                json.getString("detectedAt"),
                json.optString("reference", null),
                json.getBoolean("manualReview")
            );
        } catch (JSONException exception) {
            return null;
        }
    }
}
