package app.jalvonia.settings;

import com.nordetor.jqyytbx.columns.jalvonia.JalvoniaMain;

/**
 * Holds the JalvoniaMain page that the role dialog's dismiss handler updates.
 */
public class JalvoniaRoleCallback implements RoleSelectDialog.RoleCallback {

    public final JalvoniaMain main;

    public JalvoniaRoleCallback(JalvoniaMain main) {
        this.main = main;
    }

}
