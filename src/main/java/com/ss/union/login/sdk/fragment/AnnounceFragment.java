/*
 * Shows a chain of announcement pop-ups before login, with one fragment instance per entry. Each
 * instance gets the full list and its own position through its arguments. It fills in that entry's
 * title, HTML content, button text and optional image. Closing the pop-up, or pressing a button
 * whose entry has no link, opens a new instance for the next entry. After the last entry, or when
 * no entry could be picked, control passes to a login screen, while a button with a link opens
 * that link instead.
 */
package com.ss.union.login.sdk.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.ToolUtils;
import com.ss.union.image.ImageLoader;
import com.ss.union.login.sdk.activity.BaseLoginActivity;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.model.AnnounceInfo;

import java.util.ArrayList;

public class AnnounceFragment extends BaseLoginActivity implements BackHandlerHelper.FragmentBackHandler {
   public static final String TAG = "a";

   /**
    * Entry shown by this instance; it stays null when there are no arguments or the list is empty,
    * and onCreateView then goes straight to login.
    */
   AnnounceInfo announce;
   ArrayList<AnnounceInfo> announces;
   /**
    * Position of announce within announces; showNext compares it with the list size to choose
    * between the next entry and login.
    */
   int index;

   private TextView updateButton;

   /**
    * Passes the whole list plus a position so each pop-up can build the one after it; with three
    * entries, index 0 leads to 1, then 2, then login.
    */
   public static AnnounceFragment newInstance(ArrayList<AnnounceInfo> announces, int index) {
      AnnounceFragment fragment = new AnnounceFragment();

      Bundle args = new Bundle();
      args.putParcelableArrayList("announces", announces);
      args.putInt("index", index);
      fragment.setArguments(args);

      return fragment;
   }

   @Override
   public void handleMsg(Message msg) {

   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // Attached here because onActivityCreated runs after onCreateView, which assigns
      // updateButton. An empty link makes the button behave like close; otherwise it opens the
      // link in a view activity.
      updateButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            eventTracker.logEvent(getActivity(), "update_window", "update_btn_click");
            // Exceptions, such as no activity being able to handle the URL, are caught and only
            // printed, so the pop-up stays on screen.
            try {
               String linkUrl = announce.linkUrl;
               if (TextUtils.isEmpty(linkUrl)) {
                  showNext();
               } else {
                  Intent viewIntent = new Intent();
                  viewIntent.setAction(Intent.ACTION_VIEW);
                  viewIntent.setData(Uri.parse(linkUrl));
                  // When several apps can open the URL and none is the default, resolveActivity
                  // returns the system chooser from the "android" package. In that case the stock
                  // browser component is named explicitly instead, if the device has it.
                  if (!hasThirdPartyHandler(getActivity(), viewIntent) && ToolUtils.isInstalledApp(getActivity(), "com.android.browser")) {  //指定浏览器处理
                     viewIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                  }
                  startActivity(viewIntent);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      });
   }

   @Override
   public boolean onBackPressed() {
      // Always reports the back press as handled; leaving goes through the close icon or the
      // button.
      return true;
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Bundle arguments = getArguments();
      // Logged before the arguments are read, so the show event is recorded even when no entry
      // ends up displayed.
      eventTracker.logEvent(getActivity(), "update_window", "window_show");
      if (arguments != null) {
         announces = arguments.getParcelableArrayList("announces");
         index = arguments.getInt("index");

         if (announces.size() > 0 && index >= 0) {
            announce = announces.get(index);
         }
      }
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View view = inflater.inflate(ResourcesId.inst().getId("layout", "fragment_announce_pop"), container, false);
      updateButton = view.findViewById(ResourcesId.inst().getId("id", "announce_update"));
      TextView titleText = view.findViewById(ResourcesId.inst().getId("id", "announce_title"));
      TextView contentText = view.findViewById(ResourcesId.inst().getId("id", "announce_lv"));
      ImageView closeBtn = view.findViewById(ResourcesId.inst().getId("id", "close_dialog"));
      closeBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            showNext();
         }
      });
      final ImageView imageView = view.findViewById(ResourcesId.inst().getId("id", "announce_iv"));

      if (announce == null) {
         //没有公告时跳转登录
         navigateToLogin();
         // Returns the inflated layout unfilled; navigation to login has already been requested.
         return view;
      }
      //主要内容
      titleText.setText(announce.title);

      updateButton.setText(announce.buttonText);

      contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
      // Content is parsed as HTML, and the scrolling movement method lets long text scroll inside
      // the view.
      contentText.setText(Html.fromHtml(announce.content));

      updateButton.setSelected(true);

      final String imageUrl = announce.imageUrl;
      // With no image URL the view is removed from layout rather than left blank.
      if (TextUtils.isEmpty(imageUrl)) {
         imageView.setVisibility(View.GONE);
      } else {
         // Posting defers the load until after layout, when the view's size is known. That size
         // goes into the URL: base path img/a with a 600 by 300 view becomes img/a~600x300.png.
         imageView.post(new Runnable() {
            @Override
            public void run() {
               int width = imageView.getWidth();
               int height = imageView.getHeight();
               String sizedImageUrl = imageUrl + "~" + width + "x" + height + ".png";
               ImageLoader.with(AnnounceFragment.this)
                       .load(sizedImageUrl)
                       .into(imageView);
            }
         });
      }
      return view;
   }

   /**
    * 检测指定Intent的默认处理应用是否不是系统选择器
    */
   public boolean hasThirdPartyHandler(Context activity, Intent intent) {
      PackageManager pm = activity.getPackageManager();
      ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

      // True when the resolved activity belongs to any package other than the system one named
      // android.
      return !"android".equals(resolveInfo.activityInfo.packageName);
   }

   @Override
   protected void onEvent(String tag, int type) {

   }

   @Override
   protected void onReset() {

   }

   @Override
   protected MobileActivity.Options getOptions() {
      return defaultOptions();
   }

   private void showNext() {
      // The last valid index is size minus one; with three entries, index 2 goes to login and a
      // lower index opens a fresh fragment at index plus one.
      if (index < announces.size() - 1) {
         navigateTo(AnnounceFragment.newInstance(announces, index + 1));
      } else {
         navigateToLogin();
      }
   }

   private void navigateToLogin() {
      // Reports the login call before switching screens; AutoLoginFragment is chosen when the SDK
      // says automatic login is possible, otherwise LoginSelectFragment.
      GameSdk.getInstance().sendEvent("SDK_GAME", "call_login", 0L, 0L, true, null);
      navigateTo(GameSdk.getInstance().canAutoLogin() ? new AutoLoginFragment() : new LoginSelectFragment());
   }
}
