/*
 * Shows the request's coupons in a single-choice list, one row per coupon, formatted from a string
 * resource with the name, the amount and the minimum recharge, both rounded to two decimal places.
 * Coupons already marked selected start checked. Tapping a row closes the dialog, then hands that
 * coupon's id to the listener if it has not been collected. What a repeated choice means is left
 * to the listener.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ss.union.gamecommon.util.MathExtend;
import com.ss.union.gamecommon.util.ResourcesId;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 *  description: 优惠券列表对话框
 *  Lists the request's coupons; choosing one dismisses the list and reports the coupon's id.
 */
public class CouponListDialog extends Dialog {

    public interface CouponSelectListener {

        /**
         * Receives the id of the tapped row's coupon, also when that row was already checked.
         */
        void onCouponSelected(int couponId);

    }

    /**
     * Read in onCreate; its coupon list must not be null, since the rows are built by iterating
     * it.
     */
    private PayRequestData requestData;
    /**
     * Weak, so the list does not keep the pay dialog alive.
     */
    private WeakReference<CouponSelectListener> listenerRef;

    public CouponListDialog(Activity activity, PayRequestData requestData, CouponSelectListener listener) {
        // The theme is looked up by resource name through ResourcesId, as are the layout, list id
        // and row string below.
        super(activity, ResourcesId.inst().getId("style", "pay_dlg"));
        this.requestData = requestData;
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourcesId.inst().getId("layout", "coupon_list_dialog_layout"));
        ListView listView = (ListView) findViewById(ResourcesId.inst().getId("id", "coupon_list"));
        // Final so the click handler can index it; rows are added in list order, so an adapter
        // position is also an index into this list.
        final List<PayRequestData.Coupon> coupons = requestData.coupons;
        List<String> items = new ArrayList<>();
        for (PayRequestData.Coupon coupon : coupons) {
            items.add(getContext().getString(ResourcesId.inst().getId("string", "pay_coupon_item"),
                    coupon.getCouponName(),
                    MathExtend.round(String.valueOf(coupon.getMoney()), 2),
                    MathExtend.round(String.valueOf(coupon.getMinRecharge()), 2)));
        }
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, items));
        // In single-choice mode each setItemChecked(i, true) unchecks the others, so if several
        // coupons are marked selected only the last of them shows checked.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        for (int i = 0; i < coupons.size(); i++) {
            if (coupons.get(i).selected) {
                listView.setItemChecked(i, true);
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closes first, then reports; when the listener has been collected the choice is
                // dropped without any effect.
                dismiss();
                CouponSelectListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onCouponSelected(coupons.get(position).getId());
                }
            }
        });
    }
}
