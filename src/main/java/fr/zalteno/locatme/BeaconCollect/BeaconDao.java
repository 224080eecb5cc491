package fr.zalteno.locatme.BeaconCollect;

/**
 * The beacons' store of BeaconCollectorDisneyTest; nothing reads it yet.
 */
public class BeaconDao {
}
