/*
 * Uploads a recipe with its images, and separately pulls one recipe from the web service into the
 * local database. startUpload stores images, steps, JSON text and the edited recipe id in fields,
 * then runs FotoUploadTask. That task builds a multipart POST from these fields in the background
 * and sends it. On a reply starting with "success" it deletes the local copy of the edited recipe
 * and opens the favorites list. RefreshRecipeData does not use that path: it makes four blocking
 * SOAP calls in turn, for core data, steps, ingredients and images, and replaces each local set
 * only when its own call answers.
 */
package de.jaldezo.kochrezepte;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import com.splunk.mint.Mint;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class UtilRecipeUpload {
    int serverResponseCode = 0;
    ProgressDialog dialog = null;
    FotoUploadTask mFotoUplTask;
    String mJsonText;
    /**
     * Used both to build the progress dialog and to start the follow-up activity, so it must be a
     * context that can show a dialog, such as an Activity.
     */
    public Context mContext;
    private ArrayList<ClsRecipeImageForUpload> mRecipeImages;
    private ArrayList<ClsRecipeStep> mSteps;
    int mEditRecipeID;

    public UtilRecipeUpload(Context cnt)
    {
        mContext = cnt;
    }

    /**
     * Only references to the lists and text are kept, and the task reads them later in the
     * background, so changing them before it finishes changes what is uploaded. Each call starts a
     * new task.
     */
    public void startUpload(ArrayList<ClsRecipeImageForUpload> recipeImages, ArrayList<ClsRecipeStep> steps, String jsonText, int editRecipeID)
    {
        mRecipeImages = recipeImages;
        mSteps = steps;
        mJsonText = jsonText;
        mEditRecipeID = editRecipeID;

        new FotoUploadTask().execute();
    }

    /**
     * Runs on the calling thread and waits for each call in turn. Without a connection it returns
     * at once and local data stays as it is.
     */
    public static void RefreshRecipeData(int recipeID, Context cnt)
    {
        if (UtilWS.isConnctd(cnt, ""))
        {
            DB db = new DB(cnt);

            SoapObject obj = null;
            SoapObject inner_obj = null;

            ClsRecipe recipe = new ClsRecipe();
            ArrayList<PropertyInfo> alPi = new ArrayList<PropertyInfo>();

            PropertyInfo pi = new PropertyInfo();
            pi.setName("recipeid");
            // The same list alPi is reused for the steps, ingredients and images calls; the images
            // call gets a second parameter added below.
            pi.setValue("" + recipeID);
            pi.setType(int.class);
            alPi.add(pi);

            obj = UtilWS.callWS("LoadRecipeOnlyRead", alPi, false, 0, null, db.LoadLoginCredentials());

            if (obj != null) {

                // This path expects the answer to hold diffgram/NewDataSet/RecipeCoreData. Each
                // missing field falls back to an empty string, AllowChangeServings falls back to
                // "false", and the image URL is built from Media_ID with the "3" argument.
                SoapObject table = (SoapObject) obj.getProperty("diffgram");
                SoapObject ds = (SoapObject) table.getProperty("NewDataSet");
                SoapObject sothis = (SoapObject) ds.getProperty("RecipeCoreData");
                recipe = new ClsRecipe(sothis.hasProperty("RecipeID") ? sothis.getPropertyAsString("RecipeID") : "",
                        sothis.hasProperty("Name") ? sothis.getPropertyAsString("Name") : "",
                        sothis.hasProperty("Ingredients") ? sothis.getPropertyAsString("Ingredients") : "",
                        sothis.hasProperty("Preparation") ? sothis.getPropertyAsString("Preparation") : "",
                        sothis.hasProperty("Remark") ? sothis.getPropertyAsString("Remark") : "",
                        sothis.hasProperty("Servings") ? sothis.getPropertyAsString("Servings") : "",
                        sothis.hasProperty("PreparationTime") ? sothis.getPropertyAsString("PreparationTime") : "",
                        sothis.hasProperty("AverageRating") ? sothis.getPropertyAsString("AverageRating") : "",
                        UtilWS.getImageUrlFromMediaID(sothis.hasProperty("Media_ID") ? sothis.getPropertyAsString("Media_ID") : "", "3", false),
                        sothis.hasProperty("Severity") ? sothis.getPropertyAsString("Severity") : "",
                        sothis.hasProperty("Url") ? sothis.getPropertyAsString("Url") : "",
                        sothis.hasProperty("AllowChangeServings") ? sothis.getPropertyAsString("AllowChangeServings") : "false",
                        sothis.hasProperty("Nick") ? sothis.getPropertyAsString("Nick") : "",
                        sothis.hasProperty("UserID") ? sothis.getPropertyAsString("UserID") : "",
                        sothis.hasProperty("Fat") ? sothis.getPropertyAsString("Fat") : "",
                        sothis.hasProperty("Carbohydrates") ? sothis.getPropertyAsString("Carbohydrates") : "",
                        sothis.hasProperty("Protein") ? sothis.getPropertyAsString("Protein") : "",
                        sothis.hasProperty("Calories") ? sothis.getPropertyAsString("Calories") : "",
                        sothis.hasProperty("CommentCount") ? sothis.getPropertyAsString("CommentCount") : "",
                        sothis.hasProperty("MainIngredientID") ? sothis.getPropertyAsString("MainIngredientID") : "",
                        sothis.hasProperty("SeasonID") ? sothis.getPropertyAsString("SeasonID") : "",
                        sothis.hasProperty("GerichtID") ? sothis.getPropertyAsString("GerichtID") : "");

                // ksoap2 renders an empty XML element as the text "anyType{}", so these three text
                // fields are cleared instead of storing that literal.
                if (recipe.Remark.equals("anyType{}")) recipe.Remark = "";
                if (recipe.Ingredients.equals("anyType{}")) recipe.Ingredients = "";
                if (recipe.Preparation.equals("anyType{}")) recipe.Preparation = "";

                db.InsertRecipe(recipe);
            }

            // Local steps are replaced only by an answer, so a failed call keeps them.
            int stepCount = 0;

            obj = UtilWS.callWS("LoadRecipeSteps", alPi, false, 0, null, db.LoadLoginCredentials());
            if (obj != null) {
                // Deletion comes before the dataset check, so an answer without NewDataSet leaves
                // the recipe with no steps until the fallback below adds one.
                db.DeleteRecipeStepsByRecipeID(recipeID);
                SoapObject diffgram_obj = (SoapObject) obj.getProperty("diffgram");

                if (diffgram_obj.hasProperty("NewDataSet")) {
                    inner_obj = (SoapObject) diffgram_obj.getProperty("NewDataSet");
                    stepCount = inner_obj.getPropertyCount();

                    for (int i = 0; i < stepCount; i++) {
                        SoapObject childSoapObject = (SoapObject) inner_obj.getProperty(i);
                        ClsRecipeStep recipeStep = new ClsRecipeStep(
                                Integer.parseInt(childSoapObject.hasProperty("ID") ? childSoapObject.getPropertyAsString("ID") : "0"),
                                Integer.parseInt(childSoapObject.hasProperty("RecipeID") ? childSoapObject.getPropertyAsString("RecipeID") : "0"),
                                childSoapObject.hasProperty("Preparation") ? childSoapObject.getPropertyAsString("Preparation") : "",
                                Long.parseLong(childSoapObject.hasProperty("MediaID") ? childSoapObject.getPropertyAsString("MediaID") : "0"),
                                Integer.parseInt(childSoapObject.hasProperty("OrderID") ? childSoapObject.getPropertyAsString("OrderID") : "0"),
                                Integer.parseInt(childSoapObject.hasProperty("isApproved") ? childSoapObject.getPropertyAsString("isApproved") : "0"),
                                "");
                        // isImageApproved carries the row's isApproved value; missing numbers
                        // default to 0 and the preparation to an empty string.
                        db.InsertOrUpdateRecipeStep(recipeStep.id, recipeStep.recipeID,
                                recipeStep.preparation,
                                recipeStep.media_ID, recipeStep.orderID, recipeStep.isImageApproved);
                    }
                }
            }
            // obj here is still the steps answer. When it arrived with zero rows, one step is made
            // from the recipe's Preparation text with each <br> turned into a line break, e.g.
            // "Mix<br>Bake" becomes "Mix\r\nBake".
            if (obj != null && stepCount == 0) {
                db.InsertEditRecipeStep(recipeID,recipe.Preparation.replace("<br>","\r\n"),0, 0, 0, "");
            }


            // Same as the steps: if the call fails, the local ingredients remain.
            obj = UtilWS.callWS("LoadRecipeIngredientsForEdit", alPi, false, 0, null, db.LoadLoginCredentials());
            if (obj != null) {
                // Deletion happens as soon as an answer arrives, even one without rows, so such an
                // answer leaves the recipe with no local ingredients.
                db.DeleteRecipeIngredientsByRecipeID(recipeID);
                SoapObject diffgram_obj = (SoapObject) obj.getProperty("diffgram");

                if (diffgram_obj.hasProperty("NewDataSet")) {
                    inner_obj = (SoapObject) diffgram_obj.getProperty("NewDataSet");
                    int iCount = inner_obj.getPropertyCount();

                    for (int i = 0; i < iCount; i++) {
                        SoapObject childSoapObject = (SoapObject) inner_obj.getProperty(i);
                        // Portion is parsed as a double, so a value such as "0.5" keeps its
                        // fraction; other missing numbers default to 0.
                        ClsRecipeIngredient recipeIngredient = new ClsRecipeIngredient(Integer.parseInt(childSoapObject.hasProperty("ID") ? childSoapObject.getPropertyAsString("ID") : "0"),
                                Integer.parseInt(childSoapObject.hasProperty("RecipeID") ? childSoapObject.getPropertyAsString("RecipeID") : "0"),
                                Double.parseDouble(childSoapObject.hasProperty("Portion") ? childSoapObject.getPropertyAsString("Portion") : "0"),
                                Integer.parseInt(childSoapObject.hasProperty("UnitID") ? childSoapObject.getPropertyAsString("UnitID") : "0"),
                                childSoapObject.hasProperty("Ingredient") ? childSoapObject.getPropertyAsString("Ingredient") : "",
                                0,
                                "",
                                Integer.parseInt(childSoapObject.hasProperty("AltIngredientID") ? childSoapObject.getPropertyAsString("AltIngredientID") : "0"),
                                ""
                               );

                        db.InsertOrUpdateRecipeIngredient(recipeIngredient.id,
                                recipeIngredient.recipeID, recipeIngredient.portion,
                                recipeIngredient.unitID, recipeIngredient.ingredient, "", 0, "");
                    }
                }
            }


            pi = new PropertyInfo();
            pi.setName("recipeID");
            pi.setValue("" + recipeID);
            pi.setType(int.class);
            // alPi now holds two entries, "recipeid" and "recipeID", with the same id, and both
            // are sent with the images call.
            alPi.add(pi);

            obj = UtilWS.callWS("LoadRecipeImagesFromMediaStorage", alPi, false, 0, null, db.LoadLoginCredentials());
            if (obj != null)
            {
                // All local images of the recipe are dropped once the answer arrives and rebuilt
                // from its rows.
                db.DeleteAllImagesFromRecipe("" + recipeID);
                SoapObject diffgram_obj = (SoapObject) obj.getProperty("diffgram");

                if (diffgram_obj.hasProperty("NewDataSet")){
                    inner_obj = (SoapObject)diffgram_obj.getProperty("NewDataSet");
                    int iCount = inner_obj.getPropertyCount();

                    for(int i=0;i<iCount;i++)
                    {
                        SoapObject childSoapObject = (SoapObject) inner_obj.getProperty(i);
                        // The Media_ID is stored both as the image key and, through
                        // getImageUrlFromMediaID, as its URL; missing text fields become empty
                        // strings and a missing User_ID becomes "0".
                        db.InsertRecipeImage(childSoapObject.hasProperty("Media_ID") ? childSoapObject.getPropertyAsString("Media_ID") : "",
                                recipeID + "",
                                UtilWS.getImageUrlFromMediaID(childSoapObject.hasProperty("Media_ID") ? childSoapObject.getPropertyAsString("Media_ID") : "", "3", false),
                                childSoapObject.hasProperty("UploadDateTime") ? childSoapObject.getPropertyAsString("UploadDateTime") : "",
                                childSoapObject.hasProperty("User_ID") ? childSoapObject.getPropertyAsString("User_ID") : "0",
                                childSoapObject.hasProperty("Nick") ? childSoapObject.getPropertyAsString("Nick") : "",
                                null,
                                (childSoapObject.hasProperty("Description") ? childSoapObject.getPropertyAsString("Description") : ""),
                                (childSoapObject.hasProperty("Sort") ? childSoapObject.getPropertyAsString("Sort") : ""),
                                (childSoapObject.hasProperty("isPreparation") ? childSoapObject.getPropertyAsString("isPreparation") : ""),
                                (childSoapObject.hasProperty("isApproved") ? childSoapObject.getPropertyAsString("isApproved") : ""),
                                false);
                    }
                }
            }

        }
    }

    /**
     * An inner class, so it reads the outer fields that startUpload assigns before calling
     * execute.
     */
    public class FotoUploadTask extends AsyncTask<Object, Integer, Void> {
        public String responseHeader;
        public String responseBody;
        public DB mDB;
        public ProgressDialog dialog;
        HttpMultipartClient httpMultipartClient = new HttpMultipartClient(UtilWS.getServerUrl().replace("http://", "").replace("https://", ""), "/RecipeUpload.aspx", UtilWS.getServerUrl().toLowerCase().indexOf("https://") >= 0);

        /**
         * Lets other code change the dialog text during the upload; any failure, e.g. before the
         * dialog exists, is only reported to Mint.
         */
        public void setProgressTitle(String text) {
            try {
                dialog.setMessage(text);
            } catch (Exception e) {
                Mint.logException(e);
            }
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(mContext);
            dialog.setMessage("Lade hoch...");
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setProgress(0);
            // Neither the back key nor a touch outside closes the dialog, so it stays until
            // onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                try {
                    mDB = new DB(mContext);

                    // login[0] and login[1] go out below as the ucUser and ucToken headers.
                    String[] login = mDB.LoadLoginCredentials();



                    String authString = "androiduser" + ":" + "PASSWORD_PLACEHOLDER";
                    byte[] authEncBytes = authString.getBytes();
                    // Basic authorization carries the Base64 of "user:password"; NO_WRAP keeps the
                    // encoded value free of line breaks so it fits in one header.
                    String authStringEnc = "Basic " + Base64.encodeToString(authEncBytes, Base64.NO_WRAP);

                    httpMultipartClient.setRequestMethod("POST");
                    httpMultipartClient.addHeader("Authorization", authStringEnc);
                    httpMultipartClient.addHeader("ucUser", login[0]);
                    httpMultipartClient.addHeader("ucToken", login[1]);

                    // Only images and steps with a non-empty uploadFileName are attached; each
                    // part carries its id and its size read from the database, under the field
                    // name recipeImage or stepImage.
                    for (int i = 0; i < mRecipeImages.size(); i++) {
                        if (!mRecipeImages.get(i).uploadFileName.equals("")) {
                            httpMultipartClient.addDBFile(mRecipeImages.get(i).uploadFileName, "recipeImage", mRecipeImages.get(i).imageID, mDB.LoadSizeOfRecipeImage(mRecipeImages.get(i).imageID));
                        }
                    }
                    for (int i = 0; i < mSteps.size(); i++) {
                        if (!mSteps.get(i).uploadFileName.equals("")) {
                            httpMultipartClient.addDBFile(mSteps.get(i).uploadFileName, "stepImage", mSteps.get(i).id, mDB.LoadSizeOfStepImage(mSteps.get(i).id));
                        }
                    }

                    // The form fields are added after the file parts; editRecipeID goes out as
                    // text.
                    httpMultipartClient.addField("jsonText", mJsonText);
                    httpMultipartClient.addField("editRecipeID", mEditRecipeID + "");

                    // The request is sent here on the background thread, and the task itself is
                    // handed to the client.
                    httpMultipartClient.send(this);

                } catch (FileNotFoundException e) {
                    // A missing file and any other I/O failure are printed and reported to Mint,
                    // and the task still goes on to its final progress and result handling.
                    e.printStackTrace();
                    Mint.logException(e);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Mint.logException(e);
            }
            // Progress is set to 100 whether the upload succeeded or not.
            publishProgress(100);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            dialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                dialog.dismiss();

                // Only a reply body beginning with "success" counts as success; anything else
                // shows upload_error followed by the body. An exception here, such as a missing
                // body, is caught and reported.
                if (httpMultipartClient.getResponseBody().startsWith("success")) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.upload_success_recipe), Toast.LENGTH_LONG).show();

                    // The local copy under mEditRecipeID is removed only after success, so a
                    // failed upload keeps it for another try.
                    mDB.DeleteRecipe("" + mEditRecipeID, 0);
                    Intent intent = new Intent(mContext, ActRecipeListFavorites.class);
                    intent.putExtra("myRecipeUploads", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);
                } else {
                    String message_text = httpMultipartClient.getResponseBody();
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.upload_error) + message_text, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Mint.logException(e);
            }
        }

        /**
         * Removes every <, > and double quote; null yields an empty string. E.g. "<b>\"x\"</b>"
         * becomes "bx/b".
         */
        private String characterFilter(String s) {
            if (s != null) {
                s = s.replace("<", "");
                s = s.replace(">", "");
                s = s.replace("\"", "");
                return s;

            }
            return "";
        }
    }
}
