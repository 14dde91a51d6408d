/*
 * Shows a form for opening a new support request with a title, a body, a category picked from a
 * fixed list and at most one optional image. onCreateView wires the views and fills the category
 * spinner, and onReady attaches required-field rules to the title and body. On submit, onClick
 * validates the form, encodes the picked image and sends everything through apiClient.submitIssue.
 * The image comes in through openImagePicker and onActivityResult, which store its Uri in
 * imageUri; imageBase64 is filled from that Uri only at submit time. On a positive server status
 * the fragment posts a DataChangedEvent and finishes its activity.
 */
package com.valraren.gamesdk.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.adapters.AttachmentAdapter;
import com.valraren.gamesdk.adapters.ItemTypeAdapter;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.utils.ToastHelper;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.validation.FieldValidator;
import com.valraren.gamesdk.validation.FormValidator;
import com.valraren.gamesdk.validation.rules.RequiredRule;
import com.valraren.gamesdk.models.SupportType;
import com.valraren.gamesdk.models.events.DataChangedEvent;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Fragment viết một conversation mới
 */
public class ComposeIssueFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * These request codes tell the legacy content picker's result apart from the document picker's
     * result in onActivityResult, so the two values must stay distinct.
     */
    private static int requestCodeLegacy = 101;
    private static int requestCodeDocument = 102;

    private ScoinEditText titleInput;
    private ScoinEditText contentInput;
    private ScoinButton submitButton, cancelButton;
    private ImageButton backButton, addImageButton;
    private RecyclerView recyclerView;
    private ItemTypeAdapter typeAdapter;
    private AttachmentAdapter imageAdapter;
    private LinearLayoutManager layoutManager;
    private Spinner typeSpinner;

    private FormValidator validator;
    /**
     * Both are sent to submitIssue as they stand; this class only initialises them to empty
     * strings.
     */
    private String userId = "", serverId = "";
    /**
     * Backs the category spinner, and its index order is the display order, so the last entry is
     * the one preselected in onCreateView.
     */
    private List<SupportType> typeItems = new ArrayList<>();
    /**
     * Holds the Base64 of the attachment. It is filled only in the submit path and reset to empty
     * when the attachment is removed, so an empty string goes out when no image is attached.
     */
    private String imageBase64 = "";
    /**
     * Uri of the picked image; null means there is no attachment.
     */
    private Uri imageUri;
    /**
     * Holds the preview bitmap for the attachment adapter. It is cleared before each new pick, so
     * it never holds more than one entry.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();
    /**
     * Used both as the log tag and as the first argument to submitIssue.
     */
    private final String className = getClass().getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_compose_support, container, false);

        titleInput = (ScoinEditText) rootView.findViewById(R.id.edt_issue_title);
        contentInput = (ScoinEditText) rootView.findViewById(R.id.edt_issue_content);
        typeSpinner = (Spinner) rootView.findViewById(R.id.spn_issue_type);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Horizontal layout for the attachment preview strip; it is attached to recyclerView only
        // after an image has been picked through the document flow.
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        submitButton = (ScoinButton) rootView.findViewById(R.id.btn_submit);
        cancelButton = (ScoinButton) rootView.findViewById(R.id.btn_cancel);
        addImageButton = (ImageButton) rootView.findViewById(R.id.btn_add_image);
        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        addImageButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        rootView.findViewById(R.id.btn_close).setOnClickListener(this);

        // Each SupportType pairs the code sent to the server with the label shown in the spinner.
        typeItems.add(new SupportType("GAME", "Báo lỗi game"));
        typeItems.add(new SupportType("PAYMENTCARD", "Nạp thẻ cào điện thoại"));
        typeItems.add(new SupportType("PAYMENTSMS", "Thanh toán SMS"));
        typeItems.add(new SupportType("PAYMENTBANK", "Thanh toán ngân hàng"));
        typeItems.add(new SupportType("PAYMENTSCOIN", "Thanh toán Scoin"));
        typeItems.add(new SupportType("PAYMENTGOOGLEPLAY", "Thanh toán Google Play"));
        typeItems.add(new SupportType("ACCOUNT", "Khóa - Mở khóa tài khoản"));

        typeAdapter = new ItemTypeAdapter(
                context,
                R.layout.card_item,
                typeItems);
        typeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        // Preselects the last entry, ACCOUNT, so a submit that never touches the spinner files
        // under that code.
        typeSpinner.setSelection(typeItems.size() - 1);

        return rootView;
    }

    @Override
    protected void onSetup()
    {
        EventTracker.trackScreen("COMPOSE_ISSUE");
        // Both trackers record the same screen name.
        AnalyticsTracker.trackScreen(getActivity(), "COMPOSE_ISSUE");
    }

    @Override
    protected void onReady() {
        // The validator is built here rather than in onCreateView, and the submit branch of
        // onClick calls it, so submit depends on onReady having run first.
        validator = new FormValidator();

        // Title field
        FieldValidator titleValidator = new FieldValidator(titleInput);
        titleValidator.addRule(new RequiredRule(context));

        // Content field
        FieldValidator contentValidator = new FieldValidator(contentInput);
        contentValidator.addRule(new RequiredRule(context));

        // The form validator checks both registered fields when validate() is called in onClick.
        validator.addField(titleValidator);
        validator.addField(contentValidator);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_submit) {
            // validate() gates the whole submit path; when it fails, nothing is tracked or sent.
            if (validator.validate()) {
                EventTracker.trackEvent("SUBMIT_ISSUE", "START", "");
                AnalyticsTracker.trackEvent("SUBMIT_ISSUE", "START", "");

                // The progress dialog opened here is dismissed by whichever of the two listeners
                // is called.
                showProgressDialog("", true);
                try {

                    if (imageUri != null) {
                        // The image is read through AssetReader with a 512 by 512 target and then
                        // Base64-encoded with NO_WRAP, which leaves out line breaks.
                        byte[] imageData = AssetReader.getScaledImageBytes(context, imageUri, 512, 512);
                        imageBase64 = Base64.encodeToString(imageData, Base64.NO_WRAP);
                    }
                } catch (IOException e) {
                    // When reading fails, the error is only printed and the request is still sent
                    // with the current imageBase64.
                    e.printStackTrace();
                }

                // The selected item is one of the SupportType entries from typeItems, so its code
                // is what the server receives.
                SupportType supportType = (SupportType) typeSpinner.getSelectedItem();
                // The title and body are trimmed before sending, and the literal "1" is passed as
                // a fixed argument.
                apiClient.submitIssue(
                        className,
                        supportType.code,
                        userId,
                        serverId,
                        deviceInfo.getAccessToken(),
                        titleInput.getText().toString().trim(),
                        contentInput.getText().toString().trim(),
                        imageBase64,
                        "1",
                        createSubmitListener(),
                        createSubmitErrorListener()
                );
            }
        } else if (id == R.id.btn_add_image) {
            openImagePicker();
        } else if (id == R.id.btn_back) {
            // The back, close and cancel buttons all just finish the host activity, which discards
            // the draft.
            getActivity().finish();
        } else if (id == R.id.btn_close) {
            getActivity().finish();
        } else if (id == R.id.btn_cancel) {
            getActivity().finish();
        }
    }

    private Response.Listener<JSONObject> createSubmitListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            // Dismisses the dialog only when the host activity is not finishing, then reads the
            // integer Status field; any value above zero counts as success.
            public void handleResponse(JSONObject response) {
                Log.d(className, response.toString());
                if (progressDialog != null && !((Activity) context).isFinishing()) {
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                }
                try {
                    int status = response.getInt("Status");
                    if (status > 0) {
                        // On success it shows a toast, posts a DataChangedEvent so EventBus
                        // subscribers can refresh, and finishes the activity.
                        EventTracker.trackEvent("SUBMIT_ISSUE", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("SUBMIT_ISSUE", "SUCCESS", "");

                        Toast.makeText(context, "Gửi yêu cầu thành công !", Toast.LENGTH_LONG).show();
                        EventBus.getDefault().post(new DataChangedEvent(""));
                        ((Activity) context).finish();
                    } else {
                        // On failure it shows an error toast and leaves the form open with its
                        // contents, so the user can submit again.
                        EventTracker.trackEvent("SUBMIT_ISSUE", "ERROR", "");
                        AnalyticsTracker.trackEvent("SUBMIT_ISSUE", "ERROR", "");

                        Toast.makeText(context, "Có lỗi xảy ra. Vui lòng thử lại !", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    // malformed responses are ignored
                }

            }
        };
    }

    /**
     * Handles a failed request. It dismisses the dialog under the same guard as the success path,
     * records the error message when there is one, and shows the generic maintenance message.
     */
    private Response.ErrorListener createSubmitErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing()) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("SUBMIT_ISSUE", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("SUBMIT_ISSUE", "CONNECTION_ERROR", "");
                }
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    /**
     * Chooses the picker by API level, and each branch uses its own request code so that
     * onActivityResult can tell which flow returned.
     */
    private void openImagePicker() {
        // The ACTION_OPEN_DOCUMENT intent was introduced in API 19.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The picker is started on the host activity, so its result arrives at the activity's
            // onActivityResult; this fragment's onActivityResult sees it only when the activity
            // passes it on.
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
        // Cancelled picks are ignored and leave any earlier attachment in place.
        if (resultCode == Activity.RESULT_OK) {
            // The ACTION_OPEN_DOCUMENT intent was sent with the request code
            // requestCodeDocument. If the request code seen here doesn't match, it's the
            // response to some other intent, and the code below shouldn't run at all.
            if (requestCode == requestCodeLegacy) {
                // The legacy flow only stores the Uri and builds no preview.
                if (resultData != null)
                    imageUri = resultData.getData();
            } else if (requestCode == requestCodeDocument && resultData != null) {
                // The document selected by the user won't be returned in the intent.
                // Instead, a URI to that document will be contained in the return intent
                // provided to this method as a parameter.
                // Pull that URI using resultData.getData().
                imageUri = resultData.getData();
                // Keeps only the read and write grant bits from the result intent; for example,
                // flags with only READ set give takeFlags equal to FLAG_GRANT_READ_URI_PERMISSION.
                // takePersistableUriPermission then keeps access to the document after the app
                // restarts.
                final int takeFlags = resultData.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                context.getContentResolver().takePersistableUriPermission(imageUri, takeFlags);

                try {
                    // A 100 by 100 target is used for the thumbnail, while the upload copy is made
                    // later at submit time from imageUri.
                    Bitmap bitmap = AssetReader.readScaledBitmap(context, imageUri, 100, 100);
                    if (bitmap != null) {
                        // Replacing the list contents keeps at most one attachment, and hiding the
                        // add button stops a second pick until the current one is removed.
                        bitmaps.clear();
                        bitmaps.add(bitmap);
                        addImageButton.setVisibility(View.INVISIBLE);
                        // The remove callback clears both imageUri and imageBase64, so a later
                        // submit sends no image, and it shows the add button again.
                        imageAdapter = new AttachmentAdapter(bitmaps, context, new AttachmentAdapter.AttachmentRemoveListener() {
                            @Override
                            public void onRemove() {
                                imageUri = null;
                                imageBase64 = "";
                                addImageButton.setVisibility(View.VISIBLE);
                            }
                        });
                        // A new adapter is set on each pick, and the layout manager and animator
                        // are set each time as well.
                        recyclerView.setAdapter(imageAdapter);
                        recyclerView.setHasFixedSize(true);
                        recyclerView.setVisibility(View.VISIBLE);
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setItemAnimator(new DefaultItemAnimator());

                    } else {
                        // A null bitmap means no preview could be built; imageUri still holds the
                        // picked Uri.
                        Toast.makeText(context, "Có lỗi xảy ra. Vui lòng thử lại sau !", Toast.LENGTH_LONG).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
