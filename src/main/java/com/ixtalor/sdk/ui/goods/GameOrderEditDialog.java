/*
 * Collects goods and game-role details in seven text boxes and, when confirm is tapped, turns them
 * into an OrderInfo that is handed to the SDK's goods payment call. initView binds each box by
 * resource name and stores it in a field. createGameOrder later reads those fields, so it only
 * works after the view has been built. The payment outcome is only logged and is not returned to
 * the caller.
 */
package com.ixtalor.sdk.ui.goods;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.OrderInfo;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.factory.PaymentFactory;

/**
 * 生成游戏订单
 */

public class GameOrderEditDialog extends BaseDialogFragment {

  // 商品名称 Goods name
  private EditText goodsNameEdit;
  // 商品描述 Product Description
  private EditText goodsDescriptionEdit;
  // 商品价格 Product price
  private EditText goodsPriceEdit;
  // 区服ID Service ID of the region
  private EditText serviceIdEdit;
  // 区服名称 Service name
  private EditText serviceNameEdit;
  // 玩家ID Player ID
  private EditText roleIdEdit;
  // 玩家名称 Player Name
  private EditText roleNameEdit;

  /**
   * Returns null for a null activity. Otherwise it returns whatever showDialog gives back after
   * showing a new instance on that activity's fragment manager.
   */
  public static GameOrderEditDialog show(Activity activity) {
    if (activity == null) {
      return null;
    }
    GameOrderEditDialog fragment = new GameOrderEditDialog();
    return fragment.showDialog(activity.getFragmentManager());
  }

  @Override
  protected String getLayoutResName() {
    return "xt_dialog_game_order_edit";
  }

  @Override
  protected void initView(View rootView) {
    // Closing only dismisses the dialog, and no order is created.
    findViewById(rootView, "game_order_edit_close").setOnClickListener(v -> dismissAllowingStateLoss());
    goodsNameEdit = findViewById(rootView, "game_order_edit_goods_name");
    goodsDescriptionEdit = findViewById(rootView, "game_order_edit_goods_description");
    goodsPriceEdit = findViewById(rootView, "game_order_edit_goods_price");
    serviceIdEdit = findViewById(rootView, "game_order_edit_service_id");
    serviceNameEdit = findViewById(rootView, "game_order_edit_service_name");
    roleIdEdit = findViewById(rootView, "game_order_edit_role_id");
    roleNameEdit = findViewById(rootView, "game_order_edit_role_name");
    TextView confirmView = findViewById(rootView, "game_order_edit_confirm");
    confirmView.setSelected(true);
    // The dialog is dismissed before the order is built. The text boxes are still held in fields,
    // so their contents can still be read after the dismiss.
    confirmView.setOnClickListener(v -> {
      dismissAllowingStateLoss();
      createGameOrder();
    });
  }

  private void createGameOrder() {
    // The price text goes through BigDecimalHelper.format and then becomes a double. Empty or
    // non-numeric text is handled inside that helper, not here.
    double productPrice = BigDecimalHelper.format(TextHelper.getEditText(goodsPriceEdit)).doubleValue();
    OrderInfo orderInfo = new OrderInfo();

    orderInfo.setProductName(TextHelper.getEditText(goodsNameEdit));
    orderInfo.setProductDesc(TextHelper.getEditText(goodsDescriptionEdit));
    orderInfo.setProductPrice(productPrice);

    // The CP number is the current time in milliseconds as a decimal string, for example
    // 1234567890123 becomes "1234567890123".
    orderInfo.setCpNumber(String.valueOf(System.currentTimeMillis()));
    orderInfo.setGameServerId(TextHelper.getEditText(serviceIdEdit));
    orderInfo.setGameServerName(TextHelper.getEditText(serviceNameEdit));
    orderInfo.setGameUserId(TextHelper.getEditText(roleIdEdit));
    orderInfo.setGameUserName(TextHelper.getEditText(roleNameEdit));

    // Only PAYMENT_SUCCESS is logged as a success. Every other result code is logged as a failure.
    XTApiManager.with(getActivity()).pay().goods(orderInfo, resultCode -> {
      LogUtil.e("支付回调：" + (resultCode == PaymentFactory.PAYMENT_SUCCESS ? "支付成功" : "支付失败"));
    });
  }

}
