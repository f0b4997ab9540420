/*
 * Drives a screen that either activates the account or links a patient with a remote doctor, using
 * QR codes, e-mail requests and a server API. onCreate reads the stored user type, token, etag and
 * user id from the "l" preferences and shows or hides controls to match. Each button click or scan
 * result builds one Volley request. The response and error callbacks report to the UI only by
 * posting numbered messages to a main-thread handler, which shows toasts, dismisses the wait
 * dialog and navigates. Message 777 refreshes the locally stored list of remote doctors. A
 * downloaded QR image opens a server-sent-event stream whose approval events feed the same
 * handler.
 */
package com.solrolix.kolibri;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.blikoon.qrcodescanner.QrCodeActivity;
import com.solrolix.kolibri.Network.BinaryRequest;
import com.tylerjroach.eventsource.EventSource;
import com.tylerjroach.eventsource.EventSourceHandler;
import com.tylerjroach.eventsource.MessageEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityQr extends AppCompatActivity {

	/**
	 * Read once in onCreate from preferences. It chooses the layout branch there, and in
	 * onActivityResult it decides whether a scanned code activates the account (0) or is sent for
	 * approval (any other value).
	 */
	public int user_type;
	public EditText emailEditText;
	public TextView hint;
	public Context context;
	public Handler handler;
	public Button buttonRequestActivation;
	public Button buttonEmailRequest;
	public Button buttonReader;
	public Button buttonGenerator;
	public Button buttonRemove;
	public Button buttonAccept;
	public ImageView iv;
	public EditText activationEditText;
	/**
	 * Set by message 4 and dismissed by the result messages; it is null until the first wait
	 * message.
	 */
	public android.app.AlertDialog dialog;
	public RequestQueue requestQueue;
	/**
	 * These are volatile because Volley builds headers on its own threads and the click handlers
	 * start worker threads. All three come from preferences and default to empty.
	 */
	public volatile String token = "";
	public volatile String user_id = "";
	public volatile String _etag = "";
	/**
	 * Id of the doctor shown in the user type 2 branch, taken from the first key of the stored
	 * remote list and passed to accept and unsubscribe.
	 */
	public volatile int doctorId;
	/**
	 * Set true by the success callbacks and polled only by the QR generator thread. Nothing in
	 * this class resets it to false, so after the first success any later poll ends at once.
	 */
	public volatile boolean flag_response = false;
	/**
	 * Doctor name shown in the type 2 branch, echoed in the message 779 toast after acceptance.
	 */
	public String doc_name = "";

	public String LOG_TAG = "KSRV";

	/**
	 * Kept so onBackPressed can drop the reference; the queue does the actual sending.
	 */
	public BinaryRequest qrReq = null;

	/**
	 * Opened only by message 345 and closed in onDestroy.
	 */
	public EventSource eventSource;
	public ActivityQr.SSEHandler sseHandler;

	@Override
	public void onBackPressed() {
		if(requestQueue != null) {
			requestQueue.stop();
			requestQueue = null;
		}
		qrReq = null;
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onDestroy() {
		// Null when no QR image was ever shown, so the check skips the close in that case.
		if(eventSource != null) eventSource.close();
		super.onDestroy();
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	/**
	 * Listens on the server-sent-event stream started by message 345. Only the
	 * "sse_remote_patient" event is acted on; the other callbacks do nothing.
	 */
	public final class SSEHandler implements EventSourceHandler {
		@Override
		public void onConnect(){
		}

		@Override
		public void onMessage(String event, MessageEvent message) throws IOException{
			switch (event){
				case "sse_remote_patient":
					JSONObject jobj = null;
					try {
						// Malformed JSON leaves jobj null, and the event is then dropped.
						jobj = new JSONObject(message.data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (jobj != null) {

						String to_name = "";

						try {
							if(jobj.has("type"))
								jobj.getString("type");
							if(jobj.has("doctor_name")) {
								to_name = jobj.getString("doctor_name");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Only events that name a doctor count. 777 first refreshes the stored
						// remote list, then 874 carries the JSON object so the handler can notify
						// and close. Both go through the same looper, so they are handled in that
						// order, although the list request that 777 starts completes later.
						if (!to_name.equals("")) {
							handler.sendEmptyMessage(777);
							Message msg = handler.obtainMessage(874, jobj);
							handler.sendMessage(msg);
						}
					}
					break;
			}
		}

		@Override
		public void onComment(String comment) throws Exception {

		}

		@Override
		public void onError(Throwable t){
		}

		@Override
		public void onClosed(boolean willReconnect){
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr);
		ActivityCompat.requestPermissions(
				    (ActivityQr.this),
				    new String[]{Manifest.permission.CAMERA}, 0
		);

		// VolleyLog.DEBUG is static, so this turns on verbose Volley logging for the whole
		// process, not only this screen.
		VolleyLog.DEBUG = true;

		// Private-mode (0) preferences file "l"; it supplies the session values read below.
		SharedPreferences settings = getSharedPreferences("l", 0);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar1);

		emailEditText = (EditText) findViewById(R.id.emailEditText);

		hint = (TextView) findViewById(R.id.hint);

		user_type =  settings.getInt("user_type", 0); //0 -- not active   1 -- active  2 -- remote patient    3 -- remote doctor

		token = settings.getString("token", "");

		_etag = settings.getString("_etag", "");

		user_id =  settings.getString("user_id", "");

		// The single queue used by every request method, created before any click listener can
		// fire.
		requestQueue = Volley.newRequestQueue(this);

		iv = (ImageView) findViewById(R.id.iv);

		buttonRemove = (Button) findViewById(R.id.buttonRemove);

		buttonAccept = (Button) findViewById(R.id.buttonAccept);

		// Runs on a worker thread. Message 4 shows the wait dialog on the main thread.
		// doctorUnsubscribe only enqueues the request, so the thread ends right after.
		buttonRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(4);
						try {
							doctorUnsubscribe(doctorId);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});

		// Same pattern as Remove, but it accepts the doctor stored in doctorId.
		buttonAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(4);
						try {
							doctorAccept(doctorId);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});

		buttonEmailRequest = (Button) findViewById(R.id.requestEmail);

		buttonEmailRequest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = ActivityLogin.formatEmail(emailEditText.getText().toString());
				if(((email.equals(""))|(email.length()<=5)|(!ActivityLogin.isValidEmail(email))))
				{
					emailEditText.setTextColor(Color.RED);
					Toast.makeText(ActivityQr.this, getResources().getText(R.string.email_incorrect), Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Stays on the main thread, because emailSubscribe only enqueues a request.
					emailEditText.setTextColor(Color.BLACK);
					handler.sendEmptyMessage(4);
					try {
						emailSubscribe(ActivityLogin.formatEmail(emailEditText.getText().toString()));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});

		buttonReader = (Button) findViewById(R.id.button_start_scan);

		buttonReader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityQr.this, QrCodeActivity.class);
				// Request code 101 is the one that onActivityResult checks for a scan result.
				startActivityForResult(i, 101);
			}
		});

		// Application context used for toasts, file paths and the notification; it outlives this
		// activity.
		context = this.getApplicationContext();

		buttonGenerator = (Button) findViewById(R.id.generate_qr);

		buttonGenerator.setOnClickListener(new View.OnClickListener() {
			// Shows the wait dialog, enqueues the QR download, then polls flag_response every 10
			// ms. The polling happens on this worker thread, so the UI keeps running while it
			// waits.
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(4);
						try {
							getQrImage();
						} catch (IOException e) {
							e.printStackTrace();
						}

						while (true) { // waits for the QR image; a failed request never sets the flag
							if (flag_response) {
								break;
							}
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

					}
				}).start();

			}
		});

		// Created after the click listeners but still inside onCreate, so it exists before any
		// click or callback can use it. Any code without a case, such as 793 from the error
		// listeners, reaches default and does nothing.
		handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what)
				{
					case 4:
						// Stores the new dialog so the result messages can dismiss it.
						dialog = ActivityAddStaff.showWaitDialog(ActivityQr.this);
						break;
					case 345:
						File f = (File) msg.obj;
						BitmapFactory.Options o = new BitmapFactory.Options();
						// Sets the density the decoded bitmap is taken to have, which is one third
						// of the screen density in dpi. A density of 3.0 gives 160, and 2.0 gives
						// 106 after the int cast.
						o.inDensity = (int) ((getResources().getDisplayMetrics().density / 3f) * 160);
						// Decodes by path rather than from msg.obj; getQrImage writes this same
						// Qr.png before posting 345.
						Bitmap myBitmap = BitmapFactory.decodeFile(context.getFilesDir() + File.separator + "Qr.png", o);

						iv.setImageBitmap(myBitmap);
						buttonGenerator.setVisibility(View.INVISIBLE);

						// The event stream is opened on a new thread, not in this main-thread
						// handler. The channel is the user's own id; for example, user id 42 gives
						// "?channel=user:42".
						Runnable startSSEConnection = new Runnable() {
							public void run() {

								Map<String, String> headers = new HashMap<>();

								headers.put("Authorization", "Bearer " + token);

								String path = "/api/sse_notification" + "?channel=user:" + user_id;

								sseHandler = new ActivityQr.SSEHandler();

								eventSource = new EventSource.Builder(KolibriApp.domain + path)
										.eventHandler(sseHandler)
										.headers(headers)
										.build();

								eventSource.connect();

							}
						};

						Thread th = new Thread(startSSEConnection);
						th.start();

						if(dialog != null) dialog.dismiss();
						break;
					case 765:

						// Reached when activation succeeds: the login screen is opened and this
						// one is finished.
						Toast.makeText(context, R.string.qr_system_activated, Toast.LENGTH_SHORT).show();

						if(dialog != null) dialog.dismiss();
						Intent loginIntent = new Intent(ActivityQr.this, ActivityLogin.class);
						startActivity(loginIntent);
						ActivityQr.this.finish();

						break;
					case 123:

						// Posted for 409 responses by every request method.
						Toast.makeText(context, R.string.qr_request_already_sent, Toast.LENGTH_SHORT).show();
						if(dialog != null) dialog.dismiss();
						break;
					case 124:

						// Posted only by emailSubscribe, for a 404 response.
						Toast.makeText(context, R.string.NO_SUCH_USER, Toast.LENGTH_SHORT).show();
						if(dialog != null) dialog.dismiss();
						break;

					case 125:

						Toast.makeText(context, R.string.qr_cant_connect_to_user, Toast.LENGTH_SHORT).show();
						if(dialog != null) dialog.dismiss();
						break;
					case 768:

						// Posted after approveQr succeeds; the list refresh 777 was posted just
						// before it.
						Toast.makeText(context, R.string.qr_used_sucess, Toast.LENGTH_SHORT).show();

						if(dialog != null) dialog.dismiss();
						break;
					case 34:
						// Generic error code that most mapped HTTP statuses and the QR download
						// failure post.
						Toast.makeText(context, getString(R.string.error_toast), Toast.LENGTH_SHORT).show();
						if(dialog != null) dialog.dismiss();
						break;

					case 35:
						// Posted by activate for a 400 response.
						Toast.makeText(context, getString(R.string.error_toast_qr_activation), Toast.LENGTH_SHORT).show();
						if(dialog != null) dialog.dismiss();
						break;

					case 769:

						// Posted when the remoteList response has been handled. It leaves through
						// onBackPressed, which also stops the queue.
						if(dialog != null) dialog.dismiss();
						onBackPressed();

						break;

					case 776:

						// Posted when the e-mail subscribe request succeeds; the screen then
						// closes.
						Toast.makeText(context, R.string.qr_request_send_sucess, Toast.LENGTH_SHORT).show();

						if(dialog != null) dialog.dismiss();
						onBackPressed();
						break;

					case 777:
						try {
							// Called on the main thread, but it only enqueues the list request.
							// That request's response later posts 769, which leaves the screen.
							remoteList();
						} catch (IOException e) {
							e.printStackTrace();
						}
						break;

					case 778:

						// Posted after unsubscribe succeeds, following 777.
						Toast.makeText(context, R.string.qr_unsub_sucess, Toast.LENGTH_SHORT).show();

						if(dialog != null) dialog.dismiss();
						break;

					case 779:

						// msg.obj is doc_name from doctorAccept, placed between two string
						// resources. finish() closes the screen without going through
						// onBackPressed, so the queue is not stopped.
						Toast.makeText(context, getString(R.string.ACCEPT_REMOTE_ACCESS1)+msg.obj+ getString(R.string.ACCEPT_REMOTE_ACCESS2), Toast.LENGTH_LONG).show();

						if(dialog != null) dialog.dismiss();
						finish();
						break;

					case 874: //new approve

						String to_name = "";
						// The JSON object posted by SSEHandler. That handler already required a
						// non-empty doctor_name, and the check is repeated here.
						JSONObject jobj = (JSONObject) msg.obj;

						try {
							if(jobj.has("doctor_name")) {
								to_name = jobj.getString("doctor_name");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						if (!to_name.equals("")) {

							Toast.makeText(context, getString(R.string.DOCTOR)+" "+ to_name + getString(R.string.remote_confirmaiton_notif_title), Toast.LENGTH_LONG).show();

							//Notification
							Context appContext = context;

							Intent action_intent = new Intent(appContext, ActivityQr.class);

							// Tapping the notification reopens this activity; FLAG_IMMUTABLE stops
							// the intent from being changed by whoever fires it.
							PendingIntent action_pintent = PendingIntent.getActivity(context, 0, action_intent, PendingIntent.FLAG_IMMUTABLE);

							Resources res = appContext.getResources();

							Notification.Builder builder = new Notification.Builder(appContext);

							Uri notif_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

							long[] vibr = { 1000 };

							// The channel id comes from KolibriApp.createNotificationChannel,
							// which is called each time a notification is built.
							builder.setContentIntent(action_pintent)
									.setSmallIcon(R.mipmap.icon)
									.setContentTitle(to_name + getString(R.string.remote_confirmaiton_notif_title))
									.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.kolibri_logo_white))
									.setTicker(getString(R.string.remote_confirmaiton_notif_ticker))
									.setWhen(System.currentTimeMillis())
									.setAutoCancel(true)
									.setSound(notif_sound)
									.setVibrate(vibr)
									.setChannelId(KolibriApp.createNotificationChannel(appContext));

							NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							// A fixed id means a newer approval notification replaces an earlier
							// one that is still shown.
							int id = 4161;
							notificationManager.notify(id, builder.build());
						}

						if(dialog != null) dialog.dismiss();
						// Closes the screen whether or not a notification was posted.
						finish();
						break;

					default:
						break;
				}

			}
		};

		buttonRequestActivation = (Button) findViewById(R.id.buttonRequestActivation);

		buttonRequestActivation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					handler.sendEmptyMessage(4);
					activate(activationEditText.getText().toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		activationEditText = (EditText) findViewById(R.id.activationEditText);

		switch (user_type){
			case 2: //already remote patient
				// The stored map keeps insertion order. Its first key is the doctor this screen
				// shows, and only that one is used even if more are stored.
				LinkedHashMap<Integer, LinkedHashMap<String, Object>> remoteList = ActivityRemoteList.LoadRemote(context);

				if(!remoteList.isEmpty()){
					Iterator it = remoteList.keySet().iterator();

					// Unboxing the Integer key sets doctorId, which the Accept and Remove threads
					// read later.
					this.doctorId = (int) it.next();

					LinkedHashMap<String, Object> remoteItem = remoteList.get(this.doctorId);

					LinkedHashMap<String, String> docData = (LinkedHashMap<String, String>) remoteItem.get("data");

					this.doc_name = getField(docData, "doctor_name");

					String final_text = getString(R.string.PERSONAL_INFO) + "\n\n" + getString(R.string.FULL_NAME) +":"+ " " + getField(docData, "doctor_name") + '\n'
							+ getString(R.string.EMAIL_DUPLICATES) + ":" + " " + getField(docData, "doctor_email") + '\n'
							+ getString(R.string.PHONE_1) + ":" + " " + getField(docData, "doctor_phone") + '\n'
							+ '\n' + getString(R.string.MED_EDUCATION) + '\n'
							+ '\n' + getString(R.string.SPECIALIZATION_1) + ":" + " " + getField(docData, "doctor_specialization") + '\n'
							+ getString(R.string.CATEGORY_1) + ":" + " " + getField(docData, "doctor_category") + '\n'
							+ getString(R.string.SCIENCE_DEGREE_1) + ":" + " " + getField(docData, "doctor_science_degree") + '\n'
							+ '\n' + getString(R.string.CLINIC) + '\n'
							+ '\n' + getString(R.string.CLINIC_NAME_1) + ":" + " " + getField(docData, "doctor_clinic_name") + '\n'
							+ getString(R.string.CLINIC_ADDRESS_1) + ":" + " " + getField(docData, "doctor_clinic_address") + '\n'
							+ getString(R.string.PHONE_1) + ":" + " " + getField(docData, "doctor_clinic_phone");

					hint.setText(final_text);
					toolbar.setTitle(R.string.DOCTOR_DETAILS);

					// parseBoolean is true only for "true" in any letter case, so a stored "null"
					// or "false" shows the Accept button.
					boolean approved_wtf = Boolean.parseBoolean(getField(docData, "approved"));
					if(!approved_wtf) buttonAccept.setVisibility(View.VISIBLE);

					buttonGenerator.setVisibility(View.GONE);
					buttonRemove.setVisibility(View.VISIBLE);
				}
				else{
					hint.setText(R.string.NONE_DOCTOR);
					toolbar.setTitle(R.string.REMOTE_DOCTOR_DUPLICATES);
					buttonGenerator.setVisibility(View.VISIBLE);
				}

				iv.setVisibility(View.VISIBLE);

				buttonReader.setVisibility(View.GONE);
				buttonRequestActivation.setVisibility(View.GONE);
				activationEditText.setVisibility(View.GONE);
				buttonEmailRequest.setVisibility(View.GONE);
				emailEditText.setVisibility(View.GONE);
				break;
			// A doctor gets the e-mail form. The scanner is not hidden here, and since user_type
			// is not 0, a scanned code goes to approveQr.
			case 3: //already remote doctor
				toolbar.setTitle(R.string.ADD_REMOTE_PATIENT);
				buttonGenerator.setVisibility(View.GONE);
				buttonRequestActivation.setVisibility(View.GONE);
				activationEditText.setVisibility(View.GONE);
				emailEditText.setVisibility(View.VISIBLE);
				buttonEmailRequest.setVisibility(View.VISIBLE);
				break;
			case 4: //any staff
				buttonReader.setVisibility(View.GONE);
				buttonGenerator.setVisibility(View.GONE);
				buttonRequestActivation.setVisibility(View.GONE);
				activationEditText.setVisibility(View.GONE);
				// Calls the superclass back handling directly, skipping this class's override, so
				// the queue created above is not stopped here.
				super.onBackPressed();
				break;

			// Types 0 and 1 and any unknown value land here, and this branch hides no control.
			default: //any other user type
				toolbar.setTitle(R.string.qr_system_activation);
				hint.setText(R.string.qr_system_not_activ_hint);
				break;
		}

		// Runs after the switch so the title chosen there is shown. The up arrow leads to
		// onSupportNavigateUp and then onBackPressed.
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
	}

	/**
	 * Returns "-" when the stored value is the literal text "null", which is what remoteList
	 * stores for a JSON null, and otherwise the value itself. For example, "null" gives "-" and
	 * "Cardiology" gives "Cardiology".
	 */
	public final String getField(HashMap<String, String> docData, String field){

		String res = "";

		if(docData.get(field).equals("null")) res = "-";
		else res += docData.get(field);

		return res;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 101) {
				// A RESULT_OK with no data is ignored.
				if(data==null)
					return;
				//Getting the passed result
				final String result = data.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_relult");

				try {
					handler.sendEmptyMessage(4);
					// Type 0 treats the scan as an activation code; any other type sends it for
					// approval.
					if(user_type!=0)
						approveQr(result);
					else
						activate(result);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		else {
			// Non-OK results for any request code end here. The dialog shows only when the scanner
			// set its decoding-error extra.
			if (data == null)
				return;
			//Getting the passed result
			String result = data.getStringExtra("com.blikoon.qrcodescanner.error_decoding_image");
			if (result != null) {
				androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(ActivityQr.this).create();
				alertDialog.setTitle(getString(R.string.qr_scan_error_title));
				alertDialog.setMessage(getString(R.string.qr_scan_error_message));
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				alertDialog.show();
			}
		}

	}

	/**
	 * Downloads the QR image as raw bytes with a bearer-token GET and saves it as Qr.png in the
	 * app files directory. Success posts 345 and sets flag_response; failure posts 34 and leaves
	 * the flag unchanged.
	 */
	public void getQrImage( ) throws IOException {
		String url = "";

		url = KolibriApp.domain+"/api/remote-patient/subscribe/qrcode";

		String reqBody = new JSONObject().toString();

		qrReq = new BinaryRequest(Request.Method.GET, url ,
				new Response.Listener<byte[]>() {
					@Override
					public void onResponse(byte[] response) {

						File dir = new File(context.getFilesDir(), "");
						// The files directory normally exists already, and mkdirs does nothing in
						// that case.
						dir.mkdirs();

						File receivedFile = new File(context.getFilesDir(), "Qr.png");

						// Removes the previous image before the new bytes are written.
						if(receivedFile.exists())
							receivedFile.delete();

						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(receivedFile);
							// The inner finally closes the stream even if the write throws. A
							// write failure is only printed, and 345 is still posted below.
							try {
								fos.write(response);
							} finally {
								fos.close();
							}

						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

						// Posted before flag_response is set; the handler then decodes the image
						// from the saved file.
						Message msg = Message.obtain(handler, 345, receivedFile);
						handler.sendMessage(msg);

						flag_response = true;

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						System.out.println("Error [" + error + "]");
						handler.sendEmptyMessage(34);

					}
				}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Bearer " + token);
				return headers;
			}
		};

		// Caching is off so each tap fetches the image from the server again.
		qrReq.setShouldCache(false);

		qrReq.setRetryPolicy(KolibriApp.retryPolicy);

		requestQueue.add(qrReq);
	}

	/**
	 * Sends {"username": email} as a POST to the subscribe endpoint. The JSON passed to the
	 * constructor is null, so the body comes only from the getBody override below.
	 */
	public void emailSubscribe(String email) throws IOException {

		String url = "";
		url = KolibriApp.domain+"/api/remote-patient/subscribe";

		JSONObject postparams = new JSONObject();
		try {
			postparams.put("username", email);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final String requestBody = postparams.toString();

		JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						flag_response = true;
						// Dismisses the dialog and closes the screen through message 776.
						handler.sendEmptyMessage(776);

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				if (error != null) {

					if((error.networkResponse != null)&&(error.networkResponse.data != null)) try {
						String body = new String(error.networkResponse.data,"UTF-8");
						Log.e("VOLLEY", body);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					if(error.networkResponse != null && error.networkResponse.data != null) {

						// 404 maps to 124 (no such user), 409 to 123 (already sent), the other
						// listed codes to the generic 34, and unlisted codes to 793. Errors with
						// no network response, such as a timeout, post nothing.
						switch (error.networkResponse.statusCode) {
							case 400:

								handler.sendEmptyMessage(34);

								break;
							case 401:

								handler.sendEmptyMessage(34);

								break;
							case 404:

								handler.sendEmptyMessage(124);

								break;
							case 406:

								handler.sendEmptyMessage(34);

								break;

							case 409:

								handler.sendEmptyMessage(123);

								break;
							case 422:

								String body = new String(error.networkResponse.data);

								handler.sendEmptyMessage(34);

								break;
							case 500:

								handler.sendEmptyMessage(34);

								break;

							case 502:

								handler.sendEmptyMessage(34);

								break;

							default:

								handler.sendEmptyMessage(793);
								break;

						}
					}
				}

			}
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Bearer " + token);
				return headers;
			}

			@Override
			public String getBodyContentType() {
				// Declares the content type; volley sends it alongside the bytes from getBody.
				return "application/json; charset=utf-8";
			}

			@Override
			public byte[] getBody() {
				try {
					// The UTF-8 bytes of the JSON text, matching the charset declared in the
					// content type.
					return requestBody == null ? null : requestBody.getBytes("utf-8");
				} catch (UnsupportedEncodingException uee) {
					VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
					return null;
				}
			}
		};

		req.setShouldCache(false);

		req.setRetryPolicy(KolibriApp.retryPolicy);

		requestQueue.add(req);
	}

	/**
	 * PATCHes the current user's record with the upper-cased code; for example, "ab12" becomes
	 * "AB12". Success posts 765. Every error first posts 793, which is ignored. Then, for
	 * responses with data, 400 becomes 35, 409 becomes 123 and the other listed codes become 34.
	 */
	public void activate(String code) throws IOException {

		String url = "";

		url = KolibriApp.domain+"/api/user/"+user_id;

		String codeUpper = code.toUpperCase();

		JSONObject postparams = new JSONObject();
		try {
			postparams.put("activation_code", codeUpper);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final String requestBody = postparams.toString();

		JsonObjectRequest req = new JsonObjectRequest(Request.Method.PATCH, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						flag_response = true;
						handler.sendEmptyMessage(765);

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				handler.sendEmptyMessage(793);

				if (error != null) {

					if((error.networkResponse != null)&&(error.networkResponse.data != null)) try {
						String body = new String(error.networkResponse.data,"UTF-8");
						Log.e("VOLLEY", body);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					if(error.networkResponse != null && error.networkResponse.data != null) {

						switch (error.networkResponse.statusCode) {
							case 400:

								handler.sendEmptyMessage(35);

								break;
							case 401:

								handler.sendEmptyMessage(34);

								break;
							case 404:

								handler.sendEmptyMessage(34);

								break;
							case 406:

								handler.sendEmptyMessage(34);

								break;

							case 409:

								handler.sendEmptyMessage(123);

								break;
							case 422:

								String body = new String(error.networkResponse.data);

								handler.sendEmptyMessage(34);

								break;
							case 500:

								handler.sendEmptyMessage(34);

								break;

							case 502:

								handler.sendEmptyMessage(34);

								break;

							default:
								break;

						}
					}
				}

			}
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Bearer " + token);
				// If-Match sends the stored etag, which lets the server refuse the update when the
				// record has changed since; with no stored etag the header is empty.
				headers.put("If-Match", _etag);
				return headers;
			}

			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}

			@Override
			public byte[] getBody() {
				try {
					return requestBody == null ? null : requestBody.getBytes("utf-8");
				} catch (UnsupportedEncodingException uee) {
					VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
					return null;
				}
			}
		};

		req.setShouldCache(false);

		req.setRetryPolicy(KolibriApp.retryPolicy);

		requestQueue.add(req);
	}

	/**
	 * POSTs an empty JSON object, "{}", with the scanned text appended directly to the approve
	 * path. Success posts 777 and then 768, so the list refresh starts before the confirmation
	 * toast shows.
	 */
	public void approveQr(String code) throws IOException {

		String url = "";

		url = KolibriApp.domain+"/api/remote-patient/approve/" + code;

		JSONObject postparams = new JSONObject();

		final String requestBody = postparams.toString();

		JsonObjectRequest approveReq = new JsonObjectRequest(Request.Method.POST, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						flag_response = true;
						handler.sendEmptyMessage(777);
						handler.sendEmptyMessage(768);

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				// 793 goes out first on every error; the status switch below may add a second
				// message.
				handler.sendEmptyMessage(793);

				if (error != null) {

					if((error.networkResponse != null)&&(error.networkResponse.data != null)) try {
						String body = new String(error.networkResponse.data,"UTF-8");
						Log.e("VOLLEY", body);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					if(error.networkResponse != null && error.networkResponse.data != null) {

						switch (error.networkResponse.statusCode) {
							case 400:

								handler.sendEmptyMessage(34);

								break;
							case 401:

								handler.sendEmptyMessage(34);

								break;
							case 404:

								handler.sendEmptyMessage(34);

								break;
							case 406:

								handler.sendEmptyMessage(34);

								break;

							case 409:

								handler.sendEmptyMessage(123);

								break;
							case 422:

								String body = new String(error.networkResponse.data);

								handler.sendEmptyMessage(34);

								break;
							case 500:

								handler.sendEmptyMessage(34);

								break;

							case 502:

								handler.sendEmptyMessage(34);

								break;

							default:
								break;

						}
					}
				}

			}
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Bearer " + token);
				return headers;
			}

			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}

			@Override
			public byte[] getBody() {
				try {
					return requestBody == null ? null : requestBody.getBytes("utf-8");
				} catch (UnsupportedEncodingException uee) {
					VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
					return null;
				}
			}
		};

		approveReq.setShouldCache(false);

		approveReq.setRetryPolicy(KolibriApp.retryPolicy);

		requestQueue.add(approveReq);
	}

	/**
	 * POSTs to the approve endpoint with no body, since neither a JSON object nor a getBody
	 * override is given. On success, 777 refreshes the list and 779 shows doc_name and closes the
	 * screen. Unlike activate and approveQr, 404 has no case here and falls to default.
	 */
	public void doctorAccept(int id) throws IOException {
		String url = "";

		url = KolibriApp.domain+"/api/remote-patient/approve";

		JsonObjectRequest approveReq = new JsonObjectRequest(Request.Method.POST, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject){
						String _status = "";
						String message = "";

						flag_response = true;

						try {
							_status = jsonObject.getString("_status");
							message = jsonObject.getString("message");
						} catch (JSONException e){
							e.printStackTrace();
						}

						handler.sendEmptyMessage(777);

						// obtainMessage attaches doc_name to code 779 so the handler can put it in
						// the toast.
						Message msg = handler.obtainMessage(779,doc_name);
						handler.sendMessage(msg);
					}
				},
				new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError error){

						handler.sendEmptyMessage(793);

						if (error != null) {

							if((error.networkResponse != null)&&(error.networkResponse.data != null)) try {
								String body = new String(error.networkResponse.data,"UTF-8");
								Log.e("VOLLEY", body);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

							if(error.networkResponse != null && error.networkResponse.data != null) {

								switch (error.networkResponse.statusCode) {
									case 400:

										handler.sendEmptyMessage(34);

										break;
									case 401:

										handler.sendEmptyMessage(34);

										break;
									case 406:

										handler.sendEmptyMessage(34);

										break;

									case 409:

										handler.sendEmptyMessage(123);

										break;
									case 422:

										String body = new String(error.networkResponse.data);

										handler.sendEmptyMessage(34);

										break;
									case 500:

										handler.sendEmptyMessage(34);

										break;

									case 502:

										handler.sendEmptyMessage(34);

										break;

									default:
										break;

								}
							}
						}

					}
				}
		){

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Bearer " + token);
				return headers;
			}

			@Override
			public String getBodyContentType(){
				return "application/json; charset=utf-8";
			}

		};

		approveReq.setShouldCache(false);

		approveReq.setRetryPolicy(KolibriApp.retryPolicy);

		requestQueue.add(approveReq);

	}

	/**
	 * POSTs "{}" to the unsubscribe endpoint for the given doctor id; for example, id 7 gives
	 * /api/remote-patient/7/unsubscribe. Success posts 777 and then 778.
	 */
	public void doctorUnsubscribe(int id) throws IOException {
		String url = "";

		url = KolibriApp.domain+"/api/remote-patient/"+id+"/unsubscribe";

		JSONObject postparams = new JSONObject();

		final String requestBody = postparams.toString();

		JsonObjectRequest unsubReq = new JsonObjectRequest(Request.Method.POST, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						flag_response = true;
						handler.sendEmptyMessage(777);

						handler.sendEmptyMessage(778);

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				handler.sendEmptyMessage(793);

				if (error != null) {

					if((error.networkResponse != null)&&(error.networkResponse.data != null)) try {
						String body = new String(error.networkResponse.data,"UTF-8");
						Log.e("VOLLEY", body);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					if(error.networkResponse != null && error.networkResponse.data != null) {

						switch (error.networkResponse.statusCode) {
							case 400:

								handler.sendEmptyMessage(34);

								break;
							case 401:

								handler.sendEmptyMessage(34);

								break;
							case 406:

								handler.sendEmptyMessage(34);

								break;

							case 409:

								handler.sendEmptyMessage(123);

								break;
							case 422:

								String body = new String(error.networkResponse.data);

								handler.sendEmptyMessage(34);

								break;
							case 500:

								handler.sendEmptyMessage(34);

								break;

							case 502:

								handler.sendEmptyMessage(34);

								break;

							default:
								break;

						}
					}
				}

			}
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Bearer " + token);
				return headers;
			}

			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}

			@Override
			public byte[] getBody() {
				try {
					return requestBody == null ? null : requestBody.getBytes("utf-8");
				} catch (UnsupportedEncodingException uee) {
					VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
					return null;
				}
			}
		};

		unsubReq.setShouldCache(false);

		unsubReq.setRetryPolicy(KolibriApp.retryPolicy);

		requestQueue.add(unsubReq);
	}

	/**
	 * Fetches the remote list and replaces the stored remoteBase.data with it, keeping history
	 * from the previous file. Each entry maps the item's _id to a map holding "data" (every field
	 * as a string, plus "lastsync"), "sync" (a timestamp) and "history".
	 */
	public void remoteList() throws IOException {
		String url = "";

		url = KolibriApp.domain+"/api/remote_patient";

		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						try {

							File f = new File(context.getFilesDir(),
									"remoteBase.data");
							LinkedHashMap<Integer, LinkedHashMap<String, Object>> oldmap = null;
							if (f.exists()) {
								// The existing file is decrypted back into the map an earlier run
								// wrote. It is used only to carry history over.
								oldmap = (LinkedHashMap<Integer, LinkedHashMap<String, Object>>) KolibriApp.cryptoUtils.decryptObjectFromFileData(f, context);
							}

							LinkedHashMap<Integer, LinkedHashMap<String, Object>> remoteList =
									new LinkedHashMap<Integer, LinkedHashMap<String, Object>>();
							LinkedHashMap<String, Object> remoteItem = new LinkedHashMap<String, Object>();
							LinkedHashMap<String, String> remoteItemData = new LinkedHashMap<String, String>();
							TreeMap<Integer, LinkedHashMap> treeMap = new TreeMap<Integer, LinkedHashMap>();
							LinkedHashMap<String, Timestamp> remoteSync = new LinkedHashMap<String, Timestamp>();
							// Holds the last _id seen. An item without _id reuses the previous id,
							// or 0 for the first item, and overwrites that entry.
							int remoteId = 0;

							JSONArray jArr = response.getJSONArray("_items");

							for (int i = 0; i < jArr.length(); i++) {

								JSONObject jobj = jArr.getJSONObject(i);

								Iterator it = jobj.keys();

								while (it.hasNext()) {
									String n = it.next().toString();

									if (n.equals("_id")){
										remoteId = jobj.getInt(n);
									}

									// getString turns numbers, booleans and nested values into
									// text, and a JSON null into "null", which getField later
									// shows as "-".
									remoteItemData.put(n, jobj.getString(n));

								}

								// Both timestamps use the time of this response, one as text
								// inside "data" and one as a Timestamp under "sync".
								remoteItemData.put("lastsync",
										(new Timestamp(new Date().getTime())).toString());
								remoteItem.put("data", remoteItemData);
								remoteSync.put("lastsync", new Timestamp(new Date().getTime()));
								remoteItem.put("sync", remoteSync);
								remoteItem.put("history", treeMap);
								remoteList.put(remoteId, remoteItem);
								// Fresh maps for the next item. Reusing the old ones would make
								// every entry share a single set of maps.
								remoteItemData = new LinkedHashMap<String, String>();
								remoteItem = new LinkedHashMap<String, Object>();
								treeMap = new TreeMap<Integer, LinkedHashMap>();
								remoteSync = new LinkedHashMap<String, Timestamp>();
							}

							// keep the stored history of doctors that are already known
							Iterator it = remoteList.keySet().iterator();
							while (true) {
								if (oldmap == null) {
									break;
								}
								if (it.hasNext()) {
									int nextid = (int) it.next();
									if (oldmap.containsKey(nextid)) {
										treeMap = (TreeMap<Integer, LinkedHashMap>) ((LinkedHashMap<String, Object>) oldmap.get(nextid)).get("history");
										((LinkedHashMap<String, Object>) remoteList.get(nextid)).remove("history");
										((LinkedHashMap<String, Object>) remoteList.get(nextid)).put("history", treeMap);
									}
								} else {
									break;
								}
							}

							File dir = new File(context.getFilesDir(), "");
							dir.mkdir();
							File receivedFile = new File(context.getFilesDir(), "remoteBase.data");
							// The old file is deleted and rewritten as a plain serialized map, and
							// encryptFile is then applied to that same file.
							if (receivedFile.exists()) receivedFile.delete();
							ObjectOutputStream objectOutputStream;
							try {
								objectOutputStream = new ObjectOutputStream(new FileOutputStream(receivedFile));
								objectOutputStream.writeObject(remoteList);
								objectOutputStream.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

							KolibriApp.cryptoUtils.encryptFile(receivedFile, context);

						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Posted even when JSON parsing failed, so the screen leaves in either
						// case.
						handler.sendEmptyMessage(769);
						flag_response = true;

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Logs the error before the null check below; each error posts at most one
				// message, and none when there is no network response.
				Log.e("VOLLEY", error.toString());

				if((error.networkResponse != null)&&(error.networkResponse.data != null)) {
					switch (error.networkResponse.statusCode) {
						case 400:

							handler.sendEmptyMessage(34);

							break;
						case 401:

							handler.sendEmptyMessage(34);

							break;
						case 404:

							handler.sendEmptyMessage(34);

							break;
						case 406:

							handler.sendEmptyMessage(34);

							break;

						case 409:

							handler.sendEmptyMessage(123);

							break;
						case 422:

							String body = new String(error.networkResponse.data);

							handler.sendEmptyMessage(34);

							break;
						case 500:

							body = new String(error.networkResponse.data);

							handler.sendEmptyMessage(34);

							break;

						case 502:

							handler.sendEmptyMessage(34);

							break;
						default:
							break;
					}
				}
			}
		}
		){

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Bearer " + token);
				return headers;
			}

		};

		req.setShouldCache(false);

		req.setRetryPolicy(KolibriApp.retryPolicy);

		requestQueue.add(req);
	}
}
