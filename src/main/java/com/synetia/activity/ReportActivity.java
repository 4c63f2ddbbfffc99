/*
 * Offers the report actions: printing the report picked in reportSpinner, printing a receipt,
 * sending to the till, and resetting print status for the LabelType picked in reportTypeSpinner.
 * onClick starts an AsyncTask for each action. Each of the three nested tasks builds a
 * MobileV10Api from MobileApiFactory, gets the current user id from MobileApiHelper and makes one
 * helper call in doInBackground. Any exception becomes an UnexpectedServerException inside the
 * returned BaseResponse. onPostExecute then hides progress and shows either the error through
 * ErrorPresenter or a success toast. A reset runs in place on the "synetia" server and otherwise
 * goes to ResetPrintStatusActivity.
 */
package com.synetia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavia.base.exception.UnexpectedServerException;
import com.synetia.mobile.v10.MobileV10Api;
import com.synetia.plugin.data.domain.dvo.response.BaseResponse;
import com.synetia.plugin.data.domain.entity.ReportEntity;
import com.synetia.sb.R;

import app.async.ReportAsync;
import app.reference.DataManager;
import app.ui.dialog.ErrorPresenter;
import pulsar.codes.LabelType;
import app.exception.CodedException;
import app.printer.ErrorReporter;
import app.mobile.MobileApiFactory;
import app.mobile.MobileApiHelper;
import app.ui.AsyncLoadActivity;

/**
 * onClick is an override, so the click listener the buttons register is declared above this class;
 * the type must also be a ProgressBaseActivity, since ResetPrintStatusTask accepts it.
 */
public class ReportActivity extends AsyncLoadActivity
{

  public Button       printReportButton;
  public Button 		 printOnRecPrButton;
  public Button				 resetReportStatusButton;
  public Button 				 viewReportButton;
  public Spinner      reportSpinner;
  public Spinner      reportTypeSpinner;
  public Button 		   resetOrderButton;

  public ReportActivity()
  {
    DataManager.instance.getEntityHolder();
  }

