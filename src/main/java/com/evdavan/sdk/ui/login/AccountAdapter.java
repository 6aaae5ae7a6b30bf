/*
 * Backs the account-switching list. Each row shows an account's nickname, a platform tip icon
 * chosen from its platform code, and a delete button. Tapping delete opens a confirmation dialog.
 * Confirming removes the account from its store and from the list, redraws the rows, then calls
 * the registered delete listener with the removed account. The adapter keeps the caller's list by
 * reference and removes entries from it directly, so the caller's list shrinks too. All layouts,
 * ids, drawables and strings are looked up by name through Constant.
 */
package com.evdavan.sdk.ui.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.sdk.PreferencesManager;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.db.DatabaseManager;

import java.util.List;

/**
 * 切换帐号adapter
 */
public class AccountAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Held by reference, not copied. Confirmed deletions remove entries from this same list, and
	 * setAdapterData replaces it outright.
	 */
	private List<Account> mAccounts;
	private LayoutInflater mInflater;
	private OnItemAccountDeleteListener mOnItemDeleteListener;

	public AccountAdapter(Context context, List<Account> accounts) {
		mContext = context;
		mAccounts = accounts;
		mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * Swaps in a new backing list and redraws. A null list makes getCount report zero rows.
	 */
	public void setAdapterData(List<Account> accounts) {
		mAccounts = accounts;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows instead of failing on
		// size().
		if (mAccounts == null || mAccounts.size() == 0) {
			return 0;
		}
		return mAccounts.size();
	}

	@Override
	public Object getItem(int position) {
		return mAccounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an account's id shifts down by one when an earlier entry is
		// deleted.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflation and the four findViewById lookups happen only for a fresh row. A recycled row
		// reuses the holder stored in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(Constant.getResId(mContext, "lib_item_myaccount", "layout"), null);
			holder = new ViewHolder();
			holder.relativeLayout = (RelativeLayout) convertView.findViewById(Constant.getResId(mContext, "lib_account_item", "id"));
			holder.name = (TextView) convertView.findViewById(Constant.getResId(mContext, "lib_name", "id"));
			holder.delete = (ImageView) convertView.findViewById(Constant.getResId(mContext, "lib_delete", "id"));
			holder.tip = (ImageView) convertView.findViewById(Constant.getResId(mContext, "lib_platform_tip", "id"));

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String nickName = mAccounts.get(position).getNick();

		holder.name.setText(nickName);

		// Platform -1, which the delete handler treats as the temporary account, shares the icon
		// of platform 0. Codes 1, 2 and 3 get their own tip drawables. Any other code leaves
		// whatever icon the recycled row already had.
		switch (mAccounts.get(position).getPlatform()) {
		case -1:
		case 0:
			holder.tip.setImageResource(Constant.getResId(mContext, "lib_platform_tip_173", "drawable"));
			break;
		case 1:
			holder.tip.setImageResource(Constant.getResId(mContext, "lib_platform_tip_qq", "drawable"));
			break;
		case 2:
			holder.tip.setImageResource(Constant.getResId(mContext, "lib_platform_tip_sina", "drawable"));
			break;
		case 3:
			holder.tip.setImageResource(Constant.getResId(mContext, "lib_platform_tip_pwrd", "drawable"));
			break;
		default:
			break;
		}		

		// A new listener is set on every bind, so the captured position always matches the row
		// this recycled view currently shows.
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteDialog(position).show();
			}
		});

		return convertView;
	}

	/**
	 * Caches one row's child views so getView does not repeat the lookups on recycled rows.
	 */
	static class ViewHolder {
		RelativeLayout relativeLayout;
		TextView name;
		ImageView delete;
		ImageView tip;
	}

	/**
	 * 删除item监听器
	 */
	public interface OnItemAccountDeleteListener {
		void onItemAccountDelete(Account account);
	}

	/**
	 * The callback runs only after a confirmed deletion has already been applied to storage and to
	 * the list.
	 */
	public void setOnItemDeleteListener(OnItemAccountDeleteListener onItemAccountDeleteListener) {
		this.mOnItemDeleteListener = onItemAccountDeleteListener;
	}

	/**
	 * 创建删除确认对话框
	 */
	private AlertDialog deleteDialog(final int position) {
		// Builds but does not show the dialog; the delete button's listener calls show(). The
		// message is alert1, then the nickname, then alert2 concatenated.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(Constant.getResString(mContext, "AccountAdapter_dialog_tips"))
				.setMessage(Constant.getResString(mContext, "AccountAdapter_dialog_alert1") + mAccounts.get(position).getNick() + Constant.getResString(mContext, "AccountAdapter_dialog_alert2"))
				.setPositiveButton(Constant.getResString(mContext, "AccountAdapter_dialog_confirm"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Account account = mAccounts.get(position);
						// 临时帐号：将is_temp_account_show设为false，其他帐号从数据库删除
						if (account.getPlatform() == -1) {
							PreferencesManager.getInstance().setInfoWithoutAccount(mContext, "is_temp_account_show", false);
						} else {
							DatabaseManager.getInstance(mContext).deleteAccount(account.getUserId());
						}
						// Storage is updated first, then the row is removed and the view
						// refreshed, so by the time the listener runs the list no longer contains
						// the account.
						mAccounts.remove(position);
						notifyDataSetChanged();
						mOnItemDeleteListener.onItemAccountDelete(account);
						dialog.dismiss();
					}
				}).setNegativeButton(Constant.getResString(mContext, "AccountAdapter_dialog_cancel"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		return builder.create();
	}
}
