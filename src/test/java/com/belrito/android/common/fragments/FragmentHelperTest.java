/*
 * Robolectric tests of FragmentHelper as it is used by a PanelHost activity: fragments are shown
 * by tag, removed with goBack, cleared, and held back while the activity is paused. One test uses
 * the default phone configuration and the other the sw600dp tablet qualifier. Fragment changes are
 * posted to the main looper, so every check of visibility comes after idleMainLooper has run them.
 */
package com.belrito.android.common.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.support.v4.app.Fragment;

import com.belrito.android.common.activity.PanelHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FragmentHelperTest {

    @Test
    public void aPhoneCoversTheTabsWithPanelsThatBackRemoves() throws Exception {
        PanelHost host = Robolectric.setupActivity(PanelHost.class);
        FragmentHelper panels = host.panels;
        // showFragment with a tag and a new fragment returns that fragment, so the test keeps it
        // to check its state later.
        Fragment card = panels.showFragment("CONTACT_DETAIL_FRAGMENT_TAG", new WelcomeFragment());
        Fragment chooser = panels.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG", new WelcomeFragment());
        idleMainLooper();
        // On the phone the detail tag hides the tabs and the chooser tag leaves them shown; the
        // test checks both after the chooser is shown last.
        assertTrue("the chooser leaves the tabs to choose from", chooser.isVisible() && card.isHidden() && host.tabs.isShown());
        // With only a tag, showFragment brings back the fragment already added under that tag
        // rather than creating another one.
        assertSame(card, panels.showFragment("CONTACT_DETAIL_FRAGMENT_TAG"));
        idleMainLooper();
        assertTrue(card.isVisible() && chooser.isHidden() && !host.tabs.isShown());
        // goBack is called from a second thread until it returns false; join waits for that
        // thread, and the looper is then idled to run what it posted.
        Thread back = new Thread(() -> {
            while (panels.goBack()) {
                Thread.yield();
            }
        });
        back.start();
        back.join();
        idleMainLooper();
        assertFalse(card.isAdded() || chooser.isAdded() || panels.hasVisibleFragment());
        // Once everything has been removed on the default configuration, asking for WELCOME
        // returns null.
        assertTrue(host.tabs.isShown() && panels.showFragment(FragmentHelper.WELCOME) == null);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletKeepsItsWelcomeFragmentAndWaitsWhilePaused() {
        ActivityController<PanelHost> screen = Robolectric.buildActivity(PanelHost.class).setup();
        FragmentHelper panels = screen.get().panels;
        Fragment welcome = panels.getFragment(FragmentHelper.WELCOME);
        // While the activity is paused, the new card is not added; the test checks that it is
        // added only after resume and an idle.
        screen.pause();
        Fragment card = panels.showFragment("CONTACT_DETAIL_FRAGMENT_TAG", new WelcomeFragment());
        idleMainLooper();
        assertTrue(welcome.isVisible() && !card.isAdded());
        screen.resume();
        idleMainLooper();
        assertTrue(card.isVisible() && welcome.isHidden() && screen.get().tabs.isShown());
        // clearFragments brings WELCOME back, and goBack then returns false because nothing is
        // left to remove.
        panels.clearFragments();
        idleMainLooper();
        assertTrue(welcome.isVisible() && panels.isFragmentShown(FragmentHelper.WELCOME) && !panels.goBack());
    }
}
