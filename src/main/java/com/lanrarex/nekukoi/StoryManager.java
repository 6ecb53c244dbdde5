/*
 * Holds the single story-playback state: the cast list, the current cast's timeline rows, a cursor
 * into those rows, the message at the cursor and a text history of shown lines. After
 * loadTimelines, moveNext and movePrev walk the rows and fetch each message from DataBaseAdapter
 * in the chosen language. The moveTo methods reposition the cursor by act, chapter or timeline ID.
 * The remaining queries look up chapter ranks and chapter IDs.
 */
package com.lanrarex.nekukoi;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;

import com.lanrarex.nekukoi.database.DataBaseAdapter;
import com.lanrarex.nekukoi.models.BLCast;
import com.lanrarex.nekukoi.models.BLMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StoryManager {

    /**
     * Created lazily by getInstance; every caller shares this one object.
     */
    private static StoryManager storyManager = null;

    /**
     * The context from the first getInstance call; contexts passed to later calls are ignored.
     */
    final Context mContext;

    /**
     * One map per row, read by the navigation methods under the keys id, act_no, chapter_id,
     * scene, time_line_id and choice. It is null until loadTimelines runs, which must happen
     * before any move method.
     */
    List<Map<String, Integer>> timelines = null;

    List<BLCast> casts;

    /**
     * -1 means before the first row, so the first moveNext loads row 0.
     */
    int messageIndex;

    private String historyString;
    private BLMessage currentMessage;

    private int currentCast;
    private DataBaseAdapter.Language language;

    /**
     * Nicknames of casts whose shouldOffset is set; loadCasts fills it and fetchMessage matches
     * against it.
     */
    List<String> nicknamesShouldOffsetList;

    private StoryManager(Context context){
        mContext = context;

        currentCast = BLCast.castID(BLCast.Cast.prologue);

        String systemLanguage = context.getResources().getConfiguration().locale.getLanguage();

        SharedPreferences configSettings = Util.getConfigSharedPreferences(mContext);
        // The saved language setting wins over the system locale. A value containing "zh" selects
        // zh, otherwise one containing "ja" selects ja, and anything else selects en.
        String language = configSettings.getString(Util.ConfigKey.language.toString(), systemLanguage);

        if (language.contains("zh")){
            this.language = DataBaseAdapter.Language.zh;
        }
        else if (language.contains("ja")){
            this.language = DataBaseAdapter.Language.ja;
        }
        else{
            this.language = DataBaseAdapter.Language.en;
        }

        loadCasts();

    }

    public static StoryManager getInstance(Context context){

        if (storyManager == null){
            storyManager = new StoryManager(context);
        }
        return storyManager;
    }

    /**
     * Rebuilds both the cast list and the offset list from the database on each call.
     */
    public void loadCasts(){
        DataBaseAdapter mDbHelper = new DataBaseAdapter(mContext);
        casts = mDbHelper.getCasts();

        nicknamesShouldOffsetList = new ArrayList<String>();
        for (BLCast cast : casts){
            if (cast.getShouldOffset()){
                nicknamesShouldOffsetList.add(cast.getNickname());
            }
        }
    }

    /**
     * Also resets the cursor, the history and the current message, so playback starts before the
     * first row.
     */
    public void loadTimelines(int castID){
        currentCast = castID;
        DataBaseAdapter mDbHelper = new DataBaseAdapter(mContext);
        timelines = mDbHelper.getCastMessageIDs(castID);
        reset();
    }

    public void unloadTimelines(){
        timelines = null;
        reset();
    }

    public boolean moveNext(){
        // Advances only when a row exists past the cursor; with 10 rows and the cursor at 9 it
        // returns false and changes nothing.
        if (!timelines.isEmpty() && timelines.size() > messageIndex + 1){
            messageIndex++;
            currentMessage = fetchMessage(timelines.get(messageIndex).get("id"));
            return true;
        }
        return false;
    }

    public boolean movePrev(){

        // Stops at row 0, so moving back never returns the cursor to -1.
        if (messageIndex > 0){
            messageIndex--;
            currentMessage = fetchMessage(timelines.get(messageIndex).get("id"));
            return true;
        }

        return false;
    }

    public void reset(){
        historyString = new String();
        messageIndex = -1;
        currentMessage = null;
    }

    /**
     * Builds the message from its database row in the current language. offsetUp is set when the
     * center image is shown up and its name contains any nickname from the offset list.
     */
    private BLMessage fetchMessage(int messageID){
        DataBaseAdapter mDbHelper = new DataBaseAdapter(mContext);
        BLMessage msg = new BLMessage(mDbHelper.getMessage(messageID, language));

        for (String nickname : nicknamesShouldOffsetList){
            if (!msg.getCenterImgName().isEmpty() && msg.getCenterImgUp() && msg.getCenterImgName().indexOf(nickname) != -1){
                msg.setOffsetUp(true);
                break;
            }
        }

        return msg;
    }

    public String getHistory(){ return historyString;};

    public void appendHistoryMessage(BLMessage msg){
        // Messages of type "*" add nothing. Others add the character name and the line, each only
        // when non-empty, followed by a blank line.
        if (!msg.getType().equals("*")){
            if (!msg.getCharacterName().isEmpty()){
                historyString += msg.getCharacterName() + "\n";
            }
            if (!msg.getLine().isEmpty()){
                historyString += msg.getLine() + "\n";
            }
            historyString += "\n";
        }
    }

    public void clearHistory(){ historyString = new String(); }

    public String getCastTitle(){
        return BLCast.castName(currentCast);
    }

    /**
     * Index 2 reads the values branch2_act_no and branch2_rank from the current message, jumps to
     * that act and returns the rank. A current message is required.
     */
    public int selectChoice(int index){
        String keyAct = String.format("branch%d_act_no", index);
        String keyRank = String.format("branch%d_rank", index);
        int act_no = currentMessage.getValues().getAsInteger(keyAct);
        int rank = currentMessage.getValues().getAsInteger(keyRank);
        moveToAct(act_no);
        return rank;
    }

    public void moveToAct(int actIndex){
        // Searches forward from the cursor for the act's first row, sets the cursor one before it
        // and lets moveNext load it: cursor 5 with the act first at row 9 gives 8, then 9. With no
        // match, moveNext just advances one row. Nothing happens when the current message is
        // already in that act.
        if (currentMessage.getActNo() != actIndex && !timelines.isEmpty() && timelines.size() > messageIndex){
            if (messageIndex < 0) {
                messageIndex = 0;
            }
            for (int i = messageIndex; i < timelines.size(); ++i){

                if (timelines.get(i).get("act_no") == actIndex){

                    messageIndex = i - 1;
                    break;
                }
            }
            moveNext();
        }
    }

    /**
     * Uses the same forward search as moveToAct, keyed on chapter_id, but without the check
     * against the current message.
     */
    public void moveToChapter(int chapterID){
        if (!timelines.isEmpty() && timelines.size() > messageIndex){
            if (messageIndex < 0) {
                messageIndex = 0;
            }
            for (int i = messageIndex; i < timelines.size(); ++i){
                if (timelines.get(i).get("chapter_id") == chapterID){
                    messageIndex = i - 1;
                    break;
                }
            }
            moveNext();
        }
    }

    /**
     * A timeLineID of 0 resets the cursor. Otherwise the cursor ends one row before the matching
     * time_line_id, or two rows before when that row is a choice. Each scene row reached,
     * including the match, calls moveNext from a reset cursor before messageIndex is set.
     */
    public void moveToTimeLine(int timeLineID){
        if (timeLineID != 0) {
            reset();
            for (int i =0; i < timelines.size() && !timelines.isEmpty(); ++i) {

                if (timelines.get(i).get("scene") == 1) {
                    moveNext();
                }

                // A match at row 4 leaves the cursor at 3, or at 2 when row 4 is a choice, so the
                // next moveNext loads row 4 or row 3.
                if (timelines.get(i).get("time_line_id") == timeLineID) {
                    messageIndex = i - 1;
                    if (timelines.get(i).get("choice") == 1) {
                        messageIndex -= 1;
                    }
                    break;
                }
            }
        }
        else{
            reset();
        }
    }

    /**
     * Returns the rank of the last matching row, or null when no chapter has this ID.
     */
    public String rankOfChapter(int chapterID){

        DataBaseAdapter mDbHelper = new DataBaseAdapter(mContext);
        String where = "id=" + String.valueOf(chapterID);
        List<ContentValues> valueList = mDbHelper.getChapter(where);
        if (!valueList.isEmpty()){
            return valueList.get(valueList.size() - 1).getAsString("rank");
        }
        return null;
    }

    public boolean hasNextStoryForChapter(int chapterID){

        DataBaseAdapter mDbHelper = new DataBaseAdapter(mContext);
        // True when any chapter names this one as its before_story_id.
        String where = "before_story_id=" + String.valueOf(chapterID);
        List<ContentValues> valueList = mDbHelper.getChapter(where);
        return !valueList.isEmpty();
    }

    public int nextChapterIdForChapter(int chapterID, String rank){
        DataBaseAdapter mDbHelper = new DataBaseAdapter(mContext);
        // The rank is quoted and escaped; a null rank becomes the text null. The result is the ID
        // of the last matching row, or -1 when none matches.
        String where = "before_story_id=" + String.valueOf(chapterID) + " AND rank=" + DatabaseUtils.sqlEscapeString(String.valueOf(rank));
        List<ContentValues> valueList = mDbHelper.getChapter(where);
        if (!valueList.isEmpty()){
            return valueList.get(valueList.size() - 1).getAsInteger("id");
        }
        return -1;
    }

    /**
     * Returns null when no loaded cast has the ID.
     */
    public String nicknameOfCast(int castID){
        for (BLCast cast : casts){
            if (cast.getID() == castID){
                return cast.getNickname();
            }
        }

        return null;
    }

    public int chapterIdForCast(int castID, int chapterNo, String rank) {
        DataBaseAdapter mDbHelper = new DataBaseAdapter(mContext);
        // Uses the same escaping and last-row rule as nextChapterIdForChapter, and returns -1 when
        // no chapter matches the cast, number and rank.
        String where = "cast_id=" + String.valueOf(castID) + " AND chapter_no=" + String.valueOf(chapterNo) + " AND rank=" + DatabaseUtils.sqlEscapeString(String.valueOf(rank));
        List<ContentValues> valueList = mDbHelper.getChapter(where);
        if (!valueList.isEmpty()) {
            return valueList.get(valueList.size() - 1).getAsInteger("id");
        }
        return -1;
    }

    public BLMessage getCurrentMessage(){
        return currentMessage;
    }

    public int getCast(){ return currentCast; }

    public String getHistoryString(){ return historyString; }

    public DataBaseAdapter.Language getLanguage(){ return language; }

    public void setLanguage(DataBaseAdapter.Language language){ this.language = language;  }
}
