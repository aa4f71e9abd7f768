/*
 * Exposes a MeasurementClient through a thin forwarding API: each instance method passes its
 * arguments to the delegate and returns the delegate's result, and the wrapper keeps no state of
 * its own. Instances come either from the constructor, given an existing client, or from create,
 * which asks MeasurementClient.getInstance for a client and returns that client's own wrapper. A
 * few methods add arguments that callers never see: the getter and setter for default event
 * parameters share one delegate call told apart by a boolean, and setUserProperty always passes
 * true as its last argument.
 */
package analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import measurement.MeasurementClient;

import java.util.List;
import java.util.Map;

/**
 * Wrapper around {@link MeasurementClient}.
 */
public class AnalyticsWrapper {
    /**
     * Sole target of every call; it is final, so a wrapper stays bound to one client for its whole
     * life.
     */
    private final MeasurementClient delegate;

    public AnalyticsWrapper(MeasurementClient delegate){
        this.delegate = delegate;
    }

    /**
     * See {@link MeasurementClient#getInstance}
     */
    public static AnalyticsWrapper create(Context context, String appId, String appName,
            String appVersion, Bundle firebaseOptions) {
        // Returns the wrapper supplied by the client through getWrapper instead of building one
        // here with the constructor.
        return MeasurementClient.getInstance(context, appId, appName, appVersion, firebaseOptions).getWrapper();
    }

    /**
     * See {@link MeasurementClient#getAppInstanceId}
     */
    public String getAppInstanceId() {
        return delegate.getAppInstanceId();
    }

    /**
     * See {@link MeasurementClient#getGmpAppId}
     */
    public String getGmpAppId() {
        return delegate.getGmpAppId();
    }

    /**
     * See {@link MeasurementClient#getAppName}
     */
    public String getAppName() {
        return delegate.getAppName();
    }

    /**
     * See {@link MeasurementClient#getAppVersion}
     */
    public String getAppVersion() {
        return delegate.getAppVersion();
    }

    /**
     * See {@link MeasurementClient#getCurrentScreenClass()}
     */
    public String getCurrentScreenClass() {
        return delegate.getCurrentScreenClass();
    }

    /**
     * See {@link MeasurementClient#getConditionalUserProperties}
     */
    public List<Bundle> getConditionalUserProperties(String aGroupId, String aId) {
        return delegate.getConditionalUserProperties(aGroupId, aId);
    }

    /**
     * See {@link MeasurementClient#defaultEventParameters(Bundle, boolean)}
     */
    public Bundle getDefaultEventParameters(Bundle defaultParams){
        // The true flag sets this call apart from setDefaultEventParameters, and the Bundle the
        // delegate returns is handed back to the caller.
        return delegate.defaultEventParameters(defaultParams, true);
    }

    /**
     * See {@link MeasurementClient#getUserProperties}
     */
    public Map<String, Object> getUserProperties(String aGroupId, String aId, boolean aIncludeInternal) {
        return delegate.getUserProperties(aGroupId, aId, aIncludeInternal);
    }

    /**
     * See {@link MeasurementClient#logEvent}
     */
    public void logEvent(String aId, String aEvent, Bundle aBundle) {
        // Arguments are forwarded unchanged and in order, with no checks here for null IDs, event
        // names or bundles.
        delegate.logEvent(aId, aEvent, aBundle);
    }

    /**
     * See {@link MeasurementClient#clearUserId}
     */
    public void clearUserId(String aId) {
        delegate.clearUserId(aId);
    }

    /**
     * See {@link MeasurementClient#setUserId}
     */
    public void setUserId(String aId) {
        delegate.setUserId(aId);
    }

    /**
     * See {@link MeasurementClient#setConsent(Bundle)}
     */
    public void setConsent(Bundle aEvent) {
        delegate.setConsent(aEvent);
    }

    /**
     * See {@link MeasurementClient#setUserProperty}
     */
    public void setUserProperty(String aGroupId, String aId, Object aValue) {
        // The fourth argument is fixed at true, so callers of this wrapper cannot pass any other
        // value for it.
        delegate.setUserProperty(aGroupId, aId, aValue, true);
    }

    /**
     * See {@link MeasurementClient#getMaxUserProperties(String)}
     */
    public int getMaxUserProperties(String aGroupId) {
        return delegate.getMaxUserProperties(aGroupId);
    }

    /**
     * See {@link MeasurementClient#getTimestamp()}
     */
    public long getTimestamp() {
        return delegate.getTimestamp();
    }

    /**
     * See {@link MeasurementClient#setConsentDefaults}
     */
    public void setConsentDefaults(Bundle event) {
        delegate.setConsentDefaults(event);
    }

    /**
     * See {@link MeasurementClient#setConditionalUserProperty}
     */
    public void setConditionalUserProperty(String aGroupId, String aId, Bundle aBundle) {
        delegate.setConditionalUserProperty(aGroupId, aId, aBundle);
    }

    /**
     * See {@link MeasurementClient#defaultEventParameters(Bundle, boolean)}
     */
    public void setDefaultEventParameters(Bundle defaultParams) {
        // This is the same delegate method as in getDefaultEventParameters, but with false; its
        // Bundle result is dropped, and this method returns nothing.
        delegate.defaultEventParameters(defaultParams, false);
    }

    /**
     * See {@link MeasurementClient#setCurrentScreen}
     */
    public void setCurrentScreen(Activity aActivity, String aScreenName, String aScreenClass) {
        delegate.setCurrentScreen(aActivity, aScreenName, aScreenClass);
    }

}
