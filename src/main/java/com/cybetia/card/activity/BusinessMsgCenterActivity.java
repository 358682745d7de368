/*
 * Shows the signed-in user's stored messages as a list and lets the user open, select, delete or
 * clear them. Messages are read from the local message database through MsgDBHelp. When
 * BusinessStatic.NEW_MSG_NUM is non-zero, new ones are fetched through BusinessCardService, whose
 * onDataFinish or onDataError callback posts to the handler so the list is reloaded on the UI
 * thread. Opening a message starts BusinessMsgDetailActivity for a result, and onActivityResult
 * then either drops the opened row or only redraws. The edit button switches the adapter into a
 * selection mode that feeds the delete and clear dialog.
 */
package com.cybetia.card.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.cybetia.card.R;
import com.cybetia.card.action.ActionSetMsgCount;
import com.cybetia.card.adapter.MsgListAdapter;
import com.cybetia.card.service.BusinessCardService;
import com.cybetia.card.service.CardImageDownLoadHandler;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.Constant;
import com.cybetia.card.util.MsgDBHelp;
import com.cybetia.card.util.MsgWindowProgress;
import com.cybetia.card.vo.BusinessDataList;
import com.cybetia.card.vo.MessageData;
import com.cybetia.card.vo.UserData;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息中心
 */
