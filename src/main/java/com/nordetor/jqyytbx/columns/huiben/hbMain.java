/*
 * Loads one picture book from a server response and shows it as swipeable pages. Each page has an
 * image and a list of text lines; a line can play its original audio, be recorded, and replay that
 * recording with a score. onViewCreated either rebuilds the pager from pages already held by this
 * instance or creates the image and record folders and sends the content request. dispatchResponse
 * turns each response row into a Page and an inflated view, PageAdapter binds the image and a
 * per-page HbTextAdapter when a page is shown, and TextViewHolder keeps audio on the current page
 * only. currentPage is shared with RecordState.pageIndex, which onPause saves and onViewCreated
 * restores.
 */
package com.nordetor.jqyytbx.columns.huiben;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import base.net.api.task.AudioPlayer;
import base.net.api.task.ApiRequestTask;
import base.net.api.task.BaseFragment;
import app.core.common.base.ImageLoadTask;
import app.core.common.listeners.huiben.CompletionListener;
import app.core.common.listeners.huiben.GenerateCallback;
import app.core.common.listeners.huiben.ImageCallback;
import app.audio.playback.NoOpClickListener;
import app.audio.model.Page;
import app.audio.model.RecordState;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * When pages and pageViews are already set, onViewCreated reuses them and sends no new request, so
 * the parsed content lasts as long as this fragment instance.
 */
public class hbMain extends BaseFragment {
    /**
     * Parsed pages in response row order; an index here is the same index in pageViews and the
     * pager position.
     */
    ArrayList<Page> pages;
    /**
     * One item_hbpage view per page, tagged with its Page. PageAdapter adds and removes these same
     * views and never inflates new ones.
     */
    List<View> pageViews;
    /**
     * Index of the page whose adapter may be holding players. It starts at the Java default of 0,
     * is restored from RecordState.pageIndex and is saved back in onPause.
     */
    int currentPage;
    ViewPager viewPager;
    private TextView pageCounter;
    /**
     * Set only on the request path of onViewCreated. It ends in a slash, so a page's image name is
     * appended directly to form the cached file path.
     */
    String imageDir;
    /**
     * Folder for recordings, also ending in a slash; each recording file is named by the
     * millisecond time at which it started.
     */
    String recordDir;

    public static final int sStartIndex=0;

