package com.ss.union.login.sdk.fragment;

import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.login.sdk.app.FragmentFactory;

/**
 * The phone + SMS code login opened from the login selection: back returns to that selection
 * instead of ending the flow.
 */
public class SmsCodeFlow extends MobileLoginFlow implements BackHandlerHelper.FragmentBackHandler {

    @Override
    public boolean onBackPressed() {
        switchFragment(FragmentFactory.create(LoginSelectFragment.class).build());
        return true;
    }
}
