/*
 * Handles the reset choice of a mix-and-match dialog. It clears the form, then either deletes the
 * selected entry on the server or saves and unbinds every listed product, and finally removes the
 * entry locally. All work after the form reset runs in AsyncTasks started from the UI thread.
 */
package app.ui;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.synetia.activity.MixAndMatchActivity;
import com.synetia.plugin.data.domain.dvo.response.BaseResponse;
import com.synetia.plugin.data.domain.entity.MixMatchTypeOneEntity;
import com.synetia.plugin.data.domain.entity.ProductEntity;

import app.async.DeleteMixAndMatchAsync;
import app.async.MixMatchUnbindTask;

public class MixAndMatchResetListener implements DialogInterface.OnClickListener {
	
	public final MixAndMatchActivity activity;

    public MixAndMatchResetListener(MixAndMatchActivity mixAndMatchActivity) {
        this.activity = mixAndMatchActivity;
    }

    @Override
	public void onClick(DialogInterface dialog, int which) {
		// The form is cleared at once, before any task starts.
		this.activity.quantityEdit.setText("0");
		this.activity.amountEdit.setText("0");
		this.activity.nameEdit.setText("");
		this.activity.typeSpinner.setSelection(0);
        if (activity.isSynetiaServer == true) {
            AsyncTask<String, Integer, BaseResponse> task = new DeleteMixAndMatchAsync<>(activity, activity.selectedEntity);
            activity.showBusy();
            task.execute();
        } else {
            // Local path: save first, then detach each product shown in the list; with an empty
            // list, only the save runs.
            activity.new SaveTask(activity).execute();

            int pos = 0;
            int size = this.activity.listView.getCount();
            for(pos = 0; pos < size; pos++) {
                ProductEntity p = (ProductEntity) this.activity.listView.getItemAtPosition(pos);
                MixMatchTypeOneEntity obj = new MixMatchTypeOneEntity();
                // "none" is the placeholder name that MixMatchNameComparator sorts ahead of real
                // names.
                obj.setName("none");
                p.setMixMatchTypeOneEntity(obj);

                // Each product gets its own unbind task.
                AsyncTask<String, Void, BaseResponse> task = new MixMatchUnbindTask<>(activity, p);
                activity.showBusy();
                task.execute();
            }
        }
        // The entry is removed locally on both paths, after the tasks above have read the spinner's
        // selection: execute() runs tasks one after another, so this one completes last.
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                // selectedEntity and matchSpinner are read when this task finishes, not when it is
                // queued.
                activity.repository.removeMixAndMatch(activity.selectedEntity, activity.matchSpinner);
            }
        }.execute();
	}
}
