/*
 * Converts coordinates to geohash strings of 1 to 12 characters and turns a geohash back into the
 * centre of its cell, so a location can be snapped to its cell centre.
 */
package com.dortavik.prime.tracking.pilot.common.util;

import ch.hsr.geohash.GeoHash;

import com.dortavik.maps.common.model.replicagoogle.LatLng;

public class GeoHashUtils {

  public static String getGeoHashString(LatLng loc, Integer precision){
      // Null input or a precision outside 1 to 12 returns null, since 12 is the length hashed
      // below.
      if(precision ==null || precision<1 || precision >12 || loc == null){
        return null;
      }
      // hash at full precision, then keep only the requested number of characters
      GeoHash geoHash = GeoHash.withCharacterPrecision(loc.lat,loc.lng,12);
      String geoHashString = geoHash.toBase32().substring(0,precision);

      return geoHashString;
  }

  public static LatLng getGeoHashCentroid(String geoHashString){
      if( geoHashString==null){
          return null;
      }

      GeoHash geoHash = GeoHash.fromGeohashString(geoHashString);
      // Each axis takes its cell bounds' midpoint, e.g. latitude bounds 10.0 and 10.2 give 10.1.
      LatLng  latLng = new LatLng((geoHash.getBoundingBox().getMinLat() + geoHash.getBoundingBox().getMaxLat())/2,
              (geoHash.getBoundingBox().getMinLon() + geoHash.getBoundingBox().getMaxLon())/2);

      return latLng;
  }

  public static LatLng getGeoHashCentroid(LatLng latLng, Integer precision){
      String geoHashString = getGeoHashString(latLng,precision);
      // Invalid location or precision yields a null string, which the string overload returns as
      // null.
      return getGeoHashCentroid(geoHashString);
  }
}
