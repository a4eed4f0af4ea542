/*
 * Keeps the host activity and root view. Each time its view is created it registers itself with
 * the activity and refreshes the back item. Subclasses override dispatchResponse to receive their
 * replies and use resetIcon to restore audio icons.
 */
package base.net.api.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import app.util.audio.files.AudioFiles;

import com.nordetor.jqyytbx.MainActivity;

import org.json.JSONArray;


/**
 * Base of every screen hosted by MainActivity. When its view is created the screen becomes the
 * activity's current screen (currentFragment), which routes server replies to dispatchResponse and
 * reads currentDestination for the Up table, the back key and the toolbar action.
 */
public class BaseFragment extends Fragment {
    public MainActivity activity;
    public View rootView;
    // 目的地名称
    public String currentDestination;
    // 等待弹窗，显示时屏蔽触摸和返回
    public PopupWindow popup;
    public boolean destroyed;
    public boolean stopped;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires every host to be a MainActivity; any other host throws
        // ClassCastException.
        activity = (MainActivity) getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // Registration happens on view creation, so the screen whose view was created last is the
        // one the activity routes to.
        activity.currentFragment = this;
        activity.updateBackItem();
    }

    /**
     * Puts an enabled audio icon back to "ready" (level 1) when the file its tag names exists.
     */
    public void resetIcon(ImageView view) {
        // The tag must be a String path. An icon without one, a disabled icon, or one whose file
        // is missing or empty is left as it is.
        if (view != null && view.isEnabled() && view.getTag() instanceof String && AudioFiles.fileExists((String) view.getTag()))
            view.setImageLevel(1);
    }

    public void startIntent(Intent intent) {
        startActivity(intent);
    }

    /**
     * Server replies for this screen (all but the ones MainActivity handles itself).
     */
    public void dispatchResponse(int fid, String nonce, JSONArray data, String flag, byte[] fileBytes) {
    }
}
