/*
 * Converts one video record given as strings into typed fields, following the same parsing rules
 * as the image record. VideoID and RecipeID must be numeric, or the exception reaches the caller.
 * UserID, sort and isApproved become 0, with the error reported to Mint.
 */
package de.jaldezo.kochrezepte;

import com.splunk.mint.Mint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("UnusedAssignment")
public class ClsRecipeVideo  {
    public long VideoID;
    public int RecipeID;
    public String Source;

    public int UserID;
    public String Nick;
    public Date CreationDate;

    public String description;
    public int sort;
    public Boolean isPreparation;
    public int isApproved;

    public ClsRecipeVideo(String VideoID, String RecipeID, String Source, String CreationDate, String UserID, String Nick,
                          String Description, String Sort, String IsPreparation, String isApproved) {

        this.VideoID = Long.parseLong(VideoID);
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
        // The plain seconds pattern is tried first. A timestamp with a fraction such as .123
        // before the zone offset fails that pattern and is then read by the millisecond pattern.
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
        // Calling equals on Description requires a non-null value. The text anyType{} is treated
        // as no description.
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
            // Any text other than true in some letter case, or null, yields false from
            // parseBoolean.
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
