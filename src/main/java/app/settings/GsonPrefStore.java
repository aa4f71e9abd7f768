package app.settings;

import android.content.SharedPreferences;

import app.log.Logger;
import com.google.common.base.Preconditions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/**
 * <p>This class stores objects as json in an android shared preferences.</p>
 */
public class GsonPrefStore{

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private static Gson gson = new GsonBuilder()
            .setVersion(1.1d)
            .create();

    /**
     * <p>Constructor of this class.</p>
     * @param prefs the shared preferences where the json will be stored.
     */
    public GsonPrefStore(final SharedPreferences prefs){
        this.prefs = prefs;
        // One editor is created per store and reused by every putObject call.
        this.editor = prefs.edit();
    }

    /**
     * <p>Reads the associated json object in the android shared preferences and
     * converts it to the corresponding java object.</p>
     * @param key that will be used to get the json object from the android shared preferences.
     *            It must not be null, and must not be empty.
     * @param classOfT the class that represents the stored object.
     *                 It must not be null.
     * @param <T> a generic class.
     * @return the java object that represents the stored object, null if not found.
     */
    public <T> T getObject(String key, Type classOfT){
        Preconditions.checkArgument(classOfT != null,"classOfT must not be null");
        Preconditions.checkArgument(key != null,"key must not be null");
        Preconditions.checkArgument(!key.isEmpty(),"key must not be empty");
        // A missing key returns null without attempting to parse.
        String stringGson = prefs.getString(key, null);
        if(stringGson == null) return null;
        T t = null;
        try {
            t = gson.fromJson(stringGson, classOfT);
        } catch (Exception e){
            Logger.verbose(Logger.TAG, "IllegalArgumentException in readFromFile. gson = %s, typeOfT = %s", stringGson, classOfT.toString());
            throw new IllegalArgumentException("Object storaged with key " + key + " is instanceof other class", e);
        }
        return t;
    }

    /**
     * <p>Converts the received object to json and stores it in the android shared preferences.</p>
     * @param key that will be used to get and store the object from the android shared preferences.
     *            It must not be null, and must not be empty.
     * @param object to store in the android shared preferences
     */
    public void putObject(String key, Object object){
        Preconditions.checkArgument(object != null,"object must not be null");
        Preconditions.checkArgument(key != null,"key must not be null");
        Preconditions.checkArgument(!key.isEmpty(),"key must not be empty");
        editor.putString(key, gson.toJson(object));
        // commit writes synchronously and blocks the calling thread. Its result is not checked.
        editor.commit();
    }

}
