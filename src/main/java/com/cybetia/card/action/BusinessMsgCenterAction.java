/*
 * Drives the message center screen: it loads the signed-in user's messages from the local database
 * into a list, opens a detail screen on tap, and lets the user select and delete some or all
 * messages in an edit mode. When the global new-message count is nonzero and the user is logged in
 * and not local, onAppear asks the service for messages; onDataFinish stores them and recounts
 * unread ones, and the handler then reloads the list. The adapter's selection flags run parallel
 * to msgDatas by position, so each removal either touches both lists or rebuilds the flags. The
 * field holding 1012 is a marker that decides whether the next onAppear reloads from the database.
 */
package com.cybetia.card.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.cybetia.card.R;
import com.cybetia.card.activity.BusinessMsgDetailActivity;
import com.cybetia.card.activity.ContextDelegate;
import com.cybetia.card.activity.MsgListAdapter;
import com.cybetia.card.listener.BusinessDataListener;
import com.cybetia.card.service.BusinessCardService;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.Constant;
import com.cybetia.card.util.MsgDBHelp;
import com.cybetia.card.util.MsgWindowProgress;
import com.cybetia.card.vo.BusinessDataList;
import com.cybetia.card.vo.MessageData;
import com.cybetia.card.vo.UserData;

import java.util.ArrayList;
import java.util.List;

public class BusinessMsgCenterAction extends BusinessAction implements View.OnClickListener, BusinessDataListener{

	private Context context;
	private List<MessageData> msgDatas = new ArrayList<MessageData>();
	private ListView msgList;
	private MsgListAdapter adapter;
	private BusinessCardService cardSer;
	private Button btnEdit;
	private LinearLayout llMenu;
	private Button btnDelete;
	private Button btnClear;
	private List<Boolean> ids;
	private boolean isEditState = false;
	private MsgDBHelp msgDBHelp;
	private ActionSetMsgCount actionSetMsgCount;
	/**
	 * Marker read by onAppear: while it holds 1012 the next appearance keeps the current list, and
	 * any other value makes it reload from the database. Starting at 1012 skips the reload on the
	 * first appearance, since inflateView has just loaded the list.
	 */
	private int RESULT_CODE_FROM_MSGINFO = 1012 ;

	private int itemClickPosition ;
	private MsgWindowProgress msgProgress;

