/*
 * Shows one list row per screen, built in code without a layout. A tap starts the screen at the
 * same index. SCREENS and TITLES are parallel arrays, and the list position is the only link
 * between a row and its screen.
 */
package id.pritafen.lagubetawioffline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: a list of its screens by title; a tap opens the screen.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Entry i here belongs with entry i of TITLES. Both arrays must keep the same length and
     * order, or a row opens the wrong screen.
     */
    private static final Class<?>[] SCREENS = {
            Radio252838.class,
            Radio252839.class,
            Radio252840.class,
            Radio252841.class,
            Audio438520.class,
            Audio438625.class,
    };
    private static final int[] TITLES = {
            R.string.Radio252838_activity_title,
            R.string.Radio252839_activity_title,
            R.string.Radio252840_activity_title,
            R.string.Radio252841_activity_title,
            R.string.Audio438520_activity_title,
            R.string.Audio438625_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Titles are resolved in array order, so a row's adapter position equals its index in
        // SCREENS.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes SCREENS directly; for example, tapping the third row (position 2)
        // starts Radio252840.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
