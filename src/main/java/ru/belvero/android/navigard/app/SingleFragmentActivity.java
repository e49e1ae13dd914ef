/*
 * Base for screens that show one fragment in the content view and share the quit menu. Subclasses
 * supply the fragment through createFragment.
 */
package ru.belvero.android.navigard.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Host of one fragment, with the quit menu shared by the fragment screens.
 */
public abstract class SingleFragmentActivity extends FragmentActivity {

    /**
     * Called for a new screen only, not when the fragment manager restores an existing fragment.
     */
    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // After a recreation the fragment manager has already restored the fragment, so adding
        // only when none is found keeps a single copy.
        if (fm.findFragmentById(android.R.id.content) == null) {
            fm.beginTransaction().add(android.R.id.content, createFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_exit, menu);
        // Subclasses that inflate their own items before calling this keep those items next to the
        // quit item.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_exit) {
            // ObjectListActivity closes itself on this extra; CLEAR_TOP closes the screens above it
            Intent intent = new Intent(this, ObjectListActivity.class);
            intent.putExtra("exit", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
