/*
 * Placeholder row with no data; the adapter draws it as a blank spacer.
 */
package com.alvoria.electricscooter;

public class BlankItemModel {

    public BlankItemModel() {

    }
}
