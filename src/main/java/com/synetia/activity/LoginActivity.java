/*
 * Runs the sign-in screen and picks one of two login paths based on whether a stored configuration
 * exists. With a configuration, the form is validated and UserLoginTask calls the remote login API
 * off the main thread. Its onPostExecute then stores the user, privileges, clerk code and user id
 * in shared state and opens DsmActivity or MainActivity. Without a configuration, the entered pair
 * is checked against, or saved as, the local credential, and the pinpad screen opens. A network
 * failure during remote login can also fall back to that local check, with the email and password
 * fields carrying input from attemptLogin to the task.
 */
package com.synetia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldavia.base.exception.UnexpectedServerException;
import com.synetia.plugin.data.domain.dvo.ConfigurationDto;
import com.synetia.plugin.data.domain.dvo.response.BaseResponse;
import com.synetia.plugin.data.domain.dvo.response.LoginResponse;
import com.synetia.plugin.data.domain.entity.UserEntity;
import com.synetia.sb.R;

import app.pulsar.compat.PulsarCompatUtils;

import app.ui.ProgressActivity;
import app.mobile.MobileApiFactory;
import app.mobile.MobileApiHelper;
import app.reference.ConfigurationStore;
import app.reference.DataManager;
import app.reference.ReferenceEntityHolder;
import app.printer.ErrorReporter;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends ProgressActivity implements View.OnClickListener {

    /**
     * Non-null while a remote login is running. attemptLogin starts no new task until onCancelled
     * or onPostExecute resets it to null, so repeated taps during a login are ignored.
     */
    public UserLoginTask loginTask = null;

    /**
     * onCreate overwrites this with the launching intent's extra, which may be null. attemptLogin
     * overwrites it again from the field before the task reads it.
     */
    public String email = "";

    /**
     * Set from the password field only on the configured path, just before the task starts;
     * UserLoginTask reads it from its background thread.
     */
    public String password;
    /**
     * Taken once, when the activity is constructed, from the shared DataManager singleton.
     */
    public final ConfigurationStore configStore = DataManager.instance.getConfigStore();

    // UI references.
    public EditText emailField;
    public EditText passwordField;

    /**
     * Main-looper handler used to defer listener setup; onDestroy clears its queue and sets it to
     * null.
     */
    public Handler handler;

    /**
     * Returns true if Positive Pinpad app is installed.
     */
    public final boolean isPositiveAppInstalled() {
        // Each listed package is looked up in the package manager. The first lookup that does not
        // throw NameNotFoundException returns true, and false comes only after every package has
        // failed.
        String[] packages = {"com.brivaro.positive"};
        for (String appPackage : packages) {
            try {
                getPackageManager().getPackageInfo(appPackage, 0);
                Log.i("PulsarMobile", "Positive app found: " + appPackage);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        Log.i("PulsarMobile", "Positive app NOT found");
        return false;
    }

    /**
     * Navigates directly to the pinpad functions screen.
     */
    public void openPinpadFunctions() {
        startActivity(new Intent(this, PinpadFunctionsActivity.class));
        // Finishing here removes the login screen, so Back from the pinpad screen does not return
        // to it.
        finish();
    }

    /**
     * Attempts to sign in or register the account specified by the login form */
    public void attemptLogin() {
        // Raw field text is read up front for the admin check and the unconfigured path; the
        // configured path rereads the fields into the email and password fields.
        String emailInput = emailField.getText().toString();
        String passwordInput = passwordField.getText().toString();
        
        ConfigurationStore configStore = this.configStore;
        Context context = getApplicationContext();
        // A null configuration selects the local-credential path below; any non-null one selects
        // the remote login.
        ConfigurationDto configuration = configStore.loadConfiguration(context);

        // The fixed pair "server"/"configure" opens AdminActivity before any validation, whether
        // or not a configuration exists, and leaves the login screen open.
        if ("server".equals(emailInput) && "configure".equals(passwordInput)) {
            startActivity(new Intent(this, AdminActivity.class));
            return;
        }

        if (configuration != null) {
            Log.d("PulsarMobile", "LoginActivity:attemptLogin: START ");
            // loadConfiguration is called a second time here only to log its result.
            Log.d("PulsarMobile", "LoginActivity:attemptLogin: Configuration is " + configStore.loadConfiguration(context));

            // Attempt to perform the login
            if (this.loginTask == null) {
                // This block runs only when no task is pending, so a tap during a login does
                // nothing. Errors from the previous attempt are cleared first, so only the current
                // problems show.
                this.emailField.setError(null);
                this.passwordField.setError(null);
                this.email = this.emailField.getText().toString();
                this.password = this.passwordField.getText().toString();
                View focusView = null;
                // Checks run password first, then email, so when both fail both fields show an
                // error and focus ends on the email field. A name containing a space, such as "a
                // b", is rejected; no other format rule is applied.
                boolean cancel = TextUtils.isEmpty(this.password);
                if (cancel) {
                    this.passwordField.setError(this.getString(R.string.error_field_required));
                    focusView = this.passwordField;
                }

                if (TextUtils.isEmpty(this.email)) {
                    this.emailField.setError(this.getString(R.string.error_field_required));
                    focusView = this.emailField;
                    cancel = true;
                } else if (this.email.contains(" ")) {
                    this.emailField.setError(this.getString(R.string.error_invalid_email));
                    focusView = this.emailField;
                    cancel = true;
                }

                // focusView is always set when cancel is true, because every branch that sets
                // cancel also sets it.
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    this.statusMessageView.setText("LOGIN SUCCESS");
                    // Progress is hidden again by onPostExecute or onCancelled. The thread-pool
                    // executor lets the task run alongside other AsyncTasks instead of queueing
                    // behind them on the default serial executor.
                    this.showProgress(true);
                    this.loginTask = new UserLoginTask(this);
                    this.loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
                }
            }
        } else {
            // Unlike the configured path, checks stop at the first failure, in the order empty
            // name, empty password, space in name, missing pinpad app. Only one error shows at a
            // time.
            emailField.setError(null);
            passwordField.setError(null);

            boolean cancel = false;
            View focusView = null;

            if (TextUtils.isEmpty(emailInput)) {
                emailField.setError(getString(R.string.error_field_required));
                focusView = emailField;
                cancel = true;
            } else if (TextUtils.isEmpty(passwordInput)) {
                passwordField.setError(getString(R.string.error_field_required));
                focusView = passwordField;
                cancel = true;
            } else if (emailInput.contains(" ")) {
                emailField.setError(getString(R.string.error_invalid_email));
                focusView = emailField;
                cancel = true;
            } else if (!isPositiveAppInstalled()) {
                // Local login requires the listed package to be installed; without it, the
                // password field reports error_server_not_configured.
                passwordField.setError(getString(R.string.error_server_not_configured));
                focusView = passwordField;
                cancel = true;
            } else {
                // Local credential present -> check it;
                // absent -> save the entered credentials.
                Context appCtx = getApplicationContext();
                SharedPreferences credentialPrefs = appCtx.getApplicationContext()
                        .getSharedPreferences("local_credential", Context.MODE_PRIVATE);
                String savedUsername = credentialPrefs.getString("username", null);
                String savedHash = credentialPrefs.getString("password_hash", null);
                // The credential counts as present only when both the stored username and
                // password_hash are non-empty. If either is missing, the entered pair is saved and
                // access is granted without any comparison.
                boolean credentialPresent = !(TextUtils.isEmpty(savedUsername) || TextUtils.isEmpty(savedHash));
                if (!credentialPresent) {
                    Log.i("PulsarMobile", "LoginActivity: no local credential — saving entered creds");
                    // Whatever is entered on this first use becomes the credential that later
                    // local logins and the offline fallback compare against.
                    PulsarCompatUtils.saveCredentials(appCtx, emailInput, passwordInput);
                    openPinpadFunctions();
                } else if (PulsarCompatUtils.checkCredentials(appCtx, emailInput, passwordInput)) {
                    Log.i("PulsarMobile", "LoginActivity: local credential matched");
                    openPinpadFunctions();
                } else {
                    passwordField.setError(getString(R.string.error_incorrect_password));
                    passwordField.requestFocus();
                }
                // Returning here skips the shared focus step below, which applies only to
                // validation failures.
                return;
            }

            if (cancel) {
                focusView.requestFocus();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("PulsarMobile", "LoginActivity:onCreate: START");
        super.onCreate(savedInstanceState);

        // Skip PulsarMobile login if Positive app is installed
        // UNLESS coming from the Main Menu ("LOGOUT") button
        if (!getIntent().getBooleanExtra("FROM_MENU", false)) {
            // Unless the intent carries FROM_MENU=true, an installed pinpad app bypasses the login
            // form. In that case the activity finishes before setContentView, and none of the view
            // fields are set.
            if (isPositiveAppInstalled()) {
                Log.i("PulsarMobile", "LoginActivity: Positive app detected — redirecting to PinpadSalesActivity");
                startActivity(new Intent(this, PinpadSalesActivity.class));
                finish();
                return;
            }
        }
        // The layout must be inflated before the findViewById calls below look views up in it.
        setContentView(R.layout.activity_login);
        super.bindViews();

        // When the extra is absent, email becomes null and the field starts empty.
        this.email = this.getIntent().getStringExtra("com.example.android.authenticatordemo.extra.EMAIL");
        this.emailField = findViewById(R.id.email);
        this.emailField.setText(this.email);
        this.passwordField = findViewById(R.id.password);

        // Show app version
        android.widget.TextView versionView = findViewById(R.id.app_version);
        if (versionView != null) {
            versionView.setText("Pulsar 21");
        }

        // Set up the click listeners on the next pass of the main looper
        handler = new Handler(Looper.getMainLooper());
        // Listeners are attached in a posted Runnable, so they take effect on the next main-loop
        // pass after onCreate returns; until then taps and the keyboard action do nothing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Set up the login form.
                passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                        // Any editor action from the password field submits the form, whatever its
                        // id or key event. Returning true marks the action as handled.
                        attemptLogin();
                        return true;
                    }
                });
                View signInButton = findViewById(R.id.sign_in_button);
                // The sign-in button is optional in the layout; without it, login can only be
                // submitted from the keyboard action.
                if (signInButton != null) {
                    signInButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            attemptLogin();
                        }
                    });
                }
            }
        });
        
        // Load classes used during login on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Class loading is warmed on a separate thread, off the UI thread. Any failure
                    // is ignored, and login does not depend on the preload having finished.
                    preloadClasses(LoginActivity.this);
                } catch (Throwable ignored) {}
            }
        }).start();
        
        Log.d("PulsarMobile", "LoginActivity:onCreate: END");
    }

    /**
     * Pre-loads classes that are needed during login.
     */
    public static void preloadClasses(LoginActivity activity) {
        // Each Class.forName is wrapped on its own, so one class that fails to load does not stop
        // the rest.
        try { Class.forName("com.synetia.activity.LoginActivity$UserLoginTask"); } catch (Throwable ignored) {}
        try { Class.forName("com.synetia.plugin.data.domain.dvo.response.LoginResponse"); } catch (Throwable ignored) {}
        try { Class.forName("app.mobile.MobileApiFactory"); } catch (Throwable ignored) {}
        try { Class.forName("app.mobile.MobileApiHelper"); } catch (Throwable ignored) {}
        try { Class.forName("com.peldavia.base.exception.UnexpectedServerException"); } catch (Throwable ignored) {}
        try { Class.forName("org.json.JSONObject"); } catch (Throwable ignored) {}
        try { Class.forName("org.json.JSONArray"); } catch (Throwable ignored) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Represents an asynchronous login/registration task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, BaseResponse> {
        
        /**
         * The activity the task was created for. The task also reaches the enclosing LoginActivity
         * directly, which is the same instance when the task is created from attemptLogin.
         */
        public LoginActivity activity;
        /**
         * Set in doInBackground only for ConnectException, UnknownHostException or
         * SocketTimeoutException; onPostExecute reads it to decide whether to try the offline
         * fallback.
         */
        public boolean connectionFailed = false;

        public UserLoginTask(LoginActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public BaseResponse doInBackground(Void... params) {
            Log.d("PulsarMobile", "UserLoginTask:doInBackground: START ");
            try {
                // Reads the outer activity's email and password, which attemptLogin set before
                // starting the task. A new API object is created from the application context for
                // each attempt.
                BaseResponse loginResponse = MobileApiHelper.login(MobileApiFactory.createApi(this.activity.getApplicationContext()), LoginActivity.this.email, LoginActivity.this.password);
                Log.d("PulsarMobile", "UserLoginTask:doInBackground: END ");
                return loginResponse;
            } catch (Exception e) {
                Log.d("PulsarMobile", "UserLoginTask:doInBackground: ERR ", e);
                try {
                    // Reporting is wrapped so that a failure while reporting cannot replace the
                    // login error returned below.
                    ErrorReporter.reportError(activity.getApplicationContext(), e, "login", null);
                } catch (Throwable ignored) {}
                // Show user-friendly error. Network failures keep the important
                // "server unreachable" signal so onPostExecute can attempt offline
                // login; everything else surfaces the real exception message.
                String userMessage;
                // Only these three network exceptions count as a connection problem. A timeout,
                // for example, gives "Can't reach till. Check connection." with connectionFailed
                // true. Any other exception shows its own message, or the generic text when that
                // message is null or empty.
                if (e instanceof ConnectException
                        || e instanceof UnknownHostException
                        || e instanceof SocketTimeoutException) {
                    userMessage = "Can't reach till. Check connection.";
                    connectionFailed = true;
                } else {
                    String em = e.getMessage();
                    userMessage = (em != null && !em.isEmpty()) ? em : "Login failed. Please try again.";
                }
                // Failures come back as a LoginResponse carrying an exception instead of being
                // thrown, so onPostExecute handles success and failure through one getException
                // check.
                LoginResponse errorResponse = new LoginResponse();
                errorResponse.setException(new UnexpectedServerException(userMessage));
                return errorResponse;
            }
        }

        @Override
        public void onCancelled() {
            // Clearing loginTask lets attemptLogin start a new attempt after cancellation.
            LoginActivity.this.loginTask = null;
            LoginActivity.this.showProgress(false);
        }

        @Override
        public void onPostExecute(BaseResponse result) {
            // The cast assumes the result is a LoginResponse; the error path in doInBackground
            // always builds one.
            LoginResponse response = (LoginResponse) result;
            Log.d("PulsarMobile", "UserLoginTask:onPostExecute: START ");
            // loginTask is reset before branching, so a failed attempt can be retried from the
            // form.
            LoginActivity.this.loginTask = null;
            LoginActivity.this.showProgress(false);
            if (response == null) {
                Log.d("PulsarMobile", "UserLoginTask:onPostExecute: TEST ");
            }
            if (response.getException() == null) {
                Log.d("PulsarMobile", "UserLoginTask:onPostExecute: SUCCESS ");

                ReferenceEntityHolder referenceEntityHolder;
                UserEntity userEntity = response.getUser();
                Context appContext = this.activity.getApplicationContext();
                
                // Save the credentials locally
                PulsarCompatUtils.saveCredentials(appContext, LoginActivity.this.email, LoginActivity.this.password);

                // The credentials saved just above become the local credential for the offline
                // fallback and the unconfigured path. The shared holder then receives the user,
                // privileges and clerk code that the next screens read.
                referenceEntityHolder = DataManager.instance.getEntityHolder();
                referenceEntityHolder.user = userEntity;
                List<String> privileges = response.getPrivileges();
                // A missing privilege list is replaced by an empty one, so later hasPrivilege
                // checks run against an empty list rather than null.
                if (privileges == null) {
                    privileges = new ArrayList<String>();
                }
                referenceEntityHolder.privileges = privileges;

                // Store the clerk code from the response
                referenceEntityHolder.clerkCode = response.getClerkCode();

                if (userEntity != null) {
                    Long userId = userEntity.getId();
                    if (userEntity.getId() != null) {
                        Context contextForUser = this.activity.getApplicationContext();
                        if (userId != null) {
                            // The id is stored under userId in pulsarmobileConfiguration only when
                            // both the user and its id are non-null. apply writes the change
                            // asynchronously.
                            SharedPreferences sharedPreferences = contextForUser.getSharedPreferences(
                                "pulsarmobileConfiguration", Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = sharedPreferences.edit();
                            edit.putLong("userId", userId.longValue());
                            edit.apply();
                        }
                    }
                }
                // A null stored configuration leaves whatever configuration the holder already
                // had.
                ConfigurationDto configDto = DataManager.instance.getConfigStore().loadConfiguration(this.activity.getApplicationContext());
                if (configDto != null) {
                    referenceEntityHolder.configuration = configDto;
                }
                // destroyPrinter runs on every successful login, before either next screen is
                // started.
                DataManager.instance.destroyPrinter();
                boolean hasDynamic = referenceEntityHolder.hasPrivilege("dynamicSale");
                boolean hasPriceChange = referenceEntityHolder.hasPrivilege("priceChangeOnMobile");
                Log.d("PulsarMobile", "UserLoginTask: privileges dynamicSale=" + hasDynamic + " priceChangeOnMobile=" + hasPriceChange);
                // Routing: dynamicSale without priceChangeOnMobile opens DsmActivity. Every other
                // combination, such as both or neither, opens MainActivity.
                if (hasDynamic && !hasPriceChange) {
                    this.activity.startActivity(new Intent(this.activity, DsmActivity.class));
                } else {
                    this.activity.startActivity(new Intent(this.activity, MainActivity.class));
                }
                this.activity.finish();
            } else {
                Log.d("PulsarMobile", "UserLoginTask:onPostExecute: FAIL ");
                // Offline fallback: server unreachable, entered creds match the local
                // credential and the Positive app is installed -> open the pinpad screen.
                if (connectionFailed) {
                    // The offline fallback needs a network failure, a match from checkCredentials
                    // and the installed pinpad app. Anything else falls through to showing the
                    // error.
                    Context appContext = this.activity.getApplicationContext();
                    if (PulsarCompatUtils.checkCredentials(appContext, LoginActivity.this.email, LoginActivity.this.password)) {
                        if (isPositiveAppInstalled()) {
                            Log.i("PulsarMobile", "UserLoginTask: offline fallback matched, proceeding");
                            LoginActivity.this.openPinpadFunctions();
                            return;
                        }
                    }
                }
                // The password field shows the exception's own text, or error_incorrect_password
                // when that text is null or empty.
                final String msg = response.getException().getExceptionMessage();
                if (msg != null && !msg.isEmpty()) {
                    LoginActivity.this.passwordField.setError(response.getException().getExceptionMessage());
                } else {
                    LoginActivity.this.passwordField.setError(LoginActivity.this.getString(R.string.error_incorrect_password));
                }
                LoginActivity.this.passwordField.requestFocus();
            }
            Log.d("PulsarMobile", "UserLoginTask:onPostExecute: END ");
        }

    }

    @Override
    public void onDestroy() {
        // Drop pending callbacks
        if (handler != null) {
            // A null token removes every pending callback, including the posted listener setup if
            // the activity is destroyed before it ran.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }
}
