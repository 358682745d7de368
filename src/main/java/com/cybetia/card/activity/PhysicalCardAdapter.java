/*
 * Adapts a list of PhysicalCard records for a list view. Each row shows the card name, and its
 * front image is read from a file under BusinessStatic.PHY_IMAGE_PATH, with a placeholder
 * background when none decodes. A bind tag appears for cards with a nonzero rule id, and a choice
 * mark appears in bind mode. The toBind, rid and isFirst flags are set by the owning screen and
 * only take effect on the next getView.
 */
package com.cybetia.card.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.vo.PhysicalCard;

import java.util.ArrayList;
import java.util.List;

/**
 * 实物卡列表Adapter
 *
 */
class PhysicalCardAdapter extends BaseAdapter {
        
        private LayoutInflater mInflater; 
        
        /**
         * Replaced by reference in the constructor and in updateData, not copied.
         */
        private List<PhysicalCard> cards = new ArrayList<PhysicalCard>();
        
        //是否进入到绑定界面
        private boolean toBind = false;
        //可选的卡片规则ID，仅在toBind为true时有效
        private int rid;
        /**
         * While true, a card whose rule id equals rid shows the chosen mark regardless of its own
         * choice flag.
         */
        private boolean isFirst = true;
        
         public PhysicalCardAdapter(Context context,List<PhysicalCard> cards) {
                mInflater = LayoutInflater.from(context);
                this.cards = cards;
         }
         
         /**
          * 设置是否进入到绑定界面
          */
         public void setToBind(boolean isToBind){
        	 this.toBind = isToBind;
         }
         
         /**
          * 可选取的卡片规则rid，仅在toBind为true时有效
          * @param rid
          */
         public void setRid(int rid){
        	 this.rid = rid;
         }
         
         public void setIsFirst(boolean isFirst){
        	 this.isFirst = isFirst;
         }
         
         /**
          * Does not notify the list view; rows redraw only after the caller calls
          * notifyDataSetChanged.
          */
         public void updateData(List<PhysicalCard> cards){
        	 this.cards = cards;
         }

        public int getCount() {
                return cards.size();
        }

        public Object getItem(int position) {
                return null;
        }

        public long getItemId(int pos) {
                // Returns the card's id, or 0 for a null list or a position past the end.
                return cards!=null&&cards.size()>pos?cards.get(pos).getId():0;
        }

        public View getView(int position, View view, ViewGroup parent) {
                // Each call inflates a new row and decodes the image file again; the recycled view
                // passed in is not used.
                View itemView = mInflater.inflate(R.layout.physicalcard_item, null);
                ImageView imgFront = (ImageView)itemView.findViewById(R.id.imgFront);
                TextView txtName = (TextView)itemView.findViewById(R.id.txtName);
                ImageView imgChoice = (ImageView)itemView.findViewById(R.id.imgChoice);
                LinearLayout layBindTag = (LinearLayout)itemView.findViewById(R.id.layBindTag);
                PhysicalCard card = cards.get(position);
                // A nonzero rule id means the card is bound, so the bind tag is shown.
                if(card.getCardRuleId()!=0){
                	layBindTag.setVisibility(View.VISIBLE);
                }else{
                	layBindTag.setVisibility(View.GONE);
                }
                if(toBind){
                	imgChoice.setVisibility(View.VISIBLE);
                	if(card.getIsChoice()){
                		imgChoice.setImageResource(R.drawable.phy_choice);
                	}else{
                		imgChoice.setImageResource(R.drawable.phy_unchoice);
                	}
                }else{
                	imgChoice.setVisibility(View.GONE);
                }
                // Example: with rid 5, a card with rule id 5 gets the chosen mark. The mark is
                // only visible when toBind made imgChoice visible above. rid defaults to 0, which
                // matches unbound cards until setRid is called.
                if(isFirst == true && card.getCardRuleId() == rid){
                	imgChoice.setImageResource(R.drawable.phy_choice);
                }
                // decodeFile returns null when the file is missing or not an image, which selects
                // the placeholder below.
                Bitmap image =  BitmapFactory.decodeFile(BusinessStatic.PHY_IMAGE_PATH+"/"+card.getFrontImageName());
                if(image==null){
                	imgFront.setBackgroundResource(R.drawable.card_b_bg);
                }else{
                 	imgFront.setImageBitmap(image);
                }
                txtName.setText(card.getpCardName());
                return itemView;
         }
}
