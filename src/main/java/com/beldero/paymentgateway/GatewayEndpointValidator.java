/*
 * Checks a detection endpoint URL and derives the heartbeat URL from it. validate returns null
 * when the URL is acceptable and otherwise an error message, checking in order presence, URI
 * syntax, absolute form with a host, no user info, no query or fragment, and the exact detections
 * path. It then accepts either an exact match with the production constant or, in debuggable
 * builds, an http or https URL on an allowed development host.
 */
package com.beldero.paymentgateway;

import java.net.URI;
import java.net.URISyntaxException;

/** Accepts only the compiled production endpoint, or development hosts in debuggable builds. */
final class GatewayEndpointValidator {

  static final String PRODUCTION_ENDPOINT =
      "https://gateway.example/api/v1/gateway/detections";

  private static final String GATEWAY_DETECTIONS_PATH = "/api/v1/gateway/detections";
  private static final String GATEWAY_HEARTBEAT_PATH = "/api/v1/gateway/heartbeat";

  private GatewayEndpointValidator() {}

  static String validate(String endpoint, boolean debuggable) {
    if (endpoint == null || endpoint.trim().isEmpty()) {
      return "detectionEndpointUrl is required";
    }
    URI uri;
    try {
      // Trimmed before parsing; a relative string such as a bare path parses but has no scheme or
      // host and is rejected below.
      uri = new URI(endpoint.trim());
    } catch (URISyntaxException failure) {
      return "detectionEndpointUrl must be a valid absolute URL";
    }
    String scheme = uri.getScheme();
    String host = uri.getHost();
    if (scheme == null || host == null || host.trim().isEmpty()) {
      return "detectionEndpointUrl must be an absolute URL with a host";
    }
    if (uri.getUserInfo() != null) {
      return "detectionEndpointUrl must not embed credentials";
    }
    if (uri.getQuery() != null || uri.getFragment() != null) {
      return "detectionEndpointUrl must not include a query or fragment";
    }
    String path = uri.getPath();
    // getPath() is decoded and must match exactly, so a trailing slash after detections is
    // rejected.
    if (path == null || !path.equals(GATEWAY_DETECTIONS_PATH)) {
      return "detectionEndpointUrl must target the exact gateway detections route";
    }
    // Compared against the trimmed string, so surrounding whitespace alone does not fail the
    // match.
    if (PRODUCTION_ENDPOINT.equals(endpoint.trim())) {
      return null;
    }
    boolean insecure = "http".equalsIgnoreCase(scheme);
    boolean secure = "https".equalsIgnoreCase(scheme);
    if (debuggable
        && (insecure || secure)
        && isAllowedInsecureDevelopmentHost(host)) {
      return null;
    }
    return "detectionEndpointUrl must match the compiled production endpoint";
  }

  /** Derives the heartbeat URL on the same origin as a detections URL, or null. */
  static String heartbeatEndpointForDetectionEndpoint(String detectionEndpoint) {
    try {
      URI detections = new URI(detectionEndpoint);
      if (!GATEWAY_DETECTIONS_PATH.equals(detections.getPath())) {
        return null;
      }
      // Keeps scheme, user info, host and port, replaces the path and drops query and fragment; a
      // port of -1 is left out of the result. The input is not trimmed or checked beyond the path.
      return new URI(
              detections.getScheme(),
              detections.getUserInfo(),
              detections.getHost(),
              detections.getPort(),
              GATEWAY_HEARTBEAT_PATH,
              null,
              null)
          .toString();
    } catch (URISyntaxException failure) {
      return null;
    }
  }

  static boolean isAllowedInsecureDevelopmentHost(String host) {
    // validate consults this for debuggable builds with an http or https scheme.
    return isLoopbackOrEmulatorHost(host) || isTailscaleHost(host);
  }

  private static boolean isLoopbackOrEmulatorHost(String host) {
    return "localhost".equalsIgnoreCase(host)
        || "127.0.0.1".equals(host)
        || "::1".equals(host)
        || "[::1]".equals(host)
        // Android emulator's alias for host loopback.
        || "10.0.2.2".equals(host);
  }

  private static boolean isTailscaleHost(String host) {
    String lower = host.toLowerCase();
    // Requires at least one character before the suffix, so the bare suffix is rejected.
    if (lower.endsWith(".ts.net") && lower.length() > ".ts.net".length()) {
      return true;
    }
    // The -1 limit keeps empty trailing parts, so 100.64.0. splits into four parts and then fails
    // parsing instead of matching.
    String[] parts = lower.split("\\.", -1);
    if (parts.length != 4) {
      return false;
    }
    try {
      int[] octets = new int[parts.length];
      for (int index = 0; index < parts.length; index++) {
        octets[index] = Integer.parseInt(parts[index]);
        if (octets[index] < 0 || octets[index] > 255) {
          return false;
        }
      }
      // 100.64.0.0/10 contains CGNAT and Tailscale addresses.
      return octets[0] == 100 && octets[1] >= 64 && octets[1] <= 127;
    } catch (NumberFormatException failure) {
      return false;
    }
  }
}
