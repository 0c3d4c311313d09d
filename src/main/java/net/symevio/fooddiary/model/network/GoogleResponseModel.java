package net.symevio.fooddiary.model.network;

import com.squareup.moshi.Json;

import java.util.List;

/**
 * Body of a nearby-search answer, read by reflective Moshi (so Java, not Kotlin).
 */
public class GoogleResponseModel {
  @Json(name = "results")
  private List<GooglePlaceModel> googlePlaceModelList;

  public List<GooglePlaceModel> getGooglePlaceModelList() {
    return googlePlaceModelList;
  }
}
