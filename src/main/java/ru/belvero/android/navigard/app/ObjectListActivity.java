/*
 * Object list screen hosting ObjectListFragment. When the quit menu launches it with the exit
 * extra, it finishes right after creation, which closes the app's last screen.
 */
package ru.belvero.android.navigard.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class ObjectListActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // started by the quit menu of another screen
        if (getIntent().getBooleanExtra("exit", false)) {
            finish();
        }
    }

    @Override
    protected Fragment createFragment() {
        return new ObjectListFragment();
    }
}