public class BusinessMsgCenterActivity extends BusinessActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView msgList;
	private MsgListAdapter adapter;
	private List<MessageData> msgDatas = null;
	private Context context;
	private ImageView imgEmpty;
	private boolean isEditState = false;
	private ImageButton btnEdit;
	private LinearLayout llMenu;
	private Button btnDelete;
	private Button btnClear;
	private List<Boolean> ids;

	private ActionSetMsgCount actionSetMsgCount;
	private MsgDBHelp msgDBHelp;
	private BusinessCardService cardSer;
	private MsgWindowProgress msgProgress;
	/**
	 * Flag read by onResume: while it holds 1012 the list is not reloaded from the database. It
	 * starts at 1012 because inflateView has already loaded the list, and onActivityResult sets it
	 * back to 1012 so the resume that follows a return from the detail screen keeps the in-memory
	 * list.
	 */
	private int RESULT_CODE_FROM_MSGINFO = 1012;
	/**
	 * Selection flags indexed by list position, which is one greater than the msgDatas index.
	 */
	private List<Boolean> deleteIds = new ArrayList<Boolean>();
	/**
	 * msgDatas index of the row last opened, which is the row onActivityResult removes when the
	 * detail screen reports a delete.
	 */
	private int itemClickPosition;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The detail screen's delete has already removed the database row, so only the in-memory
		// entry and the views need to follow.
		if (resultCode == Constant.RESULT_CODE_DELETE_FROM_MSGINFO) {
			// 返回1010代表点击了删除
			msgDatas.remove(itemClickPosition);
			setMainView();
			initDeleteIds();
			adapter.refresh(msgDatas);
			RESULT_CODE_FROM_MSGINFO = 1012;
		} else if (resultCode == Constant.RESULT_CODE_FROM_MSGINFO) {
			RESULT_CODE_FROM_MSGINFO = 1012;
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_info);
		inflateView();
	}

	@Override
	protected void onResume() {
		// Any resume not flagged by onActivityResult or onCreate reloads the list, and resetting
		// the flag to 0 makes the next plain resume reload again.
		if (RESULT_CODE_FROM_MSGINFO != 1012) {
			msgDatas = msgDBHelp.getAllMsg(UserData.getUser().getId());
			adapter.refresh(msgDatas);
		}
		RESULT_CODE_FROM_MSGINFO = 0;
		// Pending server messages are fetched only for a logged-in user. The progress window is
		// closed by the handler once onDataFinish or onDataError posts to it.
		if (BusinessStatic.NEW_MSG_NUM != 0
				&& UserData.getUser().isLogin()) {
			cardSer.getMsg(UserData.getUser());
			msgProgress = new MsgWindowProgress(context);
			msgProgress.showProgress();
		}
		super.onResume();
	}

	public void inflateView() {
		context = this;
		msgDBHelp = new MsgDBHelp(context);
		msgDatas = new ArrayList<MessageData>();
		msgDatas = msgDBHelp.getAllMsg(UserData.getUser().getId());
		cardSer = new BusinessCardService(this);
		this.findViewById(R.id.back).setOnClickListener(this);
		msgList = (ListView) findViewById(R.id.msgList);
		btnEdit = (ImageButton) findViewById(R.id.btnEdit);
		btnEdit.setTag(0);
		llMenu = (LinearLayout) findViewById(R.id.llMenu);
		btnDelete = (Button) findViewById(R.id.btnDelete);
		btnClear = (Button) findViewById(R.id.btnClear);
		imgEmpty = (ImageView) findViewById(R.id.imgEmpty);
		msgList.setCacheColorHint(0);
		setMainView();
		initDeleteIds();
		adapter = new MsgListAdapter(context, msgDatas);
		msgList.setAdapter(adapter);
		btnEdit.setOnClickListener(this);
		btnClear.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		msgList.setOnItemClickListener(this);
	}

	private void setMainView() {
		if (msgDatas.size() > 0) {
			msgList.setVisibility(View.VISIBLE);
			imgEmpty.setVisibility(View.GONE);
		} else {
			msgList.setVisibility(View.GONE);
			imgEmpty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Holds one flag more than there are messages, because list positions run one ahead of
	 * msgDatas indexes. For example, 3 messages give 4 flags, in slots 0 to 3.
	 */
	public void initDeleteIds() {
		deleteIds.clear();
		for (int i = 0; i < msgDatas.size() + 1; i++) {
			deleteIds.add(false);
		}
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		switch (vId) {
		case R.id.back:
			this.finish();
			break;
		case R.id.btnDelete:
			createAlertDialog(R.id.btnDelete);
			break;
		case R.id.btnClear:
			createAlertDialog(R.id.btnClear);
			break;
		case R.id.btnEdit:
			// The button's tag records the mode: 0 means browsing and 1 means editing. Each press
			// flips it and shows or hides the delete and clear menu.
			int tag = (Integer) btnEdit.getTag();
			if (msgDatas.size() == 0) {
				CommonUtil.toast(context, "亲,没有可编辑的信息哦...");
			} else {
				if (msgDatas != null) {
					if (tag == 0) {
						btnEdit.setTag(1);
						btnEdit.setImageResource(R.drawable.bt_look_sel);
						isEditState = true;
						adapter.setIsEdit(isEditState);
						llMenu.setVisibility(View.VISIBLE);
					} else {
						btnEdit.setTag(0);
						btnEdit.setImageResource(R.drawable.bt_edit_sel);
						isEditState = false;
						adapter.setIsEdit(isEditState);
						llMenu.setVisibility(View.GONE);
					}
				}
			}
			break;
		case R.id.btnBack:
			if (msgProgress != null) {
				msgProgress.dismissProgress();
			}
			// Refreshes the unread count from the database, but only after a fetch has reset
			// NEW_MSG_NUM to 0.
			updateUnreadMsgNUm();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
		// Outside edit mode a tap opens the message and marks it read, both in the database and in
		// the list. In edit mode it only toggles that row's selection flag.
		if (!isEditState) {
			Intent intent = new Intent(context, BusinessMsgDetailActivity.class);
			intent.putExtra("id", (int) id);
			((Activity) context).startActivityForResult(intent, 0);
			msgDBHelp.updateRead((int) id, 1);
			// position is one ahead of the msgDatas index, so position 3 marks msgDatas.get(2).
			msgDatas.get(position - 1).setRead(1);
			itemClickPosition = position - 1;
		} else {
			// The flag is indexed by position directly, which is why initDeleteIds reserves the
			// extra slot.
			boolean isSelect = deleteIds.get(position);
			if (isSelect) {
				isSelect = false;
			} else {
				isSelect = true;
			}
			deleteIds.set(position, isSelect);
			adapter.setImgModify(position, isSelect);
		}
	}

	public void updateUnreadMsgNUm() {
		if (BusinessStatic.NEW_MSG_NUM == 0) {
			BusinessStatic.UNREAD_MSG_NUM = msgDBHelp.getUnReadMsgCount(UserData.getUser().getId());
		}
	}

	private void createAlertDialog(final int id) {
		String alertMsg;
		if (R.id.btnDelete == id) {
			alertMsg = "确定要删除选中消息吗？";
			// 统计要删除数据
			ids = new ArrayList<Boolean>();
			// The selection is taken from the adapter rather than from deleteIds. Scanning stops
			// at the first set flag, and if none is set a toast is shown and no dialog opens.
			ids = adapter.getDeleteIds();
			Boolean doDelete = false;
			for (int i = ids.size() - 1; i >= 0; i--) {
				if (ids.get(i)) {
					doDelete = true;
					break;
				}
			}
			if (!doDelete) {
				Toast.makeText(context, "请至少选中一项！", Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			alertMsg = "确定要删除所有消息吗？";
		}
		CommonUtil.showChooiceDialog(context, "警告！", alertMsg, "确定", "取消", null, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (R.id.btnDelete == id) {
					// Walks backwards so each removal shifts only entries already visited. For
					// example, flags at positions 2 and 4 remove msgDatas index 3 and then index
					// 1, each with its image and database row.
					for (int i = ids.size() - 1; i >= 0; i--) {
						if (ids.get(i)) {
							List<String> urls = new ArrayList<String>();
							urls.add(msgDatas.get(i - 1).getImageURL());
							// 删除关联的图片
							CardImageDownLoadHandler.deleteImageByTagIdl(msgDatas.get(i - 1).getId());
							// 删除数据库数据
							msgDBHelp.deleteById(msgDatas.get(i - 1).getId());
							// 从list中删除数据
							msgDatas.remove(i - 1);
						}
					}
				} else {
					// Cached images are removed per message before the user's rows are deleted in
					// one call.
					for(MessageData item : msgDatas){
						CardImageDownLoadHandler.deleteImageByTagIdl(item.getId());
					}
					msgDBHelp.deleteAll(UserData.getUser().getId());
					msgDatas.clear();
				}
				// After either kind of delete, the unread count is recomputed and the screen
				// leaves edit mode, resetting both the adapter's selection and this screen's
				// selection.
				BusinessStatic.UNREAD_MSG_NUM = msgDBHelp.getUnReadMsgCount(UserData.getUser().getId());
				btnEdit.setTag(0);
				btnEdit.setImageResource(R.drawable.bt_edit_sel);
				isEditState = false;
				adapter.setIsEdit(isEditState);
				llMenu.setVisibility(View.GONE);

				adapter.refresh(msgDatas);
				adapter.initDeleteIds();
				setMainView();
				initDeleteIds();
			}
		}, null).show();
	}

	@Override
	public void onDataError(int errorType, String message, Bundle extra) {
		handler.sendEmptyMessage(errorType);
	}

	@Override
	public void onDataFinish(int dataType, BusinessDataList dataList, Bundle extra) {
		if (dataType == DONE_MSG_RECEIVE) {//获取消息中心消息
			// This local list shadows the field. The received messages go only to the database,
			// and the handler re-reads the full list from there.
			List<MessageData> msgDatas = new ArrayList<MessageData>();
			for (int i = 0; i < dataList.getDatas().length; i++) {
				msgDatas.add(((MessageData[]) dataList.getDatas())[i]);
			}
			msgDBHelp.insert(msgDatas);
			// Clearing the pending count stops onResume from fetching again and lets
			// updateUnreadMsgNUm recompute the unread count.
			BusinessStatic.NEW_MSG_NUM = 0;
			BusinessStatic.UNREAD_MSG_NUM = msgDBHelp.getUnReadMsgCount(UserData.getUser().getId());
			handler.sendEmptyMessage(dataType);
		}
	}

	/**
	 * Created on the UI thread, so the service callbacks can post here to touch views. Every
	 * message, including errors, closes the progress window.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DONE_MSG_RECEIVE) {
				msgDatas = msgDBHelp.getAllMsg(UserData.getUser().getId());
				setMainView();
				initDeleteIds();
				adapter.refresh(msgDatas);
				adapter.initDeleteIds();
			} else if (msg.what == ERROR_MSG_FAIL) {
				CommonUtil.toast(context, "抱歉!更新消息失败...");
			}
			if (msgProgress != null) {
				msgProgress.dismissProgress();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onDestroy() {
		// Closes any open progress window so it does not outlive the activity.
		if (msgProgress != null) {
			msgProgress.dismissProgress();
		}
		super.onDestroy();
	}
}
