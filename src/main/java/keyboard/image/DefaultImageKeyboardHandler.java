/*
 * Wraps an editor's InputConnection so keyboard-committed content is accepted only when it has an
 * http(s) link URI and a content URI whose mimeType query parameter starts with "image/". On the
 * first commit of a link, the content bytes are read into an in-memory map keyed by that link URI,
 * and every registered ImageCommitListener then receives the link URI. openImageStream serves
 * cached bytes as a stream. releaseImage keeps the key but drops the bytes, so hasImage stays true
 * while openImageStream returns null. track reads and caches any URI directly, and clear removes
 * only listeners, leaving cached images in place.
 */
package keyboard.image;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.log.Logger;

import editor.content.ContentCommitWrapper;
import editor.content.EditorInfoMimeTypes;
import editor.content.InputContentInfoWrapper;

import util.StringUtils;

public class DefaultImageKeyboardHandler implements ImageKeyboardHandler {
   /**
    * Declared to the editor as the content types this connection accepts.
    */
   private static final String[] MIME_TYPES = { "image/*" };

   private Context context;
   /**
    * Keys are committed link URIs or URIs passed to track; a value is null after releaseImage or
    * after a failed read.
    */
   private Map<Uri, byte[]> imageCache;
   private List<ImageCommitListener> listeners;

   public DefaultImageKeyboardHandler(Context context) {
      this.context = context;
      listeners = new ArrayList<>(1);
      imageCache = new HashMap<>();
   }

   /**
    * Buffers the whole stream in memory in 64 KiB chunks; if opening or reading throws IOException
    * it logs and returns null, and callers store that null.
    */
   private byte[] readImageBytes(Uri uri) {
      byte[] fileBytes = null;

      try (InputStream inStream = context.getContentResolver().openInputStream(uri)) {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         int chunkSize = 1024 * 64;
         byte[] buf = new byte[chunkSize];
         int bytesRead;

         // Stops when read returns -1 at end of stream.
         while ((bytesRead = inStream.read(buf)) > 0) {
            stream.write(buf, 0, bytesRead);
         }

         fileBytes = stream.toByteArray();
      } catch (IOException e) {
         Logger.warn("DefaultImageKeyboardHandler", e, "Could not load image keyboard resource uri: %s", uri.toString());
      }

      return fileBytes;
   }

   private boolean isImageMimeType(String mimeType) {
      if (mimeType == null) {
         return false;
      }

      return StringUtils.startsWith(mimeType, "image/");
   }

   private boolean isHttpUri(Uri uri) {
      return uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https");
   }

   private void notifyListeners(Uri uri) {
      for (ImageCommitListener listener : listeners) {
         listener.onImageCommit(uri);
      }
   }

   /**
    * Permission is requested only on Android 7.1 or later and only when bit 1 of the commit flags
    * is set.
    */
   private void maybeAcquirePermission(InputContentInfoWrapper inputContentInfo, int flags) {
      if (androidx.core.os.BuildCompat.isAtLeastNMR1()) {
         // flag 1 grants read access to the content URI
         if ((flags & 1) != 0) {
            inputContentInfo.requestPermission();
         }
      }
   }

   @Override
   public void clear() {
      // Only listeners are dropped; cached image bytes stay in the map.
      listeners.clear();
   }

   @Override
   public InputConnection createInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
      if (inputConnection == null) {
         return null;
      }

      // The MIME types are set on the EditorInfo before wrapping, so the editor advertises image
      // support to the keyboard.
      EditorInfoMimeTypes.setContentMimeTypes(editorInfo, MIME_TYPES);
      inputConnection = ContentCommitWrapper.createWrapper(inputConnection, editorInfo, new ContentCommitWrapper.CommitContentListener() {
         @Override
         public boolean onCommitContent(InputContentInfoWrapper inputContentInfo, int flags, Bundle opts) {
            Uri linkUri = inputContentInfo.getLinkUri();

            // Only http(s) links backed by an image content URI are accepted
            if (linkUri != null && isHttpUri(linkUri)) {
               Uri contentUri = inputContentInfo.getContentUri();

               // Only content-scheme URIs are read; anything else rejects the commit.
               if (contentUri == null || !contentUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                  return false;
               }

               // The type comes from the content URI's "mimeType" query parameter, not from the
               // content description.
               String mimeType = contentUri.getQueryParameter("mimeType");

               if (!isImageMimeType(mimeType)) {
                  return false;
               }

               // Keyed by link URI, so committing the same link again skips the read; a link
               // released earlier also counts as present and stays without bytes.
               if (!imageCache.containsKey(linkUri)) {
                  maybeAcquirePermission(inputContentInfo, flags);
                  byte[] imageBytes = readImageBytes(contentUri);

                  // Stored even when the read failed and returned null.
                  imageCache.put(linkUri, imageBytes);
                  // Called whether or not maybeAcquirePermission requested the permission.
                  inputContentInfo.releasePermission();
               } 

               // Listeners are told on every accepted commit, including repeats of a cached link.
               notifyListeners(linkUri);
               return true;
            }

            return false;
         }
      });
      return inputConnection;
   }

   @Override
   public void addListener(ImageCommitListener listener) {
      listeners.add(listener);
   }

   @Override
   public void releaseImage(Uri uri) {
      if (uri != null && isHttpUri(uri)) {
         // Stores null instead of removing the key, so hasImage still returns true; non-http URIs
         // such as content URIs passed to track are left untouched.
         imageCache.put(uri, null);
      }
   }

   @Override
   public InputStream openImageStream(Uri uri) {
      byte[] fileBytes = imageCache.get(uri);

      if (fileBytes == null) {
         return null;
      }

      return new ByteArrayInputStream(fileBytes);
   }

   @Override
   public void track(Uri uri) {
      // Reads at once and overwrites any earlier entry; a failed read stores null.
      imageCache.put(uri, readImageBytes(uri));
   }

   @Override
   public boolean hasImage(Uri uri) {
      // Reports key presence only, so it is true for released or unreadable entries whose bytes
      // are null.
      return imageCache.containsKey(uri);
   }
}
