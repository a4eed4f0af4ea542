/*
 * Plain mutable holder for one answer record (question, user and correct answers, explanation,
 * hint, analysis, score) plus the fields a single dialogue line carries: text, translation, audio
 * name, time span, role folder, image and stars.
 */
package app.audio.model;

public class AnswerInfo {
    public int order;
    public String question;
    public String answer;
    public String userAnswer;
    public String correctAnswer;
    public String explanation;
    public String hint;
    public String analysis;
    public int score;
    // one dialogue line of the getdialog reply (JalvoniaMain)
    public int id;
    public String inputText;
    public String cnText;
    public String audioName;
    public String startTime;
    public String endTime;
    public String roleDirName;
    public String imageFile;
    public int starCount;
}
