/*
 * Renders message rows and keeps one selection flag per position in deleteIds, which
 * BusinessMsgCenterAction reads and edits directly to delete the chosen messages. The flags are
 * indexed like msgDatas, so after refresh swaps in a list of another size, initDeleteIds has to
 * run before edit mode draws rows. Each getView inflates a new row, showing the selector only in
 * edit mode and the state icon only for unread messages.
 */
package com.cybetia.card.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.vo.MessageData;

import java.util.ArrayList;
import java.util.List;

public class MsgListAdapter extends BaseAdapter {

	private List<MessageData> msgDatas = new ArrayList<MessageData>();
	private List<Boolean> deleteIds = new ArrayList<Boolean>();
	private boolean isEdit = false;
	private LayoutInflater mInflater;

	public MsgListAdapter(Context context, List<MessageData> msgDatas) {
		this.mInflater = LayoutInflater.from(context);
		this.msgDatas = msgDatas;
		initDeleteIds();
	}

	public void setIsEdit(boolean isEdit)
	{
		this.isEdit = isEdit;
		notifyDataSetChanged();
	}
	public void initDeleteIds()
	{
		deleteIds.clear();
		for(int i = 0; i < msgDatas.size(); i++)
		{
			deleteIds.add(false);
		}
	}

	public List<Boolean> getDeleteIds()
	{
		return deleteIds;
	}

	@Override
	public int getCount() {
		return msgDatas.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int positon) {
		// Returns the message's own id, which the item click handler uses as the database key.
		return msgDatas.get(positon).getId();
	}

	public void refresh(List<MessageData> msgDatas)
	{
		this.msgDatas = msgDatas;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View contentView, ViewGroup arg2) {
		View view = mInflater.inflate(R.layout.msg_item, null);
		final ImageButton imgModify = (ImageButton)view.findViewById(R.id.imgModify);
		TextView txtTime = (TextView)view.findViewById(R.id.txtTime);
		ImageView imgState = (ImageView)view.findViewById(R.id.imgState);
		TextView txtTitle = (TextView)view.findViewById(R.id.txtTitle);
		TextView txtContent = (TextView)view.findViewById(R.id.txtContent);

		txtContent.setText(msgDatas.get(position).getContent());
		txtTitle.setText(msgDatas.get(position).getTitle());
		// Only the text before the first space of the send time is shown, so "a b" shows "a".
		txtTime.setText(msgDatas.get(position).getSendTime().split(" ")[0]);

		if(isEdit)
		{
			imgModify.setVisibility(View.VISIBLE);
		}
		else
		{
			imgModify.setVisibility(View.GONE);
		}

		//判断消息的状态图标
		if(msgDatas.get(position).getRead()==1)
		{
			imgState.setVisibility(View.GONE);
		}
		else
		{
			imgState.setVisibility(View.VISIBLE);
		}

		if(isEdit)
		{
			if(deleteIds.get(position)){
				imgModify.setBackgroundResource(R.drawable.msg_select);
			}
			else{
				imgModify.setBackgroundResource(R.drawable.msg_unselect);
			}
		}

		imgModify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Toggles the flag and the button background in place without notifying the
				// adapter, so no other row is redrawn.
				if(!deleteIds.get(position)){
					imgModify.setBackgroundResource(R.drawable.msg_select);
					deleteIds.set(position, true);
				}
				else{
					imgModify.setBackgroundResource(R.drawable.msg_unselect);
					deleteIds.set(position, false);
				}
			}
		});

		return view;
	}
}
