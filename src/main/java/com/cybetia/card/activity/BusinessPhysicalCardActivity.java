/*
 * Lists the current user's physical cards from the local PhyCardDBHelp store in a grid. In bind
 * mode it lets the user pick one card to attach to the electronic card identified by rid. The
 * confirm button starts bind or unbind requests on BusinessCardService, and their results come
 * back through onDataFinish and onDataError. Those callbacks update the local record and then post
 * the result code to the handler for the UI work. A bind that needs an earlier unbind is chained:
 * the unbind result clears the local binding, and the handler then sends the bind once the old
 * card's rule id reads zero.
 */
package com.cybetia.card.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.listener.BusinessDataListener;
import com.cybetia.card.service.BusinessCardService;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.DBHelp;
import com.cybetia.card.util.PhyCardDBHelp;
import com.cybetia.card.util.WindowProgress;
import com.cybetia.card.vo.BusinessDataList;
import com.cybetia.card.vo.CardRealData;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.PhysicalCard;
import com.cybetia.card.vo.UserData;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 卡包与实物卡绑定解绑选择界面
 */
public class BusinessPhysicalCardActivity extends BusinessActivity implements
        OnClickListener, BusinessDataListener {

    private TextView txtTitle;
    private ImageButton btnBack;
    private LinearLayout layBottom, layEmpty;
    private GridView gridView;
    /**
     * Shows the number of cards in the list and is refreshed on every onStart.
     */
    private TextView txtCount;
    private Context context;
    private PhysicalCardAdapter adapter;
    private List<PhysicalCard> physicalCards;
    /**
     * Card tapped in bind mode; it stays null until a tap, and the confirm button does nothing
     * while it is null. The callbacks later use it as the target of bind and unbind updates.
     */
    private PhysicalCard physicalCard;
    /**
     * Card already bound to rid, filled only by getPhysicalCard on the rebind paths. On the
     * first-bind path it stays null, which tells onDataFinish and the handler that an unbind
     * concerned the selected card.
     */
    private PhysicalCard prePhysicalCard;
    /**
     * Lets onStart skip the reload on its first call, because onCreate has just loaded the list.
     */
    private boolean isFirst = true;
    // 是否为选择绑定模式（显示底部布局）
    private boolean toBind = false;
    private WindowProgress windowProgress;
    private BusinessCardService cardSer;
    private PhyCardDBHelp dbHelp;
    // 绑定的电子卡信息
    private int eCardId = 0;
    private String eCardNum = null;
    /**
     * Rule id of the electronic card being bound, compared against each physical card's
     * cardRuleId, where 0 means the card is unbound; it is 0 when no extra supplies it.
     */
    private int rid;
    // 是否是已经绑定，重新选择绑定
    private boolean reChoiceToBind;
    /**
     * True while two unbinds are pending, first the selected card and then the previous one;
     * onDataFinish clears it after the first result.
     */
    private boolean twoSolution = false;

    /**
     * onCreate overwrites all three values from intent extras whenever the intent has any extras,
     * and a missing key then falls back to false or 0.
     */
    public void setValues(boolean toBind, boolean reChoiceToBind, int rid) {
        this.toBind = toBind;
        this.reChoiceToBind = reChoiceToBind;
        this.rid = rid;
    }

    /**
     * Created with the thread that constructs the activity, so the toasts, the finish call and the
     * follow-up bind run there. The message code is the data type or error type forwarded by the
     * listener callbacks.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes that match none of the three branches are ignored, so only this error code
            // gets a toast.
            if (msg.what == ERROR_PHYSICALCARD_BIND) { // 操作失败
                String toast = "绑定失败！请重试...";
                if (msg.obj != null) {
                    // A message from the service replaces the default failure text.
                    toast = (String) msg.obj;
                }
                CommonUtil.toast(context, toast);
                if (windowProgress != null) {
                    windowProgress.dismissProgress();
                }
            } else if (msg.what == DONE_PHYSICALCARD_BIND) { // 绑定完成
                if (windowProgress != null) {
                    windowProgress.dismissProgress();
                }
                finish();
            } else if (msg.what == DONE_PHYSICALCARD_SOLUTION) { // 解绑完成
                // Second step of a chain. First bind to a card bound elsewhere: prePhysicalCard is
                // null, so once the selected card is unbound it is bound to rid. Rebind with two
                // unbinds: the first result arrives while prePhysicalCard still holds rid, so no
                // bind is sent. The second arrives after onDataFinish has set that card to 0, so
                // the bind goes out and returns through onDataFinish as DONE_PHYSICALCARD_BIND.
                if (prePhysicalCard == null) {
                    cardSer.BindPhysicalCard(UserData.getUser(), rid,
                            eCardId, physicalCard.getpCardId(), eCardNum);
                } else if (prePhysicalCard.getCardRuleId() == 0) {
                    cardSer.BindPhysicalCard(UserData.getUser(), rid,
                            eCardId, physicalCard.getpCardId(), eCardNum);
                }
                if (windowProgress != null) {
                    windowProgress.dismissProgress();
                }
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.physicalcard);
        // Kept for the listeners, dialogs and intents, which need a Context outside this method.
        context = this;
        findId();
        txtTitle.setText("实物卡");
        dbHelp = new PhyCardDBHelp(this);
        cardSer = new BusinessCardService(this);
        windowProgress = new WindowProgress(context);
        // Extras take precedence over values given earlier through setValues.
        if (getIntent().getExtras() != null) {
            toBind = getIntent().getBooleanExtra("toBind", false);
            reChoiceToBind = getIntent().getBooleanExtra("reChoiceToBind",
                    false);
            rid = getIntent().getIntExtra("rid", 0);
        }
        physicalCards = new ArrayList<PhysicalCard>();
        physicalCards = dbHelp.getAllPhyCards(UserData.getUser().getId());
        adapter = new PhysicalCardAdapter(context, physicalCards);
        // The adapter gets the mode and rid so it can draw the cells for selection.
        adapter.setToBind(toBind);
        adapter.setRid(rid);
        gridView.setAdapter(adapter);
        // Bind mode shows the bottom bar holding the confirm and cancel buttons.
        if (toBind) {
            txtTitle.setText("选择实物卡");
            layBottom.setVisibility(View.VISIBLE);
        }
        // Shows the empty placeholder instead of the grid when the user has no physical cards.
        if (physicalCards.size() == 0) {
            layEmpty.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        } else {
            layEmpty.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        }
        gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long id) {
                // Single selection: every flag is cleared, then the tapped card is marked and kept
                // in physicalCard for the confirm button.
                if (toBind) { // 选择绑定
                    for (PhysicalCard item : physicalCards) {
                        item.setIsChoice(false);
                    }
                    physicalCard = physicalCards.get(position);
                    physicalCard.setIsChoice(true);
                    adapter.setIsFirst(false);
                    adapter.notifyDataSetChanged();
                } else {
                    // Outside bind mode a tap opens the card's detail screen with isEdit false,
                    // passing the adapter's item id as an int.
                    Intent intent = new Intent(context,
                            PhysicalCardAddAndInfoActivity.class);
                    intent.putExtra("isEdit", false);
                    intent.putExtra("id", (int) id);
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * Must run before any view field is used; it also registers this activity as the click handler
     * for the back, confirm, cancel and both add buttons.
     */
    private void findId() {
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        layBottom = (LinearLayout) findViewById(R.id.layBottom);
        gridView = (GridView) findViewById(R.id.cardGrid);
        txtCount = (TextView) findViewById(R.id.txtCount);
        layEmpty = (LinearLayout) findViewById(R.id.layEmpty);
        findViewById(R.id.btnSure).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        btnBack.setOnClickListener(this);
        findViewById(R.id.btnAdd).setOnClickListener(this);
        findViewById(R.id.btnAdd2).setOnClickListener(this);
    }

    /**
     * Later starts, for example on return from the add or detail screen, reload from the database
     * and switch between the grid and the empty placeholder.
     */
    public void onStart() {
        super.onStart();
        if (!isFirst) {
            physicalCards = dbHelp.getAllPhyCards(UserData.getUser().getId());
            adapter.updateData(physicalCards);
            adapter.notifyDataSetChanged();
            if (physicalCards.size() == 0) {
                layEmpty.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
            } else {
                layEmpty.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
            }
        }
        txtCount.setText(physicalCards.size() + "");
        isFirst = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (windowProgress != null) {
            windowProgress.dismissProgress();
        }
    }

    /**
     * @Title: getPhysicalCard
     * @Description: 获得绑定电子卡对应的实物卡
     */
    public void getPhysicalCard() {
        // Takes the first card whose cardRuleId equals rid. If none matches, prePhysicalCard keeps
        // its earlier value, which is null unless a prior call set it.
        for (PhysicalCard item : physicalCards) {
            if (item.getCardRuleId() == rid) {
                prePhysicalCard = item;
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // 进度窗口不存在时才响应点击
        if (windowProgress.getState() == 0) {
            switch (v.getId()) {
                case R.id.btnBack:
                case R.id.btnCancel:
                    finish();
                    break;
                case R.id.btnAdd:
                // The add screen is opened for a result with request code 1.
                case R.id.btnAdd2:
                    // 跳转到添加实物卡
                    Intent intent = new Intent(context,
                            PhysicalCardAddAndInfoActivity.class);
                    intent.putExtra("isEdit", true);
                    ((Activity) context).startActivityForResult(intent, 1);
                    break;
                case R.id.btnSure:
                    if (physicalCard != null) { // 实物卡不为空
                        CardRealData ownCard = null;
                        // 获得该电子卡
                        for (int i = 0; i < UserData.getUser().getOwnCards()
                                .size(); i++) {
                            ownCard = UserData.getUser().getOwnCards().get(i);
                            if (ownCard.getRid() == rid) {
                                break;
                            }
                        }
                        // eCardId and eCardNum are read by every bind call, both here and in the
                        // handler's chained bind.
                        if (ownCard != null) {
                            // 被绑定的电子卡Id和卡号
                            eCardId = ownCard.getId();
                            eCardNum = ownCard.getCardNO();
                        }
                        if (!reChoiceToBind) { // 初始绑定
                            // Example: the chosen card has cardRuleId 5 and rid is 7. A dialog
                            // asks whether to move it, and confirming unbinds it from 5 before
                            // binding it to 7.
                            if (physicalCard.getCardRuleId() != 0) { // 此实物卡已绑定电子卡
                                String cardName = null;
                                // The name is looked up in the cached rule list first and read
                                // from the database only when the cache has no entry.
                                for (CardRuleData item : CardRuleData.CARD_RULES_EXIST) {
                                    if (item.getRid() == physicalCard
                                            .getCardRuleId()) {
                                        cardName = item.getName();
                                        break;
                                    }
                                }
                                if (cardName == null) {
                                    DBHelp dbHelp = DBHelp
                                            .getDBHelper(context);
                                    CardRuleData dbCardRuleData = dbHelp.readSingleCardFromDB(physicalCard.getCardRuleId());
                                    cardName = dbCardRuleData.getName();
                                }
                                if (cardName != null) {
                                    // bindName stays empty when rid is not in the cached list, and
                                    // the dialog is still shown.
                                    String bindName = "";
                                    for (CardRuleData item : CardRuleData.CARD_RULES_EXIST) {
                                        if (item.getRid() == rid) {
                                            bindName = item.getName();
                                            break;
                                        }
                                    }
                                    CommonUtil
                                            .showChooiceDialog(
                                                    context,
                                                    "提示",
                                                    "此卡已和" + cardName
                                                            + "绑定，确定绑定到"
                                                            + bindName + "?",
                                                    "确定", "取消",
                                                    null,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) { // 解绑并绑定到新的
                                                            // Only the selected card is unbound here.
                                                            // prePhysicalCard is null on this path, so
                                                            // onDataFinish clears the selected card and the
                                                            // handler then binds it to rid.
                                                            if (CommonUtil
                                                                    .haveInternet(context)) {
                                                                cardSer.solutionPhysicalCard(
                                                                        UserData.getUser(),
                                                                        physicalCard
                                                                                .getpCardId());
                                                                windowProgress
                                                                        .showProgress();
                                                            } else {
                                                                createNetworkAlertDialog();
                                                            }
                                                        }
                                                    }, null);

                                }
                            } else { // 实物卡未绑定电子卡，选择之后直接绑定
                                // An unbound card is bound directly. The result updates the local
                                // record in onDataFinish, and the handler then finishes the
                                // screen.
                                if (CommonUtil.haveInternet(context)) {
                                    cardSer.BindPhysicalCard(
                                            UserData.getUser(), rid,
                                            eCardId,
                                            physicalCard.getpCardId(),
                                            eCardNum);
                                    windowProgress.showProgress();
                                } else {
                                    createNetworkAlertDialog();
                                }
                            }
                        } else { // 重新绑定
                            // Choosing the card that is already bound to rid only shows a toast
                            // and sends no request.
                            if (rid == physicalCard.getCardRuleId()) {
                                CommonUtil.toast(context, "已经与此实物卡绑定！");
                                return;
                            }
                            if (physicalCard.getCardRuleId() != 0) { // 此实物卡已绑定电子卡
                                String cardName = null;
                                // Only the cached list is searched here. When no name is found, no
                                // dialog appears and nothing is sent.
                                for (CardRuleData item : CardRuleData.CARD_RULES_EXIST) {
                                    if (item.getRid() == physicalCard
                                            .getCardRuleId()) {
                                        cardName = item.getName();
                                        break;
                                    }
                                }
                                if (cardName != null) {
                                    CommonUtil
                                            .showChooiceDialog(
                                                    context,
                                                    null,
                                                    "此卡已和" + cardName
                                                            + "绑定，确定绑定？",
                                                    "确定", "取消",
                                                    null,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) { // 先删除已有的，然后绑定到新的电子卡
                                                            // The previous card must be found before the
                                                            // requests, because the callbacks use
                                                            // prePhysicalCard to unbind it and to decide when to
                                                            // bind.
                                                            getPhysicalCard();
                                                            if (CommonUtil
                                                                    .haveInternet(context)) {
                                                                // 先解绑所选实物卡，再解绑原来的
                                                                cardSer.solutionPhysicalCard(
                                                                        UserData.getUser(),
                                                                        physicalCard
                                                                                .getpCardId());
                                                                // Marks the coming unbind result as the first of
                                                                // two, so onDataFinish goes on to unbind
                                                                // prePhysicalCard instead of ending the chain.
                                                                twoSolution = true;
                                                                windowProgress
                                                                        .showProgress();
                                                            } else {
                                                                createNetworkAlertDialog();
                                                            }
                                                        }
                                                    }, null);
                                }
                            } else { // 重新选择未绑定的，之前的已绑定的解绑，重新绑定
                                // The selected card is free, so only the card previously bound to
                                // rid is unbound. Once onDataFinish sets its rule id to 0, the
                                // handler binds the selected card.
                                getPhysicalCard();
                                if (CommonUtil.haveInternet(context)) {
                                    cardSer.solutionPhysicalCard(
                                            UserData.getUser(),
                                            prePhysicalCard.getpCardId());
                                    windowProgress.showProgress();
                                } else {
                                    createNetworkAlertDialog();
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Offers to open the system wireless settings when a request cannot be sent for lack of a
     * connection.
     */
    private void createNetworkAlertDialog() {
        CommonUtil
                .showChooiceDialog(
                        context,
                        "温馨提示",
                        "此操作需要网络支持！当前无法连接到网络，是否进行网络设置？",
                        "设置", "取消", null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                Intent intent = new Intent(
                                        Settings.ACTION_WIRELESS_SETTINGS);
                                context.startActivity(intent);
                            }
                        }, null);
    }

    /**
     * 实物卡列表变化后回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the grid only for request code 1013; the count and the empty placeholder are
        // left to onStart.
        if (requestCode == 1013) {
            physicalCards = dbHelp.getAllPhyCards(UserData.getUser().getId());
            adapter.updateData(physicalCards);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDataFinish(int dataType, BusinessDataList dataList,
                             Bundle extra) {
        super.onDataFinish(dataType, dataList, extra);
        // Mirrors a successful bind in the local record by writing rid and the electronic card
        // number onto the selected card.
        if (dataType == DONE_PHYSICALCARD_BIND) { // 绑定完成
            physicalCard.setCardRuleId(rid);
            physicalCard.seteCardNum(eCardNum);
            dbHelp.bindToUpdateCard(physicalCard);
        } else if (dataType == DONE_PHYSICALCARD_SOLUTION) { // 解绑完成
            // Single unbind: the selected card is cleared on the first-bind path and the previous
            // card on the rebind path, chosen by whether prePhysicalCard is null.
            if (!twoSolution) {
                if (prePhysicalCard == null) {
                    physicalCard.setCardRuleId(0);
                    physicalCard.seteCardNum(null);
                    dbHelp.bindToUpdateCard(physicalCard);
                } else {
                    prePhysicalCard.setCardRuleId(0);
                    prePhysicalCard.seteCardNum(null);
                    dbHelp.bindToUpdateCard(prePhysicalCard);
                }
            } else { // 所选实物卡已解绑，接着解绑原来的
                physicalCard.setCardRuleId(0);
                physicalCard.seteCardNum(null);
                dbHelp.bindToUpdateCard(physicalCard);
                twoSolution = false;
                cardSer.solutionPhysicalCard(UserData.getUser(),
                        prePhysicalCard.getpCardId());
            }
        }
        // Runs after the local updates, so the handler's check of prePhysicalCard's rule id sees
        // the cleared value.
        handler.sendEmptyMessage(dataType);
    }

    @Override
    public void onDataError(int errorType, String message, Bundle extra) {
        super.onDataError(errorType, message, extra);
        // The error code becomes the message code and any text goes in obj; without text, the
        // handler uses its default failure message.
        Message msg = new Message();
        if (message != null) {
            msg.obj = message;
        }
        msg.what = errorType;
        handler.sendMessage(msg);
    }
}
