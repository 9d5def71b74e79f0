/*
 * One option row: the text and a selected or unselected icon, both inflated from one layout. The
 * multi-option layouts drive it through setItemText and setSelected.
 */
package com.alvoria.electricscooter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class OptionItemLayout extends LinearLayout {

    private boolean selected; // 是否选中
    private TextView itemTextView; // 选项文本
    private ImageView imageView; // 选中图标
    private Toast currentToast; // 当前toast

    public OptionItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.option_item, this);
        this.itemTextView = findViewById(R.id.item_text);
        this.imageView = findViewById(R.id.option_image);
    }

    public void setItemText(String content) {
        this.itemTextView.setText(content);
    }

    /**
     * Overrides View.setSelected without calling super, so only this field and the icon change;
     * use getSelected, because isSelected does not follow it.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        // The icon is set as the image view's background, not its image source.
        if (this.selected) {
            this.imageView.setBackgroundResource(R.mipmap.btn_xuanzhong);
        } else {
            this.imageView.setBackgroundResource(R.mipmap.btn_weixuan);
        }
    }

    public boolean getSelected() {
        return this.selected;
    }

}
