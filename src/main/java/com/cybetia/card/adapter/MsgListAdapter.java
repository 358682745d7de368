/*
 * Lists messages under one invisible header row, so message index = position - 1. It keeps a
 * parallel selection list, deleteIds, which uses the same positions including the header.
 * setIsEdit switches edit mode, which shows a select marker on each row whose image comes from
 * deleteIds. setImgModify toggles one entry, and getDeleteIds hands the live list to the caller.
 * refresh does not resize deleteIds, so after the message count changes, initDeleteIds must be
 * called before edit mode reads selections.
 */
package com.cybetia.card.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.vo.MessageData;

import java.util.ArrayList;
import java.util.List;

public class MsgListAdapter extends BaseAdapter{
	private List<MessageData> msgDatas = new ArrayList<MessageData>();
	/**
	 * One flag per list position, size + 1 entries; index 0 belongs to the header and is never
	 * drawn.
	 */
	private List<Boolean> deleteIds = new ArrayList<Boolean>();
	private LayoutInflater mInflater;
	private int TYPE_TITLE = 0;
	private int TYPE_ITEM = 1;
	private boolean isEdit = false;//是否 处于编辑模式
	
	public MsgListAdapter(Context context,List<MessageData> msgDatas) {
		mInflater = LayoutInflater.from(context);
		this.msgDatas = msgDatas;
		initDeleteIds();
		
	}
	
	public void setIsEdit(boolean isEdit){
		this.isEdit = isEdit;
		notifyDataSetChanged();
		
	}
	
	public void initDeleteIds(){
		deleteIds.clear();
		// Fills size + 1 entries so indexes match getView positions; for example, 3 messages give
		// flags at 0 to 3, all false.
		for (int i = 0; i < msgDatas.size()+1; i++) {
			deleteIds.add(false);
		}
	}
	
	/**
	 * Returns the live list, not a copy, so callers see and can change the selections directly.
	 */
	public List<Boolean> getDeleteIds(){
		return deleteIds;
	}
	

	@Override
	public int getCount() {
		return msgDatas.size()+1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int positon) {
		// Message rows return the message id; the header at position 0 returns 0.
		return msgDatas!=null&&positon>=1?msgDatas.get(positon-1).getId():0;
	}
	
	@Override
	public int getItemViewType(int position) {
		int result;
		if(position == 0)
			result = TYPE_TITLE;
		else 
			result = TYPE_ITEM;
		return result;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	public void refresh(List<MessageData> msgDatas){
		this.msgDatas = msgDatas;
		notifyDataSetChanged();
	}
	
	//设置选中与非选中图片
	public void setImgModify(int position,boolean isSelect){
		// Takes a list position, the same index getView uses, not a message index.
		deleteIds.set(position, isSelect);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		int type = getItemViewType(position);
		if(type ==TYPE_TITLE){
			// The header is inflated fresh each time and kept invisible as spacing above the first
			// message.
			contentView = mInflater.inflate(R.layout.circum_title_view, null);
			contentView.setVisibility(View.INVISIBLE);
		}else {
			if(contentView==null){
				contentView = mInflater.inflate(R.layout.msg_item, null);
			}
			ImageView imgModify = (ImageView) contentView.findViewById(R.id.imgModify);
			TextView txtTime = (TextView) contentView.findViewById(R.id.txtTime);
			ImageView imgState = (ImageView) contentView.findViewById(R.id.imgState);
			TextView txtTitle = (TextView) contentView.findViewById(R.id.txtTitle);
			TextView txtContent = (TextView) contentView.findViewById(R.id.txtContent);
			
			txtContent.setText(msgDatas.get(position-1).getContent());
			txtTitle.setText(msgDatas.get(position-1).getTitle());
			// Shows only the part before the first space, so a "day time" value shows just the
			// day.
			txtTime.setText(msgDatas.get(position-1).getSendTime().split(" ")[0]);
			if(isEdit){
				imgModify.setVisibility(View.VISIBLE);
			}else{
				imgModify.setVisibility(View.GONE);
			}
			
			// Read messages (read == 1) are drawn in grey and hide the unread indicator; unread
			// ones use black for the title and a darker grey for the rest.
			if(msgDatas.get(position-1).getRead()==1){
				imgState.setVisibility(View.GONE);
				txtTitle.setTextColor(0xff808080);
				txtContent.setTextColor(0xff808080);
				txtTime.setTextColor(0xff808080);
			}else{
				imgState.setVisibility(View.VISIBLE);
				txtTitle.setTextColor(0xff000000);
				txtContent.setTextColor(0xff6b6b6b);
				txtTime.setTextColor(0xff6b6b6b);
			}
			if(isEdit){
				// Indexed by list position, so deleteIds must have at least getCount() entries
				// whenever edit mode is on.
				if(deleteIds.get(position)){
					imgModify.setBackgroundResource(R.drawable.msg_select);
				}else{
					imgModify.setBackgroundResource(R.drawable.msg_unselect);
				}
			}
		}
		return contentView;
	}

}
