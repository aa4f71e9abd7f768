package ads.rewarded;

import app.ads.AdLoadCallback;

/**
 * Base class for the callback of a rewarded ad load.
 *
 */
public abstract class RewardedAdBase extends AdLoadCallback<PermissionManager> {}
