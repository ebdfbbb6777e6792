/*
 * Turns a topic reply into inserts for the topic and its lists. It also removes local list data
 * whose ids the server no longer returns. The "response" object may hold a "topic", a "lists"
 * array, or both, and the mix decides whether every stored topic is deleted first. Local clean-up
 * calls DatabaseHelper directly, while the inserts are only queued in the returned operations. On
 * any exception the queued operations are discarded.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;

import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class TopicsListHandler extends SimpleJsonHandler {
    private static final String TAG = "TopicsListHandler";
    @Override
    public ArrayList<ContentProviderOperation> parse(String response) {
        ArrayList<ContentProviderOperation> operations = Lists.newArrayList();

        try {
            JSONObject responseJd = new JSONObject(response);
            if(responseJd.getBoolean("success")){
                JSONObject jsonResponse = new JSONObject(response);
                Object obj = jsonResponse.get("response");
                if(obj instanceof JSONObject) {
                    if (((JSONObject) obj).has("topic")) {
                        // All topic rows are deleted only when the reply has a topic but no lists.
                        // The delete is queued before the topic insert, so it leaves just this
                        // topic.
                        if(!((JSONObject) obj).has("lists")){
                            operations.add(ContentProviderOperation.newDelete(SyreliaContract.Topics.CONTENT_URI)
                                    .build());
                        }
                        JSONObject topic = ((JSONObject) obj).getJSONObject("topic");
                        LogUtils.LOGE(TAG, "[Topic lists handler]: add topic: " + topic.getString("name"));
                        parseTopic(operations, topic);
                    }
                    if (((JSONObject) obj).has("lists")){
                        JSONArray lists = ((JSONObject) obj).getJSONArray("lists");
                        for(int i = 0; i < lists.length(); ++i){
                            // Inserts are queued in the order of the remote array.
                            JSONObject listJd = (JSONObject) lists.get(i);
                            LogUtils.LOGE(TAG, "name: " + listJd.getString("name"));
                            parseTopicList(operations, listJd);
                        }

                        // The ids returned here are compared against remote list ids, and any left
                        // over afterwards are cleared.
                        List<String> topicIdsAsList = DatabaseHelper.getInst().getTopicIdsAsList();
                        List<String> remoteListIds = new ArrayList<>();
                        for(int i = 0; i < lists.length(); ++i){
                            // Entries with a null id are left out of the remote set, so they
                            // cannot protect a local id from removal.
                            if(lists.getJSONObject(i).isNull("id"))
                                continue;
                            remoteListIds.add(lists.getJSONObject(i).getString("id"));
                            LogUtils.LOGE(TAG, "[Topic lists handler]: remote list: " + remoteListIds.get(remoteListIds.size() - 1));
                        }
                        // Clean-up needs a non-null, non-empty local list. An empty "lists" array
                        // still runs it and clears every local id.
                        if(remoteListIds.size() >= 0 && topicIdsAsList != null && topicIdsAsList.size() > 0) {
                            // Leaves only local ids missing remotely. For local [a, b, c] and
                            // remote [b], a and c are cleared.
                            topicIdsAsList.removeAll(remoteListIds);
                            for (String listId : topicIdsAsList) {
                                LogUtils.LOGE(TAG, "[Topic lists handler]: remove local id: " + listId);
                                // Runs right away through DatabaseHelper, not through the returned
                                // batch, so these clears happen even if the batch is later dropped
                                // or never applied.
                                DatabaseHelper.getInst().clearTopicListData(listId);
                            }
                        }
                    }
                }
            } else {
                HandlerHelper.handleErrors(responseJd);
            }

        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "JSONException", e);
            // Discards every queued insert so no partial batch is returned. Clears already done
            // through DatabaseHelper are not undone.
            operations.clear();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Exception", e);
            operations.clear();
        }
        return operations;
    }

    /**
     * Queues one Topics insert. A missing key throws, which the caller's catch turns into an empty
     * result.
     */
    private void parseTopic(ArrayList<ContentProviderOperation> operations, JSONObject topicJd) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(SyreliaContract.Topics.CONTENT_URI);
        builder.withValue("id", topicJd.getString("id"));
        builder.withValue("name", topicJd.getString("name"));
        builder.withValue("hero_image", topicJd.getString("hero_image"));
        builder.withValue("icon_image", topicJd.getString("icon_image"));
        builder.withValue("cover_image", topicJd.getString("cover_image"));
        builder.withValue("position", topicJd.getString("position"));

        operations.add(builder.build());
    }

    /**
     * Queues one TopicLists insert. Counts and flags are read as ints, and the other fields as
     * strings.
     */
    private void parseTopicList(ArrayList<ContentProviderOperation> operations, JSONObject listJd) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(SyreliaContract.TopicLists.CONTENT_URI);
        builder.withValue("id", listJd.getString("id"));
        builder.withValue("user_id", listJd.getString("user_id"));
        builder.withValue("username", listJd.getString("username"));
        builder.withValue("user_profile_image", listJd.getString("user_profile_image"));
        builder.withValue("name", listJd.getString("name"));
        builder.withValue("total_books", listJd.getInt("total_books"));
        builder.withValue("cover", listJd.getString("cover"));
        builder.withValue("is_public", listJd.getInt("is_public"));
        builder.withValue("is_followed", listJd.getInt("is_followed"));
        builder.withValue("position", listJd.getInt("position"));
        try {
            // Stores date_added as epoch milliseconds parsed with sdfHMS. If parsing fails, the
            // column is left out but the row is still inserted.
            builder.withValue("date_added",
                    Utils.sdfHMS.parse(listJd.getString("date_added")).getTime());
        } catch (ParseException e) {
            //do nothing if fail
        }
        operations.add(builder.build());
    }
}
