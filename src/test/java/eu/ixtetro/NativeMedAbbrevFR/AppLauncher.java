/*
 * Starts the app through AppHost against the database server started here and gives the launcher
 * activity time to settle. It then prints the title, the search field's hint, the adapter's row
 * count, and the title and abbreviation of each row laid out on screen. Finally it draws the decor
 * view into a PNG. The finally block stops the server only when this run started it, since
 * startDatabase returns null when one already answers.
 */
package eu.ixtetro.NativeMedAbbrevFR;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import eu.ixtetro.NativeMedAbbrevLib.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.rtdb.RtdbServer;

/**
 * Starts the app as a device would (mvn -B test -Dtest=AppLauncher), prints what the screen
 * shows and writes target/screenshot.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void run() throws Exception {
        // Null when a server already listens at the configured address; that server is then left
        // running after the run.
        RtdbServer server = AppHost.startDatabase();
        AppHost.offerBilling();
        try {
            Activity activity = AppHost.launch().get();
            AppHost.idle(1500);
            View root = activity.getWindow().getDecorView();
            System.out.println("Title: " + activity.getTitle());
            System.out.println("Search field hint: " + ((TextView) activity.findViewById(R.id.titleBarSearchET)).getHint());
            RecyclerView list = activity.findViewById(R.id.rvItemsGrid);
            System.out.println("Rows: " + list.getAdapter().getItemCount());
            // Only rows the RecyclerView has laid out as children are printed, so this can list
            // fewer rows than the adapter count printed above.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("  " + ((TextView) row.findViewById(R.id.nodeTitle)).getText()
                        + " - " + ((TextView) row.findViewById(R.id.tvAbbreviation)).getText());
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/screenshot.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // Quality 100 is given, though PNG compression is lossless either way.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
        } finally {
            if (server != null) server.stop();
        }
    }
}
