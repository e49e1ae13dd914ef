/*
 * Screen for adding an object, hosting ObjectAddFragment as its one fragment.
 */
package ru.belvero.android.navigard.app;

import android.support.v4.app.Fragment;

public class ObjectAddActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new ObjectAddFragment();
    }
}