    /**
     * Handles only funcId 135 and ignores every other id. Each call rebuilds pages and pageViews
     * from scratch, so a repeated response replaces earlier content rather than adding to it.
     */
    @Override
    public void dispatchResponse(int funcId, String nonce, JSONArray data, String sData, byte[] pData) {
        switch (funcId)
        {
            case 135://绘本内容
            {
                // Each row is read by position. Columns 4, 8, 9, 10, 12 and 13 fill the title,
                // image name, lines, per-line audio files, page image URL and per-line URLs.
                if(data==null)return;
                pages=new ArrayList<>();
                pageViews=new ArrayList<>();
                for(int i=0;i<data.length();i++)
                {
                    JSONArray array=data.optJSONArray(i);
                    int sid=array.optInt(0,0);
                    int unit=array.optInt(1,0);
                    int seq=array.optInt(2,0);
                    String tag1= array.optString(3,"");
                    String title=array.optString(4,"");
                    String desp=array.optString(5,"");
                    String skey=array.optString(8,"");
                    String lines=array.optString(9,"");
                    String fys=array.optString(10,"");
                    String imageUrl=array.optString(12,"");
                    String soundUrls=array.optString(13,"");    //原音链接

                    Page page;
                    page=new Page();
                    page.title=title;
                    page.imageName=skey;
                    page.imageUrl=imageUrl;
                    // Lines are split on CRLF, and each line may carry its translation after "##".
                    // For example, "Good morning.##早上好" gives the text "Good morning." and the
                    // translation "早上好".
                    String[] segs=lines.split("\r\n");
                    // The audio file names and URLs are "##"-separated lists that line up by index
                    // with the lines. A missing or too-short entry leaves that line's field empty.
                    String[] segFys=fys.split("##");
                    String[] segSoundUrls=soundUrls.split("##");
                    ArrayList<Page.Segment> textList=new ArrayList<>();
                    for(int j=0;j<segs.length;j++)
                    {
                        String speak=segs[j];
                        String fyic="";
                        String filec="";
                        String urlc="";
                        if(j<segFys.length&&segFys[j].length()>3)
                            filec=segFys[j];
                        if(j<segSoundUrls.length&&segSoundUrls[j].length()>3)
                            urlc=segSoundUrls[j];
                        // Only the first "##" splits the line; any later "##" stays inside the
                        // translation.
                        int idx=speak.indexOf("##");
                        if(idx>=0)
                        {
                            fyic=speak.substring(idx+2);
                            speak=speak.substring(0,idx);
                        }

                        Page.Segment seg=new Page.Segment();
                        seg.text=speak;
                        seg.translation=fyic;
                        seg.audioFile=filec;
                        seg.audioUrl=urlc;
                        // Every segment starts unscored and idle. With recordable false, the score
                        // row stays hidden until recordable, recorded and audioPath are all set.
                        seg.score=0;
                        seg.recording=seg.playing=seg.recordable=seg.recorded=false;
                        textList.add(seg);
                    }
                    page.segments=textList;
                    pages.add(page);

                    View v;
                    // Inflated with no parent, because PageAdapter attaches it to the pager later.
                    // The Page tag is how instantiateItem finds the data that belongs to this
                    // view.
                    v=getLayoutInflater().inflate(R.layout.item_hbpage,null);
                    v.setTag(page);
                    pageViews.add(v);
                }

                if(pages.size()>0)
                {
                    // The counter shows the first page's title, a slash and the page count; a
                    // title "1" with 12 pages shows "1/12".
                    pageCounter.setText(pages.get(0).title+"/"+pages.size());

                    PageAdapter pageAdapter=new PageAdapter(pageViews);
                    viewPager.setAdapter(pageAdapter);
                    TextViewHolder viewHolder=new TextViewHolder();
                    // The pager fires no selection event for its first item, so onPageSelected is
                    // called by hand to set currentPage and the counter. With currentPage at 0,
                    // this call marks page 0 paused and then unpauses it again.
                    viewPager.addOnPageChangeListener(viewHolder);
                    viewHolder.onPageSelected(0);
                    // Autoplay here needs page.adapter, which exists only after instantiateItem
                    // has bound the page. The null checks cover the case where it has not been
                    // bound yet; autoplay then starts when the scroll state next becomes idle.
                    Page page=pages.get(0);
                    if(page!=null)
                    {
                        HbTextAdapter adapter=page.adapter;
                        if(adapter!=null)
                            adapter.playCurrent();
                    }
                }
                else
                {
                    // Shown when the response has no rows; the pager is left without an adapter.
                    Toast.makeText(activity,"内容整理中...",Toast.LENGTH_SHORT).show();
                }
            } break;

        }
    }