  @Override
  public void onClick(View v)
  {
    int buttonId = v.getId();
    ReportEntity selectedReport;

    //=============================
    //    H A N D L E   E V E N T
    //=============================
    switch(buttonId)
    {
      case R.id.printReportButton:
        Log.d("PulsarMobile", "ReportActivity:handlePrintVegA4Action: START ");

        selectedReport = (ReportEntity) this.reportSpinner.getSelectedItem();

        // No selection (list still loading or empty) or a name starting with "Select" means no
        // report has been chosen.
        if (selectedReport == null || selectedReport.getName().startsWith("Select"))
        {
          Toast.makeText(getApplicationContext(), "Please Select a Report", Toast.LENGTH_LONG).show();
        }
        else
        {
          // Progress is shown only once a report is chosen; PrintReportTask hides it again in
          // onPostExecute.
          super.showBusy();

          PrintReportTask<ReportActivity> task = new PrintReportTask<ReportActivity>(this, selectedReport);
          task.execute();
        }
        Log.d("PulsarMobile", "ReportActivity:handlePrintVegA4Action: END ");
        break;

      case R.id.printReportOnRecPr:
        Log.d("PulsarMobile", "ReportActivity:handlePrintReportOnRecPrAction: START ");

        // No busy indicator is shown here, and the "Sent to till" toast appears as soon as the
        // task starts, before its result is known; a later toast or error gives the outcome.
        PrintReceiptTask<ReportActivity> receiptTask = new PrintReceiptTask<ReportActivity>(this);
        receiptTask.execute();
        Toast.makeText(getApplicationContext(), "Sent to till", Toast.LENGTH_LONG).show();

        Log.d("PulsarMobile", "ReportActivity:handlePrintReportOnRecPrAction: END ");
        break;

      case R.id.resetOrderButton:
        super.showBusy();

        // SendToTillTask closes this activity when it ends, whether the call worked or not.
        SendToTillTask<ReportActivity> sendTask = new SendToTillTask<ReportActivity>(this);
        sendTask.execute();
        break;

      case R.id.resetReportStatusButton:

        Log.d("PulsarMobile", "ReportActivity:handleResetPrintStatusAction START ");
        // The spinner is filled in onCreate from LabelType.values(), so an item is selected unless
        // that enum has no constants.
        LabelType reportType = (LabelType) this.reportTypeSpinner.getSelectedItem();

        // On the "synetia" server the reset runs directly, with the checkbox option on and for all
        // users. On any other server the reset screen opens so the user can choose.
        if(DataManager.instance.getConfigStore().loadConfiguration(getApplicationContext()).getServer().equals("synetia"))
        {
          super.showBusy();
          boolean checkbox = true;
          boolean forAllUsers = true;
          // The task finishes its host when done, so on this path ReportActivity itself closes
          // after the reset.
          ResetPrintStatusActivity.ResetPrintStatusTask<ReportActivity> task =
              new ResetPrintStatusActivity.ResetPrintStatusTask<ReportActivity>(this, reportType, checkbox, forAllUsers );

          task.execute();
        }
        else{
          Intent intent = new Intent(this, ResetPrintStatusActivity.class);
          // LabelType travels as a Serializable enum extra, which ResetPrintStatusActivity reads
          // back with getSerializableExtra and requires to be present.
          intent.putExtra("REPORT_TYPE", reportType);
          startActivity(intent);
        }

        Log.d("PulsarMobile", "ReportActivity:handleResetPrintStatusAction: END ");
        break;

      case R.id.viewReportButton:
        // This button only shows a notice.
        Toast.makeText(getApplicationContext(), "Report viewer is no longer available.", Toast.LENGTH_LONG).show();
        break;
    }
  }



  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    Log.d("PulsarMobile", "ReportActivity:onCreate: START ");
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_report);
    // bindViews runs after setContentView, so the layout views already exist when it is called.
    super.bindViews();

    printReportButton = (Button) this.findViewById(R.id.printReportButton);
    printReportButton.setOnClickListener(this);

    printOnRecPrButton = (Button) this.findViewById(R.id.printReportOnRecPr);
    printOnRecPrButton.setOnClickListener(this);

    resetReportStatusButton = (Button) this.findViewById(R.id.resetReportStatusButton);
    resetReportStatusButton.setOnClickListener(this);

    reportSpinner = (Spinner) findViewById(R.id.reportSpinner);
    reportTypeSpinner = (Spinner) findViewById(R.id.reportTypeSpinner);

    resetOrderButton =  (Button) this.findViewById(R.id.resetOrderButton);
    // The button is hidden from the start; the role check below only changes INVISIBLE, which
    // keeps its space, into GONE, which removes it.
    this.resetOrderButton.setVisibility(View.INVISIBLE);
    resetOrderButton.setOnClickListener(this);

    viewReportButton =  (Button) this.findViewById(R.id.viewReportButton);
    viewReportButton.setOnClickListener(this);

    // messageView is inherited; here it points at the pending-reports label.
    messageView      = (TextView) findViewById(R.id.pendingReportsLabel);

    // Filled synchronously with every LabelType constant in declaration order, so the first
    // constant is selected by default.
    ArrayAdapter<LabelType> dataAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,  LabelType.values());
    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    reportTypeSpinner.setAdapter(dataAdapter);


    // Started without waiting; reportSpinner gets no adapter in this method, and while it has no
    // items onClick finds no selection and asks the user to pick one.
    ReportAsync<ReportActivity> reportAsync = new ReportAsync<ReportActivity>(this, false);
    reportAsync.execute(new String[0]);

    // The role is compared ignoring case, so "Print" and "PRINT" match too.
    if(DataManager.instance.getEntityHolder().user.getRole().equalsIgnoreCase("print")){
      this.resetOrderButton.setVisibility(View.GONE);
    }
    Log.d("PulsarMobile", "ReportActivity:onCreate: END ");
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.report, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId =  item.getItemId();

    //=====================
    //    H A N D L E
    //=====================

    if (itemId == R.id.action_settings)
    {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }


  /**
   * Non-static inner class, so it also holds the enclosing activity; its own activity field is
   * what doInBackground and onPostExecute use.
   */
  public class PrintReceiptTask<TActivity extends ReportActivity> extends AsyncTask<Void, Void, BaseResponse>
  {
    public ReportActivity activity;
    public PrintReceiptTask(ReportActivity activity){
      this.activity = activity;
    }

    @Override
    public BaseResponse doInBackground(Void... params)
    {
      Log.d("PulsarMobile", "PrintA4Async:doInBackground: START ");

      BaseResponse response = new BaseResponse();

      try
      {
        Context context = activity.getApplicationContext();

        MobileV10Api api = MobileApiFactory.createApi(context);
        Long userId =  MobileApiHelper.getCurrentUserId(context);

        MobileApiHelper.printReceipt(api, userId);

      }
      catch (Exception ex)
      {
        // A failure while reporting is swallowed, so the original exception still reaches the
        // response.
        try { Context context = activity.getApplicationContext();
        ErrorReporter.reportError(context, ex, "print_receipt", null); } catch (Throwable ignored) {}

        response.setException(new UnexpectedServerException(ex));
      }

      Log.d("PulsarMobile", "PrintA4Async:doInBackground: END ");
      return response;
    }

    @Override
    public void onPostExecute(BaseResponse result)
    {
      activity.showProgress(false);

      CodedException exception =  null;
      // Only this task checks result for null; doInBackground here always returns a response
      // object.
      if (result != null)
        exception = result.getException();

      if(exception != null)
      {
        ErrorPresenter.forContext(activity).showError(exception.getExceptionMessage());
      }
      else
        Toast.makeText(activity.getApplicationContext(),
            "OPERATION IS SUCCESSFULL", Toast.LENGTH_LONG).show();
    }
    /**
     * Cancellation does nothing, so no message is shown.
     */
    @Override
    public void onCancelled(){
    }
  }

  public class PrintReportTask<TActivity extends ReportActivity> extends AsyncTask<Void, Void, BaseResponse>
  {
    public ReportActivity activity;
    public ReportEntity reportEntity;

    public PrintReportTask(ReportActivity activity, ReportEntity reportEntity){
      this.activity = activity;
      this.reportEntity = reportEntity;
    }

    @Override
    public BaseResponse doInBackground(Void... params)
    {
      Log.d("PulsarMobile", "PrintA4Async:doInBackground: START ");

      BaseResponse response = new BaseResponse();

      try
      {
        Context context = activity.getApplicationContext();

        MobileV10Api api = MobileApiFactory.createApi(context);
        Long userId =  MobileApiHelper.getCurrentUserId(context);

        // A null entity sends a null id; onClick only starts this task with a chosen report.
        MobileApiHelper.printReport(api, reportEntity != null ? reportEntity.getId() : null, userId);

      }
      catch (Exception ex)
      {
        try { Context context = activity.getApplicationContext();
        ErrorReporter.reportError(context, ex, "print_report", null); } catch (Throwable ignored) {}
        response.setException(new UnexpectedServerException(ex));
      }

      Log.d("PulsarMobile", "PrintA4Async:doInBackground: END ");
      return response;
    }

    @Override
    public void onPostExecute(BaseResponse result)
    {
      activity.showProgress(false);

      // doInBackground always returns a response, so result is non-null on normal completion.
      CodedException exception = result.getException();

      if(exception != null)
      {
        ErrorPresenter.forContext(activity).showError(exception.getExceptionMessage());
      }
      else
        Toast.makeText(activity.getApplicationContext(),
            "OPERATION IS SUCCESSFULL", Toast.LENGTH_LONG).show();
    }
    @Override
    public void onCancelled(){
    }
  }



  public class SendToTillTask<TActivity extends ReportActivity> extends AsyncTask<Void, Void, BaseResponse>
  {
     /**
      * Typed as TActivity, the field gives the callbacks the exact activity type passed in.
      */
     public TActivity activity;

    public SendToTillTask(TActivity activity){
      this.activity = activity;
    }

    @Override
    public BaseResponse doInBackground(Void... params)
    {
      BaseResponse response = new BaseResponse();
      try
      {
        Context context = activity.getApplicationContext();

        MobileV10Api api = MobileApiFactory.createApi(context);
        Long userId =  MobileApiHelper.getCurrentUserId(context);

        MobileApiHelper.sendToTill(api,userId );
      }
      catch (Exception ex)
      {
        try { Context context = activity.getApplicationContext();
          ErrorReporter.reportError(context, ex, "send_to_till", null); } catch (Throwable ignored) {}
        response.setException(new UnexpectedServerException(ex));
      }

      return response;
    }

    @Override
    public void onCancelled(){
      // Unlike the two print tasks, cancellation here also hides progress.
      activity.showProgress(false);
    }

    @Override
    public void onPostExecute(BaseResponse result)
    {
      activity.showProgress(false);
      CodedException exception = result.getException();

      if(exception != null)
      {
        ErrorPresenter.forContext(activity).showError(exception.getExceptionMessage());
      }
      else
        Toast.makeText(activity.getApplicationContext(),
            "OPERATION IS SUCCESSFULL", Toast.LENGTH_LONG).show();

      // The activity closes after either outcome.
      activity.finish();
    }
  }

}
