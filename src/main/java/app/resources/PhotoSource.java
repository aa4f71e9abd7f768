/*
 * Contract for fetching a PhotoResult by id and for registering DataSetObservers that watch the
 * source for changes.
 */
package app.resources;

import android.database.DataSetObserver;


public interface PhotoSource {

    public PhotoResult getPhoto(String photoId);

    public void registerObserver(DataSetObserver dataSetObserver);

    public void unregisterObserver(DataSetObserver dataSetObserver);

}
