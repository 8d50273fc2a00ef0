/*
 * Checks under Robolectric how DatabaseAdapter handles the bundled database across three starts.
 * The first start installs it at dbver, a second start keeps local changes, and a start with an
 * older version recorded in CONFIG restores the bundled copy.
 */
package eu.ixtetro.NativeMedAbbrev;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import eu.ixtetro.NativeMedAbbrevLib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAdapterTest {

    /**
     * Returns the first column of the first row, so it suits count queries only.
     */
    private static int count(String query) {
        Cursor c = DatabaseAdapter.getDbHelper().getDatabase().rawQuery(query, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void firstStartCopiesTheBundledDatabaseAndLaterStartsKeepOrRefreshIt() {
        Context context = RuntimeEnvironment.getApplication();
        String lang = context.getString(R.string.language);

        new DatabaseAdapter(context, lang);
        assertEquals(Integer.parseInt(context.getString(R.string.dbver)),
                DatabaseAdapter.getDbHelper().getInstalledDatabaseVersion());
        int abbrevs = count("select count(*) from ICD where NODE_TYPE = 21");
        // The bundled data holds 38 rows of node type 21; the later checks compare against this
        // count.
        assertEquals(38, abbrevs);

        // a second start keeps the installed copy, with what was written into it
        DatabaseAdapter.getDbHelper().getDatabase().execSQL("delete from ICD where NODE_NAME like 'AVC|%'");
        new DatabaseAdapter(context, lang);
        // Exactly one row matched 'AVC|%', so the kept copy has one row fewer.
        assertEquals(abbrevs - 1, count("select count(*) from ICD where NODE_TYPE = 21"));

        // an installed copy older than dbver is replaced by the bundled one
        DatabaseAdapter.getDbHelper().getDatabase().execSQL("update CONFIG set VALUE = '0' where [KEY] = 'DATABASE VERSION'");
        new DatabaseAdapter(context, lang);
        // The restored copy has the full count again, so the delete was undone.
        assertEquals(abbrevs, count("select count(*) from ICD where NODE_TYPE = 21"));
    }
}
