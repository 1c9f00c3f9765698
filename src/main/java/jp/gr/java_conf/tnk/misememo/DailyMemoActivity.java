/*
 * Hosts a daily memo screen and passes the toolbar actions (date pick, edit, delete) to the
 * DailyMemoFragment it contains. The fragment is looked up once in onCreate and asked to reload
 * each time the activity resumes.
 */
package jp.gr.java_conf.tnk.misememo;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

public class DailyMemoActivity extends AppCompatActivity {

    /**
     * Taken as the first fragment the manager holds after setContentView, so that fragment must be
     * a DailyMemoFragment or the cast fails.
     */
    private DailyMemoFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        MiseApp app = (MiseApp)getApplication();
        setTheme(app.getThemeRes());
        setContentView(R.layout.activity_daily_memo);
        Toolbar toolbar = findViewById(R.id.toolbar3);
        toolbar.setNavigationIcon(2131165304);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.daily_memo));

        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragmentList = fragmentManager.getFragments();
        fragment = (DailyMemoFragment)fragmentList.get(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_daily_memo, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {

            finish();

        } else if (id == R.id.pickDate) {

            fragment.showDatePicker();

        } else if (id == R.id.dailyEdit) {

            fragment.beginAction(DailyMemoFragment.Mode.edit);

        } else if (id == R.id.dailyDelete) {

            fragment.beginAction(DailyMemoFragment.Mode.delete);
        }

        // Returns true for every item, including any the branches above do not match.
        return true;
    }

    /**
     * Reloads on every resume, which also covers returning from a screen that changed the memos.
     */
    @Override
    public void onResume() {

        super.onResume();

        fragment.requestReload();
    }
}
