/*
 * Runs a Bluetooth search and connect screen. A tap while idle checks location permissions, posts
 * ConnectEvent(1), spins the circle image and arms a 30-second timeout. BleStatusEvent codes
 * arrive on the main thread and drive searchState and the tip text. Once connected, a stored or
 * typed password is sent as ConnectEvent(3): status 5 stops the spin and closes the screen after a
 * second, while status 4, including the timeout, clears the bound address and returns to idle
 * after two seconds. EventBus registration spans onCreate to onDestroy.
 */
package com.alvoria.electricscooter;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.BleStatusEvent;
import com.alvoria.ConnectEvent;
import com.alvoria.MyApplication;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchActivity extends BaseActivity {

    private static final String TAG = "SearchActivity";
    /**
     * The search states; only kESSearchStateNormal lets a tap on the circle start anything.
     */
    private final int kESSearchStateNormal = 0;
    private final int kESSearchStateSearching = 1;
    private final int kESSearchStateConnecting = 2;
    private final int kESSearchStateConnectSuccess = 3;
    private final int kESSearchStateConnectFail = 4;

    public static Context context;

    private String clickSearch;
    private String searching;
    private String connecting;
    private String connected;
    private String connectFail;

    /**
     * Starts at 0, the normal state, so the first tap is accepted.
     */
    private int searchState; // 搜索状态
    private ImageView searchCircleImageView; // 搜索图
    private TextView tips1TextView; // 提示文本1
    private TextView tips2TextView; // 提示文本2
    private ObjectAnimator objectAnimator; // 动画
    private String password; // 密码
    /**
     * Set in scanning() and cleared in closeBluetoothSearch, as a second guard against starting
     * twice.
     */
    private boolean scanning = false; // 是否正在搜索
    /**
     * Keeps the last posted timeout so that connecting or closing can remove it from the handler.
     */
    private Runnable searchTimeout; // 搜索超时

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_search);
        // Registered before any tap or auto-connect below can start a search, so no status event
        // is missed.
        EventBus.getDefault().register(this);

        this.searchCircleImageView = findViewById(R.id.search_circle_image_view);
        this.tips1TextView = findViewById(R.id.tips1_text_view);
        this.tips2TextView = findViewById(R.id.tips2_text_view);

        // Texts are chosen once here, so a later change to languageIsCN does not affect this
        // screen.
        if (MyApplication.languageIsCN) {
            this.clickSearch = getString(R.string.device_searching_click);
            this.searching = getString(R.string.device_searching);   // 搜索中...
            this.connecting = getString(R.string.device_connecting);     // 连接中...
            this.connected = getString(R.string.device_connected);      // 连接成功
            this.connectFail = getString(R.string.device_connect_fail);   // 连接失败
            this.tips2TextView.setText(R.string.device_search_ble_tip);
        } else {
            this.clickSearch = getString(R.string.device_searching_click_english);
            this.searching = getString(R.string.device_searching_english);   // 搜索中...
            this.connecting = getString(R.string.device_connecting_english);     // 连接中...
            this.connected = getString(R.string.device_connected_english);      // 连接成功
            this.connectFail = getString(R.string.device_connect_fail_english);   // 连接失败
            this.tips2TextView.setText(R.string.device_search_ble_tip_english);
        }
        tips1TextView.setText(this.clickSearch);
        this.searchCircleImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 仅在正常状态下响应点击。
                if (searchState != kESSearchStateNormal) {
                    return;
                }
                if (!scanning) {
                    // Both coarse and fine location must already be held to scan at once.
                    boolean hasPermissions = AndPermission.hasPermissions(SearchActivity.this.activity,
                            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
                    if (hasPermissions) {
                        Log.e(TAG, "hasPermissions");
                        scanning();
                    } else {
                        // The rationale step continues the request immediately with no extra
                        // prompt. A denial only logs, and the state stays normal, so the user can
                        // tap again.
                        AndPermission.with(SearchActivity.this.activity).runtime()
                                .permission(Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION)
                                .rationale(new Rationale<List<String>>() {
                                    @Override
                                    public void showRationale(Context context, List<String> data, RequestExecutor executor) {
                                        Log.e(TAG, "rationale");
                                        if (executor != null) {
                                            executor.execute();
                                        }
                                    }
                                }).onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                Log.e(TAG, "onGranted" + permissions);
                                // Scans only when both permissions come back granted.
                                if (permissions.size() == 2) {
                                    scanning();
                                }
                            }
                        }).onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                Log.e(TAG, "onDenied" + permissions);
                            }
                        }).start();
                    }
                }
            }
        });
        // With a bound device and isUsePassword false, the saved password is used. The tap is
        // simulated through the same click path, including its permission check.
        if (!TextUtils.isEmpty(AppData.getSharedInstance().bindDeviceAddress)) {
            if (!AppData.getSharedInstance().isUsePassword) {
                this.password = AppData.getSharedInstance().password;
                searchCircleImageView.callOnClick(); // 自动连接
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleStatusEvent(BleStatusEvent bleStatusEvent) {
        // Codes 2 to 6 are handled; any other code is ignored.
        int state = bleStatusEvent.getStatus();
        switch (state) {
            case 2:     //  连接中。
                updateUIWithSearchState(kESSearchStateConnecting);
                break;
            case 3: // 已连接。
                // Once connected, the search timeout no longer applies, however long the password
                // takes.
                handler.removeCallbacks(searchTimeout);
                // With no password in hand, the user is asked for one, and the answer takes the
                // same ConnectEvent(3) route.
                if (TextUtils.isEmpty(this.password)) {
                    this.resetPassword();
                } else {
                    // 校验密码
                    ConnectEvent connectEvent = new ConnectEvent(3);
                    connectEvent.setContent(this.password);
                    EventBus.getDefault().post(connectEvent);
                }
                break;
            case 4: // 失败。
                // After failure the UI returns to normal on its own; the cleared address is saved,
                // so the next launch will not auto-connect.
                updateUIWithSearchState(kESSearchStateConnectFail);
                closeBluetoothSearch();
                AppData.getSharedInstance().bindDeviceAddress = "";
                AppData.getSharedInstance().save();
                break;
            case 5: // 密码校验成功。
                // The timeout and spin stop before success is shown, and the screen closes 1000 ms
                // later.
                closeBluetoothSearch();
                updateUIWithSearchState(kESSearchStateConnectSuccess);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
                break;
            case 6: // 密码校验失败。
                // A failed check asks again without changing searchState, so taps stay ignored
                // until a 4 or 5 arrives.
                resetPassword();
                break;
            default:
                break;
        }
    }

    private void scanning() {
        // 开始搜索
        EventBus.getDefault().post(new ConnectEvent(1));
        scanning = true;
        // The rotation runs from the current angle to one full turn past it, so a restart does not
        // jump.
        objectAnimator = ObjectAnimator.ofFloat(searchCircleImageView, "rotation",
                searchCircleImageView.getRotation(), searchCircleImageView.getRotation() + 360f);
        Rotate(objectAnimator, 2000, ValueAnimator.INFINITE);
        updateUIWithSearchState(kESSearchStateSearching);
        // 搜索超时按失败处理
        handler.postDelayed(searchTimeout = new Runnable() {
            @Override
            public void run() {
                // Handled by bleStatusEvent as status 4, so a timeout takes the same path as a
                // connect failure. It is cancelled once connected or when the search closes.
                EventBus.getDefault().post(new BleStatusEvent(4));
            }
        }, 30 * 1000);
    }

    private void resetPassword() {
        // The prompt text follows the same language flag as the other strings.
        String content = MyApplication.languageIsCN ? getString(R.string.common_input_password) : getString(R.string.common_input_password_english);
        this.showInputDialog(content, null, "", new VerifyAndConfirmCallback() {
            @Override
            public boolean onVerify(String value) {
                // matches needs the whole string to be exactly six digits: "123456" passes, but
                // "12345" and "12345a" fail.
                return value.matches("[0-9]{6}");
            }

            @Override
            public void onCancel() {
                // Cancelling posts ConnectEvent(2); the screen's own state is left unchanged here.
                EventBus.getDefault().post(new ConnectEvent(2));
            }

            @Override
            public void onConfirm(String value) {
                // Sends the typed value in the same form as the stored password at status 3.
                ConnectEvent connectEvent = new ConnectEvent(3);
                connectEvent.setContent(value);
                EventBus.getDefault().post(connectEvent);
            }
        });
    }

    private void updateUIWithSearchState(int searchState) {
        // Stored before the text changes, so the click guard sees the new state at once.
        this.searchState = searchState;
        switch (searchState) {
            case kESSearchStateNormal: // 正常状态
                tips1TextView.setText(clickSearch);
                break;
            case kESSearchStateSearching: // 搜索中
                tips1TextView.setText(searching);
                break;
            case kESSearchStateConnecting: // 连接中
                tips1TextView.setText(connecting);
                break;
            case kESSearchStateConnectSuccess: // 连接成功
                tips1TextView.setText(connected);
                break;
            case kESSearchStateConnectFail: // 连接失败
                tips1TextView.setText(connectFail);
                // After 2000 ms the screen returns to normal, which accepts taps again.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateUIWithSearchState(kESSearchStateNormal);
                    }
                }, 2000);
                break;
            default:
                break;
        }
    }

    private void closeBluetoothSearch() {
        // A timeout left over from this search would otherwise end a later one early.
        handler.removeCallbacks(searchTimeout);
        if (this.objectAnimator != null) {
            // end() jumps to the final angle, so the angle at the moment of stopping is read first
            // and restored, leaving the image where it stopped.
            float rotation = searchCircleImageView.getRotation();
            this.objectAnimator.end();
            this.searchCircleImageView.setRotation(rotation);
            // Cleared only inside this block, so scanning stays true if no animator was running.
            this.scanning = false;
            this.objectAnimator = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home button goes to onBackPressed, which does nothing, so it does not
            // leave the screen.
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * super is not called, so the back key never closes this screen; it closes through finish
     * after status 5.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        // Unregistered before the activity is torn down, so no later status event reaches the
        // destroyed screen.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