    /**
     * Saves the position to RecordState.pageIndex so the next onViewCreated opens the same page.
     * It marks the page paused, which RecordCountdownTimer.onFinish checks, and frees that page's
     * players, recorder and timer.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopped=true;
        RecordState.pageIndex=currentPage;
        // No page exists before the content arrives, or when it had none.
        if(currentPage>=0 && pages!=null && currentPage<pages.size())
        {
            Page page=pages.get(currentPage);
            if(page!=null)
            {
                page.paused=true;
                HbTextAdapter adapter=page.adapter;
                if(adapter!=null)
                {
                    adapter.releasePlayers();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        currentDestination="HBMain";
        return inflater.inflate(R.layout.fragment_hbmain,container,false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("绘本故事",RecordState.title);

        pageCounter=rootView.findViewById(R.id.tvTitle);
        viewPager=rootView.findViewById(R.id.vpHBMain);
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_huibenhome,null,null);
            }
        });

        rootView.findViewById(R.id.llMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.navController.navigate(R.id.id_huibenwordlist,null,null);
            }
        });

        // Both lists remain on this fragment instance after an earlier response, so the pager is
        // rebuilt from them without a network request.
        if(pages!=null&&pageViews!=null)
        {
            if(pages.size()>0)
            {
                pageCounter.setText(pages.get(0).title+"/"+pages.size());

                PageAdapter pageAdapter=new PageAdapter(pageViews);
                viewPager.setAdapter(pageAdapter);
                TextViewHolder viewHolder=new TextViewHolder();
                viewPager.addOnPageChangeListener(viewHolder);
                // The saved index is clamped to at least 0; for example, a saved -1 opens page 0.
                currentPage=Math.max(RecordState.pageIndex,0);
                viewHolder.onPageSelected(currentPage);
                // false jumps straight to the page without a scroll animation. onPageSelected was
                // already called by hand, so currentPage and the counter are correct even if the
                // pager fires no selection event.
                viewPager.setCurrentItem(currentPage, false);


                // Posted so it runs after work already queued on the view's thread, which gives
                // the pager a chance to bind the page and set page.adapter first. If the adapter
                // is still null, nothing plays.
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        Page page=pages.get(currentPage);
                        if(page!=null)
                        {
                            HbTextAdapter adapter=page.adapter;
                            if (adapter != null) {
                                adapter.playCurrent();
                            }
                        }
                    }
                });
            }
        }
        else {
            // Path pattern is filesDirPath/book<bookId>/<bookKey>/img/; for example, bookId 3 and
            // bookKey 17 give .../book3/17/img/.
            imageDir=MainApp.filesDirPath+"/book"+MainApp.currentBook.bookId+"/"+RecordState.bookKey+"/img/";
            File dir=new File(imageDir);
            // If the folder can't be created, the method returns before the request is sent and
            // the pager stays empty.
            if(!dir.exists()&&!dir.mkdirs())
                return;

            // Same layout as imageDir, but ending in hbrecord/; RecordPermissionCallback writes
            // new recordings here.
            recordDir=MainApp.filesDirPath+"/book"+MainApp.currentBook.bookId+"/"+RecordState.bookKey+"/hbrecord/";
            dir=new File(recordDir);
            if(!dir.exists()&&!dir.mkdirs())
                return;

            // The result arrives in dispatchResponse under code 135.
            new ApiRequestTask(activity)
                    .loadHbWords(String.valueOf(135), String.valueOf(RecordState.bookKey), "hb");
        }
    }

    /**
     * Keeps audio on one page at a time. Selecting a page pauses and releases the previous page's
     * adapter, and each return to the idle scroll state autoplays the current page from its
     * selected line.
     */
    class TextViewHolder implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // currentPage is never negative in this class, so the previous page is released on
            // every call, even when it is the same page as position.
            if(currentPage>=0)
            {
                Page oldPage = pages.get(currentPage);
                if(oldPage!=null)
                {
                    oldPage.paused=true;
                    HbTextAdapter oldAdapter=oldPage.adapter;
                    if(oldAdapter!=null)
                    {
                        oldAdapter.releasePlayers();
                    }
                }
            }
            Page page=pages.get(position);
            if(page!=null)
            {
                // currentPage moves only when the selected Page is non-null, so a later release
                // always targets a real page.
                currentPage=position;
                page.paused=false;
                // pageViews.size() equals pages.size(), because dispatchResponse adds to both
                // lists together.
                pageCounter.setText(page.title+"/"+pageViews.size());
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Waiting for idle keeps pages passed mid-swipe silent. Idle also follows a drag that
            // settles on the same page, and that restarts autoplay from selectedIndex.
            if(state==ViewPager.SCROLL_STATE_IDLE)
            {
                Page page=pages.get(currentPage);
                if(page!=null)
                {
                    HbTextAdapter adapter=page.adapter;
                    if (adapter != null) {
                        adapter.playCurrent();
                    }
                }
            }
        }
    }

    /**
     * Serves the views that were built in advance. The view itself is the key object returned from
     * instantiateItem, which is why isViewFromObject compares by identity.
     */
    class PageAdapter extends PagerAdapter {
        private final List<View> pageViews;
        public PageAdapter(List<View> views)
        {
            pageViews=views;
        }
        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the view and its Page stay in the lists, so the same view
            // can be added again later.
            container.removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            View v=pageViews.get(position);
            final hbMain me=hbMain.this;
            final Page page= (Page) v.getTag();

            ImageView ivPage;
            ivPage=v.findViewById(R.id.ivhbPage);
            RelativeLayout rlLink;
            rlLink=v.findViewById(R.id.rlWordlist);
            // Only the last page shows the word-list link block; every other page hides it with
            // GONE.
            if(position==pageViews.size()-1)
            {
                rlLink.setVisibility(View.VISIBLE);
                Button btnLink;
                btnLink=v.findViewById(R.id.btWordlist);
                btnLink.setOnClickListener(new NoOpClickListener(me));
            }
            else
            {
                rlLink.setVisibility(View.GONE);
            }
            // The cached image path is imageDir plus the page's image name, for example .../img/
            // plus "p3.jpg".
            String imagePath=imageDir+page.imageName;
            File file=new File(imagePath);
            // An existing non-empty file is decoded on the main thread. Otherwise an ImageLoadTask
            // runs on ApiRequestTask.threadPool with the page URL and the target path, and
            // ImageCallback gets the ImageView.
            if(file.exists()&&file.isFile()&&file.length()>0)
            {
                ivPage.setImageBitmap(BitmapFactory.decodeFile(imagePath));
            }
            else
            {
                ImageCallback callback=new ImageCallback(me,ivPage);
                ImageLoadTask loadTask=new ImageLoadTask(callback,true);
                loadTask.executeOnExecutor(ApiRequestTask.threadPool,page.imageUrl,imagePath);
            }

            ListView lv=v.findViewById(R.id.lvTextlist);
            HbTextAdapter adapter;
            // A new adapter is made on every instantiation and replaces page.adapter. Calls made
            // through the Page, such as releasePlayers and playCurrent, therefore act on the
            // adapter from the latest binding.
            adapter=me.new HbTextAdapter(me.activity,page.segments,page);
            lv.setAdapter(adapter);
            page.adapter=adapter;
            return v;
        }
    }

    /**
     * Lists one page's lines and drives three audio sources: player for tapping a line or
     * replaying a recording, mediaPlayer for autoplay through the lines, and the recorder with its
     * countdown. selectedIndex is shared by all three and also picks the highlighted line.
     */
    public class HbTextAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        ArrayList<Page.Segment> items;
        /**
         * Used for single-line original audio and for replaying the line's recording; it is reset
         * and reused between plays.
         */
        MediaPlayer player;
        /**
         * Used only by playCurrent for line-by-line autoplay; while it is playing, tapping a line
         * plays nothing.
         */
        MediaPlayer mediaPlayer;
        int selectedIndex=-1;
        /**
         * Set only while a recording may be running, and set back to null when the recording stops
         * or is released.
         */
        AudioPlayer recorder;
        /**
         * Caps how long a recording runs; releasePlayers cancels it.
         */
        RecordCountdownTimer countDownTimer;
        public final Page page;

        public HbTextAdapter(Context context, ArrayList<Page.Segment> items, Page page) {
            super();
            this.items=items;
            this.page=page;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Each field is set to null after it is freed, so a second call does nothing and the next
         * playback creates fresh players. Segment flags such as playing and recording are left as
         * they are.
         */
        public void releasePlayers()
        {
            if(player!=null)
            {
                if(player.isPlaying())
                    player.stop();
                player.release();
                player=null;
            }
            if(mediaPlayer!=null)
            {
                if(mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer=null;
            }
            if(recorder!=null)
            {
                recorder.release();
                recorder=null;
            }
            if(countDownTimer!=null)
            {
                countDownTimer.cancel();
                countDownTimer=null;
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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // Rows are recycled: a new row looks up its views once and stores them in its tag, and
            // a reused row reads them back.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_hbtext, parent, false);
                viewHolder =new ViewHolder();
                viewHolder.title=convertView.findViewById(R.id.tv1);
                viewHolder.subtitle=convertView.findViewById(R.id.tv2);
                viewHolder.iconS1=convertView.findViewById(R.id.iv_s1);
                viewHolder.iconS2=convertView.findViewById(R.id.iv_s2);
                viewHolder.iconS4=convertView.findViewById(R.id.iv_s4);
                viewHolder.iconS5=convertView.findViewById(R.id.iv_s5);
                viewHolder.iconS6=convertView.findViewById(R.id.iv_s6);
                viewHolder.hfIcon=convertView.findViewById(R.id.hf_iv);
                viewHolder.lineLayout1=convertView.findViewById(R.id.ll1);
                viewHolder.scoreLayout=convertView.findViewById(R.id.score_ll);
                viewHolder.recordIcon=convertView.findViewById(R.id.record_iv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Page.Segment item=items.get(position);

            viewHolder.title.setText(item.text);
            viewHolder.subtitle.setText(item.translation);
            // The line at selectedIndex is drawn in the accent color, and every other line is
            // drawn black.
            viewHolder.title.setTextColor(selectedIndex==position?getResources().getColor(R.color.colorAccentDark):Color.BLACK);
            // While a line is recording, its record button shows the pause icon and the replay
            // icon is hidden. The next block shows replay again if the line already has a
            // recording.
            if (item.recording) {
                viewHolder.recordIcon.setImageResource(R.drawable.ic_pause_primary);
                viewHolder.hfIcon.setVisibility(View.GONE);
            } else {
                viewHolder.recordIcon.setImageResource(R.drawable.ic_record);
            }
            // The score row and replay icon appear only for a line that has a recording: audioPath
            // is set and recordable and recorded are both true.
            if (TextUtils.isEmpty(item.audioPath) || !item.recordable || !item.recorded) {
                viewHolder.iconS1.setVisibility(View.INVISIBLE);
                viewHolder.iconS2.setVisibility(View.INVISIBLE);
                viewHolder.iconS4.setVisibility(View.INVISIBLE);
                viewHolder.iconS5.setVisibility(View.INVISIBLE);
                viewHolder.iconS6.setVisibility(View.INVISIBLE);
                viewHolder.scoreLayout.setVisibility(View.GONE);
                viewHolder.hfIcon.setVisibility(View.GONE);
            } else {
                ImageView iv;
                // Score icons: 80 or more shows S4, S5 and S6; 60 to 79 shows S4, S5 and S1; below
                // 60 shows S4, S1 and S2. For example, a score of 72 shows S4, S5 and S1.
                viewHolder.iconS1.setVisibility(View.GONE);
                viewHolder.iconS2.setVisibility(View.GONE);
                viewHolder.iconS4.setVisibility(View.GONE);
                viewHolder.iconS5.setVisibility(View.GONE);
                viewHolder.iconS6.setVisibility(View.GONE);
                if(item.score>=80)
                {
                    viewHolder.iconS4.setVisibility(View.VISIBLE);
                    viewHolder.iconS5.setVisibility(View.VISIBLE);
                    iv=viewHolder.iconS6;
                }
                else if(item.score>=60)
                {
                    viewHolder.iconS4.setVisibility(View.VISIBLE);
                    viewHolder.iconS5.setVisibility(View.VISIBLE);
                    iv=viewHolder.iconS1;
                }
                else
                {
                    viewHolder.iconS4.setVisibility(View.VISIBLE);
                    viewHolder.iconS1.setVisibility(View.VISIBLE);
                    iv=viewHolder.iconS2;
                }
                iv.setVisibility(View.VISIBLE);
                viewHolder.scoreLayout.setVisibility(View.VISIBLE);
                viewHolder.hfIcon.setVisibility(View.VISIBLE);

                if (item.playing) {
                    viewHolder.hfIcon.setImageResource(R.drawable.ic_pause_primary);
                } else {
                    viewHolder.hfIcon.setImageResource(R.drawable.ic_play);
                }
                // A replay tap is ignored while any other line is recording or playing. The tapped
                // line itself may be busy, so tapping it again reaches togglePlay, which then
                // pauses it.
                viewHolder.hfIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean isBusy = false;
                        for (int j = 0; j < items.size(); j++) {
                            if (j != position) {
                                if (items.get(j).recording || items.get(j).playing) {
                                    isBusy = true;
                                    break;
                                }
                            }
                        }
                        if (!isBusy) {
                            selectedIndex = position;
                            if(!TextUtils.isEmpty(items.get(selectedIndex).audioPath))
                            {
                                togglePlay(HbTextAdapter.this);
                            }
                        }
                    }
                });
            }

            // Plays the tapped line's original audio on player, but only when autoplay's
            // mediaPlayer is not playing. In both cases the list is redrawn so the tapped line is
            // highlighted.
            viewHolder.lineLayout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex=position;
                    if(mediaPlayer==null||!mediaPlayer.isPlaying()) {
                        if (player == null)
                            player = new MediaPlayer();
                        else
                            player.reset();
                        try {
                            if (selectedIndex == -1)
                                selectedIndex = 0;
                            notifyDataSetChanged();
                            Page.Segment item = items.get(selectedIndex);
                            // The cached path is videoCacheDir, the book id, "_" and the audio
                            // file; book 3 with "p1_2.mp3" gives <videoCacheDir>3_p1_2.mp3.
                            // Without a cached file, the URL with the file name added as a
                            // filename parameter is played through the proxy server.
                            String audioPath = MainApp.videoCacheDir + MainApp.currentBook.bookId+"_" + item.audioFile;
                            File audioFile=new File(audioPath);
                            if(audioFile.exists()&&audioFile.length()>0)
                                player.setDataSource(audioPath);
                            else if(!TextUtils.isEmpty(item.audioUrl)&&!TextUtils.isEmpty(item.audioFile))
                            {
                                String proxyUrl=MainApp.getProxyServer().getProxyUrl(item.audioUrl+"&filename="+item.audioFile);
                                player.setDataSource(proxyUrl);
                            }
                            player.prepare();
                            player.start();
                        } catch (IOException | IllegalStateException e) {
                            // A line with no audio file or URL leaves the player without a source.
                            e.printStackTrace();
                        }
                    }
                    notifyDataSetChanged();
                }
            });
            // Uses the same busy rule as replay. Recording starts or stops only once the
            // permission request reports back to RecordPermissionCallback, which reads
            // selectedIndex at that time.
            viewHolder.recordIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isBusy = false;
                    for (int j = 0; j < items.size(); j++) {
                        if (j != position) {
                            if (items.get(j).recording || items.get(j).playing) {
                                isBusy = true;
                                break;
                            }
                        }
                    }
                    if (!isBusy) {
                        selectedIndex = position;
                        // 9 is the request code for the record-audio permission
                        getOuter().activity.requestPermissionsWithRationale(
                                9, new RecordPermissionCallback(), Manifest.permission.RECORD_AUDIO);
                    }
                }
            });
            return convertView;
        }

        public void playCurrent() {
            if(mediaPlayer==null)
                mediaPlayer=new MediaPlayer();
            else
                mediaPlayer.reset();
            try {
                if(selectedIndex==-1)
                    selectedIndex=0;
                // The list is redrawn before playback so the highlight follows the line being
                // read.
                notifyDataSetChanged();
                Page.Segment item=items.get(selectedIndex);
                String audioPath=MainApp.videoCacheDir+MainApp.currentBook.bookId+"_"+item.audioFile;
                File audioFile=new File(audioPath);
                if(audioFile.exists()&&audioFile.length()>0)
                    mediaPlayer.setDataSource(audioPath);
                else if(!TextUtils.isEmpty(item.audioUrl)&&!TextUtils.isEmpty(item.audioFile))
                {
                    String proxyUrl=MainApp.getProxyServer().getProxyUrl(item.audioUrl+"&filename="+item.audioFile);
                    mediaPlayer.setDataSource(proxyUrl);
                }
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        int iSize=items.size();
                        if(selectedIndex<iSize-1)
                        {
                            selectedIndex++;
                            playCurrent();
                        }else
                        {
                            selectedIndex = 0;
                            notifyDataSetChanged();
                        }
                    }
                });
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Holds the row's views so a recycled row skips the view lookups.
         */
        private final class ViewHolder {
            TextView title;
            TextView subtitle;
            ImageView iconS1;
            ImageView iconS5;
            ImageView iconS4;
            ImageView iconS2;
            LinearLayout lineLayout1;
            LinearLayout scoreLayout;
            ImageView hfIcon;
            ImageView recordIcon;
            ImageView iconS6;
        }
        /**
         * Ticks are ignored; only the end matters. When the timer finishes on a page that is not
         * paused, it stops the recorder and drops the reference.
         */
        private class RecordCountdownTimer extends CountDownTimer {
            private RecordCountdownTimer(long millisInFuture, long countDownInterval) {
                super(millisInFuture, countDownInterval);
            }
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                if(!page.paused)
                {
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    recorder = null;
                }
                }
            }
        }

        /**
         * Runs after the record-audio permission result. A second tap on a line that is recording
         * stops it early; otherwise both players are paused and a new recording starts for the
         * selected line.
         */
        private class RecordPermissionCallback implements BaseActivity.PermissionResultCallback {
            @Override
            public void onResult(int iReq, int[] iAry) {
                if (iReq == 9) {
                    if (iAry.length > 0 && iAry[0] == PackageManager.PERMISSION_GRANTED) {
                        if (selectedIndex < items.size()) {
                            if (player != null && player.isPlaying()) {
                                player.pause();
                            }
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                            }
                            Page.Segment item = items.get(selectedIndex);
                            // The recording flag is not cleared on this path; only the recorder is
                            // stopped and its reference dropped.
                            if (item.recording) {
                                if (recorder != null) {
                                    try {
                                        recorder.stop();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }
                                    recorder = null;
                                }
                            } else {
                                item.recording = true;
                                notifyDataSetChanged();
                                // The current time in milliseconds becomes both the file name in
                                // recordDir and the key passed to GenerateCallback.
                                long time = new Date().getTime();
                                String key = time + "";
                                String path = getOuter().recordDir + key;
                                // The limit is a two-second base plus one second per 12
                                // characters, using integer division. A 30-character line gives
                                // (30/12+2)*1000 = (2+2)*1000 = 4000 ms.
                                int maxDuration = (item.text.length() / 12 + 2) * 1000;

                                if (recorder == null) {
                                    // Uses the instance in AudioPlayer.Holder.INSTANCE instead of
                                    // constructing one.
                                    recorder = AudioPlayer.Holder.INSTANCE;
                                }
                                recorder.play(path, new GenerateCallback(HbTextAdapter.this, path, item, key));
                                // The timer starts after the recorder has been started, so the
                                // limit counts from that call.
                                countDownTimer = new RecordCountdownTimer(maxDuration, 1000);
                                countDownTimer.start();
                                recorder.setListener(null);
                            }
                        }
                    } else {
                        // Shown when the permission is refused or the result array is empty; no
                        // recording starts.
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        /**
         * Plays the selected line's own recording from audioPath on player, or pauses it if player
         * is already playing. A paused recording is not resumed: the next tap resets the player
         * and starts from the beginning.
         */
        private void togglePlay(HbTextAdapter aAdapter) {
            if (aAdapter.selectedIndex < aAdapter.items.size()) {
                final Page.Segment item = aAdapter.items.get(aAdapter.selectedIndex);
                if (aAdapter.player == null) {
                    aAdapter.player = new MediaPlayer();
                } else {
                    if (aAdapter.player.isPlaying()) {
                        aAdapter.player.pause();
                        item.playing = false;
                        aAdapter.notifyDataSetChanged();
                        return;
                    }
                    // Reset is needed before setDataSource, because the player may still hold the
                    // previous source.
                    aAdapter.player.reset();
                }
                try {
                    aAdapter.player.setDataSource(item.audioPath);
                    aAdapter.player.setOnCompletionListener(new CompletionListener(aAdapter, item));
                    item.playing = true;
                    aAdapter.notifyDataSetChanged();
                    aAdapter.player.prepare();
                    aAdapter.player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        /**
         * Lets the inner callback classes reach the fragment's activity and recordDir.
         */
        final hbMain getOuter(){ return hbMain.this;}
    };

}
