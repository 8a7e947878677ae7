/*
 * Handles voucher code entry and redemption through alert dialogs and background tasks, and tells
 * a single registered listener when access changes. showEntryDialog opens the code field for a
 * logged-in user and otherwise offers to log in. A non-empty code goes to redeem, which shows a
 * loading dialog, calls AccessUtils in a background task and maps the response to a message. In
 * the alert's action, response 2 notifies the listener and any other response reopens the field
 * filled with the code. The static helpers queue RedeemTask, which can clear or activate a code
 * and then refreshes access before notifying.
 */
package app.download;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.article.Issue;
import app.cnc.BackgroundTask;
import app.data.PurchaseStore;

import cz.dornetix.reflex.R;

import cz.dornetix.login.LoginManager;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class VoucherDialogs
{
	/**
	 * Only one listener is held: setListener replaces any earlier one, and removeListener clears
	 * it only when the same listener is passed.
	 */
	private UpdateListener listener;
	
	private void onCodeEntered(EditText editText, Context context, DialogInterface dialog, int id)
	{
		// Because of trim, a code of only spaces counts as empty and leads to the invalid-code
		// alert, whose action reopens an empty dialog.
		String code = editText.getText().toString().trim();
		dialog.dismiss();
		if (!TextUtils.isEmpty(code))
		{
			// use voucher
			redeem(code, context);
		} else
		{
			// retry
			AppSettings.showAlert(context.getString(R.string.error_title), context.getString(R.string.invalid_code), v -> onRetry(context, v), context);
		}
	}
	
	private void onRetry(Context context, View v)
	{
		// show code input dialog
		showCodeDialog(null, context);
	}
	
	private void showCodeDialog(String initialCode, Context context)
	{
		// create dialog window
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_edittext, null, false);
		
		// set code into edit text
		EditText editText = layout.findViewById(R.id.field);
		// A null initialCode leaves the field empty; handleAction passes the code that was tried,
		// so the user can correct it.
		editText.setText(initialCode);
		editText.requestFocus();
		
		// build dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.App_AlertDialog);
		builder.setTitle(R.string.code_label);
		builder.setMessage(R.string.code_message);
		builder.setView(layout);
		builder.setPositiveButton(R.string.code_use_voucher, (dialog, id) -> VoucherDialogs.this.onCodeEntered(editText, context, dialog, id));
		builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());
		Dialog dialog = builder.create();
		// Touching outside the dialog does not close it, so the entered code is not lost by a
		// stray tap.
		dialog.setCanceledOnTouchOutside(false);
		if (dialog.getWindow() != null)
		{
			// Shows the keyboard together with the dialog, since the field already has focus.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		dialog.show();
	}
	
	private static abstract class Holder
	{
		/**
		 * Holder idiom: the instance is created once, when getInstance first loads this class.
		 */
		static final VoucherDialogs INSTANCE = new VoucherDialogs();
	}
	
	public static VoucherDialogs getInstance()
	{
		return VoucherDialogs.Holder.INSTANCE;
	}
	
	public void removeListener(UpdateListener listener)
	{
		if (this.listener != null && this.listener.equals(listener))
		{
			this.listener = null;
		}
	}
	
	public void setListener(UpdateListener listener)
	{
		this.listener = listener;
	}
	
	private void notifyUpdate()
	{
		// Copied to a local so that the null check and the call use the same reference.
		UpdateListener ul = listener;
		if (ul != null)
		{
			ul.onUpdate();
		}
	}
	
	public void showEntryDialog(Activity activity)
	{
		AppSettings.clearDialogs();
		
		// check login
		if (LoginManager.isLoggedIn())
		{
			// just show dialog
			showCodeDialog(null, activity);
		} else
		{
			// show alert for logging in
			AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.App_AlertDialog);
			builder.setTitle(R.string.subscription_label);
			builder.setMessage(R.string.subscription_message);
			builder.setPositiveButton(R.string.button_label_ok, (dialog, id) -> {
				// dismiss dialog
				dialog.dismiss();
				
				// login
				AccessUtils.login(activity);
			});
			builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());
			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}
	
	/**
	 * Refreshes access in the background and notifies the listener.
	 */
	public static void showDialog(Context context)
	{
		// With an empty code and both flags false, the task only refreshes access and notifies the
		// listener.
		RedeemTask redeemTask = new RedeemTask("", false, false, context);
		redeemTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}
	
	/**
	 * Clears the purchase for the code, then refreshes access.
	 */
	public static void redeemCode(String code, Context context)
	{
		RedeemTask redeemTask = new RedeemTask(code, true, false, context);
		redeemTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}
	
	/**
	 * Activates the code, then refreshes access.
	 */
	public static void activateCode(String code, Context context)
	{
		RedeemTask redeemTask = new RedeemTask(code, false, true, context);
		redeemTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}
	
	/**
	 * Redeem voucher code
	 */
	private void redeem(String code, Context context)
	{
		Dialog loading = AppSettings.createLoadingDialog(context);
		loading.show();
		
		// redeem off the UI thread
		BackgroundTask task = new BackgroundTask()
		{
			@Override
			protected Object doInBackground(Object[] params)
			{
				return applyCode((Void[]) params);
			}
			
			@Override
			protected void onPostExecute(Object result)
			{
				onApplied((Integer) result);
			}
			
			protected Integer applyCode(Void... params)
			{
				// Only response 2 triggers an access refresh here, before the result is handed on
				// to onApplied.
				Integer response = AccessUtils.redeem(code, context);
				
				// refresh if the code was accepted
				if (response == 2)
				{
					AccessUtils.refreshAccess(context);
				}
				
				// report code
				return response;
			}
			
			protected void onApplied(Integer response)
			{
				super.onPostExecute(response);
				// The loading dialog may already be closed, so it is dismissed only while it is
				// still showing.
				if (loading.isShowing())
				{
					loading.dismiss();
				}
				
				// build message
				String title = response != 2 ? context.getString(R.string.error_title) : null;
				String msg;
				switch(response) {
					case 1:
						msg = context.getString(R.string.code_retry);
						break;
					case 2:
						msg = context.getString(R.string.code_used);
						break;
					case -1:
						msg = context.getString(R.string.invalid_code);
						break;
					case -2:
						msg = context.getString(R.string.code_expired);
						break;
					default:
						msg = context.getString(R.string.error_unknown);
						break;
				}
				
				// display alert
				View.OnClickListener listener = v -> handleAction(response, code, context, v);
				AppSettings.showAlert(title, msg, listener, context);
			}
		};
		task.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}
	
	private void handleAction(Integer response, String code, Context context, View v)
	{
		// check response
		switch(response) {
			case 2:
				// notify listener
				notifyUpdate();
				break;
			// Any response other than 2, including retry and expired, reopens the code dialog
			// filled with the code that was tried.
			default:
				// open entry dialog again
				showCodeDialog(code, context);
				break;
		}
	}
	
	/**
	 * Checks whether a purchase token is stored for the given issue.
	 */
	public static boolean hasPurchase(Issue issue, Context context)
	{
		// look up stored purchase
		try
		{
			// The record is JSON looked up by the issue's cache name; a missing record, unreadable
			// JSON or an empty purchaseToken all give false.
			String record = PurchaseStore.readPurchaseToken(issue.getCacheName());
			if (record != null)
			{
				JSONObject record1 = new JSONObject(record);
				String token = record1.optString("purchaseToken");
				return !TextUtils.isEmpty(token);
			}
		}
		catch (Exception e)
		{
			// can't check
		}
		return false;
	}
	
	private static class RedeemTask extends BackgroundTask
	{
		private final String code;
		private final boolean clearPurchase;
		private final boolean activate;
		/**
		 * The weak reference does not keep the context alive while the task runs; if it has been
		 * collected, applyCode returns -1 and skips every access call and the notification.
		 */
		private final WeakReference contextRef;
		
		public RedeemTask(String code, boolean clearPurchase, boolean activate, Context context)
		{
			this.code = code;
			this.clearPurchase = clearPurchase;
			this.activate = activate;
			contextRef = new WeakReference(context);
		}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			return applyCode((Void[]) params);
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			onApplied((Integer) result);
		}
		
		protected Integer applyCode(Void... params)
		{
			Context context = (Context) contextRef.get();
			if (context == null)
			{
				return -1;
			}
			if (clearPurchase)
			{
				AccessUtils.clearPurchase(code, context);
			}
			if (activate)
			{
				AccessUtils.activate(code, context);
			}
			// Refresh runs last, after any clearing or activation of the code.
			AccessUtils.refreshAccess(context);

			// success
			return 0;
		}
		
		protected void onApplied(Integer response)
		{
			super.onPostExecute(response);
			if (response != -1)
			{
				// get context
				Context context = (Context) contextRef.get();
				// Checked again because the context can be collected between the background step
				// and this one; notifyUpdate itself does not use it.
				if (context != null)
				{
					// notify update
					VoucherDialogs.getInstance().notifyUpdate();
				}
			}
		}
	}
	
	/**
	 * Code redemption update listener.
	 */
	public interface UpdateListener {
		void onUpdate();
	}
}
