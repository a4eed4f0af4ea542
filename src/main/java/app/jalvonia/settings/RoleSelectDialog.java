/*
 * Shows a role picker in which each "name/info" entry becomes a checkbox row, and a separate
 * select-all box stands for reading every role. Checking a row clears select-all and the other
 * rows, and checking select-all clears every row. OK turns the choice into selectedRole. On any
 * dismissal, the dismiss listener applies selectedRole to the owner page: it sets the role filter,
 * sets each dialogue line's recordState, posts a list position task and relabels the record
 * button. The dialog and its adapter share the roles list, so each notifyDataSetChanged redraws
 * flags set by either.
 */
package app.jalvonia.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.audio.files.AudioFiles;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.columns.jalvonia.JalvoniaMain;

import java.util.ArrayList;
import java.util.Locale;

public class RoleSelectDialog implements View.OnClickListener {

    /**
     * Starts as the role passed in, is overwritten only by OK, and is read by the dismiss
     * listener; it may be null, "All", "ALL" or a role name.
     */
    public String selectedRole;

    /**
     * When null, dismissing the dialog leaves the owner page unchanged.
     */
    public final RoleCallback callback;

    public final View contentView;

    public final Dialog dialog;

    /**
     * The same list object backs the adapter, so flags set here and in row clicks change the same
     * Role objects.
     */
    public final ArrayList<Role> roles;
    public final RoleAdapter adapter;
    public final CheckBox selectAllBox;

    /**
     * One row of the picker; selected mirrors the row's checkbox.
     */
    public static class Role {
        public String name = "";
        public String info = "";
        public boolean selected = false;
    }

    /**
     * Declares no methods; the dismiss listener casts it to reach the owner page.
     */
    public interface RoleCallback {
    }

