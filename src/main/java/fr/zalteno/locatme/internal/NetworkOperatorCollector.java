/*
 * Reports the numeric operator code of the registered mobile network under "cell.networkOperator",
 * and throws CollectException when there is no context or no telephony service.
 */
package fr.zalteno.locatme.internal;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

public class NetworkOperatorCollector extends Collector {

    NetworkOperatorCollector(Delegate delegate, JSONObject configuration) {
        super(delegate, configuration);
    }

    @Override
    void collect()
            throws CollectException {
        super.collect();

        Context context = getContext();
        if (null == context) {
            throw new CollectException("Null context");
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null == telephonyManager) {
            throw new CollectException("Null telephony manager");
        }
        // TelephonyManager gives the MCC+MNC digits of the network the device is registered on.
        String networkOperator = telephonyManager.getNetworkOperator();
       collected("cell.networkOperator", networkOperator);
    }

}
