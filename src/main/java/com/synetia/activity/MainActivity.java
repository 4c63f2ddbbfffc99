/*
 * Shows the main menu after login, rebuilding the user from stored data when the shared holder has
 * none, and hiding buttons that the user's role, privileges or device do not support. onCreate
 * redirects to AdminActivity when no configuration is stored, or to LoginActivity when no positive
 * user id is stored; otherwise it fills ReferenceEntityHolder. onResume shows the card bridge
 * state from static fields of CardBridgeService. onClick opens the chosen screen or runs
 * SendToServerTask, which calls sendToTill in the background and reports the outcome as an error
 * dialog or a toast.
 */
package com.synetia.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavia.base.exception.UnexpectedServerException;
import com.synetia.plugin.data.domain.dvo.ConfigurationDto;
import com.synetia.plugin.data.domain.dvo.response.BaseResponse;
import com.synetia.plugin.data.domain.entity.UserEntity;
import com.synetia.sb.R;
import com.synetia.service.CardBridgeService;

import app.ui.ProgressActivity;
import app.mobile.MobileApiFactory;
import app.mobile.MobileApiHelper;
import app.reference.ConfigurationStore;
import app.reference.DataManager;
import app.reference.ReferenceEntityHolder;
import app.printer.ErrorReporter;
import app.ui.dialog.ErrorPresenter;
import app.exception.CodedException;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends ProgressActivity implements View.OnClickListener {

	public Button dbOperationsButton;
	public Button dsmButton;
	public Button pinpadButton;
	public Button fruitAndVegsButton;
	public Button printReportButton;
	public Button scanButton;
	public Button sendToServerButton;
	public Button setupButton;
	/**
	 * Optional in the layout; onResume does nothing when it is missing.
	 */
	public TextView cardBridgeStatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("PulsarMobile", "MainActivity:onCreate: START ");
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_main);
		super.bindViews();

		// Every button looked up here is dereferenced at once to register this activity as
		// listener, so the layout must contain all of them.
		this.scanButton = this.findViewById(R.id.scanButton);
		this.printReportButton = this.findViewById(R.id.printReportButton);
		// Kept only in a local variable; in onClick it routes to the same ReportActivity as
		// printReportButton.
		Button printReportOnRecPr = this.findViewById(R.id.printReportOnRecPr);
		this.setupButton = this.findViewById(R.id.setupButton);
		this.dbOperationsButton = this.findViewById(R.id.dbOperationsButton);
		this.fruitAndVegsButton = this.findViewById(R.id.fruitAndVegsButton);
		this.scanButton.setOnClickListener(this);
		this.printReportButton.setOnClickListener(this);
		printReportOnRecPr.setOnClickListener(this);
		this.setupButton.setOnClickListener(this);
		this.dbOperationsButton.setOnClickListener(this);
		this.fruitAndVegsButton.setOnClickListener(this);
		this.dsmButton = this.findViewById(R.id.dsmButton);
		this.dsmButton.setOnClickListener(this);
		pinpadButton = this.findViewById(R.id.pinpadButton);
		pinpadButton.setOnClickListener(this);
		sendToServerButton = this.findViewById(R.id.sendToServer);
		sendToServerButton.setOnClickListener(this);
		cardBridgeStatus = this.findViewById(R.id.cardBridgeStatus);

		ReferenceEntityHolder referenceEntityHolder = DataManager.instance.getEntityHolder();
		printReportButton.setEnabled(true);

		UserEntity userEntity = referenceEntityHolder.user;
		// With no user in memory, the order of checks matters. No stored configuration sends the
		// user to AdminActivity; after that, a missing or non-positive stored user id sends them
		// to LoginActivity. Each redirect finishes this activity and returns before any visibility
		// is set.
		if (userEntity == null) {
			ConfigurationStore configurationStore = DataManager.instance.getConfigStore();
			ConfigurationDto configDto = configurationStore.loadConfiguration(this.getApplicationContext());
			if (configDto == null) {
				this.startActivity(new Intent(this, AdminActivity.class));
				this.finish();
				return;
			}

			Long userId = configurationStore.loadUserId(this.getApplicationContext());

			if (userId == null || userId <= 0) {
				this.startActivity(new Intent(this, LoginActivity.class));
				this.finish();
				return;
			}

			// Only the id and a default role of MOBILE are restored, and other fields keep their
			// UserEntity defaults. Each setter is wrapped, so a failure leaves a partly filled
			// user instead of aborting onCreate.
			userEntity = new UserEntity();
			try {
				userEntity.setId(userId);
			} catch (Throwable ignored) {}
			try {
				if (userEntity.getRole() == null) {
					userEntity.setRole("MOBILE");
				}
			} catch (Throwable ignored) {}
			referenceEntityHolder.user = userEntity;
		}

		// The configuration is reloaded from storage only when the holder has none, such as after
		// the user was rebuilt above.
		if (referenceEntityHolder.configuration == null) {
			ConfigurationStore configurationStore = DataManager.instance.getConfigStore();
			ConfigurationDto configDto = configurationStore.loadConfiguration(this.getApplicationContext());
			if (configDto != null) {
				referenceEntityHolder.configuration = configDto;
			}
		}

		String role = null;
		try { role = userEntity.getRole(); } catch (Throwable ignored) {}
		// The print role, compared without regard to case, hides send-to-server and database
		// operations.
		if (role != null && "print".equalsIgnoreCase(role)) {
			this.sendToServerButton.setVisibility(View.GONE);
			this.dbOperationsButton.setVisibility(View.GONE);
		}

		// The DSM button shows only with the dynamicSale privilege, the same privilege
		// LoginActivity uses to route to DsmActivity.
		if (!referenceEntityHolder.hasPrivilege("dynamicSale")) {
			dsmButton.setVisibility(View.GONE);
		}

		// Hide Pinpad button if Positive is not installed
		boolean positiveFound = false;
		// The same package probe as LoginActivity.isPositiveAppInstalled, done inline; the loop
		// stops at the first package that resolves.
		String[] positivePackages = {"com.brivaro.positive"};
		for (String positivePackage : positivePackages) {
			try {
				getPackageManager().getPackageInfo(positivePackage, 0);
				positiveFound = true;
				Log.i("PulsarMobile", "Positive app found: " + positivePackage);
				break;
			} catch (PackageManager.NameNotFoundException ignored) {}
		}
		if (!positiveFound) {
			Log.w("PulsarMobile", "Positive app NOT found — hiding Pinpad button");
			pinpadButton.setVisibility(View.GONE);
		}

		Log.d("PulsarMobile", "MainActivity:onCreate: END ");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the banner follows the service's current static state.
		if (cardBridgeStatus == null) return;
		String serial = CardBridgeService.registeredSerial;
		// No registered serial hides the banner. Otherwise connected takes precedence over
		// running: connected shows Connected on a filled background, a running but unconnected
		// service shows Connecting... on a transparent one, and anything else shows Disconnected.
		if (serial == null || serial.isEmpty()) {
			cardBridgeStatus.setVisibility(View.GONE);
			return;
		}
		// A null instance counts as not running.
		boolean running = CardBridgeService.instance != null && CardBridgeService.instance.running;
		boolean connected = CardBridgeService.connected;
		String text;
		if (connected) {
			text = "Serial: " + serial + "  •  Connected";
			cardBridgeStatus.setTextColor(0xFFFFFFFF);
			cardBridgeStatus.setBackgroundColor(0xFF2ECC71);
		} else if (running) {
			text = "Serial: " + serial + "  •  Connecting...";
			cardBridgeStatus.setTextColor(0xFFF39C12);
			cardBridgeStatus.setBackgroundColor(0x00000000);
		} else {
			text = "Serial: " + serial + "  •  Disconnected";
			cardBridgeStatus.setTextColor(0xFFFFFFFF);
			cardBridgeStatus.setBackgroundColor(0xFFE74C3C);
		}
		cardBridgeStatus.setText(text);
		cardBridgeStatus.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		// Ids with no case here, such as cardBridgeStatus, are ignored.
		switch (viewId) {
			case R.id.dsmButton:
				this.openActivity(DsmActivity.class);
				break;
			case R.id.printReportButton:
			case R.id.printReportOnRecPr:
				this.openActivity(ReportActivity.class);
				break;
			case R.id.sendToServer:
				// Progress is hidden again in onPostExecute or onCancelled. execute uses
				// AsyncTask's default serial executor, unlike the login task.
				this.statusMessageView.setText(R.string.sendToServer);
				this.showProgress(true);
				new SendToServerTask<>(this).execute(new Void[0]);
				break;
			case R.id.scanButton:
				this.openActivity(ScanBarcodeActivity.class);
				break;
			case R.id.setupButton:
				this.openActivity(SetupActivity.class);
				break;
			case R.id.dbOperationsButton:
				this.openActivity(DbOperationsActivity.class);
				break;
			case R.id.fruitAndVegsButton:
				// The product list is opened directly so it can carry FROM_MAIN_ACTIVITY=true; the
				// other entries go through openActivity.
				Intent intent = new Intent(this, ProductListActivity.class);
				intent.putExtra("FROM_MAIN_ACTIVITY", true);
				startActivity(intent);
				break;
			case R.id.pinpadButton:
				this.openActivity(PinpadFunctionsActivity.class);
				break;
		}
	}

	/**
	 * Sends data to the till in the background and turns any exception into a BaseResponse
	 * carrying it, so no exception reaches onPostExecute.
	 */
	public class SendToServerTask<TActivity extends MainActivity> extends AsyncTask<Void, Void, BaseResponse> {

		public MainActivity activity;

		public SendToServerTask(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public BaseResponse doInBackground(Void... params) {
			Log.d("PulsarMobile", "SendToServerAsync:doInBackground: START ");
			BaseResponse baseResponse = new BaseResponse();

			try {
				// The user id comes from getCurrentUserId at send time, not from the in-memory
				// holder.
				MobileApiHelper.sendToTill(MobileApiFactory.createApi(this.activity.getApplicationContext()), MobileApiHelper.getCurrentUserId(this.activity.getApplicationContext()));
			} catch (Exception ex) {
				try {
					// A failure while reporting is ignored, so the original exception is still
					// attached and returned.
					ErrorReporter.reportError(this.activity.getApplicationContext(), ex, "send_to_till", null);
				} catch (Throwable ignored) {}
				baseResponse.setException(new UnexpectedServerException(ex));
			}

			Log.d("PulsarMobile", "SendToServerAsync:doInBackground: END ");
			return baseResponse;
		}

		@Override
		public void onCancelled() {
			MainActivity.this.showProgress(false);
		}

		@Override
		public void onPostExecute(BaseResponse response) {
			MainActivity.this.showProgress(false);
			// A non-null exception means failure. It is passed to ErrorPresenter tagged with the
			// action sendToServer, and the method returns before the toast.
			CodedException exception = response.getException();
			if (exception != null) {
				Map<String, String> context = new HashMap<String, String>();
				context.put("action", "sendToServer");

				ErrorPresenter.reportError(
						this.activity,
						exception.getExceptionMessage(),
						exception,
						"main_async",
						context
				);
				return;
			}
			// The toast is wrapped so that a failure to show it cannot break the task's
			// completion.
			try {
				Toast.makeText(this.activity.getApplicationContext(), "OPERATION IS SUCCESSFULL", Toast.LENGTH_SHORT).show();
			} catch (Throwable ignored) {}
		}
	}
}
