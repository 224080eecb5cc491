/*
 * Asks BeaconService for the beacon list asynchronously and reduces the outcome to "Ok" or
 * "Failed" for a CallbackTracks.
 */
package fr.zalteno.locatme.BeaconCollect;

import com.google.gson.JsonArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches the beacon list; completes "Ok" when it came, "Failed" when it didn't.
 */
public class GetBeaconDatas {
    private final BeaconService mService;

    public GetBeaconDatas(BeaconService service) {
        mService = service;
    }

    public void getBeacon(final CallbackTracks callback) {
        mService.getBeacons().enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // Retrofit calls onResponse for HTTP errors too, so a 404 or an empty body also
                // completes "Failed".
                callback.complete(response.isSuccessful() && null != response.body() ? "Ok" : "Failed");
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                callback.complete("Failed");
            }
        });
    }
}
