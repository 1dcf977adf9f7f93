/*
 * Robolectric tests of Main and its three list tabs, run without sending requests to the real
 * servers. Each test builds a fresh Main, then starts a tab's list activity by hand through tab().
 * That helper builds the activity from the tab spec's intent, makes Main its parent, pads the tab
 * widget to three indicators and registers the activity in Main's LocalActivityManager under the
 * tag. The tests then drive the list's WebViewClient and its "AndroidApp" JavaScript interface
 * directly and read the results from Robolectric shadows. ServerJobsTest reuses tab(), page(),
 * waitFor() and rate(), and both classes share the one server that ServerJobsTest.startServer
 * creates.
 */
package com.obderio.holidayhdwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs of the app that need no wallpaper server: start, list, navigation and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Prefix of the list page URL; each tab appends its sort number, so the Popular tab (tid2) is
     * expected to load LIST + "2".
     */
    static final String LIST = "http://content.example/wallpapers/holidaywallpapers.php?a=1&app=holidayhdwallpapers&sort=";
    /**
     * Rebuilt before every test, so no tab state or dialog carries over from one test to the next.
     */
    Main main;
    TabHost tabHost;

    /**
     * Both test classes call ServerJobsTest.startServer, which returns early once a server exists,
     * so whichever class runs first creates it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // the update check and the rating reach the stand-in server, not the network
        ServerJobsTest.startServer();
    }

    @Before
    public void startMain() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so
        // Main's tabs exist before any test reads them.
        main = Robolectric.buildActivity(Main.class).setup().get();
        tabHost = main.findViewById(android.R.id.tabhost);
    }

    HolidayHDWallpapers tab(String tag) throws Exception {
        // Shorthand for the static helper, bound to this test's Main.
        return tab(main, tag);
    }

    /** Plays TabHost's part: starts the tab's list activity from its intent, under Main, with the three indicators. */
    static HolidayHDWallpapers tab(Main main, String tag) throws Exception {
        // Looked up from the Main that is passed in rather than the field, because ServerJobsTest
        // calls this helper without an AppTest instance.
        TabHost tabHost = main.findViewById(android.R.id.tabhost);
        // The tab spec's content intent names the list activity class and carries its extras, such
        // as signID.
        Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
        // Building the activity with that intent makes its getIntent() return the same extras that
        // TabHost would hand it.
        HolidayHDWallpapers list = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(HolidayHDWallpapers.class), intent)
                .setup().get();
        // Makes getParent() on the list return Main, as it would for an activity hosted in a tab.
        shadowOf(list).setParent(main);
        TabWidget widget = tabHost.getTabWidget();
        // Only the missing children are added, so a Main whose widget already holds three or more
        // children gains none when several tabs are opened on it; visibleTabs() reads children 0
        // to 2 and needs all three.
        while (widget.getChildCount() < 3) {
            widget.addView(new TextView(main));
        }
        // LocalActivityRecord is a hidden nested class, so it is built by reflection with its
        // (tag, intent) constructor.
        Object record = ReflectionHelpers.callConstructor(
                Class.forName("android.app.LocalActivityManager$LocalActivityRecord"),
                ClassParameter.from(String.class, tag), ClassParameter.from(Intent.class, intent));
        // Points the record at the activity built above instead of one the manager would start
        // itself.
        ReflectionHelpers.setField(record, "activity", list);
        // Putting the record into mActivities under the tag lets a lookup by that tag through
        // Main's LocalActivityManager find this list; a second call with the same tag replaces the
        // earlier entry.
        ReflectionHelpers.<Map<String, Object>>getField(main.getLocalActivityManager(), "mActivities").put(tag, record);
        return list;
    }

    static WebView webView(Activity list) {
        // The list activity's WebView, found by its layout id.
        return list.findViewById(R.id.webview);
    }

    static WebViewClient client(Activity list) {
        // The client the list installed on its WebView; tests call its callbacks in place of real
        // page loads.
        return shadowOf(webView(list)).getWebViewClient();
    }

    static JavaScriptInterface page(Activity list) {
        // The object the list registered under the JavaScript name "AndroidApp"; the cast fails if
        // something of another type sits under that name.
        return (JavaScriptInterface) shadowOf(webView(list)).getJavascriptInterface("AndroidApp");
    }

    /**
     * Polls at most 200 times with 50 ms sleeps, about 10 seconds in all, and idles the main
     * looper each round so that work posted from background threads (toasts, started activities)
     * actually runs.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold once the rounds run out.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Counts how many of the first three tab indicators are VISIBLE: 3 while the list shows and 0
     * after a wallpaper view page hides them.
     */
    int visibleTabs() {
        int n = 0;
        for (int i = 0; i < 3; i++) {
            n += tabHost.getTabWidget().getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return n;
    }

    @Test
    public void startShowsRecentPopularCategoriesTabs() {
        String[] labels = {"Recent", "Popular", "Categories"};
        Class<?>[] lists = {Recent.class, Popular.class, Categories.class};
        // Recent, under tag tid1, must be the tab selected at start.
        assertEquals("tid1", tabHost.getCurrentTabTag());
        // With Main's listener removed, setCurrentTab only moves the selection, so the loop checks
        // the specs without triggering any reloads.
        tabHost.setOnTabChangedListener(null);
        for (int i = 0; i < 3; i++) {
            tabHost.setCurrentTab(i);
            // Tags run tid1 to tid3 in the same order as the labels and classes above, so index i
            // pairs with tag "tid" + (i + 1).
            TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag("tid" + (i + 1));
            assertEquals("tid" + (i + 1), tabHost.getCurrentTabTag());
            assertEquals(labels[i], shadowOf(spec).getIndicatorLabel());
            assertNotNull(shadowOf(spec).getIndicatorIcon());
            Intent intent = shadowOf(spec).getContentAsIntent();
            assertEquals(lists[i].getName(), intent.getComponent().getClassName());
            // Every tab's intent carries signID 1; getIntExtra returns the default 0 when the
            // extra is missing.
            assertEquals(1, intent.getIntExtra("signID", 0));
        }
    }

    @Test
    public void eachListLoadsItsSortWithLoadingDialog() throws Exception {
        // tags[sort - 1] pairs sort 1 with tid1, sort 2 with tid2 and sort 3 with tid3.
        String[] tags = {"tid1", "tid2", "tid3"};
        for (int sort = 1; sort <= 3; sort++) {
            HolidayHDWallpapers list = tab(tags[sort - 1]);
            WebView webView = webView(list);
            assertEquals(LIST + sort, shadowOf(webView).getLastLoadedUrl());
            assertTrue(webView.getSettings().getJavaScriptEnabled());
            assertNotNull(page(list));
            // The latest dialog is the one the list showed during its own start; the cast fails if
            // anything else was shown last.
            ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertEquals("Loading. Please wait...", shadowOf(pd).getMessage());
            assertTrue(pd.isShowing());
            // Calling the client's onPageFinished by hand stands for the page finishing its load
            // and must dismiss the loading dialog.
            client(list).onPageFinished(webView, LIST + sort);
            assertFalse(pd.isShowing());
        }
    }

    /**
     * Checks that reselecting a tab reloads its list only after a navigation through the
     * WebViewClient.
     */
    @Test
    public void tabSwitchReloadsOnlyAListLeftByALink() throws Exception {
        HolidayHDWallpapers recent = tab("tid1");
        // Loaded straight into the WebView, bypassing the client, so the list does not count it as
        // having left its page.
        webView(recent).loadUrl("about:blank");
        tabHost.setCurrentTabByTag("tid1");
        assertEquals("about:blank", shadowOf(webView(recent)).getLastLoadedUrl());
        // A link followed through the client marks the list as left, so selecting its tab again
        // must reload LIST + 1.
        client(recent).shouldOverrideUrlLoading(webView(recent), "http://content.example/wallpapers/page.php");
        tabHost.setCurrentTabByTag("tid1");
        assertEquals(LIST + 1, shadowOf(webView(recent)).getLastLoadedUrl());
    }

    @Test
    public void linksLoadInsideHideTabsOrOpenOutside() throws Exception {
        HolidayHDWallpapers list = tab("tid1");
        WebView webView = webView(list);
        // Finishes the first load, so the dialog checked below must be a new one raised by the
        // link.
        client(list).onPageFinished(webView, LIST + 1);
        String page = "http://content.example/wallpapers/page.php";
        // A link on the same site is handled in place: the client returns true, loads it in the
        // WebView, shows a loading dialog and keeps all three tabs.
        assertTrue(client(list).shouldOverrideUrlLoading(webView, page));
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, visibleTabs());
        // A view page for one image must hide all three tabs and start no outside activity.
        String view = "http://content.example/wallpapers/view?img=a.jpg";
        client(list).shouldOverrideUrlLoading(webView, view);
        assertEquals(view, shadowOf(webView).getLastLoadedUrl());
        assertEquals(0, visibleTabs());
        assertNull(shadowOf(list).getNextStartedActivity());
        // A link to another host must go to an ACTION_VIEW intent, leaving the WebView on the view
        // page.
        client(list).shouldOverrideUrlLoading(webView, "http://other.example/");
        Intent outside = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://other.example/", outside.getDataString());
        assertEquals(view, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackOrClosesOnSecondPress() throws Exception {
        HolidayHDWallpapers list = tab("tid1");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Tabs are hidden first so the test can see that going back shows them again.
        main.hideAllTabs();
        shadowOf(webView(list)).setCanGoBack(true);
        // With history, Back calls goBack once, is reported as handled and restores the three
        // tabs.
        assertTrue(list.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView(list)).getGoBackInvocations());
        assertEquals(3, visibleTabs());
        shadowOf(webView(list)).setCanGoBack(false);
        // Without history, the first Back must leave the list open; only the second press finishes
        // it.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(list.isFinishing());
        list.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(list.isFinishing());
    }

    @Test
    public void failedLoadShowsConnectionError() throws Exception {
        HolidayHDWallpapers list = tab("tid1");
        // Reports a load failure for the list URL straight to the client.
        client(list).onReceivedError(webView(list), -2, "offline", LIST + 1);
        TextView error = list.findViewById(R.id.tvnointernet);
        // The WebView must be INVISIBLE rather than GONE, with the error text in white bold in its
        // place.
        assertEquals(View.INVISIBLE, webView(list).getVisibility());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Connection to the server is not possible. Please try again later.", error.getText().toString());
        assertEquals(Color.WHITE, error.getCurrentTextColor());
        assertEquals(Typeface.BOLD, error.getTypeface().getStyle());
    }

    @Test
    public void pageToastIsLongOnlyWhenAsked() throws Exception {
        JavaScriptInterface page = page(tab("tid1"));
        // Only the "long" argument gives LENGTH_LONG; the "short" argument gives LENGTH_SHORT.
        page.showToast("Saved", "long");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        page.showToast("Hi", "short");
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void menuShareOffersTheAppLink() throws Exception {
        HolidayHDWallpapers list = tab("tid1");
        shadowOf(list).clickMenuItem(R.id.ic_menu_share);
        // The started activity is a chooser, so the send intent is read from its EXTRA_INTENT.
        Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).contains("Holiday HD Wallpapers"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://apps.example/id=holidayhdwallpapers"));
    }

    /**
     * Opens the rate dialog from the menu, sets the stars and presses the given button, then idles
     * the main looper so work posted by the click runs; ServerJobsTest also uses this helper, with
     * 0 and 3 stars.
     */
    static AlertDialog rate(Activity list, int stars, int button) {
        shadowOf(list).clickMenuItem(R.id.ic_menu_rate);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingbarstars)).setRating(stars);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Checks that cancelling keeps nothing, that confirming stores the rating and that the dialog
     * reopens with the stored stars.
     */
    @Test
    public void rateDialogNamesStarsAndKeepsTheRating() throws Exception {
        HolidayHDWallpapers list = tab("tid1");
        AlertDialog dialog = rate(list, 3, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Rate Holiday HD Wallpapers app", shadowOf(dialog).getTitle());
        // Three stars must be named "Average".
        assertEquals("Average", ((TextView) dialog.findViewById(R.id.ratingdefinition)).getText().toString());
        // After the negative button, nothing may be stored under user_rating in MyAppPreferences.
        assertFalse(list.getSharedPreferences("MyAppPreferences", 0).contains("user_rating"));
        rate(list, 3, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Thank you for your rating.", ShadowToast.getTextOfLatestToast());
        shadowOf(list).clickMenuItem(R.id.ic_menu_rate);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The reopened dialog must start at the three stars confirmed before.
        assertEquals(3f, ((RatingBar) dialog.findViewById(R.id.ratingbarstars)).getRating(), 0f);
    }

    @Test
    public void menuMoreAppsOpensTheAppsPage() throws Exception {
        HolidayHDWallpapers list = tab("tid1");
        shadowOf(list).clickMenuItem(R.id.ic_menu_more);
        assertEquals("http://apps.example/moreapps-holidayhdwallpapers", shadowOf(list).getNextStartedActivity().getDataString());
    }

    /**
     * Checks that the feedback mail targets a particular resolved activity only when the package
     * manager offers one.
     */
    @Test
    public void feedbackMailPrefersGmail() throws Exception {
        HolidayHDWallpapers list = tab("tid1");
        shadowOf(list).clickMenuItem(R.id.ic_menu_feedback);
        Intent mail = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@apps.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback Holiday HD Wallpapers v1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // No matching activity is registered yet, so the intent must carry no component.
        assertNull(mail.getComponent());
        ResolveInfo gmail = new ResolveInfo();
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = "com.google.android.gm";
        gmail.activityInfo.name = "com.google.android.gm.ComposeActivityGmail";
        // Registers an activity of the package the test names that answers ACTION_SEND with
        // text/plain; the next feedback mail must be addressed to that activity's class.
        shadowOf(list.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), gmail);
        shadowOf(list).clickMenuItem(R.id.ic_menu_feedback);
        assertEquals(gmail.activityInfo.name, shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutDialogClosesOnOk() throws Exception {
        HolidayHDWallpapers list = tab("tid1");
        shadowOf(list).clickMenuItem(R.id.ic_menu_about);
        Dialog about = ShadowDialog.getLatestDialog();
        // The about item must show a MyDialog, whose about layout holds the app name and an OK
        // button.
        assertTrue(about instanceof MyDialog && about.isShowing());
        assertEquals("Holiday HD Wallpapers", ((TextView) about.findViewById(R.id.TextView01)).getText().toString());
        about.findViewById(R.id.OkButton).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void menuHoldsItsItemsAndExitFinishes() throws Exception {
        HolidayHDWallpapers list = tab("tid1");
        // A fresh RoboMenu lets the test count the inflated items directly instead of going
        // through the shadow.
        RoboMenu menu = new RoboMenu(list);
        assertTrue(list.onCreateOptionsMenu(menu));
        // Six items in all; exit is among them and must finish the list.
        assertEquals(6, menu.size());
        list.onOptionsItemSelected(menu.findItem(R.id.ic_menu_exit));
        assertTrue(list.isFinishing());
    }
}
