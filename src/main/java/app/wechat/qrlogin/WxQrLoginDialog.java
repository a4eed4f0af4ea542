/*
 * Runs a WeChat QR code authorization through the open SDK's IDiffDevOAuth inside a non-cancelable
 * dialog and reports the outcome through AudioGenerateTask. The constructor starts oauth.auth
 * right away with the given nonce, timestamp and signature, so QrAuthListener may fire before show
 * is called. The listener fills the image when the QR bytes arrive, and when authorization ends it
 * stores the result and dismisses. The dismiss listener is the single exit: it stops and detaches
 * the oauth session, then hands errCode and authCode to the callback, whether the close button or
 * onAuthFinish closed the dialog.
 */
package app.wechat.qrlogin;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.media.audio.wav.WavConverter;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

public class WxQrLoginDialog {
    public interface AudioGenerateTask {
        void onResult(OAuthErrCode errCode, String authCode);
    }
    /**
     * Stays null, and authCode stays empty, when the user closes the dialog before onAuthFinish;
     * the callback receives those values.
     */
    public OAuthErrCode errCode;
    public final Dialog dialog;public final View contentView;
    public Context context;
    public final AudioGenerateTask callback;
    public final IDiffDevOAuth oauth;
    public final ProgressBar progressBar;
    public final TextView titleView;
    public final ImageView qrImage;
    public String authCode;
    // 构造函数
    @SuppressLint("InflateParams")
    public WxQrLoginDialog(Context context, String nonceStr, String timestamp, String signature, AudioGenerateTask callback) {
        this.context = context;
        this.callback = callback;
        this.dialog = new Dialog(context, R.style.DialogTools);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_code, null);
        progressBar = contentView.findViewById(R.id.pbCode); // 初始化进度条
        titleView = contentView.findViewById(R.id.tvTitle);
        qrImage = contentView.findViewById(R.id.ivQRCode);
        authCode="";
        oauth = DiffDevOAuthFactory.getDiffDevOAuth();
        // Requests the snsapi_userinfo scope with MainApp.wxAppId; the listener updates views
        // owned by this dialog.
        oauth.auth(MainApp.wxAppId, "snsapi_userinfo", nonceStr, timestamp, signature, new QrAuthListener());
        // 设置按钮点击事件
        Button btnClose = contentView.findViewById(R.id.btClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WxQrLoginDialog.this.dialog.dismiss();
            }
        });
        // 显示生成中状态
        progressBar.setVisibility(View.VISIBLE);
        titleView.setText("\u6b63\u5728\u751f\u6210\u4e8c\u7ef4\u7801...");
        // Listeners are removed first, then the session is stopped and detached, and only then is
        // the callback given the stored errCode and authCode.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {@Override public void onDismiss(DialogInterface dialogInterface) {oauth.removeAllListeners();oauth.stopAuth();oauth.detach();if (callback!= null) {callback.onResult(errCode, authCode);}}});
    }
    // 自定义二维码授权监听器
    public class QrAuthListener implements OAuthListener {
        @Override
        public void onAuthGotQrcode(String qrImagePath, byte[] bytes) {
            // Null bytes leave the progress bar and the generating title in place. The decoded QR
            // and the ic_wechatg drawable loaded at 400 by 400 go to WavConverter.overlayLogo with
            // 0.2f; both sources are recycled afterward, so only the combined bitmap is displayed.
            if (bytes != null) {
                Bitmap qrBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                Bitmap logoBitmap = WavConverter.loadScaledBitmap(context, R.drawable.ic_wechatg, 400, 400,true);
                Bitmap qrWithLogo=WavConverter.overlayLogo(qrBitmap , logoBitmap, 0.2f);
                qrBitmap.recycle();
                logoBitmap.recycle();
                qrImage.setImageBitmap(qrWithLogo);
                progressBar.setVisibility(View.GONE);
                titleView.setText("\u626b\u7801\u5b8c\u6210\u524d\u8bf7\u52ff\u9000\u51fa\u6b64\u9875\u9762");
            }
        }
        @Override
        public void onQrcodeScanned() {
            Toast.makeText(context, "\u8bf7\u540c\u610f\u5fae\u4fe1\u6388\u6743\u3002", Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onAuthFinish(OAuthErrCode oAuthErrCode, String code) {
            // The fields are written before dismiss because the dismiss listener reads them for
            // the callback.
            errCode = oAuthErrCode;
            authCode = code;
            dialog.dismiss();
        }
    }
    // 显示二维码登录对话框
    public void show() {
        if (dialog!= null && dialog.getWindow()!= null) {
            dialog.getWindow().setContentView(contentView);
            // Width is 90% of MainApp.screenWidth and height wraps the content, e.g. a width of
            // 1080 gives 972.
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.setCancelable(false);
            dialog.getWindow().setDimAmount(0.7f); // 设置遮罩透明度
            dialog.show();
        }
    }
}
