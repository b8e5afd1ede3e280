/*
 * Turns one image record, delivered as strings, into typed fields in its constructor. ImageID and
 * RecipeID must be numeric, or the NumberFormatException reaches the caller. UserID, sort and
 * isApproved fall back to 0 and report the error through Mint. The creation date is tried in two
 * timestamp formats.
 */
package de.jaldezo.kochrezepte;

import com.splunk.mint.Mint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("UnusedAssignment")
public class ClsRecipeImage  {
    public long ImageID;
    public int RecipeID;
    public String Source;

    public int UserID;
    public String Nick;
    public Date CreationDate;

    public String description;
    public int sort;
    public Boolean isPreparation;
    public int isApproved;

    public ClsRecipeImage(String ImageID, String RecipeID, String Source, String CreationDate, String UserID, String Nick,
                          String Description, String Sort, String IsPreparation, String isApproved) {

        this.ImageID = Long.parseLong(ImageID);
        this.RecipeID = Integer.parseInt(RecipeID);
        this.Source = Source;
        try {
            this.UserID = Integer.parseInt(UserID);
        }
        catch (NumberFormatException e) {
            this.UserID = 0;
            Mint.logException(e);
        }

        this.Nick = Nick;
        // Two patterns are tried in order: seconds followed by a numeric zone offset such as
        // +0100, then the same with three millisecond digits. A string with milliseconds fails the
        // first pattern at the dot and is read by the second.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        SimpleDateFormat fmtms = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        try {
            this.CreationDate = fmt.parse(CreationDate);
        }
        catch (ParseException e) {
            try {
                this.CreationDate = fmtms.parse(CreationDate);
            }
            catch (ParseException e2) {
                // unparsable date: CreationDate stays null
            }
        }
        this.description = Description;
        // Description must not be null, because equals is called on it. The literal anyType{} is
        // stored as an empty description.
        if (this.description.equals("anyType{}")) {
            this.description = "";
        }

        try {
            this.sort = Integer.parseInt(Sort);
        }
        catch (NumberFormatException e) {
            this.sort = 0;
            Mint.logException(e);
        }

        try {
            // parseBoolean gives true only for "true" in any letter case; any other text,
            // including null, gives false.
            this.isPreparation = Boolean.parseBoolean(IsPreparation);
        }
        catch (Exception e) {
            this.isPreparation = false;
            Mint.logException(e);
        }

        try {
            this.isApproved = Integer.parseInt(isApproved);
        }
        catch (NumberFormatException e) {
            this.isApproved = 0;
            Mint.logException(e);
        }
    }
}
