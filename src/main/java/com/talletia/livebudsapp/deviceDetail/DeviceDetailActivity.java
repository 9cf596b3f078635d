/*
 * Shows the model, hardware address and an editable name for the watch that WatchManager marks as
 * current, and lets the user save a new name. onCreate binds the views, installs focus and text
 * listeners, then fills the fields from the watch. Each edit, focus change and menu creation leads
 * to updateRenameMenu, which shows the rename action only while the name field is focused and
 * non-blank. Saving, from either the menu or the exit dialog, writes the name to
 * GlobalConfigSpUtil under mNameKey, sets it on the watch and queues a database task. Leaving with
 * an unsaved non-blank change first asks whether to save or discard.
 */
package com.talletia.livebudsapp.deviceDetail;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.GlobalConfigSpUtil;
import com.talletia.livebudsapp.Utils.Utils;
import com.talletia.livebudsapp.home.source.task.SaveBindDeviceToDBTask;
import com.talletia.mifavor.widget.AlertDialog;
import com.talletia.mifavor.widget.FragmentActivityZTE;
import com.talletia.sports.utils.taskscheduler.TaskScheduler;
import com.talletia.sports.watch.Watch;
import com.talletia.sports.watch.WatchManager;

public class DeviceDetailActivity extends FragmentActivityZTE {
    private static final String TAG = "MyDeviceDetailActivity";