    public RoleSelectDialog(Context context, String role, ArrayList<String> roleList, RoleCallback callback) {
        this.selectedRole = role;
        this.callback = callback;

        this.contentView = View.inflate(context, R.layout.dialog_selectrole, null);

        this.dialog = new Dialog(context, R.style.DialogTools);
        // Runs on every dismissal, from OK, Cancel or otherwise, and acts only when selectedRole
        // differs from the owner's roleFilter, which must be non-null for the equals call. After
        // any branch the record button text is rebuilt from the new roleFilter.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) {
                    // The callback must be a JalvoniaRoleCallback; any other implementation throws
                    // ClassCastException here.
                    JalvoniaMain owner = ((JalvoniaRoleCallback) callback).main;
                    String selectRole = selectedRole;

                    if (!owner.roleFilter.equals(selectRole)) {
                        // A null or empty selection clears the filter and sets every line's
                        // recordState to 0.
                        if (TextUtils.isEmpty(selectRole)) {
                            owner.roleFilter = "";
                            if (owner.section.dialogdatalist != null) {
                                for (int i = 0; i < ((JalvoniaRoleCallback) callback).main.section.dialogdatalist.size(); i++) {
                                    ((JalvoniaRoleCallback) callback).main.section.dialogdatalist.get(i).recordState = 0;
                                }
                                ((JalvoniaRoleCallback) callback).main.dialogueAdapter.notifyDataSetChanged();
                            }
                        } else if (selectRole.equals("All") || selectRole.equals("ALL")) {
                            // "All" or "ALL" sets recordState 1 on every line and posts
                            // ResetSelectionRunnable to the list view, so it runs after the
                            // current UI work.
                            owner.roleFilter = selectRole;
                            if (owner.section.dialogdatalist != null) {
                                for (int i = 0; i < ((JalvoniaRoleCallback) callback).main.section.dialogdatalist.size(); i++) {
                                    ((JalvoniaRoleCallback) callback).main.section.dialogdatalist.get(i).recordState = 1;
                                }
                                ((JalvoniaRoleCallback) callback).main.dialogueAdapter.notifyDataSetChanged();
                                ((JalvoniaRoleCallback) callback).main.listView.post(new ResetSelectionRunnable((JalvoniaRoleCallback) callback));
                            }

                            // This toast is shown even when the page has no dialogue list.
                            Toast.makeText(((JalvoniaRoleCallback) callback).main.activity, "请您点击发言的右上角录音图标进行跟读。", Toast.LENGTH_LONG).show();
                        } else {
                            // For a named role, only lines whose roleDirName equals it get
                            // recordState 1. lastMatch keeps the last such index: roles A, B, A
                            // with selection "A" give states 1, 0, 1 and lastMatch 2.
                            owner.roleFilter = selectRole;
                            if (owner.section.dialogdatalist != null) {
                                int lastMatch = -1;
                                for (int i = 0; i < ((JalvoniaRoleCallback) callback).main.section.dialogdatalist.size(); i++) {
                                    JalvoniaMain.DialogueItem dataModel = ((JalvoniaRoleCallback) callback).main.section.dialogdatalist.get(i);
                                    if (selectRole.equals(dataModel.roleDirName)) {
                                        dataModel.recordState = 1;
                                        lastMatch = i;
                                    } else {
                                        dataModel.recordState = 0;
                                    }
                                }
                                ((JalvoniaRoleCallback) callback).main.dialogueAdapter.notifyDataSetChanged();
                                // If no line matches, lastMatch stays -1 and no position task is
                                // posted.
                                if (lastMatch >= 0) {
                                    ((JalvoniaRoleCallback) callback).main.listView.post(new SetSelectionRunnable((JalvoniaRoleCallback) callback, lastMatch));
                                }
                            }

                            // The toast text embeds the new roleFilter between two fixed strings.
                            Toast.makeText(((JalvoniaRoleCallback) callback).main.activity, AudioFiles.concat("请您点击“", ((JalvoniaRoleCallback) callback).main.roleFilter, "”发言的右上角录音图标跟读。"), Toast.LENGTH_LONG).show();
                        }

                        ((JalvoniaRoleCallback) callback).main.recordButton.setText(String.format(Locale.getDefault(), "我来读%s", ((JalvoniaRoleCallback) callback).main.roleFilter));
                    }
                }
            }
        });
        // Both buttons go to this class's onClick.
        Button btOK = (Button) contentView.findViewById(R.id.btOK);
        Button btCancel = (Button) contentView.findViewById(R.id.btCancel);

        ListView lvRoles = (ListView) contentView.findViewById(R.id.lvRoles);
        selectAllBox = (CheckBox) contentView.findViewById(R.id.cbSelectAll);

        // The select-all box starts checked only for "All" or "ALL".
        selectAllBox.setChecked("All".equals(role) || "ALL".equals(role));

        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);

        roles = new ArrayList<>();

        // Each entry has the form "name/info".
        for (int i = 0; i < roleList.size(); i++) {
            String line = roleList.get(i);
            Role nItem = new Role();
            // An entry such as "Tom/narrator" gives name "Tom" and info "narrator". An entry
            // without "/" makes indexOf return -1, and substring(0, -1) throws
            // StringIndexOutOfBoundsException.
            nItem.name = line.substring(0, line.indexOf("/"));
            nItem.info = line.substring(line.indexOf("/") + 1);
            // A row starts checked when its name equals the incoming role, so duplicate names
            // would all start checked.
            nItem.selected = nItem.name.equals(selectedRole);
            roles.add(nItem);
        }

        adapter = new RoleAdapter(context, roles);

        lvRoles.setAdapter(adapter);
        // Tapping a row does nothing; selection changes only through each row's checkbox.
        lvRoles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking select-all clears every row. Unchecking it, including the unchecking
                // done by a row click, leaves the rows as they are.
                if (isChecked) {
                    for (int i = 0; i < roles.size(); i++) {
                        Role item = roles.get(i);
                        item.selected = false;
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        // OK stores "All" if select-all is checked, or else the name of the last selected row. If
        // no row is selected, selectedRole keeps its earlier value.
        if (v.getId() == R.id.btOK) {
            if (selectAllBox.isChecked()) {
                selectedRole = "All";
            } else {
                for (int i = 0; i < roles.size(); i++) {
                    Role item = roles.get(i);
                    if (item.selected) {
                        selectedRole = item.name;
                    }
                }
            }
            dialog.dismiss();
        }
        // Cancel reaches only this step, which closes the dialog without touching selectedRole.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Binds each Role to a row showing its checkbox, name and info; items is the dialog's roles
     * list.
     */
    public class RoleAdapter extends BaseAdapter {

        public LayoutInflater inflater;
        public final ArrayList<Role> items;

        public RoleAdapter(Context context, ArrayList<Role> data) {
            this.items = data;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        /**
         * Kept in the row view's tag so a recycled row skips the findViewById lookups.
         */
        public class ViewHolder {
            public CheckBox checkBox;
            public TextView nameView;
            public TextView infoView;
        }

        @Override
        @SuppressLint("RtlHardcoded")
        public View getView(final int pos, View convertView, ViewGroup parent) {
            final Role role = items.get(pos);
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_selectrole, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.cbSelect);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tvrolename);
                viewHolder.infoView = (TextView) convertView.findViewById(R.id.tvroleinfo);

                convertView.setTag(viewHolder);
            } else {
                // A recycled convertView already carries the ViewHolder set when it was first
                // inflated.
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.nameView.setText(role.name);
            viewHolder.infoView.setText(role.info);
            // The checkbox is reset from the model on every bind, because a recycled row may still
            // show another role's state.
            viewHolder.checkBox.setChecked(role.selected);

            // A new listener is set on each bind so it captures this row's pos and role, replacing
            // the one left from the row's earlier use.
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    boolean checked = cb.isChecked();
                    // Checking a row unchecks select-all and clears every other row, so only this
                    // row stays selected. For example, clicking A while B is selected leaves A
                    // true and B false. Unchecking clears only this row.
                    if (checked) {
                        selectAllBox.setChecked(false);
                        for (int i = 0; i < roles.size(); i++) {
                            if (i != pos) {
                                roles.get(i).selected = false;
                            }
                        }
                    }
                    role.selected = checked;
                    // The box already shows the clicked state, and notifyDataSetChanged redraws
                    // the other rows so their cleared boxes appear.
                    cb.setChecked(role.selected);
                    adapter.notifyDataSetChanged();
                }
            });

            return convertView;
        }

    }

}
