package app.batch;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies operations on one provider as a batch; a failure of the provider is an IOException.
 */
public final class ProviderBatch {
    private ProviderBatch() {
    }

    public static ContentProviderResult[] applyBatch(ContentResolver resolver, String authority,
            List<ProviderOperation> operations) throws IOException {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        for (ProviderOperation operation : operations) {
            batch.add(operation.operation);
        }
        try {
            return resolver.applyBatch(authority, batch);
        } catch (RemoteException | OperationApplicationException e) {
            throw new IOException(e);
        }
    }
}
