package com.cleversolutions.ads

import com.cleversolutions.ads.mediation.AdProvider

/**
 * Networks of the mediation. The name is the `net` of the waterfall data.
 * @param providerClass adapter of the network, created by name so that an absent SDK fails only its network.
 * @param contentRating the most mature content the network serves, None when it does not say.
 */
enum class AdNetwork(
    private val providerClass: String,
    val contentRating: ContentRating = ContentRating.None
) {
    AdMob("com.cleversolutions.internal.adapters.AdmobProvider"),
    AdManager("com.cleversolutions.internal.adapters.GoogleAdProvider"),
    AppLovin("com.cleversolutions.internal.adapters.AppLovinProvider"),
    AdColony("com.cleversolutions.internal.adapters.AdColonyProvider"),
    Chartboost("com.cleversolutions.internal.adapters.ChartboostProvider"),
    Facebook("com.cleversolutions.internal.adapters.FacebookProvider"),
    InMobi("com.cleversolutions.internal.adapters.InMobiProvider"),
    IronSource("com.cleversolutions.internal.adapters.IronSourceProvider"),
    Kidoz("com.cleversolutions.internal.adapters.KidozProvider", ContentRating.G),
    StartApp("com.cleversolutions.internal.adapters.StartAppProvider"),
    SuperAwesome("com.cleversolutions.internal.adapters.SuperAwesomeProvider", ContentRating.G),
    Unity("com.cleversolutions.internal.adapters.UnityAdsProvider"),
    Vungle("com.cleversolutions.internal.adapters.VungleProvider"),
    Yandex("com.cleversolutions.internal.adapters.YandexProvider"),
    PSVTarget("com.cleversolutions.ads.android.mediation.TargetAdProvider");

    /**
     * Creates the network's adapter. Throws ClassNotFoundException or NoClassDefFoundError when the
     * adapter or its SDK is not in the application.
     */
    @Throws(ReflectiveOperationException::class)
    fun createProvider(): AdProvider? =
        Class.forName(providerClass).getDeclaredConstructor().newInstance() as? AdProvider
}
