/*
 * Accepts account perspectives that the given settings preference does not disable; every other
 * perspective type is rejected before isDisabledBy is ever called.
 */
package app.filter;

import com.garrobex.hub.perspective.AbstractPerspective;
import com.garrobex.hub.perspective.AccountPerspective;
import com.garrobex.hub.settings.SettingsPreferences;

import app.util.AbstractPredicate;

public class HiddenSettingFilter extends AbstractPredicate<AbstractPerspective> {
    private final SettingsPreferences setting;

    public HiddenSettingFilter(SettingsPreferences setting) {
        this.setting = setting;
    }

    @Override
    public boolean test(AbstractPerspective t) {
        return t instanceof AccountPerspective && !t.isDisabledBy(setting);
    }
}
