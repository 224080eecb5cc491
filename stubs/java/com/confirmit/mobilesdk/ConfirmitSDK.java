/*
 * Stand-in for the Confirmit feedback SDK (com.confirmit.mobilesdk), which no registry here serves.
 * It holds only what Application calls: new ConfirmitSDK.Setup(context).configure().
 * It sets nothing up.
 */
package com.confirmit.mobilesdk;

import android.content.Context;

public class ConfirmitSDK {
    public static class Setup {
        public Setup(Context context) {
        }

        public void configure() {
        }
    }
}
