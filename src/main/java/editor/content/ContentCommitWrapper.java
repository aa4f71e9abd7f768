package editor.content;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import androidx.core.util.Preconditions;

/**
 * A compatibility library for {@link android.view.inputmethod.InputConnection#commitContent(
 * android.view.inputmethod.InputContentInfo, int, android.os.Bundle)}.
 * <p>
 * Committed content is handed to a listener as an {@link InputContentInfoWrapper}, which wraps
 * the framework's {@link android.view.inputmethod.InputContentInfo} object.
 */
@SuppressLint("PrivateConstructorForUtilityClass")
public final class ContentCommitWrapper {

	/**
	 * A compatibility library version of {@link android.view.inputmethod.InputConnection#commitConten
	 * t(InputContentInfo, int, Bundle)}.
	 */
	public interface CommitContentListener {
		/**
		 * A compatibility library version of {@link android.view.inputmethod.InputConnection#commitCon
		 * tent(InputContentInfo, int, Bundle)}.
		 */
		boolean onCommitContent(InputContentInfoWrapper inputContentInfo, int flags, Bundle opts);
	}

	/**
	 * A compatibility library version of {@link android.view.inputmethod
	 * .InputConnectionWrapper#InputConnectionWrapper(android.view.inputmethod.InputConnection, boolea
	 * n)}.
	 *
	 * @param inputConnection A target {@link android.view.inputmethod.InputConnection} instance to
	 *                        which all the {@link android.view.inputmethod.InputConnection} operations are forwarded.
	 * @param editorInfo      An target {@link android.view.inputmethod.EditorInfo} instance
	 * @param onCommitContentListener A callback, which will be executed when the IME asks the
	 *                                application to commit {@link android.view.inputmethod.InputContentInfo}. This callback
	 *                                must not be {@code null}.
	 * @return An {@link InputConnection} that offers committed content to the listener first and
	 * forwards it to {@code inputConnection} when the listener does not handle it.
	 */
	@Deprecated
	public static InputConnection createWrapper(InputConnection inputConnection,
								@SuppressWarnings("TypeMayBeWeakened") EditorInfo editorInfo, final CommitContentListener onCommitContentListener) {
		// All three arguments are checked up front, so a null fails here and not on a later
		// forwarded call.
		Preconditions.checkNotNull(inputConnection, "inputConnection must be non-null");
		Preconditions.checkNotNull(editorInfo, "editorInfo must be non-null");
		Preconditions.checkNotNull(onCommitContentListener, "onCommitContentListener must be non-null");
		// Passing false makes the wrapper immutable, so its target cannot be replaced through
		// setTarget.
		return new InputConnectionWrapper(inputConnection, false /* mutable */) {
			@Override
			public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts)
			{
				// The listener sees the content first. Returning true consumes it, and the wrapped
				// connection never receives it. Otherwise the call is forwarded unchanged. wrap
				// turns a null info into null.
				if (onCommitContentListener.onCommitContent(InputContentInfoWrapper.wrap(inputContentInfo),
						flags, opts)) {
					return true;
				}
				return super.commitContent(inputContentInfo, flags, opts);
			}
		};
	}
}
