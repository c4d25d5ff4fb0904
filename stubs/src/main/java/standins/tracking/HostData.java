// Helpers the stand-ins of the pilot tracking core's hosts share (not a host itself): reading a
// seed file of standins/tracking/, reading a time the way the core's clients send one, and the
// great-circle distance between two points.
package standins.tracking;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.OffsetDateTime;

final class HostData {

    private static final double EARTH_RADIUS_KM = 6371.0;

    private HostData() {
    }

    /** The seed file standins/tracking/name on the class path. */
    static JsonNode seed(final ObjectMapper mapper, final String name) throws IOException {
        try (InputStream in = HostData.class.getResourceAsStream("/standins/tracking/" + name)) {
            if (in == null) {
                throw new IOException("no seed file standins/tracking/" + name);
            }
            return mapper.readTree(in);
        }
    }

    /**
     * A time as epoch millis: a number, an ISO-8601 date-time (as Joda types are written), or an
     * ISO-8601 duration such as "-PT2H", taken from base (seed files use these); null when absent.
     */
    static Long millis(final JsonNode value, final long base) {
        if (value == null || value.isNull() || value.isMissingNode()) {
            return null;
        }
        if (value.isNumber()) {
            return value.asLong();
        }
        final String text = value.asText().trim();
        if (text.startsWith("P") || text.startsWith("-P")) {
            return base + Duration.parse(text).toMillis();
        }
        if (text.matches("-?\\d+")) {
            return Long.parseLong(text);
        }
        return OffsetDateTime.parse(text).toInstant().toEpochMilli();
    }

    static double distanceKm(final double lat1, final double lng1, final double lat2, final double lng2) {
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLng = Math.toRadians(lng2 - lng1);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
