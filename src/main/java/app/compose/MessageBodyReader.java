package app.compose;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.message.service.MessageAttachmentValue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.device.LogConfig;
import app.log.Logger;
import provider.AttachmentContract2;

/**
 * Reads message body text and message state information.
 */
public final class MessageBodyReader {
  private static final String logTag = LogConfig.logTag;
  /**
   * The pattern is compiled lazily on first use and shared by all later calls.
   */
  private static Pattern styleTagPattern;

  /**
   * Reads text from a message body file at the specified path. If the file doesn't exist, an empty
   * string is returned.
   *
   * @param messageBodyPath Path of the file to read.
   * @param context         Application context.
   * @return The text read from the file or an empty string if there was a problem opening the file.
   */
  public static String readBodyText(final String messageBodyPath, final Context context) {
    // Integer.MAX_VALUE in effect removes the limit, so the whole file is read.
    return readBodyTextLimited(messageBodyPath, context, Integer.MAX_VALUE).text;
  }

  /**
   * Reads text from a message body file at the specified path up to the specified maximum number of characters. If
   * the file doesn't exist, an empty labeled flag is returned.
   *
   * @param messageBodyPath Path of the file to read.
   * @param context Application context.
   * @param maximumCharacters How many characters to include with flag; {@link Integer#MAX_VALUE} means all characters.
   * @return The text read from the file up to the specified maximum size and a flag to indicate if the maximum size
   * was reached or an empty string if there was a problem opening the file.
   */
  public static LabeledFlag readBodyTextLimited(final String messageBodyPath,
      final Context context,
      int maximumCharacters) {
    StringBuilder builder = new StringBuilder();
    // This is true only if reading stopped before end of file. A file exactly at the limit also
    // reports true, because EOF is never read. On failure the text read so far is returned with
    // false.
    boolean reachedMaximum = false;
    if (messageBodyPath != null) {
      Uri messageBodyFile = Uri.parse(messageBodyPath);
      // The buffer is capped at 100000 chars. A limit of 5000 allocates 5000, and a limit of
      // 250000 allocates 100000.
      char[] chars = new char[maximumCharacters <= 100000 ? maximumCharacters : 100000];

      try (final InputStream is = context.getContentResolver().openInputStream(messageBodyFile)) {
        if (is != null) {
          try (final Reader reader = new InputStreamReader(is, "UTF-8")) {
            boolean checkHtmlForValidity = true;
            int totalCharsRead = 0;
            int charsRead = 0;
            // read may return fewer chars than asked, so the limit is checked against the running
            // total.
            while (totalCharsRead < maximumCharacters && -1 != (charsRead = reader.read(chars, 0,
                Math.min(chars.length, maximumCharacters - totalCharsRead)))) {
              builder.append(chars, 0, charsRead);
              totalCharsRead += charsRead;

              // The style check runs only when the total lands exactly on the limit. It is
              // switched off once a closing tag near the end is seen.
              if (totalCharsRead == maximumCharacters && checkHtmlForValidity) {
                // Compile the pattern only once.
                if (styleTagPattern == null) {
                  styleTagPattern = Pattern.compile("(<style(?:>|\\s[^>]*>))|(<\\/style(?:>|\\s[^>]*>))", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                }
                Matcher matcher = styleTagPattern.matcher(builder);
                if (matcher.find()) {
                  // Scans forward to the last style tag in the text read so far.
                  int idx = matcher.start();
                  while (matcher.find()) {
                    idx = matcher.start();
                  }
                  // Go back to the last style tag
                  matcher.find(idx);

                  // Group 1 matches an opening style tag, group 2 a closing one.
                  boolean openTagNotFound =
                      matcher.group(1) == null && totalCharsRead - matcher.end() < 10000;
                  // The limit is extended when the last tag opens a style block, or when it closes
                  // one fewer than 10000 chars before the end; after the latter, no further checks
                  // follow. Example: a limit of 5000 ending after "<style>" becomes 15000.
                  boolean closeTagNotFound = matcher.group(2) == null;
                  if (openTagNotFound) {
                    checkHtmlForValidity = false;
                  }

                  if (openTagNotFound || closeTagNotFound) {
                    // Read up to 10000 more characters
                    maximumCharacters += 10000;
                    // Later reads use a 10000-char buffer to match the extension step.
                    if (chars.length != 10000) {
                      chars = new char[10000];
                    }
                  }
                }
              }
            }
            // The maximum was reached unless the end of the file was
            reachedMaximum = -1 != charsRead;
          }
        }
      } catch (FileNotFoundException exc) {
        Logger.error(logTag, exc, "Unable find file: " + messageBodyPath);
      } catch (IOException exc) {
        Logger.error(logTag, exc, "Error occurred while reading message body file");
      }
    }
    return new LabeledFlag(builder.toString(), reachedMaximum);
  }

  /**
   * Finds an attachment based on a content ID. This is used by inline images.
   *
   * @param attachments Attachments belonging to a message.
   * @param value       The content ID that may or may not match any of the content IDs for the attachment.
   * @return The attachment for this content ID or {@code null}.
   */
  public static MessageAttachmentValue findAttachmentByContentId(final List<MessageAttachmentValue> attachments,
      final String value) {
    MessageAttachmentValue attachmentValue = null;
    // Every "cid:" occurrence is removed, not only a prefix. The first attachment with that
    // content ID wins, and each attachment needs a non-null content ID.
    final String cleanedValue = value.replace("cid:", "");

    for (MessageAttachmentValue avatarAttachment : attachments) {
      if (avatarAttachment.syncData2.equals(cleanedValue)) {
        attachmentValue = avatarAttachment;
        break;
      }
    }
    return attachmentValue;
  }

  /**
   * Gets the URI of the last message referenced by the given URI.
   *
   * @param context Application context.
   * @param parentMessageUri URI to query for the last message ID.
   * @return The URI of the last message or {@code null}.
   */
  public static Uri getLastMessageUri(final Context context, final Uri parentMessageUri) {
    Uri uri = null;
    String[] projection = {"last_message_id"};
    Cursor cursor = context.getContentResolver().query(parentMessageUri, projection, null, null, null);
    // A null cursor or an empty result yields null. Only the first row is used.
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          long lastMessageId = cursor.getLong(0);
          uri = ContentUris.withAppendedId(AttachmentContract2.MessageUris.CONTENT_URI, lastMessageId);
        }
      } finally {
        cursor.close();
      }
    }
    return uri;
  }

  /**
   * Gets the state for the specified message.
   *
   * @param context    Application context.
   * @param messageId ID of the message.
   * @return The state of the message, or 0 if it can't be found.
   */
  public static long getMessageState(final Context context, final long messageId) {
    String[] projection = {"state"};

    long state = 0;

    Uri uri = ContentUris.withAppendedId(AttachmentContract2.MessageUris.CONTENT_URI, messageId);
    // try-with-resources skips close for a null cursor, leaving the state at 0.
    try (final Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        state = cursor.getLong(0);
      }
    }
    return state;
  }

  /**
   * Checks whether the lowest bit of the message state is set.
   *
   * @param messageState The state to check against
   * @return {@code true} if the flag bit is set; {@code false} otherwise.
   */
  public static boolean isStateFlagSet(long messageState) {
    return (messageState & 1L) != 0;
  }
}
