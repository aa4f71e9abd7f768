package app.permission;

import android.content.Context;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

public class ProfileStateResolver {

	/**
	 * Factory method to get the ProfileValue for the current profile, or for the lowest
	 * profile if inside a managed profile and cross-profile data access is set.
	 * @param context the context
	 * @return ProfileValue representing either the current profile or the lowest.
	 */
	@SuppressWarnings("WeakerAccess")
	public static ProfileValue resolveProfileValue(Context context){

		ProfileValue currentProfileValue = ProfileManager.getCurrentProfile(context);
		// The lowest profile replaces the current one only when the current profile is managed and
		// cross-profile access is enabled. In every other case the current profile is returned.
		if(ProfileManager.isManagedProfile(context, currentProfileValue)){
			if(ProfileManager.isCrossProfileEnabled(context)){
				currentProfileValue = ProfileManager.getLowestProfile(context);
			}
		}
		return currentProfileValue;
	}
}
