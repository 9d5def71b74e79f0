/*
 * Builds a settings list from a bundled property list, fills it with values from the
 * ESDeviceSetting passed in the launch intent, and lets the user edit them through number dialogs,
 * option cells and password dialogs. Each row is a HashMap in settingItems, shared by the adapter,
 * the click handlers and getDeviceParameter. Edits change or replace these maps and show the title
 * button. Sending copies the chosen values by fixed row position into the static
 * MainActivity.esSettingDeviceParameter and posts a ConnectEvent. Password actions post
 * ConnectEvents carrying the typed digits, and incoming BleStatusEvents update the stored password
 * flag, resync the switch or close the screen.
 */
package com.alvoria.electricscooter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.BleStatusEvent;
import com.alvoria.ConnectEvent;
import com.alvoria.MyApplication;
import com.alvoria.bluetooth.ESDeviceSetting;
import com.alvoria.bluetooth.ESSettingDeviceParameter;
import com.dd.plist.NSArray;
import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends BaseActivity {

    private static final String TAG = "SettingActivity";

    private ListView listView;
    protected SettingAdapter settingAdapter;
    /**
     * Row maps use the keys tag, title, valueMode (0 option cell, 1 number, 2 separator), value,
     * selectedIndex, options, leftBound and rightBound. initSetting replaces this list before the
     * adapter is built. If parsing fails, it stays empty.
     */
    protected ArrayList<HashMap> settingItems = new ArrayList<>();

    private String textReset, textResetTips, textfw, textSend, textInputPwdHint,
            textSettingPwd, textClosePwd;
    /**
     * Stays 0 until the reset dialog is confirmed. getDeviceParameter copies it into the outgoing
     * parameter, so only the reset path sends 1.
     */
    private int resetSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_parameter);

        listView = findViewById(R.id.dp_list_view);
        // initSetting must run before the adapter is created, because it swaps settingItems for a
        // new list and the adapter is handed whatever list exists at construction.
        initSetting();
        setOnClick();

        settingAdapter = new SettingAdapter(this, settingItems);
        listView.setAdapter(settingAdapter);

        settingAdapter.setOnMultiOptionCellChangedListener(new SettingAdapter.OnMultiOptionCellChangedListener() {
            @Override
            public void onChanged(int sender, int selectedIndex) {
                HashMap item = settingItems.get(sender);
                // Picking the already selected option returns early, so the title button is not
                // shown and no password dialog opens.
                if((int)item.get("selectedIndex") == selectedIndex) {
                    return;
                }

                // The new index is stored before any password dialog opens. That is why the
                // password callbacks' onCancel must write the previous index back.
                item.put("selectedIndex", selectedIndex);
                markModifiedFlag();

                String mTag = (String) item.get("tag");
                // On the password switch, option 0 opens the close-password dialog and option 1
                // opens the set-password dialog. Other option rows only record the index for a
                // later send.
                if (mTag.equals("btPasswordEnable")) {
                    if (selectedIndex == 0) {
                        closePassword();
                    } else if (selectedIndex == 1) {
                        setupPassword();
                    }
                }
            }
        });

        findViewById(R.id.title_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending rebuilds the parameter from the current rows and posts it. The waiting
                // view is hidden after 2000 ms even if no reply arrives.
                showWaitingView(textSend);
                getDeviceParameter();
                EventBus.getDefault().post(new ConnectEvent(5));

                //兼容未收到数据回来的情况
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideWaitingView();
                    }
                }, 2000);
            }
        });

        // The subscription is held until onDestroy, so status events delivered while the screen
        // exists reach bleStatusEvent.
        EventBus.getDefault().register(this);
    }

    private void initSetting() {
        InputStream inputStream;
        // The language flag picks both the UI strings and which raw plist is parsed, so the two
        // plists must list rows in the same order for getDeviceParameter's fixed indices to hold.
        if (MyApplication.languageIsCN) {
            textReset = getString(R.string.device_reset);
            textResetTips = getString(R.string.device_reset_tips);

            inputStream = getResources().openRawResource(R.raw.settinglist);

            textfw = getString(R.string.common_input_range);
            textSettingPwd = getString(R.string.setting_blue_pwd);
            textClosePwd = getString(R.string.close_blue_pwd);
            textInputPwdHint = getString(R.string.input_blue_pwd_6);
            textSend = getString(R.string.common_data_send);

        } else {
            textReset = getString(R.string.device_reset_english);
            textResetTips = getString(R.string.device_reset_tips_english);

            inputStream = getResources().openRawResource(R.raw.settinglist_english);

            textfw = getString(R.string.common_input_range_english);
            textSettingPwd = getString(R.string.setting_blue_pwd_english);
            textClosePwd = getString(R.string.close_blue_pwd_english);
            textInputPwdHint = getString(R.string.input_blue_pwd_6_english);
            textSend = getString(R.string.common_data_send_english);
        }

        try {
            // The root is an array of sections, and each section is an array of row dictionaries
            // converted to HashMaps below.
            NSArray rootArray = (NSArray) PropertyListParser.parse(inputStream);
            Log.d("TAG", rootArray.toASCIIPropertyList());

            ArrayList<HashMap> dataList = new ArrayList<HashMap>();

            // Rows with these tags get no value from the device parameter. Only btPasswordEnable
            // gets a preset index, and that comes from the locally stored password flag.
            ArrayList<String> disabledTags = new ArrayList<String>();
            disabledTags.add("btPasswordEnable");
            disabledTags.add("factoryMenu");
            disabledTags.add("restoreFactorySetting");

            ESDeviceSetting dp = (ESDeviceSetting)getIntent().
                    getSerializableExtra("modifyDeviceParameter");
            // Without an intent extra, a default ESDeviceSetting is used, so rows show its field
            // values.
            if(dp == null) dp = new ESDeviceSetting();

            for (int i = 0; i < rootArray.count(); ++i) {
                NSArray sections = (NSArray) rootArray.objectAtIndex(i);
                for (int index = 0; index < sections.count(); ++index) {
                    HashMap item = (HashMap) sections.objectAtIndex(index).toJavaObject();

                    String mTag = (String) item.get("tag");
                    if(!disabledTags.contains(mTag)) {
                        // The row tag doubles as a public field name of ESDeviceSetting, read by
                        // reflection. An unknown tag yields 0.
                        int dpv = getFieldValueByFieldName(mTag, dp);
                        int valueMode = (Integer) item.get("valueMode");
                        if(1 == valueMode) {
                            item.put("value", dpv);

                        } else if(valueMode == 0) {
                            Object[] options = (Object[]) item.get("options");
                            // If the device value matches no option, the index is -1.
                            // getDeviceParameter later clamps this to the first option.
                            int idx = getSelectedIndex(options, dpv);
                            item.put("selectedIndex", idx);
                        }
                    } else {
                        if(mTag.equals("btPasswordEnable")) {
                            int idx = 0;
                            if(AppData.getSharedInstance().isUsePassword) {
                                idx = 1;
                            }
                            item.put("selectedIndex", idx);
                        }
                    }

                    dataList.add(item);
                }

                //separator
                HashMap separatorItem = new HashMap();
                // A separator row (valueMode 2) goes between sections but not after the last one.
                // This keeps the final plist row at the last list position, which setOnClick
                // treats as the reset row.
                separatorItem.put("valueMode", 2);
                separatorItem.put("selectedIndex", 0);
                if(i != rootArray.count()-1) {
                    dataList.add(separatorItem);
                }
            }

            // Assigned only after every section parsed. An exception midway leaves settingItems as
            // the empty initial list.
            settingItems = dataList;

        } catch(Exception e) {
            Log.e("ERROR", "plist error");
        } finally {
            try {
                inputStream.close();
            } catch(IOException e) {
            }
        }

        // initSetting runs before onCreate creates the adapter. Posting delays the refresh until
        // settingAdapter has been assigned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                settingAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds a fresh parameter object from fixed row positions (0, 1, 4, 5, 6, 7), which count
     * separator rows and depend on the plist layout. Any reordering of the plist changes which
     * setting lands in which field.
     */
    private void getDeviceParameter() {
        MainActivity.esSettingDeviceParameter = new ESSettingDeviceParameter();

        MainActivity.esSettingDeviceParameter.assistanceFiringStrength =
                (Integer) settingItems.get(0).get("value"); //助力强度

        HashMap cruiseControl = settingItems.get(4);
        int cruiseControlIndex = (Integer)cruiseControl.get("selectedIndex");
        // A -1 index (device value not among the options) is clamped to 0. For example,
        // selectedIndex -1 sends options[0]'s value.
        cruiseControlIndex = cruiseControlIndex < 0 ? 0 : cruiseControlIndex;
        HashMap cruiseControlOption = (HashMap)((Object[])cruiseControl.get("options"))[cruiseControlIndex];
        MainActivity.esSettingDeviceParameter.xuhang = (Integer)cruiseControlOption.get("value");

        HashMap runMode = settingItems.get(7);
        int runModeIndex = (Integer)runMode.get("selectedIndex");
        runModeIndex = runModeIndex < 0 ? 0 : runModeIndex;
        HashMap runModeOption = (HashMap)((Object[])runMode.get("options"))[runModeIndex];
        int runModeValue = (Integer) runModeOption.get("value");
        // Run mode and mileage unit are stored as bytes, so only the low 8 bits of the option
        // value are kept.
        MainActivity.esSettingDeviceParameter.lingQiDong = (byte)runModeValue;

        HashMap liChengUnitMode = settingItems.get(6);
        int liChengUnitModeIndex = (Integer)liChengUnitMode.get("selectedIndex");
        liChengUnitModeIndex = liChengUnitModeIndex < 0 ? 0 : liChengUnitModeIndex;
        HashMap liChengUnitOption = (HashMap)((Object[])liChengUnitMode.get("options"))[liChengUnitModeIndex];

        int liChengUnitValue = (Integer) liChengUnitOption.get("value"); //里程单位
        MainActivity.esSettingDeviceParameter.liChengUnit = (byte)liChengUnitValue;

        HashMap brakeMode = settingItems.get(1);
        int brakeModeIndex = (Integer)brakeMode.get("selectedIndex");
        brakeModeIndex = brakeModeIndex < 0 ? 0 : brakeModeIndex;
        HashMap brakeModeOption = (HashMap)((Object[])brakeMode.get("options"))[brakeModeIndex];

        MainActivity.esSettingDeviceParameter.brakeMode = (Integer) brakeModeOption.get("value"); //刹车

        HashMap gearMode = settingItems.get(5);
        int gearModeIndex = (Integer)gearMode.get("selectedIndex");
        gearModeIndex = gearModeIndex < 0 ? 0 : gearModeIndex;
        HashMap gearModeOption = (HashMap)((Object[])gearMode.get("options"))[gearModeIndex];

        MainActivity.esSettingDeviceParameter.gearMode = (Integer) gearModeOption.get("value"); //档位变化

        MainActivity.esSettingDeviceParameter.reset = resetSetting;
    }

    /**
     * Edits a numeric row. The EditText is prefilled with the current value, and the message shows
     * the allowed range as leftBound~rightBound.
     */
    private void showInputDialog(final int index) {
        final HashMap dict = settingItems.get(index);
        String title = (String) dict.get("title");
        String value = "" + dict.get("value");
        String hintDescription = textfw + ":" + dict.get("leftBound") + "~" +
                dict.get("rightBound");
        final EditText editText = new EditText(this);
        editText.setText(value);
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
        builder.setTitle(title).setView(editText);
        builder.setMessage(hintDescription);
        builder.setNegativeButton(textCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(textOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String temp = editText.getText().toString();

                int value = (new Integer(temp)).intValue();
                // The row map is cloned and the clone put back at the same index, so the original
                // map the dialog read from is left unchanged.
                HashMap dictCopy = (HashMap)dict.clone();
                dictCopy.put("value", value);

                settingItems.set(index, dictCopy);
                // settingAdapter is nulled in onDestroy, so this guard skips the refresh if the
                // screen is already gone.
                if (settingAdapter != null) {
                    settingAdapter.notifyDataSetChanged();
                }
                markModifiedFlag();
            }
        });

        final AlertDialog alertDialog = builder.create();
        // The watcher is attached after show(), because the dialog's positive button only exists
        // once it is shown. The prefilled text does not trigger validation, so OK starts enabled.
        alertDialog.show();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, s.toString());

                HashMap data = settingItems.get(index);

                Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                String temp = s.toString();

                // Text that is not an integer counts as -1. With bounds 1~5, "7" disables OK, "3"
                // enables it, and an empty field gives -1 and disables it.
                int v = -1;
                try {
                    v = (new Integer(temp)).intValue();
                } catch(Exception e) {
                }

                int leftBound = (int) data.get("leftBound");
                int rightBound = (int) data.get("rightBound");
                if((v >= leftBound) && (v <= rightBound)) {
                    btnPositive.setEnabled(true);
                } else {
                    btnPositive.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Shows the title button with the finish text, signalling that there are unsent changes that
     * the title button's send path will transmit.
     */
    private void markModifiedFlag() {
        TextView tvRight = activity.findViewById(R.id.title_right);
        tvRight.setText(textFinish);
        findViewById(R.id.title_right).setVisibility(View.VISIBLE);
    }

    /**
     * Linear search returning the first row whose tag matches, or null when none does.
     */
    private HashMap getDictWithTagKey(String tag, ArrayList<HashMap> items) {
        for(HashMap item : items) {
            // separator items carry no tag
            if(tag.equals(item.get("tag"))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Runs on the main thread. Status 5 flips and saves the stored password flag, 6 copies that
     * flag back into the switch row, and 7 closes the screen. Other statuses are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleStatusEvent(BleStatusEvent event) {
        switch (event.getStatus()) {
            case 5:
                // The flag is inverted rather than set, so each status 5 event toggles it once.
                // Two events return it to its earlier value.
                AppData.getSharedInstance().isUsePassword =
                        AppData.getSharedInstance().isUsePassword ? false : true;
                AppData.getSharedInstance().save();
                break;

            case 6:
                HashMap btPasswordEnable = getDictWithTagKey("btPasswordEnable", settingItems);
                if(btPasswordEnable != null) {
                    btPasswordEnable.put("selectedIndex",
                            AppData.getSharedInstance().isUsePassword ? 1 : 0);
                }
                // settingAdapter is used without a null check here, and only onDestroy clears it
                // after this subscription is still registered.
                settingAdapter.notifyDataSetChanged();
                break;

            case 7:
                finish();
                break;
        }
    }

    private void setupPassword() {
        showInputDialog(textSettingPwd, textInputPwdHint, "",
                new BaseActivity.VerifyAndConfirmCallback() {
            @Override
            public boolean onVerify(String text) {
                // A password must be exactly six digits. "123456" passes, while "12345" and
                // "12a456" do not.
                return text.matches("[0-9]{6}");
            }

            // Cancelling the set-password dialog turns the switch back off (index 0), undoing the
            // index stored by the option listener.
            @Override
            public void onCancel() {
                HashMap btPasswordEnable = getDictWithTagKey(
                        "btPasswordEnable", settingItems);
                if(btPasswordEnable != null) {
                    btPasswordEnable.put("selectedIndex", 0);
                }
                settingAdapter.notifyDataSetChanged();
            }

            @Override
            public void onConfirm(String text) {
                // Setting and closing the password both post event code 3 with the typed digits.
                // Only modifyPassword uses code 4.
                ConnectEvent connectEvent = new ConnectEvent(3);
                connectEvent.setContent(text);
                EventBus.getDefault().post(connectEvent);
            }
        });
    }

    private void closePassword() {
        showInputDialog(textClosePwd, textInputPwdHint, "",
                new BaseActivity.VerifyAndConfirmCallback() {
            @Override
            public boolean onVerify(String text) {
                return text.matches("[0-9]{6}");
            }

            // Cancelling the close-password dialog turns the switch back on (index 1), the value
            // it had before the tap.
            @Override
            public void onCancel() {
                HashMap btPasswordEnable = getDictWithTagKey(
                        "btPasswordEnable", settingItems);
                if(btPasswordEnable != null) {
                    btPasswordEnable.put("selectedIndex", 1);
                }
                settingAdapter.notifyDataSetChanged();
            }

            @Override
            public void onConfirm(String text) {
                ConnectEvent connectEvent = new ConnectEvent(3);
                connectEvent.setContent(text);
                EventBus.getDefault().post(connectEvent);
            }
        });
    }

    private void modifyPassword() {
        showInputDialog(textSettingPwd, textInputPwdHint, "",
                new BaseActivity.VerifyAndConfirmCallback() {
            @Override
            public boolean onVerify(String text) {
                return text.matches("[0-9]{6}");
            }

            @Override
            public void onCancel() {
                HashMap btPasswordEnable = getDictWithTagKey(
                        "btPasswordEnable", settingItems);
                if(btPasswordEnable != null) {
                    // Changing the password leaves the switch as stored.
                    btPasswordEnable.put("selectedIndex",
                            AppData.getSharedInstance().isUsePassword ? 1 : 0);
                }
                settingAdapter.notifyDataSetChanged();
            }

            @Override
            public void onConfirm(String text) {
                ConnectEvent connectEvent = new ConnectEvent(4);
                connectEvent.setContent(text);
                EventBus.getDefault().post(connectEvent);
            }
        });
    }

    /**
     * Reads a public field of the given object by name. Any failure returns 0, including a missing
     * field or a value that does not box to Integer (for example a byte field).
     */
    private int getFieldValueByFieldName(String fieldName, Object object){
        try
        {
            return (Integer) object.getClass().getField(fieldName).get(object);
        }
        catch (Exception ex){
        }
        return 0;
    }

    /**
     * Returns the position of the first option whose "value" equals the given value, or -1. With
     * option values {0, 1, 2}, value 2 gives 2 and value 9 gives -1.
     */
    private int getSelectedIndex(Object[] options, int value) {
        for(int i=0; i< options.length; ++i) {
            HashMap item = (HashMap)options[i];
            // The Integer is unboxed for this comparison because value is an int, so equal numbers
            // match even outside the Integer cache range.
            if((Integer)item.get("value") == value) {
                return i;
            }
        }

        return -1;
    }

    private void setOnClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final HashMap item = settingItems.get(position);
                int valueMode = (Integer)item.get("valueMode");
                // Number rows open the range-checked dialog. The modifyPassword row opens the
                // change-password dialog. Option and separator rows do nothing here, because
                // option cells report changes through the adapter listener.
                if(valueMode == 1) {
                    showInputDialog(position);

                } else if("modifyPassword".equals(item.get("tag"))) {
                    modifyPassword();

                } else if(position == settingItems.size()-1) {
                    AlertDialog.Builder builder=new AlertDialog.Builder(activity);
                    builder.setTitle(textReset);
                    builder.setMessage(textResetTips);
                    builder.setNegativeButton(textCancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(textOk, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Reset sends the current settings with the reset value set to 1, then
                            // closes the screen after 500 ms so the posted event can be handled
                            // first.
                            resetSetting = 1;
                            getDeviceParameter();
                            EventBus.getDefault().post(new ConnectEvent(5));
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.finish();
                                }
                            }, 500);
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The adapter is nulled so that a pending dialog's OK handler skips refreshing it after
        // the screen is destroyed.
        settingAdapter= null;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's home arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
