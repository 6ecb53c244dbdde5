/*
 * Keeps a player's progress in the config SharedPreferences returned by Util: unlocked still IDs,
 * cleared endings, earned and used tickets, a first-launch timestamp and a map of encoded save
 * slots. Each collection is stored as a JSON string under its own ConfigKey. Every update reads
 * the whole collection, changes it in memory and writes it back with a synchronous commit. Ending
 * IDs take the form "nickname_rank", and numberOfClearedCharacters, achieveTicketWithEndID and
 * canPlay group endings by that nickname prefix.
 */
package com.lanrarex.nekukoi.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrarex.nekukoi.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance serves every caller; all state lives in SharedPreferences, so the object
 * itself holds only the Context.
 */
public class BLUserState {

    /**
     * The 1000L literal forces long arithmetic: 1000*60*60*24*30 = 2,592,000,000 ms, which exceeds
     * the int maximum of about 2.147 billion.
     */
    static final long interval30days = 1000L*60*60*24*30;
    private static BLUserState blUserState = null;
    /**
     * Set once by the constructor and used only to reach the config preferences.
     */
    Context mContext;

    public static BLUserState getInstance(final Context context) {
        // Built on the first call with that call's Context; any Context passed on later calls is
        // ignored.
        if (blUserState == null) blUserState = new BLUserState(context);
        return blUserState;
    }

    private BLUserState(Context context) {
        mContext = context;
    }

    // 全ての静止画のID
    public static String[] allStills() {
        String[] alls = {
            "s_prologue",
            "s_kita_1",
            "s_kita_2",
            "s_kita_3",
            "s_kita_4_1",
            "s_kita_4_2",
            "s_kishi_1",
            "s_kishi_2",
            "s_kishi_3",
            "s_kishi_4_1",
            "s_kishi_4_2",
            "s_kuzu_1",
            "s_kuzu_2",
            "s_kuzu_3",
            "s_kuzu_4_1",
            "s_kuzu_4_2",
            "s_washi_1",
            "s_washi_2",
            "s_washi_3",
            "s_washi_4_1",
            "s_washi_4_2",
            "s_complete",
        };
        return alls;
    }

    // 全てのスタッフロールまでのID（チケットを貰えるもの）
    public static String[] allEnds() {
        String[] alls = {
            "kita_normal",
            "kita_good",
            "kita_best",
            "kishi_normal",
            "kishi_good",
            "kishi_best",
            "kuzu_normal",
            "kuzu_good",
            "kuzu_best",
            "washi_normal",
            "washi_good",
            "washi_best",
        };
        return alls;
    }

    // チケットを渡すべきもの一覧
    public static String[] ticketTargetEnds() {
        // Every ending in allEnds is eligible to grant a ticket.
        return allEnds();
    }

    public void achieveStill(final String still) {
        // An empty ID is skipped, and a null ID throws from isEmpty. A duplicate still is absorbed
        // by the set but is still rewritten.
        if (!still.isEmpty()) {
            Set<String> achievedStillsSet = achievedStills();
            achievedStillsSet.add(still);
            // The array follows HashSet iteration order, so the stored order is not the order in
            // which stills were unlocked.
            JSONArray achieveArray = new JSONArray(achievedStillsSet);
            Util.getConfigSharedPreferences(mContext).edit().putString(Util.ConfigKey.stills.toString(), achieveArray.toString()).commit();
        }
    }

    // 解放済みの静止画
    public Set<String> achievedStills() {
        Set<String> achievedStillSet = new HashSet<>();
        SharedPreferences sharedPreferences = Util.getConfigSharedPreferences(mContext);
        JSONArray achievedArray;
        try {
            // A missing key defaults to "[]", giving an empty set. A parse error is caught and
            // also yields the empty set.
            achievedArray = new JSONArray(sharedPreferences.getString(Util.ConfigKey.stills.toString(), "[]"));
            for (int i = 0; i < achievedArray.length(); i++) {
                achievedStillSet.add(achievedArray.get(i).toString());
            }
            return achievedStillSet;
        } catch (JSONException e) {
            e.printStackTrace();
            return achievedStillSet;
        }
    }

    public String endIDWith(String nickname, String rank) {
        if (!nickname.isEmpty() && !rank.isEmpty()) {
            // For example, ("kita", "good") gives "kita_good", which matches an entry in allEnds.
            // An empty part on either side gives null.
            return String.format("%s_%s", nickname, rank);
        } else {
            return null;
        }
    }

    // エンディングのクリア
    public boolean achieveEndID(final String endID) {
        if (!endID.isEmpty()) {
            Set<String> achievedEndSet = achievedEnds();
            // Returns true only when the ending is newly recorded, so the caller can tell a first
            // clear from a repeat.
            if (!achievedEndSet.contains(endID)) {
                achievedEndSet.add(endID);
                JSONArray achieveArray = new JSONArray(achievedEndSet);
                Util.getConfigSharedPreferences(mContext).edit().putString(Util.ConfigKey.ends.toString(), achieveArray.toString()).commit();
                return true;
            }
        }

        return false;
    }

