/*
 * Persists gateway credentials in private SharedPreferences, one encrypted JSON entry (token,
 * endpoint, optional device id) per provider and owner scope, and tracks for each provider which
 * owner is active and since when. Saving an owner makes it active; loading decrypts through the
 * CredentialCipher and deletes entries that cannot be read back. The active owner and its
 * activation time feed getRecoveryOwner, which routes a notification to that owner only inside a
 * time window. Reads and writes run under one class-wide lock, so the short-lived instances
 * callers create see consistent state.
 */
package com.beldero.paymentgateway;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/** Encrypted gateway credentials per provider and owner, plus the provider's active owner. */
final class GatewayCredentialStore {

  private static final String PREFS_NAME = "beldero_payment_gateway_credentials";
  private static final String KEY_PREFIX = "credentials:";
  private static final String ACTIVE_OWNER_PREFIX = "activeOwner:";
  private static final String ACTIVE_SINCE_PREFIX = "activeSince:";
  /**
   * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
   */
  private static final long MAX_RECOVERY_AGE_MILLIS = 24L * 60L * 60L * 1000L;
  /**
   * Static rather than per instance because each caller builds its own store over the same
   * preferences; an instance lock would not serialize them.
   */
  private static final Object LOCK = new Object();

  /**
   * Time source for activation and recovery checks; the two-argument constructor uses
   * System.currentTimeMillis().
   */
  interface Clock {
    long nowMillis();
  }

  private final SharedPreferences preferences;
  private final CredentialCipher cipher;
  private final Clock clock;

  GatewayCredentialStore(Context context) {
    this(
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
        new AndroidKeystoreCredentialCipher());
  }

  GatewayCredentialStore(SharedPreferences preferences, CredentialCipher cipher) {
    this(preferences, cipher, () -> System.currentTimeMillis());
  }

  GatewayCredentialStore(SharedPreferences preferences, CredentialCipher cipher, Clock clock) {
    this.preferences = preferences;
    this.cipher = cipher;
    this.clock = clock;
  }

  void save(
      String provider, String ownerScope, String gatewayToken, String detectionEndpointUrl)
      throws CredentialCryptoException {
    // With a null device id, the saved entry has no deviceId field.
    save(provider, ownerScope, gatewayToken, detectionEndpointUrl, null);
  }

  void save(
      String provider,
      String ownerScope,
      String gatewayToken,
      String detectionEndpointUrl,
      String deviceId)
      throws CredentialCryptoException {
    synchronized (LOCK) {
      try {
        JSONObject json = new JSONObject();
        json.put("token", gatewayToken);
        json.put("endpoint", detectionEndpointUrl);
        // A blank device id is left out, so the entry then carries no device id.
        if (deviceId != null && !deviceId.trim().isEmpty()) {
          json.put("deviceId", deviceId.trim());
        }
        GatewayCredentials existing = load(provider, ownerScope);
        // Example: owner b1 is active since t=1000 with endpoint E and device D; saving b1 again
        // at t=5000 with a new token, E and D keeps 1000, while a new endpoint, a different device
        // or another owner resets it to 5000. Two absent device ids count as the same.
        boolean keepActivationTime = ownerScope.equals(getActiveOwner(provider))
            && existing != null
            && Objects.equals(existing.getDeviceId(), json.optString("deviceId", null))
            && detectionEndpointUrl.equals(existing.getDetectionEndpointUrl());
        String encrypted = cipher.encrypt(json.toString());
        // All changes land in one commit; commit() writes synchronously and returns false on
        // failure, which becomes a CredentialCryptoException. The old per-provider key without an
        // owner part is removed here.
        boolean saved =
            preferences
                .edit()
                .putString(key(provider, ownerScope), encrypted)
                .putString(activeOwnerKey(provider), ownerScope)
                // Keep the activation time only when the same active credential is saved again.
                .putLong(activeSinceKey(provider), activationStartedAt(provider, keepActivationTime))
                .remove(legacyKey(provider))
                .commit();
        if (!saved) {
          throw new CredentialCryptoException("Unable to persist gateway credentials");
        }
      } catch (JSONException failure) {
        throw new CredentialCryptoException("Unable to serialize credentials", failure);
      }
    }
  }

  String getActiveOwner(String provider) {
    synchronized (LOCK) {
      return OwnerScopeValidator.normalize(
          preferences.getString(activeOwnerKey(provider), null));
    }
  }

  /**
   * Returns the active owner if the timestamp lies between its activation and now, and within
   * the last 24 hours; otherwise null.
   */
  String getRecoveryOwner(String provider, long notificationTimestampMillis) {
    synchronized (LOCK) {
      String activeOwner = getActiveOwner(provider);
      // load also backfills a missing activation time with now for the active owner, so in that
      // case the window starts now and earlier notifications fail the check below.
      if (activeOwner == null || load(provider, activeOwner) == null) {
        return null;
      }
      long now = clock.nowMillis();
      long activeSince = preferences.getLong(activeSinceKey(provider), 0L);
      if (activeSince <= 0L) {
        // Unknown activation time: do not route.
        return null;
      }
      // Example: active since 10:00 and now 12:00, a stamp of 11:00 returns the owner, while 09:59
      // or any time after now returns null; if active for three days, a stamp 30 hours old also
      // returns null.
      if (notificationTimestampMillis < activeSince
          || notificationTimestampMillis > now
          || notificationTimestampMillis < now - MAX_RECOVERY_AGE_MILLIS) {
        return null;
      }
      return activeOwner;
    }
  }

