/*
 * Shows a forum module's account screen as two cards, one of account actions and one of forum
 * browsing entries, each row opening a forum activity for this module. onActivityCreated reads the
 * module id, takes the ForumAccount from the session manager, hides both cards and starts
 * LoadAccountTask. That task loads any missing forum config and user on a background thread, then
 * on the UI thread builds new card objects from the fragment's account field and fades out the
 * progress bar. Loads run again from the refresh menu item and from onActivityResult. The fragment
 * is its own SearchView listener; it sends a submitted query to ForumSearchActivity.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.common.ColorUtils;
import com.wellaren.common.ErrorLogger;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.forum.ForumAccount;
import com.wellaren.web.BaseFragment;
import com.wellaren.util.AsyncTaskBase;
import com.entertainment.news247.R;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * The search item and SearchView are wired up only in onCreateOptionsMenu, and only when search is
 * shown, so the SearchView callbacks below can only fire after that.
 */
public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
   /**
    * Cast from the activity's application context in onCreate; every other callback reads theme,
    * session and credential state through it. The fragment lifecycle runs onCreate before
    * onCreateView, so it is set by the time the layout is chosen.
    */
   protected ApplicationContext context;
   /**
    * Read from the fragment arguments; passed as ARG_MODULE_ID to every activity this screen
    * starts and to the session manager calls.
    */
   protected long moduleId;
   /**
    * Stays null until onCreateOptionsMenu looks it up; onQueryTextSubmit collapses it, and that
    * callback can only run after the same method made this fragment the listener.
    */
   protected MenuItem searchItem = null;
   private SearchView searchView;
   /**
    * The most recent load; onOptionsItemSelected checks its status so a refresh tap does not start
    * a second load while one is running.
    */
   private LoadAccountTask task;
   /**
    * Fetched once per onActivityCreated; both cards read it whenever they are built, and the
    * sign-out action sets its user to null in place.
    */
   private ForumAccount account;
   /**
    * Card views looked up in the host activity's view tree; they stay hidden until a load
    * completes, after which their content is set or replaced on every load.
    */
   private CardViewNative accountCard;
   private CardViewNative forumCard;

   /**
    * Any theme value other than exactly "DARK" gives the light layout.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return context.configManager.theme.PrimaryBgColor.equals("DARK") ? inflater.inflate(R.layout.forum_account_dark, null) : inflater.inflate(R.layout.forum_account_light, null);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Bundle.getLong returns 0 when the key is absent, so a missing argument means module 0;
      // getArguments itself must not be null.
      this.moduleId = this.getArguments().getLong("ARG_MODULE_ID");
      this.account = this.context.sessionManager.getForumAccount(this.moduleId);
      this.accountCard = (CardViewNative)this.getActivity().findViewById(R.id.card_account);
      // Both cards stay hidden until LoadAccountTask's onPostExecute fills and shows them, so no
      // half-built card appears while the account loads.
      this.accountCard.setVisibility(View.GONE);
      this.forumCard = (CardViewNative)this.getActivity().findViewById(R.id.card_forum);
      this.forumCard.setVisibility(View.GONE);
      // Each activity creation starts a fresh load without checking an earlier task.
      this.task = new LoadAccountTask();
      this.task.execute();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
      // invoked.
      this.setHasOptionsMenu(true);
      this.context = (ApplicationContext)this.getActivity().getApplicationContext();
   }

   /**
    * Returning false keeps the SearchView's default close behavior of clearing the text and
    * iconifying.
    */
   @Override
   public boolean onClose() {
      return false;
   }

   /**
    * Returning false leaves typing to the SearchView; the query is acted on only when submitted.
    */
   @Override
   public boolean onQueryTextChange(String newText) {
      return false;
   }

   /**
    * Passes the query and module id to ForumSearchActivity, then collapses the action view so the
    * bar goes back to its icon; returning true marks the submit as handled.
    */
   @Override
   public boolean onQueryTextSubmit(String query) {
      Intent intent = new Intent(this.context, ForumSearchActivity.class);
      intent.putExtra("ARG_MODULE_ID", moduleId);
      intent.putExtra("ARG_SEARCH_QUERY", query);
      this.getActivity().startActivity(intent);
      this.searchItem.collapseActionView();
      return true;
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
      inflater.inflate(R.menu.forum_browse_option_menu, menu);

      // Outer try logs any failure and leaves the menu as inflated from XML; for example a null
      // account or an ActionBarBgColor that Color.parseColor cannot read ends here.
      try {
         MenuItem menuItemRefresh = menu.findItem(R.id.menu_refresh);
         searchItem = menu.findItem(R.id.menu_search);

         // Search shows only inside MainActivity and only when guests may search or the user is
         // signed in; otherwise it is hidden and the refresh item keeps its icon from the menu
         // XML.
         if((account.isGuestSearchEnabled() || account.isSignedIn()) && getActivity() instanceof MainActivity) {
            searchItem.setVisible(true);
            searchView = (SearchView)searchItem.getActionView();

            // Inner try keeps a SearchView setup failure from skipping the icon tinting that
            // follows.
            try {
               searchView.setIconifiedByDefault(true);
               searchView.setQueryHint(getString(R.string.search_hint));
               SearchManager searchManager = (SearchManager)context.getSystemService(Context.SEARCH_SERVICE);

               // When getSystemService returns null the view runs without searchable info; submits
               // still reach onQueryTextSubmit through the listener set below.
               if (searchManager != null) {
                  SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                  searchView.setSearchableInfo(info);
               }

               searchView.setOnQueryTextListener(this);
               searchView.setOnCloseListener(this);
            }
            catch (Exception e) {
               ErrorLogger.log(e);
            }

            // White icons when the action bar background calls for a light contrast color
            if(ColorUtils.getContrastColor(Color.parseColor(context.configManager.theme.ActionBarBgColor)) == Color.WHITE) {
               menuItemRefresh.setIcon(R.drawable.ic_refresh_white_24dp);
               searchItem.setIcon(R.drawable.ic_search_white_24dp);
            } else {
               menuItemRefresh.setIcon(R.drawable.ic_refresh_black_24dp);
               searchItem.setIcon(R.drawable.ic_search_black_24dp);
            }
         }
         else
            searchItem.setVisible(false);
      }
      catch (Exception e) {
         ErrorLogger.log(e);
      }
   }

   /**
    * Refresh starts a load only when none has run yet or the last one reports FINISHED; a tap
    * during a running load does nothing. Every item still falls through to super, which decides
    * the return value.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if(item.getItemId() == R.id.menu_refresh && (this.task == null || this.task.status == AsyncTaskBase.TaskStatus.FINISHED)) {
         this.task = new LoadAccountTask();
         this.task.execute();
      }

      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Request code 111 always starts a new load; unlike the refresh item, it does not look at
      // the status of a running task.
      if(requestCode == 111) {
         this.task = new LoadAccountTask();
         this.task.execute();
      }

   }

   /**
    * Card of account actions whose rows depend on the account state at build time; each row's
    * click handler dispatches on its actionKey.
    */
   public final class AccountCard extends CardWithList {
      /**
       * Filled by initChildren; cardslib renders each entry through setupChildView.
       */
      private List<CardWithList.ListObject> items;

      public AccountCard(Context context) {
         super(context);
      }

      @Override
      public View setupChildView(CardWithList.ListObject listObject, View view) {
         TextView label = (TextView)view.findViewById(R.id.row_label);
         TextView value = (TextView)view.findViewById(R.id.row_value);
         ImageView image = (ImageView)view.findViewById(android.support.v4.R.id.icon);
         AccountCard.AccountCardItem item = (AccountCard.AccountCardItem)listObject;
         label.setText(item.label);
         value.setText(item.value);
         image.setImageResource(item.iconRes);
         image.setColorFilter(Color.argb(200, 60, 178, 239));
         return view;
      }

      @Override
      protected CardHeader initCardHeader() {
         // A signed-in user with a non-empty name gets that name as the title and their avatar
         // URL; otherwise the title is the generic account string and avatarUrl stays null, so the
         // header falls back to the theme's default avatar.
         AccountCardHeader cardHeader = new AccountCardHeader(this.getContext());
         if(ForumAccountFragment.this.account.isSignedIn() && !TextUtils.isEmpty(ForumAccountFragment.this.account.user.userName)) {
            cardHeader.setTitle(ForumAccountFragment.this.account.user.userName);
            cardHeader.avatarUrl = ForumAccountFragment.this.account.user.avatarUrl;
         } else {
            cardHeader.setTitle(ForumAccountFragment.this.getString(R.string.account));
         }

         return cardHeader;
      }

      @Override
      protected void initCard() {
         // initChildren always yields at least one row, Sign in for guests and Profile plus Sign
         // out for signed-in users, so an empty view would never be shown.
         this.setUseEmptyView(false);
      }

      @Override
      protected List<CardWithList.ListObject> initChildren() {
         // Row order follows the checks: a guest gets Sign in, then Sign up when the config allows
         // it; a signed-in user gets Messages and Conversations when each is enabled, then Profile
         // and Sign out. Example: signed in with messages enabled and conversations disabled gives
         // Messages, Profile, Sign out.
         this.items = new ArrayList<CardWithList.ListObject>();
         AccountCard.AccountCardItem item;
         if(!ForumAccountFragment.this.account.isSignedIn()) {
            item = new AccountCard.AccountCardItem(this);
            item.label = ForumAccountFragment.this.getString(R.string.sign_in);
            item.actionKey = "SIGNIN";
            item.iconRes = R.drawable.ic_person_grey600_18dp;
            this.items.add(item);
         }

         if(!ForumAccountFragment.this.account.isSignedIn()) {
            ForumAccount account = ForumAccountFragment.this.account;
            // Sign up needs a loaded config whose signUpEnabled is exactly "1"; a null config, a
            // null field or any other value leaves it out.
            if(account.forumConfig != null && account.forumConfig.signUpEnabled != null && account.forumConfig.signUpEnabled.equals("1")) {
               item = new AccountCard.AccountCardItem(this);
               item.label = ForumAccountFragment.this.getString(R.string.sign_up);
               item.actionKey = "SIGNUP";
               item.iconRes = R.drawable.ic_person_grey600_18dp;
               this.items.add(item);
            }
         }

         if(ForumAccountFragment.this.account.isSignedIn() && ForumAccountFragment.this.account.isMessageEnabled()) {
            item = new AccountCard.AccountCardItem(this);
            item.label = ForumAccountFragment.this.getString(R.string.messages);
            item.actionKey = "MESSAGE";
            item.iconRes = R.drawable.ic_message_grey600_18dp;
            this.items.add(item);
         }

         if(ForumAccountFragment.this.account.isSignedIn() && ForumAccountFragment.this.account.isConversationEnabled()) {
            item = new AccountCard.AccountCardItem(this);
            item.label = ForumAccountFragment.this.getString(R.string.conversations);
            item.actionKey = "CONVERSATION";
            item.iconRes = R.drawable.ic_message_grey600_18dp;
            this.items.add(item);
         }

         if(ForumAccountFragment.this.account.isSignedIn()) {
            item = new AccountCard.AccountCardItem(this);
            item.label = ForumAccountFragment.this.getString(R.string.profile);
            item.actionKey = "PROFILE";
            item.iconRes = R.drawable.ic_account_circle_grey600_48dp;
            this.items.add(item);
         }

         if(ForumAccountFragment.this.account.isSignedIn()) {
            item = new AccountCard.AccountCardItem(this);
            item.label = ForumAccountFragment.this.getString(R.string.sign_out);
            item.actionKey = "SIGNOUT";
            item.iconRes = R.drawable.ic_person_grey600_18dp;
            this.items.add(item);
         }

         return this.items;
      }

      @Override
      public int getChildLayoutId() {
         // Uses the same theme test as onCreateView, so rows match the surrounding layout.
         return ForumAccountFragment.this.context.configManager.theme.PrimaryBgColor.equals("DARK") ? R.layout.forum_account_cardwithlist_item_dark : R.layout.forum_account_cardwithlist_item_light;
      }

      /**
       * Header showing an avatar and a themed title in the shared header layout; avatarUrl is
       * filled by initCardHeader before cardslib binds the view.
       */
      public final class AccountCardHeader extends CardHeader {
         public String avatarUrl;

         public AccountCardHeader(Context context) {
            super(context, R.layout.forum_account_cardwithlist_header_main);
         }

         @Override
         public void setupInnerViewElements(View view) {
            if (view != null) {
               SimpleDraweeView avatar = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
               if (avatar != null) {
                  try {
                     if (TextUtils.isEmpty(avatarUrl)) {
                        if (ForumAccountFragment.this.context.configManager.theme.PrimaryBgColor.equals("DARK")) {
                           ImageRequest request = ImageRequestBuilder
                                   .newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_dark))
                                   .build();
                           PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
                                   .setImageRequest(request);
                           controller.setAutoPlayAnimations(false);

                           avatar
                                   .setController(controller
                                           .setOldController(avatar.getController()).build());
                        } else {
                           ImageRequest request = ImageRequestBuilder
                                   .newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_light))
                                   .build();
                           PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
                                   .setImageRequest(request);
                           controller.setAutoPlayAnimations(false);

                           avatar
                                   .setController(controller
                                           .setOldController(avatar.getController()).build());
                        }
                     } else {
                        ImageRequest request = ImageRequestBuilder
                                .newBuilderWithSource(Uri.parse(avatarUrl))
                                .build();
                        PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
                                .setImageRequest(request);
                        controller.setAutoPlayAnimations(false);

                        avatar
                                .setController(controller
                                        .setOldController(avatar.getController()).build());
                     }
                  } catch (Exception e) {
                     ErrorLogger.log(e);
                  }
               }

               TextView textView = (TextView) view.findViewById(R.id.card_header_title);
               if (textView != null) {
                  // mTitle holds the value given to setTitle in initCardHeader; its color follows
                  // the theme.
                  textView.setText(this.mTitle);
                  if (ForumAccountFragment.this.context.configManager.theme.PrimaryBgColor.equals("DARK"))
                     textView.setTextColor(ForumAccountFragment.this.context.getResources().getColor(R.color.theme_dark_title));
                  else
                     textView.setTextColor(ForumAccountFragment.this.context.getResources().getColor(R.color.theme_light_title));
               }
            }
         }
      }

      /**
       * Row model; initChildren sets label, iconRes and actionKey for each row it adds.
       */
      public final class AccountCardItem extends CardWithList.DefaultListObject {
         public String label;
         public String value;
         public int iconRes;
         public String actionKey;

         public AccountCardItem(Card card) {
            super(card);
            // Each row registers its own click listener at construction; the listener receives the
            // clicked row and casts it back to read its actionKey.
            this.setOnItemClickListener(new CardWithList.OnItemClickListener() {
               @Override
               public void onItemClick(CardWithList.ListObject listItem) {
                  AccountCardItem item = (AccountCardItem) listItem;
                  Intent intent;

                  // actionKey is compared with equals, so every item must have a non-null key.
                  // Every item built in initChildren() sets one.
                  if (item.actionKey.equals("MESSAGE")) {
                     intent = new Intent(ForumAccountFragment.this.context, ForumMessageActivity.class);
                     intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                     ForumAccountFragment.this.getActivity().startActivity(intent);
                  } else if (item.actionKey.equals("CONVERSATION")) {
                     intent = new Intent(ForumAccountFragment.this.context, ForumConversationActivity.class);
                     intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                     ForumAccountFragment.this.getActivity().startActivity(intent);
                  } else if (item.actionKey.equals("SETTINGS")) {
                     intent = new Intent(ForumAccountFragment.this.context, ForumSettingsActivity.class);
                     intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                     ForumAccountFragment.this.getActivity().startActivity(intent);
                  } else if (item.actionKey.equals("PEOPLE")) {
                     intent = new Intent(ForumAccountFragment.this.context, ForumPeopleActivity.class);
                     intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                     ForumAccountFragment.this.getActivity().startActivity(intent);
                  } else if (item.actionKey.equals("PROFILE")) {
                     // Sign-in is checked again at click time because the sign-out action does not
                     // rebuild this card, so the Profile row can still be on screen after the user
                     // is cleared.
                     if (ForumAccountFragment.this.account.isSignedIn()) {
                        intent = new Intent(ForumAccountFragment.this.context, ForumProfileActivity.class);
                        intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                        intent.putExtra("ARG_USER_NAME", ForumAccountFragment.this.account.user.userName);
                        intent.putExtra("ARG_USER_ID", ForumAccountFragment.this.account.user.userId);
                        ForumAccountFragment.this.getActivity().startActivity(intent);
                     }
                  } else if (item.actionKey.equals("SIGNIN")) {
                     // Sign in and sign up are started through the host activity with request
                     // codes 3 and 7, so their results are delivered to that activity's
                     // onActivityResult.
                     intent = new Intent(ForumAccountFragment.this.context, ForumSignInActivity.class);
                     intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                     ForumAccountFragment.this.getActivity().startActivityForResult(intent, 3);
                  } else if (item.actionKey.equals("SIGNUP")) {
                     intent = new Intent(ForumAccountFragment.this.context, ForumSignUpActivity.class);
                     intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                     ForumAccountFragment.this.getActivity().startActivityForResult(intent, 7);
                  } else if (item.actionKey.equals("SIGNOUT")) {
                     (new AlertDialog.Builder(ForumAccountFragment.this.getActivity()))
                             .setIcon(android.R.drawable.ic_dialog_alert)
                             .setMessage(ForumAccountFragment.this.getString(R.string.sign_out_prompt))
                             .setPositiveButton(ForumAccountFragment.this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                   // On confirmation the in-memory user is cleared and the stored
                                   // login and password are set to null before the server sign-out
                                   // starts in the background. The cast for refreshNavigation
                                   // requires the host activity to be MainActivity.
                                   ForumAccountFragment.this.account.user = null;
                                   ForumAccountFragment.this.context.credentialStore.setLogin(ForumAccountFragment.this.account, null);
                                   ForumAccountFragment.this.context.credentialStore.setPassword(ForumAccountFragment.this.account, null);
                                   (new ForumLogoutTask()).execute();
                                   ((MainActivity) ForumAccountFragment.this.getActivity()).refreshNavigation();
                                }
                             })
                             .setNegativeButton(ForumAccountFragment.this.getString(R.string.no), null).show();
                  }

               }
            });
         }
      }
   }

   /**
    * Card of forum-wide entries: a People row when allowed, and always a Statistics row.
    */
   public final class ForumBrowseCard extends CardWithList {
      private List<CardWithList.ListObject> items;

      public ForumBrowseCard(Context context) {
         super(context);
      }

      @Override
      public View setupChildView(CardWithList.ListObject listObject, View view) {
         TextView label = (TextView)view.findViewById(R.id.row_label);
         TextView value = (TextView)view.findViewById(R.id.row_value);
         ImageView image = (ImageView)view.findViewById(android.support.v4.R.id.icon);
         ForumAccountFragment.ForumBrowseCard.ForumBrowseItem item = (ForumAccountFragment.ForumBrowseCard.ForumBrowseItem)listObject;
         label.setText(item.label);
         value.setText(item.value);
         image.setImageResource(item.iconRes);
         image.setColorFilter(Color.argb(200, 60, 178, 239));
         return view;
      }

      @Override
      protected CardHeader initCardHeader() {
         // Only the title is set here; avatarUrl stays null, so the header hides its icon.
         ForumBrowseCard.ForumBrowseHeader cardHeader = new ForumBrowseCard.ForumBrowseHeader(this.getContext());
         cardHeader.setTitle(ForumAccountFragment.this.getString(R.string.forum));
         return cardHeader;
      }

      @Override
      protected void initCard() {
         this.setUseEmptyView(false);
      }

      @Override
      protected List<CardWithList.ListObject> initChildren() {
         this.items = new ArrayList<CardWithList.ListObject>();
         // Because && binds tighter than ||, the negated expression is: no config, or a restricted
         // account, or (member list not exactly "1" and not signed in). Example: config loaded,
         // unrestricted, memberListEnabled "0", signed in gives false inside, so People is listed;
         // the same forum for a guest hides it; a restricted account never sees it.
         ForumAccount account = ForumAccountFragment.this.account;
         // People is listed when the forum allows it for guests, or for signed-in users
         boolean peopleEnabled = !(account.forumConfig == null || account.isRestricted()
                 || (account.forumConfig.memberListEnabled == null || !account.forumConfig.memberListEnabled.equals("1")) && !account.isSignedIn());
         ForumBrowseCard.ForumBrowseItem item;
         if(peopleEnabled) {
            item = new ForumBrowseCard.ForumBrowseItem(this);
            item.label = ForumAccountFragment.this.getString(R.string.people);
            item.actionKey = "PEOPLE";
            item.iconRes = R.drawable.ic_group_grey600_48dp;
            this.items.add(item);
         }

         // Statistics is added unconditionally, which is why initCard can turn the empty view off.
         item = new ForumBrowseCard.ForumBrowseItem(this);
         item.label = ForumAccountFragment.this.getString(R.string.statistics);
         item.actionKey = "STATISTICS";
         item.iconRes = R.drawable.ic_view_list_grey600_18dp;
         this.items.add(item);
         return this.items;
      }

      @Override
      public int getChildLayoutId() {
         return ForumAccountFragment.this.context.configManager.theme.PrimaryBgColor.equals("DARK") ? R.layout.forum_account_cardwithlist_item_dark : R.layout.forum_account_cardwithlist_item_light;
      }

      /**
       * Unlike AccountCardHeader, an empty avatarUrl hides the icon view instead of loading a
       * default image.
       */
      public final class ForumBrowseHeader extends CardHeader {
         public String avatarUrl;

         public ForumBrowseHeader(Context context) {
            super(context, R.layout.forum_account_cardwithlist_header_main);
         }

         @Override
         public void setupInnerViewElements(View view) {
            if (view != null) {
               SimpleDraweeView avatar = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
               if (avatar != null) {
                  if (TextUtils.isEmpty(avatarUrl)) {
                     avatar.setVisibility(View.GONE);
                  } else {
                     try {
                        ImageRequest request = ImageRequestBuilder
                                .newBuilderWithSource(Uri.parse(avatarUrl))
                                .build();
                        PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
                                .setImageRequest(request);
                        controller.setAutoPlayAnimations(false);

                        avatar
                                .setController(controller
                                        .setOldController(avatar.getController()).build());
                     } catch (Exception e) {
                        ErrorLogger.log(e);
                     }
                  }
               }

               TextView textView = (TextView) view.findViewById(R.id.card_header_title);
               if (textView != null) {
                  textView.setText(this.mTitle);
                  if (ForumAccountFragment.this.context.configManager.theme.PrimaryBgColor.equals("DARK"))
                     textView.setTextColor(ForumAccountFragment.this.context.getResources().getColor(R.color.theme_dark_title));
                  else
                     textView.setTextColor(ForumAccountFragment.this.context.getResources().getColor(R.color.theme_light_title));
               }
            }
         }
      }

      public final class ForumBrowseItem extends CardWithList.DefaultListObject {
         public String label;
         public String value;
         public int iconRes;
         public String actionKey;

         public ForumBrowseItem(Card card) {
            super(card);
            this.setOnItemClickListener(new CardWithList.OnItemClickListener() {
               @Override
               public void onItemClick(CardWithList.ListObject listItem) {
                  ForumBrowseItem item = (ForumBrowseItem) listItem;
                  Intent intent;

                  // Keys other than these two do nothing on click.
                  if (item.actionKey.equals("STATISTICS")) {
                     intent = new Intent(ForumAccountFragment.this.context, ForumStatisticsActivity.class);
                     intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                     ForumAccountFragment.this.getActivity().startActivity(intent);
                  } else if (item.actionKey.equals("PEOPLE")) {
                     intent = new Intent(ForumAccountFragment.this.context, ForumPeopleActivity.class);
                     intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                     ForumAccountFragment.this.getActivity().startActivity(intent);
                  }

               }
            });
         }
      }
   }

   /**
    * Signs the module out on a background thread; the session cookie and token are cleared after
    * that call whatever it returned. The UI thread callbacks update nothing, and onPostExecute
    * only checks whether the fragment is still attached.
    */
   private final class ForumLogoutTask extends AsyncTaskBase {
      private boolean loaded;

      @Override
      protected Object doInBackground() {
         this.loaded = context.sessionManager.signOut(moduleId);
         context.sessionManager.sessionCookie = null;
         context.sessionManager.sessionToken = null;
         return null;
      }

      @Override
      protected void onPostExecute(Object result) {
         try {
            if (!ForumAccountFragment.this.isAdded())
               return;
         } catch (Exception e) {
            ErrorLogger.log(e);
         }

      }

      @Override
      protected void onPreExecute() {

      }

      @Override
      protected void onCancelled() {

      }
   }

   /**
    * Shows the progress bar, loads missing account data off the UI thread, then rebuilds both
    * cards and fades the bar out.
    */
   private final class LoadAccountTask extends AsyncTaskBase {
      @Override
      protected void onPreExecute() {
         // getView can be null once the view is gone; the resulting exception is logged and the
         // load still runs.
         try {
            ((ProgressBar)getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
         } catch (Exception e) {
            ErrorLogger.log(e);
         }
      }

      @Override
      protected Object doInBackground() {
         // onPostExecute does not read this result, so the cards are rebuilt after a failed load
         // too, from whatever account state is present.
         return this.loadAccount();
      }

      @Override
      protected void onCancelled() {
      }

      @Override
      protected void onPostExecute(Object result) {
         // The fragment may have been detached while the background work ran; building the cards
         // calls getString, which needs an attached fragment.
         if(!ForumAccountFragment.this.isAdded())
            return;

         // A new card object on every load makes initChildren read the account again; the first
         // load uses setCard, later loads use replaceCard on the existing view.
         ForumAccountFragment.AccountCard accountCardContent = new ForumAccountFragment.AccountCard(context);
         accountCardContent.init();
         if (accountCard.getCard() == null)
            accountCard.setCard(accountCardContent);
         else
            accountCard.replaceCard(accountCardContent);
         accountCard.setVisibility(View.VISIBLE);

         ForumAccountFragment.ForumBrowseCard forumBrowseContent = new ForumAccountFragment.ForumBrowseCard(context);
         forumBrowseContent.init();
         if (forumCard.getCard() == null)
            forumCard.setCard(forumBrowseContent);
         else
            forumCard.replaceCard(forumBrowseContent);
         forumCard.setVisibility(View.VISIBLE);

         try {
            if(getView() != null) {
               ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.progress);
               // The listener sets the bar to GONE when the fade ends, since a finished view
               // animation does not change the view's visibility.
               Animation an = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
               an.setAnimationListener(new ProgressFadeOutListener(progressBar));
               progressBar.startAnimation(an);
            }
         } catch (Exception e) {
            ErrorLogger.log(e);
         }

      }

      private Boolean loadAccount() {
         // Each step runs only when needed: the config when it is null, the user when it is null,
         // and stored credentials are handed to the session manager only when it has none. Any
         // exception is logged and false returned; a step that already succeeded, such as the
         // config load, is not undone.
         try {
            if(account.forumConfig == null)
               context.sessionManager.loadForumConfig(moduleId);

            if(account.user == null) {
               if(!context.sessionManager.hasCredentials()) {
                  String email = context.credentialStore.getLogin(account);
                  String password = context.credentialStore.getPassword(account);
                  context.sessionManager.setCredentials(email, password);
               }

               context.sessionManager.loadUser(moduleId);
            }

            return true;
         } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
         }
      }
   }

   /**
    * Hides the progress bar at the end of its fade; start and repeat need no action.
    */
   final class ProgressFadeOutListener implements Animation.AnimationListener {
      private ProgressBar progressBar;

      public ProgressFadeOutListener(ProgressBar view) {
         this.progressBar = view;
      }

      @Override
      public void onAnimationEnd(Animation animation) {
         this.progressBar.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationStart(Animation animation) {
      }
   }
}
