/*
 * Abstract base class whose constructor passes its connection setup on to the b_2 superclass.
 */
package app.ads2;

import android.content.Context;
import android.os.Looper;

public abstract class ConnectionBase extends com.google.android.gms.common.internal.b_2 {

	/**
	 * Subclasses supply the context, looper, handler id and both callback objects, and these reach
	 * b_2 unchanged.
	 */
	protected ConnectionBase(Context context, Looper looper, int baseServiceHandlerId,
			com.google.android.gms.common.internal.b_2.a_2 connectionCallbacks,
			com.google.android.gms.common.internal.b_2.b_3 connectionFailedListener, String account) {
		super(context, looper, baseServiceHandlerId, connectionCallbacks, connectionFailedListener, null);
	}
}
