/*
 * Process-wide state held only in static fields, so every screen reads and writes the same values,
 * and they last until the process ends or code resets them. It covers the record session, game
 * progress, and the selections of the rhyme, letter and picture-book sections.
 */
package app.audio.model;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordState {
    public static int state = 0;
    public static int mode = 0;
    public static String label="";
    public static int minScore=-100;
    /**
     * pageIndex, currentId and lastIndex start at -1, while the counters around them start at 0.
     */
    public static int pageIndex=-1;
    public static int maxIndex=0;
    public static int currentId=-1;
    public static int lastIndex=-1;
    public static int totalCount=0;
    public static int currentIndex=0;
    public static int segmentCount=0;
    public static int elapsedMs=0;
    public static String title="";
    /**
     * userId, openId and statusCode are strings that start as "0", not as numbers.
     */
    public static String userId="0";
    public static String hint="";
    public static String message="";
    public static String remark="";
    public static String openId="0";
    public static String sessionId="";
    public static String errorMessage="";
    public static String statusCode="0";
    /**
     * The game in play: unit id ("0" in level mode), level (-1 for a single unit), and the level
     * mode's running counts.
     */
    public static String unitId="0";
    public static int level=-1;
    public static int attempts=0;
    public static int correct=0;
    /**
     * The lists here and below start null, so readers must check them until some code assigns a
     * list.
     */
    public static ArrayList<UnitInfo> units;
    public static ArrayList<UnitInfo> pendingUnits;
    public static ArrayList<WordItem> wordItems;
    public static ArrayList<HashMap<String, Object>> rawItems;
    // 童谣：选中的单元名、视频列表和视频
    public static String unitName = "";
    public static ArrayList<HashMap<String, Object>> videoList;
    public static int sectionPosition;
    public static String videoName = "";
    // 字母：单元的字母单词和点中的那个
    public static ArrayList<UnitInfo> letterWords;
    public static int letterWordIndex;
    // 绘本：选中的绘本ID（标题在 title）
    public static int bookKey;
}
