/*
 * Shows one support conversation as a chat list and lets the user reply with text and an optional
 * image. onCreateView reads the issue id from the fragment arguments and starts loading the thread
 * through apiClient.getConversation, and the response is turned into outgoing and incoming chat
 * items for MessageAdapter. onReady puts a required rule on the message field and requests the
 * user's profile to fill the phone line in the header. Sending goes through apiClient.sendChat,
 * and a successful send reloads the thread, clears the draft and posts a DataChangedEvent.
 * Pull-to-refresh and the send success path both reload the thread through reload().
 */
package com.valraren.gamesdk.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.adapters.MessageAdapter;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.utils.ToastHelper;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.validation.FieldValidator;
import com.valraren.gamesdk.validation.FormValidator;
import com.valraren.gamesdk.validation.rules.RequiredRule;
import com.valraren.gamesdk.listitems.ChatItem;
import com.valraren.gamesdk.listitems.IncomingChatItem;
import com.valraren.gamesdk.listitems.OutgoingChatItem;
import com.valraren.gamesdk.models.Conversation;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.models.events.DataChangedEvent;
import com.valraren.gamesdk.widgets.ScoinEditText;
import com.valraren.gamesdk.widgets.ScoinSwipeRefreshLayout;
import com.valraren.gamesdk.widgets.ScoinTextView;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationFragment extends BaseFragment implements View.OnClickListener
{
    private ScoinTextView title, username, phone;
    private ImageButton backButton, sendButton, addImageButton;
    private ListView listView;
    private View headerView;
    private ScoinEditText messageInput;
    private ProgressBarCircularIndeterminate progressBar;
    private ScoinSwipeRefreshLayout swipeLayout;
    private View emptyView;
    private FormValidator validator;
    private Bundle arguments;

    /**
     * The last parsed conversation list; it stays null until the first successful response.
     */
    private List<Conversation> items;
    /**
     * The chat rows shown by the adapter, rebuilt in place on each non-empty load.
     */
    private List<ChatItem> chatItems = new ArrayList<>();

    /**
     * Set from the "pos" argument, and 0 when none was given.
     */
    private int issueId;
    /**
     * Set by onActivityResult and read only when sending; both this field and imageBase64 are
     * reset after a successful send.
     */
    private Uri imageUri;
    private String imageBase64 = "";
    private MessageAdapter adapter;

    /**
     * These request codes tell the two picker flows apart in onActivityResult, so they must
     * differ.
     */
    private static int requestCodeLegacy = 101;
    private static int requestCodeDocument = 102;

    /**
     * The issue id is carried in the "pos" argument so it is still there when the fragment is
     * recreated from its arguments.
     */
    public static ConversationFragment newInstance(int issueId) {
        ConversationFragment f = new ConversationFragment();

        Bundle args = new Bundle();
        args.putInt("pos", issueId);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_conversation, container, false);

        // The header is looked up first, because the title, username and phone views are found
        // inside it.
        headerView = (LinearLayout) rootView.findViewById(R.id.lv_header);
        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        sendButton = (ImageButton) rootView.findViewById(R.id.btn_send);
        addImageButton = (ImageButton) rootView.findViewById(R.id.btn_add_image);
        messageInput = (ScoinEditText) rootView.findViewById(R.id.edt_message);
        backButton.setOnClickListener(this);
        addImageButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        listView = (ListView) rootView.findViewById(R.id.lv_notification);
        title = (ScoinTextView) headerView.findViewById(R.id.tv_title_support);
        username = (ScoinTextView) headerView.findViewById(R.id.tv_username_support);
        phone = (ScoinTextView) headerView.findViewById(R.id.tv_username_phone);

        progressBar = (ProgressBarCircularIndeterminate) rootView.findViewById(R.id.loading);

        emptyView = rootView.findViewById(R.id.empty_view);
        // With no adapter yet, setEmptyView would show the empty view at once, so the next line
        // hides it until a load finds no messages.
        listView.setEmptyView(emptyView);
        emptyView.setVisibility(View.GONE);

        swipeLayout = (ScoinSwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
        swipeLayout.setColorSchemeResources(
                R.color.swipe_color_1,
                R.color.swipe_color_2,
                R.color.swipe_color_3,
                R.color.swipe_color_4);
        // A swipe starts a reload, and whichever conversation listener answers switches the
        // spinner off again.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
                swipeLayout.setRefreshing(true);
            }
        });

        swipeLayout.setListView(listView);

        // Must run before loadConversation; otherwise issueId stays 0 and the wrong conversation
        // is requested.
        loadArguments();
        loadConversation(issueId);

        return rootView;
    }

    @Override
    protected void onSetup()
    {
        EventTracker.trackScreen("CONVERSATIONS");
        AnalyticsTracker.trackScreen(getActivity(), "CONVERSATIONS");
    }

    @Override
    protected void onReady() {
        // The validator is built here, so a send click before onReady has run would find it null.
        validator = new FormValidator();

        // Message field
        FieldValidator messageValidator = new FieldValidator(messageInput);
        messageValidator.addRule(new RequiredRule(context));

        validator.addField(messageValidator);

        // The profile is requested once, after the validator exists; its response only fills the
        // phone header and stores the email and phone on deviceInfo.
        loadUserInfo();
    }

    /**
     * Keeps the arguments bundle in a field and reads the issue id from it.
     */
    private void loadArguments() {
        if (getArguments() != null) {
            arguments = getArguments();
            // Without a "pos" argument, issueId keeps its default of 0.
            if (arguments.containsKey("pos")) {
                issueId = arguments.getInt("pos");
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private Response.Listener<JSONObject> createConversationListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            // Stops the refresh spinner first, so it also stops when Status is not positive; a
            // non-positive Status changes nothing else.
            public void handleResponse(JSONObject response) {
                Log.d(requestTag, response.toString());
                swipeLayout.setRefreshing(false);
                try {
                    int status = response.getInt("Status");
                    if (status > 0) {
                        EventTracker.trackEvent("GET_CONVERSATION", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("GET_CONVERSATION", "SUCCESS", "");
                        // The old list is cleared before being replaced. If the parse returns null
                        // or an empty list, the header and list keep their previous state, the
                        // progress bar hides and the empty view shows.
                        if (items != null) {
                            items.clear();
                        }
                        items = Conversation.parseList(response);
                        if (items != null && items.size() > 0) {
                            // The header title is taken from the first message in the list.
                            title.setText(items.get(0).title);
                            username.setText("Tài khoản cần hỗ trợ: " + deviceInfo.getAccountName());
                            listView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);

                            // The rows are rebuilt from scratch on each load, so a reload does not
                            // duplicate messages.
                            if (chatItems != null) {
                                chatItems.clear();
                            }

                            for(Conversation conversation : items) {
                                // senderType 1 becomes an outgoing row and 0 an incoming row, and
                                // any other value is skipped; for example, types [0, 1, 2] yield
                                // two rows.
                                if (conversation.senderType == 1) {
                                    chatItems.add(new OutgoingChatItem(conversation, deviceInfo.getAccessToken()));
                                } else if (conversation.senderType == 0) {
                                    chatItems.add(new IncomingChatItem(conversation));
                                }
                            }

                            // Posted on every successful non-empty load, in addition to the post
                            // after a send.
                            EventBus.getDefault().post(new DataChangedEvent(""));
                            // A fresh adapter is attached on every load, and notifyDataSetChanged
                            // then asks the list to redraw.
                            adapter = new MessageAdapter(context, chatItems);
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } else {
                            progressBar.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Stops the spinner, records the error text with both trackers when there is one, and shows
     * the generic maintenance message.
     */
    private Response.ErrorListener createConversationErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeLayout.setRefreshing(false);
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("GET_CONVERSATION", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("GET_CONVERSATION", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("GET_CONVERSATION", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("GET_CONVERSATION", "CONNECTION_ERROR", "");
                }
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    private Response.Listener<JSONObject> createSendListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            // A positive Status reloads the thread and clears the draft text and attachment, so
            // the next send starts empty. Otherwise only the server's message field is tracked,
            // and optString yields an empty string when that field is missing.
            public void handleResponse(JSONObject response) {
                Log.d(requestTag, response.toString());
                swipeLayout.setRefreshing(false);
                try {
                    int status = response.getInt("Status");
                    if (status > 0) {
                        EventTracker.trackEvent("SEND_CHAT", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("SEND_CHAT", "SUCCESS", "");
                        reload();
                        messageInput.setText("");
                        imageUri = null;
                        imageBase64 = "";
                        EventBus.getDefault().post(new DataChangedEvent(""));
                    } else {
                        String message = response.optString("message");
                        EventTracker.trackEvent("SEND_CHAT", "ERROR", "" + message);
                        AnalyticsTracker.trackEvent("SEND_CHAT", "ERROR", "" + message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Records the failure and shows the generic message; the draft text and attachment are kept,
     * so the user can send again.
     */
    private Response.ErrorListener createSendErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("SEND_CHAT", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("SEND_CHAT", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("SEND_CHAT", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("SEND_CHAT", "CONNECTION_ERROR", "");
                }
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    /**
     * Requests the same issue again; it is called by the swipe listener and after a successful
     * send.
     */
    private void reload() {
        loadConversation(issueId);
    }

    /**
     * Each load creates new listener instances, and these requests share requestTag with the send
     * and profile calls.
     */
    private void loadConversation(int issueId) {
        apiClient.getConversation(requestTag, issueId, deviceInfo.getAccessToken(), createConversationListener(), createConversationErrorListener());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_send) {
            // The validator gates sending; when it fails, nothing is sent.
            if (validator.validate()) {
                try {

                    if (imageUri != null) {
                        // The upload target here is 1024 by 1024, larger than the 512 used when
                        // opening a new request.
                        byte[] imageData = AssetReader.getScaledImageBytes(context, imageUri, 1024, 1024);
                        imageBase64 = Base64.encodeToString(imageData, Base64.NO_WRAP);
                    }

                    // The message is sent untrimmed, unlike the title and body when a new request
                    // is opened.
                    apiClient.sendChat(
                            requestTag,
                            issueId,
                            messageInput.getText().toString(),
                            imageBase64,
                            deviceInfo.getAccessToken(),
                            createSendListener(),
                            createSendErrorListener()
                    );
                } catch (IOException e) {
                    // A read failure skips sendChat entirely, so nothing is sent and no toast is
                    // shown.
                    e.printStackTrace();
                }
            }
        } else if (id == R.id.btn_add_image) {
            openImagePicker();
        } else if (id == R.id.btn_back) {
            getActivity().finish();
        }
    }

    /**
     * Chooses the picker by API level, and each branch uses its own request code for
     * onActivityResult.
     */
    private void openImagePicker() {
        // The ACTION_OPEN_DOCUMENT intent was introduced in API 19.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            getActivity().startActivityForResult(Intent.createChooser(intent, "Select Source"), requestCodeLegacy);

        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            getActivity().startActivityForResult(intent, requestCodeDocument);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // This screen only stores the Uri and shows no preview, so the picked image is used only
        // by the next send.
        if (resultCode == Activity.RESULT_OK) {
            // The ACTION_OPEN_DOCUMENT intent was sent with the request code
            // requestCodeDocument. If the request code seen here doesn't match, it's the
            // response to some other intent, and the code below shouldn't run at all.
            if (requestCode == requestCodeLegacy) {
                if (resultData != null)
                    imageUri = resultData.getData();
            } else if (requestCode == requestCodeDocument && resultData != null) {
                // The document selected by the user won't be returned in the intent.
                // Instead, a URI to that document will be contained in the return intent
                // provided to this method as a parameter.
                // Pull that URI using resultData.getData().
                imageUri = resultData.getData();
                // Keeps only the read and write grant bits; for example, a result with only READ
                // set persists read access alone.
                final int takeFlags = resultData.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                context.getContentResolver().takePersistableUriPermission(imageUri, takeFlags);
            }
        }
    }

    /**
     * Sends the profile request with the same requestTag and access token as the chat calls.
     */
    private void loadUserInfo() {
        apiClient.getUserInfo(
                requestTag,
                deviceInfo.getAccessToken(),
                createUserInfoListener(),
                createUserInfoErrorListener()
        );
    }

    private Response.Listener<JSONObject> createUserInfoListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            // The profile response has a different shape from the chat calls: success needs a
            // boolean status of true together with an error_code of 0. A missing field throws
            // JSONException, which is only printed.
            public void handleResponse(JSONObject response) {
                Log.d("ConversationFragment", response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    int error_code = response.getInt("error_code");
                    if (status && error_code == 0) {
                        UserInfo userInfo = UserInfo.fromJson(response);
                        if (userInfo != null) {
                            // An empty email or phone leaves the stored values untouched, and only
                            // a non-empty phone updates the header, after formatting by
                            // AssetReader.
                            if (!TextUtils.isEmpty(userInfo.email)) {
                                deviceInfo.setEmail(userInfo.email);
                            }

                            if (!TextUtils.isEmpty(userInfo.phone)) {
                                phone.setText("Số điện thoại liên lạc: " + AssetReader.formatDisplayText(userInfo.phone));
                                deviceInfo.setPhone(userInfo.phone);
                            }
                        }

                        EventTracker.trackEvent("GET_USERINFO", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("GET_USERINFO", "SUCCESS", "");
                    } else {
                        String message = response.optString("message");

                        EventTracker.trackEvent("GET_USERINFO", "ERROR", message);
                        AnalyticsTracker.trackEvent("GET_USERINFO", "ERROR", message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * A failure is only recorded by the trackers; no toast is shown, and the phone line keeps
     * whatever it already held.
     */
    private Response.ErrorListener createUserInfoErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("GET_USERINFO", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("GET_USERINFO", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("GET_USERINFO", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("GET_USERINFO", "CONNECTION_ERROR", "");
                }
            }
        };
    }
}
