/*
 * Runs an ordered list of settings migrations, where the list size is the target version. The
 * version already reached is read from the default preferences under "prefs-id-version". Callers
 * add migrations in order, supply account ids through setIds, then call migrate, which applies
 * each migration from the stored version up to the target. IdVersionMigration also stamps the
 * version into each per-id preferences file.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.log.Logger;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class SettingsMigrator {

    private List<Migration> migrations;
    /**
     * Static, so every instance shares it; each migrate call resets it from the migration count.
     */
    private static int version;
    private Context context;
    private ImmutableList<Long> ids;

    public SettingsMigrator(Context context) {
        this.context = context;
        this.migrations = new ArrayList<>();
    }

    // The first migration added moves settings from version 0 to version 1.
    public void addMigration(Migration migration) {
        migrations.add(migration);
    }

    public ImmutableList<Long> getIds() {
        return ids;
    }

    public void migrate() {
        version = migrations.size();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing entry counts as version 0, so a fresh install runs every migration; e.g. with
        // two migrations and stored version 0, indices 0 and 1 run in turn.
        int existingSettingsVersion = sharedPreferences.getInt("prefs-id-version", 0);
        if (existingSettingsVersion == version) {
            return;
        } else if (existingSettingsVersion > version) {
            // A newer stored version is only logged, and no migration runs.
            Logger.error("SM", "Existing settings version is newer");
        } else {
            for (int i = existingSettingsVersion; i < version; i++) {
                Migration migration = migrations.get(i);
                // A null entry stops the run, leaving the later migrations unapplied.
                if (migration == null) {
                    Logger.error("SM", "migration not available");
                    return;
                }
                // migrate writes no version itself; recording progress is left to the migrations.
                migration.apply(sharedPreferences);
            }
        }
    }

    public void setIds(ImmutableList<Long> ids) {
        this.ids = ids;
    }

    public interface Migration {
        public void apply(SharedPreferences sharedPreferences);
    }

    public final class NoOpMigration implements Migration {
        @Override
        public void apply(SharedPreferences sharedPreferences) {
        }
    }

    public final class IdVersionMigration implements Migration {
        @Override
        public void apply(SharedPreferences sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("prefs-id-version", 2);
            editor.commit();
            // Reads the ids set on the enclosing migrator; when none are set, only the default
            // preferences receive the version.
            final ImmutableList<Long> ids = getIds();
            if (ids != null)
                for (int i = ids.size() - 1; i >= 0; i--) {
                    final long id = ids.get(i);
                    // Each id names its own private preferences file, e.g. id 42 opens the file
                    // "42".
                    final SharedPreferences sp = context.getSharedPreferences(String.valueOf(id), Context.MODE_PRIVATE);
                    if (sp != null) {
                        final SharedPreferences.Editor ed = sp.edit();
                        ed.putInt("prefs-id-version", 2);
                        ed.commit();
                    }
                }
        }
    }

}
