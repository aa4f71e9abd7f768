package keyboard.image;

import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.InputStream;

/**
 * Commits images from the input method into a cache keyed by link URI and reports each commit to
 * listeners.
 */
public interface ImageKeyboardHandler {
   public void clear();
   public InputConnection createInputConnection(InputConnection inputConnection, EditorInfo editorInfo);
   public void addListener(ImageCommitListener listener);
   public void releaseImage(Uri uri);
   public InputStream openImageStream(Uri uri);
   public boolean hasImage(Uri uri);
   /** Keeps the image of the uri (one a reopened draft shows) so openImageStream serves it. */
   public void track(Uri uri);
}
