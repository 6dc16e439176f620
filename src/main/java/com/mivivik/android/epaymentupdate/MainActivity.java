/*
 * Reads the payment module's current firmware version through a BBReader, checks for newer
 * firmware on a server or on an external SD card, downloads it when needed, flashes it through the
 * reader and then reboots the device. Button actions start worker threads. Those threads report
 * back to the UI thread through three Handlers: mHandler for reader events, command dialogs,
 * version text and failure text; mComponentHandler for button, text and check or download dialog
 * state; and mShowMessageHandler, which turns Consts result codes into alerts. Reader work runs on
 * CommandThread, which picks its command from mCmdIdx when it is constructed, so mCmdIdx must be
 * set before each new CommandThread(). Startup runs command 8, and a hidden ten-tap text opens a
 * customer-ID picker.
 */
package com.mivivik.android.epaymentupdate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import co.kr.veldazo.android.epayment.serial.BBReader;

import com.mivivik.android.epaymentupdate.update.SharedPrefData;
import com.mivivik.android.epaymentupdate.update.UpdateManager;
import com.mivivik.android.epaymentupdate.utils.BluebirdSystem;
import com.mivivik.android.epaymentupdate.utils.Utils;

import java.io.File;

public class MainActivity extends AppCompatActivity {

	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Passed as the debug switch to every Utils.log call and guards the if (D) log lines. As a
	 * compile-time true constant, those guards always pass.
	 */
	private static final boolean D = true;

    private MainActivity mActivity;
	private Context mContext;
	private BBReader mReader;
	private UpdateManager mUpdateManager = null;
	private SharedPrefData mSharedPrefData = null;
	private BluebirdSystem mBluebirdSystem = null;
	private TextView mHiddenTv;
	private TextView mCurrentTv;	// 현재버전
	private TextView mUpdateTv;		// 업데이트 버전
	private TextView mReleaseTv;	// 릴리즈 노트
	private Button mUpdateCheckBt;
	private Button mUpdateStartBt;
	private ProgressDialog mCheckProgressDialog = null;
	private ProgressDialog mDownloadProgressDialog = null;
	/**
	 * Selects the CommandThread command: 1 Init, 2 flash then reset, 3 Deinit, 4 to 7 single
	 * queries, 8 the startup sequence, and 0 does nothing. Both UI and worker threads write it.
	 * Each thread copies it at construction, but the MSG_UPDATE_DATA case reads the live value.
	 */
	private int mCmdIdx = 0;
	/**
	 * Dialog kinds for createDialog. Only PERCENT_DIALOG changes the style, so NORMAL_DIALOG and
	 * BUTTON_DIALOG produce the same spinner dialog.
	 */
	private static final int NORMAL_DIALOG = 0;
	private static final int PERCENT_DIALOG = 1;
	private static final int BUTTON_DIALOG = 2;
	/**
	 * Dialog for reader commands, separate from the version-check and download dialogs. Only
	 * mHandler creates, updates and closes it, on the UI thread.
	 */
	private ProgressDialog mUpdateProgressDialog = null;

	/**
	 * Codes 400 to 410 are UI-state messages, though 409 and 410 go to mHandler rather than
	 * mComponentHandler. Codes 500 to 505 go to mHandler. Because BBReader posts to the same
	 * mHandler, these codes must stay distinct from BBReader.MSG_WHAT_BBREADER.
	 */
	private static final int MSG_UPDATE_AVAILABLE = 400;
	private static final int MSG_UPDATE_AVAILABLE_STORAGE = 401;
	private static final int MSG_UPDATE_NOT_AVAILABLE = 402;
	private static final int MSG_UPDATE_SHOW_CHECKMESSAGE = 403;
	private static final int MSG_UPDATE_DISMISS_CHECKMESSAGE = 404;
	private static final int MSG_UPDATE_SHOW_PROGRESS = 405;
	private static final int MSG_UPDATE_DISMISS_PROGRESS = 406;
	private static final int MSG_SET_RELEASE_NOTE= 407;
	private static final int MSG_RELEASE_NOTE_NOT_FOUND = 408;
	private static final int MSG_UPDATE_FAIL = 409;
	private static final int MSG_RESET_FAIL = 410;
	private static final int MSG_SHOW_TOAST = 500;
	private static final int MSG_SHOW_NORMAL_DIALOG = 501;
	private static final int MSG_SHOW_PERCENT_DIALOG = 502;
	private static final int MSG_SHOW_BUTTON_DIALOG = 503;
	private static final int MSG_DISMISS_DIALOG = 504;
	private static final int MSG_UPDATE_DATA = 505;

    //-----------------------------------------------------------------
    // BEGIN : Main(UI) Thread
    //-----------------------------------------------------------------
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Utils.log(Utils.LV_I, D, TAG, "onCreate");
		