  private long activationStartedAt(String provider, boolean keepActivationTime) {
    // Example: keeping with a stored 1000 returns 1000; keeping with a stored 0 or no stored value
    // returns now.
    long currentActiveSince = preferences.getLong(activeSinceKey(provider), 0L);
    if (!keepActivationTime || currentActiveSince <= 0L) {
      // A new or unknown activation starts now.
      return clock.nowMillis();
    }
    return currentActiveSince;
  }

  boolean hasCredentials(String provider, String ownerScope) {
    synchronized (LOCK) {
      // Checks only that the key exists, without decrypting, so an entry that load would reject
      // still counts.
      return preferences.contains(key(provider, ownerScope));
    }
  }

  GatewayCredentials load(String provider, String ownerScope) {
    synchronized (LOCK) {
      String encrypted = preferences.getString(key(provider, ownerScope), null);
      if (encrypted == null) {
        return null;
      }
      try {
        // Decryption errors and JSON errors, including a missing token or endpoint, both lead to
        // the catch below.
        JSONObject json = new JSONObject(cipher.decrypt(encrypted));
        GatewayCredentials credentials =
            new GatewayCredentials(
                json.getString("token"),
                json.getString("endpoint"),
                json.optString("deviceId", null));
        if (ownerScope.equals(getActiveOwner(provider))
            && preferences.getLong(activeSinceKey(provider), 0L) <= 0L) {
          // Record a missing activation time for the active owner.
          preferences.edit().putLong(activeSinceKey(provider), clock.nowMillis()).commit();
        }
        return credentials;
      } catch (CredentialCryptoException | JSONException failure) {
        // Clear only the unreadable owner entry.
        clearEntry(provider, ownerScope);
        // Returns null as for a missing entry; if that owner was active, clearEntry has also
        // dropped the active marker.
        return null;
      }
    }
  }

  boolean clearIfMatches(String provider, String ownerScope, String gatewayToken) {
    synchronized (LOCK) {
      GatewayCredentials current = load(provider, ownerScope);
      // Compare-and-delete: a null token, no readable entry or a different stored token each
      // return false and leave the entry in place.
      if (current == null || !current.getGatewayToken().equals(gatewayToken)) {
        return false;
      }
      return clearEntry(provider, ownerScope);
    }
  }

  boolean clearIfDeviceMatches(String provider, String ownerScope, String deviceId) {
    synchronized (LOCK) {
      if (deviceId == null || deviceId.trim().isEmpty()) {
        return false;
      }
      GatewayCredentials current = load(provider, ownerScope);
      // An entry saved without a device id never matches, since its getDeviceId() is null.
      if (current == null || !deviceId.trim().equals(current.getDeviceId())) {
        return false;
      }
      return clearEntry(provider, ownerScope);
    }
  }

  /** Whether the stored credential belongs to the given device. */
  boolean matchesDevice(String provider, String ownerScope, String deviceId) {
    // Only load takes the lock here, so this check and whatever the caller does next are not one
    // atomic step.
    GatewayCredentials credentials = load(provider, ownerScope);
    return credentials != null
        && deviceId != null
        && deviceId.trim().equals(credentials.getDeviceId());
  }

  /** Makes the owner active for the provider if its stored credential belongs to the device. */
  boolean activateIfDeviceMatches(String provider, String ownerScope, String deviceId) {
    synchronized (LOCK) {
      GatewayCredentials credentials = load(provider, ownerScope);
      if (credentials == null
          || deviceId == null
          || !deviceId.trim().equals(credentials.getDeviceId())) {
        return false;
      }
      // An owner that is already active keeps its activation time; switching owners starts a new
      // one at now. The credential entry itself is not rewritten.
      boolean alreadyActive = ownerScope.equals(getActiveOwner(provider));
      return preferences
          .edit()
          .putLong(activeSinceKey(provider), activationStartedAt(provider, alreadyActive))
          .putString(activeOwnerKey(provider), ownerScope)
          .commit();
    }
  }

  private boolean clearEntry(String provider, String ownerScope) {
    SharedPreferences.Editor editor =
        preferences.edit().remove(key(provider, ownerScope));
    if (ownerScope.equals(
        OwnerScopeValidator.normalize(
            preferences.getString(activeOwnerKey(provider), null)))) {
      // Clearing the active owner also drops its activation time.
      editor.remove(activeOwnerKey(provider)).remove(activeSinceKey(provider));
    }
    // Entries of other owners stay stored, but after clearing the active one the provider has no
    // active owner. Callers already hold LOCK when they reach here.
    return editor.commit();
  }

  private static String key(String provider, String ownerScope) {
    // Format is credentials:<provider>:<owner>; the legacy key is the same without the owner part.
    return KEY_PREFIX + provider + ":" + ownerScope;
  }

  private static String activeOwnerKey(String provider) {
    return ACTIVE_OWNER_PREFIX + provider;
  }

  private static String activeSinceKey(String provider) {
    return ACTIVE_SINCE_PREFIX + provider;
  }

  private static String legacyKey(String provider) {
    return KEY_PREFIX + provider;
  }

  /**
   * Immutable holder of one decoded entry; deviceId is null when none was saved.
   */
  static final class GatewayCredentials {
    private final String gatewayToken;
    private final String detectionEndpointUrl;
    private final String deviceId;

    GatewayCredentials(String gatewayToken, String detectionEndpointUrl, String deviceId) {
      this.gatewayToken = gatewayToken;
      this.detectionEndpointUrl = detectionEndpointUrl;
      this.deviceId = deviceId;
    }

    String getGatewayToken() {
      return gatewayToken;
    }

    String getDetectionEndpointUrl() {
      return detectionEndpointUrl;
    }

    String getDeviceId() {
      return deviceId;
    }
  }
}
