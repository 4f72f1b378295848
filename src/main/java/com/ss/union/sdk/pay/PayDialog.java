/*
 * Abstract payment confirmation dialog: subclasses supply the layout and title resource, and
 * onCreate fills the commodity name, currency labels, coupon line, final price and consult
 * telephone from a PayRequestData. When coupons exist, the first one in the list is preselected
 * and applyCoupon recomputes the displayed price. Tapping the coupon row opens CouponListDialog
 * with this dialog as its selection callback. The close button and a back-key cancel both end in
 * PayCallback.onPayRequest with the same request data, so the caller continues the payment either
 * way. Views are looked up only in onCreate, so applyCoupon must not run before it.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.union.gamecommon.util.MathExtend;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.ToolUtils;
import com.ss.union.login.sdk.app.EventTracker;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 *  description: 支付对话框
 */
public abstract class PayDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener, CouponListDialog.CouponSelectListener {

    /**
     * Weak so the dialog does not pin the activity; it is checked for null before each callback.
     */
    WeakReference<Activity> activityRef;
    PayRequestData requestData;
    PayCallback payCallback;
    ImageView closeButton;
    TextView priceText;
    TextView confirmCurrencyText;
    private TextView priceValueText;
    private TextView originPriceText;
    private TextView couponPriceNameText;
    private TextView couponCurrencyText;
    /**
     * Records the coupon-row click and the coupon list window show events.
     */
    private EventTracker analytics = new EventTracker("SDK_GAME");
    /**
     * Empty here, so a selection from the coupon list changes nothing unless a subclass overrides
     * this.
     */
    @Override
    public void onCouponSelected(int couponId) {
    }

    private WeakReference<CouponListDialog> couponDialogRef;

    /**
     * Package-private, so only subclasses in this package create it; touch-outside dismissal is
     * off.
     */
    PayDialog(Activity activity, PayRequestData requestData, PayCallback payCallback) {
        super(activity, ResourcesId.inst().getId("style", "pay_dlg"));
        this.activityRef = new WeakReference<>(activity);
        this.requestData = requestData;
        this.payCallback = payCallback;
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * The layout must contain every id looked up in onCreate, or the later setText and listener
     * calls hit null views.
     */
    protected abstract int getLayoutResId();

    protected abstract int getTitleResId();

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        Log.e("AdsPayDialog", "onCancel: ");
        // Cancelling still requests payment, the same as the close button.
        if (payCallback != null && activityRef.get() != null) {
            payCallback.onPayRequest(activityRef.get(),requestData);
        }
    }