	public BusinessMsgCenterAction(ContextDelegate delegate) {
		super(delegate);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1010 from the detail screen: drop the opened entry and its selection flag by its saved
		// position instead of reloading the whole list.
		if(resultCode == Constant.RESULT_CODE_DELETE_FROM_MSGINFO)
		{
			// Relies on itemClickPosition still indexing the same entry in msgDatas and in the
			// selection flags; both lists lose that index so they stay aligned.
			msgDatas.remove(itemClickPosition);
			adapter.getDeleteIds().remove(itemClickPosition);
			adapter.refresh(msgDatas);
			// Set back to the marker so the onAppear that follows keeps the edited list instead of
			// reloading it.
			RESULT_CODE_FROM_MSGINFO = 1012 ;
		}
		else if(resultCode == Constant.RESULT_CODE_FROM_MSGINFO) {
			RESULT_CODE_FROM_MSGINFO = 1012 ;
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onCreate() {
		super.onCreate();
		inflateView();
		btnEdit.setOnClickListener(this);
		btnClear.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		msgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int position, long id) {
				// The id comes from MsgListAdapter.getItemId, which returns the message's own id,
				// so the detail screen and the database update use it directly.
				Intent i = new Intent(context,BusinessMsgDetailActivity.class);
				i.putExtra("id", (int)id);
				((Activity) context).startActivityForResult(i, 0);

				// Marks the message read both in the database and in memory, so the row shows as
				// read without a reload; the position is kept for onActivityResult.
				msgDBHelp.updateRead((int)id, 1);
				msgDatas.get(position).setRead(1);

				itemClickPosition = position;
			}
		});
	}

	public void onAppear() {
		super.onAppear();
		if(RESULT_CODE_FROM_MSGINFO!=1012)
		{
			msgDatas = msgDBHelp.getAllMsg(UserData.getUser().getId());
			adapter.refresh(msgDatas);
		}
		// Cleared after each check, so only the first appearance after creation or after a return
		// from the detail screen skips the reload.
		RESULT_CODE_FROM_MSGINFO = 0 ;

		//判断是否有未读的消息调用服务器 根据全局变量BusinessStatic.NEW_MSG_NUM;
		if(BusinessStatic.NEW_MSG_NUM!=0 && UserData.getUser().isLogin()&& !UserData.getUser().isLocal())
		{
			// The answer arrives through onDataFinish or onDataError, which both dismiss the
			// progress window opened here.
			cardSer.getMsg(UserData.getUser());
			msgProgress = new MsgWindowProgress(context);
			msgProgress.showProgress();
		}
	}

	@Override
	public View inflateView() {
		// The view is inflated once and reused, but everything below runs on every call,
		// re-reading messages and building a new adapter over them.
		if(mView == null)
		{
			mView = LayoutInflater.from(delegate.getContext()).inflate(R.layout.msg_info, null);
			context = delegate.getContext();
		}

		msgDBHelp = new MsgDBHelp(context);
		msgDatas = msgDBHelp.getAllMsg(UserData.getUser().getId());
		cardSer = new BusinessCardService(this);
		msgList = (ListView)mView.findViewById(R.id.msgList);
		btnEdit = (Button)mView.findViewById(R.id.btnEdit);
		llMenu = (LinearLayout)mView.findViewById(R.id.llMenu);
		btnDelete = (Button)mView.findViewById(R.id.btnDelete);
		btnClear = (Button)mView.findViewById(R.id.btnClear);
		msgList.setCacheColorHint(0);
		adapter = new MsgListAdapter(context,msgDatas);
		msgList.setAdapter(adapter);
		return mView;
	}

	public boolean getIsEdit() {
		return isEditState;
	}

	/**
	 * Leaves edit mode the same way the edit button's second press does: restores the label, tells
	 * the adapter to hide the selectors and hides the delete menu.
	 */
	public void setToRead()
	{
		btnEdit.setText("编辑");
		isEditState = false;
		adapter.setIsEdit(isEditState);
		llMenu.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		switch (vId) {
			case R.id.btnEdit:
				// With no messages there is nothing to select, so edit mode is not entered.
				if(msgDatas == null || msgDatas.size() == 0)
					break;
				// The button label doubles as the mode state: the edit label switches into edit
				// mode, any other label switches back.
				if("编辑".equals(btnEdit.getText().toString()))
				{
					btnEdit.setText("浏览");
					isEditState = true;
					adapter.setIsEdit(isEditState);
					llMenu.setVisibility(View.VISIBLE);
				}
				else
				{
					btnEdit.setText("编辑");
					isEditState = false;
					adapter.setIsEdit(isEditState);
					llMenu.setVisibility(View.GONE);
				}
				break;
			case R.id.btnDelete:
				createAlertDialog(R.id.btnDelete);
				break;
			case R.id.btnClear:
				createAlertDialog(R.id.btnClear);
				break;
			case R.id.btnBack:
				if(msgProgress!=null)
				{
					msgProgress.dismissProgress();
				}
				updateUnreadMsgNUm();
				break;
		}
	}

	public void onDisappear() {
		if(msgProgress!=null)
		{
			msgProgress.dismissProgress();
		}
		super.onDisappear();
	}

	public void updateUnreadMsgNUm()
	{
		// Recounts only when no server messages are pending; while NEW_MSG_NUM is nonzero the
		// stored unread count is left as it is.
		if (BusinessStatic.NEW_MSG_NUM == 0) {
			// 查数据库有多少条未读的消息
			BusinessStatic.UNREAD_MSG_NUM = msgDBHelp.getUnReadMsgCount(UserData.getUser().getId());
		}
	}


	/**
	 * Built when the action is constructed, so it handles messages on the thread that created this
	 * action; onDataFinish sends DONE_MSG_RECEIVE here to reload the list and rebuild selection
	 * flags sized to it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == DONE_MSG_RECEIVE) {
				msgDatas = msgDBHelp.getAllMsg(UserData.getUser().getId());
				adapter.refresh(msgDatas);
				adapter.initDeleteIds();
				if (msgProgress != null) {
					msgProgress.dismissProgress();
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The fetch started in onAppear failed: its progress window goes, on the handler's thread,
	 * and the message is shown.
	 */
	@Override
	public void onDataError(int errorType, String message, Bundle extra) {
		handler.post(new Runnable() {
			public void run() {
				if (msgProgress != null) {
					msgProgress.dismissProgress();
				}
			}
		});
		super.onDataError(errorType, message, extra);
	}

	@Override
	public void onDataFinish(int dataType, BusinessDataList dataList,
			Bundle extra) {
		// Only the message fetch is handled; any other data type is ignored.
		if (dataType == DONE_MSG_RECEIVE) {
			List<MessageData> msgDatas = new ArrayList<MessageData>();
			// 首先返回的是一系列的msgdata
			for (int i = 0; i < dataList.getDatas().length; i++) {
				// The result array is cast to MessageData[], so the service must deliver that
				// array type for this data type.
				msgDatas.add(((MessageData[]) dataList.getDatas())[i]);
			}

			msgDBHelp.insert(msgDatas);

			BusinessStatic.NEW_MSG_NUM = 0;
			// 查数据库有多少条未读的消息
			BusinessStatic.UNREAD_MSG_NUM = msgDBHelp
					.getUnReadMsgCount(UserData.getUser().getId());
			// The hosting context has to implement ActionSetMsgCount, otherwise this cast throws.
			actionSetMsgCount = (ActionSetMsgCount) delegate.getContext();
			actionSetMsgCount.setMsgCount();
			// The list refresh is handed to the handler instead of being done in this callback.
			handler.sendEmptyMessage(dataType);
		}
	}

	private void createAlertDialog(final int id) {
		String alertMsg = "";
		if(R.id.btnDelete == id)
		{
			alertMsg = "确定要删除选中消息吗？";
			ids = new ArrayList<Boolean>();
			ids = adapter.getDeleteIds();

			//判断下用户是否删除了即没有选中一项 就提示
			boolean doDelete = false;
			// At least one flag must be set before the dialog appears; an empty selection only
			// shows a toast and returns.
			for (int i = ids.size() - 1; i >= 0; i--) {
				if (ids.get(i)) {
					doDelete = true;
					break;
				}
			}
			if(!doDelete)
			{
				Toast.makeText(context, "请至少选中一项！", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		else
		{
			alertMsg = "确定要删除所有消息吗？";
		}

		new AlertDialog.Builder(context)
			.setTitle("警告！")
			.setMessage(alertMsg)
			.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (R.id.btnDelete ==id) {
						// Walks from the end so removing index i does not shift the indices still
						// to visit: flags true, false, true delete index 2 and then index 0.
						for (int i = ids.size() - 1; i >= 0; i--) {
							if (ids.get(i)) {
								msgDBHelp.deleteById(msgDatas.get(i).getId());
								msgDatas.remove(i);
							}
						}
					} else {
						// Clear-all deletes every stored message of the current user in the
						// database, then empties the in-memory list.
						msgDBHelp.deleteAll(UserData.getUser().getId());
						msgDatas.clear();
					}

					// After either kind of delete the unread count is recomputed, edit mode is
					// left, and the flags are rebuilt to match the shortened list.
					actionSetMsgCount = (ActionSetMsgCount) delegate
							.getContext();
					BusinessStatic.UNREAD_MSG_NUM = msgDBHelp
							.getUnReadMsgCount(UserData.getUser().getId());
					actionSetMsgCount.setMsgCount();
					btnEdit.setText("编辑");
					isEditState = false;
					adapter.setIsEdit(isEditState);
					llMenu.setVisibility(View.GONE);
					adapter.refresh(msgDatas);
					adapter.initDeleteIds();

				}
			}).setNegativeButton("取消", null).create()
			.show();
	}

	@Override
	public void refreshView() {}

}
