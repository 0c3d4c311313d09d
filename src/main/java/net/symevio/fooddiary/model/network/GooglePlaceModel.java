/*
 * Holds one place as Moshi reads it from a nearby-search reply: an id, a name, a vicinity text and
 * a geometry whose nested location carries the latitude and longitude, all read through getters.
 */
package net.symevio.fooddiary.model.network;

import com.squareup.moshi.Json;

/**
 * One place of a nearby-search answer. The saved flag is the app's own and is not read from JSON.
 */
public class GooglePlaceModel {
  /**
   * The reply's key is "place_id"; without this mapping Moshi would look for "placeId" and leave
   * the field null.
   */
  @Json(name = "place_id")
  private String placeId;
  private String name;
  private String vicinity;
  private Geometry geometry;
  private transient boolean saved;

  public String getPlaceId() {
    return placeId;
  }

  public String getName() {
    return name;
  }

  public String getVicinity() {
    return vicinity;
  }

  public Geometry getGeometry() {
    return geometry;
  }

  public boolean isSaved() {
    return saved;
  }

  public void setSaved(boolean saved) {
    this.saved = saved;
  }

  public static class Geometry {
    private Location location;

    public Location getLocation() {
      return location;
    }
  }

  public static class Location {
    /**
     * Boxed Doubles stay null when the reply lacks the key, so code unboxing them must check
     * first.
     */
    private Double lat;
    private Double lng;

    public Double getLat() {
      return lat;
    }

    public Double getLng() {
      return lng;
    }
  }
}
