/*
 * Immutable title and value pair bound to one top-row cell by DeviceParameterAdapter.
 */
package com.alvoria.electricscooter;

public class DeviceParameterTopCellItemModel {

    private String titleText;
    private String valueText;


    public DeviceParameterTopCellItemModel(String titleText, String valueText) {
        this.titleText = titleText;
        this.valueText = valueText;
    }

    public String getValueText() {
        return valueText;
    }

    public String getTitleText() {
        return titleText;
    }
}
