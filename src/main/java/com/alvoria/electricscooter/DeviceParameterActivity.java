/*
 * Screen showing device information as a list: an error row, three version rows and an unbind row,
 * separated by blank spacers. It builds dataList in a fixed order, then hands it to
 * DeviceParameterAdapter. Taps are routed by row position, so the order in initDeviceParameter and
 * the positions in the click listener must change together. It stores the intent's
 * ESDeviceParameter in BaseActivity's static field so that handleError can read the error flags.
 * Unbinding clears AppData and returns result code 1 to the caller.
 */
package com.alvoria.electricscooter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvoria.MyApplication;
import com.alvoria.bluetooth.ESDeviceParameter;

import java.util.ArrayList;

public class DeviceParameterActivity extends BaseActivity {

    private static final String TAG = "DeviceParameterActivity";

    private String errorInfo;
    private String controllerVersion;
    private String blueVersion;
    private String unbindDevice;
    private String appVersion;

    /**
     * Row order is significant: the click listener routes by position, and the adapter picks each
     * row's layout from the item's class.
     */
    ArrayList<Object> dataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which has already localized the shared strings and set up the
        // action bar title.
        setContentView(R.layout.activity_device_parameter);

        if (MyApplication.languageIsCN) {
            errorInfo = this.getString(R.string.product_error_info);
            controllerVersion = this.getString(R.string.product_controller_version);
            blueVersion = this.getString(R.string.product_blue_version);
            unbindDevice = this.getString(R.string.product_unbind);
            appVersion = this.getString(R.string.product_app_version);
        } else {
            errorInfo = this.getString(R.string.product_error_info_english);
            controllerVersion = this.getString(R.string.product_controller_version_english);
            blueVersion = this.getString(R.string.product_blue_version_english);
            unbindDevice = this.getString(R.string.product_unbind_english);
            appVersion = this.getString(R.string.product_app_version_english);
        }

        ListView lv = findViewById(R.id.dp_list_view);

        // Called after the label strings above are set, since every row title comes from them.
        initDeviceParameter();

        // Overwrites the static field shared by all BaseActivity instances. When the extra is
        // missing, a fresh ESDeviceParameter is used so that handleError never reads null.
        esDeviceParameter = (ESDeviceParameter) getIntent().getSerializableExtra("deviceParameter");
        if(esDeviceParameter == null){
            esDeviceParameter = new ESDeviceParameter();
        }
        lv.setAdapter(new DeviceParameterAdapter(this, dataList));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, position + "  " + id);
                // Position 0 is the error row and position 5 is the unbind row, as laid out in
                // initDeviceParameter; taps on other rows only log.
                if (position == 0) {
                    // 故障信息
                    handleError();
                } else if (position == 5){
                    // 取消绑定
                    handleUnbind();
                }
            }
        });
    }

    /**
     * Fills dataList as rows 0 error info, 1 controller version, 2 the blueVersion row, 3 app
     * version, 4 blank, 5 unbind, 6 blank. The first two versions show fixed text "1.0".
     */
    private void initDeviceParameter() {
        // Section One
        SingleTextItemModel titleCell = new SingleTextItemModel(this.errorInfo);
        dataList.add(titleCell);

        NormalItemModel normalItemCell1 = new NormalItemModel(this.controllerVersion, "1.0");
        NormalItemModel normalItemCell2 = new NormalItemModel(this.blueVersion, "1.0");
        NormalItemModel normalItemCell3 = new NormalItemModel(this.appVersion, getVersionName(this));

        dataList.add(normalItemCell1);
        dataList.add(normalItemCell2);
        dataList.add(normalItemCell3);

        // Section Two
        BlankItemModel blankTallCell = new BlankItemModel();
        dataList.add(blankTallCell);
        SingleTextItemModel unbindCell = new SingleTextItemModel(this.unbindDevice);
        dataList.add(unbindCell);
        // The same blank instance is added twice; BlankItemModel holds no state, so sharing it
        // changes nothing in either row.
        dataList.add(blankTallCell);
    }

    /**
     * Reads versionName from the package manager and returns "" if the package lookup fails.
     */
    public String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo;
        String versionName = "";
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The action bar's home item behaves like the back key.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the stored app data, sets result code 1 for the caller, then closes this screen.
     */
    private void handleUnbind() {
        AppData appData = AppData.getSharedInstance();
        appData.clear();
        this.setResult(1);
        finish();
    }
}
