/*
 * Lets the user pick one of four dictation modes and reports the choice through TypeSelectListener
 * once the dialog closes. The constructor inflates the layout and shows the word and text sections
 * only when the current book has content for them. It shows the level checkboxes only in debug
 * mode. Each button click stores selectedType and, for the two word modes, a wordFlags bitmask,
 * then dismisses the dialog. The dismiss listener hands both values to the owner, so closing the
 * dialog any other way reports type 0.
 */
package app.dictation.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;

//听写类型选择对话框。
public class DictationTypeDialog implements View.OnClickListener
{
    /**
     * Set to null in the dismiss listener, so after the first dismissal show() does nothing and
     * the callback cannot fire a second time; a new instance is needed to ask again.
     */
    public Dialog dialog;
    public final View contentView;

    //类型：1：课文试卷；2：课文在线听写；3：单词试卷；4：单词在线听写
    public int selectedType;
    /**
     * Bitmask of word levels, with 0x01 for level 1 up to 0x08 for level 4; it stays 0 for the two
     * text modes.
     */
    public int wordFlags;
    public final TypeSelectListener owner;
    public final CheckBox levelCheck1,levelCheck2,levelCheck3,levelCheck4;

    public DictationTypeDialog(Context context, TypeSelectListener owner)
    {
        this.owner=owner;
        selectedType=0;
        wordFlags=0;
        //主布局
        contentView = View.inflate(context, R.layout.dialog_dictationtype, null);
        dialog = new Dialog(context, R.style.DialogTools);
        Button btTextPaper=contentView.findViewById(R.id.btTextPaper);
        Button btTextOnline=contentView.findViewById(R.id.btTextOnline);
        Button btWordPaper=contentView.findViewById(R.id.btWordPaper);
        Button btWordOnline=contentView.findViewById(R.id.btWordOnline);
        LinearLayout llWord=contentView.findViewById(R.id.llWord);
        LinearLayout llText=contentView.findViewById(R.id.llText);
        levelCheck1 = contentView.findViewById(R.id.cbLevel1);
        levelCheck2 = contentView.findViewById(R.id.cbLevel2);
        levelCheck3 = contentView.findViewById(R.id.cbLevel3);
        levelCheck4 = contentView.findViewById(R.id.cbLevel4);
        LinearLayout llLevel1=contentView.findViewById(R.id.llLevel1);
        LinearLayout llLevel2=contentView.findViewById(R.id.llLevel2);
        // The level checkboxes are read only in debug mode, so they are hidden otherwise and all
        // four levels are used.
        if (MainApp.isDebugMode) {
            llLevel1.setVisibility(View.VISIBLE);
            llLevel2.setVisibility(View.VISIBLE);
        }
        else {
            llLevel1.setVisibility(View.GONE);
            llLevel2.setVisibility(View.GONE);
        }
        //有单词时显示单词听写，有课文时显示课文听写
        if (MainApp.currentBook.gameCount>0)
            llWord.setVisibility(View.VISIBLE);
        else
            llWord.setVisibility(View.GONE);
        // A book may show one section, both or neither; with neither, the only way out is
        // dismissing, and the owner then receives type 0.
        if (MainApp.currentBook.signatureHash>0)
            llText.setVisibility(View.VISIBLE);
        else
            llText.setVisibility(View.GONE);
        btTextPaper.setOnClickListener(this);
        btTextOnline.setOnClickListener(this);
        btWordPaper.setOnClickListener(this);
        btWordOnline.setOnClickListener(this);
        //设置监听事件
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // The owner is notified only once, because the field is cleared before the call
                // and any later dismiss returns here.
                if (DictationTypeDialog.this.dialog == null || DictationTypeDialog.this.dialog.getWindow()==null)
                    return;
                DictationTypeDialog.this.dialog=null;
                //调用委托对象的响应函数。
                owner.onTypeSelected(selectedType,wordFlags);//委托函数
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btTextPaper)
            selectedType = 1;
        else if (v.getId() == R.id.btTextOnline)
            selectedType = 2;
        else if (v.getId() == R.id.btWordPaper) {
            wordFlags = 0;
            if (MainApp.isDebugMode) {
                // For example, with levels 1 and 3 checked, 0x01 | 0x04 gives wordFlags 5; with
                // none checked it stays 0 and is still reported with type 3.
                if (levelCheck1.isChecked()) wordFlags|= 0x01;
                if (levelCheck2.isChecked()) wordFlags|= 0x02;
                if (levelCheck3.isChecked()) wordFlags |= 0x04;
                if (levelCheck4.isChecked()) wordFlags |= 0x08;
            }
            else {
                //全部四个级别
                wordFlags=15;
            }
            selectedType = 3;
        }
        else if (v.getId() == R.id.btWordOnline) {
            // Same level mask as the paper case; only the resulting type differs.
            wordFlags = 0;
            if (MainApp.isDebugMode) {
                if (levelCheck1.isChecked()) wordFlags|= 0x01;
                if (levelCheck2.isChecked()) wordFlags|= 0x02;
                if (levelCheck3.isChecked()) wordFlags |= 0x04;
                if (levelCheck4.isChecked()) wordFlags |= 0x08;
            }
            else {
                //全部四个级别
                wordFlags=15;
            }
            selectedType = 4;
        }
        else
            return;
        //关闭对话框
        dialog.dismiss();
    }

    public void show() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(contentView);
            // Width is 88% of the screen, truncated to int, so a 1080-pixel-wide screen gives 1080
            // * 0.88 = 950.4, which becomes 950; height wraps the content.
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.show();
        }
    }

    //定义用来回调的接口
    public interface TypeSelectListener
    {
        //对话框关闭后回调；type为0表示未选择类型
        void onTypeSelected(int type, int wordFlags);
    }
}
