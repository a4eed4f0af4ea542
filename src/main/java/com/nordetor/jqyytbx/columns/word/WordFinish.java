/*
 * Shows the end-of-unit summary for word study, using the unit taken from MainApp when the
 * fragment is constructed: its title, right rate, wrong count and three skill scores.
 * onViewCreated binds the views, picks a pass or fail animation and wires the back, menu and
 * navigation buttons. It then starts a ScoreTimer whose ticks reveal one star step at a time
 * through the applyStars methods, with sound, and whose onFinish reapplies every step silently.
 * Navigation can jump to a chosen word, unit selection or home, or advance MainApp's current unit,
 * unless the next unit's userType blocks that and an ad is shown instead.
 */
package com.nordetor.jqyytbx.columns.word;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.core.common.AdLauncher;
import base.net.api.task.BaseFragment;
import app.audio.model.WordItem;

import com.nordetor.jqyytbx.R;
import com.nordetor.jqyytbx.application.MainApp;
import com.nordetor.jqyytbx.userdata.BookInfo;
import com.nordetor.jqyytbx.utilitis.GifView;

import java.util.ArrayList;

public class WordFinish extends BaseFragment {

    /**
     * Read from MainApp.currentBook once and kept final, so when the next-unit button later
     * changes the book's current unit, this fragment's scores and word list do not change.
     */
    public final BookInfo.UnitInfo unitInfo;
    public final ArrayList<WordItem> wordList;

    /**
     * Tick counter for ScoreTimer, reset to 0 before each start so that the first tick maps to the
     * 30-point step.
     */
    public int mNum;
    public ScoreTimer scoreTimer;
    public Button preButton;
    public Button nextButton;

    /**
     * Stars come in four rows of five (read, use, write, total); star N in every row belongs to
     * the Nth threshold step in the applyStars methods.
     */
    public ImageView readStar1;
    public ImageView readStar2;
    public ImageView readStar3;
    public ImageView readStar4;
    public ImageView readStar5;
    public ImageView useStar1;
    public ImageView useStar2;
    public ImageView useStar3;
    public ImageView useStar4;
    public ImageView useStar5;
    public ImageView writeStar1;
    public ImageView writeStar2;
    public ImageView writeStar3;
    public ImageView writeStar4;
    public ImageView writeStar5;
    public ImageView totalStar1;
    public ImageView totalStar2;
    public ImageView totalStar3;
    public ImageView totalStar4;
    public ImageView totalStar5;

    public WordFinish() {
        super();
        unitInfo = MainApp.currentBook.currentUnit;
        wordList = unitInfo.m_wordlist;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        currentDestination = "WordFinish";
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_wordfinish, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(unitInfo.unitname, "单词学习结束");

        // Wraps the study position back to the first word when it is at or past the end, so study
        // resumed from this unit starts at a valid index.
        if (unitInfo.StudyingIndex >= wordList.size()) {
            unitInfo.StudyingIndex = 0;
        }

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        TextView tvWord = rootView.findViewById(R.id.tvWorden);
        preButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        TextView tvRightrate = rootView.findViewById(R.id.tvRightrate);
        TextView tvWrong = rootView.findViewById(R.id.tvWrongCount);

        readStar1 = rootView.findViewById(R.id.ivRead1);
        readStar2 = rootView.findViewById(R.id.ivRead2);
        readStar3 = rootView.findViewById(R.id.ivRead3);
        readStar4 = rootView.findViewById(R.id.ivRead4);
        readStar5 = rootView.findViewById(R.id.ivRead5);

        writeStar1 = rootView.findViewById(R.id.ivWrite1);
        writeStar2 = rootView.findViewById(R.id.ivWrite2);
        writeStar3 = rootView.findViewById(R.id.ivWrite3);
        writeStar4 = rootView.findViewById(R.id.ivWrite4);
        writeStar5 = rootView.findViewById(R.id.ivWrite5);

        useStar1 = rootView.findViewById(R.id.ivUse1);
        useStar2 = rootView.findViewById(R.id.ivUse2);
        useStar3 = rootView.findViewById(R.id.ivUse3);
        useStar4 = rootView.findViewById(R.id.ivUse4);
        useStar5 = rootView.findViewById(R.id.ivUse5);

        totalStar1 = rootView.findViewById(R.id.ivTotal1);
        totalStar2 = rootView.findViewById(R.id.ivTotal2);
        totalStar3 = rootView.findViewById(R.id.ivTotal3);
        totalStar4 = rootView.findViewById(R.id.ivTotal4);
        totalStar5 = rootView.findViewById(R.id.ivTotal5);

        GifView gifView = rootView.findViewById(R.id.ivPass);
        // The pass animation needs a combined score above 180, the same bar the third total star
        // uses; for example 70 + 55 + 60 = 185 passes, while 60 + 60 + 60 = 180 fails.
        if ((unitInfo.readscore + unitInfo.writescore + unitInfo.usescore) > 180)
            gifView.setMovieResource(R.drawable.animate_pass);
        else gifView.setMovieResource(R.drawable.animate_fail);

        View ivBack = rootView.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(v -> {
            activity.playClickSound();
            int unitId = unitInfo._id;
            // A unit id of -100 sends the back button to the word book destination; every other
            // unit goes back to the word list.
            int id = unitId == -100 ? R.id.id_wordbook : R.id.id_wordlist;
            activity.navController.navigate(id, null, null);
        });
        View ivMenu = rootView.findViewById(R.id.ivMenu);
        ivMenu.setOnClickListener(new MenuClickListener());

        tvTitle.setText(unitInfo.unittitle);
        tvWord.setText("恭喜完成本单元！");
        tvRightrate.setText(unitInfo.wordrightrate);
        tvWrong.setText(String.valueOf(unitInfo.wordwrongcount));

        // The next-unit label is used only when a later unit exists in the book's list; otherwise
        // the button keeps the layout's visibility and gets the home-return label.
        if (MainApp.currentBook.unitList != null &&
            MainApp.currentBook.currentUnitIndex < MainApp.currentBook.unitList.size() - 1) {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText("下一单元");
        } else {
            nextButton.setText("返回首页");
        }
        preButton.setVisibility(View.VISIBLE);
        preButton.setText("选择单元");

        NavClickListener navClickListener = new NavClickListener();
        preButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        mNum = 0;
        // About 4.2 s in 800 ms steps gives roughly five ticks, one per star step, before onFinish
        // runs.
        scoreTimer = new ScoreTimer(4200, 800);
        scoreTimer.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        // Stops pending ticks once the views this timer writes to are gone.
        if (scoreTimer != null) scoreTimer.cancel();
    }

