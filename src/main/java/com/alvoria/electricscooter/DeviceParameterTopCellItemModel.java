package com.alvoria.electricscooter;

/**
 * Fixed title and value pair for one box in the top cell.
 */
public class DeviceParameterTopCellItemModel {

    private String titleText;
    private String valueText;


    public DeviceParameterTopCellItemModel(String titletext, String valueText) {
        this.titleText = titletext;
        this.valueText = valueText;
    }

    public String getValueText() {
        return valueText;
    }

    public String getTitletext() {
        return titleText;
    }
}
