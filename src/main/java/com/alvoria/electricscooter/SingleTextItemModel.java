/*
 * Holds one title string, set in the constructor and read through getTitleText.
 */
package com.alvoria.electricscooter;

public class SingleTextItemModel {
    private String titleText;

    public SingleTextItemModel(String titleText){
        this.titleText = titleText;
    }

    public String getTitleText() {
        return titleText;
    }
}
