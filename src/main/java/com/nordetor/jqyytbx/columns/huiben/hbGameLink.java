/*
 * Runs a word-matching game. startGame deals each chosen word as two shuffled tiles, one showing
 * the word and one its meaning, laid out in rows of four. TileTouchListener resolves taps against
 * the shared selectedTile: a matching pair plays a bomb animation and disappears, and a mismatch
 * flashes a wrong state before resetting. updateTile turns each tile's numeric state into its
 * look. The first touch of a round starts a timer that keeps the time and accuracy labels current,
 * and clearing every pair opens a result dialog whose listener starts a new round or leaves.
 * onViewCreated must bind the views and load the bomb frames before its call to startGame, because
 * startGame and updateTile depend on them.
 */
package com.nordetor.jqyytbx.columns.huiben;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import app.util.audio.files.AudioFiles;
import common.app.base.dialog.result.GameResultDialog;
import app.audio.model.RecordState;
import app.audio.model.WordItem;
import base.net.api.task.BaseFragment;
import common.app.base.support.FrameAnimation;
import common.app.base.support.ColorPalette;

import com.nordetor.jqyytbx.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class hbGameLink
  extends BaseFragment
{ public int correctCount;
  /**
   * Milliseconds since the first touch of the round, written by the timer's onTick; 0 makes
   * updateStats show "--" for the time.
   */
  public long elapsedMillis;
  /**
   * bombFrames holds the six animation frames that onViewCreated loads once and that every matched
   * tile reuses.
   */
  public TextView rateView; public ArrayList<Drawable> bombFrames; public LinearLayout gameLayout;
  /**
   * selectedTile is the first tile of a pending pair, or null when no tile is waiting; timer stays
   * null until the first touch of a round.
   */
  public Tile selectedTile; public CountDownTimer timer; public TextView timesView; public LinearLayout linkItemLayout;
  /**
   * attemptCount counts every comparison of two different tiles, right or wrong; pairCount is the
   * number of pairs dealt, and the round ends when correctCount reaches it.
   */
  public int attemptCount; public int pairCount;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.currentDestination = "HBGameLink";
    return inflater.inflate(R.layout.fragment_gamelink, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    this.destroyed = true;
    // The timer is cancelled so its onTick stops writing to the labels after the fragment is gone.
    if (this.timer != null) {
      this.timer.cancel();
      this.timer = null;
    } 
    System.gc();
  }
  
  /**
   * The tile is read from the view's tag and its text from the layout's first child. States are 0
   * idle, 1 pressed, 2 selected, 3 matched and exploding, 4 wrong, and 5 removed; states 3 and 4
   * move on to 5 and 0 by themselves and call this method again.
   */
  public final void updateTile(View view) {
    final Tile tile = (Tile)view.getTag();
    final LinearLayout tileLayout = (LinearLayout)view;
    TextView tv = (TextView)tileLayout.getChildAt(0);
    tv.setText(tile.showWord ? tile.wordText : tile.meaningText);
    int state = tile.state;
    if (state == 0) {
      tv.setBackgroundResource(R.drawable.shape_gameitem_default);
    }
    else if (state == 1) {
      tv.setBackgroundResource(R.drawable.shape_gameitem_press);
    }
    else if (state == 2) {
      tv.setBackgroundResource(R.drawable.shape_gameitem_select);
    }
    else if (state == 3) {
      tv.setText("");
      // matched tile plays the bomb animation, then disappears
      if (tile.flipAnimation == null)
      {
        tile.flipAnimation = new FrameAnimation(new FrameAnimation.AnimationListener()
          {
            @Override
            public void onAnimationEnd() {
              tile.flipAnimation = null;
              tile.state = 5;
              hbGameLink.this.updateTile(tileLayout);
            }

            @Override
            public void onAnimationStart() {}
          });
        for (Drawable drawable : this.bombFrames) {
          tile.flipAnimation.addFrame(drawable, 80);
        } 
        tile.flipAnimation.setDuration(this.bombFrames.size() * 80);
        tv.setBackground(tile.flipAnimation);
        tile.flipAnimation.start();
      }
    }
    else if (state == 4) {
      tv.setBackgroundResource(R.drawable.shape_gameitem_wrong);
      // wrongPending keeps repeated calls from stacking resets, so exactly one reset runs 500 ms
      // after the tile turns wrong. While it is wrong, a touch cannot change it, because
      // ACTION_DOWN only acts on states 0 and 2.
      if (!tile.wrongPending) {
        // show the wrong state briefly, then reset the tile
        tile.wrongPending = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
            {
              @Override
              public void run() {
                tile.state = 0;
                tile.wrongPending = false;
                hbGameLink.this.updateTile(tileLayout);
              }
            },  500L);
      } 
    
    } else if (state == 5) {
      tv.setText("");
      tv.setBackground(null);
      tv.setBackgroundResource(R.drawable.shape_gameitem_disapear);
      
      // The tag and back-link are cleared only after the touch listener has been removed at match
      // time, so no touch can read the null tag.
      view.setTag(null);
      tile.tileView = null;
    } 
  }

  
  /**
   * Clears the previous round: the old timer is cancelled, but a new one starts only on the first
   * touch, so time counts from play and not from dealing. The tile count depends on the word list:
   * more than 24 words give 12 pairs, more than 20 give 10, more than 16 give 8, and otherwise 6.
   * For example, 18 words give 8 pairs, 16 tiles and four full rows. With fewer words than that,
   * every word is used.
   */
  @SuppressLint({"ClickableViewAccessibility"})
  public void startGame() {
    if (this.timer != null) {
      
      this.timer.cancel();
      this.timer = null;
    } 
    System.gc();
    this.linkItemLayout.removeAllViews();
    this.selectedTile = null;

    ArrayList<Tile> list = new ArrayList<Tile>();
    Random random = new Random();
    int[] backgrounds = ColorPalette.colors;
    int randIndex = random.nextInt(backgrounds.length);
    this.gameLayout.setBackgroundResource(backgrounds[randIndex]);

    this.elapsedMillis = 0L;
    this.attemptCount = 0;
    this.correctCount = 0;
    this.pairCount = 0;
    updateStats();
    
    // A copy is shuffled, so the word list and hbWordRead keep their order.
    ArrayList<WordItem> wordItems = new ArrayList<>(RecordState.wordItems);

    int pairSize = 6;
    int wordCount = wordItems.size();
    if (wordCount > 24) {
      pairSize = 12;
    } else if (wordCount > 20) {
      pairSize = 10;
    } else if (wordCount > 16) {
      pairSize = 8;
    }
    Collections.shuffle(wordItems);

    for (int i=0; i<wordItems.size()&&i<pairSize; i++) {
      WordItem item = wordItems.get(i);
      Tile word = new Tile();
      word.wordText = item.word;
      word.meaningText = item.meaning;
      word.state = 0;
      word.showWord = true;
      list.add(word);

      Tile meaning = new Tile();
      meaning.wordText = item.word;
      meaning.meaningText = item.meaning;
      meaning.state = 0;
      meaning.showWord = false;
      list.add(meaning);

      // pairCount counts pairs actually dealt, which is fewer than pairSize when the list is
      // short, so the win check still fires.
      pairCount++;
    }
    // Both tiles of one word are in the list together, so this shuffle is what scatters a word
    // away from its meaning.
    Collections.shuffle(list);

    TileTouchListener listener = new TileTouchListener();
    int margins = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
    LinearLayout rowLayout = null;
    int boxIndex = 0;
    while (boxIndex < list.size()) {
      Tile tile = list.get(boxIndex);
      // A new row starts at every fourth tile. Each tile gets width 0 and weight 1, so the tiles
      // in a row share its width equally.
      if (boxIndex % 4 == 0) {
        rowLayout = new LinearLayout(this.activity);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.linkItemLayout.addView(rowLayout);
      } 
      LinearLayout tileLayout = new LinearLayout(this.activity);
      tileLayout.setOrientation(LinearLayout.HORIZONTAL);
      LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
      lps.setMargins(margins, margins, margins, margins);
      lps.gravity = Gravity.CENTER;
      tileLayout.setGravity(Gravity.CENTER);
      tileLayout.setPadding(margins, margins, margins, margins);
      tileLayout.setLayoutParams(lps);
      TextView textView = new TextView(this.activity);
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
          getResources().getDimensionPixelSize(R.dimen.App_size_dp80),
          getResources().getDimensionPixelSize(R.dimen.App_size_dp80));
      layoutParams.gravity = Gravity.CENTER;
      textView.setGravity(Gravity.CENTER);
      textView.setBackgroundResource(R.drawable.shape_gameitem_default);
      textView.setTextColor(Color.WHITE);
      textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
      textView.setLayoutParams(layoutParams);
      tileLayout.addView(textView);
      rowLayout.addView(tileLayout);
      // The tag and tileView link the view and its Tile both ways, so the touch listener can find
      // the data and can later restyle the other tile of a pair.
      tileLayout.setTag(tile);
      tile.tileView = tileLayout;
      tileLayout.setOnTouchListener(listener);
      updateTile(tileLayout);
      boxIndex++;
    } 
    // rowLayout is still null only when no tiles were dealt, for example with an empty word list.
    // The board then stays empty and the timer never starts.
    if (rowLayout == null) {
      return;
    }
    // fill the last row with spacers
    int spacerCount = 4 - rowLayout.getChildCount();
    for (int k = 0; k < spacerCount; k++) {
      Space space = new Space(this.activity);
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
      layoutParams.setMargins(margins, margins, margins, margins);
      space.setLayoutParams(layoutParams);
      rowLayout.addView(space);
    } 
  }

  
  /**
   * Accuracy is correctCount divided by attemptCount in "0.00%" form, so 3 right of 4 shows
   * 75.00%. Time splits elapsedMillis into minutes and the remaining seconds with three decimals,
   * so 75500 ms shows 1:15.500. Each label shows "--" while its count is 0.
   */
  public final void updateStats() {
    String accuracy, times;
    if (this.attemptCount == 0) {
      
      accuracy = "正确率  --";
    } 
    else {
      int correct = this.correctCount;
      DecimalFormat decimalFormat = new DecimalFormat("0.00%");
      double ratio = (correct * 1.0) / this.attemptCount;
      String numStr = decimalFormat.format(ratio);
      accuracy = AudioFiles.newBuilder("正确率  ").append(numStr).toString();
    } 
    this.rateView.setText(accuracy);
    if (this.elapsedMillis == 0L) {
      times = "用时  --";
    } else {
      long minutes, millis;
      minutes = this.elapsedMillis / 60000L;
      millis = this.elapsedMillis % 60000L;
      DecimalFormat decimalFormat = new DecimalFormat("00.000");
      double seconds = (millis * 1.0) / 1000.0;
      times = "用时  " + minutes + ":" + decimalFormat.format(seconds);
    } 
    this.timesView.setText(times);
  }
  
  @Override
  public void onViewCreated(View rootView, Bundle savedInstanceState) {
    super.onViewCreated(rootView, savedInstanceState);
    this.activity.setTitles(RecordState.title, "绘本单词游戏");
    this.gameLayout = (LinearLayout)this.rootView.findViewById(R.id.llGameLink);
    this.linkItemLayout = (LinearLayout)this.rootView.findViewById(R.id.llLinkItem);
    this.timesView = (TextView)this.rootView.findViewById(R.id.tvTimes);
    this.rateView = (TextView)this.rootView.findViewById(R.id.tvRate);
    // These frames are loaded once per view and shared by every tile's FrameAnimation in later
    // rounds.
    this.bombFrames = new ArrayList<>();
    this.bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_1));
    this.bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_2));
    this.bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_3));
    this.bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_4));
    this.bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_5));
    this.bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_6));
    this.rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v) {
            
            hbGameLink.this.activity.playClickSound();
            hbGameLink.this.activity.navController.navigate(R.id.id_huibenwordlist, null, null);
          }
        });
    
    startGame();
  }

  
  /**
   * ACTION_DOWN only marks the tile as pressed, and the release decides the outcome: a first
   * selection, a deselection, a match or a mismatch.
   */
  public class TileTouchListener
    implements View.OnTouchListener
  {
    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouch(View v, MotionEvent event) {
      View view = v;
      Tile tile = (Tile)view.getTag();

      ViewGroup vg = (ViewGroup)view;
      View child = vg.getChildAt(0);
      TextView textView = (TextView)child;

      // DOWN always returns true, even for a tile it ignores, so the view keeps receiving the
      // gesture's later events.
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        int state = tile.state;
        if(state == 0 || state == 2)
        {
        
        if (hbGameLink.this.timer == null) {
          // counts down from one day; elapsed time is the difference
          long base = 86400000L;
          // The timer counts down from one day in 77 ms ticks, and elapsed time is read as the
          // difference from that start.
          hbGameLink.this.timer = new CountDownTimer(base, 77L) {
              @Override
              public void onTick(long millisUntilFinished) {
                long elapsed;
                // Ticks that arrive while the activity is finishing skip the label update.
                if (!hbGameLink.this.activity.isFinishing()) {
                  // elapsed is the time since the first touch, e.g. 86399000 left gives 1000 ms.
                  elapsed = base - millisUntilFinished;
                  hbGameLink.this.elapsedMillis = elapsed;
                  // Any elapsed value outside 1 ms to one day is stored as 0, which updateStats
                  // shows as "--".
                  if ((hbGameLink.this.elapsedMillis > 0L)&&( hbGameLink.this.elapsedMillis <= base) == false) {
                    hbGameLink.this.elapsedMillis = 0L;
                  }
                  hbGameLink.this.updateStats();
                }
              }

              @Override
              public void onFinish() {
              }
            };
          hbGameLink.this.timer.start();
        } 
          tile.wrongPending = false;

          tile.state = 1;
          textView.setBackgroundResource(R.drawable.shape_gameitem_press);
        }
          return true;
      }
      
      if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
        // Only a tile that its own DOWN set to state 1 goes on. ACTION_CANCEL is treated like a
        // release, so a cancelled press still selects or compares the tile.
        if (tile.state != 1) {
          return false;
        }

        if(hbGameLink.this.selectedTile == null){
          tile.state = 2;
          hbGameLink.this.selectedTile = tile;
          hbGameLink.this.updateTile(view);
          return true;
        }
        Tile temp = hbGameLink.this.selectedTile;
        // Tapping the selected tile again puts it back to idle, and no attempt is counted.
        if(temp == tile)
        {
          tile.state = 0;
          hbGameLink.this.selectedTile = null;
          hbGameLink.this.updateTile(view);
          return true;
        }

        // Both the word and the meaning must be equal, so a word tile matches its own meaning
        // tile, or any tile dealt from an identical word entry.
        if(temp.wordText.equals(tile.wordText) && hbGameLink.this.selectedTile.meaningText.equals(tile.meaningText))
        {
          hbGameLink.this.attemptCount++;
          hbGameLink.this.correctCount++;
          Tile selected = hbGameLink.this.selectedTile;

          selected.state = 3;
          hbGameLink.this.updateTile(selected.tileView);
          // Removing the listeners from both tiles means matched tiles take no further touches
          // while they explode and after they vanish.
          hbGameLink.this.selectedTile.tileView.setOnTouchListener(null);
          
          tile.state = 3;

          hbGameLink.this.updateTile(view);
          view.setOnTouchListener(null);
          hbGameLink.this.selectedTile = null;
          hbGameLink.this.updateStats();

          // The timer is cancelled before the labels are read, so the dialog shows the final time
          // and accuracy.
          if (hbGameLink.this.correctCount >= hbGameLink.this.pairCount) {
            hbGameLink.this.activity.playSuccessSound();

            if (hbGameLink.this.timer != null) {
              hbGameLink.this.timer.cancel();
              hbGameLink.this.timer = null;
            }

            String times = hbGameLink.this.timesView.getText().toString();
            String rate = hbGameLink.this.rateView.getText().toString();

            new GameResultDialog(hbGameLink.this.activity, times, rate, 1, new ResultListener()).show();
          } 
          else {
            hbGameLink.this.activity.playRightSound();
          } 
          return true;
        } 

        // A mismatch counts as an attempt and turns both tiles wrong; updateTile then resets each
        // one to idle after 500 ms.
        hbGameLink.this.attemptCount++;
        temp = hbGameLink.this.selectedTile;
        temp.state = 4;
        hbGameLink.this.updateTile(temp.tileView);

        tile.state = 4;

        hbGameLink.this.updateTile(view);
        hbGameLink.this.selectedTile = null;
        hbGameLink.this.updateStats();
        hbGameLink.this.activity.playWrongSound();
        return true;
      } 
      return false;
    }
  }


  /**
   * The result dialog's way on: again and next start a new round, back returns to the word list.
   */
  public class ResultListener
    implements GameResultDialog.Listener
  {
    @Override
    public void onAgain() {
      hbGameLink.this.activity.playClickSound();
      hbGameLink.this.startGame();
    }

    @Override
    public void onNext() {
      hbGameLink.this.activity.playClickSound();
      // This starts a new shuffle of the same word list, just as onAgain does.
      hbGameLink.this.startGame();
    }

    @Override
    public void onBack() {
      hbGameLink.this.activity.playClickSound();
      hbGameLink.this.activity.navController.navigate(R.id.id_huibenwordlist, null, null);
    }
  }

  /**
   * Both tiles of a pair carry the word and the meaning, and showWord only chooses which text is
   * shown; matching compares both fields.
   */
  public static class Tile
  {
    public boolean showWord;
    public String wordText;
    public String meaningText;
    /**
     * Uses the state codes 0 to 5 that updateTile interprets.
     */
    public int state;
    /**
     * tileView is null once the tile has disappeared.
     */
    public LinearLayout tileView;
    public boolean wrongPending;
    /**
     * flipAnimation is non-null only while the bomb animation is running, and onAnimationEnd
     * resets it to null.
     */
    public FrameAnimation flipAnimation;

    public Tile() {
      this.wrongPending = false;
      this.flipAnimation = null;
    }
  }

  public static final int DEFAULT_INDEX = 0;
}
