/*
 * Feeds a list of settings rows, each row a HashMap whose "valueMode" and "options" entries pick
 * one of seven row layouts. getView asks getItemViewType for the row's type. It then either
 * inflates that layout and stores a holder under a type-specific tag key, or takes the holder back
 * from a recycled view. Finally it binds the map's "title", "value", "selectedIndex" and option
 * "key" texts. For option rows, setOnClick tags every option view with its parent layout and row
 * position, so onClick can move the highlight and pass the row and option index to the registered
 * listener.
 */
package com.alvoria.electricscooter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingAdapter extends BaseAdapter implements View.OnClickListener{

    /**
     * The type codes are also the recycler's indexes, so they must stay contiguous from 0 to
     * getViewTypeCount() - 1. The three multi-option types are chosen by option count, not by
     * valueMode.
     */
    private static final int TYPE_STATIC = 0;
    private static final int TYPE_STATIC_WITH_ARROW = 1;
    private static final int TYPE_MODIFIABLE = 2;
    private static final int TYPE_MULTI_OPTION_CELL_2 = 3;
    private static final int TYPE_MULTI_OPTION_CELL_3 = 4;
    private static final int TYPE_MULTI_OPTION_CELL_4 = 5;
    private static final int TYPE_BLANK = 6;

    /**
     * Held by reference, not copied. Each element is one row and must carry an Integer
     * "valueMode", plus "title", "value", "selectedIndex" or an Object[] "options" depending on
     * its type.
     */
    private ArrayList<HashMap> mData = null;
    private Context mContext;

    /**
     * Ids of the tappable option children inside each option layout. setOnClick looks each one up
     * to attach the listener and tags, while onClick maps the same ids to option indexes through
     * its own switch.
     */
    private int[] item2LayoutIds = {R.id.multi_option_item_2_0, R.id.multi_option_item_2_1};
    private int[] item3LayoutIds = {R.id.multi_option_item_3_0, R.id.multi_option_item_3_1, R.id.multi_option_item_3_2};
    private int[] item4LayoutIds = {R.id.multi_option_item_4_0, R.id.multi_option_item_4_1, R.id.multi_option_item_4_2, R.id.multi_option_item_4_3};


    /**
     * cellIndex is the list position of the row. optionIndex is the zero-based option that was
     * tapped.
     */
    public interface OnMultiOptionCellChangedListener {
        public void onChanged(int cellIndex, int optionIndex);
    }

    /**
     * May stay null; onClick then only updates the highlighted option.
     */
    private OnMultiOptionCellChangedListener onMultiOptionCellChangedListener;

    public SettingAdapter(Context mContext, ArrayList<HashMap> mData) {
        this.mContext = mContext;
        this.mData = mData;
    }

    public OnMultiOptionCellChangedListener getOnMultiOptionCellChangedListener() {
        return onMultiOptionCellChangedListener;
    }

    public void setOnMultiOptionCellChangedListener(OnMultiOptionCellChangedListener onMultiOptionCellChangedListener) {
        this.onMultiOptionCellChangedListener = onMultiOptionCellChangedListener;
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
        // The position doubles as the id, so an id follows the slot rather than the row when rows
        // are inserted or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of TYPE_ constants (0 to 6). The list only hands getView a
        // recycled view of the same type, and getView relies on that to find its holder tag.
        return 7;
    }

    @Override
    public int getItemViewType(int position) {
        // A missing "valueMode" makes the int unboxing throw. "options" is fetched for every row
        // but only dereferenced when valueMode is not 1 to 4, so the other rows may omit it.
        HashMap item = mData.get(position);

        int valueMode = (int) (item.get("valueMode"));
        Object[] options = (Object[]) (item.get("options"));

        // valueMode: 4 static, 3 static with arrow, 1 modifiable, 2 blank, otherwise multi-option
        if (4 == valueMode) {
            return TYPE_STATIC;
        }
        if (3 == valueMode) {
            return TYPE_STATIC_WITH_ARROW;
        }
        if (1 == valueMode) {
            return TYPE_MODIFIABLE;
        }
        if (2 == valueMode) {
            return TYPE_BLANK;
        }

        // Any other valueMode falls through to the option count. For example, valueMode 0 with
        // three options gives TYPE_MULTI_OPTION_CELL_3, while valueMode 0 with five options, or
        // with one, is drawn as a plain static row.
        switch (options.length) {
            case 2:
                return TYPE_MULTI_OPTION_CELL_2;
            case 3:
                return TYPE_MULTI_OPTION_CELL_3;
            case 4:
                return TYPE_MULTI_OPTION_CELL_4;
            default:
                return TYPE_STATIC;
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // At most one of these holders is filled, the one matching type, by the inflate or reuse
        // branch below. The bind switch reads only that one.
        int type = getItemViewType(position);
        StaticViewHolder staticViewHolder = null;
        StaticWithArrowViewHolder staticWithArrowViewHolder = null;
        ModifyViewHolder modifyViewHolder = null;
        MultiOptionCell2ViewHolder multiOptionCell2ViewHolder = null;
        MultiOptionCell3ViewHolder multiOptionCell3ViewHolder = null;
        MultiOptionCell4ViewHolder multiOptionCell4ViewHolder = null;


        // With no recycled view, the type's layout is inflated without attaching it to parent and
        // its children are looked up once. The holder is stored under a tag key specific to the
        // type so it can be found again on reuse.
        if (null == convertView) {

            switch (type) {
                case TYPE_STATIC:
                    staticViewHolder = new StaticViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.setting_normal_item, parent, false);
                    staticViewHolder.titleTextView = convertView.findViewById(R.id.normal_left_text);
                    convertView.setTag(R.id.TAG_STATIC, staticViewHolder);
                    break;
                case TYPE_STATIC_WITH_ARROW:
                    staticWithArrowViewHolder = new StaticWithArrowViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.normal_one_text_one_arrow_item, parent, false);
                    staticWithArrowViewHolder.titleTextView = convertView.findViewById(R.id.normal_one_text_one_arrow_item_left_text);
                    convertView.setTag(R.id.TAG_STATIC_WITH_ARROW, staticWithArrowViewHolder);
                    break;
                case TYPE_MODIFIABLE:
                    modifyViewHolder = new ModifyViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.normal_two_text_one_arrow_item, parent, false);
                    modifyViewHolder.leftTextView = convertView.findViewById(R.id.normal_two_text_one_arrow_item_left_text);
                    modifyViewHolder.rightTextView = convertView.findViewById(R.id.normal_two_text_one_arrow_item_right_text);
                    convertView.setTag(R.id.TAG_MODIFIABLE, modifyViewHolder);
                    break;
                case TYPE_MULTI_OPTION_CELL_2:
                    multiOptionCell2ViewHolder = new MultiOptionCell2ViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.multi_option_cell_2, parent, false);
                    multiOptionCell2ViewHolder.titleTextView = convertView.findViewById(R.id.multi_option_cell_2_title);
                    multiOptionCell2ViewHolder.multiOptionItem2Layout = convertView.findViewById(R.id.multi_option_item_2);
                    convertView.setTag(R.id.TAG_MULTI_OPTION_CELL_2, multiOptionCell2ViewHolder);
                    break;
                case TYPE_MULTI_OPTION_CELL_3:
                    multiOptionCell3ViewHolder = new MultiOptionCell3ViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.multi_option_cell_3, parent, false);
                    multiOptionCell3ViewHolder.titleTextView = convertView.findViewById(R.id.multi_option_cell_3_title);
                    multiOptionCell3ViewHolder.multiOptionItem3Layout = convertView.findViewById(R.id.multi_option_item_3);
                    convertView.setTag(R.id.TAG_MULTI_OPTION_CELL_3, multiOptionCell3ViewHolder);
                    break;
                case TYPE_MULTI_OPTION_CELL_4:
                    multiOptionCell4ViewHolder = new MultiOptionCell4ViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.multi_option_cell_4, parent, false);
                    multiOptionCell4ViewHolder.titleTextView = convertView.findViewById(R.id.multi_option_cell_4_title);
                    multiOptionCell4ViewHolder.multiOptionItem4Layout = convertView.findViewById(R.id.multi_option_item_4);
                    convertView.setTag(R.id.TAG_MULTI_OPTION_CELL_4, multiOptionCell4ViewHolder);
                    break;
                case TYPE_BLANK:
                    BlankViewHolder blankViewHolder = new BlankViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.blank_item, parent, false);
                    convertView.setTag(R.id.TAG_BLANK, blankViewHolder);
                    break;

            }
        } else {
            // A recycled view arrives only for the same view type, so its holder sits under the
            // same type-specific key it was stored with.
            switch (type) {
                case TYPE_STATIC:
                    staticViewHolder = (StaticViewHolder) convertView.getTag(R.id.TAG_STATIC);
                    break;
                case TYPE_STATIC_WITH_ARROW:
                    staticWithArrowViewHolder = (StaticWithArrowViewHolder) convertView.getTag(R.id.TAG_STATIC_WITH_ARROW);
                    break;
                case TYPE_MODIFIABLE:
                    modifyViewHolder = (ModifyViewHolder) convertView.getTag(R.id.TAG_MODIFIABLE);
                    break;
                case TYPE_MULTI_OPTION_CELL_2:
                    multiOptionCell2ViewHolder = (MultiOptionCell2ViewHolder) convertView.getTag(R.id.TAG_MULTI_OPTION_CELL_2);
                    break;
                case TYPE_MULTI_OPTION_CELL_3:
                    multiOptionCell3ViewHolder = (MultiOptionCell3ViewHolder) convertView.getTag(R.id.TAG_MULTI_OPTION_CELL_3);
                    break;
                case TYPE_MULTI_OPTION_CELL_4:
                    multiOptionCell4ViewHolder = (MultiOptionCell4ViewHolder) convertView.getTag(R.id.TAG_MULTI_OPTION_CELL_4);
                    break;
                case TYPE_BLANK:
                    BlankViewHolder blankViewHolder = (BlankViewHolder) convertView.getTag(R.id.TAG_BLANK);
                    break;
            }
        }



        // Binding runs on every call, new or recycled, so every text, selection and click tag is
        // overwritten with this position's data.
        HashMap item = mData.get(position);
        switch (type) {
            case TYPE_STATIC:
                String staticTitle = (String) (item.get("title"));
                staticViewHolder.titleTextView.setText(staticTitle);
                break;
            case TYPE_STATIC_WITH_ARROW:
                String staticWithArrowTitle = (String) (item.get("title"));
                staticWithArrowViewHolder.titleTextView.setText(staticWithArrowTitle);
                break;
            case TYPE_MODIFIABLE:
                String modifyTitle = (String) (item.get("title"));
                // Concatenation accepts any value type, such as a number, and turns a missing
                // value into the text "null".
                String modifyString = "" + (item.get("value"));
                modifyViewHolder.leftTextView.setText(modifyTitle);
                modifyViewHolder.rightTextView.setText(modifyString);
                break;
            case TYPE_MULTI_OPTION_CELL_2:

                String mo2title = (String) (item.get("title"));
                // "selectedIndex" must be an Integer. The option texts come from each option map's
                // "key" entry, in array order.
                int mo2SelectedIndex = (int) (item.get("selectedIndex"));
                Object[] mo2options = (Object[]) item.get("options");
                ArrayList<String> mo2OptionsArrayList = getOptionsArrayList(mo2options);
                multiOptionCell2ViewHolder.titleTextView.setText(mo2title);
                multiOptionCell2ViewHolder.multiOptionItem2Layout.setItemTexts(mo2OptionsArrayList);
                multiOptionCell2ViewHolder.multiOptionItem2Layout.setSelectIndex(mo2SelectedIndex);
                // Re-run on every bind so a recycled row's option views carry this position, not
                // the one they were first bound to.
                setOnClick(multiOptionCell2ViewHolder.multiOptionItem2Layout, item2LayoutIds, position);

                break;
            case TYPE_MULTI_OPTION_CELL_3:
                String mo3title = (String) (item.get("title"));
                int mo3SelectedIndex = (int) (item.get("selectedIndex"));
                Object[] mo3options = (Object[]) item.get("options");
                ArrayList<String> mo3OptionsArrayList = getOptionsArrayList(mo3options);
                multiOptionCell3ViewHolder.titleTextView.setText(mo3title);
                multiOptionCell3ViewHolder.multiOptionItem3Layout.setItemTexts(mo3OptionsArrayList);
                multiOptionCell3ViewHolder.multiOptionItem3Layout.setSelectIndex(mo3SelectedIndex);
                setOnClick(multiOptionCell3ViewHolder.multiOptionItem3Layout, item3LayoutIds, position);
                break;
            case TYPE_MULTI_OPTION_CELL_4:
                String mo4title = (String) (item.get("title"));
                int mo4SelectedIndex = (int) (item.get("selectedIndex"));
                Object[] mo4options = (Object[]) item.get("options");
                ArrayList<String> mo4OptionsArrayList = getOptionsArrayList(mo4options);
                multiOptionCell4ViewHolder.titleTextView.setText(mo4title);
                multiOptionCell4ViewHolder.multiOptionItem4Layout.setItemTexts(mo4OptionsArrayList);
                multiOptionCell4ViewHolder.multiOptionItem4Layout.setSelectIndex(mo4SelectedIndex);
                setOnClick(multiOptionCell4ViewHolder.multiOptionItem4Layout, item4LayoutIds, position);
                break;
            case TYPE_BLANK:

                break;
        }

        return convertView;
    }

    /**
     * Expects every option to be a HashMap with a String "key". The result has the same length and
     * order as the array, so list index i is option i.
     */
    private ArrayList<String> getOptionsArrayList(Object[] mOptions) {


        ArrayList<String> optionsArrayList = new ArrayList<>();

        for (int i = 0; i < mOptions.length; i++) {
            HashMap h = (HashMap) mOptions[i];
            String s = (String)(h.get("key"));
            optionsArrayList.add(s);
        }
        return optionsArrayList;
    }

    private class StaticViewHolder{
        TextView titleTextView;
    }

    private class StaticWithArrowViewHolder{
        TextView titleTextView;
    }

    private class ModifyViewHolder{
        TextView leftTextView;
        TextView rightTextView;
    }

    private class MultiOptionCell2ViewHolder{
        TextView titleTextView;
        MultiOptionItem2Layout multiOptionItem2Layout;
    }
    private class MultiOptionCell3ViewHolder{
        TextView titleTextView;
        MultiOptionItem3Layout multiOptionItem3Layout;
    }
    private static class MultiOptionCell4ViewHolder{
        TextView titleTextView;
        MultiOptionItem4Layout multiOptionItem4Layout;
    }

    private static class BlankViewHolder{

    }


    /**
     * Each option view gets three things: the adapter as its click listener, its parent option
     * layout as its plain tag, and the row position as a tag keyed by its own id. onClick reads
     * both tags back from the tapped view.
     */
    private void setOnClick(View v, int[] layoutIds, int position) {

        for (int i = 0; i < layoutIds.length; i++) {
            v.findViewById(layoutIds[i]).setOnClickListener(this);
            v.findViewById(layoutIds[i]).setTag(v);
            v.findViewById(layoutIds[i]).setTag(v.findViewById(layoutIds[i]).getId(), position);
        }
    }

    @Override
    public void onClick(View v) {

        // The plain tag set by setOnClick is the option layout that owns this child; it is needed
        // to move the highlight.
        Object parentLayout = v.getTag();
        int Id = v.getId();
        int ItemIndex = 0;
        // The tapped id is encoded as option count * 10 + option index. For example,
        // multi_option_item_3_2 becomes 32, so 32 / 10 = 3 selects the three-option layout and 32
        // % 10 = 2 is the option.
        switch (Id) {
            case R.id.multi_option_item_2_0:
                ItemIndex = 20;
                break;
            case R.id.multi_option_item_2_1:
                ItemIndex = 21;
                break;
            case R.id.multi_option_item_3_0:
                ItemIndex = 30;
                break;
            case R.id.multi_option_item_3_1:
                ItemIndex = 31;
                break;
            case R.id.multi_option_item_3_2:
                ItemIndex = 32;
                break;
            case R.id.multi_option_item_4_0:
                ItemIndex = 40;
                break;
            case R.id.multi_option_item_4_1:
                ItemIndex = 41;
                break;
            case R.id.multi_option_item_4_2:
                ItemIndex = 42;
                break;
            case R.id.multi_option_item_4_3:
                ItemIndex = 43;
                break;
            default:
                break;
        }

        // The tens digit picks which layout class the parent is cast to, and an unmatched id
        // (ItemIndex 0) leaves every layout unchanged.
        switch (ItemIndex / 10)
        {
            case 2:
                ((MultiOptionItem2Layout)parentLayout).setSelectIndex(ItemIndex % 10);
                break;
            case 3:
                ((MultiOptionItem3Layout)parentLayout).setSelectIndex(ItemIndex % 10);
                break;
            case 4:
                ((MultiOptionItem4Layout)parentLayout).setSelectIndex(ItemIndex % 10);
                break;
            default:
                break;
        }

        // The row position comes from the tag keyed by the view's id, set on the last bind. Only
        // the view's highlight has changed; the row's "selectedIndex" entry in mData is untouched,
        // so the next bind of this position shows whatever the map holds.
        int cellIndex = (int) (v.getTag(v.getId()));

        // Reports the row position and the zero-based option, for example (5, 2) for the third
        // option in row 5.
        if (null != onMultiOptionCellChangedListener) {
            onMultiOptionCellChangedListener.onChanged(cellIndex, ItemIndex % 10);
        }

    }
}
