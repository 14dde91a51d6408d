/*
 * Shows the signed-in player's profile screen and lets the player edit it. The profile is loaded
 * with apiClient.getUserInfo and the avatar with a Volley ImageRequest, and the values go into
 * read-only action fields. Each field's action icon, set by userInfoListener, is the state that
 * onEditActionClick branches on: pencil means edit, next means add or link, close_x means unlink.
 * Facebook linking runs from the LoginButton through a Graph "me" request to
 * apiClient.connectFacebook. Google linking runs from the permission check through an account
 * picker, an AccountManager token and the Google userinfo endpoint to apiClient.connectGoogle.
 * Successful links, AccountChangedEvent posts and avatar uploads all refresh the screen, and all
 * these flows share userInfo and the base class's progressDialog.
 */
package com.valraren.gamesdk.fragments;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.valraren.gamesdk.AddIDActivity;
import com.valraren.gamesdk.AddPhoneActivity;
import com.valraren.gamesdk.AdvanceSecurityActivity;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.CreateAccB4RemoveOpenIdAccActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.RemoveOpenIdAccActivity;
import com.valraren.gamesdk.UpdatePassActivity;
import com.valraren.gamesdk.UpdatePhoneActivity;
import com.valraren.gamesdk.widgets.CircularImageView;
import com.valraren.gamesdk.widgets.ScoinActionEditText;
import com.valraren.gamesdk.widgets.ScoinTextView;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.OnEditTextActionListener;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.utils.RequestQueueHolder;
import com.valraren.gamesdk.utils.ToastHelper;
import com.valraren.gamesdk.core.LoginConfig;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.validation.FormValidator;
import com.valraren.gamesdk.validation.FieldValidator;
import com.valraren.gamesdk.validation.rules.EmailValidator;
import com.valraren.gamesdk.validation.rules.LengthValidator;
import com.valraren.gamesdk.validation.rules.NoSpaceValidator;
import com.valraren.gamesdk.validation.rules.RequiredRule;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.models.GoogleUserInfo;
import com.valraren.gamesdk.models.AccountType;
import com.valraren.gamesdk.models.SessionType;
import com.valraren.gamesdk.models.events.AccountChangedEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoFragment extends BaseFragment implements View.OnClickListener, OnEditTextActionListener {

	/**
	 * Receives the result of AccountManager.getAuthToken. If the result carries an intent, the
	 * user must interact first and that intent is launched; otherwise the returned token is used
	 * to fetch the Google profile. removeFlag is passed unchanged through googleApiListener to
	 * connectGoogle and googleConnectListener, where it picks the connect or the remove tracking
	 * and toast. Every construction in this class passes false.
	 */
	private class GoogleTokenCallback implements AccountManagerCallback<Bundle> {
		private Boolean removeFlag;

		private GoogleTokenCallback(Boolean removeFlag) {
			this.removeFlag = removeFlag;
		}

		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			try {
				// getResult blocks until the request is done and throws the checked exceptions
				// caught below. The callback runs on the thread of the Handler given to
				// getAuthToken.
				Intent intent = (Intent) future.getResult().get(AccountManager.KEY_INTENT);

				if (intent != null) {
					// The authenticator needs the user to act before it hands out a token, so its
					// intent is started under request code 18.
					startActivityForResult(intent, 18);
				} else {
					// The future has already completed, so this second getResult returns the same
					// bundle without waiting.
					Bundle bundle = future.getResult();
					// The token is kept in googleAuthToken and appended unencoded to the query
					// string of the userinfo request.
					googleAuthToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);

					// now call google to get name, email etc
					JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
							"https://www.googleapis.com/userinfo/v2/me?access_token=" + googleAuthToken, null,
							googleApiListener(this.removeFlag), googleApiErrorListener());
					// The response goes to googleApiListener, which dismisses the progress dialog
					// and passes the profile to connectGoogle.
					RequestQueueHolder.getRequestQueue().add(request);
				}
			} catch (OperationCanceledException e) {
				// All three failures do the same thing: log the exception and close the progress
				// dialog, with no toast. The isFinishing check skips dismissing when the host
				// activity is being torn down.
				e.printStackTrace();
				if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (AuthenticatorException e) {
				e.printStackTrace();
				if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
	}

	private static final List<String> FACEBOOK_PERMISSIONS = Arrays.asList("public_profile", "email");

	/**
	 * Passed to requestPermissions with request code 108 by hasAccountsPermission. The answer
	 * arrives in onRequestPermissionsResult.
	 */
	private static String[] GET_ACCOUNTS_PERMISSION = { Manifest.permission.GET_ACCOUNTS };

	/**
	 * The six profile rows. Each one shows a value plus an action icon, and onEditActionClick
	 * reads the icon id back through getActionIconId to decide what a tap does.
	 */
	private ScoinActionEditText idField;

	private ScoinActionEditText passwordField;

	private ScoinActionEditText phoneField;

	private ScoinActionEditText securityField;

	private ScoinActionEditText fbField;

	private ScoinActionEditText ggField;

	/**
	 * The close and back buttons, the username text and the avatar belong to the host activity's
	 * layout, not to rootView, so they are looked up through getActivity.
	 */
	private ImageButton closeButton;

	private ImageButton backButton;

	/**
	 * Created in onCreateView. onActivityResult feeds every activity result to it so that Facebook
	 * login results reach the callback registered on loginButton.
	 */
	private CallbackManager callbackManager;

	/**
	 * Hidden login trigger. onEditActionClick calls performClick on it to start Facebook linking.
	 */
	private LoginButton loginButton;

	/**
	 * Filled from AssetReader.getFacebookToken just before the Facebook login is triggered.
	 */
	private String pendingFbToken;

	/**
	 * The last token delivered to GoogleTokenCallback.
	 */
	private String googleAuthToken;

	/**
	 * Obtained in onSetup and used both to list Google accounts and to request their tokens.
	 */
	private AccountManager accountManager;

	/**
	 * Stays null until the first successful getUserInfo response, and is replaced on every reload.
	 * The edit branches check it first, so a tap before the data arrives falls into the
	 * locked-account toast, because null fails the userInfo != null && !isLocked test.
	 */
	private UserInfo userInfo;

	private ScoinTextView usernameView;

	private CircularImageView avatarView;

	/**
	 * A file Uri built each time the picker opens. Camera apps write there through EXTRA_OUTPUT,
	 * and onActivityResult reads it back when the result looks like a camera capture.
	 */
	private Uri avatarUri;

	/**
	 * The chooser is started under REQUEST_IMAGE_CAPTURE for both camera and gallery.
	 * onActivityResult accepts either code.
	 */
	private static int REQUEST_IMAGE_CAPTURE = 101;

	private static int REQUEST_GALLERY = 102;

	/**
	 * Built in onReady. onClick calls formValidator.reset on every tap. The password rule chain is
	 * required, then 6 to 16 characters, then no spaces.
	 */
	private FormValidator formValidator;

	private FieldValidator idValidator;

	private FieldValidator phoneValidator;

	private FieldValidator passwordValidator;

	private LengthValidator lengthValidator;

	private NoSpaceValidator noSpaceValidator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is the base-class field. Fields and the Facebook button are looked up in it,
		// and the header views in the activity.
		rootView = inflater.inflate(R.layout.fragment_user_info, container, false);
		idField = (ScoinActionEditText) rootView.findViewById(R.id.edt_id);
		phoneField = (ScoinActionEditText) rootView.findViewById(R.id.edt_phone);
		passwordField = (ScoinActionEditText) rootView.findViewById(R.id.edt_password);
		ggField = (ScoinActionEditText) rootView.findViewById(R.id.edt_gg);
		fbField = (ScoinActionEditText) rootView.findViewById(R.id.edt_fb);
		securityField = (ScoinActionEditText) rootView.findViewById(R.id.edt_security);

		// These ids must exist in the host activity's layout; a null result would throw at
		// setVisibility.
		backButton = (ImageButton) getActivity().findViewById(R.id.btn_back);
		closeButton = (ImageButton) getActivity().findViewById(R.id.btn_close);
		// The back button is hidden because this screen is the top of its flow.
		backButton.setVisibility(View.INVISIBLE);
		usernameView = (ScoinTextView) getActivity().findViewById(R.id.txt_username);
		avatarView = (CircularImageView) getActivity().findViewById(R.id.avatar);

		// setupEvents
		closeButton.setOnClickListener(this);
		// An avatar tap goes to onClick, which opens the camera and gallery chooser.
		avatarView.setOnClickListener(this);
		idField.setListener(this);
		phoneField.setListener(this);
		passwordField.setListener(this);
		ggField.setListener(this);
		fbField.setListener(this);
		securityField.setListener(this);

		// disable editing
		idField.setFocusable(false);
		// Not focusable, so the keyboard never opens and the text can't be edited. Still
		// clickable, so the row keeps reacting to taps and works as a button.
		idField.setClickable(true);
		phoneField.setFocusable(false);
		phoneField.setClickable(true);
		passwordField.setFocusable(false);
		passwordField.setClickable(true);
		ggField.setFocusable(false);
		ggField.setClickable(true);
		fbField.setFocusable(false);
		fbField.setClickable(true);
		securityField.setFocusable(false);
		securityField.setClickable(true);

		// setup facebook event
		loginButton = (LoginButton) rootView.findViewById(R.id.login_button);
		// Binding the button to this fragment sends the Facebook login's activity result to this
		// fragment's onActivityResult, which forwards it to callbackManager.
		loginButton.setFragment(this);

		callbackManager = CallbackManager.Factory.create();
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				handleLogin(loginResult);
			}

			@Override
			public void onCancel() {
				// Cancel and error only close the progress dialog. No message is shown, so the row
				// stays in its link state.
				if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onError(FacebookException error) {
				if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			// Exchanges the Facebook login token for the user's profile through a Graph "me"
			// request, then asks the backend to link that profile to the current session.
			public void handleLogin(LoginResult result) {
				// optString returns an empty string for absent keys, so a missing email or gender
				// is sent empty. If the Graph call failed, facebookUser is null and the resulting
				// exception ends in the maintenance toast.
				GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject facebookUser, GraphResponse response) {
						try {
							// "name" is passed for two arguments. The false flag is sent with
							// every Facebook link, and the reply goes to fbConnectListener.
							apiClient.connectFacebook(requestTag, deviceInfo.getAccessToken(), facebookUser.optString("id"), facebookUser.optString("email"),
									facebookUser.optString("name"), facebookUser.optString("name"), facebookUser.optString("gender"),
									facebookUser.optString("token_for_business"), false, fbConnectListener(), fbConnectErrorListener());
						} catch (Exception e) {
							e.printStackTrace();
							ToastHelper.show(context, context.getString(R.string.maintain_error_message));
						}
					}
				});

				Bundle parameters = new Bundle();
				// Without this fields list the Graph "me" call would not return email, gender or
				// token_for_business.
				parameters.putString("fields", "id,email,gender,name,token_for_business");
				request.setParameters(parameters);
				request.executeAsync();
			}
		});

		return rootView;
	}

	@Override
	protected void onSetup() {
		// context is expected to be set by BaseFragment before onSetup runs.
		accountManager = AccountManager.get(context);

		// track
		EventTracker.trackScreen("USER_INFO");
		AnalyticsTracker.trackScreen(this.getActivity(), "USER_INFO");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// facebook init
		FacebookSdk.sdkInitialize(this.context.getApplicationContext());
	}

	@Override
	protected void onReady() {
		// Each FieldValidator checks its rules in the order they are added. For the password, a
		// 5-character value fails the 6 to 16 pattern and "abc 12" fails the no-space rule.
		formValidator = new FormValidator();
		idValidator = new FieldValidator(idField);
		idValidator.addRule(new RequiredRule(context));
		idValidator.addRule(new EmailValidator(context, R.string.validator_email));

		phoneValidator = new FieldValidator(phoneField);
		phoneValidator.addRule(new RequiredRule(context));

		passwordValidator = new FieldValidator(passwordField);
		passwordValidator.addRule(new RequiredRule(context));
		lengthValidator = new LengthValidator(context, R.string.validator_string_length);
		// The pattern matches 6 to 16 characters of any kind: "abc12" (5) is rejected, "abc123"
		// (6) is accepted, and 17 characters are rejected.
		lengthValidator.setPattern("^.{6,16}$");
		passwordValidator.addRule(lengthValidator);
		noSpaceValidator = new NoSpaceValidator(context);
		passwordValidator.addRule(noSpaceValidator);

		// The first load happens here. Later refreshes go through reloadUserInfo, which calls the
		// same method.
		loadAvatar();
	}

	/**
	 * Starts two independent requests: the profile, which the progress dialog waits on, and the
	 * avatar image. Only the profile listeners dismiss the dialog, so the image may arrive before
	 * or after it closes.
	 */
	private void loadAvatar() {
		showProgressDialog("", false);
		apiClient.getUserInfo(requestTag, deviceInfo.getAccessToken(), userInfoListener(), userInfoErrorListener());

		// The avatar URL is derived from the user id alone and stored in deviceInfo before the
		// image is fetched.
		String url = apiClient.getAvatarUrl(deviceInfo.getUserId());
		deviceInfo.setAvatarUrl(url);
		// Max width and height of 0 tell Volley to decode the image at full size. On failure the
		// default avatar is shown.
		ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap bitmap) {
				if (bitmap != null && avatarView != null) {
					avatarView.setImageBitmap(bitmap);
				}
			}
		}, 0, 0, null, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (avatarView != null) {
					avatarView.setImageResource(R.drawable.default_ava);
				}

			}
		});
		RequestQueueHolder.getRequestQueue().add(request);
	}

	private Response.Listener<JSONObject> userInfoListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Every handler in this class writes its raw response under the same requestTag
				// key, so the cache holds only the latest one.
				responseCache.put(requestTag, response.toString());
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				try {
					// A missing status or error_code throws JSONException. That lands in the catch
					// at the bottom, which only logs, so the rows keep their previous values.
					boolean status = response.getBoolean("status");
					int code = response.getInt("error_code");

					// Three outcomes: success fills the rows, -2 relaunches the login screen, and
					// any other code shows the code-specific error toast.
					if (status && code == 0) {
						EventTracker.trackEvent("GET_USERINFO", "SUCCESS", "");
						AnalyticsTracker.trackEvent("GET_USERINFO", "SUCCESS", "");
						userInfo = UserInfo.fromJson(response);
						if (userInfo != null) {
							if (!TextUtils.isEmpty(userInfo.idNumber)) {
								// The ID and phone pass through formatDisplayText before display;
								// the linked account names are shown raw.
								idField.setText(AssetReader.formatDisplayText(userInfo.idNumber));
								// The pencil icon is set only when a value exists. With no value
								// the icon stays as the layout defined it, and the add branches in
								// onEditActionClick look for ic_next.
								idField.setActionIconId(R.drawable.ic_pencil);
							}
							if (!TextUtils.isEmpty(userInfo.phone)) {
								phoneField.setText(AssetReader.formatDisplayText(userInfo.phone));
								phoneField.setActionIconId(R.drawable.ic_pencil);
								// store phone number in session
								deviceInfo.setPhone(userInfo.phone);
							}
							// Both linked-account rows are rewritten on every load, so an unlink
							// followed by a reload switches the row back to ic_next. When both
							// accounts exist, deviceInfo keeps the Google one because it is
							// written last.
							if (!TextUtils.isEmpty(userInfo.facebookAccount)) {
								fbField.setText(userInfo.facebookAccount);
								deviceInfo.setLinkedAccount(userInfo.facebookAccount);
								fbField.setActionIconId(R.drawable.ic_close_x);
							} else {
								fbField.setText("");
								fbField.setActionIconId(R.drawable.ic_next);
							}
							if (!TextUtils.isEmpty(userInfo.googleAccount)) {
								ggField.setText(userInfo.googleAccount);
								deviceInfo.setLinkedAccount(userInfo.googleAccount);
								ggField.setActionIconId(R.drawable.ic_close_x);
							} else {
								ggField.setText("");
								ggField.setActionIconId(R.drawable.ic_next);
							}
							// The same fixed text is written whatever the response holds, and the
							// pencil icon makes the row open the password screen.
							passwordField.setText("abcdkfljksaldf");
							passwordField.setActionIconId(R.drawable.ic_pencil);
							if (!TextUtils.isEmpty(userInfo.username)) {
								usernameView.setText(userInfo.username);
							}
							// getCompoundDrawables returns left, top, right, bottom. Only the left
							// drawable is replaced with the lock or open-lock icon, and the other
							// three are kept.
							if (userInfo.isLocked) {
								// getResources throws when the fragment is not attached, and a
								// late response can arrive after detach, hence the isAdded check.
								if (context != null && isAdded()) {
									Drawable currentDrawables[] = securityField.getCompoundDrawables();
									Drawable drawable = getResources().getDrawable(R.drawable.ic_lock_normal);
									securityField.setCompoundDrawablesWithIntrinsicBounds(drawable, currentDrawables[1], currentDrawables[2],
											currentDrawables[3]);
								}
							} else {
								if (context != null && isAdded()) {
									Drawable currentDrawables[] = securityField.getCompoundDrawables();
									Drawable drawable = getResources().getDrawable(R.drawable.ic_lock_open_normal);
									securityField.setCompoundDrawablesWithIntrinsicBounds(drawable, currentDrawables[1], currentDrawables[2],
											currentDrawables[3]);
								}
							}
						}
					} else if (code == -2) {
						// require login again
						try {
							// Reads config.sdk for this package and passes its login methods to
							// AuthenActivity. Any failure, including the ArrayList cast if
							// getLoginMethods returns another List type, is caught and only
							// logged.
							String app = AssetReader.readFile(context.getPackageName(), "config.sdk");
							JSONObject rootJson = new JSONObject(app);
							LoginConfig config = LoginConfig.fromJson(rootJson);
							Intent intent = new Intent(context, AuthenActivity.class);
							Bundle bundle = new Bundle();
							bundle.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.getLoginMethods());
							intent.putExtras(bundle);
							// Started from context, so this screen stays on the back stack under
							// the login screen.
							context.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						String message = response.optString("message");
						EventTracker.trackEvent("GET_USERINFO", "ERROR", message);
						AnalyticsTracker.trackEvent("GET_USERINFO", "ERROR", message);
						ToastHelper.showErrorCode(context, code);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener userInfoErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A transport failure tracks the Volley message, or an empty string when there is
				// none, and shows the maintenance toast.
				if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (error != null && !TextUtils.isEmpty(error.getMessage())) {
					EventTracker.trackEvent("GET_USERINFO", "CONNECTION_ERROR", error.getMessage());
					AnalyticsTracker.trackEvent("GET_USERINFO", "CONNECTION_ERROR", error.getMessage());
				} else {
					EventTracker.trackEvent("GET_USERINFO", "CONNECTION_ERROR", "");
					AnalyticsTracker.trackEvent("GET_USERINFO", "CONNECTION_ERROR", "");
				}
				ToastHelper.show(context, context.getString(R.string.maintain_error_message));
			}
		};
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// Runs before the branch, so every click clears validation state, even a close click.
		formValidator.reset();
		if (viewId == R.id.btn_close) {
			// Closing finishes the host activity, not just this fragment.
			getActivity().finish();
		} else if (viewId == R.id.avatar) {
			// choose upload file from path or camera
			openAvatarPicker();
		}
	}

	private void openAvatarPicker() {
		// A new file name in the Avatar folder is generated on each open, so earlier captures are
		// never overwritten. The mkdirs result is ignored; if the folder already exists it simply
		// returns false.
		File root = new File(AssetReader.storagePath + "Avatar" + File.separator);
		root.mkdirs();
		final String fname = AssetReader.generateFileName();
		final File sdImageMainDirectory = new File(root, fname);
		avatarUri = Uri.fromFile(sdImageMainDirectory);

		// Camera.
		final List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		final PackageManager packageManager = context.getPackageManager();
		// One explicit intent is built per installed camera app, each told to write into
		// avatarUri. With two camera apps the chooser shows two camera entries plus the gallery
		// sources.
		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
		for (ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, avatarUri);
			cameraIntents.add(intent);
		}

		// Filesystem.
		final Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Chooser of filesystem options.
		final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

		// Add the camera options.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));

		startActivityForResult(chooserIntent, REQUEST_IMAGE_CAPTURE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// facebook handler
		try {
			// Every result, including those for the avatar codes, is first given to the Facebook
			// callback manager. Any exception it throws is ignored so that avatar handling still
			// runs.
			callbackManager.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
		}
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_GALLERY) {
				// Decides whether the image came from the camera. Null data means camera. A null
				// action with no data Uri means camera, and a null action with a Uri means
				// gallery. A non-null action counts as camera only if it equals
				// ACTION_IMAGE_CAPTURE.
				boolean isCamera = true;
				if (data != null) {
					String action = data.getAction();
					if (action == null) {
						isCamera = data.getData() == null;
					} else {
						isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
					}
				}

				Uri selectedImageUri;
				if (isCamera) {
					// Camera results rely on avatarUri, the file passed as EXTRA_OUTPUT when the
					// picker opened.
					selectedImageUri = avatarUri;
				} else {
					selectedImageUri = data == null ? null : data.getData();
				}

				if (selectedImageUri != null) {
					try {
						// Scales the image to fit within 512 by 512. The first call only tests for
						// null, and a second call produces the bytes that get encoded.
						if (AssetReader.getScaledImageBytes(this.context, selectedImageUri, 512, 512) != null) {
							// NO_WRAP keeps the Base64 text on a single line with no line breaks
							// inside the request body.
							String encodedImage = Base64
									.encodeToString(AssetReader.getScaledImageBytes(this.context, selectedImageUri, 512, 512), Base64.NO_WRAP);
							showProgressDialog(context.getString(R.string.uploading), true);
							this.apiClient.uploadAvatar(this.deviceInfo.getAccessToken(), encodedImage, avatarUploadListener(), avatarUploadErrorListener());
						} else {
							// Shown when scaling yields no bytes. IO failures only log, with no
							// toast.
							Toast.makeText(context, "Có lỗi xảy ra. Vui lòng thử lại sau !", Toast.LENGTH_SHORT).show();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private Response.Listener<JSONObject> avatarUploadListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				responseCache.put(requestTag, response.toString());
				if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// SUCCESS is tracked for every parsed reply, before status and error_code are
				// checked.
				EventTracker.trackEvent("UPLOAD_AVATAR", "SUCCESS", "");
				AnalyticsTracker.trackEvent("UPLOAD_AVATAR", "SUCCESS", "");
				try {
					boolean status = response.getBoolean("status");
					int code = response.getInt("error_code");
					if (status && code == 0) {
						// On success the message field carries the new avatar URL. A non-zero code
						// leaves the old image in place and shows nothing.
						String url = response.getString("message");
						deviceInfo.setAvatarUrl(url);
						// The current image is cleared first, so the old avatar is not shown while
						// the new one loads.
						avatarView.setImageResource(android.R.color.transparent);
						avatarView.setImageBitmap(null);
						// Create a image request from the url
						ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
							@Override
							public void onResponse(Bitmap bitmap) {
								if (bitmap != null && avatarView != null) {
									avatarView.setImageBitmap(bitmap);
								}
							}
						}, 0, 0, null, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								if (avatarView != null) {
									avatarView.setImageResource(R.drawable.default_ava);
								}
							}
						});
						RequestQueueHolder.getRequestQueue().add(request);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener avatarUploadErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (error != null && !TextUtils.isEmpty(error.getMessage())) {
					EventTracker.trackEvent("UPLOAD_AVATAR", "CONNECTION_ERROR", error.getMessage());
					AnalyticsTracker.trackEvent("UPLOAD_AVATAR", "CONNECTION_ERROR", error.getMessage());
				} else {
					EventTracker.trackEvent("UPLOAD_AVATAR", "CONNECTION_ERROR", "");
					AnalyticsTracker.trackEvent("UPLOAD_AVATAR", "CONNECTION_ERROR", "");
				}
				ToastHelper.show(context, context.getString(R.string.maintain_error_message));
			}
		};
	}

	/**
	 * Routes a tap on a row's action icon. The view id picks the row and the icon id picks the
	 * operation. Every row except security is blocked while userInfo is null or locked.
	 */
	@Override
	public void onEditActionClick(View view) {

		int viewId = view.getId();
		// The cast holds because only ScoinActionEditText rows register this listener in
		// onCreateView.
		int actionId = ((ScoinActionEditText) view).getActionIconId();

		if (viewId == R.id.edt_phone) {
			if (userInfo != null && !userInfo.isLocked) {
				if (actionId == R.drawable.ic_pencil) {
					// Goto change phone activity
					Intent intent = new Intent(context, UpdatePhoneActivity.class);
					// The whole UserInfo goes along as an extra, so the model must be parcelable
					// or serializable.
					intent.putExtra("com.valraren.gamesdk.user", userInfo);
					startActivity(intent);
				} else if (actionId == R.drawable.ic_next) {
					// add phone number
					Intent intent = new Intent(context, AddPhoneActivity.class);
					intent.putExtra("com.valraren.gamesdk.update_type", SessionType.PROFILE);
					startActivity(intent);
				}
			} else {
				// The same locked-account toast also appears while userInfo is still null.
				Toast.makeText(context, "Tài khoản đang bật chức năng khóa cập nhật thông tin", Toast.LENGTH_SHORT).show();
			}
		} else if (viewId == R.id.edt_password) {
			if (userInfo != null && !userInfo.isLocked) {
				// The password row opens the update screen whatever its icon, since the icon is
				// always the pencil after a load.
				startActivity(new Intent(context, UpdatePassActivity.class));
			} else {
				Toast.makeText(context, "Tài khoản đang bật chức năng khóa cập nhật thông tin", Toast.LENGTH_SHORT).show();
			}
		} else if (viewId == R.id.edt_gg) {
			if (userInfo != null && !userInfo.isLocked) {
				if (actionId == R.drawable.ic_next) {

					// call google auth
					if (hasAccountsPermission(getActivity())) {
						final Account[] accounts = AssetReader.getGoogleAccounts(accountManager);
						String[] accountNames = AssetReader.getAccountNames(accounts);
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(context.getString(R.string.title_gg_dialog));
						// which is the index of the tapped name, and it indexes accounts directly,
						// so getAccountNames must keep the same order as getGoogleAccounts.
						builder.setItems(accountNames, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface lDialog, int which) {
								showProgressDialog("", true);
								Bundle bundle = new Bundle();
								// A Handler created here binds to the main thread, so
								// GoogleTokenCallback runs there and can touch views and dialogs.
								accountManager.getAuthToken(accounts[which],
										"oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile",
										bundle, (Activity) context, new GoogleTokenCallback(false), new Handler());
							}
						});
						builder.show();
					}
				} else if (actionId == R.drawable.ic_close_x) {
					// Without an ID number the account can't be unlinked; the user only gets a
					// warning naming the linked account.
					if (userInfo.idNumber == null || TextUtils.isEmpty(userInfo.idNumber)) {
						String warningMessage = String.format(context.getString(R.string.warn_dialog_remove_openid_acc), userInfo.googleAccount);
						Spannable spannable = new SpannableString(warningMessage);
						// Bold ranges are fixed offsets from 64 plus the account length. For a
						// 7-character account they are [64,71), [95,108) and [112,128). The
						// formatted resource must be at least 64 + length + 57 characters long, or
						// setSpan throws, so editing the string resource means updating these
						// offsets.
						spannable.setSpan(new StyleSpan(Typeface.BOLD), 64, 64 + userInfo.googleAccount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						spannable.setSpan(new StyleSpan(Typeface.BOLD), 64 + userInfo.googleAccount.length() + 24, 64 + userInfo.googleAccount.length() + 37,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						spannable.setSpan(new StyleSpan(Typeface.BOLD), 64 + userInfo.googleAccount.length() + 41, 64 + userInfo.googleAccount.length() + 57,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						DialogHelper.showMessageDialog(context, "Thông báo", spannable, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					} else {
						DialogHelper.showConfirmDialog(context, R.string.confirm_remove_gg_acc, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// binding validate
									if (!userInfo.isOpenIdOnly) {
										Intent intent = new Intent(context, RemoveOpenIdAccActivity.class);
										intent.putExtra("com.valraren.gamesdk.user", userInfo);
										intent.putExtra("com.valraren.openid.acc.type", AccountType.GOOGLE);
										startActivity(intent);
										((Activity) context).finish();
									} else {
										Intent intent = new Intent(context, CreateAccB4RemoveOpenIdAccActivity.class);
										intent.putExtra("com.valraren.gamesdk.user", userInfo);
										intent.putExtra("com.valraren.openid.acc.type", AccountType.GOOGLE);
										startActivity(intent);
									}
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									dialog.dismiss();
									break;
								}

							}
						});
					}
				}
			} else {
				Toast.makeText(context, "Tài khoản đang bật chức năng khóa cập nhật thông tin", Toast.LENGTH_SHORT).show();
			}
		} else if (viewId == R.id.edt_fb) {
			if (userInfo != null && !userInfo.isLocked) {
				if (actionId == R.drawable.ic_next) {
					// call fb api
					try {
						pendingFbToken = AssetReader.getFacebookToken(context);
						// Opens the Facebook login. Its result reaches the FacebookCallback
						// registered in onCreateView and from there connectFacebook. Exceptions
						// are swallowed silently.
						loginButton.performClick();
					} catch (Exception e) {
					}

				} else if (actionId == R.drawable.ic_close_x) {

					if (userInfo.idNumber == null || TextUtils.isEmpty(userInfo.idNumber)) {
						String warningMessage = String.format(context.getString(R.string.warn_dialog_remove_openid_acc), userInfo.facebookAccount);
						Spannable spannable = new SpannableString(warningMessage);
						// Same offset scheme as the Google warning, computed from the Facebook
						// account length.
						spannable.setSpan(new StyleSpan(Typeface.BOLD), 64, 64 + userInfo.facebookAccount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						spannable.setSpan(new StyleSpan(Typeface.BOLD), 64 + userInfo.facebookAccount.length() + 24, 64 + userInfo.facebookAccount.length() + 37,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						spannable.setSpan(new StyleSpan(Typeface.BOLD), 64 + userInfo.facebookAccount.length() + 41, 64 + userInfo.facebookAccount.length() + 57,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						DialogHelper.showMessageDialog(context, "Thông báo", spannable, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					} else {
						DialogHelper.showConfirmDialog(context, R.string.confirm_remove_fb_acc, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// binding validate
									if (!userInfo.isOpenIdOnly) {
										try {
											Intent intent = new Intent(context, RemoveOpenIdAccActivity.class);
											intent.putExtra("com.valraren.gamesdk.user", userInfo);
											intent.putExtra("com.valraren.openid.acc.type", AccountType.FACEBOOK);
											startActivity(intent);
										} catch (Exception e) {
										}
									} else {
										Intent intent = new Intent(context, CreateAccB4RemoveOpenIdAccActivity.class);
										intent.putExtra("com.valraren.gamesdk.user", userInfo);
										intent.putExtra("com.valraren.openid.acc.type", AccountType.FACEBOOK);
										startActivity(intent);
									}
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									dialog.dismiss();
									break;
								}

							}
						});
					}

				} else {
					// Any icon other than ic_next and ic_close_x on the Facebook row shows the
					// same warning dialog as the no-ID case.
					String warningMessage = String.format(context.getString(R.string.warn_dialog_remove_openid_acc), userInfo.facebookAccount);
					Spannable spannable = new SpannableString(warningMessage);
					spannable.setSpan(new StyleSpan(Typeface.BOLD), 64, 64 + userInfo.facebookAccount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(new StyleSpan(Typeface.BOLD), 64 + userInfo.facebookAccount.length() + 24, 64 + userInfo.facebookAccount.length() + 37,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(new StyleSpan(Typeface.BOLD), 64 + userInfo.facebookAccount.length() + 41, 64 + userInfo.facebookAccount.length() + 57,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					DialogHelper.showMessageDialog(context, "Thông báo", spannable, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
			} else {
				Toast.makeText(context, "Tài khoản đang bật chức năng khóa cập nhật thông tin", Toast.LENGTH_SHORT).show();
			}
		} else if (viewId == R.id.edt_id) {
			if (userInfo != null && !userInfo.isLocked) {
				// Adding or editing the ID needs a phone and at least one linked account. A user
				// with a phone but neither Facebook nor Google gets the explanatory dialog.
				if (userInfo != null && !TextUtils.isEmpty(userInfo.phone)
						&& (!TextUtils.isEmpty(userInfo.facebookAccount) || !TextUtils.isEmpty(userInfo.googleAccount))) {
					if (actionId == R.drawable.ic_next) {
						Intent intent = new Intent(context, AddIDActivity.class);
						// is_update_id is false when adding and true when editing, chosen by
						// whether the row shows ic_next or the pencil.
						intent.putExtra("is_update_id", false);
						context.startActivity(intent);
					} else if (actionId == R.drawable.ic_pencil) {
						Intent intent = new Intent(context, AddIDActivity.class);
						intent.putExtra("is_update_id", true);
						context.startActivity(intent);
					}
				} else {
					DialogHelper.showMessageDialog(context, "Thông báo", "Cập nhật số điện thoại và tài khoản kết nối trước khi cập nhật chứng minh thư/ hộ chiếu ", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
			} else {
				Toast.makeText(context, "Tài khoản đang bật chức năng khóa cập nhật thông tin", Toast.LENGTH_SHORT).show();
			}
		} else if (viewId == R.id.edt_security) {
			// The security row skips the lock check, because it is the way to change the lock. It
			// needs only a phone number, and only the ic_next icon acts.
			if (userInfo != null && !TextUtils.isEmpty(userInfo.phone)) {
				if (actionId == R.drawable.ic_next) {
					// A locked account must confirm before opening the security screen; an
					// unlocked one goes straight there.
					if (userInfo != null && userInfo.isLocked) {

						DialogHelper.showConfirmDialogWithTitle(context, "Cảnh báo", context.getString(R.string.confirm_unlock_acc),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											Intent intent = new Intent(context, AdvanceSecurityActivity.class);
											intent.putExtra("is_foreigner", userInfo.isForeigner);
											intent.putExtra("com.valraren.gamesdk.user", userInfo);
											context.startActivity(intent);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											dialog.dismiss();
											break;
										}

									}
								});
					} else {
						Intent intent = new Intent(context, AdvanceSecurityActivity.class);
						intent.putExtra("is_foreigner", userInfo.isForeigner);
						intent.putExtra("com.valraren.gamesdk.user", userInfo);
						context.startActivity(intent);
					}
				}
			} else {
				// Without a phone number the security screen is not offered, and this dialog shows
				// instead.
				DialogHelper.showMessageDialog(context, "Thông báo", context.getString(R.string.dialog_lock_acc), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
		}
	}

	private Response.Listener<JSONObject> fbConnectListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				responseCache.put(requestTag, response.toString());
				if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// The Facebook SDK login is cleared after every backend reply, whatever the
				// outcome.
				LoginManager.getInstance().logOut();
				try {
					boolean status = response.getBoolean("status");
					int code = response.getInt("error_code");
					// Success reloads the whole profile so that the Facebook row switches to its
					// unlink state. Errors show the server's message.
					if (status && code == 0) {

						EventTracker.trackEvent("CONNECT_FB", "SUCCESS", "");

						Toast.makeText(context, "Kết nối tài khoản Facebook thành công", Toast.LENGTH_LONG).show();
						reloadUserInfo();
					} else {
						// getString throws when message is missing. The catch then only logs, and
						// no toast appears.
						String message = response.getString("message");
						EventTracker.trackEvent("CONNECT_FB", "ERROR", message);
						ToastHelper.show(context, message);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};
	}

	private Response.ErrorListener fbConnectErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Connection failures are tracked only through EventTracker, and then the
				// maintenance toast is shown.
				if (error != null && !TextUtils.isEmpty(error.getMessage())) {
					EventTracker.trackEvent("CONNECT_FB", "CONNECTION_ERROR", error.getMessage());
				} else {
					EventTracker.trackEvent("CONNECT_FB", "CONNECTION_ERROR", "");
				}
				ToastHelper.show(context, context.getString(R.string.maintain_error_message));
			}
		};
	}

	private Response.Listener<JSONObject> googleApiListener(final Boolean removeFlag) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// If fromJson returns null, nothing further happens: the dialog is already gone
				// and there is no message. START is tracked before that check.
				GoogleUserInfo info = GoogleUserInfo.fromJson(response);
				EventTracker.trackEvent("CONNECT_GG", "START", "");
				if (info != null) {
					// call bind account api
					apiClient.connectGoogle(requestTag, deviceInfo.getAccessToken(), info.id, info.email, info.displayName, info.name, removeFlag,
							googleConnectListener(info.email, removeFlag), googleConnectErrorListener());
				}
			}
		};
	}

	private Response.ErrorListener googleApiErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed Google profile fetch only closes the dialog and tracks the error, with
				// no toast.
				if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				if (error != null && !TextUtils.isEmpty(error.getMessage())) {
					EventTracker.trackEvent("LOGIN_GG_API", "CONNECTION_ERROR", error.getMessage());
				} else {
					EventTracker.trackEvent("LOGIN_GG_API", "CONNECTION_ERROR", "");
				}
			}
		};
	}

	private Response.Listener<JSONObject> googleConnectListener(final String email, final Boolean removeFlag) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				responseCache.put(requestTag, response.toString());
				if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				try {
					boolean status = response.getBoolean("status");
					int code = response.getInt("error_code");
					if (status && code == 0) {
						// removeFlag picks between the connect and remove event names and toast
						// texts. Either way success reloads the profile so the Google row shows
						// its new state.
						if (!removeFlag) {
							EventTracker.trackEvent("CONNECT_GG", "SUCCESS", "");
							AnalyticsTracker.trackEvent("CONNECT_GG", "SUCCESS", "");
							Toast.makeText(context, "Kết nối tài khoản Google thành công", Toast.LENGTH_LONG).show();

						} else {
							EventTracker.trackEvent("REMOVE_GG", "SUCCESS", "");
							AnalyticsTracker.trackEvent("REMOVE_GG", "SUCCESS", "");
							Toast.makeText(context, "Hủy kết nối Google thành công", Toast.LENGTH_LONG).show();
						}

						reloadUserInfo();
					} else {
						// optString yields an empty string when message is missing, so the toast
						// may be blank.
						String message = response.optString("message");
						if (!removeFlag) {
							EventTracker.trackEvent("CONNECT_GG", "ERROR", message);
							AnalyticsTracker.trackEvent("CONNECT_GG", "ERROR", message);
						} else {
							EventTracker.trackEvent("REMOVE_GG", "ERROR", message);
							AnalyticsTracker.trackEvent("REMOVE_GG", "ERROR", message);
						}
						ToastHelper.show(context, message);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener googleConnectErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				if (error != null && !TextUtils.isEmpty(error.getMessage())) {
					EventTracker.trackEvent("CONNECT_GG", "CONNECTION_ERROR", error.getMessage());
					AnalyticsTracker.trackEvent("CONNECT_GG", "CONNECTION_ERROR", error.getMessage());
				} else {
					EventTracker.trackEvent("CONNECT_GG", "CONNECTION_ERROR", "");
					AnalyticsTracker.trackEvent("CONNECT_GG", "CONNECTION_ERROR", "");
				}

				ToastHelper.show(context, context.getString(R.string.maintain_error_message));
			}
		};
	}

	/**
	 * Reloads both the profile and the avatar image, showing the progress dialog again.
	 */
	private void reloadUserInfo() {
		loadAvatar();
	}

	/**
	 * By greenrobot EventBus naming, this handler runs on the main thread for each posted
	 * AccountChangedEvent while this fragment is registered.
	 */
	public void onEventMainThread(AccountChangedEvent event) {
		reloadUserInfo();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registration lasts from attach to detach, so events posted while the fragment is
		// detached are not delivered to it.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDetach() {
		EventBus.getDefault().unregister(this);
		super.onDetach();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// 108 is the code hasAccountsPermission uses, so this branch follows the GET_ACCOUNTS
		// request made from the Google row.
		case 108:
			// When granted, shows the same account picker as onEditActionClick, here passing
			// getActivity for the token request.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				EventTracker.trackEvent("LOGIN_GG", "START", "");
				final Account[] accounts = AssetReader.getGoogleAccounts(accountManager);
				String[] accountNames = AssetReader.getAccountNames(accounts);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getString(R.string.title_gg_dialog));
				builder.setItems(accountNames, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogI, int which) {
						showProgressDialog("", true);
						Bundle bundle = new Bundle();
						accountManager.getAuthToken(accounts[which],
								"oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile",
								bundle, getActivity(), new GoogleTokenCallback(false), new Handler());
					}
				});
				builder.show();
			} else {
				// When denied, asks again. The positive button shows the picker only if
				// AssetReader.checkAccountsPermission returns true, and any other button dismisses
				// with a refusal toast.
				DialogHelper.showConfirmDialogWithTitle(getActivity(), "Thông báo", "Xin vui lòng cấp quyền cho ứng dụng", new DialogInterface.OnClickListener() {

                    @Override

                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                if (AssetReader.checkAccountsPermission(getActivity())) {
                                    EventTracker.trackEvent("LOGIN_GG", "START", "");

                                    final Account[] accounts = AssetReader.getGoogleAccounts(accountManager);
                                    String[] accountNames = AssetReader.getAccountNames(accounts);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle(context.getString(R.string.title_gg_dialog));
                                    builder.setItems(accountNames, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogI, int which) {
                                            showProgressDialog("", true);
                                            Bundle bundle = new Bundle();
                                            accountManager.getAuthToken(accounts[which],
                                                    "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile",
                                                    bundle, (Activity) context, new GoogleTokenCallback(false), new Handler());
                                        }
                                    });
                                    builder.show();
                                }
                                break;
                            default:
                                dialog.dismiss();
                                Toast.makeText(context, "Không thể đăng nhập khi không được cấp quyền", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                });
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Has a side effect: when GET_ACCOUNTS is missing it requests the permission and returns
	 * false, so the caller skips the picker. Fragment.requestPermissions sends the answer to this
	 * fragment's onRequestPermissionsResult.
	 */
	public boolean hasAccountsPermission(Activity activity) {
		boolean granted = true;
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			granted = false;
			// No explanation needed, we can request the permission.
			requestPermissions(GET_ACCOUNTS_PERMISSION, 108);
		}
		return granted;
	}
}
