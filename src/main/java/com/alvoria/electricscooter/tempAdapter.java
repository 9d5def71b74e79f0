/*
 * Adds nothing to ArrayAdapter; the constructor passes context, row layout resource and item list
 * straight through.
 */
package com.alvoria.electricscooter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class tempAdapter extends ArrayAdapter {
    public tempAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }
}