		init();
	}

	@Override
	protected void onPause() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //화면 켜짐 유지 취소
		// Restarts the hidden-tap count, so the ten taps that open the picker must all happen
		// within one resumed session.
		mGlobalCount = 0;
		super.onPause();
	}

	@Override
	protected void onResume() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //화면 켜짐 유지
		// Clears any previously found update and disables Start, so an update found before pausing
		// cannot be started without checking again.
		mUpdateTv.setText("");
		mReleaseTv.setText("");
		mUpdateStartBt.setEnabled(false);
		super.onResume();
	}

	@Override
    protected void onDestroy() {
		if (mReader != null) {
			// Set before the thread is constructed because CommandThread copies the index then.
			// The Deinit runs on after super.onDestroy(); createDialog and closeDialog skip their
			// work once isFinishing() is true.
			this.mCmdIdx = 3;
			new CommandThread().start();
		}
		super.onDestroy();
	}

	/**
	 * Wires the views, creates the helpers, then creates the reader. getPaymentModuleInfo comes
	 * last because command 8 needs mReader and mSharedPrefData in place.
	 */
	private void init() {
        mActivity = this;
		mContext = this;
        // set global count event
        mHiddenTv = (TextView) findViewById(R.id.mainHiddenText);
        mHiddenTv.setOnClickListener(mButtonListener);

		// text view setting.
		mCurrentTv = (TextView) findViewById(R.id.tv_currentVersion);
		mUpdateTv = (TextView) findViewById(R.id.tv_updateVersion);
		mReleaseTv = (TextView) findViewById(R.id.tv_releaseNote);

		// button setting
		mUpdateCheckBt = (Button) findViewById(R.id.bt_updateCheck);
		mUpdateCheckBt.setOnClickListener(mButtonListener);
        mUpdateStartBt = (Button) findViewById(R.id.bt_updateStart);
        mUpdateStartBt.setOnClickListener(mButtonListener);

		// Instance create
		if (mUpdateManager == null)
			mUpdateManager = new UpdateManager(mContext, mActivity);
		if (mSharedPrefData == null)
			mSharedPrefData = new SharedPrefData(mContext);
		if (mBluebirdSystem == null)
			mBluebirdSystem = new BluebirdSystem(mContext);
        // The reader is given mHandler, so its progress events arrive there as MSG_WHAT_BBREADER
        // messages.
        mReader = new BBReader(mContext, mHandler);

        // Check stays disabled until command 8 delivers the current version through
        // MSG_UPDATE_DATA. Start stays disabled until a check finds an update.
        mUpdateCheckBt.setEnabled(false);
        mUpdateStartBt.setEnabled(false);

        getPaymentModuleInfo();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Opening settings still falls through to the super call, so its return value is what the
        // menu sees.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(mContext, SettingsActivity.class);
			startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
    //-----------------------------------------------------------------
    // END : Main(UI) Thread
    //-----------------------------------------------------------------

    // 버튼 리스너
	private View.OnClickListener mButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            switch (v.getId()) {
			case R.id.bt_updateCheck:
		        // The check dialog is shown here on the UI thread before the worker starts. The
		        // worker later closes it with MSG_UPDATE_DISMISS_CHECKMESSAGE.
		        showCheckMessage();
				mReleaseTv.setText("");
				// The storage-update preference picks the SD-card path or the server path. The
				// same preference is read again when Start is pressed and when command 2 builds
				// the binary path.
				if (mSharedPrefData.getStorageUpdate()) externalUpdateCheck();
				else updateCheck();
				break;
			case R.id.bt_updateStart:
				if (mSharedPrefData.getStorageUpdate()) externalUpdateStart();
				else updateStart();
				break;
            case R.id.mainHiddenText:
                mGlobalCount++;
                // Fires only on exactly the tenth tap. Taps 11, 12 and so on never equal 10, so
                // the picker does not reopen until Save or onPause resets the count.
                if (mGlobalCount == 10) {
					// true makes the picker run a Deinit before it opens.
					showRadioMessage(getString(R.string.set_customerID), true);
                }
                break;
			}
		}
	};

    /**
     * Runs on a worker thread. Only EPAY_UPDATE_AVAILABLE_STORAGE enables Start, showing "-" as
     * the version because no server version exists. Any other code disables Start and goes to
     * mShowMessageHandler, which shows an alert for the codes it knows and drops the rest. The
     * check dialog is dismissed on every path.
     */
    private void externalUpdateCheck() {
		Utils.log(Utils.LV_I, D, TAG, "externalUpdateCheck");
		new Thread(new Runnable() {
			@Override
			public void run() {
				mBluebirdSystem.getExternalStoragePath(Consts.BBSYSTEM_EXTERNAL_SDCARD);
				String filePath = Utils.makePath(Consts.SDCARD_DIRECTORY, Consts.FILE_FW_BINARY_NAME);
				// version check
				int result = mUpdateManager.externalUpdateCheck(filePath);

				if (result == Consts.EPAY_UPDATE_AVAILABLE_STORAGE) {
					mComponentHandler.sendEmptyMessage(MSG_UPDATE_AVAILABLE_STORAGE);
				} else {
					mComponentHandler.sendEmptyMessage(MSG_UPDATE_NOT_AVAILABLE);
					mShowMessageHandler.sendEmptyMessage(result);
				}
				mComponentHandler.sendEmptyMessage(MSG_UPDATE_DISMISS_CHECKMESSAGE);
			}
		}).start();
    }

	/**
	 * No download happens here. Command 2 reads the binary straight from Consts.SDCARD_DIRECTORY,
	 * because the storage preference is set.
	 */
	private void externalUpdateStart() {
		Utils.log(Utils.LV_I, D, TAG, "externalUpdateStart");
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mReader != null) {
					mCmdIdx = 2;
					new CommandThread().start();
				}
			}
		}).start();
    }

	/**
	 * Hidden-text tap counter. It is reset by onPause and by Save in the picker.
	 */
	private int mGlobalCount = 0;

    /**
     * Runs on a worker thread. When an update exists, the release note is also downloaded. All
     * messages go to mComponentHandler, whose queue handles them in order: available, then
     * release-note result, then dismiss. The note text is therefore set before the check dialog
     * closes.
     */
    private void updateCheck() {
        Utils.log(Utils.LV_I, D, TAG, "updateCheck");
        new Thread(new Runnable() {
            @Override
            public void run() {
				// version check
				String serverPath = getServerPath();
                int result = mUpdateManager.updateCheck(serverPath);
                if (result == Consts.EPAY_UPDATE_AVAILABLE) {
                    mComponentHandler.sendEmptyMessage(MSG_UPDATE_AVAILABLE);
					// Built from mUpdateManager.UPDATE_URL as it stands once updateCheck has
					// returned. The note is saved under USER_STORAGE_PATH, which command 2 deletes
					// after flashing.
					String urlPath = Utils.makePath(mUpdateManager.UPDATE_URL, Consts.FILE_RELEASE_NOTE_NAME);
					String savePath = Consts.USER_STORAGE_PATH + Consts.FILE_RELEASE_NOTE_NAME;
					int downResult = mUpdateManager.doDownloadReleaseNote(urlPath, savePath);
					mComponentHandler.sendEmptyMessage(downResult == Consts.EPAY_DOWNLOAD_SUCCESS ?
								MSG_SET_RELEASE_NOTE : MSG_RELEASE_NOTE_NOT_FOUND);
                } else {
                    mComponentHandler.sendEmptyMessage(MSG_UPDATE_NOT_AVAILABLE);
                    mShowMessageHandler.sendEmptyMessage(result);
                }
                mComponentHandler.sendEmptyMessage(MSG_UPDATE_DISMISS_CHECKMESSAGE);
            }
        }).start();
    }

	/**
	 * Shows the download dialog, then blocks this worker in doUpdate. A successful download is
	 * flashed by command 2 from USER_STORAGE_PATH.
	 */
	private void updateStart() {
        Utils.log(Utils.LV_I, D, TAG, "updateStart");
        new Thread(new Runnable() {
            @Override
            public void run() {
				// Its handler also closes a check dialog that is still showing, without calling
				// doCancel.
				mComponentHandler.sendEmptyMessage(MSG_UPDATE_SHOW_PROGRESS);

                int downResult = mUpdateManager.doUpdate();
				// Sent for every result. Codes without a case in mShowMessageHandler produce
				// nothing, and the failure codes there also close the download dialog.
				mShowMessageHandler.sendEmptyMessage(downResult);
                if (downResult == Consts.EPAY_DOWNLOAD_SUCCESS) {
					Utils.log(Utils.LV_W, D, TAG, "EPAY_DOWNLOAD_SUCCESS : start updateFirmware");
					if (mReader != null) {
						mCmdIdx = 2;
						new CommandThread().start();
					}
                } else {
					Utils.log(Utils.LV_W, D, TAG, "updateStart() Fail");
					// Added on top of any alert the result code produced above.
					mHandler.obtainMessage(MSG_SHOW_TOAST, "[Update Fail]").sendToTarget();
                }
            }
        }).start();
    }

	/**
	 * Reuses one dialog object across checks, setting its text and listener again each time. Back
	 * cancels it, which shows a toast and calls doCancel.
	 */
	public void showCheckMessage() {
		Utils.log(Utils.LV_I, D, TAG, "showCheckMessage");
		if (mCheckProgressDialog == null)
			mCheckProgressDialog = new ProgressDialog(MainActivity.this);
		mCheckProgressDialog.setTitle(getString(R.string.fw_update_title));
		mCheckProgressDialog.setMessage(getString(R.string.fw_update_check_msg));
		mCheckProgressDialog.setCancelable(true);
		mCheckProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Utils.toast(mContext, getString(R.string.cancel_msg));
				// The dialog is already dismissed here, so dismissCheckMessage() would not cancel
				if (mUpdateManager != null)
					mUpdateManager.doCancel();
				dismissCheckMessage();
			}
		});
		mCheckProgressDialog.setIndeterminate(true);
		mCheckProgressDialog.show();
	}

	/**
	 * Acts only while the dialog is showing, and then always calls doCancel, including at the
	 * normal end of a check.
	 */
	public void dismissCheckMessage() {
		Utils.log(Utils.LV_I, D, TAG, "dismissCheckMessage");
		if (mCheckProgressDialog != null && mCheckProgressDialog.isShowing()) {
			if (mUpdateManager != null)
				mUpdateManager.doCancel();
			mCheckProgressDialog.dismiss();
		}
	}

	/**
	 * With isPercentage, shows a horizontal bar and, unless buttonShowFlag is set, a Cancel button
	 * that runs dismissProgressDialog. Otherwise shows a spinner with the copying message. The
	 * dialog is not cancelable by back.
	 */
	public void showProgressDialog(boolean isPercentage, boolean buttonShowFlag) {
		Utils.log(Utils.LV_I, D, TAG, "showProgressDialog");
		if (mDownloadProgressDialog == null)
			mDownloadProgressDialog = new ProgressDialog(MainActivity.this);
		mDownloadProgressDialog.setTitle(getString(R.string.binary_downloading_title));
		if (isPercentage) {
			mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDownloadProgressDialog.setMessage(getString(R.string.downloading));
			if (!buttonShowFlag) {
				mDownloadProgressDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dismissProgressDialog();
							}
						});
			}
		} else {
			mDownloadProgressDialog.setMessage(getString(R.string.copying));
		}
		mDownloadProgressDialog.setCancelable(false);
		mDownloadProgressDialog.show();
	}

	/**
	 * Calls doCancel and drops the dialog, so the next showProgressDialog builds a fresh one with
	 * a new button.
	 */
	public void dismissProgressDialog() {
		Utils.log(Utils.LV_I, D, TAG, "dismissProgressDialog");
		if (mDownloadProgressDialog != null && mDownloadProgressDialog.isShowing()) {
			if (mUpdateManager != null)
				mUpdateManager.doCancel();
			mDownloadProgressDialog.dismiss();
			mDownloadProgressDialog = null;
		}
	}

	/**
	 * The bar takes total as its maximum. For example, (512, 1024) shows half, and (1024, 1024)
	 * closes the dialog without calling doCancel, unlike dismissProgressDialog.
	 */
	public void setProgressDialog(int current, int total) {
		// Called on the download thread, while Cancel may clear the field on the UI thread.
		ProgressDialog dialog = mDownloadProgressDialog;
		if (dialog != null && dialog.isShowing()) {
			dialog.setMax(total);
			dialog.setProgress(current);
			if (current == total) {
				dialog.dismiss();
				mDownloadProgressDialog = null;
			}
		}
	}

    /**
     * Single OK button. With finish, OK closes the activity, which is used for the not-attached
     * case.
     */
    public void showMessage(String title, String message, final boolean finish) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        alertBuilder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finish) finish();
            }
        });
        alertBuilder.show();
    }

    /**
     * Created while the activity is constructed on the main thread, so it handles messages on the
     * UI thread. Both BBReader and this activity post here.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BBReader.MSG_WHAT_BBREADER:
					Utils.log(Utils.LV_D, D, TAG, "BBReader.MSG_WHAT_BBREADER");
                    // progress event from the reader
                    if (msg.arg1 == BBReader.MSG_ARG1_UPDATE_PROGRESS_PERCENT)
						setProgressState(msg.arg2);
                    break;
				case MSG_SHOW_TOAST:
					Utils.log(Utils.LV_D, D, TAG, "MSG_SHOW_TOAST");
					if (msg.obj != null) Utils.toast(mContext, (String) msg.obj);
					break;
				case MSG_SHOW_NORMAL_DIALOG:
					Utils.log(Utils.LV_D, D, TAG, "MSG_SHOW_NORMAL_DIALOG");
					createDialog(NORMAL_DIALOG);
					break;
				case MSG_SHOW_PERCENT_DIALOG:
					Utils.log(Utils.LV_D, D, TAG, "MSG_SHOW_PERCENT_DIALOG");
					createDialog(PERCENT_DIALOG);
					break;
				case MSG_SHOW_BUTTON_DIALOG:
					Utils.log(Utils.LV_D, D, TAG, "MSG_SHOW_BUTTON_DIALOG");
					createDialog(BUTTON_DIALOG);
					break;
				case MSG_DISMISS_DIALOG:
					Utils.log(Utils.LV_D, D, TAG, "MSG_DISMISS_DIALOG");
					closeDialog();
					break;
				case MSG_UPDATE_DATA:
					Utils.log(Utils.LV_D, D, TAG, "MSG_UPDATE_DATA");
					// Version data is used only while the live index is still 8. If the picker
					// starts Deinit first, the index becomes 3, the text is not shown and Check
					// stays disabled.
					if (msg.obj == null || mCmdIdx != 8) {
						return;
					}
					if (D)
						Utils.log(Utils.LV_E, D, TAG, "msg.obj length = " + ((byte[]) msg.obj).length);
					String current = Utils.byteToChar((byte[]) msg.obj, ((byte[]) msg.obj).length);
					mCurrentTv.setText(current);
					mUpdateCheckBt.setEnabled(true);
					break;

				case MSG_UPDATE_FAIL:
					Utils.log(Utils.LV_D, D, TAG, "MSG_UPDATE_FAIL");
					if (msg.obj != null) {
						// Appended in red to the release-note view. The update version is cleared
						// and Start disabled, so the update must be checked again before a retry.
						String str1 = "\n[updateFirmware Fail] " + msg.obj;
						SpannableStringBuilder ssb = new SpannableStringBuilder(str1);
						ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#FF0000"));
						ssb.setSpan(fcs, 0, str1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						mReleaseTv.append(ssb);
					}
					mUpdateTv.setText("");
					mUpdateStartBt.setEnabled(false);
					break;
				case MSG_RESET_FAIL:
					Utils.log(Utils.LV_D, D, TAG, "MSG_RESET_FAIL");
					if (msg.obj != null) {
						String str1 = "\n[swReset Fail] " + msg.obj;
						SpannableStringBuilder ssb = new SpannableStringBuilder(str1);
						ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#FF0000"));
						ssb.setSpan(fcs, 0, str1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						mReleaseTv.append(ssb);
					}
					mUpdateTv.setText("");
					mUpdateStartBt.setEnabled(false);
					break;
            }
        }
    };

    /**
     * Overrides dispatchMessage, so a Runnable posted here would not run. Only the what codes sent
     * by the worker threads matter.
     */
    private Handler mComponentHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_AVAILABLE:
					Utils.log(Utils.LV_D, D, TAG, "MSG_UPDATE_AVAILABLE");
    		        setUpdateInfo();
                    mUpdateStartBt.setEnabled(true);
                    break;
				case MSG_UPDATE_AVAILABLE_STORAGE:
					Utils.log(Utils.LV_D, D, TAG, "MSG_UPDATE_AVAILABLE_STORAGE");
					mUpdateTv.setText("-");
                    mUpdateStartBt.setEnabled(true);
                    break;
                case MSG_UPDATE_NOT_AVAILABLE:
					Utils.log(Utils.LV_D, D, TAG, "MSG_UPDATE_NOT_AVAILABLE");
                    mUpdateStartBt.setEnabled(false);
                    break;
				case MSG_UPDATE_SHOW_CHECKMESSAGE:
					Utils.log(Utils.LV_D, D, TAG, "MSG_UPDATE_SHOW_CHECKMESSAGE");
					showCheckMessage();
					break;
				case MSG_UPDATE_DISMISS_CHECKMESSAGE:
					Utils.log(Utils.LV_D, D, TAG, "MSG_UPDATE_DISMISS_CHECKMESSAGE");
					dismissCheckMessage();
					break;
				case MSG_UPDATE_SHOW_PROGRESS:
					Utils.log(Utils.LV_D, D, TAG, "MSG_UPDATE_SHOW_PROGRESS");
					// Closed directly rather than through dismissCheckMessage, so no doCancel is
					// issued as the download begins.
					if (mCheckProgressDialog != null && mCheckProgressDialog.isShowing()) {
						mCheckProgressDialog.dismiss();
					}
					showProgressDialog(true, false);
					break;
				case MSG_UPDATE_DISMISS_PROGRESS:
					Utils.log(Utils.LV_D, D, TAG, "MSG_UPDATE_DISMISS_PROGRESS");
					dismissProgressDialog();
					break;
				case MSG_SET_RELEASE_NOTE:
					Utils.log(Utils.LV_D, D, TAG, "MSG_SET_RELEASE_NOTE");
					// RELEASENOTE is read here on the UI thread, after the worker finished writing
					// it and posted this message.
					setReleaseNote(mUpdateManager.RELEASENOTE.toString());
					break;
				case MSG_RELEASE_NOTE_NOT_FOUND:
					Utils.log(Utils.LV_D, D, TAG, "MSG_RELEASE_NOTE_NOT_FOUND");
					setReleaseNote(getString(R.string.releasenote_not_found_error));
					break;
            }
        }
    };

    private void setUpdateInfo() {
        Utils.log(Utils.LV_I, D, TAG, "setUpdateInfo");
        // Shows the version that the last updateCheck left in mUpdateManager.
        mUpdateTv.setText(mUpdateManager.UPDATE_VERSION);
    }

	private void setReleaseNote(String note) {
		Utils.log(Utils.LV_I, D, TAG, "setReleaseNote");
		mReleaseTv.setText(note);
    }

    /**
     * Maps result codes to an alert title and message, with the common error title as the default.
     * Customer-ID requests, cancel and unknown codes return early without an alert. Only
     * not-attached closes the activity on OK.
     */
    private Handler mShowMessageHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            String title = getString(R.string.common_error_title);
            String message;
			boolean isFinish = false;

            switch (msg.what) {

                case Consts.EPAY_ENVIRONMENT_CHECK_FAIL_NETWORK_CHECK:
                    title = getString(R.string.network_title);
                    message = getString(R.string.network_error);
                    break;

				case Consts.EPAY_ENVIRONMENT_NOT_ATTACHED:
					message = getString(R.string.not_attached_backcover);
					isFinish = true;
					break;

				case Consts.EPAY_ENVIRONMENT_SET_CUSTOMER_ID:
					// false means no Deinit. This path is reached from command 8 when the module
					// has no usable customer ID.
					showRadioMessage(getString(R.string.set_customerID), false);
					return;

				case Consts.EPAY_ENVIRONMENT_UNMOUNTED_SDCARD:
					title = getString(R.string.external_error_title);
					message = getString(R.string.external_unmounted_sdcard);
					break;

				case Consts.EPAY_ENVIRONMENT_FILE_NOT_EXIST:
					title = getString(R.string.external_error_title);
					message = getString(R.string.external_file_not_exist);
					break;

				case Consts.EPAY_DOWNLOAD_FAIL_WEB_FILE_INVALID:
				case Consts.EPAY_DOWNLOAD_FAIL_FILE:
				case Consts.EPAY_DOWNLOAD_FAIL_HTTP:
				case Consts.EPAY_UPDATE_FAIL_INVALID_FILE:
					// These download and update failures also close the download dialog, which
					// calls doCancel.
					dismissProgressDialog();
                    title = getString(R.string.common_error_title);
                    message = getString(R.string.http_connect_error);
                    break;

				case Consts.EPAY_DOWNLOAD_FAIL_RUNNING_DOWNLOAD:
					title = getString(R.string.firmware_update_title);
					message = getString(R.string.already_downloading);
					break;

                case Consts.EPAY_DOWNLOAD_FAIL_CANCEL:
                    Utils.toast(mContext,getString(R.string.cancel));
                    return;

				case Consts.EPAY_DOWNLOAD_FAIL_URL_INVALID:
					message = getString(R.string.url_error);
					break;

				case Consts.EPAY_DOWNLOAD_FAIL_WEB_FILE_NOT_EXIST:
				case Consts.EPAY_UPDATE_FAIL_NEWEST_VERSION:
					title = getString(R.string.firmware_update_title);
					message = getString(R.string.using_lastest);
					break;

				case Consts.EPAY_UPDATE_FAIL_NOT_INITED_SERIAL:
					message = getString(R.string.not_inited_serial);
					break;

                default:
                    return;
            }

			showMessage(title, message, isFinish);
        }
    };

	//////////////////////////////////////////////////////////////////////////////////////
	// CommandThread
	//////////////////////////////////////////////////////////////////////////////////////
	private class CommandThread extends Thread {
		// The command set when the thread was made; the activity's index may change before it runs
		private final int mCmdIdx = MainActivity.this.mCmdIdx;

		@Override
		public void run() {
			BBReader.ReaderTestCmdResult result;
			byte[] data = null;
			// Set only in command 8, when the Init after a customer ID fails.
			boolean initFail = false;

			switch (mCmdIdx) {
				case 0:
					if (D) Utils.log(Utils.LV_E, D, TAG, "Command is not available");
					break;
				case 1:
					Utils.log(Utils.LV_I, D, TAG, "===================== CommandThread = Init");
					mHandler.obtainMessage(MSG_SHOW_NORMAL_DIALOG).sendToTarget();
					// Uses mCidIdx, which Save in the picker sets just before starting this
					// command.
					if (mReader.Init(mCidIdx).getResult() == BBReader.ReaderCmdResult.LIB_SUCCESS) {
						if (D) Utils.log(Utils.LV_D, D, TAG, "Init Success");
					}
					else {
						if (D) Utils.log(Utils.LV_E, D, TAG, "Init Fail");
						mShowMessageHandler.sendEmptyMessage(Consts.EPAY_ENVIRONMENT_NOT_ATTACHED);
					}
					break;
				case 2:
					Utils.log(Utils.LV_I, D, TAG, "===================== CommandThread = updateFirmware");
					mHandler.obtainMessage(MSG_SHOW_PERCENT_DIALOG).sendToTarget();

					String biniary = "";
					// The storage preference is read again at flash time to choose the binary's
					// directory.
					if (mSharedPrefData.getStorageUpdate())	biniary = Consts.SDCARD_DIRECTORY;
					else biniary = Consts.USER_STORAGE_PATH;
					String filePath = Utils.makePath(biniary, Consts.FILE_FW_BINARY_NAME);
					BBReader.UpdateCmdResult updateRet = mReader.UpdateFirmware(filePath, 0x00);

					// Runs whatever the flash result and for SD-card updates too, removing the
					// downloaded binary and release note. A retry from the server must download
					// again.
					Utils.deleteDirectory(Consts.USER_STORAGE_PATH);

                    if (updateRet.getResult() == BBReader.UpdateCmdResult.LIB_SUCCESS) {
                        Utils.log(Utils.LV_D, D, TAG, "updateFirmware Success");

						Utils.log(Utils.LV_I, D, TAG, "===================== CommandThread = SW Reset");
						mHandler.obtainMessage(MSG_SHOW_NORMAL_DIALOG).sendToTarget();
						// Reset runs only after a successful flash. On success the whole device
						// reboots through PowerManager.reboot, which needs the platform REBOOT
						// permission.
						BBReader.ReaderCmdResult resetRet = mReader.Reset(1, true);
						if (resetRet.getResult() == BBReader.ReaderCmdResult.LIB_SUCCESS) {
							Utils.log(Utils.LV_D, D, TAG, "SW Reset Success");
							rebootEvent();	// 전원재부팅
						} else {
							if (D) Utils.log(Utils.LV_E, D, TAG, "SW Reset Fail => " + resetRet.getResult());
							mHandler.obtainMessage(MSG_SHOW_TOAST, "[Fail]" + resetRet.getResult()).sendToTarget();
							// The result value is carried as obj, and the handler joins it into
							// red failure text.
							mHandler.obtainMessage(MSG_RESET_FAIL, resetRet.getResult()).sendToTarget();
						}
					} else {
						if (D) Utils.log(Utils.LV_E, D, TAG, "updateFirmware Fail => " + updateRet.getResult());
						mHandler.obtainMessage(MSG_SHOW_TOAST, "[Fail]" + updateRet.getResult()).sendToTarget();
						mHandler.obtainMessage(MSG_UPDATE_FAIL, updateRet.getResult()).sendToTarget();
					}
					break;
				case 3:
					Utils.log(Utils.LV_I, D, TAG, "===================== CommandThread = Deinit");
					mHandler.obtainMessage(MSG_SHOW_NORMAL_DIALOG).sendToTarget();
					if (mReader.Deinit().getResult() == BBReader.ReaderCmdResult.LIB_SUCCESS) {
						if (D) Utils.log(Utils.LV_D, D, TAG, "Deinit Success");
					}
					else {
						if (D) Utils.log(Utils.LV_E, D, TAG, "Deinit Fail");
					}
					break;
				case 4:
					Utils.log(Utils.LV_I, D, TAG, "===================== CommandThread = GetMajorDeviceName");
					mHandler.obtainMessage(MSG_SHOW_NORMAL_DIALOG).sendToTarget();
					// Commands 4 to 7 only log and keep their data in the local data; nothing
					// displays it. A null result does not raise the alert, because that check is
					// limited to command 8.
					result = mReader.GetMajorDeviceName();
					if (result.getResult() == BBReader.ReaderTestCmdResult.LIB_SUCCESS) {
						if (D) Utils.log(Utils.LV_D, D, TAG, "GetMajorDeviceName Success");
						data = result.getData();
					} else {
						if (D) Utils.log(Utils.LV_E, D, TAG, "GetMajorDeviceName Fail");
					}
					break;
				case 5:
					Utils.log(Utils.LV_I, D, TAG, "===================== CommandThread = GetCustomerID");
					mHandler.obtainMessage(MSG_SHOW_NORMAL_DIALOG).sendToTarget();
					result = mReader.GetCustomerID();
					if (result.getResult() == BBReader.ReaderTestCmdResult.LIB_SUCCESS) {
						if (D) Utils.log(Utils.LV_D, D, TAG, "GetCustomerID Success");
						data = result.getData();
					} else {
						if (D) Utils.log(Utils.LV_E, D, TAG, "GetCustomerID Fail");
					}
					break;
				case 6:
					Utils.log(Utils.LV_I, D, TAG, "===================== CommandThread = GetReleaseDate");
					mHandler.obtainMessage(MSG_SHOW_NORMAL_DIALOG).sendToTarget();
					result = mReader.GetReleaseDate();
					if (result.getResult() == BBReader.ReaderTestCmdResult.LIB_SUCCESS) {
						if (D) Utils.log(Utils.LV_D, D, TAG, "GetReleaseDate Success");
						data = result.getData();
					} else {
						if (D) Utils.log(Utils.LV_E, D, TAG, "GetReleaseDate Fail");
					}
					break;
				case 7:
					Utils.log(Utils.LV_I, D, TAG, "===================== CommandThread = GetRevision");
					mHandler.obtainMessage(MSG_SHOW_NORMAL_DIALOG).sendToTarget();
					result = mReader.GetRevision();
					if (result.getResult() == BBReader.ReaderTestCmdResult.LIB_SUCCESS) {
						if (D) Utils.log(Utils.LV_D, D, TAG, "GetRevision Success");
						data = result.getData();
					} else {
						if (D) Utils.log(Utils.LV_E, D, TAG, "GetRevision Fail");
					}
					break;
				// Reads the customer ID and, when it is usable, runs Init with it. It then reads
				// the release date as the current version and the revision, storing both in
				// preferences.
				case 8:
					Utils.log(Utils.LV_I, D, TAG, "===================== CommandThread = GetCustomerID");
					mHandler.obtainMessage(MSG_SHOW_NORMAL_DIALOG).sendToTarget();

					String version = "";
					String revision = "";

					result = mReader.GetCustomerID();
					if (result.getResult() == BBReader.ReaderTestCmdResult.LIB_SUCCESS) {
						if (D) Utils.log(Utils.LV_D, D, TAG, "GetCustomerID Success");
						data = result.getData();
				    	version = Utils.getStringFromBytes(data, data.length);

                        int newCID = 0;
                        // "BB" maps to CID_GENERAL. Other text is parsed as hex, so "0A" gives 10.
                        if (!version.equals("BB")) {
                            newCID = Integer.parseInt(version, 16);
                        } else {
                            newCID = BBReader.CID_GENERAL;
                        }

                        if (D) Utils.log(Utils.LV_W, D, TAG, "GetCustomerID = " + newCID);
                        // 0 or general opens the picker without running Init. The flow still goes
                        // on to read the release date below.
                        if (newCID == 0 || newCID == BBReader.CID_GENERAL) {
                            mShowMessageHandler.sendEmptyMessage(Consts.EPAY_ENVIRONMENT_SET_CUSTOMER_ID);
                        } else {
                            if (mSharedPrefData != null) {
                                // Stored as decimal text and read back, so mCidIdx equals newCID.
                                // For example, 10 is stored as "10" and parsed to 10.
                                mSharedPrefData.setCustomerID("" + newCID);
                                if (D) Utils.log(Utils.LV_I, D, TAG, "===================== CommandThread = Init");
                                mHandler.obtainMessage(MSG_SHOW_NORMAL_DIALOG).sendToTarget();
                                mCidIdx = Integer.parseInt(mSharedPrefData.getCustomerID());

                                if (mReader.Init(mCidIdx).getResult() == BBReader.ReaderCmdResult.LIB_SUCCESS) {
                                    if (D) Utils.log(Utils.LV_D, D, TAG, "Init Success");
                                } else {
                                    initFail = true;
                                    if (D) Utils.log(Utils.LV_E, D, TAG, "Init Fail");
                                    // Leaves the switch, skipping the version reads. initFail then
                                    // raises the not-attached alert, which closes the activity on
                                    // OK.
                                    break;
                                }
                            }
                        }
					}
					else if (result.getResult() == 32) {
						// command not supported: treated as CUSTOMER_H's 300 devices
						Utils.log(Utils.LV_W, D, TAG, "***** for CUSTOMER_H's 300 devices");
						if (mSharedPrefData != null) {
							// The stored ID becomes 8, and Init runs with it exactly as in the
							// success branch.
							mSharedPrefData.setCustomerID("8");
							Utils.log(Utils.LV_I, D, TAG, "===================== CommandThread = Init");
							mHandler.obtainMessage(MSG_SHOW_NORMAL_DIALOG).sendToTarget();
							mCidIdx = Integer.parseInt(mSharedPrefData.getCustomerID());

							if (mReader.Init(mCidIdx).getResult() == BBReader.ReaderCmdResult.LIB_SUCCESS) {
								if (D) Utils.log(Utils.LV_D, D, TAG, "Init Success");
							} else {
								initFail = true;
								if (D) Utils.log(Utils.LV_E, D, TAG, "Init Fail");
								break;
							}
						}
					}
					else {
						if (D) Utils.log(Utils.LV_E, D, TAG, "GetCustomerID Fail");
						// data is still null here, so the check after the switch shows
						// not-attached.
						break;
					}

					Utils.log(Utils.LV_I, D, TAG, "===================== CommandThread = GetReleaseDate");
					mHandler.obtainMessage(MSG_SHOW_NORMAL_DIALOG).sendToTarget();
					result = mReader.GetReleaseDate();
					if (result.getResult() == BBReader.ReaderTestCmdResult.LIB_SUCCESS) {
						Utils.log(Utils.LV_D, D, TAG, "GetReleaseDate Success");
						data = result.getData();
						// Only 8 or 9 bytes are accepted. Any other non-null data is logged and no
						// version is posted, so Check stays disabled, and because data is not
						// null, no alert appears either.
						if (data == null || (data.length != 8 && data.length != 9)) {
							if (D) Utils.log(Utils.LV_E, D, TAG, "GetReleaseDate Fail => trash data");
						} else {
							version = Utils.byteToChar(data, data.length);
							if (D) Utils.log(Utils.LV_W, D, TAG, "GetReleaseDate = " + version);
							if (mSharedPrefData != null) mSharedPrefData.setCurrentVersion(version);
							// Converted back to bytes because MSG_UPDATE_DATA expects a byte
							// array, which the handler decodes again with byteToChar.
							byte[] data2 = Utils.getBytesFromString(version);
							mHandler.obtainMessage(MSG_UPDATE_DATA, data2).sendToTarget();

							Utils.log(Utils.LV_I, D, TAG, "===================== CommandThread = GetRevision");
							mHandler.obtainMessage(MSG_SHOW_NORMAL_DIALOG).sendToTarget();
							result = mReader.GetRevision();
							if (result.getResult() == BBReader.ReaderTestCmdResult.LIB_SUCCESS) {
								Utils.log(Utils.LV_D, D, TAG, "GetRevision Success");
								data = result.getData();
								// The revision bytes become an int and then decimal text. It is
								// stored in preferences but not displayed.
								int rev = Utils.byteToInt(data);
								revision = String.valueOf(rev);
								if (D) Utils.log(Utils.LV_W, D, TAG, "GetRevision = " + revision);
								if (mSharedPrefData != null) mSharedPrefData.setRevision(revision);
							} else {
								if (D) Utils.log(Utils.LV_E, D, TAG, "GetRevision Fail");
							}
						}
					} else
						if (D) Utils.log(Utils.LV_E, D, TAG, "GetReleaseDate Fail");
					break;
				default:
					break;
			}

			// Posted after every command, including 0 and unknown indexes, so whichever command
			// dialog was last created gets closed.
			mHandler.obtainMessage(MSG_DISMISS_DIALOG).sendToTarget();

			// 에러메시지 처리
			if ((data == null && mCmdIdx == 8) || initFail) {
				mShowMessageHandler.sendEmptyMessage(Consts.EPAY_ENVIRONMENT_NOT_ATTACHED);
			}
		}
	}

    /**
     * Ignored when there is no command dialog or the activity is finishing.
     */
    private void setProgressState(int value) {
		if (mUpdateProgressDialog != null && !isFinishing() && mUpdateProgressDialog.isShowing()) {
			mUpdateProgressDialog.setProgress(value);
		}
	}

	/**
	 * Replaces any dialog still open, so consecutive steps such as flash then reset swap dialogs
	 * rather than stacking them. It is not shown once the activity is finishing.
	 */
	private void createDialog(int type) {
		Utils.log(Utils.LV_I, D, TAG, "createUpdateDialog");
		if (mUpdateProgressDialog != null) {
			if (mUpdateProgressDialog.isShowing())
				mUpdateProgressDialog.dismiss();
			mUpdateProgressDialog = null;
		}
		mUpdateProgressDialog = new ProgressDialog(mContext);
		mUpdateProgressDialog.setCancelable(false);
		mUpdateProgressDialog.setTitle(getString(R.string.fw_update_title));
		mUpdateProgressDialog.setMessage(getString(R.string.fw_update_msg));
		if (type == PERCENT_DIALOG)
			mUpdateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		if (mUpdateProgressDialog != null && !isFinishing()) mUpdateProgressDialog.show();
	}
	
	private void closeDialog() {
		// While finishing, the field is left untouched.
		if (mUpdateProgressDialog != null && !isFinishing()) {
			if (mUpdateProgressDialog.isShowing())
				mUpdateProgressDialog.dismiss();
			mUpdateProgressDialog = null;
		}
	}

	private void rebootEvent() {
		((PowerManager) getSystemService(Context.POWER_SERVICE)).reboot(null);
	}

	private void getPaymentModuleInfo() {
		Utils.log(Utils.LV_I, D, TAG, "getPaymentModuleInfo");
		if (mReader != null) {
			// Command 8 runs at startup, and its version result is what enables the Check button.
			mCmdIdx = 8;
			new CommandThread().start();
		}
	}

	/**
	 * Maps the stored customer ID to a folder name and returns root, separator, name, separator.
	 * With no preferences object the name is empty, giving the root followed by two separators.
	 */
	private String getServerPath() {
		String pathName = "";
		if (mSharedPrefData != null) {
			String cid = mSharedPrefData.getCustomerID();
			pathName = Utils.getCustomerString(cid);
		}
		Utils.makePath(Consts.SERVER_ROOT_PATH, pathName);
		return Consts.SERVER_ROOT_PATH
				+ File.separator + pathName + File.separator;
	}

	private int mCidIdx = 0;
	/**
	 * The picker lists these 14 entries. The entry at position i saves customer ID i + 1, so IDs
	 * run from 1 to 14.
	 */
	private String[] CIDList = {"CUSTOMER_A", "CUSTOMER_B", "CUSTOMER_C", "CUSTOMER_D", "CUSTOMER_E", "CUSTOMER_F",
			"CUSTOMER_G", "CUSTOMER_H", "CUSTOMER_I", "CUSTOMER_J", "ICC_L1", "CUSTOMER_L", "CUSTOMER_M", "CUSTOMER_N"};
	private int myRadioPos = 0;

	public void showRadioMessage(String title, boolean isDeInit) {
		// 0 here means no choice has been made yet, because a chosen position is stored plus one.
		myRadioPos = 0;	// the first entry shows as checked
		if (isDeInit) {
			// The Deinit runs before the picker so that Save can Init the reader again with the
			// new ID.
			this.mCmdIdx = 3;
			new CommandThread().start();
		}

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
		alertBuilder.setTitle(title);
		alertBuilder.setCancelable(false);
		alertBuilder.setSingleChoiceItems(CIDList, 0,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Stored plus one so it matches the saved ID. Picking the third entry,
						// position 2, gives 3.
						myRadioPos = whichButton + 1;
						if (D) Utils.log(Utils.LV_W, D, TAG, "myRadioDlgPos(whichButton) = " + myRadioPos);
					}
				}).setPositiveButton("Save",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Saving without touching the list keeps the pre-checked first entry, ID
						// 1.
						if (myRadioPos == 0) myRadioPos = myRadioPos + 1;
						if (D) Utils.log(Utils.LV_D, D, TAG, "[SAVE]myRadioDlgPos(whichButton) = " + myRadioPos);
						if (mSharedPrefData != null)
							mSharedPrefData.setCustomerID(String.valueOf(myRadioPos));

						if (mReader != null) {
                            // The ID is read back from preferences and run through command 1, Init
                            // with the new customer ID.
                            mCidIdx = Integer.parseInt(mSharedPrefData.getCustomerID());
							mCmdIdx = 1;
                            new CommandThread().start();
                        }

						// Resets the tap counter and clears the found update, so a fresh check is
						// needed under the new customer ID.
						mGlobalCount = 0;
						mUpdateTv.setText("");
						mReleaseTv.setText("");
						mUpdateStartBt.setEnabled(false);
					}
				});
		alertBuilder.show();
	}
}