    public class NavClickListener implements View.OnClickListener {

        public void onClick(View v) {
            int destinationId = R.id.id_home;
            // With the label set in onViewCreated, the previous button opens unit selection; only
            // a home-return label would send it home.
            if (v == preButton) {
                activity.playClickSound();
                if (!preButton.getText().equals("返回首页")) destinationId = R.id.id_wordunit;
            } else if (v == nextButton) {
                // The bounds check is repeated here because get(currentUnitIndex + 1) would throw
                // on the last unit or a null list.
                if (nextButton.getText().equals("下一单元")) {
                    if (MainApp.currentBook.unitList == null ||
                        MainApp.currentBook.currentUnitIndex >= MainApp.currentBook.unitList.size() - 1)
                        return;

                    BookInfo.UnitInfo nextUnit = MainApp.currentBook.unitList.get(MainApp.currentBook.currentUnitIndex + 1);
                    if (nextUnit == null) return;
                    // A next unit with userType of zero or below is not opened: an ad is launched
                    // and the current unit stays selected.
                    if (nextUnit.userType <= 0) {
                        new AdLauncher(activity).show();
                        return;
                    }
                    activity.playClickSound();
                    // Index and current unit are advanced together, so later screens read the new
                    // unit from MainApp.currentBook.
                    MainApp.currentBook.currentUnitIndex++;
                    MainApp.currentBook.currentUnit = nextUnit;
                    destinationId = R.id.id_wordlist;
                } else if (!nextButton.getText().equals("返回首页")) return;
            } else return;
            activity.navController.navigate(destinationId, null, null);
        }
    }

