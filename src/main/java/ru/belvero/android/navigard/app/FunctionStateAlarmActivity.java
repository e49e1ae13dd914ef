/*
 * Screen that hosts FunctionStateAlarmFragment. Its options menu adds the update item, then the
 * base class appends the quit item, so both items appear.
 */
package ru.belvero.android.navigard.app;

import android.support.v4.app.Fragment;
import android.view.Menu;

public class FunctionStateAlarmActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new FunctionStateAlarmFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // FunctionStateAlarmFragment handles menu_update
        getMenuInflater().inflate(R.menu.menu_update, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
