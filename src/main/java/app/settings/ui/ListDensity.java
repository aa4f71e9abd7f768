package app.settings.ui;

/**
 * Densities of the list view, identified by their preference values.
 */
public enum ListDensity {

  TIGHT("pk_list_view_tight"),
  CONDENSED("pk_list_view_condensed"),
  EXPANDED("pk_list_view_expanded");

  private final String value;

  private ListDensity(String value) {
    this.value = value;
  }

  /**
   * value is never null, so a null argument simply does not match.
   */
  private boolean matches(String theValue) {
    return value.equals(theValue);
  }

  /**
   * Finds the requested list density enumeration for the specified value.
   *
   * @param value The value of the list density enumeration.
   * @return The list density enumeration to use for the specified value or
   * {@code null}.
   */
  public static ListDensity fromValue(String value) {
    // Unknown or null values return null, and callers must handle that.
    if (TIGHT.matches(value)) {
      return TIGHT;
    } else if (CONDENSED.matches(value)) {
      return CONDENSED;
    } else if (EXPANDED.matches(value)) {
      return EXPANDED;
    }
    return null;
  }

  /**
   * Returns the preference value rather than the constant name; name() still gives the latter.
   */
  @Override
  public String toString() {
    return value;
  }
}
