/*
 * Lets the user pick among saved accounts before logging in. The header shows the account
 * SpipeData currently holds. Tapping the header opens a popup list built from each saved openId's
 * preferences, and choosing an entry loads that account into SpipeData and refreshes the header.
 * Deleting an entry ends its session and rewrites the shared saved-user preferences. Because the
 * list adapter is a static nested class, it reports back to the fragment only through the static
 * handler: MSG_UPDATE when the current account was replaced and MSG_NAVIGATE when no accounts
 * remain.
 */
package com.ss.union.login.sdk.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.image.ImageLoader;
import com.ss.union.image.request.ImageOptions;
import com.ss.union.login.sdk.activity.BaseLoginActivity;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.FragmentFactory;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.pay.ConfirmDialog;
import com.ss.union.sdk.pay.PayRequestData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ChangeUserFragment extends BaseLoginActivity
        implements BackHandlerHelper.FragmentBackHandler, WeakHandler.IHandler {

    public static final String TAG = "b";

    /**
     * Handler code sent by the adapter once no saved accounts remain.
     */
    private static final int MSG_NAVIGATE = 1000;
    /**
     * Handler code sent by the adapter after the current account was deleted; msg.obj carries its
     * replacement.
     */
    private static final int MSG_UPDATE = 1001;
    private TextView otherLoginButton;
    private TextView nextButton;
    private ListView userListView;

    private TextView currentUserText;
    private ImageView avatarView;

    private ImageView arrowView; //用于绑定popwindows点击,如下拉 缩上
    private LinearLayout currentUserLayout;
    private LinearLayout loginPanel;
    LayoutInflater inflater;


    /**
     * Static so the static adapter can post to it without holding a fragment; each onCreate
     * replaces it with one bound to the newest instance, whose handleMsg then receives the
     * messages.
     */
    private static WeakHandler handler;

    /**
     * Inflated apart from the fragment's own layout and hosted by popupWindow; it contains
     * userListView.
     */
    View popupView;
    /**
     * Null until the header row's first global layout sizes it, so a tap before then only flips
     * the arrow.
     */
    PopupWindow popupWindow;

    /**
     * Runs from onActivityCreated, after onCreateView has found userListView inside popupView. The
     * adapter keeps the very list loadUsers returned and edits it when a row is deleted.
     */
    private void setupUserList() {
        if (getActivity() == null) {
            return;
        }
        final List<UserAccount> userList = loadUsers();
        final UserListAdapter adapter = new UserListAdapter(getActivity(), userList, getActivity().getLayoutInflater());
        userListView.setAdapter(adapter);
        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserAccount user = adapter.getUser(position);
                if (user == null) {
                    return;
                }
                if (getActivity() == null) {
                    return;
                }
                // Picking the account already loaded only closes the popup; any other account is
                // loaded into SpipeData by its openId, and the header then shows its name and
                // picture.
                if (!SpipeData.instance().getMOpenID().equals(user.openId)) {
                    String screenName = user.getScreenName();
                    String openId = user.getOpenId();
                    SpipeData.instance().loadData(getActivity().getApplicationContext(), openId);
                    updateCurrentUser(screenName, user.getAvatarUrl());
                }
                dismissPopup();
            }
        });
    }
    private void dismissPopup(){
        if (popupWindow != null && popupWindow.isShowing()){
            popupWindow.dismiss();
        }
    }
     /**
      * Sized from the header row's layout. It is focusable and outside-touchable so a tap
      * elsewhere closes it, and closing resets the arrow to point down, undoing the up arrow set
      * when it opened.
      */
     void createPopup(int width,int height){
        popupWindow = new PopupWindow(popupView);
        popupWindow.setWidth(width);
        popupWindow.setHeight(height);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
         popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
             @Override
             public void onDismiss() {
                 arrowView.setImageResource(ResourcesId.inst().getId("drawable","down_arrow"));
             }
         });
        // Keeps the focusable popup from asking for the soft keyboard.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
    }


    @Override
    protected void onEvent(String tag, int type) {

    }

    /**
     *
     *  更新当前用户显示信息
     *
     */
    public void updateCurrentUser(String screenName, String avatarUrl){
        // Null checks cover calls made before the views are found. The picture loaded is
        // SpipeData's current avatar; avatarUrl only decides between loading it and clearing the
        // view.
        if (currentUserText != null){
            currentUserText.setText(screenName);
        }
        if (!TextUtils.isEmpty(avatarUrl)) {
            ImageLoader.with(getActivity())
                .load(SpipeData.instance().getmAvatarUrl())
                .apply(new ImageOptions().circleCrop())
                .into(avatarView);
        } else if (avatarView != null) {
            avatarView.setImageDrawable(null); // no picture left from the previous account
        }
    }

    @Override
    protected void onReset() {

    }

    @Override
    protected MobileActivity.Options getOptions() {
        return defaultOptions();
    }

    @Override
    public void handleMsg(Message msg) {
        super.handleMsg(msg);

        // Nothing is left to choose after the last account is deleted, so the flow moves to
        // LoginSelectFragment and the popup is closed.
        if (msg.what == MSG_NAVIGATE) {
            navigateTo(FragmentFactory.of(LoginSelectFragment.class).create());
            dismissPopup();
        } else if (msg.what == MSG_UPDATE) {
            UserAccount user = (UserAccount) msg.obj;
            // The replacement account is already loaded into SpipeData by the adapter; only the
            // header is refreshed here.
            if (user != null) {
                updateCurrentUser(user.screenName, user.getAvatarUrl());
            }
        }
    }

    /**
     * Builds one UserAccount per openId in SpipeData's user set, reading each from that account's
     * own preferences file. Missing keys fall back to empty strings and 0. Row order follows the
     * iteration order of the set getUserIDs returns.
     */
    public List<UserAccount> loadUsers() {
        List<UserAccount> allUser = new ArrayList<>();

        Set<String> userIDs = SpipeData.instance().getUserIDs();
        List<String> uidList = new ArrayList<>(userIDs);

        if (uidList.isEmpty()) {
            // With no saved ids the popup shows no rows, so no delete can reach this empty list.
            return Collections.emptyList();
        }

        Iterator<String> iterator = uidList.iterator();
        while (iterator.hasNext()) {
            String openId = iterator.next();

            SharedPreferences mPref = SpipeData.instance().getSharedPreferences(
                    SpipeData.instance().getContext(), openId, "com.ss.spipe_setting");

            String accessToken = mPref.getString("access_token", "");
            String name = mPref.getString("screen_name", "");
            String avatarUrl = mPref.getString("avatar_url", "");
            // The stored integer is turned into text and matched against 14 to set the douyin
            // flag: a stored 14 gives true, and 0 or any other value gives false.
            String uidType = mPref.getInt("uid_type", 0) + "";
            boolean isDouYin = "14".equals(uidType);

            UserAccount user = new UserAccount(avatarUrl, name, openId, accessToken, isDouYin);

            allUser.add(user);
        }
        return allUser;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e(TAG, "onActivityCreated: " );
        //设置用户列表信息
        setupUserList();

        nextButton.setSelected(true);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                // The logged event depends on SpipeData's login type: 0, 1 and 2 each log a
                // different click, and any other value logs none. The call_login event and the
                // navigation happen in every case.
                switch (SpipeData.instance().getLoginType()) {
                    case 0:
                        eventTracker.logEvent(getActivity(),
                                "change_auto_login_window", "account_login_btn_click");
                        break;
                    case 1:
                        eventTracker.logEvent(getActivity(),
                                "change_auto_login_window", "guest_login_btn_click");
                        break;
                    case 2:
                        eventTracker.logEvent(getActivity(),
                                "change_auto_login_window", "douyin_login_btn_click");
                        break;
                    default:
                        break;
                }

                eventTracker.logEvent(getActivity(), "call_login", "");

                // No account is passed along; any selection made in the popup was already loaded
                // into SpipeData when it was picked.
                ChangeUserFragment.this.navigateTo(FragmentFactory.of(AutoLoginFragment.class).create());
            }
        });

        otherLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                eventTracker.logEvent(getActivity(),
                        "change_auto_login_window", "other_account_login_btn_click");

                navigateTo(FragmentFactory.of(LoginSelectFragment.class).create());
                dismissPopup();

            }
        });

        currentUserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                arrowView.setImageResource(ResourcesId.inst().getId("drawable","up_arrow"));
                if (popupWindow != null ){
                    // Places the popup's top-left at the row's left edge, just below its bottom on
                    // screen. The gap is 1 converted by UIUtils.dip2Px, so a row at y 300 with
                    // height 80 and a conversion of 3 gives y 383.
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    int vX = location[0];
                    int vY = location[1];
                    popupWindow.showAtLocation(v, Gravity.NO_GRAVITY,
                            vX, (int) (vY + v.getHeight() + UIUtils.dip2Px(ChangeUserFragment.this.getActivity(), 1)));
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Always reports the back press as handled, keeping the user on this screen.
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the shared static handler so adapter messages reach this instance.
        handler = new WeakHandler(this);

        eventTracker.logEvent(getActivity(), "change_auto_login_window", "window_show");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(ResourcesId.inst().getId("layout", "fragment_change_user"), container, false);
        // Inflated without a parent because it is shown in a PopupWindow, not added to this
        // fragment's view tree.
        popupView = inflater.inflate(ResourcesId.inst().getId("layout", "fragment_change_user_listview"), null);
        avatarView = view.findViewById(ResourcesId.inst().getId("id", "current_user_iv"));  //avatar
        // Both header views must be found before the updateCurrentUser call below, which writes to
        // them.
        currentUserText = view.findViewById(ResourcesId.inst().getId("id", "current_user_phone"));
        problemView = view.findViewById(ResourcesId.inst().getId("id", "login_select_fragment_problem"));

        //主页面信息显示设置，确保时候默认显示当前登录用户。
        updateCurrentUser(SpipeData.instance().getScreenName(), SpipeData.instance().getmAvatarUrl());
        nextButton = view.findViewById(ResourcesId.inst().getId("id", "next_btn")); //确定登录
        otherLoginButton = view.findViewById(ResourcesId.inst().getId("id", "fg_login_other"));
        userListView = popupView.findViewById(ResourcesId.inst().getId("id", "user_list_view"));
        arrowView = view.findViewById(ResourcesId.inst().getId("id", "change_user_iv"));
        currentUserLayout = view.findViewById(ResourcesId.inst().getId("id", "current_user_rl"));
        loginPanel = view.findViewById(ResourcesId.inst().getId("id","login_panel_ll"));
        // The popup size needs measured positions, which exist only after layout. Width is the
        // row's width; height is the login panel's height minus the row's top offset, so a top of
        // 120 in a 500-pixel panel gives 380.
        currentUserLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = currentUserLayout.getMeasuredWidth();
                int rowTop = currentUserLayout.getTop();
                int bottom = loginPanel.getHeight();
                 int height = bottom - rowTop;
                 Log.e(TAG, "onGlobalLayout: width =" +width +" height =" + height + " userll =" + rowTop + " bottom =" + bottom);
                createPopup(width,height);
                // Ensure you call it only once :
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener removes itself so createPopup runs on the first layout only.
                    // API 16 and later use removeOnGlobalLayoutListener; the else branch uses the
                    // older method name.
                    currentUserLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }else {
                    currentUserLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        return view;
    }

    /**
     * Snapshot of one saved account as read from its preferences; the adapter displays these rows
     * and deletes them.
     */
    static class UserAccount {
        String avatarUrl;
        String screenName;
        String openId;
        String accessToken;
        boolean douyin;

        public UserAccount(String avatarUrl, String screenName, String openId, String accessToken, boolean isDouyin) {
            this.avatarUrl = avatarUrl;
            this.screenName = screenName;
            this.openId = openId;
            this.accessToken = accessToken;
            this.douyin = isDouyin;
        }

        String getOpenId() {
            return openId;
        }

        String getScreenName() {
            return screenName;
        }

        String getAvatarUrl() {
            return avatarUrl;
        }

        boolean isDouyin() {
            return douyin;
        }

        /**
         * Two accounts are equal when their screen names and douyin flags match; openId, token and
         * avatar are ignored. Any other type falls back to identity.
         */
        @Override
        public boolean equals(Object o) {

            if (this == o) return true;
            if (!(o instanceof UserAccount)) return super.equals(o);

            UserAccount that = (UserAccount) o;

            return this.getScreenName().equals(that.screenName)
                    && this.isDouyin() == that.isDouyin();
        }
    }

    /**
     * Edits the list loadUsers returned in place on delete. Being static, it reaches the fragment
     * only through the static handler.
     */
    static class UserListAdapter extends BaseAdapter {

        private List<UserAccount> users;
        private LayoutInflater inflater;
        private Activity activity;
        /**
         * Weak so the adapter does not keep the dialog alive; the listener callbacks use it to
         * dismiss the dialog they belong to.
         */
        private WeakReference<ConfirmDialog> dialogRef;

        UserListAdapter(Activity activity, List<UserAccount> users, LayoutInflater inflater) {
            this.users = users;
            this.inflater = inflater;
            this.activity = activity;
        }

        private void showDeleteConfirm(final int position) {
            if (activity == null) {
                return;
            }
            // ConfirmDialog's listener serves as a plain yes/no; the payment data passed to
            // onConfirmed is not used.
            ConfirmDialog dialog = new ConfirmDialog(activity, new ConfirmDialog.PayListener() {
                @Override
                public void onCancelled(Activity activity) {

                    if (dialogRef != null && dialogRef.get() != null) {
                        dialogRef.get().dismiss();
                    }
                }

                @Override
                public void onConfirmed(Activity activity, PayRequestData payRequestData) {
                    // position is the row index captured when the row was last bound.
                    deleteUser(position);
                    if (dialogRef != null && dialogRef.get() != null) {
                        dialogRef.get().dismiss();
                    }
                }
            });
            dialog.setContent(activity.getString(ResourcesId.inst().getId("string",
                    "sdk_change_user_del_msg")))
                    .setCancelText(activity.getString(ResourcesId.inst().getId("string",
                            "label_cancel")))
                    .setContinueText(activity.getString(ResourcesId.inst().getId("string",
                            "label_ok")));

            dialogRef = new WeakReference<>(dialog);
            dialog.show();
        }

        /**
         * Removes the row, ends that account's session, then rewrites the shared user preferences.
         * A negative position does nothing.
         */
        private void deleteUser(int pos) {
            if (pos < 0) {
                return;
            }

            UserAccount user = users.remove(pos);

            // Read before the session is invalidated, so the check below compares against the
            // account that was current when the delete began.
            String currentOpenId = SpipeData.instance().getMOpenID();
            SpipeData.instance().invalidateSession(user.getOpenId());

            // The shared user-list file opened with an empty id, not the per-account file that
            // loadUsers reads.
            SharedPreferences pref = SpipeData.instance().getSharedPreferences(
                    activity, "", "com.ss.spipe_user");

            // Deleting the last account clears that file entirely and asks the fragment to move to
            // login selection.
            if (users.size() == 0) {
                pref.edit().clear().apply();

                Message msg = Message.obtain();
                msg.what = MSG_NAVIGATE;
                handler.sendMessage(msg);
            } else {
                // login_users is rebuilt from the remaining rows; deleting B from A, B and C
                // stores A and C.
                Set<String> ids = new HashSet<>();
                for (int idx = 0; idx < users.size(); idx++) {
                    ids.add(users.get(idx).getOpenId());
                }

                SharedPreferences.Editor editor = pref.edit();
                editor.putStringSet("login_users", ids);

                // If the deleted account was the one loaded, the first remaining row becomes
                // current, is saved as last_uid and is posted to the fragment to refresh the
                // header.
                if (user.getOpenId().equals(currentOpenId)) {
                    UserAccount another = users.get(0);

                    SpipeData.instance().loadData(activity, another.openId);

                    editor.putString("last_uid", another.openId);

                    Message msg = Message.obtain();
                    msg.what = MSG_UPDATE;
                    msg.obj = another;
                    handler.sendMessage(msg);
                }
                // One apply writes both the user set and last_uid.
                editor.apply();
            }
            // Redraws the rows; every row after the removed one moves up by one position.
            notifyDataSetChanged();
        }

        public UserAccount getUser(int position) {
            return users.get(position);
        }

        @Override
        public int getCount() {
            if (users != null) {
                return users.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return getUser(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids change when rows above are deleted.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
            // a row is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(ResourcesId.inst().getId("layout",
                        "fragment_change_user_listview_item"), parent, false);
                holder = new ViewHolder();
                holder.avatarView = convertView.findViewById(ResourcesId.inst().getId("id", "icon_account_iv"));
                holder.nameView = convertView.findViewById(ResourcesId.inst().getId("id", "user_del_tv"));
                holder.deleteView = convertView.findViewById(ResourcesId.inst().getId("id", "del_user_iv"));
                holder.deleteLayout = convertView.findViewById(ResourcesId.inst().getId("id", "del_user_iv_rl"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            UserAccount user = users.get(position);
            holder.nameView.setText(user.screenName);

            if (!TextUtils.isEmpty(user.getAvatarUrl())) {
                ImageLoader.with(activity)
                        .load(user.getAvatarUrl())
                        .apply(new ImageOptions().circleCrop())
                        .into(holder.avatarView);

            } else {
                holder.avatarView.setImageDrawable(null); // a recycled row drops the earlier account's picture
            }
            holder.deleteView.setImageResource(ResourcesId.inst().getId("drawable","close"));
            // Rebound on every call, so a recycled row always deletes the position it currently
            // shows.
            holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteConfirm(position);
                }
            });

            return convertView;
        }

        private class ViewHolder {
            ImageView avatarView;

            TextView nameView;

            ImageView deleteView;

            RelativeLayout deleteLayout;
        }
    }
}
