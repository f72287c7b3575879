package com.quanoria.android.apps.ads

object Keys {

    var mode = AdvertViewer.Mode.DEBUG
    var bannerId = "ca-app-pub-3940256099942544/6300978111"
    var interstitialId = "ca-app-pub-3940256099942544/1033173712"
    var rewardedId = "ca-app-pub-3940256099942544/5224354917"

    /** How long show loading dialog */
    var loadTimeout = 15000

    /** If true it will load rewarded add on start.*/
    var preload = true

    var preloadDelay: Long = 1000L

    /**
     * Counter for show interstitial add.
     * How many times user must execute action eg. click on something.
     */
    var interstitialCounter = 0

    var testDevices: ArrayList<String> = arrayListOf()
}
