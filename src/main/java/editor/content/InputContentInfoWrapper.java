package editor.content;

import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

/**
 * A compatibility handler that wraps the framework's {@link InputContentInfo} into an instance of
 * the compatibility library's own {@link InputContentInfoWrapper} and delegates method calls to it.
 */
public final class InputContentInfoWrapper {

	/**
	 * Every public method delegates to this field. Instances built by wrap always set it, and it
	 * never changes afterwards.
	 */
	private final InfoImpl mImpl;

	private interface InfoImpl {
		Uri getContentUri();
		void requestPermission();
		Uri getLinkUri();
		void releasePermission();
	}

	private static final class FrameworkInfoImpl implements InfoImpl {
		final InputContentInfo frameworkInfo;

		/**
		 * The parameter is an Object and is cast, so any other type fails here with
		 * ClassCastException.
		 */
		FrameworkInfoImpl(Object inputContentInfo) {
			frameworkInfo = (InputContentInfo)inputContentInfo;
		}

		@Override
		public Uri getContentUri() {
			return frameworkInfo.getContentUri();
		}

		@Override
		public void requestPermission() {
			frameworkInfo.requestPermission();
		}

		@Override
		public Uri getLinkUri() {
			return frameworkInfo.getLinkUri();
		}

		@Override
		public void releasePermission() {
			frameworkInfo.releasePermission();
		}
	}

	/**
	 * The constructor is private, so instances come only from wrap.
	 */
	private InputContentInfoWrapper(InfoImpl impl) {
		mImpl = impl;
	}

	/**
	 * A compatibility library version of {@link android.view.inputmethod.InputContentInfo}.
	 */
	public static InputContentInfoWrapper wrap(Object inputContentInfo) {
		// A null info gives a null wrapper, not a wrapper that fails later.
		if (inputContentInfo == null) {
			return null;
		}
		return new InputContentInfoWrapper(new FrameworkInfoImpl(inputContentInfo));
	}

	/**
	 * A compatibility library version of {@link android.view.inputmethod
	 * .InputContentInfo#getContentUri()}.
	 */
	public Uri getContentUri() {
		return mImpl.getContentUri();
	}

	/**
	 * A compatibility library version of {@link android.view.inputmethod
	 * .InputContentInfo#requestPermission()}.
	 */
	public void requestPermission() {
		mImpl.requestPermission();
	}

	/**
	 * A compatibility library version of {@link android.view.inputmethod
	 * .InputContentInfo#getLinkUri()}.
	 */
	public Uri getLinkUri() {
		return mImpl.getLinkUri();
	}

	/**
	 * A compatibility library version of {@link android.view.inputmethod
	 * .InputContentInfo#releasePermission()}.
	 */
	public void releasePermission() {
		mImpl.releasePermission();
	}
}
