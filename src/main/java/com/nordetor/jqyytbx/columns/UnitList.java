/*
 * Lists the current book's units for whichever column's nav destination hosts it, taking the
 * destination name, subtitle and next screen from the fragment arguments. Units come from
 * MainApp.currentBook.unitList as already loaded, or from an empty list when that is null. Tapping
 * an unlocked unit stores the unit and its index as the book's current unit before navigating, so
 * the next screen reads them from there. A locked unit, one with userType zero or less, launches
 * AdLauncher instead.
 */
package com.nordetor.jqyytbx.columns;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.core.common.AdLauncher;
import base.net.api.task.BaseFragment;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.userdata.BookInfo;

import java.util.ArrayList;

/**
 * The book's units (as Home loaded them) for a column. The nav graph gives each column's
 * destination its own name (argument "page", read by the Up table), its title ("title") and the
 * screen a tapped unit opens ("next"). A locked unit prompts purchase.
 */
public class UnitList extends BaseFragment {
    /**
     * This is the same list object that MainApp.currentBook holds, so the adapter and the click
     * handler see the same rows by position.
     */
    public ArrayList<BookInfo.UnitInfo> units;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set from the "page" argument before the view exists, so each column's copy of this
        // fragment reports its own destination.
        currentDestination = requireArguments().getString("page");
        return inflater.inflate(R.layout.fragment_videounit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.bookName, requireArguments().getString("title"));
        units = MainApp.currentBook.unitList == null ? new ArrayList<BookInfo.UnitInfo>() : MainApp.currentBook.unitList;
        ListView list = rootView.findViewById(R.id.lvUnitlist);
        list.setAdapter(new UnitAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                BookInfo.UnitInfo unit = units.get(position);
                activity.playClickSound();
                // Uses the same test as the lock icon in getView, so a row that shows the lock
                // never opens.
                if (unit.userType <= 0) {
                    new AdLauncher(activity).launch();
                    return;
                }
                // Stored before navigating, because the next screen reads the unit from
                // currentBook and not from arguments.
                MainApp.currentBook.currentUnit = unit;
                MainApp.currentBook.currentUnitIndex = position;
                openUnit(unit);
            }
        });
    }

    /** Opens the column's screen for the chosen unit. */
    public void openUnit(BookInfo.UnitInfo unit) {
        // Navigates to the destination id held in the "next" argument; that screen finds the unit
        // through currentBook.
        activity.navController.navigate(requireArguments().getInt("next"), null, null);
    }

    public class UnitAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int position) {
            return units.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused when the list passes one, and a new row is inflated only
            // when it does not.
            if (view == null) view = getLayoutInflater().inflate(R.layout.item_simpleunit, parent, false);
            BookInfo.UnitInfo unit = units.get(position);
            ((TextView) view.findViewById(R.id.tvUnitName)).setText(unit.unittitle == null ? unit.unitname : unit.unitname + "  " + unit.unittitle);
            // The lock row is set visible or gone on every bind, so a recycled row never keeps
            // another unit's lock state.
            view.findViewById(R.id.llLock).setVisibility(unit.userType <= 0 ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
