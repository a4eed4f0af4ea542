/*
 * Shows a server-supplied list of recommended apps, where each row has a swipeable screenshot
 * gallery, buttons that open a web link, a download address or the device's app store, and a QR
 * code that can be enlarged. onViewCreated shows a waiting popup, sends a request with funcid 34
 * and binds the still-empty apps list to the ListView. dispatchResponse later refills that same
 * list and starts a DownloadTask for each screenshot that is not yet on disk. Once completedCount
 * has reached pendingCount, it dismisses the popup and refreshes the list. Screenshots are stored
 * under imageDir, and loadedImages records the names that already exist or are being fetched, so
 * the same name is never queued twice.
 */
package com.nordetor.jqyytbx.columns;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui.common.callbacks.AppMarketListener;
import base.net.api.task.ApiRequestTask;
import base.net.api.task.BaseFragment;
import base.net.api.task.DownloadTask;
import app.util.audio.files.AudioFiles;
import app.media.audio.wav.WavConverter;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.utilitis.PagerIndicator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class AppMarket extends BaseFragment {

    /**
     * Saved in onCreateView and used by getView to inflate each row, so it is null until the view
     * has been created.
     */
    public LayoutInflater inflater;

    //参数指定的包名，只显示该应用
    public String packageName;
    //图片路径
    public String imageDir;
    //已经知道的图片文件
    public ArrayList<String> loadedImages;

    /**
     * Rebuilt from each funcid 34 response and holds only the rows that pass the packageName
     * filter.
     */
    public ArrayList<AppInfo> apps;
    public MarketAdapter adapter;

    /**
     * One row of the response. images holds file names relative to imageDir, in the same order as
     * the download URLs they are fetched from. The string fields default to empty, while images
     * stays null until dispatchResponse sets it.
     */
    public static class AppInfo {
        public String packageName = "";
        public String title = "";
        public String link = "";
        public String fileName = "";
        public String downloadUrl = "";
        public String[] images;
    }

    //待下载图片个数
    public int pendingCount;
    //已下载的图片个数
    public int completedCount;

    /**
     * An inner, non-static class, so it can read the fragment's inflater, imageDir, activity and
     * resources directly.
     */
    public class MarketAdapter extends BaseAdapter {

        /**
         * getItem returns null, so rows are read from this list by position only.
         */
        public final ArrayList<AppInfo> items;
        // 外部 Fragment，供二维码大图监听使用
        final AppMarket appMarket = AppMarket.this;

        public MarketAdapter(ArrayList<AppInfo> items) {
            this.items = items;
        }

        public class ViewHolder {
            public TextView titleView,qrCodeView;
            public ViewPager imagePager;
            public PagerIndicator indicator;
            public Button btnBrowser, btnLocal, btnMarket;
        }

        // ViewPager 的适配器
        public class ImagePagerAdapter extends PagerAdapter {
            /**
             * instantiateItem adds these prebuilt views themselves and destroyItem removes them,
             * so each ImageView sits in at most one container at a time.
             */
            public final List<ImageView> images;

            public ImagePagerAdapter(ArrayList<ImageView> imageViews) {
                images = imageViews;
            }

            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // This works because instantiateItem returns the ImageView itself as the page key.
                return view == object;
            }

            //此方法用来显示View
            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                container.addView(images.get(position));
                return images.get(position);
            }

            //此方法用来删除View
            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView(images.get(position));
            }
        }

        // ViewPager的OnPageChangeListener
        public class PagerPageChangeListener implements ViewPager.OnPageChangeListener{
            public final PagerIndicator indicator;

            public PagerPageChangeListener(PagerIndicator paginator) {
                indicator = paginator;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While dragging, position is the page on the left and positionOffset is the
                // fraction moved towards the next page, so position 1 with offset 0.5 draws the
                // dot halfway between the second and third dots.
                indicator.currentPage = position;
                indicator.offset = positionOffset;
                indicator.invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                indicator.currentPage = position;
                // Clears the offset so the dot rests exactly on the selected page once the scroll
                // settles.
                indicator.offset = 0f;
                indicator.invalidate();
            }
        }

        // button的点击监听
        public class UriViewClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // The tag, set in getView to either the download URL or the web link, holds the
                // target address, so one listener instance serves both buttons.
                Uri uri = Uri.parse((String)v.getTag());
                Intent intent = new Intent("android.intent.action.VIEW",uri);
                startIntent(intent);
            }
        }

        // 应用市场按钮的点击监听
        public class MarketLinkClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                String pkg = (String)v.getTag();
                // Any exception raised while building or starting the intent shows a toast saying
                // that no app market is installed.
                try { //打开应用市场，跳转到指定应用的详情页面
                    Uri uri = Uri.parse("market://details?id=" + pkg);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Starts the store in its own task rather than on top of this activity's task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startIntent(intent);
                } catch (Exception e) {
                    Toast.makeText(activity, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across refreshes.
            return position;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // findViewById runs only once per inflated row, and recycled rows reuse the ViewHolder
            // stored in the view's tag.
            if (null == convertView) {
                view = inflater.inflate(R.layout.item_marketapp, parent, false);
                holder = new ViewHolder();
                holder.titleView = view.findViewById(R.id.tvAppTitle);
                holder.imagePager = view.findViewById(R.id.vpAppImg);
                holder.indicator = view.findViewById(R.id.piAppImg);
                holder.btnBrowser = view.findViewById(R.id.btBrowser);
                holder.btnLocal = view.findViewById(R.id.btLocal);
                holder.btnMarket = view.findViewById(R.id.btMarket);
                holder.qrCodeView = view.findViewById(R.id.tvQcode);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            AppInfo app = items.get(position);

            // New ImageViews are built on every call, recycled rows included. decodeFile returns
            // null for a file that is missing or not yet downloaded, which leaves that page blank
            // until the list is refreshed.
            ArrayList<ImageView> imageViews = new ArrayList<>();
            for (String image : app.images) {
                ImageView imageView = new ImageView(activity);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setLayoutParams(params);
                imageView.setImageBitmap(BitmapFactory.decodeFile(imageDir + image));
                imageViews.add(imageView);
            }
            holder.imagePager.setAdapter(new ImagePagerAdapter(imageViews));
            holder.imagePager.addOnPageChangeListener(new PagerPageChangeListener(holder.indicator));
            holder.imagePager.setCurrentItem(0);
            // The page count comes from the number of image names. Because "".split("##") yields
            // one empty element, a row without images still gets one page and one dot.
            holder.indicator.pageCount = app.images.length;
            holder.indicator.dotSize = 30;
            holder.indicator.invalidate();

            holder.titleView.setText(app.title);
            UriViewClickListener uriClickListener = new UriViewClickListener();
            holder.btnLocal.setTag(app.downloadUrl);
            holder.btnLocal.setOnClickListener(uriClickListener);
            // The market button's tag is the package name rather than an address, because
            // MarketLinkClickListener builds the store URI from it.
            holder.btnMarket.setTag(app.packageName);
            holder.btnMarket.setOnClickListener(new MarketLinkClickListener());
            holder.btnBrowser.setTag(app.link);
            holder.btnBrowser.setOnClickListener(uriClickListener);

            holder.qrCodeView.setText("扫码下载（点击放大）");
            // Builds the signed parameter set that is embedded in the QR download address, using a
            // fresh random nonce for each bind.
            String nonce = WavConverter.randomString(6);
            final HashMap<String, String> params = AudioFiles.paramsOf("appid", "com.nordetor.jqyytbx");
            params.put("userid", String.valueOf(MainApp.settings.userId));
            params.put("filename", app.fileName);
            params.put("nonce", nonce);
            params.put("appversion", MainApp.appVersion);
            params.put("api", "3");
            // Seconds since the epoch, truncated, so 12,345,678 ms becomes "12345".
            params.put("time", String.valueOf((int) (System.currentTimeMillis() / 1000)));
            params.put("funcid", String.valueOf(97));
            String sign = "";
            try {
                // If signing throws, sign keeps its initial value and the QR code is still
                // generated.
                sign = WavConverter.sign(params, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_app_boy);
            // Generates a 400×400 QR image in the primary dark colour on a transparent background,
            // with the app logo passed in.
            Bitmap qrBitmap = WavConverter.createQr(AudioFiles.buildUrl("https://app.vendor.example/v3/Ufiles/download", sign),
                    400, 400, "UTF-8", "H", "1", getResources().getColor(R.color.colorPrimaryDark),
                    getResources().getColor(android.R.color.transparent), logo, 0.2f);
            // 二维码图片对象
            Drawable drawable = new BitmapDrawable(getResources(), qrBitmap);
            int size = getResources().getDimensionPixelSize(R.dimen.App_size_dp72);
            // Bounds must be set here because setCompoundDrawables draws with the drawable's
            // existing bounds, unlike setCompoundDrawablesWithIntrinsicBounds.
            drawable.setBounds(0, 0, size, size);
            holder.qrCodeView.setCompoundDrawables(null, null, null, drawable);
            // The same drawable object is handed to the enlargement popup, and
            // BigImageDismissListener restores these bounds afterwards.
            holder.qrCodeView.setOnClickListener(new BigImageClickListener(this, drawable));

            return view;
        }
    }

    /**
     * Row taps do nothing, because all actions come from the buttons and the QR code inside each
     * row.
     */
    public static class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        currentDestination = "AppMarket";
        return inflater.inflate(R.layout.fragment_market, container, false);
    }

    @Override
    public void onDestroyView() {
        // Dismisses the waiting popup if no response has done so yet, so it does not stay on
        // screen after the view is gone.
        super.onDestroyView();
        destroyed = true;
        if (null != popup) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(MainApp.currentBook.bookName, "应用市场");

        Bundle arg = this.getArguments();
        if (arg != null) {
            // Without arguments, packageName stays null, which dispatchResponse treats as "show
            // every app".
            packageName = arg.getString("packagename", "");
        }

        // 显示等待框
        popup = new PopupWindow();
        // The popup is shown centred over the activity's decor view until dispatchResponse or
        // onDestroyView dismisses it.
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        final View waitingView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        popup.setContentView(waitingView);
        popup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        ApiRequestTask request = new ApiRequestTask(activity);
        HashMap<String, String> params = new HashMap<>();
        // This funcid is the value that dispatchResponse checks to recognise the app list.
        params.put("funcid", String.valueOf(34));
        request.addCommonParams(params);
        request.mode = 1;
        request.url = "https://app.vendor.example/v3/Ufiles/marketapp";
        request.executeOnExecutor(ApiRequestTask.threadPool);

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        ListView lvApps = rootView.findViewById(R.id.lvApps);
        tvTitle.setText("示例应用市场");
        // Lists the files already present in the image directory, so screenshots downloaded in
        // earlier sessions are not fetched again.
        imageDir = AudioFiles.buildPath(new StringBuilder(), MainApp.filesDirPath, "/app/");
        loadedImages = WavConverter.listFiles(imageDir);

        // 收录app推荐信息
        apps = new ArrayList<>();
        // The adapter keeps this same list, not a copy. dispatchResponse fills it in place and then
        // calls notifyDataSetChanged.
        adapter = new MarketAdapter(apps);
        lvApps.setAdapter(adapter);
        lvApps.setOnItemClickListener(new ItemClickListener());
    }

    /**
     * Canonical paths resolve ".." and symbolic links, and the target must start with the base
     * directory followed by a separator. For example, "a.png" passes, "../x.png" and a sibling
     * folder such as "appX/b.png" fail, and an empty name fails because it resolves to the base
     * itself. Any IOException counts as outside.
     */
    private boolean isInImageDir(String name) {
        try {
            String base = new File(imageDir).getCanonicalPath();
            String target = new File(imageDir + name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void dispatchResponse(int funcid, String nonce, JSONArray result, String flag, byte[] fileData) {
        if (funcid == 34) {
            // Counters and the list are reset first, so only the latest response determines when
            // the popup closes and what is displayed.
            pendingCount = completedCount = 0;
            apps.clear();
            apps.trimToSize();
            if (result != null) {
                for (int i = 0; i < result.length(); i++) {
                    // Column layout per row: 0 package, 1 title, 4 file name, 5 download URL, 6
                    // image names and 7 image URLs, the last two joined by "##". Columns 2 and 3
                    // are not read.
                    JSONArray appRow = result.optJSONArray(i);
                    String pkg = appRow.optString(0, "");
                    // A packageName of three characters or fewer, or null, shows every app. A
                    // longer one shows only the exact match, so "" lists all apps while "com.x.y"
                    // lists only that one.
                    if ((packageName == null || packageName.length() <= 3)
                            || packageName.equals(pkg)) {
                        AppInfo info = new AppInfo();
                        info.packageName = pkg;
                        info.title = appRow.optString(1, "");
                        info.link = "https://app.vendor.example/v3/Ufiles/wxlink?appid=" + pkg + "&source=com.nordetor.jqyytbx";
                        info.fileName = appRow.optString(4, "");
                        info.downloadUrl = appRow.optString(5, "");
                        info.images = appRow.optString(6, "").split("##");
                        String imageUrlList = appRow.optString(7, "");
                        // 启动异步线程，自动下载图片文件
                        if (imageUrlList.trim().length() > 0) {
                            String[] imageUrls = imageUrlList.split("##");
                            for (int j = 0; j < imageUrls.length; j++) {
                                // Names and URLs are paired by index, so column 6 must hold at
                                // least as many names as column 7 has URLs. URLs of two characters
                                // or fewer, names that are already known and names that resolve
                                // outside imageDir are all skipped.
                                if (imageUrls[j].length() > 2
                                        && !loadedImages.contains(info.images[j])
                                        && isInImageDir(info.images[j])) {
                                    final String img = imageUrls[j];
                                    final String dst = imageDir + info.images[j];
                                    // The count is raised before the task starts, and the name is
                                    // recorded right away, so a later row using the same file name
                                    // does not start a second download.
                                    pendingCount++;
                                    DownloadTask downImgTask = new DownloadTask(new AppMarketListener(AppMarket.this));
                                    downImgTask.executeOnExecutor(ApiRequestTask.threadPool, img, dst);
                                    loadedImages.add(info.images[j]);
                                }
                            }
                        }
                        apps.add(info);
                    }
                }
            }
            // 图片已经全部下载或者已经存在图片（全部显示）
            if (completedCount >= pendingCount) {
                if (null != popup) {
                    popup.dismiss();
                    popup = null;
                }
                // 全部下载完毕，产生界面
                adapter.notifyDataSetChanged();
            }
        }
    }
}