    // クリアしたエンディング
    public Set<String> achievedEnds() {
        Set<String> achievedStillSet = new HashSet<>();
        SharedPreferences sharedPreferences = Util.getConfigSharedPreferences(mContext);
        JSONArray achievedArray;
        try {
            achievedArray = new JSONArray(sharedPreferences.getString(Util.ConfigKey.ends.toString(), "[]"));
            for (int i = 0; i < achievedArray.length(); i++) {
                achievedStillSet.add(achievedArray.get(i).toString());
            }
            return achievedStillSet;
        } catch (JSONException e) {
            e.printStackTrace();
            return achievedStillSet;
        }
    }

    // エンディングを見たキャラの数
    public int numberOfClearedCharacters() {
        Set<String> achievedEndSet = achievedEnds();
        String[] characters = new String[] {
                BLCast.Cast.kita.toString(),
                BLCast.Cast.kishi.toString(),
                BLCast.Cast.kuzu.toString(),
                BLCast.Cast.washi.toString(),
        };

        int cleard = 0;
        for (String chara : characters) {
            for (String end : achievedEndSet) {
                // Each stored ending is compared by its leading characters. The break counts a
                // character once however many of its endings are stored. For example, {kita_good,
                // kita_best, kuzu_normal} gives 2.
                String endPrefix = end.substring(0, chara.length());
                if (endPrefix.equals(chara)) {
                    cleard++;
                    break;
                }
            }
        }

        return cleard;
    }

    // エンディングのチケット取得
    public boolean achieveTicketWithEndID(String endID) {
        if (!endID.isEmpty()) {
            // IDs outside ticketTargetEnds never grant a ticket.
            Set<String> ticketIDs = new HashSet<>(Arrays.asList(ticketTargetEnds()));
            if (ticketIDs.contains(endID)) {
                Set<String> achievedTickets = achievedTickets();
                // 既に同じキャラでのチケットを所持していないか調べる
                if (!achievedTickets.contains(endID)) {
                    // The text before the first underscore is the character, e.g. "kishi_best"
                    // gives "kishi".
                    String nickname = endID.split("_")[0].toLowerCase();
                    for (String achievedTicketID: achievedTickets) {
                        // Any held ticket with the same character prefix blocks a new one, so each
                        // character yields at most one ticket. For example, if kishi_normal is
                        // held, kishi_best returns false.
                        String prefix = achievedTicketID.substring(0, nickname.length()).toLowerCase();
                        if (prefix.equals(nickname)) {
                            return false;
                        }
                    }

                    // 獲得してない場合
                    achievedTickets.add(endID);
                    JSONArray achievedArray = new JSONArray(achievedTickets);
                    Util.getConfigSharedPreferences(mContext).edit().putString(Util.ConfigKey.tickets.toString(), achievedArray.toString()).commit();
                    return true;
                }
            }
        }

        return false;
    }

