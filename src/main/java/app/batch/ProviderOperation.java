package app.batch;

import android.content.ContentProviderOperation;

/**
 * One operation of a {@link ProviderBatch}.
 */
public class ProviderOperation {
    final ContentProviderOperation operation;

    public ProviderOperation(ContentProviderOperation operation) {
        this.operation = operation;
    }
}
