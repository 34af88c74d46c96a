// Stand-in for the ads SDK's network extras (an ad service, not rebuilt).
package com.google.android.gms.ads.mediation.admob

import android.os.Bundle

class AdMobExtras(val extras: Bundle)
