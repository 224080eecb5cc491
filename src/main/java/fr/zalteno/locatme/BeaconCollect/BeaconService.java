package fr.zalteno.locatme.BeaconCollect;

import com.google.gson.JsonArray;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The beacon API: the list of known beacons.
 */
public interface BeaconService {
    /**
     * Relative to the Retrofit base URL. The body is read as a raw Gson array.
     */
    @GET("beacons")
    Call<JsonArray> getBeacons();
}
