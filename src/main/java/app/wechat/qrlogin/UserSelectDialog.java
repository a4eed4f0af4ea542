/*
 * Builds a modal dialog that lists pay records parsed from a JSON array of arrays and lets the
 * user pick one row. On the login button, it stores that record's user id and status, closes every
 * activity and starts Advert. The constructor parses and filters the records, and attaches
 * PayRecordAdapter and PayItemClickListener to the list only when at least one record survives;
 * otherwise it rewrites the title. The click listener and the adapter share records,
 * selectedRecord and the adapter's selectedPosition, so a click updates all three before
 * notifyDataSetChanged redraws the rows. show must be called after construction to attach rootView
 * to the window and display it.
 */
package app.wechat.qrlogin;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.jqyytbx.Advert;
import com.nordetor.jqyytbx.MainActivity;
import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.userdata.BookInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class UserSelectDialog {
    /**
     * One list row; selected drives the row's radio button and PayItemClickListener keeps it
     * exclusive, while deviceId and deviceLimit decide whether the row may be chosen on this
     * device.
     */
    public static class PayRecord {
        public boolean selected;
        public int userId;
        public int status;
        public String bookName;
        public String grade;
        public String date;
        public String deviceId;
        public int deviceLimit;
        /**
         * Defaults are 0 and empty strings, so a row never shows null text.
         */
        public PayRecord(){
            this.selected=false;
            this.userId=0;
            this.status=0;
            this.bookName="";
            this.grade="";
            this.date="";
            this.deviceId="";
            this.deviceLimit=0;
        }
    }
    public final Dialog dialog;
    public final Context context;
    public final View rootView;
    public final LayoutInflater inflater;
    public PayRecordAdapter adapter;
    /**
     * True only when parsing kept at least one record; both the login button and the list wiring
     * depend on it.
     */
    public final boolean hasRecords;
    /**
     * Stays null until a selectable row is clicked, and login refuses to proceed while it is null.
     */
    public PayRecord selectedRecord;
    public ArrayList<PayRecord> records;

    @SuppressLint("InflateParams")
    public UserSelectDialog(Context context, JSONArray array) {
        this.context = context;
        this.dialog = new Dialog(context, R.style.DialogTools);
        this.inflater = LayoutInflater.from(context);
        this.rootView = inflater.inflate(R.layout.dialog_selectuser, null);
        this.selectedRecord=null;
        Button btnLogin = rootView.findViewById(R.id.btLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login needs both a record list and a chosen row; otherwise a toast is shown, and
                // the dialog still closes below.
                if(hasRecords&&selectedRecord!=null){
                    // Proceeds only if MainActivity is registered in MainApp.activityStack under
                    // its full class name; if it is not, nothing is saved and the dialog just
                    // closes.
                    MainActivity mainActivity=(MainActivity)MainApp.activityStack.get("com.nordetor.jqyytbx.MainActivity");
                    if(mainActivity!=null){
                        MainApp.settings.setUserId(UserSelectDialog.this.context,selectedRecord.userId);
                        BookInfo.saveBookStatus(UserSelectDialog.this.context,selectedRecord.status);
                        // The user id and book status are saved before all activities finish, so
                        // Advert starts with the chosen account; hasadv 0 is passed as an extra.
                        MainApp.instance.finishAllActivities();
                        Intent intent = new Intent(MainApp.instance, Advert.class);
                        intent.putExtra("hasadv", 0);
                        UserSelectDialog.this.context.startActivity(intent);
                    }
                }else{
                    Toast.makeText(UserSelectDialog.this.context,"\u60a8\u6ca1\u6709\u9009\u62e9\u4ed8\u8d39\u8bb0\u5f55\uff0c\u767b\u5f55\u5931\u8d25\u3002",Toast.LENGTH_LONG).show();
                }
                // Runs on every path, success or failure, so one tap on login always closes the
                // dialog.
                if(dialog.isShowing()){dialog.dismiss();}
            }
        });
        Button btnCancel = rootView.findViewById(R.id.btCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog.isShowing()){dialog.dismiss();}
            }
        });
        records = new ArrayList<PayRecord>();
        int bookId; int userId; int status; String bookName; String grade; String paytime; String deviceId; int deviceLimit;
        PayRecord record;
        // Each element is read as an array whose positions 0 to 7 hold book id, user id, status,
        // book name, grade, pay time, device id and device limit; missing slots fall back to 0 or
        // an empty string. A null array leaves records empty.
        if(array != null){
            for(int i=0;i<array.length();i++){
                JSONArray item = array.optJSONArray(i);
                bookId = item.optInt(0,0);
                userId = item.optInt(1,0);
                status = item.optInt(2,0);
                bookName = item.optString(3,"");
                grade = item.optString(4,"");
                paytime = item.optString(5,"");
                deviceId = item.optString(6,"");
                deviceLimit = item.optInt(7,0);
                // Rows with a non-positive book id or user id are dropped, e.g. [0, 15, ...] or
                // [3, 0, ...] never reach the list; book id is used only for this filter.
                if(bookId > 0 && userId > 0){
                    // A pay time such as 2020-01-05 13:20:00 is cut to 2020-01-05; a string that
                    // fails to parse leaves date empty.
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    String date = "";
                    try {
                        Date dateObj = inputFormat.parse(paytime);
                        if (dateObj != null) {
                            date = outputFormat.format(dateObj);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    record = new PayRecord();
                    record.userId = userId;
                    record.status = status;
                    record.bookName = bookName;
                    record.grade = grade;
                    // Falls back to the raw pay time when parsing failed, so unparsable text is
                    // still shown as it came.
                    record.date = TextUtils.isEmpty(date)?paytime:date;
                    record.deviceLimit=deviceLimit;
                    record.deviceId = deviceId;
                    records.add(record);
                }
            }
        }
        // With no usable rows the list gets no adapter, adapter stays null, and the title text is
        // replaced.
        if (records.size() > 0) {hasRecords=true;}else{
            hasRecords=false;
            TextView title = rootView.findViewById(R.id.tvTitle);
            title.setText("\u60a8\u6ca1\u6709\u4ed8\u8d39\u8bb0\u5f55\uff0c\u65e0\u9700\u91cd\u65b0\u767b\u5f55\u3002");
        }
        if(hasRecords){
            ListView lvRecords = rootView.findViewById(R.id.lvPayBook);
            LayoutInflater inflater = LayoutInflater.from(context);
            View headView = inflater.inflate(R.layout.item_paydata_head, null);
            // The header is added as non-selectable, which shifts list positions by one;
            // PayItemClickListener subtracts 1 to map back into records.
            lvRecords.addHeaderView(headView, null, false);
            adapter = new PayRecordAdapter(records);
            lvRecords.setAdapter(adapter);
            lvRecords.setOnItemClickListener(new PayItemClickListener());
        }
    }
    public void show() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(rootView);
            // Sizes the window to 90% of screen width and 60% of height from MainApp's stored
            // dimensions, e.g. 1080x1920 gives 972x1152; because it is not cancelable, only the
            // two buttons close it.
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.9), (int) (MainApp.screenHeight * 0.6));
            dialog.setCancelable(false);
            dialog.getWindow().setDimAmount(0.7f);
            dialog.show();
        }
    }

    // 自定义适配器
    public class PayRecordAdapter extends BaseAdapter {
        public final ArrayList<PayRecord> items;
        /**
         * Index into items of the highlighted row, where -1 means none; PayItemClickListener
         * writes it before its device check.
         */
        public int selectedPosition = -1;
        public PayRecordAdapter(ArrayList<PayRecord> items) {this.items = items;}
        @Override public int getCount() {return items.size();}
        @Override public Object getItem(int position) {return null;}
        @Override public long getItemId(int position) {return position;}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_paydata, parent, false);
                holder = new ViewHolder();
                holder.checkBox = convertView.findViewById(R.id.rbSelect);
                holder.bookNameView = convertView.findViewById(R.id.tvBookName);
                holder.dayView = convertView.findViewById(R.id.tvDay);
                holder.gradeView = convertView.findViewById(R.id.tvGrade);
                holder.userIdView = convertView.findViewById(R.id.tvUserID);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if(selectedPosition == position){
                convertView.setBackgroundResource(R.drawable.shape_wordquestion); // 设置选中背景
            }else{
                convertView.setBackgroundResource(0); // 重置背景
            }
            PayRecord item = items.get(position);
            holder.checkBox.setChecked(item.selected);
            // A row whose deviceLimit is 2 or more and whose deviceId differs from
            // MainApp.cacheKey gets a disabled radio button, the same rule PayItemClickListener
            // uses to refuse a click.
            if(item.deviceLimit>=2&&!MainApp.cacheKey.equals(item.deviceId)){
                holder.checkBox.setEnabled(false);
            }
            holder.userIdView.setText(String.valueOf(item.userId));
            holder.gradeView.setText(item.grade);
            holder.dayView.setText(item.date);
            holder.bookNameView.setText(item.bookName);
            return convertView;
        }

        public class ViewHolder {
            public RadioButton checkBox;
            public TextView bookNameView;
            public TextView dayView;
            public TextView gradeView;
            public TextView userIdView;
        }
    }
    // 付费记录项点击事件
    public class PayItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position counts the header view as 0, so the first record is position 1; the range
            // check then ignores header taps, which map to -1.
            int index = position-1;
            if(index<records.size() && index>=0){
                adapter.selectedPosition = index;
                PayRecord item = records.get(index);
                // Same device rule as getView: with deviceLimit 2 and a different deviceId, the
                // click only raises a toast and selectedRecord keeps its previous value.
                if(item.deviceLimit>=2&&!MainApp.cacheKey.equals(item.deviceId)){
                    Toast.makeText(UserSelectDialog.this.context,"\u672c\u5e94\u7528\u6309\u8bbe\u5907\u6388\u6743\uff0c\u60a8\u5df2\u7ecf\u5728\u592a\u591a\u8bbe\u5907\u4e0a\u91cd\u65b0\u767b\u5f55\u6b64\u8d26\u53f7\uff0c\u8bf7\u4f7f\u7528\u60a8\u8d2d\u4e70\u672c\u5e94\u7528\u7684\u8bbe\u5907\u767b\u5f55\u3002",Toast.LENGTH_LONG).show();
                }else{
                    // 取消所有条目的选中状态
                    for (int i = 0; i < records.size(); i++) {records.get(i).selected = false;}
                    // 设置当前点击的条目为选中状态
                    item.selected = true;
                    // Selection is exclusive: every record is cleared before this one is set, and
                    // notifyDataSetChanged redraws the radio buttons and highlight.
                    selectedRecord=item;
                    // 通知适配器更新 UI
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
