// Stand-in for Crashlytics Beta (Fabric is not served): a Kit that does nothing.
package com.crashlytics.android.beta;

import io.fabric.sdk.android.Kit;

public class Beta extends Kit {

    public Beta() {
    }
}
