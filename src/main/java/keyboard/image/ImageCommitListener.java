/*
 * Callback receiving the URI of image content committed through the keyboard.
 */
package keyboard.image;

import android.net.Uri;

public interface ImageCommitListener {
   public void onImageCommit(Uri uri);
}