    @Override
    public void onClick(View v) {
        // Only closeButton uses this listener. dismiss, unlike cancel, does not fire onCancel, so
        // onPayRequest runs once.
        dismiss();
        if (payCallback != null && activityRef.get() != null) {
            payCallback.onPayRequest(activityRef.get(),requestData);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AdsPayDialog", "onCreate");
        // A missing request or callback leaves the dialog with no content view.
        if (requestData == null) {
            return;
        }
        if (payCallback == null) {
            return;
        }
        {

            this.setContentView(getLayoutResId());
            closeButton = (ImageView) findViewById(ResourcesId.inst().getId("id", "close"));
            TextView title = (TextView) findViewById(ResourcesId.inst().getId("id", "title"));
            TextView commodityName = (TextView) findViewById(ResourcesId.inst().getId("id", "commodity_name"));
            // priceText and priceValueText both resolve the commodity_price id, so they point to
            // the same view.
            priceText = (TextView) findViewById(ResourcesId.inst().getId("id", "commodity_price"));
            couponPriceNameText = (TextView) findViewById(ResourcesId.inst().getId("id", "coupon_price_name"));
            confirmCurrencyText = (TextView) findViewById(ResourcesId.inst().getId("id", "confirm_currency"));
            couponCurrencyText = (TextView) findViewById(ResourcesId.inst().getId("id", "coupon_currency"));
            originPriceText = (TextView) findViewById(ResourcesId.inst().getId("id", "commodity_price_origin"));
            priceValueText = (TextView) findViewById(ResourcesId.inst().getId("id", "commodity_price"));
            LinearLayout preferentialPriceView = (LinearLayout) findViewById(ResourcesId.inst().getId("id", "preferential_price_view"));
            title.setText(getTitleResId());
            commodityName.setText(!TextUtils.isEmpty(requestData.getTitle()) ? requestData.getTitle() : "");
            // Mode 1 and mode 2 pick their currency strings; parseOrderResponse sets mode 1, and
            // any other value blanks both labels.
            switch (requestData.getPayMode()) {
                case 1:
                    confirmCurrencyText.setText(ResourcesId.inst().getId("string", "pay_dialog_currency_confirm_rmb"));
                    couponCurrencyText.setText(ResourcesId.inst().getId("string", "pay_dialog_currency_rmb"));
                    break;
                case 2:
                    confirmCurrencyText.setText(ResourcesId.inst().getId("string", "pay_dialog_currency_confirm_us"));
                    couponCurrencyText.setText(ResourcesId.inst().getId("string", "pay_dialog_currency_us"));
                    break;
                default:
                    confirmCurrencyText.setText("");
                    couponCurrencyText.setText("");
                    break;
            }
            // No coupons: shows the literal 无可用, blanks the coupon currency, shows the total
            // rounded to two places and hides the original-price view.
            if (requestData.coupons.isEmpty()) {
                couponPriceNameText.setText("无可用");
                couponCurrencyText.setText("");
                priceValueText.setText(MathExtend.round(String.valueOf(requestData.getTotalFeeYuan()), 2));
                originPriceText.setVisibility(View.GONE);
            } else {
                // parseOrderResponse sorts coupons by money, largest first, so index 0 is the
                // biggest discount.
                PayRequestData.Coupon coupon = requestData.coupons.get(0);
                coupon.setSelected(true);
                applyCoupon(coupon);
            }
            closeButton.setOnClickListener(this);
            preferentialPriceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    analytics.trackEvent(activityRef.get(),"select_pay_window","coupon_select_btn_click");
                    // The click is tracked even when there are no coupons, but no list opens.
                    if (requestData.coupons.isEmpty()){
                        return;
                    }
                    CouponListDialog couponListDialog = new CouponListDialog(activityRef.get(), requestData,PayDialog.this);
                    couponDialogRef = new WeakReference<>(couponListDialog);
                    couponListDialog.show();
                    analytics.trackEvent(activityRef.get(), "coupon_list_window", "window_show");

                }
            });
            setOnCancelListener(this);
            TextView telephone = (TextView) findViewById(ResourcesId.inst().getId("id", "telephone"));
            // Falls back to a consult number string resource. The click handler dials the number
            // shown and ignores any exception from dialling.
            if (!TextUtils.isEmpty(requestData.getTelephone())) {
                telephone.setText(requestData.getTelephone());
            } else {
                telephone.setText(ResourcesId.inst().getId("string", "pay_consult_telephone"));
            }
            telephone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ToolUtils.startPhoneScreen(getContext(), telephone.getText().toString());
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.e("AdsPayDialog", "onDetachedFromWindow: ");
    }

    /**
     * Records the coupon as current in requestData and redraws the coupon and price views. An
     * unselected coupon shows the count of available coupons and the full price instead of a
     * discount.
     */
    void applyCoupon(PayRequestData.Coupon coupon) {
        if (requestData == null) {
            return;
        }
        requestData.setCurrentUsedCoupon(coupon);
        if (!coupon.selected) {
            // For example, three coupons in the list give 3 张可用.
            couponPriceNameText.setText(String.format(Locale.getDefault(), "%d 张可用", requestData.coupons.size()));
            couponCurrencyText.setText("");
            priceValueText.setText(MathExtend.round(String.valueOf(requestData.getTotalFeeYuan()), 2));
            originPriceText.setVisibility(View.GONE);

        } else {
            // A selected coupon shows its own money rounded to two places in the coupon slot.
            couponPriceNameText.setText(MathExtend.round(String.valueOf(coupon.getMoney()), 2));
            originPriceText.setVisibility(View.VISIBLE);
            switch (requestData.getPayMode()) {
                case 1:
                    confirmCurrencyText.setText(ResourcesId.inst().getId("string", "pay_dialog_currency_confirm_rmb"));
                    couponCurrencyText.setText(ResourcesId.inst().getId("string", "pay_dialog_currency_rmb"));
                    break;
                case 2:
                    confirmCurrencyText.setText(ResourcesId.inst().getId("string", "pay_dialog_currency_confirm_us"));
                    couponCurrencyText.setText(ResourcesId.inst().getId("string", "pay_dialog_currency_us"));
                    break;
                default:
                    confirmCurrencyText.setText("");
                    couponCurrencyText.setText("");
                    break;
            }
            // Example: a total of 30 with a coupon of 5 shows 25 against a struck-through 30; a
            // coupon of 10 on a total of 6 gives -4, which is clamped to 0.
            if (requestData.getTotalFeeYuan() > 0) {
                float price = requestData.getTotalFeeYuan() - coupon.getMoney();
                // Written as !(price > 0) so that NaN is clamped to 0 as well as negative values.
                if (!(price > 0)) {
                    price = 0;
                }
                priceValueText.setText(MathExtend.round(String.valueOf(price), 2));
                originPriceText.setText(MathExtend.round(String.valueOf(requestData.getTotalFeeYuan()), 2));
                // The strike-through marks the amount before the discount.
                originPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                priceText.setText(MathExtend.round(String.valueOf(price), 2));
            } else {
                // With a zero or negative total, only the original-price view changes, to 0.00;
                // the price views keep their earlier text.
                originPriceText.setText("0.00");
            }

        }
    }

    /**
     * The dialog's only exit: it is invoked on close and on cancel with the same request.
     */
    public interface PayCallback {

        void onPayRequest(Activity activity,PayRequestData requestData);

    }

}
