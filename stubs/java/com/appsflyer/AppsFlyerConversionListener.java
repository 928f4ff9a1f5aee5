package com.appsflyer;

import java.util.Map;

/**
 * Stand-in for AppsFlyer's install-attribution listener. There is no attribution server here, so
 * the stand-in library never calls it.
 */
public interface AppsFlyerConversionListener {
    void onInstallConversionDataLoaded(Map<String, String> _kConversionData);

    void onInstallConversionFailure(String _kErrorMessage);

    void onAppOpenAttribution(Map<String, String> _kConversionData);

    void onAttributionFailure(String _kErrorMessage);
}
