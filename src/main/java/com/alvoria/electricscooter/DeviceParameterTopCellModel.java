/*
 * Holds the list of cell models for the top row. The caller's list is stored and returned as-is,
 * and the adapter reads its first 11 entries.
 */
package com.alvoria.electricscooter;

import java.util.ArrayList;

public class DeviceParameterTopCellModel {

    private ArrayList<DeviceParameterTopCellItemModel> items;

    public DeviceParameterTopCellModel(ArrayList<DeviceParameterTopCellItemModel> items) {
        this.items = items;
    }

    public ArrayList<DeviceParameterTopCellItemModel> getItems() {
        return items;
    }

}
