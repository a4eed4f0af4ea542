package app.ui.common.callbacks;

import common.app.base.support.FetchAudioTask;

import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.columns.Dictionary;

/**
 * Carries the dictionary to the audio fetch: once a synthesized file is written, the entry is
 * drawn again so its audio gets bound.
 */
public class DictionaryHolder implements FetchAudioTask.Callback {
    public final Dictionary dictionary;

    public DictionaryHolder(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    @Override
    public void onAudioFetched(String path) {
        if (path == null || dictionary.destroyed || MainApp.currentBook.wordEntry == null)
            return;
        dictionary.showEntry(MainApp.currentBook.wordEntry);
    }
}
