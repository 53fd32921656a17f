/*
 * Shows one matchmaking person's details. loadPerson finds the person in the current user's cached
 * list, or else requests them from the server and waits until the reply arrives. It also pre-sorts
 * the person's category ids against the user's own. onResumeContent then fills the views, wires
 * the contact and action buttons to onClick, and renders the category profile, either as HTML in a
 * WebView built from a template asset or as native TextViews. A receiver registered between
 * onStartContent and onStopContent marks the contact confirmed when a matching peer id is
 * broadcast, and footer refresh sends upcoming device calendar events as busy times to fetch free
 * meeting slots.
 */
package app.matchmaking;

import com.bumptech.glide.request.target.Target;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import api.MatchmakingApi;
import api.MeetingApi;
import api.UserStore;

import base.BaseDetailFragment;

import catalog.CategoryCatalog;
import catalog.CategoryEntry;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import common.AppConfig;
import common.Logger;

import content.ViewMode;

import de.eyeled.android.eyeguidecf.AssetLoader;
import de.eyeled.android.eyeguidecf.EyeGuideCFApp;
import de.eyeled.android.eyeguidecf.R;
import de.eyeled.android.eyeguidecf.views.CircleImageView;
import de.eyeled.android.eyeguidecf.views.SectionHeaderView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import matching.MatchSorter;

import model.CategorySelection;
import model.MatchmakingPerson;
import model.MatchmakingUser;
import model.TimeSlot;

import net.RequestCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bumptech.glide.load.engine.GlideException;

import sections.PersonSections;

import social.SocialLinks;

import util.CalendarHelper;
import util.PersonHistory;
import util.ResponseHelper;
import util.StringHelper;
import util.UriBuilder;
import util.UriHelper;

/**
 * Implements View.OnClickListener so every button set up with this as listener reaches the single
 * onClick dispatcher, which tells buttons apart by comparing the clicked view with the stored
 * fields.
 */
