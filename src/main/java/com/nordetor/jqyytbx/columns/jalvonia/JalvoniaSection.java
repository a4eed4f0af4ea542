/*
 * Lists the sections of MainApp.currentBook.currentUnit, taken from its m_sectionlist or from an
 * empty list when that is null. Each row reuses the unit-row layout with the lock hidden and shows
 * the section name followed by sectioncn. Tapping a row stores that section as the unit's
 * m_cursection and navigates to the diandu main destination, which reads the section from the unit
 * rather than from arguments.
 */
package com.nordetor.jqyytbx.columns.jalvonia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import base.net.api.task.BaseFragment;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.userdata.BookInfo;
import com.nordetor.jqyytbx.userdata.SectionData;

import java.util.ArrayList;

/**
 * The sections (dialogues) of the chosen unit, as the allunit reply gives them; a tap makes the
 * section the unit's current one and opens JalvoniaMain.
 */
public class JalvoniaSection extends BaseFragment {
    public ArrayList<SectionData> sections;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentDestination = "JalvoniaSection";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // currentUnit must be set before this screen opens. The variable is final so the click
        // handler below can capture it.
        final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
        activity.setTitles(unit.unitname, unit.unittitle);
        sections = unit.m_sectionlist == null ? new ArrayList<SectionData>() : unit.m_sectionlist;
        ListView list = view.findViewById(R.id.lvSectionlist);
        // ArrayAdapter first binds each item's toString into tvUnitName, and the getView override
        // then replaces that text.
        list.setAdapter(new ArrayAdapter<SectionData>(activity, R.layout.item_simpleunit, R.id.tvUnitName, sections) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                SectionData section = sections.get(position);
                ((TextView) row.findViewById(R.id.tvUnitName)).setText(section.sectionname + "  " + section.sectioncn);
                // Hidden on every bind, since sections carry no lock state here.
                row.findViewById(R.id.llLock).setVisibility(View.GONE);
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                activity.playClickSound();
                unit.m_cursection = sections.get(position);
                activity.navController.navigate(R.id.id_diandumain, null, null);
            }
        });
    }
}
