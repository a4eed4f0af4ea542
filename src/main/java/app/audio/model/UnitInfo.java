/*
 * Catch-all record for one unit and its items: descriptive strings, ordering and score numbers,
 * neighbour ids, links, game rate data, letter-word media, and nested lists of audios and words.
 * Most strings start empty so they can be shown or joined without null checks, while subtitle,
 * description, summary and coverPath start null.
 */
package app.audio.model;

import java.util.ArrayList;

public class UnitInfo {
    public int index = 0;
    public String code = "";
    public String tag = "";
    public String title = "";
    public String subtitle;
    public String description;
    public String summary;
    public String remark = "";
    public String extra = "";
    public String source = "";
    public String target = "";
    public String memo = "";
    public String coverPath;
    public String author = "";
    public String editor = "";
    public String owner = "";

    public String genre = "";
    public String category = "";
    public String level = "";
    public String grade = "";
    public String subject = "";
    public String version = "";
    public String language = "";
    public String locale = "";
    public String region = "";

    public String icon = "";
    public String thumb = "";
    public String hash = "";

    public int sequence = 0;
    /**
     * rank, score and maxRank start at -1, as do endId, lastId, nextId and prevId, while the other
     * counters start at 0.
     */
    public int rank = -1;
    public int score = -1;
    public int progress = 0;
    public int count = 0;
    public int position = 0;
    public int flag = 0;

    public int endId = -1;
    public int lastId = -1;
    public int nextId = -1;
    public int prevId = -1;

    public String token = "";
    public String path = "";
    public String url = "";

    public String time = "";
    // game units: rate text and unit id
    public String rate = "";
    /**
     * unitId, id and type have no initializer, so they start at 0, not -1.
     */
    public int unitId;
    public String date = "";

    public int maxRank = -1;

    // letter words (LetterMain); audioFile/audioUrl is the stroke video of a one-letter item of type 0
    public int id;
    public int type;
    public String word = "";
    public String meaning = "";
    public String phonetic = "";
    public String audio0File = "";
    public String audio1File = "";
    public String audioFile = "";
    public String audioUrl = "";
    public String imageFile = "";
    public String imageUrl = "";
    public String video1File = "";
    public String videoUrl = "";

    /**
     * audios and words start null; readers must check them or assign a list first.
     */
    public ArrayList<AudioInfo> audios;
    public ArrayList<WordItem> words;
}
