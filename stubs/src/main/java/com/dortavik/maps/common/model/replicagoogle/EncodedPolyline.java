// Stand-in for the maker's maps library: a polyline in Google's encoded polyline format (only the members this project calls).
package com.dortavik.maps.common.model.replicagoogle;

import java.util.ArrayList;
import java.util.List;

public class EncodedPolyline {

  public String points;

  public EncodedPolyline() {
  }

  public EncodedPolyline(String encodedPoints) {
    this.points = encodedPoints;
  }

  public EncodedPolyline(List<LatLng> path) {
    this.points = encode(path);
  }

  public String getPoints() {
    return points;
  }

  public String getEncodedPath() {
    return points;
  }

  public List<LatLng> decodePath() {
    return decode(points);
  }

  /** Encoded polyline algorithm: values in 1e-5 degrees, delta to the previous point, 5-bit chunks. */
  static String encode(List<LatLng> path) {
    long lastLat = 0;
    long lastLng = 0;
    StringBuilder sb = new StringBuilder();
    for (LatLng p : path) {
      long lat = Math.round(p.lat * 1e5);
      long lng = Math.round(p.lng * 1e5);
      chunk(lat - lastLat, sb);
      chunk(lng - lastLng, sb);
      lastLat = lat;
      lastLng = lng;
    }
    return sb.toString();
  }

  private static void chunk(long v, StringBuilder sb) {
    v = v < 0 ? ~(v << 1) : v << 1;
    while (v >= 0x20) {
      sb.append((char) ((0x20 | (v & 0x1f)) + 63));
      v >>= 5;
    }
    sb.append((char) (v + 63));
  }

  static List<LatLng> decode(String encoded) {
    List<LatLng> path = new ArrayList<>();
    if (encoded == null) {
      return path;
    }
    int index = 0;
    long lat = 0;
    long lng = 0;
    while (index < encoded.length()) {
      long[] r = next(encoded, index);
      lat += r[0];
      index = (int) r[1];
      r = next(encoded, index);
      lng += r[0];
      index = (int) r[1];
      path.add(new LatLng(lat / 1e5, lng / 1e5));
    }
    return path;
  }

  private static long[] next(String s, int index) {
    long result = 0;
    int shift = 0;
    int b;
    do {
      b = s.charAt(index++) - 63;
      result |= (long) (b & 0x1f) << shift;
      shift += 5;
    } while (b >= 0x20);
    long value = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
    return new long[] {value, index};
  }

  @Override
  public String toString() {
    return points;
  }
}
