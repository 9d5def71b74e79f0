/*
 * ListView adapter that draws a mixed list of row models with four layouts, chosen by the model's
 * class. getItemViewType maps each item to a type constant, and getView inflates the matching
 * layout or reuses a recycled one. A per-type view holder, stored under a type-specific tag key,
 * caches the child views so lookups happen only at inflation. Binding then copies the model's text
 * into those cached views; blank rows get no binding.
 */
package com.alvoria.electricscooter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DeviceParameterAdapter extends BaseAdapter {

    private Context mContext = null;
    /**
     * Kept as the caller's list, not a copy, so getCount and getView always read its current
     * contents.
     */
    private ArrayList<Object> mData = null;
    /**
     * Type values must run from 0 to getViewTypeCount() - 1, because ListView uses them to index
     * its recycled-view pools.
     */
    private static final int TYPE_DEVICE_PARAMETER_TOP_CELL = 0;
    private static final int TYPE_NORMAL_CELL = 1;
    private static final int TYPE_NORMAL_ONE_TEXT_ONE_ARROW_CELL = 2;
    private static final int TYPE_BLANK_CELL = 3;

    public DeviceParameterAdapter(){

    }

    public DeviceParameterAdapter(Context context,
                                  ArrayList<Object> data){
        mContext = context;
        mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, which is the value DeviceParameterActivity logs as id.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the four type constants above; a type outside this range would break view
        // recycling.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // Classes are tested in this order and the first match wins. Any other object, including
        // BlankItemModel and null, falls through to the blank type.
        Object item = mData.get(position);
        if (item instanceof DeviceParameterTopCellModel) {
            return TYPE_DEVICE_PARAMETER_TOP_CELL;
        } else if (item instanceof SingleTextItemModel) {
            return TYPE_NORMAL_ONE_TEXT_ONE_ARROW_CELL;
        } else if (item instanceof NormalItemModel) {
            return TYPE_NORMAL_CELL;
        } else { //BlankTallItem
            return TYPE_BLANK_CELL;
        }
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        DeviceParameterTopCellViewHolder deviceParameterTopCellViewHolder = null;
        TwoTextViewHolder twoTextViewHolder = null;
        OneTextViewHolder oneTextViewHolder = null;
        BlankViewHolder blankViewHolder = null;

        // ListView hands back only a view of the same type, so the else branch always finds the
        // holder stored under that type's tag key.
        if (convertView == null) {
            if (type == TYPE_DEVICE_PARAMETER_TOP_CELL) {
                deviceParameterTopCellViewHolder = new DeviceParameterTopCellViewHolder();
                // Passing parent with false applies the parent's layout params without attaching
                // the view; ListView attaches it itself.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.device_parameter_top_cell, parent, false);
                ArrayList<DeviceParameterTopCellItemLayout> cellItemLayouts = new ArrayList<>();
                DeviceParameterTopCellItemLayout cell;

                // The eleven sub-layouts are collected in id order, so list index i pairs with
                // model index i when binding.
                cell = convertView.findViewById(R.id.device_parameter_top_cell_item_0);
                cellItemLayouts.add(cell);

                cell = convertView.findViewById(R.id.device_parameter_top_cell_item_1);
                cellItemLayouts.add(cell);

                cell = convertView.findViewById(R.id.device_parameter_top_cell_item_2);
                cellItemLayouts.add(cell);

                cell = convertView.findViewById(R.id.device_parameter_top_cell_item_3);
                cellItemLayouts.add(cell);

                cell = convertView.findViewById(R.id.device_parameter_top_cell_item_4);
                cellItemLayouts.add(cell);

                cell = convertView.findViewById(R.id.device_parameter_top_cell_item_5);
                cellItemLayouts.add(cell);

                cell = convertView.findViewById(R.id.device_parameter_top_cell_item_6);
                cellItemLayouts.add(cell);

                cell = convertView.findViewById(R.id.device_parameter_top_cell_item_7);
                cellItemLayouts.add(cell);

                cell = convertView.findViewById(R.id.device_parameter_top_cell_item_8);
                cellItemLayouts.add(cell);

                cell = convertView.findViewById(R.id.device_parameter_top_cell_item_9);
                cellItemLayouts.add(cell);

                cell = convertView.findViewById(R.id.device_parameter_top_cell_item_10);
                cellItemLayouts.add(cell);

                deviceParameterTopCellViewHolder.cellItemLayouts = cellItemLayouts;
                // Each type stores its holder under its own resource-id key, so a view's tag
                // identifies its holder type.
                convertView.setTag(R.id.TAG_DEVICE_PARAMETER_TOP_CELL, deviceParameterTopCellViewHolder);
            } else if (type == TYPE_NORMAL_CELL) {
                twoTextViewHolder = new TwoTextViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.device_parameter_normal_item, parent, false);
                twoTextViewHolder.leftTextView = convertView.findViewById(R.id.normal_left_text);
                twoTextViewHolder.rightTextView = convertView.findViewById(R.id.normal_right_text);
                convertView.setTag(R.id.TAG_NORMAL_CELL, twoTextViewHolder);
            } else if (type == TYPE_NORMAL_ONE_TEXT_ONE_ARROW_CELL) {
                oneTextViewHolder = new OneTextViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.normal_one_text_one_arrow_item, parent, false);
                // Set text white color.
                TextView tv = convertView.findViewById(R.id.normal_one_text_one_arrow_item_left_text);
                // The white color is set only at inflation; recycled views keep it because binding
                // never changes the color.
                tv.setTextColor(Color.WHITE);
                oneTextViewHolder.titleTextView = convertView.findViewById(R.id.normal_one_text_one_arrow_item_left_text);
                convertView.setTag(R.id.TAG_NORMAL_ONE_TEXT_ONE_ARROW_CELL, oneTextViewHolder);
            } else if (type == TYPE_BLANK_CELL) {
                blankViewHolder = new BlankViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.blank_tall_item, parent, false);
                convertView.setTag(R.id.TAG_BLANK, blankViewHolder);
            }
        }
        else {
            if (type == TYPE_DEVICE_PARAMETER_TOP_CELL) {
                deviceParameterTopCellViewHolder = (DeviceParameterTopCellViewHolder) convertView.getTag(R.id.TAG_DEVICE_PARAMETER_TOP_CELL);
            } else if (type == TYPE_NORMAL_CELL) {
                twoTextViewHolder = (TwoTextViewHolder) convertView.getTag(R.id.TAG_NORMAL_CELL);
            } else if (type == TYPE_NORMAL_ONE_TEXT_ONE_ARROW_CELL) {
                oneTextViewHolder = (OneTextViewHolder) convertView.getTag(R.id.TAG_NORMAL_ONE_TEXT_ONE_ARROW_CELL);
            } else if (type == TYPE_BLANK_CELL) {
                blankViewHolder = (BlankViewHolder) convertView.getTag(R.id.TAG_BLANK);
            }
        }

        Object item = mData.get(position);
        if (type == TYPE_DEVICE_PARAMETER_TOP_CELL) {
            DeviceParameterTopCellModel deviceParameterTopCellModel = (DeviceParameterTopCellModel) item;
            if (deviceParameterTopCellModel != null) {
                ArrayList<DeviceParameterTopCellItemModel> models = deviceParameterTopCellModel.getItems();
                ArrayList<DeviceParameterTopCellItemLayout> deviceParameterTopCellItemLayouts = deviceParameterTopCellViewHolder.cellItemLayouts;

                // The count is fixed at 11, so the model must hold at least 11 items; any extra
                // items are ignored.
                for (int i = 0; i < 11; i++){
                    DeviceParameterTopCellItemModel model = models.get(i);
                    DeviceParameterTopCellItemLayout layout = deviceParameterTopCellItemLayouts.get(i);
                    layout.setTitleText(model.getTitleText());
                    layout.setValueText(model.getValueText());
                }
            }
        } else if (type == TYPE_NORMAL_CELL) {
            NormalItemModel normalItemCell = (NormalItemModel) item;
            // Normal rows at positions 5 and 7 get no text set and keep whatever text their
            // inflated or recycled view already has.
            if (normalItemCell != null && position != 5 && position != 7) {
                twoTextViewHolder.leftTextView.setText(normalItemCell.getLeftText());
                twoTextViewHolder.rightTextView.setText(normalItemCell.getRightText());
            }
        } else if (type == TYPE_NORMAL_ONE_TEXT_ONE_ARROW_CELL) {
            SingleTextItemModel singleTextItemModel = (SingleTextItemModel) item;
            if (singleTextItemModel != null) {
                oneTextViewHolder.titleTextView.setText(singleTextItemModel.getTitleText());
            }
        }
        // Blank rows return the inflated or recycled view unchanged.
        return convertView;
    }

    /**
     * Holders cache the child views found at inflation so that rebinding needs no findViewById
     * calls.
     */
    private static class DeviceParameterTopCellViewHolder {
        ArrayList<DeviceParameterTopCellItemLayout> cellItemLayouts;
    }

    private static class TwoTextViewHolder {
        TextView leftTextView;
        TextView rightTextView;
    }

    private static class OneTextViewHolder {
        TextView titleTextView;
    }

    /**
     * Holds nothing; blank rows store it only so they follow the same tag pattern as the other
     * types.
     */
    private static class BlankViewHolder {

    }
}
