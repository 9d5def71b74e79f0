/*
 * Shows two selectable options from one inflated layout. Texts come from a list, and the selection
 * index marks at most one option, using an index list to reach the chosen child.
 */
package com.alvoria.electricscooter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

public class MultiOptionItem2Layout extends ConstraintLayout {

    private ArrayList<String> itemTexts;  // 选项
    private int selectIndex;  // 选中索引
    private OptionItemLayout optionItemLayout0; // 选项布局
    private OptionItemLayout optionItemLayout1; // 选项布局
    /**
     * Holds the same two children as the fields, in order, so that an index can pick one.
     */
    private ArrayList<OptionItemLayout> optionItemLayouts; // 选项布局

    public MultiOptionItem2Layout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.multi_option_item_2, this);

        // The children exist only after the inflate above, so they must be looked up after it.
        this.optionItemLayout0 = findViewById(R.id.multi_option_item_2_0);
        this.optionItemLayout1 = findViewById(R.id.multi_option_item_2_1);

        this.optionItemLayouts = new ArrayList<OptionItemLayout>();
        this.optionItemLayouts.add(this.optionItemLayout0);
        this.optionItemLayouts.add(this.optionItemLayout1);
    }

    public void setItemTexts(ArrayList<String> itemTexts) {
        this.itemTexts = itemTexts;

        // itemTexts needs at least two entries; extra entries are ignored. The list is kept by
        // reference, not copied.
        this.optionItemLayout0.setItemText(itemTexts.get(0));
        this.optionItemLayout1.setItemText(itemTexts.get(1));
    }

    public ArrayList<String> getItemTexts() {
        return this.itemTexts;
    }

    public void setSelectIndex(int selectIndex) {
        // The index is stored even when out of range, so -1 clears both icons while getSelectIndex
        // still returns -1.
        this.selectIndex = selectIndex;

        // Both options are cleared first, so at most one is ever marked.
        this.optionItemLayout0.setSelected(false);
        this.optionItemLayout1.setSelected(false);

        // Only 0 and 1 reach a child; other values leave both options unmarked.
        if (selectIndex >= 0 && selectIndex < 2) {
            this.optionItemLayouts.get(selectIndex).setSelected(true);
        }
    }

    public int getSelectIndex() {
        return this.selectIndex;
    }
}
