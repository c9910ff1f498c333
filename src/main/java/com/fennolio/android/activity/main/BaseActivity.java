package com.fennolio.android.activity.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有界面的基类
 */
public abstract class BaseActivity extends Activity {
	protected ProgressDialog progressDialog;
	// 界面销毁时取消仍在执行的任务
	private List<AsyncTask<Void, ?, ?>> asyncTasks = new ArrayList<AsyncTask<Void, ?, ?>>();

	protected void initProgressDialog(String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
	}

	/**
	 * 收起软键盘
	 */
	protected void collapseSoftInputMethod(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	protected void putAsyncTask(AsyncTask<Void, ?, ?> asyncTask) {
		asyncTasks.add(asyncTask.execute());
	}

	protected void showLogD(String msg) {
		Log.d(getClass().getSimpleName(), msg);
	}

	@Override
	protected void onDestroy() {
		for (AsyncTask<Void, ?, ?> task : asyncTasks) {
			if (task.getStatus() != AsyncTask.Status.FINISHED) {
				task.cancel(true);
			}
		}
		asyncTasks.clear();
		super.onDestroy();
	}

	protected abstract void initViews();

	protected abstract void initEvents();
}
