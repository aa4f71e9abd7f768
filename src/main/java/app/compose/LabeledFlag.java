package app.compose;

/**
 * A labeled flag, maintaining set state.
 */
public class LabeledFlag {

    public String text;

    public boolean enabled;

    /**
     * Both fields are public and can be changed after construction.
     */
    public LabeledFlag(String text, boolean enabled) {
        this.text = text;
        this.enabled = enabled;
    }
}
