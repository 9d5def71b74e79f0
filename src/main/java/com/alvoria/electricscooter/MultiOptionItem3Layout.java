/*
 * Shows three selectable options from one inflated layout. setItemTexts fills the children in
 * order from a list. setSelectIndex clears all three and then marks at most one. The index list is
 * the only handle on the children, so its order must follow the layout ids 0, 1 and 2.
 */
package com.alvoria.electricscooter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

public class MultiOptionItem3Layout extends ConstraintLayout {

    private ArrayList<String> itemTexts; // 选项
    private int selectIndex; // 选中索引
    /**
     * The index used by both setters maps straight to a position in this list.
     */
    private ArrayList<OptionItemLayout> optionItemLayouts; // 选项布局

    public MultiOptionItem3Layout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.multi_option_item_3, this);

        // These lookups only work after the inflate above has added the children.
        OptionItemLayout optionItemLayout0 = findViewById(R.id.multi_option_item_3_0);
        OptionItemLayout optionItemLayout1 = findViewById(R.id.multi_option_item_3_1);
        OptionItemLayout optionItemLayout2 = findViewById(R.id.multi_option_item_3_2);

        this.optionItemLayouts = new ArrayList<OptionItemLayout>();
        this.optionItemLayouts.add(optionItemLayout0);
        this.optionItemLayouts.add(optionItemLayout1);
        this.optionItemLayouts.add(optionItemLayout2);
    }

    public void setItemTexts(ArrayList<String> itemTexts) {
        this.itemTexts = itemTexts;

        // itemTexts needs at least three entries; extra entries are ignored. The list is kept by
        // reference, not copied.
        this.optionItemLayouts.get(0).setItemText(itemTexts.get(0));
        this.optionItemLayouts.get(1).setItemText(itemTexts.get(1));
        this.optionItemLayouts.get(2).setItemText(itemTexts.get(2));
    }

    public ArrayList<String> getItemTexts() {
        return this.itemTexts;
    }

    public void setSelectIndex(int selectIndex) {
        // Stored as given, even out of range; the getter returns that value rather than what is
        // shown.
        this.selectIndex = selectIndex;

        // All three are cleared before marking, so at most one option is marked after each call.
        this.optionItemLayouts.get(0).setSelected(false);
        this.optionItemLayouts.get(1).setSelected(false);
        this.optionItemLayouts.get(2).setSelected(false);

        // Indexes outside 0 to 2, such as -1 or 3, leave every option unmarked and throw nothing.
        if (selectIndex >= 0 && selectIndex < 3) {
            this.optionItemLayouts.get(selectIndex).setSelected(true);
        }
    }

    public int getSelectIndex() {
        return this.selectIndex;
    }
}
