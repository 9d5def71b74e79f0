/*
 * Fills each list row from a NormalItemModel, putting its left and right texts into two text views
 * of the layout given at construction.
 */
package com.alvoria.electricscooter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class NormalItemAdapter extends ArrayAdapter {

    private int resourceID;

    public NormalItemAdapter(@NonNull Context context, int resourceID, List<NormalItemModel> objects) {
        super(context, resourceID, objects);
        this.resourceID = resourceID;
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Items must be NormalItemModel objects, or the cast throws.
        NormalItemModel normalItemModel = (NormalItemModel) getItem(position);
        // False means parent only supplies layout params; the list adds the returned row itself.
        View view = LayoutInflater.from(getContext()).inflate(resourceID,parent,false);
        TextView leftTextView = view.findViewById(R.id.normal_left_text);
        TextView rightTextView = view.findViewById(R.id.normal_right_text);
        leftTextView.setText(normalItemModel.getLeftText());
        rightTextView.setText(normalItemModel.getRightText());
        return view;
    }
}
