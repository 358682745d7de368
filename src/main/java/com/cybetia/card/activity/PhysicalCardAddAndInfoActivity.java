/*
 * Shows one physical card, either as a blank form to create it or as a detail view that can switch
 * into an edit form, and sends make, update, delete and unbind requests through
 * BusinessCardService. The intent extras choose the starting mode and the electronic card rule the
 * card may be bound to. The shared phyCard object carries the current values between the form, the
 * server calls and the local PhyCardDBHelp table. Results arrive in onDataFinish or onDataError,
 * which update the local table and post a message to the handler, which dismisses the progress
 * window and changes the screen. Card images come from the camera or the gallery, pass through a
 * crop step, and are kept on phyCard with their file names.
 */
package com.cybetia.card.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.service.BusinessCardService;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.Constant;
import com.cybetia.card.util.DBHelp;
import com.cybetia.card.util.PhyCardDBHelp;
import com.cybetia.card.util.WindowProgress;
import com.cybetia.card.vo.BusinessDataList;
import com.cybetia.card.vo.CardRuleData;
import com.cybetia.card.vo.PhysicalCard;
import com.cybetia.card.vo.UserData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <dl>
 * <dt>PhysicalCardAddAndInfoActivity.class</dt>
 * <dd>Description:实体卡添加 和查看页面</dd>
 * </dl>
 */
