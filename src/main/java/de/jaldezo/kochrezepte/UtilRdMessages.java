/*
 * Refreshes the locally stored messages from the web service and then opens the message list.
 * refreshRdMessages starts AsyncCallWSRdMessages, which shows a progress dialog before its work
 * begins. In the background it upserts the active messages into DB, then fetches content blocks
 * for each stored message that has none yet. When the work ends the dialog is dismissed and
 * ActRdMessageList is started, whether or not anything was loaded. The activity is held only
 * through a WeakReference, and each phase does its work only while that activity still exists.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.splunk.mint.Mint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class UtilRdMessages {

    /**
     * Must be called on the UI thread, as AsyncTask.execute requires; each call starts a new task
     * with its own dialog.
     */
    public static void refreshRdMessages(Activity activity)
    {
        AsyncCallWSRdMessages task = new AsyncCallWSRdMessages(activity);
        task.execute();
    }

    public static class AsyncCallWSRdMessages extends AsyncTask<String, Void, Void> {
        /**
         * Weak, so a finished activity can still be collected while the task runs; each phase
         * reads it again and skips its work when it is null.
         */
        private WeakReference<Activity> mRef;
        CustomProgressDialog dialog;
        public AsyncCallWSRdMessages(Activity activity)
        {
            mRef = new WeakReference<Activity>(activity);
            // mRef.get() still returns the activity passed in here, so the dialog is built on it
            // at once, on the calling thread, and only shown later in onPreExecute.
            dialog = new CustomProgressDialog(mRef.get(), "Nachrichten werden geladen");
        }

        @Override
        protected Void doInBackground(String... params) {
            Activity activity = mRef.get();
            if (activity != null) {

                // Without a connection nothing is fetched or stored, but onPostExecute still opens
                // the list with whatever the database already holds.
                if (UtilWS.isConnctd(activity, "")) {
                    DB db = new DB(activity);
                    SoapObject obj = null;
                    // A null result skips only the message import; the block fetch below still
                    // runs against the messages already stored.
                    obj = UtilWS.callWS("LoadActiveRdMessagesAndroid", null, false, 0, null, db.LoadLoginCredentials());
                    if (obj != null) {
                        SoapObject diffgram_obj = (SoapObject) obj.getProperty("diffgram");

                        // The dataset rows sit under diffgram/NewDataSet; when that node is absent
                        // the answer carries no rows.
                        if (diffgram_obj.hasProperty("NewDataSet")) {
                            SoapObject inner_obj = (SoapObject) diffgram_obj.getProperty("NewDataSet");

                            int iCount = inner_obj.getPropertyCount();

                            SoapObject soapObject1 = (SoapObject) inner_obj.getProperty(0);

                            for (int i = 0; i < iCount; i++) {
                                SoapObject childSoapObject = (SoapObject) inner_obj.getProperty(i);
                                // Missing fields become 0 or an empty string; isPublished counts
                                // as true only for a value above 0, e.g. "1", and the last
                                // argument is false for every message built here.
                                ClsRdMessage msg = new ClsRdMessage(
                                        Integer.parseInt(childSoapObject.hasProperty("Id") ? childSoapObject.getPropertyAsString("Id") : "0"),
                                        childSoapObject.hasProperty("Name") ? childSoapObject.getPropertyAsString("Name") : "",
                                        childSoapObject.hasProperty("Created") ? childSoapObject.getPropertyAsString("Created") : "",
                                        Integer.parseInt(childSoapObject.hasProperty("isPublished") ? childSoapObject.getPropertyAsString("isPublished") : "0") > 0,
                                        childSoapObject.hasProperty("ValidFrom") ? childSoapObject.getPropertyAsString("ValidFrom") : "",
                                        childSoapObject.hasProperty("ValidUntil") ? childSoapObject.getPropertyAsString("ValidUntil") : "",
                                        Integer.parseInt(childSoapObject.hasProperty("Start_Message_ContentBlock_Id") ? childSoapObject.getPropertyAsString("Start_Message_ContentBlock_Id") : "0"),
                                        false);
                                db.InsertOrUpdateRdMessage(msg);
                            }

                        }
                    }

                    ArrayList<ClsRdMessage> messages = db.LoadRdMessages(20);
                    for (int i = 0; i < messages.size(); i++)
                    {

                        // Messages that already carry blocks are skipped, so blocks are requested
                        // only for messages stored without them.
                        if ((messages.get(i).messageBlocks != null) && (messages.get(i).messageBlocks.size() > 0)) continue;

                        ArrayList<PropertyInfo> paramList = new ArrayList<PropertyInfo>();

                        PropertyInfo propInfo = new PropertyInfo();
                        propInfo.setName("messageId");
                        // The id travels as a string while the parameter is typed int for the SOAP
                        // request.
                        propInfo.setValue("" + messages.get(i).id);
                        propInfo.setType(int.class);
                        paramList.add(propInfo);

                        obj = UtilWS.callWS("LoadRgMessage", paramList, false, 0, null, db.LoadLoginCredentials());
                        if (obj != null) {
                            SoapObject diffgram_obj = (SoapObject) obj.getProperty("diffgram");
                            if (diffgram_obj.hasProperty("NewDataSet")) {

                                SoapObject inner_obj = (SoapObject) diffgram_obj.getProperty("NewDataSet");
                                int iCount = inner_obj.getPropertyCount();

                                ArrayList<ClsRdMessageBlock> blocks = new ArrayList<ClsRdMessageBlock>();
                                // One empty block is prepared per two rows, by integer division: 6
                                // rows give 3 blocks, 5 rows give 2.
                                for (int j = 0; j < iCount / 2; j++)
                                    blocks.add(new ClsRdMessageBlock());
                                // rows with the same Id are merged into one block; new Ids take the first free block
                                for (int j = 0; j < iCount; j++) {
                                    SoapObject blockObj = (SoapObject) inner_obj.getProperty(j);

                                    if (blockObj.hasProperty("Id")) {
                                        for (int k = 0; k < blocks.size(); k++) {
                                            // Blocks are filled from the front, so a block already
                                            // holding this Id always comes before the first free
                                            // one, and the first match either merges into it or
                                            // claims the free slot. E.g. rows with Ids 5,5,7,7
                                            // fill blocks 0 and 1; with Ids 5,7,9,11 only two
                                            // blocks exist, so the rows for 9 and 11 find no slot
                                            // and are not stored.
                                            if ((blocks.get(k).id == 0) || (blocks.get(k).id == Integer.parseInt(blockObj.getPropertyAsString("Id")))) {
                                                if (blockObj.hasProperty("Id"))
                                                    blocks.get(k).id = Integer.parseInt(blockObj.getPropertyAsString("Id"));
                                                if (blockObj.hasProperty("Block_Type_CODE"))
                                                    blocks.get(k).typeCode = Integer.parseInt(blockObj.getPropertyAsString("Block_Type_CODE"));
                                                if (blockObj.hasProperty("Order_Id"))
                                                    blocks.get(k).orderID = Integer.parseInt(blockObj.getPropertyAsString("Order_Id"));
                                                if (blockObj.hasProperty("Text"))
                                                    blocks.get(k).messageText = blockObj.getPropertyAsString("Text");
                                                if (blockObj.hasProperty("imageURL"))
                                                    blocks.get(k).imageUrl = blockObj.getPropertyAsString("imageURL");
                                                if (blockObj.hasProperty("width"))
                                                    blocks.get(k).imageWidth = Integer.parseInt(blockObj.getPropertyAsString("width"));
                                                if (blockObj.hasProperty("height"))
                                                    blocks.get(k).imageHeight = Integer.parseInt(blockObj.getPropertyAsString("height"));
                                                if (blockObj.hasProperty("linkText"))
                                                    blocks.get(k).linkText = blockObj.getPropertyAsString("linkText");
                                                if (blockObj.hasProperty("linkURL"))
                                                    blocks.get(k).linkUrl = blockObj.getPropertyAsString("linkURL");
                                                // Ties the block to the message whose id was sent in
                                                // this request.
                                                blocks.get(k).rdMessageID = messages.get(i).id;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Every prepared block is written, including one still at id 0
                                // when fewer distinct Ids arrived than blocks were made.
                                for (int j = 0; j < blocks.size(); j++) {
                                    db.InsertRdMessageBlock(blocks.get(j));
                                }
                           }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            Activity activity = mRef.get();
            // The dialog is shown only if the activity still exists when the task starts.
            if (activity!=null) {
                dialog.show();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            Activity activity = mRef.get();
            if (activity!=null) {
                // Dismissing can throw when the dialog's window is already gone; the error is
                // printed and reported to Mint, and the list is still opened.
                if (dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        Mint.logException(e);
                    }
                }

                Intent intent = new Intent(activity, ActRdMessageList.class);
                // With CLEAR_TOP, if a list is already in the task, the activities above it are
                // closed rather than a second list being stacked on them.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // a list opened from a notification hands on the message named in it (0: none)
                intent.putExtra("_RdMessageID", activity.getIntent().getIntExtra("_rdMessageID", 0));
                activity.startActivity(intent);
            }
        }
    }

}
