package app.ui.common.callbacks;

import app.ui.common.tasks.RecordCallbacks;

import com.nordetor.jqyytbx.columns.Dictionary;

/**
 * Only carries the dictionary to the record callbacks and adds no behavior.
 */
public class DictionaryHolder implements RecordCallbacks.Callback {
    public final Dictionary dictionary;

    public DictionaryHolder(Dictionary dictionary) {
        this.dictionary = dictionary;
    }
}
