package com.ss.union.sdk.pay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ss.union.gamecommon.util.ResourcesId;

/**
 *  description: 选择支付方式的支付对话框
 *  Offers a button for each way the order lists that this SDK can pay with (1, WeChat H5). A
 *  tap dismisses the dialog and hands the way to PayAccount.
 */
class PayWayDialog extends PayDialog {

    PayWayDialog(Activity activity, PayRequestData requestData, PayCallback payCallback) {
        super(activity, requestData, payCallback);
    }

    @Override
    protected int getLayoutResId() {
        return ResourcesId.inst().getId("layout", "pay_dialog_layout");
    }

    @Override
    protected int getTitleResId() {
        return ResourcesId.inst().getId("string", "pay_dialog_title");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View wechat = findViewById(ResourcesId.inst().getId("id", "pay_way_wechat"));
        if (requestData.getWays().contains(PayAccount.WAY_WX_H5)) {
            wechat.setVisibility(View.VISIBLE);
            wechat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(PayAccount.WAY_WX_H5);
                }
            });
        }
    }

    private void choose(int way) {
        dismiss();
        PayAccount.getInstance().payWithWay(requestData, way);
    }

    /**
     * Choosing the coupon in use again stops using it; any other choice becomes the only
     * selected coupon.
     */
    @Override
    public void onCouponSelected(int couponId) {
        PayRequestData.Coupon chosen = null;
        for (PayRequestData.Coupon coupon : requestData.coupons) {
            if (coupon.getId() == couponId) {
                coupon.setSelected(!coupon.selected);
                chosen = coupon;
            } else {
                coupon.setSelected(false);
            }
        }
        if (chosen != null) {
            applyCoupon(chosen);
        }
    }
}
