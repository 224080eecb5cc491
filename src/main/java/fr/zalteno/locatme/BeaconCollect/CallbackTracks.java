/*
 * Receives GetBeaconDatas' result as a string: "Ok" or "Failed".
 */
package fr.zalteno.locatme.BeaconCollect;

public interface CallbackTracks {
    void complete(String isComplete);
}
