/*
 * Base screen class shared by the app's activities. In onCreate it loads the button labels and
 * error messages once, in Chinese or English according to MyApplication.languageIsCN, and then
 * puts a custom view with a centered title into the action bar. Subclasses call its helpers for
 * toasts, a reusable blocking spinner dialog, an input dialog whose OK button stays enabled only
 * while a callback accepts the text, and an error dialog. The error dialog reads flags from the
 * static esDeviceParameter, so that field must be set before handleError runs.
 */
package com.alvoria.electricscooter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alvoria.MyApplication;
import com.alvoria.bluetooth.ESDeviceParameter;
import com.alvoria.bluetooth.ElectricScooterBleHandler;
import com.alvoria.utils.ByteUtil;

public class BaseActivity extends AppCompatActivity {

    /**
     * Set to this in onCreate before titleSetting runs; titleSetting and the title click listeners
     * use it as the context and for finish().
     */
    protected Activity activity;
    protected Handler handler = new Handler();
    protected static volatile boolean speedBool = true;

    /**
     * Static fields, so every activity instance sees the same objects. handleError reads
     * esDeviceParameter; DeviceParameterActivity assigns it in onCreate.
     */
    public static ElectricScooterBleHandler electricScooterBleHandler;
    public static ESDeviceParameter esDeviceParameter;

    // 通用
    protected String textOk;
    protected String textFinish;
    protected String textCancel;
    // 错误协议
    protected String dialogTitle;
    /**
     * Messages for handleError, one for each flag it checks. onCreate fills them, so they stay
     * null if read before super.onCreate.
     */
    protected String errorMotorHall;
    protected String errorThrottle;
    protected String errorController;
    protected String errorLowVoltageProtection;
    protected String errorMotorPhase;
    protected String errorBrake;
    protected String errorCommunication;
    protected String textClose;
    protected String textNoError;

    // Waiting Dialog
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before titleSetting below, which inflates and looks up the class name
        // through this field.
        activity = this;