    /**
     * Stays empty when the device type matches neither of the two values checked in
     * initDeviceInfo.
     */
    private String mDeviceModel = "";
    private String mDeviceName = "";
    private String mDeviceMacAddress = "";
    /** The custom name is kept under the watch address, where Watch reads it back. */
    private String mNameKey = "";
    private TextView mDeviceModelSummary;
    private TextView mDeviceModelTitle;
    private TextView mDeviceMacAddressSummary;
    private TextView mDeviceMacAddressTitle;
    private EditText mDeviceNameSummary;
    private Watch mCurrentWatch;
    @Nullable
    private MenuItem mRenameMenu;
    private View mTipLine;
    private TextView mTipText;
    @Nullable
    private AlertDialog mAlertDialog;

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is requested on every API level except the one equal to VERSION_CODES.O; on
        // that level no orientation is requested here.
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_device_detail);

        mDeviceNameSummary = (EditText) findViewById(R.id.device_name_summary);
        mTipLine = findViewById(R.id.tip_line);        //底部横线颜色及文本内容提示
        mTipText = (TextView) findViewById(R.id.tip_text);

        View deviceModelItem = findViewById(R.id.device_model);
        mDeviceModelTitle = (TextView) deviceModelItem.findViewById(R.id.title);
        mDeviceModelSummary = (TextView) deviceModelItem.findViewById(R.id.summary);

        View deviceMacAddressItem = findViewById(R.id.device_mac_address);
        mDeviceMacAddressTitle = (TextView) deviceMacAddressItem.findViewById(R.id.title);
        mDeviceMacAddressSummary = (TextView) deviceMacAddressItem.findViewById(R.id.summary);

        //设置底部横线和提示文本变化
        mDeviceNameSummary.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    int lineEditColor = getColor(R.color.tip_line_edit_color);
                    mTipLine.setBackgroundColor(lineEditColor);
                } else {
                    int lineNormalColor = getColor(R.color.tip_line_normal_color);
                    mTipText.setVisibility(View.GONE);
                    mTipLine.setBackgroundColor(lineNormalColor);
                }
                updateRenameMenu();
            }
        });

        //监听输入框文本
        mDeviceNameSummary.addTextChangedListener(mTextWatcher);

        // Must be set before initDeviceInfo, which reads the type, name and addresses from it.
        mCurrentWatch = WatchManager.get().getCurWatch();
        initDeviceInfo();
        setActionBar();

        //设置状态栏颜色
        if (getWindow() != null) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    private void initDeviceInfo() {
        // Only the two type values below pick a model label; any other type leaves the model
        // summary blank.
        int deviceType = mCurrentWatch.getWatchDeviceType();
        if (deviceType == 4096) {
            mDeviceModel = this.getString(R.string.EB64G_model);
        } else if (deviceType == 4097) {
            mDeviceModel = this.getString(R.string.EB66G_model);
        }

        mDeviceName = mCurrentWatch.getNameString();
        // Two different addresses are used: mMasterAddress is shown as the MAC, while mAddress
        // keys the stored name.
        mDeviceMacAddress = mCurrentWatch.mMasterAddress;
        mNameKey = mCurrentWatch.mAddress;
        // A name saved for this watch takes priority. The watch's own name is used only when
        // nothing has been stored yet.
        String name = GlobalConfigSpUtil.getString(mNameKey, mDeviceName);

        mDeviceNameSummary.setText(name);
        // Hands the tip text, field and underline to Utils.lengthFilter, with 48 as the limit.
        Utils.lengthFilter(this, mTipText, mDeviceNameSummary, mTipLine, 48);

        mDeviceModelTitle.setText(R.string.device_model);
        mDeviceModelSummary.setText(mDeviceModel);

        mDeviceMacAddressTitle.setText(R.string.device_mac_address);
        mDeviceMacAddressSummary.setText(mDeviceMacAddress);
    }

    private void setActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.arrow_back);
            actionBar.setBackgroundDrawable(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        // Compares the raw field text against the same stored-or-default name shown at start. For
        // example, with "Home" stored, "Gym" or "Home " opens the dialog. "Home" or text of only
        // spaces leaves at once, so a blank name is never saved on exit.
        String newDevice = mDeviceNameSummary.getText().toString();
        String device = GlobalConfigSpUtil.getString(mNameKey, mDeviceName);
        if (!TextUtils.isEmpty(newDevice.trim()) && !device.equals(newDevice)) {
            showDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.headset_rename_menu, menu);
        // Kept so updateRenameMenu can toggle it. The focus and text listeners can fire before the
        // menu exists, which is why that method checks for null.
        mRenameMenu = menu.findItem(R.id.action_rename);
        updateRenameMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int viewId = item.getItemId();
        // The up arrow goes through onBackPressed, so unsaved edits still raise the exit dialog.
        if (viewId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (viewId == R.id.action_rename) {
            String newDevice = mDeviceNameSummary.getText().toString();
            // The text is saved as typed, untrimmed. The item is visible only when the trimmed
            // text is non-empty, so a blank name cannot be saved from here.
            GlobalConfigSpUtil.putString(mNameKey, newDevice);
            mCurrentWatch.setName(newDevice);

            // 存到数据库
            SaveBindDeviceToDBTask saveBindDeviceToDBTask = new SaveBindDeviceToDBTask(mCurrentWatch);
            // These three save steps match the dialog's save button; a change to one should be
            // made to the other as well.
            TaskScheduler.execute(saveBindDeviceToDBTask);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden only if the input method is active. Clearing focus afterwards
            // makes updateRenameMenu hide the item, because hasFocus is now false.
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(mDeviceNameSummary.getWindowToken(), 0);
            }
            mDeviceNameSummary.clearFocus();
            updateRenameMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, so the rename item appears or disappears as the field turns
            // non-blank or blank.
            updateRenameMenu();
        }
    };

    public void updateRenameMenu() {
        if (mRenameMenu == null) {
            return;
        }
        if (mDeviceNameSummary.hasFocus() && !TextUtils.isEmpty(mDeviceNameSummary.getText().toString().trim())) {
            mRenameMenu.setVisible(true);
        } else {
            mRenameMenu.setVisible(false);
        }
    }

    private void showDialog() {
        // Built once and reused. dismissDialog drops the instance, so the next call builds a fresh
        // one.
        if (mAlertDialog == null) {
            mAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.quit))
                    .setMessage(getString(R.string.quit_editing))
                    .setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Discard finishes without writing anything, so the stored name stays
                            // as it was.
                            dismissDialog();
                            finish();
                        }
                    }).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads the field when the button is clicked and saves it with the
                            // same steps as the rename action, then closes the screen.
                            String newDevice = mDeviceNameSummary.getText().toString();
                            GlobalConfigSpUtil.putString(mNameKey, newDevice);
                            mCurrentWatch.setName(newDevice);

                            // 存到数据库
                            SaveBindDeviceToDBTask saveBindDeviceToDBTask = new SaveBindDeviceToDBTask(mCurrentWatch);
                            TaskScheduler.execute(saveBindDeviceToDBTask);
                            finish();
                        }
                    }).create();
        }
        // Stops a second show when back is pressed while the dialog is already up.
        if (!mAlertDialog.isShowing()) {
            mAlertDialog.show();
        }
    }

    public void dismissDialog() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any open dialog as the activity is destroyed, so it does not outlive its
        // window.
        dismissDialog();
    }
}
