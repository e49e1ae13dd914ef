/*
 * Named list type for Razdel sections with no behaviour beyond ArrayList.
 */
package ru.belvero.android.navigard.app.util;

import java.util.ArrayList;

public class RazdelList extends ArrayList<Razdel> {
}
