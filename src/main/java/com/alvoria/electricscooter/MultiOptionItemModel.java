/*
 * Holds one multi-option row: a title, its option texts and the selected index. Getters and
 * setters pass values through unchecked, and the list is held as given.
 */
package com.alvoria.electricscooter;

import java.util.ArrayList;

public class MultiOptionItemModel {

    private String titleText; // 标题文本
    private ArrayList<String> itemTexts; // 选项
    /**
     * Not checked against the list size; the option layouts ignore indexes they cannot show.
     */
    private int selectedIndex; // 选中的索引

    public MultiOptionItemModel(String titleText, ArrayList<String> itemTexts, int selectedIndex) {
        this.titleText = titleText;
        this.itemTexts = itemTexts;
        this.selectedIndex = selectedIndex;
    }

    public String getTitleText() {
        return this.titleText;
    }

    public ArrayList<String> getItemTexts() {
        return this.itemTexts;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setItemTexts(ArrayList<String> itemTexts) {
        this.itemTexts = itemTexts;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