    public Set<String> achievedTickets() {
        Set<String> achievedTickets = new HashSet<>();
        SharedPreferences sharedPreferences = Util.getConfigSharedPreferences(mContext);
        JSONArray achievedTicket;
        try {
            // Same storage pattern as achievedStills: a missing key or a parse error gives an
            // empty set.
            achievedTicket = new JSONArray(sharedPreferences.getString(Util.ConfigKey.tickets.toString(), "[]"));
            for (int i = 0; i < achievedTicket.length(); i++) {
                achievedTickets.add(achievedTicket.get(i).toString());
            }

            return achievedTickets;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return achievedTickets;
    }

    public String takeTicket() {
        Set<String> achievedTickets = achievedTickets();
        Set<String> usedTickets = usedTickets();

        // Returns the first earned ticket not yet used, in HashSet iteration order. Nothing is
        // recorded here; useTicket must be called to spend it. Returns "" when every earned ticket
        // is used.
        for (String ticket: achievedTickets) {
            if (!usedTickets.contains(ticket)) {
                return ticket;
            }
        }
        return "";
    }

    // チケットの使用
    public void useTicket(final String ticket) {
        if (!ticket.isEmpty()) {
            Set<String> ticketIDs = new HashSet<>(Arrays.asList(ticketTargetEnds()));
            // Only checks that the ID is a ticket target, not that it was earned, so any target ID
            // can be marked used.
            if (ticketIDs.contains(ticket)) {
                Set<String> usedTickets = usedTickets();
                usedTickets.add(ticket);
                JSONArray achieveArray = new JSONArray(usedTickets);
                Util.getConfigSharedPreferences(mContext).edit().putString(Util.ConfigKey.used_tickets.toString(), achieveArray.toString()).commit();
            }
        }
    }

    public Set<String> usedTickets() {
        Set<String> usedTickets = new HashSet<>();
        SharedPreferences sharedPreferences = Util.getConfigSharedPreferences(mContext);
        JSONArray usedTicket;
        try {
            // The used list is kept separately from the earned list. A ticket stays in
            // achievedTickets after use, which keeps the one-per-character rule in force.
            usedTicket = new JSONArray(sharedPreferences.getString(Util.ConfigKey.used_tickets.toString(), "[]"));
            for (int i = 0; i < usedTicket.length(); i++) {
                usedTickets.add(usedTicket.get(i).toString());
            }

            return usedTickets;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return usedTickets;
    }

    public boolean isFirstTime() {
        // "First time" means the timestamp key is absent, not that its value is zero.
        return !Util.getConfigSharedPreferences(mContext).contains(Util.ConfigKey.first_time.toString());
    }

    public void setFirstTime(boolean firstTime) {
        // Passing true removes the stamp. Passing false stamps the current time only when no stamp
        // exists, so the earliest launch time is kept.
        if (firstTime) {
            Util.getConfigSharedPreferences(mContext).edit().remove(Util.ConfigKey.first_time.toString()).commit();
        } else {
            if (isFirstTime()) {
                Util.getConfigSharedPreferences(mContext).edit().putLong(Util.ConfigKey.first_time.toString(), System.currentTimeMillis()).commit();
            }
        }
    }

    public long firstTime() {
        // Returns 0 when no stamp has been written.
        return Util.getConfigSharedPreferences(mContext).getLong(Util.ConfigKey.first_time.toString(), 0L);
    }

    public Map<String, String> mapOfSaveDatas() {
        Map<String, String> saveDatas = new HashMap<>();
        SharedPreferences sharedPreferences = Util.getConfigSharedPreferences(mContext);

        try {
            // With no stored value, the "" default fails to parse as a JSONObject. The exception
            // is caught, so the method returns an empty map.
            JSONObject json_data = new JSONObject(sharedPreferences.getString(Util.ConfigKey.save_data.toString(), ""));
            Iterator<String> iter = json_data.keys();

            while (iter.hasNext()) {
                String key = iter.next();
                saveDatas.put(key, json_data.getString(key));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return saveDatas;
    }

    public BLSaveData saveData(final String identifier) {
        Map<String, String> saveDatas = mapOfSaveDatas();
        // An unknown identifier passes null to decodeSaveDatas. hasSaveData depends on what that
        // call returns.
        return BLSaveData.decodeSaveDatas(saveDatas.get(identifier));
    }

    public void deleteSaveData(final String identifier) {
        Map<String, String> saveDatas = mapOfSaveDatas();
        saveDatas.remove(identifier);

        SharedPreferences.Editor editor = Util.getConfigSharedPreferences(mContext).edit();
        // The whole map is re-serialised. Removing an absent identifier still rewrites the same
        // content.
        editor.putString(Util.ConfigKey.save_data.toString(), new JSONObject(saveDatas).toString()).commit();
    }

    /**
     *
     * @param saveData 既にデータがあれば上書きされます。ない場合新しく保存されます。
     */
    public void updateSaveData(BLSaveData saveData) {
        Map<String, String> saveDatas = mapOfSaveDatas();
        // A slot with the same identifier is replaced; otherwise a new one is added.
        saveDatas.put(saveData.getIdentifier(), saveData.encodeSaveDatas());

        SharedPreferences.Editor editor = Util.getConfigSharedPreferences(mContext).edit();
        editor.putString(Util.ConfigKey.save_data.toString(), new JSONObject(saveDatas).toString()).commit();
    }

    public boolean hasSaveData(final String identifier) {
        // True when decoding the stored string for this identifier yields a non-null BLSaveData.
        return saveData(identifier)!=null;
    }

    // プレイ可能かWASHIのみ判断
    public boolean canPlay(final String nickname) {
        // Only "washi" is gated. It opens once at least 3 characters have an ending, or once 30
        // days have passed since the first-time stamp.
        if (nickname.equals("washi")) {
            if (numberOfClearedCharacters() < 3) {
                // Without a stamp, the current time is the default, so the difference is about 0
                // and the route stays locked. For example, a stamp 31 days old gives 2,678,400,000
                // > 2,592,000,000, so the route opens.
                long firstTime = Util.getConfigSharedPreferences(mContext).getLong(Util.ConfigKey.first_time.toString(), System.currentTimeMillis());
                long diff = System.currentTimeMillis()-firstTime;
                if (diff > interval30days) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    // 設定のSharedPreferencesを全て削除
    public void resetKeychain() {
        SharedPreferences.Editor editor = Util.getConfigSharedPreferences(mContext).edit();
        // Clears every key in this preferences file, including endings, tickets, saves and the
        // first-time stamp, so isFirstTime becomes true again.
        editor.clear().commit();
    }
}