public class PhysicalCardAddAndInfoActivity extends BusinessActivity implements
		View.OnClickListener {

	/**
	 * Set to this activity in initView and used by the dialogs and toasts, including inside the
	 * anonymous listeners.
	 */
	private Context context;

	/** 图片名称 */
	private String imageName;

	/** 按钮标示 */
	private int buttonTag;
	/** 标题 */
	private TextView txtTitle;

	/** 返回按钮 */
	private ImageButton btnBack;

	/** 编辑按钮 */
	private Button btnEdit;

	/** 撤销按钮 */
	private Button btnCancel;

	/** 编辑 */
	private RelativeLayout layEdit;
	/** 阅读 */
	private RelativeLayout layRead;

	/** 编辑和撤销按钮容器 */
	private LinearLayout layBottomMenu;

	/** 正面 */
	private ImageView imgFront;
	/**
	 * imgFrontModify and imgBackModify open the same front and back picker as imgFront and imgBack
	 * in onClick, while imgFront2 and imgBack2 show the saved images in the read layout.
	 */
	private ImageView imgFrontModify;
	private ImageView imgFront2;
	/** 反面 */
	private ImageView imgBack;
	private ImageView imgBackModify;
	private ImageView imgBack2;

	/** 名称 */
	private EditText edtName;
	/**
	 * Read-only counterparts of the three edit fields, filled from phyCard by ToReadStatus.
	 */
	private TextView txtName;
	/** 号码 */
	private EditText edtNum;
	private TextView txtNum;
	/** 备注 */
	private EditText edtRemark;
	private TextView txtRemark;

	/**
	 * Shows the bound electronic card's name. It is visible only when phyCard has a non-zero card
	 * rule id, and clicking it opens the rule's detail or closes this screen.
	 */
	private TextView txtECardName;

	/** 重新制作按钮 */
	private Button btnReBind;
	/** 解除绑定按钮 */
	private Button btnBreakBind;
	/**
	 * 是否是修改（点击修改进入的修改页面(true)，	点击主界面添加按钮进入的添加页面 (false)）
	 */
	private boolean isModify = false;

	/**
	 * true from the isEdit extra opens the empty add form; false loads an existing card by the id
	 * extra and shows it read-only.
	 */
	private boolean isEdit = false;

	/**
	 * makeAndBind makes Save create the card and bind it to the rid, eCardId and eCardNum rule in
	 * one call. Either flag also shows the remake button and makes a finished plain unbind close
	 * the screen.
	 */
	private boolean makeAndBind = false;
	private boolean detailToDetail = false;

	/**
	 * Sends the server requests, whose results come back through onDataFinish and onDataError.
	 */
	private BusinessCardService cardSer;

	/**
	 * Shown after each server request and dismissed by the handler on any message; its state also
	 * gates onClick.
	 */
	private WindowProgress windowProgress;

	/**
	 * Rule id, electronic card id and number from the intent extras; rid stays 0 when no extras
	 * are given.
	 */
	private int rid;

	private int eCardId;

	private String eCardNum;

	/** 标签判断重新制作标签 */
	private int btnTag;

	/** 实体卡 */
	private PhysicalCard phyCard;

	/** 实体卡数据库接口 */
	private PhyCardDBHelp phyCardDBHelp;

	/**
	 * 辅助Handler，用于更新UI和显示提示信息
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message first dismisses the progress window, so success and failure both end
			// the wait.
			super.handleMessage(msg);
			if (windowProgress != null) {
				windowProgress.dismissProgress();
			}
			switch (msg.what) {
			// Unbind, delete and update failures toast a fixed message; only the make failure
			// shows msg.obj instead when it is non-null.
			case ERROR_PHYSICALCARD_SOLUTION:
				String error_break_bind_physical_card_msg = "解除绑定失败！请重试...";
				if (msg.obj != null) {
					String errorMsg = (String) msg.obj;
				}
				CommonUtil.toast(context,error_break_bind_physical_card_msg);
				break;

			case ERROR_PHYSICALCARD_DELETE:
				String error_delete_physical_card_msg = "删除失败！请重试...";
				if (msg.obj != null) {
					String errorMsg = (String) msg.obj;
				}
				CommonUtil.toast(context,error_delete_physical_card_msg);
				break;

			case ERROR_PHYSICALCARD_UPDATE:
				String error_update_physical_card_msg = "修改失败！请重试...";
				if (msg.obj != null) {
					String errorMsg = (String) msg.obj;
				}
				CommonUtil.toast(context,error_update_physical_card_msg);
				break;

			case ERROR_PHYSICALCARD_MAKE:
				String error_make_physical_card_msg = "实物卡制作失败！请重试...";
				if (msg.obj != null) {
					error_make_physical_card_msg = (String) msg.obj;
				}
				CommonUtil.toast(context,error_make_physical_card_msg);
				break;

			case DONE_PHYSICALCARD_MAKE:// 制作完成
				ToReadStatus();
				break;

			case DONE_PHYSICALCARD_UPDATE:// 修改完成
				// Clearing isModify before ToReadStatus ends the edit, so a later Cancel closes
				// the screen instead of reloading the card.
				isModify = false;
				ToReadStatus();
				break;

			case DONE_PHYSICALCARD_DELETE:// 删除完成
				// onDataFinish has already removed the card from the local table before this
				// message arrives.
				finish();
				break;

			case DONE_PHYSICALCARD_SOLUTION:// 解除绑定完成
				// This is the second step of a remake. The old card is now unbound, so this call
				// makes and binds the card using the name and number Save copied into phyCard, the
				// remark still in the field, and the intent's rid, eCardId and eCardNum. Its
				// DONE_PHYSICALCARD_MAKE then returns the screen to read mode.
				if (btnTag == R.id.btnReBind) {
					cardSer.makeAndBindPhysicalCard(UserData.getUser(), phyCard
							.getpCardName(), phyCard.getpCardNum(), edtRemark
							.getText().toString().trim(), rid, eCardId,
							eCardNum);
					windowProgress.showProgress();
				} else {
					// A plain unbind hides the rule name and redisplays the card. When the screen
					// was opened for a bound card (detailToDetail or makeAndBind), it closes
					// instead.
					txtECardName.setVisibility(View.GONE);
					ToReadStatus();
					if (detailToDetail || makeAndBind) {
						finish();
					}
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// findid must run before initView, because initView changes the visibility of views that
		// findid looks up.
		setContentView(R.layout.physicalcard_add);
		findid();
		initView();
	}

	private void initView() {
		context = this;
		cardSer = new BusinessCardService(this);
		phyCardDBHelp = new PhyCardDBHelp(this);
		windowProgress = new WindowProgress(this);
		// Image names start as empty strings because creatDialog compares them with equals, and
		// its Delete option shows only when a name is set.
		phyCard = new PhysicalCard();
		phyCard.setFrontImageName("");
		phyCard.setBackImageName("");
		// Extras are read only when the intent carries any; otherwise the flags stay false and rid
		// stays 0.
		if (getIntent().getExtras() != null) {
			isEdit = getIntent().getBooleanExtra("isEdit", false);
			makeAndBind = getIntent().getBooleanExtra("makeAndBind", false);
			detailToDetail = getIntent().getBooleanExtra("detailToDetail",
					false);
			if (detailToDetail || makeAndBind) {
				btnReBind.setVisibility(View.VISIBLE);
			}
			rid = getIntent().getExtras().getInt("rid");
			eCardId = getIntent().getExtras().getInt("eCardId");
			eCardNum = getIntent().getExtras().getString("eCardNum");
			phyCard.setCardRuleId(rid);
			phyCard.seteCardNum(eCardNum);
		}
		if (isEdit) {// 新建 并且输入名称 图片
			setAddImageTag();
			layEdit.setVisibility(View.VISIBLE);
			txtTitle.setText("添加实物卡");
		} else {// 查看详情
			// Read mode replaces the blank card with the stored one; the id defaults to 0 when the
			// extra is absent.
			phyCard = phyCardDBHelp.getPhyCardById(getIntent().getIntExtra(
					"id", 0));
			ToReadStatus();
		}
	}

	/**
	 * 设置添加的时候的背面和正面
	 */
	private void setAddImageTag() {
		// Shows the placeholder front and back backgrounds for a card that has no photo yet.
		imgFront.setImageBitmap(CommonUtil.convert2Cornner(CommonUtil
				.drawableToBitmap(getResources()
						.getDrawable(R.drawable.phy_front_bg)), 10));
		imgBack.setImageBitmap(CommonUtil.convert2Cornner(CommonUtil
				.drawableToBitmap(getResources()
						.getDrawable(R.drawable.phy_back_bg)), 10));
	}

	// 弹出Dlg选择
	@Override
	public void onClick(View v) {
		// Clicks are handled only while windowProgress.getState() returns 0; in any other state
		// they are ignored.
		if (windowProgress.getState() == 0) {
			// Reset on each click. Only the image cases set it, and creatDialog and the crop
			// result read it to know which side to change.
			buttonTag = 0;
			switch (v.getId()) {
			case R.id.imgFront:
			case R.id.imgFrontModify:
				buttonTag = R.id.imgFront;
				creatDialog();
				break;
			case R.id.imgBack:
			case R.id.imgBackModify:
				buttonTag = R.id.imgBack;
				creatDialog();
				break;
			case R.id.btnBack:
				setResult(Constant.RESULT_CODE_FROM_PHYADD);
				finish();
				break;
			case R.id.btnSave:
				// 判断网络
				String name = edtName.getText().toString().trim();
				String num = edtNum.getText().toString().trim();
				// Name and number are both required; the remark may be empty.
				if (name.equals("")) {
					CommonUtil.toast(this, "请输入卡名称...");
				} else if (num.equals("")) {
					CommonUtil.toast(this, "请输入卡号...");
				} else {
					// Each Save request needs a connection. Without one, only the settings prompt
					// is shown and phyCard is left unchanged.
					if (CommonUtil.haveInternet(context)) {
						phyCard.setpCardName(name);
						phyCard.setpCardNum(num);
						phyCard.setRemarks(edtRemark.getText().toString()
								.trim());
						if (isModify) {// 修改
							// 将view中的原图先删掉，主要是解决设置相同图片路径失败的问题
							imgFrontModify.setImageBitmap(null);
							imgBackModify.setImageBitmap(null);
							// Compares against the stored copy by server id. When only the images
							// changed, the card is saved locally without a server call and the
							// view returns to read mode at once.
							PhysicalCard dbCard = phyCardDBHelp
									.getPhyCardBypid(phyCard.getpCardId());
							if (dbCard.getpCardName().equals(
									phyCard.getpCardName())
									&& dbCard.getpCardNum().equals(
											phyCard.getpCardNum())
									&& dbCard.getRemarks().equals(
											phyCard.getRemarks())) {// 名称 号码
																	// 备注没有改变
								phyCardDBHelp.updatePhysicalCardByLocal(phyCard);
								isModify = false;
								ToReadStatus();
							} else {
								// Text changes go to the server, and the local row is updated in
								// onDataFinish once the server reports success.
								cardSer.updatePhysicalCard(UserData.getUser(),
										phyCard.getpCardName(), phyCard
												.getpCardNum(), phyCard
												.getpCardId(), phyCard
												.getRemarks());
								windowProgress.showProgress();
							}
						}else {
							// After a remake was chosen, Save first unbinds the current card; the
							// handler then makes and binds the new card when the unbind completes.
							if (btnTag == R.id.btnReBind) {
								cardSer.solutionPhysicalCard(UserData.getUser(),
										phyCard.getpCardId());
	
							} else {
								// A plain add makes an unbound card, while makeAndBind makes the
								// card and binds it to the intent's rule in one request.
								if (!makeAndBind) {
									
									cardSer.makePhysicalCard(UserData.getUser(),
											name, num,
											edtRemark.getText().toString().trim());
								}else {
									cardSer.makeAndBindPhysicalCard(UserData.getUser(), name, num,
											edtRemark.getText().toString().trim() , rid, eCardId, eCardNum);
								}
							}
							windowProgress.showProgress();
						}
					} else {// 无网络 提示用户进行网络设置
						createNetworkAlertDialog();
					}
				}
				break;
				
			case R.id.btnEdit:
				// The tag starts at 0 from findid and toggles between 0 and 1 to show or hide the
				// bottom menu, swapping the button background to match.
				int tag = (Integer) btnEdit.getTag();
				btnEdit.getText().toString();
				if (tag == 0) {
					btnEdit.setTag(1);
					btnEdit.setBackgroundResource(R.drawable.bt_cancel_sel);
					layBottomMenu.setVisibility(View.VISIBLE);
				} else if (tag == 1) {
					btnEdit.setTag(0);
					btnEdit.setBackgroundResource(R.drawable.bt_edit_sel);
					layBottomMenu.setVisibility(View.GONE);
				}
				break;
			case R.id.btnModify: {
				// ImageView.setAlpha(int) takes 0 to 255, so 100 leaves both modify overlays
				// partly transparent.
				imgFrontModify.setImageBitmap(CommonUtil
						.convert2Cornner(CommonUtil
								.drawableToBitmap(getResources().getDrawable(
										R.drawable.phy_front_modify)), 10));
				imgFrontModify.setAlpha(100);
				imgBackModify.setImageBitmap(CommonUtil
						.convert2Cornner(CommonUtil
								.drawableToBitmap(getResources().getDrawable(
										R.drawable.phy_front_modify)), 10));
				imgBackModify.setAlpha(100);
				isModify = true;
				ToModifyStatus();
				break;
			}
			case R.id.btnCancel: {
				// Outside modify mode Cancel closes the screen. In modify mode it reloads the card
				// by row id to drop unsaved changes and returns to read mode.
				if (!isModify) {
					finish();
				} else {
					if (phyCard.getId() != 0) {
						phyCard = phyCardDBHelp.getPhyCardById(phyCard.getId());
					}
					isModify = false;
					ToReadStatus();
				}
				break;
			}
			case R.id.btnDelete: {
				// Deletion asks for confirmation first; the server result then removes the local
				// row in onDataFinish, and the handler closes the screen.
				CommonUtil.showChooiceDialog(context, null, "确定删除本实物卡？",
						"确定", "取消", null,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								if (CommonUtil.haveInternet(context)) {// 有网络
									cardSer.DeletePhysicalCard(
											UserData.getUser(), phyCard
													.getpCardId());
									windowProgress.showProgress();
								} else {// 无网络 提示用户进行网络设置
									createNetworkAlertDialog();
									return;
								}
							}
							
						}, null);
				break;
			}
			case R.id.txtECardName: {
				// With rid 0 (no rid extra), the name opens the rule's detail page with its bind
				// button hidden; otherwise the screen just closes.
				if (rid == 0) {// 获取电子卡规则
					// dbCardRuleData is set only when getEcardName had to fall back to the
					// database, meaning the rule was not found by name in CARD_RULES_EXIST. In
					// that case the rule name and city code are shown instead of opening the
					// detail page.
					if (dbCardRuleData == null) {
						Intent intent = new Intent(PhysicalCardAddAndInfoActivity.this,
								BusinessCardDetailActivity.class);
						intent.putExtra("CardId", phyCard.getCardRuleId());// 电子卡规则id
						intent.putExtra("toHidePhy", true);// 隐藏绑定实体卡按钮
						startActivity(intent);
					} else {// 电子卡不在当前城市，不能查看详情
						CommonUtil.toast(context, dbCardRuleData.getName() + "("
								+ dbCardRuleData.getCityCode() + ")不在当前城市，无法查看!");
					}
				} else {
					finish();
				}
				break;
			}
			case R.id.btnBreakBind: {// 解除绑定
				CommonUtil.showChooiceDialog(context, null, "确定解除绑定本实物卡？",
						"确定", "取消", null, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								if (CommonUtil.haveInternet(context)) {// 有网络
									cardSer.solutionPhysicalCard(
											UserData.getUser(), phyCard
													.getpCardId());
									windowProgress.showProgress();
								} else {// 无网络 提示用户进行网络设置
									createNetworkAlertDialog();
									return;
								}
							}

						}, null);
				break;
			}
			case R.id.btnReBind: {// 重新制作
				// The positive choice clears phyCard but keeps its server id, which the later Save
				// needs to unbind the old card, and turns the screen into an add form. The
				// negative choice passes rid to the card list so an existing card can be picked,
				// then closes this screen.
				CommonUtil.showChooiceDialog(context, null, "请选择",
						"重新制作", "从已有卡挑选", null,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								btnTag = R.id.btnReBind;
								phyCard.setpCardName("");
								phyCard.setpCardNum("");
								phyCard.setRemarks("");
								phyCard.setFrontImageName("");
								phyCard.setBackImageName("");
								// setAddImageTag and the title run after ToModifyStatus because it
								// sets the images from the now empty names and writes the modify
								// title.
								ToModifyStatus();
								setAddImageTag();
								txtTitle.setText("添加实物卡");
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(context,
										BusinessPhysicalCardActivity.class);
								intent.putExtra("toBind", true);
								intent.putExtra("reChoiceToBind", true);
								intent.putExtra("rid", rid);
								startActivity(intent);
								finish();
							}
						});
				break;
			}
			}
		}
	}

	/**
	 * 转换到修改状态
	 */
	private void ToModifyStatus() {
		// Copies phyCard into the edit fields and images; an image whose file is missing shows as
		// null. The Edit and Back buttons are hidden while editing.
		edtName.setText(phyCard.getpCardName());
		edtNum.setText(phyCard.getpCardNum());
		edtRemark.setText(phyCard.getRemarks());
		imgFront.setImageBitmap(getImageFromPathByName(phyCard
				.getFrontImageName()));
		imgBack.setImageBitmap(getImageFromPathByName(phyCard
				.getBackImageName()));
		txtTitle.setText("修改实物卡");
		layEdit.setVisibility(View.VISIBLE);
		layRead.setVisibility(View.GONE);
		btnEdit.setVisibility(View.GONE);
		btnBack.setVisibility(View.GONE);
	}

	/**
	 * 转换到只读状态
	 */
	private void ToReadStatus() {
		// Hides the keyboard and redisplays everything from phyCard, so callers must update
		// phyCard before calling this.
		CommonUtil.hideSoftInputFromWindow(this, edtName);
		txtName.setText(phyCard.getpCardName());
		txtNum.setText(phyCard.getpCardNum());
		txtRemark.setText(phyCard.getRemarks());
		imgFront2.setImageBitmap(getImageFromPathByName(phyCard
				.getFrontImageName()));
		imgBack2.setImageBitmap(getImageFromPathByName(phyCard
				.getBackImageName()));

		// A card rule id of 0 means unbound, so unbind, remake and the rule name are hidden. A
		// bound card shows unbind and its rule name, while remake keeps the visibility initView
		// gave it.
		if (phyCard.getCardRuleId() != 0) {
			btnBreakBind.setVisibility(View.VISIBLE);
			txtECardName.setVisibility(View.VISIBLE);
			txtECardName.setText(getEcardName());
		} else {
			btnBreakBind.setVisibility(View.GONE);
			btnReBind.setVisibility(View.GONE);
			txtECardName.setVisibility(View.GONE);
		}
		txtTitle.setText("实物卡详情");
		btnEdit.setBackgroundResource(R.drawable.bt_edit_sel);
		// Resets the Edit toggle to 0 with the menu hidden, the state that onKeyDown and btnEdit
		// expect.
		btnEdit.setTag(0);
		layEdit.setVisibility(View.GONE);
		layRead.setVisibility(View.VISIBLE);
		btnEdit.setVisibility(View.VISIBLE);
		layBottomMenu.setVisibility(View.GONE);
		btnBack.setVisibility(View.VISIBLE);
	}

	/**
	 * 用户提示是否设置网络
	 */
	private void createNetworkAlertDialog() {
		// The positive button opens the system wireless settings; cancel does nothing.
		CommonUtil.showChooiceDialog(context, "温馨提示", "此操作需要网络支持！当前无法连接到网络，是否进行网络设置？", "设置", "取消", null,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(
								Settings.ACTION_WIRELESS_SETTINGS));

					}
				}, null);
	}

	/**
	 * Filled by getEcardName only on a database lookup; it stays null while the name is found in
	 * memory.
	 */
	private CardRuleData dbCardRuleData;

	/**
	 * 取得绑定的电子卡名称，内存中没有时从数据库读取
	 */
	private String getEcardName() {
		String eCardName = "";
		// Looks in the in-memory CARD_RULES_EXIST list first. If no rule matches, or the match has
		// an empty name, the rule is read from the database instead.
		for (CardRuleData item : CardRuleData.CARD_RULES_EXIST) {
			if (item.getRid() == phyCard.getCardRuleId()) {
				eCardName = item.getName();
				break;
			}
		}
		if (eCardName.equals("")) {
			DBHelp dbHelp = DBHelp.getDBHelper(this);
			dbCardRuleData = dbHelp.readSingleCardFromDB(phyCard
					.getCardRuleId());
			eCardName = dbCardRuleData.getName();
		}
		return eCardName;
	}

	/**
	 * 根据图片名字从手机取得图片
	 */
	private Bitmap getImageFromPathByName(String name) {
		// Images are stored under PHY_IMAGE_PATH by name; a missing file gives null, which clears
		// the ImageView.
		String path = BusinessStatic.PHY_IMAGE_PATH + "/" + name;
		File file = new File(path);
		Bitmap image = null;
		if (file.exists()) {
			image = BitmapFactory.decodeFile(path);
		}
		return image;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open bottom menu and resets the Edit toggle; only when the menu is
		// hidden does it fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& layBottomMenu.getVisibility() == View.VISIBLE) {
			layBottomMenu.setVisibility(View.GONE);
			btnEdit.setBackgroundResource(R.drawable.bt_edit_sel);
			btnEdit.setTag(0);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// 弹出照片、删除选择对话框
	private void creatDialog() {

		// Builds the dialog from the three-button layout; the side it acts on comes from the
		// buttonTag set in onClick.
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_threebutton, null);
		final Dialog dialog = CommonUtil.showChooiceDialog(context, null, null,
				null, null, view, null, null);
		view.findViewById(R.id.btnTake).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The camera writes to a new external storage file named pcard plus a
						// yyyyMMddHHmmss stamp and .png, so it is tried only when storage is
						// mounted. Otherwise the tap only logs, and the dialog stays open.
						String state = Environment.getExternalStorageState();
						if (state.equals(Environment.MEDIA_MOUNTED)) {
							Intent intent = new Intent(
									"android.media.action.IMAGE_CAPTURE");
							Date date = new Date();
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyyMMddHHmmss");
							imageName = "pcard" + sdf.format(date) + ".png";
							File out = new File(Environment
									.getExternalStorageDirectory()
									+ "/"
									+ imageName);
							Uri uri = Uri.fromFile(out);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
							// Request code 0 is the camera, 1 the gallery pick and 2 the crop;
							// onActivityResult chains 0 and 1 into 2.
							startActivityForResult(intent, 0);

							dialog.dismiss();
						} else {
							Log.v("TestFile",
									"SD card is not avaiable/writeable right now.");
						}
					}
				});
		view.findViewById(R.id.btnChoice).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(intent, 1);
						dialog.dismiss();
					}
				});
		Button btnDelete = (Button) view.findViewById(R.id.btnDelete);
		// Delete is offered only for a side that already has an image name.
		if (buttonTag == R.id.imgFront) {
			if (phyCard.getFrontImageName().equals("")) {
				btnDelete.setVisibility(View.GONE);
			} else {
				btnDelete.setVisibility(View.VISIBLE);
			}
		} else if (buttonTag == R.id.imgBack) {
			if (phyCard.getBackImageName().equals("")) {
				btnDelete.setVisibility(View.GONE);
			} else {
				btnDelete.setVisibility(View.VISIBLE);
			}
		}
		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In modify mode the cleared side shows nothing; in the add form it falls back to
				// the placeholder background.
				if (buttonTag == R.id.imgFront) {
					phyCard.setFrontImageName("");
					phyCard.setFrontImage(null);
					if (isModify) {
						imgFront.setImageBitmap(null);
					} else {
						imgFront.setImageBitmap(CommonUtil
								.convert2Cornner(
										CommonUtil
										.drawableToBitmap(getResources()
												.getDrawable(
														
														R.drawable.phy_front_bg)),
										10));
					}
				} else if (buttonTag == R.id.imgBack) {
					phyCard.setBackImageName("");
					phyCard.setBackImage(null);
					if (isModify) {
						imgBack.setImageBitmap(null);
					} else {
						imgBack.setImageBitmap(CommonUtil
										.convert2Cornner(
										CommonUtil
												.drawableToBitmap(getResources()
														.getDrawable(
																
																R.drawable.phy_back_bg)),
												10));
					}
				}

				dialog.dismiss();
			}
		});

	}

	public void startPhotoZoom(Uri uri) {
		// Asks a crop activity for a 56:33 crop scaled to 280 by 165 pixels, which is 5 times each
		// ratio term, returned as a bitmap in the result data under request code 2.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 56);
		intent.putExtra("aspectY", 33);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 280);
		intent.putExtra("outputY", 165);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 0 && resultCode == RESULT_OK) {
			// The crop is started on the camera file path only when a photo was taken.
			File temp = new File(Environment.getExternalStorageDirectory()
					+ "/" + imageName);
			Uri uri = Uri.fromFile(temp);
			startPhotoZoom(uri);
		} else if (requestCode == 1) {
			if (intent != null) {
				Date date = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				imageName = "pcard" + sdf.format(date) + ".png";
				Uri uri = intent.getData();
				startPhotoZoom(uri);
			}
		} else if (requestCode == 2) {
			if (intent != null) {
				// The cropped bitmap from the data extra is rounded by convert2Cornner, then
				// stored on phyCard with imageName for the side in buttonTag and shown.
				Bitmap photo = (Bitmap) intent.getExtras().get("data");
				Bitmap image = CommonUtil.convert2Cornner(photo, 10);
				if (buttonTag == R.id.imgFront) {
					phyCard.setFrontImageName(imageName);
					phyCard.setFrontImage(image);
					imgFront.setImageBitmap(image);
				} else if (buttonTag == R.id.imgBack) {
					phyCard.setBackImageName(imageName);
					phyCard.setBackImage(image);
					imgBack.setImageBitmap(image);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onDataError(int errorType, String error, Bundle extra) {
		// Forwards the error to the handler with the error type as what and the server text, if
		// any, as obj.
		Message msg = new Message();
		if (error != null) {
			msg.obj = error;
		}
		msg.what = errorType;
		handler.sendMessage(msg);

	}

	@Override
	public void onDataFinish(int dataType, BusinessDataList data, Bundle extra) {
		// The local table is changed here before the handler updates the screen. A make stores the
		// server pid with the user id and the intent's rule binding.
		if (dataType == DONE_PHYSICALCARD_MAKE) {// 制作
			phyCard.setpCardId(extra.getInt("pid"));
			phyCard.setUserId(UserData.getUser().getId());
			phyCard.setCardRuleId(rid);
			phyCard.seteCardNum(eCardNum);
			phyCardDBHelp.insert(phyCard);
		} else if (dataType == DONE_PHYSICALCARD_UPDATE) {// 修改
			phyCardDBHelp.updateCard(phyCard);
		} else if (dataType == DONE_PHYSICALCARD_DELETE) {// 删除
			phyCardDBHelp.deleteCard(phyCard);
		} else if (dataType == DONE_PHYSICALCARD_SOLUTION) {// 解除绑定
			// Unbind clears the rule binding on phyCard and in its local row, so ToReadStatus then
			// treats the card as unbound.
			phyCard.seteCardNum(null);
			phyCard.setCardRuleId(0);
			phyCardDBHelp.bindToUpdateCard(phyCard);
		}
		// The data type doubles as the handler message code, so each DONE_ type reaches its
		// matching handler case.
		handler.sendEmptyMessage(dataType);
	}

	private void findid() {

		imgBack = (ImageView) findViewById(R.id.imgBack);
		layEdit = (RelativeLayout) findViewById(R.id.layEdit);
		layRead = (RelativeLayout) findViewById(R.id.layRead);
		btnEdit = (Button) findViewById(R.id.btnEdit);
		// The Edit toggle starts at 0 because onClick casts this tag to Integer.
		btnEdit.setTag(0);
		layBottomMenu = (LinearLayout) findViewById(R.id.layBottomMenu);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		edtName = (EditText) findViewById(R.id.edtName);
		edtNum = (EditText) findViewById(R.id.edtNum);
		edtRemark = (EditText) findViewById(R.id.edtRemark);
		txtName = (TextView) findViewById(R.id.txtName);
		txtNum = (TextView) findViewById(R.id.txtNum);
		txtRemark = (TextView) findViewById(R.id.txtRemark);
		txtECardName = (TextView) findViewById(R.id.txtECardName);
		edtName = (EditText) findViewById(R.id.edtName);
		edtNum = (EditText) findViewById(R.id.edtNum);
		edtRemark = (EditText) findViewById(R.id.edtRemark);
		txtName = (TextView) findViewById(R.id.txtName);
		txtNum = (TextView) findViewById(R.id.txtNum);
		txtRemark = (TextView) findViewById(R.id.txtRemark);
		txtECardName = (TextView) findViewById(R.id.txtECardName);
		btnReBind = (Button) findViewById(R.id.btnReBind);
		imgFront = (ImageView) findViewById(R.id.imgFront);
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		imgFrontModify = (ImageView) findViewById(R.id.imgFrontModify);
		imgBackModify = (ImageView) findViewById(R.id.imgBackModify);
		imgFront2 = (ImageView) findViewById(R.id.imgFront2);
		imgBack2 = (ImageView) findViewById(R.id.imgBack2);

		btnReBind = (Button) findViewById(R.id.btnReBind);
		btnBreakBind = (Button) findViewById(R.id.btnBreakBind);

		// The views below all route to onClick, which dispatches on the view id.
		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnModify).setOnClickListener(this);
		findViewById(R.id.btnDelete).setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		txtECardName.setOnClickListener(this);
		txtECardName.getPaint().setUnderlineText(true);
		btnBreakBind.setOnClickListener(this);
		imgFrontModify.setOnClickListener(this);
		imgBackModify.setOnClickListener(this);
		btnEdit.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		imgFront.setOnClickListener(this);
		imgBack.setOnClickListener(this);
		imgFront2.setOnClickListener(this);
		imgBack2.setOnClickListener(this);
		btnReBind.setOnClickListener(this);
	}
}
