// Stand-in for the Amazon APS AdMob adapter class com.amazon.admob_adapter.APSAdMobCustomBannerEvent
// (only its class literal is used).
package com.amazon.admob_adapter;

public class APSAdMobCustomBannerEvent {
}
