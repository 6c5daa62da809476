/*
 * The start: runs the app in Robolectric (its host here) against the backend stand-in with the
 * sample catalogue, launches the launcher activity, lets it load, and prints what the screen
 * shows. Run it with the README's start command.
 */
package stubs;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.quavarel.sheltons.MainActivity;
import com.quavarel.sheltons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start(Paths.get("stubs/backend/catalogue.json"));
        Host.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.lsv_latest);
        Host.idleUntil(() -> list.getChildCount() > 0);
        System.out.println("== " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(text(row, R.id.text) + " | " + text(row, R.id.text_category)
                    + " | " + text(row, R.id.text_production));
        }
        backend.stop();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
