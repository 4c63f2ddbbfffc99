/*
 * Resets print status, either from its own screen or from ReportActivity through the static nested
 * task. The screen reads a LabelType from the REPORT_TYPE extra and hides the checkbox for
 * STOCK_ACTIVITY. On button press it shows progress and runs ResetPrintStatusTask. The task calls
 * resetReports through Retrofit on the background thread and maps every failure to an
 * UnexpectedServerException in the returned BaseResponse. On completion it hides progress, shows
 * the error or a success toast, and finishes its host.
 */
package com.synetia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.peldavia.base.exception.UnexpectedServerException;
import com.synetia.mobile.v10.MobileV10Api;
import com.synetia.plugin.data.domain.dvo.response.BaseResponse;
import com.synetia.sb.R;

import app.ui.dialog.ErrorPresenter;
import pulsar.codes.LabelType;
import app.exception.CodedException;
import app.mobile.ApiException;
import app.mobile.MobileApiFactory;
import app.mobile.MobileApiHelper;
import app.ui.ProgressBaseActivity;

import java.io.IOException;
import java.util.UUID;

import retrofit2.Response;

public class ResetPrintStatusActivity extends ProgressBaseActivity implements View.OnClickListener
{
  public CheckBox  resetPrintStatusCheckbox;
  public Button resetPrintStatusButton;

  public LabelType reportType;

  @Override
  public void onClick(View v)
  {
    int buttonId = v.getId();

    //=============================
    //    H A N D L E   E V E N T
    //=============================
    switch(buttonId)
    {
      case R.id.resetPrintStatusBtn:
        Log.d("PulsarMobile", "ResetPrintStatusActivity:onClick: resetPrintStatusBtn ");
        super.showBusy();
        boolean forAllUsers = false;
        // The null check covers a missing view; a checkbox hidden for STOCK_ACTIVITY still reports
        // its checked state.
        boolean  checkbox = resetPrintStatusCheckbox != null && resetPrintStatusCheckbox.isChecked();

        ResetPrintStatusTask<ResetPrintStatusActivity> task =
            new ResetPrintStatusTask<ResetPrintStatusActivity>(this, reportType, checkbox, forAllUsers );

        task.execute();

        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_reset_print_status);
    super.bindViews();

    Intent intent = getIntent();
    // The extra must be present: a null reportType makes the equals call below throw.
    reportType = (LabelType) intent.getSerializableExtra("REPORT_TYPE");

    resetPrintStatusButton = (Button) this.findViewById(R.id.resetPrintStatusBtn);
    resetPrintStatusCheckbox = (CheckBox) this.findViewById(R.id.resetPrintStatusCheckbox);

    if(reportType.equals(LabelType.STOCK_ACTIVITY)){
      resetPrintStatusCheckbox.setVisibility(View.GONE);
    }

    resetPrintStatusButton.setOnClickListener(this);
  }


     //=================================================
  //  R E S E T   P R I N T   S T A T U S    A S Y N C   T A S K
  //===================================================
  public static class ResetPrintStatusTask<TActivity extends ProgressBaseActivity> extends AsyncTask<Void, Void, BaseResponse>
  {
    /**
     * The task is static so ReportActivity can run it as well; bounding TActivity by
     * ProgressBaseActivity gives it showProgress and finish on whichever screen started it.
     */
    public TActivity activity;

    public ResetPrintStatusTask(TActivity activity,LabelType reportType, boolean checkbox, boolean forAllUsers)
    {
      this.activity = activity;
    }

    @Override
    public BaseResponse doInBackground(Void... params)
    {
      Log.d("PulsarMobile", "ResetPrintStatusAsync:doInBackground: START ");

      BaseResponse response = new BaseResponse();

      try
      {
        Context ctx = activity.getApplicationContext();

        MobileV10Api api = MobileApiFactory.createApi(ctx);
        Long userId =  MobileApiHelper.getCurrentUserId(ctx);
        // Each run sends a fresh random request id.
        String requestId = UUID.randomUUID().toString();

        // execute is the blocking Retrofit call, which doInBackground can make because it runs off
        // the main thread.
        Response<?> apiResponse = api.resetReports(userId,requestId).execute();

        // A non-2xx status becomes an IOException whose message holds the code and body: for
        // example "HTTP 500: " followed by the error text, or "HTTP 404: null" when no body came
        // back.
        if (!apiResponse.isSuccessful()) {
          String errorBody = apiResponse.errorBody() != null ? apiResponse.errorBody().string() : null;
          throw new IOException("HTTP " + apiResponse.code() + ": " + errorBody);
        }

        MobileV10Api.MobileResponse mobileResponse = (MobileV10Api.MobileResponse) apiResponse.body();
        if (mobileResponse == null) {
          throw new IOException("Empty response");
        }
        // A 2xx reply can still report failure; its error field is passed to ApiException.
        if (!mobileResponse.success) {
          throw new ApiException(mobileResponse.error);
        }
      }
      catch (ApiException ex)
      {
        response.setException(new UnexpectedServerException(ex));
      }
      catch (IOException ex)
      {
        response.setException(new UnexpectedServerException(ex));
      }
      catch (Throwable ex)
      {
        // Errors and other non-Exception throwables are wrapped in a new Exception, since
        // UnexpectedServerException is built from an Exception here.
        response.setException(new UnexpectedServerException(ex instanceof Exception ? (Exception)ex : new Exception(ex)));
      }

      Log.d("PulsarMobile", "ResetPrintStatusAsync:doInBackground: END ");
      return response;
    }

    @Override
    public void onCancelled(){
      activity.showProgress(false);
    }

    @Override
    public void onPostExecute(BaseResponse result)
    {
      activity.showProgress(false);
      CodedException exception  = result.getException();
      boolean success = exception == null;

      if(!success)
      {
        ErrorPresenter.forContext(activity).showError(exception.getExceptionMessage());
      }
      else
        Toast.makeText(activity.getApplicationContext(),
            "OPERATION IS SUCCESSFULL", Toast.LENGTH_LONG).show();

      // The host closes after either outcome; when ReportActivity started the task, that screen
      // closes too.
      activity.finish();
    }
  }


}
