/*
 * Lists the string choices passed in the intent and returns the row the user taps, along with the
 * caller's "57" value unchanged. Up finishes with no result.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Picks one of the choices "51" under the title "23". Returns "57" (the type, unchanged) and "54"
 * (the chosen text).
 */
public class SelectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MiseApp app = (MiseApp) getApplication();
        setTheme(app.getThemeRes());
        setContentView(R.layout.activity_select);
        Toolbar toolbar = findViewById(R.id.select_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);

        // Declared final so the click lambda can read the starting intent's "57" when a row is
        // tapped.
        final Intent intent = getIntent();
        setTitle(intent.getStringExtra("23"));
        final String[] choices = intent.getStringArrayExtra("51");
        ListView list = findViewById(R.id.select_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, choices));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent result = new Intent();
            // Falls back to 0 when the starting intent carried no "57".
            result.putExtra("57", intent.getIntExtra("57", 0));
            // position indexes the same array the adapter shows, so the returned text is the
            // tapped row's text.
            result.putExtra("54", choices[position]);
            setResult(RESULT_OK, result);
            finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
