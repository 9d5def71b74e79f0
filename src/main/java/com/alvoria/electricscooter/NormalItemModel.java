/*
 * An immutable pair of strings for one list row; both are fixed at construction and are not
 * checked, so either can be null.
 */
package com.alvoria.electricscooter;

/**
 * A row of two texts: a title on the left and its value on the right.
 */
public class NormalItemModel {

    private String leftText;
    private String rightText;

    public NormalItemModel(String leftText, String rightText) {
        this.leftText = leftText;
        this.rightText = rightText;
    }

    public String getLeftText() {
        return leftText;
    }

    public String getRightText() {
        return rightText;
    }
}
