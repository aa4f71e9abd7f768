package editor.content;

import android.annotation.SuppressLint;
import android.view.inputmethod.EditorInfo;

/**
 * Register MIME types via {@link android.view.inputmethod.EditorInfo#contentMimeTypes}.
 */
@SuppressLint("PrivateConstructorForUtilityClass")
public final class EditorInfoMimeTypes
{
	private static final String[] EMPTY_MIME_TYPES = {};

	/**
	 * Sets content MIME types for {@code editorInfo}.
	 *
	 * @param editorInfo    {@link android.view.inputmethod.EditorInfo} to which content MIME types are
	 *                      registered.
	 * @param contentMimeTypes  {@code null} represents no rich content to be supported.
	 */
	public static void setContentMimeTypes(EditorInfo editorInfo, String[] contentMimeTypes)
	{
		// The array is stored as given, not copied. A null array is passed through unchanged and
		// means no rich content is accepted.
		editorInfo.contentMimeTypes = contentMimeTypes;
	}
}
