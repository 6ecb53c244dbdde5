/*
 * Holds one story's position: chapter, act, time-line line, scene title, the acts visited and the
 * points earned. encodeSaveDatas writes it as one JSON object and decodeSaveDatas reads that
 * object back, returning null for null or malformed text. reset clears the progress but keeps
 * identifier and castID, which are fixed at construction.
 */
package com.lanrarex.nekukoi.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One story's progress, stored by BLUserState as the JSON text of encodeSaveDatas.
 */
public class BLSaveData {

    private final String identifier;
    private final int castID;
    private int chapterNo;
    private int actNo;
    private int lineID;
    private String sceneTitle;
    /**
     * Kept free of duplicates by addActHistory.
     */
    private List<Integer> actHistory;
    // points by the time line of the choice that gave them
    private Map<Integer, Integer> pointHistory;

    public BLSaveData(String identifier, int castID) {
        this.identifier = identifier;
        this.castID = castID;
        // The constructor starts from the same empty state that reset gives.
        reset();
    }

    public void reset() {
        chapterNo = 0;
        actNo = 0;
        lineID = 0;
        sceneTitle = "";
        actHistory = new ArrayList<Integer>();
        pointHistory = new HashMap<Integer, Integer>();
    }

    public static BLSaveData decodeSaveDatas(String encoded) {
        // A missing stored value comes back as null instead of throwing.
        if (encoded == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(encoded);
            BLSaveData saveData = new BLSaveData(json.getString("identifier"), json.getInt("castID"));
            saveData.chapterNo = json.getInt("chapterNo");
            saveData.actNo = json.getInt("actNo");
            saveData.lineID = json.getInt("lineID");
            saveData.sceneTitle = json.getString("sceneTitle");
            JSONArray acts = json.getJSONArray("actHistory");
            for (int i = 0; i < acts.length(); i++) {
                saveData.actHistory.add(acts.getInt(i));
            }
            JSONObject points = json.getJSONObject("pointHistory");
            // names() is null for an empty object, which the loop condition guards against.
            JSONArray timeLines = points.names();
            for (int i = 0; timeLines != null && i < timeLines.length(); i++) {
                String timeLine = timeLines.getString(i);
                // The keys are the decimal time-line IDs that encodeSaveDatas wrote, for example
                // "7" becomes 7.
                saveData.pointHistory.put(Integer.valueOf(timeLine), points.getInt(timeLine));
            }
            return saveData;
        } catch (JSONException e) {
            e.printStackTrace();
            // Any missing field or wrong type makes the whole record come back as null.
            return null;
        }
    }

    public String encodeSaveDatas() {
        try {
            JSONObject points = new JSONObject();
            for (Map.Entry<Integer, Integer> entry : pointHistory.entrySet()) {
                // JSON object keys are strings, so the time-line IDs are written in decimal.
                points.put(String.valueOf(entry.getKey()), entry.getValue().intValue());
            }
            JSONObject json = new JSONObject();
            json.put("identifier", identifier);
            json.put("castID", castID);
            json.put("chapterNo", chapterNo);
            json.put("actNo", actNo);
            json.put("lineID", lineID);
            json.put("sceneTitle", sceneTitle);
            json.put("actHistory", new JSONArray(actHistory));
            json.put("pointHistory", points);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getIdentifier() { return identifier; }

    public int getCastID() { return castID; }

    public int getChapterNo() { return chapterNo; }

    public void setChapterNo(int chapterNo) { this.chapterNo = chapterNo; }

    public void setActNo(int actNo, int timeLineID) {
        // The time-line ID is stored as lineID, which getLineID returns.
        this.actNo = actNo;
        this.lineID = timeLineID;
    }

    public int getLineID() { return lineID; }

    public void addActHistory(int actNo) {
        if (!actHistory.contains(actNo)) {
            actHistory.add(actNo);
        }
    }

    public void resetActHistory() { actHistory = new ArrayList<Integer>(); }

    public void addPointHistory(int point, int timeLineID) {
        pointHistory.put(timeLineID, point);
    }

    public int point() {
        int sum = 0;
        for (int point : pointHistory.values()) {
            sum += point;
        }
        return sum;
    }

    public String getSceneTitle() { return sceneTitle; }

    public void setSceneTitle(String sceneTitle) { this.sceneTitle = sceneTitle; }
}
