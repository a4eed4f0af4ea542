/*
 * DownloadTask listener for the read screen whose result and progress callbacks have empty bodies,
 * so reported downloads change nothing here.
 */
package app.ui.phonetic;

import base.net.api.task.DownloadTask;

import com.nordetor.jqyytbx.columns.phonetic.PhoneticRead;

public class PhoneticReadCallback implements DownloadTask.DownloadListener {

    public PhoneticReadCallback(PhoneticRead read) {
    }

    @Override
    public void onResult(String result) {

    }

    @Override
    public void onProgress(Integer... integers) {

    }
}
