/*
 * Initializes MMKV storage and then BillingManager once, when the app process starts and before
 * any activity is created.
 */
package com.belvetec.ang

import android.app.Application
import com.belvetec.ang.billing.BillingManager
import com.tencent.mmkv.MMKV

class AngApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        BillingManager.initialize(this)
    }
}
