/*
 * Finds the app's launcher activity through the package manager, loads its class by name and
 * builds it through setup. It then prints the title and walks the window's view tree, printing one
 * line for each visible text view, list or described leaf view.
 */
package ru.belvero.android.navigard.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does, on Robolectric's phone, and prints what its screen shows.
 * Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Panel.app().getPackageName());
        // The first matching activity is used; if there is none, get(0) throws and the run fails.
        ResolveInfo entry = Panel.app().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        System.out.println("== " + activity.getTitle() + " (" + entry.activityInfo.name + ")");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View v, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        } else if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            System.out.println(indent + v.getClass().getSimpleName() + ", " + list.getCount() + " items");
            for (int i = 0; i < list.getCount(); i++) {
                print(list.getAdapter().getView(i, null, list), indent + "  ");
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Plain groups add no line and no indent, so the output shows only the views with
                // content.
                print(((ViewGroup) v).getChildAt(i), indent);
            }
        } else if (v.getContentDescription() != null) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + v.getContentDescription());
        }
    }
}