public class MatchmakingPersonDetailFragment
        extends BaseDetailFragment
        implements View.OnClickListener {

    private CircleImageView photoView;
    private TextView nameView;
    private TextView subtitleView;
    private TextView aboutView;
    private TextView quoteView;
    private View quoteSection;
    private TextView statusView;
    private TextView languageView;
    /**
     * hideHintView, showProfileButton and hideButton are only made visible by updateHideButtons,
     * which runs when hiding contacts is enabled in AppConfig.
     */
    private TextView hideHintView;
    private Button unhideButton;
    private Button hideContactButton;
    private Button sendContactButton;
    private Button openDetailButton;
    private Button showProfileButton;
    private Button hideButton;
    private EditText messageEdit;
    private Button sendButton;
    
    /**
     * Assigned in onResumeContent from setupButton results; onClick matches views against these
     * fields, so a field that is still null never matches a click.
     */
    private Button primaryButton;
    private Button secondaryButton;
    private Button websiteButton;
    private Button youtubeButton;
    private Button calendarButton;
    private Button homepageButton;
    private Button linkedinButton;
    private Button twitterButton;
    private Button instagramButton;
    private Button facebookButton;
    private Button urlButton;
    private ViewGroup interestsContainer;
    private ViewGroup searchContainer;
    /**
     * offerContainer and searchContainer receive the native fallback lists for the offer and
     * search types, and in HTML mode their first child is read as a SectionHeaderView to get the
     * group header text.
     */
    private ViewGroup offerContainer;
    private ViewGroup actionsContainer;
    private ViewGroup hideHintContainer;
    /**
     * Becomes visible only when the HTML template asset is non-empty; renderProfile also checks
     * its visibility so the profile is not built a second time.
     */
    private WebView profileWebView;
    /**
     * Set by loadPerson; if it is still null when content resumes, the screen closes instead of
     * showing empty views.
     */
    private MatchmakingPerson person;
    /**
     * Logged-in user from UserStore; a 403 reply sets it to null, and with no user loadPerson
     * skips the person lookup and category matching.
     */
    private MatchmakingUser currentUser;
    /**
     * Raw map from category key to a CategorySelection whose ids per type are ordered against the
     * user's opposite type; it stays null when the person has no categories, and renderProfile
     * then renders nothing.
     */
    private HashMap personCategories;
    /**
     * Registered in onStartContent and unregistered in onStopContent, so confirmations only update
     * the screen while it is started.
     */
    private PeerChangeReceiver contactReceiver = new PeerChangeReceiver();
    /**
     * Unfiltered catalog used only to look up section titles by key in ViewMode.LIST.
     */
    private CategoryCatalog categoryCatalog = new CategoryCatalog();


    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {
        // Fails before inflating when there is no content URI; otherwise the method only binds
        // views, and all content is filled later in onResumeContent.
        if (contentUri == null) {
            throw new Exception("Invalid uri");
        }
        View view = inflater.inflate(R.layout.matchmaking_person_detail, container, false);
        photoView = view.findViewById(R.id.photo);
        interestsContainer = view.findViewById(R.id.interests_container);
        searchContainer = view.findViewById(R.id.search_container);
        offerContainer = view.findViewById(R.id.offer_container);
        profileWebView = view.findViewById(R.id.profile_content);
        nameView = view.findViewById(R.id.name);
        subtitleView = view.findViewById(R.id.subtitle);
        aboutView = view.findViewById(R.id.about);
        quoteView = view.findViewById(R.id.quote);
        quoteSection = view.findViewById(R.id.quote_section);
        hidePersonButton = view.findViewById(R.id.hide_person_button);
        actionsContainer = view.findViewById(R.id.actions_container);
        messageEdit = view.findViewById(R.id.message_edit);
        sendButton = view.findViewById(R.id.send_button);
        statusView = view.findViewById(R.id.send_message_status);
        languageView = view.findViewById(R.id.language_view);
        hideHintContainer = view.findViewById(R.id.hide_hint_section);
        hideHintView = view.findViewById(R.id.hide_hint);
        showProfileButton = view.findViewById(R.id.show_profile_button);
        hideButton = view.findViewById(R.id.hide_button);

        // The root stays GONE until onResumeContent has filled it and makes getView() visible.
        view.setVisibility(View.GONE);
        return view;
    }

    @Override
    protected boolean keepsState() {
        return true;
    }

    @Override
    protected void onResumeContent() {
        super.onResumeContent();
        // A null person means the lookup found nothing or the request failed, so the screen is
        // closed rather than shown empty.
        if (person == null) {
            navigator.close();
        } else {
            // The hide-person button needs both the global AppConfig switch and a hideable person;
            // its label follows the person's state through getHideButtonLabel.
            if (AppConfig.isHidePersonEnabled() && person.isHideable()) {
                setupHidePersonButton(getString(getHideButtonLabel()), person, this);
            } else {
                hidePersonButton.setVisibility(View.GONE);
            }
        
            // Each contact value goes to setupButton with this as listener; the calendar button
            // gets a null value when the person has no meetings.
            primaryButton = setupButton(person.getPhone(), R.id.primary_contact, this);
            secondaryButton = setupButton(person.getMobile(), R.id.secondary_contact, this);
            websiteButton = setupButton(person.getEmail(), R.id.website, this);
            homepageButton = setupButton(person.getWebsite(), R.id.homepage, this);
            linkedinButton = setupButton(person.getLinkedin(), R.id.linkedin, this);
            twitterButton = setupButton(person.getTwitter(), R.id.twitter, this);
            instagramButton = setupButton(person.getInstagram(), R.id.instagram, this);
            facebookButton = setupButton(person.getFacebook(), R.id.facebook, this);
            youtubeButton = setupButton(person.getYoutube(), R.id.youtube, this);
            calendarButton = setupButton(person.hasMeetings() ? getString(R.string.matchmaking_detail_exchange_meeting_appointment) : null, R.id.detail_calendar_button, this);
            urlButton = setupButton(getText(R.string.detail_open_external_url).toString(), R.id.detail_url_button, this);

            // The external URL button is visible only for external persons, and onClick parses
            // person.getExternalUrl() when it is pressed.
            if (person.isExternal()) {
                urlButton.setVisibility(View.VISIBLE);
            } else {
                urlButton.setVisibility(View.GONE);
            }

            sendContactButton = setupButton(getText(R.string.matchmaking_detail_send_contact).toString(), R.id.send_contact_button, this);
            // Whether a contact can be sent is asked of MatchmakingApi for this person id again on
            // every resume.
            if (MatchmakingApi.canSendContact(person.getId())) {
                sendContactButton.setVisibility(View.VISIBLE);
            } else {
                sendContactButton.setVisibility(View.GONE);
            }

            unhideButton = setupButton(getText(R.string.matchmaking_detail_unhide_contact).toString(), R.id.unhide_detail_button, this);
            // Once the contact is confirmed, or for external persons, this button leads to the
            // meeting screen built by UriBuilder.meetingUri.
            unhideButton.setVisibility(person.contactConfirmed || person.isExternal() ? View.VISIBLE : View.GONE);

            hideContactButton = setupButton(getText(R.string.matchmaking_detail_hide_contact).toString(), R.id.hide_contact_button, this);
            // Needs chat enabled, a confirmed contact and chatAllowed set to true; the null check
            // comes first so an unset Boolean is not unboxed, which would throw a
            // NullPointerException.
            hideContactButton.setVisibility(AppConfig.isChatEnabled() && person.contactConfirmed && person.chatAllowed != null && person.chatAllowed ? View.VISIBLE : View.GONE);

            openDetailButton = setupButton(getText(R.string.matchmaking_detail_open_detail).toString(), R.id.detail_open_detail_button, this);
            openDetailButton.setVisibility(person.contactConfirmed ? View.VISIBLE : View.GONE);

            // Circular cropping is turned off when there is no image URL so the placeholder icon
            // is drawn as is; loadPhotoLater turns it off again after a failed load.
            if (person.getImageUrl() == null || person.getImageUrl().isEmpty()) {
                photoView.setDisableCircularTransformation(true);
            } else {
                photoView.setDisableCircularTransformation(false);
            }

            // The listener only reacts to failures; the placeholder shows while the image loads.
            Glide.with(getActivity())
                    .load(person.getImageUrl())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.ic_account_circle_white_48dp))
                    .listener(createImageLoadListener())
                    .into(photoView);

            nameView.setText(person.getName());

            // For example, job title "Designer" with company "Studio" gives "Designer", the
            // localized R.string.at word, then "Studio"; a company alone gives just the company,
            // and neither gives an empty string.
            String subtitle;
            if (!StringHelper.isEmpty(person.getJobTitle())) {
                subtitle = person.getJobTitle();
                if (!StringHelper.isEmpty(person.getCompany())) {
                    subtitle += " " + getString(R.string.at) + " " + person.getCompany();
                }
            } else if (!StringHelper.isEmpty(person.getCompany())) {
                subtitle = person.getCompany();
            } else {
                subtitle = "";
            }
            // Tracks whether subtitle, about and quote are all empty; only in that case is the
            // whole quote section hidden.
            boolean emptyAll = true;
            if (subtitle.isEmpty()) {
                hideView(subtitleView);
            } else {
                subtitleView.setText(subtitle);
                emptyAll = false;
            }

            String about = person.getAbout();
            if (TextUtils.isEmpty(about)) {
                hideView(aboutView);
            } else {
                aboutView.setText(about);
                emptyAll = false;
            }

            if (TextUtils.isEmpty(person.getQuote())) {
                hideView(quoteView);
            } else {
                showView(quoteView);
                // The quote is wrapped in straight double quotes before display, e.g. Think big
                // becomes "Think big".
                String quote = "\"" + person.getQuote() + "\"";
                quoteView.setText(quote);
                emptyAll = false;
            }
            if (emptyAll) {
                hideView(quoteSection);
            }

            // There are three states: a confirmed or external contact hides the whole request
            // area; a request already sent hides the input and shows a status text; otherwise the
            // message form stays and the send button is wired.
            if (person.contactConfirmed || person.isExternal()) {
                actionsContainer.setVisibility(View.GONE);
            } else if (person.isRequestSent()) {
                sendButton.setVisibility(View.GONE);
                messageEdit.setVisibility(View.GONE);
                statusView.setText(2131820987);
            } else {
                // Shows the person's language in the app's language, e.g. code "de" in an English
                // UI reads "German"; if the display name comes out empty the label stays hidden.
                if (!TextUtils.isEmpty(person.getLanguage())) {
                    String language = AppConfig.getLanguage();
                    Locale locale = new Locale(language);
                    String personLanguage = new Locale(person.getLanguage()).getDisplayLanguage(locale);
                    if (!TextUtils.isEmpty(personLanguage)) {
                        languageView.setText(String.format(getString(R.string.matchmaking_detail_matching_language), personLanguage));
                        languageView.setVisibility(View.VISIBLE);
                    }
                }

                // Asks for confirmation first; only the positive button sends the request, with
                // the message text read at that moment.
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Dialog dialog = new AlertDialog.Builder(getActivity())
                                .setMessage(getString(R.string.send_message_confirm_message, person.getName()))
                                .setTitle(R.string.send_message_confirm_caption)
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MatchmakingApi.sendContactRequest(getActivity(), new RequestCallback() {
                                            @Override
                                            public void onSuccess(String result) {
                                                try {
                                                    // handleError returning false counts as success: the
                                                    // button and input are disabled so the same request
                                                    // cannot be sent twice.
                                                    if (!ResponseHelper.handleError(new JSONObject(result), getActivity())) {
                                                        sendButton.setEnabled(false);
                                                        messageEdit.setEnabled(false);
                                                        sendButton.setText(2131820989);
                                                    }
                                                } catch (JSONException e) {
                                                    Logger.logException(e);
                                                }
                                            }

                                            @Override
                                            public void onFailure(Exception e) {
                                                ResponseHelper.showError(getActivity());
                                            }

                                            @Override
                                            public void onHttpError(int statusCode, String response) {
                                                // A 403 reply clears the session and closes the
                                                // screen, a 410 reply reports a closed group, and
                                                // any other status shows a generic error.
                                                if (statusCode == 403) {
                                                    ResponseHelper.clearSession();
                                                    navigator.close();
                                                } else if (statusCode == 410) {
                                                    ResponseHelper.showMessage(getActivity(), R.string.matchmaking_group_closed);
                                                } else {
                                                    ResponseHelper.showError(getActivity());
                                                }
                                            }
                                        }, currentUser.getId(), person.getId(), messageEdit.getText().toString());
                                    }
                                })
                                .setCancelable(true)
                                .create();
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    }
                });

            }
            // The hide hint section only appears when hiding contacts is enabled, and
            // updateHideButtons then picks which of its two buttons is visible.
            if (AppConfig.isHideContactEnabled()) {
                hideHintContainer.setVisibility(View.VISIBLE);
                updateHideButtons();
            }

            // Fills the interests list from the sections PersonSections builds for this person,
            // using the interests header and label strings.
            LinearLayout list = rootView.findViewById(R.id.interests);
            fillSection(list,
                    PersonSections.build(person),
                    R.string.matchmaking_detail_interests_header,
                    R.string.matchmaking_detail_interests);

            // The profile is rendered after the views above are set, and the root, left GONE in
            // createView, is made visible only at the end.
            renderProfile();
            getView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getLayoutResource() {
        return 2131623942;
    }

    // The label depends on the person's current visibility state.
    private int getHideButtonLabel() {
        // States 4 and 8 each have their own label; any other state falls back to the default
        // label.
        switch (person.getState()) {
            case 4:
                return 2131820765;
            case 8:
                return 2131820766;
        }
        return 2131820764;
    }

    /**
     * Looks in the current user's own person list first. Only when the person is absent does it
     * ask the server and wait on a semaphore until a callback releases it, so it returns with
     * person either set or still null.
     */
    @Override
    protected void loadPerson() throws Exception {
        currentUser = UserStore.getCurrentUser(getActivity());

        String personId = UriHelper.getId(contentUri);
        // An empty id in the content URI throws before any lookup.
        if (TextUtils.isEmpty(personId)) {
            throw new Exception("ID is missing");
        }

        if (currentUser != null) {
            person = currentUser.findPerson(personId);

            if (person == null) {
                // Starts with zero permits so acquire waits until a callback calls release; each
                // callback path releases once, including when the JSON fails to parse.
                final Semaphore semaphore = new Semaphore(0);
                MatchmakingApi.loadPerson(getActivity(),
                        false,
                        new RequestCallback() {
                            @Override
                            public void onSuccess(String response) {
                                Logger.info(response);

                                try {
                                    JSONObject json = new JSONObject(response);
                                    if (!ResponseHelper.handleError(json, getActivity())) {
                                        person = MatchmakingPerson.fromJson(json);
                                    }
                                } catch (JSONException e) {
                                    Logger.error(MatchmakingPersonDetailFragment.class, e);
                                }
                                semaphore.release();
                            }

                            @Override
                            public void onFailure(Exception e) {
                                ResponseHelper.showError(getActivity());
                                semaphore.release();
                            }

                            @Override
                            public void onHttpError(int statusCode, String response) {
                                if (statusCode == 403) {
                                    // A 403 reply drops the current user and clears the session
                                    // instead of showing an error.
                                    currentUser = null;
                                    ResponseHelper.clearSession();
                                } else {
                                    ResponseHelper.showError(getActivity());
                                }
                                semaphore.release();
                            }
                        },
                        currentUser.getId(),
                        personId);
                // wait for the asynchronous person request
                semaphore.acquire();
                // Still no person after the request: the method logs it and returns early,
                // skipping category matching and the history entry.
                if (person == null) {
                    Logger.info("Person not found: " + personId);
                    return;
                }
            }

            // For each category key, every type of the person's ids is ordered by MatchSorter
            // against the user's ids of the opposite type. Lists of one item are kept unsorted,
            // and a missing user selection passes null to the sorter.
            if (person.categories != null) {
                personCategories = new HashMap();
                Set<String> keys = person.categories.keySet();
                for (String key : keys) {
                    CategorySelection cats = person.categories.get(key);

                    CategorySelection matched = new CategorySelection();
                    CategorySelection userCats = currentUser.categories.get(key);

                    for (String type : CategorySelection.types()) {
                        List personItems = cats.getIds(type);
                        List userItems = (userCats != null) ? userCats.getIds(CategorySelection.oppositeType(type)) : null;
                        if (personItems != null) {
                            List matchItems = personItems.size() > 1 ?
                                    MatchSorter.sort(key, personItems, userItems) : personItems;
                            matched.setIds(type, matchItems);
                        }
                    }

                    personCategories.put(key, matched);
                }
            }
        } else {
            // No current user: the not-found message is posted to the main looper, so it is shown
            // from the UI thread whatever thread loadPerson runs on.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showPersonNotFound();
                }
            });
        }

        // Recording the person in PersonHistory is wrapped so that a failure there is only logged
        // and does not fail the load.
        try {
            if (person != null) {
                PersonHistory.getInstance().add(person);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void showPersonNotFound() {
        ResponseHelper.showMessage(getActivity(), R.string.unknown_person_description);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is only set up once a person has been loaded; before that the call does
        // nothing.
        if (menu != null && person != null) {
            setupMenu(menu);
        }
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    public void onStartContent() {
        // The receiver is registered before the base class starts the content, so a confirmation
        // broadcast sent during start-up can be seen.
        registerContactReceiver();
        super.onStartContent();
    }

    @Override
    public void onStopContent() {
        unregisterContactReceiver();
        super.onStopContent();
    }

    private void registerContactReceiver() {
        // Registration errors are printed and swallowed; the screen then still works but misses
        // live confirmation updates.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("de.eyeled.android.eyeguidecf.fragments.matchmaking.CONFIRM");
            getActivity().registerReceiver(contactReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterContactReceiver() {
        getActivity().unregisterReceiver(contactReceiver);
    }

    /**
     * Called from the receiver: marks the contact confirmed and applies the same visibility rules
     * onResumeContent uses for that case; the null checks cover a broadcast that arrives before
     * the buttons exist.
     */
    private void updateContactVisibility() {
        person.contactConfirmed = true;
        if (unhideButton != null) {
            unhideButton.setVisibility(View.VISIBLE);
        }
        if (hideContactButton != null) {
            hideContactButton.setVisibility(AppConfig.isChatEnabled() && person.chatAllowed != null && person.chatAllowed ? View.VISIBLE : View.GONE);
        }
        if (actionsContainer != null) {
            actionsContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefreshed(int count) {
        super.onRefreshed(count);

        // A refresh asks for free slots with an empty busy-times object, so no local calendar
        // events are sent, unlike onFooterRefresh.
        findFreeSlots(new JSONObject());
    }

    /**
     * Dispatches by comparing the clicked view with each stored button. Branches that open a
     * screen or link return directly, while the call, mail, video and calendar branches build an
     * intent that startIntent receives at the end. A view that matches no button reaches
     * startIntent with a null intent.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        Intent intent = null;

        if (v.equals(hidePersonButton)) {
            // Toggles the mark on the server side first, then refreshes the label from the
            // person's current state.
            toggleMark(person, person.getMark());
            hidePersonButton.setText(getHideButtonLabel());
            return;
        } else if (v.equals(primaryButton)) {
            intent = callIntent(person.getPhone());
        } else if (v.equals(secondaryButton)) {
            intent = callIntent(person.getMobile());
        } else if (v.equals(websiteButton)) {
            intent = mailIntent(person.getEmail());
        } else if (v.equals(homepageButton)) {
            openUrl(person.getWebsite());
            return;
        } else if (v.equals(linkedinButton)) {
            openSocialLink(SocialLinks.Network.LINKEDIN, person.getLinkedin());
            return;
        } else if (v.equals(twitterButton)) {
            openSocialLink(SocialLinks.Network.TWITTER, person.getTwitter());
            return;
        } else if (v.equals(instagramButton)) {
            openSocialLink(SocialLinks.Network.INSTAGRAM, person.getInstagram());
            return;
        } else if (v.equals(facebookButton)) {
            openSocialLink(SocialLinks.Network.FACEBOOK, person.getFacebook());
            return;
        } else if (v.equals(youtubeButton)) {
            intent = videoIntent(person.getYoutube());
        } else if (v.equals(calendarButton)) {
            intent = CalendarHelper.createAppointmentIntent(person);
        } else if (v.equals(urlButton)) {
            // A malformed external URL is only logged, so the click does nothing instead of
            // crashing.
            try {
                navigator.open(Uri.parse(person.getExternalUrl()));
            } catch (Exception e) {
                Logger.logException(e);
            }
            return;
        } else if (v.equals(unhideButton)) {
            navigator.open(UriBuilder.meetingUri(person));
            return;
        } else if (v.equals(openDetailButton)) {
            navigator.open(UriBuilder.detailUri(person.getId()));
            return;
        } else if (v.equals(hideContactButton)) {
            navigator.open(UriBuilder.chatUri(currentUser.getId(), person.getId(),
                    person.getName(), StringHelper.initials(person.getName()), person.getImageUrl()));
            return;
        } else if (v.equals(sendContactButton)) {
            // Sends the contact to the person; after a success the button is hidden so the contact
            // is not sent twice.
            MatchmakingApi.sendContact(getActivity(), new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    sendContactButton.setVisibility(View.GONE);
                    // The toast is skipped when getActivity() returns null.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.matchmaking_detail_sent_contact, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    ResponseHelper.showError(getActivity());
                }

                @Override
                public void onHttpError(int statusCode, String response) {
                    // A 403 reply also drops the current user before clearing the session and
                    // closing the screen; a 410 reply reports a closed group.
                    if (statusCode == 403) {
                        currentUser = null;
                        ResponseHelper.clearSession();
                        navigator.close();
                    } else if (statusCode == 410) {
                        ResponseHelper.showMessage(getActivity(), R.string.matchmaking_group_closed);
                    } else {
                        ResponseHelper.showError(getActivity());
                    }
                }
            }, currentUser.getId(),
                    person.getId());
        } else if (v.equals(showProfileButton)) {
            hideContact();
        } else if (v.equals(hideButton)) {
            unhideContact();
        }

        startIntent(intent);
    }

    private void unhideContact() {
        Logger.debug(getClass(), "unhide contact");
        // Sends the user and person ids; the local hidden flag is flipped only in the JsonCallback
        // result lambda.
        MatchmakingApi.unhideContact(getActivity(), currentUser.getId(), person.getId(),
                new ResponseHelper.JsonCallback(getActivity(), result -> toggleHidden()));
    }

    /**
     * Inverts the local flag instead of reading it from the response, so each answered request
     * changes the state once; it then updates the hide buttons and tells the list to reload.
     */
    private void toggleHidden() {
        person.setHidden(!person.isHidden());
        Logger.debug(getClass(), "matchmaking hide person " + person.isHidden());
        updateHideButtons();
        sendReloadBroadcast();
    }

    private void hideContact() {
        Logger.debug(getClass(), "hide contact");
        // The mirror of unhideContact: it uses the same ids and the same JsonCallback lambda, so
        // either request flips the flag.
        MatchmakingApi.hideContact(getActivity(), currentUser.getId(), person.getId(),
                new ResponseHelper.JsonCallback(getActivity(), result -> toggleHidden()));
    }

    /**
     * Exactly one of showProfileButton and hideButton is visible: a person that is not hidden
     * shows the hint and showProfileButton, and a hidden person shows only hideButton. The
     * listeners are set again on every call.
     */
    private void updateHideButtons() {
        hideHintView.setVisibility(person.isHidden() ? View.GONE : View.VISIBLE);
        showProfileButton.setVisibility(person.isHidden() ? View.GONE : View.VISIBLE);
        hideButton.setVisibility(person.isHidden() ? View.VISIBLE : View.GONE);
        showProfileButton.setOnClickListener(this);
        hideButton.setOnClickListener(this);
    }

    private void sendReloadBroadcast() {
        // With a live content cache and an attached activity, it broadcasts a reload action to the
        // person list; otherwise it invalidates the cached list and filter files under the app's
        // base URI so they are fetched again.
        if (getContentCache().isLive() && getActivity() != null) {
            Logger.debug(getClass(), "send reload person list broadcast");
            Intent intent = new Intent();
            intent.setAction("de.eyeled.android.eyeguidecf.fragments.matchmaking.MatchmakingPersonListFragment.RELOAD");
            getActivity().sendBroadcast(intent);
        } else {
            Uri listUri = UriBuilder.fileUri(EyeGuideCFApp.getInstance().baseUri, "list");
            Uri filterUri = UriBuilder.fileUri(EyeGuideCFApp.getInstance().baseUri, "filter");
            getContentCache().invalidate(listUri);
            getContentCache().invalidate(filterUri);
        }
    }

    /**
     * Reacts only when the intent's peer_id equals the shown person's id; any exception is logged
     * so a malformed broadcast cannot crash the receiver.
     */
    class PeerChangeReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String id = intent.getStringExtra("peer_id");
                if (id != null && person != null && id.equals(person.getId())) {
                    updateContactVisibility();
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Renders only once: nothing happens if the WebView or any of the three native containers is
     * already visible. The template asset picks the mode: a non-empty template builds HTML for the
     * WebView, while an empty one makes the builders add TextViews, and the HTML they return is
     * then unused.
     */
    private void renderProfile() {
        if (person.categories != null && personCategories != null) {
            if (profileWebView.getVisibility() != View.VISIBLE &&
                    interestsContainer.getVisibility() != View.VISIBLE &&
                    offerContainer.getVisibility() != View.VISIBLE &&
                    searchContainer.getVisibility() != View.VISIBLE) {
                String template = AssetLoader.INSTANCE.readAsset("mm_template.html");
                boolean isRendered = !TextUtils.isEmpty(template);

                String content = "";
                final String[] sections = AppConfig.getCategoryOrder();
                // An empty shared-category list means every section is compared with the user's
                // selections; otherwise only listed sections are, and the others get no
                // highlighting.
                List filter = Arrays.asList(AppConfig.getSharedCategories());
                CategorySelection userCategories = null;
                Collection<String> keys = CategorySelection.types();
                // The outer loop runs over types and the inner loop over sections in configured
                // order; isFirst resets per type, so the group header comes once, before that
                // type's first non-empty section.
                for (String key : keys) {
                    boolean isFirst = true;
                    for (String section : sections) {
                        CategorySelection personCategories = (CategorySelection) this.personCategories.get(section);
                        if (personCategories != null) {
                            if (filter.size() == 0 || filter.contains(section)) {
                                userCategories = currentUser.categories.get(section);
                            } else {
                                userCategories = null;
                            }
                            // Offer and search are rendered per section and matched against the
                            // user's opposite type; other types render only flat selections,
                            // matched against all of the user's ids.
                            if ("offer" == key || "search" == key) {
                                List<String> values = personCategories.getIds(key);
                                ViewGroup container = "offer" == key ? offerContainer : searchContainer;
                                List<String> similarity = userCategories != null ? userCategories.getIds(CategorySelection.oppositeType(key)) : null;
                                String html = buildDetailHtml(section, values, container, isRendered, similarity, isFirst);
                                if (!TextUtils.isEmpty(html)) {
                                    content += html;
                                    isFirst = false;
                                }
                            } else {
                                if (personCategories.isFlat()) {
                                    List similarity = userCategories != null ?
                                            userCategories.getAllIds() : null;
                                    content += buildSectionHtml(section, personCategories, isRendered, similarity);
                                }
                            }
                        }
                    }
                }

                if (isRendered) {
                    // The name is HTML-encoded before it goes into the title placeholder, and the
                    // extra CSS placeholder is emptied.
                    content = template
                            .replace("${CONTENT}", content)
                            .replace("${TITLE}", TextUtils.htmlEncode(person.getName()))
                            .replace("${EXTRA_CSS}", "");

                    // JavaScript and file access are enabled, and the base URL from
                    // BaseDetailFragment is used as the page's base for relative references.
                    profileWebView.getSettings().setJavaScriptEnabled(true);
                    profileWebView.getSettings().setAllowFileAccess(true);
                    profileWebView.loadDataWithBaseURL(BaseDetailFragment.getBaseUrl(), content, "text/html", "UTF-8", null);
                    profileWebView.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.divider2).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Returns a heading plus list, marking ids found in similarities as common interests. In
     * native mode it instead adds a bold header and bullet TextViews to interestsContainer and
     * returns an empty string. An empty title returns "" before anything is added.
     */
    private String buildSectionHtml(String type, CategorySelection personCategories, boolean isRendered, List similarities) {
        StringBuilder builder = new StringBuilder();
        if (personCategories != null) {
            List<String> ids = personCategories.getAllIds();
            if (ids != null && ids.size() > 0) {
                String title = categoryCatalog.find(ViewMode.LIST, type).getTitle();
                if (TextUtils.isEmpty(title)) {
                    return "";
                }
                if (isRendered) {
                    builder.append("<h3 class='egcfMMHeaderText'>");
                    builder.append("<span>");
                    builder.append(title);
                    builder.append("</span>");
                    builder.append("</h3>");
                } else {
                    interestsContainer.setVisibility(View.VISIBLE);
                    TextView header = new TextView(getActivity());
                    // The header is added before its margin is set because getLayoutParams is only
                    // filled once addView has attached it; the cast relies on the container using
                    // LinearLayout params.
                    interestsContainer.addView(header);
                    header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    header.setText(title);
                    header.setTextColor(ContextCompat.getColor(getActivity(), R.color.egcf_primary_dark));
                    header.setTypeface(Typeface.DEFAULT_BOLD);
                    ((LinearLayout.LayoutParams) header.getLayoutParams()).bottomMargin = 8;
                }

                // A catalog built from just these ids resolves them to entries with titles in
                // ViewMode.DETAIL.
                List<CategoryEntry> details = new CategoryCatalog(ids).resolve(ViewMode.DETAIL);

                if (isRendered) {
                    builder.append("<ul>");
                }
                for (CategoryEntry detail : details) {
                    if (isRendered) {
                        // An id contained in similarities gets the egcfMMCommonInterest class; any
                        // other entry gets an empty class attribute.
                        String itemClass = similarities != null && similarities.contains(detail.getId()) ?
                                "egcfMMCommonInterest" : "";
                        builder.append("<li class='");
                        builder.append(itemClass);
                        builder.append("'><a>");
                        builder.append(detail.getTitle());
                        builder.append("</a></li>");
                    } else {
                        TextView item = new TextView(getActivity());
                        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        item.setText("\u2022 " +detail.getTitle());
                        interestsContainer.addView(item);
                    }
                }
                if (isRendered) {
                    builder.append("</ul>");
                }
            }
        }
        return builder.toString();
    }

    /**
     * In HTML mode, isFirst first adds the group header, taking its text from the container's
     * first child, then the section title with a colon, then the list. The list is left out when
     * no entries resolve. Native mode adds TextViews to the given container and returns an empty
     * string.
     */
    private String buildDetailHtml(String type, List titleIds, ViewGroup container, boolean isRendered, List similarities, boolean isFirst) {
        StringBuilder builder = new StringBuilder();
        if (titleIds != null && titleIds.size() > 0) {
            List<CategoryEntry> details = new CategoryCatalog(titleIds).resolve(ViewMode.DETAIL);
            String title = categoryCatalog.find(ViewMode.LIST, type).getTitle();
            if (TextUtils.isEmpty(title)) {
                return "";
            }
            if (isRendered) {
                if (isFirst) {
                    // Assumes the container's first child is a SectionHeaderView; the cast would
                    // throw for any other view.
                    SectionHeaderView header = (SectionHeaderView) container.getChildAt(0);
                    builder.append("<h3 class='egcfMMHeaderText'>");
                    builder.append("<span>");
                    builder.append(header.getText());
                    builder.append("</span>");
                    builder.append("</h3>");
                }
                builder.append("<h3 class='egcfMMTitleText'>");
                builder.append(title);
                builder.append(":");
                builder.append("</h3>");

                StringBuilder ulBuilder = new StringBuilder();
                for (final CategoryEntry detail : details) {
                    String itemClass = similarities != null && similarities.contains(detail.getId()) ?
                            "egcfMMCommonInterest" : "";

                    ulBuilder.append("<li class='");
                    ulBuilder.append(itemClass);
                    ulBuilder.append("'><a>");
                    ulBuilder.append(detail.getTitle());
                    ulBuilder.append("</a></li>");
                }
                // The ul element is only written when at least one entry was appended, so a
                // section can end with just its titles.
                if (ulBuilder.length() > 0) {
                    builder.append("<ul>");
                    builder.append(ulBuilder);
                    builder.append("</ul>");
                }
            } else {
                container.setVisibility(View.VISIBLE);
                TextView header = new TextView(getActivity());
                // As in buildSectionHtml, the margins are set only after addView has attached the
                // header and created its layout params.
                container.addView(header);
                ((LinearLayout.LayoutParams) header.getLayoutParams()).topMargin = 16;
                ((LinearLayout.LayoutParams) header.getLayoutParams()).bottomMargin = 8;
                header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                header.setText(title);
                header.setTypeface(Typeface.DEFAULT_BOLD);
                // Ten or more entries collapse into one comma-separated TextView, e.g. 12 titles
                // become "A, B, …, L" with no trailing comma; fewer entries get one bullet line
                // each.
                if (details.size() >= 10) {
                    TextView item = new TextView(getActivity());
                    item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < details.size(); ++i ) {
                        b.append(details.get(i).getTitle());
                        if (i < details.size() - 1) {
                            b.append(", ");
                        }
                    }
                    item.setText(b.toString());
                    container.addView(item);
                } else {
                    for (final CategoryEntry detail : details) {
                        TextView item = new TextView(getActivity());
                        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        item.setText("\u2022 " + detail.getTitle());
                        container.addView(item);
                    }
                }
            }
        }
        return builder.toString();
    }

    /**
     * Both callbacks return false, so Glide still applies its own default handling to the target.
     */
    private RequestListener<Drawable> createImageLoadListener() {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // A null model means no image URL was given; that case skips logging and
                // loadPhotoLater, since onResumeContent already turned off the circular
                // transformation.
                if (null != model) {
                    try {
                        if (null != e) {
                            e.printStackTrace();
                        }
                        Logger.info("Glide onLoadFailed in MatchmakingPersonDetailFragment " +
                                (e != null ? e.getMessage() : ""));
                        loadPhotoLater(photoView);
                    } catch (Exception inner) {
                        Logger.logException(inner);
                    }
                }
                return false;
            }
        };
    }

    /**
     * Posts the change to the main looper so the view is only touched on the UI thread, disabling
     * circular cropping as in the no-URL case.
     */
    private void loadPhotoLater(final CircleImageView photoView) {
        if (photoView != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    photoView.setDisableCircularTransformation(true);
                }
            });
        }
    }

    /**
     * Sends the person and busy times to MeetingApi. A JSON array reply becomes TimeSlot objects
     * built from each element's id and its from and to epoch milliseconds, and these are shown in
     * a SlotPickerDialog whose callback opens the meeting screen.
     */
    private void findFreeSlots(JSONObject busyTimes) {
        MeetingApi.findFreeSlots(getActivity(), person, busyTimes, new RequestCallback() {
            private void openMeeting() {
                navigator.open(UriBuilder.meetingUri(person));
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray avail = new JSONArray(response);

                    List<TimeSlot> freeSlots = new ArrayList<>();
                    for (int i = 0; i < avail.length(); ++i) {
                        Calendar start = Calendar.getInstance();
                        Calendar end = Calendar.getInstance();
                        start.setTimeInMillis(avail.getJSONObject(i).getLong("from"));
                        end.setTimeInMillis(avail.getJSONObject(i).getLong("to"));
                        freeSlots.add(new TimeSlot(avail.getJSONObject(i).getInt("id"),
                                start, end));
                    }

                    SlotPickerDialog picker = new SlotPickerDialog(freeSlots, person, () -> openMeeting());
                    picker.show(getParentFragmentManager(), null);
                } catch (JSONException e) {
                    // A reply that is not an array is read again as an error object: if
                    // handleError returns true it has already been reported; otherwise, or if the
                    // reply is not JSON at all, a generic error is shown.
                    try {
                        if (ResponseHelper.handleError(new JSONObject(response), getActivity())) {
                            return;
                        }
                        Logger.warn("findFreeSlots", e);
                        ResponseHelper.showError(getActivity());
                        return;
                    } catch (JSONException je) {
                        Logger.warn("findFreeSlots", je);
                    }
                    ResponseHelper.showError(getActivity());
                }
            }

            @Override
            public void onFailure(Exception e) {
                ResponseHelper.showError(getActivity());
            }

            @Override
            public void onHttpError(int statusCode, String response) {
                ResponseHelper.showError(getActivity());
            }
        });
    }

    @Override
    public void onFooterRefresh(int count) {
        // A footer refresh includes the device calendar's busy times, unlike onRefreshed, which
        // sends none.
        loadFreeSlots();
    }

    /**
     * Busy times go under the key "user1" as an array of from/to strings; a JSON error is only
     * printed, and then no request is sent.
     */
    private void loadFreeSlots() {
        try {
            JSONArray calendarSlots = getCalendarSlots();

            JSONObject busyTimes = new JSONObject();
            busyTimes.put("user1", calendarSlots);
            findFreeSlots(busyTimes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries events of the calendar chosen by CalendarHelper, excluding deleted events, all-day
     * events and events with status 2, and reads only the id, start and end columns.
     */
    private JSONArray getCalendarSlots() {
        Cursor cur = null;
        ContentResolver cr = getActivity().getContentResolver();
        String[] mProjection =
                {CalendarContract.Events._ID, CalendarContract.Events.DTSTART,
                        CalendarContract.Events.DTEND};

        String selection = "calendar_id = ? AND " + CalendarContract.Events.DELETED
                + " != 1 AND " + CalendarContract.Events.ALL_DAY + " != 1 AND " + CalendarContract.Events.STATUS + " != 2";
        String[] selectionArgs = new String[]{CalendarHelper.getCalendar(getActivity()).getId()};

        Date d = new Date();

        Uri uri = CalendarContract.Events.CONTENT_URI;

        cur = cr.query(uri, mProjection, selection, selectionArgs, null);
        JSONArray slots = new JSONArray();
        // Column indexes 1 and 2 follow the projection order, so they are DTSTART and DTEND in
        // milliseconds.
        while (cur.moveToNext()) {
            long start = cur.getLong(1);
            long end = cur.getLong(2);

            // only upcoming events shorter than one day
            if (d.getTime() <= start && (end - start) < TimeUnit.DAYS.toMillis(1)) {
                // E.g. a 90-minute event tomorrow passes (5,400,000 ms is below 86,400,000 ms),
                // while an event that has already started is skipped even if it has not ended.
                JSONObject obj = new JSONObject();
                Calendar from = Calendar.getInstance();
                from.setTimeInMillis(start);

                Calendar to = Calendar.getInstance();
                to.setTimeInMillis(end);

                // Times are formatted to minute precision in the device's default time zone, so
                // seconds are dropped from the busy times.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                try {
                    obj.put("from", dateFormat.format(from.getTime()));
                    obj.put("to", dateFormat.format(to.getTime()));
                    slots.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The cursor is closed only after the whole loop has run.
        cur.close();

        return slots;
    }

    /**
     * Maps the network to the host word buildSocialUrl needs; any other network returns without
     * action. External URIs open through an ACTION_VIEW intent, and all others go through openUrl.
     */
    protected void openSocialLink(SocialLinks.Network network, String url) {
        String social;
        switch (network) {
            case LINKEDIN:
                social = "linkedin";
                break;
            case TWITTER:
                social = "twitter";
                break;
            case INSTAGRAM:
                social = "instagram";
                break;
            case FACEBOOK:
                social = "facebook";
                break;
            default:
                return;
        }

        String value = buildSocialUrl(social, url);
        Uri uri = Uri.parse(value);
        if (UriBuilder.isExternal(uri)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            requireActivity().startActivity(intent);
        } else {
            openUrl(value);
        }
    }

    protected String buildSocialUrl(String type, String name) {
        if (!UriBuilder.isUrl(name)) {
            if (!name.startsWith("@") && name.contains("/")) {
                return UriBuilder.normalizeUrl(name);
            }
            if (name.startsWith("@")) {
                name = name.substring(1);
            }
            return "https://www." + type + ".com/"
                    + ("linkedin".equals(type) && !name.startsWith("in/") ? "in/" + name : name);
        }
        return name;
    }

    @Override
    protected boolean showsBottomBar() {
        return true;
    }
}