        // The flag is read only here, so every string keeps the language it had at creation even
        // if the flag changes later.
        if (MyApplication.languageIsCN) {
            // 通用
            textOk = this.getString(R.string.common_ok);
            textFinish = this.getString(R.string.common_finish);
            textCancel = this.getString(R.string.common_cancel);
            // 错误协议
            dialogTitle = this.getString(R.string.product_error);
            errorMotorHall = this.getString(R.string.error_motor_hall);
            errorThrottle = this.getString(R.string.error_throttle);
            errorController = this.getString(R.string.error_controller);
            errorLowVoltageProtection = this.getString(R.string.error_low_voltage_protection);
            errorMotorPhase = this.getString(R.string.error_motor_phase);
            errorBrake = this.getString(R.string.error_brake);
            errorCommunication = this.getString(R.string.error_communication);
            textClose = this.getString(R.string.common_close);
            textNoError = this.getString(R.string.product_no_error);
        } else {
            // 通用
            textOk = this.getString(R.string.common_ok_english);
            textFinish = this.getString(R.string.common_finish_english);
            textCancel = this.getString(R.string.common_cancel_english);
            // 错误协议
            dialogTitle = this.getString(R.string.product_error_english);
            errorMotorHall = this.getString(R.string.error_motor_hall_english);
            errorThrottle = this.getString(R.string.error_throttle_english);
            errorController = this.getString(R.string.error_controller_english);
            errorLowVoltageProtection = this.getString(R.string.error_low_voltage_protection_english);
            errorMotorPhase = this.getString(R.string.error_motor_phase_english);
            errorBrake = this.getString(R.string.error_brake_english);
            errorCommunication = this.getString(R.string.error_communication_english);
            textClose = this.getString(R.string.common_close_english);
            textNoError = this.getString(R.string.product_no_error_english);
        }
        // Subclasses call super.onCreate first, so the action bar is set up before they call
        // setContentView.
        titleSetting();
    }

    private void boosterGear() {

    }

    /**
     * Builds one line for each set flag in the device error byte and shows them in a dialog with a
     * single close button. If no flag is set, it shows textNoError. It needs a non-null
     * esDeviceParameter.
     */
    protected void handleError() {
        // The cast keeps only the low eight bits of errorType, so 0x105 and 0x05 give the same
        // flags.
        byte error = (byte) esDeviceParameter.errorType;
        byte byteArray[] = ByteUtil.byteTobitArray(error);
        StringBuilder stringBuffer = new StringBuilder();

        // Elements 6 down to 0 each add one message in this order. For example, with elements 6
        // and 0 set the text is the hall message, a newline, the brake message, a newline.
        if (byteArray[6] == 1) {
            // 电机霍尔传感器故障
            stringBuffer.append(errorMotorHall).append("\n");
        }

        if (byteArray[5] == 1) {
            // 加速手柄故障
            stringBuffer.append(errorThrottle).append("\n");
        }

        if (byteArray[4] == 1) {
            // 低电压保护
            stringBuffer.append(errorLowVoltageProtection).append("\n");
        }

        if (byteArray[3] == 1) {
            // 电机缺相故障
            stringBuffer.append(errorMotorPhase).append("\n");
        }

        if (byteArray[2] == 1) {
            // 控制器故障
            stringBuffer.append(errorController).append("\n");
        }

        if (byteArray[1] == 1) {
            // 通讯故障
            stringBuffer.append(errorCommunication).append("\n");
        }

        if (byteArray[0] == 1) {
            // 刹车传感器故障
            stringBuffer.append(errorBrake).append("\n");
        }

        String errorString = stringBuffer.toString();
        // An empty builder means no checked flag matched, so the no-error text replaces what would
        // be a blank message.
        if (errorString.length() == 0) {
            errorString = textNoError;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        builder.setTitle(dialogTitle);

        //设置对话框的内容
        builder.setMessage(errorString);

        //设置对话框的按钮
        builder.setNegativeButton(textClose, new DialogInterface.OnClickListener() {
            // Left empty because an AlertDialog button already dismisses its dialog when clicked.
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Runs an animator the caller has already bound to a target and property. time is in
     * milliseconds, and count is the number of extra repeats (ObjectAnimator.INFINITE loops
     * forever). The linear interpolator keeps the speed constant, so 1000 and 2 rotate for 3000 ms
     * in total.
     */
    protected void Rotate(ObjectAnimator objectAnimator, int time, int count) {
        objectAnimator.setDuration(time);
        objectAnimator.setRepeatCount(count);
        objectAnimator.setInterpolator(new LinearInterpolator());
        objectAnimator.start();
    }

    /**
     * Picks the title text and the action bar by the activity's class name relative to the
     * package. Only SettingActivity, DeviceParameterActivity and SearchActivity are matched; for
     * any other name actionBar stays null and the bar is left unchanged.
     */
    @SuppressWarnings("ConstantConditions")
    protected void titleSetting() {

        // Makes the custom view fill the bar with its content centered. These params are passed to
        // setCustomView because the view below is inflated without a parent.
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        LayoutInflater layoutInflater = LayoutInflater.from(activity);

        String title = "";
        // Inflating with a null root drops the layout's own root layout params, which is why
        // layoutParams is supplied separately.
        View v = layoutInflater.inflate(R.layout.title, null);
        ActionBar actionBar = null;

        if (activity.getLocalClassName().equals("SettingActivity")) {
            if (MyApplication.languageIsCN) {
                title = this.getString(R.string.product_);
            } else {
                title = this.getString(R.string.product_english);
            }
            actionBar = ((SettingActivity) activity).getSupportActionBar();

        } else if (activity.getLocalClassName().equals("DeviceParameterActivity")) {
            if (MyApplication.languageIsCN) {
                title = this.getString(R.string.product_parameter);
            } else {
                title = this.getString(R.string.product_parameter_english);
            }
            actionBar = ((DeviceParameterActivity) activity).getSupportActionBar();

        } else if (activity.getLocalClassName().equals("SearchActivity")) {
            if (MyApplication.languageIsCN) {
                title = this.getString(R.string.device_search);
            } else {
                title = this.getString(R.string.device_search_english);
            }
            actionBar = ((SearchActivity) activity).getSupportActionBar();

            // On the search screen the left view is hidden, so the finish() listener attached to
            // it below cannot be tapped there.
            View viewLeft = v.findViewById(R.id.title_left);
            viewLeft.setVisibility(View.GONE);
        }

        if (actionBar != null) {
            actionBar.setCustomView(v, layoutParams);
            // Replaces every display flag with custom-view only; the next three calls set the same
            // flags one at a time.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            TextView textView = v.findViewById(R.id.title_center);
            textView.setText(title);

            View viewLeft = v.findViewById(R.id.title_left);
            // Tapping the left view closes the current screen.
            viewLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });

            View viewRight = v.findViewById(R.id.title_right);
            // The right view has a listener with an empty body, so taps on it do nothing.
            viewRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    //
    // Hint
    //
    protected void showHintMessage(String hintMessage) {

        // Uses the application context, so the toast does not depend on this activity's window.
        Toast.makeText(getApplicationContext(),
                hintMessage,
                Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * duration takes Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    protected void showHintMessage(String hintMessage, int duration) {

        Toast.makeText(getApplicationContext(),
                hintMessage,
                duration)
                .show();
    }

    //
    // Waiting Dialog
    //
    protected void showWaitingView() {
        // Shows the spinner with an empty message.
        buildProgressDialog("");
    }

    protected void showWaitingView(String tips) {
        buildProgressDialog(tips);
    }

    protected void hideWaitingView() {
        cancelProgressDialog();
    }

    /**
     * Creates the spinner dialog on first use and reuses it afterwards. A second call while it is
     * showing only changes the message. It is not cancelable, so the back key cannot close it and
     * hideWaitingView must be called.
     */
    public void buildProgressDialog(String tips) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        progressDialog.setMessage(tips);
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * Drops the reference only after dismissing a showing dialog, so the next buildProgressDialog
     * builds a new one. A dialog that is not showing is kept and reused.
     */
    public void cancelProgressDialog() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    /**
     * Contract for showInputDialog. onVerify runs for the initial text and after every edit to
     * decide whether OK is enabled. onConfirm receives the final text when OK is pressed, and
     * onCancel runs when Cancel is pressed.
     */
    public interface VerifyAndConfirmCallback {
        boolean onVerify(String text); //验证输入是否正确
        void onConfirm(String text);
        void onCancel();
    }
    /**
     * Shows an edit box prefilled with old. A null title or subTitle is simply not set. The
     * callback is used without a null check, so it must be provided.
     */
    public void showInputDialog(String title, String subTitle, String old, VerifyAndConfirmCallback callback) {
        final EditText editText = new EditText(this);
        editText.setText(old);
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        if(null != title){
            builder.setTitle(title);
        }
        builder.setView(editText);
        if(null != subTitle){
            builder.setMessage(subTitle);
        }
        builder.setNegativeButton(textCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callback.onCancel();
            }
        });
        builder.setPositiveButton(textOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String editString = editText.getText().toString();
                callback.onConfirm(editString);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        // getButton returns null until the dialog has been shown, so this lookup has to follow
        // alert.show().
        Button btnPositive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        // Sets the starting state of OK. For example, a verifier that rejects empty text, given
        // old = "", leaves OK disabled until the user types.
        if(callback.onVerify(old)){
            btnPositive.setEnabled(true);
        }else{
            btnPositive.setEnabled(false);
        }
        // onTextChanged receives the whole current text, so every edit re-runs onVerify on the
        // full string and re-enables or disables OK.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("BaseActivity", s.toString());
                Button okButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                if(callback.onVerify(s.toString())){
                    okButton.setEnabled(true);
                }else{
                    okButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