    public class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (wordList == null) return;
            activity.playClickSound();

            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();
            // Item ids are 1-based because i is incremented before add, while the order argument i
            // - 1 stays 0-based, so the words appear in list order.
            int size = wordList.size(), i = 0;
            while (i < size) {
                WordItem wordInfo = wordList.get(i++);
                menu.add(0, i, i - 1, wordInfo.word);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    // Subtracting 1 turns the 1-based item id back into the word's list index; for
                    // example the third word has id 3 and sets StudyingIndex to 2.
                    unitInfo.StudyingIndex = item.getItemId() - 1;
                    activity.navController.navigate(R.id.id_wordmain, null, null);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Sets the first star of each row when that skill's score exceeds 30, and the first total star
     * when the three scores sum above 90, three times the per-skill bar; for example read 40,
     * write 25, use 35 lights read and use but not write, and 100 > 90 lights total. Stars not
     * earned keep the image level the layout gave them.
     */
    public static void applyStars30(WordFinish fragment, boolean playAnim) {
        if (fragment.unitInfo.readscore > 30) {
            fragment.readStar1.setImageLevel(1);
        }
        if (fragment.unitInfo.writescore > 30) {
            fragment.writeStar1.setImageLevel(1);
        }
        if (fragment.unitInfo.usescore > 30) {
            fragment.useStar1.setImageLevel(1);
        }
        if ((fragment.unitInfo.readscore  + fragment.unitInfo.writescore + fragment.unitInfo.usescore) > 90) {
            fragment.totalStar1.setImageLevel(1);
        }
        // The success sound depends on the three single skills only; a total star earned without
        // any skill star plays nothing.
        if (playAnim && (fragment.unitInfo.readscore > 30 || fragment.unitInfo.writescore > 30 || fragment.unitInfo.usescore > 30)) {
            fragment.activity.playSuccessSound();
        }
    }

    /**
     * Second step: a skill needs more than 50, and the total more than 150.
     */
    public static void applyStars50(WordFinish fragment, boolean playAnim) {
        if (fragment.unitInfo.readscore > 50) {
            fragment.readStar2.setImageLevel(1);
        }
        if (fragment.unitInfo.writescore > 50) {
            fragment.writeStar2.setImageLevel(1);
        }
        if (fragment.unitInfo.usescore > 50) {
            fragment.useStar2.setImageLevel(1);
        }
        if ((fragment.unitInfo.readscore  + fragment.unitInfo.writescore + fragment.unitInfo.usescore) > 150) {
            fragment.totalStar2.setImageLevel(1);
        }
        if (playAnim && (fragment.unitInfo.readscore > 50 || fragment.unitInfo.writescore > 50 || fragment.unitInfo.usescore > 50)) {
            fragment.activity.playSuccessSound();
        }
    }

    /**
     * Third step: a skill needs more than 60, and the total more than 180.
     */
    public static void applyStars60(WordFinish fragment, boolean playAnim) {
        if (fragment.unitInfo.readscore > 60) {
            fragment.readStar3.setImageLevel(1);
        }
        if (fragment.unitInfo.writescore > 60) {
            fragment.writeStar3.setImageLevel(1);
        }
        if (fragment.unitInfo.usescore > 60) {
            fragment.useStar3.setImageLevel(1);
        }
        if ((fragment.unitInfo.readscore  + fragment.unitInfo.writescore + fragment.unitInfo.usescore) > 180) {
            fragment.totalStar3.setImageLevel(1);
        }
        if (playAnim && (fragment.unitInfo.readscore > 60 || fragment.unitInfo.writescore > 60 || fragment.unitInfo.usescore > 60)) {
            fragment.activity.playSuccessSound();
        }
    }

    /**
     * Fourth step: a skill needs more than 80, and the total more than 240.
     */
    public static void applyStars80(WordFinish fragment, boolean playAnim) {
        if (fragment.unitInfo.readscore > 80) {
            fragment.readStar4.setImageLevel(1);
        }
        if (fragment.unitInfo.writescore > 80) {
            fragment.writeStar4.setImageLevel(1);
        }
        if (fragment.unitInfo.usescore > 80) {
            fragment.useStar4.setImageLevel(1);
        }
        if ((fragment.unitInfo.readscore  + fragment.unitInfo.writescore + fragment.unitInfo.usescore) > 240) {
            fragment.totalStar4.setImageLevel(1);
        }
        if (playAnim && (fragment.unitInfo.readscore > 80 || fragment.unitInfo.writescore > 80 || fragment.unitInfo.usescore > 80)) {
            fragment.activity.playSuccessSound();
        }
    }

    /**
     * Fifth step: a skill needs more than 90, and the total more than 270.
     */
    public static void applyStars90(WordFinish fragment, boolean playAnim) {
        if (fragment.unitInfo.readscore > 90) {
            fragment.readStar5.setImageLevel(1);
        }
        if (fragment.unitInfo.writescore > 90) {
            fragment.writeStar5.setImageLevel(1);
        }
        if (fragment.unitInfo.usescore > 90) {
            fragment.useStar5.setImageLevel(1);
        }
        if ((fragment.unitInfo.readscore  + fragment.unitInfo.writescore + fragment.unitInfo.usescore) > 270) {
            fragment.totalStar5.setImageLevel(1);
        }
        if (playAnim && (fragment.unitInfo.readscore > 90 || fragment.unitInfo.writescore > 90 || fragment.unitInfo.usescore > 90)) {
            fragment.activity.playSuccessSound();
        }
    }

    /**
     * Drives the star reveal: each tick applies one threshold step in order with sound, and the
     * finish pass applies all of them without sound.
     */
    public class ScoreTimer extends CountDownTimer {

        public ScoreTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks are skipped while the activity is finishing or before the first star of each
            // row has been bound.
            if (activity.isFinishing()) return;
            if (readStar1 == null || writeStar1 == null || useStar1 == null || totalStar1 == null) return;

            // The counter advances before the switch, so ticks 1 to 5 map to the 30, 50, 60, 80
            // and 90 steps, and any later tick matches no case.
            mNum ++;
            switch (mNum) {
                case 1:
                    applyStars30(WordFinish.this, true);
                    break;
                case 2:
                    applyStars50(WordFinish.this, true);
                    break;
                case 3:
                    applyStars60(WordFinish.this, true);
                    break;
                case 4:
                    applyStars80(WordFinish.this, true);
                    break;
                case 5:
                    applyStars90(WordFinish.this, true);
                    break;
            }
        }

        @Override
        public void onFinish() {
            // Nothing is applied when the view is destroyed.
            if (destroyed) return;
            if (activity.isFinishing()) return;
            if (readStar1 == null || writeStar1 == null || useStar1 == null || totalStar1 == null) return;

            // All five steps are reapplied in order, so any star whose tick was skipped by the
            // guards in onTick is still set; stars already set are simply set again.
            applyStars30(WordFinish.this, false);
            applyStars50(WordFinish.this, false);
            applyStars60(WordFinish.this, false);
            applyStars80(WordFinish.this, false);
            applyStars90(WordFinish.this, false);
        }
    }
}
