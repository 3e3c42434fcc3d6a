/*
 * Background job that uploads one batch of scan data with the given password and, when the server
 * reports success, marks the related scan as uploaded in the ObjectBox store. Progress is
 * announced on the default EventBus: a CompletionEvent when the job is queued and after a
 * successful upload, and a MessageEvent for login or other server errors. Thrown exceptions lead
 * to retries with growing delays.
 */
package eu.dorvafen.blutagcontrol.jobs;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import eu.dorvafen.blulib.rest.RestUploader;
import eu.dorvafen.blulib.rest.model.RestStatus;
import eu.dorvafen.blulib.rest.model.UploadInfo;
import eu.dorvafen.blutagcontrol.BluApp;
import eu.dorvafen.blutagcontrol.BlutagApplication;
import eu.dorvafen.blutagcontrol.MessageEvent;
import eu.dorvafen.blutagcontrol.R;
import eu.dorvafen.blutagcontrol.UploadState;
import eu.dorvafen.blutagcontrol.format.CompletionEvent;
import eu.dorvafen.blutagcontrol.model.Scan;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

/**
 * upload a batch and mark as uploaded if success
 */
public class UploadTask extends Job
{
    private UploadInfo uploadInfo;
    private String password;
    private String username;

    public UploadTask(String username, String password, UploadInfo uploadInfo)
    {
        // Priority 1; the job waits for a network connection and is kept across restarts of the
        // queue.
        super(new Params(1).requireNetwork().persist());
        this.uploadInfo = uploadInfo;
        this.username = username;
        this.password = password;
    }

    @Override
    public void onAdded()
    {
        EventBus.getDefault().post(new CompletionEvent());
    }

    @Override
    public void onRun() throws IOException
    {
        final RestStatus status = RestUploader.upload(uploadInfo.uploadBatch, password);
        switch (status.errCode)
        {
            case 0:
            {
                final BoxStore store = BluApp.getApp().getBoxStore();
                // The transaction finishes before the CompletionEvent is posted, so listeners
                // already see the scan flagged.
                store.runInTx(() -> markScanUploaded(store, status));
                EventBus.getDefault().post(new CompletionEvent());
                break;
            }
            case 1: // invalid login
                EventBus.getDefault().post(new MessageEvent(BlutagApplication.getInstance().getResources().getString(R.string.invalid_username_or_password), false));
                break;
            default:
                // The numeric error code is appended directly to the localized message.
                EventBus.getDefault().post(new MessageEvent(BlutagApplication.getInstance().getResources().getString(R.string.unsuccessfullUploadToCloud) + status.errCode, false));
        }
    }

    /**
     * mark uploaded scans as done
     */
    private void markScanUploaded(BoxStore store, RestStatus status)
    {
        Box<Scan> box = store.boxFor(Scan.class);
        Scan scan = box.get(uploadInfo.scanId);
        // The UploadState event is posted only for scans flagged for a report, and before the
        // uploaded flag is saved.
        if (scan.isUploadForReport())
            EventBus.getDefault().post(new UploadState(status.anonymousUpload, uploadInfo, username, uploadInfo.scanId));
        scan.setUploaded(true);
        box.put(scan);
    }

    /**
     * retry with a delay based on one second
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable exception, int currentRetry, int maxAttempts)
    {
        // The delay grows exponentially with currentRetry from a base of 1000 ms; maxAttempts is
        // not used here.
        return RetryConstraint.createExponentialBackoff(currentRetry, 1000L);
    }

    @Override
    protected void onCancel(int status, Throwable throwable)
    {
        // no message is shown
    }
}
