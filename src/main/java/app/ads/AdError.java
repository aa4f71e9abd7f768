package app.ads;

import com.google.android.gms.ads.internal.client.zze;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error with a code, message, domain and an optional cause.
 */
public class AdError {

    /**
     * The error code.
     */
    private final int code;

    /**
     * The domain of the error code.
     */
    private final String domain;

    /**
     * A description of the error.
     */
    private final String message;

    /**
     * The cause of the error (if present). This value may be null if the error did not have an
     * underlying cause.
     */
    private final AdError cause;

    /**
     * Creates a new AdError without a cause.
     *
     * @param errorCode An error code of the nature of the error which occurred.
     */
    public AdError(int errorCode, String errorMessage, String errorDomain) {
        this(errorCode, errorMessage, errorDomain, null);
    }

    /**
     * Retrieves {@link zze} form of {@link AdError}.
     */
    public final zze toInternalError() {
        // Only one level of cause is converted; the cause's own cause is dropped.
        zze zzeCause = null;
        if (cause != null) {
            String causeDomain = null;
            if (cause.domain != null) {
                causeDomain = cause.domain;
            }
            String causeMessage = null;
            if (cause.message != null) {
                causeMessage = cause.message;
            }
            zzeCause = new zze(cause.code, causeMessage, causeDomain, null, null);
        }
        // The nested zze holds only the direct cause's code, message and domain.
        return new zze(code, message, domain, zzeCause, null);
    }

    /**
     * Gets the dictionary representation of this object.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Code", code);
        jsonObject.put("Message", message);
        jsonObject.put("Domain", domain);
        if (cause == null) {
            // A missing cause is written as the string "null", not as JSON null.
            jsonObject.put("Cause", "null");
        } else {
            // Recurses, so the whole cause chain appears as nested objects.
            jsonObject.put("Cause", cause.toJson());
        }

        return jsonObject;
    }

    /**
     * Gets the string representation of this object.
     */
    @Override
    public String toString() {
        // This fallback text is returned if toJson throws; otherwise the JSON is indented by 2.
        String strRepresentation = "Error forming toString output.";
        try {
            JSONObject jsonObject = toJson();
            strRepresentation = jsonObject.toString(2);
        } catch (JSONException ignored) {
        }
        return strRepresentation;
    }

    public AdError(int errorCode, String errorMessage, String errorDomain, AdError errorCause) {
        this.code = errorCode;
        this.message = errorMessage;
        this.domain = errorDomain;
        this.cause = errorCause;
    }

    /**
     * Gets the error code for this error.
     */
    public int getCode() {
        return code;
    }

    /**
     * Gets the domain of this error code.
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Gets the error message for this error.
     */
    public String getMessage() {
        return message;
    }
}
