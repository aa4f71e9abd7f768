/*
 * Read-only lookup of sendable and viewable MIME types per account.
 */
package cache.mimetype;

import java.util.Collection;

public interface MimeTypeSource {
   Collection<String> getSendableMimeTypes(long accountId);

   Collection<String> getViewableMimeTypes(long accountId);
}
